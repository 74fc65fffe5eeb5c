/*
 * Helpers shared by the tests: they write a config with pathInput at src/test/resources and load
 * it into Config, load the test genome as strings, run external commands for their exit code, and
 * capture what code prints to standard output.
 */
package helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a config file that reads the test data and writes into the given folder.
 */
public class TestConfig {

    /**
     * This is an absolute path with a trailing slash, so file names can be appended directly. It
     * is resolved against the working folder, so tests must run from the project root.
     */
    public static final String INPUT = new File("src/test/resources").getAbsolutePath() + "/";

    public static String write(Path out, String... extraLines) throws IOException {
        // The tmp folder is created first because pathTmp below points at it.
        Files.createDirectories(out.resolve("tmp"));
        Path config = out.resolve("config.properties");
        // Each extra line becomes a further key=value entry, as in "threads=1".
        Files.writeString(config, "pathInput=" + INPUT + "\npathOutput=" + out + "/\npathTmp=" + out + "/tmp/\n"
                + "pathToRScript=/usr/bin/Rscript\n" + String.join("\n", extraLines) + "\n");
        Config.setProperties(config.toFile());
        // After the file is loaded, each of these eight options is set to false in Config.
        for (String option : new String[]{"m", "gt", "gba", "tba", "oga", "uta", "esa", "gvc"}) {
            Config.set(option, false);
        }
        // The path is returned so tests can pass it to entry points as their config argument.
        return config.toString();
    }

    /**
     * The sequences of genome.fa by name.
     */
    public static Map<String, String> genome() throws IOException {
        Map<String, String> genome = new HashMap<>();
        String name = null;
        for (String line : Files.readAllLines(Path.of(INPUT, "genome.fa"))) {
            if (line.startsWith(">")) {
                // The name ends at the first space, so each header line needs a space after the
                // name.
                name = line.substring(1, line.indexOf(' '));
                genome.put(name, "");
            } else {
                // Sequence lines are joined without their line breaks, so positions match the
                // sequence itself and not the file.
                genome.put(name, genome.get(name) + line);
            }
        }
        return genome;
    }

    /**
     * Runs a command, returning its exit code.
     */
    public static int exec(String... command) throws IOException, InterruptedException {
        // Output and errors are merged and discarded, so only the exit code is seen and the child
        // cannot stall on a full pipe.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /**
     * Runs code and returns what it printed.
     */
    public static String stdout(ThrowingRunnable code) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Auto-flush is on so nothing printed is held back before the buffer is read.
        System.setOut(new PrintStream(captured, true));
        try {
            code.run();
        } finally {
            // The original stream is restored in finally, even when the code throws.
            System.setOut(stdout);
        }
        // The bytes are decoded with the platform's default charset.
        return captured.toString();
    }

    /**
     * Unlike Runnable, this allows checked exceptions, so lambdas that call main methods can be
     * passed to stdout.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
