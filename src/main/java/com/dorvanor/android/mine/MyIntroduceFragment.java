/*
 * Lets the user edit a personal introduction and save it to the server. The initial text comes
 * from the "introduce" fragment argument and is placed in an EditText. The title bar's right
 * button trims the input, rejects empty text and sends it through ServiceProvider.saveIntroduce.
 * On an error-free JsonObject reply, the activity finishes with RESULT_OK and the saved text under
 * the "introduce" extra. The left back button finishes the activity without setting a result.
 */
package com.dorvanor.android.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;

public class MyIntroduceFragment extends Fragment implements ITitleBar, BaseFragmentActivity.IOnBackPressedListener
{

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;

    /**
     * Initial introduction text from the arguments; stays null when the fragment is created
     * without arguments.
     */
    private String content;

    @InjectView(R.id.introduce_edit)
    EditText introduceEdit;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            content = getArguments().getString("introduce");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_my_introduce, null);
        // Binds fragmentTb and introduceEdit from the inflated layout, so it must run before
        // either field is used below.
        ButterKnife.inject(this, rootView);

        // Registers this fragment as the ITitleBar source for the pre/post hooks and the left,
        // middle and right views built below.
        fragmentTb.setTitleBarListener(this);

        introduceEdit.setText(content);

        return rootView;
    }

    @Override public void preTitleBar(ViewGroup titleBar)
    {

    }

    @Override public View getLeftView(Context c, ViewGroup parentView)
    {
        View view = TitleBarUtils.getLeftBackView(getActivity());
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                getActivity().finish();
            }
        });
        return view;
    }

    @Override public View getMiddleView(Context c, ViewGroup parentView)
    {
        TextView title = TitleBarUtils.getTitleView(getActivity());
        title.setText("个人简介");
        return title;
    }

    @Override public View getRightView(Context c, ViewGroup parentView)
    {
        TextView rightView = TitleBarUtils.getRightTextView(getActivity(), "确定");
        rightView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Shadows the content field with the freshly edited text. Trimming makes
                // whitespace-only input count as empty, so "   " becomes "" and only shows the
                // toast.
                final String content = introduceEdit.getText().toString().trim();
                if (TextUtils.isEmpty(content))
                {
                    Methods.showToast("请输入简介内容");
                }
                else
                {
                    // Only a JsonObject reply that passes ServiceError.noError has a visible
                    // effect; any other reply leaves the screen open with no message.
                    ServiceProvider.saveIntroduce(content, new INetResponse()
                    {
                        @Override public void response(INetRequest req, JsonValue obj)
                        {
                            if (obj instanceof JsonObject)
                            {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map))
                                {
                                    Methods.showToast("保存成功");
                                    Intent intent = new Intent();
                                    // The trimmed value that was sent is the one returned to the
                                    // caller, not the original argument.
                                    intent.putExtra("introduce", content);
                                    // The reply can arrive after the fragment has been detached;
                                    // getActivity() is then null and the result is dropped.
                                    if (getActivity() == null) return;
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            }
                        }
                    });
                }
            }
        });
        return rightView;
    }

    @Override public void postTitleBar(ViewGroup titleBar)
    {

    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the injected view fields so they are not held after the view is destroyed.
        ButterKnife.reset(this);
    }

    @Override public boolean onBackPressed()
    {
        return false;
    }
}
