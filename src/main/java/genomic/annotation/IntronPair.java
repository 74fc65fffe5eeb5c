package genomic.annotation;

import genomic.GenomicRegion;

import java.util.Objects;

/**
 * Pair of two subsequent exons and custom equals as the corresponding GR.
 * 
 */
public class IntronPair {
	private final GenomicRegion egr1;
	private final GenomicRegion egr2;

	/**
	 * Default constructor.
	 * 
	 * @param egr1 
	 * 			Exon one of the pair
	 * @param egr2 
	 * 			Exon two of the pair
	 */
	public IntronPair(GenomicRegion egr1, GenomicRegion egr2) {
		// Orders the two regions so a pair compares equal whatever order its exons were passed in.
		if(egr1.compareTo(egr2) <= 0) {
			this.egr1 = egr1; this.egr2 = egr2;
		} else {
			this.egr1 = egr2; this.egr2 = egr1;
		}
	}

	@Override
	public int hashCode() {
		// Hash and equals use the same ordered fields, so swapped constructor arguments give equal
		// objects with equal hashes.
		int hash = 17;
		hash = 38 * hash + Objects.hashCode(this.egr1);
		hash = 38 * hash + Objects.hashCode(this.egr2);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		
		final IntronPair other = (IntronPair) obj;
		if(!Objects.equals(this.egr1, other.egr1)) return false;
		return Objects.equals(this.egr2, other.egr2);
	}
	
	@Override
	public String toString() {
		return egr1.toString() + egr2.toString();
	}
}
