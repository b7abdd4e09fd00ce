/*
 * Lets the user pick a start date and an end date from two DatePickers in a dialog anchored to the
 * bottom of the screen, with reset, cancel and confirm buttons. Call setStartTime and setEndTime
 * before show to preset the pickers; 0 means today. Confirm and reset only forward to the
 * DialogCallback's onPositive and onNeutral, which then read getStartTime and getEndTime. Cancel
 * is the only button that dismisses. The date and time change listeners are empty, so the chosen
 * dates are read from the pickers on demand rather than tracked.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;

import com.telvira.android.R;

import java.util.Calendar;

public class DateRangePickerDialog extends BaseDialog implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener
{
    private TextView titleView, confirmButton, cancelButton, resetButton;
    private DatePicker startPicker, endPicker;
    private DialogCallback callback;
    /**
     * Epoch milliseconds used only to preset the pickers in initViews. They are not updated when
     * the user changes a picker.
     */
    private long startTime, endTime;

    public DateRangePickerDialog(Context context)
    {
        super(context);
        setCanceledOnTouchOutside(false);
        setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_range_picker);
        try
        {
            initViews();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }


    /**
     * 初始化视图
     */
    private void initViews()
    {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.date_range);

        // One Calendar serves both pickers: it is loaded with the start time first, then
        // overwritten with the end time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime == 0 ? System.currentTimeMillis() : startTime);
        startPicker = findViewById(R.id.date_picker_start);
        startPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        // Neither picker can go past the moment the dialog was built. The end picker copies this
        // same limit instead of reading the clock again.
        startPicker.setMaxDate(System.currentTimeMillis());

        calendar.setTimeInMillis(endTime == 0 ? System.currentTimeMillis() : endTime);
        endPicker = findViewById(R.id.date_picker_end);
        endPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        endPicker.setMaxDate(startPicker.getMaxDate());

        resetButton = findViewById(R.id.button_neutral);
        resetButton.setText(getStringById(R.string.reset));
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Exceptions thrown while forwarding to the callback are logged instead of
                    // escaping the click handler.
                    callback.onNeutral(DateRangePickerDialog.this);
                }
                catch (Exception e)
                {
                    AppLog.logException(e);
                }
            }
        });

        cancelButton = findViewById(R.id.button_negative);
        cancelButton.setText(getStringById(R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel closes the dialog without notifying the callback.
                dismiss();
            }
        });

        confirmButton = findViewById(R.id.button_positive);
        confirmButton.setText(R.string.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    callback.onPositive(DateRangePickerDialog.this);
                }
                catch (Exception e)
                {
                    AppLog.logException(e);
                }
            }
        });
    }

    /**
     * Left empty: the selections are read directly from the pickers when getStartTime or
     * getEndTime is called.
     */
    @Override
    public void onDateChanged(DatePicker datePicker, int i, int i1, int i2)
    {

    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int i, int i1)
    {

    }

    public long getEndTime()
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set with year, month and day keeps the hour, minute, second and millisecond
        // from getInstance. The result is therefore the chosen date at the current time of day,
        // and two calls a second apart return values a second apart.
        calendar.set(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    public long getStartTime()
    {
        Calendar calendar = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar's, so they are passed through without
        // adjustment.
        calendar.set(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    public void setCallback(DialogCallback callback)
    {
        this.callback = callback;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
}
