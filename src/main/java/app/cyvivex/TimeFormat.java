/*
 * Formats a count of seconds as minutes, a colon and two-digit seconds; for example, 125 becomes
 * "2:05".
 */
package app.cyvivex;

public abstract class TimeFormat
{
  public static final String formatTime( int value )
  {
    StringBuilder sb = new StringBuilder().append( kotlin.math.MathKt.roundToInt( Math.floor( value / 60.0 ) ) );
    int remainder = value % 60;

    return sb.append( ":" ).append( remainder < 10 ? "0" : "" ).append( remainder ).toString();
  }
}
