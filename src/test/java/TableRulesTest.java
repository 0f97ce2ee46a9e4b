/*
 * Calls the canvas's methods by name through Emulator.call and Emulator.invoke, then reads the
 * static PinballCanvas fields they change. All tests share the one game paused in class setup.
 * Each test first sets the fields it depends on, such as score, ballLayer, commandCount and
 * gameState, and several clear flags or transitions at the end, so leftovers do not steer later
 * tests. step advances physics by direct moveBall calls, one per frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, run on the canvas's own methods while the MIDlet is paused in play, so
 * no frame interferes: scoring and bonus arithmetic, the ball's collision responses, and the
 * per-player save record.
 */
public class TableRulesTest {

    /**
     * The ball is launched before pausing, so a game is in play; the 300 ms sleep lets the pause
     * take effect before any test writes fields.
     */
    @BeforeClass
    public static void pausedInPlay() throws Exception {
        Emulator.startGame(1);
        Emulator.launch();
        Emulator.pauseApp();
        Thread.sleep(300);
    }

    /**
     * Calls moveBall(0) once per frame; zero or negative frames do nothing.
     */
    private static void step(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            Emulator.call("moveBall", 0);
        }
    }

    @Test
    public void scoreMultiplierRoundingExtraBallAndCap() throws Exception {
        // A high nextExtraScore keeps the extra-ball threshold out of the multiplier checks.
        PinballCanvas.score = 0L;
        PinballCanvas.nextExtraScore = 250000000L;
        PinballCanvas.letterCount = 0;
        // With true the letterCount multiplier applies, and level 0 pays the 1000 unchanged.
        Emulator.call("addScore", 1000L, true);
        assertEquals(1000L, PinballCanvas.score);
        // level 1 pays half again, higher levels multiply
        PinballCanvas.letterCount = 1;
        Emulator.call("addScore", 1000L, true);
        assertEquals(2500L, PinballCanvas.score);
        // Level 3 triples: 2500 + 3000 = 5500.
        PinballCanvas.letterCount = 3;
        Emulator.call("addScore", 1000L, true);
        assertEquals(5500L, PinballCanvas.score);
        // With false no multiplier applies: 5500 + 1000 = 6500.
        Emulator.call("addScore", 1000L, false);
        assertEquals(6500L, PinballCanvas.score);
        PinballCanvas.letterCount = 0;
        // a score ending in 5 is rounded up
        Emulator.call("addScore", 5L, false);
        // 6500 + 5 ends in 5 and is stored as 6510.
        assertEquals(6510L, PinballCanvas.score);
        // passing the threshold gives an extra ball and raises the threshold by 2.5
        int extra = PinballCanvas.extraBalls;
        // Score 6510 + 5000 = 11510 passes the 10000 threshold: one extra ball, and 10000 × 2.5 =
        // 25000.
        PinballCanvas.nextExtraScore = 10000L;
        Emulator.call("addScore", 5000L, false);
        assertEquals(extra + 1, PinballCanvas.extraBalls);
        assertEquals(25000L, PinballCanvas.nextExtraScore);
        // passing 9999999999 starts the score over
        PinballCanvas.score = 9999999990L;
        Emulator.call("addScore", 100L, false);
        assertEquals(0L, PinballCanvas.score);
        assertTrue(PinballCanvas.scoreOverflow);
        // flags[67], the tilt flag in NudgeTiltTest, is cleared so later tests run untilted.
        PinballCanvas.flags[67] = false;
    }

    @Test
    public void endOfBallBonusPaysLanesAndTime() throws Exception {
        // gameState is saved and restored, because the bonus is paid here under state 11.
        byte state = PinballCanvas.gameState;
        PinballCanvas.gameState = 11;
        PinballCanvas.score = 0L;
        PinballCanvas.jackpotPasses = 2;
        PinballCanvas.playTime = 12345;
        Emulator.call("awardBallBonus", false, -1);
        // 2 lanes at 15000 and 12 whole seconds at 5000
        assertEquals(90000L, PinballCanvas.score);
        // Timer 5 must still be running after the bonus is paid.
        assertFalse((Boolean) Emulator.call("isTimerStopped", 5));
        PinballCanvas.gameState = state;
    }

    @Test
    public void bumperKicksBackWallReflectsAndAFlipperThrowsUp() throws Exception {
        // Layers and queue are reset so the ball is on the lower playfield and bumper commands are
        // queued from index 0.
        PinballCanvas.ballLayer[0] = 0;
        PinballCanvas.ballDrawLayer[0] = 0;
        PinballCanvas.commandCount = 0;
        // falling onto the bumper at (50, 78)
        Emulator.placeBall(50, 68, 0, 3000);
        int speed = PinballCanvas.ballSpeed[0];
        step(6);
        assertTrue("kicked up", PinballCanvas.ballVelocityY[0] < 0);
        assertTrue("faster", PinballCanvas.ballSpeed[0] > speed);
        // The bumper queues command 57 first; & 255 reads the queued byte as unsigned.
        assertEquals(57, PinballCanvas.commandQueue[0] & 255);
        // thrown at the left wall (x 6..9): it stays on the table and comes back
        PinballCanvas.commandCount = 0;
        // At -8000 the ball reaches the wall and comes back within twelve frames.
        Emulator.placeBall(16, 150, -8000, 0);
        step(12);
        // >> 6 turns 64ths into pixels, and 10 is the first column right of the wall.
        assertTrue(PinballCanvas.ballX[0] >> 6 >= 10);
        assertTrue("reflected", PinballCanvas.ballVelocityX[0] > 0);
        // resting on the left flipper: raising it throws the ball up
        Emulator.placeBall(62, 250, 0, 0);
        // updateFlippers(1, 0) raises the left flipper; lowerFlippers afterwards puts the flippers
        // back at rest for later tests.
        Emulator.call("updateFlippers", 1, 0);
        step(2);
        assertTrue("flipped", PinballCanvas.ballVelocityY[0] < -5000);
        Emulator.call("lowerFlippers");
    }

    @Test
    public void aFastBallRidesTheRampOnLayerOneAndASlowOneBouncesOffItsMouth() throws Exception {
        PinballCanvas.transition[2] = 0;
        PinballCanvas.ballLayer[0] = 0;
        PinballCanvas.ballDrawLayer[0] = 0;
        // too slow for the 28 under the mouth (x 42..54, y 149..155): it stays on layer 0
        Emulator.placeBall(48, 162, 0, -2000);
        // Ten frames at -2000 upward must leave the ball below y 155 and still on layer 0.
        step(10);
        assertEquals(0, PinballCanvas.ballLayer[0]);
        assertTrue(PinballCanvas.ballY[0] >> 6 > 155);
        // fast: through the mouth onto layer 1, up the lane past 55 and 56, off the top onto layer 0
        PinballCanvas.commandCount = 0;
        Emulator.placeBall(48, 175, 0, -15000);
        boolean onRamp = false;
        // Stops once the ball has been on layer 1 and is back on 0, or after 200 frames.
        for (int i = 0; i < 200 && !(onRamp && PinballCanvas.ballLayer[0] == 0); i++) {
            step(1);
            onRamp |= PinballCanvas.ballLayer[0] == 1;
        }
        assertTrue("rode layer 1", onRamp);
        assertEquals(0, PinballCanvas.ballLayer[0]);
        assertTrue(PinballCanvas.ballY[0] >> 6 <= 44);
        // Each number gets a leading space, so " 55" and " 56" match whole entries and not, say,
        // the tail of 155.
        String queued = "";
        for (int i = 0; i < PinballCanvas.commandCount; i++) {
            queued += " " + (PinballCanvas.commandQueue[i] & 255);
        }
        assertTrue(queued, queued.contains(" 55") && queued.contains(" 56"));
        PinballCanvas.commandCount = 0;
    }

    @Test
    public void playerBlockLayoutInTheStore() throws Exception {
        // The score exceeds the int range, so the block must store all eight bytes.
        PinballCanvas.score = 1234567890123L;
        PinballCanvas.nextExtraScore = 625000000L;
        PinballCanvas.collected[3] = true;
        PinballCanvas.extraBalls = 2;
        PinballCanvas.stageIndex = 3;
        // syncStore(true, 2) writes player 2's block. The test expects it at offset 141 = 45 + 96,
        // with big-endian longs at +46 and +66, one byte per collected entry from +35, extraBalls
        // at +63 and stageIndex at +74.
        Emulator.call("syncStore", true, 2);
        byte[] record = Emulator.storeRecord();
        int base = 45 + 96;
        assertEquals(1234567890123L, Emulator.longAt(record, base + 46));
        assertEquals(625000000L, Emulator.longAt(record, base + 66));
        assertEquals(1, record[base + 35 + 3]);
        assertEquals(2, record[base + 63]);
        assertEquals(3, record[base + 74]);
        // and read back into the table
        PinballCanvas.score = 0L;
        PinballCanvas.collected[3] = false;
        PinballCanvas.extraBalls = 0;
        PinballCanvas.stageIndex = 0;
        Emulator.call("syncStore", false, 2);
        assertEquals(1234567890123L, PinballCanvas.score);
        assertTrue(PinballCanvas.collected[3]);
        assertEquals(2, PinballCanvas.extraBalls);
        assertEquals(3, PinballCanvas.stageIndex);
    }

    @Test
    public void modeFourStartCollectsInsertOneAndTheSeventhLightsBonusMode15() throws Exception {
        PinballCanvas.flags[67] = false;
        PinballCanvas.gameState = 0;
        PinballCanvas.centerMode = 0;
        // centerCount is set one below centerHitsNeeded, so the single queued command 60 is
        // expected to reach it and start gameState 4.
        PinballCanvas.centerCount = (byte) (PinballCanvas.centerHitsNeeded - 1);
        for (int i = 0; i < 7; i++) {
            // Every entry 0 to 6 except 1 is collected, so collecting entry 1 completes all seven
            // and sets bonusMode 15.
            PinballCanvas.collected[i] = i != 1;
        }
        PinballCanvas.bonusMode = 0;
        PinballCanvas.commandQueue[0] = 60;
        PinballCanvas.commandCount = 1;
        Emulator.call("runCommands");
        assertEquals(4, PinballCanvas.gameState);
        assertTrue(PinballCanvas.collected[1]);
        assertEquals(15, PinballCanvas.bonusMode);
        // Resets gameState, timedMode and transition[2] so the next test starts with no mode or
        // scene running.
        PinballCanvas.gameState = 0;
        PinballCanvas.timedMode = 0;
        PinballCanvas.transition[2] = 0;
    }

    @Test
    public void modeFiveBarAtItsGoalEndsTheModeLost() throws Exception {
        PinballCanvas.flags[67] = false;
        PinballCanvas.gameState = 0;
        // With flags[10] set and rampMode 19, command 43 starts gameState 5, as in RampModeTest.
        PinballCanvas.flags[10] = true;
        PinballCanvas.rampMode = 19;
        PinballCanvas.commandQueue[0] = 43;
        PinballCanvas.commandCount = 1;
        Emulator.call("runCommands");
        assertEquals(5, PinballCanvas.gameState);
        Emulator.invoke(mmpinballMIDlet.game, "drawHud");
        // The score is kept so the last check can show no prize was paid.
        long score = PinballCanvas.score;
        // one second before the goal
        PinballCanvas.barPosition = 56;
        PinballCanvas.remainingTime = 20000L;
        PinballCanvas.flags[59] = true;
        Emulator.invoke(mmpinballMIDlet.game, "drawHud");
        // drawHud runs with the bar near its goal and flags[59] set; then updateScene must end the
        // mode, returning gameState and screen to 0 and turning group 6 off.
        Emulator.call("updateScene");
        assertEquals(0, PinballCanvas.gameState);
        assertEquals(0, PinballCanvas.screen);
        assertFalse(PinballCanvas.groupActive[6]);
        assertEquals("no 5,000,000", score, PinballCanvas.score);
        PinballCanvas.flags[10] = false;
        PinballCanvas.transition[2] = 0;
    }
}
