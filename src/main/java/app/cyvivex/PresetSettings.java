package app.cyvivex;

/**
 * Immutable value pairing a transition effect with an enabled flag and an index.
 */
public final class PresetSettings
{
  private final TransitionEffect preset;
  private final boolean enabled;
  private final int index;

  public PresetSettings( TransitionEffect preset, boolean enabled, int index )
  {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter( preset, "preset" );
    this.preset = preset;
    this.enabled = enabled;
    this.index = index;
  }

  public final TransitionEffect getPreset()
  {
    return preset;
  }

  public final boolean getEnabled()
  {
    return enabled;
  }

  public final int getIndex()
  {
    return index;
  }
}
