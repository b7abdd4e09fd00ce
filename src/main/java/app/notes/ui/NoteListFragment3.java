/*
 * Shows a list of notes filled by queries on listState and keeps it in step with note events. Each
 * load or filter method runs a query through AsyncTaskRunner. On completion it sets the adapter's
 * query, replaces the adapter contents and refreshes the empty state. Only filterNotes passes its
 * own text as the query; the others pass "". The popup built in showItemMenu hands clicks to
 * SearchNoteMenuListener, which calls back into this fragment. onCreateView reuses one cached root
 * view and adds the scroll listener only when it builds that view.
 */
package app.notes.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;

import java.util.Calendar;
import java.util.List;

import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;
import app.log.AppLog;
import app.event.MessageEvent;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

public class NoteListFragment3 extends NoteListFragment {

    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    /**
     * Passes each scroll state change to the adapter, and rebinds every row once scrolling goes
     * idle.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            noteAdapter.setScrollState(newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                noteAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void showItemMenu(NoteEntity note, View view) {
        PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(attachedContext, R.style.PopupMenuStyle), view, Gravity.BOTTOM);
        popupMenu.setOnMenuItemClickListener(new SearchNoteMenuListener(this, note));
        Menu menu = popupMenu.getMenu();
        // Item ids are not used to dispatch clicks: SearchNoteMenuListener compares titles against
        // the same string resources, so these titles must match those lookups.
        menu.add(Menu.NONE, 0, 0, getString(R.string.move));
        menu.add(Menu.NONE, 1, 0, R.string.copy);
        menu.add(Menu.NONE, 2, 0, R.string.share);
        // Group 1 starts here, so the divider enabled below separates favorites and trash from
        // move, copy and share. Exactly one of the two favorites items is visible, chosen by
        // note.isStarred().
        menu.add(1, 3, 0, getString(R.string.add_to_favorites)).setVisible(!note.isStarred());
        menu.add(1, 4, 0, getString(R.string.remove_from_favorites)).setVisible(note.isStarred());
        menu.add(1, 5, 0, getString(R.string.move_to_trash));
        MenuCompat.setGroupDividerEnabled(menu, true);
        popupMenu.show();
    }

    /**
     * Runs the date query as the background task and swaps the result into the adapter in
     * onPostExecute. The query is cleared so no search text stays set on the results.
     */
    public void loadNotesByDate(final Calendar calendar) {
        AsyncTaskRunner.execute(new BackgroundTask() {
            @Override
            public List doInBackground() {
                return listState.queryByDate(calendar);
            }
        }, new TaskCallback() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object result) {
                updateList((List) result);
            }

            public void updateList(List data) {
                noteAdapter.setQuery("");
                noteAdapter.replaceAll(data);
                updateEmptyState(recyclerView);
            }
        });
    }

    /**
     * Same result handling as loadNotesByDate, using every note from listState.queryAll().
     */
    public void loadAllNotes() {
        AsyncTaskRunner.execute(new BackgroundTask() {
            @Override
            public List doInBackground() {
                return listState.queryAll();
            }
        }, new TaskCallback() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object result) {
                updateList((List) result);
            }

            public void updateList(List data) {
                noteAdapter.setQuery("");
                noteAdapter.replaceAll(data);
                updateEmptyState(recyclerView);
            }
        });
    }

    /**
     * Same flow as loadAllNotes, limited to starred notes.
     */
    public void loadStarredNotes() {
        AsyncTaskRunner.execute(new BackgroundTask() {
            @Override
            public List doInBackground() {
                return listState.queryStarred();
            }
        }, new TaskCallback() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object result) {
                updateList((List) result);
            }

            public void updateList(List data) {
                noteAdapter.setQuery("");
                noteAdapter.replaceAll(data);
                updateEmptyState(recyclerView);
            }
        });
    }

    /**
     * The category id is passed unchanged to listState.queryByCategory; no check is made here.
     */
    public void loadNotesByCategory(final int id) {
        AsyncTaskRunner.execute(new BackgroundTask() {
            @Override
            public List doInBackground() {
                return listState.queryByCategory(id);
            }
        }, new TaskCallback() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object result) {
                updateList((List) result);
            }

            public void updateList(List data) {
                noteAdapter.setQuery("");
                noteAdapter.replaceAll(data);
                updateEmptyState(recyclerView);
            }
        });
    }

    /**
     * The today, yesterday and recent-days filters share the loadNotes helper instead of each
     * declaring a full callback.
     */
    public void loadTodayNotes() {
        loadNotes(new BackgroundTask() {
            @Override
            public List doInBackground() {
                return listState.listToday();
            }
        });
    }

    public void loadYesterdayNotes() {
        loadNotes(new BackgroundTask() {
            @Override
            public List doInBackground() {
                return listState.listYesterday();
            }
        });
    }

    /**
     * days goes straight to listState.listLastDays with no range check.
     */
    public void loadRecentDays(final int days) {
        loadNotes(new BackgroundTask() {
            @Override
            public List doInBackground() {
                return listState.listLastDays(days);
            }
        });
    }

    /**
     * Same flow as loadNotesByDate, for the date filters of the search options.
     */
    private void loadNotes(BackgroundTask task) {
        // Only onPostExecute is overridden. The result is cast to List, so the task passed in must
        // return a List.
        AsyncTaskRunner.execute(task, new TaskCallback() {
            @Override
            public void onPostExecute(Object result) {
                noteAdapter.setQuery("");
                noteAdapter.replaceAll((List) result);
                updateEmptyState(recyclerView);
            }
        });
    }

    /**
     * Null or empty text skips the query: TextUtils.isEmpty treats null as empty, and the list is
     * cleared with the query reset. For example, filterNotes("") clears the rows and shows the
     * empty state. filterNotes("ab") runs listState.search and sets "ab" as the adapter query
     * alongside the results.
     */
    public void filterNotes(final CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            noteAdapter.setQuery("");
            noteAdapter.clear2();
            updateEmptyState(recyclerView);
        } else {
            AsyncTaskRunner.execute(new BackgroundTask() {
                @Override
                public List doInBackground() {
                    return listState.search(text);
                }
            }, new TaskCallback() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(Object result) {
                    updateList((List) result);
                }

                public void updateList(List data) {
                    noteAdapter.setQuery(text);
                    noteAdapter.replaceAll(data);
                    updateEmptyState(recyclerView);
                }
            });
        }
    }

    /**
     * onRefresh forwards to this listener. While it is null, a pull-to-refresh only stops the
     * spinner.
     */
    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the adapter and shows the empty state right away, before any load has completed.
        noteAdapter.setEnabled(true);
        updateEmptyState(recyclerView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call super builds the view and the scroll listener is added once. On later
        // calls the cached view is detached from its old parent, because Android's ViewGroup
        // refuses to add a view that still has a parent.
        if (EmptyUtils.isNull(rootView)) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            recyclerView.addOnScrollListener(scrollListener);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (!EmptyUtils.isNull(parent)) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onMessageEvent(MessageEvent messageEvent) {
        // Modify and move events replace the matching row in place, and trash events remove it.
        // Any other action only refreshes the empty state. A note that is not in the adapter
        // (findPosition below 0) is ignored. An exception, such as from a null note, is logged,
        // and the finally block still updates the empty state.
        String action = messageEvent.getAction();
        NoteEntity noteEntity = messageEvent.getNote();
        try {
            if ("modify_note".equals(action) || "move_note".equals(action)) {
                int index = noteAdapter.findPosition(noteEntity.getId());
                if (index >= 0) noteAdapter.set(index, noteEntity);
            } else if ("trash_note".equals(action)) {
                int index = noteAdapter.findPosition(noteEntity.getId());
                if (index >= 0) noteAdapter.removeAt(index);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            updateEmptyState(recyclerView);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once. Any real refresh is delegated to refreshListener, and
        // exceptions it throws are logged, not rethrown.
        refreshLayout.setRefreshing(false);
        if (!EmptyUtils.isNull(refreshListener)) {
            try {
                refreshListener.onRefresh();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
