/*
 * Searches notes as the user types and lets them narrow results by recent keyword, preset time
 * range or calendar date. Text changes in the search field flow to the list fragment's filter and
 * to the shared KeywordStore, which is saved when the screen stops. The same options bottom sheet
 * opens from the menu and from a pull-to-refresh gesture, and each choice in it calls a different
 * load method on the fragment. The fragment is reused after recreation and attached only once the
 * window exists.
 */
package com.telvira.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import app.base.BaseFragment;
import app.dialog.SearchOptionsDialog;
import app.notes.ui.NoteListFragment3;
import app.util2.EmptyUtils;
import app.log.AppLog;
import app.util.KeyboardUtils;
import app.util.KeywordStore;

import java.util.Calendar;

public class SearchActivity extends ExtendedActivity {

    private EditText searchEditText;
    /**
     * Created eagerly so listeners in initViews have a target; onCreate swaps in the restored
     * instance after recreation, so this must not be replaced after initViews runs.
     */
    private NoteListFragment3 noteListFragment = new NoteListFragment3();

    private void initViews() {
        toolbar = setupToolbar(R.string.search);
        searchEditText = findViewById(R.id.et_search);
        searchEditText.setHint(getString(R.string.search_notes));
        searchEditText.setVisibility(View.VISIBLE);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    event.getAction();
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Makes onPrepareOptionsMenu run again so the clean action shows or hides as the
                // field becomes non-empty or empty.
                invalidateOptionsMenu();
                if (!TextUtils.isEmpty(s)) {
                    // Called on every change, so typing cat passes c, ca and cat in turn.
                    KeywordStore.getInstance().addKeyword(s.toString());
                }
                noteListFragment.filterNotes(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        noteListFragment.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull on the list opens the search options instead of reloading.
                showSearchOptions();
            }
        });
    }

    private void showSearchOptions() {
        SearchOptionsDialog dialog = new SearchOptionsDialog(SearchActivity.this);
        dialog.setKeywordClickListener(new BaseListAdapter.OnItemClickListener<CharSequence>() {
            @Override
            public void onItemClick(View view, CharSequence data) {
                dialog.setBottomSheetState(6);
                searchEditText.setText(data);
            }
        });

        dialog.setKeywordActionListener(new BaseListAdapter.OnItemActionListener<CharSequence>() {
            @Override
            public void onItemAction(View view, CharSequence data) {
                dialog.setBottomSheetState(6);
                // Matches on the localized labels, so a keyword action whose text is none of these
                // four does nothing.
                if (TextUtils.equals(getString(R.string.today), data)) {
                    noteListFragment.loadTodayNotes();
                } else if (TextUtils.equals(getString(R.string.yesterday), data)) {
                    noteListFragment.loadYesterdayNotes();
                } else if (TextUtils.equals(getString(R.string.last_7_days), data)) {
                    noteListFragment.loadRecentDays(7);
                } else if (TextUtils.equals(getString(R.string.last_15_days), data)) {
                    noteListFragment.loadRecentDays(15);
                }
            }
        });

        dialog.setDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                dialog.setBottomSheetState(6);
                Calendar calendar = Calendar.getInstance();
                int year = date.getYear();
                // CalendarDay months are 0-based, like Calendar's
                int month = date.getMonth();
                int day = date.getDay();
                // Only hour and minute are reset; seconds and milliseconds keep the values from
                // getInstance, so picking a day at 14:35:12.300 gives that day at 00:00:12.300.
                calendar.set(year, month, day, 0, 0);
                noteListFragment.loadNotesByDate(calendar);
            }
        });

        dialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button refocuses the field; other buttons just let the sheet
                // close.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CharSequence text = searchEditText.getText();
                            // After 200 ms the cursor is placed after the last character and the
                            // keyboard is shown again.
                            searchEditText.setSelection(EmptyUtils.isNull(text) ? 0 : text.length());
                            KeyboardUtils.showKeyboard(searchEditText);
                        }
                    }, 200L);
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips the add when a fragment is already in the container, such as after recreation, so
        // the list is never added twice.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, noteListFragment, BaseFragment.className);
        // Commits at once and tolerates saved state, so the fragment exists before any later call
        // into it.
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews so the listeners bind to the fragment that is actually shown.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (restored instanceof NoteListFragment3) {
            noteListFragment = (NoteListFragment3) restored;
        }
        setContentView(R.layout.activity_search);
        try {
            initViews();
        } catch (Exception exception) {
            AppLog.logException(exception);
        }

        // Posted so the keyboard request runs after the layout is in place rather than during
        // onCreate.
        post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(searchEditText);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_with_keywords, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_clean == item.getItemId()) {
            // Emptying the text fires onTextChanged, which hides this action again and refreshes
            // the list filter.
            searchEditText.setText("");
            KeyboardUtils.showKeyboard(searchEditText);
        } else if (R.id.action_recent_searches == item.getItemId()) {
            showSearchOptions();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (TextUtils.isEmpty(searchEditText.getText())) {
            menu.findItem(R.id.action_clean).setVisible(false);
        } else {
            menu.findItem(R.id.action_clean).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keywords gathered while typing are held in memory until here, so they are written
        // whenever the screen leaves view.
        KeywordStore.getInstance().saveKeywords();
    }

}
