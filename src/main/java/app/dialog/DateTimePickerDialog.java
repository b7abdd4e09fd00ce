/*
 * Shows a dialog anchored at the bottom of the screen with a date picker and a time picker in one
 * frame, one of them visible at a time, and reports the combined choice to a DialogCallback. The
 * header button flips between the two pickers. The neutral button moves the visible picker to the
 * current moment. The positive button hands the dialog to callback.onPositive, where
 * getSelectedTimeMillis merges both pickers into one epoch value. The pickers are filled from
 * timeMillis on the first window focus of each showing, and onStop clears pickersFilled so the
 * next showing fills them again.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.animation.AnimationUtils;
import app.animation.FlipAnimator;
import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;
import app.util2.EmptyUtils;

import com.telvira.android.R;

import java.util.Calendar;

/**
 * Implementing OnDateChangedListener lets the dialog pass itself to datePicker.init, so date edits
 * arrive in onDateChanged and are forwarded to the optional outside listener.
 */
public class DateTimePickerDialog extends BaseDialog implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    private TextView titleView;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView neutralButton;
    private ImageView primaryButton;
    /**
     * Read only in setupViews, so it must be set before the dialog is first created to have any
     * effect.
     */
    private boolean primaryHidden;
    private String negativeText;
    private String positiveText;
    /**
     * A value of 0 means "use the current time" when the pickers are filled.
     */
    private long timeMillis;
    private DialogCallback callback;
    private DatePicker.OnDateChangedListener dateChangedListener;
    /**
     * Keeps the pickers from being filled again on later focus gains within the same showing.
     */
    private boolean pickersFilled;

    public DateTimePickerDialog(Context context) {
        super(context, R.style.DialogTranslucent);
        setCanceledOnTouchOutside(false);
        setGravity(Gravity.BOTTOM);
    }

    private void setupViews() {
        titleView = findViewById(R.id.tv_title);
        // The inherited title falls back to the set_date string when it is null or empty.
        titleView.setText(TextUtils.isEmpty(title) ? getStringById(R.string.set_date) : title);
        primaryButton = findViewById(R.id.iv_primary_button);
        primaryButton.setImageResource(R.drawable.ic_time);
        // When the button is hidden, nothing in this class switches pickers, so the user stays on
        // the date picker.
        primaryButton.setVisibility(primaryHidden ? View.GONE : View.VISIBLE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle between the date and the time picker with a flip animation
                if (datePicker.getVisibility() == View.VISIBLE) {
                    // The icon changes to a calendar because the next tap leads back to the date
                    // picker; it is tinted with the theme's accent colour.
                    Drawable drawable = DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_calendar, ThemeUtils.getThemeValue(context, R.attr.colorAccent));
                    primaryButton.setImageDrawable(drawable);
                    neutralButton.setText(R.string.now);
                    titleView.setText(R.string.set_time);
                    AnimationUtils.fadeInDrawables(drawable);
                    // The visible date picker is passed first and the time picker second; the
                    // return flip uses the negated angles so it turns the other way.
                    FlipAnimator.getInstance().flip(findViewById(R.id.frame_layout), datePicker, timePicker, new float[]{0f, 90f, 270f, 360f});
                } else {
                    Drawable drawable = DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_time, ThemeUtils.getThemeValue(context, R.attr.colorAccent));
                    primaryButton.setImageDrawable(drawable);
                    neutralButton.setText(R.string.today);
                    titleView.setText(R.string.set_date);
                    AnimationUtils.fadeInDrawables(drawable);
                    FlipAnimator.getInstance().flip(findViewById(R.id.frame_layout), timePicker, datePicker, new float[]{0f, -90f, -270f, -360f});
                }
                // Listeners are notified after every flip; any exception from the callback,
                // including one from an unset callback, is logged so the click does not crash the
                // dialog.
                try {
                    callback.onChanged(DateTimePickerDialog.this);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
        datePicker = findViewById(R.id.date_picker);
        datePicker = findViewById(R.id.date_picker);
        timePicker = findViewById(R.id.time_picker);
        neutralButton = findViewById(R.id.button_neutral);
        neutralButton.setText(R.string.today);
        neutralButton.setVisibility(View.VISIBLE);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Only the picker currently shown is reset. If neither is visible, no picker
                // changes, but onChanged still fires.
                if (datePicker.getVisibility() == View.VISIBLE) {
                    // Calendar.MONTH is zero-based, the same as DatePicker's month argument, so no
                    // offset is needed.
                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                } else if (timePicker.getVisibility() == View.VISIBLE) {
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                }
                try {
                    callback.onChanged(DateTimePickerDialog.this);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });

        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setText(TextUtils.isEmpty(negativeText) ? getStringById(R.string.cancel) : negativeText);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses without notifying the callback, so the caller sees no result.
                dismiss();
            }
        });
        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(TextUtils.isEmpty(positiveText) ? getStringById(R.string.done) : positiveText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Does not dismiss by itself; closing the dialog is left to the callback's
                    // onPositive.
                    callback.onPositive(DateTimePickerDialog.this);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
    }

    /**
     * Builds the moment in the default time zone from both pickers. The five-argument Calendar.set
     * leaves SECOND and MILLISECOND at the clock's current values, so picking 14:05 when the clock
     * reads :37 seconds yields 14:05:37 plus the current milliseconds. It needs the views from
     * setupViews, so it is only usable after onCreate.
     */
    public long getSelectedTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
        return calendar.getTimeInMillis();
    }

    /**
     * Takes effect the next time the pickers are filled, which is the first focus gain after the
     * dialog is shown again.
     */
    public void setTime(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Called from onDateChanged, which only fires after datePicker.init has registered this
     * dialog.
     */
    public void setDateChangedListener(DatePicker.OnDateChangedListener dateChangedListener) {
        this.dateChangedListener = dateChangedListener;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setPrimaryHidden(boolean primaryHidden) {
        this.primaryHidden = primaryHidden;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time_picker);
        // A failure while building the views is logged, not thrown, so the dialog still appears
        // with whatever views were set up.
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // With no listener set, date changes are simply not forwarded.
        if (!EmptyUtils.isNull(dateChangedListener)) {
            try {
                dateChangedListener.onDateChanged(datePicker, year, monthOfYear, dayOfMonth);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The pickers are filled from timeMillis (or now) on the first focus gain of each showing,
        // so later focus gains keep any edits made since.
        if (hasFocus && !pickersFilled) {
            pickersFilled = true;
            Calendar calendar = Calendar.getInstance();
            // A timeMillis of 0 seeds both pickers with the current moment.
            calendar.setTimeInMillis(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
            // init is used instead of updateDate because it also registers this dialog as the
            // date-change listener.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), DateTimePickerDialog.this);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag makes the next showing refill the pickers from timeMillis, discarding
        // edits from the previous showing.
        pickersFilled = false;
    }

}
