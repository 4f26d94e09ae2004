/*
 * Wraps a pull-to-refresh InScrollListView that refreshes only on a pull from the top and loads
 * further pages through a footer appended to the list. Every constructor runs the superclass
 * first, then initRenrenAttr, which stores the context, builds and styles the footer and installs
 * the refresh and last-item callbacks; these callbacks and footer taps all forward to one
 * OnPullDownListener. Two shared flags decide when a load may start, and each onMore blocks
 * further loads until onLoadMoreComplete.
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
import com.dorvanor.android.view.InScrollListView;

public class TTPullToRefreshInScrollListView extends PullToRefreshInScrollListView{

	private static final String TAG = "TTPullToRefreshListView";
	
	private LinearLayout mFooterContentView;
	private ImageView mFooterDivider;
	private TextView mFooterTextView;
	private View mFooterView;
	private ProgressBar mFooterLoadingView;
	private Context mContext;
	
	/**
	 * Set only by showAutoLoadMore and cleared by hideAutoLoadMore and showNoMoreResult; it gates
	 * the scroll-triggered load but not a tap on the footer.
	 */
	private boolean isAutoLoadMoreEnabled = false;
	/**
	 * True from the moment onMore is requested until the posted reset in onLoadMoreComplete runs,
	 * so repeat requests from scrolling or tapping are ignored.
	 */
	private boolean isAutoLoadMoreLoading = false;
    
    public TTPullToRefreshInScrollListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
		initRenrenAttr(context);
	}

	public TTPullToRefreshInScrollListView(Context context, Mode mode) {
		super(context, mode);
		initRenrenAttr(context);
	}

	public TTPullToRefreshInScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRenrenAttr(context, attrs);
	}

	public TTPullToRefreshInScrollListView(Context context) {
		super(context);
		initRenrenAttr(context);
	}
	

	/**
	 * Applies the optional footer background and text colour from the PullToRefresh styleable,
	 * each only when the attribute exists and resolves to a non-null value. It writes to the
	 * footer views, so it must run after they are looked up.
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
     * Stays null until setOnPullDownListener is called; every forwarding path checks it, so
     * earlier refresh and load events are dropped.
     */
    private OnPullDownListener mOnPullDownListener;
    
    private void initRenrenAttr(Context context){
    	
    	initRenrenAttr(context, null);
    }
    
    private void initRenrenAttr(Context context, AttributeSet attrs){
    	mContext = context;
    	setMode(Mode.PULL_FROM_START);
    	
    	initLoadMoreFooter(attrs);
        
        setOnRefreshListener(new OnRefreshListener<InScrollListView>(){

            @Override
            public void onRefresh(PullToRefreshBase<InScrollListView> refreshView) {
                if(mOnPullDownListener != null){
                    mOnPullDownListener.onRefresh();
                }
            }
        });
        
        setOnLastItemVisibleListener(new OnLastItemVisibleListener(){

            @Override
            public void onLastItemVisible() {
                Log.i(TAG, "onLastItemVisible " + "isAutoLoadMoreEnabled = " + isAutoLoadMoreEnabled + " isAutoLoadMoreLoading = " + isAutoLoadMoreLoading + " isFillScreenItem = " + isFillScreenItem());
                // Auto-loading starts only when enabled, idle and the list overflows the screen;
                // with five rows all on screen isFillScreenItem is false, so reaching the end does
                // nothing and the user must tap the footer.
                if(isAutoLoadMoreEnabled && !isAutoLoadMoreLoading && isFillScreenItem()){
                    isAutoLoadMoreLoading = true;
                    // INVISIBLE rather than GONE keeps the text's space, so the footer keeps its
                    // height while the spinner shows.
                    mFooterTextView.setVisibility(View.INVISIBLE);
                    mFooterLoadingView.setVisibility(View.VISIBLE);
                    if(mOnPullDownListener != null){
                        mOnPullDownListener.onMore();
                    }
                }
                
            }
            
        });
    }
    
    
    public void setRefreshEnabled(boolean isEnabled){
    	if(isEnabled){
    		setMode(Mode.PULL_FROM_START);
    	}else{
    		setMode(Mode.DISABLED);
    	}
    }
    
    
    
    
    
    /**
     * Turns scroll-triggered loading back on and reveals the footer; the footer text is not reset,
     * so text written by showNoMoreResult remains.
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
     * Stops automatic loading and shows a final message. The text is written only when the footer
     * was hidden: after showAutoLoadMore has made it visible, a call here leaves the text
     * unchanged.
     */
    public void showNoMoreResult(String noMoreText){
        isAutoLoadMoreEnabled = false;
        
        if(mFooterContentView != null){
            if(mFooterContentView.getVisibility() != View.VISIBLE){
                mFooterContentView.setVisibility(View.VISIBLE);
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
        
        // The listener sits on the whole footer and ignores isAutoLoadMoreEnabled, so a tap
        // requests more data whenever no load is running.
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
        getRefreshableView().addFooterView(mFooterView);
    }
    
    /**
     * Must follow each onMore, or the loading flag stays set and both tap and scroll triggers stay
     * blocked. The reset is posted to the view's message queue, so it runs on the UI thread
     * whichever thread calls this.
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
     * Tells whether some adapter rows lie off screen, leaving footers out. Example: 20 rows plus
     * one footer give a count of 21; with positions 0 to 9 visible, last becomes 8, so 9 visible
     * rows against 20 total returns true.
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
