/*
 * Game canvas that keeps nearly all of its state in static fields shared by static helpers, so
 * every helper reads and writes the same arrays and sprites. A level is loaded one piece at a
 * time: loadStage is called with stage 0, 1, 2 and onward, each call reading one chunk of a pak
 * stream into the static tables and drawing a progress bar, until a stage past 11 returns 1.
 * unloadLevel drops those same tables. drawScene walks the layers, drawing sprites, the layer and
 * the players, all offset by cameraX2 and viewY. clearSpan decodes run-length rows from the tables
 * that stage 4 fills, and moveSprites pushes every active entity. The shared graphics field must
 * be set before any drawing helper runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

static boolean ready;
/**
 * Indexed by fixed numbers; this code reads and writes entries 46, 47, 67 and 102 to 105.
 */
static boolean flags[]=new boolean[116];
static int counter=0;
static int frameCount;
static byte[] buffer;
static int state;
static long keyTimes[]=new long[4];
static int frameDelta;
static int ticks;
static int charUnitA = 0;
static int colCursor = 0;
static int index = 0;
static Frame[] blocks;
static Sprite spriteDigits = new Sprite();
static Sprite boxCursor= new Sprite();
static Sprite alertPlayer= new Sprite();
static Sprite enemySprite = new Sprite();
static Sprite ballSprite = new Sprite();
static Sprite bonusSprite = new Sprite();
static Sprite bgAnim = new Sprite();
String statusText;
static int combo = 0;
static long deadline = -1L;
static int holdTime;
static int bonusValue;
static int menuIndex = 0;
static int menuPage = 1;
static int menuOffset = 0;
static byte soundState = 0;
/**
 * projectPoint reads pairs at j3*2 and (j3+3)*2, so with twelve entries j3 can only be 0, 1 or 2.
 */
static int gradientTable[] = {-53, -37, 165, 140, 181, 173, -73, -57, 185, 160, 201, 193};
static int selectedItem = -1;
static int selectionX;
static int selectionY;
static byte fadeLevel;
static byte choice2;
static byte gameSpeed;
static int pendingAction;
static byte lastInput[] = {-1, -1};
static byte keyFire = -1;
static int levelCount = 1;
static int bonusTimer;
static int layerCount = 2;
static int activeCount = 0;
/**
 * Per-entity arrays of four slots each, so activeCount must stay at four or below.
 */
static int teams[] = new int[4];
static int posX[] = new int[4];
static int posY[] = new int[4];
static int glyphY[] = new int[4];
static int velocityX[] = new int[4];
static int velocityY[] = new int[4];
static int dirState[];
/**
 * In this code it holds the record count read in stage 4, which sizes lineStarts, lineEnds,
 * originX, originY, glyphMap and glyphData.
 */
static int lastMusic;
static int lineStarts[];
static int lineEnds[];
static int originX[];
static int originY[];
static int glyphMap[][];
static byte glyphData[][];
/**
 * initSprite reads the pair at l1*2, so with six entries l1 can only be 0, 1 or 2.
 */
static int paletteColors[] = {3264, 16640, 7744, 6400, 7168, 16640};
static int bossIndex;
static int ballSpeed;
static int paletteStep;
static int paletteOffset;
static int blend;
static int colorR;
static int colorG;
static int anchorX;
static int anchorY;
static byte channelVolumes[] = new byte[4];
static byte channelPans[] = new byte[4];
static byte mapLayer1[];
static byte mapLayer2[];
static byte mapMask[];
static byte mapFlags[];
static int groupCount;
/**
 * Indexed as group, then cell, then byte; a cell stored with length zero is null.
 */
static byte frames[][][];
static boolean groupActive[];
static boolean achievements[];
static byte flags2[];
static Image[] images=null;
/**
 * Opened by openPak, moved to a resource by seekResource, and closed by closeResource.
 */
static InputStream dataStream;
static int cameraX2;
static int viewY;
/**
 * Shared loop counters for stage 3, and cellX is also reused as scratch by drawScene, so no value
 * in them lasts from one call to the next.
 */
