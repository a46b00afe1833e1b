package app.drabevia.protocol;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**  LightProtocol: base class for the BLE light protocols, with detection of the one a device speaks. */
public abstract class LightProtocol {
    /**
     * Single shared detector; its constructor is private, so this is the only instance.
     */
    public static final Detector detector = new Detector();
    
    public abstract UUID getServiceUuid();

    
    
    
    public static final class Detector {
        /**
         * Picks the protocol from the device's GATT characteristics, falling back to its name.
         * Returns null when nothing matches.
         */
        public final LightProtocol detect(String deviceName, List characteristics) {
            LightProtocol result;
            // Each pass scans the whole list before the next begins, so a match from an earlier
            // pass wins even if that characteristic comes later in the list. Elements must be
            // BluetoothGattCharacteristic, or the cast throws ClassCastException.
            for (BluetoothGattCharacteristic characteristic : (List<BluetoothGattCharacteristic>) characteristics) {
                // Only the first pass keys on these two protocols; when both are present, the one
                // matched first in list order wins.
                // Each pass pairs a tube with a pulsator protocol; the first pass's pulsator is the flex one.
                if (Intrinsics.areEqual(PulsatorFlex.uuids.getControlUuid(), characteristic.getUuid())) {
                    PulsatorFlex protocol= new PulsatorFlex();
                    return protocol;
                } else if (Intrinsics.areEqual(LedFrame.commands.getServiceUuid(), characteristic.getUuid())) {
                    LedFrame frame= new LedFrame();
                    return frame;
                }
            }

            Iterator iterator = characteristics.iterator();
            while(iterator.hasNext()) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)iterator.next();
                if (Intrinsics.areEqual(ExtendedPulsatorProtocol.uuids.getServiceUuid(), characteristic.getUuid())) {
                    result =  new ExtendedPulsatorProtocol();
                    return result;
                } else if (Intrinsics.areEqual(ChromaProtocol.uuids.getServiceUuid(), characteristic.getUuid())) {
                    result =  new ChromaProtocol();
                    return result;
                }
            }

            // The third pass runs only when neither of the first two passes matched.
            iterator = characteristics.iterator();
            while(iterator.hasNext()) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)iterator.next();
                if (Intrinsics.areEqual(PulsatorProtocol.uuids.getControlUuid(), characteristic.getUuid())) {
                    result =  new PulsatorProtocol();
                    return result;
                } else if (Intrinsics.areEqual(SparkProtocol.uuids.getControlUuid(), characteristic.getUuid())) {
                    result =  new SparkProtocol();
                    return result;
                }
            }

            // The name is used only when no characteristic matched, including on an empty list. It
            // must match exactly, case included; a null name yields null.
            if (Intrinsics.areEqual(deviceName, "EMDR Drabevia")) {
                result =  new DrabeviaProtocol();
            } else if (Intrinsics.areEqual(deviceName, "EMDR Pulsator")) {
                result =  new PulsatorLegacyProtocol();
            } else {
                result = null;
            }

            return result;
        }

        private Detector() {}
    }
}
