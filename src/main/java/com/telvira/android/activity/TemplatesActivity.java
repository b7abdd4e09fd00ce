/*
 * Shows the stored templates in a list and lets the user create, edit, duplicate and delete them.
 * Each database operation runs as a BackgroundTask through AsyncTaskRunner, and its TaskCallback
 * then updates the TemplateAdapter. loadTemplates replaces the whole list: it runs once in
 * onCreate after initViews and again whenever an editor dialog is dismissed. Rows can be reordered
 * by dragging through DragHelper, and the adapter's order is saved in onDestroy.
 */
package com.telvira.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TemplateAdapter;
import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.dialog.TemplateEditorDialog;
import app.notes.text.TemplateUtils;
import app.notes.text.ThemeUtils;
import app.premium.PremiumHelper;
import app.util.PreferenceUtils;
import app.util.DragHelper;
import app.util.ViewHelper;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.edit.keyboard.KeyboardKey;
import com.telvira.android.entity.TemplateEntity;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import java.util.Collections;
import java.util.List;

public class TemplatesActivity extends ExtendedActivity {

    private RecyclerView templateList;
    private ExtendedFloatingActionButton fab;
    private NestedScrollView scrollView;
    private TemplateAdapter templateAdapter;

    /**
     * The row is deleted from the database in the background. The adapter drops the same instance
     * in onFinish, while onResult replays the entry animation on the list.
     */
    private void deleteTemplate(TemplateEntity template) {
        AsyncTaskRunner.execute(new BackgroundTask<TemplateEntity>() {
            @Override
            public TemplateEntity call() {
                GreenDaoManager.deleteEntities(template);
                return template;
            }
        }, new TaskCallback<TemplateEntity>() {
            @Override
            public void onFinish() {
                hideProgress();
                templateAdapter.remove(template);
            }

            @Override
            public void onResult(TemplateEntity result) {
                showProgress();
                runEntryAnimation(templateList);
            }
        });
    }

