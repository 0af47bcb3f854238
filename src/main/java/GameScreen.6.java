import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
   public static byte mode = 0;
   public static int actionState = 0;
   private static int viewHeight = defaultHeight - 20;
   private static boolean initialized;
   private static int[] viewOffset = new int[4];
   private static boolean hudVisible;
   private static boolean firstFrame = true;
   private static boolean attackEnded = false;
   private static boolean hasSelection = false;
   public static int currentPlayer = 0;
   private static boolean moving = false;
   private static int[] baseX = new int[2];
   private static int[] baseY = new int[2];
   private static byte[] cursorCol = new byte[2];
   private static byte[] cursorRow = new byte[2];
   private static byte[] cursorType = new byte[2];
   private static boolean[] cursorSet = new boolean[2];
   private static boolean[] cursorHeld = new boolean[2];
   private static int roundCount;
   private static int pendingCount;
   public static boolean[] active = new boolean[2];
   private static byte[] pendingBuild = new byte[2];
   private static byte[] nextTileIndex = new byte[2];
   public static int centerValue;
   private static int[] attackTimer = new int[2];
   private static final int[] levelTimes = {4000, 2000, 2000};
   private static final int[] holdTable = {6000, 3000, 3000};
   public static boolean inputLocked;
   private static boolean fadeIn;
   private static int animTime;
   public static Actor actor;
   public static Actor[] actors;
   public static byte[][] board;
   private static byte[][] tileFlags;
   private static byte mapWidth;
   private static byte mapHeight;
   public static byte attackMode;
   public static int currentLevel;
   public static int lastKey;
   private static byte[] tileFlags2;
   private static byte[] markerX;
   private static byte[] markerY;
   private static byte[] markerTile;
   private static int markerCount;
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
   private static int unitSpriteId;
   private static short[][] brightness;
   private static byte[][] cellData;
   private static int cellCount;
   private static byte attackCount;
   private static final int baseX0;
   private static final int textMargin;
   private static int iconLeft;
   private static int iconMiddle;
   private static int iconRight;
   private static int iconEdge;
   private static int rightTextX2;
   private static int iconRowY;
   private static int statusG;
   private static int bottomPipRowY;
   private static int bottomPanelY2;
   private static int statusJ;
   private static int anchorX;
   private static boolean hasShield;
   public static int redrawFlag;
   private static boolean iconsDirty;
   private static boolean barsDirty;
   private static int bottomLimit;
   private static boolean animating2;
   private static int animElapsed;
   private static int moveTimer;
   private static int jumpTimer;
   private static int enemySlideX;
   private static int blinkTimer;
   private static int activeOption;
   private static int moveTimer2;
   private static int activeTurns;
   private static long randomSeed;
   private static byte[] effectTypes;
   private static int[] effectDepths;
   private static byte[] effectParams;
   private static byte[] effectOrder;
   private static int effectCount;
   private static boolean animating;
   private static boolean frozen2;
   private static int pendingOption;
   private static final int halfWidth;
   private static final int halfHeight;
   private static final int cellWidth;
   private static final int cellHeight;
   private static int[] cellLeft;
   private static int[] cellTop;
   private static boolean revealing;
   private static byte[][] bulletTable;
   private static byte[] enemyIndices;
   private static byte[] attackIndices;
   private static byte[] objectIndices;
   private static int enemyCount;
   private static int attackCount2;
   private static int maxY;
   private static boolean[] objectToggled;
   private static final short[] hudIds;
   private static final short[] rowIds;
   private static boolean[] flagsArray;
   public static int unitDistance;
   private static int[] keyHits;
   private static int[] keyMisses;
   private static byte[] flagArray;

   // Walks a line from (bx, by) towards (ax, ay) in 8.8 fixed point and adds falloff into the influence grid.
   private static void accumulateInfluence(int ax, int ay, int bx, int by, int side, int power, int kind, byte[][] influence) {
      int absDy;
      if((absDy = ay - by) < 0) {
         absDy = -absDy;
      }

      int absDx;
      if((absDx = ax - bx) < 0) {
         absDx = -absDx;
      }

      int factor = 0;
      if(kind == 0 || kind == 4) {
         factor = 2;
      }

      int signY = 0;
      int signX = 0;
      if(ay - by > 0) {
         signY = 1;
      } else if(ay - by < 0) {
         signY = -1;
      }

      if(ax - bx > 0) {
         signX = 1;
      } else if(ax - bx < 0) {
         signX = -1;
      }

      int step = 0;
      if(side != 0) {
         if(side == 1) {
            // Sides 1 to 4 keep only targets on one side of the source. With factor 2 (kinds 0 and
            // 4) the target must also lie in a cone where the main axis offset is at least twice
            // the other. With factor 0 only the sign test applies.
            if(signY == -1 || factor * absDx > absDy) {
               return;
            }
         } else if(side == 2) {
            if(signX == -1 || factor * absDy > absDx) {
               return;
            }
         } else if(side == 3) {
            if(signY == 1 || factor * absDx > absDy) {
               return;
            }
         } else if(signX == 1 || factor * absDy > absDx) {
            return;
         }

         // Walks with a side start two steps out, so the cells right next to the source are
         // skipped.
         step = 2;
      }

      int steps = absDx;
      if(absDy > absDx) {
         steps = absDy;
      }

      // The longer axis advances one whole cell (256) per step and the shorter one by the ratio.
      // For dx 3, dy 6 the x step is 3 * 256 / 6 = 128, half a cell.
      int stepA = signY << 8;
      int stepB = signX << 8;
      if(absDy > absDx) {
         stepB = (absDx << 8) / absDy * signX;
      } else if(absDy < absDx) {
         stepA = (absDy << 8) / absDx * signY;
      }

      int fixA = (by << 8) + step * stepA;
      int fixB = (bx << 8) + step * stepB;
      int carry = 0;

      while(step < steps) {
         int posA = fixA >> 8;
         int posB = fixB >> 8;

         int diffA;
         if((diffA = posA - by) < 0) {
            diffA = -diffA;
         }

         int diffB;
         if((diffB = posB - bx) < 0) {
            diffB = -diffB;
         }

         int dist;
         if(absDy > absDx) {
            // Distance counts the long axis in full and 40% of the short one, so 10 along and 5
            // across gives 10 + 2 = 12.
            dist = diffA + diffB * 40 / 100;
         } else {
            dist = diffB + diffA * 40 / 100;
         }

         int strength;
         // The walk ends once distance uses up power, so power bounds the length of the line.
         if((strength = power - dist) <= 0) {
            return;
         }

         int delta = strength - carry;
         // A tile with flag 4 sets carry to 3, which lowers delta on the next steps as it halves:
         // 3, then 1, then 0.
         carry >>= 1;
         if(delta > 0) {
            // Walk positions are at double resolution; halving them gives map cells.
            int halfA = posA >> 1;
            int halfB = posB >> 1;

            for(int mk = 0; mk < 2; ++mk) {
               int tile;
               if(mk == 0) {
                  // Leaving the map ends the whole walk rather than skipping the cell.
                  if(halfA < 0 || halfB < 0 || halfA >= mapWidth || halfB >= mapHeight) {
                     return;
                  }

                  // Board values under 8 give a negative tile and are not checked for flags.
                  tile = (board[halfB][halfA] & 255) - 8;
               } else {
                  int marker;
                  for(marker = 0; marker < markerCount && (markerX[marker] != halfA || markerY[marker] != halfB); ++marker) {
                     ;
                  }

                  if(marker == markerCount) {
                     continue;
                  }

                  tile = markerTile[marker] & 255;
               }

               if(tile >= 0) {
                  // A tile with flag 2 stops brightness here. The rest of the line is only counted
                  // in influence, then the walk ends.
                  if((tileFlags2[tile] & 2) != 0) {
                     int half = (power >> 1) - 1;
                     // These offsets put the source cell at index (power >> 1) - 1 on both axes,
                     // e.g. 4 for power 10.
                     int ox = -(by >> 1) + half;
                     int oy = -(bx >> 1) + half;

                     for(++influence[halfB + oy][halfA + ox]; step < steps; fixB += stepB) {
                        ++influence[(fixB >> 9) + oy][(fixA >> 9) + ox];
                        ++step;
                        fixA += stepA;
                     }

                     return;
                  }

                  if((tileFlags2[tile] & 4) != 0) {
                     carry = 3;
                  }
               }
            }

            int cx = halfA - (by >> 1) + (power >> 1) - 1;
            int cy = halfB - (bx >> 1) + (power >> 1) - 1;
            // At most 7 is added to a brightness cell per step.
            if(delta > 7) {
               delta = 7;
            }

            brightness[cy][cx] += (short)delta;
            ++influence[cy][cx];
         }

         ++step;
         fixA += stepA;
         fixB += stepB;
      }

   }

   private static void setClipForRow(byte col, byte row, Graphics graphics) {
      // If the cell below holds a sprite (value 8 or more), the clip ends at that row's bottom
      // edge on screen, raised by the sprite's info 5. It never goes below the view.
      if(cellValue(col, row + 1) >= 8) {
         int offset = SpriteSheet.getInfo(cellValue(col, row + 1) - 8, 5);
         int clipBottom;
         if((clipBottom = (row + 1) * 12 - viewOffset[1] + (viewHeight >> 1) - offset) > viewHeight) {
            graphics.setClip(0, 0, defaultWidth, viewHeight);
         } else {
            graphics.setClip(0, 0, defaultWidth, clipBottom);
         }
      } else {
         graphics.setClip(0, 0, defaultWidth, viewHeight);
      }
   }

   /**
    * Cursor action for the current player. It drops a held unit, or picks up a free one under the
    * cursor, or else handles the pending build or selection.
    */
   public static final void placeUnit() {
      if(cursorSet[currentPlayer]) {
         return;
      }
      byte slot;
      if ((slot = nextTileIndex[currentPlayer]) >= 0) {
         unitState[slot] = (byte) 2;
         entryTags[slot] = cursorType[currentPlayer];
         entryFlagsA[slot] = cursorCol[currentPlayer];
         entryFlagsB[slot] = cursorRow[currentPlayer];
         // Unit positions are 8.8 fixed point pixels with 12 px cells, so column 3 becomes 3 * 12
         // << 8 = 9216.
         unitX[slot] = (entryFlagsA[slot] * 12) << 8;
         unitY[slot] = (entryFlagsB[slot] * 12) << 8;
         entryRanges[slot] = 0;
         entryPrices[slot] = 0;
         segmentTimer[slot] = 0;
         nextTileIndex[currentPlayer] = -1;
         redrawFlag = 1;
         return;
      }
      byte col = cursorCol[currentPlayer];
      byte row = cursorRow[currentPlayer];
      int unit = 0;

      while(true) {
         if (unit < unitCount) {
            // Units that are placed, picked up, or held by either player are skipped, so one unit
            // cannot be held twice.
            if (unitState[unit] != 0 || unit == nextTileIndex[0] || unit == nextTileIndex[1]) {
               ++unit;
               continue;
            } else {
               // Dividing by 12 before the shift recovers the cell: 9216 / 12 = 768, and 768 >> 8
               // = 3.
               int ux = unitX[unit] / 12 >> 8;
               int uy = unitY[unit] / 12 >> 8;
               if (ux != col || uy != row) {
                  ++unit;
                  continue;
               } else {
                  unitState[unit] = (byte) 1;
                  nextTileIndex[currentPlayer] = (byte) unit;
                  redrawFlag = 1;
                  return;
               }
            }
         } else {
            if (pendingBuild[currentPlayer] >= 0) {
               // A pending build is cleared only on a cell with no enemy or attack. Otherwise
               // message 71 is shown, at most three times.
               if (findEnemyType(-1, col, row) < 0) {
                  pendingBuild[currentPlayer] = -1;
                  redrawFlag = 1;
               } else if (attackCount < 3) {
                  pushMessage(71, null, -1);
                  ++attackCount;
               }
            } else {
               selectPiece(cursorCol[currentPlayer], cursorRow[currentPlayer], pendingBuild[currentPlayer]);
            }

            return;
         }
      }
   }

   private static void drawStatusBars(Graphics graphics) {
      // redrawFlag counts frames; each call that redraws uses one up.
      if(hasShield || redrawFlag > 0 || animating2 || activeTurns > 0) {
         if(redrawFlag > 0) {
            --redrawFlag;
         }

         // Nothing is drawn while fading in and animTime >> 8 equals 20.
         if(!fadeIn || animTime >> 8 != 20) {
            iconsDirty = true;
            barsDirty = true;
            int player = currentPlayer;
            int other = currentPlayer == 0?1:0;
            graphics.setColor(0);
            graphics.fillRect(0, viewHeight, defaultWidth, bottomLimit);
            iconRowY = defaultHeight - bottomLimit + bottomLimit / 2;
            statusG = defaultHeight - bottomLimit + bottomLimit / 2 - 1 - 7;
            bottomPipRowY = defaultHeight - bottomLimit + bottomLimit / 2 + 1;
            bottomPanelY2 = defaultHeight - bottomLimit + 2 + 8;
            statusJ = defaultHeight - 2 - 8 - 1;
            iconMiddle = anchorX - 2 - 8;
            iconLeft = anchorX - 4 - 25;
            iconRight = defaultWidth - textMargin - 5 - 3 * centerValue;
            iconEdge = defaultWidth - textMargin + 3 + 8;
            rightTextX2 = iconEdge + 11;
            int colorP = 16711680;
            int colorO = 65280;
            // Player 0 sees its own pips green and the other's red; player 1 sees the reverse.
            if(player == 0) {
               colorP = 65280;
               colorO = 16711680;
            }

            // On odd turn counts one extra pip lights for the side matching activeOption, so that
            // bar blinks.
            int flashP = (activeTurns & 1) == 1 && activeOption == currentPlayer?1:0;
            int flashO = (activeTurns & 1) == 1 && activeOption != currentPlayer?1:0;
            graphics.setColor(1118481);
            graphics.fillRect(iconRight - 1, statusG - 1, centerValue * 4 + 1, 9);
            graphics.fillRect(iconRight - 1, bottomPipRowY - 1, centerValue * 4 + 1, 9);

            // Pips are 3 px wide on a 4 px pitch, and the backing strip is centerValue * 4 + 1
            // wide.
            for (int i = 0; i < centerValue; ++i) {
               if (attackTimer[player] + flashP > i) {
                  graphics.setColor(colorP);
               } else {
                  graphics.setColor(5592405);
               }

               graphics.fillRect(iconRight + i * 4, statusG, 3, 7);
               if (attackTimer[other] + flashO > i) {
                  graphics.setColor(colorO);
               } else {
                  graphics.setColor(5592405);
               }

               graphics.fillRect(iconRight + i * 4, bottomPipRowY, 3, 7);
            }

            drawBottomBar(graphics);
         }
      }
   }

   private static void drawBottomBar(Graphics graphics) {
      int y = defaultHeight - 2 - SpriteSheet.getInfo(143, 3);
      int x = defaultWidth - SpriteSheet.getInfo(143, 2) - 2;
      if(currentLevel != 13) {
         SpriteSheet.draw(x, y, 143, graphics);
      }

   }

   private static void drawSlideIcons(Graphics graphics) {
      if(animating2 || activeTurns != 0 || barsDirty) {
         barsDirty = false;
         // On odd turn counts one of the two panels is left undrawn, so that player's icon blinks.
         if((activeTurns & 1) != 1 || activeOption == currentPlayer) {
            drawPanel(rightTextX2 + enemySlideX - 8, statusJ + blinkTimer - 8, 17, 17, graphics);
            SpriteSheet.draw(rightTextX2 + enemySlideX, statusJ + blinkTimer, currentPlayer == 1?94:110, graphics);
         }

         if((activeTurns & 1) != 1 || activeOption != currentPlayer) {
            drawPanel(iconEdge + moveTimer - 8, bottomPanelY2 + jumpTimer - 8, 17, 17, graphics);
            SpriteSheet.draw(iconEdge + moveTimer, bottomPanelY2 + jumpTimer, currentPlayer == 0?94:110, graphics);
         }

         drawBottomBar(graphics);
      }
   }

   private static void drawCursorIcons(Graphics graphics) {
      if(iconsDirty) {
         iconsDirty = false;
         drawPanel(iconLeft - 8, iconRowY - 8, 17, 17, graphics);
         drawPanel(iconMiddle - 8, iconRowY - 8, 17, 17, graphics);
         int icon = -1;
         if(pendingBuild[currentPlayer] >= 0) {
            icon = pendingBuild[currentPlayer];
            graphics.setColor(14129448);
            graphics.drawRect(iconLeft - 8 + 1, iconRowY - 8 + 1, 14, 14);
         } else {
            // There is no break, so the last matching cell wins. Kinds 1 and 2 are never chosen.
            for(int i = 0; i < cellCount; ++i) {
               if(cellData[0][i] == cursorRow[currentPlayer] && cellData[1][i] == cursorCol[currentPlayer] && cellData[6][i] != 2 && cellData[6][i] != 1) {
                  icon = i;
               }
            }
         }

         if(icon >= 0) {
            int iconA = -1;
            int iconB = -1;
            // Kind 3 falls through to the break after setting its icons.
            switch(cellData[6][icon]) {
            case 0:
               iconA = 88;
               break;
            case 3:
               iconA = 87;
               if(cellData[5][icon] == 1) {
                  iconB = 90;
               }
            case 1:
            case 2:
            default:
               break;
            case 4:
               iconA = 89;
            }

            if(iconA >= 0) {
               SpriteSheet.draw(iconLeft, iconRowY, iconA, graphics);
            }

            if(iconB >= 0) {
               SpriteSheet.draw(iconLeft, iconRowY, iconB, graphics);
            }
         }

         if(nextTileIndex[currentPlayer] >= 0) {
            drawSpriteCentered(iconMiddle, iconRowY, unitSpriteId == 32?34:unitSpriteId, graphics);
            graphics.setColor(14129448);
            graphics.drawRect(iconMiddle - 8 + 1, iconRowY - 8 + 1, 14, 14);
         } else {
            for(int u = 0; u < unitCount; ++u) {
               if(unitY[u] / 12 >> 8 == cursorRow[currentPlayer] && unitX[u] / 12 >> 8 == cursorCol[currentPlayer] && unitState[u] == 0) {
                  drawSpriteCentered(iconMiddle, iconRowY, unitSpriteId == 32?34:unitSpriteId, graphics);
                  break;
               }
            }
         }
      }

   }

   private static void resetLayout() {
      bottomLimit = 20;
      viewHeight = defaultHeight - bottomLimit;
      // viewHeight is kept even so that viewHeight >> 1 is an exact centre for the drawing
      // offsets.
      if((viewHeight & 1) != 0) {
         --viewHeight;
      }

      anchorX = baseX0;
      activeOption = 0;
      moveTimer2 = 0;
      activeTurns = 0;
   }

   private static void updateSlide(int elapsed) {
      if(activeTurns != 0) {
         // Each 500 ms takes off one turn, and leftover time carries over. The parity of the turn
         // count drives the blinking of pips and panels.
         moveTimer2 += elapsed;
         if(moveTimer2 >= 500) {
            moveTimer2 -= 500;
            --activeTurns;
            if(activeTurns <= 0) {
               activeTurns = 0;
            }
         }

         redrawFlag = 1;
      }

      if(animating2) {
         redrawFlag = 1;
         animElapsed += elapsed;
         if(animElapsed >= 500) {
            moveTimer = 0;
            jumpTimer = 0;
            enemySlideX = 0;
            blinkTimer = 0;
            animating2 = false;
            animElapsed = 0;
         } else {
            // The two icons start at each other's spots and move back linearly over 500 ms. At 250
            // ms each is half the distance away.
            int dx = iconEdge - rightTextX2;
            int dy = bottomPanelY2 - statusJ;
            moveTimer = -dx * (500 - animElapsed) / 500;
            jumpTimer = -dy * (500 - animElapsed) / 500;
            enemySlideX = dx * (500 - animElapsed) / 500;
            blinkTimer = dy * (500 - animElapsed) / 500;
         }
      }

   }

   private static void startSlide() {
      animating2 = true;
   }

   private static void drawPanel(int x, int y, int w, int h, Graphics graphics) {
      graphics.setColor(5592405);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(1118481);
      graphics.drawRect(x, y, w - 1, h - 1);
   }

   // 48-bit linear congruential generator
   public static final int nextRandom() {
      // The mask keeps 48 bits and the result is the top 32 of them. The constants match
      // java.util.Random.
      randomSeed = (randomSeed * 25214903917L + 11L & 281474976710655L);
      return (int)(randomSeed >>> 16);
   }

   private static void addEffect(byte type, int ex, int ey, byte param) {
      // Off-screen entries are dropped. Once the table is full, new entries are lost without
      // notice.
      if(isOnScreen(ex - viewOffset[0] + (defaultWidth >> 1), ey - viewOffset[1] + (viewHeight >> 1))) {
         int index;
         if((index = effectCount) != effectTypes.length) {
            effectTypes[index] = type;
            effectDepths[index] = ey;
            effectParams[index] = param;
            // effectOrder starts as the identity. drawEffects reads through it, so reordering it
            // changes draw order without moving the data.
            effectOrder[index] = (byte)index;
            ++effectCount;
         }
      }
   }

   private static void drawEffects(Graphics graphics) {
      for(int i = 0; i < effectCount; ++i) {
         byte order = effectOrder[i];
         byte param = effectParams[order];
         byte type;
         switch(type = effectTypes[order]) {
         case 0:
            drawUnit(graphics, param);
            break;
         case 1:
            drawUnit2(graphics, param);
            break;
         case 2:
            drawPiece(graphics, param, true);
            break;
         default:
            break;
         }

         // Drawers may narrow the clip, so it is reset to the view after each one.
         graphics.setClip(0, 0, defaultWidth, viewHeight);
      }

   }

   private static void collectEffects() {
      effectCount = 0;
      // The list is rebuilt each call: the two bases, then the flagged slots among the 8, then the
      // placed units.
      addEffect((byte)0, baseX[0] >> 8, baseY[0] >> 8, (byte)0);
      addEffect((byte)0, baseX[1] >> 8, baseY[1] >> 8, (byte)1);

      int i;
      for(i = 0; i < 8; ++i) {
         if(flagArray[i] != 0) {
            addEffect((byte)1, keyHits[i] >> 8, keyMisses[i] >> 8, (byte)i);
         }
      }

      for(i = 0; i < unitCount; ++i) {
         if(unitState[i] == 2) {
            addEffect((byte)2, unitX[i] >> 8, unitY[i] >> 8, (byte)i);
         }
      }

   }

   private static void updateBattle(int delta) {
      if(unitDistance <= 0 && hasSelection) {
         // Clearing hasSelection makes the switch to state 13 happen only once.
         hasSelection = false;
         SoundManager.soundLoaded = false;
         StateManager.setState(13, null);
      }

      if(animating) {
         scrollAttack(delta);
      }

   }

   private static void drawEdgeBars(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, defaultWidth, defaultHeight);

      int size;
      int pos;
      int i;
      for(i = 0; i < 8; ++i) {
         // Negative widths draw nothing. Even bars grow from the left or top edge, odd ones from
         // the right or bottom.
         size = cellLeft[i] < 0?0:cellLeft[i] / 1000;
         pos = i % 2 == 0?0:defaultWidth - size;
         graphics.fillRect(pos, i * cellHeight, size, cellHeight);
         graphics.fillRect(pos, defaultHeight - (i + 1) * cellHeight, size, cellHeight);
      }

      for(i = 0; i < 8; ++i) {
         size = cellTop[i] < 0?0:cellTop[i] / 1000;
         pos = i % 2 == 0?0:defaultHeight - size;
         graphics.fillRect(i * cellWidth, pos, cellWidth, size);
         graphics.fillRect(defaultWidth - (i + 1) * cellWidth, pos, cellWidth, size);
      }

   }

   private static void scrollAttack(int step) {
      if(revealing) {
         redrawFlag = 1;
      }

      for(int i = 0; i < 8; ++i) {
         if(revealing) {
            // Bars are kept in thousandths of a pixel. Each unit of step moves a bar cellWidth /
            // 100 pixels, so step 50 with cellWidth 30 adds 15000, i.e. 15 px.
            cellLeft[i] -= step * 1000 * cellWidth / 100;
            cellTop[i] -= step * 1000 * cellHeight / 100;
         } else {
            cellLeft[i] += step * 1000 * cellWidth / 100;
            cellTop[i] += step * 1000 * cellHeight / 100;
         }
      }

      // Closing ends when bar 7, which starts furthest out, covers the full width. Opening ends
      // when bar 0, which starts widest, drops below zero.
      if((cellLeft[7] >= halfWidth * 2 * 1000 && !revealing || cellLeft[0] < 0 && revealing)) {
         frozen2 = false;
         if(currentLevel != 30) {
            active[currentPlayer] = true;
         }

         if(!revealing) {
            attackEnded = true;
         }

         animating = false;
         // Play resumes only while both players have attack time left. Otherwise progress is saved
         // and state 12 follows.
         if(attackTimer[0] > 0 && attackTimer[1] > 0) {
            if(pendingOption >= 0) {
               lastKey = -1;
               attackMode = 0;
               executeOp(pendingOption, (byte)4);
            }
         } else {
            ++pendingCount;
            saveProgress();
            SoundManager.soundLoaded = false;
            StateManager.setState(12, null);
         }
      }

   }

   private static void startScroll(boolean upward) {
      for(int i = 0; i < flagsArray.length; ++i) {
         flagsArray[i] = false;
      }

      revealing = upward;
      animating = true;
      active[currentPlayer] = false;
      actionState = 0;
      frozen2 = true;
      int i;
      if(revealing) {
         attackEnded = false;

         for(i = 0; i < 8; ++i) {
            // Opening bars start past full width by a staggered halfWidth / (i + 1), in integer
            // division, so bar 0 is widest and clears last.
            cellLeft[i] = (2 * halfWidth + halfWidth / (i + 1)) * 1000;
            cellTop[i] = (2 * halfHeight + halfHeight / (i + 1)) * 1000;
         }
      } else {
         // Bar 0 keeps its current width here.
         for(i = 1; i < 8; ++i) {
            // Closing bars start below zero, bar 7 furthest at -halfWidth / 2, so higher bars show
            // up later.
            cellLeft[i] = -halfWidth / (9 - i) * 1000;
            cellTop[i] = -halfHeight / (9 - i) * 1000;
         }
      }

   }

   /**
    * rowId -1 skips the rowIds check, and an unknown rowId gives -1. Attacks are checked before
    * enemies, so an attack wins on a shared cell.
    */
   private static int findEnemyType(int rowId, int x, int y) {
      int idx;
      if(rowId >= 0) {
         for(idx = 0; idx < rowIds.length && rowId != rowIds[idx]; ++idx) {
            ;
         }

         if(idx == rowIds.length) {
            return -1;
         }
      }

      int id;
      for(idx = 0; idx < attackCount2; ++idx) {
         id = attackIndices[idx] & 255;
         if(x == bulletTable[id][8] && y == bulletTable[id][9]) {
            return 7;
         }
      }

      for(idx = 0; idx < enemyCount; ++idx) {
         id = enemyIndices[idx] & 255;
         if(x == bulletTable[id][8] && y == bulletTable[id][9]) {
            return 24;
         }
      }

      return -1;
   }

   private static void updateTileFlags() {
      for(int i = 0; i < maxY; ++i) {
         int cell = objectIndices[i] & 255;
         if((bulletTable[cell][4] & 2) != 0) {
            byte tile = bulletTable[cell][7];
            short value = -1;
            switch(tile) {
            case 10:
               value = 7;
               break;
            case 12:
               if(objectToggled[cell]) {
                  value = 10;
               } else {
                  value = 9;
               }
               break;
            case 19:
               if(objectToggled[cell]) {
                  value = 23;
               } else {
                  value = 24;
               }
               break;
            case 29:
               // For tile 29, column 8 indexes hudIds when it is not negative.
               value = bulletTable[cell][8];
               if(value >= 0) {
                  value = hudIds[value];
               }
            }

            // Values are stored plus one, so -1 (no value) becomes 0. Only objects with bit 2 set
            // in column 4 are written.
            tileFlags[bulletTable[cell][1]][bulletTable[cell][0]] = (byte)(value + 1);
         }
      }

   }
}
