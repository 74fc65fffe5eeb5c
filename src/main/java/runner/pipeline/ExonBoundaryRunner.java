/*
 * Parses the GTF annotation and the SAM/BAM input named on the command line, then, for every
 * tolerated exon boundary deviation from 0 up to the -b value, annotates each file anew and writes
 * one row of read counts. A folder given with -s is scanned for .sam and .bam files, and each gets
 * its own output file under a subfolder of the same name.
 */
package runner.pipeline;

import analyzer.Annotator;
import analyzer.SingleReadAnnotator;

import genomic.annotation.GenomeAnnotation;

import helper.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.cli.Option;

import parser.GTFParser;

/**
 * Counts the annotated reads of the given SAM/BAM files for each tolerated exon
 * boundary deviation and writes them to a file
 */
public class ExonBoundaryRunner extends Runner {

	private GenomeAnnotation ga;

	private final File samFile;

	int maxFuzzy;

	public static void main(String[] args) {
		new ExonBoundaryRunner(args);
	}

	public ExonBoundaryRunner(String[] args) {
		super(args);
		try {
			// A GTF that cannot be read ends the program with exit code 1 before any SAM/BAM file
			// is touched.
			this.ga = GTFParser.parse(Config.getPathInput() + this.commandLine.getOptionValue('g'));
		} catch (IOException e) {
			System.err.println("Error while reading GTF file");
			System.exit(1);
		}
		this.samFile = new File(Config.getPathInput() + this.commandLine.getOptionValue('s'));
		// Without -b only deviation 0 is analysed, giving a single data row.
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
		File outFile = new File(Config.getPathOutput() + "boundaries/" + dir + samFile.getName() + ".data");
		outFile.getParentFile().mkdirs();
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));) {
			bw.write(
					"Exon boundary\tTotal Reads\tGenomic Mapped Reads\tUnion Transcriptomic Mapped Reads\tTranscriptomic Mapped Reads\n");
			// Each deviation builds a new annotator that rereads the whole file; for example -b 2
			// reads the file three times and writes rows 0, 1 and 2.
			for (int fuzzy = 0; fuzzy <= this.maxFuzzy; fuzzy++) {
				SingleReadAnnotator sra = new SingleReadAnnotator(this.ga, Annotator.Mode.NRP, fuzzy);
				sra.add(samFile);
				bw.write(fuzzy + "\t");
				bw.write(sra.getAnnotations(samFile).size() + "\t");
				bw.write(sra.getAnnotations(samFile).stream().filter(a -> !a.getMatchedGenes().isEmpty()).count()
						+ "\t");
				// A read counts here if any of its matched genes has a matched transcript or
				// matches only the union transcript of that gene.
				bw.write(sra.getAnnotations(samFile).stream()
						.filter(a -> a.getMatchedGenes().stream()
								.anyMatch(g -> !a.getMatchedTrans(g).isEmpty() || a.matchesUnionTransOnly(g)))
						.count() + "\t");
				bw.write(sra.getAnnotations(samFile).stream().filter(a -> !a.getMatchedTrans().isEmpty()).count()
						+ "\n");
			}
		} catch (IOException e) {
			// A write failure is only reported, so the remaining files of a folder are still
			// processed.
			System.err.println("Error while writing to file " + outFile);
		}
	}
}
