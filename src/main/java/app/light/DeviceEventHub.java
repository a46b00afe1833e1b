/*
 * Singleton that its static block registers as listener on the three device singletons. It
 * forwards each device event to one static listener unless suppressed. isAnyActive reports whether
 * any of the three devices is connected.
 */
package app.light;

public final class DeviceEventHub implements BaseDevice.StateListener {

  public static final DeviceEventHub INSTANCE;
  private static BaseDevice.StateListener sListener;
  private static boolean sSuppressed;

  private DeviceEventHub() {
  }

  public final boolean isAnyActive() {
    return DrabeVia.instance.isConnected() ||
      PulsatorOneDevice.INSTANCE.isConnected() ||
      PulsatorTwoDevice.INSTANCE.isConnected();
  }

  public final void setListener(BaseDevice.StateListener listener) {
    sListener = listener;
  }

  public final void setSuppressed(boolean value) {
    sSuppressed = value;
  }

  @Override
  public void onDeviceEvent(BaseLightDevice device, Object data) {
    // Events that arrive while suppressed are dropped, not queued.
    if (!sSuppressed) {
      if (sListener != null) {
        sListener.onDeviceEvent(device, data);
      }
    }
  }

  static {
    INSTANCE = new DeviceEventHub();

    DrabeVia.instance.setListener(INSTANCE);
    PulsatorOneDevice.INSTANCE.setListener(INSTANCE);
    PulsatorTwoDevice.INSTANCE.setListener(INSTANCE);
  }
}
