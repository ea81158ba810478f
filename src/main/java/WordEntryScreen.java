/*
 * Name-entry and high-score table screen, reading scores and names from GameCanvas slots by index.
 * setupSlots stores the table layout in static fields and finds where a new score ranks. update
 * draws the unchanging parts into an offscreen buffer and, in entry mode, shifts the table to open
 * that slot. tick moves a cursor over a 7 by 4 letter grid and saves the typed name. paint copies
 * the buffer and overlays the moving parts: the typed name and animated cursor, or a pulsing
 * highlight on the new row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 排行榜名字输入界面 -- 有选择字母输入名字的模式和查看排行榜的模式
 */
public final class WordEntryScreen implements Screen {
    /**
     * These sizes are computed once, when the class initializes, so GameUtils.screenWidth and
     * screenHeight must already hold the screen size by then.
     */
    private static final int entryTitleWidth = GameUtils.screenWidth;
    private static final int lineWidth = GameUtils.screenWidth;
    /**
     * Centres the 140-pixel grid of seven 20-pixel columns; on a 176-pixel-wide screen it is 18.
     */
    private static final int gridX = (GameUtils.screenWidth - 140) >> 1;  // 字母输入区域第一列的x坐标
    private static final int[] cellColors = {0xff45070d, 0xff602000}; // 字母格子交替使用的两个颜色
    private static final int leftHintWidth = (GameUtils.screenWidth - 18);
    private static final int rightHintWidth = (GameUtils.screenWidth - 18);
    private static final int tableTitleWidth = GameUtils.screenWidth;
    private static final int rowWidth = GameUtils.screenWidth - 8;
    /**
     * One colour per table row, so slotCount may not exceed five.
     */
    private static final int[] slotColors = {0xff45070d, 0xff150505, 0xff45070d, 0xff150505, 0xff45070d};
    private static final int nameWidth = rowWidth - 2;
    private static final int scoreWidth = rowWidth - 2;
    private static final int helpWidth = GameUtils.screenWidth;
    private static final int helpHeight = GameUtils.screenHeight;
    /**
     * The static fields from here on are shared by every instance and are set by setupSlots.
     */
    private static boolean fromMenu;
    private static int nextScene;
    private static int slotCount;
    private static int scoreBase;     // 排行榜分数的起始索引
    /**
     * Index of the first name slot in GameCanvas; the name for row i is at nameBase + i.
     */
    private static int nameBase;  // 用于保存用户选择的字母
    private static int newScoreSlot;  // 新成绩所在的索引
    private static boolean clearNewScore; // 查看排行榜时是否把新成绩清零
    private static boolean showAsTime;
    private static int foundSlot = -1; // 新成绩在排行榜中的插入位置，-1 表示未进入排行榜
    /**
     * Case 1 of update switches this to 0 when the new score did not make the table.
     */
    private static int mode = 1; // 1 为输入名字，0 为查看排行榜
    /**
     * Grid cursor, column 0–6 and row 0–3, both wrapping in tick.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Offscreen image that holds the unchanging parts of the screen; being non-null also marks the
     * assets as loaded.
     */
    private Image buffer;
    private Graphics graphics;
    /**
     * Letters typed so far, at most six, reset by update in entry mode.
     */
    private StringBuffer entered;
    private String[] hints;
    private ImageList titles;
    private ImageList cursorFont;
    private ImageList gridFont;
    private ImageList hintFont;
    private ImageList digitFont;
    private ImageList helpFont;
    private ImageList layers;

