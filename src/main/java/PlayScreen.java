/**
 * Base view over a SlotContainer whose sheet ids and control entries depend on config.kind(). The
 * constructor sizes the item and extra arrays and builds sheets 0 and 1; setModel and isReady gate
 * loadChildren, which reads three glyphs and three controls from the model's archive and loads the
 * sheets. layout sizes the view to 320 by 480, hides the sheets and places items in 52-pixel steps
 * from x 7, starting a row 52 lower once x passes 215, so five fit per row. activate joins or
 * leaves the session clock, clear releases loaded parts, and setFocus hands focus back to the
 * scene.
 */
public abstract class PlayScreen extends Delegate
{
   public Job model;
   public SlotContainer config;
   public Widget container;
   public IntBuffer firstGlyph;
   public IntBuffer secondGlyph;
   public IntBuffer thirdGlyph;
   public SwitchItem[] items;
   public SwitchItem[] extras;
   public CharString[] captions;
   public SwitchItem firstControl;
   public SwitchItem secondControl;
   public SwitchItem thirdControl;
   public int itemCount;
   public int extraCount;
   public EntityFactory[] sheets;

   public PlayScreen(SlotContainer config, int rows, int cols)
   {
       this.items = null;
       this.extras = null;
       this.captions = null;
       this.sheets = null;
       this.config = config;
       this.target = config;
       this.sheets = new EntityFactory[3];
       this.items = new SwitchItem[rows];
       this.extras = new SwitchItem[cols];
       this.itemCount = rows;
       this.extraCount = cols;
       int n;
       int n2;
       if (this.config.kind() == 0)
       {
           n = 10;
           n2 = 11;
       }
       else
       {
           n = 13;
           n2 = 14;
       }
       this.sheets[0] = new EntityFactory(n, 0);
       this.sheets[1] = new EntityFactory(n2, 0);
   }
   
   public final boolean acceptKey(Entity source, int x, int y)
   {
       return super.acceptDrop(source, x, y);
   }

   public void setModel(Job model)
   {
       this.model = model;
   }

   public boolean isReady()
   {
       return this.model != null && Engine.isJobReady(model);
   }

   public void loadChildren()
   {
       Archive archive = this.model.archive;
       firstGlyph = (IntBuffer) Engine.getEntry(74, archive);
       secondGlyph = (IntBuffer) Engine.getEntry(75, archive);
       thirdGlyph = (IntBuffer) Engine.getEntry(76, archive);
       for (int i = 0; i < 3; ++i)
       {
           Engine.loadSheet(this.sheets[i]);
       }
       int n, n2, n3;
       if (this.config.kind() == 0)
       {
           n = 77;
           n2 = 78;
           n3 = 79;
       }
       else
       {
           n = 148;
           n2 = 149;
           n3 = 150;
       }
       this.firstControl = (SwitchItem) Engine.getEntry(n, archive);
       this.secondControl = (SwitchItem) Engine.getEntry(n2, archive);
       this.thirdControl = (SwitchItem) Engine.getEntry(n3, archive);
   }
   
	 public void refresh(boolean arg1)
	   {
		   Engine.refreshScreen(this);
		   
		   Entity item = this.sheets[0];
		   Engine.setVisible(true, item);
		   Engine.setPosition(item.x, (short) 259, item);
	   }
   
   public void layout()
   {
       Engine.setSize((short)320, (short)480, this);
       this.container.setOwner(this);
       for (int i = 0; i < 3; ++i)
       {
           EntityFactory lce = this.sheets[i];
           lce.setOwner(this.container);
                           Engine.resetSheet(lce);
                           Engine.setHeight((short)274, lce);
                           Engine.setPosition((short)23, (short)416, lce);
                           lce.highlighted = false;
                           Engine.setVisible(false, lce);            
       }
       this.firstControl.setOwner(this.sheets[1]);
       this.secondControl.setOwner(this.sheets[0]);
       this.thirdControl.setOwner(this.sheets[1]);
       // items are laid out in rows of 52 pixel cells
       int n2 = 7;
       int n3 = 43;
       for (int l = 0; l < config.rightCountOf(); ++l)
       {       
           Entity lei = items[l];
           if (n2 > 215)
           {
                                                   n3 += 52;
                                                   n2 = 7;
           }       
           lei.setOwner(this.sheets[0]);
                           
           int sc = n2;
           int sp = n3;
           
           Engine.setPosition((short)sc, (short)sp, lei);
           
           n2 += 52;
       }
      }

		public void release()
	    {
	        if (this.container != null)
	        {
	            this.container.setOwner((Widget) null);
	            this.container = null;
	        }
	        this.firstGlyph = null;
	        this.secondGlyph = null;
	        this.thirdGlyph = null;
	        for (int i = 0; i < this.itemCount; ++i)
	        {
	            if (this.items[i] != null)
	            {
	                this.items[i].setOwner((Widget) null);
	                this.items[i] = null;
	            }
	        }
	        for (int i = 0; i < this.extraCount; ++i)
	        {
	            if (this.extras[i] != null)
	            {
	                this.extras[i].setOwner((Widget) null);
	                this.extras[i] = null;
	            }
	        }
	        for (int i = 0; i < 3; ++i)
	        {
	            if (this.sheets[i] != null)
	            {
	                this.sheets[i].setOwner((Widget) null);
	                Engine.disposeSheet(this.sheets[i]);
	            }
	        }
	        this.model = null;
	        if (this.firstControl != null)
	        {
	            this.firstControl.setOwner((Widget) null);
	            this.firstControl = null;
	        }
	        if (this.secondControl != null)
	        {
	           this.secondControl.setOwner((Widget) null);
	           this.secondControl = null;
	        }
	        if (this.thirdControl != null)
	        {
	            this.thirdControl.setOwner((Widget) null);
	            this.thirdControl = null;
	        }
	  }

		public abstract void onResize(int row, int slot);

   /**
    * Opens the view on the scene (shown from its first sheet, its panel on the
    * game's clock, the keys going to it) or takes it off.
    */
   public void activate(boolean on)
   {
       ChannelGroup clock = Engine.session.sceneNode.root;
       if (on)
       {
           this.setOwner(this.config.manager.menu); // over its screen: the keys it lets through reach the screen
           Engine.resetState(this, clock);
           Engine.setVisible(false, this.sheets[1]); // opened as at first: the rows alone, no stale slots or details
           Engine.setVisible(false, this.sheets[2]);
           this.refresh(true);
           this.setFocus(this);
       }
       else
       {
           clock.remove(this);
           this.setOwner((Widget) null);
       }
       Engine.setVisible(on, this);
   }

   /**
    * Takes the view off the scene and releases what it loaded.
    */
   public void clear()
   {
       this.setOwner((Widget) null);
       if (this.model != null)
       {
           this.release();
       }
   }

   /**
    * Gives the focus to {@code widget}; with null, gives it back to the scene
    * when it is inside this view.
    */
   public void setFocus(Widget widget)
   {
       if (widget != null)
       {
           widget.bringToFront();
           return;
       }
       SceneNode root = Engine.session.sceneNode;
       for (Entity e = root.target; e != null; e = e.owner)
       {
           if (e == this)
           {
               root.bringToFront();
               return;
           }
       }
   }
}
