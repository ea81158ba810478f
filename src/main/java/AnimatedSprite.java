/*
 * Moves and animates a one-shot sprite through a list of timed segments. Callers add segments, set
 * the position and call startFrame once to load the first one. Each advance then moves the sprite
 * and picks its image, and loads the next segment itself when a duration runs out. Positions keep
 * 8 fraction bits and are shifted down only when drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
  /**
   * Each row holds angle, speed, accel, duration, first image and last image, in that order.
   */
  private short[][] frames = new short[0][];
  public ImageList bank;
  private int posX;
  private int posY;
  private int angle;
  private int speed;
  private int accel;
  private int velocityX;
  private int velocityY;
  private int accelX;
  private int accelY;
  private int frameIndex;
  private int frameTick;
  private int imageIndex;

  public AnimatedSprite() {
    reset();
  }

  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public final void addFrame(int angle, int speed, int accel, int duration, int startImageIndex, int endImageIndex) {
    short[] tmp = new short[6];
    tmp[0] = (short)angle;
    tmp[1] = (short)speed;
    tmp[2] = (short)accel;
    tmp[3] = (short)duration;
    tmp[4] = (short)startImageIndex;
    tmp[5] = (short)endImageIndex;
    appendFrame(tmp);
  }

  private void appendFrame(short[] frame) {
    short[][] frames = new short[this.frames.length + 1][];
    for (int i = 0; i < this.frames.length; ++i)
      frames[i] = this.frames[i];
    frames[this.frames.length] = frame;
    this.frames = frames;
  }

  public final boolean isFinished() {
    return (frameIndex >= frames.length);
  }

  private void reset() {
    frames = new short[0][];
    bank = null;
  }

  public final void startFrame() {
    // Splits speed and acceleration into x and y parts, dropping 8 bits after multiplying;
    // frameIndex must name an existing row.
    angle = frames[frameIndex][0];
    if (frames[frameIndex].length <= 6) {
      speed = frames[frameIndex][1];
      velocityX = speed * Trig.cos(angle << 8) >> 8;
      velocityY = speed * Trig.sin(angle << 8) >> 8;
    }
    accel = frames[frameIndex][2];
    accelX = accel * Trig.cos(angle << 8) >> 8;
    accelY = accel * Trig.sin(angle << 8) >> 8;
    frameTick = 0;
  }

  public final void advance() {
    if (frameIndex >= frames.length)
      return;
    // The image steps linearly: first 2, last 5 and duration 8 give 2 + 4*4/8 = 4 at tick 4.
    // Duration must not be zero because it divides here.
    imageIndex = frames[frameIndex][4] + frameTick * (frames[frameIndex][5] + 1 - frames[frameIndex][4]) / frames[frameIndex][3];
    // Motion stops once adding accel would flip the sign of speed.
    if ((speed < 0 && speed + accel > 0) || (speed > 0 && speed + accel < 0)) {
      speed = velocityX = velocityY = accel = accelX = accelY = 0;
    } else {
      posX += velocityX;
      posY += velocityY;
      speed += accel;
      velocityX += accelX;
      velocityY += accelY;
      // Acceleration follows the current speed, keeping the row's ratio of accel to speed.
      accel = (frames[frameIndex][1] != 0) ? (speed * frames[frameIndex][2] / frames[frameIndex][1]) : 0;
      accelX = accel * Trig.cos(angle << 8) >> 8;
      accelY = accel * Trig.sin(angle << 8) >> 8;
    }
    // A fixed 150 is added to y on every tick, whether or not the sprite is moving.
    posY += 150;
    ++frameTick;
    if (frameTick >= frames[frameIndex][3]) {
      ++frameIndex;
      if (frameIndex < frames.length)
        startFrame();
    }
  }

  public final void draw(Graphics g) {
    if (frameIndex >= frames.length)
      return;
    // A negative image index hides the sprite.
    if (imageIndex >= 0)
      bank.drawRegion(g, imageIndex, posX >> 8, posY >> 8, 0, 0, 0, 0);
  }
}
