/*
 * Checks the lifecycle at the main menu with music on. After pauseApp, no background player is
 * STARTED and blinkCounter, which frames advance, stops. After startApp it advances again and the
 * screen returns to state 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseResumeTest {

    @Test
    public void pauseStopsTheMusicAndTheFramesAndStartAppResumesTheScreen() throws Exception {
        Emulator.toMainMenu(true);
        // Polls for up to 10 s, because the music may start some time after the menu is reached.
        long end = System.currentTimeMillis() + 10000;
        while (!playing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the menu music plays", playing());
        Emulator.pauseApp();
        Thread.sleep(300);
        assertTrue(!playing());
        // The counter is sampled after the 300 ms pause, so any frame still finishing cannot
        // count.
        int frames = PinballCanvas.blinkCounter;
        Thread.sleep(500);
        assertEquals("no frame runs while paused", frames, PinballCanvas.blinkCounter);
        Emulator.startApp();
        Thread.sleep(500);
        assertTrue("frames run again", PinballCanvas.blinkCounter > frames);
        Emulator.waitState(5000, 15);
    }

    /**
     * Returns true when any non-null player in bgmPlayers is STARTED; a null array or null entries
     * count as silent.
     */
    private static boolean playing() {
        Player[] players = PinballCanvas.bgmPlayers;
        for (int i = 0; players != null && i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }
}
