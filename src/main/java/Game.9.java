import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable {

    static boolean loadedFlag       = false;
    static int     pressedKey;
    static int[]   counters         = new int[31];
    static byte[]  packedData;
    static boolean flipperActive[]  = new boolean[4];
    static long    flipperTimers[]  = new long[4];
    static boolean alerted          = false;
    static long    lastTick         = -1;
    static long    highScores[]     = null;
    static byte    playerInitials[];
    static SpriteAnimator sptov;
    static String  currentSong;
    static int     proc             = 0;
    static boolean done2[]          = new boolean[4];
    static boolean active, active2, gameOver2;
    static boolean continueGame, fastMode;
    static int     actorCount       = 0;
    static int     actorY[]         = new int[4];
    static SpriteData fontSheet;
    static byte    counterA[]       = new byte[61];
    static byte    speedTable[]     = new byte[61];
    static byte    actorFlags[]     = new byte[61];
    static int     cameraY          = 0;
    static int     animIndex;
    static long    expireTime       = 0;
    static int     shakeRandX       = 0;
    static int     shakeRandY       = 0;
    static int     shakeIntensity   = 0;
    static byte[][] texts;
    static int     chunkCount;
    static Image   images[]         = null;
    static int     sinTable[];
    static int     reciprocalTable[];
    static byte    target[];

    static int colorTable[] = { 0x600000, 0xffff00, 0xff600d, 0xffb02a };

    static int     recWidth;
    static int     recHeight;
    static int     recLength;
    static boolean playNewRecord    = false;
    static int     record           = 0;
    static int     rec              = 0;
    static int     resourceData;
    static int     dx               = 0;
    static int     dy               = 0;
    static int     mult             = 1;
    static int     first            = 1;
    static int     scaleX           = 2;
    static int     scaleY           = 2;
    static int     setRWidth;
    static int     setRHeight;
    static byte    animData[];
    static long    animStartTime2;
    static int     ptr;
    static int     frame;
    static boolean done4;
    static byte[][] bankB;
    static byte[][] bankC;
    static byte[][][] bankD;
    static int     roomsUsedCount;
    static int     currentLevel;
    static InputStream resourceIn;
    static int     loadIdx;
    static int     viewY;
    static int     tmpSum;
    static int     tmpDiv;
    static Random  random;
    static int     tmpNum2;
    static long    clock;
    static Graphics graphics;
    static boolean firstRun;

    private static void updateActors() {
        // Blink timing counts 50 ms ticks.
        long msTick = lastTick / 50;

        for (int joy = 0; joy < 61; joy++) {
            // Actors with bit 0x80 ignore speedTable and are drawn only while bit 0x20 is also
            // set.
            if ((actorFlags[joy] & 0x80) != 0) {
                if ((actorFlags[joy] & 0x20) != 0)
                    sptov.play(63 - loadIdx + 1, 90 - viewY + 21, fontSheet, 1, joy, 0);
            }
            else switch (speedTable[joy]) {
                // Modes 1, 3, 5, 8 and 9 draw this call. Mode 1 draws every call. 8 draws twice,
                // moving to 3 and then 4. 9 draws on alternate calls through 9, 10, 5, 6, 3 and
                // settles at 4. Mode 4 and unlisted values draw nothing.
                case 1:

                case 8:

                case 3:

                case 5:

                case 9:
                    sptov.play(63 - loadIdx + 1, 90 - viewY + 21, fontSheet, 1, joy, 0);
                    if (speedTable[joy] == 3)
                        speedTable[joy] = 4;
                    else if (speedTable[joy] == 8)
                        speedTable[joy] = 3;
                    else if (speedTable[joy] == 5)
                        speedTable[joy] = 6;
                    else if (speedTable[joy] == 9)
                        speedTable[joy] = 10;
                    break;

                case 2: // blinking
                    // Mode 2 shows the actor for the first counterA ticks of every 2*counterA
                    // window. With counterA 4 that is 200 ms on and 200 ms off. counterA must be
                    // nonzero here, or the modulo throws ArithmeticException.
                    if (msTick % (counterA[joy] + counterA[joy]) >= counterA[joy])
                        break;

                    sptov.play(63 - loadIdx + 1, 90 - viewY + 21, fontSheet, 1, joy, 0);
                    break;

                case 6:
                    speedTable[joy] = 3;
                    break;

                case 10:
                    speedTable[joy] = 5;
                    break;
            }
        }
    }

    // Starts a camera shake of the given amplitudes lasting len ms
    private static void setScrollTarget(int x, int y, int len, int dir) {
        shakeRandX    = x;
        shakeRandY    = y;
        expireTime = clock + len;
        shakeIntensity   = dir;
    }

    private static void updateCamera() {
        if (actorCount > 0) {
            // actorY carries 6 fractional bits, and adding 32 rounds to nearest: 95 gives 1, 96
            // gives 2. The camera follows the largest value.
            int targetX = actorY[0] + 32 >> 6;

            if (actorCount > 1) {
                for (int i = 1; i < actorCount; i++) {
                    int x = actorY[i] + 32 >> 6;
                    targetX = Math.max(x, targetX);
                }
            }

            int camDy = 0;
            // cameraY moves only when the target leaves the band cameraY+40..cameraY+57, and then
            // just enough to reach the band's edge.
            if (targetX > cameraY + 97 - 40) {
                camDy = targetX - (cameraY + 97 - 40);
                cameraY += camDy;
            }
            else if (targetX < cameraY + 40) {
                camDy = targetX - (cameraY + 40);
                cameraY += camDy;
            }

            if (camDy != 0) {
                if (cameraY > 89)
                    cameraY = 89;
                else if (cameraY < 0)
                    cameraY = 0;

                // animIndex steps toward cameraY by at most 160*counters[2]/4096, e.g. 10 for 256.
                // It moves only on calls where cameraY moved.
                int localMaxCamVY = 160 * counters[2] >> 12;
                int camVy         = cameraY - animIndex;

                if (camVy < -localMaxCamVY)
                    camVy = -localMaxCamVY;
                else if (camVy > localMaxCamVY)
                    camVy = localMaxCamVY;

                animIndex += camVy;
            }
        }

        if (clock < expireTime) {
            // 0 shakes x both ways, 1 only positive, -1 only negative. Other values leave loadIdx
            // and viewY unchanged until expiry.
            if (shakeIntensity == 0) {
                loadIdx    = 0 + randomRange(-shakeRandX, shakeRandX);
                viewY = animIndex + randomRange(-shakeRandY, shakeRandY);
            }
            else if (shakeIntensity == 1) {
                loadIdx = 0 + randomRange(0, shakeRandX);
                viewY = animIndex + randomRange(-shakeRandY, shakeRandY);
            }
            else if (shakeIntensity == -1) {
                loadIdx = 0 + randomRange(-shakeRandX, 0);
                viewY = animIndex + randomRange(-shakeRandY, shakeRandY);
            }
        }
        else {
            loadIdx    = 0;
            viewY = animIndex;
        }

        if (viewY < 0)
            viewY = 0;

        if (viewY > 90)
            viewY = 90;
    }

    private static void loadLevel(int index, boolean altSet) {
        // Slot 0 of each bank is kept. Slots 1..24 and the old texts are released, then collected
        // before new chunks are allocated.
        for (int i = 1; i < 25; i++) {
            bankB[i] = null;
            bankC[i] = null;

            for (int j = 0; j < 4; j++)
                bankD[j][i] = null;
        }

        roomsUsedCount = 0;

        if (texts != null) {
            for (int i = 0; i < chunkCount; i++)
                texts[i] = null;

            texts = null;
        }

        System.gc();

        loadResourceIndex(altSet ? "/t2" : "/t");

        seekResource(index);

        try {
            chunkCount = resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8;
            texts =  new byte[chunkCount][];

            for (int c = 0; c < chunkCount; c++) { // chunk of text
                // Through the short cast, lengths of 32768 or more turn negative. The allocation
                // then throws, ending the load with later chunks null.
                short length = (short) (resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8);
                texts[c] =  new byte[length];
                resourceIn.read(texts[c], 0, length);
            }
        }
        catch (Exception ex1) { /* ignore */
        }

        closeResource();
        System.gc();
    }

    /**
     * Record 1 is 59 bytes: byte 0 currentLevel, byte 1 firstRun, bytes 2..13 three big-endian
     * scores, bytes 14..22 nine initials. The remaining bytes are zero on a new record and kept
     * otherwise. The method always returns true.
     */
    private static boolean persistGame(boolean save) {
        boolean fallback = false;
        RecordStore recMgtStr = null;

        if (save) {
            try {
                recMgtStr = RecordStore.openRecordStore("MysteryMansionPinball", true);

                byte menuBuff[] = null;
                try {
                    menuBuff = recMgtStr.getRecord(1);
                }
                catch (Exception e) {
                    menuBuff = new byte[2 + 12 + 45];
                }

                menuBuff[0] = (byte) currentLevel;
                menuBuff[1] = (byte) (firstRun ? 1 : 0);

                for (int i = 0; i < 3; i++) {
                    // Scores are stored divided by 10, so the last digit is lost: 1250005 saves as
                    // 125000 and loads back as 1250000.
                    menuBuff[2 + (i << 2)]     = (byte) ((highScores[i] / 10) >>> 24);
                    menuBuff[2 + (i << 2) + 1] = (byte) ((highScores[i] / 10) >>> 16);
                    menuBuff[2 + (i << 2) + 2] = (byte) ((highScores[i] / 10) >>> 8);
                    menuBuff[2 + (i << 2) + 3] = (byte) ((highScores[i] / 10) & 0xFF);
                }

                for (int i = 0; i < 9; i++)
                    menuBuff[14 + i] = playerInitials[i];

                if (recMgtStr.getNumRecords() == 0)
                    recMgtStr.addRecord(menuBuff, 0, menuBuff.length);
                else
                    recMgtStr.setRecord(1, menuBuff, 0, menuBuff.length);

                recMgtStr.closeRecordStore();
                recMgtStr = null;
                System.gc();
            }
            catch (Exception ex11) {
            }

        }
        else {
            try {
                recMgtStr = RecordStore.openRecordStore("MysteryMansionPinball", true);

                if (recMgtStr.getNumRecords() == 0)
                    fallback = true;
                else {
                    byte menuBuff[] = recMgtStr.getRecord(1);
                    currentLevel   = menuBuff[0] & 0xFF;
                    firstRun = menuBuff[1] == 1 ? true : false;

                    for (int i = 0; i < 3; i++) {
                        highScores[i] = (menuBuff[2 + (i << 2)] & 0xFF) << 24;
                        highScores[i] |= (menuBuff[2 + (i << 2) + 1] & 0xFF) << 16;
                        highScores[i] |= (menuBuff[2 + (i << 2) + 2] & 0xFF) << 8;
                        highScores[i] |= menuBuff[2 + (i << 2) + 3] & 0xFF;
                        highScores[i] *= 10;
                    }

                    for (int i = 0; i < 9; i++)
                        playerInitials[i] = menuBuff[14 + i];

                    setMusicVolume(currentLevel);
                }

                recMgtStr.closeRecordStore();
                recMgtStr = null;
                System.gc();
            }
            catch (Exception ex12) {
                fallback = true;
            }
        }

        if (fallback) {
            try {
                // recMgtStr is non-null here only when reading failed after the store was opened.
                // An empty store was already closed and nulled, so it is not deleted.
                if (recMgtStr != null) {
                    recMgtStr.closeRecordStore();
                    RecordStore.deleteRecordStore("MysteryMansionPinball");
                }
            }
            catch (Exception ex2) {
                // ignore
            }

            currentLevel = 99;
            firstRun = true;
            highScores[0] = 1250000;
            highScores[1] = 10000000;
            highScores[2] = 35000000;

            for (int i = 0; i < 9; i++)
                playerInitials[i] = 88;

            // Writes the defaults so the next load finds a record.
            persistGame(true);
        }

        return true;
    }

    private static int loadImageResource(String symbol, int arrAddr, int offset, int no, boolean hasIndex, boolean close) {
        try {
            // An already filled slot is returned as is, without touching the stream.
            if (images[arrAddr] != null)
                return 1;

            // With hasIndex false, the index from an earlier call is reused. With close false, the
            // stream stays open for a following call.
            if (hasIndex)
                loadResourceIndex(symbol);

            seekResource(offset);

            // Three 16-bit little-endian lengths come first. The buffer is laid out index, data,
            // mask, so the mask is read into the tail before the chosen frame fills the middle.
            int lenIndex = resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8;
            int lenMask  = resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8;
            int lenData  = resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8;

            byte buf[] = new byte[lenIndex + lenData + lenMask];

            if (resourceIn.read(buf, 0, lenIndex) != lenIndex)
                return -1;

            if (resourceIn.read(buf, lenIndex + lenData, lenMask) != lenMask)
                return -1;

            int numFrames = resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8;

            if (numFrames < no)
                return -1;

            // Frames are lenData bytes each, so frame no is reached by skipping no whole frames.
            if (no != 0)
                resourceIn.skip(no * lenData);

            if (resourceIn.read(buf, lenIndex, lenData) != lenData)
                return -1;

            if (close)
                closeResource();

            System.gc();

            images[arrAddr] = Image.createImage(buf, 0, lenIndex + lenData + lenMask);
            System.gc();
        } catch (Exception ex) {
            return -1;
	}

        return 1;
    }

    private static boolean loadTables() {

        try {
            loadResourceIndex("/m");
            seekResource(0);

            sinTable = new int[257];

            // Each entry is a 32-bit little-endian word. The <<6 >>8 keeps the low 26 bits,
            // sign-extended, divided by 4; 0x10000 becomes 0x4000.
            for (int i = 0; i < 257; i++)
                sinTable[i] = (int) (resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8 | (resourceIn.read() & 0xFF) << 16 | (resourceIn.read() & 0xFF) << 24) << 6 >> 8;

            closeResource();

            seekResource(1);

            reciprocalTable = new int[257];

            // Only 256 entries are read, so entry 256 stays 0.
            for (int i = 0; i < 256; i++)
                reciprocalTable[i] = (int) (resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8 | (resourceIn.read() & 0xFF) << 16 | (resourceIn.read() & 0xFF) << 24);

            closeResource();

        }
        catch (Exception ex) { return false; }

        return true;
    }

    private static int randomRange(int start, int end) {
        if (end == start)
            return end;

        tmpNum2 = random.nextInt();

        if (tmpNum2 < 0)
            tmpNum2 *= -1;

        // The result lies in start..end-1, and equal bounds return start. randomRange(-3, 3) gives
        // -3..2.
        return start + tmpNum2 % (end - start);
    }

    private static int sin(int i) {
        // Angles use 256 steps per turn. The value for i is read at 64 - i, wrapped into 0..255; i
        // = 100 reads entry 220.
        int retIndex = 64 - i;

        if (retIndex < 0)
            retIndex += 256;

        return sinTable[retIndex & 0xFF];
    }

    /**
     * numExp is a slope in 8.8 fixed point (256 = 1.0), and the result is in 256-per-turn units.
     * Slopes up to 1 are added to fixupPos, steeper ones subtracted from fixupNeg. numExp 256
     * gives 65536 / 1968 = 33.
     */
    private static int approximateAtan(int fixupPos, int fixupNeg, int numExp) {
        int output;

        if (numExp <= 256) {
            output = 256 * numExp / (1536 + ((numExp * numExp * 432) >> 16));
            output += fixupPos;
        }
        else {
            output = (numExp << 8) / (432 + ((numExp * numExp * 6) >> 8));
            output = fixupNeg - output;
        }

        return output;
    }

    /**
     * Returns 0..255: 0 along +x, 64 along +y, 128 along -x, 192 along -y. (0, 0) gives 0.
     */
    private static int angleFromVector(int x, int y) {
        if (x > 0) {
            if (y > 0)
                return approximateAtan(0, 64, (y << 8) / x);

            if (y == 0)
                return 0;

            return 256 - approximateAtan(0, 64, -(y << 8) / x);
        }

        if (x == 0) {
            if (y > 0)
                return 64;

            if (y == 0)
                return 0;

            return 192;
        }

        if (y > 0)
            return 128 - approximateAtan(0, 64, -(y << 8) / x);

        if (y == 0)
            return 128;

        return approximateAtan(128, 192, (y << 8) / x);
    }

    /**
     * The input is shifted by an even count so the table index lands in 64..255 (0..255 below
     * 0x100). The entry is then rescaled by one bit per two bits of shift. Negative input gives 0,
     * and index 256 is never reached.
     */
    private static int expApprox(int xFix) {

        if (xFix >= 0x10000) {
            if (xFix >= 0x1000000) {
                if (xFix >= 0x10000000) {
                    if (xFix >= 0x40000000)
                        return reciprocalTable[xFix >> 24] << 8;
                    else
                        return reciprocalTable[xFix >> 22] << 7;

                }

                if (xFix >= 0x4000000)
                    return reciprocalTable[xFix >> 20] << 6;

                return reciprocalTable[xFix >> 18] << 5;
            }

            if (xFix >= 0x100000) {
                if (xFix >= 0x400000)
                    return reciprocalTable[xFix >> 16] << 4;

                return reciprocalTable[xFix >> 14] << 3;
            }

            if (xFix >= 0x40000)
                return reciprocalTable[xFix >> 12] << 2;

            return reciprocalTable[xFix >> 10] << 1;
        }

        if (xFix >= 0x100) {
            if (xFix >= 0x1000) {
                if (xFix >= 0x4000) {
                    return reciprocalTable[xFix >> 8];
                }
                return reciprocalTable[xFix >> 6] >> 1;
            }
            if (xFix >= 0x400) {
                return reciprocalTable[xFix >> 4] >> 2;
            }
            return reciprocalTable[xFix >> 2] >> 3;
        }

        if (xFix >= 0) {
            return reciprocalTable[xFix] >> 4;
        } else {
            return 0;
        }
    }

    private static void setRenderParams(int startPos, int _dx, int _dy, int _mult, int _first, int _scaleX, int _scaleY) {
        dx       = _dx;
        dy     = _dy;
        mult     = _mult;
        first    = _first;
        scaleX   = _scaleX;
        scaleY   = _scaleY;
        readFrameHeader(startPos);
    }

    private static void readFrameHeader(int pos) {
        record        = 0;
        playNewRecord = false;
        rec           = pos;

        recLength = target[rec++] & 0xFF;
        recLength |= (target[rec++] & 0xFF) << 8;

        recWidth = target[rec++] & 0xFF;
        recWidth |= (target[rec++] & 0xFF) << 8;

        recHeight = target[rec++] & 0xFF;
        recHeight |= (target[rec++] & 0xFF) << 8;

        setRWidth  = recWidth * scaleX;
        setRHeight = recHeight * scaleY;
    }

    private static void drawFrame(int snd, int playback) {
        int rec2 = rec;

        if (record == playback)
            playSound(snd, 1);

        graphics.setClip(dx, dy, setRWidth, setRHeight);

        // Past the last record the animation is flagged finished and record steps back one, so the
        // increment below returns it to recLength rather than beyond.
        if (record >= recLength) {
            playNewRecord = true;
            record--;
        }

        int opcode = target[rec++] & 0xFF;

        // 1: solid fill
        if (opcode == 1) {
            // This colour byte is not masked, so it must be 0..3.
            graphics.setColor(colorTable[target[rec++]]);
            graphics.fillRect(dx, dy, recWidth, recHeight);
        }

        // 2: run-length encoded pixels
        if (opcode == 2) {
            int jmp = target[rec++] & 0xFF | (target[rec++] & 0xFF) << 8;

            tmpSum = 0;
            tmpDiv = 0;
            while ((jmp--) > 0) {
                resourceData = target[rec++] & 0xFF;
                graphics.setColor(colorTable[resourceData >> 6]);

                // Each byte is a 2-bit colour index and a 6-bit run of 0..63 cells, filled left to
                // right and wrapping at recWidth.
                int numPixels = resourceData & 0x3F;

                while ((numPixels--) > 0) {
                    graphics.fillRect(dx + tmpSum, dy + tmpDiv, mult, first);
                    tmpSum++;

                    if (tmpSum >= recWidth) {
                        tmpSum = 0;
                        tmpDiv++;
                    }
                }
            }
        }

        // 3: pixels placed by skip distance
        if (opcode == 3) {
            int jmp = target[rec++] & 0xFF | (target[rec++] & 0xFF) << 8;

            tmpSum = 0;
            tmpDiv = 0;
            while ((jmp--) > 0) {
                resourceData = target[rec++] & 0xFF;
                graphics.setColor(colorTable[resourceData >> 6]);
                // The low 6 bits skip 0..63 cells before the pixel, so a row wraps at most once
                // per byte.
                tmpSum += resourceData & 0x3F;

                if (tmpSum >= recWidth) {
                    tmpSum -= recWidth;
                    tmpDiv++;
                }

                graphics.fillRect(dx + tmpSum * scaleX, dy + tmpDiv * scaleY, mult, first);
            }
        }

        // A record advances only after more than 100 ms since the last advance; otherwise rec is
        // rewound to where this call began, so the same record is redrawn next call.
        if (clock - animStartTime2 > 100) {
            animStartTime2 = clock;
            record++;
        }
        else rec = rec2;

        if (record >= recLength) {
            playNewRecord = true;
        }
    }

    private static void startAnimation(int index, int _dx, int _dy, int _mult, int _first, int _scaleX, int _scaleY) {
        ptr = index;
        frame = 0;
        done4 = false;
        // At ptr, animData holds a frame-count byte followed by one 4-byte little-endian offset
        // into target per frame.
        int addr = animData[ptr + (frame << 2) + 1] & 0xFF | (animData[ptr + (frame << 2) + 2] & 0xFF) << 8 | (animData[ptr + (frame << 2) + 3] & 0xFF) << 16 | (animData[ptr + (frame << 2) + 4] & 0xFF) << 24;
        animStartTime2 = clock;
        setRenderParams(addr, _dx, _dy, _mult, _first, _scaleX, _scaleY);
    }

    private static void updateAnimation(int sound, int soundFrame) {
        if (done4)
            return;

        drawFrame(sound, soundFrame);

        if (playNewRecord) {
            frame++;

            // The byte after the last frame address, at ptr + 1 + count*4, names the frame to loop
            // back to. A negative value ends the animation. With count 3 the addresses fill
            // ptr+1..ptr+12 and the loop byte is ptr+13.
            if (frame >= animData[ptr]) {
                frame = animData[ptr + (frame << 2) + 1];

                if (frame < 0) {
                    done4 = true;
                    return;
                }
            }

            int frameAddr = animData[ptr + (frame << 2) + 1] & 0xFF | (animData[ptr + (frame << 2) + 2] & 0xFF) << 8 | (animData[ptr + (frame << 2) + 3] & 0xFF) << 16 | (animData[ptr + (frame << 2) + 4] & 0xFF) << 24;
            readFrameHeader(frameAddr);
        }
    }

    private static int loadAnimation(String resource, int key) {
        try {
            loadResourceIndex(resource);

            seekResource(key);

            int size = resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8 | (resourceIn.read() & 0xFF) << 16 | (resourceIn.read() & 0xFF) << 24;
            int recs = resourceIn.read() & 0xFF | (resourceIn.read() & 0xFF) << 8 | (resourceIn.read() & 0xFF) << 16 | (resourceIn.read() & 0xFF) << 24;

            // Two 32-bit little-endian sizes come first, then the animData bytes and the target
            // bytes in that order.
            target    = new byte[recs];
            animData = new byte[size];

            if (resourceIn.read(animData, 0, size) != size)
                return -1;

            if (resourceIn.read(target, 0, recs) != recs)
                return -1;

            closeResource();
        }
        catch (Exception exio) {}

        System.gc();

        return 1;
    }

    private static void setupStage(int stage) {
        // Stages 0 and 2 draw a timer with 500000 and 30, or 1000000 and 24. Other stages show
        // chunk 24 + stage, which texts must contain.
        if (stage == 0 || stage == 2)
            drawTimer((long) (500000 * (1 + (stage >> 1))), 30 - stage * 3);
        else {
            clearText(bankB);
            appendBytes(bankB, texts[24 + stage]);
            drawFormattedText(bankB, 4, 0, 10, 6);
        }
    }
}
