import com.nokia.mid.ui.FullCanvas;

public final class Game extends FullCanvas implements Runnable {
 static boolean activeFlag = false;
 static int resultX;
 static int resultY;
 static long[] timestamps = new long[7];
 static boolean[] flags = new boolean[34];
 static int[] gameValues = new int[31];
 static byte[] ballStates = new byte[4];
 static boolean[] skipGravity = new boolean[4];
 static long[] gravityPauseStart = new long[4];
 static boolean manualControl = false;
 static long clockTime = -1L;
 static long[] timeBuffer = null;
 static int counter = 0;
 static long holdStart;
 static long lastTime;
 static boolean[] switchStates = new boolean[7];
 static boolean[] switchChanged = new boolean[7];
 static boolean repaintPending;
 static boolean updatePending;
 static int gameState;
 static int[] ballX = new int[4];
 static int[] ballY = new int[4];
 static int[] ballSpeed = new int[4];
 static int[] ballAngle = new int[4];
 static int[] ballVelX = new int[4];
 static int[] ballVelY = new int[4];
 static long[] lastHitTime = new long[4];
 static int[] flipperStates;
 static short[] eventQueue = new short[16];
 static int eventCount = 0;
 static char[] lastEventValues = new char[4];
 static long[] flipperRestTime = new long[4];
 static int leftFlipperFrame = 2;
 static int rightFlipperFrame = 5;
 static int normalX;
 static int normalY;
 static int[] exitPoints = {2432, 11072, 5568, 3904, 5248, 11072};
 static int plungerPower;
 static int launchAngle;
 static int launchAngleTarget;
 static int launchX;
 static int launchY;
 static byte[] layerFlags = new byte[61];
 static int[] sinTable;
 static long frameTime;
 static byte[] keys;

 // flipper state: 0 = rest, 1.. = rising, 2 = up, negative = falling
 private static void updateFlippers(int leftInput, int rightInput) {
  if (flipperStates[0] <= 0 && leftInput > 0) {
   flipperStates[0] = 1;
  } else if (flipperStates[0] >= 1 && leftInput <= 0) {
   flipperStates[0] = -1;
  } else if (flipperStates[0] != 0 && flipperStates[0] != 2) {
   flipperStates[0]++;
  }
  if (flipperStates[1] <= 0 && rightInput > 0) {
   flipperStates[1] = 1;
  } else if (flipperStates[1] >= 1 && rightInput <= 0) {
   flipperStates[1] = -1;
  } else if (flipperStates[1] != 0 && flipperStates[1] != 2) {
   flipperStates[1]++;
  }
  rightFlipperFrame = 5;
  leftFlipperFrame = 2;
  layerFlags[3] = 4;
  layerFlags[2] = 4;
  layerFlags[1] = 4;
  layerFlags[6] = 4;
  layerFlags[5] = 4;
  layerFlags[4] = 4;
  if (flipperStates[0] == 0) {
   layerFlags[1] = 1;
  } else if (flipperStates[0] >= 1) {
   leftFlipperFrame = 3;
   layerFlags[3] = 1;
  } else {
   layerFlags[2] = 1;
  }
  if (flipperStates[1] == 0) {
   layerFlags[4] = 1;
  } else if (flipperStates[1] >= 1) {
   rightFlipperFrame = 6;
   layerFlags[6] = 1;
  } else {
   layerFlags[5] = 1;
  }
  if (flipperStates[0] == 0) {
   flags[21] = false;
  }
  if (flipperStates[1] == 0) {
   flags[29] = false;
   flags[30] = false;
  }
 }

