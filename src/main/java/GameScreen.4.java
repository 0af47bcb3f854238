import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
	public static byte mode = 0;
	public static int actionState = 0;
	private static boolean paused;
	private static boolean dirty = false;
	private static int[] viewOffset = new int[4];
	private static boolean attackEnded = false;
	public static boolean hasSavedGame = false;
	public static int currentPlayer = 0;
	private static boolean animating = false;
	private static int[] baseX = new int[2];
	private static int[] baseY = new int[2];
	private static int[] slotExtras = new int[2];
	private static int[] slotStates = new int[2];
	private static byte[] cursorCol = new byte[2];
	private static byte[] cursorRow = new byte[2];
	private static int[] slotCharges = new int[2];
	private static int[] slotHeight = new int[2];
	private static int[] accelX = new int[2];
	private static int[] accelY = new int[2];
	private static byte[] cursorType = new byte[2];
	private static boolean[] cursorSet = new boolean[2];
	private static boolean[] cursorHeld = new boolean[2];
	private static byte[] cursorTimer = new byte[2];
	private static int pendingCount;
	private static int tickCount;
	private static boolean needsRedraw2;
	public static boolean[] active = new boolean[2];
	private static boolean[] isVisible = new boolean[2];
	private static boolean[] isLocked = new boolean[2];
	private static byte[] hitCount = new byte[2];
	private static byte[] hitType = new byte[2];
	private static final short[][] frameTableB = new short[][] {new short[] {104, 105, 104, 106}, new short[] {98, 99, 98, 100}, new short[] {95, 96, 95, 97}, new short[] {101, 102, 101, 103}};
	private static byte[] pendingBuild = new byte[2];
	private static byte[] nextTileIndex = new byte[2];
	private static int[] attackTimer = new int[2];
	private static int[] cursorCounters = new int[2];
	private static byte bestRank;
	private static final byte[] cheatCode;
	public static boolean lightOn;
	private static boolean fadeIn;
	private static byte cameraLock;
	private static final short[] digitGlyphs;
	private static final short[] healthIcons;
	private static final int[] defaultSlots;
	private static final int[] itemBonuses;
	private static final byte[] defaultIndices;
	private static final int[] alternateSlots;
	private static final byte[] altRowCodes;
	public static int[] cursorIndex;
	public static int[] mapTileOffsets;
	public static int[] atkValues;
	public static byte[] defValues;
	private static int selected;
	private static int[] cursorSlots;
	private static final int[] labelY;
	private static int focusIndex;
	public static byte activeSide;
	private static Sprite cursorSprite;
	public static Sprite currentEntry;
	public static Sprite headerLabel;
	public static Sprite[] entryList;
	public static Sprite[] itemPool;
	public static int loadedCount;
	public static byte[][] board;
	private static byte mapWidth;
	private static byte mapHeight;
	private static byte autoPlay;
	public static byte attackMode;
	private static int lastFrame;
	private static byte[] cellFlags;
	private static int[] cellDistances;
	private static int[] cellOffsets;
	private static byte armorCount;
	private static byte countB;
	private static byte bowCount;
	public static int currentLevel;
	private static byte[] markerX;
	private static byte[] markerY;
	private static int markerCount;
	public static Graphics screenGraphics;
	private static int unitCount;
	private static byte[] unitState;
	private static byte[] entryTags;
	private static int[] unitX;
	private static int[] unitY;
	private static int[] entryRanges;
	private static int[] entryPrices;
	private static byte[] entryFlagsA;
	private static byte[] entryFlagsB;
	private static int extraCount;
	private static byte[][] cellData;
	private static int bossPhase;
	private static final short[] cursorFrames;
	private static boolean frozen;
	private static boolean frozen2;
	private static int activeOption;
	private static int[] cellLeft;
	private static int[] cellTop;
	private static boolean progressFlag;
	private static byte[][] bulletTable;
	private static int levelCount;
	private static boolean[] progressFlags;
	private static int frameDepth;
	private static byte[] animKind;
	private static byte[] animStep;
	private static short[] animPos;
	private static byte[] animFlags;
	private static int bufferLength;
	private static byte[] buffer;
	public static Sprite[][] labelSets;
	public static byte[] labelKeys;
	public static byte[] labelTypes;
	public static int bonusTimer;
	public static Sprite[][] rightGrid;
	public static boolean exitFlag;
	private static byte pendingAction;
	public static int coins;
	public static int nextScript;
	public static int replayState;
	public static int replayFlag;
	private static byte cameraTarget;
	private static boolean cameraFree;
	private static int cameraPosX;
	private static int cameraPosY;
	private static boolean[] bonusStates;
	private static boolean finalFlag;

	// Serializes the current game state and stores it under the record "W".
	public static final void saveGame() {
		// The field order and widths below are the record layout. A reader must consume them in
		// the same order. Everything written must fit in these 1792 bytes, or the array store
		// throws before anything is saved.
		byte[] saveDatas = new byte[1792];
		int d = 0;
		saveDatas[d++] = (byte) currentLevel;

		for (int i = 0; i < 2; ++i) {
			saveDatas[d++] = cursorCol[i];
			saveDatas[d++] = cursorRow[i];
			// Casting to byte keeps only the low 8 bits, so values outside -128..127 wrap. For
			// example, 300 is stored as 44.
			saveDatas[d++] = (byte) slotCharges[i];
			saveDatas[d++] = (byte) slotHeight[i];
			saveDatas[d++] = (byte) accelX[i];
			saveDatas[d++] = (byte) accelY[i];
			saveDatas[d++] = (byte) attackTimer[i];
			saveDatas[d++] = pendingBuild[i];
			saveDatas[d++] = nextTileIndex[i];
			saveDatas[d++] = cursorType[i];
			saveDatas[d++] = hitType[i];
			saveDatas[d++] = hitCount[i];
			saveDatas[d++] = cursorTimer[i];
			d = writeInt(saveDatas, d, baseX[i]);
			d = writeInt(saveDatas, d, baseY[i]);
			d = writeInt(saveDatas, d, slotExtras[i]);
			d = writeInt(saveDatas, d, slotStates[i]);
			if (isVisible[i]) saveDatas[d++] = 1; else saveDatas[d++] = 0;
			if (cursorSet[i]) saveDatas[d++] = 1; else saveDatas[d++] = 0;
			if (isLocked[i]) saveDatas[d++] = 1; else saveDatas[d++] = 0;
			if (active[i]) saveDatas[d++] = 1; else saveDatas[d++] = 0;
		}

		d = writeInt(saveDatas, d, pendingCount);
		d = writeInt(saveDatas, d, coins);
		d = writeInt(saveDatas, d, tickCount);
		saveDatas[d++] = (byte) currentPlayer;
		saveDatas[d++] = cameraTarget;
		if (fadeIn) saveDatas[d++] = 1; else saveDatas[d++] = 0;
		saveDatas[d++] = cameraLock;
		saveDatas[d++] = (cameraFree ? (byte) 1 : (byte) 0);
		if (frozen) saveDatas[d++] = 1; else saveDatas[d++] = 0;
		if (frozen2) saveDatas[d++] = 1; else saveDatas[d++] = 0;
		if (progressFlag) saveDatas[d++] = 1; else saveDatas[d++] = 0;
		if (attackEnded) saveDatas[d++] = 1; else saveDatas[d++] = 0;

		for (int i = 0; i < cellLeft.length; ++i) {
			d = writeInt(saveDatas, d, cellLeft[i]);
		}

		for (int i = 0; i < cellTop.length; ++i) {
			d = writeInt(saveDatas, d, cellTop[i]);
		}

		d = writeInt(saveDatas, d, activeOption);
		d = writeInt(saveDatas, d, cameraPosX);
		d = writeInt(saveDatas, d, cameraPosY);

		for (int i = 0; i < progressFlags.length; ++i) {
			if (progressFlags[i]) saveDatas[d++] = 1; else saveDatas[d++] = 0;
		}

		for (int i = 0; i < levelCount; ++i) {
			saveDatas[d++] = bulletTable[i][4];
		}

		// Each entry adds a type-dependent number of extra bytes. Types 10 and 26 add byte 10,
		// type 12 adds byte 9, type 16 adds bytes 10 and 11, and other types add nothing. This
		// makes the record length depend on the content.
		for (int i = 0; i < levelCount; ++i) {
			byte type = bulletTable[i][7];
			if (type == 10 || type == 26) {
				saveDatas[d++] = bulletTable[i][10];
			} else if (type == 12) {
				saveDatas[d++] = bulletTable[i][9];
			} else if (type == 16) {
				saveDatas[d++] = bulletTable[i][10];
				saveDatas[d++] = bulletTable[i][11];
			}
		}

		d = writeInt(saveDatas, d, frameDepth);

		for (int i = 0; i < animKind.length; ++i) {
			saveDatas[d++] = animKind[i];
			saveDatas[d++] = animStep[i];
			saveDatas[d++] = animFlags[i];
			// The short is stored high byte first: 0x1234 becomes 0x12 then 0x34.
			saveDatas[d++] = (byte) (animPos[i] >> 8 & 255);
			saveDatas[d++] = (byte) (animPos[i] & 255);
		}

		// The outer loop is the column index, so each of the bossPhase columns contributes its 8
		// bytes in a row.
		for (int i = 0; i < bossPhase; ++i) {
			for (int j = 0; j < 8; ++j) {
				saveDatas[d++] = cellData[j][i];
			}
		}

		for (int i = 0; i < markerCount; ++i) {
			saveDatas[d++] = markerX[i];
			saveDatas[d++] = markerY[i];
		}

		for (int i = 0; i < unitCount; ++i) {
			saveDatas[d++] = unitState[i];
			saveDatas[d++] = entryTags[i];
			saveDatas[d++] = entryFlagsA[i];
			saveDatas[d++] = entryFlagsB[i];
			d = writeInt(saveDatas, d, unitX[i]);
			d = writeInt(saveDatas, d, unitY[i]);
			d = writeInt(saveDatas, d, entryRanges[i]);
			d = writeInt(saveDatas, d, entryPrices[i]);
		}

		d = writeInt(saveDatas, d, extraCount);
		if (finalFlag) saveDatas[d++] = 1; else saveDatas[d++] = 0;

		for (int i = 0; i < bonusStates.length; ++i) {
			if (bonusStates[i]) saveDatas[d++] = 1; else saveDatas[d++] = 0;
		}

		// Only lengths up to 65535 fit in these two bytes.
		saveDatas[d++] = (byte) (bufferLength >> 8 & 255);
		saveDatas[d++] = (byte) (bufferLength & 255);

		for (int i = 0; i < bufferLength; ++i) {
			saveDatas[d++] = buffer[i];
		}

		for (int i = 0; i < mapHeight; ++i) {
			for (int j = 0; j < mapWidth; ++j) {
				saveDatas[d++] = board[i][j];
			}
		}

		for (int i = 0; i < labelKeys.length; ++i) {
			saveDatas[d++] = labelKeys[i];
		}

		for (int i = 0; i < labelTypes.length; ++i) {
			saveDatas[d++] = labelTypes[i];
		}

		d = writeInt(saveDatas, d, bonusTimer);
		saveDatas[d++] = (exitFlag ? (byte) 1 : (byte) 0);
		// d is not advanced because this is the last field. Bytes after it stay 0.
		saveDatas[d] = pendingAction;

		// Only row references are copied, so rightGrid shares the inner arrays with labelSets.
		// rightGrid must be at least as long as labelSets.
		for (int i = 0; i < labelSets.length; ++i) {
			rightGrid[i] = labelSets[i];
		}

		try {
			// Any failure to store is dropped, and the in-memory state is left as it was.
			RecordStore2.save(saveDatas, "W");
		} catch (Exception exception) {}
	}

	// Big-endian 32-bit write; returns the offset after the value.
	private static int writeInt(byte[] data, int offset, int value) {
		// Example: 0x01020304 is written as 01 02 03 04, and the return value is offset + 4.
		data[offset++] = (byte) (value >> 24 & 255);
		data[offset++] = (byte) (value >> 16 & 255);
		data[offset++] = (byte) (value >> 8 & 255);
		data[offset++] = (byte) (value & 255);
		return offset;
	}

	private static int readInt(byte[] data, int offset) {
		// Each byte is masked with & 255 to undo sign extension. For example, FF FF FF FE reads
		// back as -2.
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255);
	}

	private static void tickSlot(int tick) {
		if (focusIndex < 0) {
			return;
		}

		lightOn = false;
		byte[] order = defaultIndices;
		if (activeSide == 1) {
			order = altRowCodes;
		}

		// defValues[activeSide] is a small state machine. 0 reads input, 1 counts down an unlock,
		// and 2 scrolls toward atkValues. Motion is tick scaled by selected.
		switch (defValues[activeSide]) {
			case 0:
				int cursorMove = 0;
				if ((actionState & 1) != 0) {
					// While an entry sprite exists and the cursor is on row 0, pressing up first
					// scrolls loadedCount back down to 0 before the cursor may move.
					if (currentEntry != null && cursorIndex[activeSide] == 0 && loadedCount > 0) {
						loadedCount -= tick * selected;
						if (loadedCount < 0) {
							loadedCount = 0;
						}
					} else {
						--cursorIndex[activeSide];
						if (cursorIndex[activeSide] < 0) {
							cursorIndex[activeSide] = 0;
						} else {
							cursorMove = 1;
						}
					}
				} else if ((actionState & 2) != 0) {
					// Shifts bind looser than addition, so the limit is (height + 2) << 8: a
					// 30-pixel entry gives 32 << 8 = 8192, the entry plus a two-pixel gap in 8.8
					// fixed point.
					if (currentEntry != null && loadedCount < currentEntry.height + 2 << 8) {
						loadedCount += tick * selected;
						if (loadedCount > currentEntry.height + 2 << 8) {
							loadedCount = currentEntry.height + 2 << 8;
						}
					} else {
						++cursorIndex[activeSide];
						if (cursorIndex[activeSide] >= order.length) {
							cursorIndex[activeSide] = order.length - 1;
						} else {
							cursorMove = 1;
						}
					}
				} else if ((actionState & 16) != 0) {
					if (activeSide == 1 && attackMode == 1 || activeSide == 1 && nextScript >= 0) {
						pushMessage(28, null, -1);
					} else if ((cellFlags[order[cursorIndex[activeSide]]] & 128) != 0 && (activeSide == 0 || attackMode == 0)) {
						lastFrame = -1;
						lightOn = true;
						if (activeSide == 1) {
							hasSavedGame = true;
						} else {
							hasSavedGame = false;
						}

						pushFrame(order[cursorIndex[activeSide]], (byte) 1);
					}

					// Only the fire bit needs clearing; clearing the whole state means one press
					// selects once.
					actionState = 0;
				}

				if (cursorMove == 1) {
					// The target scroll position is row times row height in 8.8 fixed point: row 3
					// with focusIndex 20 gives 60 << 8 = 15360. State 2 then slides mapTileOffsets
					// toward it.
					atkValues[activeSide] = cursorIndex[activeSide] * focusIndex << 8;
					defValues[activeSide] = 2;
				}
				break;
			case 1:
				// The countdown is dropped if the offset runs past the list or the cell is already
				// unlocked.
				if (cellOffsets[activeSide] >= order.length || (cellFlags[order[cellOffsets[activeSide]]] & 128) != 0) {
					defValues[activeSide] = 0;
					return;
				}

				atkValues[activeSide] = cellOffsets[activeSide] * focusIndex << 8;
				cursorSlots[activeSide] += tick;
				// After 3000 accumulated tick units, the cell is unlocked. OR-ing with -128 sets
				// bit 7. The cursor then jumps to the cell and progress is stored.
				if (cursorSlots[activeSide] >= 3000) {
					cellFlags[order[cellOffsets[activeSide]]] |= -128;
					defValues[activeSide] = 2;
					cursorIndex[activeSide] = cellOffsets[activeSide];
					saveProgress();
				}
				break;
			case 2:
				int dir = 1;
				if (atkValues[activeSide] < mapTileOffsets[activeSide]) {
					dir = -1;
				}

				mapTileOffsets[activeSide] += dir * tick * selected;
				// The position is snapped to the exact target so that a large step never
				// overshoots, then the state returns to idle.
				if (dir > 0 && mapTileOffsets[activeSide] >= atkValues[activeSide] || dir < 0 && mapTileOffsets[activeSide] <= atkValues[activeSide]) {
					defValues[activeSide] = 0;
					mapTileOffsets[activeSide] = atkValues[activeSide];
				}
		}
	}

	// region Drawing

	private static void drawItemList(Graphics g) {
		int[] slotOrder = defaultSlots;
		byte[] ammoType = defaultIndices;
		Sprite[] sprites = entryList;
		if (activeSide == 1) {
			slotOrder = alternateSlots;
			ammoType = altRowCodes;
			sprites = itemPool;
		}

		g.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
		drawPanelAt(g, Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, 0, 0);
		if (activeSide == 1 && bonusTimer > 0) {
			return;
		} else {
			g.getFont();
			g.setColor(16777215);
			// focusIndex becomes the tallest row sprite and is used as the uniform row height.
			// Sprites are built lazily the first time they are shown.
			focusIndex = 0;

			for (int i = 0; i < sprites.length; ++i) {
				if (sprites[i] == null) {
					if (activeSide == 1) {
						sprites[i] = new Sprite(Assets.load(slotOrder[i]), 92, 2);
					} else {
						sprites[i] = new Sprite(Assets.load(slotOrder[i]), 70, 2);
					}
				}

				if (focusIndex < sprites[i].height) {
					focusIndex = sprites[i].height;
				}
			}

			if (headerLabel != null) {
				headerLabel.draw(g, 8, 0);
			}

			int sideX = (Screen.defaultWidth - 100) >> 1;
			int cursorY = mapTileOffsets[activeSide] >> 8;
			int listTop = 0;
			if (headerLabel != null) {
				listTop += headerLabel.height + 6;
			}

			int listHeight = labelY[activeSide] - listTop;
			if (activeSide == 1 && currentEntry == null) {
				currentEntry = new Sprite(Assets.load(30), Screen.defaultWidth - 16, 2);
			}

			int arrowRow = 0;
			boolean lowerArrow = false;
			int yAdj = 0;
			int listExtent = slotOrder.length * focusIndex;
			if (activeSide == 0) {
				if (listExtent > listHeight) {
					// This centers the cursor row, clamped to 0..listExtent - listHeight. For
					// example, with a list height of 100, 10 rows of 20, and cursorY 120, the
					// result is 120 - 50 + 10 = 80.
					yAdj = cursorY - (listHeight >> 1) + (focusIndex >> 1);
					if (yAdj < 0) {
						yAdj = 0;
					} else if (yAdj >= listExtent - listHeight) {
						yAdj = listExtent - listHeight;
					}
				}
			} else {
				g.setClip(0, listTop, Screen.defaultWidth, listHeight);
				currentEntry.draw(g, 8, listTop - (loadedCount >> 8));
				// This value stays negative while the entry text is still partly shown. It reaches
				// 0 once loadedCount hits its limit, and only then does the list itself scroll.
				yAdj = (loadedCount >> 8) - (currentEntry.height + 2);
				if (yAdj == 0 && listExtent > listHeight) {
					yAdj = cursorY - (listHeight >> 1) + (focusIndex >> 1);
					if (yAdj < 0) {
						yAdj = 0;
					} else if (yAdj >= listExtent - listHeight) {
						yAdj = listExtent - listHeight;
					}
				}

				if (loadedCount > 0) {
					arrowRow = 1;
				}
			}

			int highlightY = listTop + cursorY - yAdj;
			g.setColor(3149840);
			g.fillRect(sideX, highlightY, 100, focusIndex);
			drawOverlay(sideX - 4 - 6, highlightY + (focusIndex >> 1) + 4 - 6, cursorFrames, 100, 1, g, true);
			drawOverlay(sideX + 100 + 6 - 6, highlightY + (focusIndex >> 1) + 4 - 6, cursorFrames, 100, 123, g, true);
			int ty = -yAdj;
			if (activeSide == 0 && ty < 0) {
				arrowRow = 1;
			}

			for (int row = 0; row < slotOrder.length; ++row) {
				// Rows lying wholly above or below the visible band are skipped.
				if (ty >= -focusIndex && ty <= listHeight) {
					int rowY = listTop + ty;
					g.setClip(sideX, listTop, 100, listHeight);

					// first pass draws the row dimmed, second pass redraws it bright inside the highlight
					for (int pass = 0; pass < 2; ++pass) {
						if (pass == 0) {
							g.setColor(10526880);
							g.setClip(sideX, listTop, 100, listHeight);
						} else {
							// The bright pass is clipped to the highlight band, shortened where
							// the band runs past the list bottom. This way only the selected row's
							// overlap is redrawn white.
							if (rowY < highlightY - focusIndex || rowY > highlightY + focusIndex) {
								continue;
							}

							g.setColor(16777215);
							if (highlightY + focusIndex > listTop + listHeight) {
								g.setClip(sideX, highlightY, 100, listTop + listHeight - highlightY);
							} else {
								g.setClip(sideX, highlightY, 100, focusIndex);
							}
						}

						if ((cellFlags[ammoType[row]] & 128) != 0) {
							sprites[row].draw(g, sideX + 4, rowY);
						} else if (defValues[activeSide] == 1 && cellOffsets[activeSide] == row) {
							// During an unlock countdown the row blinks, shown for 400 of every
							// 600 units.
							if (cursorSlots[activeSide] % 600 > 200) { // highlight pulse
								sprites[row].draw(g, sideX + 4, rowY);
							}
						} else {
							cursorSprite.draw(g, sideX + 4, rowY);
						}
					}

					int count = -1;
					// Flag 32 wins over flag 64 when both are set.
					if ((cellFlags[ammoType[row]] & 32) != 0) {
						count = 178;
					} else if ((cellFlags[ammoType[row]] & 64) != 0) {
						count = 180;
					}

					g.setClip(sideX, listTop, 100, listHeight);
					if (count >= 0) {
						drawSpriteCentered(sideX + 100 - 8 - 7, rowY + (focusIndex >> 1), count, g);
					}

					// A score icon is shown only on side 0, for unlocked rows with a non-negative
					// bonus and a recorded distance below 100000.
					if (activeSide == 0 && itemBonuses[row] >= 0 && cellDistances[ammoType[row]] < 100000 && (cellFlags[ammoType[row]] & 128) != 0) {
						int score = getTileScore(row);
						drawSpriteCentered(sideX + 100 - 4, rowY + (focusIndex >> 1), healthIcons[score], g);
					}
				}

				ty += focusIndex;
			}

			if (ty > listHeight) {
				lowerArrow = true;
			}

			g.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
			if (arrowRow == 1) {
				drawSpriteCentered(Screen.defaultWidth >> 1, listTop - 3, 141, g);
			}

			if (lowerArrow) {
				drawSpriteCentered(Screen.defaultWidth >> 1, listTop + listHeight + 2, 142, g);
			}
		}
	}

	// Draws an icon followed by "value/max", centered on cx.
	private static void drawCounters(int cx, int cy, int iconId, int value, int max, Graphics g) {
		int digitW = Assets.getWidth(153, 2);
		// The base count of 3 covers one digit for each number plus the slash. Each number above 9
		// adds a digit. drawDigit covers only 0..99.
		int digits = 3;
		if (value > 9) {
			++digits;
		}

		if (max > 9) {
			++digits;
		}

		int numWidth = digitW * digits;
		int iconW = Assets.getWidth(iconId, 2);
		int total = numWidth + iconW;
		// The extra pixel is the gap left between the icon and the digits.
		total++;
		int iconCx = cx - (total >> 1) + (iconW >> 1);
		drawSpriteCentered(iconCx, cy, iconId, g);
		int x = iconCx + (iconW + 1);
		x = drawDigit(x, cy, value, g);
		drawSpriteCentered(x, cy, 154, g);
		drawDigit(x + digitW, cy, max, g);
	}

	private static int drawDigit(int x, int y, int value, Graphics g) {
		int digitW = Assets.getWidth(153, 2);
		if (value > 9) {
			int tens = value / 10;
			drawSpriteCentered(x, y, digitGlyphs[tens], g);
			x += digitW;
			value %= 10;
		}

		// For 42, 4 is drawn at x and 2 at x + digitW, and the return value is x + 2 * digitW.
		drawSpriteCentered(x, y, digitGlyphs[value], g);
		x += digitW;
		return x;
	}

	private static void drawBackdrop() {
		Graphics g = screenGraphics;
		g.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
		g.setColor(0);
		g.fillRect(0, 0, Screen.defaultWidth, Screen.defaultHeight);
		// The header is built once for whichever side is active at that moment.
		if (headerLabel == null) {
			if (activeSide == 0) {
				headerLabel = new Sprite(Assets.load(0), Screen.defaultWidth - 16, 2);
			} else {
				headerLabel = new Sprite(Assets.load(14), Screen.defaultWidth - 16, 2);
			}
		}

		int listTop = headerLabel.height + 6;
		int listHeight = labelY[activeSide] - listTop;
		g.setColor(1179648);
		g.fillRect(Screen.defaultWidth - 100 >> 1, listTop, 100, listHeight);
		if (activeSide == 0) {
			int y = Screen.defaultHeight - 8;
			drawCounters(Screen.defaultWidth * 1 / 6, y - 12, 178, countB, 4, g);
			drawCounters(Screen.defaultWidth * 3 / 6, y - 12, 179, bowCount, 20, g);
			drawCounters(Screen.defaultWidth * 5 / 6, y - 12, 180, armorCount, 3, g);
		}

	}

	// endregion

	// region Input

	private static void handleKey2(int key) {
		switch (key) {
			case 1:
			case 12:
				actionState |= 1;
				break;
			case 2:
			case 18:
				actionState |= 2;
				break;
			case 5:
			case 7:
			case 15:
				// Fire is ignored while cheat progress stands at 3, 4 or 7.
				if (bestRank != 3 && bestRank != 4 && bestRank != 7) {
					actionState |= 16;
				}
				break;
			case 6:
				// An unlock countdown in progress is completed at once before leaving.
				if (defValues[activeSide] == 1) {
					cellFlags[defaultIndices[cellOffsets[activeSide]]] |= -128;
					saveProgress();
				}

				lockInput();
				lightOn = true;
				RecordStore2.post(11, null);
		}

		// entering the full key sequence in cheatCode unlocks every entry
		if (cheatCode[bestRank] == key) {
			bestRank++;
			if (bestRank == cheatCode.length) {
				for (int i = 0; i < cellFlags.length; ++i) {
					cellFlags[i] |= -128;
				}

				bestRank = 0;
			}
		} else {
			bestRank = 0;
		}

	}

	private static void endRound(int battleMode) {
		if (autoPlay == 1) {
			pushMessage(134, null, -1);
		} else if (autoPlay == 0) {
			pushMessage(73, null, -1);
		} else {
			resetSide();
		}

		pendingAction = 1;
		activeOption = battleMode;
		// cellDistances keeps the smallest pendingCount seen for the level.
		if (cellDistances[currentLevel] > pendingCount) {
			cellDistances[currentLevel] = pendingCount;
		}

		if (autoPlay != 2 && AppController.soundEnabled) {
			replayState = 19;
			replayFlag = 1;
			RecordStore2.post(9, null);
		}

		// The saved-game flag is cleared before progress is stored.
		hasSavedGame = false;
		saveProgress();
	}

	private static void resetSide() {
		if (activeSide == 0) {
			// Side 0 starts an unlock countdown on the row after the cursor. tickSlot abandons it
			// if that row is past the end.
			cellOffsets[activeSide] = cursorIndex[0] + 1;
			defValues[activeSide] = 1;
			cursorSlots[activeSide] = 0;
		} else {
			defValues[activeSide] = 0;
		}

		active[0] = false;
		active[1] = false;
		startScroll(false);
	}

	// endregion
}
