package plotter;

import com.google.common.io.Files;

import helper.Config;
import helper.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Runs an R command on its own thread, using RScript when pathToRScript is set and otherwise R -e.
 */
public class RExecutor extends Thread {

    String rCommand;

    public RExecutor(String c) {
        rCommand = c;
    }

    @Override
    public void run() {
        String R = Config.get("pathToR");
        String RScript = Config.get("pathToRScript");
        try {
            if (RScript != null) {
                File tmp = Utils.getTmpFile();
                Files.write(rCommand, tmp, Charset.defaultCharset());
                Process p = new ProcessBuilder(RScript, tmp.getAbsolutePath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                // Errors go to this program's own, and output is read fully before waitFor, so a
                // full pipe buffer cannot stall the process.
                new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                        .forEach(line -> System.out.println(line));
                p.waitFor();
                // The temporary script is removed only when the JVM exits.
                tmp.deleteOnExit();
            } else {
                // Output and errors go to this program's own, so no full pipe can block waitFor.
                Process p = new ProcessBuilder(R, "-e", rCommand).inheritIO().start();
                p.waitFor();
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
