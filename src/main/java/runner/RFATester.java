/*
 * Checks that transcript sequences built from the genome match a gzipped reference cDNA FASTA,
 * printing each mismatch and running good and bad totals. A config from args[0] is parsed, and the
 * fixed GTF becomes the annotation used to look up transcripts by id. args[1], with an optional
 * args[3], builds the genome header list that supplies sequences. A tab-separated file in args[2]
 * is read into a count map keyed by transcript. The FASTA is streamed line by line, with each
 * record's lines joined before comparison.
 */
package runner;

import genomic.Transcript;
import genomic.annotation.FeatureComparator;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;

import helper.Config;
import helper.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import parser.GTFParser;
import parser.PRAMparser;

public class RFATester {
    public static void main(String[] args) {
        try {
            PRAMparser.parse(new String[]{"-c", args[0], "-f", "Homo_sapiens.GRCh37.75.gtf"});
            GenomeAnnotation ga = GTFParser.parse(Config.getPathInput() + "Homo_sapiens.GRCh37.75.gtf");
            GenomeHeaderList ghl = GenomeHeaderList.generate(new File(args[1]), args.length > 3 ? args[3] : "");
            TreeMap<Transcript, Integer> counts = new TreeMap<>(new FeatureComparator());
            try (BufferedReader reader = new BufferedReader(new FileReader(args[2]))) {
                reader.readLine(); //skip header
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] data = line.split("\t");
                    // Each row needs at least three tab-separated columns: the second is a
                    // transcript id looked up in the annotation, and the third an integer count; a
                    // non-number throws NumberFormatException.
                    counts.put(ga.getTranscript(data[1]), Integer.parseInt(data[2]));
                }
            } catch (IOException ex) {
            }
            
            AtomicInteger good = new AtomicInteger(0);
            AtomicInteger bad = new AtomicInteger(0);
            
            StringBuilder head = new StringBuilder();
            StringBuilder data = new StringBuilder();
            GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(Config.getPathInput() + "Homo_sapiens.GRCh37.75.cdna.all.fa.gz"));
            BufferedReader br = new BufferedReader(new InputStreamReader(gzip), 32784);
            // A FASTA record is checked when the next header appears; a closing ">" checks the
            // last one.
            Stream.concat(br.lines(), Stream.of(">")).forEach(line -> {
                if(line.startsWith(">")) {
                    if(head.length() > 0) {
                        //process
                        Transcript t = ga.getTranscript(head.substring(1, head.indexOf(" ")));
                        String seq = ghl.getSequence(t, t.isReverseComp());
                        if(!Utils.fastaEquals(seq, data.toString())) {
                            System.out.println("HEAD: " + head);
                            System.out.println("GEN: " + seq);
                            System.out.println("SRC: " + data);
                            System.out.println("Bad count: " + bad.incrementAndGet());
                        } else {
                            good.incrementAndGet();
                        }
                        // This check also runs after bad records, so a mismatch while good is
                        // still 0 prints the summary as well.
                        if(good.get() % 1000 == 0) {
                            System.out.println("------------------\nGood: " + good.get() + "\nBad: " + bad.get() + "\n------------------");
                        }
                    }
                    // Clearing both buffers before taking the new header keeps each record's
                    // sequence lines apart from the next.
                    head.delete(0, head.length());
                    data.delete(0, data.length());
                    head.append(line);
                } else {
                    data.append(line);
                }
            });
            br.close();
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }
}
