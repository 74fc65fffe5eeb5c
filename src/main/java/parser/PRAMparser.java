/*
 * Defines the command-line options with Apache Commons CLI, parses the arguments once, and copies
 * the chosen settings into the static Config class for the rest of the program. The config file is
 * loaded first, so later settings such as the -gt output path can read values from it. A missing
 * required option, an empty -f list, -h or a parse error prints the usage text and ends the
 * process through printHelp. Each analyzer option both switches that analyzer on and stores its
 * single output-format argument.
 */
package parser;

import helper.Config;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PRAMparser {

	/**
	 * Print help text and exit
	 */
	public static void printHelp() {
		System.out.println("This tool parses GTF Files. Written by J. Doe and M. Roe");
		System.out.println("");
		// The usage line lists -f last because that option takes all the following tokens as file
		// names, as set up in parse.
		System.out.println("Usage: \n$ java name.jar [-h,-m,-v] -c <pathToFile> [-gba <outputType>, "
				+ "-tba <outputType>, -oga <outputType>, -uta <outputType>, -esa <outputType>, -gvc <outputType>] "
				+ "[-a <pathToFile>] -f <pathToFile> <pathToFile> (...) ");
		System.out.println("");
		System.out.println("  -h, help \t\t\t\t\t Print this help");
		System.out.println("  -m, mute \t\t\t\t\t Quiet mode. No console output.");
		System.out.println("  -nc, noCache \t\t\t\t\t Print additional information.");
		System.out.println("  -c, config <pathToFile> \t\t\t Specify config.properties file to be used. Must be absolute path.");
		System.out.println("  \t# config.properties must contain following key=value pairs:");
		System.out.println("  \t#\t pathToR=<full/path/to/R> \t\t // Full path to the bin/R installation.");
		System.out.println("  \t#\t pathInput=<full/path/to/folder> \t // All input files should be relative to this folder.");
		System.out.println("  \t#\t pathOutput=<full/path/to/folder> \t // All export files are beeing created in this folder.");
		System.out.println("  \t#\t pathTmp=<full/path/to/folder> \t\t // All temporary files are beeing created in this folder.");
		System.out.println("  -gba, GenesPerBiotypeAnalyzer <outputType> \t Compare number of annotated genes");
		System.out.println("  -tba, TranscriptsByBiotypeAlyzr. <outputType>  Compare number of transcripts in annotated genes");
		System.out.println("  -oga, OverlappingGenesAnalyzer <outputType> \t Compare number of overlapping genes");
		System.out.println("  -uta, UnionTranscriptAnalyzer <outputType> \t Analyze the transcribed lengths of genes");
		System.out.println("  -esa, ExonSkipppingAnalyzer <outputType> \t Analyze exon skippings");
		System.out.println("  \t# For each Analyzer please choose one output format: PLOTS / TSV / HTML / ALL");
		System.out.println("  -gvc, GenomeVersionComparator <outputType> \t Compare genome versions of first two gtf-files");
		System.out.println("  -a, Annotation Map <pathToFile> \t\t Specify an AnnotationMap");
		System.out.println("  -f, file <pathToFile> \t\t\t Specify .gtf File(s). Seperate multiple by space. "
				+ "\n\t# Relative to pathInput set in Config-File. Must be last parameter/argument.");
		// Every call ends the whole process with status 0, including calls made for missing or
		// unparsable arguments, so nothing after a call to printHelp runs and the exit status
		// cannot tell a usage error from a help request.
		System.exit(0);
	}

	/**
	 * Parse command line inputs and set config variables
	 *
	 * @param args
	 *            command line inputs
	 */
	public static void parse(String args[]) {

		// Files, help and config options
		Option f = new Option("f", true, "generate Genomic Annotation for file(s). Seperate by space");
		// UNLIMITED_VALUES lets -f collect the following tokens as values, so -f a.gtf b.gtf gives
		// two files.
		f.setArgs(Option.UNLIMITED_VALUES);
		f.setLongOpt("files");
		Option h = new Option("h", false, "display help text");
		h.setLongOpt("help");
		Option c = new Option("c", true, "use config < file>");
		// Exactly one value, the config file path that is later passed to Config.init.
		c.setArgs(1);
		c.setLongOpt("config");

		// Analyzer options
		Option gba = new Option("gba", true, "Compare number of annotated genes");
		// Each analyzer takes exactly one argument, its output format; parse itself does not
		// compare the value against PLOTS / TSV / HTML / ALL.
		gba.setArgs(1);
		gba.setLongOpt("GenesPerBiotypeAnalyzer");
		Option tba = new Option("tba", true, "Compare number of transcripts in annotated genes");
		tba.setArgs(1);
		tba.setLongOpt("TranscriptsByBiotypeAlyzr");
		Option oga = new Option("oga", true, "Compare number of overlapping genes");
		oga.setArgs(1);
		oga.setLongOpt("OverlappingGenesAnalyzer");
		Option uta = new Option("uta", true, "Analyze the transcribed lengths of genes");
		uta.setArgs(1);
		uta.setLongOpt("UnionTranscriptAnalyzer");
		Option esa = new Option("esa", true, "Analyze exon skippings");
		esa.setArgs(1);
		esa.setLongOpt("ExonSkipppingAnalyzer");
		Option gvc = new Option("gvc", false, "Compare genome versions of first two gtf-files");
		// setArgs(1) makes -gvc take its format as value, like the other analyzers.
		gvc.setArgs(1);
		gvc.setLongOpt("GenomeVersionComparator");

		// Annotation Map option
		Option a = new Option("a", true, "path to annot Map");
		a.setArgs(1);
		a.setLongOpt("annotMap");

		// -gt takes one value: an empty string selects printing, and any other text names an
		// output file under pathOutput.
		Option gt = new Option("gt", true, "extract all transcripts");
		gt.setArgs(1);
		gt.setLongOpt("getTranscripts");

		// Mute options
		Option m = new Option("m", false, "mute mode");
		m.setLongOpt("mute");

		// Only options registered here are accepted; any other dash token makes DefaultParser
		// throw ParseException, which leads to the help text.
		Options options = new Options();
		options.addOption(f);
		options.addOption(h);
		options.addOption(c);

		options.addOption(gba);
		options.addOption(tba);
		options.addOption(oga);
		options.addOption(uta);
		options.addOption(esa);
		options.addOption(gvc);

		options.addOption(a);
		options.addOption(gt);

		options.addOption(m);

		CommandLineParser parser = new DefaultParser();

		try {
			// Parsing happens before any Config call, so an unknown option or a missing option
			// value stops the program before any setting is made.
			CommandLine commandLine = parser.parse(options, args);

			// config
			if (commandLine.hasOption("c")) {
				// This must run before the other Config setters because the -gt branch reads
				// pathOutput from the loaded config. Without -c the program shows help and exits.
				// Since -h is checked only after this, -c file -h loads the config before showing
				// help.
				Config.init(new File(commandLine.getOptionValue("c")));
			} else {printHelp();}

			// help
			if (commandLine.hasOption("help")) {printHelp();}

			// files
			if (commandLine.hasOption("f")) {
				// -f must be present with at least one value; otherwise help is printed and the
				// program exits.
				String[] files = commandLine.getOptionValues("f");
				if (files.length != 0) {
					Config.setGTFFiles(files);
				} else {printHelp();}
			} else {printHelp();}

			// annot map
			if (commandLine.hasOption("a")) {
				Config.setAnnotMap(commandLine.getOptionValue("a"));
			}

			// analyzer
			if (commandLine.hasOption("gba")) {
				// The enable flag and the format are set together, so an enabled analyzer gets the
				// format from the same option.
				Config.setGba(true);
				Config.setGbaFormat(commandLine.getOptionValue("gba"));
			}

			if (commandLine.hasOption("tba")) {
				Config.setTba(true);
				Config.setTbaFormat(commandLine.getOptionValue("tba"));
			}

			if (commandLine.hasOption("oga")) {
				Config.setOga(true);
				Config.setOgaFormat(commandLine.getOptionValue("oga"));
			}

			if (commandLine.hasOption("uta")) {
				Config.setUta(true);
				Config.setUtaFormat(commandLine.getOptionValue("uta"));
			}

			if (commandLine.hasOption("esa")) {
				Config.setEsa(true);
				Config.setEsaFormat(commandLine.getOptionValue("esa"));
			}

			if (commandLine.hasOption("gvc")) {
				Config.setGvc(true);
				Config.setGvcFormat(commandLine.getOptionValue("gvc"));
			}

			// get transcripts
			if (commandLine.hasOption("gt")) {
				Config.setGt(true);
				// An empty value such as -gt "" selects PRINT. Any other value is concatenated to
				// pathOutput with no separator added, so pathOutput=/out/ with -gt t.txt gives
				// /out/t.txt.
				if(commandLine.getOptionValue("gt").length() == 0){
					Config.setGtFormat("PRINT");
				}else{
					Config.setGtFormat(Config.getPathOutput()+commandLine.getOptionValue("gt"));
				}
			}

			// mute
			if (commandLine.hasOption("m")) {
				// This only sets the flag; nothing else in parse depends on it.
				Config.setM(true);
			}

		} catch (ParseException exception) {printHelp();}
	}

}
