// Stand-in for the base class of collections.SequenceConversions; it holds nothing that is called.
package collections;

class CollectionsBase {
}
