package genomic.annotation;

import genomic.Exon;
import genomic.GenomicRegion;
import genomic.Transcript;

import gnu.trove.map.hash.TIntCharHashMap;

import helper.Utils;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Read pair containing all data about the simulated fragment with a specified
 * length of each read.
 * 
 */
public class ReadPair {
	/** 
	 * Read data is internally stored one-based by default and may also be returned,
	 * but local coordinates are expected zero-based (see {@link #toString()}).
	 */
	public static final int ZERO_BASED = 0, ONE_BASED = 1;
	
	/** Incremental read identifier */
	private static int readCount = 0;

	/** The ID of this ReadPair */
	private final int readID = readCount++;

	/** Length of any of the two reads */
	private final int readLength;

	/** Position of the fragment on the transcript */
	private final int localFragmentOffset;

	/** Length of the overall fragment */
	private final int fragmentLength;

	/** Positions and characters of mutated base pairs */
	private final TIntCharHashMap mutatedPos;

	/** Positions of inserted or deleted nucleotides */
	private final List<Integer> inDels;
	
	/** The transcript from which the fragment was drawn */
	private Transcript source;

	/** Position of the fragment on the chromosome */
	private int fragmentOffset;
	
	/**
	 * Reference to the reference genome to access sequence data as user specified
	 * on program call.
	 */
	private final GenomeHeaderList data;
	
	/** Sequence of this fragment as it was recovered in the fastQ file (i.e. including mutations) */
	private String seq;
	
	/** Nucleotide sequence of the forward read */
	private String readFwd;

	/** Nucleotide sequence of the reverse read */
	private String readRev;
	
	/**
	 * Optionally useable constructor for read pairs (see
	 * {@link #ReadPair(GenomeHeaderList, int, int, int, TIntCharHashMap, List)
	 * ReadPair} for details).
	 * 
	 * @param source
	 *            The source Transcript from which the read pair was drawn
	 */
	public ReadPair(GenomeHeaderList data, Transcript source, int fragmentOffset, int fragmentLength, int readLength, TIntCharHashMap mutatedPos, List<Integer> inDels) {
		this(data, fragmentOffset, fragmentLength, readLength, mutatedPos, inDels);
		setSource(source);
	}
	
	/**
	 * Default constructor. All positions are zero-based. 
	 * 
	 * @param fragmentOffset
	 *            The position of the fragment on the transcript
	 * @param fragmentLength
	 *            The length of the overall fragment
	 * @param readLength
	 *            The length of any of the two reads
	 * @param mutatedPos
	 *            The positions and nucleotides for base pair mutations
	 * @param inDels
	 *            The positions of inserted or deleted nucleotides
	 */
	public ReadPair(GenomeHeaderList data, int fragmentOffset, int fragmentLength, int readLength, TIntCharHashMap mutatedPos, List<Integer> inDels) {
		this.data = data;
		this.localFragmentOffset = fragmentOffset;
		this.fragmentLength = fragmentLength;
		this.readLength = readLength;
		this.mutatedPos = mutatedPos;
		this.inDels = inDels;
	}

	/**
	 * Returns the ID of this read pair.
	 * 
	 * @return The ID of this read pair
	 */
	public int getReadID() {
		return readID;
	}

	/**
	 * Returns the length of any of the two reads.
	 * 
	 * @return The length of any of the two reads
	 */
	public int getReadLength() {
		return readLength;
	}

	/**
	 * Returns the genomic position of this fragment (zero-based).
	 * See {@link #getFragmentOffset(int)} for details.
	 * 
	 * @return The genomic position of this fragment
	 */
	public int getFragmentOffset() {
		return getFragmentOffset(ZERO_BASED);
	}
	
	/**
	 * Returns the genomic position of this fragment.
	 * 
	 * @param base
	 *            offset to convert to (see {@link #ZERO_BASED} and {@link #ONE_BASED} for details)
	 * @return The genomic position of this fragment according to the specified numeric basis
	 */
	public int getFragmentOffset(int base) {
		return fragmentOffset + base;
	}
	
