public final class GameScreen extends Screen {
  public static byte mode = 0;
  public static int actionState = 0;
  private static int viewHeight = Screen.defaultHeight - 20;
  private static boolean paused;
  private static boolean dirty = false;
  private static int[] viewOffset = new int[4];
  private static boolean needsRedraw;
  private static boolean needsRebuild;
  private static boolean firstFrame = true;
  private static boolean pendingFlag = false;
  public static int currentPlayer = 0;
  private static boolean switchPlayerRequested = false;
  private static byte canPassGates = 0;
  private static byte canPushBlocked = 0;
  private static byte canBreakWalls = 0;
  private static boolean animating = false;
  private static int[] baseX = new int[2];
  private static int[] baseY = new int[2];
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
  private static int pendingCount;
  private static int stepCount;
  private static boolean needsRedraw2;
  public static boolean[] active = new boolean[2];
  private static boolean[] isVisible = new boolean[2];
  private static boolean[] isLocked = new boolean[2];
  private static final short[][] playerOneFrames = {{59, 60, 59, 61}, {56, 57, 56, 58}, {50, 51, 50, 52}, {53, 54, 53, 55}};
  private static final short[][] playerTwoFrames = {{120, 121, 120, 122}, {117, 118, 117, 119}, {111, 112, 111, 113},
      {114, 115, 114, 116}};
  private static byte[] markerX = new byte[2];
  private static byte[] nextTileIndex = new byte[2];
  private static boolean[] hasTarget = new boolean[2];
  public static int centerValue;
  private static int[] attackTimer = new int[2];
  private static int[] cursorCounters = new int[2];
  private static int[] healthBars = new int[2];
  private static short[] iconIndex = {67, 65, 66, -1};
  private static final int[] baseDelay = {1600, 800, 800};
  private static final int[] levelTimes = {4000, 2000, 2000};
  private static final int[] holdTable = {6000, 3000, 3000};
  private static int[] cooldown = {-1, -1};
  private static final byte[] moveRates = {2, 3, 0, 1};
  private static byte key_history_position;
  private static byte key_history_position2;
  private static byte key_history_position3;
  private static byte key_history_position4;
  private static byte key_history_position5;
  private static final byte[] cheat_code1;
  private static final byte[] cheat_code2;
  private static final byte[] cheat_code3;
  private static final byte[] cheat_code4;
  private static final byte[] cheat_code5;
  private static boolean gameOver;
  private static int frameCount;
  public static int difficulty;
  private static int activeIndex;
  private static boolean cameraMoving;
  private static int scrollOffset;
  private static int scrollLimit;
  private static byte cameraMode;
  public static byte[] levelData;
  public static Sprite sprite;
  public static Sprite[] sprites;
  public static byte[][] board;
  private static int mapIndex;
  private static byte mapWidth;
  private static byte mapHeight;
  private static byte autoPlay;
  public static byte attackMode;
  private static int lastFrame;
  public static int currentLevel;
  private static byte[] tileFlags2;
  private static byte[] pieceCol;
  private static byte[] pieceRow;
  private static byte[] markerTile;
  public static byte difficulty2;
  private static boolean regionDirty;
  private static int unitCount;
  private static byte[] unitState;
  private static byte[] entryTags;
  private static int[] unitX;
  private static int[] unitY;
  private static int[] entryRanges;
  private static int[] entryPrices;
  private static byte[] entryFlagsA;
  private static byte[] entryFlagsB;
  private static int[] segmentTimer;
  private static boolean mapRebuilt;
  private static byte[][] cellData;
  private static int dirtyMinRow;
  private static int dirtyMinCol;
  private static int dirtyMaxRow;
  private static int bossTimer;
  private static boolean cameraDisabled;
  public static int redrawFlag;
  private static boolean isTransitioning;
  private static int bottomLimit;
  private static int attackingPlayer;
  private static int unitTimerFrame;
  private static int unitTimerSlot;
  private static boolean inputLocked;
  private static boolean frozen2;
  private static boolean canSpawn;
  private static int frameDepth;
  private static boolean stepFinished;
  private static boolean chainFlag;
  private static boolean cancelled;
  private static int exitCode;
  public static int bonusTimer;
  private static byte[] flagArray;
  private static int actorCount;
  public static int countdown;
  private static byte cameraTarget;
  private static boolean cameraFree;
  private static boolean finalFlag;

