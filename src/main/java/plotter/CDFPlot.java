/*
 * Collects several numeric series and renders them as overlaid step curves of their sorted values,
 * either as an R script or directly with JFreeChart. addValues sorts each series, then uses the
 * useJFree flag passed to the constructor to choose what it keeps. It stores either the raw list
 * for generateJFreeChart, or a comma-joined string plus running axis maxima for generateCommand.
 * Each output method reads only its own map, so the method called must match the flag chosen at
 * construction.
 */
package plotter;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CDFPlot extends Plot {

    Map<String, List<? extends Number>> valuesRaw;
    Map<String, String> values;
    /**
     * Largest value over all series added so far, used for the R y-axis range.
     */
    double maxY = 0;
    /**
     * Length of the longest series so far, used for the R x-axis range because x is the position
     * in the sorted list.
     */
    double maxX = 0;
    boolean xlog;
    boolean ylog;

    public CDFPlot(String x, String y, String t) {
        this(x, y, t, false, false);
    }

    public CDFPlot(String x, String y, String t, boolean xlog, boolean ylog) {
        this(x, y, t, xlog, ylog, false);
    }

    public CDFPlot(String x, String y, String t, boolean xlog, boolean ylog, boolean useJFree) {
        super(x, y, t, useJFree);
        this.xlog = xlog;
        this.ylog = ylog;
        values = new THashMap<>();
        valuesRaw = new THashMap<>();
    }

    private static String rString(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private String getLogString() {
        if (xlog || ylog) {
            return "log='" + (xlog ? "x" : "") + (ylog ? "y" : "") + "', ";
        }
        return "";
    }

    public void addValues(String identifier, List<? extends Number> v) {
        // Keeps only the text after the last '/', so "/data/a.gtf" becomes "a.gtf"; two paths with
        // the same file name share one key, and the later series replaces the earlier one.
        identifier = identifier.contains("/") ? identifier.substring(identifier.lastIndexOf("/") + 1) : identifier;
        if (!v.isEmpty()) {
            // Sorts the caller's list in place, which makes the plotted sequence a rising step
            // curve; an empty list is skipped entirely and adds no legend entry.
            Collections.sort((List) v);
            if (useJFree) {
                valuesRaw.put(identifier, v);
            } else {
                StringBuilder valueBuilder = new StringBuilder();

                v.stream().forEach((value) -> {
                    valueBuilder.append(",").append((value == null) ? 0 : value);
                    maxY = Math.max(maxY, value.doubleValue());
                });
                // For input [5, 1, 3] the stored string is "1,3,5", maxY becomes at least 5 and
                // maxX at least 3.
                maxX = Math.max(maxX, v.size());
                values.put(identifier, valueBuilder.substring(1));
            }
        }
    }

    public String getLegendString() {
        StringBuilder sb = new StringBuilder();
        // Walks the keys in the same order as generateCommand, so legend entry k matches colour
        // rainbow(n)[k]; substring(1) needs at least one series.
        values.keySet().forEach(key -> {
            sb.append(",'").append(rString(key)).append("'");
        });
        return sb.substring(1);
    }

    public String getLegendStringWidth() {
        StringBuilder sb = new StringBuilder();
        values.keySet().forEach(key -> {
            sb.append(",1");
        });
        return sb.substring(1);
    }

    @Override
    public String generateCommand(File file) {
        // With no series, this returns before the legend helpers, whose substring(1) would fail on
        // an empty map.
        if (values.isEmpty()) {
            return "";
        }
        StringBuilder command = new StringBuilder();

        command.append("png(file='").append(file.getAbsolutePath().replaceAll("\\\\", "/")).append("',units='in', width=11, height=8.5, res=300);");
        int count = 0;
        Iterator<Map.Entry<String, String>> i = values.entrySet().iterator();
        Map.Entry<String, String> e = i.next();
        command.append("values<-c(").append(e.getValue()).append(");");
        // The first series is drawn with plot(), which opens the axes using the maxima over all
        // series so that later curves fit; range(1:maxX) spans 1 to maxX.
        command.append("plot(ylim=range(1:").append(maxY).append("), xlim=range(1:").append(maxX).append("), values, ").append(getLogString()).append("type='s', main='").append(rString(title)).append("', xlab='").append(rString(xlab)).append("', ylab='").append(rString(ylab)).append("', col=rainbow(").append(values.size()).append(")[").append(count + 1).append("]);");
        count++;
        while (i.hasNext()) {
            e = i.next();
            command.append("values<-c(").append(e.getValue()).append(");");
            // Later series are added with lines() on the same axes, each with the next rainbow
            // colour.
            command.append("lines(values, type='s', main='").append(rString(title)).append("', xlab='").append(rString(xlab)).append("', ylab='").append(rString(ylab)).append("', col=rainbow(").append(values.size()).append(")[").append(count + 1).append("]);");
            count++;
        }
        command.append("legend<-c(").append(getLegendString()).append(");");
        command.append("legend(x='topleft', legend, lty=c(").append(getLegendStringWidth()).append("), col=rainbow(").append(values.size()).append("));");
        command.append("dev.off();");
        return command.toString();
    }

    @Override
    public void generateJFreeChart(File file) {
        if (valuesRaw.isEmpty()) {
            return;
        }
        XYSeriesCollection data = new XYSeriesCollection();
        XYSeries dataSet;

        Iterator<Map.Entry<String, List<? extends Number>>> i = valuesRaw.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, List<? extends Number>> e = i.next();

            // Auto-sorting is off and duplicates are allowed, so each sorted value keeps its index
            // as x: [1, 3, 5] becomes (0,1), (1,3), (2,5).
            dataSet = new XYSeries(e.getKey(), false, true);
            int count = 0;
            for (Number y : e.getValue()) {
                dataSet.add(count, y);
                count++;
            }
            data.addSeries(dataSet);
        }
        JFreeChart chart = ChartFactory.createXYStepChart(title, xlab, xlab, data, PlotOrientation.VERTICAL, true, false, false);
        XYPlot plot = (XYPlot) chart.getPlot();

        // The axes built by the chart factory are replaced here so that a log scale can be chosen
        // for each axis.
        if (xlog) {
            plot.setDomainAxis(new LogAxis(xlab));
        } else {
            plot.setDomainAxis(new NumberAxis(xlab));
        }
        if (ylog) {
            plot.setRangeAxis(new LogAxis(ylab));
        } else {
            plot.setRangeAxis(new NumberAxis(ylab));
        }
        plot.getDomainAxis().setAutoRange(true);
        plot.getRangeAxis().setAutoRange(true);
        try {
            // Output is a fixed 1100 by 850 pixel PNG; a write failure is raised.
            ChartUtilities.saveChartAsPNG(file, chart, 1100, 850);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

}
