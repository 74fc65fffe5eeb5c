/*
 * Runs a plot's JFreeChart rendering into the given file on its own thread once started.
 */
package plotter;

import java.io.File;

public class JFCExecutor extends Thread {

    Plot plot;
    File file;

    public JFCExecutor(Plot plot, File file) {
        this.plot = plot;
        this.file = file;
    }

    @Override
    public void run() {
        plot.generateJFreeChart(file);
    }

}
