/*
 * A canvas keeps all game state in static fields and works on it through a few subsystems. There
 * is a queue of up to four moving entries stored in parallel arrays, and a board of 116 cells
 * whose state and flag bytes decide what drawLayer paints. Animated groups mark board cells
 * through per-frame cell tables. A camera follows the queued entries and adds timed shake, and
 * helpers load a string table from a pak resource and zero one slot of a saved record. Per frame,
 * updateAnimation and updateCamera must run before drawLayer, because drawLayer reads the 0x20
 * cell bit and the cameraX2/viewY offsets they set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
  static boolean gameFlag;

  static int   frameCount;
  static int   tickCount;
  static int   frameDelta;
  static int   count;

  static byte               ballState = 0;

  static int                ballX;
  static int                ballY;

  static int                  bombs       = 0;

  static int        score;
  static int        highScore;

  static Frame              blocks[];

  static int            menuIndex = 0;
  static int            cursor = 0;

  static int selectedItem = -1;
  static int gameMode = 0;
  static int gamePhase = 0;
  static int playerCount = 1;
  static int bonusCount = 0;
  static int comboCount = 0;
  static int focusIndex = -1;
  static int menuCount;

  static int activeCount = 0;
  static int teams[]            = new int[ 4 ];
  static int charHeights[] = new int[ 4 ];
  static int posX[] = new int[ 4 ];
  static int posY[] = new int[ 4 ];
  static int glyphY[] = new int[ 4 ];
  static int glyphAdvance[] = new int[ 4 ];
  static int glyphKerning[] = new int[ 4 ];
  static int glyphFlags[] = new int[ 4 ];

  static int dirtySlots[] = new int[ 4 ];

  static int dirtyCount;

  static int fadeTimer = 0;

  static int[] drawParams = new int[ 128 ];

  static int groupCount;

  static Sprite spriteDigits    = new Sprite();

  static Sprite effectLayer = new Sprite();

  static Sprite overlaySprite = new Sprite();

  static Sprite auxSprite = new Sprite();

  static int viewY;

  static int   currentPlayer = 1;

  /**
   * One byte array per entry, filled by loadSprites; tableCount holds its length.
   */
  static byte       stringTable[][];

  static int        tableCount;

  /**
   * Divided by 100 in updateAnimation and by 50 in drawLayer, so it is treated as milliseconds.
   */
  static long       currentTime = -1;

  static long       nowTime;

  static InputStream        dataStream;

  /**
   * Appends to the parallel arrays and silently drops the entry when four are already queued.
   * updatePosition runs before activeCount is incremented, so it receives the new entry's index.
   * glyphKerning and glyphFlags are not written here.
   */
  private static void enqueueSprite( int team, int charHeight, int x, int y, int glyphY, int glyphAdvance )
  {
    if ( activeCount >= 4 ) return;
    teams[activeCount] = team;
    charHeights[activeCount] = charHeight;
    posX[activeCount] = x;
    posY[activeCount] = y;
    GameCanvas.glyphY[activeCount] = glyphY;
    GameCanvas.glyphAdvance[activeCount] = glyphAdvance;
    updatePosition( activeCount );
    ++activeCount;
  }

  /**
   * Skips the mark only when the same index was the most recent one, so non-adjacent repeats are
   * recorded twice. The array holds four marks between calls to compactQueue.
   */
  private static void markDirty(int index)
  {
    if ((dirtyCount > 0) && (dirtySlots[(dirtyCount - 1)] == index))
      return;
    dirtySlots[(dirtyCount++)] = index;
  }

  // Removes every slot marked dirty by moving the last active entry into its place
  private static void compactQueue()
  {
    // Marks are handled in the order given, and each one shrinks activeCount. A dirty slot at or
    // past the current last index is simply dropped. Example: with activeCount 3 and marks [0],
    // entry 2 is copied into slot 0 and activeCount becomes 2.
    for (int index = 0; index < dirtyCount; index++)
      {
        if ((dirtySlots[index] < activeCount - 1))
          {
            int slot = dirtySlots[index];
            teams[slot] = teams[(activeCount - 1)];
            charHeights[slot] = charHeights[(activeCount - 1)];
            posX[slot] = posX[(activeCount - 1)];
            posY[slot] = posY[(activeCount - 1)];
            glyphY[slot] = glyphY[(activeCount - 1)];
            glyphAdvance[slot] = glyphAdvance[(activeCount - 1)];
            glyphKerning[slot] = glyphKerning[(activeCount - 1)];
            glyphFlags[slot] = glyphFlags[(activeCount - 1)];
          }
        --activeCount;
      }
    dirtyCount = 0;
  }

  /**
   * fillSlot treats a negative entry as free and claims the first one by writing 0; if no entry is
   * negative, nothing changes.
   */
  int[] leftFlags = new int[5];

  int[] enemyLanes = new int[5];

  /**
   * Steps through the code sequence neighborOffsets[type][blockIndex]. When blockIndex is -1, out
   * of range, or its sequence is used up, a random sequence is chosen, the offset restarts at 0
   * and the call repeats. Code 0 does nothing, code 1 claims a slot in leftFlags, and any other
   * code claims one in enemyLanes.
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
      flags = this.leftFlags;
    else
      flags = this.enemyLanes;
    int slot;
    for (slot = 0; (( slot < flags.length ) && ( flags[slot] >= 0 ) ); slot++);

    if (slot < flags.length)
      flags[slot] = 0;
  }

  /**
   * blockIndex and blockOffset form the read cursor into the current sequence, and they persist
   * between fillSlot calls.
   */
  int blockIndex;

  int blockOffset;

  /**
   * These helpers only set the state that drawLayer later steps through: 8 and 3 each draw once
   * before state 4 hides the cell, 5 and 9 draw with skipped frames in between, 1 draws every
   * frame, and 2 blinks.
   */
  private static void setStateThree( int cell )
  {
    cellState[cell] = 3;
  }
  private static void setStateEight( int cell )
  {
    cellState[cell] = 8;
  }
  private static void setStateFive( int cell )
  {
    cellState[cell] = 5;
  }
  private static void setStateNine( int cell )
  {
    cellState[cell] = 9;
  }
  private static void setStateOne( int cell )
  {
    cellState[cell] = 1;
  }

  private static void setStateTwo( int cell, int param )
  {
    cellState[cell] = 2;
    cellParam[cell] = (byte) param;
  }

  private static void setStateFour( int cell ) {
    cellState[cell] = 4;
  }

  /**
   * The low three bits equal to 7 mean the cell is already special, so the effect is added only
   * once. drawLayer paints state-7 cells with effectLayer and never changes that state.
   */
  private static void markSpecial(int cell) {
    if ((cellState[cell] & 0x7) != 7) {
      effectLayer.add( 1);
      effectLayer.kind = 2;
      effectLayer.place( cell);

      cellState[cell] = 7;
    }
  }

  static int cellX;

  static int count2;

  /**
   * The three cell arrays share one index. resetCells starts at index 9, and updateAnimation
   * clears bits only in cells 0 to 80.
   */
  static byte       cellParam[] = new byte[ 116 ];

  static byte       cellState[] = new byte[ 116 ];

  static byte       cellFlags[] = new byte[ 116 ];

  /**
   * Sets every cell from index 9 up to hidden state 4 with flag 64, which is the value
   * deactivateGroup writes, and stops every group. groupActive and flags2 must hold at least
   * groupCount entries.
   */
  private static void resetCells()
  {
    for (int i = 9; i < 116; i++)
      {
        cellState[i] = 4;
        cellFlags[i] = 64;
        cellParam[i] = 0;
      }
    for (int i = 0; i < groupCount; i++)
      {
        groupActive[i] = false;
        flags2[i] = 0;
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
        flags2[group] = 0;
        fillGroupCells(group, 128);
      }
  }

  /**
   * frames[group][frame] lists cell indices; negative entries are skipped and null frames are
   * allowed.
   */
  static byte[][][] frames;

  static long lastTick2 = 0L;

  static long accumulatedTime = 0L;

  /**
   * Frames advance at most once per 100 ms bucket of currentTime, however often this runs.
   * Example: times 1234 and 1299 both fall in step 12, so only the first call can advance, and
   * 1300 advances again.
   */
  private static void updateAnimation()
  {
    accumulatedTime += (long) frameDelta;
    long timeStep = currentTime / 100L;
    int shouldAdvanceFrame = 0;
    if (timeStep != lastTick2)
      {
        shouldAdvanceFrame = 1;
        lastTick2 = timeStep;
      }
    // Keeps bits 0xC0 and clears 0x20, so only cells in the current frame of an active group end
    // up drawable.
    for (cellX = 0; cellX < 81; cellX++)
      cellFlags[cellX] = (byte) (cellFlags[cellX] & 0xC0);
    for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) if (groupActive[groupIndex])
      {
        int frameCount = frames[ groupIndex].length;
        byte frame = flags2[groupIndex];
        if (frames[groupIndex][frame] != null)
          {
            int cellCount = frames[groupIndex][frame].length;
            for (cellX = 0; cellX < cellCount; cellX++)
              {
                byte cell;
                if ((cell = frames[groupIndex][frame][cellX]) >= 0)
                  cellFlags[cell] = (byte) (cellFlags[cell] | 0x20);
              }
          }
        if (shouldAdvanceFrame != 0) {
          flags2[groupIndex]++;
        }
        // Wraps the frame index back to 0 after the last frame.
        if (flags2[groupIndex] >= frameCount)
          flags2[groupIndex] = 0;
      }
  }

  static byte[] flags2;

  /**
   * Overwrites the whole flag byte rather than OR-ing into it, so any 0x20 bit is lost until the
   * next updateAnimation.
   */
  private static void fillGroupCells( int group, int value )
  {
    int frameCount = frames[ group].length;
    for (cellX = 0; cellX < frameCount; cellX++)
      if (frames[group][cellX] != null)
      {
        int cellCount = frames[ group][ cellX].length;
        for (count2 = 0; count2 < cellCount; count2++)
          {
            byte cell;
            if ((cell = frames[ group][ cellX][ count2]) >= 0)
              cellFlags[cell] = (byte) value;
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
      flags2[ group] = 0;
    }
  }

  static boolean[] groupActive;

  static int fadeTimer2 = 0;

  /**
   * Half 0 paints cells 1 to 63, and any other value paints cells 64 to 115. The checks run in
   * priority order: a special cell, then group-owned cells (drawn only when bit 0x20 is set), then
   * cellState.
   */
  private static void drawLayer( int half )
  {
    long tick = currentTime / 50L;
    clipPlayField();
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
      if ((cellState[cell] & 0x7) == 7)
        effectLayer.draw( 89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2, true);
      else if ((cellFlags[cell] & 0x80) != 0)
      {
        if ((cellFlags[cell] & 0x20) != 0)
          spriteDigits.draw( 89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2, 1, 2, cell, 0, true);
      }
      else if (cellState[cell] != 4)
      {
        // States 6 and 10 are not drawn this pass; they become 3 and 5 for the next one. Example:
        // state 9 draws, becomes 10, is skipped, becomes 5, draws, becomes 6, is skipped, becomes
        // 3, draws, and ends at 4.
        if (cellState[cell] == 6) {
          cellState[cell] = 3;
        } else if (cellState[cell] == 10) {
          cellState[cell] = 5;
        }
        else if ((cellState[cell] == 1) || (cellState[cell] == 8) || (cellState[cell] == 3) || (cellState[cell] == 5) || (cellState[cell] == 9) || ((cellState[cell] == 2) && (tick % (cellParam[cell] * 2) < cellParam[cell])))
        {
          spriteDigits.draw( 89 - cameraX2 + 0 + 1, 150 - viewY + 27 + 2, 1, 2, cell, 0);
          switch (cellState[cell])
          {
            case 8:
              cellState[cell] = 3;
              break;
            case 3:
              cellState[cell] = 4;
              break;
            case 5:
              cellState[cell] = 6;
              break;
            case 9:
              cellState[ cell] = 10;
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

    cameraY = 107;
    cameraX = 107;

    return true;
  }

  /**
   * Kept between 2 and 110 by updateCamera.
   */
  static int        cameraY = 0;

  static int        cameraX;

  // Time at which the current screen shake ends
  static long       mapSeed     = 0;

  static int        mapWidthTiles= 0;

  static int        mapHeightTiles = 0;

  static int        mapRegion   = 0;

  private static void shakeFor(int x, int y, int duration)
  {
    // Region 0 shakes in both directions on both axes.
    startShake(x, y, duration, 0);
  }

  /**
   * shakeX and shakeY are amplitudes, and region selects horizontal direction: 0 means both ways,
   * 1 means positive only, -1 means negative only. With any other region, cameraX2 and viewY keep
   * their previous values until the shake ends.
   */
  private static void startShake( int shakeX, int shakeY, int duration, int region)
  {
    mapSeed = nowTime + duration;
    mapWidthTiles = shakeX;
    mapHeightTiles = shakeY;
    mapRegion = region;
  }

  private static void updateCamera()
  {
    if (activeCount > 0)
    {
      int target;
      if (activeCount > 1)
      {
        // Adding 32 before shifting by 6 rounds to the nearest multiple of 64. Example: posY 1000
        // gives 1032 >> 6 = 16. With several entries, the largest value is followed.
        target = posY[0] + 32 >> 6;
        for (int idx = 1; idx < activeCount; idx++) {
          target = Math.max(posY[idx] + 32 >> 6 ,target);
        }
      }
      else {
        target = posY[0] + 32 >> 6;
      }
      // The target is kept inside the window from cameraY + 70 to cameraY + 118. Example: with
      // cameraY 50 and target 200, the upper edge is 168, so cameraY moves by 32 to 82.
      int offset = 70;
      if (target > cameraY + 188 - offset)
      {
        int desired = target - (cameraY + 188 - offset);
        cameraY += desired;
      }
      else if (target < cameraY + offset)
      {
        int desired = target - (cameraY + offset);
        cameraY += desired;

      }
      if (cameraY > 110)
      {
        cameraY = 110;
      }
      else if (cameraY < 2)
      {
        cameraY = 2;
      }
      // The step limit is 160 * count >> 12. Example: count 100 gives 3, while any count below 26
      // gives 0, which freezes cameraX.
      int remaining = 160 * count;
      int offsetX = remaining >> 12;
      // Ease towards the target, limited to a per-frame step
      int targetCameraX = cameraY * 102 + cameraX * 154 >> 8;
      // The weights 102 and 154 sum to 256, so the goal is about 40% cameraY and 60% cameraX.
      int deltaX = targetCameraX - cameraX;
      if (deltaX < -offsetX)
        deltaX = -offsetX;
      else if (deltaX > offsetX)
      {
        deltaX = offsetX;
      }
      cameraX += deltaX;
    }
    // While nowTime is before the end time set by startShake, random offsets are added.
    if (nowTime < mapSeed)
    {
      if (mapRegion == 0)
      {
        cameraX2 = 0 + randomRange(-mapWidthTiles, mapWidthTiles);
        viewY = cameraX + randomRange(-mapHeightTiles, mapHeightTiles);
      }
      else if (mapRegion == 1)
      {
        cameraX2 = 0 + randomRange(0, mapWidthTiles);
        viewY = cameraX + randomRange(-mapHeightTiles, mapHeightTiles);
      }
      else if (mapRegion == -1)
      {
        cameraX2 = 0 + randomRange(-mapWidthTiles, 0);
        viewY = cameraX + randomRange(-mapHeightTiles, mapHeightTiles);
      }
    }
    else
    {
      cameraX2 = 0;
      viewY = cameraX;
    }
    // viewY is clamped to the range 0 to 106 after the shake is applied.
    if (viewY < 0)
    {
      viewY = 0;
    }
    if (viewY > 106)
    {
      viewY = 106;
    }
  }

  /**
   * Horizontal shake offset used by drawLayer; it is 0 when no shake is active.
   */
  static int        cameraX2;

  /**
   * The pak must be opened and seeked before reading and is always closed afterwards. The count
   * and each length are little-endian 16-bit values cast to short; example: bytes 0x03 0x00 give
   * 3. Any exception stops loading silently, so later entries stay null.
   */
  private static void loadSprites(int resourceId)
  {
    openPak( "/TEXT.pak");
    seekResource( resourceId);
    try {
      int b1 = dataStream.read() & 0xFF;
      int b2 = (dataStream.read() & 0xFF) << 8;
      int count = (short)(b2 | b1);
      if (stringTable != null) {
        for (int i = 0; i < tableCount; i++) {
          stringTable[ i] = null;
        }
        stringTable = null;
      }
      tableCount = count;
      if (stringTable != null) {
        stringTable = null;
      }
      stringTable = new byte[tableCount][];
      for (int i = 0; i < tableCount; i++) {
        b1 = dataStream.read() & 0xFF;
        b2 = (dataStream.read() & 0xFF) << 8;
        int len = (short)(b2 | b1);
        if (stringTable[i] != null) {
          stringTable[ i] = null;
        }
        stringTable[i] = new byte[len];
        readPakBytes( stringTable[ i], 0, len);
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
  private static boolean clearRecordStore(int characterSlot)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("MMPinball", true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      int recordId = enumeration.nextRecordId();
      byte[] record = store.getRecord(recordId);
      // Slot data starts at offset 45, 96 bytes per slot
      int charStart = (characterSlot - 1) * 96;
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
   * Forwards the flag with -1 as the second argument.
   */
  private static void resetState( boolean flag )
  {
    setFlag( flag, -1);
  }

}
