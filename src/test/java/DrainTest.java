import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrainTest {

    @BeforeClass
    public static void play() throws Exception {
        Emulator.startGame(1);
        Emulator.launch();
    }

    // drops the ball into the pit between the flippers and waits for the next ball in the lane
    private static void drain() throws Exception {
        Emulator.placeBall(80, 278, 0, 4000);
        long end = System.currentTimeMillis() + 15000;
        Thread.sleep(500);
        while (!(PinballCanvas.state == 49 && PinballCanvas.ballsInPlay == 1 && PinballCanvas.screen == 8)
                && PinballCanvas.state != 91 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void a_theBallSaveGivesTheFirstBallBack() throws Exception {
        int left = PinballCanvas.ballsLeft;
        assertTrue("ball save running", !(Boolean) Emulator.call("isTimerStopped", 2));
        Emulator.placeBall(80, 278, 0, 4000);
        Thread.sleep(1500);
        assertEquals(1, PinballCanvas.ballsInPlay);
        assertEquals(left, PinballCanvas.ballsLeft);
        assertTrue("the save is used", PinballCanvas.flags[3]);
    }

    @Test
    public void b_aDrainServesTheNextBall() throws Exception {
        int left = PinballCanvas.ballsLeft;
        drain();
        assertEquals(49, PinballCanvas.state);
        assertEquals(left - 1, PinballCanvas.ballsLeft);
        assertEquals(1, PinballCanvas.ballsInPlay);
    }

    @Test
    public void c_mysteryAwardSceneAndCutSceneReturnToPlay() throws Exception {
        Emulator.launch();
        // the award slot 4 opens the mystery wheel
        PinballCanvas.requestedScene = 4;
        Emulator.waitState(3000, 105);
        Emulator.waitState(10000, 106);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(15000, 49);
        assertEquals(-1, PinballCanvas.requestedScene);
        // award slot 0 asks first (dialog 109), then plays its scene and pays it
        long before = PinballCanvas.score;
        PinballCanvas.requestedScene = 0;
        Emulator.waitState(3000, 109);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 58);
        // the scene's video plays (scratchIndex below 0), then its award shows
        long end = System.currentTimeMillis() + 10000;
        while (PinballCanvas.scratchIndex < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 49);
        assertTrue(PinballCanvas.score >= before + 1000000L);
        // a pending action plays its animation in the HUD strip and play goes on
        Emulator.call("setPendingAction", 82);
        Emulator.waitState(3000, 68);
        Emulator.waitState(5000, 49);
        assertEquals(-1, PinballCanvas.pendingAction);
    }

    @Test
    public void d_theLastBallEndsInTheLastChance() throws Exception {
        while (PinballCanvas.state == 49) {
            Emulator.launch();
            drain();
        }
        Emulator.waitState(10000, 91, 92);
        assertEquals(0, PinballCanvas.ballsLeft);
    }
}
