import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * tick and paint are the per-frame entry points; the two visibility callbacks at the end do
 * nothing.
 */
public final class PuzzleScreen implements Screen {
    /**
     * Frame count read by drawing code; it wraps at 1000, and startLevelEnd and startGameOver set
     * it to -1 so the next tick starts at 0, which the level-end board wipe counts from.
     */
    public static int frameCounter = 0;

    /**
     * Alternates 0 and 1 on each applyMatches call: on 0 every spark steps half a cell, on 1
     * sparks stay put and branch out of the cell they stand in.
     */
    private static int moveToggle = 0;
    /**
     * Ticks left for the chain message. A cascade longer than 1 sets it to 10, updateMessage(15)
     * counts it down while the message holds, and it is 0 when no message is due.
     */
    private static int comboTimer = 0;
    /**
     * Current level, used 1-based against the level tables (entry level - 1); each mode loads and
     * saves it under its own GameCanvas key.
     */
    private static int level;
    /**
     * Remaining time in ticks of GameUtil.AVG_TICK milliseconds: timeLeft * AVG_TICK / 1000 is
     * seconds, and 120000 / AVG_TICK ticks is the 120-second maximum. Only the timed mode
     * (modeFlags bit 1) counts it down.
     */
    private static int timeLeft;
    /**
     * Credit-mode counter: a match the player starts costs 1, a reshuffle 3 and a landed slot
     * upgrade 2, special 8 adds 1 up to 999, and play ends when it reaches 0.
     */
    private static int credits;
    /**
     * Timed mode: slot clears still needed to finish the level (9 + level after nextLevel). Credit
     * mode: a running total of slot clears.
     */
    private static int lines;
    /**
     * Total score; levelPoints below receives the same points for the current level only.
     */
    private static int score;
    /**
     * Timed-mode bonus counter, raised by specials 0, 1 and 2; every 5 points buy one slot upgrade
     * in upgradeSlots, and points left at game over become score at 5 each.
     */
    private static int bonusPoints;
    /**
     * Bit 4 enables specials, bit 1 selects the timed mode, bit 2 the credit mode; update sets 4|1
     * or 4|2 from GameCanvas value 4, or leaves 0.
     */
    private static int modeFlags;
    /**
     * Ticks during which timeLeft does not fall, set to 10 seconds' worth by special 7; while it
     * is positive the timer bar uses sprite 93 and its marker stops.
     */
    private static int freezeTimer;
    /**
     * Cascade length: 1 for a match made by the player's rotation, one more for each match a
     * refill creates, and 0 again when a match clears no slot or refreshBoard finds no path.
     */
    private static int chain;
    /**
     * Copy of chain taken while the chain message runs, so the number still shows after chain is
     * reset.
     */
    private static int savedChain;
    /**
     * Matches started in the credit mode; levels 1-4 end once it reaches 10 * level.
     */
    private static int moveCount;
    /**
     * What caused the last board check: 1 a player rotation, 2 a refill or the first press on the
     * ready screen, 0 no path found. comboStage 10 reads it to restart or extend chain.
     */
    private static int phase;
    /**
     * Credit-mode specials waiting to be placed; fillSpecials spends them on empty cells as
     * special 8.
     */
    private static int hintCount;
    /**
     * Timed-mode specials waiting to be placed; fillSpecials spends them on empty cells as picks
     * from specialTable.
     */
    private static int bombCount;
    /**
     * 1 once the level has ended or play was left. It is saved with the board, and while it is set
     * startLevel skips the drop-in and the ready state ends its board phase at once.
     */
    private static int gameOverFlag;
    /**
     * Per-level statistics for drawStats, zeroed by nextLevel: points scored, the most slots
     * cleared in one cascade (bestLevelPoints), cascades longer than 1 (totalCleared) and the
     * longest cascade; clearedInChain sums clears within the running cascade.
     */
    private static int levelPoints;
    private static int bestLevelPoints;
    private static int totalCleared;
    private static int bestChain;
    private static int clearedInChain;
    /**
     * animStep, textX and messageState hold the slide of the one message image on screen:
     * messageState 0 slides in, 1 holds, 2 slides out, -1 none; animStep counts steps within a
     * stage and textX is the resulting left edge. They are shared, so only one message animates at
     * a time.
     */
    private static int animStep;
    private static int textX;
    private static int messageState;
    /**
     * Per slot row, ticks since that slot began sliding in; its x is slotOffset - 5 * columnDrop.
     */
    private static int[] columnDrop;
    /**
     * Number of slot rows still sliding; advanceMoves does nothing when it is 0.
     */
    private static int pendingAnims;
    /**
     * Timer-bar height in pixels at the last draw, also used to place the bar's marker.
     */
    private static int lastBarHeight;
    /**
     * Bar sprite at the last draw (91 normal, 92 low, 93 frozen), so drawProgressBar redraws only
     * on a change.
     */
    private static int lastBarState;
    /**
     * Frame 0-3 of the marker at the top of the timer bar.
     */
    private static int markerFrame;
    /**
     * Frame 0-3 shared by every four-frame special animation; it advances every second tick in
     * states 0, 1, 4, 5 and 6.
     */
    private static int themePhase;

    private static boolean[] clearedFlags;

    /**
     * Screen state: 0 play, 1 ready (board drops in, waits for a press), 2 menu, 3 leave to the
     * title, 4 level end, 5 game over, 6 level intro text.
     */
    private int state;
    /**
     * State before the last setState; the menu returns to it and reads it to decide what quitting
     * means.
     */
    private int prevState;
    /**
     * Board animation phase: 0 idle and accepting input, 1 first drop-in, 2 survivors falling
     * after a match, 3 refilled pieces falling in, 4 pieces falling off at level end or game over.
     */
    private int boardPhase;
    /**
     * -1 idle; 0-9 the ten-tick lead-in after a path is found; 10 sets the sparks up; 11 while
     * sparks run.
     */
    private int comboStage;

    /**
     * Running sparks, each int[4] of half-cell row, half-cell column, direction (0 down, 1 right,
     * 2 up, 3 left, see pieceDirection) and sprite frame 25-28.
     */
    private Vector matchList;
    /**
     * Rockets rising from scored slots, each int[3] of sprite index, slot row and step.
     */
    private Vector risers;
    /**
     * Flying icons, each int[7] of kind, start y, start x, step 0-10, target x, target y and
     * outcome; drawEffects interpolates them and updateEffects resolves them on landing.
     */
    private Vector effects;
    /**
     * 3x3 blast animations from special 3, each int[3] of row, column and frame.
     */
    private Vector sparkles;
    /**
     * Row-and-column beam animations from special 9, same layout as sparkles.
     */
    private Vector stars;
    /**
     * Pieces removed by the running match, each int[4] of row, column, type and rotation, so
     * saveState stores them as they were; emptied when the match is settled.
     */
    private Vector undoList;
    /**
     * Old slot icons that arc away when a slot refreshes, each int[4] of x, y, slot level and
     * step.
     */
    private Vector scoreFloaters;

    /**
     * Firework sparks, coloured from fireFrames.
     */
    private SpriteList riserParticles;
    /**
     * Short particle bursts, coloured from fireColors.
     */
    private SpriteList particles;

    private ScrollText levelText;
    private String[] levelNames;

    /**
     * Off-screen image holding the frame, board squares and settled pieces. Board changes are
     * drawn into it through graphicsContext and stay until overwritten; paint copies it to the
     * screen every frame.
     */
    private Image backBuffer;
    private Graphics graphicsContext;

    /**
     * Indices follow the order loadSprites adds images and are used as literals throughout.
     */
    private ImageList spriteSheet;
    /**
     * Digits at indices 0-9 (drawn from base character '0'), then message images at 10-16.
     */
    private ImageList fontSheet;
    /**
     * Digits for the top counters and flying point numbers.
     */
    private ImageList numberFont;
    /**
     * Frame panels, dropped by drawBackground after their single use.
     */
    private ImageList uiSheet;

    /**
     * Six 50-frame colour palettes for fireworks, from buildPalettes.
     */
    private ShapeSprite[] fireFrames;
    /**
     * Five 5-shade palettes for small bursts, indexed by spawnParticles' kind.
     */
    private ShapeSprite[] fireColors;

    /**
     * Rotation pipeline on the cursor cell, one step per tick: 1 lifts the piece, 2 turns it and
     * rechecks the board; during a running match 11 and 12 do the same without the recheck. 0 when
     * idle; while it is non-zero the cursor cannot move.
     */
    private static int pendingAction = 0;
    /**
     * Cursor cell, starting at row 4, column 3; moves wrap around the 9x6 board.
     */
    private static int cursorRow;
    private static int cursorCol;
    /**
     * Set when link marks may have changed; paint then redraws changed cells into the back buffer
     * once the board is idle.
     */
    private static boolean boardDirty = false;
    /**
     * Set by nextLevel so that the next special picked is the newest entry of specialTable.
     */
    private static boolean pendingBonusFlag = false;
    /**
     * True while a paid reshuffle drops the whole board away; landed pieces are then not drawn,
     * and the board is emptied and refilled afterwards.
     */
    private static boolean skipAnimation;

    /**
     * Scratch record for undoList entries.
     */
    private int[] lastGroup;
    /**
     * Scratch for dropColumns: per column, records of shape, rotation and old row for surviving
     * pieces, bottom first.
     */
    private int[][][] columnStacks;
    /**
     * Opening mask per cell from pieceConnections; 0 for an empty cell.
     */
    private int[][] pieceLinks;
    /**
     * Per cell, -1 for empty or group * 5 + shape: shape 0-4 comes from chooseNewPiece, group is 0
     * unlinked, 1 reached from the left edge, 2 reached from the right (or both, before marking),
     * 3 on a path spanning both, 4 lifted for turning. The value is also the piece's spriteSheet
     * index.
     */
    private int[][] pieceTypes;
    /**
     * Quarter turns 0-3; -1 for an empty cell.
     */
    private int[][] pieceRotations;
    /**
     * In linkedA (left edge) and linkedB (right edge), bit 1 means reached by the latest flood and
     * bit 2 holds that state as last drawn; paint and drawCellsRect compare the two to redraw only
     * changed cells, and applyMatches also sets bit 2 on cells a spark passes.
     */
    private int[][] linkedA;
    private int[][] linkedB;
    /**
     * Per slot row: [0] level 0-4; [1] 1 if a spark reached it in the running match, 2 while an
     * upgrade flies to it, else 0.
     */
    private int[][] slotInfo;
    /**
     * 1 for rows whose column-0 cell opens to the left on the spanning path; paint draws the
     * lead-in sparks there.
     */
    private int[] slotFlags;
    private int[] riserInfo;
    /**
     * Special id per cell, -1 for none; allocated only with modeFlags bit 4, and dropColumns moves
     * a special along with its piece.
     */
    private int[][] specialPieces;
    /**
     * Specials the timed mode may place on this level, a prefix of slotOrder chosen by
     * buildSpecialTable.
     */
    private int[] specialTable;
    /**
     * Scratch effect record; applyBonus reads it as the effect updateEffects has just landed.
     */
    private int[] effectInfo;
    private int[] sparkInfo;
    private int[] starInfo;
    private int[] floaterInfo;
    /**
     * 1 while that slot row slides in from the right.
     */
    private int[] slotActive;
    /**
     * Per cell fall animation: [0] 1 moving, -1 landed, 0 idle; [1] step; [2] ticks of delay
     * before it starts; [3] start row; [4] target row. A piece falls step squared pixels, capped
     * at (target - start) * 20.
     */
    private int[][][] cellAnim;
    /**
     * Empty cells per column, counted and reset within each dropColumns pass.
     */
    private int[] columnFill;
    private int[] matchInfo;

    /**
     * Firework burst patterns as (angle, speed) pairs giving 8, 8, 12, 10 and 24 sparks; pathFor
     * picks one by index.
     */
    public static final short[] pathPointsA = new short[]{270, 192, 225, 181, 315, 181, 180, 192, 0, 192, 135, 181, 45, 181, 90, 192};
    public static final short[] pathPointsB = new short[]{270, 256, 270, 128, 180, 256, 180, 128, 0, 128, 0, 256, 90, 128, 90, 256};
    public static final short[] pathPointsC = new short[]{270, 192, 225, 181, 270, 128, 315, 181, 180, 192, 180, 128, 0, 128, 0, 192, 135, 181, 90, 128, 45, 181, 90, 192};
    public static final short[] pathPointsD = new short[]{270, 384, 225, 181, 315, 181, 189, 389, 351, 389, 146, 231, 34, 231, 90, 256, 124, 462, 56, 462};
    public static final short[] pathPointsE = new short[]{261, 389, 270, 384, 231, 410, 248, 345, 281, 326, 301, 373, 219, 410, 315, 362, 202, 345, 333, 286, 189, 389, 349, 326, 180, 384, 0, 320, 169, 326, 14, 264, 149, 373, 37, 320, 135, 362, 117, 286, 76, 264, 53, 320, 101, 326, 90, 320};

    /**
     * Intro texts per level for the timed (A) and credit (B) modes, and fixed HUD strings, one per
     * line.
     */
    public String[] levelTextsA;
    public String[] levelTextsB;
    public String[] hudTexts;

    /**
     * Screen anchors by index: 0 target of bonus flights, 1 bonus counter, 2 top of the slot
     * column, 3 credit counter, 4 timer bar, 5 a frame panel. bonusKind returns indices into this
     * table.
     */
    public static final int[][] slotPositions = {{109, 5}, {8, 5}, {139, 20}, {8, 4}, {GameUtils.screenWidth - 9, 57}, {57, 5}};

    /**
     * Order in which specials become available in the timed mode; buildSpecialTable takes a prefix
     * that grows with the level.
     */
    public static final int[] slotOrder = {0, 1, 2, 6, 3, 7, 4, 5, 9, 10};
    /**
     * Specials pickHintPiece draws from in the credit mode.
     */
    public static final int[] slotBonusOrder = {3, 9, 5};
    /**
     * X where a sliding slot starts, 10 pixels past the right screen edge.
     */
    public static final int slotOffset = GameUtils.screenWidth + 10;

    /**
     * Starts in the ready state with no previous state and leaves loading to update.
     */
    public PuzzleScreen() {
        this.state = 1;
        this.prevState = -1;
        this.boardPhase = 0;
        this.comboStage = -1;
        GameUtils.paused = false;
        this.update();
    }

    /**
     * While a GameCanvas menu is open the request goes to the menu's state instead, and this
     * screen keeps its own.
     */
    public final void setState(int state) {
        if(GameCanvas.menuItems != null) {
            GameCanvas.menuNextState = (byte)state;
            GameCanvas.menuState = GameCanvas.menuNextState;
            return;
        }
        this.prevState = this.state;
        this.state = state;
    }

    /**
     * Loads assets, makes the back buffer, reads the mode, allocates the board arrays and starts
     * the level; startLevel needs the arrays, and drawing needs the sheets. With a menu open it
     * only rebuilds the menu text.
     */
    public final void update() {
        if(GameCanvas.menuItems != null) {
            GameCanvas.rebuildMenuText();
            return;
        }
        // The loader runs while images load; loadSprites and this method report progress up to
        // 100.
        GameCanvas.startLoader();
        this.loadSprites();
        this.backBuffer = GameUtil.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
        this.graphicsContext = this.backBuffer.getGraphics();
        this.graphicsContext.setColor(0);
        this.graphicsContext.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        modeFlags = 0;
        // GameCanvas value 4 picks the mode: 1 gives flags 4|1 = 5 (timed), 2 gives 4|2 = 6
        // (credit), anything else 0 with no specials arrays.
        switch(GameCanvas.getValue(4)) {
            case 1:
                modeFlags |= 4;
                modeFlags |= 1;
                break;
            case 2:
                modeFlags |= 4;
                modeFlags |= 2;
                break;
            default:
                break;
        }
        // Must follow loadSprites and come only once per load, since drawBackground uses and then
        // drops uiSheet.
        this.drawBackground();
        // These create the two particle lists that tick and paint update and draw every frame.
        this.buildPalettes();
        this.buildFireSprites();
        pieceLinks = new int[9][6];
        pieceTypes = new int[9][6];
        pieceRotations = new int[9][6];
        linkedA = new int[9][6];
        linkedB = new int[9][6];
        cellAnim = new int[9][6][5];
        columnFill = new int[9];
        columnStacks = new int[9][6][3];
        matchInfo = new int[4];
        slotInfo = new int[9][2];
        slotFlags = new int[9];
        columnDrop = new int[9];
        slotActive = new int[9];
        clearedFlags = new boolean[9];
        risers = new Vector();
        undoList = new Vector();
        scoreFloaters = new Vector();
        lastGroup = new int[4];
        if((modeFlags & 4) != 0) {
            specialPieces = new int[9][6];
            sparkInfo = new int[3];
            effects = new Vector();
            sparkles = new Vector();
            stars = new Vector();
        }
        for(int index = 0; index < clearedFlags.length; ++index) {
            clearedFlags[index] = false;
        }
        for(int row = 0; row < 9; ++row) {
            slotInfo[row][1] = 0;
            columnDrop[row] = 0;
        }
        pendingAnims = 0;
        this.startLevel();
        GameCanvas.setLoadProgress(100);
    }

