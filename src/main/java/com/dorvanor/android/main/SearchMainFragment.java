/*
 * Runs the search screen's input bar and shows the soft keyboard on the search field. The
 * right-hand button acts as a cancel button while the field is blank and as a search button once
 * text is typed. The view is inflated once and kept, and with a blank field the button closes the
 * activity.
 */
package com.dorvanor.android.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.view.SearchEditText;

public class SearchMainFragment extends Fragment{

	@InjectView(R.id.right_view)
	protected TextView mOkButton;
	@InjectView(R.id.left_view)
	protected SearchEditText mSearch;

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The cached rootView is reused when the fragment's view is recreated. It is detached from
		// its old parent below, because a view can have only one parent when it is returned again.
		if(rootView==null)
			rootView = inflater.inflate(R.layout.fragment_search, null);
		ButterKnife.inject(this, rootView);
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if(parent!=null){
			parent.removeView(rootView);
		}
		mSearch.requestFocus();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initSearchEvent();
		return rootView;
	}

	@OnClick(R.id.right_view)
	protected void clickRightView() {
		// Blank or spaces-only input closes the activity; any other text just shows a toast.
		if(TextUtils.isEmpty(mSearch.getText().toString().trim())){
			getActivity().finish();
		}else{
			Methods.showToast("搜索。。。");
		}
	}

	private void initSearchEvent() {
		mSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mSearch.getText().toString().trim().equals("")) {
					mSearch.removeIcon();
					mOkButton.setText(getResources().getString(R.string.cancel));
				} else {
					mSearch.showIcon();
					mOkButton.setText("搜索");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (mSearch.getText().toString().trim().equals("")) {
					mSearch.removeIcon();
					mOkButton.setText(getResources().getString(R.string.cancel));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mSearch.getText().toString().equals("")) {
					mSearch.removeIcon();
					mOkButton.setText(getResources().getString(R.string.cancel));
				}
				// Only the last character is checked, so a newline typed or pasted at the end is
				// removed, which keeps the field to one line.
				if (s.length() > 0) {
					int pos = s.length() - 1;
					char c = s.charAt(pos);
					// Input EditText can not enter "\n"
					if (c == '\n') {
						s.delete(pos, pos + 1);
					}

				}
			}
		});
	}

}
