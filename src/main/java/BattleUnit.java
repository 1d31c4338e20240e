/**
 * Places samples inside a rectangular footprint of width by height cells whose cell with the
 * largest coordinates is (gridX, gridY). On each onShow where currentX has moved at least 100
 * above movedDistance, it tries to create one sample. If some footprint cell can still take a 1x1
 * placement, it runs a ring search around the footprint's lowest corner; otherwise it runs a row
 * scan that replaces existing cells with a larger option. After any change of 100 or more,
 * movedDistance is reset from the units in unitQueue. TurnProcessor calls onShow and initBounds
 * and fills the damage arrays.
 */
public abstract class BattleUnit extends InputListener {

    /**
     * The amount onShow measures against movedDistance; TurnProcessor.onShow reads it through
     * getCurrentX, passing its remaining budget.
     */
    public int currentX;
    /**
     * The footprint spans gridX - width + 1 to gridX, and likewise for y.
     */
    public int gridX;
    public int gridY;
    public int width;
    public int height;
    public int cellCount;
    public Selection terrain;
    public ModelHolder unitQueue;
    public int unitKind;
    public byte unitLevel;
    /**
     * Both grids hold width * height bits indexed through Engine.cellIndex; the ring search
     * accepts a cell only when it is reachable and not yet visited.
     */
    public BitArray visitedGrid;
    public BitArray reachableGrid;
    public int moveCounts[] = new int[2];
    /**
     * One entry per side index 0 and 1; TurnProcessor.onHide sets it from spreadInfluence and then
     * draws it down over the buildings in unitQueue.
     */
    public int damageDealt[] = new int[2];
    /**
     * Percent of the side's strength that was dealt, at least 1 when anything was dealt and 0
     * otherwise; TurnProcessor sums both entries into its budget.
     */
    public int damageWeights[] = new int[2];
    public boolean active;
    public Game ownerList;
    /**
     * Set to -1 by the full constructor, which enables onShow and initBounds; any other value
     * makes both do nothing.
     */
    private int initFlag;
    /**
     * Baseline for currentX: onShow resets it to the summed unit value of unitQueue, and restore
     * sets it from getPowerPercent.
     */
    private int movedDistance;
    public Counter pathState;
    /**
     * The x and y where both the ring search and the scan start.
     */
    private short boundsBuffer[];
    public int lastIndex;
    public int maxSteps;
    /**
     * Counts turns in a row in which the two damage weights were not both positive;
     * TurnProcessor.onHide resets it to 0 otherwise.
     */
    public int missedTurns;
    public Session animator;

    /**
     * The budget is ignored here, so TurnProcessor's charge of half the increase is 0 unless a
     * subclass overrides this.
     */
    public int getCurrentX(int budget) {
        return currentX;
    }

