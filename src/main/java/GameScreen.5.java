import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    public static byte mode = 0;
    public static byte nextMode = 0;
    public static int stateTimer = 0;
    /**
     * This is computed once at class initialisation. Later changes to Screen.screenHeight are not
     * seen.
     */
    private static int viewHeight = Screen.screenHeight - 20;
    private static boolean needsRedraw;
    private static boolean paused = false;
    private static int[] camera = new int[4];
    private static boolean cameraLocked;
    private static boolean firstFrame = true;
    private static boolean exitOpen = false;
    private static boolean levelComplete = false;
    public static int activePlayer = 0;
    private static byte collectedKeys = 0;
    private static byte collectedGems = 0;
    private static byte collectedCoins = 0;
    private static byte startLives = 0;
    private static byte[] startX = new byte[2];
    private static byte[] startY = new byte[2];
    private static int[] posX = new int[2];
    private static int[] posY = new int[2];
    private static byte[] direction = new byte[2];
    private static boolean[] jumping = new boolean[2];
    private static boolean[] falling = new boolean[2];
    private static byte[] lives = new byte[2];
    private static int levelTime;
    private static int totalTime;
    private static boolean gameOver;
    public static boolean[] playerActive = new boolean[2];
    private static boolean[] alive = new boolean[2];
    private static boolean[] carrying = new boolean[2];
    private static final short[][] walkFrames = {{59, 60, 59, 61}, {56, 57, 56, 58}, {50, 51, 50, 52}, {53, 54, 53, 55}};
    private static byte[] linkedObject = new byte[2];
    private static byte[] heldObject = new byte[2];
    private static boolean[] onLadder = new boolean[2];
    public static int startHealth;
    private static int[] health = new int[2];
    private static int[] standingOn = new int[2];
    private static int[] pushing = new int[2];
    private static short[] iconFrames = {67, 65, 66, -1};
    private static final int[] durations = {4000, 2000, 2000};
    private static int[] lastTile = {-1, -1};
    private static boolean levelStarted;
    private static int messageTimer;
    public static int score;
    private static Entity selectedEntity;
    private static int selectedIndex;
    private static boolean waterRising;
    private static int waterLevel;
    private static int waterSpeed;
    private static byte waterState;
    private static final byte[] startLevels;
    private static final byte[] openLevels;
    public static int[] scores;
    public static int[] times;
    public static byte[] ranks;
    public static byte[][] tiles;
    private static byte[][] foregroundTiles;
    private static int layerCount;
    private static byte[][] backgroundTiles;
    private static byte[][] dirtyTiles;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte musicTrack;
    public static byte levelStyle;
    private static int levelCount;
    private static byte[] levelFlags;
    private static int[] bestTimes;
    private static byte menuIndex;
    private static byte menuScroll;
    private static byte menuPage;
    private static final int[] levelResources;
    public static int currentLevel;
    public static int loadedLevel;
    private static byte tileset;
    private static short[] backgroundMap;
    private static final int[] tilesetResources;
    private static final short[] defaultBackgroundMap;
    private static int tileTypeCount;
    private static byte[] tileFlags;
    private static byte[] animatedX;
    private static byte[] animatedY;
    private static byte[] animatedType;
    private static int animatedCount;
    public static byte difficulty;
    private static int bufferWidth;
    private static int bufferHeight;
    public static Image buffer;
    public static Graphics bufferGraphics;
    private static boolean drawingTiles;
    private static boolean fullRedraw;
    private static int itemCount;
    private static byte[] itemState;
    private static byte[] itemFrame;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemSpeedX;
    private static int[] itemSpeedY;
    private static byte[] itemTileX;
    private static byte[] itemTileY;
    private static int[] itemTimer;
    private static int spawnDelay;
    private static byte[][] objects;
    private static byte selectedOption;
    public static int refreshState;
    private static int waterStart;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static int messageId;
    private static boolean showHud;
    private static int shakeX;
    private static boolean showTimer;
    private static int shakeY;
    private static boolean[] triggered;
    public static int bonus;
    public static boolean cheatUsed;
    private static byte lastSound;
    public static int totalScore;
    private static byte fadeStep;
    private static byte fadeSpeed;
    private static boolean dying;
    private static int startCameraX;
    private static int startCameraY;
    private static boolean respawning;
    private static boolean levelSaved;

    // Reads the map header and tile layers; animated tiles are moved out of the map into their own lists.
    private static int readMap(byte[] data, int offset) {
        mapWidth = data[offset++];
        mapHeight = data[offset++];
        tileset = data[offset++];
        backgroundMap = defaultBackgroundMap;
        // One header byte is skipped here.
        offset++;
        startX[0] = data[offset++];
        startY[0] = data[offset++];
        startX[1] = data[offset++];
        startY[1] = data[offset++];
        // Tile units become pixels (x12) and then 8-bit fixed point. For example, tile 3 gives 36
        // px, which is 9216.
        startCameraX = data[offset++] * 12 << 8;
        startCameraY = data[offset++] * 12 << 8;
        if (data[offset++] == 1) {
            setSwitch(true);
        }
        if (data[offset++] == 1) {
            waterRising = true;
            waterLevel = waterStart << 8;
        }
        if (data[offset++] == 1) {
            exitOpen = true;
        }
        activePlayer = data[offset++];
        playerActive[activePlayer] = true;
        musicTrack = data[offset++];
        levelStyle = data[offset++];
        layerCount = data[offset++];
        foregroundTiles = (byte[][]) null;
        tiles = new byte[mapHeight][mapWidth];
        backgroundTiles = new byte[mapHeight][mapWidth];
        foregroundTiles = new byte[mapHeight][mapWidth];
        dirtyTiles = new byte[mapHeight][mapWidth];
        int animated = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                tiles[row][col] = data[offset++];
                int type;
                // Map bytes below 8 have no tile type, and type = value - 8 indexes tileFlags.
                // Tiles with a 0x28 flag bit are counted first so the animated arrays can be sized
                // exactly. This needs tileFlags already read and covering every type used.
                if ((type = (tiles[row][col] & 0xff) - 8) >= 0 && (tileFlags[type] & 0x28) != 0) {
                    animated++;
                }
            }
        }
        // The foreground layer is present in the data only when layerCount > 1. Otherwise it is
        // all empty.
        if (layerCount > 1) {
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    foregroundTiles[row][col] = data[offset++];
                }
            }
        } else {
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    foregroundTiles[row][col] = 0;
                }
            }
        }
        animatedCount = animated;
        if (animatedCount > 0) {
            animatedX = new byte[animated];
            animatedY = new byte[animated];
            animatedType = new byte[animated];
            int index = 0;
            for (byte row = 0; row < mapHeight; row++) {
                for (byte col = 0; col < mapWidth; col++) {
                    int type;
                    if ((type = (tiles[row][col] & 0xff) - 8) >= 0 && (tileFlags[type] & 0x28) != 0) {
                        animatedX[index] = col;
                        animatedY[index] = row;
                        animatedType[index] = (byte) type;
                        // The animated tile moves from the map into the animated lists, and the
                        // map cell becomes 0.
                        tiles[row][col] = 0;
                        index++;
                    }
                }
            }
        }
        // This returns the offset just past the tile layers, where the next section starts.
        return offset;
    }

    private static int findAnimatedTile(int x, int y) {
        // Linear search over the animated tiles. Returns -1 when no animated tile sits at that
        // cell.
        for (int i = 0; i < animatedCount; i++) {
            if (animatedX[i] == x && animatedY[i] == y) {
                return i;
            }
        }
        return -1;
    }

    private static int readTileFlags(byte[] data, int offset) {
        // The count is read unsigned, giving 0..255 tile types.
        int count = data[offset++] & 0xff;
        tileTypeCount = count;
        int total = count;
        tileFlags = new byte[count];
        for (int i = 0; i < total; i++) {
            tileFlags[i] = data[offset++];
        }
        return offset;
    }

    public static final void resetGame() {
        mode = 0;
        nextMode = 4;
        playerActive[0] = false;
        playerActive[1] = false;
        collectedKeys = 0;
        collectedGems = 0;
        collectedCoins = 0;
        totalTime = 0;
        totalScore = 0;
        ranks[0] = 0;
        ranks[1] = 0;
        scores[0] = 0;
        scores[1] = 0;
        times[0] = 0;
        times[1] = 0;
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] = 0;
            // bestTimes is indexed by levelFlags' length, so it must be at least as long.
            bestTimes[i] = 100000;
        }
        // The compound assignment narrows back to byte, so this sets bit 0x80 only. The level
        // indices used below need levelFlags to hold at least 13 entries.
        levelFlags[startLevels[0]] |= 0xffffff80;
        for (int i = 0; i < openLevels.length; i++) {
            levelFlags[openLevels[i]] |= 0xffffff80;
        }
        levelFlags[3] |= 0x40;
        levelFlags[6] |= 0x40;
        levelFlags[10] |= 0x40;
        levelFlags[4] |= 0x20;
        levelFlags[7] |= 0x20;
        levelFlags[11] |= 0x20;
        levelFlags[12] |= 0x20;
        menuIndex = 0;
        menuScroll = 0;
        menuPage = 0;
        selectedOption = 0;
        fadingIn = false;
        fadingOut = false;
        loadedLevel = -1;
        levelComplete = false;
        exitOpen = false;
        score = 0;
        gameOver = false;
        shakeX = 0;
        shakeY = 0;
        bonus = 0;
        cheatUsed = false;
        levelSaved = false;
    }

    public static final void resetLevel(int level) {
        levelStarted = false;
        stateTimer = 0;
        levelTime = 0;
        // Difficulties 0 and 1 both start with 4 health. Any other value starts with 1.
        if (difficulty == 0) {
            startHealth = 4;
        } else if (difficulty == 1) {
            startHealth = 4;
        } else {
            startHealth = 1;
        }
        for (int i = 0; i < 2; i++) {
            direction[i] = 2;
            jumping[i] = false;
            falling[i] = false;
            carrying[i] = false;
            alive[i] = true;
            lives[i] = startLives;
            health[i] = startHealth;
            linkedObject[i] = -1;
            heldObject[i] = -1;
            onLadder[i] = false;
            standingOn[i] = -2;
            pushing[i] = -1;
            lastTile[i] = -1;
        }
        waterRising = false;
        waterState = 0;
        waterLevel = 0;
        fadeStep = 0;
        fadeSpeed = 3;
        respawning = false;
        dying = false;
        lastSound = -1;
        spawnDelay = 32;
        resetObjects();
        for (int i = 0; i < triggered.length; i++) {
            triggered[i] = false;
        }
        shakeX = 0;
        showTimer = true;
        showHud = true;
        fadingIn = false;
        fadingOut = false;
        exitOpen = false;
        messageTimer = 0;
        selectedEntity = null;
        selectedIndex = -1;
        // The pending mode becomes the current one.
        mode = nextMode;
        messageId = -1;
        levelSaved = false;
    }

    public static final void loadLevel(int level) {
        currentLevel = level;
        refreshState = 3;
        firstFrame = true;
        // Tile flags are read once and kept across levels. readMap depends on them.
        if (tileTypeCount < 0) {
            Resources.load(51);
            byte[] data = (byte[]) Resources.get(51);
            int offset = 0;
            readTileFlags(data, 0);
            Resources.release(51);
        }
        int resource;
        // A level is read only when its resource index is not negative and it differs from the one
        // already loaded. resetGame sets loadedLevel to -1 so the next load always reads.
        if (level >= 0 && (resource = levelResources[level]) >= 0 && currentLevel != loadedLevel) {
            Resources.load(resource);
            byte[] data = (byte[]) Resources.get(resource);
            loadedLevel = currentLevel;
            freeLevel();
            // The readers run innermost first: map, objects, items, then triggers. Each one takes
            // the offset the previous one returned, so this order must match the data layout.
            readTriggers(data, readItems(data, readObjects(data, readMap(data, 0))));
            Resources.release(resource);
            initLevel();
            // A restored checkpoint keeps player state, so players are not re-placed. Only
            // standingOn is reset to -2, the same value resetLevel uses.
            boolean restored = loadCheckpoint();
            camera[0] = startCameraX >> 8;
            camera[1] = startCameraY >> 8;
            camera[2] = camera[0];
            camera[3] = camera[1];
            if (!restored) {
                initPlayers();
                placePlayer(startX[0], startY[0], 0);
                placePlayer(startX[1], startY[1], 1);
                initCamera();
            } else {
                needsRedraw = true;
                for (int i = 0; i < 2; i++) {
                    standingOn[i] = -2;
                }
            }
        }
        // Levels 32 and 33 never load a tileset resource.
        if (currentLevel != 32 && currentLevel != 33 && tileset >= 0 && tilesetResources[tileset] >= 0) {
            Resources.load(tilesetResources[tileset]);
        }
    }

    private static void placePlayer(int x, int y, int player) {
        // Tile coordinates become 8-bit fixed-point pixels, as in readMap.
        posX[player] = x * 12 << 8;
        posY[player] = y * 12 << 8;
        updatePlayerTile(player);
        if (linkedObject[player] != -1) {
            // A linked object follows the player in tile units: objects[1] holds the column and
            // objects[0] the row. Its objects[4] entry takes the player's direction only when it
            // is already nonzero.
            objects[1][linkedObject[player]] = (byte) x;
            objects[0][linkedObject[player]] = (byte) y;
            if (objects[4][linkedObject[player]] != 0) {
                objects[4][linkedObject[player]] = direction[player];
            }
        }
        refreshState = 1;
        needsRedraw = true;
    }

    private static void changeLevel(int level, byte next) {
        clearLevel();
        stateTimer = 0;
        // keepItems is cleared unless the change goes to or from level 32.
        if (level != 32 && currentLevel != 32) {
            Session.keepItems = false;
        }
        currentLevel = level;
        mode = 0;
        nextMode = next;
        fadingIn = false;
        fadingOut = false;
        Cache.put(26, null);
        Cache.put(24, null);
    }

    // Integer square root, one bit at a time.
    public static final int sqrt(int value) {
        int root = 0;
        int bit = 32768;
        int shift = 15;
        do {
            int current = shift;
            shift = current - 1;
            int square;
            if (value >= (square = (root << 1) + bit << current)) {
                root += bit;
                value -= square;
            }
        } while ((bit >>= 1) != 0);
        return root;
    }

    private static void createBuffer(int width, int height, int x, int y, int viewWidth, int viewHeight) {
        bufferWidth = width;
        bufferHeight = height;
        buffer = Image.createImage(width, height);
        // If the first attempt yields null, it is retried once after a garbage collection. If the
        // retry also fails, the buffer stays null, and every draw method returns early.
        if (buffer == null) {
            System.gc();
            buffer = Image.createImage(width, height);
        }
        if (buffer == null) {
            return;
        }
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        // The buffer starts black, and fullRedraw makes the next tile pass repaint everything.
        bufferGraphics.fillRect(0, 0, width, height);
        fullRedraw = true;
    }

    // The buffer wraps around, so it is drawn in four pieces around the scroll point.
    private static void drawBuffer(Graphics graphics, int scrollX, int scrollY, int x, int y) {
        if (buffer == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int wrapX = scrollX % bufferWidth;
        int wrapY = scrollY % bufferHeight;
        int left = wrapX - (bufferWidth >> 1);
        int top = wrapY - (bufferHeight >> 1);
        int right = wrapX + (bufferWidth >> 1);
        int bottom = wrapY + (bufferHeight >> 1);
        if (left <= 0 && top <= 0) {
            graphics.setClip(-left + x, -top + y, bufferWidth + left, bufferHeight + top);
            graphics.drawImage(buffer, -left + x, -top + y, 0);
            graphics.setClip(x, -top + y, -left, bufferHeight + top);
            graphics.drawImage(buffer, -bufferWidth - left + x, -top + y, 0);
            graphics.setClip(x, y, -left, -top);
            graphics.drawImage(buffer, -bufferWidth - left + x, -bufferHeight - top + y, 0);
            graphics.setClip(-left + x, y, bufferWidth + left, -top);
            graphics.drawImage(buffer, -left + x, -bufferHeight - top + y, 0);
        } else if (left <= 0 && bottom >= bufferHeight) {
            int overY = bottom - bufferHeight;
            graphics.setClip(-left + x, y, bufferWidth + left, bufferHeight - overY);
            graphics.drawImage(buffer, -left + x, -overY + y, 0);
            graphics.setClip(x, y, -left, bufferHeight - overY);
            graphics.drawImage(buffer, -bufferWidth - left + x, -overY + y, 0);
            graphics.setClip(x, bufferHeight - overY + y, -left, overY);
            graphics.drawImage(buffer, -bufferWidth - left + x, bufferHeight - overY + y, 0);
            graphics.setClip(-left + x, bufferHeight - overY + y, bufferWidth + left, overY);
            graphics.drawImage(buffer, -left + x, bufferHeight - overY + y, 0);
        } else if (right >= bufferWidth && top <= 0) {
            int overX = right - bufferWidth;
            graphics.setClip(x, -top + y, bufferWidth - overX, bufferHeight + top);
            graphics.drawImage(buffer, -overX + x, -top + y, 0);
            graphics.setClip(bufferWidth - overX + x, -top + y, overX, bufferHeight + top);
            graphics.drawImage(buffer, bufferWidth - overX + x, -top + y, 0);
            graphics.setClip(bufferWidth - overX + x, y, overX, -top);
            graphics.drawImage(buffer, bufferWidth - overX + x, -bufferHeight - top + y, 0);
            graphics.setClip(x, y, bufferWidth - overX, -top);
            graphics.drawImage(buffer, -overX + x, -bufferHeight - top + y, 0);
        } else {
            int overX = right - bufferWidth;
            int overY = bottom - bufferHeight;
            graphics.setClip(x, y, bufferWidth - overX, bufferHeight - overY);
            graphics.drawImage(buffer, -overX + x, -overY + y, 0);
            graphics.setClip(bufferWidth - overX + x, y, overX, bufferHeight - overY);
            graphics.drawImage(buffer, bufferWidth - overX + x, -overY + y, 0);
            graphics.setClip(bufferWidth - overX + x, bufferHeight - overY + y, overX, overY);
            graphics.drawImage(buffer, bufferWidth - overX + x, bufferHeight - overY + y, 0);
            graphics.setClip(x, bufferHeight - overY + y, bufferWidth - overX, overY);
            graphics.drawImage(buffer, -overX + x, bufferHeight - overY + y, 0);
        }
        // Every branch changes the clip, so the caller's clip is put back here.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void redrawBuffer() {
        if (buffer == null) {
            return;
        }
        fullRedraw = true;
        switch (mode) {
            case 1:
                // In mode 1 the area redrawn is the view rectangle centred on the camera, with
                // inclusive edges.
                drawTiles(camera[0] - (Screen.screenWidth >> 1) + 0, camera[1] - (viewHeight >> 1) + 0, camera[0] + (Screen.screenWidth >> 1) - 0 - 1, camera[1] + (viewHeight >> 1) - 0 - 1);
                return;
            case 4:
                redrawAll();
                break;
            default:
                break;
        }
    }

    // Draws only the strips that became visible when the view moved.
    private static void scrollBuffer(int oldX, int oldY, int newX, int newY) {
        // Newly exposed strips hold no valid tiles, so clean tiles must not be skipped.
        fullRedraw = true;
        // The horizontal strip spans the full new height, and the vertical strip below spans the
        // full new width. A corner may be drawn twice. For example, with bufferWidth 192, moving
        // from x 100 to 104 draws columns 196..199.
        if (newX < oldX) {
            int left = newX - (bufferWidth >> 1);
            int right = oldX - (bufferWidth >> 1) - 1;
            drawTiles(left, newY - (bufferHeight >> 1), right, newY + (bufferHeight >> 1) - 1);
        } else if (newX > oldX) {
            int left = oldX + (bufferWidth >> 1);
            int right = newX + (bufferWidth >> 1) - 1;
            drawTiles(left, newY - (bufferHeight >> 1), right, newY + (bufferHeight >> 1) - 1);
        }
        if (newY < oldY) {
            int left = newX - (bufferWidth >> 1);
            int right = newX + (bufferWidth >> 1) - 1;
            drawTiles(left, newY - (bufferHeight >> 1), right, oldY - (bufferHeight >> 1) - 1);
            return;
        }
        if (newY > oldY) {
            int left = newX - (bufferWidth >> 1);
            int right = newX + (bufferWidth >> 1) - 1;
            drawTiles(left, oldY + (bufferHeight >> 1), right, newY + (bufferHeight >> 1) - 1);
        }
    }

    // Draws the background, map and foreground layers of a pixel area into the wrapping buffer.
    private static void drawTiles(int left, int top, int right, int bottom) {
        if (buffer == null) {
            return;
        }
        drawingTiles = true;
        prepareTiles();
        Graphics g = bufferGraphics;
        // Pixel edges are inclusive and become tile indices by dividing by 12.
        int firstCol = left / 12;
        int firstRow = top / 12;
        int lastCol = right / 12;
        int lastRow = bottom / 12;
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            int clipTop;
            // Each tile is clipped to the part lying inside the requested rectangle, at most 12
            // pixels on a side.
            if ((clipTop = top - row * 12) < 0) {
                clipTop = 0;
            }
            int clipBottom;
            if ((clipBottom = bottom - row * 12 + 1) > 12) {
                clipBottom = 12;
            }
            int clipH = clipBottom - clipTop;
            // Adding bufferHeight before the modulo keeps rows just above the map from giving a
            // negative buffer y. This only holds while row * 12 is no lower than -bufferHeight.
            int tileY = (row * 12 + bufferHeight) % bufferHeight;
            int clipY = clipTop + tileY;
            for (int col = firstCol; col <= lastCol; col++) {
                int mapTile;
                if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
                    // Unless a full redraw was requested, only tiles marked in dirtyTiles are
                    // repainted.
                    if (!fullRedraw && dirtyTiles[row][col] == 0) {
                        continue;
                    }
                    mapTile = (tiles[row][col] & 0xff) - 8;
                } else {
                    mapTile = -8;
                }
                for (int layer = 0; layer < 3; layer++) {
                    int tile;
                    if (layer == 0) {
                        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
                            tile = backgroundMap[backgroundTiles[row][col]];
                        } else {
                            tile = backgroundMap[0];
                            // Outside the map only background tile 0 is drawn. Setting layer to 3
                            // ends the layer loop.
                            layer = 3;
                        }
                    } else if (layer == 1) {
                        tile = mapTile;
                    } else {
                        int index;
                        // Animated tiles were zeroed out of tiles by readMap, so layer 1 draws
                        // nothing there (mapTile is -8). They are drawn here instead, over the
                        // foreground slot.
                        for (index = 0; index < animatedCount && (animatedX[index] != col || animatedY[index] != row); index++) {}
                        if (index < animatedCount) {
                            tile = animatedType[index];
                        } else {
                            // Foreground values are stored one higher than the tile index, so a
                            // stored 0 gives -1 and draws nothing.
                            tile = (foregroundTiles[row][col] & 0xff) - 1;
                        }
                    }
                    if (tile >= 0) {
                        int clipLeft;
                        if ((clipLeft = left - col * 12) < 0) {
                            clipLeft = 0;
                        }
                        int clipRight;
                        if ((clipRight = right - col * 12 + 1) > 12) {
                            clipRight = 12;
                        }
                        int clipW = clipRight - clipLeft;
                        int tileX = (col * 12 + bufferWidth) % bufferWidth;
                        int clipX = clipLeft + tileX;
                        g.setClip(clipX, clipY, clipW, clipH);
                        Resources.drawTile(tileX, tileY, tile, g);
                        int wraps = 0;
                        // A tile whose clip runs past the buffer's right edge is drawn again
                        // shifted one buffer width left, so its overflow lands at column 0.
                        if (clipX + clipW >= bufferWidth) {
                            if (clipX < bufferWidth) {
                                g.setClip(0, clipY, clipX + clipW - bufferWidth, clipH);
                            } else {
                                g.setClip(clipX - bufferWidth, clipY, clipW, clipH);
                            }
                            Resources.drawTile(tileX - bufferWidth, tileY, tile, g);
                            wraps++;
                        }
                        // The same wrap applies vertically. When both edges are crossed, a third
                        // copy below fills the corner.
                        if (clipY + clipH >= bufferHeight) {
                            if (clipY < bufferHeight) {
                                g.setClip(clipX, 0, clipW, clipY + clipH - bufferHeight);
                            } else {
                                g.setClip(clipX, clipY - bufferHeight, clipW, clipH);
                            }
                            Resources.drawTile(tileX, tileY - bufferHeight, tile, g);
                            wraps++;
                        }
                        if (wraps == 2) {
                            int cornerX;
                            int cornerW;
                            if (clipX < bufferWidth) {
                                cornerX = 0;
                                cornerW = clipX + clipW - bufferWidth;
                            } else {
                                cornerX = clipX - bufferWidth;
                                cornerW = clipW;
                            }
                            int cornerY;
                            int cornerH;
                            if (clipY < bufferHeight) {
                                cornerY = 0;
                                cornerH = clipY + clipH - bufferHeight;
                            } else {
                                cornerY = clipY - bufferHeight;
                                cornerH = clipH;
                            }
                            g.setClip(cornerX, cornerY, cornerW, cornerH);
                            Resources.drawTile(tileX - bufferWidth, tileY - bufferHeight, tile, g);
                        }
                    }
                }
            }
        }
        drawingTiles = false;
    }

    private static int getBackgroundTile(int x, int y) {
        // Cells outside the map read as 0.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return backgroundTiles[y][x];
        }
        return 0;
    }

    private static final int getTile(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            // Returns the raw byte value 0..255, not the tile type (value - 8).
            return tiles[y][x] & 0xff;
        }
        return 0;
    }

    private static int readItems(byte[] data, int offset) {
        // The count is a signed byte, so at most 127 items.
        itemCount = data[offset++];
        itemState = new byte[itemCount];
        itemFrame = new byte[itemCount];
        itemTileX = new byte[itemCount];
        itemTileY = new byte[itemCount];
        itemX = new int[itemCount];
        itemY = new int[itemCount];
        itemSpeedX = new int[itemCount];
        itemSpeedY = new int[itemCount];
        itemTimer = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            byte x = data[offset++];
            byte y = data[offset++];
            itemTileX[i] = x;
            itemTileY[i] = y;
            // Item positions are stored both as tiles and as 8-bit fixed-point pixels.
            itemX[i] = x * 12 << 8;
            itemY[i] = y * 12 << 8;
            itemState[i] = 0;
        }
        return offset;
    }

    private static void drawItems(Graphics graphics) {
        for (int i = 0; i < itemCount; i++) {
            // Only items in state 0 or 3 are drawn.
            if (itemState[i] == 0 || itemState[i] == 3) {
                drawItem(graphics, i, false);
            }
        }
    }
}
