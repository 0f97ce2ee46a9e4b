/*
 * Walks the exit path from the main menu. Up wraps the cursor from row 0 to row 5, fire there
 * raises state 31, the left soft key backs out to state 15, and a second visit answered with fire
 * must leave the MIDlet no longer current.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksFirstNoReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        Emulator.toMainMenu(false);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 31);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(5000, 15);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 31);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, -1);
        // The pause gives the emulator time to end the MIDlet before the current MIDlet is
        // compared.
        Thread.sleep(500);
        assertTrue("the MIDlet ended", MIDletBridge.getCurrentMIDlet() != mmpinballMIDlet.instance);
    }
}
