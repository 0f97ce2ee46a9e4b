import com.nokia.mid.ui.FullCanvas;

/**
 * All game state is static, so every method here reads and writes the shared fields directly.
 */
public final class Game extends FullCanvas implements Runnable {

    static boolean running = false;
    static int cameraY;
    static byte currentState;

    static boolean[] flags = new boolean[34];
    
    static int[] counters = new int[31];

    static long lastTick = -1L;
    static SpriteAnimator cursorSprite;
    static long startTime;
    static int frame = 0;
    static long frameStart;
    static long elapsed;

    static boolean[] collected = new boolean[3];
    /**
     * Entries 0..2 hold the current keys, and 3..5 hold the copy made by swapKeys.
     */
    static boolean[] collected2 = new boolean[6];
    static boolean[] collected3 = new boolean[4];
    
    static int[] levels = new int[5];
    
    static boolean[] done = new boolean[7];
    static boolean[] shown = new boolean[7];
    static boolean[] actorFlag = new boolean[4];
    static boolean[] done2 = new boolean[4];
    
    static int[] counters2 = new int[18];
    static byte[] config = new byte[57];
    static long[] clocks = new long[5];
    
    static boolean attacking;
    static boolean hidden = false;
    static boolean active;
    static boolean gameOver2;
    static boolean blinkOn;
    static boolean hintShown;
    static boolean finished;
    static boolean bonusDue;
    static boolean exitReached;
    static boolean coinTaken;
    static boolean dirty2;
    static boolean bgmStarted;
    static boolean blocked;
    static boolean bridgeDown;
    static boolean moved;
    static boolean dead;
    static boolean canSkip;
    static boolean bonus;
    static boolean hasKeyB;
    static boolean armed;
    static boolean enabled;
    static boolean fastMode;
    static boolean dirty = false;
    static boolean initialized = false;

    static int[] eventQueue = new int[6];
    static boolean[] achieved;
    
    static byte[][] texts;
    
    static int drawY = 0;
    static int multiplier = 1;
    static int clipWidth;

    // single-character markers: '}', '|', '[', '{'
    static final byte[] braceCloseBytes = {125};
    static final byte[] codeC = {124};
    static final byte[] bracketBytes = {91};
    static final byte[] braceOpenBytes = {123};

    static final byte[][] slotTexts;
    static final byte[][] flagTexts;
    static final byte[][] itemTexts;

    static long clock;
    
    private static void showRound(boolean silent) {
        setStatusMessage(1, 66, 0x94E5FF);
        config[39]++;
        
        // Once config[39] passes config[40], a call only raises the counter and sets the status
        // message.
        if (config[39] <= config[40]) {
            // Pays the current prize before raising it by 100000, so starting at P the n-th round
            // pays P + (n-1)*100000.
            addScore((long) counters2[10], false, true);
            config[31]++;
            
            if (!silent) {
                showDialog(1, texts[96], config[31], true, 0, null, counters2[10], true, true, braceCloseBytes);
            }
            
            setStatusMessage(config[39], 66, 0xFFFFFF);
            
            if (config[39] < 3) {
                // Only rounds 1 and 2 set tile 55, to 2 and 4 respectively.
                setTileType(55, config[39] == 1 ? 2 : 4);
            }
            
            counters2[10] += 100000;
            
            // After the last round the counter wraps to 0, and the previous config[27] is kept in
            // config[28].
            if (config[39] == config[40]) {
                config[39] = 0;
                config[28] = config[27];
                config[27] = 17;
                setTileType(55, 3);
            }
        }
    }
    
    private static void addBonus(int value) {
        addScore((long) value, false, true);
        // An exact value of 400000 deducts counters[4] twice.
        counters[3] -= counters[4] * (value == 400000 ? 2 : 1);
        flags[0] = true;
    }
    
    // resetGame() -- pauses play, shows the banner and saves state
    private static void resetGame() {
        setPaused(true);
        stopChannel(13);
        setChannel(1);
        
        showBanner(texts[117], -1, true, null);
        
        saveState(true);
    }
    
    // setPhase() -- changes game phase/state
    private static void setPhase(byte phase) {
        setTileType(38, 3);
        
        // Keeps the outgoing phase in config[44] so checkDone can restore it.
        config[44] = config[19];
        config[19] = phase;
        
        showBanner(phase == 16 ? texts[74] : texts[129], -1, false, braceOpenBytes);
    }
    
