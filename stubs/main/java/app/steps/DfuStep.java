// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package app.steps;

import androidx.annotation.NonNull;

import app.control.ControlException;
import app.dfu.DfuManager;
import app.dfu.DfuManager.State;
import app.firmware.Firmware;
import app.statemachine.StateHolder;
import app.statemachine.StateMachine;
import app.sync.BlockingResult;

import ble.protocol.Backend;
import ble.protocol.Callback;
import ble.protocol.ImageManager;
import ble.protocol.ImageResponse;
import ble.protocol.ImageStateResponse;
import ble.protocol.Response;
import ble.protocol.Transport;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

/** One step of an update after the start; each sends its requests and waits for the answers. */
final class DfuStep extends StateHolder {
  private final State state;
  private final Firmware firmware;
  private final boolean eraseSettings;

  DfuStep(State state, Firmware firmware, boolean eraseSettings) {
    this.state = state;
    this.firmware = firmware;
    this.eraseSettings = eraseSettings;
  }

  @Override
  public Object getValue() {
    return state;
  }

  @Override
  protected void run(StateMachine machine, Object value) throws ControlException {
    DfuManager.Settings settings = (DfuManager.Settings) value;
    ImageManager images = new ImageManager(settings.transport);
    switch (state) {
      case VALIDATE:
        validate(machine, images.list());
        break;
      case UPLOAD:
        upload(machine, settings, images);
        break;
      case TEST:
        check(images.setState(firmware.hash, false));
        break;
      case RESET:
        reset(settings);
        break;
      default:
        check(images.setState(firmware.hash, true));
    }
  }

  /**
   * Plans the rest from the slots: an image already running only needs confirming (if it is not
   * yet), one already in the second slot needs no upload, and no test if it is pending.
   */
  private void validate(StateMachine machine, ImageStateResponse response) throws ControlException {
    check(response);
    ImageStateResponse.ImageSlot primary = null;
    ImageStateResponse.ImageSlot secondary = null;
    for (ImageStateResponse.ImageSlot slot : response.images) {
      if (slot.slot == 0) {
        primary = slot;
      } else {
        secondary = slot;
      }
    }
    if (primary != null && Arrays.equals(primary.hash, firmware.hash)) {
      if (!primary.confirmed) {
        next(machine, State.CONFIRM);
      }
      return;
    }
    if (secondary == null || !Arrays.equals(secondary.hash, firmware.hash)) {
      next(machine, State.UPLOAD, State.TEST);
    } else if (!secondary.pending) {
      next(machine, State.TEST);
    }
    next(machine, State.RESET, State.CONFIRM);
  }

  /**
   * Sends the chunks, at most windowCapacity unanswered at a time, each packet fitting one write;
   * the device answers each with the offset it expects next.
   */
  private void upload(StateMachine machine, DfuManager.Settings settings, ImageManager images) throws ControlException {
    byte[] data = firmware.data;
    images.setMtu(settings.transport.getMtu() - 3);
    Semaphore window = new Semaphore(settings.windowCapacity);
    BlockingResult done = new BlockingResult(false);
    boolean[] failed = new boolean[1];
    Callback callback = new Callback() {
      @Override
      public void onSuccess(@NonNull Response response) {
        int offset = ((ImageResponse) response).off;
        if (!response.isSuccess()) {
          onError(new ControlException("Device returned error " + response.rc));
          return;
        }
        machine.progress(DfuStep.this, offset, data.length);
        if (offset >= data.length) {
          done.setValue(response);
        }
        window.release();
      }

      @Override
      public void onError(@NonNull ControlException error) {
        failed[0] = true;
        done.setException(error);
        window.release();
      }
    };
    for (int offset = 0; offset < data.length && !failed[0]; ) {
      int length = images.chunkLength(data, offset, firmware.hash, settings.memoryAlignment);
      window.acquireUninterruptibly();
      images.upload(data, offset, length, firmware.hash, callback);
      offset += length;
    }
    done.await();
    if (eraseSettings) {
      check(group(63, settings.transport).sendRequestDefaults(2, 0, null, ImageManager.TIMEOUT, Response.class));
    }
  }

  /** Resets the device, waits until it drops the link, then the time it needs to swap images. */
  private void reset(DfuManager.Settings settings) throws ControlException {
    BlockingResult disconnected = new BlockingResult(false);
    Backend.Listener listener = new Backend.Listener() {
      @Override
      public void onConnected() {
        // only the drop of the link is awaited
      }

      @Override
      public void onDisconnected() {
        disconnected.setValue(Boolean.TRUE);
      }
    };
    settings.transport.addListener(listener);
    try {
      check(group(0, settings.transport).sendRequestDefaults(2, 5, null, ImageManager.TIMEOUT, Response.class));
      disconnected.await();
    } finally {
      settings.transport.removeListener(listener);
    }
    try {
      Thread.sleep(settings.estimatedSwapTime);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void next(StateMachine machine, State... states) {
    for (State next : states) {
      machine.enqueue(new DfuStep(next, firmware, eraseSettings));
    }
  }

  /** The manager of another SMP group (0: OS, 63: settings storage) on the same transport. */
  private static Transport group(int id, Backend transport) {
    return new Transport(id, transport) {
    };
  }

  private static void check(Response response) throws ControlException {
    if (!response.isSuccess()) {
      throw new ControlException("Device returned error " + response.rc);
    }
  }
}
