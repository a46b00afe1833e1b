// Stand-in for a kit device (light tube or pulsator): not a real device; a plain BLE peripheral
// played through Robolectric's Bluetooth shadows, written for this project's tests.
package app.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.drabevia.protocol.LedFrame;
import app.drabevia.protocol.PulsatorFlex;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a kit device (light tube or pulsator): not a real device, a plain BLE peripheral
 * played through Robolectric's Bluetooth shadows so that the app's own scan and connect code runs.
 * It advertises its name, address, service UUID and RSSI into the app's running scans, answers a
 * GATT connection with its services and characteristics, records every byte the app writes, and
 * sends its status packet (read on connect, notified on change).
 * The app's device objects outlive a test: disconnect them after it and wait until they are neither
 * connected nor sessionReady, or the next test starts from their old state.
 */
public final class StandInDevice {
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  static final UUID TUBE_SERVICE = LedFrame.commands.getServiceUuid();
  static final UUID TUBE_STATUS = LedFrame.commands.getNotifyUuid();
  static final UUID PULSATOR_SERVICE = PulsatorFlex.uuids.getServiceUuid();
  static final UUID PULSATOR_CONTROL = PulsatorFlex.uuids.getControlUuid();
  static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
  static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ;

  public final String name;
  public final String address;
  private final UUID advertisedService;
  public int rssi;
  public final BluetoothDevice device;
  /** Served on connection, in this order; add one (e.g. a firmware update service) before connecting. */
  public final List<BluetoothGattService> services = new ArrayList<>();
  /** Every value the app wrote to a characteristic, in order (the app writes from several threads). */
  public final List<byte[]> written = new CopyOnWriteArrayList<>();
  /** Told of each write (the connection, the characteristic holding the value), e.g. by SmpService. */
  public BiConsumer<BluetoothGatt, BluetoothGattCharacteristic> onWrite;
  /** The characteristic carrying the status packet. */
  public final BluetoothGattCharacteristic status;
  /** What a read of the status answers: the status packet, not the app's last write to it. */
  byte[] statusValue;
  /** The app's current connection, or null before the first one. */
  private BluetoothGatt gatt;

  /** Light tube on LedFrame's service: status packet of mode 0 (fixed), firmware 1.6.26, battery 80 %. */
  public static StandInDevice lightTube(String address) {
    BluetoothGattService service = new BluetoothGattService(TUBE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(characteristic(TUBE_SERVICE, WRITE));
    service.addCharacteristic(characteristic(TUBE_STATUS, NOTIFY));
    StandInDevice tube = new StandInDevice("EMDR Kit Light Tube", address, -60, TUBE_SERVICE, service);
    tube.setStatus(statusPacket(0, "1.6.26", 0, 80));
    return tube;
  }

  /** Flex pulsator: one control characteristic; status packet of mode 2, firmware 1.2.2, battery 70 %. */
  public static StandInDevice pulsator(String address) {
    BluetoothGattService service = new BluetoothGattService(PULSATOR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(characteristic(PULSATOR_CONTROL, WRITE | NOTIFY));
    StandInDevice pulsator = new StandInDevice("EMDR Kit Pulsator", address, -60, PULSATOR_SERVICE, service);
    pulsator.setStatus(statusPacket(2, "1.2.2", 0, 70));
    return pulsator;
  }

  /**
   * A device with the given services; the first characteristic with notify carries the status.
   * It accepts every connection.
   */
  public StandInDevice(String name, String address, int rssi, UUID advertisedService, BluetoothGattService... services) {
    this.name = name;
    this.address = address;
    this.rssi = rssi;
    this.advertisedService = advertisedService;
    Collections.addAll(this.services, services);
    status = find(BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
  }

  /** Bluetooth LE present and on, scan and connect permissions granted. */
  public static void bluetoothOn() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  public static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
      ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
          BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    }
    ch.setValue(new byte[] {0}); // a readable characteristic needs a value
    return ch;
  }

  /**
   * The long status packet that BluetoothDeviceManager.parseData reads: byte 0 mode (0 fixed tube,
   * 1 flex tube, 2 flex pulsator), 1-3 hardware, 4-6 firmware ("1.6.26"), 16 charge code
   * (1 full, 2 charging, 4 low), 17 battery percentage.
   */
  public static byte[] statusPacket(int mode, String firmware, int chargeCode, int battery) {
    byte[] packet = new byte[18];
    packet[0] = (byte) mode;
    packet[1] = 1;
    String[] parts = firmware.split("\\.");
    for (int i = 0; i < 3; i++) packet[4 + i] = (byte) Integer.parseInt(parts[i]);
    packet[16] = (byte) chargeCode;
    packet[17] = (byte) battery;
    return packet;
  }

  /** New status: the value read from now on, and a notification while connected. */
  public void setStatus(byte[] packet) {
    statusValue = packet;
    status.setValue(packet);
    if (gatt != null && shadowOf(gatt).isConnected()) {
      shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, status, packet.clone());
    }
  }