    // refreshTimers() -- restarts channels 0 and 1 when both are enabled
    private static void refreshTimers(boolean resetOnly) {
        if (resetOnly) {
            stopChannel(0);
            stopChannel(1);
        }
        
        // Channels restart only when both config[21] and config[23] are 1. Otherwise a resetOnly
        // call leaves them stopped.
        if (config[21] == 1 && config[23] == 1) {
            startChannel(0);
            hidden = false;
            startChannel(1);
            hidden = false;
        }
    }
    
    // startLevel() -- begins the level timer and flag
    private static void startLevel(boolean resetTimers) {
        setStatusMessage(1, 66, 0xFFFFFF);
        showBanner(texts[122], -1, true, null);
        showBanner(texts[123], -1, false, null);
        
        frameStart = clock;
        flags[22] = true;
        
        applyState(false);
        resetChannels();
        drawOffset(6, 1);
    }
    
    // updateKeys() -- marks the slots of collected keys as shown
    private static void updateKeys() {
        for (int i = 0; i < 3; i++) {
            // Sets shown directly without tryUnlock, so completing the set here does not run the
            // unlock that markSlot runs.
            if (collected2[i] && !shown[i]) {
                shown[i] = true;
            }
        }
        
        if (bonus && !shown[3]) {
            shown[3] = true;
        }
        
        if (hasKeyB && !shown[5]) {
            shown[5] = true;
        }
    }
    
    // markSlot() -- marks slot as shown, handles the unlock when it completes the set
    private static void markSlot(int idx) {
        if (!shown[idx]) {
            shown[idx] = true;
            
            if (tryUnlock((byte)7, slotTexts, shown, idx)) {
                config[28] = config[27];
                config[27] = 18;
                setTileType(55, 3);
                
                showMessage(true, braceCloseBytes);
                showTicker(0, texts[92], -1L, false);
                advanceHistory();
                unlockItem(3);
                showBanner(texts[95], -1, false, braceOpenBytes);
            }
        }
    }
    
    // markItem() -- marks item as collected and checks the unlock
    private static void markItem(int idx) {
        // idx is 1-based here (1..4), unlike markFlag and markSlot.
        if (!actorFlag[idx - 1]) {
            actorFlag[idx - 1] = true;
            tryUnlock((byte)4, itemTexts, actorFlag, idx - 1);
        }
    }
    
    // markFlag() -- marks flag as done and checks the unlock
    private static void markFlag(int idx) {
        if (!done2[idx]) {
            done2[idx] = true;
            tryUnlock((byte)4, flagTexts, done2, idx);
        }
    }
    
    // clearItems() -- resets all collected items
    private static void clearItems() {
        for (int i = 0; i < 4; i++) {
            actorFlag[i] = false;
        }
        
        config[46] = 0;
    }
    
    // clearFlags() -- resets all flags
    private static void clearFlags() {
        for (int i = 0; i < 4; i++) {
            done2[i] = false;
        }
        
        config[11] = 0;
    }
    
    // clearSlots2() -- resets all slot displays
    private static void clearSlots2() {
        for (int i = 0; i < 7; i++) {
            shown[i] = false;
        }
    }
    
    // checkLevel() -- handles level complete based on type
    private static void checkLevel() {
        // Type 1 keeps config[8] and config[7]. Every other type sets them to -1 and 18, as
        // playLevel does.
        if (config[48] != 1) {
            config[8] = -1;
            config[7] = 18;
        }
        
        showBanner(texts[133], -1, true, null);
        clearSlots2();
        
        // Types outside 0..5 only show the banner and clear the slots.
        switch (config[48]) {
            case 0:
                setDisplay(false, true);
                queueSound(52, -11, (byte)3);
                break;
                
            case 1:
                config[9] = 3;
                break;
                
            case 2:
            case 3:
                setSlotsEnabled(true);
                // Type 2 pays 15,000,000 and type 3 pays 30,000,000.
                appendAmount(null, (config[48] - 1) * 15000000, false, true);
                addScore((long) ((config[48] - 1) * 15000000), false, true);
                queueSound(52, -11, (byte)3);
                break;
            case 4:
            case 5:
                playLevel();
                break;

        }
    }
    
