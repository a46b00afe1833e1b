/*
 * Timer task that, when it fires, asks the user to confirm the queued devices again and restarts
 * the scanner's scan timer.
 */
package app.bluetooth;

import android.app.Activity;

import java.util.TimerTask;

public final class DialogTimerTask extends TimerTask
{
    final Activity activity;

    DialogTimerTask(Activity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        ConnectionManager.instance.promptDevices(this.activity);
        DeviceScanner.INSTANCE.restartScanTimer();
    }
}
