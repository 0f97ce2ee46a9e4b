import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void aTopScoreEndsWithInitialsEntryAndIsSavedInTheHighScoreTable() throws Exception {
        Emulator.startGame(1);
        Emulator.launch();
        Emulator.call("addScore", 40000000L, false);
        // every ball drains (last chance too), then game over; the final score waits for a key
        Emulator.drainUntil(90000, () -> PinballCanvas.state == 98);
        Thread.sleep(150);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 101);
        // the final score, with the end-of-ball bonuses, beats the top entry of 35000000
        long score = PinballCanvas.bestScore;
        assertEquals(true, score > 40000000L);
        // right, right: 'B'; fire moves on; left soft goes back a letter
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, PinballCanvas.scratchCount);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 102, 44, 45);
        assertEquals(score, PinballCanvas.highScores[2]);
        assertEquals("BAZ", PinballCanvas.highScoreNames[2]);
        assertEquals(35000000L, PinballCanvas.highScores[1]);
        // the store keeps the table: scores as big-endian longs from byte 2, names from byte 26
        byte[] record = Emulator.storeRecord();
        assertEquals(score, Emulator.longAt(record, 2 + 16));
        assertEquals("BAZ", new String(record, 26 + 6, 3));
    }
}
