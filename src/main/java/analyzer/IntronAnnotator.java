package analyzer;

import genomic.AnnotatedIntron;
import genomic.Intron;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.IntronAnnotation;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects introns per SAM file and annotates them lazily against the genome annotation and the
 * read-pair annotator.
 */
public class IntronAnnotator extends Annotator<IntronAnnotation> {

    private final ReadPairAnnotator rpa;
    private final Map<File, Set<Intron>> introns;
    private final Map<File, List<AnnotatedIntron>> annotatedIntrons;

    public IntronAnnotator(GenomeAnnotation ga, Mode m) {
        super(ga, m);
        rpa = new ReadPairAnnotator(ga, m);
        introns = new THashMap<>();
        annotatedIntrons = new THashMap<>();
    }

    @Override
    public boolean add(File samFile) {
        // The intron set must exist before super.add starts work, because save() adds into it
        // without a null check.
        introns.put(samFile, new THashSet<>());
        rpa.add(samFile);
        // Waits until read-pair annotation of the file has finished, since AnnotatedIntron later
        // uses rpa for this file.
        rpa.waitFor(samFile);
        return super.add(samFile);
    }

    @Override
    protected void save(File samFile, IntronAnnotation output) {
        output.getIntrons().forEach(i -> introns.get(samFile).add(i));
    }

    public List<AnnotatedIntron> getIntronAnnotations(File samFile) {
        // Returns null for files that were never added.
        if (!annotatorThreads.containsKey(samFile)) {
            return null;
        }
        waitFor(samFile);
        // Results are built once per file and cached; when no introns were found nothing is cached
        // and null is returned.
        if (!annotatedIntrons.containsKey(samFile) && !introns.get(samFile).isEmpty()) {
            annotatedIntrons.put(samFile, introns.get(samFile).stream().map(i -> new AnnotatedIntron(i, getGenomeAnnotation(), rpa, samFile)).collect(Collectors.toList()));
        }
        return annotatedIntrons.get(samFile);
    }

    @Override
    protected IntronAnnotation analyze(SAMRecord fw, SAMRecord rw, Map<String, List<IntronAnnotation>> readList, String mapper) {
        return null;
    }
}
