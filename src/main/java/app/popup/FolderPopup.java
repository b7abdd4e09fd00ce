/*
 * Lists the non-tag categories from CategoryManager in a vertical list inside a focusable, rounded
 * popup, with an action button that opens CategoryDialog to create a new category. Callers fill
 * the list with updateFolder or updateCategory, which also decide whether item menus and the
 * action button show, and attach item handling with setItemListener. The popup registers itself as
 * a global layout listener in initView and unregisters in dismiss. It closes itself when the
 * current orientation differs from the inherited orientation value.
 */
package app.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;

import app.adapter.CategoryAdapter;
import app.base.BasePopupWindow;
import app.callback.DialogCallback;
import app.dialog.CategoryDialog;
import app.event.MessageEvent;
import app.notes.text.CategoryManager;
import app.notes.text.ThemeUtils;
import app.util.ViewHelper;

import org.greenrobot.eventbus.EventBus;

public class FolderPopup extends BasePopupWindow {

    private ImageView actionButton;
    private NestedScrollView scrollView;
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;

    public FolderPopup(Context context, int width) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_choose_folder, null, false), width, ViewGroup.LayoutParams.WRAP_CONTENT);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        setBackgroundColorRounded(ThemeUtils.getThemeValue(context, R.attr.colorSurface));
        setFocusable(true);
        initView(context);
    }

    @Override
    public void dismiss() {
        // Unregisters before closing, so layout passes of the detached content view stop reaching
        // onGlobalLayout.
        getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.dismiss();
    }

    public void initView(Context context) {
        actionButton = findContentView(R.id.iv_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryDialog dialog = new CategoryDialog(context);
                dialog.setListener(new DialogCallback<CategoryDialog>() {
                    @Override
                    public void onCancel(CategoryDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(CategoryDialog dialog) {
                        String name = dialog.getInputText();
                        // An empty name keeps the dialog open and brings the keyboard back, so
                        // nothing is created.
                        if (TextUtils.isEmpty(name)) {
                            dialog.showKeyboard();
                            return;
                        }

                        dialog.dismiss();
                        // The new category is created, announced with a create_category event on
                        // the default EventBus, and inserted at position 0. Scrolling the outer
                        // scroll view to the top keeps that first row visible.
                        CategoryEntity entity = CategoryManager.getInstance().createCategory(name, dialog.getColor());
                        EventBus.getDefault().post(new MessageEvent("create_category", entity));
                        adapter.insert(entity, 0);
                        scrollView.smoothScrollTo(0, 0);
                    }
                });
                dialog.show();
            }
        });
        scrollView = findContentView(R.id.nested_scroll_view);
        adapter = new CategoryAdapter(context, R.layout.item_category);
        recyclerView = findContentView(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createOrientedLinearLayoutManager(context, RecyclerView.VERTICAL));
        recyclerView.setAdapter(adapter);
        // Registered last, after every view field is set, since onGlobalLayout may run on the next
        // layout pass.
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Reloads the list and marks folderEntity as the selected folder. When multiSelect is true,
     * item menus and the create button show; when false, the button is invisible but keeps its
     * space.
     */
    public void updateFolder(FolderEntity folderEntity, boolean multiSelect) {
        CategoryManager manager = CategoryManager.getInstance();
        adapter.setShowMenu(multiSelect);
        adapter.replaceAll(manager.getOrderedNonTagCategories());
        adapter.setSelectedFolder(folderEntity);
        actionButton.setVisibility(multiSelect ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Same reload as updateFolder, without selecting a folder.
     */
    public void updateCategory(boolean multiSelect) {
        CategoryManager manager = CategoryManager.getInstance();
        adapter.setShowMenu(multiSelect);
        adapter.replaceAll(manager.getOrderedNonTagCategories());
        actionButton.setVisibility(multiSelect ? View.VISIBLE : View.INVISIBLE);
    }

    public void setItemListener(BaseListAdapter.OnItemActionListener listener) {
        adapter.setMenuListener(listener);
    }

    @Override
    public void onGlobalLayout() {
        // close when the orientation changes
        int orientationNow = getContentView().getResources().getConfiguration().orientation;
        // Any difference, e.g. portrait stored and landscape now, dismisses the popup. The same
        // orientation leaves it open.
        if (orientation != orientationNow) {
            dismiss();
        }
    }
}
