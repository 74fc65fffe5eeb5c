package genomic.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helper.Config;
import helper.TestConfig;
import helper.Utils;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenomeHeaderListTest {

    @TempDir
    Path out;

    @BeforeEach
    void cacheInTempFolder() {
        Config.setPathOutput(out.toString());
    }

    @Test
    void fastaOffsetSkipsLineBreaks() {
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
            assertEquals(genome.get("2").substring(55, 70), ghl.getSequence("2", 56, 15, false), type);
            assertEquals(Utils.getReverseComplement(genome.get("1").substring(2380, 2400)), ghl.getSequence("1", 2381, 20, true), type);
        }
    }

    @Test
    void drawReadKeepsTheFragmentInsideTheSequence() {
        GenomeHeaderList ghl = GenomeHeaderList.generate(new File(TestConfig.INPUT + "genome.fa"));
        Set<Integer> offsets = new HashSet<>();
        for (int x = 0; x < 300; x++) {
            ReadPair rp = ghl.drawRead("ACGTACGTAC", 2, 4, 0);
            assertEquals(4, rp.getFragmentLength());
            offsets.add(rp.getLocalFragmentOffset());
        }
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6), offsets);
        ReadPair whole = ghl.drawRead("ACGTACGTAC", -1, 20, 0);
        assertEquals(10, whole.getFragmentLength());
        assertEquals(10, whole.getReadLength());
        assertEquals(0, whole.getLocalFragmentOffset());
        assertTrue(whole.getMutatedPos().isEmpty());
    }
}
