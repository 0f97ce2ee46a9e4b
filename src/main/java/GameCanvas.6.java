/*
 * Drives the top status strip, timed caption reveal, ball motion and directional input for a game
 * canvas, all through static fields that every method reads and writes. Each of the four ball
 * slots keeps its position in 1/64-pixel units in posX/posY, its speed in glyphY, its direction in
 * glyphAdvance (256 units per turn) and its per-axis step in glyphKerning/glyphFlags. steer and
 * resolveCollisions change speed and direction, then call updatePosition so the step stays in sync
 * with them. setupText must run before advanceText, because it fixes the per-character timing that
 * advanceText divides by.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static final int HIGH_TILE = 2;
	private static final int LOW_TILE = 3;
	private static final int HOLE_TILE1 = 5;
	private static final int HOLE_TILE2 = 6;
	private static final int STATIC_TILE1 = 1;

	private static final int BASE_COLOR = 0xFF600D;
	private static final int KEY_LEFT_INDEX = 45;

	static boolean paused;
	/**
	 * Shared flag array indexed by fixed slots: 45 picks the narrower digit frames, 67, 72 and
	 * 86-88 are set or cleared by the motion and input code below.
	 */
	static boolean[] keyFlags = new boolean[116];
	static int counter;
	static long[] timers = new long[7];
	static int count;
	static boolean[] ballActive = new boolean[4];
	static long[] ballTimes = new long[4];
	static int frameDelta;
	static int frameCount;
	static int lives;
	static int charUnitA = 0;
	static int bombs = 0;
	static int cooldown = 0;
	static long currentTime = -1L;
	static Sprite spriteDigits = new Sprite();
	static Sprite sprite2 = new Sprite();
	static Sprite sprite3 = new Sprite();
	static int charCount;
	static int cursorX;
	static int tick;
	static int advance;
	String text;
	String bottomText;
	static int spawnTimer;
	static int bulletIndex;
	static int selectedIndex = -1;
	static long[] ballStamps = new long[4];
	static int menuIndex = 0;
	static byte gameMode;
	static int cost;
	static int stage;
	static byte direction;
	static byte subState = 0;
	static byte prevState = 0;
	static byte nextState = -1;
	static int progress;
	static String caption;
	static String subCaption;
	static int captionAlpha;
	static int activeCount = 0;
	static int[] teams = new int[4];
	static int[] charHeights = new int[4];
	/**
	 * Ball coordinates with six fractional bits; (v + 32) >> 6 rounds to whole pixels, so 1000
	 * becomes 16.
	 */
	static int[] posX = new int[4];
	static int[] posY = new int[4];
	static int[] glyphY = new int[4];
	static int[] glyphAdvance = new int[4];
	static int[] glyphKerning = new int[4];
	static int[] glyphFlags = new int[4];
	static long[] fontCache = new long[4];
	static long[] fontKeys = new long[4];
	/**
	 * Two-slot per-axis input state: 0 idle, 1 just pressed, 2 held, -1 just released.
	 */
	static int[] dirState;
	static int hitCount = 0;
	static int alignX = 2;
	static int alignY = 5;
	static byte[] channelVolumes = new byte[4];
	static byte[] channelPans = new byte[4];
	static Graphics graphics;

    private static void drawNumber(int j) {
        // Clipping to the 176x27 strip keeps the digits inside the frame that drawFrame(false)
        // outlines.
        graphics.setClip(0, 0, 176, 27);
        int e = j, pos = 10, pow = 1000;
        for (int i = 0; i < 4; i++) {
            int v = e / pow;
            // Each digit is drawn when it is non-zero or when j is at least the current power, so
            // leading zeros are skipped.
            if ((v != 0) || (j >= pow) || ((j == 0) && (i == 9)))
                spriteDigits.draw(pos, 4, 2, 3, 16 - 1 + v,
                        0);
            e = e - v * pow;
            if (v != 0)
                pos += 12;
            pow /= 10;
        }
    }

    private void showStatus(int highscore , String top, String middle) {
        drawString(top, 0, 6, 44, 4, 20);
        drawString(middle, 0, 7, 176, 15, 24);
        drawNumber(highscore);
    }

    private void drawText() {
        for (int i = 0; i < charCount; i++) {
            char c = text.charAt(i);
            // Each character becomes a frame of spriteDigits, and cursorX keeps advancing across
            // calls, so the caller must set cursorX before drawing. Digits use frame 15 plus their
            // value at 16 px, or frame 5 plus their value at 12 px when keyFlags[45] is set.
            if (c == ',') {
                tick = 27;
                advance = 6;
            } else if (c == '+') {
                tick = 25;
                advance = 16;
            } else if (c == 'x') {
                tick = 16 + 10;
                advance = 16;
            } else if (!keyFlags[KEY_LEFT_INDEX]) {
                tick = 16 - 1 + Character.digit(c, 10);
                advance = 16;
            } else {
                tick = 5 + Character.digit(c, 10);
                advance = 12;
            }
            spriteDigits.draw(cursorX, 4, 2, 3, tick, 0);
            cursorX += advance;
        }
    }

	private void drawTopFrame() {
		drawFrame(false);
	}

	private static void drawFrame(boolean b) {
		graphics.setColor(BASE_COLOR);
		// false outlines the 27-pixel status strip (rows 0 and 26); true outlines rows 2 to 47. In
		// both cases the sides are dashed, one pixel every two rows.
		if (b == false) {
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
		int numch = caption_.length();
		for (int i = 0; i < caption_.length(); i++)
			if (caption_.charAt(i) == ' ')
				numch--;
		int numch2 = subCaption_.length();
		for (int i = 0; i < subCaption_.length(); i++)
			if (subCaption_.charAt(i) == ' ')
				numch2--;
		charUnitA = time / numch;
		bombs = time / numch2;
		progress = 0;
		caption = null;
		subCaption = null;
		caption = new String(caption_);
		subCaption = new String(subCaption_);
		captionAlpha = time;
	}

	private static boolean advanceText(boolean b2) {
		// The elapsed progress divided by the per-character time gives how many characters of each
		// line to show. These counts are passed as the last argument of drawString.
		int cInd = progress / charUnitA;
		int Ind = progress / bombs;
		drawString(caption, 0, 5, 88,
				b2 ? 22 : 10, 3, cInd);
		drawString(subCaption, 0, 5, 88,
                b2 ? 35 : 22, 3, Ind);
		progress += frameDelta;
		// Returns true once the full time set in setupText has passed, so the caller can move on.
		if (progress >= captionAlpha) {
			return true;
		} else
			return false;
	}

	private static void updateSpeed(int sprite) {
		// Recomputes speed and direction from the current per-axis step, the reverse of
		// updatePosition.
		final int speed = isqrt(angleOf((glyphKerning[sprite]),
				(glyphFlags[sprite])));
		glyphY[sprite] = speed;
		final int angle = magnitude((glyphKerning[sprite]),
				(glyphFlags[sprite]));

		glyphAdvance[sprite] = angle;
	}

	private static void updatePosition(int sprite) {
		// Speed times the table value, rounded and shifted down by six bits, gives the per-axis
		// step. The + 32 is added before the shift.
		glyphKerning[sprite] = glyphY[sprite] * cosTable(glyphAdvance[sprite])
				+ 32 >> 6;
		glyphFlags[sprite] = glyphY[sprite] * sinTable(glyphAdvance[sprite])
				+ 32 >> 6;
	}

	private void resolveCollisions() {
		// for each ball
		for (int i = 0; i < activeCount; i++) {
			// check each other ball
			for (int j = i + 1; j < activeCount; j++) {
				int p1x = (posX[i] + 32) >> 6;
				int x2 = (posX[j] + 32) >> 6;
				int p1y = (posY[i] + 32) >> 6;
				int y2 = (posY[j] + 32) >> 6;

				int delta = isqrt((p1x - x2) * (p1x - x2) + (p1y - y2)
						* (p1y - y2));

				// check for collision
				if (delta < 10 && (teams[i] == teams[j])) {

                    // When either axis is held (state 2) and both balls are slower than 1000,
                    // keyFlags[86] is raised. Then 88 is raised if the first ball is above pixel
                    // row 180, and 87 otherwise.
                    if ((dirState[0] == 2 || dirState[1] == 2) && glyphY[i] < 1000 && glyphY[j] < 1000) {
						keyFlags[86] = true;
						if (p1y < 180) {
                            keyFlags[88] = true;
						} else {
                            keyFlags[87] = true;
                        }
                    }
                    int a1 = glyphAdvance[i];
					int a2 = glyphAdvance[j];

                    int y1 = glyphY[i];
                    int y2_ = glyphY[j];
					// The sum of squared speeds is split so the slower ball gets sqrt(2d/5) and
					// the faster gets sqrt(d/5), leaving 3/5 of the total. For speeds 300 and 400,
					// d = 250000, so they become 316 and 223.
					int d = y1 * y1 + y2_ * y2_;
					int dl = 2 * d;

					if (y2_ > y1) {
						y2_ = isqrt(d / 5);
						y1 = isqrt(dl / 5);
					} else {
						y1 = isqrt(d / 5);
						y2_ = isqrt(dl / 5);

					}

					// The two balls swap directions.
					int ptemp = a1;
					a1 = a2;
					a2 = ptemp;

                    glyphAdvance[i] = a1;
                    glyphAdvance[j] = a2;

                    glyphY[i] = y1;
                    glyphY[j] = y2_;

					// A direction within 8 units of 192 is snapped to 0.
					if (Math.abs(glyphAdvance[i] - 192) < 8) {
						glyphAdvance[i] = 0;
					}
					if (Math.abs(glyphAdvance[j] - 192) < 8) {
						glyphAdvance[j] = 0;
					}

                    // A floor of 640 keeps colliding balls from stalling against each other.
                    if (glyphY[i] < 640) {
                        glyphY[i] = 640;
                    }
                    if (glyphY[j] < 640) {
                        glyphY[j] = 640;
                    }
                    updatePosition(i);
                    updatePosition(j);
					// Each ball is pushed 128 units (2 pixels) away from the other on each axis.
					// This happens only when the tile probed 2 pixels on that side is not one of
					// the five listed tile types.
					int mv1d = (posX[i] < posX[j]) ? 1 : -1;
					if (!isPassable(p1x - mv1d * 2, p1y, i)) {
						posX[i] -= mv1d * 128;
					}
					if (!isPassable(x2 + mv1d * 2, y2, j)) {
						posX[j] += mv1d * 128;
					}

					int mv2d = (posY[i] < posY[j]) ? 1 : -1;
					if (!isPassable(p1x, p1y - mv2d * 2, i)) {
						posY[i] -= mv2d * 128;
					}
					if (!isPassable(x2, y2 + mv2d * 2, j)) {
						posY[j] += mv2d * 128;
					}

					updatePosition(i);
					updatePosition(j);
				}
			}
		}
	}

    private static boolean isPassable(final int x, final int y,
	            final int sprite) {
        // A one-element buffer receives the tile byte at (x, y) from clearSpan, on the row chosen
        // by the sprite's charHeights entry.
        final byte[] b = new byte[1];
        clearSpan(charHeights[sprite], y, x, x + 1, b, 0);

        return (b[0] == STATIC_TILE1) || (b[0] == HIGH_TILE)
                || (b[0] == HOLE_TILE1) || (b[0] == LOW_TILE)
                || (b[0] == HOLE_TILE2);
	}

    private static void steer(final int sprite, int endAngle, int mode) {
        int it = 64;
        keyFlags[72] = true;
        // The current heading turned by half a circle is compared with endAngle. The difference is
        // wrapped into -128..128 and clamped to a quarter turn (±64). For heading 200 and endAngle
        // 10, aa is 72 and diff is 62.
        int aa = (glyphAdvance[sprite] - 128) & 0xff;

        int diff = (aa) - endAngle;

        if (diff > 128) {
            diff -= 256;
        }

        if (diff < -128) {
            diff += 256;
        }

        if (diff > it) {
            diff = it;
        }

        if (diff < -it) {
            diff = -it;
        }
        if (keyFlags[67]) {
            if (mode == 6) {
                mode = 1;
            }
        }
        // Modes other than 1 and 10 are impacts that play a sound, shake and then pause(500). Mode
        // 5 keeps the reversed heading instead of endAngle - diff.
        if ((mode != 1) && (mode != 10)) {
            if (mode != 5) {
                glyphAdvance[sprite] = endAngle - diff;
            }
            if (mode == 7) {
                playSong(2, 1, 2);
                shakeFor(0, 2, 150);

                glyphY[sprite] = (glyphY[sprite] < 64) ? 5760 : 8960;
                // The random value is in degrees and is scaled to 256 units per turn, so 90
                // becomes 64.
                glyphAdvance[sprite] = (randomRange(82, 98) * 256) / 360;
                updatePosition(sprite);
            } else if (mode == 4) {
                playSong(2, 1, 2);
                shakeFor(0, 2, 150);
                glyphY[sprite] = (glyphY[sprite] < 64) ? 5760 : 8960;
                // pick a deflection different from the previous one
                int st;
                // Draws again until the deflection differs from the previous hit's, so two hits in
                // a row never share one.
                while ((st = randomRange( 
                        -32, 32)) == hitCount) {
                }
                hitCount = st;
                glyphAdvance[sprite] += st;
                updatePosition(sprite);
            } else if (mode == 5) {
                // bounce back at half speed
                playSong(2, 1, 2);
                shakeFor(0, 2, 200);

                if ((channelPans[sprite] == 1)
                        && ((channelVolumes[sprite] & 0xff) >= 45)) {
                    if ((channelVolumes[sprite] & 0xff) >= 90) {
                        glyphAdvance[sprite] -= 64;
                    } else {
                        glyphAdvance[sprite] += 128 + randomRange(-3, -32);
                    }
                } else {
                    glyphAdvance[sprite] += 128;
                }
                glyphY[sprite] /= 2;
                updatePosition(sprite);
            } else if (mode == 6) {

                // deflect sideways, depending on which half the ball is in
                playSong(1, 1, 2);
                shakeFor(2, 0, 200);

                final int px = posX[sprite] >> 6;
                boolean sticky = randomRange(0, 100) < 33;
                if (px < 88) {
                    glyphAdvance[sprite] = -10;
                    if (sticky)
                        glyphAdvance[sprite] -= randomRange(8, 32);
                } else {
                    glyphAdvance[sprite] = 137;
                    if (sticky)
                        glyphAdvance[sprite] += randomRange(8, 32);
                }
                // Speed grows by three quarters (1000 becomes 1750) and is capped at 25600.
                glyphY[sprite] += (glyphY[sprite] * 3) / 4;
                if (glyphY[sprite] > 25600) {
                    glyphY[sprite] = 25600;
				}

				keyFlags[72] = false;

                updatePosition(sprite);
				if (gameMode == 1) {
                    tryStartStage(direction);
				}
            }

            pause(500);
        } else {
            // small angle: take the new direction and slow down
            if ((mode != 10) && (Math.abs(diff) < 22 && glyphY[sprite] > 64)) {

                glyphAdvance[sprite] = endAngle - diff;
                if (Math.abs(glyphAdvance[sprite] - 192) < 64 / 4) {
                    glyphAdvance[sprite] = 0;
                }
                if (Math.abs(glyphY[sprite]) < 64) {
                    glyphY[sprite] = 64;
                } else {
                    glyphY[sprite] = glyphY[sprite] * 16 + 32 >> 6;
                    if (glyphY[sprite] > 2176) {
                        glyphY[sprite] = 2176;
                    }
                }

                fontKeys[sprite] = currentTime;
                updatePosition(sprite);
            } else {
                // otherwise turn by a quarter towards the target angle

                glyphAdvance[sprite] = (diff > 0) ? endAngle - 64
						: ((diff < 0) ? endAngle + 64 : endAngle);
				updatePosition(sprite);
				fontCache[sprite] = currentTime;
			}
		}
	}

	private static void resetDirections() {
		// Leaves the display in the same state updateDirections sets when both axes are idle.
		dirState[0] = 0;
        dirState[1] = 0;
		setStateFour(4);
		setStateFour(3);
		setStateFour(7);
		setStateFour(6);
		setStateOne(2);
		setStateOne(5);
	}

	private static void updateDirections(int x, int y) {
		// Each axis moves 0→1 on press, 1→2 while held, and to -1 on release, then -1→0 on the
		// next call without input. The press sound plays only on the 0-or-released to 1 step.
		if (dirState[0] <= 0 && x > 0) {
            playSong(0, 1, 1);
			dirState[0] = 1;
		} else if (dirState[0] >= 1 && x <= 0) {
			dirState[0] = -1;
        } else if ((dirState[0] != 0) && (dirState[0] != 2)) {
			dirState[0]++;
        }
		if (dirState[1] <= 0 && y > 0) {
            playSong(0, 1, 1);
			dirState[1] = 1;
		} else if (dirState[1] >= 1 && y <= 0) {
			dirState[1] = -1;
        } else if ((dirState[1] != 0) && (dirState[1] != 2)) {
			dirState[1]++;
        }

		if ((dirState[0] == 1 || dirState[1] == 1) && gameMode == 1) {
			tryStartIntro();
		}
		alignY = 5;
		alignX = 2;

		// All six indicator slots are reset first, then one per axis is set from its state, so
		// only the current direction's indicator stays on.
		setStateFour(4);
		setStateFour(3);
		setStateFour(2);
		setStateFour(7);
		setStateFour(6);
		setStateFour(5);

		if (dirState[0] == 0) {
			setStateOne(2);
		} else if (dirState[0] >= 1) {
			alignX = 3;
			setStateOne(4);
		} else {
			setStateOne(3);
		}
		if (dirState[1] == 0) {
			setStateOne(5);
		} else if (dirState[1] >= 1) {
			alignY = 6;
			setStateOne(7);
		} else {
			setStateOne(6);
		}

		// keyFlags 86 to 88 are cleared once the matching axis is idle again. These are the flags
		// that resolveCollisions raises.
		if (dirState[0] == 0) {
			keyFlags[86] = false;
		}
		if (dirState[1] == 0) {
			keyFlags[87] = false;
            keyFlags[88] = false;
		}
	}

}
