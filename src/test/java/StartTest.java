/*
 * Boots the MIDlet from scratch to state 11. Fire answers that prompt, turning music on at volume
 * 66 and loading image 19 for state 124 or 125. A second fire then leads to state 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLogoAndLoadingToThePromptThenMusicOnSplashAndMenu() throws Exception {
        Emulator.start();
        Emulator.waitState(15000, 11);
        // all eleven loading stages ran: the progress counter stopped past the last one
        assertEquals(11, PinballCanvas.menuCursor);
        Emulator.press(Emulator.FIRE);
        // Either of the two states is accepted after the prompt.
        Emulator.waitState(8000, 124, 125);
        assertTrue("music on", PinballCanvas.flags[112]);
        assertEquals(66, PinballCanvas.volume);
        assertTrue("splash image", PinballCanvas.images[19] != null);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(15000, 15);
    }
}
