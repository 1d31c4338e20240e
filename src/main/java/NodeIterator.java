public class NodeIterator {
}
