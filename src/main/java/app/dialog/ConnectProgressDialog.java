/*
 * Shows one non-cancelable dialog per flow and rewrites its whole message on every update call.
 * The owner calls update after device events and dismiss when ConnectionManager hides the dialog.
 * devices keeps every device ever pulled from the iterator, in first-seen order, so a device stays
 * listed after it leaves the queue.
 */
package app.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.ConnectionManager;
import app.light.BaseLightDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Progress of one ConnectionManager flow: a line per queued device, marked done once it reached
 * the flow's goal (connected in a connect flow, disconnected otherwise). The live queue iterator
 * also brings in devices queued while the flow runs. Once the queue is empty the dialog closes
 * itself through ConnectionManager.hideProgressDialog, which lets the next flow start.
 */
public final class ConnectProgressDialog
{
    private final Activity activity;
    private final Iterator<BaseLightDevice> queue;
    private final boolean connectFlow;
    private final List<BaseLightDevice> devices = new ArrayList<>();
    private final AlertDialog dialog;
    /** Set by dismiss; an update still posted from before is then dropped. */
    private boolean closed;

    public ConnectProgressDialog(Activity activity, Iterator<BaseLightDevice> queue, boolean connectFlow, String title)
    {
        this.activity = activity;
        this.queue = queue;
        this.connectFlow = connectFlow;
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage("").setCancelable(false).create();
        dialog.show();
    }

    /**
     * Device events arrive on background threads too, so the dialog is changed on the UI thread.
     */
    public void update()
    {
        activity.runOnUiThread(() -> {
            if (closed)
                return;
            // Once the queue has emptied, the dialog is closed instead of redrawn.
            if (ConnectionManager.instance.getQueueSize() == 0)
            {
                ConnectionManager.instance.hideProgressDialog();
                return;
            }
            while (queue.hasNext())
            {
                BaseLightDevice device = queue.next();
                // contains stops a device that the iterator yields again from getting a second
                // line.
                if (!devices.contains(device))
                    devices.add(device);
            }
            StringBuilder text = new StringBuilder();
            for (BaseLightDevice device : devices)
                text.append(device.getName()).append(device.isConnected() == connectFlow ? ": done\n" : "...\n");
            dialog.setMessage(text.toString().trim());
        });
    }

    public void dismiss()
    {
        // closed is set before the dialog goes, so a runnable already queued on the UI thread
        // returns at its first check.
        closed = true;
        dialog.dismiss();
    }
}
