/*
 * For each tissue, finds the consistent introns that overlap another consistent intron on the same
 * sequence. analyze runs the consistency analyzer first if needed, then parses each key back into
 * a region and groups the regions by sequence name. Each group is sorted and swept so that only
 * overlapping regions are kept. plot draws a CDF of the per-sequence overlap counts, one series
 * per tissue, and saves the plot command next to the image.
 */
package analyzer;

import com.google.common.io.Files;

import genomic.GenomicRegion;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import plotter.CDFPlot;

public class IntronOverlapAnalyzer {

    private final IntronConsistencyAnalyzer ica;
    private List<Map<String, List<GenomicRegion>>> introns;
    private boolean analyzed;

    public IntronOverlapAnalyzer(IntronConsistencyAnalyzer ica) {
        this.ica = ica;
        analyzed = false;
    }

    public void analyze() {
        introns = Collections.synchronizedList(new LinkedList<>());
        if (!ica.isAnalyzed()) {
            ica.analyze();
        }
        ica.getTissues().forEach(t -> {
            Map<String, List<GenomicRegion>> tissueMap = new THashMap<>();
            ica.getConsistentIntrons(t).forEach(i -> {
                // Keys have the form "seqname:start:stop", as built by the consistency analyzer.
                String[] data = StringUtils.split(i, ':');
                if (!tissueMap.containsKey(data[0])) {
                    tissueMap.put(data[0], new LinkedList<>());
                }
                tissueMap.get(data[0]).add(new GenomicRegion(data[0], Integer.parseInt(data[1]), Integer.parseInt(data[2]), true));
            });
            introns.add(tissueMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> {
                Set<GenomicRegion> set = new THashSet<>();
                List<GenomicRegion> list = e.getValue();
                // The sweep below stops at the first successor that does not overlap, so it
                // depends on the list being in this sorted order.
                Collections.sort(list);
                GenomicRegion gr, gr2;
                // Each pass removes the head and pairs it with the following regions while their
                // start is at or before the head's stop. For 100–200, 150–300 and 250–400, the
                // first pass keeps 100–200 and 150–300 and stops at 250 > 200; the next pass adds
                // 250–400. The set ensures a region added several times appears once.
                while (list.size() > 1) {
                    gr = list.remove(0);
                    for (Iterator<GenomicRegion> it = list.iterator(); it.hasNext();) {
                        gr2 = it.next();
                        // The sequence names always match here, because each group was filled by
                        // its own sequence name.
                        if (gr2.getStart() <= gr.getStop() && gr.getSeqname().equals(gr2.getSeqname())) {
                            set.add(gr);
                            set.add(gr2);
                        } else {
                            break;
                        }
                    }
                }
                return new ArrayList<>(set);
            })));
        });
        analyzed = true;
    }

    public boolean isAnalyzed() {
        return analyzed;
    }

    public IntronConsistencyAnalyzer getICA() {
        return ica;
    }

    public int getTissueCount() {
        return introns.size();
    }

    public List<Map<String, List<GenomicRegion>>> getTissues() {
        return introns;
    }

    public Map<String, List<GenomicRegion>> getIntrons(int index) {
        return introns.get(index);
    }

    public List<TIntObjectMap<TIntObjectMap<String>>> getRawData() {
        return ica.getRawData();
    }

    public TIntObjectMap<String> getRawData(int tissue, int replicate) {
        return ica.getRawData(tissue, replicate);
    }

    public void plot(File output) throws IOException {
        CDFPlot cdf = new CDFPlot("Gene count", "Overlapping intron count", "Intron overlap distribution", false, true);
        introns.forEach((count) -> {
            // Series are labelled by position: the first tissue is "Kidney" and every later one is
            // "Thyroid". Each value is one sequence's overlap count, and zeros are dropped.
            cdf.addValues(introns.indexOf(count) == 0 ? "Kidney" : "Thyroid", count.values().stream().map(v -> v.size()).filter(i -> i > 0).collect(Collectors.toList()));
        });
        // The plot command is written to the output path with ".txt" appended.
        Files.write(cdf.generateCommand(output), new File(output + ".txt"), Charset.defaultCharset());
        cdf.plot(output);
    }
}
