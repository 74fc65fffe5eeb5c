/*
 * Compares intron counts between two tissues by building Beta distributions from paired counts and
 * recording log2 bounds of their credible intervals. analyze() runs the IntronOverlapAnalyzer if
 * it has not run yet. For each tissue it keeps, per replicate, only the regions whose identifier
 * is in that tissue's selected intron list. It then pairs every replicate of tissue 0 with every
 * replicate of tissue 1 and stores the results in foldChanges, keyed by IntronPair. The raw data
 * must hold at least two tissues; any further ones are filtered but never compared.
 */
package analyzer;

import genomic.ExtendedGenomicRegion;
import genomic.annotation.IntronPair;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.stat.inference.TTest;

public class FoldChangeAnalyzer{

    /**
     * Converts log10 to log2, since log2(x) = log10(x) / log10(2); for example log10(0.25)/LOG2 =
     * -2.
     */
    private final static double LOG2 = Math.log10(2d);
    
    /**
     * Analyzer providing the intron data.
     */
    private final IntronOverlapAnalyzer ioa;
    
    /**
     * Per tissue: replicate index to the regions of the selected introns.
     */
    private List<TIntObjectMap<Map<String,ExtendedGenomicRegion>>> dataList;
    
    /**
     * All FoldChanges found between IntronPairs.
     */
    private Map<IntronPair, List<List<double[]>>> foldChanges;
    
    
    /**
     * @param ioa IntronOverlapAnalyzer to get the data from.
     */
    public FoldChangeAnalyzer(IntronOverlapAnalyzer ioa){
        this.ioa = ioa;
    }
    
    public IntronOverlapAnalyzer getIOA(){
        return this.ioa;
    }
    
    public void analyze(){
        // Each call starts with a fresh result map, discarding earlier fold changes.
        foldChanges = Collections.synchronizedMap(new THashMap<>());
        
        if(!ioa.isAnalyzed())
            ioa.analyze();
        
        // collect on this ordered parallel stream keeps encounter order, so dataList.get(i)
        // belongs to raw tissue i.
        dataList = ioa.getRawData().parallelStream().map( rawTissue -> {
            int tissueIndex = ioa.getRawData().indexOf(rawTissue);
            
            // Maps each key to its selected introns written as "seqname:start:stop"; keys with
            // empty lists are dropped.
            Map<String,List<String> > intronList = ioa.getIntrons(tissueIndex).entrySet().stream()
                    .filter(e -> e.getValue().size() > 0)
                    .collect(Collectors.toMap(
                            e -> e.getKey(), 
                            e -> e.getValue().stream()
                                    .map(gr -> (new StringBuilder(gr.getSeqname())).append(":").append(gr.getStart()).append(":").append(gr.getStop()).toString())
                                    .collect(Collectors.toList())
                    ));
            TIntObjectMap<Map<String,ExtendedGenomicRegion>> egrMap = new TIntObjectHashMap<>();
            rawTissue.forEachEntry((k,rawReplicate) -> {
                Map<String,ExtendedGenomicRegion> values = new THashMap<>();
                rawReplicate.forEachEntry((intKey, value) -> {
                    String key = ioa.getICA().getIdentifier(intKey);
                    // An identifier is kept only if its text before the first colon is a key of
                    // intronList and the full identifier is in that key's list; an identifier
                    // without a colon makes substring throw.
                    String shortKey = key.substring(0,key.indexOf(":"));
                    if(intronList.containsKey(shortKey) && intronList.get(shortKey).contains(key)){
                      values.put(key, new ExtendedGenomicRegion(value));
                    }
                    // Returning true tells the Trove iteration to continue with the next entry.
                    return true;
                });
                egrMap.put(k, values);
                return true;
            });
            return egrMap;
        }).collect(Collectors.toList());
        
        // Compare each replicate from the first tissue with each one of the second tissue
        dataList.get(0).valueCollection().forEach( replicate1 -> { 
            dataList.get(1).valueCollection().forEach(replicate2 -> {
                replicate1.keySet().stream().forEach(intron -> {
                    ExtendedGenomicRegion alpha= replicate1.get(intron);
                    ExtendedGenomicRegion beta= replicate2.get(intron);
                    // Four credible levels per count type, starting at 0.80 in steps of 0.05, so
                    // entry typeIndex*4 + levelIndex holds one [low, high] pair.
                    List<double[]> logList = new ArrayList<>(ExtendedGenomicRegion.COUNT_TYPE.values().length * 4);
                    // Introns absent from the second replicate are skipped, so only introns
                    // present in both are compared.
                    if(beta != null){ // contains intron
                            for(ExtendedGenomicRegion.COUNT_TYPE cType : ExtendedGenomicRegion.COUNT_TYPE.values()){
                                BetaDistribution betaDist = getBeta(alpha, beta, cType);
                                for(double cred = 0.80; cred < 1.0; cred+= 0.05){
                                    logList.add(analyze(betaDist, cred));
                                }
                            }
                        IntronPair pair = new IntronPair(alpha, beta);
                        // Every replicate combination that yields an equal pair adds one more list
                        // under the same key.
                        if(!foldChanges.containsKey(pair))
                            foldChanges.put(pair, new LinkedList<>());
                        foldChanges.get(pair).add(logList);
                    }
                });
            }); 
        });
        
        new TTest();
        
    }
    
    /**
     * Adding 1 to each count keeps both Beta parameters positive even for zero counts. For
     * example, 9 fragments against 3 gives Beta(10, 4), with mean 10/14 ≈ 0.71 as the alpha share.
     * Any other count type gives Beta(1, 1), the uniform distribution.
     */
    public BetaDistribution getBeta(ExtendedGenomicRegion alpha, ExtendedGenomicRegion beta, ExtendedGenomicRegion.COUNT_TYPE cType){
        double aCount, bCount;
        switch(cType){
            case NFRAGS:
                aCount = alpha.getFrags() + 1;
                bCount = beta.getFrags() +1;
                break;
            case NREADS:
                aCount = alpha.getReads() +1;
                bCount = beta.getReads() +1;
                break;
            case MM0FRAGS:
                aCount = alpha.getMm0Frags() +1;
                bCount = beta.getMm0Frags() +1;
                break;
            case MM0READS:
                aCount = alpha.getMm0Reads() +1;
                bCount = beta.getMm0Reads() +1;
                break;
            default:
                aCount = 1;
                bCount = 1;
        }
        return new BetaDistribution(aCount, bCount);
    }
    
    /**
     * Returns the log2 of the bounds of the central credible interval of the given distribution.
     */
    public double[] analyze(BetaDistribution b, double credInterval){
        // For example, cred 0.9 takes the 0.05 and 0.95 quantiles. The bounds lie between 0 and 1,
        // so their log2 is at most 0; a bound of 0.5 gives -1.
        double lowBound = b.inverseCumulativeProbability((1.0-credInterval)/2.0); // bayesianConfidenceIntervals
        double uppBound= b.inverseCumulativeProbability((1.0+credInterval)/2.0);
        return new double[]{ Math.log10(lowBound)/LOG2, Math.log10(uppBound)/LOG2  };
    }
    
    public enum MODE { BASIC, LEAST_SUMS, ABSOLUTE_LEAST }
    
}
