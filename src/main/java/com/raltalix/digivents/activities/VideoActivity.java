/*
 * Plays the video from the intent in a VideoView and keeps the screen on while it is open. The
 * progress bar stays until the player is prepared, and a playback error shows a toast and closes
 * the screen. The position field carries the playback time across pause and resume, and onPrepared
 * also seeks to it.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;

/**
 * Plays full screen the video of the "urlVideo" extra (url, HLS stream or local file).
 * SHOW_MEDIA_CONTROLLER (default true) shows the controls; without controls the screen closes at
 * the end of the video. For YouTube videos there is VideoViewActivity.
 */
public class VideoActivity extends Activity {

	private VideoView vvVideo;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		vvVideo = (VideoView) findViewById(R.id.vvVideo);
		final ProgressBar pbWait = (ProgressBar) findViewById(R.id.pbWait);

		String url = getIntent().getStringExtra("urlVideo");
		final boolean showMediaController = getIntent().getBooleanExtra("SHOW_MEDIA_CONTROLLER", true);

		// Nothing to play: the screen closes before any listener is set.
		if (url == null || url.trim().isEmpty()) {
			finish();
			return;
		}

		if (showMediaController) {
			MediaController mc = new MediaController(this);
			mc.setAnchorView(vvVideo);
			vvVideo.setMediaController(mc);
		}

		vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				pbWait.setVisibility(View.GONE);
				// position is 0 on the first start; after a pause, a new preparation resumes from
				// the saved point.
				vvVideo.seekTo(position);
				vvVideo.start();
			}
		});
		vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// With controls shown, the screen stays open after the video ends.
				if (!showMediaController)
					finish();
			}
		});
		vvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				pbWait.setVisibility(View.GONE);
				Utility.showToast(VideoActivity.this, getString(R.string.video_non_riproducibile));
				finish();
				// Returning true marks the error as handled, so the completion listener is not
				// called as well.
				return true;
			}
		});

		// A leading '/' is taken as a local file path; anything else, including http and HLS urls,
		// is parsed as a Uri.
		if (url.startsWith("/"))
			vvVideo.setVideoPath(url);
		else
			vvVideo.setVideoURI(Uri.parse(url));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (vvVideo != null) {
			// Saved so that onResume and onPrepared can continue from this point.
			position = vvVideo.getCurrentPosition();
			vvVideo.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// position 0 means nothing has played yet, and onPrepared starts the first playback
		// instead.
		if (vvVideo != null && position > 0) {
			vvVideo.seekTo(position);
			vvVideo.start();
		}
	}
}
