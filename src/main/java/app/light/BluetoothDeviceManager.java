package app.light;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import org.jetbrains.annotations.NotNull;

import app.gatt.GattUtils;
import app.profile.LedFrame;
import app.profile.LedProfile;
import app.profile.LedProfileV1;
import app.profile.LedProfileV2;
import app.profile.LedProfileV3;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.WriteRequest;

/**
 * Holds the state read from one light device: profile, characteristics, version, battery and mode,
 * most of it filled in by parseData.
 */
public final class BluetoothDeviceManager extends BleManager {

  public static final Companion Companion = new Companion();

  private BluetoothGattCharacteristic mDataCharacteristic;
  private BluetoothGattCharacteristic mWriteCharacteristic;
  private BluetoothGattCharacteristic mNotifyCharacteristic;
  private LedProfile mProfile;
  private byte mVersionMajor;
  private byte mVersionMinor;

  public int getBatteryLevel() {
    return mBatteryLevel;
  }

  private String mVersionInfo = "";
  private String mStatus = "";
  /**
   * -1 means no battery reading has arrived yet. x() returns every field to these initial values.
   */
  private int mBatteryLevel = -1;
  private String mFirmwareRevision = "";

  public String getStatus() {
    return mStatus;
  }

  public LedProfile getProfile() {
    return mProfile;
  }

  public String getFirmwareRevision() {
    return mFirmwareRevision;
  }

  public byte getVersionMajor() {
    return mVersionMajor;
  }

  public String getVersionInfo() {
    return mVersionInfo;
  }

  public byte getVersionMinor() {
    return mVersionMinor;
  }

  public BaseLightDevice.LightMode getMode() {
    return mMode;
  }

  public void setMode(BaseLightDevice.LightMode mode) {
    mMode = mode;
  }

  private BaseLightDevice.LightMode mMode = BaseLightDevice.LightMode.None;

  public void setListener(ProfileListener listener) {
    mListener = listener;
  }

  private ProfileListener mListener;

  public BluetoothDeviceManager(Context context) {
    super(context);
  }

  @Override
  public int m() {
    return 6;
  }

  public WriteRequest writeData(byte[] data) {
    // Write type 1 is BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE. The characteristic stays
    // null until s() finds a profile.
    return writeCharacteristic(mDataCharacteristic, data, 1);
  }

  @Override
  protected void o() {
    A(517).j();
    // Every notification path ends in parseData, so packets from either characteristic update the
    // same fields.
    z(mWriteCharacteristic)
      .X((device, data) -> BluetoothDeviceManager.onNotifyPrimary(this, device, data))
      .j();
    i(mNotifyCharacteristic)
      .X((device, data) -> BluetoothDeviceManager.onNotifySecondary(this, device, data))
      .j();
    D(mNotifyCharacteristic).l((device, data) -> BluetoothDeviceManager.onNotifyTertiary(this, device, data));
  }

  @Override
  protected void x() {
    mVersionInfo = "";
    mStatus = "";
    mBatteryLevel = -1;
    mFirmwareRevision = "";
    mVersionMajor = 0;
    mVersionMinor = 0;
    mMode = BaseLightDevice.LightMode.None;
    mDataCharacteristic = null;
    mWriteCharacteristic = null;
    mNotifyCharacteristic = null;
    mProfile = null;
  }

  @Override
  protected boolean s(@NotNull BluetoothGatt gatt) {
    String deviceName = String.valueOf(gatt.getDevice().getName());

    // Stops at the first service where a profile is detected and its data characteristic exists. A
    // detected profile without that characteristic leaves mDataCharacteristic null, and the search
    // goes on.
    for(var service : gatt.getServices()) {
      var chars = service.getCharacteristics();

      LedProfile profile = LedProfile.Companion.detect(deviceName, chars);

      if(profile != null) {
        if((mDataCharacteristic = GattUtils.findCharacteristic$default(service, profile.getCharacteristicUuid(), 4, null, 4, null)) != null) {
          mProfile = profile;
        }
      }

      if(mProfile != null) {
        break;
      }
    }

    UUID legacyCharUuid = null;
    LedProfile profile = mProfile;
    // With no profile, no UUID is searched, and the notify and write characteristics stay null.
    if(profile instanceof LedFrame) {
      legacyCharUuid = LedFrame.Companion.getUuid();
    } else if(profile instanceof LedProfileV2) {
      legacyCharUuid = LedProfileV2.Companion.getUuid();
    } else if(profile instanceof LedProfileV1) {
      legacyCharUuid = LedProfileV1.Companion.getUuid();
    } else if(profile instanceof LedProfileV3) {
      legacyCharUuid = LedProfileV3.Companion.getUuid();
    }

    if(legacyCharUuid != null) {
      for(var service : gatt.getServices()) {

        for(var cs : service.getCharacteristics()) {
          // The break leaves only the inner loop, so a later service with the same UUID overrides
          // these fields.
          if(legacyCharUuid.equals(cs.getUuid())) {
            mNotifyCharacteristic = GattUtils.findCharacteristic$default(service, legacyCharUuid, 16, null, 4, null);
            mWriteCharacteristic = GattUtils.findCharacteristic$default(service, legacyCharUuid, 2, null, 4, null);
            break;
          }
        }
      }
    }

    // Success depends only on the profile. The notify and write characteristics may still be null.
    return mProfile != null;
  }

