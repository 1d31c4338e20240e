/**
 * Holds input, output, log, scan, props and units, all created here; source is left null.
 */
public final class Context {
	public Slot        output;
	public ModelHolder log;
	public GameState2  input;
	public Session     source;
	public Tracker     scan;
	public PropSet     props;
	public UnitSprites units;
	
	public Context() {
		input = new GameState2();
		output = new Slot();
		log = new ModelHolder();
		scan = new Tracker();
		props = new PropSet();
		units = new UnitSprites();
	}
	
	
}
