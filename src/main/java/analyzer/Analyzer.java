package analyzer;

import genomic.annotation.GenomeAnnotation;

/**
 * Analysis of one or more GTF annotations, exported in the format a user asks for.
 */
public interface Analyzer {

    /**
     * Output formats, as users type them after -gba, -tba, -oga, -uta, -esa and -gvc.
     */
    enum Format { TSV, PLOTS, HTML, ALL }

    void addAnnotation(GenomeAnnotation ga);

    void analyze();

    void analyze(String annotMap);

    void export(Format f);
}
