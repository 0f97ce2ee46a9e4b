/*
 * Holds the game's state in static fields of one canvas and provides the helpers that change it:
 * particle bursts, the message queue, timers, object checkpoints, ball and paddle handling, screen
 * transitions and scoring. Most switches live in the shared flags array, and scratch fields are
 * reused as temporaries across methods. drawParticles both updates and paints a burst each frame
 * from the packed particles array. Timers count up by elapsed in updateTimers, and callers poll
 * them with isTimerDone. Score changes go through addScore, which also hands out extra lives and
 * handles the score passing its cap.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field and helper is static, so methods share results through fields instead of
 * return values.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean started;
    /**
     * Indexed switches shared across the class. For example, 51 and 52 are raised by showPrompt,
     * 67 blocks requestSound and is cleared by resetTransition, and 83 mutes messages that are not
     * forced.
     */
    static boolean[] flags = new boolean[116];
    static long lastFrameTime;
    static long frameStart;
    static byte displayMode;
    static int frameDelay = 33;
    static int frameCount;
    static int inputCode;
    static int inputState;
    static int inputRepeat;
    static long[] keyTimes = new long[4];
    static int elapsed;
    static int timeScale;
    // particle effect block: header values followed by 7 ints per particle from index 16
    static int[] particles = new int[128];
    /**
     * Added to each particle's vertical velocity every frame, scaled by timeScale the same way as
     * movement.
     */
    static int gravity;
    static long tickCount = 0L;
    static int menuX;
    static int menuY;
    static int menuIndex;
    static int viewX = 0;
    static int viewY = 0;
    static int viewWidth = 0;
    static int viewHeight = 0;
    static long lastTick;
    static long currentTime = -1L;
    static Sprite ballSprite = new Sprite();
    static Sprite effectSprite = new Sprite();
    static Sprite paddleSprite = new Sprite();
    static Sprite brickSprite = new Sprite();
    static Sprite bonusSprite = new Sprite();
    /**
     * Shared temporaries for drawParticles and the checkpoint loops. A caller must not expect them
     * to keep a value across a call to a helper that uses them.
     */
    static int scratchIndex;
    static int scratchCount;
    static int scratchRatio;
    static int scratchA;
    static int scratchB;
    static int scratchC;
    static long scratchLong;
    String text;
    static int transitionStep = 0;
    static long transitionTime = -1L;
    static int selected;
    static int lastSelected = -1;
    static int scrollOffset = 0;
    static int idleTime = 0;
    static int stage = 1;
    static int world = 1;
    static int bonusCount = 0;
    static int comboCount = 0;
    static long[] savedTimes = new long[4];
    static int menuState = 0;
    static byte gameState;
    static int nextScreen;
    static int previousScreen;
    static int pendingAction;
    static int pendingStep = -1;
    static byte requestedSound;
    static Vector messages;
    static int messageScroll;
    static int bonusPoints;
    static byte multiplier;
    static boolean[] collected = new boolean[7];
    static long nextExtraScore;
    static byte rank;
    static int playTime;
    static byte bonusFactor = 0;
    static long bonusScore;
    static byte optionIndex = 0;
    static int dialogAction;
    static int transitionTarget = -1;
    static byte fadeType = 0;
    static byte transitionType = 0;
    static long respawnTime = 0L;
    static String promptTitle;
    static String promptText;
    static int promptAction;
    static int pendingEvent;
    static long eventTime;
    /**
     * -32768 is the value timerCommand stores for any command other than 0 and 1.
     */
    static long timerValue = -32768L;
    /**
     * Twenty-one countdown slots in milliseconds. A limit of -1 means stopped, 0 means expired,
     * and any other value is running.
     */
    static int[] timerElapsed = new int[21];
    static int[] timerLimits = new int[21];
    static int choiceAction = 0;
    static boolean[] choiceFlags;
    static long markTime;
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
     * Slot 0 holds the kind, 1 the offset, 2 a busy state (1 for a transition, 4 for a fade, 0
     * when idle), 3 progress reset to 0, and 4 and 5 the position.
     */
    static int[] transition = new int[6];
    static boolean scoreOverflow;
    static int screen;
    /**
     * Capped at 9999999999 by addScore, so it needs a long.
     */
    static long score = 0L;
    static int lives = 0;
    /**
     * Per-ball data for up to four balls, indexed by the ball argument of the ball helpers.
     */
    static int[] ballX = new int[4];
    static int[] ballY = new int[4];
    static int[] ballSpeed = new int[4];
    static int[] ballVelocityX = new int[4];
    static int[] ballVelocityY = new int[4];
    static int bounceCount;
    static long transitionStart;
    /**
     * A state of 4 marks an object as absent; see isObjectPresent and clearCheckpoint.
     */
    static byte[] objectValues = new byte[116];
    static byte[] objectStates = new byte[116];
    static int objectCount;
    static boolean[] savedActive;
    static boolean[] objectActive;
    static byte[][] texts;
    static Image[] images = null;
    static int cameraX;
    static int cameraY;
    static int timerIndex;
    static int sceneId;
    static long now;
    static Graphics graphic;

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
                if (sceneId != 69 && screen != 13) {
                    clearHud();
                } else {
                    graphic.setClip(0, 0, 176, 27);
                    graphic.setColor(0);
                    graphic.fillRect(0, 0, 176, 2);
                    // Fills rows 3, 5, ... 25 with black, one per pass, and leaves the even rows
                    // between them as they were.
                    for (int line = 0; line < 12; line++) {
                        graphic.fillRect(2, 2 + line * 2 + 1, 172, 1);
                    }
                    graphic.fillRect(0, 25, 176, 2);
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
                scratchCount = randomInRange(4, 9);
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
                scratchC = randomInRange(particles[2], particles[4] + 1) << 7;
                scratchLong = randomInRange(particles[3], particles[5] + 2) << 7;
                for (int n = 0; n < scratchCount; n++) {
                    // Each particle takes 7 ints: x, y, vx, vy, age, lifetime in ms, and square
                    // size in pixels.
                    int base = 16 + (scratchIndex + n) * 7;
                    particles[base + 0] = scratchC;
                    particles[base + 1] = (int) scratchLong;
                    int power = randomInRange(300, 800);
                    // The direction comes from the integer part of the angle, and its magnitude
                    // from a random power.
                    particles[base + 2] = cosOf(scratchB >> 8) * power;
                    particles[base + 3] = sinOf(scratchB >> 8) * power;
                    scratchB += scratchA;
                    particles[base + 4] = 0;
                    particles[base + 5] = randomInRange(300, 1000);
                    particles[base + 6] = randomInRange(1, 3);
                }
            }
            scratchIndex = particles[0];
            if (particles[3] < 27) {
                graphic.setClip(0, 0, 176, 27);
            } else {
                clipPlayField();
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
                    graphic.setColor(scratchA, scratchB, scratchC);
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
                        if ((length = isqrt(tailX * tailX + tailY * tailY)) > 5) {
                            tailX = tailX * 5 / length;
                            tailY = tailY * 5 / length;
                        }
                        graphic.drawLine(scratchA, scratchB, scratchA - tailX, scratchB - tailY);
                    } else {
                        graphic.fillRect(scratchA, scratchB, particles[base + 6], particles[base + 6]);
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
                clipFullScreen();
                graphic.setColor(0);
                graphic.fillRect(0, 0, 1, 27);
                graphic.fillRect(175, 0, 1, 27);
            }
            return;
        }
    }

    /**
     * Stores the prompt and raises flags 51 and 52, which the code that displays the prompt reads.
     */
    private static void showPrompt(String title, String body, int action) {
        promptTitle = title;
        promptText = body;
        promptAction = action;
        flags[51] = true;
        flags[52] = true;
    }

    // packs type (top 4 bits), duration in tenths (next 4 bits) and value (low 24 bits)
    private static void postEvent(int type, int duration, int value) {
        // Only one event can be pending. Later posts are dropped until pendingEvent is cleared.
        if (pendingEvent != 0) {
            return;
        }
        // Duration is rounded up to tenths: 25 becomes 3. To stay in their fields, type must fit
        // in 4 bits and duration must be at most 150. Value keeps its low 24 bits.
        pendingEvent = type << 28 | (duration + 9) / 10 << 24 | value & 0xffffff;
        eventTime = currentTime;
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
            idleTime = 0;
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

    private static void requestSound(byte sound) {
        // Requests are dropped while flags[67] is set, and only the latest request is kept.
        if (flags[67]) {
            return;
        }
        requestedSound = sound;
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
        messageScroll = 0;
    }

    /**
     * Replaces the whole queue with a title and a lowercased body, and remembers the action to run
     * for the dialog.
     */
    private static void showDialog(String title, String body, int action) {
        flags[53] = false;
        messages.removeAllElements();
        messages.insertElementAt(title, messages.size());
        messages.insertElementAt(body.toLowerCase(), messages.size());
        messageScroll = 0;
        dialogAction = action;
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
     * Skips the reload when the sprite is already loaded. worldSprites is indexed by world-1, so
     * with two entries world must be 1 or 2.
     */
    private static void loadWorldSprite(int sprite) {
        if (loadedSprite == sprite) {
            return;
        }
        loadedSprite = (byte) sprite;
        worldSprites[world - 1] = (byte) sprite;
        // Drops the old image and requests garbage collection before loading, so the two sprite
        // sheets do not have to fit in memory together.
        images[17] = null;
        System.gc();
        loadImage("/SPRITE.pak", 17, 11, sprite);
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

    private static void addStyledMessage(String message, boolean clear, boolean second) {
        addStyledMessage(message, clear, second, false);
    }

    private static void addStyledMessage(String message, boolean clear, boolean second, boolean force) {
        addStyledMessage(message, clear, second, force, false);
    }

    private static void addStyledMessage(String message, boolean clear, boolean second, boolean force, boolean third) {
        addStyledMessage(message, clear, second, force, third, false);
    }

    /**
     * The first prefix character picks the style: '|' when third is set, else '&' when second is
     * set, else '@'. The second character is '.' when dotted, otherwise '_'.
     */
    private static void addStyledMessage(String message, boolean clear, boolean second, boolean force, boolean third,
            boolean dotted) {
        String prefix;
        if (dotted) {
            if (third) {
                prefix = "|.";
            } else if (second) {
                prefix = "&.";
            } else {
                prefix = "@.";
            }
        } else if (third) {
            prefix = "|_";
        } else if (second) {
            prefix = "&_";
        } else {
            prefix = "@_";
        }
        addMessage(new StringBuffer().append(prefix).append(message).toString(), clear, force);
    }

    private static void addTimedMessage(String message, boolean clear, int delay) {
        addTimedMessage(message, clear, delay, false);
    }

    private static void addTimedMessage(String message, boolean clear, int delay, boolean dotted) {
        // messageDelay is shared, so the latest timed message sets it: a delay of 2 gives 5.
        messageDelay = 1 + 2 * delay;
        String prefix;
        if (dotted) {
            prefix = "[.";
        } else {
            prefix = "[_";
        }
        addMessage(new StringBuffer().append(prefix).append(message).toString(), clear);
    }

    private static void addQuestion(String message, boolean clear) {
        flags[55] = false;
        addMessage(new StringBuffer().append("?.").append(message).toString(), clear);
    }

    /**
     * Posts a placeholder line carrying the delay and raises flags[59].
     */
    private static void addPause(boolean clear, int delay) {
        messageDelay = 1 + 2 * delay;
        addMessage("[_#Cdummy", clear);
        flags[59] = true;
    }

    private static void addTickerMessage(String message, boolean clear, int delay) {
        messageDelay = 1 + 2 * delay;
        addMessage(new StringBuffer().append("~_").append(message).toString(), clear);
    }

    private static void addNotice(String message, boolean clear, boolean alternate) {
        String prefix;
        if (alternate) {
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
    private static void addSplitNotice(String head, String tail, String separator, boolean clear, boolean alternate) {
        String prefix;
        if (alternate) {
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
        enableObject(id);
        if (mark) {
            flags[4] = true;
        }
    }

    private static void deactivate(int id) {
        disableObject(id);
    }

    /**
     * Maps states 0 to 6 to object helpers. State 3 sets frame 2, and unknown states do nothing.
     */
    private static void setObjectState(int id, int state) {
        switch (state) {
            case 0:
                showObject(id);
                return;
            case 1:
                hideObject(id);
                return;
            case 2:
                openObject(id);
                return;
            case 3:
                setObjectFrame(id, 2);
                return;
            case 4:
                breakObject(id);
                break;
            case 5:
                lockObject(id);
                return;
            case 6:
                flashObject(id);
                return;
            default:
                break;
        }
    }

    private static void changeObjectFrame(int id, int frame) {
        setObjectFrame(id, frame);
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
            objectActive[scratchIndex] = false;
        }
    }

    /**
     * Takes at most one snapshot until clearCheckpoint or restoreCheckpoint resets
     * checkpointSaved. Active flags come from savedActive, not from the current objects.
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
            objectActive[scratchIndex] = savedActive[scratchIndex];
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
                disableObject(scratchIndex);
                if (objectActive[scratchIndex]) {
                    enableObject(scratchIndex);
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
        if (allCollected && rank < 4) {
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

    private static int getLives() {
        return lives;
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
        // No effect is spawned in gameState 1. gameState 9 uses a different effect than the other
        // states.
        if (gameState != 1) {
            int effect;
            int variant;
            int duration;
            if (gameState == 9) {
                effect = 18;
                variant = 10;
                duration = 95;
            } else {
                effect = 14;
                variant = 1;
                duration = 50;
            }
            spawnEffect(effect, variant, duration);
        }
    }

    private static void removeBall(int ball) {
        killBall(ball);
        countLives();
    }

    private static void resetBall(boolean resetPaddle) {
        // While an action is pending, the reset is deferred through flags 65 and 66 instead of
        // running now.
        if (pendingAction != -1) {
            flags[65] = true;
            flags[66] = resetPaddle;
            return;
        }
        placePaddle(0, 0, 9920, 17024, 0, 0);
        if (resetPaddle) {
            resetPaddle();
        }
        // A deferred respawn runs now; otherwise the ball is left with zero velocity.
        if (flags[56]) {
            respawnBall(0);
            return;
        }
        setBallVelocity(0, 0, 0, true);
    }

    /**
     * Returns the life count after losing one but does not change lives. flags[19] is raised only
     * when at least one life would remain.
     */
    private static int loseBall() {
        placePaddle(0, 0, 9920, 17024, 0, 0);
        if (lives > 1) {
            flags[19] = true;
        }
        return lives - 1;
    }

    /**
     * absolute replaces the velocity; otherwise dx and dy are added to it. Either way the result
     * is pushed through applyBallVelocity.
     */
    private static void setBallVelocity(int ball, int dx, int dy, boolean absolute) {
        if (absolute) {
            ballVelocityX[ball] = dx;
            ballVelocityY[ball] = dy;
        } else {
            ballVelocityX[ball] += dx;
            ballVelocityY[ball] += dy;
        }
        applyBallVelocity(ball);
    }

    private static void slowBall(int ball, int divisor) {
        // Integer division rounds toward zero, and divisor must not be 0.
        ballSpeed[ball] /= divisor;
        applyBallSpeed(ball);
    }

    private static void startTransition(int kind, int offset, int x, int y) {
        startTransition(kind, offset, x, y, -1);
    }

    private static void startTransition(int kind, int offset, int x, int y, int target) {
        startTransition(kind, offset, x, y, target, (byte) 0);
    }

    private static void startTransition(int kind, int offset, int x, int y, int target, byte type) {
        // Ignored while a transition or fade is active.
        if (transition[2] != 0) {
            return;
        }
        // Kind 115 shifts the offset by 8 unless flags[10] is set.
        if (kind == 115 && !flags[10]) {
            offset += 8;
        }
        transition[0] = kind;
        transition[1] = offset;
        transition[2] = 1;
        transition[3] = 0;
        transition[4] = x;
        transition[5] = y;
        effectSprite.init(8);
        effectSprite.speed = 17;
        effectSprite.start(2);
        if (target == -1) {
            transitionTarget = target;
        }
        transitionType = type;
        resetTransition();
    }

    private static void startFade(int x, int y) {
        startFade(x, y, (byte) 0);
    }

    /**
     * Clears flags[67] as well, so sound requests are accepted again after a transition starts.
     */
    private static void resetTransition() {
        transitionStep = 0;
        flags[104] = false;
        flags[105] = false;
        transitionStart = 0L;
        transitionTime = -1L;
        flags[67] = false;
    }

    /**
     * Unlike startTransition, this overwrites whatever transition is running.
     */
    private static void startFade(int x, int y, byte type) {
        transition[2] = 4;
        transition[4] = x;
        transition[5] = y;
        transition[3] = 0;
        fadeType = type;
        resetTransition();
    }

    private static void resetEffects() {
        clearEffects();
    }

    private static void spawnEffect(int effect, int variant, int duration) {
        createEffect(effect, variant, duration);
    }

    private static void spawnTimedEffect(int effect, int variant, int duration) {
        // Always passes 100 as the third argument of createEffect.
        createEffect(effect, variant, 100, duration);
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
        if (useMultiplier && multiplier != 0) {
            points = multiplier == 1 ? points + points / 2L : points * multiplier;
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
            enableObject(4);
            flags[67] = true;
            nextExtraScore = 250000000L;
            awardExtraLife();
            score = 0L;
            return;
        }
        if (score >= nextExtraScore) {
            awardExtraLife();
            // The threshold grows by 2.5 each time: 250000000 becomes 625000000, then is held at
            // the cap.
            nextExtraScore = nextExtraScore * 5L / 2L;
            if (nextExtraScore > 9999999999L) {
                nextExtraScore = 9999999999L;
            }
            addTimedMessage(new StringBuffer().append(getText(190)).append("\n#C").append(nextExtraScore).toString(),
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
        if (useMultiplier && multiplier != 0) {
            if (multiplier == 1) {
                added = points + points / 2;
            } else {
                added = points * multiplier;
            }
        } else {
            added = points;
        }
        bonusPoints = bonusPoints + added;
    }
}
