/*
 * Wraps the recycling image view so that zoom, pan and taps are all handled by a
 * PhotoViewAttacher, which owns the image matrix. Touches go straight to the attacher, and any
 * size or drawable change makes it refit the base matrix and reset the zoom. Getters, setters and
 * listeners are passed through unchanged, except that a scale type set before the attacher exists
 * is held in pendingScaleType.
 */
package com.dorvanor.android.view.photo;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;

/**
 * Zoomable photo view loaded through the recycling image loader. The ImageView itself always uses
 * ScaleType.MATRIX; getScaleType/setScaleType work on the scale type the attacher emulates
 * (FIT_CENTER by default).
 */
public class PhotoBaseView extends AutoAttachRecyclingImageView implements IPhotoView {

	/**
	 * Null while the super constructors run; ImageView may call the overrides below from there.
	 */
	private PhotoViewAttacher attacher;

	/**
	 * A scale type set while the super constructor runs (for example from an XML scaleType
	 * attribute); init hands it to the attacher and clears it.
	 */
	private ScaleType pendingScaleType;

	public PhotoBaseView(Context context) {
		super(context);
		init();
	}

	public PhotoBaseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The ImageView itself must use MATRIX so that the attacher's matrix is drawn; super's
		// setter is called because this class's override would only pass the value on to the
		// attacher.
		super.setScaleType(ScaleType.MATRIX);
		attacher = new PhotoViewAttacher(this);
		// The attacher ignores MATRIX and its current type, so a pending FIT_CENTER changes
		// nothing.
		if (pendingScaleType != null) {
			attacher.setScaleType(pendingScaleType);
			pendingScaleType = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// attacher.onTouch always returns true, so this view consumes every gesture it receives.
		return attacher.onTouch(this, event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// update refits the base matrix to the new content size and resets the zoom, so a resize
		// drops the current zoom level.
		attacher.update();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (attacher != null) {
			// Each new drawable is fitted afresh and starts unzoomed.
			attacher.update();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	public boolean canZoom() {
		return attacher.canZoom();
	}

	@Override
	public RectF getDisplayRect() {
		return attacher.getDisplayRect();
	}

	@Override
	public float getMinScale() {
		return attacher.getMinScale();
	}

	@Override
	public float getMidScale() {
		return attacher.getMidScale();
	}

	@Override
	public float getMaxScale() {
		return attacher.getMaxScale();
	}

	@Override
	public float getScale() {
		return attacher.getScale();
	}

	@Override
	public ScaleType getScaleType() {
		// Before init, this reports the ImageView's own scale type rather than the emulated one.
		return attacher != null ? attacher.getScaleType() : super.getScaleType();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (attacher != null) {
			attacher.setScaleType(scaleType);
		} else {
			pendingScaleType = scaleType;
		}
	}

	@Override
	public void setAllowParentInterceptOnEdge(boolean allowParentIntercept) {
		attacher.setAllowParentInterceptOnEdge(allowParentIntercept);
	}

	@Override
	public void setMinScale(float minScale) {
		attacher.setMinScale(minScale);
	}

	@Override
	public void setMidScale(float midScale) {
		attacher.setMidScale(midScale);
	}

	@Override
	public void setMaxScale(float maxScale) {
		attacher.setMaxScale(maxScale);
	}

	/**
	 * Touches go to the attacher, so a long press is reported from there.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		attacher.setOnLongClickListener(listener);
	}

	@Override
	public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
		attacher.setOnMatrixChangeListener(listener);
	}

	@Override
	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		attacher.setOnPhotoTapListener(listener);
	}

	@Override
	public void setOnPhotoScaleListener(PhotoViewAttacher.OnPhotoScaleListener listener) {
		attacher.setOnPhotoScaleListener(listener);
	}

	@Override
	public void setOnPhotoFlingListener(PhotoViewAttacher.OnPhotoFlingListener listener) {
		attacher.setOnPhotoFlingListener(listener);
	}

	@Override
	public void setOnPhotoTouchMoveListener(PhotoViewAttacher.OnPhotoTouchMoveListener listener) {
		attacher.setOnPhotoTouchMoveListener(listener);
	}

	@Override
	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		attacher.setOnViewTapListener(listener);
	}

	@Override
	public void setOnDoubleTapListener(PhotoViewAttacher.OnDoubleTapListener listener) {
		attacher.setOnDoubleTapListener(listener);
	}

	@Override
	public void setZoomable(boolean zoomable) {
		attacher.setZoomable(zoomable);
	}

	@Override
	public void setCanMoveFreedom(boolean b) {
		attacher.setCanMoveFreedom(b);
	}

	@Override
	public void zoomTo(float scale, float focalX, float focalY) {
		// scale is an absolute zoom level: the attacher scales by scale divided by the current
		// scale around the focal point, then moves the image back inside the view bounds.
		attacher.zoomTo(scale, focalX, focalY);
	}
}
