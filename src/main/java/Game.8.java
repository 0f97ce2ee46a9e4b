import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile collision, actor movement and masking, scene drawing and tile animation helpers.
public final class Game extends FullCanvas implements Runnable {
    static boolean active = false;
    static int state;
    static long[] timers = new long[7];
    static boolean[] flags = new boolean[34];
    static int[] counters = new int[31];
    static boolean powered = false;
    static long gameTime = -1L;
    static long[] recordTimes = null;
    static Sprite playerSprite;
    static Sprite effectSprite;
    static long lastFrameTime;
    static int hitTimer = 0;
    static int mode = 0;
    // Start/end value pairs interpolated along each rail.
    static final int[] railRanges = {-57, -33, 165, 124, 168, 160, -79, -46, 185, 164, 208, 194};
    static boolean[] keysHeld = new boolean[7];
    static boolean[] keysPressed = new boolean[7];
    static boolean[] softKeys = new boolean[4];
    static int[] levelInfo = new int[18];
    static byte[] saveData = new byte[57];
    static boolean climbEnabled;
    static boolean switchOn;
    static boolean menuOpen;
    static boolean gameOver;
    static boolean levelDone;
    static boolean needsRepaint;
    static boolean soundEnabled;
    static boolean vibraEnabled;
    static boolean demoMode;
    static boolean loading;
    static boolean saveProgress = false;
    static int actorCount = 0;
    static int[] actorMode = new int[4];
    static int[] actorX = new int[4];
    static int[] actorY = new int[4];
    static int[] actorSpeed = new int[4];
    static int[] actorAngle = new int[4];
    static int[] actorVx = new int[4];
    static int[] actorVy = new int[4];
    static int[] removedActors = new int[4];
    static int removedCount;
    static int[] gateStates;
    static SpriteSet spriteSet;
    static Sprite actorSprite;
    static int gateTileA = 2;
    static int gateTileB = 5;
    static int pushX;
    static int pushY;
    static int mapWidth;
    static int mapHeight;
    static int mapOriginX;
    static int mapOriginY;
    static byte[] mapData;
    static int[] railOrigins = {2432, 11072, 5568, 3904, 5248, 11072};
    static byte[] maskSpans = new byte[81];
    static int railT;
    static int railValueA;
    static int railValueB;
    static int railX;
    static int railY;
    static byte[] cellPhase = new byte[61];
    static byte[] cellSpeed = new byte[61];
    static byte[] cellFlags = new byte[61];
    static int animCount;
    static short[] animIndex;
    static short[] animFrames;
    static byte[] frameCells;
    static boolean[] animActive;
    static byte[] animFrame;
    static long lastTick = 0L;
    static long totalTime = 0L;
    static Image[] images = null;
    static int[] sineTable;
    static boolean initialized = false;
    static int menuIndex = 0;
    static int stageNumber = 1;
    static int worldNumber = 1;
    static int livesLeft = 2;
    static int scrollX;
    static int scrollY;
    static int tmp;
    static int tmpInner;
    static Graphics graphics;
    static DirectGraphics directGraphics;