    public final void onShow() {
        if( this.initFlag == -1 ) {
            // For example, currentX 250 against movedDistance 140 differs by 110 and acts. Against
            // 230 the difference is 90, and everything, movedDistance included, stays as it was.
            boolean changed = Math.abs(this.currentX - this.movedDistance) >= 100;
            if( changed ) {
                if( this.currentX > this.movedDistance ) {
                    // true when no cell of the footprint can take a 1x1 placement
                    boolean footprintFull = true;
                    footprint: for( int dx = 0; dx < this.width; dx++ ) {
                        for( int dy = 0; dy < this.height; dy++ ) {
                            // The search stops at the first footprint cell that can take a 1x1
                            // placement; only when none can does the replacing scan run instead of
                            // the ring search.
                            if( Engine.canPlace(this.gridX - dx, this.gridY - dy, 1, this) ) {
                                footprintFull = false;
                                break footprint;
                            }
                        }
                    }
                    if( !footprintFull ) {
                        short[] bounds = this.boundsBuffer;
                        Settings settings = Engine.session.sceneNode.controller.settings;
                        short originX = bounds[0];
                        short originY = bounds[1];
                        int size = this.height;
                        if( this.width > size )
                            size = this.width;
                        // The shared settings object holds the search state. Width and height hold
                        // the origin, scale holds the outermost ring radius (the larger footprint
                        // side), startX and startY hold the current cell, and extra holds the
                        // current ring radius.
                        settings.width = originX;
                        settings.height = originY;
                        settings.scale = size;
                        settings.startX = Engine.defaultStart;
                        settings.startY = Engine.defaultStart;
                        settings.extra = 0;
                        // walk outwards in square rings around the origin; result is packed as x << 16 | y
                        int found;
                        // From Engine.defaultStart, the first step lands on the origin (ox, oy).
                        // Ring 1 then visits (ox+1,oy-1), (ox+1,oy), (ox+1,oy+1), (ox,oy+1),
                        // (ox-1,oy+1), (ox-1,oy), (ox-1,oy-1) and (ox,oy-1). Reaching (ox+extra-1,
                        // oy-extra) opens the next ring. The search gives up once ring scale is
                        // done, so width 3 and height 2 cover a 7 by 7 square.
                        while( true ) {
                            if( settings.startX == settings.width + settings.scale - 1
                                    && settings.startY == settings.height - settings.scale ) {
                                found = -1;
                                break;
                            }
                            if( settings.startX == Engine.defaultStart ) {
                                settings.startX = settings.width;
                                settings.startY = settings.height;
                            } else if( settings.startX == settings.width && settings.startY == settings.height
                                    || settings.startX == settings.width + settings.extra - 1
                                            && settings.startY == settings.height - settings.extra ) {
                                settings.extra++;
                                settings.startX = settings.width + settings.extra;
                                settings.startY = settings.height - settings.extra;
                            } else if( settings.startY == settings.height - settings.extra
                                    && settings.startX != settings.width + settings.extra ) {
                                settings.startX++;
                            } else if( settings.startX == settings.width - settings.extra ) {
                                settings.startY--;
                            } else if( settings.startY == settings.height + settings.extra ) {
                                settings.startX--;
                            } else {
                                settings.startY++;
                            }
                            int x = settings.startX;
                            int y = settings.startY;
                            if( !Engine.canEnterCell(x, y, this) || !Engine.canPlace(x, y, 1, this) ) {
                                continue;
                            }
                            int index = Engine.cellIndex(x, y, this);
                            boolean reachable = Engine.isBitSet(index, this.reachableGrid);
                            if( !Engine.isBitSet(index, this.visitedGrid) && reachable ) {
                                // Puts x in the high 16 bits; the -1 for "not found" shifts back
                                // to foundX -1.
                                found = x << 16 | y & 0xffff;
                                break;
                            }
                        }
                        int foundX = found >> 16;
                        short foundY = (short)found;
                        if( foundX != -1 ) {
                            byte kind = (byte)unitKind;
                            int budget = this.currentX - this.movedDistance;
                            byte level = this.unitLevel;
                            int optionSize = this.unitLevel + 1;
                            byte option;
                            // Tries square sizes from unitLevel + 1 down to 1. It keeps the first
                            // size whose lowest corner (foundX - size + 1, foundY - size + 1) lies
                            // inside the footprint, that can be placed, and for which
                            // selectBestOption, given budget currentX - movedDistance, returns an
                            // option. Size 0 yields -1, so nothing is created; with unitLevel 2,
                            // sizes 3, 2 and 1 are tried.
                            while( true ) {
                                if( optionSize <= 0 ) {
                                    option = -1;
                                    break;
                                }
                                if( this.gridX - this.width < foundX - optionSize + 1
                                        && this.gridY - this.height < foundY - optionSize + 1
                                        && Engine.canPlace(foundX, foundY, optionSize, this) ) {
                                    Level currentLevel = Engine.getLevel();
                                    if( (option = Engine.selectBestOption(kind, level, optionSize, budget,
                                            Engine.getRequiredCost(foundX, foundY, this), currentLevel)) != -1 ) {
                                        break;
                                    }
                                }
                                optionSize--;
                            }
                            if( option != -1 ) {
                                Engine.createSample(foundX, foundY, option, true, this);
                            }
                        }
                    } else {
                        // Each call starts the scan again from boundsBuffer, and it runs only
                        // while active. Each cursor cell is tried as the largest corner of a
                        // square, sizes unitLevel + 1 down to 1, with findBestOption given budget
                        // 999999.
                        short startX = this.boundsBuffer[0];
                        short startY = this.boundsBuffer[1];
                        int cursorX = startX;
                        short cursorY = startY;
                        boolean scanning = true;
                        scan: while( active && scanning ) {
                            short y = cursorY;
                            int x = cursorX;
                            Level currentLevel = Engine.getLevel();
                            byte unitLevel = this.unitLevel;
                            byte level = unitLevel;
                            int size = unitLevel + 1;
                            while( true ) {
                                boolean placed;
                                if( size > 0 ) {
                                    byte option;
                                    if( this.gridX - this.width >= x - size + 1 || this.gridY - this.height >= y - size + 1
                                            || (option = Engine.findBestOption((byte)unitKind, level, size, 999999, false,
                                                    currentLevel)) == -1 ) {
                                        size--;
                                        continue;
                                    }
                                    boolean clear = true;
                                    boolean replacing = false;
                                    Unit cell;
                                    // An existing cell anchored exactly at (x, y) whose cost
                                    // equals the option's radius counts as a replacement.
                                    // Otherwise every cell of the square must exist with cost 1,
                                    // and the first miss moves on to a smaller size.
                                    if( (cell = Engine.findCell(x, y, this)) != null
                                            && cell.getCost() == Engine.getRadiusFor(option, currentLevel)
                                            && cell.tileX == x && cell.tileY == y ) {
                                        replacing = true;
                                    } else {
                                        for( int row = y; row > y - size && clear; row-- ) {
                                            for( int col = x; col > x - size && clear; col-- ) {
                                                if( (cell = Engine.findCell(col, row, this)) == null || cell.getCost() != 1 ) {
                                                    clear = false;
                                                }
                                            }
                                        }
                                    }
                                    if( !clear ) {
                                        size--;
                                        continue;
                                    }
                                    boolean worthIt = true;
                                    // A replacement goes ahead only if getScaledValue for the
                                    // option exceeds the existing unit's value; equal values, such
                                    // as 40 and 40, fall back to a smaller size.
                                    if( replacing
                                            && Engine.getScaledValue(option, 5, false, currentLevel) <= Engine.getUnitValue(cell) ) {
                                        worthIt = false;
                                    }
                                    if( !worthIt ) {
                                        size--;
                                        continue;
                                    }
                                    // The radius by radius square ending at (x, y) is updated tile
                                    // by tile before the sample is made; success leaves the scan,
                                    // so at most one sample is made per call.
                                    int radius = Engine.getRadiusFor(option, currentLevel);
                                    for( int row = y; row > y - radius; row-- ) {
                                        for( int col = x; col > x - radius; col-- ) {
                                            Engine.updateTileAt(col, row, true, this);
                                        }
                                    }
                                    Engine.createSample(x, y, option, true, this);
                                    placed = true;
                                } else {
                                    placed = false;
                                }
                                // The next column is cursorX minus skip, where skip is the cost of
                                // a wider cell anchored at the cursor. Skip stays 0 when there is
                                // no such cell, or when that cell covers startX on the start row.
                                // From column gridX - width + skip the cursor wraps to gridX, one
                                // row lower in y, or from row gridY - height + 1 back to gridY.
                                if( !placed ) {
                                    // step the cursor to the next cell, skipping over larger cells
                                    int nextY = cursorY;
                                    int nextX = cursorX;
                                    int skip = 0;
                                    Unit cell;
                                    int cost;
                                    if( (cell = Engine.findCell(cursorX, cursorY, this)) != null && (cost = cell.getCost()) > 1
                                            && cell.tileX == cursorX
                                            && (startY != cursorY || startX < cursorX - cost + 1 || startX > cursorX) ) {
                                        skip = cost;
                                    }
                                    int newX;
                                    if( nextX == this.gridX - this.width + skip ) {
                                        if( nextY > this.gridY - this.height + 1 ) {
                                            newX = this.gridX;
                                            nextY--;
                                        } else {
                                            newX = this.gridX;
                                            nextY = this.gridY;
                                        }
                                    } else {
                                        newX = nextX - skip;
                                    }
                                    int packed = newX << 16 | nextY & 0xffff;
                                    cursorX = packed >> 16;
                                    cursorY = (short)packed;
                                    // Coming back to the start ends the scan and clears active, so
                                    // later calls skip the scan while active stays false.
                                    if( cursorX == startX && cursorY == startY ) {
                                        scanning = false;
                                        active = false;
                                    }
                                    break;
                                }
                                break scan;
                            }
                        }
                    }
                }
                // This runs after any change of 100 or more, even when currentX fell below
                // movedDistance. The queue is rewound to its first node before summing.
                int total = 0;
                NodeCursor queue;
                (queue = unitQueue.model).previous = null;
                queue.current = queue.span.first;
                while( Engine.hasNext(unitQueue.model) ) {
                    total += Engine.getUnitValue((Unit)Engine.next(unitQueue.model));
                }
                this.movedDistance = total;
            }
        }
    }