    /**
     * Fills the image lists from the pack in a fixed order, reporting progress in steps of 10.
     * spriteSheet indices come from this order: 0-24 pieces (five groups of five shapes, so a
     * pieceTypes value is its own index), 25-28 marker and spark frames, 29-35 cursor, 36-40 slot
     * levels, 41 rocket, 42-43 board squares, 44-46 lead-in sparks, 47-90 specials, 91-93 timer
     * bar, 94-98 falling slot icons, 99-105 blast, 106 beam, 107-110 stat labels. Inserting an
     * entry shifts every later index.
     */
    private void loadSprites() {
        int index;
        GameUtil.loadPack("/main.pak");
        this.spriteSheet = new ImageList();
        this.spriteSheet.add(GameUtil.packImage(72));
        this.spriteSheet.add(GameUtil.packImage(77));
        this.spriteSheet.add(GameUtil.packImage(82));
        this.spriteSheet.add(GameUtil.packImage(87));
        this.spriteSheet.add(GameUtil.packImage(92));
        GameCanvas.setLoadProgress(10);
        this.spriteSheet.add(GameUtil.packImage(74));
        this.spriteSheet.add(GameUtil.packImage(79));
        this.spriteSheet.add(GameUtil.packImage(84));
        this.spriteSheet.add(GameUtil.packImage(89));
        this.spriteSheet.add(GameUtil.packImage(94));
        this.spriteSheet.add(GameUtil.packImage(73));
        this.spriteSheet.add(GameUtil.packImage(78));
        this.spriteSheet.add(GameUtil.packImage(83));
        this.spriteSheet.add(GameUtil.packImage(88));
        this.spriteSheet.add(GameUtil.packImage(93));
        this.spriteSheet.add(GameUtil.packImage(75));
        this.spriteSheet.add(GameUtil.packImage(80));
        this.spriteSheet.add(GameUtil.packImage(85));
        this.spriteSheet.add(GameUtil.packImage(90));
        this.spriteSheet.add(GameUtil.packImage(95));
        this.spriteSheet.add(GameUtil.packImage(76));
        this.spriteSheet.add(GameUtil.packImage(81));
        this.spriteSheet.add(GameUtil.packImage(86));
        this.spriteSheet.add(GameUtil.packImage(91));
        this.spriteSheet.add(GameUtil.packImage(96));
        GameCanvas.setLoadProgress(20);
        // Four images from the shared GameCanvas sprites land at indices 25-28.
        for(index = 4; index <= 7; ++index) {
            this.spriteSheet.add(GameCanvas.sprites.getImage(index));
        }
        for(index = 0; index < 7; ++index) {
            this.spriteSheet.add(GameUtil.packImage(37 + index));
        }
        for(index = 0; index < 5; ++index) {
            this.spriteSheet.add(GameUtil.packImage(158 + index));
        }
        GameCanvas.setLoadProgress(30);
        for(index = 0; index < 1; ++index) {
            this.spriteSheet.add(GameUtil.packImage(66 + index));
        }
        for(index = 0; index < 2; ++index) {
            this.spriteSheet.add(GameUtil.packImage(167 + index));
        }
        for(index = 0; index < 3; ++index) {
            this.spriteSheet.add(GameUtil.packImage(97 + index));
        }
        GameCanvas.setLoadProgress(40);
        // Eleven four-frame blocks for specials 0-10 at 47-90; block 4 repeats its second frame as
        // its fourth so every later block keeps its offset.
        for(index = 0; index < 11; ++index) {
            int lastEntry;
            if(index < 4) {
                this.spriteSheet.add(GameUtil.packImage(110 + index * 4 + 0));
                this.spriteSheet.add(GameUtil.packImage(110 + index * 4 + 1));
                this.spriteSheet.add(GameUtil.packImage(110 + index * 4 + 2));
                lastEntry = 110 + index * 4 + 3;
            } else if(index == 4) {
                this.spriteSheet.add(GameUtil.packImage(110 + index * 4 + 0));
                this.spriteSheet.add(GameUtil.packImage(110 + index * 4 + 1));
                this.spriteSheet.add(GameUtil.packImage(110 + index * 4 + 2));
                lastEntry = 110 + index * 4 + 1;
            } else {
                if(index <= 4) {
                    continue;
                }
                this.spriteSheet.add(GameUtil.packImage(129 + (index - 5) * 4 + 0));
                this.spriteSheet.add(GameUtil.packImage(129 + (index - 5) * 4 + 1));
                this.spriteSheet.add(GameUtil.packImage(129 + (index - 5) * 4 + 2));
                lastEntry = 129 + (index - 5) * 4 + 3;
            }
            this.spriteSheet.add(GameUtil.packImage(lastEntry));
        }
        GameCanvas.setLoadProgress(50);
        this.spriteSheet.add(GameCanvas.sprites.getImage(8));
        this.spriteSheet.add(GameUtil.packImage(169));
        this.spriteSheet.add(GameUtil.packImage(170));
        GameCanvas.setLoadProgress(60);
        for(index = 0; index < 5; ++index) {
            this.spriteSheet.add(GameUtil.packImage(153 + index));
        }
        for(index = 0; index < 7; ++index) {
            this.spriteSheet.add(GameUtil.packImage(4 + index));
        }
        GameCanvas.setLoadProgress(70);
        this.spriteSheet.add(GameUtil.packImage(71));
        this.spriteSheet.add(GameUtil.packImage(70));
        this.spriteSheet.add(GameUtil.packImage(69));
        this.spriteSheet.add(GameUtil.packImage(67));
        this.spriteSheet.add(GameUtil.packImage(68));
        this.uiSheet = new ImageList();
        for(index = 0; index < 4; ++index) {
            this.uiSheet.add(GameUtil.packImage(0 + index));
        }
        for(index = 0; index < 4; ++index) {
            this.uiSheet.add(GameUtil.packImage(163 + index));
        }
        GameCanvas.setLoadProgress(80);
        this.fontSheet = new ImageList();
        for(index = 0; index < 10; ++index) {
            this.fontSheet.add(GameUtil.packImage(54 + index));
        }
        GameCanvas.setLoadProgress(90);
        this.fontSheet.add(GameUtil.packImage(65));
        this.fontSheet.add(GameUtil.packImage(53));
        this.fontSheet.add(GameUtil.packImage(51));
        this.fontSheet.add(GameUtil.packImage(52));
        this.fontSheet.add(GameUtil.packImage(64));
        this.fontSheet.add(GameUtil.packImage(49));
        this.fontSheet.add(GameUtil.packImage(50));
        this.numberFont = new ImageList();
        for(index = 0; index < 10; ++index) {
            this.numberFont.add(GameUtil.packImage(100 + index));
        }
        // Text tables are read before the pack is released at the end.
        this.levelTextsA = GameUtil.splitBytes(GameUtil.copyPackEntry(174), '\n');
        this.levelTextsB = GameUtil.splitBytes(GameUtil.copyPackEntry(175), '\n');
        this.hudTexts = GameUtil.splitBytes(GameUtil.copyPackEntry(172), '\n');
        GameUtil.releasePack();
    }

