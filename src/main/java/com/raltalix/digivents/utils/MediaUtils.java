/*
 * Starts the camera or the gallery with startActivityForResult and turns the result into a file
 * path in the activity's cache directory. The activity must forward onActivityResult to this
 * object, which matches its own request codes. The camera path is kept in currentPhotoPath between
 * the two calls, so the same instance must receive the result. The path is delivered through
 * notifyPhoto to the activity, but only when the activity implements OnPhotoTakenListener.
 */
package com.raltalix.digivents.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Taking a photo or choosing an image from the gallery. The path of the resulting file reaches
 * the OnPhotoTakenListener (usually the activity that creates the object).
 */
public class MediaUtils {

    /**
     * Used both as request codes for startActivityForResult and as return values of takePhoto and
     * pickPicture.
     */
    public static final int ACTION_TAKE_PHOTO = 2;
    public static final int ACTION_PICK_PICTURE = 8;

    public interface OnPhotoTakenListener {
        void photoTaken(String photoPath);
    }

    private final Activity activity;
    /**
     * Set by takePhoto and read when the camera result arrives; it lives only in memory.
     */
    private String currentPhotoPath;

    private MediaUtils(Activity activity) {
        this.activity = activity;
    }

    public static MediaUtils create(Activity activity) {
        return new MediaUtils(activity);
    }

    /**
     * Opens the camera; without the permission it asks for it (code 4). Returns the requested action.
     */
    public int takePhoto(Activity act) {
        // Without the permission, the request is sent and the method returns without opening the
        // camera; the caller tries again after the permission result.
        if (!PermissionsUtils.checkForPermissions(act, PermissionsUtils.REQUEST_CAMERA, Manifest.permission.CAMERA))
            return ACTION_TAKE_PHOTO;

        // A name built from the current time, e.g. photo_1700000000000.jpg, avoids overwriting
        // earlier photos.
        File photo = new File(act.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        currentPhotoPath = photo.getAbsolutePath();
        // The FileProvider authority is the package name, so the provider declared in the manifest
        // must use the same authority.
        Uri uri = FileProvider.getUriForFile(act, act.getPackageName(), photo);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera application write the photo to the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivityForResult(intent, ACTION_TAKE_PHOTO);
        return ACTION_TAKE_PHOTO;
    }

    /**
     * Opens the gallery; without the read permission it asks for it (code 4).
     */
    public int pickPicture(Activity act) {
        if (!PermissionsUtils.checkForPermissions(act, PermissionsUtils.REQUEST_CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE))
            return ACTION_PICK_PICTURE;

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        act.startActivityForResult(intent, ACTION_PICK_PICTURE);
        return ACTION_PICK_PICTURE;
    }

    /**
     * true if the result was a photo or an image asked for by this object.
     */
    public boolean onActivityResult(int requestCode, Intent data) {
        if (requestCode == ACTION_TAKE_PHOTO) {
            if (currentPhotoPath != null)
                notifyPhoto(currentPhotoPath);
            return true;
        }
        if (requestCode == ACTION_PICK_PICTURE) {
            if (data != null && data.getData() != null) {
                try {
                    // The chosen image is copied into the cache so the listener gets a plain file
                    // path instead of a content Uri.
                    File picture = new File(activity.getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
                    InputStream in = activity.getContentResolver().openInputStream(data.getData());
                    OutputStream out = new FileOutputStream(picture);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((n = in.read(buf)) > 0)
                            out.write(buf, 0, n);
                    } finally {
                        in.close();
                        out.close();
                    }
                    notifyPhoto(picture.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        // Request codes that do not belong to this object are left to the caller.
        return false;
    }

    private void notifyPhoto(String path) {
        if (activity instanceof OnPhotoTakenListener)
            ((OnPhotoTakenListener) activity).photoTaken(path);
    }
}
