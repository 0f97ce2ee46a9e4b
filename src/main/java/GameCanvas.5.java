import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean refresh;
    static boolean[] flags = new boolean[116];
    static long lastTick;
    static long frameTime;
    static byte phase;
    static int counter;
    static byte pendingState;
    static long[] savedValues = new long[7];
    static int frameCount;
    static byte[] buffer;
    static int state;
    static int frameDelta;
    static int count;
    static int[] drawParams = new int[128];
    static int ammo2;
    static int heldKey;
    static int lives;
    static int charUnitA = 0;
    static int colCursor = 0;
    static int index = 0;
    static long currentTime = -1L;
    static long[] fileSizes = null;
    static String[] fileNames = null;
    static Frame[] blocks;
    static Sprite spriteDigits = new Sprite();
    static Sprite effectLayer = new Sprite();
    static Sprite bubbleAnim = new Sprite();
    static Sprite arrowCursor = new Sprite();
    static Sprite boxCursor = new Sprite();
    static Sprite ballSprite = new Sprite();
    static Sprite bombAnim = new Sprite();
    static Sprite bgAnim = new Sprite();
    static Sprite fxAnim = new Sprite();
    static int exitCode;
    static int charCount;
    static int cursorX;
    static int charIndex;
    static int tick;
    static int advance;
    static long elapsedTime2;
    String text;
    String bottomText;
    static int combo = 0;
    static long deadline = -1L;
    static int enemyCount;
    static int enemyIndex;
    static int bulletCount;
    static int bulletIndex;
    static int spawnTimer;
    static int selectedIndex = -1;
    static int mode = 0;
    static int fadeTimer = 0;
    static int gameOverFlag = 0;
    static int difficulty2 = 1;
    static int currentPlayer = 1;
    static int fadeTimer2 = 0;
    static long[] lastContactTime = new long[4];
    static long blinkTime;
    static long bestScore;
    static byte ballState = 0;
    static int[] digitUsed2 = new int[]{8511, 6808, 8511, 2553, 3404, 2553, 4255, 4255, 4255, 4255, 4255, 4255, 2553, 2553, 2553};
    static boolean[] digitUsed = new boolean[15];
    static byte gameMode;
    static int ballY;
    static boolean[] itemsOwned = new boolean[3];
    static int ballVx;
    static int ballVy;
    static byte focusState;
    static Vector messageQueue;
    static int cursor;
    static int messageTimer;
    static int hoverIndex;
    static byte fadeLevel;
    static byte choice2;
    static int dueAmount;
    static int limitB;
    static int costA;
    static int bountyValue;
    static int limitC;
    static int bossPhase;
    static byte alarm;
    static byte animPhase;
    static byte animTick = 0;
    static byte ammo = 0;
    static byte animCount;
    static int highScore;
    static int highScoreIndex = -1;
    static byte attackMode = 0;
    static byte dodgeMode = 0;
    static long lastSaveTime;
    static long creditsTimer = 0L;
    static String nameA;
    static String nameB;
    static int nameScore;
    static int connectState;
    static long eventBase;
    static long minValue = -32768L;
    static long levelTime;
    static byte keyFire = -1;
    static int blinkCount;
    static int[] boardCounts = new int[6];
    static boolean boardReady;
    static long lastValue;
    static int currentScreen;
    static int lifeCount = 1;
    static int captionAlpha;
    static long accumulated = 0L;
    static int levelCount = 2;
    static int activeCount = 0;
    static int[] teams = new int[4];
    static int[] charHeights = new int[4];
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int[] glyphY = new int[4];
    static int[] glyphAdvance = new int[4];
    static int dirtyCount;
    static int hitCount = 0;
    static int commandCount = 0;
    static char[] charBuffer = new char[4];
    static int alignY = 5;
    static int lineHeight;
    static int lastMusic;
    static int bossIndex;
    static int anchorX;
    static long lapTime;
    static byte[][] stringTable;
    static Image[] images = null;
    int dataOffset;
    int difficulty3;
    static int volume = 99;
    static int currentLevel = -1;
    static int cameraX2;
    static int viewY;
    static int blinkCounter;
    static int mode2;
    static int prevLevel;
    static int nextState;
    static long nowTime;
    static Graphics graphics;
    static boolean soundOn;
    static byte[] keyStates;

    private void stepState() {
        switch (mode2) {
            case 33:
                flags[58] = true;
                if (flags[114]) {
                    fillStripes(0, 0, 176, 220);
                    phase = 0;
                    mode2 = 33;
                }
                switch (phase) {
                    case 0:
                        showTopMessage(new String(stringTable[125]));
                        drawLabel(" ", false);
                        phase = (byte) (phase + 1);
                        return;
                    case 1:
                        stopPlayers();
                        System.gc();
                        phase = (byte) (phase + 1);
                        return;
                    case 2:
                        charIndex = flags[53] ? 1 : 0;
                        flags[53] = false;
                        exitCode = 0;
                        colCursor = 0;
                        flags[71] = true;
                        phase = (byte) (phase + 1);
                        return;
                    case 3:
                        if (images[12] == null) {
                            loadPakEntry("/SPRITE.pak", 12, 7, 0);
                        }
                        if (blocks[11] == null) {
                            loadBlock(11, 6);
                        }
                        phase = (byte) (phase + 1);
                        return;
                    case 4:
                        if (selectedIndex == -1) {
                            clearHud();
                            drawScene(false);
                            showTopMessage(" ");
                            drawLabel(" ", false);
                        }
                        drawBottomPanel();
                        drawStripedBand(4, 171, 69, 20, 14, colCursor, true);
                        bombAnim.setFrame(2);
                        bombAnim.speed = 3;
                        bombAnim.setAnim(28);
                        for (int i = 0; i < 5; i++) {
                            drawMenuItem(i);
                        }
                        showTopMessage(new String(stringTable[126]));
                        drawLabel(" ", false);
                        phase = (byte) (phase + 1);
                        return;
                    case 5:
                        mode2 = 34;
                        phase = (byte) 0;
                        return;
                    default:
                        return;
                }
            case 34:
                if (flags[114]) {
                    mode2 = 33;
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 27, 2, 220);
                graphics.fillRect(174, 27, 176, 220);
                if (flags[71]) {
                    graphics.setClip(2, 27, 174, 220);
                    if (exitCode % 5 == 0 && exitCode <= 15) {
                        if (exitCode <= 5) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 27 + exitCode / 5 * 28 / 2, 176, 14);
                            graphics.setColor(6291456);
                            for (int i = 27 + exitCode / 5 * 28 / 2; i < 27 + exitCode / 5 * 28 / 2 + 14 + 2; i++) {
                                if (i % 2 == 0) {
                                    graphics.drawLine(0, i - 1, 176, i - 1);
                                }
                            }
                        } else {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 176 + (exitCode - 10) / 5 * 44 / 2, 176, 22);
                            graphics.setColor(6291456);
                            for (int i = 176 + (exitCode - 10) / 5 * 44 / 2; i < 176 + (exitCode - 10) / 5 * 44 / 2 + 22; i++) {
                                if (i % 2 == 0) {
                                    graphics.drawLine(0, i - 1, 176, i - 1);
                                }
                            }
                        }
                    } else if (exitCode > 15) {
                        flags[71] = false;
                        flags[58] = true;
                    }
                }
                if (exitCode == 0) {
                    clearHud();
                    drawStringBytes(stringTable[120], 0, 6, 88, 17, 3);
                } else if (exitCode == 37) {
                    clearHud();
                    drawStringBytes(stringTable[122], 0, 6, 2, 2, 20);
                    drawScore(accumulated);
                } else if (exitCode == 74) {
                    clearHud();
                    drawStringBytes(stringTable[121], 0, 6, 2, 2, 20);
                    drawScore(fileSizes[2]);
                } else if (exitCode == 111) {
                    exitCode = -1;
                }
                graphics.setClip(0, 55, 176, 121);
                if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                    if (keyStates[3] >= 0 && keyStates[4] >= 0) {
                        if (keyStates[1] < 0 || keyStates[2] < 0) {
                            flags[58] = true;
                            int prevCol = colCursor;
                            if (keyStates[2] < 0) {
                                colCursor++;
                                if (colCursor > 4) {
                                    colCursor = 0;
                                }
                            } else {
                                colCursor--;
                                if (colCursor < 0) {
                                    colCursor = 4;
                                }
                            }
                            drawStripedBand(4, 171, 69, 20, 14, colCursor, true);
                            drawStripedBand(4, 171, 69, 20, 14, prevCol, false);
                            drawMenuItem(colCursor);
                            drawMenuItem(prevCol);
                        }
                    } else {
                        flags[58] = true;
                        switch (colCursor) {
                            case 1:
                                currentLevel = -1;
                                volume = keyStates[3] < 0 ? volume - 33 : volume + 33;
                                if (volume < 0) {
                                    volume = 99;
                                }
                                if (volume > 99) {
                                    volume = 0;
                                }
                                setVolume(volume);
                                playSong(20, 1, 100);
                                break;
                            case 2:
                                soundOn = !soundOn;
                                if (soundOn) {
                                    addCost(500);
                                }
                                break;
                            default:
                                return;
                        }
                        drawStripedBand(4, 171, 69, 20, 14, colCursor, true);
                        drawMenuItem(colCursor);
                    }
                } else {
                    flags[58] = true;
                    switch (colCursor) {
                        case 0:
                            playSong(20, 1, 75);
                            mode2 = 35;
                            break;
                        case 3:
                            playSong(20, 1, 75);
                            prevLevel = 33;
                            phase = (byte) 0;
                            mode2 = 28;
                            break;
                        case 4:
                            playSong(20, 1, 75);
                            prevLevel = 33;
                            phase = (byte) 0;
                            mode2 = 29;
                            break;
                        default:
                            break;
                    }
                }
                bombAnim.setPosition(4, 71 + colCursor * 20 - 2);
                bombAnim.setPosition(158, 71 + colCursor * 20 - 2);
                if (flags[58]) {
                    String str = (colCursor == 1 || colCursor == 2) ? " " : new String(stringTable[126]);
                    showTopMessage(str);
                    drawLabel(" ", false);
                    flags[58] = false;
                }
                exitCode++;
                return;
            case 35:
                stepState2();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawResults(true, -1);
                if (selectedIndex != -1) {
                    mode2 = pendingState;
                    flags[90] = true;
                    colCursor = 0;
                    boolean isMenu3D = pendingState >= 104 && pendingState <= 107;
                    if (isMenu3D) {
                        clearHud();
                        clipPlayField();
                        drawScene(false);
                    } else {
                        clearTopBar();
                        fillStripes(0, 51, 176, 220);
                    }
                    exitCode = (int) savedValues[0];
                    charCount = (int) savedValues[1];
                    cursorX = (int) savedValues[2];
                    charIndex = (int) savedValues[3];
                    tick = (int) savedValues[4];
                    advance = (int) savedValues[5];
                    elapsedTime2 = savedValues[6];
                    pendingState = (byte) -1;
                    if ((mode2 == 67 || mode2 == 58 || mode2 == 64) && exitCode < 0) {
                        startScript(charCount, 0, 12, 2, 1, 2, 2);
                    }
                } else {
                    mode2 = frameCount;
                    frameCount = -1;
                    mode2 = 49;
                    refresh = true;
                    fadeTimer2 = 0;
                    flags[70] = false;
                    flags[53] = charIndex != 0;
                    flags[90] = false;
                    drawScene(false);
                }
                selectedIndex = -1;
                showTopMessage(new String(stringTable[124]));
                drawLabel(" ", false);
                state = 0;
                keyStates[5] = (byte) 0;
                return;
            case 37:
                fillScreen(0);
                loadPakEntry("/SPRITE.pak", 13, 13, 0);
                loadPakEntry("/SPRITE.pak", 14, 14, 0);
                System.gc();
                loadSprites(0);
                System.gc();
                drawStringBytes(stringTable[5], 0, 5, 176, 220, 40);
                colCursor = 0;
                mode2 = 38;
                return;
            case 38:
                if (flags[114]) {
                    mode2 = 37;
                    restartScriptAlt();
                    return;
                }
                int loadResult = loadStage(colCursor);
                if (loadResult == 1) {
                    mode2 = nextState;
                    nextState = -1;
                    return;
                } else if (loadResult == -1) {
                    mode2 = 37;
                    restartScriptAlt();
                    return;
                } else {
                    colCursor++;
                    return;
                }
            case 42:
                fillScreen(0);
                flags[53] = false;
                viewY = 107;
                fillScreen(0);
                if (difficulty2 == 0) {
                    difficulty2 = 1;
                }
                resetCells();
                drawScene(false);
                mode2 = 44;
                return;
            case 44:
                currentPlayer = 1;
                tick = 1;
                boxCursor.setFrame(1);
                boxCursor.speed = 2;
                cursorX = -40;
                charIndex = 1;
                effectLayer.setFrame(1);
                effectLayer.speed = 2;
                effectLayer.setAnim(58);
                bubbleAnim.setFrame(1);
                bubbleAnim.speed = 2;
                bubbleAnim.setAnim(59);
                mode2 = 45;
                loadScript("/VIDEO_OPTIONAL.pak", 0);
                viewY = 107;
                playSong(16, 1, 90);
                startScript(0, 2, 2, 2, 1, 2, 2);
                System.gc();
                Runtime.getRuntime().freeMemory();
                showTopMessage(new String(stringTable[127]));
                return;
            case 45:
                if (flags[114]) {
                    mode2 = 44;
                }
                charCount = -1;
                if (viewY == 0 || viewY == 107) {
                    tick = 0;
                    charCount = 0;
                }
                if (charCount != -1 && dataOffset != charCount && tick == 0) {
                    startScript(charCount, 2, 2, 2, 1, 2, 2);
                    tick = 2;
                } else if (flags[111] || charIndex == 1) {
                    charIndex = 0;
                    tick = 1;
                    viewY -= cursorX * count >> 12;
                    if (viewY < 0 || viewY > 107) {
                        viewY = viewY < 0 ? 0 : 107;
                        dataOffset = -1;
                        tick = 0;
                        cursorX *= -1;
                    }
                    clearHud();
                    drawStringBytes(stringTable[206], 0, 5, 88, 8, 17);
                    showTopMessage(new String(stringTable[127]));
                    drawLabel(" ", false);
                    updateAnimation();
                    drawScene(false);
                    effectLayer.setPosition(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2);
                    bubbleAnim.setPosition(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2);
                }
                if (!flags[111]) {
                    restartScript();
                }
                if (keyStates[5] < 0) {
                    mode2 = 46;
                    charCount = 12;
                    clearHud();
                    return;
                }
                break;
            case 46:
                if (flags[114]) {
                    drawMessage(true, true, -1, 125);
                }
                if (dataOffset != charCount) {
                    scheduleMenu(0, 1, 95);
                    startScript(charCount, 2, 2, 2, 1, 2, 2);
                }
                if (!flags[111]) {
                    restartScript();
                    return;
                }
                mode2 = 47;
                return;
            case 47:
                refresh = true;
                resetCells();
                for (int i = 1; i <= difficulty2; i++) {
                    clearRecordStore(i);
                }
                flags[79] = false;
                mode2 = 48;
                colCursor = 0;
                System.gc();
                return;
            case 48:
                if (flags[114]) {
                    colCursor = 0;
                    return;
                }
                if (colCursor == 0) {
                    stopPlayers();
                    closePlayers();
                    releaseScript();
                    System.gc();
                    drawMessage(true, true, -1, 125);
                    colCursor++;
                    return;
                }
                if (colCursor == 1) {
                    flags[90] = false;
                    selectedIndex = -1;
                    flags[46] = false;
                    flags[78] = true;
                    resetCells();
                    initLevel();
                    accumulated = 0L;
                    lastValue = -1L;
                    ballVy = -1;
                    messageQueue = new Vector();
                    activeCount = 0;
                    dirtyCount = 0;
                    resetView();
                    showCaption(true);
                    flags[80] = false;
                    colCursor++;
                    return;
                }
                if (colCursor == 2) {
                    if (loadScriptChecked("/VIDEO_BASIC2.pak", 0, true) < 0) {
                        colCursor = 0;
                        closeResource();
                        return;
                    }
                    colCursor++;
                    return;
                }
                if (colCursor == 3) {
                    showTopMessage(new String(stringTable[124]));
                    drawLabel(" ", false);
                    colCursor++;
                    return;
                }
                if (colCursor == 4) {
                    refresh = true;
                    mode2 = 49;
                    colCursor = 0;
                    return;
                }
                break;
            case 49:
                flags[70] = false;
                flags[71] = false;
                fadeTimer2 = 0;
                commandCount = 0;
                if (keyStates[14] >= 0 && !flags[114]) {
                    if (flags[75]) {
                        if (keyStates[12] < 0 && flags[75]) {
                            flags[76] = !flags[76];
                            if (activeCount == 1) {
                                flags[63] = !flags[76];
                            }
                        }
                        if (keyStates[12] < 0 && flags[75]) {
                            flags[63] = !flags[63];
                        }
                        if (flags[76] && keyStates[7] < 0) {
                            accumulated = 0L;
                        }
                        if (flags[76] && keyStates[8] < 0) {
                            addScore(50000000L);
                        }
                        if (flags[76] && keyStates[9] < 0 && flags[75]) {
                            setPendingAction(0, 56);
                        }
                        if (flags[76] && keyStates[6] < 0 && flags[75]) {
                            setPendingAction(2, 62);
                        }
                        if (flags[76] && keyStates[10] < 0 && flags[75]) {
                            setPendingAction(3, 65);
                        }
                    }
                    exitCode = posX[0] + 32 >> 6;
                    charCount = posY[0] + 32 >> 6;
                    // the player stands in the zone where up/down scrolls the view
                    boolean inScrollZone = exitCode >= 165 && exitCode <= 168 && charCount >= 270 && charCount <= 276;
                    if (!flags[67] && deadline >= 0L) {
                        if (deadline >= 2000L) {
                            combo = 0;
                            flags[104] = false;
                            flags[105] = false;
                            lapTime = 0L;
                            deadline = -1L;
                            refresh = true;
                        } else {
                            deadline += (long) frameDelta;
                        }
                    }
                    if (!flags[67] && boardCounts[2] == 0 && flags[93] && !inScrollZone && combo < 3 && currentScreen != 16 && activeCount > 0) {
                        if (keyStates[7] < 0 && !flags[63]) {
                            moveSprites(-1);
                        } else if (keyStates[8] < 0 && !flags[63]) {
                            moveSprites(1);
                        } else if (keyStates[1] < 0 && !flags[63]) {
                            moveSprites(0);
                        }
                        if (combo == 3 && flags[45]) {
                            flags[0] = true;
                        }
                    }
                    if (keyStates[5] > 0 && !flags[63] && !flags[67] && (currentScreen == 8 || currentScreen == 10)) {
                        state += frameDelta;
                        if (state > 1000) {
                            state = 1000;
                        }
                        flags[78] = false;
                    }
                    if (keyStates[5] <= 0 && !flags[67]) {
                        state = 0;
                    }
                    if (keyStates[5] == 0 && !flags[67]) {
                        index = 0;
                    }
                    if (inScrollZone) {
                        flags[93] = false;
                        if (keyStates[1] > 0) {
                            viewY -= 2;
                            if (viewY < 2) {
                                viewY = 2;
                            }
                        } else if (keyStates[2] > 0) {
                            viewY += 2;
                            if (viewY > 105) {
                                viewY = 105;
                            }
                        } else if (keyStates[5] > 0) {
                            viewY = 107;
                        }
                    } else {
                        flags[93] = true;
                        updateCamera();
                    }
                    if (flags[67]) {
                        resetDirections();
                    } else if (flags[63]) {
                        resetDirections();
                    } else if (!inScrollZone) {
                        byte topA = keyStates[2] > 0 ? keyStates[2] : keyStates[3];
                        byte bottomA = keyStates[2] > 0 ? keyStates[2] : keyStates[4];
                        updateDirections(topA, bottomA);
                        int shift = 0;
                        if (keyStates[3] < 0) {
                            shift = -1;
                        } else if (keyStates[4] < 0) {
                            shift = 1;
                        }
                        boolean[] b = new boolean[]{false, false, false};
                        if (shift != 0) {
                            for (int j = 0; j < 3; j++) {
                                int src = j + shift;
                                while (src < 0) {
                                    src += 3;
                                }
                                b[src % 3] = itemsOwned[j];
                            }
                            for (int j = 0; j < 3; j++) {
                                itemsOwned[j] = b[j];
                                if (itemsOwned[j]) {
                                    setMark(54 + j, 0);
                                } else {
                                    setMark(54 + j, 1);
                                }
                            }
                        }
                    }
                    if (connectState != 0) {
                        exitCode = (connectState & 0xf0000000) >>> 28;
                        charCount = ((connectState & 0xf000000) >>> 24) * 10;
                        cursorX = connectState & 0xffffff | 0xff000000;
                        charIndex = (int) (currentTime - eventBase);
                        if (charIndex >= exitCode * 2 * charCount) {
                            connectState = 0;
                            flags[99] = false;
                        } else {
                            charIndex %= 2 * charCount;
                            if (charIndex < charCount) {
                                fillPlayField(cursorX);
                                flags[99] = true;
                            }
                        }
                    }
                    if (!flags[99]) {
                        boolean flag2 = true;
                        boolean flag3 = true;
                        if (boardCounts[2] == 1 || boardCounts[2] == 2 || boardCounts[2] == 3 || (boardCounts[2] == 4 && gameMode != 6 && gameMode != 7)) {
                            flag2 = false;
                            flag3 = false;
                        } else if (boardCounts[2] >= 5 && boardCounts[2] != -1) {
                            flag2 = true;
                            flag3 = false;
                        } else if (boardCounts[2] == -1) {
                            flag2 = false;
                            flag3 = true;
                        } else if (gameMode == 1) {
                            flag2 = true;
                            flag3 = true;
                        }
                        if (boardCounts[2] == 4 && gameMode == 7) {
                            flag2 = false;
                            flag3 = true;
                        }
                        if (flag2) {
                            for (int j = 0; j < activeCount; j++) {
                                updatePlayer(j);
                            }
                        }
                        if (commandCount == 0 || !flag3) {
                            for (int j = 0; j < activeCount; j++) {
                                charBuffer[j] = '\u0000';
                            }
                        }
                        if (flag3) {
                            runCommands();
                        }
                        if (focusState != -1 && boardCounts[2] != 1) {
                            if (focusState == 4) {
                                mode2 = 104;
                            } else {
                                setPendingAction(focusState, (byte) (56 + focusState * 3));
                            }
                            messageQueue.removeAllElements();
                        }
                        flags[100] = false;
                        if (mode2 == 49) {
                            if (flag3) {
                                clampLimit();
                            }
                            compactQueue();
                            if (activeCount > 1) {
                                resolveCollisions();
                            }
                            updateBoard();
                            if (!flags[4]) {
                                updateAnimation();
                            }
                            if (boardCounts[2] >= 5 && boardCounts[2] != -1) {
                                if (boardCounts[2] == 5) {
                                    boardCounts[2] = 0;
                                } else {
                                    int val2 = ((boardCounts[2] & ~7) >> 3) - frameDelta;
                                    if (val2 < 0) {
                                        val2 = 0;
                                    }
                                    boardCounts[2] = 5 | val2 << 3;
                                    if (val2 == 1000 - frameDelta) {
                                        exitCode = Math.abs((posX[0] >> 6) - 115);
                                        charCount = Math.abs((posY[0] >> 6) - 124);
                                        if (exitCode < 16 && charCount < 16) {
                                            glyphAdvance[0] = 79;
                                            glyphY[0] = 10240;
                                            setPosition(0);
                                        } else {
                                            exitCode = Math.abs((posX[0] >> 6) - 71);
                                            charCount = Math.abs((posY[0] >> 6) - 98);
                                            if (exitCode < 16 && charCount < 16) {
                                                glyphAdvance[0] = 56;
                                                glyphY[0] = 10240;
                                                setPosition(0);
                                            }
                                        }
                                    }
                                }
                            }
                            if (boardCounts[2] == 4 || boardCounts[2] == 1) {
                                exitCode = (boardCounts[4] << 6) - posX[0];
                                charCount = (boardCounts[5] << 6) - posY[0];
                                cursorX = isqrt(exitCode * exitCode + charCount * charCount);
                                cursorX = cursorX + 32 >> 6;
                                if (cursorX != 0) {
                                    exitCode /= cursorX;
                                    charCount /= cursorX;
                                    charIndex = Math.abs(glyphY[0]) >> 6;
                                    if (charIndex < 1) {
                                        charIndex = 1;
                                    }
                                    if (charIndex > cursorX) {
                                        charIndex = cursorX;
                                    }
                                    posX[0] += exitCode * charIndex;
                                    posY[0] += charCount * charIndex;
                                    flags[100] = true;
                                }
                            }
                            if (boardCounts[2] == 4 && !flags[100]) {
                                if (boardCounts[3] >= 20 && (attackMode == 0 || attackMode == 1 && messageQueue.size() == 0 || attackMode == 2 && flags[111]
                                        || attackMode == 3 && flags[111] && messageQueue.size() == 0) || (attackMode == 4 || attackMode == 5) && gameMode != 6) {
                                    attackMode = 0;
                                    flags[63] = false;
                                    if (boardCounts[4] == 64) {
                                        boardCounts[2] = 5;
                                    } else {
                                        boardCounts[2] = 8005;
                                    }
                                } else {
                                    boardCounts[3] = boardCounts[3] + 1;
                                }
                            }
                        }
                    }
                    if (mode2 == 49 && !flags[99]) {
                        if (boardCounts[2] == 1 && !flags[100]) {
                            drawScene(false);
                        } else {
                            boolean hasMsg = messageQueue.size() > 0;
                            if (!hasMsg) {
                                flags[83] = false;
                            }
                            if (ballVy >= 0 && !flags[100] || ballVy == 16 || ballVy == 128) {
                                drawScene(false);
                                mode2 = 71;
                                nextState = 68;
                            } else if (combo == 3) {
                                if (flags[67]) {
                                    setState(0);
                                    lifeCount = 0;
                                    gameOverFlag = 0;
                                    flags[101] = false;
                                }
                                flags[53] = false;
                                if (refresh) {
                                    flags[105] = true;
                                }
                                if (flags[105]) {
                                    flags[67] = true;
                                    clearHud();
                                    drawStringBytes(stringTable[15], 0, 6, 88, 10, 17);
                                    flags[105] = false;
                                    if (!refresh) {
                                        playSong(10, 1, 80);
                                        tickEnemy();
                                        activateGroup(4);
                                    }
                                }
                                drawScene(true);
                                lapTime += (long) frameDelta;
                                refresh = false;
                            } else if (combo == 2) {
                                flags[53] = false;
                                if (refresh) {
                                    flags[104] = true;
                                }
                                if (flags[104]) {
                                    clearHud();
                                    drawStringBytes(stringTable[17], 0, 6, 88, 10, 17);
                                    flags[104] = false;
                                    if (!refresh) {
                                        lapTime = 0L;
                                    }
                                }
                                drawScene(true);
                                lapTime += (long) frameDelta;
                                if (lapTime >= 2000L) {
                                    refresh = true;
                                }
                                refresh = false;
                            } else if (flags[51]) {
                                flags[53] = false;
                                if (flags[52]) {
                                    showCaption2(nameA, nameB, nameScore);
                                    flags[52] = false;
                                    clearHud();
                                } else if (advanceText(false)) {
                                    flags[51] = false;
                                }
                                drawScene(true);
                            } else if (hasMsg) {
                                String str = (String) messageQueue.elementAt(0);
                                char c0 = str.charAt(0);
                                cursor = str.charAt(c0 != ']' ? 1 : 2) == '.' ? 800 : 2000;
                                if (boardCounts[2] != 3) {
                                    drawScene(boardCounts[2] != -1);
                                }
                                if (messageTimer >= cursor) {
                                    if (flags[92]) {
                                        flags[92] = false;
                                    }
                                    if (!flags[48]) {
                                        messageQueue.removeElementAt(0);
                                    } else {
                                        messageQueue.removeElementAt(0);
                                        if (messageQueue.size() > 0) {
                                            messageQueue.removeElementAt(0);
                                        }
                                        flags[48] = false;
                                    }
                                    refresh = true;
                                    if (messageQueue.size() > 0) {
                                        messageTimer = 0;
                                    }
                                } else {
                                    if (hoverIndex >= 0 || messageTimer == 0 || refresh || flags[92]) {
                                        char marker;
                                        if (c0 == ']') {
                                            c0 = str.charAt(1);
                                            marker = ']';
                                        } else {
                                            marker = c0;
                                        }
                                        if (c0 != '&' && c0 != '%' && c0 != '!') {
                                            hoverIndex = -1;
                                        } else if ((c0 == '&' || c0 == '!' || c0 == '%') && messageTimer == 0) {
                                            hoverIndex = 300;
                                        }
                                        refresh = false;
                                        if (currentScreen != 16) {
                                            clearHud();
                                        }
                                        flags[91] = true;
                                        if ((c0 == '&' || c0 == '!' || c0 == '%') && hoverIndex > 0) {
                                            flags[91] = hoverIndex <= 0 || blinkCounter % 4 < 2;
                                        }
                                        char c = marker;
                                        if (marker != '?' && c != '[' && !flags[53]
                                                && (!flags[91] || c != '&' && c != '@' && c != '|' && c != '!')) {
                                            if (c != '~' && (!flags[91] || c != ']' && c != '*' && c != '%')) {
                                                if (flags[91]) {
                                                    if (!flags[48]) {
                                                        drawString(str, 0, 6, 88, 10, 17);
                                                    } else {
                                                        String second = (String) messageQueue.elementAt(1);
                                                        showStatus(highScore, str, second);
                                                    }
                                                }
                                            } else {
                                                if (c == ']') {
                                                    int len = Character.digit(str.charAt(3), 10);
                                                    charIndex = str.substring(5, 5 + len).length();
                                                    text = new StringBuffer().append(formatList(str.substring(5, 5 + len), ","))
                                                            .append(str.charAt(4))
                                                            .append(str.substring(5 + len, str.length())).toString();
                                                    c = str.charAt(1);
                                                    advance = 0;
                                                    if (charIndex > 7) {
                                                        advance = 2;
                                                    } else if (charIndex > 3) {
                                                        advance = 1;
                                                    }
                                                    charIndex = str.length() - 4;
                                                } else {
                                                    if (!Character.isDigit(str.charAt(2))) {
                                                        text = str.substring(3, str.length());
                                                        charIndex = text.length() + 1;
                                                        text = new StringBuffer().append(str.substring(2, 3)).append(formatList(text, ",")).toString();
                                                    } else {
                                                        text = str.substring(2, str.length());
                                                        charIndex = text.length();
                                                        text = formatList(text, ",");
                                                    }
                                                    advance = 0;
                                                    if (charIndex > 7) {
                                                        advance = 2;
                                                    } else if (charIndex > 3) {
                                                        advance = 1;
                                                    }
                                                }
                                                charCount = text.length();
                                                cursorX = 88 - (charIndex * (flags[45] ? 12 : 16) + advance * 6) / 2;
                                                if (c != '~' && !flags[92]) {
                                                    drawText();
                                                } else {
                                                    blinkCount--;
                                                    flags[92] = true;
                                                    if (blinkCount >= 0) {
                                                        if (blinkCount % 2 == 0) {
                                                            graphics.setColor(16769451);
                                                            graphics.setClip(0, 0, 176, 27);
                                                            graphics.fillRect(0, 0, 176, 27);
                                                        } else {
                                                            clearHud();
                                                        }
                                                    } else {
                                                        flags[92] = false;
                                                        drawText();
                                                    }
                                                }
                                            }
                                        } else {
                                            String cmd = str.substring(2, str.length());
                                            if (c == '|') {
                                                drawTopFrame();
                                            }
                                            flags[53] = c == '!';
                                            if (c != '[' && !flags[92]) {
                                                if (c == '?') {
                                                    if (flags[55]) {
                                                        clearHud();
                                                        drawTextBlock(cmd, 0, 0);
                                                    } else {
                                                        drawHudBackground(0);
                                                        drawTextBlock(cmd, 0, 2);
                                                    }
                                                    flags[55] = !flags[55];
                                                } else {
                                                    showMessage(cmd);
                                                }
                                            } else {
                                                blinkCount--;
                                                flags[92] = true;
                                                if (blinkCount >= 0) {
                                                    if (blinkCount % 2 == 0) {
                                                        graphics.setColor(16769451);
                                                        graphics.setClip(0, 0, 176, 27);
                                                        graphics.fillRect(0, 0, 176, 27);
                                                    } else {
                                                        clearHud();
                                                    }
                                                } else {
                                                    flags[92] = false;
                                                    if (cmd.compareTo("#Cdummy") != 0) {
                                                        showMessage(cmd);
                                                    } else {
                                                        messageTimer = cursor;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    messageTimer += frameDelta;
                                    if (hoverIndex == 0) {
                                        hoverIndex = -1;
                                    } else {
                                        hoverIndex -= frameDelta;
                                        if (hoverIndex < 0) {
                                            hoverIndex = 0;
                                        }
                                    }
                                }
                            } else {
                                if (boardCounts[2] != 3 && boardCounts[2] != -1) {
                                    drawScene(attackMode != 5);
                                } else if (boardCounts[2] == -1) {
                                    drawScene(false);
                                }
                                drawScreen();
                            }
                        }
                        if ((boardCounts[2] == 1 || boardCounts[2] == 3) && !flags[100]) {
                            if (boardCounts[2] == 1 && !arrowCursor.arrived) {
                                if (boardCounts[4] == 90) {
                                    arrowCursor.arrived = true;
                                } else {
                                    arrowCursor.setPosition(boardCounts[4], boardCounts[5] - viewY + 27 + 2);
                                }
                                if (boardCounts[4] == 115) {
                                    ballSprite.setPosition(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2);
                                }
                            } else if (boardCounts[2] == 3 && !arrowCursor.arrived) {
                                drawScene(false);
                                arrowCursor.setPosition(boardCounts[0], boardCounts[1] - viewY + 27 + 2);
                                if (boardCounts[4] == 115) {
                                    ballSprite.setPosition(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2);
                                }
                            }
                            if (arrowCursor.arrived) {
                                if (boardCounts[2] == 3 && (dodgeMode == 0 || dodgeMode == 1 && messageQueue.size() == 0 || dodgeMode == 2 && flags[111]
                                        || dodgeMode == 3 && flags[111] && messageQueue.size() == 0 || (dodgeMode == 4 || dodgeMode == 5) && gameMode != 6)) {
                                    dodgeMode = 0;
                                    scheduleMenu(8, 1, 10);
                                    flags[63] = false;
                                    boardCounts[2] = 8005;
                                    glyphAdvance[0] = 64;
                                    glyphY[0] = 1000;
                                    setPosition(0);
                                    if (!flags[10] && boardCounts[0] == 115) {
                                        ballSprite.setAnim(121);
                                        fadeLevel = 0;
                                        choice2 = 0;
                                    }
                                } else if (boardCounts[2] == 1) {
                                    playSong(highScoreIndex != -1 ? highScoreIndex : 4, 1, 10);
                                    if (ballVy != -1) {
                                        boardCounts[2] = 2;
                                        boardCounts[3] = 0;
                                    } else if (dodgeMode != 4 && dodgeMode != 5 || gameMode != 6) {
                                        if (boardCounts[0] == -1) {
                                            boardCounts[2] = 0;
                                            stopPlayer(0);
                                            resumeGame(false);
                                            resetPlayer(0);
                                        } else {
                                            boardCounts[2] = 3;
                                            arrowCursor.setAnim(3);
                                        }
                                    } else {
                                        boardCounts[2] = -1;
                                    }
                                    if (gameMode != 6) {
                                        teams[0] = 0;
                                        charHeights[0] = 0;
                                    }
                                    flags[63] = false;
                                    if (boardCounts[0] != -1) {
                                        posX[0] = boardCounts[0] << 6;
                                        posY[0] = boardCounts[1] << 6;
                                    }
                                }
                            }
                        }
                        if (flags[54]) {
                            flags[53] = false;
                            String label;
                            if (nowTime - levelTime <= 5000L) {
                                label = getText(133);
                            } else if (nowTime - levelTime <= 10000L) {
                                label = getText(134);
                            } else if (nowTime - levelTime <= 15000L) {
                                label = getText(135);
                            } else {
                                flags[54] = false;
                                label = " ";
                            }
                            drawLabel(label, false);
                        }
                        if (minValue != -32768L) {
                            lastSaveTime = minValue;
                            exitCode = (int) (minValue / 1000L);
                            minValue -= (long) frameDelta;
                            if (minValue < 0L) {
                                minValue = 0L;
                            }
                            charCount = (int) (minValue / 1000L);
                            if (exitCode != charCount) {
                                refresh = true;
                            }
                        }
                        if (creditsTimer >= 0L && nowTime - creditsTimer > 6000L && flags[50]) {
                            flags[50] = false;
                            creditsTimer = -1L;
                        }
                        advanceTime(frameDelta);
                    }
                    if (cameraX2 != 0) {
                        clipPlayField();
                        graphics.setColor(0);
                        if (cameraX2 < 0) {
                            graphics.fillRect(0, 0, -cameraX2, 220);
                        }
                        if (cameraX2 > 0) {
                            graphics.fillRect(176 - cameraX2, 0, cameraX2, 220);
                            return;
                        }
                    }
                    break;
                }
                clearDirections();
                return;
            case 50:
                return;
            case 88:
                resetDirections();
                flags[53] = false;
                hideLabels();
                drawResults(true, currentPlayer);
                playSong(6, 1, 90);
                loadScript("/VIDEO_OPTIONAL.pak", 0);
                startScript(6, 2, 2, 2, 1, 2, 2);
                mode2 = 89;
                return;
            case 89:
                if (flags[114]) {
                    restoreScreen();
                    clearHud();
                    drawScene(false);
                    showTopMessage(" ");
                    drawLabel(" ", false);
                    mode2 = 88;
                }
                restartScript();
                if (flags[111]) {
                    mode2 = 90;
                    return;
                }
                break;
            case 90:
                if (difficulty2 == 2) {
                    lastTick = -1L;
                    frameTime = -1L;
                    mode2 = 127;
                    return;
                }
                mode2 = 97;
                return;
            case 91:
                if (blinkTime < 2000L) {
                    blinkTime += (long) frameDelta;
                    return;
                }
                flags[53] = false;
                clearHud();
                drawScene(false);
                toggleOverlay(true, 1);
                stepState2();
                graphics.setColor(0);
                graphics.fillRect(0, 215, 176, 5);
                loadScript("/VIDEO_LCHANCE.pak", 0);
                startScript(0, 2, 2, 2, 1, 2, 2);
                mode2 = 92;
                exitCode = randomRange(0, 9);
                text = Long.toString(accumulated);
                charCount = accumulated >= 10L ? Character.digit(text.charAt(text.length() - 2), 10) : 0;
                cursorX = accumulated >= 1L ? Character.digit(text.charAt(text.length() - 1), 10) : 0;
                charIndex = 0;
                return;
            case 92:
                if (flags[114]) {
                    clearTopBar();
                    fillStripes(0, 51, 176, 220);
                }
                restartScript();
                if ((keyStates[3] < 0 || keyStates[5] < 0 || keyStates[4] < 0) && difficulty3 < 3) {
                    difficulty3 = 3;
                }
                spriteDigits.drawFrame(0, 4, 2, 3, 15 + charCount, 0);
                spriteDigits.drawFrame(12, 4, 2, 3, 15 + cursorX, 0);
                if (difficulty3 == 5) {
                    if (charIndex == 4 && exitCode != charCount) {
                        playEffect(12, 1, 90);
                    }
                    spriteDigits.drawFrame(33, 4, 2, 3, 15 + exitCode, 0);
                    spriteDigits.drawFrame(45, 4, 2, 3, 15, 0);
                    if (charIndex >= 30) {
                        toggleOverlay(false, 1);
                        if (exitCode == charCount) {
                            flags[5] = true;
                            mode2 = 94;
                            return;
                        }
                        resetCells();
                        mode2 = 88;
                        return;
                    }
                    charIndex++;
                    return;
                }
                break;
            case 94:
                exitCode = 0;
                clearHud();
                mode2 = 95;
                return;
            case 95:
                setupOverlay(true, 1);
                addMessage(new StringBuffer().append("#C").append(getText(112)).toString(), false);
                scheduleMenu(1, 1, 100);
                mode2 = 96;
                return;
            case 96:
                loadScript("/VIDEO_BASIC2.pak", 0);
                resumeGame(true);
                flags[49] = true;
                flags[3] = false;
                mode2 = 49;
                return;
            case 97:
                drawMessage(true, true, -1, 1);
                toggleOverlay(true, 1);
                loadScript("/VIDEO_BASIC.pak", 0);
                startScript(0, 2, 2, 2, 1, 2, 2);
                advance = 0;
                bestScore = 0L;
                for (int i = 0; i < difficulty2; i++) {
                    drawResults(false, i + 1);
                    if (accumulated > bestScore) {
                        bestScore = accumulated;
                        advance = i;
                    }
                }
                if (boardReady) {
                    accumulated = 9999999999L;
                    bestScore = 9999999999L;
                }
                mode2 = 98;
                return;
            case 98:
                if (flags[114]) {
                    fillScreen(0);
                    clearHud();
                    fillStripes(0, 27, 176, 215);
                    showTopMessage(new String(stringTable[1]));
                    startScript(0, 2, 2, 2, 1, 2, 2);
                }
                stepState2();
                restartScript();
                drawScore(difficulty3 < 2 ? bestScore : fileSizes[2]);
                if (keyStates[5] >= 0 && keyStates[5] >= 0 && keyStates[14] >= 0) {
                    break;
                }
                mode2 = 99;
                return;
            case 99:
                mode2 = 100;
                toggleOverlay(false, 1);
                return;
            case 100: {
                flags[53] = false;
                text = null;
                text = new String(stringTable[20]);
                bottomText = advance == 0 ? "1P" : "2P";
                if (difficulty2 != 1) {
                    text = new StringBuffer().append(text).append(", ").append(bottomText).toString();
                }
                drawLabel(new String(stringTable[129]), false);
                showTopMessage(new String(stringTable[128]));
                int next;
                if (bestScore > fileSizes[2]) {
                    exitCode = 2;
                    bottomText = "1. :";
                    next = 101;
                } else if (bestScore > fileSizes[1]) {
                    exitCode = 1;
                    bottomText = "2. :";
                    next = 101;
                } else if (bestScore > fileSizes[0]) {
                    exitCode = 0;
                    bottomText = "3. :";
                    next = 101;
                } else {
                    showTopMessage(" ");
                    drawLabel(" ", false);
                    next = 44;
                }
                mode2 = next;
                charCount = 0;
                if (buffer != null) {
                    buffer = null;
                }
                buffer = new byte[3];
                buffer[0] = 95;
                buffer[1] = 95;
                buffer[2] = 95;
                return;
            }
            case 101: {
                clearHud();
                if (flags[114]) {
                    restoreScreen();
                    drawScene(false);
                    showTopMessage(" ");
                    drawLabel(" ", false);
                }
                drawString(text, 0, 5, 0, 2, 20);
                drawString(bottomText, 0, 5, 86, 14, 20);
                String entered = new String(buffer);
                for (int i = 0; i < 3; i++) {
                    boolean visible = true;
                    if (i == charCount) {
                        visible = blinkCounter % 4 < 2;
                    }
                    if (visible) {
                        drawString(entered.substring(i, i + 1), 0, 5, 124 + 17 * i, 14, 20);
                    }
                }
                if (keyStates[4] < 0) {
                    buffer[charCount]++;
                }
                if (keyStates[3] < 0) {
                    buffer[charCount]--;
                }
                // keep the edited character within underscore, A-Z, 0-9 and space
                byte ch = buffer[charCount];
                if (ch != 95) {
                    if (ch == 96) {
                        buffer[charCount] = 65;
                    } else if (ch == 94) {
                        buffer[charCount] = 90;
                    } else if (ch == 31) {
                        buffer[charCount] = 90;
                    } else if (ch == 33) {
                        buffer[charCount] = 48;
                    } else if (ch > 57 && ch < 64) {
                        buffer[charCount] = 65;
                    } else if (ch >= 48) {
                        if (ch < 65 && ch > 56) {
                            buffer[charCount] = 57;
                        } else if (ch > 90) {
                            buffer[charCount] = 32;
                        }
                    } else {
                        buffer[charCount] = 32;
                    }
                }
                if (keyStates[5] < 0 || keyStates[14] < 0) {
                    if (charCount == 2) {
                        for (int i = 0; i < exitCode; i++) {
                            fileSizes[i] = fileSizes[i + 1];
                            fileNames[i] = fileNames[i + 1];
                        }
                        fileSizes[exitCode] = bestScore;
                        if (fileNames[exitCode] != null) {
                            fileNames[exitCode] = null;
                        }
                        fileNames[exitCode] = new String(buffer);
                        saveScores(true);
                        mode2 = 102;
                        exitCode = 2000;
                    }
                    if (charCount < 2) {
                        charCount++;
                    }
                }
                if (keyStates[13] < 0 && charCount > 0) {
                    charCount--;
                    return;
                }
                break;
            }
            case 102:
                clearHud();
                drawStringBytes(stringTable[19], 0, 5, 88, 10, 17);
                exitCode -= frameDelta;
                if (exitCode > 0 && keyStates[5] >= 0) {
                    break;
                }
                mode2 = 44;
                return;
            case 104:
                flags[70] = false;
                gameOverFlag = -1;
                flags[53] = false;
                System.gc();
                startScript(62, 2, 2, 2, 1, 2, 2);
                showTopMessage(new String(stringTable[124]));
                drawLabel(" ", false);
                clearHud();
                mode2 = 105;
                // weighted random pick until a slot that is still available comes up
                charIndex = -1;
                while (charIndex == -1 || !digitUsed[charIndex]) {
                    charCount = randomRange(0, 65536);
                    cursorX = 0;
                    for (int i = 0; i < 15; i++) {
                        tick = cursorX + digitUsed2[i];
                        if (i == 14) {
                            tick = 65536;
                        }
                        if (charCount >= cursorX && charCount < tick) {
                            charIndex = i;
                            break;
                        }
                        cursorX += digitUsed2[i];
                    }
                }
                enemyCount = charIndex;
                enemyIndex = randomRange(0, 15);
                spawnTimer = 2;
                bulletIndex = 20;
                bulletCount = 30;
                return;
            case 105:
                if (isInterrupted(105)) {
                    return;
                }
                if (flags[111]) {
                    clearHud();
                    if (bulletCount > 0) {
                        bulletCount--;
                        drawStringBytes(stringTable[123], 0, 5, 88, 2, 17);
                        return;
                    }
                    playSong(15, 1, 100);
                    bulletCount = 80;
                    mode2 = 106;
                    return;
                }
                restartScript();
                return;
            case 106:
                if (isInterrupted(106)) {
                    return;
                }
                if (refresh) {
                    drawMessage(true, true, -1, 124);
                    refresh = false;
                }
                if (bulletCount < 0) {
                    if (!flags[70]) {
                        stopPlayers();
                        flags[70] = true;
                        graphics.setClip(0, 0, 176, 27);
                        graphics.setColor(16756778);
                        graphics.fillRect(0, 0, 176, 27);
                        spawnTimer += 2;
                    } else if (bulletIndex % spawnTimer == 0 && (bulletIndex > 0 || bulletIndex < -30)) {
                        clearHud();
                        showSlot(enemyIndex);
                        enemyIndex = (enemyIndex + 1) % 15;
                    }
                    bulletIndex--;
                    if (bulletIndex % 20 == 0) {
                        spawnTimer++;
                    }
                    if (bulletIndex == 0) {
                        flags[70] = false;
                    }
                    if (bulletIndex <= 0 && bulletIndex >= -30) {
                        if (!flags[70]) {
                            flags[70] = true;
                            graphics.setClip(0, 0, 176, 27);
                            graphics.setColor(16756778);
                            graphics.fillRect(0, 0, 176, 27);
                            playSong(13, 1, 100);
                            return;
                        }
                        clearHud();
                        showSlot(enemyCount);
                        return;
                    }
                    if (bulletIndex < -30) {
                        showTopMessage(new String(stringTable[125]));
                        drawLabel(" ", false);
                        mode2 = 107;
                        stopPlayers();
                        return;
                    }
                    break;
                }
                clearHud();
                showSlot(enemyIndex);
                enemyIndex = (enemyIndex + 1) % 15;
                if (keyStates[5] == 1 || keyStates[3] == 1 || keyStates[4] == 1) {
                    flags[69] = true;
                    enemyCount = enemyIndex;
                    bulletCount = -20;
                }
                if (bulletCount == 80) {
                    playSong(15, 1, 100);
                }
                if (bulletCount != 0) {
                    bulletCount--;
                    return;
                }
                bulletCount = -20;
                return;
            case 107:
                for (int i = 0; i < 15; i++) {
                    digitUsed[i] = true;
                }
                digitUsed[enemyCount] = false;
                bossPhase = enemyCount;
                startRound(4);
                showTopMessage(new String(stringTable[124]));
                drawLabel(" ", false);
                mode2 = 49;
                refresh = true;
                break;
            case 116:
                flags[53] = false;
                clearHud();
                drawScene(false);
                mode2 = 118;
                return;
            case 117:
                return;
            case 118:
                if (!flags[49] && difficulty2 == 1) {
                    clearHud();
                    showMessage(new String(stringTable[113]));
                    blinkTime = 0L;
                    mode2 = 91;
                    playEffect(17, 1, 100);
                    return;
                }
                mode2 = 88;
                return;
            case 120:
                colCursor = 0;
                mode2 = 37;
                return;
            case 122:
                flags[53] = false;
                clearHud();
                drawScene(false);
                setState(17);
                mode2 = 123;
                timerControl(0, 9000, 0);
                return;
            case 123:
                drawScreen();
                if (minValue != -32768L) {
                    lastSaveTime = minValue;
                    exitCode = (int) (minValue / 1000L);
                    minValue -= (long) frameDelta;
                    if (minValue < 0L) {
                        minValue = 0L;
                    }
                    charCount = (int) (minValue / 1000L);
                    if (exitCode != charCount) {
                        refresh = true;
                    }
                }
                if (timerControl(1, 0, 0)) {
                    int next;
                    if (currentPlayer == 1 && difficulty2 == 2) {
                        switchPlayer();
                        resumeGame(true);
                        flags[3] = false;
                        next = 49;
                    } else {
                        next = 116;
                    }
                    mode2 = next;
                    timerControl(-32768, 0, 0);
                    return;
                }
                if (keyStates[5] < 0) {
                    if (ballY > 0) {
                        ballY--;
                    }
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    resumeGame(true);
                    flags[3] = false;
                    mode2 = 49;
                    return;
                }
                break;
            case 127:
                if (lastTick == -1L) {
                    if (currentPlayer == 1) {
                        lastTick = accumulated;
                        drawResults(false, 2);
                        frameTime = accumulated;
                    } else {
                        frameTime = accumulated;
                        drawResults(false, 1);
                        lastTick = accumulated;
                    }
                    long best;
                    if (lastTick > frameTime) {
                        advance = 0;
                        best = lastTick;
                    } else {
                        advance = 1;
                        best = frameTime;
                    }
                    bestScore = best;
                }
                drawMessage(true, true, -1, 1);
                elapsedTime2 = 0L;
                mode2 = 128;
                return;
            case 128: {
                if (flags[114]) {
                    mode2 = 127;
                    return;
                }
                stepState2();
                clearHud();
                long shown;
                String label;
                if (elapsedTime2 % 6000L < 3000L) {
                    shown = lastTick;
                    label = "1P";
                } else {
                    shown = frameTime;
                    label = "2P";
                }
                drawString(label, 0, 5, 0, 13, 6);
                elapsedTime2 += (long) frameDelta;
                drawScore(shown);
                if (keyStates[5] >= 0 && keyStates[5] >= 0 && keyStates[14] >= 0) {
                    break;
                }
                mode2 = 129;
                return;
            }
            case 129:
                mode2 = 100;
                return;
            default:
                break;
        }
    }
}
