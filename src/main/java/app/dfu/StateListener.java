package app.dfu;

import app.transport.BluetoothController;

public interface StateListener
{
  void onData( int mode, int total, long value );

  void onEvent( DfuController device );

  void onStateMessage( DfuManager.State state, BluetoothController message );

  void onStateEntered( DfuManager.State preset );

  void onFinished();

  /**
   * DfuStateHandler calls this only for a real change between two non-null states.
   */
  void onStateMoved( DfuManager.State preset, DfuManager.State count );
}
