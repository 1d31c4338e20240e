/**
 * A Delegate that owns a BoardState and forwards each scroll and owner change to it after handling
 * them itself.
 */
public abstract class Panel extends Delegate
{
	public BoardState boardState;
	public Panel()
	{
		boardState = new BoardState();
	}

	public void onScroll(int dx, int dy)
	{

		super.onScroll(dx, dy);
		this.boardState.onScroll(dx, dy);
	}

	public final void setOwner(Widget widget)
	{

		super.setOwner(widget);
		this.boardState.setOwner(widget);
	}


}
