public final class Snapshot2 {
	public boolean         changed;
	public Actor3         stats;
	public AiTurnHandler header;
	public ParamSet      config;
	public ExperienceCounter        cache;
	
	public Snapshot2() {
		header = new AiTurnHandler();
		config = new ParamSet();
		cache = new ExperienceCounter();
		stats = new Actor3();
	}
}
