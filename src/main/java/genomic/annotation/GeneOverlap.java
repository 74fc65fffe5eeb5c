package genomic.annotation;

/**
 * Two overlapping genes and the number of bases both cover.
 */
public class GeneOverlap {

	private final String id1;
	private final String id2;
	private final boolean strand1;
	private final boolean strand2;
	private final String biotype1;
	private final String biotype2;
	private final int overlappingBases;

	public GeneOverlap(String id1, String id2, boolean strand1, boolean strand2, String biotype1, String biotype2, int overlappingBases) {
		this.id1 = id1;
		this.id2 = id2;
		this.strand1 = strand1;
		this.strand2 = strand2;
		this.biotype1 = biotype1;
		this.biotype2 = biotype2;
		this.overlappingBases = overlappingBases;
	}

	/**
	 * One tab-separated line: geneid1, geneid2, strand1, strand2, biotype1, biotype2,
	 * num_overlapping_bases.
	 */
	public String toTSV() {
		return new StringBuilder(id1).append("\t").append(id2).append("\t")
				.append(strand1 ? "+" : "-").append("\t").append(strand2 ? "+" : "-").append("\t")
				.append(biotype1).append("\t").append(biotype2).append("\t")
				.append(overlappingBases).append("\n").toString();
	}
}
