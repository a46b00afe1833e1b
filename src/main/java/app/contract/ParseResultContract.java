/*
 * Passes a caller-built Intent through unchanged as the launch intent and wraps whatever result
 * code and data come back into an ActivityResult without interpreting them.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * Activity result contract for {@link ActivityResult}s.
 */
public final class ParseResultContract extends ActivityResultContract<Intent, ActivityResult> {

  /**
   * Companion object.
   */
  public static final class Companion {
    private Companion() {
    }
  } // end class Companion

  public static final Companion companion = new Companion();

  @Override
  public Intent createIntent(Context context, Intent input) {
    // The input already is the complete launch intent, so no action or extras are added here.
    return input;
  }

  @Override
  public ActivityResult parseResult(int resultCode, Intent intent) {
    return new ActivityResult(resultCode, intent);
  }

} // end class ParseResultContract