    // playLevel() -- prepares and starts a new round
    private static void playLevel() {
        configureChannel(4, 1);
        setTimerTicks(-1);
        clocks[2] = 0L;
        
        // Picks the next level number, capped at 5, and doubles it: config[48] of 2 gives 6, while
        // 4 and 5 both give 10.
        config[56] = (byte)((config[48] > 4 ? 5 : config[48] + 1) * 2);

        config[8] = -1;
        config[7] = 18;
        
        showDialog(-1, texts[151], -1, false, -1, texts[152], -1L, false, true, null);
        showMessage(false, codeC);
        showLine(1, texts[134], config[56], false);
        advanceHistory();
        showMessage(false, codeC);
        showTicker(-1, texts[135], -1L, false);
        advanceHistory();
        // Copies keys 0..2 into slots 3..5 before resetPlaced clears them. swapKeys(false) copies
        // them back.
        swapKeys(true);
        resetPlaced();
        
        hasKeyB = false;
        bonus = false;
        setTileType(29, 1);
        setTileType(30, 1);
        
        applyState(false);
        resetChannels();
        startChannel(16);
        hidden = true;
        queueSound(52, -11, (byte)1);
        dirty = true;
        setSlotTimer(4, 1);
    }
    
    // addTime() -- adds the amount for a slot, ends the level when none remain
    private static void addTime(int baseAmount, int slotIndex) {
        // Each slot pays once. config[25] counts the slots still open, and the last one adds a
        // further 10,000,000 times config[47] and ends the level. For example, baseAmount 5000
        // with config[47] of 3 adds 15000.
        if (!collected3[slotIndex]) {
            counters2[7] += baseAmount * config[47];
            config[25]--;
            
            if (config[25] == 0) {
                counters2[7] += 10000000 * config[47];
                showBanner(texts[124], -1, true, null);
                appendAmount(null, counters2[7], false, true);
                setStatusMessage(1, 80, 0xFFFFFF);
                endLevel();
            } else {
                setSlotsEnabled(true);
                collected3[slotIndex] = true;
                
                if (config[47] <= 1) {
                    appendAmount(null, baseAmount, true, false);
                } else {
                    buildMessage(baseAmount, config[47], true, false);
                }
            }
        }
    }
    
    // endLevel() -- cleanup after level completion
    private static void endLevel() {
        setPaused(false);
        // The score must be taken before counters2[7] is zeroed below.
        addScore((long) counters2[7], false, true);
        counters2[7] = 0;
        
        stopChannel(0);
        stopChannel(1);
        
        setTileType(55, 1);
        setTileType(39, 1);
        
        saveState(true);
        setStatusMessage(1, 66, 0xFFFFFF);
        
        config[25] = 0;
        setStatusMessage(2, 66, 8746597);
        config[49] = 0;
    }
    
    // setMode() -- sets game mode and related tile states
    private static void setMode(byte mode) {
        config[1] = mode;
        
        // Tiles 17 and 16 are always set to opposite types.
        if (mode == 0) {
            setTileType(17, 1);
            setTileType(16, 0);
        } else {
            setTileType(17, 0);
            setTileType(16, 1);
        }
        
        // When counters2[0] is 1 or 4, no score is added for the switch.
        if (counters2[0] != 1 && counters2[0] != 4) {
            addScore(12560L, true, true);
        }
        
        config[6] = 0;
    }

    // resetAll() -- full reset with save flags
    private static void resetAll(boolean resetPlayer, int playerIndex) {
        if (flags[7]) {
            counters[29] = 0;
            flags[7] = false;

            achieved[12] = false;

            saveState(true);
            flags[28] = true;
        }
        
        applyState(false);
        resetChannels();
        saveState(true);
        
        clearPrompts();
        startChannel(3);
        hidden = false;
        setChannelFlags(1, 1);
        
        flags[33] = false;
        
        showResult(resetPlayer, playerIndex);
        
        attacking = false;
        initialized = false;
        // Decremented last, after the result summary has been shown.
        config[4]--;
    }
    
