/*
 * Replacement for the TextDrawable library (the variant the app calls: builder(Typeface), a border
 * with its own fill colour, build(Bitmap)). A round drawable that shows a short text, or a bitmap
 * cropped to the circle, over a fill, inside a border ring.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    public interface IBuilder {
        TextDrawable build(String text, int color);

        TextDrawable build(Bitmap bitmap);
    }

    public static Builder builder(Typeface typeface) {
        return new Builder(typeface);
    }

    public static class Builder implements IBuilder {
        private final Typeface typeface;
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private boolean bold;
        private int borderThickness;
        private int borderColor;
        private int fillColor = Color.TRANSPARENT;

        private Builder(Typeface typeface) {
            this.typeface = typeface;
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        public Builder withBorder(int thickness, int borderColor, int fillColor) {
            this.borderThickness = thickness;
            this.borderColor = borderColor;
            this.fillColor = fillColor;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public IBuilder round() {
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color, null);
        }

        @Override
        public TextDrawable build(Bitmap bitmap) {
            return new TextDrawable(this, null, Color.TRANSPARENT, bitmap);
        }
    }

    private final int width;
    private final int height;
    private final String text;
    private final Bitmap bitmap;
    private final int borderThickness;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    private TextDrawable(Builder b, String text, int color, Bitmap bitmap) {
        this.width = b.width;
        this.height = b.height;
        this.text = text;
        this.bitmap = bitmap;
        this.borderThickness = Math.max(0, b.borderThickness);

        fillPaint.setColor(b.fillColor);
        colorPaint.setColor(color);

        textPaint.setColor(b.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface tf = b.typeface != null ? b.typeface : Typeface.DEFAULT;
        textPaint.setTypeface(b.bold ? Typeface.create(tf, Typeface.BOLD) : tf);
        textPaint.setFakeBoldText(b.bold);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(b.borderColor);
        borderPaint.setStrokeWidth(borderThickness);

        if (bitmap != null)
            bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        if (r.width() <= 0 || r.height() <= 0)
            return;
        float cx = r.exactCenterX();
        float cy = r.exactCenterY();
        float diameter = Math.min(r.width(), r.height());
        float radius = diameter / 2f;
        float inner = radius - borderThickness;
        int saved = alpha < 255 ? canvas.saveLayerAlpha(r.left, r.top, r.right, r.bottom, alpha) : canvas.save();

        canvas.drawCircle(cx, cy, inner, fillPaint);
        if (Color.alpha(colorPaint.getColor()) != 0)
            canvas.drawCircle(cx, cy, inner, colorPaint);

        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Centre crop of the bitmap into the inner circle.
            float scale = Math.max(2 * inner / bitmap.getWidth(), 2 * inner / bitmap.getHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            bitmapPaint.getShader().setLocalMatrix(m);
            canvas.drawCircle(cx, cy, inner, bitmapPaint);
        }

        if (text != null && !text.isEmpty()) {
            // Half the diameter, made smaller when the text would not fit in the circle.
            textPaint.setTextSize(diameter / 2f);
            float textWidth = textPaint.measureText(text);
            float maxWidth = 2 * inner * 0.8f;
            // Text wider than 80% of the inner diameter is shrunk to fit; the published
            // TextDrawable keeps half the smaller side and lets long text overflow.
            if (textWidth > maxWidth && textWidth > 0)
                textPaint.setTextSize(textPaint.getTextSize() * maxWidth / textWidth);
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, cx, baseline, textPaint);
        }

        if (borderThickness > 0)
            canvas.drawCircle(cx, cy, radius - borderThickness / 2f, borderPaint);
        canvas.restoreToCount(saved);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha here fades the whole drawable through a layer; the published TextDrawable applies
        // it to the text paint only.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Here the filter goes to every paint; the published TextDrawable sets it on the text
        // paint only.
        fillPaint.setColorFilter(cf);
        colorPaint.setColorFilter(cf);
        textPaint.setColorFilter(cf);
        bitmapPaint.setColorFilter(cf);
        borderPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
