package runner.pipeline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import helper.TestConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.GTFParser;

class AlignerTest {

    @TempDir
    Path out;

    private static final String REF = "ACGTTGCAACGGATCCTAGGCTTAACCGGTTAAGCTTGACCTAGGATCCAGTCAGGCATTACGGATCAGT";

    @Test
    void testRunPrintsAlignmentAndCigar() throws Exception {
        Path data = Files.createDirectories(out.resolve("D:/Uni/GoBi lokal/Daten"));
        Files.copy(Path.of(TestConfig.INPUT, "sample.gtf"), data.resolve("Homo_sapiens.GRCh37.75.gtf"));
        Files.copy(Path.of(TestConfig.INPUT, "dayhoff.mat"), data.resolve("dayhoff.mat"));
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "runner.pipeline.Aligner")
                .directory(out.toFile()).start();
        String[] lines = new String(p.getInputStream().readAllBytes()).split("\n");
        assertEquals(0, p.waitFor());
        assertEquals(3, lines.length);
        assertEquals(lines[0].length(), lines[1].length());
        assertEquals("361=386D97=156D", lines[2]);
    }

    @Test
    void gapIsADeletionUnlessAnAnnotatedIntron() throws Exception {
        Path gtf = out.resolve("intron.gtf");
        Files.writeString(gtf, "1\tt\tgene\t1\t70\t.\t+\t.\tgene_id \"A\";\n"
                + "1\tt\ttranscript\t1\t70\t.\t+\t.\tgene_id \"A\"; transcript_id \"TA\";\n"
                + "1\tt\texon\t1\t20\t.\t+\t.\tgene_id \"A\"; transcript_id \"TA\";\n"
                + "1\tt\texon\t51\t70\t.\t+\t.\tgene_id \"A\"; transcript_id \"TA\";\n");
        Aligner aligner = new Aligner(GTFParser.parse(gtf.toString()), new File(TestConfig.INPUT + "dayhoff.mat"), -12, -2, 0, 0);
        String read = REF.substring(0, 20) + REF.substring(50);
        String gapped = REF.substring(0, 20) + "-".repeat(30) + REF.substring(50);
        assertArrayEquals(new String[]{gapped, REF, "20=30D20="}, aligner.align(read, REF, "1", 1000));
        // the intron 21-50 is jumped at no cost and left out of the CIGAR
        assertArrayEquals(new String[]{gapped, REF, "40="}, aligner.align(read, REF, "1", 1));
        // a read one base longer than the last one gets larger matrices
        assertEquals("41=29D", aligner.align(REF.substring(0, 41), REF, "1", 1000)[2]);
    }
}
