/*
 * Holds the program's shared state in static fields of a single MIDP canvas, plus small helpers
 * that the game's states call directly. Resource data is read from the shared `input` stream in
 * 1024-byte chunks, and one variant can stop between chunks. Drawing helpers work on a fixed
 * 176×220 screen and a clipped play rectangle, draw a right-aligned score with digit sprites, and
 * stage gradient parameters in `drawParams`. Dialogs and overlays open by writing `state`, `phase`
 * and related fields; the main loop is expected to act on them afterwards.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly every field is static, so all helpers and states share one copy of the game data without
 * passing the canvas instance around.
 */
public final class MainCanvas extends Canvas implements Runnable {
    static boolean redraw;
    /**
     * Indexed by fixed flag numbers. Index 114 lets chunked reads and `openOverlay` proceed
     * differently, index 67 makes `openDialog` do nothing, and `openDialog` clears index 70.
     */
    static boolean[] keyFlags = new boolean[116];
    static long lastTick;
    static long frameTime;
    /**
     * Reset to 0 by both `openOverlay` and `pushOverlay` when they switch `state` to 33.
     */
    static byte phase;
    static int frameDelay = 33;
    /**
     * `bonus3` and `counter` receive the final x and y reached by `traceLine`.
     */
    static int bonus3;
    static int counter;
    /**
     * Set by `openOverlay` to the overlay kind, narrowed to a byte.
     */
    static byte pendingState;
    /**
     * `openOverlay` fills the seven slots in order from `exitCode`, `charCount`, `cursorX`,
     * `charIndex`, `tick`, `advance` and `elapsedTime2`; the int values widen to long.
     */
    static long[] savedValues = new long[7];
    /**
     * Records the state that was active when `pushOverlay` switched to state 33.
     */
    static int returnState;
    static short[] menuOffsets = new short[]{
        0x0043, 0x001f, 0x0044, 0x0046, 0x0049, 0x004c, 0x004f, 0x0051, 0x0054, 0x0057,
        0x005b, 0x005e, 0x0062, 0x0066, 0x0069, 0x0071, 0x0075, 0x0078, 0x007c, 0x0080,
        0x0082, 0x0085, 0x0088, 0x0090, 0x0094
    };
    /**
     * The -1 entries break the sequence; every non-negative entry is one more than the previous
     * non-negative one, running from 0 to 0x4f.
     */
    static short[] tileIndex = new short[]{
        0x0000, 0x0001, 0x0002, 0x0003, -1, 0x0004, 0x0005, 0x0006, 0x0007, -1,
        0x0008, 0x0009, 0x000a, 0x000b, 0x000c, -1, 0x000d, 0x000e, -1, 0x000f,
        0x0010, 0x0011, 0x0012, 0x0013, 0x0014, 0x0015, -1, 0x0016, 0x0017, -1,
        0x0018, 0x0019, 0x001a, 0x001b, 0x001c, 0x001d, 0x001e, 0x001f, 0x0020, -1,
        0x0021, 0x0022, 0x0023, 0x0024, -1, 0x0025, 0x0026, 0x0027, 0x0028, 0x0029,
        0x002a, 0x002b, 0x002c, 0x002d, 0x002e, -1, 0x002f, 0x0030, -1, 0x0031,
        0x0032, -1, 0x0033, 0x0034, 0x0035, -1, 0x0036, 0x0037, 0x0038, 0x0039,
        0x003a, -1, 0x003b, 0x003c, 0x003d, -1, 0x003e, 0x003f, 0x0040, 0x0041,
        0x0042, 0x0043, 0x0044, 0x0045, 0x0046, 0x0047, 0x0048, 0x0049, 0x004a, 0x004b,
        0x004c, 0x004d, 0x004e, 0x004f
    };
    static byte[] buffer;
    /**
     * `slotBytes`, `slotFlags`, `slotTimes` and `slotDeadlines` all have four entries, so they
     * line up by slot number.
     */
    static byte[] slotBytes = new byte[4];
    static int slotIndex;
    static boolean[] slotFlags = new boolean[4];
    static long[] slotTimes = new long[4];
    static int scrollOffset;
    static int scrollLimit;
    /**
     * `setGradient` writes indexes 0 to 15: a zero, the style, left, top, right and bottom edges,
     * the red, green and blue parts of each colour, the vertical flag, the two scaled angles and
     * the option.
     */
    static int[] drawParams = new int[128];
    /**
     * Replaced by the mode argument each time `setGradient` runs.
     */
    static int drawMode;
    static String label;
    static long score2 = 0L;
    static int ammo2;
    static int heldKey;
    static int lives;
    static int charUnitA = 0;
    static int bombs = 0;
    static int colCursor = 0;
    static int index = 0;
    static long elapsedTime;
    static long currentTime = (-1L);
    static long[] fileSizes = null;
    static String[] fileNames = null;
    static Frame[] blocks;
    /**
     * `drawScore` paints each digit with frame 5 plus the digit's value.
     */
    static Sprite spriteDigits = new Sprite();
    static Sprite effectLayer = new Sprite();
    static Sprite bubbleAnim = new Sprite();
    static Sprite arrowCursor = new Sprite();
    static Sprite boxCursor = new Sprite();
    static Sprite alertPlayer = new Sprite();
    static Sprite enemySprite = new Sprite();
    static Sprite ballSprite = new Sprite();
    static Sprite bonusSprite = new Sprite();
    static Sprite arrowAnim = new Sprite();
    static Sprite shotAnim = new Sprite();
    static Sprite bombAnim = new Sprite();
    static Sprite dotAnim = new Sprite();
    static Sprite ballAnim = new Sprite();
    static Sprite pieceAnim = new Sprite();
    static Sprite bgAnim = new Sprite();
    static Sprite fxAnim = new Sprite();
    static Sprite barAnim = new Sprite();
    static Sprite bottomMenu = new Sprite();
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
    static long deadline = (-1L);
    static int enemyCount;
    static int enemyIndex;
    static int bulletCount;
    static int bulletIndex;
    static int spawnTimer;
    /**
     * -1 at start; `openOverlay` sets it to 1.
     */
    static int selectedIndex = (-1);
    static int mode = 0;
    static int pendingAction = 0;
    static int difficulty = 1;
    static int fadeTimer = 0;
    static int gameOverFlag = 0;
    static int blinkPhase = 0;
    static int difficulty2 = 1;
    static int currentPlayer = 1;
    static int fadeTimer2 = 0;
    static long bonusTime = 0L;
    /**
     * `openDialog` stores its kind argument here after narrowing it to a byte.
     */
    static byte dialogKind = 0;
    static long dialogTime;
    static int menuIndex = 0;
    static long[] slotDeadlines = new long[4];
    static long startTime;
    static long pauseTime;
    static byte levelGroup = 0;
    static byte levelStage = 0;
    static byte levelStep = 0;
    static int score = 0;
    static int[] layoutOffsets = {-53, -37, 165, 140, 181, 173, -73, -57, 185, 160, 201, 193};
    /**
     * Fifteen entries, the same count as `durationFlags`, so the two arrays line up by index.
     */
    static int[] durations = {8511, 6808, 8511, 2553, 3404, 2553, 4255, 4255, 4255, 4255, 4255, 4255, 2553, 2553, 2553};
    static boolean[] durationFlags = new boolean[15];
    static byte gameType;
    static int targetX;
    static int targetY;
    static byte targetKind;
    static boolean[] choiceFlags = new boolean[3];
    static int choiceIndex;
    static byte roundNumber;
    static byte turnCount;
    static byte stageId;
    static byte worldId;
    static byte bonusStage;
    static int comboTimer;
    static int lastDirection = (-1);
    static byte itemKind;
    static Vector messageQueue;
    static int queueCursor;
    static int queueTimer;
    static int queueHover;
    static byte powerLevel;
    static byte shieldLevel;
    static byte speedLevel;
    static byte rangeLevel;
    static byte itemCount;
    static byte keyCount;
    static byte doorState;
    static byte bossState;
    static byte bossHits;
    static byte hintStep;
    static byte tutorialStep;
    static byte introStep;
    static byte outroStep;
    static int creditsLine;
    static byte soundLevel;
    static int musicTrack;
    static byte vibraLevel;
    static byte langIndex;
    static byte skinIndex;
    static int avatarIndex;
    static boolean[] playerReady = new boolean[4];
    static byte colorIndex;
    static byte paletteIndex;
    static byte rankIndex;
    static byte medalCount;
    static byte starCount;
    static byte gemCount;
    static byte coinCount;
    static byte lifeGauge;
    static byte timeGauge;
    static int cursorRow;
    static int cursorCol;
    static long hintTime;
    static byte pageIndex;
    static byte pageCount;
    static byte tabIndex;
    static byte optionIndex;
    static int optionValue;
    static byte confirmChoice;
    static boolean[] optionFlags = new boolean[6];
    static byte prevChoice;
    static int bonusLevel;
    static byte heatGauge;
    static byte fuelGauge;
    static byte[] rewardBytes = new byte[3];
    static byte rewardKind;
    static int[] rewardValues = new int[5];
    static byte chainLength;
    static byte chainKind;
    static byte chainStep;
    static byte chainBonus;
    static int chainScore;
    static boolean[] dayFlags = new boolean[7];
    static long dayTime;
    static boolean[] dayDone = new boolean[7];
    static boolean[] cornerFlags = new boolean[4];
    static byte cornerIndex;
    static boolean[] cornerDone = new boolean[4];
    static byte[] markerBytes = new byte[3];
    static byte markerKind;
    static byte markerStep;
    static byte markerCount;
    static byte markerLimit;
    static int markerScore;
    static byte[] queueBytes = new byte[5];
    static byte queueKind;
    static byte queueStep = 0;
    static long queueTime;
    static byte blinkKind;
    static byte blinkStep = 0;
    static byte blinkCount = 0;
    static byte blinkLimit = 0;
    static byte shakeKind;
    static int shakeAmount;
    static int shakeTarget = -1;
    static byte shakeStep = 0;
    static byte shakeCount = 0;
    static long shakeTime;
    static int warningLevel;
    static long warningTime = 0L;
    static String headline;
    static String subline;
    static int textWidth;
    static int textHeight;
    static long textTime;
    static long lowWater = -32768L;
    static long timeoutMillis = 5000L;
    static int[] rankScores = new int[21];
    static int[] rankTimes = new int[21];
    static int rankCount = 0;
    static boolean[] unlocked;
    static long unlockTime;
    static byte[] pairIndexes = {-1, -1};
    static byte pairCursor = -1;
    static int pairScore;
    /**
     * `gridCells` and `gridMarks` both have 81 entries and line up by cell index.
     */
    static byte[] gridCells = new byte[81];
    static byte[] gridMarks = new byte[81];
    static boolean gridDirty = false;
    static int[] gridStats = new int[6];
    static boolean gridReady;
    static boolean gridLocked = false;
    static String statusText;
    static String hintText;
    static long statusTime;
    static int page;
    static int shownPage;
    static int pageScroll = 0;
    static int pageStep = 1;
    static int pageLines;
    static String promptText;
    static String answerText;
    static int answerIndex;
    static long answerTime = 0L;
    static int lineSpacing = 2;
    static int lineOffset = 0;
    /**
     * These per-unit arrays each have four entries, so unit numbers passed to `traceLine` must be
     * 0 to 3. That method reads `unitDirection` and `unitKind`.
     */
    static int[] unitPosX = new int[4];
    static int[] unitKind = new int[4];
    static int[] unitPosY = new int[4];
    static int[] unitTargetX = new int[4];
    static int[] unitTargetY = new int[4];
    static int[] unitDirection = new int[4];
    static int[] unitSpeed = new int[4];
    static int[] unitState = new int[4];
    static long[] unitTimers = new long[4];
    static long[] unitCooldowns = new long[4];
    static int[] unitScores = new int[4];
    static int unitCount;
    static int[] unitOrder;
    static int orderCursor = 0;
    static short[] historyValues = new short[16];
    static int historyCount = 0;
    static char[] initials = new char[4];
    /**
     * These defaults are 2 and 5. `traceLine` raises one of them to 3 or 6 for its middle pass and
     * then restores the default.
     */
    static int sideReach = 2;
    static int frontReach = 5;
    static int traceStartX;
    static int traceStartY;
    static int traceLength;
    static int[] pathX;
    static int[] pathY;
    static int[] pathCost;
    static int[] pathPrev;
    static int[][] pathGrid;
    static byte[][] pathMarks;
    static int[] bufferSizes = {3264, 16640, 7744, 6400, 7168, 16640};
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int viewTargetX;
    static int viewTargetY;
    static int viewSpeed;
    static int viewMinX;
    static int viewMaxX;
    static byte[] teamBytes = new byte[4];
    static byte[] teamMarks = new byte[4];
    static long teamTime;
    int[] barValues = new int[5];
    int[] barTargets = new int[5];
    int barCount = 0;
    static long lastFrame = 0L;
    static long lastInput = 0L;
    int pressX = 0;
    int pressY = 0;
    int releaseX;
    int releaseY;
    /**
     * A jagged table of three groups with 4, 4 and 5 rows of different lengths; every entry is -1,
     * 0 or 1.
     */
    int[][][] neighborTable = new int[][][] {
        {
            {
                -1, 0, 1, -1, 0, -1
            }, {
                -1, -1, 0, 0, 1
            }, {
                1, 1, 0, 1, 1
            }, {
                -1, -1, 0, 1, 0, -1
            }
        }, {
            {
                -1, -1, 0, 1, -1, 1, 0
            }, {
                1, 1, 1, -1, -1, 0
            }, {
                -1, 0, -1, -1, 1, 0
            }, {
                -1, 1, 0, 1, 1, -1, 0
            }
        }, {
            {
                -1, 1, 1, 1, 1, 0
            }, {
                -1, -1, -1, 1, -1, 0
            }, {
                1, 1, -1, 1, 1, 0
            }, {
                -1, 1, -1, 1, 1, -1
            }, {
                -1, 1, -1, 1, -1, 1, -1, 1, 0
            }
        }

    };
    static byte[] mapLayer1;
    static byte[] mapLayer2;
    static byte layerDepth = 5;
    static byte[] mapMask;
    static byte[] mapFlags;
    static byte mapVariant = 0;
    static int mapOffsetX = 0;
    static int mapOffsetY = 0;
    static byte mapTheme = 0;
    static byte mapMusic = 0;
    static byte[] cellParam = new byte[116];
    static byte[] cellState = new byte[116];
    static byte[] cellFlags = new byte[116];
    static int cellCount;
    static byte[][][] frames;
    static boolean[] groupActive;
    static boolean[] achievements;
    static byte[] flags2;
    static long bestTime = 0L;
    static long totalTime = 0L;
    static int playCount = 0;
    static int bestScore;
    static long sessionTime = 0L;
    static int sessionWins = 0;
    static int sessionLosses = 0;
    static int sessionDraws = 0;
    static byte[][] texts;
    static int textCount;
    static Image[] images = null;
    static int[] spriteX;
    static int[] spriteY;
    static int[] spriteW;
    static int[] spriteH;
    byte[] rawBytes;
    /**
     * Four colours packed as 0xRRGGBB.
     */
    int[] outlineColors = new int[] {
        0x600000, 0xffff00, 0xff600d, 0xffb02a
    };
    int outlineX;
    int outlineY;
    int outlineSize;
    int shadowX = 0;
    int shadowY = 0;
    int shadowColor;
    int marginLeft = 0;
    int marginTop = 0;
    int scaleX = 1;
    int scaleY = 1;
    int padX = 2;
    int padY = 2;
    int clipWidth;
    int clipHeight;
    byte[] scratchBuffer;
    String currentPak = "";
    int pakEntry;
    int pakOffset;
    int pakLength;
    static short[][] glyphMaps;
    static short[][] glyphMetrics;
    static int volume = 99;
    /**
     * `currentTrack` and `currentSound` start at -1, before any track or sound index has been set.
     */
    static int currentTrack = -1;
    static int trackLoops;
    static Player[] musicPlayers;
    static int currentSound = -1;
    static Player[] soundPlayers;
    static int soundCount;
    /**
     * The stream that `readData` and `readCancellable` read from; it must be open before they are
     * called.
     */
    static InputStream input;
    static String inputName;
    static int inputSize;
    static int[] entryOffsets;
    static int entryCount;
    static int[] entrySizes;
    public static Image logoImage;
    public static boolean showLogo;
    public static int logoX;
    public static int logoY;
    public static int logoWidth;
    public static int logoHeight;
    public static Image splashImage;
    public static int splashTime;
    public static String[] softLabels;
    static int keyCode;
    static int keyRepeat;
    static int[] keyRemap;
    static int keyMask;
    static boolean keysEnabled;
    private boolean firstPaint = true;
    static byte pauseReason;
    /**
     * The drawing helpers use the literal size 176×220 rather than these fields.
     */
    static int screenWidth;
    static int screenHeight;
    static int lastState;
    /**
     * `openDialog` sets this to 109, and `openOverlay` and `pushOverlay` set it to 33.
     */
    static int state;
    static int nextState;
    /**
     * `openDialog` stores its argument here after narrowing it to a byte.
     */
    static int dialogArg;
    static Random random;
    static int seedCount;
    static long seed;
    static Graphics graphics;
    long paintTime;
    static boolean running;
    /**
     * Both arrays hold 23 zeroed bytes after static setup; `openOverlay` tests whether
     * `settings[14]` is negative.
     */
    static byte[] settings;
    static byte[] defaultSettings;