  /**
   * ============================ 키 히스토리 체커 ============================
   */
  private static void matchKeySequence(final int keyCode) {
    if (inputLocked) {
      return;
    }

    if (active[currentPlayer] && isVisible[currentPlayer]) {

      // 치트 1: 통과/밀기/파괴 제한 해제
      if (cheat_code1[key_history_position] == keyCode) {
        key_history_position++;
        if (key_history_position == cheat_code1.length) {
          canPassGates = 1;
          canPushBlocked = 1;
          canBreakWalls = 1;
          // The position resets after a full match so the same sequence can be entered again.
          key_history_position = 0;
        }
      } else {
        key_history_position = 0;
      }

      // 치트 2
      if (cheat_code2[key_history_position2] == keyCode) {
        key_history_position2++;
        if (key_history_position2 == cheat_code2.length) {
          endRound(33);
          key_history_position2 = 0;
        }
      } else {
        key_history_position2 = 0;
      }

      // 치트 3: 현재 플레이어 주변에 유닛 생성
      if (cheat_code3[key_history_position3] == keyCode) {
        key_history_position3++;
        if (key_history_position3 == cheat_code3.length) {
          // There are 64 attempts. Any position off the map, occupied, or holding a piece is
          // skipped, so fewer units may appear.
          for (int i = 0; i < 64; i++) {
            byte x = (byte) (nextRandom() % 6 + cursorCol[currentPlayer]);
            byte y = (byte) (nextRandom() % 6 + cursorRow[currentPlayer]);
            if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) continue;
            if (occupancyAt(x, y) != 0) continue;
            int idx = cellIndex((int) x, (int) y);
            // Only cells whose index is below 8 receive a unit; those cells have no tileFlags2
            // entry, since index minus 8 is negative.
            if (idx >= 8) continue;
            // The unsigned shift keeps the type non-negative, so it is always 1 to 4.
            if (pieceIndexAt(x, y) < 0) spawnUnit(x, y, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
          }
          key_history_position3 = 0;
        }
      } else {
        key_history_position3 = 0;
      }

      // 치트 4: 토글
      if (cheat_code4[key_history_position4] == keyCode) {
        key_history_position4++;
        if (key_history_position4 == cheat_code4.length) {
          if (!needsRedraw2) {
            needsRedraw2 = true;
          } else {
            needsRedraw2 = false;
          }
          redrawFlag = 1;
          key_history_position4 = 0;
        }
      } else {
        key_history_position4 = 0;
      }

      // 치트 5: 두 플레이어 위치에 유닛 두 개 추가
      if (cheat_code5[key_history_position5] == keyCode) {
        key_history_position5++;
        if (key_history_position5 == cheat_code5.length) {
          // All nine parallel arrays are grown by two and swapped in together, so every index
          // stays valid across them. Fields not set below stay zero for the two new entries.
          byte[] p1 = new byte[unitCount + 2];
          byte[] p2 = new byte[p1.length];
          byte[] p3 = new byte[p1.length];
          byte[] p4 = new byte[p1.length];
          int[] p5 = new int[p1.length];
          int[] p6 = new int[p1.length];
          int[] p7 = new int[p1.length];
          int[] p8 = new int[p1.length];
          int[] p9 = new int[p1.length];
          for (int i = 0; i < unitCount; i++) {
            p1[i] = unitState[i];
            p2[i] = entryTags[i];
            p3[i] = entryFlagsA[i];
            p4[i] = entryFlagsB[i];
            p5[i] = unitX[i];
            p6[i] = unitY[i];
            p7[i] = entryRanges[i];
            p8[i] = entryPrices[i];
            p9[i] = segmentTimer[i];
          }

          // The first added unit takes player 1's cell and the second takes player 0's.
          p3[unitCount] = cursorCol[1];
          p3[unitCount + 1] = cursorCol[0];
          p4[unitCount] = cursorRow[1];
          p4[unitCount + 1] = cursorRow[0];
          // New units use the same fixed-point pixel position as moving units: column 3 gives (3 *
          // 12) << 8 = 9216.
          p5[unitCount] = (p3[unitCount] * 12) << 8;
          p5[unitCount + 1] = (p3[unitCount + 1] * 12) << 8;
          p6[unitCount] = (p4[unitCount] * 12) << 8;
          p6[unitCount + 1] = (p4[unitCount + 1] * 12) << 8;

          p1[unitCount] = 0;
          p1[unitCount + 1] = 0;

          unitState = p1;
          entryTags = p2;
          entryFlagsA = p3;
          entryFlagsB = p4;
          unitX = p5;
          unitY = p6;
          entryRanges = p7;
          entryPrices = p8;
          segmentTimer = p9;
          unitCount = p1.length;

          redrawFlag = 1;
          key_history_position5 = 0;
        }
      } else {
        key_history_position5 = 0;
      }

      // In attack mode 1 the cheat sequences still advance, but movement and camera keys are
      // ignored.
      if (attackMode == 1) return;

      // Bits 1, 2, 4 and 8 mean up, down, left and right. Two key codes map to each bit, and
      // onRelease clears the same bits.
      switch (keyCode) {
        case 1:
        case 12:
          actionState |= 1;
          return;
        case 2:
        case 18:
          actionState |= 2;
          return;
        case 3:
        case 14:
          actionState |= 4;
          return;
        case 4:
        case 16:
          actionState |= 8;
          return;
        case 6:
        case 10:
          // Switching players is only requested when the camera is not free and neither player is
          // locked.
          if (!cameraFree && !isLocked[0]) {
            if (isLocked[1]) {
              return;
            }
            if (attackMode == 1) {
              return;
            }
            switchPlayerRequested = true;
          }
          break;
        case 7:
        case 15:
          if (!cameraFree) {
            hasTarget[currentPlayer] = true;
            return;
          }
          break;
        case 20:
          // Free camera toggles only when scrollOffset rests at either end (0 or bottomLimit in
          // the same shifted units) and attack mode is off.
          if (scrollOffset != 0 && scrollOffset != bottomLimit << 8 || attackMode != 0) {
            break;
          }
          if (!cameraFree) {
            cameraFree = true;
            cameraMode = 1;
            cameraMoving = true;
            return;
          }
          cameraFree = false;
          cameraMoving = false;
          return;
        default:
          break;
      }
      return;
    }
  }

