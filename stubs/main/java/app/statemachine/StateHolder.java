// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package app.statemachine;

import app.control.ControlException;

/** One step of a StateMachine run; getValue is the state it stands for. */
public abstract class StateHolder {
  public abstract Object getValue();

  /** Does the step's work on the machine's thread; may enqueue the steps that follow. */
  protected abstract void run(StateMachine machine, Object settings) throws ControlException;
}
