/*
 * Copies the elements of a Kotlin Sequence into Java collections, iterating it once; toList and
 * toMutableList both build a fresh ArrayList through toCollection.
 */
package collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class SequenceConversions extends CollectionsBase {
    /**
     * Adds elements in iteration order and returns the same destination it was given, so its
     * existing contents stay and duplicates are kept.
     */
    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> iterable, C destination) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        for (Iterator<? extends T> iterator = iterable.iterator(); iterator.hasNext(); ) {
            T t = iterator.next();
            destination.add(t);
        }
        return destination;
    }

    public static <T> List<T> toList(Sequence<? extends T> iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        // optimizeReadOnlyList may replace the ArrayList with a shared empty list or a singleton
        // list when the sequence yields zero or one element.
        return CollectionsKt.optimizeReadOnlyList(toMutableList(iterable));
    }

    public static final <T> List<T> toMutableList(Sequence<? extends T> iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        return toCollection(iterable, new ArrayList<>());
    }
}
