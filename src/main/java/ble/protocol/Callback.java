package ble.protocol;

import androidx.annotation.NonNull;

/**
 * sendRequestAsync also reports encoding failures here, before anything reaches the backend.
 */
public interface Callback {
  /**
   * Performs actions if this operation was successful.
   *
   * @param response The response.
   */
  void onSuccess(@NonNull p0.b_2 response);

  /**
   * Handles an error which occurred.
   *
   * @param error The error.
   */
  void onError(@NonNull l0.c_2 error);
}
