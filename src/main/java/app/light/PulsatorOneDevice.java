/*
 * Singleton for "Pulsator 1". Its static block sets the name and restores the saved address from
 * preferences. persistSettings saves the address, plus an empty service UUID, under keys prefixed
 * "pl_", after the superclass has done its own saving.
 */
package app.light;

import org.jetbrains.annotations.NotNull;

import app.bluetooth.AppPreferences;

public final class PulsatorOneDevice extends PulsatorStimulus {

  public static final PulsatorOneDevice INSTANCE = new PulsatorOneDevice();

  private PulsatorOneDevice() {
  }

  @NotNull
  @Override
  public String getConnectionKeyPrefix() {
    return "pl";
  }

  @Override
  public void persistSettings() {
    super.persistSettings();
    AppPreferences.instance.getEditor().putString("pl_mAddress", this.getDeviceAddress()).putString("pl_mServiceUUID", "").apply();
  }

  static {
    INSTANCE.setName("Pulsator 1");
    String deviceAddress = AppPreferences.instance.getPreferences().getString("pl_mAddress", "");

    if(deviceAddress == null) {
      deviceAddress = "";
    }

    INSTANCE.setDeviceAddress(deviceAddress);

  }
}