  public final void onRelease(int i) {
    switch (i) {
      case 1:
      case 12:
        actionState &= ~1;
        return;
      case 2:
      case 18:
        actionState &= ~2;
        return;
      case 3:
      case 14:
        actionState &= ~4;
        return;
      case 4:
      case 16:
        actionState &= ~8;
        return;
      case 7:
      case 15:
        actionState &= ~0x10;
        break;
      default:
        break;
    }
  }

  private static void applyMovement(int player) {
    if (cameraFree) {
      return;
    }
    if (inputLocked) {
      return;
    }
    // An unlocked player who has just turned or been stopped must release every key before moving
    // again.
    if (!isLocked[player] && cursorHeld[player] && actionState != 0) {
      return;
    }
    cursorHeld[player] = false;
    // Only one axis moves per step, with priority left, right, up, down.
    if ((actionState & 4) != 0) {
      moveUnitStep(-1, 0, (byte) 3, (byte) 1, player);
    } else if ((actionState & 8) != 0) {
      moveUnitStep(1, 0, (byte) 1, (byte) 3, player);
    } else if ((actionState & 1) != 0) {
      moveUnitStep(0, -1, (byte) 4, (byte) 2, player);
    } else if ((actionState & 2) != 0) {
      moveUnitStep(0, 1, (byte) 2, (byte) 4, player);
    }
  }

