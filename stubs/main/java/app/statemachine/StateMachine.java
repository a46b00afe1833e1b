// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package app.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.control.ControlException;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs queued steps one after another on a worker thread and reports on the main thread: each
 * step's start, progress, the first failure or the end of the queue.
 */
public abstract class StateMachine {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Queue<StateHolder> queue = new ArrayDeque<>();

  /** DfuStateHandler reports a cancel through it; this replacement runs every update to its end. */
  public abstract void onCanceled(StateHolder state);

  public abstract void onFinished(StateHolder state);

  public abstract void onFailed(StateHolder state, ControlException message);

  public abstract void onData(StateHolder state, int current, int total, long timestamp);

  public abstract void onStateChanged(StateHolder previous, StateHolder current);

  public void start(Object settings, StateHolder first) {
    queue.add(first);
    new Thread(() -> {
      StateHolder previous = null;
      StateHolder current;
      while ((current = queue.poll()) != null) {
        final StateHolder from = previous;
        final StateHolder step = current;
        main.post(() -> onStateChanged(from, step));
        try {
          step.run(this, settings);
        } catch (ControlException e) {
          queue.clear();
          main.post(() -> onFailed(step, e));
          return;
        }
        previous = step;
      }
      final StateHolder last = previous;
      main.post(() -> onFinished(last));
    }, "StateMachine").start();
  }

  public void enqueue(StateHolder step) {
    queue.add(step);
  }

  public void progress(StateHolder step, int current, int total) {
    long timestamp = SystemClock.uptimeMillis();
    main.post(() -> onData(step, current, total, timestamp));
  }
}
