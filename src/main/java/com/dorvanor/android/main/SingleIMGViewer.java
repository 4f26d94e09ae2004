/*
 * Full-screen viewer for one image, opened through show with a remote URL and an optional local
 * one passed as Intent extras. onCreate loads the local image first when one is given and falls
 * back to the remote URL if that load fails. A tap on the photo closes the screen, and finish
 * pairs the close with the photo_out animation.
 */
package com.dorvanor.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvanor.android.R;
import com.dorvanor.android.img.recycling.BaseImageLoadingListener;
import com.dorvanor.android.img.recycling.FailReason;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.RecyclingImageView;
import com.dorvanor.android.view.photo.PhotoBaseView;
import com.dorvanor.android.view.photo.PhotoViewAttacher;

public class SingleIMGViewer extends Activity {
	
	private String mIMGUrl;
	private final static String ARG_URL = "url";
	private final static String ARG_LOCAL_URL = "local_url";
	private PhotoBaseView mIMGView;
	private String mLocalUrl;
	
	/**
	 * @param context
	 * @param url
	 * @param localUrlScheme
	 * 如果有localUrlScheme 则会优先显示本地图片
	 */
	public static void show(Context context,String url,String localUrlScheme){
		Intent intent = new Intent(context , SingleIMGViewer.class);
		intent.putExtra(ARG_URL, url);
		intent.putExtra(ARG_LOCAL_URL, localUrlScheme);
		context.startActivity(intent);
		// The enter animation can only be overridden on an Activity, so other contexts start the
		// viewer with the default transition.
		if(context instanceof Activity){
			((Activity) context).overridePendingTransition(R.anim.photo_in,0);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_img_viewer);
		Intent intent = getIntent();
		if(intent==null)
			finish();
		mIMGUrl = intent.getStringExtra(ARG_URL);
		mLocalUrl = intent.getStringExtra(ARG_LOCAL_URL);
		mIMGView = (PhotoBaseView) findViewById(R.id.img);
		
		mIMGView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {			
			@Override
			public void onPhotoTap(View view, float x, float y) {
				finish();
			}
		});
		
		LoadOptions options = new LoadOptions();
		options.stubImage = R.drawable.chat_default_bg;
		options.imageOnFail = R.drawable.chat_default_bg; // 加载图片出现问题， 会显示该图片
		
		// On a failed local load the listener retries with mIMGUrl, using the options the loader
		// hands back, so the same stub and failure images apply.
		if(!TextUtils.isEmpty(mLocalUrl)){
			options.isProcessTransfer = true;
			mIMGView.loadImage(mLocalUrl, options, new BaseImageLoadingListener(){
				@Override
				public void onLoadingFailed(String imageUri,
						RecyclingImageView imageView, LoadOptions options,
						FailReason failReason) {
					super.onLoadingFailed(imageUri, imageView, options, failReason);
					mIMGView.loadImage(mIMGUrl, options, null);
				}
			});
		}else{
			mIMGView.loadImage(mIMGUrl, options, null);
		}
	}
	
	@Override
	public void finish() {
		// The exit animation is set after super.finish so it applies to this close, whether it
		// comes from a tap or from any other finish call.
		super.finish();
		overridePendingTransition(0, R.anim.photo_out);
	}
}
