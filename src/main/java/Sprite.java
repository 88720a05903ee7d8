/**
 * Holds one sprite's start and end coordinates, step, per-axis tick delays, velocity, action count
 * and current frame. Frame size and animation rules come from frameTable through the static
 * spriteType, so setSpriteType sets them for every Sprite at once and must run before advanceFrame
 * or setDirection depend on them. advanceFrame moves frameIndex once more than TICK_MS ms have
 * passed, either stopping on the last frame or looping as the table says. setDirection and tick
 * both count actions in actionCount.
 */
public class Sprite {
    static final byte MODE_ONCE = 0;
    static final byte MODE_LOOP = 1;

    //posiciones de los toques
    static final byte DIR_UP_LEFT = 0;
    static final byte DIR_UP_RIGHT = 1;
    static final byte DIR_DOWN_LEFT = 2;
    static final byte DIR_DOWN_RIGHT = 3;
    static final byte DIR_STOP = 4;

    static final byte HIT_SIZE = 12;
    static final byte SPRITE_SIZE = 8;
    static final byte DEFAULT_MODE = Sprite.MODE_LOOP;
    static final byte ANIM_STEPS = 10;
    static final int TICK_MS = 100;

    int maxX, maxY, minX, minY;
    int speed;
    int frame_;
    int step_;
    int delayTickX, delayTickY;
    long start;
    long duration;
    long oldTime;
    boolean active;
    byte frameIndex;
    byte loopMode;
    byte actionCount;
    int velocityX, velocityY;

    static int frameWidth, frameHeight;
    static byte spriteType;
    static int halfWidth, halfHeight;

    /**
     * Only rows whose first column is 1 animate in advanceFrame, and column 2 is read only outside
     * MODE_ONCE: 1 counts frames up and 0 counts them down.
     */
    static final byte frameTable[][] = {
            //  anim (s/i) , frames , loop , width , height
            {1, 5, 0, 22, 22},
            {1, 4, 1, 23, 20},
            {1, 3, 0, 23, 23},
            {1, 4, 1, 36, 20},
            {1, 5, 0, 22, 22},
            {1, 5, 0, 22, 22}
    };

    public Sprite(int posX, int posY, int destX, int destY, int step,
                  long duration, byte type) {
        minX = posX;
        minY = posY;
        maxX = destX;
        maxY = destY;
        speed = step;
        frame_ = 0;
        step_ = 0;
        //Calculo del retardo en x e y entre saltos
        delayTickX = (maxX - minX) >= speed || maxX == minX ? 0 : 1000 / (( (1000 * (maxX - minX)) / speed));
        delayTickY = (maxY - minY) >= speed || maxY == minY ? 0 : 1000 / (( (1000 * (maxY - minY)) / speed));

        frameIndex = 0;
        actionCount = 0;

        velocityX = 0;

        velocityY = 0;
        loopMode = type;
        start = System.currentTimeMillis();
        this.duration = duration;
        active = false;
        oldTime = start;
    }

    public void advanceFrame() {
        if (System.currentTimeMillis() - oldTime > TICK_MS) {
            oldTime = System.currentTimeMillis();
            if (this.frameTable[this.spriteType][0] == 1) {
                //Si soy sprite de animacion, y loop solo una vez
                if (this.loopMode == Sprite.MODE_ONCE) {
                    // MODE_ONCE stops on the last frame.
                    if (++frameIndex == this.frameTable[spriteType][1]) {
                        // Undoing the increment keeps frameIndex at frames - 1; for type 0, with 5
                        // frames, it stays at 4.
                        frameIndex--;
                    }

                } else {
                    //Si soy sprite de animacion y loop infinito
                    //Si mi loopkind es 1, loop hacia delante
                    if (this.frameTable[spriteType][2] == 1) {
                        if (++frameIndex == this.frameTable[spriteType][1]) {
                            frameIndex = 0;
                        }
                    } else {
                        //Si mi loopkind es 0 loop hacia atras
                        if (--frameIndex < 0) {
                            // Counting down wraps from below 0 back to frames - 1, for example to
                            // 4 for a 5-frame type.
                            frameIndex = (byte) (this.frameTable[spriteType][1] - 1);
                        }
                    }
                }
            }

        }
    }

    public static void setSpriteType(byte type) {
        spriteType = type;
        // Type 3 gives a 36 by 20 frame, so halfWidth is 18 and halfHeight is 10.
        frameWidth = frameTable[spriteType][3];
        frameHeight = frameTable[spriteType][4];
        halfWidth = frameWidth >> 1;
        halfHeight = frameHeight >> 1;
    }

    /**
     * @param dir int Direccion donde se asigna el toque
     */
    void setDirection(int dir) {
        // actionCount rises for any dir value, but an unknown dir leaves velocityX and velocityY
        // unchanged. The four diagonal cases move by half a frame, so type 3 with DIR_UP_LEFT
        // gives -18, -10.
        actionCount++;
        switch (dir) {
            case DIR_UP_LEFT:
                velocityX = -halfWidth;
                velocityY = -halfHeight;
                break;
            case DIR_UP_RIGHT:
                velocityX = halfWidth;
                velocityY = -halfHeight;
                break;
            case DIR_DOWN_LEFT:
                velocityX = -halfWidth;
                velocityY = halfHeight;
                break;
            case DIR_DOWN_RIGHT:
                velocityX = halfWidth;
                velocityY = halfHeight;
                break;
            case DIR_STOP:
                velocityX = 0;
                velocityY = 0;
                break;

        }
    }


    void tick() {
        actionCount++;
	/* Contamos los toques de pantalla */
    }
}
