/*
 * Checks ReadMappingAnalyzer.compareSamToInfo, which matches SAM records against simulation info
 * rows and counts, per category byte, how many forward and reverse mates are placed correctly. The
 * input is a two-pair info file and a SAM file that also has a trailing record with no partner.
 */
package analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import genomic.annotation.MappedRead;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadMappingAnalyzerTest {

    @TempDir
    Path out;

    @Test
    void categoriesBySplitsMismatchesAndShortPieces() throws Exception {
        Path info = out.resolve("sim.info");
        Files.writeString(info, "readid\tchr\tgene_id\ttranscript_id\tfw_regvec\trw_regvec\tfw_regvec_transcript\trw_regvec_transcript\tfw_mut\trw_mut\n"
                + "0\t1\tG1\tT1a\t190-199|300-339\t350-399\t91-141\t151-201\t\t\n"
                + "1\t1\tG1\tT1a\t110-159\t395-399|500-544\t11-61\t196-246\t3\t\n");
        Path sam = out.resolve("sim.sam");
        // The records place each mate where its regvec says: 10M100N40M from 190 covers 190-199
        // and then 300-339, and 5M100N45M from 395 covers 395-399 and then 500-544.
        Files.writeString(sam, "@SQ\tSN:1\tLN:2400\n"
                + "0\t99\t1\t190\t60\t10M100N40M\t=\t350\t0\t*\t*\n0\t147\t1\t350\t60\t50M\t=\t190\t0\t*\t*\n"
                + "1\t99\t1\t110\t60\t50M\t=\t395\t0\t*\t*\n1\t147\t1\t395\t60\t5M100N45M\t=\t110\t0\t*\t*\n"
                // a last record without a partner
                + "2\t0\t1\t600\t60\t50M\t*\t0\t0\t*\t*\n");
        Map<Byte, Map<MappedRead, Integer>> counts = ReadMappingAnalyzer.compareSamToInfo(sam.toFile(), info.toFile());
        // the reverse mate also counts in the categories its forward mate added
        int[][] expected = {{0, 2, 2}, {1, 1, 2}, {2, 1, 2}, {5, 0, 1}, {6, 1, 2}, {22, 1, 1}};
        for (int[] e : expected) {
            Map<MappedRead, Integer> category = counts.get((byte) e[0]);
            // A category with no entry for a mate type is read as 0.
            assertEquals(e[1], category.getOrDefault(ReadMappingAnalyzer.OK_FW, 0), "fw in " + e[0]);
            assertEquals(e[2], category.getOrDefault(ReadMappingAnalyzer.OK_RW, 0), "rw in " + e[0]);
        }
    }
}
