/*
 * Moves up to four sprites across a tile map each frame and resolves their contacts with tiles.
 * Positions are stored at 64 units per tile, velocities are scaled by frameTime with a 12-bit
 * shift, and all state lives in shared static arrays indexed by sprite. moveSprite first applies
 * gravity and input lockouts. It then steps the sprite along its heading, calling checkTile at
 * each step until a tile blocks it. The returned hit code decides the response: a launch, a
 * respawn with a fixed velocity, or a push out of the wall along a vector from computeSteering.
 * checkTile also switches layers, toggles sprites, changes screens and queues tile events as side
 * effects, so each extra call can change state.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean pending;
    static boolean[] flags = new boolean[116];
    static long frameStart;
    static int spawnX;
    static int spawnY;
    static int scrollOffset;
    static short[] levelOffsets = {67, 31, 68, 70, 73, 76, 79, 81, 84, 87, 91, 94, 98, 102, 105, 113, 117, 120, 124,
            128, 130, 133, 136, 144, 148};
    static int frameCount;
    /**
     * Per-sprite flag that skips the gravity increment for one frame when true. moveSprite clears
     * it every frame after that check, so it has to be set again each frame to keep holding.
     */
    static boolean[] keyDown = new boolean[4];
    /**
     * -1 means no lockout. A launch stores nowTime here, which suppresses gravity for 315 ms
     * before the value is reset to -1.
     */
    static long[] keyTimes = new long[4];
    static int frameTime;
    static int loadStep = 0;
    static long currentTick = -1L;
    static Sprite baseSprite = new Sprite();
    static Sprite boxCursor = new Sprite();
    static Sprite zoneSprite = new Sprite();
    static int pickupResult;
    String statusText;
    static int selection;
    static int pendingScreen = -1;
    static int menuIndex = 0;
    static long lastInputTime;
    static int tileTimer = 0;
    /**
     * Refreshed whenever the sprite's half of the board has dirState 0. The glide stops in
     * moveSprite only run once 1000 ms have passed without such a refresh.
     */
    static long[] lastContactTime = new long[4];
    /**
     * Written only by checkTile, which resets it to 0 on every call, so it always reflects the
     * most recent check. Positive values come from tiles 5 and 6, negative values from tiles 2 and
     * 3.
     */
    static int bumperDir = 0;
    static byte gameMode;
    static byte layerMode;
    static byte pickupSide;
    static byte pauseState = 0;
    static int[] boardCounts = new int[6];
    static int currentScreen;
    static int subState = 0;
    static int scoreValue;
    static int[] teams = new int[4];
    static int[] charHeights = new int[4];
    /**
     * Fixed-point positions at 64 units per tile; (v + 32) >> 6 rounds to the nearest tile, so
     * 10688 maps to tile 167.
     */
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int[] glyphY = new int[4];
    static int[] glyphAdvance = new int[4];
    static int[] glyphKerning = new int[4];
    static int[] glyphFlags = new int[4];
    static long[] lastBoostTime = new long[4];
    static int[] dirState;
    /**
     * Queue of at most 16 events, each packed as (sprite index << 8) | tile, with 0x1000 added
     * when the tile repeats that sprite's previous tile.
     */
    static short[] tileEvents = new short[16];
    static int tileEventCount = 0;
    static char[] lastTileTouched = new char[4];
    /**
     * Tiles treated as walls by computeSteering while flags[67] is clear. When that flag is set,
     * the literal values 5 and 2 are used instead.
     */
    static int wallTileA = 2;
    static int wallTileB = 5;
    static int steerX;
    static int steerY;
    /**
     * Three x,y pairs in position units, read as holePositions[j*2] and holePositions[j*2+1]. The
     * nearest-point searches only examine pairs 1 and 2, and pair 0 is picked directly by hit
     * code.
     */
    static int[] holePositions = {3264, 16640, 7744, 6400, 7168, 16640};
    static int launchPower;
    static int launchAngle;
    static int launchAngleTarget;
    static int launchX;
    static int launchY;
    static long nowTime;
    /**
     * Read in free movement mode: a positive entry at 3 or 4 moves x by -128 or +128, and a
     * positive entry at 1 or 2 moves y by -128 or +128.
     */
    static byte[] keyStates;

    /**
     * Advances sprite idx by one frame and writes the final position back to posX and posY. Unless
     * an early return fires, the path is: gravity, the special zones, stepping until checkTile
     * reports a hit, the response to that hit code, then slope braking five tiles below.
     */
    private static void moveSprite(int idx) {
        int curX = (posX[idx] + 32) >> 6;
        int curY = (posY[idx] + 32) >> 6;
        // Tile distances to three fixed points. Each one is used only to freeze the sprite when it
        // is within 10 tiles and the matching flag and dirState are set.
        int distToSwitch1 = isqrt((curX-47)*(curX-47) + (curY-254)*(curY-254));
        int distToSwitch2 = isqrt((curX-115)*(curX-115) + (curY-90)*(curY-90));
        int distToSwitch3 = isqrt((curX-107)*(curX-107) + (curY-254)*(curY-254));
        if (currentScreen == 10) {
            return;
        }
        if (flags[86] && dirState[0] == 2 && distToSwitch1 < 10) {
            return;
        }
        if (flags[88] && dirState[1] == 2 && distToSwitch2 < 10) {
            return;
        }
        if (flags[87] && dirState[1] == 2 && distToSwitch3 < 10) {
            return;
        }
        // The flag that freezes movement lapses 3 seconds after the last input, so the freeze
        // cannot outlast that idle time.
        if (nowTime - lastInputTime >= 3000) {
            flags[89] = false;
        }
        if (flags[89]) {
            return;
        }

        // free movement driven directly by the keys
        if (flags[63]) {
            if (idx == 0) {
                glyphKerning[idx] = 0;
                glyphFlags[idx] = 0;
            }
            int ax = 0;
            int ay = 0;
            // Moves a fixed 128 units, which is two tiles, per frame whatever frameTime is. Left
            // takes priority over right, and index 1 over index 2.
            if (keyStates[3] > 0) {
                posX[idx] -= 128;
            } else if (keyStates[4] > 0) {
                posX[idx] += 128;
            }
            if (keyStates[1] > 0) {
                posY[idx] -= 128;
            } else if (keyStates[2] > 0) {
                posY[idx] += 128;
            }
            int px = posX[idx];
            int py = posY[idx];
            int hit = checkTile(charHeights[idx], px, py, idx);
            switch (hit) {
                case 4:
                case 5:
                case 6:
                case 1: {
                    // When a wall is hit, the sprite is pushed out along the steering vector. A
                    // zero vector is replaced by (0,-5) so that a direction always exists.
                    computeSteering(charHeights[idx], (px + 32) >> 6, (py + 32) >> 6);
                    if (steerX == 0 && steerY == 0) {
                        steerY = -5;
                    }
                    int dir = angleTo(steerX, steerY);
                    int dx = stepX(dir);
                    int dy = stepY(dir);
                    // Steps until checkTile returns 0. Each call can also queue tile events or
                    // change layer, so many steps can fill the 16-slot event queue.
                    while (checkTile(charHeights[idx], px, py, idx) != 0) {
                        px += dx;
                        py += dy;
                    }
                    posX[idx] = px;
                    posY[idx] = py;
                    break;
                }
                default:
                    break;
            }
            return;
        }

        // Recomputes speed before the lockout check. It is recomputed again only if gravity
        // changes glyphFlags.
        updateSpeed(idx);
        int totalMove = 0;
        boolean allowMove = true;
        if (keyTimes[idx] != -1) {
            if (nowTime - keyTimes[idx] < 315) {
                allowMove = false;
            } else {
                keyTimes[idx] = -1;
            }
        }
        if (allowMove && !keyDown[idx]) {
            // Gravity is added to glyphFlags, which acts as the vertical velocity, and capped at
            // 10240. For example, frameTime 1024 adds (11200*1024)>>12 = 2800 per frame.
            glyphFlags[idx] += 11200 * frameTime >> 12;
            if (glyphFlags[idx] > 10240) {
                glyphFlags[idx] = 10240;
            }
            updateSpeed(idx);
        }
        keyDown[idx] = false;

        int px = posX[idx];
        int py = posY[idx];
        // Rounds velocity times frameTime/4096 toward positive infinity. For example, kerning 5120
        // with frameTime 1024 gives (5242880+4095)>>12 = 1280.
        int xspeed = (glyphKerning[idx] * frameTime + 4095) >> 12;
        int yspeed = (glyphFlags[idx] * frameTime + 4095) >> 12;
        int gravMove = 0;

        int cx = (px + 32) >> 6;
        int cy = (py + 32) >> 6;
        // Columns up to 88 consult dirState[0] and columns beyond consult dirState[1], matching
        // the split checkTile makes between tiles 2-4 and 5-7.
        if (((posX[idx] + 32) >> 6 <= 88 && dirState[0] == 0)
                || ((posX[idx] + 32) >> 6 > 88 && dirState[1] == 0)) {
            lastContactTime[idx] = nowTime;
        }
        if (nowTime - lastContactTime[idx] >= 1000) {
            // The threshold is divided by 6 but not shifted by 12, so it lies on a different scale
            // from xspeed. The boxes below zero glyphY only when xspeed falls under it. The third
            // box leaves xspeed as it is.
            int glideSpeed = (((10240 * frameTime) + 4095) / 6);
            if (cx >= 115 && cy >= 90 && cx <= 123 && cy <= 96 && dirState[1] == 2 && xspeed >= 0 && xspeed < glideSpeed) {
                xspeed = 0;
                glyphY[idx] = 0;
                updatePosition(idx);
            }
            if (cx >= 107 && cy >= 254 && cx <= 115 && cy <= 260 && dirState[1] == 2 && xspeed >= 0 && xspeed < glideSpeed) {
                xspeed = 0;
                glyphY[idx] = 0;
                updatePosition(idx);
            }
            if (cx >= 47 && cy >= 254 && cx <= 55 && cy <= 260 && dirState[0] == 2 && xspeed <= 0 && xspeed > -glideSpeed) {
                glyphY[idx] = 0;
                updatePosition(idx);
            }
        }

        // Entering this box while moving down resets the directions and places the sprite at tile
        // (167,272), which is 10688/64 and 17408/64. It switches to screen 8 only if that is not
        // already current, then returns without stepping.
        if (cx >= 165 && cx <= 168 && cy >= 270 && cy <= 276 && yspeed >= 0) {
            resetDirections();
            posX[idx] = 10688;
            posY[idx] = 17408;
            glyphY[idx] = 0;
            updatePosition(idx);
            checkTile(charHeights[idx], posX[idx], posY[idx], idx);
            if (currentScreen != 8) {
                setState(8);
                initMenuSprites();
            }
            return;
        }

        // The heading glyphAdvance gives per-step offsets. glyphY is the speed along that heading,
        // rounded to whole tiles and scaled by frameTime, to give the number of steps allowed this
        // frame.
        int xdir = stepX(glyphAdvance[idx]);
        int ydir = stepY(glyphAdvance[idx]);
        int landY = py + yspeed;
        int movedDistance = ((((glyphY[idx] + 32) >> 6) * frameTime) + 4095) >> 12;
        int startX;
        int startY;
        int hit;
        boolean collided;
        // advance step by step until a tile stops the sprite or the distance is used up
        do {
            startX = px;
            startY = py;
            // The tile is tested before each step, so the sprite stops on the first non-zero tile.
            // startX and startY keep the last tested position for computeSteering.
            hit = checkTile(charHeights[idx], px, py, idx);
            collided = hit != 0 || movedDistance <= 0;
            if (!collided) {
                px = px + xdir;
                py = py + ydir;
                movedDistance--;
            }
        } while (!collided);

        // Codes 2 and 3 launch the sprite. Code 2 always uses point 0; code 3 takes whichever of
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
                        int dx = posX[idx] - holePositions[j * 2];
                        int dy = posY[idx] - holePositions[j * 2 + 1];
                        int dist = distance(dx, dy);
                        if (dist < minDist) {
                            minDist = dist;
                            best = j;
                        }
                    }
                }
                posX[idx] = px;
                posY[idx] = py;
                initSprite(best, idx);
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
                // (99-111)*256/(86-111) = -3072/-25 = 122 after truncation, so p = 134.
                alpha = ((clampY - maxY) << 8) / (minY - maxY);
                int p = 256 - alpha;
                // Moves launchAngle toward launchAngleTarget in proportion alpha/256. Higher
                // landing rows pull it further toward the target.
                launchAngle = (p * launchAngle + alpha * launchAngleTarget) >> 8;
                int kerning = glyphKerning[idx];
                if (kerning > 25600) {
                    kerning = 25600;
                } else if (kerning < -25600) {
                    kerning = -25600;
                }
                // The horizontal velocity is clamped to ±25600 and adds at most ±29 to the
                // heading. For example, 12800 adds 29*12800/25600 = 14.
                glyphAdvance[idx] = launchAngle + ((29 * kerning) / 25600);
                int alphaBlend = launchPower;
                int bTop = 2560;
                int bvActivity = (p * 33280 + alpha * 20480) >> 8;
                // The base speed runs from 33280 at alpha 0 to 20480 at alpha 256. launchPower is
                // used as a 0..256 weight between that value and 2560, then three quarters of each
                // velocity component is added.
                glyphY[idx] = (bvActivity * alphaBlend + bTop * (256 - alphaBlend)) >> 8;
                glyphY[idx] += 3 * glyphFlags[idx] / 4;
                glyphY[idx] += Math.abs(3 * glyphKerning[idx] / 4);
                // Starts the 315 ms gravity lockout that moveSprite checks at the top of each
                // frame.
                keyTimes[idx] = nowTime;
                updatePosition(idx);
                posX[idx] = launchX >> 2;
                posY[idx] = launchY >> 2;
                // findSpawnPoint supplies spawnX and spawnY, which become the local position. The
                // write at the end of the method therefore replaces the launchX/launchY values
                // stored just above.
                findSpawnPoint(idx, px, py, hit);
                px = spawnX;
                py = spawnY;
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
                        int dx = posX[idx] - holePositions[j * 2];
                        int dy = posY[idx] - holePositions[j * 2 + 1];
                        int dist = distance(dx, dy);
                        if (dist < minDist) {
                            minDist = dist;
                            best = j;
                        }
                    }
                }
                // Point 1 restarts the sprite with horizontal velocity -5120. Every other choice
                // drops it with vertical velocity 10240. Either way it is then moved to the spawn
                // point.
                if (best == 1) {
                    glyphKerning[idx] = -5120;
                    glyphFlags[idx] = 0;
                } else {
                    glyphKerning[idx] = 0;
                    glyphFlags[idx] = 10240;
                }
                updateSpeed(idx);
                findSpawnPoint(idx, px, py, hit);
                px = spawnX;
                py = spawnY;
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
                computeSteering(charHeights[idx], (startX + 32) >> 6, (startY + 32) >> 6);
                if (hit == 5) {
                    steerX += 10;
                    steerY -= 5;
                }
                if (steerX == 0 && steerY == 0) {
                    steerY = -5;
                }
                // A bumper deflection needs bumperDir from the blocking check, more than 300 ticks
                // since lastBoostTime and glyphY of at least 1280, which is 20 tiles after
                // rounding. It sets a fixed heading of 160 or 224 and keeps 2/5 of the speed.
                long activity = currentTick - lastBoostTime[idx];
                if (bumperDir > 0 && activity > 300 && glyphY[idx] >= 20*64) {
                    if (bumperDir == 1) {
                        glyphAdvance[idx] = (32*5);
                    } else if (bumperDir == 2) {
                        glyphAdvance[idx] = (32*7);
                    }
                    glyphY[idx] = 2 * glyphY[idx] / 5;
                    bumperDir = 0;
                    updatePosition(idx);
                } else if (bumperDir < 0 && activity > 300 && glyphY[idx] >= 20*64) {
                    if (bumperDir == -1) {
                        glyphAdvance[idx] = (32*7);
                    } else if (bumperDir == -2) {
                        glyphAdvance[idx] = (32*5);
                    }
                    glyphY[idx] = 2 * glyphY[idx] / 5;
                    bumperDir = 0;
                    updatePosition(idx);
                } else {
                    // Without a bumper deflection, steer receives the push direction and hit code
                    // to change the heading.
                    steer(idx, angleTo(steerX, steerY), hit);
                }
                int dir = angleTo(steerX, steerY);
                int dx = stepX(dir);
                int dy = stepY(dir);
                // Separates the sprite from the wall along the same push direction. Because this
                // loop calls checkTile again, bumperDir is 0 or freshly set afterwards.
                while (checkTile(charHeights[idx], px, py, idx) != 0) {
                    px += dx;
                    py += dy;
                }
                break;
            }
            default:
                break;
        }

        // Reads the layer-0 tile five tiles below the sprite (320 = 5*64). On tile 6 under
        // dirState[1] or tile 3 under dirState[0], it slows horizontal motion toward zero without
        // overshooting.
        int tx = px >> 6;
        int ty = (py + 320) >> 6;
        byte[] ret = new byte[1];
        clearSpan(0, ty, tx, tx + 1, ret, 0);
        if (dirState[1] == 2 && ret[0] == 6 && glyphKerning[idx] < 0) {
            glyphKerning[idx] += (25600 * frameTime >> 12);
            if (glyphKerning[idx] > 0) {
                glyphKerning[idx] = 0;
            }
            updateSpeed(idx);
        }
        if (dirState[0] == 2 && ret[0] == 3 && glyphKerning[idx] > 0) {
            glyphKerning[idx] -= (25600 * frameTime >> 12);
            if (glyphKerning[idx] < 0) {
                glyphKerning[idx] = 0;
            }
            updateSpeed(idx);
        }
        posX[idx] = px;
        posY[idx] = py;
    }

    /**
     * Returns a hit code for the layer-charHeight tile at the rounded position: 0 for no block, 1
     * for a wall, or one of the special codes that moveSprite handles. Along the way it may switch
     * the sprite's team and layer, toggle sprites, change screen or queue a tile event.
     */
    private static int checkTile(int charHeight, int x, int y, int idx) {
        bumperDir = 0;
        int tx = (x + 32) >> 6;
        int ty = (y + 32) >> 6;
        byte[] ret = new byte[1];
        clearSpan(charHeight, ty, tx, tx + 1, ret, 0);
        int tile = ret[0];
        // flags[84] stays set only while the sprite remains on tiles 14 or 1. Tile 14 therefore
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
                // Tiles 2-4 obey dirState[0]. State -1 while not falling gives 9, and state 1
                // gives 2. State 2 turns tile 3 into bumper code 10. Tile 2 with state 0, or -1
                // while falling, is a wall with bumperDir -1. Anything else returns 0.
                if (dirState[0] == -1 && glyphFlags[idx] <= 0) {
                    return 9;
                } else if (dirState[0] == 1) {
                    return 2;
                } else if (dirState[0] == 2) {
                    if (tile == 3) {
                        bumperDir = -2;
                        return 10;
                    }
                } else if (tile == 2 && dirState[0] <= 0) {
                    bumperDir = -1;
                    return 1;
                }
                break;
            }
            case 7:
            case 6:
            case 5: {
                // Mirror of tiles 2-4 for tiles 5-7 under dirState[1], giving codes 8 and 3. Here
                // tile 6 is the bumper with bumperDir 2, and tile 5 is a wall with bumperDir 1.
                if (dirState[1] == -1 && glyphFlags[idx] <= 0) {
                    return 8;
                } else if (dirState[1] == 1) {
                    return 3;
                } else if (dirState[1] == 2) {
                    if (tile == 6) {
                        bumperDir = 2;
                        return 10;
                    }
                } else if (tile == 5 && dirState[1] <= 0) {
                    bumperDir = 1;
                    return 1;
                }
                break;
            }
            case 13: {
                // Only while moving up, on screen 8, with none of the listed flags set and
                // gameMode not 1, does this set pending and switch to screen 9.
                if (!flags[45] && (glyphFlags[idx] < 0)
                        && !flags[50] && !flags[3] && gameMode != 1
                        && currentScreen == 8) {
                    pending = true;
                    setState(9);
                }
                tileTimer = 0;
                // The first upward contact shifts the stored position back by 3 tiles on both axes
                // and sets flags[85]. Downward contact moves the sprite to team 1, layer 3 and
                // returns wall code 1.
                if (glyphFlags[idx] <= 0 && !flags[85]) {
                    if (boxCursor.keyFlags) {
                        boxCursor.activate(64 + 55);
                    }
                    posX[idx] -= 192;
                    posY[idx] -= 192;
                    flags[85] = true;
                    break;
                } else if (glyphFlags[idx] > 0) {
                    teams[idx] = 1;
                    charHeights[idx] = 3;
                    flags[85] = true;
                    return 1;
                }
                break;
            }
            case 28: {
                // Solid unless the sprite rises faster than -3840 or free movement is on. In those
                // cases boxCursor is activated instead if its keyFlags is set.
                if (glyphFlags[idx] >= -3840 && !flags[63]) {
                    return 1;
                } else if (boxCursor.keyFlags) {
                    boxCursor.activate(117);
                }
                break;
            }
            case 14: {
                if (!flags[84] && glyphFlags[idx] < 0) {
                    flags[84] = true;
                    glyphAdvance[idx] += 40;
                    updatePosition(idx);
                }
                break;
            }
            case 21: {
                // flags[81] makes the activation happen once per visit. The default branch
                // activates state 0 again when a tile other than 21 reaches it.
                if (gameMode != 1 && !flags[81]) {
                    zoneSprite.activate(4);
                    flags[81] = true;
                }
                break;
            }
            case 49: {
                if (currentScreen != 10 && currentScreen != 8) {
                    setState(10);
                    subState = 0;
                }
                break;
            }
            case 33:
            case 32: {
                // No break here, so tiles 32 and 33 run updatePosition and then continue into the
                // default branch's pickup handling.
                updatePosition(idx);
            }
            default: {
                // Tiles 8-11 switch the sprite's team and layer and return 0. For tile 10,
                // layerMode picks layer 1 or 2.
                if (tile >= 8) {
                    if (tile == 8) {
                        teams[idx] = 0;
                        charHeights[idx] = 0;
                    } else if (tile == 10) {
                        teams[idx] = 1;
                        if (layerMode == 1) {
                            charHeights[idx] = 1;
                        } else {
                            charHeights[idx] = 2;
                        }
                    } else if (tile == 9) {
                        teams[idx] = 1;
                        charHeights[idx] = 1;
                    } else if (tile != 11) {
                        // Any other tile of 8 or more is queued as an event, allowed only while
                        // boardCounts[2] is 0. Tile 31 overrides that check, and tile 43 also
                        // requires flags[10] to be clear. The code returned is pickupResult, which
                        // is 0 for unlisted tiles.
                        boolean allowPickup = boardCounts[2] == 0;
                        pickupResult = 0;
                        switch (tile) {
                            case 63:
                            case 30: {
                                pickupResult = 6;
                                pickupSide = (byte) (tile == 63 ? 0 : 1);
                                break;
                            }
                            case 43: {
                                if (!flags[10] && boardCounts[2] == 0) {
                                    pickupResult = 7;
                                } else {
                                    pickupResult = 0;
                                }
                                break;
                            }
                            case 58:
                            case 57:
                            case 59: {
                                pickupResult = 4;
                                break;
                            }
                            case 31: {
                                if (flags[7] && (gameMode == 0 || gameMode == 10)) {
                                    allowPickup = false;
                                    pickupResult = 0;
                                } else {
                                    allowPickup = true;
                                    pickupResult = 5;
                                }
                                break;
                            }
                            case 50: {
                                flags[85] = false;
                                break;
                            }
                        }
                        // queue the tile event; bit 0x1000 marks a repeat of the last tile
                        if (allowPickup && tileEventCount < 16) {
                            // For example, sprite 1 on tile 57 queues 0x0139, and touching 57
                            // again queues 0x1139. Once 16 events are queued, further events are
                            // dropped.
                            if (lastTileTouched[idx] != tile) {
                                (lastTileTouched)[idx] = (char) tile;
                                (tileEvents)[tileEventCount++] = (short) ((idx << 8) | (char) tile);
                            } else {
                                (tileEvents)[tileEventCount++] = (short) (0x1000 | (idx << 8) | (char) tile);
                            }
                        }
                        // Returns before the zoneSprite reset below, so only tiles below 8 and
                        // tiles 8-11 reach that reset.
                        return pickupResult;
                    } else {
                        teams[idx] = 1;
                        charHeights[idx] = 3;
                    }
                }
                if (gameMode != 1 && tile != 21 && flags[81]) {
                    zoneSprite.activate(0);
                    flags[81] = false;
                }
            }
        }
        return 0;
    }

    // sums a push-away vector from the blocking tiles in the 5x5 area around the tile
    private static void computeSteering(int charHeight, int tx, int ty) {
        // buf holds the 5x5 neighbourhood row by row, so buf[12 + dx + dy*5] is the tile at offset
        // (dx,dy) and index 12 is the centre.
        byte[] buf = new byte[25];
        for (int row = 0; row < 5; row++) {
            clearSpan(charHeight, (ty - 2) + row,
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
                // blocking, and flags[67] decides whether the wall pair comes from wallTileA/B or
                // the literal values 5 and 2.
                if ((dx != 0 || dy != 0)
                        && (buf[12 + dx + (dy * 5)] == 1 ||
                        (!flags[67]
                                && buf[12 + dx + (dy * 5)] == wallTileA) ||
                        (!flags[67]
                                && buf[12 + dx + (dy * 5)] == wallTileB) ||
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
                    int wr = 5 - (Math.abs(dx) + Math.abs(dy));
                    steerX += -wr * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                    steerY += -wr * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                }
            }
        }
    }
}
