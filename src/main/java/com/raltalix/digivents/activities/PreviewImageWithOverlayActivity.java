/*
 * Shows an image preview and lets the user confirm or reject it. The image is decoded from the
 * path of the intent's data URI, and both buttons take the theme's default background and text
 * colour. actionAcceptImage and actionDeleteImage end the activity with RESULT_OK or
 * RESULT_CANCELED and no result data.
 */
package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;

public class PreviewImageWithOverlayActivity extends FragmentActivity {
    public static final int ACTION_PREVIEW_IMAGE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        ImageView imagePreview = (ImageView)findViewById(R.id.image_preview);
        LinearLayout layoutConfirmButton = (LinearLayout)findViewById(R.id.layout_confirm_button);
        LinearLayout layoutCancelButton = (LinearLayout)findViewById(R.id.layout_cancel_button);

        Uri uri = getIntent().getData();
        // The URI's path is read as a plain file path, so the caller must pass a file URI.
        // decodeFile returns null for anything it cannot read, which leaves the view blank.
        Bitmap bmp = BitmapFactory.decodeFile(uri.getPath());
        imagePreview.setImageBitmap(bmp);

        Drawable gd = ThemeSettings.Buttons.getBackgroundDrawableDefault((Digivents) getApplicationContext());
        Drawable gdCancel = ThemeSettings.Buttons.getBackgroundDrawableDefault((Digivents) getApplicationContext());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layoutConfirmButton.setBackground(gd);
            layoutCancelButton.setBackground(gdCancel);
        }
        else {
            layoutConfirmButton.setBackgroundDrawable(gd);
            layoutCancelButton.setBackgroundDrawable(gdCancel);
        }
        int textColor = ThemeSettings.Buttons.textColorDefault();
        Utility.setViewGroupTextColor(layoutConfirmButton, textColor);
        Utility.setViewGroupTextColor(layoutCancelButton, textColor);
    }

    /**
     * Public with a single View argument, which is the signature Android requires for a click
     * handler named in a layout's onClick attribute.
     */
    public void actionAcceptImage(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void actionDeleteImage(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
