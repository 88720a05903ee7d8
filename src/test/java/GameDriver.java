import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
