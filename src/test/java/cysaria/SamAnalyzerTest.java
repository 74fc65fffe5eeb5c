/*
 * Runs cysaria.SamAnalyzer in a separate JVM, using the test class path and the temp folder as its
 * working folder, and checks the length and mismatch lists it writes there for each mapper.
 */
package cysaria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import helper.TestConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamAnalyzerTest {

    @TempDir
    Path out;

    @Test
    void lengthsAndMismatchesPerMapper() throws Exception {
        String seeds = TestConfig.INPUT + "seeds";
        // it writes into the working folder
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "cysaria.SamAnalyzer",
                TestConfig.INPUT + "sample.gtf", seeds, TestConfig.INPUT + "ensembl/debug_bams", seeds).directory(out.toFile()).start();
        // Reading the child's output to the end keeps it from blocking on a full pipe before
        // waitFor.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // the unmapped seed has a length but no mismatch count
        assertEquals("10, 10, 10, 10, 10, 10", Files.readString(out.resolve("lastLengths.txt")));
        // These lists have five mismatch values against six lengths, and the bwa length list is
        // empty for this input.
        assertEquals("0, 0, 1, 0, 0", Files.readString(out.resolve("lastMMs.txt")));
        assertEquals("", Files.readString(out.resolve("bwaLengths.txt")));
        assertEquals("0, 0, 1, 0, 0", Files.readString(out.resolve("gmMMs.txt")));
    }
}
