package genomic;

import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Transcript extends Feature {

    private static final long serialVersionUID = 4417920184312054237L;
    private static int count = 0;
    /**
     * Exons in the order they were added; the list is handed out live.
     */
    private final List<Exon> exons = Collections.synchronizedList(new ArrayList<>());
    private CDS cds;
    private Gene parent;

    public Transcript(String seqname, String source, int start, int end, int score, boolean strand, byte frame, TIntObjectMap<String> attributes) {
        super(seqname, source, start, end, score, strand, frame, attributes);
        ++count;

        String transcript_id = null;
        if (attributes.containsKey(1)) {
            transcript_id = attributes.get(1);
        }

        if (transcript_id != null && !transcript_id.isEmpty()) {
            id = transcript_id;
        } else {
            id = "FT-T-" + StringUtils.leftPad(count+"", 7, '0');
        }
    }

    public List<Exon> getExons() {
        return exons;
    }

    public void addExon(Exon e) {
        exons.add(e);
    }

    /**
     * Merges the given exons into the ones held: overlapping or touching exons become one exon,
     * so the transcript turns into the union of all exons added.
     */
    public void addAllExons(List<Exon> others) {
        List<Exon> all = new ArrayList<>(exons);
        all.addAll(others);
        all.sort(Comparator.comparingInt(Exon::getStart));
        exons.clear();
        for (Exon e : all) {
            int last = exons.size() - 1;
            if (last < 0 || e.getStart() > exons.get(last).getStop() + 1) {
                exons.add(e);
            } else if (e.getStop() > exons.get(last).getStop()) {
                exons.set(last, new Exon(getSeqname(), getSource(), exons.get(last).getStart(), e.getStop(), getScore(), getStrand(), getFrame(), getAttributes()));
            }
        }
    }

    /**
     * Exons in ascending genomic order, as a new list.
     */
    private List<Exon> getExonsSorted() {
        List<Exon> sorted = new ArrayList<>(exons);
        sorted.sort(Comparator.comparingInt(Exon::getStart));
        return sorted;
    }

    /**
     * Returns the exons, in genomic order, that a stretch of this transcript touches.
     *
     * @param from 0-based genomic position where the stretch starts.
     * @param length Number of transcript bases the stretch runs over.
     * @return New list of the touched exons.
     */
    public List<Exon> getExons(int from, int length) {
        List<Exon> out = new LinkedList<>();
        int left = length;
        for (Exon e : getExonsSorted()) {
            if (left <= 0) {
                break;
            }
            if (e.getStop() >= from + 1) {
                out.add(e);
                left -= e.getStop() - Math.max(from + 1, e.getStart()) + 1;
            }
        }
        return out;
    }

    /**
     * One intron per gap between consecutive exons in genomic order, with inclusive coordinates.
     */
    public List<Intron> getIntrons() {
        List<Intron> introns = new LinkedList<>();
        List<Exon> sorted = getExonsSorted();
        for (int x = 1; x < sorted.size(); x++) {
            int start = sorted.get(x - 1).getStop() + 1;
            int stop = sorted.get(x).getStart() - 1;
            if (start <= stop) {
                introns.add(new Intron(getSeqname(), getSource(), start, stop, getScore(), getStrand(), getFrame()));
            }
        }
        return introns;
    }

    public CDS getCDS() {
        return cds;
    }

    public void setCDS(CDS cds) {
        this.cds = cds;
    }

    public Gene getParent() {
        return parent;
    }

    public void setParent(Gene parent) {
        this.parent = parent;
    }

    /**
     * Returns the 0-based genomic position of the pos-th base (0-based) of this transcript,
     * counting exon bases in ascending genomic order; -1 past the last exon.
     */
    public int getGenomicPos(int pos) {
        for (Exon e : getExonsSorted()) {
            if (pos < e.getSize()) {
                return e.getStart() - 1 + pos;
            }
            pos -= e.getSize();
        }
        return -1;
    }

    public int getSize() {
        return Exon.getSizeOfSet(exons);
    }

    /**
     * Orders by size, so the longest transcript is the largest.
     */
    @Override
    public int compareTo(Object o) {
        return Integer.compare(getSize(), ((Transcript) o).getSize());
    }
}