    /**
     * Loads once per instance, because buffer is set last. The pack must stay loaded until every
     * packImage and copyPackEntry call is done. Only helpFont comes from GameCanvas.sprites,
     * outside the pack.
     */
    private void loadAssets() {
        if (null != this.buffer) {
            return;
        }
        // Reported progress rises from 10 to 100 as each group of images is built.
        GameCanvas.startLoader();
        GameCanvas.setLoadProgress(10);
        GameUtil.loadPack("/main.pak");
        GameCanvas.setLoadProgress(40);
        this.titles = new ImageList();
        this.titles.add(GameUtil.packImage(48));
        this.titles.add(GameUtil.packImage(44));
        this.cursorFont = new ImageList();
        for (int index = 37; index <= 43; index++) {  // 闪动的光标动画
            this.cursorFont.add(GameUtil.packImage(index));
        }
        GameCanvas.setLoadProgress(60);
        this.gridFont = new ImageList();
        // Frame i is letter 'A' + i. drawBitmapAligned gets 'A' as its base char, and tick
        // appends index + 65.
        for (int index = 11; index <= 36; index++) {  // 26个字母
            this.gridFont.add(GameUtil.packImage(index));
        }
        this.hintFont = new ImageList();
        this.hintFont.add(GameUtil.packImage(171));
        GameCanvas.setLoadProgress(70);
        this.digitFont = new ImageList();
        for (int index = 100; index <= 109; index++) {
            this.digitFont.add(GameUtil.packImage(index));
        }
        GameCanvas.setLoadProgress(80);
        this.helpFont = new ImageList();
        this.helpFont.add(GameCanvas.sprites.getImage(3));
        GameCanvas.setLoadProgress(90);
        this.layers = new ImageList();
        this.layers.add(GameUtil.packImage(45));
        this.layers.add(GameUtil.packImage(46));
        this.layers.add(GameUtil.packImage(47));
        this.layers.add(GameUtil.packImage(1));
        // update reads hints[1] and hints[2], so entry 173 must hold at least three lines.
        this.hints = GameUtil.splitString(GameUtil.decodeUtf8(GameUtil.copyPackEntry(173)), '\n');
        GameUtil.releasePack();
        this.buffer = GameUtil.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
        this.graphics = this.buffer.getGraphics();
        GameCanvas.setLoadProgress(100);
    }

    /**
     * 设置排行榜参数，并查找新成绩在排行榜中的插入位置
     * @param fromMenu1 确认名字后是否直接切换界面
     * @param nextScene1 传给 GameCanvas.showScene 的参数
     * @param slotCount1 排行榜的条目数
     * @param scoreBase1 排行榜分数的起始索引
     * @param nameBase1 排行榜名字的起始索引
     * @param newScoreSlot1 新成绩的索引，小于 0 表示没有新成绩
     * @param clearNewScore1 查看排行榜时是否把新成绩清零
     * @param showAsTime1 是否以 mm:ss 格式显示分数
     * @return 插入位置；新成绩未进入排行榜时为 -1
     */
    public static int setupSlots(boolean fromMenu1, int nextScene1, int slotCount1, int scoreBase1,
                                 int nameBase1, int newScoreSlot1, boolean clearNewScore1, boolean showAsTime1) {
        // Entry mode is restored on every setup; update drops to table mode when the score does
        // not place.
        mode = 1;
        fromMenu = fromMenu1;
        nextScene = nextScene1;
        slotCount = slotCount1;
        scoreBase = scoreBase1;
        nameBase = nameBase1;
        newScoreSlot = newScoreSlot1;
        clearNewScore = clearNewScore1;
        showAsTime = showAsTime1;
        foundSlot = -1;
        if (newScoreSlot1 < 0) {  // 没有新成绩
            return foundSlot;
        } else {
            // Higher values rank first and ties do not displace: with a table of 500, 300, 100 and
            // a new score of 300, only 100 is lower, so foundSlot is 2. A new score of 50 gives
            // -1.
            for (int i = 0; i < slotCount1; i++) {  // 新成绩大于排行榜中该位置的数值
                if (GameCanvas.getValue(newScoreSlot1) > GameCanvas.getValue(scoreBase1 + i)) {
                    foundSlot = i; // 寻找要插入的位置
                    break;
                }
            }
            return foundSlot;
        }
    }

    /**
     * buffer must be null before update so that loadAssets runs, and update relies on the static
     * fields already set by setupSlots.
     */
    public WordEntryScreen() {
        cursorX = 0;
        cursorY = 0;
        this.buffer = null;
        this.graphics = null;
        update();
    }

    public final void setState(int newMode) {
        mode = newMode;
    }

