package app.light;

import app.cyvivex.DeviceScheduler;

public abstract class BaseDevice {

  private StateListener listener;
  private StateListener secondaryListener;

  private boolean mEnabled;
  /**
   * Device power state in range 0..{@link DeviceScheduler#getMaxValue()}.
   */
  private int mState;
  private String mName = "<none>";

  public final boolean isEnabled() {
    return mEnabled;
  }

  /**
   * The name of the device.
   */
  public String getName() {
    return mName;
  }

  /**
   * Power state of the device
   */
  public final int getState() {
    return mState;
  }

  public final boolean isIdle() {
    return mState == 0;
  }

  public boolean isActive() {
    return mEnabled;
  }

  /**
   * Unlike setEnabledFlag, this persists and notifies listeners with null data.
   */
  public void setEnabled(boolean enabled) {
    mEnabled = enabled;
    persistSettings();
    updateDelegates(null);
  }

  /**
   * Write persistent settings to disk
   */
  public abstract void persistSettings();

  public final void setListener(StateListener listener) {
    this.listener = listener;
  }

  public final void setSecondaryListener(StateListener secondaryListener) {
    this.secondaryListener = secondaryListener;
  }

  public void reset() {
    updateState(0, true);
  }

  public final void setEnabledFlag(boolean value) {
    mEnabled = value;
  }

  public final void setName(String name) {
    mName = name;
  }

  public final void setState(int state) {
    updateState(state, false);
  }

  private final void updateState(int state, boolean reset) {
    // Values equal to the current state or above the scheduler maximum are ignored. A reset sets
    // 0, except on DrabeVia, which keeps its state. Without a reset, 0 and negatives are
    // rejected, so only reset() reaches idle. Settings persist only on change, and no listener is
    // told.
    if (state != mState && state <= DeviceScheduler.INSTANCE.getMaxValue()) {

      if (!reset || !(this instanceof DrabeVia)) {
        if (reset) {
          state = 0;
        } else if (state <= 0) {
          return;
        }

        mState = state;
        persistSettings();
      }
    }
  }

  protected final void updateDelegates(Object data) {
    // Only BaseLightDevice instances notify, the primary listener first.
    if (this instanceof BaseLightDevice) {

      if (listener != null) {
        listener.onDeviceEvent((BaseLightDevice) this, data);
      }

      if (secondaryListener != null) {
        secondaryListener.onDeviceEvent((BaseLightDevice) this, data);
      }
    }
  }

  public interface StateListener {
    void onDeviceEvent(BaseLightDevice device, Object data);
  }
}
