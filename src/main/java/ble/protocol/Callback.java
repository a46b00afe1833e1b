package ble.protocol;

import androidx.annotation.NonNull;

import app.control.ControlException;

/**
 * sendRequestAsync also reports encoding failures here, before anything reaches the backend.
 */
public interface Callback {
  /**
   * Performs actions if this operation was successful.
   *
   * @param response The response.
   */
  void onSuccess(@NonNull Response response);

  /**
   * Handles an error which occurred.
   *
   * @param error The error.
   */
  void onError(@NonNull ControlException error);
}
