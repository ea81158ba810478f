/*
 * Adapts the Screen callbacks to menu routines held as static state in GameCanvas: the constructor
 * enters the menu, and update, tick and paint forward to rebuilding its text, advancing it and
 * drawing it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * @see GameCanvas#enterMenu(boolean, int)
 */
public final class MenuScreen implements Screen {
    public MenuScreen() {
        GameCanvas.enterMenu(true, 0);
    }

    public final void setState(int newMode) {
        // newMode is cast to byte, so only its low eight bits are kept for both fields.
        GameCanvas.menuNextState = (byte)newMode;
        GameCanvas.menuState = GameCanvas.menuNextState;
    }

    public final void update() {
        GameCanvas.rebuildMenuText();
    }

    public final void tick() {
        GameCanvas.updateMenu();
    }

    public final void paint(Graphics graphics) {
        GameCanvas.drawMenu(graphics);
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
