/*
 * Shows a scrolling month calendar, from fifty years back to a hundred years ahead, and marks the
 * days that have notes in the current folder. loadNoteDates builds a map of day keys to attachment
 * paths on a background task, swaps it into noteDates and invalidates the picker so both cell
 * decorators run again. The second decorator reads noteDates to style each cell: an image or video
 * thumbnail, an attach icon, or a plain focus background. The first decorator handles taps: days
 * with notes open a TodayDialog, other days open a popup, and both can forward the date to
 * dateClickListener. setFolder must run before loadNoteDates, because the background query reads
 * folder.
 */
package app.notes.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.base.BaseFragment;
import app.dialog.DateTimePickerDialog;
import app.dialog.TodayDialog;
import app.dialog.callback.DateSelectListener;
import app.callback.DialogCallback;
import app.event.MessageEvent;
import app.log.AppLog;
import app.note.query.NoteQueryHelper;
import app.notes.text.ThemeUtils;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.DrawableHelper;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;
import app.util2.MimeTypes;
import app.util2.MimeTypes.MimeCategory;
import com.telvira.android.view.ViewBackgrounds;

public class CalendarFragment extends BaseFragment {

    /**
     * Cached across onCreateView calls, so the layout, listeners and decorators are built only
     * once for each fragment instance.
     */
    private View rootView;
    /**
     * Weekday header row; onViewCreated casts every child to TextView and reads one label per
     * child, so it may not have more children than R.array.weeks has entries.
     */
    private LinearLayout weekLayout;
    private CalendarPickerView calendarPicker;
    // Day key ("yyyy/MM/dd") -> ';'-joined attachment paths of the notes created that day
    private Map noteDates = new HashMap();
    private NoteQueryHelper noteRepository = new NoteQueryHelper();
    /**
     * Read on the worker thread by loadNoteDates and handed to TodayDialog on tap, so it must be
     * set before either runs.
     */
    private FolderEntity folder;
    /**
     * Optional; while it is null, the "new note" item and the TodayDialog negative button only
     * close their popup or dialog.
     */
    private DateSelectListener dateClickListener;

