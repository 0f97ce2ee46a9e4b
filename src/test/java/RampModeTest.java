import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RampModeTest {

    @Test
    public void theLapCounterOpenAtRampMode19StartsModeFiveAndLetsTheBallGoAfterTheScene() throws Exception {
        Emulator.startGame(1);
        Emulator.launch();
        long end = System.currentTimeMillis() + 10000;
        while (PinballCanvas.transition[2] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        PinballCanvas.ballLayer[0] = 0;
        PinballCanvas.gameState = 0;
        PinballCanvas.rampMode = 19;
        PinballCanvas.flags[10] = true;
        // shot up into the lap counter at (115, 124): caught there while the mode's scene plays
        Emulator.placeBall(115, 165, 0, -12000);
        end = System.currentTimeMillis() + 3000;
        while (PinballCanvas.transition[2] != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(5, PinballCanvas.gameState);
        assertEquals(2, PinballCanvas.transition[2]);
        // the scene asks for song -2, which keeps the table's music, not the default song 4
        assertEquals(-2, PinballCanvas.currentSong);
        // once the scene has played, the ball is let go from the counter and rolls on
        end = System.currentTimeMillis() + 20000;
        while (PinballCanvas.transition[2] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, PinballCanvas.transition[2]);
        assertEquals(49, PinballCanvas.state);
        assertTrue(PinballCanvas.ballY[0] >> 6 > 130);
    }
}
