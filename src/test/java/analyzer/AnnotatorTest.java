package analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import genomic.annotation.GenomeAnnotation;

import helper.TestConfig;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import parser.GTFParser;

class AnnotatorTest {

    private static final File PAIRS = new File(TestConfig.INPUT + "ensembl/pairs.sam");

    private static List<String> annotate(Annotator<?> annotator, File file) {
        annotator.add(file);
        return annotator.getAnnotations(file).stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    void readPairRules() throws Exception {
        GenomeAnnotation ga = GTFParser.parse(TestConfig.INPUT + "sample.gtf");
        List<String> nrp = annotate(new ReadPairAnnotator(ga, Annotator.Mode.NRP), PAIRS);
        assertEquals(List.of(
                "twoPlaces\tmm:0\tclipping:0\tgcount:1\tnsplit:0\tG1,protein_coding:T1a\tpcrindex: 0",
                "exonPair\tmm:0\tclipping:0\tgcount:1\tnsplit:0\tG1,protein_coding:T1a\tpcrindex: 0",
                "duplicate\tmm:0\tclipping:0\tgcount:1\tnsplit:0\tG1,protein_coding:T1a\tpcrindex: 1",
                "antisense\tmm:0\tclipping:0\tgcount:0\tnsplit:0\tgdist:670\tantisense:true\tpcrindex: 0",
                "twoPlaces\tmm:0\tclipping:0\tgcount:1\tnsplit:0\tG4,protein_coding:T4\tpcrindex: 0",
                "splitInconsistent\tsplit-inconsistent:true",
                "splicedPair\tmm:0\tclipping:0\tgcount:1\tnsplit:2\tG1,protein_coding:T1a\tpcrindex: 0",
                "intronic\tmm:0\tclipping:0\tgcount:1\tnsplit:0\tG1,protein_coding:INTRON\tpcrindex: 0",
                "newIntron\tmm:1\tclipping:0\tgcount:1\tnsplit:1\tG1,protein_coding:MERGED\tpcrindex: 0",
                "intergenic\tmm:0\tclipping:0\tgcount:0\tnsplit:0\tgdist:499\tantisense:false\tpcrindex: 0"), nrp);
        ReadPairAnnotator nur = new ReadPairAnnotator(ga, Annotator.Mode.NUR);
        List<String> unique = annotate(nur, PAIRS);
        assertEquals(9, unique.size());
        assertEquals(List.of(true, false), nur.getAnnotations(PAIRS, "1").stream().filter(a -> a.getStart() == 120)
                .map(a -> a.isMultiMapped()).collect(Collectors.toList()));
    }

    @Test
    void singleReadRules() throws Exception {
        GenomeAnnotation ga = GTFParser.parse(TestConfig.INPUT + "sample.gtf");
        File reads = new File(TestConfig.INPUT + "reads.sam");
        List<String> exact = annotate(new SingleReadAnnotator(ga, Annotator.Mode.NRP), reads);
        assertEquals("unmapped\tmm:0\tlength:30\tclipping:0\tgcount:0\tnsplit:0\tgdist:2147483647\tantisense:false\tpcrindex: 0", exact.get(0));
        assertEquals(List.of("offByOne\tmm:0\tlength:30\tclipping:0\tgcount:1\tnsplit:1\tG1,protein_coding:MERGED\tpcrindex: 0",
                "threeExons\tmm:0\tlength:120\tclipping:0\tgcount:1\tnsplit:2\tG1,protein_coding:T1a\tpcrindex: 0",
                "antisense\tmm:0\tlength:30\tclipping:0\tgcount:0\tnsplit:0\tgdist:149\tantisense:true\tpcrindex: 0"),
                exact.stream().filter(s -> s.matches("(threeExons|offByOne|antisense)\t.*")).collect(Collectors.toList()));
        List<String> fuzzy = annotate(new SingleReadAnnotator(ga, Annotator.Mode.NRP, 1), reads);
        assertEquals(List.of("offByOne\tmm:0\tlength:30\tclipping:0\tgcount:1\tnsplit:1\tG1,protein_coding:T1a\tpcrindex: 0"),
                fuzzy.stream().filter(s -> s.startsWith("offByOne")).collect(Collectors.toList()));
    }
}