    public void loadNoteDates() {
        // A new map for each call, captured by both anonymous classes; it is filled completely
        // before refreshViews assigns it, so decorators never read a half-built map.
        final Map dates = new HashMap();
        AsyncTaskRunner.execute(new BackgroundTask() {
            @Override
            public List doInBackground() {
                // Runs off the UI thread: a fresh map is built from every note in the folder and
                // swapped in on the UI thread. Every day that has at least one note gets a key, even
                // when none of its notes has an attachment.
                List<NoteEntity> entities = noteRepository.listNotesInFolderUnfiltered(folder);
                for (NoteEntity e : entities) {
                    // Collects this note's resolved attachment paths, joined by ';'.
                    StringBuilder builder = new StringBuilder();
                    String images = e.getImages();
                    if (!TextUtils.isEmpty(images)) {
                        // For example, "a.jpg;b.pdf" gives two entries, each resolved against the
                        // note.
                        String[] split = images.split(";");
                        for (String s : split) {
                            String path2 = AttachmentUtils.getAttachmentPath(e, s);
                            // Entries that resolve to an empty path are dropped, so they never
                            // reach the decorators.
                            if (!TextUtils.isEmpty(path2)) {
                                builder.append(path2);
                                builder.append(";");
                            }
                        }
                        // Removes the trailing separator: "p1;p2;" becomes "p1;p2".
                        if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }
                    }
                    // This key pattern must match the one the decorators use, or days with notes
                    // would lose their markers and click behaviour.
                    String formatDate = DateFormatUtils.formatWithPattern(e.getCreationDate(), "yyyy/MM/dd");
                    // Merging for one day: a first note without attachments stores "", a second
                    // with "x" replaces it with "x", and a third with "y" gives "x;y". A note
                    // without attachments never changes an existing value.
                    if (dates.containsKey(formatDate)) {
                        if (builder.length() > 0) {
                            String previous = (String) dates.get(formatDate);
                            if (TextUtils.isEmpty(previous)) {
                                dates.put(formatDate, builder.toString());
                            } else {
                                dates.put(formatDate, String.join(";", previous, builder.toString()));
                            }
                        }
                    } else {
                        // The first note of a day always creates a key, even with an empty value,
                        // which marks the day as having notes.
                        dates.put(formatDate, builder.toString());
                    }
                }
                // Passed to onPostExecute; refreshViews does not use the list itself.
                return entities;
            }
        }, new TaskCallback() {
            @Override
            public void onPreExecute() {

            }

            public void refreshViews(List notes) {
                noteDates = dates;
                // Re-runs the decorators on visible cells so the markers reflect the new map.
                calendarPicker.invalidateViews();
            }

            @Override
            public void onPostExecute(Object notes) {
                refreshViews((List) notes);
            }
        });
    }

    public void reloadFolder(FolderEntity folder) {
        // Order matters: the folder is set before the reload starts, because the reload queries
        // it.
        setFolder(folder);
        loadNoteDates();
    }

    public void scrollToToday() {
        // Drops the current cell views without requesting a layout; the posted Runnable then
        // selects today on a later pass of the message loop, without smooth scrolling.
        calendarPicker.removeAllViewsInLayout();
        calendarPicker.postDelayed(new Runnable() {
            @Override
            public void run() {
                Date currentTime = new Date();
                calendarPicker.selectDate(currentTime, false);
            }
        }, 0);
    }

    public void showDatePicker() {
        Date currentTime = calendarPicker.getSelectedDate();
        DateTimePickerDialog dialog = new DateTimePickerDialog(attachedContext);
        dialog.setPrimaryHidden(true);
        // No selection falls back to the current time.
        dialog.setTime(EmptyUtils.isNull(currentTime) ? System.currentTimeMillis() : currentTime.getTime());
        dialog.setDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so they pass straight through;
                // hours and minutes are zeroed, while seconds and milliseconds keep the current
                // time's values.
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0);
                // Selection can throw for a date the picker rejects; it is logged so picking in
                // the dialog doesn't crash.
                try {
                    calendarPicker.selectDate(calendar.getTime(), true);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
        dialog.setCallback(new DialogCallback<DateTimePickerDialog>() {
            @Override
            public void onPositive(DateTimePickerDialog dialog) {
                Date currentTime = new Date();
                calendarPicker.scrollToDate(currentTime);
            }

            @Override
            public void onNegative(DateTimePickerDialog dialog) {
                // The negative button only closes the dialog; the dismiss listener still reloads.
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every way of closing the dialog, including both buttons and back, so
                // markers refresh after any visit.
                loadNoteDates();
            }
        });
        dialog.show();
    }

    public void setDateClickListener(DateSelectListener dateClickListener) {
        this.dateClickListener = dateClickListener;
    }

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (EmptyUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
            weekLayout = rootView.findViewById(R.id.layout_week);
            // Theme background at alpha 155 of 255, so the calendar shows faintly behind the
            // weekday header.
            weekLayout.setBackgroundColor(ThemeUtils.getThemeColorWithAlpha(attachedContext, 155, R.attr.colorBackground));
            calendarPicker = rootView.findViewById(R.id.calendar_picker_view);
            calendarPicker.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
                @Override
                public void onDateSelected(final Date date) {

                }

                @Override
                public void onDateUnselected(Date date) {

                }
            });

            // Both decorators run for every cell: the first only installs the click handler, and
            // the second sets alpha, background and text style.
            List<CalendarCellDecorator> decorators = new ArrayList<>();
            decorators.add(new CalendarCellDecorator() {
                @Override
                public void decorate(CalendarCellView cellView, Date date) {
                    // A View holds one click listener, so this replaces any the picker set, and
                    // selection is done by hand on the next line.
                    cellView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                calendarPicker.selectDate(date, true);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                            String formatDate = DateFormatUtils.formatWithPattern(date.getTime(), "yyyy/MM/dd");
                            // True for any day with notes, even when the stored path string is
                            // empty.
                            if (noteDates.containsKey(formatDate)) {
                                TodayDialog todayDialog = new TodayDialog(attachedContext);
                                todayDialog.setFolder(folder);
                                todayDialog.setDate(date);
                                todayDialog.setCallback(new DialogCallback<TodayDialog>() {
                                    @Override
                                    public void onNegative(TodayDialog dialog) {
                                        dialog.dismiss();
                                        // The listener fires only from the TodayDialog negative
                                        // button, after the dialog closes.
                                        if (!EmptyUtils.isNull(dateClickListener)) {
                                            try {
                                                dateClickListener.onDateSelected(date);
                                            } catch (Exception e) {
                                                AppLog.logException(e);
                                            }
                                        }
                                    }
                                });
                                todayDialog.show();
                            } else {
                                // Wrapped so the popup uses PopupMenuStyle rather than the
                                // fragment's theme.
                                Context contextWrapper = ThemeUtils.wrapContext(attachedContext, R.style.PopupMenuStyle);
                                PopupMenu popupMenu = new PopupMenu(contextWrapper, v, Gravity.BOTTOM);
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // There is no check of the item: the first item is
                                        // disabled, so only "new note" can reach here, and the
                                        // click is always reported as consumed.
                                        if (!EmptyUtils.isNull(dateClickListener)) {
                                            try {
                                                dateClickListener.onDateSelected(date);
                                            } catch (Exception e) {
                                                AppLog.logException(e);
                                            }
                                        }
                                        return true;
                                    }
                                });
                                Menu menu = popupMenu.getMenu();
                                // Disabled first item that works as a heading with the formatted
                                // date.
                                menu.add(DateFormatUtils.formatDate(1, date.getTime())).setEnabled(false);
                                menu.add(R.string.new_note);
                                popupMenu.show();
                            }
                        }
                    });
                }
            });
            decorators.add(new CalendarCellDecorator() {
                @Override
                public void decorate(CalendarCellView cellView, Date date) {
                    TextView dayOfMonthTextView = cellView.getDayOfMonthTextView();
                    // Cells outside the shown month are dimmed to 35% with their number blanked.
                    // Only the others show note markers.
                    if (cellView.isCurrentMonth()) {
                        cellView.setAlpha(1.0F);
                        // Same key pattern as loadNoteDates.
                        String formatDate = DateFormatUtils.formatWithPattern(date.getTime(), "yyyy/MM/dd");
                        if (noteDates.containsKey(formatDate)) {
                            dayOfMonthTextView.setTextAppearance(R.style.CalendarFocusDay);
                            String path = (String) noteDates.get(formatDate);
                            // A day whose notes have no attachments gets only the focus
                            // background.
                            if (TextUtils.isEmpty(path)) {
                                cellView.setBackgroundResource(R.drawable.selector_calendar_day_focus);
                            } else {
                                try {
                                    // Only the first path of the day decides the cell's look; the
                                    // length guard covers a value made only of separators, which
                                    // splits to an empty array.
                                    String[] pathArray = path.split(";");
                                    if (pathArray.length > 0) {
                                        path = pathArray[0];
                                        // Images and videos get a thumbnail, other attachments an attach icon
                                        if (MimeTypes.matchesCategoryPath(attachedContext, path, MimeCategory.IMAGE) || MimeTypes.matchesCategoryPath(attachedContext, path, MimeCategory.VIDEO)) {
                                            // The bitmap is sized to the cell's measured width,
                                            // which may still be zero if the cell has not been
                                            // laid out yet.
                                            RequestOptions options = new RequestOptions().override(cellView.getMeasuredWidth());
                                            Glide.with(attachedContext)
                                                    .asBitmap()
                                                    .apply(options)
                                                    .load(path)
                                                    .into(new CustomViewTarget<View, Bitmap>(cellView) {
                                                        @Override
                                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                            applyBitmap((Bitmap) resource, transition);
                                                        }

                                                        @Override
                                                        public void onLoadFailed(Drawable errorDrawable) {
                                                            // A failed load falls back to the plain focus
                                                            // background, so the day stays marked.
                                                            cellView.setBackgroundResource(R.drawable.selector_calendar_day_focus);
                                                        }

                                                        @Override
                                                        protected void onResourceCleared(Drawable placeholder) {
                                                            // Once Glide clears the bitmap, the cell keeps a
                                                            // marker instead of showing a recycled image.
                                                            cellView.setBackgroundResource(R.drawable.selector_calendar_day_focus);
                                                        }

                                                        public void applyBitmap(Bitmap bitmap, Transition transition) {
                                                            // Layers from inside out: the bitmap with 4dp
                                                            // rounded corners is the ripple's content, an accent
                                                            // shape with the same radius bounds the ripple, and
                                                            // a 1dp inset leaves a gap between neighbouring
                                                            // cells.
                                                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                                            roundedBitmapDrawable.setCornerRadius(getDimenPixelSize(R.dimen.dp_4));
                                                            int colorAccent = ThemeUtils.getThemeValue(attachedContext, R.attr.colorAccent);
                                                            Drawable mask = ViewBackgrounds.createGradientDrawable(colorAccent, getDimenPixelSize(R.dimen.dp_4));
                                                            RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(colorAccent), roundedBitmapDrawable, mask);
                                                            InsetDrawable insetDrawable = new InsetDrawable(rippleDrawable, getDimenPixelSize(R.dimen.dp_1));
                                                            cellView.setBackground(insetDrawable);
                                                        }
                                                    });
                                        } else {
                                            // Posted so the cell has a measured width: the icon is
                                            // inset by a quarter of it on each side, so a 120px
                                            // cell gets a 30px inset and a 60px icon.
                                            cellView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    InsetDrawable attachmentDrawable = new InsetDrawable(DrawableHelper.createTintedIconDrawable(attachedContext, R.drawable.ic_attach, ThemeUtils.getThemeColorWithAlpha(attachedContext, 105, R.attr.colorOnAccent)), cellView.getMeasuredWidth() / 4);
                                                    Drawable defaultDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.selector_calendar_day_focus, attachedContext.getTheme()));
                                                    // The focus selector sits below and the attach icon,
                                                    // tinted at alpha 105, sits above it.
                                                    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{defaultDrawable, attachmentDrawable});
                                                    cellView.setBackground(layerDrawable);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failure for one cell's path is logged, and the cell keeps
                                    // whatever background it had.
                                    AppLog.logException(e);
                                }
                            }
                        } else {
                            // Days without notes get the plain selector.
                            cellView.setBackgroundResource(R.drawable.selector_calendar_day);
                            // Selected cells and today's cell both use the CalendarToday
                            // style.
                            if (cellView.isSelected()) {
                                dayOfMonthTextView.setTextAppearance(R.style.CalendarToday);
                            } else if (cellView.isToday()) {
                                dayOfMonthTextView.setTextAppearance(R.style.CalendarToday);
                            } else {
                                dayOfMonthTextView.setTextAppearance(R.style.CalendarDay);
                            }
                        }
                    } else {
                        // The number is blanked here and never restored in the in-month branch,
                        // which only sets the text style.
                        cellView.setAlpha(0.35F);
                        cellView.setBackgroundResource(R.drawable.selector_calendar_day);
                        dayOfMonthTextView.setText("");
                    }
                }
            });
            calendarPicker.setDecorators(decorators);
        }
        return rootView;
    }

    @Override
    public void onMessageEvent(MessageEvent messageEvent) {
        // Reloads for every message event, whatever its content.
        loadNoteDates();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        int count = weekLayout.getChildCount();
        String[] weeks = getResources().getStringArray(R.array.weeks);
        List<String> weekList = new ArrayList<>(Arrays.asList(weeks));
        // The first day of the week comes from the default locale, which also drives the picker's
        // own columns through init.
        int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        // R.array.weeks starts on Sunday, as the calendar views read it. Other first days rotate
        // the list to start on that day, e.g. Monday turns [d1..d7] into [d2..d7, d1].
        if (java.util.Calendar.SUNDAY != firstDayOfWeek) {
            // Distance is SUNDAY minus first day: Monday (2) gives 1 - 2 = -1, one step left;
            // Saturday (7) gives -6, which turns [d1..d7] into [d7, d1..d6].
            Collections.rotate(weekList, java.util.Calendar.SUNDAY - firstDayOfWeek);
        }
        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) weekLayout.getChildAt(i);
            textView.setText(weekList.get(i));
        }
        // Range runs from fifty years before now to a hundred years after.
        Calendar min = Calendar.getInstance();
        min.add(Calendar.YEAR, -50);
        Calendar max = Calendar.getInstance();
        max.add(Calendar.YEAR, 100);
        try {
            // Let the picker's private list of numeric-year languages also cover Chinese and Japanese
            Field localeSpecificNumericYearField = calendarPicker.getClass().getDeclaredField("explicitlyNumericYearLocaleLanguages");
            localeSpecificNumericYearField.setAccessible(true);
            // The list is changed in place, so the picker sees the added languages when init
            // formats its month titles.
            ArrayList<String> languageList = (ArrayList<String>) localeSpecificNumericYearField.get(calendarPicker);
            languageList.addAll(Arrays.asList(
                    Locale.CHINESE.getLanguage(),
                    Locale.JAPANESE.getLanguage()
            ));
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            Date currentTime = new Date();
            // Selects today in the default locale; the picker needs this init before selectDate,
            // scrollToDate or getSelectedDate are used.
            calendarPicker.init(min.getTime(), max.getTime(), Locale.getDefault())
                    .withSelectedDate(currentTime);
            // Scrolls to the same currentTime again one second later.
            calendarPicker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    calendarPicker.scrollToDate(currentTime);
                }
            }, 1000L);
        }
    }

    /**
     * The day selected on the calendar; today when none is selected.
     */
    public Calendar getSelectedCalendar() {
        // With no selection, the result keeps the current time of day, not midnight.
        Calendar calendar = Calendar.getInstance();
        Date selectedDate = calendarPicker.getSelectedDate();
        if (!EmptyUtils.isNull(selectedDate)) {
            calendar.setTime(selectedDate);
        }
        return calendar;
    }

    /**
     * Tapping the calendar tab again opens the date picker to jump to another day.
     */
    public void onTabReselected() {
        showDatePicker();
    }
}
