/**
 * Bundles the per-city turn objects, each freshly created, with the session taken from the game's
 * turns, so that session is shared.
 */
public final class CityState {
	public boolean         changed;
	public RandomEvent         events;
	public AiTurnHandler header;
	public ParamSet      config;
	public ExperienceCounter        budget;
	public Session       session;
	public Mailbox       mailbox;
	public Team          team;
	
	public CityState() {
		header = new AiTurnHandler();
		config = new ParamSet();
		budget = new ExperienceCounter();
		events = new RandomEvent();
		session = Engine.getGame().turns.state;
		mailbox = new Mailbox();
		team = new Team();
	}
}
