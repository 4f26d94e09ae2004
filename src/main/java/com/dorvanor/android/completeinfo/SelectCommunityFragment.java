/*
 * Lets the user pick a community from a paged, searchable list. The choice is either returned to
 * the calling activity or, after confirmation, joined on the server. onCreateView wires the views
 * and starts the first page load behind a loading dialog. getAllCommunity then fills
 * mCommunityItems page by page, as onRefresh resets mPage to 0 and onMore advances it. Typing in
 * the search box switches the adapter to name-search results from query, clearing the box reloads
 * page 0, and loadComplete ends the loading dialog and pull indicators after each page reply.
 */
package com.dorvanor.android.completeinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.img.recycling.LoadOptions;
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
import com.dorvanor.android.view.SearchEditText;
import com.dorvanor.android.view.TTDialog;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ITitleBar so the TitleBar, once given this fragment by setTitleBarListener, asks it
 * for the back button and title. The pull listener routes pull-down to onRefresh and load-more to
 * onMore.
 */
public class SelectCommunityFragment extends Fragment implements ITitleBar
        , TTPullToRefreshListView.OnPullDownListener {
    /**
     * Key of a boolean argument. The name and id keys below are also the extra names on the result
     * intent, so callers read the chosen community with ARGS_COMMUNITY_NAME and ARGS_COMMUNITY_ID.
     */
    public static final String ARGS_FROM_GUIDE = "from_guide";
    public static final String ARGS_COMMUNITY_NAME = "community_name";
    public static final String ARGS_COMMUNITY_ID = "community_id";
    @InjectView(R.id.fragment_tb)
    TitleBar      fragmentTb;
    @InjectView(R.id.search_edit)
    SearchEditText searchEdit;
    @InjectView(R.id.list_view)
    TTPullToRefreshListView listView;
    @InjectView(R.id.hint_divider)
    View                     hintDivider;
    @InjectView(R.id.hint_text)
    TextView                 hintText;
    /**
     * True when opened with ARGS_FROM_GUIDE. It hides the hint row, changes the title and makes a
     * tap return the community directly instead of joining it on the server.
     */
    private boolean                     fromGuide;
    /**
     * Accumulated paged list from getAllCommunity: page 0 clears it and later pages append. Search
     * results are kept only in the adapter, so the next updateUI shows this list again.
     */
    private List<CommunityItem>         mCommunityItems = new ArrayList<CommunityItem>();
    private CommunityItemAdapter        mAdapter;
    private Dialog                      dialog;
    /**
     * Zero-based page asked of the server, reset to 0 by refresh and by an empty search box,
     * incremented by onMore.
     */
    private int                         mPage;
    /**
     * Compared with the typed text in afterTextChanged, and set to an empty string before each
     * search.
     */
    private String                      searchContent;
    /**
     * Set after each successful page reply: true when the page had items, false when it was empty.
     * loadComplete uses it to show or hide auto load-more.
     */
    private boolean                     mHasMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments fromGuide stays false, and the fragment acts as the edit-community
        // screen.
        if (getArguments() != null) {
            fromGuide = getArguments().getBoolean(ARGS_FROM_GUIDE);
        }
        View rootView = inflater.inflate(R.layout.fragment_select_community, null);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        if (fromGuide) {
            hintText.setVisibility(View.GONE);
            hintDivider.setVisibility(View.GONE);
        }
        listView.getRefreshableView().setDivider(null);
        listView.setOnPullDownListener(this);
        mAdapter = new CommunityItemAdapter(getActivity());
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position 0 is the list header, adapter items start at 1
                if (position >= 1) {
                    if (fromGuide) {
                        // Example: tapping list position 3 reads adapter item 2.
                        CommunityItem item =
                                (CommunityItem) mAdapter.getItem(position - 1);
                        Intent intent = new Intent();
                        intent.putExtra(ARGS_COMMUNITY_NAME, item.name);
                        intent.putExtra(ARGS_COMMUNITY_ID, item.id);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        // Outside the guide flow the change needs confirmation in a dialog, and
                        // only the positive button leads to joinCommunity.
                        TTDialog.Builder builder = new TTDialog.Builder(getActivity());
                        builder.setMessage("每个月只能变更一次社区信息，确定修改社区信息？");
                        TTDialog alert = builder.create();
                        alert.setPositiveButton(
                                getActivity().getResources().getString(R.string.ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // position is final so this listener reads the tapped row,
                                        // but the item is looked up from the adapter's data as it
                                        // stands when the button is pressed.
                                        CommunityItem item = (CommunityItem) mAdapter.getItem(position - 1);
                                        joinCommunity(item);
                                    }
                                }
                        );
                        alert.setNegativeButton(
                                getActivity().getResources().getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }
                        );
                        alert.show();
                    }
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text starts a name search. Empty text, for example after the user
                // clears the box, resets to page 0 and reloads the full list.
                String key = s.toString();
                if (key.length() > 0) {
                    if (!key.equals(searchContent)) {
                        searchContent = "";
                        query(key);
                    } else {
                        Methods.hideSoftInputMethods(searchEdit);
                    }
                } else {
                    mPage = 0;
                    getAllCommunity();
                }
            }
        });
        // This loading dialog is dismissed by loadComplete once the first page reply arrives.
        dialog = Methods.createLoadingDialog(getActivity(),
                "");
        Methods.showDialog(getActivity(), dialog);

        getAllCommunity();
        return rootView;
    }

    /**
     * Asks the server to join the given community. On success it returns the same name and id
     * extras as the guide flow and closes the activity.
     */
    private void joinCommunity(final CommunityItem item) {
        final int communityId = item.id;
        final String communityName = item.name;
        ServiceProvider.joinCommunity(communityId, new INetResponse() {
            @Override
            public void response(INetRequest req, final JsonValue obj) {
                // Only a JsonObject without a service error counts as success; any other reply
                // does nothing and the screen stays open.
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        // The activity may be gone by the time the reply arrives, so it is checked
                        // before broadcasting and finishing.
                        if (getActivity() == null) return;
                        // Receivers registered for this action are notified of the change before
                        // the result is set.
                        getActivity().sendBroadcast(new Intent("update_dynamic_action"));
                        Intent intent = new Intent();
                        intent.putExtra(ARGS_COMMUNITY_NAME, communityName);
                        intent.putExtra(ARGS_COMMUNITY_ID, communityId);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
            }
        });
    }

    /**
     * Requests page mPage and merges it into mCommunityItems, where page 0 replaces the list and
     * later pages append. Example: refresh loads page 0 with 20 items, then onMore loads page 1
     * with 5 and the adapter shows 25.
     */
    private void getAllCommunity() {
        ServiceProvider.getAllCommunity(mPage, new INetResponse() {
            @Override
            public void response(INetRequest req, final JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        // Clearing happens only after a successful reply, so a failed refresh
                        // keeps the old list.
                        if (mPage == 0) {
                            mCommunityItems.clear();
                        }
                        JsonObject data = map.getJsonObject("data");
                        if (data != null) {
                            JsonArray realData = data.getJsonArray("data");
                            if (realData != null && realData.size() > 0) {
                                mHasMore = true;
                                mCommunityItems.addAll(CommunityItem.getCommunityFromJsonArray(realData));
                            } else {
                                // The toast appears only when even the first page is empty. An
                                // empty later page just ends paging.
                                if (mPage == 0) {
                                    Methods.showToast(R.string.no_community_toast);
                                }
                                mHasMore = false;
                            }
                        }
                        updateUI();
                    }
                }
                // Reached for every reply, including errors and non-object replies, so
                // loadComplete runs after each page request.
                loadComplete();
            }
        });
    }

    /**
     * Searches communities by name and shows the matches in the adapter in place of the paged
     * list, building each CommunityItem from the id and name fields. mPage, mHasMore and
     * mCommunityItems are left as they were.
     */
    private void query(String key) {
        final List<CommunityItem> items = new ArrayList<CommunityItem>();
        ServiceProvider.queryCommunityName(key, new INetResponse() {
            @Override
            public void response(INetRequest req, final JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        JsonObject data = map.getJsonObject("data");
                        if (data != null) {
                            JsonArray realData = data.getJsonArray("data");
                            if (realData != null && realData.size() > 0) {
                                for (int i = 0; i < realData.size(); ++i) {
                                    JsonObject object = (JsonObject) realData.get(i);
                                    CommunityItem item = new CommunityItem();
                                    item.id = (int) object.getNum("id");
                                    item.name = object.getString("name");
                                    items.add(item);
                                }
                            }
                            // The adapter is updated only when the reply has a data object. An
                            // empty data array still posts, clearing the list to show no matches.
                            AppInfo.getUIHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // ButterKnife.reset in onDestroyView nulls the injected views,
                                    // so a reply arriving after the view is destroyed stops here.
                                    if (listView == null) return;
                                    listView.hideAutoLoadMore();
                                    mAdapter.setData(items);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Dismisses the loading dialog, then on the UI thread stops both pull indicators and sets the
     * load-more footer from mHasMore.
     */
    public void loadComplete() {
        Methods.dismissDialog(getActivity(), dialog);
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listView == null) return;
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();

                // Auto load-more is offered only while the last page had items, so paging stops
                // after the first empty page.
                if (mHasMore) {
                    listView.showAutoLoadMore();
                } else {
                    listView.hideAutoLoadMore();
                }
            }
        });
    }

    /**
     * setData copies the list into the adapter, so later changes to mCommunityItems appear only
     * after the next updateUI.
     */
    private void updateUI() {
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                mAdapter.setData(mCommunityItems);
            }
        });
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        // The back button finishes the host activity without setting a result.
        ImageView backView = TitleBarUtils.getLeftBackView(getActivity());
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return backView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        // The guide flow shows the select-community title; otherwise the title reads as modifying
        // the community.
        titleView.setText(fromGuide ? "选择社区" : "修改社区");
        return titleView;
    }

    /**
     * Returns null, so the title bar gets no right-side view from this fragment.
     */
    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        View rightView = TitleBarUtils.getRightTextView(getActivity(), "确定");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    @Override
    public void onRefresh() {
        // Restarts from page 0, which clears the accumulated list once the reply succeeds.
        mPage = 0;
        getAllCommunity();
    }

    @Override
    public void onMore() {
        // mPage advances before the request and stays advanced whatever the reply is.
        mPage++;
        getAllCommunity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Holds its own copy of the rows, replaced wholesale by setData. Its positions are one less
     * than list-view positions because of the header.
     */
    class CommunityItemAdapter extends BaseAdapter {
        private List<CommunityItem> communityList = new ArrayList<CommunityItem>();
        private Context mContext;
        private LoadOptions mLoadOptions;

        public CommunityItemAdapter(Context context) {
            mContext = context;
            mLoadOptions = LoadOptions.defaultOption();
            // The same default head image serves as placeholder and as the image on load failure.
            mLoadOptions.stubImage = R.drawable.default_head_img;
            mLoadOptions.imageOnFail = R.drawable.default_head_img;
        }

        public void setData(List<CommunityItem> data) {
            communityList.clear();
            communityList.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return communityList.size();
        }

        @Override
        public Object getItem(int position) {
            return communityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a row is inflated and given a ViewHolder only when convertView is
            // null, otherwise the holder stored in its tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.select_community_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CommunityItem item = (CommunityItem) getItem(position);

            holder.name.setText(item.name);
            return convertView;
        }

        /**
         * Caches the name view of one row so a recycled row skips the view lookup.
         */
        class ViewHolder {
            @InjectView(R.id.name)
            TextView name;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }
}
