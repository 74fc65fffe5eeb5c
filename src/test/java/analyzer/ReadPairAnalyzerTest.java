/*
 * Feeds a three-pair simulation info file into ReadPairAnalyzer, analyses it under several flag
 * filters, exports plots, and reads the bar counts back out of the R script that was generated. It
 * then adds a file that does not exist and expects the next analyze to throw.
 */
package analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helper.TestConfig;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadPairAnalyzerTest {

    @TempDir
    Path out;

    @Test
    void countsPerFlagAndPlots() throws Exception {
        // The config sends the plots to the temp folder and the R scripts to its tmp subfolder,
        // which is searched below.
        TestConfig.write(out);
        Path info = out.resolve("sim.info");
        // Pair 0 is unspliced with no mutations, pair 1 has a spliced forward mate with a mutation
        // at 3, and pair 2 has a spliced reverse mate with a 5-base piece at 395-399 and mutations
        // at 2 and 7.
        Files.writeString(info, "readid\tchr\tgene_id\ttranscript_id\tfw_regvec\trw_regvec\tfw_regvec_transcript\trw_regvec_transcript\tfw_mut\trw_mut\n"
                + "0\t1\tG1\tT1a\t100-149\t300-349\t1-51\t151-201\t\t\n"
                + "1\t1\tG1\tT1a\t190-199|300-339\t400-449\t91-141\t201-251\t3\t\n"
                + "2\t1\tG1\tT1a\t110-159\t395-399|500-544\t11-61\t196-246\t\t2, 7\n");
        ReadPairAnalyzer rpa = new ReadPairAnalyzer(true, out.resolve("fw.fastq").toFile(), out.resolve("rw.fastq").toFile(), out.resolve("x.info").toFile());
        rpa.addAll(info.toFile());
        // Filters combine by bitwise OR, so SPLICED | NO_MISMATCHES is a single filter, reported
        // as "S!M".
        rpa.analyze(List.of(ReadPairAnalyzer.ALL, ReadPairAnalyzer.UNSPLICED, ReadPairAnalyzer.SPLICED, ReadPairAnalyzer.NO_MISMATCHES,
                (byte) (ReadPairAnalyzer.SPLICED | ReadPairAnalyzer.NO_MISMATCHES), ReadPairAnalyzer.NO_SHORT_EXONS));
        rpa.export(Analyzer.Format.PLOTS);
        for (String png : new String[]{"readSimulation.png", "fragLengthDist.png", "mutCountDist.png"}) {
            assertTrue(Files.size(out.resolve(png)) > 0, png);
        }
        // the bar plot's R script is left in pathTmp until the JVM ends
        String script;
        try (Stream<Path> tmp = Files.list(out.resolve("tmp"))) {
            script = tmp.map(p -> {
                try {
                    return Files.readString(p);
                } catch (Exception e) {
                    return "";
                }
            }).filter(s -> s.contains("readSimulation.png")).findAny().get();
        }
        // With (?s), .* can cross line breaks, so the whole script shrinks to the comma-separated
        // contents of values<-c(...); names below is read the same way and matches values by
        // index.
        String[] values = script.replaceAll("(?s).*values<-c\\(([^)]*)\\).*", "$1").split(",");
        String[] names = script.replaceAll("(?s).*names<-c\\(([^)]*)\\).*", "$1").split(",");
        Map<String, String> counts = new TreeMap<>();
        for (int x = 0; x < names.length; x++) {
            // R quotes the names, so the quotes are stripped before they are used as keys.
            counts.put(names[x].replace("'", ""), values[x]);
        }
        // a flag that matches no mate reports 1
        assertEquals(Map.of("All", "6", "!S", "4", "S", "2", "!M", "4", "S!M", "1", "!5", "5"), counts);
        // a file that can't be read is no silent partial count
        rpa.addAll(out.resolve("missing.info").toFile());
        // addAll accepted the missing file, and the error shows up only when analyze reads it.
        assertThrows(UncheckedIOException.class, () -> rpa.analyze(List.of(ReadPairAnalyzer.ALL)));
    }
}
