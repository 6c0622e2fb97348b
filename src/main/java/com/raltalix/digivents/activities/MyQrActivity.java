/*
 * Displays the logged-in user's QR code as an image, together with the full name and the code
 * text. onCreate gets the user from getApplicationData().USER_FULL(). Without a user, or with an
 * empty code, it hides the image and the code text and shows a not-available message. Otherwise
 * encode renders the code with ZXing's QRCodeWriter into a square bitmap whose side is 80% of the
 * shorter screen side.
 */
package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUser;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the logged-in user's QR code (EvtUser.getQrCode()), to be read for check-in and the
 * business-card exchange.
 */
public class MyQrActivity extends DeaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_qr);

		ImageView ivQrCode = (ImageView) findViewById(R.id.ivQrCode);
		TextView tvNome = (TextView) findViewById(R.id.tvNome);
		TextView tvQrCode = (TextView) findViewById(R.id.tvQrCode);

		int textColor = ThemeSettings.textColorDefault(getDigiventsContext());
		Utility.setTextViewColor(tvNome, textColor);
		Utility.setTextViewColor(tvQrCode, textColor);
		Utility.setTextViewTypeface(tvNome);

		EvtUser user = getApplicationData().USER_FULL();
		if (user == null || user.getQrCode().isEmpty()) {
			ivQrCode.setVisibility(View.GONE);
			tvQrCode.setVisibility(View.GONE);
			tvNome.setText(R.string.my_qr_non_disponibile);
			return;
		}

		tvNome.setText(user.getFullName());
		tvQrCode.setText(user.getQrCode());

		// 80% of the shorter screen side, e.g. 1080×1920 gives 864 px.
		int size = (int) (Math.min(Utility.getDisplaySize(this).x, Utility.getDisplaySize(this).y) * 0.8);
		try {
			ivQrCode.setImageBitmap(encode(user.getQrCode(), size));
		} catch (WriterException e) {
			e.printStackTrace();
			ivQrCode.setVisibility(View.GONE);
		}
	}

	/**
	 * Encodes the text as UTF-8 so non-ASCII characters survive, with a one-module margin. Each
	 * matrix cell becomes one black or white ARGB pixel, stored row-major at index y*w + x, and
	 * the bitmap is built from that array.
	 */
	private static Bitmap encode(String text, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);

		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		// The pixel array is sized from the matrix itself rather than from size.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	@Override
	public boolean hideHeaderText() {
		return false;
	}

	@Override
	public String getHeaderText() {
		return getString(R.string.left_drawer_qrcode_item_text);
	}
}
