/**
 * The message line of the city screen: the id of the message it shows
 * (-1 for none).
 */
public final class Display {
    /**
     * Set through GameEngine.showMessage, which also sets the global dirty flag.
     */
    public int message = -1;
    /** The indicator icon of the line (its style: 4 when the picked order can be taken). */
    public ActionMarker indicator = new ActionMarker();
    /** The line takes part in the screen (false while a city loads its map). */
    public boolean enabled = true;
}