    // showResult() -- displays end-of-level score summary
    private static void showResult(boolean resetPlayer, int playerIndex) {
        int restartCode = 5;
        boolean skipText = false;
        
        setSlotsEnabled(true);
        
        // Integer division drops the remainder before scaling. For example, config[5] of 3 and
        // counters2[14] of 2500 give 45000 + 10000 = 55000.
        int brushScore = config[5] * 15000 + counters2[14] / 1000 * 5000;
        
        if (resetPlayer) {
            if (playerIndex == 4) {
                showDialog(1, texts[91], -1, false, 0, null, counters2[7], true, true, braceOpenBytes);
                addScore((long) counters2[7], false, true);
                counters2[7] = 0;
            } else if (playerIndex == 5) {
                showBanner(texts[117], -1, false, null);
            } else if (playerIndex == 11) {
                // The restart code stays 5 only for players 4 and 5. Player 11 gets 4 when
                // config[5] is positive, otherwise 3.
                restartCode = config[5] > 0 ? 4 : 3;
                skipText = true;
            } else {
                restartCode = 4;
                skipText = true;
            }
        } else {
            restartCode = 4;
            skipText = true;
        }
        
        setSlotTimer(4, restartCode);
        
        // Showing this dialog clears skipText for the dialog that follows.
        if (config[5] > 0) {
            showDialog(1, texts[67], -1, false, 0, texts[179], config[5], true, !resetPlayer, braceOpenBytes);
            skipText = false;
        }
        
        showDialog(1, texts[68], -1, false, 0, null, counters2[14] / 1000 * 5000, true, skipText, braceOpenBytes);
        showDialog(1, texts[66], -1, false, 0, null, brushScore, true, false, braceCloseBytes);
        
        if (config[5] == 0 && counters2[0] != 11) {
            showDialog(1, texts[75], -1, false, 0, null, clocks[1], true, false, braceOpenBytes);
        }
        
        addScore((long) brushScore, false, true);
    }
    
    // swapKeys() -- swap/copy collected keys based on direction
    private static void swapKeys(boolean expand) {
        for (int i = 0; i < 3; i++) {
            if (expand) {
                collected2[3 + i] = collected2[i];
            } else {
                collected2[i] = collected2[3 + i];
            }
        }
        
        // Restoring also drops both special keys, which the copy does not hold.
        if (!expand) {
            hasKeyB = false;
            bonus = false;
        }
    }
    
    // saveKeys() -- updates tile states for collected keys
    private static void saveKeys() {
        for (int i = 0; i < 3; i++) {
            // Type 0 when the key is held, 1 when it is not.
            setTileType(46 + i, collected[i] ? 0 : 1);
            setTileType(26 + i, collected2[i] ? 0 : 1);
        }
        
        setTileType(29, bonus ? 0 : 1);
        setTileType(30, hasKeyB ? 0 : 1);
    }
    
    // checkDone() -- checks completion state and awards bonus
    private static void checkDone() {
        if (bonus && hasKeyB) {
            // The previous phase is saved only on entry, so repeated calls never overwrite
            // config[44] with 16, and the restore below returns the real earlier phase.
            if (config[19] != 16) {
                config[44] = config[19];
                config[19] = 16;
            }
        } else if (config[19] == 16) {
            config[19] = config[44];
        }
        
        setTileType(38, config[19] == 0 ? 1 : 3);
        
        // Setting config[24] to 9 makes this award run once until config[24] changes.
        if (collected2[0] && collected2[1] && collected2[2] && config[24] != 9) {
            config[24] = 9;
            awardBonus();
            setTileType(39, 3);
        }
        
    }
    
