// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.util.objects.SortedArraySet (only the members MC³ calls).
package com.seibel.distanthorizons.core.util.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** A set kept sorted by a comparator in an array list. */
public class SortedArraySet<E> implements Iterable<E> {
    private final List<E> items = new ArrayList<>();
    private final Comparator<? super E> comparator;

    public SortedArraySet(Comparator<? super E> comparator) {
        this.comparator = comparator;
    }

    public boolean add(E item) {
        if (this.items.contains(item)) {
            return false;
        }
        int index = Collections.binarySearch(this.items, item, this.comparator);
        this.items.add(index < 0 ? -index - 1 : index + 1, item);
        return true;
    }

    public void clear() {
        this.items.clear();
    }

    public int size() {
        return this.items.size();
    }

    @Override
    public Iterator<E> iterator() {
        return this.items.iterator();
    }
}
