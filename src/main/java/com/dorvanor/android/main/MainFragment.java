/*
 * Hosts two dynamics pages, recommended (index 0) and community (index 1), in a ViewPager, and
 * labels the community tab with the name of the first community the user has joined. onCreate
 * reads the initial page from the "type" argument into selectIndex and registers a receiver for
 * UPDATE_DYNAMIC_ACTION. onCreateView binds the views, builds the pager with fresh child fragments
 * and starts the community lookup. selectIndex is shared state: doSelectLogic records it and
 * onBackPressed reads it. The title bar's edit button fetches the joined communities and opens
 * PublishDynamicFragment for a result. A successful publish comes back through onActivityResult,
 * which switches to the community page and reloads it.
 */
package com.dorvanor.android.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.fragment.FragmentTabAdapter;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.data.CommunityItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */
public class MainFragment extends Fragment implements ITitleBar, BaseFragmentActivity.IOnBackPressedListener {

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;

    @InjectView(R.id.tabs)
    CommunityDynamicSectionTabs tabs;

    @InjectView(R.id.pager)
    ViewPager pager;

    @InjectView(R.id.recommend_tag)
    TextView recommendTag;

    /**
     * Injected in onCreateView and set back to null by ButterKnife.reset in onDestroyView, so the
     * network callbacks test it for null to tell that the view is gone.
     */
    @InjectView(R.id.community_tag)
    TextView communityTag;

    /**
     * Set in getRightView. A tap makes it unclickable, and getJoinedCommunity's response makes it
     * clickable again, so a second lookup is not started while one is pending.
     */
    private ImageView rightView;

    /**
     * Both children are recreated by each initViewPage call. The receiver, onActivityResult,
     * doSelectLogic and onBackPressed dereference them, so they rely on onCreateView having run
     * first.
     */
    private CommunityDynamicFragment communityDynamicFragment;
    private RecommendDynamicFragment recommendDynamicFragment;

    /**
     * Kept across view recreation so the layout is inflated only once per fragment instance.
     */
    private View rootView;

    /**
     * 0 means the recommended page and 1 the community page, which is the order of the pager's
     * fragment list. It starts from the "type" argument and is updated by doSelectLogic.
     */
    private int selectIndex;

