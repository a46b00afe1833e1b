/*
 * Global threshold settings: an on/off switch, a Sets or Seconds mode, and one threshold per mode.
 * The defaults are off, Seconds mode, 20 sets and 30 seconds. Each check returns true only when
 * thresholds are enabled, its own mode is selected and the value reaches the threshold
 * inclusively. In Seconds mode with 30, the value 30 counts and 29 does not, while the sets check
 * stays false for any value.
 */
package app.cyvivex;

import kotlin.jvm.internal.Intrinsics;

public final class ThresholdSettings
{
  public static final ThresholdSettings INSTANCE;
  public static boolean enabled;
  public static ThresholdSettings.ThresholdMode mode;
  public static int secondsThreshold;
  public static int setsThreshold;

  private ThresholdSettings()
  {
  }

  public final boolean isEnabled()
  {
    return enabled;
  }

  public final ThresholdSettings.ThresholdMode getMode()
  {
    return mode;
  }

  public final int getSecondsThreshold()
  {
    return secondsThreshold;
  }

  public final int getSetsThreshold()
  {
    return setsThreshold;
  }

  public final void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }

  public final void setMode( ThresholdSettings.ThresholdMode mode )
  {
    Intrinsics.checkNotNullParameter( mode, "<set-?>" );
    this.mode = mode;
  }

  public final void setSecondsThreshold( int secondsThreshold )
  {
    this.secondsThreshold = secondsThreshold;
  }

  public final void setSetsThreshold( int setsThreshold )
  {
    this.setsThreshold = setsThreshold;
  }

  public final boolean isSetsThresholdReached( int value )
  {
    return enabled && mode == ThresholdSettings.ThresholdMode.Sets && value >= setsThreshold;
  }

  public final boolean isSecondsThresholdReached( int value )
  {
    return enabled && mode == ThresholdSettings.ThresholdMode.Seconds && value >= secondsThreshold;
  }

  static
  {
    INSTANCE = new ThresholdSettings();
    mode = ThresholdSettings.ThresholdMode.Seconds;
    setsThreshold = 20;
    secondsThreshold = 30;
  }

  /**
   * Each id equals the constant's position in declaration order.
   */
  public enum ThresholdMode
  {
    Sets( 0 ),
    Seconds( 1 );

    private final int id;

    private ThresholdMode( int id )
    {
      this.id = id;
    }

    public final int getId()
    {
      return id;
    }
  }
}
