package helper;

import gnu.trove.map.hash.TIntCharHashMap;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** General static utils. */
public class Utils {
    /**
     * Returns the path with a trailing separator so that file names can be appended directly.
     * Paths already ending in '/' or '\\' are kept, and null gives null.
     */
    public static String checkValidDir(String directory) {
        if (directory != null) {
            if (!(directory.endsWith("/") || directory.endsWith("\\"))) {
                directory = directory + File.separator;
            }
        } else {
            return null;
        }
        return directory;
    }

    /** Returns the folder for temporary files.
     * 
     * @return Folder for temporary files.
     */
    public static String getTempFolder() {
        return Config.getPathTmp();
    }

    /** Returns a temporary file in the default location.
     * 
     * @return Temp file or null if a file could not be created.
     */
    public static File getTmpFile() {
        try {
            // Files are created in the configured temp folder, which must exist. An IOException
            // gives null, so callers must check for it.
            return File.createTempFile("test", ".tmp", new File(Config.getPathTmp()));
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a String to the file.
    * 
    * @param file File to write to.
    * @param content String to be written to the file.
    * @throws IOException Something went wrong with creating or writing to the file.
    */
    public static void writeFile(String file, String content) throws IOException {
        File f = new File(file);
        // The writer is not closed if write throws, and an existing file is overwritten.
        BufferedWriter bw = new BufferedWriter(new FileWriter(f));
        bw.write(content);
        bw.close();
    }

    /** Returns the complementary base.
     * 
     * @param c Base, that complement is sought.
     * @return Complementary base.
     */
    public static char getComplement(char c) {
        switch (c) {
            case 'A':
                return 'T';
            case 'T':
                return 'A';
            case 'C':
                return 'G';
            case 'G':
                return 'C';
            // Characters other than A, C, G and T, including N and lowercase bases, are returned
            // unchanged.
            default:
                return c;
        }
    }

    /** Mutates a base (e.g. A -> C).
     * 
     * @param c Base to be mutated.
     * @return Mutated base.
     */
    public static char mutate(char c) {
        // Each branch maps every base to a different base, so a valid base never maps to itself.
        // Each of the three other bases is chosen with probability 1/3.
        double random = Math.random();
        if (random < 1./3.) {
            switch (c) {
                case 'A':
                    return 'C';
                case 'C':
                    return 'G';
                case 'G':
                    return 'T';
                case 'T':
                    return 'A';
            }
        } else if (random < 2./3.) {
            switch (c) {
                case 'A':
                    return 'G';
                case 'C':
                    return 'T';
                case 'G':
                    return 'A';
                case 'T':
                    return 'C';
            }
        } else {
            switch (c) {
                case 'A':
                    return 'T';
                case 'C':
                    return 'A';
                case 'G':
                    return 'C';
                case 'T':
                    return 'G';
            }
        }
        // Reached only for characters other than A, C, G and T, which are returned unchanged.
        return c;
    }

    /** Mutates base(s) of a String.
     * 
     * @param seq String to be mutated.
     * @param mutations Map of <Index of mutation - New base>.
     * @return Mutated String.
     */
    public static String mutate(String seq, TIntCharHashMap mutations) {
        StringBuilder sb = new StringBuilder(seq);
        // Indices must lie within seq, or setCharAt throws. Each index holds one entry, so a later
        // mutation replaces an earlier one at the same position.
        mutations.forEachEntry((i, c) -> {
            sb.setCharAt(i, c);
            return true;
        });
        return sb.toString();
    }

    /** Deletes base(s) of a String.
     * 
     * @param seq String to be deleted (from).
     * @param deletions List of indeces of deletions.
     * @return String with deletions.
     */
    public static String indel(String seq, List<Integer> deletions) {
        StringBuilder sb = new StringBuilder(seq);
        deletions.forEach((i) -> {
            // Deleted positions are marked with '\0' and not removed, so the length and the
            // indices of later bases stay unchanged. Callers must skip the '\0' characters
            // themselves.
            sb.setCharAt(i, '\0');
        });
        return sb.toString();
    }

    /** Returns the reverse-complement of a String.
     * 
     * @param seq String whose reverse-complement is sought.
     * @return Reverse-complement of the input.
     */
    public static String getReverseComplement(String seq) {
        // Reversing first and then complementing each character gives the reverse-complement in
        // one pass.
        StringBuilder sb = new StringBuilder(seq);
        sb.reverse();
        for (int x = 0; x < sb.length(); x++) {
            sb.setCharAt(x, getComplement(sb.charAt(x)));
        }
        return sb.toString();
    }

    /** While reading a FASTA file, every 60th base results in a newline and therefore in an offset of 1 for every next base. This method
     * returns the offset for the x-th base.
     * 
     * @param x The x'th base in the sequence.
     * @return Offset for the x'th base in a FASTA file.
     */
    public static int getFastaOffset(int x) {
        // Maps the x-th base (1-based) to a 0-based character index in a file with 60 bases per
        // line. The newline after each full line adds 1. For example, x=1 gives 0, x=60 gives 59,
        // and x=61 gives 61, skipping the newline at 60. At multiples of 60, x/60 already counts
        // that line's own newline, so an extra 1 is subtracted.
        if (x % 60 == 0) {
            return x + x/60 - 2;
        }
        return x + x/60 - 1;
    }

    /** Compares two sequences treating N as a wildcard.
     * 
     * @param a First sequence to be compared.
     * @param b Second sequence to be compared.
     * @return True, iff both sequences are equal or contain a wildcard (N) or are a degenerate character.
     */
    public static boolean fastaEquals(String a, String b) {
        if (a.length() != b.length()) {
            return false;
        }
        for (int x = 0; x < a.length(); x++) {
            char charA = a.charAt(x);
            char charB = b.charAt(x);
            // A position mismatches only if the characters differ, neither is N, and neither is an
            // IUPAC code covering the other. The B, D, H and V clauses only test for the one
            // excluded base, so they also accept any other character.
            if (charA != charB
                    && charA != 'N' && charB != 'N'
                    && !(charA == 'R' && (charB == 'A' || charB == 'G'))
                    && !(charB == 'R' && (charA == 'A' || charA == 'G'))
                    && !(charA == 'Y' && (charB == 'C' || charB == 'T'))
                    && !(charB == 'Y' && (charA == 'C' || charA == 'T'))
                    && !(charA == 'K' && (charB == 'G' || charB == 'T'))
                    && !(charB == 'K' && (charA == 'G' || charA == 'T'))
                    && !(charA == 'M' && (charB == 'A' || charB == 'C'))
                    && !(charB == 'M' && (charA == 'A' || charA == 'C'))
                    && !(charA == 'S' && (charB == 'C' || charB == 'G'))
                    && !(charB == 'S' && (charA == 'C' || charA == 'G'))
                    && !(charA == 'W' && (charB == 'A' || charB == 'T'))
                    && !(charB == 'W' && (charA == 'A' || charA == 'T'))
                    && !(charA == 'B' && (charB != 'A'))
                    && !(charB == 'B' && (charA != 'A'))
                    && !(charA == 'D' && (charB != 'C'))
                    && !(charB == 'D' && (charA != 'C'))
                    && !(charA == 'H' && (charB != 'G'))
                    && !(charB == 'H' && (charA != 'G'))
                    && !(charA == 'V' && (charB != 'T' && charB != 'U'))
                    && !(charB == 'V' && (charA != 'T' && charA != 'U'))) {
                return false;
            }
        }
        return true;
    }

    /** Counts mutations between two sequences.
     * 
     * @param seqA First sequence to be compared.
     * @param seqB Second sequence to be compared.
     * @return Number of mutations between the two sequences.
     */
    public static int countMismatches(String seqA, String seqB) {
        int minLength = Math.min(seqA.length(), seqB.length());
        int count = 0;
        for (int x = 0; x < minLength; x++) {
            if (seqA.charAt(x) != seqB.charAt(x)) {
                count++;
            }
        }
        // Each extra character in the longer sequence counts as one mismatch. For example, "ACG"
        // against "ATGTT" gives 1 + 2 = 3.
        return count + Math.abs(seqA.length() - seqB.length());
    }

    /** Splits a GTF line into it's tokens.
     * 
     * @param line GTF line to be split.
     * @return String array of length 9.
     */
    public static String[] splitGTFLine(String line) {
        return splitGTFLine(line, 9);
    }

    /** Splits a GTF line into it's tokens.
     * 
     * @param line GTF line to be split.
     * @param max Splits into at most max tokens. If this parameter is smaller than 9, attributes such as gene_id are not extracted.
     * @return String array of length max.
     */
    public static String[] splitGTFLine(String line, int max) {
        // Splits on tab characters. The last field takes the rest of the line, tabs included. If a
        // line has fewer than max-1 tabs, indexOf returns -1 and substring throws.
        String[] data = new String[max];
        int startIndex = 0;
        for (int x = 0; x < data.length; x++) {
            int endIndex;
            if (x == data.length - 1) {
                endIndex = line.length();
            } else {
                endIndex = line.indexOf('\t', startIndex);
            }
            data[x] = line.substring(startIndex, endIndex);
            startIndex = endIndex + 1;
        }
        return data;
    }

    /** Replaces illegal characters of the String with underscores ("_"). Intended for file names.
     * 
     * @param file File or Path that contains characters that need to be masked. Can be absolute Path.
     * @return Masked file, with all illegal characters replaced by underscores.
     */
    public static File maskFileName(String file) {
        // Every character that is not a letter, digit, '-' or '_' is replaced, including '.', '/'
        // and '\\'. A path therefore becomes a single flat name, and extensions are masked as
        // well.
        return new File(file.replaceAll("[^A-Za-z0-9-_]","_"));
    }

    /** Finds the number between 0 and max whose String representation equals the given String.
     * 
     * @param max Maximal number that may be returned.
     * @param parse String that may represent the wanted number.
     * @return Number between 0 and max equal to parse or -1, if no number is found.
     */
    public static int parseInt(int max, String parse) {
        // Tries every value from max down to 0 against the text, so leading zeros, signs or spaces
        // never match. It runs in O(max) time.
        Integer x = max;
        while (x >= 0) {
            if (parse.equals(x.toString())) {
                return x;
            }
            x--;
        }
        return -1;
    }

    /** Merges the AlignmentBlocks of forward and reverse Reads.
     * 
     * @param fw Forward read.
     * @param rw Reverse read.
     * @return Merged list of AlignmentBlocks.
     */
    public static List<int[]> mergeAlignmentBlocks(SAMRecord fw, SAMRecord rw) {
        List<int[]> blocks = new LinkedList<>();

        // The blocks are copied into new lists, so the removals below do not affect the records.
        List<AlignmentBlock> fwList = new ArrayList<>(fw.getAlignmentBlocks());
        List<AlignmentBlock> rwList = new ArrayList<>(rw.getAlignmentBlocks());

        for (int x = 0; x < fwList.size(); x++) {
            for (int y = 0; y < rwList.size(); y++) { // remove smaller AlignmentBlock that is contained in a larger one
                AlignmentBlock fwBlock = fwList.get(x);
                AlignmentBlock rwBlock = rwList.get(y);
                // A reverse block counts as contained if it starts at or after the forward block
                // and ends at or before it. After one removal, the inner loop breaks and the outer
                // loop moves on to the next forward block.
                if (rwBlock.getReferenceStart() >= fwBlock.getReferenceStart()
                        && rwBlock.getReferenceStart() + rwBlock.getLength() <= fwBlock.getReferenceStart() + fwBlock.getLength()) {
                    rwList.remove(y);
                    y--;
                    break;
                } else if (fwBlock.getReferenceStart() > rwBlock.getReferenceStart()
                        && fwBlock.getReferenceStart() + fwBlock.getLength() <= rwBlock.getReferenceStart() + rwBlock.getLength()) {
                    fwList.remove(x);
                    x--;
                    break;
                }
            }
        }
        // Each block is stored as {start, start+length} on the reference. The end is exclusive,
        // and forward blocks come before reverse blocks.
        fwList.forEach((b) -> {
            blocks.add(new int[]{b.getReferenceStart(), b.getReferenceStart() + b.getLength()});
        });
        rwList.forEach((b) -> {
            blocks.add(new int[]{b.getReferenceStart(), b.getReferenceStart() + b.getLength()});
        });
        // Throws if neither read has alignment blocks.
        int[] first = blocks.get(0);
        first[0] = fw.getUnclippedStart(); // reset start of first block if read starts with soft clip
        int[] last = blocks.get(blocks.size() - 1);
        last[1] = rw.getUnclippedEnd(); // reset end of last block if read ends with soft clip
        return blocks;
    }

    /** Returns the position on the reference genome, given the position on the read.
     * 
     * @param pos Position relative to the start of the read.
     * @param blocks AlignmentBlocks of the read.
     * @return Position relative to the start of the reference string (OFFSET 1!!!)
     */
    public static long getGenomicPosition(int pos, List<AlignmentBlock> blocks) {
        for (AlignmentBlock b: blocks) {
            // pos counts aligned bases from the read start and skips the gaps between blocks. For
            // example, with blocks [start 100, len 10] and [start 200, len 5] and pos=12, the
            // result is 200 + 2 = 202.
            if (pos < b.getLength()) {
                return b.getReferenceStart() + pos;
            }
            pos -= b.getLength();
        }
        AlignmentBlock last = blocks.get(blocks.size() - 1);
        return last.getReferenceStart() + last.getLength() + pos;
    }
}