    static {
        // IMA ADPCM tables and the fields of an 8 kHz mono 8-bit PCM WAV header
        short[] imaIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        // These tables are locals of the static block, so they are not kept in any field once
        // class setup finishes.
        short[] imaStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
                60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
                494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
                2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
                12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        byte[] riffTag = {82, 73, 70, 70};
        byte[] waveTag = {87, 65, 86, 69};
        byte[] fmtTag = {102, 109, 116, 32};
        byte[] dataTag = {100, 97, 116, 97};
        byte[] fmtChunkSize = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] channelCount = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        // The logo screen is enabled from class load.
        showLogo = true;
        softLabels = new String[4];
        // Maps each index to its partner: 1 and 2 swap, 4 and 5 swap, 6 and 7 swap, and 0 and 3
        // map to themselves.
        keyRemap = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
        keyMask = 0;
        keysEnabled = true;
        // `state` starts at 0, while `nextState` and `dialogArg` start at -1.
        state = 0;
        nextState = -1;
        dialogArg = -1;
        random = null;
        seedCount = 0;
        seed = 0L;
        graphics = null;
        running = true;
        settings = new byte[23];
        defaultSettings = new byte[23];
    }

    /**
     * Delegates with cancelling off, so the -1 path is never taken and the result is always 0.
     */
    private static int readData(byte[] dest, int offset, int length) {
        return readCancellable(dest, offset, length, false);
    }

    // Reads in 1024-byte chunks; returns -1 when cancelled between chunks.
    private static int readCancellable(byte[] dest, int offset, int length, boolean cancellable) {
        // Nothing is read when `length` is 0, because the chunk count is then 0 and the method
        // returns 0 at once.
        try {
            // Rounds up to whole chunks. For 2500 bytes this gives 3 chunks: two full reads at
            // `offset` and `offset`+1024 leave 452, which the third pass reads at `offset`+2048.
            // For exactly 2048 bytes, two full reads run and the loop ends normally.
            int chunks = (length + 1024 - 1) / 1024;
            for (int chunk = 0; chunk < chunks; chunk++) {
                // Checked before every chunk, including the first, so a cancelled load can stop
                // partway through `dest`.
                if (keyFlags[114] && cancellable) {
                    return -1;
                }
                // The last, partial chunk reads only the remaining bytes and ends the method.
                if (length < 1024) {
                    input.read(dest, offset + chunk * 1024, length);
                    return 0;
                }
                input.read(dest, offset + chunk * 1024, 1024);
                length -= 1024;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Asking for the current page only copies it into `shownPage`. A new page sets `redraw` but
     * leaves `shownPage` unchanged.
     */
    private static void setPage(int newPage) {
        if (newPage == page) {
            shownPage = page;
            return;
        }
        page = newPage;
        redraw = true;
    }

    // Quadratic ease-out of value on a fixed-point scale of 1 << shift, keeping the sign.
    private static int easeOut(int value, int shift) {
        // With value 0 the sign is -1, but the result is 0 anyway: `rest` equals `unit`, so `unit
        // - unit` gives 0.
        int sign = value > 0 ? 1 : -1;
        int abs = Math.abs(value);
        int unit;
        // Works for |value| up to `unit`. With shift 8, `unit` is 256, and value 128 gives `rest`
        // 128, 128·128>>8 = 64, and a result of 192; value -128 gives -192 and value 256 gives
        // 256. `rest * rest` fits in an int only while `rest` is at most 46340.
        int rest = (unit = 1 << shift) - abs;
        int result;
        return (result = unit - (rest * rest >> shift)) * sign;
    }

    /**
     * Resets the clip to the full 176×220 screen; `clearScreen` relies on this before it fills.
     */
    private static void resetClip() {
        graphics.setClip(0, 0, 176, 220);
    }

    private static void clearScreen(int color) {
        resetClip();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Covers x from 1 to 174 and y from 27 to 214. `clearPlayArea` and `dimPlayArea` both leave
     * this clip set after they return.
     */
    static void clipPlayArea() {
        graphics.setClip(1, 27, 174, 188);
    }

    private static void clearPlayArea(int color) {
        clipPlayArea();
        graphics.setColor(color);
        graphics.fillRect(1, 27, 174, 188);
    }

    /**
     * Digits are right-aligned in 12-pixel steps, so the last digit always sits at x=164. For 305,
     * '3' is drawn at x=140 with frame 8, '0' at 152 and '5' at 164.
     */
    private static void drawScore(long value) {
        String digits = new Long(value).toString();
        for (int pos = 0; pos < digits.length(); pos++) {
            spriteDigits.paint(176 - (digits.length() - pos) * 12, 4, 2, 3, 5 + Character.digit(digits.charAt(pos), 10), 0);
        }
    }

    /**
     * The dialog does not open while flag 67 is set. The byte cast changes large arguments, for
     * example 200 is stored as -56.
     */
    private static void openDialog(int kind, int arg) {
        if (keyFlags[67]) {
            return;
        }
        dialogKind = (byte) kind;
        state = 109;
        colCursor = 0;
        dialogArg = (byte) arg;
        keyFlags[70] = false;
    }

    /**
     * Bit 0 of `sets` selects sprite set 0 and bit 1 selects set 1, so 3 selects both. Unloading
     * releases the selected sets and returns; loading collects garbage before and after each
     * `loadPak` call.
     */
    private static void reloadSprites(boolean unload, int sets) {
        if (unload) {
            if ((sets & 1) != 0) {
                releaseSpriteSet(0);
            }
            if ((sets & 2) != 0) {
                releaseSpriteSet(1);
            }
            System.gc();
            return;
        }
        System.gc();
        if ((sets & 1) != 0) {
            loadPak("/SPRITE.pak", 0, 0, 0);
            System.gc();
        }
        if ((sets & 2) != 0) {
            loadPak("/SPRITE.pak", 1, 1, 0);
            System.gc();
        }
    }

    // Steps from (x, y) along the unit's direction while probeCell reports a hit, with widened reach in the middle pass.
    private static void traceLine(int unit, int x, int y, int reachMode) {
        // Direction steps come from the unit's stored direction, so `unit` indexes the four-entry
        // unit arrays.
        int dx = directionDx(unitDirection[unit]);
        int dy = directionDy(unitDirection[unit]);
        // Each loop ends only when `probeCell` returns 0. The next pass starts again at that cell,
        // so only the widened reach can let it go further.
        for (; probeCell(unitKind[unit], x, y, unit) != 0; x += dx, y += dy) {}
        // `reachMode` 2 widens `frontReach`; any other value widens `sideReach`.
        if (reachMode != 2) {
            sideReach = 3;
        } else {
            frontReach = 6;
        }
        for (; probeCell(unitKind[unit], x, y, unit) != 0; x += dx, y += dy) {}
        // The default reach is restored before the last pass, so later callers of `probeCell` see
        // 2 and 5 again.
        if (reachMode != 2) {
            sideReach = 2;
        } else {
            frontReach = 5;
        }
        for (; probeCell(unitKind[unit], x, y, unit) != 0; x += dx, y += dy) {}
        bonus3 = x;
        counter = y;
    }

    /**
     * A negative index skips that text. When both are given, the title is drawn before the
     * caption, and the border is drawn before the header.
     */
    private static void drawScreen(boolean clear, boolean framed, int captionIndex, int titleIndex) {
        if (clear) {
            clearScreen(0);
        }
        if (framed) {
            drawBorder(false);
            drawHeader();
        }
        if (titleIndex >= 0) {
            drawTitle(new String(texts[titleIndex]));
        }
        if (captionIndex >= 0) {
            drawCaption(new String(texts[captionIndex]), false);
        }
    }

    /**
     * Returns false and changes nothing when `settings[14]` is non-negative and flag 114 is clear.
     * Unlike `pushOverlay`, it saves seven counters rather than `returnState`.
     */
    private static boolean openOverlay(int kind) {
        if (settings[14] >= 0 && !keyFlags[114]) {
            return false;
        }
        pendingState = (byte) kind;
        state = 33;
        phase = 0;
        selectedIndex = 1;
        savedValues[0] = exitCode;
        savedValues[1] = charCount;
        savedValues[2] = cursorX;
        savedValues[3] = charIndex;
        savedValues[4] = tick;
        savedValues[5] = advance;
        savedValues[6] = elapsedTime2;
        return true;
    }

    /**
     * Records the current state first, so the overlay can later go back to it.
     */
    private static void pushOverlay() {
        returnState = state;
        state = 33;
        phase = 0;
    }

    // Darkens the lower screen with a checkerboard of black dots.
    private static void dimPlayArea() {
        // Drawing stays inside the play clip, so the dots cover x from 1 to 174 and rows from 51
        // to 214.
        graphics.setColor(0, 0, 0);
        clipPlayArea();
        for (int px = 0; px < 176; px++) {
            for (int py = 51; py < 220; py++) {
                // The first test marks cells where both coordinates are even and the second marks
                // cells where both are odd, so (0,52) and (1,53) are dotted but (0,53) is not. A
                // zero-size `drawRect` sets a single pixel.
                if ((px & 1) == 0 && (py & 1) == 0) {
                    graphics.drawRect(px, py, 0, 0);
                }
                if ((px + 1 & 1) == 0 && (py + 1 & 1) == 0) {
                    graphics.drawRect(px, py, 0, 0);
                }
            }
        }
    }

    // Stores a rectangle, two colours split into RGB and angles scaled from degrees to 0..255.
    private static void setGradient(int x, int y, int width, int height, int fromColor, int toColor, boolean vertical,
            int style, int startAngle, int endAngle, int newMode, int option) {
        drawMode = newMode;
        drawParams[0] = 0;
        drawParams[1] = style;
        drawParams[2] = x;
        drawParams[3] = y;
        drawParams[4] = x + width;
        drawParams[5] = y + height;
        drawParams[12] = vertical ? 1 : 0;
        drawParams[6] = (fromColor & 0xff0000) >> 16;
        drawParams[7] = (fromColor & 0xff00) >> 8;
        drawParams[8] = fromColor & 0xff;
        drawParams[9] = (toColor & 0xff0000) >> 16;
        drawParams[10] = (toColor & 0xff00) >> 8;
        drawParams[11] = toColor & 0xff;
        drawParams[13] = startAngle * 256 / 360;
        drawParams[14] = endAngle * 256 / 360;
        drawParams[15] = option;
    }
}
