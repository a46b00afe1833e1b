// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package app.control;

/**
 * Failure of a firmware-update request or step (the presets are its disconnected, Bluetooth
 * disabled and not supported cases).
 */
public class ControlException extends Exception {
  public ControlException() {
  }

  public ControlException(String message) {
    super(message);
  }

  public ControlException(String message, Throwable cause) {
    super(message, cause);
  }
}
