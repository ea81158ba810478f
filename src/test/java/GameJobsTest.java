/*
 * Plays the game jobs end to end on the single game that Play starts in this JVM, pressing keys
 * and reading private fields by reflection. Each test begins at the main menu, which the @Before
 * method reaches from wherever the previous test stopped. Because of that, the name-ascending
 * order decides which saved values a test finds. The Play helpers wait on frames and fields rather
 * than fixed sleeps. burn lays out a ready path so that one fire press scores.
 */
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 5-10 and 12 of shared/JOBS.md: games started from the menu and played with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * A game left on its level intro is played into first, so that right soft reaches the in-game
     * menu; item 17 there quits to the title. At the title, selectedIndex 0, fire opens the main
     * menu.
     */
    @Before
    public void toTheMenu() throws Exception {
        Play.start();
        if (Play.scene() instanceof PuzzleScreen) {
            if (Play.state(Play.scene()) == 6) {
                Play.play((PuzzleScreen) Play.scene());
            }
            Play.press(Play.RIGHT_SOFT);
            Play.choose(17);
        }
        Play.waitFor("the title", () -> Play.scene() instanceof GameScreen);
        Play.settle();
        if ((Byte) Play.get(GameCanvas.class, "selectedIndex") == 0) {
            Play.press(Play.FIRE);
        }
    }

    /** Turns the open piece of a laid-out path at the cursor and waits for the path to burn. */
    private static void burn(PuzzleScreen game) throws Exception {
        Play.atRest(game);
        Play.pathBoard(game, 4, 3);
        // The score is read before the press so that the wait below can tell when the burn has
        // been counted.
        final int score = Play.number("score");
        Play.press(Play.FIRE);
        Play.waitFor("the path to burn", () -> Play.number("score") > score);
        // The wait also ends once the game leaves state 0, as when the burnt line completes the
        // level in job07.
        Play.waitFor("the board to refill", () -> Play.state(game) != 0
                || (Integer) Play.get(game, "boardPhase") == 0 && (Integer) Play.get(game, "comboStage") == -1);
    }

    @Test
    public void job05FirstModeBurnsAPathAndScores() throws Exception {
        // Level 1 of the first mode starts with 10 lines and a clock of 121000 / 66 - 1 = 1832 in
        // integer division.
        PuzzleScreen game = Play.newGame(1);
        assertTrue(((ScrollText) Play.get(game, "levelText")).lines[0].startsWith("Level 1:"));
        assertEquals(0, Play.number("score"));
        assertEquals(10, Play.number("lines"));
        assertEquals(121000 / 66 - 1, Play.number("timeLeft"));
        assertEquals("the time bar sits at the right edge", 167, PuzzleScreen.slotPositions[4][0]);
        Play.play(game);
        int lines = Play.number("lines");
        // In this mode lines counts down, so it must drop after the burn.
        burn(game);
        assertTrue("lines burnt", Play.number("lines") < lines);
        assertTrue("the clock runs", Play.number("timeLeft") < 121000 / 66 - 1);
        Play.waitFor("fireworks", () -> ((Object[]) Play.get(Play.get(game, "riserParticles"), "items")).length > 0);
    }

    @Test
    public void job06SecondModeCreditsReshuffleAndBonus() throws Exception {
        // The second mode is checked for a starting count of 10 credits.
        PuzzleScreen game = Play.newGame(2);
        assertTrue(((ScrollText) Play.get(game, "levelText")).lines[0].startsWith("Level 1:"));
        assertEquals(0, Play.number("score"));
        assertEquals(10, Play.number("credits"));
        Play.play(game);
        // Key '0' reshuffles for 3 credits, 10 to 7, and rebuilds the board, so the test waits for
        // boardPhase 0 before the next key.
        Play.press('0');
        assertEquals("reshuffle costs 3", 7, Play.number("credits"));
        Play.waitFor("the new board", () -> (Integer) Play.get(game, "boardPhase") == 0);
        // Key '1' costs 2 credits, 7 to 5, and the first entries of the 9 slots must then add up
        // to exactly 1.
        Play.press('1');
        Play.waitFor("the bonus to land", () -> Play.number("credits") == 5);
        int[][] slots = (int[][]) Play.get(game, "slotInfo");
        int raised = 0;
        for (int i = 0; i < 9; i++) {
            raised += slots[i][0];
        }
        assertEquals("one rocket raised", 1, raised);
        burn(game);
        // The burning move itself is charged one credit, 5 to 4.
        assertEquals("a burning move costs a credit", 4, Play.number("credits"));
    }

    @Test
    public void job07ContinueRestoresTheSavedGame() throws Exception {
        PuzzleScreen game = Play.newGame(1);
        Play.play(game);
        // With lines set to 1, the single burn finishes level 1.
        Play.set(PuzzleScreen.class, "lines", 1);
        burn(game);
        // State 4 is level complete; fire is pressed once messageState is 1 and again after it
        // reaches -1.
        Play.waitFor("level complete", () -> Play.state(game) == 4 && Play.number("messageState") == 1);
        Play.press(Play.FIRE);
        Play.waitFor("the message to leave", () -> Play.number("messageState") == -1);
        Play.press(Play.FIRE);
        PuzzleScreen next = Play.levelIntro();
        assertEquals(2, Play.number("level"));
        assertEquals(11, Play.number("lines"));
        Play.play(next);
        int score = Play.number("score");
        // The level's board is captured here so that it can be compared with the board the
        // continue loads.
        int[][] types = (int[][]) Play.get(next, "pieceTypes");
        int[][] rotations = (int[][]) Play.get(next, "pieceRotations");
        // Quitting through the in-game menu saves the game, leaving level 2 in value 2.
        toTheMenu();
        assertEquals(2, GameCanvas.getValue(2));
        Play.choose(1);
        Play.rest();
        // A saved level above 1 puts continue, item 4, first in the mode's menu.
        assertEquals("continue offered", 4, Play.item());
        Play.choose(4);
        PuzzleScreen again = Play.levelIntro();
        assertEquals(2, Play.number("level"));
        assertEquals(score, Play.number("score"));
        assertArrayEquals(rotations, (int[][]) Play.get(again, "pieceRotations"));
        int[][] loaded = (int[][]) Play.get(again, "pieceTypes");
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 6; c++) {
                // Types are matched only modulo 5, while rotations and score must match exactly.
                assertEquals(types[r][c] % 5, loaded[r][c] % 5);
            }
        }
    }

    @Test
    public void job08InGameMenuResumesHelpsAndQuits() throws Exception {
        PuzzleScreen game = Play.newGame(1);
        Play.play(game);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the game menu", () -> Play.state(game) == 2 && GameCanvas.menuState == 0);
        // The in-game menu is list 1 of menuItems: 15 resumes, 6 is help and 17 quits.
        assertArrayEquals(new byte[] {15, 6, 7, 17}, GameCanvas.menuItems[1]);
        Play.choose(6);
        Play.waitFor("the help text", () -> GameCanvas.menuState == 1);
        Play.press(Play.RIGHT_SOFT);
        Play.choose(15);
        Play.waitFor("the game again", () -> Play.state(game) == 0);
        Play.press(Play.RIGHT_SOFT);
        Play.choose(17);
        Play.waitFor("the title", () -> Play.scene() instanceof GameScreen);
        // Quitting from level 1 saves 1 in value 2, replacing the 2 that job07 left there.
        assertEquals("the game was saved", 1, GameCanvas.getValue(2));
    }

    @Test
    public void job09HiddenGamePausesUntilLeftSoft() throws Exception {
        PuzzleScreen game = Play.newGame(1);
        Play.play(game);
        // hideNotify is called as the platform would call it; two frames let the pause take hold
        // before the clock is read.
        GameCanvas.instance.hideNotify();
        Play.frames(2);
        int time = Play.number("timeLeft");
        Play.frames(10);
        assertEquals("paused", time, Play.number("timeLeft"));
        // While paused, pixel (2, 2) reads black, 0.
        assertEquals("pause screen", 0, Play.pixel(2, 2));
        Play.press(Play.LEFT_SOFT);
        Play.frames(5);
        assertTrue("running again", Play.number("timeLeft") < time);
    }

    @Test
    public void job10GameOverNameEntryAndTable() throws Exception {
        PuzzleScreen game = Play.newGame(1);
        Play.play(game);
        Play.set(PuzzleScreen.class, "score", 5000);
        Play.set(PuzzleScreen.class, "timeLeft", 3);
        // State 5 is game over.
        Play.waitFor("game over", () -> Play.state(game) == 5 && Play.number("messageState") == 1);
        Play.press(Play.FIRE);
        Play.waitFor("the name entry", () -> Play.scene() instanceof WordEntryScreen);
        Play.settle();
        // WordEntryScreen mode 1 is name entry and mode 0 is the table.
        assertEquals(1, Play.get(WordEntryScreen.class, "mode"));
        assertEquals("the letter grid is centred", 18, Play.get(WordEntryScreen.class, "gridX"));
        // The presses below enter a name, and left soft confirms it; the stored name must then
        // read AI.
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor("the table", () -> (Integer) Play.get(WordEntryScreen.class, "mode") == 0);
        assertEquals("AI", GameCanvas.getString(0));
        // The first mode's table keeps scores from value 8, so 5000 takes first place, the old
        // 2000 moves to value 9 and 200 ends in value 12.
        assertEquals(5000, GameCanvas.getValue(8));
        assertEquals("old first place shifted down", 2000, GameCanvas.getValue(9));
        assertEquals("last place dropped", 200, GameCanvas.getValue(12));
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the title", () -> Play.scene() instanceof GameScreen);
    }

    @Test
    public void job12SavedStateIsReadBack() throws Exception {
        // Value 1 is moved off its default of 1 and string 3 gets a marker, then both are written
        // by saveState.
        GameCanvas.setValue(1, 0);
        GameCanvas.setString(3, "SAVED");
        GameCanvas.saveState();
        // initDefaults resets the values in memory, so value 1 reads 1 again until loadState
        // returns true and restores 0 and SAVED.
        Play.call(GameCanvas.class, "initDefaults", new Class[0], new Object[0]);
        assertEquals(1, GameCanvas.getValue(1));
        assertEquals(Boolean.TRUE, Play.call(GameCanvas.class, "loadState", new Class[0], new Object[0]));
        assertEquals(0, GameCanvas.getValue(1));
        assertEquals("SAVED", GameCanvas.getString(3));
    }
}
