/*
 * Shows a note list driven either by text search or by a month calendar that marks each day with a
 * dot when a note's creation or modification date, depending on the sort setting, falls on it.
 * Typing runs a content search. Toggling the calendar from the menu animates it open, selects
 * today and lists that day's notes. Picking a day, swiping the three-page pager sideways, or using
 * the date picker dialog moves the selection and reloads the list. Each database task runs through
 * AsyncTaskRunner: a background call, then a callback that updates the adapter. noteDateSet is
 * reloaded on every start and feeds the day marks and the picker. The popup menu listeners call
 * back into moveNotes and trashNotes, and posted events update or remove shown notes by id.
 */
package com.telvira.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import app.adapter.NoteAdapter3;
import app.settings.AppSettings;
import app.util.CardViewHelper;
import app.util.DeviceUtils;
import app.util.KeyboardUtils;
import app.util.ViewHelper;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;
import app.ui.LayoutManagers;
import app.ui.SortField;
import app.log.AppLog;
import app.dialog.DateTimePickerDialog;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.dialog.NoteCardDialog;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import app.event.MessageEvent;

import app.util.PreferenceUtils;
import app.callback.DialogCallback;
import app.listener.SimpleTextWatcher;

import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The platform CalendarView interface is served by onSelectedDayChange; the MaterialCalendarView
 * on screen uses its own listeners, set in initViews.
 */
public class SearchWithCalendarActivity extends ExtendedActivity implements CalendarView.OnDateChangeListener {

    private MaterialCalendarView calendarView;
    private EditText searchEditText;
    private RecyclerView recyclerView;
    private ViewPager viewPager;
    /**
     * Package-private so MenuItemClickListener can refresh a changed row directly.
     */
    NoteAdapter3 adapter;
    /**
     * Natural height of the calendar, measured in onAttachedToWindow and used as the full distance
     * of the open and close animation.
     */
    private int calendarHeight;
    /**
     * Month the calendar currently shows. It is updated on every month change, even while the
     * calendar is hidden, and the dimming decorator compares each day's month against it.
     */
    private CalendarDay currentMonth;
    /**
     * Replaced on the UI thread once loadNoteDates has built it, and read by the note-day decorator
     * and the date picker; keys must stay in the "yyyy/MM/dd" form.
     */
    private Set<String> noteDateSet = new HashSet<>();
    /**
     * Read once in initViews. CREATION makes the day marks follow creation dates; any other value
     * makes them follow modification dates.
     */
    private SortField sortField;
    private NoteQueryHelper noteRepository = new NoteQueryHelper();

