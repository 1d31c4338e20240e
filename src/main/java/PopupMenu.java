/**
 * Popup screen whose updateScreen fills its texts from the children of screenB, using the int
 * fields as child ids and one of them as the effect label's offset. The constructor sets margin 9,
 * offsetY 19, spacing 16 and offsetX -75, and takes columns from count.
 */
public final class PopupMenu extends GameScreen {
    private int margin;
    private int columns;
    private int offsetX;
    private int offsetY;
    private int spacing;

    public PopupMenu(int id, int count) {
        super(id, 786456, 11, (byte) 0);
        this.margin = 9;
        this.columns = count;
        this.offsetX = -75;
        this.offsetY = 19;
        this.spacing = 16;

    }

    public final void updateScreen() {
        super.updateScreen();
        TreeNode b = this.screenB;
        GameEngine.setText((CharString) GameEngine.getChild(this.margin, b), (Sprite) GameEngine.getChild(6, b));
        CharString title = (CharString) GameEngine.getChild(this.columns, b);
        // player, hintLabel and effectLabel are the sprites that initContent creates under menu.
        GameEngine.assignText(this.player, title);
        GameEngine.setText((CharString) GameEngine.getChild(this.offsetY, b), this.hintLabel);
        GameEngine.setOffset(0, this.hintLabel);
        GameEngine.setText((CharString) GameEngine.getChild(this.spacing, b), this.effectLabel);
        GameEngine.setOffset(this.offsetX, this.effectLabel);

    }

    /**
     * Returns margin, which the constructor sets to 9.
     */
    public final int getPhase() {
        return this.margin;
    }

    /** The popup's title, hint and effect texts. */
    private Sprite player;
    private Sprite hintLabel;
    private Sprite effectLabel;

    /** Makes the content and the popup's three texts over it. */
    public final void initContent() {
        super.initContent();
        this.player = new Sprite();
        this.hintLabel = new Sprite();
        this.effectLabel = new Sprite();
        this.player.setOwner(this.menu);
        this.hintLabel.setOwner(this.menu);
        this.effectLabel.setOwner(this.menu);
    }
}