  /** One advertisement into every scan the app runs, then the main looper runs past the report delay. */
  public void advertise() {
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos());
    ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    long delay = 0;
    for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
      ScanCallback callback = scan.scanCallback();
      if (callback == null) continue;
      long reportDelay = scan.scanSettings() == null ? 0 : scan.scanSettings().getReportDelayMillis();
      if (reportDelay > 0) {
        callback.onBatchScanResults(Collections.singletonList(result));
      } else {
        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
      delay = Math.max(delay, 1000);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
  }

  /** Drops the link with an HCI status, e.g. 8 (supervision timeout) or 19 (terminated by the peer). */
  public void dropLink(int hciStatus) {
    shadowOf(device).simulateGattConnectionChange(hciStatus, BluetoothProfile.STATE_DISCONNECTED);
  }

  /**
   * Runs the main looper until the condition holds (the app connects on a background thread and
   * waits for main-looper callbacks); fails after 10 s.
   */
  public static void idleUntil(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private byte[] advertisement() {
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    ByteBuffer adv = ByteBuffer.allocate(3 + 2 + nameBytes.length + 18).order(ByteOrder.LITTLE_ENDIAN);
    adv.put((byte) 2).put((byte) 0x01).put((byte) 0x06); // flags: general discoverable, LE only
    adv.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes); // complete local name
    adv.put((byte) 17).put((byte) 0x07); // complete list of 128-bit service UUIDs
    adv.putLong(advertisedService.getLeastSignificantBits()).putLong(advertisedService.getMostSignificantBits());
    return adv.array();
  }

  private BluetoothGattCharacteristic find(int property) {
    for (BluetoothGattService service : services) {
      for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
        if ((ch.getProperties() & property) != 0) return ch;
      }
    }
    return null;
  }

  private void onNewGatt(BluetoothGatt newGatt) {
    gatt = newGatt;
    ShadowBluetoothGatt shadow = shadowOf(newGatt);
    for (BluetoothGattService service : services) {
      shadow.addDiscoverableService(service);
      for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
          shadow.allowCharacteristicNotification(ch);
        }
      }
    }
    shadow.setGattCallback(new Tap(shadow.getGattCallback()));
    // Accepted after connectGatt has returned to the app, as a real stack would.
    new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
  }

  /** Passes every callback on to the app's, noting what the app wrote on the way. */
  private final class Tap extends BluetoothGattCallback {
    private final BluetoothGattCallback app;

    Tap(BluetoothGattCallback app) {
      this.app = app;
    }

    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { app.onConnectionStateChange(g, status, newState); }
    @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
    @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      written.add(c.getValue().clone());
      app.onCharacteristicWrite(g, c, status);
      if (onWrite != null) onWrite.accept(g, c);
    }
    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { app.onCharacteristicRead(g, c, c == status && statusValue != null ? statusValue.clone() : v, s); }
    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
    @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) { app.onDescriptorRead(g, d, status, v); }
    @Override public void onConnectionUpdated(BluetoothGatt g, int i, int l, int t, int s) { app.onConnectionUpdated(g, i, l, t, s); }
    @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int s) { app.onPhyUpdate(g, tx, rx, s); }
    @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int s) { app.onPhyRead(g, tx, rx, s); }
    @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int s) { app.onReadRemoteRssi(g, rssi, s); }
    @Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { app.onReliableWriteCompleted(g, s); }
  }
}
