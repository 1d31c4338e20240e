import java.util.Vector;

/**
 * The events waiting for a controller, in arrival order.
 */
public class EventQueue {
    public Controller owner;
    public Vector items;

    public EventQueue(Controller owner) {
        this.owner = owner;
        this.items = new Vector(0, 8);
    }
}
