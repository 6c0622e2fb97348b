/*
 * Draws a FontAwesome glyph, read from a string resource, as text on a canvas, scaled to the
 * drawable's bounds. The Builder holds size and colour until build, which loads the string and the
 * typeface at that moment. When the application font is not available, the paint keeps the default
 * typeface.
 */
package com.raltalix.digivents.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * FontAwesome icon (fa_* string) drawn as a square Drawable with sides of size pixels.
 */
public class DrawableAwesome extends Drawable {

    private final String glyph;
    private final int size;
    private final Paint paint;

    private DrawableAwesome(String glyph, int size, int color, Typeface typeface) {
        this.glyph = glyph;
        this.size = size;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(color);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setStyle(Paint.Style.FILL);
        if (typeface != null) {
            this.paint.setTypeface(typeface);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uses the smaller side so the glyph fits a square inside non-square bounds; bounds that
        // were never set (width or height 0) fall back to size.
        int side = Math.min(bounds.width(), bounds.height());
        if (side <= 0) {
            side = size;
        }
        // The text size in pixels equals the side, e.g. bounds of 48 x 64 give a 48 px glyph.
        paint.setTextSize(side);
        // centres the glyph vertically on the baseline
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2f;
        // Example: ascent -28 and descent 8 give an offset of +10, so the baseline sits 10 px
        // below the centre and the glyph's middle lands on the centre.
        canvas.drawText(glyph, bounds.exactCenterX(), y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Layouts that use the intrinsic size get a size x size square, 32 px unless setSize was
        // called.
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the glyph's own pixels are painted, so the rest of the bounds stays see-through.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final Context context;
        private final int faStringRes;
        /**
         * Defaults are 32 px and black.
         */
        private int size = 32;
        private int color = Color.BLACK;

        public Builder(Context context, int faStringRes) {
            this.context = context;
            this.faStringRes = faStringRes;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public DrawableAwesome build() {
            String glyph = context.getResources().getString(faStringRes);
            // The typeface may be null, for example in a layout preview; the drawable then draws
            // with the default font.
            return new DrawableAwesome(glyph, size, color, TextAwesome.getFontAwesome(context));
        }
    }
}
