/*
 * Drives both pulsator devices in step with DeviceScheduler by passing level events to a
 * TempoHandler that can be swapped out. updateSyncHandler picks the handler from each device's
 * connection, flex and pulse-flag state. setLevel first lets the handler react when the sync key
 * has changed, then forwards levels 0, 41 and 50 as start, middle and end events; getValues
 * supplies the waits for those same three levels. syncKey and syncHandler are static state shared
 * by these calls. reset clears the handler, so setLevel only runs the key check until
 * updateSyncHandler assigns a new one.
 */
package app.cyvivex;

import app.light.PulsatorOneDevice;
import app.light.PulsatorStimulus;
import app.light.PulsatorTwoDevice;
import app.tempo.TempoFallbackActions;
import app.tempo.TempoHandler;
import app.tempo.TempoLedActions;
import app.tempo.TempoPulseActions;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class SyncModeController extends SyncControl
{
  public static final SyncModeController INSTANCE;
  /**
   * Null until updateSyncHandler assigns it, and again after reset. While it is null, setLevel
   * calls nothing.
   */
  private static TempoHandler syncHandler;
  /**
   * Holds either the last key that was accepted or a mode marker "1", "2" or "3". A marker never
   * equals a built key, so after reset or setMode the next setLevel always sees a change.
   */
  private static String syncKey;

  private SyncModeController()
  {
  }

  /**
   * The key describes the level, connections and, in sync, the current step. It is empty whenever the
   * left pulsator is inactive.
   */
  private final String buildSyncKey()
  {
    if( !PulsatorOneDevice.INSTANCE.isActive() )
    {
      return "";
    }
    PulsatorOneDevice left = PulsatorOneDevice.INSTANCE;
    String prefix = "L" + left.describeConnection() + "_R" + PulsatorTwoDevice.INSTANCE.describeConnection();
    // The speed level the waits are computed from (scheduler's when linked, own otherwise)
    int level = left.getCurrentIntensity();

    return this.isInSync() ? "InSync_" + level + "_" + prefix + "_" + DeviceScheduler.INSTANCE.getCurrentStep() : "OutSync_" + level + "_" + prefix;
  }

  /**
   * A disconnected side counts as ready, so this fails only for a connected side whose pulse flag
   * is not set.
   */
  private final boolean isSideReady( PulsatorStimulus pulsator )
  {
    if( pulsator.isConnected() )
    {
      if( !pulsator.isConnected() )
      {
        return false;
      }
      if( !pulsator.getHasPulseFlag() )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * As in isSideReady, a disconnected side passes, so this fails only for a connected side that is
   * not flex.
   */
  private final boolean isSideSynced( PulsatorStimulus pulsator )
  {
    if( pulsator.isConnected() )
    {
      if( !pulsator.isConnected() )
      {
        return false;
      }
      if( !pulsator.isPulsatorFlex() )
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public int getLevel()
  {
    return PulsatorOneDevice.INSTANCE.getState();
  }

  @Override
  public Map<Integer, Long> getValues()
  {
    int level = PulsatorOneDevice.INSTANCE.getCurrentIntensity();

    DeviceScheduler scheduler = DeviceScheduler.INSTANCE;
    // Level 50 gets the base wait reduced by 150, so a base of 1000 gives 850. computeBaseWait
    // receives isInSync itself, while computeWait receives its negation.
    long baseSchedule = scheduler.computeBaseWait( level, 0, this.isInSync() ) - 150;

    return MapsKt.mapOf(
      TuplesKt.to( 0, scheduler.computeWait( level, 0, !this.isInSync() ) ),
      TuplesKt.to( 41, scheduler.computeWait( level, 41, !this.isInSync() ) ),
      TuplesKt.to( 50, baseSchedule ) );
  }

  @Override
  public boolean isInSync()
  {
    return PulsatorOneDevice.INSTANCE.isIdle() && PulsatorTwoDevice.INSTANCE.isIdle();
  }

  @Override
  public void reset()
  {
    PulsatorOneDevice.INSTANCE.stopOutput();
    PulsatorTwoDevice.INSTANCE.stopOutput();
    syncKey = "2";
    syncHandler = null;
  }

  @Override
  public void setLevel( int level )
  {
    String currentKey = this.buildSyncKey();
    // When the keys are equal the handler is not called. The handler sees the previous key, and
    // the key is rebuilt only if handle returns true, so a false result makes the next setLevel
    // try again.
    if( !syncKey.equals( currentKey ) && syncHandler != null && syncHandler.handle( level, syncKey ) )
    {
      syncKey = this.buildSyncKey();
    }

    // Any level other than 0, 41 or 50 gets only the key check above.
    if( level != 0 )
    {
      if( level != 41 )
      {
        if( level == 50 )
        {
          TempoHandler handler = syncHandler;
          if( handler != null )
          {
            handler.onLevelEnd();
          }
        }
      }
      else
      {
        TempoHandler handler = syncHandler;
        if( handler != null )
        {
          handler.onLevelMiddle();
        }
      }
    }
    else
    {
      TempoHandler handler = syncHandler;
      if( handler != null )
      {
        handler.onLevelStart();
      }
    }
  }

  /**
   * With neither device connected, the current handler is kept. Otherwise the checks run in order:
   * both sides synced selects LED actions; both sides ready selects pulse actions; readiness on
   * one side only clears the pulse flag on both. If either side is still ready after that, the
   * handler is kept; if not, fallback actions are chosen.
   */
  public final void updateSyncHandler()
  {
    PulsatorOneDevice left = PulsatorOneDevice.INSTANCE;
    PulsatorTwoDevice right = PulsatorTwoDevice.INSTANCE;

    if( !left.isConnected() && !right.isConnected() )
    {
      return;
    }

    if( this.isSideSynced( left ) && this.isSideSynced( right ) )
    {
      syncHandler = new TempoLedActions();
      return;
    }

    // Both sides connected but only one of them synced: leave the handler unchanged
    if( left.isConnected() && right.isConnected() && this.isSideSynced( left ) != this.isSideSynced( right ) )
    {
      return;
    }

    if( this.isSideReady( left ) && this.isSideReady( right ) )
    {
      syncHandler = new TempoPulseActions();
      return;
    }

    if( !this.isSideReady( left ) && this.isSideReady( right ) || this.isSideReady( left ) && !this.isSideReady( right ) )
    {
      left.setPulseFlag( false );
      right.setPulseFlag( false );
    }

    if( this.isSideReady( left ) )
    {
      return;
    }
    if( this.isSideReady( right ) )
    {
      return;
    }

    syncHandler = new TempoFallbackActions();
  }

  /**
   * Does nothing unless the scheduler is running. The current handler is reset before the key
   * changes. A mode outside 1 to 3 still resets the handler but keeps the key.
   */
  public final void setMode( int mode )
  {
    if( !DeviceScheduler.INSTANCE.isRunning() )
    {
      return;
    }

    TempoHandler currentHandler = syncHandler;
    if( currentHandler != null )
    {
      currentHandler.reset();
    }

    if( mode != 1 )
    {
      if( mode != 2 )
      {
        if( mode != 3 )
        {
          return;
        }
        syncKey = "3";
      }
      else
      {
        syncKey = "2";
      }
    }
    else
    {
      syncKey = "1";
    }
  }

  static
  {
    INSTANCE = new SyncModeController();
    // Starts at "2", the same value reset assigns.
    syncKey = "2";
  }
}
