/*
 * Holds the game's state in static fields and applies queued input events to it. runCommands reads
 * commandQueue from index 0 up to commandCount. It splits each 16-bit entry into a command id, a
 * 4-bit argument and a press bit, filters it through flags[67], then dispatches on the id and
 * usually on gameMode, changing counters, flags and slot indicators through helper calls. Many
 * commands work in pairs through shared flags: one sets a flag and a later one consumes it, so the
 * order of entries in the queue changes the outcome. After the batch, flags[27] triggers one
 * bonus-stage update and commandCount returns to zero.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every field is static and runCommands is static, so all code shares a single copy of this state,
 * however many canvas instances exist.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean ready;
    /**
     * Indexed switches shared by all commands. Examples: flags[67] limits which commands run,
     * flags[13] links command 36 to 37, flags[6] links 41 to 42, flags[11] links 55 to 56,
     * flags[25] and flags[26] pass state between 53 and 54, and flags[27] asks for the bonus-stage
     * update after a batch.
     */
    static boolean[] flags = new boolean[116];
    static long lastTick;
    static long frameTime;
    static byte phase;
    static int frameDelay = 33;
    static int counter;
    static int frameCount;
    static int state;
    static int xStart;
    static int xOffset;
    static int drawAreaY;
    static int deltaTick;
    static long pauseTime = 0L;
    static int count;
    static int deltaTime;
    static int cellWidth;
    static int hScroll = 0;
    static int heldKey = 0;
    static int launchPower = 0;
    static Animation bgAnim = new Animation();
    static Animation fxAnim = new Animation();
    static Animation barAnim = new Animation();
    static Animation bottomMenu = new Animation();
    static int tick;
    static int advance;
    static int startTick = 0;
    static int combo;
    static int enemyCount;
    static int bulletCount = 0;
    static int mode = 1;
    static int difficulty = 0;
    static int gameOverFlag = 0;
    /**
     * Case 12 compares currentPlayer with this value. With both at their starting value of 1, a
     * zero countdown alone is enough to take the gameMode 11 path.
     */
    static int difficulty2 = 1;
    static int currentPlayer = 1;
    static int blinkPhase = 0;
    /**
     * Picks the branch most commands take. runCommands itself sets it to 0, 3, 4, 5, 8 and 11, and
     * the alarm branch of case 12 saves the old value so it can choose the matching cleanup.
     */
    static byte gameMode;
    static int bonusRounds;
    /**
     * Case 34 matches only while this is 0 and case 35 only while it is 1, unless flags[46] is
     * set. A match sets it to 2, so neither command matches again until it is set back to 0 or 1.
     */
    static byte channelState;
    /**
     * Three toggles flipped by commands 38 to 40 at index cmd - 38. All three being true is the
     * completion condition for that group.
     */
    static boolean[] itemsOwned = new boolean[3];
    static int menuIndex;
    static byte bossHits;
    static byte bossPhase;
    /**
     * Tested against zero by cases 12 and 50; a zero value can send case 12 to gameMode 11 and
     * case 50 to gameMode 8.
     */
    static byte countdown;
    /**
     * Incremented once for every jackpot paid in case 53.
     */
    static byte shotCount;
    /**
     * Multiplies the case 53 jackpot: the n-th jackpot pays 100000 * n.
     */
    static byte jackpotCount;
    static int selectedSlot;
    static int cursor = -1;
    static int messageTimer;
    static int scrollPos;
    static int hudTimer;
    /**
     * Cycles 0, 1, 2, 3 through case 42, then goes back to 0 on the payout hit; the value decides
     * how many of slots 48 to 50 are lit.
     */
    static byte batch;
    static byte inputPrev;
    /**
     * Counts completed steps in case 31 from 0 up to 3. It is set to 4 when the sequence completes
     * outside gameMode 8.
     */
    static byte inputNext;
    static byte choice;
    /**
     * Raised by case 37 when gearB is 1 and capped at 3; it picks both the slots lit and the
     * award.
     */
    static byte bombs2;
    /**
     * Routes case 43 when flags[10] is set. The third lap in case 43 sets it to 19, which selects
     * the branch that starts gameMode 5.
     */
    static byte modeCode;
    /**
     * Incremented on each case 43 hit while flags[10] is clear; reaching 3 ends the round.
     */
    static byte lapCount;
    /**
     * Changes how cases 42, 47 and 61/62 react. The values 0, 6 and 16 have their own branches.
     */
    static byte hudVisible;
    /**
     * Counts case 47 hits while hudVisible is 0. Hits 1 to 3 pay 15000 per step and later hits pay
     * a million per step above 3.
     */
    static byte bossPhase2;
    /**
     * Selects the case 56 branch. It is reset to 0 when a case 38-40 lamp turns off, set to 1 when
     * all three lamps light in modes 0, 8 and 10, and reset from 4 to 0 by case 56.
     */
    static byte gearA;
    /**
     * Running award for the gearA 0 branch of case 56. It grows by 100000 after each payout, so
     * each payout uses the value from before the increase.
     */
    static int dir2;
    /**
     * Selects the case 37 branch in modes 0 and 10. It follows the same reset and set rules as
     * gearA in case 38-40, and case 37 moves it from 5 back to 0.
     */
    static byte gearB;
    /**
     * Running award for the gearB 0 branch of case 37. It grows by 100000 after each payout;
     * gameMode 9 pays it without growing it.
     */
    static int rampScore;
    /**
     * Routes case 60 in modes 0 and 10. Case 44-46 sets it to 9 once all three targets are lit,
     * which moves case 60 from the battle branch to the collect branch.
     */
    static byte cardsOpen2;
    /**
     * Counts case 60 hits against gearC in the battle branch. It is set to 4 when gameMode 4
     * starts.
     */
    static byte hopD;
    /**
     * Number of case 60 hits needed to start gameMode 4. It goes up by one each time that mode
     * starts, at most five times in total (tracked by gearRaises).
     */
    static byte gearC;
    static int bonus;
    /**
     * Cleared in full whenever case 60 starts gameMode 4.
     */
    static boolean[] buttonDown2 = new boolean[4];
    static byte ammoType;
    static byte ammo2;
    static byte eventCount;
    /**
     * Multiplies the case 60 award: the n-th battle hit pays 75000 * n. gameMode 9 treats a zero
     * count as 1.
     */
    static byte battleCount;
    /**
     * Multiplier for the bounty paid in case 52. Case 56 raises it by one on every third gearA 0
     * hit, up to 4.
     */
    static byte fallbackLevel2;
    /**
     * Current level consumed by case 52. The values 12 to 15 have their own actions, and 0 means
     * nothing is pending. Cases 54, 56 and 57-59 push a level here and save the old value in
     * fallbackLevel.
     */
    static byte comboCount;
    static byte comboTimer;
    /**
     * Score part of the case 51 payout; it grows by 20000 after each payout, together with costB.
     */
    static int costA;
    /**
     * Bonus part of the case 51 payout; it grows by 20000 after each payout, together with costA.
     */
    static int costB;
    /**
     * Switches case 27 between its two branches: 0 takes the first and becomes 1, and 1 takes the
     * second and goes back to 0.
     */
    static byte flashStep;
    /**
     * Countdown for commands 57 to 59 in modes 0 and 10. Each hit lowers it by one, and the hit
     * that finds it at 1 pays out and sets it back to 15.
     */
    static byte countdown2;
    /**
     * Bounty paid and reset to 10000 by case 52. Case 60 multiplies it by cameraDir in the collect
     * branch, and the fourth gameMode 1 hit of case 60 doubles it.
     */
    static int bountyValue;
    static byte cameraDir;
    /**
     * Only indices 0 to 2 are written by runCommands, at cmd - 44 for commands 44 to 46.
     */
    static boolean[] achievementUnlocked = new boolean[6];
    static byte ammoType2;
    static int costC;
    static byte nextMove;
    /**
     * One-level save slot for comboCount. Case 52 moves it back into comboCount and clears it to
     * 0.
     */
    static byte fallbackLevel;
    static boolean[] enemyAlive = new boolean[7];
    static byte timesDone;
    static boolean[] buttonDown = new boolean[4];
    /**
     * Choices made in gameMode 5: index 0 gets a column 0 to 2 from commands 44-46, index 1 gets
     * the raw command id 61 or 62, and index 2 gets a column 0 to 2 from commands 38-40. Case 43
     * fills all three with -1 when it starts gameMode 5.
     */
    static byte[] orders = new byte[3];
    static byte gearRaises;
    static byte credits;
    /**
     * Nonzero after case 43 or case 60 starts gameMode 5 or 4. Case 12 then runs its cleanup
     * branch and clears it to 0.
     */
    static byte alarm;
    static int lastIncome;
    static byte helpShown = 0;
    static long randomSeed2;
    /**
     * Set back to 5000 each time case 43 or case 60 starts a timed mode.
     */
    static long idleLimit = 5000L;
    /**
     * Case 51 writes index 19 of this array and of levelStars.
     */
    static int[] levelScores = new int[21];
    static int[] levelStars = new int[21];
    /**
     * posX[0] and posY[0] are turned into a cell by (v + 32) >> 6, which divides by 64 and rounds
     * halves up: 100 gives 132 >> 6 = 2.
     */
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int dirtyCount;
    /**
     * Fixed space for 16 pending events. The producer must keep commandCount at 16 or less, or
     * runCommands reads past the end.
     */
    static short[] commandQueue = new short[16];
    /**
     * Number of valid entries at the start of commandQueue. runCommands consumes all of them and
     * sets this to 0; the array contents stay as they were.
     */
    static int commandCount = 0;
    /**
     * Starts as null. It must be assigned before runCommands reaches a case that reads it (31,
     * 44-46, 51, 54, 60, 61/62), or that case throws NullPointerException.
     */
    static boolean[] groupActive;
    /**
     * Starts as null and must be assigned before command 50 runs outside modes 1 to 3. Index 5 is
     * read as a signed byte, so only a value with the high bit set counts as down.
     */
    static byte[] keyStates;

    /**
     * Applies every queued event in one pass, from index 0 to commandCount - 1, so events queued
     * later see the flags earlier ones left. The pending-bonus check runs once after the whole
     * batch, and clearing commandCount at the end drops exactly the events just handled.
     */
    private static void runCommands() {
        for (int i = 0; i < commandCount; i++) {
            // low byte: command id, bits 8-11: argument; only command 50 runs when the upper bits are set
            int cmd = commandQueue[i] & 255;
            // Example: the entry 0x032C gives cmd 0x2C = 44 and arg 3.
            int arg = commandQueue[i] >> 8 & 15;
            // The short is sign-extended before the shift, so any set bit among bits 12 to 15
            // makes the result nonzero. 0x1032 is therefore not a press; because its id is 50 it
            // still runs, while 0x102C is turned into id 0 and ignored.
            boolean isPress = commandQueue[i] >> 12 == 0;
            if (cmd != 50 && !isPress) {
                cmd = 0;
            }

            // While flags[67] is set, only ids 2 to 7, 12, 50 and 52 survive. Ids 2 to 7 reach the
            // empty default, so in practice only 12, 50 and 52 act.
            if (flags[67] && cmd != 12 && cmd != 50 && cmd != 52 && cmd != 2 && cmd != 3 && cmd != 4 && cmd != 5 && cmd != 6 && cmd != 7) {
                cmd = 0;
            }

            // Id 0, which stands for a filtered entry, and every id not listed with its own case
            // end in the shared default break.
            switch(cmd) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            default:
                break;
            case 12:
                // Runs before every branch of this case, whatever the mode.
                giveItem(26);
                // In gameMode 1 with more than one active, the whole case comes down to passing
                // arg to one of the two input handlers. flags[67] or item 2 chooses processInput.
                if (gameMode == 1 && activeCount() > 1) {
                    if (!hasItem(2) && !flags[67]) {
                        handleInput(arg);
                    } else {
                        processInput(arg);
                    }
                } else {
                    // Starts false so the handleMenu call at the end gets true only when the alarm
                    // branch below completed.
                    flags[16] = false;
                    // Stays -1 unless the alarm branch runs. In that branch it keeps the mode that
                    // was active, so the cleanup switch and handleMenu know which mode ended.
                    byte prevState = -1;
                    // alarm is set when case 43 or case 60 starts gameMode 5 or 4. flags[45] has
                    // priority and skips this return to mode 0.
                    if (alarm != 0 && !flags[45]) {
                        resetState();
                        alarm = 0;
                        setTiming(-32768, 0, 0);
                        prevState = gameMode;
                        setScene(0);
                        gameMode = 0;
                        switch(prevState) {
                        // Closes gameMode 4, which case 60 opened and marked with flags[15]. The
                        // flag is cleared here.
                        case 4:
                            flags[15] = false;
                            giveItem(1);
                            giveItem(2);
                            giveItem(7);
                            setSlot(46, 1);
                            setReady(false);
                            resetSlots2();
                            break;
                        // Closes gameMode 5, which the modeCode 19 branch of case 43 opened.
                        case 5:
                            giveItem(6);
                            giveItem(8);
                            giveItem(9);
                            giveItem(27);
                            setReady(true);
                            setPaused(false);
                            break;
                        case 6:
                        case 8:
                        case 9:
                        default:
                            break;
                        case 7:
                            setEffect(17, -1);
                            setEffect(18, -1);
                            flags[46] = false;
                            setReady(true);
                            if (modeCode != 0) {
                                endRound();
                            }
                            break;
                        // Mode 10 has no cleanup of its own besides the timeout call; it then
                        // continues to the refresh check like the other modes.
                        case 10:
                            handleTimeout(false);
                        }

                        if (modeCode == 0) {
                            refreshDisplay(true);
                        }

                        flags[16] = true;
                    }

                    // Runs after the alarm branch, so both can apply to one event.
                    if (flags[45]) {
                        resetState();
                        flags[45] = false;
                        gameMode = 0;
                        setScene(0);
                        // With flags[67] set and flags[0] clear, the event ends here. continue
                        // moves on to the next queued entry and skips the input, menu and bonus
                        // steps below.
                        if (flags[67] && !flags[0]) {
                            pauseGame();
                            applyCredits(credits);
                            showDialog("#C" + text(141) + "\n#C" + text(225), true, 1, true);
                            showCaption("" + randomSeed2, false, true);
                            handleInput(0);
                            continue;
                        }

                        setReady(true);
                        lockInput(false);
                        setBoardActive(true);
                        resetSlots2();
                        prepareScene();
                        applyCredits(credits);
                        setTiming(-32768, 0, 0);
                    }

                    if (gameMode == 3) {
                        updateBonusStage(false);
                    }

                    processInput(arg);
                    // Checked in order, and only the first true branch runs. flags[3] is set on
                    // first entry, so this branch is not taken again while that flag stays set.
                    if (!hasPower(2) && !hasItem(2) && !flags[3] && !flags[67]) {
                        flags[3] = true;
                        setTurn(-1);
                        showNotice("#C" + text(153), true, 2);
                        setActive(false);
                        handleInput(arg);
                    } else if (flags[28]) {
                        setSlot(9, 1);
                        applyEffect(14, 1, 100);
                        showMessage(true, 1000);
                        setActive(false);
                        flags[28] = false;
                        handleInput(arg);
                    } else if (countdown == 0 && currentPlayer == difficulty2 || countdown == 0 && currentPlayer == 1 && bonusRounds > 0) {
                        checkPendingAction();
                        gameMode = 11;
                        setScene(12);
                        // If no alarm cleanup ran, prevState is -1 and 11 is passed instead.
                        handleMenu(true, prevState == -1 ? 11 : (int) prevState);
                    } else {
                        handleMenu(flags[16], prevState);
                    }
                }
                break;
            case 27:
                // Works only in modes 0 and 10. Mode 10 is first brought back to mode 0, with the
                // alarm cleared and ready set.
                if (gameMode == 0 || gameMode == 10) {
                    if (gameMode == 10) {
                        setTiming(-32768, 0, 0);
                        gameMode = 0;
                        setScene(0);
                        ready = true;
                        alarm = 0;
                    }

                    // Two events make a cycle. Example: flashStep 0 takes this branch and becomes
                    // 1; the next event takes the else branch, sets flashStep back to 0 and moves
                    // to scene 16.
                    if (flashStep < 1) {
                        setEffect(15, 4);
                        flashScreen(true, 2);
                        showText("#C" + text(174), true, true);
                        flashScreen(false, 1);
                        queueLine(text(218), false, false, false, true);
                        placeSprite(71, 98, 90, 60, -2, (byte) 1);
                        flags[8] = false;
                        setEffect(13, -1);
                        setTurn(-1);
                        choice = 0;
                        inputNext = 0;
                        inputPrev = 0;
                        // Clearing flags[7] together with choice, inputNext and inputPrev lets
                        // case 31 count again from zero.
                        flags[7] = false;
                        setSlot(53, 1);
                        setSlotIcons(4, 1);
                        unlockSlot(33);
                        ++flashStep;
                    } else {
                        flashStep = 0;
                        flags[39] = true;
                        flags[8] = false;
                        setEffect(13, -1);
                        choice = 0;
                        inputNext = 0;
                        inputPrev = 0;
                        setSlot(53, 1);
                        setSlotIcons(4, 1);
                        setSlot(9, 1);
                        prepareScene();
                        resetCells();
                        processInput(arg);
                        playTone(82);
                        playAnim(5, true);
                        setScene(16);
                    }
                }
                break;
            case 30:
            case 63:
                // The cell marker is placed at the (posX[0], posY[0]) position, rounded to a
                // 64-unit cell.
                if (flags[45] || flags[46]) {
                    setDrawRegion(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                }

                // Command 63 lights slot 79 and command 30 lights slot 80, both with value 5.
                setSlot(cmd == 63 ? 79 : 80, 5);
                switch(gameMode) {
                case 0:
                case 8:
                case 10:
                    addScore(4240L);
                    break;
                case 1:
                    awardPoints(12500L, false);
                    break;
                case 7:
                    showPopup(4240, false);
                }

                refreshScore();
                break;
            case 31:
                switch(gameMode) {
                case 0:
                case 8:
                case 10:
                    // flags[7] is set when the sequence completes, and it blocks further steps
                    // until case 27 or the mode-8 reset clears it.
                    if (!flags[7]) {
                        setSlot(53, 2);
                        if (groupActive[34]) {
                            giveItem(34);
                        }

                        addScore(31340L);
                        addBonus(20000, true);
                        // The counter is cleared as soon as it reaches 1, so the stepping branch
                        // runs whenever it came in at 0. The showFrameAt branch runs only if it
                        // came in nonzero.
                        ++inputPrev;
                        if (inputPrev == 1) {
                            inputPrev = 0;
                            addScore(0L);
                            // Example: inputNext 0, 1 and 2 become 1, 2 and 3 on three hits. The
                            // fourth hit finds 3, which is not below 3, and completes.
                            if (inputNext < 3) {
                                ++inputNext;
                                flashScreen(true, 1);
                                flags[8] = true;
                            } else if (gameMode != 8) {
                                setSlot(53, 0);
                                flashScreen(true, 1);
                                flags[7] = true;
                                inputNext = 4;
                                choice = inputNext;
                                setSlotIcons(choice, 0);
                                setEffect(13, -1);
                                flags[8] = false;
                            } else {
                                choice = 0;
                                inputNext = 0;
                                inputPrev = 0;
                                flags[7] = false;
                                setSlotIcons(4, 1);
                            }

                            // Runs after every branch above, with whatever inputNext holds by
                            // then: 1 to 3 while stepping, 4 on completion, or 0 after the mode-8
                            // reset.
                            setSlotIcons(inputNext, 0);
                        } else {
                            showFrameAt(65 + choice, 4);
                            setEffect(13, 2);
                            flags[8] = true;
                        }
                    }

                    refreshHud();
                    refreshScore();
                    break;
                case 1:
                    setSlotIcons(4, 2);
                    awardPoints(45020L, false);
                    break;
                case 7:
                    showPopup(31340, true);
                    break;
                case 9:
                    // In gameMode 9 the marker is drawn at every hit, not only when flags[45] or
                    // flags[46] is set.
                    setDrawRegion(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                    addScore(31340L);
                    addBonus(20000, true);
                    setSlotIcons(4, 2);
                    showRoundNumber();
                    break;
                }
                break;
            case 32:
                // Commands 32 and 33 set the tone to 1 and 0 respectively, and do nothing while
                // flags[46] is set.
                if (!flags[46]) {
                    setTone((byte) 1);
                }
                break;
            case 33:
                if (!flags[46]) {
                    setTone((byte) 0);
                }
                break;
            case 34:
            case 35:
                // The accepted id depends on channelState (34 for 0, 35 for 1). flags[46] accepts
                // either one, whatever the state.
                if (cmd == 34 && channelState == 0 || cmd == 35 && channelState == 1 || flags[46]) {
                    channelState = 2;
                    if (gameMode != 1 && gameMode != 4) {
                        addScore(25320L);
                    }

                    if (!flags[46]) {
                        setSlot(18, 1);
                        setSlot(19, 1);
                    }

                    // The vertical value -17920 is fixed here, while command 50 uses -launchPower.
                    spawnPickup(arg, 0, -17920, true);
                } else if ((gameMode == 0 || gameMode == 10) && !flags[67]) {
                    flags[1] = true;
                    playAnim(26, false);
                }

                refreshScore();
                break;
            case 36:
                // Sets flags[13], which the next command 37 needs before it does anything, and
                // clears flags[22], which case 38-40 reads.
                flags[13] = true;
                if (gameMode != 1 && gameMode != 4) {
                    addScore(12360L);
                }

                flags[22] = false;
                refreshScore();
                break;
            case 37:
                // Consumes the flags[13] set by command 36, so one 36 allows a single 37 payout.
                if (flags[13]) {
                    flags[13] = false;
                    switch(gameMode) {
                    case 0:
                    case 10:
                        switch(gearB) {
                        case 0:
                            // Example: rampScore 500000 pays 500000, then rises to 600000 for the
                            // next payout.
                            awardPoints((long) rampScore, false);
                            ++eventCount;
                            queueMessage("#C<1" + text(145) + " " + eventCount + ">\n" + "#C" + rampScore, true, true, false, false, true);
                            rampScore += 100000;
                            break;
                        case 1:
                            // bombs2 rises to 3 at most. Slots 40 to 40 + bombs2 - 1 are lit and
                            // the text index is 76 + bombs2 - 1. Example: bombs2 2 becomes 3,
                            // lights slots 40 to 42, shows text(78) and pays 5000000 instead of
                            // 3000000.
                            if (bombs2 <= 2) {
                                ++bombs2;
                            }

                            resetSlots();

                            for (int slot = 0; slot <= bombs2 - 1; ++slot) {
                                setSlot(40 + slot, 0);
                            }

                            showNotice("#C" + text(76 + (bombs2 - 1)), true, 1);
                            awardPoints(bombs2 < 3 ? (long) (bombs2 * 1000000) : 5000000L, false);
                            break;
                        case 5:
                            awardPoints(1000000L, false);
                            showText("#C" + text(76), true, true);
                            // Returns gearB to the ramp branch after the single payout.
                            gearB = 0;
                            giveItem(2);
                        }
                        break;
                    case 1:
                        awardPoints(725000L, false);
                        showText(text(152) + " " + 725000, !flags[21], false);
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 3:
                        awardPoints(2000000L, false);
                        drawBanner(2, 66, 8746597);
                        showNotice("#C_ " + text(77) + " _", true, 2);
                        flags[27] = true;
                        break;
                    case 4:
                        giveItem(2);
                        giveReward(1250000, 1);
                        break;
                    case 8:
                        showGameOver();
                        break;
                    case 9:
                        // Mode 9 pays rampScore but does not raise it.
                        awardPoints((long) rampScore, false);
                        showMultiplier("" + rampScore, "" + helpShown, "x", true, true);
                    }
                }
                break;
            case 38:
            case 39:
            case 40:
                // col is declared in the switch block, so cases 44 to 46 reuse it by assigning cmd
                // - 44. It is 0, 1 or 2 here.
                int col = cmd - 38;
                switch(gameMode) {
                case 0:
                case 1:
                case 4:
                case 8:
                case 9:
                case 10:
                    itemsOwned[col] = !itemsOwned[col];
                    // An owned lamp shows 6 and an unowned one shows 1.
                    setSlot(54 + col, itemsOwned[col] ? 6 : 1);
                    // Turning a lamp off outside gameMode 4 resets both gears to 0. A gear that
                    // was at 1 first calls giveItem with 1 or 2.
                    if (!itemsOwned[col] && gameMode != 4) {
                        if (gearA == 1) {
                            giveItem(1);
                        }

                        if (gearB == 1) {
                            giveItem(2);
                        }

                        gearA = 0;
                        gearB = 0;
                    }

                    // Mode 1 pays 125600 with a false second argument; every other mode here pays
                    // 25880 with true.
                    awardPoints(gameMode == 1 ? 125600L : 25880L, gameMode != 1);
                    // The completion check runs on every hit while all three lamps are on, not
                    // only on the hit that turns the last one on.
                    if (itemsOwned[0] && itemsOwned[1] && itemsOwned[2]) {
                        switch(gameMode) {
                        case 0:
                        case 8:
                        case 10:
                            // flags[22] is cleared by command 36 and again at the end of this
                            // case, so the extra 3000000 needs it to be set by some other path.
                            if (flags[22]) {
                                showDialog("#C<1" + text(93) + ">", true, 1, true);
                                awardPoints(3000000L, false);
                            }

                            showPanel(0);
                            // Both gears at 1 send the next case 37 and case 56 hits to their
                            // gear-1 branches.
                            gearA = 1;
                            gearB = 1;
                            if (gameMode == 0 || gameMode == 10) {
                                unlockSlot(1);
                                unlockSlot(2);
                            }

                            awardPoints(500000L, false);
                            break;
                        case 1:
                            flags[21] = true;
                            showTitle("#C" + text(84), true);
                            showCaption("2000000", false, true);
                            awardPoints(2000000L, false);
                            playAnim(4, false);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        default:
                            break;
                        case 9:
                            // Mode 9 turns all three lamps off again so the set can be collected
                            // once more. Modes 0, 8 and 10 leave them on.
                            for (int lamp = 0; lamp < 3; ++lamp) {
                                itemsOwned[lamp] = false;
                                setSlot(54 + lamp, 1);
                            }

                            showTitle("#C" + text(84), true);
                            // The caption shows 2000000 times helpShown, but the award itself
                            // stays 2000000.
                            showCaption("" + 2000000 * helpShown, false, true);
                            awardPoints(2000000L, false);
                            playAnim(4, false);
                        }
                    }

                    flags[22] = false;
                    refreshScore();
                    refreshHud();
                    break;
                case 2:
                case 3:
                case 6:
                case 7:
                default:
                    break;
                // In gameMode 5 the lamp toggles are not used. The hit picks one column, lights
                // only its slot and records it in orders[2].
                case 5:
                    giveItem(9);

                    for (int lamp = 0; lamp < 3; ++lamp) {
                        setSlot(54 + lamp, 1);
                    }

                    setSlot(54 + col, 6);
                    addBalance(250000);
                    orders[2] = (byte) col;
                    addScore(400000L);
                }
                break;
            case 41:
                // Toggles the flag that command 42 needs; one 41 followed by one 42 gives a single
                // payout.
                flags[6] = !flags[6];
                if (gameMode != 3) {
                    unlockSlot(10);
                }

                refreshScore();
                refreshHud();
                break;
            case 42:
                if (flags[6]) {
                    flags[6] = !flags[6];
                    switch(gameMode) {
                    case 0:
                    case 10:
                        // With hudVisible 6 this break leaves the gameMode switch, so the
                        // refreshHud call at the end of the branch is skipped.
                        if (hudVisible == 6) {
                            showText(text(109), false, false);
                            break;
                        }

                        // setBatch gets the value before the increment. Example: batch 0 calls
                        // setBatch(0), becomes 1 and lights slot 48. Batch 2 becomes 3, lights 48
                        // to 50 and sets slot 47 to 3. The fourth hit takes the payout branch.
                        if (batch < 3) {
                            setBatch(batch);
                            ++batch;

                            for (int slot = 0; slot < batch; ++slot) {
                                setSlot(48 + slot, 0);
                            }

                            addScore(25000L);
                            if (batch == 3) {
                                setSlot(47, 3);
                            }
                        } else {
                            fillScreen((byte) 6);
                            awardPoints(500000L, false);
                            batch = 0;

                            // Slots 48 to 51 and all four buttonDown entries are reset, although
                            // the counting path lights only 48 to 50.
                            for (int slot = 0; slot < 4; ++slot) {
                                setSlot(48 + slot, 6);
                                buttonDown[slot] = false;
                            }

                            setSlot(47, 1);
                        }

                        refreshHud();
                        break;
                    case 1:
                        showText(text(151) + " " + 226300, true, !flags[21]);
                        awardPoints(226300L, false);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 8:
                        showGameOver();
                        break;
                    case 9:
                        addScore(25000L);
                    }
                }
                break;
            case 43:
                // flags[10] picks between the lap counter and the modeCode actions below.
                if (!flags[10]) {
                    if (gameMode == 0 || gameMode == 10) {
                        ++lapCount;
                        addScore(17580L);
                        setSignal((byte) 1);
                        if (lapCount < 3) {
                            if (!enemyAlive[6]) {
                                showHint(6);
                            } else {
                                // Shows how many laps are left, with text 158 when one is left and
                                // 159 otherwise. Example: lapCount 1 shows "2 " + text(159), and
                                // lapCount 2 shows "1 " + text(158).
                                queueMessage("#C" + (3 - lapCount) + " " + text(3 - lapCount == 1 ? 158 : 159), true, false, false, false, true);
                            }
                        } else {
                            // lapCount is not reset here. modeCode 19 sends the next flagged case
                            // 43 hit to the gameMode 5 start.
                            startShake(2, 2, 150);
                            drawBanner(1, 66, 16777215);
                            showNotice(text(157), true, 2);
                            endRound();
                            modeCode = 19;
                            setSlot(44, 3);
                        }
                    } else if (gameMode == 7) {
                        setSignal((byte) 1);
                        showPopup(17580, true);
                    }
                } else {
                    switch(gameMode) {
                    case 0:
                    case 10:
                        switch(modeCode) {
                        // Runs its steps and then reaches the shared break below.
                        case 0:
                            moveCamera(115, 124, 115, 124);
                            addBonus(32000, true);
                            addScore(125000L);
                            showHint(6);
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        default:
                            break;
                        case 7:
                            handleTimeout(true);
                            moveCamera(115, 124, 115, 124);
                            setPaused(true);
                            setSlotTimed(2, 1, 80);
                            grantBonus((byte) 4);
                            break;
                        case 8:
                            setPaused(true);
                            setTurn(-1);
                            // Sets flags[28], which case 12 later consumes to restore slot 9.
                            flags[28] = true;
                            setSlot(9, 0);
                            drawSprite(115, 124, 115, 124, 5);
                            showMessage(false, 1000);
                            break;
                        case 17:
                        case 18:
                            break;
                        // Starts gameMode 5. alarm is set to 5 so that case 12 later runs the
                        // mode-5 cleanup and returns to mode 0; orders is filled with -1 until
                        // commands 38-40, 44-46 and 61/62 choose.
                        case 19:
                            placeSprite(115, 124, 115, 124, -2, (byte) 3);
                            handleTimeout(true);
                            playTone(134);
                            showTitle(text(188), true);
                            queueLine(text(160), false, false, false, true);
                            queueLine(text(161), false, false, false, true);
                            gameMode = 5;
                            alarm = 5;
                            setSlot(44, 1);
                            prepareScene();
                            resetCells();
                            if (flags[28]) {
                                setSlot(9, 0);
                            }

                            playAnim(6, true);
                            playAnim(8, true);
                            playAnim(9, true);
                            playAnim(27, true);

                            for (int slot = 0; slot < 3; ++slot) {
                                orders[slot] = -1;
                            }

                            setTiming(0, 30000, 0);
                            idleLimit = 5000L;
                            setScene(13);
                            ready = true;
                            applyEffect(17, 7, 100);
                        }

                        refreshHud();
                        refreshScore();
                        break;
                    case 2:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 3:
                        placeSprite(115, 124, 115, 124, 5, (byte) 1);
                        // The first hit with credits left only sets flags[28] and slot 9. A later
                        // hit, or any hit with no credits, pays the 1500000 bonus.
                        if (flags[28] || credits <= 0) {
                            queueMessage("#C" + text(154).toUpperCase(), true, true, false, false, true);
                            showNumber("1500000", false, 1);
                            addBonus(1500000, false);
                        } else {
                            showNotice(text(165), true, 2);
                            showNotice(text(166), false, 1);
                            flags[28] = true;
                            setSlot(9, 0);
                        }

                        // Requests the bonus-stage update after the batch.
                        flags[27] = true;
                        break;
                    case 4:
                        placeSprite(115, 124, 115, 124, -2, (byte) 1);
                        setSignal((byte) 4);
                        showNotice(text(137), true, 2);
                        break;
                    case 5:
                        placeSprite(115, 124, 115, 124, 5, (byte) 1);
                        showText(text(162), true, false);
                        drawBanner(2, 66, 16777215);
                        setSignal((byte) 4);
                        break;
                    case 8:
                        toggleSlots(false);
                        break;
                    case 9:
                        addScore(125000L);
                        showDialog("#C" + text(89) + "\n" + "#C" + 125000, true, 1, true);
                        setDrawRegion(115, 124, 1, 1, 16776960, 16750848, true, 500, 0, 360, 1000, 0);
                        moveCamera(115, 124, 115, 124);
                    }
                }
                break;
            case 44:
            case 45:
            case 46:
                // Indices 0 to 2 of achievementUnlocked and slots 29 to 31.
                col = cmd - 44;
                switch(gameMode) {
                case 0:
                case 1:
                case 8:
                case 9:
                case 10:
                    // Each target pays only once, on the hit that first lights it.
                    if (!achievementUnlocked[col]) {
                        achievementUnlocked[col] = true;
                        setSlot(29 + col, 6);
                        switch(gameMode) {
                        case 0:
                        case 8:
                        case 10:
                            addScore(17820L);
                            addBonus(17820, true);
                            showHint(0 + col);
                            refreshScore();
                            break;
                        case 1:
                            awardPoints(25120L, false);
                            markTarget(col);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        default:
                            break;
                        case 9:
                            addScore(17820L);
                            setDrawRegion(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                        }
                    }

                    // Checked on every hit once all three are lit. Modes 0 and 10 act only once
                    // because cardsOpen2 is then already 9; modes 9 and 1 pay again on every later
                    // hit.
                    if (achievementUnlocked[0] && achievementUnlocked[1] && achievementUnlocked[2]) {
                        switch(gameMode) {
                        case 0:
                        case 10:
                            if (cardsOpen2 != 9) {
                                // Setting cardsOpen2 to 9 sends the next case 60 hits in modes 0
                                // and 10 to the collect branch. After this block the code falls
                                // through to the shared break.
                                cardsOpen2 = 9;
                                lockCards();
                                setSlot(46, 3);
                            }
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        default:
                            break;
                        case 9:
                            collectBonus();
                            flashScreen(true, 1);
                            drawBanner(1, 66, 16777215);
                            awardPoints(1000000L, false);
                            break;
                        case 1:
                            awardPoints(1000000L, false);
                            // Slot 29 is unlocked only when groups 26, 4 and 23 are all inactive.
                            if (!groupActive[26] && !groupActive[4] && !groupActive[23]) {
                                unlockSlot(29);
                            }
                        }
                    }

                    refreshHud();
                    break;
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                default:
                    break;
                // gameMode 5 choice: lights only the chosen target and records col in orders[0].
                case 5:
                    giveItem(6);

                    for (int lamp = 0; lamp < 3; ++lamp) {
                        setSlot(29 + lamp, 1);
                    }

                    setSlot(29 + col, 6);
                    addBalance(400000);
                    orders[0] = (byte) col;
                    addScore(250000L);
                }
                break;
            case 47:
                // flags[45] gives a fixed 15000 and skips the mode handling below.
                if (flags[45]) {
                    addScore(15000L);
                    showDialog("#C" + text(102) + "\n" + "#C" + 15000, true, 1, true);
                    setDrawRegion(71, 98, 1, 1, 16776960, 16750848, true, 500, 0, 360, 1000, 0);
                    moveCamera(71, 98, 71, 98);
                    markSpot(71, 98, (byte) 1);
                } else if (gameMode != 1 && gameMode != 2 && gameMode != 3) {
                    switch(gameMode) {
                    case 0:
                    case 10:
                        switch(hudVisible) {
                        case 0:
                            ++bossPhase2;
                            drawSprite(71, 98, 71, 98, 13);
                            // Example: bossPhase2 1, 2 and 3 pay 15000, 30000 and 45000. At 4 the
                            // pay is (4 - 3) * 1000000 = 1000000, and at 5 it is 2000000.
                            if (bossPhase2 <= 3) {
                                if (enemyAlive[4]) {
                                    showDialog("#C<1" + text(102) + "> " + bossPhase2 + "\n" + "#C" + 15000 * bossPhase2, true, 1, true);
                                } else {
                                    showHint(4);
                                }

                                awardPoints((long) (15000 * bossPhase2), false);
                                scrollTo(71, 98);
                            } else {
                                if (enemyAlive[4]) {
                                    showTitle(text(187) + "\n#C" + (bossPhase2 - 3) * 1000000, true);
                                } else {
                                    showHint(4);
                                }

                                setSlot(45, 6);
                                markSpot(71, 98, (byte) 1);
                                awardPoints((long) ((bossPhase2 - 3) * 1000000), false);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        default:
                            break;
                        case 6:
                            handleTimeout(true);
                            // flags[2] is set when bossHits reaches bossPhase. The next hit takes
                            // this branch, clears the flag and passes bossHits to executeCommand.
                            if (flags[2]) {
                                stepState();
                                moveCamera(71, 98, 71, 98);
                                flags[2] = false;
                                playTone(118);
                                prepareScene();
                                resetCells();
                                flags[1] = false;
                                executeCommand(6, bossHits, false);
                            } else {
                                ++bossHits;
                                drawSprite(-1, -1, 71, 98, 5);
                                playTone(72);
                                awardPoints(250000L, false);
                                // Example: bossPhase 1 and bossHits 0 give 1 == 1 on this hit, so
                                // flags[2] is set and bossPhase goes to 2. bossPhase stops rising
                                // at 3. bossHits is not reset here, so the equality is tested
                                // against the running total.
                                if (bossHits == bossPhase) {
                                    setSlot(45, 3);
                                    flags[2] = true;
                                    showNotice(text(175), true, 1);
                                    if (bossPhase < 3) {
                                        ++bossPhase;
                                    }
                                } else {
                                    stepState();
                                }
                            }
                            break;
                        case 16:
                            handleTimeout(true);
                            placeSprite(71, 98, 71, 98, 5, (byte) 3);
                            stepState();
                            flags[12] = false;
                            refreshScore();
                            // Moves to gameMode 3 and scene 7; most later commands then follow
                            // their mode-3 branches.
                            gameMode = 3;
                            awardPoints(250000L, false);
                            playTone(56);
                            queueLine(text(192), true, false, false, true);
                            queueLine(text(193), false, false, false, true);
                            setScene(7);
                            collectLaneBonus();
                            prepareScene();
                            resetCells();
                            playAnim(3, true);
                            endRound();
                        }

                        refreshScore();
                        refreshHud();
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    default:
                        break;
                    case 4:
                        placeSprite(71, 98, 71, 98, -2, (byte) 1);
                        showNotice(text(137), true, 2);
                        break;
                    case 8:
                        showGameOver();
                    }
                }
                break;
            case 50:
                checkPendingAction();
                // Clearing flags[44] lets the next command 52 act.
                flags[44] = false;
                if (gameMode != 1 && gameMode != 2 && gameMode != 3) {
                    // initBoard runs only on the first command 50 handled while flags[40] is
                    // clear.
                    if (!flags[40]) {
                        initBoard();
                        flags[40] = true;
                    }

                    if (keyStates[5] < 0) {
                        // launchPower is passed negated as the vertical value.
                        spawnPickup(arg, 0, -launchPower, true);
                        applyEffect(21, 1, 50);
                        lastIncome = 0;
                        // flags[23] limits the 50000 award and startIntro to a single run.
                        if (!flags[23]) {
                            awardPoints(50000L, false);
                            flags[23] = true;
                            startIntro();
                        }

                        if (hasItem(2) && !flags[3]) {
                            setTurn(25);
                        }

                        // With a zero countdown and flags[5] clear, play moves to gameMode 8.
                        if (countdown == 0 && !flags[5]) {
                            gameMode = 8;
                            unlockSlot(7);
                            unlockSlot(1);
                        }
                    }
                }
                break;
            case 51:
                // Runs before the mode switch, in every mode.
                handleTimer(arg, 50);
                switch(gameMode) {
                case 0:
                case 10:
                    switch(comboCount) {
                    case 0:
                        addBonus(costB, false);
                        addScore((long) costA);
                        // With flags[17] clear this pays costB as bonus and costA as score, then
                        // raises both by 20000. With flags[17] set, it only starts the combo
                        // timer.
                        if (!flags[17]) {
                            playTone(112);
                            setDrawRegion(0, 6, 176, 22, 16769451, 0, false, 1000, 0, 360, 2000, 0);
                            levelScores[19] = 0;
                            levelStars[19] = 150;
                            showNotice("#C<1" + text(94) + ">\n" + "#C" + costB, true, 2);
                            setSlot(70, 6);
                            // Animation 28 plays unless groups 1 and 12 are both active.
                            if (!groupActive[1] || !groupActive[12]) {
                                playAnim(28, false);
                            }

                            costA += 20000;
                            costB += 20000;
                            // These breaks leave the comboCount switch; refreshHud below still
                            // runs.
                            break;
                        } else {
                            playAnim(12, false);
                            comboTimer = 1;
                            setSlot(70, 6);
                            setSlot(75, 1);
                            break;
                        }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    default:
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        comboTimer = 1;
                        setSlot(70, 6);
                        setSlot(75, 1);
                    }

                    refreshHud();
                    break;
                case 1:
                    if (!groupActive[26] && !groupActive[4] && !groupActive[23]) {
                        playAnim(28, false);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                default:
                    break;
                case 5:
                    queueMessage(text(163), true, false, false, false, true);
                    drawBanner(1, 66, 16777215);
                    break;
                case 9:
                    setDrawRegion(25, 136, 1, 1, 16776960, 0, true, 1000, 0, 20, 1000, 0);
                    addBonus(60000, false);
                    addScore(60000L);
                }

                // Clears flags[12], flags[25] and flags[26] in every mode, which cancels any
                // pending step from commands 53, 54 and 56.
                flags[12] = false;
                refreshScore();
                flags[25] = false;
                flags[26] = false;
                break;
            case 52:
                // flags[44] is cleared by command 50; while it is set, this command does nothing.
                if (!flags[44]) {
                    spawnPickup(arg, 0, 0, true);
                    refreshHud();
                    handleTimeout(true);
                    if (comboCount == 0) {
                        moveCamera(115, 124, 8, 283);
                        if (flags[17]) {
                            flags[17] = false;
                            playTone(94);
                            // The bounty is multiplied by fallbackLevel2 unless that is 1.
                            // Example: bountyValue 10000 with fallbackLevel2 3 pays 30000 and
                            // shows 10000 x 3.
                            awardPoints((long) (fallbackLevel2 == 1 ? bountyValue : bountyValue * fallbackLevel2), false);
                            if (fallbackLevel2 == 1) {
                                showCaption("" + bountyValue, true, false);
                            } else {
                                showMultiplier("" + bountyValue, "" + fallbackLevel2, "x", true, false);
                            }

                            bountyValue = 10000;
                            setSlotTimed(9, 1, 100);
                        }
                    } else {
                        // Level 15 skips the camera move and calls startLevel instead of granting
                        // a bonus.
                        if (comboCount != 15) {
                            moveCamera(115, 124, 8, 283);
                        }

                        switch(comboCount) {
                        case 12:
                            grantBonus((byte) 3);
                            break;
                        case 13:
                            grantBonus((byte) 2);
                            break;
                        case 14:
                            grantBonus((byte) 0);
                            break;
                        case 15:
                            startLevel((byte) 1, credits);
                        }
                    }

                    comboTimer = 0;
                    // Takes the saved level back from the one-level stack. Example: comboCount 15
                    // and a case 57-59 completion leave fallbackLevel at 14. This command calls
                    // startLevel and sets comboCount to 14, and the next 52 grants bonus 0 and
                    // returns comboCount to 0.
                    comboCount = fallbackLevel;
                    fallbackLevel = 0;
                    if (comboCount != 0) {
                        setSlot(70, 3);
                        setSlot(75, 3);
                    } else if (flags[17]) {
                        setSlot(75, 3);
                        setSlot(70, 0);
                    }
                }
                break;
            case 53:
                // Commands 53 and 54 share flags[25] and flags[26]. Here a set flags[25] is just
                // cleared, a clear flags[26] leads to setting flags[25], and a flags[26] set by
                // command 54 is consumed for a 225000 payout.
                if (flags[25]) {
                    flags[25] = false;
                } else if (!flags[26]) {
                    flags[25] = true;
                    flags[11] = false;
                    if ((gameMode == 0 || gameMode == 1 || gameMode == 10) && !groupActive[7]) {
                        unlockSlot(13);
                    }
                } else if (flags[26]) {
                    flags[26] = false;
                    if (gameMode != 0 && gameMode != 10) {
                        // This break leaves the command switch, so gameMode 9 never reaches the
                        // jackpot check. Other modes besides 0 and 10 pay no score but still check
                        // for the jackpot.
                        if (gameMode == 9) {
                            addScore(225000L);
                            break;
                        }
                    } else {
                        if (ammoType == 0) {
                            handleHit(true);
                        }

                        addScore(225000L);
                    }

                    if (flags[12]) {
                        flags[12] = false;
                        if (gameMode == 0 || gameMode == 10) {
                            ++jackpotCount;
                            flashScreen(true, 1);
                            if (jackpotCount <= 1) {
                                showNotice("#C<1" + text(100) + ">\n" + "#C" + 100000, true, 1);
                            } else {
                                // The third argument is capped at 3. Example: jackpotCount 5 pays
                                // 500000, shows "x5" and passes 3.
                                showNotice("#C<1" + text(101) + ">\n" + "#C" + 100000 + "x" + jackpotCount, true, jackpotCount <= 3 ? jackpotCount : 3);
                            }

                            awardPoints((long) (100000 * jackpotCount), false);
                        }

                        ++shotCount;
                    }
                }
                break;
            case 54:
                // flags[25], set by an earlier command 53, is consumed here for the mode payout.
                // Without it, this command sets or clears flags[26] instead.
                if (flags[25]) {
                    flags[25] = false;
                    switch(gameMode) {
                    case 0:
                    case 10:
                        switch(ammoType) {
                        case 0:
                            handleHit(false);
                            applyEffect(19, 1, 50);
                        // ammoType 0 reaches this empty default after its two calls.
                        default:
                            break;
                        case 17:
                            handleTimeout(true);
                            flashScreen(true, 1);
                            showPanel(6);
                            refreshBoard();
                            ammoType2 = 0;
                            // nextMove rises to 6 at most.
                            if (nextMove < 6) {
                                ++nextMove;
                            }

                            clearAll();
                            updateCounter();
                            break;
                        case 18:
                            handleSwitch(flags[43]);
                            refreshBoard();
                        }
                        break;
                    case 1:
                        showText(text(150) + " " + 975000, true, !flags[21]);
                        awardPoints(975000L, false);
                        break;
                    case 3:
                        drawBanner(2, 66, 8746597);
                        showNotice(text(64), true, 1);
                        // Pushes level 13. If comboCount is already 15, it keeps 15 and stores 13
                        // in fallbackLevel, so 15 is handled by case 52 first.
                        if (comboCount == 15) {
                            fallbackLevel = 13;
                        } else {
                            fallbackLevel = comboCount;
                            comboCount = 13;
                        }

                        flags[27] = true;
                        break;
                    case 4:
                        giveItem(7);
                        giveReward(1500000, 3);
                        break;
                    case 8:
                        showGameOver();
                        break;
                    case 9:
                        awardPoints((long) costC, false);
                        showMultiplier("" + costC, "" + helpShown, "x", true, true);
                    }
                } else if (!flags[26]) {
                    flags[26] = true;
                    switch(gameMode) {
                    case 0:
                    case 10:
                        addScore(25060L);
                        if (!groupActive[7]) {
                            unlockSlot(21);
                        }
                        break;
                    case 1:
                        unlockSlot(21);
                        break;
                    default:
                        addScore(25060L);
                        break;
                    }
                } else if (flags[26]) {
                    flags[26] = false;
                }
                break;
            case 55:
                flags[11] = !flags[11];
                break;
            case 56:
                // Acts only after a command 55 has set flags[11], and clears it again. The toggled
                // flags[12] is what case 53 checks for the jackpot.
                if (flags[11]) {
                    flags[11] = false;
                    flags[12] = !flags[12];
                    unlockSlot(12);
                    switch(gameMode) {
                    case 0:
                    case 10:
                        switch(gearA) {
                        case 0:
                            awardPoints((long) dir2, false);
                            ++ammo2;
                            queueMessage("#C<1" + text(144) + " " + ammo2 + ">\n" + "#C" + dir2, true, true, false, false, true);
                            dir2 += 100000;
                            // ammo2 - 1 modulo 3 walks slots 36 to 38. Example: ammo2 4 lights
                            // slot 36 and ammo2 6 lights slot 38; 6 is also a multiple of 3, so
                            // all three go back to 1 and the bounty step runs.
                            setSlot(36 + (ammo2 - 1) % 3, 0);
                            if (ammo2 % 3 == 0) {
                                for (int slot = 0; slot < 3; ++slot) {
                                    setSlot(36 + slot, 1);
                                }

                                playAnim(12, false);
                                setSlot(75, 3);
                                setSlot(70, 0);
                                drawBanner(1, 66, 16777215);
                                if (fallbackLevel2 == 0) {
                                    showText("#C" + text(224) + "\n" + "#C<1" + text(49) + ">", true, false);
                                } else {
                                    // The caption shows fallbackLevel2 + 1, because fallbackLevel2
                                    // is raised only after the caption is shown.
                                    showText("#C" + text(224) + " x " + (fallbackLevel2 + 1) + "\n" + "#C<1" + text(49) + ">", true, false);
                                }

                                queueMessage(text(198), false, false, false, false, true);
                                if (fallbackLevel2 < 4) {
                                    ++fallbackLevel2;
                                }

                                // flags[17] makes the next case 51 only start the timer, and the
                                // next case 52 pay the bounty.
                                flags[17] = true;
                            } else if (comboCount == 0) {
                                setSlot(70, 4);
                            }
                            break;
                        case 1:
                            resetSlots();
                            // Pushes level 12 in the same way case 54 pushes 13.
                            if (comboCount == 15) {
                                fallbackLevel = 12;
                            } else {
                                fallbackLevel = comboCount;
                                comboCount = 12;
                            }

                            showNotice(text(64), true, 1);
                            setSlot(70, 3);
                            setSlot(75, 3);
                            break;
                        case 2:
                        case 3:
                        default:
                            break;
                        case 4:
                            awardPoints(500000L, false);
                            showCaption("+500000", true, false);
                            // gearA goes from 4 back to the ramp branch after one payout.
                            gearA = 0;
                            giveItem(1);
                        }
                        break;
                    case 1:
                        showText(text(149) + " " + 565000, true, !flags[21]);
                        awardPoints(565000L, false);
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 3:
                        awardPoints(1000000L, false);
                        drawBanner(2, 66, 8746597);
                        showNotice("#C_ " + text(76) + " _", true, 2);
                        flags[27] = true;
                        break;
                    case 4:
                        giveReward(1000000, 0);
                        break;
                    case 8:
                        showGameOver();
                        break;
                    case 9:
                        awardPoints((long) dir2, false);
                        showMultiplier("" + dir2, "" + helpShown, "x", true, true);
                    }
                }
                break;
            case 57:
            case 58:
            case 59:
                // Each id lights its own slot: 57 lights 77, 58 lights 76 and 59 lights 78. A
                // marker is drawn only while flags[46] is set.
                switch(cmd) {
                case 57:
                    if (flags[46]) {
                        setDrawRegion(6, 27, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                    }

                    setSlot(77, 5);
                    break;
                case 58:
                    if (flags[46]) {
                        setDrawRegion(47, 55, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                    }

                    setSlot(76, 5);
                    break;
                case 59:
                    if (flags[46]) {
                        setDrawRegion(57, 27, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                    }

                    setSlot(78, 5);
                }

                switch(gameMode) {
                case 0:
                case 10:
                    refreshHud();
                    // Example: countdown2 15 drops by one on each hit down to 1. The hit that
                    // finds it at 1 pays 1000000, sets it back to 15 and pushes level 14.
                    if (countdown2 == 1) {
                        countdown2 = 15;
                        awardPoints(1000000L, false);
                        setSlot(75, 3);
                        setSlot(70, 3);
                        showText(text(64), true, false);
                        if (comboCount == 15) {
                            fallbackLevel = 14;
                        } else {
                            fallbackLevel = comboCount;
                            comboCount = 14;
                        }
                    } else {
                        --countdown2;
                        // Text 90 is used once the countdown has dropped to 1 or below, and text
                        // 91 before that.
                        showCount(text(countdown2 <= 1 ? 90 : 91), text(92), countdown2);
                        addScore(25220L);
                        addBonus(21240, true);
                    }
                // Modes 0 and 10 fall through to this break, after the block above.
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                default:
                    break;
                case 1:
                case 8:
                    flashScreen(true, 1);
                    awardPoints(41240L, false);
                    break;
                case 7:
                    showPopup(25220, false);
                    break;
                case 9:
                    setDrawRegion(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                    addScore(25220L);
                    addBonus(21240, true);
                    showRoundNumber();
                }

                // Cleared in every mode, which cancels any jackpot that command 56 had enabled.
                flags[12] = false;
                refreshScore();
                break;
            case 60:
                switch(gameMode) {
                case 0:
                case 10:
                    switch(cardsOpen2) {
                    case 0:
                        ++battleCount;
                        addBonus(75000, true);
                        addScore((long) (75000 * battleCount));
                        ++hopD;
                        // Example: with gearC 3, the first two hits show the remaining count, the
                        // second hit also lights slot 46, and the third hit starts gameMode 4.
                        if (hopD < gearC) {
                            playTone(10);
                            showDialog(text(167) + " " + battleCount + "\n" + "#C" + 75000 * battleCount, true, 1, true);
                            if (gearC - hopD > 1) {
                                showText("#C" + (gearC - hopD) + " <1" + text(gearC - hopD > 1 ? 65 : 66) + ">\n#C" + text(68), false, false);
                            } else {
                                showText(text(168), false, false);
                                setSlot(46, 3);
                            }
                        } else {
                            handleTimeout(true);
                            playTone(16);
                            applyEffect(18, 8, 100);
                            hopD = 0;
                            // gearC grows by one each time the mode starts, at most five times as
                            // counted by gearRaises.
                            if (gearRaises < 5) {
                                ++gearC;
                                ++gearRaises;
                            }

                            bonus = 0;
                            // alarm 4 and flags[15] mark the mode, so case 12 can later clean it
                            // up and return to mode 0.
                            alarm = 4;
                            gameMode = 4;
                            endRound();
                            setSlot(46, 1);
                            toggleGroup(1, false);
                            showText(text(155), true, false);
                            queueLine(text(136), false, false, false, true);
                            markSpot(posX[0] + 32 >> 6, posY[0] + 32 >> 6, (byte) 1);
                            setTurn(-1);
                            prepareScene();
                            resetCells();
                            if (flags[28]) {
                                setSlot(9, 0);
                            }

                            playAnim(1, true);
                            playAnim(2, true);
                            playAnim(7, true);
                            setSlot(46, 3);

                            for (int slot = 0; slot < 4; ++slot) {
                                buttonDown2[slot] = false;
                            }

                            // Starts the new mode with hopD at 4; the 0 assigned above does not
                            // survive.
                            hopD = 4;
                            setTiming(0, 30000, 0);
                            idleLimit = 5000L;
                            flags[15] = true;
                            setScene(11);
                        }
                        break;
                    case 9:
                        collectBonus();
                        updateStats();
                        if (!flags[24]) {
                            // Example: bountyValue 10000 and cameraDir 4 give 40000. Once
                            // cameraDir is 8, flags[24] is set and later hits pay a flat 1000000
                            // bonus instead of multiplying.
                            bountyValue *= cameraDir;
                            if (cameraDir == 8) {
                                flags[24] = true;
                            }

                            showTitle("#C" + text(95) + " " + cameraDir, true);
                        } else {
                            addBonus(1000000, false);
                            showTitle("#C" + text(94), true);
                            showNumber(String.valueOf(1000000), false, 1);
                        }

                        if (cameraDir == 8) {
                            setSlot(22, 0);
                            setSlot(21, 0);
                        }

                        // cameraDir 8 lights slots 22, 21 and 20, cameraDir 4 lights slot 21, and
                        // any other value lights slot 20.
                        setSlot(cameraDir == 8 ? 20 : (cameraDir == 4 ? 21 : 20), 0);
                        flags[14] = true;
                        setSlotTimed(6, 1, 100);
                        break;
                    case 10:
                        addBonus(50000, false);
                        showText("#C<1" + text(94) + "> " + 50000, true, true);
                        updateStats();
                    }

                    refreshHud();
                    refreshScore();
                    break;
                case 1:
                    ++timesDone;
                    // Hits 1 to 3 pay 150000 and start round timesDone. The fourth hit pays
                    // 5000000 and doubles the bounty. timesDone is not reset here.
                    if (timesDone < 4) {
                        awardPoints(150000L, false);
                        startRound(timesDone);
                        if (!groupActive[4] && !groupActive[23]) {
                            playAnim(27, false);
                        }
                    } else {
                        nextLevel();
                        bountyValue *= 2;
                        flags[21] = true;
                        showTitle("#C" + text(141), true);
                        showNotice(text(148), false, 1);
                        if (!groupActive[4] && !groupActive[23]) {
                            flags[1] = true;
                            playAnim(26, false);
                        }

                        applyEffect(11, 1, 33);
                        awardPoints(5000000L, false);
                    }
                    break;
                case 2:
                case 6:
                case 7:
                default:
                    break;
                case 3:
                    awardPoints(3000000L, false);
                    drawBanner(2, 66, 8746597);
                    showNotice("#C_ " + text(79) + " _", true, 2);
                    flags[27] = true;
                    applyEffect(11, 1, 100);
                    break;
                case 4:
                    setSlot(46, 1);
                    giveReward(2000000, 2);
                    break;
                case 5:
                    queueMessage(text(163), true, false, false, false, true);
                    drawBanner(1, 66, 16777215);
                    break;
                case 8:
                    showGameOver();
                    break;
                case 9:
                    addBonus(75000, true);
                    // A zero battleCount counts as 1, so the score is never 0.
                    addScore((long) (75000 * (battleCount > 0 ? battleCount : (byte) 1)));
                    showMultiplier("75000", "" + helpShown, "x", true, true);
                }
                break;
            case 61:
            case 62:
                switch(gameMode) {
                case 0:
                case 1:
                case 4:
                case 8:
                case 9:
                case 10:
                    // advanceMode runs for 61 only while flags[36] is clear, and for 62 only while
                    // flags[37] is clear.
                    if (!flags[36] && cmd == 61) {
                        advanceMode(cmd);
                    }

                    if (!flags[37] && cmd == 62) {
                        advanceMode(cmd);
                    }

                    // Completion needs both flags and any hudVisible except 16. It is checked
                    // again on every later hit while both stay set.
                    if (flags[36] && flags[37] && hudVisible != 16) {
                        switch(gameMode) {
                        case 0:
                        case 8:
                        case 10:
                            fillScreen((byte) 16);
                            break;
                        case 1:
                            awardPoints(1000000L, false);
                            if (!groupActive[26] && !groupActive[4] && !groupActive[23]) {
                                unlockSlot(29);
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        default:
                            break;
                        case 9:
                            collectLaneBonus();
                            flashScreen(true, 1);
                            drawBanner(1, 66, 16777215);
                            addScore(1000000L);
                            setDrawRegion(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                        }
                    }

                    refreshHud();
                    break;
                case 2:
                case 3:
                case 6:
                case 7:
                default:
                    break;
                case 5:
                    giveItem(8);
                    setSlot(33, 1);
                    setSlot(34, 1);
                    setSlot(cmd == 61 ? 33 : 34, 6);
                    addBalance(250000);
                    // Stores the raw id 61 or 62, not a 0-based column like orders[0] and
                    // orders[2].
                    orders[1] = (byte) cmd;
                    addScore(250000L);
                }
            }
        }

        // flags[27] is set by the mode-3 payouts of commands 37, 43, 54, 56 and 60. The update
        // runs once per batch, after all events, and the flag is not cleared here.
        if (flags[27]) {
            updateBonusStage(true);
        }

        // Marks the queue empty; the entries stay in the array but are overwritten by the next
        // events.
        commandCount = 0;
    }
}
