/**
 * Runs both halves of a turn over the three BattleUnit lists in units.models. onShow lets units
 * try placements, unlinks destroyed units, budgets from the weights of lists 1 and 2 for list 0,
 * and writes board stats 0, 2, 3 and 4. onHide spreads each side's influence, records each unit's
 * dealt amount and weight, hands dealt amounts to queued buildings, counts missed turns, resets
 * bounds, refreshes score gauges and writes board stat 1. The weights set by onHide feed the next
 * onShow's budget.
 */
public final class TurnProcessor extends InputListener {

    public Session state;
    public GameData rules;
    public WorldState units;
    public StateRecord stats;

    public TurnProcessor(GameBoard gameboard) {
        state = new Session(gameboard);
        rules = new GameData();
        units = new WorldState();
        stats = new StateRecord();
    }

    public final void onShow() {
        // In game mode 3 no unit gets its placement step, but cleanup and stats below still run.
        if( Engine.getGame().mode != 3 ) {
            for( int i = 0; i < 3; i++ ) {
                NodeCursor modelIterator;
                (modelIterator = units.models[i]).previous = null;
                modelIterator.current = modelIterator.span.first;
                while( Engine.hasNext(units.models[i]) ) {
                    ((BattleUnit)Engine.next(units.models[i])).onShow();
                }
            }
        }
        for( int j = 0; j < 3; j++ ) {
            NodeCursor modelIterator3;
            (modelIterator3 = units.models[j]).previous = null;
            modelIterator3.current = modelIterator3.span.first;
            while( Engine.hasNext(units.models[j]) ) {
                BattleUnit unit;
                // A destroyed unit gives back its cells and registration before it is unlinked
                // from list j during the same walk.
                if( Engine.isDestroyed(unit = (BattleUnit)Engine.next(units.models[j])) ) {
                    Engine.releaseCells(unit, units);
                    Engine.unregisterUnit(unit, units);
                    NodeCursor list = units.models[j];
                    Engine.removeNode(list.previous, list.span);
                }
            }
        }
        // Reads the previous value of board stat 0 before it is overwritten with spent below.
        int reserve = Engine.getStat((byte)0, this.state.board);
        int total = 0;
        for( int side = 1; side <= 2; side++ ) {
            int before = total;
            int sum = 0;
            NodeCursor modelIterator5;
            (modelIterator5 = units.models[(byte)side]).previous = null;
            modelIterator5.current = modelIterator5.span.first;
            while( Engine.hasNext(modelIterator5) ) {
                BattleUnit unit = (BattleUnit)Engine.next(modelIterator5);
                int weight = 0;
                for( int k = 0; k <= 1; k++ )
                    weight += unit.damageWeights[k];

                // The summed weight is halved before scaling by power percent; for example,
                // weights 40 and 60 give 50, and power 80 gives 50 * 80 / 100 = 40.
                sum += weight / 2 * Engine.getPowerPercent(unit) / 100;
            }
            total = before + sum;
        }

        // Half the reserve is subtracted; for example, total 300 and reserve 120 give a budget of
        // 240.
        int budget = total - reserve * 50 / 100;
        int spent = 0;
        NodeCursor modelIterator4;
        (modelIterator4 = units.models[0]).previous = null;
        modelIterator4.current = modelIterator4.span.first;
        while( Engine.hasNext(modelIterator4) ) {
            BattleUnit unit = (BattleUnit)Engine.next(modelIterator4);
            int current = unit.currentX;
            // Units are served in list order, each charged half of its increase, so earlier units
            // see a larger budget. With budget 240, a unit going from 100 to 160 leaves 210 and
            // adds 160 to spent.
            int next = unit.getCurrentX(budget);
            budget -= (next - current) * 50 / 100;
            spent += next;
        }

        Engine.setStat((byte)0, spent, this.state.board);
        for( int l = 0; l < 3; l++ ) {
            byte statKind = (byte)l;
            int result = 0;
            int value;
            // With global stat 0 at zero, stats 2, 3 and 4 are all set to 127.
            if( Engine.getGlobalStat((byte)0, Engine.getGlobalStats()) == 0 ) {
                value = 127;
            } else {
                switch( statKind ) {
                case 0: {
                    // For example, global stat 1 of 204 gives 80. A modifier of 30 leaves a bonus
                    // of 50, and with global stat 0 at 200 the scaled value is 150 * 200 / 100 =
                    // 300. A negative bonus counts as 0.
                    int bonus = Engine.getGlobalStat((byte)1, Engine.getGlobalStats()) * 100 / 255
                            - Engine.getPlayer().stats.modifier;
                    int extra = 0;
                    if( bonus > 0 )
                        extra = bonus;
                    int scaled = (extra + 100) * Engine.getGlobalStat((byte)0, Engine.getGlobalStats()) / 100;
                    result = Engine.combine(Engine.countUnits((byte)0, units), scaled);
                    break;
                }
                case 1: {
                    int derived = Engine.derive(Engine.countUnits((byte)0, units));
                    result = Engine.combine(Engine.countUnits((byte)1, units), derived);
                    break;
                }
                case 2: {
                    int count = Engine.countUnits((byte)0, units);
                    int half = count * 50 / 100;
                    int derived = Engine.derive(count);
                    // Kind 2 combines list 2's count with half of list 0's count minus derive of
                    // that count.
                    result = Engine.combine(Engine.countUnits((byte)2, units), half - derived);
                    break;
                }
                default:
                    break;
                }
                value = result;
            }
            // Stat kinds 0, 1 and 2 are stored at board stats 2, 3 and 4.
            Engine.setStat((byte)(l + 2), value, this.state.board);
        }

        Engine.getGame().stateChanged = true;
    }

