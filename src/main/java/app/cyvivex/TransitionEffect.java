/*
 * Transition effects, each carrying a fixed numeric id equal to its declaration position, from 0
 * to 8.
 */
package app.cyvivex;

public enum TransitionEffect
{
  SuperFlash( 0 ),
  SuperBlink( 1 ),
  RandomBlink( 2 ),
  Teleport( 3 ),
  TeleportReverse( 4 ),
  BounceLeft( 5 ),
  BounceRight( 6 ),
  SplitLeft( 7 ),
  SplitRight( 8 );

  private final int id;

  private TransitionEffect( int id )
  {
    this.id = id;
  }

  public final int getId()
  {
    return id;
  }
}
