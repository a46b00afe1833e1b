// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package ble.protocol;

import androidx.annotation.NonNull;

import app.control.ControlException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Image group (1) of the SMP protocol: list, test, confirm, upload and erase. */
public class ImageManager extends Transport {
  private static final int OP_READ = 0;
  private static final int OP_WRITE = 2;
  private static final int STATE = 0;
  private static final int UPLOAD = 1;
  private static final int ERASE = 5;
  public static final long TIMEOUT = 40000;

  public ImageManager(@NonNull Backend transport) {
    super(1, transport);
  }

  public void list(@NonNull Callback callback) {
    sendRequestAsyncDefaults(OP_READ, STATE, null, TIMEOUT, ImageStateResponse.class, callback);
  }

  public ImageStateResponse list() throws ControlException {
    return (ImageStateResponse) sendRequestDefaults(OP_READ, STATE, null, TIMEOUT, ImageStateResponse.class);
  }

  /** Erases the slot that does not run. */
  public void erase(@NonNull Callback callback) {
    sendRequestAsyncDefaults(OP_WRITE, ERASE, null, TIMEOUT, ImageResponse.class, callback);
  }

  /** Marks the image for a test boot (confirm false) or makes it permanent (confirm true). */
  public ImageStateResponse setState(@NonNull byte[] hash, boolean confirm) throws ControlException {
    Map<String, Object> message = new HashMap<>();
    message.put("hash", hash);
    message.put("confirm", confirm);
    return (ImageStateResponse) sendRequestDefaults(OP_WRITE, STATE, message, TIMEOUT, ImageStateResponse.class);
  }

  /**
   * Sends image[offset, offset + length); the first chunk also carries the image length and
   * hash.
   */
  public void upload(@NonNull byte[] image, int offset, int length, @NonNull byte[] hash, @NonNull Callback callback) {
    sendRequestAsyncDefaults(OP_WRITE, UPLOAD, chunk(image, offset, length, hash), TIMEOUT, ImageResponse.class, callback);
  }

  /**
   * The largest chunk at offset whose packet fits the MTU, cut down to a multiple of alignment
   * unless it is the last one.
   */
  public int chunkLength(@NonNull byte[] image, int offset, @NonNull byte[] hash, int alignment) throws ControlException {
    // 5 more bytes cover the longest length prefix of the data byte string.
    int overhead = encode(getConnectionType(), OP_WRITE, 0, 1, 0, UPLOAD, chunk(image, offset, 0, hash)).length + 5;
    int length = Math.min(getMtu() - overhead, image.length - offset);
    if (offset + length < image.length) {
      length -= length % alignment;
    }
    if (length <= 0) {
      throw new ControlException("MTU " + getMtu() + " is too small for an upload");
    }
    return length;
  }

  private static Map<String, Object> chunk(byte[] image, int offset, int length, byte[] hash) {
    Map<String, Object> message = new HashMap<>();
    message.put("data", Arrays.copyOfRange(image, offset, offset + length));
    message.put("off", offset);
    if (offset == 0) {
      message.put("len", image.length);
      message.put("sha", hash);
    }
    return message;
  }
}
