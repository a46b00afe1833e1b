/*
 * Counter that hands out 0, 1, and so on up to limit, then wraps back to 0.
 */
package app.sync;

public final class CyclicCounter {
   private final int limit;
   private int current;

   public CyclicCounter(int limit) {
      this.limit = limit;
   }

   private final int advance(int index) {
      // Example: with limit 2, next returns 0, 1, 2, 0, 1, so limit + 1 distinct values repeat;
      // with limit 0 it always returns 0.
      return (index == this.limit) ? 0 : index + 1;
   }

   public final int next() {
      int value = this.current;
      this.current = this.advance(value);
      return value;
   }
}
