/*
 * Walks a linked light device through a firmware check and update over Bluetooth. onCreate picks
 * the device from the connect_type extra along with its bundled version, raw image and notes, and
 * connectToDevice builds the transport and image controller. Each onResume then lists the device's
 * images, stores the reply in firmwareInfo and calls refreshUi. checkUpdateState compares the
 * active slot's version with the bundled one and looks for a leftover slot, and both refreshUi and
 * the start button branch on its result to update, erase the leftover image or close. During an
 * update this activity is the updater's StateListener; onFinished releases the transport and
 * schedules a reconnect whose callback rebuilds the transport and fetches again with cleanup
 * allowed.
 */
package nl.dradato.emdr_kit;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.bluetooth.ConnectionManager;
import app.databinding.ProgressBinding;
import app.drabevia.protocol.LedFrame;
import app.drabevia.protocol.PulsatorFlex;
import app.light.BaseLightDevice;
import app.light.DrabeVia;
import app.light.PulsatorOneDevice;
import app.light.PulsatorStimulus;
import app.light.PulsatorTwoDevice;
import app.ui.TimerActivity;

import app.control.ControlException;
import app.dfu.DfuController;
import app.dfu.DfuManager;
import app.dfu.StateListener;
import ble.protocol.BleTransport;
import ble.protocol.Callback;
import ble.protocol.ImageManager;
import ble.protocol.ImageResponse;
import ble.protocol.ImageStateResponse;
import ble.protocol.Response;

import kotlin.NoWhenBranchMatchedException;
import kotlin.io.ByteStreamsKt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;

/**
 * Screen that compares the firmware on the linked device with the bundled version and runs the
 * update. The StateListener methods at the end turn updater events into progress text.
 */
public final class UpdateDeviceActivity extends TimerActivity implements StateListener {


    /**
     * Set once in onCreate. Its runtime type (DrabeVia or PulsatorStimulus) decides the battery
     * rule, the power hint, the bundled image and the notes, and its Bluetooth device decides
     * whether any transport is built.
     */
    public BaseLightDevice linkedDevice;
    /**
     * The bundled version is compared by exact string equality with the active slot's version; the
     * notes are pasted unchanged into the update prompt.
     */
    public String firmwareVersion, firmwareReleaseNotes;
    /**
     * Assigned in onCreate before anything else touches the views; the updater and Bluetooth
     * callbacks also write through it.
     */
    private ProgressBinding binding;

    /**
     * Null when the linked device has no Bluetooth device; otherwise each connectToDevice call
     * rebuilds it together with the transport, pairing it with the new transport.
     */
    private ImageManager firmwareController;
    /**
     * Raw resource holding the bundled image for the linked device type; it is read only when an
     * update starts.
     */
    private Integer firmwareResId;
    /**
     * Latest list reply, kept even when it reports failure, and null until the first reply
     * arrives. findActiveImage and findUnusedImageSlot both read it, so refreshUi and the start
     * button judge the same data.
     */
    private ImageStateResponse firmwareInfo;
    /**
     * Released in onFinished before reconnecting, and again in onDestroy.
     */
    private BleTransport transport;


    /**
     * Result of comparing the installed firmware image with the bundled version
     */
    public enum UpdateState {
        UpToDate,
        UpToDateButCleanImages,
        /**
         * Treated exactly like OutDated, both by refreshUi and by the start button.
         */
        NewImageUploaded,
        OutDated,
        Unknown
    }


    public final String getFirmwareReleaseNotes() {
        return this.firmwareReleaseNotes;
    }


    public final void setFirmwareReleaseNotes(String str) {
        this.firmwareReleaseNotes = str;
    }


    public final BaseLightDevice getLinkedDevice() {
        return this.linkedDevice;
    }


    public final void setLinkedDevice(BaseLightDevice deviceType) {
        this.linkedDevice = deviceType;
    }


    public final String getFirmwareVersion() {
        return this.firmwareVersion;
    }


