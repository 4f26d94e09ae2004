/*
 * Shows a menu of four tappable entries: both seat entries open PublishSeatFragment and both room
 * entries open PublishRoomFragment, each through TerminalActivity.showFragment with null
 * arguments. The fragment is also its own title bar listener. The bar it supplies has a back view
 * that finishes the hosting activity, a fixed title text and no right view.
 */
package com.dorvanor.android.office;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;

public class PublishOfficeFragment extends Fragment implements ITitleBar {
    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.seat1)
    TextView seat1;
    @InjectView(R.id.seat2)
    TextView seat2;
    @InjectView(R.id.room1)
    TextView room1;
    @InjectView(R.id.room2)
    TextView room2;
    @InjectView(R.id.extra_info)
    EditText extraInfo;
    @InjectView(R.id.more_info)
    EditText moreInfo;
    @InjectView(R.id.publish_room)
    Button publishRoom;
    @InjectView(R.id.publish_seat)
    Button publishSeat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root is not attached here; the fragment manager adds
        // the returned view to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_publish_office, null);
        // Injection must come before the listener call, because fragmentTb and the other injected
        // fields stay null until inject has run.
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);

        return rootView;
    }

    /**
     * Both seat entries lead to the same screen, and passing null arguments means no existing item
     * is handed over.
     */
    @OnClick(R.id.seat1)
    void clickSeat1() {
        TerminalActivity.showFragment(getActivity(), PublishSeatFragment.class, null);
    }

    @OnClick(R.id.seat2)
    void clickSeat2() {
        TerminalActivity.showFragment(getActivity(), PublishSeatFragment.class, null);
    }

    @OnClick(R.id.room1)
    void clickRoom1() {
        TerminalActivity.showFragment(getActivity(), PublishRoomFragment.class, null);
    }

    @OnClick(R.id.room2)
    void clickRoom2() {
        TerminalActivity.showFragment(getActivity(), PublishRoomFragment.class, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected view references once the view hierarchy is gone, so the fields do
        // not keep pointing at destroyed views.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        // The back view finishes the whole activity instead of popping this fragment, so leaving
        // this screen closes its host.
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
        title.setText("发布房源");
        return title;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
