/*
 * Runs one app-wide Bluetooth LE scan for the app's DrabeVia and pulsator hardware and keeps its
 * results in static state that every caller shares. A start method sets the ScanMode, clears
 * earlier results, arms the timeout and registers a ScanResultCallback. That callback passes each
 * sighting to handleScanResult, which records named devices by address and, in a reconnect mode,
 * tells the matching known device it was found. Callers poll getDevices, which keeps the scan
 * alive by restarting the timer and lists the recorded devices that fit the mode; once polling
 * stops, ScanTimeoutTask calls stopScan, which unregisters the callback and clears everything. The
 * permission methods need setBluetoothManager to have run first, and onDeviceEvent passes device
 * events on to ConnectionManager.
 */
package app.bluetooth;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.cyvivex.DeviceScheduler;
import app.light.BaseDevice;
import app.light.BaseLightDevice;
import app.light.DeviceInfo;
import app.light.DrabeVia;
import app.light.PulsatorOneDevice;
import app.light.PulsatorTwoDevice;
import app.light.PulsatorStimulus;

import app.drabevia.protocol.LedFrame;
import app.drabevia.protocol.DrabeviaProtocol;
import app.drabevia.protocol.PulsatorProtocol;
import app.drabevia.protocol.PulsatorFlex;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Used only through INSTANCE; all state lives in static fields, so there is one scan session for
 * the whole app, and the StateListener role lets devices report events through onDeviceEvent.
 */
public final class DeviceScanner implements BaseDevice.StateListener {
   public static final DeviceScanner INSTANCE;
   /**
    * Set when a scan is started and cleared by stopScan; isScanning tests it.
    */
   private static ScanCallback scanCallback;
   private static final CoroutineScope scope;
   public static BluetoothManager bluetoothManager;
   /**
    * Every named device seen since the last start or stop, keyed by Bluetooth address, so repeated
    * sightings update one DeviceInfo.
    */
   private static final HashMap devicesByAddress;
   /**
    * Addresses that advertised no usable name; the callback skips them. Only stopScan empties it,
    * so they stay ignored when startScan switches mode on a running scan.
    */
   private static final List ignoredAddresses;
   /**
    * Pending timeout; restartScanTimer replaces it each time.
    */
   private static Timer scanTimer;
   /**
    * Devices from devicesByAddress that fit the current mode; getDevices returns this same list
    * object, so callers see later additions, sorts and clears.
    */
   private static final List foundDevices;
   /**
    * None while idle; DrabeVia and Pulsator decide what getDevices lists, and the two Reconnect
    * modes make handleScanResult notify known devices.
    */
   private static DeviceScanner.ScanMode scanMode;

   public static final List getIgnoredAddresses() {
      return ignoredAddresses;
   }

   private final boolean isScanning() {
      return scanCallback != null;
   }

