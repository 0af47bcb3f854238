import javax.microedition.lcdui.Graphics;

public final class GameBoard extends BaseCanvas {
    public static byte mode=0;
    public static int actionState=0;
    private static int viewHeight=defaultHeight - 20; // Height of the map viewport in px.
    private static boolean paused;
    private static boolean dirty=false;     // Set when a piece changed.
    private static int[] viewOffset=new int[4]; // Camera/scroll offsets; [0] = x, [1] = y.

    private static boolean needsRedraw;
    public static int currentPlayer=0;     // 0 or 1: index of the player whose turn it is.

    private static boolean animating=false;
    private static byte[] cursorType =new byte[2];

    private static boolean[] cursorHeld =new boolean[2];

    private static final short  [][]  frameTableA = {{59, 60, 59, 61}, {56, 57, 56, 58}, {50, 51, 50, 52}, {53, 54, 53, 55}};

    private static byte[] pendingBuild =new byte[2];       // Index of the piece each player holds.
    private static int[] healthBars=new int[2];
    private static final int[] baseDelay={1600, 800, 800};
    private static int frameCount;    // Animation time added to the overlay phase.
    public static boolean lightOn;
    private static int blinkTimer2;
    public static byte[]  defValues;

    public static Sprite currentEntry;
    public static byte[][] board;
    /**
     * Summed light per cell, capped at 7 inside the area updateDirtyRegion covered.
     */
    private static byte[][] collisionMap;
    /**
     * Per-cell change flags once updateDirtyRegion has run.
     */
    private static byte[][] fogGrid;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte[] tileFlags2;
    private static byte[] markerTile;

    private static int unitCount;
    private static int cellSize;
    private static byte[] unitState;
    private static byte[] entryTags; // Per-unit direction (1–4).
    private static int[] unitX;   // Unit positions in fixed point (x<<8).
    private static int[] unitY;   // Same for y.
    private static byte[] entryFlagsA; // Grid x the unit started from.
    private static byte[] entryFlagsB; // Grid y the unit started from.
    private static int[] segmentTimer; // Per-unit time accumulator.
    private static byte[] dirDX;
    private static byte[] dashTable;
    private static int extraCount;
    private static final short[] spawnSprites;
    private static final int[] bitMaskA;
    private static final int[] bitMaskB;
    private static short[][] brightness;
    private static boolean mapRebuilt;
    /**
     * Rows per piece: 0 row, 1 column, 2 size, 3 previous size, 4 direction, 5 lit, 6 kind, 7
     * changed, 8 lit before the last spread.
     */
    private static byte[][] cellData;
    /**
     * Per-piece light mask, 2·size−1 cells square and centred on the piece.
     */
    private static byte[][][] animTable;
    private static int dirtyMinRow;
    private static int dirtyMinCol;
    private static int dirtyMaxRow;
    private static int bossTimer;
    /**
     * Piece count; every cellData row has this length.
     */
    private static int bossPhase;
    private static final short[] cellSprites;
    private static final short[] mouthIds;
    private static final short[] cursorFrames;
    private static final short[] noseIds;
    private static final short[][] offsetTable;
    private static boolean cameraDisabled;
    private static final short[] leftIds;
    private static final short[] rightIds;
    private static final short[] upIds;

    // Redraw request flag.
    public static int redrawFlag;

    private static int actorCount;
    private static byte[] actorKind;
    private static byte[] actorState;

