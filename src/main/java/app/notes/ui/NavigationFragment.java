/*
 * Builds and runs a notes app's navigation drawer. It has shortcut rows, a notes row with the
 * total note count and an add-category button, a draggable list of categories with their folders
 * and tags, a dark-mode switch and a settings row. onCreateView builds the view tree once and
 * keeps it in `view`, onActivityCreated fills itemContainer with the rows, and onStart and message
 * events reload the category list and the count. Popup menus and dialogs write changes through
 * CategoryManager, FolderManager or FolderManager2, then update categoryAdapter and report pin,
 * unpin, delete and rename to folderListener. Deletes and moves run on a background task and touch
 * the adapter only in the callback. countText exists only after addNavigationItems has run, so
 * onStart, updateCount and the message handler depend on onActivityCreated having come first.
 */
package app.notes.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.activity.AttachmentsActivity;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.activity.ExportActivity;
import com.telvira.android.activity.FavoritesActivity;
import com.telvira.android.activity.SettingsActivity;
import com.telvira.android.activity.SynchronizationActivity;
import com.telvira.android.activity.TodayActivity;
import com.telvira.android.activity.TrashActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.adapter.CategoryFolderAdapter;
import app.base.BaseFragment;
import app.base.BaseModel;
import app.callback.DialogCallback;
import app.callback.FolderListener;
import app.util2.EmptyUtils;
import app.dialog.CategoryDialog;
import app.dialog.ChooseCategoryDialog;
import app.dialog.CreateTagDialog;
import app.dialog.FolderDialog;
import app.dialog.RateUsDialog;
import app.event.MessageEvent;
import app.log.AppLog;
import app.navigation.NavItem;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.notes.text.CategoryManager;
import app.notes.text.DriveManager;
import app.notes.text.FolderManager;
import app.notes.text.FolderManager2;
import app.notes.text.ThemeManager;
import app.notes.text.ThemeUtils;
import app.util.PreferenceUtils;
import app.settings.AppSettings;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.DragHelper;
import app.util.DrawableHelper;
import app.util.ViewHelper;

import java.util.List;

public class NavigationFragment extends BaseFragment {

    /**
     * Cloud icon that opens the synchronization screen; onStart swaps its image depending on the
     * sync settings.
     */
    private ImageView syncIcon;
    private ImageView rateUsIcon;
    /**
     * Holds both category rows and the folder or tag rows under them. Every edit in this fragment
     * ends by inserting, removing or redrawing rows here.
     */
    private CategoryFolderAdapter categoryAdapter;
    private RecyclerView recyclerView;
    /**
     * Long-press drag on recyclerView. The long-click listener enables it for category rows and
     * disables it for folder rows.
     */
    private DragHelper dragHelper;
    /**
     * Root view cached across onCreateView calls, so the drawer is inflated only once per fragment
     * instance.
     */
    private View view;
    /**
     * Icon tint computed in onAttach, which runs before onCreateView reads it for the header
     * icons, the adapter and the add button.
     */
    private int tintColor;
    /**
     * Vertical container that addNavigationItems clears and refills with every drawer row,
     * including recyclerView.
     */
    private LinearLayout itemContainer;
    /**
     * Host callback for pin, unpin and rename. No call here checks it for null, so the host must
     * set it before the user can toggle a pin, delete or rename.
     */
    private FolderListener folderListener;
    /**
     * Total-count label. It is created and reassigned in createAddCategoryRow, not in
     * onCreateView.
     */
    private TextView countText;
    /**
     * Supplies the total note count shown in countText.
     */
    private NoteQueryHelper countProvider = new NoteQueryHelper();
    private BaseListAdapter.OnItemClickListener categoryListener;
    /**
     * The host screen's tag, naming this drawer in the log.
     */
    private String fragmentTag = className;

