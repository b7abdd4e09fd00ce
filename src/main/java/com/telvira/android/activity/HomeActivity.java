/*
 * Runs the home screen: a drawer holding a folder navigation fragment, and a tabbed view pager
 * with one note-list page per open folder. onCreate builds the views through initViews, then opens
 * a folder passed in the intent, can open the drawer, and shows the passcode lock unless the
 * launch came from recreate. Folder events from the navigation fragment (add, rename, delete,
 * click) change the pager's pages, and the adapter's data-set observer switches the action bar
 * between a plain title and the floating actions card. onAttachedToWindow adds pages for pinned
 * folders and attaches the navigation fragment. recreate detaches the fragments and restarts the
 * activity, and the static pendingRecreate flag carries that fact into the next instance's
 * onCreate.
 */
package com.telvira.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.DefaultTransformer;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.view.ExtendedViewPager;
import com.google.android.material.tabs.TabLayout;

import app.notes.ui.NavigationFragment;
import app.notes.ui.NoteListFragment;
import app.notes.ui.NoteListFragment2;

import app.settings.AppSettings;
import app.log.AppLog;
import app.dialog.ActionDialog;
import app.base.BaseFragment;
import app.base.ItemPagerAdapter;
import app.notes.text.FolderManager;
import app.notes.text.FolderManager2;
import app.notes.text.ThemeUtils;

import app.util.PreferenceUtils;
import app.play.PlayServices;
import app.settings.AppInitializer;
import app.callback.DialogCallback;
import app.callback.FolderListener;

import java.util.List;

public class HomeActivity extends ExtendedActivity
{
    /**
     * Static so it outlives the finishing instance: recreate sets it just before starting the new
     * one, and onCreate reads and clears it, honouring it only when the key_open_drawer extra is
     * also present.
     */
    private static boolean pendingRecreate;

    private ActionBarDrawerToggle drawerToggle;
    private CardView actionsCard;
    private DrawerLayout drawerLayout;
    private ExtendedViewPager viewPager;
    private ImageView addButton;
    private ImageView moreButton;
    private ItemPagerAdapter pagerAdapter;
    /**
     * Created when the field is set up, so initViews can register listeners on it before
     * onAttachedToWindow adds it to the fragment container.
     */
    private NavigationFragment folderFragment = new NavigationFragment();
    private TabLayout tabLayout;
    private View fragmentContainer;

