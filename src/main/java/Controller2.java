/**
 * Input handler whose tick does nothing. It starts with a nine-entry history and both indices at
 * -1.
 */
public final class Controller2 extends InputHandler {
	public    int             counter;
	public    boolean                          paused;
	public    int[]                            history;
	public    byte                         lowIndex;
	public    boolean                          looping;
	public    byte                               highIndex;
	
	public Controller2() {
		history = null;
		history = new int[9];
		lowIndex = -1;
		highIndex = -1;
	}
	
	public final void onTick(int time, int delta) {
		
	}
	
}
