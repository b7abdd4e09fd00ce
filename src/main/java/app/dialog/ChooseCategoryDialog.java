/*
 * Bottom-anchored picker that lists the non-tag categories from CategoryManager so the caller can
 * choose one, with an add button that opens a nested CategoryDialog for creating a new category.
 * initViews builds the header, the add flow and a select-mode CategoryAdapter once in onCreate, so
 * setSelectedCategory has to be called before the dialog is first shown to mark the current
 * choice. The list contents are loaded in onWindowFocusChanged, which reloads them whenever this
 * window gains focus, including when the nested dialog closes. Row clicks go to the listener given
 * to setOnCategoryClickListener.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.event.MessageEvent;
import app.log.AppLog;
import app.notes.text.CategoryManager;
import app.util.ViewHelper;
import app.util2.EmptyUtils;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;

public class ChooseCategoryDialog extends BaseDialog {

    private ImageView addButton;
    private CategoryAdapter adapter;
    /**
     * Looked up at click time rather than when the adapter is built, so it may be set before or
     * after the dialog is shown; while it is null, row clicks do nothing.
     */
    private BaseListAdapter.OnItemClickListener categoryListener;
    private BaseListAdapter.OnItemActionListener folderListener;
    private RecyclerView recyclerView;
    /**
     * Read only once, when initViews configures the adapter, so a later call to
     * setSelectedCategory doesn't change the highlighted row.
     */
    private CategoryEntity selectedCategory;
    private TextView subtitle2;
    private TextView title3;

    /**
     * Uses the translucent dialog style, docks the window to the bottom edge and lets a tap
     * outside cancel it.
     */
    public ChooseCategoryDialog(@NonNull Context context) {
        super(context, R.style.DialogTranslucent);
        setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        title3 = findViewById(R.id.tv_title);
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the string
        // resource; the subtitle below follows the same rule.
        title3.setText(TextUtils.isEmpty(title) ? getStringById(R.string.actions) : title);

        subtitle2 = findViewById(R.id.tv_subtitle);
        subtitle2.setVisibility(View.VISIBLE);
        subtitle2.setText(TextUtils.isEmpty(subtitle) ? getStringById(R.string.select_a_folder) : subtitle);

        addButton = findViewById(R.id.iv_primary_button);
        addButton.setImageResource(R.drawable.ic_add);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CategoryDialog dialog = new CategoryDialog(context);
                dialog.setListener(new DialogCallback<CategoryDialog>() {
                    @Override
                    public void onNegative(CategoryDialog categoryDialog) {
                        dismissDialog(categoryDialog);
                    }

                    @Override
                    public void onPositive(CategoryDialog categoryDialog) {
                        createCategoryFromDialog(categoryDialog);
                    }

                    public void dismissDialog(CategoryDialog dialog) {
                        dialog.dismiss();
                    }

                    public void createCategoryFromDialog(CategoryDialog dialog) {
                        String name = dialog.getInputText();
                        // An empty name keeps the nested dialog open and brings the keyboard back
                        // instead of creating an unnamed category.
                        if (TextUtils.isEmpty(name)) {
                            dialog.showKeyboard();
                        } else {
                            dialog.dismiss();
                            // The category is created only after the nested dialog is dismissed,
                            // and the new entity is then announced through a create_category
                            // event.
                            CategoryEntity category = CategoryManager.getInstance().createCategory(name, dialog.getColor());
                            postEvent(new MessageEvent("create_category", category));
                            // Deferred onto the decor view so the refresh runs after the current
                            // dismiss and click handling finish; the list then scrolls back to its
                            // first row.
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

        adapter = new CategoryAdapter(context, R.layout.item_category);
        adapter.setSelectedCategory(selectedCategory);
        adapter.setSelectMode(true);
        // Select mode with no all-categories entry and no per-row menu, so each row is only a
        // choice.
        adapter.setIncludeAll(false);
        adapter.setShowMenu(false);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            public void onCategoryClick(View view, CategoryEntity categoryEntity) {
                // The caller's listener runs inside try/catch, so an exception it throws is logged
                // instead of escaping the RecyclerView click.
                if (!EmptyUtils.isNull(ChooseCategoryDialog.this.categoryListener)) {
                    try {
                        ChooseCategoryDialog.this.categoryListener.onItemClick(view, categoryEntity);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onItemClick(View view, Object o) {
                // The cast assumes the adapter reports only CategoryEntity items; any other type
                // throws here, outside the try block.
                onCategoryClick(view, (CategoryEntity) o);
            }
        });
        adapter.setMenuListener(new BaseListAdapter.OnItemActionListener() {
            public void onFolderAction(View view, FolderEntity folderEntity) {
                if (!EmptyUtils.isNull(ChooseCategoryDialog.this.folderListener)) {
                    try {
                        ChooseCategoryDialog.this.folderListener.onItemAction(view, folderEntity);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onItemAction(View view, Object o) {
                // Forwarded as a FolderEntity to folderListener, with the same null check and
                // logging as row clicks.
                onFolderAction(view, (FolderEntity) o);
            }
        });



        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views; an exception there is logged
        // and the dialog stays up with whatever was set before the failure.
        setContentView(R.layout.dialog_choose_category);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            CategoryManager categoryManager = CategoryManager.getInstance();
            // Runs on every focus gain, so the list reloads on first show and again after the
            // nested CategoryDialog closes, which picks up a newly created category.
            adapter.replaceAll(categoryManager.getOrderedNonTagCategories());
        }
    }

    public void setOnCategoryClickListener(BaseListAdapter.OnItemClickListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    public void setSelectedCategory(CategoryEntity category) {
        this.selectedCategory = category;
    }


}