    /**
     * Persists a category reorder by swapping the `ordered` values of the dragged row and the row
     * it moved onto. For example, origin 3 and target 5 become origin 5 and target 3, and both are
     * then written in a single update.
     */
    private DragHelper.DragListener dragCallback = new DragHelper.DragListener() {
        @Override
        public void onItemMoved(RecyclerView recyclerView, RecyclerView.ViewHolder origin, RecyclerView.ViewHolder target) {
            try {
                // Folder rows are in the same adapter. If either position holds a folder, the
                // CategoryEntity cast throws, and the catch below logs it without saving anything.
                if (recyclerView.getAdapter() instanceof CategoryFolderAdapter) {
                    CategoryEntity o = (CategoryEntity) categoryAdapter.getItem(origin.getLayoutPosition());
                    CategoryEntity t = (CategoryEntity) categoryAdapter.getItem(target.getLayoutPosition());
                    long id = t.getOrdered();
                    t.setOrdered(o.getOrdered());
                    o.setOrdered(id);
                    GreenDaoManager.updateEntities(o, t);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Passes 105 together with the NavigationTextColor theme attribute. The result tints the
        // header icons, the adapter icons and the add button.
        tintColor = ThemeUtils.getThemeColorWithAlpha(context, 105, R.attr.NavigationTextColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The first call inflates and wires everything. Later calls reuse the cached tree.
        if (EmptyUtils.isNull(view)) {
            view = inflater.inflate(R.layout.fragment_navigation, container, false);
            // On SDK Q and older, the root gets top padding equal to the inherited viewWidth
            // value.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                view.setPaddingRelative(0, viewWidth, 0, 0);
            }
            rateUsIcon = view.findViewById(R.id.iv_rate_us);
            rateUsIcon.setImageTintList(ColorStateList.valueOf(tintColor));
            rateUsIcon.setTooltipText(getString(R.string.rate_us));
            rateUsIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RateUsDialog rateUsDialog = new RateUsDialog(attachedContext);
                    rateUsDialog.show();
                }

            });

            syncIcon = view.findViewById(R.id.iv_action);
            syncIcon.setImageTintList(ColorStateList.valueOf(tintColor));
            syncIcon.setTooltipText(getString(R.string.synchronization));
            syncIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(attachedContext, SynchronizationActivity.class);
                    startActivity(intent);
                }
            });

            categoryAdapter = new CategoryFolderAdapter(attachedContext, R.layout.item_category);
            categoryAdapter.setIconTint(tintColor);
            categoryAdapter.setClickListener(new BaseListAdapter.OnItemClickListener<CategoryEntity>() {
                @Override
                public void onItemClick(View v, CategoryEntity item) {
                    // Type 0 opens the new-folder dialog for that category and type 1 opens the
                    // new-tag dialog. Any other type does nothing on click.
                    if (item.getType() == 0) {
                        showNewFolderDialog(item);
                    } else if (1 == item.getType()) {
                        showNewTagDialog();
                    }
                }
            });
            // Only category rows can be dragged. Long-pressing a folder or tag row turns dragging
            // off again, so dragCallback mostly sees category pairs.
            categoryAdapter.setLongClickListener(new BaseListAdapter.OnItemLongClickListener<BaseModel>() {
                @Override
                public void onItemLongClick(View v, BaseModel item) {
                    if (item instanceof CategoryEntity) {
                        dragHelper.setDragEnabled(true);
                    } else if (item instanceof FolderEntity) {
                        dragHelper.setDragEnabled(false);
                    }
                }
            });
            // The pin toggle on a folder row goes straight to the host. The entity is not saved
            // here; pinFolder and unpinFolder do that when the host calls them.
            categoryAdapter.setPinListener(new BaseListAdapter.OnItemCheckListener<FolderEntity>() {
                @Override
                public void onItemCheckChanged(View v, FolderEntity item, boolean isChecked) {
                    if (isChecked) {
                        folderListener.onFolderChecked(item);
                    } else {
                        folderListener.onFolderUnchecked(item);
                    }
                }
            });
            categoryAdapter.setMenuClickListener(new BaseListAdapter.OnItemActionListener<BaseModel>() {
                @Override
                public void onItemAction(View v, BaseModel item) {
                    // Only taps on the row's menu button open a menu. A category with isTags gets
                    // the tags menu, and any other category gets the category menu.
                    if (R.id.iv_menu == v.getId()) {
                        if (item instanceof CategoryEntity) {
                            CategoryEntity category = (CategoryEntity) item;
                            if (category.isTags()) {
                                showTagsMenu(v, category);
                            } else {
                                showCategoryMenu(v, category);
                            }
                        } else if (item instanceof FolderEntity) {
                            FolderEntity folder = (FolderEntity) item;
                            // A folder entity is either a tag or a real folder. One that is
                            // neither gets no menu.
                            if (folder.isTag()) {
                                showTagMenu(v, folder);
                            } else if (folder.isFolder()) {
                                showFolderMenu(v, folder);
                            }
                        }
                    }
                }
            });

            // Inflated without a parent because addNavigationItems adds it to itemContainer later.
            recyclerView = (RecyclerView) LayoutInflater.from(attachedContext).inflate(R.layout.layout_recycler_view, null);
            recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(attachedContext));
            recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
            // Keeps every off-screen row holder cached, so scrolling back does not rebind rows.
            recyclerView.setItemViewCacheSize(Integer.MAX_VALUE);
            recyclerView.setAdapter(categoryAdapter);
            dragHelper = new DragHelper(recyclerView);
            dragHelper.setHighlightColor(ThemeUtils.getThemeValue(attachedContext, R.attr.colorControlHighlight));
            dragHelper.setDragListener(dragCallback);
            dragHelper.attach();

            itemContainer = view.findViewById(R.id.item_container);
            // Bottom padding is bottom_space plus the inherited viewHeight, which keeps the last
            // rows clear of whatever sits below the drawer.
            itemContainer.setPaddingRelative(0, 0, 0, getDimenPixelSize(R.dimen.bottom_space) + viewHeight);

        } else {
            // A view can have only one parent, and the caller will attach the returned view to the
            // new container. Detaching it from the old parent first avoids the
            // IllegalStateException that adding an already-parented view throws.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (!EmptyUtils.isNull(parent)) {
                parent.removeView(view);
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the rows here rather than in onCreateView. Because addNavigationItems clears
        // itemContainer first, running it again on the cached view does not duplicate rows.
        addNavigationItems();
    }

    @Override
    public void onMessageEvent(MessageEvent event) {
        String action = event.getAction();
        AppLog.logMessage(fragmentTag, "action is " + action);
        // "synchronized" reloads both the categories and the count. "refresh_preview_list" updates
        // only the count. The two create actions add a single row, and any other action is only
        // logged.
        if ("synchronized".equals(action)) {
            List<CategoryEntity> categoryEntities = CategoryManager.getInstance().getCategoriesSortedByOrder();
            categoryAdapter.replaceAll(categoryEntities);
            countText.setText(Long.toString(countProvider.countAll()));
        } else if ("refresh_preview_list".equals(action)) {
            countText.setText(Long.toString(countProvider.countAll()));
        } else if ("create_category".equals(action)) {
            CategoryEntity categoryEntity = event.getCategory();
            // Categories from an event go in at position 0, while showNewCategoryDialog inserts at
            // position 1.
            categoryAdapter.insert(categoryEntity, 0);
        } else if ("create_folder".equals(action)) {
            FolderEntity folderEntity = event.getFolder();
            categoryAdapter.addFolderToCategory(folderEntity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any enabled cloud provider shows the done icon. Otherwise the icon depends on whether
        // DriveManager reports itself empty.
        if (AppSettings.isSynchronizeWithGoogleDrive() || AppSettings.isSynchronizeWithOneDrive() || AppSettings.isSynchronizeWithDropbox()) {
            syncIcon.setImageResource(R.drawable.ic_cloud_done);
        } else {
            syncIcon.setImageResource(DriveManager.getInstance().isEmpty() ? R.drawable.ic_cloud : R.drawable.ic_cloud_done);
        }
        // Reloads the whole category list on each start, so edits made on other screens appear
        // when the drawer becomes visible again.
        List<CategoryEntity> categoryEntities = CategoryManager.getInstance().getCategoriesSortedByOrder();
        categoryAdapter.replaceAll(categoryEntities);
        countText.setText(Long.toString(countProvider.countAll()));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void showNewCategoryDialog() {
        CategoryDialog dialog = new CategoryDialog(getActivity());
        dialog.setListener(new DialogCallback<CategoryDialog>() {
            @Override
            public void onCancel(CategoryDialog t) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(CategoryDialog t) {
                String name = t.getInputText();
                // An empty name keeps the dialog open and brings the keyboard back instead of
                // creating anything.
                if (TextUtils.isEmpty(name)) {
                    t.showKeyboard();
                } else {
                    dialog.dismiss();
                    // Creates and saves the category with the chosen color, then shows it at
                    // adapter position 1 without a full reload.
                    CategoryEntity entity = CategoryManager.getInstance().createCategory(name, t.getColor());
                    categoryAdapter.insert(entity, 1);
                }
            }
        });
        dialog.show();
    }

    private void showNewFolderDialog(final CategoryEntity categoryEntity) {
        FolderDialog folderDialog = new FolderDialog(getActivity());
        folderDialog.setListener(new DialogCallback<FolderDialog>() {
            @Override
            public void onCancel(FolderDialog t) {
                t.dismiss();
            }

            @Override
            public void onConfirm(FolderDialog t) {
                String text = t.getInputText();
                if (TextUtils.isEmpty(text)) {
                    t.showKeyboard();
                } else {
                    t.dismiss();
                    // Creates the folder inside the category whose add action was tapped, then
                    // attaches its row under that category in the adapter.
                    FolderEntity folderEntity = CategoryManager.getInstance().createFolder(categoryEntity, text, false);
                    categoryAdapter.addFolderToCategory(folderEntity);
                }
            }
        });
        folderDialog.show();
    }

    /**
     * Builds one plain drawer row as a text view with a start icon. It is used for the shortcuts
     * and for settings.
     */
    private View createNavigationItem(NavItem navigationItem, View.OnClickListener clickListener) {
        // This local value shadows the field. A tint of 0 means the icon is drawn untinted, and
        // any other value tints it.
        int tintColor = navigationItem.getTintColor();
        Drawable iconDrawable = tintColor == 0 ? DrawableHelper.createIconDrawable(attachedContext, navigationItem.getIconRes()) : DrawableHelper.createTintedIconDrawable(attachedContext, navigationItem.getIconRes(), tintColor);
        AppCompatTextView textView = new AppCompatTextView(attachedContext);
        textView.setTextAppearance(attachedContext, R.style.NavigationTextStyle);
        textView.setBackgroundResource(R.drawable.selector_navigation);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        textView.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.navigation_item_padding), 0, getResources().getDimensionPixelSize(R.dimen.dp_22), 0);
        textView.setCompoundDrawablesRelative(iconDrawable, null, null, null);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.navigation_item_drawable_padding));
        textView.setMinimumHeight(getDimenPixelSize(R.dimen.navigation_minimum_height));
        textView.setOnClickListener(clickListener);
        textView.setText(navigationItem.getTitle());
        // The NavItem id becomes the view id.
        textView.setId(navigationItem.getId());
        // Hidden items are still added, as GONE, so they take no space but remain in
        // itemContainer.
        textView.setVisibility(navigationItem.isVisible() ? View.VISIBLE : View.GONE);
        if (AppSettings.isNavigationBoldEnabled()) {
            textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD));
        }
        return textView;
    }

    private void createNote(FolderEntity folderEntity) {
        // The new note is stamped with the current time. A tag target gets folder id
        // Long.MAX_VALUE plus the tag's name, and a folder target gets that folder's id.
        NoteEntity noteEntity = new NoteEntity(System.currentTimeMillis());
        if (folderEntity.isTag()) {
            noteEntity.setFolderId(Long.MAX_VALUE);
            noteEntity.addTag(folderEntity.getName());
        } else {
            noteEntity.setFolderId(folderEntity.getId());
        }
        // Posts "add_note" before the editor opens. The editor receives the same entity through
        // the "key_note_entity" extra.
        postEvent(new MessageEvent("add_note", noteEntity, folderEntity));
        Intent intent = new Intent(attachedContext, EditorActivity.class);
        intent.putExtra("key_note_entity", noteEntity);
        intent.putExtra("key_animate_result", true);
        intent.putExtra("key_editable", true);
        startActivity(intent);
    }

    /**
     * Builds the notes header row. It holds the add-category button at the end, countText just
     * before it, and the "notes" title filling the remaining space before countText.
     */
    private View createAddCategoryRow(View.OnClickListener addListener, View.OnClickListener defaultListener) {
        int padding = getResources().getDimensionPixelSize(R.dimen.dp_4);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.dp_24);

        AppCompatImageView addButton = new AppCompatImageView(attachedContext);
        // Generated ids let the START_OF rules below refer to the button and the count label.
        addButton.setId(View.generateViewId());
        addButton.setImageDrawable(DrawableHelper.createTintedDrawable(attachedContext, R.drawable.ic_add, tintColor, iconSize));
        addButton.setBackgroundResource(R.drawable.selector_button_with_radius);
        addButton.setPaddingRelative(padding, padding, padding, padding);
        addButton.setOnClickListener(addListener);
        addButton.setTooltipText(getString(R.string.new_category));

        RelativeLayout relativeLayout = new RelativeLayout(attachedContext);
        relativeLayout.setBackgroundResource(R.drawable.selector_navigation);
        relativeLayout.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.dp_16), 0, getResources().getDimensionPixelSize(R.dimen.dp_16), 0);
        // The row tap uses allNotesListener when the host has set one, and defaultListener
        // otherwise. The choice is fixed when the row is built.
        relativeLayout.setOnClickListener(EmptyUtils.isNull(allNotesListener) ? defaultListener : allNotesListener);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.button_size);
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.button_size);
        relativeLayout.addView(addButton, layoutParams);

        // Replaces the countText field. Every later count update writes to the label built by the
        // most recent call.
        countText = new AppCompatTextView(attachedContext);
        countText.setId(View.generateViewId());
        countText.setCompoundDrawablePadding(getDimenPixelSize(R.dimen.dp_12));
        countText.setTextAppearance(R.style.OptionSubtextStyle);
        countText.setGravity(Gravity.CENTER_VERTICAL);
        countText.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams countLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The count sits just before the add button, and the title below sits just before the
        // count. Each rule names a view already added, which keeps the end-to-start chain.
        countLayoutParams.addRule(RelativeLayout.START_OF, addButton.getId());
        countLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        countLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_20));
        countLayoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dp_20));
        relativeLayout.addView(countText, countLayoutParams);

        AppCompatTextView textView = new AppCompatTextView(attachedContext);
        textView.setTextAppearance(attachedContext, R.style.NavigationTextStyle);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        textView.setMinimumHeight(getDimenPixelSize(R.dimen.navigation_minimum_height));
        textView.setCompoundDrawablePadding(getDimenPixelSize(R.dimen.dp_24));
        textView.setText(getText(R.string.notes));
        if (AppSettings.isNavigationBoldEnabled()) {
            textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD));
        }

        // MATCH_PARENT width, bounded by the START_OF rule, so a long title is cut at the count
        // label instead of overlapping it.
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.START_OF, countText.getId());
        titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_4));
        relativeLayout.addView(textView, titleLayoutParams);

        return relativeLayout;
    }

    /**
     * Builds a drawer row as a switch, styled to match the text rows. Unlike createNavigationItem,
     * it always tints the icon, even when the tint is 0, and it leaves visibility at the default.
     */
    private SwitchCompat createSwitchItem(NavItem navigationItem) {
        // Wraps the context so the switch picks up NavigationSwitchStyle.
        SwitchCompat switchCompat = new SwitchCompat(ThemeUtils.wrapContext(attachedContext, R.style.NavigationSwitchStyle), null);
        switchCompat.setTextAppearance(R.style.NavigationTextStyle);
        switchCompat.setBackgroundResource(R.drawable.selector_navigation);
        switchCompat.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        switchCompat.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        switchCompat.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.navigation_item_padding), 0, getResources().getDimensionPixelSize(R.dimen.dp_18), 0);
        switchCompat.setCompoundDrawablesRelative(DrawableHelper.createTintedIconDrawable(attachedContext, navigationItem.getIconRes(), navigationItem.getTintColor()), null, null, null);
        switchCompat.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.navigation_item_drawable_padding));
        switchCompat.setMinimumHeight(getDimenPixelSize(R.dimen.navigation_minimum_height));
        switchCompat.setText(navigationItem.getTitle());
        switchCompat.setId(navigationItem.getId());
        if (AppSettings.isNavigationBoldEnabled()) {
            switchCompat.setTypeface(Typeface.create(switchCompat.getTypeface(), Typeface.BOLD));
        }
        return switchCompat;
    }

    private void showNewTagDialog() {
        CreateTagDialog createTagDialog = new CreateTagDialog(getActivity());
        createTagDialog.setCallback(new DialogCallback<CreateTagDialog>() {
            @Override
            public void onCancel(CreateTagDialog createTagDialog) {
                createTagDialog.dismiss();
            }

            @Override
            public void onConfirm(CreateTagDialog createTagDialog) {
                String inputText = createTagDialog.getInputText();
                if (TextUtils.isEmpty(inputText)) {
                    createTagDialog.showInputKeyboard();
                } else {
                    createTagDialog.dismiss();
                    // Tags are created through FolderManager2 and come back as FolderEntity rows,
                    // which the adapter places under their category.
                    FolderEntity folderEntity = FolderManager2.getInstance().createFolder(inputText);
                    categoryAdapter.addFolderToCategory(folderEntity);
                }
            }
        });
        createTagDialog.show();
    }

    private void deleteCategory(final CategoryEntity categoryEntity) {
        // The background step deletes the category with its folders. onSuccess then reports each
        // of them as unchecked to folderListener.
        BackgroundTask<List<FolderEntity>> task = new BackgroundTask<List<FolderEntity>>() {
            @Override
            public List<FolderEntity> doInBackground() {
                return CategoryManager.getInstance().deleteCategory(categoryEntity);
            }
        };

        TaskCallback<List<FolderEntity>> callback = new TaskCallback<List<FolderEntity>>() {
            @Override
            public void onSuccess(List<FolderEntity> result) {
                // The adapter, the count and the host listener are updated here, on success, after
                // the background delete has returned.
                notifyActivityShown();
                updateCount();
                categoryAdapter.remove(categoryEntity);
                // Each folder returned by the delete is reported as unchecked, so the host can
                // drop any pin it holds for it.
                for (FolderEntity folder : result) {
                    folderListener.onFolderUnchecked(folder);
                }
            }

            @Override
            public void onFailure() {
                notifyActivityHidden();
            }
        };

        AsyncTaskRunner.run(task, callback);
    }

    /**
     * Deletes one folder off the main thread. On success it refreshes the count, removes the row
     * and tells the host the folder is unchecked. On failure the adapter is left as it was.
     */
    private void deleteFolder(final FolderEntity folder) {
        BackgroundTask<FolderEntity> task = new BackgroundTask<FolderEntity>() {
            @Override
            public FolderEntity doInBackground() {
                // Returns the same entity it deleted, so onSuccess has it in hand.
                FolderManager.getInstance().deleteFolder(folder);
                return folder;
            }
        };

        TaskCallback<FolderEntity> callback = new TaskCallback<FolderEntity>() {
            @Override
            public void onSuccess(FolderEntity result) {
                notifyActivityShown();
                updateCount();
                categoryAdapter.removeFolder(folder);
                folderListener.onFolderUnchecked(folder);
            }

            @Override
            public void onFailure() {
                notifyActivityHidden();
            }
        };

        AsyncTaskRunner.run(task, callback);
    }

    /**
     * Same flow as deleteFolder, but the delete goes through FolderManager2, which handles tag
     * entities.
     */
    private void deleteTag(final FolderEntity folder) {
        BackgroundTask<FolderEntity> task = new BackgroundTask<FolderEntity>() {
            @Override
            public FolderEntity doInBackground() {
                FolderManager2.getInstance().deleteFolder(folder);
                return folder;
            }
        };

        TaskCallback<FolderEntity> callback = new TaskCallback<FolderEntity>() {
            @Override
            public void onSuccess(FolderEntity result) {
                notifyActivityShown();
                updateCount();
                categoryAdapter.removeFolder(folder);
                folderListener.onFolderUnchecked(folder);
            }

            @Override
            public void onFailure() {
                notifyActivityHidden();
            }
        };

        AsyncTaskRunner.run(task, callback);
    }

    /**
     * Opens the category dialog prefilled with the entity. On confirm it saves the new name and
     * color on that same entity and redraws its row in place.
     */
    private void editCategory(final CategoryEntity categoryEntity) {
        CategoryDialog dialog = new CategoryDialog(getActivity());
        dialog.setTitle(getString(R.string.edit_category));
        dialog.setCategory(categoryEntity);
        dialog.setListener(new DialogCallback<CategoryDialog>() {
            @Override
            public void onCancel(CategoryDialog t) {
                t.dismiss();
            }

            @Override
            public void onConfirm(CategoryDialog dialog) {
                String name = dialog.getInputText();
                if (TextUtils.isEmpty(name)) {
                    dialog.showKeyboard();
                } else {
                    dialog.dismiss();
                    CategoryManager.getInstance().updateCategory(categoryEntity, name, dialog.getColor());
                    categoryAdapter.refreshCategory(categoryEntity);
                }
            }
        });
        dialog.show();
    }

    /**
     * The current category is looked up and preselected in the picker.
     */
    private void showMoveFolderDialog(final FolderEntity folder) {
        CategoryEntity curEntity = CategoryManager.getInstance().getCategoryOfFolder(folder);

        final ChooseCategoryDialog dialog = new ChooseCategoryDialog(attachedContext);
        dialog.setTitle(getString(R.string.move));
        dialog.setSubtitle(getString(R.string.select_a_category));
        dialog.setSelectedCategory(curEntity);
        dialog.setOnCategoryClickListener(new BaseListAdapter.OnItemClickListener<CategoryEntity>() {
            @Override
            public void onItemClick(View v, CategoryEntity category) {
                // Picking the folder's current category does nothing and leaves the picker open.
                if (!BaseModel.equals(category, folder.getCategoryId())) {
                    dialog.dismiss();
                    // The row is removed before the background move starts and added back under
                    // the new category in onSuccess. On failure it is not re-added.
                    categoryAdapter.removeFolder(folder);

                    BackgroundTask<FolderEntity> task = new BackgroundTask<FolderEntity>() {
                        @Override
                        public FolderEntity doInBackground() {
                            CategoryManager.getInstance().moveFolderToCategory(folder, category.getId());
                            return folder;
                        }
                    };

                    TaskCallback<FolderEntity> callback = new TaskCallback<FolderEntity>() {
                        @Override
                        public void onSuccess(FolderEntity result) {
                            notifyActivityShown();
                            categoryAdapter.addFolderToCategory(result);
                        }

                        @Override
                        public void onFailure() {
                            notifyActivityHidden();
                        }
                    };

                    AsyncTaskRunner.run(task, callback);
                }

            }
        });
        dialog.show();
    }

    /**
     * Renames a real folder through FolderManager. It then redraws its row and reports the rename
     * to the host with the same entity.
     */
    private void renameFolder(final FolderEntity folder) {
        final FolderDialog folderDialog = new FolderDialog(getActivity());
        folderDialog.setTitle(getString(R.string.rename_folder));
        folderDialog.setFolder(folder);
        folderDialog.setListener(new DialogCallback<FolderDialog>() {
            @Override
            public void onCancel(FolderDialog folderDialog) {
                folderDialog.dismiss();
            }

            @Override
            public void onConfirm(FolderDialog folderDialog) {
                String name = folderDialog.getInputText();
                if (TextUtils.isEmpty(name)) {
                    folderDialog.showKeyboard();
                } else {
                    folderDialog.dismiss();
                    FolderManager.getInstance().renameFolder(folder, name);
                    categoryAdapter.refreshFolder(folder);
                    folderListener.onFolderRenamed(folder);
                }
            }
        });
        folderDialog.show();
    }

    /**
     * Tag version of renameFolder. It saves through FolderManager2 and reports through the same
     * folderListener.
     */
    private void renameTag(final FolderEntity folderEntity) {
        final CreateTagDialog createTagDialog = new CreateTagDialog(getActivity());
        createTagDialog.setTitle(getString(R.string.rename_tag));
        createTagDialog.setFolder(folderEntity);
        createTagDialog.setCallback(new DialogCallback<CreateTagDialog>() {
            @Override
            public void onCancel(CreateTagDialog dialog) {
                createTagDialog.dismiss();
            }

            @Override
            public void onConfirm(CreateTagDialog dialog) {
                String name = createTagDialog.getInputText();
                if (TextUtils.isEmpty(name)) {
                    createTagDialog.showInputKeyboard();
                } else {
                    createTagDialog.dismiss();
                    FolderManager2.getInstance().renameFolder(folderEntity, name);
                    categoryAdapter.refreshFolder(folderEntity);
                    folderListener.onFolderRenamed(folderEntity);
                }
            }
        });
        createTagDialog.show();
    }

    private void addNavigationItems() {
        // Clearing first stops repeated calls from stacking rows. It also detaches the reused
        // recyclerView, which could not be added below while it still had a parent.
        itemContainer.removeAllViews();

        NavItem todayItem = new NavItem();
        todayItem.setTitle(getString(R.string.today));
        todayItem.setIconRes(R.drawable.ic_today);
        // Each shortcut row is shown unless its preference has been turned off. All four default
        // to visible.
        todayItem.setVisible(PreferenceUtils.getBoolean("key_today_enabled", true));
        todayItem.setTintColor(Color.parseColor("#F8A942"));
        itemContainer.addView(createNavigationItem(todayItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent starter = new Intent(attachedContext, TodayActivity.class);
                startActivity(starter);
            }
        }));

        NavItem attachmentItem = new NavItem();
        attachmentItem.setTitle(getString(R.string.attachments));
        attachmentItem.setIconRes(R.drawable.ic_attachments);
        attachmentItem.setVisible(PreferenceUtils.getBoolean("key_attachment_enabled", true));
        attachmentItem.setTintColor(Color.parseColor("#EF4F47"));
        itemContainer.addView(createNavigationItem(attachmentItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent starter = new Intent(attachedContext, AttachmentsActivity.class);
                startActivity(starter);
            }
        }));

        NavItem favoriteItem = new NavItem();
        favoriteItem.setTitle(getString(R.string.favorites));
        favoriteItem.setIconRes(R.drawable.ic_favorites);
        favoriteItem.setVisible(PreferenceUtils.getBoolean("key_favorites_enabled", true));
        favoriteItem.setTintColor(Color.parseColor("#52BB93"));
        itemContainer.addView(createNavigationItem(favoriteItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent starter = new Intent(attachedContext, FavoritesActivity.class);
                startActivity(starter);
            }
        }));

        NavItem trashItem = new NavItem();
        trashItem.setTitle(getString(R.string.trash));
        trashItem.setIconRes(R.drawable.ic_trash);
        trashItem.setVisible(PreferenceUtils.getBoolean("key_trash_enabled", true));
        trashItem.setTintColor(Color.parseColor("#9C72B2"));
        itemContainer.addView(createNavigationItem(trashItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent starter = new Intent(attachedContext, TrashActivity.class);
                startActivity(starter);
            }
        }));

        // The notes header gets a dp_16 top margin to separate it from the shortcut rows above.
        LinearLayout.LayoutParams categoryRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryRowParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_16);
        categoryRowParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dp_0);
        View categoryRow = createAddCategoryRow(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewCategoryDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Used only when the host has not called setOnAllNotesClickListener. It opens
                // TodayActivity with "key_show_notes" set.
                Intent starter = new Intent(attachedContext, TodayActivity.class);
                starter.putExtra("key_show_notes", true);
                startActivity(starter);
            }
        });
        itemContainer.addView(categoryRow, categoryRowParams);

        LinearLayout.LayoutParams recyclerViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        recyclerViewLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_0);
        recyclerViewLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dp_0);
        // The category list sits directly under the notes header, with zero margins.
        itemContainer.addView(recyclerView, recyclerViewLayoutParams);

        // The separator is a line dp_1 high, inset at the start, with dp_8 above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dp_1));
        params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_16));
        params.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dp_0));
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_8);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dp_8);
        View separator = new View(attachedContext);
        separator.setBackgroundColor(ThemeUtils.getThemeValue(attachedContext, R.attr.NavigationSeparator));
        itemContainer.addView(separator, params);

        NavItem darkItem = new NavItem();
        darkItem.setTitle(getString(R.string.dark_mode));
        darkItem.setIconRes(R.drawable.ic_dark_mode);
        darkItem.setTintColor(tintColor);
        SwitchCompat darkModeSwitch = createSwitchItem(darkItem);
        // The initial state is set before the listener is attached, so showing the current theme
        // does not trigger a theme change.
        darkModeSwitch.setChecked(ThemeManager.isDarkTheme());
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The theme change is deferred through post, so it runs after the switch's own
                // check-change handling has returned.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            // The current theme id is saved before the dark theme is applied, so
                            // unchecking can restore it. For example, if theme A was active,
                            // checking saves A and applies the dark theme, and unchecking
                            // reapplies A.
                            PreferenceUtils.putInt("key_previous_theme_id", ThemeManager.getThemeId());
                            ThemeManager.applyTheme(R.style.Theme131313);
                        } else {
                            // Restore the previous theme, falling back to the light one if it was the dark theme
                            int themeId = PreferenceUtils.getInt("key_previous_theme_id", R.style.ThemeECF1F7);
                            if (themeId == R.style.Theme131313) {
                                themeId = R.style.ThemeECF1F7;
                            }
                            ThemeManager.applyTheme(themeId);
                        }
                    }
                });
            }
        });
        itemContainer.addView(darkModeSwitch);

        NavItem settingsItem = new NavItem();
        settingsItem.setTitle(getString(R.string.settings));
        settingsItem.setIconRes(R.drawable.ic_settings);
        settingsItem.setTintColor(tintColor);
        itemContainer.addView(createNavigationItem(settingsItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent starter = new Intent(attachedContext, SettingsActivity.class);
                startActivity(starter);
            }
        }));
    }

    /**
     * Popup menu for a normal category: expand or collapse, new folder, edit and delete.
     */
    private void showCategoryMenu(View v, final CategoryEntity categoryEntity) {
        PopupMenu menu = new PopupMenu(ThemeUtils.wrapContext(attachedContext, R.style.PopupMenuStyle), v, Gravity.CENTER);
        menu.inflate(R.menu.menu_category);

        Menu menu2 = menu.getMenu();

        // The default category cannot be deleted, so its delete entry is disabled rather than
        // hidden.
        if (categoryEntity.isDefault()) {
            menu2.findItem(R.id.action_delete).setEnabled(false);
        }

        // Only one of expand and collapse is shown, matching the category's current state.
        if (categoryEntity.isExpanded()) {
            menu2.findItem(R.id.action_expand).setVisible(false);
        } else {
            menu2.findItem(R.id.action_collapse).setVisible(false);
        }

        MenuCompat.setGroupDividerEnabled(menu2, true);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_collapse:
                    // Both entries call clickCategory, which handles the expand and collapse for
                    // that category in the adapter.
                    case R.id.action_expand:
                        categoryAdapter.clickCategory(categoryEntity);
                        break;

                    case R.id.action_create_new_folder:
                        showNewFolderDialog(categoryEntity);
                        break;

                    case R.id.action_delete:
                        deleteCategory(categoryEntity);
                        break;

                    case R.id.action_edit:
                        editCategory(categoryEntity);
                        break;
                }
                // Returns true for every item, including ids with no case, so the click counts as
                // handled.
                return true;
            }
        });
        menu.show();
    }

    private void showFolderMenu(View v, final FolderEntity folder) {
        PopupMenu menu = new PopupMenu(ThemeUtils.wrapContext(attachedContext, R.style.PopupMenuStyle), v, Gravity.CENTER);
        menu.inflate(R.menu.menu_folder);

        Menu menu2 = menu.getMenu();
        MenuItem item = menu2.findItem(R.id.action_delete);
        // Delete is greyed out for folders whose isDeletable returns false.
        item.setEnabled(folder.isDeletable());
        MenuCompat.setGroupDividerEnabled(menu2, true);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_create_new_note:
                        createNote(folder);
                        break;

                    case R.id.action_delete:
                        deleteFolder(folder);
                        break;

                    // Passes the folder entity to the export screen as the "key_folder_entity"
                    // extra.
                    case R.id.action_export:
                        Intent intent = new Intent(attachedContext, ExportActivity.class);
                        intent.putExtra("key_folder_entity", folder);
                        startActivity(intent);
                        break;

                    case R.id.action_move:
                        showMoveFolderDialog(folder);
                        break;

                    case R.id.action_rename:
                        renameFolder(folder);
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Menu for a single tag. It has the same new-note, delete, export and rename entries as a
     * folder, but no move, and uses the tag-specific delete and rename.
     */
    private void showTagMenu(View v, final FolderEntity folderEntity) {
        PopupMenu menu = new PopupMenu(ThemeUtils.wrapContext(attachedContext, R.style.PopupMenuStyle), v, Gravity.CENTER);
        menu.inflate(R.menu.menu_tag);

        Menu menu2 = menu.getMenu();
        MenuCompat.setGroupDividerEnabled(menu2, true);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_create_new_note:
                        createNote(folderEntity);
                        break;

                    case R.id.action_delete:
                        deleteTag(folderEntity);
                        break;

                    case R.id.action_export:
                        Intent intent = new Intent(attachedContext, ExportActivity.class);
                        intent.putExtra("key_folder_entity", folderEntity);
                        startActivity(intent);
                        break;

                    case R.id.action_rename:
                        renameTag(folderEntity);
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Menu for the tags category. It offers only expand or collapse and creating a new tag.
     */
    private void showTagsMenu(View v, final CategoryEntity categoryEntity) {
        PopupMenu menu = new PopupMenu(ThemeUtils.wrapContext(attachedContext, R.style.PopupMenuStyle), v, Gravity.CENTER);
        menu.inflate(R.menu.menu_tags);

        Menu menu2 = menu.getMenu();
        if (categoryEntity.isExpanded()) {
            menu2.findItem(R.id.action_expand).setVisible(false);
        } else {
            menu2.findItem(R.id.action_collapse).setVisible(false);
        }

        MenuCompat.setGroupDividerEnabled(menu2, true);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_collapse:
                    case R.id.action_expand:
                        categoryAdapter.clickCategory(categoryEntity);
                        break;

                    case R.id.action_create_new_tag:
                        showNewTagDialog();
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Saves the unpinned state first, so the database is updated even if the host callback fails.
     */
    public void unpinFolder(FolderEntity folder) {
        folder.setPinned(false);
        GreenDaoManager.updateEntities(folder);

        // If folderListener is null or throws, the exception is logged. The finally block still
        // redraws the rows so the pin toggle matches the saved state.
        try {
            folderListener.onFolderUnchecked(folder);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            categoryAdapter.notifyItemsChanged();
        }

    }

    /**
     * Clears the pin on every folder from FolderManager and every tag from FolderManager2, saving
     * each one individually. It does not redraw the adapter or call folderListener.
     */
    public void unpinAll() {
        List<FolderEntity> folderEntities = FolderManager.getInstance().getAllFoldersSorted();
        for (FolderEntity folder : folderEntities) {
            folder.setPinned(false);
            GreenDaoManager.updateEntities(folder);
        }
        folderEntities = FolderManager2.getInstance().getAllFolders();
        for (FolderEntity folder : folderEntities) {
            folder.setPinned(false);
            GreenDaoManager.updateEntities(folder);
        }
    }

    /**
     * Requires countText, so it must not run before addNavigationItems has built the header row.
     * It also redraws the adapter rows.
     */
    public void updateCount() {
        countText.setText(Long.toString(countProvider.countAll()));
        categoryAdapter.notifyItemsChanged();
    }

    /**
     * Saves the pinned state and redraws the rows. Unlike unpinFolder, it does not call
     * folderListener.
     */
    public void pinFolder(FolderEntity folder) {
        folder.setPinned(true);
        GreenDaoManager.updateEntities(folder);
        categoryAdapter.notifyItemsChanged();
    }

    public void setFolderListener(FolderListener folderListener) {
        this.folderListener = folderListener;
    }

    public void setCategoryListener(BaseListAdapter.OnItemClickListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    public void setFragmentTag(String fragmentTag) {
        this.fragmentTag = fragmentTag;
    }

    /**
     * Optional override for the notes header tap. It is read once, in createAddCategoryRow.
     */
    private View.OnClickListener allNotesListener;

    /**
     * Replaces what a tap on the all-notes row opens. Set before the drawer's rows are built.
     */
    public void setOnAllNotesClickListener(View.OnClickListener allNotesListener) {
        this.allNotesListener = allNotesListener;
    }

    /**
     * Redraws every row, before the host screen opens another folder.
     */
    public void reset() {
        // categoryAdapter is null until onCreateView has run, so calls made earlier do nothing.
        if (!EmptyUtils.isNull(categoryAdapter)) {
            categoryAdapter.notifyItemsChanged();
        }
    }

    /**
     * Redraws the row of the folder the host screen has open.
     */
    public void setSelectedFolder(FolderEntity folder) {
        // Does nothing until onCreateView has created categoryAdapter. After that, only the given
        // folder's row is refreshed.
        if (!EmptyUtils.isNull(categoryAdapter)) {
            categoryAdapter.refreshFolder(folder);
        }
    }
}
