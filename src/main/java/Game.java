/*
 * Runs a pinball table on a 128 by 128 canvas, with all game state held in static fields and
 * arrays. run() repaints in a loop; each paint calls updateFrame, which measures the frame time
 * and dispatches on gameStage: reading settings and texts, loading resources one step per frame,
 * drawing the title and in-game menus, playing the table, or showing the end of a game. During
 * play, flipper input and nudges come first, then moveBall steps each ball through a 6-bit packed
 * tile map. Tiles the ball touches queue events that processCommands turns into scoring, lamp and
 * mode changes, and updateGame then handles timers, animation channel ends and multiball. Drawing
 * follows: table image, lamp pieces, ball sprites and HUD text built from byte pieces in
 * messageLines, with settings and high scores kept in a RecordStore.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.telrivia.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

public final class Game extends FullCn
implements Runnable {
   static boolean started = false;
   static byte currentState;
   /**
    * Snapshot taken by startNextLevel: entries 0 to 5 copy counters[8] to counters[13], and entry
    * 6 copies stageTime.
    */
   static long[] savedCounters = new long[7];
   /**
    * Shared switches indexed by number. Among those used here: 7 is the tilt, 28 asks renderState
    * for a full HUD redraw and is cleared at its end, 22 freezes the balls after startLevel, 0
    * forces the countdown bar redraw, 5 and 6 record a deferred serve, 27 marks that a '[' pause
    * line is on screen, and 21, 29 and 30 hold a ball cradled on a flipper.
    */
   static boolean[] flags = new boolean[34];
   /**
    * Shared int slots. counters[1] is the slowed frame time in ms and counters[2] the same time in
    * seconds times 4096, both set by updateFrame; counters[6] is the load step and later the menu
    * row; counters[7] is the plunger power from drawScene; counters[22] is the HUD frame cycle;
    * counters[26] is a pending flipper kick; counters[29] counts nudges.
    */
   static int[] counters = new int[31];
   static byte[] resourceData;
   static byte[] slotBytes = new byte[4];
   static boolean[] slotFlags = new boolean[4];
   static boolean stageReady = false;
   static long startTime;
   /**
    * -1 until the first frame. updateFrame then stores the real time of each frame here and
    * measures the next frame against it.
    */
   static long clock = -1L;
   static long[] timeTable = null;
   static SpriteAnimator mainSprite;
   static SpriteAnimator popupSprite;
   static SpriteAnimator cursorSprite;
   static long stageTime;
   static String message;
   static int messageIndex;
   static int offsetX = 0;
   static int offsetY = 0;
   static boolean loaded = false;
   static boolean loading = false;
   static long loadStart;
   static long loadEnd;
   static final int[] OFFSETS = {-57, -33, 165, 124, 168, 160, -79, -46, 185, 164, 208, 194};
   static int[] durations = {9497, 7598, 9497, 2849, 9497, 3799, 4748, 4748, 4748, 2849, 2849, 2849};
   static boolean[] cellFilled = new boolean[12];
   static int[] ITEM_QUANTITY = new int[5];
   static boolean[] done = new boolean[7];
   static boolean[] mysteryLetters = new boolean[7];
   static boolean[] goldLetters = new boolean[4];
   static boolean[] moonLetters = new boolean[4];
   static long[] clocks = new long[5];
   static boolean gameOverShown;
   static boolean paused;
   static boolean finished;
   static boolean jumpHeld;
   static boolean coinTaken;
   static boolean redrawNeeded;
   static boolean layoutChanged;
   static boolean warped;
   static boolean skipRequested;
   static boolean canSkip;
   static boolean hintPending;
   static boolean assetsLoadedFlag;
   static boolean animEnded;
   static boolean effectActive;
   static boolean retryAllowed;
   static boolean inBonusRound = false;
   static boolean menuOpen;
   static boolean scoreOverflowed;
   static boolean initialized = false;
   static boolean ballLaunched;
   static long launchTime = 0L;
   static int pendingEffect;
   /**
    * The clock value at which postEffect stored the pending effect.
    */
   static long effectStartTime;
   /**
    * -32768 is the cleared value that timerCommand sets for ops other than 0 and 1.
    */
   static long timerDeadline = -32768L;
   static long timerInterval = 5000L;
   /**
    * Milliseconds that tickSlots has added for each of the 18 slot timers in slotTimers.
    */
   static int[] slotElapsed = new int[18];
   static boolean suspended = false;
   static byte menuIndex = 0;
   static long menuTime;
   /**
    * Copies of lampModes and lampBlinkTicks for pieces 0 to 58, made by saveState and written back
    * for pieces 8 to 57 by restoreState.
    */
   static byte[] savedLampModes = new byte[59];
   static byte[] savedBlinkTicks = new byte[59];
   static boolean launchPending = false;
   /**
    * Popup state: [0] and [1] the start position, [2] the phase (0 idle, 1 showing, 3 set by
    * startGame, 4 set by startFade), [3] a step counter reset to 0 on each start, [4] and [5] the
    * target position.
    */
   static int[] popupState = new int[6];
   static long popupTime;
   static int previousState;
   static int difficulty = 0;
   static int level = 1;
   /**
    * Held as a long so ten-digit scores fit; checkScoreMilestone wraps it to 0 past 9,999,999,999.
    */
   static long score = 0L;
   /**
    * Number of live actors, at most 4; addActor refuses more and removeMarkedActors shrinks the
    * count.
    */
   static int actorCount = 0;
   /**
    * Actor positions in 1/64 pixel units. (v + 32) >> 6 rounds to a pixel, so 7744 is pixel 121
    * and 10944 is pixel 171.
    */
   static int[] actorX = new int[4];
   static int[] actorY = new int[4];
   /**
    * Heading on a 256-step circle: 0 right, 64 down, 128 left, 192 up, as angleFromVector returns
    * them.
    */
   static int[] actorAngle = new int[4];
   /**
    * Velocity in 1/64 pixels per second: moveBall multiplies it by counters[2], the frame time in
    * seconds times 4096, and shifts by 12. A vx of 6400 moves 100 pixels per second.
    */
   static int[] actorVx = new int[4];
   static int[] actorVy = new int[4];
   static long[] lastHit = new long[4];
   static int[] removeQueue = new int[4];
   static int queueLength;
   static int[] actorTypes;
   static short[] sampleBuffer = new short[16];
   static int sampleCount = 0;
   static char[] nameChars = new char[4];
   static long[] highScoreTimes = new long[4];
   static SpriteData playerSpriteData;
   static SpriteData hudSpriteData;
   static SpriteData fontSpriteData;
   static SpriteAnimator hud;
   static int viewX;
   static int viewWidth;
   static int viewHeight;
   static byte[] mapData;
   /**
    * Three x, y pairs in 1/64 pixel units. projectOnRail reads pair n as the start of rail n, and
    * moveBall compares the ball against pairs 1 and 2 to pick the nearer right-hand rail.
    */
   static int[] startPositions = {2432, 11072, 5568, 3904, 5248, 11072};
   static byte[] tileMap = new byte[81];
   /**
    * A 9 by 9 grid of cells centred on the ball's pixel, stored row by row; true marks a cell the
    * masked ball sprite may cover. drawActorMasked and drawMaskedSpan walk it.
    */
   static final boolean[] maskShape = {false, false, false, true, true, true, false, false, false, false, false, true, true,
         true, true, true, false, false, false, true, true, true, true, true, true, true, false, true, true, true,
         true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
         true, true, true, true, true, true, false, true, true, true, true, true, true, true, false, false, false,
         true, true, true, true, true, false, false, false, false, false, true, true, true, false, false, false};
   static int tileValue;
   static int tileIndex;
   static int tileCount;
   static SpriteData tileSpriteData;
   static SpriteAnimator enemySprite;
   static SpriteAnimator itemSprite;
   static SpriteAnimator doorSprite;
   static SpriteAnimator switchSprite;
   static SpriteAnimator bulletSprite;
   static SpriteAnimator explosionSprite;
   /**
    * Half period of a blinking piece in 50 ms ticks, read by drawTableParts in mode 2. setLamp
    * kind 3 sets 2, which gives 100 ms on and 100 ms off.
    */
   static byte[] lampBlinkTicks = new byte[61];
   /**
    * Drawing mode per table piece, stepped by drawTableParts: 1 stays shown, 4 hidden, 2 blinking,
    * and 3, 5, 8 and 9 flash for one to three frames before settling at 4.
    */
   static byte[] lampModes = new byte[61];
   /**
    * Bit 0x80 hands a piece to an animation channel, 0x40 marks it handed back, and 0x20 is set by
    * updateAnimations for pieces in a running channel's current frame.
    */
   static byte[] lampAnimBits = new byte[61];
   /**
    * Number of animation channels, read from entry 5 of resource "/a" by loadStep and used to size
    * animActive, savedAnimActive and animFrame.
    */
   static int channelCount;
   static short[] channelNotes;
   static short[] channelLengths;
   static byte[] channelData;
   static boolean[] savedAnimActive;
   static byte[] sequenceData;
   static long soundStart = 0L;
   static long soundEnd = 0L;
   static int soundIndex = 0;
   static int soundLength;
   static long effectTime = 0L;
   static int scrollSpeed = 0;
   /**
    * Text chunks of the loaded text set, indexed by number; loadTexts replaces the whole array.
    */
   static byte[][] texts;
   static int textCount;
   /**
    * Twelve image slots allocated by run. loadImageResource fills a slot only while it is null, so
    * a slot must be set to null before it can be loaded again.
    */
   static Image[] images = null;
   /**
    * 257 entries from resource "/m", indexed by angle on a 256-step circle; cos reads the same
    * table a quarter turn earlier.
    */
   static int[] sinTable;
   static int[] angleTable;
   static byte[] fontWidths;
   static int[] colors = {6291456, 16776960, 16736269, 16756778};
   static int blinkTimer;
   static int blinkPhase;
   static int blinkCount;
   static boolean blinkOn = false;
   static int menuX = 0;
   static int menuY = 0;
   static int menuItems;
   static int selection = 0;
   static int scrollOffset = 0;
   static int stepX = 2;
   static int stepY = 2;
   static int originX;
   static int originY;
   static byte[] saveData;
   static long saveTime;
   static int screenWidth;
   static int screenHeight;
   static boolean saveDirty;
   /**
    * Byte arrays passed as the last argument of the message calls and appended to messageLines[3].
    */
   static final byte[] NEWLINE = {10};
   static final byte[] SPACE = {32};
   static final byte[] TAG_C = {35, 67};
   static final byte[] TAG_R = {35, 82};
   static final byte[] TAG_L = {35, 76};
   static final byte[] TAG_0 = {60, 48};
   static final byte[] TAG_1 = {60, 49};
   static final byte[] TAG_2 = {60, 50};
   static final byte[] TAG_END = {62};
   static final byte[] COMMA = {44};
   static final byte[] LETTER_X = {120};
   static final byte[] PLUS = {43};
   static final byte[][] DIGITS = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};
   // single-character markers: '}', '|', '[', '{'
   static final byte[] CLOSE_BRACE = {125};
   static final byte[] PIPE = {124};
   static final byte[] OPEN_BRACKET = {91};
   static final byte[] OPEN_BRACE = {123};
   static final byte[] DOLLAR = {36};
   /**
    * Each letter is its own one-byte array, so showLetters can put colour and blink markers
    * between the letters.
    */
   static final byte[][] WORD_MYSTERY;
   static final byte[][] WORD_MOON;
   static final byte[][] WORD_GOLD;
   static byte[][] wrappedLines;
   static boolean soundOn;
   static InputStream inputStream;
   static String resourceName;
   static int keyCode;
   static int[] keyCodes;
   static int keyCount;
   static int[] keyTimes;
   static int pressedKey;
   static int releasedKey;
   /**
    * Set by resumeGame. It lets startNextLevel proceed without a soft key release, and
    * startNextLevel clears it.
    */
   static boolean justResumed;
   static int[] flipFlags;
   static int rotationIndex;
   static byte inputMode;
   static int loopIndex;
   static int tempX;
   static int tempY;
   /**
    * Stage waiting for startNextLevel; only 51 to 63 are acted on, and startNextLevel parks it at
    * 47 once used.
    */
   static byte nextLevelPending;
   static byte nextState;
   static boolean randomSeeded;
   /**
    * Created in run and seeded with the start time; randomRange draws from it.
    */
   static Random random;
   static int frameCount;
   /**
    * Game time in ms. updateFrame advances it by the slowed frame time, so it runs behind the real
    * clock in clock.
    */
   static long currentTime;
   /**
    * The Graphics of the paint call in progress. Every draw helper uses it, so they may only run
    * inside paint.
    */
   static Graphics graphics;
   static DirectGraphics directGraphics;
   /**
    * Per-frame copy of keyStatesLive made by updateKeyStates: 1 held, -1 released this frame, 0
    * idle. Indexes are the codes mapKeyCode returns.
    */
   static byte[] keyStates;

   static {
      (new byte[1])[0] = 36;
      WORD_MYSTERY = new byte[][]{{77}, {89}, {83}, {84}, {69}, {82}, {89}};
      WORD_MOON = new byte[][]{{77}, {79}, {79}, {78}};
      WORD_GOLD = new byte[][]{{71}, {79}, {76}, {68}};
      // Holds one number as separate one-byte pieces: enough slots for a grouped ten-digit score
      // with its commas plus the spaces appendNumber puts on both sides.
      numberSegments = new byte[19][];
      // Text buffers: slot 0 holds a one-byte piece count, and slots 1 onward reference byte
      // pieces, so 25 slots carry up to 23 pieces.
      textBuffer = new byte[25][];
      bankC = new byte[25][];
      // Four such buffers. messageLines[3] is the line being built, and pushMessage rotates the
      // others.
      messageLines = new byte[4][25][];
      // Picked by '<' plus a digit in drawFormattedText; palette index 4 means textColors[0].
      textColors = new int[]{16580100, 15497728, 16540172};
      // Proportional, bold and small, in MIDP Font constants.
      textFont = Font.getFont(64, 1, 8);
      // Volume runs 0, 33, 66 and 99; 0 turns sound off through setMusicVolume.
      musicVolume = 99;
      soundOn = false;
      // No track loaded yet, so the first playSound loads one.
      currentMusicTrack = -1;
      music = null;
      flipFlags = new int[]{0, 8192, 16384, 180, 270, 8462, 16654, 90};
      rotationIndex = 0;
      nextLevelPending = 0;
      nextState = -1;
      randomSeeded = false;
      random = null;
      frameCount = 0;
      currentTime = 0L;
      graphics = null;
      directGraphics = null;
      vibrationEnabled = true;
      // 23 entries, more than the highest code mapKeyCode returns.
      keyStates = new byte[23];
      keyStatesLive = new byte[23];
   }

   /**
    * Switches the HUD state that renderState draws and requests a full HUD redraw through
    * flags[28], which renderState clears after drawing one frame.
    */
   private static void setState(int state) {
      gameState = state;
      flags[28] = true;
   }

   /**
    * Eases a magnitude in 0 to 1 << shift so it rises fast and flattens near full scale, keeping
    * the sign. With shift 8, 128 gives 256 - (128 * 128 >> 8) = 192, 256 stays 256, and 0 gives 0
    * despite its sign being taken as -1.
    */
   private static int ease(int mag, int shift) {
      int sgn = mag > 0 ? 1 : -1;
      int abs = Math.abs(mag);
      int fullScale = 1 << shift;
      int gap = fullScale - abs;
      return (fullScale - (gap * gap >> shift)) * sgn;
   }

   // Steps along the actor's heading until the tile is free, once per solid limit
   private static void slideToEdge(int ballIndex, int x, int y, int hitKind) {
      // dx and dy are one step along the actor's heading, taken from the sine table.
      int dx = cos(actorAngle[ballIndex]);
      int dy = sinTable[actorAngle[ballIndex] & 255];

      // Each loop runs until checkTile reports a free tile. checkTile can also queue events and
      // change actorMode while the point moves.
      while (checkTile(x, y, ballIndex) != 0) {
         x += dx;
         y += dy;
      }

      // hitKind 2 adjusts secondBlockingTile; any other hitKind adjusts blockingTile. Both are put back to 2
      // and 5 before the last pass, so they hold their defaults on return.
      if (hitKind != 2) {
         blockingTile = 3;
      } else {
         secondBlockingTile = 6;
      }

      while (checkTile(x, y, ballIndex) != 0) {
         x += dx;
         y += dy;
      }

      if (hitKind != 2) {
         blockingTile = 2;
      } else {
         secondBlockingTile = 5;
      }

      while (checkTile(x, y, ballIndex) != 0) {
         x += dx;
         y += dy;
      }

      // The free point goes out through resultX and resultY, which moveBall reads right after the
      // call.
      resultX = x;
      resultY = y;
   }

   /**
    * Redraws the non-table screens: an optional black full-screen clear, the world without actors
    * plus a cleared status bar, and two ticker texts along the bottom strip.
    */
   private static void renderFrame(boolean clear, boolean drawWorld, int textIndex, int tickerIndex) {
      if (clear) {
         graphics.setClip(0, 0, 128, 128);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
      }

      if (drawWorld) {
         drawScene(false);
         clearStatusBar();
      }

      // tickerIndex fills the right part of the bottom strip and textIndex the left part; a
      // negative index leaves that part alone.
      if (tickerIndex >= 0) {
         drawTicker(texts[tickerIndex], true);
      }

      if (textIndex >= 0) {
         drawTicker(texts[textIndex], false);
      }

   }

   private static void startNextLevel() {
      // Acts only on pending stages 51 to 63, and only on the frame the right soft key is released
      // or right after a resume.
      if (nextLevelPending >= 51 && nextLevelPending <= 63) {
         if (keyStates[14] < 0 || justResumed) {
            if (nextLevelPending == 63) {
               counters[0] = counters[6];
            }

            currentState = nextLevelPending;
            // Stage 61 with counters[11] at 3 or less, and stages 55 to 60, are sent through stage
            // 55 with stage 60 queued after it.
            if (nextLevelPending == 61 && counters[11] <= 3 || nextLevelPending < 61 && nextLevelPending >= 55) {
               currentState = 55;
               nextState = 60;
            }

            // Parking the pending stage at 47 takes it out of the 51 to 63 range, so the switch
            // happens once; counters 8 to 13 and stageTime are then kept in savedCounters.
            nextLevelPending = 47;
            counters[19] = 1;
            savedCounters[0] = counters[8];
            savedCounters[1] = counters[9];
            savedCounters[2] = counters[10];
            savedCounters[3] = counters[11];
            savedCounters[4] = counters[12];
            savedCounters[5] = counters[13];
            savedCounters[6] = stageTime;
            justResumed = false;
         }
      }

   }

   private static void postEffect(int kind, int value, int rgb) {
      if (pendingEffect == 0) {
         // Packs kind into bits 28 and up, value rounded up to tens into bits 24-27, and rgb into
         // the low 24 bits; value 25 gives (25+9)/10 = 3. A value above 150 spills into the kind
         // bits. Nothing is stored while an earlier effect is still pending.
         pendingEffect = kind << 28 | (value + 9) / 10 << 24 | rgb & 0xffffff;
         effectStartTime = clock;
      }

   }

   /**
    * Drives timerDeadline, the remaining time of a timed mode. Op 0 loads it, op 1 asks whether it
    * has run out, and any other op clears it to -32768.
    */
   private static boolean timerCommand(int op, int value, int high) {
      if (op == 0) {
         // high is shifted as an int before it is widened, so its bits above the lowest two are
         // lost; all callers here pass 0.
         timerDeadline = (long)(value & 0x3fffffff);
         timerDeadline |= (long)(high << 30);
      } else if (op == 1) {
         // The cleared value -32768 also counts as run out, so a check after clearing returns
         // true.
         if (timerDeadline <= 0L) {
            return true;
         }
      } else {
         timerDeadline = -32768L;
      }

      return false;
   }

   /**
    * Turns all 18 slot timers off with -1 and zeroes their elapsed time, using the shared
    * loopIndex field as the counter.
    */
   private static void clearSlots() {
      for(loopIndex = 0; loopIndex < 18; ++loopIndex) {
         slotElapsed[loopIndex] = 0;
         slotTimers[loopIndex] = -1;
      }

   }

   /**
    * Starts a slot with a limit in ms. -1 stays -1 and turns the slot off; 0 marks it as already
    * fired, which updateGame acts on. Example: 5 seconds becomes a limit of 5000.
    */
   private static void setSlotTimer(int slot, int seconds) {
      if (seconds != -1) {
         seconds *= 1000;
      }

      slotElapsed[slot] = 0;
      slotTimers[slot] = seconds;
   }

   private static void restartHudCycle() {
      // Only in mode 0: restarting counters[22] makes renderState redraw the score line from the
      // start of its cycle.
      if (counters2[0] == 0) {
         counters[22] = 0;
      }
   }

   /**
    * Adds the frame time counters[1] to each running slot. A slot whose elapsed time reaches its
    * limit is set to 0, the fired value updateGame checks and then turns off with -1. Slots at -1
    * or 0 do not advance.
    */
   private static void tickSlots() {
      for(loopIndex = 0; loopIndex < 18; ++loopIndex) {
         if (slotTimers[loopIndex] != -1 && slotTimers[loopIndex] != 0) {
            slotElapsed[loopIndex] += counters[1];
            if (slotElapsed[loopIndex] >= slotTimers[loopIndex]) {
               slotTimers[loopIndex] = 0;
            }
         }
      }

      // counters2[14] totals game ms since the last plunger launch; showBallBonus pays 5000 for
      // each whole second of it.
      counters2[14] += counters[1];
   }

   private static void buildMessage(int pointsValue, int factorValue, boolean clearQueue, boolean blink) {
      // clearQueue drops the lines waiting to show and restarts the display timer counters2[3], so
      // this message shows at once.
      if (clearQueue) {
         lineCount = 0;
         counters2[3] = 0;
      }

      // Builds an optional blink brace, then "$", pointsValue, "x", factorValue.
      clearText(messageLines[3]);
      if (blink) {
         appendBytes(messageLines[3], CLOSE_BRACE);
      }

      appendBytes(messageLines[3], DOLLAR);
      appendNumber(messageLines[3], pointsValue, false);
      appendBytes(messageLines[3], LETTER_X);
      appendNumber(messageLines[3], factorValue, false);
      pushMessage();
   }

   /**
    * Like buildMessage with a single number. label may be null, which appendBytes skips, leaving
    * just the dollar marker and the number.
    */
   private static void buildNumberMessage(byte[] label, long value, boolean clearQueue, boolean blink) {
      if (clearQueue) {
         lineCount = 0;
         counters2[3] = 0;
      }

      clearText(messageLines[3]);
      if (blink) {
         appendBytes(messageLines[3], CLOSE_BRACE);
      }

      appendBytes(messageLines[3], DOLLAR);
      appendBytes(messageLines[3], label);
      appendNumber(messageLines[3], value, false);
      pushMessage();
   }

// 为指定的灯重新设置模式
   private static void setLamp(int lampId, int kind) {
      // Kind to lampModes: 0 gives 1 (shown), 1 gives 4 (hidden), 2 gives 3 (one frame), 3 gives 2
      // (blinking), 4 gives 5, 5 gives 8 and 6 gives 9, the longer flash sequences drawTableParts
      // steps through.
      switch(kind) {
      case 0:
         lampModes[lampId] = 1;
         break;
      case 1:
         lampModes[lampId] = 4;
         break;
      case 2:
         lampModes[lampId] = 3;
         break;
      // Kind 3 also sets the lamp blink ticks. Kinds outside 0-6 leave the lamp unchanged.
      case 3:
         lampBlinkTicks[lampId] = 2;
         lampModes[lampId] = 2;
         break;
      case 4:
         lampModes[lampId] = 5;
         break;
      case 5:
         lampModes[lampId] = 8;
         break;
      case 6:
         lampModes[lampId] = 9;
      }

   }

   /**
    * Takes one snapshot of lamps 0 to 58 and channel activity; further calls do nothing until
    * restoreState clears initialized. With reset set it stores every lamp hidden (mode 4), no
    * blink and no running channel in place of the live values.
    */
   private static void saveState(boolean reset) {
      if (!initialized) {
         // The shared counters[8] serves as the loop index and is left at channelCount afterwards.
         for(counters[8] = 0; counters[8] < 59; ++counters[8]) {
            savedLampModes[counters[8]] = !reset ? lampModes[counters[8]] : 4;
            savedBlinkTicks[counters[8]] = !reset ? lampBlinkTicks[counters[8]] : 0;
         }

         for(counters[8] = 0; counters[8] < channelCount; ++counters[8]) {
            savedAnimActive[counters[8]] = !reset ? animActive[counters[8]] : false;
         }

         initialized = true;
      }

   }

   private static void restoreState(boolean all) {
      // Clearing initialized lets the next saveState take a fresh snapshot.
      initialized = false;

      // Only lamps 8 to 57 are restored. Unless all is set, lamps 26-30 and 46-48 keep their live
      // values.
      for(int lampId = 8; lampId < 58; ++lampId) {
         if (all || lampId != 46 && lampId != 47 && lampId != 48 && lampId != 26 && lampId != 27 && lampId != 28 && lampId != 29 && lampId != 30) {
            lampModes[lampId] = savedLampModes[lampId];
            lampBlinkTicks[lampId] = savedBlinkTicks[lampId];
         }
      }

      // Each restored channel is stopped and started again from frame 0 if it was saved as
      // running; channels 0 and 1 are left as they are unless all is set.
      for(int channel = 0; channel < channelCount; ++channel) {
         if (all || channel != 0 && channel != 1) {
            stopAnimation(channel);
            if (savedAnimActive[channel]) {
               startAnimation(channel);
            }
         }
      }

      // Lamp 8 goes out when the ball-save slot 2 is off and canSkip is clear.
      if (slotTimers[2] == -1 && !canSkip) {
         setLamp(8, 1);
      }

      boolean allDone = true;

      for(int i = 0; i < 7; ++i) {
         // Done entries get type 1 and the rest get type 4, on lamps 9 to 15.
         setLamp(9 + i, done[i] ? 0 : 1);
         if (!done[i]) {
            allDone = false;
         }
      }

      // With all seven items done, lamp 54 blinks while fewer than four rounds have started.
      if (allDone && config[48] < 4) {
         setLamp(54, 3);
      }

   }

   /**
    * Starts an actor up the plunger lane: it is placed at pixel (121, 171) and given velocity
    * -30720, straight up.
    */
   private static void launchBall(int actor) {
      ballLaunched = true;
      launchTime = currentTime;
      stageReady = false;
      // With flags[5] set, the actor is not repositioned and no music plays.
      if (flags[5]) {
         launchPending = true;
      } else {
         launchPending = false;
         actorX[actor] = 7744;
         actorY[actor] = 10944;
         updateVector(actor, 0, -30720, true);
         // Mode 1 is the multiball; it launches without sound 2.
         if (counters2[0] != 1) {
            playSound(2, 1);
         }
      }

   }

   /**
    * Puts a new ball at pixel (121, 164) through addActor, which adds nothing once four actors
    * exist. clear also ends a tilt.
    */
   private static void serveBall(boolean clear) {
      // While config[7] is set, the start is only recorded in flags 5 and 6.
      if (config[7] != -1) {
         flags[5] = true;
         flags[6] = clear;
      } else {
         addActor(0, 7744, 10496, 0, 0);
         if (clear) {
            endTilt();
         }

         // launchPending comes from a launch held back by flags[5]; without it the new ball sits
         // still until the plunger fires.
         if (launchPending) {
            launchBall(0);
         } else {
            updateVector(0, 0, 0, true);
         }
      }

   }

   /**
    * Adds a multiball ball at the serve spot and returns actorCount - 1. At the four-actor limit
    * nothing is added and the last existing index is returned.
    */
   private static int spawnActor() {
      addActor(0, 7744, 10496, 0, 0);
      if (actorCount > 1) {
         warped = true;
      }

      return actorCount - 1;
   }

   /**
    * Sets or adds the velocity, then recomputes speed and heading so the three stay in step.
    * Example: (0, -30720) gives heading 192, straight up.
    */
   private static void updateVector(int actor, int vx, int vy, boolean absolute) {
      if (absolute) {
         actorVx[actor] = vx;
         actorVy[actor] = vy;
      } else {
         actorVx[actor] += vx;
         actorVy[actor] += vy;
      }

      actorSpeed[actor] = squareRoot(actorVx[actor] * actorVx[actor] + actorVy[actor] * actorVy[actor]);
      actorAngle[actor] = angleFromVector(actorVx[actor], actorVy[actor]);
   }

   private static void showPopup(int x, int y, int targetX, int targetY, int duration, byte type) {
      // A popup that is still running blocks new ones. startFade ignores this and overwrites the
      // phase.
      if (popupState[2] == 0) {
         popupState[0] = x;
         popupState[1] = y;
         popupState[2] = 1;
         popupState[3] = 0;
         popupState[4] = targetX;
         popupState[5] = targetY;
         // The popup uses ballSheet with base image 9 and sequence 2; duration goes to
         // counters2[17] and type to config[54].
         popupSprite.useTables(ballSheet);
         popupSprite.baseImage = 9;
         popupSprite.setSequence(2);
         counters2[17] = duration;
         config[54] = type;
      }

   }

   /**
    * Moves the popup to phase 4 toward the target, restarting its step counter, with the fade type
    * in config[53].
    */
   private static void startFade(int targetX, int targetY, byte type) {
      popupState[2] = 4;
      popupState[4] = targetX;
      popupState[5] = targetY;
      popupState[3] = 0;
      config[53] = type;
   }

   /**
    * applyBonus applies the bonus level in config[41]: level 1 adds half and level 2 or more
    * multiplies, so 10000 becomes 15000 at level 1 and 30000 at level 3. toScore false adds to the
    * jackpot pool counters2[11] instead, narrowed back to int.
    */
   private static void addScore(long points, boolean applyBonus, boolean toScore) {
      if (applyBonus) {
         if (config[41] == 1) {
            points += points / 2L;
         } else if (config[41] > 1) {
            points *= (long)config[41];
         }
      }

      if (!toScore) {
         counters2[11] = (int)((long)counters2[11] + points);
      } else {
         if (inBonusRound) {
            // The inBonusRound multiplier is applied after the bonus and adds to clocks[2] as well as the
            // score.
            points *= (long)config[56];
            clocks[2] += points;
         }

         score += points;
         checkScoreMilestone();
      }

   }

