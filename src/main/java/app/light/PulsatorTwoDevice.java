/*
 * Singleton for "Pulsator 2". Its static block sets the name and restores the saved address from
 * preferences. persistSettings saves the address, plus an empty service UUID, under keys prefixed
 * "pr_", after the superclass has done its own saving.
 */
package app.light;

import org.jetbrains.annotations.NotNull;

import app.bluetooth.AppPreferences;

public final class PulsatorTwoDevice extends PulsatorStimulus {
  public static final PulsatorTwoDevice INSTANCE = new PulsatorTwoDevice();

  private PulsatorTwoDevice() {
  }

  @NotNull
  @Override
  public String getConnectionKeyPrefix() {
    return "pr";
  }

  @Override
  public void persistSettings() {
    super.persistSettings();
    AppPreferences.instance.getEditor().putString("pr_mAddress", this.getDeviceAddress()).putString("pr_mServiceUUID", "").apply();
  }

  static {
    INSTANCE.setName("Pulsator 2");
    String deviceAddress = AppPreferences.instance.getPreferences().getString("pr_mAddress", "");
    if(deviceAddress == null) {
      deviceAddress = "";
    }
    INSTANCE.setDeviceAddress(deviceAddress);
  }
}
