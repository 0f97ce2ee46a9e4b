import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    static boolean running = false;
    static int tick;
    static int state;
    static byte mode;
    static boolean[] flags = new boolean[34];
    static int[] counters = new int[31];
    static byte[] packedData;
    static byte[] buttonSlots = new byte[4];
    static long lastTick = -1L;
    static SpriteAnimator sprites;
    static long savedScore;
    static String statusText;
    static int menuIndex = 0;
    static long elapsed;
    static int[] levels = new int[5];
    static boolean[] done = new boolean[7];
    static int[] counters2 = new int[18];
    static byte[] config = new byte[57];
    static long[] clocks = new long[5];
    static boolean canRetry;
    static boolean channelRepeat = false;
    static boolean hasSpawned;
    static boolean keyLocked;
    static boolean keyLockedNext;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean roundComplete;
    static boolean resultsShown;
    static boolean lightsOn;
    static boolean inputLocked;
    static boolean menuVisible;
    static boolean dialogVisible;
    static boolean canSkip;
    static boolean bonusActive;
    static boolean dirty = false;
    static boolean levelReady;
    static long bonusCountdown = -32768L;
    static long timeLimit = 5000L;
    static int[] sfxCounters = new int[18];
    static boolean ended = false;
    static long score = 0L;
    static int actorCount = 0;
    static int[] direction;
    static SpriteData fontSheet;
    static SpriteData frameB;
    static SpriteData frameC;
    static SpriteData frameD;
    static SpriteAnimator actorSprite;
    static SpriteAnimator hud;
    static int mapWidth;
    static int mapHeight;
    static int hitX;
    static int hitY;
    static byte[] kinds;
    static SpriteData bigFontSheet;
    static SpriteAnimator bulletProto;
    static SpriteAnimator enemyProto;
    static SpriteAnimator pickupProto;
    static SpriteAnimator exitProto;
    static SpriteAnimator doorProto;
    static SpriteAnimator plateProto;
    static int channelCount;
    static short[] channelOffsets;
    static short[] sequenceTable;
    static byte[] byteTable;
    static boolean[] boolTable1;
    static boolean[] achieved;
    static byte[] byteTable2;
    static int animIndex;
    static byte[][] texts;
    static Image[] images = null;
    static int drawY = 0;
    static int drawStep = 1;
    static int textWidth;
    static int textHeight;
    static final byte[] lineFeedBytes = {10};
    static final byte[] markupTagC = {35, 67};
    static final byte[] markupOpen0 = {60, 48};
    static final byte[] codeX = {120};
    static final byte[] braceCloseBytes = {125};
    static final byte[] bracketBytes = {91};
    static final byte[] braceOpenBytes = {123};
    static byte[][][] lineBuffers;
    static InputStream resourceStream;
    static boolean resumed;
    static int loadIndex;
    static int loadSubIndex;
    static int loadByteIndex;
    static byte gameStage;
    static Graphics graphics;
    static byte[] keyStates;
    static byte[] keyStates2;

    /**
     * Runs timed events, channel completions and round bookkeeping for one update, and draws the
     * fixed layers.
     */
    private static void updateGame() {
        int i1;
        // Repeats the round finish counters2[15] times. The next repeat is armed on slot 10 only
        // when repeats remain; otherwise the slot is set to -1.
        if(counters2[15] > 0 && config[7] == -1 && ((sfxCounters[10] == -1) || (sfxCounters[10] == 0))) {
            setScrollTarget(3, 3, 350, 0);
            vibrate(10, 200);
            applyRoundResult(finishRound());
            counters2[15]--;
            setSlotTimer(10, (counters2[15] > 0) ? 2 : -1);
        }
        if(boolTable1[4]) {
            i1 = byteTable2[4];
            if(i1 == 1) {
                setScrollTarget(4, 4, 700, 0);
                vibrate(10, 200);
                playSound(8, 1);
            }
            // Status milestones occur at these fixed positions of channel 4.
            if(i1 == 11 || i1 == 19 || i1 == 28 || i1 == 37 || i1 == 46 || i1 == 55) {
                setStatusMessage(1, 80, 0);
                setScrollTarget(3, 3, 500, 0);
            }
            // From position 23 onward, animIndex climbs by 2 per update and is capped at 89.
            if(i1 >= 23) {
                animIndex += 2;
                if(animIndex > 89) {
                    animIndex = 89;
                }
            }
            // The position reaching count - 1 means channel 4 is on its last entry.
            if(byteTable2[4] >= sequenceTable[channelOffsets[4]] - 1) {
                stopChannel(4);
                fadeChannel(4, 1);
                setFadeStep(5, 2);
            }
        }
        drawLayer(9, false, false);
        drawLayer(14, false, false);
        drawLayer(16, false, false);
        if(counters2[0] != 4) {
            drawLayer(12, false, false);
        }
        if(counters2[0] == 4 || counters2[0] == 9) {
            drawLayer(3, false, false);
        }else if(counters2[0] != 1) {
            drawLayer(3, true, false);
        }
        if(config[49] == 0 || config[49] == 9) {
            drawLayer(8, false, false);
        }
        if(counters2[0] == 1) {
            for(int i2 = 0; i2 < 5; i2++) {
                // Layers 11, 12 and 15 are drawn with the third argument set to true; layers 13
                // and 14 are not.
                if(11 + i2 == 12 || 11 + i2 == 15 || 11 + i2 == 11) {
                    drawLayer(11 + i2, false, true);
                }else {
                    drawLayer(11 + i2, false, false);
                }
            }
            drawLayer(3, false, true);
        }
        if(counters2[0] == 6) {
            if(boolTable1[10]) {
                if(byteTable2[10] >= sequenceTable[channelOffsets[10]] - 1) {
                    stopChannel(10);
                    stopChannel(15);
                    config[51] = 1;
                    setSlotTimer(9, 0);
                    setStatusMessage(1, 120, 11725558);
                }else if(byteTable2[10] == sequenceTable[channelOffsets[10]] - 2) {
                    setStatusMessage(1, 66, 16777215);
                }
            }
        }
        if(config[49] != 0) {
            // Each time bonusCountdown falls below the threshold, the warning shows and the
            // threshold drops by a second, for example 5000, then 4000, then 3000.
            if(bonusCountdown < timeLimit) {
                setStatusMessage(1, 66, 14697508);
                timeLimit -= 1000L;
            }
            if(checkTimer(1, 0, 0)) {
                setEnabled(false);
                setFlag(0);
                if(config[49] == 4) {
                    showMessage(texts[146], -1, true, braceOpenBytes);
                    showDialog(-1, texts[143], -1, false, 0, (byte[]) null, counters2[7], true, false, braceCloseBytes);
                    endLevel();
                }else if(config[49] == 5) {
                    beginPhase(1);
                    stopChannel(13);
                    restoreState(true);
                    setStatusMessage(1, 66, 16777215);
                    showMessage(texts[141], -1, true, braceOpenBytes);
                    buildNumberMessage((byte[]) null, 5000000L, false, true);
                    addScore(5000000L, true, true);
                }else if(config[49] == 10) {
                    setStatusMessage(1, 66, 16777215);
                    showMessage(texts[165], -1, true, bracketBytes);
                    counters2[0] = 10;
                    beginRound(true);
                }else if(config[49] == 9) {
                    flags[7] = true;
                    showMessage(texts[137], -1, true, braceCloseBytes);
                    restoreState(false);
                    swapKeys(false);
                    saveKeys();
                    checkDone();
                    saveState(false);
                    canRetry = true;
                    startChannel(12);
                    channelRepeat = false;
                }
                // Clearing config[49] makes the outcome above run only once per expiry of timer 1.
                config[49] = 0;
            }
        }
        if(sfxCounters[2] == 0) {
            startStage(-1);
        }
        if(sfxCounters[4] == 0) {
            setSlotTimer(4, -1);
            if(counters2[0] == 11) {
                counters2[0] = 0;
                setFlag(0);
                gameStage = 33;
            }else if(dirty) {
                prepareMinigame(0);
                clearItems();
                ended = true;
                startGame(false);
                actorSprite.imageBase = 10;
                stopChannel(16);
                startChannel(3);
                channelRepeat = false;
                if(canSkip) {
                    setTileType(8, 0);
                }
                config[55] = 0;
                startAnimation((byte) 9, 17, 20000, true);
            }else {
                startGame(true);
            }
        }
        if(sfxCounters[9] == 0) {
            // config[51] steps through 0 to 3. Each stage sets slot 9 again to schedule the next
            // stage, and stage 3 stops it.
            if(config[51] == 0) {
                startChannel(10);
                channelRepeat = false;
                startChannel(15);
                channelRepeat = false;
                setSlotTimer(9, -1);
            }else if(config[51] == 1) {
                showDialogLong(0, texts[46], -1, false, 0, texts[44], -1L, false, true, null);
                config[41]++;
                if(config[41] == 1) {
                    showTitle(false, braceOpenBytes);
                    showTextLine(1, texts[186], -1L, false);
                }else {
                    showTitle(false, braceOpenBytes);
                    showTextLine(1, texts[47], config[41], false);
                }
                advanceHistory();
                setSlotTimer(9, 1);
                config[51] = 2;
            }else if(config[51] == 2) {
                // config[41] was incremented above and is at least 1 here. levels has 5 entries,
                // so only values 1..5 index it.
                setTileType(levels[config[41] - 1], 3);
                flags[28] = true;
                showMessage(texts[132], -1, false, bracketBytes);
                setScrollTarget(2, 1, 350, 0);
                setSlotTimer(9, 4);
                config[51] = 3;
            }else if(config[51] == 3) {
                setSlotTimer(9, -1);
                clearSlots2();
            }
        }
        if(sfxCounters[12] == 0) {
            if(config[19] == 0) {
                setTileType(38, 4);
            }
            setSlotTimer(12, -1);
        }
        if(sfxCounters[17] == 0) {
            setSlotTimer(17, -1);
            showTitle(true, bracketBytes);
            showTextLine(0, texts[94], -1L, false);
            buildTextBytes(lineBuffers[3], lineFeedBytes);
            buildTextBytes(lineBuffers[3], markupTagC);
            buildTextBytes(lineBuffers[3], markupOpen0);
            buildTextInt(lineBuffers[3], config[55], false);
            buildTextBytes(lineBuffers[3], codeX);
            buildTextLong(lineBuffers[3], 75000L, false);
            advanceHistory();
            // For example, 3 collected gives 225000. config[55] is a byte, so the int product
            // stays well below overflow.
            addScore((long) (config[55] * 75000), false, true);
            config[55] = 0;
        }
        if(sfxCounters[16] == 0) {
            setSlotTimer(16, -1);
        }
        // The round can only close once no more than one actor remains.
        if(actorCount > 1) {
            counters2[0] = 1;
        }else if(counters2[0] == 1 && roundComplete) {
            long previousScore = score;
            // The dialog shows the score from before clocks[0] is added.
            score = clocks[0] + previousScore;
            showDialog(1, texts[65], -1, false, 0, null, (int) previousScore, true, true, null);
            resetChannels();
            resultsShown = true;
            finishMatch();
            keyLocked = keyLockedNext;
            hasSpawned = true;
            counters2[0] = 0;
            roundComplete = false;
            setFlag(0);
        }
    }
  /**
   * Key states are cleared when the canvas is hidden so that no key stays marked as held after the
   * pause. keyStates2 is indexed with keyStates.length, so it must be at least as long.
   */
  public final void hideNotify() {
      stopMusic();
	for(int i = 0; i < keyStates.length; i++){
		keyStates[i] = 0;
		keyStates2[i] = 0;
	}
   }
  public final void showNotify() {
      resumed = true;
    // During loading (gameStage 1) the step counter is moved back by one, so the most recently
    // completed load step runs again after resume.
    if(gameStage == 1 && counters[6] > 0) {
      counters[6]--;
    }
  }
    /**
     * Performs one loading step per call, chosen by counters[6], then advances counters[6] and
     * draws the progress bar. It returns 1 while steps remain and -1 once counters[6] passes 13 or
     * the frameD sheet fails to load, so callers keep calling until they get -1.
     */
    private static int loadStep() {
        switch (counters[6]) {
            case 0:
                // References are dropped before System.gc() so that old images and tables can be
                // freed before new resources are loaded.
                images[0] = null;
                images[1] = null;
                kinds = null;
                channelOffsets = null;
                sequenceTable = null;
                byteTable = null;
                boolTable1 = null;
                achieved = null;
                byteTable2 = null;
                System.gc();
                loadImageResource("/p", 0, 1, 0, true, true);
                break;
            case 1:
                try {
                    loadResourceIndex("/c");
                    seekResource(0);
                    // The map header stores width and height as little-endian 16-bit values,
                    // followed by two signed bytes for hitX and hitY.
                    mapWidth = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    mapHeight = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    hitX = (byte) resourceStream.read();
                    hitY = (byte) resourceStream.read();
                    // Tile values are 6 bits each, packed tightly into bytes
                    int i3 = (mapWidth * mapHeight * 6) >> 3;
                    if ((mapWidth * mapHeight * 6) % 8 != 0) {
                        i3++;
                    }
                    kinds = new byte[i3];
                    int i1 = 0;
                    int i4 = 0;
                    // i1 is the bit offset where the next tile starts in the byte before
                    // kinds[i4]. Four tiles fill three bytes, with the most significant bits
                    // first. Tile bytes are expected to hold 0..63.
                    for (int i2 = 0; i2 < mapWidth * mapHeight; i2++) {
                        int i5 = resourceStream.read();
                        // The high bits of this tile complete the byte left partly filled by the
                        // previous tile.
                        if (i1 != 0) {
                            kinds[i4 - 1] = (byte) (kinds[i4 - 1] | (byte) (i5 >> (6 - i1)));
                        }
                        if (i1 < 6) {
                            kinds[i4] = (byte) (kinds[i4] | (byte) (i5 << (2 + i1)));
                            i4++;
                            i1 += 2;
                        } else {
                            i1 -= 6;
                        }
                    }
                    closeResource();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 2:
                loadImageResource("/s", 1, 0, 0, true, true);
                break;
            case 3:
                loadImageResource("/s", 9, 1, 0, true, true);
                loadImageResource("/s", 10, 1, 1, true, true);
                break;
            case 4:
                loadAnimation("/v", 0);
                break;
            case 5:
                loadResourceIndex("/a");
                seekResource(5);
                short s1 = 0;
                short s2 = 0;
                try {
                    // Header at index 5: the channel count (truncated to a signed byte), then the
                    // total sequenceTable length, then the total byteTable length.
                    channelCount = (byte) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                    int i7 = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    int i8 = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    channelOffsets = new short[channelCount];
                    sequenceTable = new short[i7];
                    byteTable = new byte[i8];
                    loadIndex = 0;
                    // First pass: each channel's block in sequenceTable is its entry count
                    // followed by one slot per entry. For example, channels with 2 and 1 entries
                    // get offsets {0, 3}, and the table needs 5 shorts. updateGame relies on
                    // sequenceTable[channelOffsets[c]] being that count.
                    while (loadIndex < channelCount) {
                        channelOffsets[loadIndex] = s1;
                        int i2 = resourceStream.read();
                        sequenceTable[s1] = (short) i2;
                        short s4 = (short) (s1 + i2 + 1);
                        loadIndex++;
                        s1 = s4;
                    }
                    short i3 = 0;
                    loadIndex = 0;
                    // Second pass: each entry slot receives the byteTable offset of its record,
                    // and each record is a length byte followed by that many data bytes.
                    while (loadIndex < channelCount) {
                        int i6 = sequenceTable[i3];
                        i3++;
                        loadSubIndex = 0;
                        while (loadSubIndex < i6) {
                            int i9 = resourceStream.read();
                            short[] temp = sequenceTable;
                            short i10 = i3;
                            i3 = (short) (i10 + 1);
                            temp[i10] = s2;
                            byteTable[s2] = (byte) i9;
                            s2++;
                            loadByteIndex = 0;
                            while (loadByteIndex < i9) {
                                byte[] temp2 = byteTable;
                                short s3 = s2;
                                temp2[s3] = (byte) resourceStream.read();
                                loadByteIndex++;
                                s2 = (short) (s3 + 1);
                            }
                            loadSubIndex++;
                        }
                        loadIndex++;
                    }
                } catch (Exception e2) {
                }
                closeResource();
                boolTable1 = new boolean[channelCount];
                achieved = new boolean[channelCount];
                byteTable2 = new byte[channelCount];
                break;
            case 6:
                // This step loads nothing, but it still counts toward the progress bar.
                break;
            case 7:
                fontSheet = new SpriteData();
                fontSheet.load("/a", 1, true, true);
                frameB = new SpriteData();
                frameB.load("/a", 3, true, true);
                frameD = new SpriteData();
                if (!frameD.load("/a", 4, true, true)) {
                    return -1;
                }
                break;
            case 8:
                frameC = new SpriteData();
                frameC.load("/a", 2, true, true);
                bigFontSheet = new SpriteData();
                bigFontSheet.load("/a", 0, true, true);
                break;
            case 9:
                loadImageResource("/s", 2, 2, 0, true, true);
                break;
            case 10:
                loadTables();
                break;
            case 11:
                hud = new SpriteAnimator();
                hud.data = frameD;
                hud.imageBase = 11;
                break;
            case 12:
                packedData = new byte[3];
                actorSprite = new SpriteAnimator();
                actorSprite.data = frameB;
                actorSprite.imageBase = 9;
                actorSprite.setFrame(0);
                direction = new int[2];
                break;
            case 13:
                new SpriteAnimator();
                bulletProto = new SpriteAnimator();
                pickupProto = new SpriteAnimator();
                enemyProto = new SpriteAnimator();
                exitProto = new SpriteAnimator();
                doorProto = new SpriteAnimator();
                plateProto = new SpriteAnimator();
                break;
            default:
                return -1;
        }
        // Loading progress bar
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(8830229);
        graphics.fillRect(2, 123, (counters[6] * 124) / 13, 1);
        counters[6]++;
        return 1;
    }
}
