package genomic.annotation;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An unambiguous mapped read.
 * 
 */
public class MappedRead {
	public enum Quality { Good, Partial, WrongChr, Other };
	
	/** The current mapping quality */
	private final Quality q;
	
	/** Strand on which the read mapped */
	private final boolean strand;

	/**
	 * Default constructor.
	 * 
	 * @param q
	 *            The quality of the current MappedRead
	 * @param strand
	 *            Strand on which the current MappedRead mapped
	 */
	public MappedRead(Quality q, boolean strand) {
		this.q = q;
		this.strand = strand;
	}
	
	/**
	 * Returns the mapping quality of the current MappedRead.
	 * 
	 * @return Mapping quality of the current MappedRead
	 */
	public Quality getQuality() {
		return q;
	}
	
	/**
	 * Returns the strand on which this MappedRead mapped.
	 * 
	 * @return <code>true</code> if mapped on FWD, otherwise <code>false</code>
	 */
	public boolean getStrand() {
		return strand;
	}
	
	@Override
	public int hashCode() {
		// Quality ordinal times two plus a strand bit gives each quality and strand combination
		// its own hash, 0 to 7.
		return ArrayUtils.indexOf(Quality.values(), q) * 2 + (strand ? 0 : 1);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		
		MappedRead other = (MappedRead) obj;
		return (this.strand == other.strand && this.q == other.q);
	}
}
