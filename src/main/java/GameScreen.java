import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    public static byte mode = 0;
    public static byte defaultMode = 0;
    public static int actionState = 0;
    /**
     * Twenty pixels shorter than the screen height.
     */
    private static int viewHeight = Screen.defaultHeight - 20;
    private static boolean paused;
    private static boolean dirty = false;
    private static int[] viewOffset = new int[4];
    private static boolean needsRedraw;
    private static boolean needsRebuild;
    private static boolean firstFrame = true;
    private static boolean attackEnded = false;
    private static boolean hasSelection = false;
    public static boolean hasSavedGame = false;
    public static int currentPlayer = 0;
    private static boolean locked = false;
    private static byte cursorRow2 = 0;
    private static byte cursorCol2 = 0;
    private static byte cursorDirection = 0;
    private static boolean animating = false;
    private static byte defaultDirection = 0;
    private static byte resetTimerValue = 1;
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
     * Each row lists four frames with the first repeated at index 2. Stepping through a row shows
     * a, b, a, c, returning to the base frame every other step. frameTableB and frameTableC use
     * the same layout.
     */
    private static final short[][] frameTableA = {
            { 59, 60, 59, 61 },
            { 56, 57, 56, 58 },
            { 50, 51, 50, 52 },
            { 53, 54, 53, 55 },
    };
    private static final short[][] frameTableB = {
            { 104, 105, 104, 106 },
            { 98, 99, 98, 100 },
            { 95, 96, 95, 97 },
            { 101, 102, 101, 103 },
    };
    private static final short[][] frameTableC = {
            { 120, 121, 120, 122 },
            { 117, 118, 117, 119 },
            { 111, 112, 111, 113 },
            { 114, 115, 114, 116 },
    };
    private static byte[] pendingBuild = new byte[2];
    private static byte[] nextTileIndex = new byte[2];
    private static boolean[] hasTarget = new boolean[2];
    public static int centerValue;
    private static int[] attackTimer = new int[2];
    private static int[] cursorCounters = new int[2];
    private static int[] healthBars = new int[2];
    private static short[] iconIndex = {
            67, 65, 66, -1 };
    /**
     * baseDelay, levelTimes and holdTable have three entries each. In each table the first entry
     * is the largest: 1600, 4000 and 6000 against 800, 2000 and 3000.
     */
    private static final int[] baseDelay = { 2 * 800, 800, 800 };
    private static final int[] levelTimes = { 5 * 800, 2 * 1000, 2000 };
    private static final int[] holdTable = { 6 * 1000, 3 * 1000, 3 * 1000 };
    private static int[] cooldown = { -1, -1 };
    private static short[] animTableA = { 50, 53, 59, 56, 62, 63 };
    private static short[] animTableB = { 107, 107, 107, 107 };
    private static short[] animTableC = { -1 };
    private static short[] animTableD = { -1 };
    private static short[] animTableE = { -1, 108, 109, -1 };
    /**
     * A reordering of 0 to 3, with each value appearing once.
     */
    private static final byte[] moveRates = { (byte) 2, (byte) 3, (byte) 0, (byte) 1 };
    private static byte bestRank;
    private static byte matchIndexA;
    private static byte level;
    private static byte lives;
    private static byte matchIndexD;
    private static byte fuse;
    private static final byte[] cheatCode;
    private static final byte[] sequenceA;
    private static final byte[] sequenceB;
    private static final byte[] sequenceC;
    private static final byte[] sequenceD;
    private static final byte[] sequenceE;
    private static boolean gameOver;
    private static int frameCount;
    public static int difficulty;
    public static boolean vibrate;
    private static Sprite cursorSprite;
    private static int selected;
    private static boolean showHint;
    private static int hintTimer;
    private static int hintLimit;
    private static byte hintType;
    private static final short[] digitFrames;
    private static final short[] badgeFrames;
    private static final int[] defaultIndices;
    private static final int[] itemValues;
    private static final byte[] itemIconIds;
    private static final int[] extraIndices;
    private static final byte[] extraIconIds;
    public static int[] playerScore;
    public static int[] playerBonus;
    public static int[] playerTotal;
    public static byte[] playerRank;
    private static int visibleRows;
    private static int[] labelX;
    private static final int[] labelY;
    private static int focusIndex;
    public static byte menuType;
    private static Sprite placeholderSprite;
    public static Sprite titleSprite;
    public static Sprite subtitleSprite;
    public static Sprite[] itemPool;
    public static Sprite[] extraPool;
    public static int loadedCount;
    public static byte[][] levelData;
    private static byte[][] levelBackup;
    private static int levelSize;
    private static byte[][] groundLayer;
    private static byte[][] objectLayer;
    private static byte directionIndex;
    private static byte autoPlay;
    private static byte gap;
    public static byte promptType;
    private static int promptTimer;
    public static byte gridColumns;
    public static byte gridRows;
    public static int unlockedCells;
    public static boolean showGrid;
    private static byte[] cellFlags;
    private static int[] cellDistances;
    private static int[] cellOrigin;
    private static byte cellState;
    private static byte cellColumn;
    private static byte cellRow;
    private static final int[] cellMap;
    public static int highlightedCell;
    public static int currentLevel;
    private static byte colorIndex;
    private static short[] colorTable;
    private static final int[] cellCodes;
    private static final short[] defaultColors;
    private static int rowIndex;
    private static byte[] markerX;
    private static byte[] markerY;
    private static byte[] markerTile;
    private static byte[] markerFlags;
    private static int markerCount;
    public static byte markerMode;
    private static int bufferWidth;
    private static int bufferHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    private static boolean doubleSpeed;
    private static boolean slowDown;
    private static int unitCount;
    private static int cellSize;
    private static byte[] unitState;
    private static byte[] entryTags;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] entryRanges;
    private static int[] entryPrices;
    private static byte[] entryFlagsA;
    private static byte[] entryFlagsB;
    private static int[] segmentTimer;
    private static byte[] dirDX;
    private static byte[] dashTable;
    private static int extraCount;
    private static final short[] spawnSprites;
    private static final int[] bitMaskA;
    private static final int[] bitMaskB;
    private static short[][] distanceGrid;
    private static boolean boardReady;
    private static final byte[][] directionTable;
    private static byte[][] cellData;
    private static byte[][][] animTable;
    private static int dirtyMinRow;
    private static int dirtyMinCol;
    private static int dirtyMaxRow;
    private static int bossTimer;
    private static int bossPhase;
    private static final short[] cellSprites;
    private static final short[] mouthIds;
    private static final short[] cursorFrames;
    private static final short[] noseIds;
    private static final short[][] offsetTable;
    private static boolean cameraDisabled;
    private static byte attackCount;
    private static final short[] leftIds;
    private static final short[] rightIds;
    private static final short[] sideIds;
    private static final int baseX0;
    private static final int baseY0;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int scrollOffset;
    private static int scrollMax;
    private static int scrollStep;
    private static boolean hasShield;
    public static int redrawFlag;
    private static boolean iconsDirty;
    private static boolean barsDirty;
    private static int iconFrame;
    private static boolean animating2;
    private static int bonusX;
    private static int bonusY;
    private static int bonusDX;
    private static int bonusDY;
    private static int bonusFrame;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static long randomSeed;
    private static byte[] effectTypes;
    private static int[] effectY;
    private static byte[] effectParam;
    private static byte[] effectOrder;
    private static int effectCount;
    private static boolean frozen;
    private static boolean frozen2;
    private static int freezeTimer;
    private static final int halfWidth;
    private static final int halfHeight;
    private static final int cellWidth;
    private static final int cellHeight;
    private static int[] cellLeft;
    private static int[] cellTop;
    private static boolean bulletsActive;
    private static boolean canSpawn;
    private static byte[][] bulletTable;
    private static int bulletCount;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[] attackIndices;
    private static byte[] bufferD;
    private static int attackCursor;
    private static int attackDelay;
    private static int attackFrame;
    private static int attackTotal;
    private static boolean[] attackFlags;
    private static final byte[] dirBits;
    private static final short[] hudIds;
    private static final byte[] animSeq;
    private static int frameDepth;
    private static byte[] animKind;
    private static byte[] animStep;
    private static short[] animPos;
    private static byte[] animFlags;
    private static boolean isTransitioning;
    private static int bufferLength;
    private static byte[] buffer;
    private static final byte[] opSizes;
    private static boolean chainFlag;
    private static final short[] rowIds;
    private static boolean cancelled;
    private static int exitCode;
    private static final String[] keyLabels;
    private static final int[] hexKeyCodes;
    private static boolean[] flagsArray;
    private static byte[] iconKinds;
    private static byte[] iconRows;
    private static byte[] iconDirs;
    private static boolean[] iconFixed;
    private static final short[] iconFrames;
    private static Sprite[] inventory;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuCursor;
    private static int maxScroll;
    private static int menuPage;
    public static Sprite[][] labelSets;
    public static byte[] labelKeys;
    public static byte[] labelTypes;
    public static int bonusTimer;
    public static Sprite[][] rightGrid;
    public static boolean exitFlag;
    private static byte pendingAction;
    public static int menuResult;
    private static int[] keyHits;
    private static int[] keyMisses;
    private static byte[] fxPitch;
    private static byte[] fxVolume;
    private static byte[] fxPan;
    private static byte[] fxDuration;
    private static byte[] flagArray;
    private static byte[] fxLoop;
    private static final short[] bossIds;
    private static int[] bossX;
    private static int[] bossY;
    private static int[] actionTimer;
    private static final short[][] hudFrames;
    private static final short[][] hudFramesB;
    public static int lastPick;
    private static int pendingMenuId;
    private static int prevPage;
    public static int nextScript;
    public static final int[][] tileDefs;
    private static int[][] scriptTable;
    private static int actorCount;
    private static byte[] actorKind;
    private static byte[] actorState;
    public static int replayState;
    public static int replayFlag;
    public static int countdown;
    private static byte cameraDelay;
    private static byte cameraTarget;
    private static boolean cameraFree;
    private static int cameraX;
    private static int cameraY;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int cameraWait;
    private static boolean cameraChasing;
    private static boolean[] bonusStates;
    private static final short[] keyMapA;
    private static final short[] keyMapB;
    private static boolean finalFlag;
    private static final byte[][] shapeTableA;
    private static final byte[][] shapeTableB;
    private static final byte[][] shapeTableC;
    private static final byte[][] shapeTableD;
    private static final byte[][][] overlaySprites;

    static {
        // Several tables built here are never stored.
        byte[] spareSequence = { 17, 18, 12, 18, 18, 17 };
        cheatCode = new byte[] { 17, 14, 12, 15, 15, 16, 12, 15 };
        sequenceA = new byte[] { 13, 12, 17, 18, 13, 18, 16, 15, 18, 14, 16, 14 };
        sequenceB = new byte[] { 18, 13, 17, 19, 13, 12, 17, 19 };
        sequenceC = new byte[] { 19, 16, 16, 12, 14, 13, 17 };
        sequenceD = new byte[] { 14, 16, 16, 16, 17, 18, 12, 15, 14, 18, 19 };
        sequenceE = new byte[] { 17, 18, 13, 16, 18, 15 };
        difficulty = 0;
        vibrate = true;
        selected = -1;
        showHint = false;
        hintLimit = 7;
        // Ten entries in digit order. The frame for 0 (153) comes first even though it is numbered
        // after the frame for 9 (152).
        digitFrames = new short[] { 153, 144, 145, 146, 147, 148, 149, 150, 151, 152 };
        badgeFrames = new short[] { 156, 157, 158, 159, 160, 161 };
        // defaultIndices, itemValues, itemIconIds, extraIndices and extraIconIds all have 14
        // entries. itemPool and extraPool take their sizes from the two index tables.
        defaultIndices = new int[] { 35, 36, 37, 38, 39, 66, 41, 42, 43, 67, 45, 46, 47, 49 };
        itemValues = new int[] { -1, 86, 95, 123, 100, -1, 270, 102, 144, -1, 232, 120, 285, -1 };
        itemIconIds = new byte[] { 0, 1, 2, 3, 4, 30, 6, 7, 8, 31, 10, 11, 12, 14 };
        extraIndices = new int[] { 50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64 };
        extraIconIds = new byte[] { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };
        playerScore = new int[2];
        playerBonus = new int[2];
        playerTotal = new int[2];
        playerRank = new byte[2];
        visibleRows = 13;
        labelX = new int[2];
        // The first entry sits 28 pixels above the bottom edge, e.g. 180 when defaultHeight is
        // 208. The second leaves room for a plain, medium monospace font (Font.getFont(32, 0, 0))
        // plus 2 pixels.
        labelY = new int[] {
                (Screen.defaultHeight - 16) - 12,
                Screen.defaultHeight - (
                        Font.getFont(32, 0, 0).getHeight() + 2) };
        focusIndex = -1;
        menuType = 0;
        placeholderSprite = new Sprite("???", 70, 2);
        titleSprite = null;
        subtitleSprite = null;
        itemPool = new Sprite[defaultIndices.length];
        extraPool = new Sprite[extraIndices.length];
        loadedCount = 0;
        levelData = null;
        gridColumns = 4;
        gridRows = 4;
        unlockedCells = 33;
        showGrid = true;
        cellFlags = new byte[34];
        cellDistances = new int[34];
        cellOrigin = new int[2];
        // cellMap has 34 entries, one per slot of cellFlags and cellDistances, so the three arrays
        // keep the same length. highlightedCell and unlockedCells both start at 33, the last
        // index.
        cellMap = new int[] {
                23, 24, 25, 26, 27,
                -1,
                28, 29, 30,
                -1,
                31, 32, 33,
                -1,
                34, 35, 36, 37, 38, 39, 40, 41, 42,
                43, 44, 45, 46, 47, 48,
                -1,
                49, 50,
                -1, -1, };
        highlightedCell = 33;
        currentLevel = -1;
        cellCodes = new int[] { 1, -1, -1, -1 };
        defaultColors = new short[] { 0x002F,
                0x0005,
                0x0003,
                0x0002,
                0x0000,
                0x0004,
                0x0006,
                0x0001,
        };
        rowIndex = -1;
        doubleSpeed = false;
        cellSize = 10;
        dirDX = new byte[] { -3, -7, 0, -5 };
        dashTable = new byte[] { -9, -3, -9, 0 };
        spawnSprites = new short[] {
                -1,
        };
        bitMaskA = new int[] {
                0x0000,
                0x0000,
                0x0000,
                0x0000,
                0x0001,
                0x0000,
                0x0001,
                0x0000,
                0x0001,
                0x0001,
                0x0001,
                0x0001,
                0x0000,
                0x0001,
                0x0000,
                0x0001,
        };
        bitMaskB = new int[] {
                0x0000,
                0x0000,
                0x0001,
                0x0001,
                0x0001,
                0x0000,
                0x0000,
                0x0001,
                0x0001,
                0x0001,
                0x0000,
                0x0000,
                0x0000,
                0x0001,
                0x0001,
                0x0000,
        };
        distanceGrid = new short[17][17];
        boardReady = false;
        byte[][] offsetsA = { { 0, -4, -6, -1, -5, -4, 0, -7 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
                { -3, -7, -7, -7, -7, -8, -7, -7 }, { 6, 0, 0, 3, -6, 0, 1, -3 } };
        byte[][] offsetsB = { { 1, 0, 1, 1, -3, 0, 0, -6 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, -5, -5, -5, -5, -5, -5, -5 }, { 6, 0, 0, 3, -4, 0, 1, -2 } };
        directionTable = new byte[][] {
                { 0, -4, -2, -1, -3, -4, 1, -7 },
                { 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0 },
                { -2, -5, -5, -5, -5, -5, -5, -5 },
                { 4, 0, 0, 3, -3, 0, 1, -2 },
        };
        cellSprites = new short[] {
                71,
                68,
                70,
                69,
        };
        mouthIds = new short[] {
                76,
                75,
                76,
                75,
        };
        cursorFrames = new short[] {
                79,
                80,
                81,
        };
        short[] cursorFramesLong = { 79, 80, 81, -1, -1 };
        noseIds = new short[] {
                84,
                85,
                86,
        };
        short[] noseIdsLong = { 84, 85, 86, -1 };
        // Rows 4 to 7 are rows 0 to 3 negated. The offsets over all eight rows therefore sum to
        // zero in each column, and a full pass ends where it began.
        offsetTable = new short[][] {
                {
                        0, 0, 0,
                },
                {
                        0, 1, 0,
                },
                {
                        1, 0, 1,
                },
                {
                        0, 1, 0,
                },
                {
                        0, 0, 0,
                },
                {
                        0, -1, 0,
                },
                {
                        -1, 0, -1,
                },
                {
                        0, -1, 0,
                },
        };
        short[][] offsetTableWide = { { 0, 0, 0, 0, 0 }, { 0, 1, 0, 1, 0 }, { 1, 0, 1, 0, 1 }, { 0, 1, 0, 1, 0 },
                { 0, 0, 0, 0, 0 }, { 0, -1, 0, -1, 0 }, { -1, 0, -1, 0, -1 }, { 0, -1, 0, -1, 0 } };
        cameraDisabled = false;
        leftIds = new short[] {
                36,
                35,
        };
        rightIds = new short[] {
                22,
                23,
        };
        // This interleaves the two tables: rightIds[0], leftIds[0], rightIds[1], leftIds[1].
        sideIds = new short[] { 22, 36, 23, 35 };
        // Both values derive from defaultWidth. With a width of 176, baseX0 is 7040 / 100 = 70 and
        // baseY0 is 5984 / 100 = 59, because integer division rounds down.
        baseX0 = (Screen.defaultWidth * 40) / 100;
        baseY0 = (Screen.defaultWidth * 34) / 100;
        hasShield = false;
        redrawFlag = 0;
        iconsDirty = false;
        barsDirty = false;
        animating2 = false;
        bonusX = 0;
        bonusY = 0;
        bonusDX = 0;
        bonusDY = 0;
        bonusFrame = 0;
        // The seed comes from the clock, so random sequences differ between runs and cannot be
        // replayed from a fixed start.
        randomSeed = System.currentTimeMillis();
        effectTypes = new byte[16];
        effectY = new int[16];
        effectParam = new byte[16];
        effectOrder = new byte[16];
        frozen = false;
        frozen2 = false;
        halfWidth = Screen.defaultWidth / 2;
        halfHeight = Screen.defaultHeight / 2;
        // Each cell is one eighth of half the screen: a width of 176 gives halfWidth 88 and
        // cellWidth 11. cellLeft and cellTop hold eight entries to match.
        cellWidth = halfWidth / 8;
        cellHeight = halfHeight / 8;
        cellLeft = new int[8];
        cellTop = new int[8];
        bulletsActive = false;
        // Four distinct single bits, so they can be combined with OR and tested apart.
        dirBits = new byte[] {
                (byte) 0x20, (byte) 0x04,
                (byte) 0x08, (byte) 0x10
        };
        hudIds = new short[] {
                182,
                181,
                183,
                183,
                183,
        };
        animSeq = new byte[] {
                1, 3,
                0, 1,
                2, 3,
                4, 1,

                1, 4,
                3, 3,
                3, 2,
                2, 1,

                4, 0,
                -1, 3,
                1, 1,
                1, 1,

                3, 1,
                3, 7,
                1, 1,
                3, 0,
                1,
        };
        animKind = new byte[16];
        animStep = new byte[16];
        animPos = new short[16];
        animFlags = new byte[16];
        bufferLength = 0;
        buffer = new byte[512];
        opSizes = new byte[] {
                1, 1,
                3, 2 };
        rowIds = new short[] {
                11,
                12,
                18,
                21,
        };
        cancelled = false;
        keyLabels = new String[] {
                "A", "B", "C", "D", "E", "F",
        };
        // Six codes, the same count as keyLabels, listed in the same order.
        hexKeyCodes = new int[] {
                0x55,
                0x56,
                0x57,
                0x58,
                0x59,
                0x5A,
        };
        flagsArray = new boolean[8];
        iconKinds = new byte[8];
        iconRows = new byte[8];
        iconDirs = new byte[8];
        iconFixed = new boolean[8];
        iconFrames = new short[] {
                187,
                186,
                185,
                184,
        };
        labelSets = new Sprite[12][];
        // labelKeys has 24 entries, twice the 12 of labelSets and labelTypes.
        labelKeys = new byte[24];
        labelTypes = new byte[12];
        rightGrid = new Sprite[12][];
        exitFlag = false;
        pendingAction = -1;
        keyHits = new int[8];
        keyMisses = new int[8];
        fxPitch = new byte[8];
        fxVolume = new byte[8];
        fxPan = new byte[8];
        fxDuration = new byte[8];
        flagArray = new byte[8];
        fxLoop = new byte[8];
        bossIds = new short[] {
                131,
                132 };
        bossX = new int[8];
        bossY = new int[8];
        actionTimer = new int[8];
        hudFrames = new short[][] {
                { 129, 130 },
                { 125, 126 },
                { 123, 124 },
                { 127, 128 },
        };
        short[][] hudFramesLong = { { 129, 130, 129, -1 }, { 125, 126, 125, -1 }, { 123, 124, 123, -1 },
                { 127, 128, 127, -1 } };
        // Each row holds its first frame for four steps before the last two. Rows 2 and 3 repeat
        // rows 0 and 1.
        hudFramesB = new short[][] {
                { 136, 136, 136, 136, 137, 138 },
                { 133, 133, 133, 133, 134, 135 },
                { 136, 136, 136, 136, 137, 138 },
                { 133, 133, 133, 133, 134, 135 },
        };
        lastPick = -1;
        pendingMenuId = -1;
        nextScript = -1;
        tileDefs = new int[][] {
                { -1 },
                { -1, -1 },
                { -1, -1 },
                { -1, -1 },
                { -1 },
                { -1 },
                { -1 },
                { -1 },
        };
        scriptTable = new int[][] {
                { -1, 144, -1, 145, -1, 146, -1, 147, -1, 148 },
                { -1, 149, -1, 150, -1, 151, -1, 153, -1, 154, -1, 155, -1, 156 },
                { -1, 176, -1, 177, -1, 178, -1, 179, -1, 181, -1, 182 },
                { -1, 78, -1, 174 },
                { -1, 171 },
                { -1, 75 },
                { -1, 185 },
                { -1, 78 },
        };
        short[] slotsA = { -1, -1, -1 };
        short[] slotsB = { -1, -1, -1, -1 };
        short[] slotsC = { -1, -1, -1, -1, -1 };
        short[] slotsD = { -1, -1, -1, -1, -1 };
        actorCount = 0;
        actorKind = new byte[8];
        actorState = new byte[8];
        cameraDelay = 0;
        cameraTarget = 3;
        cameraFree = false;
        cameraChasing = false;
        // One flag per entry of keyMapA, 19 in all.
        bonusStates = new boolean[19];
        keyMapA = new short[] {
                5, 6, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21,
        };
        short[] keyMapAlt = { 6, 5, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21 };
        // 19 entries, matching keyMapA; the first seven are -1.
        keyMapB = new short[] {
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                162,
                163,
                164,
                165,
                166,
                167,
                168,
                169,
                170,
                171,
                172,
                173,
        };
        finalFlag = false;
        // Each row starts with a leading byte of 0 or 1. In the rows led by 0 the rest are
        // coordinate pairs, and the first two rows close on their starting pair, e.g. (-40, -90)
        // back to (-40, -90). Every value must fit a byte, -128 to 127.
        shapeTableA = new byte[][] {
                { 0, -40, -90, 40, -90, 40, 70, -40, 70, -40, -90 },
                { 0, -35, -80, 35, -80, 35, -20, -35, -20, -35, -80 },
                { 1, 0, 0, 15 },
        };
        shapeTableB = new byte[][] {
                { 0, -30, -5, -25, -5 },
                { 0, 25, -5, 30, -5 },
                { 0, -3, -7, 0, -12, 3, -7 },
                { 0, -3, 7, 0, 12, 3, 7 },
                { 0, -7, -3, -12, 0, -7, 3 },
                { 0, 7, -3, 12, 0, 7, 3 },
        };
        shapeTableC = new byte[][] {
                { 15, 10, 1 },
                { 10, 10, 0 },
                { 10, 10, 0 },
                { 10, 10, 0 },
                { 10, 10, 0 },
                { 10, 10, 0 },
                { 20, 10, 1 },
        };
        // Each row is a leading value from 0 to 6 followed by two signed offsets, all within byte
        // range.
        shapeTableD = new byte[][] {
                { 0, -35, -10 },
                { 0, 20, -10 },
                { 1, -5, -15 },
                { 2, -5, 5 },
                { 3, -15, -5 },
                { 4, 5, -5 },
                { 5, -5, -5 },
                { 6, -30, 20 },
                { 6, -10, 20 },
                { 6, 10, 20 },
                { 6, -30, 30 },
                { 6, -10, 30 },
                { 6, 10, 30 },
                { 6, -30, 40 },
                { 6, -10, 40 },
                { 6, 10, 40 },
                { 6, -10, 50 },
                { 6, -30, 50 },
                { 6, 10, 50 },
        };
        // Holds the four shape tables by reference, in order A to D.
        overlaySprites = new byte[][][] {
                shapeTableA,
                shapeTableB,
                shapeTableC,
                shapeTableD,
        };
        short[] slotsE = { -1, -1, -1 };
        short[] slotsF = { -1, -1, -1 };
        byte[] codes = { 3, 2, 9, 2 };
        int[] times = { 2000, 2000, 6000, 5000, 4000, };
        int[] slots1 = { -1, 56, 98, };
        int[] slots2 = { -1, -1, -1, -1, -1, };
        int[] slots3 = { -1, -1, -1, };
        int[] slots4 = { -1, -1, -1, -1, -1, -1, -1 };
        int[] slots5 = { -1, -1, -1, -1 };
    }

    // Clears the saved-game, prompt and menu state.
    public static final void reset() {
        // Restores currentLevel to -1, the value the static block starts with.
        hasSavedGame = false;
        currentLevel = -1;
        promptType = 0;
        for (int idx = 0; idx < flagsArray.length; idx++) {
            flagsArray[idx] = false;
        }
        finalFlag = false;
        bonusTimer = 0;
        exitFlag = false;
    }

    /**
     * Dispatches a key press. The checks run in a fixed order: leaving the screen on key 5, then
     * the open menu, then the per-mode handler. Each earlier branch returns before the later ones
     * see the key.
     */
    public final void onKey(int keyCode) {
        // This exit check runs before the menu check, so key 5 leaves the screen even while a menu
        // is open. Key 5 reaches the menu branch below, where it pops the menu, only when
        // bonusTimer is above zero or mode is 4.
        if (keyCode == 5 && bonusTimer <= 0 && mode != 4) {
            // reset runs only when a saved game exists. Otherwise the prompt and menu flags keep
            // their values across the state change.
            if (hasSavedGame)
                reset();
            lockInput();
            RecordStore2.changeState(11, null);
            return;
        }

        if (exitFlag) {
            switch (keyCode) {
                case 1:
                case 12: {
                    boolean flagB = true;

                    // On the last scroll position, with more than one inventory entry, up flips
                    // from page 1 to page 0 instead of scrolling. The cursor is left where it is.
                    if (menuCursor == maxScroll && inventory.length > 1 && menuPage == 1) {
                        menuPage = 0;
                        flagB = false;
                    }

                    // When the page flipped, no scroll happens and control falls through to the
                    // return after the switch.
                    if (flagB == true) {
                        scrollMenuUp();
                        return;
                    }
                    break;
                }

                case 2:
                case 18: {
                    boolean flagC = true;

                    // This mirrors the up case: on the last scroll position, down flips from page
                    // 0 to page 1 instead of scrolling.
                    if (menuCursor == maxScroll && inventory.length > 1 && menuPage == 0) {
                        menuPage = 1;
                        flagC = false;
                    }

                    if (flagC == true) {
                        scrollMenuDown();
                        return;
                    }
                    break;
                }

                case 5:
                case 7:
                case 15:
                    popMenu();
                    break;
                default:
                    break;
            }
            // Every key is consumed while exitFlag is set, so the mode handlers below never see
            // input while a menu is open. Keys not listed in the switch are ignored.
            return;
        }

        switch (mode) {
            case 1:
                if (finalFlag) {
                    for (int idx = 0; idx < keyMapA.length; idx++) {
                        // bonusStates and keyMapA both have 19 entries and are read by the same
                        // index. The loop does not stop at the first match, so further matches
                        // only repeat the same two assignments.
                        if (keyMapA[idx] == keyCode && bonusStates[idx]) {
                            finalFlag = false;
                            redrawFlag = 1;
                        }
                    }
                    // While finalFlag is set, keys never reach matchKeySequence. A key that maps
                    // to no set bonus state leaves finalFlag set.
                    return;
                }

                matchKeySequence(keyCode);
                return;
            case 4:
                // In mode 4 the exit check above never takes key 5, so handleKey2 receives it
                // along with every other key unless a menu is open.
                handleKey2(keyCode);
                break;
            default:
                break;
        }
    }
}
