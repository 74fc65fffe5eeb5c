/*
 * Computes per-seed-file statistics on how short seed alignments from SAM/BAM files relate to gene
 * annotation and to the alignment of the reference read they came from. The constructor loads a
 * GTF annotation and resolves the seed and reference paths against the configured input folder. It
 * then handles each seed argument on a parallel stream, and each argument gets its own
 * SingleReadAnnotator. A single seed file goes through the file-based analyzeFile, which finds its
 * reference read by name. A folder is paired with one reference file whose records are indexed by
 * read name. Both routes end in the record-based analyzeFile, which writes one tab-separated row
 * to a .data file and the sorted offsets to an .offset file.
 */
package runner.pipeline;

import analyzer.Annotator;
import analyzer.SingleReadAnnotator;

import augmentedTree.IntervalTree;

import genomic.annotation.GenomeAnnotation;
import genomic.annotation.SingleReadAnnotation;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import helper.Config;
import helper.Utils;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.cli.Option;

import parser.GTFParser;

public class SeedAnalyzerRunner extends Runner {

  /**
   * Parsed once in the constructor and passed to every annotator created below.
   */
  private GenomeAnnotation ga;
  private final List<File> samFiles;
  private final File refFile;

  public static void main(String[] args) {
    new SeedAnalyzerRunner(args);
  }

