/*
 * Manages a BLE link to a light device through the BleManager library. When services are
 * discovered, isRequiredServiceSupported picks a LightProtocol profile and its write
 * characteristic, then a notify and a read characteristic. initialize then queues an MTU request,
 * a status read and enabling notifications. Every value that arrives on these paths goes to
 * parseData, which updates battery, status, version and mode fields and then calls the
 * ProfileListener. onServicesInvalidated clears all of this when the services go away.
 */
package app.light;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import org.jetbrains.annotations.NotNull;

import app.gatt.GattUtils;
import app.drabevia.protocol.LedFrame;
import app.drabevia.protocol.LightProtocol;
import app.drabevia.protocol.ExtendedPulsatorProtocol;
import app.drabevia.protocol.PulsatorFlex;
import app.drabevia.protocol.ChromaProtocol;

import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;

public final class BluetoothDeviceManager extends BleManager {

  private BluetoothGattCharacteristic mDataCharacteristic;
  private BluetoothGattCharacteristic mReadCharacteristic;
  private BluetoothGattCharacteristic mNotifyCharacteristic;
  private LightProtocol mProfile;
  private byte mVersionMajor;
  private byte mVersionMinor;

  public int getBatteryLevel() {
    return mBatteryLevel;
  }

  private String mVersionInfo = "";
  private String mStatus = "";
  /**
   * -1 means no battery reading has arrived yet. onServicesInvalidated() returns every field to
   * these initial values.
   */
  private int mBatteryLevel = -1;
  private String mFirmwareRevision = "";

  public String getStatus() {
    return mStatus;
  }

