package app.contract;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import app.contract.a_2;

/**
 * Activity result contract for {@link ActivityResult}s.
 */
public final class ParseResultContract extends a_2 {

  /**
   * Companion object.
   */
  public static final class Companion {
    private Companion() {
    }
  } // end class Companion

  public static final Companion companion = new Companion();

  @Override
  public ActivityResult a(int resultCode, Intent intent) {
    // Passes the code and data through unchanged, without checking the code.
    return new ActivityResult(resultCode, intent);
  }

} // end class ParseResultContract
