package genomic.annotation;

import java.io.Serializable;

/**
 * Header of one sequence of a FASTA file and where its bases start in that file.
 */
public class GenomeHeader implements Serializable {

	private static final long serialVersionUID = -3016325810463409771L;

	/** The header line from '>' on */
	private final String header;

	/** Byte offset of the header line in the FASTA file */
	private final long offset;

	/** Length of the sequence */
	private final long terminator;

	public GenomeHeader(String header, long offset, long terminator) {
		this.header = header;
		this.offset = offset;
		this.terminator = terminator;
	}

	public String getHeader() {
		return header;
	}

	/**
	 * Returns the byte offset of the sequence's first base: the header line and its newline
	 * come before it.
	 */
	public long getOffset() {
		return offset + header.length() + 1;
	}

	@Override
	public String toString() {
		return "GenomeHeader [header=" + header + ", offset=" + offset + ", length=" + terminator + "]";
	}
}
