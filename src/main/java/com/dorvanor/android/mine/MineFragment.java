/*
 * Shows and edits the signed-in user's profile: the name, the company and position line, the head
 * picture, the work and education lists, the introduction, the community, the phone and the WeChat
 * ID. Each onResume calls getUserInfo, which replaces mUserItem from the server response and posts
 * updateUserInfo to copy it into the views. Each edit opens another fragment through
 * TerminalActivity.showFragmentForResult with its own request code. onActivityResult then either
 * refetches the whole profile (work and education) or patches mUserItem and the matching view in
 * place. A new head picture goes from camera or gallery to CropImageActivity, and then to an
 * upload under the shared loading dialog.
 */
package com.dorvanor.android.mine;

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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.CropImageActivity;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.completeinfo.SelectCommunityFragment;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.RecyclingUtils;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.img.recycling.view.RoundedImageView;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.CommunityGridAdapter;
import com.dorvanor.android.main.SingleIMGViewer;
import com.dorvanor.android.mine.data.EducationItem;
import com.dorvanor.android.mine.data.UserItem;
import com.dorvanor.android.mine.data.WorkItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.userinfo.UserInfo;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.ImagePickUtil;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyGridView;
import com.dorvanor.android.view.MyListView;
import com.dorvanor.android.view.TTDialog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements ITitleBar so that the title bar set up in onCreateView can ask this fragment for its
 * left, middle and right views.
 */
public class MineFragment extends Fragment implements ITitleBar {

    /**
     * Keys for the Bundles passed to the edit fragments and for the extras read back in
     * onActivityResult; the work and education keys carry a whole Serializable item, and
     * ARGS_INTRODUCE carries text both ways.
     */
    public static final String ARGS_WORK_ITEM = "work_item";
    public static final String ARGS_EDUCATION_ITEM = "education";
    public static final String ARGS_INTRODUCE = "introduce";
    public static final String ARGS_OFFICE = "office";

