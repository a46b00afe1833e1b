/*
 * One-shot handoff between threads: await blocks until another thread supplies either a value or a
 * ControlException, then returns the value or throws the exception.
 */
package app.sync;

import kotlin.jvm.internal.Intrinsics;

import android.os.ConditionVariable;

import app.control.ControlException;

public final class BlockingResult {
   private ControlException exception;
   private final ConditionVariable condition;
   private Object value;

   /**
    * With true the condition starts open, so await returns at once and throws
    * IllegalStateException unless a value or exception was already set.
    */
   public BlockingResult(boolean initialState) {
      this.condition = new ConditionVariable(initialState);
   }

   public final Object await() {
      // The condition is never closed again, so after the first setValue or setException every
      // later await returns at once with the same outcome.
      this.condition.block();
      ControlException error = this.exception;
      Object result = this.value;
      // An exception takes precedence over a value when both were set.
      if (error != null) {
         // rethrow never returns, so the original exception object reaches the caller; the outer
         // throw only satisfies the compiler.
         throw BlockingResult.<RuntimeException>rethrow(error);
      } else if (result != null) {
         return result;
      } else {
         // A null value, as after setValue(null), is rejected once the wait ends.
         throw new IllegalStateException("Condition result must not be null.");
      }
   }

   public final void setValue(Object result) {
      this.value = result;
      this.condition.open();
   }

   public final void setException(ControlException exception) {
      Intrinsics.checkNotNullParameter(exception, "exception");
      this.exception = exception;
      this.condition.open();
   }

   // Throws a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
