public abstract class ObjectComparator extends Comparator {
}
