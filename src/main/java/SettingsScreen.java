public final class SettingsScreen
   extends BaseScreen
{
   public SettingsScreen(ShopPanel lab)
   {
      super(lab, 7, 12);
      entities[2] = new FrameBox(15, 3);
      if(Engine.isTouchMode())
         buffer = new Pipeline((byte)0);
      labels = new CharString[7];
   }

   public final void setModel(Job model)
   {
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
      Holder lcs;

      node = model.reader;
      header =
         (Widget)Engine.getChild(80, node);

      i = 83;
      if(!Engine.isTouchMode())
         i++;
      for(n = 0; n < config.leftCount(); n++)
         leftSwitches[n] = (SwitchItem)Engine.
            getChild(i++, node);
      if(!Engine.isTouchMode())
         i += config.limits.values[0];
      for(n = 0; n < config.rightCount(); n++)
         rightSwitches[n] = (SwitchItem)Engine.
            getChild(i++, node);
      if(Engine.isTouchMode())
         Engine.attachPipeline(buffer);
      lcs = (Holder)Engine.getChild(237, node);
      if(slider == null)
         slider = new PopupPanel(lcs);
      if(labelPanel == null)
         labelPanel = new PopupPanel(lcs);
      if(buttonPanel == null)
         buttonPanel = new PopupPanel(lcs);
      infoBox = (SceneNode)Engine.getChild(152,
         node);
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

      model = Engine.loadJob(-2145353687, Engine.getDnC().index, 0, Engine.getDnC());
      n = model.reader;
      Engine.setText((CharString)Engine.getChild(198, n),
         entities[0]);
      for(i = 0; i < 7; i++)
      {
         labels[i] =
            (CharString)Engine.getChild(208 + i, n);
      }
      Engine.releaseJob(model);
   }

   public final void refresh(boolean z)
   {
      super.refresh(z);
   }

   public final void onResize(int i, int n)
   {
      Job model;
      TreeNode node;
      TreeNode screenNode;
      int j;
      int m;
      int k;
      Label co;
      CharString ch;
      boolean f;
      Widget s2;
      int i2;
      PopupPanel pp;
      Pipeline pipeline;
      SceneNode linfo;

      model = Engine.loadJob(-2145353687, Engine.getDnC().index, 0, Engine.getDnC());
      node = model.reader;
      i2 = config.offset;
      Engine.setFrameContent((Widget)Engine.getChild(
         (Engine.isTouchMode() ? 110 : 112) + i2, this.model.reader),
         (FrameBox)entities[2]);
      s2 = ((FrameBox)entities[2]).content;
      switch(i)
      {
         case 0:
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
               co = (Label)Engine.findChild(1, s2);
               Label co1 = (Label)Engine.findChild(2, s2);
               Label co2 = (Label)Engine.findChild(3, s2);
               Budget cc = Engine.getStats().budget;
               ch = new CharString(cc.title);
               Engine.appendText("%", ch);
               Engine.setText(ch, co);
               Engine.setText(Engine.formatNumber(Engine.getRate(cc) * 10,
                  true), co1);
               Engine.setText(Engine.formatNumber(Engine.getTotal(cc),
                  true), co2);
            }
            break;

         case 2:
         {
            Game game = Engine.session.sceneNode.controller.game;
            CityStatus status = Engine.getStats().status;
            screenNode = this.model.reader;
            if(n == 0)
            {
               co = (Label)Engine.getChild(82, screenNode);
               Engine.setPosition((short)0, (short)60, infoBox);
               infoBox.attachTo(s2);
               pp = buttonPanel;
               pp.setContent(s2);
               Engine.setAnchor((short)166, (short)21, pp);
               Engine.setPosition((short)46, (short)70, pp);
               Engine.showPanel(pp);
               if(co.state != 0)
               {
                  co.state = 0;
                  Engine.refreshLabel(co);
               }
               Engine.setPosition(co.left, (short)0, co);
               if(!Engine.isFinished(game))
               {
                  ch = (CharString)Engine.getChild(156, screenNode);
                  linfo = infoBox;
                  Engine.setMode(status.active ? 0 : 1, false, linfo);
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
               break;
            }
            f = Engine.isLocked(status);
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
            co = (Label)Engine.getChild(j, screenNode);
            Engine.setText(new CharString((CharString)Engine.getChild(m, screenNode)), co);
            Engine.setPosition(co.left, (short)
               ((s2.height - co.height) / 2), co);
            break;
         }

         case 3:
            screenNode =
               this.model.reader;
            f = Engine.isLocked(Engine.getStats().status);
            co =
               (Label)Engine.getChild(141 + n, screenNode);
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
               k = Engine.session.sceneNode.controller.scenario.index;
               co =
                  (Label)Engine.getChild(124, this.model.reader);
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
                  (Label)Engine.getChild(130, screenNode);
               screenNode = this.model.reader;
               m = Engine.session.sceneNode.controller.options.enabled ? 134 : 135;
               Engine.setText((CharString)Engine.getChild(m, screenNode), co);
            }
            break;

         default:
            break;
      }
      Engine.setText((CharString)Engine.getChild(
         (Engine.isTouchMode() ? 292 : 294) + i2, node), entities[2]);
      Engine.releaseJob(model);
   }

   public final void release()
   {
      int i;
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
      while(i < labels.length)
      {
         labels[i] = null;
         i++;
      }
      super.release();
      if(buffer != null)
         Engine.detachPipeline(buffer);
   }

   private Pipeline buffer;
   private PopupPanel slider;
   private PopupPanel labelPanel;
   private PopupPanel buttonPanel;
   private SceneNode infoBox;
}
