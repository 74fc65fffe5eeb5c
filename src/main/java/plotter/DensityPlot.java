/*
 * Turns numeric series into frequency curves by counting how often each value occurs, and draws
 * the counts as lines in an R script. addValues counts each series over whole-number steps from
 * minX to maxX and records that x range for the series. generateCommand plots the first series and
 * overlays the rest with lines(), in the same map order as the legend. generateJFreeChart throws
 * UnsupportedOperationException, so only the R output produces a chart.
 */
package plotter;

import gnu.trove.map.hash.TDoubleIntHashMap;
import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DensityPlot extends Plot {

    Map<String, List<? extends Number>> valuesRaw;
    Map<String, String> values;
    /**
     * The x values, minX:maxX, that each series' counts belong to.
     */
    Map<String, String> xValues = new THashMap<>();
    /**
     * maxY is the highest single count, and minX and maxX bound the values; all three are kept
     * across every series added and are never reset.
     */
    double maxY = 0;
    double maxX = 0;
    /**
     * Starting at Integer.MAX_VALUE lets any ordinary first value replace it.
     */
    double minX = Integer.MAX_VALUE;
    boolean xlog;
    boolean ylog;

    public DensityPlot(String x, String y, String t) {
        this(x, y, t, false, false);
    }

    public DensityPlot(String x, String y, String t, boolean xlog, boolean ylog) {
        this(x, y, t, xlog, ylog, false);
    }

    public DensityPlot(String x, String y, String t, boolean xlog, boolean ylog, boolean useJFree) {
        super(x, y, t, useJFree);
        this.xlog = xlog;
        this.ylog = ylog;
        values = new THashMap<>();
        valuesRaw = new THashMap<>();

    }

    static String rString(String s) {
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
        // Only the text after the last '/' is kept, so equal file names in different folders share
        // one entry.
        identifier = identifier.contains("/") ? identifier.substring(identifier.lastIndexOf("/") + 1) : identifier;
        if (!v.isEmpty()) {
            if (useJFree) {
                valuesRaw.put(identifier, v);
            } else {
                StringBuilder valueBuilder = new StringBuilder();
                TDoubleIntHashMap map = new TDoubleIntHashMap();

                v.stream().forEach((value) -> {
                    // A value seen for the first time counts 1. For 2, 3, 3, 5 the map ends as
                    // 2→1, 3→2, 5→1, and maxY becomes at least 2.
                    int count = 1 + (map.containsKey(value.doubleValue()) ? map.get(value.doubleValue()) : 0);
                    map.put(value.doubleValue(), count);
                    maxY = Math.max(maxY, count);
                    maxX = Math.max(maxX, value.doubleValue());
                    minX = Math.min(minX, value.doubleValue());
                });

                // Steps in units of 1 from minX, so only whole-number offsets from minX are looked
                // up. maxX itself is included: for values 2, 3, 3, 5 the output is "1,2,0,1".
                for (double x = minX; x <= maxX; x++) {
                    valueBuilder.append(",").append(map.containsKey(x) ? map.get(x) : 0);
                }
                values.put(identifier, valueBuilder.substring(1));
                // Because minX and maxX are shared, a later series is counted over the range
                // widened by earlier ones. After 2, 3, 3, 5, the series 4, 4 gives "0,0,2,0" with
                // range "2.0:5.0". In R, 2.0:5.0 yields four x values, one for each count.
                xValues.put(identifier, minX + ":" + maxX);
            }
        }
    }

    public String getLegendString() {
        StringBuilder sb = new StringBuilder();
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
        if (values.isEmpty()) {
            return "";
        }
        StringBuilder command = new StringBuilder();

        command.append("png(file='").append(file.getAbsolutePath().replaceAll("\\\\", "/")).append("',units='in', width=11, height=8.5, res=300);");
        int count = 0;
        Iterator<Map.Entry<String, String>> i = values.entrySet().iterator();
        // A raw Map.Entry makes getKey and getValue return Object; append and the xValues lookup
        // accept that.
        Map.Entry e = i.next();
        command.append("values<-c(").append(e.getValue()).append(");");
        // The counts are drawn at the x values they were counted for.
        command.append("plot(").append(xValues.get(e.getKey())).append(", ylim=range(1:").append(maxY).append("), xlim=range(").append(minX).append(":").append(maxX).append("), values, ").append(getLogString()).append("type='l', main='").append(rString(title)).append("', xlab='").append(rString(xlab)).append("', ylab='").append(rString(ylab)).append("', col=rainbow(").append(values.size()).append(")[").append(count + 1).append("]);");
        count++;
        while (i.hasNext()) {
            e = i.next();
            command.append("values<-c(").append(e.getValue()).append(");");
            // Each later series is drawn at its own recorded x range, on the axes set by the first
            // plot() call.
            command.append("lines(").append(xValues.get(e.getKey())).append(", values, type='l', main='").append(rString(title)).append("', xlab='").append(rString(xlab)).append("', ylab='").append(rString(ylab)).append("', col=rainbow(").append(values.size()).append(")[").append(count + 1).append("]);");
            count++;
        }
        command.append("legend<-c(").append(getLegendString()).append(");");
        // Legend entries follow the map's key order, the same order as the colours above.
        command.append("legend(x='topright', legend, lty=c(").append(getLegendStringWidth()).append("), col=rainbow(").append(values.size()).append("));");
        command.append("dev.off();");
        return command.toString();
    }

    @Override
    public void generateJFreeChart(File f) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
