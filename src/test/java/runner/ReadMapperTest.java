/*
 * Simulates read pairs once for the whole class into a shared static temp folder with
 * SimulationRunner. The tests then check the FASTQ files against the genome and the simulation
 * info, and run STAR and HISAT2 mapping, evaluation and RFATester through their main methods.
 * config and the FASTQ files written in @BeforeAll are reused by the later tests. The mapping
 * tests call STAR, hisat2, hisat2-build and samtools by the names given in the config, so those
 * must be on the PATH.
 */
package runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helper.TestConfig;
import helper.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import runner.pipeline.SimulationRunner;

/**
 * Simulates read pairs once, then maps and evaluates them as Solution2Runner does.
 */
class ReadMapperTest {

    @TempDir
    static Path out;
    static String config;

    @BeforeAll
    static void simulate() throws Exception {
        // Both index paths point inside the temp folder, where the mapping tests build the
        // indexes.
        config = TestConfig.write(out, "threads=1", "pathStar=STAR", "pathStarIndex=" + out + "/star", "pathHisat=hisat2",
                "pathHisatIndex=" + out + "/hisat/genome", "pathSamtools=samtools");
        // The indel test below uses the same arguments, except that the values of -e and -G are
        // swapped.
        SimulationRunner.main(new String[]{"-c", config, "-g", "sample.gtf", "-f", "genome.fa", "-s", "counts.tsv",
            "-l", "150", "-v", "20", "-e", "0.05", "-G", "0", "-r", "50"});
    }

    private static String cut(Map<String, String> genome, String chr, String vectors) {
        // Regvec ranges are 1-based and inclusive and joined by "|": "190-199" becomes
        // substring(189, 199), 10 bases, and the pieces are concatenated.
        return Arrays.stream(vectors.split("\\|")).map(v -> v.split("-"))
                .map(v -> genome.get(chr).substring(Integer.parseInt(v[0]) - 1, Integer.parseInt(v[1])))
                .collect(Collectors.joining());
    }

