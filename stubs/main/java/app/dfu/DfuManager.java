// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package app.dfu;

import app.control.ControlException;
import app.firmware.Firmware;

import ble.protocol.BleTransport;

/**
 * Updates a device's firmware over the transport: validate, upload, test, reset, confirm.
 * The listener hears about it on the main thread.
 */
public class DfuManager implements DfuController {
  public enum State { NONE, VALIDATE, UPLOAD, TEST, RESET, CONFIRM }

  public enum Mode { TEST_AND_CONFIRM }

  public static final class Settings {
    public final BleTransport transport;
    /** Milliseconds the device needs after a reset to swap the images. */
    public int estimatedSwapTime;
    /** Upload chunks other than the last are cut to a multiple of this many bytes. */
    public int memoryAlignment = 1;
    /** Upload chunks sent before waiting for an answer. */
    public int windowCapacity = 1;

    Settings(BleTransport transport) {
      this.transport = transport;
    }
  }

  private final Settings settings;
  private final StateListener callback;
  private final DfuStateHandler handler;
  private Mode mode = Mode.TEST_AND_CONFIRM;

  public DfuManager(BleTransport transport, StateListener callback) {
    this.settings = new Settings(transport);
    this.callback = callback;
    this.handler = new DfuStateHandler(callback);
  }

  public void setEstimatedSwapTime(int swapTimeMs) {
    settings.estimatedSwapTime = swapTimeMs;
  }

  public void setMemoryAlignment(int alignment) {
    settings.memoryAlignment = alignment;
  }

  public void setWindowUploadCapacity(int capacity) {
    settings.windowCapacity = capacity;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  /** An image that is no bootloader image fails at once, in state NONE. */
  public void start(byte[] image) {
    Firmware firmware;
    try {
      firmware = new Firmware(image);
    } catch (ControlException e) {
      callback.onFailed(State.NONE, e);
      return;
    }
    callback.onStarted(this);
    handler.startDfu(settings, mode, firmware, false);
  }
}
