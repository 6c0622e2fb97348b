/*
 * Lets the user rotate or mirror a photo stored at the path given in the CURRENT_PHOTO_PATH extra,
 * then hands the decision back to the caller. The file is decoded once into the bitmap field. Each
 * rotate or flip builds a transformed copy, recycles the old bitmap, rewrites the same file as
 * JPEG and shows the new image. Because every edit is written at once, the file already holds the
 * edits even when the user cancels. Accept and cancel only set RESULT_OK or RESULT_CANCELED,
 * without result data, and finish.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureEditorActivity extends Activity {

    /**
     * Source and destination of every edit; the caller reads the result back from this same path.
     */
    private String currentPhotoPath;
    /**
     * The image currently shown, replaced by each edit. It is null if decoding failed, and then
     * both edits do nothing.
     */
    private Bitmap bitmap;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picture_editor);

        imageProva = (ImageView) findViewById(R.id.image_prova);

        LinearLayout ll = (LinearLayout)findViewById(R.id.button_accept);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        ll = (LinearLayout)findViewById(R.id.button_cancel);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Only the three edit buttons get the themed style; accept and cancel keep the look set in
        // the layout.
        ll = (LinearLayout)findViewById(R.id.button_rotate_m90);
        setButtonStyle(ll);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotatePicture(-90);
            }
        });
        ll = (LinearLayout)findViewById(R.id.button_rotate_90);
        setButtonStyle(ll);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotatePicture(90);
            }
        });
        ll = (LinearLayout)findViewById(R.id.button_flip);
        setButtonStyle(ll);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipPicture();
            }
        });

        currentPhotoPath = getIntent().getStringExtra("CURRENT_PHOTO_PATH");

        // decodeFile loads the whole image at full size. It returns null for a missing or
        // unreadable file, which leaves the view empty.
        bitmap = BitmapFactory.decodeFile(currentPhotoPath);
        imageProva.setImageBitmap(bitmap);
    }

    private ImageView imageProva;

    @Override
    protected void onStart() {
        super.onStart();

        // Makes the preview square, with each side equal to the display width minus 60 dp. For
        // example, a 1080 px wide screen at density 3 gives 1080 - 180 = 900 px.
        Point p = Utility.getDisplaySize(null);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageProva.getLayoutParams();
        lp.height = p.x - Math.round(60f * Utility.getDensity(null));
        lp.width = lp.height;
    }

    private void rotatePicture(int angle) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // Positive angles turn clockwise. A 90 degree turn swaps width and height, so a 4000x3000
        // photo becomes 3000x4000.
        matrix.postRotate(angle);
        // createBitmap applies the matrix and shifts the result so it starts at 0,0; filter true
        // smooths the resampled pixels.
        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The old bitmap is recycled only after the copy exists, because createBitmap reads from
        // it; the field then points to the new bitmap.
        bitmap.recycle();
        bitmap = bmp;
        FileOutputStream saveStream = null;
        try {
            saveStream = new FileOutputStream(currentPhotoPath);
            // The file is rewritten as JPEG whatever its original format was. Quality 100 keeps
            // the loss low, but every edit re-encodes the image again.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, saveStream);
        } catch (FileNotFoundException e) {

        } finally {
            // flush and close run in finally, so the stream is closed even when compress throws;
            // errors on close are ignored.
            try {
                if(saveStream != null) {
                    saveStream.flush();
                    saveStream.close();
                }
            } catch (IOException e) {
            }
        }
        imageProva.setImageBitmap(bitmap);
    }

    private void flipPicture() {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // A horizontal scale of -1 around the centre mirrors the image left to right, and width
        // and height stay unchanged.
        matrix.postScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        bitmap = bmp;
        FileOutputStream saveStream = null;
        try {
            saveStream = new FileOutputStream(currentPhotoPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, saveStream);
        } catch (FileNotFoundException e) {

        } finally {
            try {
                if(saveStream != null) {
                    saveStream.flush();
                    saveStream.close();
                }
            } catch (IOException e) {
            }
        }
        imageProva.setImageBitmap(bitmap);
    }

    private void setButtonStyle(ViewGroup button) {
        // Uses the theme's default button drawable. setBackground exists from JELLY_BEAN on; older
        // versions need the deprecated setBackgroundDrawable.
        Drawable d = ThemeSettings.Buttons.getBackgroundDrawableDefault((Digivents) getApplicationContext());
        // imposta lo sfondo del bottone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(d);
        } else {
            button.setBackgroundDrawable(d);
        }
        // Applies the theme's default button text colour to the text inside the group.
        Utility.setViewGroupTextColor(button, ThemeSettings.Buttons.textColorDefault());
    }

    /**
     * Themes the action bar and hides its extra and menu buttons. It then shows confirm and back
     * buttons that end the activity with the same results as accept and cancel.
     */
    private void customizeTopBar() {
        LinearLayout actionbar = (LinearLayout) findViewById(R.id.actionbar_container);
        actionbar.setBackgroundColor(ThemeSettings.ActionBar.fillColor((Digivents) getApplicationContext()));

        Utility.setViewGroupTextColor(actionbar, ThemeSettings.ActionBar.textColor((Digivents) getApplicationContext()));

        findViewById(R.id.button_extra).setVisibility(View.GONE);
        findViewById(R.id.menu_button).setVisibility(View.GONE);
        View v = findViewById(R.id.button_confirm);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        v = findViewById(R.id.back_button);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

}
