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
        WorldState units = this.units;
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
                if( Engine.isDestroyed(unit = (BattleUnit)Engine.next(units.models[j])) ) {
                    Engine.releaseCells(unit, units);
                    Engine.unregisterUnit(unit, units);
                    NodeCursor list = units.models[j];
                    Engine.removeNode(list.previous, list.span);
                }
            }
        }
        WorldState units1 = this.units;
        int reserve = Engine.getStat((byte)0, this.state.board);
        int total = 0;
        for( int side = 1; side <= 2; side++ ) {
            int before = total;
            int sum = 0;
            NodeCursor modelIterator5;
            (modelIterator5 = units1.models[(byte)side]).previous = null;
            modelIterator5.current = modelIterator5.span.first;
            while( Engine.hasNext(modelIterator5) ) {
                BattleUnit unit = (BattleUnit)Engine.next(modelIterator5);
                int weight = 0;
                for( int k = 0; k <= 1; k++ )
                    weight += unit.damageWeights[k];

                sum += weight / 2 * Engine.getPowerPercent(unit) / 100;
            }
            total = before + sum;
        }

        int budget = total - reserve * 50 / 100;
        int spent = 0;
        NodeCursor modelIterator4;
        (modelIterator4 = units1.models[0]).previous = null;
        modelIterator4.current = modelIterator4.span.first;
        while( Engine.hasNext(modelIterator4) ) {
            BattleUnit unit = (BattleUnit)Engine.next(modelIterator4);
            int current = unit.currentX;
            int next = unit.getCurrentX(budget);
            budget -= (next - current) * 50 / 100;
            spent += next;
        }

        Engine.setStat((byte)0, spent, this.state.board);
        for( int l = 0; l < 3; l++ ) {
            int index = l;
            byte statKind = (byte)l;
            WorldState units2 = this.units;
            int result = 0;
            int value;
            if( Engine.getGlobalStat((byte)0, Engine.getGlobalStats()) == 0 ) {
                value = 127;
            } else {
                switch( statKind ) {
                case 0: {
                    int bonus = Engine.getGlobalStat((byte)1, Engine.getGlobalStats()) * 100 / 255
                            - Engine.getPlayer().stats.modifier;
                    int extra = 0;
                    if( bonus > 0 )
                        extra = bonus;
                    int scaled = (extra + 100) * Engine.getGlobalStat((byte)0, Engine.getGlobalStats()) / 100;
                    result = Engine.combine(Engine.countUnits((byte)0, units2), scaled);
                    break;
                }
                case 1: {
                    int derived = Engine.derive(Engine.countUnits((byte)0, units2));
                    result = Engine.combine(Engine.countUnits((byte)1, units2), derived);
                    break;
                }
                case 2: {
                    int count = Engine.countUnits((byte)0, units2);
                    int half = count * 50 / 100;
                    int derived = Engine.derive(count);
                    result = Engine.combine(Engine.countUnits((byte)2, units2), half - derived);
                    break;
                }
                default:
                    break;
                }
                value = result;
            }
            Engine.setStat((byte)(index + 2), value, this.state.board);
        }

        Engine.getGame().stateChanged = true;
    }

    public final void onHide() {
        WorldState units = this.units;
        Session session = state;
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
                Unit unit6;
                Unit cell6;
                if( (unit6 = (Unit)Engine.next(unitIterator2.model)).isAttackable()
                        && !Engine.isExcluded(cell6 = unit6) && cell6.maxRange[side] < 0 ) {
                    cell6.ready = true;
                    cell6.minRange[side] = 0;
                    if( cell6.mode == 0 ) {
                        byte layer = (byte)(side + 1);
                        int defense = -Engine.getDefense((byte)(layer - 1), cell6);
                        Engine.applyDamage(side, -Engine.spreadInfluence(layer, cell6.tileX, cell6.tileY, defense, scene), cell6);
                        if( unit == null && flag3 && j == 1 && !Engine.isHidden(cell6) ) {
                            if( cell6.mode == 0 ) {
                                unit = cell6;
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
                    SupplyNetwork recordedCells = units.scene;
                    byte side;
                    int unitHealth = Engine.getStrength(side = (byte)(convType - 1), curUnit);
                    int[] dealt = curUnit.damageDealt;
                    byte layer = (byte)(side + 1);
                    dealt[side] = Engine.spreadInfluence(
                            layer,
                            curUnit.gridX - curUnit.width / 2,
                            curUnit.gridY - curUnit.height / 2,
                            Engine.getStrength((byte)(layer - 1), curUnit),
                            recordedCells
                    );
                    if (curUnit.damageDealt[side] > 0) {
                        int[] weights = curUnit.damageWeights;
                        int percent = curUnit.damageDealt[side] * 100 / unitHealth;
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
                        Unit cell8 = (Unit)Engine.next(battleunit1.unitQueue.model);
                        for( int i4 = 0; i4 <= 1; i4++ ) {
                            byte side = (byte)i4;
                            cell8.ready = true;
                            cell8.minRange[side] = 0;
                            if( cell8.mode == 0 ) {
                                int remaining;
                                int taken;
                                if( (remaining = Math.abs(cell8.maxRange[side])) < (taken = battleunit1.damageDealt[i4]) )
                                    taken = remaining;
                                battleunit1.damageDealt[i4] -= taken;
                                Engine.applyDamage(side, -taken, cell8);
                            }
                        }

                        if( unitFocus == null && flag7 && !Engine.isHidden(cell8) ) {
                            if( cell8.mode == 0 ) {
                                unitFocus = cell8;
                            }
                        }
                    }

                    if( unitFocus != null ) {
                        Engine.getHint().step = 9;
                    }
                }
                boolean flag1 = true;
                for( int l = 0; l <= 1; l++ ) {
                    boolean flag2 = battleunit1.damageWeights[l] > 0;
                    flag1 &= flag2;
                }

                if( flag1 ) {
                    battleunit1.missedTurns = 0;
                } else {
                    battleunit1.missedTurns++;
                }
                if( unitFocus != null )
                    unit1 = unitFocus;
            }

        }

        Engine.refreshInfluence((byte)0, true, null, units.scene);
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
        Selection g = session.selection;
        OpcodeTable opcodeTable = session.score;
        for( int i1 = 0; i1 < 15; i1++ ) {
            byte byte2;
            boolean flag4;
            if( (flag4 = Engine.isSpecialStat(byte2 = (byte)i1)) || Engine.isTrackedStat(byte2) ) {
                DualCounter gauge;
                (gauge = opcodeTable.cells[i1]).copyFirstToSecond();
                if( flag4 ) {
                    SpecialCell specialsample;
                    (specialsample = (SpecialCell)gauge).total = 0;
                    specialsample.samples = 0;
                    DataHolder g1 = new DataHolder(units.lists[0]);
                    while( Engine.hasNext(g1.store) ) {
                        Engine.accumulate((BattleUnit)Engine.next(g1.store), specialsample);
                    }
                    if( specialsample.kind != 10 ) {
                        NodeCursor k4 = g1.store;
                        NodeList g2;
                        k4.span = g2 = units.lists[1];
                        k4.current = g2.first;
                        k4.previous = null;
                        while( Engine.hasNext(g1.store) ) {
                            Engine.accumulate((BattleUnit)Engine.next(g1.store), specialsample);
                        }
                        NodeCursor k5 = g1.store;
                        NodeList g3;
                        k5.span = g3 = units.lists[2];
                        k5.current = g3.first;
                        k5.previous = null;
                        while( Engine.hasNext(g1.store) ) {
                            Engine.accumulate((BattleUnit)Engine.next(g1.store), specialsample);
                        }
                    }
                    Engine.evaluate(units, specialsample);
                    if( specialsample.side > 0 && specialsample.side <= 2 ) {
                        int l3 = 0;
                        int j4 = 0;
                        byte byte5 = (byte)(specialsample.side - 1);
                        ModelHolder flatModelIterator2 = new ModelHolder(g);
                        while( Engine.hasNext(flatModelIterator2.model) ) {
                            Unit unit7;
                            Unit cell7;
                            if( (unit7 = (Unit)Engine.next(flatModelIterator2.model)).isAttackable()
                                    && !Engine.isExcluded(cell7 = unit7) && cell7.maxRange[byte5] < 0 ) {
                                l3 += Engine.getInfluence(byte5, cell7);
                                j4++;
                            }
                        }

                        if( j4 > 0 ) {
                            specialsample.total = l3 / j4 + specialsample.total;
                            specialsample.samples++;
                        }
                    }
                } else {
                    int k;
                    switch( gauge.kind ) {
                    case 7: // '\007'
                        k = 5000;
                        break;

                    default: {
                        int outData = Engine.getGlobalStat((byte)0, Engine.getGlobalStats());
                        int floor = 1;
                        if( outData > 1 )
                            floor = outData;
                        k = floor;
                        break;
                    }
                    }
                    int l2;
                    if( 255 < (l2 = gauge.current * 255 / k) )
                        l2 = 255;
                    gauge.setFirst(l2);
                }
                if( Engine.isModeOne(Engine.getGame()) )
                    Engine.publishStat(byte2, opcodeTable);
            }
        }
        StateRecord stats = this.stats;
        int outData1 = 0;
        for( int k = 5; k <= 12; k++ )
            outData1 += Engine.getRecordStat((byte)k, stats.chunk);

        stats.average = outData1 / 8;
        NodeCursor animIterator;
        (animIterator = stats.world.models[0]).previous = null;
        animIterator.current = animIterator.span.first;
        while( Engine.hasNext(animIterator) ) {
            ((Body)Engine.next(animIterator)).percent = stats.average * 100 / 255;
        }
        Session animator2 = this.state;
        StateRecord stats1 = this.stats;
        int average = stats1.average;
        int l1 = stats1.bonus + average;
        int i2 = 255;
        if( l1 < 255 )
            i2 = l1;
        int j2 = i2;
        if( i2 < 0 )
            j2 = 0;
        Engine.setStat((byte)1, j2, animator2.board);
    }

    /** What stands on each tile of the board: zones' buildings and placed items. */
    public UnitGrid grid = new UnitGrid();
    /** The obstacle tiles scattered over the board. */
    public ObstacleList obstacles = new ObstacleList();
    /** Milliseconds of the current turn played so far (GameEngine.passTime). */
    public int time;
}
