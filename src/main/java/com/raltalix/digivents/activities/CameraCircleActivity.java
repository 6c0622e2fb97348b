/*
 * Takes a photo through a camera preview that has a circular viewfinder. It crops the photo to a
 * centred square and saves it as a JPEG in the cache directory, under the name passed in
 * SAVE_FILE_NAME. PreviewImageWithOverlayActivity shows the file, and if it returns RESULT_OK the
 * file is uploaded to S3 under the event's Foto/CheckIn folder. The returned URL becomes the
 * user's check-in picture: the user is saved to the server on a separate thread, and the image is
 * put into the image loader's disk cache before finishing with RESULT_OK. The static isSet flag
 * lets the preview layout be sized only once per start, and onStop clears it.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.gateways.AmazonS3Gateway;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.ui.components.CustomSurfaceView;
import com.raltalix.digivents.ui.components.fontawesome.ButtonAwesome;
import com.raltalix.digivents.utils.PermissionsUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class CameraCircleActivity extends Activity{

	/**
	 * The intent extra key for the file name; it is required, since a null name makes the File
	 * constructor below throw NullPointerException.
	 */
	public static final String SAVE_FILE_NAME = "SAVE_FILE_NAME";

	private CustomSurfaceView csvPreview;
	private ButtonAwesome baCapture;
	private File savePath;
	private RelativeLayout rlSurfaceView;
	private ImageView ivMirino = null;
	/**
	 * Static, so it is shared by all instances; the first preview-size callback sets it and onStop
	 * clears it.
	 */
	private static boolean isSet = false;

	private Digivents getDigiventsContext(){
		return (Digivents)getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_circle);

		csvPreview = (CustomSurfaceView) findViewById(R.id.csv_preview);
		baCapture = (ButtonAwesome) findViewById(R.id.ba_capture);
		rlSurfaceView = (RelativeLayout) findViewById(R.id.surface_view_layout);

		// This local shadows the field; the field receives the full file path once the folder
		// exists.
		File savePath = getCacheDir();
		// When either config flag allows it, files go in a subfolder named after the event id;
		// otherwise they go straight in the cache directory.
		if (getDigiventsContext().getConfigConstants().DIGIVENTS_READY || !getDigiventsContext().getConfigConstants().EVENTO_SINGOLO ) {
			savePath = new File(savePath, "" + getDigiventsContext().getApplicationData().ID_EVENTO());		
		}
		if( !savePath.exists() ) {
			savePath.mkdirs();
		}
		String saveFileName = getIntent().getStringExtra(SAVE_FILE_NAME);
		this.savePath = new File(savePath, saveFileName);
		
		setStyle();

	}

	private void setStyle() {

		GradientDrawable gd = new GradientDrawable();
		// The radius is 10 density-independent units in pixels, for example 10 × 2.0 = 20 px on a
		// density-2 screen.
		gd.setCornerRadius(10 * Utility.getDensity(CameraCircleActivity.this)); 
		gd.setColor(Color.LTGRAY);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			baCapture.setBackground(gd);
		} else{
			baCapture.setBackgroundDrawable(gd);
		}

		Utility.setTextViewColor(baCapture, Color.DKGRAY);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Whether camera permission is already granted is passed as the force flag.
		if (PermissionsUtils.checkForPermissionsCamera(this )) {
			initSurfaceView(true);	
		} else {
			initSurfaceView(false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the camera request is handled here; if permission is still missing, the preview
		// stays as onStart left it.
		if( requestCode == PermissionsUtils.REQUEST_CAMERA ) {
			if (PermissionsUtils.checkForPermissionsCamera(this)) {
				initSurfaceView(true);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void initSurfaceView(boolean force){
		final Point size = Utility.getDisplaySize(this);
		csvPreview.startPreview(size, force, new CustomSurfaceView.OnSetPreviewSize() {

			@Override
			public void done(final Camera.Size previewSize) {

				// Only the first callback after a start resizes the layout and adds the
				// viewfinder.
				if (!isSet) {
					isSet = true;
					int w;
					int h;
					
					int rotation = getWindowManager().getDefaultDisplay().getRotation();
	                // On a tall screen the shorter preview side becomes the width: a 1280×720
	                // preview on a 1080×1920 display gives w = 720 and h = 1280.
	                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
	                    // rotation is portrait mode, swap the width and height
	                    if (size.y>size.x) {
	                    	w = Math.min(previewSize.width, previewSize.height);
	    					h = Math.max(previewSize.width, previewSize.height);	
	                    }else{
	                    	w = Math.max(previewSize.width, previewSize.height);
	    					h = Math.min(previewSize.width, previewSize.height);	
	                    }
	                } else {
						// In a 90° or 270° rotation the longer side is always horizontal.
						w = Math.max(previewSize.width, previewSize.height);
						h = Math.min(previewSize.width, previewSize.height);
	                }
                
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);

					rlSurfaceView.setLayoutParams(lp);

					// After a restart the layout is built again: the earlier viewfinder goes first.
					rlSurfaceView.removeView(ivMirino);
					ivMirino = new ImageView(CameraCircleActivity.this);
                    Drawable d = getResources().getDrawable(R.drawable.shape_circle);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ivMirino.setBackground(d);
                    } else {
                        ivMirino.setBackgroundDrawable(d);
                    }

					int min = Math.min(previewSize.width, previewSize.height);
					// The viewfinder diameter is 80% of the shorter preview side, for example 720
					// × 0.8 = 576 px.
					final int sizeMirino = Math.round(min * 0.8f);

					lp = new RelativeLayout.LayoutParams(sizeMirino, sizeMirino);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);

					ivMirino.setLayoutParams(lp);

					rlSurfaceView.addView(ivMirino);

				}
			}
		});

	}

	public void takePhotoAction (View v){
		csvPreview.takePhoto (new CustomSurfaceView.PhotoTakenV2() {
			@Override
			public void done(final Bitmap photo) {
				try {
					// Deleting and recreating the file overwrites any earlier photo with the same
					// name.
					if( savePath.exists() ) {
						savePath.delete();
					}
					savePath.createNewFile();

					Bitmap bmp = cropBitmap(photo);

					photo.recycle();

					FileOutputStream os = new FileOutputStream(savePath);
					// JPEG quality 100 keeps the highest quality that compression allows.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();

					// start preview
					Intent i = new Intent(CameraCircleActivity.this, PreviewImageWithOverlayActivity.class);
					i.setData(Uri.fromFile(savePath));
					// The preview's result is handled in onActivityResult under this request code.
					startActivityForResult(i, PreviewImageWithOverlayActivity.ACTION_PREVIEW_IMAGE);

	
				} catch (Exception e) {
					// Any failure while writing the file closes the activity without setting a
					// result.
					finish();
				} 
			}
		});


	}

	/**
	 * Keeps the centred square whose side is the shorter dimension: 1080×1920 gives size 1080,
	 * left 0, top 960 − 540 = 420; 1920×1080 gives left 420, top 0; a square image keeps left 0,
	 * top 0.
	 */
	public static Bitmap cropBitmap (Bitmap bmp){
		int size = Math.min(bmp.getWidth(), bmp.getHeight());

		int left = 0;
		if (bmp.getHeight() > bmp.getWidth()) {
			left = 0;
		} else {
			left = (bmp.getWidth()/2 )- (size/2);
		}
		int top = 0;
		if (bmp.getHeight() > bmp.getWidth()) {
			top = (bmp.getHeight()/2) - (size/2);
		} else {
			top = 0;
		}

		Bitmap mBitmapCropped = Bitmap.createBitmap(bmp, left, top, size, size );
		return mBitmapCropped;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if( requestCode == PreviewImageWithOverlayActivity.ACTION_PREVIEW_IMAGE ) {
			if( resultCode == RESULT_OK ) {

				final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));

				// The target key becomes <eventId>/Foto/CheckIn/<saved file name>.
				String uploadFileDir = getDigiventsContext().getApplicationData().ID_EVENTO() + "/Foto/" + "CheckIn";
				File tgtFilePath = new File(uploadFileDir, savePath.getName());

				AmazonS3Gateway.upload(
						this,
						savePath,
						tgtFilePath,
						new AsyncCallback<String>(){

							@Override
							public void done(String s3url) {

								// The URL is stored on the local user before the server save so
								// that the app sees the new picture straight away.
								EvtUser u = getDigiventsContext().getApplicationData().USER_FULL();
								u.setCheckInPictureUrl(s3url);
								getDigiventsContext().getApplicationData().USER_FULL(u);
								saveAsync(u);

								// aggiunge la foto anche nella cache
								ImageLoader il = ImageLoader.getInstance();

								DiskCache dc = il.getDiskCache();
								try {
									if (dc.get(s3url)!=null) {
										// The local file is stored under the S3 URL key, so the
										// image loader can show the picture without downloading
										// it.
										dc.save(s3url, BitmapFactory.decodeFile(savePath.getAbsolutePath()));	
									} else{
										dc.save(s3url, BitmapFactory.decodeFile(savePath.getAbsolutePath()));
									}
								} catch (Exception e) {
									try {
										// If storing the image fails, an empty entry is tried, and
										// if that also fails the whole disk cache is cleared.
										dc.save(s3url, null);
									} catch (Exception e2) {
										dc.clear();
									}

								}

								// Clearing the memory cache stops an older bitmap for the same URL
								// from being shown.
								il.getMemoryCache().clear();

								progress.dismiss();
								setResult(Activity.RESULT_OK);
								finish();

							}
						});
			} else {
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();
			}
		} else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs the blocking Retrofit call on its own thread, sending the stored "AUTH_COOKIE"
	 * preference with the user.
	 */
	private void saveAsync( final EvtUser u ) {
		new Thread( new Runnable() {
			public void run() {
				try {
					String cookie = Utility.loadUserPreference(getApplication(), "AUTH_COOKIE");
					Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUser( cookie, u);

					Response<ServiceResponse<EvtUser>> resp = call.execute();
					ServiceResponse<EvtUser> res = resp.body();
					// Retrofit gives a null body for unsuccessful HTTP responses, so only the
					// status code is logged.
					if( res == null ) {
						Log.e("US", "saveUser failed: HTTP " + resp.code());
						return;
					}
					Log.d("US", res.status + "-" + res.error);
					// Only an "ok" status updates the login fields and the chat push channel
					// "chat_<id>" from the returned user.
					if( "ok".equalsIgnoreCase(res.status) ) {

						getDigiventsContext().getApplicationData().LOGGED = true;
						getDigiventsContext().getApplicationData().USER(res.result.getUser());
						getDigiventsContext().getApplicationData().PASSWORD(res.result.getPass());
						getDigiventsContext().getApplicationData().ID_USER(Long.valueOf(res.result.getId()));

						try {
							if( res.result.isChat() ) {
								((Digivents) getApplicationContext()).getPushProvider().subscribeChannel("chat_" +  res.result.getId());
							} else {
								((Digivents) getApplicationContext()).getPushProvider().unsubscribeChannel("chat_" +  res.result.getId());
							}
						} catch( Exception e ) {
							// A push-channel failure is only logged, and the full user is still
							// stored afterwards.
							e.printStackTrace();
						}

						getDigiventsContext().getApplicationData().USER_FULL(res.result);

					}
				} catch (IOException e) {
					Log.e("US", "saveUser failed", e);
				}
			}
		}).start();
	}


	@Override
	public void onBackPressed() {
		// Back closes the activity without setting a result.
		super.finish();
	}
	
	@Override
	protected void onStop() {
		// Cleared so that the next start sizes the preview layout again.
		isSet = false;
		super.onStop();
	}

}
