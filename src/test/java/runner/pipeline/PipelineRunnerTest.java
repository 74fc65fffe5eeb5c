package runner.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helper.TestConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PipelineRunnerTest {

    @TempDir
    Path out;

    @Test
    void exonBoundariesCountReadsPerTolerance() throws Exception {
        ExonBoundaryRunner.main(new String[]{"-c", TestConfig.write(out), "-g", "sample.gtf", "-s", "reads.sam", "-b", "1"});
        // offByOne matches T1a only when a boundary may be 1 off; threeExons matches at 0
        assertEquals(List.of("Exon boundary\tTotal Reads\tGenomic Mapped Reads\tUnion Transcriptomic Mapped Reads\tTranscriptomic Mapped Reads",
                "0\t12\t9\t8\t6", "1\t12\t9\t8\t7"), Files.readAllLines(out.resolve("boundaries/reads.sam.data")));
    }

    @Test
    void inDelsCountedAtTheirSize() throws Exception {
        InDelRunner.main(new String[]{"-c", TestConfig.write(out), "-g", "sample.gtf", "-s", "reads.sam", "-b", "2"});
        assertEquals(List.of("InDel Size\tPosition Count\tInDel Count\tInDel Rate", "0\t420\t0\t0.0", "1\t420\t0\t0.0",
                "2\t422\t1\t" + 1d / 422), Files.readAllLines(out.resolve("indels/reads.sam.data")));
        assertEquals(List.of("2"), Files.readAllLines(out.resolve("indels/reads.sam.raw")));
    }

    @Test
    void seedsOfAFileAndOfAFolder() throws Exception {
        String config = TestConfig.write(out);
        SeedAnalyzerRunner.main(new String[]{"-c", config, "-g", "sample.gtf", "-s", "seeds/seedtwoExons.fastq.sam", "-r", "reads.sam"});
        String row = "seedtwoExons.fastq.sam\t5\t4\t5\t5\t5\t0\t1\t0.2\t0.25\t0";
        assertEquals(row, Files.readAllLines(out.resolve("seeds/seedtwoExons.fastq.sam.data")).get(1));
        // seed 4 lies after the junction: read base 20 is at 300, the seed at 301
        assertEquals(List.of("0", "0", "0", "1", "545"), Files.readAllLines(out.resolve("seeds/seedtwoExons.fastq.sam.offset")));
        SeedAnalyzerRunner.main(new String[]{"-c", config, "-g", "sample.gtf", "-s", "seeds", "-r", "reads_1.sam"});
        assertEquals(row, Files.readAllLines(out.resolve("seeds/reads_1.sam/seeds.data")).get(1));
    }

    @Test
    void seedFilterKeepsReadsInGenes() throws Exception {
        SeedFilterRunner.main(new String[]{"-c", TestConfig.write(out), "-g", "sample.gtf", "-s", "reads.sam", "-o", out + "/filtered"});
        List<String> kept = Files.readAllLines(out.resolve("filtered/reads.sam")).stream()
                .filter(l -> !l.startsWith("@")).map(l -> l.split("\t")[0]).collect(Collectors.toList());
        assertEquals(List.of("exon", "twoExons", "threeExons", "offByOne", "unionOnly", "deletion", "intron", "twice", "twice"), kept);
        // seeds are named relative to the input directory that -i gives
        Files.copy(Path.of(TestConfig.INPUT, "reads.sam"), Files.createDirectories(out.resolve("in")).resolve("mine.sam"));
        SeedFilterRunner.main(new String[]{"-c", TestConfig.write(out), "-g", "sample.gtf", "-s", "mine.sam", "-i", out + "/in", "-o", out + "/filtered"});
        assertEquals(Files.readAllLines(out.resolve("filtered/reads.sam")), Files.readAllLines(out.resolve("filtered/mine.sam")));
    }

    @Test
    void unreadableCountFileEndsTheSimulation() throws Exception {
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "runner.pipeline.SimulationRunner",
                "-c", TestConfig.write(out), "-g", "sample.gtf", "-f", "genome.fa", "-s", "missing.tsv", "-l", "150", "-v", "20", "-e", "0", "-G", "0")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String err = new String(p.getErrorStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(err.contains("Error while reading simulmapping file"), err);
        assertFalse(Files.exists(out.resolve("fw.fastq")));
    }

    @Test
    void missingOptionPrintsUsageAndEnds() throws Exception {
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "runner.pipeline.InDelRunner",
                "-c", TestConfig.write(out)).start();
        String err = new String(p.getErrorStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(err.contains("-s --samFile"), err);
        assertFalse(err.contains("Exception"), err);
    }
}