	/**
	 * Returns the position of this fragment on the source {@link Transcript} (zero-based).
	 * See {@link #getLocalFragmentOffset(int)} for details.
	 * 
	 * @return The position of this fragment on the source Transcript
	 */
	public int getLocalFragmentOffset() {
		return getLocalFragmentOffset(ZERO_BASED);
	}

	/**
	 * Returns the position of this fragment on the source {@link Transcript}.
	 * 
	 * @param base
	 *            offset to convert to (see {@link #ZERO_BASED} and {@link #ONE_BASED} for details)
	 * @return The position of this fragment on the source Transcript according to the specified numeric basis
	 */
	public int getLocalFragmentOffset(int base) {
		return localFragmentOffset + base;
	}

	/**
	 * Returns the length of the overall read-pair fragment.
	 * 
	 * @return The length of the overall read-pair fragment
	 */
	public int getFragmentLength() {
		return fragmentLength;
	}

	/**
	 * Returns all nucleotide substitutions (relative to the fragment).
	 * 
	 * @return All nucleotide substitutions (relative to the fragment)
	 */
	public TIntCharHashMap getMutatedPos() {
		return mutatedPos;
	}
	
	/**
	 * Returns the mutations of the current {@link ReadPair} relative to a user restricted
	 * region (from the fastQ file). 
	 * 
	 * @param from
	 * 			position from (zero base)
	 * @param to
	 * 			position to (zero base)
	 * @param base
	 * 			base to convert to
	 * @return the mutation relative to the user restricted region
	 */
	public TIntCharHashMap getMutatedPos(int from, int to, int base) {
		final TIntCharHashMap mutPos = new TIntCharHashMap();
		
		// Keeps only mutations inside from inclusive to exclusive and shifts their keys by base.
		mutatedPos.forEachKey(i -> {
			if(i >= from && i < to) mutPos.put(i + base, mutatedPos.get(i));
			return true;
		});
		
		return mutPos;
	}

	/**
	 * Returns the positions of inserted nucleotides.<br>
	 * <b>Nota bene:</b> The block is removed from the string!
	 * 
	 * @return The positions of inserted nucleotides
	 */
	public List<Integer> getInDels() {
		return inDels;
	}

	/**
	 * Returns the fragment of the current read pair in the given direction in
	 * zero-based numeric base.
	 * 
	 * @param reverse
	 *            whether to return the reverse complement sequence
	 * @return The fragment of the current read pair in the given direction in
	 *         zero-based numeric base
	 */
	public String getFragment(boolean reverse) {
		if (reverse) {
			// Once saveSeq has run, seq holds the whole transcript, not just the fragment.
			if(seq != null) return Utils.getReverseComplement(seq);
			return Utils.getReverseComplement(Utils.mutate(
					data.getSequence(source, false).substring(getFragmentOffset(), getFragmentOffset() + getFragmentLength()),
					getMutatedPos()));
		} else {
			if(seq != null) return seq;
			return Utils.mutate(
					data.getSequence(source, false).substring(getFragmentOffset(), getFragmentOffset() + getFragmentLength()),
					getMutatedPos());
		}
	}

	/**
	 * Returns the sequence of the forward read.
	 * 
	 * @return The sequence of the forward read
	 */
	public String getReadFwd() {
		if(readFwd != null) return readFwd;
		return getFragment(false).substring(0, getReadLength());
	}

	/**
	 * Returns the sequence of the reverse read.
	 * 
	 * @return The sequence of the reverse read
	 */
	public String getReadRev() {
		if(readRev != null) return readRev;
		return getFragment(true).substring(0, getReadLength());
	}

	/**
	 * Sets the source transcript if not already set.
	 * 
	 * @param source
	 *            The source transcript from which this instance was generated
	 */
	public final void setSource(Transcript source) {
		if (getSource() == null) { // prevent overwriting
			this.source = source;
			// The genomic offset is derived from the source transcript, so it stays 0 until
			// setSource is called.
			fragmentOffset = getGenomicStart(localFragmentOffset, fragmentLength);
		}
	}

	/**
	 * Returns the lowest genomic position (zero-based) of a stretch of the source transcript's
	 * mRNA. On the minus strand the mRNA runs against the genome, so the stretch at offset o with
	 * length n covers the transcript's ascending positions L-o-n to L-o-1 (L = transcript length).
	 */
	private int getGenomicStart(int localOffset, int length) {
		return source.getGenomicPos(source.isReverseComp() ? source.getSize() - localOffset - length : localOffset);
	}

