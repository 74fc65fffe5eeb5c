package plotter;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Stacked BarPlot Generator.
 * 
 * How to Format the data:
 *      Object => Base of Bar
 *          T1 => Part of Bar
 *          Integer => Value => values are added to bar
 *          Top => Object(2) Base of Bar(2)
 *          Top(2) => Object(2)
 *          
 * Example names ["Y1", "Y2", "Y3"]
 *         values [["Y1" => [ "A" => INT, "T" => INT, "C" => INT, "P" => INT ],
 *                 "Y2" => [ "A" => INT, "T" => INT, "C" => INT, "P" => INT ],
 *                 ...
 * 
 *         => Bar => Y1, Y2, Y3 ..
 *         => 4 Bar Parts [A T C P]
 *           => Values of Bar parts [INT, INT, INT, INT,
 *                                   INT, INT, INT, INT,
 *                                   INT, INT, INT, INT, ...]
 * 
 * @param T1 Part of Bar or Type of Values
 * @param Object Base of Bar [Y-Axis]
 */
public class StackedBarPlot<T1> extends Plot {
    /**
     * Holds the quoted name list for R's c(), e.g. ['Y1','Y2'] becomes 'Y1','Y2'.
     */
    private final String names;
    /**
     * Holds an R matrix body: all inner values in map iteration order, then ncol set to the number
     * of outer keys, so each outer key fills one column.
     */
    private final String values;
    private boolean xlog;
    private boolean ylog;
    /**
     * Largest per-bar total across all outer keys; used as the upper bound of the y range.
     */
    private int maxY = Integer.MIN_VALUE;
    
    public StackedBarPlot(String xlab, String ylab, String title, List<String> names, Map<Object, Map<T1, Integer>> values) {
        this(xlab, ylab, title, names, values, false, false);
    }
    
    public StackedBarPlot(String xlab, String ylab, String title, List<String> names, Map<Object, Map<T1, Integer>> values, boolean xlog, boolean ylog) {
        super(xlab, ylab, title);
        StringBuilder sb = new StringBuilder();
        values.entrySet().forEach((entry) -> {
            // ADD VALUES
            entry.getValue().entrySet().forEach((e) -> {
                sb.append(e.getValue()).append(",");
            });
            
            // get max Y
            maxY = Math.max(maxY, entry.getValue().entrySet().stream().mapToInt((e) -> e.getValue()).sum());
        });
        
        // Drops the trailing comma. An empty map, or empty inner maps, makes sb empty and
        // substring(0, -1) throws.
        this.values = "c(" + sb.substring(0, sb.length()-1) + "), ncol=" + values.keySet().size();
        sb.setLength(0);
        names.forEach((name) -> {
            // ADD NAMES
            sb.append("'").append(DensityPlot.rString(name)).append("',");
        });
        // Same trailing comma removal; an empty names list throws here.
        this.names = sb.substring(0, sb.length()-1);
        this.xlog = xlog;
        this.ylog = ylog;
    }
    
    private String getLogString() {
        if(!xlog && !ylog)
            return "";
        else {
            // Builds R's log argument, e.g. both flags give "log='xy', ", including the trailing
            // comma and space that the barplot call expects.
            return "log='" + (xlog ? "x" : "") + (ylog ? "y" : "") + "', ";
        }
    }
    
    @Override
    public String generateCommand(File file) {
        StringBuilder command = new StringBuilder();
        // R accepts forward slashes on every platform, so Windows backslashes are rewritten.
        command.append("png(file='").append(file.getAbsolutePath().replaceAll("\\\\", "/"))
                .append("',units='in', width=11, height=8.5, res=300);");
        command.append("values=matrix(").append(values).append(");");
        command.append("names<-c(").append(names).append(");");
        // range(1:maxY) gives the pair 1 and maxY, e.g. maxY 40 gives 1 to 40; a maxY below 1
        // reverses the range.
        command.append("barplot(values,names=names,col=rainbow(length(values)),beside=FALSE,").append(getLogString()).append("ylim=range(1:").append(maxY).append("));");
        // Title and labels are escaped for the double quotes they are placed in.
        command.append(String.format("title(main=\"%s\", xlab=\"%s\", ylab=\"%s\");", DensityPlot.rString(title), DensityPlot.rString(xlab), DensityPlot.rString(ylab)));
        command.append("dev.off();");
        return command.toString();
    }

    @Override
    public void generateJFreeChart(File f) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    
}
