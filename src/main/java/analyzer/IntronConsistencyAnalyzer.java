/*
 * Loads a directory in which each subdirectory is a tissue and each regular file in it is a
 * replicate, then counts how often each intron key occurs per tissue. Tissue positions follow the
 * directory stream order, and inputFiles, counts and rawData are appended together so that one
 * index refers to the same tissue in all three. analyze skips each file's first line and builds a
 * key "field0:field3:field4" from every other line. Each key receives an integer id in first-seen
 * order, shared across all tissues. getConsistentIntrons returns the keys whose count in a tissue
 * equals that tissue's number of replicate files.
 */
package analyzer;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import helper.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class IntronConsistencyAnalyzer {

    private final List<List<File>> inputFiles;
    /**
     * Maps a key to its id, while reverseIdentifiers maps the id back to the key by list position.
     */
    private final TObjectIntMap<String> identifiers;
    private final List<String> reverseIdentifiers;
    private final List<TIntObjectMap<TIntObjectMap<String>>> rawData;
    private final List<TIntIntMap> counts;
    private boolean analyzed;

    public IntronConsistencyAnalyzer(File inputDir) throws IOException {
        inputFiles = new LinkedList<>();
        identifiers = new TObjectIntHashMap<>();
        reverseIdentifiers = new ArrayList<>();
        rawData = new LinkedList<>();
        counts = new LinkedList<>();
        analyzed = false;
        try (DirectoryStream<Path> tissues = Files.newDirectoryStream(Paths.get(inputDir.toURI()))) {
            tissues.forEach((dir) -> {
                File dirFile = dir.toFile();
                // Regular files and the dot entries at the top level are skipped, so only
                // subdirectories become tissues.
                if (!dirFile.isDirectory() || dir.endsWith("..") || dir.endsWith(".")) {
                    return;
                }
                Path tissue = dir.getFileName();
                System.out.println("Entering directory " + dir);
                List<File> files = new LinkedList<>();
                // The empty maps are added here, during directory listing, so that their positions
                // match the tissue's file list added below.
                rawData.add(new TIntObjectHashMap<>());
                counts.add(new TIntIntHashMap());
                try (DirectoryStream<Path> i = Files.newDirectoryStream(dir)) {
                    i.forEach(d -> {
                        File f = d.toFile();
                        if (f.isFile()) {
                            System.out.println("Adding file " + f);
                            files.add(f);
                        }
                    });
                } catch (IOException e) {
                    // Wrapped because the forEach lambda cannot throw the checked IOException.
                    throw new UncheckedIOException(e);
                }
                inputFiles.add(files);
            });
        }
    }

    public void analyze() {
        // A second call does nothing, so counts are not doubled.
        if (analyzed) {
            return;
        }
        inputFiles.forEach((list) -> {
            TIntIntMap countMap = counts.get(inputFiles.indexOf(list));
            list.forEach(f -> {
                try (BufferedReader reader = new BufferedReader(new FileReader(f), 32784)) {
                    TIntObjectMap<String> rawDataMap = new TIntObjectHashMap<>();
                    reader.readLine(); // skip the header
                    reader.lines().forEach((line) -> {
                        String[] lineData = Utils.splitGTFLine(line, 6);
                        String data = new StringBuilder(lineData[0]).append(":").append(lineData[3]).append(":").append(lineData[4]).toString();
                        // Ids are assigned in order: the first new key gets 0 and the next gets 1,
                        // matching their positions in reverseIdentifiers.
                        if (!identifiers.containsKey(data)) {
                            identifiers.put(data, reverseIdentifiers.size());
                            reverseIdentifiers.add(data);
                        }
                        int index = identifiers.get(data);
                        // Every line adds one, so a key that repeats within a single file raises
                        // the count by more than one.
                        countMap.adjustOrPutValue(index, 1, 1);
                        // When a key repeats within a file, the later line replaces the earlier
                        // raw line.
                        rawDataMap.put(index, line);
                    });
                    // Raw lines are stored per tissue and keyed by the file's position in that
                    // tissue's list.
                    rawData.get(inputFiles.indexOf(list)).put(list.indexOf(f), rawDataMap);

                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        });
        analyzed = true;
    }

    public boolean isAnalyzed() {
        return analyzed;
    }

    public int getTissueCount() {
        return inputFiles.size();
    }

    public List<TIntIntMap> getTissues() {
        return counts;
    }

    public TIntIntMap getCounts(int index) {
        return counts.get(index);
    }

    public int getCount(int index, String egr) {
        return getCounts(index).get(identifiers.get(egr));
    }

    public List<String> getConsistentIntrons(TIntIntMap count) {
        // Finds the tissue by locating the map in counts. For example, with 3 replicate files, a
        // key counted 3 times is kept and one counted 2 times is not.
        int size = inputFiles.get(counts.indexOf(count)).size();
        LinkedList<String> out = new LinkedList<>();
        count.keySet().forEach(countIndex -> {
            if (count.get(countIndex) == size) {
                out.add(getIdentifier(countIndex));
            }
            // Returning true tells the Trove procedure to keep iterating.
            return true;
        });
        return out;
    }

    public String getIdentifier(int i) {
        return reverseIdentifiers.get(i);
    }

    public TIntObjectMap<String> getRawData(int tissue, int replicate) {
        return rawData.get(tissue).get(replicate);
    }

    public List<TIntObjectMap<TIntObjectMap<String>>> getRawData() {
        return rawData;
    }
}
