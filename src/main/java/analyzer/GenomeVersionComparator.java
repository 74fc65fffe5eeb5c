/*
 * Compares two genome annotations gene by gene and plots how the matched genes differ.
 * addAnnotation keeps the first two annotations it receives and ignores any later ones. analyze
 * pairs genes by identical id and fills four lists of differences: position shift, length,
 * transcript count and coding transcript count. export reads those lists, so analyze must run
 * after both annotations are added and before export. analyze drops both annotation references
 * when it finishes, so the annotations are not held after the differences are computed.
 */
package analyzer;

import genomic.Gene;
import genomic.annotation.GenomeAnnotation;

import helper.Config;
import helper.HTMLWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import plotter.CDFPlot;

public class GenomeVersionComparator implements Analyzer {

    /**
     * Slot 0 and slot 1 of sources hold the source names of these two annotations, in the order
     * they were added, for the plot titles.
     */
    private GenomeAnnotation annotOne, annotTwo;
    private final ArrayList<String> sources = new ArrayList<>(2);
    /**
     * Kept as fields rather than locals because the forEach lambdas in analyze increment them, and
     * lambdas cannot reassign local variables.
     */
    private int count, changedChromosomeCount;
    private LinkedList<Integer> chromosomalDistance, geneLengthDiff, transcriptCountDiff, cdsCountDiff;

    @Override
    public void addAnnotation(GenomeAnnotation ga) {
        if (annotOne == null) {
            annotOne = ga;
            sources.add(0, annotOne.getSourceName());
        } else if (annotTwo == null) {
            annotTwo = ga;
            sources.add(1, annotTwo.getSourceName());
        }
    }

    @Override
    public void analyze() {
        changedChromosomeCount = 0;
        chromosomalDistance = new LinkedList<>();
        geneLengthDiff = new LinkedList<>();
        transcriptCountDiff = new LinkedList<>();
        cdsCountDiff = new LinkedList<>();
        count = 0;
        List<Gene> annotTwoList = annotTwo.getGenesFuzzy('.');
        annotOne.getGenesFuzzy('.').forEach((g1) -> {
            count++;
            String key1 = g1.getId();
            // Every second-version gene with the same id is collected, so a duplicated id yields
            // one difference entry per match.
            List<Gene> g2list = annotTwoList.stream().filter(g2 -> g2.getId().equals(key1)).collect(Collectors.toList());
            if (g2list.size() > 0) {
                g2list.forEach(g2 -> {
                    // A gene that moved to another sequence only increments
                    // changedChromosomeCount, and no distance is recorded for it; the other three
                    // differences are still added.
                    if (!g1.getSeqname().equals(g2.getSeqname())) {
                        changedChromosomeCount++;
                    } else {
                        // The shift is the smaller of the start and stop offsets: for 100–500
                        // against 110–480 it is min(10, 20) = 10.
                        chromosomalDistance.add(Math.min(Math.abs(g1.getStart() - g2.getStart()), Math.abs(g1.getStop() - g2.getStop())));
                    }
                    // Lengths count both ends: 100–500 is 401 bp and 110–480 is 371 bp, which
                    // gives a difference of 30.
                    geneLengthDiff.add(Math.abs(g1.getStop() - g1.getStart() + 1 - (g2.getStop() - g2.getStart() + 1)));
                    transcriptCountDiff.add(Math.abs(g1.getTranscripts().size() - g2.getTranscripts().size()));
                    // Only transcripts whose CDS is not null are counted on each side before the
                    // absolute difference is taken.
                    cdsCountDiff.add((int) Math.abs(g1.getTranscripts().stream().filter(t -> t.getCDS() != null).count() - g2.getTranscripts().stream().filter(t -> t.getCDS() != null).count()));
                });

            }
            // Prints progress every 1000 genes, measured against the size of getGenes(): 2000 of
            // 8000 prints 25%.
            if (count % 1000 == 0) {
                System.out.println((Math.round(count * 100d / annotOne.getGenes().size())) + "%");
            }
        });
        System.out.println(changedChromosomeCount);
        annotOne = null;
        annotTwo = null;
    }

    @Override
    public void analyze(String annotMap) {
    }

    @Override
    public void export(Format f) {
        switch (f) {
            case PLOTS : {
                exportPlots(Config.getPathOutput());
                break;
            }
            case HTML : {
                // HTML puts the images in the temporary path and only the overview page in the
                // output path, whereas ALL writes both to the output path.
                HTMLWriter.createPlotOverview(exportPlots(Config.getPathTmp()), Config.getPathOutput() + "genomeVersionComparator.html");
                break;
            }
            case ALL : {
                HTMLWriter.createPlotOverview(exportPlots(Config.getPathOutput()), Config.getPathOutput() + "genomeVersionComparator.html");
                break;
            }
        }
    }

    /**
     * path is used as a plain prefix, so it must end with a separator, and the three files are
     * returned in plotting order.
     */
    private List<File> exportPlots(String path) {
        LinkedList<File> outFiles = new LinkedList<>();
        File f1 = new File(path + "chrdist.png");
        outFiles.add(f1);
        CDFPlot cdf1 = new CDFPlot("Number of genes", "chromosomal distance (bp)", sources.get(0) + " vs " + sources.get(1), false, true);
        cdf1.addValues("chromosomal distance", chromosomalDistance);
        cdf1.plot(f1);
        File f2 = new File(path + "glengthdiff.png");
        outFiles.add(f2);
        CDFPlot cdf2 = new CDFPlot("Number of genes", "gene length difference (bp)", sources.get(0) + " vs " + sources.get(1), false, true);
        cdf2.addValues("gene length difference", geneLengthDiff);
        cdf2.plot(f2);
        File f3 = new File(path + "andiff.png");
        outFiles.add(f3);
        CDFPlot cdf3 = new CDFPlot("Number of genes", "transcript count difference", sources.get(0) + " vs " + sources.get(1), false, true);
        cdf3.addValues("transcript count difference", transcriptCountDiff);
        // The third plot holds two series, so transcript and CDS count differences share one
        // chart.
        cdf3.addValues("CDS count difference", cdsCountDiff);
        cdf3.plot(f3);
        return outFiles;
    }
}
