package runner.pipeline;

import genomic.Intron;
import genomic.annotation.GenomeAnnotation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import parser.GTFParser;

/**
 * Genomic sequence aligner using affine gap cost and annotated introns.
 *
 */
public class Aligner {

	private static final int FACTOR = 10;

	private static final char[] ORDER = new char[] { 'A', 'R', 'N', 'D', 'C', 'Q', 'E', 'G', 'H', 'I', 'L', 'K', 'M',
			'F', 'P', 'S', 'T', 'W', 'Y', 'V' };

	/** Annotation used for finding possible splice sites */
	private final GenomeAnnotation ga;

	/** score matrix for alternative nucleotides */
	private int[][] SUBMATRIX;

	/** Gap opening and extension costs */
	private final int go, ge;

	/** Intron opening and extension costs */
	private final int igo, ige;

	/** Given sequences */
	private char[] seq0, seq1;

	/** score matrices */
	private int[][] MAIN, DEL, INS;

	/** jump positions from each reference genome position */
	private List<Integer>[] JUMP;

	/** position with max score */
	private int max0, max1;

	/** StringBuilder to help traceback */
	private StringBuilder seqBuild0, seqBuild1;

	private List<int[]> cigarBuilder;

	/**
	 * Test run
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		Aligner al = new Aligner(GTFParser.parse("D:/Uni/GoBi lokal/Daten/Homo_sapiens.GRCh37.75.gtf"),
				new File("D:/Uni/GoBi lokal/Daten/dayhoff.mat"), -12, -2, 0, 0);
		String[] output = al.align(
				"GATAACATGGTTAGCCGAAGTTGCACGGGGTGCCGACCGTGGACTCCTCCCCGGGTGTGGCTCCTTCATCTGACAACATGCAACCGCTACCACCATCGATTGATTCAGCGGACGGTGTTGTTGTCATAGATTCGGCACATTTCCCTTGTAGGTGTGAAATCACTTAGCTTCGCGCCGTAGTCTTATGGCAAAACCGATGGACTATGTTTCGGGTAGCACCAGGAGTCTGTAGCACGTGCATCTCAACGTGGCGTGCGTACACCTTAATCACCGCTTCATGCTAAGGATCTGGCTGCATGCTATGTTGATACGCCTACACTGCTCGAAGAAAATATACGAAGCGGGCGGCCTGGCCGGAGCGGAAGAGTTAAGACCATTGGAAGTAGGGATAGTTTCGAACCTCGGTTACTAGTCCCAATAAGGGAACCCTGTCTGAAGGATGAGTGTCAGCCAGTGTA",
				"GATAACATGGTTAGCCGAAGTTGCACGGGGTGCCGACCGTGGACTCCTCCCCGGGTGTGGCTCCTTCATCTGACAACATGCAACCGCTACCACCATCGATTGATTCAGCGGACGGTGTTGTTGTCATAGATTCGGCACATTTCCCTTGTAGGTGTGAAATCACTTAGCTTCGCGCCGTAGTCTTATGGCAAAACCGATGGACTATGTTTCGGGTAGCACCAGGAGTCTGTAGCACGTGCATCTCAACGTGGCGTGCGTACACCTTAATCACCGCTTCATGCTAAGGATCTGGCTGCATGCTATGTTGATACGCCTACACTGCTCGAAGAAAATATACGAAGCGGGCGGCCTGGCCGGAGCGCTACCGCATCGACGCGTATTCGTTTACTGTTAATTGCTGACACATGAGCAATATTGTAGACCGTCAATTTCAGCCCTCTTATCCTCGGCGTTGTGTGTCAAATGGCGTAGATCTGGATTGACTCTATGACGGTATCTGCTGATCGGTAGGGAGACCGAGAATCTATCGGGCTATGTCACTAAAACTTTCCAAACACCCCGTGTCGATACTGAACGAATCGATGCACACTCCCTTCCTTGAAAACGCACAATCATACAAGTGGGCACATGATGCGTACGCCCATCTAATACATCCAACTCTCTACGCCCTCTTCAAGAGCTGGAAGGGCACCCTGCACTTGGATAAGTGATAACCTCGTAAGGCAAGCTCGTACCGTCATTCATGCGGAAGAGTTAAGACCATTGGAAGTAGGGATAGTTTCGAACCTCGGTTACTAGTCCCAATAAGGGAACCCTGTCTGAAGGATGAGTGTCAGCCAGTGTAACCCGATGAGGTACCCAGAAGTCGAACTGGGCCAGACAACCCGGCGCTAACGCACTCAAACCCGGGGCCCGACGCGACATATCAGCTAAGAGTAGGCCGGGAGTGTAGACCTTTGGGGTTGAATAAATCTATTGTACTAATCGGCTTCAACGAGCC",
				"1", 11869);
		Arrays.stream(output).forEach(line -> System.out.println(line));
	}

	/**
	 * Create a new sequence aligner that uses the given gene annotation, matrix
	 * and costs
	 * 
	 * @param ga
	 *            a Gene annotation for possible introns
	 * @param matrixFile
	 *            Matrix to use for alternative base scoring
	 * @param go
	 *            Gap open costs
	 * @param ge
	 *            Gap extend costs
	 * @param igo
	 *            Intron open costs
	 * @param ige
	 *            Intron extend costs
	 */
	public Aligner(GenomeAnnotation ga, File matrixFile, int go, int ge, int igo, int ige) {
		this.ga = ga;
		// Indexed directly by character code, so only characters below 90 can be scored; lowercase
		// bases would overflow the bounds.
		this.SUBMATRIX = new int[90][90];
		try (BufferedReader reader = new BufferedReader(new FileReader(matrixFile), 32384)) {
			String matrixLine;
			int row = 0;
			while ((matrixLine = reader.readLine()) != null) {
				if (matrixLine.length() > 6 && matrixLine.substring(0, 6).equals("MATRIX")) {
					String[] rowData = matrixLine.substring(6).trim().split("\\s+");
					String last = rowData[rowData.length - 1];
					// Drops the last character of the final value, which the matrix format is
					// expected to end with a terminator on; a value without one would lose a
					// digit.
					rowData[rowData.length - 1] = last.substring(0, last.length() - 1);
					// The row label in the file is taken from ORDER by line position, so MATRIX
					// lines must appear in exactly this residue order; a 21st MATRIX line would
					// overrun ORDER.
					int rowIndex = ORDER[row];
					for (int column = 0; column < rowData.length; column++) {
						int colIndex = ORDER[column];
						// Scores are scaled by FACTOR and truncated toward zero, e.g. 0.35 becomes
						// 3 and -0.35 becomes -3.
						this.SUBMATRIX[rowIndex][colIndex] = (int) (FACTOR * Double.parseDouble(rowData[column]));
						// Mirroring makes lookups order independent, so a file holding only a
						// triangle still fills the whole matrix.
						this.SUBMATRIX[colIndex][rowIndex] = this.SUBMATRIX[rowIndex][colIndex];
					}
					row++;
				}
			}
			this.seqBuild0 = new StringBuilder();
			this.seqBuild1 = new StringBuilder();
			this.cigarBuilder = new LinkedList<>();
		} catch (IOException e) {
			throw new UncheckedIOException("Matrix file not found", e);
		}
		this.go = go;
		this.ge = ge;
		this.igo = igo;
		this.ige = ige;
		// An empty matrix forces the first align call to run init; the read length check
		// short-circuits before MAIN[0] is touched.
		this.MAIN = new int[0][0];
	}

