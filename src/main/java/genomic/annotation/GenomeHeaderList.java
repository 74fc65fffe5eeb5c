package genomic.annotation;

import analyzer.ReadPairAnalyzer;

import genomic.Exon;
import genomic.Transcript;

import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntCharHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import helper.Config;
import helper.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.NormalDistribution;

import ucar.unidata.io.RandomAccessFile;

/**
 * Master header class containing all chromosome headers for a specific genome
 * file.
 * 
 */
public class GenomeHeaderList implements Serializable {
	/** Serial version ID */
	private static final long serialVersionUID = 5191940715951668286L;

	/** Reference to the genome file in FASTA format */
	private transient File file;

	/** ID of the genome file (last modified UNIX millis + file size) */
	private final String fileID;

	/** List of all chromosome IDs */
	private final ArrayList<String> chromosomes;

	/**
	 * Map containing all chromosome headers accessed by numeric {@link #chromosomes} IDs.
	 */
	private final TIntObjectHashMap<GenomeHeader> chromosomeHeaders;

	private static final Random RANDOM = new Random();

	/**
	 * Default constructor.
	 * 
	 * @param f
	 *            Reference to the genome file
	 */
	private GenomeHeaderList(File f) {
		// The file reference is transient and is restored through setFile after deserialization;
		// fileID survives serialization and is what a cached list is matched on.
		file = f;
		fileID = getFileIdentifier(f);
		chromosomes = new ArrayList<>();
		chromosomeHeaders = new TIntObjectHashMap<>();
	}

	/**
	 * Adds a header with the given data string to the current annotation list.
	 * 
	 * @param headerLine
	 *            Chromosome header data line
	 * @return <code>true</code> if the header was added successfully, otherwise <code>false</code>
	 */
	public boolean addHeader(String headerLine) {
		// The input is expected to be one line of "grep -b" output or the synthetic
		// "offset:header" line built in generate, so infos[0] is the byte offset of the header
		// line and infos[6] is read as the terminator.
		String[] infos = headerLine.split(":");
		// Keeps everything from the first '>' on, so the offset prefix is dropped from the stored
		// header text.
		String header = headerLine.substring(headerLine.indexOf(">"));
		long offset = Long.parseLong(infos[0]);

		// BIG FAT NOTE: Not the most reliable solution --- check this
		long terminator = Long.parseLong(infos[6]);
		return addHeader(new GenomeHeader(header, offset, terminator));
	}

	/**
	 * Adds a new GenomeHeader to the current list.
	 * 
	 * @param h
	 *            Reference to the GenomeHeader to add
	 * @return <code>true</code> if the header was added successfully, otherwise
	 *         <code>false</code>
	 */
	public boolean addHeader(GenomeHeader h) {
		// The chromosome ID is the text between '>' and the first space; a header without a space
		// makes indexOf return -1 and substring throw.
		String id = h.getHeader().substring(h.getHeader().indexOf(">") + 1, h.getHeader().indexOf(" "));

		// Duplicate IDs are rejected, so the first header seen for an ID wins.
		if (chromosomes.contains(id)) return false;

		chromosomes.add(id);
		// The numeric key is the list index, so chromosomes and chromosomeHeaders must only ever
		// grow together; removing an ID from the list would shift every later key.
		chromosomeHeaders.put(chromosomes.indexOf(id), h);
		return true;
	}

	/**
	 * Returns the GenomeHeader for the given chromosome ID or <code>null</code> if no header with
	 * the given ID is present.
	 * 
	 * @param id
	 *            Chromosome ID for which to get the header
	 * @return The GenomeHeader with the given ID or <code>null</code>
	 */
	public GenomeHeader getHeader(String id) {
		if (!chromosomes.contains(id)) return null;

		return chromosomeHeaders.get(chromosomes.indexOf(id));
	}

	/**
	 * Returns a list with all chromosome identifiers.
	 * 
	 * @return List with all chromosome identifiers
	 */
	public List<String> getIds() {
		// Returns the live list, so callers that modify it also change the index keys used by
		// chromosomeHeaders.
		return chromosomes;
	}

	/**
	 * Returns the file identifier of the current annotation list.
	 * 
	 * @return The file identifier of the current annotation list
	 */
	public String getFileIdentifier() {
		return fileID;
	}

