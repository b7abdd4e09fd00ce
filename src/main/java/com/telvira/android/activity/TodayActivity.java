/*
 * Shows notes either as a paged list of all notes or, beside a week or month calendar, as the
 * notes of one chosen day; the "key_show_notes" extra picks the mode. onAttachedToWindow measures
 * the calendar in both modes and hides it, and those heights drive the open, close and
 * week-to-month animations. Database work runs in a BackgroundTask through AsyncTaskRunner, with
 * results applied in the TaskCallback. noteDateKeys, rebuilt on each onStart and after moves and
 * trashing, puts a dot under days that have notes. A three-page ViewPager turns swipes to its
 * outer pages into the previous or next day.
 */
package com.telvira.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.AccordionTransformer;
import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.base.BaseListAdapter.OnItemClickListener;
import com.telvira.android.base.BaseListAdapter.OnItemLongClickListener;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import app.adapter.NoteAdapter2;

import app.util.CardViewHelper;
import app.util.DeviceUtils;
import app.util.ViewHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.notes.text.NoteActions;

import app.notes.text.ThemeUtils;

import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;

import app.dialog.NoteCardDialog;

import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;

import app.event.MessageEvent;

import app.log.AppLog;

import app.util.PreferenceUtils;

import app.ui.SortField;

import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

public class TodayActivity extends ExtendedActivity {

  /**
   * Holds "yyyy/MM/dd" keys of each note's creation or modification date, as dateType picks;
   * loadNoteDates swaps in a whole new set rather than changing this one.
   */
  private Set noteDateKeys = new HashSet();
  private NoteQueryHelper noteRepository = new NoteQueryHelper();
  private SortField dateType = SortField.CREATION;
  private ViewPager viewPager;
  /**
   * Last month reported by the month-changed listener; the first decorator dims every day outside
   * it.
   */
  private CalendarDay currentMonth;
  // the calendar's display mode; the served calendar view has no getter for it
  private CalendarMode calendarMode;
  private MaterialCalendarView calendarView;
  private RecyclerView recyclerView;
  NoteAdapter2 noteAdapter;
  /**
   * Page last asked of loadNotes; it grows by one for each bottom-of-list fetch and is reset to 0
   * when the plain note list first loads.
   */
  private int pageIndex;
  /**
   * True only after a page of at least 30 notes; cleared before the next request and after a day's
   * notes load, so paging stops in day view.
   */
  private boolean hasMoreNotes;
  /**
   * Both heights are measured in onAttachedToWindow and used as animation end points.
   */
  private int weekCalendarHeight;
  private int monthCalendarHeight;
  private boolean showNotesOnly;

