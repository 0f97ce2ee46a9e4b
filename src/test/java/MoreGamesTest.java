/*
 * Opens main-menu row 3 (state 17), a list of addresses. It moves the list's index with right and
 * left, then selects with fire, expecting the address to reach the host and the MIDlet to end. A
 * listener is registered before anything runs, because the request is seen only as message text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest {

    @Test
    public void leftAndRightChooseAnAddressAndSelectHandsItToThePhoneAndEnds() throws Exception {
        final List<String> requests = new ArrayList<String>();
        // the headless host reports each platformRequest as an info message
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        Emulator.toMainMenu(false);
        // Three downs from row 0 reach row 3.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 17);
        assertEquals("http://localhost:8080/bbrk", PinballCanvas.promoUrls[PinballCanvas.promoIndex]);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        // Right, right, left is a net single step right, ending on index 1.
        assertEquals(1, PinballCanvas.promoIndex);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, -1);
        Thread.sleep(500);
        // The messages are searched as one joined string, so the address may appear in any of
        // them.
        assertTrue(requests.toString(), requests.toString().contains("http://localhost:8080/nyn"));
        assertTrue("the MIDlet ended", MIDletBridge.getCurrentMIDlet() != mmpinballMIDlet.instance);
    }
}
