package genomic.annotation;

/**
 * Marker of the results an annotator produces per read, read pair or intron.
 */
public interface Annotation {
}