  public LightProtocol getProfile() {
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
  public int getMinLogPriority() {
    // Messages below error priority are dropped before they reach log().
    return Log.ERROR;
  }

  public WriteRequest writeData(byte[] data) {
    // The characteristic stays null until isRequiredServiceSupported() finds a profile.
    return writeCharacteristic(mDataCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
  }

  @Override
  protected void initialize() {
    // Requests run in the order they are enqueued, so the MTU change comes before the status read
    // and the notification setup.
    requestMtu(517).enqueue();
    readCharacteristic(mReadCharacteristic)
      .with((device, data) -> BluetoothDeviceManager.onStatusRead(this, device, data))
      .enqueue();
    enableNotifications(mNotifyCharacteristic)
      .with((device, data) -> BluetoothDeviceManager.onNotifySecondary(this, device, data))
      .enqueue();
    // Registers the handler for notifications that arrive later. All three callbacks pass non-null
    // values to parseData.
    setNotificationCallback(mNotifyCharacteristic).with((device, data) -> BluetoothDeviceManager.onNotifyTertiary(this, device, data));
  }

  @Override
  protected void onServicesInvalidated() {
    mVersionInfo = "";
    mStatus = "";
    mBatteryLevel = -1;
    mFirmwareRevision = "";
    mVersionMajor = 0;
    mVersionMinor = 0;
    mMode = BaseLightDevice.LightMode.None;
    mDataCharacteristic = null;
    mReadCharacteristic = null;
    mNotifyCharacteristic = null;
    mProfile = null;
  }

  @Override
  protected boolean isRequiredServiceSupported(@NotNull BluetoothGatt gatt) {
    // String.valueOf turns a missing device name into the text "null", so detect always receives a
    // string.
    String deviceName = String.valueOf(gatt.getDevice().getName());

    for(var service : gatt.getServices()) {
      var chars = service.getCharacteristics();

      // Each service is tested on its own characteristics. The first service that yields both a
      // profile and a write-without-response characteristic wins.
      LightProtocol profile = LightProtocol.detector.detect(deviceName, chars);

      if(profile != null) {
        // If the profile matches but this service has no such characteristic, mProfile stays null
        // and the search goes on to the next service.
        if((mDataCharacteristic = GattUtils.findCharacteristic(service, profile.getServiceUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != null) {
          mProfile = profile;
        }
      }

      if(mProfile != null) {
        break;
      }
    }

    UUID legacyCharUuid = null;
    LightProtocol profile = mProfile;
    // With no profile, no UUID is searched, and the notify and read characteristics stay null.
    if(profile instanceof LedFrame) {
      legacyCharUuid = LedFrame.commands.getNotifyUuid();
    } else if(profile instanceof PulsatorFlex) { // long status packets like LedFrame's, so the flex pulsator
      legacyCharUuid = PulsatorFlex.uuids.getControlUuid();
    } else if(profile instanceof ExtendedPulsatorProtocol) { // the two with a status characteristic
      legacyCharUuid = ExtendedPulsatorProtocol.uuids.getServiceUuid();
    } else if(profile instanceof ChromaProtocol) {
      legacyCharUuid = ChromaProtocol.uuids.getServiceUuid();
    }

    if(legacyCharUuid != null) {
      // Every service is scanned. The break only leaves the inner loop, so a later service with
      // the same UUID replaces the characteristics found earlier.
      for(var service : gatt.getServices()) {

        for(var cs : service.getCharacteristics()) {
          if(legacyCharUuid.equals(cs.getUuid())) {
            // The same UUID is looked up twice, once for the notify property and once for the read
            // property.
            mNotifyCharacteristic = GattUtils.findCharacteristic(service, legacyCharUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            mReadCharacteristic = GattUtils.findCharacteristic(service, legacyCharUuid, BluetoothGattCharacteristic.PROPERTY_READ);
            break;
          }
        }
      }
    }

    // Success depends only on the profile. The notify and read characteristics may still be null.
    return mProfile != null;
  }

  private static void onStatusRead(BluetoothDeviceManager manager, BluetoothDevice device, Data data) {
    byte[] value = data.getValue();
    if (value != null) {
      manager.parseData(value);
    }
  }

  private static void onNotifySecondary(BluetoothDeviceManager manager, BluetoothDevice device, Data data) {
    byte[] value = data.getValue();
    if (value != null) {
      manager.parseData(value);
    }
  }

  private static void onNotifyTertiary(BluetoothDeviceManager manager, BluetoothDevice device, Data data) {
    byte[] value = data.getValue();
    if (value != null) {
      manager.parseData(value);
    }
  }

  private final void parseData(byte[] data) {
    // Reads up to data[17]; shorter packets take the branches below.
    if ((mProfile instanceof LedFrame || mProfile instanceof PulsatorFlex) && data.length >= 18) {

      // Bytes 4 to 6 inclusive become the firmware text. For example 1, 2, 3 becomes "1 2 3 ", the
      // spaces turn into dots to give "1.2.3.", and the text before the last dot gives "1.2.3".
      mFirmwareRevision = StringsKt.substringBeforeLast(StringsKt.replace(ByteUtils.toDecimalString(ArraysKt.sliceArray(data, new IntRange(4, 6))), " ", ".", false), ".", "");
      // Same conversion for bytes 1 to 3.
      String hardwareRevision = StringsKt.substringBeforeLast(StringsKt.replace(ByteUtils.toDecimalString(ArraysKt.sliceArray(data, new IntRange(1, 3))), " ", ".", false), ".", "");
      mVersionInfo = "F: " + mFirmwareRevision + " H: " + hardwareRevision;

      // Read as unsigned, so the level lies in 0..255.
      this.mBatteryLevel = ByteUtils.toUnsigned(data[17]);
      mStatus = "Battery " + ByteUtils.toUnsigned(data[17]) + "%";
      // Byte 16 values 1, 2 and 4 replace the default text. Any other value keeps "Battery N%".
      if (ByteUtils.toUnsigned(data[16]) == 1) {
        mStatus = "Fully charged " + this.mBatteryLevel + "%";
      } else if (ByteUtils.toUnsigned(data[16]) == 2) {
        mStatus = "Battery charging " + this.mBatteryLevel + "%";
      } else if (ByteUtils.toUnsigned(data[16]) == 4) {
        mStatus = "Low battery " + this.mBatteryLevel + "%";
      }
      // Byte 0 selects the mode. Any other value leaves the previous mode in place.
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
      // Status here is byte 3 as a plain number, and the battery level is left unchanged.
      mStatus = String.valueOf(ByteUtils.toUnsigned(data[3]));
      // Firmware comes from bytes 4 to 7 and hardware from bytes 8 and 9, joined with dots as
      // above.
      mVersionInfo = "F: " + StringsKt.substringBeforeLast(StringsKt.replace(ByteUtils.toDecimalString(ArraysKt.sliceArray(data, new IntRange(4, 7))), " ", ".", false), ".", "") + " H: " + StringsKt.substringBeforeLast(StringsKt.replace(ByteUtils.toDecimalString(ArraysKt.sliceArray(data, new IntRange(8, 9))), " ", ".", false), ".", "");
      // Kept as signed bytes, so values above 127 read as negative.
      mVersionMajor = data[10];
      mVersionMinor = data[11];
    }

    // The listener is called after every packet, including the unknown case.
    ProfileListener profileListener = mListener;
    if(profileListener != null) {
      profileListener.onUpdated();
    }
  }

  @Override
  public void log(int priority, String message) {
    Log.println(priority, "BluetoothDeviceManager", message);
  }
}
