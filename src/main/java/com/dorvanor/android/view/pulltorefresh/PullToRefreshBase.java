package com.dorvanor.android.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvanor.android.R;

/**
 * Vertical layout holding a pull-down header above a refreshable view. Pulling down while the
 * refreshable view is at its top reveals the header; releasing past the header's height starts a
 * refresh and calls the OnRefreshListener, and onRefreshComplete hides the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Pull distance is the finger distance divided by this, so the header follows at half speed.
	 */
	private static final float FRICTION = 2.0f;

	private static final String PULL_LABEL = "下拉刷新";
	private static final String RELEASE_LABEL = "松开刷新";
	private static final String REFRESHING_LABEL = "正在刷新...";

	/**
	 * Which edges may be pulled. Only the start (top) edge has a header here; loading more at the
	 * end is left to the subclasses' footers.
	 */
	public static enum Mode {
		DISABLED,
		PULL_FROM_START,
		PULL_FROM_END,
		BOTH,
		MANUAL_REFRESH_ONLY;

		/**
		 * Only PULL_FROM_START and BOTH allow a pull here. PULL_FROM_END, MANUAL_REFRESH_ONLY and
		 * DISABLED ignore touches.
		 */
		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}
	}

	/**
	 * How the header image moves: ROTATE turns it with the pull distance, FLIP turns it over once
	 * the release point is reached.
	 */
	public static enum AnimationStyle {
		ROTATE,
		FLIP
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private Mode mMode = Mode.PULL_FROM_START;
	private AnimationStyle mAnimationStyle = AnimationStyle.FLIP;
	private int mState = STATE_RESET;

	private T mRefreshableView;
	private View mHeaderLayout;
	private View mHeaderInner;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	private ImageView mHeaderImage;

	private OnRefreshListener<T> mOnRefreshListener;

	private int mTouchSlop;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged = false;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		mMode = mode;
		init(context, null);
	}

	public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
		super(context);
		mMode = mode;
		mAnimationStyle = animStyle;
		init(context, null);
	}

	/**
	 * Called from the constructor, before subclass fields are set; it must only build the view.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the refreshable view shows its very top, so a downward pull may start.
	 */
	protected abstract boolean isReadyForPullStart();

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		// A move shorter than this never starts a pull.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// The header starts 0 high; the inner part has a fixed height and sits at the bottom, so
		// growing the header uncovers it from its lower edge.
		mHeaderLayout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		mHeaderInner = mHeaderLayout.findViewById(R.id.fl_inner);
		mHeaderText = (TextView) mHeaderLayout.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgress = (ProgressBar) mHeaderLayout.findViewById(R.id.pull_to_refresh_progress);
		mHeaderImage = (ImageView) mHeaderLayout.findViewById(R.id.pull_to_refresh_image);
		// Starts 0 high. pullEvent and setState change only this height.
		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

		mRefreshableView = createRefreshableView(context, attrs);
		// Zero height with weight 1 gives the list all the space below the header.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		resetHeader();
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/**
	 * A mode without a start pull also ends a pull in progress.
	 */
	public final void setMode(Mode mode) {
		mMode = mode;
		// A refresh already running is not cancelled; onRefreshComplete still ends it.
		if (!mode.permitsPullFromStart() && mState != STATE_REFRESHING) {
			mIsBeingDragged = false;
			setState(STATE_RESET);
		}
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Ends the refreshing state and hides the header; harmless when no refresh is running.
	 */
	public final void onRefreshComplete() {
		setState(STATE_RESET);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing nothing is intercepted, so the list scrolls normally.
		if (!mMode.permitsPullFromStart() || mState == STATE_REFRESHING) {
			return false;
		}
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once a pull has started, every following event comes to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// mInitialMotionY is not moved when the pull starts, so the pull distance includes
				// the slop. Example: slop 16, start at 20 px gives pull 10.
				mInitialMotionY = mLastMotionY = event.getY();
				mLastMotionX = event.getX();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startsPull(event)) {
					mLastMotionY = event.getY();
					mLastMotionX = event.getX();
					mIsBeingDragged = true;
				}
				break;
			default:
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (!mMode.permitsPullFromStart() || mState == STATE_REFRESHING) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Refusing the down event stops this gesture's later events from reaching this
				// view.
				if (isReadyForPullStart()) {
					mInitialMotionY = mLastMotionY = event.getY();
					mLastMotionX = event.getX();
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				// A touch that no child took comes here without passing onInterceptTouchEvent.
				if (!mIsBeingDragged && startsPull(event)) {
					mIsBeingDragged = true;
				}
				if (mIsBeingDragged) {
					mLastMotionY = event.getY();
					mLastMotionX = event.getX();
					pullEvent();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					// Released past the header height with someone to tell: refresh. Otherwise the
					// header goes away.
					if (mState == STATE_RELEASE_TO_REFRESH && mOnRefreshListener != null) {
						// Set before onRefresh, so a listener may call onRefreshComplete
						// synchronously.
						setState(STATE_REFRESHING);
						mOnRefreshListener.onRefresh(this);
					} else {
						setState(STATE_RESET);
					}
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Only a mainly vertical, downward move past the touch slop, with the view at its top, becomes
	 * a pull.
	 */
	private boolean startsPull(MotionEvent event) {
		if (!isReadyForPullStart()) {
			return false;
		}
		final float diff = event.getY() - mLastMotionY;
		// Example with slop 16: dy 20, dx 10 starts a pull; dy 20, dx 25 does not.
		return diff > mTouchSlop && diff > Math.abs(event.getX() - mLastMotionX);
	}

	private void pullEvent() {
		// Example: a finger 180 px below the start gives pull 90. Moving above the start gives 0.
		final int pull = Math.round(Math.max(mLastMotionY - mInitialMotionY, 0) / FRICTION);
		final int headerSize = getHeaderSize();
		setHeaderHeight(pull);
		if (mAnimationStyle == AnimationStyle.ROTATE) {
			// Example: header 90, pull 45 gives 180 degrees.
			mHeaderImage.setRotation(headerSize > 0 ? 360f * pull / headerSize : 0f);
		}
		if (pull >= headerSize) {
			// Labels and rotation are set only when the state changes, not on every move.
			if (mState != STATE_RELEASE_TO_REFRESH) {
				setState(STATE_RELEASE_TO_REFRESH);
			}
		} else if (mState != STATE_PULL_TO_REFRESH) {
			setState(STATE_PULL_TO_REFRESH);
		}
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
			case STATE_RESET:
				resetHeader();
				break;
			case STATE_PULL_TO_REFRESH:
				mHeaderText.setText(PULL_LABEL);
				if (mAnimationStyle == AnimationStyle.FLIP) {
					mHeaderImage.setRotation(0f);
				}
				break;
			case STATE_RELEASE_TO_REFRESH:
				mHeaderText.setText(RELEASE_LABEL);
				if (mAnimationStyle == AnimationStyle.FLIP) {
					mHeaderImage.setRotation(180f);
				}
				break;
			case STATE_REFRESHING:
				mHeaderText.setText(REFRESHING_LABEL);
				// The spinner replaces the arrow until the next reset.
				mHeaderImage.setVisibility(View.INVISIBLE);
				mHeaderProgress.setVisibility(View.VISIBLE);
				// The header stays open at its full height while the refresh runs.
				setHeaderHeight(getHeaderSize());
				break;
			default:
				break;
		}
	}

	private void resetHeader() {
		mHeaderText.setText(PULL_LABEL);
		mHeaderImage.setRotation(0f);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		setHeaderHeight(0);
	}

	/**
	 * Height of the header's inner part, fixed by its layout.
	 */
	private int getHeaderSize() {
		// Reads the layout value, not a measured size. It must be a fixed positive height:
		// MATCH_PARENT or WRAP_CONTENT would be negative, and any pull would count as past it.
		return mHeaderInner.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) mHeaderLayout.getLayoutParams();
		// Skips a relayout when the height is unchanged.
		if (lp.height != height) {
			lp.height = height;
			mHeaderLayout.setLayoutParams(lp);
		}
	}
}
