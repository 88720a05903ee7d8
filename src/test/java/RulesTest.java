import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, class by class, with no emulator. */
public class RulesTest {

    private static String[] layout(String text, int maxWidth) {
        TextPager.layout(text, (short) 0, (short) 0, (short) 10, (short) maxWidth, (byte) 5);
        return TextPager.lines;
    }

    @Test
    public void menuStringsWrapWithinEachScreenFromTheMinimumItem() {
        MenuStrings.setState(88, 197, 3, 1, (byte) 0, 0, (byte) 1);
        MenuStrings.moveSelection(1, 0);
        assertEquals("up from the first pause item wraps to the fifth", 4, MenuStrings.selectedIndex);
        MenuStrings.moveSelection(0, 0);
        assertEquals(0, MenuStrings.selectedIndex);
        MenuStrings.setState(88, 197, 3, 2, (byte) 0, 2, (byte) 1);
        MenuStrings.moveSelection(0, 1);
        assertEquals("down past the last options item wraps to the minimum", 1, MenuStrings.selectedIndex);
        MenuStrings.moveSelection(1, 1);
        assertEquals(2, MenuStrings.selectedIndex);
        MenuStrings.moveSelection(1, 1);
        MenuStrings.moveSelection(7, 1);
        assertEquals(1, MenuStrings.selectedIndex);
    }

    @Test
    public void textPagerBreaksOnlyAtSpacesAndSentenceEnds() {
        assertEquals(Arrays.asList("aaaa", "bbbb.", "cccc."), Arrays.asList(layout("aaaa bbbb.cccc.", 30)));
        assertEquals(Arrays.asList("aaaaaaaaaa", "bb."), Arrays.asList(layout("aaaaaaaaaa bb.", 30)));
    }

    @Test
    public void textPagerGivesAccentEscapesNoWidth() {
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
        assertEquals("the /0 escape is one glyph", 146 - 35, (int) g.clipXs.get(0));
    }

    @Test
    public void progressBarCompletesOnlyPastItsMaximum() {
        new ProgressBar((short) 50, (short) 197, (short) 76, (short) 7, 0, 0, 0);
        for (int i = 0; i < 10; i++) {
            ProgressBar.addValue((byte) 10);
        }
        assertEquals(ProgressBar.MAX_VALUE, ProgressBar.progress);
        assertFalse(ProgressBar.complete);
        ProgressBar.addValue((byte) 1);
        assertTrue(ProgressBar.complete);
    }
}
