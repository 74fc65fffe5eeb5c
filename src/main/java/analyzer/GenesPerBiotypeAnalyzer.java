/*
 * Counts genes per biotype for each added genome annotation under a display name, then exports the
 * counts as a tab-separated table and as one bar plot per biotype. Calls run in this order:
 * addAnnotation, then analyze, repeated for each GTF, and export last. The biotype totals over all
 * annotations are computed once, on the first export, and cached. Annotations analyzed after that
 * are missing from the totals, from the table columns and from the set of plotted biotypes.
 */
package analyzer;

import genomic.Gene;
import genomic.annotation.GenomeAnnotation;

import helper.Config;
import helper.HTMLWriter;
import helper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import parser.AnnotMapParser;

import plotter.BarPlot;

public class GenesPerBiotypeAnalyzer implements Analyzer {

    /**
     * Display name to (biotype to gene count); analyzing a second annotation under the same name
     * replaces the first.
     */
    private final HashMap<String, HashMap<String, Integer>> genesPerBiotype = new HashMap<>();
    private HashMap<String, String> fileToNameMap = null;
    /**
     * Biotype totals in descending order; the LinkedHashMap keeps that order, which fixes the
     * table column order and the plot order.
     */
    private Map<String, Integer> totalGPBsorted = null;
    
    private GenomeAnnotation an = null;
    private File gtfFile = null;

    @Override
    public void addAnnotation(GenomeAnnotation ga){
        // Must run before analyze, which reads both fields and would throw a NullPointerException
        // on null.
        an = ga;
        gtfFile = an.getSource();
    }

    @Override
    public void analyze() {
        analyze(null);
    }

