public final class Snapshot2 {
	public boolean         changed;
	public Actor3         stats;
	public AiTurnHandler header;
	public ParamSet      config;
	public ExperienceCounter        cache;
	public Session       session;
	public Mailbox       mailbox;
	public Team          team;
	
	public Snapshot2() {
		header = new AiTurnHandler();
		config = new ParamSet();
		cache = new ExperienceCounter();
		stats = new Actor3();
		session = Engine.getGame().turns.state;
		mailbox = new Mailbox();
		team = new Team();
	}
}
