import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game extends BaseScreen
{
    public static byte mode = 0;
    public static int actionState = 0;
    /**
     * This depends on BaseScreen.defaultHeight being set before Game is initialised.
     */
    private static int viewHeight = BaseScreen.defaultHeight - 20;
    private static int[] viewOffset = new int[4];
    private static boolean running;
    private static boolean needsRedraw = false;
    private static byte resetTimerValue = 1;
    private static byte[] cursorX = new byte[2];
    private static byte[] cursorY = new byte[2];
    private static boolean[] cursorMoving = new boolean[2];
    private static boolean[] cursorBlocked = new boolean[2];
    private static byte[] cursorCounters = new byte[2];
    private static int stepCount;
    private static int tickCount;
    private static boolean paused;
    /**
     * Each row holds four frames for one direction in the pattern a, b, a, c.
     */
    private static final short[][] walkFrames = {{59, 60, 59, 61}, {56, 57, 56, 58}, {50, 51, 50, 52}, {53, 54, 53, 55}};
    private static final short[][] liftFrames = {{104, 105, 104, 106}, {98, 99, 98, 100}, {95, 96, 95, 97},
            {101, 102, 101, 103}};
    private static final short[][] carryFrames = {{120, 121, 120, 122}, {117, 118, 117, 119}, {111, 112, 111, 113},
            {114, 115, 114, 116}};
    private static byte[] pendingBuild = new byte[2];
    private static int[] attackTimer = new int[2];
    private static int[] cursorOffsets = new int[2];
    private static short[] baseFrames = {50, 53, 59, 56, 62, 63};
    private static boolean gameOver;
    private static int frameCount;
    public static int difficulty;
    public static boolean lockInput;
    private static int spawnX;
    private static int spawnY;
    private static int spawnDir;
    private static final int[] itemBonuses;
    private static final byte[] defaultIndices;
    public static byte[] levelBytes;
    private static int moveTotal;
    private static int pushTotal;
    public static byte[][] board;
    private static byte[][] tileFlags;
    private static int levelNumber;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte autoPlay;
    private static int[] cellDistances;
    private static int unitCount;
    private static byte[] unitState;
    private static int[] unitX;
    private static int[] unitY;
    private static byte[][] cellData;
    private static int bossPhase;
    private static int iconLeft;
    private static int iconMiddle;
    private static int iconRight;
    private static int iconEdge;
    public static int animTime;
    private static byte[][] bulletTable;
    private static int levelCount;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[] attackIndices;
    private static byte[] bufferD;
    private static int minX;
    private static int enemyCountA;
    private static int attackCount2;
    private static int maxY;
    private static boolean[] triggered;
    private static final byte[] dirBits;
    private static final byte[] animSeq;
    private static final String[] keyLabels;
    private static final int[] hexKeyCodes;
    private static boolean[] flagsArray;
    private static byte[] iconKinds;
    private static byte[] iconRows;
    private static byte[] iconDirs;
    private static boolean[] iconFixed;
    private static final short[] iconFrames;
    private static TextBox[] inventory;
    private static int menuHeight;
    private static int menuWidth;
    private static int contentTop;
    private static int contentHeight;
    private static int menuCursor;
    private static int maxScroll;
    private static int menuPage;
    public static TextBox[][] labelSets;
    public static byte[] labelKeys;
    public static byte[] labelTypes;
    public static int bonusTimer;
    public static boolean exitFlag;
    private static byte pendingAction;
    public static int coins;
    private static int pendingMenuId;

    /**
     * Two passes: the first counts each kind so the arrays get exact sizes, the second fills them.
     * Kind 10 lands in both the attack and move lists, and kind 19 in both the enemy and move
     * lists.
     */
    private static void buildUnitIndexLists()
    {
        int attackCount = 0, minCount = 0, enemyCount = 0, moveCount = 0;
            for(int idx = 0; idx < levelCount; idx++)
            {
                byte kind;
                if ((kind = bulletTable[idx][7]) == 16)
                    minCount++;
                if (kind == 10 || kind == 26)
                    attackCount++;
                if (kind == 19)
                    enemyCount++;
                if (kind == 12 || kind == 29 || kind == 10 || kind == 19)
                    moveCount++; 
            }
            
            // The counts are stored before the arrays, and every loop over a list is bounded by
            // its count, so a list left null when its count is 0 is never indexed.
            minX = minCount;
            attackCount2 = attackCount;
            enemyCountA = enemyCount;
            maxY = moveCount;
            bufferA = null;
            attackIndices = null;
            bufferB = null;
            bufferD = null;
            if (minCount > 0)
                bufferA = new byte[minCount];
            if(attackCount > 0)
                attackIndices = new byte[attackCount];
            if(enemyCount > 0)
                bufferB = new byte[enemyCount];
            if(moveCount > 0)
                bufferD = new byte[moveCount];
            
            int minIndex = 0, attackIndex = 0, enemyIndex = 0, moveIndex = 0;
            for(int idx = 0; idx < levelCount; idx++)
            {
              byte kind3;
                if ((kind3 = bulletTable[idx][7]) == 16)
                    bufferA[minIndex++] = (byte)idx;
                if (kind3 == 10 || kind3 == 26)
                    attackIndices[attackIndex++] = (byte)idx;
                if (kind3 == 19)
                    bufferB[enemyIndex++] = (byte)idx;
                if (kind3 == 12 || kind3 == 29 || kind3 == 10 || kind3 == 19)
                    bufferD[moveIndex++] = (byte)idx;
            }
    }
  
    /**
     * A non-negative animSeq entry is the cost itself. A negative entry is resolved from the
     * following byte only for kind 18, and any other kind returns the negative value.
     */
    private static int getUnitCost(byte[] unit, int index)
    {
        byte kind = unit[index++];
        byte value = animSeq[kind];
        if(value >= 0)
        {
            return value;
        }
        if(kind == 18)
        {
            if(unit[index] == 0)
                value = 2;
            else
            if(unit[index] == 1)
            {
                value = 5;
            } else
            {
                value = 3;
            }
        }
        return value;
    }
    
    private static void tickShieldTimers(int timeDelta)
    {
        for(int idx = 0; idx < minX; idx++)
        {
            int unitIdx = bufferA[idx] & 0xff;
            byte flags = bulletTable[unitIdx][4];
            if((flags & 2) != 0)
            {
                byte[] entry = bulletTable[unitIdx];
                int timer = 0;
                // Bytes 10 and 11 hold the remaining time, bytes 8 and 9 its start value.
                if((timer = (entry[10] & 0xff) << 8 | entry[11] & 0xff) > 0)
                {
                    timer -= timeDelta;
                    entry[10] = (byte)(timer >> 8 & 0xff);
                    entry[11] = (byte)(timer & 0xff);
                    if(timer <= 0)
                    {
                        // Because flags is a byte, the mask 0xffffff80 is non-zero exactly when
                        // its top bit is set, so bit 2 is cleared unless bit 1 is set and the top
                        // bit is clear.
                        if((flags & 1) == 0 || (flags & 0xffffff80) != 0)
                        {
                            bulletTable[unitIdx][4] &= (byte)~2;
                        }
                        pushFrame(unitIdx, (byte)-1);
                        // Reloading from bytes 8 and 9 restarts the countdown, so an expired timer
                        // repeats instead of stopping, and any negative overshoot is overwritten.
                        entry[10] = entry[8];
                        entry[11] = entry[9];
                    }
                }
            }
        }
    }
    
    private static void updateMoveUnits()
    {
        for(int idx = 0; idx < enemyCountA; idx++)
        {
            int unitIdx = bufferB[idx] & 0xff;
            if((bulletTable[unitIdx][4] & 2) != 0)
            {
                int cellValue = cellState(bulletTable[unitIdx][0], bulletTable[unitIdx][1]);
                // This fires only on a change: the cell becoming 0 while triggered, or becoming
                // non-zero while untriggered. The flag then records whether the cell is non-zero.
                if((!triggered[unitIdx] || cellValue <= 0) && (triggered[unitIdx] || cellValue != 0))
                {
                    if(cellValue == 0)
                        triggered[unitIdx] = false;
                    else
                        triggered[unitIdx] = true;
                    byte x = bulletTable[unitIdx][8];
                    byte y = bulletTable[unitIdx][9];
                    int tile;
                    // Byte 10 picks the tile pair: 0 gives 26 when the cell is empty and 27
                    // otherwise, any other value gives 29 when empty and 28 otherwise.
                    if(bulletTable[unitIdx][10] == 0)
                    {
                        if(cellValue == 0)
                            tile = 26;
                        else
                            tile = 27;
                    } else
                    if(cellValue == 0)
                        tile = 29;
                    else
                        tile = 28;
                    board[y][x] = (byte)tile;
                    queueEvent(bulletTable[unitIdx][0], bulletTable[unitIdx][1]);
                    queueEvent(x, y);
                    pushFrame(unitIdx, (byte)-1);
                }
            }
        }
    }
    
    private static void updateAttackUnits()
    {       
        for(int idx = 0; idx < attackCount2; idx++)
        {
            int unitIndex = attackIndices[idx] & 0xff;
            byte flags = bulletTable[unitIndex][4];
            if((flags & 2) != 0)
            {   
                byte attackerX = bulletTable[unitIndex][0];
                byte attackerY = bulletTable[unitIndex][1];
                byte attackWidth = bulletTable[unitIndex][2];
                byte attackHeight = bulletTable[unitIndex][3];
                byte attackType = bulletTable[unitIndex][7];
                boolean inRange = false;
                if(attackType == 10)
                {
                    for(byte rangeY = attackerY; rangeY < attackerY + attackHeight; rangeY++)
                        for(byte rangeX = attackerX; rangeX < attackerX + attackWidth; rangeX++)
                            if(rangeX >= 0 && rangeY >= 0 && rangeX < mapWidth && rangeY < mapHeight)
                            {
                                if(tileCode(rangeX, rangeY) >= 8)
                                    inRange = true;
                                if(unitIndexAt(rangeX, rangeY) >= 0)
                                    inRange = true;
                            }

                    for(int i4 = 0; i4 < bossPhase; i4++)
                        if (cellData[6][i4] != 1)
                        {
                            byte cellX = cellData[1][i4];
                            byte cellY = cellData[0][i4];
                            if(cellX >= attackerX && cellY >= attackerY && cellX <= (attackerX + attackWidth) - 1 && cellY <= (attackerY + attackHeight) - 1)
                                inRange = true;
                        }

                    for(int unitIndex2 = 0; unitIndex2 < unitCount; unitIndex2++)
                        if(unitState[unitIndex2] == 0)
                        {
                            // Unit positions carry 8 fraction bits and 12 pixels per cell: 9216 /
                            // 12 = 768, and 768 >> 8 = 3, so the unit is in cell 3.
                            int unitX1 = unitX[unitIndex2] / 12 >> 8;
                            int unitY1 = unitY[unitIndex2] / 12 >> 8;
                            if(unitX1 >= attackerX && unitY1 >= attackerY && unitX1 <= (attackerX + attackWidth) - 1 && unitY1 <= (attackerY + attackHeight) - 1)
                                inRange = true;
                        }
                }
                // If both cursors are inside the area, the later one, cursor 1, is the one passed
                // to pushFrame.
                byte cursorIndex = -1;
                for(byte cursorNum2 = 0; cursorNum2 < 2; cursorNum2++)
                    if(cursorX[cursorNum2] >= attackerX && cursorY[cursorNum2] >= attackerY && cursorX[cursorNum2] <= (attackerX + attackWidth) - 1 && cursorY[cursorNum2] <= (attackerY + attackHeight) - 1)
                    {
                        inRange = true;
                        cursorIndex = cursorNum2;
                    }

                byte attackerCursorX = bulletTable[unitIndex][8];
                byte attackerCursorY = bulletTable[unitIndex][9];
                // With nothing inside its area, a kind-10 unit still counts as pressed when its
                // target cell holds a unit, or a piece that is neither pending build.
                if(attackType == 10 && inRange == false)
                {
                    byte lockedUnitIdx;
                    if((lockedUnitIdx = findPiece(attackerCursorX, attackerCursorY, -1)) >= 0 && pendingBuild[0] != lockedUnitIdx && pendingBuild[1] != lockedUnitIdx)
                        inRange = true;
                    if(unitIndexAt(attackerCursorX, attackerCursorY) >= 0)
                        inRange = true;
                }
                // The triggered flag makes press and release edge-triggered. The continue
                // statements skip the queued event when nothing changed.
                if(inRange == true)
                {
                    if(triggered[unitIndex] == true)
                        continue;
                    triggered[unitIndex] = true;
                    pushFrame(unitIndex, cursorIndex);
                    if(attackType == 10)
                    {
                        // The tile under the target is saved in byte 10 first, because release
                        // writes it back unchanged. 26 becomes 27, 29 becomes 28 and anything else
                        // is cleared.
                        int tile = board[attackerCursorY][attackerCursorX] & 0xff;
                        bulletTable[unitIndex][10] = (byte)tile;
                        if(tile == 26)
                            tile = 27;
                        else
                        if(tile == 29)
                            tile = 28;
                        else
                            tile = 0;
                        board[attackerCursorY][attackerCursorX] = (byte)tile;
                    } else
                    {
                        if(bulletTable[unitIndex][10] == 0)
                            tileFlags[attackerCursorY][attackerCursorX] = 30;
                        else
                            tileFlags[attackerCursorY][attackerCursorX] = 31;
                        // Only non-kind-10 presses can end the round, and never while autoPlay is
                        // non-zero.
                        if(autoPlay == 0)
                            checkTurnEnd();
                    }
                } else
                {
                    if(triggered[unitIndex] == false)
                        continue;
                    triggered[unitIndex] = false;
                    if(attackType == 10)
                    {
                        board[attackerCursorY][attackerCursorX] = bulletTable[unitIndex][10];
                        // A cursor standing on the released cell has its counter reset and its
                        // attack timer cleared.
                        for(int l = 0; l < 2; l++)
                            if (cursorX[l] == attackerCursorX && cursorY[l] == attackerCursorY)
                            {
                                cursorCounters[l] = resetTimerValue;
                                attackTimer[l] = 0;
                                animTime = 1;
                            }
                    } else
                    {
                        tileFlags[attackerCursorY][attackerCursorX] = 0;
                    }
                }
                queueEvent(attackerCursorX, attackerCursorY);
            }
        }
    }
    
    /**
     * Ends the round only when every active non-kind-10 entry in the attack list is triggered.
     * With no such entries the round ends at once.
     */
    private static void checkTurnEnd()
    {
        for (int i = 0; i < attackCount2; i++)
        {
            int unitIdx = attackIndices[i] & 255;
            byte flags = bulletTable[unitIdx][4];
            if ((flags & 2) != 0)
            {
                byte kind = bulletTable[unitIdx][7];
                if (kind != 10 && !triggered[unitIdx])
                {
                    return;
                }
            }
        }
        endRound(33);
    }
 
    /**
     * Kinds 10, 19 and 16 are never marked. A negative layer matches every other kind. When param1
     * is 1 the test is flag 0x40, otherwise bit 1 of byte 5.
     */
    private static boolean markUnitsInArea(int x, int y, int dir, int param1, int layer)
    {
        boolean hit = false;
        for(int idx = 0; idx < levelCount; idx++)
        {
            byte flags = bulletTable[idx][4];
            if((flags & 2) != 0)
            {
                byte kind = bulletTable[idx][7];
                if(kind != 10 && kind != 19 && kind != 16 &&
                        (layer < 0 || layer == kind) && (
                  (param1 == 1 ? (flags & 0x40) != 0 : (bulletTable[idx][5] & 1) != 0)))
                {
                    byte aX = bulletTable[idx][0]; 
                    byte aY = bulletTable[idx][1]; 
                    byte mX = bulletTable[idx][2]; 
                    byte mY = bulletTable[idx][3]; 
                    if((x < aX) || (y < aY) || (x > ((aX + mX) - 1)) || (y > ((aY + mY) - 1)))
                    {
                        continue;
                    }
                    // A dir of 0 or below skips the direction test. Otherwise dir must be 1 or
                    // more and index dirBits, whose mask must be set in flags.
                    if(dir<=0 || (flags & dirBits[dir - 1])!=0)
                    {
                        // param1 is narrowed to a byte and passed on as the cursor index.
                        pushFrame(idx, (byte)param1);
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }
    
    private static void showResultMessages()
    {
        int rank = getAverageScore();
        // difficulty is read as milliseconds: 3725000 gives 3725 s, which prints as 1h 2m 5s.
        int totalSeconds = difficulty / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 60 * 60) / 60;
        int seconds = totalSeconds - hours * 60 * 60 - minutes * 60;
        String timeText = (new StringBuffer()).append(hours).append("h ").append(minutes).append("m ").append(seconds).append("s").toString();
        // keyLabels and hexKeyCodes are indexed by rank, which ranges from 0 to 5, so both need at
        // least six entries.
        pushMessage(84, new String[] {keyLabels[rank], Resources.getText(hexKeyCodes[rank]), timeText, "" + tickCount, "" + coins }, -1);
        pushMessage(97, null, -1);
        // A lower rank queues more messages: rank 5 gets none of these five, and rank 0 gets all
        // of them.
        if(rank < 5)
            pushMessage(93, null, -1);
        if(rank < 4)
            pushMessage(94, null, -1);
        if(rank < 3)
            pushMessage(91, null, -1);
        if(rank < 2)
            pushMessage(92, null, -1);
        if(rank < 1)
            pushMessage(95, null, -1);
    }
    
    /**
     * An interval below 10 scores 5, which also keeps interval / 10 from being 0 below. For
     * interval 100 and distance 125, (125 - 100) / 10 + 1 = 3, and distance 100 scores 1.
     */
    private static int getTileScore(int v)
    {
        int distance = cellDistances[defaultIndices[v]];
        int interval = itemBonuses[v];
        if (interval < 10)
        {
            return 5;
        }
        if (distance < interval)
        {
            return 0;
        }
        int result = (distance - interval) / (interval / 10) + 1;
        if (result > 5)
        {
            result = 5;
        }
        return result;
    }
    
    /**
     * At least one itemBonuses entry must be non-negative, otherwise countedTiles is 0 and the
     * integer division throws. A total of 7 over 2 tiles gives (7 + 1) / 2 = 4.
     */
    private static int getAverageScore()
    {
        int totalScore = 0, countedTiles = 0;
        for(int idx = 0; idx < defaultIndices.length; idx++)
        {
            if(itemBonuses[idx] >= 0)
            {
                totalScore += getTileScore(idx);
                countedTiles++;
            }
        }

        // Rounded average, capped at 5.
        int averageScore = (totalScore + (countedTiles >> 1)) / countedTiles;
        if(averageScore > 5)
            averageScore = 5;
        return averageScore;
    }
    
    private static void drawCursors(Graphics graphics, boolean param1)
    {
        int posTemp;
        int posX, posY;
        byte dir;
        boolean flag1 = false;
        for(int loopIndexA = 0; loopIndexA < flagsArray.length; loopIndexA++)
            if(flagsArray[loopIndexA])
            {
                // Map icons are drawn only when param1 is false, and fixed icons only when it is
                // true. The others are skipped.
                if(!iconFixed[loopIndexA] && !param1)
                {
                    // Grid coordinates become screen coordinates relative to viewOffset, with the
                    // view centred on the screen.
                    posX = iconKinds[loopIndexA] * 12 - 6 - viewOffset[0] + (defaultWidth >> 1);
                    posY = iconRows[loopIndexA] * 12 - 6 - viewOffset[1] + (viewHeight >> 1);
                    dir = iconDirs[loopIndexA];
                    flag1 = false;
                    graphics.setClip(0, 0, defaultWidth, viewHeight);
                } else
                if(iconFixed[loopIndexA] && param1)
                {
                    animTime = 1;
                    byte slot = iconKinds[loopIndexA];
                    posY = viewHeight;
                    if(slot == 0)
                        posX = iconEdge;
                    else
                    if(slot == 1)
                        posX = iconRight + 6;
                    else
                    if(slot == 2)
                        posX = iconMiddle;
                    else
                        posX = iconLeft;
                    dir = 2;
                    flag1 = true;
                    graphics.setClip(0, 0, defaultWidth, defaultHeight);
                } else
                {
                    continue;
                }
                // Bobbing offset that goes 0..10 and back.
                posTemp = (frameCount * 1) / 50 % 20;
                if(posTemp > 10)
                    posTemp = 10 - (posTemp - 10);

                // The icon bobs along its direction: dir 3 moves right, 1 left, 4 down and 2 up.
                // iconFrames[dir - 1] needs dir from 1 to 4.
                int i = 0, k = 0;
                if(dir == 3)
                    i = 1;
                else
                if(dir == 1)
                    i = -1;
                else
                if(dir == 4)
                    k = 1;
                else
                if(dir == 2)
                    k = -1;
                posX += posTemp * i;
                posY += posTemp * k;
                if(!flag1)
                    Resources.drawAsset(posX, posY, iconFrames[dir - 1], graphics);
                else
                    drawSpriteCentered(posX, posY, iconFrames[dir - 1], graphics);
            }

    }

    private static void showMenu(TextBox items[], int height)
    {
        int infoWidth = 0;
        int totalHeight = 0;
      for(int idx = 0; idx < items.length; idx++)
        {
            if(infoWidth < items[idx].width)
                infoWidth = items[idx].width;
            totalHeight += items[idx].height + 2;
        }

        // Removes the 2-pixel gap counted after the last item.
        totalHeight -= 2;
        // MIDP constants 32, 0, 0 are the proportional face, plain style and medium size. Two
        // lines of this font plus 8 pixels of margin limit the box height.
        Font font = Font.getFont(32, 0, 0);
        int k1 = font.getHeight() + 4;
        if(height + 8 > defaultHeight - k1 * 2)
            height = (defaultHeight - k1 * 2) - 8;
        
        inventory = items;
        menuHeight = height;
        menuWidth = infoWidth;
        contentTop = 0;
        contentHeight = height;
        int topArrowHeight = Resources.getMetric(141, 3) + 2;
        int bottomArrowHeight = Resources.getMetric(142, 3) + 2;
        // When the content overflows, room for both arrows is taken from the visible area. A total
        // of 150, a height of 100 and arrows of 8 each give 84 visible and a maxScroll of 66.
        if(totalHeight > contentHeight)
        {
            contentTop += topArrowHeight;
            contentHeight -= topArrowHeight + bottomArrowHeight;
            maxScroll = totalHeight - contentHeight;
        } else
        {
            maxScroll = 0;
        }
        menuCursor = 0;
        Input.reset();
        lockInput = false;
        animTime = 1;
    }

    // Scrolls the shown box down by 20 pixels.
    public final void scrollDown()
    {
        menuCursor += 20;
        if(menuCursor > maxScroll)
        {
            menuCursor = maxScroll;
        }
    }
    
    // Scrolls the shown box up by 20 pixels.
    public final void scrollUp()
    {
        menuCursor -= 20;
        if(menuCursor < 0)
        {
            menuCursor = 0;
        }
    }
    
    private static void drawMenu(Graphics graphics, int xPos, int yPos, boolean shadowEffect)
    {
        graphics.setClip(xPos - 1, yPos, menuWidth + 2, menuHeight);
        // Shadow passes draw only text in the colour set by the caller, with no arrows, highlight
        // or frames.
        if(shadowEffect == false && maxScroll > 0)
        {
          if(menuCursor > 0)
              Resources.drawAsset(xPos + (menuWidth >> 1) + Resources.getMetric(141, 4) - (Resources.getMetric(141, 2) >> 1), yPos + Resources.getMetric(141, 5), 141, graphics);
            if(menuCursor < maxScroll)
              Resources.drawAsset(xPos + (menuWidth >> 1) + Resources.getMetric(142, 4) - (Resources.getMetric(142, 2) >> 1), (yPos + menuHeight) - Resources.getMetric(142, 5) - Resources.getMetric(142, 3), 142, graphics);
        }
        graphics.setClip(xPos - 1, yPos + contentTop, menuWidth + 2, contentHeight + 1);
        int elemY = yPos + contentTop + 1;
        for(int idx = 0; idx < inventory.length; idx++)
        {
            TextBox item = inventory[idx];
            int elemX = xPos;
            if((item.flags & 2) != 0)
                elemX = xPos + (menuWidth - item.width >> 1);
            // Item 0 is never recoloured. Item i is drawn white when it matches page i - 1 and
            // grey otherwise.
            if(shadowEffect == false)
                if(idx > 0)
                    if(idx - 1 == menuPage)
                    {
                        graphics.setColor(0xffffff);
                    } else
                    {
                        graphics.setColor(0x808080);
                    }
            int boxX = 0, boxY = 0, boxW = 0, boxH = 0;
            int savedColor = 0;
            if(shadowEffect == false && item.frames != null)
            {
                savedColor = graphics.getColor();
                short[] spriteInfo = Resources.spriteData[item.frames[0]];
                int jx = spriteInfo[4];
                int kx = spriteInfo[5];
                boxW = spriteInfo[2];
                boxH = spriteInfo[3];
                boxX = (elemX + item.offsetX) - jx;
                // Subtracting menuCursor scrolls every item. The clip hides what leaves the
                // content area.
                boxY = (elemY - menuCursor + item.offsetY) - kx - 1;
                graphics.setColor(0);
                // The clip is widened to paint the black backing and grey outline of a framed
                // item, then restored to the content area.
                graphics.setClip(boxX - 1, boxY - 1, boxW + 4, boxH + 5);
                graphics.fillRect(boxX - 1, boxY - 1, boxW + 4, boxH + 5);
                graphics.setColor(savedColor);
                graphics.setClip(xPos - 1, yPos + contentTop, menuWidth + 2, contentHeight + 1);
            }
            item.paint(graphics, elemX, elemY - menuCursor);
            if(shadowEffect == false && item.frames != null)
            {
                graphics.setClip(xPos - 2, (yPos + contentTop) - 1, menuWidth + 3, contentHeight + 2);
                graphics.setColor(0xc0c0c0);
                graphics.drawRect(boxX - 2, boxY - 1, boxW + 3, boxH + 3);
                graphics.setClip(xPos - 1, yPos + contentTop, menuWidth + 2, contentHeight + 1);
                graphics.setColor(savedColor);
            }
            elemY += item.height + 2;
        }

    }

    private static void drawMenuBox(Graphics graphics)
    {
        int initialStartX = (defaultWidth - menuWidth >> 1) - 4;
        int startY;
        // Mode 3 with a pending menu fixes the box at y 76 and skips the shadow.
        if(mode == 1)
            startY = (viewHeight - menuHeight >> 1) - 4;
        else if(mode == 3 && pendingMenuId >= 0)
            startY = 76;
        else
            startY = (defaultHeight - menuHeight >> 1) - 4;
        if(mode != 3)
        {
            // Shadow drawn at the four diagonal offsets.
            graphics.setClip(initialStartX, startY, menuWidth + 8, menuHeight + 8);
            graphics.setColor(0);
            for(int idx = -1; idx < 2; idx++)
            {
                for(int idx2 = -1; idx2 < 2; idx2++)
                {
                    if(idx2 != 0 && idx != 0)
                    {
                        drawMenu(graphics, initialStartX + 4 + idx2, startY + 4 + idx, true);
                    }
                }

            }

        }
        graphics.setColor(0xffffff);
        drawMenu(graphics, initialStartX + 4, startY + 4, false);
        graphics.setClip(0, 0, defaultWidth, defaultHeight);
    }

    // Closes the current message and shows the next queued one, if any.
    public static final void dismissMessage()
    {
        int bonusCount = 0;
        if(bonusTimer > 0)
        {
            // Only a box with more than one item reports the selected page before it is discarded.
            if(inventory.length > 1)
                pushFrame(labelKeys[menuPage], labelTypes[0]);
            for(; bonusCount < bonusTimer - 1; bonusCount++)
            {
                labelSets[bonusCount] = labelSets[bonusCount + 1];
                // labelKeys holds two bytes per queued entry, so its indices step by 2 while the
                // other arrays step by 1.
                labelKeys[bonusCount << 1] = labelKeys[bonusCount + 1 << 1];
                labelKeys[(bonusCount << 1) + 1] = labelKeys[(bonusCount + 1 << 1) + 1];
                labelTypes[bonusCount] = labelTypes[bonusCount + 1];
            }
            
            // Slots past the shifted entries are nulled so no stale box is shown again.
            for(; bonusCount < labelSets.length; bonusCount++)
                labelSets[bonusCount] = null;

            bonusTimer--;
            if(bonusTimer > 0)
            {
                showTopMenu();
                return;
            }
            exitFlag = false;
            
            gameOver = false;
            animTime = 1;
            Input.reset();
            lockInput = true;
            // pendingAction fires once, when the last queued message closes, and is then cleared
            // to -1.
            if(pendingAction == 1)
            {
                resetSide();
            }
            pendingAction = -1;
        }
    }

    private static void showTopMenu()
    {
        int height = 0;
        if(bonusTimer > 0)
        {
            for(int idx = 0; idx < labelSets[0].length; idx++)
                height += labelSets[0][idx].height + 2;

            // The -2 and +2 cancel, so the height keeps a 2-pixel gap after the last item before
            // the per-mode caps.
            height -= 2;
            height += 2;
            if(mode == 1)
            {
                if(height > (viewHeight - 4) - 4)
                    height = (viewHeight - 4) - 4;
            } else
            if(mode == 3 && pendingMenuId >= 0)
            {
                if(height > (defaultHeight - 80) - 12)
                    height = (defaultHeight - 80) - 12;
            } else
            if(height > defaultHeight)
                height = defaultHeight;
            menuPage = 0;
            showMenu(labelSets[0], height);
            exitFlag = true;
            gameOver = true;
            actionState = 0;
        }
    }

    private static void pushMessage(int id, String[] parts, int fontSize)
    {
        String fullText;
        if (parts == null)
        {
            fullText = Resources.getText(id);
        }
        else
        {
            fullText = Resources.formatString(id, parts);
        }
        TextBox menuEntry;
        // A negative fontSize selects the three-argument constructor. Either way the text wraps to
        // 16 pixels less than the screen width.
        if(fontSize >= 0)
            menuEntry = new TextBox(fullText, defaultWidth - 16, 0, fontSize);
        else
            menuEntry = new TextBox(fullText, defaultWidth - 16, 2);
        TextBox[] entries = new TextBox[1];
        entries[0] = menuEntry;
        // When the queue is full, bonusTimer stays at the last slot, so each new message
        // overwrites the previous one there.
        labelSets[bonusTimer] = entries;
        if(bonusTimer < labelSets.length - 1)
            bonusTimer++;
    }
}