    public MainFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 when "type" is absent, so the recommended page is the
            // default.
            selectIndex = bundle.getInt("type");
        }
        // Registered on the activity here and unregistered in onDestroy, so the receiver outlives
        // any single view.
        getActivity().registerReceiver(receiver, new IntentFilter(UPDATE_DYNAMIC_ACTION));
    }

    /**
     * Each update broadcast reloads the community tab label and the community page's list.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 重新获取社区
            getCommunity();
            // 刷新社区动态
            communityDynamicFragment.getDynamics();
        }
    };

    @Override
    public void onDestroy() {
        // The fragment may already be detached, in which case there is no activity to unregister
        // from.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("asmlogFragment", this.toString() + " onCreateView");
        if (rootView == null) {
            //填充各控件的视图
            rootView = inflater.inflate(R.layout.fragment_main_community, null);
        }
        // A view can have only one parent, and adding a reused rootView that is still attached
        // would throw IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Binding must be redone on every view creation because onDestroyView resets it.
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        initViewPage();
        // The host activity then routes back presses to onBackPressed.
        if (getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).setOnBackPressedListener(this);
        }
        getCommunity();
        return rootView;
    }

    private void initViewPage() {
        recommendDynamicFragment = new RecommendDynamicFragment();
        communityDynamicFragment = new CommunityDynamicFragment();
        List<Fragment> fragments = new ArrayList<>(2);
        fragments.add(recommendDynamicFragment);
        fragments.add(communityDynamicFragment);

        FragmentTabAdapter mFragmentAdapter = new FragmentTabAdapter(getFragmentManager(), fragments);
        pager.setAdapter(mFragmentAdapter);
        // With a limit of 2, both pages stay alive while the user switches between them.
        pager.setOffscreenPageLimit(2);
        tabs.setViewPager(pager);
        // Applies the initial page taken from the arguments.
        tabs.setSelectIndex(selectIndex);
        tabs.setParentFragment(this);
    }

    /**
     * Request code for the publish screen started in getJoinedCommunity; onActivityResult checks
     * it.
     */
    public static final int REQUEST_CODE_PUBLISH = 300;

    /**
     * Colors the selected label red_f34545 and the other black_eighty, and hides the reply layout
     * of the page being left. For example, index 1 turns the community label red and the
     * recommended label black_eighty, closes the recommended page's reply layout and stores 1. Any
     * other index changes no views but is still stored, and onBackPressed then returns false.
     */
    public void doSelectLogic(int index) {
        if (index == 0) {
            recommendTag.setTextColor(getResources().getColor(R.color.red_f34545));
            communityTag.setTextColor(getResources().getColor(R.color.black_eighty));
            communityDynamicFragment.showReplyLayout(false, 0, 0);
        } else if (index == 1) {
            communityTag.setTextColor(getResources().getColor(R.color.red_f34545));
            recommendTag.setTextColor(getResources().getColor(R.color.black_eighty));
            recommendDynamicFragment.showReplyLayout(false, 0, 0);
        }
        selectIndex = index;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PublishDynamicFragment sets RESULT_OK only after a successful post.
        if (requestCode == REQUEST_CODE_PUBLISH && resultCode == Activity.RESULT_OK) {
            tabs.setSelectIndex(1);
            communityDynamicFragment.getDynamics();
        }
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView middleView = TitleBarUtils.getTitleView(c);
        middleView.setText("社区动态");
        return middleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        // A new view is built on each call, and rightView keeps the latest one.
        rightView = TitleBarUtils.getRightImageView(c);
        rightView.setImageResource(R.drawable.edit_icon);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightView.setClickable(false);
                getJoinedCommunity();
            }
        });
        return rightView;
    }

    /**
     * Requests the joined communities and sets the community tab label to the first community's
     * name, or to "社区" when the list is empty or the server reports an error. A response that is
     * not a JsonObject, or that has no "data" object, leaves the label unchanged. Label changes
     * are posted through AppInfo.getUIHandler().
     */
    private void getCommunity() {
        ServiceProvider.getJoinedCommunity(new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                // The response can arrive after onDestroyView has reset the views. In that case it
                // is dropped.
                if (communityTag == null) {
                    return;
                }
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        JsonObject data = map.getJsonObject("data");
                        if (data != null) {
                            JsonArray realData = data.getJsonArray("data");
                            final List<CommunityItem> items = CommunityItem.getCommunityFromJsonArray(realData);
                            // For example, communities [A, B] set the label to A's name.
                            if (items.size() > 0) {
                                AppInfo.getUIHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        communityTag.setText(items.get(0).name);
                                    }
                                });
                            } else {
                                AppInfo.getUIHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        communityTag.setText("社区");
                                    }
                                });
                            }
                        }
                    } else {
                        AppInfo.getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                communityTag.setText("社区");
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Makes the same request as getCommunity. When at least one community has been joined, it
     * opens the publish screen with the full list. Otherwise it shows a toast asking the user to
     * join a community first.
     */
    private void getJoinedCommunity() {
        ServiceProvider.getJoinedCommunity(new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        JsonObject data = map.getJsonObject("data");
                        if (data != null) {
                            JsonArray realData = data.getJsonArray("data");

                            final List<CommunityItem> items = CommunityItem.getCommunityFromJsonArray(realData);
                            if (items.size() > 0) {
                                AppInfo.getUIHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        communityTag.setText(items.get(0).name);
                                    }
                                });

                                Bundle bundle = new Bundle();
                                // PublishDynamicFragment reads the list back under the same key in
                                // onCreate.
                                bundle.putSerializable(PublishDynamicFragment.ARGS_COMMUNITY_LIST, (Serializable) items);
                                // The result returns to onActivityResult with
                                // REQUEST_CODE_PUBLISH.
                                TerminalActivity.showFragmentForResult(MainFragment.this, PublishDynamicFragment.class, bundle, REQUEST_CODE_PUBLISH);
                            } else {
                                Methods.showToast("你还没有加入社区，请先加入社区");
                            }
                        }
                    }
                    // Reached for both success and server error once a JsonObject arrives, and
                    // re-enables the edit button.
                    rightView.setClickable(true);
                }
            }
        });
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    @Override
    public boolean onBackPressed() {
        // Back handling is given to the shown child fragment (0 recommend, 1 community); any other
        // index leaves back unhandled.
        if (selectIndex == 0) {
            return recommendDynamicFragment.onBackPressed();
        } else if (selectIndex == 1) {
            return communityDynamicFragment.onBackPressed();
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected views. The communityTag check in getCommunity depends on this.
        ButterKnife.reset(this);
    }

    /**
     * Action that the broadcast receiver listens for to reload the community label and list.
     */
    public static final String UPDATE_DYNAMIC_ACTION = "update_dynamic_action";
}
