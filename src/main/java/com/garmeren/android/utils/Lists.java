/*
 * Defines a predicate interface and a filter that removes rejected items in place through the
 * list's iterator and returns the same list. The list must therefore support removal; fixed-size
 * lists such as Arrays.asList throw UnsupportedOperationException.
 */
package com.garmeren.android.utils;

import java.util.Iterator;
import java.util.List;

/**
 * List helpers.
 */
public class Lists {

    public interface Predicate<T> {
        boolean test(T item);
    }

    /**
     * Keeps in the list only the items the predicate accepts.
     */
    public static <T> List<T> filter(List<T> list, Predicate<? super T> predicate) {
        Iterator<T> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (!predicate.test(iterator.next())) {
                iterator.remove();
            }
        }
        return list;
    }
}