  /**
   * The three handlers are identical. Each drops a null payload.
   */
  private static void onNotifyPrimary(BluetoothDeviceManager manager, BluetoothDevice device, n1.a_2 data) {
    byte[] value = data.c();
    if (value != null) {
      manager.parseData(value);
    }
  }

  private static void onNotifySecondary(BluetoothDeviceManager manager, BluetoothDevice device, n1.a_2 data) {
    byte[] value = data.c();
    if (value != null) {
      manager.parseData(value);
    }
  }

  private static void onNotifyTertiary(BluetoothDeviceManager manager, BluetoothDevice device, n1.a_2 data) {
    byte[] value = data.c();
    if (value != null) {
      manager.parseData(value);
    }
  }

  private final void parseData(byte[] data) {
    // Reads up to data[17], so this branch relies on packets of at least 18 bytes.
    if (mProfile instanceof LedFrame || mProfile instanceof LedProfileV2) {

      mFirmwareRevision = Q0.d_2.Q(Q0.d_2.i(ByteUtils.toHexString(y0.f_2.p(data, new N0.c_2(4, 6))), " ", ".", false, 4, null), ".", null,  2, null);
      String hardwareRevision = Q0.d_2.Q(Q0.d_2.i(ByteUtils.toHexString(y0.f_2.p(data, new N0.c_2(1, 3))), " ", ".", false, 4, null), ".", null,  2, null);
      mVersionInfo = "F: " + mFirmwareRevision + " H: " + hardwareRevision;

      // Byte 17 is shown as the battery percentage. Byte 16 codes 1, 2 and 4 replace the plain
      // text, and any other code keeps it.
      this.mBatteryLevel = ByteUtils.toUnsigned(data[17]);
      mStatus = "Battery " + ByteUtils.toUnsigned(data[17]) + "%";
      if (ByteUtils.toUnsigned(data[16]) == 1) {
        mStatus = "Fully charged " + this.mBatteryLevel + "%";
      } else if (ByteUtils.toUnsigned(data[16]) == 2) {
        mStatus = "Battery charging " + this.mBatteryLevel + "%";
      } else if (ByteUtils.toUnsigned(data[16]) == 4) {
        mStatus = "Low battery " + this.mBatteryLevel + "%";
      }
      // Mode values other than 0, 1 and 2 leave the previous mode unchanged.
      if (ByteUtils.toUnsigned(data[0]) == 0) {
        this.mMode = BaseLightDevice.LightMode.DrabeViaFixed;
      } else if (ByteUtils.toUnsigned(data[0]) == 1) {
        this.mMode = BaseLightDevice.LightMode.DrabeViaFlex;
      } else if (ByteUtils.toUnsigned(data[0]) == 2) {
        this.mMode = BaseLightDevice.LightMode.PulsatorFlex;
      }
    } else if (data.length < 15) {
      mStatus = "?";
      mVersionInfo = "?";
    } else {
      // Byte 3 becomes the status as an unsigned decimal, so -1 gives "255".
      mStatus = String.valueOf(ByteUtils.toUnsigned(data[3]));
      mVersionInfo = "F: " + Q0.d_2.Q(Q0.d_2.i(ByteUtils.toHexString(y0.f_2.p(data, new N0.c_2(4, 7))), " ", ".", false, 4, null), ".", null,  2, null) + " H: " + Q0.d_2.Q(Q0.d_2.i(ByteUtils.toHexString(y0.f_2.p(data, new N0.c_2(8, 9))), " ", ".", false, 4, null), ".", null,  2, null);
      mVersionMajor = data[10];
      mVersionMinor = data[11];
    }

    // The listener hears about every packet, short ones included.
    ProfileListener profileListener = mListener;
    if(profileListener != null) {
      profileListener.onUpdated();
    }
  }

  @Override
  public void t(int priority, String message) {
    Log.println(priority, "BluetoothDeviceManager", message);
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
