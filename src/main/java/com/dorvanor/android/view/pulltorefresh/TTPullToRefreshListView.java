/*
 * Adds to the pull-to-refresh ListView a top-only pull refresh and a tappable load-more footer,
 * with scrolling to the end as a second trigger. Construction calls the superclass, then
 * initRenrenAttr, which keeps the context, inflates and optionally styles the footer, adds it to
 * the list and registers the refresh and last-item-visible callbacks. Pulls, footer taps and
 * automatic triggers all reach one OnPullDownListener, while two shared flags decide whether a
 * load may begin; the caller ends each load with onLoadMoreComplete.
 */
package com.dorvanor.android.view.pulltorefresh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvanor.android.R;

public class TTPullToRefreshListView extends PullToRefreshListView{

	private static final String TAG = "PullToRefreshListView";
	
	private LinearLayout mFooterContentView;
	private ImageView mFooterDivider;
	private TextView mFooterTextView;
	private View mFooterView;
	private ProgressBar mFooterLoadingView;
	private Context mContext;
	
	/**
	 * Turned on by showAutoLoadMore and off by hideAutoLoadMore or showNoMoreResult; only the
	 * last-item-visible path reads it.
	 */
	private boolean isAutoLoadMoreEnabled = false;
	/**
	 * Guards against overlapping loads: set when onMore is requested, cleared only by the posted
	 * reset in onLoadMoreComplete.
	 */
	private boolean isAutoLoadMoreLoading = false;
    
