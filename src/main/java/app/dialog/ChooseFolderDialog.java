/*
 * Shows a bottom-anchored list of note categories and passes on a row's menu action, an optional
 * text action, or a newly created category. The setters only store flags and listeners. onCreate
 * inflates the layout, and initViews copies those flags into the views and the CategoryAdapter, so
 * display options must be set before the dialog is shown. The rows are loaded from CategoryManager
 * in onWindowFocusChanged each time the window gains focus, so the list is rebuilt on first show
 * and again after the nested CategoryDialog closes. Listener fields are read only when a click
 * happens, and any exception they throw is logged instead of propagating.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;

import app.adapter.CategoryAdapter;
import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.event.MessageEvent;
import app.log.AppLog;
import app.notes.text.CategoryManager;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

public class ChooseFolderDialog extends BaseDialog {

    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private TextView titleView, subtitleView;
    private TextView actionView;
    private ImageView primaryButton;
    private View.OnClickListener actionClickListener;
    private BaseListAdapter.OnItemClickListener categoryListener;
    private BaseListAdapter.OnItemActionListener folderListener;
    /**
     * Handed to the adapter as its selected folder only in initViews, so calling setFolder after
     * the dialog is shown does not reach the list.
     */
    private FolderEntity folder;
    private CharSequence actionText;
    private boolean allowMultiple;
    /**
     * Drives two things: whether the adapter includes the all entry, and which CategoryManager
     * list is loaded on focus (getCategoriesSortedByOrder when true, getOrderedNonTagCategories
     * when false).
     */
    private boolean showAllFolders;
    /**
     * Hides both the add button and the text action, whatever actionText holds.
     */
    private boolean hideAddButton;

    public ChooseFolderDialog(Context context) {
        super(context, R.style.DialogTranslucent);
        setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        // TextUtils.isEmpty treats null as empty, so an unset title falls back to the actions
        // string; the subtitle below falls back the same way to the select-a-folder string.
        titleView.setText(TextUtils.isEmpty(title) ? getStringById(R.string.actions) : title);
        subtitleView = (TextView) findViewById(R.id.tv_subtitle);
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setText(TextUtils.isEmpty(subtitle) ? getStringById(R.string.select_a_folder) : subtitle);
        primaryButton = (ImageView) findViewById(R.id.iv_primary_button);
        primaryButton.setImageResource(R.drawable.ic_add);
        // With hideAddButton false, an empty actionText shows the add button and hides the text
        // action, and a non-empty one does the reverse; the two are never visible together.
        primaryButton.setVisibility(hideAddButton || !TextUtils.isEmpty(actionText) ? View.GONE : View.VISIBLE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CategoryDialog dialog = new CategoryDialog(context);
                // Both callbacks cast their parameter to CategoryDialog, so they rely on receiving
                // the dialog itself.
                dialog.setListener(new DialogCallback() {
                    @Override
                    public void onNegative(Object parameter) {
                        dismissDialog((CategoryDialog) parameter);
                    }

                    @Override
                    public void onPositive(Object parameter) {
                        createCategory((CategoryDialog) parameter);
                    }

                    public void dismissDialog(CategoryDialog dialog) {
                        dialog.dismiss();
                    }

                    public void createCategory(CategoryDialog dialog) {
                        String name = dialog.getInputText();
                        // An empty name keeps the dialog open and brings the keyboard back instead
                        // of creating a nameless category.
                        if (TextUtils.isEmpty(name)) {
                            dialog.showKeyboard();
                        } else {
                            dialog.dismiss();
                            // The category is created first and then announced with a
                            // create_category event carrying the new entity.
                            CategoryEntity category = CategoryManager.getInstance().createCategory(name, dialog.getColor());
                            postEvent(new MessageEvent("create_category", category));
                            // Deferred through postToDecor so it runs after the current click has
                            // finished; it redraws the rows and scrolls back to the first one.
                            postToDecor(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemsChanged();
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            });
                        }
                    }
                });
                dialog.show();
            }
        });
        actionView = (TextView) findViewById(R.id.tv_action);
        actionView.setText(actionText);
        // INVISIBLE rather than GONE, so the hidden text action still keeps its space in the
        // layout.
        actionView.setVisibility(hideAddButton || TextUtils.isEmpty(actionText) ? View.INVISIBLE : View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, so setActionClickListener works even after the dialog is
                // shown; with no listener the tap does nothing.
                if (!EmptyUtils.isNull(actionClickListener)) {
                    try {
                        actionClickListener.onClick(view);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        adapter = new CategoryAdapter(context, R.layout.item_category);
        // These options are copied once here, so the setters have no effect on the adapter after
        // onCreate.
        adapter.setIncludeAll(showAllFolders);
        adapter.setShowMenu(allowMultiple);
        adapter.setSelectedFolder(folder);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            public void onCategoryClick(View view, CategoryEntity category) {
                if (!EmptyUtils.isNull(categoryListener)) {
                    try {
                        categoryListener.onItemClick(view, category);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onItemClick(View view, Object item) {
                onCategoryClick(view, (CategoryEntity) item);
            }
        });
        // Row menu actions are cast to FolderEntity and passed to folderListener, the one slot
        // that setFolderListener, setOnItemClickListener and setOnItemChildClickListener all
        // write.
        adapter.setMenuListener(new BaseListAdapter.OnItemActionListener() {
            public void onFolderAction(View view, FolderEntity category) {
                if (!EmptyUtils.isNull(folderListener)) {
                    try {
                        folderListener.onItemAction(view, category);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onItemAction(View view, Object item) {
                onFolderAction(view, (FolderEntity) item);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public void setActionClickListener(View.OnClickListener listener) {
        this.actionClickListener = listener;
    }

    public void setFolderListener(BaseListAdapter.OnItemActionListener listener) {
        this.folderListener = listener;
    }

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_folder);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus reloads; replaceAll swaps the whole list, so a category made in the
        // nested dialog appears once this window regains focus.
        if (hasFocus) {
            CategoryManager categoryManager = CategoryManager.getInstance();
            if (showAllFolders) {
                adapter.replaceAll(categoryManager.getCategoriesSortedByOrder());
            } else {
                adapter.replaceAll(categoryManager.getOrderedNonTagCategories());
            }
        }
    }

    public void setHideAddButton(boolean hideAddButton) {
        this.hideAddButton = hideAddButton;
    }

    public void setActionText(CharSequence actionText) {
        this.actionText = actionText;
    }

    public void setShowAllFolders(boolean showAllFolders) {
        this.showAllFolders = showAllFolders;
    }

    public void setMultiSelect(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }

    public void setTagsEnabled(boolean tagsEnabled) {
        // Enabling tags only means showing all folders; both setters write the same flag.
        setShowAllFolders(tagsEnabled);
    }

    /**
     * The picked folder goes to the listener's onItemClick.
     */
    public void setOnItemClickListener(final BaseListAdapter.OnItemClickListener listener) {
        // Replaces any listener set earlier through setFolderListener or
        // setOnItemChildClickListener, passing the same view and item through unchanged.
        setFolderListener(new BaseListAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(View view, Object item) {
                listener.onItemClick(view, item);
            }
        });
    }

    public void setOnItemChildClickListener(BaseListAdapter.OnItemChildClickListener listener) {
        // Writes the same folder slot, so whichever of the three setters runs last wins.
        setFolderListener(listener);
    }
}
