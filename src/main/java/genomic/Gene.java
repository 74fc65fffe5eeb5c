/*
 * A gene holding a synchronized list of its transcripts, with its id taken from gene_id (key 0) or
 * generated as "FT-G-" plus a padded count. addTranscript links the transcript back to this gene
 * and clears the cached union transcript. The next getUnionTranscript call then rebuilds it from
 * the gene's coordinates and the exons of every transcript.
 */
package genomic;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Gene extends Feature implements Cloneable {
    
    private static final long serialVersionUID = 1855602854223215123L;
    /**
     * Counts every Gene constructed, clones included, and feeds the generated ids.
     */
    public static int count = 0;
    private final List<Transcript> transcripts = Collections.synchronizedList(new LinkedList<>());
    private Transcript unionTranscript;
    
    private boolean isSorted = false;

    public Gene(final String seqname, final String source, final int start, final int end, final int score, final boolean strand, final byte frame, final TIntObjectMap<String> attributes) {
        super(seqname, source, start, end, score, strand, frame, attributes);
        ++count;
        
        String gene_id = null;
        if (attributes.containsKey(0)) {
            gene_id = attributes.get(0);
        }
        
        if (gene_id != null && !gene_id.isEmpty()) {
            id = gene_id;
        } else {
            id = "FT-G-" + StringUtils.leftPad(count+"", 7, '0');
        }
    }

    public List<Transcript> getTranscripts() {
        return transcripts;
    }

    /**
     * Sorts the shared list in place by id, so callers of getTranscripts see the same order
     * afterwards.
     */
    public List<Transcript> getTranscriptsSorted() {
        if (!isSorted) {
            Collections.sort(transcripts, (t1, t2) -> t1.getId().compareTo(t2.getId()));
        }
        return transcripts;
    }

    public void addTranscript(final Transcript t) {
        transcripts.add(t);
        t.setParent(this);
        isSorted = false;
        unionTranscript = null;
    }
    
    /**
     * Synchronized so that concurrent callers build and share a single union; it covers the gene's
     * span and attributes.
     */
    public synchronized Transcript getUnionTranscript() {
        if (unionTranscript == null) {
            unionTranscript = new Transcript(getSeqname(), getSource(), getStart(), getStop(), getScore(), getStrand(), getFrame(), getAttributes());
            getTranscripts().forEach(t -> unionTranscript.addAllExons(t.getExons()));
        }
        return unionTranscript;
    }

    public int getNumOfCDS() {
        return (int) transcripts.stream().filter(t -> t.getCDS() != null).count();
    }

    public int getNumOfTrans() {
        return transcripts.size();
    }

    public String getBiotype() {
        if (containsAttribute("gene_biotype")) {
            return getAttribute("gene_biotype");
        } else if (containsAttribute("gene_type")) {
            return getAttribute("gene_type");
        } else {
            return "undefined";
        }
    }

    public Transcript getLongestTranscript() {
        // Picks the maximum by Transcript's compareTo; with no transcripts, Optional.get throws
        // NoSuchElementException.
        return getTranscripts().stream().max((t1, t2) -> t1.compareTo(t2)).get();
    }

    @Override
    public Gene clone() throws CloneNotSupportedException {
        // The result of Object.clone is discarded. The copy gets a new attribute map, no
        // transcripts, and an id derived again, which is a new "FT-G-" number when gene_id is
        // missing.
        super.clone();
        TIntObjectMap<String> attrs = new TIntObjectHashMap<>(getAttributes());
        return new Gene(getSeqname(), getSource(), getStart(), getStop(), getScore(), getStrand(), getFrame(), attrs);
    }
}
