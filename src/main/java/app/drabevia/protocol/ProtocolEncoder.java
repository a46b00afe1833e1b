/*
 * Contract for turning a duration and a tube's state into one command's bytes.
 */
package app.drabevia.protocol;

import app.light.DrabeVia;

public interface ProtocolEncoder {

    byte[] encode(int duration, DrabeVia drabeVia);

}
