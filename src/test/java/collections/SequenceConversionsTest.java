/*
 * Checks that SequenceConversions.toList takes a snapshot of a Sequence in iteration order,
 * duplicates included, and that toCollection appends to the collection it is given and returns
 * that same collection.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

import org.junit.Test;

public class SequenceConversionsTest {
    @Test
    public void conversionsKeepOrderAndDuplicatesAndCopy() {
        List<String> source = new ArrayList<>(Arrays.asList("b", "a", "b"));
        Sequence<String> sequence = new Sequence<String>() {
            public Iterator<String> iterator() { return source.iterator(); }
        };
        List<String> list = SequenceConversions.toList(sequence);
        // Growing the source after toList must leave the list unchanged, so the list is not a live
        // view of the iterator's source.
        source.add("c");
        assertEquals(Arrays.asList("b", "a", "b"), list);

        List<Object> destination = new ArrayList<>(Arrays.asList("x"));
        assertSame(destination, SequenceConversions.toCollection(sequence, destination));
        // The sequence iterates the grown source again, so "c" now follows the existing "x" and
        // the three earlier items.
        assertEquals(Arrays.asList("x", "b", "a", "b", "c"), destination);
    }
}