static int cellX;
static int cel;
static int byteIdx;
static int mode2;
static int nextState;
static Graphics graphics;

// Loads one step of the level resources and draws the progress bar; returns 1 when all steps are done.
private static int loadStage(int stage)
{
    // Computed once per call. Stages 4 and 9 check it, so that a load with nextState 84 keeps the
    // record tables and sprites already in memory.
    int nextIs84 = nextState == 84 ? 1 : 0;
    switch(stage)
    {
    case 0:
        // A negative result aborts the load with -1. Stages 2 and 10 ignore the result of
        // loadImage.
        if(loadImage("/SPRITE.pak", 0, 0, 0) < 0)
            return -1;
        loadSounds();
        initResources();
        break;

    case 1:
        if(loadImage("/SPRITE.pak", 1, 1, 0) < 0)
            return -1;
        loadAnimation(10, 0);
        enemySprite.setAnimData(10);
        enemySprite.imageIndex = 1;
        break;

    case 2: // '\002'
        loadImage("/SPRITE.pak", 2, 2, 0);
        break;

    case 3: // '\003'
        openPak("/SPRITE.pak");
        seekResource(4);
        try
        {
            // The layout is one byte of group count, then for each group one byte of cell count,
            // then for each cell a length byte followed by that many bytes.
            groupCount = (byte)dataStream.read() & 0xff;
            frames = new byte[groupCount][][];
            for(cellX = 0; cellX < groupCount; cellX++)
            {
                int l1 = (byte)dataStream.read() & 0xff;
                frames[cellX] = new byte[l1][];
                for(cel = 0; cel < l1; cel++)
                {
                    int i2 = (byte)dataStream.read() & 0xff;
                    if(i2 != 0)
                    {
                        frames[cellX][cel] = new byte[i2];
                        for(byteIdx = 0; byteIdx < i2; byteIdx++)
                            frames[cellX][cel][byteIdx] = (byte)dataStream.read();

                    } else
                    {
                        frames[cellX][cel] = null;
                    }
                }

            }

        }
        catch(Exception _ex)
        {
		}
        // All three per-group arrays take their length from groupCount, even when the read loop
        // above was cut short by an exception.
        groupActive = new boolean[groupCount];
        achievements = new boolean[groupCount];
        flags2 = new byte[groupCount];
        closeResource();
        System.gc();
        break;

    case 4: // '\004'
        try
        {
            openPak("/ANIM.pak");
            seekResource(1);
            // Little-endian 16-bit value, low byte first. For example, bytes 5 and 1 give 5 + 256
            // = 261 records.
            lastMusic = (dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8);
            // When nextState is 84, only the count is read and the existing tables stay as they
            // are.
            if(nextIs84 == 0)
            {
                if(lineStarts != null)
                    lineStarts = null;
                lineStarts = new int[lastMusic];
                if(lineEnds != null)
                    lineEnds = null;
                lineEnds = new int[lastMusic];
                if(originX != null)
                    originX = null;
                originX = new int[lastMusic];
                if(originY != null)
                    originY = null;
                originY = new int[lastMusic];
                if(glyphMap != null)
                    glyphMap = (int[][])null;
                glyphMap = new int[lastMusic][];
                if(glyphData != null)
                    glyphData = (byte[][])null;
                glyphData = new byte[lastMusic][];
                for(int k2 = 0; k2 < lastMusic; k2++)
                {
                    // The short cast makes the origins signed, so bytes 0xFF 0xFF give -1. The
                    // four other fields stay unsigned, from 0 to 65535.
                    short word0 = (short) ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8));
                    originX[k2] = word0;
                    word0 = (short) ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8));
                    originY[k2] = word0;
                    lineStarts[k2] = (dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8);
                    lineEnds[k2] = (dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8);
                    // Each record holds originX, originY, lineStarts and lineEnds, then the
                    // glyphMap length and the glyphData byte count, then the map entries at two
                    // bytes each, then the data bytes.
                    int i3 = (dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8);
                    int j3 = (dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8);
                    if(glyphMap[k2] != null)
                        glyphMap[k2] = null;
                    glyphMap[k2] = new int[i3];
                    for(int j4 = 0; j4 < i3; j4++)
                    {
                        int k4 = (dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8);
                        glyphMap[k2][j4] = k4;
                    }

                    if(glyphData[k2] != null)
                        glyphData[k2] = null;
                    glyphData[k2] = new byte[j3];
                    if(readPakBytesChecked(glyphData[k2], 0, j3, true) < 0)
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
        alertPlayer.setAnimData(8);
        alertPlayer.imageIndex = 17;
        alertPlayer.setAnimation(0);
        ballSprite.setAnimData(1);
        ballSprite.imageIndex = 2;
        if(dirState != null)
            dirState = null;
        dirState = new int[2];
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
	    lastInput[0] = -1;
    	lastInput[1] = -1;
        break;
    }

    case 9: // '\t'
    {
    	if(nextIs84 == 0)
    		loadSprites(1);
        break;
    }

    case 10: // '\n'
    {
	    loadImage("/SPRITE.pak", 17, 11, 0);
    	keyFire = 0;
	    loadImage("/SPRITE.pak", 18, 12, 0);
        break;
    }

    case 11: // '\013'
    {
    	bonusSprite.setAnimData(9);
    	bonusSprite.imageIndex = 18;
        break;
    }

    // Any stage past 11 ends the load. It frees images 13 and 14, which every earlier stage drew,
    // and returns 1 without drawing.
    default:
        releaseImage(13);
        releaseImage(14);
        System.gc();
        return 1;
    }
    graphics.setColor(0x86bd15);
    // The bar width is stage/11 in 1024ths, scaled to 153 pixels. Stage 5 gives 1024*5/11 = 465,
    // then 465*153/1024 = 69 pixels; stage 11 gives the full 153.
    graphics.fillRect(0, 178, (0x400 * stage / 11) * 153 / 1024, 2);
    clipFullScreen();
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
    releaseImage(0);
    releaseImage(1);
    releaseImage(2);
    releaseImage(18);
    releaseImage(17);
    lineStarts = null;
    lineEnds = null;
    originX = null;
    originY = null;
    // glyphData is cleared only inside this check, because stage 4 always allocates it together
    // with glyphMap.
    if(glyphMap != null)
    {
        for(j = 0; j < glyphMap.length; j++)
            glyphMap[j] = null;

        glyphMap = (int[][])null;
        for(j = 0; j < glyphData.length; j++)
            glyphData[j] = null;

        glyphData = (byte[][])null;
    }
    unloadAnimation(1);
    unloadAnimation(8);
    unloadAnimation(9);
    unloadAnimation(10);
    dirState = null;
    if(frames != null)
    {
        for(int i1 = 0; i1 < frames.length; i1++)
        {
            for(int j1 = 0; j1 < frames[i1].length; j1++)
                frames[i1][j1] = null;

            frames[i1] = (byte[][])null;
        }

        frames = (byte[][][])null;
    }
    // groupCount returns to 0 and levelCount to its starting value of 1.
    j = 0;
    groupCount = j;
    groupActive = null;
    achievements = null;
    flags2 = null;
    levelCount = 1;
    System.gc();
}


