/**
 * Holds one animated object's position, speed, held, delivered and turnTried flags, and a frame
 * that nextFrame steps at most once per 150 ms. The frame wraps at frameCounts[sequence], so
 * sequence must stay within 0..3. The constructor copies its arguments into default fields that
 * reset restores. heldCount and deliveredCount are shared by all instances; reset lowers both and
 * resetCounters sets both to zero.
 */
public final class SpriteAnimation
{

    public SpriteAnimation(int newX, int newY, byte newSequence, long newDuration, int newSpeed)
    {
        lastChange = System.currentTimeMillis();
        lastTick = lastChange;
        frame = 0;
        held = false;
        delivered = false;
        turnTried = false;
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
     * Restarts at frame 0 and clears turnTried. lastTick is kept, so the next step still waits out
     * the current 150 ms.
     */
    public final void setSequence(byte newSequence, long newDuration)
    {
        lastChange = System.currentTimeMillis();
        sequence = newSequence;
        duration = newDuration;
        frame = 0;
        turnTried = false;
    }

    /**
     * Sequence 3 has a single frame, so frame stays 0 while it plays.
     */
    public final void nextFrame()
    {
        if(System.currentTimeMillis() - lastTick <= 150L)
        {
            return;
        }
        lastTick = System.currentTimeMillis();
        frame++;
        if(frame >= frameCounts[sequence])
        {
            frame = 0;
        }
    }

    /**
     * Each call lowers both shared counters by one whether or not this object was held or
     * delivered, so resetting one object twice lowers them twice.
     */
    public final void reset(short newX)
    {
        lastChange = System.currentTimeMillis();
        frame = 0;
        held = false;
        delivered = false;
        turnTried = false;
        x = newX;
        y = defaultY;
        sequence = defaultSequence;
        duration = defaultDuration;
        speed = defaultSpeed;
        heldCount--;
        deliveredCount--;
    }

    static void resetCounters()
    {
        deliveredCount = 0;
        heldCount = 0;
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
    boolean delivered;
    boolean turnTried;
    int defaultY;
    byte defaultSequence;
    long defaultDuration;
    int defaultSpeed;
    static int heldCount = 0;
    static int deliveredCount = 0;
    static final byte frameCounts[] = {
        4, 4, 2, 1
    };
    /**
     * Row lengths equal frameCounts, so frame always indexes a valid entry of the current row.
     */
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
