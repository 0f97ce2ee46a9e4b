import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayerTest {

    // drains balls until the other player is up
    private static void playUntilPlayer(int player) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (PinballCanvas.currentPlayer != player && System.currentTimeMillis() < end) {
            if (PinballCanvas.screen == 8) {
                Emulator.launch();
            }
            Emulator.placeBall(80, 278, 0, 4000);
            Thread.sleep(2500);
        }
        assertEquals(player, PinballCanvas.currentPlayer);
    }

    private static long storedScore(int player) throws Exception {
        return Emulator.longAt(Emulator.storeRecord(), 45 + (player - 1) * 96 + 46);
    }

    @Test
    public void playersAlternateEachWithTheirOwnSavedTable() throws Exception {
        Emulator.startGame(2);
        assertEquals(2, PinballCanvas.playerCount);
        Emulator.launch();
        Emulator.call("addScore", 1000000L, false);
        playUntilPlayer(2);
        long first = storedScore(1);
        assertTrue("player 1's score is saved: " + first, first >= 1000000L);
        assertTrue("player 2 starts from nothing", PinballCanvas.score < 1000000L);
        playUntilPlayer(1);
        assertTrue(PinballCanvas.score >= first);
        assertTrue(storedScore(2) < 1000000L);
    }
}
