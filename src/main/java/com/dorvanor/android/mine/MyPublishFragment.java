/*
 * Shows the offices the user has published, grouped by building, in a pull-to-refresh list that
 * loads further pages on demand. onCreateView shows a loading dialog and requests page 0.
 * getMyPublish appends each returned page of buildings to mResultItems, clearing it first when
 * page 0 succeeds, and updateUI flattens them into rows for the adapter. loadComplete then
 * dismisses the dialog and updates the refresh and load-more indicators. onRefresh and onMore
 * change mPage before requesting again. Results from other screens are applied to the adapter
 * directly in onActivityResult.
 */
package com.dorvanor.android.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.office.BuildingItem;
import com.dorvanor.android.office.MyPublishOfficeAdapter;
import com.dorvanor.android.office.NewPublishOfficeFragment;
import com.dorvanor.android.office.OfficeItem;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyPublishFragment extends Fragment implements ITitleBar, TTPullToRefreshListView.OnPullDownListener
{
    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.list_view)
    TTPullToRefreshListView listView;

    private View rootView;
    /**
     * Buildings accumulated across every page loaded so far; they are the source for each rebuild
     * of mOfficeItems.
     */
    private List<BuildingItem> mResultItems = new ArrayList<BuildingItem>();
    /**
     * Flattened rows handed to the adapter; the same list instance is cleared and refilled on
     * every update.
     */
    private List<OfficeItem> mOfficeItems = new ArrayList<OfficeItem>();
    private MyPublishOfficeAdapter mAdapter;
    /**
     * Zero-based page index sent with each request; it starts at 0 and only onRefresh resets it.
     */
    private int mPage;
    /**
     * True when the last page had entries; decides whether the auto-load-more footer is shown.
     */
    private boolean mHasMore;
    private Dialog dialog;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_title_list_view, null);
        ButterKnife.inject(this, rootView);

        fragmentTb.setTitleBarListener(this);
        mAdapter = new MyPublishOfficeAdapter(getActivity(), this);

        listView.setAdapter(mAdapter);
        listView.setOnPullDownListener(this);
        listView.getRefreshableView().setDivider(null);

        // Created and shown once per view. loadComplete dismisses it after each response,
        // successful or not.
        dialog = Methods.createLoadingDialog(getActivity(), "");
        Methods.showDialog(getActivity(), dialog);

        getMyPublish();
        return rootView;
    }

    /**
     * Only RESULT_OK is handled, and then data must carry a "bundle" extra holding either
     * "is_delete" with the deleted "id", or a "room_seat" OfficeItem; a missing bundle would throw.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            Bundle bundle = data.getBundleExtra("bundle");
            if (bundle.getBoolean("is_delete"))
            {
                mAdapter.removeDataById(bundle.getInt("id"));
            }
            else
            {
                OfficeItem item = (OfficeItem) bundle.getSerializable("room_seat");
                mAdapter.addData(item);
            }
        }
    }

    private void getMyPublish()
    {
        ServiceProvider.getMyPublishOffice(mPage, 0, new INetResponse()
        {
            @Override public void response(INetRequest req, JsonValue obj)
            {
                if (obj instanceof JsonObject)
                {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map))
                    {
                        // The list is cleared only after a successful page-0 reply, so a failed
                        // refresh keeps the rows already shown.
                        if (mPage == 0)
                        {
                            mResultItems.clear();
                        }
                        JsonObject data = map.getJsonObject("data");
                        if (data != null)
                        {
                            JsonArray array = data.getJsonArray("data");
                            if (array != null && array.size() > 0)
                            {
                                // Any non-empty page sets this, even a short one, so reaching the
                                // end takes one more request. For example, page 2 returns 3
                                // buildings and mHasMore stays true; onMore then asks for page 3,
                                // which is empty, and mHasMore turns false with no toast because
                                // mPage is not 0.
                                mHasMore = true;
                                mResultItems.addAll(BuildingItem.parseBuildingFromJsonArray(array));
                                updateUI();
                            }
                            else
                            {
                                // An empty first page means nothing is published. mResultItems was
                                // just cleared, so updateUI pushes an empty list to the adapter
                                // alongside the toast.
                                if (mPage == 0)
                                {
                                    Methods.showToast(R.string.no_publish_office_toast);
                                    updateUI();
                                }
                                mHasMore = false;
                            }
                        }
                    }
                }
                // Reached for every reply, including errors and non-object replies, so the dialog
                // and the list's loading indicators always stop.
                loadComplete();
            }
        });
    }

    public void loadComplete()
    {
        Methods.dismissDialog(getActivity(), dialog);
        AppInfo.getUIHandler().post(new Runnable()
        {
            @Override public void run()
            {
                // The view may be destroyed before this posted task runs; ButterKnife.reset then
                // leaves listView null.
                if (listView == null) return;
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();
                if (mHasMore)
                {
                    listView.showAutoLoadMore();
                }
                else
                {
                    listView.hideAutoLoadMore();
                }
            }
        });
    }

    private void updateUI()
    {
        // The row list is rebuilt here before posting; only the adapter update runs on the UI
        // handler.
        parseBuildingToOfficeItem();
        AppInfo.getUIHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.setData(mOfficeItems);
            }
        });
    }

    // Flattens buildings into one list: a title row per building, followed by its offices.
    private void parseBuildingToOfficeItem()
    {
        mOfficeItems.clear();
        for (BuildingItem item : mResultItems)
        {
            OfficeItem title = new OfficeItem();
            // A type of -1 marks a building header row. For buildings A with 2 offices and B with
            // 1, the list becomes 5 rows: A header, a1, a2, B header, b1.
            title.type = -1;
            title.id = item.id;
            title.name = item.name;
            title.location = item.address;
            mOfficeItems.add(title);

            // Offices follow their building's header in the order the building holds them.
            mOfficeItems.addAll(item.officeList);
        }
    }

    @Override public void preTitleBar(ViewGroup titleBar)
    {

    }

    @Override public View getLeftView(Context c, ViewGroup parentView)
    {
        View backView = TitleBarUtils.getLeftBackView(getActivity());
        backView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                getActivity().finish();
            }
        });

        return backView;
    }

    @Override public View getMiddleView(Context c, ViewGroup parentView)
    {
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("我的发布");
        return titleView;
    }

    @Override public View getRightView(Context c, ViewGroup parentView)
    {
        TextView rightView = TitleBarUtils.getRightTextView(getActivity(), "发布");
        rightView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                TerminalActivity.showFragment(getActivity(), NewPublishOfficeFragment.class, null);
            }
        });

        return rightView;
    }

    @Override public void postTitleBar(ViewGroup titleBar)
    {

    }

    @Override public void onDestroyView()
    {
        // Besides the view teardown, onActivityResult edits only the adapter, not mResultItems.
        // The next updateUI therefore replaces those local changes with the server's list.
        super.onDestroyView();
        // Nulls the injected listView and fragmentTb; the null check in loadComplete relies on
        // this.
        ButterKnife.reset(this);
    }

    @Override public void onRefresh()
    {
        // Resetting to page 0 makes the reply clear the accumulated buildings instead of appending
        // to them.
        mPage = 0;
        getMyPublish();
    }

    @Override public void onMore()
    {
        // The page is advanced before the request and is not rolled back if the reply fails.
        mPage++;
        getMyPublish();
    }
}