    @Override
    public void export(Format f) {
        try {
            // TSV writes only the table, PLOTS only the PNGs, HTML adds an overview page, and ALL
            // does the table plus PNGs and page; an IOException is printed, not rethrown.
            switch (f) {
                case TSV:
                    exportAsTable(Config.getPathOutput());
                    break;
                case PLOTS:
                    exportAsPlotPerBiotype(Config.getPathOutput(), false);
                    break;
                case HTML:
                    exportAsPlotPerBiotype(Config.getPathOutput(), true);
                    break;
                case ALL:
                    exportAsTable(Config.getPathOutput());
                    exportAsPlotPerBiotype(Config.getPathOutput(), true);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    @Override
    public void analyze(String annotMap) {
        // The name comes from the annotation-map file when one is given; otherwise the GTF file
        // name is used.
        String name;
        if (annotMap == null) {
            name = gtfFile.getName();
        } else {
            if (fileToNameMap == null) {
                try {
                    // Parsed only once and reused for later calls; a parse error leaves it null.
                    fileToNameMap = AnnotMapParser.parse(annotMap);
                } catch (IOException e) {
                    System.err.println(e);
                }
            }
            // Without a readable map the GTF file name is the label; a GTF file missing from the
            // map gets null as its name.
            name = fileToNameMap == null ? gtfFile.getName() : fileToNameMap.get(gtfFile.getName());
        }

        HashMap<String, Integer> gpb = new HashMap<>();

        Collection<Gene> genes = an.getGenes();
        // For example, biotypes protein_coding, lncRNA, protein_coding give {protein_coding=2,
        // lncRNA=1}; a null biotype is counted under the null key.
        genes.stream()
                .map(g -> g.getBiotype())
                .forEach(biotype -> {
                    int i = 1;
                    if (gpb.containsKey(biotype)) {
                        i += gpb.get(biotype);
                    }
                    gpb.put(biotype, i);
                });
        genesPerBiotype.put(name, gpb);

    }

    public HashMap<String, HashMap<String, Integer>> getGenesPerBiotype() {
        return this.genesPerBiotype;
    }

    public void setTotalGPBsorted() {

        // Computed only once; later analyze calls leave the cached totals unchanged.
        if (totalGPBsorted == null) {
            Map<String, Integer> totalGPB = new HashMap<>();
            genesPerBiotype.values().stream().forEach(gpb -> {
                gpb.entrySet().stream()
                        .forEach(entry -> {
                            String key = entry.getKey();
                            int value = entry.getValue();
                            if (totalGPB.containsKey(key)) {
                                int newValue = totalGPB.get(key) + value;
                                totalGPB.put(key, newValue);
                            } else {
                                totalGPB.put(key, value);
                            }
                        });
            });

            // Ties keep HashMap iteration order; the merge function never runs because the entry
            // keys are already unique.
            totalGPBsorted = totalGPB.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                            (e1, e2) -> e2, LinkedHashMap::new));

        }
    }

    public void exportAsPlotPerBiotype(String path, boolean html) throws IOException {

        if (totalGPBsorted == null) {
            setTotalGPBsorted();
        }

        ArrayList<String> files = new ArrayList<>();

        // For each biotype, one bar per annotation name, with 0 where that annotation lacks the
        // biotype; names and counts are filled in the same pass, so their indexes match.
        totalGPBsorted.entrySet().stream().forEach((entry) -> {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<Integer> counts = new ArrayList<>();
            genesPerBiotype.entrySet().stream()
                    .map(gpb -> {
                        names.add(gpb.getKey());
                        return gpb.getValue().get(entry.getKey()) == null ? 0
                                : gpb.getValue().get(entry.getKey());
                    })
                    .forEach(count -> counts.add(count));

            int number = entry.getValue() == null ? 0
                    : entry.getValue();

            BarPlot plotter = new BarPlot("GTF name",
                    "Number of genes",
                    entry.getKey() + " genes per GTF File "
                    + "(Total: " + number + ")",
                    names, counts);

            String file = path + "/" + entry.getKey() + "_perGTFFiles.png";
            files.add(file);

            plotter.plot(new File(file));
        });

        if (html) {
            HTMLWriter.createPlotOverview(files.stream().map((s) -> new File(s)).collect(Collectors.toList()), path + "/genetypes.html");
        }

    }

    /**
     * Writes an HTML page showing each given path as a full-width image, to the same
     * genetypes.html name used by exportAsPlotPerBiotype.
     */
    public void generateHtmlOfBarplots(String path, ArrayList<String> pathToPlots) throws IOException {

        StringBuilder sb = new StringBuilder();

        //html head    
        sb.append("<html>"
                + "<head><title>Genes Per Biotype Plots</title></head>");

        //html body
        sb.append("<body><div style='width:800px; margin:0 auto;'>");

        pathToPlots.stream()
                .forEach(s -> sb.append("<img src='").append(s).append("' width='100%'>"));

        sb.append("</div></body></html>");

        Utils.writeFile(path + "/genetypes.html", sb.toString());

    }

    /**
     * Writes a header row of biotypes in total order, then one row per annotation name with its
     * counts in that order (0 when missing), then a Total row.
     */
    public void exportAsTable(String path) throws IOException {

        if (totalGPBsorted == null) {
            setTotalGPBsorted();
        }

        StringBuilder exportAsTable = new StringBuilder();

        totalGPBsorted.entrySet().stream()
                .forEach(entry -> exportAsTable.append("\t").append(entry.getKey()));
        exportAsTable.append("\n");

        // This sequential stream passes each element through every stage before the next element
        // starts, so each row gets its name, then its counts, then its newline.
        genesPerBiotype.entrySet().stream()
                .map(gpb -> {
                    exportAsTable.append(gpb.getKey());
                    return gpb;
                })
                .map(gpb -> {
                    totalGPBsorted.entrySet().stream()
                            .map(entry -> gpb.getValue().get(entry.getKey()) == null ? 0
                            : gpb.getValue().get(entry.getKey()))
                            .forEach(number -> exportAsTable.append("\t").append(number));
                    return gpb;
                })
                .forEach(item -> exportAsTable.append("\n"));

        exportAsTable.append("Total");
        totalGPBsorted.entrySet().stream()
                .forEach(entry -> exportAsTable.append("\t").append(entry.getValue()));

        Utils.writeFile(path + "/gentypes.txt", exportAsTable.toString());
    }
    
}
