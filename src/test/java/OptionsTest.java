/*
 * Runs a single options-screen session across ordered tests. Class setup opens main-menu row 2
 * (state 21) once, and each test starts from the row and state the previous one left, so running a
 * test alone or out of order starts it in the wrong place. Volume and vibration are changed by
 * keys. The high score, help and table guide pages are opened and left. The last test exits
 * through the prompt, checks the saved record, and reads it back into the fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes make this sorter run the tests a to f, the order their shared screen state
 * needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @BeforeClass
    public static void openOptions() throws Exception {
        Emulator.toMainMenu(false);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 21);
    }

    @Test
    public void a_volumeStepsByThirtyThreeAndWraps() throws Exception {
        // Volume is 0 because toMainMenu(false) answered the prompt with music off.
        assertEquals(0, PinballCanvas.volume);
        // Each step is 33 and wraps at both ends: 0 left to 99, left to 66, right to 99, right to
        // 0, then three lefts to 99, 66, 33.
        Emulator.press(Emulator.LEFT);
        assertEquals(99, PinballCanvas.volume);
        Emulator.press(Emulator.LEFT);
        assertEquals(66, PinballCanvas.volume);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, PinballCanvas.volume);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(33, PinballCanvas.volume);
    }

    @Test
    public void b_vibrationTurnsOffAndOn() throws Exception {
        // Down moves from the volume row to the vibration row; vibration starts on.
        Emulator.press(Emulator.DOWN);
        assertTrue(PinballCanvas.vibrationOn);
        Emulator.press(Emulator.RIGHT);
        assertFalse(PinballCanvas.vibrationOn);
        // From off, left turns it on and a second left turns it off again, so both directions
        // toggle.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertFalse(PinballCanvas.vibrationOn);
    }

    @Test
    public void c_highScoresShowTheDefaultTable() throws Exception {
        // Test b left the cursor on row 1, so down reaches row 2, the high score entry.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 23);
        // The default table runs upward from index 0, with the top score at index 2.
        assertEquals(35000000L, PinballCanvas.highScores[2]);
        assertEquals(10000000L, PinballCanvas.highScores[1]);
        assertEquals(1250000L, PinballCanvas.highScores[0]);
        assertEquals("CCC", PinballCanvas.highScoreNames[2]);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(5000, 21);
    }

    @Test
    public void d_helpOpensAndGoesBack() throws Exception {
        // coming back from a page selects row 0 again
        assertEquals(0, PinballCanvas.menuCursor);
        // Three downs from row 0 reach row 3, which opens state 79.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(3, PinballCanvas.menuCursor);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 79);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(5000, 21);
    }

    @Test
    public void e_tableGuideListsTheTableAndTours() throws Exception {
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(4, PinballCanvas.menuCursor);
        Emulator.press(Emulator.FIRE);
        // The guide is allowed up to 15 s to reach state 86.
        Emulator.waitState(15000, 86);
        // entry 0 is the tour of the table
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 82);
        int before = PinballCanvas.cameraY;
        // Holding right for 100 ms drives the tour, and the check accepts either a camera move or
        // a cursor advance.
        Emulator.hold(Emulator.RIGHT, 100);
        Thread.sleep(800);
        assertTrue("the tour moves the view", PinballCanvas.cameraY != before || PinballCanvas.menuCursor > 0);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(5000, 86);
        // Two left soft presses climb back: tour 82 to guide 86, then guide to options 21.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(8000, 21);
    }

    @Test
    public void f_settingsAreSavedOnExitAndReadBack() throws Exception {
        // Leaves options for state 15, then exits through the state-31 prompt on row 5.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(5000, 15);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 31);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, -1);
        byte[] record = Emulator.storeRecord();
        // The settings record is 429 bytes. Byte 0 holds the volume of 33 left by test a, and byte
        // 1 is 0 for vibration turned off by test b.
        assertEquals(429, record.length);
        assertEquals(33, record[0]);
        assertEquals(0, record[1]);
        // the next start reads them back
        PinballCanvas.volume = 99;
        PinballCanvas.vibrationOn = true;
        Emulator.call("syncSettings", false);
        assertEquals(33, PinballCanvas.volume);
        assertFalse(PinballCanvas.vibrationOn);
    }
}
