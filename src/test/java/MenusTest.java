/*
 * Checks startup and each menu screen against the one MIDlet that GameDriver starts per JVM. Tests
 * reach a screen by moving the main-menu cursor and firing, then assert on GameScreen and
 * MenuStrings fields. Every test returns to the main menu (state 4), since test order is not fixed
 * and the next test starts from wherever this one stops.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The start and menu jobs, each from the main menu and back to it. */
public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
    }

    @Test
    public void startShowsLogosLoadingAndMainMenu() throws Exception {
        // The recorder thread starts once state 1 shows, adds a value only when it differs from
        // the last one, and stops at 4, so this list is the full screen sequence.
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 30, (byte) 3, (byte) 4), GameDriver.states);
        assertEquals(100, ProgressBar.progress);
        // The first start wrote the default settings, English from microedition.locale=en-US.
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0, 0, 1}, Arrays.copyOf(GameDriver.savedRecord(), 7));
        // Matches byte 6 of the record, which the options test shows tracking the language.
        assertEquals(1, GameScreen.language);
    }

    @Test
    public void mainMenuMovesAndWrapsAboveLoadGame() {
        // menuTo presses RIGHT up to seven times, so the cursor starts on New Game wherever a
        // previous test left it.
        GameDriver.menuTo(1);
        GameDriver.press(GameDriver.LEFT);
        assertEquals("Load Game is locked, so left from New Game wraps to Exit", 6, MenuStrings.selectedIndex);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, MenuStrings.selectedIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(2, MenuStrings.selectedIndex);
        // From item 2, the first SOFT_LEFT reaches 1 and the second wraps to 6, as LEFT did.
        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
        assertEquals(6, MenuStrings.selectedIndex);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void optionsToggleSoundStepLanguagesAndAreSaved() throws Exception {
        GameDriver.open(2, 6);
        // The cursor opens on the sound row, and the new value reaches the record at once; the
        // second FIRE turns sound back on for later tests.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameScreen.soundEnabled);
        assertEquals(0, MenuStrings.optionsValue);
        assertEquals(0, GameDriver.savedRecord()[1]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameScreen.soundEnabled);

        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(2, GameScreen.language);
        assertEquals(2, MenuStrings.language);
        assertEquals(2, GameDriver.savedRecord()[6]);
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
        assertEquals(6, GameScreen.language);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("wraps after the seventh language", 0, GameScreen.language);
        // Back to language 1, the value that startup saved.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.savedRecord()[6]);

        // The row after the language row leaves Options, with the cursor back on Options (2).
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(4, GameScreen.state);
        assertEquals(0, MenuStrings.screen);
        assertEquals(2, MenuStrings.selectedIndex);
    }

    @Test
    public void helpStepsThroughEightPagesAndLeavesEitherWay() {
        GameDriver.open(4, 9);
        GameDriver.waitFor("page 0", () -> GameScreen.subState == 0);
        // RIGHT and FIRE each turn one page; subState is the page, 0 to 7, and 8 flies the ship
        // off.
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(2, GameScreen.subState);
        assertEquals(GameScreen.messages[1][2], TextPager.text);
        GameDriver.press(GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(0, GameScreen.subState);
        GameDriver.press(GameDriver.LEFT);
        assertEquals("back from page 0 flies the ship off", 8, GameScreen.subState);
        GameDriver.waitFor("the main menu", () -> GameScreen.state == 4);

        GameDriver.open(4, 9);
        GameDriver.waitFor("page 0", () -> GameScreen.subState == 0);
        for (int page = 1; page <= 7; page++) {
            GameDriver.press(GameDriver.RIGHT);
            assertEquals(page, GameScreen.subState);
        }
        assertEquals(GameScreen.messages[1][7], TextPager.text);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(8, GameScreen.subState);
        GameDriver.waitFor("the main menu", () -> GameScreen.state == 4);
    }

    @Test
    public void creditsReturnOnAnyKey() {
        GameDriver.open(5, 10);
        GameDriver.press(GameDriver.POUND);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void topScoreShowsFiveRowsAndReturnsToItsItem() {
        GameDriver.open(3, 8);
        // Opened from the menu, the table is not in name entry; ProgressTest reaches name entry
        // after a game over.
        assertFalse(GameScreen.nameEntry);
        assertArrayEquals(new int[] {2000, 1500, 1000, 500, 250}, GameScreen.highScores);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(4, GameScreen.state);
        assertEquals(3, MenuStrings.selectedIndex);
    }

    @Test
    public void newGameShowsTitleFliesInAndStartsPlay() {
        GameDriver.open(1, 13);
        // open does not set the world, so New Game starts at world 0, stage 0.
        assertEquals(0, GameScreen.level);
        assertEquals(0, GameScreen.stage);
        GameDriver.waitFor("the fly-by", () -> GameScreen.subState == 3);
        GameDriver.press(GameDriver.UP);
        assertEquals("a key skips the fly-by", 0, GameScreen.state);
        assertEquals("the ship drops in", 1, GameScreen.subState);
        GameDriver.waitFor("play", () -> GameScreen.subState == 0);
        assertTrue(GameScreen.playerY > 50);
        assertEquals(0, GameScreen.score);
        assertEquals(5, GameScreen.energy);
        GameDriver.leavePlay();
    }

    @Test
    public void hostPauseStopsLoopAndPaintingAndDropsHeldKeys() throws Exception {
        // startPlay seeds Random with the world number, so every run builds the same stage.
        GameDriver.startPlay(0);
        GameMIDlet.canvas.keyPressed(GameDriver.RIGHT);
        GameDriver.waitFor("speed", () -> GameScreen.velX >= 3);
        // Pauses as the host would: pauseApp, then hideNotify on the canvas.
        GameMIDlet.instance.pauseApp();
        GameMIDlet.canvas.hideNotify();
        long frame = GameScreen.lastFrameTime;
        Thread.sleep(500);
        assertEquals("the loop does not advance while paused", frame, GameScreen.lastFrameTime);
        // RecordingGraphics counts every setClip, drawImage, fillRect and setColor call.
        GameDriver.RecordingGraphics g = new GameDriver.RecordingGraphics();
        GameMIDlet.canvas.paint(g);
        assertEquals("nothing is painted while paused", 0, g.calls);

        GameMIDlet.instance.startApp();
        GameDriver.waitFor("the held key dropped", () -> GameScreen.keyMask == 0);
        // The right key was never released, yet the ship coasts to rest.
        GameDriver.waitFor("the ship at rest", () -> GameScreen.velX == 0);
        GameMIDlet.canvas.keyReleased(GameDriver.RIGHT);
        GameDriver.leavePlay();
    }
}