    /**
     * With no pages the toolbar shows the app title and hides the actions card; with pages the
     * title is hidden, because the tab strip in the toolbar names the folders, and the card is
     * shown.
     */
    private void updateActionBarMode(boolean emptyFolder)
    {
        if(emptyFolder)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            actionsCard.setVisibility(View.GONE);
        }
        else
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            actionsCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters here: pagerAdapter must exist before the button and folder callbacks can run,
     * and toolbar and viewHeight are inherited fields used when tabs and pages are built.
     */
    private void initViews()
    {
        setActionBarTitle(R.string.app_name);

        // Init floating windows.
        actionsCard = findViewById(R.id.cv_actions);
        addButton = findViewById(R.id.iv_add);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no page open there is no folder to create a note in, so the tap is ignored.
                if (!pagerAdapter.isEmpty())
                {
                    // The cast holds because every page this class inserts is a NoteListFragment2.
                    NoteListFragment2 noteListFragment = (NoteListFragment2) pagerAdapter.getItem(viewPager.getCurrentItem());
                    NoteEntity noteEntity = noteListFragment.createNote();
                    Intent intent = new Intent(HomeActivity.this, EditorActivity.class);
                    // The editor gets the new note and opens it ready for editing.
                    intent.putExtra("key_note_entity", noteEntity);
                    intent.putExtra("key_editable", true);
                    startActivity(intent);
                }
            }
        });
        moreButton = findViewById(R.id.iv_more);
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!pagerAdapter.isEmpty())
                {
                    // Declaring it as NoteListFragment compiles only because NoteListFragment2 is
                    // assignable to that type; only getFolder is used from it.
                    NoteListFragment noteListFragment = (NoteListFragment2) pagerAdapter.getItem(viewPager.getCurrentItem());
                    ActionDialog actionDialog = new ActionDialog(HomeActivity.this);
                    actionDialog.setFolder(noteListFragment.getFolder());
                    actionDialog.setTime(System.currentTimeMillis());
                    actionDialog.setCallback(new DialogCallback() {
                        @Override
                        public void onConfirm(Object object)
                        {
                            // Confirm opens the preview list screen and cancel unpins through the
                            // navigation fragment, and both dismiss the dialog first.
                            openPreviewList((ActionDialog) object);
                        }

                        @Override
                        public void onCancel(Object object)
                        {
                            selectFolderStyle((ActionDialog) object);
                        }

                        public void openPreviewList(ActionDialog actionDialog)
                        {
                            actionDialog.dismiss();
                            Intent intent = new Intent(HomeActivity.this, SettingsPreviewListActivity.class);
                            startActivity(intent);
                        }

                        public void selectFolderStyle(ActionDialog actionDialog)
                        {
                            actionDialog.dismiss();
                            // Unpinning goes through the navigation fragment, which reports folder
                            // changes back through the FolderListener set below.
                            folderFragment.unpinFolder(actionDialog.getResult());
                        }

                    });
                    actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    actionDialog.show();
                }
            }
        });
        findViewById(R.id.view_action_divider).setBackgroundColor(ThemeUtils.getThemeColorWithAlpha(this, 15, R.attr.colorOnAccent));

        // Init fragment container.
        fragmentContainer = findViewById(R.id.fragment_container);

        // Init view pager.
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager());
        // Keeps the action bar mode in step with the adapter. For example, deleting the last open
        // folder notifies a change, isEmpty becomes true, and the title comes back while the card
        // hides.
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateActionBarMode(pagerAdapter.isEmpty());
            }
        });
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Uses the count at this moment and is never recomputed, so pages added later do not raise
        // the limit; ViewPager treats values below 1 as 1.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position)
            {
                // Selecting any page restores the actions card to its resting position and makes
                // it clickable again, over 300 ms.
                actionsCard.setClickable(true);
                actionsCard.animate()
                        .translationY(0)
                        .setDuration(300);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Tab layout.
        tabLayout = (TabLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab, null);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Unselected tabs use a translucent form of colorOnPrimary and the selected tab uses the
        // full colour.
        tabLayout.setTabTextColors(ThemeUtils.getThemeColorWithAlpha(this, 200, R.attr.colorOnPrimary), ThemeUtils.getThemeValue(this, R.attr.colorOnPrimary));
        tabLayout.setupWithViewPager(viewPager);
        toolbar.addView(tabLayout);

        // Init fragments.
        folderFragment.setFolderListener(new FolderListener()
        {
            @Override
            public void onFolderAdded(final FolderEntity folder)
            {
                // Posting defers the change to the pager's message queue, so the adapter is not
                // changed while the navigation fragment's callback is still running.
                viewPager.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NoteListFragment2 noteListFragment = new NoteListFragment2();
                        noteListFragment.setViewHeight(viewHeight);
                        noteListFragment.setFolder(folder);
                        // A newly added folder goes in front of all other pages and is selected
                        // with a smooth scroll.
                        pagerAdapter.insertItem(noteListFragment, 0);
                        viewPager.setCurrentItem(0, true);
                    }
                });
            }

            @Override
            public void onFolderRenamed(final FolderEntity folder)
            {
                viewPager.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A negative position means the folder has no open page, so renaming a
                        // folder that is not open changes nothing here.
                        int position = pagerAdapter.findPositionById(folder.getId());

                        if (position >= 0)
                        {
                            tabLayout.getTabAt(position).setText(folder.getName());
                        }
                    }
                });
            }

            @Override
            public void onFolderDeleted(final FolderEntity folder)
            {
                viewPager.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int position = pagerAdapter.findPositionById(folder.getId());

                        if (position >= 0)
                        {
                            pagerAdapter.removeItem(position);

                            // Keeps the selection in range. For example, with 3 pages, deleting
                            // the one at index 2 leaves 2 pages, so the position becomes 1.
                            if (position > pagerAdapter.getCount() - 1)
                            {
                                position = pagerAdapter.getCount() - 1;
                            }

                            // Setting the adapter again makes the pager drop its cached page views
                            // and rebuild from the shortened list.
                            viewPager.setAdapter(pagerAdapter);
                            viewPager.setCurrentItem(position, true);
                        }
                    }
                });
            }
        });
        folderFragment.setCategoryListener(new BaseListAdapter.OnItemClickListener<Object>()
        {
            @Override
            public void onItemClick(View view, Object object)
            {
                // Assumes every item in the category list is a FolderEntity; any other type throws
                // ClassCastException here.
                handleFolderClick(view, (FolderEntity) object);
            }

            public void handleFolderClick(View view, FolderEntity folder)
            {
                int position = pagerAdapter.findPositionById(folder.getId());

                if (position >= 0)
                {
                    // If found, set selection.
                    viewPager.setCurrentItem(position, true);
                }
                else
                {
                    // Else, add folder and open folder.
                    NoteListFragment2 noteListFragment = new NoteListFragment2();
                    noteListFragment.setViewHeight(viewHeight);
                    noteListFragment.setFolder(folder);
                    // Unlike a newly added folder, a folder opened from the drawer is placed at
                    // index 1, just after the first page, and selected.
                    pagerAdapter.insertItem(noteListFragment, 1);
                    viewPager.setCurrentItem(1, true);
                }

                // The drawer closes whether the folder was already open or was just added.
                drawerLayout.closeDrawers();
            }
        });

        // Init drawer layout.
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerElevation(getResources().getDimensionPixelSize(R.dimen.dp_6));
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name)
        {
            // Read once when the toggle is built, so a theme change takes effect only after the
            // activity is created again.
            boolean reverseStatusBar = ThemeUtils.isReverseStatusBar(HomeActivity.this);

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                drawerView.setClickable(true);
                // Counts are refreshed on every open, so changes made while the drawer was closed
                // show up.
                folderFragment.updateCount();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);

                if(reverseStatusBar)
                {
                    // The status bar style flips once the drawer is more than half open; at
                    // slideOffset 0.6 it is called with true, at 0.4 with false.
                    updateStatusBar(slideOffset > 0.5);
                }

                if(AppSettings.isNavigationAnimationEnabled())
                {
                    // Child 0 of the DrawerLayout is the main content. It is shifted by drawer
                    // width times offset, so a 280 px drawer at offset 0.5 moves the content 140
                    // px; the pivot is set, but nothing is scaled here.
                    View content = drawerLayout.getChildAt(0);
                    try
                    {
                        content.setPivotX(0);//中心X
                        content.setPivotY(content.getHeight() / 2);//中心Y
                        content.setTranslationX(drawerView.getWidth() * slideOffset);
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                    }
                }
                else
                {
                    // With the animation turned off, an open drawer resets any scale or shift left
                    // from an earlier setting, so the content sits in place.
                    if(drawerLayout.isDrawerOpen(Gravity.START))
                    {
                        try
                        {
                            View content = drawerLayout.getChildAt(0);
                            content.setScaleX(1.0f);
                            content.setScaleY(1.0f);
                            content.setTranslationX(0);
                        }
                        catch (Exception e)
                        {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setScrimColor(ThemeUtils.getShadowColor(this));
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Makes the toolbar indicator match the drawer's current open state.
        drawerToggle.syncState();
    }

    /**
     * A folder with no page is appended at the end without being selected; a folder that already
     * has a page is selected instead. Called from onCreate before the pinned pages are added, and
     * the id check in onAttachedToWindow stops a pinned copy being added twice.
     */
    private void openFolder(FolderEntity folder)
    {
        int position = pagerAdapter.findPositionById(folder.getId());

        if (position < 0)
        {
            NoteListFragment2 noteListFragment = new NoteListFragment2();
            noteListFragment.setViewHeight(viewHeight);
            noteListFragment.setFolder(folder);
            pagerAdapter.addItem(noteListFragment);
        }
        else
        {
            viewPager.setCurrentItem(position, true);
        }
    }

    private void applyPageTransformer()
    {
        // The preference holds a transformer class name; the default class name means no
        // transformer at all.
        String className = PreferenceUtils.getString("key_transformer_animation", DefaultTransformer.class.getName());

        if(DefaultTransformer.class.getName().equals(className))
        {
            viewPager.clearPageTransformer();
        }
        else
        {
            try
            {
                // Reflection needs a class with an accessible no-argument constructor. A missing
                // class, a failed instantiation or a wrong type all land in the catch and leave no
                // transformer.
                Class tClazz = Class.forName(className);
                viewPager.setPageTransformer(true, (ViewPager.PageTransformer) tClazz.newInstance());
            }
            catch (Exception e)
            {
                viewPager.clearPageTransformer();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the page currently shown receives the result. A failure there is logged and does
        // not stop the super call.
        if (!pagerAdapter.isEmpty())
        {
            try
            {
                int pos = viewPager.getCurrentItem();
                Fragment fragment = pagerAdapter.getItem(pos);
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Combine all the data source.
        List<FolderEntity> folders = FolderManager.getInstance().getAllFoldersSorted();
        folders.addAll(FolderManager2.getInstance().getAllFolders());

        for(FolderEntity folderEntity: folders)
        {
            // Only pinned folders with no page yet get one, so duplicates across the two sources,
            // and repeat attaches, add nothing twice.
            if(folderEntity.isPinned() && pagerAdapter.findPositionById(folderEntity.getId()) < 0)
            {
                NoteListFragment2 noteListFragment = new NoteListFragment2();
                noteListFragment.setViewHeight(viewHeight);
                noteListFragment.setFolder(folderEntity);
                pagerAdapter.addItem(noteListFragment);
            }
        }

        folderFragment.setFragmentTag(tag);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, folderFragment, BaseFragment.className);
        // Committed at once so the navigation fragment is present before the drawer can be used.
        // Allowing state loss lets this run even after state would have been saved.
        fragmentTransaction.commitNowAllowingStateLoss();

        // Runs on every attach, so a changed transformer setting applies the next time the window
        // attaches.
        applyPageTransformer();
    }

    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawers();
        }
        else
        {
            handleBackPress();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle must be told about configuration changes so the indicator is drawn correctly.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // A failure in initViews is logged rather than crashing the activity, but fields it did
        // not reach stay null. The finally block hides the title either way, until
        // onWindowFocusChanged sets the real mode.
        try
        {
            // Init views.
            initViews();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
        finally
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        Intent intent = getIntent();

        if(intent.hasExtra("key_folder_entity"))
        {
            // The folder arrives as a Serializable extra and is opened before the pinned pages are
            // added.
            openFolder((FolderEntity) intent.getSerializableExtra("key_folder_entity"));
        }

        boolean openDrawer = intent.getBooleanExtra("key_open_drawer", false);
        // Counts as a restart only when both the extra and the static flag are set. Clearing the
        // flag right away means later normal launches still show the passcode lock.
        boolean recreated = openDrawer && pendingRecreate;
        pendingRecreate = false;

        if(openDrawer)
        {
            // Opened without animation, so the restarted screen appears with the drawer already
            // open.
            drawerLayout.openDrawer(Gravity.START, false);

            if(ThemeUtils.isReverseStatusBar(this))
            {
                updateStatusBar(true);
            }
        }

        if(!recreated)
        {
            if(AppSettings.isPasscodeEnabled())
            {
                showPasscodeLock();
            }
        }

        // Startup work (app initialisation, the Play Services check and onStartupComplete) is
        // handed to runWhenReady rather than done directly in onCreate.
        runWhenReady(new Runnable()
        {
            @Override
            public void run()
            {
                AppInitializer.initialize(HomeActivity.this);
                PlayServices.check(HomeActivity.this);
                onStartupComplete();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (R.id.action_search == id)
        {
            Intent intent = new Intent(this, SearchActivity.class);
            ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out);
            // Search opens with a fade in and out instead of the default transition.
            startActivity(intent, activityOptionsCompat.toBundle());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Because super is skipped, the framework saves no fragment or view state, so after a restore
     * the pages and the navigation fragment are rebuilt from folder data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Intentionally does not call super.
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Only on gaining focus: the navigation container is resized to the configured width when
        // it differs, and the finally block shows it, sets the pager background and updates the
        // action bar mode even if resizing failed.
        if(hasFocus)
        {
            try
            {
                int width = AppSettings.getNavigationWidthValue(this);
                if(fragmentContainer.getWidth() != width)
                {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
                    layoutParams.width = width;
                    fragmentContainer.setLayoutParams(layoutParams);
                }
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
            finally
            {
                fragmentContainer.setVisibility(View.VISIBLE);
                viewPager.setBackground(getBackgroundDrawable());
                updateActionBarMode(pagerAdapter.isEmpty());
            }
        }
    }

    @Override
    public void recreate()
    {
        try
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Every fragment the manager tracks, the navigation fragment and every pager page are
            // detached in one transaction before this instance finishes.
            for(Fragment fragment: fragments)
            {
                fragmentTransaction.detach(fragment);
            }

            // The navigation fragment is detached separately only when it is not already detached.
            if(!folderFragment.isDetached())
            {
                fragmentTransaction.detach(folderFragment);
            }

            List<BaseFragment> pagers = pagerAdapter.getItems();

            for(Fragment fragment: pagers)
            {
                fragmentTransaction.detach(fragment);
            }

            // Committed right away, before finish, so the detach happens on this instance; any
            // failure is logged and the restart still goes ahead.
            fragmentTransaction.commitNowAllowingStateLoss();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("key_open_drawer", true);
        // Tells the next instance's onCreate that this launch is a restart, so it opens the drawer
        // and skips the passcode lock.
        pendingRecreate = true;
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out);
        startActivity(intent, optionsCompat.toBundle());
        finish();
    }

}
