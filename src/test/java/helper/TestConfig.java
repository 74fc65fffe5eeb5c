package helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a config file that reads the test data and writes into the given folder.
 */
public class TestConfig {

    public static final String INPUT = new File("src/test/resources").getAbsolutePath() + "/";

    public static String write(Path out, String... extraLines) throws IOException {
        Files.createDirectories(out.resolve("tmp"));
        Path config = out.resolve("config.properties");
        Files.writeString(config, "pathInput=" + INPUT + "\npathOutput=" + out + "/\npathTmp=" + out + "/tmp/\n"
                + "pathToRScript=/usr/bin/Rscript\n" + String.join("\n", extraLines) + "\n");
        for (String option : new String[]{"m", "gt", "gba", "tba", "oga", "uta", "esa", "gvc"}) {
            Config.set(option, false);
        }
        return config.toString();
    }

    public static String read(Path file) throws IOException {
        return Files.readString(file);
    }
}