 private static void moveBall(int ball) {
  // Positions carry 6 fractional bits, so +32 >> 6 rounds to the nearest pixel: 7744 gives 121.
  int cx = ballX[ball] + 32 >> 6;
  int cy = ballY[ball] + 32 >> 6;
  int distLowerLeft = isqrt((cx - 33) * (cx - 33) + (cy - 165) * (cy - 165));
  int distUpper = isqrt((cx - 84) * (cx - 84) + (cy - 55) * (cy - 55));
  int distLowerRight = isqrt((cx - 78) * (cx - 78) + (cy - 165) * (cy - 165));
  // A ball within 8 pixels of a raised flipper's catch point stays frozen while the matching catch
  // flag is set. Flags 21, 29 and 30 are cleared only when that flipper returns to rest.
  if (gameState == 10 || (flags[21] && flipperStates[0] == 2 && distLowerLeft < 8)
   || (flags[30] && flipperStates[1] == 2 && distUpper < 8)
   || (flags[29] && flipperStates[1] == 2 && distLowerRight < 8)) {
   return;
  }
  // The hold in flags[22] lapses 1950 ms after holdStart even if nothing clears it.
  if (frameTime - holdStart >= 1950L) {
   flags[22] = false;
  }
  if (flags[22]) {
   return;
  }
  if (manualControl) {
   // ball is moved directly by the keys
   if (ball == 0) {
    ballVelX[ball] = 0;
    ballVelY[ball] = 0;
   }
   if (keys[3] > 0) {
    // 128 is two pixels per frame in fixed point.
    ballX[ball] -= 128;
   } else if (keys[4] > 0) {
    ballX[ball] += 128;
   }
   if (keys[1] > 0) {
    ballY[ball] -= 128;
   } else if (keys[2] > 0) {
    ballY[ball] += 128;
   }
   int x = ballX[ball];
   int y = ballY[ball];
   switch (collide(x, y, ball)) {
    case 1:
    case 4:
    case 5:
    case 6: {
     computeNormal(ball, x + 32 >> 6, y + 32 >> 6);
     if (normalX == 0 && normalY == 0) {
      normalY = -2;
     }
     int angle = atan2(normalX, normalY);
     int stepX = cos(angle);
     int stepY = sinTable[angle & 0xff];
     // push the ball out along the surface normal
     for (; collide(x, y, ball) != 0; x += stepX, y += stepY) {}
     ballX[ball] = x;
     ballY[ball] = y;
     break;
    }
    default:
     break;
   }
   return;
  }
  ballSpeed[ball] = isqrt(ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball]);
  ballAngle[ball] = atan2(ballVelX[ball], ballVelY[ball]);
  boolean applyGravity = true;
  if (gravityPauseStart[ball] != -1L) {
   // Gravity stays off for 130 ms after a launch from a hole, which sets gravityPauseStart.
   if (frameTime - gravityPauseStart[ball] < 130L) {
    applyGravity = false;
   } else {
    gravityPauseStart[ball] = -1L;
   }
  }
  if (applyGravity && !skipGravity[ball]) {
   // gameValues[2] is a 12-bit time scale where 4096 is one frame, and downward velocity is capped
   // at 8192.
   ballVelY[ball] += 11776 * gameValues[2] >> 12;
   if (ballVelY[ball] > 8192) {
    ballVelY[ball] = 8192;
   }
   ballSpeed[ball] = isqrt(ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball]);
   ballAngle[ball] = atan2(ballVelX[ball], ballVelY[ball]);
  }
  skipGravity[ball] = false;
  int x = ballX[ball];
  int y = ballY[ball];
  // Adding 4095 before >> 12 rounds positive values up.
  int dx = ballVelX[ball] * gameValues[2] + 4095 >> 12;
  int dy = ballVelY[ball] * gameValues[2] + 4095 >> 12;
  int tileX = x + 32 >> 6;
  int tileY = y + 32 >> 6;
  // Columns up to 64 belong to the left flipper. The timer restarts while that side's flipper is
  // at rest, so the slowdown below needs it raised for 1000 ms.
  if (ballX[ball] + 32 >> 6 <= 64 && flipperStates[0] == 0 || ballX[ball] + 32 >> 6 > 64 && flipperStates[1] == 0) {
   flipperRestTime[ball] = frameTime;
  }
  if (frameTime - flipperRestTime[ball] >= 1000L) {
   int slowLimit = (8192 * gameValues[2] + 4095) / 6;
   // ball resting on a raised flipper loses speed
   if (tileX >= 84 && tileY >= 55 && tileX <= 90 && tileY <= 61 && flipperStates[1] == 2
    || tileX >= 78 && tileY >= 165 && tileX <= 84 && tileY <= 171 && flipperStates[1] == 2
    || tileX >= 33 && tileY >= 165 && tileX <= 39 && tileY <= 171 && flipperStates[0] == 2) {
    if (Math.abs(dx) < slowLimit >> 6) {
     ballSpeed[ball] = 0;
    } else {
     ballSpeed[ball] *= 3;
     ballSpeed[ball] = ballSpeed[ball] >> 2;
    }
    updateVelocity(ball);
   }
  }
  // Only a ball that is not moving up is caught in this zone. It is parked at pixel (121, 171)
  // with zero speed.
  if (tileX >= 118 && tileX <= 124 && tileY >= 167 && tileY <= 173 && dy >= 0) {
   ballX[ball] = 7744;
   ballY[ball] = 10944;
   ballSpeed[ball] = 0;
   updateVelocity(ball);
   collide(ballX[ball], ballY[ball], ball);
   return;
  }
  int stepX = cos(ballAngle[ball]);
  int stepY = sinTable[ballAngle[ball] & 0xff];
  int nextY = y + dy;
  // The ball moves one unit step per pixel of speed, so a fast ball cannot skip past a wall.
  // Collision is tested before each step, so lastX and lastY are the hit position.
  int steps = (ballSpeed[ball] + 32 >> 6) * gameValues[2] + 4095 >> 12;
  int lastX;
  int lastY;
  int hit;
  boolean done;
  do {
   lastX = x;
   lastY = y;
   hit = collide(x, y, ball);
   done = hit != 0 || steps <= 0;
   if (!done) {
    x += stepX;
    y += stepY;
    steps--;
   }
  } while (!done);
  switch (hit) {
   case 1:
   case 4:
   case 5:
   case 6:
   case 10: {
    computeNormal(ball, lastX + 32 >> 6, lastY + 32 >> 6);
    if (normalX == 0 && normalY == 0) {
     normalY = -3;
    }
    long sinceHit = clockTime - lastHitTime[ball];
    // A pending gameValues[26] replaces the normal bounce with a fixed angle and 2/5 of the speed,
    // so 5000 becomes 2000. It fires only if the last hit was over 300 ms ago and speed is at
    // least 1024, and it is cleared after one use.
    if (gameValues[26] > 0 && sinceHit > 300L && ballSpeed[ball] >= 1024) {
     if (gameValues[26] == 1) {
      ballAngle[ball] = 160;
     } else if (gameValues[26] == 2) {
      ballAngle[ball] = 224;
     }
     int speed = ballSpeed[ball];
     ballSpeed[ball] = (speed + speed) / 5;
     gameValues[26] = 0;
     updateVelocity(ball);
    } else if (gameValues[26] < 0 && sinceHit > 300L && ballSpeed[ball] >= 1024) {
     if (gameValues[26] == -1) {
      ballAngle[ball] = 224;
     } else if (gameValues[26] == -2) {
      ballAngle[ball] = 160;
     }
     int speed = ballSpeed[ball];
     ballSpeed[ball] = (speed + speed) / 5;
     gameValues[26] = 0;
     updateVelocity(ball);
    } else {
     reflect(ball, atan2(normalX, normalY), hit);
    }
    int escapeAngle = atan2(normalX, normalY);
    int escapeX = cos(escapeAngle);
    int escapeY = sinTable[escapeAngle & 0xff];
    for (; collide(x, y, ball) != 0; x += escapeX, y += escapeY) {}
    break;
   }
   case 2:
   case 3: {
    int bestDist = 999999999;
    int best = -1;
    // Hit 2 always uses exit point 0. Hit 3 uses whichever of points 1 and 2 is nearer, by squared
    // distance over the (x, y) pairs.
    if (hit == 2) {
     best = 0;
    } else {
     for (int point = 1; point < 3; point++) { // find closest exit point
      int px = exitPoints[point + point + 0];
      int py = exitPoints[point + point + 1];
      int dist = (ballX[ball] - px) * (ballX[ball] - px) + (ballY[ball] - py) * (ballY[ball] - py);
      if (dist < bestDist) {
       best = point;
       bestDist = dist;
      }
     }
    }
    ballX[ball] = x;
    ballY[ball] = y;
    enterHole(best, ball);
    int row = nextY >> 6;
    int low;
    int high;
    if (row < 122) {
     low = 56;
     high = 73;
    } else {
     low = 165;
     high = 183;
    }
    if (row < low) {
     row = low;
    }
    if (row > high) {
     row = high;
    }
    // The row is clamped to its band, so blend runs from 0 at the high row to 256 at the low row.
    // For row 174 in 165..183, blend is (174-183)*256/(165-183) = 128.
    int blend = (row - high << 8) / (low - high);
    launchAngle = (256 - blend) * launchAngle + blend * launchAngleTarget;
    launchAngle >>= 8;
    int velX = ballVelX[ball];
    // The clamp keeps the angle offset within ±21.
    if (velX > 18624) {
     velX = 18624;
    } else if (velX < -18624) {
     velX = -18624;
    }
    ballAngle[ball] = launchAngle + 21 * velX / 18624;
    int power = plungerPower;
    // At power 0 the base is 5120. Full power gives 27648 at blend 0 and 17408 at blend 256. Three
    // quarters of the incoming velocity is added on top.
    ballSpeed[ball] = (5120 * (256 - power) + ((256 - blend) * 27648 + blend * 17408 >> 8) * power >> 8)
     + (3 * ballVelY[ball] >> 2) + Math.abs(3 * ballVelX[ball] >> 2);
    gravityPauseStart[ball] = frameTime;
    updateVelocity(ball);
    // Launch coordinates carry two more fractional bits than ball positions.
    ballX[ball] = launchX >> 2;
    ballY[ball] = launchY >> 2;
    resolveCollision(ball, x, y, hit);
    x = resultX;
    y = resultY;
    break;
   }
   case 8:
   case 9: {
    int bestDist = 999999999;
    int best = -1;
    if (hit == 9) {
     best = 0;
    } else {
     for (int point = 1; point < 3; point++) { // find closest exit point
      int px = exitPoints[point + point + 0];
      int py = exitPoints[point + point + 1];
      int dist = (ballX[ball] - px) * (ballX[ball] - px) + (ballY[ball] - py) * (ballY[ball] - py);
      if (dist < bestDist) {
       best = point;
       bestDist = dist;
      }
     }
    }
    // This exit gives a fixed velocity: 4096 to the left for point 1, otherwise 8192 straight
    // down.
    if (best == 1) {
     ballVelX[ball] = -4096;
     ballVelY[ball] = 0;
    } else {
     ballVelX[ball] = 0;
     ballVelY[ball] = 8192;
    }
    ballSpeed[ball] = isqrt(ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball]);
    ballAngle[ball] = atan2(ballVelX[ball], ballVelY[ball]);
    resolveCollision(ball, x, y, hit);
    x = resultX;
    y = resultY;
    break;
   }
   default:
    break;
  }
  byte[] below = new byte[1];
  // The tile sampled is 4 pixels below the ball.
  below[0] = tileAt(x >> 6, y + 256 >> 6);
  if (flipperStates[1] == 2 && below[0] == 6 && ballVelX[ball] < 0) {
   // A raised flipper pushes back against the ball's sideways motion. The velocity is clamped at
   // 0, so the push never reverses the ball.
   ballVelX[ball] += 20480 * gameValues[2] >> 12;
   if (ballVelX[ball] > 0) {
    ballVelX[ball] = 0;
   }
   ballSpeed[ball] = isqrt(ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball]);
   ballAngle[ball] = atan2(ballVelX[ball], ballVelY[ball]);
  }
  if (flipperStates[0] == 2 && below[0] == 3 && ballVelX[ball] > 0) {
   ballVelX[ball] -= 20480 * gameValues[2] >> 12;
   if (ballVelX[ball] < 0) {
    ballVelX[ball] = 0;
   }
   ballSpeed[ball] = isqrt(ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball]);
   ballAngle[ball] = atan2(ballVelX[ball], ballVelY[ball]);
  }
  ballX[ball] = x;
  ballY[ball] = y;
 }

 // bit 0x1000 marks a repeated value on the same channel
 private static void queueEvent(int channel, int value) {
  // Events are dropped silently once 16 are queued. The channel indexes lastEventValues, so it
  // must be 0 to 3.
  if (eventCount < 16) {
   if (lastEventValues[channel] != value) {
    lastEventValues[channel] = (char) value;
    eventQueue[eventCount++] = (short) ((channel << 8) | (char) value);
   } else {
    eventQueue[eventCount++] = (short) (4096 | (channel << 8) | (char) value);
   }
  }
 }
}