    /**
     * These codes are case labels in onActivityResult next to ImagePickUtil and CropImageActivity
     * codes, so any value clash with them would fail to compile, because switch labels must be
     * distinct.
     */
    public static final int REQUEST_CODE_ADD_WORK = 110;
    public static final int REQUEST_CODE_UPDATE_WORK = 120;
    public static final int REQUEST_CODE_INTRODUCE = 130;
    public static final int REQUEST_CODE_OFFICE = 140;
    public static final int REQUEST_CODE_UPDATE_EDUCATION = 150;
    public static final int REQUEST_CODE_ADD_EDUCATION = 160;
    public static final int REQUEST_CODE_MODIFY_INFO = 170;
    public static final int REQUEST_CODE_MODIFY_PHONE = 180;
    public static final int REQUEST_CODE_MODIFY_WECHAT = 190;

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.header)
    FrameLayout header;
    @InjectView(R.id.head)
    RoundedImageView head;
    @InjectView(R.id.name)
    TextView name;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.scroll_view)
    ScrollView scrollView;
    @InjectView(R.id.background)
    AutoAttachRecyclingImageView background;
    @InjectView(R.id.career_tag_grid)
    MyGridView careerTagGrid;
    @InjectView(R.id.ll_addwork)
    LinearLayout llAddwork;
    @InjectView(R.id.work_list)
    MyListView workList;
    @InjectView(R.id.add_education)
    LinearLayout addEducation;
    @InjectView(R.id.education_list)
    MyListView educationList;
    @InjectView(R.id.my_intro_hint)
    TextView myIntroHint;
    @InjectView(R.id.my_office_name)
    TextView myOfficeName;
    @InjectView(R.id.my_intro)
    LinearLayout myIntro;
    @InjectView(R.id.my_office)
    LinearLayout myOffice;
    @InjectView(R.id.my_publish)
    LinearLayout myPublish;
    @InjectView(R.id.my_phone_number)
    TextView myPhoneNumber;
    @InjectView(R.id.my_phone)
    LinearLayout myPhone;
    @InjectView(R.id.my_wechat)
    LinearLayout myWechat;
    @InjectView(R.id.my_wechat_number)
    TextView myWechatNumber;
    @InjectView(R.id.quit_btn)
    Button quitBtn;

    /**
     * Inflated once and reused when the fragment's view is recreated, so the same view tree
     * survives between onDestroyView and the next onCreateView.
     */
    private View rootView;
    private CommunityGridAdapter mAdapter;
    private WorkAdapter mWorkAdapter;
    private EducationAdapter mEducationAdapter;
    /**
     * Shared by both adapters' getView. Times are treated as milliseconds since the epoch, because
     * they are passed straight to new Date(long).
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Starts as an empty object so that click handlers used before the first response still have
     * something to read and bundle. getUserInfo replaces it wholesale, and onActivityResult
     * patches single fields.
     */
    private UserItem mUserItem = new UserItem();
    /**
     * One loading dialog, created in onCreateView, shown at creation and during a head upload, and
     * dismissed by the getUserInfo and upload responses.
     */
    private Dialog dialog;
    /**
     * Kept in a field because the camera result arrives later in onActivityResult, and only the
     * URI stored here is used to start the crop.
     */
    private Uri mCaptureImageUri;
    /**
     * The last cropped head image; the image viewer prefers it over the server's headPicture, and
     * the upload response reloads the head from it.
     */
    private Uri mImageUri;
    private LoadOptions mLoadOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing rootView keeps the inflated layout across view recreation instead of inflating
        // it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mine, null);
        }
        // A reused rootView may still be attached to the old container, and Android throws
        // IllegalStateException when a view that already has a parent is added again, so it is
        // detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Injection runs on every onCreateView because onDestroyView resets the bindings to null.
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        // Shows the bundled default head until updateUserInfo loads the real picture.
        head.loadImage(RecyclingUtils.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.default_head_img)));
        mAdapter = new CommunityGridAdapter();
        careerTagGrid.setAdapter(mAdapter);
        mWorkAdapter = new WorkAdapter();
        workList.setAdapter(mWorkAdapter);
        // A long press offers the delete_modify_items choices: index 0 deletes the job on the
        // server, and index 1 opens it for editing. position is final so that the network callback
        // can still use it.
        workList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(getResources().getStringArray(R.array.delete_modify_items), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        if (pos == 0) {
                            // Deletes by the item's uuid; on success the row is removed from the
                            // adapter locally rather than by refetching the profile.
                            ServiceProvider.deleteJob(((WorkItem) mWorkAdapter.getItem(position)).uuid, new INetResponse() {
                                @Override
                                public void response(INetRequest req, JsonValue obj) {
                                    if (obj instanceof JsonObject) {
                                        JsonObject map = (JsonObject) obj;
                                        if (ServiceError.noError(map)) {
                                            Methods.showToast("删除成功");
                                            // The adapter change is posted through AppInfo's UI
                                            // handler instead of being made inside the response
                                            // callback.
                                            AppInfo.getUIHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mWorkAdapter.removeItem(position);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } else if (pos == 1) {
                            // Same edit path as a plain tap: the WorkItem goes over as a
                            // Serializable, and its result comes back under
                            // REQUEST_CODE_UPDATE_WORK, which triggers a refetch.
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(ARGS_WORK_ITEM, (Serializable) mWorkAdapter.getItem(position));
                            TerminalActivity.showFragmentForResult(MineFragment.this, AddWorkFragment.class, bundle, REQUEST_CODE_UPDATE_WORK);
                        }
                    }
                }).showBottomButton(false).create();
                dialog.show();
                return true;
            }
        });
        // A plain tap skips the dialog and opens the item for editing at once.
        workList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(ARGS_WORK_ITEM, (Serializable) mWorkAdapter.getItem(position));
                TerminalActivity.showFragmentForResult(MineFragment.this, AddWorkFragment.class, bundle, REQUEST_CODE_UPDATE_WORK);
            }
        });
        // The education list mirrors the work list: the same dialog, deleteEducation by uuid, and
        // AddEducationFragment with REQUEST_CODE_UPDATE_EDUCATION.
        mEducationAdapter = new EducationAdapter();
        educationList.setAdapter(mEducationAdapter);
        educationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(getResources().getStringArray(R.array.delete_modify_items), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        if (pos == 0) {
                            ServiceProvider.deleteEducation(((EducationItem) mEducationAdapter.getItem(position)).uuid, new INetResponse() {
                                @Override
                                public void response(INetRequest req, JsonValue obj) {
                                    if (obj instanceof JsonObject) {
                                        JsonObject map = (JsonObject) obj;
                                        if (ServiceError.noError(map)) {
                                            Methods.showToast("删除成功");
                                            AppInfo.getUIHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mEducationAdapter.removeItem(position);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } else if (pos == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(ARGS_EDUCATION_ITEM, (Serializable) mEducationAdapter.getItem(position));
                            TerminalActivity.showFragmentForResult(MineFragment.this, AddEducationFragment.class, bundle, REQUEST_CODE_UPDATE_EDUCATION);
                        }
                    }
                }).showBottomButton(false).create();
                dialog.show();
                return true;
            }
        });
        educationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(ARGS_EDUCATION_ITEM, (Serializable) mEducationAdapter.getItem(position));
                TerminalActivity.showFragmentForResult(MineFragment.this, AddEducationFragment.class, bundle, REQUEST_CODE_UPDATE_EDUCATION);
            }
        });
        // Shown once at view creation. onResume runs after onCreateView, so getUserInfo's response
        // always follows and dismisses it, whether or not the request succeeded.
        dialog = Methods.createLoadingDialog(getActivity(), "");
        Methods.showDialog(getActivity(), dialog);
        // Options used for every later load of the head picture, including the ones in
        // onActivityResult.
        mLoadOptions = Methods.getHeadOptions();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on each resume refreshes the whole profile after returning from any screen,
        // including those whose results onActivityResult already patched in.
        getUserInfo();
    }

    /**
     * The profile sits two levels deep, under response.data.data. If the response is not a
     * JsonObject, ServiceError.noError rejects it, or either data level is missing, then mUserItem
     * and the views keep their old values.
     */
    public void getUserInfo() {
        ServiceProvider.getUserInfo(new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        final JsonObject data = map.getJsonObject("data");
                        if (data != null) {
                            JsonObject realData = data.getJsonObject("data");
                            if (realData != null) {
                                // mUserItem is replaced before updateUserInfo posts its runnable,
                                // which reads the field when it runs rather than capturing this
                                // value.
                                mUserItem = UserItem.getUserFromJsonObject(realData);
                                updateUserInfo();
                            }
                        }
                    }
                }
                // Posted on every response, success or failure, so the loading dialog never stays
                // up after a reply.
                AppInfo.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Methods.dismissDialog(getActivity(), dialog);
                    }
                });
            }
        });
    }

    /**
     * Queues every view update in one runnable on the UI handler; the early return covers a view
     * that was torn down while the request was pending.
     */
    private void updateUserInfo() {
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed while the request was pending.
                if (name == null) return;
                // A placeholder name is shown when realName is empty.
                name.setText(!TextUtils.isEmpty(mUserItem.realName) ? mUserItem.realName : "未知用户");
                // Builds the subtitle from whichever parts are present: company "A" and position
                // "B" give "A · B", company "A" alone gives "A", and neither gives an empty line.
                String company = "";
                if (!TextUtils.isEmpty(mUserItem.company) && !TextUtils.isEmpty(mUserItem.position)) {
                    company = mUserItem.company + " · " + mUserItem.position;
                } else if (!TextUtils.isEmpty(mUserItem.company)) {
                    company = mUserItem.company;
                } else if (!TextUtils.isEmpty(mUserItem.position)) {
                    company = mUserItem.position;
                }
                title.setText(company);
                head.loadImage(mUserItem.headPicture, mLoadOptions, null);
                // Installed on every update, replacing the previous listener and the ButterKnife
                // binding of clickHead.
                head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click_user_head choices: 0 starts the camera and stores its output
                        // URI, 1 opens the gallery, and 2 shows the current head in full size.
                        // Both pickers report back to onActivityResult.
                        TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(getResources().getStringArray(R.array.click_user_head), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                if (pos == 0) {
                                    mCaptureImageUri = ImagePickUtil.startCaptureIntent(MineFragment.this);
                                } else if (pos == 1) {
                                    ImagePickUtil.startPickFromGalleryIntent(MineFragment.this);
                                } else if (pos == 2) {
                                    // A freshly cropped local image wins over the server URL, so
                                    // the viewer shows the new head even before a refetch.
                                    SingleIMGViewer.show(getActivity(), mImageUri != null ? mImageUri.toString() : mUserItem.headPicture, "");
                                }
                            }
                        }).showBottomButton(false).create();
                        dialog.show();
                    }
                });
                // The intro row shows a prompt label when no introduction is set, and an edit
                // label otherwise.
                myIntroHint.setText(TextUtils.isEmpty(mUserItem.introduction) ? "去完善" : "编辑");
                myOfficeName.setText(mUserItem.communityName);
                // Phone and WeChat fall back to a fixed "none" label when empty.
                myPhoneNumber.setText(!TextUtils.isEmpty(mUserItem.phone) ? mUserItem.phone : "无");
                myWechatNumber.setText(!TextUtils.isEmpty(mUserItem.wechatId) ? mUserItem.wechatId : "无");

                // An empty list is only hidden, and its adapter is not given the empty data;
                // adding work later brings it back through a refetch, which makes the list visible
                // again.
                if (mUserItem.workList.size() == 0) {
                    workList.setVisibility(View.GONE);
                } else {
                    workList.setVisibility(View.VISIBLE);
                    mWorkAdapter.setData(mUserItem.workList);
                }

                if (mUserItem.educationList.size() == 0) {
                    educationList.setVisibility(View.GONE);
                } else {
                    educationList.setVisibility(View.VISIBLE);
                    mEducationAdapter.setData(mUserItem.educationList);
                }

                // Resets the scroll to the top 100 ms after these view changes; the null check
                // covers the view being destroyed within that delay.
                AppInfo.getUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollView == null) return;
                        scrollView.scrollTo(0, 0);
                    }
                }, 100);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Work and education results refetch the whole profile whatever the resultCode. Intro and
        // office results act whenever data is present, the modify codes need RESULT_OK, and
        // unknown codes go to super.
        switch (requestCode) {
            case REQUEST_CODE_ADD_WORK:
            case REQUEST_CODE_UPDATE_WORK:
                getUserInfo();
                break;
            case REQUEST_CODE_INTRODUCE:
                if (data != null) {
                    // The hint follows the returned text, so clearing the introduction switches it
                    // back to the prompt label.
                    myIntroHint.setText(TextUtils.isEmpty(data.getStringExtra(ARGS_INTRODUCE)) ? "去完善" : "编辑");
                    mUserItem.introduction = data.getStringExtra(ARGS_INTRODUCE);
                }
                break;
            case REQUEST_CODE_OFFICE:
                if (data != null) {
                    // An id of 0 means nothing was picked, since 0 is the default that getIntExtra
                    // returns when the extra is missing.
                    int id = data.getIntExtra("community_id", 0);
                    if (id != 0) {
                        myOfficeName.setText(data.getStringExtra("community_name"));
                        mUserItem.communityId = id;
                        mUserItem.communityName = data.getStringExtra("community_name");
                    }
                }
                break;
            case REQUEST_CODE_UPDATE_EDUCATION:
            case REQUEST_CODE_ADD_EDUCATION:
                getUserInfo();
                break;
            case REQUEST_CODE_MODIFY_INFO:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Only realName, company and position are copied into mUserItem; the returned
                    // head path is shown but not stored.
                    UserItem userItem = (UserItem) data.getSerializableExtra("user_item");
                    name.setText(userItem.realName);
                    if (!TextUtils.isEmpty(userItem.headPicture)) {
                        // The FILE scheme wrap means headPicture is read here as a local file
                        // path, not as a server URL.
                        head.loadImage(RecyclingUtils.Scheme.FILE.wrap(userItem.headPicture), mLoadOptions, null);
                    }
                    title.setText(userItem.company + " · " + userItem.position);
                    mUserItem.realName = userItem.realName;
                    mUserItem.company = userItem.company;
                    mUserItem.position = userItem.position;
                }
                break;
            case REQUEST_CODE_MODIFY_PHONE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String phone = data.getStringExtra("phone");
                    mUserItem.phone = phone;
                    myPhoneNumber.setText(phone);
                }
                break;
            case REQUEST_CODE_MODIFY_WECHAT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String wechat = data.getStringExtra("wechat");
                    mUserItem.wechatId = wechat;
                    myWechatNumber.setText(wechat);
                }
                break;
            // photo taken with the camera
            case ImagePickUtil.REQUEST_CODE_CAPTURE:
                // Uses the URI stored when the capture started rather than anything in data.
                if (resultCode == Activity.RESULT_OK && mCaptureImageUri != null) {
                    CropImageActivity.showForPublish(this, mCaptureImageUri);
                }
                break;
            // image picked from the gallery
            case ImagePickUtil.REQUEST_CODE_PICK_FROM_GALLERY: {
                if (data != null) {
                    // The gallery result is turned into a URI by ImagePickUtil and sent to the
                    // same crop step as a camera photo.
                    Uri imageUri = ImagePickUtil.getImageUriFromGalleryResult(getActivity(), data);
                    if (imageUri != null) {
                        CropImageActivity.showForPublish(this, imageUri);
                    }
                }
                break;
            }
            // cropped image, uploaded as the new head picture
            case CropImageActivity.REQUEST_CROP_IMAGE: {
                if (data != null) {
                    // A cropped image is stored in mImageUri and uploaded by its file path while
                    // the loading dialog is shown again.
                    Uri uri = ImagePickUtil.getImageUriFromCropResult(data);
                    if (uri != null) {
                        mImageUri = uri;
                        if (mImageUri != null) {
                            Methods.showDialog(getActivity(), dialog);
                            ServiceProvider.uploadHead(mImageUri.getPath(), new INetResponse() {
                                @Override
                                public void response(INetRequest req, JsonValue obj) {
                                    // Dismissed before the result is checked, so a failed upload
                                    // also clears the dialog.
                                    Methods.dismissDialog(getActivity(), dialog);
                                    if (obj instanceof JsonObject) {
                                        JsonObject map = (JsonObject) obj;
                                        if (ServiceError.noError(map)) {
                                            Methods.showToast("头像更新成功");
                                            AppInfo.getUIHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (head == null) return;
                                                    // On success the head is reloaded from the local
                                                    // cropped file, not from a server URL.
                                                    head.loadImage(mImageUri.toString(), mLoadOptions, null);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @OnClick(R.id.header)
    void clickHeader() {
        Bundle bundle = new Bundle();
        // Hands the whole current UserItem to the edit screen, whose RESULT_OK reply comes back
        // under REQUEST_CODE_MODIFY_INFO.
        bundle.putSerializable("user_item", mUserItem);
        TerminalActivity.showFragmentForResult(this, ModifyUserInfoFragment.class, bundle, REQUEST_CODE_MODIFY_INFO);
    }

    /**
     * ButterKnife binds this empty handler to the head view. After updateUserInfo runs, its own
     * setOnClickListener replaces this binding, so only taps made before the first update land
     * here.
     */
    @OnClick(R.id.head)
    void clickHead() {

    }

    @OnClick(R.id.my_office)
    void clickMyOffice() {
        // No arguments; the chosen community comes back as the community_id and community_name
        // extras handled under REQUEST_CODE_OFFICE.
        TerminalActivity.showFragmentForResult(this, SelectCommunityFragment.class, null, MineFragment.REQUEST_CODE_OFFICE);
    }

    @OnClick(R.id.ll_addwork)
    void addWork() {
        // Opens an empty work form; its result triggers a full refetch.
        TerminalActivity.showFragmentForResult(this, AddWorkFragment.class, null, REQUEST_CODE_ADD_WORK);
    }

    @OnClick(R.id.add_education)
    void addEducation() {
        // Opens an empty education form; its result triggers a full refetch.
        TerminalActivity.showFragmentForResult(this, AddEducationFragment.class, null, REQUEST_CODE_ADD_EDUCATION);
    }

    @OnClick(R.id.quit_btn)
    void exit() {
        // A confirmation dialog; only the positive button logs out through UserInfo and then
        // finishes the host activity, while cancel just closes the dialog.
        TTDialog.Builder builder = new TTDialog.Builder(getActivity());
        builder.setMessage("确定退出？");
        TTDialog alert = builder.create();
        alert.setPositiveButton(getActivity().getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo.getInstance().logout(getActivity());
                getActivity().finish();
            }
        });
        alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        alert.show();
    }

    @OnClick(R.id.my_publish)
    void clickMyPublish() {
        // Opened with showFragment, not for a result, so nothing comes back to onActivityResult.
        TerminalActivity.showFragment(getActivity(), MyPublishFragment.class, null);
    }

    @OnClick(R.id.my_phone)
    void clickPhone() {
        Bundle bundle = new Bundle();
        // Passes the current value so the edit screen can prefill it; the new value returns in the
        // "phone" extra.
        bundle.putString("phone", mUserItem.phone);
        TerminalActivity.showFragmentForResult(this, AddPhoneFragment.class, bundle, REQUEST_CODE_MODIFY_PHONE);
    }

    @OnClick(R.id.my_wechat)
    void clickWechat() {
        Bundle bundle = new Bundle();
        // The new value returns in the "wechat" extra under REQUEST_CODE_MODIFY_WECHAT.
        bundle.putString("wechat", mUserItem.wechatId);
        TerminalActivity.showFragmentForResult(this, AddWeChatFragment.class, bundle, REQUEST_CODE_MODIFY_WECHAT);
    }

    @OnClick(R.id.my_intro)
    void clickMyIntroduce() {
        Bundle bundle = new Bundle();
        // The introduction is sent under ARGS_INTRODUCE and read back under the same key.
        bundle.putString(ARGS_INTRODUCE, mUserItem.introduction);
        TerminalActivity.showFragmentForResult(this, MyIntroduceFragment.class, bundle, REQUEST_CODE_INTRODUCE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the bound views to null; rootView itself is kept for reuse by the next
        // onCreateView.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    /**
     * Returning null leaves the title bar without a left view; the same holds for the right view.
     */
    @Override
    public View getLeftView(Context context, ViewGroup parentView) {
        return null;
    }

    @Override
    public View getMiddleView(Context context, ViewGroup parentView) {
        // The middle view is the only one this fragment supplies: a title text view from
        // TitleBarUtils with the screen's fixed heading.
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("个人中心");
        return titleView;
    }

    @Override
    public View getRightView(Context context, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    /**
     * Keeps its own list, filled by copying, so later changes to mUserItem.educationList do not
     * reach the rows until setData is called again.
     */
    class EducationAdapter extends BaseAdapter {

        private List<EducationItem> dataList = new ArrayList<EducationItem>();

        public void setData(List<EducationItem> items) {
            dataList.clear();
            dataList.addAll(items);
            this.notifyDataSetChanged();
        }

        /**
         * Also hides the list once its last row is removed, which matches updateUserInfo hiding an
         * empty list.
         */
        public void removeItem(int position) {
            dataList.remove(position);
            if (dataList.size() == 0) {
                educationList.setVisibility(View.GONE);
            }
            this.notifyDataSetChanged();
        }

        /**
         * Replaces any item with the same non-empty uuid and puts the new item first; an item with
         * no uuid is always added. For example, [A(u1), B(u2)] plus B'(u2) gives [B', A(u1)].
         */
        public void addData(EducationItem item) {
            for (EducationItem educationItem : dataList) {
                if (!TextUtils.isEmpty(item.uuid) && item.uuid.equals(educationItem.uuid)) {
                    dataList.remove(educationItem);
                    // Stopping right after the remove is needed, because taking the next element
                    // of a for-each loop over an ArrayList after removing from it throws
                    // ConcurrentModificationException.
                    break;
                }
            }
            dataList.add(0, item);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it does not follow an item after a removal.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A recycled convertView keeps its ViewHolder in its tag, so new rows are inflated
                // and injected only when nothing can be reused.
                convertView = LayoutInflater.from(TTApplication.getContext()).inflate(R.layout.education_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EducationItem item = (EducationItem) getItem(position);
            // Joins the non-empty parts with " · ": college "X", an empty major and degree "Y"
            // give "X · Y", and with all three empty the line is blank.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(item.college)) {
                sb.append(item.college).append(" · ");
            }
            if (!TextUtils.isEmpty(item.major)) {
                sb.append(item.major).append(" · ");
            }
            if (!TextUtils.isEmpty(item.degree)) {
                sb.append(item.degree).append(" · ");
            }
            // drop the trailing separator
            if (sb.length() > 0) {
                // 3 is the length of the " · " separator added after the last part.
                sb.delete(sb.length() - 3, sb.length());
            }
            holder.school.setText(sb.toString());
            // 0 means a time is not set and -1 means the present. Start and end give "start 至
            // end", a start with end -1 gives "start 至今", a start alone gives the start date, end
            // -1 alone gives "至今", and both 0 give an empty line.
            String time = "";
            // an end time of -1 means "until now"
            if (item.startTime != 0 && item.endTime != 0) {
                if (item.endTime == -1) {
                    time = dateFormat.format(new Date(item.startTime)) + " 至今";
                } else {
                    time = dateFormat.format(new Date(item.startTime)) + " 至 " + dateFormat.format(new Date(item.endTime));
                }
            } else if (item.startTime != 0) {
                time = dateFormat.format(new Date(item.startTime));
            } else if (item.endTime != 0) {
                if (item.endTime == -1) {
                    time = "至今";
                } else {
                    time = dateFormat.format(new Date(item.endTime));
                }
            }
            holder.time.setText(time);
            return convertView;
        }

        /**
         * Holds the row's injected views so that getView does not look them up again on each
         * reuse.
         */
        class ViewHolder {
            @InjectView(R.id.school)
            TextView school;
            @InjectView(R.id.time)
            TextView time;
            @InjectView(R.id.divider)
            View divider;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }

    /**
     * The same structure as EducationAdapter, but the text line is built from company and position
     * and the rows use work_list_item.
     */
    class WorkAdapter extends BaseAdapter {

        private List<WorkItem> dataList = new ArrayList<WorkItem>();

        public void setData(List<WorkItem> items) {
            dataList.clear();
            dataList.addAll(items);
            this.notifyDataSetChanged();
        }

        /**
         * Hiding the list on the last removal keeps it consistent with updateUserInfo's handling
         * of an empty work list.
         */
        public void removeItem(int position) {
            dataList.remove(position);
            if (dataList.size() == 0) {
                workList.setVisibility(View.GONE);
            }
            this.notifyDataSetChanged();
        }

        /**
         * Dedup by uuid and move to the front, exactly as in EducationAdapter.addData, including
         * the break that avoids ConcurrentModificationException.
         */
        public void addData(WorkItem item) {
            for (WorkItem workItem : dataList) {
                if (!TextUtils.isEmpty(item.uuid) && item.uuid.equals(workItem.uuid)) {
                    dataList.remove(workItem);
                    break;
                }
            }
            dataList.add(0, item);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(TTApplication.getContext()).inflate(R.layout.work_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WorkItem item = (WorkItem) getItem(position);
            // Company "A" and position "B" give "A · B", one of them alone gives just that part,
            // and neither gives an empty line.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(item.company)) {
                sb.append(item.company).append(" · ");
            }
            if (!TextUtils.isEmpty(item.position)) {
                sb.append(item.position).append(" · ");
            }
            // drop the trailing separator
            if (sb.length() > 0) {
                sb.delete(sb.length() - 3, sb.length());
            }
            holder.company.setText(sb.toString());
            // The date range follows the education rule: 0 means unset, and an end of -1 gives the
            // open-ended "至今" form.
            String time = "";
            // an end time of -1 means "until now"
            if (item.startTime != 0 && item.endTime != 0) {
                if (item.endTime == -1) {
                    time = dateFormat.format(new Date(item.startTime)) + " 至今";
                } else {
                    time = dateFormat.format(new Date(item.startTime)) + " 至 " + dateFormat.format(new Date(item.endTime));
                }
            } else if (item.startTime != 0) {
                time = dateFormat.format(new Date(item.startTime));
            } else if (item.endTime != 0) {
                if (item.endTime == -1) {
                    time = "至今";
                } else {
                    time = dateFormat.format(new Date(item.endTime));
                }
            }
            holder.time.setText(time);
            return convertView;
        }

        /**
         * Injected once per inflated work row and reused through the view's tag.
         */
        class ViewHolder {
            @InjectView(R.id.company)
            TextView company;
            @InjectView(R.id.time)
            TextView time;
            @InjectView(R.id.divider)
            View divider;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }


}
