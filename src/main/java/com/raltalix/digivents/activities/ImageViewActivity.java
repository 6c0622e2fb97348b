/*
 * Shows one image, or a gallery of images, full screen in a ViewPager. onCreate reads the extras;
 * when "urls" is missing or empty, it falls back to a one-element array holding "image" and drops
 * titles. The pager starts at the first url equal to "image", or at 0 if none matches. Each page
 * is an ImageView created on demand and filled through ImageLoader, and showTitolo updates the
 * caption for every selected page.
 */
package com.raltalix.digivents.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Full-screen image viewer. Extra "image" (url or file path); with "urls" (and "titles") the
 * gallery's images are scrolled starting from "image". With SHOW_BACKGROUND_APP the background
 * is the app's, otherwise black.
 */
public class ImageViewActivity extends DeaActivity {

	private String[] urls;
	private String[] titles;
	private TextView tvTitolo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_view);

		if (!getIntent().getBooleanExtra("SHOW_BACKGROUND_APP", false)) {
			findViewById(R.id.rlImageView).setBackgroundColor(Color.BLACK);
		}

		String image = getIntent().getStringExtra("image");
		urls = getIntent().getStringArrayExtra("urls");
		titles = getIntent().getStringArrayExtra("titles");
		// titles is dropped together with urls, so a leftover titles array cannot caption the
		// single image.
		if (urls == null || urls.length == 0) {
			urls = new String[]{image};
			titles = null;
		}

		// Linear search for the tapped image; with duplicate URLs the first occurrence is chosen.
		int start = 0;
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] != null && urls[i].equals(image)) {
				start = i;
				break;
			}
		}

		tvTitolo = (TextView) findViewById(R.id.tvTitolo);
		ViewPager vpImmagini = (ViewPager) findViewById(R.id.vpImmagini);
		vpImmagini.setAdapter(new ImmaginiAdapter());
		vpImmagini.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitolo(position);
			}
		});
		vpImmagini.setCurrentItem(start, false);
		// Called directly so the starting page also gets its caption, not only pages reached by
		// swiping.
		showTitolo(start);
	}

	/**
	 * The caption is hidden when titles is null, the position lies beyond titles, or the title is
	 * blank, so a shorter titles array just leaves the later pages uncaptioned.
	 */
	private void showTitolo(int position) {
		String titolo = titles != null && position < titles.length ? titles[position] : null;
		if (titolo == null || titolo.trim().isEmpty()) {
			tvTitolo.setVisibility(View.GONE);
		} else {
			tvTitolo.setText(titolo);
			tvTitolo.setVisibility(View.VISIBLE);
		}
	}

	private static String toUri(String image) {
		if (image == null)
			return null;
		if (image.startsWith("/"))
			return "file://" + image;
		return image;
	}

	private class ImmaginiAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity check
			// suffices.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(ImageViewActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setAdjustViewBounds(true);
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(toUri(urls[position]), iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
