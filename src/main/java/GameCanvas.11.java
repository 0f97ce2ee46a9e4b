/*
 * Draws a grid of small cells from a compact byte stream, steps through a table of script entries
 * that drives that drawing, renders bitmap-font text with alignment and inline colour tags, and
 * manages MIDI music players. loadScript fills scratchBuffer with the step table and rawBytes with
 * draw commands. startScript and advanceScript walk the table, while executeCommand consumes one
 * draw command per call, raising flags[110] when the batch is used up and flags[111] when the
 * script ends. Text goes through drawTextBlock to drawString and drawBytes, which need loadFont to
 * have filled glyphMaps and glyphMetrics first. Music plays only after setVolume has set
 * flags[112], and playSong keeps a single song loaded and lets priorities decide which sound wins.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Most state is static, so the text and music helpers share one set of scratch fields, flags and
 * players across all calls.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Runs one step of the cell drawing. When commandIndex equals eventId, sound is set up first:
	 * index 11 also resets the draw region and plays that song at priority 100, and other indices
	 * play a sound when isPlaying is true or the song at priority 50 otherwise. Each call then
	 * consumes exactly one command from rawBytes at outlineY and advances commandIndex; reaching
	 * commandCount2 sets flags[110], which advanceScript waits for.
	 */
	private void executeCommand(int index, int eventId, boolean isPlaying)
    {
        if (this.commandIndex == eventId)
        {
            switch (index)
            {
                case 11:
                    setDrawRegion(2, 6, 172, 22, 16769451, 0, false, 600, 0, 360, 2000, 0);
                    playSong(index, 1, 100);
                    break;
                default:
                    if (isPlaying)
                    {
                        playSound(index, 1, 100, 10);
                        break;
                    }
                    playSong(index, 1, 50);
                    break;
            }
            
        }
        // The clip origin is barTop, barWidth and its size is barValue by barTarget, so nothing
        // drawn below spills outside the grid area.
        graphics.setClip(barTop, barWidth, barValue, barTarget);
        // Once all commands are used the flag is raised again and commandIndex is pulled back by
        // one, so the increment at the end leaves it at commandCount2 instead of past it.
        if (this.commandIndex >= this.commandCount2)
        {
            flags[110] = true;
            this.commandIndex--;
        }
        // The first byte selects the command form; codes other than 1, 2 and 3 draw nothing but
        // still count as a command.
        int drawCode = this.rawBytes[outlineY++] & 0xff;
        switch (drawCode)
        {
        case 1: // '\001'
            // Form 1 fills the whole grid, outlineWidth rows by columns cells, in the one colour
            // named by the next byte. A cell at column cellX and row cel sits at barTop + cellX *
            // barMin, barWidth + cel * barMax and is barScale by barStep pixels.
            graphics.setColor(outlineColors[this.rawBytes[outlineY++]]);
            for (cel = 0; cel < outlineWidth; cel++)
            {
                for (cellX = 0; cellX < columns; cellX++)
                {
                    graphics.fillRect(barTop + cellX * barMin, barWidth + cel * barMax, barScale, barStep);
                }

            }

            break;

        case 2: // '\002'
            // Run-length rows: each byte holds a colour in its top two bits and a run length in the low six bits.
            int cmdCount = 0;
            // The command count is a 16-bit little-endian value; the loop pre-decrements it, so a
            // count of 0 draws nothing.
            cmdCount = this.rawBytes[outlineY++] & 0xff;
            cmdCount |= (this.rawBytes[outlineY++] & 0xff) << 8;
            cel = 0;
            for (cellX = 0; --cmdCount >= 0;)
            {
                barLeft = this.rawBytes[outlineY++] & 0xff;
                graphics.setColor(outlineColors[barLeft >> 6]);
                int run = barLeft & 0x3f;
                // A run that reaches the row end is split. With columns 10, cellX 7 and run 5,
                // three cells finish the row, cel moves down one, and two cells start the next
                // row, leaving cellX at 2. A run that exactly fills the row gives n2 of 0, which
                // draws a zero-width rectangle and leaves the cursor at the start of the next row.
                if (cellX + run >= columns)
                {
                    int n1 = columns - cellX;
                    graphics.fillRect(barTop + cellX * barMin, barWidth + cel * barMax, barScale * n1, barStep);
                    cellX = 0;
                    cel++;
                    int n2 = run - n1;
                    graphics.fillRect(barTop + cellX * barMin, barWidth + cel * barMax, barScale * n2, barStep);
                    cellX += n2;
                    // One further wrap is taken when the remainder itself reaches the row end.
                    if (cellX >= columns)
                    {
                        int n3 = cellX - columns;
                        cellX = 0;
                        cel++;
                        graphics.fillRect(barTop + cellX * barMin, barWidth + cel * barMax, barScale * n3, barStep);
                        cellX += n3;
                    }
                } else
                {
                    graphics.fillRect(barTop + cellX * barMin, barWidth + cel * barMax, barScale * run, barStep);
                    cellX += run;
                }
            }
            break;

        case 3: // '\003'
            // Sparse cells: each byte skips ahead by its low six bits and plots one cell in the colour of its top two bits.
            cmdCount = 0;
            cmdCount = this.rawBytes[outlineY++] & 0xff;
            cmdCount |= (this.rawBytes[outlineY++] & 0xff) << 8;
            cel = 0;
            for (cellX = 0; --cmdCount >= 0;)
            {
                barLeft = this.rawBytes[outlineY++] & 0xff;
                graphics.setColor(outlineColors[barLeft >> 6]);
                // The skip is added before plotting, so a byte with low bits 0 repaints the
                // current cell. With columns 10, cellX 8 and a skip of 5, the cursor wraps to
                // cellX 3 on the next row; only one wrap is taken per byte.
                cellX += barLeft & 0x3f;
                if (cellX >= columns)
                {
                    cellX -= columns;
                    cel++;
                }
                graphics.fillRect(barTop + cellX * barMin, barWidth + cel * barMax, barScale, barStep);
            }

            break;
        }
        this.commandIndex++;
        if (this.commandIndex >= this.commandCount2)
        {
            flags[110] = true;
        }
    }

    /**
     * Begins the script whose step table starts at m_aposDat in scratchBuffer. The byte there is
     * the step count, and step k's 32-bit little-endian value sits at m_aposDat + 4k + 1. The step
     * is reset to 0, the ended flag flags[111] is cleared, and step 0's value is handed to
     * runScript with the remaining arguments. loadScript must have filled scratchBuffer first.
     */
    private void startScript(int m_aposDat, int type, int param2, int param3, int textAlign, int param5, int param6)
    {
        this.dataOffset = m_aposDat;
        difficulty3 = 0;
        flags[111] = false;
        runScript(((scratchBuffer[(this.dataOffset + difficulty3 * 4) + 1] & 0xff) | ((scratchBuffer[(this.dataOffset + difficulty3 * 4) + 2] & 0xff) << 8) | ((scratchBuffer[(this.dataOffset + difficulty3 * 4) + 3] & 0xff) << 16) | ((scratchBuffer[(this.dataOffset + difficulty3 * 4) + 4] & 0xff) << 24)), type, param2, param3, textAlign, param5, param6);
    }

    /**
     * Advances the running script with index 0 and eventId -1, so while commandIndex is
     * non-negative the sound branch of executeCommand is skipped and only the next draw command
     * runs.
     */
    private void restartScript()
    {
        tick(0, -1);
    }

	/**
	 * Same as advanceScript with isPlaying false, so a matching event plays a song rather than a
	 * sound.
	 */
	private void tick(int lastD, int d)
    {
		advanceScript(lastD, d, false);
    }

	/**
	 * Meant to be called repeatedly. Each call draws one command, and only when flags[110] reports
	 * the batch used up does it move to the next step and pass that step's 32-bit value to jumpTo.
	 * Once flags[111] is set, calls do nothing until startScript clears it.
	 */
	private void advanceScript(int lastD, int d, boolean b)
    {
        if (flags[111]) return;

        executeCommand(lastD, d, b);

        if (!flags[110]) return;

        difficulty3++;
        // Past the last step the table holds the step to loop back to; a negative one ends the script.
        if (difficulty3 >= scratchBuffer[dataOffset] && (difficulty3 = scratchBuffer[(dataOffset + difficulty3 * 4) + 1]) < 0)
        {
            flags[111] = true;
            return;
        }
        // Worked example: with a count of 3, after step 2 difficulty3 becomes 3 and the single
        // signed byte at dataOffset + 13 is read; 0 restarts at step 0 and -1 ends the script. The
        // step's value is then rebuilt little-endian from the four bytes of its entry.
        int value = (scratchBuffer[(dataOffset + difficulty3 * 4) + 1] & 0xff) | ((scratchBuffer[(dataOffset + difficulty3 * 4) + 2] & 0xff) << 8) | ((scratchBuffer[(dataOffset + difficulty3 * 4) + 3] & 0xff) << 16) | ((scratchBuffer[(dataOffset + difficulty3 * 4) + 4] & 0xff) << 24);
        jumpTo(value);
    }

	/**
	 * Four colours, indexed by a draw byte's top two bits (0..3) or by the colour byte of form 1.
	 */
	int[] outlineColors = new int[] { 
    		0x600000, 0xffff00, 0xff600d, 0xffb02a
    	};
	/**
	 * Grid width in cells; the run and skip decoders wrap cellX against it.
	 */
	int columns;
	/**
	 * Row count filled by draw form 1.
	 */
	int outlineWidth;
	/**
	 * Number of draw commands in the batch; reaching it sets flags[110].
	 */
	int commandCount2;
	int commandIndex = 0;
	/**
	 * Read position in rawBytes, advanced by every byte a command consumes.
	 */
	int outlineY = 0;
	int barLeft;
	/**
	 * barTop and barWidth are the grid's x and y origin and also the clip origin.
	 */
	int barTop = 0;
	int barWidth = 0;
	/**
	 * barScale and barStep are a cell's drawn width and height, while barMin and barMax are the
	 * horizontal and vertical step between cells; with the defaults each 1-pixel cell leaves a
	 * 1-pixel gap.
	 */
	int barScale = 1;
	int barStep = 1;
	int barMin = 2;
	int barMax = 2;
	/**
	 * barValue and barTarget are the clip width and height for the grid.
	 */
	int barValue;
	int barTarget;

	/**
	 * Script step table, the first block read by loadScript.
	 */
	byte[] scratchBuffer;
	/**
	 * currentPak and currentIndex name the loaded resource, so loadScript can skip reloading the
	 * same one.
	 */
	String currentPak = "";
	int currentIndex;
	/**
	 * Start of the active step table within scratchBuffer.
	 */
	int dataOffset;

	/**
	 * Draw command stream, the second block read by loadScript.
	 */
	byte[] rawBytes;

	/**
	 * Index of the current script step.
	 */
	int difficulty3;
	
    /**
     * Drops both buffers and the cached name, so the next loadScript call reads from the pak
     * again.
     */
    private void releaseScript()
    {
        currentPak = null;
        currentIndex = -1;
        rawBytes = null;
        scratchBuffer = null;
        System.gc();
    }
	private int loadScript(String string, int i)
    {
		return loadScript(string, i, false);
    }
	/**
	 * Returns 1 at once when the same pak and resource index are already loaded. Otherwise the
	 * resource header gives two 32-bit little-endian lengths, scratchBuffer's first and rawBytes'
	 * second, and the two blocks follow in that order. A short read returns -1 (0xffffffff) and
	 * drops the buffer being filled. An exception is printed and 1 is still returned. The flag b
	 * is passed through to readPakBytesChecked.
	 */
	private int loadScript(String string, int i, boolean b)
    {
        if (this.currentPak != null && this.currentPak.compareTo(string) == 0 && this.currentIndex == i)
        {
            return 1;
        }
        this.currentPak = string;
        this.currentIndex = i;
        try
        {
            openPak(string);
            seekResource(i);
            int scratchLen = (dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8) | ((dataStream.read() & 0xff) << 16) | ((dataStream.read() & 0xff) << 24);
            int rawLen = (dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8) | ((dataStream.read() & 0xff) << 16) | ((dataStream.read() & 0xff) << 24);
            if (rawBytes != null) rawBytes = null;
            rawBytes = new byte[rawLen];
            if (scratchBuffer != null) scratchBuffer = null;
            scratchBuffer = new byte[scratchLen];
            if (readPakBytesChecked(scratchBuffer, 0, scratchLen, b) < 0)
            {
                scratchBuffer = null;
                System.gc();

                return 0xffffffff;
            }
            System.gc();
            if (readPakBytesChecked(rawBytes, 0, rawLen, b) < 0)
            {
                rawBytes = null;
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
	 * draws string table entry 29 + index, so index 1 shows stringTable[30] with its colour tags
	 * kept.
	 */
	private void handleChoice(int index)
    {
        if ((index == 0) || (index == 2) || (index == 4) || (index == 6))
        {
            if (index == 0)
            {
                spriteDigits.configure(20, 4, 2, 3, 25, 0);
                drawDigits(500000L, false, 30);
            }
            if (index == 2)
            {
                spriteDigits.configure(20, 4, 2, 3, 25, 0);
                drawDigits(1000000L, false, 30);
            }
            if (index == 4)
            {
                spriteDigits.configure(20, 4, 2, 3, 25, 0);
                drawDigits(50000L, false, 30);
            }
            if (index == 6)
            {
                spriteDigits.configure(20, 4, 2, 3, 26, 0);
                drawDigits(2L, false, 75);
            }
        }
        else
        {
            drawTextBlock(new String(stringTable[29 + index]), 0, 0);
        }
    }
	/**
	 * Draws at the default vertical position with every segment's own colour tag honoured, since
	 * -1 disables the override.
	 */
	private void drawText(String s)
    {

        drawTextBlock(s, 0, -1);
    }

 	/**
 	 * Draws at most two lines, split at the first newline. Each line starts with a two-character
 	 * header whose second character picks the alignment. Text inside <...> is one segment whose
 	 * first character is a colour digit, and each line holds at most five segments. The colour
 	 * passed to drawString is 5 plus the digit, or 5 plus colorOverride when that is not -1.
 	 * Static fields exitCode, charCount, cursorX, charIndex, tick and advance serve as scratch, so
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

        exitCode = s.indexOf('\n');
        if (exitCode >= 0)
        {
            parts[0] = s.substring(0, exitCode);
            parts[1] = s.substring(exitCode + 1, s.length());
            exitCode = 2;
        }
        else
        {
            parts[0] = s.substring(0, s.length());

            exitCode = 1;
        }
       
        // The second character of each line selects its alignment: L, C or R.
        for (int line = 0; line < exitCode; line++)
        {
            // The first header character is ignored. A line whose second character is none of L, C
            // or R stays left-aligned, because aligns starts at 0.
            charCount = parts[line].charAt(1);
            if (charCount == 'L')
                aligns[line] = 0;
            if (charCount == 'C')
                aligns[line] = 1;
            if (charCount == 'R')
                aligns[line] = 2;
            parts[line] = parts[line].substring(2, parts[line].length());
        }

        // Split each line into segments; plain text is prefixed with colour "0", a <...> tag carries its own colour digit.
        for (int line = 0; line < exitCode; line++)
        {
            charCount = 0;
            cursorX = 0;
            boolean done = false;
            while (!done)
            {
                charIndex = parts[line].indexOf('<', cursorX);
                if (charIndex >= 0 && charIndex != cursorX)
                {
                    // For example, "Hi <2there>" becomes the segments "0Hi " and "2there". A tag
                    // at the very start produces no empty plain segment, because charIndex then
                    // equals cursorX.
                    segments[line][charCount] = (new StringBuffer()).append("0").append(parts[line].substring(cursorX, charIndex)).toString();
                    charCount++;
                    cursorX = charIndex;
                }
                if (charIndex < 0)
                {
                    segments[line][charCount] = (new StringBuffer()).append("0").append(parts[line].substring(cursorX, parts[line].length())).toString();
                    done = true;
                }
                else
                {
                    tick = parts[line].indexOf('>', charIndex);
                    segments[line][charCount] = parts[line].substring(charIndex + 1, tick);
                    charCount++;
                    cursorX = tick + 1;
                }
            }
        }

        // Joins each line's segments without their colour digits so the whole line can be measured
        // for alignment. Segments of length 1 or less carry no text and are left out.
        for (int line = 0; line < exitCode; line++)
        {
            for (int seg = 0; seg < 5; seg++)
                if (segments[line][seg] != null && segments[line][seg].length() > 1)
                {
                    lines[line] = (new StringBuffer()).append(lines[line]).append(segments[line][seg].substring(1, segments[line][seg].length())).toString();
                }

           
        }

        // The start row is 8 for one line and 2 for two, shifted by yOffset.
        cursorX = exitCode != 1 ? 2 : 8;
        cursorX += yOffset;
        for (int line = 0; line < exitCode; line++)
        {
            charCount = measureString(lines[line], 0, 5);

            // Alignment works on a 176-pixel width: centred text starts at 88 minus half its
            // width, and right-aligned text ends at 176. A 40-pixel line starts at x 68 when
            // centred and at x 136 when right-aligned.
            if (aligns[line] == 0)
                charIndex = 0;
            else if (aligns[line] == 1)
                charIndex = 88 - charCount / 2;
            else if (aligns[line] == 2)
                charIndex = 176 - charCount;
            for (int seg = 0; seg < 5; seg++)
            {
                if (segments[line][seg] != null && segments[line][seg].length() > 1)
                {
                   
                    advance = Integer.parseInt(segments[line][seg].substring(0, 1));

                    if (colorOverride != -1)
                            advance = colorOverride;
                    String str = segments[line][seg].substring(1, segments[line][seg].length());

                    // drawString returns the drawn width less the trailing spacing, which moves
                    // the pen to where the next segment of the same line begins.
                    charIndex += drawString(str, 0, 5 + advance, charIndex, cursorX, 20);
                }
				       
            }
            // Line spacing comes from font 0's line height, glyphMetrics[0][1].
            cursorX += glyphMetrics[0][1];
			
			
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
        openPak(pakName);
        seekResource(0);
        try
        {
            for (int i = 0; i < fontCount; i++)
            {
                int glyphCount = (short)((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8));
                if (glyphMaps[i] != null)
                {
                    glyphMaps[i] = null;
                }
                glyphMaps[i] = new short[1 + ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8))];
                for (int j = 0; j < 3; j++)
                {
                    glyphMetrics[i][j] = (short)((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8));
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
                    glyphMaps[i][(dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8)] = (short)j;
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
	 * metrics[2]. Glyphs 5 and 6 pixels wide with spacing 1 give 13. frameWidth is read from
	 * fontSprite after setFrame, so the sheet is selected first.
	 */
	private static int measureBytes(byte[] data, int fontIndex, int color)
    {
        short[] map = glyphMaps[fontIndex];
        short[] metrics = glyphMetrics[fontIndex];
        fontSprite.color = color;
        fontSprite.setSheet(fontIndex);
        int i = 0;
        int width = 0;
        do
        {
            int ch = data[i] & 0xff;
            if (map[ch] >= 0)
            {
                fontSprite.setFrame(map[ch]);
                width += fontSprite.frameWidth + metrics[0];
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
	 * highlight uses colour 6. With flags[53] set, only the first flagsFresh.length glyphs can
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
        fontSprite.color = color;
        fontSprite.setSheet(fontIndex);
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
                	fontSprite.setFrame(map[ch]);
                	lineWidth += fontSprite.frameWidth + metrics[0];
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
                	fontSprite.setFrame(map[code]);
                    if (!flags[53])
                    {
                        if (highlight != -1)
                        {
                            // glyphCount counts drawn glyphs, not bytes, so spaces and unmapped
                            // codes do not shift which glyph is highlighted.
                            fontSprite.color = glyphCount == highlight ? 6 : color;
                        }
	                    fontSprite.draw(penX, y);
                    }
                    else if (glyphCount < flagsFresh.length)
                    {
                        // A glyph shows colour 5 when its flagsFresh entry is true or its count
                        // equals lastSlot - 1, and colour 7 otherwise. pos has already advanced,
                        // so pos == lastSlot means the byte at index lastSlot - 1 was just read;
                        // that glyph is drawn only when flags[91] is set.
                        fontSprite.color = !flagsFresh[glyphCount] && glyphCount != lastSlot - 1 ? 7 : 5;
                        if (pos != lastSlot || (pos == lastSlot && flags[91]))
                        {
                            fontSprite.draw(penX, y);
                        }
                    }
                    glyphCount++;
                    penX += fontSprite.frameWidth + metrics[0];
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
            if (musicPlayers != null)
            {
                for (int i = 0; i < 10; i++)
                {
                    if (musicPlayers[i] != null)
                    {
                        if (musicPlayers[i].getState() == 400)
                        {
                            musicPlayers[i].stop();
                        }
                        if (musicPlayers[i].getState() == 300)
                        {
                            musicPlayers[i].deallocate();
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
            openPak("/BGM.pak");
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
	 * records index in currentLevel and returns. It also returns when index is outside 0..22 or
	 * that song is already started. If musicPlayers is null, the exception is caught and no song
	 * starts.
	 */
	private static void playSong(int index, int repeats, int priority)
    {
        if (!flags[112] && currentLevel != index)
        {
            currentLevel = index;
        }
        if (!flags[112] || index < 0 || index >= 23 || currentLevel == index && bgmPlayers != null && bgmPlayers[currentLevel] != null && bgmPlayers[currentLevel].getState() == 400)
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
                if (musicPlayers[i] == null)
                {
                    continue;
                }
                if (musicPlayers[i].getState() == 400)
                {
                    // loadedLevel is the priority of the last song started. With 100 stored, a
                    // call at 50 returns while anything is playing, and a call at 100 or more
                    // stops it and continues.
                    if (priority < loadedLevel)
                    {
                        return;
                    }
                    musicPlayers[i].stop();
                }
                musicPlayers[i].getState();
            }

            for (int i = 0; i < 23; i++)
            {
                if (bgmPlayers[i] == null)
                {
                    continue;
                }
                if (bgmPlayers[i].getState() == 400)
                {
                    if (priority < loadedLevel)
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
            loadedLevel = priority;
            // Volume, loop count and priority are applied each time a song starts; volume is on
            // VolumeControl's 0..100 scale, and setLoopCount(1) plays the song once.
            VolumeControl volumecontrol = (VolumeControl)bgmPlayers[index].getControl("VolumeControl");
            volumecontrol.setLevel(volume);
            bgmPlayers[index].setLoopCount(repeats);
            bgmPlayers[index].start();
            currentLevel = index;
        }
        catch (Exception exception) { }
    }
	static Frame[] blocks;
	static Sprite spriteDigits = new Sprite();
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
	
	static int alignY = 5;
	/**
	 * Song players, one slot per song index.
	 */
	static Player[] bgmPlayers;
	static Player[] musicPlayers;

	/**
	 * Scratch values for drawTextBlock, shared by every call.
	 */
	static int exitCode;
	static int charCount;
	static int cursorX;
	static int charIndex;
	static int tick;
	static int advance;
	/**
	 * Per-glyph state read by drawBytes when flags[53] is set; true gives colour 5.
	 */
	static boolean[] flagsFresh;
	static byte ballState = 0;

	static String[] fileNames = null;
	/**
	 * Per font, a map from character code to glyph frame, -1 where there is none.
	 */
	static short[][] glyphMaps;
	/**
	 * Per font: letter spacing, line height and the width for glyphless codes.
	 */
	static short[][] glyphMetrics;

	/**
	 * Stream of the open pak, read directly by loadScript and loadFont after seekResource.
	 */
	static InputStream dataStream;

	   static Graphics graphics;
	   
	   /**
	    * Shared switches. The ones used here are 53 and 91 for text colouring, 110 when a draw
	    * batch is used up, 111 when the script has ended, and 112 when music is on.
	    */
	   static boolean[] flags = new boolean[116];
	   
	   static boolean running;
	   static long startTime;
	   static int counter;
	   static int frameCount;
	   static int timer;
	   static int stepCount;

	static int stageX;
	static int stageY;
	static int stageWidth;
	static int stageHeight;

	/**
	 * Song index last started, or last requested while music was off; -1 before any.
	 */
	static int currentLevel = -1;
	/**
	 * Priority of the last started song.
	 */
	static int loadedLevel;
	static int volume = 99;
	/**
	 * Byte position in drawBytes text that marks the glyph shown or hidden by flags[91].
	 */
	static int lastSlot = 0;
	/**
	 * Grid cursor for the draw commands: cellX is the column and cel the row.
	 */
	static int cellX;
	static int cel;
	
	static int alignX;
	static int textAlignMode;
	static int textWidth;
	static int textHeight;

	/**
	 * Sprite shared by every text call; its sheet, frame and colour are overwritten for each
	 * glyph.
	 */
	static Sprite fontSprite = new Sprite();
	static int index = 0;

	static byte[][] stringTable;
	
}
