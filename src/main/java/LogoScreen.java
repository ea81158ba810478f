/*
 * Shows a run of logo images one index at a time. update first tries numbered PNG resources; once
 * one is missing it switches for good to images from the loaded logo pack, and it fills behind the
 * logo with the logo's top-left pixel colour. tick moves to the next index after 20 ticks or a key
 * press. When no image is found, tick releases the pack and moves on to scene 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen implements Screen {
  private Image logo;
  private int logoIndex = 0;
  private int frameCount = 0;
  private boolean numberedLogo = true;
  private Image probeImage;
  private int bgColor;

  public LogoScreen() {
    probeImage = Image.createImage(1, 1);
    GameCanvas.setTransitionKind(-1);
    GameUtils.loadChunks("/logo.pak");
    update();
  }

  public final void setState(int index) {
    logoIndex = index;
  }

  public final void update() {
    logo = null;
    if (numberedLogo) {
      try {
        logo = GameUtils.loadImage("/logo" + logoIndex + ".png");
      } catch (Exception ex) {}
      if (logo == null) {
        numberedLogo = false;
        // Pack images are counted from zero again after the PNG run ends.
        logoIndex = 0;
      }
    }
    if (!numberedLogo) {
      try {
        logo = GameUtils.loadChunkImage(logoIndex);
      } catch (Exception ex) {}
    }
    // White is used as the fill when no logo loads.
    bgColor = 16777215;
    if (logo != null) {
      probeImage.getGraphics().drawImage(logo, 0, 0, 0);
      int rgb[] = new int[1];
      logo.getRGB(rgb, 0, 1, 0, 0, 1, 1);
      bgColor = rgb[0];
    }
    frameCount = 0;
  }

  public final void tick() {
    if (logo == null) {
      GameUtils.releaseChunks();
      GameCanvas.setTransitionKind(-2);
      GameCanvas.showScene(2);
    } else if (frameCount >= 20 || GameCanvas.wasPressed(-1)) {
      GameCanvas.showState(logoIndex + 1);
    }
    ++frameCount;
  }

  public final void paint(Graphics g) {
    if (logo != null) {
      GameCanvas.fillScreen(g, bgColor);
      GameUtils.drawImageAligned(g, logo, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 3);
    }
  }

  public final void hideNotify() {
  }

  public final void showNotify() {
  }
}
