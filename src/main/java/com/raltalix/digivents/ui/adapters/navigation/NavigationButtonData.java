/*
 * Holds the state of one side-menu row and builds its view. The setters return this so an entry
 * can be configured in a chain. getView inflates the layout, fills icon and text, and keeps the
 * inflated view in a field. showBadgeNumber draws into that stored view, so a count that arrives
 * before getView is only kept in badgeNumber; getView itself does not draw the badge. Subclasses
 * reach the Digivents application through getDigiventsContext.
 */
package com.raltalix.digivents.ui.adapters.navigation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.R;

/**
 * An entry of the side menu: icon (fa_* string, 0 = none), text, tag, current entry and counter.
 * getView builds the row; the row's tag is the entry itself.
 */
public class NavigationButtonData {

	private final Activity activity;
	private int icon = 0;
	private String text = "";
	private Object tag;
	private boolean isCurrent = false;
	private int badgeNumber = 0;
	/**
	 * Set by each getView call and null until then; showBadgeNumber reads it.
	 */
	private View view;

	public NavigationButtonData(Activity activity) {
		this.activity = activity;
	}

	/**
	 * icon is a string resource id whose text goes into the icon TextView; 0 hides that TextView.
	 */
	public NavigationButtonData setIcon(int icon) {
		this.icon = icon;
		return this;
	}

	public NavigationButtonData setText(String text) {
		this.text = text;
		return this;
	}

	public NavigationButtonData setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public NavigationButtonData setIsCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
		return this;
	}

	public NavigationButtonData setBadgeNumber(int badgeNumber) {
		this.badgeNumber = badgeNumber;
		return this;
	}

	public int getBadgeNumber() {
		return badgeNumber;
	}

	public Object getTag() {
		return tag;
	}

	public boolean isCurrent() {
		return isCurrent;
	}

	protected Digivents getDigiventsContext() {
		return (Digivents) activity.getApplicationContext();
	}

	public View getView(LayoutInflater inflater, Resources resources, int layout) {
		// Inflated without a parent, so each call makes a new view and replaces the stored one;
		// only the latest view receives badge updates.
		view = inflater.inflate(layout, null, false);

		TextView tvIcon = (TextView) view.findViewById(R.id.left_drawer_icon_item);
		TextView tvText = (TextView) view.findViewById(R.id.left_drawer_text_item);

		if (icon != 0) {
			tvIcon.setText(resources.getString(icon));
			tvIcon.setVisibility(View.VISIBLE);
		} else {
			tvIcon.setVisibility(View.GONE);
		}

		tvText.setText(text);
		// the entry of the current screen is in bold
		Typeface tf = isCurrent ? FontSettings.getFontBold(getDigiventsContext()) : FontSettings.getFontNormal(getDigiventsContext());
		// When FontSettings returns null, the platform default typefaces are used instead, still
		// bold for the current entry.
		if (tf != null) {
			tvText.setTypeface(tf);
		} else {
			tvText.setTypeface(isCurrent ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}

		// Tagging the row with this entry lets a click handler get the entry back from the row
		// view.
		view.setTag(this);
		return view;
	}

	/**
	 * Updates the count after the row was built (e.g. when an unread count arrives): the badge is
	 * redrawn as the drawer draws it, or hidden for 0.
	 */
	protected void showBadgeNumber(int count) {
		// Stored first so the number is kept even when there is no row yet or its layout has no
		// badge view.
		badgeNumber = count;
		if (view == null) {
			return;
		}
		ImageView badge = (ImageView) view.findViewById(R.id.left_drawer_badge_item);
		if (badge == null) {
			return;
		}
		// Zero or negative counts hide the badge instead of showing 0.
		if (count <= 0) {
			badge.setVisibility(View.GONE);
			return;
		}

		// The drawable takes its width and height from the badge view's layout params; it is
		// round, with white bold text and a red border, and is filled with the transparent colour
		// passed to build.
		TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
				.width(badge.getLayoutParams().width).height(badge.getLayoutParams().height).textColor(0xFFFFFFFF).bold()
				.withBorder(1, 0xFFFF0000, 0xFFFF0000).endConfig().round();

		// Counts above 99 are capped in the label: 150 gives "99+" and 42 gives "42".
		String label = count > 99 ? "99+" : String.valueOf(count);
		badge.setImageDrawable(builder.build(label, Color.TRANSPARENT));
		badge.setVisibility(View.VISIBLE);
	}
}
