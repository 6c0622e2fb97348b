/*
 * Lists the configured beacons as they are detected. onCreate copies the beacons from
 * getApplicationData() into a BeaconsManager.BeaconList and creates the manager. onStart starts
 * the scan once the permission check passes, and onStop stops it. Each detection callback updates
 * rilevati, keyed by id, major and minor, and showRilevati rebuilds the list from it. A beacon
 * seen again therefore keeps its row and only its time changes. With no configured beacons no
 * manager exists, and the scan methods do nothing.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.BeaconsManager;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.DeaBeacon;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitor of the event's beacons: shows the beacons detected nearby, with the time of the last
 * detection. The scan is active only while the screen is visible.
 */
public class MonitorBeaconActivity extends DeaActivity {

	private BeaconsManager beaconManager;
	private ListView lvBeacon;
	private TextView tvStato;
	/**
	 * A LinkedHashMap keeps the order of first detection; putting an existing key again replaces
	 * the value {nome, dettaglio} without moving the row.
	 */
	private final Map<String, String[]> rilevati = new LinkedHashMap<String, String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_monitor_beacon);

		lvBeacon = (ListView) findViewById(R.id.lvBeacon);
		tvStato = (TextView) findViewById(R.id.tvStato);
		Utility.setTextViewColor(tvStato, ThemeSettings.textColorDefault(getDigiventsContext()));

		List<Beacon> beacons = getApplicationData().getBeacons();
		if (beacons == null || beacons.isEmpty()) {
			tvStato.setText(R.string.monitor_beacon_nessun_beacon);
			// Returns before any manager is created, so beaconManager stays null and startScan and
			// onStop skip it.
			return;
		}

		BeaconsManager.BeaconList list = new BeaconsManager.BeaconList();
		for (Beacon b : beacons) {
			list.add(b.getUuid(), b.getMajor(), b.getMinor(), b.getProximity());
		}
		beaconManager = new BeaconsManager(this, list);
		beaconManager.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
			@Override
			public void beaconDetected(BeaconsManager.BeaconList detected) {
				// One time string is used for the whole batch of beacons in this callback.
				String ora = DateFormat.getTimeFormat(MonitorBeaconActivity.this).format(new Date());
				for (DeaBeacon db : detected) {
					String key = db.getUdid() + "|" + db.getMajor() + "|" + db.getMinor();
					Beacon bb = getApplicationData().findBeacon(db.getUdid(), db.getMajor(), db.getMinor());
					// The configured name is used when the beacon is known, otherwise its id.
					String nome = bb != null && bb.getNome() != null ? bb.getNome() : db.getUdid();
					String dettaglio = db.getUdid() + "\nMajor " + db.getMajor() + " - Minor " + db.getMinor() + " - " + ora;
					rilevati.put(key, new String[]{nome, dettaglio});
				}
				showRilevati();
			}
		});
		tvStato.setText(R.string.monitor_beacon_ricerca);
	}

	@Override
	protected void onStart() {
		super.onStart();
		startScan();
	}

	private void startScan() {
		// When the permission check fails, no scan starts here; onRequestPermissionsResult calls
		// startScan again for REQUEST_BEACON.
		if (beaconManager != null && PermissionsUtils.checkForPermissionsBeacon(this)) {
			beaconManager.startService(false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PermissionsUtils.REQUEST_BEACON) {
			// Retries whatever the grant result is; startScan checks the permission again before
			// starting.
			startScan();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (beaconManager != null) {
			beaconManager.stopService();
		}
	}

	private void showRilevati() {
		final List<String[]> righe = new ArrayList<String[]>(rilevati.values());
		lvBeacon.setAdapter(new ArrayAdapter<String[]>(this, R.layout.activity_monitor_beacon_row, R.id.tvNome, righe) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = getLayoutInflater().inflate(R.layout.activity_monitor_beacon_row, parent, false);
				TextView tvNome = (TextView) v.findViewById(R.id.tvNome);
				TextView tvDettaglio = (TextView) v.findViewById(R.id.tvDettaglio);
				tvNome.setText(getItem(position)[0]);
				tvDettaglio.setText(getItem(position)[1]);
				v.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
				Utility.setTextViewColor(tvNome, ThemeSettings.Cell.textColor(getDigiventsContext()));
				Utility.setTextViewColor(tvDettaglio, ThemeSettings.Cell.textColor(getDigiventsContext()));
				return v;
			}
		});
		// The count is of distinct beacons seen since the screen was created, not only in the
		// latest batch.
		tvStato.setText(getString(R.string.monitor_beacon_rilevati, righe.size()));
	}
}
