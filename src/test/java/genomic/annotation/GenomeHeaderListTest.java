/*
 * Tests the offset arithmetic for FASTA lines and how GenomeHeaderList reads sequences and draws
 * read pairs. Before each test, pathOutput is set to that test's temp folder. Sequences are
 * compared with substrings of genome.fa loaded by TestConfig.genome, on both strands and with both
 * index types. drawRead and drawReads are checked for where fragments fall, for clamping, and for
 * ending when a transcript is too short.
 */
package genomic.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import analyzer.ReadPairAnalyzer;

import genomic.Transcript;

import helper.Config;
import helper.TestConfig;
import helper.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.GTFParser;

class GenomeHeaderListTest {

    @TempDir
    Path out;

    @BeforeEach
    void cacheInTempFolder() {
        // Each test gets a fresh output folder, so an index cached by one test is never loaded by
        // another.
        Config.setPathOutput(out.toString());
    }

    @Test
    void fastaOffsetSkipsLineBreaks() {
        // The cases show a 1-based position mapped to a 0-based byte offset with one line break
        // per 60 bases: 60 gives 59, 61 skips the first break and gives 61, and 121 skips two
        // breaks and gives 122.
        assertEquals(0, Utils.getFastaOffset(1));
        assertEquals(59, Utils.getFastaOffset(60));
        assertEquals(61, Utils.getFastaOffset(61));
        assertEquals(120, Utils.getFastaOffset(120));
        assertEquals(122, Utils.getFastaOffset(121));
    }

    @Test
    void sequencesOnBothStrandsWithShellAndInternalIndex() throws Exception {
        Map<String, String> genome = TestConfig.genome();
        File fasta = new File(TestConfig.INPUT + "genome.fa");
        // shell first: the internal index is cached in pathOutput and would be loaded instead
        for (String type : new String[]{"shell", "internal"}) {
            GenomeHeaderList ghl = GenomeHeaderList.generate(fasta, type);
            // The start is 1-based: 56 with length 15 is substring(55, 70).
            assertEquals(genome.get("2").substring(55, 70), ghl.getSequence("2", 56, 15, false), type);
            // Passing true asks for the reverse complement; 2381 with length 20 covers the last 20
            // bases of chromosome 1.
            assertEquals(Utils.getReverseComplement(genome.get("1").substring(2380, 2400)), ghl.getSequence("1", 2381, 20, true), type);
        }
        // each call closes the file it opened
        GenomeHeaderList ghl = GenomeHeaderList.generate(fasta);
        // Counts this process's open file descriptors through /proc/self/fd, which exists only on
        // Linux; 500 calls must add fewer than 100.
        int open = new File("/proc/self/fd").list().length;
        for (int x = 0; x < 500; x++) {
            ghl.getSequence("1", 1 + x, 50, false);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 100);
    }

    @Test
    void drawReadKeepsTheFragmentInsideTheSequence() throws Exception {
        GenomeHeaderList ghl = GenomeHeaderList.generate(new File(TestConfig.INPUT + "genome.fa"));
        Set<Integer> offsets = new HashSet<>();
        for (int x = 0; x < 300; x++) {
            // A 4-base fragment in a 10-base sequence can start only at offsets 0 to 6, and 300
            // draws are expected to hit all seven.
            ReadPair rp = ghl.drawRead("ACGTACGTAC", 2, 4, 0);
            assertEquals(4, rp.getFragmentLength());
            offsets.add(rp.getLocalFragmentOffset());
        }
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6), offsets);
        // A fragment length of 20 on a 10-base sequence comes back as the whole sequence: fragment
        // and read are both 10 bases, at offset 0.
        ReadPair whole = ghl.drawRead("ACGTACGTAC", -1, 20, 0);
        assertEquals(10, whole.getFragmentLength());
        assertEquals(10, whole.getReadLength());
        assertEquals(0, whole.getLocalFragmentOffset());
        assertTrue(whole.getMutatedPos().isEmpty());
        // a transcript shorter than a read gives no pair instead of sampling forever
        TestConfig.write(out);
        Transcript t1c = GTFParser.parse(TestConfig.INPUT + "sample.gtf").getTranscript("T1c");
        ReadPairAnalyzer rpa = new ReadPairAnalyzer(true, out.resolve("fw.fastq").toFile(), out.resolve("rw.fastq").toFile(), out.resolve("sim.info").toFile());
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ghl.drawReads(Map.of(t1c, 5), 250, 300, 20, rpa));
        // The FASTQ file exists but stays empty because no pair was written.
        assertEquals(0, Files.size(out.resolve("fw.fastq")));
    }
}
