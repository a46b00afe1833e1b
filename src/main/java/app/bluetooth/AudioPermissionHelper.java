/*
 * Asks for the one audio-reading permission in two steps. checkPermissions explains with a dialog,
 * and only that dialog's OK leads through onRationaleAccepted and ensurePermissions to
 * requestMissing, which starts the system request. The constructor is private, so every entry
 * point goes through the static instance. Nothing is stored between calls: each check asks the
 * system anew, so once the permission is granted checkPermissions returns true without a dialog. A
 * caller that gets false has to wait for the activity's permission callback before going on.
 */
package app.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* This class is responsible for handling any permissions as needed. */
public final class AudioPermissionHelper
{
    public static final AudioPermissionHelper instance = new AudioPermissionHelper();

    /**
     * One permission, chosen by API level: READ_MEDIA_AUDIO from 33 upward, READ_EXTERNAL_STORAGE
     * below.
     */
    private static final List requiredPermissions = Collections.singletonList(Build.VERSION.SDK_INT >= 33 ?
        Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);

    /**
     * Returns true when everything is granted. Otherwise it starts the system request and returns
     * false, and the result reaches the activity's permission callback under request code 103.
     */
    private boolean requestMissing(final Activity activity)
    {
        // Collects every permission not yet granted, so one request asks for all of them; with the
        // single-entry list that is at most one.
        List missing = new ArrayList();
        for (Object permission : requiredPermissions)
        {
            if (ContextCompat.checkSelfPermission(activity, (String)permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        // requestPermissions takes an array, so the list is copied into a String array holding
        // exactly the missing entries.
        String[] missingArray = (String[])missing.toArray(new String[0]);
        ActivityCompat.requestPermissions(activity, missingArray, 103);
        return false;
    }

    private AudioPermissionHelper()
    {
    }

    /**
     * Shows a dialog for the first missing permission and returns false without requesting it.
     * onRationaleAccepted requests it if the user presses OK.
     */
    public boolean checkPermissions(final Activity activity)
    {
        for (Object permission : requiredPermissions)
        {
            if (ContextCompat.checkSelfPermission(activity, (String)permission) != PackageManager.PERMISSION_GRANTED)
            {
                // After an earlier denial, only an OK button with a settings hint is shown, so no
                // new request is made.
                boolean denied = ActivityCompat.shouldShowRequestPermissionRationale(activity, (String)permission);
                String message = "EMDR Kit needs read media audio access to select custom sound.";
                // Below API 33 the list holds READ_EXTERNAL_STORAGE, so the storage wording
                // replaces the media-audio text.
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))
                    message = "EMDR Kit needs read external storage access to select custom sound.";
                if (denied)
                    message += "\n\nIt seems the request is denied before.\nGo to Settings > Apps > EMDR Kit and allow access to read music and audio.\n\nIn case there are questions about requested permissions, please contact the customer service of EMDR Kit.";
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("EMDR Kit needs permission");
                builder.setMessage(message);
                if (denied)
                    builder.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)null);
                else
                {
                    builder.setPositiveButton(android.R.string.ok, (dialog, id) -> onRationaleAccepted(activity, dialog, id));
                    builder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener)null);
                }
                builder.show();
                // Only the first missing permission is explained; the loop returns here, so one
                // call shows at most one dialog.
                return false;
            }
        }
        return true;
    }

    public boolean ensurePermissions(Activity activity)
    {
        return requestMissing(activity);
    }

    private static void onRationaleAccepted(Activity activity, DialogInterface dialog, int id)
    {
        // dialog and id are not read; the request goes through the shared instance, because this
        // static method has no instance of its own.
        instance.ensurePermissions(activity);
    }
}
