/*
 * Shows another user's profile, read-only. onCreateView must run first: it binds the views,
 * attaches the adapters, reads userId from the arguments and builds the loading dialog. Each
 * onResume calls getUserInfo, whose callback walks the nested response into userItem and then
 * hands off to updateUserInfo. updateUserInfo fills the header, the contact rows and the work and
 * education lists through the UI handler. The title bar gets its views through the ITitleBar
 * callbacks and keeps the middle one as titleView so the name can appear there.
 */
package com.dorvanor.android.mine;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.img.recycling.view.RoundedImageView;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.CommunityGridAdapter;
import com.dorvanor.android.mine.data.EducationItem;
import com.dorvanor.android.mine.data.UserItem;
import com.dorvanor.android.mine.data.WorkItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyGridView;
import com.dorvanor.android.view.MyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserInfoFragment extends Fragment implements ITitleBar {
    /**
     * Bundle key for the int id of the user to show. If there are no arguments or the key is
     * absent, userId keeps its default of 0 and that id is requested.
     */
    public static final String ARGS_USER_ID = "user_id";
    private View rootView;
    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.header)
    FrameLayout header;
    @InjectView(R.id.background)
    AutoAttachRecyclingImageView background;
    @InjectView(R.id.head)
    RoundedImageView head;
    @InjectView(R.id.name)
    TextView name;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.career_tag_grid)
    MyGridView careerTagGrid;
    @InjectView(R.id.my_office)
    LinearLayout myOffice;
    @InjectView(R.id.my_office_name)
    TextView myOfficeName;
    @InjectView(R.id.my_intro)
    LinearLayout myIntro;
    @InjectView(R.id.my_intro_hint)
    TextView myIntroHint;
    @InjectView(R.id.introduction_arrow)
    ImageView introductionArrow;
    @InjectView(R.id.my_phone)
    LinearLayout myPhone;
    @InjectView(R.id.my_phone_number)
    TextView myPhoneNumber;
    @InjectView(R.id.my_wechat)
    LinearLayout myWechat;
    @InjectView(R.id.my_wechat_number)
    TextView myWechatNumber;
    @InjectView(R.id.work_list)
    MyListView workList;
    @InjectView(R.id.education_list)
    MyListView educationList;
    @InjectView(R.id.scroll_view)
    ScrollView scrollView;
    /**
     * Assigned in getMiddleView and later given the user's real name by updateUserInfo.
     */
    private TextView titleView;
    private CommunityGridAdapter mAdapter;
    private WorkAdapter mWorkAdapter;
    private EducationAdapter mEducationAdapter;
    /**
     * Last parsed profile. It is null until the first response with a userInfo object arrives and
     * is replaced on every reload, so clickHeader passes null if tapped before then.
     */
    private UserItem userItem;
    private LoadOptions mLoadOptions;
    private Uri mImageUri;
    private Uri mCaptureImageUri;
    private int userId;
    /**
     * Shared by both adapters to turn epoch milliseconds into year/month/day with slashes in the
     * device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root element's layout params are not resolved against container.
        // ButterKnife.inject must run next, before any injected field is touched.
        rootView = inflater.inflate(R.layout.fragment_user_info, null);
        ButterKnife.inject(this, rootView);

        // The introduction row shows no arrow here. Its text becomes clickable only when
        // updateUserInfo finds a non-empty introduction.
        introductionArrow.setVisibility(View.GONE);
        fragmentTb.setTitleBarListener(this);

        // The adapters start empty and are attached now so that updateUserInfo only has to call
        // setData on them.
        mAdapter = new CommunityGridAdapter();
        careerTagGrid.setAdapter(mAdapter);
        mWorkAdapter = new WorkAdapter();
        workList.setAdapter(mWorkAdapter);
        mEducationAdapter = new EducationAdapter();
        educationList.setAdapter(mEducationAdapter);

        if (getArguments() != null) {
            userId = getArguments().getInt(ARGS_USER_ID);
        }

        // Created once per view and reused by every getUserInfo call, which shows it and dismisses
        // it again in the callback.
        dialog = Methods.createLoadingDialog(getActivity(), "");

        mLoadOptions = Methods.getHeadOptions();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch runs on every resume, so coming back from IntroductionFragment or
        // ModifyUserInfoFragment reloads the profile.
        getUserInfo();
    }

    private Dialog dialog;

    public void getUserInfo() {
        Methods.showDialog(getActivity(), dialog);
        ServiceProvider.getOtherUserInfo(userId, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                // The dialog is dismissed before any checks, so it closes on errors and malformed
                // replies as well as on success.
                Methods.dismissDialog(getActivity(), dialog);
                // Every level must be present: a non-error object, then "data", then a nested
                // "data", then "userInfo". If any check fails, the screen keeps whatever it showed
                // before, with no message.
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        JsonObject data = map.getJsonObject("data");
                        if (data != null) {
                            JsonObject realData = data.getJsonObject("data");
                            if (realData != null) {
                                JsonObject userInfo = realData.getJsonObject("userInfo");
                                if (userInfo != null) {
                                    userItem = UserItem.getUserFromJsonObject(userInfo);
                                    // The community fields sit beside userInfo in realData rather
                                    // than inside it, so they are copied onto the item after
                                    // parsing.
                                    userItem.communityId = (int) realData.getNum("communityId");
                                    userItem.communityName = realData.getString("communityName");
                                    updateUserInfo();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private void updateUserInfo() {
        // Posting keeps every view write on the UI handler's thread, whatever thread the network
        // callback ran on.
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed while the request was pending.
                if (name == null) return;
                titleView.setText(userItem.realName);
                name.setText(userItem.realName);
                String company = "";
                // With company "A" and position "B" the line reads "A · B". If only one is set,
                // that one is shown alone; if both are null or empty, the line is blank.
                if (!TextUtils.isEmpty(userItem.company) && !TextUtils.isEmpty(userItem.position))
                    company = userItem.company + " · " + userItem.position;
                else if (!TextUtils.isEmpty(userItem.company))
                    company = userItem.company;
                else if (!TextUtils.isEmpty(userItem.position))
                    company = userItem.position;
                title.setText(company);
                head.loadImage(userItem.headPicture, mLoadOptions, null);

                // TextUtils.isEmpty treats null and "" alike, so either shows the "无" placeholder.
                // The same rule is used for the introduction, phone and WeChat rows.
                myOfficeName.setText(!TextUtils.isEmpty(userItem.communityName) ? userItem.communityName : "无");

                myIntroHint.setText(!TextUtils.isEmpty(userItem.introduction) ? userItem.introduction : "无");
                if (!TextUtils.isEmpty(userItem.introduction)) {
                    myIntroHint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            // The click reads userItem when it fires, so it opens the introduction
                            // from the most recent load.
                            bundle.putString("introduction", userItem.introduction);
                            TerminalActivity.showFragment(getActivity(), IntroductionFragment.class, bundle);
                        }
                    });
                }

                myPhoneNumber.setText(!TextUtils.isEmpty(userItem.phone) ? userItem.phone : "无");
                myWechatNumber.setText(!TextUtils.isEmpty(userItem.wechatId) ? userItem.wechatId : "无");

                // setData replaces each adapter's whole list, so a reload never appends to old
                // rows.
                mWorkAdapter.setData(userItem.workList);
                mEducationAdapter.setData(userItem.educationList);

                // Posted 100 ms after the list updates, with its own null check because the view
                // can be destroyed during the delay.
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

    @OnClick(R.id.header)
    void clickHeader() {
        Bundle bundle = new Bundle();
        // Passes the loaded item as a Serializable. The "view_other" flag tells
        // ModifyUserInfoFragment that the profile is someone else's.
        bundle.putSerializable("user_item", userItem);
        bundle.putBoolean("view_other", true);
        TerminalActivity.showFragment(getActivity(), ModifyUserInfoFragment.class, bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The injected views are released here. A response that arrives after this point still
        // posts work, which returns when it finds those fields null.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {
    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        // The back arrow finishes the whole hosting activity rather than popping a fragment.
        ImageView leftView = TitleBarUtils.getLeftBackView(getActivity());
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return leftView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        titleView = TitleBarUtils.getTitleView(getActivity());
        // Starts empty and is filled with the user's name once the profile arrives.
        titleView.setText("");
        return titleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        // Returning null leaves the right side of the title bar without a view.
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {
    }

    /**
     * Owns a private list: setData clears it and copies the given elements in, so later changes to
     * the caller's list don't reach the adapter.
     */
    class WorkAdapter extends BaseAdapter {
        private List<WorkItem> dataList = new ArrayList<>();

        public void setData(List<WorkItem> list) {
            dataList.clear();
            dataList.addAll(list);
            notifyDataSetChanged();
        }

        public void removeItem(int position) {
            dataList.remove(position);
            notifyDataSetChanged();
        }

        /**
         * If the new item has a non-empty uuid, the first entry with an equal uuid is dropped and
         * the new item goes to the head. For example, [u1, u2] plus a new u2 gives [u2, u1]. An
         * item with an empty uuid is always added, even if it repeats. The break matters: removing
         * inside a for-each and then iterating again would throw ConcurrentModificationException.
         */
        public void addData(WorkItem item) {
            for (WorkItem workItem : dataList) {
                if (!TextUtils.isEmpty(item.uuid) && item.uuid.equals(workItem.uuid)) {
                    dataList.remove(workItem);
                    break;
                }
            }
            dataList.add(0, item);
            notifyDataSetChanged();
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
            // The id is the position, so ids shift whenever items are added or removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the inflate-and-inject
            // cost is paid only for new rows.
            if (convertView == null) {
                // Inflated with the application context and no parent, so the root's layout params
                // are not resolved against the list.
                convertView = LayoutInflater.from(TTApplication.getContext()).inflate(R.layout.work_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WorkItem item = (WorkItem) getItem(position);

            // Each non-empty part is followed by "-" and the last dash is trimmed. Company "X"
            // with an empty position gives "X-", then "X"; both empty gives "".
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(item.company))
                sb.append(item.company).append("-");
            if (!TextUtils.isEmpty(item.position))
                sb.append(item.position).append("-");
            if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);

            holder.company.setText(sb.toString());

            String time = "";
            // A time of 0 means unset and an endTime of -1 means ongoing ("至今"). Start s with end
            // -1 gives "s 至今"; start 0 with end -1 gives just "至今"; both 0 leaves the time blank.
            if (item.startTime != 0 && item.endTime != 0) {
                if (item.endTime == -1)
                    time = dateFormat.format(new Date(item.startTime)) + " 至今";
                else
                    time = dateFormat.format(new Date(item.startTime)) + " 至 " + dateFormat.format(new Date(item.endTime));
            } else if (item.startTime != 0) {
                time = dateFormat.format(new Date(item.startTime));
            } else if (item.endTime != 0) {
                if (item.endTime == -1)
                    time = "至今";
                else
                    time = dateFormat.format(new Date(item.endTime));
            }
            holder.time.setText(time);

            // Only the last row hides its divider. Visibility is set in both branches because a
            // recycled row may carry the other state.
            if (position == getCount() - 1)
                holder.divider.setVisibility(View.GONE);
            else
                holder.divider.setVisibility(View.VISIBLE);

            return convertView;
        }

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

    /**
     * Mirrors WorkAdapter, including uuid-based addData, position ids and divider handling, but
     * builds its heading from college, major and degree.
     */
    class EducationAdapter extends BaseAdapter {
        private List<EducationItem> dataList = new ArrayList<>();

        public void setData(List<EducationItem> list) {
            dataList.clear();
            dataList.addAll(list);
            notifyDataSetChanged();
        }

        public void removeItem(int position) {
            dataList.remove(position);
            notifyDataSetChanged();
        }

        public void addData(EducationItem item) {
            for (EducationItem educationItem : dataList) {
                if (!TextUtils.isEmpty(item.uuid) && item.uuid.equals(educationItem.uuid)) {
                    dataList.remove(educationItem);
                    break;
                }
            }
            dataList.add(0, item);
            notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(TTApplication.getContext()).inflate(R.layout.education_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EducationItem item = (EducationItem) getItem(position);

            // College "C", an empty major and degree "D" build "C-D-", which trims to "C-D".
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(item.college))
                sb.append(item.college).append("-");
            if (!TextUtils.isEmpty(item.major))
                sb.append(item.major).append("-");
            if (!TextUtils.isEmpty(item.degree))
                sb.append(item.degree).append("-");
            if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);

            holder.school.setText(sb.toString());

            String time = "";
            // Uses the same rules as the work rows: 0 is unset, and an endTime of -1 shows "至今".
            if (item.startTime != 0 && item.endTime != 0) {
                if (item.endTime == -1)
                    time = dateFormat.format(new Date(item.startTime)) + " 至今";
                else
                    time = dateFormat.format(new Date(item.startTime)) + " 至 " + dateFormat.format(new Date(item.endTime));
            } else if (item.startTime != 0) {
                time = dateFormat.format(new Date(item.startTime));
            } else if (item.endTime != 0) {
                if (item.endTime == -1)
                    time = "至今";
                else
                    time = dateFormat.format(new Date(item.endTime));
            }
            holder.time.setText(time);

            // Visibility is set both ways because recycled rows may have had the divider hidden.
            if (position == getCount() - 1)
                holder.divider.setVisibility(View.GONE);
            else
                holder.divider.setVisibility(View.VISIBLE);

            return convertView;
        }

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
}
