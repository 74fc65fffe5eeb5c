/*
 * Reads the command-line arguments with Apache Commons CLI and records each option in Config.
 * parse builds ten options and requires -c. It loads the properties file named by -c into Config,
 * then writes an entry for every defined option. printHelp prints usage text and ends the process.
 * It runs when -c is absent or when the arguments cannot be parsed.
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

public class PRAM2Parser {

    /** Prints information on the paramters to System.out and exits. */
    public static void printHelp() {
        System.out.println("This tool parses Evaluates ReadMapper. Written by J. Doe and M. Roe");
        System.out.println("");
        System.out.println("Usage: \n$ java solution.jar [-h,] -c <pathToFile> [-runStar, -runHisat, -runEval, -starBam <path>, -hisatBam <path>, -mapping <path>] [-a <pathToFile>]");
        System.out.println("");
        System.out.println("  -help, help \t\t\t\t\t Print this help");
        System.out.println("  -c, config <pathToFile> \t\t\t Specify config.properties file to be used. Must be absolute path.");
        System.out.println("  \t# config.properties must contain following key=value pairs:");
        System.out.println("  \t#\t pathToR=<full/path/to/R> \t\t // Full path to the bin/R installation.");
        System.out.println("  \t#\t pathInput=<full/path/to/folder> \t // All input files should be relative to this folder.");
        System.out.println("  \t#\t pathOutput=<full/path/to/folder> \t // All export files are beeing created in this folder.");
        System.out.println("  \t#\t pathTmp=<full/path/to/folder> \t\t // All temporary files are beeing created in this folder.");
        System.out.println("  \t#\t pathStar=<full/path/to/folder> \t // Path to STAR program.");
        System.out.println("  \t#\t pathStarIndex=<full/path/to/folder> \t // Path to STAR index.");
        System.out.println("  \t#\t pathHisat=<full/path/to/folder> \t // Path to HISAT program.");
        System.out.println("  \t#\t pathHisatIndex=<full/path/to/folder> \t // Path to HISAT index.");
        System.out.println("  \t#\t pathSamtools=<full/path/to/folder> \t // Path to Samtools program.");
        System.out.println("  \t#\t threads=<Number of threads> \t\t // Number of threads.");
        System.out.println("  -runStar, \t\t\t\t\t Run STAR");
        System.out.println("  -runHistat, \t\t\t\t\t Run HISAT");
        System.out.println("  -runEval, \t\t\t\t\t Run evaluation");
        System.out.println("  -starBam, \t\t\t\t\t Use STAR bam for evaluation");
        System.out.println("  -hisatBam, \t\t\t\t\t Use HISAT bam for evaluation");
        System.out.println("  -mapping, \t\t\t\t\t Use Mapping.info for evaluation");
        // Ends the JVM with status 0, so no call to printHelp returns. parse relies on this: the
        // line reading the -c value is only reached when -c is present.
        System.exit(0);
    }
    
    /** Parses the input parameters and writes them to Config.
     * 
     * @param params Input parameters.
     */
    public static void parse(String params[]) {
        Options options = new Options();
      
        Option h = new Option("help", false, "display help text");
        Option c = new Option("c", true, "use config < file>");
        // Options created with hasArg true take one value, and setArgs(1) keeps getArgs() at 1.
        // The loop below therefore stores one String for this option, not an array.
        c.setArgs(1);
        Option runStar = new Option("runStar", false, "run star");
        Option runHisat = new Option("runHisat", false, "Compare number of transcripts in annotated genes");
        Option fw = new Option("fw", true, "");
        fw.setArgs(1);
        Option rw = new Option("rw", true, "");
        rw.setArgs(1);
        Option runEval = new Option("runEval", false, "");
        Option starBam = new Option("starBam", true, "");
        starBam.setArgs(1);
        Option hisatBam = new Option("hisatBam", true, "");
        hisatBam.setArgs(1);
        Option mapping = new Option("mapping", true, "");
        mapping.setArgs(1);
      
        options.addOption(h);
        options.addOption(c);
        options.addOption(runStar);
        options.addOption(runHisat);
        options.addOption(fw);
        options.addOption(rw);
        options.addOption(runEval);
        options.addOption(starBam);
        options.addOption(hisatBam);
        options.addOption(mapping);

        CommandLineParser parser = new DefaultParser();
      
        try {
            // Unknown options, or an argument option given without its value, raise
            // ParseException. That leads to the help text and exit.
            CommandLine commandLine = parser.parse(options, params);

            if (!commandLine.hasOption("c")) {
                printHelp();
            }
            // The properties file is loaded before the loop, so Config holds its keys before any
            // option entries are written.
            Config.setProperties(new File(commandLine.getOptionValue("c")));

            // Each option is stored under its short name, -c included. For example, "-starBam
            // x.bam" stores "x.bam" under "starBam", a present "-runEval" stores true, and an
            // absent "-mapping" stores false. The type stored under a key therefore depends on
            // whether the option was given.
            options.getOptions().forEach((Option o) -> {
                if (commandLine.hasOption(o.getOpt())) {
                    if (o.hasArg()) {
                        // Options with more than one argument would store every value as an array.
                        // Options with a single argument store their one value.
                        if (o.getArgs() > 1) {
                            Config.set(o.getOpt(), commandLine.getOptionValues(o.getOpt()));
                        } else {
                            Config.set(o.getOpt(), commandLine.getOptionValue(o.getOpt()));
                        }
                    } else {
                        Config.set(o.getOpt(), true);
                    }
                } else {
                    // Absent options are written as false rather than skipped, so each option name
                    // has a Config entry after parse.
                    Config.set(o.getOpt(), false);
                }
            });
        }
        catch(ParseException exp) {
            printHelp();
        }

    }

}
