/**
 * Fixed-point trigonometry: angles are degrees in 8.8 fixed point (degrees << 8), results are scaled by 256.
 */
public final class Trig {
  public static int sin(int angle) {
    return (int)(Math.sin(Math.toRadians(angle / 256.0)) * 256);
  }

  public static int cos(int angle) {
    return (int)(Math.cos(Math.toRadians(angle / 256.0)) * 256);
  }

  /**
   * Square root of an 8.8 fixed-point value, in 8.8 fixed point.
   */
  public static int sqrt(int value) {
    return (int)Math.sqrt(value * 256.0);
  }
}
