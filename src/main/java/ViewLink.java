/**
 * Wraps an event handler and registers itself as that handler's linked input.
 */
public final class ViewLink extends InputHandler {

  public EventHandler view;

  public ViewLink(EventHandler view) {
    this.view = view;
    this.view.linked = this;
  }
}
