import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
    public static byte mode;

    public static byte defaultMode;
    public static int actionState = 0; // direction bits: 1 up, 2 down, 4 left, 8 right

    public static final int CELL_SIZE = 12;

    private static int viewHeight = defaultHeight - 20;

    private static boolean entitiesMoved;

    private static int[] viewOffset = new int[4];
    private static boolean needsRedraw = false;
    public static int currentPlayer = 0;
    
    private static int[] slotExtras = new int[2];
    private static int[] slotStates = new int[2];
    
    private static boolean[] cursorSet = new boolean[2];
    private static boolean[] cursorHeld = new boolean[2];

    private static int tickCount;
    private static final short[][] frameTableA = {{59, 60, 59, 61}, {56, 57, 56, 58}, {50, 51, 50, 52}, {53, 54, 53, 55}};
    private static final short[][] frameTableC = {{120, 121, 120, 122}, {117, 118, 117, 119}, {111, 112, 111, 113}, {114, 115, 114, 116}};
    private static int[] cursorCounters = new int[2];

    private static int frameCount;
    public static boolean lightOn;

    private static int activeIndex;
    private static int animTime;
    private static byte cameraLock;
    public static int[] cursorIndex;

    private static int focusIndex;
    public static Sprite currentEntry;
    public static byte[][] board;
    private static byte mapWidth;
    private static byte mapHeight;
    private static int lastFrame;
    private static byte countB;
    private static byte bowCount;
    public static int currentLevel;

    public static int lastKey;
    
    private static boolean cameraDisabled;
    private static int bottomLimit;
    public static int bonusTimer;
    public static int coins;
    // unit positions in pixels, fixed-point with 8 fractional bits
    private static int[] keyHits, keyMisses;
    private static byte[] fxPitch, fxVolume, fxPan, fxDuration, flagArray, fxLoop;
    private static final short[] bossIds;
    private static int[] bossX, bossY, actionTimer;

    private static final short[][] hudFrames;
    private static final short[][] hudFramesB;
    public static int lastPick;
    private static int pendingMenuId;
    private static int prevPage;
    public static int nextScript;
    private static int[][] scriptTable;
    
    private static int actorCount;
    private static byte[] actorKind, actorState;

    private static byte cameraMode;
    private static byte cameraTarget;
    private static boolean cameraFree;
    private static int cameraX;    
    private static int cameraY;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int cameraWait;
    private static boolean cameraChasing;
    
    private static boolean[] bonusStates;
    private static final short[] labelSprites;

 
    /**
     * Places a unit in the first free slot of eight and drops it silently when all are taken. Its
     * position is the cell corner in fixed point, so cell 3 gives 3*12 = 36 px, stored as 9216.
     * With speed 0 or less it starts idle in state 4. Otherwise it walks speed cells away in the
     * direction its type gives.
     */
    private static void spawnUnit(byte originX, byte originY, byte monsterType, byte speed)
    {
        int spawnI;
        for (spawnI = 0; spawnI < 8; spawnI++) {
            if (flagArray[spawnI] == 0) {
                break;
            }
        }
        if (spawnI == 8) {
            return;
        }
        fxLoop[spawnI] = monsterType;
        keyHits[spawnI] = originX * 12 << 8;
        keyMisses[spawnI] = originY * 12 << 8;
        bossY[spawnI] = 0;
        // Countdown in ms that has to run out while countAt is nonzero under the unit before it is
        // collected.
        bossX[spawnI] = 1000;
        if (speed <= 0) {
            flagArray[spawnI] = 4;
            return;
        }
        flagArray[spawnI] = 2;
        fxPan[spawnI] = originX;
        fxDuration[spawnI] = originY;
        // Type 1 moves +x, 3 moves -x, 2 moves +y and 4 moves -y. The sum is cast to byte, so a
        // far target wraps instead of failing.
        fxPitch[spawnI] = (byte)(originX + (monsterType == 3 ? -1 : (monsterType == 1 ? 1 : 0)) * speed);
        fxVolume[spawnI] = (byte)(originY + (monsterType == 4 ? -1 : (monsterType == 2 ? 1 : 0)) * speed);
    }

    private static void clearUnits()
    {
        for (int i = 0; i < 8; i++) {
            flagArray[i] = 0;
        }
    }

    private static void drawUnit2(Graphics g2, int i) {
        int centerX = keyHits[i] >> 8;
        int centerY = keyMisses[i] >> 8;
        int n = centerX / CELL_SIZE;
        int m = centerY / CELL_SIZE;
        int x;
        short spr = -1;
        switch(flagArray[i]) {
            case 3:
            {
                if ((x = countAt(n, m)) > 0) {
                    // The collect animation advances one sprite per 200 ms and holds on the last
                    // one. It is drawn only while countAt is nonzero under the unit.
                    if ((x = actionTimer[i] / 200) > bossIds.length - 1) {
                        x = bossIds.length - 1;
                    }
                    spr = bossIds[x];
                }
                break;
            }
            default: {
                if (countAt(n, m) == 0) {
                    // fxLoop must be 1..4 because it indexes a row after subtracting one. Frames
                    // change every 300 ms on an empty cell and every 200 ms otherwise.
                    spr = hudFramesB[fxLoop[i] - 1][bossY[i] / 300 % hudFramesB[fxLoop[i] - 1].length];
                }
                else {
                    spr = hudFrames[fxLoop[i] - 1][bossY[i] / 200 % hudFrames[fxLoop[i] - 1].length];
                }
            }
        }
        if (spr >= 0)
        Assets.drawSprite(centerX - viewOffset[0] + (defaultWidth >> 1), centerY - viewOffset[1] + (viewHeight >> 1), spr, g2);
    }

    private static void updateUnits(int elapsed)
    {
    
        for (int i = 0, unitType, x; i < 8; i++) {
            if ((unitType = flagArray[i]) == 0) {
                continue;
            }

            int nearCount = countAt((keyHits[i] >> 8) / CELL_SIZE, (keyMisses[i] >> 8) / CELL_SIZE);
            // The collect countdown only keeps running while the cell stays occupied. A single
            // frame on an empty cell resets it to the full 1000 ms.
            if(unitType != 3) {
                if(nearCount > 0) {
                    bossX[i] -= elapsed;
                        if (bossX[i] <= 0) {
                            flagArray[i] = 3;
                            actionTimer[i] = 0;
                            coins++;
                            unitType = 3;
                        }
                    }
                else {
                    bossX[i] = 1000;
                }
            }

                if(unitType == 1 || unitType == 4) {
                    if(nearCount > 0) {
                        planUnitMove(i);
                    }

                }
                // The second nextRandom is an independent draw. That gives 10% removal, then
                // 90%*70% = 63% waiting for 1500..2999 ms, and 27% trying a move. A failed move
                // leaves state 4, so the unit tries again next frame.
                if (flagArray[i] == 4) {
                    if ((nextRandom() >>> 1) % 100 < 10) {
                        flagArray[i] = 0;
                    } else if ((nextRandom() >>> 1) % 100 < 70) {
                        flagArray[i] = 1;
                        actionTimer[i] = (nextRandom() >>> 1) % 1500 + 1500;
                    } else {
                        planUnitMove(i);
                    }

                }
            
            bossY[i] += elapsed;
            switch (flagArray[i]) {
                case 2:
                    int dx = 0;
                    int dy = 0;
                    if (fxPitch[i] > fxPan[i]) {
                        fxLoop[i] = 1;
                        dx = 1;
                    } else if (fxPitch[i] < fxPan[i]) {
                        fxLoop[i] = 3;
                        dx = -1;
                    } else if (fxVolume[i] > fxDuration[i]) {
                        fxLoop[i] = 2;
                        dy = 1;
                    } else if (fxVolume[i] < fxDuration[i]) {
                        fxLoop[i] = 4;
                        dy = -1;
                    }
                    // Speed is one cell per 200 ms. With elapsed 50 the step is (12<<8)*50/200 =
                    // 768, which is 3 px.
                    x = (dx * CELL_SIZE << 8) * elapsed / 200;
                    int y = (dy * CELL_SIZE << 8) * elapsed / 200;
                    int pixelX = keyHits[i] + x;
                    int pixelY = keyMisses[i] + y;
                    int targetX = fxPitch[i] * CELL_SIZE << 8;
                    int targetY = fxVolume[i] * CELL_SIZE << 8;
                    // Arrival needs the target reached or passed on both axes. The axis that is
                    // not moving already sits on its target, so both comparisons hold there. On
                    // arrival the unit snaps to the exact cell and goes idle.
                    if (((keyHits[i] <= targetX && pixelX >= targetX) || (keyHits[i] >= targetX && pixelX <= targetX)) && ((keyMisses[i] <= targetY && pixelY >= targetY) || (keyMisses[i] >= targetY && pixelY <= targetY))) {
                        keyHits[i] = targetX;
                        keyMisses[i] = targetY;
                        flagArray[i] = 4;
                    } else {
                        keyHits[i] = pixelX;
                        keyMisses[i] = pixelY;
                    }
                    break;
                case 3:
                    actionTimer[i] += elapsed;
                    // The collected state lasts 1000 ms, then the slot is freed.
                    if (actionTimer[i] >= 1000) {
                        flagArray[i] = 0;
                    }
                    break;
                case 1:
                    actionTimer[i] -= elapsed;
                    if (actionTimer[i] <= 0) {
                        flagArray[i] = 4;
                    }
                    break;
            }

        }
        // once per second, possibly spawn a unit on a random free cell
        if(frameCount / 1000 != (frameCount-  elapsed) / 1000) {
            if (currentLevel!= 13 && (nextRandom() >>> 1) % 40 < 40) {
                byte x = (byte)((nextRandom() >>> 1) % mapWidth);
                byte y = (byte)((nextRandom() >>> 1) % mapHeight);
                        // A spawn is skipped unless the cell has countAt 0, fewer than 8 from
                        // countNear, and a negative tileIndexAt. Spawned units start idle because
                        // speed is 0.
                        if(countAt(x, y) == 0 && countNear(x, y) < 8 && tileIndexAt(x, y) < 0) {
                spawnUnit(x, y, (byte)((nextRandom() >>> 1) % 4 + 1), (byte)0);
                }
            }

        }
    }

    /**
     * Moves the unit one cell toward the open neighbor with the lowest countAt. Only values under
     * 10 qualify. The random start of the rotation decides ties, because only a strictly lower
     * score replaces the best. If nothing qualifies, the state is left unchanged.
     */
    private static void planUnitMove(int i)
    {
        byte oldCol = (byte)((keyHits[i] >> 8) / CELL_SIZE);
        byte oldRow= (byte)((keyMisses[i] >> 8) / CELL_SIZE);
        int phase = nextRandom() >>> 1;
        int bestScore = 10;
        int bestDirX = 0;
        int bestDirY = 0;
        for (int k = 0, newX; k < 4; k++) {

            int currentDirX = 0;
            int currentDirY = 0;

            switch((phase + k) % 4 + 1) {
                case 2: {
                    currentDirY = 1;
                    break;
                }
                case 1: {
                    currentDirX = 1;
                    break;
                }
                case 3: {
                    currentDirX = -1;
                    break;
                }
                case 4: {
                    currentDirY = -1;
                    break;
                }
            }

            newX = (byte)(oldCol + currentDirX);
            int newY = (byte)(oldRow + currentDirY);
            int workX = newX;
            int workY = newY;
            // A cell counts as taken if any active unit has it as its origin or its target, so a
            // walking unit holds both cells.
            if (!isObstructed(workX, workY) && unitAt((byte)workX, (byte)workY) < 0) {
                int score;
                if ((score = countAt((byte)workX, (byte)workY)) < bestScore) {
                    bestScore = score;
                    bestDirX = currentDirX;
                    bestDirY = currentDirY;
                }
            }
        }

        if(bestScore < 10) {
            flagArray[i] = 2;
            fxPitch[i] = (byte)(oldCol + bestDirX);
            fxVolume[i] = (byte)(oldRow + bestDirY);
            fxPan[i] = oldCol;
            fxDuration[i] = oldRow;
        }
    }

    /**
     * Returns the first active slot whose target or origin is the cell. It returns -1 when no slot
     * matches or the cell lies outside the map.
     */
    private static int unitAt(int unitX, int unitY) {

        if (unitX >= 0 && unitY >= 0 && unitX < mapWidth && unitY < mapHeight) {
            for (int i = 0; i < 8; i++) {
                if (flagArray[i] != 0) {
                    if (fxPitch[i] == unitX && fxVolume[i] == unitY) {
                        return i;
                    }
                    if (fxPan[i] == unitX && fxDuration[i] == unitY) {
                        return i;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Does nothing while bonusTimer is positive. Picks 8..11 are fixed sequences stepped by
     * prevPage, one page per call. Picks below 8 read their pairs from scriptTable.
     */
    private static void runStageScript(int elapsed) {
        if (bonusTimer > 0) {
            return;
        }
        int messageId = -1;
        int extraState = 0;

        if (lastPick == 8) {
            if (prevPage == 0) {
                messageId = 189;
            } else if (prevPage == 1) {
                if (countB < 2) {
                    messageId = 195;
                } else if (countB < 3) {
                    messageId = 194;
                } else if (countB < 4) {
                    messageId = 197;
                } else {
                    messageId = 193;
                }
                pendingMenuId = -1;
            } else {
                extraState = 1;
            }
        }
        if (lastPick == 9) {
            if (prevPage == 0) {
                // The message depends on the bowCount bracket. For example, bowCount 12 falls in
                // 8..14 and gives 191.
                if (bowCount < 8) {
                    messageId = 203;
                } else if (bowCount < 15) {
                    messageId = 191;
                } else if (bowCount < 20) {
                    messageId = 192;
                } else {
                    messageId = 190;
                }
                pendingMenuId = -1;
            } else {
                extraState = 1;
            }
        }
        if (lastPick == 10) {
            if (prevPage == 0) {
                messageId = 198;
                pendingMenuId = -1;
            } else {
                extraState = 1;
            }
        }
        // Once a fixed sequence for pick 8, 9 or 10 runs past its last page, the next pick starts
        // at page 0 after pushFrame(32, 3).
        if (lastPick >= 8 && 1 == extraState) {
            pendingMenuId = -1;
            lastPick++;
            prevPage = 0;
            pushFrame(32, (byte) 3);
            return;
        }
        if (lastPick == 11) {
            if (prevPage == 0) {
                messageId = 199;
                pendingMenuId = -1;
            } else if (prevPage == 1) {
                messageId = 200;
                pendingMenuId = -1;
            } else if (prevPage == 2) {
                messageId = 201;
                pendingMenuId = -1;
            } else if (prevPage == 3) {
                pendingMenuId = -1;
                pushMessage(202, null, -1);
                pushMessage(196, null, -1);
            } else if (prevPage == 4) {
                endStage();
            } else {
                // Past page 4 of pick 11, the game switches to level 33 and hands control over
                // through the two dispatches.
                Sound.soundLoaded = false;
                currentLevel = 33;
                mode = 0;
                defaultMode = 4;
                lastKey = -1;
                AppController.dispatch(26, null);
                AppController.dispatch(13, null);
            }
        }
        if (lastPick >= 8) {
            if (messageId >= 0) {
                pushMessage(messageId, null, -1);
            }
            prevPage++;
        }
        if (lastPick < 8) {
            int[] stageScript = scriptTable[lastPick];
            if (bonusTimer > 0) {
                return;
            }
            // All pairs are used up, so the script ends with nextScript, which is then cleared.
            // The script length must be even. With length 5, prevPage 2 would read indexes 4 and
            // 5, and this equality never matches.
            if (prevPage << 1 == stageScript.length)
            {
                pushFrame(nextScript, (byte) 1);
                nextScript = -1;
                return;
            }
            // script entries are (menu id, message id) pairs; skip empty messages
            while (prevPage << 1 < stageScript.length) {
                pendingMenuId = stageScript[prevPage << 1];
                messageId = stageScript[(prevPage << 1) + 1];
                prevPage++;
                // A pair with a negative menu id and a message of at most one character is
                // skipped. If every remaining pair is skipped, nothing is shown this call and the
                // end check fires on the next one.
                if (pendingMenuId >= 0 || Assets.getString(messageId).length() > 1) {
                    break;
                }
                messageId = -1;
            }
            if (messageId >= 0) {
                pushMessage(messageId, null, -1);
                return;
            }
        }
    }

    private static void clearScreen(Graphics g) {
        g.setClip(0, 0, defaultWidth, defaultHeight);
        g.setColor(0);
        g.fillRect(0, 0, defaultWidth, defaultHeight);
    }

    private static void queueEvent(int kind, int targetState) {
        // When the queue is full the event is dropped without notice. kind and targetState are
        // truncated to bytes.
        if (actorCount == actorKind.length) {
            return;
        }
        actorKind[actorCount] = (byte) kind;
        actorState[actorCount++] = (byte) targetState;
        needsRedraw = true;
    }

    private static boolean updateCamera(int elapsed) {
        if (cameraDisabled) {
            return false;
        }
        // Capping the step at 200 ms keeps a long stall from throwing the camera far in one frame.
        if (elapsed > 200) {
            elapsed = 200;
        }
        // The previous offset is kept so the return value can report whether the view moved.
        viewOffset[2] = viewOffset[0];
        viewOffset[3] = viewOffset[1];
        int centerX = defaultWidth - 0 >> 1;
        int centerY = viewHeight - 0 >> 1;
        int targetX;
        int targetY;
        if (cameraFree) {
            targetX = viewOffset[0];
            targetY = viewOffset[1];
            // Free mode steps one cell per call from the current view. Left wins over right and up
            // over down.
            if ((actionState & 4) != 0) {
                targetX -= CELL_SIZE;
            } else if ((actionState & 8) != 0) {
                targetX += CELL_SIZE;
            }
            if ((actionState & 1) != 0) {
                targetY -= CELL_SIZE;
            } else if ((actionState & 2) != 0) {
                targetY += CELL_SIZE;
            }
        } else {
            if (cameraTarget == 0) {
                targetX = slotExtras[0];
                targetY = slotStates[0] - 6;
            } else if (1 == cameraTarget) {
                targetX = slotExtras[1];
                targetY = slotStates[1] - 6;
            } else if (3 == cameraTarget) {
                targetX = slotExtras[currentPlayer];
                targetY = slotStates[currentPlayer] - 6;
            } else {
                targetX = cameraX;
                targetY = cameraY;
            }
            targetY += CELL_SIZE;
            targetX += CELL_SIZE >> 1;
            // While animTime runs and the camera is not locked, the target shifts up by half of
            // bottomLimit.
            if (animTime != 0 && cameraLock == 0) {
                targetY -= bottomLimit >> 1;
            }
        }
        // The clamp keeps the view inside the map. A map smaller than the view is centered further
        // down instead.
        if (targetX < centerX) {
            targetX = centerX;
        } else if (targetX > mapWidth * CELL_SIZE - centerX) {
            targetX = mapWidth * CELL_SIZE - centerX;
        }
        if (targetY < centerY) {
            targetY = centerY;
        } else if (targetY > mapHeight * CELL_SIZE - centerY) {
            targetY = mapHeight * CELL_SIZE - centerY;
        }
        boolean proceed = false;
        if (cameraFree) {
            proceed = true;
        } else {
            // In follow mode, any cameraMode other than 0 or 2 skips the easing, and the view
            // jumps straight to the clamped target.
            if (cameraMode == 0) {
                proceed = true;
            }
            if (cameraMode == 2) {
                if (!cameraChasing) {
                    proceed = true;
                } else {
                    // In mode 2, once the camera has settled it stays put until the 5 s wait runs
                    // out or the player is more than 40 px away (40*40 = 1600). A moved target
                    // alone does not release it.
                    if (targetX == cameraPosX >> 8 && targetY == cameraPosY >> 8) {
                        cameraWait = 5000;
                        return false;
                    }
                    cameraWait -= elapsed;
                    if (cameraWait <= 0) {
                        cameraChasing = false;
                        proceed = true;
                    } else {
                        int fdx = (cameraPosX >> 8) - slotExtras[currentPlayer];
                        int fdy = (cameraPosY >> 8) - slotStates[currentPlayer];
                        if (fdx * fdx + fdy * fdy > 1600) {
                            cameraChasing = false;
                            proceed = true;
                        }
                    }
                }
                if (!proceed) {
                    return false;
                }
            }
        }
        if (proceed) {
            // move the camera toward the target at a fixed speed
            int curX = cameraPosX;
            int curY = cameraPosY;
            // Deltas are scaled by 16 so isqrt keeps precision. The squared sum stays within int
            // range only while each axis delta is under about 2048 px.
            int dxPx = targetX - (curX >> 8) << 4;
            int dyPx = targetY - (curY >> 8) << 4;
            int mag;
            if ((mag = isqrt(dxPx * dxPx + dyPx * dyPx)) < 1) {
                mag = 1;
            }
            // Speed is elapsed*20/256 px along the unit vector, about 78 px per second. With
            // elapsed 100 the step is 2000/256, about 7.8 px. The minimum mag of 1 prevents a
            // division by zero.
            int newX = dxPx * elapsed * 20 / mag + curX;
            int newY = dyPx * elapsed * 20 / mag + curY;
            // Each axis is clamped separately so the camera never overshoots the target.
            if (dxPx < 0 && newX >> 8 < targetX) {
                newX = targetX << 8;
            } else if (dxPx > 0 && newX >> 8 > targetX) {
                newX = targetX << 8;
            }
            if (dyPx < 0 && newY >> 8 < targetY) {
                newY = targetY << 8;
            } else if (dyPx > 0 && newY >> 8 > targetY) {
                newY = targetY << 8;
            }
            // This compares the position from before this step, so chasing starts only when the
            // camera was already on the target at the start of the call.
            if (targetX == cameraPosX >> 8 && targetY == cameraPosY >> 8) {
                cameraChasing = true;
                cameraWait = 5000;
            }
            cameraPosX = newX;
            cameraPosY = newY;
            targetX = newX >> 8;
            targetY = newY >> 8;
        }
        if (mapWidth * CELL_SIZE < centerX << 1) {
            viewOffset[0] = mapWidth * CELL_SIZE >> 1;
        } else {
            viewOffset[0] = targetX;
        }
        if (mapHeight * CELL_SIZE < centerY << 1) {
            viewOffset[1] = mapHeight * CELL_SIZE >> 1;
        } else {
            viewOffset[1] = targetY;
        }
        if (viewOffset[0] == viewOffset[2] && viewOffset[1] == viewOffset[3]) {
            return false;
        }
        return true;
    }

    private static boolean isOnScreen(int x, int y) {

        // Allows a 20 px margin so sprites that are partly visible still count.
        if (x < -20 || y < -20 || x > defaultWidth - 0 + 20 || y > viewHeight + 20) {
            return false;
        }
        return true;
    }

    private static void setPressed(int index, boolean value) {
        // A negative index sets every flag.
        if (index < 0) {
            for (int i = 0; i < bonusStates.length; i++) {
                bonusStates[i] = value;
            }
        } else {
            bonusStates[index] = value;
        }
    }

    /**
     * Blacks out the bounding box of all type 0 shapes. The bounds start at 0, so the box always
     * contains the shape origin. Coordinates are scaled by 140/256, so 100 becomes 54.
     */
    private static void fillBoxes(int x, int y, byte[][] boxes, Graphics g) {

        byte minX = 0;
        byte minY = 0;
        byte maxX = 0;
        byte maxY = 0;

        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i][0] != 0) {
                continue;
            }
            byte[] box = boxes[i];
            for (int j = 1; j < box.length; j += 2) {

                minX = minX > box[j] ? box[j] : minX;
                maxX = maxX < box[j] ? box[j] : maxX;
                minY = minY > box[j + 1] ? box[j + 1] : minY;
                maxY = maxY < box[j + 1] ? box[j + 1] : maxY;
            }
        }
        int x1;
        int y1;
        int x2;
        int y2;
        x1 = minX * 140 >> 8;
        x2 = maxX * 140 >> 8;
        y1 = minY * 140 >> 8;
        y2 = maxY * 140 >> 8;

        g.setColor(0);
        g.fillRect(x + x1, y + y1, x2 - x1, y2 - y1);
    }

    private static void drawOutlines(int x, int y, byte[][] boxes, Graphics g) {
        int dstX;
        int dstY;

        g.setColor(0xFFFFFF);

        for (int i = 0; i < boxes.length; i++) {
            byte type = boxes[i][0];
            byte[] box = boxes[i];
            if (type == 0) {
                // Type 0 entries are point lists after the type byte, and consecutive points are
                // joined. Type 1 is a circle given as center x, center y and radius. Other types
                // are not drawn.
                for (int j = 1; j < box.length - 2; j += 2) {
                    dstX = box[j + 0] * 140 >> 8;
                    dstY = box[j + 1] * 140 >> 8;
                    int dstX2 = box[j + 2] * 140 >> 8;
                    int dstY2 = box[j + 3] * 140 >> 8;
                    g.drawLine(x + dstX, y + dstY, x + dstX2, y + dstY2);
                }
            } else if (type == 1) {
                dstX = box[1] * 140 >> 8;
                dstY = box[2] * 140 >> 8;
                int dstSize = box[3] * 140 >> 8;
                g.drawArc(x + dstX - dstSize, y + dstY - dstSize, dstSize << 1, dstSize << 1, 0, 360);
            }
        }
    }

    private static void drawLabels(int x, int y, byte[][] labelProps, byte[][] outlines, Graphics g) {


        Font bakedFont = g.getFont();
        bakedFont.getHeight();
        for (int i = 0; i < outlines.length; i++) {

            int type = outlines[i][0];
            // labelProps rows hold width, height and a frame flag. bonusStates and labelSprites
            // are indexed per outline, so both need at least outlines.length entries.
            byte bx1 = labelProps[type][0];
            byte by1 = labelProps[type][1];
            int dstX = x + (outlines[i][1] * 140 >> 8);
            int dstY = y + (outlines[i][2] * 140 >> 8);
            int dstWidth = bx1 * 140 >> 8;
            int dstHeight = by1 * 140 >> 8;
            int colId = 0;
            if (!bonusStates[i]) {
                // Unpressed labels without a frame are not drawn at all.
                if (labelProps[type][2] == 0) {
                    continue;
                }
                g.setColor(0x222222);
            } else {
                // pressed labels blink
                colId = frameCount % 1100;
                boolean blink;
                blink = colId < 400;
                if (blink) {
                    if (labelProps[type][2] == 0) {
                        continue;
                    }
                    g.setColor(0x222222);
                } else {
                    g.setColor(0xFFE400);
                }
            }



            g.fillRect(dstX, dstY, dstWidth, dstHeight);
            if (labelProps[type][2] != 0) {
                g.setColor(0xFFFFFF);
                g.drawRect(dstX, dstY, dstWidth, dstHeight);

            }

            if(labelSprites[i] >= 0) {
                drawSpriteCentered(dstX + (dstWidth >> 1), dstY + (dstHeight >> 1), labelSprites[i], g);
            }
        }
    }
}
