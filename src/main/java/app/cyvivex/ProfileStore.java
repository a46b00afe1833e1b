/*
 * Keeps the app-wide list of SessionSettings profiles, stored as one JSON array string under the
 * "profiles" preference key, together with a map of device settings waiting to be applied.
 * loadProfiles rebuilds the list from that string, and saveProfiles writes the whole list back as
 * JSON, one object per profile in list order. applyPendingSettings pushes the LED mode, width and
 * colour entries to the devices. It removes an entry only once its devices are connected, so
 * entries for absent devices wait for a later call.
 */
package app.cyvivex;

import app.bluetooth.AppPreferences;
import app.light.DrabeVia;
import app.light.PulsatorOneDevice;
import app.light.PulsatorTwoDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfileStore
{
  public static final ProfileStore INSTANCE;
  private static final ArrayList profiles;
  /**
   * Values are read back as Integer. Insertion order is kept, but applyPendingSettings always
   * handles the keys in its own fixed order.
   */
  public static final Map pendingSettings;

  private ProfileStore()
  {
  }

  /**
   * Once a device is connected, its entry is removed even if the device call throws, so a value
   * that fails is dropped rather than retried on the next call.
   */
  public final void applyPendingSettings()
  {
    SessionSettings.SettingKey kLedMode = SessionSettings.SettingKey.DrabeViaLedMode;
    Object lLedMode = pendingSettings.get( kLedMode );
    if( lLedMode != null && DrabeVia.instance.isConnected() )
    {
      try
      {
        // A value that is not an Integer throws here and is swallowed. A value equal to Blink's
        // value selects Blink, one equal to Chaos's selects Chaos, and any other number falls back
        // to Sweep.
        int mode = ( Integer )lLedMode;
        DrabeVia.instance.setLedMode( mode == DrabeVia.LedMode.Blink.getValue() ? DrabeVia.LedMode.Blink : mode == DrabeVia.LedMode.Chaos.getValue() ? DrabeVia.LedMode.Chaos : DrabeVia.LedMode.Sweep );
      }
      catch( Exception ignored )
      {
      }

      pendingSettings.remove( kLedMode );
    }

    SessionSettings.SettingKey kWidth = SessionSettings.SettingKey.DrabeViaWidth;
    Object lWidth = pendingSettings.get( kWidth );
    if( lWidth != null && DrabeVia.instance.isConnected() )
    {
      try
      {
        Integer width = ( Integer )pendingSettings.get( kWidth );
        DrabeVia.instance.setEffectLevel( width == null ? 0 : width );
      }
      catch( Exception ignored )
      {
      }

      pendingSettings.remove( kWidth );
    }

    SessionSettings.SettingKey kColor = SessionSettings.SettingKey.PulsatorsColorActive;
    Object lColor = pendingSettings.get( kColor );
    // Both pulsators must be connected. With only one connected, the entry stays in the map and
    // neither device is changed.
    if( lColor != null && PulsatorOneDevice.INSTANCE.isConnected() && PulsatorTwoDevice.INSTANCE.isConnected() )
    {
      Integer colorValue = ( Integer )pendingSettings.get( kColor );
      // Only the value 1 turns colour on for both pulsators. Any other value, such as 0 or 2,
      // turns it off on both.
      int active = colorValue != null ? colorValue : 0;

      try
      {
        PulsatorOneDevice.INSTANCE.setColorActiveChecked( active == 1 );
        PulsatorTwoDevice.INSTANCE.setColorActiveChecked( active == 1 );
      }
      catch( Exception ignored )
      {
      }

      pendingSettings.remove( kColor );
    }
  }

  /**
   * Returns the shared map itself, so entries that callers add here are the ones
   * applyPendingSettings later applies and removes.
   */
  public final Map getPendingSettings()
  {
    return pendingSettings;
  }

  public final ArrayList<SessionSettings> getProfiles()
  {
    return profiles;
  }

  /**
   * A missing key parses as "[]" and leaves an empty list. Malformed JSON throws before clear, so
   * the previous list is kept. A bad element partway through leaves only the profiles read before
   * it.
   */
  public final void loadProfiles()
  {
    try
    {
      AppPreferences prefs = AppPreferences.instance;
      String defaultValue = "[]";
      String raw = prefs.getPreferences().getString( "profiles", defaultValue );
      JSONArray array = new JSONArray( raw );

      profiles.clear();
      if( array.length() > 0 )
      {
        int i = 0;
        // The loop runs over the indices from 0 to length - 1 inclusive, so an array of 3 loads
        // indices 0, 1 and 2.
        int count = array.length() - 1;
        if( count >= i )
        {
          while( true )
          {
            JSONObject obj = array.getJSONObject( i );
            profiles.add( new SessionSettings( obj ) );
            if( i == count )
            {
              break;
            }

            ++i;
          }
        }
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  public final void saveProfiles()
  {
    JSONArray array = new JSONArray();
    Iterator iterator = profiles.iterator();

    while( iterator.hasNext() )
    {
      SessionSettings profile = ( SessionSettings )iterator.next();
      array.put( profile.toJson() );
    }

    // Overwrites the whole stored array, so a later loadProfiles returns the profiles in the same
    // order.
    AppPreferences.instance.getEditor().putString( "profiles", array.toString() ).apply();
  }

  static
  {
    INSTANCE = new ProfileStore();
    profiles = new ArrayList();
    pendingSettings = new LinkedHashMap();
  }
}
