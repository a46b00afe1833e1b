/*
 * Builder-style holder: withError or withDevices sets the content, then show builds a fresh
 * AlertDialog on each call. An error device, once set, wins over any device list. Without an
 * error, show needs a device list, since it walks devices.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.light.BaseLightDevice;

import java.util.List;

/**
 * Dialog about kit devices: either the devices that were not found, or one device whose
 * connection failed. OK runs the caller's action (retry or confirm); Cancel runs the cancel
 * listener, or only closes the dialog when there is none.
 */
public final class DeviceListDialog
{
    private List devices;
    private BaseLightDevice errorDevice;
    private String errorMessage;

    public DeviceListDialog withError(BaseLightDevice device, String message)
    {
        errorDevice = device;
        errorMessage = message;
        return this;
    }

    public DeviceListDialog withDevices(List devices)
    {
        this.devices = devices;
        return this;
    }

    public void show(Activity activity, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (errorDevice != null)
        {
            builder.setTitle("Connection failed");
            // The text is "name: message", for example "Light Tube: Reason not supported".
            builder.setMessage(errorDevice.getName() + ": " + errorMessage);
            builder.setPositiveButton("Retry", okListener);
        }
        else
        {
            StringBuilder names = new StringBuilder();
            for (Object device : devices)
                names.append("\n- ").append(((BaseLightDevice)device).getName());
            builder.setTitle("Devices not found");
            builder.setMessage("Make sure these devices are switched on and nearby:" + names);
            builder.setPositiveButton("OK", okListener);
        }
        builder.setNegativeButton("Cancel", cancelListener);
        builder.show();
    }
}
