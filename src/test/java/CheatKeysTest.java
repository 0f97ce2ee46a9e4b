/*
 * Checks that the key sequence 1, 7, 3, 9, 1, 3 typed at the main menu sets flags[75], and that
 * later in play the pound key sets flags[76]. After that, key 3 sets the score to 50000000 and key
 * 1 sets it back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatKeysTest {

    @Test
    public void menuSequenceThenPoundEnablesTheScoreKeysInPlay() throws Exception {
        Emulator.toMainMenu(false);
        assertFalse(PinballCanvas.flags[75]);
        // keys 1, 7, 3, 9, 1, 3
        int[] sequence = {49, 55, 51, 57, 49, 51};
        for (int key : sequence) {
            Emulator.press(key);
        }
        assertTrue(PinballCanvas.flags[75]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(15000, 45);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(15000, 49);
        // 35 is the MIDP key code of the pound key.
        Emulator.press(35);
        assertTrue(PinballCanvas.flags[76]);
        Emulator.press(51);
        assertEquals(50000000L, PinballCanvas.score);
        Emulator.press(49);
        assertEquals(0L, PinballCanvas.score);
    }
}
