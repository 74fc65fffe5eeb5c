/*
 * Reads a tab-separated mapping table, counts annotated read pairs per feature category for each
 * listed .bam file, and turns the counts into bar plots and HTML overview pages. The constructor
 * parses the table and resolves each .bam name against the table's folder. analyze() first
 * registers every .bam file with the shared read-pair annotator and then starts one thread per
 * table row; each thread stores its counts in the shared statistics map. plot() joins those
 * threads before it reads the map, so it must run after analyze(). Results are keyed by condition,
 * replicate and mapper joined with underscores.
 */
package analyzer;

import augmentedTree.IntervalTree;

import genomic.Gene;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;
import genomic.annotation.ReadPairAnnotation;

import helper.Config;
import helper.HTMLWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import plotter.BarPlot;

public class FeatureStatisticAnalyzer{
    
    /**
     * Folder of the mapping table, ending in a separator; the constructor sets it before any row
     * is parsed because MappingInfoTSV reads it to build each .bam path.
     */
    private String path;
    private List<MappingInfoTSV> infos;
    /**
     * One annotator shared by all threads; every .bam file is added to it before any thread asks
     * it for annotations.
     */
    private final ReadPairAnnotator ba;
    
    /**
     * Key "condition_replicate_mapper" to category counts; worker threads write here only through
     * the synchronized putStat.
     */
    private final Map<String, Map<StatIdent, AtomicInteger>> statistics;
    /**
     * Same keys as statistics; two rows with equal keys share one entry, and only the thread
     * started last is kept here and joined.
     */
    private Map<String, Thread> threads;

    /**
     * TreeMaps keyed by this enum sort by declaration order, so this order is the bar order in
     * every plot.
     */
    public enum StatIdent {
        allNRP, // all annotated read pairs
        mappedNRP,
        multimappedNRP,
        transcriptomicNRP,
        mergedTrNRP,
        intronicNRP,
        antisenseNRP,
        intergenicNRP,
        splitInconsitent
	
    }

    /**
     * One row of the mapping table: condition, exp, replicate, mapper, nreads and the .bam file
     * name, in that column order.
     */
    public class MappingInfoTSV {

        String condition;
        int exp;
        int replicate;
        String mapper;
        int nreads;
        File bamfile;

        /**
         * Fewer than six columns throws ArrayIndexOutOfBoundsException, and a non-numeric exp,
         * replicate or nreads throws NumberFormatException; either aborts the enclosing
         * constructor.
         */
        public MappingInfoTSV(String line) {
            String[] infos = line.split("\t");
            this.condition = infos[0];
            this.exp = Integer.parseInt(infos[1]);
            this.replicate = Integer.parseInt(infos[2]);
            this.mapper = infos[3];
            this.nreads = Integer.parseInt(infos[4]);
            // For example, table /data/map.tsv with column "a.bam" gives /data/a.bam.
            this.bamfile = new File(path + infos[5]);
			System.out.println("[info] Added .bam file: " + line);
        }

    }

