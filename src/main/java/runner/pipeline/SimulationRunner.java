/*
 * Simulates sequencing reads from annotated transcripts. The constructor loads a GTF annotation,
 * builds a GenomeHeaderList from the FASTA file and reads per-transcript counts from a
 * tab-separated file. It then hands the counts, with the fragment, read and error settings, to
 * drawReads together with a ReadPairAnalyzer built over fw.fastq, rw.fastq and simulmapping.info
 * in the output folder. An IOException while reading the GTF or count file or while writing output
 * ends the process with exit code 1.
 */
package runner.pipeline;

import analyzer.ReadPairAnalyzer;

import genomic.Transcript;
import genomic.annotation.FeatureComparator;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;

import helper.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;

import org.apache.commons.cli.Option;

import parser.GTFParser;

public class SimulationRunner extends Runner {

  private GenomeAnnotation ga;
  private final GenomeHeaderList ghl;
  private final File simulFile;

  public static void main(String[] args) {
    new SimulationRunner(args);
  }

  public SimulationRunner(String[] args) {
    super(args);
    try {
      ga = GTFParser.parse(Config.getPathInput() + commandLine.getOptionValue('g'));
    } catch (IOException e) {
      System.err.println("Error while reading GTF file");
      System.exit(1);
    }
    ghl = GenomeHeaderList.generate(new File(Config.getPathInput() + commandLine.getOptionValue('f')));
    simulFile = new File(Config.getPathInput() + commandLine.getOptionValue('s'));


    // Keys are ordered by FeatureComparator. Transcripts it treats as equal share one key, so a
    // later line replaces the earlier count.
    TreeMap<Transcript, Integer> counts = new TreeMap<>(new FeatureComparator());
    try (BufferedReader reader = new BufferedReader(new FileReader(simulFile))) {
      // Skips the header line of the count file.
      reader.readLine();
      String line;
      while ((line=reader.readLine())!=null) {
        String[] data = line.split("\t");
        // Column 1 holds a transcript ID, resolved through the annotation, and column 2 its count,
        // so a line x, T1, 40 maps T1 to 40. A line with fewer than three fields throws
        // ArrayIndexOutOfBoundsException.
        counts.put(ga.getTranscript(data[1]), Integer.parseInt(data[2]));
      }
    } catch (IOException e) {
      System.err.println("Error while reading simulmapping file");
      System.exit(1);
    }

    try {
      ReadPairAnalyzer rpa =
        new ReadPairAnalyzer(
                true,
                new File(Config.getPathOutput() + "fw.fastq"),
                new File(Config.getPathOutput() + "rw.fastq"),
                new File(Config.getPathOutput() + "simulmapping.info"));
      // The column header is written and flushed before any reads are drawn, so it comes before
      // anything drawReads writes.
      rpa.getSimulMappingWriter()
          .append("readid\tchr\tgene_id\ttranscript_id\tfw_regvec\trw_regvec\tfw_regvec_transcript\trw_regvec_transcript\tfw_mut\trw_mut\n")
          .flush();
      // Read length falls back to -1 when -r is absent. The -e value is passed before -G, so the
      // error rate comes before the indel rate. A non-numeric value throws NumberFormatException,
      // which is not caught here.
      ghl.drawReads(
              counts,
              commandLine.hasOption('r') ? Integer.parseInt(commandLine.getOptionValue('r')) : -1,
              Integer.parseInt(commandLine.getOptionValue('l')),
              Integer.parseInt(commandLine.getOptionValue('v')),
              Double.parseDouble(commandLine.getOptionValue('e')),
              Double.parseDouble(commandLine.getOptionValue('G')),
              rpa);

    } catch (IOException e) {
      System.err.println("Error while writing to output");
      System.exit(1);
    }
  }

  @Override
  protected void addOptions() {
    Option gtf = new Option("g", "gtf", true, "Main GTF file");
    gtf.setRequired(true);
    this.options.addOption(gtf);

    Option fasta = new Option("f", "fasta", true, "Main FASTA file");
    fasta.setRequired(true);
    this.options.addOption(fasta);

    Option simFile = new Option("s", "simFile", true, "Simulation count file");
    simFile.setRequired(true);
    this.options.addOption(simFile);

    // The only optional setting. It reaches drawReads as -1 when omitted.
    Option readLen = new Option("r", "readLength", true, "Read length");
    readLen.setRequired(false);
    this.options.addOption(readLen);

    Option fragLen = new Option("l", "fragLength", true, "Average fragment length");
    fragLen.setRequired(true);
    this.options.addOption(fragLen);

    Option fragVar = new Option("v", "readVariance", true, "Fragment length variance");
    fragVar.setRequired(true);
    this.options.addOption(fragVar);

    Option inDel = new Option("G", "inDelRate", true, "InDel rate");
    inDel.setRequired(true);
    this.options.addOption(inDel);

    Option errRate = new Option("e", "errRate", true, "Sequencing error rate [0-1]");
    errRate.setRequired(true);
    this.options.addOption(errRate);
  }
}
