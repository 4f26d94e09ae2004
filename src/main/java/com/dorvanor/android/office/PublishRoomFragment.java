/*
 * Creates or edits one room listing and reports the outcome to the hosting activity as a result
 * intent. If the arguments carry an OfficeItem under ARGS_ROOM_ITEM, the form is prefilled, the
 * delete button is shown, and submit sends updateOffice for that item's id; otherwise submit sends
 * publishOffice under the "office_id" argument. Photos go from a camera or gallery pick through
 * CropImageActivity into onActivityResult, which appends each cropped file path to the
 * UploadPhotoAdapter; the grid shows that list and submit sends it. On a successful reply the
 * activity gets RESULT_OK with a "bundle" extra (the saved item, or a delete flag with the id) and
 * then finishes.
 */
package com.dorvanor.android.office;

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
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.CropImageActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.UploadPhotoAdapter;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.ImagePickUtil;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyGridView;
import com.dorvanor.android.view.TTDialog;

public class PublishRoomFragment extends Fragment implements ITitleBar {
    /**
     * Argument key for the OfficeItem to edit; its presence is what switches the screen into edit
     * mode.
     */
    public static final String ARGS_ROOM_ITEM = "room_item";

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.upload_photo)
    AutoAttachRecyclingImageView uploadPhoto;
    @InjectView(R.id.photo_grid)
    MyGridView photoGrid;
    @InjectView(R.id.price_unit_text)
    TextView priceUnitText;
    @InjectView(R.id.room_price)
    EditText roomPrice;
    @InjectView(R.id.area_unit_text)
    TextView areaUnitText;
    @InjectView(R.id.room_area)
    EditText roomArea;
    @InjectView(R.id.room_detail)
    EditText roomDetail;
    @InjectView(R.id.submit_btn)
    Button submitBtn;
    @InjectView(R.id.delete_btn)
    Button deleteBtn;
    /**
     * One loading dialog, shown while a submit or delete request is pending and dismissed in the
     * response callbacks.
     */
    private Dialog dialog;

    private LoadOptions mLoadOptions;
    private Uri mImageUri;
    /**
     * Set when the camera is launched and read back in onActivityResult, because the capture
     * result does not return the file location.
     */
    private Uri mCaptureImageUri;
    private String imageUrl;

    private UploadPhotoAdapter mPhotoAdapter;
    private OfficeItem officeItem;
    private int officeId;

    /**
     * Label and value arrays are paired by index: picking the label at position pos stores the
     * value at that same pos. They are loaded from the application context when the instance is
     * constructed, before the fragment is attached.
     */
    private String[] priceTypes = TTApplication.getContext().getResources().getStringArray(R.array.price_type);
    private int[] priceTypeValue = TTApplication.getContext().getResources().getIntArray(R.array.price_type_value);
    private String[] areaTypes = TTApplication.getContext().getResources().getStringArray(R.array.room_area_type);
    private int[] areaTypeValue = TTApplication.getContext().getResources().getIntArray(R.array.room_area_type_value);

    /**
     * The price unit stays -1 (not sent, so the server keeps its unit) until the user picks one.
     * The area unit stays 0 and is not sent: the request has no field for it.
     */
    private int selectedPriceType = -1;
    private int selectedAreaType;
    private boolean pictureChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, officeItem stays null and officeId stays 0, so the screen is in
        // new-item mode with office id 0.
        if (getArguments() != null) {
            officeItem = (OfficeItem) getArguments().getSerializable(ARGS_ROOM_ITEM);
            officeId = getArguments().getInt("office_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_publish_room, null);
        mLoadOptions = new LoadOptions();
        mLoadOptions.stubImage = R.drawable.upload_photo_add_photo;
        mLoadOptions.imageOnFail = R.drawable.upload_photo_add_photo;

        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        // Created once per view and shared by the submit and delete flows.
        dialog = Methods.createLoadingDialog(getActivity(), "");

        mPhotoAdapter = new UploadPhotoAdapter(getActivity());
        photoGrid.setAdapter(mPhotoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only a tap at the index equal to the photo count opens the picker; with two
                // photos that is position 2, one past the last photo. Taps on photo cells do
                // nothing.
                if (position == mPhotoAdapter.dataList.size()) {
                    TTDialog dialog = new TTDialog.Builder(getActivity())
                            .setItems(getResources().getStringArray(R.array.select_photo_items), new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                                    // Choice 0 starts the camera and keeps the returned capture
                                    // Uri for onActivityResult; choice 1 opens the gallery. Any
                                    // other choice is ignored.
                                    if (pos == 0) {
                                        mCaptureImageUri = ImagePickUtil.startCaptureIntent(PublishRoomFragment.this);
                                    } else if (pos == 1) {
                                        ImagePickUtil.startPickFromGalleryIntent(PublishRoomFragment.this);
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
                // Only the first entry of the delete list removes the photo at the long-pressed
                // position. Returning true consumes the long press, so no normal click follows it.
                TTDialog dialog = new TTDialog.Builder(getActivity())
                        .setItems(getResources().getStringArray(R.array.delete_items), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                                if (pos == 0) {
                                    mPhotoAdapter.removeData(position);
                                }
                            }
                        }).showBottomButton(false).create();
                dialog.show();
                return true;
            }
        });

        initView();
        return rootView;
    }

    private void initView() {
        // Only photos, area, price and detail are prefilled; the numbers are shown through
        // String.valueOf. The unit labels keep their defaults, and the delete button is shown only
        // in edit mode.
        if (officeItem != null) {
            mPhotoAdapter.setData(officeItem.picture);
            roomArea.setText(String.valueOf(officeItem.area));
            roomPrice.setText(String.valueOf(officeItem.price));
            roomDetail.setText(officeItem.detail);
            deleteBtn.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.upload_photo)
    void clickUploadPhoto() {
        // Same camera-or-gallery chooser as the grid's add cell, reached from the separate upload
        // view.
        TTDialog dialog = new TTDialog.Builder(getActivity())
                .setItems(getResources().getStringArray(R.array.select_photo_items), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                        if (pos == 0) {
                            mCaptureImageUri = ImagePickUtil.startCaptureIntent(PublishRoomFragment.this);
                        } else if (pos == 1) {
                            ImagePickUtil.startPickFromGalleryIntent(PublishRoomFragment.this);
                        }
                    }
                }).showBottomButton(false).create();
        dialog.show();
    }

    @OnClick(R.id.area_unit)
    void clickAreaArrow() {
        TTDialog dialog = new TTDialog.Builder(getActivity())
                .setItems(areaTypes, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                        // The unit value is stored for later use and the chosen label is shown in
                        // parentheses next to the field.
                        selectedAreaType = areaTypeValue[pos];
                        areaUnitText.setText("(" + areaTypes[pos] + ")");
                    }
                }).showBottomButton(false).create();
        dialog.show();
    }

    @OnClick(R.id.price_unit)
    void clickPriceArrow() {
        TTDialog dialog = new TTDialog.Builder(getActivity())
                .setItems(priceTypes, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                        selectedPriceType = priceTypeValue[pos];
                        priceUnitText.setText("(" + priceTypes[pos] + ")");
                    }
                }).showBottomButton(false).create();
        dialog.show();
    }

    @OnClick(R.id.submit_btn)
    void clickSubmit() {
        // Checks run in order: photos, then area, then price. The first failure shows a toast and
        // nothing is sent; only emptiness is tested at this point.
        if (mPhotoAdapter.dataList.size() <= 0) {
            Methods.showToast("请上传图片");
        } else if (TextUtils.isEmpty(roomArea.getText().toString())) {
            Methods.showToast("请输入房间面积");
        } else if (TextUtils.isEmpty(roomPrice.getText().toString())) {
            Methods.showToast("请输入房间价格");
        } else {
            // Disabled to stop double submission. It is re-enabled in the response callback or on
            // the number-parse failure below.
            submitBtn.setEnabled(false);
            final OfficeItem item = new OfficeItem();
            if (officeItem != null) {
                // Edit mode keeps the server id so updateOffice targets the same record; new items
                // get their id from the publish reply.
                item.id = officeItem.id;
            }
            // Assigns the adapter's own list object to the item rather than building a new list.
            item.picture = mPhotoAdapter.dataList;
            // Integer.valueOf throws NumberFormatException on non-numeric or overflowing input,
            // and only emptiness is checked before this, so such input is refused here.
            try {
                item.area = Integer.valueOf(roomArea.getText().toString());
                item.price = Integer.valueOf(roomPrice.getText().toString());
            } catch (NumberFormatException e) {
                Methods.showToast("请输入正确的面积和价格");
                submitBtn.setEnabled(true);
                return;
            }
            item.detail = roomDetail.getText().toString();
            item.type = OfficeItem.TYPE_ROOM;
            // The loading dialog stays up until a response callback dismisses it.
            Methods.showDialog(getActivity(), dialog);
            if (officeItem != null) {
                // The picked price unit (-1 if none) fills the same argument position in both calls,
                // and item.number is never set here, so it keeps its default.
                ServiceProvider.updateOffice(item.id, mPhotoAdapter.dataList, item.price, selectedPriceType, item.number,
                        item.area, item.detail, new INetResponse() {
                    @Override
                    public void response(INetRequest req, JsonValue obj) {
                        // Re-enabling is posted to the UI handler so the button is touched on the
                        // main thread, whatever thread delivers the response. The null check
                        // covers a view that was already destroyed, whose fields ButterKnife.reset
                        // has cleared.
                        AppInfo.getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (submitBtn == null) return;
                                submitBtn.setEnabled(true);
                            }
                        });
                        // Dismissed for every reply. A non-object reply or an error map leaves the
                        // screen open with the button enabled and no toast from this callback.
                        Methods.dismissDialog(getActivity(), dialog);
                        if (obj instanceof JsonObject) {
                            final JsonObject map = (JsonObject) obj;
                            if (ServiceError.noError(map)) {
                                Methods.showToast("更新房间成功");
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // The caller reads the saved item from the "bundle" extra under
                                // "room_seat".
                                bundle.putSerializable("room_seat", item);
                                intent.putExtra("bundle", bundle);
                                // The screen may have been left before the reply came.
                                if (getActivity() == null) return;
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }
                    }
                });
            } else {
                // The office id comes from the arguments, and item.type is always TYPE_ROOM for
                // this screen.
                ServiceProvider.publishOffice(officeId, mPhotoAdapter.dataList, item.type, item.price,
                        selectedPriceType, item.number, item.area, item.detail, new INetResponse() {
                    @Override
                    public void response(INetRequest req, JsonValue obj) {
                        AppInfo.getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (submitBtn == null) return;
                                submitBtn.setEnabled(true);
                            }
                        });
                        Methods.dismissDialog(getActivity(), dialog);
                        if (obj instanceof JsonObject) {
                            final JsonObject map = (JsonObject) obj;
                            if (ServiceError.noError(map)) {
                                Methods.showToast("发布房间成功");
                                // The new id is read from data.data[0] through toString and
                                // Integer.valueOf; a reply of {"data":{"data":[57]}} gives item.id
                                // 57.
                                JsonObject data = map.getJsonObject("data");
                                // If the reply has no data object, the success toast is still
                                // shown but the screen stays open and no result is set.
                                if (data != null) {
                                    JsonArray realData = data.getJsonArray("data");
                                    item.id = Integer.valueOf(realData.get(0).toString());
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("room_seat", item);
                                    intent.putExtra("bundle", bundle);
                                    if (getActivity() == null) return;
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @OnClick(R.id.delete_btn)
    void clickDelete() {
        // Deletion runs only after the positive button of this confirmation is tapped; the
        // negative listener does nothing itself.
        TTDialog.Builder builder = new TTDialog.Builder(getActivity());
        builder.setMessage("确定删除？");
        TTDialog alert = builder.create();
        alert.setPositiveButton(getActivity().getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Methods.showDialog(getActivity(), dialog);
                // Deletes by officeItem's id, so this path relies on the screen being in edit
                // mode.
                ServiceProvider.deleteOffice(officeItem.id, new INetResponse() {
                    @Override
                    public void response(INetRequest req, JsonValue obj) {
                        Methods.dismissDialog(getActivity(), dialog);
                        if (obj instanceof JsonObject) {
                            final JsonObject map = (JsonObject) obj;
                            if (ServiceError.noError(map)) {
                                Methods.showToast("删除房间成功");
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // A delete result carries an is_delete flag and the removed id
                                // instead of an item, so the caller can tell it apart from a save.
                                bundle.putBoolean("is_delete", true);
                                bundle.putInt("id", officeItem.id);
                                intent.putExtra("bundle", bundle);
                                if (getActivity() == null) return;
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }
                    }
                });
            }
        });
        alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results both lead into the crop screen, and only the crop result adds
        // a photo. Capture needs RESULT_OK and a saved Uri, while a gallery pick only needs
        // non-null data. Unknown request codes go to the superclass.
        switch (requestCode) {
            case ImagePickUtil.REQUEST_CODE_CAPTURE:
                if (resultCode == Activity.RESULT_OK && mCaptureImageUri != null) {
                    CropImageActivity.showForPublish(this, mCaptureImageUri);
                }
                break;
            case ImagePickUtil.REQUEST_CODE_PICK_FROM_GALLERY:
                if (null != data) {
                    Uri imageUri = ImagePickUtil.getImageUriFromGalleryResult(getActivity(), data);
                    if (null != imageUri) {
                        // Keeps the path of the gallery pick before cropping.
                        imageUrl = imageUri.getPath();
                        CropImageActivity.showForPublish(this, imageUri);
                    }
                }
                break;
            case CropImageActivity.REQUEST_CROP_IMAGE:
                if (data != null) {
                    Uri imageUriAfterCrop = ImagePickUtil.getImageUriFromCropResult(data);
                    if (imageUriAfterCrop != null) {
                        mImageUri = imageUriAfterCrop;
                        if (mImageUri != null) {
                            // The cropped file's path, not the Uri, is what the adapter stores and
                            // what submit later sends.
                            mPhotoAdapter.addData(mImageUri.getPath());
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) { }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        // Finishing here sets no result, so the caller receives the default RESULT_CANCELED with
        // no data.
        View view = TitleBarUtils.getLeftBackView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView title = TitleBarUtils.getTitleView(getActivity());
        title.setText("房间信息");
        return title;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        // Null means the title bar has no right-hand view.
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) { }
}