  /**
   * Animates the calendar's layout height from i to i2 over 300 ms, applying it each frame; used
   * when switching weeks and months while the calendar is shown.
   */
  private void animateCalendarHeight(int i, int i2) {
    ValueAnimator ofInt = ValueAnimator.ofInt(i, i2);
    ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        ViewGroup.LayoutParams layoutParams = calendarView.getLayoutParams();
        layoutParams.height = intValue;
        calendarView.setLayoutParams(layoutParams);
      }
    });
    ofInt.setDuration(300).start();
  }

  private void initViews() {
    setTitleRes(showNotesOnly ? R.string.notes : R.string.today);
    this.calendarView = (MaterialCalendarView) findViewById(R.id.calendar_view);
    this.calendarView.setWeekDayLabels(R.array.weeks);
    this.calendarView.setShowOtherDates(1);
    this.calendarView.setDynamicHeightEnabled(false);
    this.calendarView.setTopbarVisible(false);
    // Decorators are evaluated again only on invalidateDecorators, which is why the listeners and
    // loaders call it after changing currentMonth, noteDateKeys or the selection.
    this.calendarView.addDecorator(new DayViewDecorator() {
      @Override
      public boolean shouldDecorate(CalendarDay calendarDay) {
        // Dims days whose month differs from currentMonth's. currentMonth is only assigned by
        // the month-changed listener.
        return currentMonth.getMonth() != calendarDay.getMonth();
      }

      @Override
      public void decorate(DayViewFacade f) {
        f.addSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorWithAlpha(TodayActivity.this, 100, R.attr.colorOnPrimary)));
      }
    });
    this.calendarView.addDecorator(new DayViewDecorator() {
      @Override
      public boolean shouldDecorate(CalendarDay calendarDay) {
        Calendar instance = Calendar.getInstance();
        // Calendar.set takes a zero-based month, as CalendarDay gives it.
        instance.set(calendarDay.getYear(), calendarDay.getMonth(), calendarDay.getDay());
        // Formats with the same pattern loadNoteDates uses, so a day with any note yields a key
        // equal to one in the set.
        return noteDateKeys.contains(DateFormatUtils.formatWithPattern(instance.getTimeInMillis(), "yyyy/MM/dd"));
      }

      @Override
      public void decorate(DayViewFacade f) {
        f.addSpan(new DotSpan(getResources().getDimensionPixelSize(R.dimen.dp_2), ThemeUtils.getThemeColorWithAlpha(TodayActivity.this, 200, R.attr.calendarWeekColor)));
      }
    });
    this.calendarView.addDecorator(new DayViewDecorator() {
      @Override
      public boolean shouldDecorate(CalendarDay calendarDay) {
        boolean z = false;
        CalendarDay selectedDate = calendarView.getSelectedDate();
        // With nothing selected, as after clearSelection, no day gets the highlight.
        if (EmptyUtils.isNull(selectedDate)) {
          return false;
        }
        // Year, month and day are compared one by one, so only the selected day is colored.
        if (selectedDate.getYear() == calendarDay.getYear() && selectedDate.getMonth() == calendarDay.getMonth() && selectedDate.getDay() == calendarDay.getDay()) {
          z = true;
        }
        return z;
      }

      @Override
      public void decorate(DayViewFacade f) {
        f.addSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(TodayActivity.this, R.attr.colorPrimary)));
      }
    });
    this.calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
      @Override
      public void onMonthChanged(MaterialCalendarView materialCalendarView, CalendarDay calendarDay) {
        currentMonth = calendarDay;
        // Visibility 0 is VISIBLE; while the calendar is hidden, month changes still update
        // currentMonth but leave the toolbar title alone.
        if (materialCalendarView.getVisibility() == 0) {
          materialCalendarView.invalidateDecorators();
          updateTitle(calendarDay);
        }
      }
    });
    this.calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
      @Override
      public void onDateSelected(MaterialCalendarView materialCalendarView, CalendarDay calendarDay, boolean z) {
        materialCalendarView.invalidateDecorators();
        // updateTitle returns midnight of the chosen day, which is reused as the day to query.
        Calendar updateTitle = updateTitle(calendarDay);
        loadNotesByDate(updateTitle);
      }
    });
    // The calendar starts in week mode showing today, with today selected.
    setCalendarMode(CalendarMode.WEEKS);
    this.calendarView.setCurrentDate(CalendarDay.today(), false);
    this.calendarView.setDateSelected(CalendarDay.today(), true);
    this.viewPager = (ViewPager) findViewById(R.id.view_pager);
    this.viewPager.setPageTransformer(true, new AccordionTransformer());
    // The pages are the pager's own children: instantiateItem returns child i, so the layout must
    // hold three; destroyItem removes nothing, so they stay in place.
    this.viewPager.setAdapter(new PagerAdapter() {
      @Override
      public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
      }

      @Override
      public int getCount() {
        return 3;
      }

      @Override
      public Object instantiateItem(ViewGroup viewGroup, int i) {
        return viewGroup.getChildAt(i);
      }

      @Override
      public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        boolean isView = obj instanceof View;
      }
    });
    this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int i) {
        // With the calendar shown, page 0 steps back one day and page 2 forward one; with it
        // hidden, both just return to the middle page.
        if (i == 0) {
          if (calendarView.getVisibility() == 0) {
            CalendarDay selectedDate = calendarView.getSelectedDate();
            Calendar instance = Calendar.getInstance();
            // Sets the time to 00:00 of the selected day, keeping the seconds and milliseconds of
            // the current time.
            instance.set(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), 0, 0);
            // Calendar carries the change across month and year ends, so day 1 of January becomes
            // day 31 of the December before.
            instance.add(5, -1);
            // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; the zero-based month passes to
            // the CalendarDay unchanged.
            CalendarDay calendarDay = CalendarDay.from(instance.get(1), instance.get(2), instance.get(5));
            // The old selection is cleared first so only the new day ends up selected.
            calendarView.clearSelection();
            calendarView.setCurrentDate(calendarDay, true);
            calendarView.setDateSelected(calendarDay, true);
            calendarView.invalidateDecorators();
            loadNotesByDate(instance);
            return;
          }
          viewPager.setCurrentItem(1, true);
        } else if (i == 2) {
          if (calendarView.getVisibility() == 0) {
            CalendarDay selectedDate2 = calendarView.getSelectedDate();
            Calendar instance2 = Calendar.getInstance();
            instance2.set(selectedDate2.getYear(), selectedDate2.getMonth(), selectedDate2.getDay(), 0, 0);
            instance2.add(5, 1);
            CalendarDay calendarDay2 = CalendarDay.from(instance2.get(1), instance2.get(2), instance2.get(5));
            calendarView.clearSelection();
            calendarView.setCurrentDate(calendarDay2, true);
            calendarView.setDateSelected(calendarDay2, true);
            calendarView.invalidateDecorators();
            loadNotesByDate(instance2);
            return;
          }
          viewPager.setCurrentItem(1, true);
        }
      }

      @Override
      public void onPageScrolled(int i, float f, int i2) {
      }

      @Override
      public void onPageScrollStateChanged(int i) {
      }
    });
    // In the plain note list the adapter shows short dates.
    this.noteAdapter = new NoteAdapter2(this, R.layout.item_today);
    this.noteAdapter.setDateType(this.dateType);
    this.noteAdapter.setShortDate(this.showNotesOnly);
    this.noteAdapter.setHideMetadata(false);
    this.noteAdapter.setClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(View view, Object object) {
        openNote(view, (NoteEntity) object);
      }

      // Opens the note in EditorActivity with editing turned off.
      public void openNote(View view, NoteEntity noteEntity) {
        Intent intent = new Intent(TodayActivity.this, EditorActivity.class);
        intent.putExtra("key_note_entity", noteEntity);
        intent.putExtra("key_editable", false);
        startActivity(intent);
      }
    });
    this.noteAdapter.setLongClickListener(new OnItemLongClickListener() {
      @Override
      public void onItemLongClick(View view, Object object) {
        showNoteDialog(view, (NoteEntity) object);
      }

      public void showNoteDialog(View view, NoteEntity noteEntity) {
        NoteCardDialog noteCardDialog = new NoteCardDialog(TodayActivity.this);
        noteCardDialog.setNote(noteEntity);
        noteCardDialog.show();
      }
    });
    this.noteAdapter.setMenuListener(new TodayNoteMenuListener(this));
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int i, int i2) {
      }

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int i) {
        // canScrollVertically(1) is false at the bottom; hasMoreNotes is cleared before the
        // request so further scroll-state changes during the load do not fetch the same page
        // again.
        if (!recyclerView.canScrollVertically(1) && hasMoreNotes) {
          hasMoreNotes = false;
          loadNotes(++pageIndex);
        }
      }
    });
    // Up to 128 views of the first item's type are kept for reuse, alongside a 128-view cache.
    this.recyclerView.getRecycledViewPool().setMaxRecycledViews(this.noteAdapter.getItemViewType(0), 128);
    this.recyclerView.setLayoutManager(ViewHelper.createOrientedLinearLayoutManager(this, 1));
    this.recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
    this.recyclerView.setItemViewCacheSize(128);
    this.recyclerView.setAdapter(this.noteAdapter);
  }

  /**
   * Builds a fresh key set in the background from every note, then swaps it in on success, so the
   * dot decorator reads the old set until the new one is complete. On error the old keys stay.
   */
  private void loadNoteDates() {
    final Set keys = new HashSet();
    AsyncTaskRunner.execute(new BackgroundTask() {
      @Override
      public List doInBackground() {
        List<NoteEntity> listNotes = noteRepository.listNotes();
        for (NoteEntity noteEntity : listNotes) {
          String formatWithPattern = DateFormatUtils.formatWithPattern(SortField.CREATION == dateType ? noteEntity.getCreationDate() : noteEntity.getModificationDate(), "yyyy/MM/dd");
          keys.add(formatWithPattern);
        }
        return listNotes;
      }
    }, new TaskCallback() {
      @Override
      public void onError() {
      }

      @Override
      public void onSuccess(Object object) {
        refreshCalendar((List) object);
      }

      public void refreshCalendar(List list) {
        noteDateKeys = keys;
        calendarView.invalidateDecorators();
      }
    });
  }

  /**
   * Loads page i of all notes. Page 0 replaces the list and scrolls to the top; later pages append
   * and scroll to the old count plus one. For example, 30 shown rows plus a page of 30 scrolls to
   * position 31. A page of exactly 30 allows one more fetch, which may come back empty. On error
   * the pager returns to its middle page.
   */
  private void loadNotes(final int i) {
    AsyncTaskRunner.execute(new BackgroundTask() {
      @Override
      public List doInBackground() {
        return noteRepository.listPage(i);
      }
    }, new TaskCallback() {
      @Override
      public void onError() {
        viewPager.setCurrentItem(1, true);
      }

      @Override
      public void onSuccess(Object object) {
        showNotes((List) object);
      }

      public void showNotes(List list) {
        boolean z = false;
        if (i == 0) {
          noteAdapter.replaceAll(list);
          if (list.size() > 0) {
            recyclerView.scrollToPosition(0);
          }
        } else {
          int itemCount = noteAdapter.getItemCount();
          noteAdapter.addAll(list);
          if (list.size() > 0) {
            recyclerView.scrollToPosition(itemCount + 1);
          }
        }
        if (30 <= list.size()) {
          z = true;
        }
        hasMoreNotes = z;
        updateEmptyView(recyclerView);
      }
    });
  }

  /**
   * The mode is kept in a field as well as committed to the calendar's state, since
   * onOptionsItemSelected reads it to choose which way to animate.
   */
  private void setCalendarMode(CalendarMode calendarMode) {
    this.calendarMode = calendarMode;
    this.calendarView.state().edit().setCalendarDisplayMode(calendarMode).commit();
  }

  /**
   * Builds a Calendar at 00:00 of the given day, titles the toolbar with its month and year, and
   * returns that Calendar for loading notes.
   */
  private Calendar updateTitle(CalendarDay calendarDay) {
    Calendar c = Calendar.getInstance();
    c.set(calendarDay.getYear(), calendarDay.getMonth(), calendarDay.getDay(), 0, 0);
    this.toolbar.setTitle(DateFormatUtils.formatWithPattern(c.getTimeInMillis(), "MMMM yyyy"));
    return c;
  }

  /**
   * In the background each note gets the new folder id, an empty entity tag, the current time as
   * modification date and this device, and is saved; a "move_note" event is posted per note. Date
   * keys are rebuilt, since modification dates changed. On success each row at the note's stored
   * position is replaced and faded in.
   */
  final void moveNotes(final List list, final FolderEntity folderEntity) {
    AsyncTaskRunner.execute(new BackgroundTask() {
      @Override
      public List doInBackground() {
        for (NoteEntity noteEntity : (List<NoteEntity>) list) {
          noteEntity.setFolderId(folderEntity.getId());
          noteEntity.setEntityTag("");
          noteEntity.setModificationDate(System.currentTimeMillis());
          noteEntity.setDevice(DeviceUtils.getDevice());
          GreenDaoManager.updateEntities(noteEntity);
          postEvent(new MessageEvent("move_note", noteEntity, folderEntity));
        }
        loadNoteDates();
        return list;
      }
    }, new TaskCallback() {
      @Override
      public void onError() {
        showError();
      }

      @Override
      public void onSuccess(Object object) {
        updateMovedNotes((List) object);
      }

      public void updateMovedNotes(List list) {
        dismissLoading();
        Iterator it = list.iterator();
        while (it.hasNext()) {
          NoteEntity noteEntity = (NoteEntity) it.next();
          int position = noteEntity.getPosition();
          TodayActivity.this.noteAdapter.set(position, noteEntity);
          CardViewHelper.fadeInCard(TodayActivity.this.recyclerView.findViewHolderForAdapterPosition(position));
        }
      }
    });
  }

  /**
   * Each note is discarded through NoteActions and a "trash_note" event is posted for it; date
   * keys are rebuilt, and on success every note is removed from the adapter.
   */
  final void trashNotes(final List list) {
    AsyncTaskRunner.execute(new BackgroundTask() {
      @Override
      public List doInBackground() {
        for (NoteEntity noteEntity : (List<NoteEntity>) list) {
          NoteActions.discardNote(noteEntity);
          TodayActivity.this.postEvent(new MessageEvent("trash_note", noteEntity));
        }
        TodayActivity.this.loadNoteDates();
        return list;
      }
    }, new TaskCallback() {
      @Override
      public void onError() {
        showError();
      }

      @Override
      public void onSuccess(Object object) {
        removeTrashedNotes((List) object);
      }

      public void removeTrashedNotes(List list) {
        dismissLoading();
        Iterator it = list.iterator();
        while (it.hasNext()) {
          noteAdapter.remove((NoteEntity) it.next());
        }
      }
    });
  }

  /**
   * Loads every note of one day, replacing the list with no line limit and animating the layout;
   * hasMoreNotes is cleared so reaching the bottom does not page in the full list. On error the
   * pager returns to its middle page.
   */
  private void loadNotesByDate(final Calendar calendar) {
    AsyncTaskRunner.execute(new BackgroundTask() {
      @Override
      public List doInBackground() {
        return noteRepository.listAllForDay(calendar);
      }
    }, new TaskCallback() {
      @Override
      public void onError() {
        viewPager.setCurrentItem(1, true);
      }

      @Override
      public void onSuccess(Object object) {
        showNotesForDate((List) object);
      }

      public void showNotesForDate(List list) {
        noteAdapter.setMaxLines(Integer.MAX_VALUE);
        noteAdapter.replaceAll(list);
        recyclerView.scheduleLayoutAnimation();
        hasMoreNotes = false;
        updateEmptyView(recyclerView);
      }
    });
  }

  /**
   * Opens the calendar when i is 0, animating its height from 0 up to i2; any other i closes it,
   * from i2 down to 0. Opening makes it visible and selects today at the start. At the end the
   * height goes back to WRAP_CONTENT (-2) so the calendar sizes itself again, and a close also
   * clears the selection and sets it GONE (8). Runs 300 ms after a 100 ms delay.
   */
  private void animateCalendarVisibility(final int i, final int i2) {
    ValueAnimator ofInt = ValueAnimator.ofInt(0, i2);
    ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        ViewGroup.LayoutParams layoutParams = calendarView.getLayoutParams();
        if (i == 0) {
          layoutParams.height = intValue;
        } else {
          layoutParams.height = i2 - intValue;
        }
        calendarView.setLayoutParams(layoutParams);
      }
    });
    ofInt.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) calendarView.getLayoutParams();
        layoutParams.height = -2;
        calendarView.setLayoutParams(layoutParams);
        if (i != 0) {
          calendarView.clearSelection();
          calendarView.setVisibility(8);
        }
        invalidateOptionsMenu();
      }

      @Override
      public void onAnimationStart(Animator animator) {
        if (i == 0) {
          calendarView.setVisibility(0);
          calendarView.setCurrentDate(CalendarDay.today(), true);
          calendarView.setDateSelected(CalendarDay.today(), true);
          calendarView.invalidateDecorators();
        }
      }
    });
    ofInt.setDuration(300).setStartDelay(100);
    ofInt.start();
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The stored item margin, or the dimension default, pads all four sides, with the toolbar
    // height added at the bottom.
    int i = PreferenceUtils.getInt("key_item_margin", ThemeUtils.getDimenPixelSize(R.dimen.item_margin));
    setRecyclerPadding(this.recyclerView, i, i, i, i + this.toolbarHeight);
    setCalendarMode(CalendarMode.MONTHS);
    // The height is measured without limit (UNSPECIFIED) so it reports the calendar's full month
    // height; the same is done next for weeks.
    this.calendarView.measure(View.MeasureSpec.makeMeasureSpec(0, Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(0, 0));
    this.monthCalendarHeight = this.calendarView.getMeasuredHeight();
    // Week mode is measured last, so the calendar ends in week mode and hidden, the state the
    // week-height opening animation expects.
    setCalendarMode(CalendarMode.WEEKS);
    this.calendarView.measure(View.MeasureSpec.makeMeasureSpec(0, Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(0, 0));
    this.weekCalendarHeight = this.calendarView.getMeasuredHeight();
    this.calendarView.setVisibility(8);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_today);
    // Without the extra, the day view with the calendar is used.
    this.showNotesOnly = getIntent().getBooleanExtra("key_show_notes", false);
    try {
      initViews();
    } catch (Exception e) {
      // A failure while building views is logged and onCreate goes on.
      AppLog.logException(e);
    }
    runOnInit(new Runnable() {
      @Override
      public void run() {
        // The plain list starts again from page 0; otherwise the calendar opens at week height and
        // today's notes load.
        if (showNotesOnly) {
          loadNotes(pageIndex = 0);
          return;
        }
        animateCalendarVisibility(0, weekCalendarHeight);
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        loadNotesByDate(instance);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_today, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Finds the row by note id; a move or modify replaces it and a trash removes it, while a
   * negative position means the note is not shown and nothing changes. Errors are logged, and the
   * empty view is refreshed in every case.
   */
  @Override
  public void onMessageEvent(MessageEvent messageEvent) {
    String action = messageEvent.getAction();
    NoteEntity note = messageEvent.getNote();
    try {
      if ("modify_note".equals(action) || "move_note".equals(action)) {
        int findPosition = this.noteAdapter.findPosition(note.getId());
        if (findPosition >= 0) {
          this.noteAdapter.set(findPosition, note);
        }
      } else if ("trash_note".equals(action)) {
        int findPosition2 = this.noteAdapter.findPosition(note.getId());
        if (findPosition2 >= 0) {
          this.noteAdapter.removeAt(findPosition2);
        }
      }
    } catch (Exception e) {
      AppLog.logException(e);
    } finally {
      updateEmptyView(this.recyclerView);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // A hidden calendar (8, GONE) opens in week mode; a shown one grows from weeks to months or
    // shrinks back, switching the stored mode to match. Full dates are shown in the list after any
    // toggle.
    if (R.id.action_calendar == item.getItemId()) {
      if (8 == this.calendarView.getVisibility()) {
        setCalendarMode(CalendarMode.WEEKS);
        animateCalendarVisibility(0, this.weekCalendarHeight);
      } else {
        CalendarMode calendarMode = this.calendarMode;
        CalendarMode bVar = CalendarMode.WEEKS;
        if (bVar == calendarMode) {
          animateCalendarHeight(this.weekCalendarHeight, this.monthCalendarHeight);
          setCalendarMode(CalendarMode.MONTHS);
        } else if (CalendarMode.MONTHS == calendarMode) {
          animateCalendarHeight(this.monthCalendarHeight, this.weekCalendarHeight);
          setCalendarMode(bVar);
        }
      }
      this.noteAdapter.setShortDate(false);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Dots are rebuilt each time the screen starts, so notes changed elsewhere appear on the
   * calendar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    loadNoteDates();
  }
}
