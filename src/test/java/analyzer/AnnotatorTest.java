package analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import genomic.annotation.GenomeAnnotation;

import helper.TestConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
    void unpairedRecordAndPairWithoutGeneKeepTheLaterPairs(@TempDir Path out) throws Exception {
        Path sam = out.resolve("mixed.sam");
        String read = "\t60\t30M\t=\t%d\t0\t" + "A".repeat(30) + "\t" + "I".repeat(30) + "\n";
        Files.writeString(sam, "@SQ\tSN:3\tLN:1000\n@SQ\tSN:1\tLN:2400\n"
                + "single\t0\t1\t110\t60\t30M\t*\t0\t0\t" + "A".repeat(30) + "\t" + "I".repeat(30) + "\n"
                + String.format("noGene\t99\t3\t100" + read + "noGene\t147\t3\t200" + read, 200, 100)
                + String.format("exonPair\t99\t1\t120" + read + "exonPair\t147\t1\t300" + read, 300, 120));
        List<String> pairs = annotate(new ReadPairAnnotator(GTFParser.parse(TestConfig.INPUT + "sample.gtf"), Annotator.Mode.NRP), sam.toFile());
        assertEquals(List.of("noGene\tmm:0\tclipping:0\tgcount:0\tnsplit:0\tgdist:2147483647\tantisense:false\tpcrindex: 0",
                "exonPair\tmm:0\tclipping:0\tgcount:1\tnsplit:0\tG1,protein_coding:T1a\tpcrindex: 0"), pairs);
    }

    @Test
    void pairsWhoseReverseMatesEndApartAreNoDuplicates(@TempDir Path out) throws Exception {
        Path sam = out.resolve("apart.sam");
        String fw = "\t99\t3\t100\t60\t50M\t=\t%d\t0\t" + "A".repeat(50) + "\t" + "I".repeat(50) + "\n";
        String rw = "\t147\t3\t%d\t60\t%dM\t=\t100\t0\t%s\t%s\n";
        Files.writeString(sam, "@SQ\tSN:3\tLN:1000\n"
                + String.format("a" + fw + "a" + rw, 300, 300, 30, "A".repeat(30), "I".repeat(30))
                + String.format("b" + fw + "b" + rw, 290, 290, 40, "A".repeat(40), "I".repeat(40)));
        List<String> pairs = annotate(new ReadPairAnnotator(GTFParser.parse(TestConfig.INPUT + "sample.gtf"), Annotator.Mode.NRP), sam.toFile());
        assertEquals(List.of(0, 0), pairs.stream().map(p -> Integer.valueOf(p.substring(p.lastIndexOf(' ') + 1))).collect(Collectors.toList()));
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
