/**
 * Preallocates an object array: capacity 5 with increment 1 by default, or the given size,
 * allocated only when size is positive and increment non-negative, otherwise items stays null.
 */
public final class ObjectStack
{
	public Object[] items;
	public int capacity;
	public int count;
	public int increment;
	
	public ObjectStack()
	{
		items = null;
		capacity = 5;
		increment = 1;
		items = Engine.newArray(capacity);
	}
	
	public ObjectStack(int size, int type)
	{
		items = null;
		capacity = size;
		increment = type;
		if (capacity > 0 && increment >= 0)
		{
			items = Engine.newArray(size);
		}
	}
}