    public final void update() {
        loadAssets();
        // Clears the whole buffer before the background images are layered on.
        graphics.setColor(-15399675);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        layers.drawRegion(graphics, 0, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 20);
        layers.drawRegion(graphics, 0, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 2, 24);
        layers.drawAligned(graphics, 3, 0, 201, 0);
        layers.drawRegion(graphics, 1, 0, 3, GameUtils.screenWidth, 198, 0, 20);
        layers.drawRegion(graphics, 1, 0, 3, GameUtils.screenWidth, 198, 1, 36);
        layers.drawRegion(graphics, 1, 0, 3, GameUtils.screenWidth, 198, 2, 24);
        layers.drawRegion(graphics, 1, 0, 3, GameUtils.screenWidth, 198, 3, 40);
        layers.drawAligned(graphics, 2, 20, 42, 0);
        layers.drawAligned(graphics, 2, 118, 42, 2);
        switch (mode) {
            case 1:
                if (foundSlot >= 0) {
                    // 先把插入字段数据后面的数据往后面挪动，当前待插入的字段空出来做准备
                    for (int index = slotCount - 1; index > foundSlot; index--) {
                        // Row index takes the score and name of row index-1, so the last row is
                        // dropped, and the name at foundSlot keeps its old value until tick
                        // confirms a new one. Each mode-1 update repeats this shift.
                        GameCanvas.setValue(scoreBase + index, GameCanvas.getValue((scoreBase + index) - 1));
                        GameCanvas.setString(nameBase + index, GameCanvas.getString((nameBase + index) - 1));
                    }
                    // 把目标字段移到排行榜中
                    GameCanvas.setValue(scoreBase + foundSlot, GameCanvas.getValue(newScoreSlot));
                    entered = new StringBuffer("");
                    titles.drawRegion(graphics, 0, 0, 22, entryTitleWidth, 30, 0, 3);
                    String timeText = showAsTime ? GameUtil.formatTime(GameCanvas.getValue(newScoreSlot))
                            : String.valueOf(GameCanvas.getValue(newScoreSlot));
                    // Flags 3 set neither anchor pair, so the digits are centred in the 12-pixel
                    // line; with showAsTime, 125 renders as 02:05.
                    GameUtil.drawBitmapAligned(graphics, digitFont, '0', 1, timeText, 0, 53, lineWidth, 12, 3);
                    for (int col = 0; col < 7; col++) {  // 字母输入区域的格子
                        for (int row = 0; row < 4; row++) {
                            // (col+row)%2 alternates the two cell colours in a checkerboard.
                            graphics.setColor(cellColors[(col + row) % 2]);
                            graphics.fillRect(gridX + col * 20, 70 + row * 20, 20, 20);
                            int index;
                            // Only 26 of the 28 cells get a letter, which leaves the last two
                            // cells of row 3 blank.
                            if ((index = row * 7 + col) < gridFont.size()) {
                                gridFont.drawRegion(graphics, index, gridX + col * 20, 70 + row * 20, 20, 20, 0, 3);
                            }
                        }
                    }
                    GameUtil.setFontSize(8);
                    // Flags 36 are BOTTOM|LEFT and 40 are BOTTOM|RIGHT, so the two hint lines sit
                    // in the bottom corners of the box; delta 0 draws no outline.
                    GameUtil.drawTextAligned(graphics, hints[1], -16711936, -1, 9, 0, leftHintWidth, 202, 0, 36);
                    GameUtil.setFontSize(8);
                    GameUtil.drawTextAligned(graphics, hints[2], -16711936, -1, 9, 0, rightHintWidth, 202, 0, 40);
                    return;
                }
                // With no slot found, mode becomes 0 and control falls through into the table view
                // in the same call.
                mode = 0;
            case 0:
                if (clearNewScore) {  // 清零新成绩
                    GameCanvas.setValue(newScoreSlot, 0);
                }
                titles.drawRegion(graphics, 1, 0, 23, tableTitleWidth, 30, 0, 3);
                for (int index = 0; index < slotCount; index++) {
                    graphics.setColor(slotColors[index]);
                    graphics.fillRect(4, 63 + 20 * index, rowWidth, 20);
                    // Flags 6 contain LEFT but no vertical bit, so names are left-aligned and
                    // vertically centred in the 18-pixel row; the scores below use 10,
                    // right-aligned and centred.
                    GameUtil.drawBitmapAligned(graphics, gridFont, 'A', 1,
                            GameCanvas.getString(nameBase + index), 4, 64 + 20 * index, nameWidth, 18, 6);
                    String timeText = showAsTime ? GameUtil.formatTime(GameCanvas.getValue(scoreBase + index))
                            : String.valueOf(GameCanvas.getValue(scoreBase + index));
                    GameUtil.drawBitmapAligned(graphics, digitFont, '0', 1, timeText, 5, 64 + 20 * index,
                            scoreWidth, 18, 10);
                }
                helpFont.drawRegion(graphics, 0, 0, 0, helpWidth, helpHeight, 0, 40);
                return;
            default:
                return;
        }
    }

