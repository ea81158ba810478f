/*
 * Keeps the live animated sprites in an array that is rebuilt on each add or removal. update walks
 * backwards so that removing a finished sprite does not shift entries it has not yet visited, and
 * it advances the rest. A sprite that finishes during advance is dropped on the following update.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteList {
  private AnimatedSprite[] items;

  public SpriteList() {
    reset();
  }

  private void reset() {
    clear();
  }

  public final void add(AnimatedSprite animatedSprite) {
    AnimatedSprite[] animatedSprites = new AnimatedSprite[items.length + 1];
    System.arraycopy(items, 0, animatedSprites, 0, items.length);
    animatedSprites[animatedSprites.length - 1] = animatedSprite;
    items = animatedSprites;
  }

  private void removeAt(int index) {
    AnimatedSprite[] animatedSprites = new AnimatedSprite[items.length - 1];
    System.arraycopy(items, 0, animatedSprites, 0, index);
    System.arraycopy(items, index + 1, animatedSprites, index, animatedSprites.length - index);
    items = animatedSprites;
  }

  public final void clear() {
    items = new AnimatedSprite[0];
  }

  public final void update() {
    for (int i = items.length - 1; i >= 0; --i) {
      if (items[i].isFinished())
        removeAt(i);
      else
        items[i].advance();
    }
  }

  public final void draw(Graphics g) {
    // Sprites are drawn from last to first, so earlier-added sprites end up on top.
    for (int i = items.length - 1; i >= 0; --i)
      items[i].draw(g);
  }
}
