import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

   static boolean initialized = false;
   static int cameraY;
   static boolean[] flags = new boolean[0x20 + 2];
   static int[] gameVars = new int[31];
   static byte[] objectBytes = new byte[4];
   static boolean[] objectFlags = new boolean[4];
   static long timeLimit = 0L;
   static boolean busy = false;
   static long now = -1L;
   static SpriteAnimator sprites;
   static int frame = 0;
   static int[] counters2 = new int[5 + 10 + 3];
   static byte[] levelData = new byte[57];
   static long[] clocks = new long[5];
   static boolean barrierOpen;
   static boolean auxFlag;
   static boolean menuFlag;
   static boolean spareFlag;
   static boolean demoMode = false;
   static boolean holdFlag;
   static boolean lockFlag = false;
   static boolean muteFlag = false;
   static long shownScore;
   static int gameState;
   static int lastGameState;
   static int stateTimer = 0;
   static int timerScale = 1;
   static long score = 0L;
   static int objectCount = 0;
   static int[] objectLayer = new int[4];
   static int[] objectX = new int[4];
   static int[] objectY = new int[4];
   static int[] objectSpeed = new int[4];
   static int[] objectAngle = new int[4];
   static int[] objectDx = new int[4];
   static int[] objectDy = new int[4];
   static long[] objectDeflectTime = new long[4];
   static int[] controlTypes;
   static long[] objectBounceTime = new long[4];
   static SpriteData frameC;
   static SpriteAnimator progressSprites;
   static int blockingTile = 2;
   static int secondBlockingTile = 5;
   static byte[] objectKind;
   static byte[][] texts;
   static Image[] images = null;
   static int[] sinTable;
   static int clipWidth;
   static boolean overlayVisible;
   static final byte[] lineBreak = {10};
   static final byte[] space = {32};
   static final byte[] countPrefix = {35, 67};
   static final byte[] dollarSign = {36};
   static byte[][] textBuffer;
   static byte[][][] textTables;
   static int textIndex;
   static byte sceneType;
   static Graphics graphics;

   private static void drawTicker(byte[] text, boolean wide) {
      // Listed scene types get a dark red (0x600000) ticker, others black.
      graphics.setColor(sceneType != 3 && sceneType != 48 && sceneType != 47 && (sceneType < 10 || sceneType > 24)?0:6291456);
      if(wide) {
         graphics.setClip(92, 128 - 10, 36, 10);
      } else {
         graphics.setClip(2, 128 - 10, 93, 10);
      }

      // The fill spans the full width, but the clip limits it to the chosen slot.
      graphics.fillRect(0, 128 - 10, 128, 10);
      if(text != null) {
         if(wide) {
            drawTextBytes(text, 0, 4, 128, 128 - 10, 24);
         } else {
            drawTextBytes(text, 0, 4, 2, 128 - 10, 20);
         }
      }

   }

   private static void clearHeaderPanel() {
      fillArea(0, 2, 128, 30);
   }

   private static void clearStatusBar() {
      graphics.setClip(0, 0, 128, 18 + 3);
      graphics.setColor(6291456);
      graphics.fillRect(0, 0, 128, 18 + 3);
   }

   /**
    * Takes two corners, not a width and height.
    */
   private static void fillArea(int x1, int y1, int x2, int y2) {
      int w = x2 - x1;
      int h = y2 - y1;
      graphics.setClip(x1, y1, w, h);
      graphics.setColor(6291456);
      graphics.fillRect(x1, y1, w, h);
   }

   private static void fillBar(int x1, int x2, int baseY, int row, int barH, int rowH, boolean highlight) {
      int top = baseY + row * rowH;
      int bottom = top + barH;
      graphics.setColor(highlight?16736269:6291456);
      graphics.fillRect(x1, top, x2 - x1, bottom - top);
   }

   /**
    * Tens and ones use sprite frames 4 to 13. Only the ones digit is clamped, so the value must be
    * 0..99 for valid frames.
    */
   private static void drawTwoDigits(int value, boolean small) {
      int x = small?5:110;
      int digit = value % 10;
      if(digit < 0) {
         digit = 0;
      }

      sprites.play(x, 4, frameC, 2, value / 10 + (4 + 0), 0);
      sprites.play(x + 6, 4, frameC, 2, 4 + digit, 0);
   }

   private static void renderState() {
      switch (gameState) {
         case 0:
            if (flags[28]) {
               timerScale = 0;
               gameVars[22] = 0;
            }
            // gameVars[22] counts frames: 0 clears the bar, 80 shows the text, and after 120 it
            // wraps to -1 and the increment returns it to 0.
            if (gameVars[22] == 0 || gameVars[22] == 1 * 80) {
               clearStatusBar();
            }
            break;
         case 5:
         case 6:
            if (flags[1] || flags[28] || lastGameState != gameState) {
               flags[1] = false;
               clearStatusBar();
            }
            break;
         case 10:
            // The char literals are 1300 and 1950. With timerScale 1 the limit is 3300, so the
            // else branch ends the state on its first frame. With timerScale 0, the banner shows
            // from 1300 until 1950.
            if (stateTimer < '\u0514' + timerScale * 2000) {
               if (lastGameState != gameState || flags[28]) {
                  clearStatusBar();
                  textIndex = 0;
                  counters2[3] = 0;
                  appendCount(textTables[3], levelData[0], false);
                  advanceHistory();
                  advanceHistory();
                  counters2[16] = levelData[4] + 1;
                  counters2[3] = 0;
               }
            } else {
               if (!flags[3]) {
                  showTicker(true, null);
                  drawBannerText(0, texts[75], -1L, false);
                  flags[3] = true;
               }

               if (stateTimer >= '\u079e') {
                  gameState = 0;
               }
            }

            stateTimer += gameVars[1];
            break;
         case 11:
         case 12:
         case 16:
         case 17:
         case 18:
         case 19:
            if (flags[28] || lastGameState != gameState) {
               if (gameState != 16) {
                  clearStatusBar();
               }

               gameVars[22] = -1;
               overlayVisible = true;
               if(gameState != 16 && gameState != 12) {
                  graphics.setClip(0, 0, 128, 128);
                  clearText(textBuffer);
                  if(gameState == 11) {
                     appendCount(textBuffer, levelData[25], false);
                     appendBytes(textBuffer, texts[levelData[25] > 1?168:169]);
                     appendBytes(textBuffer, lineBreak);
                     appendBytes(textBuffer, space);
                     appendCount(textBuffer, counters2[7], false);
                  } else {
                     appendBytes(textBuffer, texts[173 + (gameState - 17)]);
                  }

                  drawFormattedText(textBuffer, 4, 64, 11, 3);
                  if(gameState != 19) {
                     long minutes = clocks[4] / 1000L;
                     drawTwoDigits((int)minutes, true);
                     drawTwoDigits((int)minutes, false);
                  } else {
                     clearText(textBuffer);
                     appendBytes(textBuffer, texts[172]);
                     drawFormattedText(textBuffer, 5, 4, 7, 20);
                     drawFormattedText(textBuffer, 5, 128 - 4, 7, 24);
                  }
               }
            }
            break;
         case 13:
            if (lastGameState != gameState) {
               loadImageResource("/s2", 11, 1, 0, true, true);
               progressSprites.imageBase = 11;
               timeLimit = (15L * 1000L);
               // 88 pixels over 15 seconds: 88*1024/15 = 6007, and 6007 >> 10 = 5 pixels per
               // second.
               gameVars[4] = (int)(88 * 1024L / (timeLimit / 1000L) >> 10);
               gameVars[3] = 0;
               gameVars[22] = -1;
               gameVars[5] = 30;
               gameVars[13] = gameVars[3];
            }

            if (clocks[4] != 0L) {
               // The bar is redrawn when the shown second changes, or on the frame after a flash.
               if (gameVars[5] != clocks[4] / 1000L || flags[0]) {
                  flags[0] = false;
                  if(gameVars[5] != clocks[4] / 1000L) {
                     gameVars[3] += gameVars[4];
                  }

                  gameVars[5] = (int)(clocks[4] / 1000L);
                  // If progress went backwards, the bar is flashed with another fill colour, and
                  // flags[0] forces a normal redraw next frame.
                  if(gameVars[3] < gameVars[13]) {
                     graphics.setClip(0, 0, 128, 18 + 3);
                     graphics.setColor(16756778);
                     graphics.fillRect(0, 0, 128, 18 + 3);
                     flags[0] = true;
                  } else {
                     clearStatusBar();
                     progressSprites.setFrame(1);
                     progressSprites.draw(gameVars[3] - 20, 4);
                     progressSprites.setFrame(0);
                     progressSprites.draw(86, 4);
                     drawTwoDigits(gameVars[5], false);
                  }

                  gameVars[13] = gameVars[3];
               }
            }

            // The bar ends at gameVars[3] = 86, about 18 seconds at 5 per step. The image is then
            // released before the reset.
            if (gameVars[3] - 20 >= 66) {
               images[11] = null;
               System.gc();
               resetGame();
            }
            break;
         default:
            break;
      }

      graphics.setClip(0, 0, 128, 128);
      if (gameState <= 6) {
         // Only counters2[0] values 0 and 8 show the level number and the text cycle.
         if (counters2[0] != 0 && counters2[0] != 1 * 8) {
            if(score != shownScore || flags[28]) {
               clearStatusBar();
               shownScore = score;
               drawTimer(score, 0);
               clearText(textBuffer);
               appendBytes(textBuffer, texts[176]);
               drawFormattedText(textBuffer, 5, 1, 1, 20);
            }
         } else {
            if(gameVars[22] == 0 || score != shownScore || flags[28]) {
               clearStatusBar();
               shownScore = score;
               drawTimer(score, 0);
               graphics.setClip(0, 0, 128, 128);
               sprites.play(2, 4, frameC, 2, 0 + levelData[4] + 1, 0);
            }

            if(gameVars[22] == 1 * 80 && score == shownScore) {
               clearStatusBar();
               clearText(textBuffer);
               appendBytes(textBuffer, texts[72]);
               appendBytes(textBuffer, lineBreak);
               appendBytes(textBuffer, countPrefix);
               appendCount(textBuffer, counters2[11], false);
               drawFormattedText(textBuffer, 4, 0, 1, 20);
            }

            if(gameVars[22] >= 120) {
               gameVars[22] = -1;
            }

            ++gameVars[22];
         }
      }

      // flags[28] forces one full redraw and is cleared only after every branch has seen it.
      lastGameState = gameState;
      if (flags[28]) {
         flags[28] = false;
      }

   }

   private static void drawTimer(long time, int shift) {
      graphics.setClip(0, 0, 128, 18 + 3);
      clearText(textBuffer);
      appendBytes(textBuffer, dollarSign);
      appendNumber(textBuffer, time, true);
      drawFormattedText(textBuffer, 4, 86 - shift, 5, 17);
   }

   private static void drawFrame(boolean compact) {
      graphics.setColor(16560684);
      if(!compact) {
         graphics.drawLine(0 + 2, 0, 128 - 3, 0);
         graphics.drawLine(0 + 2, 18 + 2, 128 - 3, 18 + 2);

         // Side borders are dotted, one row every 2 pixels.
         for(int y = 0 + 2; y <= 18 + 2; y += 2) {
            graphics.fillRect(0 + 2, y, 2, 1);
            graphics.fillRect(128 - 4, y, 2, 1);
         }
      } else {
         graphics.drawLine(0 + 2, 0 + 2, 128 - 3, 0 + 2);
         graphics.drawLine(0 + 2, 35 - 6, 128 - 3, 35 - 6);
         graphics.drawLine(0 + 2, 0 + 2, 0 + 2, 35 - 6);
         graphics.drawLine(128 - 3, 0 + 2, 128 - 3, 35 - 6);
      }

   }

   // Recomputes the velocity components from speed and angle (fixed point, 6 fractional bits).
   private static void updateVelocity(int index) {
      objectDx[index] = objectSpeed[index] * cos(objectAngle[index]) + 32 >> 6;
      objectDy[index] = objectSpeed[index] * sinTable[objectAngle[index] & 0xff] + 32 >> 6;
   }

   // Handles collisions between objects on the same layer: swaps their headings,
   // shares out their speeds and pushes them apart where the map allows it.
   private static void resolveCollisions() {
      for (int i = 0; i < objectCount; i++) {
         for (int j = i + 1; j < objectCount; j++) {
            if (objectLayer[i] == objectLayer[j]) {
               int x1 = objectX[i] + 32 >> 6;
               int x2 = objectX[j] + 32 >> 6;
               int y1 = objectY[i] + 32 >> 6;
               int y2 = objectY[j] + 32 >> 6;
               // Positions are rounded from 6-bit fixed point to whole pixels. Objects collide
               // when they are under 7 pixels apart.
               if (isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) < 7) {
                  // Slow contact while a control type is 2 raises flags[21], plus flags[30] above
                  // pixel row 113 or flags[29] otherwise.
                  if ((controlTypes[0] == 2 || controlTypes[1] == 2) && objectSpeed[i] < 1200 && objectSpeed[j] < 1200) {
                     flags[21] = true;
                     flags[y1 < 113 ? 30 : 29] = true;
                  }
                  int angle1 = objectAngle[i];
                  int angle2 = objectAngle[j];
                  int speed1 = objectSpeed[i];
                  int speed2 = objectSpeed[j];
                  // The sum of squared speeds is split unevenly, and 2/5 of it is lost. Because
                  // headings are swapped, the object that was slower gets the larger share. For
                  // speeds 3000 and 4000, E = 25,000,000, giving about 2236 and 3162. With both at
                  // 20480, 2*energy is about 1.68e9, which is still within int range.
                  int energy = speed1 * speed1 + speed2 * speed2;
                  int newSpeed1;
                  int newSpeed2;
                  if (speed2 > speed1) {
                     newSpeed2 = isqrt(energy / 5);
                     newSpeed1 = isqrt(2 * energy / 5);
                  } else {
                     newSpeed1 = isqrt(energy / 5);
                     newSpeed2 = isqrt(2 * energy / 5);
                  }
                  objectAngle[i] = angle2;
                  objectAngle[j] = angle1;
                  objectSpeed[i] = newSpeed1;
                  objectSpeed[j] = newSpeed2;
                  // A heading within 8 units of 192 is replaced by 0.
                  if (Math.abs(objectAngle[i] - 192) < 8) {
                     objectAngle[i] = 0;
                  }
                  if (Math.abs(objectAngle[j] - 192) < 8) {
                     objectAngle[j] = 0;
                  }
                  // Speed is floored at 512 so both objects keep moving after the exchange.
                  if (objectSpeed[i] < 512) {
                     objectSpeed[i] = 512;
                  }
                  if (objectSpeed[j] < 512) {
                     objectSpeed[j] = 512;
                  }
                  updateVelocity(i);
                  updateVelocity(j);
                  // Each object is pushed one pixel (1<<6 fixed units) away from the other on each
                  // axis. The tile two pixels ahead is checked first, and a blocked object stays
                  // where it is.
                  int stepX = objectX[i] < objectX[j] ? 1 : -1;
                  if (!isBlocked(x1 - (stepX + stepX), y1, i)) {
                     objectX[i] = objectX[i] - (stepX << 6);
                  }
                  if (!isBlocked(x2 + (stepX + stepX), y2, j)) {
                     objectX[j] = objectX[j] + (stepX << 6);
                  }
                  int stepY = objectY[i] < objectY[j] ? 1 : -1;
                  if (!isBlocked(x1, y1 - (stepY + stepY), i)) {
                     objectY[i] = objectY[i] - (stepY << 6);
                  }
                  if (!isBlocked(x2, y2 + (stepY + stepY), j)) {
                     objectY[j] = objectY[j] + (stepY << 6);
                  }
                  updateVelocity(i);
                  updateVelocity(j);
               }
            }
         }
      }
   }

   // Whether the tile at (x, y) stops an object of the given kind.
   private static boolean isBlocked(int x, int y, int index) {
      byte tile = tileAt(x, y);
      // Blocking depends on objectKind; any kind other than 0, 1 or 2 is never blocked. Tile 47
      // blocks only while barrierOpen is false, and tile 26 only while counters2[0] is 1.
      if (objectKind[index] == 0 && (tile == 1 || tile == 61 || tile == 24 || tile == 60 || tile == 16 || tile == blockingTile
            || tile == secondBlockingTile || tile == 20 || tile == 30 || tile == 31 || tile == 47 && !barrierOpen
            || tile == 26 && counters2[0] == 1 || tile == 59 || tile == 58 || tile == 57 || tile == 49)) {
         return true;
      }
      // Tile 28 lets kind 1 through only while objectDy is below -3072. Tile 49 lets it through
      // only while objectDy is negative.
      if (objectKind[index] == 1 && (tile == 1 || tile == 19 || tile == 63 || tile == 50 || tile == 61 || tile == 16
            || tile == 59 || tile == 54 || tile == 58 || tile == 53 || tile == 57 || tile == 28 && objectDy[index] >= -3072
            || tile == 11 || tile == 15 || tile == 44 || tile == 49 && objectDy[index] >= 0)) {
         return true;
      }
      if (objectKind[index] == 2
            && (tile == 1 || tile == 19 || tile == 63 || tile == 61 || tile == 56 || tile == 0 || tile == 49)) {
         return true;
      }
      return false;
   }

   // Deflects an object off a surface with the given normal angle; the surface type picks the reaction.
   private static void bounce(int index, int normal, int surface) {
      flags[11] = true;
      // The heading is turned back a half turn (256 units per circle) and measured against the
      // normal, wrapped into -128..128 and then clamped to ±64. For example, heading 10 against
      // normal 64 gives (10-128)&0xff = 138, so diff = 74, which is clamped to 64.
      int diff = (objectAngle[index] - 128 & 0xff) - normal;
      if (diff > 128) {
         diff -= 256;
      }
      if (diff < -128) {
         diff += 256;
      }
      if (diff > 64) {
         diff = 64;
      }
      if (diff < -64) {
         diff = -64;
      }
      // While flags[7] is set, surface 6 is handled as plain surface 1.
      if (flags[7] && surface == 6) {
         surface = 1;
      }
      // Every surface except 1 and 10 returns after queueEffect. Surface 5 keeps its incoming
      // heading here and is turned a half turn below instead.
      if (surface != 1 && surface != 10) {
         if (surface != 5) {
            objectAngle[index] = normal - diff;
         }
         if (surface == 4) {
            triggerEffect(0, 2, 97, 0);
            // A nearly stopped object (under 64) is kicked to 4608, any other to 7168.
            objectSpeed[index] = objectSpeed[index] < 64 ? 4608 : 7168;
            objectAngle[index] += randomBetween(-32, 32);
            updateVelocity(index);
         } else if (surface == 5) {
            triggerEffect(0, 2, 200, 0);
            objectAngle[index] += 128;
            objectSpeed[index] >>= 1;
            updateVelocity(index);
         } else if (surface == 6) {
            triggerEffect(2, 0, 200, 0);
            // Column 64 is the middle of the 128-pixel width. Objects left of it are sent off at
            // -10, the rest at 137.
            int column = objectX[index] >> 6;
            boolean scatter = randomBetween(0, 100) < 33;
            if (column < 64) {
               objectAngle[index] = -10;
               if (scatter) {
                  objectAngle[index] -= randomBetween(8, 32);
               }
            } else {
               objectAngle[index] = 137;
               if (scatter) {
                  objectAngle[index] += randomBetween(8, 32);
               }
            }
            // This adds three quarters of the speed: 8000 becomes 14000. The result is capped at
            // 20480.
            objectSpeed[index] += objectSpeed[index] * 3 >> 2;
            if (objectSpeed[index] > 20480) {
               objectSpeed[index] = 20480;
            }
            flags[11] = false;
            updateVelocity(index);
         }
         queueEffect(10, 500);
         return;
      }
      // Shallow hits (|diff| under 22) above speed 64 reflect and keep about a quarter of their
      // speed: 4000 becomes (64000+32)>>6 = 1000, capped at 1740. Surface 10 never takes this
      // path.
      if (surface != 10 && Math.abs(diff) < 22 && objectSpeed[index] > 64) {
         objectAngle[index] = normal - diff;
         if (Math.abs(objectAngle[index] - 192) < 16) {
            objectAngle[index] = 0;
         }
         if (Math.abs(objectSpeed[index]) < 64) {
            objectAngle[index] += 32;
            objectSpeed[index] = 64;
         } else {
            objectSpeed[index] = (objectSpeed[index] << 4) + 32 >> 6;
            if (objectSpeed[index] > 1740) {
               objectSpeed[index] = 1740;
            }
         }
         objectBounceTime[index] = now;
         updateVelocity(index);
         return;
      }
      // Steeper hits slide along the surface: the heading is set a quarter turn (64) off the
      // normal, on the side the object came from.
      if (diff > 0) {
         objectAngle[index] = normal - 64;
      } else if (diff < 0) {
         objectAngle[index] = normal + 64;
      } else {
         objectAngle[index] = normal;
      }
      updateVelocity(index);
      objectDeflectTime[index] = now;
   }


}
