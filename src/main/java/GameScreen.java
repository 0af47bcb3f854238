/*
 * Runs the in-game screen of a grid game with two player characters. loadLevel reads tile flags,
 * then the map, pieces, units and script programs from a level resource. Each onAction tick
 * advances players, units, critters, timers, the script interpreter and the camera. paint then
 * layers a wrapping tile buffer, sprites, HUD bars, the level list, a keypad and message boxes.
 * Key presses become bits in actionState, which movement, the list and the free camera read until
 * onRelease clears them. Pieces cast masks that rebuildFog sums into lightMap, which swaps tiles,
 * drains energy and moves critters; nearly all state is static and shared.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: level loading, play, scripts, level list, HUD and message boxes.
 */
public final class GameScreen extends Screen {
    /**
     * Screen state read by onKey, onAction and paint: 0 draws and updates nothing, 1 is play, 3
     * runs stage scripts and 4 is the level list. paint also builds a full-screen buffer for 5.
     * changeLevel sets it to 0 and puts the mode to enter in nextMode, so nothing runs between the
     * two.
     */
    public static byte mode = 0;
    /**
     * Mode that resetState and resetLevel copy into mode. changeLevel writes it, and resetGame
     * sets 4, so a new game opens on the level list.
     */
    public static byte nextMode = 0;
    /**
     * Held input bits, set by matchKeySequence and handleListKey and cleared by onRelease; bit 16
     * is select in the level list. Several paths zero it outright (a player switch, scripted
     * walks, opening a box, starting bars), so a key still held after them must be pressed again.
     */
    public static int actionState = 0;
    /**
     * Pixel height of the map view; the HUD strip of hudHeight pixels lies below it. resetLayout
     * keeps it even, so viewHeight >> 1 is an exact centre for the screen transforms used
     * throughout.
     */
    private static int viewHeight = Screen.defaultHeight - 20;
    /**
     * Set by placePlayer and by a restored checkpoint. The next updateViewport then rebuilds every
     * piece mask with a size and redraws the whole visible buffer, instead of only the dirty
     * rectangle.
     */
    private static boolean fullRefresh;
    /**
     * Set whenever a piece, tile or block changes. The next updateViewport rebuilds the light and
     * redraws only the cell bounds that updateDirtyRegion found changed.
     */
    private static boolean dirty = false;
    /**
     * Entries 0 and 1 hold the map pixel at the centre of the view; entries 2 and 3 hold the
     * centre before the last updateCamera. scrollBuffer compares the two pairs to draw just the
     * strips that came into view.
     */
    private static int[] viewOffset = new int[4];
    /**
     * Set by updateViewport when only the dirty rectangle needs to be drawn into the buffer.
     */
    private static boolean needsRedraw;
    /**
     * Set by updateViewport after a full refresh; redrawBuffer then repaints the whole visible
     * area.
     */
    private static boolean needsRebuild;
    /**
     * True from loadLevel until the end of the next onAction, so paint skips the frame before the
     * first update has placed the camera.
     */
    private static boolean firstFrame = true;
    /**
     * While set, paint fills the screen black instead of the map. Closing bars set it when they
     * finish; opening bars clear it, and it is kept in the checkpoint.
     */
    private static boolean blackedOut = false;
    /**
     * Level-header flag. Once no message is queued, updateTransitions clears it and posts event
     * 13.
     */
    private static boolean exitToMenu = false;
    /**
     * Whether the running level was picked from the extra list. endRound clears it before saving
     * progress, and the exit key calls reset while it is set.
     */
    public static boolean inExtraLevel = false;
    /**
     * Index, 0 or 1, of the player who reads movement keys and fire and whose energy row is drawn
     * on top of the HUD.
     */
    public static int currentPlayer = 0;
    /**
     * Set by the switch keys or by opcode 5 with kind 5 and one step; updateTurn consumes it at
     * the start of the next turn.
     */
    private static boolean switchPlayerRequested = false;
    /**
     * Bytes of 0 or 1 kept in record S. At 1, player 1 may walk through tile types 17 and 33
     * (canPassGates), push blocks flagged 32 (canPushBlocked) or break tile types 11 and 12
     * (canBreakWalls). Item opcode 29 and a key sequence set them.
     */
    private static byte canPassGates = 0;
    private static byte canPushBlocked = 0;
    private static byte canBreakWalls = 0;
    /**
     * Set by rebuildFog, so the updateTurn after a light rebuild skips one round of
     * tickPlayerTimer for both players.
     */
    private static boolean skipPlayerTick = false;
    /**
     * Values stored in deathKind: the normal kind picks the death frames, the vanish kind (set
     * when a released plate restores a tile under a player) picks the vanish frames.
     */
    private static byte normalDeathKind = 0;
    private static byte vanishDeathKind = 1;
    /**
     * Start cell per player, read from the map header or taken from the checkpoint.
     */
    private static byte[] levelStartCol = new byte[2];
    private static byte[] levelStartRow = new byte[2];
    /**
     * Player positions in map pixels as 8.8 fixed point. This is the value animation moves; the
     * pixel and cell arrays below are derived from it by syncTilePosition.
     */
    private static int[] playerFixedX = new int[2];
    private static int[] playerFixedY = new int[2];
    private static int[] playerPixelX = new int[2];
    private static int[] playerPixelY = new int[2];
    /**
     * Cell of each player; movement, programs, plates, pickups and the critter spawn sequence all
     * test these.
     */
    private static byte[] playerCol = new byte[2];
    private static byte[] playerRow = new byte[2];
    /**
     * Cells a running step goes from and to; animatePlayerStep interpolates between their corners
     * in fixed point.
     */
    private static int[] stepFromCol = new int[2];
    private static int[] stepFromRow = new int[2];
    private static int[] stepToCol = new int[2];
    private static int[] stepToRow = new int[2];
    /**
     * Facing per player: 1 right, 2 down, 3 left, 4 up, as movePlayerStep assigns them. Frame
     * tables, carry offsets, dirBits and deathStartFrames are indexed by facing minus 1, so
     * drawing needs a value from 1 to 4.
     */
    private static byte[] facing = new byte[2];
    /**
     * True while a step animation runs; applyMovement is not called for a stepping player, so no
     * new step starts.
     */
    private static boolean[] stepping = new boolean[2];
    /**
     * Set after a turn-only press, a breaking or blocked step, or a step that started a program.
     * applyMovement then waits until actionState is 0, unless the player is locked in a scripted
     * walk.
     */
    private static boolean[] needsRelease = new boolean[2];
    /**
     * Walk-animation clock in ms; each frame lasts 150 ms, and a player who arrives with no key
     * held is reset so the next frame is the base one.
     */
    private static int[] animTimer = new int[2];
    private static byte[] deathKind = new byte[2];
    /**
     * Steps started in the current level; endRound keeps the smallest value per level in
     * bestSteps.
     */
    private static int stepCount;
    /**
     * Rounds lost because a player had no energy when the closing bars finished; stored in both
     * records and shown in the results.
     */
    private static int failureCount;
    /**
     * Toggled by a key sequence; while set, onAction refills both energies every frame.
     */
    private static boolean infiniteEnergy;
    /**
     * Whether a player takes part in the turn. Key sequences need the current player active, and
     * deaths, bars and finishRound clear it.
     */
    public static boolean[] active = new boolean[2];
    /**
     * Hidden players are not drawn, ticked or moved; opcode 32 hides and shows them.
     */
    private static boolean[] isVisible = new boolean[2];
    /**
     * Set by opcode 5 for a scripted walk; tickScriptedWalk feeds actionState from scriptDir until
     * scriptSteps runs out, then clears it.
     */
    private static boolean[] isLocked = new boolean[2];
    /**
     * Direction (1 to 4) and remaining ticks of a scripted walk per player.
     */
    private static byte[] scriptDir = new byte[2];
    private static byte[] scriptSteps = new byte[2];
    /**
     * Each row lists four frames with the first repeated at index 2. Stepping through a row shows
     * a, b, a, c, returning to the base frame every other step. player1WalkFrames and
     * player1GateFrames use the same layout.
     */
    private static final short[][] player0WalkFrames = {
            { 59, 60, 59, 61 },
            { 56, 57, 56, 58 },
            { 50, 51, 50, 52 },
            { 53, 54, 53, 55 },
    };
    /**
     * Player 1 frames for ordinary cells, in the same four-row layout as player 0.
     */
    private static final short[][] player1WalkFrames = {
            { 104, 105, 104, 106 },
            { 98, 99, 98, 100 },
            { 95, 96, 95, 97 },
            { 101, 102, 101, 103 },
    };
    /**
     * Player 1 frames chosen while the cell under its centre is tile type 17 or 33.
     */
    private static final short[][] player1GateFrames = {
            { 120, 121, 120, 122 },
            { 117, 118, 117, 119 },
            { 111, 112, 111, 113 },
            { 114, 115, 114, 116 },
    };
    /**
     * Index into pieceData of the piece each player carries, or -1. A carried piece is moved with
     * the player's cell and drawn by drawCarriedPiece instead of drawPieces.
     */
    private static byte[] heldPiece = new byte[2];
    /**
     * Index of the unit each player holds, or -1; a held unit has unitState 1 and follows the
     * player's fixed-point position.
     */
    private static byte[] heldUnit = new byte[2];
    /**
     * Set by the fire keys or opcode 5 and consumed by updateTurn, which calls handleFire for the
     * current player only.
     */
    private static boolean[] fireRequested = new boolean[2];
    /**
     * Energy ceiling and also the pip count of each HUD row: 4 at difficulty 0 or 1, 1 otherwise.
     */
    public static int maxEnergy;
    /**
     * Remaining energy per player. At 0 or below, updateTurn starts the death timer and drawPlayer
     * switches to death or vanish frames.
     */
    private static int[] energy = new int[2];
    /**
     * Drain countdown in ms: -2 parked until the player stands on a draining cell, -1 waiting for
     * a random interval, 0 or more counting down to the next energy loss.
     */
    private static int[] drainTimer = new int[2];
    /**
     * Milliseconds since the last energy loss, or -1 when no hurt icon is drawn.
     */
    private static int[] hurtTimer = new int[2];
    /**
     * Hurt icons shown over a player, 100 ms each.
     */
    private static short[] hurtFrames = {
            67, 65, 66, -1 };
    /**
     * firstDrainDelay, drainIntervalMin and drainIntervalMax have three entries each. In each table
     * the first entry is the largest: 1600, 4000 and 6000 against 800, 2000 and 3000.
     */
    private static final int[] firstDrainDelay = { 2 * 800, 800, 800 };
    private static final int[] drainIntervalMin = { 5 * 800, 2 * 1000, 2000 };
    private static final int[] drainIntervalMax = { 6 * 1000, 3 * 1000, 3 * 1000 };
    /**
     * Death animation time in ms per player, -1 when no death runs. It starts part way into the
     * animation, chosen by deathStartFrames and the facing.
     */
    private static int[] deathTimer = { -1, -1 };
    /**
     * Death frames indexed by deathTimer / 200: six for player 0, four for player 1.
     */
    private static short[] player0DeathFrames = { 50, 53, 59, 56, 62, 63 };
    private static short[] player1DeathFrames = { 107, 107, 107, 107 };
    /**
     * A single -1, so a vanished player draws no body sprite.
     */
    private static short[] player0VanishFrames = { -1 };
    private static short[] player1VanishFrames = { -1 };
    /**
     * Extra sprites drawn over player 1's death sprite 107, by the same frame index.
     */
    private static short[] player1DeathOverlay = { -1, 108, 109, -1 };
    /**
     * Start frame of the death animation per facing minus 1; updateTurn multiplies it by 200 ms to
     * seed deathTimer.
     */
    private static final byte[] deathStartFrames = { (byte) 2, (byte) 3, (byte) 0, (byte) 1 };
    /**
     * How many keys of each sequence have matched so far. The next key is compared at this index,
     * and a mismatch resets it to 0.
     */
    private static byte unlockAllCheatPos;
    private static byte powersCheatPos;
    private static byte winCheatPos;
    private static byte critterCheatPos;
    private static byte infiniteEnergyCheatPos;
    private static byte extraUnitsCheatPos;
    /**
     * Key-code sequences compared one press at a time; their contents are set in the static block.
     */
    private static final byte[] unlockAllCheat;
    private static final byte[] powersCheat;
    private static final byte[] winCheat;
    private static final byte[] critterCheat;
    private static final byte[] infiniteEnergyCheat;
    private static final byte[] extraUnitsCheat;
    /**
     * Set by lockInput and by showTopMenu while a box is open. onAction then only advances its
     * clocks; resetState, resetLevel and dismissMessage clear it.
     */
    private static boolean halted;
    /**
     * Milliseconds since resetLevel. It drives blinking keypad labels, arrow bobbing, glyph
     * overlays and the once-per-second critter spawn.
     */
    private static int levelClock;
    /**
     * Total play time in ms, kept in record S and printed as hours, minutes and seconds in the
     * results.
     */
    public static int playTime;
    /**
     * The status bar sprite is drawn only while this is set. Opening a box, a checkpoint with a
     * queued message and the level list clear it.
     */
    public static boolean lightOn;
    /**
     * Text set by opcode 30, drawn centred with an outline while popupTimer is above 0. Mode 1
     * counts popupTimer down in ms.
     */
    private static Sprite popupText;
    private static int popupTimer;
    /**
     * Direction of scrollPanel: true grows barHeight to hudHeight, false shrinks it to 0.
     */
    private static boolean fadeIn;
    /**
     * Height of the black bars in 8.8 fixed point; drawTransition draws only its integer part.
     */
    private static int barHeight;
    /**
     * Fixed-point units per ms. With hudHeight 20 a full travel of 5120 units takes 5120 / 7,
     * about 731 ms.
     */
    private static int barSpeed;
    /**
     * 1 while the free camera banner is shown; drawTransition then draws only the bottom bar, with
     * text 102. scrollPanel sets it back to 0 once the bar is fully gone.
     */
    private static byte cameraLock;
    /**
     * Sprite per digit, indexed by the digit value 0 to 9.
     */
    private static final short[] digitFrames;
    /**
     * Badge per value of getLevelGrade, 0 to 5.
     */
    private static final short[] badgeFrames;
    private static final int[] rowNameIds;
    private static final int[] parSteps;
    private static final byte[] rowLevels;
    private static final int[] extraRowNameIds;
    private static final byte[] extraRowLevels;
    /**
     * Per list side (0 main, 1 extra): the selected row, the cursor y and its target in 8.8 fixed
     * point, and the state that updateLevelList runs.
     */
    public static int[] selectedRow;
    public static int[] selectionY;
    public static int[] selectionTargetY;
    public static byte[] listState;
    /**
     * Fixed-point units per ms for the cursor and intro scrolling; 100 ms moves 1300 units, about
     * 5 px.
     */
    private static int listScrollSpeed;
    /**
     * Milliseconds of the unlock countdown per side; reaching 3000 unlocks the row.
     */
    private static int[] unlockTimer;
    private static final int[] listBottom;
    /**
     * Height of a list row, -1 until drawItemList measures the tallest row sprite. updateLevelList
     * does nothing before that measurement.
     */
    private static int rowHeight;
    /**
     * List side shown: 0 main list, 1 extra list. It selects the row tables, sprites and header.
     */
    public static byte activeSide;
    /**
     * Drawn in place of the name of a row that is still locked.
     */
    private static Sprite placeholderSprite;
    /**
     * Intro text above the extra list, built the first time side 1 is drawn.
     */
    public static Sprite introSprite;
    public static Sprite headerLabel;
    public static Sprite[] rowNameSprites;
    public static Sprite[] extraRowNameSprites;
    /**
     * Scroll of the intro text in 8.8 fixed point, from 0 up to (introSprite.height + 2) << 8.
     */
    public static int introScroll;
    /**
     * Map cells as [row][col], read unsigned. Values of 8 or more are tile types plus 8 and index
     * tileTypeFlags; updateDirtyRegion rewrites cells below 8 with their light level.
     */
    public static byte[][] board;
    /**
     * Foreground tile per cell plus one, 0 for none. drawTiles draws the value minus 1 above the
     * map layer.
     */
    private static byte[][] overlayTiles;
    /**
     * Layer count from the map header; above 1 a full overlay layer is read from the level data.
     */
    private static int layerCount;
    /**
     * Light per cell, summed from lit piece masks and capped at 7. Above 0 counts as lit: it parks
     * player 0's drain, runs player 1's, sends critters away and picks the background tile.
     */
    private static byte[][] lightMap;
    /**
     * Scratch per cell: updateDirtyRegion first stores the old halved light here, then 1 where the
     * cell must be redrawn. drawTiles skips cells at 0 unless fullRedraw is set.
     */
    private static byte[][] dirtyTiles;
    /**
     * How a round ends. 0 lets plate presses call checkTurnEnd and endRound shows message 73; 1
     * ends once the players see each other within 3 cells, with message 134; other values skip the
     * message and call finishRound at once.
     */
    private static byte winRule;
    /**
     * Attack mode from the map header. At 1 every player may pass gates, push flagged blocks and
     * break tiles, matchKeySequence ignores movement and action keys, and opcode 17 returns to
     * returnLevel.
     */
    public static byte attackMode;
    public static byte rememberedMode;
    public static byte rememberedNextMode;
    public static int rememberedLevel;
    public static boolean stateRemembered;
    /**
     * Bits per level: 0x80 unlocked, 0x20 a crystal still to take, 0x40 an item of kind 2 to 4
     * still to take. The list draws an icon for the last two, and opcode 29 clears them.
     */
    private static byte[] levelFlags;
    /**
     * Fewest steps per level; 100000 means never finished, and the list then shows no grade.
     */
    private static int[] bestSteps;
    /**
     * Row per side whose unlock countdown runs in list state 1.
     */
    private static int[] unlockRow;
    /**
     * Collected item counts kept in record S: armorCount for item kinds 2 to 4, crystalCount for
     * kind 1, bowCount for kind 0.
     */
    private static byte armorCount;
    private static byte crystalCount;
    private static byte bowCount;
    /**
     * Resource id per level index; -1 entries make loadLevel read no data.
     */
    private static final int[] levelResources;
    public static int highlightedCell;
    /**
     * Level index in play, -1 before any. It indexes levelResources, levelFlags and bestSteps; 32
     * and 33 have no resource, 32 runs stage scripts and 33 goes with the level list.
     */
    public static int currentLevel;
    /**
     * Tileset index from the map header; tilesetResources maps it to an image resource.
     */
    private static byte tileset;
    /**
     * Background tile per light level 0 to 7, drawn in layer 0 and for cells off the map.
     */
    private static short[] backgroundMap;
    private static final int[] tilesetResources;
    /**
     * Eight entries, one per light level 0 to 7.
     */
    private static final short[] defaultBackgroundMap;
    /**
     * Number of tile types, -1 until loadLevel first reads the flags resource.
     */
    private static int tileTypeCount;
    /**
     * Blocks moved out of the board by readMap: their cell and tile type. findMarker searches them
     * linearly, and pushes and pulls update the cells.
     */
    private static byte[] markerX;
    private static byte[] markerY;
    private static byte[] markerTile;
    private static byte[] markerFlags;
    private static int markerCount;
    /**
     * Difficulty 0 to 2, kept in record S; it indexes the drain tables and selects maxEnergy.
     */
    public static byte difficulty;
    /**
     * Size of the off-screen buffer; cells are stored in it modulo these sizes, so it wraps in
     * both directions.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Off-screen image holding the tiles of the view; drawBuffer copies it to the screen in up to
     * four pieces.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * True while drawTiles writes into the buffer; paint returns at once during that time.
     */
    private static boolean drawingTiles;
    /**
     * When set, drawTiles draws every cell of its area; when clear, only cells flagged in
     * dirtyTiles.
     */
    private static boolean fullRedraw;
    /**
     * Units read from the level. unitState is 0 lying on the map, 1 held, 2 flying after a throw,
     * 3 blinking for 1000 ms before it returns to its start cell.
     */
    private static int unitCount;
    /**
     * Fixed-point units per ms a thrown unit flies: 10 moves 1000 units, about 3.9 px, in 100 ms.
     */
    private static int unitSpeed;
    private static byte[] unitState;
    private static byte[] unitDir;
    private static int[] unitX;
    private static int[] unitY;
    /**
     * Per-unit values stored and restored with the unit; handleFire sets both to 0 on a throw.
     */
    private static int[] entryRanges;
    private static int[] entryPrices;
    private static byte[] unitStartCol;
    private static byte[] unitStartRow;
    /**
     * Milliseconds per unit: flight time while flying, blink time in state 3.
     */
    private static int[] unitTimer;
    /**
     * Screen offsets of a flying unit per direction minus 1.
     */
    private static byte[] dirDX;
    private static byte[] dirDY;
    /**
     * Sprite drawn for every unit; 32 is the default, and the HUD shows 34 in its place.
     */
    private static int unitSprite;
    /**
     * Sprites moveUnits picks from after a blink, but only when unitSprite is not 32.
     */
    private static final short[] spawnSprites;
    /**
     * Four rays of four offsets each, added to the half-cell coordinates rebuildPieceMask passes
     * to accumulateInfluence.
     */
    private static final int[] roundRayOffsets;
    private static final int[] beamRayOffsets;
    /**
     * Scratch light sums per mask cell, 17 by 17, which fits masks of size up to 9 (side 2 * 9 -
     * 1). rebuildPieceMask clears each used entry after dividing.
     */
    private static short[][] brightness;
    /**
     * Set by rebuildFog; updateTurn then rechecks the light sensors once and clears it.
     */
    private static boolean mapRebuilt;
    /**
     * Draw offsets of a carried piece: one row per piece kind, one dx, dy pair per facing.
     */
    private static final byte[][] carryOffsets;
    /**
     * Piece table as rows by piece index: 0 row, 1 column, 2 size, 3 previous size, 4 direction, 5
     * lit, 6 kind, 7 changed flag, 8 lit state before the last light pass.
     */
    private static byte[][] pieceData;
    /**
     * Light mask per piece, a square of side 2 * size - 1 centred on the piece, null for size 0.
     */
    private static byte[][][] pieceMasks;
    /**
     * Cell bounds that updateDirtyRegion found changed; dirtyMinRow of 99 means none.
     */
    private static int dirtyMinRow;
    private static int dirtyMinCol;
    private static int dirtyMaxRow;
    private static int dirtyMaxCol;
    /**
     * Number of pieces; findPiece counts with a byte, so at most 127.
     */
    private static int pieceCount;
    /**
     * Lit kind-0 piece sprite per direction minus 1.
     */
    private static final short[] cellSprites;
    /**
     * Kind-4 piece sprite per direction minus 1, the same lit or unlit.
     */
    private static final short[] mirrorSprites;
    /**
     * Glyphs animated over lit kind-2 pieces and beside the list cursor; drawOverlay checks the
     * first entry to choose its base sprites.
     */
    private static final short[] cursorFrames;
    /**
     * Glyphs animated over lit kind-3 pieces.
     */
    private static final short[] noseIds;
    /**
     * Eight animation frames, each a row of x offsets, one per glyph.
     */
    private static final short[][] offsetTable;
    /**
     * Set by rebuildFog. For the rest of that updateTurn, step animation, camera, critters and
     * transitions are skipped; updateTurn clears it just before updateViewport.
     */
    private static boolean cameraDisabled;
    /**
     * How often message 71 explained a refused drop; stops growing at 3 and is saved in record S.
     */
    private static byte dropHintCount;
    /**
     * Tile pairs swapped by light: a tile found in upIds belongs to pair index >> 1, and a dark
     * cell gets leftIds[pair], a lit one rightIds[pair].
     */
    private static final short[] leftIds;
    private static final short[] rightIds;
    private static final short[] upIds;
    private static final int defaultAnchorX;
    private static final int textMargin;
    /**
     * HUD positions computed by drawStatusBars and reused by the icon, slide and arrow drawing.
     */
    private static int iconLeft;
    private static int iconMiddle;
    private static int pipRowX;
    private static int currentIconX;
    private static int otherIconX;
    private static int iconRowY;
    private static int topPipRowY;
    private static int bottomPipRowY;
    private static int currentIconY;
    private static int otherIconY;
    private static int anchorX;
    /**
     * While set, drawStatusBars repaints every frame.
     */
    private static boolean hasShield;
    /**
     * Frames the HUD still has to repaint; drawStatusBars decrements it. Writing 1 repaints once,
     * loadLevel writes 3.
     */
    public static int redrawFlag;
    /**
     * Set when the HUD strip repaints; drawCursorIcons and drawSlideIcons redraw their parts and
     * clear them.
     */
    private static boolean iconsDirty;
    private static boolean barsDirty;
    /**
     * Height of the HUD strip and of a full bar in scrollPanel.
     */
    private static int hudHeight = 20;
    /**
     * True for the 500 ms in which updateSlide moves the two player icons into their swapped
     * places.
     */
    private static boolean iconsSliding;
    private static int animElapsed;
    /**
     * Current offsets of the two icons during a slide; they shrink linearly to 0.
     */
    private static int currentIconSlideX;
    private static int currentIconSlideY;
    private static int otherIconSlideX;
    private static int otherIconSlideY;
    /**
     * Player whose energy dropped last and the blink state of that HUD row: drainBlinks counts
     * down once per 500 ms of drainBlinkTimer.
     */
    private static int drainedPlayer;
    private static int drainBlinkTimer;
    private static int drainBlinks;
    /**
     * State of nextRandom, seeded from the clock.
     */
    private static long randomSeed;
    /**
     * Sprites to draw this frame, up to 16: type (0 player, 1 critter, 2 flying unit), screen y,
     * index and draw order.
     */
    private static byte[] effectTypes;
    private static int[] effectDepths;
    private static byte[] effectParams;
    private static byte[] effectOrder;
    private static int effectCount;
    /**
     * Set by startBars. Keys are ignored, player timers stop and updateTransitions moves the bars
     * until updateBars clears it.
     */
    private static boolean frozen;
    /**
     * Stops the program loop of updateTurn while bars run.
     */
    private static boolean programsFrozen;
    /**
     * Level that closing bars change to when they finish, -1 for none.
     */
    private static int nextLevel;
    /**
     * Half the screen size, and one eighth of that as the strip size of each bar.
     */
    private static final int halfWidth;
    private static final int halfHeight;
    private static final int barColumnWidth;
    private static final int barRowHeight;
    /**
     * Length of each of the eight bars in thousandths of a pixel.
     */
    private static int[] rowBarLengths;
    private static int[] columnBarLengths;
    /**
     * True when bars open from beyond full width down to nothing, false when they close.
     */
    private static boolean revealing;
    /**
     * Level-header flag; without it updateTurn never runs program steps.
     */
    private static boolean programsEnabled;
    /**
     * Level programs. Bytes 0 to 3 are the trigger area x, y, width, height; byte 4 holds flags (2
     * enabled, 1 stays enabled after a run, the sign bit records a disable, 0x40 player 1 may
     * trigger, 0x04 to 0x20 direction bits); byte 5 bit 0 lets player 0 trigger; byte 6 is the
     * instruction count. Instructions start at byte 7, and that first opcode serves as the program
     * kind, with its operands from byte 8.
     */
    private static byte[][] programs;
    private static int programCount;
    /**
     * Program indices by kind: timers (16), plates (10 and 26), sensors (19) and map objects (10,
     * 12, 19, 29). They are stored as bytes and read with & 0xff.
     */
    private static byte[] timerIndices;
    private static byte[] sensorIndices;
    private static byte[] plateIndices;
    private static byte[] objectIndices;
    private static int timerCount;
    private static int sensorCount;
    private static int plateCount;
    private static int objectCount;
    /**
     * Current state per program: a pressed plate, a lit sensor, or a non-empty piece for kind 12.
     */
    private static boolean[] programActive = new boolean[0];
    /**
     * Flag bit in program byte 4 per direction minus 1; a step in that direction may start the
     * program.
     */
    private static final byte[] dirBits;
    /**
     * Icon per item kind 0 to 4, used for the map overlay and the pickup message.
     */
    private static final short[] itemKindIcons;
    /**
     * Operand byte count per opcode, 33 entries; opcode 18 has -1 and getOperandLength resolves
     * it.
     */
    private static final byte[] operandLengths;
    /**
     * Call stack of running programs, up to 16 frames: program index, instructions done, offset of
     * the next one, and the player (or -1) the frame runs for.
     */
    private static int frameDepth;
    private static byte[] frameProgram;
    private static byte[] frameStep;
    private static short[] framePos;
    private static byte[] frameFlags;
    /**
     * Set by initCamera, so the first updateTurn runs the programs at the current player's cell.
     */
    private static boolean stepFinished;
    /**
     * Persistent level changes, packed: a header byte kind << 5 | level, a target byte, then
     * opSizes[kind] - 1 argument bytes. Both records carry it, and replayChanges applies it when a
     * level loads.
     */
    private static int changeLogLength;
    private static byte[] changeLog;
    /**
     * Bytes after the header per change kind: enable 1, disable 1, board write 3, piece size 2.
     */
    private static final byte[] opSizes;
    /**
     * Keeps updateTurn calling runProgramStep. runProgramStep clears it first, and opcode 1 sets
     * it again when the next opcode is also 1.
     */
    private static boolean chainFlag;
    /**
     * Tile types for which a blocked step looks for a plate or sensor that targets the cell, to
     * show as a hint.
     */
    private static final short[] checkedTileTypes;
    /**
     * Set by opcode 3; the end of updateTurn then saves a checkpoint and changes to exitLevel.
     */
    private static boolean leavePending;
    private static int exitLevel;
    private static final String[] rankLetters;
    private static final int[] rankNameIds;
    /**
     * Up to eight arrow icons set by opcode 18: shown flag, column or HUD slot, row, direction and
     * whether the icon is fixed to the HUD.
     */
    private static boolean[] iconShown;
    private static byte[] iconKinds;
    private static byte[] iconRows;
    private static byte[] iconDirs;
    private static boolean[] iconFixed;
    /**
     * Arrow sprite per direction minus 1.
     */
    private static final short[] iconFrames;
    /**
     * The open box: its sprites, position, size, scroll and selected answer (0 or 1).
     */
    private static Sprite[] menuItems;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuScroll;
    private static int maxScroll;
    private static int selectedAnswer;
    /**
     * Queued boxes, up to 12. Each entry holds the box's sprites: the text, then for questions two
     * answers.
     */
    public static Sprite[][] messageQueue;
    /**
     * Two program indices per queued box; dismissMessage starts the one for the chosen answer.
     */
    public static byte[] answerPrograms;
    /**
     * Player slot of the frame that queued each box.
     */
    public static byte[] answerSides;
    public static int messageCount;
    /**
     * References to the queue taken by the last saveGame and copied back by loadCheckpoint.
     */
    public static Sprite[][] savedMessages;
    /**
     * True while a box is on screen; onKey then sends every key to the box.
     */
    public static boolean messageShown;
    /**
     * 1 when the round ends after the last box closes, -1 otherwise.
     */
    private static byte pendingAction;
    /**
     * Critters collected, kept in both records and shown in the results.
     */
    public static int crittersCaught;
    /**
     * Up to eight critters: position in 8.8 fixed point, the cells they walk from and to, state
     * and facing. State 0 is a free slot, 1 waiting, 2 walking, 3 being collected, 4 deciding.
     */
    private static int[] critterX;
    private static int[] critterY;
    private static byte[] critterToCol;
    private static byte[] critterToRow;
    private static byte[] critterFromCol;
    private static byte[] critterFromRow;
    private static byte[] critterState;
    private static byte[] critterDir;
    /**
     * Collect animation, 200 ms per sprite.
     */
    private static final short[] catchFrames;
    /**
     * Milliseconds a critter must stay on lit cells before it is collected.
     */
    private static int[] catchCountdown;
    /**
     * Animation clock and state timer per critter: the wait in state 1, the collect time in state
     * 3.
     */
    private static int[] critterAnimTime;
    private static int[] critterTimer;
    /**
     * Critter frames per direction minus 1, for lit and for dark cells.
     */
    private static final short[][] critterLitFrames;
    private static final short[][] critterDarkFrames;
    /**
     * Stage script in mode 3: 0 to 7 index scriptTable, 8 to 11 are fixed sequences in
     * runStageScript, -1 none.
     */
    public static int stageScriptIndex;
    /**
     * Menu id of the current script pair; while 0 or more the box sits at y 76 with a lower height
     * cap.
     */
    private static int pendingMenuId;
    /**
     * Page within the stage script, advanced by runStageScript.
     */
    private static int stagePage;
    /**
     * Level to go back to after a scriptTable script, -1 for none; the extra list refuses
     * selection while it is set.
     */
    public static int stageReturnLevel;
    public static final int[][] stageResourceIds;
    /**
     * Per script, pairs of (menu id, message id); -1 as menu id means none.
     */
    private static int[][] scriptTable;
    /**
     * Queue of up to eight changed cells. rebuildFog rebuilds unchanged pieces whose square holds
     * one, and updateViewport empties it after a partial redraw.
     */
    private static int changedCellCount;
    private static byte[] changedCols;
    private static byte[] changedRows;
    /**
     * Music request posted with event 9: the track, loop count and a delay in ms that onAction
     * counts down.
     */
    public static int musicId;
    public static int musicLoops;
    public static int musicDelay;
    /**
     * Camera follow mode: 0 follows steadily, 2 holds after reaching the target until the player
     * moves away or 5000 ms pass.
     */
    private static byte cameraMode;
    /**
     * Camera target: 0 or 1 a player, 3 the current player, any other value the point cameraX,
     * cameraY set by opcode 24.
     */
    private static byte cameraTarget;
    /**
     * Free camera: arrow bits move the view a cell per turn, and matchKeySequence stops fire and
     * switch.
     */
    private static boolean cameraFree;
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera position in 8.8 fixed map pixels, moved toward the target by updateCamera and stored
     * in the checkpoint.
     */
    private static int cameraPosX;
    private static int cameraPosY;
    /**
     * Milliseconds left in the mode 2 hold, and whether the hold is active.
     */
    private static int cameraWait;
    private static boolean cameraChasing;
    /**
     * Whether each keypad key is highlighted; pressing a highlighted key's code closes the keypad.
     */
    private static boolean[] keyHighlighted;
    /**
     * Key code per keypad key, by the same index as keyHighlighted.
     */
    private static final short[] keypadCodes;
    /**
     * Label sprite per keypad key, -1 for none.
     */
    private static final short[] labelSprites;
    /**
     * True while the keypad overlay is open; play updates pause and keys only test for highlighted
     * codes.
     */
    private static boolean keypadShown;
    private static final byte[][] keypadBody;
    private static final byte[][] keypadMarks;
    private static final byte[][] keypadKeyTypes;
    private static final byte[][] keypadKeys;
    private static final byte[][][] keypadShapes;
    private static boolean pendingFlag = false;
    public static byte[] levelBytes;
    public static Sprite sprite;
    public static Sprite[] sprites;
    private static int mapIndex;
    /**
     * Map size in cells, read as signed bytes, so at most 127.
     */
    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Level to return to from an attack-mode level or after opcode 3, -1 when the level was picked
     * from the list.
     */
    private static int returnLevel;
    /**
     * Flag bits per tile type: 1 blocks walking and sight, 2 stops light rays, 4 dims the next ray
     * steps, 8 or 32 turn the tile into a block, 16 marks a raised tile, 32 an unpushable block,
     * 64 stops thrown units, 0x80 makes a stopped unit blink and return.
     */
    private static byte[] tileTypeFlags;
    private static boolean levelComplete = false;
    /**
     * Level whose resource data is loaded; loadLevel rereads only for another level, and -1 forces
     * a reload.
     */
    public static int loadedLevel;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static int messageId;
    private static boolean showHud;
    private static int shakeX;
    private static boolean showTimer;
    private static int shakeY;
    private static boolean initialized;
    private static boolean hudVisible;
    private static boolean moving = false;
    private static int roundCount;
    public static Sprite actor;
    public static Sprite[] actors;
    // direction bits: 1 up, 2 down, 4 left, 8 right

