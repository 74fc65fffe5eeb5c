/*
 * A coding-sequence feature whose id is taken from protein_id (key 3), else "CDS_" plus
 * transcript_id (key 1), else "FT-C-" plus a zero-padded count of all CDS objects built so far.
 * For example, the third CDS gets "FT-C-0000003" when it has neither key. The attributes map must
 * not be null.
 */
package genomic;

import gnu.trove.map.TIntObjectMap;

import org.apache.commons.lang3.StringUtils;

public class CDS extends Feature {
    private static int count = 0;

    public CDS(String seqname, String source, int start, int end, int score, boolean strand, byte frame, TIntObjectMap<String> attributes) {
        super(seqname, source, start, end, score, strand, frame, attributes);
        count++;
        
        // keys are indices into Feature's attribute key list
        if (attributes.containsKey(3)) {
            id = attributes.get(3);
        } else if (attributes.containsKey(1)) {
            id = "CDS_" + attributes.get(1);
        } else {
            id = "FT-C-" + StringUtils.leftPad(count+"", 7, '0');
        }
        
    }
    
}
