import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoringTest {

    @Test
    public void bumpersKickAndScoreAndTheTopLanesLightTheirLamps() throws Exception {
        Emulator.startGame(1);
        Emulator.launch();
        // the HUD comes back to its score page after the launch (and no hole holds the ball)
        holdUntilScoreShown(15000);
        long before = PinballCanvas.score;
        // dropped onto the bumper at (50, 78): kicked back up, 25220 points
        Emulator.placeBall(50, 60, 0, 0);
        Thread.sleep(600);
        assertTrue("kicked up", PinballCanvas.ballVelocityY[0] < 0);
        assertTrue("bumper points", PinballCanvas.score >= before + 25220);
        // sent up through the middle top lane (39): the lane is marked and pays 25880
        // (each pass toggles its mark; the ball comes back down through it some 0.7 s later)
        long beforeLane = PinballCanvas.score;
        boolean marked = PinballCanvas.targetHit[1];
        Emulator.placeBall(76, 40, 0, -6000);
        long end = System.currentTimeMillis() + 1000;
        while (PinballCanvas.targetHit[1] == marked && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(PinballCanvas.targetHit[1] != marked);
        assertTrue(PinballCanvas.score >= beforeLane + 25880);
        // once its messages are shown, the HUD draws the score that grew
        holdUntilScoreShown(10000);
    }

    /**
     * Keeps the ball still in open space at (80, 180), so that it reaches no hole, lane or plunger
     * gate while it waits, until the HUD's score page draws the score; fails after ms.
     */
    private static void holdUntilScoreShown(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while ((PinballCanvas.screen != 0 || PinballCanvas.shownScore != PinballCanvas.score
                || PinballCanvas.transition[2] != 0) && System.currentTimeMillis() < end) {
            Emulator.placeBall(80, 180, 0, 0);
            Thread.sleep(20);
        }
        assertEquals(PinballCanvas.score, PinballCanvas.shownScore);
    }
}
