import com.nokia.mid.ui.FullCanvas;

public final class Game extends FullCanvas implements Runnable {
    static boolean globalFlag = false;
    static int selection;
    static int cursor;
    static boolean[] sentFlags = new boolean[34];
    static int[] settings = new int[31];
    static byte[] buttonSlots = new byte[4];
    static long lastTick = -1L;
    static int frame = 0;
    static long elapsed;
    static boolean[] dropTargets = new boolean[3];
    static boolean[] standups = new boolean[6];
    static boolean[] laneFlags = new boolean[4];
    static boolean[] options = new boolean[7];
    static boolean[] shown = new boolean[7];
    static boolean[] actorFlag = new boolean[4];
    static boolean[] done2 = new boolean[4];
    static int[] counters2 = new int[18];
    static byte[] config = new byte[57];
    static long[] clocks = new long[5];
    static boolean gameOver;
    static boolean attacking;
    static boolean hasSpawned;
    static boolean hidden = false;
    static boolean active;
    static boolean hintShown;
    static boolean bonusDue;
    static boolean exitReached;
    static boolean bgmStarted;
    static boolean bridgeDown;
    static boolean moved;
    static boolean canSkip;
    static boolean bonus;
    static boolean jackpotReady;
    static boolean stopped;
    static boolean tilted;
    static boolean firstClear;
    static boolean drainScored;
    static boolean multiplierMaxed;
    static boolean entryArmed;
    static boolean exitArmed;
    static boolean finishPending;
    static boolean ballLocked;
    static boolean upperLaneDone;
    static boolean fastMode;
    static boolean ballSaveActive;
    static boolean timerStarted;
    static boolean drainBlocked;
    static boolean resumePending = false;
    static int[] slotElapsed = new int[18];
    static int[] slotTimers = new int[18];
    static boolean timerRunning = false;
    static long timerStart;
    static int actorCount = 0;
    static int[] actorX = new int[4];
    static int[] actorY = new int[4];
    static int[] actorDist = new int[4];
    static int[] actorState = new int[4];
    /**
     * Queue read by processCommands; each short packs a command, a slot and high bits.
     */
    static short[] cmdBuffer = new short[16];
    /**
     * Number of live entries in cmdBuffer; processCommands sets it back to 0.
     */
    static int cmdCount = 0;
    static TableState tableState;
    static boolean[] achieved;
    static boolean[] lampFlags;
    static byte[][] texts;
    static int drawY = 0;
    static int stage = 1;
    static int clipWidth;
    /**
     * Byte arrays passed as the last argument of the message calls and appended to textBuffers[3].
     */
    static final byte[] lineFeedBytes = {10};
    static final byte[] hashCBytes = {35, 67};
    static final byte[] hashRBytes = {35, 82};
    static final byte[] tag0Bytes = {60, 48};
    static final byte[] tag1Bytes = {60, 49};
    static final byte[] timesBytes = {120};
    static final byte[] plusBytes = {43};
    static final byte[] braceCloseBytes = {125};
    static final byte[] pipeBytes = {124};
    static final byte[] bracketOpenBytes = {91};
    static final byte[] braceOpenBytes = {123};
    static byte[][][] textBuffers;
    static int cooldown;
    static byte[] keyStates;