private static void drawSprites(int l1)
{
    resetClip();
    // Layer 0 draws only image 0, with a top-left anchor (20). Throughout this code, screen x is
    // world x - cameraX2 + 1 and screen y is world y - viewY + 29.
    if(l1 == 0)
    {
        graphics.drawImage(images[0 + l1], 0 - cameraX2 + 0 + 1, 0 - viewY + 27 + 2, 20);
        return;
    }
    // Only entities on team 0 are drawn on the other layers.
    for(int i2 = 0; i2 < activeCount; i2++)
    {
        if(teams[i2] != 0)
            continue;
        resetClip();
        // Positions carry 6 fraction bits, and adding 32 before the shift rounds to the nearest
        // pixel: 95 gives 1 and 100 gives 2. Subtracting 7 centres the 14-pixel box.
        int j2 = ((posX[i2] + 32 >> 6) - cameraX2 + 0 + 1) - 7;
        int k2 = ((posY[i2] + 32 >> 6) - viewY + 27 + 2) - 7;
        int l2 = 14;
        // The box is cut off at screen y 27, and an entity whose box lies wholly above that line
        // is skipped.
        if(k2 < 27)
        {
            l2 -= 27 - k2;
            if(l2 < 0)
                continue;
            k2 = 27;
        }
        graphics.clipRect(j2, k2, 14, l2);
        // The grid cells are 58 wide and 73 tall. For pixel x 130, the column is 2; |174-130| = 44
        // is more than |116-130| = 14, so the nearest line is column 2 and flags[102] becomes
        // false.
        bossIndex = (posX[i2] + 32 >> 6) / 58;
        ballSpeed = (posY[i2] + 32 >> 6) / 73;
        // nearest grid column and row to the position
        int nearCol;
        if(Math.abs((bossIndex + 1) * 58 - (posX[i2] + 32 >> 6)) <= Math.abs(bossIndex * 58 - (posX[i2] + 32 >> 6)))
        {
            flags[102] = true;
            nearCol = bossIndex + 1;
        } else
        {
            flags[102] = false;
            nearCol = bossIndex;
        }
        paletteStep = nearCol * 58;
        // Both results are thrown away; the same distances are computed again in the test below.
        Math.abs((ballSpeed + 1) * 73 - (posY[i2] + 32 >> 6));
        Math.abs(ballSpeed * 73 - (posY[i2] + 32 >> 6));
        int nearRow;
        if(Math.abs((ballSpeed + 1) * 73 - (posY[i2] + 32 >> 6)) <= Math.abs(ballSpeed * 73 - (posY[i2] + 32 >> 6)))
        {
            flags[103] = true;
            nearRow = ballSpeed + 1;
        } else
        {
            flags[103] = false;
            nearRow = ballSpeed;
        }
        paletteOffset = nearRow * 73;
        // flag is true when the entity is within l2/2 pixels of the nearest vertical grid line,
        // and flag1 the same for the nearest horizontal line.
        boolean flag = posX[i2] + 32 >> 6 >= paletteStep - l2 / 2 && posX[i2] + 32 >> 6 <= paletteStep + l2 / 2;
        boolean flag1 = posY[i2] + 32 >> 6 >= paletteOffset - l2 / 2 && posY[i2] + 32 >> 6 <= paletteOffset + l2 / 2;
        // The animation index is row*3 + column, for three columns (0 to 2) and four rows (0 to
        // 3). Near a line, the neighbouring cell on that side is drawn first, inside the clip box.
        if(flag && flag1)
        {
            if(flags[102] && bossIndex < 2)
            {
                enemySprite.setAnimation(0 + ballSpeed * 3 + bossIndex + 1);
                enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
            } else
            if(!flags[102] && bossIndex > 0)
            {
                enemySprite.setAnimation(0 + ballSpeed * 3 + bossIndex - 1);
                enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
            }
            if(flags[103] && ballSpeed < 3)
            {
                enemySprite.setAnimation(0 + (ballSpeed + 1) * 3 + bossIndex);
                enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
            } else
            if(!flags[103] && ballSpeed > 0)
            {
                enemySprite.setAnimation(0 + (ballSpeed - 1) * 3 + bossIndex);
                enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
            }
        } else
        if(flag)
        {
            if(flags[102] && bossIndex < 2)
            {
                enemySprite.setAnimation(0 + ballSpeed * 3 + bossIndex + 1);
                enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
            } else
            if(!flags[102] && bossIndex > 0)
            {
                enemySprite.setAnimation(0 + ballSpeed * 3 + bossIndex - 1);
                enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
            }
        } else
        if(flag1)
        {
            if(flags[103] && ballSpeed < 3)
            {
                enemySprite.setAnimation(0 + (ballSpeed + 1) * 3 + bossIndex);
                enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
            } else
            if(!flags[103] && ballSpeed > 0)
            {
                enemySprite.setAnimation(0 + (ballSpeed - 1) * 3 + bossIndex);
                enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
            }
        }
        // The entity's own cell is always drawn last, on top of any neighbour.
        enemySprite.setAnimation(0 + ballSpeed * 3 + bossIndex);
        enemySprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + 1, true);
    }

}

