import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseInPlayTest {

    @Test
    public void rightSoftPausesAndTheMenuResumesSetsVolumeAndVibrationAndQuits() throws Exception {
        Emulator.startGame(1);
        Emulator.launch();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(5000, 34);
        int y = PinballCanvas.ballY[0];
        Thread.sleep(300);
        assertEquals("the ball waits", y, PinballCanvas.ballY[0]);
        // row 0 resumes play
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 49);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(5000, 34);
        // row 1: volume, row 2: vibration
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertEquals(33, PinballCanvas.volume);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        assertTrue(!PinballCanvas.vibrationOn);
        // row 4 asks before leaving the game; left soft keeps playing
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 31);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(5000, 33, 34);
        // back in the menu the cursor is on row 0 again; row 3 quits to the main menu
        assertEquals(0, PinballCanvas.menuCursor);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 31);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(15000, 15);
        // the MIDlet is still running
        assertEquals(mmpinballMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
