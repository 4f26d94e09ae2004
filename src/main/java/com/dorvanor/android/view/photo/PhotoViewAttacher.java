package com.dorvanor.android.view.photo;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Matrix and gesture logic of a zoomable ImageView: pinch zoom, double-tap zoom and drag within
 * the image bounds. The view must use ScaleType.MATRIX; the scale type kept here is the one the
 * base matrix emulates. The view forwards its touch events to {@link #onTouch(View, MotionEvent)}
 * and calls {@link #update()} when its drawable or size changes.
 */
public class PhotoViewAttacher implements IPhotoView, View.OnTouchListener {

	/**
	 * Double tap toggles between min and mid; pinch is clamped to [min, max]. The setters do not
	 * check min <= mid <= max.
	 */
	public static final float DEFAULT_MIN_SCALE = 1.0f;
	public static final float DEFAULT_MID_SCALE = 1.75f;
	public static final float DEFAULT_MAX_SCALE = 3.0f;

	/** Which horizontal edges of the image touch the view edges */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	/**
	 * Called with the display rect whenever the image matrix changes.
	 */
	public interface OnMatrixChangedListener {
		void onMatrixChanged(RectF rect);
	}

	/**
	 * A single tap inside the image; x and y are fractions (0..1) of the displayed image.
	 */
	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	/**
	 * A double tap at view point (x, y). isToZoom tells whether it would zoom in (true) or back
	 * out (false). When this listener is set it replaces the zoom.
	 */
	public interface OnDoubleTapListener {
		void onDoubleTap(float x, float y, boolean isToZoom);
	}

	/**
	 * A pinch step; scale is the new zoom level.
	 */
	public interface OnPhotoScaleListener {
		void onPhotoScale(float scale, float focusX, float focusY);
	}

	public interface OnPhotoFlingListener {
		void onPhotoFling(float velocityX, float velocityY);
	}

	/**
	 * A drag step of (dx, dy) pixels.
	 */
	public interface OnPhotoTouchMoveListener {
		void onPhotoTouchMove(float dx, float dy);
	}

	/**
	 * A single tap anywhere on the view, in view coordinates.
	 */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private final ImageView imageView;

	/**
	 * The drawn matrix is baseMatrix (fit to the view) followed by suppMatrix (user zoom and pan).
	 * drawMatrix is reused to combine them.
	 */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private final float[] matrixValues = new float[9];

	private float minScale = DEFAULT_MIN_SCALE;
	private float midScale = DEFAULT_MID_SCALE;
	private float maxScale = DEFAULT_MAX_SCALE;

	private boolean zoomEnabled = true;
	private boolean canMoveFreedom = true;
	private boolean allowParentInterceptOnEdge = true;
	/**
	 * Updated by every checkMatrixBounds, which runs before onDrag reads it.
	 */
	private int scrollEdge = EDGE_BOTH;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

	private OnMatrixChangedListener matrixChangeListener;
	private OnPhotoTapListener photoTapListener;
	private OnDoubleTapListener doubleTapListener;
	private OnPhotoScaleListener photoScaleListener;
	private OnPhotoFlingListener photoFlingListener;
	private OnPhotoTouchMoveListener photoTouchMoveListener;
	private OnViewTapListener viewTapListener;
	private View.OnLongClickListener longClickListener;

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is needed for the detector to report scrolls, flings and
				// taps later.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX/Y is the last position minus the current one, so it is negated to move
				// the image with the finger.
				onDrag(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (photoFlingListener != null) {
					photoFlingListener.onPhotoFling(velocityX, velocityY);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longClickListener != null) {
					longClickListener.onLongClick(PhotoViewAttacher.this.imageView);
				}
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Waits until no second tap can follow, so a double tap does not also report
				// single taps.
				onSingleTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				onDoubleTapAt(e.getX(), e.getY());
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				onPinch(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// the parent (e.g. a ViewPager) gets the gesture back only at an edge, see onDrag
			requestParentDisallowIntercept(true);
		}
		if (zoomEnabled) {
			// Fed before the gesture detector so isInProgress is current when onScroll reaches
			// onDrag.
			scaleDetector.onTouchEvent(event);
		}
		gestureDetector.onTouchEvent(event);
		// Consumes the whole gesture. The parent gets it back only through
		// requestParentDisallowIntercept(false).
		return true;
	}

	/**
	 * Recomputes the base matrix for the current drawable and view size and resets the zoom.
	 */
	public void update() {
		updateBaseMatrix();
		// Every update resets the zoom to the base fit.
		suppMatrix.reset();
		checkAndApplyMatrix();
	}

	private void updateBaseMatrix() {
		baseMatrix.reset();
		Drawable drawable = imageView.getDrawable();
		if (drawable == null) {
			return;
		}
		float viewWidth = getImageViewWidth();
		float viewHeight = getImageViewHeight();
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		// A view before layout, or a drawable without an intrinsic size (reported as -1), leaves
		// the identity matrix.
		if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
			return;
		}
		float widthScale = viewWidth / drawableWidth;
		float heightScale = viewHeight / drawableHeight;

		switch (scaleType) {
		case CENTER:
			// No scaling. Example: view 400 wide, drawable 600 wide gives a translation of -100.
			baseMatrix.postTranslate((viewWidth - drawableWidth) / 2, (viewHeight - drawableHeight) / 2);
			break;
		case CENTER_CROP: {
			// Fills the view. Example: view 400x300, drawable 200x200: scales 2 and 1.5, so scale
			// 2, size 400x400, translation (0, -50).
			float scale = Math.max(widthScale, heightScale);
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2, (viewHeight - drawableHeight * scale) / 2);
			break;
		}
		case CENTER_INSIDE: {
			// Never enlarges. Same example: min(1, 1.5) = 1, so the drawable stays 200x200 and is
			// centred.
			float scale = Math.min(1.0f, Math.min(widthScale, heightScale));
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2, (viewHeight - drawableHeight * scale) / 2);
			break;
		}
		default: {
			RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
			RectF dst = new RectF(0, 0, viewWidth, viewHeight);
			Matrix.ScaleToFit fit;
			if (scaleType == ImageView.ScaleType.FIT_START) {
				fit = Matrix.ScaleToFit.START;
			} else if (scaleType == ImageView.ScaleType.FIT_END) {
				fit = Matrix.ScaleToFit.END;
			} else if (scaleType == ImageView.ScaleType.FIT_XY) {
				fit = Matrix.ScaleToFit.FILL;
			} else {
				// FIT_CENTER and any other type. MATRIX is never stored here.
				fit = Matrix.ScaleToFit.CENTER;
			}
			baseMatrix.setRectToRect(src, dst, fit);
			break;
		}
		}
	}

	private void onPinch(float factor, float focusX, float focusY) {
		float scale = getScale();
		// Example: scale 2.8, factor 1.2 gives 3.36, clamped to 3.0, so suppMatrix scales by 3.0 /
		// 2.8.
		float target = Math.max(minScale, Math.min(maxScale, scale * factor));
		// Scaling about the focus keeps the point under the fingers in place.
		suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
		checkAndApplyMatrix();
		if (photoScaleListener != null) {
			photoScaleListener.onPhotoScale(target, focusX, focusY);
		}
	}

	private void onDrag(float dx, float dy) {
		// Drags are ignored during a pinch, with zoom off, or with free movement off.
		if (scaleDetector.isInProgress() || !zoomEnabled || !canMoveFreedom) {
			return;
		}
		suppMatrix.postTranslate(dx, dy);
		checkAndApplyMatrix();
		if (photoTouchMoveListener != null) {
			photoTouchMoveListener.onPhotoTouchMove(dx, dy);
		}
		// at an edge, a drag further out is left to the parent
		if (allowParentInterceptOnEdge && (scrollEdge == EDGE_BOTH || (scrollEdge == EDGE_LEFT && dx >= 1f)
				|| (scrollEdge == EDGE_RIGHT && dx <= -1f))) {
			// scrollEdge already reflects the clamped position. Example: with the image's left
			// edge at the view's left edge, dx = 5 lets the parent take over; dx = 0.5 does not.
			requestParentDisallowIntercept(false);
		}
	}

	private void onSingleTap(float x, float y) {
		if (photoTapListener != null) {
			RectF rect = getDisplayRect();
			if (rect != null && rect.contains(x, y)) {
				// Example: rect left 100, width 400, tap at x 300 gives 0.5.
				photoTapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
			}
		}
		if (viewTapListener != null) {
			// Fires for taps outside the image as well.
			viewTapListener.onViewTap(imageView, x, y);
		}
	}

	/**
	 * Zooms in to the mid scale, or back to the min scale when already zoomed; a set
	 * OnDoubleTapListener gets the tap instead.
	 */
	private void onDoubleTapAt(float x, float y) {
		// At exactly midScale this counts as zoomed, so the tap goes back to minScale.
		boolean isToZoom = getScale() < midScale;
		if (doubleTapListener != null) {
			doubleTapListener.onDoubleTap(x, y, isToZoom);
		} else if (zoomEnabled) {
			// zoomEnabled gates only the built-in zoom, not the listener.
			zoomTo(isToZoom ? midScale : minScale, x, y);
		}
	}

	private void requestParentDisallowIntercept(boolean disallow) {
		ViewParent parent = imageView.getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	private void checkAndApplyMatrix() {
		// The bounds correction goes into suppMatrix before the matrix is applied, so no
		// out-of-bounds frame is drawn.
		checkMatrixBounds();
		imageView.setImageMatrix(getDrawMatrix());
		if (matrixChangeListener != null) {
			RectF rect = getDisplayRect();
			if (rect != null) {
				matrixChangeListener.onMatrixChanged(rect);
			}
		}
	}

	/**
	 * Keeps the image inside the view: centred along a side where it is smaller than the view,
	 * otherwise with no gap at the edges.
	 */
	private void checkMatrixBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float viewWidth = getImageViewWidth();
		float viewHeight = getImageViewHeight();
		float deltaX = 0;
		float deltaY = 0;

		if (rect.height() <= viewHeight) {
			// Example: view height 800, image height 400, top 50 gives deltaY = 200 - 50 = 150.
			deltaY = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		if (rect.width() <= viewWidth) {
			deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			scrollEdge = EDGE_BOTH;
		} else if (rect.left >= 0) {
			deltaX = -rect.left;
			scrollEdge = EDGE_LEFT;
		} else if (rect.right <= viewWidth) {
			deltaX = viewWidth - rect.right;
			scrollEdge = EDGE_RIGHT;
		} else {
			scrollEdge = EDGE_NONE;
		}
		suppMatrix.postTranslate(deltaX, deltaY);
	}

	private Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		// postConcat applies suppMatrix after the base fit, so zoom and pan work in view
		// coordinates.
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	private int getImageViewWidth() {
		return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
	}

	private int getImageViewHeight() {
		return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
	}

	@Override
	public boolean canZoom() {
		return zoomEnabled;
	}

	/**
	 * Where the drawable is shown, in view content coordinates; null without a drawable.
	 */
	@Override
	public RectF getDisplayRect() {
		Drawable drawable = imageView.getDrawable();
		if (drawable == null) {
			return null;
		}
		// Fills and returns the shared field. A caller that keeps it must copy it.
		displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getDrawMatrix().mapRect(displayRect);
		return displayRect;
	}

	@Override
	public float getMinScale() {
		return minScale;
	}

	@Override
	public float getMidScale() {
		return midScale;
	}

	@Override
	public float getMaxScale() {
		return maxScale;
	}

	/**
	 * Zoom level relative to the base fit, 1 meaning not zoomed.
	 */
	@Override
	public float getScale() {
		suppMatrix.getValues(matrixValues);
		// Reads only MSCALE_X. This holds because every scale here is uniform and there is no
		// rotation.
		return matrixValues[Matrix.MSCALE_X];
	}

	@Override
	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}

	@Override
	public void setAllowParentInterceptOnEdge(boolean allowParentIntercept) {
		allowParentInterceptOnEdge = allowParentIntercept;
	}

	@Override
	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	@Override
	public void setMidScale(float midScale) {
		this.midScale = midScale;
	}

	@Override
	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		longClickListener = listener;
	}

	@Override
	public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
		matrixChangeListener = listener;
	}

	@Override
	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		photoTapListener = listener;
	}

	@Override
	public void setOnPhotoScaleListener(OnPhotoScaleListener listener) {
		photoScaleListener = listener;
	}

	@Override
	public void setOnPhotoFlingListener(OnPhotoFlingListener listener) {
		photoFlingListener = listener;
	}

	@Override
	public void setOnPhotoTouchMoveListener(OnPhotoTouchMoveListener listener) {
		photoTouchMoveListener = listener;
	}

	@Override
	public void setOnViewTapListener(OnViewTapListener listener) {
		viewTapListener = listener;
	}

	@Override
	public void setOnDoubleTapListener(OnDoubleTapListener listener) {
		doubleTapListener = listener;
	}

	/**
	 * MATRIX is not accepted, since the attacher owns the view's matrix.
	 */
	@Override
	public void setScaleType(ImageView.ScaleType scaleType) {
		// MATRIX and the current type are ignored. A new type resets the zoom through update.
		if (scaleType != ImageView.ScaleType.MATRIX && scaleType != this.scaleType) {
			this.scaleType = scaleType;
			update();
		}
	}

	/**
	 * Turning zoom off returns to the unzoomed image and ignores pinch and drag; taps still work.
	 */
	@Override
	public void setZoomable(boolean zoomable) {
		zoomEnabled = zoomable;
		// Always resets to the unzoomed image, in either direction.
		update();
	}

	@Override
	public void setCanMoveFreedom(boolean b) {
		canMoveFreedom = b;
	}

	@Override
	public void zoomTo(float scale, float focalX, float focalY) {
		float current = getScale();
		// scale is absolute and is not clamped to min/max. Example: current 2, target 1.75 gives a
		// postScale of 0.875 about the focal point.
		suppMatrix.postScale(scale / current, scale / current, focalX, focalY);
		checkAndApplyMatrix();
	}
}
