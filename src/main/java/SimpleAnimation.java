public final class SimpleAnimation
{

    public SimpleAnimation(int newType, int newX, byte newSequence, long newDuration, int newDelay)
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
     * Restarts at frame 0 but leaves finished and lastTick unchanged.
     */
    public final void setSequence(byte newSequence, long newDuration)
    {
        lastChange = System.currentTimeMillis();
        sequence = newSequence;
        duration = newDuration;
        frame = 0;
    }

    public final void nextFrame()
    {
        // Frames advance at most once per 150 ms. Calls that come sooner are ignored.
        if(System.currentTimeMillis() - lastTick <= 150L)
        {
            return;
        }
        lastTick = System.currentTimeMillis();
        frame++;
        // Only three sequences exist here, so the sequence must be 0..2.
        if(frame >= frameCounts[sequence])
        {
            frame = 0;
        }
    }

    /**
     * Restores the constructor defaults and lowers only activeCount. createdCount changes only
     * through resetCounters.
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
        activeCount--;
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
    long baseTime;
    int defaultX;
    byte defaultSequence;
    long defaultDuration;
    int defaultDelay;
    static int createdCount = 0;
    static int activeCount = 0;
    static final byte frameCounts[] = {
        4, 4, 2
    };
    static final byte sequenceFrames[][] = {
        {
            0, 1, 0, 2
        }, {
            0, 1, 0, 2
        }, {
            0, 1
        }
    };
    static final byte sequenceOffsets[][] = {
        {
            0, 0
        }, {
            0, 1
        }, {
            0, 2
        }
    };

}
