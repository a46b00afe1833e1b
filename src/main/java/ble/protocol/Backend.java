package ble.protocol;

import androidx.annotation.NonNull;

/**
 * Decides how Transport.encode frames packets and does the sending. send returns the
 * response directly, and sendAsync reports through the callback.
 */
public interface Backend {
  @NonNull
  ConnectionType getConnectionType();

  /**
   * Sends the encoded packet and returns the response.
   *
   * @param timeout The timeout.
   * @param responseClass The expected response type.
   */
  Response send(
      @NonNull byte[] bytes,
      long timeout,
      @NonNull Class<? extends Response> responseClass
  );

  /**
   * Sends a packet.
   *
   * @param packet The encoded packet.
   * @param timeout The timeout.
   * @param responseClass The expected response type.
   * @param callback The response callback.
   */
  void sendAsync(
      @NonNull byte[] packet,
      long timeout,
      @NonNull Class<? extends Response> responseClass,
      @NonNull Callback callback
  );

  /**
   * Listeners get connect and disconnect events.
   */
  void addListener(@NonNull Listener listener);

  void removeListener(@NonNull Listener listener);

  interface Listener {
    void onConnected();
    void onDisconnected();
  }
}
