import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sound, resource loading, text drawing, key handling and menu drawing.
public final class Game extends FullCanvas implements Runnable
{
	static boolean[] flags=new boolean[34];
	static int[] counters=new int[31];

	static long startTime=0L;
	static long lastTime;
	static long markTime=-1L;

	static SpritePlayer sprites;
	static String currentText;
	static int screenMode=0;

	static int[] counters2=new int[18];
	static byte[] byteCounters=new byte[57];

	static boolean stateFlag;
	static boolean readyFlag;
	static boolean activeFlag;
	static boolean pendingFlag;
	static boolean doneFlag;

	static short[] shortTable=new short[16];

	static int cooldown;
	static byte[][] bankE;
	static byte[][][] bankD;

	static SpriteData frameC;
	static byte[][] texts;

	static Image[] 					 images = null;

	static int clipWidth;
	static int clipHeight;
	static int animIndex2;

	static final byte[] spaceBytes = { (byte)' ' };
	static final byte[] commaBytes = { (byte)',' };

	static final byte[][] digitBytes =
	{
		new byte[] { (byte)'0' }, new byte[] { (byte)'1' }, new byte[] { (byte)'2' }, new byte[] { (byte)'3' }, new byte[] { (byte)'4' },
		new byte[] { (byte)'5' }, new byte[] { (byte)'6' }, new byte[] { (byte)'7' }, new byte[] { (byte)'8' }, new byte[] { (byte)'9' }
	};

	static byte[][] bankA;

	static byte[][] backLayers;

	static final int[] levelColors;
	static final Font bannerFont;

	static boolean canRetry;
	static int paintCount;
	static byte keyBuffer;
	static byte gameStage;
	static boolean inputLocked;
	static Random random;
	static Graphics graphics;
	static DirectGraphics directGraphics;
	static boolean firstRun;

	/**
	 * Rotates the four buffers in bankD. The oldest becomes bankE and moves to slot 0. cooldown
	 * counts filled slots up to 4.
	 */
	private static void advanceBankE() { if (cooldown<4) cooldown++; bankE=bankD[3]; for (int it3=3;it3>0;it3--) bankD[it3]=bankD[it3-1]; bankD[0]=bankE; }

	/**
	 * Returns the buffer offset steps back, or null if that many have not been filled.
	 */
	private static byte[][] bankF(int offset) { if (cooldown<=offset) return null; return bankD[cooldown-1-offset]; }

	/**
	 * Slot [0][0] holds the segment count. The segments are in slots 1 and up.
	 */
	private static void clearText(byte[][] bytes) { if (bytes[0]==null) bytes[0]=new byte[1]; bytes[0][0]=0; }

	/**
	 * Writes the digits right to left into bankA between two spaces. 1234567 with grouping gives "
	 * 1,234,567 ". Negative values add nothing, and copying stops when out is full.
	 */
	private static void appendNumber(byte[][] out, long value, boolean applyGrouping)
	{
		if (value<0) return;

		int index=bankA.length-2;

		bankA[bankA.length-1]=spaceBytes;

		int count=0;

		do { bankA[index--]=digitBytes[(int)(value%10)]; value/=10; count++; if (applyGrouping && count%3==0 && value>0) { bankA[index--]=commaBytes; } } while (value!=0 && index>=0);
		bankA[index]=spaceBytes;

		while (out[0][0]<out.length-2 && index<bankA.length) out[++out[0][0]]=bankA[index++];
	}

	/**
	 * Keeps the last slot of out unused. A null segment is ignored.
	 */
	private static void appendBytes(byte[][] out, byte[] bytes) { if (bytes==null) return; if (out[0][0]>=out.length-2) return; out[++out[0][0]]=bytes; }