    public final void onHide() {
        Session session = state;
        // Hint step 8 clears the focus point to (-1, -1); finding a building below sets step 9 and
        // a new focus.
        if( Engine.getHint().step == 8 ) {
            session.focusPoint[0] = -1;
            session.focusPoint[1] = -1;
        }
        SupplyNetwork scene = units.scene;
        Unit unit = null;
        boolean flag3 = Engine.hasFlag((byte)4, Engine.getHint());
        ModelHolder unitIterator2 = new ModelHolder(session.selection);
        for( int j = 0; j <= 1; j++ ) {
            Engine.refreshInfluence((byte)(j + 1), true, session.selection, scene);
            byte side = (byte)j;
            NodeCursor modelIterator5;
            (modelIterator5 = unitIterator2.model).previous = null;
            modelIterator5.current = modelIterator5.span.first;
            while( Engine.hasNext(unitIterator2.model) ) {
                Unit building;
                // Only attackable, non-excluded buildings with a negative maxRange for this side
                // are touched: ready is set, minRange is cleared and, in mode 0, influence spread
                // from the building's tile is applied.
                if( (building = (Unit)Engine.next(unitIterator2.model)).isAttackable()
                        && !Engine.isExcluded(building) && building.maxRange[side] < 0 ) {
                    building.ready = true;
                    building.minRange[side] = 0;
                    if( building.mode == 0 ) {
                        byte layer = (byte)(side + 1);
                        int defense = -Engine.getDefense((byte)(layer - 1), building);
                        Engine.applyDamage(side, -Engine.spreadInfluence(layer, building.tileX, building.tileY, defense, scene), building);
                        // With hint flag 4 read at the start, the first visible mode-0 building
                        // found on side index 1 becomes the focus.
                        if( unit == null && flag3 && j == 1 && !Engine.isHidden(building) ) {
                            if( building.mode == 0 ) {
                                unit = building;
                            }
                        }
                    }
                }
            }
        }

        if( unit != null ) {
            session.focusPoint[0] = unit.tileX;
            session.focusPoint[1] = unit.tileY;
            Engine.getHint().step = 9;
        }

        for (int i = 1; i <= 2; i++) {
            byte convType;
            Engine.refreshInfluence(convType = (byte) i, false, null, units.scene);
            for (int typeIdx = 0; typeIdx < 3; typeIdx++) {
                NodeCursor unitIterModel;
                (unitIterModel = units.models[typeIdx]).previous = null;
                unitIterModel.current = unitIterModel.span.first;
                while (Engine.hasNext(units.models[typeIdx])) {
                    BattleUnit curUnit = (BattleUnit)Engine.next(units.models[typeIdx]);
                    byte side;
                    int need = Engine.getStrength(side = (byte)(convType - 1), curUnit);
                    int[] dealt = curUnit.damageDealt;
                    byte layer = (byte)(side + 1);
                    // Influence spreads from a middle cell of the footprint; for example, gridX 10
                    // and width 4 give x 8.
                    dealt[side] = Engine.spreadInfluence(
                            layer,
                            curUnit.gridX - curUnit.width / 2,
                            curUnit.gridY - curUnit.height / 2,
                            Engine.getStrength((byte)(layer - 1), curUnit),
                            units.scene
                    );
                    if (curUnit.damageDealt[side] > 0) {
                        int[] weights = curUnit.damageWeights;
                        // For example, need 200 and dealt 50 give weight 25; dealt 1 gives percent
                        // 0, which is raised to weight 1. The continue keeps the weight from being
                        // zeroed.
                        int percent = curUnit.damageDealt[side] * 100 / need;
                        int weight = 1;
                        if (percent > 1)
                            weight = percent;
                        weights[side] = weight;
                        continue;
                    }
                    curUnit.damageWeights[side] = 0;
                }
            }
        }
        Unit unit1 = null;
        for( int i = 0; i < 3; i++ ) {
            NodeCursor modelIterator13;
            (modelIterator13 = units.models[i]).previous = null;
            modelIterator13.current = modelIterator13.span.first;
            while( Engine.hasNext(modelIterator13) ) {
                BattleUnit battleunit1 = (BattleUnit)Engine.next(modelIterator13);
                Unit unitFocus = null;
                if( battleunit1.terrain.range.count > 0 ) {
                    boolean flag7 = Engine.hasFlag((byte)4, Engine.getHint());
                    NodeCursor modelIterator14;
                    (modelIterator14 = battleunit1.unitQueue.model).previous = null;
                    modelIterator14.current = modelIterator14.span.first;
                    while( Engine.hasNext(battleunit1.unitQueue.model) ) {
                        Unit building = (Unit)Engine.next(battleunit1.unitQueue.model);
                        for( int j = 0; j <= 1; j++ ) {
                            byte side = (byte)j;
                            building.ready = true;
                            building.minRange[side] = 0;
                            if( building.mode == 0 ) {
                                int remaining;
                                int taken;
                                // Each building takes the smaller of |maxRange[side]| and what is
                                // left, so queue order decides who is served. With 30 dealt, a
                                // building at -20 takes 20 and the next at -15 takes the remaining
                                // 10.
                                if( (remaining = Math.abs(building.maxRange[side])) < (taken = battleunit1.damageDealt[j]) )
                                    taken = remaining;
                                battleunit1.damageDealt[j] -= taken;
                                Engine.applyDamage(side, -taken, building);
                            }
                        }

                        if( unitFocus == null && flag7 && !Engine.isHidden(building) ) {
                            if( building.mode == 0 ) {
                                unitFocus = building;
                            }
                        }
                    }

                    if( unitFocus != null ) {
                        Engine.getHint().step = 9;
                    }
                }
                boolean bothSupplied = true;
                for( int l = 0; l <= 1; l++ ) {
                    bothSupplied &= battleunit1.damageWeights[l] > 0;
                }

                // missedTurns returns to 0 only when both weights are positive.
                if( bothSupplied ) {
                    battleunit1.missedTurns = 0;
                } else {
                    battleunit1.missedTurns++;
                }
                // The last unit with a focus wins and overrides the focus point set from the
                // selection above.
                if( unitFocus != null )
                    unit1 = unitFocus;
            }

        }

        Engine.refreshInfluence((byte)0, true, null, units.scene);
        // Influence layer 0 is refreshed before every unit's bounds are reset, walking lists 2, 1,
        // 0.
        for( int j1 = 2; j1 >= 0; j1-- ) {
            NodeCursor modelIterator17;
            (modelIterator17 = units.models[j1]).previous = null;
            modelIterator17.current = modelIterator17.span.first;
            while( Engine.hasNext(units.models[j1]) ) {
                ((BattleUnit)Engine.next(units.models[j1])).initBounds(units.scene);
            }
        }

        if( unit1 != null ) {
            session.focusPoint[0] = unit1.tileX;
            session.focusPoint[1] = unit1.tileY;
        }
        Selection selection = session.selection;
        OpcodeTable table = session.score;
        for( int i = 0; i < 15; i++ ) {
            byte kind;
            boolean special;
            if( (special = Engine.isSpecialStat(kind = (byte)i)) || Engine.isTrackedStat(kind) ) {
                DualCounter gauge;
                (gauge = table.cells[i]).copyFirstToSecond();
                if( special ) {
                    SpecialCell specialsample;
                    (specialsample = (SpecialCell)gauge).total = 0;
                    specialsample.samples = 0;
                    DataHolder zones = new DataHolder(units.lists[0]);
                    while( Engine.hasNext(zones.store) ) {
                        Engine.accumulate((BattleUnit)Engine.next(zones.store), specialsample);
                    }
                    if( specialsample.kind != 10 ) {
                        NodeList commercial;
                        zones.store.span = commercial = units.lists[1];
                        zones.store.current = commercial.first;
                        zones.store.previous = null;
                        while( Engine.hasNext(zones.store) ) {
                            Engine.accumulate((BattleUnit)Engine.next(zones.store), specialsample);
                        }
                        NodeList industrial;
                        zones.store.span = industrial = units.lists[2];
                        zones.store.current = industrial.first;
                        zones.store.previous = null;
                        while( Engine.hasNext(zones.store) ) {
                            Engine.accumulate((BattleUnit)Engine.next(zones.store), specialsample);
                        }
                    }
                    Engine.evaluate(units, specialsample);
                    // For side 1 or 2, the average influence over matching buildings is added
                    // once; for example, sum 90 over 3 buildings adds 30 and one sample.
                    if( specialsample.side > 0 && specialsample.side <= 2 ) {
                        int sum = 0;
                        int count = 0;
                        byte side = (byte)(specialsample.side - 1);
                        ModelHolder buildings = new ModelHolder(selection);
                        while( Engine.hasNext(buildings.model) ) {
                            Unit building;
                            if( (building = (Unit)Engine.next(buildings.model)).isAttackable()
                                    && !Engine.isExcluded(building) && building.maxRange[side] < 0 ) {
                                sum += Engine.getInfluence(side, building);
                                count++;
                            }
                        }

                        if( count > 0 ) {
                            specialsample.total = sum / count + specialsample.total;
                            specialsample.samples++;
                        }
                    }
                } else {
                    int scale;
                    switch( gauge.kind ) {
                    case 7: // '\007'
                        scale = 5000;
                        break;

                    default: {
                        int population = Engine.getGlobalStat((byte)0, Engine.getGlobalStats());
                        int floor = 1;
                        if( population > 1 )
                            floor = population;
                        scale = floor;
                        break;
                    }
                    }
                    int level;
                    // Scales to 0 to 255 against 5000 for kind 7 and against the population (at
                    // least 1) otherwise; for example, 2500 against 5000 gives 127, and results
                    // above 255 are capped.
                    if( 255 < (level = gauge.current * 255 / scale) )
                        level = 255;
                    gauge.setFirst(level);
                }
                // Only mode one publishes the stat.
                if( Engine.isModeOne(Engine.getGame()) )
                    Engine.publishStat(kind, table);
            }
        }
        int sum = 0;
        for( int k = 5; k <= 12; k++ )
            sum += Engine.getRecordStat((byte)k, stats.chunk);

        // Averages the eight record stats 5 to 12.
        stats.average = sum / 8;
        NodeCursor animIterator;
        (animIterator = stats.world.models[0]).previous = null;
        animIterator.current = animIterator.span.first;
        // Each body in the first list gets the average as a percent of 255.
        while( Engine.hasNext(animIterator) ) {
            ((Body)Engine.next(animIterator)).percent = stats.average * 100 / 255;
        }
        int average = stats.average;
        // Approval is bonus plus average, clamped to 0 to 255: average 200 with bonus 80 gives
        // 255, and with bonus -250 it gives 0.
        int raw = stats.bonus + average;
        int capped = 255;
        if( raw < 255 )
            capped = raw;
        int approval = capped;
        if( capped < 0 )
            approval = 0;
        Engine.setStat((byte)1, approval, state.board);
    }

    /** What stands on each tile of the board: zones' buildings and placed items. */
    public UnitGrid grid = new UnitGrid();
    /** The obstacle tiles scattered over the board. */
    public ObstacleList obstacles = new ObstacleList();
    /** Milliseconds of the current turn played so far (GameEngine.passTime). */
    public int time;
}
