/*
 * Holds an IntronConsistencyAnalyzer passed by the caller; the File constructor stores none.
 */
package analyzer;

import java.io.File;

public class IntronDeAnalyzer {

    private final IntronConsistencyAnalyzer ica;

    public IntronDeAnalyzer(IntronConsistencyAnalyzer ica) {
        this.ica = ica;
    }

    public IntronDeAnalyzer(File inputFile) {
        this.ica = null;
    }

}
