/*
 * Exercises play within a single stage: steering, the beam, sheep and bulls, meteors and energy
 * cans. Each test starts a world through startPlay, then pins sprites with GameDriver helpers or
 * writes GameScreen fields so that events happen at known places. Each test ends at the main menu
 * through leavePlay.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Play jobs within one stage, each from a new game and back to the main menu. */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
    }

    /** Holds a key for n frames and returns the largest value seen of what it steers. */
    private static int hold(int keyCode, int frames, java.util.function.IntSupplier seen) {
        GameMIDlet.canvas.keyPressed(keyCode);
        // Taking the maximum catches a peak passed mid-hold, such as top speed before the release;
        // a hold of zero frames returns MIN_VALUE.
        int most = Integer.MIN_VALUE;
        for (int i = 0; i < frames; i++) {
            GameDriver.waitFrames(1);
            most = Math.max(most, seen.getAsInt());
        }
        GameMIDlet.canvas.keyReleased(keyCode);
        return most;
    }

    @Test
    public void steeringAcceleratesToSixCoastsToRestAndStaysInTheSky() {
        GameDriver.startPlay(0);
        // Speed climbs to its cap of 6 within ten frames.
        assertEquals(6, hold(GameDriver.RIGHT, 10, () -> GameScreen.velX));
        GameDriver.waitFor("the ship at rest", () -> GameScreen.velX == 0);
        // The right edge is 176. The peak may overshoot it by one frame's step of 6, but the ship
        // settles at or below 176.
        assertTrue(hold(GameDriver.RIGHT, 40, () -> GameScreen.playerX) <= 176 + 6);
        GameDriver.waitFor("the ship at rest", () -> GameScreen.velX == 0);
        assertTrue(GameScreen.playerX <= 176);
        assertTrue(hold(GameDriver.DOWN, 40, () -> GameScreen.playerY + GameScreen.shipHalfHeight) <= 139);
        GameDriver.leavePlay();
    }

    @Test
    public void beamGrabsSheepAndDeliversThemWithCombosAndOneCan() {
        GameDriver.startPlay(2);
        // Every sheep stands at x 30, away from the ship at 100, so this first beam grabs nothing
        // and its full length can be measured.
        GameDriver.parkAll(30);
        GameScreen.playerX = 100;
        GameScreen.playerY = 90;
        GameScreen.velX = 6;
        GameMIDlet.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the beam", () -> GameScreen.tractorOn);
        GameDriver.waitFrames(1);
        assertEquals("fire stops the ship", 0, GameScreen.velX);
        int longest = 0;
        while (GameScreen.tractorOn) {
            longest = Math.max(longest, GameScreen.tractorLength);
            GameDriver.waitFrames(1);
        }
        GameMIDlet.canvas.keyReleased(GameDriver.FIRE);
        // The beam runs out to 64 and is back at 9 when it ends.
        assertEquals(64, longest);
        assertEquals(9, GameScreen.tractorLength);

        GameDriver.deliver(0, 0);
        assertEquals(10, GameScreen.score);
        assertFalse(GameScreen.canActive);

        GameDriver.deliver(1, 3);
        // Three at once: 3 × 10 per sheep, plus a combo of 300 minus 30, adds 300, so 10 + 300 =
        // 310.
        assertEquals(10 + 3 * 10 + 300 - 30, GameScreen.score);
        assertEquals(3, GameScreen.comboCount);
        assertTrue("three at once bring the can", GameScreen.canActive);
        GameDriver.catchCan();

        GameDriver.deliver(4, 6);
        // Another three add 300 again: 310 + 300 = 610.
        assertEquals(610, GameScreen.score);
        assertFalse("one can a stage", GameScreen.canActive);
        GameDriver.leavePlay();
    }

    @Test
    public void meteorsKnockAndCostEnergyBullsSlowAndDropCansRestore() {
        GameDriver.startPlay(1);
        GameDriver.parkAll(150);
        GameScreen.playerX = 40;
        GameScreen.playerY = 70;
        SimpleAnimation bull = GameScreen.bulls[0];
        bull.duration = Long.MAX_VALUE;
        // Placed just under the ship at playerY + 28 and pinned by an endless duration, the bull
        // is what the beam grabs.
        bull.x = GameScreen.playerX + 2;
        bull.y = GameScreen.playerY + 28;
        GameDriver.fireBeam();
        assertTrue(bull.held);
        GameMIDlet.canvas.keyPressed(GameDriver.RIGHT);
        GameDriver.waitFor("full speed", () -> GameScreen.velX == 6);
        int x = GameScreen.playerX;
        GameDriver.waitFrames(4);
        // At 6 a frame, four free frames would move 24; the bound of 15 admits the halved step, 4
        // × 3 = 12.
        assertTrue("a bull on the beam halves the step", GameScreen.playerX - x <= 15);
        GameMIDlet.canvas.keyReleased(GameDriver.RIGHT);
        // The longer 20 s deadline covers the bull being held at least 10 s before it drops.
        GameDriver.waitFor("the bull dropped", 20000, () -> bull.dropped);
        assertTrue(System.currentTimeMillis() - bull.grabTime >= 10000);
        GameDriver.waitFor("the bull fallen", () -> bull.gone);

        GameDriver.waitFor("the ship at rest", () -> GameScreen.velX == 0);
        GameScreen.playerX = 60;
        // The meteor's path runs from 40 left of the ship to 80 right of it, within 10 px above
        // and below, at 20 a step.
        Walker shot = GameDriver.launchShotAtShip();
        GameDriver.waitFor("the hit", () -> GameScreen.energy == 4);
        GameDriver.waitFor("the ship at rest", () -> GameScreen.velX == 0);
        assertTrue("knocked right", GameScreen.playerX >= 90);
        // The meteor stopped where it hit; after its splash a new one waits in its place.
        assertEquals(0, shot.stepSize);
        GameDriver.waitFor("the meteor replaced", () -> GameScreen.shots[0] != shot);
        // The old Walker kept counting through its splash: 14 moves.
        assertEquals(14, shot.moveCount);
        assertFalse(GameScreen.shots[0].launched);

        GameDriver.catchCan();
        // From 4, a can would give 6; energy stops at 5.
        assertEquals("capped at 5", 5, GameScreen.energy);
        GameScreen.energy = 2;
        GameDriver.catchCan();
        // From 2, the can gives 2.
        assertEquals(4, GameScreen.energy);
        GameDriver.leavePlay();
    }

    @Test
    public void drawOrderPutsACapturedSpriteInFrontOfTheFreeOnes() {
        GameDriver.startPlay(0);
        GameDriver.parkAll(30);
        byte top = GameScreen.drawOrder[0][1];
        GameScreen.playerX = 100;
        GameDriver.placeSheep(top, GameScreen.playerX, GameScreen.playerY + 26);
        GameMIDlet.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the grab", () -> GameScreen.sheeps[top].held);
        GameMIDlet.canvas.keyReleased(GameDriver.FIRE);
        // The grabbed sheep moves to the last drawOrder row, which becomes {0, top}.
        assertEquals(0, GameScreen.drawOrder[3][0]);
        assertEquals(top, GameScreen.drawOrder[3][1]);
        for (int i = 0; i < 3; i++) {
            assertFalse(GameScreen.sheeps[GameScreen.drawOrder[i][1]].held);
        }
        GameDriver.waitFor("the beam back", () -> !GameScreen.tractorOn);
        GameDriver.leavePlay();
    }

    @Test
    public void shotsFlyStraightToTheirTargetAndMissesAreReplacedAtOnce() {
        GameDriver.startPlay(0);
        Walker shot = GameScreen.shots[1];
        shot.minX = -7;
        // From (-7,10) to (113,30), the path stays above the ship, whose playerY is over 50 after
        // the drop-in, so the meteor misses.
        shot.minY = 10;
        shot.maxX = 113;
        shot.maxY = 30;
        shot.stepSize = 20;
        shot.launched = true;
        GameDriver.waitFor("the meteor replaced", () -> GameScreen.shots[1] != shot);
        assertEquals(113, shot.minX);
        assertEquals(30, shot.minY);
        assertEquals("no splash for a miss", 0, shot.moveCount);
        GameDriver.leavePlay();
    }

    @Test
    public void scoreStopsAt999999() {
        GameDriver.startPlay(0);
        GameDriver.parkAll(30);
        // 999995 + 10 would be 1000005; the score is held at 999999.
        GameScreen.score = 999995;
        GameScreen.playerX = 100;
        GameDriver.deliver(0, 0);
        assertEquals(999999, GameScreen.score);
        GameDriver.leavePlay();
    }
}
