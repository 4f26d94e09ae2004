/*
 * Hosts a pull-to-refresh list of office search results backed by OfficeSearchResultAdapter, under
 * a title bar whose back button closes the host activity. The adapter starts empty; rows appear
 * once setData or addData fills it.
 */
package com.dorvanor.android.office;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

public class OfficeSearchResultFragment extends Fragment implements ITitleBar {
    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.office_listview)
    TTPullToRefreshListView officeListview;
    private OfficeSearchResultAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_office_search_result, null);
        // Views must be injected before setTitleBarListener, because that call uses fragmentTb.
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);

        mAdapter = new OfficeSearchResultAdapter(getActivity());


        officeListview.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ButterKnife.reset clears the injected view fields once the view is gone, so they no
        // longer point at the old hierarchy.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        // Builds the view with the host activity as its context rather than the supplied c.
        View view = TitleBarUtils.getLeftBackView(getActivity());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView title = TitleBarUtils.getTitleView(getActivity());
        title.setText("搜索关键词");
        return title;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        // No right-side control is shown.
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
