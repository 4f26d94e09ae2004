/*
 * Shows a user profile in one of two modes chosen by ARGS_VIEW_OTHER: an editable view of the
 * user's own profile, or a read-only view of someone else's. onCreateView reads the UserItem and
 * the flag, and initView disables the inputs in read-only mode before filling them. Each click
 * handler and the title-bar builders check isViewOther, so the avatar, city and industry pickers
 * and the save button work only in edit mode. Photos go from the camera or gallery through the
 * crop screen. Saving builds a new UserItem from the widgets, calls updateUserInfo behind a
 * loading dialog, and on success returns the item as the activity result and finishes.
 */
package com.dorvanor.android.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.CropImageActivity;
import com.dorvanor.android.datamodel.CityModel;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.RoundedImageView;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.mine.data.UserItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.CityDataHelper;
import com.dorvanor.android.utils.ImagePickUtil;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.TTDialog;

import java.util.List;

public class ModifyUserInfoFragment extends Fragment implements ITitleBar {

    /**
     * Key for the UserItem in the arguments and for the saved item in the result intent.
     */
    public static final String ARGS_USER_ITEM = "user_item";
    /**
     * Boolean argument key; when it is true, the screen shows another user's profile as read-only.
     */
    public static final String ARGS_VIEW_OTHER = "view_other";

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.head)
    RoundedImageView head;
    @InjectView(R.id.head_layout)
    RelativeLayout headLayout;
    @InjectView(R.id.name)
    EditText name;
    @InjectView(R.id.name_layout)
    RelativeLayout nameLayout;
    @InjectView(R.id.company)
    EditText company;
    @InjectView(R.id.company_layout)
    RelativeLayout companyLayout;
    @InjectView(R.id.position_arrow)
    ImageView positionArrow;
    @InjectView(R.id.position)
    TextView position;
    @InjectView(R.id.position_layout)
    RelativeLayout positionLayout;
    @InjectView(R.id.company_arrow)
    ImageView companyArrow;
    @InjectView(R.id.male)
    RadioButton male;
    @InjectView(R.id.female)
    RadioButton female;
    @InjectView(R.id.sex)
    RadioGroup sex;
    @InjectView(R.id.sex_layout)
    LinearLayout sexLayout;
    @InjectView(R.id.city)
    TextView city;
    @InjectView(R.id.city_layout)
    RelativeLayout cityLayout;
    @InjectView(R.id.scroll_view)
    ScrollView scrollView;
    @InjectView(R.id.city_arrow)
    ImageView cityArrow;
    @InjectView(R.id.industry)
    TextView industry;
    @InjectView(R.id.industry_arrow)
    ImageView industryArrow;
    @InjectView(R.id.industry_layout)
    RelativeLayout industryLayout;

    private UserItem userItem;
    private View rootView;
    private LoadOptions mLoadOptions;
    private Uri mImageUri;
    private Uri mCaptureImageUri;
    /**
     * Set only by the city picker and never seeded from userItem.city.
     */
    private int cityId;
    private Dialog dialog;
    /**
     * Set once in onCreateView. It is read by initView, by every click handler and by the
     * title-bar builders.
     */
    private boolean isViewOther;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_modify_info, null);
        ButterKnife.inject(this, rootView);
        dialog = Methods.createLoadingDialog(getActivity(), "");
        mLoadOptions = Methods.getHeadOptions();
        if (getArguments() != null) {
            userItem = (UserItem) getArguments().getSerializable(ARGS_USER_ITEM);
            // getBoolean gives false when the key is absent, so a missing flag means edit mode.
            isViewOther = getArguments().getBoolean(ARGS_VIEW_OTHER);
            initView();
        }
        // The listener is set only after isViewOther is known, so any title-bar view built from
        // this listener sees the final mode.
        fragmentTb.setTitleBarListener(this);
        return rootView;
    }

    private void initView() {
        // In read-only mode the inputs are disabled and their hints cleared, so empty fields show
        // blank. The city and industry rows stay clickable, and their handlers ignore the taps.
        if (isViewOther) {
            name.setEnabled(false);
            company.setEnabled(false);
            position.setEnabled(false);
            sex.setEnabled(false);
            male.setEnabled(false);
            female.setEnabled(false);
            name.setHint("");
            company.setHint("");
            position.setHint("");
            // INVISIBLE hides the arrows but keeps their space, so the rows keep the same layout.
            cityArrow.setVisibility(View.INVISIBLE);
            industryArrow.setVisibility(View.INVISIBLE);
        }
        if (userItem != null) {
            head.loadImage(userItem.headPicture, mLoadOptions, null);
            name.setText(userItem.realName);
            city.setText(CityDataHelper.getInstance().getCityById(userItem.city));
            industry.setText(userItem.interestCareer);
            company.setText(userItem.company);
            position.setText(userItem.position);
            // True checks female and false checks male, the same mapping the save reads back
            // through female.isChecked().
            if (userItem.sex) {
                female.setChecked(true);
            } else {
                male.setChecked(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Photos flow from capture or gallery through the crop screen. Only the crop result
        // updates mImageUri and the avatar.
        switch (requestCode) {
            // cropped image
            case CropImageActivity.REQUEST_CROP_IMAGE:
                if (data != null) {
                    Uri imageUriAfterCrop = ImagePickUtil.getImageUriFromCropResult(data);
                    if (imageUriAfterCrop != null) {
                        mImageUri = imageUriAfterCrop;
                        head.loadImage(mImageUri.toString(), mLoadOptions, null);
                    }
                }
                break;
            // camera capture
            case ImagePickUtil.REQUEST_CODE_CAPTURE:
                // Crops the Uri saved when the camera started, and only if the capture returned
                // RESULT_OK.
                if (resultCode == Activity.RESULT_OK && mCaptureImageUri != null) {
                    CropImageActivity.showForPublish(this, mCaptureImageUri);
                }
                break;
            // gallery pick
            case ImagePickUtil.REQUEST_CODE_PICK_FROM_GALLERY:
                // This branch checks only for non-null data and a readable Uri, not resultCode.
                if (data != null) {
                    Uri imageUri = ImagePickUtil.getImageUriFromGalleryResult(getActivity(), data);
                    if (imageUri != null) {
                        CropImageActivity.showForPublish(this, imageUri);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @OnClick(R.id.head)
    void clickHead() {
        // In read-only mode, tapping the avatar does nothing.
        if (!isViewOther) {
            TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(
                    getResources().getStringArray(R.array.select_photo_items),
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int pos, long id) {
                            // Row 0 starts the camera and keeps its Uri for the capture result;
                            // row 1 opens the gallery.
                            if (pos == 0) {
                                // 拍照
                                mCaptureImageUri = ImagePickUtil
                                        .startCaptureIntent(ModifyUserInfoFragment.this);
                            } else if (pos == 1) {
                                // 从图库选择
                                ImagePickUtil.startPickFromGalleryIntent(ModifyUserInfoFragment.this);
                            }
                        }
                    }).showBottomButton(false).create();
            dialog.show();
        }
    }

    @OnClick(R.id.city_layout)
    void clickCity() {
        // In read-only mode, tapping the city row does nothing.
        if (!isViewOther) {
            final List<CityModel> cityList = CityDataHelper.getInstance().getCities();
            // If no cities are loaded, there is nothing to pick and no dialog opens.
            if (cityList == null || cityList.size() == 0) {
                return;
            }
            String[] cityArray = new String[cityList.size()];
            for (int i = 0; i < cityList.size(); i++) {
                cityArray[i] = cityList.get(i).name;
            }
            TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(cityArray,
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Reading by position relies on cityArray following cityList's order.
                            // cityId starts at 0, which the request leaves out when no city was
                            // picked, so the stored city stays.
                            cityId = cityList.get(position).id;
                            city.setText(cityList.get(position).name);
                        }
                    }).showBottomButton(false).create();
            dialog.show();
        }
    }

    @OnClick(R.id.industry_layout)
    void clickIndustry() {
        // In read-only mode, tapping the industry row does nothing.
        if (!isViewOther) {
            final String[] industryArray = getActivity().getResources().getStringArray(R.array.industry);
            TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(industryArray,
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The industry is stored only as display text, which the save reads
                            // back.
                            industry.setText(industryArray[position]);
                        }
                    }).showBottomButton(false).create();
            dialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views after the view is destroyed.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(final ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, final ViewGroup parentView) {
        ImageView view = TitleBarUtils.getLeftBackView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the hosting activity.
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView title = TitleBarUtils.getTitleView(getActivity());
        // The title follows the mode: "his info" for another user, "my info" for the user's own
        // profile.
        if (isViewOther) {
            title.setText("他的信息");
        } else {
            title.setText("我的信息");
        }
        return title;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        // Stays null in read-only mode, so the title bar gets no save button.
        View view = null;
        if (!isViewOther) {
            view = TitleBarUtils.getRightTextView(getActivity(), "确定");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Values come from the widgets, not from userItem, so the request carries
                    // exactly what the form shows.
                    final UserItem item = new UserItem();
                    item.realName = name.getText().toString();
                    item.city = cityId;
                    item.company = company.getText().toString();
                    item.position = position.getText().toString();
                    item.interestCareer = industry.getText().toString();
                    item.sex = female.isChecked();
                    // Without a crop, headPicture stays unset. With one, only the path part of the
                    // Uri is sent.
                    if (mImageUri != null) {
                        item.headPicture = mImageUri.getPath();
                    }
                    // Shown before the request and dismissed at the start of the response,
                    // whatever its outcome.
                    Methods.showDialog(getActivity(), dialog);
                    ServiceProvider.updateUserInfo(item, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            Methods.dismissDialog(getActivity(), dialog);
                            // Any response that is not a JsonObject, or that ServiceError.noError
                            // rejects, leaves the screen open with no message from this code.
                            if (obj instanceof JsonObject) {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map)) {
                                    Methods.showToast("保存成功");
                                    Intent intent = new Intent();
                                    intent.putExtra(ARGS_USER_ITEM, item);
                                    // The response can arrive after the fragment is detached, when
                                    // getActivity() is null. The toast has already shown by then,
                                    // but the result and finish are skipped.
                                    if (getActivity() == null) return;
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            }
                        }
                    });
                }
            });
        }
        return view;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
