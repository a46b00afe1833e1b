/*
 * Callbacks for a firmware update client: progress counts, start, failure or cancel with the state
 * reached, completion, and state transitions.
 */
package app.dfu;

import app.control.ControlException;

public interface StateListener
{
  void onData( int current, int total, long timestamp );

  void onStarted( DfuController controller );

  void onFailed( DfuManager.State state, ControlException message );

  void onCanceled( DfuManager.State state );

  void onFinished();

  void onStateMoved( DfuManager.State previous, DfuManager.State current );
}
