/*
 * Finds every pair of overlapping genes on each chromosome of one annotation, counts the overlaps
 * per biotype pair, and writes them out as a TSV table, CDF plots and an HTML page of those plots.
 * The annotation is set by addAnnotation and scanned by analyze, which fills one list of overlaps
 * and one per-gene count map for each strand view (any strand, same strand, different strand). The
 * export methods read that state, so addAnnotation must come before analyze, and analyze before
 * any export. exportPlots releases the annotation and the per-strand data, so exportTSV must run
 * before it, while exportHTML needs the plot files that exportPlots records.
 */
package analyzer;

import genomic.Gene;
import genomic.annotation.GeneOverlap;
import genomic.annotation.GenomeAnnotation;

import helper.Config;
import helper.HTMLWriter;
import helper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import plotter.CDFPlot;

/**
 * Find all genes in a given GenomeAnnotation which are overlapping each other
 *
 */
public class OverlappingGenesAnalyzer implements Analyzer {

    /**
     * Total overlaps per biotype pair key, over all strands; exportHTML uses it to order the
     * plots. addAnnotation does not reset it, so it keeps counting across annotations.
     */
    private final HashMap<String, Integer> noOfOverlapsPerPair = new HashMap<>();
    
    /**
     * Plot files per biotype pair key. exportPlots fills it and exportHTML reads it; addAnnotation
     * does not clear it.
     */
    private final HashMap<String, LinkedList<File>> plotsToPairs = new HashMap<>();

    /**
     * Every overlapping pair found by analyze, whatever the strands, in scan order.
     */
    private ArrayList<GeneOverlap> overlappingGenesDisrStrand = null;

    private ArrayList<GeneOverlap> overlappingGenesSameStrand = null;

    private ArrayList<GeneOverlap> overlappingGenesDiffStrand = null;

    /**
     * Maps biotype pair key to gene id to the number of overlaps in which that gene is the
     * earlier-starting one. The two maps below hold the same counts split by strand.
     */
    private HashMap<String, HashMap<String, Integer>> overlapsByBiotypesDisrStrand = null;

    private HashMap<String, HashMap<String, Integer>> overlapsByBiotypesSameStrand = null;

    private HashMap<String, HashMap<String, Integer>> overlapsByBiotypesDiffStrand = null;

    private GenomeAnnotation an;

    /**
     * NOTE Currently only one Annotation can be handled!
     */
    @Override
    public void addAnnotation(GenomeAnnotation ga) {
        // Replaces any earlier annotation and starts all six per-annotation collections empty.
        this.an = ga;
       
        overlappingGenesDisrStrand = new ArrayList<>();
        overlappingGenesSameStrand = new ArrayList<>();
        overlappingGenesDiffStrand = new ArrayList<>();
        
        overlapsByBiotypesDisrStrand = new HashMap<>();
        overlapsByBiotypesSameStrand = new HashMap<>();
        overlapsByBiotypesDiffStrand = new HashMap<>();
        
    }

