// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package ble.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import app.control.ControlException;
import app.ids.ServiceUuids;
import app.presets.ChaosPreset;
import app.presets.DrabeViaPreset;
import app.presets.PulsatorPreset;
import app.sync.BlockingResult;
import app.sync.CyclicCounter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * SMP over BLE: connects on the first request, writes each packet to the SMP characteristic
 * (ServiceUuids' service and control UUIDs) and matches the notified responses to their requests
 * by sequence number. Callbacks run on the main thread.
 */
public class BleTransport extends BleManager implements Backend {
  private final BluetoothDevice device;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final CyclicCounter sequence = new CyclicCounter(255);
  private final Map<Integer, Pending> pending = new HashMap<>();
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private BluetoothGattCharacteristic smp;
  private boolean logging;

  private static final class Pending {
    final Class<? extends Response> type;
    final Callback callback;
    Runnable timeout;

    Pending(Class<? extends Response> type, Callback callback) {
      this.type = type;
      this.callback = callback;
    }
  }

  public BleTransport(@NonNull Context context, @NonNull BluetoothDevice device) {
    super(context);
    this.device = device;
  }

  public void setLoggingEnabled(boolean enabled) {
    logging = enabled;
  }

  @Override
  public int getMinLogPriority() {
    return logging ? Log.VERBOSE : Log.WARN;
  }

  @Override
  public void log(int priority, @NonNull String message) {
    Log.println(priority, "BleTransport", message);
  }

  @Override
  public int getMtu() {
    return super.getMtu();
  }

  @Override
  protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
    BluetoothGattService service = gatt.getService(ServiceUuids.serviceUuid);
    smp = service == null ? null : service.getCharacteristic(ServiceUuids.controlUuid);
    return smp != null && (smp.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        && (smp.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
  }

  @Override
  protected void initialize() {
    requestMtu(515).enqueue();
    setNotificationCallback(smp).with((d, data) -> onNotification(data));
    enableNotifications(smp).enqueue();
  }

  @Override
  protected void onDeviceReady() {
    for (Listener listener : listeners) {
      listener.onConnected();
    }
  }

  @Override
  protected void onServicesInvalidated() {
    smp = null;
    received.reset();
    for (Integer seq : pendingSequences()) {
      fail(seq, new DrabeViaPreset());
    }
    for (Listener listener : listeners) {
      listener.onDisconnected();
    }
  }

  @NonNull
  @Override
  public ConnectionType getConnectionType() {
    return ConnectionType.BLE;
  }

  /** Sends and waits for the response; must not be called on the main thread. */
  @Override
  public Response send(@NonNull byte[] bytes, long timeout, @NonNull Class<? extends Response> responseClass) {
    BlockingResult result = new BlockingResult(false);
    sendAsync(bytes, timeout, responseClass, new Callback() {
      @Override
      public void onSuccess(@NonNull Response response) {
        result.setValue(response);
      }

      @Override
      public void onError(@NonNull ControlException error) {
        result.setException(error);
      }
    });
    return (Response) result.await();
  }

  @Override
  public void sendAsync(@NonNull byte[] packet, long timeout, @NonNull Class<? extends Response> responseClass, @NonNull Callback callback) {
    Pending request = new Pending(responseClass, callback);
    final int seq;
    synchronized (pending) {
      seq = sequence.next();
      packet[6] = (byte) seq;
      pending.put(seq, request);
    }
    request.timeout = () -> fail(seq, new ControlException("Transaction timed out"));
    handler.postDelayed(request.timeout, timeout);
    if (isReady()) {
      write(seq, packet);
    } else {
      connect(device).retry(3, 100).useAutoConnect(false)
          .done(d -> write(seq, packet))
          .fail((d, status) -> fail(seq, status == FailCallback.REASON_BLUETOOTH_DISABLED ? new ChaosPreset()
              : status == FailCallback.REASON_DEVICE_NOT_SUPPORTED ? new PulsatorPreset() : new DrabeViaPreset()))
          .enqueue();
    }
  }

  @Override
  public void addListener(@NonNull Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(@NonNull Listener listener) {
    listeners.remove(listener);
  }

  /** Drops the link; a later request connects again. */
  public void release() {
    disconnect().enqueue();
  }

  private void write(int seq, byte[] packet) {
    writeCharacteristic(smp, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).split()
        .fail((d, status) -> fail(seq, new ControlException("Write failed with status " + status)))
        .enqueue();
  }

  /** Responses may come in several notifications; the header's length tells where one ends. */
  private void onNotification(Data data) {
    byte[] value = data.getValue();
    if (value == null) {
      return;
    }
    received.write(value, 0, value.length);
    byte[] bytes = received.toByteArray();
    while (bytes.length >= 8 && bytes.length >= 8 + PacketHeader.payloadLength(bytes)) {
      int length = 8 + PacketHeader.payloadLength(bytes);
      Pending request = take(bytes[6] & 0xFF);
      if (request != null) {
        try {
          request.callback.onSuccess(Cbor.toObject(bytes, 8, length - 8, request.type));
        } catch (IOException e) {
          request.callback.onError(new ControlException("Invalid response", e));
        }
      }
      received.reset();
      received.write(bytes, length, bytes.length - length);
      bytes = received.toByteArray();
    }
  }

  private Integer[] pendingSequences() {
    synchronized (pending) {
      return pending.keySet().toArray(new Integer[0]);
    }
  }

  private Pending take(int seq) {
    Pending request;
    synchronized (pending) {
      request = pending.remove(seq);
    }
    if (request != null) {
      handler.removeCallbacks(request.timeout);
    }
    return request;
  }

  private void fail(int seq, ControlException error) {
    Pending request = take(seq);
    if (request != null) {
      request.callback.onError(error);
    }
  }
}