	/**
	 * Bytes are read as 0..255. An index past the end gives 127, which ends the loops in
	 * drawFormattedText.
	 */
	private static char charAt(byte[][] buffer, int index)
	{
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
	 * The color argument is ignored. typeOfColor selects the color and proportion is the anchor.
	 */
	private static int drawTextBytes(byte[] text, int color, int typeOfColor, int x, int y, int proportion)
	{
		clearText(backLayers);

		appendBytes(backLayers,text);

		return (drawFormattedText(backLayers,typeOfColor,x,y, proportion));
	}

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
	 * Markup: '\n' breaks lines 10 px apart; '<' plus a digit picks levelColors[digit] and '>'
	 * restores the default; '$' toggles drawing digits, '+', 'x' and ',' as 6 px sprites (comma 3
	 * px); '}' toggles blinking; '#C', '#R' or '#L' at a line start sets that line's alignment.
	 * The color argument must be at least 4. Returns the pixel width of the last line.
	 */
	private static int drawFormattedText(byte[][] text, int color, int x, int y, int type)
	{
		int defaultColor=color;

		graphics.setFont(bannerFont);

		int height=10;


		int charWidth=0;

		int startX=x;

		int alignment=type;

		boolean blinking=false;
		boolean decorators=false;


		char ch;

		// Count the lines and handle the frame markers.
		for (int i=0;(ch=mapAccentedChar(charAt(text,i)))!=127;i++)
		{
			if (ch=='\n') 
				height+=10; 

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

		// Height starts at 10, so a single line is 10 px and every '\n' adds 10.
		if ((type & Graphics.BOTTOM)!=0) y-=height; else if ((type & Graphics.VCENTER)!=0) y-=(height>>1);

		graphics.setColor(levelColors[defaultColor-4]);

		flags[27]=false;


		boolean firstWord=true;


		char ch2='\0';

		int startIndexOfLine=0;


		int i=0;


		// Second pass: measure a line up to '\n' or the 127 end mark, shift x by the line's
		// anchor, then draw it.
		while (ch2!=127)
		{
			ch2=mapAccentedChar(charAt(text,i));

			if (ch2!='|' && ch2!='{' && ch2!='[' && ch2!='}' && ch2!=']')
			{
				if (ch2=='$' || ch2=='$') 
				{
					decorators=(!decorators);
				}
				else
				if (ch2=='\n' || ch2==127)
				{
					int drawnCount=0;

					boolean lineDecorators=false;


					if ((type & Graphics.RIGHT)!=0) x-=charWidth; else if ((type & Graphics.HCENTER)!=0) x-=(charWidth>>1);


					for (;startIndexOfLine<i;startIndexOfLine++)
					{
						char ch3=mapAccentedChar(charAt(text,startIndexOfLine));

						// Markers are skipped and not counted
						if (ch3=='|' || ch3=='[' || ch3=='{' || ch3==']' || ch3=='\0') 
							continue;

						if (ch3=='}') 
						{
							blinking=(!blinking);

							if (blinking && counters2[3]==0) counters2[4]=390;

							continue;
						}

						if (ch3=='$' || ch3=='$')
						{
							lineDecorators=(!lineDecorators);
						}
						else

						if (drawnCount==0 && ch3=='#')
						{
							// Skip the alignment letter
							startIndexOfLine++;
						}
						else

						if (ch3=='<')
						{
							// Set color
							startIndexOfLine++;

							graphics.setColor(levelColors[charAt(text,startIndexOfLine)-'0']);
						}
						else

						if (ch3=='>')
						{
							graphics.setColor(levelColors[defaultColor-4]);
						}
						else
						{
							if (ch3=='^') 
							{
								ch3=(char)169;
							}


							if (lineDecorators && (ch3==',' || ch3=='+' || ch3=='x' || (ch3>='0' && ch3<='9')))
							{
								// Digits and signs are drawn as sprites
								x+=6;

								if (ch3>='0' && ch3<='9')
								{
									sprites.play(x,y-1,frameC,2,4+ch3-'0',0);
								}
								else
								if (ch3=='+')
								{
									sprites.play(x,y-1,frameC,2,14,0);
								}
								else
								if (ch3=='x')
								{
									sprites.play(x,y-1,frameC,2,15,0);
								}
								else
								if (ch3==',')
								{
									sprites.play(x,y-1,frameC,2,16,0);

									x-=3;
								}
							}
							else
							{
								// Blinking text shows only on frames where byteCounters[10] is
								// even.
								if (!blinking || byteCounters[10]%2==0) graphics.drawChar(ch3,x,y,Graphics.LEFT|Graphics.TOP);

								x+=bannerFont.charWidth(ch3);
							}
						}

						drawnCount++;
					}

					startIndexOfLine++;

					y+=10;

					if (ch2=='\n')
					{
						charWidth=0;
					}

					x=startX;

					// A '#' alignment lasts only for its own line.
					type=alignment;

					decorators=false;
				}
				else
				if (ch2=='>')
				{
					// Color reset takes no width
				}
				else
				if (ch2=='<')
				{
					// Skip the color digit
					i++;
				}
				else
				if (firstWord && ch2=='#')
				{
					i++;

					char ch3=mapAccentedChar(charAt(text,i));

					if (ch3=='C')
					{
						type=Graphics.HCENTER; 

						x=64;
					}
					else 
					if (ch3=='R') 
					{
						type=Graphics.RIGHT; 

						x=128;
					}
					else 
					if (ch3=='L') 
					{
						type=Graphics.LEFT; 

						x=0;
					}
				}
				else
				if (decorators && (ch2==',' || ch2=='+' || ch2=='x' || (ch2>='0' && ch2<='9')))
				{
					if (ch2==',') charWidth+=3; else charWidth+=6;
				}
				else
				{
					charWidth+=bannerFont.charWidth(ch2);
				}

				// A new line starts after a line break
				firstWord=(ch2=='\n' || ch2==127);
			}

			i++;
		}

		return (charWidth);
	}

	static Sound music;

	private static void stopMusic() { if (music!=null) music.stop(); }

	static int currentLevel; static boolean menuOpen;

	private static void setMusicVolume(int volume) { currentLevel=volume;  if (volume==0) { menuOpen=false; stopMusic(); } else { menuOpen=true; } }

	static int currentMusicTrack;

	private static void loadMusic(int which)
	{
		if (which<0 || which>13) return;

		// Dropping the old Sound before the gc lets its memory be reclaimed before the new track
		// is read.
		music=null;

		loadResourceIndex("/BGM.pak");

		byte[] data=readResource(which,null);

		music=new Sound(data,Sound.FORMAT_TONE);

		System.gc();
	}

	private static void playSound(int which, int repeat)
	{
		if (menuOpen==false) return;

		if (which<0 || which>=13) return;


		if (music!=null) music.stop();

		// Reloads only on a track change; otherwise the stopped Sound is replayed.
		if (music==null || which!=currentMusicTrack)
		{
			loadMusic(which);
		}

		currentMusicTrack = which;

		// Volume steps 33/66/99 map to gain 64/128/200; 0 never gets here because setMusicVolume
		// then turns playback off.
		music.setGain((currentLevel==66) ? 128 : ((currentLevel==99) ? 200 : 64));
		music.play(repeat);
	}

	static InputStream resourceStream;
	static String resourceName;

	static int loadProgress; static int[] loadSizes;
	static int loadIndex; static int[] loadOffsets;

	/**
	 * Pak layout: a 2-byte little-endian entry count N, then N 4-byte little-endian offsets, then
	 * the data, which starts at byte 2+4N (14 for N=3). The same name returns at once; the check
	 * compares references, so it matches only the identical string object.
	 */
	static final boolean loadResourceIndex(String filename)
	{
		if (filename==resourceName) return(true); resourceName=filename;

		try
		{
			resourceStream=resourceName.getClass().getResourceAsStream(filename);

			loadProgress=(resourceStream.read()&0xFF) | ((resourceStream.read()&0xFF)<<8);

			loadIndex=2+(loadProgress<<2); 

			loadSizes=new int[loadProgress];
			loadOffsets=new int[loadProgress];

			for (int i=0;i<loadProgress;i++) 
			{
				loadSizes[i]= 	((resourceStream.read()&0xFF) | ((resourceStream.read()&0xFF)<<8))	| (
								((resourceStream.read()&0xFF) | ((resourceStream.read()&0xFF)<<8))<<16);
				
				// Entry i's length is the next offset minus its own, so the last table entry only
				// marks an end and gets length 0.
				if (i!=0) loadOffsets[i-1]=loadSizes[i]-loadSizes[i-1];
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
	 * Reads loadOffsets[which] bytes, or reuse.length bytes when a buffer is passed in.
	 * loadResourceIndex must have run first.
	 */
	private static byte[] readResource(int which, byte[] reuse)
	{
		byte[] resource;
		
		seekResource(which);
		
		try
		{
			if (reuse==null) reuse=new byte[loadOffsets[which]];
			
			resourceStream.read(reuse);
		}
		catch(Exception e)
		{
		  
		}
		
		closeResource();
		
		resource=reuse;
		
		return(resource);
	}
	
	/**
	 * Reopens the stream at the start for every read and skips offset plus header, so the seek
	 * never has to go backwards.
	 */
	static final void seekResource(int which)
	{
        try
		{
			resourceStream=resourceName.getClass().getResourceAsStream(resourceName);
			
			int skip=(loadSizes[which]+loadIndex);
			
			resourceStream.skip(skip);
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
			// firstRun acts as the vibration setting that the menu toggles.
			if (firstRun)
				DeviceControl.startVibra(frequency,duration);
		}
		catch (Exception e)
		{
			
		}
	}
	
	public final void resumeGame()
	{        
		if (inputLocked)
		{
		  	inputLocked=false;
			
			showNotify();
		}

		canRetry=true;
		repaint();
  	}

	public static void pauseScreen()
	{
		inputLocked=true;
	}
	
	public final void run()
	{
		images=new Image[12];

		random=new Random(System.currentTimeMillis());
        
		// Repaints until gameStage goes negative. Then it frees the images and closes the MIDlet.
		while (gameStage>=0)
		{
			if (!inputLocked) 
			{
				repaint();
				
				serviceRepaints(); 
			}
		}
		
		for (keyBuffer=0;keyBuffer<12;keyBuffer++) { images[keyBuffer]=null; }
		images=null;
		
		mmpinballMIDlet.instance.destroyApp(true);
	}
	static boolean running=false;
	
	public final void paint(Graphics g)
	{	
		if (running) 
		
			return; 
			
		System.currentTimeMillis();

		if (inputLocked) return;

		paintCount++; 

		graphics=g;

		directGraphics=DirectUtils.getDirectGraphics(graphics);

		updateFrame();

		Thread.yield();

        // Done after the frame so this frame's logic still saw the previous snapshot.
        updateKeyStates();
	}
	
	/**
	 * keyStates2: 1 means held, -1 means released this frame and 0 means idle. Key code 12 only
	 * toggles running, which stops paint from drawing.
	 */
	protected final void keyPressed(int keyCode)
	{
		keyBuffer=mapKeyCode(keyCode);
		
		if (keyBuffer==12)
		{
			running=!running; return;
		}
		
		if (keyStates2[keyBuffer]<=0) { keyStates2[keyBuffer]=1; }
	}
	
	protected final void keyReleased(int keyCode)
	{
		keyBuffer=mapKeyCode(keyCode);
		
		if (keyStates2[keyBuffer]>0) { keyStates2[keyBuffer]=-1; }
	}  
	
	/**
	 * Direction codes and keypad keys share logical codes 1 to 5. -6 and -7 become 13 and 14.
	 * Unknown keys give 0.
	 */
	private static byte mapKeyCode(int keyCode)
	{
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

	static byte[] keyStates;
	static byte[] keyStates2;

	/**
	 * Takes the frame's snapshot, then clears releases so a -1 is seen for exactly one frame. Both
	 * arrays need at least 23 entries.
	 */
	private static void updateKeyStates()
	{
		for (keyBuffer=0;keyBuffer < 23;keyBuffer++)
		{
			keyStates[keyBuffer]=keyStates2[keyBuffer];
			
			if (keyStates2[keyBuffer]!=0) 
			{
				if (keyStates2[keyBuffer]<0) keyStates2[keyBuffer]=0;
			}
		}
	}

	/**
	 * counters[6] is the selected row, 0 to 4, and wraps. level shifts the volume and vibration
	 * rows from rows 1 and 2 to rows 0 and 1. Each row sits 15 px below the one before. Menu
	 * actions fire on key release.
	 */
	private static void drawMenu(int y, boolean necessary)
	{
		int oldValue=counters[6];

		int volumeText; int vibraText; int vibraValueText; int volumeValueText; int itemText; int level;

		if (gameStage<24) {
		volumeText=8; vibraText=9; vibraValueText=0; volumeValueText=13; itemText=19; level=1; }
		else { volumeText=3; vibraText=4; vibraValueText=14; volumeValueText=10; itemText=2; level=0; }

		if (keyStates[1]<0 || keyStates[2]<0)
		{
			// Erases the old highlight before the new one is drawn.
			fillBar(2,126,39+y,15,10,oldValue,false);

			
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

		if (counters[6]+level==1)
		{
			if (keyStates[3]<0)
			{
				// Volume cycles 0, 33, 66, 99 and wraps at both ends. Its label is
				// texts[volumeValueText - level/33].
				currentLevel-=33; if (currentLevel<0) currentLevel=99;

				setMusicVolume(currentLevel);

				flags[4]=true;

				playSound(5,1);
			}
			else if (keyStates[4]<0)
			{
				currentLevel+=33; if (currentLevel>99) currentLevel=0;

				setMusicVolume(currentLevel);

				flags[4]=true;

				playSound(5,1);
			}
		}
		else if (counters[6]+level==2)
		{
			if (keyStates[3]<0 || keyStates[4]<0) { firstRun=(firstRun ? false : true); vibrate(10,500); }
		}

		// Only rows whose selection changed are redrawn, unless necessary is set.
		if (counters[6]==1-level || oldValue==1-level || necessary)
		{	
			drawTextBytes(texts[volumeText],0,0+(counters[6]==1-level ? 4 : 4+2),14,40+(1-level)*15+y,Graphics.LEFT|Graphics.TOP);
			
			drawTextBytes(texts[volumeValueText-currentLevel/33],0,(counters[6]==1-level ? 4 : 4+1),95,40+(1-level)*15+y,Graphics.HCENTER|Graphics.TOP);
		}

		if (counters[6]==2-level || oldValue==2-level || necessary)
		{
			drawTextBytes(texts[vibraText],0,0+(counters[6]==2-level ? 4 : 4+2),14,40+(2-level)*15+y,Graphics.LEFT|Graphics.TOP);
			drawTextBytes(texts[vibraValueText+(firstRun ? 0 : 1)],0,0+(counters[6]==2-level ? 4 : 4+1),95,40+(2-level)*15+y,Graphics.HCENTER|Graphics.TOP);
		}

		for (int i=1;i<3;i++)
		{
			sprites.play(72,42+15*(i-level)+y,frameC, 2,(counters[6]==i-level ? 17 : 19),0);
			sprites.play(115,42+15*(i-level)+y,frameC, 2,(counters[6]==i-level ? 18 : 20),0);
		}

		for (int i=0+level;i<5+level;i++)
		{
			if (i==1 || i==2) continue;

			if (counters[6]==i-level || oldValue==i-level || necessary)
			{	
				int colorIndex=((counters[6]==i-level) ?  4 : 6);
				
				drawTextBytes(texts[itemText+i-level],0,colorIndex,64,40+(i-level)*15+y,Graphics.HCENTER|Graphics.TOP);
			}
		}
	}
	

}
