package plotter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class DensityPlotTest {

    @Test
    void countsEveryValueUpToTheLargestAndDrawsThemAtTheirValues() {
        DensityPlot plot = new DensityPlot("", "Count", "");
        plot.addValues("values", List.of(2, 3, 3, 5));
        String command = plot.generateCommand(new File("density.png"));
        assertTrue(command.contains("values<-c(1,2,0,1);plot(2.0:5.0, "), command);
    }
}
