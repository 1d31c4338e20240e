public final class EntityFactory extends Widget {

  public MapRenderer leftSlot;
  public MapRenderer rightSlot;
  public CharString sprite;
  public short kind;
  public Sprite position;
  public Sprite movement;
  public Sprite effectA;
  public Sprite effectB;
  public SceneNode owner3;
  public StreamedSprite brain;
  public StreamedSprite targetBrain;
  public IntBuffer animator;
  public FrameSprite lastFrame;
  public FrameSprite[] frames;
  public FrameSprite[] cells;
  public MapRenderer[] children;
  public Widget parent;
  public Widget link;
  public int flags;

  /**
   * The kind chooses which parts are built; kinds other than 1, 2 and 3 get only initEntity.
   */
  public EntityFactory(int i, int kind) {
    this.kind = (short) kind;
    switch (kind) {
      case 2:
        GameEngine.initEntity(i, this);
        frames = null;
        cells = null;
        children = null;
        lastFrame = new FrameSprite();
        movement = new Sprite();
        movement.setOwner(this); // the description, under the title
        GameEngine.drawSprite((short) 8, (short) 24, (short) 258, (short) 16, movement);
        effectA = new Sprite();
        effectB = new Sprite();
        frames = new FrameSprite[3];
        cells = new FrameSprite[3];
        // The three child slots are left empty; only frames and cells are filled.
        children = new MapRenderer[3];
        // i is reused as the loop counter after initEntity has used it.
        for (i = 0; i < 3; i++) {
          frames[i] = new FrameSprite();
          cells[i] = new FrameSprite();
        }
        break;

      case 3:
        // Kind 3 ignores i and always uses 15.
        GameEngine.initEntity(15, this);
        break;

      case 1:
        GameEngine.initEntity(i, this);
        movement = new Sprite();
        break;

      default:
        GameEngine.initEntity(i, this);
        break;
    }
  }

  /** A sheet is a plain light box under its content. */
  public void paint(RenderTarget target) {
    GameEngine.paintSprite(x, y, width, height, 240, 232, 200, target);
    // The box is painted first so the content lies on top of it.
    super.paint(target);
  }

  // the cost of the item shown
  public Sprite priceLabel;
  // a frame that shows a small value (setValue)
  public FrameSprite marker;
  // the widget framed in the box (setFrameContent)
  public Widget content;
  // raised over the other sheets of its panel (PlayScreen lays them out unraised)
  public boolean highlighted;
}
