/*
 * Checks the flippers by sending raw key events to the emulated display, with sleeps between press
 * and release so frames can run while a key is held. Right raises flipperState[1] to 2 and its
 * release lowers it to 0. A ball resting on the left flipper is thrown upward when left is
 * pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FlipperTest {

    @Test
    public void leftAndRightRaiseAndLowerTheFlippersAndAFlipSendsTheBallUp() throws Exception {
        Emulator.startGame(1);
        Emulator.launch();
        // keyPressed alone leaves the key down, so the state can be read while it is still held.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.RIGHT);
        Thread.sleep(200);
        assertEquals(2, PinballCanvas.flipperState[1]);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.RIGHT);
        Thread.sleep(200);
        assertEquals(0, PinballCanvas.flipperState[1]);
        // a ball resting on the left flipper
        Emulator.placeBall(62, 245, 0, 0);
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.LEFT);
        Thread.sleep(150);
        assertEquals(2, PinballCanvas.flipperState[0]);
        // A velocity below -5000 shows the flip moved the ball, not just a bounce, since negative
        // Y is upward.
        assertTrue("flipped up", PinballCanvas.ballVelocityY[0] < -5000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.LEFT);
        Thread.sleep(200);
        assertEquals(0, PinballCanvas.flipperState[0]);
    }
}