// 分数超过当前阈值时弹出提示
   private static void checkScoreMilestone() {
      // Past ten digits, the score wraps to zero, the threshold resets to 250000000 and the
      // current lamps and channels are saved first.
      if (score > 9999999999L) {
         saveState(false);
         startAnimation(3);
         flags[7] = true;
         scoreOverflowed = true;
         clocks[1] = 250000000L;
         awardExtraBall();
         score = 0L;
      } else if (score >= clocks[1]) {
         awardExtraBall();
         clocks[1] = clocks[1] * 5L / 2L;
         // texts[142] is shown with the new threshold as its second number.
         sendMessage(-1, texts[142], -1, false, 0, (byte[])null, clocks[1], true, false, (byte[])null);
      }

   }


   // Ends the tilt (flags[7]) unless more than one actor is in play. Outside the bonus round the
   // queued channel 12 is dropped and the saved lamps and channels come back.
   private static void endTilt() {
      if (actorCount > 1) {
         return;
      }

      if (flags[7]) {
         counters[29] = 0;
         flags[7] = false;
         if (!inBonusRound) {
            if (savedAnimActive[12]) {
               savedAnimActive[12] = false;
               stopAnimation(12);
            }

            restoreState(true);
         }

         flags[28] = true;
      }

   }

   // Awards an extra ball: a message line with the award text, one more ball in config[0], a
   // short shake and a vibration.
   private static void awardExtraBall() {
      setSlotsEnabled(true);
      sendText(texts[136], -1, false, null);
      ++config[0];
      startShake(1, 1, 100, 0);
      vibrate(10, 200);
   }



	static int tickCounter;
	static byte mode;
	static long elapsed;
	/**
	 * Lamp for each bonus level: level n in config[41] lights multiplierLamps[n - 1]; resetState
	 * fills it.
	 */
	static int[] multiplierLamps = new int[5];
	/**
	 * Mode state. counters2[0] is the current mode; [3] the message display timer; [5], [6] and
	 * [10] rewards that grow by 100000 per payout; [7] the mode 4 lane bonus; [8] and [9] the ramp
	 * values; [11] the jackpot pool; [12] the bonus multiplier 1, 2, 4 or 8; [14] ms since launch;
	 * [15] balls waiting to be released; [17] popup duration.
	 */
	static int[] counters2 = new int[18];
	/**
	 * Byte-sized settings and progress. Among them: [0] extra balls, [4] balls left, [7] serve
	 * hold (-1 free), [12] track step 0 to 4, [19] saucer phase and [44] its stash, [27] pending
	 * special and [28] its stash, [41] bonus level, [48] rounds started, [49] timed mode id, [56]
	 * bonus round factor.
	 */
	static byte[] config = new byte[57];
	static boolean gameOver;
	static boolean retryPending;
	static boolean multiballReady;
	static boolean hidden = false;
	static boolean ballSaveUsed;
	static boolean failed;
	static boolean trackActive;
	static boolean trackWasActive;
	static boolean countdownRunning;
	static boolean countdownPaused;
	static boolean tableFresh;
	static boolean upgradeApplied;
	static boolean stageCleared;
	static boolean sessionEnding;
	static boolean timersFresh;
	static boolean timersExpired;
	static boolean dead;
	static boolean leftTimerDone;
	static boolean rightTimerDone;
	static boolean armed;
	static boolean sessionActive;
	static boolean markerRight;
	static boolean markerLeft;
	static boolean unlockPending;
	static boolean bonusRoundDone;
	static boolean roundStarted;
	static boolean introShown = false;
	static boolean helpShown;
	static boolean appPaused;
	static boolean saveRequested = false;
	static long lastBonusMillis = 0L;
	static long nextWarningTime = 5000L;
	static int state;
	/**
	 * Start of each channel's block in animFrames, filled by loadStep.
	 */
	static short[] channelOffsets;
	static int multiplier = 1;
	static int cycleCount;
	static byte[][][] messageLines;
	/**
	 * Lines waiting in messageLines, 0 to 4; setting it to 0 drops them.
	 */
	static int lineCount;

	// a helper that resets the game back to its initial state, optionally starting a new game
	private static void resetState(boolean reset) {
		popupState[2] = 0;
		saveRequested = false;
		state = 0;
		resetAnimations();
		appPaused = false;
		timerDeadline = -32768;
		config[8] = -1;
		hidden = false;
		counters2[17] = -1;
		config[53] = 0;
		config[54] = 0;
		lastBonusMillis = 0;
		multiballReady = false;
		config[1] = 2;
		dropTargets[0] = false;
		dropTargets[1] = false;
		dropTargets[2] = false;
		failed = false;
		ballSaveUsed = false;
		config[14] = 0;
		config[15] = 0;
		config[24] = config[45] = 0;
		config[13] = 0;
		config[34] = 0;
		counters2[0] = 0;
		config[2] = 0;
		config[3] = 2;
		retryPending = false;
		counters2[15] = 0;
		config[38] = 15;
		counters2[11] = 0;
		counters2[12] = 1;
		dead = false;
		// Clears both the live standups 0 to 2 and their stash 3 to 5.
		for (int i = 0; i < 6; i++) {
			standups[i] = false;
		}
		config[22] = 0;
		counters2[5] = 100000;
		armed = false;
		counters2[6] = 150000;
		config[39] = 0;
		counters2[10] = 200000;
		config[28] = config[27] = 0;
		config[29] = 0;
		config[30] = 0;
		config[31] = 0;
		config[32] = 0;
		config[33] = 0;
		upgradeApplied = false;
		config[41] = 0;
		// Bonus levels 1 to 5 light lamps 23, 24, 22, 25 and 21 in that order.
		multiplierLamps[0] = 23;
		multiplierLamps[1] = 24;
		multiplierLamps[2] = 22;
		multiplierLamps[3] = 25;
		multiplierLamps[4] = 21;
		markerLeft = false;
		markerRight = false;
		config[4] = 2;
		config[5] = 0;
		config[6] = 0;
		config[25] = 0;
		config[26] = 3;
		config[32] = 0;
		setSlotTimer(11, -1);
		config[47] = 0;
		trackActive = false;
		config[12] = 0;
		unlockPending = false;
		stageCleared = false;
		config[37] = 0;
		for (int i = 0; i < 7; i++) {
			done[i] = false;
			mysteryLetters[i] = false;
		}
		clearGoldLetters();
		clearMoonLetters();
		bonusRoundDone = false;
		config[9] = -1;
		// All twelve cells start filled.
		for (int i = 0; i < 12; i++) {
			cellFilled[i] = true;
		}
		tableFresh = true;
		config[42] = config[43] = 0;
		config[44] = config[45] = 0;
		config[19] = 0;
		// First extra-ball threshold; checkScoreMilestone raises it after each award, and it is
		// set again after the serve below.
		clocks[1] = 250000000;
		helpShown = false;
		for (int i = 0; i < 7; i++) {
			mysteryLetters[i] = false;
		}
		config[48] = 0;
		config[49] = 0;
		// Everything assigned after this call is set no matter what serveBall changes, and
		// persistGame at the end stores the values as reset here.
		if (reset) serveBall(true);
		counters[0] = 0;
		config[52] = -1;
		config[16] = 2;
		config[17] = -1;
		sessionEnding = false;
		flags[0] = false;
		introShown = false;
		config[56] = 0;
		clocks[2] = clocks[3] = 0;
		actorSprite.baseImage = 9;
		config[0] = 0;
		clocks[1] = 250000000;
		flags[7] = false;
		counters[29] = 0;
		persistGame(true);
	}
	/**
	 * Puts the per-ball timers and rewards back to their start values: the growing rewards to
	 * 100000, 150000 and 200000, the ramp values to 60000, the pool to 10000 and the round set
	 * size config[40] to 3.
	 */
	private static void resetTimers() {
		flags[33] = false;
		for (int i = 0; i < 4; i++) {
			skipGravity[i] = false;
			gravityPauseStart[i] = -1;
		}
		countdownPaused = false;
		counters2[6] = 150000;
		countdownRunning = false;
		counters2[5] = 100000;
		config[29] = config[30] = config[31] = config[32] = config[33] = 0;
		counters2[8] = 60000;
		counters2[9] = 60000;
		upgradeApplied = false;
		leftTimerDone = false;
		rightTimerDone = false;
		counters2[10] = 200000;
		config[40] = 3;
		sessionActive = false;
		config[20] = 0;
		timersFresh = true;
		timersExpired = false;
		config[5] = 0;
		config[6] = 0;
		config[25] = 0;
		config[26] = 3;
		config[47] = 0;
		mysteryLetters[5] = mysteryLetters[3] = false;
		config[39] = 0;
		// sessionActive was cleared just above, so only config[14] at 15 keeps the special and
		// lamp 37 from being reset here.
		if (config[14] != 15 && !sessionActive) {
			config[14] = 7;
			setLamp(37, 3);
		}
		config[15] = 0;
		config[37] = 0;
		counters2[11] = 10000;
		counters[0] = 0;
		config[52] = -1;
	}
	// runs the option selected in counters2[13] when the action code is 4
	private static void handleAction(int action) {
		if (action == 4) {
			switch (counters2[13]) {
				case 0: {
					config[21] = 4;
					startAnimation(0);
					hidden = false;
					break;
				}
				// Case 1 raises config[29] to the next multiple of 3 (4 becomes 6, 0 stays 0),
				// raises the jackpot factor config[33] up to 4 and lights lamps 31 to 33; the
				// shared block below then sets lamp 54 to kind 0.
				case 1: {

					while (config[29] % 3 != 0 && config[29] != 0) config[29]++;
					if (config[33] < 4) config[33]++;
					upgradeApplied = true;
					for (int i = 0; i < 3; i++) setLamp(31 + i, 0);
				}
				// case 1 falls through to share the lamp update below
				case 7: {
					// For case 7, special 14 goes into config[34], or into its stash config[42]
					// when special 15 already holds config[34].
					if (counters2[13] == 1) {

					} else if (config[34] == 15) {
						config[42] = (byte) (counters2[13] == 7 ? 14 : 0);
					} else {
						config[42] = config[34];
						config[34] = (byte) (counters2[13] == 7 ? 14 : 0);
					}
					// Case 1 sets lamp 54 to type 0, and case 7 sets it to type 3.
					setLamp(54, counters2[13] == 1 ? 0 : 3);
					break;
				}
				case 2: {
					config[23] = 5;
					startAnimation(1);
					hidden = false;
					break;
				}
				case 3: {
					setLamp(45, 0);
					config[37] = 1;
					trackActive = true;
					config[12] = 4;
					setTrack(config[12], 0);
					break;
				}
				case 4: {
					// A pending multiplier collect (9) is stashed in config[45] before the collect
					// state 10 replaces it.
					if (config[24] == 9) config[45] = config[24];
					config[24] = 10;
					setLamp(39, 3);
					break;
				}
				case 5: {
					config[43] = (byte) (config[14] == 19 ? config[14] : 0);
					config[14] = 8;
					setLamp(37, 3);
					break;
				}
				case 6: {
					if (config[24] != 9) {
						config[24] = 9;
						setLamp(39, 3);
						for (int i = 0; i < 3; i++) {
							setLamp(26 + i, 0);
							standups[i] = true;
						}
						// Doubles the multiplier up to 8 and blinks its lamp: 2 on lamp 18, 4 on
						// lamp 19, 8 on lamp 20.
						if (counters2[12] != 8) counters2[12] += counters2[12];
						setLamp(counters2[12] == 8 ? 20 : counters2[12] == 4 ? 19 : 18, 3);
					}
					break;
				}
				case 8: {
					if (config[19] != 6) completeMoon();
					break;
				}
				case 9: {
					config[45] = (byte) (config[24] == 9 ? config[24] : 0);
					config[24] = 0;
					config[25] = 3;
					setLamp(39, 3);
					break;
				}
				case 10: {
					config[14] = 19;
					setLamp(37, 3);
					config[15] = 0;
					break;
				}
				case 11: {
					config[39] = 0;
					config[28] = config[27];
					config[27] = 17;
					setLamp(55, 3);
					break;
				}
			}
			// Every action-4 call clears config[9], whichever option ran.
			config[9] = -1;

		}
	}
	// restores the HUD lamps and clears the temporary option states
	private static void refreshHud() {
		config[1] = 2;
		setLamp(17, 1);
		setLamp(16, 1);
		markerLeft = false;
		markerRight = false;
		setLamp(29, 1);
		setLamp(30, 1);
		// Special 19 survives if it is live or stashed in config[43]; any other special is
		// dropped.
		config[14] = (byte) (config[43] == 19 || config[14] == 19 ? 19 : 0);
		setLamp(37, config[14] == 0 ? 1 : 0);
		if (config[23] == 5) {
			config[23] = 0;
			stopAnimation(1);
		}
		if (config[21] == 4) {
			config[21] = 0;
			stopAnimation(0);
		}
		if (config[27] == 17) config[27] = 0;
		setLamp(55, config[27] == 0 ? 1 : 3);
		if (config[24] == 10) config[24] = (byte) (config[45] == 9 ? 9 : 0);
		setLamp(39, config[24] == 0 ? 1 : 3);
		config[19] = (byte) (config[44] == 6 || config[19] == 6 ? 6 : 0);
		setLamp(38, config[19] == 0 ? 1 : 3);
		setTrack(4, 1);
		config[43] = 0;
		config[42] = 0;
		config[45] = 0;
		config[44] = 0;
		config[28] = 0;
	}
	/**
	 * Builds one line in two parts: the first text and amount in firstStyle, a line break, then
	 * the second text and amount in secondStyle. A negative amount adds no digits, and a null text
	 * is skipped.
	 */
	private static void sendMessage(int firstStyle, byte[] firstText, int firstAmount, boolean flag, int secondStyle, byte[] secondText, long secondAmount, boolean flag1, boolean clearQueue, byte[] prefixMark) {
		beginMessage(clearQueue, prefixMark);
		sendNumberMessage(firstStyle, firstText, firstAmount, false);
		appendBytes(messageLines[3], NEWLINE);
		sendNumberMessage(secondStyle, secondText, secondAmount, false);
		pushMessage();
	}
	/**
	 * Starts a new line in messageLines[3] with an optional marker; prefixMark may be null.
	 */
	private static void beginMessage(boolean clearQueue, byte[] prefixMark) {
		if (clearQueue) {
			lineCount = 0;
			counters2[3] = 0;
		}
		clearText(messageLines[3]);
		appendBytes(messageLines[3], prefixMark);
	}
	/**
	 * A numberValue of -1 adds no number, since appendNumber ignores negatives.
	 */
	private static void sendText(byte[] textBytes, int numberValue, boolean clearQueue, byte[] prefixMark) {
		beginMessage(clearQueue, prefixMark);
		appendBytes(messageLines[3], textBytes);
		appendNumber(messageLines[3], numberValue, false);
		pushMessage();
	}
	/**
	 * Starts a line whose '[' marker makes drawFormattedText show a filled box in place of the
	 * text while the display timer is low.
	 */
	private static void beginBracket(boolean clearQueue) {
		if (clearQueue) {
			lineCount = 0;
			counters2[3] = 0;
		}
		clearText(messageLines[3]);
		appendBytes(messageLines[3], OPEN_BRACKET);
	}
	/**
	 * kind 0 to 2 centres the part in colour 0, 1 or 2; kind 3 left-aligns it in colour 0; any
	 * other kind adds no tags. TAG_END then restores the default colour.
	 */
	private static void sendNumberMessage(int kind, byte[] textBytes, long amount, boolean numberFirst) {
		if (kind == 0) {
			appendBytes(messageLines[3], TAG_C);
			appendBytes(messageLines[3], TAG_0);
		} else if (kind == 1) {
			appendBytes(messageLines[3], TAG_C);
			appendBytes(messageLines[3], TAG_1);
		} else if (kind == 2) {
			appendBytes(messageLines[3], TAG_C);
			appendBytes(messageLines[3], TAG_2);
		} else if (kind == 3) {
			appendBytes(messageLines[3], TAG_L);
			appendBytes(messageLines[3], TAG_0);
		}
		// With numberFirst set, the number goes before the text; otherwise it goes after. The amount is
		// cast to int.
		if (numberFirst) appendNumber(messageLines[3], (int) amount, false);
		appendBytes(messageLines[3], textBytes);
		if (!numberFirst) appendNumber(messageLines[3], (int) amount, false);
		appendBytes(messageLines[3], TAG_END);
	}
	/**
	 * Begins the round sequence: lane markers off, slots cleared and any popup cancelled so the
	 * round popup can start. Slot 9 fires after a second; updateGame then runs channels 10 and 15,
	 * and when channel 10 ends it raises the bonus level and lights its lamp in timed steps.
	 */
	private static void startRound(byte phase) {
		markerLeft = false;
		markerRight = false;
		setLamp(29, 1);
		setLamp(30, 1);
		clearSlots();
		stopEffects();
		// Calls resetUnlocked only while config[48] is at most 3.
		if (config[48] + 1 < 5) resetUnlocked();
		saveState(false);
		resetAnimations();
		lineCount = 0;
		counters2[3] = 0;
		counters2[0] = 6;
		setState(12);
		config[50] = phase;
		roundStarted = true;
		config[51] = 0;
		showPopup(-1, -1, 5, 179, -2, (byte) 5);
		postEffect(1, 90, 16777215);
		setSlotTimer(9, 1);
	}
	/**
	 * Returns true only if the first count litFlags are all set, and returns true for a count of 0.
	 * letters and litFlags need at least count entries.
	 */
	private static boolean showLetters(byte count, byte[][] letters, boolean[] litFlags, int newLetter) {
		byte limit = count;
		boolean all = true;
		lineCount = 0;
		counters2[3] = 0;
		clearText(messageLines[3]);
		byte index = 0;
		// Example: count 4, lit flags {true, true, false, false}, newLetter 1 gives letter 0 in
		// colour 0, letter 1 in colour 0 between blink braces, letters 2 and 3 in colour 1, and
		// the result false.
		while (index < limit) {
			byte current = index;
			if (!litFlags[current]) {
				all = false;
				appendBytes(messageLines[3], TAG_1);
			} else if (current == newLetter) {
				appendBytes(messageLines[3], TAG_0);
				appendBytes(messageLines[3], CLOSE_BRACE);
			} else {
				appendBytes(messageLines[3], TAG_0);
			}
			appendBytes(messageLines[3], letters[current]);
			if (current == newLetter) appendBytes(messageLines[3], CLOSE_BRACE);
			index = (byte) (current + 1);
		}
		pushMessage();
		return all;
	}
	private static void startTimedMode(byte timedMode, int hudState, int durationMs, boolean warn) {
		int[] counters = counters2;
		config[49] = timedMode;
		counters[0] = timedMode;
		// The deadline is the duration in ms. updateGame warns each time it drops below
		// nextWarningTime and ends the mode once timerCommand(1) reports it run out.
		timerCommand(0, durationMs, 0);
		// The warn flag picks a warning threshold of 5000 or 0.
		nextWarningTime = warn ? 5000 : 0;
		setState(hudState);
	}
	/**
	 * Clears the deadline and returns to mode 0 and HUD state 0. With clearModeId false,
	 * config[49] keeps the ended mode's id for the caller.
	 */
	private static void endTimedMode(boolean clearModeId) {
		timerCommand(-32768, 0, 0);
		counters2[0] = 0;
		setState(0);
		if (clearModeId) config[49] = 0;
	}
	/**
	 * -1 puts lamp 8 out and turns slot 2 off; any other value blinks lamp 8 and runs slot 2 for
	 * that many seconds.
	 */
	private static void startBallSave(int saveSeconds) {
		setLamp(8, saveSeconds == -1 ? 1 : 3);
		setSlotTimer(2, saveSeconds);
	}
	/**
	 * Counts one more hit in config[55] and shows it; slot 17 fires after 2 seconds, when
	 * updateGame pays config[55] times 75000 and resets the count.
	 */
	private static void sendCounter() {
		config[55]++;
		buildNumberMessage(null, config[55], true, false);
		setSlotTimer(17, 2);
	}
	/**
	 * bigBonus goes to the score and smallBonus to the pool, both with the bonus level when
	 * useMultiplier is set; clocks[3] keeps the last big bonus.
	 */
	private static void awardTimeBonus(int bigBonus, int smallBonus, boolean useMultiplier) {
		if (bigBonus != 0) addScore(bigBonus, useMultiplier, true);
		if (smallBonus != 0) addScore(smallBonus, useMultiplier, false);
		clocks[3] = bigBonus;
	}
	/**
	 * Drop-target lamps 46 to 48, standup lamps 26 to 28 and the two key lamps 29 and 30 all get
	 * the same kind.
	 */
	private static void setAllTargetLamps(int value) {
		for (int i = 0; i < 3; i++) {
			setLamp(46 + i, value);
			setLamp(26 + i, value);
		}
		setLamp(29, value);
		setLamp(30, value);
	}
	/**
	 * Finishes the MOON letters: phase 6 with its message, 500,000 points, letter count config[11]
	 * reset, lamps 41 to 44 set to kind 6 and lamp 40 put out.
	 */
	private static void completeMoon() {
		setPhase((byte) 6);
		addScore(500000, false, true);
		config[11] = 0;
		for (int i = 0; i < 4; i++) {
			setLamp(41 + i, 6);
			moonLetters[i] = false;
		}
		setLamp(40, 1);
	}
	private static void setTrack(int track, int state) {
		// State 1 also ends the track: step config[12] back to 0, trackActive cleared and lamp 45
		// put out.
		if (state == 1) {
			config[12] = 0;
			trackActive = false;
			setLamp(45, 1);
		}
		for (int i = 0; i < 4; i++) {
			setLamp(50 + i, 1);
		}
		// Tracks 1 to 4 map to lamps 50 to 53. All four are reset to type 1 first, so only the
		// chosen one shows state.
		setLamp(50 + (track - 1), state);
	}
	/**
	 * Sets the session flag with lamp 8 to match, optionally flashes, and shows texts 118 and 119
	 * after a '[' pause line.
	 */
	private static void setSession(boolean flashEffect, boolean enable) {
		sessionActive = enable;
		setLamp(8, enable ? 0 : 1);
		if (flashEffect) postEffect(1, 66, 16777215);
		beginBracket(true);
		sendText(texts[118], -1, false, null);
		sendText(texts[119], -1, false, null);
	}
	/**
	 * Swaps channel 16 for 17 and starts timed mode 10 for 20 seconds with HUD state 18 and no
	 * warnings.
	 */
	private static void finishBonus() {
		stopAnimation(16);
		startAnimation(17);
		hidden = false;
		startTimedMode((byte) 10, 18, 20000, false);
	}
	private static void tryUnlock(boolean endTimed) {
		// Only phase 10 qualifies, which finishBonus sets through startTimedMode.
		if (counters2[0] == 10) {
			if (endTimed) endTimedMode(true);
			stopAnimation(17);
			config[37] = 0;
			setTrack(4, 1);
		}
	}
	private static void tickCounters(int index) {
		// Index 0 to 4 maps to lamps 25 down to 21.
		setLamp(25 - index, 0);
		config[36]++;
		// Every fifth call awards 5,000,000 and restores lamps 21 to 25. The count is also reset
		// by startMultiball.
		if (config[36] == 5) {
			beginMessage(true, (byte[]) null);
			sendNumberMessage(0, texts[58], -1, false);
			pushMessage();
			buildNumberMessage(PLUS, 5000000, false, false);
			addScore(5000000, false, true);
			config[36] = 0;
			for (int i = 0; i < 5; i++) setLamp(25 - i, 1);
			markerLeft = false;
			markerRight = false;
			setLamp(29, 1);
			setLamp(30, 1);
			clearSlots();
			startAnimation(11);
		} else {
			startAnimation(15);
		}
		hidden = false;
	}
	/**
	 * A channel ends when its frame reaches its last frame, frame count minus 1. It is stopped,
	 * then channels 0 and 1 may restart and a flash may post.
	 */
	private static void checkAnimationEnd(int id, boolean restartPair, boolean flashEffect) {
		if (animActive[id] && (animFrame[id] >= animFrames[channelOffsets[id]] - 1)) {
			stopAnimation(id);
			if (restartPair) restartChannels(true);
			if (flashEffect) postEffect(1, 90, 16777215);
			// At the end of channel 12, a set gameOver is only cleared. Otherwise the next
			// multiball starts with config[2] - 1 extra balls, unless sessionEnding, in which case
			// the session ends instead.
			if (id == 12) {
				if (!gameOver) {
					if (!sessionEnding) {
						startMultiball(6, config[2] - 1);
						return;
					}
					endSession();
				} else {
					gameOver = false;
				}
			} else if (id == 11) {
				startAnimation(3);
				hidden = false;
				startShake(2, 2, 150, 0);
			}
		}
	}
	/**
	 * Starts a multiball of kind 5 or 6. The score so far is parked in clocks[0] and the score
	 * restarts from 0, so updateGame can show the multiball total before adding clocks[0] back.
	 * counters2[15] holds the extra balls that updateGame releases two seconds apart.
	 */
	private static void startMultiball(int kind, int extraBalls) {
		trackWasActive = kind == 5 ? false : trackActive;
		trackActive = false;
		addScore(kind == 5 ? 500000 : 2000000, false, true);
		clocks[0] = score;
		score = 0;
		config[36] = 0;
		if (kind == 6 && counters2[0] != 8) config[2] = 0;
		stageCleared = false;
		counters2[0] = 1;
		ballSaveUsed = true;
		setState(kind);
		counters2[15] = extraBalls;
		stashStandups(true);
		clearSlots();
		markerLeft = false;
		markerRight = false;
		setLamp(29, 1);
		setLamp(30, 1);
		clearGoldLetters();
		if (config[1] != 2) setMode(config[1]);
		refreshTargetLamps();
		setLamp(8, 3);
		startBallSave(9);
		setLamp(39, 3);
	}
	/**
	 * Brings the board back after a session: lamps other than targets and lanes, the stashed
	 * standups and their lamps, then the phase check. A pending unlock gives item 5.
	 */
	private static void endSession() {
		restoreState(false);
		stashStandups(false);
		refreshTargetLamps();
		checkDone();
		config[6] = 0;
		sessionEnding = false;
		if (!sessionActive) setLamp(8, 1);
		if (unlockPending) {
			unlockItem(5);
			saveState(false);
			saveRequested = false;
			unlockPending = false;
		}
	}
	/**
	 * All three drop targets go down with their lamps out, and both target channels stop and lose
	 * their armed state.
	 */
	private static void resetDropTargets() {
		for (int i = 0; i < 3; i++) {
			setLamp(46 + i, 1);
			dropTargets[i] = false;
		}
		stopAnimation(0);
		stopAnimation(1);
		config[21] = 0;
		config[23] = 0;
	}
	private static void resetBonus() {
		setSession(true, true);
		playSound(11, 1);
	}

	// Cancels any popup or fade still running, so the round's own popup can start.
	private static void stopEffects() {
		popupState[2] = 0;
		config[53] = 0;
		config[54] = 0;
	}




    


    
    
    
    
    static boolean gameOver2;
    static boolean switch41Armed;
    static boolean exitReached;
    static boolean dirty2;
    static boolean blocked;
    static boolean bonus;
    static boolean hasKeyB;
    static boolean enabled;

    
    
    static int drawY = 0;
    static int clipWidth;



    
    private static void showRound(boolean silent) {
        // Only the first postEffect call stores an effect, since postEffect ignores calls while
        // one is pending.
        postEffect(1, 66, 0x94E5FF);
        config[39]++;
        
        // Within a set of config[40] rounds, each round pays counters2[10], which grows by 100000
        // per round: 200000, then 300000, and so on.
        if (config[39] <= config[40]) {
            addScore((long) counters2[10], false, true);
            config[31]++;
            
            if (!silent) {
                sendMessage(1, texts[96], config[31], true, 0, null, counters2[10], true, true, CLOSE_BRACE);
            }
            
            postEffect(config[39], 66, 0xFFFFFF);
            
            if (config[39] < 3) {
                // Only rounds 1 and 2 set lamp 55, to 2 and 4 respectively.
                setLamp(55, config[39] == 1 ? 2 : 4);
            }
            
            counters2[10] += 100000;
            
            // Finishing the set starts again at 0 and stashes the pending special in config[28]
            // behind special 17.
            if (config[39] == config[40]) {
                config[39] = 0;
                config[28] = config[27];
                config[27] = 17;
                setLamp(55, 3);
            }
        }
    }
    
    /**
     * Pays value and moves the countdown bar back by counters[4], twice as far for 400000;
     * flags[0] makes renderState redraw the bar at once.
     */
    private static void addBonus(int value) {
        addScore((long) value, false, true);
        counters[3] -= counters[4] * (value == 400000 ? 2 : 1);
        flags[0] = true;
    }
    
    // resetGame() -- pauses play, shows the banner and saves state
    private static void resetGame() {
        endTimedMode(true);
        stopAnimation(13);
        setAllTargetLamps(1);
        
        sendText(texts[117], -1, true, null);
        
        restoreState(true);
    }
    
    // setPhase() -- changes game phase/state
    private static void setPhase(byte phase) {
        setLamp(38, 3);
        
        // The old phase goes to config[44] so the saucer or checkDone can put it back.
        config[44] = config[19];
        config[19] = phase;
        
        sendText(phase == 16 ? texts[74] : texts[129], -1, false, OPEN_BRACE);
    }
    
    // restartChannels() -- restarts channels 0 and 1 when both are enabled
    private static void restartChannels(boolean stopFirst) {
        if (stopFirst) {
            stopAnimation(0);
            stopAnimation(1);
        }
        
        // Channels restart only when both config[21] and config[23] are 1. Otherwise a stopFirst
        // call leaves them stopped.
        if (config[21] == 1 && config[23] == 1) {
            startAnimation(0);
            hidden = false;
            startAnimation(1);
            hidden = false;
        }
    }
    
    // startLevel() -- begins the level timer and flag
    private static void startLevel(boolean resetTimers) {
        postEffect(1, 66, 0xFFFFFF);
        sendText(texts[122], -1, true, null);
        sendText(texts[123], -1, false, null);
        
        // moveBall freezes every ball while flags[22] is set and clears the flag 1950 ms after
        // holdStart.
        holdStart = currentTime;
        flags[22] = true;
        
        saveState(false);
        resetAnimations();
        // Channel 6's cells get the value 1 without the channel being started.
        setAnimationCells(6, 1);
    }
    
    // syncMysteryLetters() -- marks the MYSTERY letters of set standups as lit
    private static void syncMysteryLetters() {
        for (int i = 0; i < 3; i++) {
            // Sets mysteryLetters directly without showLetters, so completing the set here does not run the
            // unlock that lightMysteryLetter runs.
            if (standups[i] && !mysteryLetters[i]) {
                mysteryLetters[i] = true;
            }
        }
        
        if (bonus && !mysteryLetters[3]) {
            mysteryLetters[3] = true;
        }
        
        if (hasKeyB && !mysteryLetters[5]) {
            mysteryLetters[5] = true;
        }
    }
    
    // lightMysteryLetter() -- lights MYSTERY letter idx, handles the unlock when it completes the set
    private static void lightMysteryLetter(int idx) {
        // A letter already lit does nothing, so each letter can finish the set only once.
        if (!mysteryLetters[idx]) {
            mysteryLetters[idx] = true;
            
            // showLetters returns true once all seven letters are lit: special 18 is stashed over
            // config[27], lamp 55 blinks, and item 3 (which also marks item 4) unlocks.
            if (showLetters((byte)7, WORD_MYSTERY, mysteryLetters, idx)) {
                config[28] = config[27];
                config[27] = 18;
                setLamp(55, 3);
                
                beginMessage(true, CLOSE_BRACE);
                sendNumberMessage(0, texts[92], -1L, false);
                pushMessage();
                unlockItem(3);
                sendText(texts[95], -1, false, OPEN_BRACE);
            }
        }
    }
    
    // lightGoldLetter() -- lights GOLD letter idx and shows the word
    private static void lightGoldLetter(int idx) {
        // idx is 1-based here (1..4), unlike lightMoonLetter and lightMysteryLetter.
        if (!goldLetters[idx - 1]) {
            goldLetters[idx - 1] = true;
            showLetters((byte)4, WORD_GOLD, goldLetters, idx - 1);
        }
    }
    
    // lightMoonLetter() -- lights MOON letter idx and shows the word
    private static void lightMoonLetter(int idx) {
        if (!moonLetters[idx]) {
            moonLetters[idx] = true;
            showLetters((byte)4, WORD_MOON, moonLetters, idx);
        }
    }
    
    // clearGoldLetters() -- resets all GOLD letters
    private static void clearGoldLetters() {
        for (int i = 0; i < 4; i++) {
            goldLetters[i] = false;
        }
        
        // config[46] counts GOLD letters for command 51 in multiball.
        config[46] = 0;
    }
    
    // clearMoonLetters() -- resets all MOON letters
    private static void clearMoonLetters() {
        for (int i = 0; i < 4; i++) {
            moonLetters[i] = false;
        }
        
        // config[11] counts MOON letters for command 42.
        config[11] = 0;
    }
    
    // clearMysteryLetters() -- resets all MYSTERY letters
    private static void clearMysteryLetters() {
        for (int i = 0; i < 7; i++) {
            mysteryLetters[i] = false;
        }
    }
    
    // checkLevel() -- handles level complete based on type
    private static void checkLevel() {
        // Every round except round 1 holds the serve with config[7] at 18.
        if (config[48] != 1) {
            config[8] = -1;
            config[7] = 18;
        }
        
        sendText(texts[133], -1, true, null);
        clearMysteryLetters();
        
        // By round number: 0 starts a session, 1 queues action 3, 2 and 3 pay 15,000,000 and
        // 30,000,000, 4 and 5 start the bonus round; other values get only the banner.
        switch (config[48]) {
            case 0:
                setSession(false, true);
                startFade(52, -11, (byte)3);
                break;
                
            case 1:
                config[9] = 3;
                break;
                
            case 2:
            case 3:
                setSlotsEnabled(true);
                buildNumberMessage(null, (config[48] - 1) * 15000000, false, true);
                addScore((long) ((config[48] - 1) * 15000000), false, true);
                startFade(52, -11, (byte)3);
                break;
            case 4:
            case 5:
                playLevel();
                break;

        }
    }
    
    // playLevel() -- prepares and starts a new round
    private static void playLevel() {
        setTrack(4, 1);
        startBallSave(-1);
        clocks[2] = 0L;
        
        // Factor = (round + 1) * 2 with the stage capped at 5: round 2 gives 6, rounds 4 and above
        // give 10.
        config[56] = (byte)((config[48] > 4 ? 5 : config[48] + 1) * 2);

        config[8] = -1;
        config[7] = 18;
        
        sendMessage(-1, texts[151], -1, false, -1, texts[152], -1L, false, true, null);
        beginMessage(false, PIPE);
        sendNumberMessage(1, texts[134], config[56], false);
        pushMessage();
        beginMessage(false, PIPE);
        sendNumberMessage(-1, texts[135], -1L, false);
        pushMessage();
        // Copies standups 0..2 into slots 3..5 before resetStandups clears them. stashStandups(false) copies
        // them back.
        stashStandups(true);
        resetStandups();
        
        hasKeyB = false;
        bonus = false;
        setLamp(29, 1);
        setLamp(30, 1);
        
        saveState(false);
        resetAnimations();
        startAnimation(16);
        hidden = true;
        startFade(52, -11, (byte)1);
        inBonusRound = true;
        // Slot 4 fires after a second; updateGame then sees inBonusRound and starts bonus mode 9
        // for 20 seconds.
        setSlotTimer(4, 1);
    }
    
    // addTime() -- adds the amount for a slot, ends the level when none remain
    private static void addTime(int baseAmount, int slotIndex) {
        // Each of the four lanes counts once per lane mode. A lane adds its amount times
        // config[47] to counters2[7], and the last of config[25] lanes adds 10,000,000 times
        // config[47] and ends the mode. Example: config[47] at 2 and a 1,000,000 lane adds
        // 2,000,000.
        if (!laneFlags[slotIndex]) {
            counters2[7] += baseAmount * config[47];
            config[25]--;
            
            if (config[25] == 0) {
                counters2[7] += 10000000 * config[47];
                sendText(texts[124], -1, true, null);
                buildNumberMessage(null, counters2[7], false, true);
                postEffect(1, 80, 0xFFFFFF);
                endLevel();
            } else {
                setSlotsEnabled(true);
                laneFlags[slotIndex] = true;
                
                if (config[47] <= 1) {
                    buildNumberMessage(null, baseAmount, true, false);
                } else {
                    buildMessage(baseAmount, config[47], true, false);
                }
            }
        }
    }
    
    // endLevel() -- cleanup after level completion
    private static void endLevel() {
        // Leaves the lane mode: the collected counters2[7] is paid to the score and cleared, and
        // the board comes back.
        endTimedMode(false);
        addScore((long) counters2[7], false, true);
        counters2[7] = 0;
        
        stopAnimation(0);
        stopAnimation(1);
        
        setLamp(55, 1);
        setLamp(39, 1);
        
        restoreState(true);
        postEffect(1, 66, 0xFFFFFF);
        
        config[25] = 0;
        postEffect(2, 66, 8746597);
        config[49] = 0;
    }
    
    // setMode() -- sets game mode and related lamp states
    private static void setMode(byte mode) {
        config[1] = mode;
        
        // Lamps 17 and 16 are always set to opposite types.
        if (mode == 0) {
            setLamp(17, 1);
            setLamp(16, 0);
        } else {
            setLamp(17, 0);
            setLamp(16, 1);
        }
        
        if (counters2[0] != 1 && counters2[0] != 4) {
            addScore(12560L, true, true);
        }
        
        config[6] = 0;
    }

    // endBall() -- ends the ball: full reset, then the ball bonus
    private static void endBall(boolean modeEnded, int prevMode) {
        // A pending tilt is lifted first, so its queued channel 12 does not return through the
        // restore.
        if (flags[7]) {
            counters[29] = 0;
            flags[7] = false;

            savedAnimActive[12] = false;

            restoreState(true);
            flags[28] = true;
        }
        
        // The save, reset and restore sequence stops every channel and starts those that were
        // running again from frame 0.
        saveState(false);
        resetAnimations();
        restoreState(true);
        
        clearPrompts();
        startAnimation(3);
        hidden = false;
        setAnimationCells(1, 1);
        
        flags[33] = false;
        
        showBallBonus(modeEnded, prevMode);
        
        multiballReady = false;
        initialized = false;
        // One fewer ball remains; processCommands enters end mode 11 when config[4] reaches 0.
        config[4]--;
    }
    
    // showBallBonus() -- displays end-of-ball score summary
    private static void showBallBonus(boolean modeEnded, int prevMode) {
        int serveDelay = 5;
        boolean skipText = false;
        
        setSlotsEnabled(true);
        
        // Example: config[5] at 2 and counters2[14] at 12400 ms give 2 * 15000 + 12 * 5000 =
        // 90000.
        int ballBonus = config[5] * 15000 + counters2[14] / 1000 * 5000;
        
        if (modeEnded) {
            if (prevMode == 4) {
                sendMessage(1, texts[91], -1, false, 0, null, counters2[7], true, true, OPEN_BRACE);
                addScore((long) counters2[7], false, true);
                counters2[7] = 0;
            } else if (prevMode == 5) {
                sendText(texts[117], -1, false, null);
            } else if (prevMode == 11) {
                serveDelay = config[5] > 0 ? 4 : 3;
                skipText = true;
            } else {
                serveDelay = 4;
                skipText = true;
            }
        } else {
            serveDelay = 4;
            skipText = true;
        }
        
        // Slot 4 serves the next ball, or ends the game in mode 11, after serveDelay seconds.
        setSlotTimer(4, serveDelay);
        
        if (config[5] > 0) {
            sendMessage(1, texts[67], -1, false, 0, texts[179], config[5], true, !modeEnded, OPEN_BRACE);
            skipText = false;
        }
        
        sendMessage(1, texts[68], -1, false, 0, null, counters2[14] / 1000 * 5000, true, skipText, OPEN_BRACE);
        sendMessage(1, texts[66], -1, false, 0, null, ballBonus, true, false, CLOSE_BRACE);
        
        // Without repeat passes, outside end mode 11, the next extra-ball threshold clocks[1] is
        // shown.
        if (config[5] == 0 && counters2[0] != 11) {
            sendMessage(1, texts[75], -1, false, 0, null, clocks[1], true, false, OPEN_BRACE);
        }
        
        addScore((long) ballBonus, false, true);
    }
    
    // stashStandups() -- stash/restore standups based on direction
    private static void stashStandups(boolean stashing) {
        // Entries 3 to 5 hold the copy; restoring also drops both special keys.
        for (int i = 0; i < 3; i++) {
            if (stashing) {
                standups[3 + i] = standups[i];
            } else {
                standups[i] = standups[3 + i];
            }
        }
        
        if (!stashing) {
            hasKeyB = false;
            bonus = false;
        }
    }
    
    // refreshTargetLamps() -- updates lamps for drop targets, standups and keys
    private static void refreshTargetLamps() {
        for (int i = 0; i < 3; i++) {
            // Kind 0 when the target is set, 1 when it is not.
            setLamp(46 + i, dropTargets[i] ? 0 : 1);
            setLamp(26 + i, standups[i] ? 0 : 1);
        }
        
        setLamp(29, bonus ? 0 : 1);
        setLamp(30, hasKeyB ? 0 : 1);
    }
    
    // checkDone() -- checks completion state and awards bonus
    private static void checkDone() {
        // Both special keys make the saucer phase 16, stashing the previous phase; losing one of
        // them brings the stashed phase back.
        if (bonus && hasKeyB) {
            if (config[19] != 16) {
                config[44] = config[19];
                config[19] = 16;
            }
        } else if (config[19] == 16) {
            config[19] = config[44];
        }
        
        setLamp(38, config[19] == 0 ? 1 : 3);
        
        // All three standups award the multiplier collect state 9 once; config[24] at 9 blocks a
        // repeat.
        if (standups[0] && standups[1] && standups[2] && config[24] != 9) {
            config[24] = 9;
            awardBonus();
            setLamp(39, 3);
        }
        
    }
    
    // awardBonus() -- awards bonus and updates slot display
    private static void awardBonus() {
        if (!blocked) {
            // switch41Armed is cleared here, so each arming advances counters2[12] by at most one step.
            if (switch41Armed) {
                switch41Armed = false;
                
                if (counters2[12] != 8) {
                    counters2[12] += counters2[12];
                }
                
                for (int i = 0; i < 3; i++) {
                    // Thresholds are 2, 4 and 8. With counters2[12] at 4, lamp 18 gets 0, lamp 19
                    // gets 3, and the loop stops before lamp 20.
                    if (counters2[12] == 1 << (i + 1)) {
                        setLamp(18 + i, 3);
                    } else if (counters2[12] > 1 << (i + 1)) {
                        setLamp(18 + i, 0);
                    } else {
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                setLamp(18 + i, 0);
            }
        }
    }
    
    // resetMarks() -- reset and update mark display
    private static void resetMarks() {
        // The stashed special in config[43] returns and the stash is emptied.
        config[14] = config[43];
        config[43] = 0;
        setLamp(37, config[14] != 0 ? 3 : 1);
    }
    
    // resetStandups() -- clear standups and their lamps
    private static void resetStandups() {
        for (int i = 0; i < 3; i++) {
            standups[i] = false;
            setLamp(26 + i, 1);
        }
    }
    
    // hitSpecialSwitch() -- handles special key action based on game state
    private static void hitSpecialSwitch(int switchId) {
        // switchId 15 selects the first special key (bonus, lamp 29, slot 3). Any other id is
        // treated as the second (hasKeyB, lamp 30, slot 5).
        setLamp(switchId == 15 ? 29 : 30, 0);
        
        if (switchId == 15) {
            bonus = true;
        } else {
            hasKeyB = true;
        }
        
        switch (counters2[0]) {
            case 0:
            case 8:
            case 10:
                lightMysteryLetter(switchId == 15 ? 3 : 5);
                config[6] = 0;
                addScore(21300L, true, true);
                break;

            case 1:
                addScore(25120L, false, true);
                tickCounters(switchId == 15 ? 3 : 4);
                break;

            case 9:
                addScore(21300L, true, true);
                clocks[3] = 21300L;
                break;

        }
    }
    
    // unlockItem() -- unlocks item with dialog
    private static void unlockItem(int idx) {
        // Items 0 to 6 show on lamps 9 to 15. Item 3 also marks item 4, so lamp 13 lights with it.
        if (!done[idx]) {
            sendMessage(-1, texts[153 + idx], -1, false, 2, texts[idx != 3 ? 44 : 45], -1L, false, false, OPEN_BRACKET);
            
            if (idx == 3) {
                setLamp(13, 0);
                done[4] = true;
            }
            
            setLamp(9 + idx, 0);
            done[idx] = true;
            checkUnlocks();
        }
    }
    
    // checkUnlocks() -- checks if all items unlocked
    private static void checkUnlocks() {
        // Returns at the first missing item; with all seven done, special 15 takes config[34] and
        // the previous special moves to config[42].
        for (int i = 0; i < 7; i++) {
            if (!done[i]) {
                return;
            }
        }
        
        postEffect(1, 66, 0xFFFFFF);
        sendText(texts[130], -1, true, CLOSE_BRACE);
        sendMessage(1, texts[42], -1, false, -1, texts[131], -1L, false, false, OPEN_BRACKET);
        
        config[42] = config[34];
        config[34] = 15;
        setLamp(54, 3);
    }
    
    // resetUnlocked() -- resets all unlock flags
    private static void resetUnlocked() {
        for (int i = 0; i < 7; i++) {
            done[i] = false;
            setLamp(9 + i, 1);
        }
    }
    
    // startGame() -- initializes game start, serves the ball once the popup is gone
    private static void startGame() {
        // With popupState[0] at -1 the held actor 0 is removed and a new ball is served and
        // launched at once; otherwise the popup moves to phase 3 with sequence 3.
        if (popupState[0] == -1) {
            popupState[2] = 0;
            markForRemoval(0);
            removeMarkedActors();
            serveBall(false);
            launchBall(0);
        } else {
            popupState[2] = 3;
            popupSprite.setSequence(3);
        }
        
        postEffect(1, 150, 0xFFFFFF);
        setSlotsEnabled(true);
        setState(0);
        counters2[0] = 0;
        restoreState(true);
        
        if (config[34] != 0) {
            setLamp(54, 3);
        }
        
        // config[41] must be 1..5 to index multiplierLamps.
        setLamp(multiplierLamps[config[41] - 1], 0);
        
        // config[48] counts rounds up to 5, and unlock items reset for each new round below 5.
        if (config[48] < 5) {
            config[48]++;
            
            if (config[48] < 5) {
                resetUnlocked();
            }
        }
    }
    
    // finishGame() -- stops channel 2, returns to state 0 and unlocks item 2
    private static void finishGame(boolean playerSlot) {
        // Ends mode 3: channel 2 stops, the board comes back, lamps 8 and 54 follow canSkip and
        // special 14, and item 2 unlocks.
        stopAnimation(2);

        restoreState(true);

        if (canSkip) {
            setLamp(8, 0);
        }

        if (config[34] == 14) {
            setLamp(54, 3);
        }

        dead = false;
        counters2[0] = 0;
        setState(0);

        unlockItem(2);
    }

    // clearPrompts() -- empties the message queue and restarts its display timer
    private static void clearPrompts() {
        lineCount = 0;
        counters2[3] = 0;
    }

    // setSlotsEnabled() -- starts the message lines with an empty '[' pause line; with clear set
    // the text column restarts first
    private static void setSlotsEnabled(boolean clear) {
        beginBracket(clear);
        pushMessage();
    }

    static boolean globalFlag = false;
    static int cursor;
    static boolean[] dropTargets = new boolean[3];
    /**
     * Entries 0..2 hold the current standups, and 3..5 hold the copy made by stashStandups.
     */
    static boolean[] standups = new boolean[6];
    static boolean[] laneFlags = new boolean[4];
    static boolean active;
    static boolean bonusDue;
    static boolean switch13Armed;
    static boolean repeatPassArmed;
    static boolean switch36Armed;
    static boolean jackpotReady;
    static boolean stopped;
    static boolean tilted;
    static boolean firstClear;
    static boolean launchScored;
    static boolean multiplierMaxed;
    static boolean entryArmed;
    static boolean exitArmed;
    static boolean finishPending;
    static boolean upperLaneDone;
    static boolean fastMode;
    static boolean ballSaveActive;
    static boolean timerStarted;
    static boolean drainBlocked;
    static boolean resumePending = false;
    /**
     * Slot limits in ms: -1 off, 0 fired, positive running. Slots used here include 2 ball save, 4
     * serve delay, 9 round sequence, 10 multiball release, 12 lamp 38, 16 ramp and 17 counter
     * payout.
     */
    static int[] slotTimers = new int[18];
    static boolean timerRunning = false;
    static long timerStart;
    static int stage = 1;

    /**
     * Runs every queued command in eventQueue once, in queue order, then empties the queue.
     * counters2[0] holds the mode number, which selects each command's handling. A mode not listed
     * in a command's case does nothing for that command.
     */
    private static void processCommands() {
        for (int idx = 0; idx < eventCount; idx++) {
            // low byte: command, bits 8-11: slot; only command 29 is kept when the high bits are set
            int cmd = eventQueue[idx] & 0xff;
            int slot = eventQueue[idx] >> 8 & 0xf;
            // Shorts are sign-extended before the shift, so an entry with bit 15 set also has a
            // nonzero high part and gets isPress 0. Example: 0x051D is command 29, slot 5, isPress 1;
            // 0x151D is still command 29 but has isPress 0.
            int isPress = eventQueue[idx] >> 12 == 0 ? 1 : 0;
            if (cmd != 29 && isPress == 0) {
                cmd = 0;
            }
            // While flags[7] is set, only commands 2 to 7, 12, 50 and 52 pass. Of these, only
            // 12 and 52 have a case here; the rest reach the default case.
            if (flags[7] && cmd != 12 && cmd != 50 && cmd != 52 && (cmd < 2 || cmd > 7)) {
                cmd = 0;
            }
            // Cases that break out of the switch instead of continuing finish with the shared
            // payout below it: 11 and 15 and 43 to 45 in mode 5 go through addBonus and then pay
            // 250000, 38 to 40 in mode 5 pay addBonus(250000) and then 400000, and 23 arming its
            // exit pays 25060.
            long scoreAmount;
            award: {
                int bonusAmount;
                switch (cmd) {
                    case 11:
                    case 15:
                        switch (counters2[0]) {
                            case 0:
                            case 1:
                            case 8:
                            case 9:
                            case 10:
                                if (!upperLaneDone && cmd == 15) {
                                    hitSpecialSwitch(cmd);
                                }
                                if (!fastMode && cmd == 11) {
                                    hitSpecialSwitch(cmd);
                                }
                                // Reached only in modes 0, 1, 8, 9 and 10. The award needs both
                                // upperLaneDone and fastMode set. Until then, hitSpecialSwitch runs
                                // for command 15 while the first is clear and for command 11 while
                                // the second is clear. config[19] at 16 holds the award back.
                                if (upperLaneDone && fastMode && config[19] != 16) {
                                    switch (counters2[0]) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            setPhase((byte) 16);
                                            break;
                                        case 1:
                                            addScore(1000000L, false, true);
                                            if (!animActive[12] && !animActive[3] && !animActive[11]) {
                                                startAnimation(15);
                                                // hidden is written right after every startAnimation
                                                // call, so its value follows the most recent channel
                                                // start.
                                                hidden = false;
                                            }
                                            break;
                                        case 9:
                                            fastMode = false;
                                            upperLaneDone = false;
                                            setLamp(29, 1);
                                            setLamp(30, 1);
                                            setSlotsEnabled(true);
                                            postEffect(1, 66, 16777215);
                                            addScore(1000000L, true, true);
                                            clocks[3] = 1000000L;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                restartHudCycle();
                                continue;
                            // In mode 5 the hit pays through the shared payout after the switch.
                            case 5:
                                bonusAmount = 250000;
                                break;
                            default:
                                continue;
                        }
                        break;
                    case 12:
                        {
                            // Command 12 removes the ball. In multiball with several balls only
                            // this ball goes, or it is relaunched while the ball save runs and no
                            // tilt is active.
                            stopAnimation(12);
                            if (counters2[0] == 1 && actorCount > 1) {
                                if (slotTimers[2] != -1 && !flags[7]) {
                                    launchBall(slot);
                                    continue;
                                }
                                markForRemoval(slot);
                                removeMarkedActors();
                                continue;
                            }
                            bonus = false;
                            int previousMode = -1;
                            if (config[49] != 0) {
                                // Read before endTimedMode, so the cleanup switch and the final
                                // endBall use the mode that was active when command 12 arrived.
                                previousMode = counters2[0];
                                endTimedMode(true);
                                switch (previousMode) {
                                    case 4:
                                        stopAnimation(0);
                                        stopAnimation(1);
                                        setLamp(55, 1);
                                        setLamp(39, 1);
                                        restoreState(false);
                                        checkDone();
                                        break;
                                    case 5:
                                        stopAnimation(13);
                                        setAllTargetLamps(1);
                                        restoreState(true);
                                        resetMarks();
                                        break;
                                    case 10:
                                        tryUnlock(false);
                                        break;
                                    default:
                                        break;
                                }
                                // bonus is true only when a mode was left here, and it is passed
                                // to endBall at the end.
                                bonus = true;
                            }
                            // resumePending brings back the board saved before a bonus round:
                            // standups, target lamps and phase, then a new snapshot.
                            if (resumePending) {
                                resumePending = false;
                                actorSprite.baseImage = 9;
                                // With flags[7] set and flags[33] clear, this command ends
                                // before the HUD and board are reset.
                                if (flags[7] && !flags[33]) {
                                    prepareReplay();
                                    buildNumberMessage(null, clocks[2], false, true);
                                    launchBall(0);
                                    continue;
                                }
                                restoreState(true);
                                stashStandups(false);
                                refreshTargetLamps();
                                checkDone();
                                saveState(false);
                                timerCommand(3, 0, 0);
                            }
                            // Ending mode 3 here also unlocks item 2.
                            if (counters2[0] == 3) {
                                finishGame(false);
                            }
                            markForRemoval(slot);
                            removeMarkedActors();
                            // ballSaveUsed limits this to once. While slotTimers[2] holds a value
                            // other than 0 or -1, the first such command only shows texts[106] and
                            // clears the slot.
                            if (slotTimers[2] != 0 && slotTimers[2] != -1 && !ballSaveUsed && !flags[7]) {
                                ballSaveUsed = true;
                                startBallSave(-1);
                                beginMessage(true, OPEN_BRACKET);
                                sendNumberMessage(0, texts[106], -1L, false);
                                pushMessage();
                                serveBall(false);
                                launchBall(slot);
                                continue;
                            }
                            // With sessionActive set, the lock restarts instead of the mode changing.
                            if (sessionActive) {
                                playSound(2, 1);
                                setSession(true, false);
                                serveBall(false);
                                launchBall(slot);
                                continue;
                            }
                            // config[4] at zero forces mode 11. If flags[7] was set, its
                            // related flags are cleared first and flags[28] is raised.
                            if (config[4] == 0) {
                                if (flags[7]) {
                                    counters[29] = 0;
                                    flags[7] = false;
                                    savedAnimActive[12] = false;
                                    restoreState(true);
                                    flags[28] = true;
                                }
                                counters2[0] = 11;
                                setState(12);
                                endBall(true, previousMode == -1 ? 11 : previousMode);
                                continue;
                            }
                            endBall(bonus, previousMode);
                            continue;
                        }
                    case 13:
                        // Command 13 toggles switch13Armed. Command 21 acts only while it is set and
                        // clears it, so a 21 without a preceding 13 does nothing.
                        switch13Armed = !switch13Armed;
                        continue;
                    case 20:
                    case 30:
                        // Mode 1 pays 12500 without the bonus level; other modes pay 4240 with it.
                        addScore(counters2[0] == 1 ? 12500L : 4240L, counters2[0] != 1, true);
                        // config[6] is the count raised by command 22 on a repeatPassArmed pass. Most
                        // other scoring commands reset it to 0.
                        config[6] = 0;
                        continue;
                    case 21:
                        if (switch13Armed) {
                            switch13Armed = false;
                            repeatPassArmed = !repeatPassArmed;
                            startAnimation(9);
                            hidden = false;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    {
                                        // In modes 0 and 10 config[21] picks the award: 4 pays
                                        // 500,000 and stops channel 0; 1 awards special 14 after a
                                        // drop-target clear; 0 pays the growing counters2[5];
                                        // other values give nothing.
                                        if (config[21] == 4) {
                                            addScore(500000L, false, true);
                                            buildNumberMessage(PLUS, 500000L, true, false);
                                            config[21] = 0;
                                            stopAnimation(0);
                                            break;
                                        }
                                        int indicator;
                                        int state;
                                        if (config[21] == 1) {
                                            resetDropTargets();
                                            byte[] target;
                                            int pos;
                                            if (config[34] == 15) {
                                                target = config;
                                                pos = 42;
                                            } else {
                                                config[42] = config[34];
                                                target = config;
                                                pos = 34;
                                            }
                                            target[pos] = 14;
                                            sendText(texts[49], -1, true, OPEN_BRACKET);
                                            // indicator and state are set only on the two paths
                                            // that reach setLamp below: (54, 3) here, and
                                            // (54, 4) when config[34] is 0 after a normal award.
                                            indicator = 54;
                                            state = 3;
                                        } else {
                                            if (config[21] != 0) {
                                                break;
                                            }
                                            addScore((long) counters2[5], false, true);
                                            config[29]++;
                                            sendMessage(1, texts[97], config[29], true, 0, null, counters2[5], true, true, OPEN_BRACE);
                                            counters2[5] += 100000;
                                            if (config[22] == 0) {
                                                for (int light = 0; light < 3; light++) {
                                                    setLamp(31 + light, 1);
                                                }
                                            }
                                            if (config[22] >= 3) {
                                                break;
                                            }
                                            // config[22] lights lamps 31 to 33 one per award; the
                                            // third lights lamp 54, raises the jackpot factor and
                                            // arms jackpotReady.
                                            setLamp(31 + config[22], 0);
                                            config[22]++;
                                            if (config[22] == 3) {
                                                setLamp(54, 0);
                                                if (config[33] < 4) {
                                                    config[33]++;
                                                }
                                                jackpotReady = true;
                                                config[22] = 0;
                                                sendText(texts[147], -1, false, OPEN_BRACE);
                                                break;
                                            }
                                            postEffect(config[22], 90, 16777215);
                                            if (config[34] != 0) {
                                                break;
                                            }
                                            indicator = 54;
                                            state = 4;
                                        }
                                        setLamp(indicator, state);
                                        break;
                                    }
                                case 1:
                                    sendText(texts[102], 565000, true, CLOSE_BRACE);
                                    addScore(565000L, false, true);
                                    break;
                                case 3:
                                    addScore(1000000L, false, true);
                                    postEffect(2, 66, 16777215);
                                    beginMessage(true, OPEN_BRACKET);
                                    sendNumberMessage(0, texts[54], -1L, false);
                                    pushMessage();
                                    finishPending = true;
                                    break;
                                case 4:
                                    addTime(1000000, 0);
                                    break;
                                case 8:
                                    handleMultiballHit(true);
                                    break;
                                case 9:
                                    awardTimeBonus(counters2[5], 0, false);
                                    buildMessage(counters2[5], config[56], true, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    case 22:
                        // Commands 22 and 23 are the two ends of a loop. 22 then 23 is a pass one
                        // way through entryArmed; 23 then 22 the other way through exitArmed. A
                        // second 22 with nothing else armed cancels entryArmed.
                        if (entryArmed) {
                            entryArmed = false;
                            continue;
                        }
                        if (!exitArmed) {
                            entryArmed = true;
                            switch13Armed = false;
                            continue;
                        }
                        if (exitArmed) {
                            exitArmed = false;
                            // A 23-then-22 pass pays 225000 with the bonus level in modes 0 and
                            // 10, counting a round first if no special is pending, and in mode 9
                            // it also records clocks[3].
                            if (counters2[0] != 0 && counters2[0] != 10) {
                                if (counters2[0] == 9) {
                                    addScore(225000L, true, true);
                                    clocks[3] = 225000L;
                                }
                            } else {
                                if (config[27] == 0) {
                                    showRound(true);
                                }
                                addScore(225000L, true, true);
                            }
                            // repeatPassArmed, set by command 21, makes this pass a repeat pass. In
                            // modes 0 and 10, config[6] grows and pays 100000 times the new count,
                            // so a third pass pays 300000. The int product fits because config[6]
                            // is a byte. config[5] counts these passes in every mode.
                            if (repeatPassArmed) {
                                repeatPassArmed = false;
                                if (counters2[0] == 0 || counters2[0] == 10) {
                                    config[6]++;
                                    setSlotsEnabled(true);
                                    if (config[6] == 1) {
                                        // The first pass uses a fixed message. Later passes build
                                        // the amount, LETTER_X and the count in messageLines[3].
                                        sendMessage(1, texts[69], -1, false, 0, null, 100000L, true, true, OPEN_BRACKET);
                                    } else {
                                        beginMessage(true, OPEN_BRACKET);
                                        sendNumberMessage(1, texts[70], -1L, false);
                                        appendBytes(messageLines[3], NEWLINE);
                                        appendBytes(messageLines[3], TAG_C);
                                        appendBytes(messageLines[3], TAG_0);
                                        appendNumber(messageLines[3], 100000L, false);
                                        appendBytes(messageLines[3], LETTER_X);
                                        appendNumber(messageLines[3], config[6], false);
                                        pushMessage();
                                    }
                                    addScore((long) (100000 * config[6]), false, true);
                                }
                                config[5]++;
                            }
                        }
                        continue;
                    case 23:
                        if (entryArmed) {
                            entryArmed = false;
                            // A 22-then-23 pass: in modes 0 and 10 it counts a round, or collects
                            // special 17 or 18.
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    if (config[27] == 0) {
                                        showRound(false);
                                        continue;
                                    }
                                    // Collecting special 17 unlocks item 6, brings back the
                                    // stashed special, restarts the round count and allows one
                                    // more round per set, up to 6.
                                    if (config[27] == 17) {
                                        tryUnlock(true);
                                        setSlotsEnabled(true);
                                        unlockItem(6);
                                        config[27] = config[28];
                                        config[28] = 0;
                                        setLamp(55, config[27] != 0 ? 3 : 1);
                                        config[39] = 0;
                                        if (config[40] < 6) {
                                            config[40]++;
                                        }
                                        updateBonusLights();
                                        continue;
                                    }
                                    if (config[27] == 18) {
                                        resetCombo();
                                        config[27] = config[28];
                                        config[28] = 0;
                                        setLamp(55, config[27] != 0 ? 3 : 1);
                                    }
                                    continue;
                                case 1:
                                    sendText(texts[103], 975000, true, CLOSE_BRACE);
                                    addScore(975000L, false, true);
                                    continue;
                                case 3:
                                    {
                                        sendText(texts[49], -1, true, OPEN_BRACKET);
                                        byte[] target;
                                        int pos;
                                        if (config[34] == 15) {
                                            target = config;
                                            pos = 42;
                                        } else {
                                            config[42] = config[34];
                                            target = config;
                                            pos = 34;
                                        }
                                        target[pos] = 14;
                                        finishPending = true;
                                        continue;
                                    }
                                case 4:
                                    setLamp(55, 1);
                                    addTime(1500000, 3);
                                    continue;
                                case 8:
                                    handleMultiballHit(true);
                                    continue;
                                case 9:
                                    addScore((long) counters2[10], false, true);
                                    buildMessage(counters2[10], config[56], true, true);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        // Without a pending entry, 23 toggles exitArmed; arming it pays 25060
                        // through the shared payout.
                        exitArmed = !exitArmed;
                        if (exitArmed) {
                            scoreAmount = 25060L;
                            break award;
                        }
                        continue;
                    case 26:
                        // Saucer. In modes 0 and 10 the special in config[14] decides the result;
                        // in other modes the mode does.
                        switch (counters2[0]) {
                            case 0:
                            case 10:
                                switch (config[14]) {
                                    case 0:
                                        // No special: each hit counts config[15] and pays 27000 to
                                        // the score and 32000 to the pool; the third hit lights
                                        // special 19.
                                        showPopup(82, 80, 82, 80, -1, (byte) 0);
                                        config[15]++;
                                        addScore(32000L, true, false);
                                        addScore(27000L, true, true);
                                        if (config[15] < 3) {
                                            if (!mysteryLetters[6]) {
                                                lightMysteryLetter(6);
                                            } else {
                                                beginMessage(true, OPEN_BRACE);
                                                // Shows the hits still needed, 3 - config[15], with
                                                // texts[111] when one remains and texts[112]
                                                // otherwise.
                                                sendNumberMessage(0, texts[3 - config[15] == 1 ? 111 : 112], 3 - config[15], true);
                                                pushMessage();
                                            }
                                        } else {
                                            startShake(2, 2, 150, 0);
                                            postEffect(1, 66, 16777215);
                                            sendText(texts[110], -1, true, OPEN_BRACKET);
                                            config[14] = 19;
                                            setLamp(37, 3);
                                        }
                                        startFade(82, 80, (byte) 1);
                                        break;
                                    case 7:
                                        tryUnlock(true);
                                        showPopup(82, 80, 82, 80, 9, (byte) 0);
                                        resetMarks();
                                        config[9] = 4;
                                        break;
                                    case 8:
                                        resetMarks();
                                        startBallSave(-1);
                                        showPopup(82, 80, 82, 80, 9, (byte) 0);
                                        setSession(true, true);
                                        break;
                                    case 19:
                                        // Special 19 starts timed mode 5 for 30 seconds with every
                                        // target lamp blinking.
                                        config[15] = 0;
                                        showPopup(82, 80, 82, 80, 3, (byte) 0);
                                        tryUnlock(true);
                                        sendText(texts[140], -1, true, null);
                                        resetMarks();
                                        saveState(false);
                                        resetAnimations();
                                        if (sessionActive) {
                                            setLamp(8, 0);
                                        }
                                        startAnimation(13);
                                        hidden = true;
                                        setAllTargetLamps(3);
                                        sendText(texts[113], -1, false, PIPE);
                                        sendText(texts[114], -1, false, PIPE);
                                        startFade(82, 80, (byte) 1);
                                        startTimedMode((byte) 5, 13, 30000, true);
                                        setState(13);
                                        break;
                                    default:
                                        break;
                                }
                                restartHudCycle();
                                config[6] = 0;
                                continue;
                            case 3:
                                showPopup(82, 80, 82, 80, 9, (byte) 1);
                                // In mode 3 a later round starts a session; otherwise 1,500,000
                                // goes to the pool.
                                if (!sessionActive && config[48] > 0) {
                                    setSession(false, true);
                                } else {
                                    sendMessage(1, texts[107], -1, false, 0, null, 1500000L, true, true, OPEN_BRACKET);
                                    addScore(1500000L, false, false);
                                }
                                startFade(82, 80, (byte) 1);
                                finishPending = true;
                                continue;
                            case 4:
                                showPopup(82, 80, 82, 80, -1, (byte) 1);
                                setLamp(37, 6);
                                sendText(texts[90], -1, true, OPEN_BRACKET);
                                startFade(82, 80, (byte) 1);
                                continue;
                            case 5:
                                showPopup(82, 80, 82, 80, 9, (byte) 1);
                                sendText(texts[115], -1, true, null);
                                postEffect(2, 66, 16777215);
                                startFade(82, 80, (byte) 1);
                                continue;
                            case 8:
                                handleMultiballHit(false);
                                continue;
                            case 9:
                                addScore(27000L, false, true);
                                sendMessage(0, texts[59], -1, false, 0, null, 27000L, true, true, OPEN_BRACKET);
                                showPopup(82, 80, 82, 80, -1, (byte) 0);
                                continue;
                            default:
                                continue;
                        }
                    case 27:
                        if (counters2[0] != 1 && counters2[0] != 3) {
                            if (counters2[0] == 9) {
                                addScore(15000L, false, true);
                                sendMessage(0, texts[71], -1, false, 0, null, 15000 * config[56], true, true, OPEN_BRACE);
                                showPopup(50, 60, 50, 60, -1, (byte) 0);
                                startFade(50, 60, (byte) 1);
                                continue;
                            }
                            if (counters2[0] == 4) {
                                showPopup(50, 60, 50, 60, -1, (byte) 0);
                                sendText(texts[90], -1, true, OPEN_BRACKET);
                                startFade(50, 60, (byte) 1);
                                continue;
                            }
                            if (counters2[0] == 8) {
                                handleMultiballHit(true);
                                continue;
                            }
                            if (counters2[0] != 0 && counters2[0] != 10) {
                                continue;
                            }
                            if (config[19] == 6) {
                                tryUnlock(true);
                                // The first hit here pops config[19] from config[44]. The hit that
                                // brings config[2] to 2 keeps config[19] at 6 and sets multiballReady.
                                // The next hit with multiballReady set enters mode 1.
                                if (!multiballReady) {
                                    config[2]++;
                                    showPopup(-1, -1, 50, 60, 9, (byte) 3);
                                    config[8] = -1;
                                    config[7] = 0;
                                    beginMessage(true, CLOSE_BRACE);
                                    sendNumberMessage(0, texts[127], -1L, false);
                                    pushMessage();
                                    addScore(250000L, false, true);
                                    if (config[2] == 2) {
                                        setLamp(38, 3);
                                        multiballReady = true;
                                        sendText(texts[128], -1, true, OPEN_BRACKET);
                                    } else {
                                        config[19] = config[44];
                                        config[44] = 0;
                                        setLamp(38, config[19] != 0 ? 3 : 1);
                                    }
                                } else {
                                    config[19] = config[44];
                                    config[44] = 0;
                                    setLamp(38, config[19] != 0 ? 3 : 1);
                                    showPopup(50, 60, 50, 60, -1, (byte) 0);
                                    multiballReady = false;
                                    config[8] = -1;
                                    config[7] = 24;
                                    sendText(texts[160], -1, true, null);
                                    sendText(texts[161], -1, false, null);
                                    sendText(texts[162], -1, false, null);
                                    saveState(false);
                                    resetAnimations();
                                    counters2[0] = 1;
                                    gameOver = false;
                                    startAnimation(12);
                                    hidden = true;
                                }
                            } else if (config[19] == 16) {
                                tryUnlock(true);
                                showPopup(50, 60, 50, 60, 9, (byte) 0);
                                config[19] = config[44];
                                config[44] = 0;
                                setLamp(38, config[19] != 0 ? 3 : 1);
                                counters2[0] = 3;
                                addScore(250000L, false, true);
                                sendText(texts[163], -1, true, null);
                                sendText(texts[144], -1, false, PIPE);
                                sendText(texts[145], -1, false, PIPE);
                                startFade(50, 60, (byte) 1);
                                setState(19);
                                fastMode = false;
                                upperLaneDone = false;
                                setLamp(29, 1);
                                setLamp(30, 1);
                                saveState(false);
                                resetAnimations();
                                startAnimation(2);
                                hidden = false;
                            } else if (config[19] == 0) {
                                // Plain hits count config[20]: up to three pay 15000 times the
                                // count, later ones 1,000,000 times the count beyond three, so the
                                // fifth hit pays 2,000,000.
                                config[20]++;
                                showPopup(50, 60, 50, 60, 9, (byte) 0);
                                int hint;
                                if (config[20] <= 3) {
                                    if (mysteryLetters[4]) {
                                        sendMessage(1, texts[71], config[20], true, 0, null, 15000 * config[20], true, true, OPEN_BRACKET);
                                    } else {
                                        hint = 4;
                                        lightMysteryLetter(hint);
                                    }
                                } else if (mysteryLetters[4]) {
                                    sendMessage(-1, texts[139], -1, false, 0, null, (config[20] - 3) * 1000000, true, true, OPEN_BRACKET);
                                } else {
                                    hint = 4;
                                    lightMysteryLetter(hint);
                                }
                                startFade(50, 60, (byte) 1);
                                int base;
                                int factor;
                                if (config[20] <= 3) {
                                    base = 15000;
                                    factor = config[20];
                                } else {
                                    base = config[20] - 3;
                                    factor = 1000000;
                                }
                                addScore((long) (base * factor), false, true);
                            }
                            config[6] = 0;
                            restartHudCycle();
                        }
                        continue;
                    case 29:
                        drainBlocked = false;
                        if (counters2[0] != 1) {
                            // Outside multiball, a fire-key release (keyStates[5] below 0)
                            // launches with the plunger power counters[7] and restarts the launch
                            // clock counters2[14].
                            if (!timerStarted) {
                                timerRunning = true;
                                timerStart = 0L;
                                timerStarted = true;
                            }
                            if (keyStates[5] < 0) {
                                updateVector(slot, 0, -counters[7], true);
                                counters2[14] = 0;
                                // launchScored limits the 50000 to the first such push.
                                if (!launchScored) {
                                    addScore(50000L, false, true);
                                    launchScored = true;
                                }
                                if (slotTimers[2] == -1 && !ballSaveUsed) {
                                    startBallSave(16);
                                }
                                // With no balls left in config[4] and active clear, the launch
                                // enters mode 8 with channel 0 and lamp 55 lit.
                                if (config[4] == 0 && !active) {
                                    counters2[0] = 8;
                                    setLamp(55, 3);
                                    startAnimation(0);
                                    hidden = false;
                                }
                            }
                            continue;
                        }
                        // In mode 1 this command only clears the slot, and only when its
                        // actorMode is not negative and flags[7] is clear.
                        if (actorMode[slot] >= 0 && !flags[7]) {
                            launchBall(slot);
                        }
                        continue;
                    case 31:
                        switch (counters2[0]) {
                            case 0:
                            case 8:
                            case 10:
                                // bonusDue stops further progress once config[12] reaches 4.
                                // restartHudCycle and the config[6] reset below still run.
                                if (!bonusDue) {
                                    setLamp(45, 2);
                                    if (animActive[17]) {
                                        stopAnimation(17);
                                    }
                                    addScore(31340L, true, true);
                                    addScore(20000L, true, false);
                                    setSlotsEnabled(true);
                                    // Each track hit raises config[12] by one until the fourth,
                                    // which sets bonusDue and, in mode 8, returns to mode 0.
                                    if (config[12] < 3) {
                                        config[12]++;
                                    } else {
                                        config[12] = 4;
                                        if (counters2[0] == 8) {
                                            counters2[0] = 0;
                                            if (config[21] == 0) {
                                                stopAnimation(0);
                                            }
                                            if (config[27] == 0) {
                                                setLamp(55, 1);
                                            }
                                        }
                                        bonusDue = true;
                                        setLamp(45, 0);
                                    }
                                    setTrack(config[12], 0);
                                }
                                restartHudCycle();
                                config[6] = 0;
                                continue;
                            case 1:
                                setTrack(4, 2);
                                addScore(45020L, false, true);
                                continue;
                            case 9:
                                awardTimeBonus(31340, 20000, true);
                                setTrack(4, 2);
                                sendCounter();
                                continue;
                            default:
                                continue;
                        }
                    case 32:
                        setMode((byte) 1);
                        continue;
                    case 33:
                        setMode((byte) 0);
                        continue;
                    case 34:
                    case 35:
                        // A lane taken in the matching lane mode config[1] (34 with 0, 35 with 1)
                        // resets the lanes, pays 25120 outside modes 1 and 4, and kicks the ball
                        // up at -14336; a mismatch starts channel 12 with gameOver set.
                        if (cmd == 34 && config[1] == 0 || cmd == 35 && config[1] == 1) {
                            config[1] = 2;
                            if (counters2[0] != 1 && counters2[0] != 4) {
                                addScore(25120L, true, true);
                            }
                            setLamp(16, 1);
                            setLamp(17, 1);
                            updateVector(slot, 0, -14336, true);
                        } else {
                            gameOver = true;
                            startAnimation(12);
                            hidden = false;
                        }
                        config[6] = 0;
                        continue;
                    case 36:
                        // 36 arms switch36Armed and 37 consumes it, so a 37 without a preceding 36 does
                        // nothing. 36 also clears firstClear.
                        switch36Armed = true;
                        if (counters2[0] != 1 && counters2[0] != 4) {
                            addScore(12360L, true, true);
                        }
                        firstClear = false;
                        config[6] = 0;
                        continue;
                    case 37:
                        if (switch36Armed) {
                            switch36Armed = false;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    if (config[23] == 5) {
                                        addScore(1000000L, false, true);
                                        beginMessage(true, CLOSE_BRACE);
                                        sendNumberMessage(0, texts[54], -1L, false);
                                        pushMessage();
                                        config[23] = 0;
                                        stopAnimation(1);
                                        break;
                                    }
                                    if (config[23] == 1) {
                                        // The drop-target level config[13] climbs to 3 and pays
                                        // 1,000,000, then 2,000,000, then 5,000,000 for each later
                                        // clear.
                                        if (config[13] <= 2) {
                                            config[13]++;
                                        }
                                        resetDropTargets();
                                        for (int lamp = 0; lamp <= config[13] - 1; lamp++) {
                                            setLamp(34 + lamp, 0);
                                        }
                                        beginMessage(true, OPEN_BRACKET);
                                        sendNumberMessage(0, texts[54 + (config[13] - 1)], -1L, false);
                                        pushMessage();
                                        addScore(config[13] < 3 ? config[13] * 1000000 : 5000000L, false, true);
                                        break;
                                    }
                                    if (config[23] == 0) {
                                        addScore((long) counters2[6], false, true);
                                        config[30]++;
                                        sendMessage(1, texts[98], config[30], true, 0, null, counters2[6], true, true, OPEN_BRACE);
                                        counters2[6] += 100000;
                                    }
                                    break;
                                case 1:
                                    addScore(725000L, false, true);
                                    sendMessage(1, texts[58], -1, false, 0, null, 725000L, true, true, null);
                                    break;
                                case 3:
                                    addScore(2000000L, false, true);
                                    postEffect(2, 66, 16777215);
                                    beginMessage(true, OPEN_BRACKET);
                                    sendNumberMessage(0, texts[55], -1L, false);
                                    pushMessage();
                                    finishPending = true;
                                    break;
                                case 4:
                                    stopAnimation(1);
                                    addTime(1250000, 1);
                                    break;
                                case 8:
                                    handleMultiballHit(true);
                                    break;
                                case 9:
                                    awardTimeBonus(counters2[6], 0, false);
                                    buildMessage(counters2[6], config[56], true, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    case 38:
                    case 39:
                    case 40:
                        {
                            // Commands 38 to 40 are drop targets 0 to 2; each hit toggles its flag
                            // and lamp.
                            int bank = cmd - 38;
                            if (counters2[0] == 5) {
                                addBonus(250000);
                                scoreAmount = 400000L;
                                break award;
                            }
                            dropTargets[bank] = !dropTargets[bank];
                            setLamp(46 + bank, dropTargets[bank] ? 0 : 1);
                            // Lowering a target outside mode 4 drops the armed state of both
                            // target channels.
                            if (!dropTargets[bank] && counters2[0] != 4) {
                                if (config[21] == 1) {
                                    stopAnimation(0);
                                    stopAnimation(1);
                                }
                                byte[] values = config;
                                config[23] = 0;
                                values[21] = 0;
                            }
                            addScore(counters2[0] == 1 ? 125600L : 25880L, counters2[0] != 1, true);
                            // With all three up, modes 0, 8 and 10 unlock item 0 and arm both
                            // channels, adding 3,000,000 while firstClear holds.
                            if (dropTargets[0] && dropTargets[1] && dropTargets[2]) {
                                switch (counters2[0]) {
                                    case 0:
                                    case 8:
                                    case 10:
                                        {
                                            if (firstClear) {
                                                beginMessage(true, null);
                                                sendNumberMessage(1, texts[62], -1L, false);
                                                pushMessage();
                                                addScore(3000000L, false, true);
                                            }
                                            unlockItem(0);
                                            byte[] values = config;
                                            config[23] = 1;
                                            values[21] = 1;
                                            if (counters2[0] == 0 || counters2[0] == 10) {
                                                startAnimation(0);
                                                hidden = false;
                                                startAnimation(1);
                                                hidden = false;
                                            }
                                            addScore(500000L, false, true);
                                            break;
                                        }
                                    case 1:
                                        sendText(texts[58], -1, true, OPEN_BRACE);
                                        buildNumberMessage(PLUS, 2000000L, false, true);
                                        addScore(2000000L, false, true);
                                        startAnimation(3);
                                        hidden = false;
                                        break;
                                    case 9:
                                        for (int target = 0; target < 3; target++) {
                                            dropTargets[target] = false;
                                            setLamp(46 + target, 1);
                                        }
                                        beginMessage(true, null);
                                        sendNumberMessage(0, texts[58], -1L, false);
                                        pushMessage();
                                        buildNumberMessage(PLUS, 2000000 * config[56], false, true);
                                        awardTimeBonus(2000000, 0, false);
                                        startAnimation(3);
                                        hidden = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            firstClear = false;
                            config[6] = 0;
                            restartHudCycle();
                            continue;
                        }
                    case 41:
                        switch41Armed = true;
                        if (counters2[0] != 3) {
                            startAnimation(8);
                            hidden = false;
                        }
                        config[6] = 0;
                        restartHudCycle();
                        continue;
                    case 42:
                        // 41 arms switch41Armed and 42 consumes it.
                        if (switch41Armed) {
                            switch41Armed = false;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    if (config[19] == 6) {
                                        sendText(texts[74], -1, false, null);
                                        break;
                                    }
                                    // config[11] lights letters 0 to 2 through lightMoonLetter, with
                                    // lamps from 41 up. At 3, indicator 40 goes to state 3, and
                                    // further hits call completeMoon.
                                    if (config[11] < 3) {
                                        lightMoonLetter(config[11]);
                                        config[11]++;
                                        for (int lamp = 0; lamp < config[11]; lamp++) {
                                            setLamp(41 + lamp, 0);
                                        }
                                        addScore(25000L, true, true);
                                        if (config[11] == 3) {
                                            setLamp(40, 3);
                                        }
                                    } else {
                                        completeMoon();
                                    }
                                    restartHudCycle();
                                    break;
                                case 1:
                                    sendText(texts[104], 226300, true, CLOSE_BRACE);
                                    addScore(226300L, false, true);
                                    break;
                                case 8:
                                    handleMultiballHit(true);
                                    break;
                                case 9:
                                    awardTimeBonus(25000, 0, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    case 43:
                    case 44:
                    case 45:
                        {
                            int target = cmd - 43;
                            if (counters2[0] == 5) {
                                bonusAmount = 400000;
                                break;
                            }
                            if (counters2[0] != 4) {
                                if (!standups[target]) {
                                    standups[target] = true;
                                    setLamp(26 + target, 0);
                                    addScore(counters2[0] == 1 ? 25120L : 17820L, counters2[0] != 1, true);
                                    switch (counters2[0]) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            addScore(17820L, true, false);
                                            lightMysteryLetter(0 + target);
                                            config[6] = 0;
                                            break;
                                        case 1:
                                            tickCounters(target);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (standups[0] && standups[1] && standups[2]) {
                                    if (counters2[0] != 0 && counters2[0] != 10 || config[24] == 9) {
                                        if (counters2[0] == 1) {
                                            sendMessage(1, texts[58], -1, false, 0, null, 1000000L, true, true, null);
                                            addScore(1000000L, false, true);
                                            if (!animActive[12] && !animActive[3] && !animActive[11]) {
                                                startAnimation(15);
                                                hidden = false;
                                            }
                                        } else if (counters2[0] == 9) {
                                            resetStandups();
                                            setSlotsEnabled(true);
                                            postEffect(1, 66, 16777215);
                                            addScore(1000000L, false, true);
                                        }
                                    } else {
                                        config[24] = 9;
                                        awardBonus();
                                        setLamp(39, 3);
                                    }
                                }
                                restartHudCycle();
                            }
                            continue;
                        }
                    case 47:
                        // Lock hole, in modes 0 and 10 only. The first hit opens the lock; a later
                        // hit locks the ball, removes it and starts channel 4, whose end releases
                        // two balls through startMultiball.
                        if (counters2[0] != 0 && counters2[0] != 10) {
                            continue;
                        }
                        if (counters2[0] == 10) {
                            endTimedMode(true);
                        }
                        if (config[37] < 1) {
                            resetLamps();
                            setSlotsEnabled(true);
                            beginMessage(false, CLOSE_BRACE);
                            sendNumberMessage(0, texts[127], -1L, false);
                            pushMessage();
                            setSlotsEnabled(false);
                            beginMessage(false, PIPE);
                            sendNumberMessage(-1, texts[164], -1L, false);
                            pushMessage();
                            showPopup(50, 60, 61, 37, -2, (byte) 1);
                            startBallSave(-1);
                            setTrack(4, 1);
                            startAnimation(16);
                            hidden = false;
                            config[37]++;
                            continue;
                        }
                        config[37] = 0;
                        ballSaveActive = true;
                        setTrack(4, 1);
                        setLamp(8, 1);
                        saveState(false);
                        resetAnimations();
                        markForRemoval(slot);
                        removeMarkedActors();
                        config[8] = -1;
                        config[7] = 24;
                        startAnimation(4);
                        hidden = true;
                        setState(16);
                        continue;
                    case 48:
                        // The ramp catch slows the ball to a fiftieth of its speed.
                        actorSpeed[slot] /= 50;
                        updateVelocity(slot);
                        switch (counters2[0]) {
                            case 0:
                            case 10:
                                {
                                    byte[] values;
                                    // With no special pending, the ramp pays counters2[9] to the
                                    // pool and counters2[8] to the score, both growing by 20000.
                                    // With jackpotReady it opens the jackpot path instead, and
                                    // config[35] at 1 makes tile 10 keep the ball on layer 0.
                                    if (config[34] != 14 && config[34] != 15) {
                                        if (config[34] == 0) {
                                            addScore((long) counters2[9], false, false);
                                            addScore((long) counters2[8], true, true);
                                            if (!jackpotReady) {
                                                playSound(10, 1);
                                                slotElapsed[16] = 0;
                                                slotTimers[16] = 150;
                                                sendMessage(1, texts[63], -1, false, 0, null, counters2[9], true, true, OPEN_BRACKET);
                                                setLamp(54, 6);
                                                // Channel 14 starts unless both animActive[0] and
                                                // animActive[9] are set.
                                                if (!animActive[0] || !animActive[9]) {
                                                    startAnimation(14);
                                                    hidden = false;
                                                }
                                                counters2[8] += 20000;
                                                counters2[9] += 20000;
                                            } else {
                                                for (int lamp = 0; lamp < 3; lamp++) {
                                                    setLamp(31 + lamp, 1);
                                                }
                                                startAnimation(9);
                                                hidden = false;
                                                values = config;
                                                values[35] = 1;
                                                setLamp(54, 6);
                                            }
                                        }
                                    } else {
                                        values = config;
                                        values[35] = 1;
                                        setLamp(54, 6);
                                    }
                                    restartHudCycle();
                                    break;
                                }
                            case 5:
                                sendText(texts[116], -1, true, OPEN_BRACE);
                                postEffect(1, 66, 16777215);
                                break;
                            case 9:
                                awardTimeBonus(60000, 60000, false);
                                break;
                            default:
                                break;
                        }
                        // Command 48 cancels any half-finished 22/23 sequence and the repeatPassArmed
                        // pass, and resets config[6].
                        repeatPassArmed = false;
                        config[6] = 0;
                        exitArmed = false;
                        entryArmed = false;
                        continue;
                    case 51:
                        switch (counters2[0]) {
                            case 0:
                            case 10:
                                // Scoop. config[24] picks a collect (10), a multiplier collect (9)
                                // or lane counting (0).
                                if (config[24] == 10) {
                                    addScore(50000L, false, false);
                                    beginMessage(true, CLOSE_BRACE);
                                    sendNumberMessage(0, texts[63], 50000L, false);
                                    pushMessage();
                                    config[24] = config[45];
                                    config[45] = 0;
                                    setLamp(39, config[24] == 0 && config[25] != 3 ? 1 : 3);
                                } else if (config[24] == 9) {
                                    resetStandups();
                                    config[24] = config[45];
                                    config[45] = 0;
                                    setLamp(39, config[24] == 0 && config[25] != 3 ? 1 : 3);
                                    if (!multiplierMaxed) {
                                        // The pool is multiplied by counters2[12] until the
                                        // multiplier has reached 8; after that each collect adds
                                        // 1,000,000 to the pool.
                                        counters2[11] *= counters2[12];
                                        if (counters2[12] == 8) {
                                            multiplierMaxed = true;
                                        }
                                        beginMessage(true, null);
                                        sendNumberMessage(0, texts[64], counters2[12], false);
                                        pushMessage();
                                    } else {
                                        addScore(1000000L, false, false);
                                        beginMessage(true, null);
                                        sendNumberMessage(0, texts[63], -1L, false);
                                        pushMessage();
                                        buildNumberMessage(null, 1000000L, false, true);
                                    }
                                    int lamp;
                                    if (counters2[12] == 8) {
                                        setLamp(18, 0);
                                        setLamp(19, 0);
                                        lamp = 20;
                                    } else {
                                        lamp = counters2[12] == 4 ? 19 : 18;
                                    }
                                    setLamp(lamp, 0);
                                    canSkip = true;
                                    playSound(9, 1);
                                } else if (config[24] == 0) {
                                    // Counting hits: config[32] grows and pays 75000 times the new
                                    // count, so the third pays 225000; when config[25] reaches
                                    // config[26] the lane mode 4 starts.
                                    config[32]++;
                                    addScore(75000L, true, false);
                                    addScore((long) (75000 * config[32]), true, true);
                                    config[25]++;
                                    if (config[25] < config[26]) {
                                        playSound(9, 1);
                                        sendMessage(-1, texts[120], config[32], true, 0, null, 75000 * config[32], true, true, OPEN_BRACE);
                                        if (config[26] - config[25] > 1) {
                                            beginMessage(false, null);
                                            sendNumberMessage(0, texts[config[26] - config[25] > 1 ? 50 : 51], config[26] - config[25], true);
                                            appendBytes(messageLines[3], NEWLINE);
                                            appendBytes(messageLines[3], texts[53]);
                                            pushMessage();
                                        } else {
                                            sendText(texts[121], -1, false, null);
                                            setLamp(39, 3);
                                        }
                                    } else {
                                        tryUnlock(true);
                                        config[8] = -1;
                                        config[7] = 6;
                                        config[25] = 0;
                                        if (config[47] < 5) {
                                            config[26]++;
                                            config[47]++;
                                        }
                                        setLamp(39, 1);
                                        sendText(texts[108], -1, true, null);
                                        // The timer gets 1000 extra when done[1] is clear:
                                        // 31000 instead of 30000.
                                        startTimedMode((byte) 4, 11, 30000 + (done[1] ? 0 : 1000), true);
                                        unlockItem(1);
                                        sendText(texts[89], -1, false, PIPE);
                                        startFade(actorX[0] + 32 >> 6, actorY[0] + 32 >> 6, (byte) 1);
                                        startBallSave(-1);
                                        saveState(false);
                                        resetAnimations();
                                        if (sessionActive) {
                                            setLamp(8, 0);
                                        }
                                        startAnimation(0);
                                        hidden = true;
                                        startAnimation(1);
                                        hidden = true;
                                        setLamp(55, 3);
                                        setLamp(39, 3);
                                        for (int lane = 0; lane < 4; lane++) {
                                            laneFlags[lane] = false;
                                        }
                                        config[25] = 4;
                                        counters2[7] = 0;
                                    }
                                }
                                restartHudCycle();
                                config[6] = 0;
                                continue;
                            case 1:
                                {
                                    // In multiball each hit lights one GOLD letter; the fourth
                                    // doubles the pool, pays 5,000,000 and starts channel 12
                                    // unless channel 3 or 11 is running.
                                    config[46]++;
                                    if (config[46] < 4) {
                                        addScore(150000L, false, true);
                                        lightGoldLetter(config[46]);
                                        if (!animActive[3] && !animActive[11]) {
                                            startAnimation(13);
                                            hidden = false;
                                        }
                                        continue;
                                    }
                                    clearGoldLetters();
                                    int[] counters = counters2;
                                    int current = counters[11];
                                    counters[11] = current + current;
                                    beginMessage(true, null);
                                    sendNumberMessage(0, texts[94], -1L, false);
                                    pushMessage();
                                    sendText(texts[101], -1, false, OPEN_BRACKET);
                                    if (!animActive[3] && !animActive[11]) {
                                        gameOver = true;
                                        startAnimation(12);
                                        hidden = false;
                                    }
                                    playSound(9, 1);
                                    addScore(5000000L, false, true);
                                    continue;
                                }
                            case 3:
                                addScore(3000000L, false, true);
                                postEffect(2, 66, 16777215);
                                beginMessage(true, OPEN_BRACKET);
                                sendNumberMessage(0, texts[57], -1L, false);
                                pushMessage();
                                finishPending = true;
                                continue;
                            case 4:
                                setLamp(39, 1);
                                addTime(2000000, 2);
                                continue;
                            case 5:
                                sendText(texts[116], -1, true, OPEN_BRACE);
                                postEffect(1, 66, 16777215);
                                continue;
                            case 8:
                                handleMultiballHit(true);
                                continue;
                            case 9:
                                addScore(75000L, true, false);
                                addScore((long) (75000 * config[32]), true, true);
                                buildMessage(75000, config[56], true, true);
                                clocks[3] = 75000 * config[32];
                                continue;
                            default:
                                continue;
                        }
                    case 52:
                        // With drainBlocked clear: if no special is pending the pool times
                        // config[33] is paid and the pool resets to 10000, so 40000 at factor 3
                        // pays 120000; special 14 queues action 3, and special 15 starts the round
                        // sequence. The stashed special then moves up from config[42].
                        if (!drainBlocked) {
                            restartHudCycle();
                            tryUnlock(true);
                            if (config[34] == 0) {
                                showPopup(82, 80, 5, 179, -2, (byte) 3);
                                jackpotReady = false;
                                config[8] = -1;
                                config[7] = 30;
                                addScore((long) (config[33] == 1 ? counters2[11] : counters2[11] * config[33]), false, true);
                                beginMessage(true, OPEN_BRACKET);
                                sendNumberMessage(0, texts[58], -1L, false);
                                pushMessage();
                                if (config[33] == 1) {
                                    buildNumberMessage(PLUS, counters2[11], false, true);
                                } else {
                                    buildMessage(counters2[11], config[33], false, false);
                                }
                                counters2[11] = 10000;
                            } else {
                                if (config[34] != 15) {
                                    showPopup(82, 80, 5, 179, -1, (byte) 0);
                                }
                                if (config[34] == 14) {
                                    config[9] = 3;
                                } else if (config[34] == 15) {
                                    startRound(config[48]);
                                }
                            }
                            config[35] = 0;
                            config[34] = config[42];
                            config[42] = 0;
                            if (config[34] != 0) {
                                setLamp(54, 3);
                                continue;
                            }
                            if (jackpotReady) {
                                setLamp(54, 0);
                            }
                            continue;
                        }
                        showPopup(-1, -1, 7744, 10496, -1, (byte) 0);
                        continue;
                    case 57:
                    case 58:
                    case 59:
                        {
                            int indicator;
                            // Command 57 flashes lamp 57, 58 flashes lamp 56 and 59 flashes lamp
                            // 58, each for two frames.
                            if (cmd == 57) {
                                indicator = 57;
                                setLamp(indicator, 5);
                            } else if (cmd == 58) {
                                indicator = 56;
                                setLamp(indicator, 5);
                            } else if (cmd == 59) {
                                indicator = 58;
                                setLamp(indicator, 5);
                            }
                            long amount;
                            boolean multiplied;
                            boolean display;
                            switch (counters2[0]) {
                                case 0:
                                case 10:
                                    restartHudCycle();
                                    // The countdown config[38] starts at 15. Each hit in modes 0
                                    // and 10 lowers it and shows the rest; the hit at 1 resets it
                                    // to 15, pays 1,000,000 and awards special 14.
                                    if (config[38] == 1) {
                                        config[38] = 15;
                                        addScore(1000000L, false, true);
                                        setLamp(54, 3);
                                        sendText(texts[49], -1, true, null);
                                        if (config[34] == 15) {
                                            config[42] = 14;
                                            break;
                                        }
                                        config[42] = config[34];
                                        config[34] = 14;
                                        break;
                                    }
                                    config[38]--;
                                    // lineCount and counters2[3] restart on every countdown hit.
                                    lineCount = 0;
                                    counters2[3] = 0;
                                    beginMessage(true, OPEN_BRACE);
                                    sendNumberMessage(3, texts[60], config[38], true);
                                    appendBytes(messageLines[3], NEWLINE);
                                    appendBytes(messageLines[3], TAG_R);
                                    appendBytes(messageLines[3], TAG_1);
                                    appendBytes(messageLines[3], texts[61]);
                                    pushMessage();
                                    addScore(25220L, true, true);
                                    amount = 21240L;
                                    multiplied = true;
                                    display = false;
                                    addScore(amount, multiplied, display);
                                    break;
                                case 1:
                                case 8:
                                    setSlotsEnabled(true);
                                    amount = 41240L;
                                    multiplied = false;
                                    display = true;
                                    addScore(amount, multiplied, display);
                                    break;
                                case 9:
                                    addScore(25220L, true, true);
                                    addScore(21240L, true, false);
                                    clocks[3] = 25220L;
                                    sendCounter();
                                    break;
                                default:
                                    break;
                            }
                            repeatPassArmed = false;
                            config[6] = 0;
                            continue;
                        }
                    default:
                        continue;
                }
                // Reached from commands 11, 15 and 43 to 45 in mode 5, which set bonusAmount
                // before leaving the switch.
                addBonus(bonusAmount);
                scoreAmount = 250000L;
            }
            addScore(scoreAmount, true, true);
        }
        // When a mode 3 award set finishPending, finishGame runs once the queue is done.
        if (finishPending) {
            finishGame(true);
        }
        // The loop bound rereads eventCount on each pass, so entries added during processing are
        // handled before this reset.
        eventCount = 0;
    }

    /**
     * A lit shot in last-ball mode 8 starts a two-ball multiball. A ramp shot (free false) is
     * first held in the ramp hole. Channel 0 and indicator 55 stay on while config[21] or
     * config[27] still needs them.
     */
    private static void handleMultiballHit(boolean free) {
        if (!free) {
            showPopup(82, 80, 82, 80, -1, (byte) 0);
        }
        counters2[0] = 0;
        if (config[21] == 0) {
            stopAnimation(0);
        }
        if (config[27] == 0) {
            setLamp(55, 1);
        }
        postEffect(1, 66, 16777215);
        saveState(false);
        resetAnimations();
        startMultiball(5, 1);
    }

    /**
     * Ends a bonus round whose ball drained while tilted: the tilt is lifted, so the relaunched
     * ball plays at once, and the round's score factor config[56] is dropped.
     */
    private static void prepareReplay() {
        counters[29] = 0;
        flags[7] = false;
        config[56] = 0;
    }

    // Arms slot 12 for 4 seconds; when it expires updateGame sets indicator 38 to kind 4 while
    // config[19] is 0.
    private static void resetLamps() {
        setSlotTimer(12, 4);
    }

    // Redraws indicator 55 for the special 17 set: rounds 1 and 2 of a set show kinds 2 and 4, as
    // showRound sets them; otherwise it follows the special mode in config[27].
    private static void updateBonusLights() {
        if (config[39] == 1 || config[39] == 2) {
            setLamp(55, config[39] == 1 ? 2 : 4);
        } else {
            setLamp(55, config[27] != 0 ? 3 : 1);
        }
    }

    // Collects special 18: the mode 10 wizard is closed, and 5,000,000 is paid and shown.
    private static void resetCombo() {
        tryUnlock(true);
        addScore(5000000L, false, true);
        buildNumberMessage((byte[]) null, 5000000L, true, false);
    }

    static int tick;
    static byte[] packedData;
    static long savedScore;
    static String statusText;
    static boolean canRetry;
    static boolean channelRepeat = false;
    static boolean keyLocked;
    static boolean keyLockedNext;
    static boolean vibrationOn;
    static boolean roundComplete;
    static boolean resultsShown;
    static boolean lightsOn;
    static boolean menuVisible;
    static boolean dialogVisible;
    static boolean bonusActive;
    static boolean levelReady;
    static SpriteData overlaySheet;
    static SpriteData ballSheet;
    static SpriteData iconSheet;
    static SpriteData barSheet;
    static SpriteAnimator actorSprite;
    static int mapWidth;
    static int mapHeight;
    static int hitX;
    static int hitY;
    static SpriteData bigFontSheet;
    static SpriteAnimator bulletProto;
    static SpriteAnimator enemyProto;
    static SpriteAnimator pickupProto;
    static SpriteAnimator exitProto;
    static SpriteAnimator doorProto;
    static SpriteAnimator plateProto;
    static int viewY;
    static int drawStep = 1;
    static int textWidth;
    static int textHeight;
    static boolean resumed;
    static int channelLoadIndex;
    static int loadSubIndex;
    static int loadByteIndex;
    static byte gameStage;

    /**
     * Runs once per table frame after processCommands: releases waiting multiball balls, handles
     * the lock animation, channel ends, the timed-mode countdown, fired slot timers and the end of
     * multiball.
     */
    private static void updateGame() {
        int channel4Frame;
        // Releases one waiting ball when the serve is free and slot 10 is idle or fired; slot 10
        // spaces the next by 2 seconds, so two waiting balls come out 2 seconds apart.
        if(counters2[15] > 0 && config[7] == -1 && ((slotTimers[10] == -1) || (slotTimers[10] == 0))) {
            startShake(3, 3, 350, 0);
            vibrate(10, 200);
            launchBall(spawnActor());
            counters2[15]--;
            setSlotTimer(10, (counters2[15] > 0) ? 2 : -1);
        }
        // Channel 4 is the lock show: a shake and sound on frame 1, flashes and shakes on six set
        // frames, a climbing view from frame 23, and a two-ball multiball at its end.
        if(animActive[4]) {
            channel4Frame = animFrame[4];
            if(channel4Frame == 1) {
                startShake(4, 4, 700, 0);
                vibrate(10, 200);
                playSound(8, 1);
            }
            if(channel4Frame == 11 || channel4Frame == 19 || channel4Frame == 28 || channel4Frame == 37 || channel4Frame == 46 || channel4Frame == 55) {
                postEffect(1, 80, 0);
                startShake(3, 3, 500, 0);
            }
            // From position 23 onward, viewY climbs by 2 per update and is capped at 89.
            if(channel4Frame >= 23) {
                viewY += 2;
                if(viewY > 89) {
                    viewY = 89;
                }
            }
            if(animFrame[4] >= animFrames[channelOffsets[4]] - 1) {
                stopAnimation(4);
                setTrack(4, 1);
                startMultiball(5, 2);
            }
        }
        checkAnimationEnd(9, false, false);
        checkAnimationEnd(14, false, false);
        checkAnimationEnd(16, false, false);
        if(counters2[0] != 4) {
            checkAnimationEnd(12, false, false);
        }
        if(counters2[0] == 4 || counters2[0] == 9) {
            checkAnimationEnd(3, false, false);
        }else if(counters2[0] != 1) {
            checkAnimationEnd(3, true, false);
        }
        if(config[49] == 0 || config[49] == 9) {
            checkAnimationEnd(8, false, false);
        }
        // In multiball, channels 11 to 15 end here, with a flash for 11, 12 and 15.
        if(counters2[0] == 1) {
            for(int i2 = 0; i2 < 5; i2++) {
                if(11 + i2 == 12 || 11 + i2 == 15 || 11 + i2 == 11) {
                    checkAnimationEnd(11 + i2, false, true);
                }else {
                    checkAnimationEnd(11 + i2, false, false);
                }
            }
            checkAnimationEnd(3, false, true);
        }
        // In round mode 6, the end of channel 10 stops 10 and 15, moves the sequence to step 1 and
        // fires slot 9 at once.
        if(counters2[0] == 6) {
            if(animActive[10]) {
                if(animFrame[10] >= animFrames[channelOffsets[10]] - 1) {
                    stopAnimation(10);
                    stopAnimation(15);
                    config[51] = 1;
                    setSlotTimer(9, 0);
                    postEffect(1, 120, 11725558);
                }else if(animFrame[10] == animFrames[channelOffsets[10]] - 2) {
                    postEffect(1, 66, 16777215);
                }
            }
        }
        if(config[49] != 0) {
            // Each time timerDeadline falls below the threshold, the warning shows and the
            // threshold drops by a second, for example 5000, then 4000, then 3000.
            if(timerDeadline < nextWarningTime) {
                postEffect(1, 66, 14697508);
                nextWarningTime -= 1000L;
            }
            if(timerCommand(1, 0, 0)) {
                endTimedMode(false);
                setState(0);
                // Each timed mode has its own ending: 4 pays the lane bonus, 5 pays 5,000,000, 10
                // returns to mode 10, and 9 ends the bonus round under a tilt so only a few
                // commands pass.
                if(config[49] == 4) {
                    sendText(texts[146], -1, true, OPEN_BRACE);
                    sendMessage(-1, texts[143], -1, false, 0, (byte[]) null, counters2[7], true, false, CLOSE_BRACE);
                    endLevel();
                }else if(config[49] == 5) {
                    setAllTargetLamps(1);
                    stopAnimation(13);
                    restoreState(true);
                    postEffect(1, 66, 16777215);
                    sendText(texts[141], -1, true, OPEN_BRACE);
                    buildNumberMessage((byte[]) null, 5000000L, false, true);
                    addScore(5000000L, true, true);
                }else if(config[49] == 10) {
                    postEffect(1, 66, 16777215);
                    sendText(texts[165], -1, true, OPEN_BRACKET);
                    counters2[0] = 10;
                    tryUnlock(true);
                }else if(config[49] == 9) {
                    flags[7] = true;
                    sendText(texts[137], -1, true, CLOSE_BRACE);
                    restoreState(false);
                    stashStandups(false);
                    refreshTargetLamps();
                    checkDone();
                    saveState(false);
                    canRetry = true;
                    startAnimation(12);
                    channelRepeat = false;
                }
                config[49] = 0;
            }
        }
        if(slotTimers[2] == 0) {
            launchBall(-1);
        }
        // Slot 4 is the serve delay: in end mode 11 it ends the game, in a bonus round it starts
        // bonus mode 9, and otherwise it serves a new ball.
        if(slotTimers[4] == 0) {
            setSlotTimer(4, -1);
            if(counters2[0] == 11) {
                counters2[0] = 0;
                setState(0);
                gameStage = 33;
            }else if(inBonusRound) {
                prepareMinigame(0);
                clearGoldLetters();
                launchPending = true;
                serveBall(false);
                actorSprite.baseImage = 10;
                stopAnimation(16);
                startAnimation(3);
                channelRepeat = false;
                if(canSkip) {
                    setLamp(8, 0);
                }
                config[55] = 0;
                startTimedMode((byte) 9, 17, 20000, true);
            }else {
                serveBall(true);
            }
        }
        // Slot 9 drives the round sequence: step 0 starts channels 10 and 15, step 1 raises the
        // bonus level with a message, step 2 lights its lamp and shakes, and step 3 turns the slot
        // off.
        if(slotTimers[9] == 0) {
            if(config[51] == 0) {
                startAnimation(10);
                channelRepeat = false;
                startAnimation(15);
                channelRepeat = false;
                setSlotTimer(9, -1);
            }else if(config[51] == 1) {
                sendMessage(0, texts[46], -1, false, 0, texts[44], -1L, false, true, null);
                config[41]++;
                if(config[41] == 1) {
                    beginMessage(false, OPEN_BRACE);
                    sendNumberMessage(1, texts[186], -1L, false);
                }else {
                    beginMessage(false, OPEN_BRACE);
                    sendNumberMessage(1, texts[47], config[41], false);
                }
                pushMessage();
                setSlotTimer(9, 1);
                config[51] = 2;
            }else if(config[51] == 2) {
                // config[41] was incremented above and is at least 1 here. multiplierLamps has 5 entries,
                // so only values 1..5 index it.
                setLamp(multiplierLamps[config[41] - 1], 3);
                flags[28] = true;
                sendText(texts[132], -1, false, OPEN_BRACKET);
                startShake(2, 1, 350, 0);
                setSlotTimer(9, 4);
                config[51] = 3;
            }else if(config[51] == 3) {
                setSlotTimer(9, -1);
                clearMysteryLetters();
            }
        }
        // Slot 12 fires 4 seconds after resetLamps; lamp 38 then flashes while no phase is set.
        if(slotTimers[12] == 0) {
            if(config[19] == 0) {
                setLamp(38, 4);
            }
            setSlotTimer(12, -1);
        }
        // Slot 17 fires 2 seconds after the last sendCounter and pays the counted hits at 75000
        // each.
        if(slotTimers[17] == 0) {
            setSlotTimer(17, -1);
            beginMessage(true, OPEN_BRACKET);
            sendNumberMessage(0, texts[94], -1L, false);
            appendBytes(messageLines[3], NEWLINE);
            appendBytes(messageLines[3], TAG_C);
            appendBytes(messageLines[3], TAG_0);
            appendNumber(messageLines[3], config[55], false);
            appendBytes(messageLines[3], LETTER_X);
            appendNumber(messageLines[3], 75000L, false);
            pushMessage();
            addScore((long) (config[55] * 75000), false, true);
            config[55] = 0;
        }
        if(slotTimers[16] == 0) {
            setSlotTimer(16, -1);
        }
        // Several balls keep mode 1. With one ball left and roundComplete set, the multiball total
        // is shown, clocks[0] is added back and play returns to mode 0.
        if(actorCount > 1) {
            counters2[0] = 1;
        }else if(counters2[0] == 1 && roundComplete) {
            long previousScore = score;
            score = clocks[0] + previousScore;
            sendMessage(1, texts[65], -1, false, 0, null, (int) previousScore, true, true, null);
            resetAnimations();
            resultsShown = true;
            finishMatch();
            keyLocked = keyLockedNext;
            ballSaveUsed = true;
            counters2[0] = 0;
            roundComplete = false;
            setState(0);
        }
    }
  /**
   * Key states are cleared when the canvas is hidden so that no key stays marked as held after the
   * pause. keyStatesLive is indexed with keyStates.length, so it must be at least as long.
   */
  public final void hideNotify() {
      stopMusic();
	for(int i = 0; i < keyStates.length; i++){
		keyStates[i] = 0;
		keyStatesLive[i] = 0;
	}
   }
  public final void showNotify() {
      resumed = true;
    // During loading, a return to the foreground steps counters[6] back one, so the last load step
    // runs again.
    if(gameStage == 1 && counters[6] > 0) {
      counters[6]--;
    }
  }
    /**
     * Performs one loading step per call, chosen by counters[6], then advances counters[6] and
     * draws the progress bar. It returns 1 while steps remain and -1 once counters[6] passes 13 or
     * barSheet fails to load, so callers keep calling until they get -1.
     */
    private static int loadStep() {
        switch (counters[6]) {
            case 0:
                // Frees the previous table's images and tables before the new ones load.
                images[0] = null;
                images[1] = null;
                mapData = null;
                channelOffsets = null;
                animFrames = null;
                frameCells = null;
                animActive = null;
                savedAnimActive = null;
                animFrame = null;
                System.gc();
                loadImageResource("/p", 0, 1, 0, true, true);
                break;
            case 1:
                try {
                    loadResourceIndex("/c");
                    seekResource(0);
                    mapWidth = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    mapHeight = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    hitX = (byte) resourceStream.read();
                    hitY = (byte) resourceStream.read();
                    // Tile values are 6 bits each, packed tightly into bytes
                    int packedBytes = (mapWidth * mapHeight * 6) >> 3;
                    if ((mapWidth * mapHeight * 6) % 8 != 0) {
                        packedBytes++;
                    }
                    mapData = new byte[packedBytes];
                    int bitOffset = 0;
                    int byteIndex = 0;
                    // bitOffset is the bit offset where the next tile starts in the byte before
                    // mapData[byteIndex]. Four tiles fill three bytes, with the most significant bits
                    // first. Tile bytes are expected to hold 0..63.
                    for (int tileNo = 0; tileNo < mapWidth * mapHeight; tileNo++) {
                        int tileCode = resourceStream.read();
                        if (bitOffset != 0) {
                            mapData[byteIndex - 1] = (byte) (mapData[byteIndex - 1] | (byte) (tileCode >> (6 - bitOffset)));
                        }
                        if (bitOffset < 6) {
                            mapData[byteIndex] = (byte) (mapData[byteIndex] | (byte) (tileCode << (2 + bitOffset)));
                            byteIndex++;
                            bitOffset += 2;
                        } else {
                            bitOffset -= 6;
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
                // The animation tables come from entry 5 of "/a".
                loadResourceIndex("/a");
                seekResource(5);
                short channelStart = 0;
                short cellPos = 0;
                try {
                    // Header at index 5: the channel count (truncated to a signed byte), then the
                    // total animFrames length, then the total frameCells length.
                    channelCount = (byte) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                    int framesLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    int cellsLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    channelOffsets = new short[channelCount];
                    animFrames = new short[framesLength];
                    frameCells = new byte[cellsLength];
                    channelLoadIndex = 0;
                    // First pass: each channel's block in animFrames is its entry count
                    // followed by one slot per entry. For example, channels with 2 and 1 entries
                    // get offsets {0, 3}, and the table needs 5 shorts. updateGame relies on
                    // animFrames[channelOffsets[c]] being that count.
                    while (channelLoadIndex < channelCount) {
                        channelOffsets[channelLoadIndex] = channelStart;
                        int channelFrames = resourceStream.read();
                        animFrames[channelStart] = (short) channelFrames;
                        short nextChannelStart = (short) (channelStart + channelFrames + 1);
                        channelLoadIndex++;
                        channelStart = nextChannelStart;
                    }
                    short framePos = 0;
                    channelLoadIndex = 0;
                    // Second pass: each entry slot receives the frameCells offset of its record,
                    // and each record is a length byte followed by that many data bytes.
                    while (channelLoadIndex < channelCount) {
                        int channelFrameCount = animFrames[framePos];
                        framePos++;
                        loadSubIndex = 0;
                        while (loadSubIndex < channelFrameCount) {
                            int recordCells = resourceStream.read();
                            short[] temp = animFrames;
                            short writeFramePos = framePos;
                            framePos = (short) (writeFramePos + 1);
                            temp[writeFramePos] = cellPos;
                            frameCells[cellPos] = (byte) recordCells;
                            cellPos++;
                            loadByteIndex = 0;
                            while (loadByteIndex < recordCells) {
                                byte[] temp2 = frameCells;
                                short writeCellPos = cellPos;
                                temp2[writeCellPos] = (byte) resourceStream.read();
                                loadByteIndex++;
                                cellPos = (short) (writeCellPos + 1);
                            }
                            loadSubIndex++;
                        }
                        channelLoadIndex++;
                    }
                } catch (Exception e2) {
                }
                closeResource();
                animActive = new boolean[channelCount];
                savedAnimActive = new boolean[channelCount];
                animFrame = new byte[channelCount];
                break;
            case 6:
                break;
            case 7:
                overlaySheet = new SpriteData();
                overlaySheet.load("/a", 1, true, true);
                ballSheet = new SpriteData();
                ballSheet.load("/a", 3, true, true);
                barSheet = new SpriteData();
                // A failed barSheet ends loading at this step with -1.
                if (!barSheet.load("/a", 4, true, true)) {
                    return -1;
                }
                break;
            case 8:
                iconSheet = new SpriteData();
                iconSheet.load("/a", 2, true, true);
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
                hud.useTables(barSheet);
                hud.baseImage = 11;
                break;
            case 12:
                packedData = new byte[3];
                actorSprite = new SpriteAnimator();
                actorSprite.useTables(ballSheet);
                actorSprite.baseImage = 9;
                actorSprite.setSequence(0);
                flipperStates = new int[2];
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

    /**
     * Ends the multiball: the closing show of channel 12 plays with canRetry clear, so its end
     * starts the next mode or ends the session (checkAnimationEnd).
     */
    private static void finishMatch() {
        canRetry = false;
        startAnimation(12);
        channelRepeat = false;
    }

    /**
     * Starts the bonus round's scoring: while inBonusRound, every point is multiplied by
     * (stage + 1) * 2, with the stage capped at 5, and added to clocks[2], which starts at total.
     */
    private static void prepareMinigame(int total) {
        config[56] = (byte) ((config[48] > 4 ? 5 : config[48] + 1) * 2);
        clocks[2] = total;
    }


   static byte[] objectBytes = new byte[4];
   static boolean[] objectFlags = new boolean[4];
   static long levelTimeLimit = 0L;
   static boolean busy = false;
   static boolean barrierOpen;
   static boolean auxFlag;
   static boolean menuFlag;
   static boolean spareFlag;
   static boolean demoMode = false;
   static boolean holdFlag;
   static boolean lockFlag = false;
   static boolean muteFlag = false;
   static long shownScore;
   static int gameState;
   static int lastGameState;
   static int stateTimer = 0;
   static int timerScale = 1;
   /**
    * Tile numbers that stop a layer-0 ball in isBlocked and computePush; slideToEdge changes them
    * for a moment and puts them back.
    */
   static int blockingTile = 2;
   static int secondBlockingTile = 5;
   static boolean overlayVisible;
   static byte[][] textBuffer;
   static byte sceneType;

   private static void drawTicker(byte[] text, boolean rightSlot) {
      // The strip is dark red for scene types 3, 47, 48 and 10 to 24, black otherwise.
      graphics.setColor(sceneType != 3 && sceneType != 48 && sceneType != 47 && (sceneType < 10 || sceneType > 24)?0:6291456);
      // Right slot: x 92 to 128, text anchored right at 128. Left slot: x 2 to 95, text anchored
      // left at 2. Both use palette 4.
      if(rightSlot) {
         graphics.setClip(92, 128 - 10, 36, 10);
      } else {
         graphics.setClip(2, 128 - 10, 93, 10);
      }

      graphics.fillRect(0, 128 - 10, 128, 10);
      if(text != null) {
         if(rightSlot) {
            drawTextBytes(text, 0, 4, 128, 128 - 10, 24);
         } else {
            drawTextBytes(text, 0, 4, 2, 128 - 10, 20);
         }
      }

   }

   private static void clearHeaderPanel() {
      // The arguments are corners, so this fills x 0 to 128 and y 2 to 30.
      fillArea(0, 2, 128, 30);
   }

   private static void clearStatusBar() {
      // The status bar is the top 21 pixel rows.
      graphics.setClip(0, 0, 128, 18 + 3);
      graphics.setColor(6291456);
      graphics.fillRect(0, 0, 128, 18 + 3);
   }

   private static void fillArea(int x1, int y1, int x2, int y2) {
      int w = x2 - x1;
      int h = y2 - y1;
      graphics.setClip(x1, y1, w, h);
      graphics.setColor(6291456);
      graphics.fillRect(x1, y1, w, h);
   }

   private static void fillBar(int x1, int x2, int baseY, int row, int barH, int rowH, boolean highlight) {
      // top is baseY plus row times rowH. drawMenu passes the row pitch 15 as row and the selected
      // row as rowH, which gives the same product: row 2 starts 30 below baseY and is 10 high.
      int top = baseY + row * rowH;
      int bottom = top + barH;
      graphics.setColor(highlight?16736269:6291456);
      graphics.fillRect(x1, top, x2 - x1, bottom - top);
   }

   private static void drawTwoDigits(int value, boolean atLeft) {
      int x = atLeft?5:110;
      // Only the units digit is clamped at 0; the tens digit picks iconSheet frame 4 plus value /
      // 10. Example: 37 draws frames 7 and 11.
      int digit = value % 10;
      if(digit < 0) {
         digit = 0;
      }

      frameRenderer.renderAt(x, 4, iconSheet, 2, value / 10 + (4 + 0), 0);
      frameRenderer.renderAt(x + 6, 4, iconSheet, 2, 4 + digit, 0);
   }

   private static void renderState() {
      switch (gameState) {
         case 0:
            if (flags[28]) {
               timerScale = 0;
               counters[22] = 0;
            }
            // counters[22] counts frames: 0 clears the bar, 80 shows the text, and after 120 it
            // wraps to -1 and the increment returns it to 0.
            if (counters[22] == 0 || counters[22] == 1 * 80) {
               clearStatusBar();
            }
            break;
         case 5:
         case 6:
            if (flags[1] || flags[28] || lastGameState != gameState) {
               flags[1] = false;
               clearStatusBar();
            }
            break;
         case 10:
            // The char literals are 1300 and 1950: the ball count shows for 1300 ms plus 2000 per
            // timerScale, then texts[75] until 1950 ms, when the state returns to 0.
            if (stateTimer < '\u0514' + timerScale * 2000) {
               if (lastGameState != gameState || flags[28]) {
                  clearStatusBar();
                  lineCount = 0;
                  counters2[3] = 0;
                  appendNumber(messageLines[3], config[0], false);
                  pushMessage();
                  pushMessage();
                  counters2[16] = config[4] + 1;
                  counters2[3] = 0;
               }
            } else {
               if (!flags[3]) {
                  beginMessage(true, null);
                  sendNumberMessage(0, texts[75], -1L, false);
                  flags[3] = true;
               }

               if (stateTimer >= '\u079e') {
                  gameState = 0;
               }
            }

            stateTimer += counters[1];
            break;
         case 11:
         case 12:
         case 16:
         case 17:
         case 18:
         case 19:
            // States 11 to 19 draw a centred overlay once per change: lanes left and lane bonus in
            // 11, texts 173 onward in 17 and 18, and texts[172] at both edges in 19.
            if (flags[28] || lastGameState != gameState) {
               if (gameState != 16) {
                  clearStatusBar();
               }

               counters[22] = -1;
               overlayVisible = true;
               if(gameState != 16 && gameState != 12) {
                  graphics.setClip(0, 0, 128, 128);
                  clearText(textBuffer);
                  if(gameState == 11) {
                     appendNumber(textBuffer, config[25], false);
                     appendBytes(textBuffer, texts[config[25] > 1?168:169]);
                     appendBytes(textBuffer, NEWLINE);
                     appendBytes(textBuffer, SPACE);
                     appendNumber(textBuffer, counters2[7], false);
                  } else {
                     appendBytes(textBuffer, texts[173 + (gameState - 17)]);
                  }

                  drawFormattedText(textBuffer, 4, 64, 11, 3);
                  if(gameState != 19) {
                     long wholeSeconds = clocks[4] / 1000L;
                     drawTwoDigits((int)wholeSeconds, true);
                     drawTwoDigits((int)wholeSeconds, false);
                  } else {
                     clearText(textBuffer);
                     appendBytes(textBuffer, texts[172]);
                     drawFormattedText(textBuffer, 5, 4, 7, 20);
                     drawFormattedText(textBuffer, 5, 128 - 4, 7, 24);
                  }
               }
            }
            break;
         case 13:
            if (lastGameState != gameState) {
               loadImageResource("/s2", 11, 1, 0, true, true);
               hud.baseImage = 11;
               levelTimeLimit = (15L * 1000L);
               // 88 * 1024 / 15 is 6007, shifted down by 10 gives 5, so the bar grows 5 pixels per
               // second.
               counters[4] = (int)(88 * 1024L / (levelTimeLimit / 1000L) >> 10);
               counters[3] = 0;
               counters[22] = -1;
               counters[5] = 30;
               counters[13] = counters[3];
            }

            if (clocks[4] != 0L) {
               if (counters[5] != clocks[4] / 1000L || flags[0]) {
                  flags[0] = false;
                  if(counters[5] != clocks[4] / 1000L) {
                     counters[3] += counters[4];
                  }

                  counters[5] = (int)(clocks[4] / 1000L);
                  // When addBonus has pulled the bar back, the bar area flashes once and flags[0]
                  // makes the next frame draw the bar at its new length.
                  if(counters[3] < counters[13]) {
                     graphics.setClip(0, 0, 128, 18 + 3);
                     graphics.setColor(16756778);
                     graphics.fillRect(0, 0, 128, 18 + 3);
                     flags[0] = true;
                  } else {
                     clearStatusBar();
                     hud.setSequence(1);
                     hud.render(counters[3] - 20, 4);
                     hud.setSequence(0);
                     hud.render(86, 4);
                     drawTwoDigits(counters[5], false);
                  }

                  counters[13] = counters[3];
               }
            }

            // The bar ends at counters[3] = 86, about 18 seconds at 5 per step. The image is then
            // released before the reset.
            if (counters[3] - 20 >= 66) {
               images[11] = null;
               System.gc();
               resetGame();
            }
            break;
         default:
            break;
      }

      graphics.setClip(0, 0, 128, 128);
      // In states up to 6, modes other than 0 and 8 show the score with texts[176]; modes 0 and 8
      // cycle between the score with the ball icon and, at frame 80, the pool value.
      if (gameState <= 6) {
         if (counters2[0] != 0 && counters2[0] != 1 * 8) {
            if(score != shownScore || flags[28]) {
               clearStatusBar();
               shownScore = score;
               drawScore(score, 0);
               clearText(textBuffer);
               appendBytes(textBuffer, texts[176]);
               drawFormattedText(textBuffer, 5, 1, 1, 20);
            }
         } else {
            if(counters[22] == 0 || score != shownScore || flags[28]) {
               clearStatusBar();
               shownScore = score;
               drawScore(score, 0);
               graphics.setClip(0, 0, 128, 128);
               frameRenderer.renderAt(2, 4, iconSheet, 2, 0 + config[4] + 1, 0);
            }

            if(counters[22] == 1 * 80 && score == shownScore) {
               clearStatusBar();
               clearText(textBuffer);
               appendBytes(textBuffer, texts[72]);
               appendBytes(textBuffer, NEWLINE);
               appendBytes(textBuffer, TAG_C);
               appendNumber(textBuffer, counters2[11], false);
               drawFormattedText(textBuffer, 4, 0, 1, 20);
            }

            if(counters[22] >= 120) {
               counters[22] = -1;
            }

            ++counters[22];
         }
      }

      lastGameState = gameState;
      if (flags[28]) {
         flags[28] = false;
      }

   }

   private static void drawScore(long shownValue, int xShift) {
      // The score is drawn with the dollar marker and grouped digits, centred at x 86 minus xShift
      // with palette 4.
      graphics.setClip(0, 0, 128, 18 + 3);
      clearText(textBuffer);
      appendBytes(textBuffer, DOLLAR);
      appendNumber(textBuffer, shownValue, true);
      drawFormattedText(textBuffer, 4, 86 - xShift, 5, 17);
   }

   private static void drawBorder(boolean compact) {
      graphics.setColor(16560684);
      if(!compact) {
         graphics.drawLine(0 + 2, 0, 128 - 3, 0);
         graphics.drawLine(0 + 2, 18 + 2, 128 - 3, 18 + 2);

         for(int y = 0 + 2; y <= 18 + 2; y += 2) {
            graphics.fillRect(0 + 2, y, 2, 1);
            graphics.fillRect(128 - 4, y, 2, 1);
         }
      } else {
         graphics.drawLine(0 + 2, 0 + 2, 128 - 3, 0 + 2);
         graphics.drawLine(0 + 2, 35 - 6, 128 - 3, 35 - 6);
         graphics.drawLine(0 + 2, 0 + 2, 0 + 2, 35 - 6);
         graphics.drawLine(128 - 3, 0 + 2, 128 - 3, 35 - 6);
      }

   }

   // Recomputes the velocity components from speed and angle (fixed point, 6 fractional bits).
   private static void updateVelocity(int index) {
      actorVx[index] = actorSpeed[index] * cos(actorAngle[index]) + 32 >> 6;
      actorVy[index] = actorSpeed[index] * sinTable[actorAngle[index] & 0xff] + 32 >> 6;
   }

   // Handles collisions between objects on the same layer: swaps their headings,
   // shares out their speeds and pushes them apart where the map allows it.
   private static void resolveCollisions() {
      for (int i = 0; i < actorCount; i++) {
         for (int j = i + 1; j < actorCount; j++) {
            if (actorMode[i] == actorMode[j]) {
               int x1 = actorX[i] + 32 >> 6;
               int x2 = actorX[j] + 32 >> 6;
               int y1 = actorY[i] + 32 >> 6;
               int y2 = actorY[j] + 32 >> 6;
               // Balls on the same layer collide within 7 pixels of each other.
               if (squareRoot((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) < 7) {
                  // Two slow balls meeting at a raised flipper set the cradle flags that make
                  // moveBall hold them there.
                  if ((flipperStates[0] == 2 || flipperStates[1] == 2) && actorSpeed[i] < 1200 && actorSpeed[j] < 1200) {
                     flags[21] = true;
                     flags[y1 < 113 ? 30 : 29] = true;
                  }
                  int angle1 = actorAngle[i];
                  int angle2 = actorAngle[j];
                  int speed1 = actorSpeed[i];
                  int speed2 = actorSpeed[j];
                  // The headings swap and the summed squared speed is shared out as one fifth and
                  // two fifths. Example: speeds 1000 and 2000 give 5,000,000, so the slower ball
                  // leaves at about 1414 and the faster at 1000.
                  int energy = speed1 * speed1 + speed2 * speed2;
                  int newSpeed1;
                  int newSpeed2;
                  if (speed2 > speed1) {
                     newSpeed2 = squareRoot(energy / 5);
                     newSpeed1 = squareRoot(2 * energy / 5);
                  } else {
                     newSpeed1 = squareRoot(energy / 5);
                     newSpeed2 = squareRoot(2 * energy / 5);
                  }
                  actorAngle[i] = angle2;
                  actorAngle[j] = angle1;
                  actorSpeed[i] = newSpeed1;
                  actorSpeed[j] = newSpeed2;
                  // A heading within 8 of straight up becomes 0, and speeds are raised to at least
                  // 512.
                  if (Math.abs(actorAngle[i] - 192) < 8) {
                     actorAngle[i] = 0;
                  }
                  if (Math.abs(actorAngle[j] - 192) < 8) {
                     actorAngle[j] = 0;
                  }
                  if (actorSpeed[i] < 512) {
                     actorSpeed[i] = 512;
                  }
                  if (actorSpeed[j] < 512) {
                     actorSpeed[j] = 512;
                  }
                  updateVelocity(i);
                  updateVelocity(j);
                  // Each ball is pushed one pixel away from the other on each axis if the tile two
                  // pixels further out does not block it.
                  int stepX = actorX[i] < actorX[j] ? 1 : -1;
                  if (!isBlocked(x1 - (stepX + stepX), y1, i)) {
                     actorX[i] = actorX[i] - (stepX << 6);
                  }
                  if (!isBlocked(x2 + (stepX + stepX), y2, j)) {
                     actorX[j] = actorX[j] + (stepX << 6);
                  }
                  int stepY = actorY[i] < actorY[j] ? 1 : -1;
                  if (!isBlocked(x1, y1 - (stepY + stepY), i)) {
                     actorY[i] = actorY[i] - (stepY << 6);
                  }
                  if (!isBlocked(x2, y2 + (stepY + stepY), j)) {
                     actorY[j] = actorY[j] + (stepY << 6);
                  }
                  updateVelocity(i);
                  updateVelocity(j);
               }
            }
         }
      }
   }

   // Whether the tile at (x, y) stops an object of the given kind.
   private static boolean isBlocked(int x, int y, int index) {
      // getTile gives 61 outside the map, which blocks every layer.
      byte tile = getTile(x, y);
      // Blocking depends on actorMode; any kind other than 0, 1 or 2 is never blocked. Tile 47
      // blocks only while barrierOpen is false, and tile 26 only while counters2[0] is 1.
      if (actorMode[index] == 0 && (tile == 1 || tile == 61 || tile == 24 || tile == 60 || tile == 16 || tile == blockingTile
            || tile == secondBlockingTile || tile == 20 || tile == 30 || tile == 31 || tile == 47 && !barrierOpen
            || tile == 26 && counters2[0] == 1 || tile == 59 || tile == 58 || tile == 57 || tile == 49)) {
         return true;
      }
      // Tile 28 lets kind 1 through only while actorVy is below -3072. Tile 49 lets it through
      // only while actorVy is negative.
      if (actorMode[index] == 1 && (tile == 1 || tile == 19 || tile == 63 || tile == 50 || tile == 61 || tile == 16
            || tile == 59 || tile == 54 || tile == 58 || tile == 53 || tile == 57 || tile == 28 && actorVy[index] >= -3072
            || tile == 11 || tile == 15 || tile == 44 || tile == 49 && actorVy[index] >= 0)) {
         return true;
      }
      if (actorMode[index] == 2
            && (tile == 1 || tile == 19 || tile == 63 || tile == 61 || tile == 56 || tile == 0 || tile == 49)) {
         return true;
      }
      return false;
   }

   // Deflects an object off a surface with the given normal angle; the surface type picks the reaction.
   private static void bounce(int index, int normal, int surface) {
      // flags[11] is raised on each bounce, and surface 6 clears it again.
      flags[11] = true;
      // diff is the reversed incoming heading relative to the normal, wrapped to -128..128 and
      // then clamped to a quarter turn either way.
      int diff = (actorAngle[index] - 128 & 0xff) - normal;
      if (diff > 128) {
         diff -= 256;
      }
      if (diff < -128) {
         diff += 256;
      }
      if (diff > 64) {
         diff = 64;
      }
      if (diff < -64) {
         diff = -64;
      }
      // Under a tilt the slingshot surface 6 acts as a plain wall.
      if (flags[7] && surface == 6) {
         surface = 1;
      }
      // Every surface except 1 and 10 returns after vibrate. Surface 5 keeps its incoming
      // heading here and is turned a half turn below instead.
      if (surface != 1 && surface != 10) {
         if (surface != 5) {
            actorAngle[index] = normal - diff;
         }
         // Surface 4 sends the ball off at 7168, or 4608 if it was nearly stopped, turned by up to
         // 32 steps either way.
         if (surface == 4) {
            startShake(0, 2, 97, 0);
            actorSpeed[index] = actorSpeed[index] < 64 ? 4608 : 7168;
            actorAngle[index] += randomRange(-32, 32);
            updateVelocity(index);
         } else if (surface == 5) {
            startShake(0, 2, 200, 0);
            actorAngle[index] += 128;
            actorSpeed[index] >>= 1;
            updateVelocity(index);
         } else if (surface == 6) {
            // Surface 6 kicks toward the side the ball came from, scattering a third of the time,
            // and speeds it by three quarters: 8000 becomes 14000, capped at 20480.
            startShake(2, 0, 200, 0);
            int column = actorX[index] >> 6;
            boolean scatter = randomRange(0, 100) < 33;
            if (column < 64) {
               actorAngle[index] = -10;
               if (scatter) {
                  actorAngle[index] -= randomRange(8, 32);
               }
            } else {
               actorAngle[index] = 137;
               if (scatter) {
                  actorAngle[index] += randomRange(8, 32);
               }
            }
            actorSpeed[index] += actorSpeed[index] * 3 >> 2;
            if (actorSpeed[index] > 20480) {
               actorSpeed[index] = 20480;
            }
            flags[11] = false;
            updateVelocity(index);
         }
         vibrate(10, 500);
         return;
      }
      // A shallow hit on a wall or flipper reflects the ball and keeps a quarter of its speed:
      // 4000 becomes 1000, capped at 1740.
      if (surface != 10 && Math.abs(diff) < 22 && actorSpeed[index] > 64) {
         actorAngle[index] = normal - diff;
         if (Math.abs(actorAngle[index] - 192) < 16) {
            actorAngle[index] = 0;
         }
         if (Math.abs(actorSpeed[index]) < 64) {
            actorAngle[index] += 32;
            actorSpeed[index] = 64;
         } else {
            actorSpeed[index] = (actorSpeed[index] << 4) + 32 >> 6;
            if (actorSpeed[index] > 1740) {
               actorSpeed[index] = 1740;
            }
         }
         flipperRestTime[index] = clock;
         updateVelocity(index);
         return;
      }
      // A steep hit slides the ball along the surface, a quarter turn from the normal, keeping its
      // speed; lastHitTime times the kick check in moveBall.
      if (diff > 0) {
         actorAngle[index] = normal - 64;
      } else if (diff < 0) {
         actorAngle[index] = normal + 64;
      } else {
         actorAngle[index] = normal;
      }
      updateVelocity(index);
      lastHitTime[index] = clock;
   }



   // Restores the clip to the whole 128x128 screen.
   static void resetClip() {
      graphics.setClip(0, 0, 128, 128);
   }

 static boolean activeFlag = false;
 static int resultX;
 static int resultY;
 static long[] timestamps = new long[7];
 static byte[] ballStates = new byte[4];
 static boolean[] skipGravity = new boolean[4];
 static long[] gravityPauseStart = new long[4];
 static boolean manualControl = false;
 static long[] timeBuffer = null;
 static int counter = 0;
 static long holdStart;
 static long lastTime;
 static boolean[] switchStates = new boolean[7];
 static boolean[] switchChanged = new boolean[7];
 static boolean repaintPending;
 static boolean updatePending;
 static long[] lastHitTime = new long[4];
 /**
  * Two entries, left and right, set up by loadStep.
  */
 static int[] flipperStates;
 /**
  * Up to 16 events per frame, each (actor << 8) | tile with bit 0x1000 on a repeat; queueEvent
  * drops events once the queue is full.
  */
 static short[] eventQueue = new short[16];
 /**
  * Number of live entries in eventQueue; processCommands sets it back to 0.
  */
 static int eventCount = 0;
 /**
  * Last tile value queued for each actor.
  */
 static char[] lastEventValues = new char[4];
 static long[] flipperRestTime = new long[4];
 static int leftFlipperFrame = 2;
 static int rightFlipperFrame = 5;

 // flipper state: 0 = rest, 1.. = rising, 2 = up, negative = falling
 private static void updateFlippers(int leftInput, int rightInput) {
  // Press from rest or falling goes to 1, then to 2 on the next frame and stays there while held;
  // release from 1 or 2 goes to -1, then to 0 on the next frame.
  if (flipperStates[0] <= 0 && leftInput > 0) {
   flipperStates[0] = 1;
  } else if (flipperStates[0] >= 1 && leftInput <= 0) {
   flipperStates[0] = -1;
  } else if (flipperStates[0] != 0 && flipperStates[0] != 2) {
   flipperStates[0]++;
  }
  if (flipperStates[1] <= 0 && rightInput > 0) {
   flipperStates[1] = 1;
  } else if (flipperStates[1] >= 1 && rightInput <= 0) {
   flipperStates[1] = -1;
  } else if (flipperStates[1] != 0 && flipperStates[1] != 2) {
   flipperStates[1]++;
  }
  // Pieces 1 to 6 are the flipper pictures. All start hidden, then left shows 1 at rest, 3 rising
  // or up, 2 falling, and right shows 4, 6 and 5 in the same way.
  rightFlipperFrame = 5;
  leftFlipperFrame = 2;
  lampModes[3] = 4;
  lampModes[2] = 4;
  lampModes[1] = 4;
  lampModes[6] = 4;
  lampModes[5] = 4;
  lampModes[4] = 4;
  if (flipperStates[0] == 0) {
   lampModes[1] = 1;
  } else if (flipperStates[0] >= 1) {
   leftFlipperFrame = 3;
   lampModes[3] = 1;
  } else {
   lampModes[2] = 1;
  }
  if (flipperStates[1] == 0) {
   lampModes[4] = 1;
  } else if (flipperStates[1] >= 1) {
   rightFlipperFrame = 6;
   lampModes[6] = 1;
  } else {
   lampModes[5] = 1;
  }
  if (flipperStates[0] == 0) {
   flags[21] = false;
  }
  if (flipperStates[1] == 0) {
   flags[29] = false;
   flags[30] = false;
  }
 }

 private static void moveBall(int ball) {
  // Distances in pixels from the ball to the three flipper tips used for cradling.
  int cx = actorX[ball] + 32 >> 6;
  int cy = actorY[ball] + 32 >> 6;
  int distLowerLeft = squareRoot((cx - 33) * (cx - 33) + (cy - 165) * (cy - 165));
  int distUpper = squareRoot((cx - 84) * (cx - 84) + (cy - 55) * (cy - 55));
  int distLowerRight = squareRoot((cx - 78) * (cx - 78) + (cy - 165) * (cy - 165));
  // HUD state 10 freezes every ball, and a cradle flag with its flipper up holds a ball near that
  // tip.
  if (gameState == 10 || (flags[21] && flipperStates[0] == 2 && distLowerLeft < 8)
   || (flags[30] && flipperStates[1] == 2 && distUpper < 8)
   || (flags[29] && flipperStates[1] == 2 && distLowerRight < 8)) {
   return;
  }
  if (currentTime - holdStart >= 1950L) {
   flags[22] = false;
  }
  if (flags[22]) {
   return;
  }
  if (manualControl) {
   // ball is moved directly by the keyStates
   if (ball == 0) {
    actorVx[ball] = 0;
    actorVy[ball] = 0;
   }
   if (keyStates[3] > 0) {
    actorX[ball] -= 128;
   } else if (keyStates[4] > 0) {
    actorX[ball] += 128;
   }
   if (keyStates[1] > 0) {
    actorY[ball] -= 128;
   } else if (keyStates[2] > 0) {
    actorY[ball] += 128;
   }
   int x = actorX[ball];
   int y = actorY[ball];
   switch (checkTile(x, y, ball)) {
    case 1:
    case 4:
    case 5:
    case 6: {
     computePush(ball, x + 32 >> 6, y + 32 >> 6);
     if (pushX == 0 && pushY == 0) {
      pushY = -2;
     }
     int angle = angleFromVector(pushX, pushY);
     int stepX = cos(angle);
     int stepY = sinTable[angle & 0xff];
     // push the ball out along the surface normal
     for (; checkTile(x, y, ball) != 0; x += stepX, y += stepY) {}
     actorX[ball] = x;
     actorY[ball] = y;
     break;
    }
    default:
     break;
   }
   return;
  }
  // Speed and heading are taken from the velocity at the start of each step.
  actorSpeed[ball] = squareRoot(actorVx[ball] * actorVx[ball] + actorVy[ball] * actorVy[ball]);
  actorAngle[ball] = angleFromVector(actorVx[ball], actorVy[ball]);
  boolean applyGravity = true;
  // After a rail exit, gravity stays off for 130 ms of game time.
  if (gravityPauseStart[ball] != -1L) {
   if (currentTime - gravityPauseStart[ball] < 130L) {
    applyGravity = false;
   } else {
    gravityPauseStart[ball] = -1L;
   }
  }
  if (applyGravity && !skipGravity[ball]) {
   // counters[2] is a 12-bit time scale where 4096 is one frame, and downward velocity is capped
   // at 8192.
   actorVy[ball] += 11776 * counters[2] >> 12;
   if (actorVy[ball] > 8192) {
    actorVy[ball] = 8192;
   }
   actorSpeed[ball] = squareRoot(actorVx[ball] * actorVx[ball] + actorVy[ball] * actorVy[ball]);
   actorAngle[ball] = angleFromVector(actorVx[ball], actorVy[ball]);
  }
  skipGravity[ball] = false;
  int x = actorX[ball];
  int y = actorY[ball];
  // Displacement for this frame in 1/64 pixels, rounded up. At 60 ms counters[2] is 245, gravity
  // adds 704 to vy, and a vy of 6400 moves 383 units.
  int dx = actorVx[ball] * counters[2] + 4095 >> 12;
  int dy = actorVy[ball] * counters[2] + 4095 >> 12;
  int tileX = x + 32 >> 6;
  int tileY = y + 32 >> 6;
  // flipperRestTime follows the game time while the flipper on the ball's side rests.
  if (actorX[ball] + 32 >> 6 <= 64 && flipperStates[0] == 0 || actorX[ball] + 32 >> 6 > 64 && flipperStates[1] == 0) {
   flipperRestTime[ball] = currentTime;
  }
  if (currentTime - flipperRestTime[ball] >= 1000L) {
   // A ball left for a second on a raised flipper's resting area slows to three quarters each
   // frame, or stops if its sideways step is small.
   int slowLimit = (8192 * counters[2] + 4095) / 6;
   // ball resting on a raised flipper loses speed
   if (tileX >= 84 && tileY >= 55 && tileX <= 90 && tileY <= 61 && flipperStates[1] == 2
    || tileX >= 78 && tileY >= 165 && tileX <= 84 && tileY <= 171 && flipperStates[1] == 2
    || tileX >= 33 && tileY >= 165 && tileX <= 39 && tileY <= 171 && flipperStates[0] == 2) {
    if (Math.abs(dx) < slowLimit >> 6) {
     actorSpeed[ball] = 0;
    } else {
     actorSpeed[ball] *= 3;
     actorSpeed[ball] = actorSpeed[ball] >> 2;
    }
    updateVelocity(ball);
   }
  }
  // A ball falling into the plunger lane bottom is put back on the launch spot with no speed.
  if (tileX >= 118 && tileX <= 124 && tileY >= 167 && tileY <= 173 && dy >= 0) {
   actorX[ball] = 7744;
   actorY[ball] = 10944;
   actorSpeed[ball] = 0;
   updateVelocity(ball);
   checkTile(actorX[ball], actorY[ball], ball);
   return;
  }
  int stepX = cos(actorAngle[ball]);
  int stepY = sinTable[actorAngle[ball] & 0xff];
  int nextY = y + dy;
  // The ball moves one heading step at a time, as many steps as its speed in pixels times the
  // frame time, and stops at the first tile that is not free.
  int steps = (actorSpeed[ball] + 32 >> 6) * counters[2] + 4095 >> 12;
  int lastX;
  int lastY;
  int hit;
  boolean done;
  do {
   lastX = x;
   lastY = y;
   hit = checkTile(x, y, ball);
   done = hit != 0 || steps <= 0;
   if (!done) {
    x += stepX;
    y += stepY;
    steps--;
   }
  } while (!done);
  switch (hit) {
   case 1:
   case 4:
   case 5:
   case 6:
   case 10: {
    computePush(ball, lastX + 32 >> 6, lastY + 32 >> 6);
    if (pushX == 0 && pushY == 0) {
     pushY = -3;
    }
    // Walls, bumpers and flippers: computePush gives the surface normal, pointing up when the area
    // gives none.
    long sinceHit = clock - lastHitTime[ball];
    // A pending counters[26] replaces the normal bounce with a fixed angle and 2/5 of the speed,
    // so 5000 becomes 2000. It fires only if the last hit was over 300 ms ago and speed is at
    // least 1024, and it is cleared after one use.
    if (counters[26] > 0 && sinceHit > 300L && actorSpeed[ball] >= 1024) {
     if (counters[26] == 1) {
      actorAngle[ball] = 160;
     } else if (counters[26] == 2) {
      actorAngle[ball] = 224;
     }
     int speed = actorSpeed[ball];
     actorSpeed[ball] = (speed + speed) / 5;
     counters[26] = 0;
     updateVelocity(ball);
    } else if (counters[26] < 0 && sinceHit > 300L && actorSpeed[ball] >= 1024) {
     if (counters[26] == -1) {
      actorAngle[ball] = 224;
     } else if (counters[26] == -2) {
      actorAngle[ball] = 160;
     }
     int speed = actorSpeed[ball];
     actorSpeed[ball] = (speed + speed) / 5;
     counters[26] = 0;
     updateVelocity(ball);
    } else {
     bounce(ball, angleFromVector(pushX, pushY), hit);
    }
    // After the bounce the ball steps out along the normal until it reaches a free tile.
    int escapeAngle = angleFromVector(pushX, pushY);
    int escapeX = cos(escapeAngle);
    int escapeY = sinTable[escapeAngle & 0xff];
    for (; checkTile(x, y, ball) != 0; x += escapeX, y += escapeY) {}
    break;
   }
   case 2:
   case 3: {
    // Codes 2 and 3 are a rising flipper: the left one uses rail 0 and the right one the nearer of
    // rails 1 and 2.
    int bestDist = 999999999;
    int best = -1;
    if (hit == 2) {
     best = 0;
    } else {
     for (int point = 1; point < 3; point++) { // find closest exit point
      int px = startPositions[point + point + 0];
      int py = startPositions[point + point + 1];
      int dist = (actorX[ball] - px) * (actorX[ball] - px) + (actorY[ball] - py) * (actorY[ball] - py);
      if (dist < bestDist) {
       best = point;
       bestDist = dist;
      }
     }
    }
    actorX[ball] = x;
    actorY[ball] = y;
    projectOnRail(best, ball);
    // The ball's next row sets blend, 0 at the row range's high end and 256 at the low end, within
    // 56 to 73 for the upper flipper or 165 to 183 for the lower ones.
    int row = nextY >> 6;
    int low;
    int high;
    if (row < 122) {
     low = 56;
     high = 73;
    } else {
     low = 165;
     high = 183;
    }
    if (row < low) {
     row = low;
    }
    if (row > high) {
     row = high;
    }
    int blend = (row - high << 8) / (low - high);
    railValueA = (256 - blend) * railValueA + blend * railValueB;
    railValueA >>= 8;
    int velX = actorVx[ball];
    if (velX > 18624) {
     velX = 18624;
    } else if (velX < -18624) {
     velX = -18624;
    }
    // The exit heading is the blended rail angle plus up to 21 steps from the sideways speed.
    actorAngle[ball] = railValueA + 21 * velX / 18624;
    int power = railT;
    // Exit speed runs from 5120 at the rail's start to between 17408 and 27648 at its end by
    // blend, plus three quarters of the ball's own speed.
    actorSpeed[ball] = (5120 * (256 - power) + ((256 - blend) * 27648 + blend * 17408 >> 8) * power >> 8)
     + (3 * actorVy[ball] >> 2) + Math.abs(3 * actorVx[ball] >> 2);
    gravityPauseStart[ball] = currentTime;
    updateVelocity(ball);
    actorX[ball] = railX >> 2;
    actorY[ball] = railY >> 2;
    slideToEdge(ball, x, y, hit);
    x = resultX;
    y = resultY;
    break;
   }
   case 8:
   // Codes 8 and 9 are a falling flipper: the right one's rail 1 sends the ball left at 4096,
   // otherwise it drops at 8192.
   case 9: {
    int bestDist = 999999999;
    int best = -1;
    if (hit == 9) {
     best = 0;
    } else {
     for (int point = 1; point < 3; point++) { // find closest exit point
      int px = startPositions[point + point + 0];
      int py = startPositions[point + point + 1];
      int dist = (actorX[ball] - px) * (actorX[ball] - px) + (actorY[ball] - py) * (actorY[ball] - py);
      if (dist < bestDist) {
       best = point;
       bestDist = dist;
      }
     }
    }
    if (best == 1) {
     actorVx[ball] = -4096;
     actorVy[ball] = 0;
    } else {
     actorVx[ball] = 0;
     actorVy[ball] = 8192;
    }
    actorSpeed[ball] = squareRoot(actorVx[ball] * actorVx[ball] + actorVy[ball] * actorVy[ball]);
    actorAngle[ball] = angleFromVector(actorVx[ball], actorVy[ball]);
    slideToEdge(ball, x, y, hit);
    x = resultX;
    y = resultY;
    break;
   }
   default:
    break;
  }
  byte[] below = new byte[1];
  // The tile four pixels below the ball tells whether it is rolling on a raised flipper, where
  // sideways speed away from its tip is braked.
  below[0] = getTile(x >> 6, y + 256 >> 6);
  if (flipperStates[1] == 2 && below[0] == 6 && actorVx[ball] < 0) {
   actorVx[ball] += 20480 * counters[2] >> 12;
   if (actorVx[ball] > 0) {
    actorVx[ball] = 0;
   }
   actorSpeed[ball] = squareRoot(actorVx[ball] * actorVx[ball] + actorVy[ball] * actorVy[ball]);
   actorAngle[ball] = angleFromVector(actorVx[ball], actorVy[ball]);
  }
  if (flipperStates[0] == 2 && below[0] == 3 && actorVx[ball] > 0) {
   actorVx[ball] -= 20480 * counters[2] >> 12;
   if (actorVx[ball] < 0) {
    actorVx[ball] = 0;
   }
   actorSpeed[ball] = squareRoot(actorVx[ball] * actorVx[ball] + actorVy[ball] * actorVy[ball]);
   actorAngle[ball] = angleFromVector(actorVx[ball], actorVy[ball]);
  }
  actorX[ball] = x;
  actorY[ball] = y;
 }

 // bit 0x1000 marks a repeated value on the same channel
 private static void queueEvent(int channel, int value) {
  // Repeats of the actor's last tile get bit 0x1000, which processCommands ignores for all
  // commands but 29. Example: a ball over tile 43 for two frames queues 0x002B, then 0x102B.
  if (eventCount < 16) {
   if (lastEventValues[channel] != value) {
    lastEventValues[channel] = (char) value;
    eventQueue[eventCount++] = (short) ((channel << 8) | (char) value);
   } else {
    eventQueue[eventCount++] = (short) (4096 | (channel << 8) | (char) value);
   }
  }
 }

// Tile collision, actor movement and masking, scene drawing and tile animation helpers.
    static long[] timers = new long[7];
    static boolean powered = false;
    static long[] recordTimes = null;
    static SpriteAnimator frameRenderer;
    static SpriteAnimator effectSprite;
    static long lastFrameTime;
    static int hitTimer = 0;
    // Start/end value pairs interpolated along each rail.
    static final int[] railRanges = {-57, -33, 165, 124, 168, 160, -79, -46, 185, 164, 208, 194};
    static boolean[] keysHeld = new boolean[7];
    static boolean[] keysPressed = new boolean[7];
    static boolean[] softKeys = new boolean[4];
    static boolean climbEnabled;
    static boolean switchOn;
    static boolean levelDone;
    static boolean needsRepaint;
    static boolean soundEnabled;
    static boolean vibraEnabled;
    static boolean saveProgress = false;
    static int[] actorMode = new int[4];
    static int[] actorSpeed = new int[4];
    static int[] removedActors = new int[4];
    static int removedCount;
    static int pushX;
    static int pushY;
    static int mapOriginX;
    static int mapOriginY;
    static byte[] maskSpans = new byte[81];
    static int railT;
    static int railValueA;
    static int railValueB;
    static int railX;
    static int railY;
    static int animCount;
    static short[] animFrames;
    static byte[] frameCells;
    static boolean[] animActive;
    static byte[] animFrame;
    static long lastTick = 0L;
    static long totalTime = 0L;
    static int stageNumber = 1;
    static int worldNumber = 1;
    static int livesLeft = 2;
    static int scrollX;
    static int scrollY;
    static int tmp;
    static int tmpInner;

    /**
     * Classifies the tile under the actor's rounded pixel for its layer actorMode: 0 free, 1 wall,
     * and other codes moveBall handles. It may also queue events, change the layer and set a
     * flipper kick.
     */
    private static int checkTile(int x, int y, int actor) {
        // Only the kick set by the latest call survives.
        counters[26] = 0;
        byte tile = getTile(x + 32 >> 6, y + 32 >> 6);
        if (actorMode[actor] == 0) {
            switch (tile) {
                case 0:
                case 9:
                case 19:
                case 46:
                case 50:
                case 53:
                case 54:
                case 55:
                case 56:
                case 63:
                    break;
                case 2:
                case 3:
                case 4:
                    // Tiles 2 to 4 follow flipperStates[0] and 5 to 7 follow flipperStates[1]. In state
                    // 2 only the middle tile returns 10. At 0 or below, except -1 with actorVy <=
                    // 0, only the first tile returns 1.
                    if (flipperStates[0] == -1 && actorVy[actor] <= 0) {
                        return 9;
                    }
                    if (flipperStates[0] == 1) {
                        return 2;
                    }
                    if (flipperStates[0] == 2) {
                        if (tile == 3) {
                            counters[26] = -2;
                            return 10;
                        }
                        return 0;
                    }
                    if (tile == 2 && flipperStates[0] <= 0) {
                        counters[26] = -1;
                        return 1;
                    }
                    return 0;
                case 5:
                case 6:
                case 7:
                    if (flipperStates[1] == -1 && actorVy[actor] <= 0) {
                        return 8;
                    }
                    if (flipperStates[1] == 1) {
                        return 3;
                    }
                    if (flipperStates[1] == 2) {
                        if (tile == 6) {
                            counters[26] = 2;
                            return 10;
                        }
                        return 0;
                    }
                    if (tile == 5 && flipperStates[1] <= 0) {
                        counters[26] = 1;
                        return 1;
                    }
                    return 0;
                // Tile 8 lifts a layer-0 ball to layer 1, and tile 62 moves it to layer 2 when it
                // moves down and left.
                case 8:
                    actorMode[actor] = 1;
                    break;
                // Tile 10 keeps the ball on layer 0 while config[35] is 1, otherwise it lifts it
                // to layer 1.
                case 10:
                    actorMode[actor] = config[35] == 1 ? 0 : 1;
                    return 0;
                case 29:
                    flags[19] = false;
                    // falls through
                case 11:
                case 12:
                case 13:
                case 15:
                case 21:
                case 27:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 43:
                case 44:
                case 45:
                case 48:
                case 51:
                case 52:
                    queueEvent(actor, tile);
                    return 0;
                // The first upward pass over tile 14 turns the ball 40 steps, and flags[18] stops
                // it turning again.
                case 14:
                    if (!flags[18] && actorVy[actor] < 0) {
                        flags[18] = true;
                        actorAngle[actor] += 40;
                        updateVelocity(actor);
                    }
                    return 0;
                // Tiles 20 and 30 report slingshot surface 6, 31 reports surface 5 unless switchOn
                // in modes 0 and 10, and 26 is a wall only in multiball.
                case 20:
                case 30:
                    queueEvent(actor, tile);
                    return 6;
                case 26:
                    queueEvent(actor, tile);
                    if (counters2[0] != 1) {
                        return 0;
                    }
                    return 1;
                case 31:
                    if (switchOn && (counters2[0] == 0 || counters2[0] == 10)) {
                        return 0;
                    }
                    queueEvent(actor, tile);
                    return 5;
                case 42:
                    if (actorVx[actor] < 0) {
                        climbEnabled = false;
                    } else {
                        queueEvent(actor, tile);
                    }
                    return 0;
                // Tile 47 lets the ball through only while switchOn in modes 0 and 10.
                case 47:
                    if (switchOn && (counters2[0] == 0 || counters2[0] == 10)) {
                        queueEvent(actor, tile);
                        return 0;
                    }
                    return 1;
                case 62:
                    if (actorVx[actor] <= 0 && actorVy[actor] >= 0) {
                        actorMode[actor] = 2;
                        return 0;
                    }
                    return 1;
                default:
                    return 1;
            }
            return 0;
        }
        // Layer 1: tile 9 drops the ball back to layer 0, 46 to layer 2 when moving down; 53 to 59
        // report surface 4.
        if (actorMode[actor] == 1) {
            switch (tile) {
                case 0:
                case 8:
                case 10:
                case 24:
                case 55:
                case 56:
                case 60:
                    break;
                case 9:
                    actorMode[actor] = 0;
                    break;
                case 13:
                case 21:
                case 22:
                case 23:
                    queueEvent(actor, tile);
                    return 0;
                // Tile 28 passes a fast upward ball or any ball while powered, and starts effect
                // sequence 60 when the previous one has finished.
                case 28:
                    if (actorVy[actor] >= -3072 && !powered) {
                        return 1;
                    }
                    if (effectSprite.finished) {
                        effectSprite.setSequence(60);
                    }
                    return 0;
                case 46:
                    if (actorVy[actor] >= 0) {
                        actorMode[actor] = 2;
                    }
                    return 0;
                case 49:
                    if (actorVy[actor] >= 0 && (!powered || actorVy[actor] > 0) || actorVy[actor] > 0) {
                        return 1;
                    }
                    effectSprite.setSequence(61);
                    return 0;
                case 53:
                case 58:
                    queueEvent(actor, tile);
                    return 4;
                case 54:
                case 59:
                    queueEvent(actor, tile);
                    return 4;
                case 57:
                    queueEvent(actor, tile);
                    return 4;
                default:
                    return 1;
            }
            return 0;
        }
        // Layer 2 passes five tiles and drops back to layer 0 on tile 9; everything else blocks.
        if (actorMode[actor] == 2) {
            if (tile == 62 || tile == 50 || tile == 55 || tile == 16 || tile == 46) {
                return 0;
            }
            if (tile == 9) {
                actorMode[actor] = 0;
                return 0;
            }
        }
        return 1;
    }

    // Sums a push-away vector from the blocking tiles in the 5x5 area around the actor.
    private static void computePush(int actor, int tileX, int tileY) {
        int left = tileX;
        int top = tileY;
        int actorState = actorMode[actor];
        byte[] area = new byte[25];
        left -= 2;
        top -= 2;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                area[row * 5 + col] = getTile(col + left, row + top);
            }
        }
        pushX = 0;
        pushY = 0;
        for (int dy = -2; dy < 3; dy++) {
            for (int dx = -2; dx < 3; dx++) {
                if (dx != 0 || dy != 0) {
                    byte tile = area[12 + dx + dy * 5];
                    if (actorState == 0 && (tile == 1 || tile == 61 || tile == 24 || tile == 60 || tile == 16
                            || tile == blockingTile || tile == secondBlockingTile
                            || tile == 20 || tile == 30 || tile == 31 || tile == 47 && !switchOn
                            || tile == 26 && counters2[0] == 1 || tile == 59
                            || tile == 58 || tile == 57 || tile == 49) || actorState == 1 && (tile == 1 || tile == 19
                            || tile == 63 || tile == 50 || tile == 61 || tile == 16 || tile == 59 || tile == 54
                            || tile == 58 || tile == 53 || tile == 57 || tile == 28 && actorVy[actor] >= -3072
                            || tile == 11 || tile == 15 || tile == 44
                            || tile == 49 && actorVy[actor] >= 0) || actorState == 2
                            && (tile == 1 || tile == 19 || tile == 63 || tile == 61 || tile == 56 || tile == 0
                            || tile == 49)) {
                        // Weight is 5 minus the distance in steps, so an orthogonal neighbour
                        // counts 4 and a corner 1. A single wall directly below gives (0, -4),
                        // pointing up.
                        int weight = 5 - (Math.abs(dx) + Math.abs(dy));
                        pushX += -weight * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                        pushY += -weight * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                    }
                }
            }
        }
    }

    private static void drawBackground() {
        graphics.setClip(1, 21, 126, 97);
        // The table image scrolls inside the view rectangle x 1 to 127, y 21 to 118.
        directGraphics.drawImage(images[0], 0 - scrollX + 0 + 1, 0 - scrollY + 21, 20, 0);
    }

    // Map tiles are packed as 6-bit values; outside the map counts as tile 61.
    private static byte getTile(int x, int y) {
        int tx = x - mapOriginX;
        int ty = y - mapOriginY;
        if (ty >= 0 && ty < mapHeight && tx >= 0 && tx < mapWidth) {
            int idx = ty * mapWidth + tx;
            // Tile n starts at bit 6n. Example: tile 1 starts in byte 0 at bit 6, so bytes 0 and 1
            // combined and shifted down by 4 leave its six bits at the bottom.
            int byteIdx = idx * 6 >> 3;
            int bitOff = idx * 6 % 8;
            int hi = mapData[byteIdx];
            if (hi < 0) {
                hi += 256;
            }
            int lo = 0;
            if (bitOff != 0) {
                lo = mapData[byteIdx + 1];
            }
            if (lo < 0) {
                lo += 256;
            }
            return (byte) ((hi << 8) + lo >> 10 - bitOff & 0x3f);
        }
        return 61;
    }

    private static void drawActor(int actor) {
        actorSprite.render((actorX[actor] + 32 >> 6) - scrollX + 0 + 1, (actorY[actor] + 32 >> 6) - scrollY + 21);
    }

    // Draws the actor clipped to the run of mask cells starting at the given cell that lie
    // on the same tile layer, and records the run width in maskSpans.
    private static void drawMaskedSpan(int cell, int tileX, int tileY) {
        // Screen position of the ball's centre; cells are offset by -4 to 4 from it.
        int screenX = tileX - scrollX + 0 + 1;
        int screenY = tileY - scrollY + 21;
        int col = cell % 9;
        int row = cell / 9;
        // Tiles 46 and above count as the upper layer.
        int layer = getTile(tileX - 4 + col, tileY - 4 + row) >= 46 ? 1 : 0;
        boolean found = maskShape[cell];
        int endCol = 9;
        int width = 0;
        int r;
        for (r = row; r < 9; r++) {
            int c;
            for (c = col; c < endCol; c++) {
                if (!found) {
                    if (maskShape[c + r * 9]) {
                        layer = getTile(tileX + c - 4, tileY + r - 4) >= 46 ? 1 : 0;
                        found = true;
                    }
                } else if ((getTile(tileX + c - 4, tileY + r - 4) >= 46 ? 1 : 0) != layer && maskShape[c + r * 9]) {
                    break;
                }
            }
            if (r == row) {
                endCol = c;
                width = c - col;
            }
            if (c != endCol) {
                break;
            }
            maskSpans[r * 9 + col] = (byte) width;
        }
        // Only spans over the lower layer are drawn, so the ball is hidden where upper parts cover
        // it, and the clip is kept inside the view rows 21 to 118.
        int height = r - row;
        if (layer == 0) {
            int clipY;
            if ((clipY = screenY + row - 4) < 21) {
                height -= 21 - clipY;
                clipY = 21;
            } else if (clipY + height > 118) {
                height = 118 - clipY;
            }
            if (height > 0) {
                graphics.setClip(screenX + col - 4, clipY, width, height);
                actorSprite.render(screenX, screenY);
            }
        }
    }

    private static void drawActorMasked(int actor) {
        int tileX = actorX[actor] + 32 >> 6;
        int tileY = actorY[actor] + 32 >> 6;
        // Zeroes row 0 of maskSpans and copies it into rows 1 to 8, so all 81 widths start at
        // zero.
        for (int k = 0; k < 9; k++) {
            maskSpans[k] = 0;
        }
        for (int k = 0; k < 9; k++) {
            if (k != 0) {
                System.arraycopy(maskSpans, 0, maskSpans, k * 9, 9);
            }
        }
        int start = 0;
        scan: while (true) {
            int cell = start;
            while (cell < 81) {
                // drawMaskedSpan stores a width for this cell, so the scan skips past it next round
                if (maskSpans[cell] > 0) {
                    start = cell + maskSpans[cell];
                    continue scan;
                }
                drawMaskedSpan(cell, tileX, tileY);
            }
            graphics.setClip(1, 21, 126, 97);
            return;
        }
    }

    private static void drawScene(boolean drawActors) {
        tmp = 0;
        // counters[0] maps to 0..256 over 650 units and is eased; counters[7] becomes the plunger
        // power. Example: 325 gives 128, eased to 192, so power 23040 and the plunger drawn 7
        // pixels lower.
        if (counters[0] != 0) {
            tmp = (counters[0] << 8) / 650;
            tmp = ease(tmp, 8);
            counters[7] = 30720 * tmp >> 8;
            tmp = tmp * 10 >> 8;
        }
        drawBackground();
        drawTableParts();
        tmp = counters[7] * 10 / 30720;
        frameRenderer.renderAt(63 - scrollX + 0 + 1, 90 - scrollY + 21 + tmp, overlaySheet, 1, 7, 0);
        // Layer-0 balls are drawn masked against upper parts; balls on higher layers are drawn
        // whole.
        if (drawActors) {
            for (int actor = 0; actor < actorCount; actor++) {
                if (actorMode[actor] == 0) {
                    drawActorMasked(actor);
                } else {
                    drawActor(actor);
                }
            }
        }
        if (!effectSprite.finished) {
            effectSprite.render(63 - scrollX + 0 + 1, 90 - scrollY + 21);
        }
    }

    private static void projectOnRail(int rail, int actor) {
        // startPositions holds an x, y pair per rail. Rail 0 runs at angle 22 and the others at 106,
        // on a 256-step circle as the & 0xff index shows.
        int startX = startPositions[rail + rail + 0];
        int startY = startPositions[rail + rail + 1];
        int angle = 22;
        if (rail != 0) {
            angle = 106;
        }
        int endX = startX + 22 * cos(angle);
        int endY = startY + 22 * sinTable[angle & 0xff];
        projectPoint(actorX[actor], actorY[actor], startX, startY, endX, endY, rail);
    }

    // Projects the point onto the segment and interpolates the rail's values at that position.
    private static void projectPoint(int pointX, int pointY, int startX, int startY, int endX, int endY, int rail) {
        // Works in quarter units of the 1/64 pixel positions so the 8.8 arithmetic keeps
        // precision.
        int x0 = startX << 2;
        int y0 = startY << 2;
        int x1 = endX << 2;
        int y1 = endY << 2;
        int px = pointX << 2;
        int py = pointY << 2;
        int[] dir = {x1 - x0, y1 - y0};
        int[] offset = {x0 - px, y0 - py};
        int t;
        // t is the point's position along the segment in 1/256 steps, clamped to 0..256.
        if ((t = -((dir[0] * offset[0] >> 8) + (dir[1] * offset[1] >> 8) << 8) / ((dir[0] * dir[0] >> 8) + (dir[1] * dir[1] >> 8)))
                > 256) {
            t = 256;
        }
        if (t < 0) {
            t = 0;
        }
        railT = t;
        // At t of 256 the rail position and values keep their previous results.
        if (t >= 0 && t < 256) {
            railX = x0 + (t * dir[0] >> 8);
            railY = y0 + (t * dir[1] >> 8);
            int fromA = railRanges[rail + rail + 0];
            int toA = railRanges[rail + rail + 1];
            // Value B comes from the pair three rails on, so railRanges holds six pairs for rails
            // 0 to 2.
            int otherRail = rail + 3;
            int fromB = railRanges[otherRail + otherRail + 0];
            int toB = railRanges[otherRail + otherRail + 1];
            railValueA = fromA + ((toA - fromA) * t >> 8);
            railValueB = fromB + ((toB - fromB) * t >> 8);
        }
    }

    private static void nudgeTable(int direction) {
        // Nudges do nothing during a tilt. Each one pushes every ball up by 5120 and sets its
        // sideways speed to 5120 times direction.
        if (!flags[7]) {
            startShake(10, 1, 100, direction);
            vibrate(10, 200);
            for (int actor = 0; actor < actorCount; actor++) {
                actorVy[actor] -= 5120;
                actorVx[actor] = 5120 * direction;
                actorSpeed[actor] = squareRoot(actorVx[actor] * actorVx[actor] + actorVy[actor] * actorVy[actor]);
                actorAngle[actor] = angleFromVector(actorVx[actor], actorVy[actor]);
            }
            hitTimer = 0;
            // The second nudge raises the warning flags; the third tilts, saving the board and
            // starting channel 3.
            counters[29]++;
            if (counters[29] == 2) {
                flags[31] = true;
                flags[28] = true;
                return;
            }
            if (counters[29] >= 3) {
                flags[32] = true;
                flags[7] = true;
                if (saveProgress) {
                    flags[33] = true;
                }
                if (saveProgress) {
                    stashStandups(true);
                    refreshTargetLamps();
                }
                saveState(false);
                startAnimation(3);
                playSound(8, 1);
            }
        }
    }

    private static void addActor(int modeValue, int x, int y, int speed, int angle) {
        // A fifth actor is silently refused.
        if (actorCount < 4) {
            actorMode[actorCount] = modeValue;
            actorX[actorCount] = x;
            actorY[actorCount] = y;
            actorSpeed[actorCount] = speed;
            actorAngle[actorCount] = angle;
            updateVelocity(actorCount);
            actorCount++;
        }
    }

    private static void markForRemoval(int actor) {
        // Only a repeat of the last marked actor is skipped.
        if (removedCount <= 0 || removedActors[removedCount - 1] != actor) {
            removedActors[removedCount++] = actor;
        }
    }

    private static void removeMarkedActors() {
        for (int k = 0; k < removedCount; k++) {
            int actor;
            // A removed actor is overwritten by the last one, and later marks that named the last
            // one are pointed at its new slot. Example: with three actors, marks [0, 2] leave only
            // the original actor 1, in slot 0.
            if ((actor = removedActors[k]) < actorCount - 1) {
                actorMode[actor] = actorMode[actorCount - 1];
                actorX[actor] = actorX[actorCount - 1];
                actorY[actor] = actorY[actorCount - 1];
                actorSpeed[actor] = actorSpeed[actorCount - 1];
                actorAngle[actor] = actorAngle[actorCount - 1];
                actorVx[actor] = actorVx[actorCount - 1];
                actorVy[actor] = actorVy[actorCount - 1];
                for (int j = k + 1; j < removedCount; j++)
                    if (removedActors[j] == actorCount - 1)
                        removedActors[j] = actor;
            }
            actorCount--;
        }
        removedCount = 0;
    }

    private static void resetAnimations() {
        // Lamps 8 to 57 go hidden and are handed back from animation with bit 0x40.
        for (int cell = 8; cell < 58; cell++) {
            lampModes[cell] = 4;
            lampAnimBits[cell] = 64;
            lampBlinkTicks[cell] = 0;
        }
        for (int anim = 0; anim < animCount; anim++) {
            animActive[anim] = false;
            animFrame[anim] = 0;
        }
    }

    private static void startAnimation(int anim) {
        // Starting marks every cell of every frame with 0x80, so drawTableParts draws those pieces
        // only while a frame lights them.
        if (!animActive[anim]) {
            animActive[anim] = true;
            animFrame[anim] = 0;
            setAnimationCells(anim, 128);
        }
    }

    // Marks the cells of each running animation's current frame and steps frames every 100 time units.
    private static void updateAnimations() {
        totalTime += (long) counters[1];
        // Frames step when clock crosses a multiple of 100. However many ticks have passed, a
        // frame moves at most one step per call.
        long tick = clock / 100L;
        boolean advance = false;
        if (tick != lastTick) {
            advance = true;
            lastTick = tick;
        }
        for (int cell = 0; cell < 59; cell++) {
            // Clears each piece's lit bit 0x20 while keeping its ownership bits.
            lampAnimBits[cell] &= 0xc0;
        }
        for (int anim = 0; anim < animCount; anim++) {
            if (animActive[anim]) {
                // animFrames[channelOffsets[anim]] is the frame count, followed by one start offset
                // into frameCells per frame. frameCells[start] is the cell count, then the cell
                // numbers; negative ones are skipped.
                short frameCount = animFrames[channelOffsets[anim]];
                byte frame = animFrame[anim];
                if (frameCount > frame) {
                    short frameStart = animFrames[channelOffsets[anim] + frame + 1];
                    byte cellCount = frameCells[frameStart];
                    for (tmp = 0; tmp < cellCount; tmp++) {
                        byte cell;
                        if ((cell = frameCells[frameStart + 1 + tmp]) >= 0) {
                            lampAnimBits[cell] |= 0x20;
                        }
                    }
                }
                if (advance) {
                    animFrame[anim]++;
                }
                if (animFrame[anim] >= frameCount) {
                    animFrame[anim] = 0;
                }
            }
        }
    }

    private static void setAnimationCells(int anim, int value) {
        // Writes value into every cell of every frame of the channel.
        for (tmp = 0; tmp < animFrames[channelOffsets[anim]]; tmp++) {
            short frameStart = animFrames[channelOffsets[anim] + 1 + tmp];
            byte cellCount = frameCells[frameStart];
            for (tmpInner = 0; tmpInner < cellCount; tmpInner++) {
                byte cell;
                if ((cell = frameCells[frameStart + 1 + tmpInner]) > 0) {
                    lampAnimBits[cell] = (byte) value;
                }
            }
        }
    }

    private static void stopAnimation(int anim) {
        if (animActive[anim]) {
            // Hands the channel's cells back to lampModes with 0x40.
            setAnimationCells(anim, 64);
            animActive[anim] = false;
            animFrame[anim] = 0;
        }
    }

    static boolean loadedFlag       = false;
    static boolean flipperActive[]  = new boolean[4];
    static long    flipperTimers[]  = new long[4];
    static boolean alerted          = false;
    static long    highScores[]     = null;
    static byte    playerInitials[];
    static String  currentSong;
    static int     proc             = 0;
    static boolean active2;
    static boolean continueGame;
    static int     cameraY          = 0;
    static long    shakeEndTime       = 0;
    static int     shakeRandX       = 0;
    static int     shakeRandY       = 0;
    static int     shakeDirection   = 0;
    static int     chunkCount;
    static int     sqrtTable[];
    static byte    videoCommands[];

    static int colorTable[] = { 0x600000, 0xffff00, 0xff600d, 0xffb02a };

    static int     gridColumns;
    static int     gridRows;
    static int     commandCount;
    static boolean commandsDone    = false;
    static int     commandIndex           = 0;
    static int     drawCursor              = 0;
    static int     drawByte;
    static int     gridX               = 0;
    static int     gridY               = 0;
    static int     cellW             = 1;
    static int     cellH            = 1;
    static int     scaleX           = 2;
    static int     scaleY           = 2;
    static int     gridClipW;
    static int     gridClipH;
    static byte    videoFrames[];
    static long    commandTime;
    static int     videoStart;
    static int     videoFrame;
    static boolean videoDone;
    static byte[][] bankC;
    static int     roomsUsedCount;
    static int     cellCol;
    static int     cellRow;
    static int     randomBits;

    private static void drawTableParts() {
        // 50 ms ticks for blinking.
        long msTick = clock / 50;

        for (int piece = 0; piece < 61; piece++) {
            // Pieces with bit 0x80 ignore lampModes and are drawn only while bit 0x20 is also
            // set.
            if ((lampAnimBits[piece] & 0x80) != 0) {
                if ((lampAnimBits[piece] & 0x20) != 0)
                    frameRenderer.renderAt(63 - scrollX + 1, 90 - scrollY + 21, overlaySheet, 1, piece, 0);
            }
            else switch (lampModes[piece]) {
                // Modes 1, 3, 5, 8 and 9 draw this frame: 1 stays, 3 goes hidden, 8 steps to 3 and
                // 5 to 6, so 8 shows two frames, 5 shows, skips and shows again, and 9 flashes
                // three times.
                case 1:

                case 8:

                case 3:

                case 5:

                case 9:
                    frameRenderer.renderAt(63 - scrollX + 1, 90 - scrollY + 21, overlaySheet, 1, piece, 0);
                    if (lampModes[piece] == 3)
                        lampModes[piece] = 4;
                    else if (lampModes[piece] == 8)
                        lampModes[piece] = 3;
                    else if (lampModes[piece] == 5)
                        lampModes[piece] = 6;
                    else if (lampModes[piece] == 9)
                        lampModes[piece] = 10;
                    break;

                case 2: // blinking
                    // Mode 2 shows the piece for the first lampBlinkTicks ticks of every 2*lampBlinkTicks
                    // window. With lampBlinkTicks 4 that is 200 ms on and 200 ms off. lampBlinkTicks must be
                    // nonzero here, or the modulo throws ArithmeticException.
                    if (msTick % (lampBlinkTicks[piece] + lampBlinkTicks[piece]) >= lampBlinkTicks[piece])
                        break;

                    frameRenderer.renderAt(63 - scrollX + 1, 90 - scrollY + 21, overlaySheet, 1, piece, 0);
                    break;

                case 6:
                    lampModes[piece] = 3;
                    break;

                case 10:
                    lampModes[piece] = 5;
                    break;
            }
        }
    }

    // Starts a camera shake of the given amplitudes lasting len ms
    private static void startShake(int ampX, int ampY, int len, int sideMode) {
        shakeRandX    = ampX;
        shakeRandY    = ampY;
        shakeEndTime = currentTime + len;
        shakeDirection   = sideMode;
    }

    private static void updateCamera() {
        if (actorCount > 0) {
            // The camera follows the lowest ball on screen.
            int followY = actorY[0] + 32 >> 6;

            if (actorCount > 1) {
                for (int i = 1; i < actorCount; i++) {
                    int ballY = actorY[i] + 32 >> 6;
                    followY = Math.max(ballY, followY);
                }
            }

            int camDy = 0;
            // A ball more than 57 pixels below the camera top scrolls it down, and one less than
            // 40 pixels scrolls it up; cameraY stays within 0 to 89.
            if (followY > cameraY + 97 - 40) {
                camDy = followY - (cameraY + 97 - 40);
                cameraY += camDy;
            }
            else if (followY < cameraY + 40) {
                camDy = followY - (cameraY + 40);
                cameraY += camDy;
            }

            if (camDy != 0) {
                if (cameraY > 89)
                    cameraY = 89;
                else if (cameraY < 0)
                    cameraY = 0;

                // viewY steps toward cameraY by at most 160*counters[2]/4096, e.g. 10 for 256.
                // It moves only on calls where cameraY moved.
                int maxStep = 160 * counters[2] >> 12;
                int scrollStep         = cameraY - viewY;

                if (scrollStep < -maxStep)
                    scrollStep = -maxStep;
                else if (scrollStep > maxStep)
                    scrollStep = maxStep;

                viewY += scrollStep;
            }
        }

        if (currentTime < shakeEndTime) {
            // 0 shakes x both ways, 1 only positive, -1 only negative. Other values leave scrollX
            // and scrollY unchanged until expiry.
            if (shakeDirection == 0) {
                scrollX    = 0 + randomRange(-shakeRandX, shakeRandX);
                scrollY = viewY + randomRange(-shakeRandY, shakeRandY);
            }
            else if (shakeDirection == 1) {
                scrollX = 0 + randomRange(0, shakeRandX);
                scrollY = viewY + randomRange(-shakeRandY, shakeRandY);
            }
            else if (shakeDirection == -1) {
                scrollX = 0 + randomRange(-shakeRandX, 0);
                scrollY = viewY + randomRange(-shakeRandY, shakeRandY);
            }
        }
        else {
            scrollX    = 0;
            scrollY = viewY;
        }

        // The final scroll stays within 0 to 90, even while shaking.
        if (scrollY < 0)
            scrollY = 0;

        if (scrollY > 90)
            scrollY = 90;
    }

    private static void loadTexts(int index, boolean altSet) {
        // Slot 0 of each buffer keeps its count array; the piece references are dropped so the old
        // texts can be collected.
        for (int i = 1; i < 25; i++) {
            textBuffer[i] = null;
            bankC[i] = null;

            for (int j = 0; j < 4; j++)
                messageLines[j][i] = null;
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
            // The chunk count comes first, then each chunk as a 16-bit little-endian length and
            // its bytes.
            chunkCount = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
            texts =  new byte[chunkCount][];

            for (int c = 0; c < chunkCount; c++) { // chunk of text
                short length = (short) (resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
                texts[c] =  new byte[length];
                resourceStream.read(texts[c], 0, length);
            }
        }
        catch (Exception ex1) { /* ignore */
        }

        closeResource();
        System.gc();
    }

    /**
     * Record 1 is 59 bytes: byte 0 musicVolume, byte 1 vibrationEnabled, bytes 2..13 three big-endian
     * scores, bytes 14..22 nine initials. The remaining bytes are zero on a new record and kept
     * otherwise. The method always returns true.
     */
    private static boolean persistGame(boolean save) {
        boolean fallback = false;
        RecordStore recordStore = null;

        // Saving writes record 1 and reading fills the settings; a missing or failed read falls
        // back to defaults and saves them.
        if (save) {
            try {
                recordStore = RecordStore.openRecordStore("MysteryMansionPinball", true);

                byte recordBytes[] = null;
                try {
                    recordBytes = recordStore.getRecord(1);
                }
                catch (Exception e) {
                    recordBytes = new byte[2 + 12 + 45];
                }

                recordBytes[0] = (byte) musicVolume;
                recordBytes[1] = (byte) (vibrationEnabled ? 1 : 0);

                for (int i = 0; i < 3; i++) {
                    // Scores are stored divided by 10, so the last digit is lost: 12,345,678 reads
                    // back as 12,345,670.
                    recordBytes[2 + (i << 2)]     = (byte) ((highScores[i] / 10) >>> 24);
                    recordBytes[2 + (i << 2) + 1] = (byte) ((highScores[i] / 10) >>> 16);
                    recordBytes[2 + (i << 2) + 2] = (byte) ((highScores[i] / 10) >>> 8);
                    recordBytes[2 + (i << 2) + 3] = (byte) ((highScores[i] / 10) & 0xFF);
                }

                for (int i = 0; i < 9; i++)
                    recordBytes[14 + i] = playerInitials[i];

                if (recordStore.getNumRecords() == 0)
                    recordStore.addRecord(recordBytes, 0, recordBytes.length);
                else
                    recordStore.setRecord(1, recordBytes, 0, recordBytes.length);

                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
            }
            catch (Exception ex11) {
            }

        }
        else {
            try {
                recordStore = RecordStore.openRecordStore("MysteryMansionPinball", true);

                if (recordStore.getNumRecords() == 0)
                    fallback = true;
                else {
                    byte recordBytes[] = recordStore.getRecord(1);
                    musicVolume   = recordBytes[0] & 0xFF;
                    vibrationEnabled = recordBytes[1] == 1 ? true : false;

                    for (int i = 0; i < 3; i++) {
                        highScores[i] = (recordBytes[2 + (i << 2)] & 0xFF) << 24;
                        highScores[i] |= (recordBytes[2 + (i << 2) + 1] & 0xFF) << 16;
                        highScores[i] |= (recordBytes[2 + (i << 2) + 2] & 0xFF) << 8;
                        highScores[i] |= recordBytes[2 + (i << 2) + 3] & 0xFF;
                        highScores[i] *= 10;
                    }

                    for (int i = 0; i < 9; i++)
                        playerInitials[i] = recordBytes[14 + i];

                    setMusicVolume(musicVolume);
                }

                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
            }
            catch (Exception ex12) {
                fallback = true;
            }
        }

        if (fallback) {
            try {
                // recordStore is non-null here only when reading failed after the store was opened.
                // An empty store was already closed and nulled, so it is not deleted.
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("MysteryMansionPinball");
                }
            }
            catch (Exception ex2) {
                // ignore
            }

            // Defaults: full volume, vibration on, and three preset scores in ascending order.
            musicVolume = 99;
            vibrationEnabled = true;
            highScores[0] = 1250000;
            highScores[1] = 10000000;
            highScores[2] = 35000000;

            for (int i = 0; i < 9; i++)
                playerInitials[i] = 88;

            persistGame(true);
        }

        return true;
    }

    private static int loadImageResource(String resourcePath, int imageSlot, int entryNo, int frameNo, boolean openIndex, boolean close) {
        try {
            if (images[imageSlot] != null)
                return 1;

            // With openIndex false, the index from an earlier call is reused. With close false, the
            // stream stays open for a following call.
            if (openIndex)
                loadResourceIndex(resourcePath);

            seekResource(entryNo);

            // The entry header gives the lengths of the image's index, mask and per-frame data
            // parts.
            int lenIndex = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
            int lenMask  = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
            int lenData  = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;

            // The buffer is laid out index, frame data, mask; the mask is read into the end before
            // the frame data, because it comes first in the stream.
            byte buf[] = new byte[lenIndex + lenData + lenMask];

            if (resourceStream.read(buf, 0, lenIndex) != lenIndex)
                return -1;

            if (resourceStream.read(buf, lenIndex + lenData, lenMask) != lenMask)
                return -1;

            int numFrames = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;

            // A frame number above the frame count fails with -1.
            if (numFrames < frameNo)
                return -1;

            // Frames are lenData bytes each, so frame frameNo is reached by skipping frameNo whole frames.
            if (frameNo != 0)
                new DataInputStream(resourceStream).skipBytes(frameNo * lenData);

            if (resourceStream.read(buf, lenIndex, lenData) != lenData)
                return -1;

            if (close)
                closeResource();

            System.gc();

            // The assembled bytes are decoded as one image into the slot.
            images[imageSlot] = Image.createImage(buf, 0, lenIndex + lenData + lenMask);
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

            // Each entry is a 32-bit little-endian value shifted left by 6 and then arithmetically
            // right by 8.
            sinTable = new int[257];

            for (int i = 0; i < 257; i++)
                sinTable[i] = (int) (resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8 | (resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24) << 6 >> 8;

            closeResource();

            seekResource(1);

            // The square root table needs entries 0 to 255.
            sqrtTable = new int[257];

            for (int i = 0; i < 256; i++)
                sqrtTable[i] = (int) (resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8 | (resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24);

            closeResource();

        }
        catch (Exception ex) { return false; }

        return true;
    }

    /**
     * Returns a value from start up to end minus one, or end itself when both are equal;
     * randomRange(-32, 32) gives -32 to 31.
     */
    private static int randomRange(int start, int end) {
        if (end == start)
            return end;

        randomBits = random.nextInt();

        if (randomBits < 0)
            randomBits *= -1;

        return start + randomBits % (end - start);
    }

    private static int cos(int i) {
        // Reads the sine a quarter turn earlier: cos(0) is sinTable[64].
        int retIndex = 64 - i;

        if (retIndex < 0)
            retIndex += 256;

        return sinTable[retIndex & 0xFF];
    }

    /**
     * ratio is a slope in 8.8 fixed point (256 = 1.0), and the result is in 256-per-turn units.
     * Slopes up to 1 are added to fixupPos, steeper ones subtracted from fixupNeg. ratio 256
     * gives 65536 / 1968 = 33.
     */
    private static int approximateAtan(int fixupPos, int fixupNeg, int ratio) {
        int output;

        if (ratio <= 256) {
            output = 256 * ratio / (1536 + ((ratio * ratio * 432) >> 16));
            output += fixupPos;
        }
        else {
            output = (ratio << 8) / (432 + ((ratio * ratio * 6) >> 8));
            output = fixupNeg - output;
        }

        return output;
    }

    private static int angleFromVector(int x, int y) {
        // Quadrant by quadrant: (100, 100) gives 33, (100, -100) gives 223, (0, -5) gives 192 and
        // (-100, 0) gives 128.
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

    private static int squareRoot(int xFix) {

        // Each branch shifts x right by an even count so the index lands in the table, then scales
        // the entry back by half that shift. Example: 10000 reads entry 156 and halves it.
        if (xFix >= 0x10000) {
            if (xFix >= 0x1000000) {
                if (xFix >= 0x10000000) {
                    if (xFix >= 0x40000000)
                        return sqrtTable[xFix >> 24] << 8;
                    else
                        return sqrtTable[xFix >> 22] << 7;

                }

                if (xFix >= 0x4000000)
                    return sqrtTable[xFix >> 20] << 6;

                return sqrtTable[xFix >> 18] << 5;
            }

            if (xFix >= 0x100000) {
                if (xFix >= 0x400000)
                    return sqrtTable[xFix >> 16] << 4;

                return sqrtTable[xFix >> 14] << 3;
            }

            if (xFix >= 0x40000)
                return sqrtTable[xFix >> 12] << 2;

            return sqrtTable[xFix >> 10] << 1;
        }

        if (xFix >= 0x100) {
            if (xFix >= 0x1000) {
                if (xFix >= 0x4000) {
                    return sqrtTable[xFix >> 8];
                }
                return sqrtTable[xFix >> 6] >> 1;
            }
            if (xFix >= 0x400) {
                return sqrtTable[xFix >> 4] >> 2;
            }
            return sqrtTable[xFix >> 2] >> 3;
        }

        if (xFix >= 0) {
            return sqrtTable[xFix] >> 4;
        } else {
            return 0;
        }
    }

    /**
     * Sets where and how large each grid cell is drawn, then reads the frame header at startPos.
     */
    private static void setRenderParams(int startPos, int _dx, int _dy, int _mult, int _first, int _scaleX, int _scaleY) {
        gridX       = _dx;
        gridY     = _dy;
        cellW     = _mult;
        cellH    = _first;
        scaleX   = _scaleX;
        scaleY   = _scaleY;
        readFrameHeader(startPos);
    }

    private static void readFrameHeader(int pos) {
        commandIndex        = 0;
        commandsDone = false;
        drawCursor           = pos;

        // The header is three 16-bit little-endian values: record count, grid columns and grid
        // rows; the clip is the grid size times the scale.
        commandCount = videoCommands[drawCursor++] & 0xFF;
        commandCount |= (videoCommands[drawCursor++] & 0xFF) << 8;

        gridColumns = videoCommands[drawCursor++] & 0xFF;
        gridColumns |= (videoCommands[drawCursor++] & 0xFF) << 8;

        gridRows = videoCommands[drawCursor++] & 0xFF;
        gridRows |= (videoCommands[drawCursor++] & 0xFF) << 8;

        gridClipW  = gridColumns * scaleX;
        gridClipH = gridRows * scaleY;
    }

    private static void drawVideoFrame(int snd, int soundAt) {
        int recStart = drawCursor;

        if (commandIndex == soundAt)
            playSound(snd, 1);

        graphics.setClip(gridX, gridY, gridClipW, gridClipH);

        // Past the last record the frame is flagged done and commandIndex steps back one, so the
        // increment below returns it to commandCount rather than beyond.
        if (commandIndex >= commandCount) {
            commandsDone = true;
            commandIndex--;
        }

        int opcode = videoCommands[drawCursor++] & 0xFF;

        // 1: solid fill
        if (opcode == 1) {
            // The colour index is a signed byte from the stream, used as it is.
            graphics.setColor(colorTable[videoCommands[drawCursor++]]);
            graphics.fillRect(gridX, gridY, gridClipW, gridClipH);
        }

        // 2: run-length encoded pixels
        if (opcode == 2) {
            int runCount = videoCommands[drawCursor++] & 0xFF | (videoCommands[drawCursor++] & 0xFF) << 8;

            cellCol = 0;
            cellRow = 0;
            while ((runCount--) > 0) {
                drawByte = videoCommands[drawCursor++] & 0xFF;
                graphics.setColor(colorTable[drawByte >> 6]);

                // Each byte is a 2-bit colour index and a 6-bit run of 0..63 cells, filled left to
                // right and wrapping at gridColumns.
                int numPixels = drawByte & 0x3F;

                while ((numPixels--) > 0) {
                    graphics.fillRect(gridX + cellCol * scaleX, gridY + cellRow * scaleY, cellW, cellH);
                    cellCol++;

                    if (cellCol >= gridColumns) {
                        cellCol = 0;
                        cellRow++;
                    }
                }
            }
        }

        // 3: pixels placed by skip distance
        if (opcode == 3) {
            int pixelCount = videoCommands[drawCursor++] & 0xFF | (videoCommands[drawCursor++] & 0xFF) << 8;

            cellCol = 0;
            cellRow = 0;
            while ((pixelCount--) > 0) {
                drawByte = videoCommands[drawCursor++] & 0xFF;
                graphics.setColor(colorTable[drawByte >> 6]);
                // Each byte adds a skip of 0 to 63 cells and plots one cell in its colour; a skip
                // past the row end wraps to the next row.
                cellCol += drawByte & 0x3F;

                if (cellCol >= gridColumns) {
                    cellCol -= gridColumns;
                    cellRow++;
                }

                graphics.fillRect(gridX + cellCol * scaleX, gridY + cellRow * scaleY, cellW, cellH);
            }
        }

        // A record advances only after more than 100 ms since the last advance; otherwise drawCursor is
        // rewound to where this call began, so the same record is redrawn next call.
        if (currentTime - commandTime > 100) {
            commandTime = currentTime;
            commandIndex++;
        }
        else drawCursor = recStart;

        if (commandIndex >= commandCount) {
            commandsDone = true;
        }
    }

    private static void startVideo(int index, int _dx, int _dy, int _mult, int _first, int _scaleX, int _scaleY) {
        videoStart = index;
        videoFrame = 0;
        videoDone = false;
        // At videoStart, videoFrames holds a frame-count byte followed by one 4-byte little-endian offset
        // into videoCommands per frame.
        int addr = videoFrames[videoStart + (videoFrame << 2) + 1] & 0xFF | (videoFrames[videoStart + (videoFrame << 2) + 2] & 0xFF) << 8 | (videoFrames[videoStart + (videoFrame << 2) + 3] & 0xFF) << 16 | (videoFrames[videoStart + (videoFrame << 2) + 4] & 0xFF) << 24;
        commandTime = currentTime;
        setRenderParams(addr, _dx, _dy, _mult, _first, _scaleX, _scaleY);
    }

    private static void stepVideo(int sound, int soundFrame) {
        if (videoDone)
            return;

        drawVideoFrame(sound, soundFrame);

        if (commandsDone) {
            videoFrame++;

            // The byte after the last frame address, at videoStart + 1 + count*4, names the frame to loop
            // back to. A negative value ends the animation. With count 3 the addresses fill
            // videoStart+1..videoStart+12 and the loop byte is videoStart+13.
            if (videoFrame >= videoFrames[videoStart]) {
                videoFrame = videoFrames[videoStart + (videoFrame << 2) + 1];

                if (videoFrame < 0) {
                    videoDone = true;
                    return;
                }
            }

            int frameAddr = videoFrames[videoStart + (videoFrame << 2) + 1] & 0xFF | (videoFrames[videoStart + (videoFrame << 2) + 2] & 0xFF) << 8 | (videoFrames[videoStart + (videoFrame << 2) + 3] & 0xFF) << 16 | (videoFrames[videoStart + (videoFrame << 2) + 4] & 0xFF) << 24;
            readFrameHeader(frameAddr);
        }
    }

    private static int loadAnimation(String resource, int entryNo) {
        try {
            loadResourceIndex(resource);

            seekResource(entryNo);

            int size = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8 | (resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24;
            int targetSize = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8 | (resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24;

            // Two 32-bit little-endian sizes come first, then the videoFrames bytes and the videoCommands
            // bytes in that order.
            videoCommands    = new byte[targetSize];
            videoFrames = new byte[size];

            if (resourceStream.read(videoFrames, 0, size) != size)
                return -1;

            if (resourceStream.read(videoCommands, 0, targetSize) != targetSize)
                return -1;

            closeResource();
        }
        catch (Exception exio) {
            return -1;
        }

        System.gc();

        return 1;
    }

    private static void setupStage(int stage) {
        // Stages 0 and 2 show 500,000 and 1,000,000 as a score; other stages show texts[24 +
        // stage].
        if (stage == 0 || stage == 2)
            drawScore((long) (500000 * (1 + (stage >> 1))), 30 - stage * 3);
        else {
            clearText(textBuffer);
            appendBytes(textBuffer, texts[24 + stage]);
            drawFormattedText(textBuffer, 4, 0, 10, 6);
        }
    }

// Sound, resource loading, text drawing, key handling and menu drawing.

	static long markTime=-1L;

	static String currentText;
	static int screenMode=0;


	static boolean stateFlag;
	static boolean readyFlag;
	static boolean pendingFlag;
	static boolean doneFlag;

	static short[] shortTable=new short[16];

	/**
	 * The buffer pushMessage has just rotated out of the working slot.
	 */
	static byte[][] finishedLine;



	static int clipHeight;
	static int animIndex2;


	static final byte[][] digitBytes =
	{
		new byte[] { (byte)'0' }, new byte[] { (byte)'1' }, new byte[] { (byte)'2' }, new byte[] { (byte)'3' }, new byte[] { (byte)'4' },
		new byte[] { (byte)'5' }, new byte[] { (byte)'6' }, new byte[] { (byte)'7' }, new byte[] { (byte)'8' }, new byte[] { (byte)'9' }
	};

	static byte[][] numberSegments;


	static final int[] textColors;
	static final Font textFont;

	static int paintCount;
	static byte keyBuffer;
	/**
	 * Loaded from and saved to the record, toggled in the menu; vibrate checks it.
	 */
	static boolean vibrationEnabled;

	/**
	 * Rotates the four buffers in messageLines. The oldest becomes finishedLine and moves to slot 0. lineCount
	 * counts filled slots up to 4.
	 */
	private static void pushMessage() { if (lineCount<4) lineCount++; finishedLine=messageLines[3]; for (int slotNo=3;slotNo>0;slotNo--) messageLines[slotNo]=messageLines[slotNo-1]; messageLines[0]=finishedLine; }

	/**
	 * Offsets count from the oldest kept line: with three lines, 0 gives slot 2 and 2 gives the
	 * newest in slot 0.
	 */
	private static byte[][] queuedMessage(int offset) { if (lineCount<=offset) return null; return messageLines[lineCount-1-offset]; }

	/**
	 * Resets the piece count; the pieces themselves are left in place and overwritten later.
	 */
	private static void clearText(byte[][] bytes) { if (bytes[0]==null) bytes[0]=new byte[1]; bytes[0][0]=0; }

	/**
	 * Writes the digits right to left into numberSegments between two spaces. 1234567 with grouping gives "
	 * 1,234,567 ". Negative values add nothing, and copying stops when out is full.
	 */
	private static void appendNumber(byte[][] out, long value, boolean applyGrouping)
	{
		if (value<0) return;

		// Digits are written from slot 17 downward with a space in slot 18. Example: 1234 without
		// grouping fills slots 14 to 17 and a space at 13, and the copy then appends " 1234 ".
		int index=numberSegments.length-2;

		numberSegments[numberSegments.length-1]=SPACE;

		int count=0;

		do { numberSegments[index--]=digitBytes[(int)(value%10)]; value/=10; count++; if (applyGrouping && count%3==0 && value>0) { numberSegments[index--]=COMMA; } } while (value!=0 && index>=0);
		numberSegments[index]=SPACE;

		while (out[0][0]<out.length-2 && index<numberSegments.length) out[++out[0][0]]=numberSegments[index++];
	}

	/**
	 * Stores a reference to bytes, not a copy, and ignores it when the buffer already holds 23
	 * pieces.
	 */
	private static void appendBytes(byte[][] out, byte[] bytes) { if (bytes==null) return; if (out[0][0]>=out.length-2) return; out[++out[0][0]]=bytes; }

	private static char charAt(byte[][] buffer, int index)
	{
		// Walks the pieces as one string; index 127 past the end acts as the terminator the text
		// loops stop on.
		int offset=0;

		for (int i=1;i<=buffer[0][0];i++)
		{
			if (offset+buffer[i].length > index)
			{
				int value=buffer[i][index-offset];

				if (value<0) value+=256;

				return (char)value;
			}

			offset+=buffer[i].length;
		}

		return (char)127;
	}

	/**
	 * The color argument is ignored. paletteIndex selects the color and textAnchor is the anchor.
	 */
	private static int drawTextBytes(byte[] text, int color, int paletteIndex, int x, int y, int textAnchor)
	{
		clearText(textBuffer);

		appendBytes(textBuffer,text);

		return (drawFormattedText(textBuffer,paletteIndex,x,y, textAnchor));
	}

	/**
	 * Bytes 128 to 255 not listed pass through as the same code points.
	 */
	private static char mapAccentedChar(char ch)
	{
		// Map encoded accented characters (range 128..255) to Unicode
		switch (ch)
		{
			// Uppercase
			case 194: return 'Č';
			case 202: return 'Ě';
			case 209: return 'Ň';
			case 212: return 'Ř';
			case 213: return 'Š';
			case 214: return 'Ž';
			case 217: return 'Ť';
			case 219: return 'Ů';
			case 220: return 'Ď';
			// Lowercase
			case 226: return 'č';
			case 234: return 'ě';
			case 241: return 'ň';
			case 242: return 'ř';
			case 245: return 'š';
			case 246: return 'ž';
			case 249: return 'ť';
			case 251: return 'ů';
			case 252: return 'ď';
			default: return ch;
		}
	}

	/**
	 * Markup: '\n' breaks lines 10 px apart; '<' plus a digit picks textColors[digit] and '>'
	 * restores the default; '$' toggles drawing digits, '+', 'x' and ',' as 6 px iconSheet frames (comma 3
	 * px); '}' toggles blinking; '#C', '#R' or '#L' at a line start sets that line's alignment.
	 * The color argument must be at least 4. Returns the pixel width of the last line.
	 */
	private static int drawFormattedText(byte[][] text, int color, int x, int y, int textAnchor)
	{
		int defaultColor=color;

		graphics.setFont(textFont);

		int height=10;


		int lineWidth=0;

		int startX=x;

		int baseAnchor=textAnchor;

		boolean blinking=false;
		boolean spriteDigits=false;


		char ch;

		// Count the lines and handle the frame markers.
		for (int i=0;(ch=mapAccentedChar(charAt(text,i)))!=127;i++)
		{
			if (ch=='\n') 
				height+=10; 

			// The first pass counts lines for the height and handles frame markers: '|' outlines
			// the top box, and '[' fills it while counters2[3] is at most 100, drawing no text and
			// returning 0.
			if (ch=='|' || ch=='[')
			{
				graphics.setColor(0xFFB02A);

				if (ch=='|')
				{
					graphics.drawRect(0,0,127,20);
				}
				else
				{
					if (counters2[3]<=100)
					{
						graphics.fillRect(0,0,127,20);

						flags[27]=true;

						return (0);
					}
				}
			}
		}

		// A bottom anchor moves the block up by its full height, a vertical centre by half.
		if ((textAnchor & Graphics.BOTTOM)!=0) y-=height; else if ((textAnchor & Graphics.VCENTER)!=0) y-=(height>>1);

		graphics.setColor(textColors[defaultColor-4]);

		flags[27]=false;


		boolean atLineStart=true;


		char scanCh='\0';

		int startIndexOfLine=0;


		int i=0;


		// The second pass measures each line and draws it once its end is reached, applying the
		// line's horizontal anchor to the start x.
		while (scanCh!=127)
		{
			scanCh=mapAccentedChar(charAt(text,i));

			if (scanCh!='|' && scanCh!='{' && scanCh!='[' && scanCh!='}' && scanCh!=']')
			{
				if (scanCh=='$' || scanCh=='$') 
				{
					spriteDigits=(!spriteDigits);
				}
				else
				if (scanCh=='\n' || scanCh==127)
				{
					int drawnCount=0;

					boolean lineSpriteDigits=false;


					if ((textAnchor & Graphics.RIGHT)!=0) x-=lineWidth; else if ((textAnchor & Graphics.HCENTER)!=0) x-=(lineWidth>>1);


					for (;startIndexOfLine<i;startIndexOfLine++)
					{
						char drawCh=mapAccentedChar(charAt(text,startIndexOfLine));

						// Markers are skipped and not counted
						if (drawCh=='|' || drawCh=='[' || drawCh=='{' || drawCh==']' || drawCh=='\0') 
							continue;

						if (drawCh=='}') 
						{
							blinking=(!blinking);

							// Blinking text that starts with the display timer at 0 sets
							// counters2[4] to 390.
							if (blinking && counters2[3]==0) counters2[4]=390;

							continue;
						}

						if (drawCh=='$' || drawCh=='$')
						{
							lineSpriteDigits=(!lineSpriteDigits);
						}
						else

						if (drawnCount==0 && drawCh=='#')
						{
							// Skip the alignment letter
							startIndexOfLine++;
						}
						else

						if (drawCh=='<')
						{
							// Set color
							startIndexOfLine++;

							graphics.setColor(textColors[charAt(text,startIndexOfLine)-'0']);
						}
						else

						if (drawCh=='>')
						{
							graphics.setColor(textColors[defaultColor-4]);
						}
						else
						{
							if (drawCh=='^') 
							{
								drawCh=(char)169;
							}


							// Between '$' markers, digits, '+', 'x' and ',' draw as iconSheet
							// frames 6 pixels wide, a comma only 3.
							if (lineSpriteDigits && (drawCh==',' || drawCh=='+' || drawCh=='x' || (drawCh>='0' && drawCh<='9')))
							{
								// Digits and signs are drawn as iconSheet frames
								x+=6;

								if (drawCh>='0' && drawCh<='9')
								{
									frameRenderer.renderAt(x,y-1,iconSheet,2,4+drawCh-'0',0);
								}
								else
								if (drawCh=='+')
								{
									frameRenderer.renderAt(x,y-1,iconSheet,2,14,0);
								}
								else
								if (drawCh=='x')
								{
									frameRenderer.renderAt(x,y-1,iconSheet,2,15,0);
								}
								else
								if (drawCh==',')
								{
									frameRenderer.renderAt(x,y-1,iconSheet,2,16,0);

									x-=3;
								}
							}
							else
							{
								// Blinking text shows only on frames where config[10] is
								// even.
								if (!blinking || config[10]%2==0) graphics.drawChar(drawCh,x,y,Graphics.LEFT|Graphics.TOP);

								x+=textFont.charWidth(drawCh);
							}
						}

						drawnCount++;
					}

					startIndexOfLine++;

					y+=10;

					if (scanCh=='\n')
					{
						lineWidth=0;
					}

					x=startX;

					textAnchor=baseAnchor;

					spriteDigits=false;
				}
				else
				if (scanCh=='>')
				{
					// Color reset takes no width
				}
				else
				if (scanCh=='<')
				{
					// Skip the color digit
					i++;
				}
				else
				if (atLineStart && scanCh=='#')
				{
					i++;

					char alignCh=mapAccentedChar(charAt(text,i));

					if (alignCh=='C')
					{
						textAnchor=Graphics.HCENTER; 

						x=64;
					}
					else 
					if (alignCh=='R') 
					{
						textAnchor=Graphics.RIGHT; 

						x=128;
					}
					else 
					if (alignCh=='L') 
					{
						textAnchor=Graphics.LEFT; 

						x=0;
					}
				}
				else
				if (spriteDigits && (scanCh==',' || scanCh=='+' || scanCh=='x' || (scanCh>='0' && scanCh<='9')))
				{
					// The measuring pass uses the same widths as drawing so anchoring matches.
					if (scanCh==',') lineWidth+=3; else lineWidth+=6;
				}
				else
				{
					lineWidth+=textFont.charWidth(scanCh);
				}

				// A new line starts after a line break
				atLineStart=(scanCh=='\n' || scanCh==127);
			}

			i++;
		}

		return (lineWidth);
	}

	static Sound music;

	/**
	 * Stops the loaded track if any.
	 */
	private static void stopMusic() { if (music!=null) music.stop(); }

	static int musicVolume; 

	/**
	 * Volume 0 turns sound off and stops the track; any other value turns it on.
	 */
	private static void setMusicVolume(int volume) { musicVolume=volume;  if (volume==0) { soundOn=false; stopMusic(); } else { soundOn=true; } }

	static int currentMusicTrack;

	/**
	 * Tracks 0 to 13 come from "/BGM.pak" as tone sequences.
	 */
	private static void loadMusic(int which)
	{
		if (which<0 || which>13) return;

		music=null;

		loadResourceIndex("/BGM.pak");

		byte[] data=readResource(which,null);

		music=new Sound(data,Sound.FORMAT_TONE);

		System.gc();
	}

	/**
	 * Tracks 0 to 12 play only while sound is on; the track is reloaded only when it changes.
	 */
	private static void playSound(int which, int repeat)
	{
		if (soundOn==false) return;

		if (which<0 || which>=13) return;


		if (music!=null) music.stop();

		if (music==null || which!=currentMusicTrack)
		{
			loadMusic(which);
		}

		currentMusicTrack = which;

		// Volume 66 gives gain 128, 99 gives 200, and 33 gives 64.
		music.setGain((musicVolume==66) ? 128 : ((musicVolume==99) ? 200 : 64));
		music.play(repeat);
	}

	static InputStream resourceStream;

	static int entryCount; static int[] entryOffsets;
	static int dataStart; static int[] entrySizes;

	static final boolean loadResourceIndex(String filename)
	{
		// The index is kept by string identity, so a repeated literal name skips the reload.
		if (filename==resourceName) return(true); resourceName=filename;

		try
		{
			resourceStream=resourceName.getClass().getResourceAsStream(filename);

			// The header is a 16-bit count, then a 32-bit little-endian offset per entry; data
			// starts right after it.
			entryCount=(resourceStream.read()&0xFF) | ((resourceStream.read()&0xFF)<<8);

			dataStart=2+(entryCount<<2); 

			entryOffsets=new int[entryCount];
			entrySizes=new int[entryCount];

			for (int i=0;i<entryCount;i++) 
			{
				entryOffsets[i]= 	((resourceStream.read()&0xFF) | ((resourceStream.read()&0xFF)<<8))	| (
								((resourceStream.read()&0xFF) | ((resourceStream.read()&0xFF)<<8))<<16);
				
				// Sizes are differences of consecutive offsets, so the last entry's size stays 0.
				if (i!=0) entrySizes[i-1]=entryOffsets[i]-entryOffsets[i-1];
			}

			resourceStream.close(); resourceStream=null;

			System.gc();
		}
		catch (Exception e)
		{

		}

		return(true);
	}
  
	/**
	 * Reads entrySizes[which] bytes, or reuse.length bytes when a buffer is passed in.
	 * loadResourceIndex must have run first.
	 */
	private static byte[] readResource(int which, byte[] reuse)
	{
		byte[] resource;
		
		seekResource(which);
		
		try
		{
			// Without a reuse buffer, the entry's recorded size is allocated.
			if (reuse==null) reuse=new byte[entrySizes[which]];
			
			new DataInputStream(resourceStream).readFully(reuse);
		}
		catch(Exception e)
		{
		  
		}
		
		closeResource();
		
		resource=reuse;
		
		return(resource);
	}
	
	static final void seekResource(int which)
	{
        try
		{
			// Reopens the file from the start and skips to the entry's data, so each read starts
			// with a seek.
			resourceStream=resourceName.getClass().getResourceAsStream(resourceName);
			
			int skip=(entryOffsets[which]+dataStart);
			
			new DataInputStream(resourceStream).skipBytes(skip);
		}
		catch (Exception e)
		{
		  
		}
	}
	
	static final void closeResource( )
	{
		try
		{
			resourceStream.close(); resourceStream=null;      
		}
		catch (Exception e)
		{
		  
		} 
	}

	private static void vibrate(int frequency, int duration)
	{
		try
		{
			// vibrationEnabled acts as the vibration setting that the menu toggles.
			if (vibrationEnabled)
				DeviceControl.startVibra(frequency,duration);
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Clears the pause, redoes the resume step and asks for a repaint.
	 */
	public final void resumeGame()
	{        
		if (appPaused)
		{
		  	appPaused=false;
			
			showNotify();
		}

		justResumed=true;
		repaint();
  	}

	public static void pauseScreen()
	{
		// run stops repainting while appPaused is set.
		appPaused=true;
	}
	
	public final void run()
	{
		images=new Image[12];

		random=new Random(System.currentTimeMillis());
        
		// A negative gameStage ends the loop.
		while (gameStage>=0)
		{
			if (!appPaused) 
			{
				repaint();
				
				serviceRepaints(); 
			}
		}
		
		// Frees all images and closes the app.
		for (keyBuffer=0;keyBuffer<12;keyBuffer++) { images[keyBuffer]=null; }
		images=null;
		
		mmpinballMIDlet.instance.destroyApp(true);
	}
	static boolean paintFrozen=false;
	
	public final void paint(Graphics g)
	{	
		// The pound key freezes drawing through paintFrozen.
		if (paintFrozen) 
		
			return; 
			
		System.currentTimeMillis();

		if (appPaused) return;

		paintCount++; 

		graphics=g;

		directGraphics=DirectUtils.getDirectGraphics(graphics);

		updateFrame();

		Thread.yield();

        // Key states are copied after the frame, so a release shows as -1 for exactly one frame.
        updateKeyStates();
	}
	
	/**
	 * keyStatesLive: 1 means held, -1 means released this frame and 0 means idle. Key code 12 only
	 * toggles paintFrozen, which stops paint from drawing.
	 */
	protected final void keyPressed(int keyCode)
	{
		keyBuffer=mapKeyCode(keyCode);
		
		if (keyBuffer==12)
		{
			paintFrozen=!paintFrozen; return;
		}
		
		if (keyStatesLive[keyBuffer]<=0) { keyStatesLive[keyBuffer]=1; }
	}
	
	protected final void keyReleased(int keyCode)
	{
		keyBuffer=mapKeyCode(keyCode);
		
		// Only a held key becomes released; a release without a press changes nothing.
		if (keyStatesLive[keyBuffer]>0) { keyStatesLive[keyBuffer]=-1; }
	}  
	
	private static byte mapKeyCode(int keyCode)
	{
		// Codes: 14 and 13 the soft keys, 5 fire, 1 to 4 up, down, left and right, and number keys
		// 0 to 9 map to 6, 7, 1, 8, 3, 5, 4, 9, 2 and 10.
		switch (keyCode)
		{
			case -22: case -7: case 22: { return (14); }
			case -21: case -6: case 21: { return (13); }
			case -20: case -5: case 8: case 20: { return (5); }
			case -4: case 5: { return (4); }
			case -3: case 2: { return (3); }
			case -2: case 6: { return (2); }
			case -1: case 1: { return (1); }
			case KEY_POUND: { return (12); }
			case KEY_STAR: { return (11); }
			case KEY_NUM0: { return (6); }
			case KEY_NUM1: { return (7); }
			case KEY_NUM2: { return (1); }
			case KEY_NUM3: { return (8); }
			case KEY_NUM4: { return (3); }
			case KEY_NUM5: { return (5); }
			case KEY_NUM6: { return (4); }
			case KEY_NUM7: { return (9); }
			case KEY_NUM8: { return (2); }
			case KEY_NUM9: { return (10); }
		}
		
		return (0);
	}

	static byte[] keyStatesLive;

	private static void updateKeyStates()
	{
		// Copies the live states; released keys are then cleared so the next frame sees 0.
		for (keyBuffer=0;keyBuffer < 23;keyBuffer++)
		{
			keyStates[keyBuffer]=keyStatesLive[keyBuffer];
			
			if (keyStatesLive[keyBuffer]!=0) 
			{
				if (keyStatesLive[keyBuffer]<0) keyStatesLive[keyBuffer]=0;
			}
		}
	}

	/**
	 * counters[6] is the selected row, 0 to 4, and wraps. rowShift shifts the volume and vibration
	 * rows from rows 1 and 2 to rows 0 and 1. Each row sits 15 px below the one before. Menu
	 * actions fire on key release.
	 */
	private static void drawMenu(int y, boolean redrawAll)
	{
		int oldRow=counters[6];

		int volumeText; int vibraText; int vibraValueText; int volumeValueText; int itemText; int rowShift;

		// The title menu (stages below 24) uses texts 19 onward with volume and vibration on rows
		// 1 and 2; the in-game menu uses texts 2 onward with them on rows 0 and 1.
		if (gameStage<24) {
		volumeText=8; vibraText=9; vibraValueText=0; volumeValueText=13; itemText=19; rowShift=1; }
		else { volumeText=3; vibraText=4; vibraValueText=14; volumeValueText=10; itemText=2; rowShift=0; }

		// Up or down releases move the highlight with wrap and play a click after clearing the old
		// bar.
		if (keyStates[1]<0 || keyStates[2]<0)
		{
			fillBar(2,126,39+y,15,10,oldRow,false);

			
			playSound(5,1);
			
			if (keyStates[1]<0)
			{
				if (counters[6]>0) counters[6]--; else counters[6]=4;
			}
			else
			{
				if (counters[6]<4) counters[6]++; else counters[6]=0;
			}
		}

		fillBar(7,121,39+y,15,10,counters[6],true);

		if (counters[6]+rowShift==1)
		{
			if (keyStates[3]<0)
			{
				// Volume cycles 0, 33, 66, 99 and wraps at both ends. Its label is
				// texts[volumeValueText - musicVolume/33].
				musicVolume-=33; if (musicVolume<0) musicVolume=99;

				setMusicVolume(musicVolume);

				flags[4]=true;

				playSound(5,1);
			}
			else if (keyStates[4]<0)
			{
				musicVolume+=33; if (musicVolume>99) musicVolume=0;

				setMusicVolume(musicVolume);

				flags[4]=true;

				playSound(5,1);
			}
		}
		else if (counters[6]+rowShift==2)
		{
			// Left or right toggles vibration and buzzes once to show it.
			if (keyStates[3]<0 || keyStates[4]<0) { vibrationEnabled=(vibrationEnabled ? false : true); vibrate(10,500); }
		}

		// Only rows whose selection changed are redrawn, unless redrawAll is set.
		if (counters[6]==1-rowShift || oldRow==1-rowShift || redrawAll)
		{	
			drawTextBytes(texts[volumeText],0,0+(counters[6]==1-rowShift ? 4 : 4+2),14,40+(1-rowShift)*15+y,Graphics.LEFT|Graphics.TOP);
			
			drawTextBytes(texts[volumeValueText-musicVolume/33],0,(counters[6]==1-rowShift ? 4 : 4+1),95,40+(1-rowShift)*15+y,Graphics.HCENTER|Graphics.TOP);
		}

		if (counters[6]==2-rowShift || oldRow==2-rowShift || redrawAll)
		{
			drawTextBytes(texts[vibraText],0,0+(counters[6]==2-rowShift ? 4 : 4+2),14,40+(2-rowShift)*15+y,Graphics.LEFT|Graphics.TOP);
			drawTextBytes(texts[vibraValueText+(vibrationEnabled ? 0 : 1)],0,0+(counters[6]==2-rowShift ? 4 : 4+1),95,40+(2-rowShift)*15+y,Graphics.HCENTER|Graphics.TOP);
		}

		// Arrow icons beside the two setting rows, bright on the selected row.
		for (int i=1;i<3;i++)
		{
			frameRenderer.renderAt(72,42+15*(i-rowShift)+y,iconSheet, 2,(counters[6]==i-rowShift ? 17 : 19),0);
			frameRenderer.renderAt(115,42+15*(i-rowShift)+y,iconSheet, 2,(counters[6]==i-rowShift ? 18 : 20),0);
		}

		for (int i=0+rowShift;i<5+rowShift;i++)
		{
			if (i==1 || i==2) continue;

			if (counters[6]==i-rowShift || oldRow==i-rowShift || redrawAll)
			{	
				int colorIndex=((counters[6]==i-rowShift) ?  4 : 6);
				
				drawTextBytes(texts[itemText+i-rowShift],0,colorIndex,64,40+(i-rowShift)*15+y,Graphics.HCENTER|Graphics.TOP);
			}
		}
	}
	


	/**
	 * One frame. counters[1] gets the frame time in ms (capped at 83, slowed to 90%, at least 1)
	 * and counters[2] the same in seconds scaled by 4096; clock keeps the real time of the last
	 * frame and currentTime advances by the slowed time. gameStage then picks the updater: 0 reads
	 * the settings and texts, 1 loads one step per frame, 2-3 the title menu, 24-25 the in-game
	 * menu, 32 the table, 33 the end of a game; a negative stage ends run().
	 */
	private static void updateFrame()
	{
		long now=System.currentTimeMillis();

		// The first frame starts both clocks now, so its delta is raised to the 1 ms floor.
		if (clock==-1L) { clock=now; currentTime=now; }

		// Example: 50 ms real time gives counters[1] 45 and counters[2] 184; a long pause is
		// capped at 83, giving 74 and 303.
		counters[1]=(int)(now-clock);
		if (counters[1]>83) counters[1]=83;
		counters[1]=counters[1]*90/100;
		if (counters[1]<1) counters[1]=1;
		counters[2]=(counters[1]<<12)/1000;

		clock=now;
		// clock takes the real time and currentTime the slowed time.
		currentTime+=counters[1];

		switch (gameStage)
		{
			case 0:
				highScores=new long[3];
				playerInitials=new byte[9];
				persistGame(false);
				loadTexts(0,false);
				counters[6]=0;
				gameStage=1;
				break;

			case 1:
				// counters[6] is the load step here and becomes the menu row afterwards.
				if (loadStep()<0) { counters[6]=0; gameStage=2; }
				break;

			case 2:
			case 24:
				// Menu backdrop once, then every row.
				graphics.setClip(0,0,128,128);
				graphics.setColor(6291456);
				graphics.fillRect(0,0,128,128);
				drawMenu(0,true);
				gameStage++;
				break;

			case 3:
				drawMenu(0,false);

				// Title rows: 0 volume, 1 vibration, 2 start, 4 leave.
				if (keyStates[5]<0 || keyStates[14]<0)
				{
					if (counters[6]==2)
					{
						if (flags[4]) { persistGame(true); flags[4]=false; }
						clearSlots();
						resetState(true);
						resetTimers();
						setState(0);
						gameStage=32;
					}
					else if (counters[6]==4)
					{
						persistGame(true);
						gameStage=-1;
					}
				}
				break;

			case 25:
				drawMenu(0,false);

				// In-game rows: 0 resume, 1 volume, 2 vibration, 4 back to the title. The right soft
				// key also resumes.
				if (keyStates[14]<0 || ((keyStates[5]<0) && counters[6]==0))
				{
					if (flags[4]) { persistGame(true); flags[4]=false; }
					setState(0);
					gameStage=32;
				}
				else if (keyStates[5]<0 && counters[6]==4)
				{
					persistGame(true);
					counters[6]=0;
					gameStage=2;
				}
				break;

			case 32:
				// The left soft key pauses into the in-game menu.
				if (keyStates[13]<0) { counters[6]=0; gameStage=24; break; }

				// A tilt leaves the flippers down and stops further nudges.
				if (flags[7])
				{
					updateFlippers(0,0);
				}
				else
				{
					// The down key raises both flippers, left and right raise their own.
					updateFlippers(keyStates[2]>0 ? keyStates[2] : keyStates[3],keyStates[2]>0 ? keyStates[2] : keyStates[4]);

					if (keyStates[7]<0) nudgeTable(-1); else if (keyStates[8]<0) nudgeTable(1); else if (keyStates[1]<0) nudgeTable(0);
				}

				// Balls move first so the tiles they touch queue events for this frame's commands.
				for (int i=0;i<actorCount;i++) moveBall(i);

				processCommands();
				updateGame();
				removeMarkedActors();

				// Ball-to-ball collisions run only with more than one actor.
				if (actorCount>1) resolveCollisions();

				tickSlots();
				updateAnimations();
				updateCamera();

				drawScene(true);
				drawTableParts();
				renderState();
				break;

			case 33:
				// The table stays on screen until a key is released. A score above the lowest kept one
				// is inserted; highScores is ascending, three initials per score.
				drawScene(true);
				drawTableParts();
				renderState();

				if (keyStates[5]<0 || keyStates[14]<0)
				{
					if (score>highScores[0])
					{
						// Example: scores {1,250,000, 10,000,000, 35,000,000} and a new 20,000,000
						// shift the lowest out and give {10,000,000, 20,000,000, 35,000,000}.
						int pos=0;

						while (pos<2 && score>highScores[pos+1]) { highScores[pos]=highScores[pos+1]; for (int c=0;c<3;c++) playerInitials[pos*3+c]=playerInitials[(pos+1)*3+c]; pos++; }

						highScores[pos]=score;
						for (int c=0;c<3;c++) playerInitials[pos*3+c]=88;
					}

					persistGame(true);
					counters[6]=0;
					gameStage=2;
				}
				break;
		}
	}

}
