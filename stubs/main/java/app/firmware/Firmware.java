// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package app.firmware;

import app.control.ControlException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A bootloader image to upload: its bytes and the SHA-256 hash the device knows it by. */
public final class Firmware {
  /** The image header starts with this magic number (little-endian). */
  private static final int MAGIC = 0x96f3b83d;

  public final byte[] data;
  public final byte[] hash;

  public Firmware(byte[] data) throws ControlException {
    if (data.length < 32 || (data[0] & 0xFF | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24) != MAGIC) {
      throw new ControlException("Not a bootloader image (wrong magic number)");
    }
    this.data = data;
    try {
      this.hash = MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new ControlException("SHA-256 not available", e);
    }
  }
}