    /**
     * Resets cursor and match state, restores the saved game for the mode and rebuilds the board.
     * loadState leaves -1 in cells with no saved piece, so fillSpecials and then fillPieces fill
     * exactly those; fillSpecials goes first because it finds empty cells by pieceTypes == -1.
     */
    private void startLevel() {
        cursorCol = 3;
        cursorRow = 4;
        lastBarState = 0;
        animStep = -1;
        chain = 0;
        phase = 0;
        this.comboStage = -1;
        comboTimer = 0;
        this.loadState();
        // Seconds left scaled to the 106-pixel bar, 120 seconds being full; e.g. 60 seconds give
        // 53 pixels.
        int barTime = timeLeft * GameUtil.AVG_TICK / 1000;
        lastBarHeight = barTime * 106 / 120;
        if((modeFlags & 1) != 0) {
            freezeTimer = 0;
            this.buildSpecialTable();
        }
        this.drawProgressBar();
        if((modeFlags & 4) != 0) {
            this.fillSpecials();
        }
        this.fillPieces(0, 0, 9, 6);
        this.boardPhase = 1;
        // Unless the saved level had already ended, every piece drops in from row -1 with a delay
        // of 3 * (8 - row) + col ticks, so the bottom row starts first: (8, 0) waits 0 ticks and
        // (0, 5) waits 29.
        if(gameOverFlag == 0) {
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    cellAnim[row][col][1] = 0;
                    cellAnim[row][col][2] = 3 * (8 - row) + 1 * col;
                    cellAnim[row][col][3] = -1;
                    cellAnim[row][col][4] = row;
                    cellAnim[row][col][0] = 1;
                }
            }
        }
        // Sets group marks for the new board; a path found here starts its lead-in once play
        // begins.
        this.refreshBoard();
        // A level inside the mode's intro table shows its text first (state 6), looked up at level
        // - 1; later levels go straight to the ready state.
        if((modeFlags & 1) != 0) {
            if(level <= this.levelTextsA.length) {
                this.levelNames = this.levelTextsA;
                this.setState(6);
                this.showLevelMessage(level - 1);
            } else {
                this.setState(1);
            }
        } else if((modeFlags & 2) != 0) {
            if(level <= this.levelTextsB.length) {
                this.levelNames = this.levelTextsB;
                this.showLevelMessage(level - 1);
                this.setState(6);
            } else {
                this.setState(1);
            }
        }
        messageState = 0;
        System.gc();
    }

    /**
     * Paints the static frame into the back buffer: panels, the checkerboard of 20-pixel squares
     * from (20, 20), the timer bar and the mode's counter panel. uiSheet is dropped at the end, so
     * this runs once per loadSprites.
     */
    private void drawBackground() {
        this.uiSheet.drawAt(this.graphicsContext, 0, 0, 0);
        this.uiSheet.drawAt(this.graphicsContext, 1, 0, 200);
        this.uiSheet.drawAt(this.graphicsContext, 2, 0, 20);
        this.uiSheet.drawAt(this.graphicsContext, 3, 140, 20);
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
            }
        }
        this.drawProgressBar();
        if((modeFlags & 1) != 0) {
            this.uiSheet.drawAt(this.graphicsContext, 6, slotPositions[1][0], slotPositions[1][1]);
        } else if((modeFlags & 2) != 0) {
            this.uiSheet.drawAt(this.graphicsContext, 7, slotPositions[3][0], slotPositions[3][1]);
        }
        this.uiSheet.drawAt(this.graphicsContext, 5, slotPositions[5][0], slotPositions[5][1]);
        this.uiSheet.drawAt(this.graphicsContext, 4, slotPositions[0][0], slotPositions[0][1]);
        this.uiSheet = null;
    }

    /**
     * Draws each slot row's level icon (sprite 36 + level) 20 pixels apart down the slot column,
     * or at its sliding x while it comes in.
     */
    private void drawSlots(Graphics graphics) {
        for(int row = 0; row < 9; ++row) {
            int x;
            if(slotActive[row] != 1) {
                x = slotPositions[2][0];
            } else {
                // slot slides in from the right edge
                x = slotOffset + columnDrop[row] * -5;
            }
            this.spriteSheet.drawRegion(graphics, 36 + slotInfo[row][0], x, slotPositions[2][1] + row * 20, 20, 20, 0, 36);
        }
    }

    /**
     * Each floater moves 5 pixels left and step squared pixels down from its start, arcing off the
     * bottom; e.g. step 4 puts it 20 left and 16 down.
     */
    private void drawScoreFloaters(Graphics graphics) {
        if(this.scoreFloaters != null && this.scoreFloaters.size() > 0) {
            for(int i = 0; i < this.scoreFloaters.size(); ++i) {
                this.floaterInfo = (int[])this.scoreFloaters.elementAt(i);
                int x = this.floaterInfo[0];
                int y = this.floaterInfo[1];
                int step = this.floaterInfo[3];
                this.spriteSheet.drawRegion(graphics, 94 + this.floaterInfo[2], x + step * -5, y + step * step * 1, 20, 20, 0, 36);
            }
        }
    }

    /**
     * Chooses the specials the level can place as a prefix of slotOrder: 3 entries on level 2,
     * then one more per level except that levels 4 and 5 share 5, up to all 10 on level 10; later
     * levels use slotOrder itself. Level 1 keeps whatever table was there, as pickSpecialPiece
     * does not read it on level 1.
     */
    private void buildSpecialTable() {
        switch(level) {
            case 1:
                break;
            case 2:
                this.specialTable = new int[3];
                System.arraycopy(slotOrder, 0, this.specialTable, 0, 3);
                break;
            case 3:
                this.specialTable = new int[4];
                System.arraycopy(slotOrder, 0, this.specialTable, 0, 4);
                break;
            case 4:
            case 5:
                this.specialTable = new int[5];
                System.arraycopy(slotOrder, 0, this.specialTable, 0, 5);
                break;
            case 6:
                this.specialTable = new int[6];
                System.arraycopy(slotOrder, 0, this.specialTable, 0, 6);
                break;
            case 7:
                this.specialTable = new int[7];
                System.arraycopy(slotOrder, 0, this.specialTable, 0, 7);
                break;
            case 8:
                this.specialTable = new int[8];
                System.arraycopy(slotOrder, 0, this.specialTable, 0, 8);
                break;
            case 9:
                this.specialTable = new int[9];
                System.arraycopy(slotOrder, 0, this.specialTable, 0, 9);
                break;
            case 10:
                this.specialTable = new int[10];
                System.arraycopy(slotOrder, 0, this.specialTable, 0, 10);
                break;
            default:
                this.specialTable = slotOrder;
                break;
        }
        // When all nine slots are at the top level 4, the first three entries are dropped by
        // shifting the rest left; the last three keep their values, e.g. {0, 1, 2, 6, 3, 7}
        // becomes {6, 3, 7, 6, 3, 7}.
        int openSlots = 9;
        for(int row = 0; row < 9; ++row) {
            if(slotInfo[row][0] == 4) {
                --openSlots;
            }
        }
        if(openSlots == 0) {
            System.arraycopy(this.specialTable, 3, this.specialTable, 0, this.specialTable.length - 3);
        }
    }

    /**
     * Gives every empty cell in the rectangle a random shape, rotation and matching opening mask,
     * clearing its link marks; filled cells are untouched. At most one single-opening shape 4 is
     * placed per call, since noShield turns false after the first.
     */
    private void fillPieces(int row, int col, int rows, int cols) {
        boolean noShield = true;
        for(int r = row; r < row + rows; ++r) {
            for(int c = col; c < col + cols; ++c) {
                if(pieceTypes[r][c] == -1) {
                    pieceTypes[r][c] = chooseNewPiece(noShield);
                    if(pieceTypes[r][c] == 4) {
                        noShield = false;
                    }
                    pieceRotations[r][c] = GameUtil.randomRange(0, 3);
                    pieceLinks[r][c] = pieceConnections(pieceTypes[r][c], pieceRotations[r][c]);
                    linkedA[r][c] = 0;
                    linkedB[r][c] = 0;
                }
            }
        }
    }

    // Returns the connection bit mask (1 up, 2 left, 4 down, 8 right) of a piece.
    private static int pieceConnections(int type, int rotation) {
        // Only type % 5 matters, so group offsets are ignored and an empty cell (-1 % 5 is -1 in
        // Java) gets 0. Shapes: 0 straight (5 or 10), 1 two adjacent openings, 2 three, 3 all
        // four, 4 one. Each rotation step moves every opening a quarter turn, up to left, left to
        // down, down to right, right to up: shape 1 goes 3, 6, 12, 9.
        switch(type % 5) {
            case 0:
                if(rotation % 2 == 0) {
                    return 5;
                }
                return 10;
            case 1:
                if(rotation == 0) {
                    return 3;
                }
                if(rotation == 1) {
                    return 6;
                }
                if(rotation == 2) {
                    return 12;
                }
                return 9;
            case 2:
                if(rotation == 0) {
                    return 11;
                }
                if(rotation == 1) {
                    return 7;
                }
                if(rotation == 2) {
                    return 14;
                }
                return 13;
            case 3:
                return 15;
            case 4:
                if(rotation == 0) {
                    return 1;
                }
                if(rotation == 1) {
                    return 2;
                }
                if(rotation == 2) {
                    return 4;
                }
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Shape odds per roll of 0-99: 40% shape 0, 30% shape 1, 20% shape 2, 10% shape 3. From level
     * 5, when allowed, rolls 0-2 give shape 4 instead in either mode, or shape 0 with no mode bit.
     */
    private static int chooseNewPiece(boolean allowSpecial) {
        int type = 0;
        int roll = GameUtil.randomRange(0, 99);
        if(level >= 5 && allowSpecial && roll < 3) {
            if((modeFlags & 1) != 0 && level >= 5) {
                type = 4;
            } else {
                if((modeFlags & 2) == 0 || level < 3) {
                    return type;
                }
                type = 4;
            }
        } else {
            type = roll < 40 ? 0 : (roll < 70 ? 1 : (roll < 90 ? 2 : 3));
        }
        return type;
    }

    /**
     * A random specialTable entry in the timed mode outside level 1, else -1. Right after
     * nextLevel the first call returns the table's last entry, the special that level added; the
     * random index is drawn either way.
     */
    private int pickSpecialPiece() {
        if((modeFlags & 4) != 0 && level != 1) {
            if((modeFlags & 1) != 0) {
                int index = GameUtil.randomRange(0, this.specialTable.length - 1);
                if(pendingBonusFlag) {
                    pendingBonusFlag = false;
                    return this.specialTable[this.specialTable.length - 1];
                }
                return this.specialTable[index];
            }
            return -1;
        }
        return -1;
    }

    /**
     * A random slotBonusOrder entry in the credit mode with specials on; -1 otherwise.
     */
    private static int pickHintPiece() {
        if((modeFlags & 4) == 0) {
            return -1;
        }
        if((modeFlags & 2) != 0) {
            int index = GameUtil.randomRange(0, slotBonusOrder.length - 1);
            return slotBonusOrder[index];
        }
        return -1;
    }

    /**
     * Scatters waiting specials over empty cells before fillPieces fills them, spending bombCount
     * in the timed mode (not on level 1) or hintCount in the credit mode. If the counter covers
     * every empty cell each gets one; otherwise random cells are drawn until it is spent, e.g. 6
     * empty cells and bombCount 2 give two distinct cells. The retry loops need empty cells with
     * specialPieces -1, which dropColumns and nextLevel leave behind.
     */
    private void fillSpecials() {
        if((modeFlags & 1) != 0) {
            if(bombCount <= 0 || level == 1) {
                return;
            }
        } else if((modeFlags & 2) != 0 && hintCount <= 0) {
            return;
        }
        int emptyCount = 0;
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                if(pieceTypes[row][col] == -1) {
                    ++emptyCount;
                }
            }
        }
        // Nothing to place on a full board, and the random picks below need at least one empty
        // cell.
        if(emptyCount == 0) {
            return;
        }
        int[] emptyCells = new int[emptyCount];
        // Enough counters for every empty cell: fill them all and subtract the count.
        if((modeFlags & 1) != 0 && bombCount >= emptyCount) {
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    if(pieceTypes[row][col] == -1) {
                        specialPieces[row][col] = this.pickSpecialPiece();
                    }
                }
            }
            bombCount -= emptyCount;
            return;
        }
        if((modeFlags & 2) != 0 && hintCount >= emptyCount) {
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    if(pieceTypes[row][col] == -1) {
                        specialPieces[row][col] = 8;
                    }
                }
            }
            hintCount -= emptyCount;
            return;
        }
        int found = 0;
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                if(pieceTypes[row][col] == -1) {
                    emptyCells[found++] = row * 6 + col;
                }
            }
        }
        if((modeFlags & 1) != 0) {
            while(bombCount > 0) {
                int pick = GameUtil.randomRange(0, found - 1);
                if(specialPieces[emptyCells[pick] / 6][emptyCells[pick] % 6] != -1) {
                    continue;
                }
                specialPieces[emptyCells[pick] / 6][emptyCells[pick] % 6] = this.pickSpecialPiece();
                --bombCount;
            }
        } else if((modeFlags & 2) != 0) {
            while(hintCount > 0) {
                int pick = GameUtil.randomRange(0, found - 1);
                if(specialPieces[emptyCells[pick] / 6][emptyCells[pick] % 6] != -1) {
                    continue;
                }
                specialPieces[emptyCells[pick] / 6][emptyCells[pick] % 6] = 8;
                --hintCount;
            }
            // The credit mode also gives each remaining empty cell a 3% chance of a random
            // slotBonusOrder special, not counted against hintCount.
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    if(pieceTypes[row][col] == -1 && specialPieces[row][col] == -1 && GameUtil.randomRange(0, 99) < 3) {
                        specialPieces[row][col] = pickHintPiece();
                    }
                }
            }
        }
    }

    /**
     * Credit-mode hints for clearing cleared slots in one match: on level L from 1 to 5, clearing
     * more than L gives cleared - L, e.g. 5 slots on level 3 give 2; otherwise, and from level 6,
     * nothing. The cases fall through, which changes nothing because each later threshold is
     * higher and fails too.
     */
    private static int clearBonus(int cleared) {
        switch(level) {
            case 1:
                if(cleared >= 2) {
                    return cleared - level;
                }
            case 2:
                if(cleared >= 3) {
                    return cleared - level;
                }
            case 3:
                if(cleared >= 4) {
                    return cleared - level;
                }
            case 4:
                if(cleared >= 5) {
                    return cleared - level;
                }
            case 5:
                if(cleared >= 6) {
                    return cleared - level;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Advances one frame; keys are read as GameCanvas.wasPressed masks. Board changes are drawn
     * into the back buffer here, so paint only composites.
     */
    public final void tick() {
        // The pause mask toggles pause in states 0, 1 and 3; in the menu, level end, game over and
        // intro states a pause still set is cleared at once and the mask does not pause.
        if(GameUtils.paused) {
            if(!GameCanvas.wasPressed(65536) && this.state != 2 && this.state != 6 && this.state != 4 && this.state != 5) {
                return;
            }
            GameUtils.paused = false;
        } else if(GameCanvas.wasPressed(65536) && this.state != 2 && this.state != 6 && this.state != 4 && this.state != 5) {
            GameUtils.paused = true;
            return;
        }

        switch(this.state) {
            case 0:
                // The pre-increment happens first, then the result wraps at 1000.
                frameCounter = ++frameCounter % 1000;
                // Menu key: open the in-game menu, with state 0 kept in prevState.
                if(GameCanvas.wasPressed(1179648)) {
                    this.setState(2);
                    GameCanvas.enterMenu(false, 1);
                    return;
                }
                if(frameCounter % 2 == 0) {
                    themePhase = ++themePhase % 4;
                }
                // Timed mode: the level is won when no clears remain. Time runs only while nothing
                // falls, no sparks run and no refill check is pending (phase 2), and a freeze
                // holds it.
                if((modeFlags & 1) != 0) {
                    if(lines <= 0) {
                        lines = 0;
                        this.startLevelEnd();
                        return;
                    }
                    if(this.boardPhase != 2 && this.boardPhase != 3 && this.comboStage != 11 && phase != 2) {
                        if(freezeTimer > 0) {
                            --freezeTimer;
                        } else if(--timeLeft <= 0) {
                            this.startGameOver(1);
                        }
                    }
                } else if((modeFlags & 2) != 0 && this.boardPhase != 2 && this.boardPhase != 3 && this.comboStage != 11 && phase != 2 && credits <= 0) {
                    this.startGameOver(2);
                    return;
                }

                // Cursor moves wrap around the board and are ignored while a rotation is pending;
                // only one key is handled per tick, in this order.
                if(GameCanvas.wasPressed(4100) && pendingAction == 0) {
                    cursorRow = cursorRow == 0 ? 8 : cursorRow - 1;
                } else if(GameCanvas.wasPressed(16400) && pendingAction == 0) {
                    cursorCol = cursorCol == 0 ? 5 : cursorCol - 1;
                } else if(GameCanvas.wasPressed(8448) && pendingAction == 0) {
                    cursorRow = (cursorRow + 1) % 9;
                } else if(GameCanvas.wasPressed(32832) && pendingAction == 0) {
                    cursorCol = (cursorCol + 1) % 6;
                } else if(GameCanvas.wasPressed(1) && pendingAction == 0) {
                    if((modeFlags & 2) != 0 && credits > 3) {
                        credits -= 3;
                        this.boardPhase = 2;
                        skipAnimation = true;
                        for(int row = 0; row < 9; ++row) {
                            for(int col = 0; col < 6; ++col) {
                                if(pieceTypes[row][col] != -1) {
                                    cellAnim[row][col][1] = 0;
                                    cellAnim[row][col][2] = 1 * (8 - row) + 1 * col;
                                    cellAnim[row][col][3] = row;
                                    cellAnim[row][col][4] = 9;
                                    cellAnim[row][col][0] = 1;
                                }
                            }
                        }
                        for(int row = 0; row < 9; ++row) {
                            for(int col = 0; col < 6; ++col) {
                                this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
                            }
                        }
                    }
                } else if(GameCanvas.wasPressed(2) && pendingAction == 0) {
                    if((modeFlags & 2) != 0 && this.comboStage != 11) {
                        this.upgradeSlots();
                    }
                } else if(GameCanvas.wasPressed(262176) && this.boardPhase == 0) {
                    if(this.comboStage == 11) {
                        if((linkedA[cursorRow][cursorCol] & 2) == 0 || (linkedB[cursorRow][cursorCol] & 2) == 0) {
                            pendingAction = 11;
                        }
                    } else {
                        if(chain == -1) {
                            chain = 0;
                        }
                        pendingAction = 1;
                        this.comboStage = -1;
                        for(int row = 0; row < 9; ++row) {
                            slotFlags[row] = 0;
                        }
                    }
                }

                // One pipeline step per tick, so a turn takes two ticks.
                if(pendingAction != 0) {
                    this.resolveCell(cursorRow, cursorCol);
                }

                // The lead-in lasts ten ticks, stages 0-9, before the sparks are set up.
                if(this.comboStage >= 0 && this.comboStage < 10) {
                    ++this.comboStage;
                }

                // One spark per row whose column-0 cell is in group 3 and opens to the left,
                // starting on the board's left edge at that row's centre line in half cells and
                // moving right; e.g. row 2 gives {5, 0, 1, 25}.
                if(this.comboStage == 10) {
                    this.matchList = new Vector(0, 1);
                    for(int row = 0; row < 9; ++row) {
                        slotFlags[row] = 0;
                    }
                    for(int row = 0; row < 9; ++row) {
                        if(pieceTypes[row][0] / 5 == 3 && (pieceLinks[row][0] & 2) != 0) {
                            this.matchInfo = new int[4];
                            this.matchInfo[0] = 2 * row + 1;
                            this.matchInfo[1] = 0;
                            this.matchInfo[2] = 1;
                            this.matchInfo[3] = 25;
                            this.matchList.addElement(this.matchInfo);
                        }
                    }
                    // With moveToggle 0 the first applyMatches call moves the sparks onto the
                    // first cell centres.
                    moveToggle = 0;
                    // Credit mode: a match the player started costs a credit; every match,
                    // cascades included, adds to moveCount.
                    if((modeFlags & 2) != 0) {
                        if(phase == 1 && --credits <= 0) {
                            credits = 0;
                        }
                        ++moveCount;
                    }
                    // A match found after a refill extends the cascade, and from the second link
                    // on counts as a combo, shows the chain message and updates bestChain; a
                    // player-made match starts the chain at 1.
                    if(phase == 2) {
                        ++chain;
                        if(chain > 1) {
                            ++totalCleared;
                            animStep = -1;
                            comboTimer = 10;
                            messageState = 0;
                            if(chain > bestChain) {
                                bestChain = chain;
                            }
                        }
                    } else if(phase == 1) {
                        chain = 1;
                    }
                    this.comboStage = 11;
                }

                // While comboStage is 11 the sparks advance every tick; once none remain the match
                // is settled.
                if(this.comboStage == 11) {
                    if(this.matchList.size() == 0) {
                        // The removed pieces are now final, so saveState no longer needs their old
                        // values.
                        undoList.removeAllElements();
                        int cleared = 0;
                        // Count and reset the slots that sparks reached.
                        for(int row = 0; row < 9; ++row) {
                            if(slotInfo[row][1] == 1) {
                                ++cleared;
                                slotInfo[row][1] = 0;
                            }
                        }
                        if(cleared > 0) {
                            // Timed mode: each cleared slot lowers lines. Clearing 3 or more at
                            // once (not on level 1) adds cleared - 2 specials, e.g. 4 slots give
                            // 2, and a cascade adds chain - 1 more; clearedInChain sums clears
                            // across the cascade for bestLevelPoints.
                            if((modeFlags & 1) != 0) {
                                lines -= cleared;
                                if(cleared >= 3 && level != 1) {
                                    bombCount += cleared - 2;
                                }
                                if(chain > 1) {
                                    bombCount += chain - 1;
                                    clearedInChain += cleared;
                                    if(clearedInChain > bestLevelPoints) {
                                        bestLevelPoints = clearedInChain;
                                    }
                                } else {
                                    clearedInChain = cleared;
                                    if(clearedInChain > bestLevelPoints) {
                                        bestLevelPoints = clearedInChain;
                                    }
                                }
                            } else if((modeFlags & 2) != 0) {
                                lines += cleared;
                                hintCount += clearBonus(cleared);
                                hintCount += chain - 1;
                            }
                        } else {
                            chain = 0;
                            messageState = -1;
                            comboTimer = 0;
                        }
                        // Level end: the timed mode when lines reach 0, the credit mode on levels
                        // 1-4 once moveCount reaches 10 * level.
                        if((modeFlags & 1) != 0) {
                            if(lines <= 0) {
                                lines = 0;
                                this.startLevelEnd();
                                return;
                            }
                        } else if((modeFlags & 2) != 0 && moveCount >= 10 * level && level <= 4) {
                            this.startLevelEnd();
                            return;
                        }
                        // Otherwise the survivors fall into the gaps.
                        this.dropColumns();
                        this.comboStage = -1;
                        this.boardPhase = 2;
                    } else if(this.matchList.size() > 0) {
                        this.applyMatches();
                    }
                }

                // When everything has landed, refill: after a reshuffle the board is emptied and
                // drops in like a new level; otherwise each empty cell is armed to fall in after a
                // delay equal to its column. Specials go first because both fills look for -1
                // cells.
                if(this.boardPhase == 2) {
                    if(this.animationsDone()) {
                        this.boardPhase = 3;
                        if(skipAnimation) {
                            this.clearRegion(0, 0, 9, 6);
                            skipAnimation = false;
                            for(int row = 0; row < 9; ++row) {
                                for(int col = 0; col < 6; ++col) {
                                    cellAnim[row][col][1] = 0;
                                    cellAnim[row][col][2] = 3 * (8 - row) + 1 * col;
                                    cellAnim[row][col][3] = -1;
                                    cellAnim[row][col][4] = row;
                                    cellAnim[row][col][0] = 1;
                                }
                            }
                        } else {
                            for(int row = 0; row < 9; ++row) {
                                for(int col = 0; col < 6; ++col) {
                                    if(pieceTypes[row][col] == -1) {
                                        cellAnim[row][col][0] = 1;
                                        cellAnim[row][col][2] = 0 * (8 - row) + 1 * col;
                                    }
                                }
                            }
                        }
                        if((modeFlags & 4) != 0) {
                            this.fillSpecials();
                        }
                        this.fillPieces(0, 0, 9, 6);
                    }
                } else if(this.boardPhase == 3 && this.animationsDone()) {
                    this.boardPhase = 0;
                    phase = 2;
                    this.refreshBoard();
                    boardDirty = true;
                }

                // Per-frame upkeep of slides, floaters, the chain message, the timer bar, flying
                // effects and particles.
                this.advanceMoves();
                this.expireFloaters();
                if(comboTimer > 0) {
                    this.updateMessage(15);
                }
                this.drawProgressBar();
                this.updateEffects();
                this.updateRisers();
                riserParticles.update();
                particles.update();
                // A blast lasts while sparks run and its frame is below 7; beams last 8 frames.
                if((modeFlags & 4) != 0 && sparkles.size() > 0) {
                    for(int i = 0; i < sparkles.size(); ++i) {
                        this.sparkInfo = (int[])sparkles.elementAt(i);
                        ++this.sparkInfo[2];
                        if(this.comboStage == 11 && this.sparkInfo[2] < 7) {
                            sparkles.setElementAt(this.sparkInfo, i);
                        } else {
                            sparkles.removeElementAt(i);
                        }
                    }
                }
                if((modeFlags & 4) != 0 && stars.size() > 0) {
                    for(int i = 0; i < stars.size(); ++i) {
                        this.starInfo = (int[])stars.elementAt(i);
                        ++this.starInfo[2];
                        if(this.starInfo[2] < 8) {
                            stars.setElementAt(this.starInfo, i);
                        } else {
                            stars.removeElementAt(i);
                        }
                    }
                    return;
                }
                break;
            // Ready state: after the drop-in, the first fire press starts play and checks the
            // board with phase 2, so a path already present is settled like one after a refill.
            case 1:
                frameCounter = ++frameCounter % 1000;
                if(GameCanvas.wasPressed(1179648)) {
                    this.setState(2);
                    GameCanvas.enterMenu(false, 1);
                    return;
                }
                if(frameCounter % 2 == 0) {
                    themePhase = ++themePhase % 4;
                }
                // The drop-in ends when every piece has landed, or at once if the saved level had
                // already ended.
                if(this.boardPhase == 1) {
                    if(this.animationsDone() || gameOverFlag == 1) {
                        this.boardPhase = 0;
                        this.drawCellsRect(0, 0, 9, 6);
                    }
                } else if(GameCanvas.wasPressed(262176)) {
                    boardDirty = true;
                    this.setState(0);
                    phase = 2;
                    this.refreshBoard();
                }
                this.advanceMoves();
                this.expireFloaters();
                this.updateRisers();
                riserParticles.update();
                particles.update();
                return;
            // Menu: -2 returns to the state the menu was opened from; 17 ends play in a way that
            // depends on that state.
            case 2:
                GameUtils.paused = false;
                switch(GameCanvas.updateMenu()) {
                    case -2:
                        GameCanvas.releaseMenu();
                        this.setState(this.prevState);
                        return;
                    case 17:
                        if(this.prevState == 4) {
                            gameOverFlag = 1;
                        } else if(this.prevState == 5) {
                            gameOverFlag = 0;
                            if(bonusPoints > 0) {
                                score += bonusPoints * 5;
                            }
                            this.updateEffects();
                            this.prevState = -1;
                            this.saveState();
                            collectGarbage();
                            saveGameEnd();
                            return;
                        } else if(this.prevState == 0 || this.prevState == 1 && this.boardPhase == 0) {
                            gameOverFlag = 1;
                            GameCanvas.releaseMenu();
                            this.setState(3);
                            this.updateEffects();
                            return;
                        }
                        GameCanvas.releaseMenu();
                        this.setState(3);
                        return;
                    default:
                        return;
                }
            // Leave: save, then show the title scene.
            case 3:
                this.prevState = -1;
                this.saveState();
                collectGarbage();
                returnToTitle();
                break;
            // Level end (4) and game over (5) share this code.
            case 4:
            case 5:
                frameCounter = ++frameCounter % 1000;
                // The fall-off phase ends once the pieces have left the board.
                if(this.boardPhase == 4 && this.animationsDone()) {
                    this.boardPhase = 0;
                }
                if(frameCounter % 2 == 0) {
                    themePhase = ++themePhase % 4;
                }
                this.advanceMoves();
                this.expireFloaters();
                if(this.state == 4) {
                    // Level end: while the message slides in and holds, the board is blanked two
                    // cells per tick from both ends, cells frameCounter and 53 - frameCounter in
                    // row order, so ticks 0-28 cover all 54; e.g. tick 0 blanks (0, 0) and (8, 5).
                    // When the message has slid out, the board area is cleared once, and the timed
                    // mode spends bonus points on upgrades and shows the statistics.
                    if(messageState != -1) {
                        if(!this.updateMessage(10)) {
                            this.graphicsContext.setColor(-14671840);
                            this.graphicsContext.fillRect(20, 20, 120, 180);
                            if((modeFlags & 1) != 0) {
                                this.upgradeSlots();
                                this.drawStats();
                            }
                        } else if(frameCounter < 29) {
                            // clear the board from both ends towards the middle
                            this.graphicsContext.setColor(-14671840);
                            this.graphicsContext.fillRect(20 + frameCounter % 6 * 20, 20 + frameCounter / 6 * 20, 20, 20);
                            int mirrored = 54 - frameCounter - 1;
                            this.graphicsContext.fillRect(20 + mirrored % 6 * 20, 20 + mirrored / 6 * 20, 20, 20);
                        }
                    }
                } else if(this.state == 5) {
                    this.updateMessage(11);
                }
                // Wait for flying effects to land before moving on.
                if(effects.size() > 0) {
                    this.updateEffects();
                } else if(messageState == -1) {
                    if(!GameCanvas.wasPressed(327712) && (modeFlags & 2) == 0) {
                        if(this.state == 4 && GameUtil.randomRange(0, 99) < 8) {
                            this.launchFirework(pathFor(GameUtil.randomRange(0, 4)));
                        }
                    } else if(this.state == 4) {
                        // nextLevel and saveState run before startLevel because startLevel reloads
                        // the game from the saved values.
                        this.nextLevel();
                        gameOverFlag = 0;
                        this.saveState();
                        this.startLevel();
                    }
                    // Game over: level 0 is saved before the game-end scene.
                    if(this.state == 5) {
                        level = 0;
                        this.saveState();
                        this.prevState = -1;
                        collectGarbage();
                        saveGameEnd();
                        return;
                    }
                }
                this.updateRisers();
                riserParticles.update();
                particles.update();
                return;
            // Level intro: the text scrolls each tick; fire leaves once scroll reports done, the
            // pause mask leaves at any time, and fireworks are cleared on the way out.
            case 6:
                frameCounter = ++frameCounter % 1000;
                if(frameCounter % 2 == 0) {
                    themePhase = ++themePhase % 4;
                }
                if(this.levelText.scroll() && GameCanvas.wasPressed(262176) || GameCanvas.wasPressed(65536)) {
                    this.setState(1);
                    riserParticles.clear();
                }
                this.advanceMoves();
                this.expireFloaters();
                this.updateRisers();
                riserParticles.update();
                particles.update();
                return;
            default:
                break;
        }
    }

    /**
     * Steps each moving piece one tick and reports whether all have landed; with boardPhase 0
     * nothing moves and the answer is true. A piece waits out its delay, then falls step squared
     * pixels until that reaches its distance: from row -1 to row 8 (180 pixels) it lands at step
     * 14, since 13 * 13 = 169 is short. A landing piece is drawn into the back buffer, except when
     * falling off or during a reshuffle.
     */
    private boolean animationsDone() {
        if(this.boardPhase != 0) {
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    if(pieceTypes[row][col] != -1 && cellAnim[row][col][0] == 1) {
                        if(cellAnim[row][col][2] == 0) {
                            if(cellAnim[row][col][1] * cellAnim[row][col][1] * 1 < (cellAnim[row][col][4] - cellAnim[row][col][3]) * 20) {
                                ++cellAnim[row][col][1];
                            } else {
                                cellAnim[row][col][0] = -1;
                                if(this.boardPhase != 4 && !skipAnimation) {
                                    this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
                                    this.spriteSheet.drawAligned(this.graphicsContext, pieceTypes[row][col] % 5, 20 + col * 20, 20 + row * 20, rotationTransform(pieceRotations[row][col]));
                                }
                            }
                        }
                        if(cellAnim[row][col][2] > 0) {
                            --cellAnim[row][col][2];
                        }
                    }
                }
            }
            // Every cell is checked, empty ones included, for a moving flag still set.
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    if(cellAnim[row][col][0] == 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * One pipeline step on the cursor cell. Steps 1 and 11 lift the piece (group 4, sprites 20-24)
     * over a cleared square and move on to 2 or 12. Step 2 turns it, rechecks the board and sparks
     * the joints. Step 12 turns it while sparks run, with no board check: it leaves group 3 and
     * takes a linked neighbour's group. An empty cell ends the action.
     */
    private void resolveCell(int row, int col) {
        int nextAction;
        if(pieceTypes[row][col] != -1) {
            if(pendingAction < 2) {
                this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
                pieceTypes[row][col] = pieceTypes[row][col] % 5 + 20;
                nextAction = pendingAction + 1;
            } else if(pendingAction == 2) {
                pieceRotations[row][col] = ++pieceRotations[row][col] % 4;
                pieceLinks[row][col] = pieceConnections(pieceTypes[row][col], pieceRotations[row][col]);
                // A turn outside a match marks the next board check as player-made.
                if(this.comboStage != 11) {
                    phase = 1;
                }
                this.refreshBoard();
                this.linkCells(row, col);
                boardDirty = true;
                nextAction = 0;
            } else if(pendingAction < 12) {
                this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
                pieceTypes[row][col] = pieceTypes[row][col] % 5 + 20;
                nextAction = pendingAction + 1;
            } else {
                if(pendingAction != 12) {
                    return;
                }
                // Turning a group-3 piece first returns its adjacent group-3 cells that are not
                // marked on both sides to group 0.
                if(pieceTypes[row][col] / 5 == 3) {
                    this.markGroup(row, col, 3, 0);
                }
                pieceRotations[row][col] = ++pieceRotations[row][col] % 4;
                pieceLinks[row][col] = pieceConnections(pieceTypes[row][col], pieceRotations[row][col]);
                // The piece takes a linked neighbour's group: the first linked neighbour in group
                // 3, checked up, down, left, right, wins; otherwise the last linked neighbour's
                // group, if non-zero, spreads through its linked cells.
                int neighbourGroup = 0;
                pieceTypes[row][col] = pieceTypes[row][col] % 5 + 0;
                if(row > 0 && pieceTypes[row - 1][col] != -1 && (pieceLinks[row][col] & 1) != 0 && (pieceLinks[row - 1][col] & 4) != 0) {
                    neighbourGroup = pieceTypes[row - 1][col] / 5;
                }
                if(neighbourGroup == 3) {
                    this.markGroupTyped(row, col, 3);
                } else {
                    if(row < 8 && pieceTypes[row + 1][col] != -1 && (pieceLinks[row][col] & 4) != 0 && (pieceLinks[row + 1][col] & 1) != 0) {
                        neighbourGroup = pieceTypes[row + 1][col] / 5;
                    }
                    if(neighbourGroup == 3) {
                        this.markGroupTyped(row, col, 3);
                    } else {
                        if(col > 0 && pieceTypes[row][col - 1] != -1 && (pieceLinks[row][col] & 2) != 0 && (pieceLinks[row][col - 1] & 8) != 0) {
                            neighbourGroup = pieceTypes[row][col - 1] / 5;
                        }
                        if(neighbourGroup == 3) {
                            this.markGroupTyped(row, col, 3);
                        } else {
                            if(col < 5 && pieceTypes[row][col + 1] != -1 && (pieceLinks[row][col] & 8) != 0 && (pieceLinks[row][col + 1] & 2) != 0) {
                                neighbourGroup = pieceTypes[row][col + 1] / 5;
                            }
                            if(neighbourGroup != 0) {
                                this.markGroupTyped(row, col, neighbourGroup);
                            }
                        }
                    }
                }
                // boardDirty goes false so paint does not redo link marks while the match runs.
                this.drawCellsRect(row, col, 1, 1);
                boardDirty = false;
                nextAction = 0;
            }
        } else {
            nextAction = 0;
        }
        pendingAction = nextAction;
    }

    /**
     * After a turn, bursts particles at each joint where the piece now meets an open neighbour:
     * kind 2 if that neighbour is reached from both edges, 3 from the left only, 4 from the right
     * only, none otherwise. The joint is the middle of the shared edge, e.g. the upper joint of
     * (2, 3) is at (90, 60).
     */
    private void linkCells(int row, int col) {
        if(row > 0 && (pieceLinks[row][col] & 1) != 0 && (pieceLinks[row - 1][col] & 4) != 0) {
            int x = 20 + col * 20 + 10;
            int y = 20 + row * 20;
            if((linkedA[row - 1][col] & 1) != 0 && (linkedB[row - 1][col] & 1) != 0) {
                this.spawnParticles(2, x, y);
            } else if((linkedA[row - 1][col] & 1) != 0) {
                this.spawnParticles(3, x, y);
            } else if((linkedB[row - 1][col] & 1) != 0) {
                this.spawnParticles(4, x, y);
            }
        }
        if(col > 0 && (pieceLinks[row][col] & 2) != 0 && (pieceLinks[row][col - 1] & 8) != 0) {
            int x = 20 + col * 20;
            int y = 20 + row * 20 + 10;
            if((linkedA[row][col - 1] & 1) != 0 && (linkedB[row][col - 1] & 1) != 0) {
                this.spawnParticles(2, x, y);
            } else if((linkedA[row][col - 1] & 1) != 0) {
                this.spawnParticles(3, x, y);
            } else if((linkedB[row][col - 1] & 1) != 0) {
                this.spawnParticles(4, x, y);
            }
        }
        if(row < 8 && (pieceLinks[row][col] & 4) != 0 && (pieceLinks[row + 1][col] & 1) != 0) {
            int x = 20 + col * 20 + 10;
            int y = 20 + row * 20 + 20;
            if((linkedA[row + 1][col] & 1) != 0 && (linkedB[row + 1][col] & 1) != 0) {
                this.spawnParticles(2, x, y);
            } else if((linkedA[row + 1][col] & 1) != 0) {
                this.spawnParticles(3, x, y);
            } else if((linkedB[row + 1][col] & 1) != 0) {
                this.spawnParticles(4, x, y);
            }
        }
        if(col < 5 && (pieceLinks[row][col] & 8) != 0 && (pieceLinks[row][col + 1] & 2) != 0) {
            int x = 20 + col * 20 + 20;
            int y = 20 + row * 20 + 10;
            if((linkedA[row][col + 1] & 1) != 0 && (linkedB[row][col + 1] & 1) != 0) {
                this.spawnParticles(2, x, y);
            } else if((linkedA[row][col + 1] & 1) != 0) {
                this.spawnParticles(3, x, y);
            } else {
                if((linkedB[row][col + 1] & 1) == 0) {
                    return;
                }
                this.spawnParticles(4, x, y);
            }
        }
    }

    /**
     * Flood fill that moves a cell and its 4-neighbours in fromGroup into toGroup, ignoring
     * openings and stopping at cells with bit 2 set on both sides; each visited cell is redrawn.
     * It ends because every visited cell leaves fromGroup, as the only caller passes 3 and 0.
     */
    private void markGroup(int row, int col, int fromGroup, int toGroup) {
        if(pieceTypes[row][col] == -1) {
            return;
        }
        pieceTypes[row][col] = pieceTypes[row][col] % 5 + 5 * toGroup;
        this.drawCellsRect(row, col, 1, 1);
        if(row > 0 && ((linkedA[row - 1][col] & 2) == 0 || (linkedB[row - 1][col] & 2) == 0) && pieceTypes[row - 1][col] / 5 == fromGroup) {
            this.markGroup(row - 1, col, fromGroup, toGroup);
        }
        if(col > 0 && ((linkedA[row][col - 1] & 2) == 0 || (linkedB[row][col - 1] & 2) == 0) && pieceTypes[row][col - 1] / 5 == fromGroup) {
            this.markGroup(row, col - 1, fromGroup, toGroup);
        }
        if(row < 8 && ((linkedA[row + 1][col] & 2) == 0 || (linkedB[row + 1][col] & 2) == 0) && pieceTypes[row + 1][col] / 5 == fromGroup) {
            this.markGroup(row + 1, col, fromGroup, toGroup);
        }
        if(col < 5 && ((linkedA[row][col + 1] & 2) == 0 || (linkedB[row][col + 1] & 2) == 0) && pieceTypes[row][col + 1] / 5 == fromGroup) {
            this.markGroup(row, col + 1, fromGroup, toGroup);
        }
    }

    /**
     * Spreads group along matching openings, visiting only neighbours not yet in group, so each
     * cell changes at most once per call.
     */
    private void markGroupTyped(int row, int col, int group) {
        if(pieceTypes[row][col] == -1) {
            return;
        }
        pieceTypes[row][col] = pieceTypes[row][col] % 5 + 5 * group;
        this.drawCellsRect(row, col, 1, 1);
        if(row > 0 && (pieceLinks[row][col] & 1) != 0 && (pieceLinks[row - 1][col] & 4) != 0 && pieceTypes[row - 1][col] / 5 != group) {
            this.markGroupTyped(row - 1, col, group);
        }
        if(col > 0 && (pieceLinks[row][col] & 2) != 0 && (pieceLinks[row][col - 1] & 8) != 0 && pieceTypes[row][col - 1] / 5 != group) {
            this.markGroupTyped(row, col - 1, group);
        }
        if(row < 8 && (pieceLinks[row][col] & 4) != 0 && (pieceLinks[row + 1][col] & 1) != 0 && pieceTypes[row + 1][col] / 5 != group) {
            this.markGroupTyped(row + 1, col, group);
        }
        if(col < 5 && (pieceLinks[row][col] & 8) != 0 && (pieceLinks[row][col + 1] & 2) != 0 && pieceTypes[row][col + 1] / 5 != group) {
            this.markGroupTyped(row, col + 1, group);
        }
    }

    /**
     * Empties the rectangle: type and rotation -1, no openings and no marks. Specials and fall
     * state are left as they are.
     */
    private void clearRegion(int startRow, int startCol, int rows, int cols) {
        for(int row = startRow; row < startRow + rows; ++row) {
            for(int col = startCol; col < startCol + cols; ++col) {
                pieceTypes[row][col] = -1;
                pieceRotations[row][col] = -1;
                pieceLinks[row][col] = 0;
                linkedA[row][col] = 0;
                linkedB[row][col] = 0;
            }
        }
    }

    /**
     * Recomputes groups: strip them, flood from each column-0 cell open to the left (group 1,
     * linkedA bit 1), then from each column-5 cell open to the right (group 2, linkedB bit 1). A
     * column-0 cell reached from both starts markFullRow and the lead-in. The floods skip cells
     * whose bit 1 is set, so since the last check the marks must have moved to bit 2 (paint,
     * drawCellsRect) or been zeroed.
     */
    private void refreshBoard() {
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                pieceTypes[row][col] %= 5;
            }
        }
        for(int row = 0; row < 9; ++row) {
            if((pieceLinks[row][0] & 2) != 0 && (linkedA[row][0] & 1) == 0) {
                this.markConnectedA(row, 0);
            }
        }
        for(int row = 0; row < 9; ++row) {
            if((pieceLinks[row][5] & 8) != 0 && (linkedB[row][5] & 1) == 0) {
                this.markConnectedB(row, 5);
            }
        }
        boolean found = false;
        for(int row = 0; row < 9; ++row) {
            // a path connected to both sides starts a match
            if((linkedA[row][0] & 1) != 0 && (linkedB[row][0] & 1) != 0 && pieceTypes[row][0] / 5 != 3) {
                this.markFullRow(row, 0);
                this.comboStage = 0;
                found = true;
            }
        }
        if(!found) {
            phase = 0;
            chain = 0;
        }
    }

    /**
     * Depth-first flood through matching openings: a cell open right (8) joins its right neighbour
     * only if that one is open left (2); bit 1 marks visited cells.
     */
    private void markConnectedA(int row, int col) {
        linkedA[row][col] |= 1;
        pieceTypes[row][col] = pieceTypes[row][col] % 5 + 5;
        if(row > 0 && (pieceLinks[row][col] & 1) != 0 && (pieceLinks[row - 1][col] & 4) != 0 && (linkedA[row - 1][col] & 1) == 0) {
            this.markConnectedA(row - 1, col);
        }
        if(col > 0 && (pieceLinks[row][col] & 2) != 0 && (pieceLinks[row][col - 1] & 8) != 0 && (linkedA[row][col - 1] & 1) == 0) {
            this.markConnectedA(row, col - 1);
        }
        if(row < 8 && (pieceLinks[row][col] & 4) != 0 && (pieceLinks[row + 1][col] & 1) != 0 && (linkedA[row + 1][col] & 1) == 0) {
            this.markConnectedA(row + 1, col);
        }
        if(col < 5 && (pieceLinks[row][col] & 8) != 0 && (pieceLinks[row][col + 1] & 2) != 0 && (linkedA[row][col + 1] & 1) == 0) {
            this.markConnectedA(row, col + 1);
        }
    }

    /**
     * The same flood from the right edge, writing linkedB and group 2 (overwriting group 1 where
     * both reach).
     */
    private void markConnectedB(int row, int col) {
        linkedB[row][col] |= 1;
        pieceTypes[row][col] = pieceTypes[row][col] % 5 + 10;
        if(row > 0 && (pieceLinks[row][col] & 1) != 0 && (pieceLinks[row - 1][col] & 4) != 0 && (linkedB[row - 1][col] & 1) == 0) {
            this.markConnectedB(row - 1, col);
        }
        if(col > 0 && (pieceLinks[row][col] & 2) != 0 && (pieceLinks[row][col - 1] & 8) != 0 && (linkedB[row][col - 1] & 1) == 0) {
            this.markConnectedB(row, col - 1);
        }
        if(row < 8 && (pieceLinks[row][col] & 4) != 0 && (pieceLinks[row + 1][col] & 1) != 0 && (linkedB[row + 1][col] & 1) == 0) {
            this.markConnectedB(row + 1, col);
        }
        if(col < 5 && (pieceLinks[row][col] & 8) != 0 && (pieceLinks[row][col + 1] & 2) != 0 && (linkedB[row][col + 1] & 1) == 0) {
            this.markConnectedB(row, col + 1);
        }
    }

    /**
     * Floods group 3 over cells reached from both edges, stepping between any 4-neighbours that
     * have both bit-1 marks rather than following openings, and stopping at cells already in group
     * 3. Column-0 cells open to the left flag their row for the lead-in.
     */
    private void markFullRow(int row, int col) {
        pieceTypes[row][col] = pieceTypes[row][col] % 5 + 15;
        if(col == 0 && (pieceLinks[row][0] & 2) != 0) {
            slotFlags[row] = 1;
        }
        if(row > 0 && (linkedA[row - 1][col] & 1) != 0 && (linkedB[row - 1][col] & 1) != 0 && pieceTypes[row - 1][col] / 5 != 3) {
            this.markFullRow(row - 1, col);
        }
        if(col > 0 && (linkedA[row][col - 1] & 1) != 0 && (linkedB[row][col - 1] & 1) != 0 && pieceTypes[row][col - 1] / 5 != 3) {
            this.markFullRow(row, col - 1);
        }
        if(row < 8 && (linkedA[row + 1][col] & 1) != 0 && (linkedB[row + 1][col] & 1) != 0 && pieceTypes[row + 1][col] / 5 != 3) {
            this.markFullRow(row + 1, col);
        }
        if(col < 5 && (linkedA[row][col + 1] & 1) != 0 && (linkedB[row][col + 1] & 1) != 0 && pieceTypes[row][col + 1] / 5 != 3) {
            this.markFullRow(row, col + 1);
        }
    }

    // Moves the sparks that run along a matched path; positions are in half-cell units.
    private void applyMatches() {
        // Handles every spark present at entry; sparks added by branching wait for the next call.
        // Positions count half cells, so cell = position / 2 and odd values are cell centres. On
        // moving calls a spark steps onto a centre and needs the piece open on the side it came
        // from; on branching calls it leaves through every other opening, removing the piece.
        int removeCount = 0;
        int size = this.matchList.size();
        int[] removed = new int[size];
        for(int index = 0; index < size; ++index) {
            this.matchInfo = (int[])this.matchList.elementAt(index);
            int direction = this.matchInfo[2];
            int posRow = this.matchInfo[0];
            int posCol = this.matchInfo[1];
            // Frames cycle 25, 26, 27, 28, 25 ..., and branches copy the current frame.
            this.matchInfo[3] = 25 + (this.matchInfo[3] - 25 + 1) % 4;
            int frame = this.matchInfo[3];
            if(moveToggle != 1) {
                this.matchInfo[0] = this.matchInfo[0] + pieceDirection(direction, 4);
                this.matchInfo[1] = this.matchInfo[1] + pieceDirection(direction, 5);
            }
            int row = this.matchInfo[0] / 2;
            int col = this.matchInfo[1] / 2;
            // Clamp to the board's 18 by 12 half cells; a spark outside them differs from its
            // clamped value and is handled in the last branch below.
            int clampedRow = this.matchInfo[0] < 0 ? 0 : this.matchInfo[0];
            if(clampedRow >= 18) {
                clampedRow = 17;
            }
            int clampedCol = this.matchInfo[1] < 0 ? 0 : this.matchInfo[1];
            // Crossing the right edge (half-column 12) scores that row's slot: 10 * (level + 1) *
            // chain timed, 10 * 2^level * chain in credit mode, e.g. level 2, chain 1 gives 30 or
            // 40. A slot not already sliding starts a slide, a rocket, a falling old icon and a
            // flying points number.
            if(clampedCol >= 12) {
                clampedCol = 11;
                slotInfo[row][1] = 1;
                int points = 0;
                if((modeFlags & 1) != 0) {
                    points = 10 * (slotInfo[row][0] + 1) * chain;
                } else if((modeFlags & 2) != 0) {
                    points = 10 * (1 << slotInfo[row][0]) * chain;
                }
                score += points;
                levelPoints += points;
                if(slotActive[row] != 1) {
                    slotActive[row] = 1;
                    ++pendingAnims;
                    columnDrop[row] = 0;
                    this.riserInfo = new int[3];
                    this.riserInfo[0] = 41;
                    this.riserInfo[1] = row;
                    this.riserInfo[2] = -1;
                    risers.addElement(this.riserInfo);
                    this.floaterInfo = new int[4];
                    this.floaterInfo[0] = slotPositions[2][0];
                    this.floaterInfo[1] = 20 + row * 20;
                    this.floaterInfo[2] = slotInfo[row][0];
                    this.floaterInfo[3] = -1;
                    scoreFloaters.addElement(this.floaterInfo);
                    this.effectInfo = new int[7];
                    this.effectInfo[0] = 11;
                    this.effectInfo[2] = 140;
                    this.effectInfo[1] = 20 + 20 * row;
                    this.effectInfo[3] = 0;
                    this.effectInfo[6] = points;
                    this.effectInfo[4] = -16;
                    this.effectInfo[5] = this.effectInfo[1];
                    effects.addElement(this.effectInfo);
                }
            }

            // Inside the board: drop the spark if the cell is empty or not on the spanning path.
            if(clampedRow == this.matchInfo[0] && clampedCol == this.matchInfo[1]) {
                if(pieceTypes[row][col] == -1) {
                    removed[removeCount++] = index;
                } else if(pieceTypes[row][col] / 5 != 3) {
                    removed[removeCount++] = index;
                } else {
                    // Bit 2 on both sides marks the cell as passed by a spark.
                    if((linkedA[row][col] & 2) == 0) {
                        linkedA[row][col] |= 2;
                    }
                    if((linkedB[row][col] & 2) == 0) {
                        linkedB[row][col] |= 2;
                    }
                    // Moving call: keep the spark only if the piece opens toward where it came
                    // from (moving down, direction 0, needs the up opening 1, and so on); a
                    // special on the cell fires once.
                    if(moveToggle != 1) {
                        boolean open = false;
                        if(direction == 0 ? (pieceLinks[row][col] & 1) != 0
                                : (direction == 1 ? (pieceLinks[row][col] & 2) != 0
                                : (direction == 2 ? (pieceLinks[row][col] & 4) != 0 : direction == 3 && (pieceLinks[row][col] & 8) != 0))) {
                            open = true;
                        }
                        if(open) {
                            this.matchList.setElementAt(this.matchInfo, index);
                            if((modeFlags & 4) != 0 && specialPieces[row][col] != -1) {
                                this.handleSpecial(row, col);
                                specialPieces[row][col] = -1;
                            }
                        } else {
                            removed[removeCount++] = index;
                        }
                        this.spawnParticles(0, 20 + posCol * 20 / 2, 20 + posRow * 20 / 2);
                    } else {
                        boolean branched = false;
                        if((pieceLinks[row][col] & 1) != 0 && direction != 0) {
                            this.matchInfo = new int[4];
                            this.matchInfo[2] = 2;
                            this.matchInfo[0] = posRow - 1;
                            this.matchInfo[1] = posCol;
                            this.matchInfo[3] = frame;
                            this.matchList.setElementAt(this.matchInfo, index);
                            branched = true;
                        }
                        if((pieceLinks[row][col] & 2) != 0 && direction != 1) {
                            this.matchInfo = new int[4];
                            this.matchInfo[2] = 3;
                            this.matchInfo[0] = posRow;
                            this.matchInfo[1] = posCol - 1;
                            this.matchInfo[3] = frame;
                            if(branched) {
                                this.matchList.addElement(this.matchInfo);
                            } else {
                                this.matchList.setElementAt(this.matchInfo, index);
                                branched = true;
                            }
                        }
                        if((pieceLinks[row][col] & 4) != 0 && direction != 2) {
                            this.matchInfo = new int[4];
                            this.matchInfo[2] = 0;
                            this.matchInfo[0] = posRow + 1;
                            this.matchInfo[1] = posCol;
                            this.matchInfo[3] = frame;
                            if(branched) {
                                this.matchList.addElement(this.matchInfo);
                            } else {
                                this.matchList.setElementAt(this.matchInfo, index);
                                branched = true;
                            }
                        }
                        if((pieceLinks[row][col] & 8) != 0 && direction != 3) {
                            this.matchInfo = new int[4];
                            this.matchInfo[2] = 1;
                            this.matchInfo[0] = posRow;
                            this.matchInfo[1] = posCol + 1;
                            this.matchInfo[3] = frame;
                            if(branched) {
                                this.matchList.addElement(this.matchInfo);
                            } else {
                                this.matchList.setElementAt(this.matchInfo, index);
                                branched = true;
                            }
                        }
                        if(branched) {
                            score += 1 * chain;
                            levelPoints += 1 * chain;
                        } else {
                            removed[removeCount++] = index;
                        }
                        this.lastGroup = new int[4];
                        this.lastGroup[0] = row;
                        this.lastGroup[1] = col;
                        this.lastGroup[2] = pieceTypes[row][col];
                        this.lastGroup[3] = pieceRotations[row][col];
                        undoList.addElement(this.lastGroup);
                        this.spawnParticles(0, 20 + posCol * 20 / 2, 20 + posRow * 20 / 2);
                        pieceTypes[row][col] = -1;
                        this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
                    }
                }
            } else {
                pieceTypes[clampedRow / 2][clampedCol / 2] = -1;
                removed[removeCount++] = index;
            }
        }
        // Remove in reverse index order so the earlier indices stay valid.
        if(--removeCount >= 0) {
            for(int i = removeCount; i >= 0; --i) {
                this.matchList.removeElementAt(removed[i]);
            }
        }
        moveToggle = (moveToggle + 1) % 2;
    }

    /**
     * Step of a direction on axis 4 (rows) or 5 (columns): 0 is +1 row, 1 is +1 column, 2 is -1
     * row, 3 is -1 column, anything else 0.
     */
    private static int pieceDirection(int direction, int axis) {
        switch(direction) {
            case 0:
                if(axis == 4) {
                    return 1;
                }
                break;
            case 1:
                if(axis == 5) {
                    return 1;
                }
                break;
            case 2:
                if(axis == 4) {
                    return -1;
                }
                break;
            case 3:
                if(axis == 5) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Slides each active slot 5 pixels left per tick from slotOffset and stops it once its x is
     * left of slotPositions[2][0] (139). With a 176-pixel-wide screen slotOffset is 186, and the
     * slot stops on the tick after columnDrop reaches 10 (186 - 50 = 136).
     */
    private void advanceMoves() {
        if(pendingAnims == 0) {
            return;
        }
        for(int row = 0; row < 9; ++row) {
            if(slotActive[row] == 1) {
                if(slotOffset + columnDrop[row] * -5 < slotPositions[2][0]) {
                    slotActive[row] = 0;
                    --pendingAnims;
                } else {
                    ++columnDrop[row];
                }
            }
        }
    }

    /**
     * Steps every floater and drops those whose fall, step squared, has reached 20 pixels below
     * the screen bottom, removing in reverse index order.
     */
    private void expireFloaters() {
        if(this.scoreFloaters != null && this.scoreFloaters.size() > 0) {
            int removeCount = 0;
            int size = this.scoreFloaters.size();
            int[] removed = new int[size];
            for(int index = 0; index < size; ++index) {
                this.floaterInfo = (int[])this.scoreFloaters.elementAt(index);
                int y = this.floaterInfo[1];
                int step = ++this.floaterInfo[3];
                if(step * step * 1 >= GameUtils.screenHeight - y + 20) {
                    removed[removeCount++] = index;
                } else {
                    this.scoreFloaters.setElementAt(this.floaterInfo, index);
                }
            }
            if(--removeCount >= 0) {
                for(int i = removeCount; i >= 0; --i) {
                    this.scoreFloaters.removeElementAt(removed[i]);
                }
            }
        }
    }

    /**
     * Fires the special on a cell a spark just entered. A 5 is first re-picked for the mode until
     * it is not 5. 3 empties the 3x3 around the cell and 9 the cell's row and column, 2 points a
     * piece, sparing cells marked on both sides; 4 takes the piece off the path, so the spark dies
     * at the next branching step; 10 pulls every special on the board to this cell; others fly to
     * their counter.
     */
    private void handleSpecial(int row, int col) {
        while(specialPieces[row][col] == 5) {
            if((modeFlags & 1) != 0) {
                specialPieces[row][col] = this.pickSpecialPiece();
            } else if((modeFlags & 2) != 0) {
                specialPieces[row][col] = pickHintPiece();
            }
        }
        // Redraw the square and piece before any removals below.
        this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
        this.spriteSheet.drawAligned(this.graphicsContext, pieceTypes[row][col], 20 + col * 20, 20 + row * 20, rotationTransform(pieceRotations[row][col]));
        switch(specialPieces[row][col]) {
            case 3:
                for(int r = row - 1; r <= row + 1; ++r) {
                    for(int c = col - 1; c <= col + 1; ++c) {
                        if(r >= 0 && r < 9 && c >= 0 && c < 6) {
                            if((linkedA[r][c] & 2) != 0 && (linkedB[r][c] & 2) != 0) {
                                specialPieces[r][c] = -1;
                            } else if(pieceTypes[r][c] != -1) {
                                pieceTypes[r][c] = -1;
                                specialPieces[r][c] = -1;
                                score += 2;
                                levelPoints += 2;
                                this.spriteSheet.drawAt(this.graphicsContext, (r + c) % 2 == 0 ? 42 : 43, 20 + c * 20, 20 + r * 20);
                            }
                        }
                    }
                }
                this.sparkInfo = new int[3];
                this.sparkInfo[0] = row;
                this.sparkInfo[1] = col;
                this.sparkInfo[2] = 0;
                sparkles.addElement(this.sparkInfo);
                return;
            case 4:
                pieceTypes[row][col] = pieceTypes[row][col] % 5;
                linkedA[row][col] = 0;
                linkedB[row][col] = 0;
                this.drawCellsRect(row, col, 1, 1);
                return;
            case 9:
                for(int r = 0; r < 9; ++r) {
                    if(((linkedA[r][col] & 2) == 0 || (linkedB[r][col] & 2) == 0) && pieceTypes[r][col] != -1) {
                        pieceTypes[r][col] = -1;
                        specialPieces[r][col] = -1;
                        score += 2;
                        levelPoints += 2;
                        this.spriteSheet.drawAt(this.graphicsContext, (r + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + r * 20);
                    }
                }
                for(int c = 0; c < 6; ++c) {
                    if(((linkedA[row][c] & 2) == 0 || (linkedB[row][c] & 2) == 0) && pieceTypes[row][c] != -1) {
                        pieceTypes[row][c] = -1;
                        specialPieces[row][c] = -1;
                        score += 2;
                        levelPoints += 2;
                        this.spriteSheet.drawAt(this.graphicsContext, (row + c) % 2 == 0 ? 42 : 43, 20 + c * 20, 20 + row * 20);
                    }
                }
                this.starInfo = new int[3];
                this.starInfo[0] = row;
                this.starInfo[1] = col;
                this.starInfo[2] = 0;
                stars.addElement(this.starInfo);
                return;
            case 10:
                for(int r = 0; r < 9; ++r) {
                    for(int c = 0; c < 6; ++c) {
                        if(specialPieces[r][c] != -1) {
                            this.effectInfo = new int[7];
                            this.effectInfo[0] = specialPieces[r][c];
                            this.effectInfo[1] = 20 + 20 * r;
                            this.effectInfo[2] = 20 + 20 * c;
                            this.effectInfo[3] = 0;
                            if(r == row && c == col) {
                                this.effectInfo[6] = 6;
                            } else {
                                this.effectInfo[6] = -1;
                            }
                            this.effectInfo[4] = 20 + 20 * col;
                            this.effectInfo[5] = 20 + 20 * row;
                            effects.addElement(this.effectInfo);
                            specialPieces[r][c] = -1;
                        }
                    }
                }
                return;
            default:
                this.effectInfo = new int[7];
                this.effectInfo[0] = specialPieces[row][col];
                this.effectInfo[1] = 20 + 20 * row;
                this.effectInfo[2] = 20 + 20 * col;
                this.effectInfo[3] = 0;
                this.effectInfo[6] = bonusKind(specialPieces[row][col]);
                this.effectInfo[4] = slotPositions[bonusKind(specialPieces[row][col])][0];
                this.effectInfo[5] = slotPositions[bonusKind(specialPieces[row][col])][1];
                effects.addElement(this.effectInfo);
                break;
        }
    }

    /**
     * Applies a landed effect's bonus by kind: 0, 1, 2 add 1, 2, 5 bonus points; 6 adds 10 seconds
     * up to 120; 7 freezes time for 10 seconds; 8 adds a credit up to 999; 10 sends one more
     * flight from where it landed up past the top edge, and that flight's landing does nothing.
     * Kind 10 reads this.effectInfo, so it needs the effect updateEffects has just landed there.
     */
    private void applyBonus(int kind) {
        switch(kind) {
            case 0:
                ++bonusPoints;
                return;
            case 1:
                bonusPoints += 2;
                return;
            case 2:
                bonusPoints += 5;
                return;
            case 6:
                // Ten seconds in ticks; ticks per second are rounded down before multiplying.
                timeLeft += 1000 / GameUtil.AVG_TICK * 10;
                if(timeLeft > 120000 / GameUtil.AVG_TICK) {
                    timeLeft = 120000 / GameUtil.AVG_TICK;
                    return;
                }
                break;
            case 7:
                freezeTimer = 1000 / GameUtil.AVG_TICK * 10;
                return;
            case 8:
                if(++credits > 999) {
                    credits = 999;
                    return;
                }
                break;
            case 10: {
                if(this.effectInfo[5] == -20) {
                    return;
                }
                // send a copy flying off the top of the screen
                int[] followUp = new int[7];
                followUp[0] = 10;
                followUp[1] = this.effectInfo[5];
                followUp[2] = this.effectInfo[4];
                followUp[3] = 0;
                followUp[6] = -1;
                followUp[4] = followUp[2];
                followUp[5] = -20;
                effects.addElement(followUp);
                this.effectInfo[6] = -1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps a special to the slotPositions index its icon flies to: 1 bonus counter, 4 timer bar, 3
     * credit counter, else -1. Every special that reaches handleSpecial's last case from slotOrder
     * or slotBonusOrder maps to a valid index.
     */
    private static int bonusKind(int special) {
        switch(special) {
            case 0:
            case 1:
            case 2:
                return 1;
            case 6:
            case 7:
                return 4;
            case 8:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Steps every flying effect; an effect lands on the call after step 10, or at once in state 3.
     * Landing resolves outcome [6]: 2 upgrades the slot at the target y, 0 adds a score bonus and
     * sends the next bonus flight, anything else goes to applyBonus. Landings burst particles at
     * the target unless the outcome is 4, -1 or 2.
     */
    private void updateEffects() {
        int removeCount = 0;
        int size;
        if((size = effects.size()) == 0) {
            return;
        }
        int[] removed = new int[size];
        for(int index = 0; index < size; ++index) {
            this.effectInfo = (int[])effects.elementAt(index);
            if(++this.effectInfo[3] <= 10 && this.state != 3) {
                effects.setElementAt(this.effectInfo, index);
            } else {
                int targetY = this.effectInfo[5];
                if(this.effectInfo[6] == 2) {
                    // Slot row from the target y, e.g. y 80 is row 3.
                    int slot = (targetY - slotPositions[2][1]) / 20;
                    slotInfo[slot][1] = 0;
                    // Credit mode cancels the upgrade if credits fell to 2 or fewer while it flew.
                    if((modeFlags & 2) != 0 && credits <= 2) {
                        removed[removeCount++] = index;
                        continue;
                    }
                    // A slot already at level 4 stays there at no cost; otherwise the credit mode
                    // pays 2, and the slot slides in anew while its previous icon falls away.
                    if(++slotInfo[slot][0] > 4) {
                        slotInfo[slot][0] = 4;
                    } else {
                        if((modeFlags & 2) != 0) {
                            credits -= 2;
                        }
                        if(slotActive[slot] != 1) {
                            ++pendingAnims;
                            slotActive[slot] = 1;
                            columnDrop[slot] = 0;
                            this.riserInfo = new int[3];
                            this.riserInfo[0] = 41;
                            this.riserInfo[1] = slot;
                            this.riserInfo[2] = -1;
                            risers.addElement(this.riserInfo);
                            this.floaterInfo = new int[4];
                            this.floaterInfo[0] = slotPositions[2][0];
                            this.floaterInfo[1] = 20 + slot * 20;
                            this.floaterInfo[2] = slotInfo[slot][0] - 1;
                            this.floaterInfo[3] = -1;
                            scoreFloaters.addElement(this.floaterInfo);
                        }
                    }
                } else if(this.effectInfo[6] == 0) {
                    // Bonus flights of 1, 2 or 5 points add 5, 10 or 25 score; the next flight
                    // follows while points remain, so they drain one flight per landing.
                    switch(this.effectInfo[0]) {
                        case 0:
                            score += 5;
                            levelPoints += 5;
                            break;
                        case 1:
                            score += 10;
                            levelPoints += 10;
                            break;
                        case 2:
                            score += 25;
                            levelPoints += 25;
                            break;
                        default:
                            break;
                    }
                    if(bonusPoints > 0 && this.state != 3) {
                        this.spawnBonus();
                    }
                } else {
                    this.applyBonus(this.effectInfo[0]);
                }
                removed[removeCount++] = index;
                if(this.effectInfo[6] != 4 && this.effectInfo[6] != -1 && this.effectInfo[6] != 2) {
                    this.spawnParticles(1, this.effectInfo[4] + 5, this.effectInfo[5] + 5);
                }
            }
        }
        if(--removeCount >= 0) {
            for(int i = removeCount; i >= 0; --i) {
                effects.removeElementAt(removed[i]);
            }
        }
    }

    /**
     * Moves each rocket 5 pixels right and 5 up per tick from x 150 beside its slot, trailing
     * particles; past the right screen edge it is removed and a firework launches, in the timed
     * mode with the slot level's pattern, in the credit mode with a random one of the first
     * min(level, 4).
     */
    private void updateRisers() {
        int removeCount = 0;
        int size;
        if((size = risers.size()) == 0) {
            return;
        }
        int[] removed = new int[size];
        for(int index = 0; index < size; ++index) {
            this.riserInfo = (int[])risers.elementAt(index);
            int frame = this.riserInfo[0];
            // frame % 1 is 0, so the sprite index stays as set.
            this.riserInfo[0] = frame + (1 + frame - 1) % 1;
            int slot = this.riserInfo[1];
            int step = ++this.riserInfo[2];
            this.spawnParticles(0, 150 + 5 * step + 5, 20 + (slot + 1) * 20 - 5 * step - 12);
            if(150 + 5 * step > GameUtils.screenWidth) {
                removed[removeCount++] = index;
                if((modeFlags & 1) != 0) {
                    this.launchFirework(pathFor(slotInfo[slot][0]));
                } else if((modeFlags & 2) != 0) {
                    this.launchFirework(pathFor(GameUtil.randomRange(0, (level > 4 ? 4 : level) - 1)));
                }
            } else {
                risers.setElementAt(this.riserInfo, index);
            }
        }
        if(--removeCount >= 0) {
            for(int i = removeCount; i >= 0; --i) {
                risers.removeElementAt(removed[i]);
            }
        }
    }

    /**
     * Compacts each column downward after a match. Survivors are collected bottom-up with their
     * old rows and rewritten from row 8 up, each falling from its old row to its new one with its
     * special; the top rows left over become empty with no special. Link marks are zeroed, and the
     * back buffer's board is blanked so paint draws the falling pieces until they land.
     */
    private void dropColumns() {
        int stackIndex = 0;
        for(int col = 0; col < 6; ++col) {
            for(int row = 8; row >= 0; --row) {
                if(pieceTypes[row][col] == -1) {
                    ++this.columnFill[col];
                } else {
                    this.columnStacks[stackIndex][col][0] = pieceTypes[row][col] % 5;
                    this.columnStacks[stackIndex][col][1] = pieceRotations[row][col];
                    this.columnStacks[stackIndex++][col][2] = row;
                }
                linkedA[row][col] = 0;
                linkedB[row][col] = 0;
            }
            // Lowest empty row before compaction; cells from it up restart their fall step with a
            // delay equal to the column, while pieces below it have start equal to target and land
            // on the next check.
            int lowestEmpty = -1;
            for(int row = 8; row >= 0; --row) {
                if(pieceTypes[row][col] == -1) {
                    lowestEmpty = row;
                    break;
                }
            }
            // E.g. with rows 5 and 8 emptied, the pieces from rows 7, 6, 4, 3, 2, 1, 0 move to
            // rows 8 down to 2, and rows 0 and 1 become empty.
            int source = 0;
            for(int row = 8; row > this.columnFill[col] - 1; --row) {
                cellAnim[row][col][3] = this.columnStacks[source][col][2];
                cellAnim[row][col][4] = row;
                pieceTypes[row][col] = this.columnStacks[source][col][0];
                pieceRotations[row][col] = this.columnStacks[source++][col][1];
                pieceLinks[row][col] = pieceConnections(pieceTypes[row][col], pieceRotations[row][col]);
                cellAnim[row][col][0] = 1;
                // Reading the special from the old row works because a piece's old row is never
                // below its new one, so that row has not been rewritten yet.
                if((modeFlags & 4) != 0) {
                    specialPieces[row][col] = specialPieces[cellAnim[row][col][3]][col];
                }
            }
            for(int row = this.columnFill[col] - 1; row >= 0; --row) {
                pieceTypes[row][col] = -1;
                pieceRotations[row][col] = -1;
                pieceLinks[row][col] = 0;
                // Empty rows get a start row above the board (row - fill) but stay idle until the
                // refill arms them.
                cellAnim[row][col][3] = row - this.columnFill[col];
                cellAnim[row][col][4] = row;
                cellAnim[row][col][0] = 0;
                specialPieces[row][col] = -1;
            }
            for(int row = lowestEmpty; row >= 0; --row) {
                cellAnim[row][col][1] = 0;
                cellAnim[row][col][2] = 0 * (8 - row) + 1 * col;
            }
            this.columnFill[col] = 0;
            for(int i = 0; i < 9; ++i) {
                this.columnStacks[i][col][0] = 0;
                this.columnStacks[i][col][1] = 0;
            }
            stackIndex = 0;
        }
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
            }
        }
    }

    /**
     * Turns a quarter-turn count into the transform code drawAligned takes: 0, 6, 3, 5 for 0-3,
     * and 0 for anything else such as -1.
     */
    private static int rotationTransform(int rotation) {
        switch(rotation) {
            case 0:
                return 0;
            case 1:
                return 6;
            case 2:
                return 3;
            case 3:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Sends slot upgrades to random slots below level 4 that are not awaiting one. Timed mode:
     * each 5 bonus points buy one, at most one per such slot, e.g. 12 points with 9 open slots
     * send 2 and keep 2; its count excludes only maxed slots, so it expects none in flight. Credit
     * mode: one per call while credits exceed 2, paid on landing.
     */
    private void upgradeSlots() {
        if((modeFlags & 1) != 0) {
            if(bonusPoints < 5) {
                return;
            }
            int count = bonusPoints / 5;
            int openSlots = 9;
            for(int slot = 0; slot < 9; ++slot) {
                if(slotInfo[slot][0] == 4) {
                    --openSlots;
                }
            }
            if(openSlots == 0) {
                return;
            }
            if(count > openSlots) {
                bonusPoints -= 5 * openSlots;
                count = openSlots;
            } else {
                bonusPoints -= 5 * count;
            }
            int sent = 0;
            while(sent < count) {
                int start = 0;
                while(true) {
                    int slot = GameUtil.randomRange(start, 8);
                    if(slotInfo[slot][1] != 2 && slotInfo[slot][0] != 4) {
                        slotInfo[slot][1] = 2;
                        this.effectInfo = new int[7];
                        this.effectInfo[0] = 2;
                        this.effectInfo[6] = 2;
                        this.effectInfo[2] = slotPositions[1][0];
                        this.effectInfo[1] = slotPositions[1][1];
                        this.effectInfo[3] = 0;
                        this.effectInfo[4] = slotPositions[2][0];
                        this.effectInfo[5] = slotPositions[2][1] + 20 * slot;
                        effects.addElement(this.effectInfo);
                        ++sent;
                        break;
                    }
                    start = 0;
                }
            }
        } else if((modeFlags & 2) != 0) {
            if(credits <= 2) {
                return;
            }
            int openSlots = 9;
            for(int slot = 0; slot < 9; ++slot) {
                if(slotInfo[slot][1] == 2 || slotInfo[slot][0] == 4) {
                    --openSlots;
                }
            }
            if(openSlots == 0) {
                return;
            }
            int start = 0;
            while(true) {
                int slot = GameUtil.randomRange(start, 8);
                if(slotInfo[slot][1] != 2 && slotInfo[slot][0] != 4) {
                    slotInfo[slot][1] = 2;
                    this.effectInfo = new int[7];
                    this.effectInfo[0] = 8;
                    this.effectInfo[6] = 2;
                    this.effectInfo[2] = slotPositions[3][0];
                    this.effectInfo[1] = slotPositions[3][1];
                    this.effectInfo[3] = 0;
                    this.effectInfo[4] = slotPositions[2][0];
                    this.effectInfo[5] = slotPositions[2][1] + 20 * slot;
                    effects.addElement(this.effectInfo);
                    return;
                }
                start = 0;
            }
        }
    }

    /**
     * Sprite offset of a special's current frame, four per special from index 47; e.g. special 3
     * in phase 2 is 47 + 14 = 61.
     */
    private static int themeFrame(int special) {
        return 4 * special + themePhase;
    }

    // Slides the message sprite in, holds it and slides it out; false once it is gone.
    private boolean updateMessage(int id) {
        if(messageState == -1) {
            return false;
        }
        // The slide eases by a square law: sliding in puts textX at centerX - (steps - animStep)
        // squared, reaching centerX when animStep equals steps; sliding out puts it at centerX +
        // animStep squared.
        int width = this.fontSheet.getImageWidth(id);
        int centerX = (GameUtils.screenWidth - width) / 2;
        if(id == 15 && chain > 0) {
            savedChain = chain;
        }
        switch(messageState) {
            case 0: {
                int travel = centerX + width;
                int steps = Trig.sqrt(travel / 1 << 8) >> 8;
                if(++animStep > steps) {
                    animStep = steps;
                    messageState = 1;
                }
                textX = -width + travel - 1 * (steps - animStep) * (steps - animStep);
                return true;
            }
            case 1:
                textX = centerX;
                // Hold: the chain message (15) leaves when comboTimer counts down to 1, messages
                // 12 and 14 never leave by themselves, others leave on a press.
                if(id == 15 ? --comboTimer <= 1 : id != 12 && id != 14 && GameCanvas.wasPressed(327712)) {
                    messageState = 2;
                    animStep = 0;
                }
                return true;
            case 2: {
                int travel = (width + GameUtils.screenWidth) / 2;
                int steps = Trig.sqrt(travel / 1 << 8) >> 8;
                if(++animStep > steps + 1) {
                    messageState = -1;
                    if(id == 15) {
                        comboTimer = 0;
                    }
                    return false;
                }
                textX = centerX + 1 * animStep * animStep;
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Redraws the timer bar in the back buffer with the given sprite, then blanks it past the
     * current height, seconds * 106 / 120; e.g. 30 seconds give 26 pixels. The credit mode has no
     * bar.
     */
    private void drawTimerBar(int frame) {
        if((modeFlags & 2) != 0) {
            return;
        }
        int barTime = timeLeft * GameUtil.AVG_TICK / 1000;
        int height = barTime * 106 / 120;
        this.graphicsContext.setColor(0);
        this.graphicsContext.fillRect(slotPositions[4][0], slotPositions[4][1], 5, 106);
        this.spriteSheet.drawAt(this.graphicsContext, frame, slotPositions[4][0], slotPositions[4][1]);
        this.graphicsContext.setColor(0);
        this.graphicsContext.fillRect(slotPositions[4][0], slotPositions[4][1] + height, 5, 106 - height);
    }

    /**
     * Keeps the bar current with little redrawing: the sprite changes when the state does (frozen
     * 93, low 92 at 35 pixels or less, which is 40 seconds or less, else 91) or the bar grows,
     * with particles along it on a switch to frozen or low; otherwise only the part that shrank is
     * blanked.
     */
    private void drawProgressBar() {
        if((modeFlags & 2) != 0) {
            return;
        }
        int barTime = timeLeft * GameUtil.AVG_TICK / 1000;
        int height = barTime * 106 / 120;
        if(freezeTimer > 0) {
            if(lastBarState != 93 || height > lastBarHeight) {
                this.drawTimerBar(93);
                lastBarState = 93;
                int x = slotPositions[4][0] + 2;
                int y = slotPositions[4][1] - 8;
                for(int i = 0; i * 10 < height; ++i) {
                    y += 10;
                    this.spawnParticles(4, x, y);
                }
            }
        } else if(height <= 35 && lastBarState != 92) {
            lastBarState = 92;
            this.drawTimerBar(92);
            int limit = height - 10;
            int x = slotPositions[4][0] + 2;
            int y = slotPositions[4][1] - 8;
            for(int i = 0; i * 10 < limit; ++i) {
                y += 10;
                this.spawnParticles(2, x, y);
            }
        } else if(height > 35 && lastBarState != 91) {
            lastBarState = 91;
            this.drawTimerBar(91);
        } else if(height > lastBarHeight) {
            this.drawTimerBar(lastBarState);
        }
        if(height != lastBarHeight) {
            this.graphicsContext.setColor(0);
            this.graphicsContext.fillRect(slotPositions[4][0], slotPositions[4][1] + height, 5, 106 - height);
        }
        lastBarHeight = height;
        if(freezeTimer <= 0) {
            // The marker animates only while time runs.
            markerFrame = ++markerFrame % 4;
        }
    }

    /**
     * Builds the scrolling intro text for entry index of levelNames at font size 8; callers choose
     * the table and pass level - 1.
     */
    private void showLevelMessage(int index) {
        GameUtil.setFontSize(8);
        this.levelText = new ScrollText(0, 120, 160, -1, -16777216, -14671840, 0);
        this.levelText.setText(this.levelNames[index]);
        this.levelText.scrollSpeed = 3;
    }

    /**
     * Draws the four statistic labels and values into the back buffer 40 pixels apart: level
     * points, best cascade clears, combos and longest chain.
     */
    private void drawStats() {
        this.spriteSheet.drawRegion(this.graphicsContext, 107, 23, 40, 120, 20, 0, 6);
        this.spriteSheet.drawRegion(this.graphicsContext, 108, 23, 80, 120, 20, 0, 6);
        this.spriteSheet.drawRegion(this.graphicsContext, 109, 23, 120, 120, 20, 0, 6);
        this.spriteSheet.drawRegion(this.graphicsContext, 110, 23, 160, 120, 20, 0, 6);
        GameUtil.drawBitmapAligned(this.graphicsContext, this.fontSheet, '0', 1, "" + levelPoints, 20, 40, 117, 20, 10);
        GameUtil.drawBitmapAligned(this.graphicsContext, this.fontSheet, '0', 1, "" + bestLevelPoints, 20, 80, 117, 20, 10);
        GameUtil.drawBitmapAligned(this.graphicsContext, this.fontSheet, '0', 1, "" + totalCleared, 20, 120, 117, 20, 10);
        GameUtil.drawBitmapAligned(this.graphicsContext, this.fontSheet, '0', 1, "" + bestChain, 20, 160, 117, 20, 10);
    }

    /**
     * Turns the largest share of bonusPoints it can into one flight to the score: 5 points, else
     * 2, else 1, nothing when none remain. Chained through updateEffects, 8 points fly as 5, 2 and
     * 1 and add 25 + 10 + 5 = 40 score.
     */
    private void spawnBonus() {
        this.effectInfo = new int[7];
        if(bonusPoints >= 5) {
            bonusPoints -= 5;
            this.effectInfo[0] = 2;
        } else if(bonusPoints >= 2) {
            bonusPoints -= 2;
            this.effectInfo[0] = 1;
        } else {
            if(bonusPoints < 1) {
                return;
            }
            --bonusPoints;
            this.effectInfo[0] = 0;
        }
        this.effectInfo[6] = 0;
        this.effectInfo[2] = slotPositions[1][0];
        this.effectInfo[1] = slotPositions[1][1];
        this.effectInfo[3] = 0;
        this.effectInfo[4] = slotPositions[0][0];
        this.effectInfo[5] = slotPositions[0][1];
        effects.addElement(this.effectInfo);
    }

    /**
     * Stores the final score, sets up WordEntryScreen with the mode's table (8 or 13) and offset
     * (0 or 5), shows scene 4, zeroes the mode's key 2 (timed level) or 428 (credit score) and
     * saves.
     */
    private static void saveGameEnd() {
        int table = 0;
        int offset = 0;
        GameCanvas.setValue(7, score);
        if((modeFlags & 1) != 0) {
            table = 8;
            offset = 0;
        } else if((modeFlags & 2) != 0) {
            table = 13;
            offset = 5;
        }
        WordEntryScreen.setupSlots(false, 2, 5, table, offset, 7, true, false);
        GameCanvas.showScene(4);
        if((modeFlags & 1) != 0) {
            GameCanvas.setValue(2, 0);
        } else if((modeFlags & 2) != 0) {
            GameCanvas.setValue(428, 0);
        }
        GameCanvas.saveState();
    }

    /**
     * Writes the mode's game into GameCanvas values and saves. The modes use separate,
     * non-overlapping keys; boards are stored at base + row * 6 + col, with types, rotations and
     * specials at 50, 172, 294 (timed) or 111, 233, 355 (credit).
     */
    private void saveState() {
        if((modeFlags & 1) != 0) {
            GameCanvas.setValue(2, level);
            for(int slot = 0; slot < 9; ++slot) {
                GameCanvas.setValue(28 + slot, slotInfo[slot][0]);
            }
            GameCanvas.setValue(416, score);
            GameCanvas.setValue(417, timeLeft);
            GameCanvas.setValue(418, bonusPoints);
            GameCanvas.setValue(420, lines);
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    GameCanvas.setValue(50 + row * 6 + col, pieceTypes[row][col]);
                    GameCanvas.setValue(172 + row * 6 + col, pieceRotations[row][col]);
                    GameCanvas.setValue(294 + row * 6 + col, specialPieces[row][col]);
                }
            }
            // pieces removed by a running match are saved as they were
            if(undoList.size() > 0) {
                for(int i = 0; i < undoList.size(); ++i) {
                    this.lastGroup = (int[])undoList.elementAt(i);
                    int row = this.lastGroup[0];
                    int col = this.lastGroup[1];
                    GameCanvas.setValue(50 + row * 6 + col, this.lastGroup[2]);
                    GameCanvas.setValue(172 + row * 6 + col, this.lastGroup[3]);
                }
            }
            GameCanvas.setValue(419, bombCount);
            GameCanvas.setValue(421, gameOverFlag);
            GameCanvas.setValue(422, levelPoints);
            GameCanvas.setValue(423, bestLevelPoints);
            GameCanvas.setValue(424, totalCleared);
            GameCanvas.setValue(425, bestChain);
        } else if((modeFlags & 2) != 0) {
            GameCanvas.setValue(426, level);
            for(int slot = 0; slot < 9; ++slot) {
                GameCanvas.setValue(39 + slot, slotInfo[slot][0]);
            }
            GameCanvas.setValue(428, score);
            GameCanvas.setValue(429, credits);
            GameCanvas.setValue(427, moveCount);
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    GameCanvas.setValue(111 + row * 6 + col, pieceTypes[row][col]);
                    GameCanvas.setValue(233 + row * 6 + col, pieceRotations[row][col]);
                    GameCanvas.setValue(355 + row * 6 + col, specialPieces[row][col]);
                }
            }
            if(undoList.size() > 0) {
                for(int i = 0; i < undoList.size(); ++i) {
                    this.lastGroup = (int[])undoList.elementAt(i);
                    int row = this.lastGroup[0];
                    int col = this.lastGroup[1];
                    GameCanvas.setValue(111 + row * 6 + col, this.lastGroup[2]);
                    GameCanvas.setValue(233 + row * 6 + col, this.lastGroup[3]);
                }
            }
            GameCanvas.setValue(430, hintCount);
            GameCanvas.setValue(431, lines);
            GameCanvas.setValue(432, gameOverFlag);
        }
        GameCanvas.saveState();
    }

    /**
     * Reads back what saveState wrote for the mode, rebuilding opening masks from type and
     * rotation and zeroing link marks; a cell saved as -1 gets mask 0.
     */
    private void loadState() {
        if((modeFlags & 1) != 0) {
            score = GameCanvas.getValue(416);
            level = GameCanvas.getValue(2);
            for(int slot = 0; slot < 9; ++slot) {
                slotInfo[slot][0] = GameCanvas.getValue(28 + slot);
            }
            timeLeft = GameCanvas.getValue(417);
            bonusPoints = GameCanvas.getValue(418);
            bombCount = GameCanvas.getValue(419);
            lines = GameCanvas.getValue(420);
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    pieceTypes[row][col] = GameCanvas.getValue(50 + row * 6 + col);
                    pieceRotations[row][col] = GameCanvas.getValue(172 + row * 6 + col);
                    specialPieces[row][col] = GameCanvas.getValue(294 + row * 6 + col);
                    pieceLinks[row][col] = pieceConnections(pieceTypes[row][col], pieceRotations[row][col]);
                    linkedA[row][col] = 0;
                    linkedB[row][col] = 0;
                }
            }
            gameOverFlag = GameCanvas.getValue(421);
            levelPoints = GameCanvas.getValue(422);
            bestLevelPoints = GameCanvas.getValue(423);
            totalCleared = GameCanvas.getValue(424);
            bestChain = GameCanvas.getValue(425);
            return;
        }
        if((modeFlags & 2) != 0) {
            score = GameCanvas.getValue(428);
            level = GameCanvas.getValue(426);
            for(int slot = 0; slot < 9; ++slot) {
                slotInfo[slot][0] = GameCanvas.getValue(39 + slot);
            }
            credits = GameCanvas.getValue(429);
            moveCount = GameCanvas.getValue(427);
            hintCount = GameCanvas.getValue(430);
            lines = GameCanvas.getValue(431);
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    pieceTypes[row][col] = GameCanvas.getValue(111 + row * 6 + col);
                    pieceRotations[row][col] = GameCanvas.getValue(233 + row * 6 + col);
                    specialPieces[row][col] = GameCanvas.getValue(355 + row * 6 + col);
                    pieceLinks[row][col] = pieceConnections(pieceTypes[row][col], pieceRotations[row][col]);
                    linkedA[row][col] = 0;
                    linkedB[row][col] = 0;
                }
            }
            gameOverFlag = GameCanvas.getValue(432);
        }
    }

    /**
     * Starts the level end: pieces fall past the bottom (target row 9) with delay (8 - row) + col
     * over a blanked board, the finished state is saved with gameOverFlag 1, and the level-end
     * message (image 10) starts just off the left edge.
     */
    private void startLevelEnd() {
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                if(pieceTypes[row][col] != -1) {
                    cellAnim[row][col][1] = 0;
                    cellAnim[row][col][2] = 1 * (8 - row) + 1 * col;
                    cellAnim[row][col][3] = row;
                    cellAnim[row][col][4] = 9;
                    cellAnim[row][col][0] = 1;
                }
                this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
            }
        }
        this.boardPhase = 4;
        gameOverFlag = 1;
        this.saveState();
        this.drawTimerBar(91);
        this.setState(4);
        animStep = -1;
        messageState = 0;
        textX = -this.fontSheet.getImageWidth(10);
        frameCounter = -1;
    }

    /**
     * Advances level and zeroes the per-level statistics. The timed mode also refills time to one
     * tick under 120 seconds, sets the clear target to 9 + level, grants one special on levels up
     * to 10 (3 more on level 10) with the level's newest placed first, and empties the board; the
     * credit mode keeps its board.
     */
    private void nextLevel() {
        ++level;
        if((modeFlags & 1) != 0) {
            timeLeft = 120000 / GameUtil.AVG_TICK - 1;
            lines = 9 + level;
            if(level <= 10) {
                ++bombCount;
                pendingBonusFlag = true;
                if(level == 10) {
                    bombCount += 3;
                }
            }
            this.clearRegion(0, 0, 9, 6);
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 6; ++col) {
                    if((modeFlags & 4) != 0) {
                        specialPieces[row][col] = -1;
                    }
                }
            }
        }
        gameOverFlag = 0;
        levelPoints = 0;
        bestLevelPoints = 0;
        totalCleared = 0;
        bestChain = 0;
        clearedInChain = 0;
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
            }
        }
    }

    /**
     * Starts the game over: pieces fall off with a delay equal to their column and start at step
     * 1, the board is blanked, and the message (image 11) starts just off the left edge. Reason 1
     * (time out) also starts the bonus-point drain into score.
     */
    private void startGameOver(int reason) {
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                if(pieceTypes[row][col] != -1) {
                    cellAnim[row][col][1] = 1;
                    cellAnim[row][col][2] = 0 * (8 - row) + 1 * col;
                    cellAnim[row][col][3] = row;
                    cellAnim[row][col][4] = 9;
                    cellAnim[row][col][0] = 1;
                }
                this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
            }
        }
        this.boardPhase = 4;
        if((reason & 1) != 0) {
            this.spawnBonus();
            GameCanvas.setValue(2, 0);
        } else if((reason & 2) != 0) {
            GameCanvas.setValue(426, 0);
        }
        this.drawTimerBar(91);
        this.setState(5);
        animStep = -1;
        messageState = 0;
        textX = -this.fontSheet.getImageWidth(11);
        frameCounter = -1;
        this.saveState();
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void returnToTitle() {
        GameCanvas.showScene(2);
    }

    /**
     * Composites a frame: the back buffer, then everything that moves over it. While paused only
     * the pause text shows.
     */
    public final void paint(Graphics graphics) {
        if(GameUtils.paused) {
            GameCanvas.fillScreen(graphics, -16777216);
            GameUtil.drawTextAligned(graphics, this.hudTexts[0], -12032, -6796784, 1, 1, GameUtils.screenWidth - 2, GameUtils.screenHeight - 2, 256, 36);
            return;
        }

        switch(this.state) {
            case 0:
                // In play, once the board is idle, cells whose link state changed since last drawn
                // are redrawn into the back buffer: each case compares bit 1 (now) with bit 2
                // (drawn), redraws and stores the new state in bit 2; unchanged cells just move
                // bit 1 into bit 2. The cursor cell goes through drawCellsRect.
                if(boardDirty && this.boardPhase == 0) {
                    for(int row = 0; row < 9; ++row) {
                        for(int col = 0; col < 6; ++col) {
                            if(pieceTypes[row][col] != -1) {
                                if(row == cursorRow && col == cursorCol) {
                                    this.drawCellsRect(row, col, 1, 1);
                                } else {
                                    boolean altBg = (row + col) % 2 == 0;

                                    if((linkedA[row][col] & 1) != 0 && (linkedB[row][col] & 1) != 0
                                            && ((linkedA[row][col] & 2) == 0 || (linkedB[row][col] & 2) == 0)) {
                                        this.spriteSheet.drawAt(this.graphicsContext, altBg ? 42 : 43, 20 + col * 20, 20 + row * 20);
                                        this.spriteSheet.drawAligned(this.graphicsContext, pieceTypes[row][col], 20 + col * 20, 20 + row * 20, rotationTransform(pieceRotations[row][col]));
                                        linkedA[row][col] = 2;
                                        linkedB[row][col] = 2;
                                    } else if((linkedA[row][col] & 1) != 0 && (linkedB[row][col] & 1) == 0
                                            && ((linkedA[row][col] & 2) == 0 || (linkedB[row][col] & 2) != 0)) {
                                        this.spriteSheet.drawAt(this.graphicsContext, altBg ? 42 : 43, 20 + col * 20, 20 + row * 20);
                                        this.spriteSheet.drawAligned(this.graphicsContext, pieceTypes[row][col], 20 + col * 20, 20 + row * 20, rotationTransform(pieceRotations[row][col]));
                                        linkedA[row][col] = 2;
                                        linkedB[row][col] = 0;
                                    } else if((linkedB[row][col] & 1) != 0 && (linkedA[row][col] & 1) == 0
                                            && ((linkedB[row][col] & 2) == 0 || (linkedA[row][col] & 2) != 0)) {
                                        this.spriteSheet.drawAt(this.graphicsContext, altBg ? 42 : 43, 20 + col * 20, 20 + row * 20);
                                        this.spriteSheet.drawAligned(this.graphicsContext, pieceTypes[row][col], 20 + col * 20, 20 + row * 20, rotationTransform(pieceRotations[row][col]));
                                        linkedA[row][col] = 0;
                                        linkedB[row][col] = 2;
                                    } else if((linkedB[row][col] & 1) == 0 && (linkedA[row][col] & 1) == 0
                                            && ((linkedA[row][col] & 2) != 0 || (linkedB[row][col] & 2) != 0)) {
                                        this.spriteSheet.drawAt(this.graphicsContext, altBg ? 42 : 43, 20 + col * 20, 20 + row * 20);
                                        this.spriteSheet.drawAligned(this.graphicsContext, pieceTypes[row][col], 20 + col * 20, 20 + row * 20, rotationTransform(pieceRotations[row][col]));
                                        linkedA[row][col] = 0;
                                        linkedB[row][col] = 0;
                                    } else {
                                        linkedA[row][col] = (linkedA[row][col] & 1) << 1;
                                        linkedB[row][col] = (linkedB[row][col] & 1) << 1;
                                    }
                                }
                            }
                        }
                    }
                    boardDirty = false;
                }

                graphics.drawImage(this.backBuffer, 0, 0, 20);
                this.drawScoreBar(graphics);
                // While a rotation is pending, the lifted piece and its special are drawn over the
                // buffer.
                if(pendingAction != 0 && pieceTypes[cursorRow][cursorCol] != -1) {
                    this.spriteSheet.drawAligned(graphics, pieceTypes[cursorRow][cursorCol], 20 + cursorCol * 20, 20 + cursorRow * 20, rotationTransform(pieceRotations[cursorRow][cursorCol]));
                    if((modeFlags & 4) != 0 && specialPieces[cursorRow][cursorCol] != -1) {
                        this.spriteSheet.drawAt(graphics, 47 + themeFrame(specialPieces[cursorRow][cursorCol]), 20 + cursorCol * 20, 20 + cursorRow * 20);
                    }
                }

                // Lead-in: flagged rows show a spark sliding from x -17 to 3 at 3 pixels a stage;
                // e.g. stage 4 draws at x -5.
                if(this.comboStage >= 0 && this.comboStage < 10) {
                    for(int row = 0; row < 9; ++row) {
                        if(slotFlags[row] == 1) {
                            int offsetX;
                            if((offsetX = this.comboStage * 3 - 20) > 0) {
                                offsetX = 0;
                            }
                            this.spriteSheet.drawAt(graphics, 44 + this.comboStage % 3, offsetX + 3, 20 + row * 20 - 6);
                        }
                    }
                }

                // A spark at half cell (r, c) is drawn at x = 12 + 10 * c, y = 11 + 10 * r.
                if(this.comboStage == 11) {
                    for(int i = 0; i < this.matchList.size(); ++i) {
                        this.matchInfo = (int[])this.matchList.elementAt(i);
                        int row = this.matchInfo[0] / 2;
                        int col = this.matchInfo[1] / 2;
                        this.spriteSheet.drawAt(graphics, this.matchInfo[3], 12 + col * 20 + this.matchInfo[1] % 2 * 10, 11 + row * 20 + this.matchInfo[0] % 2 * 10);
                    }
                }

                // While pieces fall they are drawn here; otherwise settled pieces are in the
                // buffer and only special icons are added.
                if(this.boardPhase != 2 && this.boardPhase != 3) {
                    this.drawSpecials(graphics);
                } else {
                    this.drawMovingPieces(graphics, 0, 0, 9, 6);
                }

                this.drawHud(graphics, true);
                this.drawRisers(graphics);
                this.drawSlots(graphics);
                this.drawSparks(graphics);
                this.drawStars(graphics);
                this.drawScoreFloaters(graphics);
                this.drawEffects(graphics);
                this.drawCursor(graphics, cursorRow, cursorCol);
                riserParticles.draw(graphics);
                particles.draw(graphics);
                // The chain message shows while comboTimer runs.
                if(comboTimer > 0) {
                    this.drawMessage(graphics, 15);
                }
                drawBackdrop(graphics, false);
                break;
            // Ready state: pieces drop in, then the level label (timed mode) and the prompt image
            // show.
            case 1:
                graphics.drawImage(this.backBuffer, 0, 0, 20);
                this.drawScoreBar(graphics);
                this.drawHud(graphics, false);
                if(this.boardPhase == 1) {
                    this.drawMovingPieces(graphics, 0, 0, 9, 6);
                    if((modeFlags & 1) != 0) {
                        this.drawMessage(graphics, 12);
                    }
                } else {
                    this.drawSpecials(graphics);
                    if((modeFlags & 1) != 0) {
                        this.drawMessage(graphics, 12);
                    }
                    this.drawMessage(graphics, 14);
                }
                this.drawSlots(graphics);
                this.drawScoreFloaters(graphics);
                this.drawRisers(graphics);
                riserParticles.draw(graphics);
                particles.draw(graphics);
                drawBackdrop(graphics, false);
                break;
            case 2:
                GameCanvas.fillScreen(graphics, -16777216);
                GameCanvas.drawMenu(graphics);
                break;
            // Level end and game over; falling pieces are drawn only for the level end.
            case 4:
            case 5:
                graphics.drawImage(this.backBuffer, 0, 0, 20);
                if(this.boardPhase == 4 && this.state == 4) {
                    this.drawMovingPieces(graphics, 0, 0, 9, 6);
                }
                this.drawScoreBar(graphics);
                this.drawSlots(graphics);
                this.drawScoreFloaters(graphics);
                this.drawEffects(graphics);
                this.drawRisers(graphics);
                riserParticles.draw(graphics);
                particles.draw(graphics);
                if(this.state == 4) {
                    this.drawMessage(graphics, 10);
                } else if(this.state == 5) {
                    this.drawMessage(graphics, 11);
                }
                drawBackdrop(graphics, true);
                break;
            // Level intro: scrolling text in a strip at the top of the board, with the level's new
            // item beside it.
            case 6:
                graphics.drawImage(this.backBuffer, 0, 0, 20);
                graphics.setColor(-14671840);
                graphics.fillRect(20, 20, 120, 20);
                this.levelText.draw(graphics, 20, 40);
                this.drawCounterIcon(graphics);
                this.drawScoreBar(graphics);
                this.drawSlots(graphics);
                this.drawScoreFloaters(graphics);
                this.drawRisers(graphics);
                riserParticles.draw(graphics);
                particles.draw(graphics);
                drawBackdrop(graphics, true);
                break;
            default:
                break;
        }

        // Fireworks are drawn again on top in every state but the menu.
        if(this.state != 2) {
            riserParticles.draw(graphics);
        }
    }

    /**
     * Redraws pieces in the rectangle into the back buffer and records their link state in bit 2
     * of the marks with bit 1 cleared, the same bookkeeping paint does for changed cells.
     */
    private void drawCellsRect(int startRow, int startCol, int rows, int cols) {
        for(int row = startRow; row < startRow + rows; ++row) {
            for(int col = startCol; col < startCol + cols; ++col) {
                if(pieceTypes[row][col] != -1) {
                    if((linkedA[row][col] & 1) != 0 && (linkedB[row][col] & 1) != 0) {
                        linkedA[row][col] = 2;
                        linkedB[row][col] = 2;
                    } else if((linkedA[row][col] & 1) != 0) {
                        linkedA[row][col] = 2;
                        linkedB[row][col] = 0;
                    } else {
                        linkedB[row][col] = (linkedB[row][col] & 1) != 0 ? 2 : 0;
                        linkedA[row][col] = 0;
                    }
                    this.spriteSheet.drawAt(this.graphicsContext, (row + col) % 2 == 0 ? 42 : 43, 20 + col * 20, 20 + row * 20);
                    this.spriteSheet.drawAligned(this.graphicsContext, pieceTypes[row][col], 20 + col * 20, 20 + row * 20, rotationTransform(pieceRotations[row][col]));
                }
            }
        }
    }

    /**
     * Draws falling pieces clipped to the 120 by 180 board at (20, 20), at start row * 20 + step
     * squared, capped at the target. Landed pieces are in the buffer, so only their special is
     * drawn, in play and ready states. Pieces not yet moved are skipped except while survivors
     * fall or pieces fall off, when the buffer under them is blank.
     */
    private void drawMovingPieces(Graphics graphics, int startRow, int startCol, int endRow, int endCol) {
        graphics.setClip(20, 20, 120, 180);
        for(int row = startRow; row < endRow; ++row) {
            for(int col = startCol; col < endCol; ++col) {
                if(pieceTypes[row][col] != -1 && cellAnim[row][col][0] != 0) {
                    if(cellAnim[row][col][0] == -1) {
                        if(this.state != 1 && this.state != 0 || (modeFlags & 4) == 0 || specialPieces[row][col] == -1
                                || skipAnimation && cellAnim[row][col][0] == -1) {
                            continue;
                        }
                        this.spriteSheet.drawAt(graphics, 47 + themeFrame(specialPieces[row][col]), 20 + col * 20, 20 + row * 20);
                    } else {
                        int step = cellAnim[row][col][1];
                        int fall = step * step * 1;
                        if(fall > (cellAnim[row][col][4] - cellAnim[row][col][3]) * 20) {
                            fall = (cellAnim[row][col][4] - cellAnim[row][col][3]) * 20;
                        }
                        if(fall == 0 && this.boardPhase != 2 && this.boardPhase != 4) {
                            continue;
                        }
                        this.spriteSheet.drawAligned(graphics, pieceTypes[row][col] % 5, 20 + col * 20, 20 + fall + cellAnim[row][col][3] * 20, rotationTransform(pieceRotations[row][col]));
                        if((modeFlags & 4) == 0 || specialPieces[row][col] == -1) {
                            continue;
                        }
                        this.spriteSheet.drawAt(graphics, 47 + themeFrame(specialPieces[row][col]), 20 + col * 20, 20 + fall + cellAnim[row][col][3] * 20);
                    }
                }
            }
        }
        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    /**
     * Draws each effect at start + (target - start) * step / 10, e.g. from (100, 60) toward (139,
     * 20) at step 5 it is at (119, 40); kind 11 shows its points as digits, other kinds their
     * special's icon.
     */
    private void drawEffects(Graphics graphics) {
        if(effects != null && effects.size() > 0) {
            for(int i = 0; i < effects.size(); ++i) {
                this.effectInfo = (int[])effects.elementAt(i);
                int startY = this.effectInfo[1];
                int startX = this.effectInfo[2];
                int step = this.effectInfo[3];
                int deltaY = this.effectInfo[5] - startY;
                int deltaX = this.effectInfo[4] - startX;
                if(this.effectInfo[0] != 11) {
                    this.spriteSheet.drawAt(graphics, 47 + themeFrame(this.effectInfo[0]), startX + deltaX * step / 10, startY + deltaY * step / 10);
                } else {
                    GameUtil.drawBitmapAligned(graphics, this.numberFont, '0', 1, "" + this.effectInfo[6], startX + deltaX * step / 10, startY + deltaY * step / 10, 0, 20, 6);
                }
            }
        }
    }

    /**
     * Rocket sprite at x 150 + 5 * step, rising 5 pixels per step from its slot row.
     */
    private void drawRisers(Graphics graphics) {
        if(risers != null && risers.size() > 0) {
            for(int i = 0; i < risers.size(); ++i) {
                this.riserInfo = (int[])risers.elementAt(i);
                int slot = this.riserInfo[1];
                int step = this.riserInfo[2];
                this.spriteSheet.drawAt(graphics, this.riserInfo[0], 150 + 5 * step, 20 + slot * 20 - 5 * step - 3);
            }
        }
    }

    /**
     * Blast frame 99 + step, placed 10 pixels up and left of the centre cell's corner.
     */
    private void drawSparks(Graphics graphics) {
        if(sparkles != null && sparkles.size() > 0) {
            for(int i = 0; i < sparkles.size(); ++i) {
                this.sparkInfo = (int[])sparkles.elementAt(i);
                int row = this.sparkInfo[0];
                int col = this.sparkInfo[1];
                int step = this.sparkInfo[2];
                this.spriteSheet.drawAt(graphics, 99 + step, 20 + col * 20 - 10, 20 + row * 20 - 10);
            }
        }
    }

    /**
     * Four beam strips from the cell to the board edges, of lengths row * 20 up, (8 - row) * 20
     * down, col * 20 left and (5 - col) * 20 right, with the transform alternating by step parity.
     */
    private void drawStars(Graphics graphics) {
        if(stars != null && stars.size() > 0) {
            for(int i = 0; i < stars.size(); ++i) {
                this.starInfo = (int[])stars.elementAt(i);
                int row = this.starInfo[0];
                int col = this.starInfo[1];
                int step = this.starInfo[2];
                this.spriteSheet.drawRegion(graphics, 106, 20 + col * 20, 30, 20, row * 20, step % 2 == 0 ? 0 : 2, 36);
                this.spriteSheet.drawRegion(graphics, 106, 20 + col * 20, 20 + (row + 1) * 20 - 10, 20, (9 - row - 1) * 20, step % 2 == 0 ? 1 : 3, 20);
                this.spriteSheet.drawRegion(graphics, 106, 30, 20 + row * 20, col * 20, 20, step % 2 == 0 ? 6 : 4, 24);
                this.spriteSheet.drawRegion(graphics, 106, 20 + (col + 1) * 20 - 10, 20 + row * 20, (6 - col - 1) * 20, 20, step % 2 == 0 ? 5 : 7, 20);
            }
        }
    }

    /**
     * Cursor frame cycles 29-35 with frameCounter, drawn 2 pixels outside the cell's corner.
     */
    private void drawCursor(Graphics graphics, int row, int col) {
        this.spriteSheet.drawAt(graphics, 29 + frameCounter % 7, 20 + col * 20 - 2, 20 + row * 20 - 2);
    }

    /**
     * Draws the active message: 12 with image 13 and the level number at the top; 14 centred; 15
     * two thirds down at textX with savedChain right-aligned 5 pixels before it; others vertically
     * centred at textX. Nothing once messageState is -1.
     */
    private void drawMessage(Graphics graphics, int id) {
        if(messageState == -1) {
            return;
        }
        if(id == 12) {
            this.fontSheet.drawAt(graphics, id, 46, 40);
            this.fontSheet.drawAt(graphics, 13, 108, 40);
            GameUtil.drawBitmapAligned(graphics, this.fontSheet, '0', 1, "" + level, 0, 44, GameUtils.screenWidth, 18, 17);
            return;
        }
        int y;
        if(id == 14) {
            // Shifts bind looser than subtraction, so this is (screen - image) >> 1.
            y = GameUtils.screenHeight - this.fontSheet.getImageHeight(id) >> 1;
            int x = GameUtils.screenWidth - this.fontSheet.getImageWidth(id) >> 1;
            this.fontSheet.drawAt(graphics, id, x, y);
        } else {
            if(id == 15) {
                y = (GameUtils.screenHeight - this.fontSheet.getImageHeight(id)) * 2 / 3;
                this.fontSheet.drawAt(graphics, id, textX, y);
                GameUtil.drawBitmapAligned(graphics, this.fontSheet, '0', 1, "" + savedChain, 0, y, textX - 5, this.fontSheet.getImageHeight(id), 10);
                return;
            }
            y = GameUtils.screenHeight - this.fontSheet.getImageHeight(id) >> 1;
            this.fontSheet.drawAt(graphics, id, textX, y);
        }
    }

    /**
     * Timed mode only: the marker rides the bar's top edge, and the bar's frame flashes every
     * third frame at 40 seconds or less.
     */
    private void drawHud(Graphics graphics, boolean showMarker) {
        if((modeFlags & 2) != 0) {
            return;
        }
        if(showMarker && freezeTimer == 0) {
            this.spriteSheet.drawAt(graphics, 25 + markerFrame, slotPositions[4][0] - 8 + 2, slotPositions[4][1] - 9 + lastBarHeight);
        }
        if(showMarker && timeLeft * GameUtil.AVG_TICK / 1000 <= 40 && frameCounter % 3 == 0) {
            GameUtil.fillFrame(graphics, slotPositions[4][0] - 2, slotPositions[4][1] - 2, 9, 110, 2, -256);
        }
    }

    /**
     * Counters along the top: bonus points (timed) or credits (credit mode), lines and score.
     */
    private void drawScoreBar(Graphics graphics) {
        if((modeFlags & 1) != 0) {
            GameUtil.drawBitmapAligned(graphics, this.numberFont, '0', 1, "" + bonusPoints, 21, 3, 26, 14, 10);
        } else if((modeFlags & 2) != 0) {
            GameUtil.drawBitmapAligned(graphics, this.numberFont, '0', 1, "" + credits, 21, 3, 26, 14, 10);
        }
        GameUtil.drawBitmapAligned(graphics, this.numberFont, '0', 1, "" + lines, 72, 3, 26, 14, 10);
        GameUtil.drawBitmapAligned(graphics, this.numberFont, '0', 1, "" + score, 123, 3, 45, 14, 10);
    }

    /**
     * Overlays GameCanvas sprite 3 across the screen; when shaking its height shrinks by
     * frameCounter % 3 pixels.
     */
    private static void drawBackdrop(Graphics graphics, boolean shaking) {
        if(shaking) {
            GameCanvas.sprites.drawRegion(graphics, 3, 1, 0, GameUtils.screenWidth - 1, GameUtils.screenHeight - 1 - frameCounter % 3, 0, 36);
        } else {
            GameCanvas.sprites.drawRegion(graphics, 3, 1, 0, GameUtils.screenWidth - 1, GameUtils.screenHeight - 1, 0, 40);
        }
    }

    /**
     * Five burst palettes of five shades each: kind 0 takes its second colour argument down from
     * 255 to 153; kinds 1-4 take one or two arguments from 255 down to 51 in steps of 51 while the
     * rest stay fixed. It also creates the burst particle list.
     */
    private void buildFireSprites() {
        int count = 5;
        this.fireColors = new ShapeSprite[5];
        this.fireColors[0] = new ShapeSprite();
        int shade;
        int step;
        for(step = 0; step < count; ++step) {
            shade = 128 + 127 * (count - step) / count;
            this.fireColors[0].addShape(new int[]{4, GameUtil.argbColor(255, shade, 0), 1, 1, 0, 360});
        }
        this.fireColors[1] = new ShapeSprite();
        for(step = 0; step < count; ++step) {
            shade = 255 - 255 * step / count;
            this.fireColors[1].addShape(new int[]{4, GameUtil.argbColor(255, shade, 255), 3, 3, 0, 360});
        }
        this.fireColors[2] = new ShapeSprite();
        for(step = 0; step < count; ++step) {
            shade = 255 - 255 * step / count;
            this.fireColors[2].addShape(new int[]{4, GameUtil.argbColor(255, shade, shade), 3, 3, 0, 360});
        }
        this.fireColors[3] = new ShapeSprite();
        for(step = 0; step < count; ++step) {
            shade = 255 - 255 * step / count;
            this.fireColors[3].addShape(new int[]{4, GameUtil.argbColor(shade, 255, shade), 3, 3, 0, 360});
        }
        this.fireColors[4] = new ShapeSprite();
        for(step = 0; step < count; ++step) {
            shade = 255 - 255 * step / count;
            this.fireColors[4].addShape(new int[]{4, GameUtil.argbColor(shade, shade, 255), 3, 3, 0, 360});
        }
        particles = new SpriteList();
        particles.clear();
    }

    /**
     * Bursts three particles from (x, y) at angles 120 degrees apart from a random base, each with
     * a random second value, coloured by fireColors[kind]; positions are shifted left 8 bits.
     */
    private void spawnParticles(int kind, int x, int y) {
        int baseAngle = GameUtil.randomRange(0, 359);
        for(int i = 0; i < 3; ++i) {
            int spin = GameUtil.randomRange(0, 359);
            AnimatedSprite particle = new AnimatedSprite();
            particle.setPosition(x << 8, y << 8);
            particle.bank = this.fireColors[kind];
            particle.addFrame(baseAngle + 360 * i / 3, spin, 0, 5, 0, 4);
            particle.startFrame();
            particles.add(particle);
        }
    }

    /**
     * Six 50-frame firework palettes. A low level rises 0 to 45 over frames 0-9, holds 50 to frame
     * 22 and falls to 5 by frame 35, then is 0 while a high level falls from 255 to 7 over frames
     * 36-49; each palette gives the high level to one or two channels and the low to the rest. It
     * also creates the firework list.
     */
    private void buildPalettes() {
        this.fireFrames = new ShapeSprite[6];
        for(int palette = 0; palette < this.fireFrames.length; ++palette) {
            this.fireFrames[palette] = new ShapeSprite();
            for(int step = 0; step < 50; ++step) {
                int red = 0;
                int green = 0;
                int blue = 0;
                int low;
                int high;
                if(step < 10) {
                    low = step * 50 / 10;
                    high = 255;
                } else if(step < 10 + 13) {
                    low = 50;
                    high = 255;
                } else if(step < 10 + 26) {
                    low = 50 - (step - 10 - 13) * 50 * 3 / (10 * 4);
                    high = 255;
                } else {
                    low = 0;
                    high = 255 - (step - 10 - 26) * 255 * 3 / (10 * 4);
                }
                switch(palette) {
                    case 0:
                        red = high;
                        green = low;
                        blue = low;
                        break;
                    case 1:
                        red = low;
                        green = high;
                        blue = low;
                        break;
                    case 2:
                        red = low;
                        green = low;
                        blue = high;
                        break;
                    case 3:
                        red = high;
                        green = high;
                        blue = low;
                        break;
                    case 4:
                        red = high;
                        green = low;
                        blue = high;
                        break;
                    case 5:
                        red = low;
                        green = high;
                        blue = high;
                        break;
                    default:
                        break;
                }
                this.fireFrames[palette].addShape(new int[]{4, GameUtil.argbColor(red, green, blue), 3, 3, 0, 360});
            }
        }
        riserParticles = new SpriteList();
        riserParticles.clear();
    }

    /**
     * Pattern by index; 4 and any other value give pattern E.
     */
    private static short[] pathFor(int index) {
        switch(index) {
            case 0:
                return pathPointsA;
            case 1:
                return pathPointsB;
            case 2:
                return pathPointsC;
            case 3:
                return pathPointsD;
            case 4:
                return pathPointsE;
            default:
                return pathPointsE;
        }
    }

    // points holds (angle, speed) pairs for the burst after the rocket rises
    private void launchFirework(short[] points) {
        // One spark per pair, all starting together at a random x in 20-139 at the screen bottom
        // with a shared rise speed 5-19 and palette 0-5. They share position and first frame, so
        // they coincide until the second frame gives each its own angle and speed (speed shifted
        // left 2).
        int riseSpeed = 5 + GameUtil.randomRange(0, 14);
        int palette = GameUtil.randomRange(0, 5);
        int x = 20 + GameUtil.randomRange(0, 119);
        for(int i = 0; i < points.length / 2; ++i) {
            AnimatedSprite particle = new AnimatedSprite();
            particle.setPosition(x << 8, GameUtils.screenHeight << 8);
            particle.bank = this.fireFrames[palette];
            particle.addFrame(270, riseSpeed << 8, 0, 10, 0, 9);
            particle.addFrame(points[i * 2], points[i * 2 + 1] << 2, -200, 20, 0, 49);
            particle.startFrame();
            riserParticles.add(particle);
        }
    }

    /**
     * Animated icon over each cell that holds a special.
     */
    private void drawSpecials(Graphics graphics) {
        for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 6; ++col) {
                if(this.specialPieces[row][col] != -1) {
                    this.spriteSheet.drawAt(graphics, 47 + themeFrame(this.specialPieces[row][col]), 20 + col * 20, 20 + row * 20);
                }
            }
        }
    }

    /**
     * Intro-screen icon for what the level adds: on levels 2-4 and 6-10 the animated icon of
     * special 0, 6, 3, 7, 4, 5, 9 or 10, the entry of slotOrder that level brings in; on level 5
     * the still shape-4 piece, which chooseNewPiece starts placing then. The credit mode shows
     * none.
     */
    private void drawCounterIcon(Graphics graphics) {
        if((modeFlags & 2) != 0) {
            return;
        }
        switch(level) {
            case 2:
                this.spriteSheet.drawAt(graphics, 47 + themePhase, 70, 20);
                return;
            case 3:
                this.spriteSheet.drawAt(graphics, 71 + themePhase, 70, 20);
                return;
            case 4:
                this.spriteSheet.drawAt(graphics, 59 + themePhase, 70, 20);
                return;
            case 5:
                this.spriteSheet.drawAt(graphics, 4, 70, 20);
                return;
            case 6:
                this.spriteSheet.drawAt(graphics, 75 + themePhase, 70, 20);
                return;
            case 7:
                this.spriteSheet.drawAt(graphics, 63 + themePhase, 70, 20);
                return;
            case 8:
                this.spriteSheet.drawAt(graphics, 67 + themePhase, 70, 20);
                return;
            case 9:
                this.spriteSheet.drawAt(graphics, 83 + themePhase, 70, 20);
                return;
            case 10:
                this.spriteSheet.drawAt(graphics, 87 + themePhase, 70, 20);
                return;
            default:
                return;
        }
    }

    /**
     * Visibility changes need no work here.
     */
    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