    /**
     * Puts the search start on the footprint's lowest corner; for example, gridX 10 and width 3
     * give x 8.
     */
    public void initBounds(SupplyNetwork scene) {
        if( initFlag == -1 ) {
            boundsBuffer[0] = (short)(gridX - width + 1);
            boundsBuffer[1] = (short)(gridY - height + 1);
        }
    }

    public abstract int getType();

    /**
     * Leaves initFlag at 0, so onShow and initBounds do nothing.
     */
    public BattleUnit() {
        unitQueue = new ModelHolder();
        boundsBuffer = new short[2];
        pathState = new Counter();
    }

    /**
     * boundsBuffer is built from (gridX, gridY) until initBounds or restore moves it to the
     * footprint's lowest corner.
     */
    public BattleUnit(int kind, byte level, int gridX, int gridY, int width, int height) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.width = width;
        this.height = height;
        cellCount = width * height;
        terrain = new Selection();
        unitQueue = new ModelHolder(terrain);
        unitKind = kind;
        unitLevel = level;
        visitedGrid = new BitArray(width * height);
        reachableGrid = new BitArray(width * height);
        boundsBuffer = Engine.newPair((short)gridX, (short)gridY);
        lastIndex = -1;
        pathState = new Counter();
        initFlag = -1;
        animator = Engine.getSession();
        ownerList = Engine.getGame();
        active = true;
        for( int i = 0; i < moveCounts.length; i++ )
            moveCounts[i] = 0;

        for( int i = 0; i < damageDealt.length; i++ )
            damageDealt[i] = 0;

        for( int i = 0; i < damageWeights.length; i++ )
            damageWeights[i] = 0;

    }

    /**
     * A zone continued from a save (GameEngine.loadGame), its buildings given back:
     * its people, what its growth counts as built (the worth of its buildings) and
     * its bounds, as a turn leaves them.
     */
    public void restore(int people) {
        this.currentX = people;
        // Unlike initBounds, these corner writes are not gated by initFlag.
        this.movedDistance = Engine.getPowerPercent(this);
        boundsBuffer[0] = (short)(gridX - width + 1);
        boundsBuffer[1] = (short)(gridY - height + 1);
    }

    /** Order of the zone among zones (EntryComparator). */
    public int priority;
}
