/*
 * Starts a two-player game, gives player 1 a million points, then runs the game until the turn
 * passes to player 2 and back to player 1. It checks the score stored for each player and that the
 * live score follows whichever player is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayerTest {

    private static long storedScore(int player) throws Exception {
        // Reads a long from the store record at 45 + (player - 1) * 96 + 46, so byte 91 for player
        // 1 and byte 187 for player 2.
        return Emulator.longAt(Emulator.storeRecord(), 45 + (player - 1) * 96 + 46);
    }

    @Test
    public void playersAlternateEachWithTheirOwnSavedTable() throws Exception {
        Emulator.startGame(2);
        assertEquals(2, PinballCanvas.playerCount);
        Emulator.launch();
        Emulator.call("addScore", 1000000L, false);
        // The turn must pass to player 2 before player 1's stored score is read.
        Emulator.drainUntil(60000, () -> PinballCanvas.currentPlayer == 2);
        long first = storedScore(1);
        assertTrue("player 1's score is saved: " + first, first >= 1000000L);
        assertTrue("player 2 starts from nothing", PinballCanvas.score < 1000000L);
        Emulator.drainUntil(60000, () -> PinballCanvas.currentPlayer == 1);
        assertTrue(PinballCanvas.score >= first);
        assertTrue(storedScore(2) < 1000000L);
    }
}
