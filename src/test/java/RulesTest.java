/*
 * Tests the rules the game classes keep by calling them directly, with no emulator running. Most
 * of these classes keep static state, such as TextPager.lines, ProgressBar.progress and the
 * animation counters, so each test sets up what it later reads. Setting lastTick to 0 makes the
 * next nextFrame call step once.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, class by class, with no emulator. */
public class RulesTest {

    private static String[] layout(String text, int maxWidth) {
        // layout leaves its result in the static TextPager.lines rather than returning it.
        TextPager.layout(text, (short) 0, (short) 0, (short) 10, (short) maxWidth, (byte) 5);
        return TextPager.lines;
    }

    @Test
    public void menuStringsWrapWithinEachScreenFromTheMinimumItem() {
        MenuStrings.setState(88, 197, 3, 1, (byte) 0, 0, (byte) 1);
        MenuStrings.moveSelection(1, 0);
        // A first argument of 1 moves up and 0 moves down.
        assertEquals("up from the first pause item wraps to the fifth", 4, MenuStrings.selectedIndex);
        MenuStrings.moveSelection(0, 0);
        assertEquals(0, MenuStrings.selectedIndex);
        MenuStrings.setState(88, 197, 3, 2, (byte) 0, 2, (byte) 1);
        MenuStrings.moveSelection(0, 1);
        assertEquals("down past the last options item wraps to the minimum", 1, MenuStrings.selectedIndex);
        MenuStrings.moveSelection(1, 1);
        assertEquals(2, MenuStrings.selectedIndex);
        MenuStrings.moveSelection(1, 1);
        // After one more up, a move of 7 is expected to leave the cursor at 1.
        MenuStrings.moveSelection(7, 1);
        assertEquals(1, MenuStrings.selectedIndex);
    }

    @Test
    public void textPagerBreaksOnlyAtSpacesAndSentenceEnds() {
        // The period in "bbbb.cccc." is a break point even with no space after it.
        assertEquals(Arrays.asList("aaaa", "bbbb.", "cccc."), Arrays.asList(layout("aaaa bbbb.cccc.", 30)));
        // The ten-letter word is kept whole, with the break at the space.
        assertEquals(Arrays.asList("aaaaaaaaaa", "bb."), Arrays.asList(layout("aaaaaaaaaa bb.", 30)));
    }

    @Test
    public void textPagerGivesAccentEscapesNoWidth() {
        // Each /a escape takes no width, so the whole text fits in 40 on one line.
        assertEquals(Arrays.asList("/aa/aa b/aa."), Arrays.asList(layout("/aa/aa b/aa.", 40)));
    }

    @Test
    public void bitmapFontCentresAndAlignsEscapedText() {
        GameDriver.RecordingGraphics g = new GameDriver.RecordingGraphics();
        BitmapFont.drawAligned(g, 88, 0, "Cr/aeditos", (byte) 0);
        // Eight glyphs are 47 px wide; the accent is drawn over the 'e' that follows it.
        assertEquals(Arrays.asList(65, 71, 77, 77, 83, 89, 95, 101, 107), g.clipXs);

        g = new GameDriver.RecordingGraphics();
        BitmapFont.drawAligned(g, 146, 0, "/0 2005", (byte) 1);
        // Right-aligned to 146: six glyphs at the same pitch span 6 × 6 - 1 = 35.
        assertEquals("the /0 escape is one glyph", 146 - 35, (int) g.clipXs.get(0));
    }

    @Test
    public void progressBarCompletesAtItsMaximumWithoutWrapping() {
        new ProgressBar((short) 50, (short) 197, (short) 76, (short) 7, 0, 0, 0);
        for (int i = 0; i < 9; i++) {
            ProgressBar.addValue((byte) 10);
        }
        assertFalse(ProgressBar.complete);
        ProgressBar.addValue((byte) 10);
        // Ten steps of 10 reach MAX_VALUE; nine, totalling 90, do not complete the bar.
        assertEquals(ProgressBar.MAX_VALUE, ProgressBar.progress);
        assertTrue("the ten loading steps complete the bar", ProgressBar.complete);

        new ProgressBar((short) 50, (short) 197, (short) 76, (short) 7, 0, 0, 0);
        ProgressBar.addValue((byte) 60);
        ProgressBar.addValue((byte) 70);
        // 60 + 70 = 130 passes the byte range of the arguments, yet is kept as 130.
        assertEquals("no wrap past 127", 130, ProgressBar.progress);
        assertTrue(ProgressBar.complete);
    }

