/*
 * Education step of the profile-completion flow. It loads the school fields from the
 * CompleteInfoItem in the "info" argument, lets the user edit them and pick start and end dates,
 * then either submits them or returns them to the caller. The next button and the title bar's
 * right view run the same validation and the same two server calls. A successful update finishes
 * the activity with CompleteStepOneFragment.SPECIAL_RESULT_CODE. Back, from the title bar or the
 * hardware key, instead copies the fields into the item and finishes with RESULT_OK carrying it.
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
import com.dorvanor.android.view.MyDatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CompleteStepFourFragment extends Fragment implements ITitleBar ,BaseFragmentActivity.IOnBackPressedListener {

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.school)
    EditText school;
    @InjectView(R.id.major)
    EditText major;
    @InjectView(R.id.degree)
    EditText degree;
    @InjectView(R.id.start_time)
    TextView startTime;
    @InjectView(R.id.end_time)
    TextView endTime;
    @InjectView(R.id.next_btn)
    Button nextBtn;
    @InjectView(R.id.school_layout)
    LinearLayout schoolLayout;
    @InjectView(R.id.major_layout)
    LinearLayout majorLayout;
    @InjectView(R.id.degree_layout)
    LinearLayout degreeLayout;
    @InjectView(R.id.start_time_layout)
    LinearLayout startTimeLayout;
    @InjectView(R.id.end_time_layout)
    LinearLayout endTimeLayout;
    @InjectView(R.id.until_now)
    CheckBox untilNow;

    /**
     * Formats every displayed date. SimpleDateFormat.format accepts both the stored long
     * milliseconds and a Date.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    private CompleteInfoItem completeInfoItem;

    private MyDatePickerDialog datePicker;
    /**
     * Both calendars start at the current date and keep the last picked date, so each picker
     * reopens on it. initView does not copy stored times into them, so with a stored date the
     * picker still opens on today.
     */
    private Calendar mStartCalendar;
    private Calendar mEndCalendar;
    /**
     * Reset before each dialog is shown, so only the first onDateSet callback of that showing
     * updates the field.
     */
    private boolean fired;
    /**
     * These hold the chosen dates in milliseconds. 0 means none was loaded or picked, and the
     * submit check treats 0 as empty.
     */
    private long startDateTime;
    private long endDateTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // initView dereferences completeInfoItem, so the fragment needs an "info" argument.
            completeInfoItem = (CompleteInfoItem) bundle.getSerializable("info");
        }
        mStartCalendar = new GregorianCalendar();
        mEndCalendar = new GregorianCalendar();
        View view = inflater.inflate(R.layout.fragment_complete_step_four, null);
        ButterKnife.inject(this, view);
        // Registering here makes onBackPressed below receive the hardware back key.
        if (getActivity() instanceof BaseFragmentActivity)
            ((BaseFragmentActivity) getActivity()).setOnBackPressedListener(this);
        fragmentTb.setTitleBarListener(this);
        initView();

        return view;
    }

    private void initView() {
        school.setText(completeInfoItem.school);
        major.setText(completeInfoItem.major);
        degree.setText(completeInfoItem.degree);
        // A stored 0 leaves the label empty. For the end time, -1 checks the until-now box instead
        // of showing a date, and endDateTime stays 0.
        if (completeInfoItem.schoolStartTime != 0) {
            startDateTime = completeInfoItem.schoolStartTime;
            startTime.setText(dateFormat.format(completeInfoItem.schoolStartTime));
        }
        if (completeInfoItem.schoolEndTime != 0) {
            if (completeInfoItem.schoolEndTime == -1) {
                untilNow.setChecked(true);
            } else {
                endDateTime = completeInfoItem.schoolEndTime;
                endTime.setText(dateFormat.format(completeInfoItem.schoolEndTime));
            }
        }
    }

    @OnClick(R.id.start_time_layout)
    void clickStartTime() {
        datePicker = new MyDatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (!fired) {
                            fired = true;

                            // set keeps the calendar's current time of day, so startDateTime is
                            // the picked day at that clock time, not at midnight.
                            mStartCalendar.set(year, monthOfYear, dayOfMonth);
                            // A picked date replaces startDateTime; an untouched field keeps the
                            // stored date that initView loaded.
                            startDateTime = mStartCalendar.getTime().getTime();
                            startTime.setText(dateFormat.format(mStartCalendar.getTime()));

                        }
                    }
                },
                mStartCalendar.get(Calendar.YEAR), // 传入年份
                mStartCalendar.get(Calendar.MONTH), // 传入月份
                mStartCalendar.get(Calendar.DAY_OF_MONTH) // 传入天数
        );
        // Cleared after the dialog is built and before show, so the new dialog's first callback is
        // accepted.
        fired = false;
        datePicker.show();
    }

    @OnClick(R.id.end_time_layout)
    void clickEndTime() {
        datePicker = new MyDatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (!fired) {
                            fired = true;

                            mEndCalendar.set(year, monthOfYear, dayOfMonth);
                            // Same behaviour as the start picker: only the first callback counts,
                            // and the time of day is kept from mEndCalendar.
                            endDateTime = mEndCalendar.getTime().getTime();
                            endTime.setText(dateFormat.format(mEndCalendar.getTime()));

                        }
                    }
                },
                mEndCalendar.get(Calendar.YEAR), // 传入年份
                mEndCalendar.get(Calendar.MONTH), // 传入月份
                mEndCalendar.get(Calendar.DAY_OF_MONTH) // 传入天数
        );
        fired = false;
        datePicker.show();
    }

    @OnClick(R.id.next_btn)
    void clickNext() {
        completeInfoItem.school = school.getText().toString();
        completeInfoItem.major = major.getText().toString();
        completeInfoItem.degree = degree.getText().toString();
        completeInfoItem.schoolStartTime = startDateTime;
        // A checked until-now box stores -1 and overrides any picked end date, but endDateTime
        // itself keeps the picked value.
        completeInfoItem.schoolEndTime = untilNow.isChecked() ? -1l : endDateTime;
        // The same school check as the title bar's 提交.
        if (!(TextUtils.isEmpty(completeInfoItem.major.trim()) && TextUtils.isEmpty(completeInfoItem.degree.trim()) &&
                startDateTime==0 && endDateTime==0 || !TextUtils.isEmpty(completeInfoItem.school.trim()))) {
            Methods.showToast("请填写学校名称");
            return;
        }

        // The update and the community join are sent back to back without waiting. Only the
        // update's reply, and only when the server reports no error, closes the page.
        ServiceProvider.updateUserInfo(completeInfoItem, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        Methods.showToast("信息保存成功");
                        // If the fragment was detached while the request ran, the toast still
                        // shows but nothing is finished.
                        if (getActivity() == null) return;
                        //网络请求完成后，最后关闭当前页面
                        getActivity().setResult(CompleteStepOneFragment.SPECIAL_RESULT_CODE, new Intent());
                        getActivity().finish();
                    }
                }
            }
        });
        // The join request is sent only when the item carries a community id (0 means none), and
        // its reply is ignored.
        if (completeInfoItem.communityId != 0) {
            ServiceProvider.joinCommunity(completeInfoItem.communityId, new INetResponse() {
                @Override
                public void response(INetRequest req, JsonValue obj) {

                }
            });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the injected views. The methods that read them must not run after this.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBarContainer) {

    }

    @Override
    public View getLeftView(Context context, ViewGroup titleBarContainer) {
            // The back arrow shares clickBack with the hardware back key.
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
    public View getMiddleView(Context context, ViewGroup titleBarContainer) {
            TextView titleView = TitleBarUtils.getTitleView(getActivity());
            titleView.setText("教育经历");
            return titleView;
    }

    @Override
    public View getRightView(Context context, ViewGroup titleBarContainer) {

            // The 提交 view repeats clickNext's copy, check and requests, so a change to one must be
            // made in the other as well.
            View rightView = TitleBarUtils.getRightTextView(getActivity(), "提交");
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeInfoItem.school = school.getText().toString();
                    completeInfoItem.major = major.getText().toString();
                    completeInfoItem.degree = degree.getText().toString();
                    completeInfoItem.schoolStartTime = startDateTime;
                    completeInfoItem.schoolEndTime = untilNow.isChecked() ? -1l : endDateTime;

                    if (TextUtils.isEmpty(completeInfoItem.major.trim()) && TextUtils.isEmpty(completeInfoItem.degree.trim()) &&
                            startDateTime==0 && endDateTime==0 || !TextUtils.isEmpty(completeInfoItem.school.trim())){
                        ServiceProvider.updateUserInfo(completeInfoItem, new INetResponse() {
                            @Override
                            public void response(INetRequest req, JsonValue obj) {
                                if (obj instanceof JsonObject) {
                                    JsonObject map = (JsonObject) obj;
                                    if (ServiceError.noError(map)) {
                                        Methods.showToast("信息保存成功");
                                        if (getActivity() == null) return;
                                        //网络请求完成后，最后关闭当前页面
                                        getActivity().setResult(CompleteStepOneFragment.SPECIAL_RESULT_CODE, new Intent());
                                        getActivity().finish();
                                    }
                                }
                            }
                        });
                        if (completeInfoItem.communityId != 0) {
                            ServiceProvider.joinCommunity(completeInfoItem.communityId, new INetResponse() {
                                @Override
                                public void response(INetRequest req, JsonValue obj) {

                                }
                            });
                        }

                    }else {
                        Methods.showToast("请填写学校名称");
                    }
                }
            });
            return rightView;

    }

    @Override
    public void postTitleBar(ViewGroup titleBarContainer) {

    }

    @Override
    public boolean onBackPressed() {
        clickBack();
        // Returns true to report the press as handled, since clickBack has already finished the
        // activity.
        return true;
    }

    /**
     * Copies the current, unvalidated field values into the item and returns it with RESULT_OK
     * under "info", so the caller receives the edits. Nothing is sent to the server.
     */
    private void clickBack(){
        completeInfoItem.school = school.getText().toString();
        completeInfoItem.major = major.getText().toString();
        completeInfoItem.degree = degree.getText().toString();
        completeInfoItem.schoolStartTime = startDateTime;
        completeInfoItem.schoolEndTime = untilNow.isChecked() ? -1l : endDateTime;
        Intent intent = new Intent();
        intent.putExtra("info", completeInfoItem);
        // getActivity must be non-null here. onBackPressed is only reachable while this fragment
        // is registered with its activity.
        getActivity().setResult(Activity.RESULT_OK,intent);
        getActivity().finish();
    }
}
