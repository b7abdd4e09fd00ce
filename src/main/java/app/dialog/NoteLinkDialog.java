/*
 * Lists the note titles of one folder and hands a tapped note to the listener set through
 * setOnNoteClickListener. The folder starts as the default folder. Tapping the title opens a
 * FolderPopup below it, and choosing a different folder updates the title, closes the popup and
 * reloads the list. Loading runs the folder query in the background and fills the adapter with the
 * result. The title's end drawable is swapped between the arrow drawables of arrowHelper as the
 * popup opens and closes.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NoteTitleAdapter;
import app.animation.ExpandArrowDrawable;
import app.base.BaseDialog;
import app.base.BaseModel;
import app.log.AppLog;
import app.note.query.NoteQueryHelper;
import app.notes.text.FolderManager;
import app.notes.text.ThemeUtils;
import app.popup.FolderPopup;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.util.List;

public class NoteLinkDialog extends BaseDialog {

    /**
     * Holds the folder whose notes are shown; it is replaced only when a different folder is
     * picked in the popup.
     */
    private FolderEntity folder = FolderManager.getInstance().getDefaultFolder();
    private RecyclerView recyclerView;
    private NoteTitleAdapter adapter;
    private TextView titleView;
    private BaseListAdapter.OnItemClickListener listener;
    private ExpandArrowDrawable arrowHelper;

    public NoteLinkDialog(Context context) {
        super(context);
        // The arrows are tinted with the theme's primary text colour.
        arrowHelper = new ExpandArrowDrawable(context, ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
    }

    /**
     * The query uses the folder passed in at call time; an empty result clears the adapter instead
     * of replacing its items, and the list's empty state is refreshed in both cases.
     */
    private void loadNotes(FolderEntity folder) {
        AsyncTaskRunner.execute(new BackgroundTask<List<NoteEntity>>() {
            @Override
            public List<NoteEntity> doInBackground() {
                return new NoteQueryHelper().listInFolder(folder);
            }
        }, new TaskCallback<List<NoteEntity>>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(List<NoteEntity> entities) {
                showNotes(entities);
            }

            public void showNotes(List<NoteEntity> entities) {
                if (EmptyUtils.isEmptyCollection(entities)) {
                    adapter.clear2();
                } else {
                    adapter.replaceAll(entities);
                }
                updateEmptyState(recyclerView);
            }
        });
    }

    private void showFolderPopup(Context context) {
        // The popup is as wide as the toolbar and drops from the title, offset vertically by the
        // dp_8 dimension.
        int width = findViewById(R.id.material_toolbar).getWidth();
        FolderPopup popup = new FolderPopup(context, width);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any dismissal, including the one after a folder is chosen, switches the title to
                // the down arrow.
                arrowHelper.animateDownArrow(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        titleView.setCompoundDrawablesRelative(null, null, arrowHelper.getDownArrow(), null);
                    }
                });
            }
        });
        popup.setItemListener(new BaseListAdapter.OnItemActionListener() {
            public void onFolderSelected(View v, FolderEntity entity) {
                // Picking the folder already shown does nothing and leaves the popup open.
                if (!BaseModel.equals(folder, entity)) {
                    folder = entity;
                    titleView.setText(folder.getName());
                    titleView.setCompoundDrawablesRelative(null, null, arrowHelper.getDownArrow(), null);

                    arrowHelper.animateDownArrow(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Dismissing here also fires the dismiss listener above, and the notes
                            // for the new folder load in the background.
                            popup.dismiss();
                            loadNotes(folder);
                        }
                    });
                }
            }

            @Override
            public void onItemAction(View v, Object object) {
                onFolderSelected(v, (FolderEntity) object);
            }
        });
        popup.showAsDropDown(titleView, 0, getResourcesSafely().getDimensionPixelSize(R.dimen.dp_8));
        popup.updateFolder(folder, false);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(folder.getName());
        titleView.setCompoundDrawablesRelative(null, null, arrowHelper.getRightArrow(), null);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup opens at the start of the arrow animation, not after it ends.
                arrowHelper.animateRightArrow(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        titleView.setCompoundDrawablesRelative(null, null, arrowHelper.getRightArrow(), null);
                        showFolderPopup(context);
                    }
                });
            }
        });

        adapter = new NoteTitleAdapter(context, R.layout.item_note_link);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            public void onNoteClicked(View view, NoteEntity entity) {
                // Without a listener, note taps are ignored; an exception from the listener is
                // logged instead of propagating.
                if (!EmptyUtils.isNull(listener)) {
                    try {
                        listener.onItemClick(view, entity);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onItemClick(View view, Object object) {
                onNoteClicked(view, (NoteEntity) object);
            }
        });

        recyclerView = findViewById(R.id.recycler_view_notes);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public void setOnNoteClickListener(BaseListAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_note_link);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Loading starts after initViews because showNotes needs the adapter and list built there;
        // it sits outside the try, so it still runs if binding failed.
        loadNotes(folder);
    }

}
