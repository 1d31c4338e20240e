public final class DataHolder {
	public StateHolder2 store;
	
	public DataHolder() {
		store = new StateHolder2();
	}
	
	public DataHolder(Span2 span) {
		store = new StateHolder2(span);
	}
}