// Fills one row of the output buffer from the run-length data of an animation; rows from 295 on are zeroed.
private static void clearSpan(int l1, int i2, int j2, int k2, byte abyte0[], int l2)
{
    // The zeroed count is clamped so that l2 plus the count stays below the array length. A
    // negative l2 writes nothing.
    if(i2 >= 295)
    {
        if(l2 < 0)
            return;
        if(l2 + (k2 - j2) >= abyte0.length)
            k2 = (abyte0.length - 1 - l2) + j2;
        for(int j3 = 0; j3 < k2 - j2; j3++)
            abyte0[l2 + j3] = 0;

        return;
    }
    // The coordinates become local to record l1. A start or row that falls before the origin is
    // clamped to 0.
    int i3 = j2 - originX[l1];
    if(i3 < 0)
        i3 = 0;
    int k3 = k2 - originX[l1];
    int i4 = i2 - originY[l1];
    if(i4 < 0)
        i4 = 0;
    // The data is stored in tiles 16 pixels wide. l4 starts at the left edge of the tile, so
    // pixels before i3 are counted through the runs but not written.
    int k4 = i3 / 16;
    int l4 = k4 * 16;
    // Each row has lineStarts/16 + 1 tile entries. With lineStarts 40, that is 3 per row, so row
    // 2, tile 1 is entry 7. A tile's first byte is its run count, and runs follow as pairs of
    // length-1 and value.
    byte k5 = glyphData[l1][glyphMap[l1][i4 * (lineStarts[l1] / 16 + 1) + k4]];
    byte j5 = 0;
    // Adding 1 to the stored length means a stored 0 is a one-pixel run.
    int l5 = glyphData[l1][glyphMap[l1][i4 * (lineStarts[l1] / 16 + 1) + k4] + 0 + 1] + 1;
    byte abyte1[] = glyphData[l1];
    int runBase = glyphMap[l1][i4 * (lineStarts[l1] / 16 + 1) + k4];
    int runOffset = 0;
    runs:
    while(true)
    {
        byte value = abyte1[runBase + runOffset + 1 + 1];
        while(l4 < k3)
        {
            if(l4 >= i3)
            {
                // The output index is clamped to the array, so positions out of range land on the
                // first or last byte instead of throwing.
                int i5 = (l4 - i3) + l2;
                if(i5 < 0)
                    i5 = 0;
                else
                if(i5 >= abyte0.length)
                    i5 = abyte0.length - 1;
                abyte0[i5] = value;
            }
            l4++;
            if(--l5 == 0)
            {
                // Once every run of a tile is used, decoding moves to the first run of the next
                // tile column.
                if(++j5 >= k5)
                {
                    k4++;
                    k5 = glyphData[l1][glyphMap[l1][i4 * (lineStarts[l1] / 16 + 1) + k4]];
                    j5 = 0;
                }
                l5 = glyphData[l1][glyphMap[l1][i4 * (lineStarts[l1] / 16 + 1) + k4] + 2 * j5 + 1] + 1;
                abyte1 = glyphData[l1];
                runBase = glyphMap[l1][i4 * (lineStarts[l1] / 16 + 1) + k4];
                runOffset = 2 * j5;
                // Restarts the outer loop so that value is read again for the new run. The method
                // returns once l4 reaches k3.
                continue runs;
            }
        }
        return;
    }
}

