/*
 * Parses sample.gtf and checks the gene, transcript and CDS counts, the order of chromosomes,
 * intron and union-exon coordinates, exon lookup and position mapping for one transcript, and gene
 * lookup by window.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import genomic.Exon;
import genomic.Gene;
import genomic.Intron;
import genomic.Transcript;
import genomic.annotation.GenomeAnnotation;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GTFParserTest {

    static String regions(List<? extends genomic.GenomicRegion> list) {
        // Regions become "start-stop" strings joined by commas, so a whole list can be compared as
        // one string.
        return list.stream().map(r -> r.getStart() + "-" + r.getStop()).collect(Collectors.joining(","));
    }

    @Test
    void parsesGenesTranscriptsAndExonStructure() throws Exception {
        GenomeAnnotation an = GTFParser.parse("src/test/resources/sample.gtf");
        assertEquals(5, an.getGenes().size());
        assertEquals(8, an.getTranscripts().size());
        assertEquals(3, an.getCDSCount());
        assertEquals(List.of("1", "2"), an.getChromosomes());

        Transcript t1a = an.getTranscript("T1a");
        assertEquals("G1", t1a.getParent().getId());
        // Three introns mean T1a has four exons.
        assertEquals("200-299,400-499,600-699", regions(t1a.getIntrons()));
        // minus strand exons listed descending in the file still give their intron
        assertEquals("1301-1599", regions(an.getTranscript("T2a").getIntrons()));

        Gene g2 = an.getGene("G2");
        Transcript union = g2.getUnionTranscript();
        assertEquals("1000-1400,1600-2000", regions(union.getExons()));
        // The union's size is (1400-1000+1) + (2000-1600+1) = 401 + 401 = 802.
        assertEquals(802, union.getSize());
        assertEquals("T1a", an.getGene("G1").getLongestTranscript().getId());

        // 0-based genomic position 150 is base 151: 49 bases in the first exon, the rest in the second
        List<Exon> touched = t1a.getExons(150, 100);
        assertEquals("100-199,300-399", regions(touched));
        // Results are 0-based: offset 60 is base 160 of exon 100-199, and offset 100 is the first
        // base of exon 300-399, which is 0-based 299.
        assertEquals(159, t1a.getGenomicPos(60));
        assertEquals(299, t1a.getGenomicPos(100));
        assertEquals(319, t1a.getGenomicPos(120));

        // The window 1150-1160 on chromosome 1 matches G2 and G3, in that order.
        List<String> window = an.stream("1", 1150, 1160).map(Gene::getId).collect(Collectors.toList());
        assertEquals(List.of("G2", "G3"), window);
        // A chromosome that is not in the annotation, with null bounds, gives an empty stream.
        assertEquals(0, an.stream("X", null, null).count());
    }
}
