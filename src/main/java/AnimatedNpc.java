/**
 * Keeps an NPC's position, speed and animation timing in the same shape as AnimatedActor, with
 * snapshot fields that the constructor fills for restoreState. The constructor's byte argument
 * posY_ is stored as tipo, which indexes frameDelays, so it must be 0, 1 or 2. setState changes
 * tipo and resets frame and the start time but leaves sig as it was. restoreState puts back the x
 * argument and the saved fields, and decrements only the shared mayorPos, leaving activos
 * untouched.
 */
public class AnimatedNpc {
    int x, y;
    byte tipo;
    long duracion;
    byte frame;
    long start = System.currentTimeMillis();
    long oldTime = start;
    int velocidad;
    boolean choco;
    boolean attacking;
    boolean sig;
    long hit;

    int tmpPosY;
    byte tmpTipo;
    long tmpDuracion;
    int tmpVelocidad;

    static final int WIDTH = 50;
    static final int HEIGHT = 50;

    static final byte STATE_IDLE = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_ATTACK = 2;
    static final int HOLD_MS = 150;
    static int activos = 0;
    static int mayorPos = 0;

    static final byte frameDelays[] = {4, 4, 2};// 0, 1 o 2

    static final byte frameTable[][] = {
            {0, 1, 0, 2},
            {0, 1, 0, 2},
            {0, 1},
    };

    static final byte transitions[][] = {
            {STATE_IDLE, STATE_IDLE},
            {STATE_IDLE, STATE_WALK},
            {STATE_IDLE, STATE_ATTACK},
    };

    public AnimatedNpc(int posX, int posY, byte posY_, long duracion, int velocidad) {
        x = posX;
        y = posY;

        this.tmpPosY = this.y;
        tipo = posY_;

        this.tmpTipo = this.tipo;
        this.duracion = duracion;

        this.tmpDuracion = this.duracion;
        this.velocidad = velocidad;

        this.tmpVelocidad = this.velocidad;
        frame = 0;
        choco = false;
        attacking = false;
        sig = false;
    }

    public void setState(byte tipo, long duracion) {
        start = System.currentTimeMillis();
        this.tipo = tipo;
        this.duracion = duracion;
        frame = 0;

    }

    public void advanceFrame() {
        // The elapsed check uses strict greater-than, so with HOLD_MS 150 a frame advances only
        // after at least 151 ms.
        if (System.currentTimeMillis() - oldTime > HOLD_MS) {
            oldTime = System.currentTimeMillis();
            if (++frame >= frameDelays[tipo]) {
                frame = 0;
            }
        }
    }

    public void restoreState(short y) {
        start = System.currentTimeMillis();
        frame = 0;
        choco = false;
        attacking = false;
        sig = false;
        this.x = y;
        this.y = this.tmpPosY;
        this.tipo = this.tmpTipo;
        this.duracion = this.tmpDuracion;
        this.velocidad = this.tmpVelocidad;
        mayorPos--;
    }

    static void resetCounters() {
        activos = 0;
        mayorPos = 0;
    }
}
