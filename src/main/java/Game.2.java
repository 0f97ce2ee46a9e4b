import com.nokia.mid.ui.FullCanvas;

/**
 * All game state lives in static fields and the config, counters2, clocks and flag arrays, so
 * every helper below reads and writes shared state rather than its own.
 */
public final class Game extends FullCanvas implements Runnable {

	static boolean running = false;
	static int level;
	static int tickCounter;
	static byte mode;
	static boolean[] sentFlags = new boolean[34];
	static int[] slotValues = new int[31];
	static boolean[] slotUsed = new boolean[4];
	static long[] slotTimes = new long[4];
	static long lastTick = -1L;
	static long startTime;
	static int frame = 0;
	static long elapsed;
	static boolean[] cellFilled = new boolean[12];
	static boolean[] collected = new boolean[3];
	static boolean[] itemFlags = new boolean[6];
	static int[] levels = new int[5];
	static boolean[] done = new boolean[7];
	static boolean[] shown = new boolean[7];
	static boolean[] actorFlag = new boolean[4];
	static boolean[] done2 = new boolean[4];
	static int[] counters2 = new int[18];
	static byte[] config = new byte[57];
	static long[] clocks = new long[5];
	static boolean gameOver;
	static boolean retryPending;
	static boolean attacking;
	static boolean hidden = false;
	static boolean hasSpawned;
	static boolean failed;
	static boolean trackActive;
	static boolean trackWasActive;
	static boolean countdownRunning;
	static boolean overlayVisible;
	static boolean countdownPaused;
	static boolean firstRun;
	static boolean upgradeApplied;
	static boolean stageCleared;
	static boolean sessionEnding;
	static boolean timersFresh;
	static boolean timersExpired;
	static boolean dead;
	static boolean leftTimerDone;
	static boolean rightTimerDone;
	static boolean armed;
	static boolean sessionActive;
	static boolean markerRight;
	static boolean markerLeft;
	static boolean unlockPending;
	static boolean bonusRoundDone;
	static boolean roundStarted;
	static boolean introShown = false;
	static boolean helpShown;
	static boolean inputLocked;
	static boolean saveRequested = false;
	static long lastBonusMillis = 0L;
	static long bonusCountdown = -32768L;
	static long timeLimit = 5000L;
	static int[] eventQueue = new int[6];
	static int state;
	static long score = 0L;
	static SpriteAnimator settings;
	static short[] channelOffsets;
	static short[] sequenceTable;
	static boolean[] boolTable1;
	static byte[] byteTable2;
	static byte[][] texts;
	static int multiplier = 1;
	static int cycleCount;
	static final byte[] lineEnd = {10};
	static final byte[] tagHashC = {35, 67};
	static final byte[] tagHashL = {35, 76};
	static final byte[] tagOpenZero = {60, 48};
	static final byte[] tagOpenOne = {60, 49};
	static final byte[] tagOpenTwo = {60, 50};
	static final byte[] tagClose = {62};
	static final byte[] tagPlus = {43};
	static final byte[] tagBrace = {125};
	static final byte[] tagBracket = {91};
	static byte[][][] bankD;
	static int textCursor;

