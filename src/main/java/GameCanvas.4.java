/*
 * Runs the game's front-end screens as a state machine. Each call to runState performs one tick of
 * the screen numbered by mode2. It reads key states from keyStates and event flags from keyFlags,
 * and draws through the shared static graphics. A case either writes mode2 itself and returns, or
 * sets the local next, which the single assignment after the switch stores. Most screens come in
 * pairs: a setup state that paints the static backdrop once, and a loop state that polls keys,
 * repaints and picks the next state. Nearly all state is static and shared, so the same fields
 * hold different meanings on different screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean ready;
    /**
     * Event flags in fixed slots. runState reads 111, 114 and 115 and sets 64 and 75. Slot 64
     * means the current menu must repaint its static parts on the next tick; the loop clears it
     * after drawing. When 114 is set, many loops fall back to their setup state.
     */
    static boolean[] keyFlags = new boolean[116];
    static long frameTime;
    static int counter;
    static int frameCount;
    /**
     * stringTable indices for the list in states 85 and 86. Entry 0 opens state 81 and entry 1 is
     * drawn as a heading. Every other entry has the form title#count, and the strings that
     * directly follow its index are the count sub-entries that state 85 steps through.
     */
    static short[] menuOffsets = {67, 31, 68, 70, 73, 76, 79, 81, 84, 87, 91, 94, 98, 102, 105, 113, 117, 120, 124, 128, 130, 133, 136, 144, 148};
    static int frameDelta;
    /**
     * Per-tick step scale in states 82 and 85, read as a fraction of 4096 by the shifts there.
     */
    static int count;
    /**
     * Text drawn in the scrolling list of state 26 in place of any tileIndex entry equal to 3.
     */
    static String label;
    static int ammo2;
    /**
     * Shared cursor. In loop states it is the highlighted row. In the multi-tick setups (13, 20,
     * 124) it is the step index. In states 28 to 32 it is 9 or 10, made negative to signal a back
     * choice.
     */
    static int colCursor = 0;
    /**
     * Millisecond deadline set when the logo starts; state 2 leaves only once the clock has passed
     * it.
     */
    static long elapsedTime;
    /**
     * Three numbers shown in state 23, read in reverse order so that index 2 appears on the top
     * row; state 3 allocates the array.
     */
    static long[] fileSizes = null;
    /**
     * Three names shown beside fileSizes in state 23, also read from index 2 down; state 3
     * allocates the array.
     */
    static String[] fileNames = null;
    /**
     * Twelve slots, allocated empty in state 3.
     */
    static Frame[] blocks;
    static Sprite spriteDigits = new Sprite();
    /**
     * Animated marker drawn on both sides of the highlighted row. States 13, 20 and 84 set its
     * sequence, repeat mode and delay before their menus appear.
     */
    static Sprite bombAnim = new Sprite();
    static Sprite bgAnim = new Sprite();
    static Sprite fxAnim = new Sprite();
    static int exitCode;
    static int charCount;
    /**
     * Reused scratch value: a 0..3 frame counter in states 23, 26 and 79, the view target in state
     * 82, and the sub-entry index in state 85.
     */
    static int cursorX;
    /**
     * Loop position for the dotted leader in state 79, the '#' position in state 85, and the '#'
     * position of each row in state 86.
     */
    static int charIndex;
    /**
     * Vertical scroll offset in state 26, and the '|' position in state 85.
     */
    static int tick;
    /**
     * Reused scratch value: the previous tileIndex value in state 26, the load step in state 32,
     * the row indent in state 79, and the horizontal scroll offset in state 85.
     */
    static int advance;
    /**
     * Scratch string shared across screens. State 86 leaves the selected title here, and state 85
     * then draws it as its heading.
     */
    String text;
    static int enemyCount;
    /**
     * First menuOffsets index shown in state 86's six-row window. It moves by one only when the
     * selection steps past an edge of the window.
     */
    static int mode = 0;
    /**
     * Row of the selection inside state 86's window, kept within 0..5; stepping past either end
     * shifts mode instead.
     */
    static int pendingAction = 0;
    /**
     * Edge marker for state 86: 1 after the list returns to its top, -1 after it scrolls down, and
     * 0 once the selection moves inside the window.
     */
    static int difficulty = 1;
    /**
     * Selected menuOffsets index in state 86. Moves to and from 0 jump by two, so the heading at
     * index 1 is never selected.
     */
    static int fadeTimer = 0;
    /**
     * Progress through the six-key sequence in state 15. It only moves forward; a wrong key leaves
     * it where it is.
     */
    static int blinkPhase = 0;
    /**
     * Set to 1 or 2 by the first two rows of the main menu before state 36.
     */
    static int difficulty2 = 1;
    static int currentPlayer = 1;
    static int score;
    static int ballY;
    static int cursor;
    static int messageTimer;
    static byte scrollMode;
    static byte scrollFlag;
    static int limitB;
    static int costA;
    static byte checkpointIndex;
    static byte animTick = 0;
    static int dotIndex;
    static int levelCount = 2;
    static int dirtyCount;
    static int alignX = 2;
    static int alignY = 5;
    static int bonus2;
    static int ballSpeed;
    static int paletteStep;
    static int blend;
    static int colorR;
    /**
     * Byte-encoded texts indexed by fixed numbers. They are drawn directly through drawBytes, or
     * turned into Strings with the platform default charset.
     */
    static byte[][] stringTable;
    /**
     * Slot 19 holds the splash image loaded in state 124 and drawn in state 125.
     */
    static Image[] images = null;
    int difficulty3;
    /**
     * Level shown and changed in state 21, in steps of 33 across 0, 33, 66 and 99.
     */
    static int volume = 99;
    /**
     * When this equals 3, state 13 does not start its song.
     */
    static int currentLevel = -1;
    /**
     * Loaded in state 6 and blinked over the scrolling row in state 15.
     */
    public static Image logoImage;
    public static boolean animating;
    /**
     * In state 15 this is a scroll offset that grows by one each tick and wraps to 0 at
     * screenHeight.
     */
    public static int screenWidth;
    /**
     * Period of the state 15 scroll, and the spacing between the two copies of the scrolling text.
     */
    public static int screenHeight;
    /**
     * Extra x offset added to the scrolling text while animating; state 6 sets it to 59.
     */
    public static int screenX;
    /**
     * Index into menuLabels used by states 16 and 17.
     */
    public static int screenY;
    /**
     * Set to -1 or 1 by left and right in states 16 and 17.
     */
    public static int backAlpha;
    /**
     * Four application properties. After state 6, each one that was null, equal to "no" in any
     * case, or only whitespace is replaced by an empty string.
     */
    public static String[] menuLabels;
    /**
     * View position that states 82 and 85 ease toward a target parsed from a string.
     */
    static int viewY;
    /**
     * The splash prompt is drawn only while this value modulo 10 is below 5.
     */
    static int blinkCounter;
    static boolean keysEnabled;
    /**
     * Current screen number. It starts at 0; -1 and any number without a case fall to default,
     * where nothing happens.
     */
    static int mode2;
    /**
     * Screen that states 27, 31 and 32 return to. The main menu sets it to 13 before opening rows
     * 4 and 5; state 31 picks other texts when it is 33.
     */
    static int prevLevel;
    /**
     * Set to 84 or 42 whenever mode2 becomes 120.
     */
    static int nextState;
    static Graphics graphics;
    /**
     * Flipped by left or right on row 1 of state 21.
     */
    static boolean soundOn;
    /**
     * Per-key states read by index. Most screens treat a negative entry as a press, while state 86
     * reacts only to an entry equal to 1.
     */
    static byte[] keyStates;

    // One tick of the screen state machine; mode2 selects the current screen.
    private void runState() {
        // Target for cases that end in break. Cases that return have already set mode2, or leave
        // it unchanged so the same state runs again.
        int next;
        switch (mode2) {
            case 0:
                // State 0 only advances, so loading starts on the next tick.
                mode2 = 1;
                return;
            case 1:
                // A negative result leaves mode2 at 1, so the load is tried again on every tick
                // until it succeeds.
                if (loadScript("/VIDEO_LOGO.pak", 0) < 0) {
                    return;
                }
                fillScreen(0);
                startScript(0, 0, 86, 2, 1, 2, 2);
                mode2 = 2;
                // The logo must run for at least three seconds before state 2 lets it end.
                elapsedTime = System.currentTimeMillis() + 3000;
                return;
            case 2:
                // keyFlags[114] restarts the logo from its load step.
                if (keyFlags[114]) {
                    mode2 = 1;
                    return;
                }
                if (keyFlags[115] && keysEnabled) {
                    restartScript();
                }
                // Both keyFlags[111] and the passed deadline are needed to leave the logo.
                if (keyFlags[111] && System.currentTimeMillis() > elapsedTime) {
                    mode2 = 3;
                    return;
                }
                return;
            case 3:
                // Fresh arrays replace any earlier ones, so passing through state 3 again discards
                // their old contents.
                if (fileSizes != null) {
                    fileSizes = null;
                }
                fileSizes = new long[3];
                if (fileNames != null) {
                    fileNames = null;
                }
                fileNames = new String[3];
                if (blocks != null) {
                    blocks = null;
                }
                blocks = new Frame[12];
                for (int i = 0; i < 12; i++) {
                    blocks[i] = null;
                }
                // State 119 only resets colCursor and moves on to state 4.
                mode2 = 119;
                return;
            case 4:
                fillScreen(0);
                loadPak("/SPRITE.pak", 3, 3, 0);
                startScript(6, 0, 78, 2, 1, 2, 2);
                colCursor = 0;
                mode2 = 5;
                return;
            case 5:
                // keyFlags[114] runs these calls first, asks for the logo pak again, and sends
                // mode2 back to 4 so the sprite pak is requested once more.
                if (keyFlags[114]) {
                    mode2 = 4;
                    resetLayout();
                    releaseGlyphData();
                    clearSlot(6);
                    showMessageAt(5);
                    showMessageAt(6);
                    showMessageAt(7);
                    showMessageAt(4);
                    showMessageAt(12);
                    clearSlot(2);
                    clearSlot(0);
                    showMessageAt(3);
                    loadScript("/VIDEO_LOGO.pak", 0);
                    return;
                }
                // A result of -1 moves on to state 6; any other value keeps state 5 polling.
                if (pollLoad() == -1) {
                    mode2 = 6;
                    return;
                }
                return;
            case 6:
                loadSprites(0);
                triggerShake(false);
                try {
                    // If the image cannot be created, the exception is ignored and logoImage keeps
                    // its old value.
                    logoImage = Image.createImage("/igaparts.png");
                } catch (Exception ex) {
                }
                screenX = 59;
                computeBonusLimit();
                try {
                    // getAppProperty reads the named attributes of the MIDlet. Any exception skips
                    // the remaining assignments.
                    menuLabels[0] = mmpinballMIDlet.instance.getAppProperty("URL-BBRK");
                    menuLabels[1] = mmpinballMIDlet.instance.getAppProperty("URL-NYN");
                    menuLabels[2] = mmpinballMIDlet.instance.getAppProperty("URL-MNBO");
                    menuLabels[3] = mmpinballMIDlet.instance.getAppProperty("URL-OPERATOR");
                } catch (Exception ex) {
                }
                for (int i = 0; i < 4; i++) {
                    // The cleanup guarantees that all four entries are non-null strings
                    // afterwards.
                    if (menuLabels[i] == null || menuLabels[i].toLowerCase().compareTo("no") == 0 || menuLabels[i].trim().compareTo("") == 0) {
                        menuLabels[i] = "";
                    }
                }
                mode2 = 10;
                return;
            case 10:
                mode2 = 11;
                // State 10 paints the sound prompt once; state 11 then waits for an answer.
                fillStripes(0, 0, 176, 220);
                startScript(0, 0, 54, 2, 1, 2, 2);
                restartScript();
                clipFullScreen();
                drawBytes(stringTable[12], 0, 5, 88, 170, 17);
                drawBytes(stringTable[1], 0, 5, 174, 222, 40);
                drawBytes(stringTable[0], 0, 5, 2, 222, 36);
                return;
            case 11:
                if (keyFlags[114]) {
                    mode2 = 10;
                    return;
                }
                // Keys 5 or 14 call setVolume with 66 and key 13 calls it with 0. Both then draw
                // stringTable[155] and move to state 12.
                if (keyStates[5] < 0 || keyStates[14] < 0) {
                    mode2 = 12;
                    setVolume(66);
                    drawBytes(stringTable[155], 0, 6, 88, 183, 17);
                    return;
                } else if (keyStates[13] < 0) {
                    setVolume(0);
                    mode2 = 12;
                    drawBytes(stringTable[155], 0, 6, 88, 183, 17);
                    return;
                } else {
                    return;
                }
            case 12:
                // Sounds are loaded only when the volume field is not zero.
                if (volume != 0) {
                    loadSounds();
                }
                drawHud(true, -1);
                clearKeys();
                colCursor = 0;
                // The splash screen in state 124 comes next, starting from step 0.
                mode2 = 124;
                return;
            case 13:
                // State 13 spreads the main-menu setup over five ticks, one step per colCursor
                // value. keyFlags[114] restarts the setup from step 0.
                if (keyFlags[114]) {
                    colCursor = 0;
                }
                if (colCursor == 0) {
                    charCount = 0;
                    // The song is not started again when currentLevel is 3.
                    if (currentLevel != 3) {
                        playSong(3, 1, 100);
                    }
                    colCursor++;
                    return;
                } else if (colCursor == 1) {
                    bombAnim.setSequence(2);
                    bombAnim.repeatMode = 3;
                    bombAnim.setFrameDelay(28);
                    System.gc();
                    colCursor++;
                    return;
                } else if (colCursor == 2) {
                    startScript(6, 0, 136, 2, 1, 2, 2);
                    colCursor++;
                    return;
                } else if (colCursor == 3) {
                    fillStripes(0, 0, 176, 220);
                    drawBytes(stringTable[20], 0, 5, 88, 6, 17);
                    colCursor++;
                    return;
                } else if (colCursor == 4) {
                    colCursor = 0;
                    mode2 = 15;
                    // Entering state 15 with keyFlags[64] set forces the first full paint.
                    keyFlags[64] = true;
                    return;
                } else {
                    return;
                }
            case 15:
                if (keyFlags[114]) {
                    mode2 = 13;
                    colCursor = 0;
                    fillScreen(0);
                }
                // Keys 7, 9, 8, 10, 7 and 8, pressed in that order on separate ticks, walk
                // blinkPhase up to 5. The last key then sets keyFlags[75] and plays a sound, and
                // does so on every tick it stays active.
                if (blinkPhase == 0 && keyStates[7] < 0) {
                    blinkPhase = 1;
                } else if (blinkPhase == 1 && keyStates[9] < 0) {
                    blinkPhase = 2;
                } else if (blinkPhase == 2 && keyStates[8] < 0) {
                    blinkPhase = 3;
                } else if (blinkPhase == 3 && keyStates[10] < 0) {
                    blinkPhase = 4;
                } else if (blinkPhase == 4 && keyStates[7] < 0) {
                    blinkPhase = 5;
                } else if (blinkPhase == 5 && keyStates[8] < 0) {
                    keyFlags[75] = true;
                    playSong(20, 1, 100);
                }
                if (keyStates[1] < 0) {
                    // Up and down wrap across rows 0..5 and request a full repaint.
                    colCursor = colCursor > 0 ? colCursor - 1 : 5;
                    keyFlags[64] = true;
                } else if (keyStates[2] < 0) {
                    colCursor = colCursor < 5 ? colCursor + 1 : 0;
                    keyFlags[64] = true;
                } else if (keyStates[5] < 0 || keyStates[14] < 0) {
                    // Rows 0 and 1 set difficulty2 and go to state 36. Row 2 goes to 20 and row 3
                    // to 16. Rows 4 and 5 set prevLevel to 13 so that states 25 and 29 return
                    // here.
                    switch (colCursor) {
                        case 0:
                            difficulty2 = 1;
                            mode2 = 36;
                            break;
                        case 1:
                            difficulty2 = 2;
                            mode2 = 36;
                            break;
                        case 2:
                            mode2 = 20;
                            colCursor = 0;
                            break;
                        case 3:
                            mode2 = 16;
                            break;
                        case 4:
                            prevLevel = 13;
                            mode2 = 25;
                            break;
                        case 5:
                            prevLevel = 13;
                            mode2 = 29;
                            break;
                    }
                    colCursor = 0;
                    playSong(20, 1, 100);
                }
                // On the tick the selection leaves this screen, the drawing below is skipped.
                if (mode2 != 15) {
                    return;
                }
                restartScript();
                screenWidth++;
                if (screenWidth >= screenHeight) {
                    screenWidth = 0;
                }
                // A full repaint draws the backdrop, the highlight band and five row labels. Row 3
                // is skipped here because it is drawn as scrolling text below.
                if (keyFlags[64]) {
                    clipFullScreen();
                    fillStripes(0, 22, 176, 136);
                    spriteDigits.drawFrame(0, 22, 11, 12, 0, 0);
                    drawStripedBand(18, 158, 32, 16, 13, colCursor, true);
                    for (int i = 0; i < 6; i++) {
                        if (i != 3) {
                            // Text y is 26 + 16 * row + 8, so row 0 is at 34 and row 5 at 114. The
                            // selected row uses style 5 and the others style 6.
                            drawBytes(stringTable[21 + i], 0, i == colCursor ? 5 : 6, 88, 26 + (i * 16) + 8, 17);
                        }
                    }
                }
                clipFullScreen();
                // Without a full repaint, only row 3's strip is refreshed each tick: with the band
                // when row 3 is selected, and with plain background otherwise.
                if (!keyFlags[64]) {
                    if (3 == colCursor) {
                        drawStripedBand(18, 158, 32, 16, 13, colCursor, true);
                    } else {
                        fillStripes(18, 80, 158, 93);
                    }
                }
                // The clip keeps the scrolling text inside row 3's strip.
                graphics.setClip(18, 80, 140, 13);
                // If screenHeight is 140 or less, screenWidth is pinned to 13 + (screenHeight -
                // 176) / 2 and the scroll stops; with 100 it becomes -25, so the text sits at x
                // 43. Otherwise a second copy is drawn screenHeight further right. With
                // screenHeight 200 and screenWidth 30, the two copies start at -12 and 188, so the
                // second fills in as the first leaves.
                if (screenHeight <= 140) {
                    screenWidth = (18 + ((screenHeight - 176) / 2)) - 5;
                } else {
                    drawBytes(stringTable[24], 0, 3 == colCursor ? 5 : 7, ((18 - screenWidth) + screenHeight) + (animating ? screenX : 0), 82, 20);
                }
                drawBytes(stringTable[24], 0, 3 == colCursor ? 5 : 7, (18 - screenWidth) + (animating ? screenX : 0), 82, 20);
                // While animating, the logo is drawn during five of every ten values of
                // screenWidth, which makes it blink.
                if (screenWidth % 10 < 5 && animating) {
                    graphics.drawImage(logoImage, 18 - screenWidth, 25, 0);
                    graphics.drawImage(logoImage, (18 - screenWidth) + screenHeight, 25, 0);
                }
                clipFullScreen();
                // The markers sit at y 26 + 16 * row + 6, beside the selected row.
                bombAnim.draw(4, (26 + (colCursor * 16)) - 2 + 8);
                bombAnim.draw(158, (26 + (colCursor * 16)) - 2 + 8);
                clipFullScreen();
                drawLabel(" ", false);
                drawLabel(new String(stringTable[8]), true);
                // Clearing the flag limits the next tick to the per-tick refresh.
                keyFlags[64] = false;
                return;
            case 16:
            case 17:
                if (keyStates[3] < 0) {
                    backAlpha = -1;
                    playSong(20, 1, 75);
                } else if (keyStates[4] < 0) {
                    backAlpha = 1;
                    playSong(20, 1, 75);
                } else if (keyStates[5] >= 0 && keyStates[5] >= 0) {
                    if (keyStates[5] < 0 || keyStates[14] < 0) {
                        playSong(20, 1, 100);
                        mode2 = 18;
                        colCursor = 0;
                        clipFullScreen();
                    }
                } else if (menuLabels[screenY] != "") {
                    // platformRequest is the MIDP call that hands the string to the device.
                    // Setting mode2 to -1 afterwards leaves runState doing nothing.
                    try {
                        mmpinballMIDlet.instance.platformRequest(menuLabels[screenY]);
                    } catch (Exception ex2) {
                    }
                    mode2 = -1;
                }
                // updateScreen runs on every tick of states 16 and 17, whatever key is active.
                updateScreen();
                return;
            case 18:
                // State 18 only asks for a full repaint and hands over to the two-row menu of
                // state 19.
                mode2 = 19;
                keyFlags[64] = true;
                return;
            case 19:
                if (keyFlags[114]) {
                    keyFlags[64] = true;
                }
                if (keyStates[1] < 0) {
                    // Two rows wrap into each other. Row 0 leads to state 17 and row 1 back to the
                    // main menu.
                    colCursor = colCursor > 0 ? colCursor - 1 : 1;
                    keyFlags[64] = true;
                } else if (keyStates[2] < 0) {
                    colCursor = colCursor < 1 ? colCursor + 1 : 0;
                    keyFlags[64] = true;
                } else if (keyStates[5] < 0 || keyStates[14] < 0) {
                    switch (colCursor) {
                        case 0:
                            mode2 = 17;
                            break;
                        case 1:
                            mode2 = 13;
                            break;
                    }
                    colCursor = 0;
                    playSong(20, 1, 100);
                }
                if (mode2 != 19) {
                    return;
                }
                if (keyFlags[64]) {
                    clipFullScreen();
                    fillStripes(0, 0, 176, 220);
                    // The backdrop frame is drawn twice under two clips, filling the bands from y
                    // 79 to 110 and from 110 to 160.
                    graphics.setClip(0, 79, 176, 31);
                    spriteDigits.drawFrame(0, 79, 11, 12, 0, 0);
                    graphics.setClip(0, 110, 176, 50);
                    spriteDigits.drawFrame(0, 36, 11, 12, 0, 0);
                    clipFullScreen();
                    drawStripedBand(18, 158, 100, 16, 13, colCursor, true);
                    for (int i2 = 0; i2 < 2; i2++) {
                        // The two rows sit at y 94 + 16 * row + 8, which is 102 and 118.
                        drawBytes(stringTable[168 + i2], 0, i2 == colCursor ? 5 : 6, 88, 94 + (i2 * 16) + 8, 17);
                    }
                }
                clipFullScreen();
                bombAnim.draw(4, (94 + (colCursor * 16)) - 2 + 8);
                bombAnim.draw(158, (94 + (colCursor * 16)) - 2 + 8);
                clipFullScreen();
                drawLabel(" ", false);
                drawLabel(new String(stringTable[8]), true);
                keyFlags[64] = false;
                return;
            case 20:
                // State 20 spreads the setup of the settings list over four ticks, like state 13.
                // keyFlags[114] restarts it from step 0.
                if (keyFlags[114]) {
                    colCursor = 0;
                }
                if (colCursor == 0) {
                    fillStripes(0, 0, 176, 220);
                    charCount = 0;
                    colCursor++;
                    return;
                } else if (colCursor == 1) {
                    startScript(6, 0, 136, 2, 1, 2, 2);
                    colCursor++;
                    return;
                } else if (colCursor == 2) {
                    drawBytes(stringTable[23], 0, 5, 88, 6, 17);
                    bombAnim.setSequence(2);
                    bombAnim.repeatMode = 3;
                    bombAnim.setFrameDelay(28);
                    colCursor++;
                    return;
                } else if (colCursor == 3) {
                    colCursor = 0;
                    mode2 = 21;
                    keyFlags[64] = true;
                    return;
                } else {
                    return;
                }
            case 21:
                if (keyFlags[114]) {
                    mode2 = 20;
                    colCursor = 0;
                    return;
                }
                if (keyFlags[115] && keysEnabled) {
                    restartScript();
                }
                if (keyStates[1] < 0) {
                    // Up and down wrap across rows 0..4.
                    colCursor = colCursor > 0 ? colCursor - 1 : 4;
                    keyFlags[64] = true;
                } else if (keyStates[2] < 0) {
                    colCursor = colCursor < 4 ? colCursor + 1 : 0;
                    keyFlags[64] = true;
                } else if (keyStates[5] < 0 || keyStates[14] < 0) {
                    // Select acts only on rows 2, 3 and 4. Row 4 stores 84 in nextState and sets
                    // mode2 to 120; rows 0 and 1 change with left and right instead.
                    playSong(20, 1, 100);
                    switch (colCursor) {
                        case 2:
                            mode2 = 22;
                            break;
                        case 3:
                            mode2 = 78;
                            break;
                        case 4:
                            nextState = 84;
                            mode2 = 120;
                            break;
                    }
                }
                switch (colCursor) {
                    case 0:
                        if (keyStates[3] < 0) {
                            // Left lowers the volume by 33 and wraps below zero to 99, giving the
                            // cycle 99, 66, 33, 0, 99. Right runs the other way and wraps above 99
                            // to 0.
                            volume -= 33;
                            if (volume < 0) {
                                volume = 99;
                            }
                            setVolume(volume);
                            keyFlags[64] = true;
                            playSong(20, 1, 100);
                            break;
                        } else if (keyStates[4] < 0) {
                            volume += 33;
                            if (volume > 99) {
                                volume = 0;
                            }
                            setVolume(volume);
                            keyFlags[64] = true;
                            playSong(20, 1, 100);
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        // Either left or right flips soundOn; switching it on also calls
                        // vibrate(500).
                        if (keyStates[3] >= 0 && keyStates[4] >= 0) {
                            break;
                        } else {
                            soundOn = !soundOn;
                            if (soundOn) {
                                vibrate(500);
                            }
                            keyFlags[64] = true;
                            break;
                        }
                }
                if (keyFlags[64]) {
                    fillStripes(0, 22, 176, 136);
                    clipFullScreen();
                    spriteDigits.drawFrame(0, 22, 11, 12, 0, 0);
                    if (difficulty3 == 1) {
                        fillStripes(129, 190, 175, 204);
                    }
                    drawStripedBand(18, 158, 32, 20, 13, colCursor, true);
                }
                clipFullScreen();
                // Markers are placed at y 34 + 20 * row - 2, which matches the 20-pixel row
                // spacing below.
                bombAnim.draw(4, 34 + (colCursor * 20) - 2);
                bombAnim.draw(158, 34 + (colCursor * 20) - 2);
                if (keyFlags[64] || colCursor == 0) {
                    // Rows are redrawn on every tick while selected and otherwise only on a full
                    // repaint. A selected row uses style 5; the others use 7 for labels and 6 for
                    // values.
                    drawBytes(stringTable[14], 0, 5 + (colCursor == 0 ? 0 : 2), 22, 34, 20);
                    // Volume 0 picks string 16, 33 picks 17, 66 picks 18, and any other value
                    // picks 19.
                    int voice = volume == 0 ? 16 : volume == 33 ? 17 : volume == 66 ? 18 : 19;
                    // When row 0 is not selected and the volume is non-zero, stringTable[19] is
                    // first drawn in style 7 at the value's position.
                    if (colCursor != 0 && volume != 0) {
                        drawBytes(stringTable[19], 0, 7, 131, 34, 17);
                    }
                    drawBytes(stringTable[voice], 0, 5 + (colCursor == 0 ? 0 : 1), 131, 34, 17);
                    // The arrows at x 110 and 149 use frames 4 and 5 while the row is selected,
                    // and 0 and 1 otherwise.
                    spriteDigits.drawFrame(110, 34, 0, 4, colCursor == 0 ? 4 : 0, 0);
                    spriteDigits.drawFrame(149, 34, 0, 4, colCursor == 0 ? 5 : 1, 0);
                }
                if (keyFlags[64] || colCursor == 1) {
                    drawBytes(stringTable[15], 0, 5 + (colCursor == 1 ? 0 : 2), 22, 54, 20);
                    // soundOn shows stringTable[0] when on and stringTable[1] when off.
                    drawBytes(stringTable[(soundOn ? 0 : 1) + 0], 0, 5 + (colCursor == 1 ? 0 : 1), 131, 54, 17);
                    spriteDigits.drawFrame(110, 54, 0, 4, colCursor == 1 ? 4 : 0, 0);
                    spriteDigits.drawFrame(149, 54, 0, 4, colCursor == 1 ? 5 : 1, 0);
                }
                if (keyFlags[64] || colCursor == 2) {
                    drawBytes(stringTable[27], 0, 5 + (colCursor == 2 ? 0 : 2), 88, 74, 17);
                }
                if (keyFlags[64] || colCursor == 3) {
                    drawBytes(stringTable[29], 0, 5 + (colCursor == 3 ? 0 : 2), 88, 94, 17);
                }
                if (keyFlags[64] || colCursor == 4) {
                    drawBytes(stringTable[30], 0, 5 + (colCursor == 4 ? 0 : 2), 88, 114, 17);
                }
                clipFullScreen();
                drawLabel(new String(stringTable[3]), false);
                // The right-hand label appears only on rows 2 to 4, the rows where select does
                // something.
                drawLabel(colCursor > 1 ? new String(stringTable[8]) : " ", true);
                keyFlags[64] = false;
                // Key 13 returns to the main menu.
                if (keyStates[13] < 0) {
                    playSong(20, 1, 100);
                    mode2 = 13;
                    colCursor = 0;
                    clipFullScreen();
                    return;
                }
                return;
            case 22:
                // State 22 paints the header once and resets cursorX; state 23 then loops.
                startScript(12, 0, 136, 2, 1, 2, 2);
                fillStripes(0, 0, 176, 220);
                if (this.text != null) {
                    this.text = null;
                }
                this.text = new String(stringTable[27]);
                drawString(this.text.toUpperCase(), 0, 5, 88, 4, 17);
                this.text = null;
                cursorX = 0;
                next = 23;
                break;
            case 23:
                if (keyFlags[114]) {
                    mode2 = 22;
                    return;
                }
                if (keyFlags[115] && keysEnabled) {
                    restartScript();
                }
                fillStripes(0, 16, 176, 136);
                clipFullScreen();
                // cursorX counts 0..3 and the backdrop frame is cursorX / 2, so each of the two
                // frames stays for two ticks.
                spriteDigits.drawFrame(0, 16, 11, 12, 0, cursorX / 2);
                cursorX++;
                cursorX %= 4;
                // Three rows 30 pixels apart, each showing a caption, fileNames[2 - row], a
                // separator and the number from fileSizes[2 - row].
                for (int i3 = 0; i3 < 3; i3++) {
                    drawBytes(stringTable[36 + i3], 0, 5 + i3, 40, 38 + (i3 * 30), 24);
                    drawString(fileNames[2 - i3].toLowerCase(), 0, 5 + i3, 40, 50 + (i3 * 30), 24);
                    graphics.setColor(255, 96, 13);
                    clipFullScreen();
                    graphics.fillRect(40, 38 + (i3 * 30), 129, 1);
                    this.text = Long.toString(fileSizes[2 - i3]);
                    // The number is turned into text with Long.toString and passed through padText
                    // before it is drawn at x 170.
                    drawString(padText(this.text, " "), 1, 5 + i3, 40 + 130, 42 + (i3 * 30), 24);
                }
                drawLabel(new String(stringTable[3]), false);
                drawLabel(" ", true);
                // Key 13 leaves through state 24, which runs a collection and returns to state 20.
                if (keyStates[13] < 0) {
                    playSong(20, 1, 100);
                    next = 24;
                    break;
                } else {
                    return;
                }
            case 24:
                System.gc();
                mode2 = 20;
                colCursor = 0;
                return;
            case 25:
                // The scroll starts 102 pixels below the rows' base position.
                tick = 102;
                startScript(12, 0, 136, 2, 1, 2, 2);
                fillStripes(0, 0, 176, 220);
                if (this.text != null) {
                    this.text = null;
                }
                this.text = new String(stringTable[28]);
                drawString(this.text.toUpperCase(), 0, 5, 88, 4, 17);
                loadSprites(2);
                cursorX = 0;
                next = 26;
                break;
            case 26:
                // keyFlags[114] calls loadSprites(0) and goes back to state 25, which loads set 2
                // again.
                if (keyFlags[114]) {
                    loadSprites(0);
                    next = 25;
                    break;
                }
                if (keyFlags[115] && keysEnabled) {
                    restartScript();
                }
                fillStripes(0, 16, 176, 136);
                spriteDigits.drawFrame(0, 16, 11, 12, 0, cursorX / 2);
                cursorX++;
                cursorX %= 4;
                // tick falls by 2 per frame. Once it is at or below -1440 it restarts at 102 and
                // is decremented to 100 on the same tick, so the text scrolls past again.
                if (tick <= -1440) {
                    tick = 102;
                }
                tick -= 2;
                graphics.setClip(6, 22, 164, 100);
                advance = -1;
                // Row i is drawn at y 22 + 15 * i + tick, and only when that is strictly between
                // 12 and 132. For example, row 4 is hidden at tick 100 (y 182) and shown at tick
                // -50 (y 32). Entries of -1 leave a blank row. Because advance holds the previous
                // entry, the first row, any row after a blank one, and row 1 use style 7.
                for (int i4 = 0; i4 < tileIndex.length; i4++) {
                    if (tileIndex[i4] != -1) {
                        if (tileIndex[i4] == 3) {
                            this.text = label;
                        } else {
                            if (this.text != null) {
                                this.text = null;
                            }
                            this.text = new String(stringTable[tileIndex[i4]]);
                        }
                        if (22 + (i4 * 15) + tick > 12 && 22 + (i4 * 15) + tick < 132) {
                            drawString(this.text.toLowerCase(), 0, (advance != -1 && i4 != 1) ? 5 : 7, 88, 22 + (i4 * 15) + tick, 17);
                        }
                    }
                    advance = tileIndex[i4];
                }
                // Key 13 goes to state 27, which restores set 0 and returns to prevLevel.
                if (keyStates[13] < 0) {
                    playSong(20, 1, 100);
                    mode2 = 27;
                }
                clipFullScreen();
                drawLabel(" ", true);
                drawLabel(new String(stringTable[81]), false);
                return;
            case 27:
                mode2 = prevLevel;
                this.text = null;
                loadSprites(0);
                System.gc();
                return;
            case 28:
                // States 28 and 29 differ only in the colCursor value that state 31 uses to pick
                // its heading.
                colCursor = 10;
                next = 30;
                break;
            case 29:
                colCursor = 9;
                next = 30;
                break;
            case 30:
                clipFullScreen();
                fillScreen(0);
                fillStripes(0, 0, 176, 220);
                // advance counts the load steps run by state 32 when colCursor is 10.
                advance = 0;
                mode2 = 31;
                clearKeys();
                return;
            case 31:
                if (keyFlags[114]) {
                    next = 30;
                    break;
                } else {
                    int tempStr;
                    int cmdStr;
                    int colXStr;
                    int colXCmd;
                    // Unless prevLevel is 33, colCursor itself (9 or 10) picks the heading and
                    // fixed indices 11, 1 and 0 fill the rest. Coming from 33, the heading is 7
                    // for 9 and 6 otherwise, with 12, 14 and 13 for the rest.
                    if (prevLevel != 33) {
                        tempStr = 11;
                        cmdStr = 1;
                        colXStr = 0;
                        colXCmd = colCursor;
                    } else {
                        tempStr = 12;
                        cmdStr = 14;
                        colXStr = 13;
                        colXCmd = colCursor == 9 ? 7 : 6;
                    }
                    drawBytes(stringTable[colXCmd], 0, 5, 174, 10, 24);
                    drawBytes(stringTable[tempStr], 0, 6, 174, 24, 24);
                    drawBytes(stringTable[colXStr], 0, 5, 2, 218, 36);
                    drawBytes(stringTable[cmdStr], 0, 5, 174, 218, 40);
                    if (keyStates[5] < 0 || keyStates[14] < 0) {
                        playSong(20, 1, 100);
                        next = 32;
                        break;
                    } else if (keyStates[13] < 0) {
                        playSong(20, 1, 100);
                        // Negating colCursor marks a back choice; state 32 sees a negative value
                        // and returns to prevLevel.
                        colCursor *= -1;
                        next = 32;
                        break;
                    } else {
                        return;
                    }
                }
            case 32:
                if (colCursor < 0) {
                    mode2 = prevLevel;
                    colCursor = 0;
                    return;
                } else if (keyFlags[114]) {
                    clipFullScreen();
                    fillScreen(0);
                    fillStripes(0, 0, 176, 220);
                    advance = 0;
                    clearSlot(0);
                    showMessageAt(4);
                    return;
                } else {
                    fillStripes(0, 180, 176, 220);
                    graphics.setClip(0, 0, 176, 220);
                    drawBytes(stringTable[125], 0, 6, 88, 165, 17);
                    // With colCursor 10, state 32 runs one load step per tick, chosen by advance
                    // 0..4. It then increments advance and draws a progress bar.
                    if (colCursor == 10) {
                        switch (advance) {
                            case 0:
                                drawHud(true, currentPlayer);
                                break;
                            case 1:
                                unloadLevel();
                                break;
                            case 2:
                                setStatePair(0, 4);
                                break;
                            case 3:
                                loadPak("/SPRITE.pak", 4, 6, 0);
                                break;
                            case 4:
                                keyFlags[111] = true;
                                // If the menu pak fails, the method returns before advance
                                // increments, so step 4 is tried again on the next tick.
                                if (loadScript("/VIDEO_MENU.pak", 0) < 0) {
                                    return;
                                }
                                loadSprites(0);
                                colCursor = 0;
                                mode2 = 13;
                                break;
                        }
                        advance++;
                        graphics.setColor(16578560);
                        // The bar width is advance * 1000 / 4 * 176 / 1000. After step 0 it is 44
                        // and after step 3 it is 176. After step 4 it is 220, which the 176-wide
                        // clip set above cuts back to 176.
                        graphics.fillRect(0, 178, ((advance * 1000) / 4) * 176 / 1000, 2);
                        return;
                    }
                    // For colCursor 9, the HUD is drawn once and mode2 ends at -1, where runState
                    // does nothing more.
                    fillScreen(0);
                    drawHud(true, currentPlayer);
                    next = -1;
                    break;
                }
            case 36:
                fillScreen(0);
                // State 36 stores 42 in nextState and sets mode2 to 120.
                hideBanner(false);
                nextState = 42;
                mode2 = 120;
                return;
            case 78:
                // State 78 paints its header once and resets cursorX; state 79 then loops.
                startScript(12, 0, 136, 2, 1, 2, 2);
                fillStripes(0, 0, 176, 220);
                if (this.text != null) {
                    this.text = null;
                }
                this.text = new String(stringTable[29]);
                drawString(this.text.toUpperCase(), 0, 5, 88, 4, 17);
                this.text = null;
                cursorX = 0;
                next = 79;
                break;
            case 79:
                if (keyFlags[114]) {
                    mode2 = 78;
                    return;
                }
                if (keyFlags[115] && keysEnabled) {
                    restartScript();
                }
                fillStripes(0, 16, 176, 136);
                clipFullScreen();
                spriteDigits.drawFrame(0, 16, 11, 12, 0, cursorX / 2);
                cursorX++;
                cursorX %= 4;
                // Five rows 20 pixels apart. Row 3's label is indented by 44, and each value is
                // drawn at x 162.
                for (int i5 = 0; i5 < 5; i5++) {
                    advance = 0;
                    if (i5 == 3) {
                        advance = 44;
                    }
                    drawBytes(stringTable[40 + i5], 0, 5, 39 + advance, 27 + (i5 * 20), 24);
                    // The value returned by drawBytes for the value string sets where the dotted
                    // leader stops: offsets must stay below 123 - returned value - 3.
                    exitCode = drawBytes(stringTable[45 + i5], 0, 5, 162, 27 + (i5 * 20), 24);
                    graphics.setColor(255, 96, 13);
                    clipFullScreen();
                    // dotted leader between the label and its value
                    int dot = advance;
                    while (true) {
                        charIndex = dot;
                        if (charIndex >= 123 - exitCode - 3) {
                            break;
                        }
                        // Offsets step by 2, and a 2-pixel dash is drawn only when the offset
                        // modulo 4 is 2 or 3. Starting from 0, the dashes fall at offsets 2, 6, 10
                        // and so on.
                        if (charIndex % 4 >= 2) {
                            graphics.fillRect(39 + charIndex, 35 + (i5 * 20), 2, 1);
                        }
                        dot = charIndex + 2;
                    }
                }
                drawLabel(new String(stringTable[3]), false);
                drawLabel(" ", true);
                if (keyStates[13] < 0) {
                    playSong(20, 1, 100);
                    next = 80;
                    break;
                } else {
                    return;
                }
            case 80:
                // State 80 returns to state 20 with the first row selected.
                mode2 = 20;
                colCursor = 0;
                return;
            case 81:
                // State 81 resets the cells and steps through strings 50 to 64 with colCursor
                // 0..14.
                colCursor = 0;
                resetCells();
                mode2 = 82;
                viewY = 0;
                drawMessage(true, false, 153, -1);
                return;
            case 82:
                if (keyFlags[114]) {
                    drawMessage(true, false, 153, -1);
                    return;
                }
                if (this.text != null) {
                    this.text = null;
                }
                // Each entry has the form title#number|target, with an optional '$' suffix. The
                // title is drawn as the heading, the number goes to markSpecial and setStateFour,
                // and the target (cut at '$' if present) is where viewY moves. The indexOf
                // arguments are the character codes for '#', '|' and '$'.
                this.text = new String(stringTable[50 + colCursor]);
                exitCode = this.text.indexOf(35);
                charCount = this.text.indexOf(124);
                dotIndex = this.text.indexOf(36);
                scrollFlag = -1;
                String xStr = "";
                if (dotIndex == -1) {
                    scrollMode = 0;
                    xStr = this.text.substring(charCount + 1);
                } else {
                    scrollMode = 2;
                    xStr = this.text.substring(charCount + 1, dotIndex);
                }
                cursorX = Integer.parseInt(xStr);
                int bfield = Integer.parseInt(this.text.substring(exitCode + 1, charCount));
                // Targets above 107 are clamped to 107.
                if (cursorX > 107) {
                    cursorX = 107;
                }
                // The easing step is (160 * count) >> 12: 160 when count is 4096, and 10 when it
                // is 256. viewY jumps straight to the target once it is closer than one step.
                int tmp22 = (160 * count) >> 12;
                if (viewY < cursorX) {
                    viewY = cursorX - viewY < tmp22 ? cursorX : viewY + tmp22;
                }
                if (viewY > cursorX) {
                    viewY = viewY - cursorX < tmp22 ? cursorX : viewY - tmp22;
                }
                drawScene(false);
                clearHud();
                drawString(this.text.substring(0, exitCode), 0, 5, 88, 2, 17);
                // markSpecial runs only once the view has reached the target.
                if (viewY == cursorX) {
                    markSpecial(bfield);
                }
                // The left and right arrows appear only when a previous or next entry exists
                // within 0..14.
                if (colCursor > 0) {
                    spriteDigits.drawFrame(7, 2, 0, 4, 0, 0);
                }
                if (colCursor < 14) {
                    spriteDigits.drawFrame(168, 2, 0, 4, 1, 0);
                }
                if (keyStates[3] < 0) {
                    if (colCursor > 0) {
                        // setStateFour receives the current entry's number before the index moves.
                        setStateFour(bfield);
                        colCursor--;
                    }
                } else if (keyStates[4] < 0 && colCursor < 14) {
                    setStateFour(bfield);
                    colCursor++;
                }
                // Only key 13 or key 5 leaves this screen, through state 83 to state 84.
                if (keyStates[13] >= 0 && keyStates[5] >= 0) {
                    return;
                }
                next = 83;
                break;
            case 83:
                next = 84;
                break;
            case 84:
                // State 84 rebuilds the list screen with viewY at 2 and a full repaint requested.
                resetCells();
                loadSprites(0);
                mode2 = 86;
                bombAnim.setSequence(2);
                bombAnim.repeatMode = 3;
                bombAnim.setFrameDelay(28);
                keyFlags[64] = true;
                viewY = 2;
                drawMessage(true, true, 153, 152);
                fillStripes(0, 50, 176, 169);
                return;
            case 85:
                if (keyFlags[114]) {
                    drawMessage(true, true, 153, -1);
                }
                Object s2 = null;
                // Reads sub-entry cursorX of the selected list item. Eight spaces are prefixed
                // before parsing, so the positions and the name slice below all include them.
                String s = new String(stringTable[menuOffsets[fadeTimer] + cursorX + 1]);
                s = "        " + s;
                charIndex = s.indexOf(35);
                tick = s.indexOf(124);
                dotIndex = s.indexOf(36);
                scrollFlag = -1;
                String xStr2 = "";
                if (dotIndex == -1) {
                    scrollMode = 0;
                    xStr2 = s.substring(tick + 1);
                } else {
                    scrollMode = 2;
                    xStr2 = s.substring(tick + 1, dotIndex);
                }
                int desti = Integer.parseInt(xStr2);
                int cmdd = Integer.parseInt(s.substring(charIndex + 1, tick));
                String nameee = s.substring(0, charIndex);
                String scrollNameee = nameee + ".";
                if (desti > 107) {
                    desti = 107;
                }
                // Same easing as state 82. Afterwards both the view and the target are kept at 2
                // or more.
                int tmp23 = (160 * count) >> 12;
                if (viewY < desti) {
                    viewY = desti - viewY < tmp23 ? desti : viewY + tmp23;
                }
                if (viewY > desti) {
                    viewY = viewY - desti < tmp23 ? desti : viewY - tmp23;
                }
                if (viewY < 2) {
                    viewY = 2;
                }
                if (desti < 2) {
                    desti = 2;
                }
                clipPlayField();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawScene(false);
                clearHud();
                drawString(this.text, 0, 5, 88, 2, 17);
                if (viewY == desti) {
                    if (viewY == desti && cmdd != 0) {
                        markSpecial(cmdd);
                    }
                    // Once the view has arrived, advance scrolls the name by (70 * count) >> 12
                    // per tick and wraps to 0 past (length + 5) * 8; a 12-character name wraps at
                    // 136. Negative values, such as the -35 set on each change, hold the text
                    // still because exitCode stays 0.
                    advance += (70 * count) >> 12;
                    if (advance > (scrollNameee.length() + 5) * 8) {
                        advance = 0;
                        exitCode = 0;
                    } else {
                        exitCode = advance < 0 ? 0 : advance;
                    }
                    if (cursorX > 0) {
                        spriteDigits.drawFrame(8, 16, 0, 4, 4, 0);
                    }
                    // charCount here is the sub-entry count that state 86 parsed from the title,
                    // so cursorX runs from 0 to charCount - 1.
                    if (cursorX < charCount - 1) {
                        spriteDigits.drawFrame(166, 16, 0, 4, 5, 0);
                    }
                    graphics.setClip(12, 0, 151, 220);
                    // Two copies spaced (length + 5) * 8 apart, clipped to x 12..163, make the end
                    // of the name run straight into its start.
                    drawString(scrollNameee, 0, 6, 2 - exitCode, 16, 20);
                    graphics.setClip(12, 0, 151, 220);
                    drawString(scrollNameee, 0, 6, (2 - exitCode) + (scrollNameee.length() + 5) * 8, 16, 20);
                }
                if (keyStates[3] < 0) {
                    if (cursorX > 0) {
                        advance = -35;
                        cursorX--;
                        setStateFour(cmdd);
                        return;
                    }
                    return;
                } else if (keyStates[4] < 0) {
                    if (cursorX < charCount - 1) {
                        cursorX++;
                        advance = -35;
                        setStateFour(cmdd);
                        return;
                    }
                    return;
                } else if (keyStates[13] >= 0) {
                    return;
                } else {
                    // Key 13 resets the cells, passes the entry's number to setStateFour and
                    // returns to the list in state 84.
                    playSong(20, 1, 100);
                    resetCells();
                    setStateFour(cmdd);
                    next = 84;
                    break;
                }
            case 86:
                if (keyFlags[114]) {
                    mode2 = 84;
                    return;
                }
                if (keyStates[1] == 1) {
                    // Moving up from index 2 jumps straight to 0 and resets the window. Otherwise
                    // the row moves up, and leaving row 0 scrolls the window instead.
                    if (fadeTimer > 0) {
                        keyFlags[64] = true;
                        if (fadeTimer == 2) {
                            fadeTimer -= 2;
                            difficulty = 1;
                            pendingAction = 0;
                            mode = 0;
                        } else {
                            fadeTimer--;
                            pendingAction--;
                        }
                        if (pendingAction == -1) {
                            difficulty = 1;
                            pendingAction = 0;
                            mode -= 1;
                        } else if (difficulty == -1) {
                            difficulty = 0;
                        }
                    }
                } else if (keyStates[2] == 1) {
                    // Moving down from 0 jumps to 2, past the heading. Reaching row 6 keeps the
                    // row at 5 and scrolls the window one entry down.
                    if (fadeTimer < menuOffsets.length - 1) {
                        keyFlags[64] = true;
                        if (fadeTimer == 0) {
                            fadeTimer += 2;
                            pendingAction += 2;
                        } else {
                            fadeTimer++;
                            pendingAction++;
                        }
                        if (pendingAction == 6) {
                            difficulty = -1;
                            pendingAction = 5;
                            mode += 1;
                        } else if (difficulty == 1) {
                            difficulty = 0;
                        }
                    }
                }
                if (keyFlags[64]) {
                    clearHud();
                    clipFullScreen();
                    graphics.setColor(0);
                    graphics.fillRect(0, 48, 176, 2);
                    fillStripes(0, 50, 176, 169);
                    clipFullScreen();
                    graphics.setColor(0);
                    graphics.fillRect(0, 168, 176, 1);
                    clipFullScreen();
                    spriteDigits.drawFrame(0, 52, 11, 12, 0, 0);
                    this.text = null;
                    this.text = new String(stringTable[30]);
                    drawString(this.text.toUpperCase(), 0, 5, 88, 2, 17);
                }
                clipFullScreen();
                if (keyFlags[64]) {
                    // The highlight and the markers follow row fadeTimer - mode, with rows 14
                    // pixels apart starting at y 66.
                    drawStripedBand(18, 158, 66, 14, 13, fadeTimer - mode, true);
                }
                bombAnim.draw(4, 66 + ((fadeTimer - mode) * 14));
                bombAnim.draw(158, 66 + ((fadeTimer - mode) * 14));
                // At most six entries are drawn, from mode up to the end of the list. Each shows
                // only its text before '#'.
                for (int i6 = mode; i6 < mode + 6 && i6 < menuOffsets.length; i6++) {
                    if (this.text != null) {
                        this.text = null;
                    }
                    this.text = new String(stringTable[menuOffsets[i6]]);
                    charIndex = this.text.indexOf(35);
                    if (charIndex != -1) {
                        this.text = this.text.substring(0, charIndex);
                    }
                    if (keyFlags[64]) {
                        // Entry 1 is drawn as a heading in style 7 between two lines. Other
                        // entries use style 5 when selected and 6 otherwise.
                        if (i6 == 1) {
                            graphics.setColor(252, 98, 12);
                            graphics.drawLine(7, (68 + ((i6 - mode) * 14)) + 4, 58, (68 + ((i6 - mode) * 14)) + 4);
                            graphics.drawLine(117, (68 + ((i6 - mode) * 14)) + 4, 169, (68 + ((i6 - mode) * 14)) + 4);
                            drawString(this.text, 0, 7, 88, 68 + ((i6 - mode) * 14), 17);
                        } else {
                            drawString(this.text, 0, 5 + (i6 == fadeTimer ? 0 : 1), 88, 68 + ((i6 - mode) * 14), 17);
                        }
                    }
                }
                // The arrows show that more entries lie above the window, or below the selection.
                if (mode != 0) {
                    spriteDigits.drawFrame(88, 58, 0, 4, 2, 0);
                }
                if (fadeTimer != menuOffsets.length - 1) {
                    spriteDigits.drawFrame(88, 154, 0, 4, 3, 0);
                }
                keyFlags[64] = false;
                // This branch runs only when neither key 5 nor key 14 is active; key 13 then
                // leaves to state 87. With key 5 or 14, execution falls through and the selected
                // entry is opened.
                if (keyStates[5] >= 0 && keyStates[14] >= 0 && keyStates[5] >= 0) {
                    if (keyStates[13] < 0) {
                        playSong(20, 1, 100);
                        next = 87;
                        break;
                    } else {
                        return;
                    }
                }
                drawMessage(true, true, 153, -1);
                playSong(20, 1, 100);
                // Entry 0 opens state 81. Any other entry is parsed for its sub-entry count before
                // state 85.
                if (fadeTimer == 0) {
                    next = 81;
                    break;
                } else {
                    if (this.text != null) {
                        this.text = null;
                    }
                    this.text = new String(stringTable[menuOffsets[fadeTimer]]);
                    // The number after '#' becomes charCount and the text keeps only the title.
                    // cursorX starts at the first sub-entry, and advance at -35 delays the name
                    // scroll.
                    cursorX = this.text.indexOf(35);
                    charCount = Integer.parseInt(this.text.substring(cursorX + 1));
                    this.text = this.text.substring(0, cursorX);
                    cursorX = 0;
                    advance = -35;
                    next = 85;
                    break;
                }
            case 87:
                // State 87 calls unloadLevel and returns to state 20 with the first row selected.
                unloadLevel();
                mode2 = 20;
                colCursor = 0;
                return;
            case 119:
                colCursor = 0;
                mode2 = 4;
                return;
            case 124:
                // State 124 takes two ticks: step 0 loads the splash image if it is absent, and
                // the next step starts the song and moves to state 125.
                if (keyFlags[114]) {
                    colCursor = 0;
                }
                fillScreen(0);
                if (colCursor != 0) {
                    playSong(3, 1, 100);
                    clearKeys();
                    next = 125;
                    break;
                } else {
                    try {
                        if (images[19] == null) {
                            images[19] = Image.createImage("/splash.png");
                        }
                    } catch (Exception ex4) {
                        // A failed load sets mode2 to -1, which the default case ignores, so the
                        // screens stop here.
                        mode2 = -1;
                    }
                    colCursor++;
                    return;
                }
            case 125:
                clipFullScreen();
                // Anchor 3 is HCENTER | VCENTER in MIDP, so the image is centred on (88, 110).
                graphics.drawImage(images[19], 88, 110, 3);
                if (blinkCounter % 10 < 5) {
                    graphics.setColor(0);
                    drawBytes(stringTable[7], 0, 5, 88, 122, 17);
                }
                // Only key 5 leaves the splash screen.
                if (keyStates[5] < 0) {
                    next = 126;
                    break;
                } else {
                    return;
                }
            case 126:
                // State 126 clears the keys and screen, then starts the main-menu setup of state
                // 13.
                clearKeys();
                fillScreen(0);
                showMessageAt(19);
                System.gc();
                next = 13;
                break;
            default:
                return;
        }
        // Reached only through break; stores the state chosen by the case.
        mode2 = next;
    }
}
