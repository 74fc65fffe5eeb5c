/*
 * A genomic region that also carries four counts, for fragments and reads, each in total and with
 * zero mismatches. It is built either from a tab-separated line or from parsed fields. toString
 * prints only the coordinates.
 */
package genomic;

import org.apache.commons.lang3.StringUtils;

public class ExtendedGenomicRegion extends GenomicRegion {
    
    public static enum COUNT_TYPE {NFRAGS, NREADS, MM0FRAGS, MM0READS};
    
    private final int nfrags;
    private final int nreads;
    private final int mm0_nfrags;
    private final int mm0_nreads;

    /**
     * Splits into at most 11 fields; StringUtils.split merges adjacent tabs, so an empty column
     * shifts every later field left.
     */
    public ExtendedGenomicRegion(String line) {
        this(StringUtils.split(line, "\t", 11));
    }
    
    /**
     * Field layout: 0 parent id, 1 seqname, 2 strand ("+" is true, anything else false), 3 start,
     * 4 end, 6 to 9 the four counts; fields 5 and 10 are not read. A non-numeric field throws
     * NumberFormatException.
     */
    public ExtendedGenomicRegion(String[] data) {
        this(data[1], Integer.parseInt(data[3]), Integer.parseInt(data[4]), data[2].equals("+"), data[0], Integer.parseInt(data[6]), Integer.parseInt(data[7]), Integer.parseInt(data[8]), Integer.parseInt(data[9]));
    }
    
    public ExtendedGenomicRegion(String seqname, int start, int end, boolean strand, String parentID, int nfrags, int nreads, int mm0_nfrags, int mm0_nreads) {
        super(seqname, start, end, strand);
        this.nfrags = nfrags;
        this.nreads = nreads;
        this.mm0_nfrags = mm0_nfrags;
        this.mm0_nreads = mm0_nreads;
    }

    public int getFrags() {
        return nfrags;
    }

    public int getReads() {
        return nreads;
    }

    public int getMm0Frags() {
        return mm0_nfrags;
    }

    public int getMm0Reads() {
        return mm0_nreads;
    }

    @Override
    public String toString() {
        // Gives "seqname:start:stop", e.g. "chr1:100:200"; strand and counts are left out.
        return new StringBuilder(getSeqname()).append(":").append(getStart()).append(":").append(getStop()).toString();
    }
    
}
