/*
 * Runs the per-frame timing and top HUD drawing of a MIDP Canvas game on a 176x220 screen.
 * updateFrame turns wall-clock time into a capped, slowed frame delta, advances the game clock
 * nowTime and hands control to the menu, play or scene updater chosen by gameMode. drawScreen then
 * repaints the 27-pixel HUD strip according to mainLevel. Each level's setup runs only when
 * forceRedraw is set or mainLevel differs from lastMainLevel, while hudTimer, bonusTimer and
 * rankTimer advance by gameTimer on every pass. All state is static and shared with the drawing
 * helpers, which draw through rGraphics and leave its clip changed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * When set, drawScreen repeats the setup of the current mainLevel as if it had just been
     * entered, then clears the flag at the end of that pass.
     */
    static boolean forceRedraw;
    /**
     * Numbered switches shared across the game: 53 is cleared around text drawing, 59 forces a
     * countdown repaint, 60 forces levels 1 and 6 to redraw, 80 and 101 track bonus setup, 57
     * marks the idle hint as shown, and 114 lasts one frame.
     */
    static boolean[] flags = new boolean[116];
    static long savedTime;
    static byte modeIndex;
    static int cycleCount;
    static int cursorIndex;
    /**
     * Scaled frame delta in milliseconds, always between 1 and 74 after updateFrame; every timer
     * in drawScreen advances by it.
     */
    static int gameTimer;
    /**
     * The same delta in 12-bit fixed-point seconds, where 4096 means one second.
     */
    static int gameTimerFixed;
    /**
     * Countdown bar state for mainLevel 13; lastSecond holds the last whole second drawn, so the
     * countdown levels repaint only when it changes.
     */
    static long barDuration = 0L;
    static int barPosition;
    static int barStep;
    static int lastSecond;
    static int selectedItem = 0;
    /**
     * -1 marks that no frame has been timed yet, so the first updateFrame measures a zero delta
     * instead of the time since the epoch.
     */
    static long lastFrameTime = -1L;
    static Sprite spriteDigits = new Sprite();
    static Sprite barSprite = new Sprite();
    static Sprite fxAnim = new Sprite();
    static long currentTime;
    String statusTitle;
    String statusText;
    static int overlayLevel = 0;
    static int cursorX;
    static int cursorY;
    static int frameIndex = 0;
    /**
     * Idle HUD time in milliseconds for the low levels; it wraps at 8000, and a nonzero value
     * stops the full score redraw unless the score changed.
     */
    static int hudTimer = 0;
    static int difficulty = 1;
    static int currentPlayer = 1;
    static long bonusStartTime = 0L;
    static int bonusTimer = 0;
    static long blinkTime;
    static byte gameState;
    static int combo;
    static int bonusFrame;
    static byte playerSlot;
    static byte itemCount;
    static int hitCount;
    static int bonusValue;
    static byte menuPhase;
    static byte playPhase;
    static byte scenePhase;
    static byte effectPhase = 0;
    static byte effectStep;
    static byte soundPhase = 0;
    static byte energy = 0;
    static byte energyBars = 0;
    static byte effectMode;
    static byte overlayPhase = 0;
    static long remainingTime;
    /**
     * Indexed by currentPlayer - 1, so currentPlayer must be 1 or 2 when level 18 reads it.
     */
    static byte[] playerTypes = {-1, -1};
    static String rightLabel;
    static String leftLabel;
    static long shownScore;
    static int mainLevel;
    /**
     * Written only at the end of drawScreen, so comparing it with mainLevel tells a case whether
     * this is the first pass since the level changed.
     */
    static int lastMainLevel;
    static int rankTimer = 0;
    static int rankMode = 1;
    static long score = 0L;
    static int lineCount = 5;
    static byte[][] stringTable;
    /**
     * Ranges from 0 to 99; drawMenuItem divides it by 33 to pick one of four value strings.
     */
    static int volume = 99;
    static int scrollX;
    static int scrollY;
    static int gameMode;
    /**
     * Game clock that gains only the scaled deltas, so it runs slower than wall time and never
     * jumps more than 74 ms in a frame.
     */
    static long nowTime;
    /**
     * Every drawing helper draws through this shared Graphics and changes its clip, so it must be
     * set before any of them runs.
     */
    static Graphics rGraphics;
    static boolean soundEnabled;

    private void updateFrame() {
        currentTime = System.currentTimeMillis();
        // On the first frame both clocks start at the current time, so the delta below is zero and
        // is then raised to the 1 ms floor.
        if (lastFrameTime == -1L) {
            lastFrameTime = currentTime;
            nowTime = currentTime;
        }
        // frame delta in milliseconds, capped and slightly slowed down
        gameTimer = (int) (currentTime - lastFrameTime);
        // Example: 100 ms elapsed is cut to 83, scaled to 83 * 90 / 100 = 74, and gameTimerFixed
        // becomes (74 << 12) / 1000 = 303.
        if (gameTimer > 83) {
            gameTimer = 83;
        }
        gameTimer = gameTimer * 90 / 100;
        // A zero delta, as on the first frame or on two frames within the same millisecond,
        // becomes 1 so that timers always move.
        if (gameTimer < 1) {
            gameTimer = 1;
        }
        // Shifting left by 12 before dividing keeps the fraction, giving the delta in seconds
        // scaled by 4096.
        gameTimerFixed = (gameTimer << 12) / 1000;
        // lastFrameTime takes the real time while nowTime gains only the scaled delta, so the two
        // clocks drift apart.
        lastFrameTime = currentTime;
        nowTime += (long) gameTimer;
        // gameMode selects which updater runs; values not listed, such as 7 to 9, run none, and
        // only the timing above advances.
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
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
            case 31:
            case 32:
            case 36:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 119:
            case 121:
            case 124:
            case 125:
            case 126:
                updateMenus();
                break;
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 104:
            case 105:
            case 106:
            case 107:
            case 116:
            case 117:
            case 118:
            case 120:
            case 122:
            case 123:
            case 127:
            case 128:
            case 129:
                updatePlay();
                break;
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 103:
            case 108:
            case 109:
                updateScenes();
                break;
            default:
                break;
        }
        // Cleared after the updater has run, so flags[114] stays set for at most one frame.
        flags[114] = false;
    }

    /**
     * Draws text in the left half of the bottom strip through drawLabel.
     */
    private static void showTopMessage(String text) {
        drawLabel(text, true);
    }

    /**
     * Clears one half of the 5-pixel strip at y 215 and draws text there; the clip limits the
     * full-width fill to x 0 to 57 for the left half and x 58 to 175 for the right, and the text
     * must not be null.
     */
    private static void drawLabel(String text, boolean left) {
        // skip redrawing a label that is already shown
        if (gameMode == 49) {
            if (left && text.equals(leftLabel)) {
                return;
            }
            if (!left && text.equals(rightLabel)) {
                return;
            }
        }
        // flags[53] is held false only while this label is drawn and is then restored, so the
        // caller's value survives.
        boolean savedFlag = flags[53];
        flags[53] = false;
        if (left) {
            rGraphics.setColor(0);
            rGraphics.setClip(0, 0, 58, 220);
            rGraphics.fillRect(0, 215, 176, 5);
            leftLabel = text;
        } else {
            rGraphics.setColor(0);
            rGraphics.setClip(58, 0, 118, 220);
            rGraphics.fillRect(0, 215, 176, 5);
            rightLabel = text;
        }
        if (left) {
            drawString(text, 2, 5, 5, 215, 20);
        } else {
            drawString(text, 2, 5, 171, 215, 24);
        }
        flags[53] = savedFlag;
    }

    /**
     * Blanks the top 51 rows and lays stripes on rows 2 to 48, leaving the clip on that band.
     */
    private static void clearTopBar() {
        rGraphics.setColor(0);
        clipFullScreen();
        rGraphics.fillRect(0, 0, 176, 51);
        fillStripes(0, 2, 176, 49);
    }

    /**
     * Uses drawHudBackground's dark red style.
     */
    private static void clearHud() {
        drawHudBackground(-1);
    }

    /**
     * Blacks out the HUD strip and draws 12 one-pixel lines at y 2, 4 and on up to 24, from x 2 to
     * 173: style -1 draws them in 0x600000, 0 in yellow and any other value in orange. The clip
     * stays on the strip.
     */
    private static void drawHudBackground(int style) {
        rGraphics.setClip(0, 0, 176, 27);
        rGraphics.setColor(0);
        rGraphics.fillRect(0, 0, 176, 27);
        if (style == -1) {
            rGraphics.setColor(6291456);
        } else if (style == 0) {
            rGraphics.setColor(16776960);
        } else {
            rGraphics.setColor(16560684);
        }
        for (int line = 0; line < 12; line++) {
            rGraphics.fillRect(2, 2 + line * 2, 172, 1);
        }
    }

    /**
     * Takes two corners, not a size: it clips to and blacks out x1 to x2-1 by y1 to y2-1, then
     * draws a line on every second row from y1. Example: (0, 2, 176, 49) draws 24 lines, at y 2
     * through 48. The clip is left on this rectangle.
     */
    private static void fillStripes(int x1, int y1, int x2, int y2) {
        int width = x2 - x1;
        int height = y2 - y1;
        rGraphics.setClip(x1, y1, width, height);
        rGraphics.setColor(0);
        rGraphics.fillRect(x1, y1, width, height);
        rGraphics.setColor(6291456);
        for (int y = y1; y < y2; y += 2) {
            rGraphics.drawLine(x1, y, x2, y);
        }
    }

    /**
     * Draws one list row's stripes without clearing or clipping; the band starts at top + row *
     * rowHeight. Example: top 60, row 2, rowHeight 20 and height 10 give lines at y 100, 102 and
     * on up to 108, in 0xFF600D when highlighted and dark red otherwise.
     */
    private static void drawStripedBand(int x1, int x2, int top, int row, int height, int rowHeight, boolean highlighted) {
        int start = top + row * rowHeight;
        int end = start + height;
        if (highlighted) {
            rGraphics.setColor(16736269);
        } else {
            rGraphics.setColor(6291456);
        }
        for (int y = start; y < end; y += 2) {
            rGraphics.drawLine(x1, y, x2, y);
        }
    }

    /**
     * Clears rows 55 to 175, stripes the inner area and draws frame 0 of animation 11 at (0, 59);
     * because fillStripes narrows the clip to x 2 to 173 and y 57 to 173, the sprite is cut to
     * that area.
     */
    private static void drawBottomPanel() {
        rGraphics.setColor(0);
        rGraphics.setClip(0, 55, 176, 121);
        rGraphics.fillRect(0, 55, 176, 121);
        fillStripes(2, 57, 174, 174);
        spriteDigits.setAnimation(11);
        spriteDigits.layer = 12;
        spriteDigits.setFrame(0);
        spriteDigits.draw(0, 59);
    }

    /**
     * Rows sit 20 pixels apart from y 71. Items 1 and 2 are settings rows, with a label at x 20, a
     * value at x 131 and arrows at x 111 and 148. Any other item is a single label at x 88. The
     * selected item uses style 5; other items use 7 for the label and 6 for the value.
     */
    private static void drawMenuItem(int item) {
        int anchor;
        int x;
        if (item != 1 && item != 2) {
            anchor = 17;
            x = 88;
        } else {
            anchor = 20;
            x = 20;
        }
        int style = item == selectedItem ? 5 : 7;
        clipFullScreen();
        drawBytes(stringTable[3 + item], 0, style, x, 71 + item * 20, anchor);
        int valueIndex;
        switch (item) {
            case 1:
                // Maps volume onto four entries: 0 to 32 gives 8, 33 to 65 gives 9, 66 to 98 gives
                // 10 and 99 gives 11.
                valueIndex = 8 + volume / 33;
                break;
            case 2:
                // Sound on reads entry 13 and sound off reads entry 14.
                valueIndex = 13 + (soundEnabled ? 0 : 1);
                break;
            default:
                // Other items have no value, so the method returns after the label.
                return;
        }
        if (style != 5) {
            style = 6;
        }
        clipFullScreen();
        drawBytes(stringTable[valueIndex], 0, style, 131, 71 + item * 20, 17);
        // arrows around the value
        spriteDigits.drawFrame(111, 71 + item * 20, 2, 3, item == selectedItem ? 30 : 32, 0);
        spriteDigits.drawFrame(148, 71 + item * 20, 2, 3, item == selectedItem ? 31 : 33, 0);
    }

    /**
     * Level 10 calls this just before setState(8); it prepares the fxAnim animation that level 8
     * draws.
     */
    private static void initMenuSprites() {
        fxAnim.setAnimation(2);
        fxAnim.layer = 3;
        fxAnim.setFrame(37);
    }

    /**
     * Nothing is drawn while overlayLevel is 2 or more. Most cases run their setup only on a
     * forced redraw or on the first pass after mainLevel changes, and what they draw then stays on
     * screen.
     */
    private void drawScreen() {
        if (overlayLevel >= 2) {
            return;
        }
        switch (mainLevel) {
            case 0:
                // A forced redraw of level 0 resets rankMode and the idle timer and lets the bonus
                // setup run again.
                if (forceRedraw) {
                    rankMode = 0;
                    hudTimer = 0;
                    flags[101] = false;
                }
                break;
            case 1:
                // flags[60] is a third redraw trigger for levels 1 and 6 and is cleared once used.
                if (!flags[60] && !forceRedraw && lastMainLevel == mainLevel) {
                    break;
                }
                flags[60] = false;
                clearHud();
                loadScript("/VIDEO_BASIC2.pak", 0);
                hudTimer = -1;
                startScript(38, 2, 2, 2, 1, 2, 2);
                restartScript();
                break;
            case 6:
                if (!flags[60] && !forceRedraw && lastMainLevel == mainLevel) {
                    break;
                }
                flags[60] = false;
                clearHud();
                loadScript("/VIDEO_BASIC2.pak", 0);
                startScript(32, 2, 2, 2, 1, 2, 2);
                restartScript();
                break;
            case 7:
                if (!forceRedraw && lastMainLevel == mainLevel) {
                    break;
                }
                clearHud();
                loadScript("/VIDEO_BASIC2.pak", 0);
                startScript(50, 2, 2, 2, 1, 2, 2);
                restartScript();
                break;
            case 8:
                // A forced redraw during a running bonus clears flags[101] so that the setup below
                // restarts the bonus.
                if (forceRedraw && bonusFrame >= 0) {
                    flags[101] = false;
                }
                // The marker at (144 - scrollX, 299 - scrollY) shows during the first 501 ms of
                // each game-clock second, so it blinks once a second.
                blinkTime = nowTime;
                if (blinkTime % 1000L <= 500L) {
                    spriteDigits.drawFrame(143 - scrollX + 1, 270 - scrollY + 27 + 2, 2, 3, 20, 0);
                }
                // One-time setup: it records when the bonus began and sets bonusFrame to -1, so
                // the first step below yields 0.
                if (!flags[101]) {
                    flags[101] = true;
                    bonusStartTime = nowTime;
                    flags[80] = false;
                    bonusFrame = -1;
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    hudTimer = -1;
                    startScript(88, 2, 2, 2, 1, 2, 2);
                }
                // Java precedence makes this (elapsed >= 50 && difficulty == 1) || difficulty !=
                // 1: on difficulty 1 drawing waits 50 ms of game time, on any other difficulty it
                // starts at once.
                if (nowTime - bonusStartTime >= 50L && difficulty == 1 || difficulty != 1) {
                    // The first eligible pass clears the HUD and restarts the script; later passes
                    // restripe rows 0 to 7 and step bonusFrame through 0 to 19, one step per pass.
                    if (!flags[80]) {
                        clearHud();
                        restartScript();
                        flags[80] = true;
                    } else {
                        fillStripes(2, 0, 173, 8);
                        rGraphics.setClip(0, 0, 176, 10);
                        bonusFrame = (bonusFrame + 1) % 20;
                        fxAnim.drawAnimation(0, 0, true, false);
                    }
                    rGraphics.setColor(0);
                    clipFullScreen();
                    rGraphics.drawLine(0, 0, 176, 0);
                }
                break;
            case 9:
                // After 2000 ms the bonus ends: frames 18 and 19 pay 1,000,000 with a shake and a
                // flash, frames 0 to 5 pay nothing and show string 130, and other frames add
                // (bonusFrame - 6) * 10000, so frame 10 adds 40000.
                if (bonusTimer >= 2000) {
                    setState(0);
                    if (bonusFrame != 18 && bonusFrame != 19) {
                        if (bonusFrame >= 0 && bonusFrame <= 5) {
                            flags[53] = false;
                            showLine("#C<1" + stringAt(130) + ">", true, 1);
                        } else {
                            flags[53] = false;
                            addScore((long) ((bonusFrame - 6) * 10000));
                            showLine("#C<1" + stringAt(131) + ">\n#C"
                                    + String.valueOf((bonusFrame - 5) * 10000), true, 1);
                        }
                    } else {
                        addScore(1000000L);
                        showCenterMessage("#C<1" + stringAt(132) + ">\n#C" + String.valueOf(1000000), true);
                        shakeFor(3, 3, 500);
                        flashBar(1, 66, 16777215);
                    }
                } else {
                    // A forced redraw reloads and restarts script 88 so that the HUD beneath is
                    // repainted.
                    if (forceRedraw) {
                        loadScript("/VIDEO_BASIC2.pak", 0);
                        startScript(88, 2, 2, 2, 1, 2, 2);
                        clearHud();
                        restartScript();
                    }
                    // Odd frames drop to even ones, so 13 becomes 12, and bonusFrame / 2 then
                    // selects a sub-frame from 0 to 9.
                    if (bonusFrame % 2 != 0) {
                        bonusFrame--;
                    }
                    // blinking bonus animation
                    if (bonusTimer % 100 <= 50) {
                        // Within each 100 ms, the first 51 ms show blank stripes and the rest show
                        // the chosen frame.
                        fillStripes(0, 0, 176, 8);
                    } else {
                        rGraphics.setClip(0, 0, 176, 30);
                        fxAnim.drawFrame(0, 0, 2, 3, 37, bonusFrame / 2);
                    }
                }
                // bonusTimer grows on every pass, including the pass that ends the bonus; nothing
                // here resets it.
                bonusTimer += gameTimer;
                break;
            case 10:
                {
                    flags[93] = false;
                    // The rank row is used when flags[78] is set and difficulty is not 1.
                    boolean rankOnly = flags[78] && difficulty != 1;
                    // The screen stays while rankTimer is below a limit: 2000 ms for the rank row,
                    // 2010 ms when rankMode is 0 and only 10 ms when rankMode is 1.
                    if (rankOnly && rankTimer < 2000 || !rankOnly && rankTimer < 2000 * (1 - rankMode) + 10) {
                        if (lastMainLevel != mainLevel || forceRedraw) {
                            flags[101] = false;
                            if (rankOnly) {
                                // Only this path resets rankTimer on entry.
                                rankTimer = 0;
                                clearHud();
                                drawRankRow(2, currentPlayer);
                            } else if (rankMode == 0) {
                                clearHud();
                                // The title appends combo to string 195; the text is string 197
                                // for slot 0 and 196 otherwise, and showStatus receives the slot
                                // plus one.
                                statusTitle = new String(stringTable[195]) + " " + String.valueOf(combo);
                                if (playerSlot == 0) {
                                    statusText = new String(stringTable[197]);
                                } else {
                                    statusText = new String(stringTable[196]);
                                }
                                showStatus(playerSlot + 1, statusText, statusTitle);
                            }
                        }
                    } else if (!flags[50] && !flags[3]) {
                        // Afterwards, if flags[50] and flags[3] are both clear, the game moves to
                        // state 8 with the bonus sprite prepared and sound 3 queued; otherwise it
                        // returns to state 0.
                        setState(8);
                        initMenuSprites();
                        queueSound(3, 1, 100);
                    } else {
                        setState(0);
                    }
                    // Advances on every pass of level 10, including the pass that changes state.
                    rankTimer += gameTimer;
                    break;
                }
            case 11:
                {
                    if (!forceRedraw && lastMainLevel == mainLevel) {
                        break;
                    }
                    clearHud();
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    hudTimer = 0;
                    startScript(44, -11, 2, 2, 1, 2, 2);
                    restartScript();
                    clipFullScreen();
                    flags[53] = false;
                    // Shows the item count, string 216 when there is more than one item and 217
                    // otherwise, and the hit count.
                    drawString(String.valueOf(itemCount), 0, 5, 27, 11, 6);
                    drawBytes(stringTable[itemCount > 1 ? 216 : 217], 0, 6, 95, 9, 3);
                    drawString(String.valueOf(hitCount), 0, 6, 89, 23, 3);
                    // The remaining seconds become two sprite digits: 37500 ms gives 37, so tens 3
                    // and ones 7 are drawn as frames 8 and 12.
                    long seconds = remainingTime / 1000L;
                    int ones = (int) (seconds % 10L);
                    int tens = (int) (seconds / 10L);
                    spriteDigits.drawFrame(151, 4, 2, 3, 5 + tens, 0);
                    spriteDigits.drawFrame(163, 4, 2, 3, 5 + ones, 0);
                    break;
                }
            case 12:
                if (!forceRedraw && lastMainLevel == mainLevel) {
                    break;
                }
                hudTimer = 0;
                clearHud();
                break;
            case 13:
                if (lastMainLevel != mainLevel) {
                    // On entry the bar is set for 15 seconds: barStep = (61440 / 15) >> 10 = 4096
                    // >> 10 = 4 pixels per second.
                    barDuration = 15000L;
                    barStep = (int) (61440L / (barDuration / 1000L) >> 10);
                    barPosition = 0;
                    hudTimer = 0;
                    // Starting lastSecond at 30 makes the first pass draw, unless exactly 30
                    // seconds remain.
                    lastSecond = 30;
                }
                // Repaints only when the whole second changes or flags[59] asks for it; a
                // remainingTime of 0 never repaints.
                if (remainingTime != 0L && (lastSecond != (int) (remainingTime / 1000L) || flags[59])) {
                    flags[53] = false;
                    lastSecond = (int) (remainingTime / 1000L);
                    barPosition += barStep;
                    // flags[61] turns on once the bar has moved (15000 - 5000) / 1000 * 4 = 40
                    // pixels, which is ten steps.
                    flags[61] = barPosition >= (barDuration - 5000L) / 1000L * barStep;
                    flags[59] = false;
                    clearHud();
                    barSprite.setFrame(1);
                    barSprite.draw(-32 + barPosition, 2);
                    barSprite.setFrame(0);
                    barSprite.draw(100, 2);
                    // Below 10 seconds a leading zero is added, so 7000 ms reads 07.
                    drawString(remainingTime >= 10000L ? String.valueOf((int) (remainingTime / 1000L))
                            : "0" + String.valueOf((int) (remainingTime / 1000L)), 0,
                            7, 160, 23, 3);
                }
                // finishBar runs once barPosition reaches 60, after 15 steps, and is called again
                // on every later pass.
                if (-32 + barPosition >= 28) {
                    finishBar();
                }
                break;
            case 15:
                if (lastMainLevel != mainLevel) {
                    hudTimer = 0;
                    clipFullScreen();
                    lastSecond = 30;
                }
                if (remainingTime != 0L && (lastSecond != (int) (remainingTime / 1000L) || flags[59])) {
                    clearHud();
                    flags[53] = false;
                    lastSecond = (int) (remainingTime / 1000L);
                    flags[59] = false;
                    // energy gauge frame
                    rGraphics.setColor(16776960);
                    rGraphics.drawRect(13, 4, 122, 18);
                    rGraphics.fillRect(136, 10, 2, 7);
                    // At most 15 cells are drawn, 8 pixels apart from x 15, so the last one ends
                    // at x 133 inside the outline that runs from 13 to 135; a zero or negative
                    // energy draws no cells.
                    energyBars = energy <= 15 ? energy : (byte) 15;
                    for (int bar = 0; bar < energyBars; bar++) {
                        rGraphics.setColor(16560684);
                        rGraphics.fillRect(15 + bar * 8, 6, 7, 7);
                        rGraphics.setColor(13139968);
                        rGraphics.fillRect(15 + bar * 8, 13, 7, 8);
                    }
                    rGraphics.setColor(0);
                    // Black lines on every other row from y 5 to 21 cut the cells and outline into
                    // stripes across the full width.
                    for (int y = 5; y < 23; y += 2) {
                        rGraphics.drawLine(0, y, 176, y);
                    }
                    // Negative time is clamped to 0, and this level uses the second digit set,
                    // frames 15 and up.
                    int seconds = (int) (remainingTime / 1000L);
                    int ones = seconds % 10;
                    if (ones < 0) {
                        ones = 0;
                    }
                    int tens = seconds / 10;
                    if (tens < 0) {
                        tens = 0;
                    }
                    spriteDigits.drawFrame(145, 4, 2, 3, 15 + tens, 0);
                    spriteDigits.drawFrame(161, 4, 2, 3, 15 + ones, 0);
                }
                break;
            case 16:
                // Keeps the idle timer at 0 for as long as this level lasts.
                hudTimer = 0;
                break;
            case 17:
                {
                    if (!forceRedraw && lastMainLevel == mainLevel) {
                        break;
                    }
                    flags[53] = false;
                    clearHud();
                    hudTimer = -1;
                    rGraphics.setClip(0, 0, 176, 220);
                    drawTopFrame();
                    drawBytes(stringTable[207], 0, 6, 90, 16, 3);
                    // The same remaining seconds are drawn at both x 17 and x 162.
                    drawString(String.valueOf((int) (remainingTime / 1000L)), 0, 6, 17, 15, 3);
                    drawString(String.valueOf((int) (remainingTime / 1000L)), 0, 6, 162, 15, 3);
                    break;
                }
            case 18:
                // Nothing is drawn unless the current player's type is 6.
                if (playerTypes[currentPlayer - 1] != 6) {
                    break;
                }
                if (forceRedraw || lastMainLevel != mainLevel) {
                    hudTimer = 0;
                    // lastSecond resets to 21 so that the first pass repaints, unless exactly 21
                    // seconds remain.
                    lastSecond = 21;
                }
                if (remainingTime != 0L && (lastSecond != (int) (remainingTime / 1000L) || flags[59])) {
                    flags[53] = false;
                    flags[59] = false;
                    clearHud();
                    drawBytes(stringTable[215], 0, 5, 88, 16, 3);
                    long seconds = remainingTime / 1000L;
                    // The count shows at most 20 and is drawn on both sides of the strip.
                    if (seconds > 20L) {
                        seconds = 20L;
                    }
                    int ones = (int) (seconds % 10L);
                    int tens = (int) (seconds / 10L);
                    spriteDigits.drawFrame(145, 4, 2, 3, 5 + tens, 0);
                    spriteDigits.drawFrame(157, 4, 2, 3, 5 + ones, 0);
                    spriteDigits.drawFrame(7, 4, 2, 3, 5 + tens, 0);
                    spriteDigits.drawFrame(19, 4, 2, 3, 5 + ones, 0);
                }
                break;
            case 19:
                {
                    if (!forceRedraw && lastMainLevel == mainLevel) {
                        break;
                    }
                    flags[53] = false;
                    flags[60] = false;
                    clearHud();
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    hudTimer = -1;
                    startScript(38, 2, 2, 2, 1, 2, 2);
                    restartScript();
                    drawBytes(stringTable[220], 0, 6, 97, 2, 17);
                    long seconds = remainingTime / 1000L;
                    int ones = (int) (seconds % 10L);
                    int tens = (int) (seconds / 10L);
                    // Tens are clamped to 0 to 9 and ones to at least 0, so the digit frames stay
                    // within 5 to 14.
                    if (tens < 0) {
                        tens = 0;
                    }
                    if (tens > 9) {
                        tens = 9;
                    }
                    if (ones < 0) {
                        ones = 0;
                    }
                    spriteDigits.drawFrame(148, 4, 2, 3, 5 + tens, 0);
                    spriteDigits.drawFrame(160, 4, 2, 3, 5 + ones, 0);
                    break;
                }
            default:
                break;
        }
        clipFullScreen();
        // The score area is kept only for mainLevel 6 and below.
        if (mainLevel <= 6) {
            // In active states the score is redrawn only when it changed or a redraw is forced.
            // States 0 and 8 (state 8 only outside level 6) use an idle cycle instead: the score
            // shows at hudTimer 0, the hint shows at 4000 ms, and at 8000 ms the timer wraps so
            // the score returns.
            if (gameState != 0 && (gameState != 8 || mainLevel == 6)) {
                if (score != shownScore || forceRedraw) {
                    shownScore = score;
                    drawScore(score);
                }
            } else {
                if (hudTimer != 0 && score == shownScore && !forceRedraw) {
                    // after a while without score changes show the bonus hint
                    if (hudTimer >= 4000 && score == shownScore && !flags[57]) {
                        clearHud();
                        flags[53] = false;
                        showPopupText(new String(stringTable[104]) + "\n" + "#C" + String.valueOf(bonusValue));
                        flags[57] = true;
                    }
                } else {
                    clearHud();
                    shownScore = score;
                    drawScore(score);
                    // Level 0 also shows the player slot as a digit frame in the top-left corner.
                    if (mainLevel == 0) {
                        clipFullScreen();
                        spriteDigits.drawFrame(0, 0, 2, 3, playerSlot + 1, 0);
                    }
                    flags[57] = false;
                }
                hudTimer += gameTimer;
                if (hudTimer >= 8000) {
                    hudTimer = 0;
                }
            }
        }
        // Must run after the switch: the entry tests above rely on lastMainLevel still holding the
        // level of the previous pass.
        lastMainLevel = mainLevel;
        if (forceRedraw) {
            forceRedraw = false;
        }
    }

    /**
     * Uses the main digit set with no offset, so the first slot is at x 36.
     */
    private void drawScore(long value) {
        drawDigits(value, true, 0);
    }

    /**
     * Draws up to ten digits in fixed slots 12 pixels apart from x = 36 - offset, adding a 6-pixel
     * gap after the billions, millions and thousands places. Example: 1234567 leaves three slots
     * empty, then draws 1, a separator, 234, a separator and 567.
     */
    private static void drawDigits(long value, boolean mainDigits, int offset) {
        rGraphics.setClip(0, 0, 176, 27);
        long rest = value;
        int x = 36 - offset;
        int divisor = 1000000000;
        for (int digit = 0; digit < 10; digit++) {
            // rest has the higher places removed, so this quotient is the digit of the current
            // place.
            long digitValue = rest / divisor;
            // value >= divisor keeps zeros that follow a nonzero digit, such as the 0 in 1050, and
            // a value of 0 still shows one digit in the last slot.
            if (digitValue != 0L || value >= divisor || value == 0L && digit == 9) {
                if (mainDigits) {
                    // mainDigits selects frames 5 to 14; otherwise frames 15 to 24 are used.
                    spriteDigits.drawFrame(x, 4, 2, 3, 5 + (int) digitValue, 0);
                } else {
                    spriteDigits.drawFrame(x, 4, 2, 3, 15 + (int) digitValue, 0);
                }
                rest -= digitValue * divisor;
            }
            x += 12;
            // thousands separator
            if (digit == 0 || digit == 3 || digit == 6) {
                if (value >= divisor) {
                    spriteDigits.drawFrame(x, 4, 2, 3, 27, 0);
                }
                x += 6;
            }
            divisor /= 10;
        }
    }

    /**
     * Mode 1 draws string 106 for rank 1 and 105 otherwise, the rank digit at x 25, frame 33 to
     * the right while rank is below 4 and frame 32 to the left while it is above 1. Any other
     * mode, such as the 2 used by level 10, passes string 106 plus the rank and string 107 to
     * showStatus.
     */
    private void drawRankRow(int mode, int rank) {
        if (mode == 1) {
            drawBytes(stringTable[rank == 1 ? 106 : 105], 0, 5, 73, 10, 20);
            spriteDigits.drawFrame(25, 4, 2, 3, 15 + rank, 0);
            if (rank < 4) {
                spriteDigits.drawFrame(45, 10, 2, 3, 33, 0);
            }
            if (rank > 1) {
                spriteDigits.drawFrame(18, 10, 2, 3, 32, 0);
                return;
            }
        } else {
            String title = new String(stringTable[106]);
            String text = new String(stringTable[107]);
            showStatus(rank, title + " " + String.valueOf(rank), text);
        }
    }
}
