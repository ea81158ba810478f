import javax.microedition.lcdui.Graphics;

/**
 * @see GameCanvas#startMenu(boolean, int)
 */
public final class MenuScreen implements Screen {
    /**
     * Each new instance starts the menu again with (true, 0).
     */
    public MenuScreen() {
        GameCanvas.startMenu(true, 0);
    }

    /**
     * Both fields get the same value, so target and current menu state match after this call.
     */
    public final void setMode(int newMode) {
        GameCanvas.targetMenuState = (byte)newMode;
        GameCanvas.menuState = GameCanvas.targetMenuState;
    }

    public final void renderBuffer() {
        GameCanvas.setupPanel();
    }

    public final void handleKey() {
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
