// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package ble.protocol;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;

/** CBOR payloads of the SMP packets. */
final class Cbor {
  private static final ObjectMapper MAPPER = new ObjectMapper(new CBORFactory())
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  static byte[] toBytes(Object value) throws IOException {
    return MAPPER.writeValueAsBytes(value);
  }

  static <T> T toObject(byte[] data, int offset, int length, Class<T> type) throws IOException {
    return MAPPER.readValue(data, offset, length, type);
  }

  private Cbor() {
  }
}
