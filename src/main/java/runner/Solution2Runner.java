/*
 * Runs the STAR and HISAT read mappers and then an evaluation step, each only when its config flag
 * is set and always in that order. Paths, thread count and read files all come from the config
 * that PRAM2Parser fills.
 */
package runner;

import analyzer.ReadMappingAnalyzer;

import helper.Config;

import parser.PRAM2Parser;

public class Solution2Runner {
    public static void main(String[] args) {
        // With no arguments the help text is printed, and parsing still runs.
        if(args.length == 0)
            PRAM2Parser.printHelp();
        
        PRAM2Parser.parse(args);
        
        // The config must hold Boolean flags and String values under these keys; a missing flag
        // makes the unboxing throw.
        if((Boolean)Config.get("runStar"))
            ReadMappingAnalyzer.runSTAR(Config.get("pathStar"), Config.get("threads"), Config.get("pathStarIndex"), Config.get("pathSamtools"), Config.get("fw"), Config.get("rw"));
        if((Boolean)Config.get("runHisat"))
            ReadMappingAnalyzer.runHISAT(Config.get("pathHisat"), Config.get("pathHisatIndex"), Config.get("threads"), Config.get("fw"), Config.get("rw"), Config.get("pathOutput"), Config.get("pathSamtools"));
        if((Boolean)Config.get("runEval"))
            ReadMappingAnalyzer.analyze(new String[]{Config.get("starBam"), Config.get("hisatBam")}, Config.get("mapping"));
    }
}
