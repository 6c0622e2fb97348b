/*
 * Shows a live camera preview through the deprecated android.hardware.Camera API and takes still
 * photos. Two flags tie the surface lifecycle to caller requests: a forced startPreview sets
 * pending, and the camera opens once surfaceReady is also true, whichever of the two comes last.
 * openCamera picks a camera, sets orientation, preview size and picture size, starts the preview
 * and reports the preview size in use. surfaceDestroyed clears both flags and releases the camera.
 * takePhoto decodes the JPEG, turns it by the rotation computed at opening and restarts the
 * preview before handing the bitmap back.
 */
package com.raltalix.digivents.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera preview (the front camera if there is one) on a SurfaceView. The camera is opened when
 * the surface exists and startPreview has been called with force, and is released when the
 * surface is destroyed.
 */
@SuppressWarnings("deprecation")
public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnSetPreviewSize {
        void done(Camera.Size previewSize);
    }

    public interface PhotoTakenV2 {
        void done(Bitmap photo);
    }

    private Camera camera;
    /**
     * Index returned by findCamera, -1 until a camera has been looked up; isFrontCamera and
     * computeRotation read it.
     */
    private int cameraId = -1;
    /**
     * Display orientation set at opening; rotate reuses it when turning photos.
     */
    private int rotation = 0;
    private boolean surfaceReady = false;
    /**
     * Set by a forced startPreview and cleared when the camera opens or the surface is destroyed,
     * so each request opens the camera at most once.
     */
    private boolean pending = false;
    private Point displaySize;
    private OnSetPreviewSize onSetPreviewSize;

    public CustomSurfaceView(Context context) {
        super(context);
        init();
    }

    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
    }

    /**
     * force is true when the camera may be opened (permission granted): an open camera is then
     * restarted. Without force only an already open camera keeps its preview.
     */
    public void startPreview(Point size, boolean force, OnSetPreviewSize cb) {
        // Size and callback are stored even without force, so a later opening uses them.
        this.displaySize = size;
        this.onSetPreviewSize = cb;

        if (!force) {
            return;
        }
        pending = true;
        // If the surface does not exist yet, pending stays true and surfaceCreated opens the
        // camera later.
        if (surfaceReady) {
            openCamera();
        }
    }

    public void takePhoto(final PhotoTakenV2 cb) {
        // Does nothing, and never calls cb, when no camera is open.
        if (camera == null) {
            return;
        }
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    // decodeByteArray returns null for data it cannot decode; in that case no
                    // callback is made.
                    Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (photo != null) {
                        photo = rotate(photo);
                    }
                    // takePicture stops the preview: restart it
                    try {
                        // Restarts the preview on the camera passed to the callback; a failure is
                        // swallowed and the photo is still delivered.
                        cam.startPreview();
                    } catch (Exception ignored) {
                    }
                    if (photo != null && cb != null) {
                        cb.done(photo);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (pending) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Clearing pending means a new forced startPreview is needed once the surface comes back.
        pending = false;
        releaseCamera();
    }

    private void openCamera() {
        pending = false;
        // Any camera still held is released first, so only one stays open and a repeated call
        // restarts it.
        releaseCamera();

        try {
            cameraId = findCamera();
            // A device with no camera leaves camera null, so takePhoto then does nothing.
            if (cameraId < 0) {
                return;
            }
            camera = Camera.open(cameraId);

            rotation = computeRotation();
            camera.setDisplayOrientation(rotation);

            Camera.Parameters params = camera.getParameters();
            // The preview size depends on displaySize from startPreview, while the picture size is
            // simply the largest supported one.
            Camera.Size previewSize = choosePreviewSize(params.getSupportedPreviewSizes());
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height);
            }
            Camera.Size pictureSize = chooseLargest(params.getSupportedPictureSizes());
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous focus is set only when listed, because setParameters throws on an
            // unsupported value.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);

            camera.setPreviewDisplay(getHolder());
            camera.startPreview();

            if (onSetPreviewSize != null) {
                // Parameters are read back so the callback gets the preview size the camera
                // actually applied.
                onSetPreviewSize.done(camera.getParameters().getPreviewSize());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening releases a half-set-up camera and leaves camera null.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            // stopPreview errors are ignored so release still runs and the field is cleared.
            camera.release();
            camera = null;
        }
    }

    private int findCamera() {
        int count = Camera.getNumberOfCameras();
        if (count <= 0) {
            return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // With no front-facing camera, index 0 is used.
        return 0;
    }

    private boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Degrees to turn the camera image so it appears upright on the current display.
     */
    private int computeRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: degrees = 0; break;
            }
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: orientation 270 with the display at 90 gives (270+90)%360 = 0,
            // then (360-0)%360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensates for the mirror
        } else {
            // Back camera example: orientation 90 with the display at 0 gives (90-0+360)%360 = 90.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * The largest preview size that fits the display, either way round.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        if (displaySize == null) {
            return chooseLargest(sizes);
        }
        // Long side is compared with long side and short with short, so a 1080x1920 portrait
        // display accepts a 1920x1080 preview.
        int maxLong = Math.max(displaySize.x, displaySize.y);
        int maxShort = Math.min(displaySize.x, displaySize.y);

        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            int l = Math.max(s.width, s.height);
            int sh = Math.min(s.width, s.height);
            if (l <= maxLong && sh <= maxShort) {
                // Among the sizes that fit, the largest area wins; on a tie the earlier one is
                // kept.
                if (best == null || s.width * s.height > best.width * best.height) {
                    best = s;
                }
            }
        }
        if (best == null) {
            // none fits the screen: the smallest
            for (Camera.Size s : sizes) {
                if (best == null || s.width * s.height < best.width * best.height) {
                    best = s;
                }
            }
        }
        return best;
    }

    private Camera.Size chooseLargest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Largest area wins; a null or empty list gives null, which both callers check
                // before setting a size.
                if (best == null || s.width * s.height > best.width * best.height) {
                    best = s;
                }
            }
        }
        return best;
    }

    /**
     * Turns the JPEG as the preview shows it; the front camera picture is mirrored like its
     * preview.
     */
    private Bitmap rotate(Bitmap photo) {
        Matrix m = new Matrix();
        boolean front = isFrontCamera();
        int degrees;
        if (front) {
            // the front camera's jpeg is not mirrored: rotate as the camera does, then mirror
            degrees = (360 - rotation) % 360;
            m.postRotate(degrees);
            m.postScale(-1, 1);
        } else {
            degrees = rotation;
            m.postRotate(degrees);
        }
        // A back camera with no rotation returns the same bitmap; the front camera always gets a
        // new, mirrored one.
        if (degrees == 0 && !front) {
            return photo;
        }
        Bitmap rotated = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
        // createBitmap may return the source itself, so the source is recycled only when a new
        // bitmap was made; after that only the returned bitmap may be used.
        if (rotated != photo) {
            photo.recycle();
        }
        return rotated;
    }
}