	// a helper that resets the game back to its initial state, optionally starting a new game
	private static void resetState(boolean reset) {
		eventQueue[2] = 0;
		saveRequested = false;
		state = 0;
		resetChannels();
		inputLocked = false;
		bonusCountdown = -32768;
		config[8] = -1;
		hidden = false;
		counters2[17] = -1;
		config[53] = 0;
		config[54] = 0;
		lastBonusMillis = 0;
		attacking = false;
		config[1] = 2;
		collected[0] = false;
		collected[1] = false;
		collected[2] = false;
		failed = false;
		hasSpawned = false;
		config[14] = 0;
		config[15] = 0;
		config[24] = config[45] = 0;
		config[13] = 0;
		config[34] = 0;
		counters2[0] = 0;
		config[2] = 0;
		config[3] = 2;
		retryPending = false;
		counters2[15] = 0;
		config[38] = 15;
		counters2[11] = 0;
		counters2[12] = 1;
		dead = false;
		for (int i = 0; i < 6; i++) {
			itemFlags[i] = false;
		}
		config[22] = 0;
		counters2[5] = 100000;
		armed = false;
		counters2[6] = 150000;
		config[39] = 0;
		counters2[10] = 200000;
		config[28] = config[27] = 0;
		config[29] = 0;
		config[30] = 0;
		config[31] = 0;
		config[32] = 0;
		config[33] = 0;
		upgradeApplied = false;
		config[41] = 0;
		levels[0] = 23;
		levels[1] = 24;
		levels[2] = 22;
		levels[3] = 25;
		levels[4] = 21;
		markerLeft = false;
		markerRight = false;
		config[4] = 2;
		config[5] = 0;
		config[6] = 0;
		config[25] = 0;
		config[26] = 3;
		config[32] = 0;
		setSlotTimer(11, -1);
		config[47] = 0;
		trackActive = false;
		config[12] = 0;
		unlockPending = false;
		stageCleared = false;
		config[37] = 0;
		for (int i = 0; i < 7; i++) {
			done[i] = false;
			shown[i] = false;
		}
		clearItems();
		clearFlags();
		bonusRoundDone = false;
		config[9] = -1;
		for (int i = 0; i < 12; i++) {
			// Every cell starts filled after a reset, not empty.
			cellFilled[i] = true;
		}
		firstRun = true;
		config[42] = config[43] = 0;
		config[44] = config[45] = 0;
		config[19] = 0;
		clocks[1] = 250000000;
		helpShown = false;
		for (int i = 0; i < 7; i++) {
			shown[i] = false;
		}
		config[48] = 0;
		config[49] = 0;
		// Everything assigned after this call is set no matter what startGame changes, and
		// persistGame at the end stores the values as reset here.
		if (reset) startGame(true);
		slotValues[0] = 0;
		config[52] = -1;
		config[16] = 2;
		config[17] = -1;
		sessionEnding = false;
		sentFlags[0] = false;
		introShown = false;
		config[56] = 0;
		clocks[2] = clocks[3] = 0;
		settings.frameIndex = 9;
		config[0] = 0;
		clocks[1] = 250000000;
		sentFlags[7] = false;
		slotValues[29] = 0;
		persistGame(true);
	}
	private static void resetTimers() {
		sentFlags[33] = false;
		for (int i = 0; i < 4; i++) {
			slotUsed[i] = false;
			slotTimes[i] = -1;
		}
		countdownPaused = false;
		counters2[6] = 150000;
		countdownRunning = false;
		counters2[5] = 100000;
		config[29] = config[30] = config[31] = config[32] = config[33] = 0;
		counters2[8] = 60000;
		counters2[9] = 60000;
		upgradeApplied = false;
		leftTimerDone = false;
		rightTimerDone = false;
		counters2[10] = 200000;
		config[40] = 3;
		sessionActive = false;
		config[20] = 0;
		timersFresh = true;
		timersExpired = false;
		config[5] = 0;
		config[6] = 0;
		config[25] = 0;
		config[26] = 3;
		config[47] = 0;
		shown[5] = shown[3] = false;
		config[39] = 0;
		// sessionActive was cleared a few lines up, so only config[14] decides whether this runs.
		if (config[14] != 15 && !sessionActive) {
			config[14] = 7;
			setTileType(37, 3);
		}
		config[15] = 0;
		config[37] = 0;
		counters2[11] = 10000;
		slotValues[0] = 0;
		config[52] = -1;
	}
	// runs the option selected in counters2[13] when the action code is 4
	private static void handleAction(int action) {
		// Any other action code does nothing. For action 4, config[9] goes back to -1 after any
		// option, even one that matches no case.
		if (action == 4) {
			switch (counters2[13]) {
				case 0: {
					config[21] = 4;
					startChannel(0);
					hidden = false;
					break;
				}
				case 1: {

					while (config[29] % 3 != 0 && config[29] != 0) config[29]++;
					// Caps config[33] at 4.
					if (config[33] < 4) config[33]++;
					upgradeApplied = true;
					for (int i = 0; i < 3; i++) setTileType(31 + i, 0);
				}
				// case 1 falls through to share the tile update below
				case 7: {
					// Case 1 arrives here with nothing more to store. Only case 7 reaches the
					// other branches, so their ternaries always yield 14.
					if (counters2[13] == 1) {

					} else if (config[34] == 15) {
						config[42] = (byte) (counters2[13] == 7 ? 14 : 0);
					} else {
						// Keeps the previous config[34] in config[42] before overwriting it.
						config[42] = config[34];
						config[34] = (byte) (counters2[13] == 7 ? 14 : 0);
					}
					// Case 1 sets tile 54 to type 0, and case 7 sets it to type 3.
					setTileType(54, counters2[13] == 1 ? 0 : 3);
					break;
				}
				case 2: {
					config[23] = 5;
					startChannel(1);
					hidden = false;
					break;
				}
				case 3: {
					setTileType(45, 0);
					config[37] = 1;
					trackActive = true;
					config[12] = 4;
					setTrack(config[12], 0);
					break;
				}
				case 4: {
					// Stashes a 9 in config[45] so refreshHud can restore it when it clears the
					// 10.
					if (config[24] == 9) config[45] = config[24];
					config[24] = 10;
					setTileType(39, 3);
					break;
				}
				case 5: {
					// Stashes 19 in config[43] so refreshHud keeps config[14] at 19.
					config[43] = (byte) (config[14] == 19 ? config[14] : 0);
					config[14] = 8;
					setTileType(37, 3);
					break;
				}
				case 6: {
					// Runs only while config[24] is not 9. Case 9 clears it, which allows this
					// option again.
					if (config[24] != 9) {
						config[24] = 9;
						setTileType(39, 3);
						for (int i = 0; i < 3; i++) {
							setTileType(26 + i, 0);
							itemFlags[i] = true;
						}
						// Doubles 1 to 2 to 4 to 8, then stays at 8. Tile 18, 19 or 20 marks 2, 4
						// or 8.
						if (counters2[12] != 8) counters2[12] += counters2[12];
						setTileType(counters2[12] == 8 ? 20 : counters2[12] == 4 ? 19 : 18, 3);
					}
					break;
				}
				case 8: {
					if (config[19] != 6) resetLives();
					break;
				}
				case 9: {
					config[45] = (byte) (config[24] == 9 ? config[24] : 0);
					config[24] = 0;
					config[25] = 3;
					setTileType(39, 3);
					break;
				}
				case 10: {
					config[14] = 19;
					setTileType(37, 3);
					config[15] = 0;
					break;
				}
				case 11: {
					config[39] = 0;
					// Keeps the previous config[27] in config[28].
					config[28] = config[27];
					config[27] = 17;
					setTileType(55, 3);
					break;
				}
			}
			config[9] = -1;

		}
	}
	// restores the HUD tiles and clears the temporary option states
	private static void refreshHud() {
		config[1] = 2;
		setTileType(17, 1);
		setTileType(16, 1);
		markerLeft = false;
		markerRight = false;
		setTileType(29, 1);
		setTileType(30, 1);
		// The stash slots config[42] to config[45] and config[28] are read here before they are
		// zeroed at the end, so those clears must stay last.
		config[14] = (byte) (config[43] == 19 || config[14] == 19 ? 19 : 0);
		setTileType(37, config[14] == 0 ? 1 : 0);
		if (config[23] == 5) {
			config[23] = 0;
			stopChannel(1);
		}
		if (config[21] == 4) {
			config[21] = 0;
			stopChannel(0);
		}
		if (config[27] == 17) config[27] = 0;
		setTileType(55, config[27] == 0 ? 1 : 3);
		if (config[24] == 10) config[24] = (byte) (config[45] == 9 ? 9 : 0);
		setTileType(39, config[24] == 0 ? 1 : 3);
		config[19] = (byte) (config[44] == 6 || config[19] == 6 ? 6 : 0);
		setTileType(38, config[19] == 0 ? 1 : 3);
		setTrack(4, 1);
		config[43] = 0;
		config[42] = 0;
		config[45] = 0;
		config[44] = 0;
		config[28] = 0;
	}
	private static void sendMessage(int partKind, byte[] bytes, int partValue, boolean flag, int kind, byte[] bytes1, long amount, boolean flag1, boolean flag2, byte[] bytes2) {
		beginMessage(flag2, bytes2);
		sendPart(partKind, bytes, partValue, false);
		appendBytes(bankD[3], lineEnd);
		sendNumberMessage(kind, bytes1, amount, false);
		advanceHistory();
	}
	private static void beginMessage(boolean flag, byte[] bytes) {
		if (flag) {
			textCursor = 0;
			counters2[3] = 0;
		}
		clearText(bankD[3]);
		appendBytes(bankD[3], bytes);
	}
	private static void sendText(byte[] bytes, int count, boolean flag, byte[] bytes1) {
		beginMessage(flag, bytes1);
		appendBytes(bankD[3], bytes);
		appendInt(bankD[3], count, false);
		advanceHistory();
	}
	private static void beginBracket(boolean flag) {
		if (flag) {
			textCursor = 0;
			counters2[3] = 0;
		}
		clearText(bankD[3]);
		appendBytes(bankD[3], tagBracket);
	}
	private static void sendNumberMessage(int kind, byte[] bytes, long amount, boolean flag) {
		// Kinds 0 to 3 choose the opening tag. Any other kind writes no opening tag but still
		// writes the close tag.
		if (kind == 0) {
			appendBytes(bankD[3], tagHashC);
			appendBytes(bankD[3], tagOpenZero);
		} else if (kind == 1) {
			appendBytes(bankD[3], tagHashC);
			appendBytes(bankD[3], tagOpenOne);
		} else if (kind == 2) {
			appendBytes(bankD[3], tagHashC);
			appendBytes(bankD[3], tagOpenTwo);
		} else if (kind == 3) {
			appendBytes(bankD[3], tagHashL);
			appendBytes(bankD[3], tagOpenZero);
		}
		// With flag set, the number goes before the text; otherwise it goes after. The amount is
		// cast to int.
		if (flag) appendInt(bankD[3], (int) amount, false);
		appendBytes(bankD[3], bytes);
		if (!flag) appendInt(bankD[3], (int) amount, false);
		appendBytes(bankD[3], tagClose);
	}
	private static void startRound(byte phase) {
		markerLeft = false;
		markerRight = false;
		setTileType(29, 1);
		setTileType(30, 1);
		resetMarkers();
		stopEffects();
		// Calls nextAttempt only while config[48] is at most 3.
		if (config[48] + 1 < 5) nextAttempt();
		saveState(false);
		resetChannels();
		textCursor = 0;
		counters2[3] = 0;
		counters2[0] = 6;
		resetTile(12);
		config[50] = phase;
		roundStarted = true;
		config[51] = 0;
		startEvent(-1, -1, 5, 179, -2, (byte) 5);
		setStatusMessage(1, 90, 16777215);
		setSlotTimer(9, 1);
	}
	/**
	 * Returns true only if the first count flags are all set, and returns true for a count of 0.
	 * texts1 and flags need at least count entries.
	 */
	private static boolean sendFlagList(byte count, byte[][] texts1, boolean[] flags, int active1) {
		byte limit = count;
		boolean all = true;
		textCursor = 0;
		counters2[3] = 0;
		clearText(bankD[3]);
		byte index = 0;
		while (index < limit) {
			byte current = index;
			if (!flags[current]) {
				all = false;
				appendBytes(bankD[3], tagOpenOne);
			} else if (current == active1) {
				appendBytes(bankD[3], tagOpenZero);
				appendBytes(bankD[3], tagBrace);
			} else {
				appendBytes(bankD[3], tagOpenZero);
			}
			appendBytes(bankD[3], texts1[current]);
			if (current == active1) appendBytes(bankD[3], tagBrace);
			index = (byte) (current + 1);
		}
		advanceHistory();
		return all;
	}
	private static void setLevelTimer(byte phase, int timer, int value, boolean flag) {
		int[] counters = counters2;
		config[49] = phase;
		counters[0] = phase;
		pollTimer(0, value, 0);
		// The flag picks a time limit of 5000 or 0.
		timeLimit = flag ? 5000 : 0;
		resetTile(timer);
	}
	private static void resetScore(boolean flag) {
		pollTimer(-32768, 0, 0);
		counters2[0] = 0;
		resetTile(0);
		if (flag) config[49] = 0;
	}
	private static void setVolumeMode(int volume) {
		setTileType(8, volume == -1 ? 1 : 3);
		setSlotTimer(2, volume);
	}
	private static void sendCounter() {
		config[55]++;
		buildNumberMessage(null, config[55], true, false);
		setSlotTimer(17, 2);
	}
	private static void awardTimeBonus(int bigBonus, int smallBonus, boolean flag) {
		if (bigBonus != 0) addScore(31340, flag, true);
		// Nonzero arguments only switch the two awards on, but the actual bigBonus value is stored
		// in clocks[3].
		if (smallBonus != 0) addScore(20000, flag, false);
		clocks[3] = bigBonus;
	}
	private static void setAllItems(int value) {
		for (int i = 0; i < 3; i++) {
			setTileType(46 + i, value);
			setTileType(26 + i, value);
		}
		setTileType(29, value);
		setTileType(30, value);
	}
	private static void resetLives() {
		setPhase((byte) 6);
		addScore(500000, false, true);
		config[11] = 0;
		for (int i = 0; i < 4; i++) {
			setTileType(41 + i, 6);
			done2[i] = false;
		}
		setTileType(40, 1);
	}
	private static void setTrack(int track, int state) {
		if (state == 1) {
			config[12] = 0;
			trackActive = false;
			setTileType(45, 1);
		}
		for (int i = 0; i < 4; i++) {
			setTileType(50 + i, 1);
		}
		// Tracks 1 to 4 map to tiles 50 to 53. All four are reset to type 1 first, so only the
		// chosen one shows state.
		setTileType(50 + (track - 1), state);
	}
	private static void setSession(boolean flag, boolean flag1) {
		sessionActive = flag1;
		setTileType(8, flag1 ? 0 : 1);
		if (flag) setStatusMessage(1, 66, 16777215);
		beginBracket(true);
		sendText(texts[118], -1, false, null);
		sendText(texts[119], -1, false, null);
	}
	private static void finishBonus() {
		stopChannel(16);
		startChannel(17);
		hidden = false;
		setLevelTimer((byte) 10, 18, 20000, false);
	}
	private static void tryUnlock(boolean flag) {
		// Only phase 10 qualifies, which finishBonus sets through setLevelTimer.
		if (counters2[0] == 10) {
			if (flag) resetScore(true);
			stopChannel(17);
			config[37] = 0;
			setTrack(4, 1);
		}
	}
	private static void tickCounters(int index) {
		// Index 0 to 4 maps to tiles 25 down to 21.
		setTileType(25 - index, 0);
		config[36]++;
		// Every fifth call awards 5,000,000 and restores tiles 21 to 25. The count is also reset
		// by startLevelFrom.
		if (config[36] == 5) {
			beginMessage(true, (byte[]) null);
			sendNumberMessage(0, texts[58], -1, false);
			advanceHistory();
			buildNumberMessage(tagPlus, 5000000, false, false);
			addScore(5000000, false, true);
			config[36] = 0;
			for (int i = 0; i < 5; i++) setTileType(25 - i, 1);
			markerLeft = false;
			markerRight = false;
			setTileType(29, 1);
			setTileType(30, 1);
			resetMarkers();
			startChannel(11);
		} else {
			startChannel(15);
		}
		hidden = false;
	}
	private static void checkAchievement(int id, boolean flag, boolean flag1) {
		// Fires only when channel id is active and its step has reached the last entry of its
		// sequence.
		if (boolTable1[id] && (byteTable2[id] >= sequenceTable[channelOffsets[id]] - 1)) {
			stopChannel(id);
			if (flag) refreshTimers(true);
			if (flag1) setStatusMessage(1, 90, 16777215);
			// For channel 12, a level restart happens only if neither gameOver nor sessionEnding
			// is set. sessionEnding ends the session instead, and gameOver is just cleared.
			if (id == 12) {
				if (!gameOver) {
					if (!sessionEnding) {
						startLevelFrom(6, config[2] - 1);
						return;
					}
					endSession();
				} else {
					gameOver = false;
				}
			} else if (id == 11) {
				startChannel(3);
				hidden = false;
				setScrollTarget(2, 2, 150, 0);
			}
		}
	}
	private static void startLevelFrom(int kind, int value) {
		// Kind 5 never remembers the track state and awards the smaller amount.
		trackWasActive = kind == 5 ? false : trackActive;
		trackActive = false;
		addScore(kind == 5 ? 500000 : 2000000, false, true);
		// clocks[0] takes the score after the award call, then score restarts at 0.
		clocks[0] = score;
		score = 0;
		config[36] = 0;
		// This must run before counters2[0] is set to 1 below, or the test against 8 would never
		// see the old phase.
		if (kind == 6 && counters2[0] != 8) config[2] = 0;
		stageCleared = false;
		counters2[0] = 1;
		hasSpawned = true;
		resetTile(kind);
		counters2[15] = value;
		swapKeys(true);
		resetMarkers();
		markerLeft = false;
		markerRight = false;
		setTileType(29, 1);
		setTileType(30, 1);
		clearItems();
		if (config[1] != 2) applyLane(config[1]);
		saveKeys();
		setTileType(8, 3);
		setVolumeMode(9);
		setTileType(39, 3);
	}
	private static void endSession() {
		restoreState(false);
		swapKeys(false);
		saveKeys();
		checkDone();
		config[6] = 0;
		sessionEnding = false;
		if (!sessionActive) setTileType(8, 1);
		if (unlockPending) {
			unlockItem(5);
			// saveRequested is cleared after saving so the same unlock is not saved again.
			saveState(false);
			saveRequested = false;
			unlockPending = false;
		}
	}
	private static void clearDirectional() {
		for (int i = 0; i < 3; i++) {
			setTileType(46 + i, 1);
			collected[i] = false;
		}
		stopChannel(0);
		stopChannel(1);
		config[21] = 0;
		config[23] = 0;
	}
	private static void resetBonus() {
		setSession(true, true);
		playSound(11, 1);
	}
}
