package analyzer;

import genomic.Gene;
import genomic.Intron;
import genomic.annotation.GenomeAnnotation;

import helper.Config;
import helper.HTMLWriter;
import helper.MinMax;
import helper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import plotter.CDFPlot;

/**
 * Finds exon skipping events: an intron of one transcript (the skipping intron) that other
 * transcripts of the gene split into several introns, so that their exons in between are skipped.
 */
public class ExonSkippingAnalyzer implements Analyzer {

    private static final String HEADER = "id\tsymbol\tchr\tstrand\tnprots\tsv\twt\tsv_prots\twt_prots"
            + "\tmin_skipped_exon\tmax_skipped_exon\tmin_skipped_bases\tmax_skipped_bases\n";

    private GenomeAnnotation an;
    /**
     * TSV rows of the last analyzed annotation.
     */
    private final List<String> rows = new LinkedList<>();
    /**
     * Per GTF name, the most exons and bases skipped in each event.
     */
    private final Map<String, List<Integer>> skippedExons = new LinkedHashMap<>();
    private final Map<String, List<Integer>> skippedBases = new LinkedHashMap<>();

    @Override
    public void addAnnotation(GenomeAnnotation ga) {
        an = ga;
    }

    @Override
    public void analyze() {
        rows.clear();
        List<Integer> exons = new LinkedList<>();
        List<Integer> bases = new LinkedList<>();
        for (Gene g : an.getGenes()) {
            // keyed by id: transcripts with the same bounds are equal regions
            Map<String, List<Intron>> introns = new LinkedHashMap<>();
            g.getTranscriptsSorted().forEach(t -> introns.put(t.getId(), t.getIntrons()));
            Set<String> seen = new HashSet<>();
            introns.forEach((t, tIntrons) -> tIntrons.forEach(sv -> {
                if (!seen.add(sv.getStart() + ":" + sv.getStop())) {
                    return;
                }
                List<String> svTrans = new LinkedList<>();
                List<String> wtTrans = new LinkedList<>();
                Set<String> wtIntrons = new TreeSet<>();
                MinMax[] skipped = new MinMax[2];
                introns.forEach((o, oIntrons) -> {
                    if (oIntrons.stream().anyMatch(i -> i.getStart() == sv.getStart() && i.getStop() == sv.getStop())) {
                        svTrans.add(o);
                    } else if (oIntrons.stream().anyMatch(i -> i.getStart() == sv.getStart())
                            && oIntrons.stream().anyMatch(i -> i.getStop() == sv.getStop())) {
                        List<Intron> inside = oIntrons.stream()
                                .filter(i -> i.getStart() >= sv.getStart() && i.getStop() <= sv.getStop())
                                .collect(Collectors.toList());
                        wtTrans.add(o);
                        inside.forEach(i -> wtIntrons.add(i.getStart() + ":" + i.getStop()));
                        // the exons between the inner introns, and their bases
                        int exonCount = inside.size() - 1;
                        int baseCount = sv.getSize() - inside.stream().mapToInt(Intron::getSize).sum();
                        if (skipped[0] == null) {
                            skipped[0] = new MinMax(exonCount);
                            skipped[1] = new MinMax(baseCount);
                        } else {
                            skipped[0].add(exonCount);
                            skipped[1].add(baseCount);
                        }
                    }
                });
                if (wtTrans.isEmpty()) {
                    return;
                }
                rows.add(String.join("\t", g.getId(), String.valueOf(g.getAttribute("gene_name")), g.getSeqname(),
                        g.getStrand() ? "+" : "-", String.valueOf(g.getNumOfTrans()), sv.getStart() + ":" + sv.getStop(),
                        String.join("|", wtIntrons), String.join("|", svTrans), String.join("|", wtTrans),
                        String.valueOf(skipped[0].getMin()), String.valueOf(skipped[0].getMax()),
                        String.valueOf(skipped[1].getMin()), String.valueOf(skipped[1].getMax())) + "\n");
                exons.add(skipped[0].getMax());
                bases.add(skipped[1].getMax());
            }));
        }
        skippedExons.put(an.getSourceName(), exons);
        skippedBases.put(an.getSourceName(), bases);
    }

    @Override
    public void analyze(String annotMap) {
        analyze();
    }

    @Override
    public void export(Format f) {
        switch (f) {
            case TSV:
                exportTSV();
                break;
            case PLOTS:
                exportPlots(Config.getPathOutput());
                break;
            case HTML:
                HTMLWriter.createPlotOverview(exportPlots(Config.getPathTmp()), Config.getPathOutput() + "exonSkipping.html");
                break;
            case ALL:
                exportTSV();
                HTMLWriter.createPlotOverview(exportPlots(Config.getPathOutput()), Config.getPathOutput() + "exonSkipping.html");
                break;
        }
    }

    private void exportTSV() {
        try {
            Utils.writeFile(Config.getPathOutput() + an.getSourceName() + "_exonskipping.tsv", HEADER + String.join("", rows));
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    private List<File> exportPlots(String path) {
        List<File> outFiles = new LinkedList<>();
        File f1 = new File(path + "skippedexons.png");
        outFiles.add(f1);
        CDFPlot exonPlot = new CDFPlot("Number of events", "Skipped exons", "Exon skipping");
        skippedExons.forEach((k, v) -> exonPlot.addValues(k, v));
        exonPlot.plot(f1);
        File f2 = new File(path + "skippedbases.png");
        outFiles.add(f2);
        CDFPlot basePlot = new CDFPlot("Number of events", "Skipped bases", "Exon skipping");
        skippedBases.forEach((k, v) -> basePlot.addValues(k, v));
        basePlot.plot(f2);
        return outFiles;
    }
}
