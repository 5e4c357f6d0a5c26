// Stand-in for the sequence type that collections.SequenceConversions reads: Kotlin's own Sequence.
package collections;

public interface Sequence<T> extends kotlin.sequences.Sequence<T> {
}