	/**
	 * Align the given sequences
	 * 
	 * @param read
	 *            a read or short sequence
	 * @param seq
	 *            a genomic reference sequence
	 * @return String array with two aligned sequence and the cigar string in that
	 *         order
	 */
	public String[] align(String read, String seq, String chr, int gStart) {
		// Matrices are reused and only grow, so later, smaller inputs run on a larger matrix whose
		// borders are already set; a matrix holds one row and column more than its sequences.
		if (read.length() >= this.MAIN.length || seq.length() >= this.MAIN[0].length)
			this.init(read, seq);
		this.seq0 = read.toCharArray();
		this.seq1 = seq.toCharArray();
		this.max0 = Integer.MIN_VALUE;
		this.max1 = Integer.MIN_VALUE;

		Set<Intron> introns = this.ga.stream(chr, gStart, gStart + this.seq1.length)
				.map(g -> g.getTranscripts().stream().map(t -> t.getIntrons()).flatMap(Collection::stream))
				.flatMap(Function.identity()).collect(Collectors.toSet());
		// JUMP is rebuilt for every call, because the introns depend on chr and gStart.
		for (int x = 1; x <= this.seq1.length; x++) {
			this.JUMP[x].clear();
		}
		// Each intron is stored at the column of its last base as the length to jump back;
		// introns ending outside the reference window are dropped.
		introns.stream().filter(i -> i.getStop() - gStart + 1 > 0 && i.getStop() - gStart + 1 < this.JUMP.length)
				.forEach(i -> this.JUMP[i.getStop() - gStart + 1].add(i.getSize()));

		this.align();
		this.traceBack();
		return new String[] { this.seqBuild0.toString(), this.seqBuild1.toString(),
				getCigarString(this.cigarBuilder) };
	}

