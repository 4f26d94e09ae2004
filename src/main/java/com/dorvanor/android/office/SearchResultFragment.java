/*
 * Shows office search results in a pull-to-refresh list backed by SearchResultAdapter, and keeps
 * the current keyword and filter choices. onCreateView inflates the layout, binds officeListview,
 * configures the wrapped ListView and fills the adapter with ten items built in place.
 * searchFilter stores a filter value in one of four fields, chosen by a filter type constant. A
 * pull-down refresh ends itself after a delay, and onDestroyView unbinds the views, which the
 * delayed task checks before it touches the list.
 */
package com.dorvanor.android.office;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends Fragment implements TTPullToRefreshListView.OnPullDownListener {

    private View rootView;

    private SearchResultAdapter mAdapter;

    /**
     * Filter type codes for searchFilter; each code selects which stored filter field is replaced.
     */
    public static final int FILTER_TYPE_DISTINCT = 1;
    public static final int FILTER_TYPE_AREA = 2;
    public static final int FILTER_TYPE_PRICE = 3;
    public static final int FILTER_TYPE_ROOM_SEAT = 4;

    /**
     * Current search state. Every field starts as an empty string, and only searchFilter writes
     * the four filter fields.
     */
    private String mSearchKeyWord = "";
    private String mFilterDistinct = "";
    private String mFilterArea = "";
    private String mFilterPrice = "";
    private String mFilterRoomOrSeat = "";

    private int filterType;

    @InjectView(R.id.office_listview)
    TTPullToRefreshListView officeListview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout attributes from the XML are
        // not resolved against a container.
        rootView = inflater.inflate(R.layout.fragment_office_list, null);

        // Must run before officeListview is used below, because it assigns that field from views
        // in rootView.
        ButterKnife.inject(this, rootView);

        View emptyFooter = inflater.inflate(R.layout.empty_footer, null);

        mAdapter = new SearchResultAdapter(getActivity());

        officeListview.setOnPullDownListener(this);
        // These settings go to the ListView wrapped by the pull-to-refresh view. The footer is
        // added before setAdapter, which older ListView versions require, and setDivider(null)
        // removes the row dividers.
        officeListview.getRefreshableView().setDrawingCacheEnabled(false);
        officeListview.getRefreshableView().setFadingEdgeLength(0);
        officeListview.getRefreshableView().setHeaderDividersEnabled(false);
        officeListview.getRefreshableView().setFooterDividersEnabled(false);
        officeListview.getRefreshableView().addFooterView(emptyFooter);
        officeListview.getRefreshableView().setDivider(null);
        officeListview.setAdapter(mAdapter);

        officeListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });


        // Builds ten items: even indices get the first fixed record and odd ones the second, so
        // rows alternate. For example, i=0 gets price 1500 and 8 members, and i=1 gets price 2900
        // and 6 members.
        List<SearchRoomItem> list = new ArrayList<SearchRoomItem>();
        for (int i = 0; i < 10; i++) {
            SearchRoomItem item = new SearchRoomItem();

            if (i % 2 == 0) {
                item.picture = "http://img2.imgtn.bdimg.com/it/u=3778186592,2173986592&fm=21&gp=0.jpg";
                item.name = "国际创业园";
                item.location = "海淀区国际创业园";
                item.price = 1500;
                item.memberCount = 8;
            } else {
                item.picture = "http://img2.imgtn.bdimg.com/it/u=4217710629,2759308665&fm=21&gp=0.jpg";
                item.name = "中关村大厦";
                item.location = "海淀区中关村软件园";
                item.price = 2900;
                item.memberCount = 6;
            }

            list.add(item);
        }
        mAdapter.setData(list);

        return rootView;
    }


    public void searchKeyWord() {
        Methods.showToast("搜索关键字");
    }

    /**
     * Stores filterContent in the field that matches filterType, overwriting any earlier value for
     * that type. A type outside 1 to 4 changes nothing beyond the toast.
     */
    public void searchFilter(int filterType, String filterContent) {
        Methods.showToast("搜索筛选条目 filterType = " + filterType + " filterContent = " + filterContent);

        if (filterType == FILTER_TYPE_DISTINCT) {
            mFilterDistinct = filterContent;
        } else if (filterType == FILTER_TYPE_AREA) {
            mFilterArea = filterContent;
        } else if (filterType == FILTER_TYPE_PRICE) {
            mFilterPrice = filterContent;
        } else if (filterType == FILTER_TYPE_ROOM_SEAT) {
            mFilterRoomOrSeat = filterContent;
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the bound view fields, leaving officeListview null, which the delayed refresh
        // task tests.
        ButterKnife.reset(this);
    }


    @Override
    public void onRefresh() {
        // Ends the refresh animation after 500 ms on the UI handler. If the view was destroyed
        // first, officeListview is null by then and there is nothing to end.
        AppInfo.getUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (officeListview == null) return;
                officeListview.onRefreshComplete();
            }
        }, 500);
    }

    @Override
    public void onMore() {

    }
}
