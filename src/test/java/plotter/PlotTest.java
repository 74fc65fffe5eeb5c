/*
 * Checks the R commands that DensityPlot and StackedBarPlot generate, and that a CDFPlot chart
 * whose target folder does not exist fails with UncheckedIOException.
 */
package plotter;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlotTest {

    @TempDir
    File out;

    @Test
    void countsEveryValueUpToTheLargestAndDrawsThemAtTheirValues() {
        DensityPlot plot = new DensityPlot("", "Count", "");
        plot.addValues("values", List.of(2, 3, 3, 5));
        String command = plot.generateCommand(new File("density.png"));
        // The values 2, 3, 3 and 5 are counted for each value from 2 to 5, including a 0 for 4,
        // and drawn at x = 2.0:5.0.
        assertTrue(command.contains("values<-c(1,2,0,1);plot(2.0:5.0, "), command);
    }

    @Test
    void stackedBarsAreStacked() {
        Map<Object, Map<String, Integer>> bars = new LinkedHashMap<>();
        bars.put("Ok", Map.of("fw", 2));
        bars.put("Other", Map.of("fw", 1));
        String command = new StackedBarPlot<>("x", "y", "t", List.of("Ok", "Other"), bars).generateCommand(new File("bars.png"));
        // beside=FALSE is the setting that makes R's barplot stack bars instead of placing them
        // side by side.
        assertTrue(command.contains("beside=FALSE"), command);
    }

    @Test
    void chartThatCannotBeWrittenIsAnError() {
        CDFPlot plot = new CDFPlot("x", "y", "t", false, false, true);
        plot.addValues("values", new ArrayList<>(List.of(1, 2, 3)));
        // The folder "missing" is never created, so the chart cannot be written.
        assertThrows(UncheckedIOException.class, () -> plot.generateJFreeChart(new File(out, "missing/cdf.png")));
    }
}