	/**
	 * Returns the file identifier for the given file (i.e. last modified + file size).
	 * 
	 * @param f
	 *            The file for which to get the identifier
	 * @return The file identifier for the given file
	 */
	public static String getFileIdentifier(File f) {
		// For example a file last modified at 1000 ms with 2048 bytes gives "1000-2048"; a changed
		// file with the same time and size would match an old cached list.
		return f.lastModified() + "-" + f.length();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getFileIdentifier()).append(" ->\n\n");
		chromosomes.forEach(id -> sb.append(id).append(" -> ").append(chromosomeHeaders.get(chromosomes.indexOf(id))).append("\n"));
		return sb.toString();
	}

	/**
	 * Sets the file reference for the current annotation list.
	 * 
	 * @param f
	 *            Reference to the file
	 */
	public void setFile(File f) {
		// Only sets the file once, so a deserialized list (file is null) can be bound, but a list
		// already bound keeps its file.
		if (file == null) file = f;
	}

	/**
	 * Returns the file references for the current annotation list.
	 * 
	 * @return The file reference for the current annotation list
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the specified number of bases starting at the given offset of the sequence with the given
	 * ID one-based.
	 * 
	 * @param chr
	 *            Identifier of the sequence from which to return a subsequence
	 * @param offset
	 *            Offset from which to start reading bases
	 * @param length
	 *            Number of bases to return
	 * @param reverseComplement
	 *            whether to return the sequence as reverse complement
	 * @return String containing the requested subsequence
	 */
	public String getSequence(String chr, int offset, int length, boolean reverseComplement) {
		int id = chromosomes.indexOf(chr);
		if (id > -1) {
			RandomAccessFile raf = null;
			try {
				long skipLength = chromosomeHeaders.get(id).getOffset();

				// Opened for every call and closed below.
				raf = new RandomAccessFile(file.getAbsolutePath(), "r");
				// The header offset plus the FASTA offset of the base position, which accounts for
				// the line breaks in the sequence.
				raf.seek(skipLength + Utils.getFastaOffset(offset));
				StringBuilder sb = new StringBuilder();

				// Newlines are skipped but not counted, so exactly length bases are collected;
				// reading past the end of the file raises an IOException and yields null.
				while (sb.length() < length) {
					char c = (char) raf.readByte();
					if (c == '\n') continue;
					// Complementing each base and then reversing the whole builder gives the
					// reverse complement.
					if (reverseComplement) c = Utils.getComplement(c);
					sb.append(c);
				}

				// Reverse if reverseComplement
				if (reverseComplement) {
					sb.reverse();
				}

				return sb.toString();
			} catch (IOException e) {
			} finally {
				try {
					if (raf != null) raf.close();
				} catch (IOException e) {}
			}
		}

		return null;
	}

	/**
	 * Returns the sequence of the given {@link Transcript} as DNA string.
	 * 
	 * @param t
	 *            Reference to the Transcript whose DNA sequence is to be returned
	 * @param reverseComplement
	 *            whether to return the sequence as reverse complement
	 * @return The DNA sequence of the given Transcript
	 */
	public String getSequence(Transcript t, boolean reverseComplement) {
		List<Exon> exons = t.getExons();
		// Sorts the transcript's own exon list in place by start so the exons are concatenated in
		// genomic order.
		Collections.sort(exons, (e1, e2) -> {
			return e1.getStart() - e2.getStart();
		});

		StringBuilder sb = new StringBuilder();

		// Exons are read forward only; the reverse complement is applied once to the joined
		// sequence, not per exon.
		exons.forEach(e -> sb.append(getSequence(e, false)));

		if (reverseComplement) {
			sb.reverse();
			for (int x = 0; x < sb.length(); x++) {
				sb.setCharAt(x, Utils.getComplement(sb.charAt(x)));
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the sequence of the given {@link Exon} as DNA string.
	 * 
	 * @param e
	 *            Reference to the Exon whose DNA sequence is to be returned
	 * @param reverseComplement
	 *            whether to return the sequence as reverse complement
	 * @return The DNA sequence of the given exon
	 */
	public String getSequence(Exon e, boolean reverseComplement) {
		return getSequence(e.getSeqname(), e.getStart(), e.getSize(), reverseComplement);
	}

	/**
	 * Draws a simulated read pair from the given transcript according to the given parameters.
	 * 
	 * @param t
	 *            Transcript from which to draw the read pair
	 * @param readLength
	 *            Length of any read
	 * @param fragmentLength
	 *            Fragment length to generate
	 * @param reverseComplement
	 *            whether to return the read pair as reverse complement
	 * @param mutation
	 *            Frequency of base pair exchanges
	 * @param inDel
	 *            Frequency of nucleotide deletions / insertions
	 * @return The simulated ReadPair
	 */
	public ReadPair drawRead(Transcript t, int readLength, int fragmentLength, boolean reverseComplement, double mutation, double inDel) {
		ReadPair rp = drawRead(getSequence(t, reverseComplement), readLength, fragmentLength, mutation, inDel);
		rp.setSource(t);
		return rp;
	}

	/**
	 * Draws a simulated read pair from the given transcript according to the given parameters.
	 * 
	 * @param seq
	 *            Transcript sequence from which to draw the read pair
	 * @param readLength
	 *            Length of any read
	 * @param dist
	 *            Fragment length distribution to work with
	 * @param mutation
	 *            Frequency of base pair exchanges
	 * @param inDel
	 *            Frequency of nucleotide deletions / insertions
	 * @return The simulated ReadPair
	 */
	public ReadPair drawRead(String seq, int readLength, NormalDistribution dist, double mutation, double inDel) {
		int fragmentLength;

		// Samples until the fragment is at least one read long and fits in the sequence; with
		// readLength -1 any sample is taken, even a negative one. seq must be at least one read
		// long, so drawReads skips shorter transcripts.
		do {
			// TODO check resample probability
			fragmentLength = (int) Math.round(dist.sample());
		} while (readLength > -1 && (fragmentLength < readLength || fragmentLength > seq.length()));

		return drawRead(seq, readLength, fragmentLength, mutation, inDel);
	}

	/**
	 * Draws a simulated read pair from the given transcript according to the given parameters.
	 * 
	 * @param seq
	 *            Transcript sequence from which to draw the read pair
	 * @param readLength
	 *            Length of any read
	 * @param fragLength
	 *            Fragment length to generate
	 * @param mutation
	 *            Frequency of base pair exchanges
	 * @return The simulated ReadPair
	 */
	public ReadPair drawRead(String seq, int readLength, int fragLength, double mutation) {
		return drawRead(seq, readLength, fragLength, mutation, 0d);
	}

	/**
	 * Draws a simulated read pair from the given transcript according to the given parameters.
	 * 
	 * @param seq
	 *            Transcript sequence from which to draw the read pair
	 * @param readLength
	 *            Length of any read
	 * @param fragLength
	 *            Fragment length to generate
	 * @param mutation
	 *            Frequency of base pair exchanges
	 * @param inDel
	 *            Frequency of nucleotide deletions / insertions
	 * @return The simulated ReadPair
	 */
	public ReadPair drawRead(String seq, int readLength, int fragLength, double mutation, double inDel) {
		// Apply settings
		int seqLength = seq.length(), x;
		// The fragment is clamped to the sequence, and readLength -1 means each read spans the
		// whole fragment.
		if (fragLength > seqLength) fragLength = seqLength;
		if (readLength == -1) readLength = fragLength;

		// Cached values
		TIntCharHashMap mutations = new TIntCharHashMap();

		// Upper bound is inclusive of the last start that still fits: with seqLength 10 and
		// fragLength 4, offsets 0 to 6 can be drawn.
		int fragmentOffset = RANDOM.nextInt(seqLength - fragLength + 1);
		String fragment = seq.substring(fragmentOffset, fragmentOffset + fragLength);

		// Mutations
		if (mutation > 0) {
			// Only positions covered by either read can mutate: with fragLength 10 and readLength
			// 3 these are 0 to 2 and 7 to 9.
			for (x = 0; x < fragLength; x++)
				if ((x < readLength || x >= fragLength - readLength) && Math.random() < mutation) mutations.put(x, Utils.mutate(fragment.charAt(x)));
		}

		// InDels
		List<Integer> inDels = new LinkedList<>();
		if (inDel > 0) {
			for (x = 0; x < fragLength; x++)
				if ((x < readLength || x >= fragLength - readLength) && Math.random() < inDel) inDels.add(x);
		}

		// Generate new ReadPair
		return new ReadPair(this, fragmentOffset, fragLength, readLength, mutations, inDels);
	}

	/**
	 * Draws a specified number of {@link ReadPair} objects for each of the transcripts
	 * contained in the given HashMap with the given parameters of a Normal distribution for
	 * fragment length simulation.
	 * 
	 * @param counts
	 *            number of fragments to simulate per transcript
	 * @param readLength
	 *            length of a single read
	 * @param mean
	 *            mean fragment length (see {@link NormalDistribution})
	 * @param deviation
	 *            fragment length deviation (see {@link NormalDistribution})
	 * @param rpa
	 *            analyzer providing the output writers and the output mode
	 * @return HashMap with all ReadPair objects
	 */
	public Map<Transcript, List<ReadPair>> drawReads(Map<Transcript, Integer> counts, int readLength, double mean, double deviation, ReadPairAnalyzer rpa) {
		return drawReads(counts, readLength, mean, deviation, 0, rpa);
	}

	/**
	 * Draws a specified number of {@link ReadPair} objects for each of the transcripts
	 * contained in the given HashMap with the given parameters of a Normal distribution for
	 * fragment length simulation.
	 * 
	 * @param counts
	 *            number of fragments to simulate per transcript
	 * @param readLength
	 *            length of a single read
	 * @param mean
	 *            mean fragment length (see {@link NormalDistribution})
	 * @param deviation
	 *            fragment length deviation (see {@link NormalDistribution})
	 * @param mutation
	 *            Frequency of base pair exchanges
	 * @param rpa
	 *            analyzer providing the output writers and the output mode
	 * @return HashMap with all ReadPair objects
	 */
	public Map<Transcript, List<ReadPair>> drawReads(Map<Transcript, Integer> counts, int readLength, double mean, double deviation, double mutation, ReadPairAnalyzer rpa) {
		return drawReads(counts, readLength, mean, deviation, mutation, 0, rpa);
	}

	/**
	 * Draws a specified number of {@link ReadPair} objects for each of the transcripts
	 * contained in the given HashMap with the given parameters of a Normal distribution for
	 * fragment length simulation.
	 * 
	 * @param counts
	 *            number of fragments to simulate per transcript
	 * @param readLength
	 *            length of a single read
	 * @param mean
	 *            mean fragment length (see {@link NormalDistribution})
	 * @param deviation
	 *            fragment length deviation (see {@link NormalDistribution})
	 * @param mutation
	 *            Frequency of base pair exchanges
	 * @param inDel
	 *            Frequency of nucleotide deletions / insertions
	 * @param rpa
	 *            analyzer providing the output writers and the output mode
	 * @return HashMap with all ReadPair objects
	 */
	public Map<Transcript, List<ReadPair>> drawReads(Map<Transcript, Integer> counts, int readLength, double mean, double deviation, double mutation, double inDel, ReadPairAnalyzer rpa) {
		THashMap<Transcript, List<ReadPair>> reads = new THashMap<>();
		Random r = new Random();
		NormalDistribution dist = new NormalDistribution(mean, deviation);

		// A readLength below 1 means reads cover the whole fragment, so a long buffer of quality
		// characters is prepared instead.
		char[] fill = new char[readLength < 1 ? 100000 : readLength];
		Arrays.fill(fill, '~');
		String fillString = new String(fill);

		final Writer fwd = rpa.getFwdFastQWriter();
		final Writer rev = rpa.getRevFastQWriter();
		final Writer sim = rpa.getSimulMappingWriter();

		counts.forEach((k, v) -> {
			LinkedList<ReadPair> readList = new LinkedList<>();
			// The count is jittered by a normal factor with 10 % standard deviation: v = 100 gives
			// about 90 to 110 in most draws.
			int count = (int) Math.round(v + r.nextGaussian() * 0.1 * v);
			String seq = getSequence(k, k.isReverseComp());
			// No read fits into a transcript shorter than the read length.
			if (seq.length() < readLength) return;
			for (int x = 0; x < count; x++) {
				ReadPair rp = drawRead(seq, readLength, dist, mutation, inDel);
				rp.setSource(k);
				// Mutation and indel positions are shifted from the fragment to the transcript;
				// saveSeq then cuts the reads out at the local fragment offset.
				int offset = rp.getLocalFragmentOffset();
				rp.saveSeq(Utils.indel(Utils.mutate(seq, rp.getMutatedPos(0, rp.getFragmentLength(), offset)),
						rp.getInDels().stream().map(i -> i + offset).collect(Collectors.toList())));

				// In output mode reads are written straight to the FASTQ and mapping writers and
				// not kept, so the returned map stays empty.
				if (rpa.getMode()) {
					try {
						// One quality character per read base; a mate that lost bases to a deletion
						// gets a shorter quality line.
						fwd.append("@").append(Integer.valueOf(rp.getReadID()).toString()).append("\n").append(rp.getReadFwd()).append("\n+\n").append(fillString, 0, rp.getReadFwd().length()).append("\n");
						rev.append("@").append(Integer.valueOf(rp.getReadID()).toString()).append("\n").append(rp.getReadRev()).append("\n+\n").append(fillString, 0, rp.getReadRev().length()).append("\n");
						sim.append(rp.toString());
					} catch (IOException e1) {
						throw new UncheckedIOException(e1);
					}
				} else {
					readList.add(rp);
				}
			}

			if (!rpa.getMode()) reads.put(k, readList);
		});

		// The writers are closed here, so the analyzer's writers cannot be used after one call.
		try {
			fwd.close();
			rev.close();
			sim.close();
		} catch (IOException e) {}

		return reads;
	}

	/**
	 * Generates (or loads) the header list of the given file.
	 * 
	 * @param f
	 *            Reference to the file to read into memory
	 * @return The header list of the given file
	 */
	public static GenomeHeaderList generate(File f) {
		return generate(f, "");
	}

	/**
	 * Generates (or loads) the header list of the given file.
	 * 
	 * @param f
	 *            Reference to the file to read into memory
	 * @param type
	 *            "shell" or "internal"
	 * @return The header list of the given file
	 */
	public static GenomeHeaderList generate(File f, String type) {
		GenomeHeaderList ghl = null;

		try {
			String identifier = getFileIdentifier(f);

			// Load saved serialized list object
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(Config.getPathOutput() + "indexCache.ser"))) {
				Object o;
				// Reads objects until one matches; reaching the end throws EOFException, which
				// leads to indexing.
				while ((o = ois.readObject()) != null) {
					if (o instanceof GenomeHeaderList) {
						ghl = (GenomeHeaderList) o;
						if (ghl.getFileIdentifier().equals(identifier)) {
							ghl.setFile(f);
							return ghl;
						}
					}
				}
			} catch (IOException e1) {}

			System.out.println("No file found.");

			// Reset header list and proceed to indexing
			ghl = new GenomeHeaderList(f);

			// In shell mode headers come from "grep -b", whose byte offsets are prefixed to each
			// line; the result is not written to the cache.
			if (type.equals("shell")) {
				Runtime rt = Runtime.getRuntime();
				String[] cmd = { "grep", "-b", ">", f.getPath() };
				Process proc = rt.exec(cmd);

				try (BufferedReader is = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
					String line;
					while ((line = is.readLine()) != null)
						ghl.addHeader(line);
				}

				return ghl;
			}

			// Get the header positions using RandomAccessFile and jump past the expected chromosome sequence (60 bases + newline per line)
			RandomAccessFile raf = new RandomAccessFile(f.getPath(), "r");
			String line;
			while ((line = raf.readLine()) != null) {
				// An empty line makes charAt(0) throw.
				switch (line.charAt(0)) {
				case '>':
					// The sixth colon-separated header field is read as the chromosome length.
					// With 60 bases and one newline per line, a length of 130 skips floor(130 /
					// 60) * 61 = 122 bytes.
					long chromosomeLength = Long.parseLong(line.split(":")[5]);
					long nextOffset = chromosomeLength / 60 * 61;

					// Prefixes the byte offset of the header line itself, the file pointer minus
					// the line and its newline, to match the "grep -b" format.
					line = (raf.getFilePointer() - (line.length() + 1)) + ":" + line;
					ghl.addHeader(line);

					long predict = raf.getFilePointer() + nextOffset;
					raf.seek(predict);

					break;
				}
			}
			raf.close();
			// Store the new object and its header list
			// A cache that holds lists already gets no second stream header, so one reader reads all.
			boolean append = new File(Config.getPathOutput() + "indexCache.ser").length() > 0;
			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Config.getPathOutput() + "indexCache.ser", true)) {
				@Override
				protected void writeStreamHeader() throws IOException {
					if (append) reset();
					else super.writeStreamHeader();
				}
			}) {
				oos.writeObject(ghl);
			}
		} catch (IOException | ClassNotFoundException e) {}

		return ghl;
	}
}
