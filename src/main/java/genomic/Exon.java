/*
 * An exon feature whose id is its exon_id (key 2) when present and non-empty, otherwise "FT-E-"
 * plus a 7-digit count of the exons built so far. Sizes count both end positions.
 */
package genomic;

import gnu.trove.map.TIntObjectMap;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Exon extends Feature {
    private static final long serialVersionUID = -7442074778543977606L;
    private static int count = 0;

    public Exon(String seqname, String source, int start, int end, int score, boolean strand, byte frame, TIntObjectMap<String> attributes) {
        super(seqname, source, start, end, score, strand, frame, attributes);
        ++count;
        
        String exon_id = null;
        if (attributes.containsKey(2)) {
            exon_id = attributes.get(2);
        }

        if (exon_id != null && !exon_id.isEmpty()) {
            id = exon_id;
        } else {
            id = "FT-E-" + StringUtils.leftPad(count+"", 7, '0');
        }
    }

    /**
     * Sums getSize over the list and gives 0 for an empty list; e.g. exons 1-10 and 21-25 give 10
     * + 5 = 15.
     */
    public static int getSizeOfSet(List<Exon> exons) {
        return exons.stream().map((e) -> e.getSize()).reduce(0, Integer::sum);
    }

    public int getSize() {
        return getStop() - getStart() + 1;
    }
}
