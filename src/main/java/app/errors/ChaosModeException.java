/*
 * Concrete FeatureException with a fixed message and no other state.
 */
package app.errors;

public final class ChaosModeException extends FeatureException {
   public ChaosModeException() {
      super("Chaos mode");
   }
}
