// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package ble.protocol;

/** Response of the image list, test and confirm commands: the device's image slots. */
public class ImageStateResponse extends Response {
  public ImageSlot[] images;

  /**
   * SMP state responses also report permanent for each slot; this class has no field for it, so it
   * is dropped on reading.
   */
  public static class ImageSlot {
    public int slot;
    public String version;
    public byte[] hash;
    public boolean bootable;
    public boolean pending;
    public boolean confirmed;
    public boolean active;
  }
}
