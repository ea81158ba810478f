/*
 * Walks the title and main menu jobs with key presses on the game that Play starts once per JVM.
 * Tests run in name order, so each one starts where the previous one left the menu. job01 must run
 * first to see start-up, and job13 last, since it ends the game. Items are picked through
 * Play.choose, which moves down to an action number and presses fire.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1-4, 11 and 13 of shared/JOBS.md, played from the title screen with keys. Exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @Test
    public void job01StartShowsLogoThenLoadingThenTitle() throws Exception {
        // seen[0] records the logo; seen[1] records the loading flag, but only once the logo has
        // been seen, so the order is checked as well. The watcher thread is started only when no
        // game is running yet.
        final boolean[] seen = new boolean[2];
        if (GameCanvas.instance == null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Play.waitFor("the logo", new Play.Condition() {
                            public boolean holds() throws Exception {
                                seen[0] |= Play.scene() instanceof LogoScreen;
                                seen[1] |= seen[0] && ((Boolean) Play.get(GameCanvas.class, "loading")).booleanValue();
                                return seen[1];
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
        Play.start();
        assertTrue("logo shown", seen[0]);
        assertTrue("loading bar shown after the logo", seen[1]);
        // Start-up must load 9 sprites and keep the full 176 by 220 screen.
        assertEquals(9, GameCanvas.sprites.size());
        assertEquals(176, GameUtils.screenWidth);
        assertEquals("nothing cut off the 220-pixel screen", 220, GameUtils.screenHeight);
    }

    @Test
    public void job02AnyKeyOpensTheMenuAndBackReturns() throws Exception {
        Play.start();
        // Any key at the title, selectedIndex 0, opens the main menu at index 1 with item 1
        // selected.
        Play.press(Play.RIGHT);
        Play.waitFor("the main menu", () -> GameCanvas.menuState == 0 && (Byte) Play.get(GameCanvas.class, "selectedIndex") == 1);
        assertEquals(1, Play.item());
        Play.press(Play.DOWN);
        assertEquals(2, Play.item());
        Play.press(Play.UP);
        Play.press(Play.UP);
        // The main menu lists 1, 2, 6, 7 and 16, so from 2 one up gives 1 and the next up wraps to
        // 16.
        assertEquals("up wraps to the last item", 16, Play.item());
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the title", () -> GameCanvas.menuState == 0 && (Byte) Play.get(GameCanvas.class, "selectedIndex") == 0);
    }

    @Test
    public void job03HelpScrollsAndReturns() throws Exception {
        Play.start();
        // The previous test ended at the title, so fire reopens the main menu before help, item 6,
        // is chosen.
        Play.press(Play.FIRE);
        Play.choose(6);
        Play.waitFor("the help text", () -> GameCanvas.menuState == 1);
        Play.settle();
        ScrollText text = (ScrollText) Play.get(GameCanvas.class, "menuText");
        assertEquals("HELP", text.lines[0]);
        assertEquals(0, Play.get(text, "scrollOffset"));
        Play.press(Play.DOWN);
        assertTrue("down scrolls", (Integer) Play.get(text, "scrollOffset") > 0);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the menu", () -> GameCanvas.menuState == 0);
        Play.settle();
        // Coming back from help leaves item 6 selected.
        assertEquals(6, Play.item());
    }

    @Test
    public void job04AboutScrollsByItself() throws Exception {
        Play.start();
        // The menu is still open on item 6 from job03, so choose moves down once to about, item 7.
        Play.choose(7);
        Play.waitFor("the about text", () -> GameCanvas.menuState == 2);
        Play.settle();
        ScrollText text = (ScrollText) Play.get(GameCanvas.class, "menuText");
        int before = (Integer) Play.get(text, "scrollOffset");
        // No key is pressed, yet the scroll offset must grow over five frames.
        Play.frames(5);
        assertTrue("about text moves", (Integer) Play.get(text, "scrollOffset") > before);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor("the menu", () -> GameCanvas.menuState == 0);
        Play.settle();
    }

    @Test
    public void job11HighScoreTableOfEachMode() throws Exception {
        Play.start();
        // For each mode, item 5 of its menu opens the high score table rather than name entry.
        for (int mode = 1; mode <= 2; mode++) {
            Play.choose(mode);
            Play.choose(5);
            Play.waitFor("the table", () -> Play.scene() instanceof WordEntryScreen);
            Play.settle();
            assertEquals("table, not name entry", 0, Play.get(WordEntryScreen.class, "mode"));
            // Mode 1 keeps scores from value 8 and names from string 0; mode 2 keeps them from
            // value 13 and string 5.
            assertEquals(mode == 1 ? 8 : 13, Play.get(WordEntryScreen.class, "scoreBase"));
            assertEquals(mode == 1 ? 0 : 5, Play.get(WordEntryScreen.class, "nameBase"));
            Play.press(Play.RIGHT_SOFT);
            Play.waitFor("the menu", () -> Play.scene() instanceof GameScreen);
            Play.settle();
            // Back lands on the title, so fire reopens the main menu for the next mode.
            Play.press(Play.FIRE);
        }
    }

    @Test
    public void job13ExitSavesAndEnds() throws Exception {
        Play.start();
        // 77 in value 5 is what the exit must save; the Fireworks store is deleted first, so the
        // save must also create it.
        GameCanvas.setValue(5, 77);
        javax.microedition.rms.RecordStore.deleteRecordStore("Fireworks");
        Play.choose(16);
        Play.waitFor("the game loop to end", () -> GameUtils.exitRequested);
        assertEquals("state saved on exit, also with no store yet", 77, readInt(5));
    }

    /**
     * Reads the index-th int of the saved record; DataInputStream reads big-endian 4-byte ints, so
     * value 5 starts at byte 20.
     */
    private static int readInt(int index) throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameUtils.loadRecord()));
        in.skipBytes(index * 4);
        return in.readInt();
    }
}
