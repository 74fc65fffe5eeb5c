/*
 * A stranded interval on a named sequence, with start and stop both inclusive and start never
 * greater than stop. Sequence names are interned in a static list and each region stores only the
 * index. Equality, hashing and contains compare that index, which works because within one run the
 * same name always maps to the same index. Serialization writes the name instead and interns it
 * again on read. compareTo orders regions by padded seqname and start.
 */
package genomic;

import augmentedTree.Interval;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GenomicRegion implements Serializable, Comparable, Interval {
    /**
     * Global, unsynchronized table of sequence names; each region stores only its index, valid
     * inside this JVM run, and is serialized with its name instead.
     */
    private final static List<String> SEQ_NAMES = new ArrayList<>();
    
    private static final long serialVersionUID = 8602086739574179198L;
    
    private transient int seqname;
    private final int start;
    private final int end;
    private final boolean strand;
    

    /**
     * (200, 100) is stored as start 100, end 200; the name is added on first sight and then looked
     * up by a linear search.
     */
    public GenomicRegion(String seqname, int start, int end, boolean strand) {
        if (!SEQ_NAMES.contains(seqname)) {
            SEQ_NAMES.add(seqname);
        }
        this.seqname = SEQ_NAMES.indexOf(seqname);
        
        this.start = Math.min(start, end);
        this.end = Math.max(start, end);
        this.strand = strand;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(getSeqname());
    }

    /**
     * The index given on read can differ from the one the writing run used, which is why the name
     * travels in the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String name = (String) in.readObject();
        if (!SEQ_NAMES.contains(name)) {
            SEQ_NAMES.add(name);
        }
        this.seqname = SEQ_NAMES.indexOf(name);
    }

    @Override
    public String toString() {
        // Prints the seqname index, not the name.
        return "GenomicRegion [seqname=" + seqname + ", start=" + start + ", end=" + end + ", strand=" + strand + "]";
    }

    @Override
    public final int getStart() {
        return start;
    }

    @Override
    public final int getStop() {
        return end;
    }

    public final boolean getStrand() {
        return strand;
    }

    public final boolean isNegativeStrand() {
        return !getStrand();
    }

    public final String getSeqname() {
        return SEQ_NAMES.get(seqname);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + this.seqname;
        hash = 37 * hash + this.start;
        hash = 37 * hash + this.end;
        hash = 37 * hash + (this.strand ? 1 : 0);
        return hash;
    }
   
    /**
     * Needs the same sequence and strand, and both ends inside, inclusive; e.g. 100-200 contains
     * 150-200 but not 150-201.
     */
    public boolean contains(GenomicRegion other) {
        if (seqname != other.seqname) { return false; }
        if (this.strand != other.strand) { return false; }
        if (this.start > other.start) { return false; }
        if (this.end < other.end) { return false; }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof GenomicRegion)) {
            return false;
        }
        GenomicRegion other = (GenomicRegion) obj;
        if (this.start != other.start) {
            return false;
        }
        if (this.end != other.end) {
            return false;
        }
        if (this.strand != other.strand) {
            return false;
        }
        if (this.seqname != other.seqname) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Object o) {
        GenomicRegion other = (GenomicRegion) o;
        // Names are padded to 10 and starts to 15 with '0' and then compared as text, e.g.
        // "000000chr2" sorts before "00000chr10". Ends are ignored, so regions with the same
        // seqname and start compare as 0.
        final String s = StringUtils.leftPad(this.getSeqname(), 10, "0") + StringUtils.leftPad(this.getStart()+"", 15, "0");
        final String d = StringUtils.leftPad(other.getSeqname(), 10, "0") + StringUtils.leftPad(other.getStart()+"", 15, "0");
        return s.compareTo(d);
    }
}
