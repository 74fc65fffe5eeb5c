/*
 * Times the read pair annotation of one fixed BAM file over a set number of runs, then prints each
 * time along with the min, average and max in seconds. PRAM2Parser gets args[1] as the config
 * path. The GTF annotation and the genome header list are built once, before the timed loop, and
 * are not part of any run's time.
 */
package runner;

import analyzer.Annotator;
import analyzer.ReadPairAnnotator;

import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;

import helper.Config;

import java.io.File;

import parser.GTFParser;
import parser.PRAM2Parser;

/**
 * Class is used for the Profiling.
 * This will measure the runtime for the annotation.
 */
public class PerformanceEval {
    public static void main(String[] args) throws Exception {
        PRAM2Parser.parse(new String[]{"-c", args[1]});
        // runs sizes the time array and both loops; raising it repeats the timed annotation that
        // many times.
        int runs = 1;
        
        long[] time = new long[runs];
        GenomeAnnotation ga = GTFParser.parse(Config.getPathInput() + "Homo_sapiens.GRCh37.75.gtf");
        GenomeHeaderList.generate(new File(Config.getPathInput() + "Homo_sapiens.GRCh37.75.dna.toplevel.fa"));
        
        System.out.println("[Profiler] Starting profiler...");
        System.out.println("[Profiler] Number of runs: " + runs);
        for(int x = 0; x < runs; x++) {
            System.out.print("[Profiler] Run " + x + ": ");
            try {
                // Timing covers annotator construction and the annotation of the BAM file, which
                // runs on its own thread, not the parsing done above.
                long start = System.nanoTime();
                ReadPairAnnotator rpa = new ReadPairAnnotator(ga, Annotator.Mode.NRP);
                File f = new File(Config.getPathInput() + "debug_bams/contextmap.bam");
                rpa.add(f);
                rpa.waitFor(f);
                long end = System.nanoTime();
                // A run that throws never reaches this store, so its slot keeps the array's
                // default 0, which then counts toward min and the sum.
                time[x] = (end - start);
                System.out.println(time[x]);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Run " + x + " failed: " + e.getMessage());
            }
        }
        long min = Long.MAX_VALUE;
        long max = 0;
        long sum = 0;
        
        System.out.println("\n[Profiler] Evaluation:");
        System.out.println("[Profiler] Run ID\tRuntime");
        for(int x = 0; x < runs; x++) {
            System.out.println("[Profiler] Run " + x + "\t" + time[x]);
            min = Math.min(min, time[x]);
            max = Math.max(max, time[x]);
            sum += time[x];
        }
        System.out.println("\n[Profiler] Min Runtime:\t" + min / 1000000000.0);
        // sum / runs is long division in nanoseconds before the scaling to seconds; for example,
        // one run of 2500000000 ns divides to 2500000000 and prints 2.5.
        System.out.println("[Profiler] Avg Runtime:\t" + (sum / runs) / 1000000000.0);
        System.out.println("[Profiler] Max Runtime:\t" + max / 1000000000.0);
    }
}