  private static void moveUnitStep(int dx, int dy, byte newDir, byte oppositeDir, int player) {
    int cellValue;
    // Turning to a new direction while carrying a marker or unit only turns the player; movement
    // needs a second press.
    if (cursorType[player] != newDir) {
      boolean blocked = false;
      if (markerX[player] >= 0 && (cellData[6][markerX[player]] == 0 || cellData[6][markerX[player]] == 4)) {
        cellData[7][markerX[player]] = 1;
        dirty = true;
        cellData[4][markerX[player]] = newDir;
        blocked = true;
      }

      if (nextTileIndex[player] >= 0) {
        blocked = true;
      }

      // 방향만 바꾸고 이동하지 않음
      if (blocked) {
        cursorType[player] = newDir;
        cursorHeld[player] = true;
        return;
      }
    }

    cursorType[player] = newDir;
    int newX = cursorCol[player] + dx;
    int newY = cursorRow[player] + dy;

    if (newX >= 0 && newY >= 0 && newX < mapWidth && newY < mapHeight) {

      // 새로운 좌표의 오브젝트
      byte a = findPiece(newX, newY, -1);
      byte prevValueOfA = markerX[player];

      if (a >= 0 && prevValueOfA >= 0) {
        byte pieceState = cellData[6][a];
        if (pieceState == 2 || pieceState == 3) {
          if (cellData[5][a] > 0 && cellData[6][prevValueOfA] == 3 && cellData[5][prevValueOfA] <= 0) {
            cellData[5][prevValueOfA] = 1;
            cellData[7][prevValueOfA] = 1;
            dirty = true;
          }

          if (cellData[5][a] <= 0 && cellData[6][prevValueOfA] == 3 && cellData[5][prevValueOfA] > 0) {
            cellData[5][a] = 1;
            cellData[7][a] = 1;
            dirty = true;
          }
        }
      }
      // 목표 좌표의 타일
      int toCell = cellIndex(newX, newY) - 8;
      // 현재 좌표의 타일
      int prevCell = cellIndex((int) cursorCol[player], (int) cursorRow[player]) - 8;

      int prevVibrationBits = 0;
      if (prevCell >= 0) {
        prevVibrationBits = tileFlags2[prevCell] & 16;
      }

      int toVibrationBits = 0;
      if (toCell >= 0) {
        toVibrationBits = tileFlags2[toCell] & 16;
      }

      // Moving between cells that differ in flag bit 16 is refused, except into or out of tiles 14
      // and 28.
      if (prevVibrationBits != toVibrationBits && prevCell != 14 && toCell != 14 && prevCell != 28 && toCell != 28) {
        if (markUnitsInArea(newX, newY, cursorType[player], player, -1) && active[player] && !isLocked[player]) {
          cursorHeld[player] = true;
        }
        return;
      }

      int pieceIndex, unitIndex;
      // A piece on a tile with flag 32 cannot be pushed, unless player 1 has canPushBlocked set or
      // attack mode 1 is on.
      if ((pieceIndex = pieceIndexAt(newX, newY)) >= 0 && (tileFlags2[markerTile[pieceIndex]] & 32) != 0 && (player != 1 || canPushBlocked != 1) && attackMode != 1) {
        pushMessage(99, (String) null, markerTile[pieceIndex]);
        return;
      }

      // 오브젝트 밀기
      int dx1 = 0, dy1 = 0;
      if (pieceIndex >= 0) {
        dx1 = newX + dx;
        dy1 = newY + dy;
        boolean pushBlocked = isObstructed(dx1, dy1);

        if ((cursorCol[1] == dx1 && cursorRow[1] == dy1) || (cursorCol[0] == dx1 && cursorRow[0] == dy1)) {
          pushBlocked = true;
        }

        // When the cell behind the piece is blocked or holds either player, the two swap: the
        // player steps back one cell and the piece takes the player's old cell. For example, a
        // player at (5,5) moving right into a piece at (6,5) with (7,5) blocked ends at (4,5), and
        // the piece moves to (5,5).
        if (pushBlocked) {
          newX = cursorCol[player] - dx;
          newY = cursorRow[player] - dy;
          // If the cell behind the player is also obstructed, nothing moves and the direction
          // change is the only effect.
          if (isObstructed(newX, newY)) return;

          toCell = cellIndex(newX, newY) - 8;

          queueEvent(cursorCol[player], cursorRow[player]);
          queueEvent(pieceCol[pieceIndex], pieceRow[pieceIndex]);
          pieceCol[pieceIndex] = cursorCol[player];
          pieceRow[pieceIndex] = cursorRow[player];
        } else {
          queueEvent(dx1, dy1);
          queueEvent(pieceCol[pieceIndex], pieceRow[pieceIndex]);
          pieceCol[pieceIndex] = (byte) dx1;
          pieceRow[pieceIndex] = (byte) dy1;
          // A piece pushed onto a unit clears that unit's flagArray entry.
          if ((unitIndex = unitAt(dx1, dy1)) >= 0) {
            flagArray[unitIndex] = 0;
          }
        }
      }

      boolean stop = false;
      if (toCell >= 0 && (tileFlags2[toCell] & 1) != 0) {
        stop = true;
      }

      // Tiles 11 and 12 are breakable. Breaking always stops the step and holds the cursor, so the
      // player must release and press again to enter.
      if (toCell != 11 && toCell != 12) {
        if (toCell == 17 || toCell == 33) {
          if ((player == 1 && canPassGates == 1) || attackMode == 1) {
            // Passing a gate drops a carried marker whose state is 4.
            if (prevValueOfA >= 0 && cellData[6][prevValueOfA] == 4) {
              markerX[player] = -1;
              prevValueOfA = -1;
              redrawFlag = 1;
            }

            stop = false;
          } else {
            pushMessage(99, (String) null, toCell);
            stop = true;
          }
        } else if (toCell == 31 || toCell == -1) {
          stop = false;
        }
      } else {
        // 부술 수 있는 블록
        if ((player == 1 && canBreakWalls == 1) || attackMode == 1) {
          if (toCell == 11) {
            board[newY][newX] = 39;
          } else {
            board[newY][newX] = 7;
          }
          queueEvent(newX, newY);
        } else {
          pushMessage(99, (String) null, toCell);
        }
        stop = true;
        cursorHeld[player] = true;
      }

      if (stop) {
        if (markUnitsInArea(newX, newY, cursorType[player], player, -1) && active[player] && !isLocked[player]) {
          cursorHeld[player] = true;
        }

        if ((cellValue = findEnemyType(toCell, newX, newY)) >= 0) {
          pushMessage(74, (String) null, cellValue);
        }

        animTimer[player] = 0;
        return;
      }

      // The from and to cells drive animateUnit until cursorSet is cleared on arrival.
      slotCharges[player] = cursorCol[player];
      slotHeight[player] = cursorRow[player];
      accelX[player] = newX;
      accelY[player] = newY;
      cursorSet[player] = true;
      ++pendingCount;
      // A carried marker moves to the target cell at once, before the walk animation finishes.
      if (prevValueOfA != -1) {
        cellData[0][prevValueOfA] = (byte) newY;
        cellData[1][prevValueOfA] = (byte) newX;
        if (cellData[4][prevValueOfA] != 0) {
          cellData[4][prevValueOfA] = cursorType[player];
        }
      }

      if (prevValueOfA >= 0) {
        dirty = true;
        if (cellData[5][prevValueOfA] == 1) {
          cellData[7][prevValueOfA] = 1;
        }
      }
      return;
    }
  }

