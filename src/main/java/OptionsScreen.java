/**
 * Screen with 9 items and 26 extras that shows a details panel for the chosen slot. setModel takes
 * a pending text job; isReady waits for it and release lets it go. layout and the fixed-text path
 * of onResize each look up their own text job and release it before returning. onResize fills
 * sheets[2] with a title and then either a price or an unlock hint, depending on whether the slot
 * can be placed and is unlocked.
 */
public final class OptionsScreen extends PlayScreen {

    public OptionsScreen(PositionPanel panel) {
        super(panel, 9, 26);
        this.sheets[2] = new EntityFactory(12, 2);
        this.captions = new CharString[9];

    }

    public final void setModel(Job model) {
        super.setModel(model);
        this.pending = GameEngine.lookupPending(-2145353687, GameEngine.getScreenData().timer, 0, GameEngine.getScreenData());

    }

    public final boolean isReady() {
        boolean flag;

        // Ready only when the parent is ready, the pending job exists and GameEngine.isReady
        // reports it ready.
        if (super.isReady() && this.pending != null && GameEngine.isReady(this.pending)) {
            flag = true;
        } else {
            flag = false;
        }

        return flag;
    }

    public final void loadChildren() {
        super.loadChildren();
        TreeNode hdr = this.model.reader;
        this.container = (Widget) GameEngine.getChild(14, hdr);
        // Child ids run in one sequence: the container is 14, items take 17 to 25 and extras take
        // 26 to 51.
        int id = 17;

        for (int i = 0; i < 9; i++) {
            this.items[i] = (SwitchItem) GameEngine.getChild(id++, hdr);
        }

        for (int i = 0; i < 26; i++) {
            this.extras[i] = (SwitchItem) GameEngine.getChild(id++, hdr);
        }

    }

    public final void layout() {
        super.layout();

        Job texts = GameEngine.lookupPending(-2145353687, GameEngine.getScreenData().timer, 0, GameEngine.getScreenData());
        TreeNode node = texts.reader;
        GameEngine.setText((CharString) GameEngine.getChild(197, node), this.sheets[0]);

        for (int i = 0; i < 9; i++) {
            // Captions come from children 199 to 207, one for each item.
            this.captions[i] = (CharString) GameEngine.getChild(i + 199, node);
        }

        // Releases the job looked up above, so each lookup here is paired with one release.
        GameEngine.releaseJob(texts);
    }

    public final void release() {
        super.release();

        if (this.pending != null) {
            GameEngine.releaseJob(this.pending);
            this.pending = null;
        }

        for (int i = 0; i < this.captions.length; i++) {
            this.captions[i] = null;
        }

    }

    public final void onResize(int code, int slot) {
        byte type = (byte) code;
        boolean fallthru;

        // A slot takes the table path unless its type is 0 or less, its type is 8, or it is type 2
        // with slot 0; those cases use the fixed text ranges in the else branch.
        if (type > 0 && type != 8 && (type != 2 || slot != 0)) {
            fallthru = true;
        } else {
            fallthru = false;
        }

        if (fallthru) {
            // Column is type + 2. Type 2 shifts its row down by one because its slot 0 is handled
            // elsewhere, so type 2, slot 3 reads column 4, row 2.
            int col = type - 1 + 3;
            Level level = GameEngine.session.sceneNode.controller.worldState.level;
            int row;

            if (type == 2) {
                row = slot - 1;
            } else {
                row = slot;
            }

            byte idx = GameEngine.getValueAt(col, row, level);
            EntityFactory obj = this.sheets[2];

            GameEngine.setText(GameEngine.lookupTitle(this.pending, idx, 0), obj);

            CharString hint;

            // When the slot can be placed, the hint is child 52 of the model if the world is
            // usable and the slot is unlocked, otherwise title variant 2, and the price label and
            // marker are hidden. When it cannot be placed, the hint is variant 1, and the cost
            // from countBuildings is shown and kept in price.
            if (GameEngine.canPlaceIndex(type, slot, this.config) == 1) {
                WorldState world;

                if (GameEngine.isUsable(world = GameEngine.session.sceneNode.controller.worldState) && GameEngine.isUnlocked((byte) 0, type, slot, world.unlocks)) {
                    hint = (CharString) GameEngine.getChild(52, this.model.reader);
                } else {
                    hint = GameEngine.lookupTitle(this.pending, idx, 2);
                }

                GameEngine.setVisible(false, obj.priceLabel);
                GameEngine.setVisible(false, obj.marker);
                GameEngine.isUsableEntity(obj);
                GameEngine.refreshEntity(obj);
            } else {
                hint = GameEngine.lookupTitle(this.pending, idx, 1);
                int cost = GameEngine.countBuildings(idx, 2, false, level);
                Sprite label = obj.priceLabel;
                GameEngine.setText(GameEngine.computeCost(cost, true), label);
                this.price = cost;
                GameEngine.setVisible(true, obj.priceLabel);
                GameEngine.setValue(GameEngine.countBuildings(idx, 3, false, level), obj);
                GameEngine.updateTileMap(level, idx, (byte) 12, obj);
            }

            GameEngine.setDescription(hint, obj);
        } else {
            Job texts = GameEngine.lookupPending(-2145353687, GameEngine.getScreenData().timer, 0, GameEngine.getScreenData());
            TreeNode hdr = texts.reader;
            int cost;
            int off;
            int markerFrame = 0;

            if (type == 8) {
                cost = 5;
                off = 215;
            } else if (type == 2) {
                cost = 10;
                markerFrame = 1;
                off = 218;
            } else {
                // Other types price by slot modulo 3: slots 0, 1 and 2 cost 10, 20 and 40, and the
                // pattern then repeats.
                switch (slot % 3) {
                    case 0:
                        cost = 10;
                        break;
                    case 1:
                        cost = 20;
                        break;
                    default:
                        cost = 40;
                        break;
                }

                off = 221;
            }

            EntityFactory details = this.sheets[2];
            // Each slot owns three texts starting at base: the title, then the hint for a slot
            // that cannot be placed, then the hint for a placeable but locked slot. Type 0, slot 4
            // gives base 221 + 12 = 233 and cost 20.
            int base = off + slot * 3;

            GameEngine.setText((CharString) GameEngine.getChild(base, hdr), details);

            CharString hint;

            if (GameEngine.canPlaceIndex(type, slot, this.config) == 1) {
                WorldState world;

                if (GameEngine.isUsable(world = GameEngine.session.sceneNode.controller.worldState) && GameEngine.isUnlocked((byte) 0, type, slot, world.unlocks)) {
                    hint = (CharString) GameEngine.getChild(53, this.model.reader);
                } else {
                    hint = (CharString) GameEngine.getChild(base + 1 + 1, hdr);
                }

                GameEngine.setVisible(false, details.priceLabel);
            } else {
                hint = (CharString) GameEngine.getChild(base + 1, hdr);
                Sprite label = details.priceLabel;
                GameEngine.setText(GameEngine.computeCost(cost, true), label);
                this.price = cost;
                GameEngine.setVisible(true, details.priceLabel);
            }

            GameEngine.setDescription(hint, details);
            GameEngine.isUsableEntity(details);
            GameEngine.refreshEntity(details);

            // Type 2 shows marker frame 1; every other type in this path hides the marker.
            if (type == 2) {
                GameEngine.setValue(markerFrame, details);
            } else {
                GameEngine.setVisible(false, details.marker);
            }

            GameEngine.releaseJob(texts);
        }

    }

    private Job pending;
    /** The price shown for the pending slot. */
    public int price;
}
