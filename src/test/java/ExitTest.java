/*
 * Drives the running game through the Exit item and checks shutdown: the record store closes, the
 * frame loop stops and MicroEmulator drops the MIDlet's context.
 */
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest {

    @Test
    public void exitEndsLoopClosesStoreAndDestroysMidlet() throws Exception {
        GameDriver.start();
        GameDriver.press(GameDriver.LEFT);
        assertEquals(6, MenuStrings.selectedIndex);
        // A raw key down, not press(), because press waits for frames that never come once the
        // loop has stopped.
        GameMIDlet.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the store closed", () -> {
            try {
                GameScreen.recordStore.getNumRecords();
                return false;
            } catch (RecordStoreNotOpenException e) {
                return true;
            }
        });
        assertTrue(GameScreen.quitRequested);
        long frame = GameScreen.lastFrameTime;
        Thread.sleep(300);
        assertEquals(frame, GameScreen.lastFrameTime);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(GameMIDlet.instance));
    }
}
