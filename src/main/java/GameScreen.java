/*
 * Forwards the Screen calls to the static menu in GameCanvas; construction opens the menu, and
 * setState writes the same id to both the next and the current menu state.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Screen {
  public GameScreen() {
    GameCanvas.enterMenu(true, 0);
  }

  public final void setState(int stateId) {
    GameCanvas.menuNextState = (byte)stateId;
    GameCanvas.menuState = GameCanvas.menuNextState;
  }

  public final void update() {
    GameCanvas.rebuildMenuText();
  }

  public final void tick() {
    GameCanvas.updateMenu();
  }

  public final void paint(Graphics g) {
    GameCanvas.drawMenu(g);
  }

  public final void hideNotify() {}

  public final void showNotify() {}
}