	/**
	 * Initialize the score matrices. Also adds gap costs into the matrices.
	 * 
	 * @param read
	 *            a read
	 * @param ref
	 *            a genomic sequence
	 */
	private void init(String read, String ref) {
		int readLength = read.length();
		int refLength = ref.length();
		this.MAIN = new int[readLength + 1][refLength + 1];
		this.DEL = new int[readLength + 1][refLength + 1];
		this.INS = new int[readLength + 1][refLength + 1];
		this.JUMP = new List[refLength + 1];
		this.MAIN[0][0] = 0;
		for (int x = 1; x <= readLength; x++) {
			// Leading gaps cost go plus x times ge, e.g. go -12 and ge -2 give -16 for a gap of
			// two.
			this.MAIN[x][0] = this.go + x * this.ge;
			// Half of MIN_VALUE leaves room to add costs without wrapping round to a large
			// positive value.
			this.DEL[x][0] = Integer.MIN_VALUE / 2;
		}
		for (int y = 1; y <= refLength; y++) {
			this.MAIN[0][y] = this.go + y * this.ge;
			this.INS[0][y] = Integer.MIN_VALUE / 2;
			this.JUMP[y] = new LinkedList<>();
		}
	}

	/**
	 * Align the given sequences (no start or end refering to the strand direction,
	 * they are just start and end)
	 */
	private void align() {
		for (int pos0 = 1; pos0 <= this.seq0.length; pos0++)
			for (int pos1 = 1; pos1 <= this.seq1.length; pos1++) {
				char c0 = this.seq0[pos0 - 1];
				char c1 = this.seq1[pos1 - 1];

				int substCost = this.SUBMATRIX[c0][c1];
				final int pos0Int = pos0;
				final int pos1Int = pos1;
				// An intron jump ends in the deletion matrix and charges ige per skipped reference
				// base, plus igo when it leaves a match state.
				int jumpScore = this.JUMP[pos1].stream().filter(i -> i <= pos1Int)
						.mapToInt(i -> Math.max(this.DEL[pos0Int][pos1Int - i] + i * this.ige,
								this.MAIN[pos0Int][pos1Int - i] + this.igo + i * this.ige))
						.max().orElse(Integer.MIN_VALUE / 2);

				this.INS[pos0][pos1] = Math.max(this.INS[pos0 - 1][pos1] + this.ge,
						this.MAIN[pos0 - 1][pos1] + this.go + this.ge);
				this.DEL[pos0][pos1] = Math.max(jumpScore,
						Math.max(this.DEL[pos0][pos1 - 1] + this.ge, this.MAIN[pos0][pos1 - 1] + this.go + this.ge));

				// Global alignment: the score always ends at the bottom right cell rather than at
				// a local maximum.
				this.MAIN[pos0][pos1] = Math.max(this.MAIN[pos0 - 1][pos1 - 1] + substCost,
						Math.max(this.INS[pos0][pos1], this.DEL[pos0][pos1]));
			}
		// Traceback starts from the full lengths because the alignment is global.
		this.max0 = this.seq0.length;
		this.max1 = this.seq1.length;
	}

