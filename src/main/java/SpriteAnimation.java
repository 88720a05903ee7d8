public final class SpriteAnimation
{

    public SpriteAnimation(int newType, int newX, byte newSequence, long newDuration, int newDelay)
    {
        lastChange = System.currentTimeMillis();
        lastTick = lastChange;
        frame = 0;
        flipX = false;
        flipY = false;
        finished = false;
        type = newType;
        x = newX;
        defaultX = x;
        sequence = newSequence;
        defaultSequence = sequence;
        duration = newDuration;
        defaultDuration = duration;
        delay = newDelay;
        defaultDelay = delay;
    }

    /**
     * Restarts at frame 0 and clears finished. lastTick is kept, so the next step still waits out
     * the current 150 ms.
     */
    public final void setSequence(byte newSequence, long newDuration)
    {
        lastChange = System.currentTimeMillis();
        sequence = newSequence;
        duration = newDuration;
        frame = 0;
        finished = false;
    }

    public final void nextFrame()
    {
        // Frames advance at most once per 150 ms, whatever the duration. Calls that come sooner
        // are ignored.
        if(System.currentTimeMillis() - lastTick <= 150L)
        {
            return;
        }
        lastTick = System.currentTimeMillis();
        frame++;
        // The sequence must be 0..3. frameCounts[i] equals the length of sequences[i], so the
        // frame stays a valid index there.
        if(frame >= frameCounts[sequence])
        {
            frame = 0;
        }
    }

    /**
     * Restores the constructor defaults but leaves lastTick alone, so the 150 ms frame pacing
     * carries over.
     */
    public final void reset(short newType)
    {
        lastChange = System.currentTimeMillis();
        frame = 0;
        flipX = false;
        flipY = false;
        finished = false;
        type = newType;
        x = defaultX;
        sequence = defaultSequence;
        duration = defaultDuration;
        delay = defaultDelay;
        // Both counters are shared by every instance. reset lowers each by one, and resetCounters
        // zeroes them.
        activeCount--;
        createdCount--;
    }

    static void resetCounters()
    {
        createdCount = 0;
        activeCount = 0;
    }

    int type;
    int x;
    byte sequence;
    long duration;
    long lastChange;
    long lastTick;
    byte frame;
    int delay;
    boolean flipX;
    boolean flipY;
    boolean finished;
    int defaultX;
    byte defaultSequence;
    long defaultDuration;
    int defaultDelay;
    static int activeCount = 0;
    static int createdCount = 0;
    static final byte frameCounts[] = {
        4, 4, 2, 1
    };
    static final byte sequences[][] = {
        {
            0, 1, 0, 2
        }, {
            0, 1, 0, 2
        }, {
            0, 1
        }, {
            0
        }
    };
    static final byte sequenceOffsets[][] = {
        {
            0, 0
        }, {
            0, 1
        }, {
            0, 2
        }, {
            2, 2
        }
    };

}
