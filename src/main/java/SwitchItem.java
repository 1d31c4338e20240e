/**
 * List item that reads its link, flags and code from a tree node and paints as a button. It reacts
 * to drop ids from -121 to -113 by switching or releasing itself and posting events. While clock
 * steps arrive, it posts event -125 with argument 2 once more than 150 has built up.
 */
public final class SwitchItem extends Widget {
   public boolean active;
   public boolean flag;
   public boolean armed;
   public byte kind = -1;
   public short code;
   public Entity link;
   public boolean pressed;
   public int counter;

   public SwitchItem() {
      this.focusable = false;
   }

   /** A plain button under what it holds, inset for a list's highlight; darker while down. */
   public final void paint(RenderTarget target) {
      int c = this.flag ? 120 : 200;
      Engine.paintSprite((short)(this.x + 2), (short)(this.y + 2), (short)(this.width - 4), (short)(this.height - 4), c, c, c, target);
      super.paint(target);
   }

   public final Entity asEntity() {
      // When the item is active and has a link, the link stands in for it; otherwise it returns
      // itself.
      return this.active && this.link != null ? this.link : this;
   }

   public final void onPaint(TreeNode node) {
      super.onPaint(node);
      // Three separate byte reads from the parent supply active, kind and pressed, in that order,
      // with a short code read from the node itself between the second and third.
      this.link = (Entity)Engine.readValue((byte)67, true, node);
      boolean value;
      if (Engine.readByte(node.parent) != 0) {
         value = true;
      } else {
         value = false;
      }

      this.active = value;
      this.kind = Engine.readByte(node.parent);
      this.code = Engine.readShort(node);
      if (Engine.readByte(node.parent) != 0) {
         value = true;
      } else {
         value = false;
      }

      this.pressed = value;
   }

   public final boolean offerDrop(Entity draggedNode, int id, int command) {
      // For ids -121 to -119, command 5 switches the item: -121 turns it off, and -120 or -119
      // turns it on. Any other command for those ids falls through to the switch.
      if (id >= -121 && id <= -119 && command == 5) {
         Engine.setSwitched(id != -121, this);
         return true;
      } else {
         switch(id) {
         // Ids -118, -114 and -113 release an armed item and post event -125 with argument 3. All
         // three return true even when the item is not armed.
         case -118:
            if (this.armed) {
               Engine.setPressed(false, this);
               Engine.postEvent(this, -125, 3, this);
            }

            return true;
         case -117:
            if (this.active && this.flag) {
               Engine.setSwitched(false, this);
            }

            return true;
         // Ids -116 and -115 update the loop and switch the item on only while it is active.
         case -116:
         case -115:
            if (this.active) {
               Engine.updateLoop(true, true, true, this);
               Engine.setSwitched(true, this);
            }

            return true;
         case -114:
         case -113:
            if (this.armed) {
               Engine.setPressed(false, this);
               Engine.postEvent(this, -125, 3, this);
            }

            return true;
         default:
            // Any other id goes to the superclass, which decides the result.
            return super.offerDrop(draggedNode, id, command);
         }
      }
   }

   public final void onScroll(int max, int delta) {
      this.counter += delta;
      // For example, 100 then 60 reaches 160, which posts once and resets the count to zero,
      // dropping the extra.
      if (this.counter > 150) {
         Engine.postEvent(this, -125, 2, this);
         this.counter = 0;
      }

   }
}