    // Draw a unit; while moving it is shifted along its direction as its timer grows.
    private static void drawPiece(Graphics g, int unit, boolean moving)
    {
        int px = unitX[unit] >> 8;
        int py = unitY[unit] >> 8;
        int cellX = px / 12;
        int cellY = py / 12;
        int screenX = px + ((-viewOffset[0]) + (defaultWidth >> 1));
        int screenY = py + ((-viewOffset[1]) + (viewHeight >> 1));
        if (!moving) {
            // Resting units are drawn one pixel higher. They are skipped when off screen or under
            // an obstruction.
            screenY--;
            if (!isOnScreen(screenX, screenY) || obstructionAt(cellX, cellY) >= 0) {
                return;
            }
        } else {
            byte dir = entryTags[unit];
            // dir must be 1 to 4 here, because the tables are indexed from 0.
            int baseX = screenX + dirDX[dir - 1];
            int baseY = screenY + dashTable[dir - 1];
            int stepX = 0;
            int stepY = 0;
            if (dir == 3) {
                stepY = 1;
            } else if (dir == 1) {
                stepY = 1;
            } else if (dir == 4) {
                stepX = 1;
            } else {
                stepX = 1;
            }
            int timer = segmentTimer[unit];
            // The offset grows with the square of the timer. A timer of 512 gives 262144>>16 = 4,
            // halved to 2 px; below 256 it rounds to 0.
            int squared = timer * timer;
            int offX = (stepX * squared) >> 16;
            int offY = (stepY * squared) >> 16;
            int halfX = offX >> 1;
            int halfY = offY >> 1;
            screenX = baseX + halfX;
            screenY = baseY + halfY;
        }
        // State 3 blinks every 200 ms.
        if (unitState[unit] != 3 || ((segmentTimer[unit] / 200) & 1) != 1) {
            // The unit is hidden while timer/200 is odd: shown for 0–199, hidden for 200–399.
            // Every unit draws the same sprite, extraCount.
            drawSpriteCentered(screenX + SpriteSheet.frames[extraCount][4], screenY + SpriteSheet.frames[extraCount][5], extraCount, g);
        }
    }
    private static void moveUnits(int elapsed) {
        for (int unit = 0; unit < unitCount; unit++) {
            if (unitState[unit] == 3) {
                // Timed state: after 1000 ms the unit goes back to its start cell.
                segmentTimer[unit] += elapsed;
                if (segmentTimer[unit] >= 1000) {
                    unitState[unit] = 0;
                    // Multiplication binds tighter than the shift, so this is (cell*12)<<8, the
                    // fixed-point position of the start cell.
                    unitX[unit] = entryFlagsA[unit] * 12 << 8;
                    unitY[unit] = entryFlagsB[unit] * 12 << 8;
                    if (extraCount != 32) {
                        // The unsigned shift clears the sign bit, so the modulo index is never
                        // negative.
                        extraCount = spawnSprites[(nextRandom() >>> 1) % spawnSprites.length];
                    }
                    redrawFlag = 1;
                }
            } else if (unitState[unit] == 2) {
                // Moving: step along the direction until a stop condition is met.
                byte dir = entryTags[unit];
                int dx = 0;
                int dy = 0;
                if (dir == 3) {
                    dx = -1;
                } else if (dir == 1) {
                    dx = 1;
                } else if (dir == 4) {
                    dy = -1;
                } else {
                    dy = 1;
                }
                // Clamp so one step moves at most 1536 fixed-point units, 6 px or half a 12 px
                // cell, so a unit cannot jump a cell. cellSize must be nonzero. The clamped value
                // stays in elapsed for the later units in this call.
                if (elapsed > 1536 / cellSize) {
                    elapsed = 1536 / cellSize;
                }
                int step = cellSize * elapsed;
                segmentTimer[unit] += elapsed;
                int newX = unitX[unit] + (dx * step);
                int newY = unitY[unit] + (dy * step);
                int edgeX = newX;
                int edgeY = newY;
                if (dx == 1) {
                    // 1280 is 5 px in 8-bit fixed point, so a unit moving right or down tests the
                    // cell under its leading edge.
                    edgeX += 1280;
                }
                if (dy == 1) {
                    edgeY += 1280;
                }
                int cellX = (edgeX / 12) >> 8;
                int cellY = (edgeY / 12) >> 8;
                int stop = 0;
                // Halt once the leading edge is 4 or more cells from the start cell on either
                // axis.
                if (Math.abs(cellX - entryFlagsA[unit]) >= 4 || Math.abs(cellY - entryFlagsB[unit]) >= 4) {
                    stop = 1;
                }
                if (hasTileFlag(cellX, cellY, 64)) {
                    unitState[unit] = 0;
                    markUnitsInArea(cellX, cellY, dir, -1, 12);
                    stop = 1;
                }
                if (stop == 1) {
                    unitState[unit] = 0;
                    // Snap from the position before this step, so a stopped unit never enters the
                    // cell that stopped it.
                    int snapX = (unitX[unit] / 12) >> 8;
                    int snapY = (unitY[unit] / 12) >> 8;
                    unitX[unit] = snapX * 12 << 8;
                    unitY[unit] = snapY * 12 << 8;
                    // -128 is the top bit of the signed flag byte; stopping on such a cell starts
                    // the 1000 ms timed state.
                    if (hasTileFlag(snapX, snapY, -128)) {
                        unitState[unit] = 3;
                        segmentTimer[unit] = 0;
                    }
                    updateAttackUnits();
                    redrawFlag = 1;
                } else {
                    unitX[unit] = newX;
                    unitY[unit] = newY;
                }
            }
        }
    }

