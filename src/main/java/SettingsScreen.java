/**
 * Runs a seven-caption settings page on top of PlayScreen. setModel, loadChildren and layout pick
 * its child nodes out of the model tree by fixed indices. Three popup panels share one frame-tile
 * node. Each onResize call hides every popup, then refills the pending slot's content for page i
 * and sub-state n, showing at most one popup. In touch mode a Pipeline buffer is created and
 * attached as well. release unlinks the popups and clears the captions, calls super.release, and
 * only then detaches the pipeline.
 */
public final class SettingsScreen
   extends PlayScreen
{
   public SettingsScreen(ShopPanel shop)
   {
      super(shop, 7, 12);
      sheets[2] = new EntityFactory(15, 3);
      // buffer exists only in touch mode, and each later use is behind the same test or a null
      // check.
      if(Engine.isTouchMode())
         buffer = new Pipeline((byte)0);
      // There are seven slots, matching the seven children 208 to 214 that layout reads into them.
      captions = new CharString[7];
   }

   public final void setModel(Job model)
   {
      // The superclass sets the model first; touch mode then gives the pipeline an origin job,
      // loaded with the same index and source as the other loadJob calls.
      super.setModel(model);
      if(Engine.isTouchMode())
         buffer.origin = Engine.loadJob(1146915,
            Engine.getDnC().index, 0, Engine.getDnC());
   }

   public final void loadChildren()
   {
      super.loadChildren();

      TreeNode node;
      int i;
      int n;
      Holder frameTiles;

      // model is the one set through setModel, so that call must come before this one.
      node = model.reader;
      container =
         (Widget)Engine.getChild(80, node);

      // Item children are read from consecutive indices starting at 83, and non-touch mode starts
      // one later. For example, with three right items in non-touch mode, items take 84 to 86 and
      // i is then 87.
      i = 83;
      if(!Engine.isTouchMode())
         i++;
      for(n = 0; n < config.rightCountOf(); n++)
         items[n] = (SwitchItem)Engine.
            getChild(i++, node);
      // Non-touch mode skips layout.states[0] more indices, so the extras begin after that gap.
      if(!Engine.isTouchMode())
         i += config.layout.states[0];
      for(n = 0; n < config.stackCount(); n++)
         extras[n] = (SwitchItem)Engine.
            getChild(i++, node);
      if(Engine.isTouchMode())
         Engine.attachPipeline(buffer);
      frameTiles = (Holder)Engine.getChild(237, node);
      // The panels are built only while null, so a repeated loadChildren keeps the existing ones;
      // all three wrap the same child 237.
      if(slider == null)
         slider = new PopupPanel(frameTiles);
      if(labelPanel == null)
         labelPanel = new PopupPanel(frameTiles);
      if(buttonPanel == null)
         buttonPanel = new PopupPanel(frameTiles);
      infoBox = (SceneNode)Engine.getChild(152,
         node);
      // infoBox starts at selection 0, and its first two children report to this screen.
      Engine.setSelection(infoBox, 0);
      Engine.getChildAt(0, infoBox).listener = this;
      Engine.getChildAt(1, infoBox).listener = this;
   }

   public final void layout()
   {
      super.layout();

      Job model;
      TreeNode n;
      int i;

      // The job is loaded only for its text children and released at the end of the method.
      model = Engine.loadJob(-2145353687, Engine.getDnC().index, 0, Engine.getDnC());
      n = model.reader;
      Engine.setText((CharString)Engine.getChild(198, n),
         sheets[0]);
      for(i = 0; i < 7; i++)
      {
         captions[i] =
            (CharString)Engine.getChild(208 + i, n);
      }
      Engine.releaseJob(model);
   }

   public final void refresh(boolean z)
   {
      // Hiding comes first, so a popup shown by an earlier onResize does not outlive the refresh.
      hidePopups(this);
      super.refresh(z);
   }

   /**
    * Lays the popups in this view, hidden until onResize shows the pending slot's one: they go off with the
    * view when the shop closes, and the keys they take reach the shop and its screen. With null, takes them off.
    */
   private void hidePopups(Widget owner)
   {
      // The array is built on each call, so panels that are not yet created, or were dropped by
      // release, are skipped.
      PopupPanel[] popups = {slider, labelPanel, buttonPanel};
      for(int i = 0; i < popups.length; i++)
         if(popups[i] != null)
         {
            popups[i].setOwner(owner);
            Engine.setVisible(false, popups[i]);
         }
   }

   public final void onResize(int i, int n)
   {
      Job model;
      TreeNode node;
      TreeNode screenNode;
      int j;
      int m;
      int k;
      Sprite co;
      CharString ch;
      boolean f;
      Widget s2;
      int i2;
      PopupPanel pp;
      Pipeline pipeline;
      SceneNode linfo;

      // Every popup starts hidden, so at most the one chosen below ends up shown.
      hidePopups(this);
      model = Engine.loadJob(-2145353687, Engine.getDnC().index, 0, Engine.getDnC());
      node = model.reader;
      // The pending slot picks the frame child: touch uses 110 plus the slot and non-touch uses
      // 112 plus it. For example, slot 2 without touch gives child 114.
      i2 = config.pendingIndex;
      Engine.setFrameContent((Widget)Engine.getChild(
         (Engine.isTouchMode() ? 110 : 112) + i2, this.model.reader),
         sheets[2]);
      s2 = sheets[2].content;
      // i selects the page and n its sub-state; combinations not matched below leave the content
      // untouched.
      switch(i)
      {
         case 0:
            // The pipeline is reset, bound to the new content and flushed in that order.
            if(Engine.isTouchMode() && n == 0)
            {
               pipeline = buffer;
               Engine.resetPipeline(pipeline);
               Engine.bindPipeline(s2, pipeline);
               Engine.flushPipeline(pipeline);
            }
            break;

         case 1:
            if (n == 0)
            {
               pp = labelPanel;
               pp.setContent(s2);
               Engine.setAnchor((short)166, (short)21, pp);
               Engine.setPosition((short)46, (short)70, pp);
               Engine.showPanel(pp);
               // Children 1 to 3 of the content get the tax rate with a percent sign, the rate
               // scaled by ten, and the total.
               co = (Sprite)Engine.findChild(1, s2);
               Sprite co1 = (Sprite)Engine.findChild(2, s2);
               Sprite co2 = (Sprite)Engine.findChild(3, s2);
               ExperienceCounter budget = Engine.getStats().budget;
               ch = new CharString(budget.taxRate);
               Engine.appendText("%", ch);
               Engine.setText(ch, co);
               Engine.setText(Engine.formatNumber(Engine.getRate(budget) * 10,
                  true), co1);
               Engine.setText(Engine.formatNumber(Engine.getTotal(budget),
                  true), co2);
            }
            break;

         case 2:
         {
            Game game = Engine.session.sceneNode.controller.game;
            RandomEvent status = Engine.getStats().events;
            screenNode = this.model.reader;
            if(n == 0)
            {
               co = (Sprite)Engine.getChild(82, screenNode);
               // infoBox is put 60 down and attached inside the content before buttonPanel is
               // shown.
               Engine.setPosition((short)0, (short)60, infoBox);
               infoBox.attachTo(s2);
               pp = buttonPanel;
               pp.setContent(s2);
               Engine.setAnchor((short)166, (short)21, pp);
               Engine.setPosition((short)46, (short)70, pp);
               Engine.showPanel(pp);
               if(co.step != 0)
               {
                  co.step = 0;
                  Engine.refreshLabel(co);
               }
               Engine.setPosition(co.x, (short)0, co);
               // An unfinished game shows text 156, with mode 0 when events are enabled and 1
               // otherwise. A finished one forces mode 1, hides infoBox's two named children and
               // its first two children, and shows text 155.
               if(!Engine.isFinished(game))
               {
                  ch = (CharString)Engine.getChild(156, screenNode);
                  linfo = infoBox;
                  Engine.setMode(status.enabled ? 0 : 1, false, linfo);
               }
               else
               {
                  linfo = infoBox;
                  Engine.setMode(1, false, linfo);
                  Engine.setVisible(false, linfo.firstChild);
                  Engine.setVisible(false, linfo.secondChild);
                  Engine.setVisible(false, Engine.getChildAt(0, linfo));
                  Engine.setVisible(false,
                     Engine.getChildAt(1, linfo));
                  ch = (CharString)Engine.getChild(155, screenNode);
               }
               Engine.setText(ch, co);
               // This break leaves the whole case, so the code below runs only when n is not 0.
               break;
            }
            f = Engine.isLocked(status);
            // Both indices default to 0; n of 1 picks label 138 and text 139, and a locked state
            // swaps the text to 137 for any n.
            m = 0;
            j = 0;
            switch(n)
            {
               case 1:
                  j = 138;
                  m = 139;
                  break;

               default:
                  break;
            }
            if(f)
               m = 137;
            co = (Sprite)Engine.getChild(j, screenNode);
            Engine.setText(new CharString((CharString)Engine.getChild(m, screenNode)), co);
            // The label is centred vertically: a content height of 100 and a label height of 40
            // give y = 30.
            Engine.setPosition(co.x, (short)
               ((s2.height - co.height) / 2), co);
            break;
         }

         case 3:
            screenNode =
               this.model.reader;
            f = Engine.isLocked(Engine.getStats().events);
            co =
               (Sprite)Engine.getChild(141 + n, screenNode);
            // For example, n = 2 uses label 143 with text 146, or text 147 when locked.
            m = f ? 147 : 144 + n;
            Engine.setText(new CharString((CharString)Engine.getChild(m, screenNode)), co);
            Engine.resizeTo(s2.width, s2.height, co);
            break;

         case 4:
            if(n == 1)
            {
               pp = slider;
               pp.setContent(s2);
               Engine.setPosition((short)46, (short)70, pp);
               Engine.setAnchor((short)166, (short)21, pp);
               Engine.showPanel(pp);
               // The scenario index offsets the text child, so index 2 shows text 129 in label
               // 124.
               k = Engine.session.sceneNode.controller.scenario.index;
               co =
                  (Sprite)Engine.getChild(124, this.model.reader);
               Engine.setText(
                  (CharString)Engine.getChild(127 + k, this.model.reader), co);
            }
            if(n == 0)
            {
               screenNode = this.model.reader;
               pp = buttonPanel;
               pp.setContent(s2);
               Engine.setPosition((short)46, (short)70, pp);
               Engine.setAnchor((short)166, (short)21, pp);
               Engine.showPanel(pp);

               co =
                  (Sprite)Engine.getChild(130, screenNode);
               screenNode = this.model.reader;
               m = Engine.session.sceneNode.controller.options.enabled ? 134 : 135;
               Engine.setText((CharString)Engine.getChild(m, screenNode), co);
            }
            break;

         default:
            break;
      }
      // The slot's title comes from the job loaded at the top, which is why it is released only
      // after this line.
      Engine.setText((CharString)Engine.getChild(
         (Engine.isTouchMode() ? 292 : 294) + i2, node), sheets[2]);
      Engine.releaseJob(model);
   }

   public final void release()
   {
      int i;
      // The owner is cleared before each panel drops its content and reference.
      hidePopups((Widget)null);
      if(slider != null)
      {
         slider.setContent((Widget)null);
         slider = null;
      }
      if(labelPanel != null)
      {
         labelPanel.setContent((Widget)null);
         labelPanel = null;
      }
      if(buttonPanel != null)
      {
         buttonPanel.setContent((Widget)null);
         buttonPanel = null;
      }
      i = 0;
      while(i < captions.length)
      {
         captions[i] = null;
         i++;
      }
      // The pipeline is detached only after the superclass has released.
      super.release();
      if(buffer != null)
         Engine.detachPipeline(buffer);
   }

   /**
    * Created only in touch mode; the three panels are created lazily in loadChildren, and infoBox
    * is child 152.
    */
   private Pipeline buffer;
   private PopupPanel slider;
   private PopupPanel labelPanel;
   private PopupPanel buttonPanel;
   private SceneNode infoBox;
}
