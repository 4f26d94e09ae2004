/*
 * Clips the inherited image drawing to a rounded rectangle inside the padding, or to the largest
 * centred circle when no radius is set, then strokes an optional border along the same shape. Each
 * onDraw recomputes the content rectangle, radius and clip path, reusing the rect and clipPath
 * fields. Radius, border width and colour come from XML attributes in the three-argument
 * constructor.
 */
package com.dorvanor.android.img.recycling.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.dorvanor.android.R;

/**
 * AutoAttachRecyclingImageView whose image is clipped to a circle (the default, used for avatars)
 * or, when corner_radius is set, to a rounded rectangle, with an optional border.
 */
public class RoundedImageView extends AutoAttachRecyclingImageView {

    /**
     * Negative means a circle fitting the view.
     */
    private float cornerRadius = -1;

    private float borderWidth = 0;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path clipPath = new Path();

    private final RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        // The one-argument constructor does not chain to the others, so the stroke style must be
        // set here as well.
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderPaint.setStyle(Paint.Style.STROKE);

        // Missing attributes keep the defaults below: a circle, no border, and white as the border
        // colour.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, -1);
        borderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
        borderPaint.setColor(a.getColor(R.styleable.RoundedImageView_border_color, Color.WHITE));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        // Example: a 100 by 60 content area with no radius gives radius 30, and the inset of 20 by
        // 0 turns rect into a centred 60 by 60 square.
        float radius = cornerRadius < 0 ? Math.min(rect.width(), rect.height()) / 2 : cornerRadius;
        if (cornerRadius < 0) {
            // a centred square, so the rounded rectangle becomes a circle
            float side = radius * 2;
            rect.inset((rect.width() - side) / 2, (rect.height() - side) / 2);
        }

        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Save and restore scope the clip to the image alone, so the border drawn below is not cut
        // by it.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            float half = borderWidth / 2;
            // The stroke is centred on its path, so shrinking the rectangle by half the width puts
            // the stroke's outer edge on the clip edge; a 4-pixel border on radius 30 is drawn at
            // radius 28.
            rect.inset(half, half);
            float borderRadius = Math.max(radius - half, 0);
            canvas.drawRoundRect(rect, borderRadius, borderRadius, borderPaint);
        }
    }
}
