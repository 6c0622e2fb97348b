/*
 * Plays a YouTube video named by the "pathVideo" extra. A bare id is turned into an embed URL, and
 * then the player view is initialized asynchronously with the developer key. On success the player
 * goes fullscreen and loads the id that extractYoutubeId takes from that URL. On failure, a
 * recoverable error shows a dialog with request code 1, whose result triggers a retry in
 * onActivityResult; other failures show a toast.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;

import java.net.MalformedURLException;
import java.net.URL;

public class VideoViewActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {
	private YouTubePlayerView yt;
	/**
	 * Null until onInitializationSuccess runs, and reset to null on failure.
	 */
	private YouTubePlayer ytPlayer;

	private String pathVideo;

	public ApplicationData_V2 getApplicationData() {
		return ((Digivents) getApplicationContext()).getApplicationData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_video);

		pathVideo = getIntent().getStringExtra("pathVideo");
		// A value that neither starts with "http" nor mentions youtube.com gets the embed prefix,
		// so extractYoutubeId later takes its "/embed/" branch and returns the bare id again.
		if (!pathVideo.toLowerCase().startsWith("http") && !pathVideo.toLowerCase().contains("youtube.com"))
			pathVideo = "http://www.youtube.com/embed/" + pathVideo;
		// Initializing video player with developer key
		yt = (YouTubePlayerView) findViewById(R.id.ytVideo);
		ytPlayer = null;
		yt.initialize(ApplicationData_V2.YT_DEVELOPER_KEY, this);

		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		Utility.setAppFont(mContainer, this);
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult result) {
		if (result.isUserRecoverableError()) {
			// Request code 1 is the one onActivityResult checks before retrying.
			result.getErrorDialog(this, 1).show();
		} else {
			String errorMessage = String.format(
					getString(R.string.error_player), result.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
		ytPlayer = null;
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
			boolean wasRestored) {

		ytPlayer = player;

		try {
			// Fullscreen is forced, and the button to leave it is hidden.
			ytPlayer.setFullscreen(true);
			ytPlayer.setShowFullscreenButton(false);

			String id = extractYoutubeId(pathVideo);
			ytPlayer.loadVideo(id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Toast.makeText(this, String.format(getString(R.string.error_player), e.toString()),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Retry initialization if user performed a recovery action
			yt.initialize(ApplicationData_V2.YT_DEVELOPER_KEY, this);
		}
	}

	/**
	 * Short links and "/embed/" URLs yield their last path segment. Other URLs yield the "v"
	 * parameter of their query string; for example "watch?v=abc&t=5" gives "abc". The result is
	 * null when there is no "v", also when there is no query string.
	 */
	protected String extractYoutubeId(String url) throws MalformedURLException {
		String id = null;
		if (url.toLowerCase().contains("youtu.be") || url.toLowerCase().contains("/embed/")) {
			// Query and fragment are cut off first. For example, ".../embed/abc?rel=0" gives the
			// path ending "/embed/abc" and then the id "abc".
			String path = url.split("[?#]")[0];
			id = path.substring(path.lastIndexOf('/') + 1);
		} else {
			// A malformed URL throws here; onInitializationSuccess catches it and shows the player
			// error toast.
			URL myUrl = new URL(url);
			String[] param = myUrl.getQuery() != null ? myUrl.getQuery().split("&") : new String[0];
			for (String s : param) {
				String[] param1 = s.split("=");
				// If "v" appears more than once, the last one wins.
				if (param1[0].equals("v"))
					id = param1[1];
			}
		}
		return id;
	}
}
