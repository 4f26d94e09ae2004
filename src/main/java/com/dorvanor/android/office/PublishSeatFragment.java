/*
 * A form that creates a new seat or office listing, or edits and deletes an existing one, then
 * returns the outcome to its host activity. onCreate decides the mode: a Serializable OfficeItem
 * in the arguments means edit mode, and initView then fills the form from it. Photos come from the
 * camera or gallery, pass through CropImageActivity, and the cropped path is added to the grid
 * adapter. Choices made in the dialogs are kept in the selected* fields. clickSubmit sends either
 * an update or a publish request, and clickDelete sends a delete; on success each puts a result
 * Intent and finishes the activity.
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
import android.widget.ImageView;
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

/**
 * Acts as its own title bar listener: it supplies a back view, a fixed title and no right view.
 */
public class PublishSeatFragment extends Fragment implements ITitleBar {

    /**
     * Argument key for the OfficeItem being edited; its presence switches the form into edit mode.
     */
    public static final String ARGS_SEAT_ITEM = "seat_item";
    @InjectView(R.id.submit_btn)
    Button submitBtn;
    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    /**
     * A single loading dialog built in onCreateView. It is shown while an update, publish or
     * delete request is running and dismissed in that request's response.
     */
    private Dialog dialog;

    @InjectView(R.id.upload_photo)
    AutoAttachRecyclingImageView uploadPhoto;
    @InjectView(R.id.count_right_arrow)
    ImageView countRightArrow;
    @InjectView(R.id.seat_count)
    EditText seatCount;

    private Uri mImageUri;
    /**
     * Set when the camera intent is started. The capture branch of onActivityResult reads this
     * field, not the returned Intent, so it must be set before the camera returns.
     */
    private Uri mCaptureImageUri;
    private String imageUrl;
    /**
     * Gives the image view the add-photo drawable as both its placeholder and its failure image.
     */
    private LoadOptions mLoadOptions;
    private boolean pictureChanged;
    /**
     * Stays TYPE_INVALID for a new listing until the count dialog sets it. In edit mode it is
     * copied from the item.
     */
    private int selectedSeatType = OfficeItem.TYPE_INVALID;
    /**
     * Defaults to weekly pricing. clickSubmit treats -1 as "not chosen".
     */
    private int selectedPriceType = OfficeItem.TYPE_PRICE_WEEK;
    /**
     * Sent as item.number. It stays 0 until a count is picked or copied from the edited item.
     */
    private int selectedSeatCount = 0;

    @InjectView(R.id.delete_btn)
    Button deleteBtn;

    @InjectView(R.id.price_right_arrow)
    ImageView priceRightArrow;
    /**
     * priceTypes and priceTypeValue are parallel arrays: a label for each dialog row and the value
     * stored for that row. They load through the application context, so they exist before the
     * fragment is attached.
     */
    private String[] priceTypes = TTApplication.getContext().getResources().getStringArray(R.array.price_type);
    private int[] priceTypeValue = TTApplication.getContext().getResources().getIntArray(R.array.price_type_value);
    @InjectView(R.id.seat_unit_text)
    TextView seatUnitText;
    @InjectView(R.id.price_unit_text)
    TextView priceUnitText;
    @InjectView(R.id.seat_price)
    EditText seatPrice;
    @InjectView(R.id.seat_detail)
    EditText seatDetail;
    @InjectView(R.id.photo_grid)
    MyGridView photoGrid;

    private UploadPhotoAdapter mPhotoAdapter;

    /**
     * Parallel label and value arrays for the count dialog. clickCountArrow treats position 0 as a
     * single seat.
     */
    private String[] seatTypes = TTApplication.getContext().getResources().getStringArray(R.array.seat_count_type);
    private int[] seatTypeValue = TTApplication.getContext().getResources().getIntArray(R.array.seat_count_type_value);

    /**
     * Office-only count lists. initView swaps them in when the edited item is an office.
     */
    private String[] seatTypesOffice = TTApplication.getContext().getResources().getStringArray(R.array.seat_count_type_office);
    private int[] seatTypeValueOffice = TTApplication.getContext().getResources().getIntArray(R.array.seat_count_type_value_office);

    private OfficeItem officeItem;

