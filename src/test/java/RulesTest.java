/*
 * Checks the rules the jobs rest on by building screens directly and ticking them from the test
 * thread. The running game is given an empty scene once, so its own loop updates none of the
 * screens under test. puzzle builds a fresh game at a chosen mode and level, and piece and
 * Play.pathBoard lay out its board. turnUntil then acts like a fire press and ticks until a
 * condition holds. Score, lines and credits are static fields of PuzzleScreen, so each new game
 * overwrites them.
 */
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, part by part. The game runs in MicroEmulator with an idle scene, and the test
 * thread gives the screens under test their frames.
 */
public class RulesTest {

    @BeforeClass
    public static void idleGame() throws Exception {
        Play.start();
        // The empty Screen replaces currentScene, so the game loop's per-frame calls reach nothing
        // that is tested here.
        Play.set(GameCanvas.class, "currentScene", new Screen() {
            public void setState(int state) {
            }

            public void update() {
            }

            public void tick() {
            }

            public void paint(Graphics g) {
            }

            public void hideNotify() {
            }

            public void showNotify() {
            }
        });
        GameCanvas.releaseMenu();
    }

    /** A game of the given mode and level as a new game leaves it, running, with its board at rest. */
    private static PuzzleScreen puzzle(int mode, int level) throws Exception {
        // initDefaults wipes what earlier tests stored; value 4 selects the mode, and value 2 or
        // 426 holds the saved level of mode 1 or 2.
        Play.call(GameCanvas.class, "initDefaults", new Class[0], new Object[0]);
        GameCanvas.setValue(4, mode);
        GameCanvas.setValue(mode == 1 ? 2 : 426, level);
        PuzzleScreen game = new PuzzleScreen();
        // settle waits out any transition or loading the constructor starts; then state 0,
        // boardPhase 0 and pendingAction 0 leave the game running at rest.
        Play.settle();
        game.setState(0);
        Play.set(game, "boardPhase", 0);
        Play.set(PuzzleScreen.class, "pendingAction", 0);
        return game;
    }

    /** Turns the piece under the cursor, as fire does, and gives the game frames until the condition holds. */
    private static void turnUntil(PuzzleScreen game, Play.Condition condition) throws Exception {
        Play.set(PuzzleScreen.class, "pendingAction", 1);
        ticks(game, condition);
    }

