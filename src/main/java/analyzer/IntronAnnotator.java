/*
 * Extracts introns from the read pairs of each SAM file and turns them into AnnotatedIntron
 * objects. add first runs a ReadPairAnnotator on the same file and waits for it to finish, then
 * starts this annotator's own pass through super.add. Each pair's output reaches save, which
 * merges its introns into a set for that file, so repeated introns collapse into one.
 * getIntronAnnotations waits for the pass to finish, then builds the annotated list once per file
 * and caches it.
 */
package analyzer;

import genomic.AnnotatedIntron;
import genomic.Intron;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.IntronAnnotation;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
        // The set has to exist before super.add starts processing, because save writes into it.
        introns.put(samFile, new THashSet<>());
        rpa.add(samFile);
        // The read pair annotator is complete before intron extraction starts, since each
        // AnnotatedIntron is later built with rpa.
        rpa.waitFor(samFile);
        return super.add(samFile);
    }

    @Override
    protected void save(File samFile, IntronAnnotation output) {
        output.getIntrons().forEach(i -> introns.get(samFile).add(i));
    }

    public List<AnnotatedIntron> getIntronAnnotations(File samFile) {
        // Returns null for a file that was never added.
        if (!annotatorThreads.containsKey(samFile)) {
            return null;
        }
        waitFor(samFile);
        // When a file produced no introns, nothing is cached and the call returns null.
        if (!annotatedIntrons.containsKey(samFile) && !introns.get(samFile).isEmpty()) {
            annotatedIntrons.put(samFile, introns.get(samFile).stream().map(i -> new AnnotatedIntron(i, getGenomeAnnotation(), rpa, samFile)).collect(Collectors.toList()));
        }
        return annotatedIntrons.get(samFile);
    }

    /**
     * The introns of a pair are the gaps between the fused blocks of both mates, with 1-based
     * inclusive bounds and the strand the pair's read pair annotation reports.
     */
    @Override
    protected IntronAnnotation analyze(SAMRecord fw, SAMRecord rw, Map<String, List<IntronAnnotation>> readList, String mapper) {
        // A read without a mate produces no annotation.
        if (rw == null) {
            return null;
        }
        // Both mates' introns take their strand from the reverse mate's negative-strand flag.
        boolean strand = rw.getReadNegativeStrandFlag();
        List<Intron> pairIntrons = new LinkedList<>();
        for (SAMRecord read : new SAMRecord[]{fw, rw}) {
            ReadPairAnnotator.convertToIntronBlocks(ReadPairAnnotator.filterBlocks(read)).forEach(gap -> pairIntrons.add(
                    new Intron(read.getReferenceName(), mapper, gap[0], gap[1] - 1, 0, strand, (byte) 0)));
        }
        // The pair's region spans from the earlier alignment start to the later alignment end of
        // the two mates.
        return new IntronAnnotation(fw.getReferenceName(), Math.min(fw.getAlignmentStart(), rw.getAlignmentStart()),
                Math.max(fw.getAlignmentEnd(), rw.getAlignmentEnd()), strand, pairIntrons);
    }
}