    /**
     * Used only by publishOffice. It is read from the "office_id" argument, and Bundle.getInt
     * yields 0 when that key is absent.
     */
    private int officeId; // 写字楼id

    /**
     * Copies the edited item's price unit, type and count into the selected fields. Resubmitting
     * without opening any dialog then sends the old values back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            officeItem = (OfficeItem) getArguments().getSerializable(ARGS_SEAT_ITEM);
            if(officeItem != null) {
                selectedPriceType = officeItem.priceUnit;
                selectedSeatType = officeItem.type;
                selectedSeatCount = officeItem.number;
            }
            officeId = getArguments().getInt("office_id");
        }

    }

    /**
     * ButterKnife binds the views before any of them is used. initView runs last because it needs
     * both the bound views and mPhotoAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_publish_seat, null);
        mLoadOptions = new LoadOptions();
        mLoadOptions.stubImage = R.drawable.upload_photo_add_photo;
        mLoadOptions.imageOnFail = R.drawable.upload_photo_add_photo;
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);

        dialog = Methods.createLoadingDialog(getActivity(), "");

        mPhotoAdapter = new UploadPhotoAdapter(getActivity());
        photoGrid.setAdapter(mPhotoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the cell just past the last photo reacts to a tap. With two photos,
                // positions 0 and 1 do nothing and position 2 opens the camera or gallery chooser.
                if (position == mPhotoAdapter.dataList.size()) {
                    final TTDialog dialog = new TTDialog.Builder(getActivity())
                            .setItems(
                                    getResources().getStringArray(R.array.select_photo_items),
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                                                long id) {
                                            // Row 0 starts the camera and keeps its Uri for
                                            // onActivityResult; row 1 starts a gallery pick; any
                                            // other row does nothing.
                                            if (pos == 0) {
                                                mCaptureImageUri = ImagePickUtil
                                                        .startCaptureIntent(PublishSeatFragment.this);
                                            } else if (pos == 1) {
                                                ImagePickUtil.startPickFromGalleryIntent(PublishSeatFragment.this);
                                            }
                                        }
                                    }).showBottomButton(false).create();
                    dialog.show();
                }
            }
        });

        // Position is final so the inner listener removes the photo that was long-pressed.
        // Returning true consumes the gesture, so the tap listener is not fired as well.
        photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                TTDialog dialog = new TTDialog.Builder(getActivity())
                        .setItems(
                                getResources().getStringArray(R.array.delete_items),
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                                            long id) {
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

    /**
     * Does nothing for a new listing; every change here depends on officeItem being present.
     */
    private void initView() {
        if (officeItem != null) {
            mPhotoAdapter.setData(officeItem.picture);
            seatPrice.setText(String.valueOf(officeItem.price));
            // A single seat gets fixed text, and both the field and its arrow are disabled, so the
            // type cannot be changed. An office shows its count, and the count dialog switches to
            // the office arrays.
            if (selectedSeatType == OfficeItem.TYPE_SEAT) {
                seatCount.setText("单个工位");
                countRightArrow.setEnabled(false);
                seatCount.setEnabled(false);
            } else if (selectedSeatType  == OfficeItem.TYPE_OFFICE) {
                seatCount.setText(officeItem.number+"人办公室");
                seatTypes = seatTypesOffice;
                seatTypeValue = seatTypeValueOffice;
            }
            priceUnitText.setText("(" + priceTypes[selectedPriceType] + ")");
            seatDetail.setText(officeItem.detail);
            // The delete button becomes visible only in edit mode, so clickDelete always has an
            // officeItem.
            deleteBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offers the same camera/gallery chooser as the grid's add cell.
     */
    @OnClick(R.id.upload_photo)
    void clickUploadPhoto() {
        TTDialog dialog = new TTDialog.Builder(getActivity())
                .setItems(
                        getResources().getStringArray(R.array.select_photo_items),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                                    long id) {
                                if (pos == 0) {
                                    mCaptureImageUri = ImagePickUtil
                                            .startCaptureIntent(PublishSeatFragment.this);
                                } else if (pos == 1) {
                                    ImagePickUtil.startPickFromGalleryIntent(PublishSeatFragment.this);
                                }
                            }
                        }).showBottomButton(false).create();
        dialog.show();
    }

