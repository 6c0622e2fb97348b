package com.raltalix.digivents.application.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.raltalix.digivents.domain.models.DeaBeacon;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches with the Bluetooth LE scanner for the beacons of the list (iBeacon: uuid, major, minor)
 * and tells the listener, on the main thread, the beacons of the list that were seen.
 * startService may be called again while already running; stopService also when it is not.
 * Missing permissions are asked for with code 2 (PermissionsUtils): the screen calls
 * startService again when they arrive.
 */
public class BeaconsManager {

	/**
	 * Beacons to search for or found.
	 */
	public static class BeaconList extends ArrayList<DeaBeacon> {

		public void add(String uuid, int major, int minor, int proximity) {
			add(new DeaBeacon(uuid, major, minor, proximity));
		}
	}

	public interface OnBeaconDetected {
		void beaconDetected(BeaconsManager.BeaconList beacons);
	}

	// proximity as for iBeacon
	private static final int PROXIMITY_UNKNOWN = 0;
	private static final int PROXIMITY_IMMEDIATE = 1;
	private static final int PROXIMITY_NEAR = 2;
	private static final int PROXIMITY_FAR = 3;

	private final Activity activity;
	private final BeaconList beaconsToWatch;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnBeaconDetected onBeaconDetected;
	private BluetoothLeScanner scanner;
	private boolean running = false;
	private boolean background = false;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			handleResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult r : results) {
				handleResult(r);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					running = false;
					scanner = null;
				}
			});
		}
	};

	public BeaconsManager(Activity ctx, BeaconList beaconsToWatch) {
		this.activity = ctx;
		this.beaconsToWatch = beaconsToWatch != null ? beaconsToWatch : new BeaconList();
	}

	public void setOnBeaconDetected(OnBeaconDetected listener) {
		this.onBeaconDetected = listener;
	}

	/**
	 * background = true scans in low power (the screen keeps it for the whole session); false scans
	 * in low latency while the screen is shown. Does nothing when already running in the same mode.
	 */
	public void startService(boolean background) {
		if (running && this.background == background) {
			return;
		}
		if (running) {
			stopService();
		}

		if (!PermissionsUtils.checkForPermissionsBeacon(activity)) {
			return;
		}

		BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
		if (adapter == null || !adapter.isEnabled()) {
			return;
		}
		BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
		if (leScanner == null) {
			return;
		}

		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(background ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();
		try {
			leScanner.startScan(null, settings, scanCallback);
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		}

		this.scanner = leScanner;
		this.background = background;
		this.running = true;
	}

	public void stopService() {
		if (!running) {
			return;
		}
		running = false;
		if (scanner != null) {
			try {
				scanner.stopScan(scanCallback);
			} catch (Exception e) {
				// bluetooth turned off in the meantime or permission revoked
				e.printStackTrace();
			}
			scanner = null;
		}
	}

	private void handleResult(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		if (record == null) {
			return;
		}
		DeaBeacon seen = parseIBeacon(record, result.getRssi());
		if (seen == null) {
			return;
		}

		final BeaconList detected = new BeaconList();
		for (DeaBeacon watched : beaconsToWatch) {
			if (matches(watched, seen)) {
				detected.add(new DeaBeacon(watched.getUdid(), seen.getMajor(), seen.getMinor(), seen.getProximity()));
			}
		}
		if (detected.isEmpty()) {
			return;
		}

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// a listener may have stopped the search after an earlier result
				if (running && onBeaconDetected != null) {
					onBeaconDetected.beaconDetected(detected);
				}
			}
		});
	}

	/**
	 * Same uuid (case and dashes ignored), major and minor; a watched proximity above 0 also asks
	 * the beacon to be at least that close.
	 */
	private static boolean matches(DeaBeacon watched, DeaBeacon seen) {
		if (watched.getUdid() == null || !normalizeUuid(watched.getUdid()).equals(seen.getUdid())) {
			return false;
		}
		if (watched.getMajor() != seen.getMajor() || watched.getMinor() != seen.getMinor()) {
			return false;
		}
		if (watched.getProximity() > PROXIMITY_UNKNOWN) {
			return seen.getProximity() != PROXIMITY_UNKNOWN && seen.getProximity() <= watched.getProximity();
		}
		return true;
	}

	private static String normalizeUuid(String uuid) {
		return uuid.replace("-", "").trim().toLowerCase();
	}

	/**
	 * iBeacon manufacturer data: 0x02 0x15, uuid (16 bytes), major (2), minor (2), tx power (1).
	 * Returns null for any other advertisement.
	 */
	private static DeaBeacon parseIBeacon(ScanRecord record, int rssi) {
		SparseArray<byte[]> data = record.getManufacturerSpecificData();
		if (data == null) {
			return null;
		}
		for (int i = 0; i < data.size(); i++) {
			byte[] b = data.valueAt(i);
			if (b == null || b.length < 23 || b[0] != 0x02 || b[1] != 0x15) {
				continue;
			}
			StringBuilder uuid = new StringBuilder();
			for (int k = 2; k < 18; k++) {
				uuid.append(String.format("%02x", b[k] & 0xFF));
			}
			int major = ((b[18] & 0xFF) << 8) | (b[19] & 0xFF);
			int minor = ((b[20] & 0xFF) << 8) | (b[21] & 0xFF);
			int txPower = b[22];
			return new DeaBeacon(uuid.toString(), major, minor, proximity(txPower, rssi));
		}
		return null;
	}

	private static int proximity(int txPower, int rssi) {
		if (rssi == 0 || txPower == 0) {
			return PROXIMITY_UNKNOWN;
		}
		double distance = Math.pow(10d, (txPower - rssi) / 20d);
		if (distance < 0.5) {
			return PROXIMITY_IMMEDIATE;
		}
		if (distance < 4) {
			return PROXIMITY_NEAR;
		}
		return PROXIMITY_FAR;
	}
}
