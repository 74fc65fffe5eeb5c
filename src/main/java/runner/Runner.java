/*
 * Parses each GTF file named in the config and feeds the resulting annotation to whichever
 * analyzers the config switches on, optionally also writing a transcript table per annotation.
 * Some analyzers collect every annotation and are analyzed once after the loop; others are
 * analyzed inside the loop for each file. The overlapping genes and exon skipping analyzers do
 * both, writing per-file output in the loop and a final export after it. Progress messages are
 * suppressed when Config.isM() is set.
 */
package runner;

import analyzer.Analyzer;
import analyzer.ExonSkippingAnalyzer;
import analyzer.GenesPerBiotypeAnalyzer;
import analyzer.GenomeVersionComparator;
import analyzer.OverlappingGenesAnalyzer;
import analyzer.TranscriptsByBiotypeAnalyzer;
import analyzer.UnionTranscriptAnalyzer;

import genomic.Gene;
import genomic.Transcript;
import genomic.annotation.GenomeAnnotation;

import helper.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import parser.GTFParser;
import parser.PRAMparser;

public class Runner {
    public static void main(String[] args) {
        // With no arguments the help text is printed, and parsing still follows.
        if(args.length == 0)
            PRAMparser.printHelp();
        
        try {
            PRAMparser.parse(args);
        
            Analyzer gba = null;
            Analyzer tba = null;
            Analyzer oga = null;
            Analyzer uta = null;
            Analyzer gvc = null;
            Analyzer esa = null;

            String[] files = Config.getGTFFiles();
            
            //init Analyzers
            gba = new GenesPerBiotypeAnalyzer();
            tba = new TranscriptsByBiotypeAnalyzer();
            oga = new OverlappingGenesAnalyzer();
            uta = new UnionTranscriptAnalyzer();
            gvc = new GenomeVersionComparator();
            esa = new ExonSkippingAnalyzer();

            for(String f : files) {
                File file = new File(f);
                if(!Config.isM())
                    System.out.println("Parsing " + file.getName() + " from file...");

                GenomeAnnotation an = GTFParser.parse(f);

                if(!Config.isM())
                    System.out.println(file.getName() + " ready! Found Genes: " + an.getGenes().size() + "; Found Transcripts: " + an.getTranscripts().size() + "; Found CDS: " + an.getCDSCount());
                
                if(Config.isGba()) {
                    // Genes per biotype is analyzed once per file with the annotation map but
                    // exported only once, after the loop.
                    gba.addAnnotation(an);
                    gba.analyze(Config.getAnnotMap());
                }
                if(Config.isTba()) {
                    tba.addAnnotation(an);
                }
                if(Config.isOga()) {
                    oga.addAnnotation(an);
                    oga.analyze();
                    oga.export(Analyzer.Format.TSV);
                    oga.export(Analyzer.Format.PLOTS);
                }
                if(Config.isUta()) {
                    uta.addAnnotation(an);
                }
                if(Config.isEsa()) {
                    esa.addAnnotation(an);
                    esa.analyze();
                    esa.export(Analyzer.Format.TSV);
                }
                if(Config.isGvc()) {
                    gvc.addAnnotation(an);
                }
                if(Config.isGt()) {
                    // Writes one row per transcript, with genes in getGenesSorted order: gene id,
                    // transcript id, seqname, strand as '+' for true or '-' for false, start and
                    // stop. The file name comes from the annotation's source name.
                    File out = new File(Config.getPathOutput() + an.getSourceName() + "_transcripts.tsv");
                    BufferedWriter bw = new BufferedWriter(new FileWriter(out));
                    List<Gene> genes = an.getGenesSorted();
                    for(Gene g : genes) {
                        List<Transcript> transcripts = g.getTranscripts();
                        for(Transcript t : transcripts) {
                            String strand = t.getStrand() ? "+" : "-";
                            bw.write(g.getId() + "\t" + t.getId() + "\t" + t.getSeqname() + "\t" + strand + "\t" + t.getStart() + "\t" + t.getStop() + "\n");
                        }
                    }
                    bw.close();
                    if(!Config.isM())
                        System.out.println("All Transcripts written to: " + out.getAbsolutePath());
                }
            }
            if(Config.isGba()) {
                // Format.valueOf needs the configured string to match an enum constant exactly, or
                // it throws IllegalArgumentException, which the IOException handler below does not
                // catch.
                gba.export(Analyzer.Format.valueOf(Config.getGbaFormat()));
            }
            if(Config.isTba()) {
                // Transcripts by biotype, union transcript and version comparison are analyzed
                // only here, after every file's annotation has been added.
                tba.analyze();
                tba.export(Analyzer.Format.valueOf(Config.getTbaFormat()));
            }
            if(Config.isOga()) {
                // Overlapping genes gets only its HTML export here, after the per-file TSV and
                // plot exports in the loop.
                oga.export(Analyzer.Format.HTML);
            }
            if(Config.isUta()) {
                uta.analyze();
                uta.export(Analyzer.Format.valueOf(Config.getUtaFormat()));
            }
            if(Config.isEsa() && !Config.getEsaFormat().equals("TSV")) {
                //TSV already written
                esa.export(Analyzer.Format.valueOf(Config.getEsaFormat()));
            }
            if(Config.isGvc()) {
                gvc.analyze();
                gvc.export(Analyzer.Format.valueOf(Config.getGvcFormat()));
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
