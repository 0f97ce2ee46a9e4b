/*
 * Keeps the whole state of a ball-and-flipper table game in static fields and changes it through
 * reset, award, mode, lamp and animation routines, so every method reads and writes the same
 * shared globals rather than passing values along. resetTable rebuilds the table for a new game,
 * resetBall restores the values that last only one ball, and nextBall ends a ball with
 * endBallModes, stores the current player through transferPlayerState, moves to the next player
 * and redraws the lamps with restoreLamps. Awards picked with handleAwardKey switch the byte mode
 * fields, often keeping the previous value in a matching saved field that endBallModes or
 * restoreLamps later restores or discards. Animations finish through endAnimation, which can chain
 * into another animation or start or end a mode with startMode and endMode.
 */
import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas implements Runnable {
    static boolean redraw;
    /**
     * General switches addressed by fixed index; each method gives its own meaning to the indexes
     * it touches, such as index 67 for the idle state that leaveIdle clears.
     */
    static boolean[] flags = new boolean[116];
    static long timeStamp;
    static long lastFrameTime;
    static byte inputState;
    static int viewWidth;
    static int viewHeight;
    static int hitCount;
    static boolean[] keyHeld = new boolean[4];
    /**
     * Press start time for each of the four keys; resetBall writes -1 for every key together with
     * clearing keyHeld.
     */
    static long[] keyHeldSince = new long[4];
    static int cameraX;
    static int cameraY;
    static int cameraTarget;
    static int cursorX;
    static int cursorY;
    static int offsetX = 0;
    static int offsetY = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    static Sprite primarySprite = new Sprite();
    static Sprite secondarySprite = new Sprite();
    static int pointerX;
    static int pointerY;
    static int idleTicks = 0;
    /**
     * -1 means no idle period has begun; resetTable puts it back to -1 with idleTicks at zero.
     */
    static long idleStart = -1L;
    static int menuIndex;
    static int menuTop;
    static int menuCount;
    static int menuScroll;
    static int menuItem;
    static int selectedItem = -1;
    static int volume = 0;
    static int vibration = 0;
    static int difficulty = 1;
    static int highlight = 0;
    static int playerCount = 1;
    static int currentPlayer = 1;
    static int replayLevel = 0;
    static int matchNumber = 0;
    static boolean[] lightFlags = new boolean[15];
    static byte gameMode;
    static int awardCount;
    static byte holdState;
    static boolean[] targetHit = new boolean[3];
    static int tableIndex;
    static byte savedMode;
    static byte ballSaves;
    static byte ballsLeft;
    static byte laneStep;
    static byte laneTimer;
    static int jackpotIndex;
    static byte awardSlot;
    static byte lockCount;
    static byte kickoutStep;
    static byte kickoutLamp;
    static byte kickoutLevel;
    static byte bonusLevel;
    static byte rampMode;
    static byte rampCount;
    static byte launchMode;
    static byte launchTarget;
    static byte orbitMode;
    static byte orbitCount;
    static byte leftMode;
    static int rampValue;
    static byte rightMode;
    static int orbitValue;
    static byte centerMode;
    static byte centerCount;
    static byte centerLimit;
    static byte specialMode;
    static byte savedSpecialMode;
    static byte spinCount;
    static byte bumperCount;
    static byte slingCount;
    static byte rolloverCount;
    static byte laneLevel;
    static byte bonusMode;
    static int bumperValue;
    static int slingValue;
    static long previousModeScore;
    static byte kickoutState;
    static byte collectCount;
    static byte timerSeconds;
    static int bonusValue;
    static byte multiplier;
    static boolean[] multiplierLanes = new boolean[6];
    static byte extraCount;
    static int jackpotValue;
    static byte totalUnits;
    static byte slotIndex;
    /**
     * Filled only by distributeUnits, one count per slot, always summing to totalUnits.
     */
    static byte[] unitsPerSlot = new byte[3];
    static byte letterCount;
    /**
     * Lamp numbers for the five letter targets; resetTable loads them in the order 26, 27, 25, 28,
     * 24, and restoreLamps lights them by position against letterCount.
     */
    static int[] letterLamps = new int[5];
    static byte savedBonusMode;
    static byte savedRampMode;
    static byte savedOrbitMode;
    static byte savedCenterMode;
    static int awardChoice;
    static boolean[] rolloverLit = new boolean[7];
    static long replayScore;
    static boolean[] modeDone = new boolean[7];
    static boolean[] orbitTargets = new boolean[4];
    static byte comboLevel;
    static byte stageIndex;
    static byte wizardState;
    static byte[] eventData = new byte[5];
    static byte eventStep;
    static byte matchState = 0;
    static long matchTime;
    static byte hurryCount;
    static byte hitStreak = 0;
    static byte modeLevel;
    /**
     * Counted down by tickCountdown in steps of 1000, so from 5000 it reaches 0 after five calls.
     */
    static long countdown = 5000L;
    /**
     * Stays null until resetTable allocates it, so it must not be read before the first reset.
     */
    static boolean[] playerFlags;
    static boolean extraBallLit = false;
    static int[] stats = new int[6];
    static boolean tiltWarned;
    static long modeScore = 0L;
    static int ballsInPlay = 0;
    /**
     * Ball positions for up to four balls; scoreHit turns ballX[0] into a draw position with (x +
     * 32) >> 6, which divides by 64 and rounds to nearest, so 100 gives 2.
     */
    static int[] ballX = new int[4];
    static int[] ballY = new int[4];
    static int ticks;
    /**
     * Frame data for each animation; endAnimation treats the last index of animations[anim] as the
     * final frame.
     */
    static byte[][][] animations;
    static boolean[] animPlaying;
    static boolean[] animQueued;
    static byte[] animFrame;

    /**
     * Puts every table value back to its start for a new game. With fullReset false the score is
     * kept, which is how nextBall gives a second player a fresh table. The last steps store this
     * fresh state for currentPlayer, so the reset values become that player's saved state.
     */
    private static void resetTable(boolean fullReset) {
        modeLevel = 0;
        stats[2] = 0;
        extraBallLit = false;
        setScreen(0);
        clearPopups();
        tiltWarned = false;
        savedCenterMode = 0;
        centerMode = 0;
        flags[3] = false;
        holdState = 2;
        targetHit[0] = false;
        targetHit[1] = false;
        targetHit[2] = false;
        flags[6] = false;
        flags[5] = false;
        rampMode = 0;
        flags[10] = false;
        rampCount = 0;
        bonusLevel = 0;
        bonusMode = 0;
        gameMode = 0;
        savedMode = 0;
        ballSaves = 2;
        flags[2] = false;
        timerSeconds = 15;
        bonusValue = 0;
        multiplier = 1;
        flags[24] = false;
        // Only the first three of the six multiplierLanes entries are cleared here.
        for (int i = 0; i < 3; i++) {
            multiplierLanes[i] = false;
        }
        rampValue = 100000;
        flags[27] = false;
        orbitValue = 150000;
        extraCount = 0;
        jackpotValue = 200000;
        savedSpecialMode = 0;
        specialMode = 0;
        spinCount = 0;
        bumperCount = 0;
        slingCount = 0;
        rolloverCount = 0;
        laneLevel = 0;
        flags[17] = false;
        letterCount = 0;
        flags[29] = false;
        flags[30] = false;
        flags[31] = false;
        flags[32] = false;
        flags[33] = false;
        flags[34] = false;
        flags[35] = false;
        flags[18] = true;
        letterLamps[0] = 26;
        letterLamps[1] = 27;
        letterLamps[2] = 25;
        letterLamps[3] = 28;
        letterLamps[4] = 24;
        flags[36] = false;
        flags[37] = false;
        flags[38] = false;
        ballsLeft = 2;
        laneStep = 0;
        laneTimer = 0;
        centerCount = 0;
        centerLimit = 3;
        rolloverCount = 0;
        setTimer(14, -1);
        flags[15] = false;
        comboLevel = 0;
        flags[16] = false;
        flags[7] = false;
        kickoutStep = 0;
        kickoutLamp = 0;
        flags[39] = false;
        flags[8] = false;
        kickoutLevel = 0;
        setTimer(13, -1);
        flags[19] = false;
        kickoutState = 0;
        for (int i = 0; i < 7; i++) {
            rolloverLit[i] = false;
            modeDone[i] = false;
        }
        resetBumpers();
        resetSpinner();
        flags[40] = false;
        awardSlot = -1;
        for (int i = 0; i < 15; i++) {
            lightFlags[i] = true;
        }
        flags[14] = true;
        savedBonusMode = 0;
        savedRampMode = 0;
        savedOrbitMode = 0;
        savedCenterMode = 0;
        orbitMode = 0;
        replayScore = 250000000L;
        flags[41] = false;
        flags[49] = false;
        flags[42] = false;
        for (int i = 0; i < 7; i++) {
            modeDone[i] = false;
        }
        stageIndex = 0;
        wizardState = 0;
        // The score is reset only on a full reset; every other value above is reset in both cases.
        if (fullReset) {
            resetScore(true);
        }
        playerFlags = new boolean[7];
        hitCount = 0;
        launchMode = 2;
        launchTarget = -1;
        flags[20] = false;
        flags[59] = false;
        flags[45] = false;
        matchState = 0;
        matchTime = 0L;
        // Applies stage 0 to match stageIndex, which was set to 0 just above.
        applyStage(0);
        awardCount = 0;
        replayScore = 250000000L;
        modeScore = 0L;
        // Writing the state out here means a later load for this player returns these reset
        // values.
        transferPlayerState(true, currentPlayer);
        flags[67] = false;
        idleTicks = 0;
        idleStart = -1L;
    }

    private static void leaveIdle() {
        // Leaves the idle state untouched while more than one ball is in play.
        if (ballsInPlay > 1) {
            return;
        }
        if (flags[67]) {
            idleTicks = 0;
            flags[67] = false;
            // With flags[45] set, the queued idle animation and the mode display are left as they
            // are; only the idle flag and counter are cleared.
            if (!flags[45]) {
                if (animQueued[26]) {
                    animQueued[26] = false;
                    stopAnimation(26);
                }
                setModeDisplay(true);
            }
            redraw = true;
        }
    }

    /**
     * Restores the values that last for a single ball: key state, lane, bumper and sling counters,
     * and base values of 150000 for the orbit, 100000 for the ramp, 60000 for bumpers and slings
     * and 200000 for the jackpot.
     */
    private static void resetBall() {
        for (int i = 0; i < 4; i++) {
            keyHeld[i] = false;
            keyHeldSince[i] = -1L;
        }
        flags[0] = false;
        flags[1] = false;
        flags[13] = false;
        orbitValue = 150000;
        flags[11] = false;
        rampValue = 100000;
        spinCount = 0;
        bumperCount = 0;
        slingCount = 0;
        rolloverCount = 0;
        laneLevel = 0;
        bumperValue = 60000;
        slingValue = 60000;
        flags[17] = false;
        flags[25] = false;
        flags[26] = false;
        jackpotValue = 200000;
        totalUnits = 3;
        // With totalUnits set to 3, this fills unitsPerSlot with 1, 1, 1.
        distributeUnits();
        flags[28] = false;
        orbitCount = 0;
        flags[22] = true;
        flags[23] = false;
        laneStep = 0;
        laneTimer = 0;
        centerCount = 0;
        centerLimit = 3;
        comboLevel = 0;
        flags[16] = false;
        // done points to the same array as modeDone, so this clears modeDone entries 5 and 3.
        boolean[] done = modeDone;
        modeDone[5] = false;
        done[3] = false;
        extraCount = 0;
        // flags[28] was cleared a few lines up, so here only rampMode decides: any mode other than
        // 15 becomes 7.
        if (rampMode != 15 && !flags[28]) {
            rampMode = 7;
            setLamp(44, 3);
        }
        rampCount = 0;
        // After the branch above, rampMode is either 7 or 15, so flags[10] ends up true here.
        flags[10] = rampMode != 0;
        prepareLaunch((byte) 3);
        flags[42] = false;
        kickoutState = 0;
        flags[41] = false;
        bonusValue = 10000;
        hitCount = 0;
        // Applies the current stage again, so a new ball keeps the stage already reached.
        applyStage(stageIndex);
    }

    /**
     * Acts only on key 4; any other key leaves awardSlot and every mode unchanged. The chosen
     * award is read from awardChoice, and after any choice awardSlot is set back to -1.
     */
    private static void handleAwardKey(int key) {
        int mode = 0;
        if (key == 4) {
            switch (awardChoice) {
                case 0:
                    leftMode = 4;
                    showAnimation(1);
                    break;
                case 1:
                case 7:
                case 9:
                case 10:
                    if (awardChoice == 1) {
                        // round the spin count up to the next multiple of three
                        while (spinCount % 3 != 0 && spinCount != 0) {
                            // For example, a spin count of 4 becomes 6, while 0 stays 0 because of
                            // the second condition.
                            spinCount++;
                        }
                        // The lane level goes up by one but never past 4.
                        if (laneLevel < 4) {
                            laneLevel++;
                        }
                        flags[17] = true;
                        for (int i = 0; i < 3; i++) {
                            setLamp(36 + i, 0);
                        }
                    } else {
                        // Choices 7, 9 and 10 select modes 14, 12 and 13.
                        if (awardChoice == 7) {
                            mode = 14;
                        } else if (awardChoice == 9) {
                            mode = 12;
                        } else if (awardChoice == 10) {
                            mode = 13;
                        }
                        // While bonus mode 15 runs it keeps running and the new mode is saved for
                        // later; otherwise the running mode is saved and the new one takes over.
                        if (bonusMode == 15) {
                            savedBonusMode = (byte) mode;
                        } else {
                            savedBonusMode = bonusMode;
                            bonusMode = (byte) mode;
                        }
                    }
                    // Choice 1 sets lamp 70 to state 0 and the three mode choices set it to state
                    // 3; lamp 75 gets state 3 in every case.
                    setLamp(70, awardChoice == 1 ? 0 : 3);
                    setLamp(75, 3);
                    break;
                case 2:
                    rightMode = 5;
                    showAnimation(2);
                    break;
                case 3:
                    setLamp(53, 0);
                    kickoutState = 1;
                    flags[7] = true;
                    kickoutLamp = 4;
                    kickoutLevel = 4;
                    kickoutStep = 0;
                    setKickoutLamp(kickoutLamp, 0);
                    break;
                case 4:
                    if (centerMode == 9) {
                        savedCenterMode = centerMode;
                    }
                    centerMode = 10;
                    setLamp(46, 3);
                    break;
                case 5:
                    // Only a ramp mode of 19 is kept to be restored; any other previous ramp mode
                    // is dropped.
                    savedRampMode = rampMode == 19 ? rampMode : (byte) 0;
                    rampMode = 8;
                    updateRampMode();
                    setLamp(44, 3);
                    break;
                case 6:
                    // The guard means picking this award while center mode 9 already runs does
                    // nothing, so the multiplier is not doubled twice.
                    if (centerMode != 9) {
                        centerMode = 9;
                        setLamp(46, 3);
                        for (int i = 0; i < 3; i++) {
                            setLamp(29 + i, 0);
                            multiplierLanes[i] = true;
                        }
                        if (multiplier != 8) {
                            // Doubling walks 1, 2, 4, 8 and stops at 8; for example, a multiplier
                            // of 2 becomes 4 and lamp 21 is set.
                            multiplier += multiplier;
                        }
                        if (multiplier == 8) {
                            setLamp(22, 3);
                        } else if (multiplier == 4) {
                            setLamp(21, 3);
                        } else {
                            setLamp(20, 3);
                        }
                    }
                    break;
                case 8:
                    // Starting orbit mode 6 clears lockCount and all four orbit targets; if it
                    // already runs, nothing changes.
                    if (orbitMode != 6) {
                        savedOrbitMode = orbitMode;
                        orbitMode = 6;
                        setLamp(45, 3);
                        lockCount = 0;
                        for (int i = 0; i < 4; i++) {
                            setLamp(48 + i, 1);
                            orbitTargets[i] = false;
                        }
                        setLamp(47, 1);
                    }
                    break;
                case 11:
                    savedCenterMode = centerMode;
                    centerMode = 0;
                    centerCount = 3;
                    setLamp(46, 3);
                    break;
                case 12:
                    flags[10] = true;
                    rampMode = 19;
                    setLamp(44, 3);
                    rampCount = 0;
                    break;
                case 13:
                    savedSpecialMode = specialMode;
                    specialMode = 18;
                    flags[38] = true;
                    flags[43] = false;
                    playAnimation(7, false);
                    break;
                case 14:
                    extraCount = 0;
                    for (int i = 0; i < 3; i++) {
                        setLamp(71 + i, 1);
                    }
                    savedSpecialMode = specialMode;
                    specialMode = 17;
                    playAnimation(7, false);
                    break;
                default:
                    break;
            }
            awardSlot = -1;
        }
    }

    // Stores the current player's state, moves on to the next player and restores that player's table.
    private static void nextBall() {
        flags[78] = true;
        extraBallLit = false;
        endBallModes();
        transferPlayerState(true, currentPlayer);
        currentPlayer = currentPlayer % playerCount + 1;
        // ballsLeft drops only when play wraps back to player 1, so ballsLeft still 2 with player
        // 2 next happens only on the first change to player 2. That player then gets a fresh table
        // with the score kept, instead of loading stored state.
        if (ballsLeft == 2 && currentPlayer == 2) {
            resetTable(false);
        } else {
            transferPlayerState(false, currentPlayer);
        }
        clearPopups();
        restoreLamps();
        // ballsLeft goes down once per full round of players and is held at 0 or above.
        if (currentPlayer == 1 && ballsLeft > 0) {
            ballsLeft--;
        }
        if (ballsLeft < 0) {
            ballsLeft = 0;
        }
    }

    /**
     * Clears the modes that last only one ball and puts back the saved modes they replaced, then
     * sets the matching lamps.
     */
    private static void endBallModes() {
        holdState = 2;
        setLamp(19, 1);
        setLamp(18, 1);
        resetFlippers();
        byte value;
        // Ramp mode 19 survives the end of a ball, whether it is running or saved; any other ramp
        // mode is cleared to 0.
        if (savedRampMode == 19) {
            value = 19;
            rampMode = value;
        } else if (rampMode != 19) {
            value = 0;
            rampMode = value;
        }
        // Lamp 44 gets state 1 when no ramp mode runs and state 0 otherwise.
        setLamp(44, rampMode == 0 ? 1 : 0);
        savedRampMode = 0;
        if (rightMode == 5) {
            rightMode = 0;
            stopAnimation(2);
        }
        // Special mode 17 is ended here but mode 18 is left running.
        if (specialMode == 17 || specialMode == 0) {
            savedSpecialMode = 0;
            specialMode = 0;
            stopAnimation(7);
        }
        if (centerMode == 10) {
            // Center mode 10 returns to 9 when any previous mode was saved, and to 0 with lamp 46
            // set to 1 when none was.
            if (savedCenterMode == 0) {
                centerMode = 0;
                savedCenterMode = 0;
                setLamp(46, 1);
            } else {
                centerMode = 9;
                savedCenterMode = 0;
            }
        }
        if (centerMode == 9) {
            // With flags[24] set, all three multiplier lamps get state 0; otherwise only the lamp
            // for the current multiplier gets state 3 and lower ones get 0, so a multiplier of 1
            // changes no lamp.
            if (flags[24]) {
                for (int i = 0; i < 3; i++) {
                    setLamp(20 + i, 0);
                }
            } else {
                int lamp;
                switch (multiplier) {
                    case 2:
                        lamp = 20;
                        setLamp(lamp, 3);
                        break;
                    case 4:
                        setLamp(20, 0);
                        lamp = 21;
                        setLamp(lamp, 3);
                        break;
                    case 8:
                        setLamp(20, 0);
                        setLamp(21, 0);
                        lamp = 22;
                        setLamp(lamp, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        // Orbit mode 16 is handled like center mode 10: back to 6 if a previous mode was saved,
        // otherwise off.
        if (orbitMode == 16) {
            if (savedOrbitMode == 0) {
                orbitMode = 0;
                savedOrbitMode = 0;
                setLamp(45, 1);
            } else {
                orbitMode = 6;
                savedOrbitMode = 0;
            }
        }
        if (orbitMode == 6) {
            savedOrbitMode = 0;
            setLamp(45, 3);
        }
        if (leftMode == 4) {
            leftMode = 0;
            stopAnimation(1);
        }
        kickoutLevel = 0;
        kickoutLamp = 0;
        kickoutStep = 0;
        // Passing lamp 4 with state 1 sets all four kickout lamps to state 1.
        setKickoutLamp(4, 1);
        setTimer(13, -1);
        flags[8] = false;
        flags[7] = false;
        setLamp(53, 1);
        refreshModeLamps(false);
    }

    /**
     * Rebuilds every lamp from the loaded player state after a player change and drops all saved
     * modes, so a mode that was waiting to be restored is lost.
     */
    private static void restoreLamps() {
        savedBonusMode = 0;
        savedRampMode = 0;
        savedOrbitMode = 0;
        savedCenterMode = 0;
        savedSpecialMode = 0;
        if (specialMode != 0) {
            showAnimation(7);
        }
        setLamp(75, bonusMode == 0 ? 1 : 3);
        setLamp(70, bonusMode == 0 ? 1 : 3);
        setLamp(44, rampMode == 0 ? 1 : 0);
        setLamp(45, orbitMode == 0 ? 1 : 3);
        setLamp(46, centerMode == 0 ? 1 : 3);
        if (lockCount == 3) {
            setLamp(47, 3);
        }
        for (int i = 0; i < 3; i++) {
            setLamp(36 + i, 1);
        }
        for (int i = 0; i < 3; i++) {
            setLamp(54 + i, targetHit[i] ? 0 : 1);
        }
        // All three targets hit sets both side modes to 1; otherwise the two side animations are
        // stopped.
        if (targetHit[0] && targetHit[1] && targetHit[2]) {
            rightMode = 1;
            leftMode = 1;
            refreshModeLamps(false);
        } else {
            stopAnimation(1);
            stopAnimation(2);
        }
        // Lamp 20 + i stands for multiplier 2, 4 or 8, since 1 << i + 1 shifts by i + 1. For a
        // multiplier of 4, lamp 20 gets state 0, lamp 21 gets 0 or 3 depending on flags[14], and
        // lamp 22 is skipped.
        for (int i = 0; i < 3; i++) {
            int lamp;
            int state;
            if (flags[24]) {
                lamp = 20 + i;
                state = 0;
            } else if (multiplier > 1 << i + 1) {
                lamp = 20 + i;
                state = 0;
            } else {
                if (multiplier != 1 << i + 1) {
                    continue;
                }
                lamp = 20 + i;
                state = flags[14] ? 0 : 3;
            }
            setLamp(lamp, state);
        }
        for (int i = 0; i < 3; i++) {
            // For example, bonusLevel 2 gives lamps 40 and 41 state 0 and lamp 42 state 1.
            setLamp(40 + i, bonusLevel >= i + 1 ? 0 : 1);
        }
        for (int i = 0; i < 7; i++) {
            setLamp(10 + i, rolloverLit[i] ? 0 : 1);
        }
        for (int i = 0; i < 5; i++) {
            // For example, a letterCount of 3 gives the first three entries of letterLamps state 0
            // and the last two state 1.
            setLamp(letterLamps[i], letterCount - 1 >= i ? 0 : 1);
        }
        for (int i = 0; i < 3; i++) {
            setLamp(29 + i, multiplierLanes[i] ? 0 : 1);
        }
    }

    /**
     * Clears flippers, timers, lanes, multiball, popups and messages before switching to event
     * screen 12. The type and parameter are kept in eventData for later steps.
     */
    private static void startEvent(byte type, byte param) {
        resetFlippers();
        resetTimers();
        resetLanes();
        // Progress is saved only while stageIndex is 3 or lower.
        if (stageIndex + 1 < 5) {
            saveProgress();
        }
        resetMultiball();
        clearPopups();
        clearMessages();
        gameMode = 6;
        setScreen(12);
        eventData[0] = type;
        eventData[1] = param;
        eventData[2] = 0;
        flags[44] = true;
        // Only type 1 has its own setup; any other type just stores its data and shows the event
        // screen.
        switch (type) {
            case 1:
                eventStep = 0;
                spawnObject(-1, -1, 8, 283, -2, (byte) 5);
                flashColor(1, 150, 16777215);
                setDisplayMode(true, 1);
                setTimer(11, 1);
                break;
            default:
                break;
        }
    }

    // Switches off all kickout lamps (65..68) and sets the given one to the given state.
    private static void setKickoutLamp(int lamp, int state) {
        for (int i = 0; i < 4; i++) {
            setLamp(65 + i, 1);
        }
        // The lamp argument counts from 1, so 1 selects lamp 65 and 4 selects lamp 68.
        setLamp(65 + (lamp - 1), state);
    }

    private static void scoreHit(int points, boolean withParticles) {
        flags[47] = true;
        // Points are multiplied by ten before they are added, so a hit worth 500 adds 5000.
        addPoints((long) (points * 10));
        hitStreak++;
        shake(3, 3, 350);
        if (withParticles) {
            spawnParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
        }
        // The camera moves only when the streak equals 15 exactly, not on every hit after that.
        if (hitStreak == 15) {
            moveCamera(0, 0, 0);
        }
    }

    private static void incrementHurry() {
        hurryCount++;
        // The new hurry count is shown as a popup, for example the text "3" after the third call.
        showScorePopup(new StringBuffer().append("").append(hurryCount).toString(), true, false);
        setTimer(20, 2);
    }

    private static void showBannerMessage(boolean flash, int style) {
        if (flash) {
            flashColor(1, 66, 16777215);
        }
        setDisplayMode(true, 1);
        showDialog(getText(222), getText(223), style);
    }

    private static void startWizard() {
        stopAnimation(33);
        playAnimation(34, false);
        moveCamera(0, 15000, 0);
        wizardState = 10;
        gameMode = 10;
        setScreen(19);
        redraw = true;
    }

    /**
     * Does nothing unless wizard mode 10 is running. With restore false the screen and mode stay
     * as they are, but the wizard animation and the whole kickout state are still cleared.
     */
    private static void endWizard(boolean restore) {
        if (gameMode == 10) {
            if (restore) {
                moveCamera(-32768, 0, 0);
                gameMode = 0;
                setScreen(0);
                redraw = true;
                wizardState = 0;
            }
            stopAnimation(34);
            kickoutState = 0;
            kickoutLevel = 0;
            kickoutLamp = 0;
            kickoutStep = 0;
            flags[7] = false;
            setLamp(53, 1);
            setKickoutLamp(4, 1);
        }
    }

    private static void hitLetterTarget(int index) {
        // Target index 0 to 4 maps to lamps 28 down to 24, the same lamps held in letterLamps.
        setLamp(28 - index, 0);
        collectCount++;
        int anim;
        // The fifth hit awards 5,000,000, resets the count and all five lamps, and plays animation
        // 23, which endAnimation follows with animation 4; earlier hits play animation 29.
        if (collectCount == 5) {
            flags[21] = true;
            showText(new StringBuffer().append("#C").append(getText(84)).toString(), true);
            showScorePopup("5000000", false, false);
            addScore(5000000L, false);
            collectCount = 0;
            for (int i = 0; i < 5; i++) {
                setLamp(28 - i, 1);
            }
            resetFlippers();
            resetTimers();
            anim = 23;
        } else {
            anim = 29;
        }
        playAnimation(anim, false);
    }

    private static void playBonusAnimation() {
        // Animation 32 is skipped while animation 2 is playing.
        if (!animPlaying[2]) {
            playAnimation(32, false);
        }
    }

    private static void tickCountdown() {
        int type;
        int duration;
        int color;
        // Modes 4 and 9 flash for 66 and mode 5 for 50, with mode 9 using a different colour; any
        // other mode flashes nothing but still counts down.
        switch (gameMode) {
            case 4:
                type = 1;
                duration = 66;
                color = 10827810;
                flashColor(type, duration, color);
                break;
            case 5:
                type = 1;
                duration = 50;
                color = 10827810;
                flashColor(type, duration, color);
                break;
            case 9:
                type = 1;
                duration = 66;
                color = 16777215;
                flashColor(type, duration, color);
                break;
            default:
                break;
        }
        countdown -= 1000L;
    }

    private static void finishAnimation(int anim) {
        endAnimation(anim, false, false);
    }

    private static void finishAnimationAndRefresh(int anim, boolean refresh) {
        endAnimation(anim, refresh, false);
    }

    // Stops an animation once it has reached its last frame and runs its follow-up.
    private static void endAnimation(int anim, boolean refresh, boolean flash) {
        if (animPlaying[anim] && animFrame[anim] >= animations[anim].length - 1) {
            stopAnimation(anim);
            if (refresh) {
                refreshModeLamps(true);
            }
            if (flash) {
                flashColor(1, 90, 16777215);
            }
            boolean[] target;
            int index;
            switch (anim) {
                case 4:
                    target = flags;
                    index = 21;
                    break;
                case 23:
                    playAnimation(4, false);
                    shake(2, 2, 150);
                    return;
                case 26:
                    if (!flags[1]) {
                        if (!flags[20]) {
                            startMode(6, savedMode, false);
                        } else {
                            endMode();
                        }
                        target = flags;
                        index = 21;
                        break;
                    }
                    target = flags;
                    index = 1;
                    break;
                default:
                    return;
            }
            target[index] = false;
        }
    }

    private static void startMode(int mode, byte level, boolean timed) {
        // flags[9] takes the previous value of flags[7], except that mode 1 always clears it, and
        // flags[7] is then cleared in every case.
        flags[9] = mode == 1 ? false : flags[7];
        flags[7] = false;
        // Mode 1 starts with 500000 points and every other mode with 2000000; the score of the
        // last mode is kept in previousModeScore before modeScore restarts at zero.
        addScore(mode == 1 ? 500000L : 2000000L, false);
        previousModeScore = modeScore;
        modeScore = 0L;
        collectCount = 0;
        // level was read before this point, so a call from endAnimation with savedMode still gives
        // modeLevel the old saved value even though savedMode is cleared here.
        if (mode == 6 && gameMode != 8) {
            savedMode = 0;
        }
        flags[19] = false;
        gameMode = 1;
        setScreen(mode);
        modeLevel = level;
        enableFlippers(true);
        resetTimers();
        resetFlippers();
        resetBumpers();
        // holdState 2 is the value set by resetTable and endBallModes, and in that case no hold
        // state is applied again.
        if (holdState != 2) {
            applyHoldState(holdState);
        }
        flags[21] = false;
        enableBallSave(true);
        setLamp(9, 3);
        startBallSave(15);
        setModeTimer(timed);
        setLamp(46, 3);
    }

    /**
     * Ends the running mode: hides the mode display, resets ramps and kickers and leaves ball save
     * on. Lamp 9 keeps its state while flags[28] is set.
     */
    private static void endMode() {
        setModeDisplay(false);
        enableFlippers(false);
        enableBallSave(true);
        resetRamps();
        resetKickers();
        flags[20] = false;
        if (!flags[28]) {
            setLamp(9, 1);
        }
        if (rampMode != 0) {
            updateRampMode();
        }
        // A pending multiball request held in flags[39] is applied and cleared here.
        if (flags[39]) {
            setMultiball(5);
            resetMultiball();
            flags[39] = false;
        }
    }

    private static void playIdleAnimation() {
        // The idle animation starts only when none of animations 22, 27, 26, 29, 4 and 23 is
        // playing.
        if (!animPlaying[22] && !animPlaying[27] && !animPlaying[26] && !animPlaying[29] && !animPlaying[4] && !animPlaying[23]) {
            playAnimation(22, false);
        }
    }

    private static void playSideAnimation(int side) {
        // side selects the pair of animations: side 0 checks 24 and 30, side 1 checks 25 and 31.
        // Animations 4 and 23 block both sides.
        if (!animPlaying[24 + side] && !animPlaying[30 + side] && !animPlaying[4] && !animPlaying[23]) {
            playAnimation(24 + side, false);
        }
    }

    private static void resetTargets() {
        for (int i = 0; i < 3; i++) {
            setLamp(54 + i, 1);
            targetHit[i] = false;
        }
        stopAnimation(1);
        stopAnimation(2);
        leftMode = 0;
        rightMode = 0;
    }

    /**
     * Shows the award text, counts the award in awardCount and flashes and pulses the screen.
     */
    private static void awardExtra() {
        setDisplayMode(true, 1);
        showText(getText(181), false);
        awardCount++;
        pulse(1, 1, 100);
        flashScreen(200);
    }

    // Spreads totalUnits as evenly as possible over the three slots.
    private static void distributeUnits() {
        byte base = (byte) (totalUnits / 3);
        int remainder = totalUnits % 3;
        slotIndex = 0;
        for (int i = 0; i < 3; i++) {
            // The first slots take the remainder: for example, 5 units give 2, 2, 1, and 3 units
            // give 1, 1, 1.
            if (remainder > 0) {
                unitsPerSlot[i] = (byte) (base + 1);
                remainder--;
            } else {
                unitsPerSlot[i] = base;
            }
        }
    }
}
