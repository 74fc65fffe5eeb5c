package plotter;

import java.io.File;

/**
 * Base of all plots: drawn by R from the command a subclass generates, or by JFreeChart.
 */
public abstract class Plot {

    protected final String xlab;
    protected final String ylab;
    protected final String title;
    protected final boolean useJFree;

    public Plot(String x, String y, String t) {
        this(x, y, t, false);
    }

    public Plot(String x, String y, String t, boolean useJFree) {
        this.xlab = x;
        this.ylab = y;
        this.title = t;
        this.useJFree = useJFree;
    }

    public abstract String generateCommand(File file);

    public abstract void generateJFreeChart(File file);

    /**
     * Draws the plot into the file and returns once it is written.
     */
    public void plot(File file) {
        Thread executor = useJFree ? new JFCExecutor(this, file) : new RExecutor(generateCommand(file));
        executor.start();
        try {
            executor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
