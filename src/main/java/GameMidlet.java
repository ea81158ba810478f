/*
 * Starts the game once: the first startApp stores the midlet in GameUtils, builds the canvas and
 * runs its tick on a new thread, then ends the midlet.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet implements Runnable {
  private GameCanvas canvas;

  protected void startApp() {
    if (canvas == null) {
      GameUtils.midlet = this;
      canvas = new GameCanvas();
      new Thread(this).start();
    }
  }

  public void run() {
    canvas.tick();
    notifyDestroyed();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
