/*
 * Places a still ball mid-table and sends three nudges. Each nudge raises tiltCount by one. The
 * first pushes the ball left and shakes the view by 10. Only the third sets flags[67].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NudgeTiltTest {

    @Test
    public void nudgesPushTheBallAndTheThirdTilts() throws Exception {
        Emulator.startGame(1);
        Emulator.launch();
        Emulator.placeBall(88, 150, 0, 0);
        Thread.sleep(100);
        // key 1 nudges left, key 3 right, up nudges up
        Emulator.press(49);
        assertTrue(PinballCanvas.ballVelocityX[0] < 0);
        assertEquals(1, PinballCanvas.tiltCount);
        assertEquals("the shake's amplitude", 10, PinballCanvas.shakeX);
        // Two nudges are not yet enough to set the tilt flag.
        assertFalse(PinballCanvas.flags[67]);
        Emulator.press(51);
        assertEquals(2, PinballCanvas.tiltCount);
        Emulator.press(Emulator.UP);
        assertEquals(3, PinballCanvas.tiltCount);
        assertTrue("tilted", PinballCanvas.flags[67]);
    }
}
