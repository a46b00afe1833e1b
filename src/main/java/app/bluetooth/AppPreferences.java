/*
 * Keeps one process-wide SharedPreferences handle and uses it to track which app version's
 * settings were last stored. initPreferences must run before any other method, because
 * getPreferences throws through Intrinsics while the static field is still null. The static
 * helpers all reach the handle through the singleton instance, and setPreferences writes the
 * shared static field.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/* This class is responsible for handling the Emdr app settings. */
public final class AppPreferences
{
    public static final AppPreferences instance = new AppPreferences();

    public static SharedPreferences preferences;

    private AppPreferences()
    {
    }

    public static boolean needsVersionUpdate()
    {
        if (instance.getPreferences().getBoolean("version_2.3", false))
            return false;
        CharSequence version = instance.getPreferences().getString("app_version", "");
        return version == null || version.length() == 0;
    }

    public static void saveAppVersion()
    {
        instance.getEditor().putString("app_version", "2.5.0.0").apply();
    }

    /**
     * True when a stored app_version differs from the current one; What's new then saves it.
     * Otherwise (none stored counts as current) it saves the version and returns false.
     */
    public static boolean migrateVersion()
    {
        boolean updated = !"2.5.0.0".equals(instance.getPreferences().getString("app_version", "2.5.0.0"));
        if (!updated) saveAppVersion();
        return updated;
    }

    public static void markVersion23Migrated()
    {
        instance.getEditor().putBoolean("version_2.3", true).apply();
    }

    /**
     * The application context is used so that the stored handle does not keep the calling Activity
     * alive. The method always returns true.
     */
    public static boolean initPreferences(final Context context)
    {
        SharedPreferences prefs = context
            .getApplicationContext()
            .getSharedPreferences("nl.dradato.emdr_kit_preferences", Context.MODE_PRIVATE);
        instance.setPreferences(prefs);
        return true;
    }

    /**
     * Each call opens a new editor, so callers chain apply onto the editor they receive.
     */
    public final SharedPreferences.Editor getEditor()
    {
        SharedPreferences.Editor editor = getPreferences().edit();
        return editor;
    }

    public final SharedPreferences getPreferences()
    {
        if (preferences != null)
            return preferences;
        Intrinsics.throwUninitializedPropertyAccessException("preferences");
        return null;
    }

    public final void setPreferences(SharedPreferences preferences)
    {
        AppPreferences.preferences = preferences;
    }
}
