/*
 * Shows the current user's profile in an editable form and sends the edited values to the server.
 * onCreateView inflates the layout, binds the views and, when the arguments carry a UserItem,
 * fills each field from it. Click handlers open bottom dialogs for picking an avatar photo, a city
 * or an industry. A photo goes from the camera or gallery to the crop screen, and only the cropped
 * result is kept for saving. The title bar's right button builds a new UserItem from the widgets,
 * calls updateUserInfo behind a loading dialog, and on success returns that item as the activity
 * result and finishes.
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

public class BasicUserInfoFragment extends Fragment implements ITitleBar{
    /**
     * Key for the UserItem in the fragment arguments, and also the extra that carries the saved
     * item back in the result intent.
     */
    public static final String ARGS_USER_ITEM = "user_item";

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

    /**
     * Profile from the arguments, used only to fill the form; saving builds a separate UserItem,
     * so fields the form does not show are not sent.
     */
    private UserItem userItem;
    private View rootView;
    /**
     * Image options from Methods.getHeadOptions, used both for the stored avatar and for a freshly
     * cropped one.
     */
    private LoadOptions mLoadOptions;
    /**
     * Set only by a successful crop result. While it is null, saving leaves headPicture unset and
     * the avatar is not changed.
     */
    private Uri mImageUri;
    /**
     * Uri returned when the camera is started. It is kept in a field because the capture result
     * arrives later in onActivityResult, which crops this Uri.
     */
    private Uri mCaptureImageUri;
    /**
     * Holds only a city picked in this session. It starts at 0 and is not seeded from
     * userItem.city; the request leaves a 0 city out, so saving without picking a city keeps the
     * stored one.
     */
    private int cityId;
    /**
     * Loading dialog, created once in onCreateView and shown for the duration of the save request.
     */
    private Dialog dialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_modify_info, null);
        // Binding must come before any use of the @InjectView fields, starting with fragmentTb on
        // the next line.
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        dialog = Methods.createLoadingDialog(getActivity(), "");
        mLoadOptions = Methods.getHeadOptions();
        // Without arguments, userItem stays null and initView is skipped, so the form starts
        // empty.
        if (getArguments() != null) {
            userItem = (UserItem) getArguments().getSerializable(ARGS_USER_ITEM);
            initView();
        }
        return rootView;
    }

    private void initView() {
        if (userItem != null) {
            head.loadImage(userItem.headPicture, mLoadOptions, null);
            name.setText(userItem.realName);
            // The city is stored as an id and shown as the name CityDataHelper finds for that id.
            city.setText(CityDataHelper.getInstance().getCityById(userItem.city));
            industry.setText(userItem.interestCareer);
            company.setText(userItem.company);
            position.setText(userItem.position);
            // True maps to the female button and false to male, the same mapping the save uses
            // through female.isChecked().
            if (userItem.sex) {
                female.setChecked(true);
            }else {
                male.setChecked(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chain runs capture or gallery, then the crop screen. Only a cropped image
        // reaches mImageUri, so a raw capture or gallery pick never replaces the avatar.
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
                // The capture result carries no image, so the Uri saved when the camera started is
                // cropped instead. If the user cancels, nothing is cropped.
                if (resultCode == Activity.RESULT_OK && mCaptureImageUri != null) {
                    CropImageActivity.showForPublish(this, mCaptureImageUri);
                }
                break;
            // gallery pick
            case ImagePickUtil.REQUEST_CODE_PICK_FROM_GALLERY:
                // Unlike the capture branch, this branch does not check resultCode. It goes on
                // whenever data is present and a Uri can be read from it.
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
        // Row positions follow R.array.select_photo_items: 0 starts the camera, 1 the gallery, and
        // any other row does nothing.
        TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(
                getResources().getStringArray(R.array.select_photo_items),
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int pos, long id) {
                        if (pos == 0) {
                            // 拍照
                            mCaptureImageUri = ImagePickUtil
                                    .startCaptureIntent(BasicUserInfoFragment.this);
                        } else if (pos == 1) {
                            // 从图库选择
                            ImagePickUtil.startPickFromGalleryIntent(BasicUserInfoFragment.this);
                        }
                    }
                }).showBottomButton(false).create();
        dialog.show();
    }

    @OnClick(R.id.city_layout)
    void clickCity() {
        final List<CityModel> cityList = CityDataHelper.getInstance().getCities();
        // If no cities are loaded, the tap does nothing.
        if (cityList == null || cityList.size() == 0) {
            return;
        }
        // Names are copied in list order so that a dialog row maps straight back to a cityList
        // index. Tapping the third row, for example, gives position 2, and cityList.get(2)
        // supplies both the id and the name.
        String[] cityArray = new String[cityList.size()];
        for (int i = 0; i < cityList.size(); i++) {
            cityArray[i] = cityList.get(i).name;
        }
            TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(cityArray,
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            cityId = cityList.get(position).id;
                            city.setText(cityList.get(position).name);
                        }
                    }).showBottomButton(false).create();
            dialog.show();
    }

    @OnClick(R.id.industry_layout)
    void clickIndustry() {
        // The picked industry is kept only as the TextView's text, and the save reads it back from
        // there.
        final String[] industryArray = getActivity().getResources().getStringArray(R.array.industry);
        TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(industryArray,
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            industry.setText(industryArray[position]);
                    }
                }).showBottomButton(false).create();
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields after the view is destroyed, so the fragment stops holding
        // them.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(final ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, final ViewGroup parentView) {
        // Back finishes the whole hosting activity instead of popping this fragment.
        ImageView view = TitleBarUtils.getLeftBackView(getActivity());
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
        title.setText("我的信息");
        return title;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        // The confirm text button is the only save action.
        View view = TitleBarUtils.getRightTextView(getActivity(), "确定");

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value is read from the current widgets, not from userItem, so unsaved
                // edits are exactly what gets sent.
                final UserItem item = new UserItem();
                item.realName = name.getText().toString();
                item.city = cityId;
                item.company = company.getText().toString();
                item.position = position.getText().toString();
                item.interestCareer = industry.getText().toString();
                item.sex = female.isChecked();
                // Only the path part of the cropped Uri is sent.
                if (mImageUri != null) {
                    item.headPicture = mImageUri.getPath();
                }
                Methods.showDialog(getActivity(), dialog);
                ServiceProvider.updateUserInfo(item, new INetResponse() {
                    @Override
                    public void response(INetRequest req, JsonValue obj) {
                        // The loading dialog is dismissed first, whatever the response turns out
                        // to be.
                        Methods.dismissDialog(getActivity(), dialog);
                        // A response that is not a JsonObject, or that ServiceError.noError
                        // rejects, leaves the screen open. This code shows no message in that
                        // case.
                        if (obj instanceof JsonObject) {
                            JsonObject map = (JsonObject) obj;
                            if (ServiceError.noError(map)) {
                                Methods.showToast("保存成功");
                                Intent intent = new Intent();
                                intent.putExtra(ARGS_USER_ITEM, item);
                                // The response can arrive after the fragment is detached, when
                                // getActivity() is null. The toast has already shown by then, but
                                // setting the result and finishing are skipped.
                                if (getActivity() == null) return;
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