    /**
     * Must run after setContentView. Looks up the views and wires the search watcher, three
     * calendar decorators, the pager, and the adapter with its click, long-click and menu
     * listeners.
     */
    private void initViews() {
        sortField = AppSettings.getSortType();
        toolbar = setupActionBar(R.string.search);

        searchEditText = findViewById(R.id.et_search);
        searchEditText.setVisibility(View.VISIBLE);
        searchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refreshes the menu so onPrepareOptionsMenu can swap the clean and calendar items
                // as text appears or vanishes.
                invalidateOptionsMenu();

                // Clearing the text drops the filter and the list and shows the empty state,
                // instead of searching for nothing.
                if (TextUtils.isEmpty(s)) {
                    // 停止检索
                    adapter.setFilter("");
                    adapter.clear2();
                    updateEmptyState(recyclerView);
                } else {
                    // 开始检索
                    searchNotes(s);
                }
            }
        });

        calendarView = findViewById(R.id.calendar_view);
        calendarView.setWeekDayLabels(R.array.weeks);
        calendarView.setShowOtherDates(1);
        // Fixed height and no top bar; the toolbar carries the month title through updateTitle
        // instead.
        calendarView.setDynamicHeightEnabled(false);
        calendarView.setTopbarVisible(false);
        // 淡化当前月份以外的日期
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // 是否不属于当前月份
                return currentMonth.getMonth() != day.getMonth();
            }

            @Override
            public void decorate(DayViewFacade facade) {
                facade.addSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorWithAlpha(SearchWithCalendarActivity.this, 100, R.attr.colorOnPrimary)));
            }
        });
        // 添加有笔记的装饰
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Rebuilds the day as a Calendar so it can be formatted into the same yyyy/MM/dd
                // key that loadNoteDates stores.
                Calendar todayCalendar = Calendar.getInstance();
                // CalendarDay months start at 0 like Calendar's, so they pass across unchanged,
                // also wherever a CalendarDay is built back from a Calendar.
                todayCalendar.set(day.getYear(), day.getMonth(), day.getDay());
                return noteDateSet.contains(DateFormatUtils.formatWithPattern(todayCalendar.getTimeInMillis(), "yyyy/MM/dd"));
            }

            @Override
            public void decorate(DayViewFacade facade) {
                // Draws a small dot, sized by the dp_2 dimension, on each marked day.
                facade.addSpan(new DotSpan(getResources().getDimensionPixelSize(R.dimen.dp_2), ThemeUtils.getThemeColorWithAlpha(SearchWithCalendarActivity.this, 200, R.attr.calendarWeekColor)));
            }
        });
        // 添加当前选中日期的装饰
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Compares year, month and day field by field; with no selection, no day is
                // highlighted.
                CalendarDay selectedDate = calendarView.getSelectedDate();
                return !EmptyUtils.isNull(selectedDate)
                        && selectedDate.getYear() == day.getYear()
                        && selectedDate.getMonth() == day.getMonth()
                        && selectedDate.getDay() == day.getDay();
            }

            @Override
            public void decorate(DayViewFacade facade) {
                facade.addSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(SearchWithCalendarActivity.this, R.attr.colorPrimary)));
            }
        });
        // 滑动日历
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // Stored before the visibility check so the dimming is right when a hidden
                // calendar is shown again.
                currentMonth = date;

                // updateTitle also hides the search field, so a month change while the calendar is
                // hidden must not reach it.
                if (widget.getVisibility() != View.VISIBLE) {
                    return;
                }

                widget.invalidateDecorators();
                updateTitle(date);
            }
        });
        // 选择日期
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Redraws decorators so the highlight follows the new selection. The Calendar
                // returned by updateTitle, with hour and minute zeroed, then drives the day's note
                // query.
                widget.invalidateDecorators();
                Calendar selectedCalendar = updateTitle(date);
                loadNotesByDate(selectedCalendar);
            }
        });
        // Starts in month mode with today shown and selected, which the page-swipe and date-picker
        // handlers read as the current selection.
        calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
        calendarView.setCurrentDate(CalendarDay.today(), false);
        calendarView.setDateSelected(CalendarDay.today(), true);

        viewPager = findViewById(R.id.view_pager);
        // Three pages built from the pager's own child views. Page 1 is the resting page; pages 0
        // and 2 are swipe targets for the previous and next day.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Returns the child already at that index instead of inflating a page, so the
                // pages are the views the layout placed in the pager, in order.
                View view = container.getChildAt(position);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                if (object instanceof View) {
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping to page 0 moves the selection back one day. Calendar.add rolls across
                // month and year ends, so the first of a month goes to the previous month's last
                // day. loadNotesByDate then snaps the pager back to page 1.
                if (0 == position) {
                    if (calendarView.getVisibility() == View.VISIBLE) {
                        CalendarDay selectedDate = calendarView.getSelectedDate();
                        Calendar selectedCalendar = Calendar.getInstance();
                        selectedCalendar.set(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), 0, 0);
                        selectedCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        CalendarDay calendarDay = CalendarDay.from(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
                        calendarView.clearSelection();
                        calendarView.setCurrentDate(calendarDay, true);
                        calendarView.setDateSelected(calendarDay, true);
                        calendarView.invalidateDecorators();

                        loadNotesByDate(selectedCalendar);
                    } else {
                        viewPager.setCurrentItem(1, true);
                    }
                } else if (2 == position) {
                    if (calendarView.getVisibility() == View.VISIBLE) {
                        CalendarDay selectedDate = calendarView.getSelectedDate();
                        Calendar selectedCalendar = Calendar.getInstance();
                        selectedCalendar.set(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), 0, 0);
                        selectedCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        CalendarDay calendarDay = CalendarDay.from(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
                        calendarView.clearSelection();
                        calendarView.setCurrentDate(calendarDay, true);
                        calendarView.setDateSelected(calendarDay, true);
                        calendarView.invalidateDecorators();

                        loadNotesByDate(selectedCalendar);
                    } else {
                        viewPager.setCurrentItem(1, true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The preview style picks the item layout and the layout manager, and also sets the
        // adapter's date mode.
        int previewStyle = AppSettings.getPreviewListStyle();
        adapter = new NoteAdapter3(this, LayoutManagers.getNoteLayoutId(previewStyle));
        adapter.setDateMode(previewStyle);
        adapter.setSort(AppSettings.getSortType(), AppSettings.getSortOrder());
        adapter.setCoverMode(AppSettings.getPreviewListImageStyle());
        adapter.setHidePinned(true);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object object) {
                openNote(view, (NoteEntity) object);
            }

            // Opens the editor read-only and passes the current search filter as keywords, or an
            // empty string when there is none.
            public void openNote(View view, NoteEntity note) {
                CharSequence keywords = adapter.getFilter();
                Intent intent = new Intent(SearchWithCalendarActivity.this, EditorActivity.class);
                intent.putExtra("key_note_entity", note);
                intent.putExtra("key_keywords", TextUtils.isEmpty(keywords) ? "" : String.valueOf(keywords));
                intent.putExtra("key_editable", false);
                startActivity(intent);
            }
        });
        adapter.setLongClickListener(new BaseListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, Object object) {
                showNoteCard(view, (NoteEntity) object);
            }

            public void showNoteCard(View view, NoteEntity note) {
                // A long press opens a card dialog for the note instead of the editor.
                NoteCardDialog noteCardDialog = new NoteCardDialog(SearchWithCalendarActivity.this);
                noteCardDialog.setNote(note);
                noteCardDialog.show();
            }
        });
        // Menu actions reach back into this activity through NoteMenuListener to move or trash
        // notes.
        adapter.setMenuListener(new NoteMenuListener(this));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(LayoutManagers.getLayoutManagerForType(this, previewStyle));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Collects a date key for each listed note on a background thread, then swaps the whole set
     * into noteDateSet on the UI thread and redraws the day marks.
     */
    private void loadNoteDates() {
        final Set<String> dates = new HashSet<>();
        BackgroundTask<List<NoteEntity>> backgroundTask = new BackgroundTask<List<NoteEntity>>() {

            @Override
            public List<NoteEntity> call() {
                // Built fresh so days whose notes are gone lose their mark.

                List<NoteEntity> notes = noteRepository.listNotes();
                for (NoteEntity note : notes) {
                    // Uses the same yyyy/MM/dd pattern that the decorator and the date picker
                    // format with, so the three must stay in step.
                    String dateString = SortField.CREATION == sortField ? DateFormatUtils.formatWithPattern(note.getCreationDate(), "yyyy/MM/dd") : DateFormatUtils.formatWithPattern(note.getModificationDate(), "yyyy/MM/dd");
                    dates.add(dateString);
                }
                return notes;
            }
        };
        TaskCallback<List<NoteEntity>> taskCallback = new TaskCallback<List<NoteEntity>>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(List<NoteEntity> result) {
                handleResult(result);
            }

            public void handleResult(List<NoteEntity> data) {
                // Assigned only after the background loop has finished, so the decorator and the
                // picker never read a half-built set.
                noteDateSet = dates;
                calendarView.invalidateDecorators(); // 刷新数据
            }
        };
        AsyncTaskRunner.execute(backgroundTask, taskCallback);
    }

    /**
     * Hides the search field and builds a Calendar for the day with hour and minute at zero.
     * Titles the toolbar with that day's month and year, and returns the Calendar for loading that
     * day's notes.
     */
    private Calendar updateTitle(CalendarDay selectedDay) {
        searchEditText.setVisibility(View.GONE);
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.set(selectedDay.getYear(), selectedDay.getMonth(), selectedDay.getDay(), 0, 0);
        toolbar.setTitle(DateFormatUtils.formatWithPattern(selectedCalendar.getTimeInMillis(), "MMMM yyyy"));
        return selectedCalendar;
    }

    /**
     * 移动笔记至目标文件夹
     *
     * @param notes      待移动的笔记
     * @param toFolder 目标文件夹
     */
    final void moveNotes(final List<NoteEntity> notes, final FolderEntity toFolder) {
        // Each note is rewritten and saved one at a time, and an event is posted per note so other
        // screens can update.
        BackgroundTask<List<NoteEntity>> backgroundTask = new BackgroundTask<List<NoteEntity>>() {
            @Override
            public List<NoteEntity> call() {
                // 更新笔记文件夹信息

                for (NoteEntity item : notes) {
                    // 更新笔记数据
                    item.setFolderId(toFolder.getId());
                    // Clears the entity tag, stamps the time and device, and below resets the
                    // checked, trashed and deleted flags so the moved note is a plain live note.
                    item.setEntityTag("");
                    item.setModificationDate(System.currentTimeMillis());
                    item.setDevice(DeviceUtils.getDeviceName());
                    // 更新数据库
                    item.setChecked(false);
                    item.setTrashed(false);
                    item.setDeleted(false);
                    GreenDaoManager.updateEntities(item);
                    // 通知其他Activity更换通知数据
                    postEvent(new MessageEvent("move_note", item, toFolder));
                }

                return notes;
            }
        };
        TaskCallback<List<NoteEntity>> taskCallback = new TaskCallback<List<NoteEntity>>() {
            @Override
            public void onPreExecute() {
                hideProgress();
            }

            @Override
            public void onPostExecute(List<NoteEntity> result) {
                handleResult(result);
            }

            // Puts each note back at the position stored on it and fades in the card of that row's
            // view holder.
            public void handleResult(List<NoteEntity> data) {
                clearSelection();
                for (NoteEntity item : data) {
                    int position = item.getPosition();
                    adapter.set(position, item);
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                    CardViewHelper.fadeInCard(holder);
                }
            }
        };
        AsyncTaskRunner.execute(backgroundTask, taskCallback);
    }

    /**
     * 移动到废纸篓
     *
     * @param notes 待移动的笔记
     */
    final void trashNotes(final List<NoteEntity> notes) {
        BackgroundTask<List<NoteEntity>> backgroundTask = new BackgroundTask<List<NoteEntity>>() {
            @Override
            public List<NoteEntity> call() {
                // discardNote does the trashing; a trash_note event per note lets screens showing
                // it drop the row.
                for (NoteEntity item : notes) {
                    NoteActions.discardNote(item);
                    postEvent(new MessageEvent("trash_note", item));
                }
                // Reloads the day marks so a day left with no notes loses its dot.
                loadNoteDates();
                return notes;
            }
        };
        TaskCallback<List<NoteEntity>> taskCallback = new TaskCallback<List<NoteEntity>>() {
            @Override
            public void onPreExecute() {
                hideProgress();
            }

            @Override
            public void onPostExecute(List<NoteEntity> result) {
                handleResult(result);
            }

            // Removes each trashed note from the list by the object passed in.
            public void handleResult(List<NoteEntity> data) {
                clearSelection();
                for (NoteEntity item : data) {
                    adapter.remove(item);
                }
            }
        };
        AsyncTaskRunner.execute(backgroundTask, taskCallback);
    }

    /**
     * Snaps the pager back to the middle page and empties the list before the query, then refills
     * it with that day's notes; an empty result shows the empty state.
     */
    private void loadNotesByDate(Calendar todayCalendar) {
        BackgroundTask<List<NoteEntity>> backgroundTask = new BackgroundTask<List<NoteEntity>>() {

            @Override
            public List<NoteEntity> call() {
                List<NoteEntity> notes = noteRepository.listAllForDay(todayCalendar);
                return notes;
            }
        };
        TaskCallback<List<NoteEntity>> taskCallback = new TaskCallback<List<NoteEntity>>() {
            @Override
            public void onPreExecute() {
                // Clearing first keeps the previous day's notes from showing while the query runs.
                viewPager.setCurrentItem(1, true);
                adapter.clear2();
            }

            @Override
            public void onPostExecute(List<NoteEntity> result) {
                handleResult(result);
            }

            public void handleResult(List<NoteEntity> data) {
                adapter.replaceAll(data);
                recyclerView.scheduleLayoutAnimation();
                updateEmptyState(recyclerView);
            }
        };
        AsyncTaskRunner.execute(backgroundTask, taskCallback);
    }

    /**
     * 查询最近N天的笔记
     *
     * @param recentDays 天数
     */
    private void loadRecentNotes(int recentDays) {
        BackgroundTask<List<NoteEntity>> backgroundTask = new BackgroundTask<List<NoteEntity>>() {
            @Override
            public List<NoteEntity> call() {
                List<NoteEntity> notes = noteRepository.listLastDays(recentDays);
                return notes;
            }
        };
        TaskCallback<List<NoteEntity>> taskCallback = new TaskCallback<List<NoteEntity>>() {
            @Override
            public void onPreExecute() {
                // Unlike loadNotesByDate, this keeps the current list until replaceAll swaps in
                // the result.
                viewPager.setCurrentItem(1, true);
            }

            @Override
            public void onPostExecute(List<NoteEntity> result) {
                handleResult(result);
            }

            public void handleResult(List<NoteEntity> data) {
                adapter.replaceAll(data);
                recyclerView.scheduleLayoutAnimation();
                updateEmptyState(recyclerView);
            }
        };
        AsyncTaskRunner.execute(backgroundTask, taskCallback);
    }

    /**
     * Runs a content search for the typed text. The filter is set on the adapter before the query
     * so that openNote passes these keywords to the editor.
     */
    private void searchNotes(final CharSequence keywords) {
        BackgroundTask<List<NoteEntity>> backgroundTask = new BackgroundTask<List<NoteEntity>>() {

            @Override
            public List<NoteEntity> call() {
                List<NoteEntity> notes = noteRepository.searchContent(keywords);
                return notes;
            }
        };
        TaskCallback<List<NoteEntity>> taskCallback = new TaskCallback<List<NoteEntity>>() {
            @Override
            public void onPreExecute() {
                viewPager.setCurrentItem(1, true);
                adapter.setFilter(keywords);
            }

            @Override
            public void onPostExecute(List<NoteEntity> result) {
                handleResult(result);
            }

            public void handleResult(List<NoteEntity> data) {
                adapter.replaceAll(data);
                recyclerView.scheduleLayoutAnimation();
                updateEmptyState(recyclerView);
            }
        };
        AsyncTaskRunner.execute(backgroundTask, taskCallback);
    }

    /**
     * direction is View.VISIBLE to open and anything else to close; distance is the full height.
     * Opening sets the height to the animated value and closing to distance minus it, so with
     * distance 600 a value of 150 gives 150 when opening and 450 when closing.
     */
    private void animateCalendar(final int direction, final int distance) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, distance);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = calendarView.getLayoutParams();
                if (direction == View.VISIBLE) {
                    layoutParams.height = value;
                } else {
                    layoutParams.height = distance - value;
                }
                calendarView.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The calendar must be visible and on today before the first frame grows it, so
                // today is selected here rather than at the end.
                if (direction == View.VISIBLE) {
                    calendarView.setVisibility(View.VISIBLE);
                    calendarView.setCurrentDate(CalendarDay.today(), true);
                    calendarView.setDateSelected(CalendarDay.today(), true);
                    calendarView.invalidateDecorators();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Returns the height to WRAP_CONTENT so the calendar sizes itself again after the
                // fixed heights the animation set.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) calendarView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                calendarView.setLayoutParams(layoutParams);

                if (direction == View.VISIBLE) {
                    Calendar today = updateTitle(CalendarDay.today());
                    // Today's notes load on a later pass of the UI loop, after the layout change
                    // above.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            loadNotesByDate(today);
                        }
                    });
                } else {
                    // Closing clears the selection and hands the space back to the search field.
                    calendarView.clearSelection();
                    calendarView.setVisibility(View.GONE);
                    searchEditText.setVisibility(View.VISIBLE);
                }
                // Menu items depend on calendar visibility, so the menu is rebuilt once the
                // animation settles.
                invalidateOptionsMenu();
            }
        });
        valueAnimator.setDuration(300).setStartDelay(100);
        valueAnimator.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Measures the calendar in month mode with an unspecified height to capture its full
        // height for animateCalendar before it is ever shown.
        calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
        calendarView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        calendarHeight = calendarView.getMeasuredHeight();

        int itemMargin = PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin));
        // Bottom padding adds the toolbar height to the item margin, which is read from
        // preferences with the dimension resource as default.
        setPaddingIfChanged(recyclerView, itemMargin, itemMargin, itemMargin, itemMargin + toolbarHeight);
    }

    @Override
    public void onBackPressed() {
        // Finishes with a fade instead of the default transition.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only a staggered grid is adjusted: large screens get 3 columns in place of 2, others get
        // 2 in place of 3, and other counts stay as they are.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            if (DeviceUtils.isLargeScreen(this)) {
                if (2 == gridLayoutManager.getSpanCount()) {
                    // 视图宽度变化，修正列表数目
                    gridLayoutManager.setSpanCount(3);
                    // Clearing the recycled pool keeps views sized for the old column width from
                    // being reused.
                    recyclerView.getRecycledViewPool().clear();
                    recyclerView.requestLayout();
                    recyclerView.scheduleLayoutAnimation();
                }
            } else {
                if (3 == gridLayoutManager.getSpanCount()) {
                    // 视图宽度变化，修正列表数目
                    gridLayoutManager.setSpanCount(2);
                    recyclerView.getRecycledViewPool().clear();
                    recyclerView.requestLayout();
                    recyclerView.scheduleLayoutAnimation();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_with_calendar);

        // Setup failures are logged and swallowed, so the activity still shows with whatever views
        // were wired.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Posted so the first load and the keyboard wait until the view is attached; 3 is the day
        // count for the first list.
        post(new Runnable() {
            @Override
            public void run() {
                loadRecentNotes(3);
                KeyboardUtils.showKeyboard(searchEditText);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public void onMessageEvent(MessageEvent messageEvent) {
        String action = messageEvent.getAction();
        NoteEntity note = messageEvent.getNote();

        try {
            // Notes are found by id, so a note that is not in the current list is ignored. Modify
            // and move replace the row, and trash removes it.
            if ("modify_note".equals(action) || "move_note".equals(action)) {
                int position = adapter.indexOfId(note.getId());
                if (position >= 0) {
                    adapter.set(position, note);
                }
            } else if ("trash_note".equals(action)) {
                int position = adapter.indexOfId(note.getId());
                if (position >= 0) {
                    adapter.removeAt(position);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            updateEmptyState(recyclerView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing the text fires the watcher, which empties the list, and the keyboard comes back
        // for a new search.
        if (R.id.action_clean == item.getItemId()) {
            searchEditText.setText("");
            KeyboardUtils.showKeyboard(searchEditText);
        } else if (R.id.action_set_date == item.getItemId()) {
            KeyboardUtils.hideKeyboard(searchEditText);

            // The picker opens on the calendar's selected day.
            CalendarDay selectedDate = calendarView.getSelectedDate();
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), 0, 0);

            DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this);
            dateTimePickerDialog.setPrimaryHidden(true);
            dateTimePickerDialog.setTime(selectedCalendar.getTimeInMillis());
            dateTimePickerDialog.setDateChangedListener(new DatePicker.OnDateChangedListener() {

                // Runnables still waiting on the calendar's queue, kept by this listener so that
                // each new change cancels them.
                private List<Runnable> pendingRunnables = new ArrayList<>();

                @Override
                public void onDateChanged(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                    // Each picker change cancels the updates still waiting and schedules a new one
                    // 500 ms later, so scrolling through dates only applies the last one.
                    for (Runnable runnable : pendingRunnables) {
                        calendarView.removeCallbacks(runnable);
                    }
                    pendingRunnables.clear();

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Calendar updateCalendar = Calendar.getInstance();
                            updateCalendar.set(year, monthOfYear, dayOfMonth, 0, 0);

                            String dateString = DateFormatUtils.formatWithPattern(updateCalendar.getTimeInMillis(), "yyyy/MM/dd");
                            // Notes are queried only when noteDateSet marks the day; otherwise the
                            // list is cleared directly.
                            if (noteDateSet.contains(dateString)) {
                                loadNotesByDate(updateCalendar);
                            } else {
                                adapter.clear2();
                                updateEmptyState(recyclerView);
                            }

                            // DatePicker months start at 0, as CalendarDay's do.
                            CalendarDay currentDay = CalendarDay.from(year, monthOfYear, dayOfMonth);
                            // The calendar follows the picked day: the selection is reset, the
                            // view scrolls to the day's month and the decorators repaint.
                            calendarView.clearSelection();
                            calendarView.setCurrentDate(currentDay, true);
                            calendarView.setDateSelected(currentDay, true);
                            calendarView.invalidateDecorators();
                        }
                    };
                    pendingRunnables.add(runnable);
                    calendarView.postDelayed(runnable, 500);
                }
            });
            dateTimePickerDialog.setCallback(new DialogCallback<DateTimePickerDialog>() {
                @Override
                public void onResult(DateTimePickerDialog result) {
                    // Any result just closes the dialog, since picked dates were already applied
                    // by the change listener.
                    dismissDialog(result);
                }

                public void dismissDialog(DateTimePickerDialog dialog) {
                    dialog.dismiss();
                }
            });
            dateTimePickerDialog.show();
        } else if (R.id.action_calendar == item.getItemId()) {
            // Entering calendar mode clears any search, and the current visibility decides whether
            // to open or close.
            searchEditText.setText("");
            KeyboardUtils.hideKeyboard(searchEditText);
            if (View.GONE == calendarView.getVisibility()) {
                animateCalendar(View.VISIBLE, calendarHeight);
            } else {
                animateCalendar(View.GONE, calendarHeight);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With no text the clean item hides and the calendar item shows; typing reverses that.
        if (TextUtils.isEmpty(searchEditText.getText())) {
            menu.findItem(R.id.action_clean).setVisible(false);
            menu.findItem(R.id.action_calendar).setVisible(true);
        } else {
            menu.findItem(R.id.action_clean).setVisible(true);
            menu.findItem(R.id.action_calendar).setVisible(false);
            menu.findItem(R.id.action_set_date).setVisible(false);
        }
        // Runs on every pass, so the date item shows exactly when the calendar is visible,
        // whatever the branch above set.
        menu.findItem(R.id.action_set_date).setVisible(calendarView.getVisibility() == View.VISIBLE);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
        // Builds the day with hour and minute zeroed and loads its notes for the platform
        // CalendarView callback.
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.set(year, month, dayOfMonth, 0, 0);
        loadNotesByDate(selectedCalendar);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads the day marks on each start so that changes made in other screens show up on
        // return.
        loadNoteDates();
    }
}
