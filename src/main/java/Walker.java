/**
 * Holds one mover's limits, step size and timing, with per-axis delays worked out once in the
 * constructor. nextFrame steps the animation frame at most once per 100 ms, following the row of
 * frameTable chosen by setState. setDirection turns a direction code into a half-tile dx, dy.
 * state and the tile sizes are static, so setState affects every instance, and it must run before
 * setDirection or the halves stay 0.
 */
public final class Walker
{

    public Walker(int leftLimit, int topLimit, int rightLimit, int bottomLimit, int speed, long delay, byte initialDir)
    {
        minX = leftLimit;
        minY = topLimit;
        maxX = rightLimit;
        maxY = bottomLimit;
        stepSize = speed;
        offsetX = 0;
        offsetY = 0;
        // If the range is narrower than stepSize, delay = 1000 / ((range * 1000) / stepSize). For
        // example, range 2 and step 4 give 1000 / 500 = 2. Equal limits give 0, as a range of
        // stepSize or more does.
        delayX = maxX - minX < stepSize && maxX != minX ? 1000 / (((maxX - minX) * 1000) / stepSize) : 0;
        delayY = maxY - minY < stepSize && maxY != minY ? 1000 / (((maxY - minY) * 1000) / stepSize) : 0;
        frame = 0;
        moveCount = 0;
        dx = 0;
        dy = 0;
        direction = initialDir;
        startTime = System.currentTimeMillis();
        interval = delay;
        launched = false;
        lastTick = startTime;
    }

    public final void nextFrame()
    {
        if(System.currentTimeMillis() - lastTick <= 100L)
        {
            return;
        }
        lastTick = System.currentTimeMillis();
        // Row layout: [0] is 1 to animate, [1] is the frame count, and [2] is 1 to always count
        // up; otherwise a non-zero direction counts down. Example: row 0 (5 frames) with direction
        // 1 goes 0, 4, 3.
        if(frameTable[state][0] == 1)
        {
            if(direction == 0)
            {
                frame++;
                if(frame == frameTable[state][1])
                {
                    frame = 0;
                }
            } else
            if(frameTable[state][2] == 1)
            {
                frame++;
                if(frame == frameTable[state][1])
                {
                    frame = 0;
                }
            } else
            {
                frame--;
                if(frame < 0)
                {
                    frame = (byte)(frameTable[state][1] - 1);
                }
            }
        }
    }

    public static void setState(byte newState)
    {
        state = newState;
        tileWidth = frameTable[state][3];
        tileHeight = frameTable[state][4];
        // Example: row 1 gives 15 by 13, so the halves are 7 and 6.
        halfWidth = tileWidth >> 1;
        halfHeight = tileHeight >> 1;
    }

    /**
     * Codes 0 to 3 pick the four diagonal half-tile offsets and 4 sets both to zero; any other
     * code keeps the previous dx, dy but still counts a move. moveCount is a byte, so it wraps to
     * -128 after 127.
     */
    final void setDirection(int newDir)
    {
        moveCount++;
        switch(newDir)
        {
        case 0:
            dx = -halfWidth;
            dy = -halfHeight;
            break;

        case 1:
            dx = halfWidth;
            dy = -halfHeight;
            break;

        case 2:
            dx = -halfWidth;
            dy = halfHeight;
            break;

        case 3:
            dx = halfWidth;
            dy = halfHeight;
            break;

        case 4:
            dx = 0;
            dy = 0;
            break;
        }
    }

    final void advance()
    {
        moveCount++;
    }

    int minX;
    int minY;
    int maxX;
    int maxY;
    int stepSize;
    int offsetX;
    int offsetY;
    int delayX;
    int delayY;
    long startTime;
    long interval;
    long lastTick;
    boolean launched;
    byte direction;
    byte frame;
    byte moveCount;
    int dx;
    int dy;
    static int tileWidth;
    static int tileHeight;
    static byte state;
    static int halfWidth;
    static int halfHeight;
    static final byte frameTable[][] = {
        {
            1, 5, 0, 14, 14
        }, {
            1, 4, 1, 15, 13
        }, {
            1, 3, 0, 15, 15
        }, {
            1, 4, 1, 23, 12
        }, {
            1, 5, 0, 14, 14
        }, {
            1, 5, 0, 14, 14
        }
    };

}
