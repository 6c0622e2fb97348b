/*
 * Drives a torch screen where one themed button toggles the device flash and the button label
 * follows the acceso flag. From Android M onward the torch is switched through CameraManager on
 * the first camera reporting a flash. On older versions the legacy Camera is opened in torch mode
 * and released when switched off. Every toggle goes through setFlash, which also runs when the
 * screen pauses.
 */
package com.raltalix.digivents.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.TipoOggetto;

/**
 * Torch: a button turns the back camera's flash on and off. Leaving the screen turns the flash
 * off.
 */
public class FlashActivity extends DeaActivity {

	private TextView btnFlash;
	/**
	 * True only after a switch succeeds in setFlash; showStato reads it to pick the button label.
	 */
	private boolean acceso;
	private String cameraId;
	private Camera camera;
	private String titolo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing or non-positive IdTipoOggetto leaves titolo null, so the header text is null.
		long idTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);
		TipoOggetto to = idTipoOggetto > 0 ? getApplicationData().findTipoOggetto(idTipoOggetto) : null;
		titolo = to != null ? to.getLabelTipoOggetto() : null;

		setContentView(R.layout.activity_flash);

		btnFlash = (TextView) findViewById(R.id.btnFlash);
		btnFlash.setBackground(ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext()));
		btnFlash.setTextColor(ThemeSettings.Buttons.textColor(getDigiventsContext()));

		// The button is disabled here, but showStato still runs, so the switch-on label is shown.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			btnFlash.setEnabled(false);
			Utility.showAlert(this, R.string.flash_non_disponibile);
		}
		showStato();
	}

	public void doFlashClick(View v) {
		setFlash(!acceso);
	}

	private void setFlash(boolean on) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
				// The flash camera is searched once and cached; if no camera reports
				// FLASH_INFO_AVAILABLE as true, the thrown exception lands in the catch below.
				if (cameraId == null) {
					for (String id : cm.getCameraIdList()) {
						Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
						if (flash != null && flash) {
							cameraId = id;
							break;
						}
					}
				}
				if (cameraId == null)
					throw new Exception("no flash");
				cm.setTorchMode(cameraId, on);
			} else {
				if (on) {
					camera = Camera.open();
					Camera.Parameters p = camera.getParameters();
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
					camera.startPreview();
				} else if (camera != null) {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
			}
			acceso = on;
		} catch (Exception e) {
			e.printStackTrace();
			acceso = false;
			if (camera != null) {
				camera.release();
				camera = null;
			}
			if (on)
				Utility.showAlert(this, R.string.flash_non_disponibile);
		}
		showStato();
	}

	private void showStato() {
		btnFlash.setText(acceso ? R.string.flash_spegni : R.string.flash_accendi);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (acceso)
			setFlash(false);
	}

	@Override
	public boolean hideHeaderText() {
		return false;
	}

	@Override
	public String getHeaderText() {
		return titolo;
	}
}
