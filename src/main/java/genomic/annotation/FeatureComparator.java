package genomic.annotation;

import genomic.Feature;

import java.util.Comparator;

/**
 * Orders features by id; a feature without an id throws.
 */
public class FeatureComparator implements Comparator<Feature> {

	@Override
	public int compare(Feature f1, Feature f2) {
		return f1.getId().compareTo(f2.getId());
	}
}
