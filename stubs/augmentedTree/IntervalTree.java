/*
 * Stand-in for the interval library that the toolkit was written against: no registry serves it,
 * so this folder holds the small part of it that the code calls.
 */
package augmentedTree;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collection of intervals ordered by start. Every interval added is kept, also several with the
 * same coordinates.
 */
public class IntervalTree<T extends Interval> extends AbstractCollection<T> {

    private final TreeMap<Integer, List<T>> byStart = new TreeMap<>();
    private int size = 0;

    @Override
    public boolean add(T interval) {
        byStart.computeIfAbsent(interval.getStart(), k -> new LinkedList<>()).add(interval);
        size++;
        return true;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Iterator<T> iterator() {
        return byStart.values().stream().flatMap(List::stream).iterator();
    }

    /**
     * Removes and returns the interval with the smallest start, or null when the tree is empty.
     */
    public T pollFirst() {
        Map.Entry<Integer, List<T>> first = byStart.firstEntry();
        if (first == null) {
            return null;
        }
        T interval = first.getValue().remove(0);
        if (first.getValue().isEmpty()) {
            byStart.remove(first.getKey());
        }
        size--;
        return interval;
    }

    /**
     * Adds to out every interval that starts at or before start and stops at or after stop.
     */
    public <C extends Collection<? super T>> C getIntervalsSpanning(int start, int stop, C out) {
        byStart.headMap(start, true).values().forEach(list -> list.stream()
                .filter(interval -> interval.getStop() >= stop)
                .forEach(out::add));
        return out;
    }
}