private static void drawCursor(int l1)
{
    // Passing false means the entity sprite is drawn together with the ball sprite.
    drawPlayer(l1, false);
}

private static void drawPlayer(int l1, boolean flag)
{
    // choice2 holds the last fadeLevel applied, so the animation changes only when fadeLevel does.
    // Levels 0 to 3 map to 121 + level, and level 4 also maps to 124.
    if(fadeLevel != choice2)
    {
        ballSprite.setAnimation(fadeLevel != 4 ? 121 + fadeLevel : 124);
        choice2 = fadeLevel;
    }
    // Level 1 plays once, then falls back to level 0.
    if(fadeLevel == 1 && ballSprite.finished)
    {
        ballSprite.setAnimation(121);
        fadeLevel = 0;
        choice2 = 0;
    }
    // Level 4 replays animation 124 once for each count left in gameSpeed, then switches to level
    // 2 and animation 123.
    if(fadeLevel == 4 && ballSprite.finished)
        if(gameSpeed > 0)
        {
            ballSprite.setAnimation(124);
            gameSpeed--;
        } else
        {
            fadeLevel = 2;
            ballSprite.setAnimation(123);
        }
    if(ballSprite.animation < 121)
        ballSprite.setAnimation(121);
    // A zero glyphY for this entity holds the alert sprite on frame 0.
    if(glyphY[l1] == 0)
        alertPlayer.setFrame(0);
    resetClip();
    // At levels 0 and 1 the ball is drawn first and the entity on top; at other levels the order
    // is reversed. A true flag leaves out the entity sprite.
    if(fadeLevel <= 1)
    {
        ballSprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2);
        if(flag)
            return;
        alertPlayer.draw((posX[l1] + 32 >> 6) - cameraX2 + 0 + 1, (posY[l1] + 32 >> 6) - viewY + 27 + 2);
    } else
    {
        if(!flag)
            alertPlayer.draw((posX[l1] + 32 >> 6) - cameraX2 + 0 + 1, (posY[l1] + 32 >> 6) - viewY + 27 + 2);
        ballSprite.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2);
    }
}


