import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Screen {
    public static byte mode = 0;
    public static byte defaultMode = 0;
    public static int actionState = 0;
    /**
     * The bottom 20 pixels are kept out of the map view.
     */
    private static int viewHeight = Screen.defaultHeight - 20;
    private static boolean paused;
    private static boolean dirty = false;
    private static int[] viewOffset = new int[4];
    private static boolean needsRedraw;
    /** While set, paint() returns before drawing anything. */
    private static boolean firstFrame = true;
    private static boolean attackEnded = false;
    public static boolean hasSavedGame = false;
    public static int currentPlayer = 0;
    private static byte cursorRow2 = 0;
    private static byte cursorCol2 = 0;
    private static byte cursorDirection = 0;
    private static boolean animating = false;
    private static byte defaultDirection = 0;
    private static byte[] slotKind = new byte[2];
    private static byte[] slotFlags = new byte[2];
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
    private static int[] animTimer = new int[2];
    private static byte[] cursorTimer = new byte[2];
    private static int pendingCount;
    private static int tickCount;
    private static boolean needsRedraw2;
    public static boolean[] active = new boolean[2];
    private static boolean[] isVisible = new boolean[2];
    private static boolean[] isLocked = new boolean[2];
    private static byte[] hitCount = new byte[2];
    private static byte[] hitType = new byte[2];
    /**
     * In each row the first and third frames are the same, so the cycle runs A, B, A, C. Rows are
     * selected by cursorType - 1.
     */
    private static final short[][] frameTableA = {{59, 60, 59, 61}, {56, 57, 56, 58}, {50, 51, 50, 52}, {53, 54, 53, 55}};
    private static final short[][] frameTableB = {{104, 105, 104, 106}, {98, 99, 98, 100}, {95, 96, 95, 97},
            {101, 102, 101, 103}};
    private static final short[][] frameTableC = {{120, 121, 120, 122}, {117, 118, 117, 119}, {111, 112, 111, 113},
            {114, 115, 114, 116}};
    private static byte[] pendingBuild = new byte[2];
    private static byte[] nextTileIndex = new byte[2];
    private static int[] slotCounts = new int[2];
    private static int[] slotOffsets = new int[2];
    private static int[] healthBars = new int[2];
    private static short[] iconIndex = {67, 65, 66, -1};
    private static int[] cooldown = {-1, -1};
    private static short[] animTableA = {50, 53, 59, 56, 62, 63};
    private static short[] animTableB = {107, 107, 107, 107};
    private static short[] animTableC = {-1};
    private static short[] animTableD = {-1};
    private static short[] animTableE = {-1, 108, 109, -1};
    private static boolean gameOver;
    public static int difficulty;
    public static boolean lightOn;
    private static Sprite activeMenu;
    private static int activeIndex;
    private static boolean fadeIn;
    private static int animTime;
    /** step multiplier for animTime */
    private static int blinkTimer2;
    private static byte cameraLock;
    public static byte[][] board;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte[] cellFlags;
    private static int[] cellDistances;
    private static byte armorCount;
    private static byte countB;
    private static byte bowCount;
    public static int currentLevel;
    private static byte[] tileFlags2;
    private static byte[] markerX;
    private static byte[] markerY;
    private static int markerCount;
    public static byte difficulty2;
    public static Graphics screenGraphics;
    private static boolean busy;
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
    private static final byte[][] directionTable;
    private static byte[][] cellData;
    private static byte[][][] animTable;
    private static int bossPhase;
    private static byte attackCount;
    public static int redrawFlag;
    private static int bottomLimit;
    private static boolean frozen;
    private static boolean frozen2;
    private static int activeOption;
    private static int[] cellLeft;
    private static int[] cellTop;
    private static boolean restoredFlag;
    private static byte[][] bulletTable;
    private static int levelCount;
    private static boolean[] switchStates;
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
    private static byte cameraTarget;
    private static boolean cameraFree;
    private static int cameraPosX;
    private static int cameraPosY;
    private static boolean[] bonusStates;
    private static boolean finalFlag;
    private static final byte[][][] overlaySprites;

    private static void tickAnimation(int unit) {
        // Maps hitCount to an action state, and hitType counts the remaining ticks. A hitType of n
        // keeps the state for n calls, and the next call unlocks the unit and resets actionState
        // to 0.
        if (hitCount[unit] == 3) {
            actionState = 4;
        } else if (hitCount[unit] == 1) {
            actionState = 8;
        } else if (hitCount[unit] == 4) {
            actionState = 1;
        } else {
            actionState = 2;
        }
        hitType[unit]--;
        if (hitType[unit] < 0) {
            isLocked[unit] = false;
            actionState = 0;
        }
    }

    /**
     * Draws a sprite centered on the given point.
     *
     * @param x        X of the center on screen
     * @param y        Y of the center on screen
     * @param sprite   Sprite ID
     * @param graphics Graphics Context
     */
    private static void drawSpriteCentered(int x, int y, int sprite, Graphics graphics) {
        short[] frame = Assets.spriteFrames[sprite];
        // The sprite moves left and up by half of frame entries 2 and 3, then by the offsets in
        // entries 4 and 5. An entry 2 of 16 moves it 8 pixels left.
        Assets.drawSprite(x - (frame[2] >> 1) + frame[4], y - (frame[3] >> 1) + frame[5], sprite, graphics);
    }

    public final void paint(Graphics graphics) {
        if (mode == 0)
            return;
        if (busy)
            return;
        // initial render while screenGraphics is not set
        if (screenGraphics == null && mode != 3) {
            // drawGrid is expected to set screenGraphics. Modes 4 and 5 use the full screen, and
            // the others use only the map height above the status strip.
            if (mode == 5 || mode == 4) {
                drawGrid(Screen.defaultWidth, Screen.defaultHeight, mapWidth, mapHeight, 1, 1);
            } else {
                drawGrid(Screen.defaultWidth - 0, viewHeight - 0, mapWidth, mapHeight, 1, 1);
            }
            // If drawGrid did not provide a buffer, nothing can be rendered this frame.
            if (screenGraphics == null)
                return;
            renderFrame();
        }
        if (firstFrame)
            return;
        if (attackEnded) {
            graphics.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.defaultWidth, Screen.defaultHeight);
        } else {
            switch (mode) {
                case 1: {
                    drawMap(graphics);
                    break;
                }
                case 3: {
                    clearScreen(graphics);
                    break;
                }
                case 4: {
                    drawItemList(graphics);
                    break;
                }
            }
        }
        if (mode == 3)
            clearScreen(graphics);
        if (mode != 3)
            drawTransition(graphics);
        if (mode == 1) {
            graphics.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
            if (activeIndex > 0 && activeMenu != null) {
                // The subtraction binds before the shift, so this centres the menu on the screen.
                int left = Screen.defaultWidth - activeMenu.width >> 1;
                int top = Screen.defaultHeight - activeMenu.height >> 1;
                graphics.setColor(0);
                // black outline around the text
                for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                        // The diagonals and the centre are skipped, so the outline is drawn at
                        // only the four orthogonal one-pixel offsets.
                        if (dx == dy || -dx == dy)
                            continue;
                        if (dx != 0 || dy != 0) {
                            activeMenu.draw(graphics, left + dx, top + dy);
                        }
                    }
                }
                graphics.setColor(16777215);
                activeMenu.draw(graphics, left, top);
            }
        }
        if (mode == 1 && finalFlag) {
            graphics.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
            // The order builds the overlay in layers: boxes first, then the first outline set,
            // then the labels, then the second outline set on top.
            fillBoxes(Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, overlaySprites[0], graphics);
            drawOutlines(Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, overlaySprites[0], graphics);
            drawLabels(Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, overlaySprites[2], overlaySprites[3], graphics);
            drawOutlines(Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, overlaySprites[1], graphics);
        }
        if (exitFlag) {
            drawMenuBox(graphics);
        }
        if (!attackEnded && lightOn)
            drawStatusBar(graphics);
    }

    private static void drawMap(Graphics graphics) {
        // The map layers are clipped to the area above the status strip. After that the clip is
        // widened, so the bars and the second cursor pass can draw over the whole screen.
        graphics.setClip(0, 0, Screen.defaultWidth, viewHeight);
        drawLayer(graphics, viewOffset[0], viewOffset[1], 0, 0);
        drawTerrain(graphics);
        drawVisibleUnits(graphics);
        collectEffects();
        drawEffects(graphics);
        drawIndicator(graphics, 0);
        drawIndicator(graphics, 1);
        drawCursors(graphics, false);
        graphics.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
        drawStatusBars(graphics);
        drawCursorIcons(graphics);
        drawSlideIcons(graphics);
        drawCursors(graphics, true);
        if (frozen)
            drawEdgeBars(graphics);
    }

    private static void drawStatusBar(Graphics graphics) {
        // The sprite's bottom edge sits 2 pixels above the bottom of the screen.
        int y = Screen.defaultHeight - 2 - Assets.getFrameValue(142, 3);
        int x = 0;
        Assets.drawSprite(2, y, 142, graphics);
    }

    private static void syncTilePosition(int unit) {
        // baseX and baseY hold pixels in 8.8 fixed point, and each cell is 12 pixels. For example,
        // baseX 6656 is pixel 26, which is column 2.
        slotExtras[unit] = baseX[unit] >> 8;
        slotStates[unit] = baseY[unit] >> 8;
        cursorCol[unit] = (byte) (slotExtras[unit] / 12);
        cursorRow[unit] = (byte) (slotStates[unit] / 12);
    }

    private static void drawIndicator(Graphics graphics, int unit) {
        if (!isVisible[unit])
            return;
        if (healthBars[unit] < 0)
            return;
        int x = slotExtras[unit] - viewOffset[0] + (Screen.defaultWidth >> 1);
        int y = slotStates[unit] - viewOffset[1] + (viewHeight >> 1);
        // Each icon covers 100 health, so 250 selects icon 66. Index 3 holds -1 and draws nothing,
        // and values of 400 or more fall outside the table.
        int frame = healthBars[unit] / 100;
        if (iconIndex[frame] > 0) {
            Assets.drawSprite(x, y, iconIndex[frame], graphics);
        }
    }

    private static void drawUnit(Graphics graphics, int unit) {
        if (!isVisible[unit])
            return;
        int x = slotExtras[unit] - viewOffset[0] + (Screen.defaultWidth >> 1);
        int y = slotStates[unit] - viewOffset[1] + (viewHeight >> 1);
        int cellX = slotExtras[unit] / 12;
        int cellY = slotStates[unit] / 12;
        int tileIdx;
        // Board bytes are unsigned tile values offset by 8, and values below 8 have no tileFlags2
        // entry. A tile with flag 16 draws the unit one pixel left and two pixels up.
        if ((tileIdx = (board[cellY][cellX] & 255) - 8) >= 0 && (tileFlags2[tileIdx] & 16) != 0) {
            x--;
            y -= 2;
        }
        Assets.drawSprite(x, y, 64, graphics);
        int spriteId = -1;
        int overlayId = -1;
        if (slotCounts[unit] > 0) {
            short[][] frames;
            if (unit == 0) {
                frames = frameTableA;
            } else {
                // Unit 1 looks up the tile under its centre, 6 pixels into the 12-pixel cell, to
                // choose between frameTableB and frameTableC.
                int tx = (slotExtras[1] + 6) / 12;
                int ty = (slotStates[1] + 6) / 12;
                if ((tileIdx = (board[ty][tx] & 255) - 8) != 17 && tileIdx != 33) {
                    frames = frameTableB;
                } else {
                    frames = frameTableC;
                }
            }
            // The frame advances every 150 timer units and wraps over the 4 columns. For example,
            // animTimer 450 gives column 3.
            int col = (animTimer[unit] / 150) % frames[0].length;
            // cursorType must be 1 to 4, because it selects a row of the table after subtracting
            // 1.
            spriteId = frames[cursorType[unit] - 1][col];
            // For cursor types 3 and 4 the overlay is drawn before the unit sprite, so it appears
            // behind it. Types 1 and 2 draw it afterwards, on top.
            if (pendingBuild[unit] >= 0 && cursorType[unit] != 2 && cursorType[unit] != 1)
                drawUnitOverlay(graphics, unit);
        } else {
            short[] anim;
            if (cursorTimer[unit] == defaultDirection) {
                anim = animTableA;
                if (unit == 1)
                    anim = animTableB;
            } else {
                anim = animTableC;
                if (unit == 1)
                    anim = animTableD;
            }
            // Each idle frame lasts 200 cooldown units, and the index stops at the last entry. A
            // negative cooldown gives a negative index.
            int idx = cooldown[unit] / 200;
            if (idx > anim.length - 1)
                idx = anim.length - 1;
            spriteId = anim[idx];
            if (spriteId == 107)
                overlayId = animTableE[idx];
        }
        if (spriteId >= 0)
            Assets.drawSprite(x, y, spriteId, graphics);
        if (overlayId >= 0)
            Assets.drawSprite(x, y, overlayId, graphics);
        if (slotCounts[unit] > 0 && pendingBuild[unit] >= 0 && (cursorType[unit] == 2 || cursorType[unit] == 1))
            drawUnitOverlay(graphics, unit);
    }

    private static void drawUnitOverlay(Graphics graphics, int unit) {
        byte item = pendingBuild[unit];
        int x = slotExtras[unit] - viewOffset[0] + (Screen.defaultWidth >> 1);
        int y = slotStates[unit] - viewOffset[1] + (viewHeight >> 1);
        byte dirIndex = cellData[6][item];
        // The subtraction binds before the shift, so cursorType 3 gives offset 4 and reads the dx,
        // dy pair at entries 4 and 5.
        int offset = cursorType[unit] - 1 << 1;
        byte[] dirs = directionTable[dirIndex];
        drawItem(x + dirs[offset], y + dirs[offset + 1], item, graphics, true);
    }

    public static final void lockInput() {
        gameOver = true;
    }

    public static final void resetState() {
        gameOver = false;
        actionState = 0;
        mode = defaultMode;
    }

    private static final int toUnsigned(byte value) {
        // Reads a byte as 0 to 255, so -1 becomes 255.
        return value & 0xFF;
    }

    private static void scrollPanel(int amount) {
        // animTime is in 8.8 fixed point. It grows up to bottomLimit << 8 while fading in and
        // shrinks towards 0 otherwise.
        int step = amount * blinkTimer2;
        if (fadeIn) {
            animTime += step;
            if (animTime > bottomLimit << 8) {
                animTime = bottomLimit << 8;
                return;
            }
        } else {
            // A redraw is requested while the bars are still closing, checked before this step is
            // subtracted.
            if (animTime > 0)
                redrawFlag = 1;
            animTime -= step;
            if (animTime < 0) {
                animTime = 0;
                // Once the bars are fully open the lock returns to 0, so the next transition draws
                // the top bar again.
                cameraLock = 0;
            }
        }
    }

    private static void drawTransition(Graphics graphics) {
        int band;
        // The band height in pixels is the integer part of animTime.
        if ((band = animTime >> 8) <= 0)
            return;
        graphics.setColor(0);
        graphics.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
        // The top bar appears only when cameraLock is 0, while the bottom bar is always drawn one
        // pixel taller so that it reaches the screen edge.
        if (cameraLock == 0)
            graphics.fillRect(0, 0, Screen.defaultWidth, band);
        graphics.fillRect(0, Screen.defaultHeight - band - 1, Screen.defaultWidth, band + 1);
        if (cameraLock == 1) {
            String text = Assets.getText(102);
            Font font;
            int height = (font = graphics.getFont()).getHeight();
            int stringWidth = font.stringWidth(text);
            graphics.setColor(16777215);
            // The text is centred in a strip of bottomLimit height at the top of the bottom bar.
            // With bottomLimit 20, band 20 and a font height of 12, y is defaultHeight - 16.
            graphics.drawString(text, (Screen.defaultWidth >> 1) - (stringWidth >> 1), Screen.defaultHeight - band + (bottomLimit >> 1) - (height >> 1), 0);
        }
    }

    public static final void saveProgress() {
        // The whole record must fit in 512 bytes. The fixed part is 4 + 1 + 4 per cell distance +
        // 7 + one byte per cell flag + 4 + 2, followed by bufferLength bytes.
        byte[] data = new byte[512];
        int unused = 0;
        int offset = writeInt(data, 0, difficulty);
        data[offset++] = difficulty2;
        for (int i = 0; i < cellDistances.length; i++) {
            offset = writeInt(data, offset, cellDistances[i]);
        }
        // Coins and tickCount keep only their low 16 bits here. For example, 70000 coins are
        // stored and later read back as 4464.
        data[offset++] = (byte) ((coins >> 8) & 255);
        data[offset++] = (byte) (coins & 255);
        data[offset++] = (byte) ((tickCount >> 8) & 255);
        data[offset++] = (byte) (tickCount & 255);
        data[offset++] = cursorRow2;
        data[offset++] = cursorCol2;
        data[offset++] = cursorDirection;
        for (int i = 0; i < cellFlags.length; i++) {
            data[offset++] = cellFlags[i];
        }
        data[offset++] = armorCount;
        data[offset++] = countB;
        data[offset++] = bowCount;
        data[offset++] = attackCount;
        data[offset++] = (byte) ((bufferLength >> 8) & 255);
        data[offset++] = (byte) (bufferLength & 255);
        for (int i = 0; i < bufferLength; i++) {
            data[offset++] = buffer[i];
        }
        try {
            // Any exception from the write is swallowed, so a failed save leaves no trace and the
            // caller cannot tell it apart from success.
            RecordStore2.writeRecord(data, "S");
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final boolean checkRecordStore(String name) {
        RecordStore store = null;
        boolean exists;
        try {
            exists = (store = RecordStore.openRecordStore(name, false)) != null;
        } catch (Exception ex) {
            exists = false;
        } finally {
            try {
                int unused = 0;
                // If the open threw, store is still null, so this close throws as well and the
                // method returns false. A return from finally overrides the value computed in the
                // try, so a failed close also gives false.
                store.closeRecordStore();
            } catch (Exception ex) {
                return false;
            }
        }
        return exists;
    }

    public static final boolean loadProgress() {
        if (!checkRecordStore("S"))
            return false;
        try {
            byte[] data = RecordStore2.readRecord("S");
            int pos = 0;
            // A value above 2000 is kept instead of being replaced by the saved one. The four
            // bytes are skipped either way, so the offsets that follow stay aligned.
            if (difficulty <= 2000)
                difficulty = readInt(data, 0);
            pos += 4;
            pos++;
            // difficulty2 always sits at byte 4, right after the 4-byte difficulty that
            // saveProgress writes first.
            difficulty2 = data[4];
            for (int i = 0; i < cellDistances.length; i++) {
                cellDistances[i] = readInt(data, pos);
                pos += 4;
            }
            coins = toUnsigned(data[pos]) << 8 | toUnsigned(data[++pos]);
            pos++;
            tickCount = toUnsigned(data[pos]) << 8 | toUnsigned(data[++pos]);
            pos++;
            cursorRow2 = data[pos];
            pos++;
            cursorCol2 = data[pos];
            pos++;
            cursorDirection = data[pos];
            pos++;
            for (int i = 0; i < cellFlags.length; i++) {
                cellFlags[i] = data[pos];
                pos++;
            }
            armorCount = data[pos];
            pos++;
            countB = data[pos];
            pos++;
            bowCount = data[pos];
            pos++;
            attackCount = data[pos];
            pos++;
            // The buffer must hold at least bufferLength bytes, up to 65535.
            bufferLength = toUnsigned(data[pos]) << 8 | toUnsigned(data[++pos]);
            pos++;
            for (int i = 0; i < bufferLength; i++) {
                buffer[i] = data[pos];
                pos++;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean loadSettings() {
        if (!checkRecordStore("W"))
            return false;
        try {
            byte[] data = RecordStore2.readRecord("W");
            int pos = 0;
            pos++;
            // The first byte must match the current level. On a mismatch the method returns false
            // and leaves the record in place. Every loop bound below comes from the loaded level's
            // data, so the bytes only line up with the level they were written for.
            if (data[0] != currentLevel)
                return false;
            // Each unit takes 33 bytes: 13 single bytes, 4 ints of 4 bytes and 4 flags. The two
            // units end at offset 67.
            for (int i = 0; i < 2; i++) {
                cursorCol[i] = data[pos];
                pos++;
                cursorRow[i] = data[pos];
                pos++;
                slotKind[i] = cursorCol[i];
                slotFlags[i] = cursorRow[i];
                slotCharges[i] = data[pos];
                pos++;
                slotHeight[i] = data[pos];
                pos++;
                accelX[i] = data[pos];
                pos++;
                accelY[i] = data[pos];
                pos++;
                slotCounts[i] = data[pos];
                pos++;
                pendingBuild[i] = data[pos];
                pos++;
                nextTileIndex[i] = data[pos];
                pos++;
                cursorType[i] = data[pos];
                pos++;
                hitType[i] = data[pos];
                pos++;
                hitCount[i] = data[pos];
                pos++;
                cursorTimer[i] = data[pos];
                pos++;
                baseX[i] = readInt(data, pos);
                pos += 4;
                baseY[i] = readInt(data, pos);
                pos += 4;
                slotExtras[i] = readInt(data, pos);
                pos += 4;
                slotStates[i] = readInt(data, pos);
                pos += 4;
                // Only a byte of exactly 1 reads as true; any other value gives false.
                if (data[pos] == 1) {
                    isVisible[i] = true;
                } else {
                    isVisible[i] = false;
                }
                pos++;
                if (data[pos] == 1) {
                    cursorSet[i] = true;
                } else {
                    cursorSet[i] = false;
                }
                pos++;
                if (data[pos] == 1) {
                    isLocked[i] = true;
                } else {
                    isLocked[i] = false;
                }
                pos++;
                if (data[pos] == 1) {
                    active[i] = true;
                } else {
                    active[i] = false;
                }
                pos++;
            }
            pendingCount = readInt(data, pos);
            pos += 4;
            coins = readInt(data, pos);
            pos += 4;
            tickCount = readInt(data, pos);
            pos += 4;
            currentPlayer = data[pos];
            pos++;
            cameraTarget = data[pos];
            pos++;
            if (data[pos] == 1) {
                fadeIn = true;
            } else {
                fadeIn = false;
            }
            pos++;
            cameraLock = data[pos];
            pos++;
            cameraFree = data[pos] == 1;
            pos++;
            if (data[pos] == 1) {
                frozen = true;
            } else {
                frozen = false;
            }
            pos++;
            if (data[pos] == 1) {
                frozen2 = true;
            } else {
                frozen2 = false;
            }
            pos++;
            if (data[pos] == 1) {
                restoredFlag = true;
            } else {
                restoredFlag = false;
            }
            pos++;
            if (data[pos] == 1) {
                attackEnded = true;
            } else {
                attackEnded = false;
            }
            pos++;
            for (int i = 0; i < cellLeft.length; i++) {
                cellLeft[i] = readInt(data, pos);
                pos += 4;
            }
            for (int i = 0; i < cellTop.length; i++) {
                cellTop[i] = readInt(data, pos);
                pos += 4;
            }
            activeOption = readInt(data, pos);
            pos += 4;
            cameraPosX = readInt(data, pos);
            pos += 4;
            cameraPosY = readInt(data, pos);
            pos += 4;
            for (int i = 0; i < switchStates.length; i++) {
                if (data[pos] == 1) {
                    switchStates[i] = true;
                } else {
                    switchStates[i] = false;
                }
                pos++;
            }
            for (int i = 0; i < levelCount; i++) {
                bulletTable[i][4] = data[pos];
                pos++;
            }
            for (int i = 0; i < levelCount; i++) {
                // How many bytes each entry uses depends on its type at index 7, which is not in
                // the record. Types 10, 12 and 26 take one byte, type 16 takes two and all others
                // take none, so the type must already be set before this loop runs.
                byte type;
                if ((type = bulletTable[i][7]) == 10 || type == 26) {
                    bulletTable[i][10] = data[pos];
                    pos++;
                } else if (type == 12) {
                    bulletTable[i][9] = data[pos];
                    pos++;
                } else if (type == 16) {
                    bulletTable[i][10] = data[pos];
                    pos++;
                    bulletTable[i][11] = data[pos];
                    pos++;
                }
            }
            frameDepth = readInt(data, pos);
            pos += 4;
            for (int i = 0; i < animKind.length; i++) {
                animKind[i] = data[pos];
                pos++;
                animStep[i] = data[pos];
                pos++;
                animFlags[i] = data[pos];
                pos++;
                // The two bytes form a big-endian value that is cast to a signed short.
                animPos[i] = (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
                pos += 2;
            }
            for (int i = 0; i < bossPhase; i++) {
                for (int j = 0; j < 8; j++) {
                    cellData[j][i] = data[pos];
                    pos++;
                }
                byte size = cellData[2][i];
                animTable[i] = (byte[][]) null;
                if (size > 0) {
                    // The table is rebuilt as an empty square of side 2 * size - 1. A size of 3
                    // gives 5 x 5, and a size of 0 or less leaves it null.
                    animTable[i] = new byte[(size << 1) - 1][(size << 1) - 1];
                }
            }
            for (int i = 0; i < markerCount; i++) {
                markerX[i] = data[pos];
                pos++;
                markerY[i] = data[pos];
                pos++;
            }
            for (int i = 0; i < unitCount; i++) {
                unitState[i] = data[pos];
                pos++;
                entryTags[i] = data[pos];
                pos++;
                entryFlagsA[i] = data[pos];
                pos++;
                entryFlagsB[i] = data[pos];
                pos++;
                unitX[i] = readInt(data, pos);
                pos += 4;
                unitY[i] = readInt(data, pos);
                pos += 4;
                entryRanges[i] = readInt(data, pos);
                pos += 4;
                entryPrices[i] = readInt(data, pos);
                pos += 4;
            }
            extraCount = readInt(data, pos);
            pos += 4;
            if (data[pos] == 1) {
                finalFlag = true;
            } else {
                finalFlag = false;
            }
            pos++;
            for (int i = 0; i < bonusStates.length; i++) {
                if (data[pos] == 1) {
                    bonusStates[i] = true;
                } else {
                    bonusStates[i] = false;
                }
                pos++;
            }
            bufferLength = toUnsigned(data[pos]) << 8 | toUnsigned(data[++pos]);
            pos++;
            for (int i = 0; i < bufferLength; i++) {
                buffer[i] = data[pos];
                pos++;
            }
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    board[i][j] = data[pos];
                    pos++;
                }
            }
            for (int i = 0; i < labelKeys.length; i++) {
                labelKeys[i] = data[pos];
                pos++;
            }
            for (int i = 0; i < labelTypes.length; i++) {
                labelTypes[i] = data[pos];
                pos++;
            }
            bonusTimer = readInt(data, pos);
            pos += 4;
            exitFlag = data[pos++] == 1;
            // This is the last field, so pos is not advanced.
            pendingAction = data[pos];
            // The light is off while a bonus timer is running.
            if (bonusTimer > 0) {
                lightOn = false;
            } else {
                lightOn = true;
            }
            for (int i = 0; i < labelSets.length; i++) {
                // The rows are shared with rightGrid, not copied.
                labelSets[i] = rightGrid[i];
            }
        } catch (Exception ex) {
        }
        // The record is used up by a successful level match, so it is deleted and cannot be
        // restored a second time.
        RecordStore2.deleteRecord("W");
        return true;
    }
}
