/**
 * An input handler tied to a GameScreen, with a catalog, its own LayerController, 13 ints and
 * eleven slots that start empty.
 */
public final class Layer extends InputHandler
{

	public Catalog catalog;
	public int[] values = null;
	public Slot[] slots = null;
	public LayerController controller;
	public GameScreen screen;

	public Layer(GameScreen screen)
	{
		this.screen = screen;
		this.catalog = new Catalog();
		
		this.slots = new Slot[11];
		
		controller = new LayerController(this);
		values = new int[13];
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = null;
		}
	}
}
