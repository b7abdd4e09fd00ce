/*
 * Hosts the main screen: a folder drawer beside a view pager that starts with timeline, media,
 * calendar and search pages, switched by a bottom navigation bar, plus a floating button that
 * opens the note editor. onCreate builds the views and chooses the starting folder from the
 * launching intent, the saved last-opened id or the default folder. It then posts openFolder,
 * which loads that folder into the drawer and the first three pages together. The pager and the
 * bottom bar keep each other in step through their listeners. The options menu handles clearing
 * the search, synchronization, export, list style, sort order, themes, feedback and rating.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.DefaultTransformer;
import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.base.BaseListAdapter.OnItemClickListener;
import com.telvira.android.base.BaseListAdapter.OnItemActionListener;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.service.SynchronizationService;
import com.telvira.android.view.ExtendedViewPager;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;

import app.premium.PremiumHelper;

import app.adapter.OptionAdapter2;

import app.settings.AppInitializer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import controller.SyncController;

import app.dialog.TodayDialog;
import app.dialog.FeedbackDialog;
import app.dialog.ChooseFolderDialog;
import app.dialog.MenuDialog;
import app.dialog.PromoteDialog;

import app.event.MessageEvent;

import app.notes.ui.CalendarFragment;
import app.notes.ui.NavigationFragment;
import app.notes.ui.ImageAttachmentFragment;
import app.notes.ui.NoteListFragment3;
import app.notes.ui.NoteListFragment2;

import app.util.KeyboardUtils;
import app.util.IntentUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.dialog.callback.DateSelectListener;
import app.callback.FolderListener;
import app.listener.SimpleTextWatcher;

import app.log.AppLog;

import app.notes.text.FolderManager;
import app.notes.text.FolderManager2;
import app.notes.text.ThemeUtils;

import app.model.OptionItem;

import pager.FragmentTags;
import app.base.ItemPagerAdapter;

import app.util.PreferenceUtils;

import app.settings.AppSettings;

import app.cloud.SynchronizeExecutor;

import app.task.AsyncTaskRunner;

import app.ui.SortField;
import app.base.BaseFragment;

import app.settings.PermissionHelper;
import app.util2.EmptyUtils;

/**
 * Each page fragment and the drawer fragment is created once as a field, so the pager, the
 * listeners and onActivityResult all reach the same instances for the life of this activity.
 */
