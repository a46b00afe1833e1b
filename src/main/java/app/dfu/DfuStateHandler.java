/*
 * Adapts state machine callbacks for a firmware update to a StateListener, casting each
 * StateHolder value to DfuManager.State. startDfu starts the machine with the given settings and a
 * StartStep built from the mode, firmware and erase flag. Progress, finish, failure and cancel
 * callbacks are passed on one-to-one.
 */
package app.dfu;

import app.firmware.Firmware;
import app.statemachine.StateHolder;
import app.statemachine.StateMachine;
import app.steps.StartStep;
import app.control.ControlException;

public class DfuStateHandler extends StateMachine
{
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger( DfuStateHandler.class );
  private final StateListener listener;

  DfuStateHandler( StateListener listener )
  {
    this.listener = listener;
  }

  @Override
  public void onCanceled( StateHolder state )
  {
    listener.onCanceled( ( DfuManager.State )state.getValue() );
  }

  @Override
  public void onFinished( StateHolder state )
  {
    listener.onFinished();
  }

  @Override
  public void onFailed( StateHolder state, ControlException message )
  {
    listener.onFailed( ( DfuManager.State )state.getValue(), message );
  }

  @Override
  public void onData( StateHolder state, int current, int total, long timestamp )
  {
    listener.onData( current, total, timestamp );
  }

  /**
   * A move is reported only when both states are present and different. The first change, with a
   * null previous holder, and changes to the same state are not reported.
   */
  @Override
  public void onStateChanged( StateHolder previous, StateHolder current )
  {
    if( previous == null )
      return;

    DfuManager.State oldState = ( DfuManager.State )previous.getValue();
    DfuManager.State newState = ( DfuManager.State )current.getValue();

    if( oldState == null || newState == null )
      return;

    if( newState == oldState )
      return;

    log.trace( "Moving from state {} to state {}", oldState.name(), newState.name() );
    listener.onStateMoved( oldState, newState );
  }

  void startDfu( DfuManager.Settings settings, DfuManager.Mode mode, Firmware firmware, boolean eraseSettings )
  {
    log.trace( "Starting DFU, mode: {}", mode.name() );
    super.start( settings, new StartStep( mode, firmware, eraseSettings ) );
  }
}
