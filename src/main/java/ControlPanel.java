/**
 * The control panel of the city screen, a widget that slides in over the
 * map: the screen manager waits until it reaches phase 5 with its source,
 * its link (when it has one), its start and its end widgets loaded.
 */
public class ControlPanel extends Widget {
    public int phase;
    public boolean linked;
    public Job source;
    public Job link;
    public Widget start;
    public Widget end;
}
