// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package ble.protocol;

/** Response of the image erase and upload commands; off is the next offset the device expects. */
public class ImageResponse extends Response {
  public int off;
}