    // Update per-piece size, keeping the previous size; mark the piece dirty.
    private static void setPieceSize(int i1, byte b) {
      byte[] prevSize=cellData[3];
      byte[] size=cellData[2];
      // Keeping the old size lets updateDirtyRegion clear the larger old area when a piece
      // shrinks.
      prevSize[i1]=size[i1];

      size[i1]=b;
      // Size 0 turns the piece off but keeps its old mask array.
      if (b == 0) {
        cellData[5][i1]=0;
      } else {
        cellData[5][i1]=1;
        animTable[i1]=new byte[(b << 1) - 1][(b << 1) - 1];
      }

      cellData[7][i1]=1;
      dirty=true;
    }
    // Draw an indicator glyph row at (x,y); when animated, the frame and offsets cycle with time.
    private static void drawOverlay(int x,int y,short[] glyphs,int period,int phase,Graphics g,boolean animated){
      phase+=frameCount;

      // period must be nonzero when animated, and offsetTable[frame] needs at least glyphs.length
      // entries.
      int frame=animated?phase/period%offsetTable.length:0;
      if(glyphs[0]==79){
        if((frame%2==1))
          SpriteSheet.draw(x,y,77,g);
        else
          SpriteSheet.draw(x,y,78,g);
      }
      else{
        if((frame%2==1))
          SpriteSheet.draw(x,y,82,g);
        else
          SpriteSheet.draw(x,y,83,g);
      }

      for(int _i=0;_i<glyphs.length;_i++){
        SpriteSheet.draw(x+offsetTable[frame][_i],y,glyphs[_i],g);
      }
    }
    // Draw all visible pieces except kind 1 and the pieces the players hold.
    private static void drawVisibleUnits(Graphics g) {
        byte kind;
        // Counting down draws lower-indexed pieces last, on top.
        for (int piece = bossPhase - 1; piece >= 0; piece--) {
            if ((kind = cellData[6][piece]) != 1 && pendingBuild[0] != piece && pendingBuild[1] != piece) {
                byte col = cellData[1][piece];
                byte row = cellData[0][piece];
                int screenX = (col * 12) - viewOffset[0] + (defaultWidth >> 1);
                int screenY = (row * 12) - viewOffset[1] + (viewHeight >> 1);
                if (isOnScreen(screenX, screenY) && obstructionAt(col, row) < 0) {
                    setClipForRow(col, row, g);
                    drawUnit(screenX, screenY, piece, g, true);
                }
            }
        }
        // Restore the viewport clip after setClipForRow.
        g.setClip(0, 0, defaultWidth, viewHeight);
    }
    // Draw piece at screen coords (x,y), plus its animated overlay if it has one.
    private static void drawUnit(int x,int y,int piece,Graphics g,boolean animated){
        int sprite=-1;
        short[]glyphs=null;
        int period=0;

        byte lit=cellData[5][piece];
        // Directions are stored from 1, so lit kind 0 and any kind 4 need a stored direction of at
        // least 1.
        int dir=cellData[4][piece]-1;
        byte kind=cellData[6][piece];
            if(lit==0){
            // Kind 1 and kinds above 4 leave sprite at -1 and draw nothing.
            switch(kind){
            case 0:
                sprite=72;
                break;
            case 2:
                sprite=73;
                break;
            case 3:
                sprite=74;
                break;
            case 4:
                sprite=mouthIds[dir];
                break;
            }
        }
        else{
            switch(kind){
                case 0:
                sprite=cellSprites[dir];
                break;
                case 2:
                sprite=73;
                glyphs=cursorFrames;
                period=100;
                break;
                case 3:
                sprite=74;
                glyphs=noseIds;
                period=100;
                break;
                case 4:
                sprite=mouthIds[dir];
                break;
            }
        }
        if(sprite>=0){
            SpriteSheet.draw(x,y,sprite,g);
            if(glyphs!=null)
            drawOverlay(x,y,glyphs,period,piece*100,g,animated);
        }
    }
    // Read the piece table from data at offset pos; returns the offset after it.
    private static int loadPieces(byte[]data,int pos){
      // The count is a signed byte, so there are at most 127 pieces, each 4 bytes long.
      bossPhase=data[pos++];

      animTable=new byte[bossPhase][][];
      cellData=new byte[9][bossPhase];

      int packedKind,packedSize;
      byte[]cols;
      byte[]rows;
      byte[]kinds;
      byte[]lit;
      byte[]sizes;
      byte[]dirs;
      cols=cellData[1];
      rows=cellData[0];
      kinds=cellData[6];
      lit=cellData[5];
      sizes=cellData[2];
      dirs=cellData[4];
      for(int _i=0;_i<bossPhase;_i++){
        cols[_i]=data[pos++];
        rows[_i]=data[pos++];

        // The low 4 bits are the kind and bit 7 is the lit flag: 0x84 gives kind 4, lit.
        packedKind=data[pos++]&0xff;
        kinds[_i]=(byte)(packedKind&0xf);
        lit[_i]=(byte)(packedKind>>7);

        // The low 4 bits are the size and bits 5–7 the direction: 0x23 gives size 3, direction 1.
        packedSize=data[pos++]&0xff;
        sizes[_i]=(byte)(packedSize&0xf);
        // Previous size equals size, so the first update sees no shrink.
        cellData[3][_i]=(byte)sizes[_i];
        dirs[_i]=(byte)(packedSize>>5);

        animTable[_i]=null;
          if(sizes[_i]>0)
         animTable[_i]=new byte[(sizes[_i]<<1)-1][(sizes[_i]<<1)-1];
        }
        return pos;
    }
    // Return index of the piece at (x,y) whose kind is layer (-1 for any kind), else -1.
    private static byte findPiece(int x,int y,int layer){
        // Returns the lowest matching index. The byte counter relies on bossPhase being at most
        // 127.
        for(byte _i=0;_i<bossPhase;_i++)
          if((layer==-1||layer==cellData[6][_i])&&cellData[1][_i]==x&&cellData[0][_i]==y)
            return _i;
        return -1;
    }
    // Let the current player pick up the piece at (x,y), other than piece skip; lights it and turns it to the player's direction.
    private static void selectPiece(int x,int y,byte skip) {
        byte kind;
        for(int piece=0;piece<bossPhase;piece++) {
            if (pendingBuild[1] != piece && pendingBuild[0] != piece) {
                kind=cellData[6][piece];
                // Only kinds 0, 3 and 4 can be picked up, and only the first match is taken.
                if (cellData[0][piece] == y && cellData[1][piece] == x && piece != skip && (kind==3||kind==4||kind==0)) {
                    pendingBuild[currentPlayer] = (byte) piece;
                    redrawFlag = 1;
                    if (cellData[5][piece] == 0 && kind!=3) {
                        cellData[5][piece] = 1;
                        // The change flag makes the next fog rebuild recompute this piece's mask.
                        cellData[7][piece] = 1;
                        dirty = true;
                    }
                    if (cellData[4][piece] != cursorType[currentPlayer]&&(kind==0||kind==4)) {
                        cellData[4][piece] = cursorType[currentPlayer];
                        cellData[7][piece] = 1;
                        dirty = true;
                    }
                    break;
                }
            }
        }
    }

