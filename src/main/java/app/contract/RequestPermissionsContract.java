package app.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.activity.result.contract.ActivityResultContract;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Activity result contract that maps requested permissions to their grant results.
 */
public final class RequestPermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

  /**
   * Companion object.
   */
  public static final class Companion {
    private Companion() {
    }
  } // end class Companion

  public static final Companion companion = new Companion();

  @Override
  public Intent createIntent(Context context, String[] input) {
    return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
        .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
  }

  @Override
  public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
    // A non-OK result, missing data and a missing array all yield the same empty result.
    if (resultCode != Activity.RESULT_OK) {
      return MapsKt.emptyMap();
    } // end if (result not OK)
    if (intent == null) {
      return MapsKt.emptyMap();
    } // end if (no result data)
    String[] permissionNames =
        intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
    int[] grantedSymbols =
        intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
    if (grantedSymbols == null || permissionNames == null) {
      return MapsKt.emptyMap();
    } // end if (no outcomes)
    List<Boolean> grantedList =
        new ArrayList<>(grantedSymbols.length);
    for (int symbol : grantedSymbols) {
      // Only PERMISSION_GRANTED maps to true. Every other code maps to false.
      grantedList.add((symbol == PackageManager.PERMISSION_GRANTED));
    } // end foreach grant symbol
    // Names and results are paired by index.
    return MapsKt.toMap(
        CollectionsKt.zip(ArraysKt.filterNotNull(permissionNames), grantedList)
    );
  } // end method parseResult

} // end class RequestPermissionsContract
