/*
 * Checks the main menu cursor after the opening prompt was answered with music off, which leaves
 * volume at 0. Up from row 0 wraps to row 5, and down wraps back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void upAndDownWrapOverTheSixRowsAndFireOpensTheRow() throws Exception {
        Emulator.toMainMenu(false);
        // the prompt's left soft key turned the music off
        assertFalse(PinballCanvas.flags[112]);
        assertEquals(0, PinballCanvas.volume);
        assertEquals(0, PinballCanvas.menuCursor);
        Emulator.press(Emulator.UP);
        assertEquals(5, PinballCanvas.menuCursor);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, PinballCanvas.menuCursor);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // On row 2, the right soft key also opens the row, reaching state 20 or 21.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(5000, 20, 21);
    }
}
