/*
 * Copies into new SAM files only those seed alignments that the annotator matches to at least one
 * gene. Each -s argument is resolved against the input directory and handled on a parallel stream,
 * and a folder is walked recursively for .sam and .bam files. Every file goes through analyze,
 * which mirrors its location from the input directory into the output directory. The GTF
 * annotation, the annotator and the reader factory are built once in the constructor and used by
 * all threads.
 */
package runner.pipeline;

import analyzer.Annotator;
import analyzer.SingleReadAnnotator;

import genomic.annotation.GenomeAnnotation;
import genomic.annotation.SingleReadAnnotation;

import gnu.trove.map.hash.THashMap;

import helper.Config;

import htsjdk.samtools.SAMTextWriter;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.Option;

import parser.GTFParser;

public class SeedFilterRunner extends Runner {

  private GenomeAnnotation ga;
  private final List<File> samFiles;
  private final SamReaderFactory factory;
  private final SingleReadAnnotator sra;
  private final Path pathIn;
  private final Path pathOut;

  public static void main(String[] args) {
    new SeedFilterRunner(args);
  }

  public SeedFilterRunner(String[] args) {
    super(args);
    try {
      ga = GTFParser.parse(Config.getPathInput() + commandLine.getOptionValue('g'));
    } catch (IOException e) {
      System.err.println("Error while reading GTF file");
      System.exit(1);
    }
    // -i and -o replace the configured input and output directories and are used as given, without
    // any prefix.
    pathIn =
        commandLine.hasOption('i')
            ? new File(commandLine.getOptionValue('i')).toPath()
            : new File(Config.getPathInput()).toPath();
    // Seeds are named relative to the input directory.
    samFiles =
        Arrays.asList(commandLine.getOptionValues('s')).stream()
            .map(value -> pathIn.resolve(value).toFile())
            .collect(Collectors.toList());
    sra = new SingleReadAnnotator(ga, Annotator.Mode.NRP);
    SamReaderFactory.setDefaultValidationStringency(ValidationStringency.SILENT);
    factory = SamReaderFactory.makeDefault();
    pathOut =
        commandLine.hasOption('o')
            ? new File(commandLine.getOptionValue('o')).toPath()
            : new File(Config.getPathOutput()).toPath();
    // Progress counts -s arguments rather than files, so a whole folder advances it by one.
    AtomicInteger count = new AtomicInteger(0);
    int max = samFiles.size();
    samFiles
        .parallelStream()
        .forEach(samFile -> {
      if (samFile.isFile()) {
        analyze(samFile.toPath());
      } else {
        // FOLLOW_LINKS also descends into symbolically linked folders, and try-with-resources
        // closes the walk stream.
        try (Stream<Path> paths = Files.walk(samFile.toPath(), FileVisitOption.FOLLOW_LINKS)) {
          paths
              .filter(p -> p.toString().endsWith(".bam") || p.toString().endsWith(".sam"))
              .forEach(p -> analyze(p));
        } catch (IOException e) {
          System.err.println("Error while traversing tree");
        }
      }
      System.out.println(count.incrementAndGet() + "/" + max + "(" + Math.round(100d * count.get() / max) + "%)");
    });
  }

  @Override
  protected void addOptions() {
    Option gtf = new Option("g", "gtf", true, "Main GTF file");
    gtf.setRequired(true);
    this.options.addOption(gtf);

    Option sFile =
        new Option(
            "s",
            "samFile",
            true,
            "Path to seed SAM/BAM file or folder containing seed files, multiple arguments possible, relative to input folder");
    sFile.setRequired(true);
    sFile.setArgs(Option.UNLIMITED_VALUES);
    this.options.addOption(sFile);

    Option iFile = new Option("i", "input", true, "Path to input directory, default is Config pathInput");
    iFile.setRequired(false);
    this.options.addOption(iFile);

    Option oFile = new Option("o", "output", true, "Path to output directory, default is Config pathOutput");
    oFile.setRequired(false);
    this.options.addOption(oFile);
  }

  private void analyze(Path samFile) {
    // A fresh map is passed to every sra.analyze call for this file, so its contents belong to one
    // input file.
    Map<String, List<SingleReadAnnotation>> pcrMap = new THashMap<>();

    SamReader reader = factory.open(samFile);
    // Mirrors the input layout: with input /in and file /in/a/s.bam the output is <out>/a/s.bam.
    // The content is SAM text whatever the extension.
    Path out = pathOut.resolve(pathIn.relativize(samFile));
    out.getParent().toFile().mkdirs();
    // Deleting first matters because CREATE alone does not truncate, so a shorter new file would
    // otherwise keep the old file's trailing bytes.
    out.toFile().delete();
    // Listing reader among the resources closes it together with the writer.
    try (reader;
        SAMTextWriter writer = new SAMTextWriter(Files.newBufferedWriter(out, StandardOpenOption.CREATE))) {
      // htsjdk keeps no header text, so the header is written from the parsed one.
      writer.setHeader(reader.getFileHeader());
      reader.forEach(
          read -> {
            // A read is kept only when its annotation lists at least one matched gene.
            if (!sra.analyze(read, pcrMap, "Bowtie").getMatchedGenes().isEmpty()) {
              writer.writeAlignment(read);
            }
          });
    } catch (IOException e) {
      System.err.println("Error writing to file " + out);
    }
  }
}
