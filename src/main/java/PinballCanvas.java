/*
 * Holds the game's state in static fields of one canvas and provides the helpers that change it:
 * particle bursts, the message queue, timers, object checkpoints, ball and paddle handling, screen
 * transitions and scoring. Most switches live in the shared flags array, and scratch fields are
 * reused as temporaries across methods. drawParticles both updates and paints a burst each frame
 * from the packed particles array. Timers count up by elapsed in updateTimers, and callers poll
 * them with isTimerDone. Score changes go through addScore, which also hands out extra lives and
 * handles the score passing its cap.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field and helper is static, so methods share results through fields instead of
 * return values.
 */
public final class PinballCanvas extends Canvas implements Runnable {
    /**
     * When set, drawHud repeats the setup of the current screen as if it had just been
     * entered, then clears the flag at the end of that pass.
     */
    static boolean redraw;
    /**
     * Indexed switches shared by all commands. Examples: flags[67] limits which commands run,
     * flags[13] links command 36 to 37, flags[6] links 41 to 42, flags[11] links 55 to 56,
     * flags[25] and flags[26] pass state between 53 and 54, and flags[27] asks for the bonus-stage
     * update after a batch.
     */
    static boolean[] flags = new boolean[116];
    static long player1Score;
    static long player2Score;
    /**
     * Reset to 0 by both `openOverlay` and `pushOverlay` when they switch `state` to 33.
     */
    static byte phase;
    static int frameDelay = 33;
    /**
     * `traceEndX` and `traceEndY` receive the final x and y reached by `traceLine`.
     */
    static int traceEndX;
    static int traceEndY;
    /**
     * Set by `openOverlay` to the overlay kind, narrowed to a byte.
     */
    static byte overlayKind;
    /**
     * `openOverlay` fills the seven slots in order from `scratchIndex`, `scratchCount`, `scratchRatio`,
     * `scratchA`, `scratchB`, `scratchC` and `scratchLong`; the int values widen to long.
     */
    static long[] savedValues = new long[7];
    /**
     * Records the state that was active when `pushOverlay` switched to state 33.
     */
    static int savedScreen;
    /**
     * texts indices for the list in states 85 and 86. Entry 0 opens state 81 and entry 1 is
     * drawn as a heading. Every other entry has the form title#count, and the strings that
     * directly follow its index are the count sub-entries that state 85 steps through.
     */
    static short[] menuOffsets = {67, 31, 68, 70, 73, 76, 79, 81, 84, 87, 91, 94, 98, 102, 105, 113, 117, 120, 124, 128, 130, 133, 136, 144, 148};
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
    static byte[] initials;
    /**
     * `header`, `ballNoGravity`, `ballLaunchTime` and `lastContactTime` all have four entries, so they
     * line up by slot number.
     */
    static byte[] header = new byte[4];
    static int plungerCharge;
    /**
     * Per-ball flag that skips the gravity increment for one frame when true. moveBall clears
     * it every frame after that check, so it has to be set again each frame to keep holding.
     */
    static boolean[] ballNoGravity = new boolean[4];
    /**
     * -1 means no lockout. A launch stores now here, which suppresses gravity for 315 ms
     * before the value is reset to -1.
     */
    static long[] ballLaunchTime = new long[4];
    /**
     * Scaled frame delta in milliseconds, always between 1 and 74 after updateFrame; every timer
     * in drawHud advances by it.
     */
    static int elapsed;
    /**
     * Per-tick step scale in states 82 and 85, read as a fraction of 4096 by the shifts there.
     */
    static int timeScale;
    // particle effect block: header values followed by 7 ints per particle from index 16
    static int[] particles = new int[128];
    /**
     * Replaced by the mode argument each time `startParticles` runs.
     */
    static int gravity;
    /**
     * Text drawn in the scrolling list of state 26 in place of any tileIndex entry equal to 3.
     */
    static String version;
    /**
     * Countdown bar state for screen 13; lastSecond holds the last whole second drawn, so the
     * countdown levels repaint only when it changes.
     */
    static long barDuration = 0L;
    static int barPosition;
    static int barStep;
    static int lastSecond;
	static int captionCharTime = 0;
	static int subCaptionCharTime = 0;
    /**
     * Shared cursor. In loop states it is the highlighted row. In the multi-tick setups (13, 20,
     * 124) it is the step index. In states 28 to 32 it is 9 or 10, made negative to signal a back
     * choice.
     */
    static int menuCursor = 0;
    static int launchSpeed = 0;
    /**
     * Millisecond deadline set when the logo starts; state 2 leaves only once the clock has passed
     * it.
     */
    static long logoDeadline;
    /**
     * -1 marks that no frame has been timed yet, so the first updateFrame measures a zero delta
     * instead of the time since the epoch.
     */
    static long currentTime = -1L;
    /**
     * Three slots written as 8-byte big-endian values at record offsets 2, 10 and 18; syncStore
     * needs the array allocated with at least three entries.
     */
    static long[] highScores = null;
    /**
     * Three names stored as three bytes each at record offsets 26, 29 and 32; every saved name
     * needs at least three characters because charAt(0) to charAt(2) are read.
     */
    static String[] highScoreNames = null;
    /**
     * Animation data by slot, created on demand by loadAnimation and emptied by unloadAnimation.
     */
    static FrameDataLoader[] frameLoaders;
    /**
     * `drawScore` paints each digit with frame 5 plus the digit's value.
     */
    static FrameAnimator spriteDigits = new FrameAnimator();
    static FrameAnimator effectLayer = new FrameAnimator();
    static FrameAnimator bubbleAnim = new FrameAnimator();
    static FrameAnimator arrowCursor = new FrameAnimator();
    static FrameAnimator boxCursor = new FrameAnimator();
static FrameAnimator ballAnim= new FrameAnimator();
static FrameAnimator tableCells = new FrameAnimator();
static FrameAnimator diverterSprite = new FrameAnimator();
static FrameAnimator bonusSprite = new FrameAnimator();
    /**
     * Animated marker drawn on both sides of the highlighted row. States 13, 20 and 84 set its
     * sequence, repeat mode and delay before their menus appear.
     */
    static FrameAnimator rowMarker = new FrameAnimator();
    static FrameAnimator bgAnim = new FrameAnimator();
    static FrameAnimator fxAnim = new FrameAnimator();
    static FrameAnimator barAnim = new FrameAnimator();
	/**
	 * Sprite shared by every text call; its sheet, frame and colour are overwritten for each
	 * glyph.
	 */
	static FrameAnimator fontSprite = new FrameAnimator();
    /**
     * Shared temporaries for drawParticles and the checkpoint loops. A caller must not expect them
     * to keep a value across a call to a helper that uses them.
     */
    static int scratchIndex;
    static int scratchCount;
    /**
     * Reused scratch value: a 0..3 frame counter in states 23, 26 and 79, the view target in state
     * 82, and the sub-entry index in state 85.
     */
    static int scratchRatio;
    /**
     * Loop position for the dotted leader in state 79, the '#' position in state 85, and the '#'
     * position of each row in state 86.
     */
    static int scratchA;
    /**
     * Vertical scroll offset in state 26, and the '|' position in state 85.
     */
    static int scratchB;
    /**
     * Reused scratch value: the previous tileIndex value in state 26, the load step in state 32,
     * the row indent in state 79, and the horizontal scroll offset in state 85.
     */
    static int scratchC;
    static long scratchLong;
    /**
     * Scratch string shared across screens. State 86 leaves the selected title here, and state 85
     * then draws it as its heading.
     */
    String text;
    String bottomText;
    static int tiltCount = 0;
    /**
     * -1 means no idle period has begun; resetTable puts it back to -1 with tiltCount at zero.
     */
    static long tiltTimer = -1L;
    static int wheelResult;
    static int wheelIndex;
    static int wheelCountdown;
    static int wheelStopTick;
    static int wheelStepPeriod;
    /**
     * -1 at start; `openOverlay` sets it to 1.
     */
    static int selectedIndex = (-1);
    /**
     * First menuOffsets index shown in state 86's six-row window. It moves by one only when the
     * selection steps past an edge of the window.
     */
    static int guideTop = 0;
    /**
     * Row of the selection inside state 86's window, kept within 0..5; stepping past either end
     * shifts guideTop instead.
     */
    static int guideRow = 0;
    /**
     * Edge marker for state 86: 1 after the list returns to its top, -1 after it scrolls down, and
     * 0 once the selection moves inside the window.
     */
    static int guideEdge = 1;
    /**
     * Selected menuOffsets index in state 86. Moves to and from 0 jump by two, so the heading at
     * index 1 is never selected.
     */
    static int guideIndex = 0;
    /**
     * Idle HUD time in milliseconds for the low levels; it wraps at 8000, and a nonzero value
     * stops the full score redraw unless the score changed.
     */
    static int hudTimer = 0;
    /**
     * Progress through the six-key sequence in state 15. It only moves forward; a wrong key leaves
     * it where it is.
     */
    static int cheatStep = 0;
    /**
     * Set to 1 or 2 by the first two rows of the main menu before state 36.
     */
    static int playerCount = 1;
    static int currentPlayer = 1;
    static int fadeTimer2 = 0;
    static long bonusStartTime = 0L;
    /**
     * `openDialog` stores its kind argument here after narrowing it to a byte.
     */
    static byte dialogKind = 0;
    static long lastInputTime;
    static int bonusTimer = 0;
    /**
     * Refreshed whenever the ball's half of the board has flipperState 0. The glide stops in
     * moveBall only run once 1000 ms have passed without such a refresh.
     */
    static long[] lastContactTime = new long[4];
    static long blinkTime;
    static long bestScore;
    static byte levelGroup = 0;
    /**
     * Written only by checkTile, which resets it to 0 on every call, so it always reflects the
     * most recent check. Positive values come from tiles 5 and 6, negative values from tiles 2 and
     * 3.
     */
    static int flipperContact = 0;
/**
 * projectPoint reads pairs at flipperIdx*2 and (flipperIdx+3)*2, so with twelve entries flipperIdx can only be 0, 1 or 2.
 */
static int shotAngles[] = {-53, -37, 165, 140, 181, 173, -73, -57, 185, 160, 201, 193};
    /**
     * Fifteen entries, the same count as `mysteryAvailable`, so the two arrays line up by index.
     */
    static int[] mysteryWeights = {8511, 6808, 8511, 2553, 3404, 2553, 4255, 4255, 4255, 4255, 4255, 4255, 2553, 2553, 2553};
    static boolean[] mysteryAvailable = new boolean[15];
    /**
     * Picks the branch most commands take. runCommands itself sets it to 0, 3, 4, 5, 8 and 11, and
     * the timedMode branch of case 12 saves the old value so it can choose the matching cleanup.
     */
    static byte gameState;
    static int bonusFrame;
    static int extraBalls;
    /**
     * Case 34 matches only while this is 0 and case 35 only while it is 1, unless flags[46] is
     * set. A match sets it to 2, so neither command matches again until it is set back to 0 or 1.
     */
    static byte holdState;
    /**
     * Three toggles flipped by commands 38 to 40 at index cmd - 38. All three being true is the
     * completion condition for that group.
     */
    static boolean[] targetHit = new boolean[3];
    static int choiceIndex;
    static byte multiballHits;
    static byte multiballGoal;
    /**
     * Tested against zero by cases 12 and 50; a zero value can send case 12 to gameState 11 and
     * case 50 to gameState 8.
     */
    static byte ballsLeft;
    /**
     * Incremented once for every jackpot paid in case 53.
     */
    static byte jackpotPasses;
    /**
     * Multiplies the case 53 jackpot: the n-th jackpot pays 100000 * n.
     */
    static byte jackpotCount;
    static int pendingAction;
    static int pendingStep = -1;
    static byte requestedScene;
    static Vector messages;
    static int messageDuration;
    static int messageTimer;
    static int messageBlinkTime;
    /**
     * Cycles 0, 1, 2, 3 through case 42, then goes back to 0 on the payout hit; the value decides
     * how many of slots 48 to 50 are lit.
     */
    static byte lockCount;
    static byte kickoutStep;
    /**
     * Counts completed steps in case 31 from 0 up to 3. It is set to 4 when the sequence completes
     * outside gameState 8.
     */
    static byte kickoutLamp;
    static byte choice;
    /**
     * Raised by case 37 when rightMode is 1 and capped at 3; it picks both the slots lit and the
     * award.
     */
    static byte rightLevel;
    /**
     * Routes case 43 when flags[10] is set. The third lap in case 43 sets it to 19, which selects
     * the branch that starts gameState 5.
     */
    static byte rampMode;
    /**
     * Incremented on each case 43 hit while flags[10] is clear; reaching 3 ends the round.
     */
    static byte lapCount;
static byte diverterAnim;
static byte shownDiverterAnim;
    /**
     * Changes how cases 42, 47 and 61/62 react. The values 0, 6 and 16 have their own branches.
     */
    static byte orbitMode;
    /**
     * Counts case 47 hits while orbitMode is 0. Hits 1 to 3 pay 15000 per step and later hits pay
     * a million per step above 3.
     */
    static byte orbitCount;
    /**
     * Selects the case 56 branch. It is reset to 0 when a case 38-40 lamp turns off, set to 1 when
     * all three lamps light in modes 0, 8 and 10, and reset from 4 to 0 by case 56.
     */
    static byte leftMode;
    /**
     * Running award for the leftMode 0 branch of case 56. It grows by 100000 after each payout, so
     * each payout uses the value from before the increase.
     */
    static int leftScore;
    /**
     * Selects the case 37 branch in modes 0 and 10. It follows the same reset and set rules as
     * leftMode in case 38-40, and case 37 moves it from 5 back to 0.
     */
    static byte rightMode;
    /**
     * Running award for the rightMode 0 branch of case 37. It grows by 100000 after each payout;
     * gameState 9 pays it without growing it.
     */
    static int rampScore;
    /**
     * Routes case 60 in modes 0 and 10. Case 44-46 sets it to 9 once all three targets are lit,
     * which moves case 60 from the battle branch to the collect branch.
     */
    static byte centerMode;
    /**
     * Counts case 60 hits against centerHitsNeeded in the battle branch. It is set to 4 when gameState 4
     * starts.
     */
    static byte centerCount;
    /**
     * Number of case 60 hits needed to start gameState 4. It goes up by one each time that mode
     * starts, at most five times in total (tracked by centerLevel).
     */
    static byte centerHitsNeeded;
    static int bonus;
    /**
     * Cleared in full whenever case 60 starts gameState 4.
     */
    static boolean[] rewardPaid = new boolean[4];
    static byte specialMode;
    static byte savedSpecialMode;
    static byte spinCount;
    static byte rightShots;
    /**
     * Multiplies the case 60 award: the n-th battle hit pays 75000 * n. gameState 9 treats a zero
     * count as 1.
     */
    static byte centerShots;
    static byte rolloverCount;
    /**
     * Multiplier for the bounty paid in case 52. Case 56 raises it by one on every third leftMode 0
     * hit, up to 4.
     */
    static byte laneLevel;
    /**
     * Current level consumed by case 52. The values 12 to 15 have their own actions, and 0 means
     * nothing is pending. Cases 54, 56 and 57-59 push a level here and save the old value in
     * savedBonusMode.
     */
    static byte bonusMode;
    /**
     * Score part of the case 51 payout; it grows by 20000 after each payout, together with awardBonus.
     */
    static int awardScore;
    /**
     * Bonus part of the case 51 payout; it grows by 20000 after each payout, together with awardScore.
     */
    static int awardBonus;
    static long previousModeScore;
    /**
     * Switches case 27 between its two branches: 0 takes the first and becomes 1, and 1 takes the
     * second and goes back to 0.
     */
    static byte kickoutState;
    static byte collectCount;
    /**
     * Countdown for commands 57 to 59 in modes 0 and 10. Each hit lowers it by one, and the hit
     * that finds it at 1 pays out and sets it back to 15.
     */
    static byte bumperHitsLeft;
    /**
     * Bounty paid and reset to 10000 by case 52. Case 60 multiplies it by multiplier in the collect
     * branch, and the fourth gameState 1 hit of case 60 doubles it.
     */
    static int bonusPoints;
    static byte multiplier;
    /**
     * Only indices 0 to 2 are written by runCommands, at cmd - 44 for commands 44 to 46.
     */
    static boolean[] targetLit = new boolean[6];
    static byte extraCount;
    static int rolloverScore;
    static byte totalUnits;
    static byte unitSlot;
    /**
     * Filled only by distributeUnits, one count per slot, always summing to totalUnits.
     */
    static byte[] unitsPerSlot = new byte[3];
    static byte letterCount;
    /**
     * Lamp numbers for the five letter targets; resetTable loads them in the order 26, 27, 25, 28,
     * 24, and restoreLamps lights them by position against letterCount.
     */
    static int[] letterLamps = new int[5];
    /**
     * One-level save slot for bonusMode. Case 52 moves it back into bonusMode and clears it to
     * 0.
     */
    static byte savedBonusMode;
    static byte savedRampMode;
    static byte savedOrbitMode;
    static byte savedCenterMode;
    static int awardChoice;
    static boolean[] collected = new boolean[7];
    static long nextExtraScore;
    static boolean[] modeDone = new boolean[7];
    static boolean[] doorOpen = new boolean[4];
    static byte timesDone;
    static boolean[] lockLetters = new boolean[4];
    /**
     * Choices made in gameState 5: index 0 gets a column 0 to 2 from commands 44-46, index 1 gets
     * the raw command id 61 or 62, and index 2 gets a column 0 to 2 from commands 38-40. Case 43
     * fills all three with -1 when it starts gameState 5.
     */
    static byte[] modePicks = new byte[3];
    static byte centerLevel;
    static byte stageIndex;
    /**
     * Nonzero after case 43 or case 60 starts gameState 5 or 4. Case 12 then runs its cleanup
     * branch and clears it to 0.
     */
    static byte timedMode;
    static int playTime;
    static byte[] eventData = new byte[5];
    static byte hintCode;
    static byte bonusFactor = 0;
    static long bonusScore;
    static byte hurryCount;
    static byte animTick = 0;
    static byte gaugeHits = 0;
    static byte gaugeCells = 0;
    static byte ballsToRelease;
    static int dialogAction;
    static int transitionSong = -1;
    static byte fadeType = 0;
    static byte transitionType = 0;
    static long remainingTime;
    static long respawnTime = 0L;
    static String promptTitle;
    static String promptText;
    static int promptAction;
    static int pendingFlash;
    static long flashStart;
    /**
     * -32768 is the value timerCommand stores for any command other than 0 and 1.
     */
    static long timerValue = -32768L;
    /**
     * Set back to 5000 each time case 43 or case 60 starts a timed mode.
     */
    static long idleLimit = 5000L;
    /**
     * Twenty-one countdown slots in milliseconds. A limit of -1 means stopped, 0 means expired,
     * and any other value is running.
     */
    static int[] timerElapsed = new int[21];
    static int[] timerLimits = new int[21];
	/**
	 * Byte position in drawBytes text that marks the glyph shown or hidden by flags[91].
	 */
	static int choiceAction = 0;
	/**
	 * Per-glyph state read by drawBytes when flags[53] is set; true gives colour 5.
	 */
	static boolean[] choiceFlags;
    static long markTime;
    /**
     * Indexed by currentPlayer - 1, so currentPlayer must be 1 or 2 when level 18 reads it.
     */
    static byte[] worldSprites = {-1, -1};
    static byte loadedSprite = -1;
    static int messageDelay;
    /**
     * Snapshot of objectStates and objectValues. Only slots 1 to 80 are copied, so slot 0 is never
     * used.
     */
    static byte[] checkpointStates = new byte[81];
    static byte[] checkpointValues = new byte[81];
    static boolean checkpointSaved = false;
    /**
     * Slot 0 holds exitX, 1 exitY, 2 a busy state (1 for a capture, 4 for a hold, 0
     * when idle), 3 progress reset to 0, and 4 and 5 the position.
     */
    static int[] transition = new int[6];
    static boolean scoreOverflow;
    static String rightLabel;
    static String leftLabel;
    static long shownScore;
    static int screen;
    /**
     * Written only at the end of drawHud, so comparing it with screen tells a case whether
     * this is the first pass since the level changed.
     */
    static int lastScreen;
    static int rankTimer = 0;
    static int rankMode = 1;
    static int pageLines;
	static String caption;
	static String subCaption;
	static int captionTime;
    /**
     * Saved as an 8-byte value at bytes 46 to 53 of a level block.
     */
    static long score = 0L;
static int layerCount = 2;
  static int ballsInPlay = 0;
/**
 * Per-ball arrays of four slots each, so ballsInPlay must stay at four or below.
 */
static int ballDrawLayer[] = new int[4];
    static int[] ballLayer = new int[4];
    /**
     * Fixed-point positions at 64 units per tile; (v + 32) >> 6 rounds to the nearest tile, so
     * 10688 maps to tile 167.
     */
    static int[] ballX = new int[4];
    static int[] ballY = new int[4];
	static int[] ballSpeed = new int[4];
	static int[] ballAngle = new int[4];
    static int[] ballVelocityX = new int[4];
    static int[] ballVelocityY = new int[4];
	static long[] ballTurnTime = new long[4];
	static long[] ballGlanceTime = new long[4];
  static int removalSlots[] = new int[ 4 ];
  static int removalCount;
	/**
	 * Two-slot per-flipper input state: 0 idle, 1 just pressed, 2 held, -1 just released.
	 */
	static int[] flipperState;
	static int lastDeflection = 0;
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
    static char[] ballTileTouched = new char[4];
    /**
     * These defaults are 2 and 5. `traceLine` raises one of them to 3 or 6 for its middle pass and
     * then restores the default.
     */
    static int leftFlipperWallTile = 2;
    static int rightFlipperWallTile = 5;
    static int steerX;
    static int steerY;
/**
 * In this code it holds the record count read in stage 4, which sizes mapWidths, lineEnds,
 * originX, originY, mapTileOffsets and mapRuns.
 */
static int mapLayerCount;
static int mapWidths[];
static int lineEnds[];
static int originX[];
static int originY[];
static int mapTileOffsets[][];
static byte mapRuns[][];
    /**
     * Three x,y pairs in position units, read as flipperPivots[j*2] and flipperPivots[j*2+1]. The
     * nearest-point searches only examine pairs 1 and 2, and pair 0 is picked directly by hit
     * code.
     */
    static int[] flipperPivots = {3264, 16640, 7744, 6400, 7168, 16640};
static int cellCol;
static int cellRow;
static int gridLineX;
static int gridLineY;
static int launchPower;
static int launchAngle;
static int launchAngleTarget;
static int launchX;
static int launchY;
	static byte[] ballSegment = new byte[4];
	static byte[] ballSegmentSide = new byte[4];
    static long tiltTime;
  /**
   * fillSlot treats a negative entry as free and claims the first one by writing 0; if no entry is
   * negative, nothing changes.
   */
  int[] plusSlots = new int[5];
  int[] minusSlots = new int[5];
  /**
   * blockIndex and blockOffset form the read cursor into the current sequence, and they persist
   * between fillSlot calls.
   */
  int blockIndex;
  int blockOffset;
    /**
     * A jagged table of three groups with 4, 4 and 5 rows of different lengths; every entry is -1,
     * 0 or 1.
     */
    int[][][] neighborOffsets = new int[][][] {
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
static byte mapLayer1[];
static byte mapLayer2[];
static byte mapMask[];
static byte mapFlags[];
  static int outerIndex;
  static int innerIndex;
  /**
   * The three cell arrays share one index. resetCells starts at index 9, and updateAnimation
   * clears bits only in cells 0 to 80.
   */
  static byte       objectValues[] = new byte[ 116 ];
  static byte       objectStates[] = new byte[ 116 ];
  static byte       objectFlags[] = new byte[ 116 ];
static int objectCount;
/**
 * Indexed as group, then cell, then byte; a cell stored with length zero is null.
 */
static byte groupFrames[][][];
    /**
     * Starts as null. It must be assigned before runCommands reaches a case that reads it (31,
     * 44-46, 51, 54, 60, 61/62), or that case throws NullPointerException.
     */
    static boolean[] groupActive;
    static boolean[] groupQueued;
  static byte[] groupFrame;
  static long groupTick = 0L;
  static long groupTime = 0L;
  /**
   * Kept between 2 and 110 by updateCamera.
   */
  static int        cameraTargetY = 0;
  static int        cameraSmoothY;
  // Time at which the current screen shake ends
  static long       shakeEnd     = 0;
  static int        shakeX= 0;
  static int        shakeY = 0;
  static int        shakeMode   = 0;
    /**
     * Byte-encoded texts indexed by fixed numbers. They are drawn directly through drawBytes, or
     * turned into Strings with the platform default charset.
     */
    static byte[][] texts;
  static int        textCount;
    /**
     * A non-null entry makes loadImageFromPak return at once, so clearImage must run before that
     * index can be loaded again.
     */
    static Image[] images = null;
    /**
     * cosTable, sinTable and spriteW hold 257 entries from pak entries 0, 1 and 2, shifted on load;
     * sqrtTable comes from entry 3 unshifted. All four are null until loadMathTables runs and again
     * after clearMath.
     */
    static int[] cosTable;
    static int[] sinTable;
    static int[] spriteW;
    static int[] sqrtTable;
	/**
	 * Draw command stream, the second block read by loadScript.
	 */
	byte[] scriptDraw;
	/**
	 * Four colours, indexed by a draw byte's top two bits (0..3) or by the colour byte of form 1.
	 */
	int[] gridColors = new int[] { 
    		0x600000, 0xffff00, 0xff600d, 0xffb02a
    	};
	/**
	 * Grid width in cells; the run and skip decoders wrap scratchCellX against it.
	 */
	int gridColumns;
	/**
	 * Row count filled by draw form 1.
	 */
	int gridRows;
	/**
	 * Number of draw commands in the batch; reaching it sets flags[110].
	 */
	int drawCommandCount;
	int drawCommandIndex = 0;
	/**
	 * Read position in scriptDraw, advanced by every byte a command consumes.
	 */
	int drawCursor = 0;
	int drawByte;
	/**
	 * gridX and gridY are the grid's x and y origin and also the clip origin.
	 */
	int gridX = 0;
	int gridY = 0;
	/**
	 * cellW and cellH are a cell's drawn width and height, while cellStepX and cellStepY are the
	 * horizontal and vertical step between cells; with the defaults each 1-pixel cell leaves a
	 * 1-pixel gap.
	 */
	int cellW = 1;
	int cellH = 1;
    /**
     * cellStepX and cellStepY default to 2 until setGridRegion overwrites them; readHeader multiplies the
     * parsed header values by them.
     */
    int cellStepX = 2;
	int cellStepY = 2;
	/**
	 * gridClipW and gridClipH are the clip width and height for the grid.
	 */
	int gridClipW;
    int gridClipH;
	/**
	 * Script step table, the first block read by loadScript.
	 */
	byte[] scriptSteps;
	/**
	 * scriptPak and scriptEntry name the loaded resource, so loadScript can skip reloading the
	 * same one.
	 */
	String scriptPak = "";
	int scriptEntry;
	/**
	 * Start of the active step table within scriptSteps.
	 */
	int scriptStart;
	/**
	 * Index of the current script step.
	 */
	int scriptStep;
	/**
	 * Per font, a map from character code to glyph frame, -1 where there is none.
	 */
	static short[][] glyphMaps;
	/**
	 * Per font: letter spacing, line height and the width for glyphless codes.
	 */
	static short[][] glyphMetrics;
    /**
     * Level shown and changed in state 21, in steps of 33 across 0, 33, 66 and 99.
     */
    static int volume = 99;
	/**
	 * Song index last started, or last requested while music was off; -1 before any.
	 */
	static int currentSong = -1;
	/**
	 * Priority of the last started song.
	 */
	static int songPriority;
	/**
	 * Song players, one slot per song index.
	 */
	static Player[] bgmPlayers;
	static Player[] sfxPlayers;
    /**
     * Shared by all pak loaders; loadImageFromPak reads it strictly in sequence, so any read in
     * between would shift every later field.
     */
    static InputStream resourceStream;
    static String inputName;
    static int inputSize;
    static int[] entryOffsets;
    static int entryCount;
    static int[] entrySizes;
    /**
     * Loaded in state 6 and blinked over the scrolling row in state 15.
     */
    public static Image logoImage;
    public static boolean animating;
    /**
     * In state 15 this is a scroll offset that grows by one each tick and wraps to 0 at
     * promoScrollPeriod.
     */
    public static int promoScroll;
    /**
     * Period of the state 15 scroll, and the spacing between the two copies of the scrolling text.
     */
    public static int promoScrollPeriod;
    /**
     * Extra x offset added to the scrolling text while animating; state 6 sets it to 59.
     */
    public static int promoOffsetX;
    /**
     * Index into promoUrls used by states 16 and 17.
     */
    public static int promoIndex;
    /**
     * Set to -1 or 1 by left and right in states 16 and 17.
     */
    public static int promoDir;
    /**
     * Four application properties. After state 6, each one that was null, equal to "no" in any
     * case, or only whitespace is replaced by an empty string.
     */
    public static String[] promoUrls;
  /**
   * Horizontal shake offset used by drawLayer; it is 0 when no shake is active.
   */
  static int        cameraX;
    /**
     * View position that states 82 and 85 ease toward a target parsed from a string.
     */
    static int cameraY;
    static int[] transforms;
    /**
     * The splash prompt is drawn only while this value modulo 10 is below 5.
     */
    static int blinkCounter;
    static boolean keysEnabled;
    private boolean firstPaint = true;
    static byte releaseIndex;
	/**
	 * Grid cursor for the draw commands: scratchCellX is the column and scratchCel the row.
	 */
	static int scratchCellX;
	static int scratchCel;
static int scratchByteIdx;
    /**
     * Current screen number. It starts at 0; -1 and any number without a case fall to default,
     * where nothing happens.
     */
    static int state;
    /**
     * Screen that states 27, 31 and 32 return to. The main menu sets it to 13 before opening rows
     * 4 and 5; state 31 picks other texts when it is 33.
     */
    static int returnScreen;
    /**
     * `openDialog` stores its argument here after narrowing it to a byte.
     */
    static int nextStateArg;
    /**
     * randomRange dereferences it, so it must be assigned before the first call.
     */
    static Random rng;
    /**
     * Holds the absolute value of the last draw made by randomRange.
     */
    static int lastRandom;
    /**
     * Game clock that gains only the scaled deltas, so it runs slower than wall time and never
     * jumps more than 74 ms in a frame.
     */
    static long now;
    /**
     * Every drawing helper draws through this shared Graphics and changes its clip, so it must be
     * set before any of them runs.
     */
    static Graphics graphics;
    /**
     * Flipped by left or right on row 1 of state 21.
     */
    static boolean vibrationOn;
    /**
     * Per-key states read by index. Most screens treat a negative entry as a press, while state 86
     * reacts only to an entry equal to 1.
     */
    static byte[] keyStates;
    static byte[] keyStatesLive;
    long paintTime;
    static int timerIndex;
    static byte collectReady;
    static int separatorIndex;
	private static final int LEFT_FLIPPER_TILE = 2;
	private static final int LEFT_FLIPPER_UP_TILE = 3;
	private static final int RIGHT_FLIPPER_TILE = 5;
	private static final int RIGHT_FLIPPER_UP_TILE = 6;
	private static final int WALL_TILE = 1;
	private static final int BASE_COLOR = 0xFF600D;
	private static final int BONUS_ROUND_FLAG = 45;
	static byte slingSide;
    static byte layerMode;
static byte diverterRepeats;
  static int   frameCount;
    static FrameAnimator barSprite = new FrameAnimator();
    static int combo;

    /*
     * Holds the game's state in static fields of one canvas and provides the helpers that change it:
     * particle bursts, the message queue, timers, object checkpoints, ball and paddle handling, screen
     * transitions and scoring. Most switches live in the shared flags array, and scratch fields are
     * reused as temporaries across methods. drawParticles both updates and paints a burst each frame
     * from the packed particles array. Timers count up by elapsed in updateTimers, and callers poll
     * them with isTimerDone. Score changes go through addScore, which also hands out extra lives and
     * handles the score passing its cap.
     */

    /**
     * Header layout, as read here: 0 is the particle count, 1 the emit time left, 2 to 5 the x and
     * y spawn ranges, 6 to 8 the start colour, 9 to 11 the end colour, 12 a camera-relative
     * switch, 13 and 14 the angle range, and 15 streak mode. A value of 0 in slot 1 means no
     * effect, and then nothing is drawn.
     */
    private static void drawParticles(int interval) {
        if (particles[1] != 0) {
            // A burst that may start inside the top 27 rows and is not camera-relative paints over
            // the HUD band, so the band is cleared first.
            if (particles[3] < 27 && particles[12] == 0) {
                if (state != 69 && screen != 13) {
                    clearHud();
                } else {
                    graphics.setClip(0, 0, 176, 27);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 2);
                    // Fills rows 3, 5, ... 25 with black, one per pass, and leaves the even rows
                    // between them as they were.
                    for (int line = 0; line < 12; line++) {
                        graphics.fillRect(2, 2 + line * 2 + 1, 172, 1);
                    }
                    graphics.fillRect(0, 25, 176, 2);
                }
            }
            // A negative emit time means the burst ran out on the previous call, so the effect
            // ends here without drawing.
            if (particles[1] < 0) {
                particles[1] = 0;
                return;
            }
            // Caps one step at 100 ms, so a slow frame advances emit time and particle age by no
            // more than 100.
            if (interval > 100) {
                interval = 100;
            }
            particles[1] -= interval;
            // Landing on exactly 0 is turned into -1. This frame still draws, and the next call
            // ends the effect. A value of 0 would be read as already inactive.
            if (particles[1] == 0) {
                particles[1] = -1;
            }
            scratchIndex = particles[0];
            // spawn a new burst while there is room for at least four more particles
            if (scratchIndex < 16 && particles[1] > 0 && scratchIndex + 4 < 16) {
                scratchCount = randomRange(4, 9);
                if (scratchCount + scratchIndex >= 16) {
                    scratchCount = 16 - scratchIndex;
                }
                particles[0] += scratchCount;
                // Angle step in 8.8 fixed point, so the burst spreads evenly from particles[13] to
                // particles[14]. For example, 0 to 90 with 6 particles gives (90<<8)/5 = 4608,
                // which is 18 per particle.
                scratchA = (particles[14] - particles[13] << 8) / (scratchCount - 1);
                scratchB = particles[13];
                // Every particle in one burst shares an origin picked from the spawn ranges,
                // shifted left by 7 into fixed point. scratchLong is just an int temporary here.
                scratchC = randomRange(particles[2], particles[4] + 1) << 7;
                scratchLong = randomRange(particles[3], particles[5] + 2) << 7;
                for (int n = 0; n < scratchCount; n++) {
                    // Each particle takes 7 ints: x, y, vx, vy, age, lifetime in ms, and square
                    // size in pixels.
                    int base = 16 + (scratchIndex + n) * 7;
                    particles[base + 0] = scratchC;
                    particles[base + 1] = (int) scratchLong;
                    int power = randomRange(300, 800);
                    // The direction comes from the integer part of the angle, and its magnitude
                    // from a random power.
                    particles[base + 2] = cosOf(scratchB >> 8) * power;
                    particles[base + 3] = sinOf(scratchB >> 8) * power;
                    scratchB += scratchA;
                    particles[base + 4] = 0;
                    particles[base + 5] = randomRange(300, 1000);
                    particles[base + 6] = randomRange(1, 3);
                }
            }
            scratchIndex = particles[0];
            if (particles[3] < 27) {
                graphics.setClip(0, 0, 176, 27);
            } else {
                clipPlayArea();
            }
            // Slots are never compacted. Dead particles keep age -1 and are skipped, and in this
            // method particles[0] only grows.
            for (int n = 0; n < scratchIndex; n++) {
                int base = 16 + n * 7;
                if (particles[base + 4] != -1) {
                    // fade the colour from the start to the end colour over the particle's life
                    scratchRatio = (particles[base + 4] << 8) / particles[base + 5];
                    if (scratchRatio < 0) {
                        scratchRatio = 0;
                    }
                    scratchRatio &= 0xff;
                    scratchA = particles[6] + ((particles[9] - particles[6]) * scratchRatio >> 8);
                    scratchB = particles[7] + ((particles[10] - particles[7]) * scratchRatio >> 8);
                    scratchC = particles[8] + ((particles[11] - particles[8]) * scratchRatio >> 8);
                    graphics.setColor(scratchA, scratchB, scratchC);
                    // Gravity goes into vy before the move and is truncated to 16 bits by the
                    // short cast. Each step moves by velocity*timeScale>>12.
                    particles[base + 3] += (short) ((gravity << 7) * timeScale >> 12);
                    scratchC = particles[base + 2] * timeScale >> 12;
                    scratchLong = particles[base + 3] * timeScale >> 12;
                    scratchA = particles[base + 0] >> 7;
                    scratchB = particles[base + 1] >> 7;
                    // Converts world coordinates to screen coordinates below the 27-row band.
                    if (particles[12] == 1) {
                        scratchA = scratchA - cameraX + 0 + 1;
                        scratchB = scratchB - cameraY + 27 + 2;
                    }
                    // Streak mode draws a line back along the velocity, capped at 5 pixels. For
                    // example, a step of (12, -16) has length 20, so the tail becomes (3, -4).
                    if (particles[15] == 1) {
                        int tailX = scratchC >> 7;
                        int tailY = (int) (scratchLong >> 7);
                        int length;
                        if ((length = sqrtOf(tailX * tailX + tailY * tailY)) > 5) {
                            tailX = tailX * 5 / length;
                            tailY = tailY * 5 / length;
                        }
                        graphics.drawLine(scratchA, scratchB, scratchA - tailX, scratchB - tailY);
                    } else {
                        graphics.fillRect(scratchA, scratchB, particles[base + 6], particles[base + 6]);
                    }
                    particles[base + 0] += scratchC;
                    particles[base + 1] += scratchLong;
                    // A particle dies when x or y goes negative or its age reaches its lifetime.
                    // No other edges are checked.
                    if (particles[base + 0] >= 0 && particles[base + 1] >= 0) {
                        particles[base + 4] += interval;
                        if (particles[base + 4] < particles[base + 5]) {
                            continue;
                        }
                    }
                    particles[base + 4] = -1;
                }
            }
            // Restores the full clip and blackens the 1-pixel columns at x 0 and 175 of the HUD
            // band.
            if (particles[3] < 27) {
                resetClip();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 1, 27);
                graphics.fillRect(175, 0, 1, 27);
            }
            return;
        }
    }

    /**
     * Stores the prompt and raises flags 51 and 52, which the code that displays the prompt reads.
     */
    private static void showPrompt(String title, String body, int revealTime) {
        promptTitle = title;
        promptText = body;
        promptAction = revealTime;
        flags[51] = true;
        flags[52] = true;
    }

    // packs flashCount (top 4 bits), duration in 10 ms units (next 4 bits) and flashColor (low 24 bits)
    private static void flashPlayArea(int flashCount, int duration, int flashColor) {
        // Only one flash can be pending. Later flashes are dropped until pendingFlash is cleared.
        if (pendingFlash != 0) {
            return;
        }
        // Duration is rounded up to 10 ms units: 25 becomes 3. To stay in their fields, flashCount must fit
        // in 4 bits and duration must be at most 150. flashColor keeps its low 24 bits.
        pendingFlash = flashCount << 28 | (duration + 9) / 10 << 24 | flashColor & 0xffffff;
        flashStart = currentTime;
    }

    /**
     * Command 0 loads the timer, command 1 reports whether it is at or below zero, and any other
     * command resets it.
     */
    private static boolean timerCommand(int command, int value, int high) {
        if (command == 0) {
            timerValue = value & 0x3fffffff;
            // high << 30 is evaluated as an int before the cast, so only its two lowest bits reach
            // the long.
            timerValue |= (long) (high << 30);
            return false;
        }
        if (command == 1) {
            // Command 1 also reports true for the reset value -32768.
            if (timerValue <= 0L) {
                return true;
            }
            return false;
        }
        timerValue = -32768L;
        return false;
    }

    private static void resetTimers() {
        // Uses the static timerIndex as the loop counter.
        for (timerIndex = 0; timerIndex < 21; timerIndex++) {
            timerElapsed[timerIndex] = 0;
            timerLimits[timerIndex] = -1;
        }
    }

    // a limit of -1 means stopped, 0 means expired; other limits are given in seconds
    private static void startTimer(int index, int seconds) {
        if (seconds != -1) {
            seconds *= 1000;
        }
        timerElapsed[index] = 0;
        timerLimits[index] = seconds;
    }

    private static void resetIdle() {
        // Idle time is only reset while gameState is 0.
        if (gameState == 0) {
            hudTimer = 0;
        }
    }

    private static boolean isTimerStopped(int index) {
        if (timerLimits[index] == -1) {
            return true;
        }
        return false;
    }

    private static boolean isTimerDone(int index) {
        if (timerLimits[index] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Only running timers gain elapsed. On reaching its limit a timer switches to 0 (expired),
     * which also stops its counting. For example, a 3000 ms limit at 33 ms per frame expires on
     * the 91st frame. playTime always accumulates.
     */
    private static void updateTimers() {
        for (timerIndex = 0; timerIndex < 21; timerIndex++) {
            if (timerLimits[timerIndex] != -1 && timerLimits[timerIndex] != 0) {
                timerElapsed[timerIndex] += elapsed;
                if (timerElapsed[timerIndex] >= timerLimits[timerIndex]) {
                    timerLimits[timerIndex] = 0;
                }
            }
        }
        playTime += elapsed;
    }

    private static void requestScene(byte sceneId) {
        // Requests are dropped while flags[67] is set, and only the latest request is kept.
        if (flags[67]) {
            return;
        }
        requestedScene = sceneId;
    }

    private static void addMessage(String message, boolean clear) {
        addMessage(message, clear, false);
    }

    private static void addMessage(String message, boolean clear, boolean force) {
        // flags[83] mutes messages unless force is true.
        if (!flags[83] || force) {
            pushMessage(message, clear);
        }
    }

    private static void pushMessage(String message, boolean clear) {
        // Screens 1 and 6 raise flags[60] whenever a message arrives.
        if (screen == 1 || screen == 6) {
            flags[60] = true;
        }
        if (clear) {
            clearMessages();
        }
        // Appends at the end and rewinds the scroll to show the queue from its top.
        messages.insertElementAt(message, messages.size());
        messageTimer = 0;
    }

    /**
     * Replaces the whole queue with a title and a lowercased body, and remembers the action to run
     * for the dialog.
     */
    private static void showDialog(String title, String body, int shownNumber) {
        flags[53] = false;
        messages.removeAllElements();
        messages.insertElementAt(title, messages.size());
        messages.insertElementAt(body.toLowerCase(), messages.size());
        messageTimer = 0;
        dialogAction = shownNumber;
        flags[48] = true;
    }

    private static void clearMessages() {
        messages.removeAllElements();
    }

    private static String getText(int index) {
        // Builds the string from raw bytes using the platform default encoding.
        return new String(texts[index]);
    }

    private static void startMark() {
        flags[54] = true;
        markTime = now;
    }

    /**
     * Skips the reload when the sprite is already loaded. worldSprites is indexed by currentPlayer-1, so
     * with two entries currentPlayer must be 1 or 2.
     */
    private static void loadWorldSprite(int sprite) {
        if (loadedSprite == sprite) {
            return;
        }
        loadedSprite = (byte) sprite;
        worldSprites[currentPlayer - 1] = (byte) sprite;
        // Drops the old image and requests garbage collection before loading, so the two sprite
        // sheets do not have to fit in memory together.
        images[17] = null;
        System.gc();
        loadImageFromPak("/SPRITE.pak", 17, 11, sprite);
        loadedSprite = (byte) sprite;
    }

    /**
     * Clears the queue and posts one choice line with the "!." prefix. The option array is kept by
     * reference.
     */
    private static void showChoice(String message, int action, boolean[] options) {
        messages.removeAllElements();
        addMessage(new StringBuffer().append("!.").append(message).toString(), true);
        choiceAction = action;
        choiceFlags = options;
    }

    private static void addStyledMessage(String message, boolean clear, boolean withBlink) {
        addStyledMessage(message, clear, withBlink, false);
    }

    private static void addStyledMessage(String message, boolean clear, boolean withBlink, boolean force) {
        addStyledMessage(message, clear, withBlink, force, false);
    }

    private static void addStyledMessage(String message, boolean clear, boolean withBlink, boolean force, boolean withFrame) {
        addStyledMessage(message, clear, withBlink, force, withFrame, false);
    }

    /**
     * The first prefix character picks the style: '|' when withFrame is set, else '&' when withBlink is
     * set, else '@'. The second character is '.' when brief, otherwise '_'.
     */
    private static void addStyledMessage(String message, boolean clear, boolean withBlink, boolean force, boolean withFrame,
            boolean brief) {
        String prefix;
        if (brief) {
            if (withFrame) {
                prefix = "|.";
            } else if (withBlink) {
                prefix = "&.";
            } else {
                prefix = "@.";
            }
        } else if (withFrame) {
            prefix = "|_";
        } else if (withBlink) {
            prefix = "&_";
        } else {
            prefix = "@_";
        }
        addMessage(new StringBuffer().append(prefix).append(message).toString(), clear, force);
    }

    private static void addFlashedMessage(String message, boolean clear, int hudFlashes) {
        addFlashedMessage(message, clear, hudFlashes, false);
    }

    private static void addFlashedMessage(String message, boolean clear, int hudFlashes, boolean brief) {
        // messageDelay is shared, so the latest flashed message sets it: hudFlashes 2 gives 5.
        messageDelay = 1 + 2 * hudFlashes;
        String prefix;
        if (brief) {
            prefix = "[.";
        } else {
            prefix = "[_";
        }
        addMessage(new StringBuffer().append(prefix).append(message).toString(), clear);
    }

    private static void addTextBlock(String message, boolean clear) {
        flags[55] = false;
        addMessage(new StringBuffer().append("?.").append(message).toString(), clear);
    }

    /**
     * Posts a placeholder line carrying hudFlashes and raises flags[59].
     */
    private static void addHudFlash(boolean clear, int hudFlashes) {
        messageDelay = 1 + 2 * hudFlashes;
        addMessage("[_#Cdummy", clear);
        flags[59] = true;
    }

    private static void addFlashedNumber(String message, boolean clear, int hudFlashes) {
        messageDelay = 1 + 2 * hudFlashes;
        addMessage(new StringBuffer().append("~_").append(message).toString(), clear);
    }

    private static void addNotice(String message, boolean clear, boolean withBlink) {
        String prefix;
        if (withBlink) {
            prefix = "%.";
        } else {
            prefix = "*.";
        }
        addMessage(new StringBuffer().append(prefix).append(message).toString(), clear);
    }

    /**
     * Writes the length of head before the separator so a reader can split head from tail. For
     * example, head "AB", tail "CD" and separator ":" give "]*.2:ABCD".
     */
    private static void addSplitNotice(String head, String tail, String separator, boolean clear, boolean withBlink) {
        String prefix;
        if (withBlink) {
            prefix = "]%.";
        } else {
            prefix = "]*.";
        }
        addMessage(new StringBuffer().append(prefix).append(head.length()).append(separator).append(head).append(tail)
                .toString(), clear);
    }

    private static void activate(int id) {
        activate(id, false);
    }

    /**
     * Enables the object, and with mark set also raises flags[4].
     */
    private static void activate(int id, boolean mark) {
        activateGroup(id);
        if (mark) {
            flags[4] = true;
        }
    }

    private static void deactivate(int id) {
        deactivateGroup(id);
    }

    /**
     * Maps states 0 to 6 to object helpers. State 3 sets frame 2, and unknown states do nothing.
     */
    private static void setObjectState(int id, int state) {
        switch (state) {
            case 0:
                setStateOne(id);
                return;
            case 1:
                setStateFour(id);
                return;
            case 2:
                setStateThree(id);
                return;
            case 3:
                setStateTwo(id, 2);
                return;
            case 4:
                setStateEight(id);
                break;
            case 5:
                setStateFive(id);
                return;
            case 6:
                setStateNine(id);
                return;
            default:
                break;
        }
    }

    private static void changeObjectFrame(int id, int frame) {
        setStateTwo(id, frame);
    }

    /**
     * Marks slots 1 to 80 as absent (state 4) and clears every active flag, so a later restore
     * with nothing saved empties the objects.
     */
    private static void clearCheckpoint() {
        checkpointSaved = false;
        for (scratchIndex = 1; scratchIndex < 81; scratchIndex++) {
            checkpointStates[scratchIndex] = 4;
            checkpointValues[scratchIndex] = 0;
        }
        for (scratchIndex = 0; scratchIndex < objectCount; scratchIndex++) {
            groupQueued[scratchIndex] = false;
        }
    }

    /**
     * Takes at most one snapshot until clearCheckpoint or restoreCheckpoint resets
     * checkpointSaved. Active flags come from groupActive, not from the current objects.
     */
    private static void saveCheckpoint() {
        if (checkpointSaved) {
            return;
        }
        for (scratchIndex = 1; scratchIndex < 81; scratchIndex++) {
            checkpointStates[scratchIndex] = objectStates[scratchIndex];
            checkpointValues[scratchIndex] = objectValues[scratchIndex];
        }
        for (scratchIndex = 0; scratchIndex < objectCount; scratchIndex++) {
            groupQueued[scratchIndex] = groupActive[scratchIndex];
        }
        checkpointSaved = true;
    }

    private static void restoreCheckpoint(boolean all) {
        checkpointSaved = false;
        for (scratchIndex = 1; scratchIndex < 81; scratchIndex++) {
            // A partial restore leaves the listed ids with their current state and value.
            if (all || scratchIndex != 54 && scratchIndex != 55 && scratchIndex != 56 && scratchIndex != 29
                    && scratchIndex != 30 && scratchIndex != 31 && scratchIndex != 33 && scratchIndex != 34) {
                objectStates[scratchIndex] = checkpointStates[scratchIndex];
                objectValues[scratchIndex] = checkpointValues[scratchIndex];
            }
        }
        for (scratchIndex = 0; scratchIndex < objectCount; scratchIndex++) {
            // A partial restore also leaves objects 1 and 2 alone. The others are disabled, then
            // re-enabled only if marked active.
            if (all || scratchIndex != 1 && scratchIndex != 2) {
                deactivateGroup(scratchIndex);
                if (groupQueued[scratchIndex]) {
                    activateGroup(scratchIndex);
                }
            }
        }
        // Recomputes objects that depend on progress rather than on the snapshot: object 9 hides
        // while timer 2 is stopped and flags[28] is clear, and objects 10 to 16 follow collected.
        if (timerLimits[2] == -1 && !flags[28]) {
            setObjectState(9, 1);
        }
        boolean allCollected = true;
        for (int n = 0; n < 7; n++) {
            setObjectState(10 + n, collected[n] ? 0 : 1);
            if (!collected[n]) {
                allCollected = false;
            }
        }
        // With all seven collected and rank below 4, object 75 is shown and object 70 is set to
        // state 3.
        if (allCollected && stageIndex < 4) {
            setObjectState(75, 0);
            setObjectState(70, 3);
        }
    }

    /**
     * Returns false only for state 4; every other state counts as present.
     */
    private static boolean isObjectPresent(int id) {
        if (objectStates[id] == 4) {
            return false;
        }
        if (objectStates[id] == 1) {
            return true;
        }
        return true;
    }

    private static int countBalls() {
        return ballsInPlay;
    }

    /**
     * If a deferred reset is waiting (flags[65]), the respawn is only recorded in flags[56] for
     * later.
     */
    private static void respawnBall(int ball) {
        flags[50] = true;
        respawnTime = now;
        flags[63] = false;
        if (flags[65]) {
            flags[56] = true;
            return;
        }
        flags[56] = false;
        // Places the ball at a fixed start and launches it straight up.
        ballX[ball] = 10688;
        ballY[ball] = 17408;
        setBallVelocity(ball, 0, -38400, true);
        // No song is started in gameState 1. gameState 9 uses a different song than the other
        // states.
        if (gameState != 1) {
            int songIndex;
            int loopCount;
            int newPriority;
            if (gameState == 9) {
                songIndex = 18;
                loopCount = 10;
                newPriority = 95;
            } else {
                songIndex = 14;
                loopCount = 1;
                newPriority = 50;
            }
            startSong(songIndex, loopCount, newPriority);
        }
    }

    private static void removeBall(int ball) {
        markBallForRemoval(ball);
        removeMarkedBalls();
    }

    private static void resetBall(boolean clearTilt) {
        // While an action is pending, the reset is deferred through flags 65 and 66 instead of
        // running now.
        if (pendingAction != -1) {
            flags[65] = true;
            flags[66] = clearTilt;
            return;
        }
        appendBall(0, 0, 9920, 17024, 0, 0);
        if (clearTilt) {
            clearTilt();
        }
        // A deferred respawn runs now; otherwise the ball is left with zero velocity.
        if (flags[56]) {
            respawnBall(0);
            return;
        }
        setBallVelocity(0, 0, 0, true);
    }

    /**
     * Adds a ball and returns the last ball's index (ballsInPlay - 1). flags[19] is raised only
     * when more than one ball is then in play.
     */
    private static int addBall() {
        appendBall(0, 0, 9920, 17024, 0, 0);
        if (ballsInPlay > 1) {
            flags[19] = true;
        }
        return ballsInPlay - 1;
    }

    /**
     * absolute replaces the velocity; otherwise dx and dy are added to it. Either way the result
     * is pushed through updateSpeed.
     */
    private static void setBallVelocity(int ball, int dx, int dy, boolean absolute) {
        if (absolute) {
            ballVelocityX[ball] = dx;
            ballVelocityY[ball] = dy;
        } else {
            ballVelocityX[ball] += dx;
            ballVelocityY[ball] += dy;
        }
        updateSpeed(ball);
    }

    private static void slowBall(int ball, int divisor) {
        // Integer division rounds toward zero, and divisor must not be 0.
        ballSpeed[ball] /= divisor;
        updateVelocity(ball);
    }

    private static void captureBall(int exitX, int exitY, int x, int y) {
        captureBall(exitX, exitY, x, y, -1);
    }

    private static void captureBall(int exitX, int exitY, int x, int y, int captureSong) {
        captureBall(exitX, exitY, x, y, captureSong, (byte) 0);
    }

    private static void captureBall(int exitX, int exitY, int x, int y, int captureSong, byte releaseWhen) {
        // Ignored while a capture or hold is active.
        if (transition[2] != 0) {
            return;
        }
        // exitX 115 shifts exitY by 8 unless flags[10] is set.
        if (exitX == 115 && !flags[10]) {
            exitY += 8;
        }
        transition[0] = exitX;
        transition[1] = exitY;
        transition[2] = 1;
        transition[3] = 0;
        transition[4] = x;
        transition[5] = y;
        arrowCursor.useTables(8);
        arrowCursor.baseImage = 17;
        arrowCursor.setSequence(2);
        transitionSong = captureSong;
        transitionType = releaseWhen;
        resetTilt();
    }

    private static void holdBall(int x, int y) {
        holdBall(x, y, (byte) 0);
    }

    /**
     * Clears flags[67] as well, so scene requests are accepted again after a capture or hold starts.
     */
    private static void resetTilt() {
        tiltCount = 0;
        flags[104] = false;
        flags[105] = false;
        tiltTime = 0L;
        tiltTimer = -1L;
        flags[67] = false;
    }

    /**
     * Unlike captureBall, this overwrites whatever capture or hold is running.
     */
    private static void holdBall(int x, int y, byte releaseWhen) {
        transition[2] = 4;
        transition[4] = x;
        transition[5] = y;
        transition[3] = 0;
        fadeType = releaseWhen;
        resetTilt();
    }

    private static void stopMusic() {
        stopPlayers();
    }

    private static void startSong(int songIndex, int loopCount, int newPriority) {
        playSong(songIndex, loopCount, newPriority);
    }

    private static void startSongAtVolume(int songIndex, int loopCount, int volumePercent) {
        // Always passes 100 as the third argument of playSong.
        playSong(songIndex, loopCount, 100, volumePercent);
    }

    private static void setPendingAction(int action) {
        // Resets the step to -1 so the new action starts from its beginning.
        pendingStep = -1;
        pendingAction = action;
    }

    private static void addScore(long points) {
        addScore(points, true);
    }

    private static void addScore(long points, boolean useMultiplier) {
        // Multiplier 1 means ×1.5 (30 becomes 45), and other nonzero values multiply directly
        // (×3).
        if (useMultiplier && letterCount != 0) {
            points = letterCount == 1 ? points + points / 2L : points * letterCount;
        }
        // While flags[45] is set, points are multiplied again by bonusFactor and also totalled in
        // bonusScore.
        if (flags[45]) {
            points *= (long) bonusFactor;
            bonusScore += points;
        }
        score += points;
        // Passing the cap saves a snapshot, enables object 4, mutes sounds, resets the extra-life
        // threshold to 250000000, awards a life and zeroes the score.
        if (score > 9999999999L) {
            scoreOverflow = true;
            saveCheckpoint();
            activateGroup(4);
            flags[67] = true;
            nextExtraScore = 250000000L;
            awardExtra();
            score = 0L;
            return;
        }
        if (score >= nextExtraScore) {
            awardExtra();
            // The threshold grows by 2.5 each time: 250000000 becomes 625000000, then is held at
            // the cap.
            nextExtraScore = nextExtraScore * 5L / 2L;
            if (nextExtraScore > 9999999999L) {
                nextExtraScore = 9999999999L;
            }
            addFlashedMessage(new StringBuffer().append(getText(190)).append("\n#C").append(nextExtraScore).toString(),
                    false, 1, true);
        }
        // A score ending in 5 is rounded up by 5 (1005 becomes 1010). This happens after the
        // extra-life check.
        if (score % 10L == 5L) {
            score += 5L;
        }
    }

    /**
     * Uses the same multiplier rule as addScore in int arithmetic, but only feeds bonusPoints,
     * with no cap or extra life.
     */
    private static void addBonus(int points, boolean useMultiplier) {
        int added;
        if (useMultiplier && letterCount != 0) {
            if (letterCount == 1) {
                added = points + points / 2;
            } else {
                added = points * letterCount;
            }
        } else {
            added = points;
        }
        bonusPoints = bonusPoints + added;
    }

    /*
     * Holds the game's state in static fields and applies queued input events to it. runCommands reads
     * commandQueue from index 0 up to commandCount. It splits each 16-bit entry into a command id, a
     * 4-bit argument and a press bit, filters it through flags[67], then dispatches on the id and
     * usually on gameState, changing counters, flags and slot indicators through helper calls. Many
     * commands work in pairs through shared flags: one sets a flag and a later one consumes it, so the
     * order of entries in the queue changes the outcome. After the batch, flags[27] triggers one
     * bonus-stage update and commandCount returns to zero.
     */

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
                deactivateGroup(26);
                // In gameState 1 with more than one active, the whole case comes down to passing
                // arg to one of the two ball handlers. flags[67] or a stopped timer 2 chooses removeBall.
                if (gameState == 1 && countBalls() > 1) {
                    if (!isTimerStopped(2) && !flags[67]) {
                        respawnBall(arg);
                    } else {
                        removeBall(arg);
                    }
                } else {
                    // Starts false so the awardBallBonus call at the end gets true only when the timedMode
                    // branch below completed.
                    flags[16] = false;
                    // Stays -1 unless the timedMode branch runs. In that branch it keeps the mode that
                    // was active, so the cleanup switch and awardBallBonus know which mode ended.
                    byte prevState = -1;
                    // timedMode is set when case 43 or case 60 starts gameState 5 or 4. flags[45] has
                    // priority and skips this return to mode 0.
                    if (timedMode != 0 && !flags[45]) {
                        stopMusic();
                        timedMode = 0;
                        timerCommand(-32768, 0, 0);
                        prevState = gameState;
                        setPage(0);
                        gameState = 0;
                        switch(prevState) {
                        // Closes gameState 4, which case 60 opened and marked with flags[15]. The
                        // flag is cleared here.
                        case 4:
                            flags[15] = false;
                            deactivateGroup(1);
                            deactivateGroup(2);
                            deactivateGroup(7);
                            setObjectState(46, 1);
                            restoreCheckpoint(false);
                            resetRamps();
                            break;
                        // Closes gameState 5, which the rampMode 19 branch of case 43 opened.
                        case 5:
                            deactivateGroup(6);
                            deactivateGroup(8);
                            deactivateGroup(9);
                            deactivateGroup(27);
                            restoreCheckpoint(true);
                            restoreRampMode(false);
                            break;
                        case 6:
                        case 8:
                        case 9:
                        default:
                            break;
                        case 7:
                            startTimer(17, -1);
                            startTimer(18, -1);
                            flags[46] = false;
                            restoreCheckpoint(true);
                            if (rampMode != 0) {
                                openDiverter();
                            }
                            break;
                        // Mode 10 has no cleanup of its own besides the timeout call; it then
                        // continues to the refresh check like the other modes.
                        case 10:
                            endWizard(false);
                        }

                        if (rampMode == 0) {
                            closeDiverter(true);
                        }

                        flags[16] = true;
                    }

                    // Runs after the timedMode branch, so both can apply to one event.
                    if (flags[45]) {
                        stopMusic();
                        flags[45] = false;
                        gameState = 0;
                        setPage(0);
                        // With flags[67] set and flags[0] clear, the event ends here. continue
                        // moves on to the next queued entry and skips the input, menu and bonus
                        // steps below.
                        if (flags[67] && !flags[0]) {
                            endBonusRound();
                            loadWorldSprite(stageIndex);
                            addFlashedMessage("#C" + getText(141) + "\n#C" + getText(225), true, 1, true);
                            addNotice("" + bonusScore, false, true);
                            respawnBall(0);
                            continue;
                        }

                        restoreCheckpoint(true);
                        togglePanel(false);
                        setBoardActive(true);
                        resetRamps();
                        saveCheckpoint();
                        loadWorldSprite(stageIndex);
                        timerCommand(-32768, 0, 0);
                    }

                    if (gameState == 3) {
                        updateBonusStage(false);
                    }

                    removeBall(arg);
                    // Checked in order, and only the first true branch runs. flags[3] is set on
                    // first entry, so this branch is not taken again while that flag stays set.
                    if (!isTimerDone(2) && !isTimerStopped(2) && !flags[3] && !flags[67]) {
                        flags[3] = true;
                        startBallSave(-1);
                        addFlashedMessage("#C" + getText(153), true, 2);
                        resetBall(false);
                        respawnBall(arg);
                    } else if (flags[28]) {
                        setObjectState(9, 1);
                        startSong(14, 1, 100);
                        showBannerMessage(true, 1000);
                        resetBall(false);
                        flags[28] = false;
                        respawnBall(arg);
                    } else if (ballsLeft == 0 && currentPlayer == playerCount || ballsLeft == 0 && currentPlayer == 1 && extraBalls > 0) {
                        clearTilt();
                        gameState = 11;
                        setPage(12);
                        // If no timedMode cleanup ran, prevState is -1 and 11 is passed instead.
                        awardBallBonus(true, prevState == -1 ? 11 : (int) prevState);
                    } else {
                        awardBallBonus(flags[16], prevState);
                    }
                }
                break;
            case 27:
                // Works only in modes 0 and 10. Mode 10 is first brought back to mode 0, with the
                // timedMode cleared and ready set.
                if (gameState == 0 || gameState == 10) {
                    if (gameState == 10) {
                        timerCommand(-32768, 0, 0);
                        gameState = 0;
                        setPage(0);
                        redraw = true;
                        timedMode = 0;
                    }

                    // Two events make a cycle. Example: kickoutState 0 takes this branch and becomes
                    // 1; the next event takes the else branch, sets kickoutState back to 0 and moves
                    // to scene 16.
                    if (kickoutState < 1) {
                        startTimer(15, 4);
                        addHudFlash(true, 2);
                        addStyledMessage("#C" + getText(174), true, true);
                        addHudFlash(false, 1);
                        addStyledMessage(getText(218), false, false, false, true);
                        captureBall(71, 98, 90, 60, -2, (byte) 1);
                        flags[8] = false;
                        startTimer(13, -1);
                        startBallSave(-1);
                        choice = 0;
                        kickoutLamp = 0;
                        kickoutStep = 0;
                        // Clearing flags[7] together with choice, kickoutLamp and kickoutStep lets
                        // case 31 count again from zero.
                        flags[7] = false;
                        setObjectState(53, 1);
                        setKickoutLamp(4, 1);
                        activate(33);
                        ++kickoutState;
                    } else {
                        kickoutState = 0;
                        flags[39] = true;
                        flags[8] = false;
                        startTimer(13, -1);
                        choice = 0;
                        kickoutLamp = 0;
                        kickoutStep = 0;
                        setObjectState(53, 1);
                        setKickoutLamp(4, 1);
                        setObjectState(9, 1);
                        saveCheckpoint();
                        resetCells();
                        removeBall(arg);
                        setPendingAction(82);
                        activate(5, true);
                        setPage(16);
                    }
                }
                break;
            case 30:
            case 63:
                // The cell marker is placed at the (ballX[0], ballY[0]) position, rounded to a
                // 64-unit cell.
                if (flags[45] || flags[46]) {
                    startParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                }

                // Command 63 lights slot 79 and command 30 lights slot 80, both with value 5.
                setObjectState(cmd == 63 ? 79 : 80, 5);
                switch(gameState) {
                case 0:
                case 8:
                case 10:
                    addScore(4240L);
                    break;
                case 1:
                    addScore(12500L, false);
                    break;
                case 7:
                    scoreHit(4240, false);
                }

                resetJackpotCount();
                break;
            case 31:
                switch(gameState) {
                case 0:
                case 8:
                case 10:
                    // flags[7] is set when the sequence completes, and it blocks further steps
                    // until case 27 or the mode-8 reset clears it.
                    if (!flags[7]) {
                        setObjectState(53, 2);
                        if (groupActive[34]) {
                            deactivateGroup(34);
                        }

                        addScore(31340L);
                        addBonus(20000, true);
                        // The counter is cleared as soon as it reaches 1, so the stepping branch
                        // runs whenever it came in at 0. The else branch runs only if it
                        // came in nonzero.
                        ++kickoutStep;
                        if (kickoutStep == 1) {
                            kickoutStep = 0;
                            addScore(0L);
                            // Example: kickoutLamp 0, 1 and 2 become 1, 2 and 3 on three hits. The
                            // fourth hit finds 3, which is not below 3, and completes.
                            if (kickoutLamp < 3) {
                                ++kickoutLamp;
                                addHudFlash(true, 1);
                                flags[8] = true;
                            } else if (gameState != 8) {
                                setObjectState(53, 0);
                                addHudFlash(true, 1);
                                flags[7] = true;
                                kickoutLamp = 4;
                                choice = kickoutLamp;
                                setKickoutLamp(choice, 0);
                                startTimer(13, -1);
                                flags[8] = false;
                            } else {
                                choice = 0;
                                kickoutLamp = 0;
                                kickoutStep = 0;
                                flags[7] = false;
                                setKickoutLamp(4, 1);
                            }

                            // Runs after every branch above, with whatever kickoutLamp holds by
                            // then: 1 to 3 while stepping, 4 on completion, or 0 after the mode-8
                            // reset.
                            setKickoutLamp(kickoutLamp, 0);
                        } else {
                            setObjectState(65 + choice, 4);
                            startTimer(13, 2);
                            flags[8] = true;
                        }
                    }

                    resetIdle();
                    resetJackpotCount();
                    break;
                case 1:
                    setKickoutLamp(4, 2);
                    addScore(45020L, false);
                    break;
                case 7:
                    scoreHit(31340, true);
                    break;
                case 9:
                    // In gameState 9 the marker is drawn at every hit, not only when flags[45] or
                    // flags[46] is set.
                    startParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                    addScore(31340L);
                    addBonus(20000, true);
                    setKickoutLamp(4, 2);
                    incrementHurry();
                    break;
                }
                break;
            case 32:
                // Commands 32 and 33 set the tone to 1 and 0 respectively, and do nothing while
                // flags[46] is set.
                if (!flags[46]) {
                    applyHoldState((byte) 1);
                }
                break;
            case 33:
                if (!flags[46]) {
                    applyHoldState((byte) 0);
                }
                break;
            case 34:
            case 35:
                // The accepted id depends on holdState (34 for 0, 35 for 1). flags[46] accepts
                // either one, whatever the state.
                if (cmd == 34 && holdState == 0 || cmd == 35 && holdState == 1 || flags[46]) {
                    holdState = 2;
                    if (gameState != 1 && gameState != 4) {
                        addScore(25320L);
                    }

                    if (!flags[46]) {
                        setObjectState(18, 1);
                        setObjectState(19, 1);
                    }

                    // The vertical value -17920 is fixed here, while command 50 uses -launchSpeed.
                    setBallVelocity(arg, 0, -17920, true);
                } else if ((gameState == 0 || gameState == 10) && !flags[67]) {
                    flags[1] = true;
                    activate(26, false);
                }

                resetJackpotCount();
                break;
            case 36:
                // Sets flags[13], which the next command 37 needs before it does anything, and
                // clears flags[22], which case 38-40 reads.
                flags[13] = true;
                if (gameState != 1 && gameState != 4) {
                    addScore(12360L);
                }

                flags[22] = false;
                resetJackpotCount();
                break;
            case 37:
                // Consumes the flags[13] set by command 36, so one 36 allows a single 37 payout.
                if (flags[13]) {
                    flags[13] = false;
                    switch(gameState) {
                    case 0:
                    case 10:
                        switch(rightMode) {
                        case 0:
                            // Example: rampScore 500000 pays 500000, then rises to 600000 for the
                            // next payout.
                            addScore((long) rampScore, false);
                            ++rightShots;
                            addStyledMessage("#C<1" + getText(145) + " " + rightShots + ">\n" + "#C" + rampScore, true, true, false, false, true);
                            rampScore += 100000;
                            break;
                        case 1:
                            // rightLevel rises to 3 at most. Slots 40 to 40 + rightLevel - 1 are lit and
                            // the text index is 76 + rightLevel - 1. Example: rightLevel 2 becomes 3,
                            // lights slots 40 to 42, shows text(78) and pays 5000000 instead of
                            // 3000000.
                            if (rightLevel <= 2) {
                                ++rightLevel;
                            }

                            resetTargets();

                            for (int slot = 0; slot <= rightLevel - 1; ++slot) {
                                setObjectState(40 + slot, 0);
                            }

                            addFlashedMessage("#C" + getText(76 + (rightLevel - 1)), true, 1);
                            addScore(rightLevel < 3 ? (long) (rightLevel * 1000000) : 5000000L, false);
                            break;
                        case 5:
                            addScore(1000000L, false);
                            addStyledMessage("#C" + getText(76), true, true);
                            // Returns rightMode to the ramp branch after the single payout.
                            rightMode = 0;
                            deactivateGroup(2);
                        }
                        break;
                    case 1:
                        addScore(725000L, false);
                        addStyledMessage(getText(152) + " " + 725000, !flags[21], false);
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 3:
                        addScore(2000000L, false);
                        flashPlayArea(2, 66, 8746597);
                        addFlashedMessage("#C_ " + getText(77) + " _", true, 2);
                        flags[27] = true;
                        break;
                    case 4:
                        deactivateGroup(2);
                        giveReward(1250000, 1);
                        break;
                    case 8:
                        startMultiball();
                        break;
                    case 9:
                        // Mode 9 pays rampScore but does not raise it.
                        addScore((long) rampScore, false);
                        addSplitNotice("" + rampScore, "" + bonusFactor, "x", true, true);
                    }
                }
                break;
            case 38:
            case 39:
            case 40:
                // targetIndex is declared in the switch block, so cases 44 to 46 reuse it by assigning cmd
                // - 44. It is 0, 1 or 2 here.
                int targetIndex = cmd - 38;
                switch(gameState) {
                case 0:
                case 1:
                case 4:
                case 8:
                case 9:
                case 10:
                    targetHit[targetIndex] = !targetHit[targetIndex];
                    // An owned lamp shows 6 and an unowned one shows 1.
                    setObjectState(54 + targetIndex, targetHit[targetIndex] ? 6 : 1);
                    // Turning a lamp off outside gameState 4 resets both side modes to 0. A side mode that
                    // was at 1 first calls deactivateGroup with 1 or 2.
                    if (!targetHit[targetIndex] && gameState != 4) {
                        if (leftMode == 1) {
                            deactivateGroup(1);
                        }

                        if (rightMode == 1) {
                            deactivateGroup(2);
                        }

                        leftMode = 0;
                        rightMode = 0;
                    }

                    // Mode 1 pays 125600 with a false second argument; every other mode here pays
                    // 25880 with true.
                    addScore(gameState == 1 ? 125600L : 25880L, gameState != 1);
                    // The completion check runs on every hit while all three lamps are on, not
                    // only on the hit that turns the last one on.
                    if (targetHit[0] && targetHit[1] && targetHit[2]) {
                        switch(gameState) {
                        case 0:
                        case 8:
                        case 10:
                            // flags[22] is cleared by command 36 and again at the end of this
                            // case, so the extra 3000000 needs it to be set by some other path.
                            if (flags[22]) {
                                addFlashedMessage("#C<1" + getText(93) + ">", true, 1, true);
                                addScore(3000000L, false);
                            }

                            markCollected(0);
                            // Both side modes at 1 send the next case 37 and case 56 hits to their
                            // mode-1 branches.
                            leftMode = 1;
                            rightMode = 1;
                            if (gameState == 0 || gameState == 10) {
                                activate(1);
                                activate(2);
                            }

                            addScore(500000L, false);
                            break;
                        case 1:
                            flags[21] = true;
                            addMessage("#C" + getText(84), true);
                            addNotice("2000000", false, true);
                            addScore(2000000L, false);
                            activate(4, false);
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
                                targetHit[lamp] = false;
                                setObjectState(54 + lamp, 1);
                            }

                            addMessage("#C" + getText(84), true);
                            // The caption shows 2000000 times bonusFactor, but the award itself
                            // stays 2000000.
                            addNotice("" + 2000000 * bonusFactor, false, true);
                            addScore(2000000L, false);
                            activate(4, false);
                        }
                    }

                    flags[22] = false;
                    resetJackpotCount();
                    resetIdle();
                    break;
                case 2:
                case 3:
                case 6:
                case 7:
                default:
                    break;
                // In gameState 5 the lamp toggles are not used. The hit picks one column, lights
                // only its slot and records it in modePicks[2].
                case 5:
                    deactivateGroup(9);

                    for (int lamp = 0; lamp < 3; ++lamp) {
                        setObjectState(54 + lamp, 1);
                    }

                    setObjectState(54 + targetIndex, 6);
                    payAndRewindBar(250000);
                    modePicks[2] = (byte) targetIndex;
                    addScore(400000L);
                }
                break;
            case 41:
                // Toggles the flag that command 42 needs; one 41 followed by one 42 gives a single
                // payout.
                flags[6] = !flags[6];
                if (gameState != 3) {
                    activate(10);
                }

                resetJackpotCount();
                resetIdle();
                break;
            case 42:
                if (flags[6]) {
                    flags[6] = !flags[6];
                    switch(gameState) {
                    case 0:
                    case 10:
                        // With orbitMode 6 this break leaves the gameState switch, so the
                        // resetIdle call at the end of the branch is skipped.
                        if (orbitMode == 6) {
                            addStyledMessage(getText(109), false, false);
                            break;
                        }

                        // markLockLetter gets the value before the increment. Example: lockCount 0 calls
                        // markLockLetter(0), becomes 1 and lights slot 48. lockCount 2 becomes 3, lights 48
                        // to 50 and sets slot 47 to 3. The fourth hit takes the payout branch.
                        if (lockCount < 3) {
                            markLockLetter(lockCount);
                            ++lockCount;

                            for (int slot = 0; slot < lockCount; ++slot) {
                                setObjectState(48 + slot, 0);
                            }

                            addScore(25000L);
                            if (lockCount == 3) {
                                setObjectState(47, 3);
                            }
                        } else {
                            startOrbitMode((byte) 6);
                            addScore(500000L, false);
                            lockCount = 0;

                            // Slots 48 to 51 and all four lockLetters entries are reset, although
                            // the counting path lights only 48 to 50.
                            for (int slot = 0; slot < 4; ++slot) {
                                setObjectState(48 + slot, 6);
                                lockLetters[slot] = false;
                            }

                            setObjectState(47, 1);
                        }

                        resetIdle();
                        break;
                    case 1:
                        addStyledMessage(getText(151) + " " + 226300, true, !flags[21]);
                        addScore(226300L, false);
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
                        startMultiball();
                        break;
                    case 9:
                        addScore(25000L);
                    }
                }
                break;
            case 43:
                // flags[10] picks between the lap counter and the rampMode actions below.
                if (!flags[10]) {
                    if (gameState == 0 || gameState == 10) {
                        ++lapCount;
                        addScore(17580L);
                        setDiverterAnim((byte) 1);
                        if (lapCount < 3) {
                            if (!modeDone[6]) {
                                showHint(6);
                            } else {
                                // Shows how many laps are left, with text 158 when one is left and
                                // 159 otherwise. Example: lapCount 1 shows "2 " + text(159), and
                                // lapCount 2 shows "1 " + text(158).
                                addStyledMessage("#C" + (3 - lapCount) + " " + getText(3 - lapCount == 1 ? 158 : 159), true, false, false, false, true);
                            }
                        } else {
                            // lapCount is not reset here. rampMode 19 sends the next flagged case
                            // 43 hit to the gameState 5 start.
                            shakeFor(2, 2, 150);
                            flashPlayArea(1, 66, 16777215);
                            addFlashedMessage(getText(157), true, 2);
                            openDiverter();
                            rampMode = 19;
                            setObjectState(44, 3);
                        }
                    } else if (gameState == 7) {
                        setDiverterAnim((byte) 1);
                        scoreHit(17580, true);
                    }
                } else {
                    switch(gameState) {
                    case 0:
                    case 10:
                        switch(rampMode) {
                        // Runs its steps and then reaches the shared break below.
                        case 0:
                            captureBall(115, 124, 115, 124);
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
                            endWizard(true);
                            captureBall(115, 124, 115, 124);
                            restoreRampMode(true);
                            startSongAtVolume(2, 1, 80);
                            requestScene((byte) 4);
                            break;
                        case 8:
                            restoreRampMode(true);
                            startBallSave(-1);
                            // Sets flags[28], which case 12 later consumes to restore slot 9.
                            flags[28] = true;
                            setObjectState(9, 0);
                            captureBall(115, 124, 115, 124, 5);
                            showBannerMessage(false, 1000);
                            break;
                        case 17:
                        case 18:
                            break;
                        // Starts gameState 5. timedMode is set to 5 so that case 12 later runs the
                        // mode-5 cleanup and returns to mode 0; modePicks is filled with -1 until
                        // commands 38-40, 44-46 and 61/62 choose.
                        case 19:
                            captureBall(115, 124, 115, 124, -2, (byte) 3);
                            endWizard(true);
                            setPendingAction(134);
                            addMessage(getText(188), true);
                            addStyledMessage(getText(160), false, false, false, true);
                            addStyledMessage(getText(161), false, false, false, true);
                            gameState = 5;
                            timedMode = 5;
                            setObjectState(44, 1);
                            saveCheckpoint();
                            resetCells();
                            if (flags[28]) {
                                setObjectState(9, 0);
                            }

                            activate(6, true);
                            activate(8, true);
                            activate(9, true);
                            activate(27, true);

                            for (int slot = 0; slot < 3; ++slot) {
                                modePicks[slot] = -1;
                            }

                            timerCommand(0, 30000, 0);
                            idleLimit = 5000L;
                            setPage(13);
                            redraw = true;
                            startSong(17, 7, 100);
                        }

                        resetIdle();
                        resetJackpotCount();
                        break;
                    case 2:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 3:
                        captureBall(115, 124, 115, 124, 5, (byte) 1);
                        // The first hit with credits left only sets flags[28] and slot 9. A later
                        // hit, or any hit with no credits, pays the 1500000 bonus.
                        if (flags[28] || stageIndex <= 0) {
                            addStyledMessage("#C" + getText(154).toUpperCase(), true, true, false, false, true);
                            addFlashedNumber("1500000", false, 1);
                            addBonus(1500000, false);
                        } else {
                            addFlashedMessage(getText(165), true, 2);
                            addFlashedMessage(getText(166), false, 1);
                            flags[28] = true;
                            setObjectState(9, 0);
                        }

                        // Requests the bonus-stage update after the batch.
                        flags[27] = true;
                        break;
                    case 4:
                        captureBall(115, 124, 115, 124, -2, (byte) 1);
                        setDiverterAnim((byte) 4);
                        addFlashedMessage(getText(137), true, 2);
                        break;
                    case 5:
                        captureBall(115, 124, 115, 124, 5, (byte) 1);
                        addStyledMessage(getText(162), true, false);
                        flashPlayArea(2, 66, 16777215);
                        setDiverterAnim((byte) 4);
                        break;
                    case 8:
                        toggleSlots(false);
                        break;
                    case 9:
                        addScore(125000L);
                        addFlashedMessage("#C" + getText(89) + "\n" + "#C" + 125000, true, 1, true);
                        startParticles(115, 124, 1, 1, 16776960, 16750848, true, 500, 0, 360, 1000, 0);
                        captureBall(115, 124, 115, 124);
                    }
                }
                break;
            case 44:
            case 45:
            case 46:
                // Indices 0 to 2 of targetLit and slots 29 to 31.
                targetIndex = cmd - 44;
                switch(gameState) {
                case 0:
                case 1:
                case 8:
                case 9:
                case 10:
                    // Each target pays only once, on the hit that first lights it.
                    if (!targetLit[targetIndex]) {
                        targetLit[targetIndex] = true;
                        setObjectState(29 + targetIndex, 6);
                        switch(gameState) {
                        case 0:
                        case 8:
                        case 10:
                            addScore(17820L);
                            addBonus(17820, true);
                            showHint(0 + targetIndex);
                            resetJackpotCount();
                            break;
                        case 1:
                            addScore(25120L, false);
                            hitLetterTarget(targetIndex);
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
                            startParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                        }
                    }

                    // Checked on every hit once all three are lit. Modes 0 and 10 act only once
                    // because centerMode is then already 9; modes 9 and 1 pay again on every later
                    // hit.
                    if (targetLit[0] && targetLit[1] && targetLit[2]) {
                        switch(gameState) {
                        case 0:
                        case 10:
                            if (centerMode != 9) {
                                // Setting centerMode to 9 sends the next case 60 hits in modes 0
                                // and 10 to the collect branch. After this block the code falls
                                // through to the shared break.
                                centerMode = 9;
                                raiseMultiplier();
                                setObjectState(46, 3);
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
                            addHudFlash(true, 1);
                            flashPlayArea(1, 66, 16777215);
                            addScore(1000000L, false);
                            break;
                        case 1:
                            addScore(1000000L, false);
                            // Slot 29 is unlocked only when groups 26, 4 and 23 are all inactive.
                            if (!groupActive[26] && !groupActive[4] && !groupActive[23]) {
                                activate(29);
                            }
                        }
                    }

                    resetIdle();
                    break;
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                default:
                    break;
                // gameState 5 choice: lights only the chosen target and records targetIndex in modePicks[0].
                case 5:
                    deactivateGroup(6);

                    for (int lamp = 0; lamp < 3; ++lamp) {
                        setObjectState(29 + lamp, 1);
                    }

                    setObjectState(29 + targetIndex, 6);
                    payAndRewindBar(400000);
                    modePicks[0] = (byte) targetIndex;
                    addScore(250000L);
                }
                break;
            case 47:
                // flags[45] gives a fixed 15000 and skips the mode handling below.
                if (flags[45]) {
                    addScore(15000L);
                    addFlashedMessage("#C" + getText(102) + "\n" + "#C" + 15000, true, 1, true);
                    startParticles(71, 98, 1, 1, 16776960, 16750848, true, 500, 0, 360, 1000, 0);
                    captureBall(71, 98, 71, 98);
                    holdBall(71, 98, (byte) 1);
                } else if (gameState != 1 && gameState != 2 && gameState != 3) {
                    switch(gameState) {
                    case 0:
                    case 10:
                        switch(orbitMode) {
                        case 0:
                            ++orbitCount;
                            captureBall(71, 98, 71, 98, 13);
                            // Example: orbitCount 1, 2 and 3 pay 15000, 30000 and 45000. At 4 the
                            // pay is (4 - 3) * 1000000 = 1000000, and at 5 it is 2000000.
                            if (orbitCount <= 3) {
                                if (modeDone[4]) {
                                    addFlashedMessage("#C<1" + getText(102) + "> " + orbitCount + "\n" + "#C" + 15000 * orbitCount, true, 1, true);
                                } else {
                                    showHint(4);
                                }

                                addScore((long) (15000 * orbitCount), false);
                                holdBall(71, 98);
                            } else {
                                if (modeDone[4]) {
                                    addMessage(getText(187) + "\n#C" + (orbitCount - 3) * 1000000, true);
                                } else {
                                    showHint(4);
                                }

                                setObjectState(45, 6);
                                holdBall(71, 98, (byte) 1);
                                addScore((long) ((orbitCount - 3) * 1000000), false);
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
                            endWizard(true);
                            // flags[2] is set when multiballHits reaches multiballGoal. The next hit takes
                            // this branch, clears the flag and passes multiballHits to startMode.
                            if (flags[2]) {
                                restoreOrbitMode();
                                captureBall(71, 98, 71, 98);
                                flags[2] = false;
                                setPendingAction(118);
                                saveCheckpoint();
                                resetCells();
                                flags[1] = false;
                                startMode(6, multiballHits, false);
                            } else {
                                ++multiballHits;
                                captureBall(-1, -1, 71, 98, 5);
                                setPendingAction(72);
                                addScore(250000L, false);
                                // Example: multiballGoal 1 and multiballHits 0 give 1 == 1 on this hit, so
                                // flags[2] is set and multiballGoal goes to 2. multiballGoal stops rising
                                // at 3. multiballHits is not reset here, so the equality is tested
                                // against the running total.
                                if (multiballHits == multiballGoal) {
                                    setObjectState(45, 3);
                                    flags[2] = true;
                                    addFlashedMessage(getText(175), true, 1);
                                    if (multiballGoal < 3) {
                                        ++multiballGoal;
                                    }
                                } else {
                                    restoreOrbitMode();
                                }
                            }
                            break;
                        case 16:
                            endWizard(true);
                            captureBall(71, 98, 71, 98, 5, (byte) 3);
                            restoreOrbitMode();
                            flags[12] = false;
                            resetJackpotCount();
                            // Moves to gameState 3 and scene 7; most later commands then follow
                            // their mode-3 branches.
                            gameState = 3;
                            addScore(250000L, false);
                            setPendingAction(56);
                            addStyledMessage(getText(192), true, false, false, true);
                            addStyledMessage(getText(193), false, false, false, true);
                            setPage(7);
                            resetFlippers();
                            saveCheckpoint();
                            resetCells();
                            activate(3, true);
                            openDiverter();
                        }

                        resetJackpotCount();
                        resetIdle();
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    default:
                        break;
                    case 4:
                        captureBall(71, 98, 71, 98, -2, (byte) 1);
                        addFlashedMessage(getText(137), true, 2);
                        break;
                    case 8:
                        startMultiball();
                    }
                }
                break;
            case 50:
                clearTilt();
                // Clearing flags[44] lets the next command 52 act.
                flags[44] = false;
                if (gameState != 1 && gameState != 2 && gameState != 3) {
                    // startMark runs only on the first command 50 handled while flags[40] is
                    // clear.
                    if (!flags[40]) {
                        startMark();
                        flags[40] = true;
                    }

                    if (keyStates[5] < 0) {
                        // launchSpeed is passed negated as the vertical value.
                        setBallVelocity(arg, 0, -launchSpeed, true);
                        startSong(21, 1, 50);
                        playTime = 0;
                        // flags[23] limits the 50000 award and startIntro to a single run.
                        if (!flags[23]) {
                            addScore(50000L, false);
                            flags[23] = true;
                            startIntro();
                        }

                        if (isTimerStopped(2) && !flags[3]) {
                            startBallSave(25);
                        }

                        // With a zero countdown and flags[5] clear, play moves to gameState 8.
                        if (ballsLeft == 0 && !flags[5]) {
                            gameState = 8;
                            activate(7);
                            activate(1);
                        }
                    }
                }
                break;
            case 51:
                // Runs before the mode switch, in every mode.
                slowBall(arg, 50);
                switch(gameState) {
                case 0:
                case 10:
                    switch(bonusMode) {
                    case 0:
                        addBonus(awardBonus, false);
                        addScore((long) awardScore);
                        // With flags[17] clear this pays awardBonus as bonus and awardScore as score, then
                        // raises both by 20000. With flags[17] set, it only starts the combo
                        // timer.
                        if (!flags[17]) {
                            setPendingAction(112);
                            startParticles(0, 6, 176, 22, 16769451, 0, false, 1000, 0, 360, 2000, 0);
                            timerElapsed[19] = 0;
                            timerLimits[19] = 150;
                            addFlashedMessage("#C<1" + getText(94) + ">\n" + "#C" + awardBonus, true, 2);
                            setObjectState(70, 6);
                            // Animation 28 plays unless groups 1 and 12 are both active.
                            if (!groupActive[1] || !groupActive[12]) {
                                activate(28, false);
                            }

                            awardScore += 20000;
                            awardBonus += 20000;
                            // These breaks leave the bonusMode switch; resetIdle below still
                            // runs.
                            break;
                        } else {
                            activate(12, false);
                            collectReady = 1;
                            setObjectState(70, 6);
                            setObjectState(75, 1);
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
                        collectReady = 1;
                        setObjectState(70, 6);
                        setObjectState(75, 1);
                    }

                    resetIdle();
                    break;
                case 1:
                    if (!groupActive[26] && !groupActive[4] && !groupActive[23]) {
                        activate(28, false);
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
                    addStyledMessage(getText(163), true, false, false, false, true);
                    flashPlayArea(1, 66, 16777215);
                    break;
                case 9:
                    startParticles(25, 136, 1, 1, 16776960, 0, true, 1000, 0, 20, 1000, 0);
                    addBonus(60000, false);
                    addScore(60000L);
                }

                // Clears flags[12], flags[25] and flags[26] in every mode, which cancels any
                // pending step from commands 53, 54 and 56.
                flags[12] = false;
                resetJackpotCount();
                flags[25] = false;
                flags[26] = false;
                break;
            case 52:
                // flags[44] is cleared by command 50; while it is set, this command does nothing.
                if (!flags[44]) {
                    setBallVelocity(arg, 0, 0, true);
                    resetIdle();
                    endWizard(true);
                    if (bonusMode == 0) {
                        captureBall(115, 124, 8, 283);
                        if (flags[17]) {
                            flags[17] = false;
                            setPendingAction(94);
                            // The bounty is multiplied by laneLevel unless that is 1.
                            // Example: bonusPoints 10000 with laneLevel 3 pays 30000 and
                            // shows 10000 x 3.
                            addScore((long) (laneLevel == 1 ? bonusPoints : bonusPoints * laneLevel), false);
                            if (laneLevel == 1) {
                                addNotice("" + bonusPoints, true, false);
                            } else {
                                addSplitNotice("" + bonusPoints, "" + laneLevel, "x", true, false);
                            }

                            bonusPoints = 10000;
                            startSongAtVolume(9, 1, 100);
                        }
                    } else {
                        // Level 15 skips the camera move and calls startEvent instead of granting
                        // a bonus.
                        if (bonusMode != 15) {
                            captureBall(115, 124, 8, 283);
                        }

                        switch(bonusMode) {
                        case 12:
                            requestScene((byte) 3);
                            break;
                        case 13:
                            requestScene((byte) 2);
                            break;
                        case 14:
                            requestScene((byte) 0);
                            break;
                        case 15:
                            startEvent((byte) 1, stageIndex);
                        }
                    }

                    collectReady = 0;
                    // Takes the saved level back from the one-level stack. Example: bonusMode 15
                    // and a case 57-59 completion leave savedBonusMode at 14. This command calls
                    // startEvent and sets bonusMode to 14, and the next 52 grants bonus 0 and
                    // returns bonusMode to 0.
                    bonusMode = savedBonusMode;
                    savedBonusMode = 0;
                    if (bonusMode != 0) {
                        setObjectState(70, 3);
                        setObjectState(75, 3);
                    } else if (flags[17]) {
                        setObjectState(75, 3);
                        setObjectState(70, 0);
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
                    if ((gameState == 0 || gameState == 1 || gameState == 10) && !groupActive[7]) {
                        activate(13);
                    }
                } else if (flags[26]) {
                    flags[26] = false;
                    if (gameState != 0 && gameState != 10) {
                        // This break leaves the command switch, so gameState 9 never reaches the
                        // jackpot check. Other modes besides 0 and 10 pay no score but still check
                        // for the jackpot.
                        if (gameState == 9) {
                            addScore(225000L);
                            break;
                        }
                    } else {
                        if (specialMode == 0) {
                            handleHit(true);
                        }

                        addScore(225000L);
                    }

                    if (flags[12]) {
                        flags[12] = false;
                        if (gameState == 0 || gameState == 10) {
                            ++jackpotCount;
                            addHudFlash(true, 1);
                            if (jackpotCount <= 1) {
                                addFlashedMessage("#C<1" + getText(100) + ">\n" + "#C" + 100000, true, 1);
                            } else {
                                // The third argument is capped at 3. Example: jackpotCount 5 pays
                                // 500000, shows "x5" and passes 3.
                                addFlashedMessage("#C<1" + getText(101) + ">\n" + "#C" + 100000 + "x" + jackpotCount, true, jackpotCount <= 3 ? jackpotCount : 3);
                            }

                            addScore((long) (100000 * jackpotCount), false);
                        }

                        ++jackpotPasses;
                    }
                }
                break;
            case 54:
                // flags[25], set by an earlier command 53, is consumed here for the mode payout.
                // Without it, this command sets or clears flags[26] instead.
                if (flags[25]) {
                    flags[25] = false;
                    switch(gameState) {
                    case 0:
                    case 10:
                        switch(specialMode) {
                        case 0:
                            handleHit(false);
                            startSong(19, 1, 50);
                        // specialMode 0 reaches this empty default after its two calls.
                        default:
                            break;
                        case 17:
                            endWizard(true);
                            addHudFlash(true, 1);
                            markCollected(6);
                            restoreSpecialMode();
                            extraCount = 0;
                            // totalUnits rises to 6 at most.
                            if (totalUnits < 6) {
                                ++totalUnits;
                            }

                            clearProgressLamps();
                            distributeUnits();
                            break;
                        case 18:
                            handleSwitch(flags[43]);
                            restoreSpecialMode();
                        }
                        break;
                    case 1:
                        addStyledMessage(getText(150) + " " + 975000, true, !flags[21]);
                        addScore(975000L, false);
                        break;
                    case 3:
                        flashPlayArea(2, 66, 8746597);
                        addFlashedMessage(getText(64), true, 1);
                        // Pushes level 13. If bonusMode is already 15, it keeps 15 and stores 13
                        // in savedBonusMode, so 15 is handled by case 52 first.
                        if (bonusMode == 15) {
                            savedBonusMode = 13;
                        } else {
                            savedBonusMode = bonusMode;
                            bonusMode = 13;
                        }

                        flags[27] = true;
                        break;
                    case 4:
                        deactivateGroup(7);
                        giveReward(1500000, 3);
                        break;
                    case 8:
                        startMultiball();
                        break;
                    case 9:
                        addScore((long) rolloverScore, false);
                        addSplitNotice("" + rolloverScore, "" + bonusFactor, "x", true, true);
                    }
                } else if (!flags[26]) {
                    flags[26] = true;
                    switch(gameState) {
                    case 0:
                    case 10:
                        addScore(25060L);
                        if (!groupActive[7]) {
                            activate(21);
                        }
                        break;
                    case 1:
                        activate(21);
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
                    activate(12);
                    switch(gameState) {
                    case 0:
                    case 10:
                        switch(leftMode) {
                        case 0:
                            addScore((long) leftScore, false);
                            ++spinCount;
                            addStyledMessage("#C<1" + getText(144) + " " + spinCount + ">\n" + "#C" + leftScore, true, true, false, false, true);
                            leftScore += 100000;
                            // spinCount - 1 modulo 3 walks slots 36 to 38. Example: spinCount 4 lights
                            // slot 36 and spinCount 6 lights slot 38; 6 is also a multiple of 3, so
                            // all three go back to 1 and the bounty step runs.
                            setObjectState(36 + (spinCount - 1) % 3, 0);
                            if (spinCount % 3 == 0) {
                                for (int slot = 0; slot < 3; ++slot) {
                                    setObjectState(36 + slot, 1);
                                }

                                activate(12, false);
                                setObjectState(75, 3);
                                setObjectState(70, 0);
                                flashPlayArea(1, 66, 16777215);
                                if (laneLevel == 0) {
                                    addStyledMessage("#C" + getText(224) + "\n" + "#C<1" + getText(49) + ">", true, false);
                                } else {
                                    // The caption shows laneLevel + 1, because laneLevel
                                    // is raised only after the caption is shown.
                                    addStyledMessage("#C" + getText(224) + " x " + (laneLevel + 1) + "\n" + "#C<1" + getText(49) + ">", true, false);
                                }

                                addStyledMessage(getText(198), false, false, false, false, true);
                                if (laneLevel < 4) {
                                    ++laneLevel;
                                }

                                // flags[17] makes the next case 51 only start the timer, and the
                                // next case 52 pay the bounty.
                                flags[17] = true;
                            } else if (bonusMode == 0) {
                                setObjectState(70, 4);
                            }
                            break;
                        case 1:
                            resetTargets();
                            // Pushes level 12 in the same way case 54 pushes 13.
                            if (bonusMode == 15) {
                                savedBonusMode = 12;
                            } else {
                                savedBonusMode = bonusMode;
                                bonusMode = 12;
                            }

                            addFlashedMessage(getText(64), true, 1);
                            setObjectState(70, 3);
                            setObjectState(75, 3);
                            break;
                        case 2:
                        case 3:
                        default:
                            break;
                        case 4:
                            addScore(500000L, false);
                            addNotice("+500000", true, false);
                            // leftMode goes from 4 back to the ramp branch after one payout.
                            leftMode = 0;
                            deactivateGroup(1);
                        }
                        break;
                    case 1:
                        addStyledMessage(getText(149) + " " + 565000, true, !flags[21]);
                        addScore(565000L, false);
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 3:
                        addScore(1000000L, false);
                        flashPlayArea(2, 66, 8746597);
                        addFlashedMessage("#C_ " + getText(76) + " _", true, 2);
                        flags[27] = true;
                        break;
                    case 4:
                        giveReward(1000000, 0);
                        break;
                    case 8:
                        startMultiball();
                        break;
                    case 9:
                        addScore((long) leftScore, false);
                        addSplitNotice("" + leftScore, "" + bonusFactor, "x", true, true);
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
                        startParticles(6, 27, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                    }

                    setObjectState(77, 5);
                    break;
                case 58:
                    if (flags[46]) {
                        startParticles(47, 55, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                    }

                    setObjectState(76, 5);
                    break;
                case 59:
                    if (flags[46]) {
                        startParticles(57, 27, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                    }

                    setObjectState(78, 5);
                }

                switch(gameState) {
                case 0:
                case 10:
                    resetIdle();
                    // Example: bumperHitsLeft 15 drops by one on each hit down to 1. The hit that
                    // finds it at 1 pays 1000000, sets it back to 15 and pushes level 14.
                    if (bumperHitsLeft == 1) {
                        bumperHitsLeft = 15;
                        addScore(1000000L, false);
                        setObjectState(75, 3);
                        setObjectState(70, 3);
                        addStyledMessage(getText(64), true, false);
                        if (bonusMode == 15) {
                            savedBonusMode = 14;
                        } else {
                            savedBonusMode = bonusMode;
                            bonusMode = 14;
                        }
                    } else {
                        --bumperHitsLeft;
                        // Text 90 is used once the countdown has dropped to 1 or below, and text
                        // 91 before that.
                        showDialog(getText(bumperHitsLeft <= 1 ? 90 : 91), getText(92), bumperHitsLeft);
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
                    addHudFlash(true, 1);
                    addScore(41240L, false);
                    break;
                case 7:
                    scoreHit(25220, false);
                    break;
                case 9:
                    startParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                    addScore(25220L);
                    addBonus(21240, true);
                    incrementHurry();
                }

                // Cleared in every mode, which cancels any jackpot that command 56 had enabled.
                flags[12] = false;
                resetJackpotCount();
                break;
            case 60:
                switch(gameState) {
                case 0:
                case 10:
                    switch(centerMode) {
                    case 0:
                        ++centerShots;
                        addBonus(75000, true);
                        addScore((long) (75000 * centerShots));
                        ++centerCount;
                        // Example: with centerHitsNeeded 3, the first two hits show the remaining count, the
                        // second hit also lights slot 46, and the third hit starts gameState 4.
                        if (centerCount < centerHitsNeeded) {
                            setPendingAction(10);
                            addFlashedMessage(getText(167) + " " + centerShots + "\n" + "#C" + 75000 * centerShots, true, 1, true);
                            if (centerHitsNeeded - centerCount > 1) {
                                addStyledMessage("#C" + (centerHitsNeeded - centerCount) + " <1" + getText(centerHitsNeeded - centerCount > 1 ? 65 : 66) + ">\n#C" + getText(68), false, false);
                            } else {
                                addStyledMessage(getText(168), false, false);
                                setObjectState(46, 3);
                            }
                        } else {
                            endWizard(true);
                            setPendingAction(16);
                            startSong(18, 8, 100);
                            centerCount = 0;
                            // centerHitsNeeded grows by one each time the mode starts, at most five times as
                            // counted by centerLevel.
                            if (centerLevel < 5) {
                                ++centerHitsNeeded;
                                ++centerLevel;
                            }

                            bonus = 0;
                            // timedMode 4 and flags[15] mark the mode, so case 12 can later clean it
                            // up and return to mode 0.
                            timedMode = 4;
                            gameState = 4;
                            openDiverter();
                            setObjectState(46, 1);
                            markCollected(1);
                            addStyledMessage(getText(155), true, false);
                            addStyledMessage(getText(136), false, false, false, true);
                            holdBall(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, (byte) 1);
                            startBallSave(-1);
                            saveCheckpoint();
                            resetCells();
                            if (flags[28]) {
                                setObjectState(9, 0);
                            }

                            activate(1, true);
                            activate(2, true);
                            activate(7, true);
                            setObjectState(46, 3);

                            for (int slot = 0; slot < 4; ++slot) {
                                rewardPaid[slot] = false;
                            }

                            // Starts the new mode with centerCount at 4; the 0 assigned above does not
                            // survive.
                            centerCount = 4;
                            timerCommand(0, 30000, 0);
                            idleLimit = 5000L;
                            flags[15] = true;
                            setPage(11);
                        }
                        break;
                    case 9:
                        collectBonus();
                        restoreCenterMode();
                        if (!flags[24]) {
                            // Example: bonusPoints 10000 and multiplier 4 give 40000. Once
                            // multiplier is 8, flags[24] is set and later hits pay a flat 1000000
                            // bonus instead of multiplying.
                            bonusPoints *= multiplier;
                            if (multiplier == 8) {
                                flags[24] = true;
                            }

                            addMessage("#C" + getText(95) + " " + multiplier, true);
                        } else {
                            addBonus(1000000, false);
                            addMessage("#C" + getText(94), true);
                            addFlashedNumber(String.valueOf(1000000), false, 1);
                        }

                        if (multiplier == 8) {
                            setObjectState(22, 0);
                            setObjectState(21, 0);
                        }

                        // multiplier 8 lights slots 22, 21 and 20, multiplier 4 lights slot 21, and
                        // any other value lights slot 20.
                        setObjectState(multiplier == 8 ? 20 : (multiplier == 4 ? 21 : 20), 0);
                        flags[14] = true;
                        startSongAtVolume(6, 1, 100);
                        break;
                    case 10:
                        addBonus(50000, false);
                        addStyledMessage("#C<1" + getText(94) + "> " + 50000, true, true);
                        restoreCenterMode();
                    }

                    resetIdle();
                    resetJackpotCount();
                    break;
                case 1:
                    ++timesDone;
                    // Hits 1 to 3 pay 150000 and start round timesDone. The fourth hit starts
                    // the rounds over, pays 5000000 and doubles the bounty.
                    if (timesDone < 4) {
                        addScore(150000L, false);
                        startRound(timesDone);
                        if (!groupActive[4] && !groupActive[23]) {
                            activate(27, false);
                        }
                    } else {
                        resetBumpers();
                        bonusPoints *= 2;
                        flags[21] = true;
                        addMessage("#C" + getText(141), true);
                        addFlashedMessage(getText(148), false, 1);
                        if (!groupActive[4] && !groupActive[23]) {
                            flags[1] = true;
                            activate(26, false);
                        }

                        startSong(11, 1, 33);
                        addScore(5000000L, false);
                    }
                    break;
                case 2:
                case 6:
                case 7:
                default:
                    break;
                case 3:
                    addScore(3000000L, false);
                    flashPlayArea(2, 66, 8746597);
                    addFlashedMessage("#C_ " + getText(79) + " _", true, 2);
                    flags[27] = true;
                    startSong(11, 1, 100);
                    break;
                case 4:
                    setObjectState(46, 1);
                    giveReward(2000000, 2);
                    break;
                case 5:
                    addStyledMessage(getText(163), true, false, false, false, true);
                    flashPlayArea(1, 66, 16777215);
                    break;
                case 8:
                    startMultiball();
                    break;
                case 9:
                    addBonus(75000, true);
                    // A zero centerShots counts as 1, so the score is never 0.
                    addScore((long) (75000 * (centerShots > 0 ? centerShots : (byte) 1)));
                    addSplitNotice("75000", "" + bonusFactor, "x", true, true);
                }
                break;
            case 61:
            case 62:
                switch(gameState) {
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

                    // Completion needs both flags and any orbitMode except 16. It is checked
                    // again on every later hit while both stay set.
                    if (flags[36] && flags[37] && orbitMode != 16) {
                        switch(gameState) {
                        case 0:
                        case 8:
                        case 10:
                            startOrbitMode((byte) 16);
                            break;
                        case 1:
                            addScore(1000000L, false);
                            if (!groupActive[26] && !groupActive[4] && !groupActive[23]) {
                                activate(29);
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
                            resetFlippers();
                            addHudFlash(true, 1);
                            flashPlayArea(1, 66, 16777215);
                            addScore(1000000L);
                            startParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                        }
                    }

                    resetIdle();
                    break;
                case 2:
                case 3:
                case 6:
                case 7:
                default:
                    break;
                case 5:
                    deactivateGroup(8);
                    setObjectState(33, 1);
                    setObjectState(34, 1);
                    setObjectState(cmd == 61 ? 33 : 34, 6);
                    payAndRewindBar(250000);
                    // Stores the raw id 61 or 62, not a 0-based column like modePicks[0] and
                    // modePicks[2].
                    modePicks[1] = (byte) cmd;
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

    /*
     * Runs the per-frame game logic, the show/hide handling and the staged resource loading for a MIDP
     * Canvas, with all state kept in static fields shared by these methods. updateScene is a long
     * chain of separate checks, each keyed by a timed slot, a timedMode code or a groupFrame counter.
     * Each check reacts by queuing shakes, tones, dialogs, point awards and gameState/state changes.
     * Their order matters, because earlier blocks change gameState, timedMode, hintCode or slots that later
     * blocks test in the same call. hideNotify sets flags[98], which handleShow turns into flags[114]
     * when the canvas is shown again. loadStep is called repeatedly, moving menuCursor through eleven
     * loading stages and drawing a progress bar after each one, until it returns -1.
     */

    private static void updateScene() {
        // Each pass uses up one ballsToRelease and rearms slot 12 with 2, or with -1 once the count
        // reaches zero; e.g. ballsToRelease 1 becomes 0 and slot 12 gets -1.
        if (ballsToRelease > 0 && pendingAction == -1 && (isTimerStopped(12) || isTimerDone(12))) {
            shakeFor(3, 3, 350);
            vibrate(200);
            respawnBall(addBall());
            ballsToRelease--;
            startTimer(12, (ballsToRelease > 0 ? 2 : -1));
        }
        if (groupActive[5]) {
            byte frameNo;
            // frameNo keeps the frame index of group 5, so that every test below sees the same frame.
            switch (frameNo = groupFrame[5]) {
                case 1:
                    shakeFor(4, 4, 700);
                    vibrate(200);
                    startSongAtVolume(8, 1, 100);
                    break;
                default:
                    break;
            }
            if (frameNo == 11 || frameNo == 19 || frameNo == 28 || frameNo == 37 || frameNo == 46 || frameNo == 55) {
                flashPlayArea(1, 80, 0);
                shakeFor(3, 3, 500);
            }
            // From frame 23 onward the camera moves right 2 per call and stops at 107.
            if (frameNo >= 23) {
                cameraSmoothY += 2;
                if (cameraSmoothY > 107) {
                    cameraSmoothY = 107;
                }
            }
            // On the last frame of group 5 the group is cleared and the mode switched, which ends
            // this sequence.
            if (groupFrame[5] >= groupFrames[5].length - 1) {
                deactivateGroup(5);
                setKickoutLamp(4, 1);
                setObjectState(53, 1);
                startMode(1, (byte) 2, false);
            }
        }
        finishAnimation(12);
        finishAnimation(13);
        finishAnimation(21);
        finishAnimation(32);
        finishAnimation(28);
        finishAnimation(33);
        if (gameState != 4) {
            finishAnimation(26);
        }
        // Slot 4 is shown as a banner in modes 4 and 9 and as a frame in other modes, except mode
        // 1, where the loop below finishes it.
        if (gameState == 4 || gameState == 9) {
            finishAnimation(4);
        } else {
            if (gameState != 1) finishAnimationAndRefresh(4, true);
        }
        finishAnimation(10);
        if (gameState == 1) {
            // Mode 1 finishes slots 22 to 31; only 23, 26 and 29 pass withFlash as true.
            for (int idx = 0; idx < 10; idx++) {
                int slot;
                boolean withRefresh;
                boolean withFlash;
                switch ((22 + idx)) {
                    case 23:
                    case 26:
                    case 29:
                        slot = 22 + idx;
                        withRefresh = false;
                        withFlash = true;
                        break;
                    default:
                        slot = 22 + idx;
                        withRefresh = false;
                        withFlash = false;
                        break;
                }
                endAnimation(slot, withRefresh, withFlash);
            }
            endAnimation(4, false, true);
        }
        if (gameState == 6 && groupActive[20]) {
            // Group 20 counts down to its end. At the last frame it clears slots 20 and 29 and
            // starts the hint chain by setting hintCode 1 and slot 11. One frame before the end a
            // tone plays, and 15 frames before the end a caption appears when credits is 4.
            if (groupFrame[20] >= groupFrames[20].length - 1) {
                deactivateGroup(20);
                deactivateGroup(29);
                hintCode = 1;
                startTimer(11, 0);
            } else {
                if (groupFrame[20] == groupFrames[20].length - 2) {
                    flashPlayArea(1, 66, 16777215);
                } else {
                    if (groupFrame[20] == groupFrames[20].length - 15) {
                        if (stageIndex == 4) {
                            addStyledMessage(getText(228), true, false);
                        }
                    }
                }
            }
        }
        // Each expiry of slot 13 decrements kickoutStep. When kickoutStep goes below zero, one
        // kickoutLamp is used up; e.g. kickoutLamp 2 becomes 1, item 66 is set to 1 and then 6, item
        // 65 to 0, and slot 13 is rearmed. With no kickoutLamp left, slot 13 is disabled and item 65
        // is set to 1.
        if (isTimerDone(13) && flags[8]) {
            kickoutStep--;
            int idx;
            if (kickoutStep < 0) {
                if (kickoutLamp <= 0) {
                    startTimer(13, -1);
                    kickoutStep = 0;
                    choice = 0;
                    setObjectState(65, 1);
                } else {
                    kickoutLamp--;
                    setObjectState(65 + kickoutLamp, 1);
                    setObjectState(65 + kickoutLamp, 6);
                    kickoutStep = 0;
                    for (int slot = 0; slot < kickoutLamp; slot++) {
                        setObjectState(65 + slot, 0);
                    }
                    idx = 13;
                    startTimer(idx, 2);
                    flags[8] = true;
                }
            } else {
                idx = 13;
                startTimer(idx, 2);
                flags[8] = true;
            }
        }
        // A nonzero timedMode marks a running timed event. When timerCommand(1, 0, 0) is true, the
        // timer is reset and the mode returns to 0, and timedMode then selects the outcome. timedMode is
        // zeroed at the end, so each outcome runs once.
        if (timedMode != 0) {
            if (groupActive[26] && groupFrame[26] >= groupFrames[26].length - 1) {
                deactivateGroup(26);
                finishRound();
            }
            if (timerValue < idleLimit) {
                tickCountdown();
            }
            if (timerCommand(1, 0, 0)) {
                timerCommand(-32768, 0, 0);
                stopMusic();
                gameState = 0;
                setPage(0);
                // gameState has just been forced to 0. Only case 10 sets its own mode again.
                switch (timedMode) {
                    case 4:
                        addFlashedMessage(getText(194), true, 1, true);
                        if (bonus != 0) {
                            addStyledMessage(getText(191) + "\n" + "#C" + bonus, false, true);
                        }
                        finishRound();
                        break;
                    case 5:
                        deactivateGroup(6);
                        deactivateGroup(8);
                        deactivateGroup(9);
                        deactivateGroup(27);
                        restoreCheckpoint(true);
                        flashPlayArea(1, 66, 16777215);
                        addFlashedMessage(getText(189), true, 1);
                        addNotice("" + 5000000, false, true);
                        addScore(5000000, false);
                        rampMode = 0;
                        break;
                    case 7: {
                                startTimer(17, -1);
                                startTimer(18, -1);
                                flags[46] = false;
                                restoreCheckpoint(true);
                                long total;
                                // Below 15 the award is proportional: percentage = gaugeHits * 100 / 15 with
                                // integer division, and total = percentage * 20000. For example, gaugeHits 9
                                // gives 60% and 1,200,000 points. At 15 or more the award is a
                                // flat 5,000,000.
                                if (gaugeHits < 15) {
                                    int percentage = gaugeHits * 100 / 15;
                                    addStyledMessage("#C<1" + getText(227).toLowerCase() + ">\n" + "#C" + percentage + "%", true, true);
                                    addSplitNotice("" + percentage, "" + 20000, "x", false, true);
                                    total = percentage * 20000;
                                } else {
                                    addFlashedMessage("#C" + getText(226).toLowerCase(), true, 1, true);
                                    addNotice("" + 5000000, false, true);
                                    total = 5000000;
                                }
                                addScore(total, false);
                                if (rampMode != 0) {
                                    openDiverter();
                                }
                            }
                        break;
                    case 9:
                        addStyledMessage(getText(185), true, true);
                        restoreCheckpoint(false);
                        togglePanel(false);
                        setBoardActive(true);
                        resetRamps();
                        saveCheckpoint();
                        flags[1] = true;
                        activate(26, false);
                        flags[67] = true;
                        // The pixel column of the player, (ballX[0] + 32) >> 6, chooses whether
                        // flipperState[0] (column up to 88) or flipperState[1] is checked. When the chosen
                        // entry is 2, ballY[0] grows by 192 (3 pixels) and ballX[0] moves 192 away
                        // from 5632; e.g. 5000 becomes 4808.
                        if (((ballX[0] + 32) >> 6) <= 88 && flipperState[0] == 2 || (((ballX[0] + 32) >> 6) > 88) && flipperState[1] == 2) {
                            ballY[0] += 192;
                            int[] posArr;
                            int idx;
                            int shiftedX;
                            if (ballX[0] <= 5632) {
                                posArr = ballX;
                                idx = 0;
                                shiftedX = posArr[idx] - 192;
                            } else {
                                posArr = ballX;
                                idx = 0;
                                shiftedX = posArr[idx] + 192;
                            }
                            posArr[idx] = shiftedX;
                        }
                        break;
                    case 10:
                        flashPlayArea(1, 66, 16777215);
                        addFlashedMessage(getText(219), true, 1);
                        gameState = 10;
                        endWizard(true);
                        break;
                    default:
                        break;
                }
                // Case 5 sets rampMode to 0, so that case always hides the HUD here.
                if (rampMode == 0) {
                    closeDiverter(false);
                }
                timedMode = 0;
            }
        }
        if (isTimerDone(2)) {
            startBallSave(-1);
        }
        // When slot 5 expires, mode 11 returns to mode 0 and picks state 122 or 116 depending on
        // whether extraBalls is nonzero. Otherwise flags[45] starts timedMode 9 with a timerCommand(0,
        // 21000, 0) timer, and without flags[45] the menu is shown.
        if (isTimerDone(5)) {
            startTimer(5, -1);
            if (gameState == 11) {
                gameState = 0;
                setPage(0);
                if (extraBalls != 0) {
                    state = 122;
                } else {
                    state = 116;
                }
            } else if (flags[45]) {
                timedMode = 9;
                gameState = 9;
                startBonusScoring(0);
                flags[56] = true;
                resetBall(false);
                loadWorldSprite(6);
                deactivateGroup(33);
                activate(4);
                if (flags[28]) {
                    setObjectState(9, 0);
                }
                hurryCount = 0;
                timerCommand(0, 21000, 0);
                idleLimit = 5000;
                setPage(18);
            } else {
                resetBall(true);
            }
        }
        // hintCode walks through 0 to 3 on successive expiries of slot 11. Step 1 advances only
        // when eventData[0] is 1. credits below 4 picks one set of texts and slot 14 +
        // eventData[1]; otherwise the alternate texts and slot 0 are used. Step 3 clears the same
        // slot that step 2 chose.
        if (isTimerDone(11)) {
            switch (hintCode) {
                case 0:
                    activate(20, false);
                    activate(29, false);
                    startSongAtVolume(17, 1, 80);
                    startTimer(11, -1);
                    break;
                case 1:
                    if (eventData[0] == 1) {
                        queueStageScript((stageIndex < 4 ? 106 : 0));
                        if (stageIndex < 4) {
                            addTextBlock("#C" + getText(58) + "\n" + "#C" + getText(56), true);
                        } else {
                            addStyledMessage(getText(229), true, false, false, false, true);
                        }
                        letterCount++;
                        // When letterCount is 1 the message shows "1.5" instead of the count.
                        addFlashedMessage((letterCount == 1 ? "#C<1" + getText(59) + "> " + "1.5" : "#C<1" + getText(59) + "> " + letterCount), false, 1, true);
                        startTimer(11, 1);
                        hintCode = 2;
                    }
                    break;
                case 2: {
                        int slot;
                        if (stageIndex < 4) {
                            redraw = true;
                            addFlashedMessage(getText(179), false, 1);
                            shakeFor(2, 1, 350);
                            slot = 14 + eventData[1];
                        } else {
                            addFlashedMessage(getText(230), false, 1);
                            slot = 0;
                        }
                        activate(slot);
                        startTimer(11, (stageIndex < 4 ? 4 : 6));
                        hintCode = 3;
                    }
                    break;
                case 3:
                    startTimer(11, -1);
                    deactivateGroup((stageIndex < 4 ? 14 + eventData[1] : 0));
                    endEvent();
                    break;
            }
        }
        if (isTimerDone(15)) {
            if (orbitMode == 0) {
                setObjectState(45, 4);
            }
            shakeFor(3, 3, 350);
            vibrate(200);
            startTimer(15, -1);
            startWizard();
        }
        if (isTimerDone(20)) {
            startTimer(20, -1);
            // The award is hurryCount times 75000; e.g. hurryCount 3 gives 225000, and hurryCount is
            // then reset to 0.
            addFlashedMessage("#C" + getText(141) + "\n" + "#C" + hurryCount + "x" + (75000), true, 1, true);
            addScore(hurryCount * 75000, false);
            hurryCount = 0;
        }
        // animTick drives a five-step sequence. Ticks 0 to 2 rearm slot 17 and draw at three fixed
        // spots. Tick 3 starts timedMode 7 with a 30000 timer and a random slot 18 timer, and tick 4
        // stops it. animTick rises after every expiry, so values above 4 do nothing.
        if (isTimerDone(17)) {
            switch (animTick) {
                case 0:
                case 1:
                case 2:
                    flashPlayArea(1, 50, 16777215);
                    startTimer(17, 1);
                    shakeFor(3, 3, 350);
                    vibrate(200);
                    if (animTick == 0) {
                        startParticles(88, 28, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                    } else {
                        if (animTick == 1) {
                            startParticles(50, 60, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                        } else {
                            if (animTick == 2) {
                                startParticles(120, 40, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                            }
                        }
                    }
                    break;
                case 3:
                    startParticles(88, 30, 176, 1, 16777011, 16777215, true, 3000, 0, 360, 2000, 0);
                    shakeFor(3, 3, 350);
                    startSongAtVolume(11, 1, 100);
                    addTextBlock("#C" + getText(203), true);
                    startTimer(17, -1);
                    timerCommand(0, 30000, 0);
                    timedMode = 7;
                    startBallSave(-1);
                    saveCheckpoint();
                    resetCells();
                    closeDiverter(false);
                    setObjectState(19, 0);
                    setObjectState(18, 0);
                    setObjectState(36, 0);
                    setObjectState(71, 0);
                    setKickoutLamp(4, 3);
                    setObjectState(33, 0);
                    setObjectState(34, 0);
                    if (flags[28]) {
                        setObjectState(9, 0);
                    }
                    flags[46] = true;
                    gaugeCells = 0;
                    gaugeHits = 0;
                    startTimer(18, randomRange(3, 6));
                    setPage(15);
                    break;
                case 4:
                    startTimer(17, -1);
                    startTimer(18, -1);
                    flags[46] = false;
                    restoreCheckpoint(true);
                    gameState = 0;
                    setPage(0);
                    addStyledMessage(getText(204), false, true);
                    // The shown figure is gaugeHits * 252200; e.g. gaugeHits 2 shows 504400.
                    addStyledMessage("#C" + (gaugeHits * 25220 * 10), false, false);
                    break;
            }
            animTick++;
        }
        if (isTimerDone(18)) {
            // Slot 18 rearms itself with a random delay and draws at the player's rounded pixel
            // position on each expiry.
            startTimer(18, randomRange(2, 4));
            flags[47] = true;
            startParticles((ballX[0] + 32) >> 6 , (ballY[0] + 32) >> 6 , 176, 1, 16777011, 16777215, true, 1000, 0, 360, 2000, 0);
        }
        if (isTimerDone(19)) {
            startTimer(19, -1);
            startParticles(25, 136, 1, 1, 16776960, 0, true, 1000, 0, 20, 1000, 0);
        }
        switch (gameState) {
            case 0:
            case 1:
            case 4:
            case 8:
            case 9:
            case 10:
                // In these modes, each lit entry of targetLit and each entry of targetHit whose
                // item is not yet owned is given by setObjectState(..., 0). flags[36] and flags[37] map
                // to items 33 and 34 in the same way.
                for (int idx = 0; idx < 3; idx++) {
                    if (!isObjectPresent(29 + idx) && targetLit[idx]) {
                        setObjectState(29 + idx, 0);
                    }
                    if (!isObjectPresent(54 + idx) && targetHit[idx]) {
                        setObjectState(54 + idx, 0);
                    }
                }
                if (!isObjectPresent(33) && flags[36]) {
                    setObjectState(33, 0);
                }
                if (!isObjectPresent(34) && flags[37]) {
                    setObjectState(34, 0);
                }
                break;
            case 5:
                // Mode 5 handles pending modePicks, where -1 means none. Each index checks its own
                // item (index 1 uses item 33 for pick 61 and item 34 otherwise). When that item
                // is not owned, a slot effect plays and the pick is cleared. An owned item
                // reaches continue, so its pick stays pending.
                for (int idx = 0; idx < 3; idx++) {
                    if (modePicks[idx] != -1) {
                        int slot;
                        switch (idx) {
                            case 0:
                                if (!isObjectPresent(29 + modePicks[idx])) {
                                    slot = 6;
                                    break;
                                }
                                continue;
                            case 1:
                                if (!isObjectPresent((modePicks[idx] == 61 ? 33 : 34))) {
                                    slot = 8;
                                    break;
                                }
                                continue;
                            case 2:
                                if (!isObjectPresent(54 + modePicks[idx])) {
                                    slot = 9;
                                    break;
                                }
                                continue;
                            default:
                                continue;
                        }
                        activate(slot, false);
                        modePicks[idx] = -1;
                    }
                }
                break;
        }
        // More than one ball in play forces mode 1. Otherwise, mode 1 with flags[19] set adds previousModeScore
        // into score, shows the score from before the addition, and returns to mode 0.
        if (countBalls() > 1) {
            gameState = 1;
            ballAnim.setSequence(0);
        } else if (gameState == 1) {
                if (flags[19]) {
                    long oldScore = score;
                    score = previousModeScore + oldScore;
                    addTextBlock("#C<1" + getText(96) + ">" + "\n" + "#C" + oldScore, true);
                    resetCells();
                    flags[20] = true;
                    clearRound();
                    // flags[7] takes the value of flags[9] when the round is closed.
                    flags[7] = flags[9];
                    flags[5] = true;
                    gameState = 0;
                    flags[19] = false;
                    setPage(0);
                }
            }
    }

    // Inserts the separator before every group of three digits, counted from the right.
    private static String groupDigits(String digits, String separator) {
        String result = new String("");
        for (int pos = 0; pos != digits.length(); pos++) {
            int rem;
            // rem counts the digits after pos, so rem % 3 == 2 marks the start of a three-digit
            // group. For "1234567" a separator goes before positions 1 and 4, which gives
            // 1,234,567. The pos != 0 test keeps a separator out of the front.
            if ((((rem = digits.length() - 1 - pos) % 3 == 2)) && pos != 0) {
                result = result + separator;
            }
            // Character.digit returns -1 for any character that is not a decimal digit, so such a
            // character comes out as "-1". An empty input returns an empty string.
            result += Integer.toString(Character.digit(digits.charAt(pos), 10));
        }
        return result;
    }
    
    /**
     * The fonts it fetches are not kept. Only the new 20-entry images array outlives the call, and
     * an exception simply ends the method.
     */
    void initImages() {
        try {
            Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            images = new Image[20];
            System.gc();
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * releaseIndex serves as the loop counter and ends at 20, after clearImage has run for slots 0
     * through 19.
     */
    private static void releaseImages() {
        byte next = 0;
        while (true) {
            releaseIndex = next;
            if (releaseIndex >= 20) {
                break;
            }
            clearImage(releaseIndex);
            next = (byte) (releaseIndex + 1);
        }
        images = null;
        System.gc();
    }

    public final void showNotify() {
        handleShow();
    }

    /**
     * Acts only after a hide has set flags[98]. It clears that flag, raises flags[114], and moves
     * state from 17 to 18.
     */
    public static void handleShow() {
        if (flags[98]) {
            flags[98] = false;
            flags[114] = true;
            if (state == 17) {
                state = 18;
            }
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Stops audio and marks the hide in flags[98]. It renders one frame only when graphics exists,
     * then empties both text fields.
     */
    public final void pauseGame() {
        stopPlayers();
        closePlayers();
        flags[98] = true;
        if (graphics != null) {
            clearScreen(0);
        }
        rightLabel = "";
        leftLabel = "";
    }

    /**
     * A FrameDataLoader is created and loaded only when the slot is empty, so repeated calls keep
     * the existing data.
     */
    private static void loadAnimation(int slot, int id) {
        if (frameLoaders[slot] == null) {
            if (frameLoaders[slot] != null) {
                frameLoaders[slot] = null;
            }
            frameLoaders[slot] = new FrameDataLoader();
            if (!frameLoaders[slot].load("/ANIM.pak", id)) {
                return;
            }
        }
    }

    /**
     * Nulling the slot makes the next loadAnimation for it load again.
     */
    private static void unloadAnimation(int slot) {
        if (frameLoaders[slot] != null) {
            frameLoaders[slot].release();
            frameLoaders[slot] = null;
            System.gc();
        }
    }

    /**
     * true loads animation slot 0 with id 4 and image set 4; false undoes both.
     */
    private static void loadMenuSprites(boolean load) {
        if (load) {
            loadAnimation(0, 4);
            loadImageFromPak("/SPRITE.pak", 4, 6, 0);
            return;
        }
        unloadAnimation(0);
        clearImage(4);
        System.gc();
    }

    // Runs one loading step and draws the progress bar; returns -1 once all steps are done.
    private int loadStep() {
        // Each call handles one stage given by menuCursor. Any stage past 10 returns -1 at once,
        // without drawing.
        switch (menuCursor) {
            case 0:
                if (!loadMathTables()) {}
                break;
            case 1:
                if (loadFont() < 0) {}
                break;
            case 2:
                loadAnimation(6, 5);
                fontSprite.useTables(6);
                break;
            case 3:
                if (loadImageFromPak("/SPRITE.pak", 5, 5, 0) < 0) {}
                break;
            case 4:
                if (loadImageFromPak("/SPRITE.pak", 6, 5, 1) < 0) {}
                break;
            case 5:
                if (loadImageFromPak("/SPRITE.pak", 7, 5, 2) < 0) {}
                break;
            case 6:
                if (loadImageFromPak("/SPRITE.pak", 4, 6, 0) < 0) {}
                break;
            case 7:
                {
                    loadImageFromPak("/SPRITE.pak", 12, 7, 0);
                    loadAnimation(11, 6);
                    break;
                }
            case 8:
                loadAnimation(2, 3);
                break;
            case 9:
                loadAnimation(0, 4);
                break;
            case 10:
                flags[111] = true;
                if (loadScript("/VIDEO_MENU.pak", 0) < 0) {}
                break;
            default:
                return -1;
        }
        stepScript();
        resetClip();
        graphics.setColor(16578560);
        // The width is computed before menuCursor is incremented, so stage 0 draws 0 pixels, stage
        // 5 draws 76, and stage 10 draws the full 152.
        graphics.fillRect(2, 120, menuCursor * 152 / 10, 1);
        menuCursor++;
        return 1;
    }

    /*
     * Runs the game's front-end screens as a state machine. Each call to runState performs one tick of
     * the screen numbered by state. It reads key states from keyStates and event flags from flags,
     * and draws through the shared static graphics. A case either writes state itself and returns, or
     * sets the local next, which the single assignment after the switch stores. Most screens come in
     * pairs: a setup state that paints the static backdrop once, and a loop state that polls keys,
     * repaints and picks the next state. Nearly all state is static and shared, so the same fields
     * hold different meanings on different screens.
     */

    // One tick of the screen state machine; state selects the current screen.
    private void runState() {
        // Target for cases that end in break. Cases that return have already set state, or leave
        // it unchanged so the same state runs again.
        int next;
        switch (state) {
            case 0:
                // State 0 only advances, so loading starts on the next tick.
                state = 1;
                return;
            case 1:
                // A negative result leaves state at 1, so the load is tried again on every tick
                // until it succeeds.
                if (loadScript("/VIDEO_LOGO.pak", 0) < 0) {
                    return;
                }
                clearScreen(0);
                startScript(0, 0, 86, 2, 1, 2, 2);
                state = 2;
                // The logo must run for at least three seconds before state 2 lets it end.
                logoDeadline = System.currentTimeMillis() + 3000;
                return;
            case 2:
                // flags[114] restarts the logo from its load step.
                if (flags[114]) {
                    state = 1;
                    return;
                }
                if (flags[115] && keysEnabled) {
                    stepScript();
                }
                // Both flags[111] and the passed deadline are needed to leave the logo.
                if (flags[111] && System.currentTimeMillis() > logoDeadline) {
                    state = 3;
                    return;
                }
                return;
            case 3:
                // Fresh arrays replace any earlier ones, so passing through state 3 again discards
                // their old contents.
                if (highScores != null) {
                    highScores = null;
                }
                highScores = new long[3];
                if (highScoreNames != null) {
                    highScoreNames = null;
                }
                highScoreNames = new String[3];
                if (frameLoaders != null) {
                    frameLoaders = null;
                }
                frameLoaders = new FrameDataLoader[12];
                for (int i = 0; i < 12; i++) {
                    frameLoaders[i] = null;
                }
                // State 119 only resets menuCursor and moves on to state 4.
                state = 119;
                return;
            case 4:
                clearScreen(0);
                loadImageFromPak("/SPRITE.pak", 3, 3, 0);
                startScript(6, 0, 78, 2, 1, 2, 2);
                menuCursor = 0;
                state = 5;
                return;
            case 5:
                // flags[114] runs these calls first, asks for the logo pak again, and sends
                // state back to 4 so the sprite pak is requested once more.
                if (flags[114]) {
                    state = 4;
                    clearMath();
                    releaseGlyphData();
                    unloadAnimation(6);
                    clearImage(5);
                    clearImage(6);
                    clearImage(7);
                    clearImage(4);
                    clearImage(12);
                    unloadAnimation(2);
                    unloadAnimation(0);
                    clearImage(3);
                    loadScript("/VIDEO_LOGO.pak", 0);
                    return;
                }
                // A result of -1 moves on to state 6; any other value keeps state 5 polling.
                if (loadStep() == -1) {
                    state = 6;
                    return;
                }
                return;
            case 6:
                loadTexts(0);
                syncSettings(false);
                try {
                    // If the image cannot be created, the exception is ignored and logoImage keeps
                    // its old value.
                    logoImage = Image.createImage("/igaparts.png");
                } catch (Exception ex) {
                }
                promoOffsetX = 59;
                measurePromoWidth();
                try {
                    // getAppProperty reads the named attributes of the MIDlet. Any exception skips
                    // the remaining assignments.
                    promoUrls[0] = mmpinballMIDlet.instance.getAppProperty("URL-BBRK");
                    promoUrls[1] = mmpinballMIDlet.instance.getAppProperty("URL-NYN");
                    promoUrls[2] = mmpinballMIDlet.instance.getAppProperty("URL-MNBO");
                    promoUrls[3] = mmpinballMIDlet.instance.getAppProperty("URL-OPERATOR");
                } catch (Exception ex) {
                }
                for (int i = 0; i < 4; i++) {
                    // The cleanup guarantees that all four entries are non-null strings
                    // afterwards.
                    if (promoUrls[i] == null || promoUrls[i].toLowerCase().compareTo("no") == 0 || promoUrls[i].trim().compareTo("") == 0) {
                        promoUrls[i] = "";
                    }
                }
                state = 10;
                return;
            case 10:
                state = 11;
                // State 10 paints the sound prompt once; state 11 then waits for an answer.
                fillStripes(0, 0, 176, 220);
                startScript(0, 0, 54, 2, 1, 2, 2);
                stepScript();
                resetClip();
                drawBytes(texts[12], 0, 5, 88, 170, 17);
                drawBytes(texts[1], 0, 5, 174, 222, 40);
                drawBytes(texts[0], 0, 5, 2, 222, 36);
                return;
            case 11:
                if (flags[114]) {
                    state = 10;
                    return;
                }
                // Keys 5 or 14 call setVolume with 66 and key 13 calls it with 0. Both then draw
                // texts[155] and move to state 12.
                if (keyStates[5] < 0 || keyStates[14] < 0) {
                    state = 12;
                    setVolume(66);
                    drawBytes(texts[155], 0, 6, 88, 183, 17);
                    return;
                } else if (keyStates[13] < 0) {
                    setVolume(0);
                    state = 12;
                    drawBytes(texts[155], 0, 6, 88, 183, 17);
                    return;
                } else {
                    return;
                }
            case 12:
                // Sounds are loaded only when the volume field is not zero.
                if (volume != 0) {
                    loadSounds();
                }
                syncStore(true, -1);
                clearKeys();
                menuCursor = 0;
                // The splash screen in state 124 comes next, starting from step 0.
                state = 124;
                return;
            case 13:
                // State 13 spreads the main-menu setup over five ticks, one step per menuCursor
                // value. flags[114] restarts the setup from step 0.
                if (flags[114]) {
                    menuCursor = 0;
                }
                if (menuCursor == 0) {
                    scratchCount = 0;
                    // The song is not started again when currentSong is 3.
                    if (currentSong != 3) {
                        playSong(3, 1, 100);
                    }
                    menuCursor++;
                    return;
                } else if (menuCursor == 1) {
                    rowMarker.useTables(2);
                    rowMarker.baseImage = 3;
                    rowMarker.setSequence(28);
                    System.gc();
                    menuCursor++;
                    return;
                } else if (menuCursor == 2) {
                    startScript(6, 0, 136, 2, 1, 2, 2);
                    menuCursor++;
                    return;
                } else if (menuCursor == 3) {
                    fillStripes(0, 0, 176, 220);
                    drawBytes(texts[20], 0, 5, 88, 6, 17);
                    menuCursor++;
                    return;
                } else if (menuCursor == 4) {
                    menuCursor = 0;
                    state = 15;
                    // Entering state 15 with flags[64] set forces the first full paint.
                    flags[64] = true;
                    return;
                } else {
                    return;
                }
            case 15:
                if (flags[114]) {
                    state = 13;
                    menuCursor = 0;
                    clearScreen(0);
                }
                // Keys 7, 9, 8, 10, 7 and 8, pressed in that order on separate ticks, walk
                // cheatStep up to 5. The last key then sets flags[75] and plays a sound, and
                // does so on every tick it stays active.
                if (cheatStep == 0 && keyStates[7] < 0) {
                    cheatStep = 1;
                } else if (cheatStep == 1 && keyStates[9] < 0) {
                    cheatStep = 2;
                } else if (cheatStep == 2 && keyStates[8] < 0) {
                    cheatStep = 3;
                } else if (cheatStep == 3 && keyStates[10] < 0) {
                    cheatStep = 4;
                } else if (cheatStep == 4 && keyStates[7] < 0) {
                    cheatStep = 5;
                } else if (cheatStep == 5 && keyStates[8] < 0) {
                    flags[75] = true;
                    playSong(20, 1, 100);
                }
                if (keyStates[1] < 0) {
                    // Up and down wrap across rows 0..5 and request a full repaint.
                    menuCursor = menuCursor > 0 ? menuCursor - 1 : 5;
                    flags[64] = true;
                } else if (keyStates[2] < 0) {
                    menuCursor = menuCursor < 5 ? menuCursor + 1 : 0;
                    flags[64] = true;
                } else if (keyStates[5] < 0 || keyStates[14] < 0) {
                    // Rows 0 and 1 set playerCount and go to state 36. Row 2 goes to 20 and row 3
                    // to 16. Rows 4 and 5 set returnScreen to 13 so that states 25 and 29 return
                    // here.
                    switch (menuCursor) {
                        case 0:
                            playerCount = 1;
                            state = 36;
                            break;
                        case 1:
                            playerCount = 2;
                            state = 36;
                            break;
                        case 2:
                            state = 20;
                            menuCursor = 0;
                            break;
                        case 3:
                            state = 16;
                            break;
                        case 4:
                            returnScreen = 13;
                            state = 25;
                            break;
                        case 5:
                            returnScreen = 13;
                            state = 29;
                            break;
                    }
                    menuCursor = 0;
                    playSong(20, 1, 100);
                }
                // On the tick the selection leaves this screen, the drawing below is skipped.
                if (state != 15) {
                    return;
                }
                stepScript();
                promoScroll++;
                if (promoScroll >= promoScrollPeriod) {
                    promoScroll = 0;
                }
                // A full repaint draws the backdrop, the highlight band and five row labels. Row 3
                // is skipped here because it is drawn as scrolling text below.
                if (flags[64]) {
                    resetClip();
                    fillStripes(0, 22, 176, 136);
                    spriteDigits.playFrame(0, 22, 11, 12, 0, 0);
                    drawStripedBand(18, 158, 32, 16, 13, menuCursor, true);
                    for (int i = 0; i < 6; i++) {
                        if (i != 3) {
                            // Text y is 26 + 16 * row + 8, so row 0 is at 34 and row 5 at 114. The
                            // selected row uses style 5 and the others style 6.
                            drawBytes(texts[21 + i], 0, i == menuCursor ? 5 : 6, 88, 26 + (i * 16) + 8, 17);
                        }
                    }
                }
                resetClip();
                // Without a full repaint, only row 3's strip is refreshed each tick: with the band
                // when row 3 is selected, and with plain background otherwise.
                if (!flags[64]) {
                    if (3 == menuCursor) {
                        drawStripedBand(18, 158, 32, 16, 13, menuCursor, true);
                    } else {
                        fillStripes(18, 80, 158, 93);
                    }
                }
                // The clip keeps the scrolling text inside row 3's strip.
                graphics.setClip(18, 80, 140, 13);
                // If promoScrollPeriod is 140 or less, promoScroll is pinned to 13 + (promoScrollPeriod -
                // 176) / 2 and the scroll stops; with 100 it becomes -25, so the text sits at x
                // 43. Otherwise a second copy is drawn promoScrollPeriod further right. With
                // promoScrollPeriod 200 and promoScroll 30, the two copies start at -12 and 188, so the
                // second fills in as the first leaves.
                if (promoScrollPeriod <= 140) {
                    promoScroll = (18 + ((promoScrollPeriod - 176) / 2)) - 5;
                } else {
                    drawBytes(texts[24], 0, 3 == menuCursor ? 5 : 7, ((18 - promoScroll) + promoScrollPeriod) + (animating ? promoOffsetX : 0), 82, 20);
                }
                drawBytes(texts[24], 0, 3 == menuCursor ? 5 : 7, (18 - promoScroll) + (animating ? promoOffsetX : 0), 82, 20);
                // While animating, the logo is drawn during five of every ten values of
                // promoScroll, which makes it blink.
                if (promoScroll % 10 < 5 && animating) {
                    graphics.drawImage(logoImage, 18 - promoScroll, 25, 0);
                    graphics.drawImage(logoImage, (18 - promoScroll) + promoScrollPeriod, 25, 0);
                }
                resetClip();
                // The markers sit at y 26 + 16 * row + 6, beside the selected row.
                rowMarker.paintAt(4, (26 + (menuCursor * 16)) - 2 + 8);
                rowMarker.paintAt(158, (26 + (menuCursor * 16)) - 2 + 8);
                resetClip();
                drawLabel(" ", false);
                drawLabel(new String(texts[8]), true);
                // Clearing the flag limits the next tick to the per-tick refresh.
                flags[64] = false;
                return;
            case 16:
            case 17:
                if (keyStates[3] < 0) {
                    promoDir = -1;
                    playSong(20, 1, 75);
                } else if (keyStates[4] < 0) {
                    promoDir = 1;
                    playSong(20, 1, 75);
                } else if (keyStates[5] >= 0 && keyStates[5] >= 0) {
                    if (keyStates[5] < 0 || keyStates[14] < 0) {
                        playSong(20, 1, 100);
                        state = 18;
                        menuCursor = 0;
                        resetClip();
                    }
                } else if (promoUrls[promoIndex] != "") {
                    // platformRequest is the MIDP call that hands the string to the device.
                    // Setting state to -1 afterwards leaves runState doing nothing.
                    try {
                        mmpinballMIDlet.instance.platformRequest(promoUrls[promoIndex]);
                    } catch (Exception ex2) {
                    }
                    state = -1;
                }
                // showPromoPage runs on every tick of states 16 and 17, whatever key is active.
                showPromoPage();
                return;
            case 18:
                // State 18 only asks for a full repaint and hands over to the two-row menu of
                // state 19.
                state = 19;
                flags[64] = true;
                return;
            case 19:
                if (flags[114]) {
                    flags[64] = true;
                }
                if (keyStates[1] < 0) {
                    // Two rows wrap into each other. Row 0 leads to state 17 and row 1 back to the
                    // main menu.
                    menuCursor = menuCursor > 0 ? menuCursor - 1 : 1;
                    flags[64] = true;
                } else if (keyStates[2] < 0) {
                    menuCursor = menuCursor < 1 ? menuCursor + 1 : 0;
                    flags[64] = true;
                } else if (keyStates[5] < 0 || keyStates[14] < 0) {
                    switch (menuCursor) {
                        case 0:
                            state = 17;
                            break;
                        case 1:
                            state = 13;
                            break;
                    }
                    menuCursor = 0;
                    playSong(20, 1, 100);
                }
                if (state != 19) {
                    return;
                }
                if (flags[64]) {
                    resetClip();
                    fillStripes(0, 0, 176, 220);
                    // The backdrop frame is drawn twice under two clips, filling the bands from y
                    // 79 to 110 and from 110 to 160.
                    graphics.setClip(0, 79, 176, 31);
                    spriteDigits.playFrame(0, 79, 11, 12, 0, 0);
                    graphics.setClip(0, 110, 176, 50);
                    spriteDigits.playFrame(0, 36, 11, 12, 0, 0);
                    resetClip();
                    drawStripedBand(18, 158, 100, 16, 13, menuCursor, true);
                    for (int menuRow = 0; menuRow < 2; menuRow++) {
                        // The two rows sit at y 94 + 16 * row + 8, which is 102 and 118.
                        drawBytes(texts[168 + menuRow], 0, menuRow == menuCursor ? 5 : 6, 88, 94 + (menuRow * 16) + 8, 17);
                    }
                }
                resetClip();
                rowMarker.paintAt(4, (94 + (menuCursor * 16)) - 2 + 8);
                rowMarker.paintAt(158, (94 + (menuCursor * 16)) - 2 + 8);
                resetClip();
                drawLabel(" ", false);
                drawLabel(new String(texts[8]), true);
                flags[64] = false;
                return;
            case 20:
                // State 20 spreads the setup of the settings list over four ticks, like state 13.
                // flags[114] restarts it from step 0.
                if (flags[114]) {
                    menuCursor = 0;
                }
                if (menuCursor == 0) {
                    fillStripes(0, 0, 176, 220);
                    scratchCount = 0;
                    menuCursor++;
                    return;
                } else if (menuCursor == 1) {
                    startScript(6, 0, 136, 2, 1, 2, 2);
                    menuCursor++;
                    return;
                } else if (menuCursor == 2) {
                    drawBytes(texts[23], 0, 5, 88, 6, 17);
                    rowMarker.useTables(2);
                    rowMarker.baseImage = 3;
                    rowMarker.setSequence(28);
                    menuCursor++;
                    return;
                } else if (menuCursor == 3) {
                    menuCursor = 0;
                    state = 21;
                    flags[64] = true;
                    return;
                } else {
                    return;
                }
            case 21:
                if (flags[114]) {
                    state = 20;
                    menuCursor = 0;
                    return;
                }
                if (flags[115] && keysEnabled) {
                    stepScript();
                }
                if (keyStates[1] < 0) {
                    // Up and down wrap across rows 0..4.
                    menuCursor = menuCursor > 0 ? menuCursor - 1 : 4;
                    flags[64] = true;
                } else if (keyStates[2] < 0) {
                    menuCursor = menuCursor < 4 ? menuCursor + 1 : 0;
                    flags[64] = true;
                } else if (keyStates[5] < 0 || keyStates[14] < 0) {
                    // Select acts only on rows 2, 3 and 4. Row 4 stores 84 in nextStateArg and sets
                    // state to 120; rows 0 and 1 change with left and right instead.
                    playSong(20, 1, 100);
                    switch (menuCursor) {
                        case 2:
                            state = 22;
                            break;
                        case 3:
                            state = 78;
                            break;
                        case 4:
                            nextStateArg = 84;
                            state = 120;
                            break;
                    }
                }
                switch (menuCursor) {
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
                            flags[64] = true;
                            playSong(20, 1, 100);
                            break;
                        } else if (keyStates[4] < 0) {
                            volume += 33;
                            if (volume > 99) {
                                volume = 0;
                            }
                            setVolume(volume);
                            flags[64] = true;
                            playSong(20, 1, 100);
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        // Either left or right flips vibrationOn; switching it on also calls
                        // vibrate(500).
                        if (keyStates[3] >= 0 && keyStates[4] >= 0) {
                            break;
                        } else {
                            vibrationOn = !vibrationOn;
                            if (vibrationOn) {
                                vibrate(500);
                            }
                            flags[64] = true;
                            break;
                        }
                }
                if (flags[64]) {
                    fillStripes(0, 22, 176, 136);
                    resetClip();
                    spriteDigits.playFrame(0, 22, 11, 12, 0, 0);
                    if (scriptStep == 1) {
                        fillStripes(129, 190, 175, 204);
                    }
                    drawStripedBand(18, 158, 32, 20, 13, menuCursor, true);
                }
                resetClip();
                // Markers are placed at y 34 + 20 * row - 2, which matches the 20-pixel row
                // spacing below.
                rowMarker.paintAt(4, 34 + (menuCursor * 20) - 2);
                rowMarker.paintAt(158, 34 + (menuCursor * 20) - 2);
                if (flags[64] || menuCursor == 0) {
                    // Rows are redrawn on every tick while selected and otherwise only on a full
                    // repaint. A selected row uses style 5; the others use 7 for labels and 6 for
                    // values.
                    drawBytes(texts[14], 0, 5 + (menuCursor == 0 ? 0 : 2), 22, 34, 20);
                    // Volume 0 picks string 16, 33 picks 17, 66 picks 18, and any other value
                    // picks 19.
                    int volumeLabelId = volume == 0 ? 16 : volume == 33 ? 17 : volume == 66 ? 18 : 19;
                    // When row 0 is not selected and the volume is non-zero, texts[19] is
                    // first drawn in style 7 at the value's position.
                    if (menuCursor != 0 && volume != 0) {
                        drawBytes(texts[19], 0, 7, 131, 34, 17);
                    }
                    drawBytes(texts[volumeLabelId], 0, 5 + (menuCursor == 0 ? 0 : 1), 131, 34, 17);
                    // The arrows at x 110 and 149 use frames 4 and 5 while the row is selected,
                    // and 0 and 1 otherwise.
                    spriteDigits.playFrame(110, 34, 0, 4, menuCursor == 0 ? 4 : 0, 0);
                    spriteDigits.playFrame(149, 34, 0, 4, menuCursor == 0 ? 5 : 1, 0);
                }
                if (flags[64] || menuCursor == 1) {
                    drawBytes(texts[15], 0, 5 + (menuCursor == 1 ? 0 : 2), 22, 54, 20);
                    // vibrationOn shows texts[0] when on and texts[1] when off.
                    drawBytes(texts[(vibrationOn ? 0 : 1) + 0], 0, 5 + (menuCursor == 1 ? 0 : 1), 131, 54, 17);
                    spriteDigits.playFrame(110, 54, 0, 4, menuCursor == 1 ? 4 : 0, 0);
                    spriteDigits.playFrame(149, 54, 0, 4, menuCursor == 1 ? 5 : 1, 0);
                }
                if (flags[64] || menuCursor == 2) {
                    drawBytes(texts[27], 0, 5 + (menuCursor == 2 ? 0 : 2), 88, 74, 17);
                }
                if (flags[64] || menuCursor == 3) {
                    drawBytes(texts[29], 0, 5 + (menuCursor == 3 ? 0 : 2), 88, 94, 17);
                }
                if (flags[64] || menuCursor == 4) {
                    drawBytes(texts[30], 0, 5 + (menuCursor == 4 ? 0 : 2), 88, 114, 17);
                }
                resetClip();
                drawLabel(new String(texts[3]), false);
                // The right-hand label appears only on rows 2 to 4, the rows where select does
                // something.
                drawLabel(menuCursor > 1 ? new String(texts[8]) : " ", true);
                flags[64] = false;
                // Key 13 returns to the main menu.
                if (keyStates[13] < 0) {
                    playSong(20, 1, 100);
                    state = 13;
                    menuCursor = 0;
                    resetClip();
                    return;
                }
                return;
            case 22:
                // State 22 paints the header once and resets scratchRatio; state 23 then loops.
                startScript(12, 0, 136, 2, 1, 2, 2);
                fillStripes(0, 0, 176, 220);
                if (this.text != null) {
                    this.text = null;
                }
                this.text = new String(texts[27]);
                drawString(this.text.toUpperCase(), 0, 5, 88, 4, 17);
                this.text = null;
                scratchRatio = 0;
                next = 23;
                break;
            case 23:
                if (flags[114]) {
                    state = 22;
                    return;
                }
                if (flags[115] && keysEnabled) {
                    stepScript();
                }
                fillStripes(0, 16, 176, 136);
                resetClip();
                // scratchRatio counts 0..3 and the backdrop frame is scratchRatio / 2, so each of the two
                // frames stays for two ticks.
                spriteDigits.playFrame(0, 16, 11, 12, 0, scratchRatio / 2);
                scratchRatio++;
                scratchRatio %= 4;
                // Three rows 30 pixels apart, each showing a caption, highScoreNames[2 - row], a
                // separator and the number from highScores[2 - row].
                for (int rankRow = 0; rankRow < 3; rankRow++) {
                    drawBytes(texts[36 + rankRow], 0, 5 + rankRow, 40, 38 + (rankRow * 30), 24);
                    drawString(highScoreNames[2 - rankRow].toLowerCase(), 0, 5 + rankRow, 40, 50 + (rankRow * 30), 24);
                    graphics.setColor(255, 96, 13);
                    resetClip();
                    graphics.fillRect(40, 38 + (rankRow * 30), 129, 1);
                    this.text = Long.toString(highScores[2 - rankRow]);
                    // The number is turned into text with Long.toString and passed through groupDigits
                    // before it is drawn at x 170.
                    drawString(groupDigits(this.text, " "), 1, 5 + rankRow, 40 + 130, 42 + (rankRow * 30), 24);
                }
                drawLabel(new String(texts[3]), false);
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
                state = 20;
                menuCursor = 0;
                return;
            case 25:
                // The scroll starts 102 pixels below the rows' base position.
                scratchB = 102;
                startScript(12, 0, 136, 2, 1, 2, 2);
                fillStripes(0, 0, 176, 220);
                if (this.text != null) {
                    this.text = null;
                }
                this.text = new String(texts[28]);
                drawString(this.text.toUpperCase(), 0, 5, 88, 4, 17);
                loadTexts(2);
                scratchRatio = 0;
                next = 26;
                break;
            case 26:
                // flags[114] calls loadTexts(0) and goes back to state 25, which loads set 2
                // again.
                if (flags[114]) {
                    loadTexts(0);
                    next = 25;
                    break;
                }
                if (flags[115] && keysEnabled) {
                    stepScript();
                }
                fillStripes(0, 16, 176, 136);
                spriteDigits.playFrame(0, 16, 11, 12, 0, scratchRatio / 2);
                scratchRatio++;
                scratchRatio %= 4;
                // scratchB falls by 2 per frame. Once it is at or below -1440 it restarts at 102 and
                // is decremented to 100 on the same tick, so the text scrolls past again.
                if (scratchB <= -1440) {
                    scratchB = 102;
                }
                scratchB -= 2;
                graphics.setClip(6, 22, 164, 100);
                scratchC = -1;
                // Row i is drawn at y 22 + 15 * i + scratchB, and only when that is strictly between
                // 12 and 132. For example, row 4 is hidden at scratchB 100 (y 182) and shown at scratchB
                // -50 (y 32). Entries of -1 leave a blank row. Because scratchC holds the previous
                // entry, the first row, any row after a blank one, and row 1 use style 7.
                for (int creditLine = 0; creditLine < tileIndex.length; creditLine++) {
                    if (tileIndex[creditLine] != -1) {
                        if (tileIndex[creditLine] == 3) {
                            this.text = version;
                        } else {
                            if (this.text != null) {
                                this.text = null;
                            }
                            this.text = new String(texts[tileIndex[creditLine]]);
                        }
                        if (22 + (creditLine * 15) + scratchB > 12 && 22 + (creditLine * 15) + scratchB < 132) {
                            drawString(this.text.toLowerCase(), 0, (scratchC != -1 && creditLine != 1) ? 5 : 7, 88, 22 + (creditLine * 15) + scratchB, 17);
                        }
                    }
                    scratchC = tileIndex[creditLine];
                }
                // Key 13 goes to state 27, which restores set 0 and returns to returnScreen.
                if (keyStates[13] < 0) {
                    playSong(20, 1, 100);
                    state = 27;
                }
                resetClip();
                drawLabel(" ", true);
                drawLabel(new String(texts[81]), false);
                return;
            case 27:
                state = returnScreen;
                this.text = null;
                loadTexts(0);
                System.gc();
                return;
            case 28:
                // States 28 and 29 differ only in the menuCursor value that state 31 uses to pick
                // its heading.
                menuCursor = 10;
                next = 30;
                break;
            case 29:
                menuCursor = 9;
                next = 30;
                break;
            case 30:
                resetClip();
                clearScreen(0);
                fillStripes(0, 0, 176, 220);
                // scratchC counts the load steps run by state 32 when menuCursor is 10.
                scratchC = 0;
                state = 31;
                clearKeys();
                return;
            case 31:
                if (flags[114]) {
                    next = 30;
                    break;
                } else {
                    int promptId;
                    int rightLabelId;
                    int leftLabelId;
                    int titleId;
                    // Unless returnScreen is 33, menuCursor itself (9 or 10) picks the heading and
                    // fixed indices 11, 1 and 0 fill the rest. Coming from 33, the heading is 7
                    // for 9 and 6 otherwise, with 12, 14 and 13 for the rest.
                    if (returnScreen != 33) {
                        promptId = 11;
                        rightLabelId = 1;
                        leftLabelId = 0;
                        titleId = menuCursor;
                    } else {
                        promptId = 12;
                        rightLabelId = 14;
                        leftLabelId = 13;
                        titleId = menuCursor == 9 ? 7 : 6;
                    }
                    drawBytes(texts[titleId], 0, 5, 174, 10, 24);
                    drawBytes(texts[promptId], 0, 6, 174, 24, 24);
                    drawBytes(texts[leftLabelId], 0, 5, 2, 218, 36);
                    drawBytes(texts[rightLabelId], 0, 5, 174, 218, 40);
                    if (keyStates[5] < 0 || keyStates[14] < 0) {
                        playSong(20, 1, 100);
                        next = 32;
                        break;
                    } else if (keyStates[13] < 0) {
                        playSong(20, 1, 100);
                        // Negating menuCursor marks a back choice; state 32 sees a negative value
                        // and returns to returnScreen.
                        menuCursor *= -1;
                        next = 32;
                        break;
                    } else {
                        return;
                    }
                }
            case 32:
                if (menuCursor < 0) {
                    state = returnScreen;
                    menuCursor = 0;
                    return;
                } else if (flags[114]) {
                    resetClip();
                    clearScreen(0);
                    fillStripes(0, 0, 176, 220);
                    scratchC = 0;
                    unloadAnimation(0);
                    clearImage(4);
                    return;
                } else {
                    fillStripes(0, 180, 176, 220);
                    graphics.setClip(0, 0, 176, 220);
                    drawBytes(texts[125], 0, 6, 88, 165, 17);
                    // With menuCursor 10, state 32 runs one load step per tick, chosen by scratchC
                    // 0..4. It then increments scratchC and draws a progress bar.
                    if (menuCursor == 10) {
                        switch (scratchC) {
                            case 0:
                                syncStore(true, currentPlayer);
                                break;
                            case 1:
                                unloadLevel();
                                break;
                            case 2:
                                loadAnimation(0, 4);
                                break;
                            case 3:
                                loadImageFromPak("/SPRITE.pak", 4, 6, 0);
                                break;
                            case 4:
                                flags[111] = true;
                                // If the menu pak fails, the method returns before scratchC
                                // increments, so step 4 is tried again on the next tick.
                                if (loadScript("/VIDEO_MENU.pak", 0) < 0) {
                                    return;
                                }
                                loadTexts(0);
                                menuCursor = 0;
                                state = 13;
                                break;
                        }
                        scratchC++;
                        graphics.setColor(16578560);
                        // The bar width is scratchC * 1000 / 4 * 176 / 1000. After step 0 it is 44
                        // and after step 3 it is 176. After step 4 it is 220, which the 176-wide
                        // clip set above cuts back to 176.
                        graphics.fillRect(0, 178, ((scratchC * 1000) / 4) * 176 / 1000, 2);
                        return;
                    }
                    // For menuCursor 9, the HUD is drawn once and state ends at -1, where runState
                    // does nothing more.
                    clearScreen(0);
                    syncStore(true, currentPlayer);
                    next = -1;
                    break;
                }
            case 36:
                clearScreen(0);
                // State 36 stores 42 in nextStateArg and sets state to 120.
                loadMenuSprites(false);
                nextStateArg = 42;
                state = 120;
                return;
            case 78:
                // State 78 paints its header once and resets scratchRatio; state 79 then loops.
                startScript(12, 0, 136, 2, 1, 2, 2);
                fillStripes(0, 0, 176, 220);
                if (this.text != null) {
                    this.text = null;
                }
                this.text = new String(texts[29]);
                drawString(this.text.toUpperCase(), 0, 5, 88, 4, 17);
                this.text = null;
                scratchRatio = 0;
                next = 79;
                break;
            case 79:
                if (flags[114]) {
                    state = 78;
                    return;
                }
                if (flags[115] && keysEnabled) {
                    stepScript();
                }
                fillStripes(0, 16, 176, 136);
                resetClip();
                spriteDigits.playFrame(0, 16, 11, 12, 0, scratchRatio / 2);
                scratchRatio++;
                scratchRatio %= 4;
                // Five rows 20 pixels apart. Row 3's label is indented by 44, and each value is
                // drawn at x 162.
                for (int infoRow = 0; infoRow < 5; infoRow++) {
                    scratchC = 0;
                    if (infoRow == 3) {
                        scratchC = 44;
                    }
                    drawBytes(texts[40 + infoRow], 0, 5, 39 + scratchC, 27 + (infoRow * 20), 24);
                    // The value returned by drawBytes for the value string sets where the dotted
                    // leader stops: offsets must stay below 123 - returned value - 3.
                    scratchIndex = drawBytes(texts[45 + infoRow], 0, 5, 162, 27 + (infoRow * 20), 24);
                    graphics.setColor(255, 96, 13);
                    resetClip();
                    // dotted leader between the label and its value
                    int dot = scratchC;
                    while (true) {
                        scratchA = dot;
                        if (scratchA >= 123 - scratchIndex - 3) {
                            break;
                        }
                        // Offsets step by 2, and a 2-pixel dash is drawn only when the offset
                        // modulo 4 is 2 or 3. Starting from 0, the dashes fall at offsets 2, 6, 10
                        // and so on.
                        if (scratchA % 4 >= 2) {
                            graphics.fillRect(39 + scratchA, 35 + (infoRow * 20), 2, 1);
                        }
                        dot = scratchA + 2;
                    }
                }
                drawLabel(new String(texts[3]), false);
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
                state = 20;
                menuCursor = 0;
                return;
            case 81:
                // State 81 resets the cells and steps through strings 50 to 64 with menuCursor
                // 0..14.
                menuCursor = 0;
                resetCells();
                state = 82;
                cameraY = 0;
                drawScreen(true, false, 153, -1);
                return;
            case 82:
                if (flags[114]) {
                    drawScreen(true, false, 153, -1);
                    return;
                }
                if (this.text != null) {
                    this.text = null;
                }
                // Each entry has the form title#number|target, with an optional '$' suffix. The
                // title is drawn as the heading, the number goes to markSpecial and setStateFour,
                // and the target (cut at '$' if present) is where cameraY moves. The indexOf
                // arguments are the character codes for '#', '|' and '$'.
                this.text = new String(texts[50 + menuCursor]);
                scratchIndex = this.text.indexOf(35);
                scratchCount = this.text.indexOf(124);
                separatorIndex = this.text.indexOf(36);
                shownDiverterAnim = -1;
                String targetText = "";
                if (separatorIndex == -1) {
                    diverterAnim = 0;
                    targetText = this.text.substring(scratchCount + 1);
                } else {
                    diverterAnim = 2;
                    targetText = this.text.substring(scratchCount + 1, separatorIndex);
                }
                scratchRatio = Integer.parseInt(targetText);
                int entryCell = Integer.parseInt(this.text.substring(scratchIndex + 1, scratchCount));
                // Targets above 107 are clamped to 107.
                if (scratchRatio > 107) {
                    scratchRatio = 107;
                }
                // The easing step is (160 * timeScale) >> 12: 160 when timeScale is 4096, and 10 when it
                // is 256. cameraY jumps straight to the target once it is closer than one step.
                int easeStep = (160 * timeScale) >> 12;
                if (cameraY < scratchRatio) {
                    cameraY = scratchRatio - cameraY < easeStep ? scratchRatio : cameraY + easeStep;
                }
                if (cameraY > scratchRatio) {
                    cameraY = cameraY - scratchRatio < easeStep ? scratchRatio : cameraY - easeStep;
                }
                drawScene(false);
                clearHud();
                drawString(this.text.substring(0, scratchIndex), 0, 5, 88, 2, 17);
                // markSpecial runs only once the view has reached the target.
                if (cameraY == scratchRatio) {
                    markSpecial(entryCell);
                }
                // The left and right arrows appear only when a previous or next entry exists
                // within 0..14.
                if (menuCursor > 0) {
                    spriteDigits.playFrame(7, 2, 0, 4, 0, 0);
                }
                if (menuCursor < 14) {
                    spriteDigits.playFrame(168, 2, 0, 4, 1, 0);
                }
                if (keyStates[3] < 0) {
                    if (menuCursor > 0) {
                        // setStateFour receives the current entry's number before the index moves.
                        setStateFour(entryCell);
                        menuCursor--;
                    }
                } else if (keyStates[4] < 0 && menuCursor < 14) {
                    setStateFour(entryCell);
                    menuCursor++;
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
                // State 84 rebuilds the list screen with cameraY at 2 and a full repaint requested.
                resetCells();
                loadTexts(0);
                state = 86;
                rowMarker.useTables(2);
                rowMarker.baseImage = 3;
                rowMarker.setSequence(28);
                flags[64] = true;
                cameraY = 2;
                drawScreen(true, true, 153, 152);
                fillStripes(0, 50, 176, 169);
                return;
            case 85:
                if (flags[114]) {
                    drawScreen(true, true, 153, -1);
                }
                Object s2 = null;
                // Reads sub-entry scratchRatio of the selected list item. Eight spaces are prefixed
                // before parsing, so the positions and the name slice below all include them.
                String subEntry = new String(texts[menuOffsets[guideIndex] + scratchRatio + 1]);
                subEntry = "        " + subEntry;
                scratchA = subEntry.indexOf(35);
                scratchB = subEntry.indexOf(124);
                separatorIndex = subEntry.indexOf(36);
                shownDiverterAnim = -1;
                String subTargetText = "";
                if (separatorIndex == -1) {
                    diverterAnim = 0;
                    subTargetText = subEntry.substring(scratchB + 1);
                } else {
                    diverterAnim = 2;
                    subTargetText = subEntry.substring(scratchB + 1, separatorIndex);
                }
                int subTarget = Integer.parseInt(subTargetText);
                int subEntryCell = Integer.parseInt(subEntry.substring(scratchA + 1, scratchB));
                String subName = subEntry.substring(0, scratchA);
                String scrollName = subName + ".";
                if (subTarget > 107) {
                    subTarget = 107;
                }
                // Same easing as state 82. Afterwards both the view and the target are kept at 2
                // or more.
                int subEaseStep = (160 * timeScale) >> 12;
                if (cameraY < subTarget) {
                    cameraY = subTarget - cameraY < subEaseStep ? subTarget : cameraY + subEaseStep;
                }
                if (cameraY > subTarget) {
                    cameraY = cameraY - subTarget < subEaseStep ? subTarget : cameraY - subEaseStep;
                }
                if (cameraY < 2) {
                    cameraY = 2;
                }
                if (subTarget < 2) {
                    subTarget = 2;
                }
                clipPlayArea();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawScene(false);
                clearHud();
                drawString(this.text, 0, 5, 88, 2, 17);
                if (cameraY == subTarget) {
                    if (cameraY == subTarget && subEntryCell != 0) {
                        markSpecial(subEntryCell);
                    }
                    // Once the view has arrived, scratchC scrolls the name by (70 * timeScale) >> 12
                    // per tick and wraps to 0 past (length + 5) * 8; a 12-character name wraps at
                    // 136. Negative values, such as the -35 set on each change, hold the text
                    // still because scratchIndex stays 0.
                    scratchC += (70 * timeScale) >> 12;
                    if (scratchC > (scrollName.length() + 5) * 8) {
                        scratchC = 0;
                        scratchIndex = 0;
                    } else {
                        scratchIndex = scratchC < 0 ? 0 : scratchC;
                    }
                    if (scratchRatio > 0) {
                        spriteDigits.playFrame(8, 16, 0, 4, 4, 0);
                    }
                    // scratchCount here is the sub-entry count that state 86 parsed from the title,
                    // so scratchRatio runs from 0 to scratchCount - 1.
                    if (scratchRatio < scratchCount - 1) {
                        spriteDigits.playFrame(166, 16, 0, 4, 5, 0);
                    }
                    graphics.setClip(12, 0, 151, 220);
                    // Two copies spaced (length + 5) * 8 apart, clipped to x 12..163, make the end
                    // of the name run straight into its start.
                    drawString(scrollName, 0, 6, 2 - scratchIndex, 16, 20);
                    graphics.setClip(12, 0, 151, 220);
                    drawString(scrollName, 0, 6, (2 - scratchIndex) + (scrollName.length() + 5) * 8, 16, 20);
                }
                if (keyStates[3] < 0) {
                    if (scratchRatio > 0) {
                        scratchC = -35;
                        scratchRatio--;
                        setStateFour(subEntryCell);
                        return;
                    }
                    return;
                } else if (keyStates[4] < 0) {
                    if (scratchRatio < scratchCount - 1) {
                        scratchRatio++;
                        scratchC = -35;
                        setStateFour(subEntryCell);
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
                    setStateFour(subEntryCell);
                    next = 84;
                    break;
                }
            case 86:
                if (flags[114]) {
                    state = 84;
                    return;
                }
                if (keyStates[1] == 1) {
                    // Moving up from index 2 jumps straight to 0 and resets the window. Otherwise
                    // the row moves up, and leaving row 0 scrolls the window instead.
                    if (guideIndex > 0) {
                        flags[64] = true;
                        if (guideIndex == 2) {
                            guideIndex -= 2;
                            guideEdge = 1;
                            guideRow = 0;
                            guideTop = 0;
                        } else {
                            guideIndex--;
                            guideRow--;
                        }
                        if (guideRow == -1) {
                            guideEdge = 1;
                            guideRow = 0;
                            guideTop -= 1;
                        } else if (guideEdge == -1) {
                            guideEdge = 0;
                        }
                    }
                } else if (keyStates[2] == 1) {
                    // Moving down from 0 jumps to 2, past the heading. Reaching row 6 keeps the
                    // row at 5 and scrolls the window one entry down.
                    if (guideIndex < menuOffsets.length - 1) {
                        flags[64] = true;
                        if (guideIndex == 0) {
                            guideIndex += 2;
                            guideRow += 2;
                        } else {
                            guideIndex++;
                            guideRow++;
                        }
                        if (guideRow == 6) {
                            guideEdge = -1;
                            guideRow = 5;
                            guideTop += 1;
                        } else if (guideEdge == 1) {
                            guideEdge = 0;
                        }
                    }
                }
                if (flags[64]) {
                    clearHud();
                    resetClip();
                    graphics.setColor(0);
                    graphics.fillRect(0, 48, 176, 2);
                    fillStripes(0, 50, 176, 169);
                    resetClip();
                    graphics.setColor(0);
                    graphics.fillRect(0, 168, 176, 1);
                    resetClip();
                    spriteDigits.playFrame(0, 52, 11, 12, 0, 0);
                    this.text = null;
                    this.text = new String(texts[30]);
                    drawString(this.text.toUpperCase(), 0, 5, 88, 2, 17);
                }
                resetClip();
                if (flags[64]) {
                    // The highlight and the markers follow row guideIndex - guideTop, with rows 14
                    // pixels apart starting at y 66.
                    drawStripedBand(18, 158, 66, 14, 13, guideIndex - guideTop, true);
                }
                rowMarker.paintAt(4, 66 + ((guideIndex - guideTop) * 14));
                rowMarker.paintAt(158, 66 + ((guideIndex - guideTop) * 14));
                // At most six entries are drawn, from guideTop up to the end of the list. Each shows
                // only its text before '#'.
                for (int entryIdx = guideTop; entryIdx < guideTop + 6 && entryIdx < menuOffsets.length; entryIdx++) {
                    if (this.text != null) {
                        this.text = null;
                    }
                    this.text = new String(texts[menuOffsets[entryIdx]]);
                    scratchA = this.text.indexOf(35);
                    if (scratchA != -1) {
                        this.text = this.text.substring(0, scratchA);
                    }
                    if (flags[64]) {
                        // Entry 1 is drawn as a heading in style 7 between two lines. Other
                        // entries use style 5 when selected and 6 otherwise.
                        if (entryIdx == 1) {
                            graphics.setColor(252, 98, 12);
                            graphics.drawLine(7, (68 + ((entryIdx - guideTop) * 14)) + 4, 58, (68 + ((entryIdx - guideTop) * 14)) + 4);
                            graphics.drawLine(117, (68 + ((entryIdx - guideTop) * 14)) + 4, 169, (68 + ((entryIdx - guideTop) * 14)) + 4);
                            drawString(this.text, 0, 7, 88, 68 + ((entryIdx - guideTop) * 14), 17);
                        } else {
                            drawString(this.text, 0, 5 + (entryIdx == guideIndex ? 0 : 1), 88, 68 + ((entryIdx - guideTop) * 14), 17);
                        }
                    }
                }
                // The arrows show that more entries lie above the window, or below the selection.
                if (guideTop != 0) {
                    spriteDigits.playFrame(88, 58, 0, 4, 2, 0);
                }
                if (guideIndex != menuOffsets.length - 1) {
                    spriteDigits.playFrame(88, 154, 0, 4, 3, 0);
                }
                flags[64] = false;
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
                drawScreen(true, true, 153, -1);
                playSong(20, 1, 100);
                // Entry 0 opens state 81. Any other entry is parsed for its sub-entry count before
                // state 85.
                if (guideIndex == 0) {
                    next = 81;
                    break;
                } else {
                    if (this.text != null) {
                        this.text = null;
                    }
                    this.text = new String(texts[menuOffsets[guideIndex]]);
                    // The number after '#' becomes scratchCount and the text keeps only the title.
                    // scratchRatio starts at the first sub-entry, and scratchC at -35 delays the name
                    // scroll.
                    scratchRatio = this.text.indexOf(35);
                    scratchCount = Integer.parseInt(this.text.substring(scratchRatio + 1));
                    this.text = this.text.substring(0, scratchRatio);
                    scratchRatio = 0;
                    scratchC = -35;
                    next = 85;
                    break;
                }
            case 87:
                // State 87 calls unloadLevel and returns to state 20 with the first row selected.
                unloadLevel();
                state = 20;
                menuCursor = 0;
                return;
            case 119:
                menuCursor = 0;
                state = 4;
                return;
            case 124:
                // State 124 takes two ticks: step 0 loads the splash image if it is absent, and
                // the next step starts the song and moves to state 125.
                if (flags[114]) {
                    menuCursor = 0;
                }
                clearScreen(0);
                if (menuCursor != 0) {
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
                        // A failed load sets state to -1, which the default case ignores, so the
                        // screens stop here.
                        state = -1;
                    }
                    menuCursor++;
                    return;
                }
            case 125:
                resetClip();
                // Anchor 3 is HCENTER | VCENTER in MIDP, so the image is centred on (88, 110).
                graphics.drawImage(images[19], 88, 110, 3);
                if (blinkCounter % 10 < 5) {
                    graphics.setColor(0);
                    drawBytes(texts[7], 0, 5, 88, 122, 17);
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
                clearScreen(0);
                clearImage(19);
                System.gc();
                next = 13;
                break;
            default:
                return;
        }
        // Reached only through break; stores the state chosen by the case.
        state = next;
    }


    /**
     * Width of one copy of the main menu's scrolling row 3: the more-games text, behind the logo
     * when the store allows the logo. State 15 scrolls the row only when this is above 140.
     */
    private static void measurePromoWidth() {
        promoScrollPeriod = measureBytes(texts[24], 0, 7) + (animating ? promoOffsetX : 0);
    }

    /**
     * Paints the more-games page when it opens (state 16) or when left or right asked for another
     * address: the title row, the logo when the store allows it, and the chosen address between
     * two arrows. Addresses the jar left empty are stepped over. A painted page waits in state 17.
     */
    private void showPromoPage() {
        if (state == 16 || promoDir != 0) {
            for (int i = 0; i < 4 && (promoDir != 0 || promoUrls[promoIndex] == ""); i++) {
                promoIndex = (promoIndex + (promoDir < 0 ? 3 : 1)) % 4;
                if (promoUrls[promoIndex] != "") {
                    break;
                }
            }
            promoDir = 0;
            resetClip();
            fillStripes(0, 0, 176, 220);
            drawBytes(texts[24], 0, 5, 88, 40, 17);
            if (animating && logoImage != null) {
                graphics.drawImage(logoImage, 88, 60, 17);
            }
            drawString(promoUrls[promoIndex], 0, 7, 88, 120, 17);
            spriteDigits.playFrame(4, 120, 2, 3, 30, 0);
            spriteDigits.playFrame(160, 120, 2, 3, 31, 0);
            drawLabel(" ", false);
            drawLabel(new String(texts[8]), true);
            state = 17;
        }
    }

    private void stepState() {
        switch (state) {
            case 33:
                flags[58] = true;
                if (flags[114]) {
                    fillStripes(0, 0, 176, 220);
                    phase = 0;
                    state = 33;
                }
                switch (phase) {
                    case 0:
                        drawLeftLabel(new String(texts[125]));
                        drawLabel(" ", false);
                        phase = (byte) (phase + 1);
                        return;
                    case 1:
                        stopPlayers();
                        System.gc();
                        phase = (byte) (phase + 1);
                        return;
                    case 2:
                        scratchA = flags[53] ? 1 : 0;
                        flags[53] = false;
                        scratchIndex = 0;
                        menuCursor = 0;
                        flags[71] = true;
                        phase = (byte) (phase + 1);
                        return;
                    case 3:
                        if (images[12] == null) {
                            loadImageFromPak("/SPRITE.pak", 12, 7, 0);
                        }
                        if (frameLoaders[11] == null) {
                            loadAnimation(11, 6);
                        }
                        phase = (byte) (phase + 1);
                        return;
                    case 4:
                        if (selectedIndex == -1) {
                            clearHud();
                            drawScene(false);
                            drawLeftLabel(" ");
                            drawLabel(" ", false);
                        }
                        drawBottomPanel();
                        drawStripedBand(4, 171, 69, 20, 14, menuCursor, true);
                        rowMarker.useTables(2);
                        rowMarker.baseImage = 3;
                        rowMarker.setSequence(28);
                        for (int i = 0; i < 5; i++) {
                            drawMenuItem(i);
                        }
                        drawLeftLabel(new String(texts[126]));
                        drawLabel(" ", false);
                        phase = (byte) (phase + 1);
                        return;
                    case 5:
                        state = 34;
                        phase = (byte) 0;
                        return;
                    default:
                        return;
                }
            case 34:
                if (flags[114]) {
                    state = 33;
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 27, 2, 220);
                graphics.fillRect(174, 27, 176, 220);
                if (flags[71]) {
                    graphics.setClip(2, 27, 174, 220);
                    if (scratchIndex % 5 == 0 && scratchIndex <= 15) {
                        if (scratchIndex <= 5) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 27 + scratchIndex / 5 * 28 / 2, 176, 14);
                            graphics.setColor(6291456);
                            for (int i = 27 + scratchIndex / 5 * 28 / 2; i < 27 + scratchIndex / 5 * 28 / 2 + 14 + 2; i++) {
                                if (i % 2 == 0) {
                                    graphics.drawLine(0, i - 1, 176, i - 1);
                                }
                            }
                        } else {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 176 + (scratchIndex - 10) / 5 * 44 / 2, 176, 22);
                            graphics.setColor(6291456);
                            for (int i = 176 + (scratchIndex - 10) / 5 * 44 / 2; i < 176 + (scratchIndex - 10) / 5 * 44 / 2 + 22; i++) {
                                if (i % 2 == 0) {
                                    graphics.drawLine(0, i - 1, 176, i - 1);
                                }
                            }
                        }
                    } else if (scratchIndex > 15) {
                        flags[71] = false;
                        flags[58] = true;
                    }
                }
                if (scratchIndex == 0) {
                    clearHud();
                    drawBytes(texts[120], 0, 6, 88, 17, 3);
                } else if (scratchIndex == 37) {
                    clearHud();
                    drawBytes(texts[122], 0, 6, 2, 2, 20);
                    drawScoreRight(score);
                } else if (scratchIndex == 74) {
                    clearHud();
                    drawBytes(texts[121], 0, 6, 2, 2, 20);
                    drawScoreRight(highScores[2]);
                } else if (scratchIndex == 111) {
                    scratchIndex = -1;
                }
                graphics.setClip(0, 55, 176, 121);
                if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                    if (keyStates[3] >= 0 && keyStates[4] >= 0) {
                        if (keyStates[1] < 0 || keyStates[2] < 0) {
                            flags[58] = true;
                            int prevCol = menuCursor;
                            if (keyStates[2] < 0) {
                                menuCursor++;
                                if (menuCursor > 4) {
                                    menuCursor = 0;
                                }
                            } else {
                                menuCursor--;
                                if (menuCursor < 0) {
                                    menuCursor = 4;
                                }
                            }
                            drawStripedBand(4, 171, 69, 20, 14, menuCursor, true);
                            drawStripedBand(4, 171, 69, 20, 14, prevCol, false);
                            drawMenuItem(menuCursor);
                            drawMenuItem(prevCol);
                        }
                    } else {
                        flags[58] = true;
                        switch (menuCursor) {
                            case 1:
                                currentSong = -1;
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
                                vibrationOn = !vibrationOn;
                                if (vibrationOn) {
                                    vibrate(500);
                                }
                                break;
                            default:
                                return;
                        }
                        drawStripedBand(4, 171, 69, 20, 14, menuCursor, true);
                        drawMenuItem(menuCursor);
                    }
                } else {
                    flags[58] = true;
                    switch (menuCursor) {
                        case 0:
                            playSong(20, 1, 75);
                            state = 35;
                            break;
                        case 3:
                            playSong(20, 1, 75);
                            returnScreen = 33;
                            phase = (byte) 0;
                            state = 28;
                            break;
                        case 4:
                            playSong(20, 1, 75);
                            returnScreen = 33;
                            phase = (byte) 0;
                            state = 29;
                            break;
                        default:
                            break;
                    }
                }
                rowMarker.paintAt(4, 71 + menuCursor * 20 - 2);
                rowMarker.paintAt(158, 71 + menuCursor * 20 - 2);
                if (flags[58]) {
                    String str = (menuCursor == 1 || menuCursor == 2) ? " " : new String(texts[126]);
                    drawLeftLabel(str);
                    drawLabel(" ", false);
                    flags[58] = false;
                }
                scratchIndex++;
                return;
            case 35:
                resetClip();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                syncStore(true, -1);
                if (selectedIndex != -1) {
                    state = overlayKind;
                    flags[90] = true;
                    menuCursor = 0;
                    boolean overTable = overlayKind >= 104 && overlayKind <= 107;
                    if (overTable) {
                        clearHud();
                        clipPlayArea();
                        drawScene(false);
                    } else {
                        clearTopBar();
                        fillStripes(0, 51, 176, 220);
                    }
                    scratchIndex = (int) savedValues[0];
                    scratchCount = (int) savedValues[1];
                    scratchRatio = (int) savedValues[2];
                    scratchA = (int) savedValues[3];
                    scratchB = (int) savedValues[4];
                    scratchC = (int) savedValues[5];
                    scratchLong = savedValues[6];
                    overlayKind = (byte) -1;
                    if ((state == 67 || state == 58 || state == 64) && scratchIndex < 0) {
                        startScript(scratchCount, 0, 12, 2, 1, 2, 2);
                    }
                } else {
                    state = savedScreen;
                    savedScreen = -1;
                    state = 49;
                    redraw = true;
                    fadeTimer2 = 0;
                    flags[70] = false;
                    flags[53] = scratchA != 0;
                    flags[90] = false;
                    drawScene(false);
                }
                selectedIndex = -1;
                drawLeftLabel(new String(texts[124]));
                drawLabel(" ", false);
                plungerCharge = 0;
                keyStates[5] = (byte) 0;
                return;
            case 37:
                clearScreen(0);
                loadImageFromPak("/SPRITE.pak", 13, 13, 0);
                loadImageFromPak("/SPRITE.pak", 14, 14, 0);
                System.gc();
                loadTexts(0);
                System.gc();
                drawBytes(texts[5], 0, 5, 176, 220, 40);
                menuCursor = 0;
                state = 38;
                return;
            case 38:
                if (flags[114]) {
                    state = 37;
                    unloadLevel();
                    return;
                }
                int loadResult = loadStage(menuCursor);
                if (loadResult == 1) {
                    state = nextStateArg;
                    nextStateArg = -1;
                    return;
                } else if (loadResult == -1) {
                    state = 37;
                    unloadLevel();
                    return;
                } else {
                    menuCursor++;
                    return;
                }
            case 42:
                clearScreen(0);
                flags[53] = false;
                cameraY = 107;
                clearScreen(0);
                if (playerCount == 0) {
                    playerCount = 1;
                }
                resetCells();
                drawScene(false);
                state = 44;
                return;
            case 44:
                currentPlayer = 1;
                scratchB = 1;
                boxCursor.useTables(1);
                boxCursor.baseImage = 2;
                scratchRatio = -40;
                scratchA = 1;
                effectLayer.useTables(1);
                effectLayer.baseImage = 2;
                effectLayer.setSequence(58);
                bubbleAnim.useTables(1);
                bubbleAnim.baseImage = 2;
                bubbleAnim.setSequence(59);
                state = 45;
                loadScript("/VIDEO_OPTIONAL.pak", 0);
                cameraY = 107;
                playSong(16, 1, 90);
                startScript(0, 2, 2, 2, 1, 2, 2);
                System.gc();
                Runtime.getRuntime().freeMemory();
                drawLeftLabel(new String(texts[127]));
                return;
            case 45:
                if (flags[114]) {
                    state = 44;
                }
                scratchCount = -1;
                if (cameraY == 0 || cameraY == 107) {
                    scratchB = 0;
                    scratchCount = 0;
                }
                if (scratchCount != -1 && scriptStart != scratchCount && scratchB == 0) {
                    startScript(scratchCount, 2, 2, 2, 1, 2, 2);
                    scratchB = 2;
                } else if (flags[111] || scratchA == 1) {
                    scratchA = 0;
                    scratchB = 1;
                    cameraY -= scratchRatio * timeScale >> 12;
                    if (cameraY < 0 || cameraY > 107) {
                        cameraY = cameraY < 0 ? 0 : 107;
                        scriptStart = -1;
                        scratchB = 0;
                        scratchRatio *= -1;
                    }
                    clearHud();
                    drawBytes(texts[206], 0, 5, 88, 8, 17);
                    drawLeftLabel(new String(texts[127]));
                    drawLabel(" ", false);
                    updateAnimation();
                    drawScene(false);
                    effectLayer.paintAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2);
                    bubbleAnim.paintAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2);
                }
                if (!flags[111]) {
                    stepScript();
                }
                if (keyStates[5] < 0) {
                    state = 46;
                    scratchCount = 12;
                    clearHud();
                    return;
                }
                break;
            case 46:
                if (flags[114]) {
                    drawScreen(true, true, -1, 125);
                }
                if (scriptStart != scratchCount) {
                    playSong(0, 1, 95);
                    startScript(scratchCount, 2, 2, 2, 1, 2, 2);
                }
                if (!flags[111]) {
                    stepScript();
                    return;
                }
                state = 47;
                return;
            case 47:
                redraw = true;
                resetCells();
                for (int i = 1; i <= playerCount; i++) {
                    clearPlayerSave(i);
                }
                flags[79] = false;
                state = 48;
                menuCursor = 0;
                System.gc();
                return;
            case 48:
                if (flags[114]) {
                    menuCursor = 0;
                    return;
                }
                if (menuCursor == 0) {
                    stopPlayers();
                    closePlayers();
                    releaseScript();
                    System.gc();
                    drawScreen(true, true, -1, 125);
                    menuCursor++;
                    return;
                }
                if (menuCursor == 1) {
                    flags[90] = false;
                    selectedIndex = -1;
                    flags[46] = false;
                    flags[78] = true;
                    resetCells();
                    initLevel();
                    score = 0L;
                    shownScore = -1L;
                    pendingAction = -1;
                    messages = new Vector();
                    ballsInPlay = 0;
                    removalCount = 0;
                    resetView();
                    resetBall(true);
                    flags[80] = false;
                    menuCursor++;
                    return;
                }
                if (menuCursor == 2) {
                    if (loadScript("/VIDEO_BASIC2.pak", 0, true) < 0) {
                        menuCursor = 0;
                        closeResource();
                        return;
                    }
                    menuCursor++;
                    return;
                }
                if (menuCursor == 3) {
                    drawLeftLabel(new String(texts[124]));
                    drawLabel(" ", false);
                    menuCursor++;
                    return;
                }
                if (menuCursor == 4) {
                    redraw = true;
                    state = 49;
                    menuCursor = 0;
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
                            if (ballsInPlay == 1) {
                                flags[63] = !flags[76];
                            }
                        }
                        if (keyStates[12] < 0 && flags[75]) {
                            flags[63] = !flags[63];
                        }
                        if (flags[76] && keyStates[7] < 0) {
                            score = 0L;
                        }
                        if (flags[76] && keyStates[8] < 0) {
                            addScore(50000000L);
                        }
                        if (flags[76] && keyStates[9] < 0 && flags[75]) {
                            openDialog(0, 56);
                        }
                        if (flags[76] && keyStates[6] < 0 && flags[75]) {
                            openDialog(2, 62);
                        }
                        if (flags[76] && keyStates[10] < 0 && flags[75]) {
                            openDialog(3, 65);
                        }
                    }
                    scratchIndex = ballX[0] + 32 >> 6;
                    scratchCount = ballY[0] + 32 >> 6;
                    // the player stands in the zone where up/down scrolls the view
                    boolean inScrollZone = scratchIndex >= 165 && scratchIndex <= 168 && scratchCount >= 270 && scratchCount <= 276;
                    if (!flags[67] && tiltTimer >= 0L) {
                        if (tiltTimer >= 2000L) {
                            tiltCount = 0;
                            flags[104] = false;
                            flags[105] = false;
                            tiltTime = 0L;
                            tiltTimer = -1L;
                            redraw = true;
                        } else {
                            tiltTimer += (long) elapsed;
                        }
                    }
                    if (!flags[67] && transition[2] == 0 && flags[93] && !inScrollZone && tiltCount < 3 && screen != 16 && ballsInPlay > 0) {
                        if (keyStates[7] < 0 && !flags[63]) {
                            nudge(-1);
                        } else if (keyStates[8] < 0 && !flags[63]) {
                            nudge(1);
                        } else if (keyStates[1] < 0 && !flags[63]) {
                            nudge(0);
                        }
                        if (tiltCount == 3 && flags[45]) {
                            flags[0] = true;
                        }
                    }
                    if (keyStates[5] > 0 && !flags[63] && !flags[67] && (screen == 8 || screen == 10)) {
                        plungerCharge += elapsed;
                        if (plungerCharge > 1000) {
                            plungerCharge = 1000;
                        }
                        flags[78] = false;
                    }
                    if (keyStates[5] <= 0 && !flags[67]) {
                        plungerCharge = 0;
                    }
                    if (keyStates[5] == 0 && !flags[67]) {
                        launchSpeed = 0;
                    }
                    if (inScrollZone) {
                        flags[93] = false;
                        if (keyStates[1] > 0) {
                            cameraY -= 2;
                            if (cameraY < 2) {
                                cameraY = 2;
                            }
                        } else if (keyStates[2] > 0) {
                            cameraY += 2;
                            if (cameraY > 105) {
                                cameraY = 105;
                            }
                        } else if (keyStates[5] > 0) {
                            cameraY = 107;
                        }
                    } else {
                        flags[93] = true;
                        updateCamera();
                    }
                    if (flags[67]) {
                        lowerFlippers();
                    } else if (flags[63]) {
                        lowerFlippers();
                    } else if (!inScrollZone) {
                        byte leftKey = keyStates[2] > 0 ? keyStates[2] : keyStates[3];
                        byte rightKey = keyStates[2] > 0 ? keyStates[2] : keyStates[4];
                        updateFlippers(leftKey, rightKey);
                        int shift = 0;
                        if (keyStates[3] < 0) {
                            shift = -1;
                        } else if (keyStates[4] < 0) {
                            shift = 1;
                        }
                        boolean[] rotated = new boolean[]{false, false, false};
                        if (shift != 0) {
                            for (int j = 0; j < 3; j++) {
                                int destIdx = j + shift;
                                while (destIdx < 0) {
                                    destIdx += 3;
                                }
                                rotated[destIdx % 3] = targetHit[j];
                            }
                            for (int j = 0; j < 3; j++) {
                                targetHit[j] = rotated[j];
                                if (targetHit[j]) {
                                    setObjectState(54 + j, 0);
                                } else {
                                    setObjectState(54 + j, 1);
                                }
                            }
                        }
                    }
                    if (pendingFlash != 0) {
                        scratchIndex = (pendingFlash & 0xf0000000) >>> 28;
                        scratchCount = ((pendingFlash & 0xf000000) >>> 24) * 10;
                        scratchRatio = pendingFlash & 0xffffff | 0xff000000;
                        scratchA = (int) (currentTime - flashStart);
                        if (scratchA >= scratchIndex * 2 * scratchCount) {
                            pendingFlash = 0;
                            flags[99] = false;
                        } else {
                            scratchA %= 2 * scratchCount;
                            if (scratchA < scratchCount) {
                                clearPlayArea(scratchRatio);
                                flags[99] = true;
                            }
                        }
                    }
                    if (!flags[99]) {
                        boolean moveBalls = true;
                        boolean runLogic = true;
                        if (transition[2] == 1 || transition[2] == 2 || transition[2] == 3 || (transition[2] == 4 && gameState != 6 && gameState != 7)) {
                            moveBalls = false;
                            runLogic = false;
                        } else if (transition[2] >= 5 && transition[2] != -1) {
                            moveBalls = true;
                            runLogic = false;
                        } else if (transition[2] == -1) {
                            moveBalls = false;
                            runLogic = true;
                        } else if (gameState == 1) {
                            moveBalls = true;
                            runLogic = true;
                        }
                        if (transition[2] == 4 && gameState == 7) {
                            moveBalls = false;
                            runLogic = true;
                        }
                        if (moveBalls) {
                            for (int j = 0; j < ballsInPlay; j++) {
                                moveBall(j);
                            }
                        }
                        if (commandCount == 0 || !runLogic) {
                            for (int j = 0; j < ballsInPlay; j++) {
                                ballTileTouched[j] = '\u0000';
                            }
                        }
                        if (runLogic) {
                            runCommands();
                        }
                        if (requestedScene != -1 && transition[2] != 1) {
                            if (requestedScene == 4) {
                                state = 104;
                            } else {
                                openDialog(requestedScene, (byte) (56 + requestedScene * 3));
                            }
                            messages.removeAllElements();
                        }
                        flags[100] = false;
                        if (state == 49) {
                            if (runLogic) {
                                updateScene();
                            }
                            removeMarkedBalls();
                            if (ballsInPlay > 1) {
                                resolveCollisions();
                            }
                            updateTimers();
                            if (!flags[4]) {
                                updateAnimation();
                            }
                            if (transition[2] >= 5 && transition[2] != -1) {
                                if (transition[2] == 5) {
                                    transition[2] = 0;
                                } else {
                                    int delayLeft = ((transition[2] & ~7) >> 3) - elapsed;
                                    if (delayLeft < 0) {
                                        delayLeft = 0;
                                    }
                                    transition[2] = 5 | delayLeft << 3;
                                    if (delayLeft == 1000 - elapsed) {
                                        scratchIndex = Math.abs((ballX[0] >> 6) - 115);
                                        scratchCount = Math.abs((ballY[0] >> 6) - 124);
                                        if (scratchIndex < 16 && scratchCount < 16) {
                                            ballAngle[0] = 79;
                                            ballSpeed[0] = 10240;
                                            updateVelocity(0);
                                        } else {
                                            scratchIndex = Math.abs((ballX[0] >> 6) - 71);
                                            scratchCount = Math.abs((ballY[0] >> 6) - 98);
                                            if (scratchIndex < 16 && scratchCount < 16) {
                                                ballAngle[0] = 56;
                                                ballSpeed[0] = 10240;
                                                updateVelocity(0);
                                            }
                                        }
                                    }
                                }
                            }
                            if (transition[2] == 4 || transition[2] == 1) {
                                scratchIndex = (transition[4] << 6) - ballX[0];
                                scratchCount = (transition[5] << 6) - ballY[0];
                                scratchRatio = sqrtOf(scratchIndex * scratchIndex + scratchCount * scratchCount);
                                scratchRatio = scratchRatio + 32 >> 6;
                                if (scratchRatio != 0) {
                                    scratchIndex /= scratchRatio;
                                    scratchCount /= scratchRatio;
                                    scratchA = Math.abs(ballSpeed[0]) >> 6;
                                    if (scratchA < 1) {
                                        scratchA = 1;
                                    }
                                    if (scratchA > scratchRatio) {
                                        scratchA = scratchRatio;
                                    }
                                    ballX[0] += scratchIndex * scratchA;
                                    ballY[0] += scratchCount * scratchA;
                                    flags[100] = true;
                                }
                            }
                            if (transition[2] == 4 && !flags[100]) {
                                if (transition[3] >= 20 && (fadeType == 0 || fadeType == 1 && messages.size() == 0 || fadeType == 2 && flags[111]
                                        || fadeType == 3 && flags[111] && messages.size() == 0) || (fadeType == 4 || fadeType == 5) && gameState != 6) {
                                    fadeType = 0;
                                    flags[63] = false;
                                    if (transition[4] == 64) {
                                        transition[2] = 5;
                                    } else {
                                        transition[2] = 8005;
                                    }
                                } else {
                                    transition[3] = transition[3] + 1;
                                }
                            }
                        }
                    }
                    if (state == 49 && !flags[99]) {
                        if (transition[2] == 1 && !flags[100]) {
                            drawScene(false);
                        } else {
                            boolean hasMsg = messages.size() > 0;
                            if (!hasMsg) {
                                flags[83] = false;
                            }
                            if (pendingAction >= 0 && !flags[100] || pendingAction == 16 || pendingAction == 128) {
                                drawScene(false);
                                state = 71;
                                nextStateArg = 68;
                            } else if (tiltCount == 3) {
                                if (flags[67]) {
                                    setPage(0);
                                    rankMode = 0;
                                    hudTimer = 0;
                                    flags[101] = false;
                                }
                                flags[53] = false;
                                if (redraw) {
                                    flags[105] = true;
                                }
                                if (flags[105]) {
                                    flags[67] = true;
                                    clearHud();
                                    drawBytes(texts[15], 0, 6, 88, 10, 17);
                                    flags[105] = false;
                                    if (!redraw) {
                                        playSong(10, 1, 80);
                                        saveCheckpoint();
                                        activateGroup(4);
                                    }
                                }
                                drawScene(true);
                                tiltTime += (long) elapsed;
                                redraw = false;
                            } else if (tiltCount == 2) {
                                flags[53] = false;
                                if (redraw) {
                                    flags[104] = true;
                                }
                                if (flags[104]) {
                                    clearHud();
                                    drawBytes(texts[17], 0, 6, 88, 10, 17);
                                    flags[104] = false;
                                    if (!redraw) {
                                        tiltTime = 0L;
                                    }
                                }
                                drawScene(true);
                                tiltTime += (long) elapsed;
                                if (tiltTime >= 2000L) {
                                    redraw = true;
                                }
                                redraw = false;
                            } else if (flags[51]) {
                                flags[53] = false;
                                if (flags[52]) {
                                    setupText(promptTitle, promptText, promptAction);
                                    flags[52] = false;
                                    clearHud();
                                } else if (advanceText(false)) {
                                    flags[51] = false;
                                }
                                drawScene(true);
                            } else if (hasMsg) {
                                String str = (String) messages.elementAt(0);
                                char msgCode = str.charAt(0);
                                messageDuration = str.charAt(msgCode != ']' ? 1 : 2) == '.' ? 800 : 2000;
                                if (transition[2] != 3) {
                                    drawScene(transition[2] != -1);
                                }
                                if (messageTimer >= messageDuration) {
                                    if (flags[92]) {
                                        flags[92] = false;
                                    }
                                    if (!flags[48]) {
                                        messages.removeElementAt(0);
                                    } else {
                                        messages.removeElementAt(0);
                                        if (messages.size() > 0) {
                                            messages.removeElementAt(0);
                                        }
                                        flags[48] = false;
                                    }
                                    redraw = true;
                                    if (messages.size() > 0) {
                                        messageTimer = 0;
                                    }
                                } else {
                                    if (messageBlinkTime >= 0 || messageTimer == 0 || redraw || flags[92]) {
                                        char leadCode;
                                        if (msgCode == ']') {
                                            msgCode = str.charAt(1);
                                            leadCode = ']';
                                        } else {
                                            leadCode = msgCode;
                                        }
                                        if (msgCode != '&' && msgCode != '%' && msgCode != '!') {
                                            messageBlinkTime = -1;
                                        } else if ((msgCode == '&' || msgCode == '!' || msgCode == '%') && messageTimer == 0) {
                                            messageBlinkTime = 300;
                                        }
                                        redraw = false;
                                        if (screen != 16) {
                                            clearHud();
                                        }
                                        flags[91] = true;
                                        if ((msgCode == '&' || msgCode == '!' || msgCode == '%') && messageBlinkTime > 0) {
                                            flags[91] = messageBlinkTime <= 0 || blinkCounter % 4 < 2;
                                        }
                                        char c = leadCode;
                                        if (leadCode != '?' && c != '[' && !flags[53]
                                                && (!flags[91] || c != '&' && c != '@' && c != '|' && c != '!')) {
                                            if (c != '~' && (!flags[91] || c != ']' && c != '*' && c != '%')) {
                                                if (flags[91]) {
                                                    if (!flags[48]) {
                                                        drawString(str, 0, 6, 88, 10, 17);
                                                    } else {
                                                        String second = (String) messages.elementAt(1);
                                                        showStatus(dialogAction, str, second);
                                                    }
                                                }
                                            } else {
                                                if (c == ']') {
                                                    int len = Character.digit(str.charAt(3), 10);
                                                    scratchA = str.substring(5, 5 + len).length();
                                                    text = new StringBuffer().append(groupDigits(str.substring(5, 5 + len), ","))
                                                            .append(str.charAt(4))
                                                            .append(str.substring(5 + len, str.length())).toString();
                                                    c = str.charAt(1);
                                                    scratchC = 0;
                                                    if (scratchA > 7) {
                                                        scratchC = 2;
                                                    } else if (scratchA > 3) {
                                                        scratchC = 1;
                                                    }
                                                    scratchA = str.length() - 4;
                                                } else {
                                                    if (!Character.isDigit(str.charAt(2))) {
                                                        text = str.substring(3, str.length());
                                                        scratchA = text.length() + 1;
                                                        text = new StringBuffer().append(str.substring(2, 3)).append(groupDigits(text, ",")).toString();
                                                    } else {
                                                        text = str.substring(2, str.length());
                                                        scratchA = text.length();
                                                        text = groupDigits(text, ",");
                                                    }
                                                    scratchC = 0;
                                                    if (scratchA > 7) {
                                                        scratchC = 2;
                                                    } else if (scratchA > 3) {
                                                        scratchC = 1;
                                                    }
                                                }
                                                scratchCount = text.length();
                                                scratchRatio = 88 - (scratchA * (flags[45] ? 12 : 16) + scratchC * 6) / 2;
                                                if (c != '~' && !flags[92]) {
                                                    drawDigitText();
                                                } else {
                                                    messageDelay--;
                                                    flags[92] = true;
                                                    if (messageDelay >= 0) {
                                                        if (messageDelay % 2 == 0) {
                                                            graphics.setColor(16769451);
                                                            graphics.setClip(0, 0, 176, 27);
                                                            graphics.fillRect(0, 0, 176, 27);
                                                        } else {
                                                            clearHud();
                                                        }
                                                    } else {
                                                        flags[92] = false;
                                                        drawDigitText();
                                                    }
                                                }
                                            }
                                        } else {
                                            String msgBody = str.substring(2, str.length());
                                            if (c == '|') {
                                                drawTopFrame();
                                            }
                                            flags[53] = c == '!';
                                            if (c != '[' && !flags[92]) {
                                                if (c == '?') {
                                                    if (flags[55]) {
                                                        clearHud();
                                                        drawTextBlock(msgBody, 0, 0);
                                                    } else {
                                                        drawHudBackground(0);
                                                        drawTextBlock(msgBody, 0, 2);
                                                    }
                                                    flags[55] = !flags[55];
                                                } else {
                                                    drawText(msgBody);
                                                }
                                            } else {
                                                messageDelay--;
                                                flags[92] = true;
                                                if (messageDelay >= 0) {
                                                    if (messageDelay % 2 == 0) {
                                                        graphics.setColor(16769451);
                                                        graphics.setClip(0, 0, 176, 27);
                                                        graphics.fillRect(0, 0, 176, 27);
                                                    } else {
                                                        clearHud();
                                                    }
                                                } else {
                                                    flags[92] = false;
                                                    if (msgBody.compareTo("#Cdummy") != 0) {
                                                        drawText(msgBody);
                                                    } else {
                                                        messageTimer = messageDuration;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    messageTimer += elapsed;
                                    if (messageBlinkTime == 0) {
                                        messageBlinkTime = -1;
                                    } else {
                                        messageBlinkTime -= elapsed;
                                        if (messageBlinkTime < 0) {
                                            messageBlinkTime = 0;
                                        }
                                    }
                                }
                            } else {
                                if (transition[2] != 3 && transition[2] != -1) {
                                    drawScene(fadeType != 5);
                                } else if (transition[2] == -1) {
                                    drawScene(false);
                                }
                                drawHud();
                            }
                        }
                        if ((transition[2] == 1 || transition[2] == 3) && !flags[100]) {
                            if (transition[2] == 1 && !arrowCursor.bAnimFinished) {
                                if (transition[4] == 90) {
                                    arrowCursor.bAnimFinished = true;
                                } else {
                                    arrowCursor.paintAt(transition[4], transition[5] - cameraY + 27 + 2);
                                }
                                if (transition[4] == 115) {
                                    diverterSprite.paintAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2);
                                }
                            } else if (transition[2] == 3 && !arrowCursor.bAnimFinished) {
                                drawScene(false);
                                arrowCursor.paintAt(transition[0], transition[1] - cameraY + 27 + 2);
                                if (transition[4] == 115) {
                                    diverterSprite.paintAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2);
                                }
                            }
                            if (arrowCursor.bAnimFinished) {
                                if (transition[2] == 3 && (transitionType == 0 || transitionType == 1 && messages.size() == 0 || transitionType == 2 && flags[111]
                                        || transitionType == 3 && flags[111] && messages.size() == 0 || (transitionType == 4 || transitionType == 5) && gameState != 6)) {
                                    transitionType = 0;
                                    playSong(8, 1, 10);
                                    flags[63] = false;
                                    transition[2] = 8005;
                                    ballAngle[0] = 64;
                                    ballSpeed[0] = 1000;
                                    updateVelocity(0);
                                    if (!flags[10] && transition[0] == 115) {
                                        diverterSprite.setSequence(121);
                                        diverterAnim = 0;
                                        shownDiverterAnim = 0;
                                    }
                                } else if (transition[2] == 1) {
                                    playSong(transitionSong != -1 ? transitionSong : 4, 1, 10);
                                    if (pendingAction != -1) {
                                        transition[2] = 2;
                                        transition[3] = 0;
                                    } else if (transitionType != 4 && transitionType != 5 || gameState != 6) {
                                        if (transition[0] == -1) {
                                            transition[2] = 0;
                                            removeBall(0);
                                            resetBall(false);
                                            respawnBall(0);
                                        } else {
                                            transition[2] = 3;
                                            arrowCursor.setSequence(3);
                                        }
                                    } else {
                                        transition[2] = -1;
                                    }
                                    if (gameState != 6) {
                                        ballDrawLayer[0] = 0;
                                        ballLayer[0] = 0;
                                    }
                                    flags[63] = false;
                                    if (transition[0] != -1) {
                                        ballX[0] = transition[0] << 6;
                                        ballY[0] = transition[1] << 6;
                                    }
                                }
                            }
                        }
                        if (flags[54]) {
                            flags[53] = false;
                            String label;
                            if (now - markTime <= 5000L) {
                                label = getText(133);
                            } else if (now - markTime <= 10000L) {
                                label = getText(134);
                            } else if (now - markTime <= 15000L) {
                                label = getText(135);
                            } else {
                                flags[54] = false;
                                label = " ";
                            }
                            drawLabel(label, false);
                        }
                        if (timerValue != -32768L) {
                            remainingTime = timerValue;
                            scratchIndex = (int) (timerValue / 1000L);
                            timerValue -= (long) elapsed;
                            if (timerValue < 0L) {
                                timerValue = 0L;
                            }
                            scratchCount = (int) (timerValue / 1000L);
                            if (scratchIndex != scratchCount) {
                                redraw = true;
                            }
                        }
                        if (respawnTime >= 0L && now - respawnTime > 6000L && flags[50]) {
                            flags[50] = false;
                            respawnTime = -1L;
                        }
                        drawParticles(elapsed);
                    }
                    if (cameraX != 0) {
                        clipPlayArea();
                        graphics.setColor(0);
                        if (cameraX < 0) {
                            graphics.fillRect(0, 0, -cameraX, 220);
                        }
                        if (cameraX > 0) {
                            graphics.fillRect(176 - cameraX, 0, cameraX, 220);
                            return;
                        }
                    }
                    break;
                }
                pushOverlay();
                return;
            case 50:
                return;
            case 88:
                lowerFlippers();
                flags[53] = false;
                dimPlayArea();
                syncStore(true, currentPlayer);
                playSong(6, 1, 90);
                loadScript("/VIDEO_OPTIONAL.pak", 0);
                startScript(6, 2, 2, 2, 1, 2, 2);
                state = 89;
                return;
            case 89:
                if (flags[114]) {
                    clearScreen(0);
                    clearHud();
                    drawScene(false);
                    drawLeftLabel(" ");
                    drawLabel(" ", false);
                    state = 88;
                }
                stepScript();
                if (flags[111]) {
                    state = 90;
                    return;
                }
                break;
            case 90:
                if (playerCount == 2) {
                    player1Score = -1L;
                    player2Score = -1L;
                    state = 127;
                    return;
                }
                state = 97;
                return;
            case 91:
                if (blinkTime < 2000L) {
                    blinkTime += (long) elapsed;
                    return;
                }
                flags[53] = false;
                clearHud();
                drawScene(false);
                reloadSprites(true, 1);
                resetClip();
                graphics.setColor(0);
                graphics.fillRect(0, 215, 176, 5);
                loadScript("/VIDEO_LCHANCE.pak", 0);
                startScript(0, 2, 2, 2, 1, 2, 2);
                state = 92;
                scratchIndex = randomRange(0, 9);
                text = Long.toString(score);
                scratchCount = score >= 10L ? Character.digit(text.charAt(text.length() - 2), 10) : 0;
                scratchRatio = score >= 1L ? Character.digit(text.charAt(text.length() - 1), 10) : 0;
                scratchA = 0;
                return;
            case 92:
                if (flags[114]) {
                    clearTopBar();
                    fillStripes(0, 51, 176, 220);
                }
                stepScript();
                if ((keyStates[3] < 0 || keyStates[5] < 0 || keyStates[4] < 0) && scriptStep < 3) {
                    scriptStep = 3;
                }
                spriteDigits.playFrame(0, 4, 2, 3, 15 + scratchCount, 0);
                spriteDigits.playFrame(12, 4, 2, 3, 15 + scratchRatio, 0);
                if (scriptStep == 5) {
                    if (scratchA == 4 && scratchIndex != scratchCount) {
                        playSong(12, 1, 90);
                    }
                    spriteDigits.playFrame(33, 4, 2, 3, 15 + scratchIndex, 0);
                    spriteDigits.playFrame(45, 4, 2, 3, 15, 0);
                    if (scratchA >= 30) {
                        reloadSprites(false, 1);
                        if (scratchIndex == scratchCount) {
                            flags[5] = true;
                            state = 94;
                            return;
                        }
                        resetCells();
                        state = 88;
                        return;
                    }
                    scratchA++;
                    return;
                }
                break;
            case 94:
                scratchIndex = 0;
                clearHud();
                state = 95;
                return;
            case 95:
                addHudFlash(true, 1);
                addMessage(new StringBuffer().append("#C").append(getText(112)).toString(), false);
                playSong(1, 1, 100);
                state = 96;
                return;
            case 96:
                loadScript("/VIDEO_BASIC2.pak", 0);
                resetBall(true);
                flags[49] = true;
                flags[3] = false;
                state = 49;
                return;
            case 97:
                drawScreen(true, true, -1, 1);
                reloadSprites(true, 1);
                loadScript("/VIDEO_BASIC.pak", 0);
                startScript(0, 2, 2, 2, 1, 2, 2);
                scratchC = 0;
                bestScore = 0L;
                for (int i = 0; i < playerCount; i++) {
                    syncStore(false, i + 1);
                    if (score > bestScore) {
                        bestScore = score;
                        scratchC = i;
                    }
                }
                if (scoreOverflow) {
                    score = 9999999999L;
                    bestScore = 9999999999L;
                }
                state = 98;
                return;
            case 98:
                if (flags[114]) {
                    clearScreen(0);
                    clearHud();
                    fillStripes(0, 27, 176, 215);
                    drawLeftLabel(new String(texts[1]));
                    startScript(0, 2, 2, 2, 1, 2, 2);
                }
                resetClip();
                stepScript();
                drawScoreRight(scriptStep < 2 ? bestScore : highScores[2]);
                if (keyStates[5] >= 0 && keyStates[5] >= 0 && keyStates[14] >= 0) {
                    break;
                }
                state = 99;
                return;
            case 99:
                state = 100;
                reloadSprites(false, 1);
                return;
            case 100: {
                flags[53] = false;
                text = null;
                text = new String(texts[20]);
                bottomText = scratchC == 0 ? "1P" : "2P";
                if (playerCount != 1) {
                    text = new StringBuffer().append(text).append(", ").append(bottomText).toString();
                }
                drawLabel(new String(texts[129]), false);
                drawLeftLabel(new String(texts[128]));
                int next;
                if (bestScore > highScores[2]) {
                    scratchIndex = 2;
                    bottomText = "1. :";
                    next = 101;
                } else if (bestScore > highScores[1]) {
                    scratchIndex = 1;
                    bottomText = "2. :";
                    next = 101;
                } else if (bestScore > highScores[0]) {
                    scratchIndex = 0;
                    bottomText = "3. :";
                    next = 101;
                } else {
                    drawLeftLabel(" ");
                    drawLabel(" ", false);
                    next = 44;
                }
                state = next;
                scratchCount = 0;
                if (initials != null) {
                    initials = null;
                }
                initials = new byte[3];
                initials[0] = 95;
                initials[1] = 95;
                initials[2] = 95;
                return;
            }
            case 101: {
                clearHud();
                if (flags[114]) {
                    clearScreen(0);
                    drawScene(false);
                    drawLeftLabel(" ");
                    drawLabel(" ", false);
                }
                drawString(text, 0, 5, 0, 2, 20);
                drawString(bottomText, 0, 5, 86, 14, 20);
                String entered = new String(initials);
                for (int i = 0; i < 3; i++) {
                    boolean visible = true;
                    if (i == scratchCount) {
                        visible = blinkCounter % 4 < 2;
                    }
                    if (visible) {
                        drawString(entered.substring(i, i + 1), 0, 5, 124 + 17 * i, 14, 20);
                    }
                }
                if (keyStates[4] < 0) {
                    initials[scratchCount]++;
                }
                if (keyStates[3] < 0) {
                    initials[scratchCount]--;
                }
                // keep the edited character within underscore, A-Z, 0-9 and space
                byte ch = initials[scratchCount];
                if (ch != 95) {
                    if (ch == 96) {
                        initials[scratchCount] = 65;
                    } else if (ch == 94) {
                        initials[scratchCount] = 90;
                    } else if (ch == 31) {
                        initials[scratchCount] = 90;
                    } else if (ch == 33) {
                        initials[scratchCount] = 48;
                    } else if (ch > 57 && ch < 64) {
                        initials[scratchCount] = 65;
                    } else if (ch >= 48) {
                        if (ch < 65 && ch > 56) {
                            initials[scratchCount] = 57;
                        } else if (ch > 90) {
                            initials[scratchCount] = 32;
                        }
                    } else {
                        initials[scratchCount] = 32;
                    }
                }
                if (keyStates[5] < 0 || keyStates[14] < 0) {
                    if (scratchCount == 2) {
                        for (int i = 0; i < scratchIndex; i++) {
                            highScores[i] = highScores[i + 1];
                            highScoreNames[i] = highScoreNames[i + 1];
                        }
                        highScores[scratchIndex] = bestScore;
                        if (highScoreNames[scratchIndex] != null) {
                            highScoreNames[scratchIndex] = null;
                        }
                        highScoreNames[scratchIndex] = new String(initials);
                        syncSettings(true);
                        state = 102;
                        scratchIndex = 2000;
                    }
                    if (scratchCount < 2) {
                        scratchCount++;
                    }
                }
                if (keyStates[13] < 0 && scratchCount > 0) {
                    scratchCount--;
                    return;
                }
                break;
            }
            case 102:
                clearHud();
                drawBytes(texts[19], 0, 5, 88, 10, 17);
                scratchIndex -= elapsed;
                if (scratchIndex > 0 && keyStates[5] >= 0) {
                    break;
                }
                state = 44;
                return;
            case 104:
                flags[70] = false;
                hudTimer = -1;
                flags[53] = false;
                System.gc();
                startScript(62, 2, 2, 2, 1, 2, 2);
                drawLeftLabel(new String(texts[124]));
                drawLabel(" ", false);
                clearHud();
                state = 105;
                // weighted random pick until a slot that is still available comes up
                scratchA = -1;
                while (scratchA == -1 || !mysteryAvailable[scratchA]) {
                    scratchCount = randomRange(0, 65536);
                    scratchRatio = 0;
                    for (int i = 0; i < 15; i++) {
                        scratchB = scratchRatio + mysteryWeights[i];
                        if (i == 14) {
                            scratchB = 65536;
                        }
                        if (scratchCount >= scratchRatio && scratchCount < scratchB) {
                            scratchA = i;
                            break;
                        }
                        scratchRatio += mysteryWeights[i];
                    }
                }
                wheelResult = scratchA;
                wheelIndex = randomRange(0, 15);
                wheelStepPeriod = 2;
                wheelStopTick = 20;
                wheelCountdown = 30;
                return;
            case 105:
                if (openOverlay(105)) {
                    return;
                }
                if (flags[111]) {
                    clearHud();
                    if (wheelCountdown > 0) {
                        wheelCountdown--;
                        drawBytes(texts[123], 0, 5, 88, 2, 17);
                        return;
                    }
                    playSong(15, 1, 100);
                    wheelCountdown = 80;
                    state = 106;
                    return;
                }
                stepScript();
                return;
            case 106:
                if (openOverlay(106)) {
                    return;
                }
                if (redraw) {
                    drawScreen(true, true, -1, 124);
                    redraw = false;
                }
                if (wheelCountdown < 0) {
                    if (!flags[70]) {
                        stopPlayers();
                        flags[70] = true;
                        graphics.setClip(0, 0, 176, 27);
                        graphics.setColor(16756778);
                        graphics.fillRect(0, 0, 176, 27);
                        wheelStepPeriod += 2;
                    } else if (wheelStopTick % wheelStepPeriod == 0 && (wheelStopTick > 0 || wheelStopTick < -30)) {
                        clearHud();
                        drawMysteryAward(wheelIndex);
                        wheelIndex = (wheelIndex + 1) % 15;
                    }
                    wheelStopTick--;
                    if (wheelStopTick % 20 == 0) {
                        wheelStepPeriod++;
                    }
                    if (wheelStopTick == 0) {
                        flags[70] = false;
                    }
                    if (wheelStopTick <= 0 && wheelStopTick >= -30) {
                        if (!flags[70]) {
                            flags[70] = true;
                            graphics.setClip(0, 0, 176, 27);
                            graphics.setColor(16756778);
                            graphics.fillRect(0, 0, 176, 27);
                            playSong(13, 1, 100);
                            return;
                        }
                        clearHud();
                        drawMysteryAward(wheelResult);
                        return;
                    }
                    if (wheelStopTick < -30) {
                        drawLeftLabel(new String(texts[125]));
                        drawLabel(" ", false);
                        state = 107;
                        stopPlayers();
                        return;
                    }
                    break;
                }
                clearHud();
                drawMysteryAward(wheelIndex);
                wheelIndex = (wheelIndex + 1) % 15;
                if (keyStates[5] == 1 || keyStates[3] == 1 || keyStates[4] == 1) {
                    flags[69] = true;
                    wheelResult = wheelIndex;
                    wheelCountdown = -20;
                }
                if (wheelCountdown == 80) {
                    playSong(15, 1, 100);
                }
                if (wheelCountdown != 0) {
                    wheelCountdown--;
                    return;
                }
                wheelCountdown = -20;
                return;
            case 107:
                for (int i = 0; i < 15; i++) {
                    mysteryAvailable[i] = true;
                }
                mysteryAvailable[wheelResult] = false;
                awardChoice = wheelResult;
                applyMysteryAward(4);
                drawLeftLabel(new String(texts[124]));
                drawLabel(" ", false);
                state = 49;
                redraw = true;
                break;
            case 116:
                flags[53] = false;
                clearHud();
                drawScene(false);
                state = 118;
                return;
            case 117:
                return;
            case 118:
                if (!flags[49] && playerCount == 1) {
                    clearHud();
                    drawText(new String(texts[113]));
                    blinkTime = 0L;
                    state = 91;
                    playSong(17, 1, 100);
                    return;
                }
                state = 88;
                return;
            case 120:
                menuCursor = 0;
                state = 37;
                return;
            case 122:
                flags[53] = false;
                clearHud();
                drawScene(false);
                setPage(17);
                state = 123;
                timerCommand(0, 9000, 0);
                return;
            case 123:
                drawHud();
                if (timerValue != -32768L) {
                    remainingTime = timerValue;
                    scratchIndex = (int) (timerValue / 1000L);
                    timerValue -= (long) elapsed;
                    if (timerValue < 0L) {
                        timerValue = 0L;
                    }
                    scratchCount = (int) (timerValue / 1000L);
                    if (scratchIndex != scratchCount) {
                        redraw = true;
                    }
                }
                if (timerCommand(1, 0, 0)) {
                    int next;
                    if (currentPlayer == 1 && playerCount == 2) {
                        nextBall();
                        resetBall(true);
                        flags[3] = false;
                        next = 49;
                    } else {
                        next = 116;
                    }
                    state = next;
                    timerCommand(-32768, 0, 0);
                    return;
                }
                if (keyStates[5] < 0) {
                    if (extraBalls > 0) {
                        extraBalls--;
                    }
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    resetBall(true);
                    flags[3] = false;
                    state = 49;
                    return;
                }
                break;
            case 127:
                if (player1Score == -1L) {
                    if (currentPlayer == 1) {
                        player1Score = score;
                        syncStore(false, 2);
                        player2Score = score;
                    } else {
                        player2Score = score;
                        syncStore(false, 1);
                        player1Score = score;
                    }
                    long best;
                    if (player1Score > player2Score) {
                        scratchC = 0;
                        best = player1Score;
                    } else {
                        scratchC = 1;
                        best = player2Score;
                    }
                    bestScore = best;
                }
                drawScreen(true, true, -1, 1);
                scratchLong = 0L;
                state = 128;
                return;
            case 128: {
                if (flags[114]) {
                    state = 127;
                    return;
                }
                resetClip();
                clearHud();
                long shown;
                String label;
                if (scratchLong % 6000L < 3000L) {
                    shown = player1Score;
                    label = "1P";
                } else {
                    shown = player2Score;
                    label = "2P";
                }
                drawString(label, 0, 5, 0, 13, 6);
                scratchLong += (long) elapsed;
                drawScoreRight(shown);
                if (keyStates[5] >= 0 && keyStates[5] >= 0 && keyStates[14] >= 0) {
                    break;
                }
                state = 129;
                return;
            }
            case 129:
                state = 100;
                return;
            default:
                break;
        }
    }

    /*
     * Drives the top status strip, timed caption reveal, ball motion and directional input for a game
     * canvas, all through static fields that every method reads and writes. Each of the four ball
     * slots keeps its position in 1/64-pixel units in ballX/ballY, its speed in ballSpeed, its direction in
     * ballAngle (256 units per turn) and its per-axis step in ballVelocityX/ballVelocityY. bounceBall and
     * resolveCollisions change speed and direction, then call updateVelocity so the step stays in sync
     * with them. setupText must run before advanceText, because it fixes the per-character timing that
     * advanceText divides by.
     */

    private static void drawNumber(int shownNumber) {
        // Clipping to the 176x27 strip keeps the digits inside the frame that drawFrame(false)
        // outlines.
        graphics.setClip(0, 0, 176, 27);
        int leftover = shownNumber, digitX = 10, pow = 1000;
        for (int i = 0; i < 4; i++) {
            int shownDigit = leftover / pow;
            // Each digit is drawn when it is non-zero or when shownNumber is at least the current power, so
            // leading zeros are skipped.
            if ((shownDigit != 0) || (shownNumber >= pow) || ((shownNumber == 0) && (i == 9)))
                spriteDigits.playFrame(digitX, 4, 2, 3, 16 - 1 + shownDigit,
                        0);
            leftover = leftover - shownDigit * pow;
            if (shownDigit != 0)
                digitX += 12;
            pow /= 10;
        }
    }

    private void showStatus(int shownNumber , String top, String middle) {
        drawString(top, 0, 6, 44, 4, 20);
        drawString(middle, 0, 7, 176, 15, 24);
        drawNumber(shownNumber);
    }

    private void drawDigitText() {
        for (int i = 0; i < scratchCount; i++) {
            char c = text.charAt(i);
            // Each character becomes a frame of spriteDigits, and scratchRatio keeps advancing across
            // calls, so the caller must set scratchRatio before drawing. Digits use frame 15 plus their
            // value at 16 px, or frame 5 plus their value at 12 px when flags[45] is set.
            if (c == ',') {
                scratchB = 27;
                scratchC = 6;
            } else if (c == '+') {
                scratchB = 25;
                scratchC = 16;
            } else if (c == 'x') {
                scratchB = 16 + 10;
                scratchC = 16;
            } else if (!flags[BONUS_ROUND_FLAG]) {
                scratchB = 16 - 1 + Character.digit(c, 10);
                scratchC = 16;
            } else {
                scratchB = 5 + Character.digit(c, 10);
                scratchC = 12;
            }
            spriteDigits.playFrame(scratchRatio, 4, 2, 3, scratchB, 0);
            scratchRatio += scratchC;
        }
    }

	private void drawTopFrame() {
		drawFrame(false);
	}

	private static void drawFrame(boolean tallFrame) {
		graphics.setColor(BASE_COLOR);
		// false outlines the 27-pixel status strip (rows 0 and 26); true outlines rows 2 to 47. In
		// both cases the sides are dashed, one pixel every two rows.
		if (tallFrame == false) {
			graphics.drawLine(2, 0, 173, 0);
			graphics.drawLine(2, 26, 173, 26);
			for (int y = 2; y <= 26; y += 2) {
				graphics.fillRect(2, y, 2, 1);
				graphics.fillRect(172, y, 2, 1);
			}
		} else {
			graphics.drawLine(2, 2, 173, 2);
			graphics.drawLine(2, 47, 173, 47);
			for (int y = 2; y <= 47; y += 2) {
                graphics.fillRect(2, y, 2, 1);
                graphics.fillRect(172, y, 2, 1);
			}
		}
	}

	private static void setupText(String caption_, String subCaption_, int time) {
		// Spaces are not counted, so the reveal time is spread over visible characters only. For
		// example, time 1200 and "GET READY" (8 non-space characters) give 150 per character. A
		// string made only of spaces divides by zero here.
		int captionChars = caption_.length();
		for (int i = 0; i < caption_.length(); i++)
			if (caption_.charAt(i) == ' ')
				captionChars--;
		int subCaptionChars = subCaption_.length();
		for (int i = 0; i < subCaption_.length(); i++)
			if (subCaption_.charAt(i) == ' ')
				subCaptionChars--;
		captionCharTime = time / captionChars;
		subCaptionCharTime = time / subCaptionChars;
		messageDelay = 0;
		caption = null;
		subCaption = null;
		caption = new String(caption_);
		subCaption = new String(subCaption_);
		captionTime = time;
	}

	private static boolean advanceText(boolean lowered) {
		// The elapsed progress divided by the per-character time gives how many characters of each
		// line to show. These counts are passed as the last argument of drawString.
		int captionShown = messageDelay / captionCharTime;
		int subCaptionShown = messageDelay / subCaptionCharTime;
		drawString(caption, 0, 5, 88,
				lowered ? 22 : 10, 3, captionShown);
		drawString(subCaption, 0, 5, 88,
                lowered ? 35 : 22, 3, subCaptionShown);
		messageDelay += elapsed;
		// Returns true once the full time set in setupText has passed, so the caller can move on.
		if (messageDelay >= captionTime) {
			return true;
		} else
			return false;
	}

	private static void updateSpeed(int ballIndex) {
		// Recomputes speed and direction from the current per-axis step, the reverse of
		// updateVelocity.
		final int speed = sqrtOf(distanceSquared((ballVelocityX[ballIndex]),
				(ballVelocityY[ballIndex])));
		ballSpeed[ballIndex] = speed;
		final int angle = angleOf((ballVelocityX[ballIndex]),
				(ballVelocityY[ballIndex]));

		ballAngle[ballIndex] = angle;
	}

	private static void updateVelocity(int ballIndex) {
		// Speed times the table value, rounded and shifted down by six bits, gives the per-axis
		// step. The + 32 is added before the shift.
		ballVelocityX[ballIndex] = ballSpeed[ballIndex] * cosOf(ballAngle[ballIndex])
				+ 32 >> 6;
		ballVelocityY[ballIndex] = ballSpeed[ballIndex] * sinOf(ballAngle[ballIndex])
				+ 32 >> 6;
	}

	private void resolveCollisions() {
		// for each ball
		for (int i = 0; i < ballsInPlay; i++) {
			// check each other ball
			for (int j = i + 1; j < ballsInPlay; j++) {
				int firstX = (ballX[i] + 32) >> 6;
				int secondX = (ballX[j] + 32) >> 6;
				int firstY = (ballY[i] + 32) >> 6;
				int secondY = (ballY[j] + 32) >> 6;

				int ballGap = sqrtOf((firstX - secondX) * (firstX - secondX) + (firstY - secondY)
						* (firstY - secondY));

				// check for collision
				if (ballGap < 10 && (ballDrawLayer[i] == ballDrawLayer[j])) {

                    // When either flipper is held (state 2) and both balls are slower than 1000,
                    // flags[86] is raised. Then 88 is raised if the first ball is above pixel
                    // row 180, and 87 otherwise.
                    if ((flipperState[0] == 2 || flipperState[1] == 2) && ballSpeed[i] < 1000 && ballSpeed[j] < 1000) {
						flags[86] = true;
						if (firstY < 180) {
                            flags[88] = true;
						} else {
                            flags[87] = true;
                        }
                    }
                    int firstAngle = ballAngle[i];
					int secondAngle = ballAngle[j];

                    int firstSpeed = ballSpeed[i];
                    int secondSpeed = ballSpeed[j];
					// The sum of squared speeds is split so the slower ball gets sqrt(2*sumSquares/5) and
					// the faster gets sqrt(sumSquares/5), leaving 3/5 of the total. For speeds 300 and 400,
					// sumSquares = 250000, so they become 316 and 223.
					int sumSquares = firstSpeed * firstSpeed + secondSpeed * secondSpeed;
					int twiceSum = 2 * sumSquares;

					if (secondSpeed > firstSpeed) {
						secondSpeed = sqrtOf(sumSquares / 5);
						firstSpeed = sqrtOf(twiceSum / 5);
					} else {
						firstSpeed = sqrtOf(sumSquares / 5);
						secondSpeed = sqrtOf(twiceSum / 5);

					}

					// The two balls swap directions.
					int savedAngle = firstAngle;
					firstAngle = secondAngle;
					secondAngle = savedAngle;

                    ballAngle[i] = firstAngle;
                    ballAngle[j] = secondAngle;

                    ballSpeed[i] = firstSpeed;
                    ballSpeed[j] = secondSpeed;

					// A direction within 8 units of 192 is snapped to 0.
					if (Math.abs(ballAngle[i] - 192) < 8) {
						ballAngle[i] = 0;
					}
					if (Math.abs(ballAngle[j] - 192) < 8) {
						ballAngle[j] = 0;
					}

                    // A floor of 640 keeps colliding balls from stalling against each other.
                    if (ballSpeed[i] < 640) {
                        ballSpeed[i] = 640;
                    }
                    if (ballSpeed[j] < 640) {
                        ballSpeed[j] = 640;
                    }
                    updateVelocity(i);
                    updateVelocity(j);
					// Each ball is pushed 128 units (2 pixels) away from the other on each axis.
					// This happens only when the tile probed 2 pixels on that side is not one of
					// the five listed tile types.
					int signX = (ballX[i] < ballX[j]) ? 1 : -1;
					if (!isBlocked(firstX - signX * 2, firstY, i)) {
						ballX[i] -= signX * 128;
					}
					if (!isBlocked(secondX + signX * 2, secondY, j)) {
						ballX[j] += signX * 128;
					}

					int signY = (ballY[i] < ballY[j]) ? 1 : -1;
					if (!isBlocked(firstX, firstY - signY * 2, i)) {
						ballY[i] -= signY * 128;
					}
					if (!isBlocked(secondX, secondY + signY * 2, j)) {
						ballY[j] += signY * 128;
					}

					updateVelocity(i);
					updateVelocity(j);
				}
			}
		}
	}

    private static boolean isBlocked(final int x, final int y,
	            final int ballIndex) {
        // A one-element buffer receives the tile byte at (x, y) from readTileRow, on the row chosen
        // by the ball's ballLayer entry.
        final byte[] tileBuf = new byte[1];
        readTileRow(ballLayer[ballIndex], y, x, x + 1, tileBuf, 0);

        return (tileBuf[0] == WALL_TILE) || (tileBuf[0] == LEFT_FLIPPER_TILE)
                || (tileBuf[0] == RIGHT_FLIPPER_TILE) || (tileBuf[0] == LEFT_FLIPPER_UP_TILE)
                || (tileBuf[0] == RIGHT_FLIPPER_UP_TILE);
	}

    private static void bounceBall(final int ballIndex, int normalAngle, int hitCode) {
        int maxTurn = 64;
        flags[72] = true;
        // The current heading turned by half a circle is compared with normalAngle. The difference is
        // wrapped into -128..128 and clamped to a quarter turn (±64). For heading 200 and normalAngle
        // 10, backAngle is 72 and diff is 62.
        int backAngle = (ballAngle[ballIndex] - 128) & 0xff;

        int diff = (backAngle) - normalAngle;

        if (diff > 128) {
            diff -= 256;
        }

        if (diff < -128) {
            diff += 256;
        }

        if (diff > maxTurn) {
            diff = maxTurn;
        }

        if (diff < -maxTurn) {
            diff = -maxTurn;
        }
        if (flags[67]) {
            if (hitCode == 6) {
                hitCode = 1;
            }
        }
        // Hit codes other than 1 and 10 are impacts that play a sound, shake and then vibrate(500). Hit
        // code 5 keeps the reversed heading instead of normalAngle - diff.
        if ((hitCode != 1) && (hitCode != 10)) {
            if (hitCode != 5) {
                ballAngle[ballIndex] = normalAngle - diff;
            }
            if (hitCode == 7) {
                playSong(2, 1, 2);
                shakeFor(0, 2, 150);

                ballSpeed[ballIndex] = (ballSpeed[ballIndex] < 64) ? 5760 : 8960;
                // The random value is in degrees and is scaled to 256 units per turn, so 90
                // becomes 64.
                ballAngle[ballIndex] = (randomRange(82, 98) * 256) / 360;
                updateVelocity(ballIndex);
            } else if (hitCode == 4) {
                playSong(2, 1, 2);
                shakeFor(0, 2, 150);
                ballSpeed[ballIndex] = (ballSpeed[ballIndex] < 64) ? 5760 : 8960;
                // pick a deflection different from the previous one
                int kick;
                // Draws again until the deflection differs from the previous hit's, so two hits in
                // a row never share one.
                while ((kick = randomRange( 
                        -32, 32)) == lastDeflection) {
                }
                lastDeflection = kick;
                ballAngle[ballIndex] += kick;
                updateVelocity(ballIndex);
            } else if (hitCode == 5) {
                // bounce back at half speed
                playSong(2, 1, 2);
                shakeFor(0, 2, 200);

                if ((ballSegmentSide[ballIndex] == 1)
                        && ((ballSegment[ballIndex] & 0xff) >= 45)) {
                    if ((ballSegment[ballIndex] & 0xff) >= 90) {
                        ballAngle[ballIndex] -= 64;
                    } else {
                        ballAngle[ballIndex] += 128 + randomRange(-3, -32);
                    }
                } else {
                    ballAngle[ballIndex] += 128;
                }
                ballSpeed[ballIndex] /= 2;
                updateVelocity(ballIndex);
            } else if (hitCode == 6) {

                // deflect sideways, depending on which half the ball is in
                playSong(1, 1, 2);
                shakeFor(2, 0, 200);

                final int pixelX = ballX[ballIndex] >> 6;
                boolean extraSpread = randomRange(0, 100) < 33;
                if (pixelX < 88) {
                    ballAngle[ballIndex] = -10;
                    if (extraSpread)
                        ballAngle[ballIndex] -= randomRange(8, 32);
                } else {
                    ballAngle[ballIndex] = 137;
                    if (extraSpread)
                        ballAngle[ballIndex] += randomRange(8, 32);
                }
                // Speed grows by three quarters (1000 becomes 1750) and is capped at 25600.
                ballSpeed[ballIndex] += (ballSpeed[ballIndex] * 3) / 4;
                if (ballSpeed[ballIndex] > 25600) {
                    ballSpeed[ballIndex] = 25600;
				}

				flags[72] = false;

                updateVelocity(ballIndex);
				if (gameState == 1) {
                    playSideAnimation(slingSide);
				}
            }

            vibrate(500);
        } else {
            // small angle: take the new direction and slow down
            if ((hitCode != 10) && (Math.abs(diff) < 22 && ballSpeed[ballIndex] > 64)) {

                ballAngle[ballIndex] = normalAngle - diff;
                if (Math.abs(ballAngle[ballIndex] - 192) < 64 / 4) {
                    ballAngle[ballIndex] = 0;
                }
                if (Math.abs(ballSpeed[ballIndex]) < 64) {
                    ballSpeed[ballIndex] = 64;
                } else {
                    ballSpeed[ballIndex] = ballSpeed[ballIndex] * 16 + 32 >> 6;
                    if (ballSpeed[ballIndex] > 2176) {
                        ballSpeed[ballIndex] = 2176;
                    }
                }

                ballGlanceTime[ballIndex] = currentTime;
                updateVelocity(ballIndex);
            } else {
                // otherwise turn by a quarter towards the target angle

                ballAngle[ballIndex] = (diff > 0) ? normalAngle - 64
						: ((diff < 0) ? normalAngle + 64 : normalAngle);
				updateVelocity(ballIndex);
				ballTurnTime[ballIndex] = currentTime;
			}
		}
	}

	private static void lowerFlippers() {
		// Leaves the display in the same state updateFlippers sets when both flippers are idle.
		flipperState[0] = 0;
        flipperState[1] = 0;
		setStateFour(4);
		setStateFour(3);
		setStateFour(7);
		setStateFour(6);
		setStateOne(2);
		setStateOne(5);
	}

	private static void updateFlippers(int leftKey, int rightKey) {
		// Each flipper moves 0→1 on press, 1→2 while held, and to -1 on release, then -1→0 on the
		// next call without input. The press sound plays only on the 0-or-released to 1 step.
		if (flipperState[0] <= 0 && leftKey > 0) {
            playSong(0, 1, 1);
			flipperState[0] = 1;
		} else if (flipperState[0] >= 1 && leftKey <= 0) {
			flipperState[0] = -1;
        } else if ((flipperState[0] != 0) && (flipperState[0] != 2)) {
			flipperState[0]++;
        }
		if (flipperState[1] <= 0 && rightKey > 0) {
            playSong(0, 1, 1);
			flipperState[1] = 1;
		} else if (flipperState[1] >= 1 && rightKey <= 0) {
			flipperState[1] = -1;
        } else if ((flipperState[1] != 0) && (flipperState[1] != 2)) {
			flipperState[1]++;
        }

		if ((flipperState[0] == 1 || flipperState[1] == 1) && gameState == 1) {
			playIdleAnimation();
		}
		rightFlipperWallTile = 5;
		leftFlipperWallTile = 2;

		// All six indicator slots are reset first, then one per flipper is set from its state, so
		// only the current state's indicator stays on.
		setStateFour(4);
		setStateFour(3);
		setStateFour(2);
		setStateFour(7);
		setStateFour(6);
		setStateFour(5);

		if (flipperState[0] == 0) {
			setStateOne(2);
		} else if (flipperState[0] >= 1) {
			leftFlipperWallTile = 3;
			setStateOne(4);
		} else {
			setStateOne(3);
		}
		if (flipperState[1] == 0) {
			setStateOne(5);
		} else if (flipperState[1] >= 1) {
			rightFlipperWallTile = 6;
			setStateOne(7);
		} else {
			setStateOne(6);
		}

		// flags 86 to 88 are cleared once the matching flipper is idle again. These are the flags
		// that resolveCollisions raises.
		if (flipperState[0] == 0) {
			flags[86] = false;
		}
		if (flipperState[1] == 0) {
			flags[87] = false;
            flags[88] = false;
		}
	}

    /*
     * Moves up to four balls across a tile map each frame and resolves their contacts with tiles.
     * Positions are stored at 64 units per tile, velocities are scaled by timeScale with a 12-bit
     * shift, and all state lives in shared static arrays indexed by ball. moveBall first applies
     * gravity and input lockouts. It then steps the ball along its heading, calling checkTile at
     * each step until a tile blocks it. The returned hit code decides the response: a launch, a
     * respawn with a fixed velocity, or a push out of the wall along a vector from computeSteering.
     * checkTile also switches layers, toggles sprites, changes screens and queues tile events as side
     * effects, so each extra call can change state.
     */

    /**
     * Advances ball ballIndex by one frame and writes the final position back to ballX and ballY. Unless
     * an early return fires, the path is: gravity, the special zones, stepping until checkTile
     * reports a hit, the response to that hit code, then slope braking five tiles below.
     */
    private static void moveBall(int ballIndex) {
        int curX = (ballX[ballIndex] + 32) >> 6;
        int curY = (ballY[ballIndex] + 32) >> 6;
        // Tile distances to three fixed points. Each one is used only to freeze the ball when it
        // is within 10 tiles and the matching flag and flipperState are set.
        int distToLeftFlipper = sqrtOf((curX-47)*(curX-47) + (curY-254)*(curY-254));
        int distToUpperFlipper = sqrtOf((curX-115)*(curX-115) + (curY-90)*(curY-90));
        int distToRightFlipper = sqrtOf((curX-107)*(curX-107) + (curY-254)*(curY-254));
        if (screen == 10) {
            return;
        }
        if (flags[86] && flipperState[0] == 2 && distToLeftFlipper < 10) {
            return;
        }
        if (flags[88] && flipperState[1] == 2 && distToUpperFlipper < 10) {
            return;
        }
        if (flags[87] && flipperState[1] == 2 && distToRightFlipper < 10) {
            return;
        }
        // The flag that freezes movement lapses 3 seconds after the last input, so the freeze
        // cannot outlast that idle time.
        if (now - lastInputTime >= 3000) {
            flags[89] = false;
        }
        if (flags[89]) {
            return;
        }

        // free movement driven directly by the keys
        if (flags[63]) {
            if (ballIndex == 0) {
                ballVelocityX[ballIndex] = 0;
                ballVelocityY[ballIndex] = 0;
            }
            int ax = 0;
            int ay = 0;
            // Moves a fixed 128 units, which is two tiles, per frame whatever timeScale is. Left
            // takes priority over right, and index 1 over index 2.
            if (keyStates[3] > 0) {
                ballX[ballIndex] -= 128;
            } else if (keyStates[4] > 0) {
                ballX[ballIndex] += 128;
            }
            if (keyStates[1] > 0) {
                ballY[ballIndex] -= 128;
            } else if (keyStates[2] > 0) {
                ballY[ballIndex] += 128;
            }
            int px = ballX[ballIndex];
            int py = ballY[ballIndex];
            int hit = checkTile(ballLayer[ballIndex], px, py, ballIndex);
            switch (hit) {
                case 4:
                case 5:
                case 6:
                case 1: {
                    // When a wall is hit, the ball is pushed out along the steering vector. A
                    // zero vector is replaced by (0,-5) so that a direction always exists.
                    computeSteering(ballLayer[ballIndex], (px + 32) >> 6, (py + 32) >> 6);
                    if (steerX == 0 && steerY == 0) {
                        steerY = -5;
                    }
                    int dir = angleOf(steerX, steerY);
                    int dx = cosOf(dir);
                    int dy = sinOf(dir);
                    // Steps until checkTile returns 0. Each call can also queue tile events or
                    // change layer, so many steps can fill the 16-slot event queue.
                    while (checkTile(ballLayer[ballIndex], px, py, ballIndex) != 0) {
                        px += dx;
                        py += dy;
                    }
                    ballX[ballIndex] = px;
                    ballY[ballIndex] = py;
                    break;
                }
                default:
                    break;
            }
            return;
        }

        // Recomputes speed before the lockout check. It is recomputed again only if gravity
        // changes ballVelocityY.
        updateSpeed(ballIndex);
        int totalMove = 0;
        boolean allowMove = true;
        if (ballLaunchTime[ballIndex] != -1) {
            if (now - ballLaunchTime[ballIndex] < 315) {
                allowMove = false;
            } else {
                ballLaunchTime[ballIndex] = -1;
            }
        }
        if (allowMove && !ballNoGravity[ballIndex]) {
            // Gravity is added to ballVelocityY, which acts as the vertical velocity, and capped at
            // 10240. For example, timeScale 1024 adds (11200*1024)>>12 = 2800 per frame.
            ballVelocityY[ballIndex] += 11200 * timeScale >> 12;
            if (ballVelocityY[ballIndex] > 10240) {
                ballVelocityY[ballIndex] = 10240;
            }
            updateSpeed(ballIndex);
        }
        ballNoGravity[ballIndex] = false;

        int px = ballX[ballIndex];
        int py = ballY[ballIndex];
        // Rounds velocity times timeScale/4096 toward positive infinity. For example, ballVelocityX 5120
        // with timeScale 1024 gives (5242880+4095)>>12 = 1280.
        int xspeed = (ballVelocityX[ballIndex] * timeScale + 4095) >> 12;
        int yspeed = (ballVelocityY[ballIndex] * timeScale + 4095) >> 12;
        int gravMove = 0;

        int cx = (px + 32) >> 6;
        int cy = (py + 32) >> 6;
        // Columns up to 88 consult flipperState[0] and columns beyond consult flipperState[1], matching
        // the split checkTile makes between tiles 2-4 and 5-7.
        if (((ballX[ballIndex] + 32) >> 6 <= 88 && flipperState[0] == 0)
                || ((ballX[ballIndex] + 32) >> 6 > 88 && flipperState[1] == 0)) {
            lastContactTime[ballIndex] = now;
        }
        if (now - lastContactTime[ballIndex] >= 1000) {
            // The threshold is divided by 6 but not shifted by 12, so it lies on a different scale
            // from xspeed. The boxes below zero ballSpeed only when xspeed falls under it. The third
            // box leaves xspeed as it is.
            int glideSpeed = (((10240 * timeScale) + 4095) / 6);
            if (cx >= 115 && cy >= 90 && cx <= 123 && cy <= 96 && flipperState[1] == 2 && xspeed >= 0 && xspeed < glideSpeed) {
                xspeed = 0;
                ballSpeed[ballIndex] = 0;
                updateVelocity(ballIndex);
            }
            if (cx >= 107 && cy >= 254 && cx <= 115 && cy <= 260 && flipperState[1] == 2 && xspeed >= 0 && xspeed < glideSpeed) {
                xspeed = 0;
                ballSpeed[ballIndex] = 0;
                updateVelocity(ballIndex);
            }
            if (cx >= 47 && cy >= 254 && cx <= 55 && cy <= 260 && flipperState[0] == 2 && xspeed <= 0 && xspeed > -glideSpeed) {
                ballSpeed[ballIndex] = 0;
                updateVelocity(ballIndex);
            }
        }

        // Entering this box while moving down resets the directions and places the ball at tile
        // (167,272), which is 10688/64 and 17408/64. It switches to screen 8 only if that is not
        // already current, then returns without stepping.
        if (cx >= 165 && cx <= 168 && cy >= 270 && cy <= 276 && yspeed >= 0) {
            lowerFlippers();
            ballX[ballIndex] = 10688;
            ballY[ballIndex] = 17408;
            ballSpeed[ballIndex] = 0;
            updateVelocity(ballIndex);
            checkTile(ballLayer[ballIndex], ballX[ballIndex], ballY[ballIndex], ballIndex);
            if (screen != 8) {
                setPage(8);
                prepareBonusSprite();
            }
            return;
        }

        // The heading ballAngle gives per-step offsets. ballSpeed is the speed along that heading,
        // rounded to whole tiles and scaled by timeScale, to give the number of steps allowed this
        // frame.
        int xdir = cosOf(ballAngle[ballIndex]);
        int ydir = sinOf(ballAngle[ballIndex]);
        int landY = py + yspeed;
        int stepsLeft = ((((ballSpeed[ballIndex] + 32) >> 6) * timeScale) + 4095) >> 12;
        int startX;
        int startY;
        int hit;
        boolean collided;
        // advance step by step until a tile stops the ball or the distance is used up
        do {
            startX = px;
            startY = py;
            // The tile is tested before each step, so the ball stops on the first non-zero tile.
            // startX and startY keep the last tested position for computeSteering.
            hit = checkTile(ballLayer[ballIndex], px, py, ballIndex);
            collided = hit != 0 || stepsLeft <= 0;
            if (!collided) {
                px = px + xdir;
                py = py + ydir;
                stepsLeft--;
            }
        } while (!collided);

        // Codes 2 and 3 launch the ball. Code 2 always uses point 0; code 3 takes whichever of
        // points 1 and 2 lies nearer the position stored before this frame's steps.
        switch (hit) {
            case 2:
            case 3: {
                int minDist = 999999999;
                int best = -1;
                if (hit == 2) {
                    best = 0;
                } else {
                    for (int j = 1; j < 3; j++) {
                        int dx = ballX[ballIndex] - flipperPivots[j * 2];
                        int dy = ballY[ballIndex] - flipperPivots[j * 2 + 1];
                        int dist = distanceSquared(dx, dy);
                        if (dist < minDist) {
                            minDist = dist;
                            best = j;
                        }
                    }
                }
                ballX[ballIndex] = px;
                ballY[ballIndex] = py;
                projectOntoFlipper(best, ballIndex);
                int landTileY = landY >> 6;
                int alpha = 0;
                int maxY;
                int minY;
                // Rows below tile 168 use the band 86..111, and all others use the band 253..278.
                // The landing row is clamped into its band.
                if (landTileY < 168) {
                    minY = 86;
                    maxY = 111;
                } else {
                    minY = 253;
                    maxY = 278;
                }
                int clampY = (landTileY < minY) ? minY : (landTileY > maxY) ? maxY : landTileY;
                // alpha runs from 0 at maxY to 256 at minY. For example, row 99 gives
                // (99-111)*256/(86-111) = -3072/-25 = 122 after truncation, so invAlpha = 134.
                alpha = ((clampY - maxY) << 8) / (minY - maxY);
                int invAlpha = 256 - alpha;
                // Moves launchAngle toward launchAngleTarget in proportion alpha/256. Higher
                // landing rows pull it further toward the target.
                launchAngle = (invAlpha * launchAngle + alpha * launchAngleTarget) >> 8;
                int sideVelocity = ballVelocityX[ballIndex];
                if (sideVelocity > 25600) {
                    sideVelocity = 25600;
                } else if (sideVelocity < -25600) {
                    sideVelocity = -25600;
                }
                // The horizontal velocity is clamped to ±25600 and adds at most ±29 to the
                // heading. For example, 12800 adds 29*12800/25600 = 14.
                ballAngle[ballIndex] = launchAngle + ((29 * sideVelocity) / 25600);
                int powerWeight = launchPower;
                int weakSpeed = 2560;
                int fullSpeed = (invAlpha * 33280 + alpha * 20480) >> 8;
                // The base speed runs from 33280 at alpha 0 to 20480 at alpha 256. launchPower is
                // used as a 0..256 weight between that value and 2560, then three quarters of each
                // velocity component is added.
                ballSpeed[ballIndex] = (fullSpeed * powerWeight + weakSpeed * (256 - powerWeight)) >> 8;
                ballSpeed[ballIndex] += 3 * ballVelocityY[ballIndex] / 4;
                ballSpeed[ballIndex] += Math.abs(3 * ballVelocityX[ballIndex] / 4);
                // Starts the 315 ms gravity lockout that moveBall checks at the top of each
                // frame.
                ballLaunchTime[ballIndex] = now;
                updateVelocity(ballIndex);
                ballX[ballIndex] = launchX >> 2;
                ballY[ballIndex] = launchY >> 2;
                // traceLine supplies traceEndX and traceEndY, which become the local position. The
                // write at the end of the method therefore replaces the launchX/launchY values
                // stored just above.
                traceLine(ballIndex, px, py, hit);
                px = traceEndX;
                py = traceEndY;
                break;
            }
            case 8:
            case 9: {
                int minDist = 999999999;
                int best = -1;
                if (hit == 9) {
                    best = 0;
                } else {
                    for (int j = 1; j < 3; j++) {
                        int dx = ballX[ballIndex] - flipperPivots[j * 2];
                        int dy = ballY[ballIndex] - flipperPivots[j * 2 + 1];
                        int dist = distanceSquared(dx, dy);
                        if (dist < minDist) {
                            minDist = dist;
                            best = j;
                        }
                    }
                }
                // Point 1 restarts the ball with horizontal velocity -5120. Every other choice
                // drops it with vertical velocity 10240. Either way it is then moved to the spawn
                // point.
                if (best == 1) {
                    ballVelocityX[ballIndex] = -5120;
                    ballVelocityY[ballIndex] = 0;
                } else {
                    ballVelocityX[ballIndex] = 0;
                    ballVelocityY[ballIndex] = 10240;
                }
                updateSpeed(ballIndex);
                traceLine(ballIndex, px, py, hit);
                px = traceEndX;
                py = traceEndY;
                break;
            }
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10: {
                // The push direction is computed around the last tested position rather than the
                // blocked one. Code 5 biases it by (+10,-5) before the zero-vector fallback.
                computeSteering(ballLayer[ballIndex], (startX + 32) >> 6, (startY + 32) >> 6);
                if (hit == 5) {
                    steerX += 10;
                    steerY -= 5;
                }
                if (steerX == 0 && steerY == 0) {
                    steerY = -5;
                }
                // A flipper deflection needs flipperContact from the blocking check, more than 300 ticks
                // since ballTurnTime and ballSpeed of at least 1280, which is 20 tiles after
                // rounding. It sets a fixed heading of 160 or 224 and keeps 2/5 of the speed.
                long sinceBoost = currentTime - ballTurnTime[ballIndex];
                if (flipperContact > 0 && sinceBoost > 300 && ballSpeed[ballIndex] >= 20*64) {
                    if (flipperContact == 1) {
                        ballAngle[ballIndex] = (32*5);
                    } else if (flipperContact == 2) {
                        ballAngle[ballIndex] = (32*7);
                    }
                    ballSpeed[ballIndex] = 2 * ballSpeed[ballIndex] / 5;
                    flipperContact = 0;
                    updateVelocity(ballIndex);
                } else if (flipperContact < 0 && sinceBoost > 300 && ballSpeed[ballIndex] >= 20*64) {
                    if (flipperContact == -1) {
                        ballAngle[ballIndex] = (32*7);
                    } else if (flipperContact == -2) {
                        ballAngle[ballIndex] = (32*5);
                    }
                    ballSpeed[ballIndex] = 2 * ballSpeed[ballIndex] / 5;
                    flipperContact = 0;
                    updateVelocity(ballIndex);
                } else {
                    // Without a flipper deflection, bounceBall receives the push direction and hit code
                    // to change the heading.
                    bounceBall(ballIndex, angleOf(steerX, steerY), hit);
                }
                int dir = angleOf(steerX, steerY);
                int dx = cosOf(dir);
                int dy = sinOf(dir);
                // Separates the ball from the wall along the same push direction. Because this
                // loop calls checkTile again, flipperContact is 0 or freshly set afterwards.
                while (checkTile(ballLayer[ballIndex], px, py, ballIndex) != 0) {
                    px += dx;
                    py += dy;
                }
                break;
            }
            default:
                break;
        }

        // Reads the layer-0 tile five tiles below the ball (320 = 5*64). On tile 6 under
        // flipperState[1] or tile 3 under flipperState[0], it slows horizontal motion toward zero without
        // overshooting.
        int tx = px >> 6;
        int ty = (py + 320) >> 6;
        byte[] tileBuf = new byte[1];
        readTileRow(0, ty, tx, tx + 1, tileBuf, 0);
        if (flipperState[1] == 2 && tileBuf[0] == 6 && ballVelocityX[ballIndex] < 0) {
            ballVelocityX[ballIndex] += (25600 * timeScale >> 12);
            if (ballVelocityX[ballIndex] > 0) {
                ballVelocityX[ballIndex] = 0;
            }
            updateSpeed(ballIndex);
        }
        if (flipperState[0] == 2 && tileBuf[0] == 3 && ballVelocityX[ballIndex] > 0) {
            ballVelocityX[ballIndex] -= (25600 * timeScale >> 12);
            if (ballVelocityX[ballIndex] < 0) {
                ballVelocityX[ballIndex] = 0;
            }
            updateSpeed(ballIndex);
        }
        ballX[ballIndex] = px;
        ballY[ballIndex] = py;
    }

    /**
     * Returns a hit code for the tile of layer tileLayer at the rounded position: 0 for no block, 1
     * for a wall, or one of the special codes that moveBall handles. Along the way it may switch
     * the ball's ballDrawLayer and ballLayer, toggle sprites, change screen or queue a tile event.
     */
    private static int checkTile(int tileLayer, int x, int y, int ballIndex) {
        flipperContact = 0;
        int tx = (x + 32) >> 6;
        int ty = (y + 32) >> 6;
        byte[] tileBuf = new byte[1];
        readTileRow(tileLayer, ty, tx, tx + 1, tileBuf, 0);
        int tile = tileBuf[0];
        // flags[84] stays set only while the ball remains on tiles 14 or 1. Tile 14 therefore
        // adds its +40 heading once per visit.
        if (tile != 14 && tile != 1 && flags[84]) {
            flags[84] = false;
        }
        switch (tile) {
            case 1: {
                return 1;
            }
            case 4:
            case 3:
            case 2: {
                // Tiles 2-4 obey flipperState[0]. State -1 while not falling gives 9, and state 1
                // gives 2. State 2 turns tile 3 into code 10. Tile 2 with state 0, or -1
                // while falling, is a wall with flipperContact -1. Anything else returns 0.
                if (flipperState[0] == -1 && ballVelocityY[ballIndex] <= 0) {
                    return 9;
                } else if (flipperState[0] == 1) {
                    return 2;
                } else if (flipperState[0] == 2) {
                    if (tile == 3) {
                        flipperContact = -2;
                        return 10;
                    }
                } else if (tile == 2 && flipperState[0] <= 0) {
                    flipperContact = -1;
                    return 1;
                }
                break;
            }
            case 7:
            case 6:
            case 5: {
                // Mirror of tiles 2-4 for tiles 5-7 under flipperState[1], giving codes 8 and 3. Here
                // tile 6 gives code 10 with flipperContact 2, and tile 5 is a wall with flipperContact 1.
                if (flipperState[1] == -1 && ballVelocityY[ballIndex] <= 0) {
                    return 8;
                } else if (flipperState[1] == 1) {
                    return 3;
                } else if (flipperState[1] == 2) {
                    if (tile == 6) {
                        flipperContact = 2;
                        return 10;
                    }
                } else if (tile == 5 && flipperState[1] <= 0) {
                    flipperContact = 1;
                    return 1;
                }
                break;
            }
            case 13: {
                // Only while moving up, on screen 8, with none of the listed flags set and
                // gameState not 1, does this set redraw and switch to screen 9.
                if (!flags[45] && (ballVelocityY[ballIndex] < 0)
                        && !flags[50] && !flags[3] && gameState != 1
                        && screen == 8) {
                    redraw = true;
                    setPage(9);
                }
                bonusTimer = 0;
                // The first upward contact shifts the stored position back by 3 tiles on both axes
                // and sets flags[85]. Downward contact moves the ball to ballDrawLayer 1, ballLayer 3 and
                // returns wall code 1.
                if (ballVelocityY[ballIndex] <= 0 && !flags[85]) {
                    if (boxCursor.bAnimFinished) {
                        boxCursor.setSequence(64 + 55);
                    }
                    ballX[ballIndex] -= 192;
                    ballY[ballIndex] -= 192;
                    flags[85] = true;
                    break;
                } else if (ballVelocityY[ballIndex] > 0) {
                    ballDrawLayer[ballIndex] = 1;
                    ballLayer[ballIndex] = 3;
                    flags[85] = true;
                    return 1;
                }
                break;
            }
            case 28: {
                // Solid unless the ball rises faster than -3840 or free movement is on. In those
                // cases boxCursor is activated instead if its bAnimFinished is set.
                if (ballVelocityY[ballIndex] >= -3840 && !flags[63]) {
                    return 1;
                } else if (boxCursor.bAnimFinished) {
                    boxCursor.setSequence(117);
                }
                break;
            }
            case 14: {
                if (!flags[84] && ballVelocityY[ballIndex] < 0) {
                    flags[84] = true;
                    ballAngle[ballIndex] += 40;
                    updateVelocity(ballIndex);
                }
                break;
            }
            case 21: {
                // flags[81] makes the activation happen once per visit. The default branch
                // activates state 0 again when a tile other than 21 reaches it.
                if (gameState != 1 && !flags[81]) {
                    ballAnim.setSequence(4);
                    flags[81] = true;
                }
                break;
            }
            case 49: {
                if (screen != 10 && screen != 8) {
                    setPage(10);
                    rankTimer = 0;
                }
                break;
            }
            case 33:
            case 32: {
                // No break here, so tiles 32 and 33 run updateVelocity and then continue into the
                // default branch's pickup handling.
                updateVelocity(ballIndex);
            }
            default: {
                // Tiles 8-11 switch the ball's ballDrawLayer and ballLayer and return 0. For tile 10,
                // layerMode picks layer 1 or 2.
                if (tile >= 8) {
                    if (tile == 8) {
                        ballDrawLayer[ballIndex] = 0;
                        ballLayer[ballIndex] = 0;
                    } else if (tile == 10) {
                        ballDrawLayer[ballIndex] = 1;
                        if (layerMode == 1) {
                            ballLayer[ballIndex] = 1;
                        } else {
                            ballLayer[ballIndex] = 2;
                        }
                    } else if (tile == 9) {
                        ballDrawLayer[ballIndex] = 1;
                        ballLayer[ballIndex] = 1;
                    } else if (tile != 11) {
                        // Any other tile of 8 or more is queued as an event, allowed only while
                        // transition[2] is 0. Tile 31 overrides that check, and tile 43 also
                        // requires flags[10] to be clear. The code returned is scratchIndex, which
                        // is 0 for unlisted tiles.
                        boolean allowEvent = transition[2] == 0;
                        scratchIndex = 0;
                        switch (tile) {
                            case 63:
                            case 30: {
                                scratchIndex = 6;
                                slingSide = (byte) (tile == 63 ? 0 : 1);
                                break;
                            }
                            case 43: {
                                if (!flags[10] && transition[2] == 0) {
                                    scratchIndex = 7;
                                } else {
                                    scratchIndex = 0;
                                }
                                break;
                            }
                            case 58:
                            case 57:
                            case 59: {
                                scratchIndex = 4;
                                break;
                            }
                            case 31: {
                                if (flags[7] && (gameState == 0 || gameState == 10)) {
                                    allowEvent = false;
                                    scratchIndex = 0;
                                } else {
                                    allowEvent = true;
                                    scratchIndex = 5;
                                }
                                break;
                            }
                            case 50: {
                                flags[85] = false;
                                break;
                            }
                        }
                        // queue the tile event; bit 0x1000 marks a repeat of the last tile
                        if (allowEvent && commandCount < 16) {
                            // For example, ball 1 on tile 57 queues 0x0139, and touching 57
                            // again queues 0x1139. Once 16 events are queued, further events are
                            // dropped.
                            if (ballTileTouched[ballIndex] != tile) {
                                (ballTileTouched)[ballIndex] = (char) tile;
                                (commandQueue)[commandCount++] = (short) ((ballIndex << 8) | (char) tile);
                            } else {
                                (commandQueue)[commandCount++] = (short) (0x1000 | (ballIndex << 8) | (char) tile);
                            }
                        }
                        // Returns before the ballAnim reset below, so only tiles below 8 and
                        // tiles 8-11 reach that reset.
                        return scratchIndex;
                    } else {
                        ballDrawLayer[ballIndex] = 1;
                        ballLayer[ballIndex] = 3;
                    }
                }
                if (gameState != 1 && tile != 21 && flags[81]) {
                    ballAnim.setSequence(0);
                    flags[81] = false;
                }
            }
        }
        return 0;
    }

    // sums a push-away vector from the blocking tiles in the 5x5 area around the tile
    private static void computeSteering(int tileLayer, int tx, int ty) {
        // buf holds the 5x5 neighbourhood row by row, so buf[12 + dx + dy*5] is the tile at offset
        // (dx,dy) and index 12 is the centre.
        byte[] buf = new byte[25];
        for (int row = 0; row < 5; row++) {
            readTileRow(tileLayer, (ty - 2) + row,
                    tx - 2,
                    tx + 2 + 1,
                    buf,
                    row * 5);
        }
        steerX = 0;
        steerY = 0;
        for (int dy = -2; dy < 3; dy++) {
            for (int dx = -2; dx < 3; dx++) {
                // The centre is skipped. Walls, the pickup tiles and tile 28 all count as
                // blocking, and flags[67] decides whether the wall pair comes from leftFlipperWallTile/rightFlipperWallTile or
                // the literal values 5 and 2.
                if ((dx != 0 || dy != 0)
                        && (buf[12 + dx + (dy * 5)] == 1 ||
                        (!flags[67]
                                && buf[12 + dx + (dy * 5)] == leftFlipperWallTile) ||
                        (!flags[67]
                                && buf[12 + dx + (dy * 5)] == rightFlipperWallTile) ||
                        (flags[67]
                                && (buf[12 + dx + (dy * 5)] == 5 || buf[12 + dx + (dy * 5)] == 2)) ||
                        buf[12 + dx + (dy * 5)] == 57 ||
                        buf[12 + dx + (dy * 5)] == 58 ||
                        buf[12 + dx + (dy * 5)] == 59 ||
                        buf[12 + dx + (dy * 5)] == 31 ||
                        buf[12 + dx + (dy * 5)] == 63 ||
                        buf[12 + dx + (dy * 5)] == 30 ||
                        buf[12 + dx + (dy * 5)] == 28 ||
                        buf[12 + dx + (dy * 5)] == 43)) {
                    // Nearer tiles push harder, with weight 5 minus the Manhattan distance. For
                    // example, one blocking tile at (1,0) gives steerX -4 and steerY 0, while one
                    // at (2,-2) gives steerX -1 and steerY +1.
                    int pushWeight = 5 - (Math.abs(dx) + Math.abs(dy));
                    steerX += -pushWeight * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                    steerY += -pushWeight * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                }
            }
        }
    }

    /*
     * Game canvas that keeps nearly all of its state in static fields shared by static helpers, so
     * every helper reads and writes the same arrays and sprites. A level is loaded one piece at a
     * time: loadStage is called with stage 0, 1, 2 and onward, each call reading one chunk of a pak
     * stream into the static tables and drawing a progress bar, until a stage past 11 returns 1.
     * unloadLevel drops those same tables. drawScene walks the layers, drawing the board, the layer and
     * the diverter toy and balls, all offset by cameraX and cameraY. readTileRow decodes run-length rows from the tables
     * that stage 4 fills, and nudge pushes every active ball. The shared graphics field must
     * be set before any drawing helper runs.
     */

// Loads one step of the level resources and draws the progress bar; returns 1 when all steps are done.
private static int loadStage(int stage)
{
    // Computed once per call. Stages 4 and 9 check it, so that a load with nextStateArg 84 keeps the
    // record tables and sprites already in memory.
    int nextIs84 = nextStateArg == 84 ? 1 : 0;
    switch(stage)
    {
    case 0:
        // A negative result aborts the load with -1. Stages 2 and 10 ignore the result of
        // loadImageFromPak.
        if(loadImageFromPak("/SPRITE.pak", 0, 0, 0) < 0)
            return -1;
        loadSounds();
        loadMathTables();
        break;

    case 1:
        if(loadImageFromPak("/SPRITE.pak", 1, 1, 0) < 0)
            return -1;
        loadAnimation(10, 0);
        tableCells.useTables(10);
        tableCells.baseImage = 1;
        break;

    case 2: // '\002'
        loadImageFromPak("/SPRITE.pak", 2, 2, 0);
        break;

    case 3: // '\003'
        openResource("/SPRITE.pak");
        selectEntry(4);
        try
        {
            // The layout is one byte of group count, then for each group one byte of cell count,
            // then for each cell a length byte followed by that many bytes.
            objectCount = (byte)resourceStream.read() & 0xff;
            groupFrames = new byte[objectCount][][];
            for(scratchCellX = 0; scratchCellX < objectCount; scratchCellX++)
            {
                int groupFrameCount = (byte)resourceStream.read() & 0xff;
                groupFrames[scratchCellX] = new byte[groupFrameCount][];
                for(scratchCel = 0; scratchCel < groupFrameCount; scratchCel++)
                {
                    int frameCellCount = (byte)resourceStream.read() & 0xff;
                    if(frameCellCount != 0)
                    {
                        groupFrames[scratchCellX][scratchCel] = new byte[frameCellCount];
                        for(scratchByteIdx = 0; scratchByteIdx < frameCellCount; scratchByteIdx++)
                            groupFrames[scratchCellX][scratchCel][scratchByteIdx] = (byte)resourceStream.read();

                    } else
                    {
                        groupFrames[scratchCellX][scratchCel] = null;
                    }
                }

            }

        }
        catch(Exception _ex)
        {
		}
        // All three per-group arrays take their length from objectCount, even when the read loop
        // above was cut short by an exception.
        groupActive = new boolean[objectCount];
        groupQueued = new boolean[objectCount];
        groupFrame = new byte[objectCount];
        closeResource();
        System.gc();
        break;

    case 4: // '\004'
        try
        {
            openResource("/ANIM.pak");
            selectEntry(1);
            // Little-endian 16-bit value, low byte first. For example, bytes 5 and 1 give 5 + 256
            // = 261 records.
            mapLayerCount = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
            // When nextStateArg is 84, only the count is read and the existing tables stay as they
            // are.
            if(nextIs84 == 0)
            {
                if(mapWidths != null)
                    mapWidths = null;
                mapWidths = new int[mapLayerCount];
                if(lineEnds != null)
                    lineEnds = null;
                lineEnds = new int[mapLayerCount];
                if(originX != null)
                    originX = null;
                originX = new int[mapLayerCount];
                if(originY != null)
                    originY = null;
                originY = new int[mapLayerCount];
                if(mapTileOffsets != null)
                    mapTileOffsets = (int[][])null;
                mapTileOffsets = new int[mapLayerCount][];
                if(mapRuns != null)
                    mapRuns = (byte[][])null;
                mapRuns = new byte[mapLayerCount][];
                for(int tileLayer = 0; tileLayer < mapLayerCount; tileLayer++)
                {
                    // The short cast makes the origins signed, so bytes 0xFF 0xFF give -1. The
                    // four other fields stay unsigned, from 0 to 65535.
                    short signedWord = (short) ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8));
                    originX[tileLayer] = signedWord;
                    signedWord = (short) ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8));
                    originY[tileLayer] = signedWord;
                    mapWidths[tileLayer] = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
                    lineEnds[tileLayer] = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
                    // Each record holds originX, originY, mapWidths and lineEnds, then the
                    // mapTileOffsets length and the mapRuns byte count, then the map entries at two
                    // bytes each, then the data bytes.
                    int tileCount = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
                    int runByteCount = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
                    if(mapTileOffsets[tileLayer] != null)
                        mapTileOffsets[tileLayer] = null;
                    mapTileOffsets[tileLayer] = new int[tileCount];
                    for(int tileIdx = 0; tileIdx < tileCount; tileIdx++)
                    {
                        int tileOffset = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
                        mapTileOffsets[tileLayer][tileIdx] = tileOffset;
                    }

                    if(mapRuns[tileLayer] != null)
                        mapRuns[tileLayer] = null;
                    mapRuns[tileLayer] = new byte[runByteCount];
                    if(readCancellable(mapRuns[tileLayer], 0, runByteCount, true) < 0)
                        return -1;
                }

            }
            closeResource();
        }
        catch(Exception _ex)
        {
            // Unlike stage 3, any exception here fails the whole load.
            return -1;
        }
        break;

    case 5:
        loadAnimation(1, 2);
        loadAnimation(8, 10);
        loadAnimation(9, 11);
        break;

    case 6: // '\006'
        ballAnim.useTables(8);
        ballAnim.baseImage = 17;
        ballAnim.setSequence(0);
        diverterSprite.useTables(1);
        diverterSprite.baseImage = 2;
        if(flipperState != null)
            flipperState = null;
        flipperState = new int[2];
        break;

    case 7: // '\007'
    {
    	if(mapLayer1 != null)
    	    mapLayer1 = null;
    	mapLayer1 = new byte[3];
    	if(mapLayer2 != null)
    	    mapLayer2 = null;
    	mapLayer2 = new byte[3];
    	if(mapFlags != null)
    	    mapFlags = null;
    	mapFlags = new byte[3];
    	if(mapMask != null)
    	    mapMask = null;
    	mapMask = new byte[3];
        break;
    }

    case 8: // '\b'
    {
	    worldSprites[0] = -1;
    	worldSprites[1] = -1;
        break;
    }

    case 9: // '\t'
    {
    	if(nextIs84 == 0)
    		loadTexts(1);
        break;
    }

    case 10: // '\n'
    {
	    loadImageFromPak("/SPRITE.pak", 17, 11, 0);
    	loadedSprite = 0;
	    loadImageFromPak("/SPRITE.pak", 18, 12, 0);
        break;
    }

    case 11: // '\013'
    {
    	bonusSprite.useTables(9);
    	bonusSprite.baseImage = 18;
        break;
    }

    // Any stage past 11 ends the load. It frees images 13 and 14, which every earlier stage drew,
    // and returns 1 without drawing.
    default:
        clearImage(13);
        clearImage(14);
        System.gc();
        return 1;
    }
    graphics.setColor(0x86bd15);
    // The bar width is stage/11 in 1024ths, scaled to 153 pixels. Stage 5 gives 1024*5/11 = 465,
    // then 465*153/1024 = 69 pixels; stage 11 gives the full 153.
    graphics.fillRect(0, 178, (0x400 * stage / 11) * 153 / 1024, 2);
    resetClip();
    // Anchor 24 is Graphics.RIGHT | TOP, so the given points are the top-right corners of the
    // images.
    graphics.drawImage(images[13], 176, 55, 24);
    graphics.drawImage(images[14], 171, 141, 24);
    System.gc();
    return 0;
}

private static void unloadLevel()
{
    int j;
    // The stream is closed first, since a load that failed may have left it open.
    closeResource();
    clearImage(0);
    clearImage(1);
    clearImage(2);
    clearImage(18);
    clearImage(17);
    mapWidths = null;
    lineEnds = null;
    originX = null;
    originY = null;
    // mapRuns is cleared only inside this check, because stage 4 always allocates it together
    // with mapTileOffsets.
    if(mapTileOffsets != null)
    {
        for(j = 0; j < mapTileOffsets.length; j++)
            mapTileOffsets[j] = null;

        mapTileOffsets = (int[][])null;
        for(j = 0; j < mapRuns.length; j++)
            mapRuns[j] = null;

        mapRuns = (byte[][])null;
    }
    unloadAnimation(1);
    unloadAnimation(8);
    unloadAnimation(9);
    unloadAnimation(10);
    flipperState = null;
    if(groupFrames != null)
    {
        for(int groupIdx = 0; groupIdx < groupFrames.length; groupIdx++)
        {
            for(int frameIdx = 0; frameIdx < groupFrames[groupIdx].length; frameIdx++)
                groupFrames[groupIdx][frameIdx] = null;

            groupFrames[groupIdx] = (byte[][])null;
        }

        groupFrames = (byte[][][])null;
    }
    // objectCount returns to 0 and rankMode to its starting value of 1.
    j = 0;
    objectCount = j;
    groupActive = null;
    groupQueued = null;
    groupFrame = null;
    rankMode = 1;
    System.gc();
}


private static void drawBoardLayer(int paintLayer)
{
    resetClip();
    // Layer 0 draws only image 0, with a top-left anchor (20). Throughout this code, screen x is
    // world x - cameraX + 1 and screen y is world y - cameraY + 29.
    if(paintLayer == 0)
    {
        graphics.drawImage(images[0 + paintLayer], 0 - cameraX + 0 + 1, 0 - cameraY + 27 + 2, 20);
        return;
    }
    // Only balls on ballDrawLayer 0 are handled on the other layers.
    for(int ballIndex = 0; ballIndex < ballsInPlay; ballIndex++)
    {
        if(ballDrawLayer[ballIndex] != 0)
            continue;
        resetClip();
        // Positions carry 6 fraction bits, and adding 32 before the shift rounds to the nearest
        // pixel: 95 gives 1 and 100 gives 2. Subtracting 7 centres the 14-pixel box.
        int boxX = ((ballX[ballIndex] + 32 >> 6) - cameraX + 0 + 1) - 7;
        int boxY = ((ballY[ballIndex] + 32 >> 6) - cameraY + 27 + 2) - 7;
        int boxH = 14;
        // The box is cut off at screen y 27, and a ball whose box lies wholly above that line
        // is skipped.
        if(boxY < 27)
        {
            boxH -= 27 - boxY;
            if(boxH < 0)
                continue;
            boxY = 27;
        }
        graphics.clipRect(boxX, boxY, 14, boxH);
        // The grid cells are 58 wide and 73 tall. For pixel x 130, the column is 2; |174-130| = 44
        // is more than |116-130| = 14, so the nearest line is column 2 and flags[102] becomes
        // false.
        cellCol = (ballX[ballIndex] + 32 >> 6) / 58;
        cellRow = (ballY[ballIndex] + 32 >> 6) / 73;
        // nearest grid column and row to the position
        int nearCol;
        if(Math.abs((cellCol + 1) * 58 - (ballX[ballIndex] + 32 >> 6)) <= Math.abs(cellCol * 58 - (ballX[ballIndex] + 32 >> 6)))
        {
            flags[102] = true;
            nearCol = cellCol + 1;
        } else
        {
            flags[102] = false;
            nearCol = cellCol;
        }
        gridLineX = nearCol * 58;
        // Both results are thrown away; the same distances are computed again in the test below.
        Math.abs((cellRow + 1) * 73 - (ballY[ballIndex] + 32 >> 6));
        Math.abs(cellRow * 73 - (ballY[ballIndex] + 32 >> 6));
        int nearRow;
        if(Math.abs((cellRow + 1) * 73 - (ballY[ballIndex] + 32 >> 6)) <= Math.abs(cellRow * 73 - (ballY[ballIndex] + 32 >> 6)))
        {
            flags[103] = true;
            nearRow = cellRow + 1;
        } else
        {
            flags[103] = false;
            nearRow = cellRow;
        }
        gridLineY = nearRow * 73;
        // nearVerticalLine is true when the ball is within boxH/2 pixels of the nearest vertical grid line,
        // and nearHorizontalLine the same for the nearest horizontal line.
        boolean nearVerticalLine = ballX[ballIndex] + 32 >> 6 >= gridLineX - boxH / 2 && ballX[ballIndex] + 32 >> 6 <= gridLineX + boxH / 2;
        boolean nearHorizontalLine = ballY[ballIndex] + 32 >> 6 >= gridLineY - boxH / 2 && ballY[ballIndex] + 32 >> 6 <= gridLineY + boxH / 2;
        // The animation index is row*3 + column, for three columns (0 to 2) and four rows (0 to
        // 3). Near a line, the neighbouring cell on that side is drawn first, inside the clip box.
        if(nearVerticalLine && nearHorizontalLine)
        {
            if(flags[102] && cellCol < 2)
            {
                tableCells.setSequence(0 + cellRow * 3 + cellCol + 1);
                tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
            } else
            if(!flags[102] && cellCol > 0)
            {
                tableCells.setSequence(0 + cellRow * 3 + cellCol - 1);
                tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
            }
            if(flags[103] && cellRow < 3)
            {
                tableCells.setSequence(0 + (cellRow + 1) * 3 + cellCol);
                tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
            } else
            if(!flags[103] && cellRow > 0)
            {
                tableCells.setSequence(0 + (cellRow - 1) * 3 + cellCol);
                tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
            }
        } else
        if(nearVerticalLine)
        {
            if(flags[102] && cellCol < 2)
            {
                tableCells.setSequence(0 + cellRow * 3 + cellCol + 1);
                tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
            } else
            if(!flags[102] && cellCol > 0)
            {
                tableCells.setSequence(0 + cellRow * 3 + cellCol - 1);
                tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
            }
        } else
        if(nearHorizontalLine)
        {
            if(flags[103] && cellRow < 3)
            {
                tableCells.setSequence(0 + (cellRow + 1) * 3 + cellCol);
                tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
            } else
            if(!flags[103] && cellRow > 0)
            {
                tableCells.setSequence(0 + (cellRow - 1) * 3 + cellCol);
                tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
            }
        }
        // The ball's own cell is always drawn last, on top of any neighbour.
        tableCells.setSequence(0 + cellRow * 3 + cellCol);
        tableCells.drawAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + 1, true);
    }

}

// Fills one row of the output buffer from the run-length data of a tile layer; rows from 295 on are zeroed.
private static void readTileRow(int tileLayer, int rowY, int fromX, int toX, byte outBuf[], int outStart)
{
    // The zeroed count is clamped so that outStart plus the count stays below the array length. A
    // negative outStart writes nothing.
    if(rowY >= 295)
    {
        if(outStart < 0)
            return;
        if(outStart + (toX - fromX) >= outBuf.length)
            toX = (outBuf.length - 1 - outStart) + fromX;
        for(int zeroIdx = 0; zeroIdx < toX - fromX; zeroIdx++)
            outBuf[outStart + zeroIdx] = 0;

        return;
    }
    // The coordinates become local to record tileLayer. A start or row that falls before the origin is
    // clamped to 0.
    int localFromX = fromX - originX[tileLayer];
    if(localFromX < 0)
        localFromX = 0;
    int localToX = toX - originX[tileLayer];
    int localRow = rowY - originY[tileLayer];
    if(localRow < 0)
        localRow = 0;
    // The data is stored in tiles 16 pixels wide. localX starts at the left edge of the tile, so
    // pixels before localFromX are counted through the runs but not written.
    int tileCol = localFromX / 16;
    int localX = tileCol * 16;
    // Each row has mapWidths/16 + 1 tile entries. With mapWidths 40, that is 3 per row, so row
    // 2, tile 1 is entry 7. A tile's first byte is its run count, and runs follow as pairs of
    // length-1 and value.
    byte runCount = mapRuns[tileLayer][mapTileOffsets[tileLayer][localRow * (mapWidths[tileLayer] / 16 + 1) + tileCol]];
    byte runIdx = 0;
    // Adding 1 to the stored length means a stored 0 is a one-pixel run.
    int runLeft = mapRuns[tileLayer][mapTileOffsets[tileLayer][localRow * (mapWidths[tileLayer] / 16 + 1) + tileCol] + 0 + 1] + 1;
    byte runData[] = mapRuns[tileLayer];
    int runBase = mapTileOffsets[tileLayer][localRow * (mapWidths[tileLayer] / 16 + 1) + tileCol];
    int runOffset = 0;
    runs:
    while(true)
    {
        byte value = runData[runBase + runOffset + 1 + 1];
        while(localX < localToX)
        {
            if(localX >= localFromX)
            {
                // The output index is clamped to the array, so positions out of range land on the
                // first or last byte instead of throwing.
                int outIdx = (localX - localFromX) + outStart;
                if(outIdx < 0)
                    outIdx = 0;
                else
                if(outIdx >= outBuf.length)
                    outIdx = outBuf.length - 1;
                outBuf[outIdx] = value;
            }
            localX++;
            if(--runLeft == 0)
            {
                // Once every run of a tile is used, decoding moves to the first run of the next
                // tile column.
                if(++runIdx >= runCount)
                {
                    tileCol++;
                    runCount = mapRuns[tileLayer][mapTileOffsets[tileLayer][localRow * (mapWidths[tileLayer] / 16 + 1) + tileCol]];
                    runIdx = 0;
                }
                runLeft = mapRuns[tileLayer][mapTileOffsets[tileLayer][localRow * (mapWidths[tileLayer] / 16 + 1) + tileCol] + 2 * runIdx + 1] + 1;
                runData = mapRuns[tileLayer];
                runBase = mapTileOffsets[tileLayer][localRow * (mapWidths[tileLayer] / 16 + 1) + tileCol];
                runOffset = 2 * runIdx;
                // Restarts the outer loop so that value is read again for the new run. The method
                // returns once localX reaches localToX.
                continue runs;
            }
        }
        return;
    }
}

private static void drawDiverterAndBall(int ballIndex)
{
    // Passing false means the ball is drawn together with the diverter toy.
    drawDiverter(ballIndex, false);
}

private static void drawDiverter(int ballIndex, boolean hideBall)
{
    // shownDiverterAnim holds the last diverterAnim applied, so the animation changes only when diverterAnim does.
    // Levels 0 to 3 map to 121 + level, and level 4 also maps to 124.
    if(diverterAnim != shownDiverterAnim)
    {
        diverterSprite.setSequence(diverterAnim != 4 ? 121 + diverterAnim : 124);
        shownDiverterAnim = diverterAnim;
    }
    // Level 1 plays once, then falls back to level 0.
    if(diverterAnim == 1 && diverterSprite.bAnimFinished)
    {
        diverterSprite.setSequence(121);
        diverterAnim = 0;
        shownDiverterAnim = 0;
    }
    // Level 4 replays animation 124 once for each count left in diverterRepeats, then switches to level
    // 2 and animation 123.
    if(diverterAnim == 4 && diverterSprite.bAnimFinished)
        if(diverterRepeats > 0)
        {
            diverterSprite.setSequence(124);
            diverterRepeats--;
        } else
        {
            diverterAnim = 2;
            diverterSprite.setSequence(123);
        }
    if(diverterSprite.sequence < 121)
        diverterSprite.setSequence(121);
    // A zero ballSpeed for this ball holds ballAnim on frame 0.
    if(ballSpeed[ballIndex] == 0)
        ballAnim.setSubCell(0);
    resetClip();
    // At levels 0 and 1 the diverter toy is drawn first and the ball on top; at other levels the order
    // is reversed. A true hideBall leaves out the ball.
    if(diverterAnim <= 1)
    {
        diverterSprite.paintAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2);
        if(hideBall)
            return;
        ballAnim.paintAt((ballX[ballIndex] + 32 >> 6) - cameraX + 0 + 1, (ballY[ballIndex] + 32 >> 6) - cameraY + 27 + 2);
    } else
    {
        if(!hideBall)
            ballAnim.paintAt((ballX[ballIndex] + 32 >> 6) - cameraX + 0 + 1, (ballY[ballIndex] + 32 >> 6) - cameraY + 27 + 2);
        diverterSprite.paintAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2);
    }
}


private static void drawScene(boolean showBalls)
{
    // While flags[46] is set and flags[47] clear, the play area is filled black and drawBoardLayer is
    // skipped on every layer.
    if(flags[46] && !flags[47])
    {
        graphics.setColor(0);
        graphics.fillRect(0, 27, 176, 188);
    }
    if(ballsInPlay == 0 || state != 49)
        updateAnimation();
    for(int paintLayer = 0; paintLayer < layerCount; paintLayer++)
    {
        // scratchCellX is plungerCharge as a fraction of 1000 in 256ths; plungerCharge 500 gives 128. After easing, launchSpeed
        // scales that fraction to at most 0x9600, and scratchCellX to a vertical offset of 0 to 14 inside
        // a 10x10 clip.
        if(state != 82 && paintLayer == 1)
        {
            scratchCellX = (plungerCharge << 8) / 1000;
            scratchCellX = easeOut(scratchCellX, 8);
            launchSpeed = 0x9600 * scratchCellX >> 8;
            scratchCellX = 14 * scratchCellX >> 8;
            graphics.clipRect(164 - cameraX + 0 + 1, 283 - cameraY + 27 + 2, 10, 10);
            spriteDigits.playFrame(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2 + scratchCellX, 1, 2, 8, 0);
        }
        if(!flags[46] || flags[47])
        {
            drawBoardLayer(paintLayer);
            // Clearing flags[47] here lets only the first layer drawn with flags[46] set call
            // drawBoardLayer.
            flags[47] = false;
        }
        resetClip();
        drawLayer(paintLayer);
        // With no balls in play, layer 0 draws only the diverter toy, without the ball. Otherwise
        // each ball is drawn on the layer whose index matches its ballDrawLayer.
        if(ballsInPlay == 0 && paintLayer == 0)
        {
            drawDiverter(0, true);
        } else
        {
            for(int ballIndex = 0; ballIndex < ballsInPlay; ballIndex++)
                if(ballDrawLayer[ballIndex] == paintLayer)
                {
                    if(showBalls)
                        drawDiverterAndBall(ballIndex);
                    else
                        drawDiverter(ballIndex, true);
                }

        }
    }

    // boxCursor is drawn only until its animation finishes.
    if(!boxCursor.bAnimFinished)
        boxCursor.paintAt(89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2);
}



private static void projectOntoFlipper(int flipperIdx, int ballIndex)
{
    // flipperIdx picks the start of the segment from flipperPivots. The end lies 32 times cosine and sine
    // of a fixed angle away, with angle 22 for flipperIdx 0 and 106 for other values.
    int pivotX = flipperPivots[flipperIdx * 2 + 0];
    int pivotY = flipperPivots[flipperIdx * 2 + 1];
    int flipperAngle = flipperIdx != 0 ? 106 : 22;
    int tipX = pivotX + 32 * cosOf(flipperAngle);
    int tipY = pivotY + 32 * sinOf(flipperAngle);
    projectPoint(ballX[ballIndex], ballY[ballIndex], pivotX, pivotY, tipX, tipY, flipperIdx);
    ballSegment[ballIndex] = (byte)launchPower;
    ballSegmentSide[ballIndex] = (byte)flipperIdx;
}


// Projects a point onto a segment; stores the clamped 8.8 factor and the interpolated values.
private static void projectPoint(int pointX, int pointY, int segStartX, int segStartY, int segEndX, int segEndY, int flipperIdx)
{
    // Every coordinate is scaled by 4 before the products, and each product is shifted right by 8,
    // which keeps the results in 8.8 fixed point.
    segStartX <<= 2;
    segStartY <<= 2;
    segEndX <<= 2;
    segEndY <<= 2;
    pointX <<= 2;
    pointY <<= 2;
    int segDir[] = {
        segEndX - segStartX, segEndY - segStartY
    };
    int pointToStart[] = {
        segStartX - pointX, segStartY - pointY
    };
    // This is t = -(d·w)/(d·d) in 256ths, the position of the nearest point along the segment. For
    // a segment from (0,0) to (100,0) and a point at x 50: d·w>>8 = -313, d·d>>8 = 625, and
    // 80128/625 gives t = 128, the halfway point.
    int segT = (-((segDir[0] * pointToStart[0] >> 8) + (segDir[1] * pointToStart[1] >> 8)) << 8) / ((segDir[0] * segDir[0] >> 8) + (segDir[1] * segDir[1] >> 8));
    if(segT > 256)
        segT = 256;
    if(segT < 0)
        segT = 0;
    launchPower = segT;
    // After clamping, the anchor and colours update only while t is below 256, so a point at or
    // past the end keeps the previous values.
    if(segT >= 0 && segT < 256)
    {
        // launchX and launchY stay in the coordinate space scaled by 4.
        launchX = segStartX + (segT * segDir[0] >> 8);
        launchY = segStartY + (segT * segDir[1] >> 8);
        // The pair for row flipperIdx and the pair three rows later are each interpolated by t, so t = 128
        // gives the midpoint of each pair.
        int angleAtPivot = shotAngles[flipperIdx * 2 + 0];
        int angleAtTip = shotAngles[flipperIdx * 2 + 1];
        int targetAtPivot = shotAngles[(flipperIdx + 3) * 2 + 0];
        int targetAtTip = shotAngles[(flipperIdx + 3) * 2 + 1];
        launchAngle = angleAtPivot + ((angleAtTip - angleAtPivot) * segT >> 8);
        launchAngleTarget = targetAtPivot + ((targetAtTip - targetAtPivot) * segT >> 8);
    }
}

private static void nudge(int nudgeSide)
{
    int shakeAmpX;
    int shakeAmpY;
    int shakeTime;
    int shakeSide;
    // All three branches use the same shake values and pass the direction through as the last
    // argument.
    if(nudgeSide == -1)
    {
        shakeAmpX = 10;
        shakeAmpY = 1;
        shakeTime = 100;
        shakeSide = -1;
    } else
    if(nudgeSide == 1)
    {
        shakeAmpX = 10;
        shakeAmpY = 1;
        shakeTime = 100;
        shakeSide = 1;
    } else
    {
        shakeAmpX = 10;
        shakeAmpY = 1;
        shakeTime = 100;
        shakeSide = 0;
    }
    startShake(shakeAmpX, shakeAmpY, shakeTime, shakeSide);
    vibrate(200);
    // When flags[67] is set, the shake and speed still happen, but the push and the combo count
    // are skipped.
    if(flags[67])
        return;
    if(nudgeSide == -1)
    {
        for(int ballIndex = 0; ballIndex < ballsInPlay; ballIndex++)
        {
            // Each ball gets 5120 taken off ballVelocityY, and ballVelocityX changes by 2560 toward the
            // side given by nudgeSide, before updateSpeed runs.
            ballVelocityY[ballIndex] -= 5120;
            ballVelocityX[ballIndex] -= 2560;
            updateSpeed(ballIndex);
        }
    } else
    if(nudgeSide == 1)
    {
        for(int ballIndex = 0; ballIndex < ballsInPlay; ballIndex++)
        {
            ballVelocityY[ballIndex] -= 5120;
            ballVelocityX[ballIndex] += 2560;
            updateSpeed(ballIndex);
        }
    } else
    {
        for(int ballIndex = 0; ballIndex < ballsInPlay; ballIndex++)
        {
            ballVelocityY[ballIndex] -= 5120;
            updateSpeed(ballIndex);
        }
    }
    tiltTimer = 0L;
    // The second push sets flags[104] and the third sets flags[105]; later pushes set neither.
    tiltCount++;
    if(tiltCount == 2)
        flags[104] = true;
    if(tiltCount == 3)
        flags[105] = true;
}

    /*
     * A canvas keeps all game state in static fields and works on it through a few subsystems. There
     * is a queue of up to four moving entries stored in parallel arrays, and a board of 116 cells
     * whose state and flag bytes decide what drawLayer paints. Animated groups mark board cells
     * through per-frame cell tables. A camera follows the queued entries and adds timed shake, and
     * helpers load a string table from a pak resource and zero one slot of a saved record. Per frame,
     * updateAnimation and updateCamera must run before drawLayer, because drawLayer reads the 0x20
     * cell bit and the cameraX/cameraY offsets they set.
     */

  /**
   * Appends to the parallel arrays and silently drops the entry when four are already queued.
   * updateVelocity runs before ballsInPlay is incremented, so it receives the new entry's index.
   * ballVelocityX and ballVelocityY are not written here.
   */
  private static void appendBall( int paintLayer, int tileLayer, int x, int y, int initSpeed, int initAngle )
  {
    if ( ballsInPlay >= 4 ) return;
    ballDrawLayer[ballsInPlay] = paintLayer;
    ballLayer[ballsInPlay] = tileLayer;
    ballX[ballsInPlay] = x;
    ballY[ballsInPlay] = y;
    PinballCanvas.ballSpeed[ballsInPlay] = initSpeed;
    PinballCanvas.ballAngle[ballsInPlay] = initAngle;
    updateVelocity( ballsInPlay );
    ++ballsInPlay;
  }

  /**
   * Skips the mark only when the same index was the most recent one, so non-adjacent repeats are
   * recorded twice. The array holds four marks between calls to removeMarkedBalls.
   */
  private static void markBallForRemoval(int index)
  {
    if ((removalCount > 0) && (removalSlots[(removalCount - 1)] == index))
      return;
    removalSlots[(removalCount++)] = index;
  }

  // Removes every slot marked dirty by moving the last active entry into its place
  private static void removeMarkedBalls()
  {
    // Marks are handled in the order given, and each one shrinks ballsInPlay. A dirty slot at or
    // past the current last index is simply dropped. Example: with ballsInPlay 3 and marks [0],
    // entry 2 is copied into slot 0 and ballsInPlay becomes 2.
    for (int index = 0; index < removalCount; index++)
      {
        if ((removalSlots[index] < ballsInPlay - 1))
          {
            int slot = removalSlots[index];
            ballDrawLayer[slot] = ballDrawLayer[(ballsInPlay - 1)];
            ballLayer[slot] = ballLayer[(ballsInPlay - 1)];
            ballX[slot] = ballX[(ballsInPlay - 1)];
            ballY[slot] = ballY[(ballsInPlay - 1)];
            ballSpeed[slot] = ballSpeed[(ballsInPlay - 1)];
            ballAngle[slot] = ballAngle[(ballsInPlay - 1)];
            ballVelocityX[slot] = ballVelocityX[(ballsInPlay - 1)];
            ballVelocityY[slot] = ballVelocityY[(ballsInPlay - 1)];
          }
        --ballsInPlay;
      }
    removalCount = 0;
  }

  /**
   * Steps through the code sequence neighborOffsets[type][blockIndex]. When blockIndex is -1, out
   * of range, or its sequence is used up, a random sequence is chosen, the offset restarts at 0
   * and the call repeats. Code 0 does nothing, code 1 claims a slot in plusSlots, and any other
   * code claims one in minusSlots.
   */
  private void fillSlot(int type)
  {
    if ((this.blockIndex == -1) || (this.blockIndex >= neighborOffsets[type].length) || (this.blockOffset >= neighborOffsets[type][this.blockIndex].length))
      {
        this.blockIndex = randomRange(0, neighborOffsets[ type ].length);
        this.blockOffset = 0;
        fillSlot(type);
        return;
      }
    int code = neighborOffsets[type][this.blockIndex][this.blockOffset];
    this.blockOffset += 1;
    if (code == 0) return;
    int[] flags = null;
    if (code == 1)
      flags = this.plusSlots;
    else
      flags = this.minusSlots;
    int slot;
    for (slot = 0; (( slot < flags.length ) && ( flags[slot] >= 0 ) ); slot++);

    if (slot < flags.length)
      flags[slot] = 0;
  }

  /**
   * These helpers only set the state that drawLayer later steps through: 8 and 3 each draw once
   * before state 4 hides the cell, 5 and 9 draw with skipped frames in between, 1 draws every
   * frame, and 2 blinks.
   */
  private static void setStateThree( int cell )
  {
    objectStates[cell] = 3;
  }
  private static void setStateEight( int cell )
  {
    objectStates[cell] = 8;
  }
  private static void setStateFive( int cell )
  {
    objectStates[cell] = 5;
  }
  private static void setStateNine( int cell )
  {
    objectStates[cell] = 9;
  }
  private static void setStateOne( int cell )
  {
    objectStates[cell] = 1;
  }

  private static void setStateTwo( int cell, int blinkTicks )
  {
    objectStates[cell] = 2;
    objectValues[cell] = (byte) blinkTicks;
  }

  private static void setStateFour( int cell ) {
    objectStates[cell] = 4;
  }

  /**
   * The low three bits equal to 7 mean the cell is already special, so the effect is added only
   * once. drawLayer paints state-7 cells with effectLayer and never changes that state.
   */
  private static void markSpecial(int cell) {
    if ((objectStates[cell] & 0x7) != 7) {
      effectLayer.useTables( 1);
      effectLayer.baseImage = 2;
      effectLayer.setSequence( cell);

      objectStates[cell] = 7;
    }
  }

  /**
   * Sets every cell from index 9 up to hidden state 4 with flag 64, which is the value
   * deactivateGroup writes, and stops every group. groupActive and groupFrame must hold at least
   * objectCount entries.
   */
  private static void resetCells()
  {
    for (int i = 9; i < 116; i++)
      {
        objectStates[i] = 4;
        objectFlags[i] = 64;
        objectValues[i] = 0;
      }
    for (int i = 0; i < objectCount; i++)
      {
        groupActive[i] = false;
        groupFrame[i] = 0;
      }
  }

  /**
   * Does nothing if the group is already running. Writing 128 sets bit 0x80 on every cell in any
   * of the group's frames, which makes drawLayer use the group branch for those cells.
   */
  private static void activateGroup(int group)
  {
    if (!groupActive[group])
      {
        groupActive[group] = true;
        groupFrame[group] = 0;
        fillGroupCells(group, 128);
      }
  }

  /**
   * Frames advance at most once per 100 ms bucket of currentTime, however often this runs.
   * Example: times 1234 and 1299 both fall in step 12, so only the first call can advance, and
   * 1300 advances again.
   */
  private static void updateAnimation()
  {
    groupTime += (long) elapsed;
    long timeStep = currentTime / 100L;
    int shouldAdvanceFrame = 0;
    if (timeStep != groupTick)
      {
        shouldAdvanceFrame = 1;
        groupTick = timeStep;
      }
    // Keeps bits 0xC0 and clears 0x20, so only cells in the current frame of an active group end
    // up drawable.
    for (outerIndex = 0; outerIndex < 81; outerIndex++)
      objectFlags[outerIndex] = (byte) (objectFlags[outerIndex] & 0xC0);
    for (int groupIndex = 0; groupIndex < objectCount; groupIndex++) if (groupActive[groupIndex])
      {
        int frameCount = groupFrames[ groupIndex].length;
        byte frame = groupFrame[groupIndex];
        if (groupFrames[groupIndex][frame] != null)
          {
            int cellCount = groupFrames[groupIndex][frame].length;
            for (outerIndex = 0; outerIndex < cellCount; outerIndex++)
              {
                byte cell;
                if ((cell = groupFrames[groupIndex][frame][outerIndex]) >= 0)
                  objectFlags[cell] = (byte) (objectFlags[cell] | 0x20);
              }
          }
        if (shouldAdvanceFrame != 0) {
          groupFrame[groupIndex]++;
        }
        // Wraps the frame index back to 0 after the last frame.
        if (groupFrame[groupIndex] >= frameCount)
          groupFrame[groupIndex] = 0;
      }
  }

  /**
   * Overwrites the whole flag byte rather than OR-ing into it, so any 0x20 bit is lost until the
   * next updateAnimation.
   */
  private static void fillGroupCells( int group, int value )
  {
    int frameCount = groupFrames[ group].length;
    for (outerIndex = 0; outerIndex < frameCount; outerIndex++)
      if (groupFrames[group][outerIndex] != null)
      {
        int cellCount = groupFrames[ group][ outerIndex].length;
        for (innerIndex = 0; innerIndex < cellCount; innerIndex++)
          {
            byte cell;
            if ((cell = groupFrames[ group][ outerIndex][ innerIndex]) >= 0)
              objectFlags[cell] = (byte) value;
        }
      }
  }

  /**
   * Writing 64 clears bit 0x80, so the cells fall back to state-driven drawing in drawLayer.
   */
  private static void deactivateGroup( int group )
  {
    if (groupActive[ group])
    {
      fillGroupCells( group, 64);
      groupActive[group] = false;
      groupFrame[ group] = 0;
    }
  }

  /**
   * Half 0 paints cells 1 to 63, and any other value paints cells 64 to 115. The checks run in
   * priority order: a special cell, then group-owned cells (drawn only when bit 0x20 is set), then
   * objectStates.
   */
  private static void drawLayer( int half )
  {
    long tick = currentTime / 50L;
    clipPlayArea();
    int first;
    int last;
    if (half == 0)
    {
      first = 1;
      last = 64;
    }
    else
    {
      first = 64;
      last = 116;
    }
    for (int cell = first; cell < last; cell++)
    {
      if ((objectStates[cell] & 0x7) == 7)
        effectLayer.drawAt( 89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2, true);
      else if ((objectFlags[cell] & 0x80) != 0)
      {
        if ((objectFlags[cell] & 0x20) != 0)
          spriteDigits.startFrame( 89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2, 1, 2, cell, 0, true);
      }
      else if (objectStates[cell] != 4)
      {
        // States 6 and 10 are not drawn this pass; they become 3 and 5 for the next one. Example:
        // state 9 draws, becomes 10, is skipped, becomes 5, draws, becomes 6, is skipped, becomes
        // 3, draws, and ends at 4.
        if (objectStates[cell] == 6) {
          objectStates[cell] = 3;
        } else if (objectStates[cell] == 10) {
          objectStates[cell] = 5;
        }
        else if ((objectStates[cell] == 1) || (objectStates[cell] == 8) || (objectStates[cell] == 3) || (objectStates[cell] == 5) || (objectStates[cell] == 9) || ((objectStates[cell] == 2) && (tick % (objectValues[cell] * 2) < objectValues[cell])))
        {
          spriteDigits.playFrame( 89 - cameraX + 0 + 1, 150 - cameraY + 27 + 2, 1, 2, cell, 0);
          switch (objectStates[cell])
          {
            case 8:
              objectStates[cell] = 3;
              break;
            case 3:
              objectStates[cell] = 4;
              break;
            case 5:
              objectStates[cell] = 6;
              break;
            case 9:
              objectStates[ cell] = 10;
          }

        }
      }
    }
  }

  /**
   * Always returns true.
   */
  private static boolean resetView()
  {

    cameraTargetY = 107;
    cameraSmoothY = 107;

    return true;
  }

  private static void shakeFor(int x, int y, int duration)
  {
    // Region 0 shakes in both directions on both axes.
    startShake(x, y, duration, 0);
  }

  /**
   * x and y are amplitudes, kept in shakeX and shakeY, and region selects horizontal direction: 0
   * means both ways, 1 means positive only, -1 means negative only. With any other region, cameraX
   * and cameraY keep their previous values until the shake ends.
   */
  private static void startShake( int x, int y, int duration, int region)
  {
    shakeEnd = now + duration;
    shakeX = x;
    shakeY = y;
    shakeMode = region;
  }

  private static void updateCamera()
  {
    if (ballsInPlay > 0)
    {
      int target;
      if (ballsInPlay > 1)
      {
        // Adding 32 before shifting by 6 rounds to the nearest multiple of 64. Example: ballY 1000
        // gives 1032 >> 6 = 16. With several entries, the largest value is followed.
        target = ballY[0] + 32 >> 6;
        for (int idx = 1; idx < ballsInPlay; idx++) {
          target = Math.max(ballY[idx] + 32 >> 6 ,target);
        }
      }
      else {
        target = ballY[0] + 32 >> 6;
      }
      // The target is kept inside the window from cameraTargetY + 70 to cameraTargetY + 118. Example: with
      // cameraTargetY 50 and target 200, the upper edge is 168, so cameraTargetY moves by 32 to 82.
      int offset = 70;
      if (target > cameraTargetY + 188 - offset)
      {
        int desired = target - (cameraTargetY + 188 - offset);
        cameraTargetY += desired;
      }
      else if (target < cameraTargetY + offset)
      {
        int desired = target - (cameraTargetY + offset);
        cameraTargetY += desired;

      }
      if (cameraTargetY > 110)
      {
        cameraTargetY = 110;
      }
      else if (cameraTargetY < 2)
      {
        cameraTargetY = 2;
      }
      // The step limit is 160 * timeScale >> 12. Example: timeScale 100 gives 3, while any timeScale below 26
      // gives 0, which freezes cameraSmoothY.
      int scaledStep = 160 * timeScale;
      int maxStep = scaledStep >> 12;
      // Ease towards the target, limited to a per-frame step
      int goalY = cameraTargetY * 102 + cameraSmoothY * 154 >> 8;
      // The weights 102 and 154 sum to 256, so the goal is about 40% cameraTargetY and 60% cameraSmoothY.
      int stepY = goalY - cameraSmoothY;
      if (stepY < -maxStep)
        stepY = -maxStep;
      else if (stepY > maxStep)
      {
        stepY = maxStep;
      }
      cameraSmoothY += stepY;
    }
    // While now is before the end time set by startShake, random offsets are added.
    if (now < shakeEnd)
    {
      if (shakeMode == 0)
      {
        cameraX = 0 + randomRange(-shakeX, shakeX);
        cameraY = cameraSmoothY + randomRange(-shakeY, shakeY);
      }
      else if (shakeMode == 1)
      {
        cameraX = 0 + randomRange(0, shakeX);
        cameraY = cameraSmoothY + randomRange(-shakeY, shakeY);
      }
      else if (shakeMode == -1)
      {
        cameraX = 0 + randomRange(-shakeX, 0);
        cameraY = cameraSmoothY + randomRange(-shakeY, shakeY);
      }
    }
    else
    {
      cameraX = 0;
      cameraY = cameraSmoothY;
    }
    // cameraY is clamped to the range 0 to 106 after the shake is applied.
    if (cameraY < 0)
    {
      cameraY = 0;
    }
    if (cameraY > 106)
    {
      cameraY = 106;
    }
  }

  /**
   * The pak must be opened and seeked before reading and is always closed afterwards. The count
   * and each length are little-endian 16-bit values cast to short; example: bytes 0x03 0x00 give
   * 3. Any exception stops loading silently, so later entries stay null.
   */
  private static void loadTexts(int resourceId)
  {
    openResource( "/TEXT.pak");
    selectEntry( resourceId);
    try {
      int b1 = resourceStream.read() & 0xFF;
      int b2 = (resourceStream.read() & 0xFF) << 8;
      int count = (short)(b2 | b1);
      if (texts != null) {
        for (int i = 0; i < textCount; i++) {
          texts[ i] = null;
        }
        texts = null;
      }
      textCount = count;
      if (texts != null) {
        texts = null;
      }
      texts = new byte[textCount][];
      for (int i = 0; i < textCount; i++) {
        b1 = resourceStream.read() & 0xFF;
        b2 = (resourceStream.read() & 0xFF) << 8;
        int len = (short)(b2 | b1);
        if (texts[i] != null) {
          texts[ i] = null;
        }
        texts[i] = new byte[len];
        readData( texts[ i], 0, len);
      }
    } catch (Exception e) {}
    closeResource();
    System.gc();
  }

  // Reads a big-endian 64-bit value
  private static long readLong(byte[] data, int offset)
  {
    // The first byte is the most significant. Masking with 0xFF stops negative bytes from
    // sign-extending, and offset + 7 must lie inside data.
    long value = ((long)(data[(offset + 0)] & 0xFF)) << 56 |
            ((long)(data[(offset + 1)] & 0xFF)) << 48 |
            ((long)(data[(offset + 2)] & 0xFF)) << 40 |
            ((long)(data[(offset + 3)] & 0xFF)) << 32 |
            ((long)(data[(offset + 4)] & 0xFF)) << 24 |
            ((long)(data[(offset + 5)] & 0xFF)) << 16 |
            ((long)(data[(offset + 6)] & 0xFF)) << 8 |
            (data[(offset + 7)] & 0xFF);

    return value;
  }

  /**
   * Opens the store, creating it if needed, and edits the first record the enumeration returns;
   * with a null comparator, that order is unspecified. Any exception returns false at once, before
   * the close step.
   */
  private static boolean clearPlayerSave(int playerNumber)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("MMPinball", true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      int recordId = enumeration.nextRecordId();
      byte[] record = store.getRecord(recordId);
      // Slot data starts at offset 45, 96 bytes per slot
      int charStart = (playerNumber - 1) * 96;
      charStart += 45;
      for (int t = 0; t < 87; t++)
        record[(t + charStart)] = 0;
      // The write-back happens only when the enumeration still has another record after the first.
      if (enumeration.hasNextElement())
        store.setRecord(recordId, record, 0, record.length);
    }
    catch (Exception e)
    {
      return false;
    }
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception e)
    {
    }

    System.gc();

    return true;
  }

  /**
   * Forwards saveNow with -1 as the second argument.
   */
  private static void syncSettings( boolean saveNow )
  {
    syncStore( saveNow, -1);
  }

    /*
     * Keeps game state in static fields and moves it in and out of one 429-byte record: global
     * settings, three name and value slots, and one 96-byte progress block per player. It also builds
     * images and integer lookup tables from pak resources through openResource, selectEntry, readData and
     * closeResource, which all share the resourceStream field. Integer helpers run over those tables: wrapped
     * table sampling, a 256-step angle from a vector, a range-scaled table lookup and a bounded random
     * number. loadMathTables must succeed before any sample method runs, rng must be set before
     * randomRange, and highScores and highScoreNames must be allocated before syncStore.
     */

    // Saves (save == true) or loads the settings, the high scores and, when playerNumber != -1,
    // that player's progress; a failed load resets everything to the defaults.
    private static void syncStore(boolean save, int playerNumber) {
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
                // Starting from the stored record keeps the other players' blocks when only one
                // player is saved; a missing record yields a zeroed 429-byte buffer, which is 45
                // header bytes plus four 96-byte player blocks.
                try {
                    record = store.getRecord(1);
                } catch (Exception ex) {
                    record = new byte[429];
                }
                record[0] = (byte) volume;
                record[1] = (byte) (vibrationOn ? 1 : 0);
                record[44] = (byte) (animating ? 1 : 0);
                // Each slot is written most significant byte first, so slot 1, for example, fills
                // bytes 10 to 17.
                for (int slot = 0; slot < 3; slot++) {
                    record[2 + slot * 8] = (byte) (int) (highScores[slot] >>> 56);
                    record[2 + slot * 8 + 1] = (byte) (int) (highScores[slot] >>> 48);
                    record[2 + slot * 8 + 2] = (byte) (int) (highScores[slot] >>> 40);
                    record[2 + slot * 8 + 3] = (byte) (int) (highScores[slot] >>> 32);
                    record[2 + slot * 8 + 4] = (byte) (int) (highScores[slot] >>> 24);
                    record[2 + slot * 8 + 5] = (byte) (int) (highScores[slot] >>> 16);
                    record[2 + slot * 8 + 6] = (byte) (int) (highScores[slot] >>> 8);
                    record[2 + slot * 8 + 7] = (byte) (int) (highScores[slot] & 255L);
                }
                // Only the low byte of each char is kept, so names round-trip exactly only for
                // characters up to 255.
                for (int slot = 0; slot < 3; slot++) {
                    int base = 26 + slot * 3;
                    for (int k = 0; k < 3; k++) {
                        record[base + k] = (byte) highScoreNames[slot].charAt(k);
                    }
                }
                if (playerNumber != -1) {
                    // each player occupies a 96-byte block starting at offset 45
                    int slot = playerNumber - 1;
                    int base = slot * 96;
                    base += 45;
                    for (int k = 0; k < 3; k++) {
                        record[k + base] = targetHit[k] ? (byte) 1 : (byte) 0;
                    }
                    // The byte fields widen to int with sign extension and are written as 4-byte
                    // big-endian values, so -3 becomes FF FF FF FD. The load casts the rebuilt int
                    // back to byte, so values from -128 to 127 round-trip.
                    record[3 + base] = (byte) (bonusMode >>> 24);
                    record[3 + base + 1] = (byte) (bonusMode >>> 16);
                    record[3 + base + 2] = (byte) (bonusMode >>> 8);
                    record[3 + base + 3] = (byte) (bonusMode & 255);
                    record[7 + base] = (byte) (rampMode >>> 24);
                    record[7 + base + 1] = (byte) (rampMode >>> 16);
                    record[7 + base + 2] = (byte) (rampMode >>> 8);
                    record[7 + base + 3] = (byte) (rampMode & 255);
                    record[11 + base] = (byte) (orbitMode >>> 24);
                    record[11 + base + 1] = (byte) (orbitMode >>> 16);
                    record[11 + base + 2] = (byte) (orbitMode >>> 8);
                    record[11 + base + 3] = (byte) (orbitMode & 255);
                    record[15 + base] = (byte) (multiplier >>> 24);
                    record[15 + base + 1] = (byte) (multiplier >>> 16);
                    record[15 + base + 2] = (byte) (multiplier >>> 8);
                    record[15 + base + 3] = (byte) (multiplier & 255);
                    record[19 + base] = (byte) (rightLevel >>> 24);
                    record[19 + base + 1] = (byte) (rightLevel >>> 16);
                    record[19 + base + 2] = (byte) (rightLevel >>> 8);
                    record[19 + base + 3] = (byte) (rightLevel & 255);
                    record[23 + base] = (byte) (multiballHits >>> 24);
                    record[23 + base + 1] = (byte) (multiballHits >>> 16);
                    record[23 + base + 2] = (byte) (multiballHits >>> 8);
                    record[23 + base + 3] = (byte) (multiballHits & 255);
                    record[27 + base] = (byte) (lockCount >>> 24);
                    record[27 + base + 1] = (byte) (lockCount >>> 16);
                    record[27 + base + 2] = (byte) (lockCount >>> 8);
                    record[27 + base + 3] = (byte) (lockCount & 255);
                    record[31 + base] = (byte) (bumperHitsLeft >>> 24);
                    record[31 + base + 1] = (byte) (bumperHitsLeft >>> 16);
                    record[31 + base + 2] = (byte) (bumperHitsLeft >>> 8);
                    record[31 + base + 3] = (byte) (bumperHitsLeft & 255);
                    // Block bytes 35 to 41 hold one byte per boss flag.
                    for (int k = 0; k < 7; k++) {
                        record[35 + k + base] = collected[k] ? (byte) 1 : (byte) 0;
                    }
                    record[42 + base] = (byte) (letterCount >>> 24);
                    record[42 + base + 1] = (byte) (letterCount >>> 16);
                    record[42 + base + 2] = (byte) (letterCount >>> 8);
                    record[42 + base + 3] = (byte) (letterCount & 255);
                    record[46 + base] = (byte) (int) (score >>> 56);
                    record[46 + base + 1] = (byte) (int) (score >>> 48);
                    record[46 + base + 2] = (byte) (int) (score >>> 40);
                    record[46 + base + 3] = (byte) (int) (score >>> 32);
                    record[46 + base + 4] = (byte) (int) (score >>> 24);
                    record[46 + base + 5] = (byte) (int) (score >>> 16);
                    record[46 + base + 6] = (byte) (int) (score >>> 8);
                    record[46 + base + 7] = (byte) (int) (score & 255L);
                    for (int k = 0; k < 4; k++) {
                        record[54 + k + base] = lockLetters[k] ? (byte) 1 : (byte) 0;
                    }
                    for (int k = 0; k < 4; k++) {
                        record[58 + k + base] = doorOpen[k] ? (byte) 1 : (byte) 0;
                    }
                    // Single bytes follow for flags[5], extraBalls, multiballGoal and flags[24]; extraBalls
                    // keeps only its low byte and reloads sign-extended, so it round-trips only
                    // from -128 to 127.
                    record[62 + base] = flags[5] ? (byte) 1 : (byte) 0;
                    record[63 + base] = (byte) extraBalls;
                    record[64 + base] = multiballGoal;
                    record[65 + base] = flags[24] ? (byte) 1 : (byte) 0;
                    record[66 + base] = (byte) (int) (nextExtraScore >>> 56);
                    record[66 + base + 1] = (byte) (int) (nextExtraScore >>> 48);
                    record[66 + base + 2] = (byte) (int) (nextExtraScore >>> 40);
                    record[66 + base + 3] = (byte) (int) (nextExtraScore >>> 32);
                    record[66 + base + 4] = (byte) (int) (nextExtraScore >>> 24);
                    record[66 + base + 5] = (byte) (int) (nextExtraScore >>> 16);
                    record[66 + base + 6] = (byte) (int) (nextExtraScore >>> 8);
                    record[66 + base + 7] = (byte) (int) (nextExtraScore & 255L);
                    record[74 + base] = stageIndex;
                    for (int k = 0; k < 7; k++) {
                        record[75 + base + k] = modeDone[k] ? (byte) 1 : (byte) 0;
                    }
                    record[82 + base] = specialMode;
                    // Only the first three of the six targetLit entries are stored, in bytes 83 to
                    // 85; block bytes 87 to 95 are never written.
                    for (int k = 0; k < 3; k++) {
                        record[83 + base + k] = targetLit[k] ? (byte) 1 : (byte) 0;
                    }
                    record[86 + base] = centerMode;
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
                    // A record shorter than 429 bytes cannot hold every player block, so it is
                    // deleted and the defaults are applied.
                    if ((record = store.getRecord(1)).length < 429) {
                        store.deleteRecord(1);
                        failed = 1;
                    } else {
                        // The mask turns the signed byte back into 0 to 255 before setVolume
                        // applies it.
                        volume = record[0] & 255;
                        setVolume(volume);
                        vibrationOn = record[1] == 1;
                        for (int slot = 0; slot < 3; slot++) {
                            highScores[slot] = readLong(record, 2 + slot * 8);
                        }
                        for (int slot = 0; slot < 3; slot++) {
                            int base = 26 + slot * 3;
                            for (int k = 0; k < 3; k++) {
                                nameBytes[k] = record[base + k];
                            }
                            if (highScoreNames[slot] != null) {
                                highScoreNames[slot] = null;
                            }
                            // new String decodes the three bytes with the platform default
                            // encoding into a new string, so reusing nameBytes for the next slot
                            // leaves earlier names unchanged.
                            highScoreNames[slot] = new String(nameBytes);
                        }
                        animating = record[44] == 1;
                        // With playerNumber -1 only the global header is loaded, and the in-memory player
                        // progress is left as it is.
                        if (playerNumber != -1) {
                            int slot = playerNumber - 1;
                            int base = slot * 96;
                            base += 45;
                            for (int k = 0; k < 3; k++) {
                                targetHit[k] = record[k + base] == 1;
                            }
                            int cm0;
                            int cm1;
                            int cm2;
                            int cm3;
                            // Each 4-byte big-endian value is rebuilt into an int and cast to
                            // byte, which keeps its low byte; the cm, md and similar locals are
                            // only intermediate steps of that expression.
                            bonusMode = (byte) (cm3 = (cm2 = (cm1 = (cm0 = (record[3 + base] & 255) << 24)
                                    | (record[3 + base + 1] & 255) << 16) | (record[3 + base + 2] & 255) << 8)
                                    | record[3 + base + 3] & 255);
                            int md0;
                            int md1;
                            int md2;
                            int md3;
                            rampMode = (byte) (md3 = (md2 = (md1 = (md0 = (record[7 + base] & 255) << 24)
                                    | (record[7 + base + 1] & 255) << 16) | (record[7 + base + 2] & 255) << 8)
                                    | record[7 + base + 3] & 255);
                            int hv0;
                            int hv1;
                            int hv2;
                            int hv3;
                            orbitMode = (byte) (hv3 = (hv2 = (hv1 = (hv0 = (record[11 + base] & 255) << 24)
                                    | (record[11 + base + 1] & 255) << 16) | (record[11 + base + 2] & 255) << 8)
                                    | record[11 + base + 3] & 255);
                            int cd0;
                            int cd1;
                            int cd2;
                            int cd3;
                            multiplier = (byte) (cd3 = (cd2 = (cd1 = (cd0 = (record[15 + base] & 255) << 24)
                                    | (record[15 + base + 1] & 255) << 16) | (record[15 + base + 2] & 255) << 8)
                                    | record[15 + base + 3] & 255);
                            int bm0;
                            int bm1;
                            int bm2;
                            int bm3;
                            rightLevel = (byte) (bm3 = (bm2 = (bm1 = (bm0 = (record[19 + base] & 255) << 24)
                                    | (record[19 + base + 1] & 255) << 16) | (record[19 + base + 2] & 255) << 8)
                                    | record[19 + base + 3] & 255);
                            int cv0;
                            int cv1;
                            int cv2;
                            int cv3;
                            multiballHits = (byte) (cv3 = (cv2 = (cv1 = (cv0 = (record[23 + base] & 255) << 24)
                                    | (record[23 + base + 1] & 255) << 16) | (record[23 + base + 2] & 255) << 8)
                                    | record[23 + base + 3] & 255);
                            int bt0;
                            int bt1;
                            int bt2;
                            int bt3;
                            lockCount = (byte) (bt3 = (bt2 = (bt1 = (bt0 = (record[27 + base] & 255) << 24)
                                    | (record[27 + base + 1] & 255) << 16) | (record[27 + base + 2] & 255) << 8)
                                    | record[27 + base + 3] & 255);
                            int dn0;
                            int dn1;
                            int dn2;
                            int dn3;
                            bumperHitsLeft = (byte) (dn3 = (dn2 = (dn1 = (dn0 = (record[31 + base] & 255) << 24)
                                    | (record[31 + base + 1] & 255) << 16) | (record[31 + base + 2] & 255) << 8)
                                    | record[31 + base + 3] & 255);
                            for (int bossIndex = 0; bossIndex < 7; bossIndex++) {
                                collected[bossIndex] = record[35 + bossIndex + base] == 1;
                                // Each boss flag is also passed to setObjectState at indices 10 to
                                // 16, with 0 when the flag is set and 1 when it is clear.
                                setObjectState(10 + bossIndex, collected[bossIndex] ? 0 : 1);
                            }
                            int ex0;
                            int ex1;
                            int ex2;
                            int ex3;
                            letterCount = (byte) (ex3 = (ex2 = (ex1 = (ex0 = (record[42 + base] & 255) << 24)
                                    | (record[42 + base + 1] & 255) << 16) | (record[42 + base + 2] & 255) << 8)
                                    | record[42 + base + 3] & 255);
                            // readLong reads back the 8 bytes written at this same block offset.
                            score = readLong(record, 46 + base);
                            for (int k = 0; k < 4; k++) {
                                lockLetters[k] = record[54 + k + base] == 1;
                                // Card flags drive setObjectState indices 48 to 51 in the same way.
                                setObjectState(48 + k, lockLetters[k] ? 0 : 1);
                            }
                            for (int k = 0; k < 4; k++) {
                                doorOpen[k] = record[58 + k + base] == 1;
                            }
                            flags[5] = record[62 + base] == 1;
                            extraBalls = record[63 + base];
                            multiballGoal = record[64 + base];
                            flags[24] = record[65 + base] == 1;
                            nextExtraScore = readLong(record, 66 + base);
                            stageIndex = record[74 + base];
                            for (int k = 0; k < 7; k++) {
                                modeDone[k] = record[75 + base + k] == 1;
                            }
                            specialMode = record[82 + base];
                            for (int k = 0; k < 3; k++) {
                                targetLit[k] = record[83 + base + k] == 1;
                            }
                            centerMode = record[86 + base];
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
        // names AAA, BBB and CCC, followed by syncSettings(true).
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
            vibrationOn = true;
            highScores[0] = 1250000L;
            highScores[1] = 10000000L;
            highScores[2] = 35000000L;
            highScoreNames[0] = null;
            highScoreNames[1] = null;
            highScoreNames[2] = null;
            System.gc();
            highScoreNames[0] = new String("AAA");
            highScoreNames[1] = new String("BBB");
            highScoreNames[2] = new String("CCC");
            syncSettings(true);
        }
    }

    private static void clearImage(int index) {
        // Dropping the reference is what lets loadImageFromPak load this index again later.
        if (images[index] != null) {
            images[index] = null;
        }
    }

    private static int loadImageFromPak(String path, int index, int pakEntry, int skipFrames) {
        // Opens the pak before reading and closes it afterwards, for a single load.
        return loadImageFromPak(path, index, pakEntry, skipFrames, true, true);
    }

    // Builds an image from a shared head, one selected frame body and a shared tail read from the pak.
    private static int loadImageFromPak(String path, int index, int pakEntry, int skipFrames, boolean openFirst, boolean closeAfter) {
        try {
            // An index that is already loaded counts as success, and the pak is not touched.
            if (images[index] != null) {
                return 1;
            }
            // With openFirst false the caller must already have resourceStream open, so several images
            // can come from one open pak.
            if (openFirst) {
                openResource(path);
            }
            selectEntry(pakEntry);
            // The header holds three little-endian 16-bit lengths in the order head, tail, frame;
            // bytes 0A 00 05 00 14 00 give head 10, tail 5 and frame 20.
            int firstLen = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            int lastLen = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            int frameLen = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            Object unused = null;
            byte[] data;
            // The buffer is laid out as head, frame, tail: the head goes to 0 and the tail to
            // firstLen + frameLen, leaving a gap of frameLen. With the sizes above the buffer is
            // 35 bytes and the tail fills bytes 30 to 34.
            readData(data = new byte[firstLen + frameLen + lastLen], 0, firstLen);
            readData(data, firstLen + frameLen, lastLen);
            int frameCount;
            // Fewer frames than skipFrames returns -1 without building an image.
            if ((frameCount = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8) < skipFrames) {
                return -1;
            } else {
                // Frames are stored back to back, so skipping skipFrames * frameLen bytes lands on
                // the wanted frame; skipFrames 2 with frameLen 20 skips 40 bytes.
                if (skipFrames != 0) {
                    resourceStream.skip(skipFrames * frameLen);
                }
                // The chosen frame fills the gap between head and tail.
                readData(data, firstLen, frameLen);
                if (closeAfter) {
                    closeResource();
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
            // before every selectEntry call.
            openResource("/MATH.pak");
            selectEntry(0);
            cosTable = new int[257];

            int i;
            for (i = 0; i < 257; ++i) {
                // Each entry is a little-endian 32-bit int; << 6 then >> 8 drops the top six bits
                // and shifts the rest down two bits, keeping the sign, so 1024 becomes 256 and
                // -1024 becomes -256.
                cosTable[i] = (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 | ((resourceStream.read() & 255) << 16
                        | (resourceStream.read() & 255) << 24)) << 6 >> 8;
            }

            closeResource();
            openResource("/MATH.pak");
            selectEntry(1);
            sinTable = new int[257];

            for (i = 0; i < 257; ++i) {
                sinTable[i] = (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 | ((resourceStream.read() & 255) << 16
                        | (resourceStream.read() & 255) << 24)) << 6 >> 8;
            }

            closeResource();
            openResource("/MATH.pak");
            selectEntry(2);
            spriteW = new int[257];

            for (i = 0; i < 257; ++i) {
                spriteW[i] = (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 | ((resourceStream.read() & 255) << 16
                        | (resourceStream.read() & 255) << 24)) << 6 >> 8;
            }

            closeResource();
            openResource("/MATH.pak");
            selectEntry(3);
            sqrtTable = new int[257];

            // sqrtTable entries are kept unshifted, at full 32-bit width.
            for (i = 0; i < 256; ++i) {
                sqrtTable[i] = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8
                        | ((resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24);
            }

            closeResource();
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
        cosTable = null;
        sinTable = null;
        spriteW = null;
        sqrtTable = null;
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
            lastRandom = rng.nextInt();
            if (lastRandom < 0) {
                lastRandom *= -1;
            }
            return low + lastRandom % (high - low);
        } else {
            return high;
        }
    }

    private static int sinOf(int angle) {
        // The & 255 wraps any angle, negatives included, onto 0 to 255: -1 reads entry 255 and 256
        // reads entry 0.
        return sinTable[angle & 255];
    }

    private static int cosOf(int angle) {
        // Same wrap as sinOf, applied to cosTable.
        return cosTable[angle & 255];
    }

    private static int atanOf(int low, int high, int t) {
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
        // up to 256. dx = dy = 5 gives atanOf(0, 64, 256) = 33.
        if (dx > 0) {
            if (dy > 0) {
                return atanOf(0, 64, dy * 256 / dx);
            } else if (dy == 0) {
                return 0;
            } else {
                return 256 - atanOf(0, 64, -(dy * 256) / dx);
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
            return 128 - atanOf(0, 64, -(dy * 256) / dx);
        } else if (dy == 0) {
            return 128;
        } else {
            return atanOf(128, 192, dy * 256 / dx);
        }
    }

    private static int sqrtOf(int v) {
        // A shift is chosen from the size of v and balanced on the result: every two bits dropped
        // from v add or remove one bit of shift on the output. For v from 256 upward the table
        // index then stays between 64 and 255, so v = 20000 reads sqrtTable[78] directly and v = 300
        // reads sqrtTable[75] >> 3.
        if (v >= 65536) {
            if (v >= 16777216) {
                if (v >= 268435456) {
                    return v >= 1073741824 ? sqrtTable[v >> 24] << 8 : sqrtTable[v >> 22] << 7;
                } else {
                    return v >= 67108864 ? sqrtTable[v >> 20] << 6 : sqrtTable[v >> 18] << 5;
                }
            } else {
                return v >= 1048576 ? (v >= 4194304 ? sqrtTable[v >> 16] << 4 : sqrtTable[v >> 14] << 3) : (v >= 262144 ? sqrtTable[v >> 12] << 2 : sqrtTable[v >> 10] << 1);
            }
        } else if (v >= 256) {
            if (v >= 4096) {
                return v >= 16384 ? sqrtTable[v >> 8] : sqrtTable[v >> 6] >> 1;
            } else {
                return v >= 1024 ? sqrtTable[v >> 4] >> 2 : sqrtTable[v >> 2] >> 3;
            }
        } else {
            // Negative input returns 0.
            return v >= 0 ? sqrtTable[v] >> 4 : 0;
        }
    }

    private void setGridRegion(int offset, int gridLeft, int gridTop, int cellWidth, int cellHeight, int stepX, int stepY) {
        // The grid fields are stored before readHeader runs, because readHeader multiplies the
        // parsed columns and gridRows by cellStepX and cellStepY.
        this.gridX = gridLeft;
        this.gridY = gridTop;
        this.cellW = cellWidth;
        this.cellH = cellHeight;
        this.cellStepX = stepX;
        this.cellStepY = stepY;
        this.readHeader(offset);
    }

    // Reads three little-endian 16-bit values from scriptDraw starting at offset.
    private void readHeader(int offset) {
        // drawCommandIndex restarts at 0 and flags[110] is cleared for every new header.
        this.drawCommandIndex = 0;
        flags[110] = false;
        // drawCursor is the read cursor and ends six bytes past offset, on the first byte after the
        // header; scriptDraw must hold at least offset + 6 bytes.
        this.drawCursor = offset;
        this.drawCommandCount = this.scriptDraw[this.drawCursor++] & 255;
        this.drawCommandCount |= (this.scriptDraw[this.drawCursor++] & 255) << 8;
        this.gridColumns = this.scriptDraw[this.drawCursor++] & 255;
        this.gridColumns |= (this.scriptDraw[this.drawCursor++] & 255) << 8;
        this.gridRows = this.scriptDraw[this.drawCursor++] & 255;
        this.gridRows |= (this.scriptDraw[this.drawCursor++] & 255) << 8;
        // Bytes 03 00 10 00 08 00 with cellStepX 2 and cellStepY 2 give drawCommandCount 3, columns 16,
        // gridRows 8, gridClipW 32 and gridClipH 16.
        this.gridClipW = this.gridColumns * this.cellStepX;
        this.gridClipH = this.gridRows * this.cellStepY;
    }

    /*
     * Draws a grid of small cells from a compact byte stream, steps through a table of script entries
     * that drives that drawing, renders bitmap-font text with alignment and inline colour tags, and
     * manages MIDI music players. loadScript fills scriptSteps with the step table and scriptDraw with
     * draw commands. startScript and advanceScript walk the table, while executeCommand consumes one
     * draw command per call, raising flags[110] when the batch is used up and flags[111] when the
     * script ends. Text goes through drawTextBlock to drawString and drawBytes, which need loadFont to
     * have filled glyphMaps and glyphMetrics first. Music plays only after setVolume has set
     * flags[112], and playSong keeps a single song loaded and lets priorities decide which sound wins.
     */

	/**
	 * Runs one step of the cell drawing. When drawCommandIndex equals cueCommand, sound is set up first:
	 * songIndex 11 also starts a particle burst and plays that song at priority 100, and other indices
	 * play the song at 10% volume when quiet is true or at priority 50 otherwise. Each call then
	 * consumes exactly one command from scriptDraw at drawCursor and advances drawCommandIndex; reaching
	 * drawCommandCount sets flags[110], which advanceScript waits for.
	 */
	private void executeCommand(int songIndex, int cueCommand, boolean quiet)
    {
        if (this.drawCommandIndex == cueCommand)
        {
            switch (songIndex)
            {
                case 11:
                    startParticles(2, 6, 172, 22, 16769451, 0, false, 600, 0, 360, 2000, 0);
                    playSong(songIndex, 1, 100);
                    break;
                default:
                    if (quiet)
                    {
                        playSong(songIndex, 1, 100, 10);
                        break;
                    }
                    playSong(songIndex, 1, 50);
                    break;
            }
            
        }
        // The clip origin is gridX, gridY and its size is gridClipW by gridClipH, so nothing
        // drawn below spills outside the grid area.
        graphics.setClip(gridX, gridY, gridClipW, gridClipH);
        // Once all commands are used the flag is raised again and drawCommandIndex is pulled back by
        // one, so the increment at the end leaves it at drawCommandCount instead of past it.
        if (this.drawCommandIndex >= this.drawCommandCount)
        {
            flags[110] = true;
            this.drawCommandIndex--;
        }
        // The first byte selects the command form; codes other than 1, 2 and 3 draw nothing but
        // still count as a command.
        int drawCode = this.scriptDraw[drawCursor++] & 0xff;
        switch (drawCode)
        {
        case 1: // '\001'
            // Form 1 fills the whole grid, gridRows rows by columns cells, in the one colour
            // named by the next byte. A cell at column scratchCellX and row scratchCel sits at gridX + scratchCellX *
            // cellStepX, gridY + scratchCel * cellStepY and is cellW by cellH pixels.
            graphics.setColor(gridColors[this.scriptDraw[drawCursor++]]);
            for (scratchCel = 0; scratchCel < gridRows; scratchCel++)
            {
                for (scratchCellX = 0; scratchCellX < gridColumns; scratchCellX++)
                {
                    graphics.fillRect(gridX + scratchCellX * cellStepX, gridY + scratchCel * cellStepY, cellW, cellH);
                }

            }

            break;

        case 2: // '\002'
            // Run-length rows: each byte holds a colour in its top two bits and a run length in the low six bits.
            int cmdCount = 0;
            // The command count is a 16-bit little-endian value; the loop pre-decrements it, so a
            // count of 0 draws nothing.
            cmdCount = this.scriptDraw[drawCursor++] & 0xff;
            cmdCount |= (this.scriptDraw[drawCursor++] & 0xff) << 8;
            scratchCel = 0;
            for (scratchCellX = 0; --cmdCount >= 0;)
            {
                drawByte = this.scriptDraw[drawCursor++] & 0xff;
                graphics.setColor(gridColors[drawByte >> 6]);
                int run = drawByte & 0x3f;
                // A run that reaches the row end is split. With columns 10, scratchCellX 7 and run 5,
                // three cells finish the row, cel moves down one, and two cells start the next
                // row, leaving scratchCellX at 2. A run that exactly fills the row gives n2 of 0, which
                // draws a zero-width rectangle and leaves the cursor at the start of the next row.
                if (scratchCellX + run >= gridColumns)
                {
                    int n1 = gridColumns - scratchCellX;
                    graphics.fillRect(gridX + scratchCellX * cellStepX, gridY + scratchCel * cellStepY, cellW * n1, cellH);
                    scratchCellX = 0;
                    scratchCel++;
                    int n2 = run - n1;
                    graphics.fillRect(gridX + scratchCellX * cellStepX, gridY + scratchCel * cellStepY, cellW * n2, cellH);
                    scratchCellX += n2;
                    // One further wrap is taken when the remainder itself reaches the row end.
                    if (scratchCellX >= gridColumns)
                    {
                        int n3 = scratchCellX - gridColumns;
                        scratchCellX = 0;
                        scratchCel++;
                        graphics.fillRect(gridX + scratchCellX * cellStepX, gridY + scratchCel * cellStepY, cellW * n3, cellH);
                        scratchCellX += n3;
                    }
                } else
                {
                    graphics.fillRect(gridX + scratchCellX * cellStepX, gridY + scratchCel * cellStepY, cellW * run, cellH);
                    scratchCellX += run;
                }
            }
            break;

        case 3: // '\003'
            // Sparse cells: each byte skips ahead by its low six bits and plots one cell in the colour of its top two bits.
            cmdCount = 0;
            cmdCount = this.scriptDraw[drawCursor++] & 0xff;
            cmdCount |= (this.scriptDraw[drawCursor++] & 0xff) << 8;
            scratchCel = 0;
            for (scratchCellX = 0; --cmdCount >= 0;)
            {
                drawByte = this.scriptDraw[drawCursor++] & 0xff;
                graphics.setColor(gridColors[drawByte >> 6]);
                // The skip is added before plotting, so a byte with low bits 0 repaints the
                // current cell. With columns 10, scratchCellX 8 and a skip of 5, the cursor wraps to
                // scratchCellX 3 on the next row; only one wrap is taken per byte.
                scratchCellX += drawByte & 0x3f;
                if (scratchCellX >= gridColumns)
                {
                    scratchCellX -= gridColumns;
                    scratchCel++;
                }
                graphics.fillRect(gridX + scratchCellX * cellStepX, gridY + scratchCel * cellStepY, cellW, cellH);
            }

            break;
        }
        this.drawCommandIndex++;
        if (this.drawCommandIndex >= this.drawCommandCount)
        {
            flags[110] = true;
        }
    }

    /**
     * Begins the script whose step table starts at tableOffset in scriptSteps. The byte there is
     * the step count, and step k's 32-bit little-endian value sits at tableOffset + 4k + 1. The step
     * is reset to 0, the ended flag flags[111] is cleared, and step 0's value is handed to
     * setGridRegion with the remaining arguments. loadScript must have filled scriptSteps first.
     */
    private void startScript(int tableOffset, int gridLeft, int gridTop, int cellWidth, int cellHeight, int stepX, int stepY)
    {
        this.scriptStart = tableOffset;
        scriptStep = 0;
        flags[111] = false;
        setGridRegion(((scriptSteps[(this.scriptStart + scriptStep * 4) + 1] & 0xff) | ((scriptSteps[(this.scriptStart + scriptStep * 4) + 2] & 0xff) << 8) | ((scriptSteps[(this.scriptStart + scriptStep * 4) + 3] & 0xff) << 16) | ((scriptSteps[(this.scriptStart + scriptStep * 4) + 4] & 0xff) << 24)), gridLeft, gridTop, cellWidth, cellHeight, stepX, stepY);
    }

    /**
     * Advances the running script with songIndex 0 and cueCommand -1, so while drawCommandIndex is
     * non-negative the sound branch of executeCommand is skipped and only the next draw command
     * runs.
     */
    private void stepScript()
    {
        tickScript(0, -1);
    }

	/**
	 * Same as advanceScript with quiet false, so a matching cue plays the song normally rather than
	 * quietly.
	 */
	private void tickScript(int songIndex, int cueCommand)
    {
		advanceScript(songIndex, cueCommand, false);
    }

	/**
	 * Meant to be called repeatedly. Each call draws one command, and only when flags[110] reports
	 * the batch used up does it move to the next step and pass that step's 32-bit value to readHeader.
	 * Once flags[111] is set, calls do nothing until startScript clears it.
	 */
	private void advanceScript(int songIndex, int cueCommand, boolean quiet)
    {
        if (flags[111]) return;

        executeCommand(songIndex, cueCommand, quiet);

        if (!flags[110]) return;

        scriptStep++;
        // Past the last step the table holds the step to loop back to; a negative one ends the script.
        if (scriptStep >= scriptSteps[scriptStart] && (scriptStep = scriptSteps[(scriptStart + scriptStep * 4) + 1]) < 0)
        {
            flags[111] = true;
            return;
        }
        // Worked example: with a count of 3, after step 2 scriptStep becomes 3 and the single
        // signed byte at scriptStart + 13 is read; 0 restarts at step 0 and -1 ends the script. The
        // step's value is then rebuilt little-endian from the four bytes of its entry.
        int value = (scriptSteps[(scriptStart + scriptStep * 4) + 1] & 0xff) | ((scriptSteps[(scriptStart + scriptStep * 4) + 2] & 0xff) << 8) | ((scriptSteps[(scriptStart + scriptStep * 4) + 3] & 0xff) << 16) | ((scriptSteps[(scriptStart + scriptStep * 4) + 4] & 0xff) << 24);
        readHeader(value);
    }
	
    /**
     * Drops both buffers and the cached name, so the next loadScript call reads from the pak
     * again.
     */
    private void releaseScript()
    {
        scriptPak = null;
        scriptEntry = -1;
        scriptDraw = null;
        scriptSteps = null;
        System.gc();
    }
	private int loadScript(String pakPath, int entryIndex)
    {
		return loadScript(pakPath, entryIndex, false);
    }
	/**
	 * Returns 1 at once when the same pak and resource index are already loaded. Otherwise the
	 * resource header gives two 32-bit little-endian lengths, scriptSteps's first and scriptDraw'
	 * second, and the two blocks follow in that order. A short read returns -1 (0xffffffff) and
	 * drops the buffer being filled. An exception is printed and 1 is still returned. canCancel
	 * is passed through to readCancellable.
	 */
	private int loadScript(String pakPath, int entryIndex, boolean canCancel)
    {
        if (this.scriptPak != null && this.scriptPak.compareTo(pakPath) == 0 && this.scriptEntry == entryIndex)
        {
            return 1;
        }
        this.scriptPak = pakPath;
        this.scriptEntry = entryIndex;
        try
        {
            openResource(pakPath);
            selectEntry(entryIndex);
            int stepsLength = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16) | ((resourceStream.read() & 0xff) << 24);
            int drawLength = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16) | ((resourceStream.read() & 0xff) << 24);
            if (scriptDraw != null) scriptDraw = null;
            scriptDraw = new byte[drawLength];
            if (scriptSteps != null) scriptSteps = null;
            scriptSteps = new byte[stepsLength];
            if (readCancellable(scriptSteps, 0, stepsLength, canCancel) < 0)
            {
                scriptSteps = null;
                System.gc();

                return 0xffffffff;
            }
            System.gc();
            if (readCancellable(scriptDraw, 0, drawLength, canCancel) < 0)
            {
                scriptDraw = null;
                System.gc();

                return 0xffffffff;
            }
            System.gc();
            closeResource();
            System.gc();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        System.gc();

        return 1;
    }
	/**
	 * Indices 0, 2, 4 and 6 draw a number with spriteDigits instead of text. Every other index
	 * draws string table entry 29 + index, so index 1 shows texts[30] with its colour tags
	 * kept.
	 */
	private void drawMysteryAward(int index)
    {
        if ((index == 0) || (index == 2) || (index == 4) || (index == 6))
        {
            if (index == 0)
            {
                spriteDigits.playFrame(20, 4, 2, 3, 25, 0);
                drawDigits(500000L, false, 30);
            }
            if (index == 2)
            {
                spriteDigits.playFrame(20, 4, 2, 3, 25, 0);
                drawDigits(1000000L, false, 30);
            }
            if (index == 4)
            {
                spriteDigits.playFrame(20, 4, 2, 3, 25, 0);
                drawDigits(50000L, false, 30);
            }
            if (index == 6)
            {
                spriteDigits.playFrame(20, 4, 2, 3, 26, 0);
                drawDigits(2L, false, 75);
            }
        }
        else
        {
            drawTextBlock(new String(texts[29 + index]), 0, 0);
        }
    }
	/**
	 * Draws at the default vertical position with every segment's own colour tag honoured, since
	 * -1 disables the override.
	 */
	private static void drawText(String s)
    {

        drawTextBlock(s, 0, -1);
    }

 	/**
 	 * Draws at most two lines, split at the first newline. Each line starts with a two-character
 	 * header whose second character picks the alignment. Text inside <...> is one segment whose
 	 * first character is a colour digit, and each line holds at most five segments. The colour
 	 * passed to drawString is 5 plus the digit, or 5 plus colorOverride when that is not -1.
 	 * Static fields scratchIndex, scratchCount, scratchRatio, scratchA, tick and advance serve as scratch, so
 	 * one call must finish before another begins.
 	 */
 	private static void drawTextBlock(String s, int yOffset, int colorOverride)
    {
        String segments[][] = new String[2][];
        String lines[] = {
            "", ""
        };

        int aligns[] = new int[2];
        String parts[] = {
            null, null
        };
 		segments[0] = new String[5];
        segments[1] = new String[5];

        scratchIndex = s.indexOf('\n');
        if (scratchIndex >= 0)
        {
            parts[0] = s.substring(0, scratchIndex);
            parts[1] = s.substring(scratchIndex + 1, s.length());
            scratchIndex = 2;
        }
        else
        {
            parts[0] = s.substring(0, s.length());

            scratchIndex = 1;
        }
       
        // The second character of each line selects its alignment: L, C or R.
        for (int line = 0; line < scratchIndex; line++)
        {
            // The first header character is ignored. A line whose second character is none of L, C
            // or R stays left-aligned, because aligns starts at 0.
            scratchCount = parts[line].charAt(1);
            if (scratchCount == 'L')
                aligns[line] = 0;
            if (scratchCount == 'C')
                aligns[line] = 1;
            if (scratchCount == 'R')
                aligns[line] = 2;
            parts[line] = parts[line].substring(2, parts[line].length());
        }

        // Split each line into segments; plain text is prefixed with colour "0", a <...> tag carries its own colour digit.
        for (int line = 0; line < scratchIndex; line++)
        {
            scratchCount = 0;
            scratchRatio = 0;
            boolean done = false;
            while (!done)
            {
                scratchA = parts[line].indexOf('<', scratchRatio);
                if (scratchA >= 0 && scratchA != scratchRatio)
                {
                    // For example, "Hi <2there>" becomes the segments "0Hi " and "2there". A tag
                    // at the very start produces no empty plain segment, because scratchA then
                    // equals scratchRatio.
                    segments[line][scratchCount] = (new StringBuffer()).append("0").append(parts[line].substring(scratchRatio, scratchA)).toString();
                    scratchCount++;
                    scratchRatio = scratchA;
                }
                if (scratchA < 0)
                {
                    segments[line][scratchCount] = (new StringBuffer()).append("0").append(parts[line].substring(scratchRatio, parts[line].length())).toString();
                    done = true;
                }
                else
                {
                    scratchB = parts[line].indexOf('>', scratchA);
                    segments[line][scratchCount] = parts[line].substring(scratchA + 1, scratchB);
                    scratchCount++;
                    scratchRatio = scratchB + 1;
                }
            }
        }

        // Joins each line's segments without their colour digits so the whole line can be measured
        // for alignment. Segments of length 1 or less carry no text and are left out.
        for (int line = 0; line < scratchIndex; line++)
        {
            for (int seg = 0; seg < 5; seg++)
                if (segments[line][seg] != null && segments[line][seg].length() > 1)
                {
                    lines[line] = (new StringBuffer()).append(lines[line]).append(segments[line][seg].substring(1, segments[line][seg].length())).toString();
                }

           
        }

        // The start row is 8 for one line and 2 for two, shifted by yOffset.
        scratchRatio = scratchIndex != 1 ? 2 : 8;
        scratchRatio += yOffset;
        for (int line = 0; line < scratchIndex; line++)
        {
            scratchCount = measureString(lines[line], 0, 5);

            // Alignment works on a 176-pixel width: centred text starts at 88 minus half its
            // width, and right-aligned text ends at 176. A 40-pixel line starts at x 68 when
            // centred and at x 136 when right-aligned.
            if (aligns[line] == 0)
                scratchA = 0;
            else if (aligns[line] == 1)
                scratchA = 88 - scratchCount / 2;
            else if (aligns[line] == 2)
                scratchA = 176 - scratchCount;
            for (int seg = 0; seg < 5; seg++)
            {
                if (segments[line][seg] != null && segments[line][seg].length() > 1)
                {
                   
                    scratchC = Integer.parseInt(segments[line][seg].substring(0, 1));

                    if (colorOverride != -1)
                            scratchC = colorOverride;
                    String str = segments[line][seg].substring(1, segments[line][seg].length());

                    // drawString returns the drawn width less the trailing spacing, which moves
                    // the pen to where the next segment of the same line begins.
                    scratchA += drawString(str, 0, 5 + scratchC, scratchA, scratchRatio, 20);
                }
				       
            }
            // Line spacing comes from font 0's line height, glyphMetrics[0][1].
            scratchRatio += glyphMetrics[0][1];
			
			
        }
        

    }
	
	/**
	 * Frees the character maps and metrics; loadFont must run again before any text is drawn or
	 * measured.
	 */
	private static void releaseGlyphData()
    {
        if (glyphMaps != null)
        {
            for(int i = 0; i < glyphMaps.length; i++)
                glyphMaps[i] = null;

            glyphMaps = (short[][])null;
        }
        if (glyphMetrics != null)
        {
            for(int i = 0; i < glyphMetrics.length; i++)
                glyphMetrics[i] = null;

            glyphMetrics = (short[][])null;
        }
    }
	/**
	 * Reads three fonts from resource 0 of /FONT.pak. Each font gives a 16-bit glyph count, a
	 * 16-bit highest character code (the map size is that plus one), and three 16-bit metrics:
	 * letter spacing, line height and the width used for codes without a glyph. One 16-bit
	 * character code per glyph follows. Returns 1 on success or -1 if a read throws.
	 */
	private static int loadFont()
    {
        if (glyphMaps != null)
        {
            glyphMaps = (short[][])null;
        }
        int fontCount = 3;
        glyphMaps = new short[fontCount][];
        if (glyphMetrics != null)
        {
            glyphMetrics = (short[][])null;
        }
        glyphMetrics = new short[fontCount][3];
        String pakName = "/FONT.pak";
        openResource(pakName);
        selectEntry(0);
        try
        {
            for (int i = 0; i < fontCount; i++)
            {
                int glyphCount = (short)((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8));
                if (glyphMaps[i] != null)
                {
                    glyphMaps[i] = null;
                }
                glyphMaps[i] = new short[1 + ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8))];
                for (int j = 0; j < 3; j++)
                {
                    glyphMetrics[i][j] = (short)((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8));
                }

                for (int j = 0; j < glyphMaps[i].length; j++)
                {
                    glyphMaps[i][j] = -1;
                }

                // Map each character code to its glyph frame.
                for (int j = 0; j < glyphCount; j++)
                {
                    // Glyph j is mapped from the j-th code read: if the third code is 65,
                    // glyphMaps[i][65] becomes 2, so 'A' draws frame 2. Codes never listed stay
                    // -1.
                    glyphMaps[i][(resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8)] = (short)j;
                }

            }

        }
        catch (Exception exception)
        {
            return -1;
        }
        closeResource();
        System.gc();
        return 1;
    }
	
	private static int drawString(String s, int fontIndex, int color, int x, int y, int textAlign)
    {
        return drawString(s, fontIndex, color, x, y, textAlign, -1);
    }
	/**
	 * Each char is cast to a byte, keeping only its low 8 bits, so codes above 255 wrap into
	 * 0..255 before the map lookup. Returns drawBytes' width of the last line.
	 */
	private static int drawString(String s, int fontIndex, int color, int x, int y, int textAlign, int highlight)
    {
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < s.length(); i++)
        {
            bytes[i] = (byte)s.charAt(i);
        }

        return drawBytes(bytes, fontIndex, color, x, y, textAlign, highlight);
    }
	/**
	 * Returns the width of the text as one line, including the spacing after the last glyph.
	 */
	private static int measureString(String s, int fontIndex, int color)
    {
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < s.length(); i++)
        {
            bytes[i] = (byte)s.charAt(i);
        }

        return measureBytes(bytes, fontIndex, color);
    }
	/**
	 * Needs at least one byte, since the do-while reads data[0] before checking the length. Each
	 * mapped glyph adds its frame width plus metrics[0], and other codes, newline included, add
	 * metrics[2]. Glyphs 5 and 6 pixels wide with spacing 1 give 13. cellWidth is read from
	 * fontSprite after prepareCell, so the sheet is selected first.
	 */
	private static int measureBytes(byte[] data, int fontIndex, int color)
    {
        short[] map = glyphMaps[fontIndex];
        short[] metrics = glyphMetrics[fontIndex];
        fontSprite.baseImage = color;
        fontSprite.setSequence(fontIndex);
        int i = 0;
        int width = 0;
        do
        {
            int ch = data[i] & 0xff;
            if (map[ch] >= 0)
            {
                fontSprite.prepareCell(map[ch]);
                width += fontSprite.cellWidth + metrics[0];
            }
            else
            {
                width += metrics[2];
            }
            i++;
        } while (i < data.length);
        return width;
    }
	private static int drawBytes(byte[] data, int fontIndex, int color, int x, int y, int textAlign)
    {
        return drawBytes(data, fontIndex, color, x, y, textAlign, -1);
    }
	/**
	 * Draws multi-line text with Graphics anchor bits: BOTTOM (0x20) lifts the block by its full
	 * height, VCENTER (2) by half, RIGHT (8) moves each line left by its width less one, and
	 * HCENTER (1) by half; otherwise x, y is the top-left. Returns the last line's width minus one
	 * spacing. With flags[53] clear, every glyph is drawn and the one whose drawn count equals
	 * highlight uses colour 6. With flags[53] set, only the first choiceFlags.length glyphs can
	 * appear.
	 */
	private static int drawBytes(byte[] data, int fontIndex, int color, int x, int y, int textAlign, int highlight)
    {
        short[] map = glyphMaps[fontIndex];
        short[] metrics = glyphMetrics[fontIndex];
        int spare = 0;
        int lineWidth = 0;
        int targetX = x;
        int glyphCount = 0;
        fontSprite.baseImage = color;
        fontSprite.setSequence(fontIndex);
        int i = 0;
        int textHeight = metrics[1];
        // Height is one line plus one more per newline byte: "AB\nC" with a line height of 10
        // gives 20, so bottom anchoring moves y up by 20.
        do
        {
            if ((data[i] & 0xff) == 10)
            {
                textHeight += metrics[1];
            }
            i++;
        } while (i < data.length);

        if ((textAlign & 0x20) != 0)
        {
        	y -= textHeight;
        }
        else if ((textAlign & 2) != 0)
        {
        	y -= textHeight >> 1;
        }
        int pos = 0;
        while (pos < data.length)
        {
            // Measure the current line first so it can be aligned.
            lineWidth = 0;
            int scan = pos;
            int ch;
            do
            {
                ch = data[scan] & 0xff;
                // Codes above map.length are replaced by '?' (63); the & 0xff mask already keeps
                // ch from being negative.
                if (ch > map.length || ch < 0)
                {
                    ch = 63;
                }
                if (map[ch] >= 0)
                {
                	fontSprite.prepareCell(map[ch]);
                	lineWidth += fontSprite.cellWidth + metrics[0];
                }
                else if (ch != 10)
                {
                    lineWidth += metrics[2];
                }
                scan++;
            } while (ch != 10 && scan < data.length);
            int penX = targetX;
            if ((textAlign & 8) != 0)
            {
            	penX -= lineWidth - 1;
            }
            else if ((textAlign & 1) != 0)
            {
            	penX -= lineWidth >> 1;
            }
            int code;
            do
            {
                code = data[pos++] & 0xff;
                if (code > map.length || code < 0)
                    code = 63;
                if (map[code] >= 0)
                {
                	fontSprite.prepareCell(map[code]);
                    if (!flags[53])
                    {
                        if (highlight != -1)
                        {
                            // glyphCount counts drawn glyphs, not bytes, so spaces and unmapped
                            // codes do not shift which glyph is highlighted.
                            fontSprite.baseImage = glyphCount == highlight ? 6 : color;
                        }
	                    fontSprite.paintAt(penX, y);
                    }
                    else if (glyphCount < choiceFlags.length)
                    {
                        // A glyph shows colour 5 when its choiceFlags entry is true or its count
                        // equals choiceAction - 1, and colour 7 otherwise. pos has already advanced,
                        // so pos == choiceAction means the byte at index choiceAction - 1 was just read;
                        // that glyph is drawn only when flags[91] is set.
                        fontSprite.baseImage = !choiceFlags[glyphCount] && glyphCount != choiceAction - 1 ? 7 : 5;
                        if (pos != choiceAction || (pos == choiceAction && flags[91]))
                        {
                            fontSprite.paintAt(penX, y);
                        }
                    }
                    glyphCount++;
                    penX += fontSprite.cellWidth + metrics[0];
                } else
                {
                    penX += metrics[2];
                }
            } while (code != 10 && pos < data.length);
            // The next line starts one line height lower, and penX restarts from x for each line.
            y += metrics[1];
        }

        return lineWidth - metrics[0];
    }
	/**
	 * Stops every started player (state 400, Player.STARTED), which leaves it prefetched, then
	 * deallocates prefetched ones (state 300, Player.PREFETCHED). Players stay in their slots for
	 * reuse. An exception ends the sweep at once, leaving the remaining players untouched.
	 */
	private static void stopPlayers()
    {
        try
        {
            if (bgmPlayers != null)
            {
                for (int i = 0; i < 23; i++)
                {
                    if (bgmPlayers[i] != null)
                    {
                        if (bgmPlayers[i].getState() == 400)
                        {
                            bgmPlayers[i].stop();
                        }
                        if (bgmPlayers[i].getState() == 300)
                        {
                            bgmPlayers[i].deallocate();
                        }
                    }
                }

            }
            if (sfxPlayers != null)
            {
                for (int i = 0; i < 10; i++)
                {
                    if (sfxPlayers[i] != null)
                    {
                        if (sfxPlayers[i].getState() == 400)
                        {
                            sfxPlayers[i].stop();
                        }
                        if (sfxPlayers[i].getState() == 300)
                        {
                            sfxPlayers[i].deallocate();
                        }
                    }
                }

            }
        }
        catch (Exception exception)
        {
            return;
        }
    }
	/**
	 * Level 0 turns music off through flags[112] and stops every player; any other level turns it
	 * on. The level reaches a song only when playSong next starts one.
	 */
	private static void setVolume(int level)
    {
        volume = level;
        if (volume == 0)
        {
            flags[112] = false;
            stopPlayers();
            return;
        } else
        {
            flags[112] = true;

            return; 
        }
    }
    /**
     * Builds a realized MIDI player in slot i from the bytes readSongBytes returns for that song
     * in /BGM.pak. The players array is created on first use, and exceptions are ignored.
     */
    private static void loadSong(int i)
    {
        if (i >= 0 && i <= 23)
        {
            if (bgmPlayers == null)
            {
                bgmPlayers = new Player[23];
            }
            openResource("/BGM.pak");
            byte buf[] = readSongBytes(i, ((byte []) (null)));
            try
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(buf);
                bgmPlayers[i] = Manager.createPlayer(bytearrayinputstream, "audio/midi");
                bgmPlayers[i].realize();
            }
            catch (Exception exception) { }
            System.gc();
            return;
        } else
        {
            return;
        }
    }
	/**
	 * Starts song index with loop count repeats at the given priority. With music off it only
	 * records index in currentSong and returns. It also returns when index is outside 0..22 or
	 * that song is already started. If sfxPlayers is null, the exception is caught and no song
	 * starts.
	 */
	private static void playSong(int index, int repeats, int priority)
    {
        if (!flags[112] && currentSong != index)
        {
            currentSong = index;
        }
        if (!flags[112] || index < 0 || index >= 23 || currentSong == index && bgmPlayers != null && bgmPlayers[currentSong] != null && bgmPlayers[currentSong].getState() == 400)
        {
            return;
        }
        if (bgmPlayers == null || bgmPlayers[index] == null)
        {
            loadSong(index);
        }
        if (bgmPlayers == null)
        {
            return;
        }
        try
        {
            // A playing sound of higher priority keeps the new song from starting.
            for (int i = 0; i < 10; i++)
            {
                if (sfxPlayers[i] == null)
                {
                    continue;
                }
                if (sfxPlayers[i].getState() == 400)
                {
                    // songPriority is the priority of the last song started. With 100 stored, a
                    // call at 50 returns while anything is playing, and a call at 100 or more
                    // stops it and continues.
                    if (priority < songPriority)
                    {
                        return;
                    }
                    sfxPlayers[i].stop();
                }
                sfxPlayers[i].getState();
            }

            for (int i = 0; i < 23; i++)
            {
                if (bgmPlayers[i] == null)
                {
                    continue;
                }
                if (bgmPlayers[i].getState() == 400)
                {
                    if (priority < songPriority)
                    {
                        return;
                    }
                    bgmPlayers[i].stop();
                }
                // Every other song is closed and its slot cleared, so at most one song stays
                // loaded; the chosen one is stopped if playing but kept.
                if (i != index)
                {
                    if (bgmPlayers[i].getState() == 300)
                    {
                        bgmPlayers[i].deallocate();
                    }
                    bgmPlayers[i].close();
                    bgmPlayers[i] = null;
                }
            }

            System.gc();
            songPriority = priority;
            // Volume, loop count and priority are applied each time a song starts; volume is on
            // VolumeControl's 0..100 scale, and setLoopCount(1) plays the song once.
            VolumeControl volumecontrol = (VolumeControl)bgmPlayers[index].getControl("VolumeControl");
            volumecontrol.setLevel(volume);
            bgmPlayers[index].setLoopCount(repeats);
            bgmPlayers[index].start();
            currentSong = index;
        }
        catch (Exception exception) { }
    }
	/**
	 * Closes and clears every song slot but keeps the array; a later playSong reloads from the
	 * pak.
	 */
	private static void closePlayers()
    {
        try
        {
            if (bgmPlayers == null)
            {
                return;
            }
            for (int i = 0; i < 23; i++)
            {
                if (bgmPlayers[i] != null)
                {
                    bgmPlayers[i].close();
                    bgmPlayers[i] = null;
                }
            }

        }
        catch (Exception exception) { }
        System.gc();
    }

    /**
     * Makes the ten effect players that playSong checks before it starts a song. The paks hold
     * no effects of their own, so every effect is played as a BGM.pak song.
     */
    private static void loadSounds() {
        if (sfxPlayers == null) {
            sfxPlayers = new Player[10];
        }
    }

    /**
     * playSong with the song's volume set to level percent of the volume setting.
     */
    private static void playSong(int index, int repeats, int priority, int level) {
        playSong(index, repeats, priority);
        if (currentSong == index && bgmPlayers != null && bgmPlayers[index] != null) {
            VolumeControl volumecontrol = (VolumeControl) bgmPlayers[index].getControl("VolumeControl");
            if (volumecontrol != null) {
                volumecontrol.setLevel(volume * level / 100);
            }
        }
    }

    // Vibrates for ms milliseconds when vibration is on.
    private static void vibrate(int ms) {
        if (vibrationOn) {
            mmpinballMIDlet.display.vibrate(ms);
        }
    }

    /*
     * Holds the program's shared state in static fields of a single MIDP canvas, plus small helpers
     * that the game's states call directly. Resource data is read from the shared `resourceStream` stream in
     * 1024-byte chunks, and one variant can stop between chunks. Drawing helpers work on a fixed
     * 176×220 screen and a clipped play rectangle, draw a right-aligned score with digit sprites, and
     * stage gradient parameters in `particles`. Dialogs and overlays open by writing `state`, `phase`
     * and related fields; the main loop is expected to act on them afterwards.
     */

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
        animating = true;
        promoUrls = new String[4];
        // Maps each index to its partner: 1 and 2 swap, 4 and 5 swap, 6 and 7 swap, and 0 and 3
        // map to themselves.
        transforms = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
        blinkCounter = 0;
        keysEnabled = true;
        // `state` starts at 0, while `returnScreen` and `nextStateArg` start at -1.
        state = 0;
        returnScreen = -1;
        nextStateArg = -1;
        rng = null;
        lastRandom = 0;
        now = 0L;
        graphics = null;
        vibrationOn = true;
        keyStates = new byte[23];
        keyStatesLive = new byte[23];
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
                if (flags[114] && cancellable) {
                    return -1;
                }
                // The last, partial chunk reads only the remaining bytes and ends the method.
                if (length < 1024) {
                    resourceStream.read(dest, offset + chunk * 1024, length);
                    return 0;
                }
                resourceStream.read(dest, offset + chunk * 1024, 1024);
                length -= 1024;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the entry table of a pak: a little-endian 16-bit count, then one 32-bit offset per
     * entry counted from the data start at 2 + 4 * count; entry i ends where entry i + 1 begins.
     * The table of the pak last opened is kept, so opening it again reads nothing.
     */
    static void openResource(String name) {
        if (name.equals(inputName)) {
            return;
        }
        try {
            InputStream in = PinballCanvas.class.getResourceAsStream(name);
            entryCount = in.read() & 255 | (in.read() & 255) << 8;
            inputSize = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = in.read() & 255 | (in.read() & 255) << 8 | (in.read() & 255) << 16 | (in.read() & 255) << 24;
                if (i != 0) {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            in.close();
            inputName = name;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the pak again and reads entry i whole into memory; resourceStream then serves that
     * entry, so a read never returns fewer bytes than the entry still holds.
     */
    static void selectEntry(int i) {
        closeResource();
        try {
            InputStream in = PinballCanvas.class.getResourceAsStream(inputName);
            long skip = inputSize + entryOffsets[i];
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0) {
                    break;
                }
                skip -= n;
            }
            byte[] entry = new byte[entrySizes[i]];
            int done = 0;
            while (done < entry.length) {
                int n = in.read(entry, done, entry.length - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
            in.close();
            resourceStream = new ByteArrayInputStream(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The entry table stays, so the next selectEntry needs no openResource.
    static void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
        } catch (Exception e) {
        }
        resourceStream = null;
    }

    // Song i of the open pak, read into buf or into a new array of the entry's size.
    private static byte[] readSongBytes(int i, byte[] buf) {
        selectEntry(i);
        if (buf == null) {
            buf = new byte[entrySizes[i]];
        }
        readData(buf, 0, buf.length);
        closeResource();
        return buf;
    }

    /**
     * Asking for the current page only copies it into `lastScreen`. A new page sets `redraw` but
     * leaves `lastScreen` unchanged.
     */
    private static void setPage(int newPage) {
        if (newPage == screen) {
            lastScreen = screen;
            return;
        }
        screen = newPage;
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
    static void resetClip() {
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
    private static void drawScoreRight(long value) {
        String digits = new Long(value).toString();
        for (int pos = 0; pos < digits.length(); pos++) {
            spriteDigits.playFrame(176 - (digits.length() - pos) * 12, 4, 2, 3, 5 + Character.digit(digits.charAt(pos), 10), 0);
        }
    }

    /**
     * The dialog does not open while flag 67 is set. The byte cast changes large arguments, for
     * example 200 is stored as -56.
     */
    private static void openDialog(int kind, int sceneState) {
        if (flags[67]) {
            return;
        }
        dialogKind = (byte) kind;
        state = 109;
        menuCursor = 0;
        nextStateArg = (byte) sceneState;
        flags[70] = false;
    }

    /**
     * Bit 0 of `sets` selects sprite set 0 and bit 1 selects set 1, so 3 selects both. Unloading
     * releases the selected sets and returns; loading collects garbage before and after each
     * `loadImageFromPak` call.
     */
    private static void reloadSprites(boolean unload, int sets) {
        if (unload) {
            if ((sets & 1) != 0) {
                clearImage(0);
            }
            if ((sets & 2) != 0) {
                clearImage(1);
            }
            System.gc();
            return;
        }
        System.gc();
        if ((sets & 1) != 0) {
            loadImageFromPak("/SPRITE.pak", 0, 0, 0);
            System.gc();
        }
        if ((sets & 2) != 0) {
            loadImageFromPak("/SPRITE.pak", 1, 1, 0);
            System.gc();
        }
    }

    // Steps from (x, y) along the ball's direction while checkTile reports a hit, with widened reach in the middle pass.
    private static void traceLine(int ballIndex, int x, int y, int reachMode) {
        // Direction steps come from the ball's stored direction, so `ballIndex` indexes the four-entry
        // ball arrays.
        int dx = cosOf(ballAngle[ballIndex]);
        int dy = sinOf(ballAngle[ballIndex]);
        // Each loop ends only when `checkTile` returns 0. The next pass starts again at that cell,
        // so only the widened reach can let it go further.
        for (; checkTile(ballLayer[ballIndex], x, y, ballIndex) != 0; x += dx, y += dy) {}
        // `reachMode` 2 widens `rightFlipperWallTile`; any other value widens `leftFlipperWallTile`.
        if (reachMode != 2) {
            leftFlipperWallTile = 3;
        } else {
            rightFlipperWallTile = 6;
        }
        for (; checkTile(ballLayer[ballIndex], x, y, ballIndex) != 0; x += dx, y += dy) {}
        // The default reach is restored before the last pass, so later callers of `checkTile` see
        // 2 and 5 again.
        if (reachMode != 2) {
            leftFlipperWallTile = 2;
        } else {
            rightFlipperWallTile = 5;
        }
        for (; checkTile(ballLayer[ballIndex], x, y, ballIndex) != 0; x += dx, y += dy) {}
        traceEndX = x;
        traceEndY = y;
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
            drawScene(false);
            clearHud();
        }
        if (titleIndex >= 0) {
            drawText(new String(texts[titleIndex]));
        }
        if (captionIndex >= 0) {
            drawLabel(new String(texts[captionIndex]), false);
        }
    }

    /**
     * Returns false and changes nothing when `keyStates[14]` is non-negative and flag 114 is clear.
     * Unlike `pushOverlay`, it saves seven counters rather than `savedScreen`.
     */
    private static boolean openOverlay(int kind) {
        if (keyStates[14] >= 0 && !flags[114]) {
            return false;
        }
        overlayKind = (byte) kind;
        state = 33;
        phase = 0;
        selectedIndex = 1;
        savedValues[0] = scratchIndex;
        savedValues[1] = scratchCount;
        savedValues[2] = scratchRatio;
        savedValues[3] = scratchA;
        savedValues[4] = scratchB;
        savedValues[5] = scratchC;
        savedValues[6] = scratchLong;
        return true;
    }

    /**
     * Records the current state first, so the overlay can later go back to it.
     */
    private static void pushOverlay() {
        savedScreen = state;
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
    private static void startParticles(int x, int y, int width, int height, int fromColor, int toColor, boolean inWorld,
            int emitTime, int startAngle, int endAngle, int gravityPull, int streaks) {
        gravity = gravityPull;
        particles[0] = 0;
        particles[1] = emitTime;
        particles[2] = x;
        particles[3] = y;
        particles[4] = x + width;
        particles[5] = y + height;
        particles[12] = inWorld ? 1 : 0;
        particles[6] = (fromColor & 0xff0000) >> 16;
        particles[7] = (fromColor & 0xff00) >> 8;
        particles[8] = fromColor & 0xff;
        particles[9] = (toColor & 0xff0000) >> 16;
        particles[10] = (toColor & 0xff00) >> 8;
        particles[11] = toColor & 0xff;
        particles[13] = startAngle * 256 / 360;
        particles[14] = endAngle * 256 / 360;
        particles[15] = streaks;
    }

    /*
     * Keeps the whole state of a ball-and-flipper table game in static fields and changes it through
     * reset, award, mode, lamp and animation routines, so every method reads and writes the same
     * shared globals rather than passing values along. resetTable rebuilds the table for a new game,
     * resetBall restores the values that last only one ball, and nextBall ends a ball with
     * endBallModes, stores the current player through syncStore, moves to the next player
     * and redraws the lamps with restoreLamps. Awards picked with applyMysteryAward switch the byte mode
     * fields, often keeping the previous value in a matching saved field that endBallModes or
     * restoreLamps later restores or discards. Animations finish through endAnimation, which can chain
     * into another animation or start or end a mode with startMode and endMode.
     */

    /**
     * Puts every table value back to its start for a new game. With fullReset false the score is
     * kept, which is how nextBall gives a second player a fresh table. The last steps store this
     * fresh state for currentPlayer, so the reset values become that player's saved state.
     */
    private static void resetTable(boolean fullReset) {
        ballsToRelease = 0;
        transition[2] = 0;
        checkpointSaved = false;
        setPage(0);
        resetCells();
        scoreOverflow = false;
        savedCenterMode = 0;
        centerMode = 0;
        flags[3] = false;
        holdState = 2;
        targetHit[0] = false;
        targetHit[1] = false;
        targetHit[2] = false;
        flags[6] = false;
        flags[5] = false;
        rampMode = 0;
        flags[10] = false;
        lapCount = 0;
        rightLevel = 0;
        bonusMode = 0;
        gameState = 0;
        multiballHits = 0;
        multiballGoal = 2;
        flags[2] = false;
        bumperHitsLeft = 15;
        bonusPoints = 0;
        multiplier = 1;
        flags[24] = false;
        // Only the first three of the six targetLit entries are cleared here.
        for (int i = 0; i < 3; i++) {
            targetLit[i] = false;
        }
        leftScore = 100000;
        flags[27] = false;
        rampScore = 150000;
        extraCount = 0;
        rolloverScore = 200000;
        savedSpecialMode = 0;
        specialMode = 0;
        spinCount = 0;
        rightShots = 0;
        centerShots = 0;
        rolloverCount = 0;
        laneLevel = 0;
        flags[17] = false;
        letterCount = 0;
        flags[29] = false;
        flags[30] = false;
        flags[31] = false;
        flags[32] = false;
        flags[33] = false;
        flags[34] = false;
        flags[35] = false;
        flags[18] = true;
        letterLamps[0] = 26;
        letterLamps[1] = 27;
        letterLamps[2] = 25;
        letterLamps[3] = 28;
        letterLamps[4] = 24;
        flags[36] = false;
        flags[37] = false;
        flags[38] = false;
        ballsLeft = 2;
        jackpotPasses = 0;
        jackpotCount = 0;
        centerCount = 0;
        centerHitsNeeded = 3;
        rolloverCount = 0;
        startTimer(14, -1);
        flags[15] = false;
        centerLevel = 0;
        flags[16] = false;
        flags[7] = false;
        kickoutStep = 0;
        kickoutLamp = 0;
        flags[39] = false;
        flags[8] = false;
        choice = 0;
        startTimer(13, -1);
        flags[19] = false;
        kickoutState = 0;
        for (int i = 0; i < 7; i++) {
            collected[i] = false;
            modeDone[i] = false;
        }
        resetBumpers();
        resetLocks();
        flags[40] = false;
        requestedScene = -1;
        for (int i = 0; i < 15; i++) {
            mysteryAvailable[i] = true;
        }
        flags[14] = true;
        savedBonusMode = 0;
        savedRampMode = 0;
        savedOrbitMode = 0;
        savedCenterMode = 0;
        orbitMode = 0;
        nextExtraScore = 250000000L;
        flags[41] = false;
        flags[49] = false;
        flags[42] = false;
        for (int i = 0; i < 7; i++) {
            modeDone[i] = false;
        }
        stageIndex = 0;
        timedMode = 0;
        // The score is reset only on a full reset; every other value above is reset in both cases.
        if (fullReset) {
            resetBall(true);
        }
        choiceFlags = new boolean[7];
        plungerCharge = 0;
        diverterAnim = 2;
        shownDiverterAnim = -1;
        flags[20] = false;
        flags[59] = false;
        flags[45] = false;
        bonusFactor = 0;
        bonusScore = 0L;
        // Applies stage 0 to match stageIndex, which was set to 0 just above.
        loadWorldSprite(0);
        extraBalls = 0;
        nextExtraScore = 250000000L;
        score = 0L;
        // Writing the state out here means a later load for this player returns these reset
        // values.
        syncStore(true, currentPlayer);
        flags[67] = false;
        tiltCount = 0;
        tiltTimer = -1L;
    }

    private static void clearTilt() {
        // Leaves the tilt state untouched while more than one ball is in play.
        if (ballsInPlay > 1) {
            return;
        }
        if (flags[67]) {
            tiltCount = 0;
            flags[67] = false;
            // With flags[45] set, the queued group 26 animation and the mode display are left as they
            // are; only the tilt flag and counter are cleared.
            if (!flags[45]) {
                if (groupQueued[26]) {
                    groupQueued[26] = false;
                    deactivateGroup(26);
                }
                restoreCheckpoint(true);
            }
            redraw = true;
        }
    }

    /**
     * Restores the values that last for a single ball: key state, lane, bumper and sling counters,
     * and base values of 150000 for the orbit, 100000 for the ramp, 60000 for bumpers and slings
     * and 200000 for the jackpot.
     */
    private static void resetBall() {
        for (int i = 0; i < 4; i++) {
            ballNoGravity[i] = false;
            ballLaunchTime[i] = -1L;
        }
        flags[0] = false;
        flags[1] = false;
        flags[13] = false;
        rampScore = 150000;
        flags[11] = false;
        leftScore = 100000;
        spinCount = 0;
        rightShots = 0;
        centerShots = 0;
        rolloverCount = 0;
        laneLevel = 0;
        awardScore = 60000;
        awardBonus = 60000;
        flags[17] = false;
        flags[25] = false;
        flags[26] = false;
        rolloverScore = 200000;
        totalUnits = 3;
        // With totalUnits set to 3, this fills unitsPerSlot with 1, 1, 1.
        distributeUnits();
        flags[28] = false;
        orbitCount = 0;
        flags[22] = true;
        flags[23] = false;
        jackpotPasses = 0;
        jackpotCount = 0;
        centerCount = 0;
        centerHitsNeeded = 3;
        centerLevel = 0;
        flags[16] = false;
        // done points to the same array as modeDone, so this clears modeDone entries 5 and 3.
        boolean[] done = modeDone;
        modeDone[5] = false;
        done[3] = false;
        extraCount = 0;
        // flags[28] was cleared a few lines up, so here only rampMode decides: any mode other than
        // 15 becomes 7.
        if (rampMode != 15 && !flags[28]) {
            rampMode = 7;
            setObjectState(44, 3);
        }
        lapCount = 0;
        // After the branch above, rampMode is either 7 or 15, so flags[10] ends up true here.
        flags[10] = rampMode != 0;
        prepareLaunch((byte) 3);
        flags[42] = false;
        kickoutState = 0;
        flags[41] = false;
        bonusPoints = 10000;
        plungerCharge = 0;
        // Applies the current stage again, so a new ball keeps the stage already reached.
        loadWorldSprite(stageIndex);
    }

    /**
     * Acts only on key 4; any other key leaves requestedScene and every mode unchanged. The chosen
     * award is read from awardChoice, and after any choice requestedScene is set back to -1.
     */
    private static void applyMysteryAward(int key) {
        int mode = 0;
        if (key == 4) {
            switch (awardChoice) {
                case 0:
                    leftMode = 4;
                    activate(1);
                    break;
                case 1:
                case 7:
                case 9:
                case 10:
                    if (awardChoice == 1) {
                        // round the spin count up to the next multiple of three
                        while (spinCount % 3 != 0 && spinCount != 0) {
                            // For example, a spin count of 4 becomes 6, while 0 stays 0 because of
                            // the second condition.
                            spinCount++;
                        }
                        // The lane level goes up by one but never past 4.
                        if (laneLevel < 4) {
                            laneLevel++;
                        }
                        flags[17] = true;
                        for (int i = 0; i < 3; i++) {
                            setObjectState(36 + i, 0);
                        }
                    } else {
                        // Choices 7, 9 and 10 select modes 14, 12 and 13.
                        if (awardChoice == 7) {
                            mode = 14;
                        } else if (awardChoice == 9) {
                            mode = 12;
                        } else if (awardChoice == 10) {
                            mode = 13;
                        }
                        // While bonus mode 15 runs it keeps running and the new mode is saved for
                        // later; otherwise the running mode is saved and the new one takes over.
                        if (bonusMode == 15) {
                            savedBonusMode = (byte) mode;
                        } else {
                            savedBonusMode = bonusMode;
                            bonusMode = (byte) mode;
                        }
                    }
                    // Choice 1 sets lamp 70 to state 0 and the three mode choices set it to state
                    // 3; lamp 75 gets state 3 in every case.
                    setObjectState(70, awardChoice == 1 ? 0 : 3);
                    setObjectState(75, 3);
                    break;
                case 2:
                    rightMode = 5;
                    activate(2);
                    break;
                case 3:
                    setObjectState(53, 0);
                    kickoutState = 1;
                    flags[7] = true;
                    kickoutLamp = 4;
                    choice = 4;
                    kickoutStep = 0;
                    setKickoutLamp(kickoutLamp, 0);
                    break;
                case 4:
                    if (centerMode == 9) {
                        savedCenterMode = centerMode;
                    }
                    centerMode = 10;
                    setObjectState(46, 3);
                    break;
                case 5:
                    // Only a ramp mode of 19 is kept to be restored; any other previous ramp mode
                    // is dropped.
                    savedRampMode = rampMode == 19 ? rampMode : (byte) 0;
                    rampMode = 8;
                    openDiverter();
                    setObjectState(44, 3);
                    break;
                case 6:
                    // The guard means picking this award while center mode 9 already runs does
                    // nothing, so the multiplier is not doubled twice.
                    if (centerMode != 9) {
                        centerMode = 9;
                        setObjectState(46, 3);
                        for (int i = 0; i < 3; i++) {
                            setObjectState(29 + i, 0);
                            targetLit[i] = true;
                        }
                        if (multiplier != 8) {
                            // Doubling walks 1, 2, 4, 8 and stops at 8; for example, a multiplier
                            // of 2 becomes 4 and lamp 21 is set.
                            multiplier += multiplier;
                        }
                        if (multiplier == 8) {
                            setObjectState(22, 3);
                        } else if (multiplier == 4) {
                            setObjectState(21, 3);
                        } else {
                            setObjectState(20, 3);
                        }
                    }
                    break;
                case 8:
                    // Starting orbit mode 6 clears lockCount and all four orbit targets; if it
                    // already runs, nothing changes.
                    if (orbitMode != 6) {
                        savedOrbitMode = orbitMode;
                        orbitMode = 6;
                        setObjectState(45, 3);
                        lockCount = 0;
                        for (int i = 0; i < 4; i++) {
                            setObjectState(48 + i, 1);
                            lockLetters[i] = false;
                        }
                        setObjectState(47, 1);
                    }
                    break;
                case 11:
                    savedCenterMode = centerMode;
                    centerMode = 0;
                    centerCount = 3;
                    setObjectState(46, 3);
                    break;
                case 12:
                    flags[10] = true;
                    rampMode = 19;
                    setObjectState(44, 3);
                    lapCount = 0;
                    break;
                case 13:
                    savedSpecialMode = specialMode;
                    specialMode = 18;
                    flags[38] = true;
                    flags[43] = false;
                    activate(7, false);
                    break;
                case 14:
                    extraCount = 0;
                    for (int i = 0; i < 3; i++) {
                        setObjectState(71 + i, 1);
                    }
                    savedSpecialMode = specialMode;
                    specialMode = 17;
                    activate(7, false);
                    break;
                default:
                    break;
            }
            requestedScene = -1;
        }
    }

    // Stores the current player's state, moves on to the next player and restores that player's table.
    private static void nextBall() {
        flags[78] = true;
        checkpointSaved = false;
        endBallModes();
        syncStore(true, currentPlayer);
        currentPlayer = currentPlayer % playerCount + 1;
        // ballsLeft drops only when play wraps back to player 1, so ballsLeft still 2 with player
        // 2 next happens only on the first change to player 2. That player then gets a fresh table
        // with the score kept, instead of loading stored state.
        if (ballsLeft == 2 && currentPlayer == 2) {
            resetTable(false);
        } else {
            syncStore(false, currentPlayer);
        }
        resetCells();
        restoreLamps();
        // ballsLeft goes down once per full round of players and is held at 0 or above.
        if (currentPlayer == 1 && ballsLeft > 0) {
            ballsLeft--;
        }
        if (ballsLeft < 0) {
            ballsLeft = 0;
        }
    }

    /**
     * Clears the modes that last only one ball and puts back the saved modes they replaced, then
     * sets the matching lamps.
     */
    private static void endBallModes() {
        holdState = 2;
        setObjectState(19, 1);
        setObjectState(18, 1);
        resetFlippers();
        byte value;
        // Ramp mode 19 survives the end of a ball, whether it is running or saved; any other ramp
        // mode is cleared to 0.
        if (savedRampMode == 19) {
            value = 19;
            rampMode = value;
        } else if (rampMode != 19) {
            value = 0;
            rampMode = value;
        }
        // Lamp 44 gets state 1 when no ramp mode runs and state 0 otherwise.
        setObjectState(44, rampMode == 0 ? 1 : 0);
        savedRampMode = 0;
        if (rightMode == 5) {
            rightMode = 0;
            deactivateGroup(2);
        }
        // Special mode 17 is ended here but mode 18 is left running.
        if (specialMode == 17 || specialMode == 0) {
            savedSpecialMode = 0;
            specialMode = 0;
            deactivateGroup(7);
        }
        if (centerMode == 10) {
            // Center mode 10 returns to 9 when any previous mode was saved, and to 0 with lamp 46
            // set to 1 when none was.
            if (savedCenterMode == 0) {
                centerMode = 0;
                savedCenterMode = 0;
                setObjectState(46, 1);
            } else {
                centerMode = 9;
                savedCenterMode = 0;
            }
        }
        if (centerMode == 9) {
            // With flags[24] set, all three multiplier lamps get state 0; otherwise only the lamp
            // for the current multiplier gets state 3 and lower ones get 0, so a multiplier of 1
            // changes no lamp.
            if (flags[24]) {
                for (int i = 0; i < 3; i++) {
                    setObjectState(20 + i, 0);
                }
            } else {
                int lamp;
                switch (multiplier) {
                    case 2:
                        lamp = 20;
                        setObjectState(lamp, 3);
                        break;
                    case 4:
                        setObjectState(20, 0);
                        lamp = 21;
                        setObjectState(lamp, 3);
                        break;
                    case 8:
                        setObjectState(20, 0);
                        setObjectState(21, 0);
                        lamp = 22;
                        setObjectState(lamp, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        // Orbit mode 16 is handled like center mode 10: back to 6 if a previous mode was saved,
        // otherwise off.
        if (orbitMode == 16) {
            if (savedOrbitMode == 0) {
                orbitMode = 0;
                savedOrbitMode = 0;
                setObjectState(45, 1);
            } else {
                orbitMode = 6;
                savedOrbitMode = 0;
            }
        }
        if (orbitMode == 6) {
            savedOrbitMode = 0;
            setObjectState(45, 3);
        }
        if (leftMode == 4) {
            leftMode = 0;
            deactivateGroup(1);
        }
        choice = 0;
        kickoutLamp = 0;
        kickoutStep = 0;
        // Passing lamp 4 with state 1 sets all four kickout lamps to state 1.
        setKickoutLamp(4, 1);
        startTimer(13, -1);
        flags[8] = false;
        flags[7] = false;
        setObjectState(53, 1);
        refreshModeLamps(false);
    }

    /**
     * Rebuilds every lamp from the loaded player state after a player change and drops all saved
     * modes, so a mode that was waiting to be restored is lost.
     */
    private static void restoreLamps() {
        savedBonusMode = 0;
        savedRampMode = 0;
        savedOrbitMode = 0;
        savedCenterMode = 0;
        savedSpecialMode = 0;
        if (specialMode != 0) {
            activate(7);
        }
        setObjectState(75, bonusMode == 0 ? 1 : 3);
        setObjectState(70, bonusMode == 0 ? 1 : 3);
        setObjectState(44, rampMode == 0 ? 1 : 0);
        setObjectState(45, orbitMode == 0 ? 1 : 3);
        setObjectState(46, centerMode == 0 ? 1 : 3);
        if (lockCount == 3) {
            setObjectState(47, 3);
        }
        for (int i = 0; i < 3; i++) {
            setObjectState(36 + i, 1);
        }
        for (int i = 0; i < 3; i++) {
            setObjectState(54 + i, targetHit[i] ? 0 : 1);
        }
        // All three targets hit sets both side modes to 1; otherwise the two side animations are
        // stopped.
        if (targetHit[0] && targetHit[1] && targetHit[2]) {
            rightMode = 1;
            leftMode = 1;
            refreshModeLamps(false);
        } else {
            deactivateGroup(1);
            deactivateGroup(2);
        }
        // Lamp 20 + i stands for multiplier 2, 4 or 8, since 1 << i + 1 shifts by i + 1. For a
        // multiplier of 4, lamp 20 gets state 0, lamp 21 gets 0 or 3 depending on flags[14], and
        // lamp 22 is skipped.
        for (int i = 0; i < 3; i++) {
            int lamp;
            int state;
            if (flags[24]) {
                lamp = 20 + i;
                state = 0;
            } else if (multiplier > 1 << i + 1) {
                lamp = 20 + i;
                state = 0;
            } else {
                if (multiplier != 1 << i + 1) {
                    continue;
                }
                lamp = 20 + i;
                state = flags[14] ? 0 : 3;
            }
            setObjectState(lamp, state);
        }
        for (int i = 0; i < 3; i++) {
            // For example, rightLevel 2 gives lamps 40 and 41 state 0 and lamp 42 state 1.
            setObjectState(40 + i, rightLevel >= i + 1 ? 0 : 1);
        }
        for (int i = 0; i < 7; i++) {
            setObjectState(10 + i, collected[i] ? 0 : 1);
        }
        for (int i = 0; i < 5; i++) {
            // For example, a letterCount of 3 gives the first three entries of letterLamps state 0
            // and the last two state 1.
            setObjectState(letterLamps[i], letterCount - 1 >= i ? 0 : 1);
        }
        for (int i = 0; i < 3; i++) {
            setObjectState(29 + i, targetLit[i] ? 0 : 1);
        }
    }

    /**
     * Clears flippers, timers, lanes, multiball, popups and messages before switching to event
     * screen 12. The type and parameter are kept in eventData for later steps.
     */
    private static void startEvent(byte type, byte param) {
        resetFlippers();
        resetTimers();
        cancelTransition();
        // The inserts are reset only while stageIndex is 3 or lower.
        if (stageIndex + 1 < 5) {
            resetCollected();
        }
        saveCheckpoint();
        resetCells();
        clearMessages();
        gameState = 6;
        setPage(12);
        eventData[0] = type;
        eventData[1] = param;
        eventData[2] = 0;
        flags[44] = true;
        // Only type 1 has its own setup; any other type just stores its data and shows the event
        // screen.
        switch (type) {
            case 1:
                hintCode = 0;
                captureBall(-1, -1, 8, 283, -2, (byte) 5);
                flashPlayArea(1, 150, 16777215);
                addHudFlash(true, 1);
                startTimer(11, 1);
                break;
            default:
                break;
        }
    }

    // Switches off all kickout lamps (65..68) and sets the given one to the given state.
    private static void setKickoutLamp(int lamp, int state) {
        for (int i = 0; i < 4; i++) {
            setObjectState(65 + i, 1);
        }
        // The lamp argument counts from 1, so 1 selects lamp 65 and 4 selects lamp 68.
        setObjectState(65 + (lamp - 1), state);
    }

    private static void scoreHit(int points, boolean withParticles) {
        flags[47] = true;
        // Points are multiplied by ten before they are added, so a hit worth 500 adds 5000.
        addScore((long) (points * 10));
        gaugeHits++;
        shakeFor(3, 3, 350);
        if (withParticles) {
            startParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
        }
        // The camera moves only when the streak equals 15 exactly, not on every hit after that.
        if (gaugeHits == 15) {
            timerCommand(0, 0, 0);
        }
    }

    private static void incrementHurry() {
        hurryCount++;
        // The new hurry count is shown as a popup, for example the text "3" after the third call.
        addNotice(new StringBuffer().append("").append(hurryCount).toString(), true, false);
        startTimer(20, 2);
    }

    private static void showBannerMessage(boolean flash, int style) {
        if (flash) {
            flashPlayArea(1, 66, 16777215);
        }
        addHudFlash(true, 1);
        showDialog(getText(222), getText(223), style);
    }

    private static void startWizard() {
        deactivateGroup(33);
        activate(34, false);
        timerCommand(0, 15000, 0);
        timedMode = 10;
        gameState = 10;
        setPage(19);
        redraw = true;
    }

    /**
     * Does nothing unless wizard mode 10 is running. With restore false the screen and mode stay
     * as they are, but the wizard animation and the whole kickout state are still cleared.
     */
    private static void endWizard(boolean restore) {
        if (gameState == 10) {
            if (restore) {
                timerCommand(-32768, 0, 0);
                gameState = 0;
                setPage(0);
                redraw = true;
                timedMode = 0;
            }
            deactivateGroup(34);
            kickoutState = 0;
            choice = 0;
            kickoutLamp = 0;
            kickoutStep = 0;
            flags[7] = false;
            setObjectState(53, 1);
            setKickoutLamp(4, 1);
        }
    }

    private static void hitLetterTarget(int index) {
        // Target index 0 to 4 maps to lamps 28 down to 24, the same lamps held in letterLamps.
        setObjectState(28 - index, 0);
        collectCount++;
        int anim;
        // The fifth hit awards 5,000,000, resets the count and all five lamps, and plays animation
        // 23, which endAnimation follows with animation 4; earlier hits play animation 29.
        if (collectCount == 5) {
            flags[21] = true;
            addMessage(new StringBuffer().append("#C").append(getText(84)).toString(), true);
            addNotice("5000000", false, false);
            addScore(5000000L, false);
            collectCount = 0;
            for (int i = 0; i < 5; i++) {
                setObjectState(28 - i, 1);
            }
            resetFlippers();
            resetTimers();
            anim = 23;
        } else {
            anim = 29;
        }
        activate(anim, false);
    }

    private static void playBonusAnimation() {
        // Animation 32 is skipped while animation 2 is playing.
        if (!groupActive[2]) {
            activate(32, false);
        }
    }

    private static void tickCountdown() {
        int type;
        int duration;
        int color;
        // Modes 4 and 9 flash for 66 and mode 5 for 50, with mode 9 using a different colour; any
        // other mode flashes nothing but still counts down.
        switch (gameState) {
            case 4:
                type = 1;
                duration = 66;
                color = 10827810;
                flashPlayArea(type, duration, color);
                break;
            case 5:
                type = 1;
                duration = 50;
                color = 10827810;
                flashPlayArea(type, duration, color);
                break;
            case 9:
                type = 1;
                duration = 66;
                color = 16777215;
                flashPlayArea(type, duration, color);
                break;
            default:
                break;
        }
        idleLimit -= 1000L;
    }

    private static void finishAnimation(int anim) {
        endAnimation(anim, false, false);
    }

    private static void finishAnimationAndRefresh(int anim, boolean refresh) {
        endAnimation(anim, refresh, false);
    }

    // Stops an animation once it has reached its last frame and runs its follow-up.
    private static void endAnimation(int anim, boolean refresh, boolean flash) {
        if (groupActive[anim] && groupFrame[anim] >= groupFrames[anim].length - 1) {
            deactivateGroup(anim);
            if (refresh) {
                refreshModeLamps(true);
            }
            if (flash) {
                flashPlayArea(1, 90, 16777215);
            }
            boolean[] target;
            int index;
            switch (anim) {
                case 4:
                    target = flags;
                    index = 21;
                    break;
                case 23:
                    activate(4, false);
                    shakeFor(2, 2, 150);
                    return;
                case 26:
                    if (!flags[1]) {
                        if (!flags[20]) {
                            startMode(6, multiballHits, false);
                        } else {
                            endMode();
                        }
                        target = flags;
                        index = 21;
                        break;
                    }
                    target = flags;
                    index = 1;
                    break;
                default:
                    return;
            }
            target[index] = false;
        }
    }

    private static void startMode(int mode, byte addedBalls, boolean timed) {
        // flags[9] takes the previous value of flags[7], except that mode 1 always clears it, and
        // flags[7] is then cleared in every case.
        flags[9] = mode == 1 ? false : flags[7];
        flags[7] = false;
        // Mode 1 starts with 500000 points and every other mode with 2000000; the score of the
        // last mode is kept in previousModeScore before score restarts at zero.
        addScore(mode == 1 ? 500000L : 2000000L, false);
        previousModeScore = score;
        score = 0L;
        collectCount = 0;
        // addedBalls was read before this point, so a call from endAnimation with multiballHits still gives
        // ballsToRelease the old saved value even though multiballHits is cleared here.
        if (mode == 6 && gameState != 8) {
            multiballHits = 0;
        }
        flags[19] = false;
        gameState = 1;
        setPage(mode);
        ballsToRelease = addedBalls;
        togglePanel(true);
        resetTimers();
        resetFlippers();
        resetBumpers();
        // holdState 2 is the value set by resetTable and endBallModes, and in that case no hold
        // state is applied again.
        if (holdState != 2) {
            applyHoldState(holdState);
        }
        flags[21] = false;
        setBoardActive(true);
        setObjectState(9, 3);
        startBallSave(15);
        setModeTimer(timed);
        setObjectState(46, 3);
    }

    /**
     * Ends the running mode: hides the mode display, resets ramps and kickers and leaves ball save
     * on. Lamp 9 keeps its state while flags[28] is set.
     */
    private static void endMode() {
        restoreCheckpoint(false);
        togglePanel(false);
        setBoardActive(true);
        resetRamps();
        resetJackpotCount();
        flags[20] = false;
        if (!flags[28]) {
            setObjectState(9, 1);
        }
        if (rampMode != 0) {
            openDiverter();
        }
        // A pending multiball request held in flags[39] is applied and cleared here.
        if (flags[39]) {
            markCollected(5);
            saveCheckpoint();
            flags[39] = false;
        }
    }

    private static void playIdleAnimation() {
        // The idle animation starts only when none of animations 22, 27, 26, 29, 4 and 23 is
        // playing.
        if (!groupActive[22] && !groupActive[27] && !groupActive[26] && !groupActive[29] && !groupActive[4] && !groupActive[23]) {
            activate(22, false);
        }
    }

    private static void playSideAnimation(int side) {
        // side selects the pair of animations: side 0 checks 24 and 30, side 1 checks 25 and 31.
        // Animations 4 and 23 block both sides.
        if (!groupActive[24 + side] && !groupActive[30 + side] && !groupActive[4] && !groupActive[23]) {
            activate(24 + side, false);
        }
    }

    private static void resetTargets() {
        for (int i = 0; i < 3; i++) {
            setObjectState(54 + i, 1);
            targetHit[i] = false;
        }
        deactivateGroup(1);
        deactivateGroup(2);
        leftMode = 0;
        rightMode = 0;
    }

    /**
     * Shows the award text, counts the award in extraBalls and flashes and pulses the screen.
     */
    private static void awardExtra() {
        addHudFlash(true, 1);
        addMessage(getText(181), false);
        extraBalls++;
        shakeFor(1, 1, 100);
        vibrate(200);
    }

    /**
     * A new game's table: no cut-scene pending (so the table's ball is served at once rather than
     * deferred), the table and score of player 1, every mode timer stopped, and the first ball's
     * per-ball values.
     */
    private static void initLevel() {
        setPendingAction(-1);
        resetTable(true);
        resetTimers();
        resetBall();
    }

    // Spreads totalUnits as evenly as possible over the three slots.
    private static void distributeUnits() {
        byte base = (byte) (totalUnits / 3);
        int remainder = totalUnits % 3;
        unitSlot = 0;
        for (int i = 0; i < 3; i++) {
            // The first slots take the remainder: for example, 5 units give 2, 2, 1, and 3 units
            // give 1, 1, 1.
            if (remainder > 0) {
                unitsPerSlot[i] = (byte) (base + 1);
                remainder--;
            } else {
                unitsPerSlot[i] = base;
            }
        }
    }

    /*
     * Table-rule helpers called by runCommands, updateScene and the table methods. Lamps use
     * setObjectState (0 lit, 1 off, 3 blinking, 6 flash), lamp shows use activate and
     * deactivateGroup, and timers use startTimer and timerCommand.
     */

    /**
     * Lights lamp 9 and runs the ball save for the given number of seconds on timer 2. -1 stops
     * the timer and switches the lamp off; callers that keep lamp 9 lit through flags[28] light it
     * again themselves.
     */
    private static void startBallSave(int seconds) {
        setObjectState(9, seconds == -1 ? 1 : 3);
        startTimer(2, seconds);
    }

    // Any scoring shot other than the jackpot lane breaks the run of case 53 jackpots.
    private static void resetJackpotCount() {
        jackpotCount = 0;
    }

    // Clears both return lanes (commands 61 and 62) and their lamps 33 and 34.
    private static void resetFlippers() {
        flags[36] = false;
        flags[37] = false;
        setObjectState(33, 1);
        setObjectState(34, 1);
    }

    /**
     * Lights the lane lamp selected by commands 32 and 33 (0 lights 18, any other value 19) and
     * makes the matching command 34 or 35 the one that pays. The switch itself scores 12560 outside
     * modes 1 and 4.
     */
    private static void applyHoldState(byte mode) {
        holdState = mode;
        setObjectState(19, mode == 0 ? 1 : 0);
        setObjectState(18, mode == 0 ? 0 : 1);
        if (gameState != 1 && gameState != 4) {
            addScore(12560L);
        }
        resetJackpotCount();
    }

    /**
     * Marks return lane 61 (lamp 33, flags[36]) or 62 (lamp 34, flags[37]). Modes 0, 8 and 10
     * count it as hint 3 or 5, mode 1 as letter target 3 or 4, and mode 9 only pays.
     */
    private static void advanceMode(int cmd) {
        setObjectState(cmd == 61 ? 33 : 34, 6);
        if (cmd == 61) {
            flags[36] = true;
        } else {
            flags[37] = true;
        }
        switch (gameState) {
            case 0:
            case 8:
            case 10:
                showHint(cmd == 61 ? 3 : 5);
                resetJackpotCount();
                addScore(21300L);
                break;
            case 1:
                addScore(25120L, false);
                hitLetterTarget(cmd == 61 ? 3 : 4);
                break;
            case 9:
                addScore(21300L);
                break;
            default:
                break;
        }
    }

    /**
     * Marks hint k (0-2 standups, 3 and 5 the return lanes, 4 the scoop, 6 the ramp) once and
     * shows the seven-letter hint word with its lit letters. The seventh hint lights special 18,
     * keeping the running special mode in savedSpecialMode, and collects insert 3.
     */
    private static void showHint(int k) {
        if (modeDone[k]) {
            return;
        }
        modeDone[k] = true;
        showChoice(getText(85), k + 1, modeDone);
        for (int i = 0; i < 7; i++) {
            if (!modeDone[i]) {
                return;
            }
        }
        savedSpecialMode = specialMode;
        specialMode = 18;
        activate(7, false);
        addStyledMessage("#C<1" + getText(139) + ">", false, true);
        markCollected(3);
        addStyledMessage(getText(142), false, true, false, false, true);
    }

    /**
     * Lights lock target i (0 to 2, from case 42) in lockLetters and shows the four-letter lock word.
     */
    private static void markLockLetter(byte i) {
        if (!lockLetters[i]) {
            lockLetters[i] = true;
            showChoice(getText(86), i + 1, lockLetters);
        }
    }

    // Clears the lock targets of lamps 48 to 51 together with their count.
    private static void resetLocks() {
        for (int i = 0; i < 4; i++) {
            lockLetters[i] = false;
        }
        lockCount = 0;
    }

    /**
     * Marks round letter r (1 to 3, the case 60 hit count of mode 1) in doorOpen and shows the
     * four-letter round word.
     */
    private static void startRound(byte r) {
        if (!doorOpen[r - 1]) {
            doorOpen[r - 1] = true;
            showChoice(getText(87), r, doorOpen);
        }
    }

    // Clears the mode 1 round letters and their hit count; the fourth hit of a round starts over.
    private static void resetBumpers() {
        for (int i = 0; i < 4; i++) {
            doorOpen[i] = false;
        }
        timesDone = 0;
    }


    /**
     * Copies the standups 0..2 into their backup 3..5 when a mode starts, and copies them back when
     * it ends; restoring also drops both return lanes, which the backup does not hold.
     */
    private static void togglePanel(boolean save) {
        for (int i = 0; i < 3; i++) {
            if (save) {
                targetLit[3 + i] = targetLit[i];
            } else {
                targetLit[i] = targetLit[3 + i];
            }
        }
        if (!save) {
            flags[36] = false;
            flags[37] = false;
        }
    }

    /**
     * Redraws the drop target (54-56), standup (29-31) and return lane (33, 34) lamps from their
     * flags; with on false they are all switched off.
     */
    private static void setBoardActive(boolean on) {
        for (int i = 0; i < 3; i++) {
            setObjectState(54 + i, on && targetHit[i] ? 0 : 1);
            setObjectState(29 + i, on && targetLit[i] ? 0 : 1);
        }
        setObjectState(33, on && flags[36] ? 0 : 1);
        setObjectState(34, on && flags[37] ? 0 : 1);
    }

    /**
     * Re-derives the two completion modes after a mode: both return lanes hold orbit mode 16
     * (the previous orbit mode is saved only on entry), and all three standups light the centre
     * collect (centerMode 9) once.
     */
    private static void resetRamps() {
        if (flags[36] && flags[37]) {
            if (orbitMode != 16) {
                savedOrbitMode = orbitMode;
                orbitMode = 16;
            }
        } else if (orbitMode == 16) {
            orbitMode = savedOrbitMode;
        }
        setObjectState(45, orbitMode == 0 ? 1 : 3);
        if (targetLit[0] && targetLit[1] && targetLit[2] && centerMode != 9) {
            centerMode = 9;
            raiseMultiplier();
            setObjectState(46, 3);
        }
    }

    /**
     * Raises the collect multiplier one step (1, 2, 4, 8) when the centre collect is lit again;
     * flags[14] allows one step per collect. Lamps 20 to 22 show 2, 4 and 8: the current step
     * blinks and lower ones are lit. Once maxed (flags[24]) all three stay lit.
     */
    private static void raiseMultiplier() {
        if (flags[24]) {
            for (int i = 0; i < 3; i++) {
                setObjectState(20 + i, 0);
            }
            return;
        }
        if (flags[14]) {
            flags[14] = false;
            if (multiplier != 8) {
                multiplier += multiplier;
            }
            for (int i = 0; i < 3; i++) {
                if (multiplier == 2 << i) {
                    setObjectState(20 + i, 3);
                } else if (multiplier > 2 << i) {
                    setObjectState(20 + i, 0);
                } else {
                    break;
                }
            }
        }
    }

    // Standups are reset once the bonus they lit is collected, so the set can be made again.
    private static void collectBonus() {
        for (int i = 0; i < 3; i++) {
            targetLit[i] = false;
            setObjectState(29 + i, 1);
        }
    }

    // Takes the centre mode back from its one-level save; lamp 46 stays blinking while the centre
    // count is preset to 3 by the mystery award.
    private static void restoreCenterMode() {
        centerMode = savedCenterMode;
        savedCenterMode = 0;
        setObjectState(46, centerMode == 0 && centerCount != 3 ? 1 : 3);
    }

    /**
     * Starts orbit mode 6 (four lock hits, case 42) or 16 (both return lanes, case 61/62): lamp 45
     * blinks and the running orbit mode is kept in savedOrbitMode.
     */
    private static void startOrbitMode(byte newOrbitMode) {
        setObjectState(45, 3);
        savedOrbitMode = orbitMode;
        orbitMode = newOrbitMode;
        addStyledMessage(newOrbitMode == 16 ? getText(109) : "#C" + getText(176), false, false);
    }

    // Takes the orbit mode back from its one-level save, after orbit mode 6 or 16 was played.
    private static void restoreOrbitMode() {
        orbitMode = savedOrbitMode;
        savedOrbitMode = 0;
        setObjectState(45, orbitMode != 0 ? 3 : 1);
    }

    /**
     * Takes the ramp mode back from its one-level save and sets lamp 44. A ramp mode collected in
     * play that leaves none pending also closes the diverter, so ramp shots count laps again.
     */
    private static void restoreRampMode(boolean inPlay) {
        rampMode = savedRampMode;
        savedRampMode = 0;
        setObjectState(44, rampMode != 0 ? 3 : 1);
        if (inPlay && rampMode == 0) {
            closeDiverter(false);
        }
    }

    /**
     * Opens the ramp diverter (flags[10]), so the next ramp shot drops into the hole instead of
     * counting a lap; the diverter toy at (89, 150) plays its opening animation (level 4).
     */
    private static void openDiverter() {
        flags[10] = true;
        diverterAnim = 4;
    }

    /**
     * Closes the ramp diverter. In play the toy plays its closing animation (level 1); after a
     * drain it is simply shown closed (level 0).
     */
    private static void closeDiverter(boolean instant) {
        flags[10] = false;
        diverterAnim = instant ? (byte) 0 : (byte) 1;
    }

    /**
     * Sets the diverter toy animation for a ramp shot: 1 flips the closed toy as the ball rolls
     * over it, 4 replays the opening of the open toy over a ball in the hole.
     */
    private static void setDiverterAnim(byte level) {
        diverterAnim = level;
    }

    /**
     * Shows the diverter toy for a new ball: with the diverter open it plays its opening animation
     * and then repeats it the given number of times; otherwise it shows closed.
     */
    private static void prepareLaunch(byte repeats) {
        diverterRepeats = repeats;
        diverterAnim = flags[10] ? (byte) 4 : (byte) 0;
    }

    /**
     * Restarts the side mode lamp shows (groups 1 and 2) while both side modes are at 1; with
     * restart set they are stopped first, so side modes below 1 leave them off.
     */
    private static void refreshModeLamps(boolean restart) {
        if (restart) {
            deactivateGroup(1);
            deactivateGroup(2);
        }
        if (leftMode == 1 && rightMode == 1) {
            activate(1);
            activate(2);
        }
    }

    /**
     * Collects insert k (lamps 10 to 16) with its caption; insert 3 also collects insert 4. The
     * seventh insert lights bonus mode 15 (the stage event of case 52), saving the running one.
     */
    private static void markCollected(int k) {
        if (collected[k]) {
            return;
        }
        addFlashedMessage(getText(30 + 2 * k) + "\n#C<2" + getText(31 + 2 * k) + ">", true, 1);
        if (k == 3) {
            setObjectState(14, 0);
            collected[4] = true;
        }
        setObjectState(10 + k, 0);
        collected[k] = true;
        for (int i = 0; i < 7; i++) {
            if (!collected[i]) {
                return;
            }
        }
        flashPlayArea(1, 66, 16777215);
        addStyledMessage(getText(177), true, true);
        addFlashedMessage("#C<1" + getText(54) + ">\n#C" + getText(178), false, 1);
        savedBonusMode = bonusMode;
        bonusMode = 15;
        setObjectState(70, 3);
        setObjectState(75, 0);
    }

    /**
     * Counts one orbit round while no special mode runs: the first totalUnits rounds of a set pay
     * rolloverScore (raised by 100000 each time) and light the progress lamps 71 to 73, each lamp after
     * its share in unitsPerSlot. The last round of the set lights special 17.
     */
    private static void handleHit(boolean silent) {
        flashPlayArea(1, 66, 0x94E5FF);
        extraCount++;
        if (extraCount > totalUnits) {
            return;
        }
        addScore((long) rolloverScore, false);
        rolloverCount++;
        if (!silent) {
            addStyledMessage("#C<1" + getText(143) + " " + rolloverCount + ">\n" + "#C" + rolloverScore, true, true);
        }
        int done = 0;
        for (int i = 0; i < 3; i++) {
            done += unitsPerSlot[i];
            if (extraCount >= done) {
                setObjectState(71 + i, 0);
                unitSlot = (byte) (i + 1);
            }
        }
        rolloverScore += 100000;
        if (extraCount == totalUnits) {
            extraCount = 0;
            savedSpecialMode = specialMode;
            specialMode = 17;
            activate(7, false);
        }
    }

    // Switches the special 17 progress lamps off once special 17 is collected.
    private static void clearProgressLamps() {
        for (int i = 0; i < 3; i++) {
            setObjectState(71 + i, 1);
        }
    }

    // Takes the special mode back from its one-level save; group 7 shows whether one is lit.
    private static void restoreSpecialMode() {
        specialMode = savedSpecialMode;
        savedSpecialMode = 0;
        if (specialMode != 0) {
            activate(7);
        } else {
            deactivateGroup(7);
        }
    }

    /**
     * Collects special 18. Until it has been played (flags[43], cleared again by the mystery award
     * that relights special 18) it starts the energy mode 7: gameState 7 and the timer 17 intro,
     * whose fourth step starts the 30-second timedMode 7. Afterwards it pays 5,000,000.
     */
    private static void handleSwitch(boolean played) {
        endWizard(true);
        if (!played) {
            flags[43] = true;
            gameState = 7;
            animTick = 0;
            startTimer(17, 1);
        } else {
            addScore(5000000L, false);
            addNotice("5000000", true, false);
        }
    }

    /**
     * Pays a mode 4 shot once per slot: base times centerLevel goes into bonus. The shot that uses
     * the last of centerCount adds 10,000,000 times centerLevel and plays the closing show of
     * group 26, after which updateScene ends the mode with finishRound.
     */
    private static void giveReward(int base, int slot) {
        if (rewardPaid[slot]) {
            return;
        }
        bonus += base * centerLevel;
        centerCount--;
        if (centerCount == 0) {
            bonus += 10000000 * centerLevel;
            addStyledMessage("#C" + getText(171), true, false);
            addNotice("" + bonus, false, true);
            flashPlayArea(1, 80, 16777215);
            flags[1] = true;
            activate(26, false);
        } else {
            rewardPaid[slot] = true;
            if (centerLevel <= 1) {
                addNotice("" + base, true, false);
            } else {
                addSplitNotice("" + base, "" + centerLevel, "x", true, false);
            }
        }
    }

    /**
     * Ends mode 4, on its timeout or after its last shot: the collected bonus is paid, the target
     * shows stop and the table lamps come back as after a drain in mode 4.
     */
    private static void finishRound() {
        timerCommand(-32768, 0, 0);
        gameState = 0;
        setPage(0);
        addScore((long) bonus, false);
        bonus = 0;
        flags[15] = false;
        deactivateGroup(1);
        deactivateGroup(2);
        deactivateGroup(7);
        setObjectState(46, 1);
        restoreCheckpoint(false);
        resetRamps();
        flashPlayArea(1, 66, 16777215);
        centerCount = 0;
        timedMode = 0;
    }

    /**
     * Ends the one-shot mode 3 (orbit mode 16) and returns to mode 0 with the table restored. A
     * mode 3 award (won, after the command batch) collects insert 2; a drain does not.
     */
    private static void updateBonusStage(boolean won) {
        deactivateGroup(3);
        restoreCheckpoint(true);
        if (flags[28]) {
            setObjectState(9, 0);
        }
        if (bonusMode == 14) {
            setObjectState(70, 3);
        }
        flags[27] = false;
        gameState = 0;
        setPage(0);
        if (won) {
            markCollected(2);
        }
    }

    /**
     * Pays a choice in mode 5 and pushes the mode 5 countdown bar back by one step, two for the
     * 400000 choice (the standups).
     */
    private static void payAndRewindBar(int points) {
        addScore((long) points, false);
        barPosition -= barStep * (points == 400000 ? 2 : 1);
    }

    /**
     * A lit shot in the last-ball mode 8 (no multiball yet) starts a two-ball multiball; the mode 8
     * shows are stopped unless leftMode or a special mode still needs them.
     */
    private static void startMultiball() {
        gameState = 0;
        if (leftMode == 0) {
            deactivateGroup(1);
        }
        if (specialMode == 0) {
            deactivateGroup(7);
        }
        flashPlayArea(1, 66, 16777215);
        saveCheckpoint();
        resetCells();
        startMode(1, (byte) 1, false);
    }

    /**
     * Mode 8 ramp shot: with the ball in the ramp hole (free false) it is held there and kicked out
     * as the multiball of startMultiball starts.
     */
    private static void toggleSlots(boolean free) {
        if (!free) {
            captureBall(115, 124, 115, 124);
        }
        startMultiball();
    }

    /**
     * Ends the multiball: the closing show of group 26 plays with flags[20] set, so endAnimation
     * ends the mode with endMode when it finishes.
     */
    private static void clearRound() {
        flags[1] = false;
        activate(26, false);
    }

    // Untimed modes clear the countdown, so a stale timer cannot end them; timed ones run 30 s.
    private static void setModeTimer(boolean timed) {
        if (timed) {
            timerCommand(0, 30000, 0);
            idleLimit = 5000L;
        } else {
            timerCommand(-32768, 0, 0);
        }
    }

    // First launch of each ball: the launch lamp show (group 32) plays.
    private static void startIntro() {
        playBonusAnimation();
    }

    /**
     * Cancels any ball hold or fade still running when the stage event starts, so that the event's
     * own capture (captureBall, ignored while one is active) takes the ball.
     */
    private static void cancelTransition() {
        transition[2] = 0;
        fadeType = 0;
        transitionType = 0;
    }

    /**
     * Prepares the next stage while one is left: the seven inserts are cleared, so they can be
     * collected again during the next stage.
     */
    private static void resetCollected() {
        for (int i = 0; i < 7; i++) {
            collected[i] = false;
            setObjectState(10 + i, 1);
        }
    }

    // Queues the stage-clear cut-scene: step table 106 while a next stage exists, table 0 for the
    // last one.
    private static void queueStageScript(int scene) {
        setPendingAction(scene);
    }

    /**
     * Last step of the stage event (gameState 6): the seven hints start over, the held ball is
     * dropped and play goes back to mode 0 with the table lamps restored and the new multiplier
     * letter lit. Stages 0 to 3 move on one stage and serve a new ball; the last stage arms the
     * bonus round instead, which timer 5 starts a second later.
     */
    private static void endEvent() {
        for (int i = 0; i < 7; i++) {
            modeDone[i] = false;
        }
        transition[2] = 0;
        removeBall(0);
        gameState = 0;
        setPage(0);
        restoreCheckpoint(true);
        if (bonusMode != 0) {
            setObjectState(70, 3);
        }
        setObjectState(letterLamps[letterCount - 1], 0);
        if (stageIndex < 4) {
            stageIndex++;
            resetBall(false);
            respawnBall(0);
            return;
        }
        togglePanel(true);
        collectBonus();
        resetFlippers();
        saveCheckpoint();
        resetCells();
        activate(33);
        flags[45] = true;
        startTimer(5, 1);
    }

    /**
     * Starts the bonus round's scoring: every point is multiplied by (stage + 1) * 2 and counted
     * in bonusScore, which starts at initialScore.
     */
    private static void startBonusScoring(int initialScore) {
        bonusFactor = (byte) ((stageIndex + 1) * 2);
        bonusScore = initialScore;
    }

    /**
     * Ends a bonus round that ran out of time: the tilt set by timedMode 9 to drain the ball is lifted,
     * so the relaunched ball plays on at once, and the round's factor is dropped.
     */
    private static void endBonusRound() {
        tiltCount = 0;
        flags[67] = false;
        bonusFactor = 0;
    }

    /**
     * End-of-ball count after a drain: 15000 per jackpot lane pass and 5000 per second of ball
     * time, after the line of a mode that ended with the ball (mode 4 pays its bonus here). Timer
     * 5 serves the next ball after 3 to 5 seconds; unless the game is over, the next player and
     * ball are set up now.
     */
    private static void awardBallBonus(boolean modeEnded, int prevMode) {
        int lanes = jackpotPasses * 15000;
        int time = playTime / 1000 * 5000;
        boolean clear = true;
        int delay = 4;
        clearTilt();
        flags[2] = false;
        if (modeEnded && prevMode == 4) {
            addStyledMessage("#C<1" + getText(138) + ">\n#C" + bonus, true, true);
            addScore((long) bonus, false);
            bonus = 0;
            clear = false;
            delay = 5;
        } else if (modeEnded && prevMode == 5) {
            addStyledMessage("#C" + getText(164), true, false);
            clear = false;
            delay = 5;
        } else if (modeEnded && prevMode == 11 && jackpotPasses == 0) {
            delay = 3;
        }
        startTimer(5, delay);
        if (jackpotPasses > 0) {
            addStyledMessage("#C<1" + getText(98) + " " + jackpotPasses + ">\n#C" + lanes, clear, true, false, false, true);
            clear = false;
        }
        addStyledMessage("#C<1" + getText(99) + ">\n#C" + time, clear, true, false, false, true);
        addStyledMessage("#C<1" + getText(97) + ">\n#C" + (lanes + time), false, true);
        if (jackpotPasses == 0 && gameState != 11) {
            addStyledMessage("#C<1" + getText(110) + ">\n#C" + nextExtraScore, false, true, false, false, true);
        }
        addScore((long) (lanes + time), false);
        if (gameState != 11) {
            nextBall();
            resetBall();
            activate(4);
        }
    }

    /*
     * Runs the per-frame timing and top HUD drawing of a MIDP Canvas game on a 176x220 screen.
     * updateFrame turns wall-clock time into a capped, slowed frame delta, advances the game clock
     * now and hands control to the menu, play or scene updater chosen by state. drawHud then
     * repaints the 27-pixel HUD strip according to screen. Each level's setup runs only when
     * redraw is set or screen differs from lastScreen, while hudTimer, bonusTimer and
     * rankTimer advance by elapsed on every pass. All state is static and shared with the drawing
     * helpers, which draw through graphics and leave its clip changed.
     */

    public PinballCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Repaints once every frameDelay milliseconds while state is not negative; state -1 (exit,
     * or a more-games request) stops the players and ends the MIDlet.
     */
    public final void run() {
        while (state >= 0) {
            paintTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = frameDelay - (System.currentTimeMillis() - paintTime);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        stopPlayers();
        closePlayers();
        mmpinballMIDlet.instance.destroyApp(true);
    }

    /**
     * Runs one frame, unless the game is paused. The first frame makes the image table, the random
     * source and the message queue. The frame reads the key snapshot taken at the end of the
     * previous one, so a release (-1) is seen for exactly one frame.
     */
    public final void paint(Graphics g) {
        graphics = g;
        // While hidden or paused (flags[98], set by pauseGame) the game waits: no frame runs.
        if (flags[98]) {
            return;
        }
        if (firstPaint) {
            firstPaint = false;
            initImages();
            rng = new Random(System.currentTimeMillis());
            messages = new Vector();
        }
        // Scripted screens advance only while the canvas is on screen.
        flags[115] = isShown();
        updateFrame();
        blinkCounter++;
        for (int i = 0; i < 23; i++) {
            keyStates[i] = keyStatesLive[i];
            if (keyStatesLive[i] < 0) {
                keyStatesLive[i] = 0;
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        byte key = mapKeyCode(keyCode);
        if (keyStatesLive[key] <= 0) {
            keyStatesLive[key] = 1;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte key = mapKeyCode(keyCode);
        if (keyStatesLive[key] > 0) {
            keyStatesLive[key] = -1;
        }
    }

    /**
     * Key index of a key code: 1 up, 2 down, 3 left, 4 right, 5 fire (keys 2/8/4/6/5 too), 6 to 10
     * the keys 0, 1, 3, 7 and 9, 11 star, 12 pound, 13 and 14 the left and right soft keys. Other
     * keys give 0, which nothing reads.
     */
    private static byte mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 14;
            case -6:
                return 13;
            case -5:
            case KEY_NUM5:
                return 5;
            case -4:
            case KEY_NUM6:
                return 4;
            case -3:
            case KEY_NUM4:
                return 3;
            case -2:
            case KEY_NUM8:
                return 2;
            case -1:
            case KEY_NUM2:
                return 1;
            case KEY_NUM0:
                return 6;
            case KEY_NUM1:
                return 7;
            case KEY_NUM3:
                return 8;
            case KEY_NUM7:
                return 9;
            case KEY_NUM9:
                return 10;
            case KEY_STAR:
                return 11;
            case KEY_POUND:
                return 12;
            default:
                return 0;
        }
    }

    // Drops every held or released key, so nothing carries over into the next screen.
    private static void clearKeys() {
        for (int i = 0; i < 23; i++) {
            keyStates[i] = 0;
            keyStatesLive[i] = 0;
        }
    }

    private void updateFrame() {
        scratchLong = System.currentTimeMillis();
        // On the first frame both clocks start at the current time, so the delta below is zero and
        // is then raised to the 1 ms floor.
        if (currentTime == -1L) {
            currentTime = scratchLong;
            now = scratchLong;
        }
        // frame delta in milliseconds, capped and slightly slowed down
        elapsed = (int) (scratchLong - currentTime);
        // Example: 100 ms elapsed is cut to 83, scaled to 83 * 90 / 100 = 74, and timeScale
        // becomes (74 << 12) / 1000 = 303.
        if (elapsed > 83) {
            elapsed = 83;
        }
        elapsed = elapsed * 90 / 100;
        // A zero delta, as on the first frame or on two frames within the same millisecond,
        // becomes 1 so that timers always move.
        if (elapsed < 1) {
            elapsed = 1;
        }
        // Shifting left by 12 before dividing keeps the fraction, giving the delta in seconds
        // scaled by 4096.
        timeScale = (elapsed << 12) / 1000;
        // currentTime takes the real time while now gains only the scaled delta, so the two
        // clocks drift apart.
        currentTime = scratchLong;
        now += (long) elapsed;
        // state selects which updater runs; values not listed, such as 7 to 9, run none, and
        // only the timing above advances.
        switch (state) {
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
                runState();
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
                stepState();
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
     * The dialog that openDialog opens (109) and the scenes it leads to. 109 asks about scene
     * dialogKind: up and down pick row 0 (watch it) or row 1 (skip it), fire or the right soft key
     * confirms. Scene k runs state 56 + 3k (loads the scene videos), 57 + 3k (draws the screen and
     * starts video 18 + 6k of /VIDEO_OPTIONAL.pak in the top panel) and 58 + 3k (plays it; when
     * it ends the scene pays its award once, and fire returns to play). In 58 + 3k scratchIndex
     * stays below 0 while the video plays, which is how state 35 restarts it after a pause.
     * 71 starts the HUD animation that setPendingAction chose and 68 returns to play when it ends.
     */
    private void updateScenes() {
        switch (state) {
            case 109:
                if (!flags[70] || flags[114]) {
                    flags[70] = true;
                    clearTopBar();
                    fillStripes(0, 51, 176, 220);
                    drawBytes(texts[231 + dialogKind], 0, 5, 88, 20, 17);
                    drawStripedBand(18, 158, 94, 16, 13, menuCursor, true);
                    drawStripedBand(18, 158, 94, 16, 13, 1 - menuCursor, false);
                    for (int i = 0; i < 2; i++) {
                        drawBytes(texts[235 + i], 0, i == menuCursor ? 5 : 6, 88, 94 + (i * 16) + 8, 17);
                    }
                    drawLabel(" ", false);
                }
                if (keyStates[1] < 0 || keyStates[2] < 0) {
                    menuCursor = 1 - menuCursor;
                    flags[70] = false;
                } else if (keyStates[5] < 0 || keyStates[14] < 0) {
                    playSong(20, 1, 100);
                    if (menuCursor == 0) {
                        state = nextStateArg;
                    } else {
                        requestedScene = -1;
                        state = 49;
                        redraw = true;
                        drawScene(false);
                    }
                    nextStateArg = -1;
                    flags[70] = false;
                }
                return;
            case 56:
            case 59:
            case 62:
            case 65:
                stopPlayers();
                if (loadScript("/VIDEO_OPTIONAL.pak", 0) < 0) {
                    return;
                }
                state++;
                return;
            case 57:
            case 60:
            case 63:
            case 66:
                clearTopBar();
                fillStripes(0, 51, 176, 220);
                drawBytes(texts[231 + dialogKind], 0, 5, 88, 70, 17);
                drawLabel(" ", false);
                scratchIndex = -1;
                scratchCount = 18 + 6 * dialogKind;
                startScript(scratchCount, 0, 12, 2, 1, 2, 2);
                playSong(16, 1, 90);
                state++;
                return;
            case 58:
            case 61:
            case 64:
            case 67:
                if (openOverlay(state)) {
                    return;
                }
                if (scratchIndex < 0) {
                    if (!flags[111]) {
                        stepScript();
                        return;
                    }
                    // The award grows with the scene: 1, 2, 3 or 4 million.
                    scratchIndex = 0;
                    scratchLong = 1000000L * (dialogKind + 1);
                    addScore(scratchLong, false);
                    resetClip();
                    drawBytes(texts[237], 0, 5, 88, 110, 17);
                    drawString("" + scratchLong, 0, 7, 88, 130, 17);
                    drawLabel(new String(texts[8]), true);
                    return;
                }
                if (keyStates[5] < 0 || keyStates[14] < 0) {
                    requestedScene = -1;
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    clearHud();
                    drawScene(false);
                    state = 49;
                    redraw = true;
                }
                return;
            case 71:
                // pendingStep -1 means the animation is not started yet.
                if (pendingStep == -1) {
                    pendingStep = 0;
                    clearHud();
                    startScript(pendingAction, 2, 2, 2, 1, 2, 2);
                }
                state = nextStateArg;
                nextStateArg = -1;
                return;
            case 68:
                if (!flags[111]) {
                    stepScript();
                    return;
                }
                pendingAction = -1;
                pendingStep = -1;
                // A ball caught while the animation was pending is let go now, as the others are.
                if (transition[2] == 2) {
                    transition[2] = 3;
                    arrowCursor.setSequence(3);
                }
                // A ball reset that waited for the animation runs now.
                if (flags[65]) {
                    flags[65] = false;
                    resetBall(flags[66]);
                }
                state = 49;
                redraw = true;
                return;
            default:
                return;
        }
    }

    /**
     * Draws text in the left half of the bottom strip through drawLabel.
     */
    private static void drawLeftLabel(String text) {
        drawLabel(text, true);
    }

    /**
     * Clears one half of the 5-pixel strip at y 215 and draws text there; the clip limits the
     * full-width fill to x 0 to 57 for the left half and x 58 to 175 for the right, and the text
     * must not be null.
     */
    private static void drawLabel(String text, boolean left) {
        // skip redrawing a label that is already shown
        if (state == 49) {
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
            graphics.setColor(0);
            graphics.setClip(0, 0, 58, 220);
            graphics.fillRect(0, 215, 176, 5);
            leftLabel = text;
        } else {
            graphics.setColor(0);
            graphics.setClip(58, 0, 118, 220);
            graphics.fillRect(0, 215, 176, 5);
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
        graphics.setColor(0);
        resetClip();
        graphics.fillRect(0, 0, 176, 51);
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
        graphics.setClip(0, 0, 176, 27);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 27);
        if (style == -1) {
            graphics.setColor(6291456);
        } else if (style == 0) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(16560684);
        }
        for (int line = 0; line < 12; line++) {
            graphics.fillRect(2, 2 + line * 2, 172, 1);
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
        graphics.setClip(x1, y1, width, height);
        graphics.setColor(0);
        graphics.fillRect(x1, y1, width, height);
        graphics.setColor(6291456);
        for (int y = y1; y < y2; y += 2) {
            graphics.drawLine(x1, y, x2, y);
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
            graphics.setColor(16736269);
        } else {
            graphics.setColor(6291456);
        }
        for (int y = start; y < end; y += 2) {
            graphics.drawLine(x1, y, x2, y);
        }
    }

    /**
     * Clears rows 55 to 175, stripes the inner area and draws frame 0 of animation 11 at (0, 59);
     * because fillStripes narrows the clip to x 2 to 173 and y 57 to 173, the sprite is cut to
     * that area.
     */
    private static void drawBottomPanel() {
        graphics.setColor(0);
        graphics.setClip(0, 55, 176, 121);
        graphics.fillRect(0, 55, 176, 121);
        fillStripes(2, 57, 174, 174);
        spriteDigits.useTables(11);
        spriteDigits.baseImage = 12;
        spriteDigits.setSequence(0);
        spriteDigits.paintAt(0, 59);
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
        int style = item == menuCursor ? 5 : 7;
        resetClip();
        drawBytes(texts[3 + item], 0, style, x, 71 + item * 20, anchor);
        int valueIndex;
        switch (item) {
            case 1:
                // Maps volume onto four entries: 0 to 32 gives 8, 33 to 65 gives 9, 66 to 98 gives
                // 10 and 99 gives 11.
                valueIndex = 8 + volume / 33;
                break;
            case 2:
                // Sound on reads entry 13 and sound off reads entry 14.
                valueIndex = 13 + (vibrationOn ? 0 : 1);
                break;
            default:
                // Other items have no value, so the method returns after the label.
                return;
        }
        if (style != 5) {
            style = 6;
        }
        resetClip();
        drawBytes(texts[valueIndex], 0, style, 131, 71 + item * 20, 17);
        // arrows around the value
        spriteDigits.playFrame(111, 71 + item * 20, 2, 3, item == menuCursor ? 30 : 32, 0);
        spriteDigits.playFrame(148, 71 + item * 20, 2, 3, item == menuCursor ? 31 : 33, 0);
    }

    /**
     * Level 10 calls this just after setPage(8); it prepares the fxAnim animation that level 8
     * draws.
     */
    private static void prepareBonusSprite() {
        fxAnim.useTables(2);
        fxAnim.baseImage = 3;
        fxAnim.setSequence(37);
    }

    /**
     * Nothing is drawn while tiltCount is 2 or more. Most cases run their setup only on a
     * forced redraw or on the first pass after screen changes, and what they draw then stays on
     * screen.
     */
    private void drawHud() {
        if (tiltCount >= 2) {
            return;
        }
        switch (screen) {
            case 0:
                // A forced redraw of level 0 resets rankMode and the idle timer and lets the bonus
                // setup run again.
                if (redraw) {
                    rankMode = 0;
                    hudTimer = 0;
                    flags[101] = false;
                }
                break;
            case 1:
                // flags[60] is a third redraw trigger for levels 1 and 6 and is cleared once used.
                if (!flags[60] && !redraw && lastScreen == screen) {
                    break;
                }
                flags[60] = false;
                clearHud();
                loadScript("/VIDEO_BASIC2.pak", 0);
                hudTimer = -1;
                startScript(38, 2, 2, 2, 1, 2, 2);
                stepScript();
                break;
            case 6:
                if (!flags[60] && !redraw && lastScreen == screen) {
                    break;
                }
                flags[60] = false;
                clearHud();
                loadScript("/VIDEO_BASIC2.pak", 0);
                startScript(32, 2, 2, 2, 1, 2, 2);
                stepScript();
                break;
            case 7:
                if (!redraw && lastScreen == screen) {
                    break;
                }
                clearHud();
                loadScript("/VIDEO_BASIC2.pak", 0);
                startScript(50, 2, 2, 2, 1, 2, 2);
                stepScript();
                break;
            case 8:
                // A forced redraw during a running bonus clears flags[101] so that the setup below
                // restarts the bonus.
                if (redraw && bonusFrame >= 0) {
                    flags[101] = false;
                }
                // The marker at (144 - cameraX, 299 - cameraY) shows during the first 501 ms of
                // each game-clock second, so it blinks once a second.
                blinkTime = now;
                if (blinkTime % 1000L <= 500L) {
                    spriteDigits.playFrame(143 - cameraX + 1, 270 - cameraY + 27 + 2, 2, 3, 20, 0);
                }
                // One-time setup: it records when the bonus began and sets bonusFrame to -1, so
                // the first step below yields 0.
                if (!flags[101]) {
                    flags[101] = true;
                    bonusStartTime = now;
                    flags[80] = false;
                    bonusFrame = -1;
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    hudTimer = -1;
                    startScript(88, 2, 2, 2, 1, 2, 2);
                }
                // Java precedence makes this (elapsed >= 50 && playerCount == 1) || playerCount !=
                // 1: with playerCount 1 drawing waits 50 ms of game time, with any other playerCount it
                // starts at once.
                if (now - bonusStartTime >= 50L && playerCount == 1 || playerCount != 1) {
                    // The first eligible pass clears the HUD and steps the script; later passes
                    // restripe rows 0 to 7 and step bonusFrame through 0 to 19, one step per pass.
                    if (!flags[80]) {
                        clearHud();
                        stepScript();
                        flags[80] = true;
                    } else {
                        fillStripes(2, 0, 173, 8);
                        graphics.setClip(0, 0, 176, 10);
                        bonusFrame = (bonusFrame + 1) % 20;
                        fxAnim.paintAt(0, 0, true, false);
                    }
                    graphics.setColor(0);
                    resetClip();
                    graphics.drawLine(0, 0, 176, 0);
                }
                break;
            case 9:
                // After 2000 ms the bonus ends: frames 18 and 19 pay 1,000,000 with a shake and a
                // flash, frames 0 to 5 pay nothing and show string 130, and other frames add
                // (bonusFrame - 6) * 10000, so frame 10 adds 40000.
                if (bonusTimer >= 2000) {
                    setPage(0);
                    if (bonusFrame != 18 && bonusFrame != 19) {
                        if (bonusFrame >= 0 && bonusFrame <= 5) {
                            flags[53] = false;
                            addFlashedMessage("#C<1" + getText(130) + ">", true, 1);
                        } else {
                            flags[53] = false;
                            addScore((long) ((bonusFrame - 6) * 10000));
                            addFlashedMessage("#C<1" + getText(131) + ">\n#C"
                                    + String.valueOf((bonusFrame - 5) * 10000), true, 1);
                        }
                    } else {
                        addScore(1000000L);
                        addTextBlock("#C<1" + getText(132) + ">\n#C" + String.valueOf(1000000), true);
                        shakeFor(3, 3, 500);
                        flashPlayArea(1, 66, 16777215);
                    }
                } else {
                    // A forced redraw reloads and restarts script 88 so that the HUD beneath is
                    // repainted.
                    if (redraw) {
                        loadScript("/VIDEO_BASIC2.pak", 0);
                        startScript(88, 2, 2, 2, 1, 2, 2);
                        clearHud();
                        stepScript();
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
                        graphics.setClip(0, 0, 176, 30);
                        fxAnim.playFrame(0, 0, 2, 3, 37, bonusFrame / 2);
                    }
                }
                // bonusTimer grows on every pass, including the pass that ends the bonus; nothing
                // here resets it.
                bonusTimer += elapsed;
                break;
            case 10:
                {
                    flags[93] = false;
                    // The rank row is used when flags[78] is set and playerCount is not 1.
                    boolean rankOnly = flags[78] && playerCount != 1;
                    // The screen stays while rankTimer is below a limit: 2000 ms for the rank row,
                    // 2010 ms when rankMode is 0 and only 10 ms when rankMode is 1.
                    if (rankOnly && rankTimer < 2000 || !rankOnly && rankTimer < 2000 * (1 - rankMode) + 10) {
                        if (lastScreen != screen || redraw) {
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
                                text = new String(texts[195]) + " " + String.valueOf(combo);
                                if (ballsLeft == 0) {
                                    bottomText = new String(texts[197]);
                                } else {
                                    bottomText = new String(texts[196]);
                                }
                                showStatus(ballsLeft + 1, bottomText, text);
                            }
                        }
                    } else if (!flags[50] && !flags[3]) {
                        // Afterwards, if flags[50] and flags[3] are both clear, the game moves to
                        // state 8 with the bonus sprite prepared and sound 3 queued; otherwise it
                        // returns to state 0.
                        setPage(8);
                        prepareBonusSprite();
                        playSong(3, 1, 100);
                    } else {
                        setPage(0);
                    }
                    // Advances on every pass of level 10, including the pass that changes state.
                    rankTimer += elapsed;
                    break;
                }
            case 11:
                {
                    if (!redraw && lastScreen == screen) {
                        break;
                    }
                    clearHud();
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    hudTimer = 0;
                    startScript(44, -11, 2, 2, 1, 2, 2);
                    stepScript();
                    resetClip();
                    flags[53] = false;
                    // Shows the item count, string 216 when there is more than one item and 217
                    // otherwise, and the hit count.
                    drawString(String.valueOf(centerCount), 0, 5, 27, 11, 6);
                    drawBytes(texts[centerCount > 1 ? 216 : 217], 0, 6, 95, 9, 3);
                    drawString(String.valueOf(bonus), 0, 6, 89, 23, 3);
                    // The remaining seconds become two sprite digits: 37500 ms gives 37, so tens 3
                    // and ones 7 are drawn as frames 8 and 12.
                    long seconds = remainingTime / 1000L;
                    int ones = (int) (seconds % 10L);
                    int tens = (int) (seconds / 10L);
                    spriteDigits.playFrame(151, 4, 2, 3, 5 + tens, 0);
                    spriteDigits.playFrame(163, 4, 2, 3, 5 + ones, 0);
                    break;
                }
            case 12:
                if (!redraw && lastScreen == screen) {
                    break;
                }
                hudTimer = 0;
                clearHud();
                break;
            case 13:
                if (lastScreen != screen) {
                    // On entry the bar is set for 15 seconds: barStep = (61440 / 15) >> 10 = 4096
                    // >> 10 = 4 pixels per second.
                    barSprite.useTables(2);
                    barSprite.baseImage = 3;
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
                    barSprite.setSequence(1);
                    barSprite.paintAt(-32 + barPosition, 2);
                    barSprite.setSequence(0);
                    barSprite.paintAt(100, 2);
                    // Below 10 seconds a leading zero is added, so 7000 ms reads 07.
                    drawString(remainingTime >= 10000L ? String.valueOf((int) (remainingTime / 1000L))
                            : "0" + String.valueOf((int) (remainingTime / 1000L)), 0,
                            7, 160, 23, 3);
                }
                // finishBar runs once barPosition reaches 60, after 15 steps, and ends the mode.
                if (-32 + barPosition >= 28) {
                    finishBar();
                }
                break;
            case 15:
                if (lastScreen != screen) {
                    hudTimer = 0;
                    resetClip();
                    lastSecond = 30;
                }
                if (remainingTime != 0L && (lastSecond != (int) (remainingTime / 1000L) || flags[59])) {
                    clearHud();
                    flags[53] = false;
                    lastSecond = (int) (remainingTime / 1000L);
                    flags[59] = false;
                    // energy gauge frame
                    graphics.setColor(16776960);
                    graphics.drawRect(13, 4, 122, 18);
                    graphics.fillRect(136, 10, 2, 7);
                    // At most 15 cells are drawn, 8 pixels apart from x 15, so the last one ends
                    // at x 133 inside the outline that runs from 13 to 135; a zero or negative
                    // energy draws no cells.
                    gaugeCells = gaugeHits <= 15 ? gaugeHits : (byte) 15;
                    for (int bar = 0; bar < gaugeCells; bar++) {
                        graphics.setColor(16560684);
                        graphics.fillRect(15 + bar * 8, 6, 7, 7);
                        graphics.setColor(13139968);
                        graphics.fillRect(15 + bar * 8, 13, 7, 8);
                    }
                    graphics.setColor(0);
                    // Black lines on every other row from y 5 to 21 cut the cells and outline into
                    // stripes across the full width.
                    for (int y = 5; y < 23; y += 2) {
                        graphics.drawLine(0, y, 176, y);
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
                    spriteDigits.playFrame(145, 4, 2, 3, 15 + tens, 0);
                    spriteDigits.playFrame(161, 4, 2, 3, 15 + ones, 0);
                }
                break;
            case 16:
                // Keeps the idle timer at 0 for as long as this level lasts.
                hudTimer = 0;
                break;
            case 17:
                {
                    if (!redraw && lastScreen == screen) {
                        break;
                    }
                    flags[53] = false;
                    clearHud();
                    hudTimer = -1;
                    graphics.setClip(0, 0, 176, 220);
                    drawTopFrame();
                    drawBytes(texts[207], 0, 6, 90, 16, 3);
                    // The same remaining seconds are drawn at both x 17 and x 162.
                    drawString(String.valueOf((int) (remainingTime / 1000L)), 0, 6, 17, 15, 3);
                    drawString(String.valueOf((int) (remainingTime / 1000L)), 0, 6, 162, 15, 3);
                    break;
                }
            case 18:
                // Nothing is drawn unless the current player's type is 6.
                if (worldSprites[currentPlayer - 1] != 6) {
                    break;
                }
                if (redraw || lastScreen != screen) {
                    hudTimer = 0;
                    // lastSecond resets to 21 so that the first pass repaints, unless exactly 21
                    // seconds remain.
                    lastSecond = 21;
                }
                if (remainingTime != 0L && (lastSecond != (int) (remainingTime / 1000L) || flags[59])) {
                    flags[53] = false;
                    flags[59] = false;
                    clearHud();
                    drawBytes(texts[215], 0, 5, 88, 16, 3);
                    long seconds = remainingTime / 1000L;
                    // The count shows at most 20 and is drawn on both sides of the strip.
                    if (seconds > 20L) {
                        seconds = 20L;
                    }
                    int ones = (int) (seconds % 10L);
                    int tens = (int) (seconds / 10L);
                    spriteDigits.playFrame(145, 4, 2, 3, 5 + tens, 0);
                    spriteDigits.playFrame(157, 4, 2, 3, 5 + ones, 0);
                    spriteDigits.playFrame(7, 4, 2, 3, 5 + tens, 0);
                    spriteDigits.playFrame(19, 4, 2, 3, 5 + ones, 0);
                }
                break;
            case 19:
                {
                    if (!redraw && lastScreen == screen) {
                        break;
                    }
                    flags[53] = false;
                    flags[60] = false;
                    clearHud();
                    loadScript("/VIDEO_BASIC2.pak", 0);
                    hudTimer = -1;
                    startScript(38, 2, 2, 2, 1, 2, 2);
                    stepScript();
                    drawBytes(texts[220], 0, 6, 97, 2, 17);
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
                    spriteDigits.playFrame(148, 4, 2, 3, 5 + tens, 0);
                    spriteDigits.playFrame(160, 4, 2, 3, 5 + ones, 0);
                    break;
                }
            default:
                break;
        }
        resetClip();
        // The score area is kept only for screen 6 and below.
        if (screen <= 6) {
            // In active states the score is redrawn only when it changed or a redraw is forced.
            // States 0 and 8 (state 8 only outside level 6) use an idle cycle instead: the score
            // shows at hudTimer 0, the hint shows at 4000 ms, and at 8000 ms the timer wraps so
            // the score returns.
            if (gameState != 0 && (gameState != 8 || screen == 6)) {
                if (score != shownScore || redraw) {
                    shownScore = score;
                    drawScore(score);
                }
            } else {
                if (hudTimer != 0 && score == shownScore && !redraw) {
                    // after a while without score changes show the bonus hint
                    if (hudTimer >= 4000 && score == shownScore && !flags[57]) {
                        clearHud();
                        flags[53] = false;
                        drawText(new String(texts[104]) + "\n" + "#C" + String.valueOf(bonusPoints));
                        flags[57] = true;
                    }
                } else {
                    clearHud();
                    shownScore = score;
                    drawScore(score);
                    // Level 0 also shows the player slot as a digit frame in the top-left corner.
                    if (screen == 0) {
                        resetClip();
                        spriteDigits.playFrame(0, 0, 2, 3, ballsLeft + 1, 0);
                    }
                    flags[57] = false;
                }
                hudTimer += elapsed;
                if (hudTimer >= 8000) {
                    hudTimer = 0;
                }
            }
        }
        // Must run after the switch: the entry tests above rely on lastScreen still holding the
        // level of the previous pass.
        lastScreen = screen;
        if (redraw) {
            redraw = false;
        }
    }

    /**
     * Ends mode 5 as lost once the screen-13 marker reaches the goal: the mode's lamp groups stop,
     * the table is restored, play returns to mode 0 and the lost-mode line shows.
     */
    private static void finishBar() {
        timerCommand(-32768, 0, 0);
        stopMusic();
        timedMode = 0;
        gameState = 0;
        setPage(0);
        deactivateGroup(6);
        deactivateGroup(8);
        deactivateGroup(9);
        deactivateGroup(27);
        restoreCheckpoint(true);
        restoreRampMode(true);
        addStyledMessage("#C" + getText(164), true, false);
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
        graphics.setClip(0, 0, 176, 27);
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
                    spriteDigits.playFrame(x, 4, 2, 3, 5 + (int) digitValue, 0);
                } else {
                    spriteDigits.playFrame(x, 4, 2, 3, 15 + (int) digitValue, 0);
                }
                rest -= digitValue * divisor;
            }
            x += 12;
            // thousands separator
            if (digit == 0 || digit == 3 || digit == 6) {
                if (value >= divisor) {
                    spriteDigits.playFrame(x, 4, 2, 3, 27, 0);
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
            drawBytes(texts[rank == 1 ? 106 : 105], 0, 5, 73, 10, 20);
            spriteDigits.playFrame(25, 4, 2, 3, 15 + rank, 0);
            if (rank < 4) {
                spriteDigits.playFrame(45, 10, 2, 3, 33, 0);
            }
            if (rank > 1) {
                spriteDigits.playFrame(18, 10, 2, 3, 32, 0);
                return;
            }
        } else {
            String title = new String(texts[106]);
            String text = new String(texts[107]);
            showStatus(rank, title + " " + String.valueOf(rank), text);
        }
    }
}
