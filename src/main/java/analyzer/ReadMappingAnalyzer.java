/*
 * Evaluates read aligners against simulated reads. It streams a name-sorted SAM/BAM alongside a
 * tab-separated simulation info file and sorts each mate of a valid pair into exact, partial,
 * wrong chromosome or other. analyze calls compareSamToInfo once per BAM. compareSamToInfo pairs
 * adjacent records, moves the info reader forward to the matching read id, and calls checkBlocks
 * once per mate to add to count maps keyed by ReadPairAnalyzer flags. exportAsStackedBarPlot turns
 * those maps into one PNG per category, and analyze links all plots in one HTML page. runSTAR and
 * runHISAT produce suitable input by running an aligner and then samtools sort -n.
 */
package analyzer;

import genomic.GenomicRegion;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.MappedRead;
import genomic.annotation.ReadPair;

import gnu.trove.map.hash.THashMap;

import helper.Config;
import helper.HTMLWriter;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import plotter.BarPlot;
import plotter.StackedBarPlot;

public class ReadMappingAnalyzer {

    /**
     * These eight instances, one per quality and strand, are the only keys put into the count
     * maps, so every lookup uses the same objects; the boolean is the strand, true meaning
     * forward, which getStrand later filters on.
     */
    public static final MappedRead OK_FW = new MappedRead(MappedRead.Quality.Good, true);
    public static final MappedRead OK_RW = new MappedRead(MappedRead.Quality.Good, false);

    public static final MappedRead PARTIAL_FW = new MappedRead(MappedRead.Quality.Partial, true);
    public static final MappedRead PARTIAL_RW = new MappedRead(MappedRead.Quality.Partial, false);

    public static final MappedRead WRONG_CHR_FW = new MappedRead(MappedRead.Quality.WrongChr, true);
    public static final MappedRead WRONG_CHR_RW = new MappedRead(MappedRead.Quality.WrongChr, false);

    public static final MappedRead OTHER_FW = new MappedRead(MappedRead.Quality.Other, true);
    public static final MappedRead OTHER_RW = new MappedRead(MappedRead.Quality.Other, false);

    /**
     * Category keys that combine ReadPairAnalyzer's flags.
     */
    private static final byte UNSPLICED_NO_MISMATCHES = (byte) (ReadPairAnalyzer.UNSPLICED | ReadPairAnalyzer.NO_MISMATCHES);
    /**
     * Combined keys are the bitwise OR of single flags; the cast narrows the result of | back to
     * the byte used as map key.
     */
    private static final byte SPLICED_NO_MISMATCHES = (byte) (ReadPairAnalyzer.SPLICED | ReadPairAnalyzer.NO_MISMATCHES);
    private static final byte SPLICED_NO_MISMATCHES_NO_SHORT_EXONS = (byte) (ReadPairAnalyzer.SPLICED | ReadPairAnalyzer.NO_MISMATCHES | ReadPairAnalyzer.NO_SHORT_EXONS);

    /**
     * Every BAM is compared against the same info file, and the plot files of all BAMs are
     * collected into one list. Plot names start with the BAM's file name, so runs on different
     * BAMs write separate PNGs before the single HTML overview is written under the output path.
     */
    public static void analyze(String[] bams, String info) {
        List<File> files = new ArrayList<>();
        for (String bam : bams) {
            Map<Byte, Map<MappedRead, Integer>> map = compareSamToInfo(new File(bam), new File(info));
            files.addAll(exportAsStackedBarPlot(new File(bam).getName(), map));
        }
        System.out.println("[info] Creating HTML");
        HTMLWriter.createPlotOverview(files, Config.getPathOutput() + "simple_eval.html");
    }