    public TTPullToRefreshListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
		initRenrenAttr(context);
	}

	public TTPullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
		initRenrenAttr(context);
	}

	public TTPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRenrenAttr(context, attrs);
	}

	public TTPullToRefreshListView(Context context) {
		super(context);
		initRenrenAttr(context);
	}
	

	/**
	 * Reads footer styling from the PullToRefresh styleable and applies a background or text
	 * colour only when present and non-null; the footer views must already be looked up, which
	 * initLoadMoreFooter ensures by calling this after findViewById.
	 */
	private void initFooterBackground(AttributeSet attrs){
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		// footer content background
		if (a.hasValue(R.styleable.PullToRefresh_ptrFooterBackground)) {
            Drawable background = a.getDrawable(R.styleable.PullToRefresh_ptrFooterBackground);
            if (null != background) {
            	mFooterContentView.setBackgroundDrawable(background);
            }
        }
		// footer text color
		if(a.hasValue(R.styleable.PullToRefresh_ptrFooterSubTextColor)){
			ColorStateList colors = a.getColorStateList(R.styleable.PullToRefresh_ptrFooterSubTextColor);
			if(null != colors){
				mFooterTextView.setTextColor(colors);
			}
		}
		a.recycle();
	}
    
    /**
     * Null until setOnPullDownListener runs; each callback checks it, so events arriving before
     * then are silently lost.
     */
    private OnPullDownListener mOnPullDownListener;
    
    private void initRenrenAttr(Context context){
    	
    	initRenrenAttr(context, null);
    }
    
    private void initRenrenAttr(Context context, AttributeSet attrs){
    	mContext = context;
    	setMode(Mode.PULL_FROM_START);
    	
    	initLoadMoreFooter(attrs);
        
        setOnRefreshListener(new OnRefreshListener<ListView>(){

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if(mOnPullDownListener != null){
                    mOnPullDownListener.onRefresh();
                }
            }
        });
        
        setOnLastItemVisibleListener(new OnLastItemVisibleListener(){

            @Override
            public void onLastItemVisible() {
                Log.i(TAG, "onLastItemVisible " + "isAutoLoadMoreEnabled = " + isAutoLoadMoreEnabled + " isAutoLoadMoreLoading = " + isAutoLoadMoreLoading + " isFillScreenItem = " + isFillScreenItem());
                // All three conditions must hold: with three rows and the footer all visible,
                // isFillScreenItem returns false, so a short list never auto-loads and only a
                // footer tap fetches more.
                if(isAutoLoadMoreEnabled && !isAutoLoadMoreLoading && isFillScreenItem()){
                    // Setting the flag before onMore means a further last-item callback during the
                    // request is ignored.
                    isAutoLoadMoreLoading = true;
                    mFooterTextView.setVisibility(View.INVISIBLE);
                    mFooterLoadingView.setVisibility(View.VISIBLE);
                    if(mOnPullDownListener != null){
                        mOnPullDownListener.onMore();
                    }
                }
                
            }
            
        });
    }
    
    
    /**
     * Changes only the pull mode; footer visibility and the load flags are untouched.
     */
    public void setRefreshEnabled(boolean isEnabled){
    	if(isEnabled){
    		setMode(Mode.PULL_FROM_START);
    	}else{
    		setMode(Mode.DISABLED);
    	}
    }
    
    
    
    
    
    /**
     * Re-enables automatic loading and shows the footer, but does not restore its text after
     * showNoMoreResult has changed it.
     */
    public void showAutoLoadMore(){
        isAutoLoadMoreEnabled = true;
        if(mFooterContentView != null){
            if(mFooterContentView.getVisibility() != View.VISIBLE){
                mFooterContentView.setVisibility(View.VISIBLE);
            }
        }
        
    }
    
    public void hideAutoLoadMore(){
        isAutoLoadMoreEnabled = false;
        if(mFooterContentView != null){
            if(mFooterContentView.getVisibility() == View.VISIBLE){
                mFooterContentView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Disables automatic loading; the message is written only if the footer was not already
     * visible, so when showAutoLoadMore had shown it the old text stays.
     */
    public void showNoMoreResult(String noMoreText){
        isAutoLoadMoreEnabled = false;
        
        if(mFooterContentView != null){
            if(mFooterContentView.getVisibility() != View.VISIBLE){
                mFooterContentView.setVisibility(View.VISIBLE);
            	// Null or empty text falls back to the load_more_no_more string resource.
            	if(!TextUtils.isEmpty(noMoreText)){
            		mFooterTextView.setText(noMoreText);
            	}else{
            		mFooterTextView.setText(R.string.load_more_no_more);
            	}
            }
        }
    }
    
    
    
    /**
     * init load more footer
     */
    private void initLoadMoreFooter(AttributeSet attrs){
        mFooterView = LayoutInflater.from(mContext).inflate(R.layout.pulldown_footer, null);
        mFooterContentView = (LinearLayout) mFooterView.findViewById(R.id.pulldown_footer_content);
        mFooterDivider = (ImageView) mFooterView.findViewById(R.id.pulldown_footer_divider);
        mFooterTextView = (TextView) mFooterView.findViewById(R.id.pulldown_footer_text);
        mFooterLoadingView = (ProgressBar) mFooterView.findViewById(R.id.pulldown_footer_loading);
        
        // A tap starts a load whenever none is running, even when automatic loading is disabled.
        mFooterView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if(isAutoLoadMoreLoading){
                    return;
                }
                isAutoLoadMoreLoading = true;
                mFooterTextView.setVisibility(View.INVISIBLE);
                mFooterLoadingView.setVisibility(View.VISIBLE);
                if(mOnPullDownListener != null){
                    mOnPullDownListener.onMore();
                }
            }
        });
        if(null != attrs){
        	initFooterBackground(attrs);
        }
        // Added after styling; the footer then counts in getFooterViewsCount, which
        // isFillScreenItem subtracts.
        getRefreshableView().addFooterView(mFooterView);
    }
    
    /**
     * The caller must invoke this after each onMore or no further load can start. Posting to the
     * view runs the reset on the UI thread.
     */
    public void onLoadMoreComplete(){
        post(new Runnable(){

            @Override
            public void run() {
                isAutoLoadMoreLoading = false;
                mFooterTextView.setVisibility(View.VISIBLE);
                mFooterLoadingView.setVisibility(View.INVISIBLE);
            }
            
        });
    }
    
    
	
    public void setOnPullDownListener(OnPullDownListener listener){
        mOnPullDownListener = listener;
    }
    
    public interface OnPullDownListener {

        public void onRefresh();
        public void onMore();
    }
    
    /**
     * Compares visible adapter rows with all adapter rows, footers excluded. Example: 50 rows plus
     * one footer, positions 0 to 11 visible, footer off screen: last is 10, visible is 11, total
     * 50, so the result is true.
     */
    private boolean isFillScreenItem(){
        ListView listView = getRefreshableView();
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition() - listView.getFooterViewsCount();
        int visibleItemCount = last - first + 1;
        int totalItemCount = listView.getCount() - listView.getFooterViewsCount();
        return visibleItemCount < totalItemCount;
    }

}