    /**
     * Runs every queued command in cmdBuffer once, in queue order, then empties the queue.
     * counters2[0] holds the mode number, which selects each command's handling. A mode not listed
     * in a command's case does nothing for that command.
     */
    private static void processCommands() {
        for (int idx = 0; idx < cmdCount; idx++) {
            // low byte: command, bits 8-11: slot; only command 29 is kept when the high bits are set
            int cmd = cmdBuffer[idx] & 0xff;
            int slot = cmdBuffer[idx] >> 8 & 0xf;
            // Shorts are sign-extended before the shift, so an entry with bit 15 set also has a
            // nonzero high part and gets flag 0. Example: 0x051D is command 29, slot 5, flag 1;
            // 0x151D is still command 29 but has flag 0.
            int flag = cmdBuffer[idx] >> 12 == 0 ? 1 : 0;
            // Any other command that carries high bits becomes 0, which reaches the default case
            // and is dropped.
            if (cmd != 29 && flag == 0) {
                cmd = 0;
            }
            // While sentFlags[7] is set, only commands 2 to 7, 12, 50 and 52 pass. Of these, only
            // 12 and 52 have a case here; the rest reach the default case.
            if (sentFlags[7] && cmd != 12 && cmd != 50 && cmd != 52 && (cmd < 2 || cmd > 7)) {
                cmd = 0;
            }
            long scoreAmount;
            // Each command leaves in one of three ways. A continue skips all scoring below.
            // Breaking the switch adds bonusAmount and then a multiplied 250000. "break award"
            // skips addBonus and scores the scoreAmount set just before it.
            award: {
                // Assigned only on the paths that break the switch, which is all the compiler
                // needs for the addBonus call after it.
                int bonusAmount;
                switch (cmd) {
                    case 11:
                    case 15:
                        switch (counters2[0]) {
                            case 0:
                            case 1:
                            case 8:
                            case 9:
                            case 10:
                                if (!upperLaneDone && cmd == 15) {
                                    onKeyPressed(cmd);
                                }
                                if (!fastMode && cmd == 11) {
                                    onKeyPressed(cmd);
                                }
                                // Reached only in modes 0, 1, 8, 9 and 10. The award needs both
                                // upperLaneDone and fastMode set. Until then, onKeyPressed runs
                                // for command 15 while the first is clear and for command 11 while
                                // the second is clear. config[19] at 16 holds the award back.
                                if (upperLaneDone && fastMode && config[19] != 16) {
                                    switch (counters2[0]) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            setPhase((byte) 16);
                                            break;
                                        case 1:
                                            addScore(1000000L, false, true);
                                            if (!achieved[12] && !achieved[3] && !achieved[11]) {
                                                startChannel(15);
                                                // hidden is written right after every startChannel
                                                // call, so its value follows the most recent channel
                                                // start.
                                                hidden = false;
                                            }
                                            break;
                                        case 9:
                                            // Both flags and their lamps are reset, so mode 9
                                            // needs a fresh pair before the next million.
                                            // clocks[3] keeps the amount, as other mode 9 awards
                                            // in this method do.
                                            fastMode = false;
                                            upperLaneDone = false;
                                            setIndicator(29, 1);
                                            setIndicator(30, 1);
                                            restoreState(true);
                                            setStatusMessage(1, 66, 16777215);
                                            addScore(1000000L, true, true);
                                            clocks[3] = 1000000L;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                clearEmptyAmmo();
                                continue;
                            // Mode 5 leaves the switch: addBonus(250000) runs, then a multiplied
                            // 250000 at the end of the loop body.
                            case 5:
                                bonusAmount = 250000;
                                break;
                            default:
                                continue;
                        }
                        break;
                    case 12:
                        {
                            stopChannel(12);
                            // With more than one actor in mode 1, this command only resets or
                            // clears its slot; the mode is not left.
                            if (counters2[0] == 1 && actorCount > 1) {
                                if (slotTimers[2] != -1 && !sentFlags[7]) {
                                    clearTile(slot);
                                    continue;
                                }
                                resetSlot(slot);
                                refreshSlots();
                                continue;
                            }
                            bonus = false;
                            // -1 means config[49] was zero and no mode was left. The config[4]
                            // branch below then enters mode 11.
                            int previousMode = -1;
                            if (config[49] != 0) {
                                // Read before leaveMode, so the cleanup switch and the final
                                // enterMode use the mode that was active when command 12 arrived.
                                previousMode = counters2[0];
                                leaveMode(true);
                                switch (previousMode) {
                                    case 4:
                                        stopChannel(0);
                                        stopChannel(1);
                                        setIndicator(55, 1);
                                        setIndicator(39, 1);
                                        setHudVisible(false);
                                        resetBoard();
                                        break;
                                    case 5:
                                        stopChannel(13);
                                        selectMode(1);
                                        setHudVisible(true);
                                        resetTimers();
                                        break;
                                    case 10:
                                        clearLights(false);
                                        break;
                                    default:
                                        break;
                                }
                                // bonus is true only when a mode was left here, and it is passed
                                // to enterMode at the end.
                                bonus = true;
                            }
                            if (resumePending) {
                                resumePending = false;
                                tableState.mode = 9;
                                // With sentFlags[7] set and sentFlags[33] clear, this command ends
                                // before the HUD and board are reset.
                                if (sentFlags[7] && !sentFlags[33]) {
                                    prepareReplay();
                                    showAward(null, clocks[2], false, true);
                                    clearTile(0);
                                    continue;
                                }
                                setHudVisible(true);
                                setLocked(false);
                                resetTargets();
                                resetBoard();
                                setInputEnabled(false);
                                showTransition(3, 0, 0);
                            }
                            // Mode 3 ends at once with finishGame(false); later commands in the
                            // same batch still run.
                            if (counters2[0] == 3) {
                                finishGame(false);
                            }
                            resetSlot(slot);
                            refreshSlots();
                            // hasSpawned limits this to once. While slotTimers[2] holds a value
                            // other than 0 or -1, the first such command only shows texts[106] and
                            // clears the slot.
                            if (slotTimers[2] != 0 && slotTimers[2] != -1 && !hasSpawned && !sentFlags[7]) {
                                hasSpawned = true;
                                setFlashMode(-1);
                                beginMessage(true, bracketOpenBytes);
                                addMessageLine(0, texts[106], -1L, false);
                                showMessage();
                                setDrainEnabled(false);
                                clearTile(slot);
                                continue;
                            }
                            // With ballLocked set, the lock restarts instead of the mode changing.
                            if (ballLocked) {
                                scheduleEvent(2, 1);
                                startBallLock(true, false);
                                setDrainEnabled(false);
                                clearTile(slot);
                                continue;
                            }
                            // config[4] at zero forces mode 11. If sentFlags[7] was set, its
                            // related flags are cleared first and sentFlags[28] is raised.
                            if (config[4] == 0) {
                                if (sentFlags[7]) {
                                    settings[29] = 0;
                                    sentFlags[7] = false;
                                    lampFlags[12] = false;
                                    setHudVisible(true);
                                    sentFlags[28] = true;
                                }
                                counters2[0] = 11;
                                playMusic(12);
                                enterMode(true, previousMode == -1 ? 11 : previousMode);
                                continue;
                            }
                            enterMode(bonus, previousMode);
                            continue;
                        }
                    case 13:
                        // Command 13 toggles bgmStarted. Command 21 acts only while it is set and
                        // clears it, so a 21 without a preceding 13 does nothing.
                        bgmStarted = !bgmStarted;
                        continue;
                    case 20:
                    case 30:
                        // Mode 1 scores 12500 with the multiplied flag off; every other mode
                        // scores 4240 with it on. The flag is the one the 57 to 59 case names
                        // multiplied.
                        addScore(counters2[0] == 1 ? 12500L : 4240L, counters2[0] != 1, true);
                        // config[6] is the count raised by command 22 on a bridgeDown pass. Most
                        // other scoring commands reset it to 0.
                        config[6] = 0;
                        continue;
                    case 21:
                        if (bgmStarted) {
                            bgmStarted = false;
                            bridgeDown = !bridgeDown;
                            startChannel(9);
                            hidden = false;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    {
                                        if (config[21] == 4) {
                                            addScore(500000L, false, true);
                                            showAward(plusBytes, 500000L, true, false);
                                            config[21] = 0;
                                            stopChannel(0);
                                            break;
                                        }
                                        int indicator;
                                        int state;
                                        if (config[21] == 1) {
                                            stopBlinking();
                                            byte[] target;
                                            int pos;
                                            // config[34] holds the active value and config[42] the
                                            // one queued behind it. A 15 keeps its place and 14 is
                                            // queued behind it. Otherwise the current value moves
                                            // to the queue and 14 becomes active. Command 52 pops
                                            // config[42] back into config[34].
                                            if (config[34] == 15) {
                                                target = config;
                                                pos = 42;
                                            } else {
                                                config[42] = config[34];
                                                target = config;
                                                pos = 34;
                                            }
                                            target[pos] = 14;
                                            showTextLine(texts[49], -1, true, bracketOpenBytes);
                                            // indicator and state are set only on the two paths
                                            // that reach setIndicator below: (54, 3) here, and
                                            // (54, 4) when config[34] is 0 after a normal award.
                                            indicator = 54;
                                            state = 3;
                                        } else {
                                            if (config[21] != 0) {
                                                break;
                                            }
                                            // counters2[5] is paid now and raised by 100000 for
                                            // the next hit: 300000 pays 300000, and the next hit
                                            // pays 400000.
                                            addScore((long) counters2[5], false, true);
                                            config[29]++;
                                            showScoreMessage(1, texts[97], config[29], true, 0, null, counters2[5], true, true, braceOpenBytes);
                                            counters2[5] += 100000;
                                            // config[22] counts 0 to 2 across lamps 31 to 33. At
                                            // 0, all three are set to state 1 before the first
                                            // goes to 0. The third hit clears the counter, raises
                                            // config[33] up to 4 and sets jackpotReady.
                                            if (config[22] == 0) {
                                                for (int light = 0; light < 3; light++) {
                                                    setIndicator(31 + light, 1);
                                                }
                                            }
                                            // Values of 3 or more leave without touching the
                                            // lamps.
                                            if (config[22] >= 3) {
                                                break;
                                            }
                                            setIndicator(31 + config[22], 0);
                                            config[22]++;
                                            if (config[22] == 3) {
                                                setIndicator(54, 0);
                                                if (config[33] < 4) {
                                                    config[33]++;
                                                }
                                                jackpotReady = true;
                                                config[22] = 0;
                                                showTextLine(texts[147], -1, false, braceOpenBytes);
                                                break;
                                            }
                                            setStatusMessage(config[22], 90, 16777215);
                                            if (config[34] != 0) {
                                                break;
                                            }
                                            indicator = 54;
                                            state = 4;
                                        }
                                        setIndicator(indicator, state);
                                        break;
                                    }
                                case 1:
                                    showTextLine(texts[102], 565000, true, braceCloseBytes);
                                    addScore(565000L, false, true);
                                    break;
                                case 3:
                                    addScore(1000000L, false, true);
                                    setStatusMessage(2, 66, 16777215);
                                    beginMessage(true, bracketOpenBytes);
                                    addMessageLine(0, texts[54], -1L, false);
                                    showMessage();
                                    finishPending = true;
                                    break;
                                case 4:
                                    awardModeProgress(1000000, 0);
                                    break;
                                case 8:
                                    handleMultiballHit(true);
                                    break;
                                case 9:
                                    addModeScore(counters2[5], 0, false);
                                    showMultipliedScore(counters2[5], config[56], true, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    case 22:
                        // Commands 22 and 23 form a two-step pair. A 22 after a 23 has set
                        // exitArmed takes the exit branch. A lone 22 arms entryArmed for a
                        // following 23. A 22 that finds entryArmed set only clears it.
                        if (entryArmed) {
                            entryArmed = false;
                            continue;
                        }
                        if (!exitArmed) {
                            entryArmed = true;
                            bgmStarted = false;
                            continue;
                        }
                        if (exitArmed) {
                            exitArmed = false;
                            if (counters2[0] != 0 && counters2[0] != 10) {
                                if (counters2[0] == 9) {
                                    addScore(225000L, true, true);
                                    clocks[3] = 225000L;
                                }
                            } else {
                                if (config[27] == 0) {
                                    toggleGate(true);
                                }
                                addScore(225000L, true, true);
                            }
                            // bridgeDown, set by command 21, makes this pass a repeat pass. In
                            // modes 0 and 10, config[6] grows and pays 100000 times the new count,
                            // so a third pass pays 300000. The int product fits because config[6]
                            // is a byte. config[5] counts these passes in every mode.
                            if (bridgeDown) {
                                bridgeDown = false;
                                if (counters2[0] == 0 || counters2[0] == 10) {
                                    config[6]++;
                                    restoreState(true);
                                    if (config[6] == 1) {
                                        // The first pass uses a fixed message. Later passes build
                                        // the amount, timesBytes and the count in textBuffers[3].
                                        showScoreMessage(1, texts[69], -1, false, 0, null, 100000L, true, true, bracketOpenBytes);
                                    } else {
                                        beginMessage(true, bracketOpenBytes);
                                        addMessageLine(1, texts[70], -1L, false);
                                        appendText(textBuffers[3], lineFeedBytes);
                                        appendText(textBuffers[3], hashCBytes);
                                        appendText(textBuffers[3], tag0Bytes);
                                        appendNumber(textBuffers[3], 100000L, false);
                                        appendText(textBuffers[3], timesBytes);
                                        appendNumber(textBuffers[3], config[6], false);
                                        showMessage();
                                    }
                                    addScore((long) (100000 * config[6]), false, true);
                                }
                                config[5]++;
                            }
                        }
                        continue;
                    case 23:
                        if (entryArmed) {
                            entryArmed = false;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    if (config[27] == 0) {
                                        toggleGate(false);
                                        continue;
                                    }
                                    // config[27] values 17 and 18 are consumed here and replaced
                                    // by the value queued in config[28]. Indicator 55 goes to
                                    // state 3 when something was queued, otherwise to 1.
                                    if (config[27] == 17) {
                                        clearLights(true);
                                        restoreState(true);
                                        lightInsert(6);
                                        config[27] = config[28];
                                        config[28] = 0;
                                        setIndicator(55, config[27] != 0 ? 3 : 1);
                                        config[39] = 0;
                                        if (config[40] < 6) {
                                            config[40]++;
                                        }
                                        updateBonusLights();
                                        continue;
                                    }
                                    if (config[27] == 18) {
                                        resetCombo();
                                        config[27] = config[28];
                                        config[28] = 0;
                                        setIndicator(55, config[27] != 0 ? 3 : 1);
                                    }
                                    continue;
                                case 1:
                                    showTextLine(texts[103], 975000, true, braceCloseBytes);
                                    addScore(975000L, false, true);
                                    continue;
                                case 3:
                                    {
                                        showTextLine(texts[49], -1, true, bracketOpenBytes);
                                        byte[] target;
                                        int pos;
                                        if (config[34] == 15) {
                                            target = config;
                                            pos = 42;
                                        } else {
                                            config[42] = config[34];
                                            target = config;
                                            pos = 34;
                                        }
                                        target[pos] = 14;
                                        finishPending = true;
                                        continue;
                                    }
                                case 4:
                                    setIndicator(55, 1);
                                    awardModeProgress(1500000, 3);
                                    continue;
                                case 8:
                                    handleMultiballHit(true);
                                    continue;
                                case 9:
                                    addScore((long) counters2[10], false, true);
                                    showMultipliedScore(counters2[10], config[56], true, true);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        // Without a pending entry, 23 toggles exitArmed. Only the hit that arms it
                        // scores: 25060 through the award block.
                        exitArmed = !exitArmed;
                        if (exitArmed) {
                            scoreAmount = 25060L;
                            break award;
                        }
                        continue;
                    case 26:
                        switch (counters2[0]) {
                            case 0:
                            case 10:
                                switch (config[14]) {
                                    case 0:
                                        startAnimation(82, 80, 82, 80, -1, (byte) 0);
                                        config[15]++;
                                        addScore(32000L, true, false);
                                        addScore(27000L, true, true);
                                        // config[15] counts hits. The third one lights indicator
                                        // 37 and moves config[14] to 19, so the next hit starts
                                        // the 30000 timer in the case 19 branch.
                                        if (config[15] < 3) {
                                            if (!shown[6]) {
                                                showHint(6);
                                            } else {
                                                beginMessage(true, braceOpenBytes);
                                                // Precedence makes this (3 - config[15]) == 1. With
                                                // config[15] at 2, one hit is left and texts[111] is
                                                // used; at 1, two are left and texts[112] is used.
                                                addMessageLine(0, texts[3 - config[15] == 1 ? 111 : 112], 3 - config[15], true);
                                                showMessage();
                                            }
                                        } else {
                                            flashLamps(2, 2, 150, 0);
                                            setStatusMessage(1, 66, 16777215);
                                            showTextLine(texts[110], -1, true, bracketOpenBytes);
                                            config[14] = 19;
                                            setIndicator(37, 3);
                                        }
                                        spawnEffect(82, 80, (byte) 1);
                                        break;
                                    case 7:
                                        clearLights(true);
                                        startAnimation(82, 80, 82, 80, 9, (byte) 0);
                                        resetTimers();
                                        config[9] = 4;
                                        break;
                                    case 8:
                                        resetTimers();
                                        setFlashMode(-1);
                                        startAnimation(82, 80, 82, 80, 9, (byte) 0);
                                        startBallLock(true, true);
                                        break;
                                    case 19:
                                        config[15] = 0;
                                        startAnimation(82, 80, 82, 80, 3, (byte) 0);
                                        clearLights(true);
                                        showTextLine(texts[140], -1, true, null);
                                        resetTimers();
                                        setInputEnabled(false);
                                        applyInputState();
                                        if (ballLocked) {
                                            setIndicator(8, 0);
                                        }
                                        startChannel(13);
                                        hidden = true;
                                        selectMode(3);
                                        showTextLine(texts[113], -1, false, pipeBytes);
                                        showTextLine(texts[114], -1, false, pipeBytes);
                                        spawnEffect(82, 80, (byte) 1);
                                        startTimer((byte) 5, 13, 30000, true);
                                        playMusic(13);
                                        break;
                                    default:
                                        break;
                                }
                                clearEmptyAmmo();
                                config[6] = 0;
                                continue;
                            case 3:
                                startAnimation(82, 80, 82, 80, 9, (byte) 1);
                                // In mode 3, a hit starts the lock only when none is held and
                                // config[48] is positive. Otherwise it pays 1500000.
                                if (!ballLocked && config[48] > 0) {
                                    startBallLock(false, true);
                                } else {
                                    showScoreMessage(1, texts[107], -1, false, 0, null, 1500000L, true, true, bracketOpenBytes);
                                    addScore(1500000L, false, false);
                                }
                                spawnEffect(82, 80, (byte) 1);
                                finishPending = true;
                                continue;
                            case 4:
                                startAnimation(82, 80, 82, 80, -1, (byte) 1);
                                setIndicator(37, 6);
                                showTextLine(texts[90], -1, true, bracketOpenBytes);
                                spawnEffect(82, 80, (byte) 1);
                                continue;
                            case 5:
                                startAnimation(82, 80, 82, 80, 9, (byte) 1);
                                showTextLine(texts[115], -1, true, null);
                                setStatusMessage(2, 66, 16777215);
                                spawnEffect(82, 80, (byte) 1);
                                continue;
                            case 8:
                                handleMultiballHit(false);
                                continue;
                            case 9:
                                addScore(27000L, false, true);
                                showScoreMessage(0, texts[59], -1, false, 0, null, 27000L, true, true, bracketOpenBytes);
                                startAnimation(82, 80, 82, 80, -1, (byte) 0);
                                continue;
                            default:
                                continue;
                        }
                    case 27:
                        if (counters2[0] != 1 && counters2[0] != 3) {
                            if (counters2[0] == 9) {
                                addScore(15000L, false, true);
                                // The message shows 15000 times config[56], while addScore
                                // receives the base 15000.
                                showScoreMessage(0, texts[71], -1, false, 0, null, 15000 * config[56], true, true, braceOpenBytes);
                                startAnimation(50, 60, 50, 60, -1, (byte) 0);
                                spawnEffect(50, 60, (byte) 1);
                                continue;
                            }
                            if (counters2[0] == 4) {
                                startAnimation(50, 60, 50, 60, -1, (byte) 0);
                                showTextLine(texts[90], -1, true, bracketOpenBytes);
                                spawnEffect(50, 60, (byte) 1);
                                continue;
                            }
                            if (counters2[0] == 8) {
                                handleMultiballHit(true);
                                continue;
                            }
                            if (counters2[0] != 0 && counters2[0] != 10) {
                                continue;
                            }
                            if (config[19] == 6) {
                                clearLights(true);
                                // The first hit here pops config[19] from config[44]. The hit that
                                // brings config[2] to 2 keeps config[19] at 6 and sets attacking.
                                // The next hit with attacking set enters mode 1.
                                if (!attacking) {
                                    config[2]++;
                                    startAnimation(-1, -1, 50, 60, 9, (byte) 3);
                                    config[8] = -1;
                                    config[7] = 0;
                                    beginMessage(true, braceCloseBytes);
                                    addMessageLine(0, texts[127], -1L, false);
                                    showMessage();
                                    addScore(250000L, false, true);
                                    if (config[2] == 2) {
                                        setIndicator(38, 3);
                                        attacking = true;
                                        showTextLine(texts[128], -1, true, bracketOpenBytes);
                                    } else {
                                        config[19] = config[44];
                                        config[44] = 0;
                                        setIndicator(38, config[19] != 0 ? 3 : 1);
                                    }
                                } else {
                                    config[19] = config[44];
                                    config[44] = 0;
                                    setIndicator(38, config[19] != 0 ? 3 : 1);
                                    startAnimation(50, 60, 50, 60, -1, (byte) 0);
                                    attacking = false;
                                    config[8] = -1;
                                    config[7] = 24;
                                    showTextLine(texts[160], -1, true, null);
                                    showTextLine(texts[161], -1, false, null);
                                    showTextLine(texts[162], -1, false, null);
                                    setInputEnabled(false);
                                    applyInputState();
                                    counters2[0] = 1;
                                    gameOver = false;
                                    startChannel(12);
                                    hidden = true;
                                }
                            } else if (config[19] == 16) {
                                clearLights(true);
                                startAnimation(50, 60, 50, 60, 9, (byte) 0);
                                config[19] = config[44];
                                config[44] = 0;
                                setIndicator(38, config[19] != 0 ? 3 : 1);
                                counters2[0] = 3;
                                addScore(250000L, false, true);
                                showTextLine(texts[163], -1, true, null);
                                showTextLine(texts[144], -1, false, pipeBytes);
                                showTextLine(texts[145], -1, false, pipeBytes);
                                spawnEffect(50, 60, (byte) 1);
                                playMusic(19);
                                fastMode = false;
                                upperLaneDone = false;
                                setIndicator(29, 1);
                                setIndicator(30, 1);
                                setInputEnabled(false);
                                applyInputState();
                                startChannel(2);
                                hidden = false;
                            } else if (config[19] == 0) {
                                config[20]++;
                                startAnimation(50, 60, 50, 60, 9, (byte) 0);
                                int hint;
                                if (config[20] <= 3) {
                                    if (shown[4]) {
                                        showScoreMessage(1, texts[71], config[20], true, 0, null, 15000 * config[20], true, true, bracketOpenBytes);
                                    } else {
                                        hint = 4;
                                        showHint(hint);
                                    }
                                } else if (shown[4]) {
                                    showScoreMessage(-1, texts[139], -1, false, 0, null, (config[20] - 3) * 1000000, true, true, bracketOpenBytes);
                                } else {
                                    hint = 4;
                                    showHint(hint);
                                }
                                spawnEffect(50, 60, (byte) 1);
                                int base;
                                int factor;
                                // The first three hits pay 15000 times the count; each hit past
                                // three pays a million per hit beyond three. config[20] at 2 pays
                                // 30000; at 5 it pays 2000000. In the second branch base and
                                // factor swap roles, and only their product is used. The int
                                // product fits because config[20] is a byte.
                                if (config[20] <= 3) {
                                    base = 15000;
                                    factor = config[20];
                                } else {
                                    base = config[20] - 3;
                                    factor = 1000000;
                                }
                                addScore((long) (base * factor), false, true);
                            }
                            config[6] = 0;
                            clearEmptyAmmo();
                        }
                        continue;
                    case 29:
                        // Every command 29 clears drainBlocked, which command 52 checks.
                        drainBlocked = false;
                        if (counters2[0] != 1) {
                            // The first command 29 outside mode 1 starts the timer from 0.
                            // timerStarted keeps later ones from restarting it.
                            if (!timerStarted) {
                                timerRunning = true;
                                timerStart = 0L;
                                timerStarted = true;
                            }
                            if (keyStates[5] < 0) {
                                pushActor(slot, 0, -settings[7], true);
                                counters2[14] = 0;
                                // drainScored limits the 50000 to the first such push.
                                if (!drainScored) {
                                    addScore(50000L, false, true);
                                    drainScored = true;
                                }
                                if (slotTimers[2] == -1 && !hasSpawned) {
                                    setFlashMode(16);
                                }
                                // Mode 8 starts here only when config[4] is 0 and active is clear.
                                if (config[4] == 0 && !active) {
                                    counters2[0] = 8;
                                    setIndicator(55, 3);
                                    startChannel(0);
                                    hidden = false;
                                }
                            }
                            continue;
                        }
                        // In mode 1 this command only clears the slot, and only when its
                        // actorState is not negative and sentFlags[7] is clear.
                        if (actorState[slot] >= 0 && !sentFlags[7]) {
                            clearTile(slot);
                        }
                        continue;
                    case 31:
                        switch (counters2[0]) {
                            case 0:
                            case 8:
                            case 10:
                                // bonusDue stops further progress once config[12] reaches 4.
                                // clearEmptyAmmo and the config[6] reset below still run.
                                if (!bonusDue) {
                                    setIndicator(45, 2);
                                    if (achieved[17]) {
                                        stopChannel(17);
                                    }
                                    addScore(31340L, true, true);
                                    addScore(20000L, true, false);
                                    restoreState(true);
                                    // config[12] climbs 1, 2, 3 on successive hits. The hit after
                                    // 3 sets it to 4, raises bonusDue and drops mode 8 back to
                                    // mode 0. Channel 0 stops only if config[21] is 0, and
                                    // indicator 55 resets only if config[27] is 0.
                                    if (config[12] < 3) {
                                        config[12]++;
                                    } else {
                                        config[12] = 4;
                                        if (counters2[0] == 8) {
                                            counters2[0] = 0;
                                            if (config[21] == 0) {
                                                stopChannel(0);
                                            }
                                            if (config[27] == 0) {
                                                setIndicator(55, 1);
                                            }
                                        }
                                        bonusDue = true;
                                        setIndicator(45, 0);
                                    }
                                    setLampState(config[12], 0);
                                }
                                clearEmptyAmmo();
                                config[6] = 0;
                                continue;
                            case 1:
                                setLampState(4, 2);
                                addScore(45020L, false, true);
                                continue;
                            case 9:
                                addModeScore(31340, 20000, true);
                                setLampState(4, 2);
                                advanceStage();
                                continue;
                            default:
                                continue;
                        }
                    case 32:
                        setGateState((byte) 1);
                        continue;
                    case 33:
                        setGateState((byte) 0);
                        continue;
                    case 34:
                    case 35:
                        // Command 34 succeeds only while config[1] is 0, and 35 only while it is
                        // 1. Success sets config[1] to 2, so any further 34 or 35 takes the else
                        // branch until config[1] changes.
                        if (cmd == 34 && config[1] == 0 || cmd == 35 && config[1] == 1) {
                            config[1] = 2;
                            if (counters2[0] != 1 && counters2[0] != 4) {
                                addScore(25120L, true, true);
                            }
                            setIndicator(16, 1);
                            setIndicator(17, 1);
                            pushActor(slot, 0, -14336, true);
                        } else {
                            gameOver = true;
                            startChannel(12);
                            hidden = false;
                        }
                        config[6] = 0;
                        continue;
                    case 36:
                        // 36 arms moved and 37 consumes it, so a 37 without a preceding 36 does
                        // nothing. 36 also clears firstClear.
                        moved = true;
                        if (counters2[0] != 1 && counters2[0] != 4) {
                            addScore(12360L, true, true);
                        }
                        firstClear = false;
                        config[6] = 0;
                        continue;
                    case 37:
                        if (moved) {
                            moved = false;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    if (config[23] == 5) {
                                        addScore(1000000L, false, true);
                                        beginMessage(true, braceCloseBytes);
                                        addMessageLine(0, texts[54], -1L, false);
                                        showMessage();
                                        config[23] = 0;
                                        stopChannel(1);
                                        break;
                                    }
                                    // config[13] caps at 3. Lamps 34 through 34 + config[13] - 1
                                    // go to state 0, and the message is texts[53 + config[13]].
                                    // The pay is config[13] million below 3 and five million at 3.
                                    if (config[23] == 1) {
                                        if (config[13] <= 2) {
                                            config[13]++;
                                        }
                                        stopBlinking();
                                        for (int lamp = 0; lamp <= config[13] - 1; lamp++) {
                                            setIndicator(34 + lamp, 0);
                                        }
                                        beginMessage(true, bracketOpenBytes);
                                        addMessageLine(0, texts[54 + (config[13] - 1)], -1L, false);
                                        showMessage();
                                        addScore(config[13] < 3 ? config[13] * 1000000 : 5000000L, false, true);
                                        break;
                                    }
                                    if (config[23] == 0) {
                                        // counters2[6] is paid and then grows by 100000, as
                                        // counters2[5] does for command 21.
                                        addScore((long) counters2[6], false, true);
                                        config[30]++;
                                        showScoreMessage(1, texts[98], config[30], true, 0, null, counters2[6], true, true, braceOpenBytes);
                                        counters2[6] += 100000;
                                    }
                                    break;
                                case 1:
                                    addScore(725000L, false, true);
                                    showScoreMessage(1, texts[58], -1, false, 0, null, 725000L, true, true, null);
                                    break;
                                case 3:
                                    addScore(2000000L, false, true);
                                    setStatusMessage(2, 66, 16777215);
                                    beginMessage(true, bracketOpenBytes);
                                    addMessageLine(0, texts[55], -1L, false);
                                    showMessage();
                                    finishPending = true;
                                    break;
                                case 4:
                                    stopChannel(1);
                                    awardModeProgress(1250000, 1);
                                    break;
                                case 8:
                                    handleMultiballHit(true);
                                    break;
                                case 9:
                                    addModeScore(counters2[6], 0, false);
                                    showMultipliedScore(counters2[6], config[56], true, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    case 38:
                    case 39:
                    case 40:
                        {
                            int bank = cmd - 38;
                            // Mode 5 skips the drop-target logic: addBonus(250000) runs, plus a
                            // multiplied 400000 through the award block.
                            if (counters2[0] == 5) {
                                addBonus(250000);
                                scoreAmount = 400000L;
                                break award;
                            }
                            // Each hit flips the target. Indicator 46 + bank is at state 0 while
                            // the target is set.
                            dropTargets[bank] = !dropTargets[bank];
                            setIndicator(46 + bank, dropTargets[bank] ? 0 : 1);
                            // Outside mode 4, flipping a target back clears config[21] and
                            // config[23], undoing what a full bank set. Channels 0 and 1 stop only
                            // when config[21] was 1.
                            if (!dropTargets[bank] && counters2[0] != 4) {
                                if (config[21] == 1) {
                                    stopChannel(0);
                                    stopChannel(1);
                                }
                                // values aliases config, so both writes land in the same array.
                                byte[] values = config;
                                config[23] = 0;
                                values[21] = 0;
                            }
                            addScore(counters2[0] == 1 ? 125600L : 25880L, counters2[0] != 1, true);
                            // All three set completes the bank. Only mode 9 flips them back here;
                            // in other modes the next hit on any target clears one again.
                            if (dropTargets[0] && dropTargets[1] && dropTargets[2]) {
                                switch (counters2[0]) {
                                    case 0:
                                    case 8:
                                    case 10:
                                        {
                                            // firstClear is cleared at the end of every 38 to 40
                                            // hit and by command 36. The 3000000 is paid only if
                                            // it was set again after the previous target hit.
                                            if (firstClear) {
                                                beginMessage(true, null);
                                                addMessageLine(1, texts[62], -1L, false);
                                                showMessage();
                                                addScore(3000000L, false, true);
                                            }
                                            lightInsert(0);
                                            byte[] values = config;
                                            config[23] = 1;
                                            values[21] = 1;
                                            if (counters2[0] == 0 || counters2[0] == 10) {
                                                startChannel(0);
                                                hidden = false;
                                                startChannel(1);
                                                hidden = false;
                                            }
                                            addScore(500000L, false, true);
                                            break;
                                        }
                                    case 1:
                                        showTextLine(texts[58], -1, true, braceOpenBytes);
                                        showAward(plusBytes, 2000000L, false, true);
                                        addScore(2000000L, false, true);
                                        startChannel(3);
                                        hidden = false;
                                        break;
                                    case 9:
                                        for (int target = 0; target < 3; target++) {
                                            dropTargets[target] = false;
                                            setIndicator(46 + target, 1);
                                        }
                                        beginMessage(true, null);
                                        addMessageLine(0, texts[58], -1L, false);
                                        showMessage();
                                        showAward(plusBytes, 2000000 * config[56], false, true);
                                        addModeScore(2000000, 0, false);
                                        startChannel(3);
                                        hidden = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            firstClear = false;
                            config[6] = 0;
                            clearEmptyAmmo();
                            continue;
                        }
                    case 41:
                        hintShown = true;
                        if (counters2[0] != 3) {
                            startChannel(8);
                            hidden = false;
                        }
                        config[6] = 0;
                        clearEmptyAmmo();
                        continue;
                    case 42:
                        // 41 arms hintShown and 42 consumes it.
                        if (hintShown) {
                            hintShown = false;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    if (config[19] == 6) {
                                        showTextLine(texts[74], -1, false, null);
                                        break;
                                    }
                                    // config[11] lights targets 0 to 2 through lightTarget, with
                                    // lamps from 41 up. At 3, indicator 40 goes to state 3, and
                                    // further hits call awardExtra.
                                    if (config[11] < 3) {
                                        lightTarget(config[11]);
                                        config[11]++;
                                        for (int lamp = 0; lamp < config[11]; lamp++) {
                                            setIndicator(41 + lamp, 0);
                                        }
                                        addScore(25000L, true, true);
                                        if (config[11] == 3) {
                                            setIndicator(40, 3);
                                        }
                                    } else {
                                        awardExtra();
                                    }
                                    clearEmptyAmmo();
                                    break;
                                case 1:
                                    showTextLine(texts[104], 226300, true, braceCloseBytes);
                                    addScore(226300L, false, true);
                                    break;
                                case 8:
                                    handleMultiballHit(true);
                                    break;
                                case 9:
                                    addModeScore(25000, 0, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    case 43:
                    case 44:
                    case 45:
                        {
                            // target is 0 to 2; only the first three entries of standups are used
                            // here.
                            int target = cmd - 43;
                            // Mode 5 breaks the switch: addBonus(400000) runs, then the shared
                            // multiplied 250000.
                            if (counters2[0] == 5) {
                                bonusAmount = 400000;
                                break;
                            }
                            // Mode 4 ignores these targets entirely.
                            if (counters2[0] != 4) {
                                // Only an unset target scores; a set one only rechecks the full
                                // bank below.
                                if (!standups[target]) {
                                    standups[target] = true;
                                    setIndicator(26 + target, 0);
                                    addScore(counters2[0] == 1 ? 25120L : 17820L, counters2[0] != 1, true);
                                    switch (counters2[0]) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            // In modes 0, 8 and 10, a second 17820 is added with
                                            // the display flag off. The display flag is the one
                                            // the 57 to 59 case names display.
                                            addScore(17820L, true, false);
                                            showHint(0 + target);
                                            config[6] = 0;
                                            break;
                                        case 1:
                                            hitTarget(target);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (standups[0] && standups[1] && standups[2]) {
                                    // In modes 0 and 10, the first full bank sets config[24] to 9
                                    // and opens the lane. While config[24] stays 9, a full bank
                                    // there does nothing more; command 51 consumes the 9.
                                    if (counters2[0] != 0 && counters2[0] != 10 || config[24] == 9) {
                                        if (counters2[0] == 1) {
                                            showScoreMessage(1, texts[58], -1, false, 0, null, 1000000L, true, true, null);
                                            addScore(1000000L, false, true);
                                            if (!achieved[12] && !achieved[3] && !achieved[11]) {
                                                startChannel(15);
                                                hidden = false;
                                            }
                                        } else if (counters2[0] == 9) {
                                            collectBonus();
                                            restoreState(true);
                                            setStatusMessage(1, 66, 16777215);
                                            addScore(1000000L, false, true);
                                        }
                                    } else {
                                        config[24] = 9;
                                        openBonusLane();
                                        setIndicator(39, 3);
                                    }
                                }
                                clearEmptyAmmo();
                            }
                            continue;
                        }
                    case 47:
                        if (counters2[0] != 0 && counters2[0] != 10) {
                            continue;
                        }
                        if (counters2[0] == 10) {
                            leaveMode(true);
                        }
                        // config[37] alternates. The first hit sets it to 1 and shows the
                        // messages. The second resets it to 0, sets ballSaveActive and resets the
                        // slot.
                        if (config[37] < 1) {
                            resetLamps();
                            restoreState(true);
                            beginMessage(false, braceCloseBytes);
                            addMessageLine(0, texts[127], -1L, false);
                            showMessage();
                            restoreState(false);
                            beginMessage(false, pipeBytes);
                            addMessageLine(-1, texts[164], -1L, false);
                            showMessage();
                            startAnimation(50, 60, 61, 37, -2, (byte) 1);
                            setFlashMode(-1);
                            setLampState(4, 1);
                            startChannel(16);
                            hidden = false;
                            config[37]++;
                            continue;
                        }
                        config[37] = 0;
                        ballSaveActive = true;
                        setLampState(4, 1);
                        setIndicator(8, 1);
                        setInputEnabled(false);
                        applyInputState();
                        resetSlot(slot);
                        refreshSlots();
                        config[8] = -1;
                        config[7] = 24;
                        startChannel(4);
                        hidden = true;
                        playMusic(16);
                        continue;
                    case 48:
                        // Integer division truncates: 2600 becomes 52 and 49 becomes 0.
                        actorDist[slot] /= 50;
                        updateActor(slot);
                        switch (counters2[0]) {
                            case 0:
                            case 10:
                                {
                                    byte[] values;
                                    // With config[34] at 14 or 15, only config[35] and indicator
                                    // 54 change. Values other than 0, 14 and 15 score nothing.
                                    if (config[34] != 14 && config[34] != 15) {
                                        if (config[34] == 0) {
                                            // counters2[9] is added without the multiplied flag
                                            // and counters2[8] with it. Both grow by 20000 after
                                            // each hit that finds jackpotReady clear.
                                            addScore((long) counters2[9], false, false);
                                            addScore((long) counters2[8], true, true);
                                            if (!jackpotReady) {
                                                scheduleEvent(10, 1);
                                                slotElapsed[16] = 0;
                                                slotTimers[16] = 150;
                                                showScoreMessage(1, texts[63], -1, false, 0, null, counters2[9], true, true, bracketOpenBytes);
                                                setIndicator(54, 6);
                                                // Channel 14 starts unless both achieved[0] and
                                                // achieved[9] are set.
                                                if (!achieved[0] || !achieved[9]) {
                                                    startChannel(14);
                                                    hidden = false;
                                                }
                                                counters2[8] += 20000;
                                                counters2[9] += 20000;
                                            } else {
                                                for (int lamp = 0; lamp < 3; lamp++) {
                                                    setIndicator(31 + lamp, 1);
                                                }
                                                startChannel(9);
                                                hidden = false;
                                                values = config;
                                                values[35] = 1;
                                                setIndicator(54, 6);
                                            }
                                        }
                                    } else {
                                        values = config;
                                        values[35] = 1;
                                        setIndicator(54, 6);
                                    }
                                    clearEmptyAmmo();
                                    break;
                                }
                            case 5:
                                showTextLine(texts[116], -1, true, braceOpenBytes);
                                setStatusMessage(1, 66, 16777215);
                                break;
                            case 9:
                                addModeScore(60000, 60000, false);
                                break;
                            default:
                                break;
                        }
                        // Command 48 cancels any half-finished 22/23 sequence and the bridgeDown
                        // pass, and resets config[6].
                        bridgeDown = false;
                        config[6] = 0;
                        exitArmed = false;
                        entryArmed = false;
                        continue;
                    case 51:
                        switch (counters2[0]) {
                            case 0:
                            case 10:
                                // config[24] forms a two-deep queue with config[45]. Values 10 and
                                // 9 are consumed here and the queued value moves in. Indicator 39
                                // stays at state 3 while a value remains or config[25] is 3.
                                if (config[24] == 10) {
                                    addScore(50000L, false, false);
                                    beginMessage(true, braceCloseBytes);
                                    addMessageLine(0, texts[63], 50000L, false);
                                    showMessage();
                                    config[24] = config[45];
                                    config[45] = 0;
                                    setIndicator(39, config[24] == 0 && config[25] != 3 ? 1 : 3);
                                } else if (config[24] == 9) {
                                    collectBonus();
                                    config[24] = config[45];
                                    config[45] = 0;
                                    setIndicator(39, config[24] == 0 && config[25] != 3 ? 1 : 3);
                                    // Each collection multiplies counters2[11] by counters2[12],
                                    // so 10000 with counters2[12] at 2 becomes 20000. Once
                                    // counters2[12] is 8, multiplierMaxed is set and later
                                    // collections pay a flat million instead.
                                    if (!multiplierMaxed) {
                                        counters2[11] *= counters2[12];
                                        if (counters2[12] == 8) {
                                            multiplierMaxed = true;
                                        }
                                        beginMessage(true, null);
                                        addMessageLine(0, texts[64], counters2[12], false);
                                        showMessage();
                                    } else {
                                        addScore(1000000L, false, false);
                                        beginMessage(true, null);
                                        addMessageLine(0, texts[63], -1L, false);
                                        showMessage();
                                        showAward(null, 1000000L, false, true);
                                    }
                                    int lamp;
                                    // Lamps 18, 19 and 20 follow counters2[12]. At 8 all three go
                                    // to state 0; at 4 lamp 19 does; any other value uses 18.
                                    if (counters2[12] == 8) {
                                        setIndicator(18, 0);
                                        setIndicator(19, 0);
                                        lamp = 20;
                                    } else {
                                        lamp = counters2[12] == 4 ? 19 : 18;
                                    }
                                    setIndicator(lamp, 0);
                                    canSkip = true;
                                    scheduleEvent(9, 1);
                                } else if (config[24] == 0) {
                                    // config[32] counts these hits. Each hit pays 75000 without
                                    // display plus 75000 times the count, so the fourth hit pays
                                    // 75000 + 300000. The product stays within int because
                                    // config[32] is a byte.
                                    config[32]++;
                                    addScore(75000L, true, false);
                                    addScore((long) (75000 * config[32]), true, true);
                                    config[25]++;
                                    // config[25] counts toward config[26]. Example with config[26]
                                    // at 3: the first hit leaves 2 and shows the count message,
                                    // the second leaves 1 and lights indicator 39, and the third
                                    // starts the timed sequence below.
                                    if (config[25] < config[26]) {
                                        scheduleEvent(9, 1);
                                        showScoreMessage(-1, texts[120], config[32], true, 0, null, 75000 * config[32], true, true, braceOpenBytes);
                                        if (config[26] - config[25] > 1) {
                                            beginMessage(false, null);
                                            addMessageLine(0, texts[config[26] - config[25] > 1 ? 50 : 51], config[26] - config[25], true);
                                            appendText(textBuffers[3], lineFeedBytes);
                                            appendText(textBuffers[3], texts[53]);
                                            showMessage();
                                        } else {
                                            showTextLine(texts[121], -1, false, null);
                                            setIndicator(39, 3);
                                        }
                                    } else {
                                        clearLights(true);
                                        config[8] = -1;
                                        config[7] = 6;
                                        config[25] = 0;
                                        // config[26] grows by one per completion, at most five
                                        // times, as counted by config[47].
                                        if (config[47] < 5) {
                                            config[26]++;
                                            config[47]++;
                                        }
                                        setIndicator(39, 1);
                                        showTextLine(texts[108], -1, true, null);
                                        // The timer gets 1000 extra when options[1] is clear:
                                        // 31000 instead of 30000.
                                        startTimer((byte) 4, 11, 30000 + (options[1] ? 0 : 1000), true);
                                        lightInsert(1);
                                        showTextLine(texts[89], -1, false, pipeBytes);
                                        // Precedence makes this (actorX[0] + 32) >> 6, a divide by
                                        // 64 rounded to nearest. 100 gives 2 and 200 gives 3.
                                        spawnEffect(actorX[0] + 32 >> 6, actorY[0] + 32 >> 6, (byte) 1);
                                        setFlashMode(-1);
                                        setInputEnabled(false);
                                        applyInputState();
                                        if (ballLocked) {
                                            setIndicator(8, 0);
                                        }
                                        startChannel(0);
                                        hidden = true;
                                        startChannel(1);
                                        hidden = true;
                                        setIndicator(55, 3);
                                        setIndicator(39, 3);
                                        for (int lane = 0; lane < 4; lane++) {
                                            laneFlags[lane] = false;
                                        }
                                        config[25] = 4;
                                        counters2[7] = 0;
                                    }
                                }
                                clearEmptyAmmo();
                                config[6] = 0;
                                continue;
                            case 1:
                                {
                                    // In mode 1, config[46] counts hits. The first three pay
                                    // 150000 and light a round lamp. The fourth and later hits
                                    // complete the round and double counters2[11].
                                    config[46]++;
                                    if (config[46] < 4) {
                                        addScore(150000L, false, true);
                                        showRoundLight(config[46]);
                                        if (!achieved[3] && !achieved[11]) {
                                            startChannel(13);
                                            hidden = false;
                                        }
                                        continue;
                                    }
                                    completeRound();
                                    int[] counters = counters2;
                                    int current = counters[11];
                                    // Doubles counters2[11]: 10000 becomes 20000.
                                    counters[11] = current + current;
                                    beginMessage(true, null);
                                    addMessageLine(0, texts[94], -1L, false);
                                    showMessage();
                                    showTextLine(texts[101], -1, false, bracketOpenBytes);
                                    if (!achieved[3] && !achieved[11]) {
                                        gameOver = true;
                                        startChannel(12);
                                        hidden = false;
                                    }
                                    scheduleEvent(9, 1);
                                    addScore(5000000L, false, true);
                                    continue;
                                }
                            case 3:
                                addScore(3000000L, false, true);
                                setStatusMessage(2, 66, 16777215);
                                beginMessage(true, bracketOpenBytes);
                                addMessageLine(0, texts[57], -1L, false);
                                showMessage();
                                finishPending = true;
                                continue;
                            case 4:
                                setIndicator(39, 1);
                                awardModeProgress(2000000, 2);
                                continue;
                            case 5:
                                showTextLine(texts[116], -1, true, braceOpenBytes);
                                setStatusMessage(1, 66, 16777215);
                                continue;
                            case 8:
                                handleMultiballHit(true);
                                continue;
                            case 9:
                                addScore(75000L, true, false);
                                addScore((long) (75000 * config[32]), true, true);
                                showMultipliedScore(75000, config[56], true, true);
                                clocks[3] = 75000 * config[32];
                                continue;
                            default:
                                continue;
                        }
                    case 52:
                        // drainBlocked is cleared by every command 29. While it is set, this
                        // command only plays an animation.
                        if (!drainBlocked) {
                            clearEmptyAmmo();
                            clearLights(true);
                            if (config[34] == 0) {
                                startAnimation(82, 80, 5, 179, -2, (byte) 3);
                                jackpotReady = false;
                                config[8] = -1;
                                config[7] = 30;
                                // The payout is counters2[11] times config[33]. At 1 the plain
                                // value is shown; otherwise the multiplied display is used.
                                // counters2[11] then goes back to 10000.
                                addScore((long) (config[33] == 1 ? counters2[11] : counters2[11] * config[33]), false, true);
                                beginMessage(true, bracketOpenBytes);
                                addMessageLine(0, texts[58], -1L, false);
                                showMessage();
                                if (config[33] == 1) {
                                    showAward(plusBytes, counters2[11], false, true);
                                } else {
                                    showMultipliedScore(counters2[11], config[33], false, false);
                                }
                                counters2[11] = 10000;
                            } else {
                                if (config[34] != 15) {
                                    startAnimation(82, 80, 5, 179, -1, (byte) 0);
                                }
                                // A value of 14 sets config[9] to 3. A value of 15 starts the ball
                                // save with config[48] and plays no animation.
                                if (config[34] == 14) {
                                    config[9] = 3;
                                } else if (config[34] == 15) {
                                    startBallSave(config[48]);
                                }
                            }
                            // Pops the queue: config[42] becomes active and its slot empties.
                            // Indicator 54 goes to 3 while a value remains; otherwise it goes to 0
                            // only if jackpotReady is set.
                            config[35] = 0;
                            config[34] = config[42];
                            config[42] = 0;
                            if (config[34] != 0) {
                                setIndicator(54, 3);
                                continue;
                            }
                            if (jackpotReady) {
                                setIndicator(54, 0);
                            }
                            continue;
                        }
                        startAnimation(-1, -1, 7744, 10496, -1, (byte) 0);
                        continue;
                    case 57:
                    case 58:
                    case 59:
                        {
                            int indicator;
                            // Commands 57, 58 and 59 map to indicators 57, 56 and 58.
                            if (cmd == 57) {
                                indicator = 57;
                                setIndicator(indicator, 5);
                            } else if (cmd == 58) {
                                indicator = 56;
                                setIndicator(indicator, 5);
                            } else if (cmd == 59) {
                                indicator = 58;
                                setIndicator(indicator, 5);
                            }
                            long amount;
                            boolean multiplied;
                            boolean display;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    clearEmptyAmmo();
                                    // config[38] counts down once per hit, so 3 becomes 2 and the
                                    // message shows 2. A hit that finds it at 1 sets it to 15,
                                    // pays a million, and makes 14 active or queued by the same
                                    // config[34]/config[42] rule as commands 21 and 23.
                                    if (config[38] == 1) {
                                        config[38] = 15;
                                        addScore(1000000L, false, true);
                                        setIndicator(54, 3);
                                        showTextLine(texts[49], -1, true, null);
                                        if (config[34] == 15) {
                                            config[42] = 14;
                                            break;
                                        }
                                        config[42] = config[34];
                                        config[34] = 14;
                                        break;
                                    }
                                    config[38]--;
                                    // cooldown and counters2[3] restart on every countdown hit.
                                    cooldown = 0;
                                    counters2[3] = 0;
                                    beginMessage(true, braceOpenBytes);
                                    addMessageLine(3, texts[60], config[38], true);
                                    appendText(textBuffers[3], lineFeedBytes);
                                    appendText(textBuffers[3], hashRBytes);
                                    appendText(textBuffers[3], tag1Bytes);
                                    appendText(textBuffers[3], texts[61]);
                                    showMessage();
                                    addScore(25220L, true, true);
                                    amount = 21240L;
                                    multiplied = true;
                                    display = false;
                                    addScore(amount, multiplied, display);
                                    break;
                                case 1:
                                case 8:
                                    restoreState(true);
                                    amount = 41240L;
                                    multiplied = false;
                                    display = true;
                                    addScore(amount, multiplied, display);
                                    break;
                                case 9:
                                    addScore(25220L, true, true);
                                    addScore(21240L, true, false);
                                    clocks[3] = 25220L;
                                    advanceStage();
                                    break;
                                default:
                                    break;
                            }
                            bridgeDown = false;
                            config[6] = 0;
                            continue;
                        }
                    default:
                        continue;
                }
                addBonus(bonusAmount);
                scoreAmount = 250000L;
            }
            addScore(scoreAmount, true, true);
        }
        // Checked once after the whole batch, so several mode 3 awards in one batch end the game
        // with a single finishGame(true).
        if (finishPending) {
            finishGame(true);
        }
        // The loop bound rereads cmdCount on each pass, so entries added during processing are
        // handled before this reset.
        cmdCount = 0;
    }
}
