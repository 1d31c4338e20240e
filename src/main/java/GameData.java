/**
 * Holds the rules state that turn processing works with: a 161-slot object stack, a tracker and
 * two unit lists; job and texture are filled in by the game's load stages.
 */
public final class GameData
{
	public GameBoard board;
	public Mailbox mailbox;
	public ObjectStack stack;
	public Tracker tracker;
	public Job job;
	public UnitList activeUnits;
	public UnitList otherUnits;
	public UnitGrid unitGrid;
	public IntBuffer texture;
	
	
	public GameData()
	{
		stack = new ObjectStack(161,1);
		tracker = new Tracker();
		activeUnits = new UnitList();
		otherUnits = new UnitList();
	}
}