    public FeatureStatisticAnalyzer(String map, GenomeHeaderList ghl, GenomeAnnotation ga){
        File mapFile = new File(map);
        // A bare file name lies in the working folder, so its parent is taken from the absolute path.
        this.path = mapFile.getAbsoluteFile().getParent() + File.separator;
		
		infos = new LinkedList<>();
        // A read error is raised, so no analysis runs on a partial list of rows.
        try (BufferedReader br = new BufferedReader(new FileReader(mapFile))) {
			// skip header line
			br.readLine();
            // An empty file makes the header read return null, so the loop never runs and the list
            // stays empty.
            for (String line; (line = br.readLine()) != null;) {
                infos.add(new MappingInfoTSV(line));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
		
        this.ba = new ReadPairAnnotator(ga, Annotator.Mode.NRP);
        this.statistics = new TreeMap<>();
    }



	/**
	 * Work of one table row: counts its .bam file and publishes the result under the row's key.
	 */
	public class BamAnalyzerThread implements Runnable {

        private final MappingInfoTSV map;

        public BamAnalyzerThread(MappingInfoTSV map) {
            this.map = map;
        }

        @Override
        public void run() {
			
            Map<StatIdent, AtomicInteger> stat = analyzeBam(map.bamfile);
            putStat(map.condition + "_" + map.replicate + "_" + map.mapper, stat);
			
        }
    }

    /**
     * Synchronized because several worker threads call it at once and TreeMap is not thread-safe.
     */
    public synchronized void putStat(String key, Map<StatIdent, AtomicInteger> value) {
        statistics.put(key, value);
    }

    /**
     * Two separate passes: the annotator holds every .bam file before the first thread starts. The
     * threads are started but not awaited here.
     */
    public void analyze(){
        this.threads = new TreeMap<>();
        this.infos.forEach(map -> {
			ba.add(map.bamfile);
        });
        
        this.infos.forEach(map -> {
			System.out.println("[info] Starting analyzation of .bam for: " + map.condition +"_"+ map.replicate +"_"+ map.mapper);
            Thread t = new Thread(new BamAnalyzerThread(map));
            t.start();
            threads.put(map.condition +"_"+ map.replicate +"_"+ map.mapper, t);
        });
    }

    /**
     * Each join makes the finished thread's putStat visible here; an interruption is only printed
     * and the loop moves on to the next thread.
     */
    public void plot(){
        threads.forEach((k,v) ->{
            try{
                v.join(); 
				System.out.println("[info] Ended analyzation of .bam for: " + k);
            } catch(InterruptedException e1){
                System.err.println(e1);
            }
        });
        System.out.println("[info] Done Feature Statistics ...");

		System.out.println("[info] Started plotting");

        Set<String> conditions = new TreeSet<>();
        Set<Integer> replicates = new TreeSet<>();
        Set<String> mappers = new TreeSet<>();

        this.infos.forEach(map -> {
            conditions.add(map.condition);
            replicates.add(map.replicate);
            mappers.add(map.mapper);
        });

        Map<String, File> files = new TreeMap<>(); 

        // Iterates the full cross product of seen values; a combination with no TSV row has no
        // stats and gets no plot.
        conditions.forEach(condition -> {
            replicates.forEach(replicate -> {
                mappers.forEach(mapper -> {
                    Map<StatIdent, AtomicInteger> stats = statistics.get(condition+"_"+replicate+"_"+mapper);
                    if (stats == null) return;
                    List<String> labels = new LinkedList<>();
                    List<Integer> values = new LinkedList<>();
                    // keySet and values of the same TreeMap iterate in the same order, so labels
                    // and values line up index by index.
                    stats.keySet().forEach(s -> { 
                        labels.add(s.toString()); 
                    });
                    stats.values().forEach(i -> {
                        values.add(i.get());
                    });
                    
                    BarPlot plotter = new BarPlot(condition+"_"+replicate+"_"+mapper, "Mio. Reads", "Categories", labels, values, false, false);
                    File f = new File(Config.getPathTmp() + condition + "_" + replicate + "_" + mapper + ".png");
                    files.put(condition+"_"+replicate+"_"+mapper, f);
					System.out.println("Plotting file: " + f.getAbsolutePath());
                    plotter.plot(f);
                });
            });
        });


		System.out.println("Files in memory:");
		for (Map.Entry e : files.entrySet()) {
			System.out.println(e.getKey() + ": \t " + e.getValue());
		}

        // One page per condition and replicate holding that pair's plots for every mapper; a page
        // is written even when no plot exists.
        conditions.forEach(condition -> {
            replicates.forEach(replicate -> {
                List<File> plots = new LinkedList<>();
                mappers.forEach(mapper -> {
                    File plot = files.get(condition + "_" + replicate + "_" + mapper);
                    if (plot != null) plots.add(plot);
                });
                HTMLWriter.createPlotOverview(plots, Config.getPathOutput() + condition + "_" + replicate + ".html");
            });
        });

        // One page per condition and mapper holding the plots of every replicate.
        conditions.forEach(condition -> {
            mappers.forEach(mapper -> {
                List<File> plots = new LinkedList<>();
                replicates.forEach(replicate -> {
                    File plot = files.get(condition + "_" + replicate + "_" + mapper);
                    if (plot != null) plots.add(plot);
                });
                HTMLWriter.createPlotOverview(plots, Config.getPathOutput() + condition + "_" + mapper + ".html");
            });
        });

        
    }

    /**
     * Counts the read pairs of the given .bam file per feature category.
     */
    public Map<StatIdent, AtomicInteger> analyzeBam(File bamFile){
        // The categories are not exclusive: a single read pair can raise several counters, while
        // allNRP is the tree's size.
        IntervalTree<ReadPairAnnotation> rpas = ba.getAnnotations(bamFile);
		// The anonymous subclass preloads every category with zero, so the stats.get calls below
		// never return null.
		Map<StatIdent, AtomicInteger> stats = new TreeMap<StatIdent,AtomicInteger>() {
			private static final long serialVersionUID = 1L;
			{
				put(StatIdent.allNRP, new AtomicInteger(rpas.size()));
				put(StatIdent.mappedNRP, new AtomicInteger(0));
				put(StatIdent.multimappedNRP, new AtomicInteger(0));
				put(StatIdent.transcriptomicNRP, new AtomicInteger(0));
				put(StatIdent.mergedTrNRP, new AtomicInteger(0));
				put(StatIdent.intronicNRP, new AtomicInteger(0));
				put(StatIdent.antisenseNRP, new AtomicInteger(0));
				put(StatIdent.intergenicNRP, new AtomicInteger(0));
				put(StatIdent.splitInconsitent, new AtomicInteger(0));
			};
		};
        for(ReadPairAnnotation r : rpas){
            if(r.getMatchedGenes().size() > 0){
                stats.get(StatIdent.mappedNRP).incrementAndGet();
            }
            if(r.isMultiMapped()){
                    stats.get(StatIdent.multimappedNRP).incrementAndGet();
            }
            if(r.getMatchedTrans().size() > 0){ 
                stats.get(StatIdent.transcriptomicNRP).incrementAndGet();
            }
            // The break counts a read pair at most once for mergedTrNRP, even when several genes
            // match only in the union.
            for(Gene g : r.getMatchedUnionTrans()){
                if(r.matchesUnionTransOnly(g)){
                    stats.get(StatIdent.mergedTrNRP).incrementAndGet();
                    break;
                }
            }
            // Counted as intronic if at least one matched gene reports an intronic match.
            if(r.getMatchedGenes().stream().anyMatch(r::matchesIntronic)){
                stats.get(StatIdent.intronicNRP).incrementAndGet();
            }
            if(r.isAntiSenseOnly()){
                stats.get(StatIdent.antisenseNRP).incrementAndGet();
            }
            if(r.isIntergenic()){
                stats.get(StatIdent.intergenicNRP).incrementAndGet();
            }
            if(r.isSplitInconsistent()){
                stats.get(StatIdent.splitInconsitent).incrementAndGet();
            }
        }
            
        return stats;
    }  
}
