package runner;

import analyzer.ReadMappingAnalyzer;

import helper.Config;

import parser.PRAM2Parser;

public class Solution2Runner {
    public static void main(String[] args) {
        if(args.length == 0)
            PRAM2Parser.printHelp();
        
        PRAM2Parser.parse(args);
        
        // The casts require that the config holds Boolean flags and String values under these
        // keys; a missing flag makes the unboxing throw.
        if((Boolean)Config.get("runStar"))
            ReadMappingAnalyzer.runSTAR((String)Config.get("pathStar"), (String)Config.get("threads"), (String)Config.get("pathStarIndex"), (String)Config.get("pathSamtools"), (String)Config.get("fw"), (String)Config.get("rw"));
        if((Boolean)Config.get("runHisat"))
            ReadMappingAnalyzer.runHISAT((String)Config.get("pathHisat"), (String)Config.get("pathHisatIndex"), (String)Config.get("threads"), (String)Config.get("fw"), (String)Config.get("rw"), (String)Config.get("pathOutput"), (String)Config.get("pathSamtools"));
        // Evaluation takes the STAR and HISAT BAM paths given in the config, independent of
        // whether the mappers ran in this call.
        if((Boolean)Config.get("runEval"))
            ReadMappingAnalyzer.analyze(new String[]{(String)Config.get("starBam"), (String)Config.get("hisatBam")}, (String)Config.get("mapping"));
    }
}
