/*
 * Holds a growable list of images and draws them by index, either directly or through GameUtils
 * helpers. Each add copies the whole array to grow it by one, and indexes are used without range
 * checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageList {
  private Image[] images;

  public ImageList() {
    clear();
  }

  public int size() {
    return images.length;
  }

  public int getImageWidth(int index) {
    return images[index].getWidth();
  }

  public int getImageHeight(int index) {
    return images[index].getHeight();
  }

  public final Image getImage(int index) {
    return images[index];
  }

  public void clear() {
    images = new Image[0];
  }

  public final void add(Image image) {
    int length = images.length;
    Image[] tmp = images;
    images = new Image[length + 1];
    System.arraycopy(tmp, 0, images, 0, length);
    images[length] = image;
  }

  public void drawAt(Graphics g, int index, int x, int y) {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner.
    g.drawImage(images[index], x, y, 20);
  }

  public void drawAligned(Graphics g, int i, int x, int y, int align) {
    GameUtils.drawImageTransformed(g, images[i], x, y, align);
  }

  public void drawRegion(Graphics g, int index, int x, int y, int width, int height, int transform, int anchor) {
    GameUtils.drawImageAligned(g, images[index], x, y, width, height, transform, anchor);
  }
}