	/**
	 * Returns the source transcript from which this instance was generated.
	 * 
	 * @return The source Transcript
	 */
	public Transcript getSource() {
		return source;
	}

	/**
	 * Returns the region vectors of the given range on the genomic chromosome,
	 * split at exon boundaries.
	 * 
	 * @param source
	 *            Source transcript from which to create a region list
	 * @param from
	 *            Start position of the region
	 * @param length
	 *            Length of the region
	 * @return The list of regions or <code>null</code> if no exon overlaps the range
	 */
	public static List<GenomicRegion> getRegionVectors(Transcript source, int from, int length) {
		List<GenomicRegion> vectors = new LinkedList<>();
		List<Exon> exonList = source.getExons(from, length);
		
		// Returns null rather than an empty list when no exon overlaps, which callers iterating
		// the result must handle.
		if(exonList.isEmpty()) return null;
		
		// Every region starts 0-based and ends 1-based, like the first one at from.
		if (exonList.size() == 1) {
			vectors.add(new GenomicRegion(source.getSeqname(), from, from + length, source.getStrand()));
		} else { // Extract flanks from remaining exons
			// Inner exons are added whole; only the first and last regions are clipped to the
			// requested range, the last one to the bases left.
			Exon start = exonList.remove(0), end = exonList.remove(exonList.size() - 1);
			vectors.add(new GenomicRegion(source.getSeqname(), from, start.getStop(), source.getStrand()));
			int left = length - (start.getStop() - from);
			for (Exon e : exonList) { // Add single exons
				vectors.add(new GenomicRegion(source.getSeqname(), e.getStart() - 1, e.getStop(), source.getStrand()));
				left -= e.getSize();
			}
			vectors.add(new GenomicRegion(source.getSeqname(), end.getStart() - 1, end.getStart() - 1 + left, source.getStrand()));
		}

		return vectors;
	}
	
	/**
	 * Returns the region vectors of the given range of this fragment's source
	 * transcript on the genomic chromosome.
	 * 
	 * @param from
	 *            Start position of the region
	 * @param to
	 *            Length of the region
	 * @return The list of regions or <code>null</code> if no exon overlaps the range
	 */
	public List<GenomicRegion> getRegionVectors(int from, int to) {
		return getRegionVectors(source, from, to);
	}

	/**
	 * Decodes a string generated by {@link #getRegionVectorString(int, int, int)} back into
	 * a List of GenomicRegion objects.<br> <br>
	 * Format: [position1]-[position2]|...|[position1]-[position2]
	 * 
	 * @param s
	 *            The compressed region string
	 * @param baseStart
	 *            Modifies the read start positions by the given int
	 * @param baseEnd
	 * 			  Modifies the read stop positions by the given int
	 * @return A List of decoded GenomicRegion objects
	 */
	public static List<GenomicRegion> decodeRegionVectorString(String s, int baseStart, int baseEnd) {
		List<GenomicRegion> vectorList = new LinkedList<>();
		
		for(String vector: s.split("\\|")) {
			vectorList.add(new GenomicRegion("", Integer.parseInt(vector.split("-")[0]) + baseStart, Integer.parseInt(vector.split("-")[1]) + baseEnd, false));
		}
		
		return vectorList;
	}
	
	/**
	 * Decodes a string generated by {@link #getRegionVectorString(int, int, int)} back into
	 * a List of GenomicRegion objects.<br> <br>
	 * Format: [position1]-[position2]|...|[position1]-[position2]
	 * 
	 * @param s
	 *            The compressed region string
	 * @return A List of decoded GenomicRegion objects
	 */
	public static List<GenomicRegion> decodeRegionVectorString(String s) {
		return decodeRegionVectorString(s, 0, 0);
	}

