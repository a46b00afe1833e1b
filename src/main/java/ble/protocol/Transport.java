/*
 * Base for transports that encode requests and hand them to a Backend. encode removes any "_h"
 * entry, turns the rest of the map into CBOR and builds a header sized to that payload. For CoAP
 * connection types the header then goes into the map under "_h"; for plain BLE it is placed before
 * the payload. Synchronous sends return the backend's response. Asynchronous sends report encoding
 * failures through the callback's onError. Each instance keeps one group id for all its requests.
 */
package ble.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.control.ControlException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Transport {
  private final static Logger LOG = LoggerFactory.getLogger(Transport.class);

  private final int groupId;

  /**
   * Starts at the upper bound that setMtu accepts.
   */
  protected int mtu = 65543;

  private final Backend backend;

  protected Transport(int groupId, @NonNull Backend backend) {
    this.groupId = groupId;
    this.backend = backend;
  }

  public synchronized int getMtu() {
    return this.mtu;
  }

  @NonNull
  public ConnectionType getConnectionType() {
    return this.backend.getConnectionType();
  }

  /**
   * Sets the MTU.
   *
   * @param mtu The MTU, must be between 20 and 65543.
   */
  public synchronized boolean setMtu(int mtu) {
    // Both bounds are inclusive. A rejected value is logged and leaves the MTU unchanged.
    if(mtu < 20) {
      LOG.error("MTU is too small! Must be >= 20.");
      return false;
    }

    if(mtu > 65543) {
      LOG.error("MTU is too large! Must be <= 65543.");
      return false;
    }

    this.mtu = mtu;
    return true;
  }

  @NonNull
  public static byte[] encode(
      final @NonNull ConnectionType protocol,
      final int op,
      final int flags,
      final int groupId,
      final int sequenceNum,
      final int commandId,
      @Nullable Map<String, Object> message
  ) throws ControlException {
    try {
      if(message == null) {
        // A null message becomes an empty map, so the header reports a payload of an empty CBOR
        // map.
        message = new HashMap<>();
      }

      // Works on a copy, so removing "_h" leaves the caller's map alone, and the header length
      // counts only the payload without "_h".
      final Map<String, Object> payload = (new HashMap<>(message));
      payload.remove("_h");

      final byte[] cbor = Cbor.toBytes(payload);

      // The header is built with version 1 and the CBOR payload length.
      final byte[] header = PacketHeader.build(
          1, op, flags, cbor.length, groupId, sequenceNum, commandId
      );

      // CoAP: the header goes into the CBOR map under "_h"
      if(protocol.isCoap()) {
        // An "_h" entry already in the map is kept, and the new header is not used. put writes
        // into the map that was passed in, so if the same map is encoded again, the stored header
        // is sent again.
        final Object outHeader = message.get("_h");
        if(outHeader == null) {
          message.put("_h", header);
        }

        // The whole map, including "_h", is encoded again as the packet.
        return Cbor.toBytes(message);
      } else { // BLE
        // Header followed by the CBOR payload.
        final byte[] packet = new byte[header.length + cbor.length];

        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(cbor, 0, packet, header.length, cbor.length);
        return packet;
      }
    } catch(final IOException e) {
      // Serialization failures reach callers as ControlException, never as IOException.
      throw new ControlException("An error occurred serializing CBOR payload", e);
    }
  }

  /**
   * Sends a packet.
   */
  public Response sendRequest(
      final int op,
      final int flags,
      final int sequenceNum,
      final int commandId,
      @Nullable final Map<String, Object> message,
      final long timeout,
      @NonNull final Class<? extends Response> responseClass
  ) throws ControlException {
    // Encoding runs on the calling thread, and its ControlException reaches the caller.
    return this.receiveResponse(Transport.encode(this.getConnectionType(), op, flags, this.groupId, sequenceNum, commandId, message), timeout, responseClass);
  }

  public Response sendRequestDefaults(
      final int op,
      final int commandId,
      @Nullable final Map<String, Object> message,
      final long timeout,
      @NonNull final Class<? extends Response> responseClass
  ) throws ControlException {
    // Flags and sequence number default to 0.
    return this.sendRequest(op, 0, 0, commandId, message, timeout, responseClass);
  }

  /**
   * Hands the encoded packet to the backend and returns its response.
   *
   * @param responseClass The response class or expected receive type.
   */
  @NonNull
  public Response receiveResponse(
      @NonNull final byte[] bytes,
      long timeout,
      @NonNull Class<? extends Response> responseClass
  ) {
    return this.backend.send(bytes, timeout, responseClass);
  }

  public void sendRequestAsync(
      final int op,
      final int flags,
      final int sequenceNum,
      final int commandId,
      @Nullable Map<String, Object> message,
      final long timeout,
      @NonNull final Class<? extends Response> responseClass,
      @NonNull final Callback callback) {

    try {
      // Only encoding errors are caught here. Send failures are left to the backend and the
      // callback.
      this.sendRawAsync(
          Transport.encode(this.getConnectionType(), op, flags, this.groupId, sequenceNum, commandId, message),
          timeout,
          responseClass,
          callback
      );
    } catch(ControlException e) {
      callback.onError(e);
    }
  }

  public void sendRequestAsyncDefaults(
      final int op,
      final int commandId,
      @Nullable final Map<String, Object> message,
      final long timeout,
      @NonNull final Class<? extends Response> responseClass,
      @NonNull final Callback callback
  ) {
    // Uses the same defaults as the synchronous variant: flags and sequence number 0.
    this.sendRequestAsync(op, 0, 0, commandId, message, timeout, responseClass, callback);
  }

  public void sendRawAsync(
      @NonNull byte[] packet,
      final long timeout,
      @NonNull final Class<? extends Response> responseClass,
      @NonNull final Callback callback) {
    this.backend.sendAsync(packet, timeout, responseClass, callback);
  }
}
