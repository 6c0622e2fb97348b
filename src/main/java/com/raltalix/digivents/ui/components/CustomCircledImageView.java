/*
 * Draws a filled circle centred in the view's padded area, optionally showing a bitmap and a
 * border. Each setter stores its value and calls invalidate, and onDraw recomputes everything from
 * the current size. The drawing order is a filled inner circle, then the bitmap painted into that
 * same circle through a shader, then a stroked ring of borderWidth. The three paints and the
 * matrix are fields reused across draws.
 */
package com.raltalix.digivents.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Filled circle (fillColor) with a border (borderColor, borderWidth in pixels). With a bitmap
 * set, the circle inside the border shows the bitmap cropped at the centre.
 */
public class CustomCircledImageView extends View {

    private Bitmap bitmap;
    private int borderWidth = 0;
    private int borderColor = Color.WHITE;
    private int fillColor = Color.TRANSPARENT;

    /**
     * Reused on every onDraw so no paints are allocated while drawing; init sets their fill and
     * stroke styles.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    public CustomCircledImageView(Context context) {
        super(context);
        init();
    }

    public CustomCircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomCircledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // If the padding leaves no room, nothing is drawn at all.
        if (w <= 0 || h <= 0) {
            return;
        }

        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // The circle fits the shorter side: a 100x60 content area gives radius 30, and borderWidth
        // 4 then gives innerRadius 26.
        float radius = Math.min(w, h) / 2f;
        // Clamped at 0 so a border wider than the radius cannot produce a negative radius.
        float innerRadius = Math.max(0, radius - borderWidth);

        fillPaint.setColor(fillColor);
        canvas.drawCircle(cx, cy, innerRadius, fillPaint);

        // Recycled bitmaps and a zero inner radius skip the bitmap step; only fill and border are
        // drawn then.
        if (bitmap != null && !bitmap.isRecycled() && innerRadius > 0) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // scales the bitmap to cover the circle and centres it
            float diameter = innerRadius * 2;
            // Taking the larger factor makes the bitmap cover the circle, with the overflow
            // cropped. For example, a 200x100 bitmap with diameter 52 gives max(0.26, 0.52) =
            // 0.52, which scales it to 104x52.
            float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
            shaderMatrix.reset();
            shaderMatrix.setScale(scale, scale);
            // Shifts the scaled bitmap so its centre lands on (cx, cy); in the example above, x
            // moves to cx-52 and y to cy-26.
            shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            shader.setLocalMatrix(shaderMatrix);
            bitmapPaint.setShader(shader);
            canvas.drawCircle(cx, cy, innerRadius, bitmapPaint);
        }

        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so the path radius is reduced by half the width to
            // keep the ring inside radius: width 4 and radius 30 draw at 28, covering 26 to 30.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
