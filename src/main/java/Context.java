public final class Context {
	public Slot        output;
	public ModelHolder log;
	public GameState2  input;
	public Session     source;
	
	public Context() {
		input = new GameState2();
		output = new Slot();
		log = new ModelHolder();
	}
	
	
}
