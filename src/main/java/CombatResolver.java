/**
 * Spreads a share of this unit's currentX over the units reached through the scene's two sprite
 * lists, then rates how much was placed. initBounds stores the result in lastRatio, percentDone
 * and stallCount. getCurrentX reads the lastRatio and stallCount that initBounds last stored,
 * together with missedTurns and a tax margin, to choose a damage or a gain.
 */
public final class CombatResolver extends BattleUnit {

  private int lastRatio;
  private int stallCount;
  public int percentDone;
  public int percentLeft;

  public CombatResolver(byte level, int gridX, int gridY,
      int width, int height) {
    super(0, level, gridX, gridY, width, height);
  }

  public final void initBounds(SupplyNetwork scene) {
    super.initBounds(scene);
    int total = 0;
    int currentX = this.currentX;
    GameEngine.resetScene(false, scene);
    if (currentX > 0) {
      ScoreComparator settings = scene.settings;
      settings.primaryKey = gridX;
      settings.secondaryKey = gridY;
      int side = 1;
      do {
        // Only sides 1 and 2 run; side 3 ends the loop.
        if (side > 2) {
          break;
        }
        int prevTotal = total;
        int idx = (byte) side;
        int sum;
        sum = 0;
        int half = currentX * 50 / 100;
        int costPct;
        // Side 1's limit is computeCost(currentX), and side 2 gets what is left of half of
        // currentX. With currentX 200, half is 100; if the cost is 30, the limits are 30 and 70.
        costPct = idx != 1 ? half - GameEngine.computeCost(currentX) : GameEngine.computeCost(currentX);
        int limit = costPct;
        // Makes the side 0-based so it can index sprites and images.
        idx--;
        NodeList span = scene.sprites[idx];
        NodeCursor holder = scene.images[idx];
        GameEngine.appendNode(scene.settings, span);
        holder.previous = null;
        // Rewinds the cursor to the first node of the span before popping units from it.
        holder.current = holder.span.first;
        boolean flag;
        flag = GameEngine.hasNext(holder) && sum < limit;
        while (flag) {
          BattleUnit unit = (SpriteUnit) GameEngine.popNode(holder);
          if (GameEngine.bothCountsPositive(unit)) {
            int step;
            step = limit - sum;
            int startSum = sum;
            int moved = 0;
            int avail = GameEngine.countFreeCells(unit);
            // Each unit takes no more than the part of the limit still unmet and no more than its
            // own free cells.
            if (step > avail) {
              step = avail;
            }
            int chunk = step;
            if (avail > 0) {
              int left = gridX - width / 2;
              int top = gridY - height / 2;
              int unitLeft = unit.gridX - unit.width / 2;
              int unitTop = unit.gridY - unit.height / 2;
              do {
                // computeStep may place less than it is asked for, so the loop retries while the
                // unit still has free cells, the last step placed something and part of the chunk
                // remains. A result of -1 marks the scene dirty and counts as zero.
                int stepResult = GameEngine.computeStep((byte) 0, left, top, unitLeft,
                    unitTop, chunk, scene);
                step = stepResult;
                step = stepResult < 0 ? 0 : step;
                if (stepResult == -1) {
                  scene.dirty = true;
                }
                GameEngine.clampIncrease(step, unit);
                chunk -= step;
                moved += step;
                if (GameEngine.countFreeCells(unit) > 0 && step > 0 && chunk > 0) {
                  continue;
                }
                break;
              } while (true);
            }
            step = moved;
            // Only what was actually placed counts toward the limit.
            sum = startSum + step;
          }
          if (GameEngine.hasNext(holder) && sum < limit) {
            continue;
          }
          break;
        }
        if (sum >= limit) {
          // Any side that meets its limit clears the flag, so side 2 meeting its limit also clears
          // a dirty mark left by side 1.
          scene.dirty = false;
        }
        total = prevTotal + sum;
        side++;
      } while (true);
    }
    int totalValue = total;
    boolean dirty = scene.dirty;
    int cur = this.currentX;
    int denom = cur * 50 / 100;
    // Keeps the divisor nonzero when currentX is below 2; for example, 1 * 50 / 100 is 0.
    if (denom == 0) {
      denom = 1;
    }
    // With 70 placed against a half of 100, the ratio is 70.
    lastRatio = totalValue * 100 / denom;
    percentDone = dirty ? lastRatio : 100;
    // Counts runs in a row that fall short of 100; a full run, or a currentX of 0, resets the
    // count.
    stallCount = lastRatio < 100 && cur > 0 ? stallCount + 1 : 0;
  }

  public final int getCurrentX(int amount) {
    CityState snap = GameEngine.session.sceneNode.controller.layout.background;
    int margin;
    // An unchanged snapshot gives the full margin of 100. Otherwise the margin is percentLeft
    // minus the tax rate, floored at 0.
    if (!snap.changed) {
      margin = 100;
    } else {
      int diff = percentLeft - snap.budget.taxRate;
      margin = diff > 0 ? diff : 0;
    }
    // Checks run in order. Three stalls deal damage in proportion to the shortfall: currentX 200
    // with ratio 70 loses 60. Next come missed turns at 5%. Then a margin under 30 costs 30 minus
    // the margin, capped at 10%. Only when none of these apply is there a gain.
    if (stallCount >= 3) {
      GameEngine.applyDamage(currentX * (100 - lastRatio) / 100, this);
      stallCount = 0;
    } else if (missedTurns >= 3) {
      GameEngine.applyDamage(currentX * 5 / 100, this);
    } else if (margin < 30) {
      int o = 30 - margin;
      o = o < 10 ? o : 10;
      GameEngine.applyDamage(currentX * o / 100, this);
    } else if (amount > 0) {
      int a = amount;
      int avail = GameEngine.countFreeCells(this);
      a = a < avail ? a : avail;
      int pct = margin;
      // The gain is margin/10 percent of the amount, capped at the free cells, with each division
      // rounding down. With margin 100 and amount 50, 10 * 50 / 100 gives 5; a margin of 25 gives
      // only 2 per hundred.
      int frac = pct * 10 / 100 * a;
      int realGain = frac / 100;
      GameEngine.clampIncrease(realGain, this);
    }
    return currentX;
  }

  public final int getType() {
    // Level 0 gives 180, and each further level adds 180.
    return (unitLevel + 1) * 180;
  }
}
