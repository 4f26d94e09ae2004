/*
 * Declares what a zoomable photo view offers: three settable scale levels and the current scale,
 * the displayed image bounds, the scale type, switches for zooming and finger movement, zooming to
 * a scale about a focal point, and tap, scale, fling, move, long-click and matrix-change callbacks
 * whose listener types are nested in PhotoViewAttacher.
 */
package com.dorvanor.android.view.photo;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

public interface IPhotoView {

	boolean canZoom();

	RectF getDisplayRect();

	/**
	 * The interface itself sets no order between the min, mid and max scale values.
	 */
	float getMinScale();

	float getMidScale();

	float getMaxScale();

	float getScale();

	ImageView.ScaleType getScaleType();

	void setAllowParentInterceptOnEdge(boolean allowParentIntercept);

	void setMinScale(float minScale);

	void setMidScale(float midScale);

	void setMaxScale(float maxScale);

	void setOnLongClickListener(View.OnLongClickListener listener);

	void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener);

	void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener);

	void setOnPhotoScaleListener(PhotoViewAttacher.OnPhotoScaleListener listener);

	void setOnPhotoFlingListener(PhotoViewAttacher.OnPhotoFlingListener listener);

	void setOnPhotoTouchMoveListener(PhotoViewAttacher.OnPhotoTouchMoveListener listener);

	void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener);

	void setOnDoubleTapListener(PhotoViewAttacher.OnDoubleTapListener listener);

	void setScaleType(ImageView.ScaleType scaleType);

	void setZoomable(boolean zoomable);
	
	/**
	 * 手指移动是否要冻结
	 */
	void setCanMoveFreedom(boolean b);

	void zoomTo(float scale, float focalX, float focalY);

}
