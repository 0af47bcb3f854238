public final class GameScreen extends Screen {
    public static byte mode = 0;
    public static int actionState = 0;
    private static boolean dirty = false;
    private static int[] viewOffset = new int[4];
    private static boolean needsRedraw;
    private static boolean locked = false;
    private static byte cursorRow2 = 0;
    private static byte cursorCol2 = 0;
    private static byte cursorDirection = 0;
    private static byte[] cursorType = new byte[2];
    private static boolean[] cursorHeld = new boolean[2];
    private static int pendingCount;
    private static int tickCount;
    public static boolean[] active = new boolean[2];
    private static boolean[] isVisible = new boolean[2];
    private static boolean[] isLocked = new boolean[2];
    private static byte[] hitCount = new byte[2];
    private static byte[] hitType = new byte[2];
    private static final short[][] frameTable = {{120, 121, 120, 122}, {117, 118, 117, 119}, {111, 112, 111, 113},
            {114, 115, 114, 116}};
    private static byte[] pendingBuild = new byte[2];
    private static boolean[] hasTarget = new boolean[2];
    public static int centerValue;
    private static int[] attackTimer = new int[2];
    private static int[] cursorCounters = new int[2];
    private static int frameCount;
    private static Sprite activeMenu;
    private static int activeIndex;
    private static boolean fadeIn;
    public static Sprite currentEntry;
    public static byte[][] board;
    private static byte[][] tileFlags;
    public static byte attackMode;
    private static int lastFrame;
    private static byte[] cellFlags;
    private static byte armorCount;
    private static byte countB;
    private static byte bowCount;
    public static int currentLevel;
    private static byte[][] cellData;
    public static int redrawFlag;
    private static byte[][] bulletTable;
    private static int levelCount;
    private static boolean[] programActive;
    private static final short[] hudIds;
    private static final byte[] animSeq;
    private static int frameDepth;
    private static byte[] animKind;
    private static byte[] animStep;
    private static short[] animPos;
    private static byte[] animFlags;
    private static int bufferLength;
    private static byte[] buffer;
    private static final byte[] opSizes;
    private static boolean chainFlag;
    private static boolean cancelled;
    private static int exitCode;
    private static boolean[] flagsArray;
    private static byte[] iconKinds;
    private static byte[] iconRows;
    private static byte[] iconDirs;
    private static boolean[] iconFixed;
    public static Sprite[][] labelSets;
    public static byte[] labelKeys;
    public static byte[] labelTypes;
    public static int bonusTimer;
    public static int lastPick;
    private static int pendingMenuId;
    private static int prevPage;
    public static int nextScript;
    private static byte cameraMode;
    private static byte cameraTarget;
    private static int cameraX;
    private static int cameraY;
    private static boolean finalFlag;

	// Records a change for the given level, replacing or cancelling an earlier matching entry.
	private static void recordOpcode(byte kind, int target, byte op, byte arg1, byte arg2) {
		byte[] buf = buffer;
		int end = bufferLength;
		byte type;
		for (int i = 0; i < end; i += 1 + opSizes[type]) {
			byte header = buf[i + 0];
			// The header packs the kind in the top three bits and the level code in the low five,
			// so codes must be 0..31. opSizes[type] must equal the bytes written after the header
			// below, or the walk loses alignment.
			type = (byte) (header >>> 5 & 7);
			byte code = (byte) (header & 0x1F);
			if (code == op) {
				if ((buf[i + 1] & 0xFF) == target
						&& (type == 0 && kind == 1 || type == 1 && kind == 0)) {
					int j = i + 2;
					while (j < end)
						buf[i++] = buf[j++];
					bufferLength -= 2;
					return;
				} else if ((buf[i + 1] & 0xFF) == target && kind == type
						&& kind == 3) {
					// A newer size for the same piece replaces the stored one.
					buf[i + 2] = arg1;
					return;
				} else if (kind == type && kind == 2
						&& buf[i + 2] == arg1 && buf[i + 3] == arg2) {
					// A newer tile for the same cell replaces the stored value, so each cell keeps
					// one entry per level.
					buf[i + 1] = (byte) target;
					return;
				} else if (type == kind && (buf[i + 1] & 0xFF) == target) {
					if (kind == 0 || kind == 1)
						return;
					else if (kind == 2) {
						if (buf[i + 2] == arg1 && buf[i + 3] == arg2)
							return;
					} else if (kind == 3
							&& buf[i + 2] == arg1)
						return;
				}
			}
		}
		// No match was found, so the entry is appended; the buffer needs room for up to four more
		// bytes at bufferLength.
		buf[end++] = (byte) (kind << 5 | op);
		buf[end++] = (byte) target;
		if (kind == 2) {
			buf[end++] = arg1;
			buf[end++] = arg2;
		} else if (kind == 3)
			buf[end++] = arg1;
		bufferLength = end;
	}

	// Replays the recorded changes that belong to the current level.
	private static void applyMarks() {
		int pos = 0;
		while (pos < bufferLength) {
			byte header = buffer[pos++];
			byte type = (byte) (header >>> 5 & 7);
			byte code = (byte) (header & 0x1F);
			// Entries for other levels are skipped by their size, so replaying one level leaves
			// the others stored.
			if (code != currentLevel) {
				pos += opSizes[type];
				continue;
			}
			int target = buffer[pos++] & 0xFF;
			switch (type) {
			case 0:
				bulletTable[target][4] |= 2;
				break;
			case 1:
				bulletTable[target][4] &= ~2;
				break;
			case 2:
				byte col = buffer[pos++];
				byte row = buffer[pos++];
				GameScreen.board[row][col] = (byte) target;
				break;
			case 3:
				setPieceSize(target, buffer[pos++]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pushes a program onto the frame stack; when the stack is full the call is ignored.
	 */
	private static void pushFrame(int kind, byte flags) {
		int depth = frameDepth;
		if (animKind.length == depth)
			return;

		animKind[depth] = (byte) kind;
		animStep[depth] = 0;
		// Program bytes 0 to 6 are a header with the instruction count in byte 6, so execution
		// starts at offset 7.
		animPos[depth] = 7;
		animFlags[depth] = flags;
		frameDepth++;
	}

	/**
	 * Drops finished frames, then runs one instruction of the top frame.
	 */
	private static void popFrames() {
		chainFlag = false;
		if (frameDepth == 0)
			return;
		short pos = animPos[frameDepth - 1];
		int idx = animKind[frameDepth - 1] & 0xFF;
		byte step = animStep[frameDepth - 1];
		// A frame is done once its step reaches the count in byte 6. Only an exact match runs the
		// completion handling; a larger step, such as the 100 set by opcode 28, just pops.
		while (step >= bulletTable[idx][6]) {
			if (step == bulletTable[idx][6]) {
				byte flags;
				// Bit 1 of byte 4 is cleared at the end unless bit 0 is set. Bit 7 forces the
				// clear and records it, so it is replayed for this level.
				if (((flags = bulletTable[idx][4]) & 1) == 0
						|| (flags & ~0x7F) != 0)
					bulletTable[idx][4] &= ~2;

				if ((flags & ~0x7F) != 0)
					recordOpcode((byte) 1, idx, (byte) currentLevel, (byte) 0, (byte) 0);
			}

			frameDepth--;

			if (frameDepth == 0)
				return;

			pos = animPos[frameDepth - 1];
			idx = animKind[frameDepth - 1] & 0xFF;
			step = animStep[frameDepth - 1];
		}

		// When opcode 7 empties the stack, no position is stored.
		short next = executeOp(idx, pos);
		if (frameDepth > 0)
			animPos[frameDepth - 1] = next;
	}

	// Runs one script instruction and returns the offset of the next one.
	private static short executeOp(int idx, short pos) {
		byte[] ops = bulletTable[idx];
		byte opcode;
		switch (opcode = ops[pos++]) {
		case 0:
		case 10:
		case 16:
		case 19:
		case 26:
			// These opcodes only skip their operands; their lengths come from animSeq and must
			// agree with getUnitCost.
			pos += animSeq[opcode];
			break;
		case 1:
			int msgId = bulletTable[idx][pos++] & 0xFF;
			// Big-endian 16-bit operand: 0x01 0x2C gives 300, and 0xFFFF means -1.
			int value = (bulletTable[idx][pos++] & 0xFF) << 8
					| bulletTable[idx][pos++] & 0xFF;
			if (value == 65535)
				value = -1;
			pushMessage(msgId, null, value);
			if (pos < bulletTable[idx].length
					&& bulletTable[idx][pos] == 1)
				chainFlag = true;
			break;
		case 2:
			// The frame flag is the side index 0 or 1 chosen by opcode 15 from bit 0 of byte 5.
			byte slot = animFlags[frameDepth - 1];
			attackTimer[slot] = centerValue;
			redrawFlag = 1;
			break;
		case 3:
			// An operand of 2 gives an exit code of 5.
			byte delay = (byte) (bulletTable[idx][pos++] + 3);
			bulletTable[idx][4] &= ~2;
			cancelled = true;
			exitCode = delay;
			break;
		case 4:
			byte flag = bulletTable[idx][pos++];
			byte index = bulletTable[idx][pos++];
			if (flag == 0) {
				active[index] = false;
			} else {
				active[index] = true;
			}
			actionState = 0;
			break;
		case 5:
			byte kind = bulletTable[idx][pos++];
			byte value4 = bulletTable[idx][pos++];
			byte index2 = bulletTable[idx][pos++];
			actionState = 0;
			if (kind == 5 && value4 == 1) {
				locked = true;
			} else {
				hitCount[index2] = kind;
				hitType[index2] = value4;
				if (kind < 5 && value4 <= 0) {
					cursorType[index2] = kind;

					if (pendingBuild[index2] >= 0
							&& (cellData[6][pendingBuild[index2]] == 0
									|| cellData[6][pendingBuild[index2]] == 4)) {
						cellData[7][pendingBuild[index2]] = 1;
						dirty = true;
						cellData[4][pendingBuild[index2]] = kind;
					}
				} else if (kind == 5) {
					if (value4 == 0) {
						hasTarget[index2] = true;
					}
					redrawFlag = 1;
				} else {
					isLocked[index2] = true;
				}
			}
			break;
		case 6:
			byte col2 = bulletTable[idx][pos++];
			byte row2 = bulletTable[idx][pos++];
			byte flags = bulletTable[idx][pos++];
			byte val = bulletTable[idx][pos++];
			if ((flags & 0x80) != 0) {
				// Masking to the level also clears bit 6, so a recorded change always targets
				// board, which is how applyMarks replays it. The level must still be below 32 to
				// fit the header.
				flags &= 0x3F;
				recordOpcode((byte) 2, val, flags, col2, row2);
			}
			if ((flags & 0x40) == 0)
				board[row2][col2] = val;
			else
				tileFlags[row2][col2] = val;
			queueEvent(col2, row2);
			break;
		case 7:
			frameDepth = 0;
			return 0;
		case 8:
			lastPick = bulletTable[idx][pos++];
			nextScript = currentLevel;
			prevPage = 0;
			pendingMenuId = -1;
			openMenu(32, (byte) 3);
			break;
		case 9:
			byte first = bulletTable[idx][pos++];
			byte second = bulletTable[idx][pos++];
			byte third = bulletTable[idx][pos++];
			byte fourth = bulletTable[idx][pos++];
			spawnUnit(first, second, third, fourth);
			break;
		case 11:
			byte unit = bulletTable[idx][pos++];
			// Bit 7 of the operand marks the change as recorded; the low seven bits carry
			// currentLevel.
			byte flaggedCode = (byte) ((bulletTable[idx][pos++] & 0x80) | currentLevel);
			byte tile = bulletTable[idx][pos++];
			if ((flaggedCode & 0x80) != 0)
				recordOpcode((byte) 3, unit, (byte) (flaggedCode & 0x7F), tile,
						(byte) 0);
			setPieceSize(unit, tile);
			break;
		case 12:
			byte cell = bulletTable[idx][pos++];
			byte old = bulletTable[idx][pos];
			// The cell's current size is swapped into the operand, so running the program again
			// restores the previous size.
			bulletTable[idx][pos] = cellData[2][cell];
			setPieceSize(cell, old);
			queueEvent(bulletTable[idx][0],
					bulletTable[idx][1]);
			if (old > 0)
				programActive[idx] = true;
			else
				programActive[idx] = false;
			// Skips the swapped byte and one more operand byte.
			pos = (short) (pos + 2);
			break;
		case 13:
			int target = bulletTable[idx][pos++] & 0xFF;
			byte flagged = (byte) ((bulletTable[idx][pos++] & 0x80) | currentLevel);
			if ((flagged & 0x80) != 0)
				recordOpcode((byte) 0, target, (byte) (flagged & 0x7F), (byte) 0, (byte) 0);
			bulletTable[target][4] |= 2;
			break;
		case 14:
			int target2 = bulletTable[idx][pos++] & 0xFF;
			byte flagged2 = (byte) ((bulletTable[idx][pos++] & 0x80) | currentLevel);
			if ((flagged2 & 0x80) != 0)
				recordOpcode((byte) 1, target2, (byte) (flagged2 & 0x7F), (byte) 0, (byte) 0);
			bulletTable[target2][4] &= ~2;
			break;
		case 15:
			byte idx2 = bulletTable[idx][pos++];
			// The caller resumes after this instruction; returning 7 sets the new frame's start
			// offset.
			animPos[frameDepth - 1] = pos;
			animStep[frameDepth - 1]++;
			int mode = (bulletTable[idx2][5] & 1) != 0 ? 0 : 1;
			pushFrame(idx2, (byte) mode);
			return 7;
		case 17:
			if (attackMode == 1 && lastFrame >= 0) {
				attackMode = 0;
				openMenu(lastFrame, (byte) 1);
			} else {
				switchMode(33);
			}
			break;
		case 18:
			byte kind2 = bulletTable[idx][pos++];
			byte index3 = bulletTable[idx][pos++];
			// Kind 0 reads no more operands, kind 1 reads three, any other kind reads one.
			flagsArray[index3] = true;
			if (kind2 == 0) {
				flagsArray[index3] = false;
			} else if (kind2 == 1) {
				iconKinds[index3] = bulletTable[idx][pos++];
				iconDirs[index3] = bulletTable[idx][pos++];
				iconRows[index3] = bulletTable[idx][pos++];
				iconFixed[index3] = false;
			} else {
				iconKinds[index3] = bulletTable[idx][pos++];
				iconFixed[index3] = true;
			}
			break;
		case 20:
			byte action = bulletTable[idx][pos++];
			switch (action) {
			case 0:
				lastPick = 8;
				prevPage = 0;
				pendingMenuId = -1;
				openMenu(32, (byte) 3);
				break;
			case 3:
				startScroll(false);
				break;
			case 10:
				startScroll(true);
				break;
			default:
				break;
			}
			break;
		case 21:
			byte toggle = bulletTable[idx][pos++];
			if (toggle == 0)
				finalFlag = false;
			else
				finalFlag = true;
			break;
		case 22:
			byte selected = bulletTable[idx][pos++];
			if (selected < 0)
				setPressed(-1, false);
			else
				setPressed(selected, true);
			break;
		case 23:
			cameraMode = bulletTable[idx][pos++];
			break;
		case 24:
			cameraTarget = bulletTable[idx][pos++];
			cameraX = bulletTable[idx][pos++];
			cameraY = bulletTable[idx][pos++];
			break;
		case 25:
			byte targetFlag = bulletTable[idx][pos++];
			if (targetFlag == 0)
				fadeIn = false;
			else
				fadeIn = true;
			break;
		case 27:
			int msgId2 = bulletTable[idx][pos++] & 0xFF;
			int value2 = (bulletTable[idx][pos++] & 0xFF) << 8
					| bulletTable[idx][pos++] & 0xFF;
			if (value2 == 65535)
				value2 = -1;
			if (value2 >= 0)
				labelSets[bonusTimer] = new Sprite[] { new Sprite(
						Assets.getString(msgId2), Screen.defaultWidth - 16, 2,
						value2),
						new Sprite(Assets.getString(bulletTable[idx][pos++] & 0xFF),
								Screen.defaultWidth - 16, 2),
						new Sprite(Assets.getString(bulletTable[idx][pos++] & 0xFF),
								Screen.defaultWidth - 16, 2) };
			else
				labelSets[bonusTimer] = new Sprite[] { new Sprite(
						Assets.getString(msgId2), Screen.defaultWidth - 16, 2),
						new Sprite(Assets.getString(bulletTable[idx][pos++] & 0xFF),
								Screen.defaultWidth - 16, 2),
						new Sprite(Assets.getString(bulletTable[idx][pos++] & 0xFF),
								Screen.defaultWidth - 16, 2) };
			labelKeys[bonusTimer << 1] = bulletTable[idx][pos++];
			labelKeys[(bonusTimer << 1) + 1] = bulletTable[idx][pos++];
			labelTypes[bonusTimer] = animFlags[frameDepth - 1];
			// Once the last slot is reached, further labels overwrite it.
			if (bonusTimer < labelSets.length - 1)
				bonusTimer++;
			break;
		case 28:
			byte chance = bulletTable[idx][pos++];
			// The shift keeps the value non-negative, so the roll is 0..100. With chance 30 the
			// program continues on 31 of 101 rolls; otherwise step 100 ends it.
			if ((nextRandom() >>> 1) % 101 > chance) {
				animStep[frameDepth - 1] = 100;
				return pos;
			}
			break;
		case 29:
			byte kind3 = bulletTable[idx][pos];
			int code = -1;
			switch (kind3) {
			case 0:
				bowCount++;
				code = 101;
				break;
			case 1:
				countB++;
				code = 81;
				cellFlags[currentLevel] &= ~0x20;
				break;
			case 2:
				cursorCol2 = 1;
				code = 75;
				break;
			case 3:
				cursorRow2 = 1;
				code = 75;
				break;
			case 4:
				cursorDirection = 1;
				code = 75;
				break;
			default:
				break;
			}
			if (code == 75) {
				armorCount++;
				cellFlags[currentLevel] &= ~0x40;
			}

			if (code >= 0)
				pushMessage(code, null, hudIds[kind3]);

			// The kind byte is overwritten with -1, so a later run grants nothing and shows no
			// message.
			bulletTable[idx][pos++] = -1;

			updateTileFlags();

			queueEvent(bulletTable[idx][0],
					bulletTable[idx][1]);
			break;
		case 30:
			int msgId3 = bulletTable[idx][pos++] & 0xFF;
			int high = bulletTable[idx][pos++] & 0xFF;
			activeIndex = high << 8 | bulletTable[idx][pos++] & 0xFF;
			activeMenu = new Sprite(Assets.getString(msgId3), Screen.defaultWidth - 16, 2);
			break;
		case 32:
			byte side = bulletTable[idx][pos++];
			if (side == 0) {
				isVisible[0] = false;
			} else if (side == 1) {
				isVisible[1] = false;
			} else if (side == 2) {
				isVisible[0] = true;
			} else if (side == 3) {
				isVisible[1] = true;
			}
			break;
		default:
			break;
		}
		animStep[frameDepth - 1]++;
		return pos;
	}

	/**
	 * Reads a count byte followed by that many programs into bulletTable and returns the offset
	 * after the last one.
	 */
	private static int loadPrograms(byte[] data, int pos) {
		int count = data[pos++] & 0xFF;
		levelCount = count;
		bulletTable = new byte[count][];
		programActive = new boolean[count];
		int len;
		int prog = 0;
		while (prog < count) {
			len = 6;
			len++;
			// Each instruction takes one opcode byte plus getUnitCost operand bytes. Two
			// instructions costing 3 and 1 give 7 + 4 + 2 = 13 bytes.
			byte steps = data[pos + 6];
			int j = 0;
			while (j < steps) {
				len += getUnitCost(data, pos + len) + 1;
				j++;
			}

			bulletTable[prog] = new byte[len];
			j = 0;
			while (j < len) {
				bulletTable[prog][j] = data[pos + j];
				j++;
			}

			programActive[prog] = false;
			// Programs starting with opcode 12 get the same active state that opcode 12 sets, so
			// cellData must be loaded first.
			if (bulletTable[prog][7] == 12) {
				byte flags;
				if ((flags = cellData[2][bulletTable[prog][8]]) > 0) {
					programActive[prog] = true;
				} else {
					programActive[prog] = false;
				}
			}

			pos += len;
			prog++;
		}

		return pos;
	}
}