    // awardBonus() -- awards bonus and updates slot display
    private static void awardBonus() {
        if (!blocked) {
            // hintShown is cleared here, so each hint advances counters2[12] by at most one step.
            if (hintShown) {
                hintShown = false;
                
                if (counters2[12] != 8) {
                    // Doubling walks 1, 2, 4, 8 and then holds at 8. A value of 0 stays 0.
                    counters2[12] += counters2[12];
                }
                
                for (int i = 0; i < 3; i++) {
                    // Thresholds are 2, 4 and 8. With counters2[12] at 4, tile 18 gets 0, tile 19
                    // gets 3, and the loop stops before tile 20.
                    if (counters2[12] == 1 << (i + 1)) {
                        setTileType(18 + i, 3);
                    } else if (counters2[12] > 1 << (i + 1)) {
                        setTileType(18 + i, 0);
                    } else {
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                setTileType(18 + i, 0);
            }
        }
    }
    
    // resetMarks() -- reset and update mark display
    private static void resetMarks() {
        // Moves the pending mark from config[43] into config[14] and clears it, so it is applied
        // once.
        config[14] = config[43];
        config[43] = 0;
        setTileType(37, config[14] != 0 ? 3 : 1);
    }
    
    // resetPlaced() -- clear placed collectibles display
    private static void resetPlaced() {
        for (int i = 0; i < 3; i++) {
            collected2[i] = false;
            setTileType(26 + i, 1);
        }
    }
    
    // onKeyPressed() -- handles special key action based on game state
    private static void onKeyPressed(int keyCode) {
        // keyCode 15 selects the first special key (bonus, tile 29, slot 3). Any other code is
        // treated as the second (hasKeyB, tile 30, slot 5).
        setTileType(keyCode == 15 ? 29 : 30, 0);
        
        if (keyCode == 15) {
            bonus = true;
        } else {
            hasKeyB = true;
        }
        
        // Other values of counters2[0] only record the key.
        switch (counters2[0]) {
            case 0:
            case 8:
            case 10:
                markSlot(keyCode == 15 ? 3 : 5);
                config[6] = 0;
                addScore(21300L, true, true);
                break;

            case 1:
                addScore(25120L, false, true);
                playCue(keyCode == 15 ? 3 : 4);
                break;

            case 9:
                addScore(21300L, true, true);
                clocks[3] = 21300L;
                break;

        }
    }
    
    // unlockItem() -- unlocks item with dialog
    private static void unlockItem(int idx) {
        if (!done[idx]) {
            showDialog(-1, texts[153 + idx], -1, false, 2, texts[idx != 3 ? 44 : 45], -1L, false, false, bracketBytes);
            
            // Unlocking item 3 also marks item 4 done, so item 4 needs no separate call for
            // checkUnlocks to pass.
            if (idx == 3) {
                setTileType(13, 0);
                done[4] = true;
            }
            
            setTileType(9 + idx, 0);
            done[idx] = true;
            checkUnlocks();
        }
    }
    
    // checkUnlocks() -- checks if all items unlocked
    private static void checkUnlocks() {
        // Returns at the first locked item. The rewards below run only when all seven are done.
        for (int i = 0; i < 7; i++) {
            if (!done[i]) {
                return;
            }
        }
        
        setStatusMessage(1, 66, 0xFFFFFF);
        showBanner(texts[130], -1, true, braceCloseBytes);
        showDialog(1, texts[42], -1, false, -1, texts[131], -1L, false, false, bracketBytes);
        
        // Keeps the previous config[34] in config[42] before switching it to 15.
        config[42] = config[34];
        config[34] = 15;
        setTileType(54, 3);
    }
    
    // resetUnlocked() -- resets all unlock flags
    private static void resetUnlocked() {
        for (int i = 0; i < 7; i++) {
            done[i] = false;
            setTileType(9 + i, 1);
        }
    }
    
    // startGame() -- initializes game start, handles queued input
    private static void startGame() {
        if (eventQueue[0] == -1) {
            eventQueue[2] = 0;
            resetSlot(0);
            removeQueued();
            prepareGame(false);
            startStage(0);
        } else {
            eventQueue[2] = 3;
            cursorSprite.setFrame(3);
        }
        
        setStatusMessage(1, 150, 0xFFFFFF);
        setSlotsEnabled(true);
        showScreen(0);
        counters2[0] = 0;
        saveState(true);
        
        if (config[34] != 0) {
            setTileType(54, 3);
        }
        
        // config[41] must be 1..5 to index levels.
        setTileType(levels[config[41] - 1], 0);
        
        // config[48] stops at 5. Unlocks are reset only while it is still below 5 after the step.
        if (config[48] < 5) {
            config[48]++;
            
            if (config[48] < 5) {
                resetUnlocked();
            }
        }
    }
    
    // finishGame() -- stops channel 2, returns to state 0 and unlocks item 2
    private static void finishGame(boolean playerSlot) {
        stopChannel(2);

        saveState(true);

        if (canSkip) {
            setTileType(8, 0);
        }

        if (config[34] == 14) {
            setTileType(54, 3);
        }

        dead = false;
        counters2[0] = 0;
        showScreen(0);

        unlockItem(2);
    }
}
