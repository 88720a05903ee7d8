import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator with no display, presses keys on its
 * canvas as a player does, and waits by polling the game's own state with a deadline.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

    /** Every value GameScreen.state took from the start to the main menu, in order. */
    static final List<Byte> states = new ArrayList<Byte>();
    private static boolean started;

    private GameDriver() {
    }

    /** Starts the MIDlet, skips the logos with a key and returns at the main menu. */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Thread recorder = new Thread() {
            public void run() {
                byte state = 0;
                while (state != 4) {
                    state = GameScreen.state;
                    synchronized (states) {
                        if (states.isEmpty() || states.get(states.size() - 1) != state) {
                            states.add(state);
                        }
                    }
                    LockSupport.parkNanos(1000000);
                }
            }
        };
        recorder.setDaemon(true);
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        waitFor("the first logo", () -> GameScreen.state == 1 && !GameMIDlet.suspended);
        recorder.start();
        press('0');
        waitFor("the main menu", () -> GameScreen.state == 4);
        waitFrames(2);
    }

    /** The settings record as GameScreen last wrote it. */
    static byte[] savedRecord() throws Exception {
        return GameScreen.recordStore.enumerateRecords(null, null, false).nextRecord();
    }

    static void press(int keyCode) {
        GameMIDlet.canvas.keyPressed(keyCode);
        waitFrames(2);
        GameMIDlet.canvas.keyReleased(keyCode);
        waitFrames(2);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void menuTo(int item) {
        for (int i = 0; i < 7 && MenuStrings.selectedIndex != item; i++) {
            press(RIGHT);
        }
        assertEquals(item, MenuStrings.selectedIndex);
    }

    /** Fires on a main menu item and checks the state it opens. */
    static void open(int item, int state) {
        assertEquals(4, GameScreen.state);
        menuTo(item);
        press(FIRE);
        assertEquals(state, GameScreen.state);
    }

    /** New Game, in the given world: the world is set while the title shows, before the stage is built. */
    static void startPlay(int level) {
        GameScreen.random = new Random(level);
        menuTo(1);
        GameMIDlet.canvas.keyPressed(FIRE);
        waitFor("the stage title", () -> GameScreen.state == 13);
        GameScreen.level = (byte) level;
        GameMIDlet.canvas.keyReleased(FIRE);
        enterPlay();
    }

    /** Skips the fly-by into play, with every meteor held back, and waits for the ship at rest. */
    static void enterPlay() {
        waitFor("the fly-by", () -> GameScreen.state == 13 && GameScreen.subState == 3);
        for (Walker shot : GameScreen.shots) {
            shot.interval = Long.MAX_VALUE;
        }
        press(UP);
        waitFor("play", () -> GameScreen.state == 0 && GameScreen.subState == 0 && GameScreen.velX == 0 && GameScreen.velY == 0);
    }

    /** Pause menu, then its last item, Menu. */
    static void leavePlay() {
        press(SOFT_LEFT);
        press(LEFT, FIRE);
        assertEquals(4, GameScreen.state);
    }

    /** Stands a sheep still at a place; the beam's tip takes it at y = playerY + 26. */
    static void placeSheep(int i, int centre, int y) {
        SpriteAnimation sheep = GameScreen.sheeps[i];
        do {
            sheep.duration = Long.MAX_VALUE;
            sheep.frame = 0;
            sheep.sequence = 2;
            sheep.x = centre;
            sheep.y = y;
            waitFrames(1);
        } while (sheep.sequence != 2 || sheep.x != centre || sheep.duration != Long.MAX_VALUE);
    }

    /** Parks every sheep at the given centre and every bull below the beam's reach. */
    static void parkAll(int centre) {
        for (int i = 0; i < GameScreen.sheeps.length; i++) {
            placeSheep(i, centre, 190);
        }
        for (SimpleAnimation bull : GameScreen.bulls) {
            bull.y = 199;
        }
    }

    /** Runs the beam out and back. */
    static void fireBeam() {
        GameMIDlet.canvas.keyPressed(FIRE);
        waitFor("the beam", () -> GameScreen.tractorOn);
        GameMIDlet.canvas.keyReleased(FIRE);
        waitFor("the beam back", () -> !GameScreen.tractorOn);
    }

    /** Stands sheep first to last under the ship, runs the beam and waits until they are delivered. */
    static void deliver(int first, int last) {
        for (int i = first; i <= last; i++) {
            placeSheep(i, GameScreen.playerX, GameScreen.playerY + 26);
        }
        GameMIDlet.canvas.keyPressed(FIRE);
        waitFor("the beam", () -> GameScreen.tractorOn);
        GameMIDlet.canvas.keyReleased(FIRE);
        waitFor("the sheep delivered", () -> GameScreen.sheeps[last].delivered && (!GameScreen.tractorOn || GameScreen.subState == 2));
    }

    /** Launches the first meteor at the ship from its left, one step down a frame. */
    static Walker launchShotAtShip() {
        Walker shot = GameScreen.shots[0];
        shot.minX = GameScreen.playerX - 40;
        shot.minY = GameScreen.playerY - 10;
        shot.maxX = GameScreen.playerX + 80;
        shot.maxY = GameScreen.playerY + 10;
        shot.stepSize = 20;
        shot.launched = true;
        return shot;
    }

    /** Puts the energy can on the ship and waits until the loop has taken it. */
    static void catchCan() {
        GameScreen.canVelX = 0;
        GameScreen.canX = GameScreen.playerX;
        GameScreen.canY = GameScreen.playerY;
        GameScreen.canActive = true;
        waitFor("the can caught", () -> !GameScreen.canActive);
        waitFrames(1);
    }

    /** Waits until the game loop has run n more frames. */
    static void waitFrames(int n) {
        for (int i = 0; i < n; i++) {
            long last = GameScreen.lastFrameTime;
            waitFor("a frame", () -> GameScreen.lastFrameTime != last);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 30000, condition);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " (state " + GameScreen.state + ", subState " + GameScreen.subState + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Counts what is drawn, and keeps the x of every clip, for checking paint code without a screen. */
    static final class RecordingGraphics extends Graphics {
        final List<Integer> clipXs = new ArrayList<Integer>();
        int calls;

        public void setClip(int x, int y, int width, int height) {
            clipXs.add(x);
            calls++;
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            calls++;
        }

        public void fillRect(int x, int y, int width, int height) {
            calls++;
        }

        public void setColor(int rgb) {
            calls++;
        }
    }
}
