import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.fail;

/**
 * Runs the game in MicroEmulator inside the test's JVM, as a player starts it, and drives it with keys.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game once in this JVM and waits for its title screen. */
    static synchronized void start() throws Exception {
        if (GameCanvas.instance != null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            }
        }).start();
        waitFor("the title screen", new Condition() {
            public boolean holds() throws Exception {
                return scene() instanceof GameScreen && GameCanvas.menuState == 0;
            }
        });
        settle();
    }

    /** Waits until no screen change or transition is under way. */
    static void settle() throws Exception {
        Condition idle = new Condition() {
            public boolean holds() throws Exception {
                return idle();
            }
        };
        waitFor("the game to take keys", idle);
        frames(2);
        waitFor("the game to take keys", idle);
    }

    static Object scene() throws Exception {
        return get(GameCanvas.class, "currentScene");
    }

    static boolean idle() throws Exception {
        return !((Boolean) get(GameCanvas.class, "inTransition")).booleanValue() && !((Boolean) get(GameCanvas.class, "loading")).booleanValue();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void frames(int count) throws Exception {
        final int end = GameUtils.frame + count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                return GameUtils.frame >= end;
            }
        });
    }

    static void press(int code) throws Exception {
        settle();
        GameCanvas.instance.keyPressed(code);
        frames(2);
        GameCanvas.instance.keyReleased(code);
        frames(1);
    }

    /** Waits for the menu to rest, moves down to the item of the given action and selects it. */
    static void choose(final int action) throws Exception {
        rest();
        for (int i = 0; i < 8 && item() != action; i++) {
            press(DOWN);
        }
        if (item() != action) {
            fail("no menu item " + action);
        }
        press(FIRE);
    }

    /** Waits for the menu's items to stop moving. */
    static void rest() throws Exception {
        waitFor("the menu to rest", new Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.menuState == 0 && GameCanvas.menuNextState == 0;
            }
        });
        settle();
    }

    static int item() throws Exception {
        byte index = ((Byte) get(GameCanvas.class, "selectedIndex")).byteValue();
        byte sub = ((Byte) get(GameCanvas.class, "selectedSub")).byteValue();
        return GameCanvas.menuItems[index][sub];
    }

    /** Starts a new game of the given menu mode item (1 or 2) and waits for its level intro. */
    static PuzzleScreen newGame(int mode) throws Exception {
        choose(mode);
        choose(3);
        return levelIntro();
    }

    static PuzzleScreen levelIntro() throws Exception {
        waitFor("the level intro", new Condition() {
            public boolean holds() throws Exception {
                return scene() instanceof PuzzleScreen && ((Integer) get(scene(), "state")).intValue() == 6;
            }
        });
        settle();
        return (PuzzleScreen) scene();
    }

    /** From the level intro, presses fire until the board takes moves. */
    static void play(final PuzzleScreen game) throws Exception {
        press(FIRE);
        waitFor("the board to settle", new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(game, "boardPhase")).intValue() == 0;
            }
        });
        press(FIRE);
        atRest(game);
    }

    /** Waits until the running game's board takes moves: nothing burns, falls or turns, twice two frames apart. */
    static void atRest(final PuzzleScreen game) throws Exception {
        Condition rest = new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(game, "state")).intValue() == 0 && ((Integer) get(game, "boardPhase")).intValue() == 0
                        && ((Integer) get(game, "comboStage")).intValue() == -1 && number("pendingAction") == 0;
            }
        };
        waitFor("the board to rest", rest);
        frames(2);
        waitFor("the board to rest", rest);
    }

    static int state(Object game) throws Exception {
        return ((Integer) get(game, "state")).intValue();
    }

    static int number(String field) throws Exception {
        return ((Integer) get(PuzzleScreen.class, field)).intValue();
    }

    /**
     * Lays out a board of vertical straight pieces with a horizontal path across the given row, open at the
     * given column, so that turning that piece joins the left edge to the right edge.
     */
    static void pathBoard(Object game, int row, int gap) throws Exception {
        int[][] types = (int[][]) get(game, "pieceTypes");
        int[][] rotations = (int[][]) get(game, "pieceRotations");
        int[][] links = (int[][]) get(game, "pieceLinks");
        int[][] specials = (int[][]) get(game, "specialPieces");
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 6; c++) {
                boolean across = r == row && c != gap;
                types[r][c] = 0;
                rotations[r][c] = across ? 1 : 0;
                links[r][c] = across ? 10 : 5;
                specials[r][c] = -1;
                ((int[][]) get(game, "linkedA"))[r][c] = 0;
                ((int[][]) get(game, "linkedB"))[r][c] = 0;
            }
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target instanceof Class ? null : target, args);
    }

    private static Field field(Object target, String name) throws Exception {
        Field field = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
