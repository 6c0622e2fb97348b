/*
 * Replacement for the android-viewbadger library (BadgeView). A small round-cornered label that
 * show() puts over a corner of its target view: the target is wrapped, in its place in its parent,
 * by a FrameLayout that holds the target and the badge on top of it.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    // Positions as setBadgePosition takes them: 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre.
    private static final int[] POSITION_GRAVITY = {
            Gravity.TOP | Gravity.RIGHT,
            Gravity.TOP | Gravity.LEFT,
            Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT,
            Gravity.BOTTOM | Gravity.RIGHT,
            Gravity.CENTER
    };

    private final View target;
    private int badgePosition = 2;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;

        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int padH = Math.round(5 * density);
        setPadding(padH, 0, padH, 0);
        setMinWidth(Math.round(16 * density));
        setMinHeight(Math.round(16 * density));
        setVisibility(View.GONE);
    }

    public void setBadgePosition(int position) {
        this.badgePosition = position;
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity();
            requestLayout();
        }
    }

    public void show() {
        show(false);
    }

    public void show(boolean animate) {
        if (getParent() == null && !attachToTarget())
            return;
        if (animate && getVisibility() != View.VISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private int gravity() {
        return badgePosition > 0 && badgePosition < POSITION_GRAVITY.length ? POSITION_GRAVITY[badgePosition] : POSITION_GRAVITY[0];
    }

    /**
     * The target is wrapped here, at the first show(), rather than when the badge is built as the
     * android-viewbadger library does it; a target that has no ViewGroup parent by then gets no
     * badge, and show() returns without showing it.
     */
    private boolean attachToTarget() {
        if (target == null || !(target.getParent() instanceof ViewGroup))
            return false;
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container;
        if (parent instanceof BadgeContainer) {
            container = (FrameLayout) parent;
        } else {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            container = new BadgeContainer(getContext());
            container.setId(View.NO_ID);
            parent.addView(container, index, lp);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity());
        container.addView(this, badgeLp);
        return true;
    }

    /** The frame that takes the target's place; a second badge on the same target joins it. */
    private static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
        }
    }
}