public class MainActivity extends ExtendedActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View fragmentContainer;
    private EditText searchEditText;
    private ExtendedViewPager viewPager;
    private ItemPagerAdapter pagerAdapter;
    private FloatingActionButton fab;
    private BottomAppBar bottomAppBar;
    private BottomNavigationView bottomNavigationView;
    /**
     * May still be null after onCreate if no folder could be found; openFolder then substitutes
     * the default folder for its own call but leaves this field as it is.
     */
    private FolderEntity currentFolder; // 当前文件夹
    /**
     * Set by the first back press and cleared two seconds later, on any page scroll or on any tab
     * change, so only a second press inside that window exits.
     */
    private boolean backPressedOnce;
    /**
     * Not a pager page: onAttachedToWindow adds it to fragment_container directly under the DRAWER
     * tag.
     */
    private NavigationFragment drawerFragment = new NavigationFragment();
    private NoteListFragment2 timelineFragment = new NoteListFragment2();
    private ImageAttachmentFragment mediaFragment = new ImageAttachmentFragment();
    private CalendarFragment calendarFragment = new CalendarFragment();
    private NoteListFragment3 searchFragment = new NoteListFragment3();
    /**
     * Started and stopped from several lifecycle points and menu actions; it also supplies the
     * icon for the synchronize menu item.
     */
    private SyncController syncController = new SyncController(); // 同步控制器
    /**
     * Shared singleton whose synchronizing and auto-sync flags decide whether the menu opens the
     * status screen and whether onResume restarts the controller.
     */
    private SynchronizeExecutor syncStatus = SynchronizeExecutor.getInstance();
    /**
     * Read by onStart, which skips the purchase prompt until more than 30 seconds have passed
     * since creation.
     */
    private long createdTime; // 创建的时间

    /**
     * Wires every view and listener. onCreate calls it inside a try, so an exception here is only
     * logged, and fields assigned after the failing line, such as drawerLayout or viewPager, stay
     * null for the code that runs afterward.
     */
    private void setupViews() {
        setupToolbar("");
        searchEditText = findViewById(R.id.et_search);
        searchEditText.setHint(getString(R.string.search_notes));
        // Each edit filters the search page and rebuilds the menu, so onPrepareOptionsMenu can
        // show or hide the clear action as the box fills or empties.
        searchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                invalidateOptionsMenu();
                searchFragment.filterNotes(s);
            }
        });
        bottomAppBar = findViewById(R.id.bottom_app_bar);
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        // Tabs map to pager indexes 0 to 3, the same order as the addItem calls below. Only the
        // search tab shows the search box, and every switch resets the back-press flag.
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (R.id.item_timeline == item.getItemId()) {
                    viewPager.setCurrentItem(0, true);
                    searchEditText.setVisibility(View.GONE);
                } else if (R.id.item_media == item.getItemId()) {
                    viewPager.setCurrentItem(1, true);
                    searchEditText.setVisibility(View.GONE);
                } else if (R.id.item_calendar == item.getItemId()) {
                    viewPager.setCurrentItem(2, true);
                    searchEditText.setVisibility(View.GONE);
                } else if (R.id.item_search == item.getItemId()) {
                    viewPager.setCurrentItem(3, true);
                    searchEditText.setVisibility(View.VISIBLE);
                }
                backPressedOnce = false;
                invalidateOptionsMenu();
                return true;
            }
        });
        // Tapping the tab that is already selected does not move the pager: the timeline tab opens
        // the folder chooser, the search tab raises the keyboard, and the media and calendar tabs
        // hand the tap to their fragments.
        bottomNavigationView.setOnItemReselectedListener(new NavigationBarView.OnItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                if (R.id.item_timeline == item.getItemId()) {
                    showOpenFolderDialog();
                } else if (R.id.item_media == item.getItemId()) {
                    mediaFragment.onTabReselected();
                } else if (R.id.item_calendar == item.getItemId()) {
                    calendarFragment.onTabReselected();
                } else if (R.id.item_search == item.getItemId()) {
                    KeyboardUtils.showKeyboard(searchEditText);
                }
            }
        });
        fab = findViewById(R.id.fab);
        // The note time starts at now. On the calendar tab, the year, month and day come from the
        // calendar's selected date while the time of day is kept. For example, at 14:30 with 5
        // March selected, the editor gets 5 March at 14:30.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                if (R.id.item_calendar == bottomNavigationView.getSelectedItemId()) {
                    Calendar activiteCalendar = calendarFragment.getSelectedCalendar();
                    currentCalendar.set(activiteCalendar.get(Calendar.YEAR), activiteCalendar.get(Calendar.MONTH), activiteCalendar.get(Calendar.DAY_OF_MONTH));
                }
                openEditorForDate(currentCalendar.getTime());
            }
        });
        // Returning true consumes the long press, so no further long-click handling happens for
        // the button.
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        fragmentContainer = findViewById(R.id.fragment_container);
        // A tapped calendar date is merged with the current time of day in the same way as the
        // floating button. Tapping 10 June at 09:15 opens the editor for 10 June at 09:15.
        calendarFragment.setDateClickListener(new DateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                Calendar calendarToCreate = Calendar.getInstance();
                calendarToCreate.setTime(date);
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                currentCalendar.set(calendarToCreate.get(Calendar.YEAR), calendarToCreate.get(Calendar.MONTH), calendarToCreate.get(Calendar.DAY_OF_MONTH));
                openEditorForDate(currentCalendar.getTime());
            }
        });
        // The add order fixes the page indexes that the tab listener and onPageSelected rely on.
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addItem(timelineFragment);
        pagerAdapter.addItem(mediaFragment);
        pagerAdapter.addItem(calendarFragment);
        pagerAdapter.addItem(searchFragment);
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
            }
        });
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps as many pages alive as exist at this point, four, so switching tabs does not
        // rebuild them. Pages inserted later are not covered by this limit.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any drag or animated scroll hides the keyboard, cancels a pending back-press
                // exit and brings the bottom bar back into view.
                KeyboardUtils.hideKeyboard(searchEditText);
                backPressedOnce = false;
                bottomAppBar.performShow();
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 to 3 have a tab. Any other position leaves the bar's selection
                // unchanged.
                if (position == 0) {
                    bottomNavigationView.setSelectedItemId(R.id.item_timeline);
                } else if (position == 1) {
                    bottomNavigationView.setSelectedItemId(R.id.item_media);
                } else if (position == 2) {
                    bottomNavigationView.setSelectedItemId(R.id.item_calendar);
                } else if (position == 3) {
                    bottomNavigationView.setSelectedItemId(R.id.item_search);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Checking and unchecking a folder both make it the current folder and reload every page
        // with it.
        drawerFragment.setFolderListener(new FolderListener() {
            @Override
            public void onFolderChecked(FolderEntity folderEntity) {
                currentFolder = folderEntity;
                openFolder(folderEntity);
            }

            @Override
            public void onFolderRenamed(FolderEntity folderEntity) {
                toolbar.setTitle(folderEntity.getName());
            }

            @Override
            public void onFolderUnchecked(FolderEntity folderEntity) {
                currentFolder = folderEntity;
                openFolder(folderEntity);
            }
        });
        drawerFragment.setOnAllNotesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key_show_notes extra is passed to TodayActivity on every tap of this entry.
                Intent intent = new Intent(MainActivity.this, TodayActivity.class);
                intent.putExtra("key_show_notes", true);
                startActivity(intent);
            }
        });
        drawerFragment.setCategoryListener(new OnItemClickListener<FolderEntity>() {
            @Override
            public void onItemClick(View view, FolderEntity folderEntity) {
                // Reuses an existing pager page for the folder when findPositionById returns a
                // non-negative index. Otherwise a new list page is built for the folder and
                // inserted at index 1, right after the timeline, and shown. The drawer closes in
                // both cases.
                int position = pagerAdapter.findPositionById(folderEntity.getId());
                if (position >= 0) {
                    viewPager.setCurrentItem(position, true);
                } else {
                    NoteListFragment2 folderFragment = new NoteListFragment2();
                    // The new page gets the activity's view height before insertion, just as the
                    // fixed pages get it in onAttachedToWindow.
                    folderFragment.setViewHeight(viewHeight);
                    folderFragment.setFolder(folderEntity);
                    pagerAdapter.insertItem(folderFragment, 1);
                    viewPager.setCurrentItem(1, true);
                }
                drawerLayout.closeDrawers();
            }
        });
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            // Read once when the toggle is built, so a theme change only takes effect after the
            // activity is created again.
            boolean statusBarAdjustable = ThemeUtils.isReverseStatusBar(MainActivity.this);

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // 使点击事件不再穿透
                drawerView.setClickable(true);
                // Counts are refreshed on every open so the drawer shows figures that are current
                // at that moment.
                drawerFragment.updateCount();
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The status bar style flips once the drawer is more than half open. An offset of
                // 0.6 gives true, and 0.4 gives false.
                if (statusBarAdjustable) {
                    updateStatusBar(slideOffset > 0.5);
                }
                // With the animation enabled, the main content slides right by drawer width times
                // offset; a 300 px drawer at offset 0.5 moves it 150 px. Otherwise an open drawer
                // resets any scale and translation left from an earlier animated slide.
                if (AppSettings.isNavigationAnimationEnabled()) {
                    View content = drawerLayout.getChildAt(0);
                    try {
                        content.setPivotX(0);
                        content.setPivotY(content.getHeight() / 2);
                        content.setTranslationX(drawerView.getWidth() * slideOffset);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                } else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        try {
                            View content = drawerLayout.getChildAt(0);
                            content.setScaleX(1);
                            content.setScaleY(1);
                            content.setTranslationX(0);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setScrimColor(ThemeUtils.getShadowColor(MainActivity.this));
        drawerToggle.setDrawerIndicatorEnabled(true);
        // syncState draws the hamburger icon to match the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Offers a multi-select folder chooser starting from the current folder. The folder it reports
     * becomes current and is opened, and the dialog is dismissed first.
     */
    private void showOpenFolderDialog() {
        ChooseFolderDialog dialog = new ChooseFolderDialog(this);
        dialog.setTitle(getString(R.string.open));
        dialog.setFolder(currentFolder);
        dialog.setMultiSelect(true);
        dialog.setFolderListener(new OnItemActionListener<FolderEntity>() {
            @Override
            public void onItemAction(View view, FolderEntity folderEntity) {
                dialog.dismiss();
                currentFolder = folderEntity;
                openFolder(folderEntity);
            }
        });
        dialog.show();
    }

    /**
     * Depending on the setting, either shows TodayDialog with the timeline's folder and the date,
     * or asks the timeline fragment for a new note stamped with the date's milliseconds and opens
     * it in EditorActivity as editable.
     */
    private void openEditorForDate(Date date) {
        if (AppSettings.shouldShowDateDialog()) {
            TodayDialog dialog = new TodayDialog(this);
            dialog.setFolder(timelineFragment.getFolder());
            dialog.setDate(date);
            dialog.show();
        } else {
            NoteEntity entity = timelineFragment.createNoteAt(date.getTime());
            Intent intent = new Intent(this, EditorActivity.class);
            intent.putExtra("key_note_entity", entity);
            intent.putExtra("key_editable", true);
            startActivity(intent);
        }
    }

    /**
     * Exits only on a second press within 2000 ms of the first; the delayed runnable clears the
     * flag so a later lone press shows the toast again.
     */
    private void handleExitRequest() {
        // 防误操作
        if (backPressedOnce) {
            // Closes every activity tracked by the application, not just this one.
            BaseApplication.getInstance().finishAllActivities();
        } else {
            Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * 打开文件夹列表
     *
     * @param folderEntity 要打开的文件夹
     */
    private void openFolder(FolderEntity folderEntity) {
        if (EmptyUtils.isNull(folderEntity)) {
            // 打开默认的文件夹
            folderEntity = FolderManager.getInstance().getDefaultFolder();
        }
        // The load steps share one try, so an exception in one skips the steps after it, but the
        // finally block still records the folder id.
        try {
            drawerFragment.reset();
            drawerFragment.setSelectedFolder(folderEntity);
            timelineFragment.setFolder2(folderEntity);
            mediaFragment.loadFolder(folderEntity);
            calendarFragment.reloadFolder(folderEntity);
            // Every folder change returns the pager to the timeline page.
            viewPager.setCurrentItem(0, true);
            setToolbarTitle(toolbar, folderEntity.getName());
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            try {
                // The saved id is what onCreate looks up on the next launch. If folderEntity is
                // still null here, getId throws and the failure is only logged.
                PreferenceUtils.putLong("key_last_opened_folder_id", folderEntity.getId());
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * 应用切换笔记列表的动画
     */
    private void applyPageTransformer() {
        // The preference holds a transformer class name. The default class, or a missing
        // preference, means no transformer at all.
        String className = PreferenceUtils.getString("key_transformer_animation", DefaultTransformer.class.getName());
        if (DefaultTransformer.class.getName().equals(className)) {
            viewPager.clearPageTransformer();
        } else {
            try {
                // The class is loaded and instantiated by reflection; any failure, such as an
                // unknown class, no public no-arg constructor or a class that is not a
                // PageTransformer, falls back to no transformer.
                Class<?> clazz = Class.forName(className);
                viewPager.setPageTransformer(true, (ViewPager.PageTransformer) clazz.newInstance());
            } catch (Exception e) {
                viewPager.clearPageTransformer();
            }
        }
    }

    /**
     * Only runs when the permission check passes. It turns on auto-sync, starts the controller's
     * indicator and then starts the synchronization service.
     */
    private void startSynchronization() {
        if (PermissionHelper.checkPermissions(this)) {
            syncStatus.setAutoSync(true);
            syncController.start();
            // 开始同步
            startService(new Intent(this, SynchronizationService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        try {
            // The same result is forwarded to each of the four page fragments. A throw from one
            // skips the rest, but the super call below still runs.
            timelineFragment.onActivityResult(requestCode, resultCode, data);
            mediaFragment.onActivityResult(requestCode, resultCode, data);
            calendarFragment.onActivityResult(requestCode, resultCode, data);
            searchFragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pages receive the inherited view height before the drawer fragment is added.
     * commitNowAllowingStateLoss commits synchronously and does not fail if state was already
     * saved.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        timelineFragment.setViewHeight(viewHeight);
        mediaFragment.setViewHeight(viewHeight);
        calendarFragment.setViewHeight(viewHeight);
        searchFragment.setViewHeight(viewHeight);
        drawerFragment.setFragmentTag(tag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, drawerFragment, FragmentTags.DRAWER);
        transaction.commitNowAllowingStateLoss();

        applyPageTransformer();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it count toward
        // exiting.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            handleExitRequest();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its indicator after a configuration change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the layout must exist before setupViews, and setupViews must run before the
     * drawer is opened or the posted openFolder uses the fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // 第一时间去绑定同步控制器
        syncController.attach(this);
        Intent intent = getIntent();
        // key_open_drawer is set by recreate, so a rebuilt screen reappears with the drawer
        // already open and the status bar adjusted to match.
        if (intent.getBooleanExtra("key_open_drawer", false)) {
            drawerLayout.openDrawer(GravityCompat.START, false);
            if (ThemeUtils.isReverseStatusBar(this)) {
                updateStatusBar(true);
            }
        } else if (AppSettings.isDrawerHintEnabled()) {
            showDrawerHint();
        }
        if (intent.hasExtra("key_folder_entity")) {
            currentFolder = (FolderEntity) intent.getSerializableExtra("key_folder_entity");
        } else {
            FolderManager folderRepository = FolderManager.getInstance();
            // With no saved id, Long.MAX_VALUE is looked up in FolderManager, then in
            // FolderManager2. If neither finds a folder, the default folder is used.
            long lastOpened = PreferenceUtils.getLong("key_last_opened_folder_id", Long.MAX_VALUE);
            currentFolder = folderRepository.getFolderById(lastOpened);
            if (EmptyUtils.isNull(currentFolder)) {
                currentFolder = FolderManager2.getInstance().findById(lastOpened);
            }
            if (EmptyUtils.isNull(currentFolder)) {
                currentFolder = folderRepository.getDefaultFolder();
            }
        }
        createdTime = System.currentTimeMillis();
        // Folder loading, prompts and account refresh are deferred through post instead of running
        // inline in onCreate. SyncAccount.refresh runs off the main thread through AsyncTaskRunner.
        post(new Runnable() {
            @Override
            public void run() {
                // Receives currentFolder as resolved above; if that is still null, openFolder
                // falls back to the default folder again.
                openFolder(currentFolder);
                checkPrompt(fab);
                AppInitializer.initialize(MainActivity.this);
                // Premium validation runs on AsyncTaskRunner so it does not block the posted
                // runnable.
                AsyncTaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        PremiumHelper.validatePremium(BaseApplication.getInstance());
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        // The synchronize item takes whatever icon the controller reports at the time the menu is
        // built.
        menu.findItem(R.id.action_synchronize).setIcon(syncController.getIcon());
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the controller so it does not keep running after the screen is gone.
        syncController.stop();
    }

    @Override
    public void onMessageEvent(MessageEvent event) {
        // A "synchronized" event ends the controller's work; any other action is ignored here.
        if ("synchronized".equals(event.getAction())) {
            syncController.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_clean == item.getItemId()) {
            searchEditText.setText("");
            KeyboardUtils.showKeyboard(searchEditText);
        } else if (R.id.action_synchronize == item.getItemId()) {
            // Non-premium users are sent to the purchase page. Premium users see the status screen
            // if a sync is running or auto-sync is on. Otherwise Google Drive needs a signed-in
            // account, Dropbox and OneDrive start at once, and any other mode needs a non-empty
            // account name; a missing requirement opens the setup screen instead.
            if (PremiumHelper.isPremium()) {
                if (syncStatus.isSynchronizing() || syncStatus.isAutoSync()) {
                    startActivity(new Intent(this, SynchronizationActivity.class));
                } else {
                    if (AppSettings.isSynchronizeWithGoogleDrive()) {
                        if (EmptyUtils.isNull(GoogleSignIn.getLastSignedInAccount(this))) {
                            startActivity(new Intent(this, SynchronizationActivity.class));
                        } else {
                            startSynchronization();
                        }
                    } else if (AppSettings.isSynchronizeWithDropbox() || AppSettings.isSynchronizeWithOneDrive()) {
                        startSynchronization();
                    } else {
                        if (TextUtils.isEmpty(AppSettings.getSynchronizeAccount())) {
                            startActivity(new Intent(this, SynchronizationActivity.class));
                        } else {
                            startSynchronization();
                        }
                    }
                }
            } else {
                PremiumHelper.openPurchasePage(this);
            }
        } else if (R.id.action_export == item.getItemId()) {
            Intent intent = new Intent(this, ExportActivity.class);
            intent.putExtra("key_folder_entity", currentFolder);
            startActivity(intent);
        } else if (R.id.action_layout == item.getItemId()) {
            // Style values are 0 for list, 1 for masonry and 2 for timeline, and the stored style
            // starts with its radio checked. A choice is applied to the timeline page before it is
            // saved.
            int currentStyle = AppSettings.getPreviewListStyle();
            MenuDialog dialog = new MenuDialog(this);
            dialog.setTitle(getString(R.string.style));
            OptionAdapter2 optionDialog = new OptionAdapter2(this, R.layout.item_option);
            optionDialog.add(OptionItem.ofIntValue(getString(R.string.list), 0, currentStyle == 0));
            optionDialog.add(OptionItem.ofIntValue(getString(R.string.masonry), 1, 1 == currentStyle));
            optionDialog.add(OptionItem.ofIntValue(getString(R.string.timeline), 2, 2 == currentStyle));
            optionDialog.setShowRadio(true);
            optionDialog.setOnItemClickListener(new OnItemClickListener<OptionItem>() {
                @Override
                public void onItemClick(View view, OptionItem optionItem) {
                    dialog.dismiss();
                    // 更新时间轴笔记列表样式
                    timelineFragment.applyLayoutStyle(optionItem.getIntValue());
                    AppSettings.setPreviewListStyle(optionItem.getIntValue());
                }

            });
            dialog.setAdapter(optionDialog);
            dialog.show();
        } else if (R.id.action_sort == item.getItemId()) {
            // The three sort choices carry SortField names, and the current one starts checked.
            SortField currentSort = AppSettings.getSortType();
            MenuDialog dialog = new MenuDialog(this);
            dialog.setTitle(getString(R.string.sort));
            OptionAdapter2 optionDialog = new OptionAdapter2(this, R.layout.item_option);
            optionDialog.add(OptionItem.ofStringValue(getString(R.string.creation_date), SortField.CREATION.name(), SortField.CREATION == currentSort));
            optionDialog.add(OptionItem.ofStringValue(getString(R.string.modification_date), SortField.MODIFICATION.name(), SortField.MODIFICATION == currentSort));
            optionDialog.add(OptionItem.ofStringValue(getString(R.string.title), SortField.TITLE.name(), SortField.TITLE == currentSort));

            optionDialog.setShowRadio(true);
            optionDialog.setOnItemClickListener(new OnItemClickListener<OptionItem>() {
                @Override
                public void onItemClick(View view, OptionItem optionItem) {
                    dialog.dismiss();
                    // 排序
                    SortField sortOrder = SortField.parseSortField(optionItem.getStringValue(), SortField.CREATION);
                    timelineFragment.updateSortOption(sortOrder, AppSettings.getSortOrder());
                    AppSettings.setSortType(sortOrder);
                }

            });
            dialog.setAdapter(optionDialog);
            dialog.show();
        } else if (R.id.action_themes == item.getItemId()) {
            startActivity(new Intent(this, ThemesActivity.class));
        } else if (R.id.action_send_feedback == item.getItemId()) {
            new FeedbackDialog(this).show();
        } else if (R.id.action_rate_us == item.getItemId()) {
            IntentUtils.openMarketListing(this);
        }
        // Runs after every item, so menu visibility and the sync icon are recomputed whichever
        // action was chosen.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The clear action appears only when the search box has text and the search tab is
        // selected.
        if (TextUtils.isEmpty(searchEditText.getText())) {
            menu.findItem(R.id.action_clean).setVisible(false);
        } else {
            menu.findItem(R.id.action_clean).setVisible(R.id.item_search == bottomNavigationView.getSelectedItemId());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the controller if a sync is under way or auto-sync is on, so the indicator
        // picks up again after returning to the screen.
        if (syncStatus.isSynchronizing() || syncStatus.isAutoSync()) {
            syncController.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    protected void onStart() {
        super.onStart();
        long currentTime = System.currentTimeMillis();
        // The prompt is considered only after 30 seconds since creation and only for non-premium
        // users. The first eligible start just records the time. After that, the dialog shows when
        // more than 172800000 ms (48 hours) have passed; for example, a start 49 hours after the
        // recorded time shows it and records the new time.
        if (currentTime - createdTime > 30000L) {
            // 没有订阅，两天显示一次
            if (!PremiumHelper.isPremium()) {
                long lastPromoteTime = PreferenceUtils.getLong("key_last_promote_purchase", 0L);
                long interval = 172800000L;
                if (lastPromoteTime == 0) {
                    PreferenceUtils.putLong("key_last_promote_purchase", currentTime);
                } else if ((currentTime - lastPromoteTime) > interval) {
                    PreferenceUtils.putLong("key_last_promote_purchase", currentTime);
                    // 推广高级会员
                    new PromoteDialog(this).show();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On gaining focus, the drawer container is resized to the configured navigation width
        // only when its current width differs. The finally block makes the container visible even
        // if the resize fails.
        if (hasFocus) {
            try {
                int width = AppSettings.getNavigationWidthValue(this);
                if (fragmentContainer.getWidth() != width) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
                    params.width = width;
                    fragmentContainer.setLayoutParams(params);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                fragmentContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the platform recreate. It detaches every fragment the manager knows, the drawer
     * fragment and every pager page in one synchronous commit, then starts a fresh MainActivity
     * with the drawer open and a fade, and finishes this one.
     */
    @Override
    public void recreate() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragments) {
                transaction.detach(fragment);
            }
            // The drawer fragment is detached only if it is not already detached.
            if (!drawerFragment.isDetached()) {
                transaction.detach(drawerFragment);
            }
            List<BaseFragment> fragmentList = pagerAdapter.getItems();
            for (Fragment fragment : fragmentList) {
                transaction.detach(fragment);
            }
            transaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("key_open_drawer", true);
        startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle());
        finish();
    }

    @Override
    public void applyFullScreenLayout(Window window) {
        // 全屏
        View decorView = window.getDecorView();
        // The flag is OR-ed into the existing flags so other system UI settings are kept. The
        // layout extends under the status bar.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

}
