/*
 * Base activity for screens that share a toolbar and an optional timer label driven by the
 * DeviceScheduler singleton. setupToolbar wires the toolbar and shows the start and stop buttons
 * only on MainActivity. If a timer view is given, it also registers this activity as a scheduler
 * delegate and starts a tick loop. Each loop step posts a delayed task on the timer view for the
 * scheduler's remaining milliseconds; that task redraws the label, clears the pending flag and
 * reschedules, and the loop stops once the scheduler is no longer running. Scheduler updates
 * arriving through onUpdate restart the loop when it is idle, and onDestroy removes the delegate.
 */
package app.ui;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.cyvivex.DeviceScheduler;
import app.cyvivex.ThresholdSettings;
import app.cyvivex.TimeFormat;

import nl.dradato.emdr_kit.MainActivity;
import nl.dradato.emdr_kit.R;

public abstract class TimerActivity extends AppCompatActivity
implements DeviceScheduler.Delegate {

    private TextView timerView = null;
    /**
     * True while a delayed tick is pending; it keeps setup, onUpdate and each tick from stacking
     * several posted ticks on the view.
     */
    private boolean timerScheduled = false;

    protected final String getVersionName() {
        try {
            PackageInfo packageInfo =
                getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            return versionName;
        }
        catch (NameNotFoundException exc) {
            exc.printStackTrace();
            // A failed package lookup yields an empty name here and a zero code in getVersionCode.
            return "";
        }
    } // end method getVersionName

    protected final int getVersionCode() {
        try {
            PackageInfo packageInfo =
                getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (NameNotFoundException exc) {
            exc.printStackTrace();
            return 0;
        }
    } // end method getVersionCode

    protected final void setupToolbar(String title, TextView timerView) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TimerActivity activity = this;
        toolbar.setNavigationOnClickListener((View v) ->
            onNavigationClick(activity, v)
        ); // end call to toolbar.setNavigationOnClickListener
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView = findViewById(R.id.toolbar_title);
        View titleLayout = findViewById(R.id.toolbar_title_layout);

        if (titleView != null) {
            titleView.setText(title);
            if (titleLayout != null) {
                // The alternate title layout shows only when the title is empty, so exactly one of
                // the two title views is visible.
                titleLayout.setVisibility(title.length() == 0 ? View.VISIBLE : View.GONE);
            } // end if
            titleView.setVisibility(title.length() == 0 ? View.GONE : View.VISIBLE);
        } // end if (title view available)

        this.timerView = timerView;
        if (this.timerView != null) {
            if (this.timerView != null) {
                this.timerView.setVisibility(View.VISIBLE);
            }
            updateTimerView();
            // Registering lets scheduler updates restart the tick loop later; onDestroy undoes
            // this registration.
            DeviceScheduler.INSTANCE.addDelegate(this);
            scheduleTick();
        } // end if (timer view available)

        if (!(this instanceof MainActivity)) {
            Button startButton = findViewById(R.id.toolbarStartButton);
            startButton.setVisibility(View.GONE);
            Button stopButton = findViewById(R.id.toolbarStopButton);
            stopButton.setVisibility(View.GONE);
        }
        else {
            Button startButton = findViewById(R.id.toolbarStartButton);
            startButton.setVisibility(View.VISIBLE);
            Button stopButton = findViewById(R.id.toolbarStopButton);
            stopButton.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // keep screen turned on while app is active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // set default volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    } // end method setupToolbar

    protected final void scheduleTick() {
        if (timerScheduled) {
            // already scheduled
            return;
        }

        // With the scheduler stopped no tick is posted, and the loop stays idle until onUpdate
        // calls scheduleTick again.
        if (!DeviceScheduler.INSTANCE.isRunning()) {
            timerScheduled = false;
            return;
        }

        int delayMs = DeviceScheduler.INSTANCE.getRemainingMs();
        timerScheduled = true;
        if (timerView != null) {
            TimerActivity activity = this;
            timerView.postDelayed(() -> onDelayedTick(activity), delayMs);
        }
    } // end method scheduleTick

    protected final void updateTimerView() {
        if (timerView != null) {
            TimerActivity activity = this;
            // Posting defers the redraw to the view's message queue, so the text update runs on
            // the UI thread whichever thread calls this.
            timerView.post(() -> updateTimerText(activity));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lock portrait orientation if requested by resources
        if (getResources().getBoolean(R.bool.phoneDevice)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } // end if
    } // end method onCreate

    @Override
    protected void onDestroy() {
        DeviceScheduler.INSTANCE.removeDelegate(this);
        super.onDestroy();
    }

    @Override
    public void onUpdate() {
        // Restarts the loop once the scheduler is running again; the flag check avoids queueing a
        // second pending tick.
        if (!timerScheduled) {
            scheduleTick();
        }
        updateTimerView();
    }

    public static void setupToolbarWithDefaults(
        TimerActivity timerActivity,
        String title,
        TextView timerView,
        int $mask,
        Object $handler
    ) {
        if ($handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: initCommon");
        }

        // Bit 2 of $mask marks an omitted timerView, which then defaults to null, so the toolbar
        // is set up with no timer; title has no default.
        if (($mask & 2) != 0) {
            timerView = null;
        }

        timerActivity.setupToolbar(title, timerView);
    }

    private static final void onNavigationClick(TimerActivity this$0, View v) {
        this$0.onBackPressed();
    }

    private static final void onDelayedTick(TimerActivity this$0) {
        this$0.updateTimerView();
        // The flag must be cleared before rescheduling, otherwise scheduleTick would see a pending
        // tick and return without posting the next one.
        this$0.timerScheduled = false;
        this$0.scheduleTick();
    }

    private static final void updateTimerText(TimerActivity this$0) {
        int totalSeconds = DeviceScheduler.INSTANCE.getElapsedSeconds();
        int reps = DeviceScheduler.INSTANCE.getTick();

        // notify the scheduler once the threshold is reached
        if (ThresholdSettings.INSTANCE.isSecondsThresholdReached(totalSeconds)) {
            // Halting happens during a redraw, so the threshold is checked only when a tick or an
            // update refreshes the label.
            DeviceScheduler.INSTANCE.halt();
        } // end if (threshold reached)

        // calculate final time remaining display values
        if (ThresholdSettings.INSTANCE.isEnabled()) {
            // In seconds mode the label shows time left: with a 60 second threshold and 45 seconds
            // elapsed it shows 15, and Math.max keeps it at 0 past the limit. In sets mode the rep
            // count becomes reps left instead, and the time stays as elapsed.
            if (ThresholdSettings.INSTANCE.getMode() == ThresholdSettings.ThresholdMode.Seconds) {
                totalSeconds = Math.max(
                    0, ThresholdSettings.INSTANCE.getSecondsThreshold() - totalSeconds
                );
            }
            else {
                reps = Math.max(
                    0, ThresholdSettings.INSTANCE.getSetsThreshold() - reps
                );
            }
        } // end if (threshold enabled)

        // For 3 reps and 75 seconds the label reads "3 / " followed by TimeFormat's rendering of
        // 75.
        String text = reps + " / " + TimeFormat.formatTime(totalSeconds);
        if (this$0.timerView != null) {
            this$0.timerView.setText(text);
        } // end if (timer view available)
    }

} // end class TimerActivity
