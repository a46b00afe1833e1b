/*
 * Helpers that convert bytes to unsigned values in 0..255 and join them as decimal text, each
 * followed by a space.
 */
package app.light;

public abstract class ByteUtils {
  public static final String toDecimalString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(ByteUtils.toUnsigned(b));
      sb.append(" ");
    }

    return String.valueOf(sb);
  }

  public static final int toUnsigned(byte value) {
    return value & 255;
  }
}
