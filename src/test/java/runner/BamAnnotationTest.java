/*
 * Runs the read-pair annotation entry points and analyzers on the ensembl test data. config()
 * copies the properties from TestConfig.write with pathInput moved to the ensembl subfolder. The
 * tests check the counts BamAnnotationTester prints and the pages it writes,
 * FeatureStatisticAnalyzer's per-category counts for one BAM and its plots from a mapping file,
 * and the profiler output of PerformanceEval.
 */
package runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import analyzer.FeatureStatisticAnalyzer;
import analyzer.FeatureStatisticAnalyzer.StatIdent;

import genomic.annotation.GenomeHeaderList;

import helper.TestConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.GTFParser;

/**
 * Read pair annotation against the GTF named Homo_sapiens.GRCh37.75.gtf in test/resources/ensembl.
 */
class BamAnnotationTest {

    @TempDir
    Path out;

    private String config() throws Exception {
        // TestConfig.write loads its own config into Config, with output and tmp paths in the temp
        // folder. A copy with pathInput rewritten is then saved, and its path is returned. Tests
        // that ignore the result rely only on that loaded Config.
        return Files.writeString(out.resolve("ensembl.properties"), Files.readString(Path.of(TestConfig.write(out)))
                .replace("pathInput=" + TestConfig.INPUT, "pathInput=" + TestConfig.INPUT + "ensembl/")).toString();
    }

    @Test
    void bamAnnotationTesterCountsPairs() throws Exception {
        String config = config();
        String printed = TestConfig.stdout(() -> BamAnnotationTester.main(new String[]{"-f", "genome.fa", "pairs.sam", "x", "mapping.tsv", "-c", config}));
        // Of the 10 pairs, 7 are counted as genic and 3 as intergenic.
        assertTrue(printed.contains("Count: 10\nGenes: 7\nTranscripts: 5\nIntergenic: 3\n"), printed);
        assertTrue(Files.size(out.resolve("tmp/ctrl_1_star.png")) > 0);
        for (String page : new String[]{"ctrl_1.html", "ctrl_star.html", "ctrl_hisat.html"}) {
            assertTrue(Files.exists(out.resolve(page)), page);
        }
    }

    @Test
    void featureStatisticsPerCategory() throws Exception {
        config();
        String ensembl = TestConfig.INPUT + "ensembl/";
        FeatureStatisticAnalyzer fsa = new FeatureStatisticAnalyzer(ensembl + "mapping.tsv",
                GenomeHeaderList.generate(new File(ensembl + "Homo_sapiens.GRCh37.75.dna.toplevel.fa")),
                GTFParser.parse(ensembl + "Homo_sapiens.GRCh37.75.gtf"));
        fsa.analyze();
        Map<StatIdent, AtomicInteger> stats = fsa.analyzeBam(new File(ensembl + "debug_bams/contextmap.bam"));
        // Values are indexed by StatIdent ordinal, so they follow the order the enum is declared
        // in.
        int[] expected = {10, 7, 2, 5, 1, 1, 1, 3, 1};
        for (StatIdent s : StatIdent.values()) {
            // Every StatIdent must have an entry in the map, or get() on null fails.
            assertEquals(expected[s.ordinal()], stats.get(s).get(), s.toString());
        }
    }

    @Test
    void featureStatisticsOfABareMappingNameWithoutEveryCombination() throws Exception {
        config();
        String ensembl = TestConfig.INPUT + "ensembl/";
        // a bare name lies in the working folder, and its .bam paths are taken from there
        Path mapping = Path.of("featureStatistics.tsv");
        Files.writeString(mapping, "condition\texp\treplicate\tmapper\tnreads\tbam\n"
                + "ctrl\t1\t1\tstar\t10\tsrc/test/resources/ensembl/pairs.sam\n"
                + "ctrl\t1\t2\thisat\t10\tsrc/test/resources/ensembl/debug_bams/contextmap.bam\n");
        try {
            FeatureStatisticAnalyzer fsa = new FeatureStatisticAnalyzer(mapping.toString(),
                    GenomeHeaderList.generate(new File(ensembl + "Homo_sapiens.GRCh37.75.dna.toplevel.fa")),
                    GTFParser.parse(ensembl + "Homo_sapiens.GRCh37.75.gtf"));
            fsa.analyze();
            assertEquals(10, fsa.analyzeBam(new File(ensembl + "debug_bams/contextmap.bam")).get(StatIdent.allNRP).get());
            // ctrl_1_hisat and ctrl_2_star have no row
            fsa.plot();
            // Plots are written for condition, replicate and mapper combinations, including
            // ctrl_2_hisat.
            assertTrue(Files.size(out.resolve("tmp/ctrl_2_hisat.png")) > 0);
            assertTrue(Files.exists(out.resolve("ctrl_star.html")));
        } finally {
            Files.delete(mapping);
        }
    }

    @Test
    void performanceEvalTimesTheAnnotation() throws Exception {
        String config = config();
        String printed = TestConfig.stdout(() -> PerformanceEval.main(new String[]{"x", config}));
        assertTrue(printed.contains("[Profiler] Run 0\t"), printed);
        // A runtime of 0.0 would mean nothing was timed.
        assertTrue(!printed.contains("Runtime:\t0.0\n"), printed);
    }
}