    @Override
    public void analyze() {
        List<String> chromosomes = this.an.getChromosomes();
        for (String c : chromosomes) {
            Collection<Gene> genes = this.an.getGenesOnChr(c);
            // The genes are copied into a new list, so sorting by start leaves the annotation's
            // own collection as it was.
            List<Gene> genesByStart = new ArrayList<>(genes);
            Collections.sort(genesByStart, (g1, g2) -> g1.getStart() - g2.getStart());
            for (int i = 0; i < genesByStart.size(); i++) {
                // Only genes after i are paired with it, so each unordered pair is seen once, with
                // g never starting later than o.
                int end = genesByStart.get(i).getStop();
                // Because the list is sorted by start, the first later gene starting after g's
                // stop ends the scan; no gene after it can reach g. Touching ends count as
                // overlap: o starting exactly at g's stop still gets an overlap of one base.
                for (int j = i + 1; j < genesByStart.size() && genesByStart.get(j).getStart() <= end; j++) {
                    Gene g = genesByStart.get(i);
                    Gene o = genesByStart.get(j);
                    
                    // Overlap length for g 100-200 and o 150-300 is 200 - 150 + 1 = 51 bases; for o
                    // 150-160 inside g it is o's own 11 bases.
                    GeneOverlap go = new GeneOverlap(
                            g.getId(), o.getId(),
                            g.getStrand(), o.getStrand(),
                            g.getBiotype(), o.getBiotype(),
                            Math.min(g.getStop(), o.getStop()) - o.getStart() + 1); // stop - (start - 1) --> inclusive start

                    // all genes (disregarding their strand)
                    overlappingGenesDisrStrand.add(go);

                    // for counting by biotype
                    // lexicographically sort
                    String biotypePair;
                    // Puts the lexicographically larger biotype first so both orders give one key:
                    // lncRNA with protein_coding, in either order, gives "protein_coding-lncRNA".
                    // Equal biotypes give "X-X".
                    if (g.getBiotype().compareTo(o.getBiotype()) >= 0) {
                        biotypePair = g.getBiotype() + "-" + o.getBiotype();
                    } else {
                        biotypePair = o.getBiotype() + "-" + g.getBiotype();
                    }

                    if (!overlapsByBiotypesDisrStrand.containsKey(biotypePair)) {
                        overlapsByBiotypesDisrStrand.put(biotypePair, new HashMap<>());
                    }
                    // The pair's counter grows by one for every overlap, on any strand.
                    this.noOfOverlapsPerPair.merge(biotypePair, 1, Integer::sum);


                    // Only g, the earlier-starting gene, is counted here. If g overlaps two later
                    // genes of the same pair, its entry becomes 2, while each of those genes gets
                    // no entry from these overlaps.
                    if (!overlapsByBiotypesDisrStrand.get(biotypePair).containsKey(g.getId())) {
                        overlapsByBiotypesDisrStrand.get(biotypePair).put(g.getId(), 1);
                    } else {
                        int count = overlapsByBiotypesDisrStrand.get(biotypePair).get(g.getId());
                        count++;
                        overlapsByBiotypesDisrStrand.get(biotypePair).put(g.getId(), count);
                    }

                    // if on same strand
                    if (g.getStrand() == o.getStrand()) {
                        overlappingGenesSameStrand.add(go);
                        if (!overlapsByBiotypesSameStrand.containsKey(biotypePair)) {
                            overlapsByBiotypesSameStrand.put(biotypePair, new HashMap<>());
                        }

                        if (!overlapsByBiotypesSameStrand.get(biotypePair).containsKey(g.getId())) {
                            overlapsByBiotypesSameStrand.get(biotypePair).put(g.getId(), 1);
                        } else {
                            int count = overlapsByBiotypesSameStrand.get(biotypePair).get(g.getId());
                            count++;
                            overlapsByBiotypesSameStrand.get(biotypePair).put(g.getId(), count);
                        }

                    } else { // don't care if on diff strand OR without strand
                        overlappingGenesDiffStrand.add(go);
                        if (!overlapsByBiotypesDiffStrand.containsKey(biotypePair)) {
                            overlapsByBiotypesDiffStrand.put(biotypePair, new HashMap<>());
                        }

                        if (!overlapsByBiotypesDiffStrand.get(biotypePair).containsKey(g.getId())) {
                            overlapsByBiotypesDiffStrand.get(biotypePair).put(g.getId(), 1);
                        } else {
                            int count = overlapsByBiotypesDiffStrand.get(biotypePair).get(g.getId());
                            count++;
                            overlapsByBiotypesDiffStrand.get(biotypePair).put(g.getId(), count);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void export(Format f) {
        // Any format other than the four listed writes nothing.
        switch (f) {
            case TSV:
                this.exportTSV();
                break;
            case PLOTS:
                this.exportPlots();
                break;
            case HTML:
                this.exportHTML();
                break;
            // ALL writes the table, the plots and then the HTML overview of the plots.
            case ALL:
                this.exportTSV();
                this.exportPlots();
                this.exportHTML();
                break;
        }
    }

    /**
     * Requires exportPlots to have run first: every pair counted in noOfOverlapsPerPair is looked
     * up in plotsToPairs, and addAll is given that lookup's result directly.
     */
    public void exportHTML() {
        LinkedList<File> files = new LinkedList<>();
        // order map entries by number of overlaps per bioType pair
        List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(noOfOverlapsPerPair.entrySet());
        // Sorts by count, largest first, so the page lists the plots of the most common biotype
        // pairs first. Pairs with equal counts come in no set order.
        Collections.sort(sortedEntries, (e1, e2) -> e2.getValue().compareTo(e1.getValue()));
        // If exportPlots ran more than once, a pair has several files here and all of them are
        // listed.
        sortedEntries.stream().forEach(e -> files.addAll(plotsToPairs.get(e.getKey())));

        HTMLWriter.createPlotOverview(files, Config.getPathOutput() + "overlappingGenes.html");
    }


    public void exportTSV() {
        StringBuilder exportAsTable = new StringBuilder();
        // Header lines begin with '#', and each of the three tables starts with its own label and
        // column header line.
        exportAsTable.append("# This file shows three tables of all overlapping genes inside: ")
                .append(this.an.getSource()).append("\n");
        exportAsTable.append("# Table (i) shows overlapping genes disregarding their strand (+ or -)\n");
        exportAsTable.append("# Table (ii) shows overlapping genes only on the same strand\n");
        exportAsTable.append("# Table (iii) shows overlapping genes only on different strand\n");
        exportAsTable.append("\n");
        exportAsTable.append("\n(i) Overlapping Genes disregarding their strand:\n");
        exportAsTable.append("geneid1\tgeneid2\tstrand1\tstrand2\t" +
                "biotype1\tbiotype2\tnum_overlapping_bases\n");
        overlappingGenesDisrStrand.stream().forEach((go) -> {
            exportAsTable.append(go.toTSV());
        });

        exportAsTable.append("\n(ii) Overlapping Genes on same strand:\n");
        exportAsTable.append("geneid1\tgeneid2\tstrand1\tstrand2\t" +
                "biotype1\tbiotype2\tnum_overlapping_bases\n");
        overlappingGenesSameStrand.stream().forEach((go) -> {
            exportAsTable.append(go.toTSV());
        });

        exportAsTable.append("\n(iii) Overlapping Genes on differend strand:\n");
        exportAsTable.append("geneid1\tgeneid2\tstrand1\tstrand2\t" +
                "biotype1\tbiotype2\tnum_overlapping_bases\n");
        overlappingGenesDiffStrand.stream().forEach((go) -> {
            exportAsTable.append(go.toTSV());
        });

        // The table is built fully in memory first and written in one call. A write failure is
        // only printed, so export goes on with the next format.
        try {
            Utils.writeFile(Config.getPathOutput() + an.getSourceName() + ".overlaps.tsv",
                    exportAsTable.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void exportPlots() {
        // Makes one plot per biotype pair found in any strand view. The same and different strand
        // maps hold only some of these pairs, since each keys a pair only once it has an overlap
        // of that kind.
        overlapsByBiotypesDisrStrand.entrySet().stream()
                .map(entry -> entry.getKey())
                .map(key -> {
                    // Each plot shows the distribution of per-gene overlap counts for one pair,
                    // from the maps analyze filled.
                    CDFPlot plotter = new CDFPlot("# of genes", "# of overlaps", an.getSourceName() + "_" + key);
                    List<Integer> overlapsDisr = new LinkedList<>();
                    List<Integer> overlapsSame = new LinkedList<>();
                    List<Integer> overlapsDiff = new LinkedList<>();
                    overlapsDisr.addAll(overlapsByBiotypesDisrStrand.get(key).values());
                    // When a pair never overlaps on the same strand, the lookup has no map and
                    // calling values on it throws. The catch leaves that series empty, and the
                    // different strand lookup below is handled the same way.
                    try {
                        overlapsSame.addAll(overlapsByBiotypesSameStrand.get(key).values());
                    } catch (NullPointerException e) {
                        // do nothing
                    }
                    try {
                        overlapsDiff.addAll(overlapsByBiotypesDiffStrand.get(key).values());
                    } catch (NullPointerException e) {
                        // do nothing
                    }
                    plotter.addValues("(i) disregarding strand", overlapsDisr);
                    plotter.addValues("(ii) only same strand", overlapsSame);
                    plotter.addValues("(iii) only different strand", overlapsDiff);
                    // The file is named from the source name and pair key. The step below builds
                    // the same path again, so the two expressions must stay identical or the HTML
                    // page will link to files that were never written.
                    plotter.plot(new File(Config.getPathOutput() + this.an.getSourceName() + "_" + key + ".png"));
                    return key;
                }).forEach((key) -> {
                	// Appends rather than replaces, so calling exportPlots again for the same pair
                	// adds another entry for the same path.
                	File f = new File(Config.getPathOutput() + this.an.getSourceName() + "_" + key + ".png");
                	if (!plotsToPairs.containsKey(key)) {
                		plotsToPairs.put(key, new LinkedList<>());
                	}
                	LinkedList<File> plots = plotsToPairs.get(key);
                	plots.add(f);
                });

        // Releases the annotation and all per-strand results once the plots are written.
        // exportTSV, exportPlots and analyze cannot run again until addAnnotation sets new data;
        // noOfOverlapsPerPair and plotsToPairs are kept for exportHTML.
        this.overlappingGenesDisrStrand = null;
        this.overlappingGenesSameStrand = null;
        this.overlappingGenesDiffStrand = null;
        this.overlapsByBiotypesDisrStrand = null;
        this.overlapsByBiotypesSameStrand = null;
        this.overlapsByBiotypesDiffStrand = null;
        this.an = null;
    }

    @Override
    public void analyze(String annotMap) {
    }
}