  public SeedAnalyzerRunner(String[] args) {
    super(args);
    try {
      ga = GTFParser.parse(Config.getPathInput() + commandLine.getOptionValue('g'));
    } catch (IOException e) {
      System.err.println("Error while reading GTF file");
      System.exit(1);
    }
    // Every -s value and the -r value are prefixed with the configured input path, so they are
    // read as relative to it.
    samFiles =
        Arrays.asList(commandLine.getOptionValues('s')).stream()
            .map(value -> new File(Config.getPathInput() + value))
            .collect(Collectors.toList());
    refFile = new File(Config.getPathInput() + commandLine.getOptionValue('r'));

    // Arguments run concurrently on the common pool; annotators, maps and writers are created per
    // argument, while ga and refFile are shared.
    samFiles.parallelStream()
        .forEach(samFile -> {
          // Any path that is not a regular file, such as a folder, takes the batch route below.
          if (samFile.isFile()) {
            SingleReadAnnotator sra = new SingleReadAnnotator(ga, Annotator.Mode.NRP);
            sra.add(samFile);
            analyzeFile(sra, samFile, refFile);
          } else {
            Map<File, List<File>> inputList = new THashMap<>();
            // The batch route runs only when the reference is a regular file whose whole name is
            // text, an underscore, digits and .sam or .bam, e.g. reads_12.bam; otherwise inputList
            // stays empty and the argument produces no output.
            if (refFile.isFile() && refFile.getName().matches(".+_\\d+\\.[bs]am")) {
              List<File> seedFiles = new LinkedList<>();
              for (File seedFile : samFile.listFiles()) {
                if (seedFile.getName().endsWith(".sam") || seedFile.getName().endsWith(".bam")) {
                  seedFiles.add(seedFile);
                }
              }
              inputList.put(refFile, seedFiles);
            }
            AtomicInteger count = new AtomicInteger(0);
            // Total seed files across all entries, used only as the denominator of the progress
            // line.
            int max =
                inputList.values()
                    .stream()
                    .mapToInt(List::size)
                    .sum();
            inputList.forEach((ref, seeds) -> {
              SingleReadAnnotator sra1 = new SingleReadAnnotator(ga, Annotator.Mode.NRP);
              // Maps each read name to the first primary record seen with that name; putIfAbsent
              // keeps the earliest record when a name repeats.
              Map<String, SAMRecord> sraMap = new THashMap<>();
              // This is a static default, so it applies to every reader made afterwards on any
              // thread.
              SamReaderFactory.setDefaultValidationStringency(ValidationStringency.SILENT);
              try (SamReader refReader = SamReaderFactory.makeDefault().open(ref)) {
                refReader
                    .iterator()
                    .stream()
                    .filter(read -> !read.isSecondaryOrSupplementary())
                    .forEach(read -> sraMap.putIfAbsent(read.getReadName(), read));
              } catch (IOException e) {
                System.err.println("Error while reading reference file " + ref);
              }
              // Output goes to seeds/<reference file name>/<seed folder name>.data under the
              // configured output path, with the .offset file beside it.
              File out =
                  new File(
                      Config.getPathOutput()
                          + "seeds/"
                          + refFile.getName()
                          + "/"
                          + samFile.getName()
                          + ".data");
              out.getParentFile().mkdirs();
              try (BufferedWriter dataOut = new BufferedWriter(new FileWriter(out));
                  BufferedWriter offsetOut =
                      new BufferedWriter(new FileWriter(out.toString().replace(".data", ".offset")))) {
                dataOut.write(
                    "Origin\t"
                        + "Total Seeds\t"
                        + "Mapped Seed Count\t"
                        + "Genomic Mapped Seeds\t"
                        + "Transcriptomic Mapped Seeds\t"
                        + "Union Transcriptomic Mapped Seeds\t"
                        + "Ambiguous Seeds\t"
                        + "Multimapped Seeds\t"
                        + "Average MM Count\t"
                        + "Average Seed Offset (Cutoff: 100)\t"
                        + "Median Seed Offset\n");
                // Seeds are added to the shared annotator one at a time and matched by name: for
                // seed1234.fastq.bam the substring from index 4 to the first dot is 1234, which is
                // looked up in sraMap. A seed with no matching reference record still advances the
                // progress counter but writes no row.
                seeds.forEach(s -> {
                  try {
                      sra1.add(s);
                      // seed file names are "seed" + reference read name + extension
                      SAMRecord refRecord =
                              sraMap.get(s.getName()
                                      .substring(4, s.getName().indexOf('.')));
                      if (refRecord != null) {
                          analyzeFile(sra1, s, refRecord, dataOut, offsetOut);
                          // Flushing after each row keeps the .data file current while the
                          // remaining seeds are processed.
                          dataOut.flush();
                      }
                      int current = count.incrementAndGet();
                      // E.g. the 3rd of 8 seeds prints 3/8 (38%) followed by the folder name,
                      // since 37.5 is rounded.
                      System.out.println(current + "/" + max + " (" + Math.round(100d * current / max) + "%) in " + samFile.getName());
                  } catch (IOException e) {
                      System.err.println("Error while writing line to file " + out);
                  }
                  });
                dataOut.close();
              } catch (IOException e) {
                System.err.println("Error while writing header to file " + out);
              }
            });
          }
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
            "Path to seed SAM/BAM file or folder containing seed files, multiple arguments possible");
    sFile.setRequired(true);
    sFile.setArgs(Option.UNLIMITED_VALUES);
    this.options.addOption(sFile);

    Option rFile =
        new Option("r", "refFile", true, "Path to reference SAM/BAM file");
    rFile.setRequired(true);
    this.options.addOption(rFile);
  }

  /**
   * Handles a single seed file. It writes the column header to seeds/<seed name>.data and opens
   * seeds/<seed name>.offset under the output path. It then scans the reference for a primary
   * record whose read name r makes the seed name start with seed + r + .fastq, e.g. read 77 for
   * seed77.fastq.sam. If none matches, the .data file holds only the header and the .offset file
   * stays empty.
   */
  private void analyzeFile(SingleReadAnnotator sra, File samFile, File refFile) {
    new File(Config.getPathOutput() + "seeds/").mkdirs();
    try (BufferedWriter dataOut = new BufferedWriter(new FileWriter(Config.getPathOutput() + "seeds/" + samFile.getName() + ".data"));
         BufferedWriter offsetOut =
                 new BufferedWriter(new FileWriter(Config.getPathOutput() + "seeds/" + samFile.getName() + ".offset"))) {
      dataOut.write(
              "Origin\t"
                      + "Total Seeds\t"
                      + "Mapped Seed Count\t"
                      + "Genomic Mapped Seeds\t"
                      + "Transcriptomic Mapped Seeds\t"
                      + "Union Transcriptomic Mapped Seeds\t"
                      + "Ambiguous Seeds\t"
                      + "Multimapped Seeds\t"
                      + "Average MM Count\t"
                      + "Average Seed Offset (Cutoff: 100)\t"
                      + "Median Seed Offset\n");
      SamReaderFactory.setDefaultValidationStringency(ValidationStringency.SILENT);
      SamReader refReader = SamReaderFactory.makeDefault().open(refFile);
      SAMRecord refRead =
          refReader
              .iterator()
              .stream()
              .filter(
                  read ->
                      !read.isSecondaryOrSupplementary()
                          && samFile.getName().startsWith("seed" + read.getReadName() + ".fastq"))
              .findAny()
              .orElse(null);
      refReader.close();
      if (refRead != null) {
        analyzeFile(sra, samFile, refRead, dataOut, offsetOut);
      }
      dataOut.close();
    } catch (IOException e) {
      System.err.println("Error while writing header to file");
    }
  }

  /**
   * Turns the annotations of one seed file into one row. If the reference read is unmapped, it
   * returns without writing anything. Otherwise it polls each annotation off the tree, which
   * leaves the tree empty, and skips seeds whose sequence name is *.
   */
  private void analyzeFile(
          SingleReadAnnotator sra, File samFile, SAMRecord refRead, Writer dataWriter, Writer offsetWriter) throws IOException {
    if (refRead.getReadUnmappedFlag()) {
      return;
    }
    int readCount = 0;
    int matchedGenes = 0;
    int matchedTrans = 0;
    int matchedUnion = 0;
    int ambiguous = 0;
    int misMatchCount = 0;
    List<Long> seedOffset = new LinkedList<>();
    IntervalTree<SingleReadAnnotation> annots = sra.getAnnotations(samFile);
    // Counts alignments per read ID. Its size is the number of distinct mapped seeds, and entries
    // above 1 are seeds aligned more than once.
    TObjectIntMap<String> multiCount = new TObjectIntHashMap<>();

    while (!annots.isEmpty()) {
      SingleReadAnnotation annotation = annots.pollFirst();

      if (annotation.getSeqName().equals("*")) {
        continue;
      }

      readCount++;
      multiCount.adjustOrPutValue(annotation.getReadID(), 1, 1);
      // matchedTrans and matchedUnion only grow inside this branch, so neither can exceed
      // matchedGenes. Union also counts gene matches where some gene has gene-specific transcript
      // matches or matches only the union of its transcripts.
      if (!annotation.getMatchedGenes().isEmpty()) {
        matchedGenes++;
        if (!annotation.getMatchedTrans().isEmpty()) {
          matchedTrans++;
          matchedUnion++;
        } else if (annotation
            .getMatchedGenes()
            .stream()
            .anyMatch(
                g ->
                    !annotation.getMatchedTrans(g).isEmpty()
                        || annotation.matchesUnionTransOnly(g))) {
          matchedUnion++;
        }
      }
      // The read ID is parsed as an integer and multiplied by 5 (ID 3 gives 15), then
      // Utils.getGenomicPosition converts it using the reference read's alignment blocks. The
      // absolute distance to the seed's start is kept. A non-numeric ID throws
      // NumberFormatException.
      seedOffset.add(
          Math.abs(
              annotation.getStart()
                  - Utils.getGenomicPosition(
                      Integer.parseInt(annotation.getReadID()) * 5,
                      refRead.getAlignmentBlocks())));
      if (annotation.isMultiMapped()) {
        ambiguous++;
      }
      misMatchCount += annotation.getMismatchCount();
    }
    // Sorting lets the median below be read by index and lists the .offset file in ascending
    // order.
    Collections.sort(seedOffset);
    long multiMapCount = Arrays.stream(multiCount.values()).filter(i -> i > 1).count();
    // Columns are: file name, alignments counted, distinct seeds, gene, transcript and union
    // matches, multi-mapped alignments, seeds with more than one alignment, mismatches per
    // alignment (0 when none), mean of offsets up to 100 (0 when none qualify), and the element at
    // index size/2 as median. E.g. offsets 2, 5, 9, 40 give a median of 9.
    dataWriter.write(
        samFile.getName()
            + "\t"
            + readCount
            + "\t"
            + multiCount
            .size()
            + "\t"
            + matchedGenes
            + "\t"
            + matchedTrans
            + "\t"
            + matchedUnion
            + "\t"
            + ambiguous
            + "\t"
            + multiMapCount
            + "\t"
            + (readCount == 0 ? 0d : 1d * misMatchCount / readCount)
            + "\t"
            + seedOffset.stream().filter(l -> l <= 100L).mapToLong(l -> l).average().orElse(0d)
            + "\t"
            + (seedOffset.isEmpty() ? "0" : seedOffset.get(seedOffset.size() / 2))
            + "\n");
    if (seedOffset.size() > 0) {
      offsetWriter.write(seedOffset.stream().map(l -> l.toString()).collect(Collectors.joining("\n")) + "\n");
    }
    // Removes this file's annotations from the annotator, which the batch route reuses for the
    // next seed.
    sra.drop(samFile);
  }
}