private static void drawScene(boolean flag)
{
    // While flags[46] is set and flags[47] clear, the play area is filled black and drawSprites is
    // skipped on every layer.
    if(flags[46] && !flags[47])
    {
        graphics.setColor(0);
        graphics.fillRect(0, 27, 176, 188);
    }
    if(activeCount == 0 || mode2 != 49)
        drawBackground();
    for(int i1 = 0; i1 < layerCount; i1++)
    {
        // cellX is state as a fraction of 1000 in 256ths; state 500 gives 128. After easing, index
        // scales that fraction to at most 0x9600, and cellX to a vertical offset of 0 to 14 inside
        // a 10x10 clip.
        if(mode2 != 82 && i1 == 1)
        {
            cellX = (state << 8) / 1000;
            cellX = easeValue(cellX, 8);
            index = 0x9600 * cellX >> 8;
            cellX = 14 * cellX >> 8;
            graphics.clipRect(164 - cameraX2 + 0 + 1, 283 - viewY + 27 + 2, 10, 10);
            spriteDigits.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2 + cellX, 1, 2, 8, 0);
        }
        if(!flags[46] || flags[47])
        {
            drawSprites(i1);
            // Clearing flags[47] here lets only the first layer drawn with flags[46] set call
            // drawSprites.
            flags[47] = false;
        }
        resetClip();
        drawLayer(i1);
        // With no active entities, layer 0 draws player 0 without the entity sprite. Otherwise
        // each entity is drawn on the layer whose index matches its team.
        if(activeCount == 0 && i1 == 0)
        {
            drawPlayer(0, true);
        } else
        {
            for(int j1 = 0; j1 < activeCount; j1++)
                if(teams[j1] == i1)
                {
                    if(flag)
                        drawCursor(j1);
                    else
                        drawPlayer(j1, true);
                }

        }
    }

    // boxCursor is drawn only until its animation finishes.
    if(!boxCursor.finished)
        boxCursor.draw(89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2);
}



private static void initSprite(int l1, int i2)
{
    // l1 picks the start of the segment from paletteColors. The end lies 32 times cosine and sine
    // of a fixed angle away, with angle 22 for l1 0 and 106 for other values.
    int j2 = paletteColors[l1 * 2 + 0];
    int k2 = paletteColors[l1 * 2 + 1];
    int l2 = l1 != 0 ? 106 : 22;
    int i3 = j2 + 32 * cosine(l2);
    int j3 = k2 + 32 * sine(l2);
    projectPoint(posX[i2], posY[i2], j2, k2, i3, j3, l1);
    channelVolumes[i2] = (byte)blend;
    channelPans[i2] = (byte)l1;
}


