package runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helper.TestConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunnerTest {

    @TempDir
    Path out;

    private String run(String... options) throws Exception {
        String config = TestConfig.write(out);
        String[] args = new String[options.length + 2];
        args[0] = "-c";
        args[1] = config;
        System.arraycopy(options, 0, args, 2, options.length);
        return TestConfig.stdout(() -> Runner.main(args));
    }

    @Test
    void usageWithoutArguments() throws Exception {
        for (String main : new String[]{"runner.Runner", "runner.Solution2Runner"}) {
            Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), main).start();
            assertTrue(new String(p.getInputStream().readAllBytes()).contains("Usage: \n$ java"), main);
            assertEquals(0, p.waitFor(), main);
        }
    }

    @Test
    void parsingPrintsTrueCountsUnlessMuted() throws Exception {
        assertTrue(run("-f", "sample.gtf").contains("sample.gtf ready! Found Genes: 5; Found Transcripts: 8; Found CDS: 3"));
        assertFalse(run("-m", "-f", "sample.gtf").contains("ready!"));
    }

    @Test
    void genesPerBiotypeNamedThroughMap() throws Exception {
        run("-m", "-gba", "ALL", "-a", "sample.map", "-f", "sample.gtf", "sample_v2.gtf");
        List<String> table = Files.readAllLines(out.resolve("gentypes.txt"));
        assertEquals("\tprotein_coding\tlincRNA", table.get(0));
        assertTrue(table.contains("Version 1\t3\t2"));
        assertTrue(table.contains("Version 2\t3\t2"));
        assertEquals("Total\t6\t4", table.get(3));
        assertTrue(Files.size(out.resolve("protein_coding_perGTFFiles.png")) > 0);
        assertTrue(Files.readString(out.resolve("genetypes.html")).contains("alt='lincRNA_perGTFFiles.png'"));
    }

    @Test
    void transcriptsByBiotypePlotsAndListsTopGenes() throws Exception {
        run("-m", "-tba", "ALL", "-f", "sample.gtf");
        assertTrue(Files.size(out.resolve("protein_coding.png")) > 0);
        String html = Files.readString(out.resolve("transcriptsByBioType.html"));
        assertTrue(html.contains("G1</a> ALPHA protein_coding 1 true 100 799 3 2"));
    }

    @Test
    void overlappingGenesCountBasesBothCover() throws Exception {
        run("-m", "-oga", "TSV", "-f", "sample.gtf");
        List<String> rows = Files.readAllLines(out.resolve("sample.gtf.overlaps.tsv"));
        int any = rows.indexOf("(i) Overlapping Genes disregarding their strand:");
        // G3 (1100-1200) lies inside G2 (1000-2000): its own 101 bases
        assertEquals("G2\tG3\t-\t+\tlincRNA\tprotein_coding\t101", rows.get(any + 2));
        assertEquals("G4\tG5\t+\t-\tprotein_coding\tlincRNA\t101", rows.get(any + 3));
        assertTrue(Files.size(out.resolve("sample.gtf_protein_coding-lincRNA.png")) > 0);
        assertTrue(Files.exists(out.resolve("overlappingGenes.html")));
    }

    @Test
    void unionTranscriptPlot() throws Exception {
        run("-m", "-uta", "ALL", "-f", "sample.gtf");
        assertTrue(Files.size(out.resolve("uniontranscript.png")) > 0);
        assertTrue(Files.readString(out.resolve("unionTranscripts.html")).contains("alt='uniontranscript.png'"));
    }

    @Test
    void exonSkippingRowsPerSkippingIntron() throws Exception {
        run("-m", "-esa", "ALL", "-f", "sample.gtf");
        List<String> rows = Files.readAllLines(out.resolve("sample.gtf_exonskipping.tsv"));
        assertEquals(3, rows.size());
        assertEquals("G1\tALPHA\t1\t+\t3\t200:499\t200:299|400:499\tT1b\tT1a\t1\t1\t100\t100", rows.get(1));
        assertEquals("G1\tALPHA\t1\t+\t3\t200:699\t200:299|200:499|400:499|600:699\tT1c\tT1a|T1b\t1\t2\t100\t200", rows.get(2));
        assertTrue(Files.size(out.resolve("skippedexons.png")) > 0);
    }

    @Test
    void genomeVersionComparatorPlots() throws Exception {
        String printed = run("-gvc", "ALL", "-f", "sample.gtf", "sample_v2.gtf");
        // GAMMA moved to chromosome 2: matched through its unversioned id
        assertTrue(printed.contains("\n1\n"));
        for (String png : new String[]{"chrdist.png", "glengthdiff.png", "andiff.png"}) {
            assertTrue(Files.size(out.resolve(png)) > 0, png);
        }
        assertTrue(Files.exists(out.resolve("genomeVersionComparator.html")));
    }

    @Test
    void transcriptsLinePerTranscript() throws Exception {
        run("-m", "-gt", "x", "-f", "sample.gtf");
        List<String> lines = Files.readAllLines(out.resolve("sample.gtf_transcripts.tsv"));
        assertEquals(8, lines.size());
        assertEquals("G2\tT2a\t1\t-\t1000\t2000", lines.get(3));
    }

    @Test
    void testerExportsAnalyzedTranscriptsByBiotype() throws Exception {
        String config = TestConfig.write(out);
        String printed = TestConfig.stdout(() -> Tester.main(new String[]{"-c", config, "-f", "sample.gtf"}));
        assertTrue(printed.contains("File sample.gtf Done! Found Genes: 5; Found Transcripts: 8; Found CDS: 3"));
        assertTrue(printed.contains("Ende"));
        assertTrue(Files.readString(out.resolve("transcriptsByBioType.html")).contains("alt='lincRNA.png'"));
    }
}
