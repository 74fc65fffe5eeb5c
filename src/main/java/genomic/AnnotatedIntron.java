/*
 * Wraps an Intron with two sets of data computed once in the constructor. The first is, for each
 * gene overlapping the intron, the transcripts on the same strand that contain an equal intron.
 * The second is read counts per annotator mode, bucketed by the most mismatches allowed. The
 * counts come from read pairs in the given SAM file that span the intron on the same strand.
 * isAnnotated, getCount and toString only read these maps, and toString emits a tab-separated row
 * of coordinates, ids, the annotation flag and eight counts.
 */
package genomic;

import analyzer.Annotator;
import analyzer.ReadPairAnnotator;

import genomic.annotation.GenomeAnnotation;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AnnotatedIntron extends Intron {
    private final Map<Gene, List<Transcript>> evidences;
    private final Map<Annotator.Mode, TIntIntMap> counts;
    /**
     * Mismatch caps used as bucket keys; buckets are cumulative, so a read with 1 mismatch is
     * counted in MAX_VALUE, 1 and 2 but not in 0, and MAX_VALUE counts every spanning read.
     */
    private final static int[] INDEX_LIST = new int[] {Integer.MAX_VALUE, 0, 1, 2};
    
    public AnnotatedIntron(Intron intron, GenomeAnnotation ga, ReadPairAnnotator rpa, File samFile) {
        // Calling the Intron constructor increments Intron's counter and gives this object a newly
        // generated id rather than the wrapped intron's id.
        super(intron.getSeqname(), intron.getSource(), intron.getStart(), intron.getStop(), intron.getScore(), intron.getStrand(), intron.getFrame());
        
        synchronized (this) {
            evidences = new THashMap<>();
            
            counts = new THashMap<>();
            counts.put(Annotator.Mode.NRP, new TIntIntHashMap());
            counts.put(Annotator.Mode.NUR, new TIntIntHashMap());
            
            // Every overlapping gene gets an entry even when its transcript list is empty, which
            // is why isAnnotated checks list sizes rather than map size.
            ga.stream(getSeqname(), getStart(), getStop()).forEach(g -> {
                List<Transcript> list = g.getTranscripts().stream().filter(t -> 
                    t.getStrand() == getStrand()
                    && t.getIntrons().stream().anyMatch((other) -> other.equals(intron)))
                        .collect(Collectors.toList());
                evidences.put(g, list);
            });
            
            // counts maps are not thread-safe, so the reads are counted sequentially
            rpa.getAnnotations(samFile, getSeqname()).getIntervalsSpanning(getStart(), getStop(), new LinkedList<>()).stream()
                .filter(rp -> rp.getStrand() == getStrand())
                .forEach(rp -> {
                    for (int index : INDEX_LIST) {
                        // NUR counts only reads whose PCR index is 0, while NRP counts every read,
                        // so for each bucket NUR is never larger than NRP.
                        if (rp.getPCRIndex() == 0 && rp.getMismatchCount() <= index) {
                            // adjustOrPutValue adds 1 to an existing bucket or inserts it with 1.
                            counts.get(Annotator.Mode.NUR).adjustOrPutValue(index, 1, 1);
                        }
                        if (rp.getMismatchCount() <= index) {
                            counts.get(Annotator.Mode.NRP).adjustOrPutValue(index, 1, 1);
                        }
                    }
                });
        }
    }
    
    public boolean isAnnotated() {
        return evidences.entrySet().stream().anyMatch(e -> e.getValue().size() > 0);
    }
    
    /**
     * Returns the bucket of maxMM, which already counts every read with at most maxMM mismatches.
     */
    public int getCount(Annotator.Mode m, int maxMM) {
        // A bucket never filled returns Trove's no-entry value (0 by default), and so does any cap
        // outside INDEX_LIST, e.g. 3. A mode other than NRP or NUR finds no map and throws
        // NullPointerException.
        return counts.get(m).get(maxMM);
    }
    
    public Map<Gene, List<Transcript>> getEvidences() {
        return evidences;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getSeqname()).append("\t");
        sb.append(getStart()).append("\t");
        sb.append(getStop()).append("\t");
        sb.append(getStrand() ? "+" : "-").append("\t");
        StringBuilder evSb = new StringBuilder();
        evidences.forEach((Gene g, List<Transcript> m) -> {
            evSb.append(g.getId()).append(";");
        });
        // Math.max keeps substring valid when there are no genes and the builder is empty;
        // otherwise it drops the trailing ";".
        sb.append(evSb.substring(0, Math.max(0, evSb.length() - 1))).append("\t");
        StringBuilder trSb = new StringBuilder();
        evidences.forEach((Gene g, List<Transcript> l) -> {
            l.forEach(t -> trSb.append(t.getId()).append("|"));
        });
        sb.append(trSb.substring(0, Math.max(0, trSb.length() - 1))).append("\t");
        
        sb.append(isAnnotated()).append("\t");
        sb.append(getCount(Annotator.Mode.NRP, Integer.MAX_VALUE)).append("\t");
        sb.append(getCount(Annotator.Mode.NUR, Integer.MAX_VALUE)).append("\t");
        
        sb.append(getCount(Annotator.Mode.NRP, 0)).append("\t");
        sb.append(getCount(Annotator.Mode.NUR, 0)).append("\t");
        
        sb.append(getCount(Annotator.Mode.NRP, 1)).append("\t");
        sb.append(getCount(Annotator.Mode.NUR, 1)).append("\t");
        
        sb.append(getCount(Annotator.Mode.NRP, 2)).append("\t");
        sb.append(getCount(Annotator.Mode.NUR, 2)).append("\t");
        
        // Drops the trailing tab left by the last count.
        return sb.substring(0, sb.length() - 1);
    }
    
}