    public static final int CELL_SIZE = 12;
    private static int spawnX;
    private static int spawnY;
    private static int spawnDir;
    private static int moveTotal;
    private static int pushTotal;
    /**
     * Top offset and height of the scrolling item area inside the open box, after room for the
     * arrows.
     */
    private static int contentTop;
    private static int contentHeight;

    static {
        // The six sequences are compared one press at a time: the first by handleListKey in the
        // list, the others by matchKeySequence during play.
        unlockAllCheat = new byte[] { 17, 14, 12, 15, 15, 16, 12, 15 };
        powersCheat = new byte[] { 13, 12, 17, 18, 13, 18, 16, 15, 18, 14, 16, 14 };
        winCheat = new byte[] { 18, 13, 17, 19, 13, 12, 17, 19 };
        critterCheat = new byte[] { 19, 16, 16, 12, 14, 13, 17 };
        infiniteEnergyCheat = new byte[] { 14, 16, 16, 16, 17, 18, 12, 15, 14, 18, 19 };
        extraUnitsCheat = new byte[] { 17, 18, 13, 16, 18, 15 };
        playTime = 0;
        lightOn = true;
        // No popup shows until opcode 30 sets a time.
        popupTimer = -1;
        fadeIn = false;
        barSpeed = 7;
        digitFrames = new short[] { 153, 144, 145, 146, 147, 148, 149, 150, 151, 152 };
        badgeFrames = new short[] { 156, 157, 158, 159, 160, 161 };
        // rowNameIds, parSteps, rowLevels, extraRowNameIds and extraRowLevels all have 14 entries.
        // rowNameSprites and extraRowNameSprites take their sizes from the two index tables.
        rowNameIds = new int[] { 35, 36, 37, 38, 39, 66, 41, 42, 43, 67, 45, 46, 47, 49 };
        // Par steps per main list row; -1 rows get no grade and are left out of the average.
        parSteps = new int[] { -1, 86, 95, 123, 100, -1, 270, 102, 144, -1, 232, 120, 285, -1 };
        // Level index per main list row; rows 5 and 9 open levels 30 and 31.
        rowLevels = new byte[] { 0, 1, 2, 3, 4, 30, 6, 7, 8, 31, 10, 11, 12, 14 };
        extraRowNameIds = new int[] { 50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64 };
        extraRowLevels = new byte[] { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };
        selectedRow = new int[2];
        selectionY = new int[2];
        selectionTargetY = new int[2];
        listState = new byte[2];
        listScrollSpeed = 13;
        unlockTimer = new int[2];
        // The first entry sits 28 pixels above the bottom edge, e.g. 180 when defaultHeight is
        // 208. The second leaves room for a plain, medium monospace font plus 2 pixels.
        listBottom = new int[] {
                (Screen.defaultHeight - 16) - 12,
                Screen.defaultHeight - (
                        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
                                .getHeight() + 2) };
        rowHeight = -1;
        activeSide = 0;
        // Same wrapping width, 70, as the main list names.
        placeholderSprite = new Sprite("???", 70, 2);
        introSprite = null;
        headerLabel = null;
        rowNameSprites = new Sprite[rowNameIds.length];
        extraRowNameSprites = new Sprite[extraRowNameIds.length];
        introScroll = 0;
        board = null;
        rememberedMode = 4;
        rememberedNextMode = 4;
        rememberedLevel = 33;
        stateRemembered = true;
        // 34 levels, matching levelResources.
        levelFlags = new byte[34];
        bestSteps = new int[34];
        unlockRow = new int[2];
        // levelResources has 34 entries, one per slot of levelFlags and bestSteps, so the three
        // arrays keep the same length. highlightedCell and rememberedLevel both start at 33, the
        // last index.
        levelResources = new int[] {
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
        // Only tileset 0 has an image resource.
        tilesetResources = new int[] { 1, -1, -1, -1 };
        defaultBackgroundMap = new short[] { 0x002F,
                0x0005,
                0x0003,
                0x0002,
                0x0000,
                0x0004,
                0x0006,
                0x0001,
        };
        tileTypeCount = -1;
        drawingTiles = false;
        unitSpeed = 10;
        // Indexed by direction minus 1.
        dirDX = new byte[] { -3, -7, 0, -5 };
        dirDY = new byte[] { -9, -3, -9, 0 };
        spawnSprites = new short[] {
                -1,
        };
        roundRayOffsets = new int[] {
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
        beamRayOffsets = new int[] {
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
        brightness = new short[17][17];
        mapRebuilt = false;
        // Rows for piece kinds 0 to 4; kinds 1 and 2 are drawn without offset.
        carryOffsets = new byte[][] {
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
        mirrorSprites = new short[] {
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
        noseIds = new short[] {
                84,
                85,
                86,
        };
        // drawOverlay picks a row with levelClock / period % 8 and adds entry i to glyph i's x.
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
        cameraDisabled = false;
        leftIds = new short[] {
                36,
                35,
        };
        rightIds = new short[] {
                22,
                23,
        };
        upIds = new short[] { 22, 36, 23, 35 };
        // Both values derive from defaultWidth. With a width of 176, defaultAnchorX is 7040 / 100 =
        // 70 and textMargin is 5984 / 100 = 59, because integer division rounds down.
        defaultAnchorX = (Screen.defaultWidth * 40) / 100;
        textMargin = (Screen.defaultWidth * 34) / 100;
        hasShield = false;
        redrawFlag = 0;
        iconsDirty = false;
        barsDirty = false;
        iconsSliding = false;
        animElapsed = 0;
        currentIconSlideX = 0;
        currentIconSlideY = 0;
        otherIconSlideX = 0;
        otherIconSlideY = 0;
        // Seeding from the clock makes spawns and drain intervals differ between runs.
        randomSeed = System.currentTimeMillis();
        effectTypes = new byte[16];
        effectDepths = new int[16];
        effectParams = new byte[16];
        effectOrder = new byte[16];
        frozen = false;
        programsFrozen = false;
        halfWidth = Screen.defaultWidth / 2;
        halfHeight = Screen.defaultHeight / 2;
        // Each bar is one eighth of half the screen: a width of 176 gives halfWidth 88 and
        // barColumnWidth 11. rowBarLengths and columnBarLengths hold eight entries to match.
        barColumnWidth = halfWidth / 8;
        barRowHeight = halfHeight / 8;
        rowBarLengths = new int[8];
        columnBarLengths = new int[8];
        revealing = false;
        dirBits = new byte[] {
                0x20, 0x04,
                0x08, 0x10
        };
        itemKindIcons = new short[] {
                182,
                181,
                183,
                183,
                183,
        };
        // One entry per opcode; executeOp and getOperandLength both step over operands by these
        // counts, so the two must agree.
        operandLengths = new byte[] {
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
        // A stack of 16 frames; pushFrame ignores calls beyond that.
        frameProgram = new byte[16];
        frameStep = new byte[16];
        framePos = new short[16];
        frameFlags = new byte[16];
        changeLogLength = 0;
        // 512 bytes of changes, the same size as record S's whole buffer.
        changeLog = new byte[512];
        opSizes = new byte[] {
                1, 1,
                3, 2 };
        checkedTileTypes = new short[] {
                11,
                12,
                18,
                21,
        };
        leavePending = false;
        rankLetters = new String[] {
                "A", "B", "C", "D", "E", "F",
        };
        // Six text ids (the rank names), one per entry of rankLetters, in the same order.
        rankNameIds = new int[] {
                0x55,
                0x56,
                0x57,
                0x58,
                0x59,
                0x5A,
        };
        iconShown = new boolean[8];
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
        // Twelve queue slots; pushMessage keeps writing into the last one once full.
        messageQueue = new Sprite[12][];
        // answerPrograms has 24 entries, twice the 12 of messageQueue and answerSides.
        answerPrograms = new byte[24];
        answerSides = new byte[12];
        savedMessages = new Sprite[12][];
        messageShown = false;
        pendingAction = -1;
        // Eight critter slots.
        critterX = new int[8];
        critterY = new int[8];
        critterToCol = new byte[8];
        critterToRow = new byte[8];
        critterFromCol = new byte[8];
        critterFromRow = new byte[8];
        critterState = new byte[8];
        critterDir = new byte[8];
        catchFrames = new short[] {
                131,
                132 };
        catchCountdown = new int[8];
        critterAnimTime = new int[8];
        critterTimer = new int[8];
        critterLitFrames = new short[][] {
                { 129, 130 },
                { 125, 126 },
                { 123, 124 },
                { 127, 128 },
        };
        critterDarkFrames = new short[][] {
                { 136, 136, 136, 136, 137, 138 },
                { 133, 133, 133, 133, 134, 135 },
                { 136, 136, 136, 136, 137, 138 },
                { 133, 133, 133, 133, 134, 135 },
        };
        stageScriptIndex = -1;
        pendingMenuId = -1;
        stageReturnLevel = -1;
        stageResourceIds = new int[][] {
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
        changedCellCount = 0;
        // Eight queued cell changes; markCellChanged drops further ones.
        changedCols = new byte[8];
        changedRows = new byte[8];
        cameraMode = 0;
        cameraTarget = 3;
        cameraFree = false;
        cameraChasing = false;
        // One flag per entry of keypadCodes, 19 in all.
        keyHighlighted = new boolean[19];
        keypadCodes = new short[] {
                5, 6, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21,
        };
        // 19 entries, matching keypadCodes; the first seven are -1.
        labelSprites = new short[] {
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
        keypadShown = false;
        // Type 0 rows are polylines of x, y points and type 1 a circle of centre x, y and radius.
        // Coordinates are scaled by 140 / 256 around the screen centre.
        keypadBody = new byte[][] {
                { 0, -40, -90, 40, -90, 40, 70, -40, 70, -40, -90 },
                { 0, -35, -80, 35, -80, 35, -20, -35, -20, -35, -80 },
                { 1, 0, 0, 15 },
        };
        // Polylines drawn over the keypad after the labels.
        keypadMarks = new byte[][] {
                { 0, -30, -5, -25, -5 },
                { 0, 25, -5, 30, -5 },
                { 0, -3, -7, 0, -12, 3, -7 },
                { 0, -3, 7, 0, 12, 3, 7 },
                { 0, -7, -3, -12, 0, -7, 3 },
                { 0, 7, -3, 12, 0, 7, 3 },
        };
        // Per key type: width, height and whether the key is framed.
        keypadKeyTypes = new byte[][] {
                { 15, 10, 1 },
                { 10, 10, 0 },
                { 10, 10, 0 },
                { 10, 10, 0 },
                { 10, 10, 0 },
                { 10, 10, 0 },
                { 20, 10, 1 },
        };
        // Per key: type, then x and y before scaling.
        keypadKeys = new byte[][] {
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
        // Holds the four keypad tables by reference: body, marks, key types and keys.
        keypadShapes = new byte[][][] {
                keypadBody,
                keypadMarks,
                keypadKeyTypes,
                keypadKeys,
        };
    }

    // Clears the saved-game, prompt and menu state.
    public static final void reset() {
        // currentLevel -1 marks no level; progress in levelFlags, bestSteps and the counters is
        // kept.
        inExtraLevel = false;
        currentLevel = -1;
        attackMode = 0;
        for (int idx = 0; idx < iconShown.length; idx++) {
            iconShown[idx] = false;
        }
        keypadShown = false;
        messageCount = 0;
        messageShown = false;
    }

    /**
     * Dispatches a key press. Key 5 first leaves the screen, then an open box takes every key,
     * then mode 1 feeds the keypad or play and mode 4 the level list.
     */
    public final void onKey(int keyCode) {
        // This exit check runs before the menu check, so key 5 leaves the screen even while a menu
        // is open. Key 5 reaches the menu branch below, where it pops the menu, only when
        // messageCount is above zero or mode is 4.
        if (keyCode == 5 && messageCount <= 0 && mode != 4) {
            // reset runs only while inExtraLevel is set. Otherwise the prompt and menu flags keep
            // their values across the state change.
            if (inExtraLevel)
                reset();
            // halted stops onAction after its clocks, so nothing moves while event 11 is handled.
            lockInput();
            Main.post(11, null);
            return;
        }

        if (messageShown) {
            switch (keyCode) {
                case 1:
                case 12: {
                    // Up and down first move the highlight between the two answers once the box is
                    // scrolled to its end; otherwise they scroll by 20 pixels.
                    boolean shouldScroll = true;

                    // On the last scroll position, with more than one item, up flips
                    // from page 1 to page 0 instead of scrolling. The cursor is left where it is.
                    if (menuScroll == maxScroll && menuItems.length > 1 && selectedAnswer == 1) {
                        selectedAnswer = 0;
                        shouldScroll = false;
                    }

                    if (shouldScroll == true) {
                        scrollUp();
                        return;
                    }
                    break;
                }

                case 2:
                case 18: {
                    boolean shouldScroll = true;

                    // Down on the last scroll position, with more than one item, picks answer 1
                    // instead of scrolling.
                    if (menuScroll == maxScroll && menuItems.length > 1 && selectedAnswer == 0) {
                        selectedAnswer = 1;
                        shouldScroll = false;
                    }

                    if (shouldScroll == true) {
                        scrollDown();
                        return;
                    }
                    break;
                }

                // Keys 5, 7 and 15 close the box; for a question, dismissMessage first starts the
                // program of selectedAnswer.
                case 5:
                case 7:
                case 15:
                    dismissMessage();
                    break;
                default:
                    break;
            }
            // Every key is consumed while messageShown is set, so the mode handlers below never see
            // input while a menu is open. Keys not listed in the switch are ignored.
            return;
        }

        switch (mode) {
            case 1:
                // While the keypad is open, only a highlighted key's code closes it and forces a
                // HUD repaint.
                if (keypadShown) {
                    for (int idx = 0; idx < keypadCodes.length; idx++) {
                        // keyHighlighted and keypadCodes both have 19 entries and are read by the
                        // same index. The loop does not stop at the first match, so further matches
                        // only repeat the same two assignments.
                        if (keypadCodes[idx] == keyCode && keyHighlighted[idx]) {
                            keypadShown = false;
                            redrawFlag = 1;
                        }
                    }
                    // While keypadShown is set, keys never reach matchKeySequence. A key that is
                    // not highlighted leaves keypadShown set.
                    return;
                }

                // Outside the keypad, keys go to the sequence matcher, which also sets the
                // movement bits.
                matchKeySequence(keyCode);
                return;
            case 4:
                // In mode 4 the exit check above never takes key 5, so handleListKey receives it
                // along with every other key unless a menu is open.
                handleListKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * ============================ Key sequence checker ============================
     */
    private static void matchKeySequence(final int keyCode) {
        // Frozen while bars run, so neither sequences nor movement keys register.
        if (frozen) {
            return;
        }

        // Input counts only while the current player is active and visible; dead or hidden players
        // and finished rounds ignore keys.
        if (active[currentPlayer] && isVisible[currentPlayer]) {

            // Cheat 1: lifts the pass, push and break limits
            if (powersCheat[powersCheatPos] == keyCode) {
                powersCheatPos++;
                if (powersCheatPos == powersCheat.length) {
                    canPassGates = 1;
                    canPushBlocked = 1;
                    canBreakWalls = 1;
                    powersCheatPos = 0;
                }
            } else {
                powersCheatPos = 0;
            }

            // Cheat 2: wins the level
            if (winCheat[winCheatPos] == keyCode) {
                winCheatPos++;
                if (winCheatPos == winCheat.length) {
                    // 33 is passed as the next level; endRound stores it in nextLevel for the
                    // closing bars.
                    endRound(33);
                    winCheatPos = 0;
                }
            } else {
                winCheatPos = 0;
            }

            // Cheat 3: spawns critters around the current player
            if (critterCheat[critterCheatPos] == keyCode) {
                critterCheatPos++;
                if (critterCheatPos == critterCheat.length) {
                    // There are 64 attempts. Any position off the map, lit, not plain floor or
                    // holding a block is skipped, so fewer critters may appear.
                    for (int i = 0; i < 64; i++) {
                        // nextRandom can be negative, so % 6 gives -5 to 5 and tries cover cells
                        // up to five away on each side. A player in column 10 may get x from 5 to
                        // 15.
                        byte x = (byte) (nextRandom() % 6 + playerCol[currentPlayer]);
                        byte y = (byte) (nextRandom() % 6 + playerRow[currentPlayer]);
                        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) continue;
                        if (getBackgroundTile(x, y) != 0) continue;
                        int idx = getTile(x, y);
                        // Only cells whose index is below 8 receive a critter; those cells have no
                        // tileTypeFlags entry, since index minus 8 is negative.
                        if (idx >= 8) continue;
                        // (nextRandom() >>> 1) % 4 + 1 gives a direction from 1 to 4; speed 0
                        // spawns the critter idle in state 4.
                        if (findMarker(x, y) < 0) spawnCritter(x, y, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
                    }
                    critterCheatPos = 0;
                }
            } else {
                critterCheatPos = 0;
            }

            // Cheat 4: toggles endless energy
            if (infiniteEnergyCheat[infiniteEnergyCheatPos] == keyCode) {
                infiniteEnergyCheatPos++;
                if (infiniteEnergyCheatPos == infiniteEnergyCheat.length) {
                    if (!infiniteEnergy) {
                        infiniteEnergy = true;
                    } else {
                        infiniteEnergy = false;
                    }
                    redrawFlag = 1;
                    infiniteEnergyCheatPos = 0;
                }
            } else {
                infiniteEnergyCheatPos = 0;
            }

            // Cheat 5: adds two units at the two players' cells
            if (extraUnitsCheat[extraUnitsCheatPos] == keyCode) {
                extraUnitsCheatPos++;
                if (extraUnitsCheatPos == extraUnitsCheat.length) {
                    // Every unit array grows by two and keeps its old entries, because unitCount
                    // bounds all loops over them.
                    byte[] newUnitState = new byte[unitCount + 2];
                    byte[] newUnitDir = new byte[newUnitState.length];
                    byte[] newUnitStartCol = new byte[newUnitState.length];
                    byte[] newUnitStartRow = new byte[newUnitState.length];
                    int[] newUnitX = new int[newUnitState.length];
                    int[] newUnitY = new int[newUnitState.length];
                    int[] newEntryRanges = new int[newUnitState.length];
                    int[] newEntryPrices = new int[newUnitState.length];
                    int[] newUnitTimer = new int[newUnitState.length];
                    for (int i = 0; i < unitCount; i++) {
                        newUnitState[i] = unitState[i];
                        newUnitDir[i] = unitDir[i];
                        newUnitStartCol[i] = unitStartCol[i];
                        newUnitStartRow[i] = unitStartRow[i];
                        newUnitX[i] = unitX[i];
                        newUnitY[i] = unitY[i];
                        newEntryRanges[i] = entryRanges[i];
                        newEntryPrices[i] = entryPrices[i];
                        newUnitTimer[i] = unitTimer[i];
                    }

                    // Slot unitCount goes to player 1's cell and the next one to player 0's, each
                    // placed at its cell corner in 8.8 fixed point.
                    newUnitStartCol[unitCount] = playerCol[1];
                    newUnitStartCol[unitCount + 1] = playerCol[0];
                    newUnitStartRow[unitCount] = playerRow[1];
                    newUnitStartRow[unitCount + 1] = playerRow[0];
                    newUnitX[unitCount] = (newUnitStartCol[unitCount] * CELL_SIZE) << 8;
                    newUnitX[unitCount + 1] = (newUnitStartCol[unitCount + 1] * CELL_SIZE) << 8;
                    newUnitY[unitCount] = (newUnitStartRow[unitCount] * CELL_SIZE) << 8;
                    newUnitY[unitCount + 1] = (newUnitStartRow[unitCount + 1] * CELL_SIZE) << 8;

                    // State 0 leaves both new units lying on the map, ready to pick up.
                    newUnitState[unitCount] = 0;
                    newUnitState[unitCount + 1] = 0;

                    unitState = newUnitState;
                    unitDir = newUnitDir;
                    unitStartCol = newUnitStartCol;
                    unitStartRow = newUnitStartRow;
                    unitX = newUnitX;
                    unitY = newUnitY;
                    entryRanges = newEntryRanges;
                    entryPrices = newEntryPrices;
                    unitTimer = newUnitTimer;
                    unitCount = newUnitState.length;

                    // A HUD repaint shows a new unit lying under the current player.
                    redrawFlag = 1;
                    extraUnitsCheatPos = 0;
                }
            } else {
                extraUnitsCheatPos = 0;
            }

            // Attack mode 1 stops here: movement, fire, switch and camera keys do nothing, though
            // the sequences above still advance.
            if (attackMode == 1) return;

            switch (keyCode) {
                case 1:
                case 12:
                    // Bits stay set while the key is held; onRelease clears them.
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
                    // A switch is requested only while the free camera is off and neither player
                    // is in a scripted walk; updateTurn performs it.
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
                        // Fire is stored per player and handled by the next updateTurn.
                        fireRequested[currentPlayer] = true;
                        return;
                    }
                    break;
                case 20:
                    // Free camera toggles only when barHeight rests at either end (0 or hudHeight
                    // in the same shifted units) and attack mode is off.
                    if (barHeight != 0 && barHeight != hudHeight << 8 || attackMode != 0) {
                        break;
                    }
                    if (!cameraFree) {
                        // Turning the free camera on sets the banner (cameraLock 1) and grows the
                        // bar; turning it off shrinks the bar.
                        cameraFree = true;
                        cameraLock = 1;
                        fadeIn = true;
                        return;
                    }
                    cameraFree = false;
                    fadeIn = false;
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Clears the bit a key set when it is released; keys 7 and 15 clear bit 16, the list's select
     * bit. Other keys have no release action.
     */
    public final void onRelease(int keyCode) {
        switch (keyCode) {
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

    /**
     * Turns held keys into one step for a player. Left wins over right, then up, then down, so a
     * step moves on one axis only.
     */
    private static void applyMovement(int player) {
        if (cameraFree) {
            return;
        }
        if (frozen) {
            return;
        }
        // After a blocked or turn-only press the player waits for every key to be released, unless
        // a scripted walk drives it.
        if (!isLocked[player] && needsRelease[player] && actionState != 0) {
            return;
        }
        needsRelease[player] = false;
        if ((actionState & 4) != 0) {
            // Each call passes the cell delta and the facing: left 3, right 1, up 4, down 2.
            movePlayerStep(-1, 0, (byte) 3, (byte) 1, player);
        } else if ((actionState & 8) != 0) {
            movePlayerStep(1, 0, (byte) 1, (byte) 3, player);
        } else if ((actionState & 1) != 0) {
            movePlayerStep(0, -1, (byte) 4, (byte) 2, player);
        } else if ((actionState & 2) != 0) {
            movePlayerStep(0, 1, (byte) 2, (byte) 4, player);
        }
    }

    /**
     * Tries to move a player one cell by (dx, dy). It handles turning with a carried piece,
     * lighting between pieces, height changes, pushing or pulling blocks, gates, breakable and
     * blocking tiles, and finally starts the step animation.
     */
    private static void movePlayerStep(int dx, int dy, byte newDir, byte oppositeDir, int player) {
        int cellValue;
        // Turning to a new direction while carrying a piece of kind 0 or 4, or a unit, only turns
        // the player; movement needs a second press.
        if (facing[player] != newDir) {
            boolean blocked = false;
            if (heldPiece[player] >= 0 && (pieceData[6][heldPiece[player]] == 0 || pieceData[6][heldPiece[player]] == 4)) {
                pieceData[7][heldPiece[player]] = 1;
                dirty = true;
                pieceData[4][heldPiece[player]] = newDir;
                blocked = true;
            }

            if (heldUnit[player] >= 0) {
                blocked = true;
            }

            // Only turn, do not move
            if (blocked) {
                facing[player] = newDir;
                needsRelease[player] = true;
                return;
            }
        }

        facing[player] = newDir;
        int newX = playerCol[player] + dx;
        int newY = playerRow[player] + dy;

        // A target off the map leaves only the new facing.
        if (newX >= 0 && newY >= 0 && newX < mapWidth && newY < mapHeight) {

            // The piece on the new cell
            byte targetPiece = findPiece(newX, newY, -1);
            byte carriedPiece = heldPiece[player];

            if (targetPiece >= 0 && carriedPiece >= 0) {
                byte targetKind = pieceData[6][targetPiece];
                if (targetKind == 2 || targetKind == 3) {
                    // A lit kind 2 or 3 piece on the target lights an unlit carried kind-3 piece,
                    // and a lit carried kind-3 piece lights an unlit target. Row 7 queues a mask
                    // rebuild.
                    if (pieceData[5][targetPiece] > 0 && pieceData[6][carriedPiece] == 3 && pieceData[5][carriedPiece] <= 0) {
                        pieceData[5][carriedPiece] = 1;
                        pieceData[7][carriedPiece] = 1;
                        dirty = true;
                    }

                    if (pieceData[5][targetPiece] <= 0 && pieceData[6][carriedPiece] == 3 && pieceData[5][carriedPiece] > 0) {
                        pieceData[5][targetPiece] = 1;
                        pieceData[7][targetPiece] = 1;
                        dirty = true;
                    }
                }
            }
            // Tile of the target cell
            int toCell = getTile(newX, newY) - 8;
            // Tile of the current cell
            int prevCell = getTile(playerCol[player], playerRow[player]) - 8;

            // Bit 16 marks a raised cell. A step between cells of different height is refused
            // unless either cell is tile type 14 or 28, but the target's programs still run.
            int prevRaisedBit = 0;
            if (prevCell >= 0) {
                prevRaisedBit = tileTypeFlags[prevCell] & 16;
            }

            int toRaisedBit = 0;
            if (toCell >= 0) {
                toRaisedBit = tileTypeFlags[toCell] & 16;
            }

            if (prevRaisedBit != toRaisedBit && prevCell != 14 && toCell != 14 && prevCell != 28 && toCell != 28) {
                // A program started at the target makes the player release the keys before the
                // next step.
                if (triggerProgramsAt(newX, newY, facing[player], player, -1) && active[player] && !isLocked[player]) {
                    needsRelease[player] = true;
                }
                return;
            }

            int markerIndex, critterIndex;
            // A block whose tile type has flag 32 cannot be pushed, unless player 1 has
            // canPushBlocked set or attack mode 1 is on.
            if ((markerIndex = findMarker(newX, newY)) >= 0 && (tileTypeFlags[markerTile[markerIndex]] & 32) != 0 && (player != 1 || canPushBlocked != 1) && attackMode != 1) {
                pushMessage(99, null, markerTile[markerIndex]);
                return;
            }

            // Push the block
            int pushX = 0, pushY = 0;
            if (markerIndex >= 0) {
                pushX = newX + dx;
                pushY = newY + dy;
                // The cell beyond the block must be on the map, hold no block, lack flags 1 and
                // 16, and hold no player.
                boolean pushBlocked = isObstructed(pushX, pushY);

                if ((playerCol[1] == pushX && playerRow[1] == pushY) || (playerCol[0] == pushX && playerRow[0] == pushY)) {
                    pushBlocked = true;
                }

                // When the block cannot move on, the player steps back instead and the block
                // follows into the player's old cell, so pushing against an obstacle pulls.
                if (pushBlocked) {
                    newX = playerCol[player] - dx;
                    newY = playerRow[player] - dy;
                    // If the cell behind is also blocked nothing moves.
                    if (isObstructed(newX, newY)) return;

                    toCell = getTile(newX, newY) - 8;

                    // Both the old and new block cells are queued for redraw and a light check.
                    markCellChanged(playerCol[player], playerRow[player]);
                    markCellChanged(markerX[markerIndex], markerY[markerIndex]);
                    markerX[markerIndex] = playerCol[player];
                    markerY[markerIndex] = playerRow[player];
                } else {
                    markCellChanged(pushX, pushY);
                    markCellChanged(markerX[markerIndex], markerY[markerIndex]);
                    markerX[markerIndex] = (byte) pushX;
                    markerY[markerIndex] = (byte) pushY;
                    // A block pushed onto a critter clears that critter's critterState entry.
                    if ((critterIndex = critterAt(pushX, pushY)) >= 0) {
                        critterState[critterIndex] = 0;
                    }
                }
            }

            boolean stop = false;
            // Flag 1 blocks the step; gates and breakable tiles below decide their own case.
            if (toCell >= 0 && (tileTypeFlags[toCell] & 1) != 0) {
                stop = true;
            }

            // Tiles 11 and 12 are breakable. Breaking always stops the step and holds the player,
            // so the player must release and press again to enter.
            if (toCell != 11 && toCell != 12) {
                if (toCell == 17 || toCell == 33) {
                    if ((player == 1 && canPassGates == 1) || attackMode == 1) {
                        // Passing a gate drops a carried piece of kind 4.
                        if (carriedPiece >= 0 && pieceData[6][carriedPiece] == 4) {
                            heldPiece[player] = -1;
                            carriedPiece = -1;
                            redrawFlag = 1;
                        }

                        stop = false;
                    } else {
                        pushMessage(99, null, toCell);
                        stop = true;
                    }
                } else if (toCell == 31 || toCell == -1) {
                    stop = false;
                }
            } else {
                // Breakable block
                if ((player == 1 && canBreakWalls == 1) || attackMode == 1) {
                    if (toCell == 11) {
                        // Type 11 becomes board value 39 (type 31) and type 12 becomes 7 (below 8,
                        // no type); both pass under the rule above.
                        board[newY][newX] = 39;
                    } else {
                        board[newY][newX] = 7;
                    }
                    markCellChanged(newX, newY);
                } else {
                    // Without the power, message 99 names the tile type.
                    pushMessage(99, null, toCell);
                }
                stop = true;
                needsRelease[player] = true;
            }

            if (stop) {
                if (triggerProgramsAt(newX, newY, facing[player], player, -1) && active[player] && !isLocked[player]) {
                    needsRelease[player] = true;
                }

                // findTargetIcon gives icon 7 or 24 when a plate or sensor targets this cell, and
                // message 74 shows it.
                if ((cellValue = findTargetIcon(toCell, newX, newY)) >= 0) {
                    pushMessage(74, null, cellValue);
                }

                // Resetting animTimer shows the base frame of the new facing.
                animTimer[player] = 0;
                return;
            }

            // The from and to cells drive animatePlayerStep until stepping is cleared on arrival.
            stepFromCol[player] = playerCol[player];
            stepFromRow[player] = playerRow[player];
            stepToCol[player] = newX;
            stepToRow[player] = newY;
            stepping[player] = true;
            // stepCount counts steps started; endRound compares it with bestSteps.
            ++stepCount;
            // A carried piece moves to the target cell at once, before the walk animation finishes.
            if (carriedPiece != -1) {
                pieceData[0][carriedPiece] = (byte) newY;
                pieceData[1][carriedPiece] = (byte) newX;
                // A directional piece turns with the player; direction 0 stays 0.
                if (pieceData[4][carriedPiece] != 0) {
                    pieceData[4][carriedPiece] = facing[player];
                }
            }

            if (carriedPiece >= 0) {
                dirty = true;
                // A lit carried piece is flagged changed, so its light is rebuilt at the new cell.
                if (pieceData[5][carriedPiece] == 1) {
                    pieceData[7][carriedPiece] = 1;
                }
            }
            return;
        }
    }

    // True off the map, on a block or on a blocking tile
    private static boolean isObstructed(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || findMarker(x, y) >= 0) return true;
        int idx;
        // Board values below 8 carry no tile type and never obstruct.
        if ((idx = getTile(x, y) - 8) < 0) return false;
        if ((tileTypeFlags[idx] & 1) != 0) return true;
        if ((tileTypeFlags[idx] & 16) != 0) return true;
        return false;
    }

    // Whether the tile (or block) of the cell has a mask bit set; true off the map
    private static boolean hasTileFlag(int x, int y, int mask) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return true;
        int idx;
        int markerIdx;
        // A block's tile type is tested instead of the board cell under it.
        if ((markerIdx = findMarker(x, y)) >= 0) idx = markerTile[markerIdx];
        else if ((idx = getTile(x, y) - 8) < 0) return false;
        if ((tileTypeFlags[idx] & mask) != 0) return true;
        return false;
    }

    /**
     * Moves a stepping player toward stepTo. A 12 px cell is 3072 fixed units, so a 50 ms tick at
     * 300 ms per cell advances 512 units, 2 px; level 0 takes 500 ms per cell.
     */
    private static void animatePlayerStep(int delta, int player) {
        int targetX = stepToCol[player];
        int targetY = stepToRow[player];
        int prevX = stepFromCol[player];
        int prevY = stepFromRow[player];
        targetX *= CELL_SIZE;
        targetY *= CELL_SIZE;
        targetX <<= 8;
        targetY <<= 8;
        prevX *= CELL_SIZE;
        prevY *= CELL_SIZE;
        prevX <<= 8;
        prevY <<= 8;
        int diffX = targetX - prevX;
        int diffY = targetY - prevY;

        int duration = 300;
        if (currentLevel == 0) duration = 500;
        int desX = playerFixedX[player] + diffX * delta / duration;
        int desY = playerFixedY[player] + diffY * delta / duration;

        // Arrival means the next position reaches or passes the target on both axes.
        if ((playerFixedX[player] <= targetX && desX >= targetX || playerFixedX[player] >= targetX && desX <= targetX) && (playerFixedY[player] <= targetY && desY >= targetY || playerFixedY[player] >= targetY && desY <= targetY)) {
            // Arrived at the target cell
            playerFixedX[player] = targetX;
            playerFixedY[player] = targetY;
            stepping[player] = false;
            syncTilePosition(player);

            // Direction 0 starts every program at the cell regardless of its direction bits.
            triggerProgramsAt(stepToCol[player], stepToRow[player], 0, player, -1);
            updatePressurePlates();
            iconsDirty = true;
            // winRule 1 ends the round once the two players see each other within 3 cells.
            if (winRule == 1 && hasLineOfSight(playerCol[0], playerRow[0], playerCol[1], playerRow[1], 3)) {
                endRound(33);
            }
            if (actionState == 0) {
                // With no key held, -delta plus the += below gives 0, the standing frame.
                animTimer[player] = -delta;
            }
        } else {
            playerFixedX[player] = desX;
            playerFixedY[player] = desY;
            syncTilePosition(player);
        }

        animTimer[player] += delta;
        byte unit;
        // A held unit follows the player's exact position.
        if ((unit = heldUnit[player]) >= 0) {
            unitX[unit] = playerFixedX[player];
            unitY[unit] = playerFixedY[player];
        }
    }

    /*
     * ============================ Game loop ============================
     */
    public final void onAction(int t) {
        // Advances one frame of t ms: music delay, energy refill, clocks, then the current mode's
        // update and the bar animation. delta is forced to at least 1 so timers always move.
        int delta = t;
        if (delta <= 0) delta = 1;
        if (musicDelay >= 0) {
            musicDelay -= delta;
            // The music plays once, on the frame musicDelay first drops below zero.
            if (musicDelay < 0 && AppController.soundEnabled) {
                Main.post(9, null);
            }
        }
        // While toggled on by the fourth sequence, both players' energies are refilled to
        // maxEnergy every frame.
        if (infiniteEnergy) {
            energy[0] = maxEnergy;
            energy[1] = maxEnergy;
        }

        levelClock += delta;
        playTime += delta;
        // levelClock and difficulty keep counting after the game ends.
        if (halted) {
            return;
        }
        // Opens the first queued box. showTopMenu sets halted, so later frames return above until
        // dismissMessage clears it.
        showTopMenu();

        switch (mode) {
            case 1:
                // While the keypad is open, play is paused and only a pending full refresh is
                // drawn.
                if (keypadShown) {
                    if (fullRefresh) {
                        updateViewport();
                    }
                } else {
                    updateTurn(delta);
                    updateSlide(delta);
                }

                // The popup counts down in mode 1 only.
                popupTimer -= delta;
                break;
            case 3:
                runStageScript(delta);
                break;
            case 4:
                updateLevelList(delta);
                break;
            default:
                break;
        }
        // The bar animation runs in every mode.
        scrollPanel(delta);
        firstFrame = false;
    }

    /**
     * One play turn: player switch, deaths, units, timers, light sensors, step programs, energy
     * drain, movement, camera, fire, critters, the program loop, bars, viewport redraw and a
     * pending level exit, in that order.
     */
    private static void updateTurn(int delta) {
        int player;

        // A player switch request
        if (switchPlayerRequested) {
            switchPlayerRequested = false;
            actionState = 0;
            // The switch happens only when the other player is visible, and clears held keys so
            // they do not carry over.
            if (isVisible[(currentPlayer + 1) % 2]) {
                active[currentPlayer] = false;
                currentPlayer = (currentPlayer + 1) % 2;
                active[currentPlayer] = true;
                // The two HUD icons slide into their new places over 500 ms.
                startSlide();

                // A camera target of 2 stays; otherwise the camera follows the new current player.
                if (cameraTarget != 2) {
                    if (currentPlayer == 0) {
                        cameraTarget = 0;
                    } else {
                        cameraTarget = 1;
                    }
                }
            }
        }

        player = currentPlayer;

        // Checks the current player first, then the other.
        for (int i = 0; i < 2; ++i) {
            if (energy[player] <= 0 && deathTimer[player] < 0) {
                // facing must be 1 to 4 here. Direction 1 gives 200 * deathStartFrames[0] = 400. A
                // negative deathTimer means none is running.
                deathTimer[player] = 200 * deathStartFrames[facing[player] - 1];
                active[player] = false;
            }

            player = (player + 1) % 2;
        }

        // Units and timers advance before the program loop below, which then runs any frames they
        // pushed.
        moveUnits(delta);
        tickTimerPrograms(delta);

        if (mapRebuilt) {
            mapRebuilt = false;
            // Sensors react to the light of the last rebuild once.
            updateLightSensors();
        }

        if (stepFinished) {
            stepFinished = false;
            triggerProgramsAt(playerCol[currentPlayer], playerRow[currentPlayer], 0, currentPlayer, -1);
        }

        if (skipPlayerTick) {
            // The turn after a light rebuild skips energy drain.
            skipPlayerTick = false;
        } else if (!frozen) {
            if (isVisible[0]) {
                tickPlayerTimer(delta, 0);
            }

            if (isVisible[1]) {
                tickPlayerTimer(delta, 1);
            }
        }

        player = currentPlayer;
        for (int i = 0; i < 2; ++i) {

            // Players act only while no program frame is running and they have energy.
            if (isVisible[player] && frameDepth <= 0 && energy[player] > 0) {
                if (!stepping[player]) {
                    if (isLocked[player] && actionState == 0) {
                        tickScriptedWalk(player);
                    }

                    // Only the current player, or one in a scripted walk, reads actionState.
                    if (player == currentPlayer || isLocked[player]) {
                        applyMovement(player);
                    }

                    if (isLocked[player]) {
                        // A scripted walk's bits must not leak to the other player.
                        actionState = 0;
                    }
                } else if (!cameraDisabled) {
                    animatePlayerStep(delta, player);
                }
            }

            player = (player + 1) % 2;
        }

        if (updateCamera(delta)) {
            // viewOffset[2] and [3] are the old centre and [0] and [1] the new one, so only
            // exposed strips are drawn.
            scrollBuffer(viewOffset[2], viewOffset[3], viewOffset[0], viewOffset[1]);
        }

        // Fire is handled after movement; a player who just started a step makes handleFire
        // return.
        if (fireRequested[currentPlayer]) {
            handleFire();
            fireRequested[currentPlayer] = false;
        }

        if (!cameraDisabled) {
            updateCritters(delta);
        }

        if (messageCount <= 0 && !programsFrozen && programsEnabled) {
            chainFlag = true;

            // runProgramStep must clear chainFlag eventually, or this loop never ends.
            while (chainFlag) {
                runProgramStep();
            }
        }

        if (!cameraDisabled) {
            updateTransitions(delta);
        }

        // cameraDisabled lasts one turn; updateViewport below may set it again.
        cameraDisabled = false;
        updateViewport();

        if (leavePending) {
            leavePending = false;
            // The checkpoint is written with this level's index before leaving, so loadCheckpoint
            // restores it on return.
            saveGame();
            returnLevel = currentLevel;
            changeLevel(exitLevel, (byte) 1);
        }
    }

    private static void updateViewport() {
        // fullRefresh forces a full render, while dirty alone redraws just the changed region.
        if (fullRefresh) {
            rebuildFog();
            needsRebuild = true;
        } else if (dirty) {
            rebuildFog();
            needsRedraw = true;
        }

        fullRefresh = false;
        dirty = false;

        // A full refresh redraws the whole visible area into the buffer.
        if (needsRebuild) {
            redrawBuffer();
            needsRebuild = false;
        }

        if (needsRedraw) {
            needsRedraw = false;
            // Clip the changed area to the view and redraw it
            if (dirtyMinRow < 99) {
                int left = dirtyMinCol * CELL_SIZE;
                int top = dirtyMinRow * CELL_SIZE;
                // The right edge is one cell past dirtyMaxCol. All edges are clipped to the view
                // centred on viewOffset[0] and viewOffset[1].
                int right = (dirtyMaxCol + 1) * CELL_SIZE;
                int bottom = (dirtyMaxRow + 1) * CELL_SIZE;
                if (top < viewOffset[1] - (viewHeight >> 1)) {
                    top = viewOffset[1] - (viewHeight >> 1);
                }

                if (bottom > viewOffset[1] + (viewHeight >> 1) - 1) {
                    bottom = viewOffset[1] + (viewHeight >> 1) - 1;
                }

                if (left < viewOffset[0] - (Screen.defaultWidth >> 1)) {
                    left = viewOffset[0] - (Screen.defaultWidth >> 1);
                }

                if (right > viewOffset[0] + (Screen.defaultWidth >> 1) - 1) {
                    right = viewOffset[0] + (Screen.defaultWidth >> 1) - 1;
                }

                // With fullRedraw off, drawTiles skips cells whose dirtyTiles entry is 0.
                fullRedraw = false;
                drawTiles(left, top, right, bottom);
                // The changed-cell queue is emptied only after a partial redraw.
                changedCellCount = 0;
            }
        }
    }

    /**
     * Advances a player's hurt, death and drain timers by elapsed ms.
     */
    private static void tickPlayerTimer(int elapsed, int player) {
        if (hurtTimer[player] >= 0) {
            hurtTimer[player] += elapsed;
            // The bar runs up to hurtFrames.length * 100 = 400 ms, then -1 switches it off.
            if (hurtTimer[player] >= hurtFrames.length * 100) {
                hurtTimer[player] = -1;
            }
        }

        if (deathTimer[player] >= 0) {
            // startBars fires once, on the tick the deathTimer crosses 1200.
            if (deathTimer[player] < 1200 && deathTimer[player] + elapsed >= 1200) {
                startBars(false);
            }

            deathTimer[player] += elapsed;
            // A dying player does not drain further.
            return;
        }

        boolean onLitCell = false;
        // A cell counts as lit when its lightMap value is above 0.
        if (getBackgroundTile(playerCol[player], playerRow[player]) > 0) {
            onLitCell = true;
        }

        // Player 0 counts down only on an unlit cell and player 1 only on a lit one.
        // Otherwise a running counter is parked at -2.
        if ((player != 0 || !onLitCell) && (player != 1 || onLitCell)) {
            if (drainTimer[player] == -2) {
                // The -2 state loads firstDrainDelay and falls through, so elapsed is subtracted in
                // the same call.
                drainTimer[player] = firstDrainDelay[difficulty];
            }

            if (drainTimer[player] == -1) {
                int random = nextRandom() >>> 1;
                // difficulty must be 0 to 2. At 0 the delay is 4000 plus a value below 2000, so
                // 4000 to 5999.
                int range = random % (drainIntervalMax[difficulty] - drainIntervalMin[difficulty]);
                drainTimer[player] = drainIntervalMin[difficulty] + range;
            } else {
                drainTimer[player] -= elapsed;
                if (drainTimer[player] < 0) {
                    // -1 asks for a new random interval on the next call.
                    drainTimer[player] = -1;
                    // Attack mode 1 at difficulty 2 does not cost the player a timer point.
                    if (attackMode != 1 || difficulty != 2) {
                        --energy[player];
                    }
                    // The HUD row of this player blinks: 7 counts of 500 ms each in updateSlide.
                    drainedPlayer = player;
                    drainBlinkTimer = 0;
                    drainBlinks = 7;
                    hurtTimer[player] = 0;
                    redrawFlag = 1;
                }
            }
        } else if (drainTimer[player] >= 0) {
            // Leaving a draining cell parks the timer, so coming back restarts from
            // firstDrainDelay.
            drainTimer[player] = -2;
            return;
        }
    }

    private static void tickScriptedWalk(int player) {
        // Maps scriptDir to an action state, and scriptSteps counts the remaining ticks. A
        // scriptSteps of n keeps the state for n calls, and the next call unlocks the player and
        // resets actionState to 0.
        if (scriptDir[player] == 3) {
            actionState = 4;
        } else if (scriptDir[player] == 1) {
            actionState = 8;
        } else if (scriptDir[player] == 4) {
            actionState = 1;
        } else {
            actionState = 2;
        }
        scriptSteps[player]--;
        if (scriptSteps[player] < 0) {
            isLocked[player] = false;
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
    private static void drawSpriteCentered(int x, int y, int spriteId, Graphics graphics) {
        // Frame entries 2 and 3 are halved to centre the sprite, and entries 4 and 5 are added as
        // offsets.
        short[] frame = Resources.spriteFrames[spriteId];
        Resources.drawSprite(x - (frame[2] >> 1) + frame[4], y - (frame[3] >> 1) + frame[5], spriteId, graphics);
    }

    /**
     * Draws the current mode. The buffer is created on first use; then the map or list, bars,
     * popup, keypad, the open box and the status bar are layered in that order.
     */
    public final void paint(Graphics graphics) {
        if (mode == 0)
            return;
        if (drawingTiles)
            return;
        // initial render while bufferGraphics is not set
        if (bufferGraphics == null && mode != 3) {
            // createBuffer is expected to set bufferGraphics. Modes 4 and 5 use the full screen,
            // and the others use only the map height above the status strip.
            if (mode == 5 || mode == 4) {
                createBuffer(Screen.defaultWidth, Screen.defaultHeight, mapWidth, mapHeight, 1, 1);
            } else {
                createBuffer(Screen.defaultWidth, viewHeight, mapWidth, mapHeight, 1, 1);
            }
            // If createBuffer did not provide a buffer, nothing can be rendered this frame.
            if (bufferGraphics == null)
                return;
            // A new buffer is filled with the current view at once.
            redrawBuffer();
        }
        // Nothing is shown until the first onAction after loadLevel.
        if (firstFrame)
            return;
        if (blackedOut) {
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
            if (popupTimer > 0 && popupText != null) {
                // Subtraction binds before >>, so a 100 px wide text on a 176 px screen starts at
                // x 38.
                int left = Screen.defaultWidth - popupText.width >> 1;
                int top = Screen.defaultHeight - popupText.height >> 1;
                graphics.setColor(0);
                // black outline around the text
                for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                        // Skipping dx == dy and -dx == dy removes the centre and the four
                        // diagonals, leaving four one-pixel offsets.
                        if (dx == dy || -dx == dy)
                            continue;
                        if (dx != 0 || dy != 0) {
                            popupText.draw(graphics, left + dx, top + dy);
                        }
                    }
                }
                // White text over the black copies.
                graphics.setColor(16777215);
                popupText.draw(graphics, left, top);
            }
        }
        if (mode == 1 && keypadShown) {
            graphics.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
            // The keypad is built from the body's bounding box, its outlines, the key labels and
            // finally the marks, all around the screen centre.
            fillBoxes(Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, keypadShapes[0], graphics);
            drawOutlines(Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, keypadShapes[0], graphics);
            drawLabels(Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, keypadShapes[2], keypadShapes[3], graphics);
            drawOutlines(Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, keypadShapes[1], graphics);
        }
        if (messageShown) {
            drawMenuBox(graphics);
        }
        // The bar sprite is hidden while the screen is black or lightOn is clear.
        if (!blackedOut && lightOn)
            drawStatusBar(graphics);
    }

    private static void drawMap(Graphics graphics) {
        // The map layers are clipped to the area above the status strip. After that the clip is
        // widened, so the bars and the second arrow-icon pass can draw over the whole screen.
        graphics.setClip(0, 0, Screen.defaultWidth, viewHeight);
        // The wrapping buffer is copied centred on the view centre.
        drawBuffer(graphics, viewOffset[0], viewOffset[1], 0, 0);
        drawItems(graphics);
        drawPieces(graphics);
        collectEffects();
        drawEffects(graphics);
        drawIndicator(graphics, 0);
        drawIndicator(graphics, 1);
        drawArrowIcons(graphics, false);
        graphics.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
        drawStatusBars(graphics);
        drawCursorIcons(graphics);
        drawSlideIcons(graphics);
        drawArrowIcons(graphics, true);
        if (frozen)
            drawEdgeBars(graphics);
    }

    private static void drawStatusBar(Graphics graphics) {
        int y = Screen.defaultHeight - 2 - Resources.getFrameValue(142, 3);
        Resources.drawSprite(2, y, 142, graphics);
    }

    private static void syncTilePosition(int player) {
        // playerFixedX and playerFixedY hold pixels in 8.8 fixed point, and each cell is 12 pixels.
        // For example, playerFixedX 6656 is pixel 26, which is column 2.
        playerPixelX[player] = playerFixedX[player] >> 8;
        playerPixelY[player] = playerFixedY[player] >> 8;
        playerCol[player] = (byte) (playerPixelX[player] / CELL_SIZE);
        playerRow[player] = (byte) (playerPixelY[player] / CELL_SIZE);
    }

    private static void drawIndicator(Graphics graphics, int player) {
        if (!isVisible[player])
            return;
        if (hurtTimer[player] < 0)
            return;
        int x = playerPixelX[player] - viewOffset[0] + (Screen.defaultWidth >> 1);
        int y = playerPixelY[player] - viewOffset[1] + (viewHeight >> 1);
        // Each icon lasts 100 ms, so 250 selects icon 66. Index 3 holds -1 and draws nothing,
        // and values of 400 or more fall outside the table.
        int frame = hurtTimer[player] / 100;
        if (hurtFrames[frame] > 0) {
            Resources.drawSprite(x, y, hurtFrames[frame], graphics);
        }
    }

    private static void drawPlayer(Graphics graphics, int player) {
        if (!isVisible[player])
            return;
        int x = playerPixelX[player] - viewOffset[0] + (Screen.defaultWidth >> 1);
        int y = playerPixelY[player] - viewOffset[1] + (viewHeight >> 1);
        int cellX = playerPixelX[player] / CELL_SIZE;
        int cellY = playerPixelY[player] / CELL_SIZE;
        int tileIdx;
        // Board bytes are unsigned tile values offset by 8, and values below 8 have no
        // tileTypeFlags entry. A tile with flag 16 draws the unit one pixel left and two pixels up.
        if ((tileIdx = (board[cellY][cellX] & 255) - 8) >= 0 && (tileTypeFlags[tileIdx] & 16) != 0) {
            x--;
            y -= 2;
        }
        Resources.drawSprite(x, y, 64, graphics);
        int spriteId = -1;
        int overlayId = -1;
        if (energy[player] > 0) {
            short[][] frames;
            if (player == 0) {
                frames = player0WalkFrames;
            } else {
                // Player 1 looks up the tile under its centre, 6 pixels into the 12-pixel cell, to
                // choose between player1WalkFrames and player1GateFrames.
                int tx = (playerPixelX[1] + 6) / CELL_SIZE;
                int ty = (playerPixelY[1] + 6) / CELL_SIZE;
                if ((tileIdx = (board[ty][tx] & 255) - 8) != 17 && tileIdx != 33) {
                    frames = player1WalkFrames;
                } else {
                    frames = player1GateFrames;
                }
            }
            int col = (animTimer[player] / 150) % frames[0].length;
            // facing must be 1 to 4, because it selects a row of the table after subtracting
            // 1.
            spriteId = frames[facing[player] - 1][col];
            // Facing 3 and 4 draw the carried piece before the player sprite, so it appears
            // behind it. Types 1 and 2 draw it afterwards, on top.
            if (heldPiece[player] >= 0 && facing[player] != 2 && facing[player] != 1)
                drawCarriedPiece(graphics, player);
        } else {
            short[] anim;
            if (deathKind[player] == normalDeathKind) {
                anim = player0DeathFrames;
                if (player == 1)
                    anim = player1DeathFrames;
            } else {
                anim = player0VanishFrames;
                if (player == 1)
                    anim = player1VanishFrames;
            }
            // Each death frame lasts 200 ms of deathTimer, and the index stops at the last entry;
            // a deathTimer of -1 gives index 0.
            int idx = deathTimer[player] / 200;
            if (idx > anim.length - 1)
                idx = anim.length - 1;
            spriteId = anim[idx];
            if (spriteId == 107)
                overlayId = player1DeathOverlay[idx];
        }
        if (spriteId >= 0)
            Resources.drawSprite(x, y, spriteId, graphics);
        if (overlayId >= 0)
            Resources.drawSprite(x, y, overlayId, graphics);
        if (energy[player] > 0 && heldPiece[player] >= 0 && (facing[player] == 2 || facing[player] == 1))
            drawCarriedPiece(graphics, player);
    }

    private static void drawCarriedPiece(Graphics graphics, int player) {
        byte piece = heldPiece[player];
        int x = playerPixelX[player] - viewOffset[0] + (Screen.defaultWidth >> 1);
        int y = playerPixelY[player] - viewOffset[1] + (viewHeight >> 1);
        byte kind = pieceData[6][piece];
        // The subtraction binds before the shift, so facing 3 gives offset 4 and reads the dx,
        // dy pair at entries 4 and 5.
        int offset = facing[player] - 1 << 1;
        byte[] dirs = carryOffsets[kind];
        drawPieceAt(x + dirs[offset], y + dirs[offset + 1], piece, graphics, true);
    }

    public static final void lockInput() {
        halted = true;
    }

    public static final void resetState() {
        halted = false;
        actionState = 0;
        mode = nextMode;
    }

    private static final int toUnsigned(byte value) {
        return value & 0xFF;
    }

    private static void scrollPanel(int amount) {
        // barHeight is in 8.8 fixed point. It grows up to hudHeight << 8 while fading in and
        // shrinks towards 0 otherwise.
        int step = amount * barSpeed;
        if (fadeIn) {
            barHeight += step;
            if (barHeight > hudHeight << 8) {
                barHeight = hudHeight << 8;
                return;
            }
        } else {
            if (barHeight > 0)
                redrawFlag = 1;
            barHeight -= step;
            if (barHeight < 0) {
                barHeight = 0;
                cameraLock = 0;
            }
        }
    }

    private static void drawTransition(Graphics graphics) {
        int band;
        // The band height in pixels is the integer part of barHeight.
        if ((band = barHeight >> 8) <= 0)
            return;
        graphics.setColor(0);
        graphics.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
        if (cameraLock == 0)
            graphics.fillRect(0, 0, Screen.defaultWidth, band);
        graphics.fillRect(0, Screen.defaultHeight - band - 1, Screen.defaultWidth, band + 1);
        if (cameraLock == 1) {
            String text = Resources.getText(102);
            Font font;
            int height = (font = graphics.getFont()).getHeight();
            int stringWidth = font.stringWidth(text);
            graphics.setColor(16777215);
            // The text is centred in a strip of hudHeight height at the top of the bottom bar.
            // With hudHeight 20, band 20 and a font height of 12, y is defaultHeight - 16.
            graphics.drawString(text, (Screen.defaultWidth >> 1) - (stringWidth >> 1), Screen.defaultHeight - band + (hudHeight >> 1) - (height >> 1), 0);
        }
    }

    public static final void saveProgress() {
        // The whole record must fit in 512 bytes. The fixed part is 4 + 1 + 4 per cell distance +
        // 7 + one byte per cell flag + 4 + 2, followed by changeLogLength bytes.
        byte[] data = new byte[512];
        int offset = writeInt(data, 0, playTime);
        data[offset++] = difficulty;
        for (int i = 0; i < bestSteps.length; i++) {
            offset = writeInt(data, offset, bestSteps[i]);
        }
        // crittersCaught and failureCount keep only their low 16 bits here. For example, 70000
        // critters are stored and later read back as 4464.
        data[offset++] = (byte) ((crittersCaught >> 8) & 255);
        data[offset++] = (byte) (crittersCaught & 255);
        data[offset++] = (byte) ((failureCount >> 8) & 255);
        data[offset++] = (byte) (failureCount & 255);
        data[offset++] = canPassGates;
        data[offset++] = canPushBlocked;
        data[offset++] = canBreakWalls;
        for (int i = 0; i < levelFlags.length; i++) {
            data[offset++] = levelFlags[i];
        }
        data[offset++] = armorCount;
        data[offset++] = crystalCount;
        data[offset++] = bowCount;
        data[offset++] = dropHintCount;
        data[offset++] = (byte) ((changeLogLength >> 8) & 255);
        data[offset++] = (byte) (changeLogLength & 255);
        for (int i = 0; i < changeLogLength; i++) {
            data[offset++] = changeLog[i];
        }
        try {
            Main.writeRecord(data, "S");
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
            byte[] data = Main.readRecord("S");
            int pos = 0;
            if (playTime <= 2000)
                playTime = readInt(data, 0);
            pos += 4;
            pos++;
            // difficulty always sits at byte 4, right after the 4-byte playTime that
            // saveProgress writes first.
            difficulty = data[4];
            for (int i = 0; i < bestSteps.length; i++) {
                bestSteps[i] = readInt(data, pos);
                pos += 4;
            }
            crittersCaught = toUnsigned(data[pos]) << 8 | toUnsigned(data[++pos]);
            pos++;
            failureCount = toUnsigned(data[pos]) << 8 | toUnsigned(data[++pos]);
            pos++;
            canPassGates = data[pos];
            pos++;
            canPushBlocked = data[pos];
            pos++;
            canBreakWalls = data[pos];
            pos++;
            for (int i = 0; i < levelFlags.length; i++) {
                levelFlags[i] = data[pos];
                pos++;
            }
            armorCount = data[pos];
            pos++;
            crystalCount = data[pos];
            pos++;
            bowCount = data[pos];
            pos++;
            dropHintCount = data[pos];
            pos++;
            // The changeLog must hold at least changeLogLength bytes, up to 65535.
            changeLogLength = toUnsigned(data[pos]) << 8 | toUnsigned(data[++pos]);
            pos++;
            for (int i = 0; i < changeLogLength; i++) {
                changeLog[i] = data[pos];
                pos++;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean loadCheckpoint() {
        if (!checkRecordStore("W"))
            return false;
        try {
            byte[] data = Main.readRecord("W");
            int pos = 0;
            pos++;
            if (data[0] != currentLevel)
                return false;
            // Each player takes 33 bytes: 13 single bytes, 4 ints of 4 bytes and 4 flags. The two
            // players end at offset 67.
            for (int i = 0; i < 2; i++) {
                playerCol[i] = data[pos];
                pos++;
                playerRow[i] = data[pos];
                pos++;
                levelStartCol[i] = playerCol[i];
                levelStartRow[i] = playerRow[i];
                stepFromCol[i] = data[pos];
                pos++;
                stepFromRow[i] = data[pos];
                pos++;
                stepToCol[i] = data[pos];
                pos++;
                stepToRow[i] = data[pos];
                pos++;
                energy[i] = data[pos];
                pos++;
                heldPiece[i] = data[pos];
                pos++;
                heldUnit[i] = data[pos];
                pos++;
                facing[i] = data[pos];
                pos++;
                scriptSteps[i] = data[pos];
                pos++;
                scriptDir[i] = data[pos];
                pos++;
                deathKind[i] = data[pos];
                pos++;
                playerFixedX[i] = readInt(data, pos);
                pos += 4;
                playerFixedY[i] = readInt(data, pos);
                pos += 4;
                playerPixelX[i] = readInt(data, pos);
                pos += 4;
                playerPixelY[i] = readInt(data, pos);
                pos += 4;
                if (data[pos] == 1) {
                    isVisible[i] = true;
                } else {
                    isVisible[i] = false;
                }
                pos++;
                if (data[pos] == 1) {
                    stepping[i] = true;
                } else {
                    stepping[i] = false;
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
            stepCount = readInt(data, pos);
            pos += 4;
            crittersCaught = readInt(data, pos);
            pos += 4;
            failureCount = readInt(data, pos);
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
                programsFrozen = true;
            } else {
                programsFrozen = false;
            }
            pos++;
            if (data[pos] == 1) {
                revealing = true;
            } else {
                revealing = false;
            }
            pos++;
            if (data[pos] == 1) {
                blackedOut = true;
            } else {
                blackedOut = false;
            }
            pos++;
            for (int i = 0; i < rowBarLengths.length; i++) {
                rowBarLengths[i] = readInt(data, pos);
                pos += 4;
            }
            for (int i = 0; i < columnBarLengths.length; i++) {
                columnBarLengths[i] = readInt(data, pos);
                pos += 4;
            }
            nextLevel = readInt(data, pos);
            pos += 4;
            cameraPosX = readInt(data, pos);
            pos += 4;
            cameraPosY = readInt(data, pos);
            pos += 4;
            for (int i = 0; i < programActive.length; i++) {
                if (data[pos] == 1) {
                    programActive[i] = true;
                } else {
                    programActive[i] = false;
                }
                pos++;
            }
            for (int i = 0; i < programCount; i++) {
                programs[i][4] = data[pos];
                pos++;
            }
            for (int i = 0; i < programCount; i++) {
                byte type;
                if ((type = programs[i][7]) == 10 || type == 26) {
                    programs[i][10] = data[pos];
                    pos++;
                } else if (type == 12) {
                    programs[i][9] = data[pos];
                    pos++;
                } else if (type == 16) {
                    programs[i][10] = data[pos];
                    pos++;
                    programs[i][11] = data[pos];
                    pos++;
                }
            }
            frameDepth = readInt(data, pos);
            pos += 4;
            for (int i = 0; i < frameProgram.length; i++) {
                frameProgram[i] = data[pos];
                pos++;
                frameStep[i] = data[pos];
                pos++;
                frameFlags[i] = data[pos];
                pos++;
                framePos[i] = (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
                pos += 2;
            }
            for (int i = 0; i < pieceCount; i++) {
                for (int j = 0; j < 8; j++) {
                    pieceData[j][i] = data[pos];
                    pos++;
                }
                byte size = pieceData[2][i];
                pieceMasks[i] = null;
                if (size > 0) {
                    pieceMasks[i] = new byte[(size << 1) - 1][(size << 1) - 1];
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
                unitDir[i] = data[pos];
                pos++;
                unitStartCol[i] = data[pos];
                pos++;
                unitStartRow[i] = data[pos];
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
            unitSprite = readInt(data, pos);
            pos += 4;
            if (data[pos] == 1) {
                keypadShown = true;
            } else {
                keypadShown = false;
            }
            pos++;
            for (int i = 0; i < keyHighlighted.length; i++) {
                if (data[pos] == 1) {
                    keyHighlighted[i] = true;
                } else {
                    keyHighlighted[i] = false;
                }
                pos++;
            }
            changeLogLength = toUnsigned(data[pos]) << 8 | toUnsigned(data[++pos]);
            pos++;
            for (int i = 0; i < changeLogLength; i++) {
                changeLog[i] = data[pos];
                pos++;
            }
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    board[i][j] = data[pos];
                    pos++;
                }
            }
            for (int i = 0; i < answerPrograms.length; i++) {
                answerPrograms[i] = data[pos];
                pos++;
            }
            for (int i = 0; i < answerSides.length; i++) {
                answerSides[i] = data[pos];
                pos++;
            }
            messageCount = readInt(data, pos);
            pos += 4;
            messageShown = data[pos++] == 1;
            pendingAction = data[pos];
            // The light is off while a message is queued.
            if (messageCount > 0) {
                lightOn = false;
            } else {
                lightOn = true;
            }
            for (int i = 0; i < messageQueue.length; i++) {
                // The rows are shared with savedMessages, not copied.
                messageQueue[i] = savedMessages[i];
            }
        } catch (Exception ex) {
            Main.deleteRecord("W");
            return false;
        }
        Main.deleteRecord("W");
        return true;
    }

    // Serializes the current game state and stores it under the record "W".
    public static final void saveGame() {
        byte[] data = new byte[1792];
        int pos = 0;
        data[pos++] = (byte) currentLevel;

        for (int i = 0; i < 2; ++i) {
            data[pos++] = playerCol[i];
            data[pos++] = playerRow[i];
            data[pos++] = (byte) stepFromCol[i];
            data[pos++] = (byte) stepFromRow[i];
            data[pos++] = (byte) stepToCol[i];
            data[pos++] = (byte) stepToRow[i];
            data[pos++] = (byte) energy[i];
            data[pos++] = heldPiece[i];
            data[pos++] = heldUnit[i];
            data[pos++] = facing[i];
            data[pos++] = scriptSteps[i];
            data[pos++] = scriptDir[i];
            data[pos++] = deathKind[i];
            pos = writeInt(data, pos, playerFixedX[i]);
            pos = writeInt(data, pos, playerFixedY[i]);
            pos = writeInt(data, pos, playerPixelX[i]);
            pos = writeInt(data, pos, playerPixelY[i]);
            if (isVisible[i]) data[pos++] = 1; else data[pos++] = 0;
            if (stepping[i]) data[pos++] = 1; else data[pos++] = 0;
            if (isLocked[i]) data[pos++] = 1; else data[pos++] = 0;
            if (active[i]) data[pos++] = 1; else data[pos++] = 0;
        }

        pos = writeInt(data, pos, stepCount);
        pos = writeInt(data, pos, crittersCaught);
        pos = writeInt(data, pos, failureCount);
        data[pos++] = (byte) currentPlayer;
        data[pos++] = cameraTarget;
        if (fadeIn) data[pos++] = 1; else data[pos++] = 0;
        data[pos++] = cameraLock;
        data[pos++] = (cameraFree ? (byte) 1 : (byte) 0);
        if (frozen) data[pos++] = 1; else data[pos++] = 0;
        if (programsFrozen) data[pos++] = 1; else data[pos++] = 0;
        if (revealing) data[pos++] = 1; else data[pos++] = 0;
        if (blackedOut) data[pos++] = 1; else data[pos++] = 0;

        for (int i = 0; i < rowBarLengths.length; ++i) {
            pos = writeInt(data, pos, rowBarLengths[i]);
        }

        for (int i = 0; i < columnBarLengths.length; ++i) {
            pos = writeInt(data, pos, columnBarLengths[i]);
        }

        pos = writeInt(data, pos, nextLevel);
        pos = writeInt(data, pos, cameraPosX);
        pos = writeInt(data, pos, cameraPosY);

        for (int i = 0; i < programActive.length; ++i) {
            if (programActive[i]) data[pos++] = 1; else data[pos++] = 0;
        }

        for (int i = 0; i < programCount; ++i) {
            data[pos++] = programs[i][4];
        }

        for (int i = 0; i < programCount; ++i) {
            byte type = programs[i][7];
            if (type == 10 || type == 26) {
                data[pos++] = programs[i][10];
            } else if (type == 12) {
                data[pos++] = programs[i][9];
            } else if (type == 16) {
                data[pos++] = programs[i][10];
                data[pos++] = programs[i][11];
            }
        }

        pos = writeInt(data, pos, frameDepth);

        for (int i = 0; i < frameProgram.length; ++i) {
            data[pos++] = frameProgram[i];
            data[pos++] = frameStep[i];
            data[pos++] = frameFlags[i];
            data[pos++] = (byte) (framePos[i] >> 8 & 255);
            data[pos++] = (byte) (framePos[i] & 255);
        }

        // The outer loop is the column index, so each of the pieceCount columns contributes its 8
        // bytes in a row.
        for (int i = 0; i < pieceCount; ++i) {
            for (int j = 0; j < 8; ++j) {
                data[pos++] = pieceData[j][i];
            }
        }

        for (int i = 0; i < markerCount; ++i) {
            data[pos++] = markerX[i];
            data[pos++] = markerY[i];
        }

        for (int i = 0; i < unitCount; ++i) {
            data[pos++] = unitState[i];
            data[pos++] = unitDir[i];
            data[pos++] = unitStartCol[i];
            data[pos++] = unitStartRow[i];
            pos = writeInt(data, pos, unitX[i]);
            pos = writeInt(data, pos, unitY[i]);
            pos = writeInt(data, pos, entryRanges[i]);
            pos = writeInt(data, pos, entryPrices[i]);
        }

        pos = writeInt(data, pos, unitSprite);
        if (keypadShown) data[pos++] = 1; else data[pos++] = 0;

        for (int i = 0; i < keyHighlighted.length; ++i) {
            if (keyHighlighted[i]) data[pos++] = 1; else data[pos++] = 0;
        }

        data[pos++] = (byte) (changeLogLength >> 8 & 255);
        data[pos++] = (byte) (changeLogLength & 255);

        for (int i = 0; i < changeLogLength; ++i) {
            data[pos++] = changeLog[i];
        }

        for (int i = 0; i < mapHeight; ++i) {
            for (int j = 0; j < mapWidth; ++j) {
                data[pos++] = board[i][j];
            }
        }

        for (int i = 0; i < answerPrograms.length; ++i) {
            data[pos++] = answerPrograms[i];
        }

        for (int i = 0; i < answerSides.length; ++i) {
            data[pos++] = answerSides[i];
        }

        pos = writeInt(data, pos, messageCount);
        data[pos++] = (messageShown ? (byte) 1 : (byte) 0);
        data[pos] = pendingAction;

        // Only row references are copied, so savedMessages shares the inner arrays with
        // messageQueue. savedMessages must be at least as long as messageQueue.
        for (int i = 0; i < messageQueue.length; ++i) {
            savedMessages[i] = messageQueue[i];
        }

        try {
            Main.writeRecord(data, "W");
        } catch (Exception exception) {}
    }

    // Big-endian 32-bit write; returns the offset after the value.
    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value >> 24 & 255);
        data[offset++] = (byte) (value >> 16 & 255);
        data[offset++] = (byte) (value >> 8 & 255);
        data[offset++] = (byte) (value & 255);
        return offset;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255);
    }

    private static void updateLevelList(int tick) {
        if (rowHeight < 0) {
            return;
        }

        lightOn = false;
        byte[] order = rowLevels;
        if (activeSide == 1) {
            order = extraRowLevels;
        }

        // listState[activeSide] is a small state machine. 0 reads input, 1 counts down an unlock,
        // and 2 scrolls toward selectionTargetY. Motion is tick scaled by listScrollSpeed.
        switch (listState[activeSide]) {
            case 0:
                int cursorMove = 0;
                if ((actionState & 1) != 0) {
                    // While an entry sprite exists and the cursor is on row 0, pressing up first
                    // scrolls introScroll back down to 0 before the cursor may move.
                    if (introSprite != null && selectedRow[activeSide] == 0 && introScroll > 0) {
                        introScroll -= tick * listScrollSpeed;
                        if (introScroll < 0) {
                            introScroll = 0;
                        }
                    } else {
                        --selectedRow[activeSide];
                        if (selectedRow[activeSide] < 0) {
                            selectedRow[activeSide] = 0;
                        } else {
                            cursorMove = 1;
                        }
                    }
                } else if ((actionState & 2) != 0) {
                    if (introSprite != null && introScroll < introSprite.height + 2 << 8) {
                        introScroll += tick * listScrollSpeed;
                        if (introScroll > introSprite.height + 2 << 8) {
                            introScroll = introSprite.height + 2 << 8;
                        }
                    } else {
                        ++selectedRow[activeSide];
                        if (selectedRow[activeSide] >= order.length) {
                            selectedRow[activeSide] = order.length - 1;
                        } else {
                            cursorMove = 1;
                        }
                    }
                } else if ((actionState & 16) != 0) {
                    if (activeSide == 1 && attackMode == 1 || activeSide == 1 && stageReturnLevel >= 0) {
                        pushMessage(28, null, -1);
                    } else if ((levelFlags[order[selectedRow[activeSide]]] & 128) != 0 && (activeSide == 0 || attackMode == 0)) {
                        returnLevel = -1;
                        lightOn = true;
                        if (activeSide == 1) {
                            inExtraLevel = true;
                        } else {
                            inExtraLevel = false;
                        }

                        changeLevel(order[selectedRow[activeSide]], (byte) 1);
                    }

                    actionState = 0;
                }

                if (cursorMove == 1) {
                    // The target scroll position is row times row height in 8.8 fixed point: row 3
                    // with rowHeight 20 gives 60 << 8 = 15360. State 2 then slides selectionY
                    // toward it.
                    selectionTargetY[activeSide] = selectedRow[activeSide] * rowHeight << 8;
                    listState[activeSide] = 2;
                }
                break;
            case 1:
                if (unlockRow[activeSide] >= order.length || (levelFlags[order[unlockRow[activeSide]]] & 128) != 0) {
                    listState[activeSide] = 0;
                    return;
                }

                selectionTargetY[activeSide] = unlockRow[activeSide] * rowHeight << 8;
                unlockTimer[activeSide] += tick;
                if (unlockTimer[activeSide] >= 3000) {
                    levelFlags[order[unlockRow[activeSide]]] |= -128;
                    listState[activeSide] = 2;
                    selectedRow[activeSide] = unlockRow[activeSide];
                    saveProgress();
                }
                break;
            case 2:
                int dir = 1;
                if (selectionTargetY[activeSide] < selectionY[activeSide]) {
                    dir = -1;
                }

                selectionY[activeSide] += dir * tick * listScrollSpeed;
                if (dir > 0 && selectionY[activeSide] >= selectionTargetY[activeSide] || dir < 0 && selectionY[activeSide] <= selectionTargetY[activeSide]) {
                    listState[activeSide] = 0;
                    selectionY[activeSide] = selectionTargetY[activeSide];
                }
        }
    }

    // region Drawing

    private static void drawItemList(Graphics g) {
        int[] nameTextIds = rowNameIds;
        byte[] levelIds = rowLevels;
        Sprite[] sprites = rowNameSprites;
        if (activeSide == 1) {
            nameTextIds = extraRowNameIds;
            levelIds = extraRowLevels;
            sprites = extraRowNameSprites;
        }

        g.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
        drawBuffer(g, Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, 0, 0);
        if (activeSide == 1 && messageCount > 0) {
            return;
        } else {
            g.setColor(16777215);
            // rowHeight becomes the tallest row sprite and is used as the uniform row height.
            // Sprites are built lazily the first time they are shown.
            rowHeight = 0;

            for (int i = 0; i < sprites.length; ++i) {
                if (sprites[i] == null) {
                    if (activeSide == 1) {
                        sprites[i] = new Sprite(Resources.getText(nameTextIds[i]), 92, 2);
                    } else {
                        sprites[i] = new Sprite(Resources.getText(nameTextIds[i]), 70, 2);
                    }
                }

                if (rowHeight < sprites[i].height) {
                    rowHeight = sprites[i].height;
                }
            }

            if (headerLabel != null) {
                headerLabel.draw(g, 8, 0);
            }

            int sideX = (Screen.defaultWidth - 100) >> 1;
            int cursorY = selectionY[activeSide] >> 8;
            int listTop = 0;
            if (headerLabel != null) {
                listTop += headerLabel.height + 6;
            }

            int listHeight = listBottom[activeSide] - listTop;
            if (activeSide == 1 && introSprite == null) {
                introSprite = new Sprite(Resources.getText(30), Screen.defaultWidth - 16, 2);
            }

            int upperArrow = 0;
            boolean lowerArrow = false;
            int yAdj = 0;
            int listExtent = nameTextIds.length * rowHeight;
            if (activeSide == 0) {
                if (listExtent > listHeight) {
                    yAdj = cursorY - (listHeight >> 1) + (rowHeight >> 1);
                    if (yAdj < 0) {
                        yAdj = 0;
                    } else if (yAdj >= listExtent - listHeight) {
                        yAdj = listExtent - listHeight;
                    }
                }
            } else {
                g.setClip(0, listTop, Screen.defaultWidth, listHeight);
                introSprite.draw(g, 8, listTop - (introScroll >> 8));
                // This value stays negative while the entry text is still partly shown. It reaches
                // 0 once introScroll hits its limit, and only then does the list itself scroll.
                yAdj = (introScroll >> 8) - (introSprite.height + 2);
                if (yAdj == 0 && listExtent > listHeight) {
                    yAdj = cursorY - (listHeight >> 1) + (rowHeight >> 1);
                    if (yAdj < 0) {
                        yAdj = 0;
                    } else if (yAdj >= listExtent - listHeight) {
                        yAdj = listExtent - listHeight;
                    }
                }

                if (introScroll > 0) {
                    upperArrow = 1;
                }
            }

            int highlightY = listTop + cursorY - yAdj;
            g.setColor(3149840);
            g.fillRect(sideX, highlightY, 100, rowHeight);
            drawOverlay(sideX - 4 - 6, highlightY + (rowHeight >> 1) + 4 - 6, cursorFrames, 100, 1, g, true);
            drawOverlay(sideX + 100 + 6 - 6, highlightY + (rowHeight >> 1) + 4 - 6, cursorFrames, 100, 123, g, true);
            int ty = -yAdj;
            if (activeSide == 0 && ty < 0) {
                upperArrow = 1;
            }

            for (int row = 0; row < nameTextIds.length; ++row) {
                if (ty >= -rowHeight && ty <= listHeight) {
                    int rowY = listTop + ty;
                    g.setClip(sideX, listTop, 100, listHeight);

                    // first pass draws the row dimmed, second pass redraws it bright inside the highlight
                    for (int pass = 0; pass < 2; ++pass) {
                        if (pass == 0) {
                            g.setColor(10526880);
                            g.setClip(sideX, listTop, 100, listHeight);
                        } else {
                            if (rowY < highlightY - rowHeight || rowY > highlightY + rowHeight) {
                                continue;
                            }

                            g.setColor(16777215);
                            if (highlightY + rowHeight > listTop + listHeight) {
                                g.setClip(sideX, highlightY, 100, listTop + listHeight - highlightY);
                            } else {
                                g.setClip(sideX, highlightY, 100, rowHeight);
                            }
                        }

                        if ((levelFlags[levelIds[row]] & 128) != 0) {
                            sprites[row].draw(g, sideX + 4, rowY);
                        } else if (listState[activeSide] == 1 && unlockRow[activeSide] == row) {
                            if (unlockTimer[activeSide] % 600 > 200) { // highlight pulse
                                sprites[row].draw(g, sideX + 4, rowY);
                            }
                        } else {
                            placeholderSprite.draw(g, sideX + 4, rowY);
                        }
                    }

                    int itemIcon = -1;
                    if ((levelFlags[levelIds[row]] & 32) != 0) {
                        itemIcon = 178;
                    } else if ((levelFlags[levelIds[row]] & 64) != 0) {
                        itemIcon = 180;
                    }

                    g.setClip(sideX, listTop, 100, listHeight);
                    if (itemIcon >= 0) {
                        drawSpriteCentered(sideX + 100 - 8 - 7, rowY + (rowHeight >> 1), itemIcon, g);
                    }

                    if (activeSide == 0 && parSteps[row] >= 0 && bestSteps[levelIds[row]] < 100000 && (levelFlags[levelIds[row]] & 128) != 0) {
                        int score = getLevelGrade(row);
                        drawSpriteCentered(sideX + 100 - 4, rowY + (rowHeight >> 1), badgeFrames[score], g);
                    }
                }

                ty += rowHeight;
            }

            if (ty > listHeight) {
                lowerArrow = true;
            }

            g.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
            if (upperArrow == 1) {
                drawSpriteCentered(Screen.defaultWidth >> 1, listTop - 3, 141, g);
            }

            if (lowerArrow) {
                drawSpriteCentered(Screen.defaultWidth >> 1, listTop + listHeight + 2, 142, g);
            }
        }
    }

    // Draws an icon followed by "value/max", centered on cx.
    private static void drawCounters(int cx, int cy, int iconId, int value, int max, Graphics g) {
        int digitW = Resources.getFrameValue(153, 2);
        // The base count of 3 covers one digit for each number plus the slash. Each number above 9
        // adds a digit. drawNumber covers only 0..99.
        int digits = 3;
        if (value > 9) {
            ++digits;
        }

        if (max > 9) {
            ++digits;
        }

        int numWidth = digitW * digits;
        int iconW = Resources.getFrameValue(iconId, 2);
        int total = numWidth + iconW;
        total++;
        int iconCx = cx - (total >> 1) + (iconW >> 1);
        drawSpriteCentered(iconCx, cy, iconId, g);
        int x = iconCx + (iconW + 1);
        x = drawNumber(x, cy, value, g);
        drawSpriteCentered(x, cy, 154, g);
        drawNumber(x + digitW, cy, max, g);
    }

    private static int drawNumber(int x, int y, int value, Graphics g) {
        int digitW = Resources.getFrameValue(153, 2);
        if (value > 9) {
            int tens = value / 10;
            drawSpriteCentered(x, y, digitFrames[tens], g);
            x += digitW;
            value %= 10;
        }

        drawSpriteCentered(x, y, digitFrames[value], g);
        x += digitW;
        return x;
    }

    private static void drawBackdrop() {
        Graphics g = bufferGraphics;
        g.setClip(0, 0, Screen.defaultWidth, Screen.defaultHeight);
        g.setColor(0);
        g.fillRect(0, 0, Screen.defaultWidth, Screen.defaultHeight);
        if (headerLabel == null) {
            if (activeSide == 0) {
                headerLabel = new Sprite(Resources.getText(17), Screen.defaultWidth - 16, 2);
            } else {
                headerLabel = new Sprite(Resources.getText(14), Screen.defaultWidth - 16, 2);
            }
        }

        int listTop = headerLabel.height + 6;
        int listHeight = listBottom[activeSide] - listTop;
        g.setColor(1179648);
        g.fillRect(Screen.defaultWidth - 100 >> 1, listTop, 100, listHeight);
        if (activeSide == 0) {
            int y = Screen.defaultHeight - 8;
            drawCounters(Screen.defaultWidth * 1 / 6, y - 12, 178, crystalCount, 4, g);
            drawCounters(Screen.defaultWidth * 3 / 6, y - 12, 179, bowCount, 20, g);
            drawCounters(Screen.defaultWidth * 5 / 6, y - 12, 180, armorCount, 3, g);
        }

    }

    // endregion

    private static void handleListKey(int key) {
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
                if (unlockAllCheatPos != 3 && unlockAllCheatPos != 4 && unlockAllCheatPos != 7) {
                    actionState |= 16;
                }
                break;
            case 6:
                if (listState[activeSide] == 1) {
                    levelFlags[rowLevels[unlockRow[activeSide]]] |= -128;
                    saveProgress();
                }

                lockInput();
                lightOn = true;
                Main.post(11, null);
        }

        // entering the full key sequence in unlockAllCheat unlocks every entry
        if (unlockAllCheat[unlockAllCheatPos] == key) {
            unlockAllCheatPos++;
            if (unlockAllCheatPos == unlockAllCheat.length) {
                for (int i = 0; i < levelFlags.length; ++i) {
                    levelFlags[i] |= -128;
                }

                unlockAllCheatPos = 0;
            }
        } else {
            unlockAllCheatPos = 0;
        }

    }

    private static void endRound(int level) {
        if (winRule == 1) {
            pushMessage(134, null, -1);
        } else if (winRule == 0) {
            pushMessage(73, null, -1);
        } else {
            finishRound();
        }

        pendingAction = 1;
        nextLevel = level;
        // bestSteps keeps the smallest stepCount seen for the level.
        if (bestSteps[currentLevel] > stepCount) {
            bestSteps[currentLevel] = stepCount;
        }

        if (winRule != 2 && AppController.soundEnabled) {
            musicId = 19;
            musicLoops = 1;
            Main.post(9, null);
        }

        // inExtraLevel is cleared before progress is stored.
        inExtraLevel = false;
        saveProgress();
    }

    private static void finishRound() {
        if (activeSide == 0) {
            // Side 0 starts an unlock countdown on the row after the cursor. updateLevelList
            // abandons it if that row is past the end.
            unlockRow[activeSide] = selectedRow[0] + 1;
            listState[activeSide] = 1;
            unlockTimer[activeSide] = 0;
        } else {
            listState[activeSide] = 0;
        }

        active[0] = false;
        active[1] = false;
        startBars(false);
    }

    // Reads the map header and tile layers; block tiles are moved out of the map into the marker
    // lists.
    private static int readMap(byte[] data, int offset) {
        mapWidth = data[offset++];
        mapHeight = data[offset++];
        tileset = data[offset++];
        backgroundMap = defaultBackgroundMap;
        offset++;
        levelStartCol[0] = data[offset++];
        levelStartRow[0] = data[offset++];
        levelStartCol[1] = data[offset++];
        levelStartRow[1] = data[offset++];
        cameraPosX = data[offset++] * CELL_SIZE << 8;
        cameraPosY = data[offset++] * CELL_SIZE << 8;
        if (data[offset++] == 1) {
            setProgramsEnabled(true);
        }
        if (data[offset++] == 1) {
            fadeIn = true;
            barHeight = hudHeight << 8;
        }
        if (data[offset++] == 1) {
            exitToMenu = true;
        }
        currentPlayer = data[offset++];
        active[currentPlayer] = true;
        winRule = data[offset++];
        attackMode = data[offset++];
        layerCount = data[offset++];
        overlayTiles = null;
        board = new byte[mapHeight][mapWidth];
        lightMap = new byte[mapHeight][mapWidth];
        overlayTiles = new byte[mapHeight][mapWidth];
        dirtyTiles = new byte[mapHeight][mapWidth];
        int markerTotal = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                board[row][col] = data[offset++];
                int type;
                // Map bytes below 8 have no tile type, and type = value - 8 indexes tileTypeFlags.
                // Tiles with a 0x28 flag bit are counted first so the marker arrays can be sized
                // exactly. This needs tileTypeFlags already read and covering every type used.
                if ((type = (board[row][col] & 0xff) - 8) >= 0 && (tileTypeFlags[type] & 0x28) != 0) {
                    markerTotal++;
                }
            }
        }
        if (layerCount > 1) {
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    overlayTiles[row][col] = data[offset++];
                }
            }
        } else {
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    overlayTiles[row][col] = 0;
                }
            }
        }
        markerCount = markerTotal;
        if (markerCount > 0) {
            markerX = new byte[markerTotal];
            markerY = new byte[markerTotal];
            markerTile = new byte[markerTotal];
            int index = 0;
            for (byte row = 0; row < mapHeight; row++) {
                for (byte col = 0; col < mapWidth; col++) {
                    int type;
                    if ((type = (board[row][col] & 0xff) - 8) >= 0 && (tileTypeFlags[type] & 0x28) != 0) {
                        markerX[index] = col;
                        markerY[index] = row;
                        markerTile[index] = (byte) type;
                        // The block tile moves from the map into the marker lists, and the
                        // map cell becomes 0.
                        board[row][col] = 0;
                        index++;
                    }
                }
            }
        }
        return offset;
    }

    private static int findMarker(int x, int y) {
        // Linear search over the markers. Returns -1 when no marker sits at that
        // cell.
        for (int i = 0; i < markerCount; i++) {
            if (markerX[i] == x && markerY[i] == y) {
                return i;
            }
        }
        return -1;
    }

    private static int readTileFlags(byte[] data, int offset) {
        int count = data[offset++] & 0xff;
        tileTypeCount = count;
        tileTypeFlags = new byte[count];
        for (int i = 0; i < count; i++) {
            tileTypeFlags[i] = data[offset++];
        }
        return offset;
    }

    public static final void resetGame() {
        mode = 0;
        nextMode = 4;
        active[0] = false;
        active[1] = false;
        canPassGates = 0;
        canPushBlocked = 0;
        canBreakWalls = 0;
        failureCount = 0;
        crittersCaught = 0;
        listState[0] = 0;
        listState[1] = 0;
        selectedRow[0] = 0;
        selectedRow[1] = 0;
        selectionY[0] = 0;
        selectionY[1] = 0;
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] = 0;
            // bestSteps is indexed by levelFlags' length, so it must be at least as long.
            bestSteps[i] = 100000;
        }
        levelFlags[rowLevels[0]] |= 0xffffff80;
        for (int i = 0; i < extraRowLevels.length; i++) {
            levelFlags[extraRowLevels[i]] |= 0xffffff80;
        }
        levelFlags[3] |= 0x40;
        levelFlags[6] |= 0x40;
        levelFlags[10] |= 0x40;
        levelFlags[4] |= 0x20;
        levelFlags[7] |= 0x20;
        levelFlags[11] |= 0x20;
        levelFlags[12] |= 0x20;
        armorCount = 0;
        crystalCount = 0;
        bowCount = 0;
        dropHintCount = 0;
        // The change log of an earlier game must not carry over.
        changeLogLength = 0;
        fadingIn = false;
        fadingOut = false;
        loadedLevel = -1;
        levelComplete = false;
        exitToMenu = false;
        playTime = 0;
        infiniteEnergy = false;
        shakeX = 0;
        shakeY = 0;
        messageCount = 0;
        messageShown = false;
        keypadShown = false;
    }

    public static final void resetLevel(int level) {
        halted = false;
        actionState = 0;
        stepCount = 0;
        if (difficulty == 0) {
            maxEnergy = 4;
        } else if (difficulty == 1) {
            maxEnergy = 4;
        } else {
            maxEnergy = 1;
        }
        for (int i = 0; i < 2; i++) {
            facing[i] = 2;
            stepping[i] = false;
            needsRelease[i] = false;
            isLocked[i] = false;
            isVisible[i] = true;
            deathKind[i] = normalDeathKind;
            energy[i] = maxEnergy;
            heldPiece[i] = -1;
            heldUnit[i] = -1;
            fireRequested[i] = false;
            drainTimer[i] = -2;
            hurtTimer[i] = -1;
            deathTimer[i] = -1;
        }
        fadeIn = false;
        cameraLock = 0;
        barHeight = 0;
        cameraMode = 0;
        cameraTarget = 3;
        cameraChasing = false;
        cameraFree = false;
        pendingAction = -1;
        unitSprite = 32;
        clearCritters();
        for (int i = 0; i < programActive.length; i++) {
            programActive[i] = false;
        }
        shakeX = 0;
        showTimer = true;
        showHud = true;
        fadingIn = false;
        fadingOut = false;
        exitToMenu = false;
        blackedOut = false;
        levelClock = 0;
        popupText = null;
        popupTimer = -1;
        mode = nextMode;
        messageId = -1;
        keypadShown = false;
    }

    public static final void loadLevel(int level) {
        currentLevel = level;
        redrawFlag = 3;
        firstFrame = true;
        if (tileTypeCount < 0) {
            Resources.load(51);
            byte[] data = (byte[]) Resources.get(51);
            readTileFlags(data, 0);
            Resources.unload(51);
        }
        int resource;
        if (level >= 0 && (resource = levelResources[level]) >= 0 && currentLevel != loadedLevel) {
            Resources.load(resource);
            byte[] data = (byte[]) Resources.get(resource);
            loadedLevel = currentLevel;
            freeLevel();
            loadPrograms(data, readItems(data, loadPieces(data, readMap(data, 0))));
            Resources.unload(resource);
            initLevel();
            // A restored checkpoint keeps player state, so players are not re-placed. Only
            // drainTimer is reset to -2, the same value resetLevel uses.
            boolean restored = loadCheckpoint();
            viewOffset[0] = cameraPosX >> 8;
            viewOffset[1] = cameraPosY >> 8;
            viewOffset[2] = viewOffset[0];
            viewOffset[3] = viewOffset[1];
            if (!restored) {
                initPlayers();
                placePlayer(levelStartCol[0], levelStartRow[0], 0);
                placePlayer(levelStartCol[1], levelStartRow[1], 1);
                initCamera();
            } else {
                fullRefresh = true;
                for (int i = 0; i < 2; i++) {
                    drainTimer[i] = -2;
                }
            }
        }
        if (currentLevel != 32 && currentLevel != 33 && tileset >= 0 && tilesetResources[tileset] >= 0) {
            Resources.load(tilesetResources[tileset]);
        }
    }

    private static void placePlayer(int x, int y, int player) {
        playerFixedX[player] = x * CELL_SIZE << 8;
        playerFixedY[player] = y * CELL_SIZE << 8;
        syncTilePosition(player);
        if (heldPiece[player] != -1) {
            // A carried piece follows the player in tile units: pieceData[1] holds the column and
            // pieceData[0] the row. Its pieceData[4] entry takes the player's direction only when
            // it is already nonzero.
            pieceData[1][heldPiece[player]] = (byte) x;
            pieceData[0][heldPiece[player]] = (byte) y;
            if (pieceData[4][heldPiece[player]] != 0) {
                pieceData[4][heldPiece[player]] = facing[player];
            }
        }
        redrawFlag = 1;
        fullRefresh = true;
    }

    private static void changeLevel(int level, byte next) {
        clearLevel();
        actionState = 0;
        // keepLevelState is cleared unless the change goes to or from level 32.
        if (level != 32 && currentLevel != 32) {
            AppController.keepLevelState = false;
        }
        currentLevel = level;
        mode = 0;
        nextMode = next;
        fadingIn = false;
        fadingOut = false;
        Main.post(26, null);
        Main.post(24, null);
    }

    // Level-header flag 1: programs may run on this level.
    private static void setProgramsEnabled(boolean on) {
        programsEnabled = on;
    }

    // Drops the arrays of the level read before, so the next one can be read without holding both.
    private static void freeLevel() {
        board = null;
        lightMap = null;
        overlayTiles = null;
        dirtyTiles = null;
        pieceData = null;
        programs = null;
        markerCount = 0;
        programsEnabled = false;
        // The program stack indexes the programs dropped here; a return restores it from "W".
        frameDepth = 0;
    }

    // Builds the per-level state derived from the data just read.
    private static void initLevel() {
        buildProgramIndexLists();
        // The recorded changes of this level are replayed onto the fresh data.
        replayChanges();
        // The map icons of plates, switches, sensors and items show from the start.
        updateProgramIcons();
        resetLayout();
    }

    // A fresh level: both players stand still until placed on their start cells.
    private static void initPlayers() {
        for (int i = 0; i < 2; i++) {
            stepping[i] = false;
            needsRelease[i] = false;
            fireRequested[i] = false;
            animTimer[i] = 0;
            drainTimer[i] = -2;
        }
    }

    // The camera follows the current player again, starting from the header position.
    private static void initCamera() {
        cameraFree = false;
        cameraChasing = false;
        cameraMode = 0;
        cameraTarget = 3;
        // The programs of the start cells run on the first turn.
        stepFinished = true;
    }

    // Drops what must not carry over into the next level: monsters and HUD flags. The program
    // stack stays until freeLevel: opcodes 8, 17 and 20 call this while their frame still runs.
    private static void clearLevel() {
        clearCritters();
        for (int i = 0; i < iconShown.length; i++) {
            iconShown[i] = false;
        }
    }

    // Makes sure the images of the current tileset are loaded before tiles are drawn.
    private static void prepareTiles() {
        if (tileset >= 0 && tilesetResources[tileset] >= 0) {
            Resources.load(tilesetResources[tileset]);
        }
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
        bufferImage = Image.createImage(width, height);
        if (bufferImage == null) {
            System.gc();
            bufferImage = Image.createImage(width, height);
        }
        if (bufferImage == null) {
            return;
        }
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        fullRedraw = true;
    }

    // The buffer wraps around, so it is drawn in four pieces around the scroll point.
    private static void drawBuffer(Graphics graphics, int scrollX, int scrollY, int x, int y) {
        if (bufferImage == null) {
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
            graphics.drawImage(bufferImage, -left + x, -top + y, 0);
            graphics.setClip(x, -top + y, -left, bufferHeight + top);
            graphics.drawImage(bufferImage, -bufferWidth - left + x, -top + y, 0);
            graphics.setClip(x, y, -left, -top);
            graphics.drawImage(bufferImage, -bufferWidth - left + x, -bufferHeight - top + y, 0);
            graphics.setClip(-left + x, y, bufferWidth + left, -top);
            graphics.drawImage(bufferImage, -left + x, -bufferHeight - top + y, 0);
        } else if (left <= 0 && bottom >= bufferHeight) {
            int overY = bottom - bufferHeight;
            graphics.setClip(-left + x, y, bufferWidth + left, bufferHeight - overY);
            graphics.drawImage(bufferImage, -left + x, -overY + y, 0);
            graphics.setClip(x, y, -left, bufferHeight - overY);
            graphics.drawImage(bufferImage, -bufferWidth - left + x, -overY + y, 0);
            graphics.setClip(x, bufferHeight - overY + y, -left, overY);
            graphics.drawImage(bufferImage, -bufferWidth - left + x, bufferHeight - overY + y, 0);
            graphics.setClip(-left + x, bufferHeight - overY + y, bufferWidth + left, overY);
            graphics.drawImage(bufferImage, -left + x, bufferHeight - overY + y, 0);
        } else if (right >= bufferWidth && top <= 0) {
            int overX = right - bufferWidth;
            graphics.setClip(x, -top + y, bufferWidth - overX, bufferHeight + top);
            graphics.drawImage(bufferImage, -overX + x, -top + y, 0);
            graphics.setClip(bufferWidth - overX + x, -top + y, overX, bufferHeight + top);
            graphics.drawImage(bufferImage, bufferWidth - overX + x, -top + y, 0);
            graphics.setClip(bufferWidth - overX + x, y, overX, -top);
            graphics.drawImage(bufferImage, bufferWidth - overX + x, -bufferHeight - top + y, 0);
            graphics.setClip(x, y, bufferWidth - overX, -top);
            graphics.drawImage(bufferImage, -overX + x, -bufferHeight - top + y, 0);
        } else {
            int overX = right - bufferWidth;
            int overY = bottom - bufferHeight;
            graphics.setClip(x, y, bufferWidth - overX, bufferHeight - overY);
            graphics.drawImage(bufferImage, -overX + x, -overY + y, 0);
            graphics.setClip(bufferWidth - overX + x, y, overX, bufferHeight - overY);
            graphics.drawImage(bufferImage, bufferWidth - overX + x, -overY + y, 0);
            graphics.setClip(bufferWidth - overX + x, bufferHeight - overY + y, overX, overY);
            graphics.drawImage(bufferImage, bufferWidth - overX + x, bufferHeight - overY + y, 0);
            graphics.setClip(x, bufferHeight - overY + y, bufferWidth - overX, overY);
            graphics.drawImage(bufferImage, -overX + x, bufferHeight - overY + y, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void redrawBuffer() {
        if (bufferImage == null) {
            return;
        }
        fullRedraw = true;
        switch (mode) {
            case 1:
                drawTiles(viewOffset[0] - (Screen.defaultWidth >> 1), viewOffset[1] - (viewHeight >> 1), viewOffset[0] + (Screen.defaultWidth >> 1) - 1, viewOffset[1] + (viewHeight >> 1) - 1);
                return;
            case 4:
                drawBackdrop();
                break;
            default:
                break;
        }
    }

    // Draws only the strips that became visible when the view moved.
    private static void scrollBuffer(int oldX, int oldY, int newX, int newY) {
        fullRedraw = true;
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
        if (bufferImage == null) {
            return;
        }
        drawingTiles = true;
        prepareTiles();
        Graphics g = bufferGraphics;
        int firstCol = left / CELL_SIZE;
        int firstRow = top / CELL_SIZE;
        int lastCol = right / CELL_SIZE;
        int lastRow = bottom / CELL_SIZE;
        for (int row = firstRow; row <= lastRow; row++) {
            int clipTop;
            if ((clipTop = top - row * CELL_SIZE) < 0) {
                clipTop = 0;
            }
            int clipBottom;
            if ((clipBottom = bottom - row * CELL_SIZE + 1) > CELL_SIZE) {
                clipBottom = CELL_SIZE;
            }
            int clipH = clipBottom - clipTop;
            int tileY = (row * CELL_SIZE + bufferHeight) % bufferHeight;
            int clipY = clipTop + tileY;
            for (int col = firstCol; col <= lastCol; col++) {
                int mapTile;
                if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
                    if (!fullRedraw && dirtyTiles[row][col] == 0) {
                        continue;
                    }
                    mapTile = (board[row][col] & 0xff) - 8;
                } else {
                    mapTile = -8;
                }
                for (int layer = 0; layer < 3; layer++) {
                    int tile;
                    if (layer == 0) {
                        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
                            tile = backgroundMap[lightMap[row][col]];
                        } else {
                            tile = backgroundMap[0];
                            layer = 3;
                        }
                    } else if (layer == 1) {
                        tile = mapTile;
                    } else {
                        int index;
                        // Marker tiles were zeroed out of board by readMap, so layer 1 draws
                        // nothing there (mapTile is -8). They are drawn here instead, over the
                        // foreground slot.
                        for (index = 0; index < markerCount && (markerX[index] != col || markerY[index] != row); index++) {}
                        if (index < markerCount) {
                            tile = markerTile[index];
                        } else {
                            tile = (overlayTiles[row][col] & 0xff) - 1;
                        }
                    }
                    if (tile >= 0) {
                        int clipLeft;
                        if ((clipLeft = left - col * CELL_SIZE) < 0) {
                            clipLeft = 0;
                        }
                        int clipRight;
                        if ((clipRight = right - col * CELL_SIZE + 1) > CELL_SIZE) {
                            clipRight = CELL_SIZE;
                        }
                        int clipW = clipRight - clipLeft;
                        int tileX = (col * CELL_SIZE + bufferWidth) % bufferWidth;
                        int clipX = clipLeft + tileX;
                        g.setClip(clipX, clipY, clipW, clipH);
                        Resources.drawTile(tileX, tileY, tile, g);
                        int wraps = 0;
                        if (clipX + clipW >= bufferWidth) {
                            if (clipX < bufferWidth) {
                                g.setClip(0, clipY, clipX + clipW - bufferWidth, clipH);
                            } else {
                                g.setClip(clipX - bufferWidth, clipY, clipW, clipH);
                            }
                            Resources.drawTile(tileX - bufferWidth, tileY, tile, g);
                            wraps++;
                        }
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
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return lightMap[y][x];
        }
        return 0;
    }

    private static final int getTile(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return board[y][x] & 0xff;
        }
        return 0;
    }

    private static int readItems(byte[] data, int offset) {
        unitCount = data[offset++];
        unitState = new byte[unitCount];
        unitDir = new byte[unitCount];
        unitStartCol = new byte[unitCount];
        unitStartRow = new byte[unitCount];
        unitX = new int[unitCount];
        unitY = new int[unitCount];
        entryRanges = new int[unitCount];
        entryPrices = new int[unitCount];
        unitTimer = new int[unitCount];
        for (int i = 0; i < unitCount; i++) {
            byte x = data[offset++];
            byte y = data[offset++];
            unitStartCol[i] = x;
            unitStartRow[i] = y;
            unitX[i] = x * CELL_SIZE << 8;
            unitY[i] = y * CELL_SIZE << 8;
            unitState[i] = 0;
        }
        return offset;
    }

    private static void drawItems(Graphics graphics) {
        for (int i = 0; i < unitCount; i++) {
            if (unitState[i] == 0 || unitState[i] == 3) {
                drawItem(graphics, i, false);
            }
        }
    }

    // Walks a line from (sourceRow, sourceCol) towards (targetRow, targetCol), in half cells and
    // 8.8 fixed point, and adds falloff into the influence grid.
    private static void accumulateInfluence(int targetRow, int targetCol, int sourceRow, int sourceCol, int side, int power, int kind, byte[][] influence) {
        int colDist;
        if((colDist = targetCol - sourceCol) < 0) {
            colDist = -colDist;
        }

        int rowDist;
        if((rowDist = targetRow - sourceRow) < 0) {
            rowDist = -rowDist;
        }

        int factor = 0;
        if(kind == 0 || kind == 4) {
            factor = 2;
        }

        int colSign = 0;
        int rowSign = 0;
        if(targetCol - sourceCol > 0) {
            colSign = 1;
        } else if(targetCol - sourceCol < 0) {
            colSign = -1;
        }

        if(targetRow - sourceRow > 0) {
            rowSign = 1;
        } else if(targetRow - sourceRow < 0) {
            rowSign = -1;
        }

        int step = 0;
        if(side != 0) {
            if(side == 1) {
                if(colSign == -1 || factor * rowDist > colDist) {
                    return;
                }
            } else if(side == 2) {
                if(rowSign == -1 || factor * colDist > rowDist) {
                    return;
                }
            } else if(side == 3) {
                if(colSign == 1 || factor * rowDist > colDist) {
                    return;
                }
            } else if(rowSign == 1 || factor * colDist > rowDist) {
                return;
            }

            step = 2;
        }

        int steps = rowDist;
        if(colDist > rowDist) {
            steps = colDist;
        }

        // The longer axis advances one whole cell (256) per step and the shorter one by the ratio.
        // For 3 rows and 6 columns the row step is 3 * 256 / 6 = 128, half a cell.
        int colStep = colSign << 8;
        int rowStep = rowSign << 8;
        if(colDist > rowDist) {
            rowStep = (rowDist << 8) / colDist * rowSign;
        } else if(colDist < rowDist) {
            colStep = (colDist << 8) / rowDist * colSign;
        }

        int colFixed = (sourceCol << 8) + step * colStep;
        int rowFixed = (sourceRow << 8) + step * rowStep;
        int carry = 0;

        while(step < steps) {
            int colPos = colFixed >> 8;
            int rowPos = rowFixed >> 8;

            int colOffset;
            if((colOffset = colPos - sourceCol) < 0) {
                colOffset = -colOffset;
            }

            int rowOffset;
            if((rowOffset = rowPos - sourceRow) < 0) {
                rowOffset = -rowOffset;
            }

            int dist;
            if(colDist > rowDist) {
                dist = colOffset + rowOffset * 40 / 100;
            } else {
                dist = rowOffset + colOffset * 40 / 100;
            }

            int strength;
            if((strength = power - dist) <= 0) {
                return;
            }

            int delta = strength - carry;
            carry >>= 1;
            if(delta > 0) {
                int cellCol = colPos >> 1;
                int cellRow = rowPos >> 1;

                for(int layer = 0; layer < 2; ++layer) {
                    int tile;
                    if(layer == 0) {
                        if(cellCol < 0 || cellRow < 0 || cellCol >= mapWidth || cellRow >= mapHeight) {
                            return;
                        }

                        tile = (board[cellRow][cellCol] & 255) - 8;
                    } else {
                        int marker;
                        for(marker = 0; marker < markerCount && (markerX[marker] != cellCol || markerY[marker] != cellRow); ++marker) {
                            ;
                        }

                        if(marker == markerCount) {
                            continue;
                        }

                        tile = markerTile[marker] & 255;
                    }

                    if(tile >= 0) {
                        if((tileTypeFlags[tile] & 2) != 0) {
                            int half = (power >> 1) - 1;
                            int ox = -(sourceCol >> 1) + half;
                            int oy = -(sourceRow >> 1) + half;

                            for(++influence[cellRow + oy][cellCol + ox]; step < steps; rowFixed += rowStep) {
                                ++influence[(rowFixed >> 9) + oy][(colFixed >> 9) + ox];
                                ++step;
                                colFixed += colStep;
                            }

                            return;
                        }

                        if((tileTypeFlags[tile] & 4) != 0) {
                            carry = 3;
                        }
                    }
                }

                int cx = cellCol - (sourceCol >> 1) + (power >> 1) - 1;
                int cy = cellRow - (sourceRow >> 1) + (power >> 1) - 1;
                if(delta > 7) {
                    delta = 7;
                }

                brightness[cy][cx] += delta;
                ++influence[cy][cx];
            }

            ++step;
            colFixed += colStep;
            rowFixed += rowStep;
        }

    }

    private static void setClipForRow(byte col, byte row, Graphics graphics) {
        if(getTile(col, row + 1) >= 8) {
            int offset = Resources.getFrameValue(getTile(col, row + 1) - 8, 5);
            int clipBottom;
            if((clipBottom = (row + 1) * CELL_SIZE - viewOffset[1] + (viewHeight >> 1) - offset) > viewHeight) {
                graphics.setClip(0, 0, defaultWidth, viewHeight);
            } else {
                graphics.setClip(0, 0, defaultWidth, clipBottom);
            }
        } else {
            graphics.setClip(0, 0, defaultWidth, viewHeight);
        }
    }

    /**
     * Fire action for the current player. It throws a held unit, or picks up an idle one on the
     * player's cell, or else drops the carried piece or picks one up.
     */
    public static final void handleFire() {
        if(stepping[currentPlayer]) {
            return;
        }
        byte slot;
        if ((slot = heldUnit[currentPlayer]) >= 0) {
            unitState[slot] = 2;
            unitDir[slot] = facing[currentPlayer];
            unitStartCol[slot] = playerCol[currentPlayer];
            unitStartRow[slot] = playerRow[currentPlayer];
            unitX[slot] = (unitStartCol[slot] * CELL_SIZE) << 8;
            unitY[slot] = (unitStartRow[slot] * CELL_SIZE) << 8;
            entryRanges[slot] = 0;
            entryPrices[slot] = 0;
            unitTimer[slot] = 0;
            heldUnit[currentPlayer] = -1;
            redrawFlag = 1;
            return;
        }
        byte col = playerCol[currentPlayer];
        byte row = playerRow[currentPlayer];
        int unit = 0;

        while(true) {
            if (unit < unitCount) {
                // Units that are not idle, or are held by either player, are skipped, so one unit
                // cannot be held twice.
                if (unitState[unit] != 0 || unit == heldUnit[0] || unit == heldUnit[1]) {
                    ++unit;
                    continue;
                } else {
                    int ux = unitX[unit] / CELL_SIZE >> 8;
                    int uy = unitY[unit] / CELL_SIZE >> 8;
                    if (ux != col || uy != row) {
                        ++unit;
                        continue;
                    } else {
                        unitState[unit] = 1;
                        heldUnit[currentPlayer] = (byte) unit;
                        redrawFlag = 1;
                        return;
                    }
                }
            } else {
                if (heldPiece[currentPlayer] >= 0) {
                    // The carried piece is dropped only on a cell that no plate or sensor targets.
                    // Otherwise message 71 is shown, at most three times.
                    if (findTargetIcon(-1, col, row) < 0) {
                        heldPiece[currentPlayer] = -1;
                        redrawFlag = 1;
                    } else if (dropHintCount < 3) {
                        pushMessage(71, null, -1);
                        ++dropHintCount;
                    }
                } else {
                    selectPiece(playerCol[currentPlayer], playerRow[currentPlayer], heldPiece[currentPlayer]);
                }

                return;
            }
        }
    }

    private static void drawStatusBars(Graphics graphics) {
        if(hasShield || redrawFlag > 0 || iconsSliding || drainBlinks > 0) {
            if(redrawFlag > 0) {
                --redrawFlag;
            }

            // Nothing is drawn while fading in and barHeight >> 8 equals 20.
            if(!fadeIn || barHeight >> 8 != 20) {
                iconsDirty = true;
                barsDirty = true;
                int player = currentPlayer;
                int other = currentPlayer == 0?1:0;
                graphics.setColor(0);
                graphics.fillRect(0, viewHeight, defaultWidth, hudHeight);
                iconRowY = defaultHeight - hudHeight + hudHeight / 2;
                topPipRowY = defaultHeight - hudHeight + hudHeight / 2 - 1 - 7;
                bottomPipRowY = defaultHeight - hudHeight + hudHeight / 2 + 1;
                currentIconY = defaultHeight - hudHeight + 2 + 8;
                otherIconY = defaultHeight - 2 - 8 - 1;
                iconMiddle = anchorX - 2 - 8;
                iconLeft = anchorX - 4 - 25;
                pipRowX = defaultWidth - textMargin - 5 - 3 * maxEnergy;
                currentIconX = defaultWidth - textMargin + 3 + 8;
                otherIconX = currentIconX + 11;
                int colorP = 16711680;
                int colorO = 65280;
                if(player == 0) {
                    colorP = 65280;
                    colorO = 16711680;
                }

                // On odd drainBlinks one extra pip lights for the side matching drainedPlayer, so
                // that bar blinks.
                int flashP = (drainBlinks & 1) == 1 && drainedPlayer == currentPlayer?1:0;
                int flashO = (drainBlinks & 1) == 1 && drainedPlayer != currentPlayer?1:0;
                graphics.setColor(1118481);
                graphics.fillRect(pipRowX - 1, topPipRowY - 1, maxEnergy * 4 + 1, 9);
                graphics.fillRect(pipRowX - 1, bottomPipRowY - 1, maxEnergy * 4 + 1, 9);

                // Pips are 3 px wide on a 4 px pitch, and the backing strip is maxEnergy * 4 + 1
                // wide.
                for (int i = 0; i < maxEnergy; ++i) {
                    if (energy[player] + flashP > i) {
                        graphics.setColor(colorP);
                    } else {
                        graphics.setColor(5592405);
                    }

                    graphics.fillRect(pipRowX + i * 4, topPipRowY, 3, 7);
                    if (energy[other] + flashO > i) {
                        graphics.setColor(colorO);
                    } else {
                        graphics.setColor(5592405);
                    }

                    graphics.fillRect(pipRowX + i * 4, bottomPipRowY, 3, 7);
                }

                drawBottomBar(graphics);
            }
        }
    }

    private static void drawBottomBar(Graphics graphics) {
        int y = defaultHeight - 2 - Resources.getFrameValue(143, 3);
        int x = defaultWidth - Resources.getFrameValue(143, 2) - 2;
        if(currentLevel != 13) {
            Resources.drawSprite(x, y, 143, graphics);
        }

    }

    private static void drawSlideIcons(Graphics graphics) {
        if(iconsSliding || drainBlinks != 0 || barsDirty) {
            barsDirty = false;
            if((drainBlinks & 1) != 1 || drainedPlayer == currentPlayer) {
                drawPanel(otherIconX + otherIconSlideX - 8, otherIconY + otherIconSlideY - 8, 17, 17, graphics);
                Resources.drawSprite(otherIconX + otherIconSlideX, otherIconY + otherIconSlideY, currentPlayer == 1?94:110, graphics);
            }

            if((drainBlinks & 1) != 1 || drainedPlayer != currentPlayer) {
                drawPanel(currentIconX + currentIconSlideX - 8, currentIconY + currentIconSlideY - 8, 17, 17, graphics);
                Resources.drawSprite(currentIconX + currentIconSlideX, currentIconY + currentIconSlideY, currentPlayer == 0?94:110, graphics);
            }

            drawBottomBar(graphics);
        }
    }

    private static void drawCursorIcons(Graphics graphics) {
        if(iconsDirty) {
            iconsDirty = false;
            drawPanel(iconLeft - 8, iconRowY - 8, 17, 17, graphics);
            drawPanel(iconMiddle - 8, iconRowY - 8, 17, 17, graphics);
            int piece = -1;
            if(heldPiece[currentPlayer] >= 0) {
                piece = heldPiece[currentPlayer];
                graphics.setColor(14129448);
                graphics.drawRect(iconLeft - 8 + 1, iconRowY - 8 + 1, 14, 14);
            } else {
                for(int i = 0; i < pieceCount; ++i) {
                    if(pieceData[0][i] == playerRow[currentPlayer] && pieceData[1][i] == playerCol[currentPlayer] && pieceData[6][i] != 2 && pieceData[6][i] != 1) {
                        piece = i;
                    }
                }
            }

            if(piece >= 0) {
                int iconA = -1;
                int iconB = -1;
                switch(pieceData[6][piece]) {
                case 0:
                    iconA = 88;
                    break;
                case 3:
                    iconA = 87;
                    if(pieceData[5][piece] == 1) {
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
                    Resources.drawSprite(iconLeft, iconRowY, iconA, graphics);
                }

                if(iconB >= 0) {
                    Resources.drawSprite(iconLeft, iconRowY, iconB, graphics);
                }
            }

            if(heldUnit[currentPlayer] >= 0) {
                drawSpriteCentered(iconMiddle, iconRowY, unitSprite == 32?34:unitSprite, graphics);
                graphics.setColor(14129448);
                graphics.drawRect(iconMiddle - 8 + 1, iconRowY - 8 + 1, 14, 14);
            } else {
                for(int u = 0; u < unitCount; ++u) {
                    if(unitY[u] / CELL_SIZE >> 8 == playerRow[currentPlayer] && unitX[u] / CELL_SIZE >> 8 == playerCol[currentPlayer] && unitState[u] == 0) {
                        drawSpriteCentered(iconMiddle, iconRowY, unitSprite == 32?34:unitSprite, graphics);
                        break;
                    }
                }
            }
        }

    }

    private static void resetLayout() {
        hudHeight = 20;
        viewHeight = defaultHeight - hudHeight;
        if((viewHeight & 1) != 0) {
            --viewHeight;
        }

        anchorX = defaultAnchorX;
        drainedPlayer = 0;
        drainBlinkTimer = 0;
        drainBlinks = 0;
    }

    private static void updateSlide(int elapsed) {
        if(drainBlinks != 0) {
            drainBlinkTimer += elapsed;
            if(drainBlinkTimer >= 500) {
                drainBlinkTimer -= 500;
                --drainBlinks;
                if(drainBlinks <= 0) {
                    drainBlinks = 0;
                }
            }

            redrawFlag = 1;
        }

        if(iconsSliding) {
            redrawFlag = 1;
            animElapsed += elapsed;
            if(animElapsed >= 500) {
                currentIconSlideX = 0;
                currentIconSlideY = 0;
                otherIconSlideX = 0;
                otherIconSlideY = 0;
                iconsSliding = false;
                animElapsed = 0;
            } else {
                int dx = currentIconX - otherIconX;
                int dy = currentIconY - otherIconY;
                currentIconSlideX = -dx * (500 - animElapsed) / 500;
                currentIconSlideY = -dy * (500 - animElapsed) / 500;
                otherIconSlideX = dx * (500 - animElapsed) / 500;
                otherIconSlideY = dy * (500 - animElapsed) / 500;
            }
        }

    }

    private static void startSlide() {
        iconsSliding = true;
    }

    private static void drawPanel(int x, int y, int w, int h, Graphics graphics) {
        graphics.setColor(5592405);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(1118481);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    // 48-bit linear congruential generator
    public static final int nextRandom() {
        randomSeed = (randomSeed * 25214903917L + 11L & 281474976710655L);
        return (int)(randomSeed >>> 16);
    }

    private static void addEffect(byte type, int ex, int ey, byte param) {
        if(isOnScreen(ex - viewOffset[0] + (defaultWidth >> 1), ey - viewOffset[1] + (viewHeight >> 1))) {
            int index;
            if((index = effectCount) != effectTypes.length) {
                effectTypes[index] = type;
                effectDepths[index] = ey;
                effectParams[index] = param;
                effectOrder[index] = (byte)index;
                ++effectCount;
            }
        }
    }

    private static void drawEffects(Graphics graphics) {
        for(int i = 0; i < effectCount; ++i) {
            byte order = effectOrder[i];
            byte param = effectParams[order];
            switch(effectTypes[order]) {
            case 0:
                drawPlayer(graphics, param);
                break;
            case 1:
                drawCritter(graphics, param);
                break;
            case 2:
                drawItem(graphics, param, true);
                break;
            default:
                break;
            }

            graphics.setClip(0, 0, defaultWidth, viewHeight);
        }

    }

    private static void collectEffects() {
        effectCount = 0;
        // The list is rebuilt each call: the two players, then the active critters among the 8,
        // then the flying units.
        addEffect((byte)0, playerFixedX[0] >> 8, playerFixedY[0] >> 8, (byte)0);
        addEffect((byte)0, playerFixedX[1] >> 8, playerFixedY[1] >> 8, (byte)1);

        int i;
        for(i = 0; i < 8; ++i) {
            if(critterState[i] != 0) {
                addEffect((byte)1, critterX[i] >> 8, critterY[i] >> 8, (byte)i);
            }
        }

        for(i = 0; i < unitCount; ++i) {
            if(unitState[i] == 2) {
                addEffect((byte)2, unitX[i] >> 8, unitY[i] >> 8, (byte)i);
            }
        }

    }

    private static void updateTransitions(int delta) {
        if(messageCount <= 0 && exitToMenu) {
            // Clearing exitToMenu makes event 13 happen only once.
            exitToMenu = false;
            AppController.keepLevelState = false;
            Main.post(13, null);
        }

        if(frozen) {
            updateBars(delta);
        }

    }

    private static void drawEdgeBars(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, defaultWidth, defaultHeight);

        int size;
        int pos;
        int i;
        for(i = 0; i < 8; ++i) {
            size = rowBarLengths[i] < 0?0:rowBarLengths[i] / 1000;
            pos = i % 2 == 0?0:defaultWidth - size;
            graphics.fillRect(pos, i * barRowHeight, size, barRowHeight);
            graphics.fillRect(pos, defaultHeight - (i + 1) * barRowHeight, size, barRowHeight);
        }

        for(i = 0; i < 8; ++i) {
            size = columnBarLengths[i] < 0?0:columnBarLengths[i] / 1000;
            pos = i % 2 == 0?0:defaultHeight - size;
            graphics.fillRect(i * barColumnWidth, pos, barColumnWidth, size);
            graphics.fillRect(defaultWidth - (i + 1) * barColumnWidth, pos, barColumnWidth, size);
        }

    }

    private static void updateBars(int step) {
        if(revealing) {
            redrawFlag = 1;
        }

        for(int i = 0; i < 8; ++i) {
            if(revealing) {
                // Bars are kept in thousandths of a pixel. Each unit of step moves a bar
                // barColumnWidth / 100 pixels, so step 50 with barColumnWidth 30 adds 15000, i.e.
                // 15 px.
                rowBarLengths[i] -= step * 1000 * barColumnWidth / 100;
                columnBarLengths[i] -= step * 1000 * barRowHeight / 100;
            } else {
                rowBarLengths[i] += step * 1000 * barColumnWidth / 100;
                columnBarLengths[i] += step * 1000 * barRowHeight / 100;
            }
        }

        if((rowBarLengths[7] >= halfWidth * 2 * 1000 && !revealing || rowBarLengths[0] < 0 && revealing)) {
            programsFrozen = false;
            if(currentLevel != 30) {
                active[currentPlayer] = true;
            }

            if(!revealing) {
                blackedOut = true;
            }

            frozen = false;
            // Play resumes only while both players have energy left. Otherwise progress is saved
            // and event 12 follows.
            if(energy[0] > 0 && energy[1] > 0) {
                if(nextLevel >= 0) {
                    loadedLevel = -1;
                    attackMode = 0;
                    changeLevel(nextLevel, (byte)4);
                }
            } else {
                ++failureCount;
                saveProgress();
                AppController.keepLevelState = false;
                Main.post(12, null);
            }
        }

    }

    private static void startBars(boolean opening) {
        for(int i = 0; i < iconShown.length; ++i) {
            iconShown[i] = false;
        }

        revealing = opening;
        frozen = true;
        active[currentPlayer] = false;
        actionState = 0;
        programsFrozen = true;
        int i;
        if(revealing) {
            blackedOut = false;

            for(i = 0; i < 8; ++i) {
                rowBarLengths[i] = (2 * halfWidth + halfWidth / (i + 1)) * 1000;
                columnBarLengths[i] = (2 * halfHeight + halfHeight / (i + 1)) * 1000;
            }
        } else {
            for(i = 1; i < 8; ++i) {
                rowBarLengths[i] = -halfWidth / (9 - i) * 1000;
                columnBarLengths[i] = -halfHeight / (9 - i) * 1000;
            }
        }

    }

    /**
     * tileType -1 skips the checkedTileTypes check, and an unknown tileType gives -1. Plates are
     * checked before sensors, so a plate wins on a shared target cell.
     */
    private static int findTargetIcon(int tileType, int x, int y) {
        int idx;
        if(tileType >= 0) {
            for(idx = 0; idx < checkedTileTypes.length && tileType != checkedTileTypes[idx]; ++idx) {
                ;
            }

            if(idx == checkedTileTypes.length) {
                return -1;
            }
        }

        int program;
        for(idx = 0; idx < plateCount; ++idx) {
            program = plateIndices[idx] & 255;
            if(x == programs[program][8] && y == programs[program][9]) {
                return 7;
            }
        }

        for(idx = 0; idx < sensorCount; ++idx) {
            program = sensorIndices[idx] & 255;
            if(x == programs[program][8] && y == programs[program][9]) {
                return 24;
            }
        }

        return -1;
    }

    private static void updateProgramIcons() {
        for(int i = 0; i < objectCount; ++i) {
            int program = objectIndices[i] & 255;
            if((programs[program][4] & 2) != 0) {
                byte kind = programs[program][7];
                short value = -1;
                switch(kind) {
                case 10:
                    value = 7;
                    break;
                case 12:
                    if(programActive[program]) {
                        value = 10;
                    } else {
                        value = 9;
                    }
                    break;
                case 19:
                    if(programActive[program]) {
                        value = 23;
                    } else {
                        value = 24;
                    }
                    break;
                case 29:
                    // For kind 29, byte 8 (the item kind) indexes itemKindIcons when it is not
                    // negative.
                    value = programs[program][8];
                    if(value >= 0) {
                        value = itemKindIcons[value];
                    }
                }

                // Values are stored plus one, so -1 (no value) becomes 0. Only enabled programs
                // (mask 2 of byte 4) are written.
                overlayTiles[programs[program][1]][programs[program][0]] = (byte)(value + 1);
            }
        }

    }

    // Records a change for the given level, replacing or cancelling an earlier matching entry.
    private static void recordChange(byte kind, int target, byte level, byte arg1, byte arg2) {
        byte[] buf = changeLog;
        int end = changeLogLength;
        byte type;
        for (int i = 0; i < end; i += 1 + opSizes[type]) {
            byte header = buf[i + 0];
            type = (byte) (header >>> 5 & 7);
            byte entryLevel = (byte) (header & 0x1F);
            if (entryLevel == level) {
                if ((buf[i + 1] & 0xFF) == target
                        && (type == 0 && kind == 1 || type == 1 && kind == 0)) {
                    int j = i + 2;
                    while (j < end)
                        buf[i++] = buf[j++];
                    changeLogLength -= 2;
                    return;
                } else if ((buf[i + 1] & 0xFF) == target && kind == type
                        && kind == 3) {
                    buf[i + 2] = arg1;
                    return;
                } else if (kind == type && kind == 2
                        && buf[i + 2] == arg1 && buf[i + 3] == arg2) {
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
        // No match was found, so the entry is appended; the changeLog needs room for up to four
        // more bytes at changeLogLength.
        buf[end++] = (byte) (kind << 5 | level);
        buf[end++] = (byte) target;
        if (kind == 2) {
            buf[end++] = arg1;
            buf[end++] = arg2;
        } else if (kind == 3)
            buf[end++] = arg1;
        changeLogLength = end;
    }

    // Replays the recorded changes that belong to the current level.
    private static void replayChanges() {
        int pos = 0;
        while (pos < changeLogLength) {
            byte header = changeLog[pos++];
            byte type = (byte) (header >>> 5 & 7);
            byte level = (byte) (header & 0x1F);
            if (level != currentLevel) {
                pos += opSizes[type];
                continue;
            }
            int target = changeLog[pos++] & 0xFF;
            switch (type) {
            case 0:
                programs[target][4] |= 2;
                break;
            case 1:
                programs[target][4] &= ~2;
                break;
            case 2:
                byte col = changeLog[pos++];
                byte row = changeLog[pos++];
                GameScreen.board[row][col] = (byte) target;
                break;
            case 3:
                setPieceSize(target, changeLog[pos++]);
                break;
            default:
                break;
            }
        }
    }

    private static void pushFrame(int program, byte flags) {
        int depth = frameDepth;
        if (frameProgram.length == depth)
            return;

        frameProgram[depth] = (byte) program;
        frameStep[depth] = 0;
        framePos[depth] = 7;
        frameFlags[depth] = flags;
        frameDepth++;
    }

    private static void runProgramStep() {
        chainFlag = false;
        if (frameDepth == 0)
            return;
        short pos = framePos[frameDepth - 1];
        int idx = frameProgram[frameDepth - 1] & 0xFF;
        byte step = frameStep[frameDepth - 1];
        while (step >= programs[idx][6]) {
            if (step == programs[idx][6]) {
                byte flags;
                if (((flags = programs[idx][4]) & 1) == 0
                        || (flags & ~0x7F) != 0)
                    programs[idx][4] &= ~2;

                if ((flags & ~0x7F) != 0)
                    recordChange((byte) 1, idx, (byte) currentLevel, (byte) 0, (byte) 0);
            }

            frameDepth--;

            if (frameDepth == 0)
                return;

            pos = framePos[frameDepth - 1];
            idx = frameProgram[frameDepth - 1] & 0xFF;
            step = frameStep[frameDepth - 1];
        }

        short next = executeOp(idx, pos);
        if (frameDepth > 0)
            framePos[frameDepth - 1] = next;
    }

    // Runs one script instruction and returns the offset of the next one.
    private static short executeOp(int idx, short pos) {
        byte[] ops = programs[idx];
        byte opcode;
        switch (opcode = ops[pos++]) {
        case 0:
        case 10:
        case 16:
        case 19:
        case 26:
            // These opcodes only skip their operands; their lengths come from operandLengths and
            // must agree with getOperandLength.
            pos += operandLengths[opcode];
            break;
        case 1:
            int msgId = programs[idx][pos++] & 0xFF;
            int iconId = (programs[idx][pos++] & 0xFF) << 8
                    | programs[idx][pos++] & 0xFF;
            if (iconId == 65535)
                iconId = -1;
            pushMessage(msgId, null, iconId);
            if (pos < programs[idx].length
                    && programs[idx][pos] == 1)
                chainFlag = true;
            break;
        case 2:
            byte slot = frameFlags[frameDepth - 1];
            energy[slot] = maxEnergy;
            redrawFlag = 1;
            break;
        case 3:
            byte targetLevel = (byte) (programs[idx][pos++] + 3);
            programs[idx][4] &= ~2;
            leavePending = true;
            exitLevel = targetLevel;
            break;
        case 4:
            byte flag = programs[idx][pos++];
            byte index = programs[idx][pos++];
            if (flag == 0) {
                active[index] = false;
            } else {
                active[index] = true;
            }
            actionState = 0;
            break;
        case 5:
            byte kind = programs[idx][pos++];
            byte steps = programs[idx][pos++];
            byte player = programs[idx][pos++];
            actionState = 0;
            if (kind == 5 && steps == 1) {
                switchPlayerRequested = true;
            } else {
                scriptDir[player] = kind;
                scriptSteps[player] = steps;
                if (kind < 5 && steps <= 0) {
                    facing[player] = kind;

                    if (heldPiece[player] >= 0
                            && (pieceData[6][heldPiece[player]] == 0
                                    || pieceData[6][heldPiece[player]] == 4)) {
                        pieceData[7][heldPiece[player]] = 1;
                        dirty = true;
                        pieceData[4][heldPiece[player]] = kind;
                    }
                } else if (kind == 5) {
                    if (steps == 0) {
                        fireRequested[player] = true;
                    }
                    redrawFlag = 1;
                } else {
                    isLocked[player] = true;
                }
            }
            break;
        case 6:
            byte col = programs[idx][pos++];
            byte row = programs[idx][pos++];
            byte flags = programs[idx][pos++];
            byte val = programs[idx][pos++];
            if ((flags & 0x80) != 0) {
                // Masking to the level also clears bit 6, so a recorded change always targets
                // board, which is how replayChanges replays it. The level must still be below 32 to
                // fit the header.
                flags &= 0x3F;
                recordChange((byte) 2, val, flags, col, row);
            }
            if ((flags & 0x40) == 0)
                board[row][col] = val;
            else
                overlayTiles[row][col] = val;
            markCellChanged(col, row);
            break;
        case 7:
            frameDepth = 0;
            return 0;
        case 8:
            stageScriptIndex = programs[idx][pos++];
            stageReturnLevel = currentLevel;
            stagePage = 0;
            pendingMenuId = -1;
            changeLevel(32, (byte) 3);
            break;
        case 9:
            byte originX = programs[idx][pos++];
            byte originY = programs[idx][pos++];
            byte dir = programs[idx][pos++];
            byte speed = programs[idx][pos++];
            spawnCritter(originX, originY, dir, speed);
            break;
        case 11:
            byte piece = programs[idx][pos++];
            byte flaggedCode = (byte) ((programs[idx][pos++] & 0x80) | currentLevel);
            byte size = programs[idx][pos++];
            if ((flaggedCode & 0x80) != 0)
                recordChange((byte) 3, piece, (byte) (flaggedCode & 0x7F), size,
                        (byte) 0);
            setPieceSize(piece, size);
            break;
        case 12:
            byte swapPiece = programs[idx][pos++];
            byte newSize = programs[idx][pos];
            programs[idx][pos] = pieceData[2][swapPiece];
            setPieceSize(swapPiece, newSize);
            markCellChanged(programs[idx][0],
                    programs[idx][1]);
            if (newSize > 0)
                programActive[idx] = true;
            else
                programActive[idx] = false;
            pos = (short) (pos + 2);
            break;
        case 13:
            int enableTarget = programs[idx][pos++] & 0xFF;
            byte enableCode = (byte) ((programs[idx][pos++] & 0x80) | currentLevel);
            if ((enableCode & 0x80) != 0)
                recordChange((byte) 0, enableTarget, (byte) (enableCode & 0x7F), (byte) 0, (byte) 0);
            programs[enableTarget][4] |= 2;
            break;
        case 14:
            int disableTarget = programs[idx][pos++] & 0xFF;
            byte disableCode = (byte) ((programs[idx][pos++] & 0x80) | currentLevel);
            if ((disableCode & 0x80) != 0)
                recordChange((byte) 1, disableTarget, (byte) (disableCode & 0x7F), (byte) 0, (byte) 0);
            programs[disableTarget][4] &= ~2;
            break;
        case 15:
            byte callee = programs[idx][pos++];
            framePos[frameDepth - 1] = pos;
            frameStep[frameDepth - 1]++;
            int calleeSide = (programs[callee][5] & 1) != 0 ? 0 : 1;
            pushFrame(callee, (byte) calleeSide);
            return 7;
        case 17:
            if (attackMode == 1 && returnLevel >= 0) {
                attackMode = 0;
                changeLevel(returnLevel, (byte) 1);
            } else {
                endRound(33);
            }
            break;
        case 18:
            byte iconMode = programs[idx][pos++];
            byte iconSlot = programs[idx][pos++];
            iconShown[iconSlot] = true;
            if (iconMode == 0) {
                iconShown[iconSlot] = false;
            } else if (iconMode == 1) {
                iconKinds[iconSlot] = programs[idx][pos++];
                iconDirs[iconSlot] = programs[idx][pos++];
                iconRows[iconSlot] = programs[idx][pos++];
                iconFixed[iconSlot] = false;
            } else {
                iconKinds[iconSlot] = programs[idx][pos++];
                iconFixed[iconSlot] = true;
            }
            break;
        case 20:
            byte action = programs[idx][pos++];
            switch (action) {
            case 0:
                stageScriptIndex = 8;
                stagePage = 0;
                pendingMenuId = -1;
                changeLevel(32, (byte) 3);
                break;
            case 3:
                startBars(false);
                break;
            case 10:
                startBars(true);
                break;
            default:
                break;
            }
            break;
        case 21:
            byte toggle = programs[idx][pos++];
            if (toggle == 0)
                keypadShown = false;
            else
                keypadShown = true;
            break;
        case 22:
            byte selected = programs[idx][pos++];
            if (selected < 0)
                setPressed(-1, false);
            else
                setPressed(selected, true);
            break;
        case 23:
            cameraMode = programs[idx][pos++];
            break;
        case 24:
            cameraTarget = programs[idx][pos++];
            cameraX = programs[idx][pos++];
            cameraY = programs[idx][pos++];
            break;
        case 25:
            byte targetFlag = programs[idx][pos++];
            if (targetFlag == 0)
                fadeIn = false;
            else
                fadeIn = true;
            break;
        case 27:
            int dialogTextId = programs[idx][pos++] & 0xFF;
            int dialogIconId = (programs[idx][pos++] & 0xFF) << 8
                    | programs[idx][pos++] & 0xFF;
            if (dialogIconId == 65535)
                dialogIconId = -1;
            if (dialogIconId >= 0)
                messageQueue[messageCount] = new Sprite[] { new Sprite(
                        Resources.getText(dialogTextId), Screen.defaultWidth - 16, 2,
                        dialogIconId),
                        new Sprite(Resources.getText(programs[idx][pos++] & 0xFF),
                                Screen.defaultWidth - 16, 2),
                        new Sprite(Resources.getText(programs[idx][pos++] & 0xFF),
                                Screen.defaultWidth - 16, 2) };
            else
                messageQueue[messageCount] = new Sprite[] { new Sprite(
                        Resources.getText(dialogTextId), Screen.defaultWidth - 16, 2),
                        new Sprite(Resources.getText(programs[idx][pos++] & 0xFF),
                                Screen.defaultWidth - 16, 2),
                        new Sprite(Resources.getText(programs[idx][pos++] & 0xFF),
                                Screen.defaultWidth - 16, 2) };
            answerPrograms[messageCount << 1] = programs[idx][pos++];
            answerPrograms[(messageCount << 1) + 1] = programs[idx][pos++];
            answerSides[messageCount] = frameFlags[frameDepth - 1];
            if (messageCount < messageQueue.length - 1)
                messageCount++;
            break;
        case 28:
            byte chance = programs[idx][pos++];
            if ((nextRandom() >>> 1) % 101 > chance) {
                frameStep[frameDepth - 1] = 100;
                return pos;
            }
            break;
        case 29:
            byte itemKind = programs[idx][pos];
            int code = -1;
            switch (itemKind) {
            case 0:
                bowCount++;
                code = 101;
                break;
            case 1:
                crystalCount++;
                code = 81;
                levelFlags[currentLevel] &= ~0x20;
                break;
            case 2:
                canPushBlocked = 1;
                code = 75;
                break;
            case 3:
                canPassGates = 1;
                code = 75;
                break;
            case 4:
                canBreakWalls = 1;
                code = 75;
                break;
            default:
                break;
            }
            if (code == 75) {
                armorCount++;
                levelFlags[currentLevel] &= ~0x40;
            }

            if (code >= 0)
                pushMessage(code, null, itemKindIcons[itemKind]);

            programs[idx][pos++] = -1;

            updateProgramIcons();

            markCellChanged(programs[idx][0],
                    programs[idx][1]);
            break;
        case 30:
            int captionId = programs[idx][pos++] & 0xFF;
            int high = programs[idx][pos++] & 0xFF;
            popupTimer = high << 8 | programs[idx][pos++] & 0xFF;
            popupText = new Sprite(Resources.getText(captionId), Screen.defaultWidth - 16, 2);
            break;
        case 32:
            byte side = programs[idx][pos++];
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
        frameStep[frameDepth - 1]++;
        return pos;
    }

    /**
     * Reads a count byte followed by that many programs into the programs table and returns the
     * offset after the last one.
     */
    private static int loadPrograms(byte[] data, int pos) {
        int count = data[pos++] & 0xFF;
        programCount = count;
        programs = new byte[count][];
        programActive = new boolean[count];
        int len;
        int prog = 0;
        while (prog < count) {
            len = 6;
            len++;
            // Each instruction takes one opcode byte plus getOperandLength operand bytes. Two
            // instructions costing 3 and 1 give 7 + 4 + 2 = 13 bytes.
            byte steps = data[pos + 6];
            int j = 0;
            while (j < steps) {
                len += getOperandLength(data, pos + len) + 1;
                j++;
            }

            programs[prog] = new byte[len];
            j = 0;
            while (j < len) {
                programs[prog][j] = data[pos + j];
                j++;
            }

            programActive[prog] = false;
            // Programs starting with opcode 12 get the same active state that opcode 12 sets, so
            // pieceData must be loaded first.
            if (programs[prog][7] == 12) {
                byte pieceSize;
                if ((pieceSize = pieceData[2][programs[prog][8]]) > 0) {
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

    /**
     * Places a critter in the first free slot of eight and drops it silently when all are taken.
     * Its position is the cell corner in fixed point, so cell 3 gives 3*12 = 36 px, stored as 9216.
     * With speed 0 or less it starts idle in state 4. Otherwise it walks speed cells away in
     * direction dir.
     */
    private static void spawnCritter(byte originX, byte originY, byte dir, byte speed)
    {
        int slot;
        for (slot = 0; slot < 8; slot++) {
            if (critterState[slot] == 0) {
                break;
            }
        }
        if (slot == 8) {
            return;
        }
        critterDir[slot] = dir;
        critterX[slot] = originX * CELL_SIZE << 8;
        critterY[slot] = originY * CELL_SIZE << 8;
        critterAnimTime[slot] = 0;
        // Countdown in ms that has to run out while the critter's cell is lit before it is
        // collected.
        catchCountdown[slot] = 1000;
        if (speed <= 0) {
            critterState[slot] = 4;
            critterFromCol[slot] = critterToCol[slot] = originX;
            critterFromRow[slot] = critterToRow[slot] = originY;
            return;
        }
        critterState[slot] = 2;
        critterFromCol[slot] = originX;
        critterFromRow[slot] = originY;
        critterToCol[slot] = (byte)(originX + (dir == 3 ? -1 : (dir == 1 ? 1 : 0)) * speed);
        critterToRow[slot] = (byte)(originY + (dir == 4 ? -1 : (dir == 2 ? 1 : 0)) * speed);
    }

    private static void clearCritters()
    {
        for (int i = 0; i < 8; i++) {
            critterState[i] = 0;
        }
    }

    private static void drawCritter(Graphics g, int i) {
        int px = critterX[i] >> 8;
        int py = critterY[i] >> 8;
        int col = px / CELL_SIZE;
        int row = py / CELL_SIZE;
        int x;
        short spr = -1;
        switch(critterState[i]) {
            case 3:
            {
                if ((x = getBackgroundTile(col, row)) > 0) {
                    // The collect animation advances one sprite per 200 ms and holds on the last
                    // one. It is drawn only while the critter's cell is lit.
                    if ((x = critterTimer[i] / 200) > catchFrames.length - 1) {
                        x = catchFrames.length - 1;
                    }
                    spr = catchFrames[x];
                }
                break;
            }
            default: {
                if (getBackgroundTile(col, row) == 0) {
                    // critterDir must be 1..4 because it indexes a row after subtracting one.
                    // Frames change every 300 ms on a dark cell and every 200 ms on a lit one.
                    spr = critterDarkFrames[critterDir[i] - 1][critterAnimTime[i] / 300 % critterDarkFrames[critterDir[i] - 1].length];
                }
                else {
                    spr = critterLitFrames[critterDir[i] - 1][critterAnimTime[i] / 200 % critterLitFrames[critterDir[i] - 1].length];
                }
            }
        }
        if (spr >= 0)
        Resources.drawSprite(px - viewOffset[0] + (defaultWidth >> 1), py - viewOffset[1] + (viewHeight >> 1), spr, g);
    }

    private static void updateCritters(int elapsed)
    {

        for (int i = 0, state, stepX; i < 8; i++) {
            if ((state = critterState[i]) == 0) {
                continue;
            }

            int light = getBackgroundTile((critterX[i] >> 8) / CELL_SIZE, (critterY[i] >> 8) / CELL_SIZE);
            // The collect countdown only keeps running while the cell stays lit. A single
            // frame on a dark cell resets it to the full 1000 ms.
            if(state != 3) {
                if(light > 0) {
                    catchCountdown[i] -= elapsed;
                        if (catchCountdown[i] <= 0) {
                            critterState[i] = 3;
                            critterTimer[i] = 0;
                            crittersCaught++;
                            state = 3;
                        }
                    }
                else {
                    catchCountdown[i] = 1000;
                }
            }

                if(state == 1 || state == 4) {
                    if(light > 0) {
                        planCritterMove(i);
                    }

                }
                if (critterState[i] == 4) {
                    if ((nextRandom() >>> 1) % 100 < 10) {
                        critterState[i] = 0;
                    } else if ((nextRandom() >>> 1) % 100 < 70) {
                        critterState[i] = 1;
                        critterTimer[i] = (nextRandom() >>> 1) % 1500 + 1500;
                    } else {
                        planCritterMove(i);
                    }

                }

            critterAnimTime[i] += elapsed;
            switch (critterState[i]) {
                case 2:
                    int dx = 0;
                    int dy = 0;
                    if (critterToCol[i] > critterFromCol[i]) {
                        critterDir[i] = 1;
                        dx = 1;
                    } else if (critterToCol[i] < critterFromCol[i]) {
                        critterDir[i] = 3;
                        dx = -1;
                    } else if (critterToRow[i] > critterFromRow[i]) {
                        critterDir[i] = 2;
                        dy = 1;
                    } else if (critterToRow[i] < critterFromRow[i]) {
                        critterDir[i] = 4;
                        dy = -1;
                    }
                    stepX = (dx * CELL_SIZE << 8) * elapsed / 200;
                    int stepY = (dy * CELL_SIZE << 8) * elapsed / 200;
                    int newX = critterX[i] + stepX;
                    int newY = critterY[i] + stepY;
                    int targetX = critterToCol[i] * CELL_SIZE << 8;
                    int targetY = critterToRow[i] * CELL_SIZE << 8;
                    if (((critterX[i] <= targetX && newX >= targetX) || (critterX[i] >= targetX && newX <= targetX)) && ((critterY[i] <= targetY && newY >= targetY) || (critterY[i] >= targetY && newY <= targetY))) {
                        critterX[i] = targetX;
                        critterY[i] = targetY;
                        critterState[i] = 4;
                    } else {
                        critterX[i] = newX;
                        critterY[i] = newY;
                    }
                    break;
                case 3:
                    critterTimer[i] += elapsed;
                    if (critterTimer[i] >= 1000) {
                        critterState[i] = 0;
                    }
                    break;
                case 1:
                    critterTimer[i] -= elapsed;
                    if (critterTimer[i] <= 0) {
                        critterState[i] = 4;
                    }
                    break;
            }

        }
        // once per second, possibly spawn a unit on a random free cell
        if(levelClock / 1000 != (levelClock-  elapsed) / 1000) {
            if (currentLevel!= 13 && (nextRandom() >>> 1) % 40 < 40) {
                byte x = (byte)((nextRandom() >>> 1) % mapWidth);
                byte y = (byte)((nextRandom() >>> 1) % mapHeight);
                        // A spawn is skipped unless the cell is dark, its board value is below 8
                        // and it holds no marker. Spawned critters start idle because speed is
                        // 0.
                        if(getBackgroundTile(x, y) == 0 && getTile(x, y) < 8 && findMarker(x, y) < 0) {
                spawnCritter(x, y, (byte)((nextRandom() >>> 1) % 4 + 1), (byte)0);
                }
            }

        }
    }

    /**
     * Moves the critter one cell toward the open neighbor with the lowest light. Only values under
     * 10 qualify. The random start of the rotation decides ties, because only a strictly lower
     * score replaces the best. If nothing qualifies, the state is left unchanged.
     */
    private static void planCritterMove(int i)
    {
        byte oldCol = (byte)((critterX[i] >> 8) / CELL_SIZE);
        byte oldRow= (byte)((critterY[i] >> 8) / CELL_SIZE);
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
            // A cell counts as taken if any active critter has it as its origin or its target, so a
            // walking critter holds both cells.
            if (!isObstructed(newX, newY) && critterAt((byte)newX, (byte)newY) < 0) {
                int score;
                if ((score = getBackgroundTile((byte)newX, (byte)newY)) < bestScore) {
                    bestScore = score;
                    bestDirX = currentDirX;
                    bestDirY = currentDirY;
                }
            }
        }

        if(bestScore < 10) {
            critterState[i] = 2;
            critterToCol[i] = (byte)(oldCol + bestDirX);
            critterToRow[i] = (byte)(oldRow + bestDirY);
            critterFromCol[i] = oldCol;
            critterFromRow[i] = oldRow;
        }
    }

    private static int critterAt(int col, int row) {

        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
            for (int i = 0; i < 8; i++) {
                if (critterState[i] != 0) {
                    if (critterToCol[i] == col && critterToRow[i] == row) {
                        return i;
                    }
                    if (critterFromCol[i] == col && critterFromRow[i] == row) {
                        return i;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Does nothing while messageCount is positive. Picks 8..11 are fixed sequences stepped by
     * stagePage, one page per call. Picks below 8 read their pairs from scriptTable.
     */
    private static void runStageScript(int elapsed) {
        if (messageCount > 0) {
            return;
        }
        int messageId = -1;
        int sequenceDone = 0;

        if (stageScriptIndex == 8) {
            if (stagePage == 0) {
                messageId = 189;
            } else if (stagePage == 1) {
                if (crystalCount < 2) {
                    messageId = 195;
                } else if (crystalCount < 3) {
                    messageId = 194;
                } else if (crystalCount < 4) {
                    messageId = 197;
                } else {
                    messageId = 193;
                }
                pendingMenuId = -1;
            } else {
                sequenceDone = 1;
            }
        }
        if (stageScriptIndex == 9) {
            if (stagePage == 0) {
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
                sequenceDone = 1;
            }
        }
        if (stageScriptIndex == 10) {
            if (stagePage == 0) {
                messageId = 198;
                pendingMenuId = -1;
            } else {
                sequenceDone = 1;
            }
        }
        // Once a fixed sequence for pick 8, 9 or 10 runs past its last page, the next pick starts
        // at page 0 after changeLevel(32, 3).
        if (stageScriptIndex >= 8 && 1 == sequenceDone) {
            pendingMenuId = -1;
            stageScriptIndex++;
            stagePage = 0;
            changeLevel(32, (byte) 3);
            return;
        }
        if (stageScriptIndex == 11) {
            if (stagePage == 0) {
                messageId = 199;
                pendingMenuId = -1;
            } else if (stagePage == 1) {
                messageId = 200;
                pendingMenuId = -1;
            } else if (stagePage == 2) {
                messageId = 201;
                pendingMenuId = -1;
            } else if (stagePage == 3) {
                pendingMenuId = -1;
                pushMessage(202, null, -1);
                pushMessage(196, null, -1);
            } else if (stagePage == 4) {
                showResultMessages();
            } else {
                AppController.keepLevelState = false;
                currentLevel = 33;
                mode = 0;
                nextMode = 4;
                loadedLevel = -1;
                Main.post(26, null);
                Main.post(13, null);
            }
        }
        if (stageScriptIndex >= 8) {
            if (messageId >= 0) {
                pushMessage(messageId, null, -1);
            }
            stagePage++;
        }
        if (stageScriptIndex < 8) {
            int[] stageScript = scriptTable[stageScriptIndex];
            if (messageCount > 0) {
                return;
            }
            // All pairs are used up, so the script ends with stageReturnLevel, which is then
            // cleared. The script length must be even. With length 5, stagePage 2 would read
            // indexes 4 and 5, and this equality never matches.
            if (stagePage << 1 == stageScript.length)
            {
                changeLevel(stageReturnLevel, (byte) 1);
                stageReturnLevel = -1;
                return;
            }
            // script entries are (menu id, message id) pairs; skip empty messages
            while (stagePage << 1 < stageScript.length) {
                pendingMenuId = stageScript[stagePage << 1];
                messageId = stageScript[(stagePage << 1) + 1];
                stagePage++;
                if (pendingMenuId >= 0 || Resources.getText(messageId).length() > 1) {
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

    private static void markCellChanged(int col, int row) {
        // When the queue is full the cell is dropped without notice. col and row are
        // truncated to bytes.
        if (changedCellCount == changedCols.length) {
            return;
        }
        changedCols[changedCellCount] = (byte) col;
        changedRows[changedCellCount++] = (byte) row;
        dirty = true;
    }

    private static boolean updateCamera(int elapsed) {
        if (cameraDisabled) {
            return false;
        }
        if (elapsed > 200) {
            elapsed = 200;
        }
        viewOffset[2] = viewOffset[0];
        viewOffset[3] = viewOffset[1];
        int centerX = defaultWidth >> 1;
        int centerY = viewHeight >> 1;
        int targetX;
        int targetY;
        if (cameraFree) {
            targetX = viewOffset[0];
            targetY = viewOffset[1];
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
                targetX = playerPixelX[0];
                targetY = playerPixelY[0] - 6;
            } else if (1 == cameraTarget) {
                targetX = playerPixelX[1];
                targetY = playerPixelY[1] - 6;
            } else if (3 == cameraTarget) {
                targetX = playerPixelX[currentPlayer];
                targetY = playerPixelY[currentPlayer] - 6;
            } else {
                targetX = cameraX;
                targetY = cameraY;
            }
            targetY += CELL_SIZE;
            targetX += CELL_SIZE >> 1;
            // While barHeight runs and the camera is not locked, the target shifts up by half of
            // hudHeight.
            if (barHeight != 0 && cameraLock == 0) {
                targetY -= hudHeight >> 1;
            }
        }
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
            if (cameraMode == 0) {
                proceed = true;
            }
            if (cameraMode == 2) {
                if (!cameraChasing) {
                    proceed = true;
                } else {
                    if (targetX == cameraPosX >> 8 && targetY == cameraPosY >> 8) {
                        cameraWait = 5000;
                        return false;
                    }
                    cameraWait -= elapsed;
                    if (cameraWait <= 0) {
                        cameraChasing = false;
                        proceed = true;
                    } else {
                        int fdx = (cameraPosX >> 8) - playerPixelX[currentPlayer];
                        int fdy = (cameraPosY >> 8) - playerPixelY[currentPlayer];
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
            int dxPx = targetX - (curX >> 8) << 4;
            int dyPx = targetY - (curY >> 8) << 4;
            int mag;
            if ((mag = sqrt(dxPx * dxPx + dyPx * dyPx)) < 1) {
                mag = 1;
            }
            int newX = dxPx * elapsed * 20 / mag + curX;
            int newY = dyPx * elapsed * 20 / mag + curY;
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

        if (x < -20 || y < -20 || x > defaultWidth + 20 || y > viewHeight + 20) {
            return false;
        }
        return true;
    }

    private static void setPressed(int index, boolean value) {
        if (index < 0) {
            for (int i = 0; i < keyHighlighted.length; i++) {
                keyHighlighted[i] = value;
            }
        } else {
            keyHighlighted[index] = value;
        }
    }

    private static void fillBoxes(int x, int y, byte[][] shapes, Graphics g) {

        byte minX = 0;
        byte minY = 0;
        byte maxX = 0;
        byte maxY = 0;

        for (int i = 0; i < shapes.length; i++) {
            if (shapes[i][0] != 0) {
                continue;
            }
            byte[] shape = shapes[i];
            for (int j = 1; j < shape.length; j += 2) {

                minX = minX > shape[j] ? shape[j] : minX;
                maxX = maxX < shape[j] ? shape[j] : maxX;
                minY = minY > shape[j + 1] ? shape[j + 1] : minY;
                maxY = maxY < shape[j + 1] ? shape[j + 1] : maxY;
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

    private static void drawOutlines(int x, int y, byte[][] shapes, Graphics g) {
        int dstX;
        int dstY;

        g.setColor(0xFFFFFF);

        for (int i = 0; i < shapes.length; i++) {
            byte type = shapes[i][0];
            byte[] shape = shapes[i];
            if (type == 0) {
                for (int j = 1; j < shape.length - 2; j += 2) {
                    dstX = shape[j + 0] * 140 >> 8;
                    dstY = shape[j + 1] * 140 >> 8;
                    int dstX2 = shape[j + 2] * 140 >> 8;
                    int dstY2 = shape[j + 3] * 140 >> 8;
                    g.drawLine(x + dstX, y + dstY, x + dstX2, y + dstY2);
                }
            } else if (type == 1) {
                dstX = shape[1] * 140 >> 8;
                dstY = shape[2] * 140 >> 8;
                int dstSize = shape[3] * 140 >> 8;
                g.drawArc(x + dstX - dstSize, y + dstY - dstSize, dstSize << 1, dstSize << 1, 0, 360);
            }
        }
    }

    private static void drawLabels(int x, int y, byte[][] labelProps, byte[][] labelEntries, Graphics g) {


        for (int i = 0; i < labelEntries.length; i++) {

            int type = labelEntries[i][0];
            // labelProps rows hold width, height and a frame flag. keyHighlighted and labelSprites
            // are indexed per label entry, so both need at least labelEntries.length entries.
            byte labelWidth = labelProps[type][0];
            byte labelHeight = labelProps[type][1];
            int dstX = x + (labelEntries[i][1] * 140 >> 8);
            int dstY = y + (labelEntries[i][2] * 140 >> 8);
            int dstWidth = labelWidth * 140 >> 8;
            int dstHeight = labelHeight * 140 >> 8;
            int blinkPhase = 0;
            if (!keyHighlighted[i]) {
                if (labelProps[type][2] == 0) {
                    continue;
                }
                g.setColor(0x222222);
            } else {
                // pressed labels blink
                blinkPhase = levelClock % 1100;
                boolean blink;
                blink = blinkPhase < 400;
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

    /**
     * Two passes: the first counts each kind so the arrays get exact sizes, the second fills them.
     * Kind 10 lands in both the plate and object lists, and kind 19 in both the sensor and object
     * lists.
     */
    private static void buildProgramIndexLists()
    {
        int plates = 0, timers = 0, sensors = 0, objects = 0;
            for(int idx = 0; idx < programCount; idx++)
            {
                byte kind;
                if ((kind = programs[idx][7]) == 16)
                    timers++;
                if (kind == 10 || kind == 26)
                    plates++;
                if (kind == 19)
                    sensors++;
                if (kind == 12 || kind == 29 || kind == 10 || kind == 19)
                    objects++; 
            }

            timerCount = timers;
            plateCount = plates;
            sensorCount = sensors;
            objectCount = objects;
            timerIndices = null;
            plateIndices = null;
            sensorIndices = null;
            objectIndices = null;
            if (timers > 0)
                timerIndices = new byte[timers];
            if(plates > 0)
                plateIndices = new byte[plates];
            if(sensors > 0)
                sensorIndices = new byte[sensors];
            if(objects > 0)
                objectIndices = new byte[objects];

            int timerIndex = 0, plateIndex = 0, sensorIndex = 0, objectIndex = 0;
            for(int idx = 0; idx < programCount; idx++)
            {
              byte kind;
                if ((kind = programs[idx][7]) == 16)
                    timerIndices[timerIndex++] = (byte)idx;
                if (kind == 10 || kind == 26)
                    plateIndices[plateIndex++] = (byte)idx;
                if (kind == 19)
                    sensorIndices[sensorIndex++] = (byte)idx;
                if (kind == 12 || kind == 29 || kind == 10 || kind == 19)
                    objectIndices[objectIndex++] = (byte)idx;
            }
    }

    /**
     * A non-negative operandLengths entry is the cost itself. A negative entry is resolved from the
     * following byte only for kind 18, and any other kind returns the negative value.
     */
    private static int getOperandLength(byte[] data, int index)
    {
        byte opcode = data[index++];
        byte value = operandLengths[opcode];
        if(value >= 0)
        {
            return value;
        }
        if(opcode == 18)
        {
            if(data[index] == 0)
                value = 2;
            else
            if(data[index] == 1)
            {
                value = 5;
            } else
            {
                value = 3;
            }
        }
        return value;
    }

    private static void tickTimerPrograms(int timeDelta)
    {
        for(int idx = 0; idx < timerCount; idx++)
        {
            int prog = timerIndices[idx] & 0xff;
            byte flags = programs[prog][4];
            if((flags & 2) != 0)
            {
                byte[] entry = programs[prog];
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
                        // its top bit is set, so bit 1 is cleared unless bit 0 is set and the top
                        // bit is clear.
                        if((flags & 1) == 0 || (flags & 0xffffff80) != 0)
                        {
                            programs[prog][4] &= ~2;
                        }
                        pushFrame(prog, (byte)-1);
                        entry[10] = entry[8];
                        entry[11] = entry[9];
                    }
                }
            }
        }
    }

    private static void updateLightSensors()
    {
        for(int idx = 0; idx < sensorCount; idx++)
        {
            int programIdx = sensorIndices[idx] & 0xff;
            if((programs[programIdx][4] & 2) != 0)
            {
                int light = getBackgroundTile(programs[programIdx][0], programs[programIdx][1]);
                if((!programActive[programIdx] || light <= 0) && (programActive[programIdx] || light != 0))
                {
                    if(light == 0)
                        programActive[programIdx] = false;
                    else
                        programActive[programIdx] = true;
                    byte x = programs[programIdx][8];
                    byte y = programs[programIdx][9];
                    int tile;
                    if(programs[programIdx][10] == 0)
                    {
                        if(light == 0)
                            tile = 26;
                        else
                            tile = 27;
                    } else
                    if(light == 0)
                        tile = 29;
                    else
                        tile = 28;
                    board[y][x] = (byte)tile;
                    markCellChanged(programs[programIdx][0], programs[programIdx][1]);
                    markCellChanged(x, y);
                    pushFrame(programIdx, (byte)-1);
                }
            }
        }
    }

    private static void updatePressurePlates()
    {       
        for(int idx = 0; idx < plateCount; idx++)
        {
            int programIdx = plateIndices[idx] & 0xff;
            byte flags = programs[programIdx][4];
            if((flags & 2) != 0)
            {   
                byte areaX = programs[programIdx][0];
                byte areaY = programs[programIdx][1];
                byte areaWidth = programs[programIdx][2];
                byte areaHeight = programs[programIdx][3];
                byte kind = programs[programIdx][7];
                boolean pressed = false;
                if(kind == 10)
                {
                    for(byte rangeY = areaY; rangeY < areaY + areaHeight; rangeY++)
                        for(byte rangeX = areaX; rangeX < areaX + areaWidth; rangeX++)
                            if(rangeX >= 0 && rangeY >= 0 && rangeX < mapWidth && rangeY < mapHeight)
                            {
                                if(getTile(rangeX, rangeY) >= 8)
                                    pressed = true;
                                if(findMarker(rangeX, rangeY) >= 0)
                                    pressed = true;
                            }

                    for(int piece = 0; piece < pieceCount; piece++)
                        if (pieceData[6][piece] != 1)
                        {
                            byte cellX = pieceData[1][piece];
                            byte cellY = pieceData[0][piece];
                            if(cellX >= areaX && cellY >= areaY && cellX <= (areaX + areaWidth) - 1 && cellY <= (areaY + areaHeight) - 1)
                                pressed = true;
                        }

                    for(int unit = 0; unit < unitCount; unit++)
                        if(unitState[unit] == 0)
                        {
                            int unitCol = unitX[unit] / CELL_SIZE >> 8;
                            int unitRow = unitY[unit] / CELL_SIZE >> 8;
                            if(unitCol >= areaX && unitRow >= areaY && unitCol <= (areaX + areaWidth) - 1 && unitRow <= (areaY + areaHeight) - 1)
                                pressed = true;
                        }
                }
                // If both players are inside the area, the later one, player 1, is the one passed
                // to pushFrame.
                byte playerInArea = -1;
                for(byte player = 0; player < 2; player++)
                    if(playerCol[player] >= areaX && playerRow[player] >= areaY && playerCol[player] <= (areaX + areaWidth) - 1 && playerRow[player] <= (areaY + areaHeight) - 1)
                    {
                        pressed = true;
                        playerInArea = player;
                    }

                byte targetX = programs[programIdx][8];
                byte targetY = programs[programIdx][9];
                // With nothing inside its area, a kind-10 plate still counts as pressed when its
                // target cell holds a piece that neither player carries, or a block.
                if(kind == 10 && pressed == false)
                {
                    byte pieceAtTarget;
                    if((pieceAtTarget = findPiece(targetX, targetY, -1)) >= 0 && heldPiece[0] != pieceAtTarget && heldPiece[1] != pieceAtTarget)
                        pressed = true;
                    if(findMarker(targetX, targetY) >= 0)
                        pressed = true;
                }
                if(pressed == true)
                {
                    if(programActive[programIdx] == true)
                        continue;
                    programActive[programIdx] = true;
                    pushFrame(programIdx, playerInArea);
                    if(kind == 10)
                    {
                        int tile = board[targetY][targetX] & 0xff;
                        programs[programIdx][10] = (byte)tile;
                        if(tile == 26)
                            tile = 27;
                        else
                        if(tile == 29)
                            tile = 28;
                        else
                            tile = 0;
                        board[targetY][targetX] = (byte)tile;
                    } else
                    {
                        if(programs[programIdx][10] == 0)
                            overlayTiles[targetY][targetX] = 30;
                        else
                            overlayTiles[targetY][targetX] = 31;
                        // Only non-kind-10 presses can end the round, and never while winRule is
                        // non-zero.
                        if(winRule == 0)
                            checkTurnEnd();
                    }
                } else
                {
                    if(programActive[programIdx] == false)
                        continue;
                    programActive[programIdx] = false;
                    if(kind == 10)
                    {
                        board[targetY][targetX] = programs[programIdx][10];
                        // A player standing on the released cell gets the vanish death kind and
                        // its energy cleared.
                        for(int player = 0; player < 2; player++)
                            if (playerCol[player] == targetX && playerRow[player] == targetY)
                            {
                                deathKind[player] = vanishDeathKind;
                                energy[player] = 0;
                                redrawFlag = 1;
                            }
                    } else
                    {
                        overlayTiles[targetY][targetX] = 0;
                    }
                }
                markCellChanged(targetX, targetY);
            }
        }
    }

    private static void checkTurnEnd()
    {
        for (int i = 0; i < plateCount; i++)
        {
            int programIdx = plateIndices[i] & 255;
            byte flags = programs[programIdx][4];
            if ((flags & 2) != 0)
            {
                byte kind = programs[programIdx][7];
                if (kind != 10 && !programActive[programIdx])
                {
                    return;
                }
            }
        }
        endRound(33);
    }

    /**
     * Kinds 10, 19 and 16 are never started. A negative kindFilter matches every other kind. When
     * player is 1 the test is flag 0x40, otherwise bit 0 of byte 5.
     */
    private static boolean triggerProgramsAt(int x, int y, int dir, int player, int kindFilter)
    {
        boolean hit = false;
        for(int idx = 0; idx < programCount; idx++)
        {
            byte flags = programs[idx][4];
            if((flags & 2) != 0)
            {
                byte kind = programs[idx][7];
                if(kind != 10 && kind != 19 && kind != 16 &&
                        (kindFilter < 0 || kindFilter == kind) && (
                  (player == 1 ? (flags & 0x40) != 0 : (programs[idx][5] & 1) != 0)))
                {
                    byte areaX = programs[idx][0]; 
                    byte areaY = programs[idx][1]; 
                    byte areaWidth = programs[idx][2]; 
                    byte areaHeight = programs[idx][3]; 
                    if((x < areaX) || (y < areaY) || (x > ((areaX + areaWidth) - 1)) || (y > ((areaY + areaHeight) - 1)))
                    {
                        continue;
                    }
                    if(dir<=0 || (flags & dirBits[dir - 1])!=0)
                    {
                        // player is narrowed to a byte and passed on as the frame flags.
                        pushFrame(idx, (byte)player);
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
        // playTime is read as milliseconds: 3725000 gives 3725 s, which prints as 1h 2m 5s.
        int totalSeconds = playTime / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 60 * 60) / 60;
        int seconds = totalSeconds - hours * 60 * 60 - minutes * 60;
        String timeText = (new StringBuffer()).append(hours).append("h ").append(minutes).append("m ").append(seconds).append("s").toString();
        // rankLetters and rankNameIds are indexed by rank, which ranges from 0 to 5, so both need
        // at least six entries.
        pushMessage(84, new String[] {rankLetters[rank], Resources.getText(rankNameIds[rank]), timeText, "" + failureCount, "" + crittersCaught }, -1);
        pushMessage(97, null, -1);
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

    private static int getLevelGrade(int row)
    {
        int distance = bestSteps[rowLevels[row]];
        int par = parSteps[row];
        if (par < 10)
        {
            return 5;
        }
        if (distance < par)
        {
            return 0;
        }
        int result = (distance - par) / (par / 10) + 1;
        if (result > 5)
        {
            result = 5;
        }
        return result;
    }

    /**
     * At least one parSteps entry must be non-negative, otherwise countedLevels is 0 and the
     * integer division throws. A total of 7 over 2 levels gives (7 + 1) / 2 = 4.
     */
    private static int getAverageScore()
    {
        int totalScore = 0, countedLevels = 0;
        for(int idx = 0; idx < rowLevels.length; idx++)
        {
            if(parSteps[idx] >= 0)
            {
                totalScore += getLevelGrade(idx);
                countedLevels++;
            }
        }

        // Rounded average, capped at 5.
        int averageScore = (totalScore + (countedLevels >> 1)) / countedLevels;
        if(averageScore > 5)
            averageScore = 5;
        return averageScore;
    }

    private static void drawArrowIcons(Graphics graphics, boolean fixedIcons)
    {
        int bob;
        int posX, posY;
        byte dir;
        boolean centered = false;
        for(int icon = 0; icon < iconShown.length; icon++)
            if(iconShown[icon])
            {
                // Map icons are drawn only when fixedIcons is false, and fixed icons only when it
                // is true. The others are skipped.
                if(!iconFixed[icon] && !fixedIcons)
                {
                    posX = iconKinds[icon] * CELL_SIZE - 6 - viewOffset[0] + (defaultWidth >> 1);
                    posY = iconRows[icon] * CELL_SIZE - 6 - viewOffset[1] + (viewHeight >> 1);
                    dir = iconDirs[icon];
                    centered = false;
                    graphics.setClip(0, 0, defaultWidth, viewHeight);
                } else
                if(iconFixed[icon] && fixedIcons)
                {
                    redrawFlag = 1;
                    byte slot = iconKinds[icon];
                    posY = viewHeight;
                    if(slot == 0)
                        posX = currentIconX;
                    else
                    if(slot == 1)
                        posX = pipRowX + 6;
                    else
                    if(slot == 2)
                        posX = iconMiddle;
                    else
                        posX = iconLeft;
                    dir = 2;
                    centered = true;
                    graphics.setClip(0, 0, defaultWidth, defaultHeight);
                } else
                {
                    continue;
                }
                // Bobbing offset that goes 0..10 and back.
                bob = levelClock / 50 % 20;
                if(bob > 10)
                    bob = 10 - (bob - 10);

                int dirX = 0, dirY = 0;
                if(dir == 3)
                    dirX = 1;
                else
                if(dir == 1)
                    dirX = -1;
                else
                if(dir == 4)
                    dirY = 1;
                else
                if(dir == 2)
                    dirY = -1;
                posX += bob * dirX;
                posY += bob * dirY;
                if(!centered)
                    Resources.drawSprite(posX, posY, iconFrames[dir - 1], graphics);
                else
                    drawSpriteCentered(posX, posY, iconFrames[dir - 1], graphics);
            }

    }

    private static void showMenu(Sprite items[], int height)
    {
        int maxWidth = 0;
        int totalHeight = 0;
      for(int idx = 0; idx < items.length; idx++)
        {
            if(maxWidth < items[idx].width)
                maxWidth = items[idx].width;
            totalHeight += items[idx].height + 2;
        }

        totalHeight -= 2;
        // Two lines of this font plus 8 pixels of margin limit the box height.
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int lineHeight = font.getHeight() + 4;
        if(height + 8 > defaultHeight - lineHeight * 2)
            height = (defaultHeight - lineHeight * 2) - 8;

        menuItems = items;
        menuHeight = height;
        menuWidth = maxWidth;
        contentTop = 0;
        contentHeight = height;
        int topArrowHeight = Resources.getFrameValue(141, 3) + 2;
        int bottomArrowHeight = Resources.getFrameValue(142, 3) + 2;
        if(totalHeight > contentHeight)
        {
            contentTop += topArrowHeight;
            contentHeight -= topArrowHeight + bottomArrowHeight;
            maxScroll = totalHeight - contentHeight;
        } else
        {
            maxScroll = 0;
        }
        menuScroll = 0;
        Main.canvas.resetKeys();
        lightOn = false;
        redrawFlag = 1;
    }

    // Scrolls the shown box down by 20 pixels.
    public final void scrollDown()
    {
        menuScroll += 20;
        if(menuScroll > maxScroll)
        {
            menuScroll = maxScroll;
        }
    }

    // Scrolls the shown box up by 20 pixels.
    public final void scrollUp()
    {
        menuScroll -= 20;
        if(menuScroll < 0)
        {
            menuScroll = 0;
        }
    }

    private static void drawMenu(Graphics graphics, int xPos, int yPos, boolean shadowEffect)
    {
        graphics.setClip(xPos - 1, yPos, menuWidth + 2, menuHeight);
        if(shadowEffect == false && maxScroll > 0)
        {
          if(menuScroll > 0)
              Resources.drawSprite(xPos + (menuWidth >> 1) + Resources.getFrameValue(141, 4) - (Resources.getFrameValue(141, 2) >> 1), yPos + Resources.getFrameValue(141, 5), 141, graphics);
            if(menuScroll < maxScroll)
              Resources.drawSprite(xPos + (menuWidth >> 1) + Resources.getFrameValue(142, 4) - (Resources.getFrameValue(142, 2) >> 1), (yPos + menuHeight) - Resources.getFrameValue(142, 5) - Resources.getFrameValue(142, 3), 142, graphics);
        }
        graphics.setClip(xPos - 1, yPos + contentTop, menuWidth + 2, contentHeight + 1);
        int elemY = yPos + contentTop + 1;
        for(int idx = 0; idx < menuItems.length; idx++)
        {
            Sprite item = menuItems[idx];
            int elemX = xPos;
            if((item.flags & 2) != 0)
                elemX = xPos + (menuWidth - item.width >> 1);
            if(shadowEffect == false)
                if(idx > 0)
                    if(idx - 1 == selectedAnswer)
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
                short[] spriteInfo = Resources.spriteFrames[item.frames[0]];
                int iconAnchorX = spriteInfo[4];
                int iconAnchorY = spriteInfo[5];
                boxW = spriteInfo[2];
                boxH = spriteInfo[3];
                boxX = (elemX + item.offsetX) - iconAnchorX;
                // Subtracting menuScroll scrolls every item. The clip hides what leaves the
                // content area.
                boxY = (elemY - menuScroll + item.offsetY) - iconAnchorY - 1;
                graphics.setColor(0);
                graphics.setClip(boxX - 1, boxY - 1, boxW + 4, boxH + 5);
                graphics.fillRect(boxX - 1, boxY - 1, boxW + 4, boxH + 5);
                graphics.setColor(savedColor);
                graphics.setClip(xPos - 1, yPos + contentTop, menuWidth + 2, contentHeight + 1);
            }
            item.draw(graphics, elemX, elemY - menuScroll);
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
        int startX = (defaultWidth - menuWidth >> 1) - 4;
        int startY;
        // Mode 3 with a pending menu fixes the box at y 76. Mode 3 draws no shadow.
        if(mode == 1)
            startY = (viewHeight - menuHeight >> 1) - 4;
        else if(mode == 3 && pendingMenuId >= 0)
            startY = 76;
        else
            startY = (defaultHeight - menuHeight >> 1) - 4;
        if(mode != 3)
        {
            // Shadow drawn at the four diagonal offsets.
            graphics.setClip(startX, startY, menuWidth + 8, menuHeight + 8);
            graphics.setColor(0);
            for(int dy = -1; dy < 2; dy++)
            {
                for(int dx = -1; dx < 2; dx++)
                {
                    if(dx != 0 && dy != 0)
                    {
                        drawMenu(graphics, startX + 4 + dx, startY + 4 + dy, true);
                    }
                }

            }

        }
        graphics.setColor(0xffffff);
        drawMenu(graphics, startX + 4, startY + 4, false);
        graphics.setClip(0, 0, defaultWidth, defaultHeight);
    }

    // Closes the current message and shows the next queued one, if any.
    public static final void dismissMessage()
    {
        int slot = 0;
        if(messageCount > 0)
        {
            // A box with more than one item starts the chosen answer's program before it is
            // discarded.
            if(menuItems.length > 1)
                pushFrame(answerPrograms[selectedAnswer], answerSides[0]);
            for(; slot < messageCount - 1; slot++)
            {
                messageQueue[slot] = messageQueue[slot + 1];
                // answerPrograms holds two bytes per queued entry, so its indices step by 2 while
                // the other arrays step by 1.
                answerPrograms[slot << 1] = answerPrograms[slot + 1 << 1];
                answerPrograms[(slot << 1) + 1] = answerPrograms[(slot + 1 << 1) + 1];
                answerSides[slot] = answerSides[slot + 1];
            }

            for(; slot < messageQueue.length; slot++)
                messageQueue[slot] = null;

            messageCount--;
            if(messageCount > 0)
            {
                showTopMenu();
                return;
            }
            messageShown = false;

            halted = false;
            redrawFlag = 1;
            Main.canvas.resetKeys();
            lightOn = true;
            if(pendingAction == 1)
            {
                finishRound();
            }
            pendingAction = -1;
        }
    }

    private static void showTopMenu()
    {
        int height = 0;
        if(messageCount > 0)
        {
            for(int idx = 0; idx < messageQueue[0].length; idx++)
                height += messageQueue[0][idx].height + 2;

            // The height keeps a 2-pixel gap after the last item before the per-mode caps.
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
            selectedAnswer = 0;
            showMenu(messageQueue[0], height);
            messageShown = true;
            halted = true;
            actionState = 0;
        }
    }

    private static void pushMessage(int id, String[] parts, int iconId)
    {
        String fullText;
        if (parts == null)
        {
            fullText = Resources.getText(id);
        }
        else
        {
            fullText = Resources.format(id, parts);
        }
        Sprite menuEntry;
        // A negative iconId selects the three-argument constructor. Either way the text wraps to
        // 16 pixels less than the screen width.
        if(iconId >= 0)
            menuEntry = new Sprite(fullText, defaultWidth - 16, 0, iconId);
        else
            menuEntry = new Sprite(fullText, defaultWidth - 16, 2);
        Sprite[] entries = new Sprite[1];
        entries[0] = menuEntry;
        // When the queue is full, messageCount stays at the last slot, so each new message
        // overwrites the previous one there.
        messageQueue[messageCount] = entries;
        if(messageCount < messageQueue.length - 1)
            messageCount++;
    }

    // Draw a unit; while moving it is shifted across its direction as its timer grows.
    private static void drawItem(Graphics g, int unit, boolean moving)
    {
        int px = unitX[unit] >> 8;
        int py = unitY[unit] >> 8;
        int cellX = px / CELL_SIZE;
        int cellY = py / CELL_SIZE;
        int screenX = px + ((-viewOffset[0]) + (defaultWidth >> 1));
        int screenY = py + ((-viewOffset[1]) + (viewHeight >> 1));
        if (!moving) {
            screenY--;
            if (!isOnScreen(screenX, screenY) || findMarker(cellX, cellY) >= 0) {
                return;
            }
        } else {
            byte dir = unitDir[unit];
            int baseX = screenX + dirDX[dir - 1];
            int baseY = screenY + dirDY[dir - 1];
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
            int timer = unitTimer[unit];
            int squared = timer * timer;
            int offX = (stepX * squared) >> 16;
            int offY = (stepY * squared) >> 16;
            int halfX = offX >> 1;
            int halfY = offY >> 1;
            screenX = baseX + halfX;
            screenY = baseY + halfY;
        }
        // State 3 blinks every 200 ms.
        if (unitState[unit] != 3 || ((unitTimer[unit] / 200) & 1) != 1) {
            // The unit is hidden while timer/200 is odd: shown for 0–199, hidden for 200–399.
            // Every unit draws the same sprite, unitSprite.
            drawSpriteCentered(screenX + Resources.spriteFrames[unitSprite][4], screenY + Resources.spriteFrames[unitSprite][5], unitSprite, g);
        }
    }

    private static void moveUnits(int elapsed) {
        for (int unit = 0; unit < unitCount; unit++) {
            if (unitState[unit] == 3) {
                // Timed state: after 1000 ms the unit goes back to its start cell.
                unitTimer[unit] += elapsed;
                if (unitTimer[unit] >= 1000) {
                    unitState[unit] = 0;
                    unitX[unit] = unitStartCol[unit] * CELL_SIZE << 8;
                    unitY[unit] = unitStartRow[unit] * CELL_SIZE << 8;
                    if (unitSprite != 32) {
                        unitSprite = spawnSprites[(nextRandom() >>> 1) % spawnSprites.length];
                    }
                    redrawFlag = 1;
                }
            } else if (unitState[unit] == 2) {
                // Moving: step along the direction until a stop condition is met.
                byte dir = unitDir[unit];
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
                // cell, so a unit cannot jump a cell. unitSpeed must be nonzero. The clamped value
                // stays in elapsed for the later units in this call.
                if (elapsed > 1536 / unitSpeed) {
                    elapsed = 1536 / unitSpeed;
                }
                int step = unitSpeed * elapsed;
                unitTimer[unit] += elapsed;
                int newX = unitX[unit] + (dx * step);
                int newY = unitY[unit] + (dy * step);
                int edgeX = newX;
                int edgeY = newY;
                if (dx == 1) {
                    edgeX += 1280;
                }
                if (dy == 1) {
                    edgeY += 1280;
                }
                int cellX = (edgeX / CELL_SIZE) >> 8;
                int cellY = (edgeY / CELL_SIZE) >> 8;
                int stop = 0;
                if (Math.abs(cellX - unitStartCol[unit]) >= 4 || Math.abs(cellY - unitStartRow[unit]) >= 4) {
                    stop = 1;
                }
                if (hasTileFlag(cellX, cellY, 64)) {
                    unitState[unit] = 0;
                    triggerProgramsAt(cellX, cellY, dir, -1, 12);
                    stop = 1;
                }
                if (stop == 1) {
                    unitState[unit] = 0;
                    int snapX = (unitX[unit] / CELL_SIZE) >> 8;
                    int snapY = (unitY[unit] / CELL_SIZE) >> 8;
                    unitX[unit] = snapX * CELL_SIZE << 8;
                    unitY[unit] = snapY * CELL_SIZE << 8;
                    if (hasTileFlag(snapX, snapY, -128)) {
                        unitState[unit] = 3;
                        unitTimer[unit] = 0;
                    }
                    updatePressurePlates();
                    redrawFlag = 1;
                } else {
                    unitX[unit] = newX;
                    unitY[unit] = newY;
                }
            }
        }
    }

    // Update per-piece size, keeping the previous size; mark the piece dirty.
    private static void setPieceSize(int piece, byte newSize) {
      byte[] prevSize=pieceData[3];
      byte[] size=pieceData[2];
      prevSize[piece]=size[piece];

      size[piece]=newSize;
      if (newSize == 0) {
        pieceData[5][piece]=0;
      } else {
        pieceData[5][piece]=1;
        pieceMasks[piece]=new byte[(newSize << 1) - 1][(newSize << 1) - 1];
      }

      pieceData[7][piece]=1;
      dirty=true;
    }

    // Draw an indicator glyph row at (x,y); when animated, the frame and offsets cycle with time.
    private static void drawOverlay(int x,int y,short[] glyphs,int period,int phase,Graphics g,boolean animated){
      phase+=levelClock;

      int frame=animated?phase/period%offsetTable.length:0;
      if(glyphs[0]==79){
        if((frame%2==1))
          Resources.drawSprite(x,y,77,g);
        else
          Resources.drawSprite(x,y,78,g);
      }
      else{
        if((frame%2==1))
          Resources.drawSprite(x,y,82,g);
        else
          Resources.drawSprite(x,y,83,g);
      }

      for(int i=0;i<glyphs.length;i++){
        Resources.drawSprite(x+offsetTable[frame][i],y,glyphs[i],g);
      }
    }

    // Draw all visible pieces except kind 1 and the pieces the players hold.
    private static void drawPieces(Graphics g) {
        byte kind;
        for (int piece = pieceCount - 1; piece >= 0; piece--) {
            if ((kind = pieceData[6][piece]) != 1 && heldPiece[0] != piece && heldPiece[1] != piece) {
                byte col = pieceData[1][piece];
                byte row = pieceData[0][piece];
                int screenX = (col * CELL_SIZE) - viewOffset[0] + (defaultWidth >> 1);
                int screenY = (row * CELL_SIZE) - viewOffset[1] + (viewHeight >> 1);
                if (isOnScreen(screenX, screenY) && findMarker(col, row) < 0) {
                    setClipForRow(col, row, g);
                    drawPieceAt(screenX, screenY, piece, g, true);
                }
            }
        }
        g.setClip(0, 0, defaultWidth, viewHeight);
    }

    // Draw piece at screen coords (x,y), plus its animated overlay if it has one.
    private static void drawPieceAt(int x,int y,int piece,Graphics g,boolean animated){
        int sprite=-1;
        short[]glyphs=null;
        int period=0;

        byte lit=pieceData[5][piece];
        int dir=pieceData[4][piece]-1;
        byte kind=pieceData[6][piece];
            if(lit==0){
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
                sprite=mirrorSprites[dir];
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
                sprite=mirrorSprites[dir];
                break;
            }
        }
        if(sprite>=0){
            Resources.drawSprite(x,y,sprite,g);
            if(glyphs!=null)
            drawOverlay(x,y,glyphs,period,piece*100,g,animated);
        }
    }

    // Read the piece table from data at offset pos; returns the offset after it.
    private static int loadPieces(byte[]data,int pos){
      pieceCount=data[pos++];

      pieceMasks=new byte[pieceCount][][];
      pieceData=new byte[9][pieceCount];

      int packedKind,packedSize;
      byte[]cols;
      byte[]rows;
      byte[]kinds;
      byte[]lit;
      byte[]sizes;
      byte[]dirs;
      cols=pieceData[1];
      rows=pieceData[0];
      kinds=pieceData[6];
      lit=pieceData[5];
      sizes=pieceData[2];
      dirs=pieceData[4];
      for(int i=0;i<pieceCount;i++){
        cols[i]=data[pos++];
        rows[i]=data[pos++];

        packedKind=data[pos++]&0xff;
        kinds[i]=(byte)(packedKind&0xf);
        lit[i]=(byte)(packedKind>>7);

        packedSize=data[pos++]&0xff;
        sizes[i]=(byte)(packedSize&0xf);
        pieceData[3][i]=sizes[i];
        dirs[i]=(byte)(packedSize>>5);

        pieceMasks[i]=null;
          if(sizes[i]>0)
         pieceMasks[i]=new byte[(sizes[i]<<1)-1][(sizes[i]<<1)-1];
        }
        return pos;
    }

    // Return index of the piece at (x,y) whose kind is kind (-1 for any kind), else -1.
    private static byte findPiece(int x,int y,int kind){
        // Returns the lowest matching index. The byte counter relies on pieceCount being at most
        // 127.
        for(byte i=0;i<pieceCount;i++)
          if((kind==-1||kind==pieceData[6][i])&&pieceData[1][i]==x&&pieceData[0][i]==y)
            return i;
        return -1;
    }

    // Let the current player pick up the piece at (x,y), other than piece skip; lights it and turns it to the player's direction.
    private static void selectPiece(int x,int y,byte skip) {
        byte kind;
        for(int piece=0;piece<pieceCount;piece++) {
            if (heldPiece[1] != piece && heldPiece[0] != piece) {
                kind=pieceData[6][piece];
                if (pieceData[0][piece] == y && pieceData[1][piece] == x && piece != skip && (kind==3||kind==4||kind==0)) {
                    heldPiece[currentPlayer] = (byte) piece;
                    redrawFlag = 1;
                    if (pieceData[5][piece] == 0 && kind!=3) {
                        pieceData[5][piece] = 1;
                        pieceData[7][piece] = 1;
                        dirty = true;
                    }
                    if (pieceData[4][piece] != facing[currentPlayer]&&(kind==0||kind==4)) {
                        pieceData[4][piece] = facing[currentPlayer];
                        pieceData[7][piece] = 1;
                        dirty = true;
                    }
                    break;
                }
            }
        }
    }

    // Light every kind-4 piece inside the lit area of piece; unless nested is set, also light what
    // each of them reaches.
    private static void revealArea(int piece,boolean nested){
        byte radius=pieceData[2][piece];
        byte col=pieceData[1][piece];
        byte row=pieceData[0][piece];
        int minCol=col-radius+1;
        int minRow=row-radius+1;
        int maxCol=col+radius-1;
        int maxRow=row+radius-1;
        byte otherCol,otherRow;
        byte[]cols=pieceData[1];
        byte[]rows=pieceData[0];
        byte[]kinds=pieceData[6];
        for(int other=0;other<pieceCount;other++){
          if(kinds[other]!=4||other==piece) continue;
          otherCol=cols[other];
          otherRow=rows[other];
          if(otherRow<minRow||otherRow>maxRow||otherCol<minCol||otherCol>maxCol||pieceMasks[piece][otherRow-minRow][otherCol-minCol]<=0) continue;
          if(pieceData[8][other]==0&&pieceData[5][other]==0)
            rebuildPieceMask(other);
          pieceData[5][other]=1;
          if(nested) continue;
          revealArea(other,true);
        }
      }

    // Rebuild the masks of changed pieces, spread light between pieces and refresh the board.
    private static void rebuildFog() {
        mapRebuilt = true;
        // While fullRefresh is set, every piece with a size is rebuilt regardless of its change
        // flag.
        if (fullRefresh) {
            for (int piece = 0; piece < pieceCount; piece++) {
                if (pieceData[2][piece]>0) {
                    rebuildPieceMask(piece);
                }
            }
        } else {
            for (int piece = 0; piece < pieceCount; piece++) {
                int touched = 0;
                if (pieceData[7][piece] == 0) {
                    byte col = pieceData[1][piece];
                    byte row = pieceData[0][piece];
                    byte radius = pieceData[2][piece];
                    // changedCols serves as the x and changedRows as the y of each changed cell. An
                    // unchanged piece is rebuilt when a changed cell lies inside its lit square.
                    for (int changed = 0; changed < changedCellCount; changed++) {
                        byte changedCol = changedCols[changed];
                        byte changedRow = changedRows[changed];
                        if (changedCol <= (col + radius) - 1 && changedCol >= (col - radius) + 1 && changedRow <= (row + radius) - 1 && changedRow >= (row - radius) + 1) {
                            touched = 1;
                        }
                    }
                }
                if (touched == 1 || pieceData[7][piece] == 1) {
                    rebuildPieceMask(piece);
                }
            }
        }
        for (int piece = 0; piece < pieceCount; piece++) {
            if (pieceData[6][piece] == 4) {
                pieceData[8][piece] = pieceData[5][piece];
                pieceData[5][piece] = 0;
            }
        }
        for (int piece = 0; piece < pieceCount; piece++) {
            if (pieceData[5][piece] == 1) {
                revealArea(piece, false);
            }
        }
        for (int piece = 0; piece < pieceCount; piece++) {
            if (pieceData[6][piece] == 4 && pieceData[8][piece] == 1 && pieceData[5][piece] == 0) {
                pieceData[7][piece] = 1;
            }
        }
        updateDirtyRegion();
        cameraDisabled = true;
        skipPlayerTick = true;
    }

    // Sum the masks of lit pieces over the changed area, then update board tiles, change flags and dirty bounds.
    private static void updateDirtyRegion() {
        // The minimum starts at 99 and the maximum at 0, so the first dirty cell sets both.
        // dirtyMaxCol holds the largest dirty column.
        dirtyMinRow = 99;
        dirtyMinCol = 99;
        dirtyMaxRow = 0;
        dirtyMaxCol = 0;
        int maxX = 0;
        int maxY = 0;
        int minX = mapWidth;
        int minY = mapHeight;
        for (int pass = 0; pass < 2; pass++) {
            for (int piece = 0; piece < pieceCount; piece++) {
                if ((pass != 0 || pieceData[7][piece] != 0) && (pass != 1 || pieceData[5][piece] != 0)) {
                    byte radius = pieceData[2][piece];
                    byte oldRadius;
                    if (pass == 0 && (oldRadius = pieceData[3][piece]) > radius) {
                        radius = oldRadius;
                    }
                    int x0 = (pieceData[1][piece] - radius) + 1;
                    int y0 = (pieceData[0][piece] - radius) + 1;
                    int x1 = pieceData[1][piece] + radius;
                    int y1 = pieceData[0][piece] + radius;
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
                        pieceData[7][piece] = 0;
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
                        byte[][] mask = pieceMasks[piece];
                        for (int y = y0; y < y1; y++) {
                            for (int x = x0; x < x1; x++) {
                                lightMap[y][x] = (byte) (lightMap[y][x] + mask[y - originY][x - originX]);
                            }
                        }
                    }
                }
            }
            // Widen the changed area by one cell on each side inside the map. Stash the old light
            // in dirtyTiles and zero lightMap so pass 1 can sum it again.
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
                        dirtyTiles[y][x] = (byte) (lightMap[y][x] + 1 >> 1);
                        lightMap[y][x] = 0;
                    }
                }
            }
        }
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                byte light = lightMap[y][x];
                // From here dirtyTiles is a per-cell change flag: 1 where the halved light level
                // differs from the stashed one.
                if ((light + 1 >> 1) != dirtyTiles[y][x]) {
                    dirtyTiles[y][x] = 1;
                } else {
                    dirtyTiles[y][x] = 0;
                }
                if (light > 7) {
                    light = 7;
                    lightMap[y][x] = 7;
                }
                int tile = board[y][x] & 255;
                if (tile > 7) {
                    if ((tileTypeFlags[tile - 8] & 16) != 0) {
                        int pair = -1;
                        for (int k = 0; k < upIds.length; k++) {
                            if (upIds[k] == tile) {
                                pair = k >> 1;
                            }
                        }
                        if (pair >= 0) {
                            if (lightMap[y][x] == 0) {
                                board[y][x] = (byte) leftIds[pair];
                            } else {
                                board[y][x] = (byte) rightIds[pair];
                            }
                        }
                    }
                    if (y < dirtyMinRow) {
                        dirtyMinRow = y;
                    }
                    if (y > dirtyMaxRow) {
                        dirtyMaxRow = y;
                    }
                    if (x < dirtyMinCol) {
                        dirtyMinCol = x;
                    }
                    if (x > dirtyMaxCol) {
                        dirtyMaxCol = x;
                    }
                } else if (light != tile) {
                    board[y][x] = light;
                    if (y < dirtyMinRow) {
                        dirtyMinRow = y;
                    }
                    if (y > dirtyMaxRow) {
                        dirtyMaxRow = y;
                    }
                    if (x < dirtyMinCol) {
                        dirtyMinCol = x;
                    }
                    if (x > dirtyMaxCol) {
                        dirtyMaxCol = x;
                    }
                }
            }
        }
        // Changed cells are always marked dirty and always extend the dirty bounds.
        for (int changed = 0; changed < changedCellCount; changed++) {
            byte row = changedRows[changed];
            byte col = changedCols[changed];
            if (row < dirtyMinRow) {
                dirtyMinRow = row;
            }
            if (row > dirtyMaxRow) {
                dirtyMaxRow = row;
            }
            if (col < dirtyMinCol) {
                dirtyMinCol = col;
            }
            if (col > dirtyMaxCol) {
                dirtyMaxCol = col;
            }
            dirtyTiles[row][col] = 1;
        }
    }

    /**
     * Line check from (x2,y2) towards (x1,y1) within range; false when out of range
     * or when a tile or obstruction on the way has the blocking flag.
     */
    private static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int range) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // The range is a square: both axis distances must be within range.
        if (dx <= range && dy <= range) {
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

            for(int step=0;step<dist;step++){
              int cellX;
              int cellY;
              if(dx>dy){
                cellX=x2+step*stepX;
                cellY=y2+(step*((dy<<6)/dx)>>6)*stepY;
              }else if(dx<dy){
                cellX=x2+(step*((dx<<6)/dy)>>6)*stepX;
                cellY=y2+step*stepY;
              }else{
                cellX=x2+step*stepX;
                cellY=y2+step*stepY;
              }

              for(byte t=0;t<2;t++){
                int tile;
                if(t==0)
                  tile=getTile(cellX,cellY)-8;
                else if((tile=findMarker(cellX,cellY))>=0)
                  tile=markerTile[tile]&0xff;

                // Bit 0x01 of tileTypeFlags marks a blocking tile.
                if(tile>=0&&(tileTypeFlags[tile]&0x01)!=0){
                  return false;
                }
              }
            }
            return true;
        }
        return false;
    }

    // Recompute a piece's light mask into pieceMasks[piece] by casting light to every border cell.
    private static void rebuildPieceMask(int piece) {
        byte col = pieceData[1][piece];
        byte row = pieceData[0][piece];
        byte radius = pieceData[2][piece];
        byte dir = pieceData[4][piece];
        byte kind = pieceData[6][piece];
        if (radius <= 0) {
            return;
        }
        pieceData[7][piece] = 1;
        int left = col - radius + 1;
        int right = col + radius - 1;
        int top = row - radius + 1;
        int bottom = row + radius - 1;
        int[] pattern = roundRayOffsets;
        if (dir != 0) {
            pattern = beamRayOffsets;
        }
        int centerX = col << 1;
        int centerY = row << 1;
        int diameter = radius << 1;
        byte[][] mask = pieceMasks[piece];
        for (int y = 0; y < mask.length; y++) {
            for (int x = 0; x < mask[0].length; x++) {
                mask[y][x] = 0;
            }
        }
        for (int x = left; x <= right; x++) {
            for (int k = 0; k < 16; k += 4) {
                // Each pattern holds four rays of four offsets, added to the first four
                // accumulateInfluence arguments. roundRayOffsets is used for dir 0, beamRayOffsets
                // otherwise.
                accumulateInfluence((top << 1) + pattern[k + 0], (x << 1) + pattern[k + 1], centerY + pattern[k + 2], centerX + pattern[k + 3], dir, diameter, kind, mask);
            }
            for (int k = 0; k < 16; k += 4) {
                accumulateInfluence((bottom << 1) + pattern[k + 0], (x << 1) + pattern[k + 1], centerY + pattern[k + 2], centerX + pattern[k + 3], dir, diameter, kind, mask);
            }
        }
        for (int y = top + 1; y < bottom; y++) {
            for (int k = 0; k < 16; k += 4) {
                accumulateInfluence((y << 1) + pattern[k + 0], (left << 1) + pattern[k + 1], centerY + pattern[k + 2], centerX + pattern[k + 3], dir, diameter, kind, mask);
            }
            for (int k = 0; k < 16; k += 4) {
                accumulateInfluence((y << 1) + pattern[k + 0], (right << 1) + pattern[k + 1], centerY + pattern[k + 2], centerX + pattern[k + 3], dir, diameter, kind, mask);
            }
        }
        // Average the summed brightness over the hit count (at least 3).
        for (int y = 0; y < mask.length; y++) {
            for (int x = 0; x < mask[0].length; x++) {
                if (mask[y][x] != 0) {
                    int hits;
                    if ((hits = mask[y][x] & 0xff) < 3) {
                        hits = 3;
                    }
                    mask[y][x] = (byte) (brightness[y][x] / hits);
                    brightness[y][x] = 0;
                }
            }
        }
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