    // Light every kind-4 piece inside the lit area of piece i; unless bool is set, also light what each of them reaches.
    private static void revealArea(int i,boolean bool){
        byte radius=cellData[2][i];
        byte col=cellData[1][i];
        byte row=cellData[0][i];
        int minCol=col-radius+1;
        int minRow=row-radius+1;
        int maxCol=col+radius-1;
        int maxRow=row+radius-1;
        byte _pX,_pY;
        byte[]x=cellData[1];
        byte[]y=cellData[0];
        byte[]s=cellData[6];
        for(int _i=0;_i<bossPhase;_i++){
          if(s[_i]!=4||_i==i) continue;
          _pX=(byte)x[_i];
          _pY=y[_i];
          // The mask spans 2·radius−1 cells from minRow and minCol, so these indices are in range.
          // Only positive values count as lit. Piece i must have a size above 0, or it has no
          // mask.
          if(_pY<minRow||_pY>maxRow||_pX<minCol||_pX>maxCol||animTable[i][_pY-minRow][_pX-minCol]<=0) continue;
          // A piece that was unlit before this spread gets a fresh mask before it is lit.
          if(cellData[8][_i]==0&&cellData[5][_i]==0)
            rebuildPieceMask(_i);
          cellData[5][_i]=1;
          if(bool) continue;
          // Chaining goes one level deep, because the nested call passes true.
          revealArea(_i,true);
        }
      }
    // Rebuild the masks of changed pieces, spread light between pieces and refresh the board.
    private static void rebuildFog() {
        mapRebuilt = true;
        // While paused, every piece with a size is rebuilt regardless of its change flag.
        if (paused) {
            for (int piece = 0; piece < bossPhase; piece++) {
                if (cellData[2][piece]>0) {
                    rebuildPieceMask(piece);
                }
            }
        } else {
            for (int piece = 0; piece < bossPhase; piece++) {
                int touched = 0;
                if (cellData[7][piece] == 0) {
                    byte col = cellData[1][piece];
                    byte row = cellData[0][piece];
                    byte radius = cellData[2][piece];
                    // actorKind serves as the x and actorState as the y of each actor. An
                    // unchanged piece is rebuilt when an actor stands inside its lit square.
                    for (int actor = 0; actor < actorCount; actor++) {
                        byte actorX = actorKind[actor];
                        byte actorY = actorState[actor];
                        if (actorX <= (col + radius) - 1 && actorX >= (col - radius) + 1 && actorY <= (row + radius) - 1 && actorY >= (row - radius) + 1) {
                            touched = 1;
                        }
                    }
                }
                if (touched == 1 || cellData[7][piece] == 1) {
                    rebuildPieceMask(piece);
                }
            }
        }
        // Save and clear the lit state of kind-4 pieces before spreading. Only those still reached
        // by a lit piece end up lit again.
        for (int piece = 0; piece < bossPhase; piece++) {
            if (cellData[6][piece] == 4) {
                cellData[8][piece] = cellData[5][piece];
                cellData[5][piece] = 0;
            }
        }
        for (int piece = 0; piece < bossPhase; piece++) {
            if (cellData[5][piece] == 1) {
                revealArea(piece, false);
            }
        }
        for (int piece = 0; piece < bossPhase; piece++) {
            // A kind-4 piece that lost its light is marked changed, so updateDirtyRegion clears
            // the area it lit.
            if (cellData[6][piece] == 4 && cellData[8][piece] == 1 && cellData[5][piece] == 0) {
                cellData[7][piece] = 1;
            }
        }
        updateDirtyRegion();
        cameraDisabled = true;
        animating = true;
    }

