/*
 * Covers jobs that span stages and screens, from a cleared stage to the end of the last world.
 * clearStage delivers every sheep at once and waits for the ship to leave. gameOver sets the score
 * and one energy, then aims a meteor at the ship. Tests write GameScreen fields such as stage,
 * mode and unlockedLevel directly to skip ahead.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs across stages and screens: progress, pause menu, world select, game over, the end. */
public class ProgressTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
    }

    /** Delivers every sheep of the stage at once; the ship then leaves. */
    private static void clearStage() {
        GameScreen.playerX = 100;
        // Delivering the whole array leaves no sheep, which ends the stage with subState 2, the
        // ship leaving.
        GameDriver.deliver(0, GameScreen.sheeps.length - 1);
        GameDriver.waitFor("the ship leaving", () -> GameScreen.subState == 2);
    }

    private static void gameOver(int score) {
        GameScreen.score = score;
        // With one energy left, the single hit from launchShotAtShip ends the game; the score is
        // set first, so it is the one the table sees.
        GameScreen.energy = 1;
        GameDriver.launchShotAtShip();
        GameDriver.waitFor("the explosion", () -> GameScreen.explodeStep >= 0);
        GameDriver.waitFor("game over", () -> GameScreen.state == 11);
    }

    @Test
    public void clearedStagesLeadToTheNextStageAndWorld() throws Exception {
        GameDriver.startPlay(0);
        GameDriver.parkAll(30);
        clearStage();
        GameDriver.waitFor("the next title", () -> GameScreen.state == 13);
        assertEquals(0, GameScreen.level);
        // Clearing stage 0 leads to stage 1 of the same world, which has five sheep.
        assertEquals(1, GameScreen.stage);
        GameDriver.enterPlay();
        assertEquals(5, GameScreen.sheeps.length);

        // Jumping to stage 3 makes the next clear move on to world 1, stage 0.
        GameScreen.stage = 3;
        GameDriver.parkAll(30);
        clearStage();
        GameDriver.waitFor("the next world", () -> GameScreen.state == 13);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.stage);
        // Byte 0 was 1 at startup; entering world 1 writes 0, and Load Game joins the main menu.
        assertEquals("Load Game unlocked and saved", 0, GameDriver.savedRecord()[0]);
        GameDriver.enterPlay();
        GameDriver.leavePlay();
        assertEquals(0, MenuStrings.selectedIndex);
        // LEFT then RIGHT now come back to 0 instead of wrapping past it.
        GameDriver.press(GameDriver.LEFT, GameDriver.RIGHT);
        assertEquals(0, MenuStrings.selectedIndex);
    }

    @Test
    public void pauseMenuReturnsToPlayAndFromItsScreens() {
        GameDriver.startPlay(0);
        int x = GameScreen.playerX;
        int y = GameScreen.playerY;
        // POUND opens the pause menu (5); its cursor moves and fires like the main menu's.
        GameDriver.press(GameDriver.POUND);
        assertEquals(5, GameScreen.state);
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(6, GameScreen.state);
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(5, GameScreen.state);
        // Leaving Options returns to the pause item it came from, 1.
        assertEquals(1, MenuStrings.selectedIndex);
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(9, GameScreen.state);
        GameDriver.waitFor("page 0", () -> GameScreen.subState == 0);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("the pause menu", () -> GameScreen.state == 5);
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(10, GameScreen.state);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameScreen.state);
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals("Continue", 0, GameScreen.state);
        // Continue resumes within 1 px of where the ship was, with the meteor image still loaded.
        assertTrue(Math.abs(GameScreen.playerX - x) <= 1 && Math.abs(GameScreen.playerY - y) <= 1);
        assertNotNull(GameScreen.meteorImage);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, GameScreen.state);
        GameDriver.press(GameDriver.LEFT, GameDriver.FIRE);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void worldSelectMovesRefusesLockedWorldsAndStartsOpenOnes() {
        // Set directly so that the outcome does not depend on what earlier tests unlocked.
        GameScreen.firstMenuItem = 0;
        GameScreen.unlockedLevel = 0;
        GameScreen.mode = 0;
        GameDriver.open(0, 7);
        // Four DOWNs reach the fifth world, 4; one more wraps to 0, and UP wraps back.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(4, GameScreen.selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("five worlds", 0, GameScreen.selectedIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(4, GameScreen.selectedIndex);
        // Mode 1 adds a sixth world, index 5, to the wrap.
        GameScreen.mode = 1;
        GameDriver.press(GameDriver.DOWN);
        assertEquals("six once the game is finished", 5, GameScreen.selectedIndex);
        // Three DOWNs from 5 wrap to 2; with mode back at 0, FIRE there keeps world select open.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        GameScreen.mode = 0;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameScreen.selectedIndex);
        assertEquals("a locked world is refused", 7, GameScreen.state);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, GameScreen.state);
        GameDriver.open(0, 7);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(4, GameScreen.state);

        GameDriver.open(0, 7);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(13, GameScreen.state);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.stage);
        GameDriver.enterPlay();
        GameDriver.leavePlay();
    }

    @Test
    public void gameOverEntersANameIntoTheTableOrReturnsToTheMenu() throws Exception {
        GameDriver.startPlay(0);
        gameOver(1200);
        // UP leaves game over. 1200 enters the table at row 2 and pushes 250 out; names are padded
        // to ten characters.
        GameDriver.press(GameDriver.UP);
        assertEquals(8, GameScreen.state);
        assertTrue(GameScreen.nameEntry);
        assertArrayEquals(new int[] {2000, 1500, 1200, 1000, 500}, GameScreen.highScores);
        assertEquals("Ovni      ", GameScreen.highScoreNames[3]);
        GameDriver.press(GameDriver.UP);
        assertEquals("B         ", GameScreen.highScoreNames[2]);
        // Two DOWNs from B pass A and wrap to index 37; a later UP wraps back to A.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals("letters wrap", 37, GameScreen.nameChars[0]);
        GameDriver.press(GameDriver.UP, GameDriver.LEFT);
        // LEFT from slot 0 wraps to 10, the OK slot after the ten letters. Two RIGHTs wrap through
        // 0 to slot 1, where two UPs make B.
        assertEquals("the cursor wraps to OK", 10, GameScreen.nameCursor);
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.UP, GameDriver.UP);
        assertEquals("AB        ", GameScreen.highScoreNames[2]);
        // FIRE on a letter jumps to OK; FIRE on OK ends name entry and saves.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, GameScreen.nameCursor);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameScreen.nameEntry);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameDriver.savedRecord()));
        // Skips the seven settings bytes and two table rows of 16 chars, 32 bytes each, to reach
        // row 2: score, then name, space-padded.
        in.skipBytes(7 + 2 * 32);
        StringBuffer row = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            row.append(in.readChar());
        }
        assertEquals("1200  AB        ", row.toString());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameScreen.state);
        assertEquals(3, MenuStrings.selectedIndex);

        GameDriver.startPlay(0);
        gameOver(0);
        GameDriver.press(GameDriver.UP);
        assertEquals("no place in the table", 4, GameScreen.state);
    }

    @Test
    public void clearingTheLastWorldShowsTheEndAndAnEndlessPanic() {
        GameDriver.startPlay(4);
        // Clearing stage 3 of world 4 shows the end screen (12) and sets mode 1.
        GameScreen.stage = 3;
        GameDriver.parkAll(30);
        clearStage();
        GameDriver.waitFor("the end screen", () -> GameScreen.state == 12);
        assertEquals(20, GameScreen.sheeps.length);
        assertEquals(0, GameScreen.bulls.length);
        assertEquals(1, GameScreen.mode);

        GameDriver.press(GameDriver.UP);
        assertEquals(13, GameScreen.state);
        assertTrue(GameScreen.bossPhase);
        assertEquals(5, GameScreen.level);
        GameDriver.enterPlay();
        GameDriver.parkAll(30);
        GameScreen.playerX = 100;
        GameDriver.placeSheep(0, GameScreen.playerX, GameScreen.playerY + 26);
        GameDriver.fireBeam();
        // Beamed up, the sheep is carried off past x 0 or 176 instead of being delivered, and play
        // goes on in subState 0.
        GameDriver.waitFor("the sheep back", () -> GameScreen.sheeps[0].x < 0 || GameScreen.sheeps[0].x > 176);
        assertFalse(GameScreen.sheeps[0].delivered);
        GameDriver.waitFrames(3);
        assertEquals(0, GameScreen.state);
        assertEquals("the Panic does not end with its sheep", 0, GameScreen.subState);

        gameOver(0);
        GameDriver.press(GameDriver.UP);
        assertEquals(4, GameScreen.state);
        GameDriver.open(0, 7);
        GameDriver.press(GameDriver.UP);
        // With mode 1, UP from the first world wraps to world 6, index 5; LEFT then leaves world
        // select.
        assertEquals("world 6 offered", 5, GameScreen.selectedIndex);
        GameDriver.press(GameDriver.LEFT);
    }
}
