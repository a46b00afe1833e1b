/*
 * Switches the headphone stimulus on and off using DeviceScheduler waits for two channel levels.
 * getValues chooses the channel pair from the sound mode (41 and 0 for mode 2, otherwise 63 and
 * 21), stores it in the static fields and returns one wait per channel. setLevel compares incoming
 * levels with the stored pair, so it matches the constructor's 13 and 55 until getValues has run.
 * A level equal to the primary channel deactivates the headphone, and one equal to the secondary
 * channel activates it.
 */
package app.cyvivex;

import app.light.HeadphoneStimulus;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class SyncTimingController extends SyncControl
{
  public static final SyncTimingController INSTANCE;
  private static int primaryChannel;
  private static int secondaryChannel;

  private SyncTimingController()
  {
    primaryChannel = 13;
    secondaryChannel = 55;
  }

  @Override
  public int getLevel()
  {
    return HeadphoneStimulus.instance.getState();
  }

  @Override
  public Map<Integer, Long> getValues()
  {
    HeadphoneStimulus headphone = HeadphoneStimulus.instance;
    if( headphone.getSoundMode() == 2 )
    {
      primaryChannel = 41;
      secondaryChannel = 0;
    }
    else
    {
      primaryChannel = 63;
      secondaryChannel = 21;
    }

    int base;
    // In sync the scheduler's base value is used; otherwise the headphone's own state is used.
    if( this.isInSync() )
    {
      base = DeviceScheduler.INSTANCE.getBaseValue();
    }
    else
    {
      base = this.getLevel();
    }

    DeviceScheduler scheduler = DeviceScheduler.INSTANCE;
    long primarySchedule = scheduler.computeWait( base, primaryChannel, false );
    long secondarySchedule = scheduler.computeWait( base, secondaryChannel, false );

    // Pull both schedules forward by up to 220, but never below zero
    long backoff = 0L;

    // The shift applies only in sound mode 0, while in sync and with Bluetooth connected. In every
    // other case the waits are returned unchanged.
    if( headphone.getSoundMode() == 0 && this.isInSync() && headphone.isBluetoothConnected() )
    {
      // The shorter wait under 220 caps the shift: 150 and 500 become 0 and 350.
      if( primarySchedule - 220L < 0L && primarySchedule <= secondarySchedule )
      {
        backoff = -primarySchedule;
      }
      else if( secondarySchedule - 220L < 0L )
      {
        backoff = -secondarySchedule;
      }
      else
      {
        backoff = -220L;
      }
    }

    return MapsKt.mapOf( TuplesKt.to( primaryChannel, primarySchedule + backoff ), TuplesKt.to( secondaryChannel, secondarySchedule + backoff ) );
  }

  @Override
  public boolean isInSync()
  {
    return HeadphoneStimulus.instance.isIdle();
  }

  @Override
  public void reset()
  {
    HeadphoneStimulus.instance.release();
  }

  @Override
  public void setLevel( int level )
  {
    LedController led = LedController.instance;
    // Level events are ignored while the LED controller is ready or running.
    if( led.isReady() )
      return;
    if( led.isRunning() )
      return;

    if( level == primaryChannel )
    {
      HeadphoneStimulus.instance.applyActiveState( false );
    }
    else
    {
      if( level != secondaryChannel )
      {
        return;
      }

      HeadphoneStimulus.instance.applyActiveState( true );
    }
  }

  public final int getScaledPosition()
  {
    int base;
    if( !this.isInSync() )
    {
      base = DeviceScheduler.INSTANCE.getBaseDuration( this.getLevel() );
    }
    else
    {
      base = DeviceScheduler.INSTANCE.getCycleLength();
    }

    // The division runs before the multiplication, so 100 gives 100 / 42 = 2 and then 126, and any
    // base under 42 gives 0.
    return base / 42 * 63;
  }

  static
  {
    INSTANCE = new SyncTimingController();
  }
}