  // 맵 밖, 오브젝트, 막힌 타일이면 true
  private static boolean isObstructed(int x, int y) {
    // Flag bits 1 and 16 block pushes, and a plain cell never does.
    if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || pieceIndexAt(x, y) >= 0) return true;
    int idx;
    if ((idx = cellIndex(x, y) - 8) < 0) return false;
    if ((tileFlags2[idx] & 1) != 0) return true;
    if ((tileFlags2[idx] & 16) != 0) return true;
    return false;
  }

  // 좌표의 타일(또는 오브젝트) 플래그에 mask 비트가 있는지 확인, 맵 밖이면 true
  private static boolean hasTileFlag(int x, int y, int mask) {
    if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return true;
    int idx;
    int pieceIdx;
    // A piece's own tile flags take the place of the cell underneath it.
    if ((pieceIdx = pieceIndexAt(x, y)) >= 0) idx = markerTile[pieceIdx];
    else if ((idx = cellIndex(x, y) - 8) < 0) return false;
    if ((tileFlags2[idx] & mask) != 0) return true;
    return false;
  }

  private static void animateUnit(int delta, int player) {
    int targetX = accelX[player];
    int targetY = accelY[player];
    int prevX = slotCharges[player];
    int prevY = slotHeight[player];
    targetX *= 12;
    targetY *= 12;
    targetX <<= 8;
    targetY <<= 8;
    prevX *= 12;
    prevY *= 12;
    prevX <<= 8;
    prevY <<= 8;
    int diffX = targetX - prevX;
    int diffY = targetY - prevY;

    int duration = 300;
    // One cell takes 300 ms, or 500 ms on level 0.
    if (currentLevel == 0) duration = 500;
    // Positions are fixed point, with 12 pixels per cell shifted left by 8. One cell right gives a
    // diff of 3072; at delta 50 and duration 300 that adds 512 per frame.
    int desX = baseX[player] + diffX * delta / duration;
    int desY = baseY[player] + diffY * delta / duration;

    // Arrival needs both axes to have reached or passed the target, so a large delta cannot
    // overshoot. The position then snaps exactly to the target cell.
    if ((baseX[player] <= targetX && desX >= targetX || baseX[player] >= targetX && desX <= targetX) && (baseY[player] <= targetY && desY >= targetY || baseY[player] >= targetY && desY <= targetY)) {
      // 목표 칸에 도착
      baseX[player] = targetX;
      baseY[player] = targetY;
      cursorSet[player] = false;
      tickAnimation(player);

      markUnitsInArea(accelX[player], accelY[player], 0, player, -1);
      updateAfterStep();
      isTransitioning = true;
      if (autoPlay == 1 && hasLineOfSight((int) cursorCol[0], (int) cursorRow[0], (int) cursorCol[1], (int) cursorRow[1], 3)) {
        endRound(33);
      }
      if (actionState == 0) {
        // With no key held, the timer is set to minus delta so the addition below brings it to
        // zero.
        animTimer[player] = -delta;
      }
    } else {
      baseX[player] = desX;
      baseY[player] = desY;
      tickAnimation(player);
    }

    animTimer[player] += delta;
    byte unit;
    // A carried unit copies the walker's fixed-point position every frame.
    if ((unit = nextTileIndex[player]) >= 0) {
      unitX[unit] = baseX[player];
      unitY[unit] = baseY[player];
    }
  }

  /*
   * ============================ 게임 루프 ============================
   */
  public final void onAction(int t) {
    int delta = t;
    // Delta is kept at least 1 so timers always advance.
    if (delta <= 0) delta = 1;
    if (countdown >= 0) {
      countdown -= delta;
      // The sound plays once, on the frame the countdown first drops below zero.
      if (countdown < 0 && AppController.soundEnabled) {
        RecordStore2.play(9, (String) null);
      }
    }
    // While toggled on by the fourth sequence, both players' attack timers are refilled to
    // centerValue every frame.
    if (needsRedraw2) {
      attackTimer[0] = centerValue;
      attackTimer[1] = centerValue;
    }

    frameCount += delta;
    difficulty += delta;
    // frameCount and difficulty keep counting after the game ends.
    if (gameOver) {
      return;
    }
    showTopMenu();

    switch (mode) {
      case 1:
        if (finalFlag) {
          if (paused) {
            updateViewport();
          }
        } else {
          updateTurn(delta);
          updateSlide(delta);
        }

        activeIndex -= delta;
        break;
      case 3:
        runStageScript(delta);
        break;
      case 4:
        tickSlot(delta);
        break;
      default:
        break;
    }
    scrollPanel(delta);
    firstFrame = false;
  }

  private static void updateTurn(int delta) {
    int arr;

    // 플레이어 전환 요청 처리
    if (switchPlayerRequested) {
      switchPlayerRequested = false;
      actionState = 0;
      // The switch happens only if the other player is visible; otherwise the request is dropped.
      if (isVisible[(currentPlayer + 1) % 2]) {
        active[currentPlayer] = false;
        currentPlayer = (currentPlayer + 1) % 2;
        active[currentPlayer] = true;
        updateSideSwitch();

        // Camera target 2 is kept across player switches.
        if (cameraTarget != 2) {
          if (currentPlayer == 0) {
            cameraTarget = 0;
          } else {
            cameraTarget = 1;
          }
        }
      }
    }

    arr = currentPlayer;

    // Both loops start at the current player so that player is handled first.
    for (int i = 0; i < 2; ++i) {
      if (attackTimer[arr] <= 0 && cooldown[arr] < 0) {
        // cursorType must be 1 to 4 here. Direction 1 gives 200 * moveRates[0] = 400. A negative
        // cooldown means none is running.
        cooldown[arr] = 200 * moveRates[cursorType[arr] - 1];
        active[arr] = false;
      }

      arr = (arr + 1) % 2;
    }

    moveUnits(delta);
    tickShieldTimers(delta);

    if (mapRebuilt) {
      mapRebuilt = false;
      updateMoveUnits();
    }

    if (stepFinished) {
      stepFinished = false;
      markUnitsInArea(cursorCol[currentPlayer], cursorRow[currentPlayer], 0, currentPlayer, -1);
    }

    if (animating) {
      animating = false;
    } else if (!inputLocked) {
      if (isVisible[0]) {
        tickPlayerTimer(delta, 0);
      }

      if (isVisible[1]) {
        tickPlayerTimer(delta, 1);
      }
    }

    arr = currentPlayer;
    for (int i = 0; i < 2; ++i) {

      if (isVisible[arr] && frameDepth <= 0 && attackTimer[arr] > 0) {
        if (!cursorSet[arr]) {
          if (isLocked[arr] && actionState == 0) {
            runAutoMove(arr);
          }

          if (arr == currentPlayer || isLocked[arr]) {
            applyMovement(arr);
          }

          if (isLocked[arr]) {
            actionState = 0;
          }
        } else if (!cameraDisabled) {
          animateUnit(delta, arr);
        }
      }

      arr = (arr + 1) % 2;
    }

    if (updateCamera(delta)) {
      updateViewportSet(viewOffset[2], viewOffset[3], viewOffset[0], viewOffset[1]);
    }

    if (hasTarget[currentPlayer]) {
      placeUnit();
      hasTarget[currentPlayer] = false;
    }

    if (!cameraDisabled) {
      updateUnits(delta);
    }

    if (bonusTimer <= 0 && !frozen2 && canSpawn) {
      chainFlag = true;

      // popFrames must clear chainFlag eventually, or this loop never ends.
      while (chainFlag) {
        popFrames();
      }
    }

    if (!cameraDisabled) {
      updateBattle(delta);
    }

    // cameraDisabled suppresses animation, unit updates and battle for one turn only.
    cameraDisabled = false;
    updateViewport();

    if (cancelled) {
      cancelled = false;
      saveGame();
      lastFrame = currentLevel;
      finishRound(exitCode, (byte) 1);
    }
  }

  private static void updateViewport() {
    // A paused state forces a full render, while dirty alone redraws just the changed region.
    if (paused) {
      rebuildFog();
      needsRebuild = true;
    } else if (dirty) {
      rebuildFog();
      needsRedraw = true;
    }

    paused = false;
    dirty = false;

    if (needsRebuild) {
      renderFrame();
      needsRebuild = false;
    }

    if (needsRedraw) {
      needsRedraw = false;
      // 변경된 영역을 화면 범위로 잘라 다시 그림
      if (dirtyMinRow < 99) {
        int left = dirtyMinCol * 12;
        int top = dirtyMinRow * 12;
        // The right edge is one cell past bossTimer. All edges are clipped to the view centred on
        // viewOffset[0] and viewOffset[1].
        int right = (bossTimer + 1) * 12;
        int bottom = (dirtyMaxRow + 1) * 12;
        if (top < viewOffset[1] - (viewHeight >> 1) + 0) {
          top = viewOffset[1] - (viewHeight >> 1) + 0;
        }

        if (bottom > viewOffset[1] + (viewHeight >> 1) - 0 - 1) {
          bottom = viewOffset[1] + (viewHeight >> 1) - 0 - 1;
        }

        if (left < viewOffset[0] - (Screen.defaultWidth >> 1) + 0) {
          left = viewOffset[0] - (Screen.defaultWidth >> 1) + 0;
        }

        if (right > viewOffset[0] + (Screen.defaultWidth >> 1) - 0 - 1) {
          right = viewOffset[0] + (Screen.defaultWidth >> 1) - 0 - 1;
        }

        regionDirty = false;
        updateDirtyRegion(left, top, right, bottom);
        actorCount = 0;
      }
    }
  }

  private static void tickPlayerTimer(int elapsed, int player) {
    if (healthBars[player] >= 0) {
      healthBars[player] += elapsed;
      // The bar runs up to iconIndex.length * 100 = 400 ms, then -1 switches it off.
      if (healthBars[player] >= iconIndex.length * 100) {
        healthBars[player] = -1;
      }
    }

    if (cooldown[player] >= 0) {
      // startScroll fires once, on the tick the cooldown crosses 1200.
      if (cooldown[player] < 1200 && cooldown[player] + elapsed >= 1200) {
        startScroll(false);
      }

      cooldown[player] += elapsed;
      return;
    }

    boolean leaderPlaqueNotFirst = false;
    if (occupancyAt(cursorCol[player], cursorRow[player]) > 0) {
      leaderPlaqueNotFirst = true;
    }

    // Player 0 counts down only on an unoccupied cell and player 1 only on an occupied one.
    // Otherwise a running counter is parked at -2.
    if ((player != 0 || !leaderPlaqueNotFirst) && (player != 1 || leaderPlaqueNotFirst)) {
      if (cursorCounters[player] == -2) {
        // The -2 state loads baseDelay and falls through, so elapsed is subtracted in the same
        // call.
        cursorCounters[player] = baseDelay[difficulty2];
      }

      if (cursorCounters[player] == -1) {
        int multiplier = nextRandom() >>> 1;
        // difficulty2 must be 0 to 2. At 0 the delay is 4000 plus a value below 2000, so 4000 to
        // 5999.
        int range = multiplier % (holdTable[difficulty2] - levelTimes[difficulty2]);
        cursorCounters[player] = levelTimes[difficulty2] + range;
      } else {
        cursorCounters[player] -= elapsed;
        if (cursorCounters[player] < 0) {
          cursorCounters[player] = -1;
          // Attack mode 1 at difficulty2 2 does not cost the player a timer point.
          if (attackMode != 1 || difficulty2 != 2) {
            --attackTimer[player];
          }
          attackingPlayer = player;
          unitTimerFrame = 0;
          unitTimerSlot = 7;
          healthBars[player] = 0;
          redrawFlag = 1;
        }
      }
    } else if (cursorCounters[player] >= 0) {
      cursorCounters[player] = -2;
      return;
    }
  }
}