    @Test
    public void spriteAnimationStepsPacedAndWrapsWithinItsSequence() {
        SpriteAnimation sheep = new SpriteAnimation(50, 160, (byte) 2, 1000L, 2);
        sheep.nextFrame();
        assertEquals("no step within 150 ms", 0, sheep.frame);
        sheep.lastTick = 0;
        sheep.nextFrame();
        sheep.lastTick = 0;
        sheep.nextFrame();
        assertEquals("sequence 2 has two frames", 0, sheep.frame);
        sheep.turnTried = true;
        sheep.setSequence((byte) 0, 500L);
        assertFalse(sheep.turnTried);
        sheep.x = 90;
        SpriteAnimation.resetCounters();
        // reset puts back the starting sequence 2 and 1000 ms duration from the constructor, with
        // x from its argument.
        sheep.reset((short) -24);
        assertEquals(-24, sheep.x);
        assertEquals(2, sheep.sequence);
        assertEquals(1000L, sheep.duration);
        assertEquals(-1, SpriteAnimation.deliveredCount);
        assertEquals(-1, SpriteAnimation.heldCount);
    }

    @Test
    public void simpleAnimationKeepsGoneAndHeldCount() {
        SimpleAnimation bull = new SimpleAnimation(50, 160, (byte) 1, 1000L, 2);
        // Four forced steps bring sequence 1 back to frame 0.
        for (int frame = 1; frame <= 4; frame++) {
            bull.lastTick = 0;
            bull.nextFrame();
        }
        assertEquals(0, bull.frame);
        bull.gone = true;
        bull.setSequence((byte) 0, 500L);
        assertTrue(bull.gone);
        SimpleAnimation.resetCounters();
        // Set after resetCounters to show that reset keeps heldCount; reset also clears gone,
        // which setSequence kept.
        SimpleAnimation.heldCount = 1;
        bull.reset((short) 205);
        assertFalse(bull.gone);
        assertEquals(1, SimpleAnimation.heldCount);
        assertEquals(-1, SimpleAnimation.droppedCount);
    }

    @Test
    public void walkerFramesCountByDirectionAndStepsByHalfTiles() {
        Walker.setState((byte) 0);
        Walker shot = new Walker(0, 0, 190, 100, 60, 1000L, (byte) 1);
        shot.lastTick = 0;
        // In state 0, the first step counts down from 0 and wraps to 4.
        shot.nextFrame();
        assertEquals("counting down wraps to the last of five", 4, shot.frame);
        shot.direction = 0;
        shot.lastTick = 0;
        shot.nextFrame();
        assertEquals(0, shot.frame);
        Walker.setState((byte) 1);
        shot.direction = 1;
        shot.lastTick = 0;
        shot.nextFrame();
        assertEquals(1, shot.frame);

        Walker.setState((byte) 3);
        // In state 3, direction 9 gives the same dx as direction 1, and direction 4 zeroes dx and
        // dy and sets moveCount to 3.
        shot.setDirection(1);
        assertEquals(11, shot.dx);
        assertEquals(-6, shot.dy);
        shot.setDirection(9);
        assertEquals(11, shot.dx);
        shot.setDirection(4);
        assertEquals(0, shot.dx);
        assertEquals(0, shot.dy);
        assertEquals(3, shot.moveCount);
    }

    @Test
    public void walkerAndSpriteTakeEqualLimits() {
        // Equal minimum and maximum corners give zero delay on both axes, for Walker and Sprite
        // alike.
        Walker still = new Walker(30, 40, 30, 40, 60, 1000L, (byte) 0);
        assertEquals(0, still.delayX);
        assertEquals(0, still.delayY);
        Sprite sprite = new Sprite(30, 40, 30, 40, 60, 1000L, Sprite.MODE_LOOP);
        assertEquals(0, sprite.delayTickX);
        assertEquals(0, sprite.delayTickY);
    }
}
