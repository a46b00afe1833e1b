package app.cyvivex;

/**
 * Immutable value pairing a transition effect with an enabled flag and its step count.
 */
public final class PresetSettings
{
  private final TransitionEffect preset;
  private final boolean enabled;
  private final int stepCount;

  public PresetSettings( TransitionEffect preset, boolean enabled, int stepCount )
  {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter( preset, "preset" );
    this.preset = preset;
    this.enabled = enabled;
    this.stepCount = stepCount;
  }

  public final TransitionEffect getPreset()
  {
    return preset;
  }

  public final boolean getEnabled()
  {
    return enabled;
  }

  public final int getStepCount()
  {
    return stepCount;
  }
}
