/*
 * An intron feature with no attributes; its id is always "FT-I-" plus a 7-digit count of introns
 * built so far. Its size counts both end positions, and compareTo keeps Feature's ordering by id
 * in descending order.
 */
package genomic;

import org.apache.commons.lang3.StringUtils;

public class Intron extends Feature {

    private static final long serialVersionUID = 853279493020709897L;
    private static int count = 0;

    public Intron(String seqname, String source, int start, int end, int score, boolean strand, byte frame) {
        super(seqname, source, start, end, score, strand, frame, null);
        ++count;
        id = "FT-I-" + StringUtils.leftPad(count+"", 7, '0');
    }

    public int getSize() {
        return 1 + getStop() - getStart();
    }

    @Override
    public int compareTo(Object o) {
        return super.compareTo(o);
    }
}
