/*
 * Shows a bottom sheet of search aids: saved keywords, quick date-range shortcuts and a month
 * calendar that marks days holding notes. initViews wires the views once from onCreate, and each
 * user action is forwarded to a listener set from outside, with exceptions logged; the dialog runs
 * no search itself. Each time the window gains focus, loadNoteDates reads all notes in the
 * background and replaces dateKeys, the set of day keys the dot decorator checks. Month changes
 * update selectedDate, which the dimming decorator compares against. Keyword deletions go to
 * KeywordStore, which is saved when the dialog stops.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TextItemAdapter;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;
import app.log.AppLog;
import app.ui.SortField;
import app.note.query.NoteQueryHelper;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.notes.text.ThemeUtils;
import app.base.BaseBottomSheetDialog;
import app.util.KeywordStore;
import app.util.ViewHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchOptionsDialog extends BaseBottomSheetDialog {

    private MaterialCalendarView calendarView;
    /**
     * Day keys in "yyyy/MM/dd" form for days that have notes; loadNoteDates replaces the whole set
     * rather than editing it in place.
     */
    private Set dateKeys = new HashSet();
    private TextItemAdapter keywordAdapter;
    private RecyclerView keywordList;
    private NoteQueryHelper noteQuery = new NoteQueryHelper();
    private OnDateSelectedListener dateChangedListener;
    private DialogInterface.OnClickListener negativeListener;
    private BaseListAdapter.OnItemActionListener keywordActionListener;
    private BaseListAdapter.OnItemClickListener keywordClickListener;
    /**
     * Set from month changes, so it holds the shown month rather than the tapped day; it is null
     * until the first month change.
     */
    private CalendarDay selectedDate;
    /**
     * Chooses whether notes are placed on the calendar by their creation or their modification
     * date.
     */
    private SortField dateType = SortField.CREATION;
    private KeywordStore keywordHistory = KeywordStore.getInstance();

    public SearchOptionsDialog(Context context) {
        super(context);
        // The half-expanded state covers 0.55 of the height.
        setHalfExpandedRatio(0.55F);
    }

    private void initViews() {
        final TextView titleView = ((TextView) findViewById(R.id.tv_title));
        titleView.setText(R.string.search_notes);
        ImageView primaryButton = (ImageView) findViewById(R.id.iv_primary_button);
        primaryButton.setImageResource(R.drawable.ic_calendar);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar button toggles the calendar; the title shows the month and year
                // while it is open and the plain search title while it is closed.
                if (calendarView.getVisibility() == View.VISIBLE) {
                    // hide calendar
                    titleView.setText(R.string.search_notes);
                    calendarView.setVisibility(View.GONE);
                } else {
                    // show calendar
                    titleView.setText(DateFormatUtils.formatWithPattern(System.currentTimeMillis(), "MMMM yyyy"));
                    // Opening jumps to and selects today, without animation, whatever was picked
                    // before.
                    calendarView.setCurrentDate(CalendarDay.today(), false);
                    calendarView.setDateSelected(CalendarDay.today(), true);
                    calendarView.setVisibility(View.VISIBLE);
                }
            }
        });
        ImageView secondaryButton = (ImageView) findViewById(R.id.iv_secondary_button);
        secondaryButton.setImageResource(R.drawable.ic_find_replace);
        // Hidden at start; when shown, it closes the sheet before calling the listener and passes
        // -1 as the button argument.
        secondaryButton.setVisibility(View.GONE);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (!EmptyUtils.isNull(negativeListener)) {
                    try {
                        negativeListener.onClick(SearchOptionsDialog.this, -1);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        calendarView = (MaterialCalendarView) findViewById(R.id.calendar_view);
        calendarView.setWeekDayLabels(R.array.weeks);
        calendarView.setShowOtherDates(1);
        calendarView.setDynamicHeightEnabled(false);
        // The built-in top bar is hidden because the sheet title shows the month instead.
        calendarView.setTopbarVisible(false);
        // dims days that lie outside the shown month
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public void decorate(DayViewFacade facade) {
                facade.addSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorWithAlpha(context, 100, R.attr.colorOnPrimary)));
            }

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Nothing is dimmed before the first month change, since selectedDate is still
                // null then.
                return !EmptyUtils.isNull(selectedDate) && selectedDate.getMonth() != day.getMonth();
            }
        });
        // highlights the selected day
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public void decorate(DayViewFacade facade) {
                facade.addSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorPrimary)));
            }

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Compared field by field against the calendar's current selection, so the
                // highlight follows the selected day once decorators are invalidated.
                CalendarDay date = calendarView.getSelectedDate();
                if (EmptyUtils.isNull(date)) {
                    return false;
                } else {
                    return date.getYear() == day.getYear() && date.getMonth() == day.getMonth() && date.getDay() == day.getDay();
                }
            }
        });
        // marks days that have notes
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public void decorate(DayViewFacade facade) {
                // Draws a dot of dp_2 radius, colored with alpha 200 out of 255.
                facade.addSpan(new DotSpan(getResources().getDimensionPixelSize(R.dimen.dp_2), ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.calendarWeekColor)));
            }

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                Calendar calendar = Calendar.getInstance();
                // Calendar.set takes a zero-based month, as CalendarDay gives it. The time of day
                // does not affect the key.
                calendar.set(day.getYear(), day.getMonth(), day.getDay());
                // Must match the format used in loadNoteDates exactly, or no day will match a key.
                String key = DateFormatUtils.formatWithPattern(calendar.getTimeInMillis(), "yyyy/MM/dd");
                return dateKeys.contains(key);
            }
        });
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // Stored first because the dimming decorator reads it; while the calendar is
                // visible the decorators are re-run and the title follows the new month.
                selectedDate = date;
                if (calendarView.getVisibility() == View.VISIBLE) {
                    widget.invalidateDecorators();
                    Calendar calendar = Calendar.getInstance();
                    // Hour and minute are zeroed, and only the month and year reach the title.
                    calendar.set(date.getYear(), date.getMonth(), date.getDay(), 0, 0);
                    titleView.setText(DateFormatUtils.formatWithPattern(calendar.getTimeInMillis(), "MMMM yyyy"));
                }
            }
        });
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Re-runs decorators so the highlight moves to the new day before the outside
                // listener is told.
                widget.invalidateDecorators();
                if (!EmptyUtils.isNull(dateChangedListener)) {
                    try {
                        dateChangedListener.onDateSelected(widget, date, selected);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        // Month mode shows a full month grid rather than a single week.
        calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
        TextView todayView = ((TextView) findViewById(R.id.tv_today));
        todayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EmptyUtils.isNull(keywordActionListener)) {
                    try {
                        // The shortcut passes its localized label as the item, so the listener
                        // must compare against the same string resources to tell which range was
                        // chosen.
                        keywordActionListener.onItemAction(v, getString2(R.string.today));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        TextView yesterdayView = ((TextView) findViewById(R.id.tv_Yesterday));
        yesterdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EmptyUtils.isNull(keywordActionListener)) {
                    try {
                        keywordActionListener.onItemAction(v, getString2(R.string.yesterday));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        TextView last7DaysView = ((TextView) findViewById(R.id.tv_last_7_days));
        last7DaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EmptyUtils.isNull(keywordActionListener)) {
                    try {
                        keywordActionListener.onItemAction(v, getString2(R.string.last_7_days));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        TextView last15DaysView = ((TextView) findViewById(R.id.tv_last_15_days));
        last15DaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EmptyUtils.isNull(keywordActionListener)) {
                    try {
                        keywordActionListener.onItemAction(v, getString2(R.string.last_15_days));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });

        keywordAdapter = new TextItemAdapter(context, R.layout.item_keyword);
        // Starts from the keywords already held in the shared store.
        keywordAdapter.addAll(keywordHistory.getKeywords());
        keywordAdapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            public void handleClick(View v, CharSequence item) {
                if (!EmptyUtils.isNull(keywordClickListener)) {
                    try {
                        keywordClickListener.onItemClick(v, item);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onItemClick(View v, Object item) {
                handleClick(v, (CharSequence) item);
            }
        });
        keywordAdapter.setDeleteListener(new BaseListAdapter.OnItemActionListener() {
            public void handleAction(View v, CharSequence item) {
                // Only a tap on the delete icon removes a keyword; other views that report an
                // action here are ignored.
                if (R.id.iv_delete == v.getId()) {
                    // Removed from both the store and the adapter so they stay in step; the store
                    // is written out only in onStop.
                    keywordHistory.removeKeyword(item);
                    keywordAdapter.remove(item);
                    // Refreshes the empty state, since the removal may have emptied the list.
                    updateEmptyState(keywordList);
                }
            }

            @Override
            public void onItemAction(View v, Object item) {
                handleAction(v, (CharSequence) item);
            }
        });
        keywordList = (RecyclerView) findViewById(R.id.recycler_view_keywords);
        keywordList.setLayoutManager(ViewHelper.createFlexboxLayoutManager(context, 0, 0));
        keywordList.setAdapter(keywordAdapter);
        keywordList.scheduleLayoutAnimation();
        updateEmptyState(keywordList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search_options);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists keyword changes, including deletions made in this sheet, when the dialog stops.
        KeywordStore.getInstance().saveKeywords();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reloads on every focus gain, so notes changed while another window had focus show up
        // once the sheet is focused again.
        if (hasFocus) {
            loadNoteDates();
        }
    }

    private void loadNoteDates() {
        // Filled inside the background task and handed to dateKeys only when the task completes,
        // so the decorator never reads a set that is still growing.
        final Set keys = new HashSet();
        AsyncTaskRunner.execute(new BackgroundTask() {
            @Override
            public List doInBackground() {
                // A fresh set is filled so days whose notes are gone lose their mark. The Set
                // keeps a single key per day however many notes fall on it.
                List<NoteEntity> noteList = noteQuery.listNotes();
                for (NoteEntity note : noteList) {
                    String key = DateFormatUtils.formatWithPattern(SortField.CREATION == dateType ? note.getCreationDate() : note.getModificationDate(), "yyyy/MM/dd");
                    keys.add(key);
                }
                return noteList;
            }
        }, new TaskCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(Object result) {
                onResult((List) result);
            }

            public void onResult(List result) {
                // Replaces the old set whole and redraws the decorators, so dots appear or vanish
                // to match the loaded days.
                dateKeys = keys;
                calendarView.invalidateDecorators();
            }
        });
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setDateChangedListener(OnDateSelectedListener dateChangedListener) {
        this.dateChangedListener = dateChangedListener;
    }

    public void setKeywordActionListener(BaseListAdapter.OnItemActionListener keywordActionListener) {
        this.keywordActionListener = keywordActionListener;
    }

    public void setKeywordClickListener(BaseListAdapter.OnItemClickListener keywordClickListener) {
        this.keywordClickListener = keywordClickListener;
    }
}
