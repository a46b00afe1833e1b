package app.dfu;

import app.control.ControlException;

public interface StateListener
{
  void onData( int mode, int total, long value );

  void onEvent( DfuController device );

  void onStateMessage( DfuManager.State state, ControlException message );

  void onStateEntered( DfuManager.State preset );

  void onFinished();

  /**
   * DfuStateHandler calls this only for a real change between two non-null states.
   */
  void onStateMoved( DfuManager.State preset, DfuManager.State count );
}
