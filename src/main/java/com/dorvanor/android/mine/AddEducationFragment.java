/*
 * A form for adding or editing one education entry: school, major, degree, start date and end
 * date. The entry is saved on the server through ServiceProvider. An EducationItem passed as the
 * "education" argument prefills the form, and its uuid decides whether confirm adds a new entry or
 * modifies an existing one. The date pickers write the chosen date into a calendar, a millisecond
 * field and a label. An end time of -1 stands for the "until now" checkbox. On a successful
 * response, the entry goes back to the calling activity under "education" with RESULT_OK.
 */
package com.dorvanor.android.mine;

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
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.mine.data.EducationItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyDatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddEducationFragment extends Fragment implements ITitleBar {

	@InjectView(R.id.fragment_tb)
	TitleBar fragmentTb;

	@InjectView(R.id.school_layout)
	LinearLayout schoolLayout;

	@InjectView(R.id.school)
	EditText schoolEdit;

	@InjectView(R.id.degree_layout)
	LinearLayout degreeLayout;

	@InjectView(R.id.degree)
	EditText degreeEdit;

	@InjectView(R.id.major_layout)
	LinearLayout majorLayout;

	@InjectView(R.id.major)
	EditText majorEdit;

	@InjectView(R.id.start_time_layout)
	LinearLayout startTimeLayout;

	@InjectView(R.id.start_time)
	TextView startTime;

	@InjectView(R.id.end_time_layout)
	LinearLayout endTimeLayout;

	@InjectView(R.id.end_time)
	TextView endTime;

	@InjectView(R.id.until_now)
	CheckBox untilNow;

	private MyDatePickerDialog datePicker;

	/**
	 * Both calendars start at the current time and keep the last date picked in this session, so
	 * reopening a picker shows that date.
	 */
	private Calendar mStartCalendar;

	private Calendar mEndCalendar;

	/**
	 * Millisecond timestamps sent to the server; 0 means never set, and endDateTime may also be
	 * -1.
	 */
	private long startDateTime;
	private long endDateTime;

	/**
	 * Ignores any repeat onDateSet call for the same dialog; it is reset before each dialog is
	 * shown.
	 */
	private boolean fired;

	/**
	 * With no arguments this empty item stays in place, its uuid is empty, and confirm adds a new
	 * entry.
	 */
	private EducationItem educationItem = new EducationItem();

	/**
	 * Formats dates as year/month/day with zero-padded month and day for the two labels.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (getArguments() != null) {
			educationItem = (EducationItem) getArguments().getSerializable(
					"education");
		}
		// The calendars are not set from the stored times, so a picker opens on the current date
		// until a date is picked here.
		mStartCalendar = new GregorianCalendar();
		mEndCalendar = new GregorianCalendar();

		View rootView = inflater.inflate(R.layout.fragment_add_education, null);
		ButterKnife.inject(this, rootView);

		fragmentTb.setTitleBarListener(this);

		initView();

		return rootView;
	}

	private void initView() {
		schoolEdit.setText(educationItem.college);
		majorEdit.setText(educationItem.major);
		degreeEdit.setText(educationItem.degree);
		// A start time of 0 counts as unset and leaves the label blank.
		if (educationItem.startTime != 0) {
			startTime.setText(dateFormat.format(educationItem.startTime));
			startDateTime = educationItem.startTime;
		}
		if (educationItem.endTime != 0) {
			// -1 means "until now": the checkbox is ticked and the end label is left blank.
			if (educationItem.endTime == -1) {
				untilNow.setChecked(true);
			} else {
				endTime.setText(dateFormat.format(educationItem.endTime));
			}
			// endDateTime keeps the stored value as it is, including -1.
			endDateTime = educationItem.endTime;
		}

	}

	@OnClick(R.id.start_time_layout)
	void clickStartTime() {
		datePicker = new MyDatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						if (fired) {
							return;
						}
						fired = true;

						// Calendar.set(year, month, day) leaves the time-of-day fields unchanged,
						// so the timestamp carries the clock time from when the calendar was
						// created.
						mStartCalendar.set(year, monthOfYear, dayOfMonth);
						startDateTime = mStartCalendar.getTime().getTime();
						startTime.setText(dateFormat.format(mStartCalendar
								.getTime()));
					}
				}, mStartCalendar.get(Calendar.YEAR),
				mStartCalendar.get(Calendar.MONTH),
				mStartCalendar.get(Calendar.DAY_OF_MONTH));

		// Reset after building the dialog and before showing it, so the first date-set callback
		// from this dialog is applied.
		fired = false;
		datePicker.show();
	}

	@OnClick(R.id.end_time_layout)
	void clickEndTime() {
		// Picking an end date does not untick untilNow; on confirm the ticked box still sends -1
		// in place of this date.
		datePicker = new MyDatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						if (fired) {
							return;
						}
						fired = true;

						mEndCalendar.set(year, monthOfYear, dayOfMonth);
						endDateTime = mEndCalendar.getTime().getTime();
						endTime.setText(dateFormat.format(mEndCalendar
								.getTime()));
					}
				}, mEndCalendar.get(Calendar.YEAR),
				mEndCalendar.get(Calendar.MONTH),
				mEndCalendar.get(Calendar.DAY_OF_MONTH));

		fired = false;
		datePicker.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void preTitleBar(ViewGroup viewGroup) {

	}

	@Override
	public View getLeftView(Context context, ViewGroup viewGroup) {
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
	public View getMiddleView(Context context, ViewGroup viewGroup) {
		TextView title = TitleBarUtils.getTitleView(getActivity());
		title.setText("教育经历");
		return title;
	}

	@Override
	public View getRightView(Context context, ViewGroup viewGroup) {
		View rightView = TitleBarUtils.getRightTextView(getActivity(), "确定");
		rightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String school = schoolEdit.getText().toString().trim();
				// The school is required; if it is empty, a toast is shown and no request is sent.
				if (TextUtils.isEmpty(school)) {
					Methods.showToast("请输入学校名称");
					return;
				}

				final String major = majorEdit.getText().toString().trim();
				final String degree = degreeEdit.getText().toString().trim();

				// An empty or null uuid means a new entry; otherwise the existing entry with that
				// uuid is modified.
				if (TextUtils.isEmpty(educationItem.uuid)) {
					ServiceProvider.addEducation(
							school,
							major,
							degree,
							startDateTime,
							untilNow.isChecked() ? -1 : endDateTime,
							new INetResponse() {

								@Override
								public void response(INetRequest req,
										JsonValue obj) {
									// Only JsonObject responses that ServiceError.noError accepts
									// lead to a toast and a result; this callback does nothing for
									// any other response.
									if (obj instanceof JsonObject) {
										JsonObject map = (JsonObject) obj;
										if (ServiceError.noError(map)) {
											Methods.showToast("添加成功");
											// The toast is shown first; if the activity is already
											// gone when the response arrives, the result step is
											// skipped.
											if (getActivity() == null) return;
											// A fresh item built from the submitted values; no
											// uuid is set on it here.
											EducationItem item = new EducationItem();
											item.college = school;
											item.major = major;
											item.degree = degree;
											item.startTime = startDateTime;
											// -1 when "until now" is checked, as sent to the server.
											item.endTime = untilNow.isChecked() ? -1 : endDateTime;
											Intent intent = new Intent();
											intent.putExtra("education", item);
											getActivity().setResult(
													Activity.RESULT_OK, intent);
											getActivity().finish();
										}
									}
								}
							});
				} else {
					ServiceProvider.modifyEducation(educationItem.uuid, school,
							major, degree, startDateTime, untilNow.isChecked() ? -1
									: endDateTime, new INetResponse() {

								@Override
								public void response(INetRequest req,
										JsonValue obj) {
									if (obj instanceof JsonObject) {
										JsonObject map = (JsonObject) obj;
										if (ServiceError.noError(map)) {
											Methods.showToast("修改成功");
											if (getActivity() == null) return;
											// In edit mode the passed-in item is updated in place,
											// so its uuid is kept in the returned extra.
											educationItem.college = school;
											educationItem.major = major;
											educationItem.degree = degree;
											educationItem.startTime = startDateTime;
											educationItem.endTime = untilNow.isChecked() ? -1 : endDateTime;
											Intent intent = new Intent();
											intent.putExtra("education",
													educationItem);
											getActivity().setResult(
													Activity.RESULT_OK, intent);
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

	@Override
	public void postTitleBar(ViewGroup viewGroup) {

	}
}
