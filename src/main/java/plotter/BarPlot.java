/*
 * Builds an R script that draws a single bar chart into a PNG file from names and integer counts
 * fixed at construction. The constructor turns both lists into comma-separated literals for R's
 * c(). generateCommand wraps them in png, barplot, title and dev.off calls and appends the script
 * to a log file.
 */
package plotter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class BarPlot extends Plot {

    private final String names;
    private final String values;
    private boolean xlog;
    private boolean ylog;

    public BarPlot(String xlab, String ylab, String title, List<String> names, List<Integer> values) {
        this(xlab, ylab, title, names, values, false, false);
    }

    public BarPlot(String xlab, String ylab, String title, List<String> names, List<Integer> values, boolean xlog, boolean ylog) {
        super(xlab, ylab, title);

        StringBuilder sb = new StringBuilder();
        // Null counts become 0, so [3, null, 5] gives "3,0,5".
        values.stream().map((value) -> value == null ? 0 : value).forEachOrdered((i) -> {
            sb.append(i).append(",");
        });
        // Cutting the trailing comma needs at least one value; with an empty list, substring(0,
        // -1) throws StringIndexOutOfBoundsException.
        this.values = sb.substring(0, sb.length() - 1);
        sb.setLength(0);

        // Each name is quoted and escaped, so b's becomes 'b\'s'; the same trailing-comma cut
        // needs at least one name.
        names.forEach(name -> sb.append("'").append(rString(String.valueOf(name))).append("',"));
        this.names = sb.substring(0, sb.length() - 1);
        this.xlog = xlog;
        this.ylog = ylog;
    }

    private static String rString(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private String getLogString() {
        if (xlog || ylog) {
            return "log='" + (xlog ? "x" : "") + (ylog ? "y" : "") + "', ";
        }
        return "";
    }

    @Override
    public String generateCommand(File file) {
        StringBuilder command = new StringBuilder();

        command.append("png(file='").append(file.getAbsolutePath().replaceAll("\\\\", "/")).append("',units='in', width=11, height=8.5, res=300);");
        command.append("values<-c(").append(values).append(");");
        command.append("names<-c(").append(names).append(");");
        // ylim spans 1 to the largest count.
        command.append("barplot(values,names=names,col=rainbow(length(values)),").append(getLogString()).append("ylim=range(1:max(values)));");
        command.append(String.format("title(main=\"%s\", xlab=\"%s\", ylab=\"%s\");", rString(title), rString(xlab), rString(ylab)));
        command.append("dev.off();");
        
        try(FileWriter fw = new FileWriter("/Users/jdoe/Uni/WiSe1617/GoBi/gobiTMP/log.txt", true);
	    BufferedWriter bw = new BufferedWriter(fw);
	    PrintWriter out = new PrintWriter(bw))
	{
	    out.println("RScript command for file "+file.getAbsolutePath()+": "+command.toString());
	    
	} catch (IOException e) {
	    // logging failures are ignored
	}
        return command.toString();
    }

    @Override
    public void generateJFreeChart(File f) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
