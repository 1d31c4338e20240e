import java.util.Vector;

/**
 * Advances a position by a rate-scaled frame count and passes it to every listener. Removed
 * listeners leave null slots that are compacted after the pass.
 */
public final class ChannelGroup extends EventAdapter {
	public   int                position;
	private  int                rate;
	public   boolean           looping;
	public   Vector<EventAdapter> listeners;
	private  int                fraction;
	public   boolean           dirty;
	
	public ChannelGroup() {
		// 65536 is a rate of 1.0 in 16.16 fixed point.
		rate = 65536;
		fraction = 0;
		listeners = new Vector<EventAdapter>(0, 32);
	}
	
	public final void onScroll(int timeDelta, int currentFrame) {
		// When looping or at rate 0, the position stays frozen, but null slots are still
		// compacted.
		boolean paused     = looping || rate == 0;
		if (!paused) {
			boolean normalRate = rate == 65536;
			if (!normalRate) {
				// 16.16 fixed-point scaling, carrying the remainder to the next call
				long scaled    = ((long) (currentFrame << 16) * rate) >> 16;
				// At rate 32768 (0.5), 3 frames give 1.5: one frame now and half a frame carried.
				// The next 3 frames give 2.
				currentFrame = (int) scaled + fraction;
				fraction     = currentFrame - ((currentFrame >> 16) << 16);
				currentFrame = currentFrame >> 16;
			}
			position += currentFrame;
			int     pos     = position;
			// The size is taken before the loop, so listeners appended during it get a step of 0.
			int     size     = listeners.size();
			for (int i = 0; i < listeners.size(); i++) {
				EventAdapter listener = listeners.elementAt(i);
				if (listener != null) {
					// listeners added during this pass get no time step
					if (!(i < size))
						currentFrame = 0;
					listener.update(pos, currentFrame);
				}
			}
		}
		if (dirty) {
			int i = listeners.indexOf(null);
			while (i != -1) {
				// The last element fills the hole, so listener order is not preserved.
				listeners.setElementAt(listeners.elementAt(listeners.size() - 1), i);
				listeners.removeElementAt(listeners.size() - 1);
				i = listeners.indexOf(null);
			}
			dirty = false;
		}
	}
	
	/**
	 * Reads, in order, position, looping, rate, count and then count listeners. The fraction is
	 * not restored.
	 */
	public final void onPaint(TreeNode node) {
		position = Engine.readObject(node.parent);
		looping   = Engine.readVarShort(node.parent) != 0;
		rate     = Engine.readObject(node.parent);
		Vector<EventAdapter>   list    = listeners;
		int      count      = Engine.readObject(node.parent);
		list.removeAllElements();
		list.ensureCapacity(count);
		for (int i = 0; i < count; i++)
			list.addElement((EventAdapter) Engine.readValue((byte) 0, true, node));
		dirty = false;
	}
	

	/** Adds a listener; added during a pass, it gets no step in that pass. */
	public final void add(EventAdapter listener) {
		listeners.addElement(listener);
	}
	
	/** Removes a listener: its slot is emptied now and compacted after the pass. */
	public final void remove(EventAdapter listener) {
		int i = listeners.indexOf(listener);
		if (i != -1) {
			listeners.setElementAt(null, i);
			dirty = true;
		}
	}
	
}
