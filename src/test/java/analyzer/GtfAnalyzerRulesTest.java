package analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import genomic.Gene;
import genomic.annotation.GenomeAnnotation;

import helper.TestConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.GTFParser;
import parser.PRAMparser;

class GtfAnalyzerRulesTest {

    @TempDir
    Path out;

    @Test
    void fuzzyGenesCutVersionAndKeepOriginals() throws Exception {
        GenomeAnnotation an = GTFParser.parse(TestConfig.INPUT + "sample_v2.gtf");
        Gene copy = an.getGenesFuzzy('.').get(0);
        assertEquals("G1", copy.getId());
        assertEquals(2, copy.getTranscripts().size());
        assertEquals("G1.2", an.getGenes().get(0).getId());
        assertSame(an.getGenes().get(0), an.getTranscript("T1a").getParent());
    }

    @Test
    void overlapsSplitBySameAndDifferentStrand() throws Exception {
        Path gtf = out.resolve("strands.gtf");
        Files.writeString(gtf, String.join("\n",
                "1\tt\tgene\t100\t300\t.\t+\t.\tgene_id \"A\"; gene_biotype \"x\";",
                "1\tt\tgene\t200\t400\t.\t+\t.\tgene_id \"B\"; gene_biotype \"x\";",
                "1\tt\tgene\t250\t260\t.\t-\t.\tgene_id \"C\"; gene_biotype \"y\";",
                "1\tt\tgene\t500\t600\t.\t-\t.\tgene_id \"D\"; gene_biotype \"y\";") + "\n");
        PRAMparser.parse(new String[]{"-c", TestConfig.write(out), "-f", gtf.toString()});
        OverlappingGenesAnalyzer oga = new OverlappingGenesAnalyzer();
        oga.addAnnotation(GTFParser.parse(gtf.toString()));
        oga.analyze();
        oga.exportTSV();
        List<String> rows = Files.readAllLines(out.resolve("strands.gtf.overlaps.tsv"));
        int same = rows.indexOf("(ii) Overlapping Genes on same strand:");
        int diff = rows.indexOf("(iii) Overlapping Genes on differend strand:");
        assertEquals(List.of("A\tB\t+\t+\tx\tx\t101", ""), rows.subList(same + 2, diff));
        assertEquals(List.of("A\tC\t+\t-\tx\ty\t11", "B\tC\t+\t-\tx\ty\t11"), rows.subList(diff + 2, rows.size()));
        // ALL draws the plots that the overview embeds
        oga.addAnnotation(GTFParser.parse(gtf.toString()));
        oga.analyze();
        oga.export(Analyzer.Format.ALL);
        assertTrue(Files.size(out.resolve("strands.gtf_y-x.png")) > 0);
        assertTrue(Files.readString(out.resolve("overlappingGenes.html")).contains("strands.gtf_x-x.png"));
    }

    @Test
    void biotypesNamedByFileWithoutMap() throws Exception {
        GenesPerBiotypeAnalyzer gba = new GenesPerBiotypeAnalyzer();
        gba.addAnnotation(GTFParser.parse(TestConfig.INPUT + "sample.gtf"));
        gba.analyze();
        assertEquals(3, gba.getGenesPerBiotype().get("sample.gtf").get("protein_coding"));
        assertTrue(gba.getGenesPerBiotype().get("sample.gtf").containsKey("lincRNA"));
        // a map that can't be read names the row by file too
        GenesPerBiotypeAnalyzer unmapped = new GenesPerBiotypeAnalyzer();
        unmapped.addAnnotation(GTFParser.parse(TestConfig.INPUT + "sample.gtf"));
        unmapped.analyze(TestConfig.INPUT + "sample.txt");
        assertEquals(3, unmapped.getGenesPerBiotype().get("sample.gtf").get("protein_coding"));
    }
}
