/*
 * Base class for annotated features. It adds source, score, frame and an attribute map on top of
 * GenomicRegion. Attributes are keyed by their position in the fixed ATTR_KEYS list, and the
 * name-based lookups translate a name to that index first. Subclasses assign id in their
 * constructors, and compareTo orders features by id in descending order.
 */
package genomic;

import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Feature extends GenomicRegion {

    private static final long serialVersionUID = -125710078484591327L;

    protected String id;
    private final String source;
    private final int score;
    private final byte frame;
    private final TIntObjectMap<String> attributes;
    /**
     * Subclasses read indices directly (0 gene_id, 1 transcript_id, 2 exon_id, 3 protein_id), so
     * the order of this list must not change. getAttrKeys returns the list itself.
     */
    private static final ArrayList<String> ATTR_KEYS = new ArrayList<>(Arrays.asList(new String[]{
        "gene_id",
        "transcript_id",
        "exon_id",
        "protein_id",
        "gene_biotype",
        "gene_type",
        "gene_name"
    }));

    public Feature(String seqname, String source, int start, int end, int score, boolean strand, byte frame, TIntObjectMap<String> attributes) {
        super(seqname, start, end, strand);
        this.source = source;
        this.score = score;
        this.frame = frame;
        this.attributes = attributes;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public int getScore() {
        return score;
    }

    public byte getFrame() {
        return frame;
    }

    public TIntObjectMap<String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String s) {
        // An unknown name becomes index -1 and is not found. Intron passes a null map, so this
        // method and containsAttribute need a feature whose attributes are not null.
        return attributes.get(ATTR_KEYS.indexOf(s));
    }

    public boolean containsAttribute(String s) {
        return attributes.containsKey(ATTR_KEYS.indexOf(s));
    }

    public String getAttributesAsString() {
        if (attributes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Returning true keeps Trove iterating; output looks like "gene_id: 'G1';gene_name:
        // 'abc';" in the map's iteration order.
        attributes.forEachEntry((int key, String value) -> {
            sb.append(ATTR_KEYS.get(key)).append(": '").append(value).append("';");
            return true;
        });
        return sb.toString();
    }

    public static List<String> getAttrKeys() {
        return ATTR_KEYS;
    }

    @Override
    public String toString() {
        return new StringBuilder("Feature [genomicRegion=").append(super.toString()).append(", source=").append(source).append(", score=").append(score).append(", frame=").append(frame).append(", attributes=").append(this.getAttributesAsString()).append("]").toString();
    }

    @Override
    public int compareTo(Object o) {
        Feature other = (Feature) o;
        // The operands are reversed, so a larger id sorts first; a null id on this feature throws
        // NullPointerException.
        return other.getId().compareTo(this.getId());
    }

    public String getId() {
        return id;
    }

    public boolean isReverseComp() {
        return !getStrand();
    }

    public static enum SortOrder {

        NONE,
        POSITION,
        NAME
    }
}
