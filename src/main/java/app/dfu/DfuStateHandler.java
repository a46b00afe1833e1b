package app.dfu;

import app.firmware.Firmware;
import app.statemachine.StateHolder;
import app.statemachine.StateMachine;
import app.steps.StartStep;
import app.control.ControlException;

/**
 * Forwards state machine callbacks to one listener, casting each holder's value to
 * DfuManager.State.
 */
public class DfuStateHandler extends StateMachine
{
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger( DfuStateHandler.class );
  private final StateListener listener;

  DfuStateHandler( StateListener listener )
  {
    this.listener = listener;
  }

  @Override
  public void onStateEntered( StateHolder state )
  {
    listener.onStateEntered( ( DfuManager.State )state.getValue() );
  }

  @Override
  public void onFinished( StateHolder state )
  {
    listener.onFinished();
  }

  @Override
  public void onStateMessage( StateHolder state, ControlException message )
  {
    listener.onStateMessage( ( DfuManager.State )state.getValue(), message );
  }

  @Override
  public void onData( StateHolder state, int mode, int total, long value )
  {
    listener.onData( mode, total, value );
  }

  @Override
  public void onStateChanged( StateHolder previous, StateHolder current )
  {
    // The first state has no predecessor, so entering it is not reported as a move.
    if( previous == null )
      return;

    DfuManager.State oldPreset = ( DfuManager.State )previous.getValue();
    DfuManager.State newPreset = ( DfuManager.State )current.getValue();

    if( oldPreset == null || newPreset == null )
      return;

    // Re-entering the same state is not a move either.
    if( newPreset == oldPreset )
      return;

    log.trace( "Moving from state {} to state {}", oldPreset.name(), newPreset.name() );
    listener.onStateMoved( oldPreset, newPreset );
  }

  void startDfu( DfuManager.Settings debug, DfuManager.Mode mode, Firmware value, boolean baseValue )
  {
    log.trace( "Starting DFU, mode: {}", mode.name() );
    // A DFU run always begins with a StartStep carrying the mode, firmware and flag.
    super.start( debug, new StartStep( mode, value, baseValue ) );
  }
}
