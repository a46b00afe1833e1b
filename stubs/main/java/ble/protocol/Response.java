// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package ble.protocol;

/** A decoded SMP response; rc is absent (0) on success. */
public class Response {
  /**
   * SMP v2 devices report errors in an err map instead, which this class does not read; only a
   * nonzero rc counts as failure.
   */
  public int rc;

  public boolean isSuccess() {
    return rc == 0;
  }
}
