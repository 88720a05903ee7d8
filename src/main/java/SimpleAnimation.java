/**
 * Holds one animated object's position, speed, state flags and current frame, and copies the
 * constructor values into default fields so reset can restore them. nextFrame advances the frame
 * at most once per 150 ms and wraps it at frameCounts[sequence], so sequence must stay within
 * 0..2. heldCount and droppedCount are shared by all instances; reset lowers droppedCount and
 * resetCounters sets both to zero.
 */
public final class SimpleAnimation
{

    public SimpleAnimation(int newX, int newY, byte newSequence, long newDuration, int newSpeed)
    {
        lastChange = System.currentTimeMillis();
        lastTick = lastChange;
        frame = 0;
        held = false;
        dropped = false;
        gone = false;
        x = newX;
        y = newY;
        defaultY = y;
        sequence = newSequence;
        defaultSequence = sequence;
        duration = newDuration;
        defaultDuration = duration;
        speed = newSpeed;
        defaultSpeed = speed;
    }

    /**
     * Restarts at frame 0 but leaves gone and lastTick unchanged.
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
        // A step needs more than 150 ms since lastTick; calls made in between change nothing, so
        // the frame rate does not depend on how often this is called.
        if(System.currentTimeMillis() - lastTick <= 150L)
        {
            return;
        }
        lastTick = System.currentTimeMillis();
        frame++;
        // Example: sequence 2 has 2 frames, so frame cycles 0, 1, 0.
        if(frame >= frameCounts[sequence])
        {
            frame = 0;
        }
    }

    /**
     * Restores the constructor defaults and lowers only droppedCount. heldCount changes only
     * through resetCounters.
     */
    public final void reset(short newX)
    {
        lastChange = System.currentTimeMillis();
        frame = 0;
        held = false;
        dropped = false;
        gone = false;
        x = newX;
        y = defaultY;
        sequence = defaultSequence;
        duration = defaultDuration;
        speed = defaultSpeed;
        droppedCount--;
    }

    static void resetCounters()
    {
        heldCount = 0;
        droppedCount = 0;
    }

    int x;
    int y;
    byte sequence;
    long duration;
    long lastChange;
    long lastTick;
    byte frame;
    int speed;
    boolean held;
    boolean dropped;
    boolean gone;
    long grabTime;
    int defaultY;
    byte defaultSequence;
    long defaultDuration;
    int defaultSpeed;
    static int heldCount = 0;
    static int droppedCount = 0;
    static final byte frameCounts[] = {
        4, 4, 2
    };
    /**
     * Each row has frameCounts[sequence] entries, so the wrapped frame always indexes a valid
     * entry of the current row.
     */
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