    private static TreeSet<Integer> positions(String list) {
        // "2, 7" becomes {2, 7}. An empty field splits into one empty string, which is filtered
        // out, giving an empty set.
        return Arrays.stream(list.split(", ")).filter(s -> !s.isEmpty()).map(Integer::valueOf)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void simulatedReadsLieAtTheirRegionVectors() throws Exception {
        Map<String, String> genome = TestConfig.genome();
        List<String> fw = Files.readAllLines(out.resolve("fw.fastq"));
        List<String> rw = Files.readAllLines(out.resolve("rw.fastq"));
        List<String> info = Files.readAllLines(out.resolve("simulmapping.info"));
        // Each FASTQ record takes four lines, and the info file has one header row, so the record
        // counts must match.
        assertEquals(fw.size() / 4, info.size() - 1);
        int spliced = 0;
        for (int x = 1; x < info.size(); x++) {
            String[] f = info.get(x).split("\t", -1);
            // Info row x describes FASTQ record x-1, in the same order.
            assertEquals("@" + f[0], fw.get(4 * (x - 1)));
            // the forward read of a minus strand transcript (T2a) is the reverse complement of its regvec
            boolean minus = f[3].equals("T2a");
            spliced += f[4].contains("|") ? 1 : 0;
            String fwRef = minus ? Utils.getReverseComplement(cut(genome, f[1], f[4])) : cut(genome, f[1], f[4]);
            String fwRead = fw.get(4 * (x - 1) + 1);
            TreeSet<Integer> fwDiff = new TreeSet<>();
            for (int i = 0; i < fwRead.length(); i++) {
                if (fwRead.charAt(i) != fwRef.charAt(i)) {
                    // Differences are stored as 1-based read positions, the form fw_mut lists.
                    fwDiff.add(i + 1);
                }
            }
            assertEquals(positions(f[8]), fwDiff, info.get(x));
            // reverse mutations are listed in fragment coordinates
            int fragment = Integer.parseInt(f[7].split("-")[1]) - Integer.parseInt(f[6].split("-")[0]);
            // On a plus-strand transcript the reverse read is the reverse complement of its
            // regvec; on T2a it is the plain sequence.
            String rwRef = minus ? cut(genome, f[1], f[5]) : Utils.getReverseComplement(cut(genome, f[1], f[5]));
            String rwRead = rw.get(4 * (x - 1) + 1);
            TreeSet<Integer> rwDiff = new TreeSet<>();
            for (int i = 0; i < rwRead.length(); i++) {
                if (rwRead.charAt(i) != rwRef.charAt(i)) {
                    // Read index i maps to fragment position fragment - i, so read base 0 is the
                    // last fragment position.
                    rwDiff.add(fragment - i);
                }
            }
            assertEquals(positions(f[9]), rwDiff, info.get(x));
        }
        // At least one pair must be spliced, so the check above also covers reads built from
        // several pieces.
        assertTrue(spliced > 0);
    }

    @Test
    void deletedBasesShortenTheQualityLineToo() throws Exception {
        String indelConfig = TestConfig.write(out.resolve("indel"));
        SimulationRunner.main(new String[]{"-c", indelConfig, "-g", "sample.gtf", "-f", "genome.fa", "-s", "counts.tsv",
            "-l", "150", "-v", "20", "-e", "0", "-G", "0.05", "-r", "50"});
        for (String fastq : new String[]{"fw.fastq", "rw.fastq"}) {
            List<String> lines = Files.readAllLines(out.resolve("indel").resolve(fastq));
            // A sequence or quality line shorter than 50 shows that bases were deleted; each
            // record's sequence and quality lines must still be the same length.
            assertTrue(lines.stream().anyMatch(l -> !l.startsWith("@") && !l.equals("+") && l.length() < 50));
            for (int x = 0; x < lines.size(); x += 4) {
                assertEquals(lines.get(x + 1).length(), lines.get(x + 3).length(), lines.get(x));
            }
        }
    }

    @Test
    void starMapsThePairsIntoStarBam() throws Exception {
        Files.createDirectories(out.resolve("star"));
        // Builds the STAR index in the folder named by pathStarIndex; genomeSAindexNbases 4 keeps
        // the index small enough for the tiny test genome.
        assertEquals(0, TestConfig.exec("STAR", "--runMode", "genomeGenerate", "--genomeDir", out + "/star",
                "--genomeFastaFiles", TestConfig.INPUT + "genome.fa", "--genomeSAindexNbases", "4", "--outFileNamePrefix", out + "/star/"));
        // Maps the simulated pairs from @BeforeAll and is expected to write star.bam into the
        // output folder.
        Solution2Runner.main(new String[]{"-c", config, "-runStar", "-fw", out + "/fw.fastq", "-rw", out + "/rw.fastq"});
        assertTrue(Files.size(out.resolve("star.bam")) > 0);
    }

    @Test
    void hisatMapsThePairsIntoHisatBam() throws Exception {
        Files.createDirectories(out.resolve("hisat"));
        assertEquals(0, TestConfig.exec("hisat2-build", TestConfig.INPUT + "genome.fa", out + "/hisat/genome"));
        Solution2Runner.main(new String[]{"-c", config, "-runHisat", "-fw", out + "/fw.fastq", "-rw", out + "/rw.fastq"});
        assertTrue(Files.size(out.resolve("hisat.bam")) > 0);
    }

    @Test
    void evaluationCountsExactPlacementsOk() throws Exception {
        Path info = out.resolve("eval.info");
        // Pair 0 matches its SAM records exactly. In the SAM below, pair 1's reverse mate lies on
        // chromosome 2, while the info puts it on 1.
        Files.writeString(info, "readid\tchr\tgene_id\ttranscript_id\tfw_regvec\trw_regvec\tfw_regvec_transcript\trw_regvec_transcript\tfw_mut\trw_mut\n"
                + "0\t1\tG1\tT1a\t190-199|300-339\t350-399\t91-141\t151-201\t\t\n"
                + "1\t1\tG1\tT1a\t110-159\t380-399|500-529\t11-61\t181-231\t\t\n");
        Path sam = out.resolve("eval.sam");
        // Both chromosomes are declared so the record on chromosome 2 has a reference.
        Files.writeString(sam, "@SQ\tSN:1\tLN:2400\n@SQ\tSN:2\tLN:1200\n"
                + "0\t99\t1\t190\t60\t10M100N40M\t=\t350\t0\t*\t*\n0\t147\t1\t350\t60\t50M\t=\t190\t0\t*\t*\n"
                + "1\t99\t1\t110\t60\t50M\t2\t380\t0\t*\t*\n1\t147\t2\t380\t60\t20M100N30M\t1\t110\t0\t*\t*\n");
        String printed = TestConfig.stdout(() -> Solution2Runner.main(new String[]{"-c", config, "-runEval",
            "-starBam", sam.toString(), "-hisatBam", sam.toString(), "-mapping", info.toString()}));
        // Three mates are OK, both of pair 0 and the forward mate of pair 1; the reverse mate of
        // pair 1 is the one on the wrong chromosome.
        assertTrue(printed.contains("[info] OK: \t 3\n"), printed);
        assertTrue(printed.contains("[info] Wrong-Chr: \t 1\n"), printed);
        assertTrue(Files.size(out.resolve("eval.sam_All_reads.png")) > 0);
        // The same SAM file is passed as both BAMs, and the image names are built from its file
        // name.
        assertTrue(Files.readString(out.resolve("simple_eval.html")).contains("alt='eval.sam_S_reads.png'"));
    }

    @Test
    void rfaTesterPrintsOnlyTheDifferingTranscript() throws Exception {
        Path ensembl = out.resolve("ensembl.properties");
        // RFATester gets a copy of the shared config with pathInput moved to the ensembl
        // subfolder.
        Files.writeString(ensembl, Files.readString(Path.of(config)).replace("pathInput=" + TestConfig.INPUT,
                "pathInput=" + TestConfig.INPUT + "ensembl/"));
        String printed = TestConfig.stdout(() -> RFATester.main(new String[]{ensembl.toString(),
            TestConfig.INPUT + "genome.fa", TestConfig.INPUT + "counts.tsv", "shell"}));
        assertTrue(printed.contains("HEAD: >T1b cdna:known"), printed);
        // Exactly one transcript differs, so the count reaches 1 and never 2.
        assertTrue(printed.contains("Bad count: 1"));
        assertFalse(printed.contains("Bad count: 2"));
    }
}
