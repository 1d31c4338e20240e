/**
 * Samples a keyframe table at a given time and passes the sampled values
 * to the next adapter whenever they change.
 */
public final class Interpolator extends EventAdapter
{
    /**
     * At 1, paint uses paintActive and any other value uses paintIdle; at 0, update hands the call
     * to the base adapter instead of sampling.
     */
    public short state;
    public EventAdapter next;
    public int index;
    public byte modeA;
    /**
     * 0 until the first sample has been sent; after that a sample is sent only when slots 0..3 of
     * weights differ from slots 8..11.
     */
    public byte dirty;
    /**
     * 0 until next has been told once, through onSample with false, that sampling has started.
     */
    public byte phase;
    /**
     * Slots 0..3 hold the newest sampled values and slots 8..11 hold the values last sent to next.
     */
    public int[] weights;
    /**
     * Header fields as update reads them: [1] channel count, [4] time shift, [5] interpolation
     * flag (1 blends), [6] cycle length before the shift; key times start at index 8.
     */
    public short[] table;

    public Interpolator()
    {
        state = 1;
        weights = new int[12];
    }

    public final void paint(TreeNode node)
    {
        if(state != 1)
            GameEngine.paintIdle(node, this);
        else
            GameEngine.paintActive(node, this);
    }

    @Override
    public final void update(int tick, int delta)
    {
        if(state != 0)
        {
            if(next != null)
            {
                short[] keys = table;
                int[] out = weights;

                int time = tick;
                int channels = keys[1];
                // The cycle is scaled by the same shift as the key times, for example 10 << 2 =
                // 40; a zero cycle means time is used unwrapped.
                int cycle = keys[6] << keys[4];
                int buffer[] = GameEngine.scratch;

                // Wrap the time into the cycle when the cycle has a length
                if(cycle != 0)
                {
                    // Java's % keeps the sign of tick, so a negative tick is moved up into range,
                    // for example -5 with a cycle of 40 becomes 35.
                    time = tick % cycle;
                    if(time < 0)
                        time += cycle;
                }

                int segment = GameEngine.searchSegment(time, keys);
                GameEngine.copyShortsInto(segment, buffer, 0, keys);

                // Without the flag the values of the found segment are used as they are; with it
                // they are blended with the next key, whose values sit at buffer offset 4.
                if(keys[5] == 1)
                {
                    GameEngine.copyShortsInto(segment + 1, buffer, 4, keys);
                    int fromKey = GameEngine.keyIndex(segment, keys);
                    int toKey = GameEngine.keyIndex(segment + 1, keys);
                    int fromTime = keys[8 + fromKey] << keys[4];
                    int toTime = keys[toKey + 8] << keys[4];
                    // Handle wrap-around in interpolation
                    if(fromKey > toKey)
                    {
                        if(time < toTime)
                            time += cycle;
                        toTime += cycle;
                    }
                    int span = toTime - fromTime;
                    if(span != 0)
                    {
                        // Half the span is added before dividing, to round rather than truncate:
                        // from 0, to 10, time 4, values 0 and 10 give 40, plus 5 is 45, and 45 /
                        // 10 = 4.
                        int half = span >> 1;
                        if(half < 0)
                            half = -half;
                        int rounding = half;
                        for(int c = 0; c < channels; c++)
                        {
                            int sum;
                            // A negative sum gets 1 - half instead, so a halfway value such as -25
                            // over a span of 10 becomes -29 / 10 = -2, rounding toward zero.
                            if((sum = (toTime - time) * buffer[c] + (time - fromTime) * buffer[c + 4]) < 0)
                                sum += -rounding + 1;
                            else
                                sum += rounding;
                            buffer[c] = sum / span;
                        }
                    }
                }

                int n = 0;
                while(n < channels)
                {
                    out[n] = buffer[n];
                    n++;
                }

                if(next != null)
                {
                    if(phase == 0)
                    {
                        next.onSample(index, false, this);
                        phase = 1;
                    }
                    int k = 0;
                    int changed;
                    // The first sample after dirty is cleared always counts as a change.
                    if(dirty != 0)
                    {
                        changed = 1;
                        k = 0;
                        do
                        {
                            if(k >= 4)
                            {
                                changed = 0;
                                break;
                            }
                            // Only the first four channels are compared, so a change in any later
                            // slot would not cause a new sample.
                            if(weights[k + 8] != weights[k + 0])
                                break;
                            k++;
                        } while(true);
                    } else
                    {
                        changed = 1;
                    }
                    if(changed != 0)
                    {
                        next.onSample(index, true, this);
                        for(int m = 0; m < 4; m++)
                            weights[m + 8] = weights[m + 0];

                        dirty = 1;
                    }
                }
            }
        } else
        {
            // State 0 skips sampling entirely and lets the base adapter handle the tick.
            super.update(tick, delta);
        }
    }

    /** Reads this interpolator from an archive node. */
    public final void onPaint(TreeNode node)
    {
        paint(node);
    }
}
