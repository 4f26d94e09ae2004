/*
 * Composes and posts a dynamic made of text and photos to the first community passed in by
 * MainFragment. Tapping the photo slot after the last photo offers camera or gallery.
 * onActivityResult sends the picked or captured image to CropImageActivity and appends the cropped
 * file path to mPhotoAdapter, and a long press offers to delete a photo. publish checks the input,
 * shows a loading dialog and calls ServiceProvider.publishDynamic. On success it posts a
 * DynamicEvent REFRESH on EventBus and finishes with RESULT_OK, which MainFragment's
 * onActivityResult uses to reload its community page.
 */
package com.dorvanor.android.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.CropImageActivity;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.data.CommunityItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.ImagePickUtil;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyGridView;
import com.dorvanor.android.view.TTDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PublishDynamicFragment extends Fragment implements ITitleBar, BaseFragmentActivity.IOnBackPressedListener {

    /**
     * The same key MainFragment uses to put the community list in the arguments.
     */
    public static final String ARGS_COMMUNITY_LIST = "community_list";

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;

    @InjectView(R.id.community_grid)
    MyGridView communityGrid;

    @InjectView(R.id.photo_grid)
    MyGridView photoGrid;

    @InjectView(R.id.content)
    EditText content;

    @InjectView(R.id.publish_btn)
    Button publishBtn;

    private Dialog dialog;

    /**
     * Its dataList holds the cropped image paths, and the same list is sent with the post.
     */
    private UploadPhotoAdapter mPhotoAdapter;

    private Uri mImageUri;
    /**
     * Returned when the camera is started and kept because the capture result is read from this
     * URI, not from the result intent.
     */
    private Uri mCaptureImageUri;

    private CommunityGridAdapter mCommunityAdapter;
    /**
     * Replaced in onCreate by the list from the arguments when arguments exist. publish posts to
     * element 0.
     */
    private List<CommunityItem> mCommunityList = new ArrayList<>();

    public PublishDynamicFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCommunityList = (List<CommunityItem>) getArguments().getSerializable(ARGS_COMMUNITY_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_publish_feed, container, false);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        if (getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).setOnBackPressedListener(this);
        }

        // Created once per view and shown while a post is in flight.
        dialog = Methods.createLoadingDialog(getActivity(), "");
        mPhotoAdapter = new UploadPhotoAdapter(getActivity());
        photoGrid.setAdapter(mPhotoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the slot just past the last photo opens the chooser. For example,
                // with 2 photos only position 2 opens it, and taps on the photos themselves do
                // nothing.
                if (position == mPhotoAdapter.dataList.size()) {
                    TTDialog dialog = new TTDialog.Builder(getActivity())
                            .setItems(getResources().getStringArray(R.array.select_photo_items),
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                            // Item 0 starts the camera and item 1 the gallery,
                                            // following the order of select_photo_items.
                                            if (pos == 0) {
                                                mCaptureImageUri = ImagePickUtil.startCaptureIntent(PublishDynamicFragment.this);
                                            } else if (pos == 1) {
                                                ImagePickUtil.startPickFromGalleryIntent(PublishDynamicFragment.this);
                                            }
                                        }
                                    }).showBottomButton(false).create();
                    dialog.show();
                }
            }
        });
        photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long press on a photo offers delete_items, and choosing item 0 removes the
                // photo at that position.
                TTDialog dialog = new TTDialog.Builder(getActivity())
                        .setItems(getResources().getStringArray(R.array.delete_items),
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                        if (pos == 0) {
                                            mPhotoAdapter.removeData(position);
                                        }
                                    }
                                }).showBottomButton(false).create();
                dialog.show();
                // Returning true consumes the long click, so the item click listener does not also
                // fire.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored entirely, including the call to super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 从相册选取
                case ImagePickUtil.REQUEST_CODE_PICK_FROM_GALLERY:
                    if (data != null) {
                        Uri imageUri = ImagePickUtil.getImageUriFromGalleryResult(getActivity(), data);
                        if (imageUri != null) {
                            // Gallery images are cropped before they are added.
                            CropImageActivity.showForPublish(this, imageUri);
                        }
                    }
                    break;
                // 拍照
                case ImagePickUtil.REQUEST_CODE_CAPTURE:
                    if (resultCode == Activity.RESULT_OK && mCaptureImageUri != null) {
                        // A captured photo is cropped from the URI saved when the camera was
                        // started.
                        CropImageActivity.showForPublish(this, mCaptureImageUri);
                    }
                    break;
                // 裁剪完成
                case CropImageActivity.REQUEST_CROP_IMAGE:
                    if (data != null) {
                        Uri imageUriAfterCrop = ImagePickUtil.getImageUriFromCropResult(data);
                        if (imageUriAfterCrop != null) {
                            mImageUri = imageUriAfterCrop;
                            if (mImageUri != null) {
                                // Only the path part of the cropped URI is stored, for display and
                                // upload.
                                mPhotoAdapter.addData(mImageUri.getPath());
                            }
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        ImageView imageView = TitleBarUtils.getLeftBackView(getActivity());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here sets no result, so the activity returns its default
                // RESULT_CANCELED and MainFragment does not reload.
                getActivity().finish();
            }
        });
        return imageView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView middleView = TitleBarUtils.getTitleView(c);
        middleView.setText("发帖");
        return middleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    @OnClick(R.id.publish_btn)
    void publish() {
        // At least non-blank text or one photo is required. For example, "   " with no photos
        // shows the toast, while the text is sent untrimmed.
        if (TextUtils.isEmpty(content.getText().toString().trim())
                && mPhotoAdapter.dataList.size() <= 0) {
            Methods.showToast("请输入动态内容或者添加动态照片");
        } else {
            Methods.showDialog(getActivity(), dialog);
            // Disabled to block a second submission while the request is pending.
            publishBtn.setClickable(false);
            ServiceProvider.publishDynamic(mCommunityList.get(0).id, content.getText().toString(),
                    mPhotoAdapter.dataList, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            // The dialog is dismissed on every response, before the response is
                            // checked.
                            Methods.dismissDialog(getActivity(), dialog);
                            if (obj instanceof JsonObject) {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map)) {
                                    Methods.showToast("发布成功");
                                    // Any EventBus subscriber to DynamicEvent receives the REFRESH
                                    // operation.
                                    DynamicEvent event = new DynamicEvent();
                                    // 发布操作
                                    event.operation = DynamicEvent.REFRESH;
                                    EventBus.getDefault().post(event);
                                    // The activity may be gone if the fragment was detached before
                                    // the response arrived.
                                    if (getActivity() != null) {
                                        getActivity().setResult(Activity.RESULT_OK, new Intent());
                                        getActivity().finish();
                                    }
                                }
                                // Re-enabled after any JsonObject response, so a failed post can
                                // be retried.
                                publishBtn.setClickable(true);
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are left to the activity.
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }
}
