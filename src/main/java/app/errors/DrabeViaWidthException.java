/*
 * Concrete FeatureException with a fixed message and no other state.
 */
package app.errors;

public final class DrabeViaWidthException extends FeatureException {
   public DrabeViaWidthException() {
      super("Light Tube width increase");
   }
}
