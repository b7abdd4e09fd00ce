/*
 * Lists the open-source components the app uses, with their licenses. getLicenses builds the fixed
 * entries, initViews loads them into a LicenseAdapter shown in a vertical RecyclerView, and
 * tapping an entry opens WebViewActivity with that entry's title and address.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;

import app.adapter.LicenseAdapter;
import app.log.AppLog;
import app.model.LicenseItem;
import app.notes.text.ThemeUtils;
import app.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class LicensesActivity extends ExtendedActivity {

    private LicenseAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * The adapter is filled before it is attached, so the list shows every entry on its first
     * layout; items are spaced by the dp_4 dimension.
     */
    private void initViews() {
        setupToolbar(R.string.open_source_licenses);

        adapter = new LicenseAdapter(this, R.layout.item_license);
        // WebViewActivity receives the key_title and key_url extras, both taken from the tapped
        // item.
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener<LicenseItem>() {
            @Override
            public void onItemClick(View v, LicenseItem item) {
                Intent intent = new Intent(LicensesActivity.this, WebViewActivity.class);
                intent.putExtra("key_title", item.getTitle());
                intent.putExtra("key_url", item.getUrl());
                startActivity(intent);
            }
        });
        adapter.addAll(getLicenses());

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(ViewHelper.createSpacingItemDecoration(ThemeUtils.getDimenPixelSize(R.dimen.dp_4)));
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a new list on every call with eleven entries in alphabetical title order. Each entry
     * has a title, a project address and a license name, which is either Apache License 2.0 or MIT
     * License. Insert new entries by title to keep that order; the raw List type gives callers no
     * element type checking.
     */
    public List getLicenses() {
        List licenseItems = new ArrayList<>();

        LicenseItem colorPickerItem = new LicenseItem();
        colorPickerItem.setTitle("Color Picker");
        colorPickerItem.setUrl("https://github.com/jaredrummler/ColorPicker");
        colorPickerItem.setLicense("Apache License 2.0");
        licenseItems.add(colorPickerItem);

        LicenseItem eventBusItem = new LicenseItem();
        eventBusItem.setTitle("Event Bus");
        eventBusItem.setUrl("https://github.com/greenrobot/EventBus");
        eventBusItem.setLicense("Apache License 2.0");
        licenseItems.add(eventBusItem);

        LicenseItem freeDrawViewItem = new LicenseItem();
        freeDrawViewItem.setTitle("Free Draw View");
        freeDrawViewItem.setUrl("https://github.com/RiccardoMoro/FreeDrawView");
        freeDrawViewItem.setLicense("Apache License 2.0");
        licenseItems.add(freeDrawViewItem);

        LicenseItem glideItem = new LicenseItem();
        glideItem.setTitle("Glide");
        glideItem.setUrl("https://github.com/bumptech/glide");
        glideItem.setLicense("Apache License 2.0");
        licenseItems.add(glideItem);

        LicenseItem greenDaoItem = new LicenseItem();
        greenDaoItem.setTitle("Green DAO");
        greenDaoItem.setUrl("https://github.com/greenrobot/greenDAO");
        greenDaoItem.setLicense("Apache License 2.0");
        licenseItems.add(greenDaoItem);

        LicenseItem gsonItem = new LicenseItem();
        gsonItem.setTitle("Gson");
        gsonItem.setUrl("https://github.com/google/gson");
        gsonItem.setLicense("Apache License 2.0");
        licenseItems.add(gsonItem);

        LicenseItem markedItem = new LicenseItem();
        markedItem.setTitle("Marked");
        markedItem.setUrl("https://github.com/markedjs/marked");
        markedItem.setLicense("MIT License");
        licenseItems.add(markedItem);

        LicenseItem materialCalendarItem = new LicenseItem();
        materialCalendarItem.setTitle("Material Calendar View");
        materialCalendarItem.setUrl("https://github.com/prolificinteractive/material-calendarview");
        materialCalendarItem.setLicense("MIT License");
        licenseItems.add(materialCalendarItem);

        LicenseItem photoViewItem = new LicenseItem();
        photoViewItem.setTitle("Photo View");
        photoViewItem.setUrl("https://github.com/chrisbanes/PhotoView");
        photoViewItem.setLicense("Apache License 2.0");
        licenseItems.add(photoViewItem);

        LicenseItem sardineItem = new LicenseItem();
        sardineItem.setTitle("Sardine");
        sardineItem.setUrl("https://github.com/lookfirst/sardine");
        sardineItem.setLicense("Apache License 2.0");
        licenseItems.add(sardineItem);

        LicenseItem viewPagerTransformsItem = new LicenseItem();
        viewPagerTransformsItem.setTitle("View Pager Transforms");
        viewPagerTransformsItem.setUrl("https://github.com/ToxicBakery/ViewPagerTransforms");
        viewPagerTransformsItem.setLicense("Apache License 2.0");
        licenseItems.add(viewPagerTransformsItem);

        return licenseItems;
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen directly.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
        // Setup exceptions are logged, which can leave the list empty or partly built.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
