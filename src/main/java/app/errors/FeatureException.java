/*
 * Abstract base of the feature exceptions: a checked Exception whose message must not be null.
 */
package app.errors;

import kotlin.jvm.internal.Intrinsics;

public abstract class FeatureException extends Exception {
   public FeatureException(String message) {
      super(message);
      Intrinsics.checkNotNullParameter(message, "message");
   }
}
