/*
 * Concrete FeatureException with a fixed message and no other state.
 */
package app.errors;

public final class PulsatorLightException extends FeatureException {
   public PulsatorLightException() {
      super("Pulsators use light");
   }
}