    public final void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }


    /**
     * The state is recomputed from firmwareInfo on every press. For example, an active 1.2 against
     * a bundled 1.3 gives OutDated and starts the update, while UpToDate and Unknown close the
     * screen.
     */
    private static void onStartButtonClicked(UpdateDeviceActivity activity, View view) {
        UpdateState updateState = activity.checkUpdateState(activity.getFirmwareVersion());
        if (updateState == UpdateState.UpToDateButCleanImages) {
            activity.requestCleanup();
        } else if (updateState == UpdateState.OutDated || updateState == UpdateState.NewImageUploaded) {
            activity.startFirmwareUpdate();
        } else {
            activity.finish();
        }
    }


    /**
     * allowCleanup is true only on the post-upgrade fetch from UpgradeCompleteCallback, so a
     * leftover image is then erased without asking. onResume and the erase callback pass false,
     * which also keeps the refetch after an erase from starting another erase.
     */
    public final void refreshUi(boolean allowCleanup) {
        // Every later branch replaces this text except the missing-image case, which appends to
        // it.
        binding.titleText.setText("Version by service " + getLinkedDevice().getFirmwareRevision());
        UpdateState updateState = checkUpdateState(getFirmwareVersion());
        ImageStateResponse.ImageSlot activeImage = findActiveImage();
        // The buttons are left as they were, so on the first load the start button stays hidden
        // and nothing can be started.
        if (activeImage == null) {
            TextView textView = binding.titleText;
            textView.setText(binding.titleText.getText() + "\n" + "Something is wrong, no active image found");
            return;
        }

        // The button is not enabled here. requestCleanup disables it, and its refetch, run with
        // false, redraws the screen once the erase succeeds.
        if (allowCleanup && updateState == UpdateState.UpToDateButCleanImages) {
            binding.messageText.setText("Upgrade complete and did cleanup");
            requestCleanup();
            return;
        }
        // Each remaining state gets a usable button, and onStartButtonClicked picks its action
        // from the same state.
        binding.startButton.setEnabled(true);
        binding.startButton.setVisibility(View.VISIBLE);
        switch (updateState) {
            case UpToDateButCleanImages:
                // The button only removes the leftover image.
                binding.titleText.setText("Your " + getLinkedDevice().getName() + " has the latest firmware version: " + activeImage.version + "\n\nAn unused firmware image is left on the device. Do you want to remove it now?");
                binding.startButton.setText("Clean up");
                return;
            case NewImageUploaded:
            case OutDated:
                // DrabeVia gets the power-supply hint; every other device type gets the
                // docking-station hint.
                String powerHint = getLinkedDevice() instanceof DrabeVia ? "or that the device is connected to the power supply." : "and that it is placed in the dockingstation with the charger attached.";

                binding.titleText.setText("A new firmware version is available for your " + getLinkedDevice().getName() + ":\nVersion " + getFirmwareVersion() + "\n\nBefore updating, please make sure that the battery of the " + getLinkedDevice().getName() + " is above 50% " + powerHint + "\n\nCurrently installed firmware version: " + activeImage.version + "\nTo be installed firmware version: " + getFirmwareVersion() + "\n\n" + getFirmwareReleaseNotes() + "\n\nDo you want to update the firmware now?");
                binding.startButton.setText("Update now");
                return;
            // Reached after an update plus cleanup, and also when the screen opens on an already
            // current device with no leftover slot. Both cases show the same success text and hide
            // the progress views.
            case UpToDate:
                binding.startButton.setText("Close");
                binding.titleText.setText("Update finished successfully");
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.percentText.setVisibility(View.INVISIBLE);
                binding.messageText.setVisibility(View.INVISIBLE);
                return;
            // Covers any state not listed above; the button then reads Close.
            default:
                binding.startButton.setText("Close");
                TextView textView2 = binding.titleText;
                textView2.setText("Invalid state...");
                return;
        }
    }

    /**
     * Resolution order: no active slot gives Unknown, a version mismatch gives OutDated, and then
     * a leftover slot decides between UpToDateButCleanImages and UpToDate. The match is exact
     * text, so an active version newer than the bundled one also counts as OutDated. Example:
     * bundled 2.0, active 2.0 and a second unconfirmed slot give UpToDateButCleanImages.
     */
    private final UpdateState checkUpdateState(String str) {
        ImageStateResponse.ImageSlot activeImage = findActiveImage();
        if (activeImage == null) {
            return UpdateState.Unknown;
        }
        if (!Objects.equals(str, activeImage.version)) {
            return UpdateState.OutDated;
        }
        if (findUnusedImageSlot() == null) {
            return UpdateState.UpToDate;
        }
        return UpdateState.UpToDateButCleanImages;
    }


    /**
     * The active image is the first slot that is bootable, active and confirmed. Returns null when
     * no info has arrived yet or isSuccess() is false.
     */
    private final ImageStateResponse.ImageSlot findActiveImage() {
        ImageStateResponse firmwareInfo = this.firmwareInfo;
        if (firmwareInfo == null || !firmwareInfo.isSuccess()) {
            return null;
        }

        ImageStateResponse.ImageSlot[] imageSlotArr = firmwareInfo.images;

        // Slots are scanned in reply order, and the first match wins.
        for (ImageStateResponse.ImageSlot imageSlot : imageSlotArr) {
            if (imageSlot.bootable && imageSlot.active && imageSlot.confirmed) {
                return imageSlot;
            }
        }
        return null;
    }


    /**
     * Returns the number of the first slot missing any of the three flags. Returns null when there
     * is no usable reply or when every slot has all three flags. Callers only test the result for
     * null.
     */
    private final Integer findUnusedImageSlot() {
        ImageStateResponse firmwareInfo = this.firmwareInfo;
        if (firmwareInfo == null || !firmwareInfo.isSuccess()) {
            return null;
        }

        ImageStateResponse.ImageSlot[] imageSlotArr = firmwareInfo.images;
        for (ImageStateResponse.ImageSlot imageSlot : imageSlotArr) {
            if (!imageSlot.bootable || !imageSlot.active || !imageSlot.confirmed) {
                return Integer.valueOf(imageSlot.slot);
            }
        }
        return null;
    }


    /**
     * Null means the update may start, and any other text blocks it in a dialog. A DrabeVia only
     * needs at least 50% battery. A pulsator must be charging first and also reach 50%. Any other
     * device type gets "?", which always blocks.
     */
    private final String getBatteryWarning() {
        // Both message branches leave their closing sentence in str, so one shared append finishes
        // the text.
        StringBuilder sb;
        String str;
        if (getLinkedDevice() instanceof DrabeVia) {
            // Exactly 50 passes; 49 produces the warning with the current level filled in.
            if (getLinkedDevice().getBatteryLevel() >= 50) {
                return null;
            }
            String deviceName = getLinkedDevice().getName();
            int batteryLevel = getLinkedDevice().getBatteryLevel();
            String chargeDeviceName = getLinkedDevice().getName();
            sb = new StringBuilder();
            sb.append("For a successful update of your ");
            sb.append(deviceName);
            sb.append(", ensure its battery level is at least 50%.\nThe current battery level is: ");
            sb.append(batteryLevel);
            sb.append("%.\nPlease charge the ");
            sb.append(chargeDeviceName);
            str = " to at least 50% before starting the update.";
        } else if (!(getLinkedDevice() instanceof PulsatorStimulus)) {
            return "?";
        } else {
            // Charging is tested before the level, so a pulsator at 90% that is off the charger is
            // still blocked, while one charging at 30% gets the charge-more message.
            if (getLinkedDevice().isCharging()) {
                if (getLinkedDevice().getBatteryLevel() >= 50) {
                    return null;
                }
                String deviceName = getLinkedDevice().getName();
                int batteryLevel = getLinkedDevice().getBatteryLevel();
                String chargeDeviceName = getLinkedDevice().getName();
                sb = new StringBuilder();
                sb.append("For a successful update of ");
                sb.append(deviceName);
                sb.append(", ensure its battery level is at least 50%.\nThe current battery level is: ");
                sb.append(batteryLevel);
                sb.append("%.\nPlease charge ");
                sb.append(chargeDeviceName);
                str = " to a minimum of 50% before starting the update.";
            } else {
                return "To update your pulsator(s), first place them into the docking station and connect the charger.";
            }
        }
        sb.append(str);
        return sb.toString();
    }


    /**
     * The transport and controller exist only when the device has a Bluetooth device. Otherwise both
     * stay null, and fetching, cleanup and updating silently do nothing. It is called again after
     * an upgrade to build a new transport.
     */
    private final void connectToDevice() {
        // Without a Bluetooth device neither field is touched, so any earlier values stay in
        // place.
        BluetoothDevice device = getLinkedDevice().getBluetoothDevice();
        if (device != null) {
            // A fresh transport is built on every call; onFinished releases the previous one
            // before its delayed reconnect leads back here.
            this.transport = new BleTransport(this, device);
            BleTransport dfuTransport = this.transport;
            if (dfuTransport != null) {
                dfuTransport.setLoggingEnabled(true);
            }
            BleTransport dfuTransport2 = this.transport;
            if (dfuTransport2 != null) {
                // The controller is bound to this transport, so it is replaced whenever the
                // transport is.
                this.firmwareController = new ImageManager(dfuTransport2);
            }
        }
    }


    /**
     * Asks the device to erase its spare image. On success it lists again with allowCleanup false,
     * so the redraw shows the new state without erasing again. An error is only logged, and the
     * button stays disabled.
     */
    private final void requestCleanup() {
        ImageManager firmwareController = this.firmwareController;
        if (firmwareController != null) {
            Callback callback = new Callback() {


                @Override
                public void onSuccess(Response result) {
                    handleCleanup((ImageResponse) result);
                }


                @Override
                public void onError(ControlException error) {
                    Log.e("EMDR-app", "error " + error);
                }


                public void handleCleanup(ImageResponse response) {
                    // The erase reply itself is not inspected; only the fresh list decides what
                    // the screen shows.
                    fetchFirmwareInfo(false);
                }
            };
            firmwareController.erase(callback);
        }
        // Disabled even when no controller exists, which blocks a second press until a later
        // refreshUi enables it again.
        binding.startButton.setEnabled(false);
    }


    private final void startFirmwareUpdate() {
        String batteryWarning = getBatteryWarning();
        // The dialog only informs. After charging, the user presses the button again, which
        // rechecks both the state and the battery.
        if (batteryWarning != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Battery status");
            builder.setMessage(batteryWarning);
            builder.setPositiveButton("Ok", null);
            builder.show();
            return;
        }

        // Switches the screen to progress mode before the updater starts, so the first listener
        // events land on visible views.
        binding.startButton.setVisibility(View.INVISIBLE);

        binding.startButton.setEnabled(false);

        binding.progressBar.setVisibility(View.VISIBLE);

        binding.percentText.setVisibility(View.VISIBLE);

        binding.messageText.setVisibility(View.VISIBLE);

        binding.titleText.setText("Please wait while the firmware is being updated.\n\nDo not turn off your device or disconnect it from the power supply.");

        BleTransport dfuTransport = this.transport;
        if (dfuTransport != null) {
            // Passing this registers the activity as the StateListener, so the callbacks below
            // report this update.
            DfuManager firmwareUpdater = new DfuManager(dfuTransport, this);
            firmwareUpdater.setEstimatedSwapTime(10);
            firmwareUpdater.setMemoryAlignment(4);
            firmwareUpdater.setWindowUploadCapacity(3);
            firmwareUpdater.setMode(DfuManager.Mode.TEST_AND_CONFIRM);

            // The raw resource picked per device type in onCreate is read and handed to the
            // updater. If firmwareResId is null, this step is skipped.
            Integer num = this.firmwareResId;
            if (num != null) {
                int intValue = num.intValue();
                // The whole image is read into memory, and try-with-resources closes the stream
                // before the bytes reach start.
                try (InputStream openRawResource = getResources().openRawResource(intValue)) {
                    firmwareUpdater.start(ByteStreamsKt.readBytes(openRawResource));
                } catch (IOException e) {
                    // Rethrown unchecked, so a read failure escapes the click handler instead of
                    // being shown on screen.
                    throw new UncheckedIOException(e);
                }
            }
        }
    }


    /**
     * Public so UpgradeCompleteCallback can pass allowCleanup true. The callback captures the flag
     * and hands it to refreshUi unchanged. With no controller, nothing is sent and the screen
     * keeps its current text.
     */
    public final void fetchFirmwareInfo(final boolean allowCleanup) {
        ImageManager firmwareController = this.firmwareController;
        if (firmwareController != null) {
            Callback callback = new Callback() {


                @Override
                public void onSuccess(Response result) {
                    handleFirmwareInfo((ImageStateResponse) result);
                }


                @Override
                public void onError(ControlException error) {
                    // The controls stay as they are; onResume fetches again.
                    binding.titleText.setText("Could not read the firmware of the " + getLinkedDevice().getName() + ":\n" + error.getMessage() + "\n\nOpen this screen again to retry.");
                }


                public void handleFirmwareInfo(ImageStateResponse response) {
                    // Stored even when the reply reports failure; findActiveImage then returns
                    // null and refreshUi shows the no-active-image text.
                    firmwareInfo = response;
                    refreshUi(allowCleanup);
                }
            };
            firmwareController.list(callback);
        }
    }

    /**
     * These static accessors give UpgradeCompleteCallback access to the private binding and to
     * connectToDevice.
     */
    public static final ProgressBinding getBinding(UpdateDeviceActivity activity) {
        return activity.binding;
    }

    public static final void reconnectDevice(UpdateDeviceActivity activity) {
        activity.connectToDevice();
    }

    @Override
    public void onData(int progress, int total, long timestamp) {
        // Computed in double, then truncated: 512 of 2048 gives 25, and 2047 of 2048 gives 99, so
        // 100 shows only when progress equals total. A total of 0 gives 0 when progress is 0 (NaN
        // casts to 0) and Integer.MAX_VALUE otherwise.
        int percent = (int) ((((double) progress) / ((double) total)) * 100.0d);
        binding.progressBar.setProgress(percent);

        binding.percentText.setText(percent + " %");
    }

    @Override
    public void onStarted(DfuController controller) {
        binding.messageText.setText("Start updating...");
    }

    @Override
    public void onFailed(DfuManager.State stage, ControlException deviceError) {
        // A null stage or a null error prints as the word null through string concatenation.
        binding.messageText.setText("Upgrade failed in state " + (stage != null ? stage.name() : null) + "\n" + (deviceError != null ? deviceError.getMessage() : null));
    }

    @Override
    public void onCanceled(DfuManager.State stage) {
        binding.messageText.setText("Upgrade canceled");
    }

    @Override
    public void onStateMoved(DfuManager.State oldStage, DfuManager.State newStage) {
        // Stays ? for a null stage or for any state not listed.
        String str = "?";
        if (newStage != null) {
            switch (newStage) {
                case NONE:
                    str = "None...";
                    break;
                case VALIDATE:
                    str = "Validating...";
                    break;
                case UPLOAD:
                    str = "Updating...";
                    break;
                case TEST:
                    str = "Testing...";
                    break;
                case CONFIRM:
                    str = "Confirming...";
                    break;
                case RESET:
                    str = "Resetting...";
                    break;
                default:
                    break;
            }
        }

        binding.messageText.setText(str);
    }

    @Override
    public void onFinished() {
        // Sequence: release() on the current transport (the same call onDestroy makes), then the
        // scanner reconnect after 100 ms, then the device connect after 1000 ms. Both delayed
        // steps are posted on a view, so they run on the main thread.
        binding.messageText.setText("Upload complete, reconnecting...");
        BleTransport dfuTransport = this.transport;
        if (dfuTransport != null) {
            dfuTransport.release();
        }

        // The start button only serves as a handle for posting onto the main thread.
        TextView textView = binding.startButton;
        textView.postDelayed(new DelayedRestartRunnable(), 100);

        TextView textView2 = binding.startButton;
        textView2.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The callback goes to ConnectionManager. When invoked, it rebuilds the transport
                // and lists images with allowCleanup true.
                ConnectionManager.instance.connectDevice(getLinkedDevice(), UpdateDeviceActivity.this, new UpgradeCompleteCallback(UpdateDeviceActivity.this));
            }
        }, 1000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewDataBinding viewDataBinding = DataBindingUtil.setContentView(this, R.layout.activity_update_device);
        this.binding = (ProgressBinding) viewDataBinding;

        TimerActivity.setupToolbarWithDefaults(this, "Firmware update", null, 2, null);
        // Any value that matches neither pulsator value becomes DrabeVia. This includes a missing
        // extra read as 0, unless 0 is one of those values.
        int intExtra = getIntent().getIntExtra("connect_type", 0);
        ConnectDeviceActivity.ConnectType connectType = ConnectDeviceActivity.ConnectType.PulsatorLeft;
        if (intExtra != connectType.getValue()) {
            connectType = ConnectDeviceActivity.ConnectType.PulsatorRight;
            if (intExtra != connectType.getValue()) {
                connectType = ConnectDeviceActivity.ConnectType.DrabeVia;
            }
        }

        BaseLightDevice deviceType2;
        switch (connectType) {
            case DrabeVia:
                deviceType2 = DrabeVia.instance;
                break;
            case PulsatorLeft:
                deviceType2 = PulsatorOneDevice.INSTANCE;
                break;
            case PulsatorRight:
                deviceType2 = PulsatorTwoDevice.INSTANCE;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        setLinkedDevice(deviceType2);

        // Each device type picks its bundled version, its raw resource and its notes text. A
        // non-DrabeVia device that is not a PulsatorStimulus closes the screen before any
        // connection is made.
        if (getLinkedDevice() instanceof DrabeVia) {
            String str;
            setFirmwareVersion(LedFrame.commands.getVersion());
            this.firmwareResId = R.raw.lt5;
            str = "- Improved battery status signaling\n- Improved auto-shutdown timing";
            setFirmwareReleaseNotes(str);
        } else {
            if (!(getLinkedDevice() instanceof PulsatorStimulus)) {
                finish();
                return;
            }
            setFirmwareVersion(PulsatorFlex.getVersion());
            this.firmwareResId = R.raw.pls;
            setFirmwareReleaseNotes("- The charging indicator light now reflects the pulsator's battery life with greater precision");
        }

        // Runs before the first list request, which onResume sends after onCreate, so the
        // controller exists by then whenever the device has Bluetooth.
        connectToDevice();
        binding.titleText.setText("Loading...");
        binding.percentText.setText("");
        binding.messageText.setText("");
        binding.progressBar.setProgress(0);

        // All progress controls start hidden; refreshUi reveals the button once the first list
        // reply arrives.
        binding.startButton.setVisibility(View.INVISIBLE);
        binding.progressBar.setVisibility(View.INVISIBLE);
        binding.percentText.setVisibility(View.INVISIBLE);

        binding.messageText.setVisibility(View.INVISIBLE);
        binding.startButton.setOnClickListener(v -> onStartButtonClicked(UpdateDeviceActivity.this, v));
    }

    @Override
    protected void onDestroy() {
        BleTransport dfuTransport = this.transport;
        if (dfuTransport != null) {
            // Null when the device never had a Bluetooth device, in which case nothing is
            // released.
            dfuTransport.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lists again each time the screen returns to the foreground, and leaves any cleanup to
        // the user.
        fetchFirmwareInfo(false);
    }
}