// Projects a point onto a segment; stores the clamped 8.8 factor and the interpolated values.
private static void projectPoint(int l1, int i2, int j2, int k2, int l2, int i3, int j3)
{
    // Every coordinate is scaled by 4 before the products, and each product is shifted right by 8,
    // which keeps the results in 8.8 fixed point.
    j2 <<= 2;
    k2 <<= 2;
    l2 <<= 2;
    i3 <<= 2;
    l1 <<= 2;
    i2 <<= 2;
    int ai[] = {
        l2 - j2, i3 - k2
    };
    int ai1[] = {
        j2 - l1, k2 - i2
    };
    // This is t = -(d·w)/(d·d) in 256ths, the position of the nearest point along the segment. For
    // a segment from (0,0) to (100,0) and a point at x 50: d·w>>8 = -313, d·d>>8 = 625, and
    // 80128/625 gives t = 128, the halfway point.
    int j4 = (-((ai[0] * ai1[0] >> 8) + (ai[1] * ai1[1] >> 8)) << 8) / ((ai[0] * ai[0] >> 8) + (ai[1] * ai[1] >> 8));
    if(j4 > 256)
        j4 = 256;
    if(j4 < 0)
        j4 = 0;
    blend = j4;
    // After clamping, the anchor and colours update only while t is below 256, so a point at or
    // past the end keeps the previous values.
    if(j4 >= 0 && j4 < 256)
    {
        // anchorX and anchorY stay in the coordinate space scaled by 4.
        anchorX = j2 + (j4 * ai[0] >> 8);
        anchorY = k2 + (j4 * ai[1] >> 8);
        // The pair for row j3 and the pair three rows later are each interpolated by t, so t = 128
        // gives the midpoint of each pair.
        int k4 = gradientTable[j3 * 2 + 0];
        int l4 = gradientTable[j3 * 2 + 1];
        int i5 = gradientTable[(j3 + 3) * 2 + 0];
        int j5 = gradientTable[(j3 + 3) * 2 + 1];
        colorR = k4 + ((l4 - k4) * j4 >> 8);
        colorG = i5 + ((j5 - i5) * j4 >> 8);
    }
}

private static void moveSprites(int l1)
{
    int i2;
    int j2;
    int k2;
    int l2;
    // All three branches use the same shake values and pass the direction through as the last
    // argument.
    if(l1 == -1)
    {
        i2 = 10;
        j2 = 1;
        k2 = 100;
        l2 = -1;
    } else
    if(l1 == 1)
    {
        i2 = 10;
        j2 = 1;
        k2 = 100;
        l2 = 1;
    } else
    {
        i2 = 10;
        j2 = 1;
        k2 = 100;
        l2 = 0;
    }
    startShake(i2, j2, k2, l2);
    updateSpeed(200);
    // When flags[67] is set, the shake and speed still happen, but the push and the combo count
    // are skipped.
    if(flags[67])
        return;
    if(l1 == -1)
    {
        for(int i3 = 0; i3 < activeCount; i3++)
        {
            // Each entity gets 5120 taken off velocityY, and velocityX changes by 2560 toward the
            // side given by l1, before updateEntity runs.
            velocityY[i3] -= 5120;
            velocityX[i3] -= 2560;
            updateEntity(i3);
        }
    } else
    if(l1 == 1)
    {
        for(int i3 = 0; i3 < activeCount; i3++)
        {
            velocityY[i3] -= 5120;
            velocityX[i3] += 2560;
            updateEntity(i3);
        }
    } else
    {
        for(int i3 = 0; i3 < activeCount; i3++)
        {
            velocityY[i3] -= 5120;
            updateEntity(i3);
        }
    }
    deadline = 0L;
    // The second push sets flags[104] and the third sets flags[105]; later pushes set neither.
    combo++;
    if(combo == 2)
        flags[104] = true;
    if(combo == 3)
        flags[105] = true;
}

}