    /**
     * The copy is built and stored in the background. It is inserted at position 0 and the scroll
     * view jumps to the top so the new row is visible, which matches the newest-first order
     * produced by loadTemplates.
     */
    private void duplicateTemplate(TemplateEntity template) {
        AsyncTaskRunner.execute(new BackgroundTask<TemplateEntity>() {
            @Override
            public TemplateEntity call() {
                TemplateEntity newTemplate = TemplateUtils.copyTemplate(template);
                GreenDaoManager.insertOrReplaceEntities(newTemplate);
                return newTemplate;
            }
        }, new TaskCallback<TemplateEntity>() {
            @Override
            public void onFinish() {
                hideProgress();
            }

            @Override
            public void onResult(TemplateEntity result) {
                showProgress();
                templateAdapter.insert(result, 0);
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * The list is reloaded on every dismissal, whether the edit was saved or abandoned.
     */
    private void editTemplate(TemplateEntity template) {
        TemplateEditorDialog dialog = new TemplateEditorDialog(this);
        dialog.setTitle(getString(R.string.edit_template));
        dialog.setTemplate(template);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadTemplates();
            }
        });
        dialog.show();
    }

    private void initViews() {
        setToolbarTitle(R.string.templates);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only creating a template requires premium; editing, duplicating and deleting
                // from the row menu are not gated.
                if (PremiumHelper.isPremium()) {
                    TemplateEditorDialog dialog = new TemplateEditorDialog(TemplatesActivity.this);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadTemplates();
                        }
                    });
                    dialog.show();
                } else {
                    PremiumHelper.showActivationDialog(TemplatesActivity.this);
                }
            }
        });
        scrollView = findViewById(R.id.nested_scroll_view);
        templateAdapter = new TemplateAdapter(this, R.layout.item_template);
        // Rows show their content, and loadTemplates also marks every template as expanded.
        templateAdapter.setShowContent(true);
        templateAdapter.setClickListener(new BaseListAdapter.OnItemClickListener<TemplateEntity>() {
            @Override
            public void onItemClick(View v, TemplateEntity template) {
                editTemplate(template);
            }
        });
        templateAdapter.setMenuListener(new BaseListAdapter.OnItemActionListener<TemplateEntity>() {
            @Override
            public void onItemAction(View v, TemplateEntity template) {
                // Menu actions are matched against the localized titles they were added with, so a
                // title change in one place must be made in both.
                if (R.id.iv_menu == v.getId()){
                    PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(TemplatesActivity.this, R.style.PopupMenuStyle), v, Gravity.BOTTOM);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            CharSequence title = item.getTitle();
                            if (TextUtils.equals(getString(R.string.edit), title)){
                                editTemplate(template);
                            } else if (TextUtils.equals(getString(R.string.duplicate), title)){
                                duplicateTemplate(template);
                            } else if (TextUtils.equals(getString(R.string.delete), title)){
                                deleteTemplate(template);
                            }
                            return true;
                        }
                    });
                    Menu menu = popupMenu.getMenu();
                    menu.add(getString(R.string.edit));
                    menu.add(getString(R.string.duplicate));
                    menu.add(getString(R.string.delete));
                    popupMenu.show();
                }
            }
        });
        templateList = findViewById(R.id.recycler_view);
        templateList.setLayoutManager(ViewHelper.createLinearLayoutManager(this));
        templateList.setAdapter(templateAdapter);
        // The drag highlight uses the theme's colorControlHighlight, and the dragged row's
        // background uses the adapter's background color.
        DragHelper dragHelper = new DragHelper(templateList);
        dragHelper.setHighlightColor(ThemeUtils.getThemeValue(this, R.attr.colorControlHighlight));
        dragHelper.setBackgroundColor(templateAdapter.getManager().getBackgroundColor());
        dragHelper.setDragListener(new DragHelper.DragListener() {
            @Override
            public void onDragged(RecyclerView recyclerView, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
                // Reads the items at the dragged and target layout positions; any exception while
                // doing so is logged instead of thrown.
                try {
                    BaseListAdapter adapter = (BaseListAdapter) recyclerView.getAdapter();
                    KeyboardKey dragData = (KeyboardKey) adapter.getItem(dragged.getLayoutPosition());
                    KeyboardKey targetData = (KeyboardKey) adapter.getItem(target.getLayoutPosition());
                } catch (Exception e){
                    AppLog.logException(e);
                }
            }
        });
        dragHelper.start();
    }

    /**
     * The query runs off the UI thread; every template is marked expanded before the list reaches
     * the adapter, which then swaps in the entire list.
     */
    private void loadTemplates() {
        AsyncTaskRunner.execute(new BackgroundTask<List>() {
            @Override
            public List call() {
                List<TemplateEntity> templates = new NoteQueryHelper().listTemplates();
                for (TemplateEntity template : templates){
                    template.setExpanded(true);
                }
                // Reverses the query order, so for example A, B, C is shown as C, B, A.
                Collections.reverse(templates);
                return templates;
            }
        }, new TaskCallback<List>() {
            @Override
            public void onFinish() {
                hideProgress();
            }

            @Override
            public void onResult(List result) {
                showProgress();
                templateAdapter.replaceAll(result);
                templateList.scheduleLayoutAnimation();
                runEntryAnimation(templateList);
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The margin comes from the stored item margin, falling back to the item_margin dimension.
        // The bottom also adds navigationBarHeight, so with a margin of 8 and a bar of 48 the
        // bottom padding is 56.
        int margin = PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin));
        applyPadding(templateList, margin, margin, margin, margin + navigationBarHeight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templates);
        try {
            initViews();
        } catch (Exception e){
            AppLog.logException(e);
        }
        loadTemplates();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the order left by dragging is persisted while the adapter
        // still holds it.
        templateAdapter.saveOrder();
        super.onDestroy();
    }
}