    private static void ticks(PuzzleScreen game, Play.Condition condition) throws Exception {
        // At most 400 ticks run, and the loop never fails by itself: a condition like () -> false
        // simply runs all 400, and the asserts after it decide.
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            game.tick();
        }
    }

    private static int[][] ints(Object game, String name) throws Exception {
        return (int[][]) Play.get(game, name);
    }

    private static void piece(PuzzleScreen game, int row, int col, int type, int rotation) throws Exception {
        ints(game, "pieceTypes")[row][col] = type;
        ints(game, "pieceRotations")[row][col] = rotation;
        // The link value comes from the game's own pieceConnections, so a piece laid here connects
        // as the game computes it.
        ints(game, "pieceLinks")[row][col] = (Integer) Play.call(PuzzleScreen.class, "pieceConnections", new Class[] {int.class, int.class}, new Object[] {type, rotation});
    }

    @Test
    public void onlyAPathJoiningBothEdgesBurns() throws Exception {
        // Turning the gap piece at column 3 joins both edges of row 4 and burns one line, 10 to 9.
        PuzzleScreen straight = puzzle(1, 1);
        Play.pathBoard(straight, 4, 3);
        turnUntil(straight, () -> Play.number("lines") < 10);
        assertEquals("the straight path burnt one line", 9, Play.number("lines"));
        // 16 is 10 for the rocket plus 1 for each of the six pieces in the row.
        assertEquals("10 for the rocket of slot 0 and one a piece", 16, Play.number("score"));
        // Once boardPhase is back to 0, no cell may hold a negative type.
        ticks(straight, () -> (Integer) Play.get(straight, "boardPhase") == 0);
        for (int[] row : ints(straight, "pieceTypes")) {
            for (int type : row) {
                assertTrue("the board refilled", type >= 0);
            }
        }

        PuzzleScreen game = puzzle(1, 1);
        Play.pathBoard(game, 4, 3);
        // A vertical straight at column 5 (type 0, rotation 0) leaves the path short of the right
        // edge, so all 400 ticks run and nothing burns.
        piece(game, 4, 5, 0, 0);
        turnUntil(game, () -> false);
        assertEquals("a path short of the right edge does not burn", 10, Play.number("lines"));
        assertEquals(0, Play.number("score"));

        game = puzzle(1, 1);
        Play.pathBoard(game, 4, 4);
        // The path runs along row 3 from the left and turns down through the type 1 pieces at
        // column 2. It then continues along row 4 to the right edge, and the cursor moves to the
        // gap at column 4.
        piece(game, 3, 0, 0, 1);
        piece(game, 3, 1, 0, 1);
        piece(game, 3, 2, 1, 1);
        piece(game, 4, 0, 0, 0);
        piece(game, 4, 1, 0, 0);
        piece(game, 4, 2, 1, 3);
        Play.set(PuzzleScreen.class, "cursorCol", 4);
        turnUntil(game, () -> Play.number("lines") < 10);
        assertEquals("a path that turns down a row burns too", 9, Play.number("lines"));
    }

    @Test
    public void secondModeScoresByRocketLevelAndChainsDoubleWithoutCost() throws Exception {
        PuzzleScreen game = puzzle(2, 1);
        Play.pathBoard(game, 4, 3);
        // With slotInfo[4][0] at 2, the row 4 burn scores 10 << 2 = 40 plus six pieces, 46.
        ints(game, "slotInfo")[4][0] = 2;
        // In this mode lines counts burnt lines upward, so the wait is for it to pass 0.
        turnUntil(game, () -> Play.number("lines") > 0);
        assertEquals("10 << 2 for the rocket and one a piece", 46, Play.number("score"));
        assertEquals("the move cost a credit", 9, Play.number("credits"));
        // At boardPhase 3, a row 2 path with no gap, column -1, is laid and burns by itself as a
        // chain.
        ticks(game, () -> (Integer) Play.get(game, "boardPhase") == 3);
        Play.pathBoard(game, 2, -1);
        ticks(game, () -> Play.number("lines") > 1);
        // 32 equals (10 + 6) * 2, the chain's doubled score; no credit is taken for it.
        assertEquals("a chain of two scores double", 46 + 32, Play.number("score"));
        assertEquals(2, Play.number("bestChain"));
        assertEquals(1, Play.number("totalCleared"));
        assertEquals("a chain costs nothing", 9, Play.number("credits"));
    }

    @Test
    public void levelsEndOnTheirGoalAndGamesOnTimeOrCredits() throws Exception {
        PuzzleScreen game = puzzle(1, 1);
        Play.pathBoard(game, 4, 3);
        // With one line left, the burn ends level 1 in state 4.
        Play.set(PuzzleScreen.class, "lines", 1);
        turnUntil(game, () -> Play.state(game) != 0);
        assertEquals("last line burnt: level complete", 4, Play.state(game));
        // nextLevel gives level 2 with 11 lines and 120000 / 66 - 1 = 1817 on the clock, below
        // level 1's 1832.
        Play.call(game, "nextLevel", new Class[0], new Object[0]);
        assertEquals(2, Play.number("level"));
        assertEquals("level 2 asks for 11 lines", 11, Play.number("lines"));
        assertEquals(120000 / 66 - 1, Play.number("timeLeft"));

        PuzzleScreen timed = puzzle(1, 1);
        // With 2 on the clock, a few ticks run it out and the game ends in state 5.
        Play.set(PuzzleScreen.class, "timeLeft", 2);
        ticks(timed, () -> Play.state(timed) != 0);
        assertEquals("time out: game over", 5, Play.state(timed));

        PuzzleScreen moves = puzzle(2, 1);
        Play.pathBoard(moves, 4, 3);
        // moveCount 9 makes this burn the tenth move, which completes level 1 of the second mode.
        Play.set(PuzzleScreen.class, "moveCount", 9);
        turnUntil(moves, () -> Play.state(moves) != 0);
        assertEquals("tenth move of level 1: level complete", 4, Play.state(moves));

        PuzzleScreen broke = puzzle(2, 1);
        // With no credits, the game ends without any move.
        Play.set(PuzzleScreen.class, "credits", 0);
        ticks(broke, () -> Play.state(broke) != 0);
        assertEquals("no credits: game over", 5, Play.state(broke));
    }

    @Test
    public void aNewScoreTakesItsPlaceInTheTable() throws Exception {
        Play.call(GameCanvas.class, "initDefaults", new Class[0], new Object[0]);
        // Value 7 holds the score to enter; 100 ties the default last place, so setupSlots returns
        // -1.
        GameCanvas.setValue(7, 100);
        assertEquals("a tie with the last place does not enter", -1, WordEntryScreen.setupSlots(false, 2, 5, 8, 0, 7, true, false));
        GameCanvas.setValue(7, 1500);
        // 1500 enters at place 1, below 2000, so the next WordEntryScreen opens in name entry.
        assertEquals(1, WordEntryScreen.setupSlots(false, 2, 5, 8, 0, 7, true, false));
        new WordEntryScreen();
        Play.settle();
        assertEquals("name entry", 1, Play.get(WordEntryScreen.class, "mode"));
        int[] table = new int[5];
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            table[i] = GameCanvas.getValue(8 + i);
            names[i] = GameCanvas.getString(i);
        }
        // The table is already shifted, and 100 has dropped off; place 1 keeps the shifted name TO
        // until a new name is typed.
        assertArrayEquals(new int[] {2000, 1500, 1000, 500, 200}, table);
        assertArrayEquals(new String[] {"SO", "TO", "TO", "DO", "GO"}, names);

        // 50 is too low for the second mode's table, so the screen shows the table and clears
        // value 7 to 0.
        GameCanvas.setValue(7, 50);
        WordEntryScreen.setupSlots(false, 2, 5, 13, 5, 7, true, false);
        new WordEntryScreen();
        Play.settle();
        assertEquals("too low: the table is shown", 0, Play.get(WordEntryScreen.class, "mode"));
        assertEquals("and the new score is cleared", 0, GameCanvas.getValue(7));
    }

    @Test
    public void continueIsOfferedForEachModeWithASavedLevel() throws Exception {
        // Mode 1 is saved at level 1 and mode 2 at level 2; only mode 2's list gains continue,
        // item 4, at its front.
        GameCanvas.setValue(2, 1);
        GameCanvas.setValue(426, 2);
        Play.set(GameCanvas.class, "menuIndex", (byte) 0);
        GameCanvas.menuItems = new byte[5][];
        Play.call(GameCanvas.class, "buildMenuItems", new Class[0], new Object[0]);
        assertArrayEquals(new byte[] {1, 2, 6, 7, 16}, GameCanvas.menuItems[1]);
        assertArrayEquals("first mode at level 1: no continue", new byte[] {3, 5, 15}, GameCanvas.menuItems[2]);
        assertArrayEquals("second mode at level 2: continue", new byte[] {4, 3, 5, 15}, GameCanvas.menuItems[3]);
        GameCanvas.releaseMenu();
    }

    @Test
    public void textBreaksIntoLinesAndScrollsWithinItself() throws Exception {
        // width holds exactly four M, so MMMMMM breaks after the fourth.
        GameUtils.setFontSize(8);
        int width = GameUtils.stringWidth("MMMM");
        ScrollText text = new ScrollText(0, width, 1000, -1, 0, 0, 0);
        text.setText("ab\ncd|MMMMMM");
        assertArrayEquals("breaks at new lines, bars and the width", new String[] {"ab", "cd", "MMMM", "MM"}, text.lines);

        ScrollText tall = new ScrollText(0, 100, 40, -1, 0, 0, 0);
        tall.setText("1\n2\n3\n4\n5\n6\n7\n8");
        // Eight lines overflow the 40-pixel box, so 5 of the 100 pixels go to the scroll bar.
        assertEquals("room for the scroll bar", 95, tall.textWidth);
        // DOWN is held through the game's key handling, with two frames to register, while scroll
        // runs 20 times; the offset must stop at contentHeight - boxHeight.
        GameCanvas.instance.keyPressed(Play.DOWN);
        Play.frames(2);
        for (int i = 0; i < 20; i++) {
            tall.scroll();
        }
        GameCanvas.instance.keyReleased(Play.DOWN);
        Play.frames(2);
        int contentHeight = (Integer) Play.get(tall, "contentHeight");
        assertEquals("held down stops at the end", contentHeight - tall.boxHeight, Play.get(tall, "scrollOffset"));
        // A leading markup code must be recorded once, not once for each layout pass.
        tall.setText("`cFF00001\n2\n3\n4\n5\n6\n7\n8");
        assertEquals("markup kept once when the layout restarts", 1, ((int[][]) Play.get(tall, "styleChanges")).length);

        ScrollText about = new ScrollText(2, 100, 40, -1, 0, 0, 0);
        about.setText("1\n2");
        // Mode 2 text starts one box below, at -boxHeight. scroll returns false until the text has
        // rolled through boxHeight + contentHeight steps, then returns true and restarts.
        assertEquals("starts below the box", -about.boxHeight, Play.get(about, "scrollOffset"));
        int calls = 0;
        while (!about.scroll()) {
            calls++;
        }
        assertEquals("rolls through the box and the text", about.boxHeight + contentHeightOf(about) - 1, calls);
        assertEquals("and starts again", -about.boxHeight, Play.get(about, "scrollOffset"));
    }

    @Test
    public void aSparkOfAShapeBankDrawsItsArc() throws Exception {
        ShapeSprite shapes = new ShapeSprite();
        // The shape carries the colour 0xFFFF0000, which the pixel check expects as 0xFF0000.
        shapes.addShape(new int[] {4, 0xFFFF0000, 3, 3, 0, 360});
        AnimatedSprite spark = new AnimatedSprite();
        // 10 << 8 is 10 in 8.8 fixed point, the pixel that is read back below.
        spark.setPosition(10 << 8, 10 << 8);
        spark.bank = shapes;
        spark.addFrame(0, 0, 0, 5, 0, 0);
        spark.startFrame();
        spark.advance();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(20, 20);
        spark.draw(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }

    /**
     * Reads the private contentHeight of a ScrollText.
     */
    private static int contentHeightOf(ScrollText text) throws Exception {
        return (Integer) Play.get(text, "contentHeight");
    }
}