   /**
    * Switching mode always discards earlier results and restarts the timeout, even when a scan is
    * already running.
    */
   private final void startScan(DeviceScanner.ScanMode mode) {
      scanMode = mode;
      foundDevices.clear();
      devicesByAddress.clear();
      this.restartScanTimer();
      // A running scan is left registered and only the mode and results change, which works
      // because the filters below do not depend on the mode.
      if (!this.isScanning()) {
         BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
         Intrinsics.checkNotNullExpressionValue(scanner, "getScanner(...)");
         BluetoothLeScannerCompat bluetoothScanner = scanner;
         // A result is reported when it matches any one filter: a name and two service UUIDs for
         // each device family.
         List filters = new ArrayList();
         filters.add((new ScanFilter.Builder()).setDeviceName("EMDR Drabevia").build());
         filters.add((new ScanFilter.Builder()).setServiceUuid(new ParcelUuid(new DrabeviaProtocol().getServiceUuid())).build());
         filters.add((new ScanFilter.Builder()).setServiceUuid(new ParcelUuid(LedFrame.commands.getServiceUuid())).build());
         filters.add((new ScanFilter.Builder()).setDeviceName("EMDR Pulsator").build());
         filters.add((new ScanFilter.Builder()).setServiceUuid(new ParcelUuid(PulsatorProtocol.uuids.getServiceUuid())).build());
         filters.add((new ScanFilter.Builder()).setServiceUuid(new ParcelUuid(PulsatorFlex.uuids.getServiceUuid())).build()); // the flex pulsator's service
         // The 1000 ms report delay delivers sightings in batches through onBatchScanResults, and
         // non-legacy advertisements are included.
         ScanSettings settings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000L).setLegacy(false).build();
         Intrinsics.checkNotNullExpressionValue(settings, "build(...)");
         // Stored before the scan starts so isScanning is true at once and stopScan can unregister
         // this same object.
         scanCallback = new ScanResultCallback();
         bluetoothScanner.startScan(filters, settings, scanCallback);
      }

   }

   /**
    * Can run on the Timer's thread when ScanTimeoutTask fires. Clearing ignoredAddresses here lets
    * the next session judge nameless devices afresh.
    */
   public final void stopScan() {
      if (scanCallback != null) {
         BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
         Intrinsics.checkNotNullExpressionValue(scanner, "getScanner(...)");
         scanner.stopScan(scanCallback);
         scanCallback = null;
      }

      foundDevices.clear();
      devicesByAddress.clear();
      ignoredAddresses.clear();
      scanMode = DeviceScanner.ScanMode.None;
   }

   public final void handleScanResult(ScanResult result) {
      Intrinsics.checkNotNullParameter(result, "result");
      // A missing name becomes the text "null" through String.valueOf, so the check below rejects
      // both missing and blank names.
      String name = String.valueOf(result.getDevice().getName());
      if (!StringsKt.isBlank(name) && !Intrinsics.areEqual(name, "null")) {
         BluetoothDevice device = result.getDevice();
         Intrinsics.checkNotNullExpressionValue(device, "getDevice(...)");
         HashMap devices = devicesByAddress;
         // A known address only refreshes its RSSI; the first sighting builds the record.
         DeviceInfo info = (DeviceInfo)devices.get(device.getAddress());
         if (info != null) {
            info.updateRssi(result.getRssi());
         } else {
            Log.e("EMDR-app", "New found " + name);
            // Stays empty when the advertisement lists no service UUIDs; such a device can then
            // qualify in getDevices only by its name.
            String serviceUuid = "";
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
               List serviceUuids = scanRecord.getServiceUuids();
               if (serviceUuids != null) {
                  // Only the first advertised UUID is kept, and getDevices compares it as a string
                  // with each protocol's service UUID.
                  ParcelUuid firstUuid = (ParcelUuid)CollectionsKt.firstOrNull(serviceUuids);
                  if (firstUuid != null) {
                     serviceUuid = firstUuid.toString();
                     Intrinsics.checkNotNullExpressionValue(serviceUuid, "toString(...)");
                  }
               }
            }

            String address = device.getAddress();
            Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
            DeviceInfo newInfo = new DeviceInfo(device, name, address, serviceUuid);
            newInfo.updateRssi(result.getRssi());
            address = device.getAddress();
            Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
            devices.put(address, newInfo);
            // While reconnecting, notify the known device whose address was just seen
            if (scanMode == DeviceScanner.ScanMode.ReconnectAll || scanMode == DeviceScanner.ScanMode.ReconnectDevice) {
               BaseLightDevice knownDevice;
               // Checks DrabeVia, then the first pulsator, then the second, leaving knownDevice at
               // the first whose stored address equals the new one; with no match the method
               // returns without notifying.
               if (!Intrinsics.areEqual((knownDevice = DrabeVia.instance).getDeviceAddress(), newInfo.getAddress()) && !Intrinsics.areEqual((knownDevice = PulsatorOneDevice.INSTANCE).getDeviceAddress(), newInfo.getAddress()) && !Intrinsics.areEqual((knownDevice = PulsatorTwoDevice.INSTANCE).getDeviceAddress(), newInfo.getAddress())) {
                  return;
               }

               // Runs at most once per address per session, since later sightings of the address
               // take the RSSI branch above.
               knownDevice.notifyFound();
            }
         }

      } else {
         // Nameless devices are recorded so the callback drops their further results until
         // stopScan.
         List ignored = ignoredAddresses;
         String address = result.getDevice().getAddress();
         Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
         ignored.add(address);
      }
   }

   public final CoroutineScope getScope() {
      return scope;
   }

   /**
    * Searches only the current session's records, so an address not seen since the last startScan
    * or stopScan gives null.
    */
   public final BluetoothDevice findDevice(String address) {
      Intrinsics.checkNotNullParameter(address, "address");
      DeviceInfo info = (DeviceInfo)devicesByAddress.get(address);
      BluetoothDevice device;
      if (info != null) {
         device = info.getDevice();
      } else {
         device = null;
      }

      return device;
   }

   public final BluetoothManager getBluetoothManager() {
      BluetoothManager manager = bluetoothManager;
      if (manager == null) {
         // Throws an uninitialized-property exception until setBluetoothManager has been called.
         Intrinsics.throwUninitializedPropertyAccessException("bluetoothManger");
         manager = null;
      }

      return manager;
   }

   /**
    * Each call pushes back the scan timeout. A device is added only once, and only in DrabeVia or
    * Pulsator mode. With observing, RSSI is committed and the list sorted strongest first.
    */
   public final List getDevices(boolean observing) {
      this.restartScanTimer();
      Iterator iterator = devicesByAddress.values().iterator();

      while(iterator.hasNext()) {
         DeviceInfo info = (DeviceInfo)iterator.next();
         // DrabeVia mode accepts the DrabeVia name or either DrabeVia-family service UUID;
         // Pulsator mode accepts the pulsator name or either pulsator UUID.
         if (!foundDevices.contains(info) && (scanMode == DeviceScanner.ScanMode.DrabeVia && (info.getName().equals("EMDR Drabevia") || info.getServiceUuid().equals(new DrabeviaProtocol().getServiceUuid().toString()) || info.getServiceUuid().equals(LedFrame.commands.getServiceUuid().toString())) || scanMode == DeviceScanner.ScanMode.Pulsator && (info.getName().equals("EMDR Pulsator") || info.getServiceUuid().equals(PulsatorProtocol.uuids.getServiceUuid().toString()) || info.getServiceUuid().equals(PulsatorFlex.uuids.getServiceUuid().toString())))) {
            List found = foundDevices;
            Intrinsics.checkNotNull(info);
            found.add(info);
         }
      }

      // Without observing, the list keeps the order in which devices were added.
      if (observing) {
         iterator = foundDevices.iterator();

         while(iterator.hasNext()) {
            DeviceInfo info = (DeviceInfo)iterator.next();
            info.commitRssi();
         }

         Function2 comparator = DeviceSignalComparator.INSTANCE;
         // Kotlin's sortWith sorts the list in place and is stable, so devices with equal signal
         // keep their relative order.
         CollectionsKt.sortWith(foundDevices, (first, second) -> compareBySignal(comparator, first, second));
      }

      return foundDevices;
   }

   public final boolean hasPermissions(Activity activity) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      Iterator iterator = PermissionHelper.INSTANCE.getRequiredPermissions().iterator();

      while(iterator.hasNext()) {
         String permission = (String)iterator.next();
         // All permissions must be granted and the adapter enabled.
         if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
         }
      }

      // Reached only when every permission is granted; the adapter check depends on
      // setBluetoothManager having run.
      return this.getBluetoothManager().getAdapter().isEnabled();
   }

   public final boolean requestPermissions(Activity activity) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      Iterator iterator = PermissionHelper.INSTANCE.getRequiredPermissions().iterator();

      while(iterator.hasNext()) {
         String permission = (String)iterator.next();
         // Stops at the first missing permission, so each call shows at most one dialog and then
         // returns false.
         if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            boolean alreadyDenied = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            String permissionMessage;
            // Location permissions get the location wording; any other missing permission, such as
            // the Bluetooth ones on newer Android, gets the Bluetooth wording.
            if (Intrinsics.areEqual(permission, "android.permission.ACCESS_COARSE_LOCATION") || Intrinsics.areEqual(permission, "android.permission.ACCESS_FINE_LOCATION")) {
               permissionMessage = "Acme Therapy needs location services to be enabled to connect with Acme Therapy hardware.";
            } else {
               permissionMessage = "Acme Therapy needs bluetooth connect to be enabled to connect with Acme Therapy hardware.";
            }

            AlertDialog.Builder builder;
            // When the system says a rationale should be shown, the dialog only points to the app
            // settings and makes no request; otherwise OK asks PermissionHelper to request every
            // missing permission at once.
            if (alreadyDenied) {
               permissionMessage = permissionMessage + "\n\nIt seems the request is denied before.\nGo to Settings > Apps > Acme Therapy and allow access to location and nearby devices.\n\nIn case there are questions about requested permissions, please contact the customer service of Acme Therapy.";
               builder = new AlertDialog.Builder(activity);
               builder.setTitle("Acme Therapy needs permission");
               builder.setMessage(permissionMessage);
               builder.setPositiveButton(android.R.string.ok, null);
            } else {
               builder = new AlertDialog.Builder(activity);
               builder.setTitle("Acme Therapy needs permission");
               builder.setMessage(permissionMessage);
               builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissionsFromDialog(activity, dialog, which));
               builder.setNegativeButton(android.R.string.cancel, null);
            }

            builder.show();
            return false;
         }
      }

      if (!this.getBluetoothManager().getAdapter().isEnabled()) {
         Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
         // Asks the system to turn Bluetooth on; the answer reaches the activity's result callback
         // with request code 999, so this call still returns false.
         activity.startActivityForResult(enableIntent, 999);
         return false;
      } else {
         // True only when every permission is granted and the adapter is already on.
         return true;
      }
   }

   // Stops the scan once no devices were requested for a while
   public final void restartScanTimer() {
      if (scanTimer != null) {
         Timer timer = scanTimer;
         if (timer != null) {
            timer.cancel();
         }

         scanTimer = null;
      }

      scanTimer = new Timer();
      // Example: polling getDevices every few seconds keeps pushing this 9900 ms deadline back,
      // and 9.9 s after the last call the task fires and stopScan ends the session. A cancelled
      // Timer cannot schedule again, so a new one is made each time.
      scanTimer.schedule(new ScanTimeoutTask(), 9900L);
   }

   public final void setBluetoothManager(BluetoothManager manager) {
      Intrinsics.checkNotNullParameter(manager, "<set-?>");
      bluetoothManager = manager;
   }

   private DeviceScanner() {
   }

   /**
    * A Boolean event of either value clears the device's secondary listener, adjusts the device
    * according to whether DeviceScheduler is running, and then hands over to ConnectionManager.
    */
   @Override
   public void onDeviceEvent(BaseLightDevice device, Object event) {
      Intrinsics.checkNotNullParameter(device, "device");
      if (event instanceof Boolean) {
         device.setSecondaryListener(null);
         // Only DrabeVia and the flex pulsator get a device-specific step; any other device goes
         // straight to ConnectionManager.
         if (device instanceof DrabeVia) {
            if (DeviceScheduler.INSTANCE.isRunning()) {
               ((DrabeVia)device).sendIntensityCommand(0);
            } else {
               ((DrabeVia)device).syncHardware();
            }
         } else if (device instanceof PulsatorStimulus && ((PulsatorStimulus)device).isPulsatorFlex() && !DeviceScheduler.INSTANCE.isRunning()) {
            ((PulsatorStimulus)device).refreshIntensity();
         }

         // removeDevice runs before scheduleNext for this device.
         ConnectionManager manager = ConnectionManager.instance;
         manager.removeDevice(device);
         manager.scheduleNext();
      } else if (event == "found") {
         // A "found" event makes ConnectionManager connect its next device; any other event is
         // ignored.
         ConnectionManager.instance.connectNextDevice();
      }

   }

   public final void startDrabeViaScan() {
      this.startScan(DeviceScanner.ScanMode.DrabeVia);
   }

   public final void startPulsatorScan() {
      this.startScan(DeviceScanner.ScanMode.Pulsator);
   }

   public final void reconnectAll() {
      this.startScan(DeviceScanner.ScanMode.ReconnectAll);
   }

   /**
    * ReconnectAll and ReconnectDevice act the same within this class: both only turn on the found
    * notification in handleScanResult.
    */
   public final void reconnectDevice() {
      this.startScan(DeviceScanner.ScanMode.ReconnectDevice);
   }

   /**
    * Turns the boxed Integer from the Function2 comparator into the int that the sort needs.
    */
   private static final int compareBySignal(Function2 comparator, Object first, Object second) {
      Intrinsics.checkNotNullParameter(comparator, "$tmp0");
      return ((Number)comparator.invoke(first, second)).intValue();
   }

   /**
    * OK-button handler of the permission dialog; it hands off to PermissionHelper to request the
    * missing permissions.
    */
   private static final void requestPermissionsFromDialog(Activity activity, DialogInterface dialog, int which) {
      Intrinsics.checkNotNullParameter(activity, "$activity");
      PermissionHelper.INSTANCE.checkPermissions(activity);
   }

   static {
      INSTANCE = new DeviceScanner();
      // The SupervisorJob keeps one failing child coroutine from cancelling the scope or its other
      // children, and work runs on the Default dispatcher.
      scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob((Job)null).plus(Dispatchers.getDefault()));
      devicesByAddress = new HashMap();
      ignoredAddresses = new ArrayList();
      foundDevices = new ArrayList();
      scanMode = DeviceScanner.ScanMode.None;
   }

   enum ScanMode {
      None,
      DrabeVia,
      Pulsator,
      ReconnectDevice,
      ReconnectAll;
   }
}
