/*
 * Keeps game state in static fields and moves it in and out of one 429-byte record: global
 * settings, three name and value slots, and one 96-byte progress block per level. It also builds
 * images and integer lookup tables from pak resources through openPak, seekPak, readPakBytes and
 * closePak, which all share the pakStream field. Integer helpers run over those tables: wrapped
 * table sampling, a 256-step angle from a vector, a range-scaled table lookup and a bounded random
 * number. loadMathTables must succeed before any sample method runs, rng must be set before
 * randomRange, and fileSizes and fileNames must be allocated before syncStore.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so every instance shares the loaded tables, images and saved progress;
 * only the header cursor, rawBytes and the bar fields belong to one instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean ready;
    /**
     * Indices 5 and 24 are saved in each level block by syncStore, and index 110 is cleared by
     * readHeader.
     */
    static boolean[] flags = new boolean[116];
    static long frameTime;
    static int counter;
    static byte[] header = new byte[4];
    static boolean[] keyDown = new boolean[4];
    static long[] keyTimes = new long[4];
    static int frameDelta;
    static String label;
    /**
     * Three slots written as 8-byte big-endian values at record offsets 2, 10 and 18; syncStore
     * needs the array allocated with at least three entries.
     */
    static long[] fileSizes = null;
    /**
     * Three names stored as three bytes each at record offsets 26, 29 and 32; every saved name
     * needs at least three characters because charAt(0) to charAt(2) are read.
     */
    static String[] fileNames = null;
    static Frame[] blocks;
    static Sprite spriteDigits = new Sprite();
    static Sprite bubbleAnim = new Sprite();
    static Sprite arrowCursor = new Sprite();
    static Sprite fxAnim = new Sprite();
    String bottomText;
    static long[] lastContactTime = new long[4];
    static byte ballState = 0;
    static int ballY;
    static boolean[] itemsOwned = new boolean[3];
    static byte channelVolume;
    static byte channelPan;
    static int messageTimer;
    static int hoverIndex;
    static byte batch;
    static byte bombs2;
    static byte modeCode;
    static byte hudVisible;
    static int limitB;
    static byte gearA;
    static byte ammoType;
    static byte comboCount;
    static byte countdown;
    static byte cameraDir;
    static boolean[] achievementUnlocked = new boolean[6];
    static byte extraLives;
    static boolean[] bossFlags = new boolean[7];
    static long bigTimer;
    static boolean[] enemyAlive = new boolean[7];
    static boolean[] doorOpen = new boolean[4];
    static boolean[] cardsOpen = new boolean[4];
    static byte credits;
    /**
     * Saved as an 8-byte value at bytes 46 to 53 of a level block.
     */
    static long accumulated = 0L;
    static int alignX = 2;
    /**
     * A non-null entry makes loadImageFromPak return at once, so clearImage must run before that
     * index can be loaded again.
     */
    static Image[] images = null;
    /**
     * spriteX, spriteY and spriteW hold 257 entries from pak entries 0, 1 and 2, shifted on load;
     * spriteH comes from entry 3 unshifted. All four are null until loadMathTables runs and again
     * after clearMath.
     */
    static int[] spriteX;
    static int[] spriteY;
    static int[] spriteW;
    static int[] spriteH;
    /**
     * Source buffer for readHeader; outlineY is the read cursor into it.
     */
    byte[] rawBytes;
    int columns;
    int outlineWidth;
    int commandCount2;
    int commandIndex = 0;
    int outlineY = 0;
    int barTop = 0;
    int barWidth = 0;
    int barScale = 1;
    int barStep = 1;
    /**
     * barMin and barMax default to 2 until setBarRegion overwrites them; readHeader multiplies the
     * parsed header values by them.
     */
    int barMin = 2;
    int barMax = 2;
    int barValue;
    int barTarget;
    /**
     * Written to record byte 0 and restored to 99 when loading fails.
     */
    static int volume = 99;
    /**
     * Shared by all pak loaders; loadImageFromPak reads it strictly in sequence, so any read in
     * between would shift every later field.
     */
    static InputStream pakStream;
    public static boolean animating;
    /**
     * randomRange dereferences it, so it must be assigned before the first call.
     */
    static Random rng;
    /**
     * Holds the absolute value of the last draw made by randomRange.
     */
    static int randomCount;
    static boolean soundOn;

    // Saves (save == true) or loads the settings, the high scores and, when level != -1,
    // that level's progress; a failed load resets everything to the defaults.
    private static void syncStore(boolean save, int level) {
        // Reused buffer for each three-byte name read back on load.
        byte[] nameBytes = {0, 0, 0};
        RecordStore store = null;
        // Set to 1 by the load path when the store is empty, when the record is short or when a
        // step throws; it triggers the reset to defaults at the end.
        int failed = 0;
        if (save) {
            // Save failures are swallowed and never set failed, so a failed save never resets the
            // state.
            try {
                // The store is created when it does not exist; record 1 is the only record used.
                store = RecordStore.openRecordStore("MMPinball", true);
                Object unused = null;
                byte[] record;
                // Starting from the stored record keeps the other levels' blocks when only one
                // level is saved; a missing record yields a zeroed 429-byte buffer, which is 45
                // header bytes plus four 96-byte level blocks.
                try {
                    record = store.getRecord(1);
                } catch (Exception ex) {
                    record = new byte[429];
                }
                record[0] = (byte) volume;
                record[1] = (byte) (soundOn ? 1 : 0);
                record[44] = (byte) (animating ? 1 : 0);
                // Each slot is written most significant byte first, so slot 1, for example, fills
                // bytes 10 to 17.
                for (int slot = 0; slot < 3; slot++) {
                    record[2 + slot * 8] = (byte) (int) (fileSizes[slot] >>> 56);
                    record[2 + slot * 8 + 1] = (byte) (int) (fileSizes[slot] >>> 48);
                    record[2 + slot * 8 + 2] = (byte) (int) (fileSizes[slot] >>> 40);
                    record[2 + slot * 8 + 3] = (byte) (int) (fileSizes[slot] >>> 32);
                    record[2 + slot * 8 + 4] = (byte) (int) (fileSizes[slot] >>> 24);
                    record[2 + slot * 8 + 5] = (byte) (int) (fileSizes[slot] >>> 16);
                    record[2 + slot * 8 + 6] = (byte) (int) (fileSizes[slot] >>> 8);
                    record[2 + slot * 8 + 7] = (byte) (int) (fileSizes[slot] & 255L);
                }
                // Only the low byte of each char is kept, so names round-trip exactly only for
                // characters up to 255.
                for (int slot = 0; slot < 3; slot++) {
                    int base = 26 + slot * 3;
                    for (int k = 0; k < 3; k++) {
                        record[base + k] = (byte) fileNames[slot].charAt(k);
                    }
                }
                if (level != -1) {
                    // each level occupies a 96-byte block starting at offset 45
                    int slot = level - 1;
                    int base = slot * 96;
                    base += 45;
                    for (int k = 0; k < 3; k++) {
                        record[k + base] = itemsOwned[k] ? (byte) 1 : (byte) 0;
                    }
                    // The byte fields widen to int with sign extension and are written as 4-byte
                    // big-endian values, so -3 becomes FF FF FF FD. The load casts the rebuilt int
                    // back to byte, so values from -128 to 127 round-trip.
                    record[3 + base] = (byte) (comboCount >>> 24);
                    record[3 + base + 1] = (byte) (comboCount >>> 16);
                    record[3 + base + 2] = (byte) (comboCount >>> 8);
                    record[3 + base + 3] = (byte) (comboCount & 255);
                    record[7 + base] = (byte) (modeCode >>> 24);
                    record[7 + base + 1] = (byte) (modeCode >>> 16);
                    record[7 + base + 2] = (byte) (modeCode >>> 8);
                    record[7 + base + 3] = (byte) (modeCode & 255);
                    record[11 + base] = (byte) (hudVisible >>> 24);
                    record[11 + base + 1] = (byte) (hudVisible >>> 16);
                    record[11 + base + 2] = (byte) (hudVisible >>> 8);
                    record[11 + base + 3] = (byte) (hudVisible & 255);
                    record[15 + base] = (byte) (cameraDir >>> 24);
                    record[15 + base + 1] = (byte) (cameraDir >>> 16);
                    record[15 + base + 2] = (byte) (cameraDir >>> 8);
                    record[15 + base + 3] = (byte) (cameraDir & 255);
                    record[19 + base] = (byte) (bombs2 >>> 24);
                    record[19 + base + 1] = (byte) (bombs2 >>> 16);
                    record[19 + base + 2] = (byte) (bombs2 >>> 8);
                    record[19 + base + 3] = (byte) (bombs2 & 255);
                    record[23 + base] = (byte) (channelVolume >>> 24);
                    record[23 + base + 1] = (byte) (channelVolume >>> 16);
                    record[23 + base + 2] = (byte) (channelVolume >>> 8);
                    record[23 + base + 3] = (byte) (channelVolume & 255);
                    record[27 + base] = (byte) (batch >>> 24);
                    record[27 + base + 1] = (byte) (batch >>> 16);
                    record[27 + base + 2] = (byte) (batch >>> 8);
                    record[27 + base + 3] = (byte) (batch & 255);
                    record[31 + base] = (byte) (countdown >>> 24);
                    record[31 + base + 1] = (byte) (countdown >>> 16);
                    record[31 + base + 2] = (byte) (countdown >>> 8);
                    record[31 + base + 3] = (byte) (countdown & 255);
                    // Block bytes 35 to 41 hold one byte per boss flag.
                    for (int k = 0; k < 7; k++) {
                        record[35 + k + base] = bossFlags[k] ? (byte) 1 : (byte) 0;
                    }
                    record[42 + base] = (byte) (extraLives >>> 24);
                    record[42 + base + 1] = (byte) (extraLives >>> 16);
                    record[42 + base + 2] = (byte) (extraLives >>> 8);
                    record[42 + base + 3] = (byte) (extraLives & 255);
                    record[46 + base] = (byte) (int) (accumulated >>> 56);
                    record[46 + base + 1] = (byte) (int) (accumulated >>> 48);
                    record[46 + base + 2] = (byte) (int) (accumulated >>> 40);
                    record[46 + base + 3] = (byte) (int) (accumulated >>> 32);
                    record[46 + base + 4] = (byte) (int) (accumulated >>> 24);
                    record[46 + base + 5] = (byte) (int) (accumulated >>> 16);
                    record[46 + base + 6] = (byte) (int) (accumulated >>> 8);
                    record[46 + base + 7] = (byte) (int) (accumulated & 255L);
                    for (int k = 0; k < 4; k++) {
                        record[54 + k + base] = cardsOpen[k] ? (byte) 1 : (byte) 0;
                    }
                    for (int k = 0; k < 4; k++) {
                        record[58 + k + base] = doorOpen[k] ? (byte) 1 : (byte) 0;
                    }
                    // Single bytes follow for flags[5], ballY, channelPan and flags[24]; ballY
                    // keeps only its low byte and reloads sign-extended, so it round-trips only
                    // from -128 to 127.
                    record[62 + base] = flags[5] ? (byte) 1 : (byte) 0;
                    record[63 + base] = (byte) ballY;
                    record[64 + base] = channelPan;
                    record[65 + base] = flags[24] ? (byte) 1 : (byte) 0;
                    record[66 + base] = (byte) (int) (bigTimer >>> 56);
                    record[66 + base + 1] = (byte) (int) (bigTimer >>> 48);
                    record[66 + base + 2] = (byte) (int) (bigTimer >>> 40);
                    record[66 + base + 3] = (byte) (int) (bigTimer >>> 32);
                    record[66 + base + 4] = (byte) (int) (bigTimer >>> 24);
                    record[66 + base + 5] = (byte) (int) (bigTimer >>> 16);
                    record[66 + base + 6] = (byte) (int) (bigTimer >>> 8);
                    record[66 + base + 7] = (byte) (int) (bigTimer & 255L);
                    record[74 + base] = credits;
                    for (int k = 0; k < 7; k++) {
                        record[75 + base + k] = enemyAlive[k] ? (byte) 1 : (byte) 0;
                    }
                    record[82 + base] = ammoType;
                    // Only the first three of the six achievement flags are stored, in bytes 83 to
                    // 85; block bytes 87 to 95 are never written.
                    for (int k = 0; k < 3; k++) {
                        record[83 + base + k] = achievementUnlocked[k] ? (byte) 1 : (byte) 0;
                    }
                    record[86 + base] = gearA;
                }
                // An empty store gets record 1 added; otherwise record 1 is overwritten with the
                // whole buffer.
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
                store.closeRecordStore();
                store = null;
                System.gc();
            } catch (Exception ex) {
            }
        } else {
            try {
                store = RecordStore.openRecordStore("MMPinball", true);
                // An empty store sets failed, but the store is still closed and nulled below, so
                // the reset at the end does not delete it.
                if (store.getNumRecords() == 0) {
                    failed = 1;
                } else {
                    byte[] record;
                    // A record shorter than 429 bytes cannot hold every level block, so it is
                    // deleted and the defaults are applied.
                    if ((record = store.getRecord(1)).length < 429) {
                        store.deleteRecord(1);
                        failed = 1;
                    } else {
                        // The mask turns the signed byte back into 0 to 255 before setVolume
                        // applies it.
                        volume = record[0] & 255;
                        setVolume(volume);
                        soundOn = record[1] == 1;
                        for (int slot = 0; slot < 3; slot++) {
                            fileSizes[slot] = readLong(record, 2 + slot * 8);
                        }
                        for (int slot = 0; slot < 3; slot++) {
                            int base = 26 + slot * 3;
                            for (int k = 0; k < 3; k++) {
                                nameBytes[k] = record[base + k];
                            }
                            if (fileNames[slot] != null) {
                                fileNames[slot] = null;
                            }
                            // new String decodes the three bytes with the platform default
                            // encoding into a new string, so reusing nameBytes for the next slot
                            // leaves earlier names unchanged.
                            fileNames[slot] = new String(nameBytes);
                        }
                        animating = record[44] == 1;
                        // With level -1 only the global header is loaded, and the in-memory level
                        // progress is left as it is.
                        if (level != -1) {
                            int slot = level - 1;
                            int base = slot * 96;
                            base += 45;
                            for (int k = 0; k < 3; k++) {
                                itemsOwned[k] = record[k + base] == 1;
                            }
                            int cm0;
                            int cm1;
                            int cm2;
                            int cm3;
                            // Each 4-byte big-endian value is rebuilt into an int and cast to
                            // byte, which keeps its low byte; the cm, md and similar locals are
                            // only intermediate steps of that expression.
                            comboCount = (byte) (cm3 = (cm2 = (cm1 = (cm0 = (record[3 + base] & 255) << 24)
                                    | (record[3 + base + 1] & 255) << 16) | (record[3 + base + 2] & 255) << 8)
                                    | record[3 + base + 3] & 255);
                            int md0;
                            int md1;
                            int md2;
                            int md3;
                            modeCode = (byte) (md3 = (md2 = (md1 = (md0 = (record[7 + base] & 255) << 24)
                                    | (record[7 + base + 1] & 255) << 16) | (record[7 + base + 2] & 255) << 8)
                                    | record[7 + base + 3] & 255);
                            int hv0;
                            int hv1;
                            int hv2;
                            int hv3;
                            hudVisible = (byte) (hv3 = (hv2 = (hv1 = (hv0 = (record[11 + base] & 255) << 24)
                                    | (record[11 + base + 1] & 255) << 16) | (record[11 + base + 2] & 255) << 8)
                                    | record[11 + base + 3] & 255);
                            int cd0;
                            int cd1;
                            int cd2;
                            int cd3;
                            cameraDir = (byte) (cd3 = (cd2 = (cd1 = (cd0 = (record[15 + base] & 255) << 24)
                                    | (record[15 + base + 1] & 255) << 16) | (record[15 + base + 2] & 255) << 8)
                                    | record[15 + base + 3] & 255);
                            int bm0;
                            int bm1;
                            int bm2;
                            int bm3;
                            bombs2 = (byte) (bm3 = (bm2 = (bm1 = (bm0 = (record[19 + base] & 255) << 24)
                                    | (record[19 + base + 1] & 255) << 16) | (record[19 + base + 2] & 255) << 8)
                                    | record[19 + base + 3] & 255);
                            int cv0;
                            int cv1;
                            int cv2;
                            int cv3;
                            channelVolume = (byte) (cv3 = (cv2 = (cv1 = (cv0 = (record[23 + base] & 255) << 24)
                                    | (record[23 + base + 1] & 255) << 16) | (record[23 + base + 2] & 255) << 8)
                                    | record[23 + base + 3] & 255);
                            int bt0;
                            int bt1;
                            int bt2;
                            int bt3;
                            batch = (byte) (bt3 = (bt2 = (bt1 = (bt0 = (record[27 + base] & 255) << 24)
                                    | (record[27 + base + 1] & 255) << 16) | (record[27 + base + 2] & 255) << 8)
                                    | record[27 + base + 3] & 255);
                            int dn0;
                            int dn1;
                            int dn2;
                            int dn3;
                            countdown = (byte) (dn3 = (dn2 = (dn1 = (dn0 = (record[31 + base] & 255) << 24)
                                    | (record[31 + base + 1] & 255) << 16) | (record[31 + base + 2] & 255) << 8)
                                    | record[31 + base + 3] & 255);
                            for (int bossIndex = 0; bossIndex < 7; bossIndex++) {
                                bossFlags[bossIndex] = record[35 + bossIndex + base] == 1;
                                // Each boss flag is also passed to setFlagState at indices 10 to
                                // 16, with 0 when the flag is set and 1 when it is clear.
                                setFlagState(10 + bossIndex, bossFlags[bossIndex] ? 0 : 1);
                            }
                            int ex0;
                            int ex1;
                            int ex2;
                            int ex3;
                            extraLives = (byte) (ex3 = (ex2 = (ex1 = (ex0 = (record[42 + base] & 255) << 24)
                                    | (record[42 + base + 1] & 255) << 16) | (record[42 + base + 2] & 255) << 8)
                                    | record[42 + base + 3] & 255);
                            // readLong reads back the 8 bytes written at this same block offset.
                            accumulated = readLong(record, 46 + base);
                            for (int k = 0; k < 4; k++) {
                                cardsOpen[k] = record[54 + k + base] == 1;
                                // Card flags drive setFlagState indices 48 to 51 in the same way.
                                setFlagState(48 + k, cardsOpen[k] ? 0 : 1);
                            }
                            for (int k = 0; k < 4; k++) {
                                doorOpen[k] = record[58 + k + base] == 1;
                            }
                            flags[5] = record[62 + base] == 1;
                            ballY = record[63 + base];
                            channelPan = record[64 + base];
                            flags[24] = record[65 + base] == 1;
                            bigTimer = readLong(record, 66 + base);
                            credits = record[74 + base];
                            for (int k = 0; k < 7; k++) {
                                enemyAlive[k] = record[75 + base + k] == 1;
                            }
                            ammoType = record[82 + base];
                            for (int k = 0; k < 3; k++) {
                                achievementUnlocked[k] = record[83 + base + k] == 1;
                            }
                            gearA = record[86 + base];
                        }
                    }
                }
                store.closeRecordStore();
                store = null;
                System.gc();
            } catch (Exception ex) {
                // An exception after opening leaves store non-null, and that is the only case in
                // which the failure path below deletes the whole store.
                failed = 1;
            }
        }
        // The defaults are full volume, sound on, slot values 1250000, 10000000 and 35000000 with
        // names AAA, BBB and CCC, followed by resetState(true).
        if (failed != 0) {
            try {
                // store is null whenever the load reached its normal close, so only an exception
                // path deletes the store; the next save creates it again.
                if (store != null) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("MMPinball");
                }
            } catch (Exception ex) {
            }
            volume = 99;
            soundOn = true;
            fileSizes[0] = 1250000L;
            fileSizes[1] = 10000000L;
            fileSizes[2] = 35000000L;
            fileNames[0] = null;
            fileNames[1] = null;
            fileNames[2] = null;
            System.gc();
            fileNames[0] = new String("AAA");
            fileNames[1] = new String("BBB");
            fileNames[2] = new String("CCC");
            resetState(true);
        }
    }

    private static void clearImage(int index) {
        // Dropping the reference is what lets loadImageFromPak load this index again later.
        if (images[index] != null) {
            images[index] = null;
        }
    }

    private static int loadImageFromPak(String path, int index, int seek, int skipFrames) {
        // Opens the pak before reading and closes it afterwards, for a single load.
        return loadImageFromPak(path, index, seek, skipFrames, true, true);
    }

    // Builds an image from a shared head, one selected frame body and a shared tail read from the pak.
    private static int loadImageFromPak(String path, int index, int seek, int skipFrames, boolean openFirst, boolean closeAfter) {
        try {
            // An index that is already loaded counts as success, and the pak is not touched.
            if (images[index] != null) {
                return 1;
            }
            // With openFirst false the caller must already have pakStream open, so several images
            // can come from one open pak.
            if (openFirst) {
                openPak(path);
            }
            seekPak(seek);
            // The header holds three little-endian 16-bit lengths in the order head, tail, frame;
            // bytes 0A 00 05 00 14 00 give head 10, tail 5 and frame 20.
            int firstLen = pakStream.read() & 255 | (pakStream.read() & 255) << 8;
            int lastLen = pakStream.read() & 255 | (pakStream.read() & 255) << 8;
            int frameLen = pakStream.read() & 255 | (pakStream.read() & 255) << 8;
            Object unused = null;
            byte[] data;
            // The buffer is laid out as head, frame, tail: the head goes to 0 and the tail to
            // firstLen + frameLen, leaving a gap of frameLen. With the sizes above the buffer is
            // 35 bytes and the tail fills bytes 30 to 34.
            readPakBytes(data = new byte[firstLen + frameLen + lastLen], 0, firstLen);
            readPakBytes(data, firstLen + frameLen, lastLen);
            int frameCount;
            // Fewer frames than skipFrames returns -1 without building an image.
            if ((frameCount = pakStream.read() & 255 | (pakStream.read() & 255) << 8) < skipFrames) {
                return -1;
            } else {
                // Frames are stored back to back, so skipping skipFrames * frameLen bytes lands on
                // the wanted frame; skipFrames 2 with frameLen 20 skips 40 bytes.
                if (skipFrames != 0) {
                    pakStream.skip(skipFrames * frameLen);
                }
                // The chosen frame fills the gap between head and tail.
                readPakBytes(data, firstLen, frameLen);
                if (closeAfter) {
                    closePak();
                }
                System.gc();
                // Image.createImage decodes the assembled bytes as one encoded image.
                images[index] = Image.createImage(data, 0, firstLen + frameLen + lastLen);
                return 1;
            }
        } catch (Exception ex) {
            // Any read or decode failure also returns -1 and leaves images[index] null.
            return -1;
        }
    }

    private static boolean loadMathTables() {
        try {
            // Each table sits in its own pak entry, 0 to 3, and the pak is closed and reopened
            // before every seekPak call.
            openPak("/MATH.pak");
            seekPak(0);
            spriteX = new int[257];

            int i;
            for (i = 0; i < 257; ++i) {
                // Each entry is a little-endian 32-bit int; << 6 then >> 8 drops the top six bits
                // and shifts the rest down two bits, keeping the sign, so 1024 becomes 256 and
                // -1024 becomes -256.
                spriteX[i] = (pakStream.read() & 255 | (pakStream.read() & 255) << 8 | ((pakStream.read() & 255) << 16
                        | (pakStream.read() & 255) << 24)) << 6 >> 8;
            }

            closePak();
            openPak("/MATH.pak");
            seekPak(1);
            spriteY = new int[257];

            for (i = 0; i < 257; ++i) {
                spriteY[i] = (pakStream.read() & 255 | (pakStream.read() & 255) << 8 | ((pakStream.read() & 255) << 16
                        | (pakStream.read() & 255) << 24)) << 6 >> 8;
            }

            closePak();
            openPak("/MATH.pak");
            seekPak(2);
            spriteW = new int[257];

            for (i = 0; i < 257; ++i) {
                spriteW[i] = (pakStream.read() & 255 | (pakStream.read() & 255) << 8 | ((pakStream.read() & 255) << 16
                        | (pakStream.read() & 255) << 24)) << 6 >> 8;
            }

            closePak();
            openPak("/MATH.pak");
            seekPak(3);
            spriteH = new int[257];

            // spriteH entries are kept unshifted, at full 32-bit width.
            for (i = 0; i < 256; ++i) {
                spriteH[i] = pakStream.read() & 255 | (pakStream.read() & 255) << 8
                        | ((pakStream.read() & 255) << 16 | (pakStream.read() & 255) << 24);
            }

            closePak();
        } catch (Exception ex) {
            // On failure false is returned, and tables already read stay filled while later ones
            // stay null.
            return false;
        }

        System.gc();
        return true;
    }

    private static void clearMath() {
        // After this the sample methods throw until loadMathTables runs again.
        spriteX = null;
        spriteY = null;
        spriteW = null;
        spriteH = null;
    }

    private static int distanceSquared(int dx, int dy) {
        // The result is exact while dx * dx + dy * dy fits in an int, which holds for values up to
        // 32767 on each axis.
        return dx * dx + dy * dy;
    }

    private static int randomRange(int low, int high) {
        // Returns a value from low to high - 1 when high > low, and returns high when the bounds
        // are equal; low 3 and high 7 with a draw of 10 give 3 + 10 % 4 = 5.
        if (high != low) {
            randomCount = rng.nextInt();
            if (randomCount < 0) {
                randomCount *= -1;
            }
            return low + randomCount % (high - low);
        } else {
            return high;
        }
    }

    private static int sampleSpriteY(int angle) {
        // The & 255 wraps any angle, negatives included, onto 0 to 255: -1 reads entry 255 and 256
        // reads entry 0.
        return spriteY[angle & 255];
    }

    private static int sampleSpriteX(int angle) {
        // Same wrap as sampleSpriteY, applied to spriteX.
        return spriteX[angle & 255];
    }

    private static int easeCurve(int low, int high, int t) {
        // t is the ratio dy/dx scaled by 256. Ratios up to 1 add one rational approximation to
        // low; larger ratios subtract another from high, so low is ignored when t > 256 and high
        // when t <= 256. t = 256 gives 65536 / 1968 = 33, and t = 512 gives 64 - 131072 / 6576 =
        // 45.
        return t <= 256 ? low + 256 * t / (1536 + 432 * t * t / 65536) : high - t * 256 / (432 + t * t * 6 / 256);
    }

    // Angle of (dx, dy) on a 256-step circle.
    private static int angleOf(int dx, int dy) {
        // Quadrants map onto the circle as follows: dx > 0 with dy > 0 gives 0 to 64, dx < 0 with
        // dy > 0 gives 64 to 128, both negative gives 128 to 192, and dx > 0 with dy < 0 gives 192
        // up to 256. dx = dy = 5 gives easeCurve(0, 64, 256) = 33.
        if (dx > 0) {
            if (dy > 0) {
                return easeCurve(0, 64, dy * 256 / dx);
            } else if (dy == 0) {
                return 0;
            } else {
                return 256 - easeCurve(0, 64, -(dy * 256) / dx);
            }
        } else if (dx == 0) {
            if (dy > 0) {
                return 64;
            } else if (dy == 0) {
                return 0;
            } else {
                return 192;
            }
        } else if (dy > 0) {
            return 128 - easeCurve(0, 64, -(dy * 256) / dx);
        } else if (dy == 0) {
            return 128;
        } else {
            return easeCurve(128, 192, dy * 256 / dx);
        }
    }

    private static int sampleSpriteH(int v) {
        // A shift is chosen from the size of v and balanced on the result: every two bits dropped
        // from v add or remove one bit of shift on the output. For v from 256 upward the table
        // index then stays between 64 and 255, so v = 20000 reads spriteH[78] directly and v = 300
        // reads spriteH[75] >> 3.
        if (v >= 65536) {
            if (v >= 16777216) {
                if (v >= 268435456) {
                    return v >= 1073741824 ? spriteH[v >> 24] << 8 : spriteH[v >> 22] << 7;
                } else {
                    return v >= 67108864 ? spriteH[v >> 20] << 6 : spriteH[v >> 18] << 5;
                }
            } else {
                return v >= 1048576 ? (v >= 4194304 ? spriteH[v >> 16] << 4 : spriteH[v >> 14] << 3) : (v >= 262144 ? spriteH[v >> 12] << 2 : spriteH[v >> 10] << 1);
            }
        } else if (v >= 256) {
            if (v >= 4096) {
                return v >= 16384 ? spriteH[v >> 8] : spriteH[v >> 6] >> 1;
            } else {
                return v >= 1024 ? spriteH[v >> 4] >> 2 : spriteH[v >> 2] >> 3;
            }
        } else {
            // Negative input returns 0.
            return v >= 0 ? spriteH[v] >> 4 : 0;
        }
    }

    private void setBarRegion(int offset, int barTop, int barWidth, int barScale, int barStep, int barMin, int barMax) {
        // The bar fields are stored before readHeader runs, because readHeader multiplies the
        // parsed columns and outlineWidth by barMin and barMax.
        this.barTop = barTop;
        this.barWidth = barWidth;
        this.barScale = barScale;
        this.barStep = barStep;
        this.barMin = barMin;
        this.barMax = barMax;
        this.readHeader(offset);
    }

    // Reads three little-endian 16-bit values from rawBytes starting at offset.
    private void readHeader(int offset) {
        // commandIndex restarts at 0 and flags[110] is cleared for every new header.
        this.commandIndex = 0;
        flags[110] = false;
        // outlineY is the read cursor and ends six bytes past offset, on the first byte after the
        // header; rawBytes must hold at least offset + 6 bytes.
        this.outlineY = offset;
        this.commandCount2 = this.rawBytes[this.outlineY++] & 255;
        this.commandCount2 |= (this.rawBytes[this.outlineY++] & 255) << 8;
        this.columns = this.rawBytes[this.outlineY++] & 255;
        this.columns |= (this.rawBytes[this.outlineY++] & 255) << 8;
        this.outlineWidth = this.rawBytes[this.outlineY++] & 255;
        this.outlineWidth |= (this.rawBytes[this.outlineY++] & 255) << 8;
        // Bytes 03 00 10 00 08 00 with barMin 2 and barMax 2 give commandCount2 3, columns 16,
        // outlineWidth 8, barValue 32 and barTarget 16.
        this.barValue = this.columns * this.barMin;
        this.barTarget = this.outlineWidth * this.barMax;
    }

}
