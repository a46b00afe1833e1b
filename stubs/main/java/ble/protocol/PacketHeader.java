// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package ble.protocol;

/**
 * The 8-byte SMP header: version and op, flags, payload length (big-endian), group
 * (big-endian), sequence number, command id.
 */
final class PacketHeader {
  static byte[] build(int version, int op, int flags, int len, int group, int sequence, int command) {
    return new byte[] {
        (byte) ((version & 0x03) << 3 | op & 0x07), (byte) flags,
        (byte) (len >> 8), (byte) len, (byte) (group >> 8), (byte) group,
        (byte) sequence, (byte) command
    };
  }

  /** Payload length of the packet whose header starts at 0. */
  static int payloadLength(byte[] packet) {
    return (packet[2] & 0xFF) << 8 | packet[3] & 0xFF;
  }

  private PacketHeader() {
  }
}
