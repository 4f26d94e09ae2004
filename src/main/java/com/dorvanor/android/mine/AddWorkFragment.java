/*
 * Creates or edits one work-history entry (company, position, start and end date) and returns it
 * to the caller. An existing entry arrives as a serialized WorkItem under "work_item"; an empty
 * uuid leads to ServiceProvider.addJob, any other uuid to modifyJob. Dates come from picker
 * dialogs opened from the start and end layouts and are kept as epoch milliseconds, and a checked
 * "until now" box sends -1 as the end. On a JSON object reply that ServiceError.noError accepts,
 * the item goes back under "work_item" with RESULT_OK. onActivityResult fills the company or
 * position field when another screen returns one.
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
import com.dorvanor.android.mine.data.WorkItem;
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
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 添加工作经历页面
 */
public class AddWorkFragment extends Fragment implements ITitleBar {

    /**
     * Matched in onActivityResult: a result for 100 is read as "company", one for 101 as
     * "position".
     */
    public static final int REQUEST_CODE_COMPANY = 100;
    public static final int REQUEST_CODE_POSITION = 101;

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.company_name)
    EditText companyName;
    @InjectView(R.id.company_layout)
    LinearLayout companyLayout;
    @InjectView(R.id.company_position)
    EditText companyPosition;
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

    /**
     * Used for picked dates and for stored millis alike, e.g. a start of 1 March 2015 is shown as
     * 2015/03/01.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Each calendar holds the last picked date so its dialog reopens on it; both are created in
     * onCreate, before any click can use them.
     */
    private Calendar mStartCalendar;
    private Calendar mEndCalendar;
    private MyDatePickerDialog datePicker;
    private Date startDate;
    private Date endDate;
    /**
     * Millis sent to the server: 0 means no date was chosen, and endDateTime of -1 marks a job
     * that is still ongoing.
     */
    private long startDateTime;
    private long endDateTime;
    /**
     * Set by the first onDateSet after a dialog is shown and cleared before each show, so each
     * dialog applies at most one date.
     */
    private boolean fired;
    private String company;
    private String position;
    /**
     * Its uuid starts empty, so without arguments the confirm button adds a new job.
     */
    private WorkItem workItem = new WorkItem();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStartCalendar = new GregorianCalendar();
        mEndCalendar = new GregorianCalendar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_work, null);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);

        if (getArguments() != null) {
            // Replaces the default item with the one being edited; initView then copies it into
            // the fields.
            workItem = (WorkItem) getArguments().getSerializable("work_item");
            initView();
        }

        return rootView;
    }

    private void initView() {
        companyName.setText(workItem.company);
        companyPosition.setText(workItem.position);
        // A start time of 0 is treated as unset: the text stays blank and startDateTime stays 0.
        if (workItem.startTime != 0) {
            // SimpleDateFormat.format accepts a Number and reads it as milliseconds, so the long
            // can be formatted directly.
            startTime.setText(dateFormat.format(workItem.startTime));
            startDateTime = workItem.startTime;
        }
        if (workItem.endTime != 0) {
            // For -1 the box is checked and no end date is shown; in both cases endDateTime takes
            // the stored value.
            if (workItem.endTime == -1) {
                untilNow.setChecked(true);
            } else {
                endTime.setText(dateFormat.format(workItem.endTime));
            }
            endDateTime = workItem.endTime;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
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
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("工作经历");

        return titleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        View rightView = TitleBarUtils.getRightTextView(getActivity(), "确定");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the edit text, not the company field set in onActivityResult, so text
                // typed after a pick is what gets saved.
                final String company = companyName.getText().toString().trim();
                if (TextUtils.isEmpty(company)) {
                    Methods.showToast("请输入公司名称");
                    return;
                }
                // Only the company is required; an empty position is sent as is.
                final String position = companyPosition.getText().toString().trim();

                // An empty uuid means a new entry; otherwise the entry from the arguments is
                // modified under its uuid.
                if (TextUtils.isEmpty(workItem.uuid)) {
                    // The end sent to the server is -1 whenever "until now" is checked, whatever
                    // end date was picked.
                    ServiceProvider.addJob(company, position, startDateTime, untilNow.isChecked() ? -1 : endDateTime, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            if (obj instanceof JsonObject) {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map)) {
                                    Methods.showToast("添加成功");

                                    // A new local item is built and returned; it carries no uuid,
                                    // because nothing is read back from the response.
                                    WorkItem workItem = new WorkItem();
                                    workItem.company = company;
                                    workItem.position = position;
                                    workItem.startTime = startDateTime;
                                    workItem.endTime = untilNow.isChecked() ? -1 : endDateTime;

                                    Intent intent = new Intent();
                                    intent.putExtra("work_item", workItem);
                                    // If the fragment was detached before the reply, the result is
                                    // not returned.
                                    if (getActivity() == null) return;
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            }
                        }
                    });
                } else {
                    ServiceProvider.modifyJob(workItem.uuid, company, position, startDateTime, untilNow.isChecked() ? -1 : endDateTime, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            if (obj instanceof JsonObject) {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map)) {
                                    Methods.showToast("修改成功");

                                    // Updates the argument item in place, so the returned item
                                    // keeps its uuid.
                                    workItem.company = company;
                                    workItem.position = position;
                                    workItem.startTime = startDateTime;
                                    workItem.endTime = untilNow.isChecked() ? -1 : endDateTime;

                                    Intent intent = new Intent();
                                    intent.putExtra("work_item", workItem);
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

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_COMPANY) {
                // Both branches also copy the value into the edit text, which is what the confirm
                // button reads.
                company = data.getStringExtra("company");
                companyName.setText(company);
            } else if (requestCode == REQUEST_CODE_POSITION) {
                position = data.getStringExtra("position");
                companyPosition.setText(position);
            }
        }
    }

    @OnClick(R.id.start_time_layout)
    void clickStartTime() {
        // The dialog opens on the date currently held in mStartCalendar, which is today until a
        // date is picked.
        datePicker = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (!fired) {
                    fired = true;
                    // DatePicker months start at 0, as Calendar's do. Calendar.set(year, month,
                    // day) leaves the time of day from when the calendar was created, so the
                    // stored millis include that time.
                    mStartCalendar.set(year, monthOfYear, dayOfMonth);
                    startDate = mStartCalendar.getTime();
                    startDateTime = mStartCalendar.getTime().getTime();
                    startTime.setText(dateFormat.format(mStartCalendar.getTime()));
                }
            }
        }, mStartCalendar.get(Calendar.YEAR), mStartCalendar.get(Calendar.MONTH), mStartCalendar.get(Calendar.DAY_OF_MONTH));
        // Reset after the dialog is built and before it is shown, so its first onDateSet is
        // accepted.
        fired = false;
        datePicker.show();
    }

    @OnClick(R.id.end_time_layout)
    void clickEndTime() {
        // Works like clickStartTime but fills mEndCalendar, endDateTime and the end label; the
        // "until now" box still overrides this date when saving.
        datePicker = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (!fired) {
                    fired = true;
                    mEndCalendar.set(year, monthOfYear, dayOfMonth);
                    endDate = mEndCalendar.getTime();
                    endDateTime = mEndCalendar.getTime().getTime();
                    endTime.setText(dateFormat.format(mEndCalendar.getTime()));
                }
            }
        }, mEndCalendar.get(Calendar.YEAR), mEndCalendar.get(Calendar.MONTH), mEndCalendar.get(Calendar.DAY_OF_MONTH));
        // Re-arms the guard so the first date set on this end-date dialog is applied.
        fired = false;
        datePicker.show();
    }
}
