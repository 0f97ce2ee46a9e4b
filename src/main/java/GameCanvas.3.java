/*
 * Runs the per-frame game logic, the show/hide handling and the staged resource loading for a MIDP
 * Canvas, with all state kept in static fields shared by these methods. updateScene is a long
 * chain of separate checks, each keyed by a timed slot, an alarm code or a flags2 frame counter.
 * Each check reacts by queuing shakes, tones, dialogs, point awards and gameMode/state changes.
 * Their order matters, because earlier blocks change gameMode, alarm, hintCode or slots that later
 * blocks test in the same call. hideNotify sets flags[98], which handleShow turns into flags[114]
 * when the canvas is shown again. loadStep is called repeatedly, moving colCursor through eleven
 * loading stages and drawing a progress bar after each one, until it returns -1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State is almost entirely static, so the static helpers can reach it without an instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean ready;
    /**
     * Indexed flags shared across the game; the highest index used here is 114. flags[98] marks a
     * hide and flags[114] marks the show that follows it.
     */
    static boolean[] flags = new boolean[116];
    static long lastTick;
    static long frameTime;
    static byte phase;
    static int cellSize = 33;
    static int bonus3;
    static int counter;
    static byte pendingState;
    static int frameCount;
    static byte[] header = new byte[4];
    static int frameDelta;
    static int count;
    static int drawMode;
    static long score2 = 0;
    static int ammo2;
    static int heldKey;
    static int lives;
    static int colCursor = 0;
    static int index = 0;
    static long elapsedTime;
    /**
     * Holds the current loading stage for loadStep, counting from 0 to 10; any value of 11 or more
     * ends loading.
     */
    static long[] fileSizes = null;
    /**
     * Animation data by slot, created on demand by loadAnimation and emptied by unloadAnimation.
     */
    static Frame[] blocks;
    static Sprite bubbleAnim = new Sprite();
    static Sprite alertPlayer = new Sprite();
    static Sprite fxAnim = new Sprite();
    static Sprite bottomMenu = new Sprite();
    static int tick;
    static int enemyCount;
    static int enemyIndex;
    static int bulletIndex;
    static int spawnTimer;
    static int blinkPhase = 0;
    static byte gameMode;
    static int score;
    static int ballY;
    static boolean[] itemsOwned = new boolean[3];
    static int ballVy;
    static int messageTimer;
    static byte inputPrev;
    static byte inputNext;
    static byte choice;
    static byte modeCode;
    static byte hudVisible;
    static int bonus;
    static int costA;
    static int costB;
    static long savedTime;
    static boolean[] achievementUnlocked = new boolean[6];
    static int limitC;
    static byte extraLives;
    static int bossPhase;
    static byte[] orders = new byte[3];
    static byte credits;
    static byte alarm;
    static byte[] moveQueue = new byte[5];
    static byte hintCode;
    static byte animPhase;
    static byte animTick = 0;
    static byte ammo = 0;
    static byte backlightLevel = 0;
    static byte animCount;
    /**
     * updateScene compares this with idleLimit on every call while an alarm is running, and calls
     * updateFade only while it is the smaller value.
     */
    static long minValue = -32768;
    /**
     * Reset to 5000 whenever alarm 9 starts in updateScene.
     */
    static long idleLimit = 5000;
    static String helpText;
    static String labelB;
    static long accumulated = 0;
    /**
     * Fixed-point positions with 6 fractional bits; (posX + 32) >> 6 rounds to the nearest pixel,
     * e.g. 5632 gives (5664 >> 6) = 88.
     */
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int dirtyCount;
    static int[] dirState;
    static int alignY = 5;
    static int lastMusic;
    static int colorR;
    /**
     * frames[i] holds the frame list for group i; flags2[i] is the current frame index, and index
     * frames[i].length - 1 marks the last frame.
     */
    static byte[][][] frames;
    static boolean[] groupActive;
    static byte[] flags2;
    static int cameraX;
    /**
     * Twenty image slots, allocated by initImages and set back to null by releaseImages.
     */
    static Image[] images = null;
    static byte repaintFlags;
    static int mode2;
    static Graphics graphics;

    private static void updateScene() {
        // Each pass uses up one animCount and rearms slot 12 with 2, or with -1 once the count
        // reaches zero; e.g. animCount 1 becomes 0 and slot 12 gets -1.
        if (animCount > 0 && ballVy == -1 && (isSlotActive(12) || isSlotExpired(12))) {
            startShake(3, 3, 350);
            vibrate(200);
            addAmmo(randomAmmo());
            animCount--;
            setSlot(12, (animCount > 0 ? 2 : -1));
        }
        if (groupActive[5]) {
            byte mark;
            // mark keeps the frame index of group 5, so that every test below sees the same frame.
            switch (mark = flags2[5]) {
                case 1:
                    startShake(4, 4, 700);
                    vibrate(200);
                    setSlotTimed(8, 1, 100);
                    break;
                default:
                    break;
            }
            if (mark == 11 || mark == 19 || mark == 28 || mark == 37 || mark == 46 || mark == 55) {
                playTone(1, 80, 0);
                startShake(3, 3, 500);
            }
            // From frame 23 onward the camera moves right 2 per call and stops at 107.
            if (mark >= 23) {
                cameraX += 2;
                if (cameraX > 107) {
                    cameraX = 107;
                }
            }
            // On the last frame of group 5 the group is cleared and the mode switched, which ends
            // this sequence.
            if (flags2[5] >= frames[5].length - 1) {
                clearSlot(5);
                applyMode(4, 1);
                setItem(53, 1);
                switchGameMode(1, (byte) 2, false);
            }
        }
        showBanner(12);
        showBanner(13);
        showBanner(21);
        showBanner(32);
        showBanner(28);
        showBanner(33);
        if (gameMode != 4) {
            showBanner(26);
        }
        // Slot 4 is shown as a banner in modes 4 and 9 and as a frame in other modes, except mode
        // 1, where the loop below finishes it.
        if (gameMode == 4 || gameMode == 9) {
            showBanner(4);
        } else {
            if (gameMode != 1) showFrame(4, true);
        }
        showBanner(10);
        if (gameMode == 1) {
            // Mode 1 finishes slots 22 to 31; only 23, 26 and 29 pass flagB as true.
            for (int idx = 0; idx < 10; idx++) {
                int slot;
                boolean flagA;
                boolean flagB;
                switch ((22 + idx)) {
                    case 23:
                    case 26:
                    case 29:
                        slot = 22 + idx;
                        flagA = false;
                        flagB = true;
                        break;
                    default:
                        slot = 22 + idx;
                        flagA = false;
                        flagB = false;
                        break;
                }
                finishAnimation(slot, flagA, flagB);
            }
            finishAnimation(4, false, true);
        }
        if (gameMode == 6 && groupActive[20]) {
            // Group 20 counts down to its end. At the last frame it clears slots 20 and 29 and
            // starts the hint chain by setting hintCode 1 and slot 11. One frame before the end a
            // tone plays, and 15 frames before the end a caption appears when credits is 4.
            if (flags2[20] >= frames[20].length - 1) {
                clearSlot(20);
                clearSlot(29);
                hintCode = 1;
                setSlot(11, 0);
            } else {
                if (flags2[20] == frames[20].length - 2) {
                    playTone(1, 66, 16777215);
                } else {
                    if (flags2[20] == frames[20].length - 15) {
                        if (credits == 4) {
                            showCaption(lookupText(228), true, false);
                        }
                    }
                }
            }
        }
        // Each expiry of slot 13 decrements inputPrev. When inputPrev goes below zero, one
        // inputNext is used up; e.g. inputNext 2 becomes 1, item 66 is set to 1 and then 6, item
        // 65 to 0, and slot 13 is rearmed. With no inputNext left, slot 13 is disabled and item 65
        // is set to 1.
        if (isSlotExpired(13) && flags[8]) {
            inputPrev--;
            int idx;
            if (inputPrev < 0) {
                if (inputNext <= 0) {
                    setSlot(13, -1);
                    inputPrev = 0;
                    choice = 0;
                    setItem(65, 1);
                } else {
                    inputNext--;
                    setItem(65 + inputNext, 1);
                    setItem(65 + inputNext, 6);
                    inputPrev = 0;
                    for (int slot = 0; slot < inputNext; slot++) {
                        setItem(65 + slot, 0);
                    }
                    idx = 13;
                    setSlot(idx, 2);
                    flags[8] = true;
                }
            } else {
                idx = 13;
                setSlot(idx, 2);
                flags[8] = true;
            }
        }
        // A nonzero alarm marks a running timed event. When timerReached(1, 0, 0) is true, the
        // timer is reset and the mode returns to 0, and alarm then selects the outcome. alarm is
        // zeroed at the end, so each outcome runs once.
        if (alarm != 0) {
            if (groupActive[26] && flags2[26] >= frames[26].length - 1) {
                clearSlot(26);
                finishRound();
            }
            if (minValue < idleLimit) {
                updateFade();
            }
            if (timerReached(1, 0, 0)) {
                timerReached(-32768, 0, 0);
                resetState();
                gameMode = 0;
                setState(0);
                // gameMode has just been forced to 0. Only case 10 sets its own mode again.
                switch (alarm) {
                    case 4:
                        showMessageBox(lookupText(194), true, 1, true);
                        if (bonus != 0) {
                            showCaption(lookupText(191) + "\n" + "#C" + bonus, false, true);
                        }
                        finishRound();
                        break;
                    case 5:
                        clearSlot(6);
                        clearSlot(8);
                        clearSlot(9);
                        clearSlot(27);
                        resetPanel(true);
                        playTone(1, 66, 16777215);
                        showNotice(lookupText(189), true, 1);
                        showPanel("" + 5000000, false, true);
                        addPoints(5000000, false);
                        modeCode = 0;
                        break;
                    case 7: {
                                setSlot(17, -1);
                                setSlot(18, -1);
                                flags[46] = false;
                                resetPanel(true);
                                long total;
                                // Below 15 the award is proportional: pos = ammo * 100 / 15 with
                                // integer division, and total = pos * 20000. For example, ammo 9
                                // gives 60% and 1,200,000 points. At 15 or more the award is a
                                // flat 5,000,000.
                                if (ammo < 15) {
                                    int pos = ammo * 100 / 15;
                                    showCaption("#C<1" + lookupText(227).toLowerCase() + ">\n" + "#C" + pos + "%", true, true);
                                    showRanking("" + pos, "" + 20000, "x", false, true);
                                    total = pos * 20000;
                                } else {
                                    showMessageBox("#C" + lookupText(226).toLowerCase(), true, 1, true);
                                    showPanel("" + 5000000, false, true);
                                    total = 5000000;
                                }
                                addPoints(total, false);
                                if (modeCode != 0) {
                                    advanceLevel();
                                }
                            }
                        break;
                    case 9:
                        showCaption(lookupText(185), true, true);
                        resetPanel(false);
                        togglePanel(false);
                        lockControls(true);
                        resetBall();
                        refreshHud();
                        flags[1] = true;
                        playEffect(26, false);
                        flags[67] = true;
                        // The pixel column of the player, (posX[0] + 32) >> 6, chooses whether
                        // dirState[0] (column up to 88) or dirState[1] is checked. When the chosen
                        // entry is 2, posY[0] grows by 192 (3 pixels) and posX[0] moves 192 away
                        // from 5632; e.g. 5000 becomes 4808.
                        if (((posX[0] + 32) >> 6) <= 88 && dirState[0] == 2 || (((posX[0] + 32) >> 6) > 88) && dirState[1] == 2) {
                            posY[0] += 192;
                            int[] posArr;
                            int idx;
                            int slot;
                            if (posX[0] <= 5632) {
                                posArr = posX;
                                idx = 0;
                                slot = posArr[idx] - 192;
                            } else {
                                posArr = posX;
                                idx = 0;
                                slot = posArr[idx] + 192;
                            }
                            posArr[idx] = slot;
                        }
                        break;
                    case 10:
                        playTone(1, 66, 16777215);
                        showNotice(lookupText(219), true, 1);
                        gameMode = 10;
                        handleTimeout(true);
                        break;
                    default:
                        break;
                }
                // Case 5 sets modeCode to 0, so that case always hides the HUD here.
                if (modeCode == 0) {
                    showHud(false);
                }
                alarm = 0;
            }
        }
        if (isSlotExpired(2)) {
            moveCursor(-1);
        }
        // When slot 5 expires, mode 11 returns to mode 0 and picks mode2 122 or 116 depending on
        // whether ballY is nonzero. Otherwise flags[45] starts alarm 9 with a timerReached(0,
        // 21000, 0) timer, and without flags[45] the menu is shown.
        if (isSlotExpired(5)) {
            setSlot(5, -1);
            if (gameMode == 11) {
                gameMode = 0;
                setState(0);
                if (ballY != 0) {
                    mode2 = 122;
                } else {
                    mode2 = 116;
                }
            } else if (flags[45]) {
                alarm = 9;
                gameMode = 9;
                setSpeedTier(0);
                flags[56] = true;
                showMenu(false);
                setLayer(6);
                clearSlot(33);
                setSlotIcons(4);
                if (flags[28]) {
                    setItem(9, 0);
                }
                animPhase = 0;
                timerReached(0, 21000, 0);
                idleLimit = 5000;
                setState(18);
            } else {
                showMenu(true);
            }
        }
        // hintCode walks through 0 to 3 on successive expiries of slot 11. Step 1 advances only
        // when moveQueue[0] is 1. credits below 4 picks one set of texts and slot 14 +
        // moveQueue[1]; otherwise the alternate texts and slot 0 are used. Step 3 clears the same
        // slot that step 2 chose.
        if (isSlotExpired(11)) {
            switch (hintCode) {
                case 0:
                    playEffect(20, false);
                    playEffect(29, false);
                    setSlotTimed(17, 1, 80);
                    setSlot(11, -1);
                    break;
                case 1:
                    if (moveQueue[0] == 1) {
                        setPanelIcon((credits < 4 ? 106 : 0));
                        if (credits < 4) {
                            showDialog("#C" + lookupText(58) + "\n" + "#C" + lookupText(56), true);
                        } else {
                            showDialogBox(lookupText(229), true, false, false, false, true);
                        }
                        extraLives++;
                        // When extraLives is 1 the message shows "1.5" instead of the count.
                        showMessageBox((extraLives == 1 ? "#C<1" + lookupText(59) + "> " + "1.5" : "#C<1" + lookupText(59) + "> " + extraLives), false, 1, true);
                        setSlot(11, 1);
                        hintCode = 2;
                    }
                    break;
                case 2: {
                        int slot;
                        if (credits < 4) {
                            ready = true;
                            showNotice(lookupText(179), false, 1);
                            startShake(2, 1, 350);
                            slot = 14 + moveQueue[1];
                        } else {
                            showNotice(lookupText(230), false, 1);
                            slot = 0;
                        }
                        setSlotIcons(slot);
                        setSlot(11, (credits < 4 ? 4 : 6));
                        hintCode = 3;
                    }
                    break;
                case 3:
                    setSlot(11, -1);
                    clearSlot((credits < 4 ? 14 + moveQueue[1] : 0));
                    clearFlags();
                    break;
            }
        }
        if (isSlotExpired(15)) {
            if (hudVisible == 0) {
                setItem(45, 4);
            }
            startShake(3, 3, 350);
            vibrate(200);
            setSlot(15, -1);
            startGameOver();
        }
        if (isSlotExpired(20)) {
            setSlot(20, -1);
            // The award is animPhase times 75000; e.g. animPhase 3 gives 225000, and animPhase is
            // then reset to 0.
            showMessageBox("#C" + lookupText(141) + "\n" + "#C" + animPhase + "x" + (75000), true, 1, true);
            addPoints(animPhase * 75000, false);
            animPhase = 0;
        }
        // animTick drives a five-step sequence. Ticks 0 to 2 rearm slot 17 and draw at three fixed
        // spots. Tick 3 starts alarm 7 with a 30000 timer and a random slot 18 timer, and tick 4
        // stops it. animTick rises after every expiry, so values above 4 do nothing.
        if (isSlotExpired(17)) {
            switch (animTick) {
                case 0:
                case 1:
                case 2:
                    playTone(1, 50, 16777215);
                    setSlot(17, 1);
                    startShake(3, 3, 350);
                    vibrate(200);
                    if (animTick == 0) {
                        setDrawRegion(88, 28, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                    } else {
                        if (animTick == 1) {
                            setDrawRegion(50, 60, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                        } else {
                            if (animTick == 2) {
                                setDrawRegion(120, 40, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                            }
                        }
                    }
                    break;
                case 3:
                    setDrawRegion(88, 30, 176, 1, 16777011, 16777215, true, 3000, 0, 360, 2000, 0);
                    startShake(3, 3, 350);
                    setSlotTimed(11, 1, 100);
                    showDialog("#C" + lookupText(203), true);
                    setSlot(17, -1);
                    timerReached(0, 30000, 0);
                    alarm = 7;
                    moveCursor(-1);
                    refreshHud();
                    resetCells();
                    showHud(false);
                    setItem(19, 0);
                    setItem(18, 0);
                    setItem(36, 0);
                    setItem(71, 0);
                    applyMode(4, 3);
                    setItem(33, 0);
                    setItem(34, 0);
                    if (flags[28]) {
                        setItem(9, 0);
                    }
                    flags[46] = true;
                    backlightLevel = 0;
                    ammo = 0;
                    setSlot(18, randomRange(3, 6));
                    setState(15);
                    break;
                case 4:
                    setSlot(17, -1);
                    setSlot(18, -1);
                    flags[46] = false;
                    resetPanel(true);
                    gameMode = 0;
                    setState(0);
                    showCaption(lookupText(204), false, true);
                    // The shown figure is ammo * 252200; e.g. ammo 2 shows 504400.
                    showCaption("#C" + (ammo * 25220 * 10), false, false);
                    break;
            }
            animTick++;
        }
        if (isSlotExpired(18)) {
            // Slot 18 rearms itself with a random delay and draws at the player's rounded pixel
            // position on each expiry.
            setSlot(18, randomRange(2, 4));
            flags[47] = true;
            setDrawRegion((posX[0] + 32) >> 6 , (posY[0] + 32) >> 6 , 176, 1, 16777011, 16777215, true, 1000, 0, 360, 2000, 0);
        }
        if (isSlotExpired(19)) {
            setSlot(19, -1);
            setDrawRegion(25, 136, 1, 1, 16776960, 0, true, 1000, 0, 20, 1000, 0);
        }
        switch (gameMode) {
            case 0:
            case 1:
            case 4:
            case 8:
            case 9:
            case 10:
                // In these modes, each unlocked achievement and each entry of itemsOwned whose
                // item is not yet owned is given by setItem(..., 0). flags[36] and flags[37] map
                // to items 33 and 34 in the same way.
                for (int idx = 0; idx < 3; idx++) {
                    if (!isOwned(29 + idx) && achievementUnlocked[idx]) {
                        setItem(29 + idx, 0);
                    }
                    if (!isOwned(54 + idx) && itemsOwned[idx]) {
                        setItem(54 + idx, 0);
                    }
                }
                if (!isOwned(33) && flags[36]) {
                    setItem(33, 0);
                }
                if (!isOwned(34) && flags[37]) {
                    setItem(34, 0);
                }
                break;
            case 5:
                // Mode 5 handles pending orders, where -1 means none. Each index checks its own
                // item (index 1 uses item 33 for order 61 and item 34 otherwise). When that item
                // is not owned, a slot effect plays and the order is cleared. An owned item
                // reaches continue, so its order stays pending.
                for (int idx = 0; idx < 3; idx++) {
                    if (orders[idx] != -1) {
                        int slot;
                        switch (idx) {
                            case 0:
                                if (!isOwned(29 + orders[idx])) {
                                    slot = 6;
                                    break;
                                }
                                continue;
                            case 1:
                                if (!isOwned((orders[idx] == 61 ? 33 : 34))) {
                                    slot = 8;
                                    break;
                                }
                                continue;
                            case 2:
                                if (!isOwned(54 + orders[idx])) {
                                    slot = 9;
                                    break;
                                }
                                continue;
                            default:
                                continue;
                        }
                        playEffect(slot, false);
                        orders[idx] = -1;
                    }
                }
                break;
        }
        // More than one life forces mode 1. Otherwise, mode 1 with flags[19] set adds savedTime
        // into accumulated, shows the total from before the addition, and returns to mode 0.
        if (checkLives() > 1) {
            gameMode = 1;
            alertPlayer.setState(0);
        } else if (gameMode == 1) {
                if (flags[19]) {
                    long oldAccumulated = accumulated;
                    accumulated = savedTime + oldAccumulated;
                    showDialog("#C<1" + lookupText(96) + ">" + "\n" + "#C" + oldAccumulated, true);
                    resetCells();
                    flags[20] = true;
                    clearRound();
                    // flags[7] takes the value of flags[9] when the round is closed.
                    flags[7] = flags[9];
                    flags[5] = true;
                    gameMode = 0;
                    flags[19] = false;
                    setState(0);
                }
            }
    }

    // Inserts the separator before every group of three digits, counted from the right.
    private static String groupDigits(String digits, String separator) {
        String result = new String("");
        for (int pos = 0; pos != digits.length(); pos++) {
            int rem;
            // rem counts the digits after pos, so rem % 3 == 2 marks the start of a three-digit
            // group. For "1234567" a separator goes before positions 1 and 4, which gives
            // 1,234,567. The pos != 0 test keeps a separator out of the front.
            if ((((rem = digits.length() - 1 - pos) % 3 == 2)) && pos != 0) {
                result = result + separator;
            }
            // Character.digit returns -1 for any character that is not a decimal digit, so such a
            // character comes out as "-1". An empty input returns an empty string.
            result += Integer.toString(Character.digit(digits.charAt(pos), 10));
        }
        return result;
    }
    
    /**
     * The fonts it fetches are not kept. Only the new 20-entry images array outlives the call, and
     * an exception simply ends the method.
     */
    private void initImages() {
        try {
            Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            images = new Image[20];
            System.gc();
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * repaintFlags serves as the loop counter and ends at 20, after freeImage has run for slots 0
     * through 19.
     */
    private static void releaseImages() {
        byte next = 0;
        while (true) {
            repaintFlags = next;
            if (repaintFlags >= 20) {
                break;
            }
            freeImage(repaintFlags);
            next = (byte) (repaintFlags + 1);
        }
        images = null;
        System.gc();
    }

    public final void showNotify() {
        handleShow();
    }

    /**
     * Acts only after a hide has set flags[98]. It clears that flag, raises flags[114], and moves
     * mode2 from 17 to 18.
     */
    public static void handleShow() {
        if (flags[98]) {
            flags[98] = false;
            flags[114] = true;
            if (mode2 == 17) {
                mode2 = 18;
            }
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Stops audio and marks the hide in flags[98]. It renders one frame only when graphics exists,
     * then empties both text fields.
     */
    public final void pauseGame() {
        stopMusic();
        stopSounds();
        flags[98] = true;
        if (graphics != null) {
            renderScreen(0);
        }
        helpText = "";
        labelB = "";
    }

    /**
     * A Frame is created and loaded only when the slot is empty, so repeated calls keep the
     * existing data.
     */
    private static void loadAnimation(int slot, int id) {
        if (blocks[slot] == null) {
            if (blocks[slot] != null) {
                blocks[slot] = null;
            }
            blocks[slot] = new Frame();
            if (!blocks[slot].load("/ANIM.pak", id)) {
                return;
            }
        }
    }

    /**
     * Nulling the slot makes the next loadAnimation for it load again.
     */
    private static void unloadAnimation(int slot) {
        if (blocks[slot] != null) {
            blocks[slot].release();
            blocks[slot] = null;
            System.gc();
        }
    }

    /**
     * true loads animation slot 0 with id 4 and image set 4; false undoes both.
     */
    private static void loadMenuSprites(boolean load) {
        if (load) {
            loadAnimation(0, 4);
            loadImages("/SPRITE.pak", 4, 6, 0);
            return;
        }
        unloadAnimation(0);
        freeImage(4);
        System.gc();
    }

    // Runs one loading step and draws the progress bar; returns -1 once all steps are done.
    private int loadStep() {
        // Each call handles one stage given by colCursor. Any stage past 10 returns -1 at once,
        // without drawing.
        switch (colCursor) {
            case 0:
                if (!initResources()) {}
                break;
            case 1:
                if (loadStrings() < 0) {}
                break;
            case 2:
                loadAnimation(6, 5);
                bottomMenu.bindAnimation(6);
                break;
            case 3:
                if (loadImages("/SPRITE.pak", 5, 5, 0) < 0) {}
                break;
            case 4:
                if (loadImages("/SPRITE.pak", 6, 5, 1) < 0) {}
                break;
            case 5:
                if (loadImages("/SPRITE.pak", 7, 5, 2) < 0) {}
                break;
            case 6:
                if (loadImages("/SPRITE.pak", 4, 6, 0) < 0) {}
                break;
            case 7:
                {
                    loadImages("/SPRITE.pak", 12, 7, 0);
                    loadAnimation(11, 6);
                    break;
                }
            case 8:
                loadAnimation(2, 3);
                break;
            case 9:
                loadAnimation(0, 4);
                break;
            case 10:
                flags[111] = true;
                if (loadPack("/VIDEO_MENU.pak", 0) < 0) {}
                break;
            default:
                return -1;
        }
        drawLoadingBackground();
        flushScreen();
        graphics.setColor(16578560);
        // The width is computed before colCursor is incremented, so stage 0 draws 0 pixels, stage
        // 5 draws 76, and stage 10 draws the full 152.
        graphics.fillRect(2, 120, colCursor * 152 / 10, 1);
        colCursor++;
        return 1;
    }
}
