import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLogoAndLoadingIntoTheSoundPrompt() throws Exception {
        Emulator.start();
        Emulator.waitState(15000, 11);
        // all eleven loading stages ran: the progress counter stopped past the last one
        assertEquals(11, PinballCanvas.colCursor);
    }
}
