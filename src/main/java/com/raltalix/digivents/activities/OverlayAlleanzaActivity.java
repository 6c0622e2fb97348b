/*
 * Lets the user take a photo, preview it, edit it in PictureEditorActivity and share it with an
 * overlay drawable drawn over it. Each step works on the same cache file, photoFile: the camera
 * writes it through a FileProvider URI, the editor gets its absolute path, and onActivityResult
 * reloads it with showFoto after either request returns. Sharing draws the overlay onto a
 * full-size decode of the file, writes the result to a second cache JPEG and sends it through
 * ACTION_SEND. The edit and share buttons appear only while photoFile exists and is non-empty.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;

import java.io.File;
import java.io.FileOutputStream;

/**
 * "Mostra la tua impronta": takes a photo, shows it under the event's frame, lets the user turn
 * or mirror it with PictureEditorActivity and share the photo with the frame.
 */
public class OverlayAlleanzaActivity extends DeaActivity {

	/**
	 * Both codes are handled the same way in onActivityResult; they only tell the two requests
	 * apart.
	 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 201;
	private static final int EDIT_PHOTO_REQUEST_CODE = 202;

	private ImageView ivFoto;
	private LinearLayout btnModifica;
	private LinearLayout btnCondividi;
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_overlay_alleanza);

		ivFoto = (ImageView) findViewById(R.id.ivFoto);
		LinearLayout btnScatta = (LinearLayout) findViewById(R.id.btnScatta);
		btnModifica = (LinearLayout) findViewById(R.id.btnModifica);
		btnCondividi = (LinearLayout) findViewById(R.id.btnCondividi);

		int textColor = ThemeSettings.Buttons.textColor(getDigiventsContext());
		for (LinearLayout b : new LinearLayout[]{btnScatta, btnModifica, btnCondividi}) {
			b.setBackground(ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext()));
			Utility.setViewGroupTextColor(b, textColor);
		}

		// A fixed file name, so a photo left in the cache from an earlier visit is shown again at
		// once.
		photoFile = new File(getCacheDir(), "impronta.jpg");
		showFoto();
	}

	public void doScattaClick(View v) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// resolveActivity returns null when no app can take pictures; an alert is shown instead.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Through EXTRA_OUTPUT the camera app writes the full-size photo straight into
			// photoFile. The authority is the package name, so a FileProvider with that authority
			// must be declared in the manifest; the URI flags let the camera app write to it.
			Uri photoURI = FileProvider.getUriForFile(getBaseContext(), getPackageName(), photoFile);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
		} else {
			Utility.showAlert(this, R.string.overlay_fotocamera_non_disponibile);
		}
	}

	public void doModificaClick(View v) {
		Intent i = new Intent(this, PictureEditorActivity.class);
		i.putExtra("CURRENT_PHOTO_PATH", photoFile.getAbsolutePath());
		startActivityForResult(i, EDIT_PHOTO_REQUEST_CODE);
	}

	public void doCondividiClick(View v) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inMutable is needed so the Canvas can draw into the decoded bitmap. If the file
			// cannot be decoded, result is null and the Canvas constructor throws, which is caught
			// below.
			opt.inMutable = true;
			Bitmap result = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opt);
			Canvas canvas = new Canvas(result);
			Drawable overlay = ContextCompat.getDrawable(this, R.drawable.overlay_alleanza);
			// The overlay is stretched over the whole photo, whatever its proportions.
			overlay.setBounds(0, 0, result.getWidth(), result.getHeight());
			overlay.draw(canvas);

			File shareFile = new File(getCacheDir(), "impronta_condivisa.jpg");
			FileOutputStream out = new FileOutputStream(shareFile);
			result.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			Uri uri = FileProvider.getUriForFile(this, getPackageName(), shareFile);
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Intent chooser = Intent.createChooser(sharingIntent, getString(R.string.overlay_condividi));
			chooser.putExtra("no_main", true);
			startActivity(chooser);
		} catch (Exception e) {
			e.printStackTrace();
			Utility.showAlert(this, e.getMessage());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Utility.showAlert(this, e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not checked, so even a cancelled capture or edit reloads the file and
		// shows whatever it now contains.
		if (requestCode == TAKE_PHOTO_REQUEST_CODE || requestCode == EDIT_PHOTO_REQUEST_CODE) {
			showFoto();
		}
	}

	private void showFoto() {
		boolean presente = photoFile.exists() && photoFile.length() > 0;
		if (presente) {
			// the photo is scaled to the screen width so as not to take too much memory
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// This first pass reads only the dimensions into outWidth, without allocating pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opt);
			int w = Utility.getDisplaySize(this).x;
			// An integer ratio of photo width to screen width, never below 1: a 4000 px photo on a
			// 1080 px screen gives 3, and a photo narrower than the screen gives 1.
			opt.inSampleSize = Math.max(1, opt.outWidth / Math.max(1, w));
			opt.inJustDecodeBounds = false;
			ivFoto.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opt));
		} else {
			ivFoto.setImageDrawable(null);
		}
		btnModifica.setVisibility(presente ? View.VISIBLE : View.GONE);
		btnCondividi.setVisibility(presente ? View.VISIBLE : View.GONE);
	}
}
