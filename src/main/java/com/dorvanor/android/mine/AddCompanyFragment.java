/*
 * Lets the user edit a single company name and returns it to the calling activity. The field is
 * prefilled from the ARGS_COMPANY argument when arguments exist. As the ITitleBar listener, the
 * fragment supplies the title bar's views. The left back button finishes without a result. The
 * right confirm button puts the trimmed text under the same key and finishes with RESULT_OK.
 */
package com.dorvanor.android.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;

public class AddCompanyFragment extends Fragment implements ITitleBar {

	/**
	 * The same key is used for the incoming argument and for the outgoing result extra.
	 */
	public static final String ARGS_COMPANY = "company";

	private View rootView;

	@InjectView(R.id.company_edit)
	EditText companyEdit;

	@InjectView(R.id.fragment_tb)
	TitleBar fragmentTb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_add_company, null);
		ButterKnife.inject(this, rootView);

		// Registers this fragment as the title bar's ITitleBar listener, which supplies the left,
		// middle and right views.
		fragmentTb.setTitleBarListener(this);

		// Without arguments the field starts empty.
		if (getArguments() != null) {
			companyEdit.setText(getArguments().getString(ARGS_COMPANY));
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the views injected in onCreateView.
		ButterKnife.reset(this);
	}

	@Override
	public void preTitleBar(ViewGroup titleBarTopLayout) {

	}

	@Override
	public View getLeftView(Context c, ViewGroup titleBarTopLayout) {
		ImageView backView = TitleBarUtils.getLeftBackView(getActivity());
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without calling setResult, so the caller gets the activity's default
				// result, RESULT_CANCELED.
				getActivity().finish();
			}
		});
		return backView;
	}

	@Override
	public View getMiddleView(Context c, ViewGroup titleBarTopLayout) {
		TextView titleView = TitleBarUtils.getTitleView(getActivity());
		titleView.setText("公司名称");
		return titleView;
	}

	@Override
	public View getRightView(Context c, ViewGroup titleBarTopLayout) {
		View rightView = TitleBarUtils.getRightTextView(getActivity(), "确定");
		rightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is trimmed; an empty string is still returned with RESULT_OK.
				String company = companyEdit.getText().toString().trim();
				Intent intent = new Intent();
				intent.putExtra(ARGS_COMPANY, company);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();

			}
		});
		return rightView;
	}

	@Override
	public void postTitleBar(ViewGroup titleBarTopLayout) {

	}
}
