/**
 * Turns a command code into what a tool shows and does: its icon, cursor, label and hint ids, and
 * the effect of apply and perform. The constructor takes the board's shared selection handler and
 * points it at the currently selected cell, so building a command retargets that handler for
 * everyone who holds it. Every later method switches only on code and reads the current selections
 * again when it is called. Codes 1 and 2 also keep the handler as payload, codes 3 to 20 have
 * their own values, and any other code falls to the default of each switch.
 */
public class Command
{
    /**
     * Cut to a short; a value outside 0..20 is still accepted and gets the default branch
     * everywhere.
     */
    public short code;
    /**
     * The same object for every command built from this board, so targets and icon ids written
     * through it are seen by the board.
     */
    public GameConfig handler;
    // what an order command (codes 1, 2) carries: its order record
    public GameConfig payload;

    public Command(int i)
    {
        code = (short)i;
        // a tool acts through the board's handler, on the cell picked on the map
        handler = GameEngine.getBoard().selection;
        // Needs a current selection: the constructor dereferences both selections without checking
        // them.
        handler.target = GameEngine.currentSelection().cell;
        if(code == 1 || code == 2)
            payload = handler;
        switch(code)
        {
            default:
                return;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
                return;
        }
    }

    /**
     * Fixed icon per code, for example code 7 gives 12 and code 20 gives 21; codes 0, 1, 2 and
     * anything outside 3..20 give 0.
     */
    public byte baseIcon()
    {
        switch(code)
        {
            default:
                return 0;

            case 3: // '\003'
                return 2;

            case 4: // '\004'
                return 3;

            case 5: // '\005'
                return 4;

            case 6: // '\006'
                return 5;

            case 7: // '\a'
                return 12;

            case 8: // '\b'
                return 13;

            case 9: // '\t'
                return 8;

            case 18: // '\022'
                return 1;

            case 19: // '\023'
                return 15;

            case 20: // '\024'
                return 21;

            case 10: // '\n'
                return 9;

            case 11: // '\013'
                return 10;

            case 12: // '\f'
                return 11;

            case 13: // '\r'
                return 17;

            case 14: // '\016'
                return 18;

            case 15: // '\017'
                return 19;

            case 16: // '\020'
                return 6;

            case 17: // '\021'
                return 7;
        }
    }

    /**
     * Codes 0, 1, 2, 6 and 17 give -1, unlisted codes give 0, and code 8 is the only one that
     * depends on the map.
     */
    public byte cursor()
    {
        switch(code)
        {
            default:
                return 0;

            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 6: // '\006'
            case 17: // '\021'
                return -1;

            case 4: // '\004'
                return 10;

            case 7: // '\007'
                return 13;

            case 9: // '\t'
                return 18;

            case 10: // '\n'
                return 2;

            case 11: // '\013'
            case 19: // '\023'
                return 12;

            case 14: // '\016'
            case 15: // '\017'
                return 9;

            case 8: // '\b'
            {
                Cell cell;
                // Code 8 reads the controller's selected cell rather than currentSelection: it
                // gives 14 only when that cell is usable, has state 2 and an ownerId other than 2,
                // and 0 otherwise.
                byte result = (byte)(GameEngine.isUsable(cell = GameEngine.session.sceneNode.controller.selection.cell) && cell.state == 2 && cell.ownerId != 2 ? 14 : 0);
                return result;
            }
        }
    }

    /**
     * Blanks the icon of codes 13, 15, 18 and 20; for example code 15 would otherwise show its
     * base icon 19, while code 19 keeps its base icon 15.
     */
    public byte icon()
    {
        switch(code)
        {
            default:
                return baseIcon();

            case 13: // '\r'
            case 18: // '\022'
            case 20: // '\024'
                return 0;

            case 15: // '\017'
                return 0;
        }
    }

