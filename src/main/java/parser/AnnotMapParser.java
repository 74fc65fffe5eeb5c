package parser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class AnnotMapParser {
    /** Parses .map file. Lines starting with # are skipped.
     * 
     * @param path Path to .map file.
     * @return Map from the second to the first column, or null if the file is not a .map file.
     * @throws IOException Declared, but read errors are printed instead.
     */
    public static HashMap<String, String> parse(String path) throws IOException {
        // Only the file extension is checked, and it must be exactly "map" in lowercase.
        if (!FilenameUtils.getExtension(path).equals("map")) {
            System.out.println("Please provide a .map File!");
            return null;
        }
        HashMap<String, String> annotMap = new HashMap<String, String>();
        try (BufferedReader br = new BufferedReader(new FileReader(path), 32784)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                String[] l = line.split("\t");
                // Each line must contain at least two tab-separated columns, or l[1] throws. A
                // duplicate second-column key keeps the last row.
                annotMap.put(l[1], l[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return annotMap;
    }

}
