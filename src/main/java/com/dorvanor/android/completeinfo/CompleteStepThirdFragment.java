/*
 * Collects work history (company, position, start date and either an end date or an until-now
 * flag) into the CompleteInfoItem received as the "info" argument, then opens
 * CompleteStepFourFragment for a result. The form is prefilled from the item, and dates picked in
 * MyDatePickerDialog are kept as epoch milliseconds. Both next buttons require a company name once
 * any other work detail is set. Going back writes the current inputs into the item and returns it
 * as RESULT_OK with "info". A SPECIAL_RESULT_CODE from the next step is passed up unchanged and
 * ends this activity.
 */
package com.dorvanor.android.completeinfo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.view.MyDatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CompleteStepThirdFragment extends Fragment implements ITitleBar, BaseFragmentActivity.IOnBackPressedListener {

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.company)
    EditText company;
    @InjectView(R.id.company_layout)
    LinearLayout companyLayout;
    @InjectView(R.id.position)
    EditText position;
    @InjectView(R.id.position_layout)
    LinearLayout positionLayout;
    @InjectView(R.id.start_time)
    TextView startTime;
    @InjectView(R.id.start_time_layout)
    LinearLayout startTimeLayout;
    @InjectView(R.id.end_time)
    TextView endTime;
    @InjectView(R.id.end_time_layout)
    LinearLayout endTimeLayout;
    @InjectView(R.id.until_now)
    CheckBox untilNow;
    @InjectView(R.id.next_btn)
    Button nextBtn;
    
    /**
     * Request code for the step-four launch; onActivityResult keeps the returned item only under
     * this code.
     */
    public final static int REQUEST_CODE_THIRD_STEP = 113;
    
    /**
     * Formats both date labels as a four-digit year, month and day separated by slashes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    
    /**
     * Rebuilt at the current time in onCreateView. Each pick overwrites only the date fields, so
     * the next dialog for that field opens on the last picked day and keeps the creation time of
     * day.
     */
    private Calendar mStartCalendar;
    private Calendar mEndCalendar;
    
    /**
     * Holds only the most recently opened dialog; the start and end pickers share this field and
     * the fired flag.
     */
    private MyDatePickerDialog datePicker;
    // Guards against the date callback being delivered more than once per dialog
    private boolean fired;
    /**
     * Zero means no date has been chosen here; the company check and the saved item both rely on
     * that.
     */
    private long startDateTime;
    private long endDateTime;
    
    /**
     * Must come from the "info" argument before initView runs, since initView and every handler
     * dereference it.
     */
    private CompleteInfoItem completeInfoItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without arguments the item stays null.
		if (getArguments() != null) {
			this.completeInfoItem = (CompleteInfoItem) getArguments().getSerializable("info");
		}
		
		mStartCalendar = new GregorianCalendar();
		mEndCalendar = new GregorianCalendar();
		
		View rootView = inflater.inflate(R.layout.fragment_complete_step_third, null);
		ButterKnife.inject(this, rootView);
		if (getActivity() instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) getActivity()).setOnBackPressedListener(this);
		}
		
		fragmentTb.setTitleBarListener(this);
		
		initView();
		
		return rootView;
	}
	
	private void initView() {
		// Text fields are filled directly; a date is shown only when it is non-zero, so 0 leaves
		// the label blank and the matching field at 0.
		company.setText(completeInfoItem.company);
		position.setText(completeInfoItem.position);
		if (completeInfoItem.workStartTime != 0) {
			startDateTime = completeInfoItem.workStartTime;
			// The stored millis go straight into the label; the calendar is not moved, so the
			// picker still opens on today.
			startTime.setText(dateFormat.format(completeInfoItem.workStartTime));
		}
		
		// An end time of -1 means the job is still ongoing
		if (completeInfoItem.workEndTime != 0) {
			if (completeInfoItem.workEndTime == -1) {
				// Only the box is checked and endDateTime stays 0, so the company check does not
				// count an ongoing job by itself.
				untilNow.setChecked(true);
			} else {
				endDateTime = completeInfoItem.workEndTime;
				endTime.setText(dateFormat.format(completeInfoItem.workEndTime));
			}
		}		
	}

	@OnClick(R.id.start_time_layout)
	void clickStartTime() {
		datePicker = new MyDatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        if (!fired) {
                            fired = true;
                            // monthOfYear is zero-based like Calendar.MONTH, so it is passed to
                            // set unchanged; picking the third month sends 2.
                            mStartCalendar.set(year, monthOfYear, dayOfMonth);
                            // Stored as milliseconds since the epoch, including the time of day
                            // left in the calendar.
                            startDateTime = mStartCalendar.getTime().getTime();
                            startTime.setText(dateFormat.format(mStartCalendar
                                    .getTime()));
                        }
                    }
                }, mStartCalendar.get(Calendar.YEAR), mStartCalendar.get(Calendar.MONTH),
                mStartCalendar.get(Calendar.DAY_OF_MONTH));
        // Cleared after the dialog is built and before it is shown, so the new dialog's first
        // callback is accepted even if an earlier dialog had set the flag.
        fired = false;
        datePicker.show();
	}
	
	@OnClick(R.id.end_time_layout)
	void clickEndTime() {		
		datePicker = new MyDatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
            
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        if (!fired) {
                            fired = true;
                            // Sets only the end date; a checked until-now box stays checked, and
                            // in that case the picked date is replaced by -1 on save.
                            mEndCalendar.set(year, monthOfYear, dayOfMonth);
                            endDateTime  = mEndCalendar.getTime().getTime();
                            endTime.setText(dateFormat.format(mEndCalendar
                                    .getTime()));
                        }
                    }
                }, mEndCalendar.get(Calendar.YEAR), mEndCalendar.get(Calendar.MONTH),
                mEndCalendar.get(Calendar.DAY_OF_MONTH));
        fired = false;
        datePicker.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_THIRD_STEP) {
				if (data != null) {
					// Keeps the item that step four hands back, so a later launch starts from its
					// values.
					completeInfoItem = (CompleteInfoItem) data.getSerializableExtra("info");
				}
			}
		} else if (resultCode == CompleteStepOneFragment.SPECIAL_RESULT_CODE) {
			// Forwards the end-of-flow code unchanged so each earlier step can pass it on; step
			// one turns it into RESULT_OK.
			getActivity().setResult(CompleteStepOneFragment.SPECIAL_RESULT_CODE, new Intent());
			getActivity().finish();
		}
	}
	
	@OnClick(R.id.next_btn)
	void clickNext() {		
		// Inputs are written into the item before the company check, so a blocked save still
		// leaves them in the item.
		completeInfoItem.company = company.getText().toString();
		completeInfoItem.position = position.getText().toString();
		completeInfoItem.workStartTime = startDateTime;
		completeInfoItem.workEndTime = untilNow.isChecked() ? -1 : endDateTime;
		// The same company check as the title bar's 下一步.
		if (!TextUtils.isEmpty(completeInfoItem.position.trim()) || startDateTime != 0 || endDateTime != 0) {
			// With position blank and no dates picked, the step proceeds with an empty company.
			// Picking only a start date with a blank company shows a toast and stops. The
			// until-now box alone does not trigger the check.
			if (TextUtils.isEmpty(completeInfoItem.company.trim())) {
				Methods.showToast("请填写公司名称");
				return;
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", completeInfoItem);
		// The item goes forward under "info", and its return is matched by
		// REQUEST_CODE_THIRD_STEP.
		TerminalActivity.showFragmentForResult(this, CompleteStepFourFragment.class, bundle, REQUEST_CODE_THIRD_STEP);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void preTitleBar(ViewGroup titleBarLayout) {		
	}

	@Override
	public View getLeftView(Context context, ViewGroup titleBarLayout) {
		// The back arrow goes through clickBack, like the back key, so typed values return to the
		// previous step.
		ImageView backView = TitleBarUtils.getLeftBackView(getActivity());
		backView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				clickBack();
			}
		});
		
		return backView;
	}

	@Override
	public View getMiddleView(Context context, ViewGroup titleBarLayout) {
		TextView titleView = TitleBarUtils.getTitleView(getActivity());
		titleView.setText("工作经历");
		return titleView;
	}

	@Override
	public View getRightView(Context context, ViewGroup titleBarLayout) {
		// Runs the same copy, check and launch sequence as clickNext, started from the title bar.
		View rightView = TitleBarUtils.getRightTextView(getActivity(), "下一步");
		rightView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				completeInfoItem.company = company.getText().toString();
				completeInfoItem.position = position.getText().toString();
				completeInfoItem.workStartTime = startDateTime;
				completeInfoItem.workEndTime = untilNow.isChecked() ? -1 : endDateTime;
				
				// A company name is required once any other work detail is filled in
				if (!TextUtils.isEmpty(completeInfoItem.position.trim()) || startDateTime != 0 || endDateTime != 0) {
					if (TextUtils.isEmpty(completeInfoItem.company.trim())) {
						Methods.showToast("请填写公司名称");
						return;
					}
				}
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", completeInfoItem);
				TerminalActivity.showFragmentForResult(CompleteStepThirdFragment.this, 
						CompleteStepFourFragment.class, bundle, REQUEST_CODE_THIRD_STEP);
			}
		});
		
		return rightView;
	}

	@Override
	public void postTitleBar(ViewGroup titleBarLayout) {
	}

	@Override
	public boolean onBackPressed() {
		// Always leaves through clickBack, so the back key never skips returning the item.
		clickBack();
		return true;
	}
	
	private void clickBack() {
		// Copies the inputs without the company check, so partial entries go back too; the item
		// then returns as RESULT_OK under "info" for the caller's onActivityResult.
		completeInfoItem.company = company.getText().toString();
		completeInfoItem.position = position.getText().toString();
		completeInfoItem.workStartTime = startDateTime;
		// A checked until-now box gives -1 whatever date was picked; otherwise the value is 0 when
		// no end date was chosen.
		completeInfoItem.workEndTime = untilNow.isChecked() ? -1 : endDateTime;
		
		Intent intent = new Intent();
		intent.putExtra("info", completeInfoItem);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
}
