// Stand-in for the unserved firmware-update library: not the real library; a small working
// replacement written from this project's callers.
package app.steps;

import app.dfu.DfuManager;
import app.firmware.Firmware;
import app.statemachine.StateHolder;
import app.statemachine.StateMachine;

/** First step of an update (state NONE): it queues the validation, which plans the rest. */
public class StartStep extends StateHolder {
  private final Firmware firmware;
  private final boolean eraseSettings;

  /** TEST_AND_CONFIRM, the only mode, is the plan DfuStep makes. */
  public StartStep(DfuManager.Mode mode, Firmware firmware, boolean eraseSettings) {
    this.firmware = firmware;
    this.eraseSettings = eraseSettings;
  }

  @Override
  public Object getValue() {
    return DfuManager.State.NONE;
  }

  @Override
  protected void run(StateMachine machine, Object settings) {
    machine.enqueue(new DfuStep(DfuManager.State.VALIDATE, firmware, eraseSettings));
  }
}
