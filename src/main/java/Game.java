import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas
implements Runnable {
   static boolean started = false;
   static int cameraX;
   static int cameraY;
   static byte currentState;
   static long[] savedCounters = new long[7];
   static boolean[] flags = new boolean[34];
   static int[] counters = new int[31];
   static byte[] resourceData;
   static byte[] slotBytes = new byte[4];
   static boolean[] slotFlags = new boolean[4];
   static long[] slotTimes = new long[4];
   static long lastTick = 0L;
   static boolean stageReady = false;
   static long startTime;
   static long clock = -1L;
   static long[] timeTable = null;
   static byte[] levelData;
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
   static boolean[] collected = new boolean[3];
   static boolean[] itemFlags = new boolean[6];
   static boolean[] collected3 = new boolean[4];
   static int[] ITEM_QUANTITY = new int[5];
   static boolean[] done = new boolean[7];
   static boolean[] shown = new boolean[7];
   static boolean[] actorFlag = new boolean[4];
   static boolean[] done2 = new boolean[4];
   static int[] BAR_FILL = new int[18];
   static byte[] buttonCount = new byte[57];
   static long[] clocks = new long[5];
   static boolean gameOver;
   static boolean retryPending;
   static boolean attacking;
   static boolean hasSpawned = false;
   static boolean active;
   static boolean gameOverShown;
   static boolean paused;
   static boolean hintShown;
   static boolean finished;
   static boolean bonusDue;
   static boolean jumpHeld;
   static boolean coinTaken;
   static boolean redrawNeeded;
   static boolean layoutChanged;
   static boolean warped;
   static boolean bgmStarted;
   static boolean fastMode;
   static boolean moved;
   static boolean dead;
   static boolean skipRequested;
   static boolean bonus;
   static boolean hasKeyB;
   static boolean canSkip;
   static boolean hintPending;
   static boolean assetsLoadedFlag;
   static boolean animEnded;
   static boolean effectActive;
   static boolean retryAllowed;
   static boolean dirty = false;
   static boolean menuOpen;
   static boolean cheatFlag;
   static boolean initialized = false;
   static boolean bonusFlag;
   static long bonusTime = 0L;
   static int pendingEffect;
   static long effectStartTime;
   /**
    * -32768 is the cleared value that pollTimer sets for modes other than 0 and 1.
    */
   static long timerDeadline = -32768L;
   static long timerInterval = 5000L;
   static int[] slotElapsed = new int[18];
   static int[] sfxCounters = new int[18];
   static boolean suspended = false;
   static byte menuIndex = 0;
   static long menuTime;
   static byte[] messageColumn = new byte[59];
   static byte[] savedTileStates = new byte[59];
   static boolean ended = false;
   static int[] popupState = new int[6];
   static long popupTime;
   static int requestedState;
   static int previousState;
   static int difficulty = 0;
   static int level = 1;
   static long score = 0L;
   static int actorCount = 0;
   static int[] actorState = new int[4];
   static int[] actorX = new int[4];
   static int[] actorY = new int[4];
   static int[] actorDist = new int[4];
   static int[] actorAngle = new int[4];
   static int[] actorVx = new int[4];
   static int[] actorVy = new int[4];
   static long[] lastHit = new long[4];
   static int[] removeQueue = new int[4];
   static int queueLength;
   static int[] actorTypes;
   static short[] sampleBuffer = new short[16];
   static int sampleCount = 0;
   static char[] nameChars = new char[4];
   static long[] highScores = new long[4];
   static long[] highScoreTimes = new long[4];
   static SpriteData playerSpriteData;
   static SpriteData popupSpriteData;
   static SpriteData hudSpriteData;
   static SpriteData fontSpriteData;
   static SpriteAnimator effectSprite;
   static SpriteAnimator hud;
   static int solidLimit = 2;
   static int solidLimitAlt = 5;
   static int mapWidth;
   static int mapHeight;
   static int viewX;
   static int viewY;
   static int viewWidth;
   static int viewHeight;
   static byte[] mapData;
   static int[] startPositions = {2432, 11072, 5568, 3904, 5248, 11072};
   static byte[] tileMap = new byte[81];
   static final boolean[] wordLengths = {false, false, false, true, true, true, false, false, false, false, false, true, true,
         true, true, true, false, false, false, true, true, true, true, true, true, true, false, true, true, true,
         true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
         true, true, true, true, true, true, false, true, true, true, true, true, true, true, false, false, false,
         true, true, true, true, true, false, false, false, false, false, true, true, true, false, false, false};
   static int hitX;
   static int hitY;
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
   static byte[] tileStates = new byte[61];
   static byte[] tileTypes = new byte[61];
   static byte[] tileFlags = new byte[61];
   static int channelCount;
   static short[] channelNotes;
   static short[] channelLengths;
   static byte[] channelData;
   static boolean[] sequenceTable;
   static boolean[] savedSequenceTable;
   static byte[] sequenceData;
   static long soundStart = 0L;
   static long soundEnd = 0L;
   static int soundIndex = 0;
   static int soundLength;
   static long effectTime = 0L;
   static int scrollX = 0;
   static int scrollY = 0;
   static int scrollSpeed = 0;
   static byte[][] texts;
   static int textCount;
   static Image[] images = null;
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
   static int scaleX = 1;
   static int scaleY = 1;
   static int stepX = 2;
   static int stepY = 2;
   static int originX;
   static int originY;
   static byte[] saveData;
   static long saveTime;
   static int screenWidth;
   static int screenHeight;
   static boolean saveDirty;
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
   static final byte[] CLOSE_BRACE = {125};
   static final byte[] PIPE = {124};
   static final byte[] OPEN_BRACKET = {91};
   static final byte[] OPEN_BRACE = {123};
   static final byte[] DOLLAR = {36};
   static final byte[][] WORD_MYSTERY;
   static final byte[][] WORD_MOON;
   static final byte[][] WORD_GOLD;
   static byte[][] lines;
   static byte[][] menuLines;
   static byte[][] optionLines;
   static byte[][][] textLines;
   static byte[][] wrappedLines;
   static int column;
   static final int[] HIGHLIGHT_COLORS;
   static final Font font;
   static int volume;
   static boolean soundOn;
   static int currentTune;
   static Sound sound;
   static InputStream inputStream;
   static String resourceName;
   static int keyCode;
   static int[] keyCodes;
   static int keyCount;
   static int[] keyTimes;
   static int pressedKey;
   static int releasedKey;
   static boolean canRetryFlag;
   static int[] rotations;
   static int rotationIndex;
   static byte inputMode;
   static int loopIndex;
   static int tempX;
   static int tempY;
   static byte nextLevelPending;
   static byte nextState;
   static boolean randomSeeded;
   static Random random;
   static int frameCount;
   static long currentTime;
   static Graphics graphics;
   static DirectGraphics directGraphics;
   static boolean firstFrame;
   static byte[] keyStates;
   static byte[] previousKeyStates;

   static {
      (new byte[1])[0] = 36;
      WORD_MYSTERY = new byte[][]{{77}, {89}, {83}, {84}, {69}, {82}, {89}};
      WORD_MOON = new byte[][]{{77}, {79}, {79}, {78}};
      WORD_GOLD = new byte[][]{{71}, {79}, {76}, {68}};
      lines = new byte[19][];
      menuLines = new byte[25][];
      optionLines = new byte[25][];
      textLines = new byte[4][25][];
      HIGHLIGHT_COLORS = new int[]{16580100, 15497728, 16540172};
      // Proportional face, bold style, small size.
      font = Font.getFont(64, 1, 8);
      volume = 99;
      soundOn = false;
      currentTune = -1;
      sound = null;
      rotations = new int[]{0, 8192, 16384, 180, 270, 8462, 16654, 90};
      rotationIndex = 0;
      nextLevelPending = 0;
      nextState = -1;
      randomSeeded = false;
      random = null;
      frameCount = 0;
      currentTime = 0L;
      graphics = null;
      directGraphics = null;
      firstFrame = true;
      keyStates = new byte[23];
      previousKeyStates = new byte[23];
   }

   private static void setState(int state) {
      // Only records the request; currentState stays as it is.
      requestedState = state;
      flags[28] = true;
   }

   private static int ease(int mag, int shift) {
      // Zero counts as negative here, which is harmless because the result is 0.
      int s = mag > 0 ? 1 : -1;
      int abs = Math.abs(mag);
      int m = 1 << shift;
      int b = m - abs;
      // Eases out over 0..2^shift: with shift 8, 128 maps to 192 and 256 maps to 256. Beyond
      // 2^shift the curve turns back down.
      return (m - (b * b >> shift)) * s;
   }

   // Steps along the actor's heading until the tile is free, once per solid limit
   private static void slideToEdge(int ch, int x, int y, int mode) {
      int dx = sin(actorAngle[ch]);
      // The two components come from different lookups and share one angle.
      int dy = sinTable[actorAngle[ch] & 255];

      while (resolveTile(x, y, ch) != 0) {
         x += dx;
         y += dy;
      }

      // Mode 2 adjusts solidLimitAlt; any other mode adjusts solidLimit. Both are put back to 2
      // and 5 before the last pass, so they hold their defaults on return.
      if (mode != 2) {
         solidLimit = 3;
      } else {
         solidLimitAlt = 6;
      }

      while (resolveTile(x, y, ch) != 0) {
         x += dx;
         y += dy;
      }

      if (mode != 2) {
         solidLimit = 2;
      } else {
         solidLimitAlt = 5;
      }

      while (resolveTile(x, y, ch) != 0) {
         x += dx;
         y += dy;
      }

      cameraX = x;
      cameraY = y;
   }

   private static void renderFrame(boolean clear, boolean drawWorld, int textIndex, int tickerIndex) {
      if (clear) {
         graphics.setClip(0, 0, 128, 128);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
      }

      if (drawWorld) {
         drawScene(false);
         clearHeader();
      }

      // The ticker is drawn before the text, so the text lies on top. A negative index skips that
      // layer.
      if (tickerIndex >= 0) {
         drawTicker(texts[tickerIndex], true);
      }

      if (textIndex >= 0) {
         drawTicker(texts[textIndex], false);
      }

   }

   private static void startNextLevel() {
      if (nextLevelPending >= 51 && nextLevelPending <= 63) {
         // Needs either key state 14 below zero or a granted retry. The retry grant is used up
         // below.
         if (keyStates[14] < 0 || canRetryFlag) {
            if (nextLevelPending == 63) {
               counters[0] = counters[6];
            }

            currentState = nextLevelPending;
            // Targets 55-60, and 61 when counters[11] is 3 or less, go to state 55 with 60 queued
            // next.
            if (nextLevelPending == 61 && counters[11] <= 3 || nextLevelPending < 61 && nextLevelPending >= 55) {
               currentState = 55;
               nextState = 60;
            }

            // 47 is outside 51-63, so the transition runs only once per request.
            nextLevelPending = 47;
            counters[19] = 1;
            savedCounters[0] = counters[8];
            savedCounters[1] = counters[9];
            savedCounters[2] = counters[10];
            savedCounters[3] = counters[11];
            savedCounters[4] = counters[12];
            savedCounters[5] = counters[13];
            savedCounters[6] = stageTime;
            canRetryFlag = false;
         }
      }

   }

   private static void setStatusMessage(int kind, int value, int data) {
      if (pendingEffect == 0) {
         // Packs kind into bits 28 and up, value rounded up to tens into bits 24-27, and data into
         // the low 24 bits; value 25 gives (25+9)/10 = 3. A value above 150 spills into the kind
         // bits. Nothing is stored while an earlier effect is still pending.
         pendingEffect = kind << 28 | (value + 9) / 10 << 24 | data & 0xffffff;
         effectStartTime = clock;
      }

   }

   private static boolean pollTimer(int mode, int value, int high) {
      if (mode == 0) {
         timerDeadline = (long)(value & 0x3fffffff);
         // high << 30 is computed as an int before widening, so high 1 adds 0x40000000, but high 2
         // reaches the sign bit and makes the deadline negative.
         timerDeadline |= (long)(high << 30);
      } else if (mode == 1) {
         // Also true right after a reset, because the reset value -32768 is already at or below
         // zero.
         if (timerDeadline <= 0L) {
            return true;
         }
      } else {
         timerDeadline = -32768L;
      }

      return false;
   }

   private static void clearSlots() {
      for(loopIndex = 0; loopIndex < 18; ++loopIndex) {
         slotElapsed[loopIndex] = 0;
         sfxCounters[loopIndex] = -1;
      }

   }

   private static void setSlotTimer(int slot, int seconds) {
      // The value -1 is kept as the unused marker; other values become milliseconds, so 3 becomes
      // 3000.
      if (seconds != -1) {
         seconds *= 1000;
      }

      slotElapsed[slot] = 0;
      sfxCounters[slot] = seconds;
   }

   private static void clearEmptyAmmo() {
      if (BAR_FILL[0] == 0) {
         counters[22] = 0;
      }
   }

   private static void tickSlots() {
      // loopIndex is a shared static field, so nothing called inside these loops may use it.
      for(loopIndex = 0; loopIndex < 18; ++loopIndex) {
         // -1 marks an unused slot and 0 a finished one; neither advances.
         if (sfxCounters[loopIndex] != -1 && sfxCounters[loopIndex] != 0) {
            slotElapsed[loopIndex] += counters[1];
            if (slotElapsed[loopIndex] >= sfxCounters[loopIndex]) {
               sfxCounters[loopIndex] = 0;
            }
         }
      }

      BAR_FILL[14] += counters[1];
   }

   private static void buildMessage(int first, int second, boolean resetColumn, boolean prefix) {
      if (resetColumn) {
         column = 0;
         BAR_FILL[3] = 0;
      }

      // Builds an optional brace, then "$", first, "x", second.
      clearText(textLines[3]);
      if (prefix) {
         appendBytes(textLines[3], CLOSE_BRACE);
      }

      appendBytes(textLines[3], DOLLAR);
      appendNumber(textLines[3], first, false);
      appendBytes(textLines[3], LETTER_X);
      appendNumber(textLines[3], second, false);
      advanceHistory();
   }

   private static void buildNumberMessage(byte[] label, long value, boolean resetColumn, boolean prefix) {
      if (resetColumn) {
         column = 0;
         BAR_FILL[3] = 0;
      }

      clearText(textLines[3]);
      if (prefix) {
         appendBytes(textLines[3], CLOSE_BRACE);
      }

      appendBytes(textLines[3], DOLLAR);
      appendBytes(textLines[3], label);
      appendNumber(textLines[3], value, false);
      advanceHistory();
   }

// 为当前地块重新设置类型
   private static void setTileType(int tile, int kind) {
      switch(kind) {
      case 0:
         tileTypes[tile] = 1;
         break;
      case 1:
         tileTypes[tile] = 4;
         break;
      case 2:
         tileTypes[tile] = 3;
         break;
      // Kind 3 also sets the tile state. Kinds outside 0-6 leave the tile unchanged.
      case 3:
         tileStates[tile] = 2;
         tileTypes[tile] = 2;
         break;
      case 4:
         tileTypes[tile] = 5;
         break;
      case 5:
         tileTypes[tile] = 8;
         break;
      case 6:
         tileTypes[tile] = 9;
      }

   }

   private static void saveState(boolean reset) {
      // Takes one snapshot only; later calls do nothing until restoreState clears initialized.
      // With reset set, it records types 4 and states 0 instead of the live values.
      if (!initialized) {
         // counters[8] is the loop variable, so it holds channelCount afterwards. startNextLevel
         // copies this slot into savedCounters[0].
         for(counters[8] = 0; counters[8] < 59; ++counters[8]) {
            messageColumn[counters[8]] = !reset ? tileTypes[counters[8]] : 4;
            savedTileStates[counters[8]] = !reset ? tileStates[counters[8]] : 0;
         }

         for(counters[8] = 0; counters[8] < channelCount; ++counters[8]) {
            savedSequenceTable[counters[8]] = !reset ? sequenceTable[counters[8]] : false;
         }

         initialized = true;
      }

   }

   private static void restoreState(boolean all) {
      initialized = false;

      // Only tiles 8 to 57 are restored. Unless all is set, tiles 26-30 and 46-48 keep their live
      // values.
      for(int tile = 8; tile < 58; ++tile) {
         if (all || tile != 46 && tile != 47 && tile != 48 && tile != 26 && tile != 27 && tile != 28 && tile != 29 && tile != 30) {
            tileTypes[tile] = messageColumn[tile];
            tileStates[tile] = savedTileStates[tile];
         }
      }

      for(int channel = 0; channel < channelCount; ++channel) {
         // Channels 0 and 1 keep playing unless all is set. Other channels are stopped first, so a
         // channel saved as off stays silent.
         if (all || channel != 0 && channel != 1) {
            stopChannel(channel);
            if (savedSequenceTable[channel]) {
               startChannel(channel);
            }
         }
      }

      // These overrides run after the restore so they win over the saved values.
      if (sfxCounters[2] == -1 && !canSkip) {
         setTileType(8, 1);
      }

      boolean allDone = true;

      for(int i = 0; i < 7; ++i) {
         // Done entries get type 1 and the rest get type 4, on tiles 9 to 15.
         setTileType(9 + i, done[i] ? 0 : 1);
         if (!done[i]) {
            allDone = false;
         }
      }

      if (allDone && buttonCount[48] < 4) {
         setTileType(54, 3);
      }

   }

   private static void startStage(int actor) {
      bonusFlag = true;
      bonusTime = currentTime;
      stageReady = false;
      // With flags[5] set, the actor is not repositioned and no sound plays.
      if (flags[5]) {
         ended = true;
      } else {
         ended = false;
         actorX[actor] = 7744;
         actorY[actor] = 10944;
         updateVector(actor, 0, -30720, true);
         if (BAR_FILL[0] != 1) {
            playSound(2, 1);
         }
      }

   }

   private static void startGame(boolean clear) {
      // While buttonCount[7] is set, the start is only recorded in flags 5 and 6.
      if (buttonCount[7] != -1) {
         flags[5] = true;
         flags[6] = clear;
      } else {
         addActor(0, 7744, 10496, 0, 0);
         if (clear) {
            clearOverlays();
         }

         if (ended) {
            startStage(0);
         } else {
            updateVector(0, 0, 0, true);
         }
      }

   }

   private static int spawnActor() {
      addActor(0, 7744, 10496, 0, 0);
      if (actorCount > 1) {
         warped = true;
      }

      return actorCount - 1;
   }

   private static void updateVector(int actor, int vx, int vy, boolean absolute) {
      if (absolute) {
         actorVx[actor] = vx;
         actorVy[actor] = vy;
      } else {
         actorVx[actor] += vx;
         actorVy[actor] += vy;
      }

      // The squared length is int arithmetic; (0, -30720) gives 943718400. Components must stay
      // within about ±32767 so the sum stays below 2^31.
      actorDist[actor] = expApprox(actorVx[actor] * actorVx[actor] + actorVy[actor] * actorVy[actor]);
      actorAngle[actor] = angleFromVector(actorVx[actor], actorVy[actor]);
   }

   private static void showPopup(int x, int y, int targetX, int targetY, int duration, byte type) {
      // A popup that is still running blocks new ones. queueSound ignores this and overwrites the
      // phase.
      if (popupState[2] == 0) {
         popupState[0] = x;
         popupState[1] = y;
         popupState[2] = 1;
         popupState[3] = 0;
         popupState[4] = targetX;
         popupState[5] = targetY;
         popupSprite.data = popupSpriteData;
         popupSprite.imageBase = 9;
         popupSprite.setFrame(2);
         BAR_FILL[17] = duration;
         buttonCount[54] = type;
      }

   }

   private static void queueSound(int targetX, int targetY, byte type) {
      popupState[2] = 4;
      popupState[4] = targetX;
      popupState[5] = targetY;
      popupState[3] = 0;
      buttonCount[53] = type;
   }

   private static void addScore(long points, boolean applyBonus, boolean toScore) {
      if (applyBonus) {
         if (buttonCount[41] == 1) {
            // Multiplier 1 means ×1.5 and n > 1 means ×n; 100 points become 150, or 300 with 3.
            // Zero or a negative value leaves the points unchanged.
            points += points / 2L;
         } else if (buttonCount[41] > 1) {
            points *= (long)buttonCount[41];
         }
      }

      if (!toScore) {
         // This path never checks score milestones.
         BAR_FILL[11] = (int)((long)BAR_FILL[11] + points);
      } else {
         if (dirty) {
            // The dirty multiplier is applied after the bonus and adds to clocks[2] as well as the
            // score.
            points *= (long)buttonCount[56];
            clocks[2] += points;
         }

         score += points;
         checkScoreMilestone();
      }

   }

// 分数超过当前阈值时弹出提示
   private static void checkScoreMilestone() {
      // Past ten digits, the score wraps to zero, the threshold resets to 250000000 and the
      // current tiles and channels are saved first.
      if (score > 9999999999L) {
         saveState(false);
         startChannel(3);
         flags[7] = true;
         cheatFlag = true;
         clocks[1] = 250000000L;
         redraw();
         score = 0L;
      } else if (score >= clocks[1]) {
         redraw();
         // The threshold grows by 2.5 each time: 250000000, 625000000, 1562500000. Only one
         // threshold is passed per call, so a large jump catches up over later calls.
         clocks[1] = clocks[1] * 5L / 2L;
         // The message shows the new threshold, because it is updated first.
         showMessage(-1, texts[142], -1, false, 0, (byte[])null, clocks[1], true, false, (byte[])null);
      }

   }

}
