// Stand-in for a device's firmware-update (SMP) service: not a real device; a plain replacement
// that plugs into a StandInDevice, keeps the image slots in memory and answers list, upload,
// test/confirm, reset and erase the way the device's bootloader does.
package app.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import app.ids.ServiceUuids;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import no.nordicsemi.android.ble.error.GattError;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmpService {
  private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

  /** Image slots as listed (slot 0 runs): slot, version, hash, bootable, pending, confirmed, active, permanent. */
  public final List<Map<String, Object>> slots = new ArrayList<>();
  /** Length of each upload chunk taken, in order. */
  public final List<Integer> chunks = new ArrayList<>();
  private final StandInDevice host;
  private final BluetoothGattCharacteristic smp;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
  private ByteArrayOutputStream upload = new ByteArrayOutputStream();
  private int uploadLength;

  /** Adds the service to the device (before it connects), which runs the given version, confirmed. */
  public SmpService(StandInDevice host, String version) {
    this.host = host;
    BluetoothGattService service = new BluetoothGattService(ServiceUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    smp = StandInDevice.characteristic(ServiceUuids.controlUuid, StandInDevice.WRITE | StandInDevice.NOTIFY);
    service.addCharacteristic(smp);
    host.services.add(service);
    host.onWrite = (gatt, ch) -> {
      byte[] value = ch.getValue().clone();
      if (ch == smp) main.post(() -> receive(gatt, value));
    };
    // The running slot's hash is the SHA-256 of the version text, not of an image as on a device,
    // so no uploaded file matches it.
    slots.add(slot(0, version, sha256(version.getBytes()), true));
  }

  public static Map<String, Object> slot(int slot, String version, byte[] hash, boolean running) {
    Map<String, Object> s = new HashMap<>();
    s.put("slot", slot);
    s.put("version", version);
    s.put("hash", hash);
    s.put("bootable", true);
    s.put("pending", false);
    s.put("permanent", false);
    s.put("active", running);
    s.put("confirmed", running);
    return s;
  }

  /** Requests may span several writes; each complete one is answered by a notification. */
  private void receive(BluetoothGatt gatt, byte[] value) {
    incoming.write(value, 0, value.length);
    byte[] bytes = incoming.toByteArray();
    while (bytes.length >= 8 && bytes.length >= 8 + ((bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF)) {
      int length = 8 + ((bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF);
      byte[] packet = Arrays.copyOf(bytes, length);
      byte[] answer = answer(packet);
      shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, smp, answer);
      if (packet[5] == 0 && packet[7] == 5) main.post(this::reboot); // OS group: reset, after answering
      bytes = Arrays.copyOfRange(bytes, length, bytes.length);
    }
    incoming.reset();
    incoming.write(bytes, 0, bytes.length);
  }

  private byte[] answer(byte[] packet) {
    int op = packet[0] & 0x07;
    int group = (packet[4] & 0xFF) << 8 | packet[5] & 0xFF;
    Map<String, Object> response = new HashMap<>();
    try {
      Map<?, ?> request = CBOR.readValue(packet, 8, packet.length - 8, Map.class);
      if (group == 1 && packet[7] == 0) {
        if (op == 2) setState((byte[]) request.get("hash"), Boolean.TRUE.equals(request.get("confirm")), response);
        response.put("images", slots);
      } else if (group == 1 && packet[7] == 1) {
        upload(request, response);
      } else if (group == 1 && packet[7] == 5) {
        if (slots.size() > 1 && (Boolean) slots.get(1).get("pending")) response.put("rc", 6);
        else if (slots.size() > 1) slots.remove(1);
      } else if (group != 0 || packet[7] != 5) {
        response.put("rc", 8); // not supported
      }
      byte[] payload = CBOR.writeValueAsBytes(response);
      byte[] out = Arrays.copyOf(packet, 8 + payload.length);
      out[0] = (byte) (op + 1); // read/write -> read/write response
      out[2] = (byte) (payload.length >> 8);
      out[3] = (byte) payload.length;
      System.arraycopy(payload, 0, out, 8, payload.length);
      return out;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Test (confirm false) or confirm an image by hash: the running one is confirmed, the other pends. */
  private void setState(byte[] hash, boolean confirm, Map<String, Object> response) {
    // A request without hash matches no slot here and gets rc 3, whereas SMP lets a confirm
    // without hash confirm the running image.
    for (Map<String, Object> s : slots) {
      if (!Arrays.equals((byte[]) s.get("hash"), hash)) continue;
      if ((Boolean) s.get("active")) {
        s.put("confirmed", true);
      } else {
        s.put("pending", true);
        s.put("permanent", confirm);
      }
      return;
    }
    response.put("rc", 3); // no such image
  }

  /** Chunks are taken in order; the answer says which offset comes next. A full image fills slot 1. */
  private void upload(Map<?, ?> request, Map<String, Object> response) {
    int offset = (Integer) request.get("off");
    byte[] data = (byte[]) request.get("data");
    if (offset == 0) {
      upload = new ByteArrayOutputStream();
      uploadLength = (Integer) request.get("len");
    }
    if (offset == upload.size()) {
      upload.write(data, 0, data.length);
      chunks.add(data.length);
    }
    response.put("off", upload.size());
    if (upload.size() == uploadLength) {
      byte[] image = upload.toByteArray();
      if (slots.size() > 1) slots.remove(1);
      slots.add(slot(1, version(image), sha256(image), false));
    }
  }

  /**
   * The device restarts: a pending image in slot 1 is swapped in and runs (confirmed if it was
   * confirmed before, else on test), its version goes into the status packet, and the link drops.
   */
  private void reboot() {
    if (slots.size() > 1 && (Boolean) slots.get(1).get("pending")) {
      Map<String, Object> old = slots.get(0);
      Map<String, Object> tested = slots.get(1);
      tested.putAll(Map.of("slot", 0, "active", true, "confirmed", tested.get("permanent"), "pending", false));
      old.putAll(Map.of("slot", 1, "active", false, "confirmed", false));
      slots.set(0, tested);
      slots.set(1, old);
      byte[] status = host.statusValue.clone();
      String[] version = ((String) tested.get("version")).split("\\.");
      for (int i = 0; i < 3; i++) status[4 + i] = (byte) Integer.parseInt(version[i]);
      host.statusValue = status;
    }
    host.dropLink(GattError.GATT_CONN_TERMINATE_PEER_USER);
  }

  /** major.minor.revision (and .build when not 0) from the image header. */
  private static String version(byte[] image) {
    ByteBuffer header = ByteBuffer.wrap(image, 20, 8).order(ByteOrder.LITTLE_ENDIAN);
    String version = (header.get() & 0xFF) + "." + (header.get() & 0xFF) + "." + (header.getShort() & 0xFFFF);
    int build = header.getInt();
    return build == 0 ? version : version + "." + build;
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
