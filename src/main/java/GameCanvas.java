/*
 * Runs the game's main loop on an MIDP canvas and owns everything shared between scenes: a
 * persistent save block of ints, flag bytes and strings, the per-frame key snapshot, the scene
 * switcher with its covering and uncovering screen transitions, the background loading bar, and
 * the front-end menu. The loop in tick latches input, lets the current Screen tick, and repaints
 * at a fixed pace. Scene and state changes are only requested by showScene and showState;
 * updateFrame performs them once the covering transition has finished, then starts an uncovering
 * one. The menu expects enterMenu to be called first, then updateMenu and drawMenu once per frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Screen, Runnable {
    /**
     * Shared zero-length array that callers can use in place of allocating empty short arrays.
     */
    public static short[] emptyShorts = new short[0];
    /**
     * Saved string slots; saveState and loadState write and read all 17 in index order, so the
     * count must match existing save records.
     */
    public static String[] strings = new String[17];
    /**
     * Saved integer slots, written as 439 ints ahead of the flags and strings; initDefaults shows
     * the layout: single settings near the start, ten-entry blocks at 28 and 39, six 60-entry
     * grids starting at 50, 111, 172, 233, 294 and 355, and single values from 416 to 432.
     */
    private static int[] values = new int[439];
    public static GameCanvas instance;
    private static byte[] flags = new byte[1];
    /**
     * Level state: a bit stays set from keyPressed until the matching keyReleased.
     */
    private static int keysDown = 0;
    /**
     * Edge state: bits collected since the last latchInput, so a tap shorter than one frame is
     * still seen.
     */
    private static int keysPressedBits = 0;
    private static int keysReleasedBits = 0;
    private static boolean pointerDown = false;
    private static int pointerX;
    private static int pointerY;
    /**
     * Snapshot copied by latchInput; wasPressed and isDown read these so a scene sees stable input
     * for its whole tick even though key events arrive on another thread.
     */
    private static int prevKeysDown = 0;
    private static int prevKeysPressed = 0;
    private static Screen currentScene = null;
    private static boolean firstRun = true;
    public static boolean needsRepaint = true;
    /**
     * Frame count of each transition kind, indexed by transitionKind 0 to 6.
     */
    private static final byte[] transitionSteps = {8, 10, 10, 8, 8, 16, 16};
    private static boolean pendingSceneSwitch = false;
    private static boolean pendingStateSwitch = false;
    private static int requestedScene = 0;
    private static int requestedState = 0;
    private static boolean autoTransition = true;
    private static boolean inTransition = false;
    /**
     * -2 picks a random kind on every transition, -1 skips the animation, 0 to 6 force one kind.
     */
    private static int transitionKind = -2;
    /**
     * 1 means the overlay is growing to cover the old scene, 0 means it is shrinking to reveal the
     * new one.
     */
    private static int transitionDirection;
    private static int transitionLength = 16;
    private static int transitionStep = 1;
    /**
     * Opaque black in ARGB.
     */
    private static int transitionColor = -16777216;
    private static int transitionProgress;
    public static ImageList sprites;
    private static boolean loading = false;
    private static int loadingPercent = 0;
    private static int menuCenterX;
    private static int menuBottomY;
    private static int listCenterX;
    private static int menuBaseY;
    /**
     * Pairs menu lists with the actions that open them: an item whose action equals
     * submenuActions[i] opens menuItems[i]. For example action 1 opens list 2 and action 2 opens
     * list 3, and index 0 holds -1, which no item uses.
     */
    private static byte[] submenuActions = {-1, 0, 1, 2, 8};
    public static byte[][] menuItems;
    private static byte menuIndex;
    private static ImageList menuSprites;
    private static ImageList cursorSprites;
    private static Image backdropImage;
    private static Image titleImage;
    private static Image buttonImage;
    private static Image coinImage;
    private static ScrollText menuText = null;
    private static byte selectedIndex;
    private static byte selectedSub;
    private static byte pendingIndex;
    private static byte pendingSub;
    public static byte menuState = 0;
    public static byte menuNextState = 0;
    private static boolean pendingFlag = false;
    private static int introFrame;
    private static int cursorOffset;
    /**
     * Current and target y of the highlight cursor; both rest at menuBaseY, below the screen, when
     * no cursor should show.
     */
    private static int menuScroll;
    private static int menuScrollTarget;

    /**
     * Resets every slot to zero or empty and then writes the starting values; loadOrInit calls it
     * only when no usable save record exists, and saves the result straight away.
     */
    private static void initDefaults() {
        for (int i = 0; i < 439; i++) {
            values[i] = 0;
        }
        for (int i = 0; i < 1; i++) {
            flags[i] = 0;
        }
        for (int i = 0; i < 17; i++) {
            strings[i] = "";
        }
        setValue(0, 2);
        setValue(1, 1);
        setValue(8, 2000);
        setValue(9, 1000);
        setValue(10, 500);
        setValue(11, 200);
        setValue(12, 100);
        setValue(13, 2000);
        setValue(14, 1000);
        setValue(15, 500);
        setValue(16, 200);
        setValue(17, 100);
        setValue(7, 0);
        // Entries 0 to 4 and 5 to 9 receive the same five strings, so each half of the slot range
        // starts from an identical set.
        setString(0, "SO");
        setString(1, "TO");
        setString(2, "DO");
        setString(3, "GO");
        setString(4, "XO");
        setString(5, "SO");
        setString(6, "TO");
        setString(7, "DO");
        setString(8, "GO");
        setString(9, "XO");
        setString(16, "0");
        for (int i = 0; i < 10; i++) {
            setValue(28 + i, 0);
        }
        for (int i = 0; i < 10; i++) {
            setValue(39 + i, 0);
        }
        // Fills the six 10 by 6 grids with -1, so an entry of -1 marks an empty cell rather than
        // zero. For i = 9 and j = 5 the first grid reaches 50 + 54 + 5 = 109, one below the next
        // grid at 111.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 6; j++) {
                setValue(50 + (i * 6) + j, -1);
                setValue(172 + (i * 6) + j, -1);
                setValue(294 + (i * 6) + j, -1);
                setValue(111 + (i * 6) + j, -1);
                setValue(233 + (i * 6) + j, -1);
                setValue(355 + (i * 6) + j, -1);
            }
        }
        setValue(2, 0);
        setValue(426, 0);
        setValue(416, 0);
        // A count of frames: with AVG_TICK at 66 ms this is 121000 / 66 - 1 = 1833 - 1 = 1832
        // frames.
        setValue(417, 121000 / GameUtils.AVG_TICK - 1);
        setValue(418, 0);
        setValue(419, 0);
        setValue(420, 10);
        setValue(421, 0);
        setValue(422, 0);
        setValue(423, 0);
        setValue(424, 0);
        setValue(425, 0);
        setValue(427, 0);
        setValue(428, 0);
        setValue(429, 10);
        setValue(430, 0);
        setValue(431, 0);
        setValue(432, 0);
    }

    /**
     * Reads the record in exactly the order saveState writes it: 439 ints, one byte, then 17 UTF
     * strings. A record that is too short raises an IOException and yields false; slots read
     * before the failure keep their new values, but loadOrInit then overwrites them all through
     * initDefaults.
     */
    private static boolean loadState() {
        byte[] data = GameUtils.loadRecord();
        if (null == data) {
            return false;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 439; i++) {
                values[i] = stream.readInt();
            }
            for (int i = 0; i < 1; i++) {
                flags[i] = stream.readByte();
            }
            for (int i = 0; i < 17; i++) {
                strings[i] = stream.readUTF();
            }
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serialises every slot into one byte array and hands it to GameUtils.saveRecord; an
     * IOException during writing is swallowed and nothing is stored.
     */
    public static void saveState() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            for (int i = 0; i < 439; i++) {
                dos.writeInt(values[i]);
            }
            for (int i = 0; i < 1; i++) {
                dos.writeByte(flags[i]);
            }
            for (int i = 0; i < 17; i++) {
                dos.writeUTF(strings[i]);
            }
            dos.close();
            byte[] data = bos.toByteArray();
            bos.close();
            GameUtils.saveRecord(data);
        } catch (IOException e) {
        }
    }

    private static void loadOrInit() {
        if (!loadState()) {
            initDefaults();
            saveState();
        }
    }

    private static void saveOnly() {
        saveState();
    }

    /**
     * No range check is made: indexes outside 0 to 438 throw ArrayIndexOutOfBoundsException.
     */
    public static int getValue(int rawIndex) {
        return values[rawIndex];
    }

    public static void setValue(int rawIndex, int rawValue) {
        values[rawIndex] = rawValue;
    }

    public static String getString(int rawIndex) {
        return strings[rawIndex];
    }

    public static void setString(int rawIndex, String rawValue) {
        strings[rawIndex] = rawValue;
    }

    // Maps device key codes to input bit flags.
    private static final int keyToFlag(int code) {
        // The digit codes 48 to 57 are the standard MIDP number keys and map to bits 1 through
        // 512, star (42) and pound (35) to 2048 and 1024; the other codes map to higher bits, and
        // -8 sets two bits at once (67108864 plus 2097152).
        switch (code) {
            case -50:
                return 4194304;
            case -23:
            case 23:
                return 8388608;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -12:
                return 16777216;
            case -11:
                return 1048576;
            case -10:
            case 10:
                return 524288;
            case -9:
                return 33554432;
            case -8:
                return 69206016;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                // Codes not listed map to the sign bit, so unknown keys share one flag instead of
                // being dropped.
                return Integer.MIN_VALUE;
        }
    }

    public final void keyPressed(int code) {
        int flag = keyToFlag(code);
        keysPressedBits |= flag;
        keysDown |= flag;
    }

    public final void keyReleased(int code) {
        int flag = keyToFlag(code);
        keysReleasedBits |= flag;
        // Clears only this key's bits; other held keys stay in keysDown.
        keysDown &= flag ^ -1;
    }

    public final void pointerPressed(int px, int py) {
        // A touch is reported through a bit above every key flag, so it counts as a press for
        // wasPressed(-1) and similar masks.
        keysPressedBits |= 134217728;
        keysDown |= 134217728;
        pointerDown = false;
        pointerX = px;
        pointerY = py;
    }

    public final void pointerReleased(int px, int py) {
        keysReleasedBits |= 134217728;
        // The mask is the complement of 134217728, the touch bit.
        keysDown &= -134217729;
        pointerDown = false;
        pointerX = px;
        pointerY = py;
    }

    public final void pointerDragged(int px, int py) {
        pointerDown = true;
        pointerX = px;
        pointerY = py;
    }

    /**
     * Called once per frame before the scene ticks: the edge bits become this frame's snapshot and
     * start collecting again, while keysDown is copied but kept, since keys stay held.
     */
    private static final void latchInput() {
        prevKeysPressed = keysPressedBits;
        prevKeysDown = keysDown;
        keysPressedBits = 0;
        keysReleasedBits = 0;
    }

    /**
     * Used during transitions, loading and after showNotify, so presses made while the scene could
     * not react are discarded instead of firing on the next frame.
     */
    private static final void clearInput() {
        keysPressedBits = 0;
        keysDown = 0;
        keysReleasedBits = 0;
        pointerDown = false;
        prevKeysPressed = 0;
        prevKeysDown = 0;
    }

    public static final boolean wasPressed(int mask) {
        return (prevKeysPressed & mask) != 0;
    }

    public static final boolean isDown(int mask) {
        return (prevKeysDown & mask) != 0;
    }

    public static final void fillScreen(Graphics g, int argb) {
        g.setColor(argb);
        g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    /**
     * Requests the logo scene; the scene itself is created by updateFrame once tick starts
     * running.
     */
    public GameCanvas() {
        update();
    }

    /**
     * Runs its body only the first time: loads or creates the save, increments the counter in slot
     * 5 and saves it, loads nine images from /loading.pak into sprites for the loading screen and
     * menu text views, and starts the loader thread.
     */
    private static void initGame() {
        if (firstRun) {
            loadOrInit();
            setValue(5, getValue(5) + 1);
            saveState();
            GameUtils.loadChunks("/loading.pak");
            sprites = new ImageList();
            for (int i = 0; i < 9; i++) {
                sprites.add(GameUtils.loadChunkImage(i));
            }
            GameUtils.releaseChunks();
            startLoader();
            // Setting progress straight to 100 lets the loader bar run up to full and end loading
            // on its own.
            GameUtils.loadProgress = 100;
            firstRun = false;
        }
    }

    /**
     * Keeps the largest size reported so far, so the stored dimensions never shrink.
     */
    public final synchronized void sizeChanged(int width, int height) {
        GameUtils.screenWidth = Math.max(GameUtils.screenWidth, width);
        GameUtils.screenHeight = Math.max(GameUtils.screenHeight, height);
    }

    /**
     * The canvas has no states of its own; state changes go to the current scene through
     * showState.
     */
    public final void setState(int id) {
    }

    /**
     * Publishes this canvas as instance, which startLoader uses to start the loader thread and
     * repaint, and queues scene 1.
     */
    public final void update() {
        instance = this;
        showScene(1);
    }

    /**
     * Blocks the calling thread until exitRequested is set or an exception is thrown; any
     * exception ends the loop silently.
     */
    public final void tick() {
        long timePassed;
        Display.getDisplay(GameUtils.midlet).setCurrent(this);
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        while (!GameUtils.exitRequested) {
            try {
                long start = System.currentTimeMillis();
                updateFrame();
                // While a transition or the loader runs, input is thrown away rather than latched.
                if (inTransition || loading) {
                    clearInput();
                } else {
                    latchInput();
                }
                // The scene keeps ticking while its new view is being revealed but is frozen while
                // it is being covered.
                if (!inTransition || transitionDirection != 1) {
                    if (!loading) {
                        currentScene.tick();
                    }
                }
                if (needsRepaint || inTransition) {
                    repaint();
                    serviceRepaints();
                }
                GameUtils.frame++;
                // Paces frames to AVG_TICK: with 66 ms per tick and 20 ms of work the thread
                // sleeps 46 ms; a frame that overruns only yields.
                if ((timePassed = System.currentTimeMillis() - start) < GameUtils.AVG_TICK) {
                    Thread.sleep(GameUtils.AVG_TICK - timePassed);
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Passing -2 restores the random choice; any other value is used for every later transition
     * until changed.
     */
    public static final void setTransitionKind(int kind) {
        autoTransition = kind == -2;
        transitionKind = kind;
    }

    /**
     * Applies a pending scene or state change, but only between transitions, so the covering
     * animation begun by showScene or showState finishes before the old scene is dropped. A scene
     * switch takes priority over a state switch in the same frame.
     */
    private static final void updateFrame() {
        int kind;
        if (!inTransition) {
            if (pendingSceneSwitch) {
                releaseMenu();
                pendingSceneSwitch = false;
                currentScene = null;
                GameUtils.AVG_TICK = 66;
                needsRepaint = true;
                // The logo scene is created without loading the save or the loading images; every
                // other scene goes through initGame first.
                if (requestedScene != 1) {
                    initGame();
                }
                switch (requestedScene) {
                    case 1:
                        currentScene = new LogoScreen();
                        break;
                    case 2:
                        currentScene = new GameScreen();
                        break;
                    case 4:
                        currentScene = new WordEntryScreen();
                        break;
                    case 6:
                        currentScene = new PuzzleScreen();
                        break;
                    // Scene 11 creates no new scene and leaves currentScene null.
                    case 11:
                        break;
                    default:
                        // Any other number, such as 0 requested by menu action 16, saves and ends
                        // the main loop.
                        saveOnly();
                        GameUtils.exitRequested = true;
                        inTransition = true;
                        return;
                }
                kind = 0;
            } else if (pendingStateSwitch) {
                pendingStateSwitch = false;
                GameUtils.AVG_TICK = 66;
                needsRepaint = true;
                currentScene.setState(requestedState);
                currentScene.update();
                kind = 0;
            } else {
                return;
            }
            // Kind 0 starts the uncovering half of the transition.
            beginTransition(kind);
        }
    }

    /**
     * Only records the request; with no scene yet the switch happens on the next updateFrame
     * without a covering animation.
     */
    public static final void showScene(int scene) {
        pendingSceneSwitch = true;
        requestedScene = scene;
        if (currentScene != null) {
            beginTransition(1);
        }
    }

    public static final void showState(int state) {
        pendingStateSwitch = true;
        requestedState = state;
        beginTransition(1);
    }

    /**
     * Resets progress and picks the length for the chosen kind; with kind -1 the previous length
     * stays and paint ends the transition on its first frame.
     */
    private static final void beginTransition(int dir) {
        transitionDirection = dir;
        inTransition = true;
        transitionProgress = 0;
        if (autoTransition) {
            transitionKind = GameUtils.randomInt(0, 6);
        }
        if (transitionKind != -1) {
            transitionLength = transitionSteps[transitionKind];
        }
    }

    /**
     * Starts run on a new thread, which animates the bar until paint sees loadingPercent reach
     * 100; callers then raise the target with setLoadProgress as their work proceeds.
     */
    public static void startLoader() {
        GameUtils.loadProgress = 0;
        loadingPercent = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    public static void setLoadProgress(int value) {
        GameUtils.loadProgress = value;
    }

    /**
     * Draws the bar style when sprite 0 is usable: image 1 is cropped to loadingPercent of its
     * width, so a 100 px bar at 40% shows 40 px, placed 36 px below the frame's top. Otherwise
     * image 8 is cropped from below, 50 px high at 40% shows 30 px, and an animated sprite from 4
     * to 7 is drawn at the cut.
     */
    private static void drawLoading(Graphics g) {
        fillScreen(g, -16777216);
        if (null != sprites.getImage(0) && sprites.getImageWidth(0) > 1) {
            int x = (GameUtils.screenWidth - sprites.getImageWidth(0)) >> 1;
            int y = (GameUtils.screenHeight - sprites.getImageHeight(0)) >> 1;
            sprites.drawAt(g, 0, x, y);
            GameUtils.drawImageRegion(g, sprites.getImage(1), 0, 0, (sprites.getImageWidth(1) * loadingPercent) / 100, sprites.getImageHeight(1), x + ((sprites.getImageWidth(0) - sprites.getImageWidth(1)) >> 1), y + 36);
            return;
        }
        int x2 = (GameUtils.screenWidth - sprites.getImageWidth(8)) >> 1;
        int y2 = (GameUtils.screenHeight - sprites.getImageHeight(8)) >> 1;
        int clipH = (sprites.getImageHeight(8) * (100 - loadingPercent)) / 100;
        GameUtils.drawImageRegion(g, sprites.getImage(8), 0, 0, sprites.getImageWidth(8), clipH, x2, y2);
        sprites.drawRegion(g, (GameUtils.frame % 4) + 4, x2, y2 + clipH, sprites.getImageWidth(8), 0, 0, 3);
    }

    public final void run() {
        long ts = System.currentTimeMillis();
        while (loading) {
            // Moves a quarter of the remaining gap per frame, at least 1: with a target of 50 from
            // 10 it goes 20, 27, 32 and so on, then clamps so it never passes the target.
            loadingPercent += Math.max(1, (GameUtils.loadProgress - loadingPercent) >> 2);
            if (loadingPercent > GameUtils.loadProgress) {
                loadingPercent = GameUtils.loadProgress;
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, GameUtils.AVG_TICK - (System.currentTimeMillis() - ts)));
            } catch (InterruptedException e) {
            }
            ts = System.currentTimeMillis();
        }
    }

    public final void paint(Graphics g) {
        if (GameUtils.screenHeight < GameUtils.screenHeight) {
            g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            g.setColor(-16777216);
            int barH = (GameUtils.screenHeight - GameUtils.screenHeight) >> 1;
            g.fillRect(0, 0, GameUtils.screenWidth, barH);
            g.fillRect(0, GameUtils.screenHeight + barH, GameUtils.screenWidth, barH);
            if (GameUtils.screenWidth < GameUtils.screenWidth) {
                int barW = (GameUtils.screenWidth - GameUtils.screenWidth) >> 1;
                g.fillRect(0, barH, barW, GameUtils.screenHeight);
                g.fillRect(barW + GameUtils.screenWidth, barH, barW, GameUtils.screenHeight);
            }
        }
        // Undoes any clip left from the previous paint so full-screen fills cover everything.
        resetClip(g);
        if (loading) {
            drawLoading(g);
            if (loadingPercent >= 100) {
                // The loader thread stops once it next checks loading.
                loading = false;
            }
            return;
        }
        // While covering, needsRepaint is cleared below, so the scene stops drawing and only the
        // overlay keeps growing until the switch sets needsRepaint again.
        if (currentScene != null && needsRepaint) {
            currentScene.paint(g);
        }
        if (inTransition) {
            if (transitionDirection == 1) {
                needsRepaint = false;
            }
            switch (transitionKind) {
                case 0:
                    // Grid of 16 px squares: size is 16 * progress / length while covering, so at
                    // progress 8 of 16 each square is 8 px centred in its cell; while revealing
                    // the squares shrink instead.
                    int size = (transitionDirection == 0 ? 16 * (transitionLength - transitionProgress) : 16 * transitionProgress) / transitionLength;
                    for (int y = GameUtils.screenHeight / 16; y >= 0; y--) {
                        for (int x = GameUtils.screenWidth / 16; x >= 0; x--) {
                            GameUtils.fillRect(g, (x * 16) + ((16 - size) / 2), (y * 16) + ((16 - size) / 2), size, size, transitionColor);
                        }
                    }
                    break;
                case 1:
                    // Two bands from top and bottom, each at most half the screen: at progress 8
                    // of 16 each is screenHeight * 8 / 32, a quarter, so half the screen is
                    // covered.
                    int y2 = (transitionDirection == 0 ? GameUtils.screenHeight * (transitionLength - transitionProgress) : GameUtils.screenHeight * transitionProgress) / (transitionLength << 1);
                    GameUtils.fillRect(g, 0, 0, GameUtils.screenWidth, y2, transitionColor);
                    GameUtils.fillRect(g, 0, GameUtils.screenHeight - y2, GameUtils.screenWidth, y2, transitionColor);
                    break;
                case 2:
                    int x2 = (transitionDirection == 0 ? GameUtils.screenWidth * (transitionLength - transitionProgress) : GameUtils.screenWidth * transitionProgress) / (transitionLength << 1);
                    GameUtils.fillRect(g, 0, 0, x2, GameUtils.screenHeight, transitionColor);
                    GameUtils.fillRect(g, GameUtils.screenWidth - x2, 0, x2, GameUtils.screenHeight, transitionColor);
                    break;
                case 3:
                    int alpha = (transitionDirection == 0 ? 255 * (transitionLength - transitionProgress) : 255 * transitionProgress) / transitionLength;
                    // The computed alpha replaces the colour's own alpha byte.
                    GameUtils.fillRect(g, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, (alpha << 24) | (transitionColor & 0xffffff));
                    break;
                case 4:
                    // The ellipse grows to 1.5 times the screen size in each direction, so at full
                    // progress its edge passes the corners.
                    int arcW = (transitionDirection == 0 ? GameUtils.screenWidth * 3 * (transitionLength - transitionProgress) : GameUtils.screenWidth * 3 * transitionProgress) / (transitionLength << 1);
                    int arcH = (transitionDirection == 0 ? GameUtils.screenHeight * 3 * (transitionLength - transitionProgress) : GameUtils.screenHeight * 3 * transitionProgress) / (transitionLength << 1);
                    g.setColor(transitionColor);
                    g.fillArc((GameUtils.screenWidth - arcW) >> 1, (GameUtils.screenHeight - arcH) >> 1, arcW, arcH, 0, 360);
                    break;
                case 5:
                    int steps = 10;
                    // Ten strips, or eleven when the height does not divide by ten, so the last
                    // few pixels are covered too.
                    int stripH = GameUtils.screenHeight / 10;
                    if (stripH * 10 < GameUtils.screenHeight) {
                        steps = 10 + 1;
                    }
                    for (int y3 = 0; y3 <= steps; y3++) {
                        // Strip y3 starts moving only when progress passes y3, giving a staggered
                        // wipe; with 16 steps and 10 strips the divisor is 6.
                        int offset = (stripH * (transitionProgress - y3)) / (transitionLength - steps);
                        if (transitionDirection == 0) {
                            GameUtils.fillRect(g, 0, (y3 * stripH) + offset, GameUtils.screenWidth, stripH - offset, transitionColor);
                        } else {
                            GameUtils.fillRect(g, 0, y3 * stripH, GameUtils.screenWidth, offset, transitionColor);
                        }
                    }
                    break;
                case 6:
                    int steps2 = 10;
                    int stripW = GameUtils.screenWidth / 10;
                    if (stripW * 10 < GameUtils.screenWidth) {
                        steps2 = 10 + 1;
                    }
                    for (int x3 = 0; x3 <= steps2; x3++) {
                        int offset2 = (stripW * (transitionProgress - x3)) / (transitionLength - steps2);
                        if (transitionDirection == 0) {
                            GameUtils.fillRect(g, (x3 * stripW) + offset2, 0, stripW - offset2, GameUtils.screenHeight, transitionColor);
                        } else {
                            GameUtils.fillRect(g, x3 * stripW, 0, offset2, GameUtils.screenHeight, transitionColor);
                        }
                    }
                    break;
                default:
                    // Kind -1 has no animation, so it finishes at once.
                    transitionProgress = transitionLength;
                    break;
            }
            // Progress advances once per paint, so a transition lasts transitionLength painted
            // frames.
            if (transitionProgress >= transitionLength) {
                inTransition = false;
            } else {
                transitionProgress += transitionStep;
            }
        }
    }

    public final void hideNotify() {
        GameUtils.paused = true;
        if (currentScene != null) {
            currentScene.hideNotify();
        }
    }

    /**
     * Clears input so keys held across an interruption do not stay set.
     */
    public final void showNotify() {
        clearInput();
        if (currentScene != null) {
            currentScene.showNotify();
        }
    }

    /**
     * Loads menu assets behind the loading bar and prepares the menu; startAction 0 begins at the
     * start prompt in state 0, any other value opens that list directly through state 3.
     */
    public static void enterMenu(boolean hasBackground, int startAction) {
        startLoader();
        menuState = (byte) (startAction == 0 ? 0 : 3);
        menuCenterX = GameUtils.screenWidth >> 1;
        menuBottomY = GameUtils.screenHeight - 10;
        listCenterX = GameUtils.screenWidth >> 1;
        // Nine pixels below the screen's bottom: the anchor from which listed items rise and the
        // rest position of a hidden cursor.
        menuBaseY = 9 + GameUtils.screenHeight;
        cursorOffset = 0;
        menuScrollTarget = menuBaseY;
        menuScroll = menuBaseY;
        menuNextState = menuState;
        menuIndex = (byte) startAction;
        selectedIndex = menuIndex;
        selectedSub = 0;
        pendingIndex = menuIndex;
        pendingSub = 0;
        setLoadProgress(10);
        GameUtils.loadChunks("/menu.pak");
        setLoadProgress(50);
        if (hasBackground) {
            introFrame = 0;
            // Pre-renders the two backdrop layers into one screen-sized image so
            // drawMenuBackground draws a single image per frame.
            backdropImage = GameUtils.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
            Graphics bg = backdropImage.getGraphics();
            GameUtils.drawImageAligned(bg, GameUtils.loadChunkImage(21), 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 3);
            GameUtils.drawImageAligned(bg, GameUtils.loadChunkImage(22), 0, 0, GameUtils.screenWidth, GameUtils.screenHeight - 20, 0, 3);
            titleImage = GameUtils.loadChunkImage(23);
            coinImage = GameUtils.loadChunkImage(1);
        }
        setLoadProgress(60);
        menuSprites = new ImageList();
        for (int i = 3; i <= 20; i++) {
            menuSprites.add(GameUtils.loadChunkImage(i));
        }
        buttonImage = GameUtils.loadChunkImage(2);
        setLoadProgress(70);
        cursorSprites = new ImageList();
        for (int i = 0; i <= 0; i++) {
            cursorSprites.add(GameUtils.loadChunkImage(i));
        }
        GameUtils.releaseChunks();
        setLoadProgress(80);
        // One slot per entry of submenuActions; slots that buildMenuItems does not fill stay null
        // and are skipped when searching for a submenu.
        menuItems = new byte[submenuActions.length][];
        buildMenuItems();
        rebuildMenuText();
        setLoadProgress(100);
    }

    public static void releaseMenu() {
        backdropImage = null;
        titleImage = null;
        coinImage = null;
        menuSprites = null;
        menuItems = null;
    }

    /**
     * With menuIndex 0 the cases fall through, so list 0 and lists 1 to 3 are all built; with
     * menuIndex 1 only lists 1 to 3 are rebuilt, list 1 gets 15 as its first entry and 17 as its
     * last, and list 0 stays as it was. Lists 2 and 3 gain a leading action 4 when slot 2 or slot
     * 426 holds more than 1.
     */
    private static void buildMenuItems() {
        switch (menuIndex) {
            case 0:
                menuItems[0] = new byte[]{0};
            case 1:
                menuItems[1] = new byte[]{1, 2, 6, 7, 16};
                if (menuIndex == 1) {
                    switch (menuIndex) {
                        case 1:
                            menuItems[1] = GameUtils.resizeBytes(menuItems[1], 0, -1);
                            menuItems[1][0] = 15;
                            menuItems[1][menuItems[1].length - 1] = 17;
                            break;
                    }
                }
                if (getValue(2) > 1) {
                    menuItems[2] = new byte[]{4, 3, 5, 15};
                } else {
                    menuItems[2] = new byte[]{3, 5, 15};
                }
                if (getValue(426) > 1) {
                    menuItems[3] = new byte[]{4, 3, 5, 15};
                    return;
                }
                menuItems[3] = new byte[]{3, 5, 15};
                return;
            default:
                return;
        }
    }

    /**
     * Runs a menu action that does not open a submenu. Actions that leave the menu set scene and
     * fall to showScene at the end; actions that return early stay in the menu.
     */
    private static void handleAction(int action) {
        int scene;
        switch (action) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                // Action 3 resets only the block belonging to the open list: list 2 clears slots
                // 28 to 37, the grids at 50, 172 and 294 and slots 416 to 425, while list 3 clears
                // 39 to 48, the grids at 111, 233 and 355 and slots 426 to 432.
                switch (selectedIndex) {
                    case 2:
                        setValue(4, 1);
                        setValue(2, 1);
                        for (int i = 0; i < 10; i++) {
                            setValue(28 + i, 0);
                        }
                        setValue(416, 0);
                        setValue(417, 121000 / GameUtils.AVG_TICK - 1);
                        setValue(418, 0);
                        setValue(419, 0);
                        setValue(420, 10);
                        for (int i = 0; i < 10; i++) {
                            for (int j = 0; j < 6; j++) {
                                setValue(50 + (i * 6) + j, -1);
                                setValue(172 + (i * 6) + j, -1);
                                setValue(294 + (i * 6) + j, -1);
                            }
                        }
                        setValue(421, 0);
                        setValue(422, 0);
                        setValue(423, 0);
                        setValue(424, 0);
                        setValue(425, 0);
                        break;
                    case 3:
                        setValue(4, 2);
                        setValue(426, 1);
                        setValue(427, 0);
                        for (int i = 0; i < 10; i++) {
                            setValue(39 + i, 0);
                        }
                        setValue(428, 0);
                        setValue(429, 10);
                        setValue(430, 0);
                        setValue(431, 0);
                        for (int i = 0; i < 10; i++) {
                            for (int j = 0; j < 6; j++) {
                                setValue(111 + (i * 6) + j, -1);
                                setValue(233 + (i * 6) + j, -1);
                                setValue(355 + (i * 6) + j, -1);
                            }
                        }
                        setValue(432, 0);
                        break;
                }
                setValue(6, 0);
                saveState();
                scene = 6;
                break;
            // Action 4 keeps the saved progress and only records which list it came from before
            // opening scene 6.
            case 4:
                switch (selectedIndex) {
                    case 2:
                        setValue(4, 1);
                        break;
                    case 3:
                        setValue(4, 2);
                        break;
                }
                scene = 6;
                break;
            case 5:
                switch (selectedIndex) {
                    case 2:
                        WordEntryScreen.setupSlots(false, 2, 5, 8, 0, 7, true, false);
                        break;
                    case 3:
                        WordEntryScreen.setupSlots(false, 2, 5, 13, 5, 7, true, false);
                        break;
                }
                scene = 4;
                break;
            case 6:
                showState(1);
                return;
            case 7:
                showState(2);
                return;
            case 8:
                return;
            case 9:
                // Setting changes are saved at once, and the lists are rebuilt from the current
                // slot values.
                setValue(0, 1);
                saveState();
                buildMenuItems();
                return;
            case 10:
                setValue(0, 2);
                saveState();
                buildMenuItems();
                return;
            case 11:
                setValue(0, 3);
                saveState();
                buildMenuItems();
                return;
            case 12:
                setValue(0, 0);
                saveState();
                buildMenuItems();
                return;
            case 13:
                setValue(1, 1);
                saveState();
                buildMenuItems();
                return;
            case 14:
                setValue(1, 0);
                saveState();
                buildMenuItems();
                return;
            case 16:
                scene = 0;
                break;
            default:
                return;
        }
        showScene(scene);
    }

    /**
     * The coin bobs on sine and cosine offsets of the frame count; during its first 30 frames it
     * is drawn through drawWavyImage, widening with introFrame, before switching to a plain draw.
     */
    private static void drawMenuBackground(Graphics g) {
        g.drawImage(backdropImage, 0, 0, 20);
        int ox = Trig.sin((GameUtils.frame * 9) << 8) / 20;
        int oy = Trig.cos((GameUtils.frame * 11) << 8) / 30;
        if (introFrame < 30) {
            GameUtils.drawWavyImage(g, coinImage, 65 + ox, 5 + oy, (coinImage.getWidth() * introFrame) / 30, 30 - introFrame, 24, introFrame << 1);
            introFrame++;
        } else {
            g.drawImage(coinImage, 65 + ox, 5 + oy, 20);
        }
        g.drawImage(titleImage, (GameUtils.screenWidth >> 1) - 40, ((GameUtils.screenHeight - 20) >> 1) - 30, 20);
    }

    private static void drawMenuCursor(Graphics g, int x, int y) {
        // Horizontal wobble from the frame count; the two sprite copies move in opposite
        // directions by the same amount.
        int off = (Trig.sin(GameUtils.frame << 13) * 4) >> 8;
        cursorSprites.drawRegion(g, GameUtils.frame % cursorSprites.size(), x - 50 - off, y, 100, 0, 0, 6);
        cursorSprites.drawRegion(g, GameUtils.frame % cursorSprites.size(), x - 50 + off, y, 100, 0, 2, 10);
    }

    private static void drawStartPrompt(Graphics g, int x, int y) {
        // Blinks: shown on 7 of every 10 frames.
        if (GameUtils.frame % 10 < 7) {
            GameUtils.drawImageAligned(g, buttonImage, x, y, 0, 0, 0, 3);
            menuSprites.drawRegion(g, 0, x, y, 0, 0, 0, 3);
        }
    }

    private static void drawMenuItem(Graphics g, int action, int x, int y) {
        GameUtils.drawImageAligned(g, buttonImage, x, y, 0, 0, 0, 3);
        menuSprites.drawRegion(g, action, x, y, 0, 0, 0, 3);
    }

    /**
     * Sets up whatever the newly entered menuState needs; updateMenu calls it each time menuState
     * changes.
     */
    public static final void rebuildMenuText() {
        menuText = null;
        switch (menuState) {
            case 0:
            default:
                return;
            case 1:
                // The text area is the screen height less sprite 3's height and one pixel, leaving
                // room for that sprite, which drawMenu draws over the text.
                menuText = new ScrollText(0, GameUtils.screenWidth, (GameUtils.screenHeight - sprites.getImageHeight(3)) - 1, -1, -16777216, 0, 0);
                menuText.setText(GameUtils.decodeUtf8(GameUtils.loadChunkBytes("/menu.pak", 25)));
                return;
            case 2:
                menuText = new ScrollText(2, GameUtils.screenWidth, (GameUtils.screenHeight - sprites.getImageHeight(3)) - 1, -1, -16777216, 0, 0);
                menuText.setText(GameUtils.decodeUtf8(GameUtils.loadChunkBytes("/menu.pak", 24)));
                menuText.anchor = 3;
                return;
            case 3:
                // The cursor target sits 19 px per position above menuBaseY: in a 5-item list,
                // item 0 targets menuBaseY - 95 and item 4 menuBaseY - 19. menuScroll starts at
                // the base and cursorOffset at 0 so the list and cursor animate in.
                menuScrollTarget = selectedIndex == 0 ? menuBaseY : menuBaseY - ((menuItems[selectedIndex].length - selectedSub) * 19);
                menuScroll = menuBaseY;
                cursorOffset = 0;
                return;
            case 4:
                // Sends the cursor back below the screen while the list collapses.
                menuScrollTarget = menuBaseY;
                return;
        }
    }

    // Eases the menu scroll position towards its target.
    private static void animateScroll() {
        if (menuScroll > menuScrollTarget) {
            // Step is half the distance, limited to 6 to 50 px: 1536 / 256 = 6 and 12800 / 256 =
            // 50. A 40 px gap moves 20, a 4 px gap moves 6 and then clamps to the target.
            menuScroll -= Math.min(Math.max((menuScroll - menuScrollTarget) * 128, 1536), 12800) / 256;
            if (menuScroll < menuScrollTarget) {
                menuScroll = menuScrollTarget;
            }
        } else if (menuScroll < menuScrollTarget) {
            menuScroll += Math.min(Math.max((menuScrollTarget - menuScroll) * 128, 1536), 12800) / 256;
            if (menuScroll > menuScrollTarget) {
                menuScroll = menuScrollTarget;
            }
        }
    }

    /**
     * Runs one frame of the menu. State 0 takes input, 1 and 2 scroll a text page, 3 expands a
     * list and 4 collapses it. Returns -1 when nothing happened, -2 for back on the list first
     * opened by enterMenu, or the action code passed to handleAction.
     */
    public static int updateMenu() {
        int act = -1;
        if (menuState != menuNextState) {
            menuState = menuNextState;
            rebuildMenuText();
        }
        switch (menuState) {
            case 0:
                // Back is the flag mask 1179648, from codes -11 and -7, -22 or 22, or confirm on
                // an item with action 15; confirm is mask 327712, from codes -5, -20, 20, -6, -21,
                // 21 and 53.
                if ((selectedIndex != 0 && wasPressed(1179648)) || (menuItems[selectedIndex][selectedSub] == 15 && wasPressed(327712))) {
                    if (pendingFlag) {
                        pendingFlag = false;
                        saveState();
                    }
                    // Searches every list for the item that opened this one, so the cursor returns
                    // to it once the collapse in state 4 ends.
                    if (selectedIndex != menuIndex) {
                        boolean found = false;
                        int i = 0;
                        while (true) {
                            if (i >= menuItems.length) {
                                break;
                            } else if (menuItems[i] != null) {
                                int j = 0;
                                while (true) {
                                    if (j >= menuItems[i].length) {
                                        break;
                                    } else if (menuItems[i][j] == submenuActions[selectedIndex]) {
                                        pendingIndex = (byte) i;
                                        pendingSub = (byte) j;
                                        found = true;
                                        break;
                                    } else {
                                        j++;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                                i++;
                            } else {
                                i++;
                            }
                        }
                        menuNextState = 4;
                    } else {
                        act = -2;
                    }
                } else if (wasPressed(327712) || (selectedIndex == 0 && wasPressed(-1))) {
                    boolean found = false;
                    int i = 0;
                    while (true) {
                        if (i >= submenuActions.length) {
                            break;
                        } else if (menuItems[selectedIndex][selectedSub] == submenuActions[i] && menuItems[i] != null) {
                            pendingIndex = (byte) i;
                            pendingSub = 0;
                            found = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (found) {
                        // From the start prompt the chosen list expands straight away; from
                        // another list the current one collapses first and state 4 then switches
                        // to the pending list.
                        if (selectedIndex != 0) {
                            menuNextState = 4;
                        } else {
                            selectedSub = pendingSub;
                            selectedIndex = pendingIndex;
                            menuNextState = 3;
                        }
                    } else {
                        act = menuItems[selectedIndex][selectedSub];
                        handleAction(act);
                    }
                } else {
                    // Mask 8448 is the flags from codes -2, 6 and 56, 4100 those from -1, 1 and
                    // 50; the selection wraps at both ends.
                    if (wasPressed(8448)) {
                        selectedSub = (byte) (selectedSub + 1);
                        if (selectedSub >= menuItems[selectedIndex].length) {
                            selectedSub = 0;
                        }
                        menuScrollTarget = menuBaseY - ((menuItems[selectedIndex].length - selectedSub) * 19);
                    } else if (wasPressed(4100)) {
                        selectedSub = (byte) (selectedSub - 1);
                        if (selectedSub < 0) {
                            selectedSub = (byte) (menuItems[selectedIndex].length - 1);
                        }
                        menuScrollTarget = menuBaseY - ((menuItems[selectedIndex].length - selectedSub) * 19);
                    }
                }
                animateScroll();
                break;
            case 1:
            case 2:
                menuText.scroll();
                // Back returns the scene to its state 3.
                if (wasPressed(1179648)) {
                    showState(3);
                    break;
                }
                break;
            case 3:
                if (cursorOffset != 19) {
                    // Grows by about a third of the gap, limited to 3 to 10 px: from 0 it runs 6,
                    // 10, 13, 16, 19. While it grows menuScroll stays at menuBaseY, so the cursor
                    // is hidden until the list has spread out.
                    cursorOffset += Math.min(Math.max((19 - cursorOffset) * 85, 768), 2560) / 256;
                    if (cursorOffset > 19) {
                        cursorOffset = 19;
                        break;
                    }
                } else if (menuScroll == menuScrollTarget) {
                    menuNextState = 0;
                    break;
                } else {
                    animateScroll();
                    break;
                }
                break;
            case 4:
                // Waits until the items have slid back to the base and the cursor has left before
                // switching lists.
                if (cursorOffset == 0 && menuScroll == menuScrollTarget) {
                    selectedSub = pendingSub;
                    selectedIndex = pendingIndex;
                    if (selectedIndex != 0) {
                        menuNextState = 3;
                    } else {
                        menuNextState = 0;
                    }
                } else {
                    cursorOffset -= 10;
                    if (cursorOffset < 0) {
                        cursorOffset = 0;
                    }
                }
                animateScroll();
                break;
        }
        return act;
    }

    /**
     * Draws the current menuState; item i of a list is drawn at menuBaseY - cursorOffset * (length
     * - i), so at cursorOffset 19 every item lines up with the cursor target from rebuildMenuText.
     */
    public static void drawMenu(Graphics g) {
        switch (menuState) {
            case 0:
            case 3:
            case 4:
                if (backdropImage != null) {
                    drawMenuBackground(g);
                }
                // A cursor resting at menuBaseY would be off screen, so it is not drawn.
                if (menuScroll != menuBaseY) {
                    drawMenuCursor(g, listCenterX, menuScroll);
                }
                if (selectedIndex != 0) {
                    for (int i = menuItems[selectedIndex].length - 1; i >= 0; i--) {
                        drawMenuItem(g, menuItems[selectedIndex][i], listCenterX, menuBaseY - (cursorOffset * (menuItems[selectedIndex].length - i)));
                    }
                    return;
                }
                drawStartPrompt(g, menuCenterX, menuBottomY);
                return;
            case 1:
            case 2:
                fillScreen(g, -16777216);
                GameUtils.setFontSize(8);
                menuText.draw(g, 0, 0);
                // Sprite 3 is one of the images that initGame loads into sprites, so the text
                // views need initGame to have run.
                sprites.drawRegion(g, 3, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 36 | 4);
                return;
            default:
                return;
        }
    }
}