    // Sum the masks of lit pieces over the changed area, then update board tiles, change flags and dirty bounds.
    private static void updateDirtyRegion() {
        // The minimum starts at 99 and the maximum at 0, so the first dirty cell sets the minimum.
        // bossTimer holds the largest dirty column.
        dirtyMinRow = 99;
        dirtyMinCol = 99;
        dirtyMaxRow = 0;
        bossTimer = 0;
        int maxX = 0;
        int maxY = 0;
        int minX = mapWidth;
        int minY = mapHeight;
        for (int pass = 0; pass < 2; pass++) {
            for (int piece = 0; piece < bossPhase; piece++) {
                if ((pass != 0 || cellData[7][piece] != 0) && (pass != 1 || cellData[5][piece] != 0)) {
                    byte radius = cellData[2][piece];
                    byte oldRadius;
                    // Pass 0 uses the larger of the old and new size, so cells a shrinking piece
                    // used to light get cleared too.
                    if (pass == 0 && (oldRadius = cellData[3][piece]) > radius) {
                        radius = oldRadius;
                    }
                    int x0 = (cellData[1][piece] - radius) + 1;
                    int y0 = (cellData[0][piece] - radius) + 1;
                    // x1 and y1 are exclusive ends. The span x0..x1 is 2·radius−1 cells, the width
                    // of the piece's mask.
                    int x1 = cellData[1][piece] + radius;
                    int y1 = cellData[0][piece] + radius;
                    int originX = x0;
                    int originY = y0;
                    if (pass == 0) {
                        if (x0 < 0) {
                            x0 = 0;
                        }
                        if (y0 < 0) {
                            y0 = 0;
                        }
                        if (x1 > mapWidth) {
                            x1 = mapWidth;
                        }
                        if (y1 > mapHeight) {
                            y1 = mapHeight;
                        }
                        if (x0 < minX) {
                            minX = x0;
                        }
                        if (y0 < minY) {
                            minY = y0;
                        }
                        if (x1 > maxX) {
                            maxX = x1;
                        }
                        if (y1 > maxY) {
                            maxY = y1;
                        }
                        cellData[7][piece] = 0;
                    } else if (x0 <= maxX && x1 >= minX && y0 <= maxY && y1 >= minY) {
                        if (x0 < minX) {
                            x0 = minX;
                        }
                        if (y0 < minY) {
                            y0 = minY;
                        }
                        if (x1 > maxX) {
                            x1 = maxX;
                        }
                        if (y1 > maxY) {
                            y1 = maxY;
                        }
                        byte[][] mask = animTable[piece];
                        for (int y = y0; y < y1; y++) {
                            for (int x = x0; x < x1; x++) {
                                collisionMap[y][x] = (byte) (collisionMap[y][x] + mask[y - originY][x - originX]);
                            }
                        }
                    }
                }
            }
            // Widen the changed area by one cell on each side inside the map. Stash the old light
            // in fogGrid and zero collisionMap so pass 1 can sum it again.
            if (pass == 0) {
                if (minX > 0) {
                    minX--;
                }
                if (minY > 0) {
                    minY--;
                }
                if (maxX < mapWidth - 1) {
                    maxX++;
                }
                if (maxY < mapHeight - 1) {
                    maxY++;
                }
                for (int y = minY; y < maxY; y++) {
                    for (int x = minX; x < maxX; x++) {
                        // An old sum of 3 is stored as (3+1)>>1 = 2.
                        fogGrid[y][x] = (byte) (collisionMap[y][x] + 1 >> 1);
                        collisionMap[y][x] = 0;
                    }
                }
            }
        }
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                byte light = collisionMap[y][x];
                // From here fogGrid is a per-cell change flag: 1 where the halved light level
                // differs from the stashed one.
                if ((light + 1 >> 1) != fogGrid[y][x]) {
                    fogGrid[y][x] = 1;
                } else {
                    fogGrid[y][x] = 0;
                }
                // Board light levels are at most 7; larger sums are capped in both maps.
                if (light > 7) {
                    light = 7;
                    collisionMap[y][x] = 7;
                }
                int tile = board[y][x] & 255;
                // Values above 7 are tile ids. Tiles with flag 16 switch between their leftIds and
                // rightIds form, depending on whether the cell has any light. Every such tile in
                // the area extends the dirty bounds, even if it is unchanged.
                if (tile > 7) {
                    if ((tileFlags2[tile - 8] & 16) != 0) {
                        int pair = -1;
                        for (int k = 0; k < upIds.length; k++) {
                            if (upIds[k] == tile) {
                                // upIds holds two entries per pair, so k>>1 selects the pair; the
                                // last match wins.
                                pair = k >> 1;
                            }
                        }
                        if (pair >= 0) {
                            if (collisionMap[y][x] == 0) {
                                board[y][x] = (byte) leftIds[pair];
                            } else {
                                board[y][x] = (byte) rightIds[pair];
                            }
                        }
                    }
                    if (y < dirtyMinRow) {
                        dirtyMinRow = y;
                    } else if (y > dirtyMaxRow) {
                        dirtyMaxRow = y;
                    }
                    if (x < dirtyMinCol) {
                        dirtyMinCol = x;
                    } else if (x > bossTimer) {
                        bossTimer = x;
                    }
                } else if (light != tile) {
                    board[y][x] = light;
                    if (y < dirtyMinRow) {
                        dirtyMinRow = y;
                    } else if (y > dirtyMaxRow) {
                        dirtyMaxRow = y;
                    }
                    if (x < dirtyMinCol) {
                        dirtyMinCol = x;
                    } else if (x > bossTimer) {
                        bossTimer = x;
                    }
                }
            }
        }
        // Actor cells always count as changed and always extend the dirty bounds.
        for (int actor = 0; actor < actorCount; actor++) {
            byte row = actorState[actor];
            byte col = actorKind[actor];
            if (row < dirtyMinRow) {
                dirtyMinRow = row;
            }
            if (row > dirtyMaxRow) {
                dirtyMaxRow = row;
            }
            if (col < dirtyMinCol) {
                dirtyMinCol = col;
            }
            if (col > bossTimer) {
                bossTimer = col;
            }
            fogGrid[row][col] = 1;
        }
    }

    /**
     * Line check from (x2,y2) towards (x1,y1) within range sat; false when out of range
     * or when a tile or obstruction on the way has the blocking flag.
     */
    private static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int sat) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // The range is a square: both axis distances must be within sat.
        if (dx <= sat && dy <= sat) {
            int stepX=0;
            int stepY=0;
            if(x1>x2){
              stepX=1;
            }else if(x1<x2){
              stepX=-1;
            }
            if(y1>y2){
              stepY=1;
            }else if(y1<y2){
              stepY=-1;
            }

            int dist=dy;
            if(dx>dy)
              dist=dx;

            // Cells are checked from the start up to, but not including, the target. Equal points
            // return true.
            for(int _i=0;_i<dist;_i++){
              int tabX;
              int tabY;
              if(dx>dy){
                tabX=x2+_i*stepX;
                // The minor axis uses a 6-bit fixed-point slope. dx 5 and dy 2 give 25 per step,
                // so step 3 moves 75>>6 = 1 cell.
                tabY=y2+(_i*((dy<<6)/dx)>>6)*stepY;
              }else if(dx<dy){
                tabX=x2+(_i*((dx<<6)/dy)>>6)*stepX;
                tabY=y2+_i*stepY;
              }else{
                tabX=x2+_i*stepX;
                tabY=y2+_i*stepY;
              }

              for(byte t=0;t<2;t++){
                int tile;
                if(t==0)
                  tile=tileIndexAt(tabX,tabY)-8;
                else if((tile=obstructionAt(tabX,tabY))>=0)
                  tile=markerTile[tile]&0xff;

                // Bit 0x01 of tileFlags2 marks a blocking tile.
                if(tile>=0&&(tileFlags2[tile]&0x01)!=0){
                  return false;
                }
              }
            }
            return true;
        }
        return false;
    }
    // Recompute a piece's light mask into animTable[piece] by casting light to every border cell.
    private static void rebuildPieceMask(int piece) {
        byte col = cellData[1][piece];
        byte row = cellData[0][piece];
        byte radius = cellData[2][piece];
        byte dir = cellData[4][piece];
        byte kind = cellData[6][piece];
        // Unsized pieces get no mask, and their change flag is left as it was.
        if (radius <= 0) {
            return;
        }
        cellData[7][piece] = 1;
        int left = col - radius + 1;
        int right = col + radius - 1;
        int top = row - radius + 1;
        int bottom = row + radius - 1;
        int[] pattern = bitMaskA;
        if (dir != 0) {
            pattern = bitMaskB;
        }
        // Coordinates are doubled so rays run between half-cell points.
        int centerX = col << 1;
        int centerY = row << 1;
        int diameter = radius << 1;
        byte[][] mask = animTable[piece];
        // The mask must start at zero, because the average below reads it as a hit count.
        for (int y = 0; y < mask.length; y++) {
            for (int x = 0; x < mask[0].length; x++) {
                mask[y][x] = 0;
            }
        }
        for (int x = left; x <= right; x++) {
            for (int k = 0; k < 16; k += 4) {
                // Each pattern holds four rays of four offsets, added to the first four castLight
                // arguments. bitMaskA is used for dir 0, bitMaskB otherwise.
                castLight((top << 1) + pattern[k + 0], (x << 1) + pattern[k + 1], centerY + pattern[k + 2], centerX + pattern[k + 3], dir, diameter, kind, mask);
            }
            for (int k = 0; k < 16; k += 4) {
                castLight((bottom << 1) + pattern[k + 0], (x << 1) + pattern[k + 1], centerY + pattern[k + 2], centerX + pattern[k + 3], dir, diameter, kind, mask);
            }
        }
        // The side columns skip the top and bottom rows, which the loop above already cast, so
        // corners are cast once.
        for (int y = top + 1; y < bottom; y++) {
            for (int k = 0; k < 16; k += 4) {
                castLight((y << 1) + pattern[k + 0], (left << 1) + pattern[k + 1], centerY + pattern[k + 2], centerX + pattern[k + 3], dir, diameter, kind, mask);
            }
            for (int k = 0; k < 16; k += 4) {
                castLight((y << 1) + pattern[k + 0], (right << 1) + pattern[k + 1], centerY + pattern[k + 2], centerX + pattern[k + 3], dir, diameter, kind, mask);
            }
        }
        // Average the summed brightness over the hit count (at least 3).
        for (int y = 0; y < mask.length; y++) {
            for (int x = 0; x < mask[0].length; x++) {
                if (mask[y][x] != 0) {
                    int hits;
                    // A minimum of 3 dims cells that few rays reach: a sum of 12 over 1 hit gives
                    // 4, not 12.
                    if ((hits = mask[y][x] & 0xff) < 3) {
                        hits = 3;
                    }
                    mask[y][x] = (byte) (brightness[y][x] / hits);
                    // brightness is reset only where the mask was hit, so its other cells must
                    // already be 0.
                    brightness[y][x] = 0;
                }
            }
        }
        // mid = radius−1 is the mask centre. dir 0 sets the centre to 2·radius. Other directions
        // clear the two diagonal neighbours on one side: dir 1 right, 3 left, 4 top, otherwise
        // bottom. These need a radius of at least 2.
        int mid = (diameter >> 1) - 1;
        if (dir == 0) {
            mask[mid][mid] = (byte) diameter;
            return;
        }
        if (dir == 1) {
            mask[mid - 1][mid + 1] = 0;
            mask[mid + 1][mid + 1] = 0;
            return;
        }
        if (dir == 3) {
            mask[mid - 1][mid - 1] = 0;
            mask[mid + 1][mid - 1] = 0;
            return;
        }
        if (dir == 4) {
            mask[mid - 1][mid - 1] = 0;
            mask[mid - 1][mid + 1] = 0;
            return;
        }
        mask[mid + 1][mid - 1] = 0;
        mask[mid + 1][mid + 1] = 0;
    }
}
