/*
 * Starts a one-ball game without launching and holds fire through raw key events, so the plunger
 * charges past 300 within 600 ms. Releasing must send the ball up the lane, pay the first launch's
 * 50000, and let gravity bring it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlungerTest {

    @Test
    public void holdingFireChargesThePlungerAndReleasingLaunchesTheBall() throws Exception {
        Emulator.startGame(1);
        assertEquals(1, PinballCanvas.ballsInPlay);
        int restY = PinballCanvas.ballY[0];
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.FIRE);
        Thread.sleep(600);
        assertTrue("charging", PinballCanvas.plungerCharge > 300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.FIRE);
        Thread.sleep(250);
        // Positions are kept in 64ths of a pixel, so 64 * 20 means 20 pixels above the rest
        // position.
        assertTrue("the ball moves up the lane", PinballCanvas.ballY[0] < restY - 64 * 20);
        assertTrue("with speed", PinballCanvas.ballVelocityY[0] < 0);
        // the first launch of a game pays 50000
        assertEquals(50000L, PinballCanvas.score);
        // gravity brings it back down
        Thread.sleep(2500);
        // Either a downward velocity or a ball already below y 100 passes.
        assertTrue(PinballCanvas.ballVelocityY[0] > 0 || PinballCanvas.ballY[0] > 64 * 100);
    }
}