    /**
     * The whole command is built as one string and split on whitespace into the argument list, so
     * each path and value passed in must be free of spaces.
     */
    public static void runSTAR(String pathToStar, String threads, String pathToStarIndex,
                               String pathToSamtools, String pathToFwFastq, String pathToRwFastq) {
        //runs STAR
        try {
            Process p = new ProcessBuilder((pathToStar
                    + " --runThreadN " + threads
                    + " --genomeDir " + pathToStarIndex
                    + " --readFilesIn " + pathToFwFastq
                    + " "
                    + pathToRwFastq
                    + " --outFileNamePrefix " + Config.getPathOutput()).split("\\s+")
            ).start();
            // waitFor blocks until STAR exits, so the sort below starts only after Aligned.out.sam
            // is written; an IOException or interrupt only prints a stack trace, and the sort step
            // still runs.
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        //sorts the Aligned.out.sam into a bam
        try {
            // Sorting by read name (-n) into star.bam places both mates of a pair next to each
            // other, which compareSamToInfo needs because it only pairs adjacent records; -T sets
            // the prefix of samtools' temporary files.
            Process p = new ProcessBuilder((pathToSamtools
                    + " sort -o " + Config.getPathOutput() + "star.bam"
                    + " -n"
                    + " -O bam"
                    + " -T sorted" +
                    " " + Config.getPathOutput() + "Aligned.out.sam").split("\\s+")
            ).start();
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two steps as runSTAR, but the output directory is passed in rather than read from
     * Config, and the index comes before the thread count in the parameter list.
     */
    public static void runHISAT(String pathToHisat, String pathToHisatIndex, String threads,
                                String pathToFwFastq, String pathToRwFastq, String output, String pathToSamtools) {
        //runs HISAT
        try {
            Process p = new ProcessBuilder((pathToHisat
                    + " -x " + pathToHisatIndex
                    + " -p " + threads
                    + " -1 " + pathToFwFastq
                    + " -2 " + pathToRwFastq
                    + " -S " + output + "HISAT_Aligned.out.sam").split("\\s+")
            ).start();
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        //sorts the HISAT_Aligned.out.sam into a bam
        try {
            // Name-sorts the HISAT output into hisat.bam, using its own temporary prefix, so mates
            // end up adjacent as in the STAR path.
            Process p = new ProcessBuilder((pathToSamtools
                    + " sort -o " + output + "hisat.bam"
                    + " -n"
                    + " -O bam"
                    + " -T hisat " + output + "HISAT_Aligned.out.sam").split("\\s+")
            ).start();
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A record is used only when it and its mate are mapped and it is the primary alignment, so a
     * secondary hit of a read does not compete with its primary one.
     */
    public static boolean isValid(SAMRecord s) {
        return !s.getReadUnmappedFlag()
                && !s.getMateUnmappedFlag()
                && !s.getNotPrimaryAlignmentFlag();
    }

    public static boolean areMates(SAMRecord s, SAMRecord m) {
        // The test has a direction: s must be the first mate, m the second, and m's recorded mate
        // start must equal s's start. For example, s first-of-pair at 1000 and m second-of-pair
        // with mate start 1000 gives true, while the swapped call gives false; compareSamToInfo
        // therefore tries both orders.
        return s.getFirstOfPairFlag() && m.getSecondOfPairFlag() && s.getAlignmentStart() == m.getMateAlignmentStart();
    }

    /**
     * Runs two passes over the map, so the returned list holds every forward plot before any
     * reverse plot. getStrand splits each category's counts by strand, and the files are written
     * under the output path with suffix _FW_reads.png or _RW_reads.png.
     */
    public static List<File> exportPlotsAsBarPlots(Map<Byte, Map<MappedRead, Integer>> map) {
        List<File> files = new ArrayList<>();
        List<String> descType = Arrays.asList("Ok", "Partial", "Wrong Chromosom", "Other");

        map.forEach((k, v) -> {
            BarPlot plotter
                    = new BarPlot("Type of read",
                    "Number of reads",
                    "Forward reads for category: " + ReadPairAnalyzer.decodeFlag(k),
                    descType,
                    v.entrySet().stream().filter(e -> e.getKey().getStrand()).mapToInt(e -> e.getValue()).boxed().collect(Collectors.toList()),
                    false,
                    true);
            File f = new File(Config.getPathOutput() + ReadPairAnalyzer.decodeFlag(k) + "_FW_reads.png");
            files.add(f);
            plotter.plot(f);
        });
        map.forEach((k, v) -> {
            BarPlot plotter
                    = new BarPlot("Type of read",
                    "Number of reads",
                    "Reverse reads for category: " + ReadPairAnalyzer.decodeFlag(k),
                    descType,
                    v.entrySet().stream().filter(e -> !e.getKey().getStrand()).mapToInt(e -> e.getValue()).boxed().collect(Collectors.toList()),
                    false,
                    true);
            File f = new File(Config.getPathOutput() + ReadPairAnalyzer.decodeFlag(k) + "_RW_reads.png");
            files.add(f);
            plotter.plot(f);
        });
        return files;
    }


    /**
     * One stacked plot per category; missing counts are plotted as 0.
     */
    public static List<File> exportAsStackedBarPlot(String sam, Map<Byte, Map<MappedRead, Integer>> categoryCounts) {
        System.out.println("[info] Plotting");
        List<File> files = new ArrayList<>();
        List<String> descType = Arrays.asList("Ok", "Partial", "Wrong Chromosom", "Other");
        categoryCounts.forEach((k, v) -> {
            // One bar per quality in the order of descType, each holding its forward and reverse
            // count.
            MappedRead[][] reads = {{OK_FW, OK_RW}, {PARTIAL_FW, PARTIAL_RW}, {WRONG_CHR_FW, WRONG_CHR_RW}, {OTHER_FW, OTHER_RW}};
            // LinkedHashMap keeps insertion order, so bars appear as Ok, Partial, Wrong Chromosom,
            // Other, with forward stacked before reverse in each bar. getOrDefault gives 0 for a
            // key never counted; a category with no wrong-chromosome mates still gets a zero bar.
            Map<Object, Map<MappedRead, Integer>> map = new LinkedHashMap<>();
            for (int i = 0; i < reads.length; i++) {
                Map<MappedRead, Integer> bar = new LinkedHashMap<>();
                bar.put(reads[i][0], v.getOrDefault(reads[i][0], 0));
                bar.put(reads[i][1], v.getOrDefault(reads[i][1], 0));
                map.put(descType.get(i), bar);
            }

            StackedBarPlot plotter
                    = new StackedBarPlot<>("Type of read",
                    "Number of reads",
                    sam + " reads for category: " + ReadPairAnalyzer.decodeFlag(k),
                    descType,
                    map);
            // The name combines the BAM name with the decoded category flag, so each BAM and
            // category writes its own PNG.
            File f = new File(Config.getPathOutput()
                    + sam
                    + "_"
                    + ReadPairAnalyzer.decodeFlag(k) + "_reads.png");
            files.add(f);
            plotter.plot(f);
        });
        return files;
    }

    /**
     * Uses genomic matching without an annotation, so neither transcriptome branch of checkBlocks
     * is taken.
     */
    public static Map<Byte, Map<MappedRead, Integer>> compareSamToInfo(File samFile, File infoFile) {
        return compareSamToInfo(samFile, infoFile, false, false, null);
    }

    /**
     * Compares a sam file with a simulated read mapping info file
     */
    public static Map<Byte, Map<MappedRead, Integer>> compareSamToInfo(File samFile, File infoFile, boolean matchOnTranscriptome, boolean convertToGenomic, GenomeAnnotation ga) {
        // Walks the name-sorted records and the info file forward together, reading each only
        // once. It classifies each valid pair's forward and reverse mate, and returns six count
        // maps keyed by category flags.
        System.out.println("[info] Started compare run: " + samFile.getPath() + " vs. " + infoFile.getPath());

        // Conversion to genomic blocks applies only when matching on transcriptome and an
        // annotation is present; otherwise the flag is cleared and the run compares transcript or
        // genomic coordinates directly.
        convertToGenomic = matchOnTranscriptome && convertToGenomic && ga != null;

        try (BufferedReader br = new BufferedReader(new FileReader(infoFile))) {

            //disable validation of sam
            SamReaderFactory.setDefaultValidationStringency(ValidationStringency.SILENT);

            SamReader sr = SamReaderFactory.makeDefault().open(samFile);

            SAMRecordIterator iterator = sr.iterator();

            SAMRecord fw = null;
            boolean flag = true;
            int count = 0;

            Map<MappedRead, Integer> all = new THashMap<>();

            Map<MappedRead, Integer> unspliced = new THashMap<>();
            Map<MappedRead, Integer> unsplicedNoMis = new THashMap<>();

            Map<MappedRead, Integer> split = new THashMap<>();
            Map<MappedRead, Integer> splitNoMis = new THashMap<>();
            Map<MappedRead, Integer> splitNoMisMin5 = new THashMap<>();

            // The first line is the header; it is read once and used only to choose the vector
            // columns. An empty file gives null here, and the header test below then throws.
            String line = br.readLine(); //header line

            int fwCol;
            int rwCol;

            // Plain transcriptome matching reads columns 4 and 5. Otherwise a header whose column
            // 4 is t_fw_regvec moves the compared vectors to columns 6 and 7; any other header
            // keeps 4 and 5.
            if (matchOnTranscriptome && !convertToGenomic) {
                fwCol = 4;
                rwCol = 5;
            } else if (line.split("\t")[4].equalsIgnoreCase("t_fw_regvec")) {
                fwCol = 6;
                rwCol = 7;
            } else {
                fwCol = 4;
                rwCol = 5;
            }

            // Holds the most recent parsed info row; it is reused while later pairs carry the same
            // read id as column 0.
            String[] simulmappingInfos = {""};
            String samReadId;

            // flag true means the last pair was used, so a new candidate forward record is read.
            // flag false keeps the record already in fw as the candidate. count counts loop
            // passes, not pairs, and only paces the progress output.
            while (iterator.hasNext()) {
                count++;


                if (flag) {
                    fw = iterator.next();
                }
                // A last record without a partner ends the comparison.
                if (!iterator.hasNext()) {
                    break;
                }
                SAMRecord rw = iterator.next();

                // Different names mean the candidate has no adjacent partner, so the new record
                // becomes the candidate. For records A, B1, B2: A is dropped, B1 becomes fw, and
                // the next pass pairs it with B2.
                if (!rw.getReadName().equals(fw.getReadName())) {
                    fw = rw;
                    flag = false;
                } else {
                    // An invalid record with the same name is dropped while fw stays the
                    // candidate, so a secondary alignment between two mates is skipped. An invalid
                    // fw stays until a record with another name replaces it.
                    if (!isValid(fw) || !isValid(rw)) {
                        flag = false;
                    } else if (areMates(fw, rw) || areMates(rw, fw)) {
                        // Both records are used, so the next pass reads a fresh candidate.
                        flag = true;

                        //check if we have wrongly sorted fw and rw
                        if (!fw.getFirstOfPairFlag()) {
                            // After the swap fw is always the first mate, so its name is the read
                            // id and fwCol is its column.
                            SAMRecord tmp = rw;
                            rw = fw;
                            fw = tmp;
                        }

                        samReadId = fw.getReadName();

                        //do only when we need to switch
                        if (!simulmappingInfos[0].equals(samReadId)) {

                            // Rows are skipped until column 0 equals the read id and are never
                            // read again, so the info rows must come in the same order as the
                            // pairs. The -1 limit keeps trailing empty columns, so an empty
                            // mismatch column at the end of a line still exists and counts as no
                            // error.
                            while ((line = br.readLine()) != null) {
                                simulmappingInfos = line.split("\t", -1); //parse info
                                if (simulmappingInfos[0].equals(samReadId)) { //fw name must match
                                    break;
                                }
                            }
                        }

                        // A new map per pair starts with ALL only; checkBlocks adds the categories
                        // that apply. Both calls share this map, so a category added while
                        // checking the forward mate is also counted for the reverse mate.
                        Map<Byte, Map<MappedRead, Integer>> listOfCategories = new THashMap<>();
                        listOfCategories.put(ReadPairAnalyzer.ALL, all);

                        checkBlocks(
                                true, fw, simulmappingInfos, fwCol, listOfCategories, split, splitNoMis, splitNoMisMin5, unspliced, unsplicedNoMis,
                                matchOnTranscriptome, convertToGenomic, ga);
                        checkBlocks(
                                false, rw, simulmappingInfos, rwCol, listOfCategories, split, splitNoMis, splitNoMisMin5, unspliced, unsplicedNoMis,
                                matchOnTranscriptome, convertToGenomic, ga);

                        // Every millionth loop pass prints running totals, each the sum of the
                        // forward and reverse counts of one quality.
                        if (count % 1000000 == 0) {
                            System.out.println("[info] OK: " + ((all.containsKey(OK_FW) ? all.get(OK_FW) : 0) + (all.containsKey(OK_RW) ? all.get(OK_RW) : 0))
                                    + "\tPartial: " + ((all.containsKey(PARTIAL_FW) ? all.get(PARTIAL_FW) : 0) + (all.containsKey(PARTIAL_RW) ? all.get(PARTIAL_RW) : 0))
                                    + "\tWrong-Chr: " + ((all.containsKey(WRONG_CHR_FW) ? all.get(WRONG_CHR_FW) : 0) + (all.containsKey(WRONG_CHR_RW) ? all.get(WRONG_CHR_RW) : 0))
                                    + "\tOther: " + ((all.containsKey(OTHER_FW) ? all.get(OTHER_FW) : 0) + (all.containsKey(OTHER_RW) ? all.get(OTHER_RW) : 0)));
                        }
                    } else {
                        flag = false;
                    }
                }
            }
            br.close();
            sr.close();

            // The final totals add the forward and reverse count of each quality, treating absent
            // keys as 0.
            System.out.println("[info] Done compare run ");
            System.out.println("[info] OK: \t " + ((all.containsKey(OK_FW) ? all.get(OK_FW) : 0) + (all.containsKey(OK_RW) ? all.get(OK_RW) : 0)));
            System.out.println("[info] Partial: \t " + ((all.containsKey(PARTIAL_FW) ? all.get(PARTIAL_FW) : 0) + (all.containsKey(PARTIAL_RW) ? all.get(PARTIAL_RW) : 0)));
            System.out.println("[info] Wrong-Chr: \t " + ((all.containsKey(WRONG_CHR_FW) ? all.get(WRONG_CHR_FW) : 0) + (all.containsKey(WRONG_CHR_RW) ? all.get(WRONG_CHR_RW) : 0)));
            System.out.println("[info] Other: \t " + ((all.containsKey(OTHER_FW) ? all.get(OTHER_FW) : 0) + (all.containsKey(OTHER_RW) ? all.get(OTHER_RW) : 0)));

            // Keyed by ReadPairAnalyzer flags: all, unspliced, unspliced without mismatches, split,
            // split without mismatches, and split without mismatches with every simulated block at
            // least 5 long.
            Map<Byte, Map<MappedRead, Integer>> out = new THashMap<>();

            out.put(ReadPairAnalyzer.ALL, all);
            out.put(ReadPairAnalyzer.UNSPLICED, unspliced);
            out.put(UNSPLICED_NO_MISMATCHES, unsplicedNoMis);
            out.put(ReadPairAnalyzer.SPLICED, split);
            out.put(SPLICED_NO_MISMATCHES, splitNoMis);
            out.put(SPLICED_NO_MISMATCHES_NO_SHORT_EXONS, splitNoMisMin5);

            return out;

        } catch (IOException e) {
            // I/O errors from the info file or the SAM reader are rethrown unchecked, so callers
            // such as analyze declare no exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Classifies one mate. It first adds to listOfCategories the block-count and mismatch maps
     * that fit this mate, then adds one to a single quality key in every map listed there. The
     * checks are ordered: wrong chromosome first, then a different block count giving other, then
     * block-by-block comparison giving ok, partial or other.
     */
    public static void checkBlocks(boolean fw, SAMRecord sr, String[] simulmappingInfos, int col, Map<Byte, Map<MappedRead, Integer>> listOfCategories, Map<MappedRead, Integer> split, Map<MappedRead, Integer> splitNoMis, Map<MappedRead, Integer> splitNoMisMin5, Map<MappedRead, Integer> unspliced, Map<MappedRead, Integer> unsplicedNoMis, boolean matchOnTranscriptome, boolean convertToGenomic, GenomeAnnotation ga) {
        MappedRead ok;
        MappedRead partial;
        MappedRead wrongChr;
        MappedRead other;
        if (fw) {
            ok = OK_FW;
            partial = PARTIAL_FW;
            wrongChr = WRONG_CHR_FW;
            other = OTHER_FW;
        } else {
            ok = OK_RW;
            partial = PARTIAL_RW;
            wrongChr = WRONG_CHR_RW;
            other = OTHER_RW;
        }
        List<GenomicRegion> simulVectors;
        String vectorsAsString = simulmappingInfos[col];
        // Column 8 holds the forward mate's mismatch positions and column 9 the reverse mate's.
        int mutCol = fw ? 8 : 9;

        if (matchOnTranscriptome) {
            simulVectors = ReadPair.decodeRegionVectorString(vectorsAsString, 1, 1);
        } else {
            simulVectors = ReadPair.decodeRegionVectorString(vectorsAsString);
        }

        //----------------------------------
        //handle category of number of blocks
        //----------------------------------
        if (simulVectors.size() > 1) {

            // More than one simulated block marks the mate as spliced; a single block puts it in
            // the unspliced maps below.
            listOfCategories.put(ReadPairAnalyzer.SPLICED, split);

            // Columns 8 and 9 hold the mismatch positions of the forward and reverse mate; an
            // empty one means no sequencing error. Shorter lines never reach the no-mismatch
            // categories.
            if (simulmappingInfos.length > mutCol) {
                if (simulmappingInfos[mutCol].isEmpty()) { //has no sequencing error

                    listOfCategories.put(SPLICED_NO_MISMATCHES, splitNoMis);

                    // Stop minus start under 5 fails; e.g. a block 100..104 gives 4 and drops the
                    // pair from the category without short exons.
                    boolean minFiveBases = !simulVectors.stream().anyMatch(
                            region -> (region.getStop() - region.getStart() < 5));
                    if (minFiveBases) {
                        listOfCategories.put(SPLICED_NO_MISMATCHES_NO_SHORT_EXONS, splitNoMisMin5);
                    }
                }
            }
        } else {
            listOfCategories.put(ReadPairAnalyzer.UNSPLICED, unspliced);
            // Same rule as for spliced mates: only a present, empty mismatch column adds the
            // no-mismatch map.
            if (simulmappingInfos.length > mutCol) {
                if (simulmappingInfos[mutCol].isEmpty()) { //has no sequencing error
                    listOfCategories.put(UNSPLICED_NO_MISMATCHES, unsplicedNoMis);
                }
            }
        }

        List<GenomicRegion> blocks;
        // With conversion on, the alignment start and end on the transcript named by the reference
        // are mapped to genomic blocks through the annotation. Otherwise each alignment block
        // becomes one region; start 100 with length 50 gives 100..149.
        if (convertToGenomic) {
            blocks = ReadPair.getRegionVectors(
                    ga.getTranscript(sr.getReferenceName()), sr.getAlignmentStart(), sr.getAlignmentEnd()
            );
        } else {
            //blocks taken from the alignment, end inclusive like the simulated vectors
            blocks = sr.getAlignmentBlocks().stream().map(
                    block -> new GenomicRegion(sr.getReferenceName(), block.getReferenceStart(), block.getReferenceStart() + block.getLength() - 1, fw)
            ).collect(Collectors.toList());
        }

        // Both start true and only the comparisons below clear them; the mate keeps the best label
        // that survives every block.
        boolean stillOk = true;
        boolean stillPartial = true;

        //check if we have correct chromosome mapped
        if (!matchOnTranscriptome && !sr.getReferenceName().equals(simulmappingInfos[1])
                || matchOnTranscriptome && !convertToGenomic && !sr.getReferenceName().equals(simulmappingInfos[3])
                || matchOnTranscriptome && convertToGenomic && !ga.getTranscript(sr.getReferenceName()).getSeqname().equals(simulmappingInfos[1])) {
            // Reaching here means the reference disagrees with the simulation: genomic runs
            // compare the reference name with column 1, plain transcriptome runs with column 3,
            // and converted runs compare the transcript's sequence name with column 1. Converted
            // runs also print the mismatched pair of names.
            if (convertToGenomic) {
                System.out.println(sr.getReferenceName() + "->" + simulmappingInfos[3]);
            }
            // Every category in the map gets the wrong-chromosome count, and no block comparison
            // is done.
            listOfCategories.forEach((k, v) -> {
                v.put(wrongChr, 1 + (v.containsKey(wrongChr) ? v.get(wrongChr) : 0));
            });
        } else {
            // Blocks are compared with simulated vectors by index, so the counts must agree first.
            if (blocks.size() == simulVectors.size()) {
                // The loop ends once neither ok nor partial can still hold.
                for (int i = 0; i < blocks.size() && (stillOk || stillPartial); i++) {
                    int startBlock = blocks.get(i).getStart();
                    int endBlock = blocks.get(i).getStop();
                    int startSimulVector = simulVectors.get(i).getStart();
                    int endSimulVector = simulVectors.get(i).getStop();

                    // A block that reaches past its vector on both sides rules out ok and partial
                    // at once; block 95..210 against vector 100..200 makes the mate other.
                    if (startBlock < startSimulVector && endSimulVector < endBlock) {
                        stillPartial = false;
                        stillOk = false;
                        break;
                    }

                    // Any boundary difference rules out ok; block 102..200 against 100..200 is not
                    // ok. With an annotation, a block whose two ends each lie within 4 bases of
                    // the vector's is printed as a diagnostic.
                    if (startSimulVector != startBlock || endBlock != endSimulVector) {
                        if (ga != null && Math.abs(startSimulVector - startBlock) < 5 && Math.abs(endBlock - endSimulVector) < 5) {
                            System.out.println(
                                    "Vector start: "
                                            + startSimulVector
                                            + "Block Start: "
                                            + startBlock
                                            + " Block End:"
                                            + endBlock
                                            + "Vector End:"
                                            + endSimulVector
                                            + " "
                                            + ga.getTranscript(sr.getReferenceName())
                                            .getStrand());
                        }
                        stillOk = false;
                    }

                    // Partial requires each block to lie inside its vector: 102..200 inside
                    // 100..200 keeps it, while 98..200 starts too early and clears it.
                    if (startSimulVector > startBlock || endBlock > endSimulVector) {
                        stillPartial = false;
                    }
                }
                // Ok wins over partial and partial over other. Partial therefore means every block
                // lies inside its vector and at least one is shorter.
                if (stillOk) {
                    listOfCategories.forEach((k, v) -> {
                        v.put(ok, 1 + (v.containsKey(ok) ? v.get(ok) : 0));
                    });
                } else if (stillPartial) {
                    listOfCategories.forEach((k, v) -> {
                        v.put(partial, 1 + (v.containsKey(partial) ? v.get(partial) : 0));
                    });
                } else {
                    listOfCategories.forEach((k, v) -> {
                        v.put(other, 1 + (v.containsKey(other) ? v.get(other) : 0));
                    });
                }
            } else { //number of blocks differs from the simulation
                // A differing block count, such as two aligned blocks against three simulated
                // ones, counts as other without comparing any coordinates.
                listOfCategories.forEach((k, v) -> {
                    v.put(other, 1 + (v.containsKey(other) ? v.get(other) : 0));
                });
            }
        }
    }
}
