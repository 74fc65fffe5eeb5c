package genomic.annotation;

import genomic.GenomicRegion;
import genomic.Intron;

import java.util.List;

/**
 * Intron annotation representing all introns of a {@link Gene}.
 *
 */
public class IntronAnnotation extends GenomicRegion implements Annotation {
	private final List<Intron> introns;
	
	/**
	 * The introns list is stored as given, not copied.
	 */
	public IntronAnnotation(String seqname, int start, int end, boolean strand, List<Intron> introns) {
		super(seqname, start, end, strand);
		this.introns = introns;
	}
	
	public IntronAnnotation(GenomicRegion region, List<Intron> introns) {
		this(region.getSeqname(), region.getStart(), region.getStop(), region.getStrand(), introns);
	}
	
	/**
	 * Returns a list of all introns stored in the current IntronAnnotation.
	 * 
	 * @return A list of all introns stored in the current IntronAnnotation
	 */
	public List<Intron> getIntrons() {
		return introns;
	}
}
