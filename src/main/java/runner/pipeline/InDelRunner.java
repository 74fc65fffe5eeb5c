/*
 * For each tolerated InDel size from 0 up to the -b value, reads every record of a SAM/BAM file
 * and counts the reads whose alignment blocks become fewer once gaps up to that size are merged.
 * Counts are cumulative over sizes, so each row reports only the reads newly merged at that size,
 * and the .raw file lists that size once per such read. A folder given with -s is scanned for .sam
 * and .bam files.
 */
package runner.pipeline;

import analyzer.EditableAlignmentBlock;
import analyzer.SingleReadAnnotator;

import helper.Config;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.cli.Option;

/**
 * Counts the reads whose alignment blocks merge for each tolerated InDel size
 */
public class InDelRunner extends Runner {

	private final File samFile;

	int maxFuzzy;

	private final SamReaderFactory factory;

	public static void main(String[] args) {
		new InDelRunner(args);
	}

	public InDelRunner(String[] args) {
		super(args);
		// Sets the stringency for every reader factory created afterwards, so malformed records
		// are read without validation errors.
		SamReaderFactory.setDefaultValidationStringency(ValidationStringency.SILENT);
		this.factory = SamReaderFactory.makeDefault();
		this.samFile = new File(Config.getPathInput() + this.commandLine.getOptionValue('s'));
		this.maxFuzzy = this.commandLine.hasOption('b') ? Integer.parseInt(this.commandLine.getOptionValue('b')) : 0;
		if (this.samFile.isFile())
			analyzeFile(this.samFile, "");
		else
			for (File f : this.samFile.listFiles())
				if (f.getName().endsWith(".sam") || f.getName().endsWith(".bam"))
					analyzeFile(f, this.samFile.getName() + "/");
	}

	@Override
	protected void addOptions() {
		Option gtf = new Option("g", "gtf", true, "Main GTF file");
		gtf.setRequired(true);
		this.options.addOption(gtf);
		Option sFile = new Option("s", "samFile", true, "Path to SAM/BAM file or folder containing files");
		sFile.setRequired(true);
		this.options.addOption(sFile);
		Option fuzzy = new Option("b", "boundaries", true, "Maximum exon boundaries");
		fuzzy.setRequired(false);
		this.options.addOption(fuzzy);
	}

	private void analyzeFile(File samFile, String dir) {
		File outFile = new File(Config.getPathOutput() + "indels/" + dir + samFile.getName() + ".data");
		File rawFile = new File(Config.getPathOutput() + "indels/" + dir + samFile.getName() + ".raw");
		outFile.getParentFile().mkdirs();
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
				BufferedWriter bw2 = new BufferedWriter(new FileWriter(rawFile));) {
			bw.write("InDel Size\tPosition Count\tInDel Count\tInDel Rate\n");
			int lastVal = 0;
			// An AtomicInteger lets the read lambda below see the current size, since a plain loop
			// variable cannot be captured.
			for (AtomicInteger fuzzy = new AtomicInteger(0); fuzzy.get() <= this.maxFuzzy; fuzzy.incrementAndGet()) {
				bw.write(fuzzy + "\t");
				// The file is reopened for each size because the reader is consumed by one pass.
				SamReader reader = this.factory.open(samFile);
				AtomicInteger inDelCount = new AtomicInteger(0);
				AtomicLong totalPos = new AtomicLong(0);
				reader.forEach(read -> {
					List<EditableAlignmentBlock> unFuzzyBlocks = SingleReadAnnotator.filterBlocks(read);
					List<EditableAlignmentBlock> fuzzyBlocks = SingleReadAnnotator.filterBlocks(read, fuzzy.get());
					totalPos.addAndGet(fuzzyBlocks.stream().mapToInt(b -> b.getLength()).sum());
					// A read merges when filtering with the tolerated size yields fewer blocks
					// than filtering without it.
					if (unFuzzyBlocks.size() > fuzzyBlocks.size()) {
						inDelCount.incrementAndGet();
					}
				});
				reader.close();
				// lastVal holds the cumulative count of the previous size; for example 5 reads at
				// size 1 and 8 at size 2 write 3 for size 2. With no positions at all the rate is
				// NaN or Infinity.
				bw.write(totalPos.get() + "\t" + (inDelCount.get() - lastVal) + "\t"
						+ (inDelCount.doubleValue() - lastVal) / totalPos.get() + "\n");
				int newVal = inDelCount.get();
				// Writes one line with the current size for each read first counted at this size,
				// so the .raw file has one line per merged read.
				while (lastVal < newVal) {
					lastVal++;
					bw2.write(fuzzy.get() + "\n");
				}
			}
		} catch (IOException e) {
			System.err.println("Error while writing to file " + outFile);
		}
	}
}
