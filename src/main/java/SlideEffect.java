/**
 * Eases the host node's secondary limit from startValue toward currentValue over 600 ms of clock
 * steps, and ends itself once it arrives. Each step computes the eased value and applies only the
 * difference from the host's current limit. The effect is attached at construction only when the
 * host's first child is a SwitchItem, and construction also makes the host unfocusable.
 */
public final class SlideEffect extends EventAdapter {
   public int origin;
   public boolean linked;
   public int step;
   public int offset;
   public int target;
   public short direction;
   public Entity owner;
   public PhysicsBody timer;
   public short startValue;
   public short currentValue;
   public int elapsed;
   public SceneNode host;

   public SlideEffect(SceneNode host, int origin) {
      this.host = host;
      this.origin = origin;
      this.step = 0;
      this.direction = -1;
      this.timer = new PhysicsBody(this, host, origin);
      this.startValue = 0;
      this.currentValue = 0;
      boolean isLinked;
      if (host.count > 0 && host.children[0] instanceof SwitchItem) {
         isLinked = true;
      } else {
         isLinked = false;
      }

      this.linked = isLinked;
      host.focusable = false;
      if (this.linked) {
         Engine.attach(true, this);
      }

   }

   public final void onScroll(int max, int delta) {
      int total = this.elapsed + delta;
      // Elapsed time is capped at 600, so the remaining factor never goes below zero.
      int capped = 600;
      if (total < 600) {
         capped = total;
      }

      this.elapsed = capped;
      // cubic ease-out over 600 ms
      int remaining = 128 - ((short)this.elapsed << 7) / 600;
      short end = this.currentValue;
      short value = (short)(end - (remaining * remaining * remaining * (end - this.startValue) >> 21));
      // The host is adjusted by the difference from its current limit, not set to an absolute
      // value.
      short shift = (short)(value - Engine.getSecondaryLimit(this.host));
      Engine.adjustAndRefresh(this.host, shift);
      // The effect ends at 600 ms or as soon as the value reaches currentValue, whichever comes
      // first.
      if (this.elapsed >= 600 || value == this.currentValue) {
         Engine.endEffect(this, Engine.session.sceneNode.root);
      }

   }
}
