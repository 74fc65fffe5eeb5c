/*
 * Tests how introns are pulled from read pairs, how introns are kept per tissue and shared across
 * tissues, and fold-change bounds taken from Beta distributions. The first two tests give
 * IntronAnnotator a GTF annotation and a SAM file, then check either tab-separated intron rows or
 * a null result. The third wraps an IntronConsistencyAnalyzer over the tissues folder in an
 * IntronOverlapAnalyzer, runs it and plots. The last two check the log2 quantile bounds that
 * FoldChangeAnalyzer.analyze returns for a distribution and a credible level.
 */
package analyzer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import genomic.ExtendedGenomicRegion;
import genomic.annotation.GenomeAnnotation;

import helper.TestConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.GTFParser;

class IntronAnalysisTest {

    @TempDir
    Path out;

    /**
     * Dividing a natural log by this gives log base 2, the scale the expected fold-change bounds
     * are written in.
     */
    private static final double LOG2 = Math.log(2);

    @Test
    void intronsOfReadPairsWithEvidencesAndCounts() throws Exception {
        GenomeAnnotation ga = GTFParser.parse(TestConfig.INPUT + "sample.gtf");
        IntronAnnotator annotator = new IntronAnnotator(ga, Annotator.Mode.NRP);
        File sam = new File(TestConfig.INPUT + "introns.sam");
        annotator.add(sam);
        // The rows are turned into strings and sorted, so the check does not depend on the order
        // getIntronAnnotations returns them in.
        List<String> introns = annotator.getIntronAnnotations(sam).stream().map(Object::toString).sorted().collect(Collectors.toList());
        // counts: NRP and NUR for any, at most 0, 1 and 2 mismatches; the duplicate has 1 mismatch
        assertEquals(List.of("1\t200\t299\t+\tG1\tT1a\ttrue\t2\t1\t1\t1\t2\t1\t2\t1",
                "1\t400\t499\t+\tG1\tT1a\ttrue\t3\t2\t2\t2\t3\t2\t3\t2",
                "1\t400\t699\t+\tG1\t\tfalse\t1\t1\t1\t1\t1\t1\t1\t1"), introns);
    }

    @Test
    void singleBlockPairsHaveNoIntron() throws Exception {
        Path sam = out.resolve("unspliced.sam");
        // Only header lines and records whose name starts with "unspliced" are kept, so the
        // annotator sees no spliced pair at all.
        Files.write(sam, Files.readAllLines(Path.of(TestConfig.INPUT + "introns.sam")).stream()
                .filter(l -> l.startsWith("@") || l.startsWith("unspliced")).collect(Collectors.toList()));
        IntronAnnotator annotator = new IntronAnnotator(GTFParser.parse(TestConfig.INPUT + "sample.gtf"), Annotator.Mode.NRP);
        annotator.add(sam.toFile());
        // With no spliced pair added, the result is null, not an empty list.
        assertNull(annotator.getIntronAnnotations(sam.toFile()));
    }

    @Test
    void consistentAndOverlappingIntronsOfTissues() throws Exception {
        // Points Config's output and temp paths at the temp folder, where the plot below is
        // written.
        TestConfig.write(out);
        IntronConsistencyAnalyzer ica = new IntronConsistencyAnalyzer(new File(TestConfig.INPUT + "tissues"));
        IntronOverlapAnalyzer ioa = new IntronOverlapAnalyzer(ica);
        ioa.analyze();
        // kidney keeps all three introns, thyroid drops the one of a single replicate
        Set<List<String>> consistent = ica.getTissues().stream()
                .map(t -> ica.getConsistentIntrons(t).stream().sorted().collect(Collectors.toList())).collect(Collectors.toSet());
        assertEquals(Set.of(List.of("G1:200:299", "G1:250:350", "G2:1301:1599"), List.of("G1:200:299", "G1:250:350")), consistent);
        for (int tissue = 0; tissue < ioa.getTissueCount(); tissue++) {
            // Every tissue's overlap holds only G1's introns at 200 and 250; the G2 intron that
            // only one tissue keeps is in no tissue's list.
            assertEquals(List.of(200, 250), ioa.getIntrons(tissue).get("G1").stream().map(g -> g.getStart()).sorted().collect(Collectors.toList()));
            assertTrue(ioa.getIntrons(tissue).getOrDefault("G2", List.of()).isEmpty());
        }
        File png = out.resolve("overlap.png").toFile();
        ioa.plot(png);
        assertTrue(png.length() > 0);
        // The R command for the plot is saved beside the PNG under the same name plus ".txt",
        // starting with the png() call for that file.
        assertTrue(Files.readString(out.resolve("overlap.png.txt")).startsWith("png(file='" + png.getAbsolutePath()));
    }

    @Test
    void foldChangeBoundsForKnownCounts() throws Exception {
        FoldChangeAnalyzer fca = new FoldChangeAnalyzer(new IntronOverlapAnalyzer(new IntronConsistencyAnalyzer(new File(TestConfig.INPUT + "tissues"))));
        fca.analyze();
        assertTrue(fca.getIOA().isAnalyzed());
        // The two regions have the same coordinates and differ only in their counts, 4 and 8
        // against all zeros.
        ExtendedGenomicRegion four = new ExtendedGenomicRegion("G1\t1\t+\t200\t299\tG1\t4\t8\t4\t8");
        ExtendedGenomicRegion none = new ExtendedGenomicRegion("G1\t1\t+\t200\t299\tG1\t0\t0\t0\t0");
        // 4 against 0 fragments give Beta(5, 1), whose quantile q is q^(1/5)
        double[] bounds = fca.analyze(fca.getBeta(four, none, ExtendedGenomicRegion.COUNT_TYPE.NFRAGS), 0.8);
        // A central 0.8 interval uses the quantiles 0.1 and 0.9; 0.1^0.2 ≈ 0.631 gives log2 ≈
        // -0.664, and 0.9^0.2 ≈ 0.979 gives log2 ≈ -0.030.
        assertArrayEquals(new double[]{Math.log(Math.pow(0.1, 0.2)) / LOG2, Math.log(Math.pow(0.9, 0.2)) / LOG2}, bounds, 1e-6);
    }

    @Test
    void credibleIntervalIsCentral() {
        // The two-argument analyze below works on the distribution alone, so no overlap analyzer
        // is needed here.
        FoldChangeAnalyzer fca = new FoldChangeAnalyzer(null);
        // Beta(1, 1) is uniform, so a 0.9 interval takes the quantiles 0.05 and 0.95 themselves,
        // which are about -4.32 and -0.074 in log2.
        assertArrayEquals(new double[]{Math.log(0.05) / LOG2, Math.log(0.95) / LOG2}, fca.analyze(new BetaDistribution(1, 1), 0.9), 1e-9);
    }
}
