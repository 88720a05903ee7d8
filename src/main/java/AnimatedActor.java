/**
 * Tracks one actor's position, speed and animation state, and copies its starting y, tipo,
 * duracion and velocidad into the tmp fields so that restoreState can put them back. setState
 * switches tipo and restarts the start time. advanceFrame moves frame on once more than HOLD_MS ms
 * have passed since oldTime and wraps it at frameDelays[tipo], so tipo must stay within 0 to 3.
 * restoreState also decrements activos and mayorPos, which are static and shared by every actor;
 * resetCounters sets both back to zero.
 */
public class AnimatedActor {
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

    int tmpPosY;
    byte tmpTipo;
    long tmpDuracion;
    int tmpVelocidad;

    static final int HALFWIDTH = 45;
    static final int WIDTH = 90;
    static final int MARGIN = 10;

    static final byte STATE_IDLE = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_ATTACK = 2;
    static final byte STATE_HURT = 3;
    static final int HOLD_MS = 150;
    static int activos = 0;
    static int mayorPos = 0;

    /**
     * Number of frames each state cycles through before frame returns to 0: with tipo 2, frame
     * goes 0, 1, 0, 1; with tipo 3, it stays 0.
     */
    static final byte frameDelays[] = {4, 4, 2, 1};// 0, 1, 2 o 3

    static final byte frameTable[][] = {
            {0, 1, 0, 2},
            {0, 1, 0, 2},
            {0, 1},
            {0}
    };

    static final byte transitions[][] = {
            {STATE_IDLE, STATE_IDLE},
            {STATE_IDLE, STATE_WALK},
            {STATE_IDLE, STATE_ATTACK},
            {STATE_ATTACK, STATE_ATTACK}
    };

    public AnimatedActor(int posX, int posY, byte tipo, long duracion, int velocidad) {
        x = posX;
        y = posY;
        this.tmpPosY = this.y;
        this.tipo = tipo;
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
        sig = false;

    }

    public void advanceFrame() {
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

        // x takes the argument rather than a saved value; only y and the other tmp fields return
        // to the constructor's values.
        this.x = y;
        this.y = this.tmpPosY;
        this.tipo = this.tmpTipo;
        this.duracion = this.tmpDuracion;
        this.velocidad = this.tmpVelocidad;

        activos--;
        mayorPos--;

    }

    static void resetCounters() {
        activos = 0;
        mayorPos = 0;
    }
}