	/**
	 * Decodes a [start]-[length] string back into a List of GenomicRegion objects
	 * (based on transcript mapping).
	 * 
	 * @param t
	 *            The source transcript to use for range mapping
	 * @param s
	 *            The compressed region string
	 * @return A List of decoded GenomicRegion objects
	 */
	public static List<GenomicRegion> decodeRegionVectorString(Transcript t, String s) {
		return getRegionVectors(t, Integer.parseInt(s.split("-")[0]), Integer.parseInt(s.split("-")[1]));
	}
	
	/**
	 * Returns a String representation of the region vectors of this fragment on the genomic chromosome 
	 * (format: [position1]-[position2]|...|[position1]-[position2]).
	 * 
	 * @param from
	 * 			start position of the region
	 * @param length
	 * 			length of the region
	 * @param base
	 * 			zero / one-based conversion factor for the start positions
	 * @return String representation of the region vectors
	 */
	private String getRegionVectorString(int from, int length, int base) {
		StringBuilder sb = new StringBuilder();
		getRegionVectors(from, length).forEach(g -> sb.append("|").append(g.getStart() + base).append("-").append(g.getStop()));
		// Drops the leading "|" and gives an empty string when no region was appended.
		return sb.substring(Math.min(sb.length(), 1));
	}
	
	/**
	 * Returns a string representation of positions at which a mutation occured.
	 * 
	 * @param from
	 * 			first position within the fragment (inclusive)
	 * @param to
	 * 			last position within the fragment (exclusive)
	 * @param base
	 * 			zero- / one-based conversion factor
	 * @return string representation of mutated positions
	 */
	private String getMutatedPosList(int from, int to, int base) {
		StringBuilder sb = new StringBuilder();
		
		TIntCharHashMap mutPos = getMutatedPos(from, to, base);
		mutPos.forEachKey(i -> { sb.append(", ").append(i); return true; });
		
		return sb.substring(Math.min(2, sb.length()));
	}

	/**
	 * Returns the string representation of this read pair.
	 * 
	 * <br><br>
	 * Format:<br> [0] read ID<br> [1] chromosome<br> [2] parent gene
	 * identifier<br> [3] transcript identifier<br> <br>
	 * [4] read position 1 (5' read regions)<br> [5]
	 * read position 2 (3' read regions)<br> <br>
	 * [6] + [7] read positions in local transcript coordinates<br>
	 * [8] + [9] mutated positions of read 1 and read 2
	 * 
	 * @return A string representation of this read pair
	 */
	@Override
	public String toString() {
		return 
			getReadID() + 											"\t"
			+ getSource().getSeqname() + 							"\t"
			+ getSource().getParent().getId() + 					"\t"
			+ getSource().getId() + 								"\t"
			+ getRegionVectorString(getGenomicStart(getLocalFragmentOffset(), getReadLength()), getReadLength(), 1) 		
																	+ "\t"
			+ getRegionVectorString(getGenomicStart(getLocalFragmentOffset() + getFragmentLength() - getReadLength(), getReadLength()), getReadLength(), 1) 
																	+ "\t"
			+ getLocalFragmentOffset(ONE_BASED) + "-" + (getLocalFragmentOffset(ONE_BASED) + getReadLength()) 
																	+ "\t"
			+ (getLocalFragmentOffset(ONE_BASED) + getFragmentLength() - getReadLength()) + "-" + (getLocalFragmentOffset(ONE_BASED) + getFragmentLength())
																	+ "\t"
			+ getMutatedPosList(0, getReadLength(), 1)				+ "\t"
			+ getMutatedPosList(getFragmentLength() - getReadLength(), getFragmentLength(), 1)
																	+ "\n";
	}
	
	/**
	 * Saves the given sequence to the current read pair and calculates the
	 * forward / reverse sequence reads.
	 * 
	 * @param seq
	 *            The sequence to set for this read pair
	 */
	public void saveSeq(String seq) {
		this.seq = seq;
		// Reads are cut from the saved sequence at the local fragment offset; '\0' characters are
		// removed afterwards, so a read can come out shorter than readLength.
		readFwd = StringUtils.remove(seq.substring (localFragmentOffset, 				 localFragmentOffset + readLength), '\0');
		readRev = StringUtils.remove(Utils.getReverseComplement(seq.substring(localFragmentOffset + fragmentLength - readLength, localFragmentOffset + fragmentLength)), '\0');
	}
}
