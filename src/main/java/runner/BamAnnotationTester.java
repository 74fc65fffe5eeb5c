/*
 * Runs one annotation pass end to end and prints counts and timings. After PRAMparser loads the
 * arguments, it builds a genome header list from args[1] and parses the fixed GTF file into a
 * genome annotation. Both feed a FeatureStatisticAnalyzer over args[4]. The same annotation then
 * backs a ReadPairAnnotator in NRP mode over args[2], and its annotations are tallied by gene,
 * transcript and intergenic hits. Every input path is taken relative to Config.getPathInput().
 */
package runner;

import analyzer.Annotator;
import analyzer.FeatureStatisticAnalyzer;
import analyzer.ReadPairAnnotator;

import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;

import helper.Config;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import parser.GTFParser;
import parser.PRAMparser;

public class BamAnnotationTester {

    public static void main(String[] args) {
        try {
            // parse PRAM params
            PRAMparser.parse(args);
            Long start = System.currentTimeMillis();

            Long startGH = System.currentTimeMillis();
            System.out.println("[info] Parsing Genome Header ...");
            // Timings here and below come from currentTimeMillis, so each printed runtime is in
            // milliseconds; for example, startGH 1000 and endGH 4200 print 3200.
            GenomeHeaderList ghl = GenomeHeaderList.generate(new File(Config.getPathInput() + args[1]));
            System.out.println("[info] Done Parsing Genome Header ...");
            Long endGH = System.currentTimeMillis();
            System.out.println("[info] Genome Header runtime: " + (endGH - startGH));

            //GTF
            System.out.println("[info] Annotating Genome ...");
            Long startAG = System.currentTimeMillis();
            // The GTF name is fixed rather than read from args, so the input directory must hold
            // that exact file.
            GenomeAnnotation ga = GTFParser.parse(Config.getPathInput() + "Homo_sapiens.GRCh37.75.gtf");
            Long endAG = System.currentTimeMillis();
            System.out.println("[info] Done Annotating Genome ...");
            System.out.println("[info] Annotating Genome runtime: " + (endAG - startAG));

            System.out.println("[info] Analyzing Feature Statistics ...");
            FeatureStatisticAnalyzer fsa = new FeatureStatisticAnalyzer(Config.getPathInput() + args[4], ghl, ga);
            fsa.analyze();
            fsa.plot();
            System.out.println("[info] Done!");
            
            
            ReadPairAnnotator ba = new ReadPairAnnotator(ga, Annotator.Mode.NRP);
            ba.add(new File(Config.getPathInput() + args[2]));
            
            // AtomicInteger holders let the lambda below raise the counts, because the locals it
            // captures must stay effectively final. The match counters are not exclusive: one
            // annotation with both a gene and a transcript match raises both.
            AtomicInteger count = new AtomicInteger(0);
            AtomicInteger geneMatches = new AtomicInteger(0);
            AtomicInteger transcriptMatches = new AtomicInteger(0);
            AtomicInteger intergenic = new AtomicInteger(0);
            // The tally asks for annotations with a fresh File built from the same path that was
            // given to add above.
            ba.getAnnotations(new File(Config.getPathInput() + args[2])).forEach((annot) -> {
                count.incrementAndGet();
                if(annot.getMatchedGenes().size() > 0) {
                    geneMatches.incrementAndGet();
                }
                if(annot.getMatchedTrans().size() > 0) {
                    transcriptMatches.incrementAndGet();
                }
                if(annot.isIntergenic())
                    intergenic.incrementAndGet();
            });
            System.out.println("Count: " + count.get() 
                    + "\nGenes: " + geneMatches.get() 
                    + "\nTranscripts: " + transcriptMatches.get()
                    + "\nIntergenic: " + intergenic.get());
            System.out.println("[info] All BamAnnotator Threads terminated ...");

            Long end = System.currentTimeMillis();
            System.out.println("Program total runtime: " + (end - start));

        } catch (IOException e) {
            // Only an IOException is caught here; it is printed, and the remaining steps of the
            // run are skipped.
            System.err.println(e);
        }
    }

}