    private static int checkTile(int x, int y, int actor) {
        // Cleared on every call, so callers see 0 unless a gate tile set it. Its sign tells which
        // gate: negative for tiles 2 to 4, positive for 5 to 7.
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
                    // Tiles 2 to 4 follow gateStates[0] and 5 to 7 follow gateStates[1]. In state
                    // 2 only the middle tile returns 10. At 0 or below, except -1 with actorVy <=
                    // 0, only the first tile returns 1.
                    if (gateStates[0] == -1 && actorVy[actor] <= 0) {
                        return 9;
                    }
                    if (gateStates[0] == 1) {
                        return 2;
                    }
                    if (gateStates[0] == 2) {
                        if (tile == 3) {
                            counters[26] = -2;
                            return 10;
                        }
                        return 0;
                    }
                    if (tile == 2 && gateStates[0] <= 0) {
                        counters[26] = -1;
                        return 1;
                    }
                    return 0;
                case 5:
                case 6:
                case 7:
                    if (gateStates[1] == -1 && actorVy[actor] <= 0) {
                        return 8;
                    }
                    if (gateStates[1] == 1) {
                        return 3;
                    }
                    if (gateStates[1] == 2) {
                        if (tile == 6) {
                            counters[26] = 2;
                            return 10;
                        }
                        return 0;
                    }
                    if (tile == 5 && gateStates[1] <= 0) {
                        counters[26] = 1;
                        return 1;
                    }
                    return 0;
                case 8:
                    actorMode[actor] = 1;
                    break;
                case 10:
                    actorMode[actor] = saveData[35] == 1 ? 0 : 1;
                    return 0;
                // Clears flags[19], then handles the tile like the group below.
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
                    handleTile(actor, tile);
                    return 0;
                case 14:
                    // flags[18] latches, so the 40-step turn happens once, and only while actorVy
                    // is negative.
                    if (!flags[18] && actorVy[actor] < 0) {
                        flags[18] = true;
                        actorAngle[actor] += 40;
                        updateVelocity(actor);
                    }
                    return 0;
                case 20:
                case 30:
                    handleTile(actor, tile);
                    return 6;
                case 26:
                    handleTile(actor, tile);
                    if (levelInfo[0] != 1) {
                        return 0;
                    }
                    return 1;
                case 31:
                    if (switchOn && (levelInfo[0] == 0 || levelInfo[0] == 10)) {
                        return 0;
                    }
                    handleTile(actor, tile);
                    return 5;
                case 42:
                    if (actorVx[actor] < 0) {
                        climbEnabled = false;
                    } else {
                        handleTile(actor, tile);
                    }
                    return 0;
                case 47:
                    if (switchOn && (levelInfo[0] == 0 || levelInfo[0] == 10)) {
                        handleTile(actor, tile);
                        return 0;
                    }
                    return 1;
                case 62:
                    // Switches to mode 2 only when actorVx <= 0 and actorVy >= 0; otherwise the
                    // tile blocks.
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
                    handleTile(actor, tile);
                    return 0;
                case 28:
                    // Passes only when actorVy is below -3072 or powered is set.
                    if (actorVy[actor] >= -3072 && !powered) {
                        return 1;
                    }
                    if (effectSprite.stopped) {
                        effectSprite.start(60);
                    }
                    return 0;
                case 46:
                    if (actorVy[actor] >= 0) {
                        actorMode[actor] = 2;
                    }
                    return 0;
                case 49:
                    // Reduces to: blocked when actorVy > 0, or when it is 0 and powered is false.
                    if (actorVy[actor] >= 0 && (!powered || actorVy[actor] > 0) || actorVy[actor] > 0) {
                        return 1;
                    }
                    effectSprite.start(61);
                    return 0;
                case 53:
                case 58:
                    handleTile(actor, tile);
                    return 4;
                case 54:
                case 59:
                    handleTile(actor, tile);
                    return 4;
                case 57:
                    handleTile(actor, tile);
                    return 4;
                default:
                    return 1;
            }
            return 0;
        }
        // Mode 2 passes only these tiles. Anything else, and any mode other than 0, 1 or 2,
        // returns 1.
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
                // The actor's own tile is skipped.
                if (dx != 0 || dy != 0) {
                    byte tile = area[12 + dx + dy * 5];
                    if (actorState == 0 && (tile == 1 || tile == 61 || tile == 24 || tile == 60 || tile == 16
                            || tile == gateTileA || tile == gateTileB
                            || tile == 20 || tile == 30 || tile == 31 || tile == 47 && !switchOn
                            || tile == 26 && levelInfo[0] == 1 || tile == 59
                            || tile == 58 || tile == 57 || tile == 49) || actorState == 1 && (tile == 1 || tile == 19
                            || tile == 63 || tile == 50 || tile == 61 || tile == 16 || tile == 59 || tile == 54
                            || tile == 58 || tile == 53 || tile == 57 || tile == 28 && actorVy[actor] >= -3072
                            || tile == 11 || tile == 15 || tile == 44
                            || tile == 49 && actorVy[actor] >= 0) || actorState == 2
                            && (tile == 1 || tile == 19 || tile == 63 || tile == 61 || tile == 56 || tile == 0
                            || tile == 49)) {
                        // Weight falls with Manhattan distance: 4 for direct neighbours, 1 for the
                        // corners. A single blocking tile at dx = 1, dy = 0 gives pushX = -4,
                        // pointing away from it.
                        int weight = 5 - (Math.abs(dx) + Math.abs(dy));
                        pushX += -weight * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                        pushY += -weight * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                    }
                }
            }
        }
    }

    private static void drawBackground() {
        // The play viewport is 126x97 at (1, 21). World positions map to the screen by subtracting
        // scroll and adding this origin. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.setClip(1, 21, 126, 97);
        directGraphics.drawImage(images[0], 0 - scrollX + 0 + 1, 0 - scrollY + 21, 20, 0);
    }

    // Map tiles are packed as 6-bit values; outside the map counts as tile 61.
    private static byte getTile(int x, int y) {
        int tx = x - mapOriginX;
        int ty = y - mapOriginY;
        if (ty >= 0 && ty < mapHeight && tx >= 0 && tx < mapWidth) {
            int idx = ty * mapWidth + tx;
            int byteIdx = idx * 6 >> 3;
            int bitOff = idx * 6 % 8;
            int hi = mapData[byteIdx];
            // Java bytes are signed; adding 256 restores the 0..255 value before the bits are
            // combined.
            if (hi < 0) {
                hi += 256;
            }
            int lo = 0;
            // With bitOff 0 the field lies wholly in one byte, so the next byte is left out of the
            // window.
            if (bitOff != 0) {
                lo = mapData[byteIdx + 1];
            }
            if (lo < 0) {
                lo += 256;
            }
            // Reads a 16-bit window and shifts the 6-bit field down to the bottom. Tile index 1
            // starts at bit 6 of byte 0, so bitOff is 6 and the window is shifted by 4. bitOff is
            // always 0, 2, 4 or 6.
            return (byte) ((hi << 8) + lo >> 10 - bitOff & 0x3f);
        }
        return 61;
    }

    private static void drawActor(int actor) {
        // Positions are in 1/64 units, and +32 >> 6 rounds to the nearest pixel; for example, 100
        // gives 2.
        actorSprite.draw((actorX[actor] + 32 >> 6) - scrollX + 0 + 1, (actorY[actor] + 32 >> 6) - scrollY + 21);
    }

    // Draws the actor clipped to the run of mask cells starting at the given cell that lie
    // on the same tile layer, and records the run width in maskSpans.
    private static void drawMaskedSpan(int cell, int tileX, int tileY) {
        int screenX = tileX - scrollX + 0 + 1;
        int screenY = tileY - scrollY + 21;
        int col = cell % 9;
        int row = cell / 9;
        // The 9x9 grid is centred on the actor's tile, hence the offset of 4.
        int layer = getTile(tileX - 4 + col, tileY - 4 + row) >= 46 ? 1 : 0;
        boolean found = maskShape[cell];
        int endCol = 9;
        int width = 0;
        int r;
        // The first row scans right until a mask cell on a different layer, fixing endCol and the
        // width. Each later row joins only if it reaches endCol without such a break, so the span
        // grows downward as a rectangle.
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
            // Every covered row gets the width at its start cell, so drawActorMasked skips those
            // cells.
            maskSpans[r * 9 + col] = (byte) width;
        }
        int height = r - row;
        // Spans on layer 1 (tiles 46 and up) are only recorded; the actor is not drawn there.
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
                actorSprite.draw(screenX, screenY);
            }
        }
    }

    private static void drawActorMasked(int actor) {
        int tileX = actorX[actor] + 32 >> 6;
        int tileY = actorY[actor] + 32 >> 6;
        // Clears the first row, then copies it over the other eight to zero all 81 entries.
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
                // The inner loop only advances through maskSpans, so each call must leave a
                // positive width at cell.
                drawMaskedSpan(cell, tileX, tileY);
            }
            // Restores the full viewport clip that drawMaskedSpan narrowed.
            graphics.setClip(1, 21, 126, 97);
            return;
        }
    }

    private static void drawScene(boolean drawActors) {
        tmp = 0;
        if (counters[0] != 0) {
            // Maps counters[0] onto 0..256 over 650 units; for example, 325 gives 128.
            tmp = (counters[0] << 8) / 650;
            tmp = ease(tmp, 8);
            // counters[7] keeps its last value while counters[0] is 0.
            counters[7] = 30720 * tmp >> 8;
            tmp = tmp * 10 >> 8;
        }
        drawBackground();
        drawTiles();
        // 30720 equals a 10-pixel drop; for example, counters[7] = 15360 lowers the sprite by 5.
        tmp = counters[7] * 10 / 30720;
        playerSprite.draw(63 - scrollX + 0 + 1, 90 - scrollY + 21 + tmp, spriteSet, 1, 7, 0);
        if (drawActors) {
            for (int actor = 0; actor < actorCount; actor++) {
                // Mode 0 actors are drawn through the tile mask; other modes are drawn whole.
                if (actorMode[actor] == 0) {
                    drawActorMasked(actor);
                } else {
                    drawActor(actor);
                }
            }
        }
        if (!effectSprite.stopped) {
            effectSprite.draw(63 - scrollX + 0 + 1, 90 - scrollY + 21);
        }
    }

    private static void projectOnRail(int rail, int actor) {
        // railOrigins holds an x, y pair per rail. Rail 0 runs at angle 22 and the others at 106,
        // on a 256-step circle as the & 0xff index shows.
        int startX = railOrigins[rail + rail + 0];
        int startY = railOrigins[rail + rail + 1];
        int angle = 22;
        if (rail != 0) {
            angle = 106;
        }
        int endX = startX + 22 * cosine(angle);
        int endY = startY + 22 * sineTable[angle & 0xff];
        projectPoint(actorX[actor], actorY[actor], startX, startY, endX, endY, rail);
    }

    // Projects the point onto the segment and interpolates the rail's values at that position.
    private static void projectPoint(int pointX, int pointY, int startX, int startY, int endX, int endY, int rail) {
        int x0 = startX << 2;
        int y0 = startY << 2;
        int x1 = endX << 2;
        int y1 = endY << 2;
        int px = pointX << 2;
        int py = pointY << 2;
        int[] dir = {x1 - x0, y1 - y0};
        int[] offset = {x0 - px, y0 - py};
        int t;
        // t is the projection parameter in 8.8 fixed point, -(dir·offset)/(dir·dir), clamped to
        // 0..256 where 256 is the segment end.
        if ((t = -((dir[0] * offset[0] >> 8) + (dir[1] * offset[1] >> 8) << 8) / ((dir[0] * dir[0] >> 8) + (dir[1] * dir[1] >> 8)))
                > 256) {
            t = 256;
        }
        if (t < 0) {
            t = 0;
        }
        railT = t;
        // At t == 256 the rail outputs keep their previous values; only railT shows the end was
        // reached.
        if (t >= 0 && t < 256) {
            // railX and railY stay in the space scaled by 4.
            railX = x0 + (t * dir[0] >> 8);
            railY = y0 + (t * dir[1] >> 8);
            int fromA = railRanges[rail + rail + 0];
            int toA = railRanges[rail + rail + 1];
            // Rail r takes value A from pair r and value B from pair r + 3, so only rails 0 to 2
            // are valid. At t = 128 on rail 0, A is -57 + (24 * 128 >> 8) = -45 and B is -79 + (33
            // * 128 >> 8) = -63.
            int otherRail = rail + 3;
            int fromB = railRanges[otherRail + otherRail + 0];
            int toB = railRanges[otherRail + otherRail + 1];
            railValueA = fromA + ((toA - fromA) * t >> 8);
            railValueB = fromB + ((toB - fromB) * t >> 8);
        }
    }

    private static void bounceActors(int direction) {
        // Once flags[7] is set on the third hit, later calls do nothing.
        if (!flags[7]) {
            spawnParticles(10, 1, 100, direction);
            vibrate(10, 200);
            for (int actor = 0; actor < actorCount; actor++) {
                actorVy[actor] -= 5120;
                actorVx[actor] = 5120 * direction;
                // Speed and angle are recomputed from the new velocity so all four fields agree.
                actorSpeed[actor] = sqrt(actorVx[actor] * actorVx[actor] + actorVy[actor] * actorVy[actor]);
                actorAngle[actor] = atan2(actorVx[actor], actorVy[actor]);
            }
            hitTimer = 0;
            counters[29]++;
            // counters[29] counts hits: the second sets flags 31 and 28, and the third ends the
            // run.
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
                    storeProgress(true);
                    writeProgress();
                }
                setRunning(false);
                startAnimation(3);
                changeState(8, 1);
            }
        }
    }

    private static void addActor(int modeValue, int x, int y, int speed, int angle) {
        // With four actors present, the new one is dropped silently.
        if (actorCount < 4) {
            actorMode[actorCount] = modeValue;
            actorX[actorCount] = x;
            actorY[actorCount] = y;
            actorSpeed[actorCount] = speed;
            actorAngle[actorCount] = angle;
            // Must run before actorCount is incremented, since it indexes the new slot.
            updateVelocity(actorCount);
            actorCount++;
        }
    }

    private static void markForRemoval(int actor) {
        // Only a repeat of the most recently marked actor is skipped.
        if (removedCount <= 0 || removedActors[removedCount - 1] != actor) {
            removedActors[removedCount++] = actor;
        }
    }

    private static void removeMarkedActors() {
        for (int k = 0; k < removedCount; k++) {
            int actor;
            // The last actor moves into the freed slot, so actor indices change after this call.
            if ((actor = removedActors[k]) < actorCount - 1) {
                actorMode[actor] = actorMode[actorCount - 1];
                actorX[actor] = actorX[actorCount - 1];
                actorY[actor] = actorY[actorCount - 1];
                actorSpeed[actor] = actorSpeed[actorCount - 1];
                actorAngle[actor] = actorAngle[actorCount - 1];
                actorVx[actor] = actorVx[actorCount - 1];
                actorVy[actor] = actorVy[actorCount - 1];
            }
            actorCount--;
        }
        removedCount = 0;
    }

    private static void resetAnimations() {
        // Only cells 8 to 57 are reset. 64 (0x40) is the value stopAnimation writes.
        for (int cell = 8; cell < 58; cell++) {
            cellSpeed[cell] = 4;
            cellFlags[cell] = 64;
            cellPhase[cell] = 0;
        }
        for (int anim = 0; anim < animCount; anim++) {
            animActive[anim] = false;
            animFrame[anim] = 0;
        }
    }

    private static void startAnimation(int anim) {
        if (!animActive[anim]) {
            animActive[anim] = true;
            animFrame[anim] = 0;
            // 128 (0x80) is written to every cell of every frame; stopAnimation writes 64 instead.
            setAnimationCells(anim, 128);
        }
    }

    // Marks the cells of each running animation's current frame and steps frames every 100 time units.
    private static void updateAnimations() {
        totalTime += (long) counters[1];
        // Frames step when gameTime crosses a multiple of 100. However many ticks have passed, a
        // frame moves at most one step per call.
        long tick = gameTime / 100L;
        boolean advance = false;
        if (tick != lastTick) {
            advance = true;
            lastTick = tick;
        }
        for (int cell = 0; cell < 59; cell++) {
            // Keeps the top two bits (0x80 from start, 0x40 from stop) and clears the rest before
            // the current frames set 0x20.
            cellFlags[cell] &= 0xc0;
        }
        for (int anim = 0; anim < animCount; anim++) {
            if (animActive[anim]) {
                // animFrames[animIndex[anim]] is the frame count, followed by one start offset
                // into frameCells per frame. frameCells[start] is the cell count, then the cell
                // numbers; negative ones are skipped.
                short frameCount = animFrames[animIndex[anim]];
                byte frame = animFrame[anim];
                if (frameCount > frame) {
                    short frameStart = animFrames[animIndex[anim] + frame + 1];
                    byte cellCount = frameCells[frameStart];
                    // tmp is shared static scratch, also used by drawScene and setAnimationCells,
                    // so nothing called inside this loop may use it.
                    for (tmp = 0; tmp < cellCount; tmp++) {
                        byte cell;
                        if ((cell = frameCells[frameStart + 1 + tmp]) >= 0) {
                            cellFlags[cell] |= 0x20;
                        }
                    }
                }
                if (advance) {
                    animFrame[anim]++;
                }
                // Wraps to frame 0 after the last frame; with a frame count of 0 it stays at 0.
                if (animFrame[anim] >= frameCount) {
                    animFrame[anim] = 0;
                }
            }
        }
    }

    private static void setAnimationCells(int anim, int value) {
        for (tmp = 0; tmp < animFrames[animIndex[anim]]; tmp++) {
            short frameStart = animFrames[animIndex[anim] + 1 + tmp];
            byte cellCount = frameCells[frameStart];
            for (tmpInner = 0; tmpInner < cellCount; tmpInner++) {
                byte cell;
                // Cell 0 is never written here, though updateAnimations accepts it.
                if ((cell = frameCells[frameStart + 1 + tmpInner]) > 0) {
                    cellFlags[cell] = (byte) value;
                }
            }
        }
    }

    private static void stopAnimation(int anim) {
        if (animActive[anim]) {
            setAnimationCells(anim, 64);
            animActive[anim] = false;
            animFrame[anim] = 0;
        }
    }
}
