/*
 * Parses every GTF file from the config, prints gene, transcript and CDS counts for each, and adds
 * each annotation to a transcripts-by-biotype analyzer and a version comparator. Only the biotype
 * analyzer is analyzed and exported, as HTML, after all files are read.
 */
package runner;

import analyzer.Analyzer;
import analyzer.GenomeVersionComparator;
import analyzer.TranscriptsByBiotypeAnalyzer;

import genomic.annotation.GenomeAnnotation;

import helper.Config;

import java.io.File;
import java.io.IOException;

import parser.GTFParser;
import parser.PRAMparser;

public class Tester {
    
    public static void main(String[] args) {
        if(args.length == 0)
            PRAMparser.printHelp();
        
        try {
            PRAMparser.parse(args);
            
            Analyzer tba = new TranscriptsByBiotypeAnalyzer();
            Analyzer gvc = new GenomeVersionComparator();

            String[] files = Config.getGTFFiles();
            
            // The file list is read twice; when the config holds none, the loop and the export are
            // skipped, and nothing is printed.
            if((Config.getGTFFiles() != null)) {
                for(String f : files) {
                    GenomeAnnotation an = GTFParser.parse(f);
                    System.out.println("File " + (new File(f)).getName() + " Done! Found Genes: " + an.getGenes().size() + "; Found Transcripts: " + an.getTranscripts().size() + "; Found CDS: " + an.getCDSCount());
                    if(Config.isGba()) {
                    }
                    tba.addAnnotation(an);
                    gvc.addAnnotation(an);
                }
                
                tba.analyze();
                tba.export(Analyzer.Format.HTML);

                if(Config.isGba()) {
                }
                System.out.println("Ende");
            }            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
