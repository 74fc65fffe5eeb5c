/*
 * Stand-in for the interval library that the toolkit was written against: no registry serves it,
 * so this folder holds the small part of it that the code calls.
 */
package augmentedTree;

/**
 * A closed interval on a sequence.
 */
public interface Interval {

    int getStart();

    int getStop();
}
