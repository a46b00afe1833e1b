/*
 * Shared contract for the sync controllers: reading and setting a level, waits per level, an
 * in-sync check, and reset.
 */
package app.cyvivex;

import java.util.Map;

public abstract class SyncControl
{
  public abstract int getLevel();

  public abstract Map<Integer, Long> getValues();

  public abstract boolean isInSync();

  public abstract void reset();

  public abstract void setLevel( int level );
}
