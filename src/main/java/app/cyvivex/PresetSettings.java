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
    J0.l_2.e( preset, "preset" );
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