    /**
     * Results arrive in a chain: capture leads to crop, gallery leads to crop, and only a crop
     * result adds a photo to the adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ImagePickUtil.REQUEST_CODE_CAPTURE:
                // The camera branch needs both RESULT_OK and the stored Uri, because the returned
                // Intent is not read.
                if (resultCode == Activity.RESULT_OK) {
                    if (mCaptureImageUri != null) {
                        CropImageActivity.showForPublish(this, mCaptureImageUri);
                    }
                }
                break;
            case ImagePickUtil.REQUEST_CODE_PICK_FROM_GALLERY:
                // The gallery branch checks only whether data is null, not resultCode.
                if (data != null) {
                    Uri imageUri = ImagePickUtil.getImageUriFromGalleryResult(getActivity(), data);
                    if (imageUri != null) {
                        imageUrl = imageUri.getPath();
                        CropImageActivity.showForPublish(this, imageUri);
                    }
                }
                break;
            // The cropped file path is appended to the adapter list, which is the list clickSubmit
            // sends.
            case CropImageActivity.REQUEST_CROP_IMAGE:
                if (data != null) {
                    Uri imageUriAfterCrop = ImagePickUtil.getImageUriFromCropResult(data);
                    if (imageUriAfterCrop != null) {
                        mImageUri = imageUriAfterCrop;
                        if (mImageUri != null) {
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

    /**
     * Bound to both the arrow and the count field. Row 0 sets TYPE_SEAT; any other row sets
     * TYPE_OFFICE with that row's label. For example, picking row 2 shows seatTypes[2] and stores
     * seatTypeValue[2] as the count.
     */
    @OnClick({R.id.count_right_arrow, R.id.seat_count})
    void clickCountArrow() {
        final TTDialog dialog = new TTDialog.Builder(getActivity())
                .setItems(seatTypes, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                        if (pos == 0) {
                            selectedSeatType = OfficeItem.TYPE_SEAT;
                            seatCount.setText("单个工位");
                        } else {
                            selectedSeatType = OfficeItem.TYPE_OFFICE;
                            seatCount.setText(seatTypes[pos]);
                        }
                        selectedSeatCount = seatTypeValue[pos];

                    }
                }).showBottomButton(false).create();
        dialog.show();
    }


    /**
     * Stores the value at the chosen row, not the row index. Picking row 1 stores
     * priceTypeValue[1] and shows priceTypes[1] in parentheses.
     */
    @OnClick(R.id.price_right_arrow)
    void clickPriceArrow() {
        final TTDialog dialog = new TTDialog.Builder(getActivity())
                .setItems(priceTypes, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                        selectedPriceType = priceTypeValue[pos];
                        priceUnitText.setText("(" + priceTypes[pos] + ")");
                    }
                }).showBottomButton(false).create();
        dialog.show();
    }

    /**
     * Checks run in order: photos, type text, price unit, then price text. Each failure shows a
     * toast and returns before the button is disabled.
     */
    @OnClick(R.id.submit_btn)
    void clickSubmit() {
        if (mPhotoAdapter.dataList.size() <= 0) {
            Methods.showToast("请上传图片");
            return;
        }

        // A non-empty count field stands in for "type chosen". In edit mode initView has already
        // filled it.
        if (TextUtils.isEmpty(seatCount.getText().toString())) {
            Methods.showToast("请选择工位类型");
            return;
        }

        if(selectedPriceType == -1 ) {
            Methods.showToast("请选择租金交付方式");
            return;
        }
        if(TextUtils.isEmpty(seatPrice.getText().toString())){
            Methods.showToast("请填写租金价格");
            return;
        }

        // The button is disabled to stop repeat submits until a response re-enables it. Any return
        // after this point must re-enable it, as the price parse failure does.
        submitBtn.setEnabled(false);

        // A new item is built each time. In edit mode it keeps the old id, so the update targets
        // the same record and the result carries that id.
        final OfficeItem item = new OfficeItem();
        if(officeItem != null) {
            item.id = officeItem.id;
        }

        // The item holds the adapter's own list object, not a copy.
        item.picture = mPhotoAdapter.dataList;

        item.number = selectedSeatCount;
        // Integer.valueOf throws NumberFormatException on text that is not a plain integer or that
        // exceeds the int range; only emptiness is checked above, so such text is refused here.
        try {
            item.price = Integer.valueOf(seatPrice.getText().toString());
        } catch (NumberFormatException e) {
            Methods.showToast("请填写正确的租金价格");
            submitBtn.setEnabled(true);
            return;
        }
        item.detail = seatDetail.getText().toString();
        item.type = selectedSeatType;
        item.priceUnit = selectedPriceType;
        // The update sends no seat type; the publish request sends item.type.
        Methods.showDialog(getActivity(), dialog);
        if (officeItem != null) { // 发布工位还是编辑工位
            ServiceProvider
                    .updateOffice(item.id, mPhotoAdapter.dataList, item.price, selectedPriceType, item.number, item.area, item.detail,
                            new INetResponse() {
                                @Override
                                public void response(INetRequest req, JsonValue obj) {
                                    // The re-enable is posted to the UI handler. submitBtn can be
                                    // null there because ButterKnife.reset in onDestroyView clears
                                    // bound views once the view is gone.
                                    Methods.dismissDialog(getActivity(), dialog);
                                    AppInfo.getUIHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (submitBtn == null) return;
                                            submitBtn.setEnabled(true);
                                        }
                                    });
                                    // Success requires a JsonObject that ServiceError accepts.
                                    // Otherwise only the dialog closes and the button re-enables,
                                    // so the form stays open for another try.
                                    if (obj instanceof JsonObject) {
                                        JsonObject map = (JsonObject) obj;
                                        if (ServiceError.noError(map)) {
                                            Methods.showToast("更新工位成功");
                                            // The caller gets the updated item as "room_seat"
                                            // inside a Bundle stored under the "bundle" extra.
                                            Intent intent = new Intent();
                                            Bundle bundle = new Bundle();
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
            ServiceProvider
                    .publishOffice(officeId, mPhotoAdapter.dataList, item.type, item.price, selectedPriceType, item.number,
                            item.area, item.detail, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            Methods.dismissDialog(getActivity(), dialog);
                            AppInfo.getUIHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (submitBtn == null) return;
                                    submitBtn.setEnabled(true);
                                }
                            });
                            if (obj instanceof JsonObject) {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map)) {
                                    Methods.showToast("发布工位成功");
                                    // The new record's id is read from the first element of the
                                    // "data" array nested in "data". It is written into item so
                                    // the returned listing has its server id.
                                    JsonObject data = map.getJsonObject("data");
                                    if(data != null) {
                                        JsonArray realData = data.getJsonArray("data");
                                        item.id = Integer.valueOf(realData.get(0).toString());
                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("room_seat", item);
                                        intent.putExtra("bundle", bundle);
                                        // Skips setResult and finish if the activity is already
                                        // gone.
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

    /**
     * Asks for confirmation first; only the positive button sends the delete request.
     */
    @OnClick(R.id.delete_btn)
    void clickDelete(){
        TTDialog.Builder builder = new TTDialog.Builder(getActivity());
        builder.setMessage("确定删除？");
        TTDialog alert = builder.create();
        alert.setPositiveButton(getActivity().getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Methods.showDialog(getActivity(), dialog);
                // Uses the id of the item passed in, not the form's state.
                ServiceProvider.deleteOffice(officeItem.id, new INetResponse() {
                    @Override
                    public void response(INetRequest req, JsonValue obj) {
                        Methods.dismissDialog(getActivity(), dialog);
                        if (obj instanceof JsonObject) {
                            JsonObject map = (JsonObject) obj;
                            if (ServiceError.noError(map)) {
                                Methods.showToast("删除工位成功");
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // The delete result carries is_delete set to true and the removed
                                // id under "id", rather than an item.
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
        // The empty listener adds no action of its own for the cancel button.
        alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        alert.show();
    }

    /**
     * After reset the bound view fields are cleared, which is why the delayed callbacks check
     * submitBtn for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {
    }

    /**
     * The back view finishes the host activity without setting a result.
     */
    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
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
        title.setText("工位信息");
        return title;
    }

    /**
     * Returning null leaves the right side of the title bar empty.
     */
    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {
    }
}
