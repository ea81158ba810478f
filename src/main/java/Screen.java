/*
 * Methods each scene offers: a state setter, per-frame steps, painting and hide or show notices.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
  void setState(int state);

  void update();

  void tick();

  void paint(Graphics g);

  void hideNotify();

  void showNotify();
}