	/**
	 * Compute the path through the score matrices using the given max submatrix.
	 * Uses affine gap scoring and keeps introns during traceback.
	 */
	private void traceBack() {
		this.seqBuild0.setLength(0);
		this.seqBuild1.setLength(0);
		this.cigarBuilder.clear();
		while (this.max0 > 0 && this.max1 > 0) {
			char cigarTag;
			int cigarCount = 0;
			// Ties favour deletion, then insertion, then match or mismatch; the same order has to
			// hold in align for the traceback to replay it.
			if (this.MAIN[this.max0][this.max1] == this.DEL[this.max0][this.max1]) {
				cigarTag = 'D';
				// The first jump whose recomputed score equals the cell is taken; -1 means none
				// matched and an ordinary gap follows.
				int jumpCount = this.JUMP[this.max1].stream()
						.filter(i -> Math.max(this.DEL[this.max0][this.max1 - i] + i * this.ige,
								this.MAIN[this.max0][this.max1 - i] + this.igo + i * this.ige) == this.MAIN[this.max0][this.max1])
						.findAny().orElse(-1);
				if (jumpCount > 0) {
					do {
						this.max1--;
						this.seqBuild0.append('-');
						this.seqBuild1.append(this.seq1[this.max1]);
					} while (--jumpCount > 0);
					// intron jumps are not added to the cigar operations
					continue;
				} else
					do {
						cigarCount++;
						this.max1--;
						this.seqBuild0.append('-');
						this.seqBuild1.append(this.seq1[this.max1]);
					} while (this.max1 > 0 && this.DEL[this.max0][this.max1 + 1] != this.MAIN[this.max0][this.max1]
							+ this.go + this.ge);
			} else {
				if (this.MAIN[this.max0][this.max1] == this.INS[this.max0][this.max1]) {
					cigarTag = 'I';
					do {
						cigarCount++;
						this.max0--;
						this.seqBuild0.append(this.seq0[this.max0]);
						this.seqBuild1.append('-');
					} while (this.max0 > 0 && this.INS[this.max0 + 1][this.max1] != this.MAIN[this.max0][this.max1]
							+ this.go + this.ge);
				} else {
					this.max0--;
					this.max1--;
					this.seqBuild0.append(this.seq0[this.max0]);
					this.seqBuild1.append(this.seq1[this.max1]);
					if (this.seq0[this.max0] == this.seq1[this.max1]) {
						cigarTag = '=';
						cigarCount++;
					} else {
						cigarTag = 'X';
						cigarCount++;
					}
				}
			}
			// Operations are prepended because the traceback runs from the end, and a run with the
			// same tag is merged into the head.
			if (this.cigarBuilder.isEmpty() || this.cigarBuilder.get(0)[1] != cigarTag)
				this.cigarBuilder.add(0, new int[] { cigarCount, cigarTag });
			else
				this.cigarBuilder.get(0)[0] += cigarCount;
		}
		// Any remaining read or reference characters are emitted as gaps so both strings reach the
		// start.
		while (this.max0 > 0) {
			this.max0--;
			this.seqBuild0.append(this.seq0[this.max0]);
			this.seqBuild1.append('-');
		}
		while (this.max1 > 0) {
			this.max1--;
			this.seqBuild0.append('-');
			this.seqBuild1.append(this.seq1[this.max1]);
		}
		// The builders were filled backwards, so reversing gives left to right order.
		this.seqBuild0.reverse();
		this.seqBuild1.reverse();
	}

	/**
	 * Calculates the current score of this alignment
	 * 
	 * @return current alignment score
	 */
	@SuppressWarnings("unused")
	private int getScore() {
		int calcScore = 0;
		// Each gap column costs ge, plus go when it starts a new gap, matching the affine scoring
		// of align.
		for (int x = 0; x < this.seqBuild0.length(); x++) {
			char c0 = this.seqBuild0.charAt(x);
			char c1 = this.seqBuild1.charAt(x);
			if (this.seqBuild0.charAt(x) == '-' || this.seqBuild1.charAt(x) == '-') {
				calcScore += this.ge;
				if (x == 0 || (c0 == '-' && this.seqBuild0.charAt(x - 1) != '-')
						|| (c1 == '-' && this.seqBuild1.charAt(x - 1) != '-'))
					calcScore += this.go;
			} else
				calcScore += this.SUBMATRIX[c0][c1];
		}
		return calcScore;
	}

	/**
	 * Get the SAM-like cigar string for the given list of cigar operations
	 * 
	 * @param cigar
	 *            a list of cigar operations, each as count and operation character
	 * @return SAM-like string of given cigar operations
	 */
	public static String getCigarString(List<int[]> cigar) {
		// Each entry holds the count and the tag as a char code, e.g. {5, '='} becomes "5=".
		return cigar.stream().map(c -> c[0] + "" + (char) c[1]).collect(Collectors.joining());
	}

}