    /**
     * In mode 1, foundSlot is known to be at least 0, because update leaves mode 1 only in
     * that case. The confirm step relies on this.
     */
    public final void tick() {
        switch (mode) {
            case 0:
                // Any key in this mask leaves the table through the break to showScene(nextScene).
                if (GameCanvas.wasPressed(1179648)) {
                    break;
                }
                return;
            case 1:
                if (GameCanvas.wasPressed(16400)) { // left
                    // Each cursor move wraps around the 7 by 4 grid in both directions.
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 6;
                        return;
                    }
                    return;
                } else if (GameCanvas.wasPressed(32832)) {  // right
                    cursorX++;
                    if (cursorX >= 7) {
                        cursorX = 0;
                        return;
                    }
                    return;
                } else if (GameCanvas.wasPressed(4100)) {  // up
                    cursorY--;
                    if (cursorY < 0) {
                        cursorY = 3;
                        return;
                    }
                    return;
                } else if (GameCanvas.wasPressed(8448)) {  // down
                    cursorY++;
                    if (cursorY >= 4) {
                        cursorY = 0;
                        return;
                    }
                    return;
                } else if (GameCanvas.wasPressed(4456480)) {  // 选择字母
                    // Cell index is row-major: column 4 on row 2 is 18, appended as 'S'. Cells 26
                    // and 27 and any seventh letter are ignored.
                    int index = cursorX + (cursorY * 7);
                    if (entered.length() < 6 && index < 26) {
                        entered.append((char) (index + 65));
                        return;
                    }
                    return;
                } else if (GameCanvas.wasPressed(3276800)) {  // 删除字母
                    // With nothing typed, both delete and confirm fill in the six-letter default
                    // SOTODO instead, and a second confirm then saves it.
                    if (entered.length() == 0) {
                        entered.append("SOTODO");
                        return;
                    }
                    entered.setLength(entered.length() - 1);
                    return;
                } else if (GameCanvas.wasPressed(65536)) {  // 确认
                    if (entered.length() == 0) {
                        entered.append("SOTODO");
                        return;
                    }
                    // The name is saved before any screen change. fromMenu selects showScene
                    // through the break; otherwise showState(0) is used.
                    GameCanvas.setString(nameBase + foundSlot, entered.toString());
                    // Persists the table right after the name is written into it.
                    GameCanvas.saveState();
                    if (fromMenu) {  // 直接切换界面
                        break;
                    }
                    GameCanvas.showState(0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
        GameCanvas.showScene(nextScene);
    }

    public final void paint(Graphics graphics) {
        // Anchor 20 is TOP|LEFT. The prebuilt buffer goes down first, and everything after it is
        // drawn on top each frame.
        graphics.drawImage(this.buffer, 0, 0, 20);
        int step;
        switch (mode) {
            case 0:
                // Only a new score that made the table is highlighted, which also keeps the row
                // inside the table.
                if (foundSlot < 0 || foundSlot >= slotCount) {
                    return;
                }
                // step rises 0 to 3 over four frames and falls 3 to 0 over the next four, a period
                // of eight frames.
                if ((GameUtils.frame / 4) % 2 == 0) {
                    step = GameUtils.frame % 4;
                } else {
                    step = 3 - (GameUtils.frame % 4);
                }
                // Colour moves from (163, 50, 0) at step 0 to (42, 8, 8) at step 3, and the row's
                // name and score are then redrawn over it.
                graphics.setColor(163 + ((-121 * step) / 3), 50 + ((-42 * step) / 3), 0 + ((8 * step) / 3));
                graphics.fillRect(4, 63 + (20 * foundSlot), rowWidth, 20);
                GameUtil.drawBitmapAligned(graphics, gridFont, 'A', 1, GameCanvas.getString(nameBase + foundSlot), 4, 64 + (20 * foundSlot), nameWidth, 18, 6);
                String timeText = showAsTime ? GameUtil.formatTime(GameCanvas.getValue(scoreBase + foundSlot)) : String.valueOf(GameCanvas.getValue(scoreBase + foundSlot));
                GameUtil.drawBitmapAligned(graphics, digitFont, '0', 1, timeText, 5, 64 + (20 * foundSlot), scoreWidth, 18, 10);
                return;
            case 1:
                // Until a letter is typed, the hint image fills the name line.
                if (entered.length() <= 0) {
                    hintFont.drawRegion(graphics, 0, 0, 156, lineWidth, 12, 0, 3);
                } else {
                    GameUtil.drawBitmapAligned(graphics, gridFont, 'A', 1, entered.toString(), 0, 156, lineWidth, 12, 3);
                }
                // The cursor frame is GameUtils.frame modulo the number of cursor frames.
                cursorFont.drawRegion(graphics, GameUtils.frame % cursorFont.size(), gridX + (cursorX * 20), 70 + (cursorY * 20), 20, 20, 0, 3);
                return;
            default:
                return;
        }
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
