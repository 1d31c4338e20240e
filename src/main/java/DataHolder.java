/**
 * Wraps a NodeCursor, created empty or over a NodeList.
 */
public final class DataHolder {
	public NodeCursor store;
	
	public DataHolder() {
		store = new NodeCursor();
	}
	
	public DataHolder(NodeList span) {
		store = new NodeCursor(span);
	}
}