    /**
     * Writes the tool's icon id into the handler's action. For codes 4, 7, 9, 10, 11, 14, 15 and
     * 19 it matches cursor(), but codes 6 and 17 get 8 and 15 where cursor() gives -1, and codes 0
     * and 2 get 0.
     */
    public void apply()
    {
        switch(code)
        {
            case 1: // '\001'
                // Code 1 leaves whatever icon id the action already had.
                return;

            default:
                handler.action.iconId = 0;
                return;

            case 4: // '\004'
                handler.action.iconId = 10;
                return;

            case 6: // '\006'
                handler.action.iconId = 8;
                return;

            case 7: // '\007'
                handler.action.iconId = 13;
                return;

            case 9: // '\t'
                handler.action.iconId = 18;
                return;

            case 10: // '\n'
                handler.action.iconId = 2;
                return;

            case 11: // '\013'
            case 19: // '\023'
                handler.action.iconId = 12;
                return;

            case 14: // '\016'
            case 15: // '\017'
                handler.action.iconId = 9;
                return;

            case 17: // '\021'
                handler.action.iconId = 15;
                return;

            case 13: // '\r'
                handler.action.iconId = 0;
                // Code 13 also moves the currently selected cell to state 5.
                GameEngine.currentSelection().cell.state = 5;
                return;

            case 8: // '\b'
                // Reuses cursor() so the icon id and the status bar agree: only when the cell
                // check yields 14 is the indicator set to style 4, and with 0 the indicator is
                // left alone.
                byte cursor = cursor();
                handler.action.iconId = cursor;
                if(cursor == 14)
                    GameEngine.statusBar().indicator.style = 4;
                return;
        }
    }

    /**
     * Only code 8 has an effect; every other code returns without touching anything.
     */
    public void perform()
    {
        switch(code)
        {
            default:
                return;

            case 1: // '\001'
            case 2: // '\002'
                return;

            case 8: // '\b'
                Game game = GameEngine.session.sceneNode.controller.game;
                // The cell index is narrowed to a byte before it is stored, so an index of 200
                // would be stored as -56.
                byte index = (byte)GameEngine.cellIndex(GameEngine.currentSelection().cell);
                (game.turns.stats.values)[0] = index;
                (game.menu.panel).content = null;
                (game.menu.panel).mode = 5;
                // Needs game.menu to exist; SlotContainer.onTick creates it when a panel first
                // loads.
                GameEngine.showPanel(game.menu.panel);
                return;
        }
    }

    /**
     * Unlisted codes give 46; codes 10 and 11 read the controller's selected cell while code 19
     * reads currentSelection, so the two can name different owners.
     */
    public int label()
    {
        switch(code)
        {
            default:
                return 46;

            case 10: // '\n'
            case 11: // '\013'
                return GameEngine.labelFor(-2145157078, GameEngine.session.sceneNode.controller.selection.cell.ownerId);

            case 19: // '\023'
                return GameEngine.labelFor(-2145157078, GameEngine.currentSelection().cell.ownerId);

            case 9: // '\t'
                Cell cell;
                // An empty cell gets the same fixed id that codes 12, 18 and 20 use, instead of a
                // label looked up from its owner.
                return !GameEngine.isEmpty(cell = GameEngine.session.sceneNode.controller.selection.cell) ? GameEngine.labelFor(-2145157078, cell.ownerId) : -2145353687;

            case 12: // '\f'
            case 18: // '\022'
            case 20: // '\024'
                return -2145353687;
        }
    }

    /**
     * Code 9 depends on the controller's selected cell: an empty cell gives 253, a usable cell in
     * state 4 gives 5, and any other cell gives 2.
     */
    public int labelIcon()
    {
        switch(code)
        {
            default:
                return -1;

            case 11: // '\013'
                return 1;

            case 10: // '\n'
                return 0;

            case 19: // '\023'
                return 4;

            case 9: // '\t'
                Cell cell;
                int i = !GameEngine.isEmpty(cell = GameEngine.session.sceneNode.controller.selection.cell) ? ((GameEngine.isUsable(cell) && cell.state == 4) ? 5 : 2) : 253;
                return i;

            case 12: // '\f'
                return 252;

            case 18: // '\022'
                return 335;

            case 20: // '\024'
                return 291;
        }
    }

    /**
     * Only codes 9, 10, 11, 12, 18, 19 and 20 have a hint icon; every other code gives -1.
     */
    public int hintIcon()
    {
        switch(code)
        {
            default:
                return -1;

            case 12: // '\f'
                return 251;

            case 10: // '\n'
                return 249;

            case 11: // '\013'
            case 19: // '\023'
                return 250;

            case 18: // '\022'
                return 334;

            case 20: // '\024'
                return 290;

            case 9: // '\t'
                return 250;
        }
    }

    /**
     * Pairs with label(): codes 12, 18 and 20 give the same fixed id in both, and unlisted codes
     * give 46 in both.
     */
    public int hint()
    {
        switch(code)
        {
            default:
                return 46;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
                return -2145353687;
        }
    }
}
