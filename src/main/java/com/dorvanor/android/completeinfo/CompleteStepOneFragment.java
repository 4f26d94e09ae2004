/*
 * Collects the first page of profile details (name, city, sex, industry and an optional phone)
 * into a CompleteInfoItem, then opens CompleteStepTwoFragment through TerminalActivity for a
 * result. The bottom next button and the title bar's right text run the same sequence: validate
 * the phone, copy the inputs into the item, then launch. When the next step returns RESULT_OK with
 * an "info" extra, that item replaces the local one, so later launches carry it forward. A
 * SPECIAL_RESULT_CODE return, like a back press, ends the host activity with RESULT_OK and
 * user_status 0.
 */
package com.dorvanor.android.completeinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.datamodel.CityModel;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.CityDataHelper;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.view.TTDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the title bar's view provider and as the host activity's back handler; both are
 * registered in onCreateView.
 */
public class CompleteStepOneFragment extends Fragment implements ITitleBar, BaseFragmentActivity.IOnBackPressedListener{

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.name)
    EditText name;
    @InjectView(R.id.name_layout)
    LinearLayout nameLayout;
    @InjectView(R.id.city)
    TextView city;
    @InjectView(R.id.city_layout)
    LinearLayout cityLayout;
    @InjectView(R.id.male)
    RadioButton male;
    @InjectView(R.id.female)
    RadioButton female;
    @InjectView(R.id.sex)
    RadioGroup sex;
    @InjectView(R.id.sex_layout)
    LinearLayout sexLayout;
    @InjectView(R.id.industry)
    TextView industry;
    @InjectView(R.id.industry_layout)
    LinearLayout industryLayout;
    @InjectView(R.id.mobile)
    EditText mobile;
    @InjectView(R.id.mobile_layout)
    LinearLayout mobileLayout;
    @InjectView(R.id.next_btn)
    Button nextBtn;

	/**
	 * Reloaded from CityDataHelper each time the city dialog opens; the click listener looks up
	 * entries by row position, so this list and the dialog's item array must stay in the same
	 * order.
	 */
	private List<CityModel> cityList = new ArrayList<CityModel>();
	/**
	 * Starts empty, so any field not written here keeps its default until a later step hands back
	 * a filled item.
	 */
	private CompleteInfoItem completeInfoItem = new CompleteInfoItem();
	
	/**
	 * Stays 0, and cityName stays null, until a city is picked; clickNext copies these values into
	 * the item either way.
	 */
	private int cityId;
	private String cityName;
	
	/**
	 * Result code that later steps pass back to end the whole flow; onActivityResult turns it into
	 * a normal finish.
	 */
	public static final int SPECIAL_RESULT_CODE = 10001;
	
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed it.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Request code for the step-two launch; onActivityResult reads the "info" extra only under
	 * this code.
	 */
	public static final int REQUEST_CODE_FIRST_STEP = 111;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the container's layout parameters are not applied to the
		// root view.
		View rootView = inflater.inflate(R.layout.fragment_complete_step_one, null);
		ButterKnife.inject(this, rootView);
		fragmentTb.setTitleBarListener(this);
		// Routes the back key through onBackPressed below, but only when the host is a
		// BaseFragmentActivity.
		if (getActivity() instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) getActivity()).setOnBackPressedListener(this);
		}
				
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// A RESULT_OK under another request code, or with null data, leaves the current item
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_FIRST_STEP) {
				if (data != null) {
					// Only the item is replaced; the input views keep what they already show.
					completeInfoItem = (CompleteInfoItem) data.getSerializableExtra("info");
				}
			}
		} else if (resultCode == SPECIAL_RESULT_CODE) {
			// Converts the end-of-flow code into RESULT_OK with user_status 0 for whatever started
			// this activity.
			Intent intent = new Intent();
			intent.putExtra("user_status", 0);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	@OnClick(R.id.city_layout)
	void clickCity() {
		showCityDialog();
	}
	
	private void showCityDialog() {
		// A null or empty list means no dialog opens, so tapping the city row does nothing.
		cityList = CityDataHelper.getInstance().getCities();
		if (cityList == null || cityList.size() == 0)
			return;
		
        // Names are copied in list order, so dialog row i maps to cityList.get(i).
        final String[] cityArray = new String[cityList.size()];
        for (int i = 0; i < cityList.size(); i++) {
        	cityArray[i] = cityList.get(i).name;
        }        
        // The dialog is built on a later pass of the handler's looper, after the click callback
        // has returned.
        mHandler.post(new Runnable() {
			@Override
			public void run() {				
				TTDialog dialog = new TTDialog.Builder(getActivity())
			        .setItems(cityArray, new AdapterView.OnItemClickListener() {
			            @Override
			            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			            	// The id is what gets saved in the item; the name fills the label and
			            	// cityName.
			            	cityId = cityList.get(i).id;
			            	cityName = cityList.get(i).name;
			            	city.setText(cityName);
			            }
			        })
			        .showBottomButton(false)
			        .create();
			    dialog.show();
			}
        });
	}
	
	@OnClick(R.id.industry_layout)
	void clickIndustry() {
		// Only the chosen text is kept; no index or id for the industry is stored.
		final String[] industryArray = getActivity().getResources().getStringArray(R.array.industry);        
		TTDialog dialog = new TTDialog.Builder(getActivity())
	        .setItems(industryArray, new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	            	industry.setText(industryArray[i]);
	            }
	        })
	        .showBottomButton(false)
	        .create();
	    dialog.show();		
    }
	
	@OnClick(R.id.next_btn)
	void clickNext() {
		// An empty phone skips validation, so the field is optional. A non-empty phone that fails
		// Methods.validatePhone shows a toast and returns before any item field is written.
		String phone = mobile.getText().toString().trim();
		if (!TextUtils.isEmpty(phone)) {
			if (!Methods.validatePhone(phone)) {
				Methods.showToast(getResources().getString(R.string.wrong_phone), true, true);
				return;
			}
		}
		
		completeInfoItem.realName = name.getText().toString();
		completeInfoItem.city = cityId;
		completeInfoItem.cityName = cityName;
		// True means female is checked; with neither button checked it is false, the same as male.
		completeInfoItem.sex = female.isChecked();
		completeInfoItem.industry = industry.getText().toString();
		completeInfoItem.phone = phone;		
		
		Bundle bundle = new Bundle();
		// Uses the same "info" key that the later steps read and hand back.
		bundle.putSerializable("info", completeInfoItem);
		
		TerminalActivity.showFragmentForResult(this, CompleteStepTwoFragment.class, bundle, REQUEST_CODE_FIRST_STEP);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the injected views when the view is destroyed.
		ButterKnife.reset(this);
	}

	@Override
	public void preTitleBar(ViewGroup titleBarLayout) {		
	}

	@Override
	public View getLeftView(Context context, ViewGroup titleBarLayout) {
		// The title bar's back arrow takes the same exit as the back key.
		ImageView backView = TitleBarUtils.getLeftBackView(getActivity());
		backView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		return backView;
	}

	@Override
	public View getMiddleView(Context context, ViewGroup titleBarLayout) {
		TextView titleView = TitleBarUtils.getTitleView(getActivity());
		titleView.setText("基础信息");
		return titleView;
	}

	@Override
	public View getRightView(Context context, ViewGroup titleBarLayout) {
		// The right text repeats clickNext step for step: an empty phone is allowed, an invalid
		// phone shows a toast, otherwise the views are copied into the item and step two is
		// launched.
		View rightView = TitleBarUtils.getRightTextView(getActivity(), "下一步");
		rightView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String phone = mobile.getText().toString().trim();
				if (!TextUtils.isEmpty(phone)) {
					if (!Methods.validatePhone(phone)) {
						Methods.showToast(getResources().getString(R.string.wrong_phone), true, true);
						return;
					}
				}
				
				completeInfoItem.realName = name.getText().toString();
				completeInfoItem.city = cityId;
				completeInfoItem.cityName = cityName;
				completeInfoItem.sex = female.isChecked();
				completeInfoItem.industry = industry.getText().toString();
				completeInfoItem.phone = phone;		
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", completeInfoItem);
				
				TerminalActivity.showFragmentForResult(CompleteStepOneFragment.this, CompleteStepTwoFragment.class, bundle, REQUEST_CODE_FIRST_STEP);				
			}
		});
		
		return rightView;
	}

	@Override
	public void postTitleBar(ViewGroup titleBarLayout) {
	}

	@Override
	public boolean onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("user_status", 0);
		// Ends the flow from the first page with user_status 0, whatever has been typed.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		return true;
	}
}
