/*
 * Lets the user choose the page-transition animation. A map from transformer class names to
 * display labels feeds a single-choice menu, the choice is saved under key_transformer_animation,
 * and the row label shows the label for the saved name. initViews must fill the map before the
 * label or the picker reads it.
 */
package com.telvira.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.AccordionTransformer;
import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.ToxicBakery.viewpager.transforms.DefaultTransformer;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;

import app.adapter.OptionAdapter2;
import app.dialog.MenuDialog;
import app.log.AppLog;
import app.model.OptionItem;
import app.util.PreferenceUtils;
import com.telvira.android.helper.ArrowDrawables;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LaboratoryActivity extends ExtendedActivity implements View.OnClickListener {

    /**
     * Raw map from fully qualified class name to label; the keys are what gets stored, and the
     * values are only shown.
     */
    private Map transformerNames = new HashMap();
    private TextView animationText;

    private void showAnimationPicker() {
        final MenuDialog menuDialog = new MenuDialog(this);
        menuDialog.setTitle(getString(R.string.transformation_animation));
        OptionAdapter2 adapter = new OptionAdapter2(this, R.layout.item_option);
        String defaultTransformerCode = PreferenceUtils.getString("key_transformer_animation", DefaultTransformer.class.getName());
        Set<String> keySet = transformerNames.keySet();
        // Options follow HashMap iteration order, not insertion order; the saved name, which
        // defaults to the default transformer's class name, marks the checked radio.
        for (String code : keySet) {
            OptionItem optionItem = OptionItem.create((String) transformerNames.get(code), code, code.equals(defaultTransformerCode));
            adapter.add(optionItem);
        }
        adapter.setShowRadio(true);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener<OptionItem>() {
            @Override
            public void onItemClick(View v, OptionItem item) {
                menuDialog.dismiss();
                // The choice is saved and the label changed only on an item click; closing the
                // menu any other way changes nothing.
                PreferenceUtils.putString("key_transformer_animation", item.getCode());
                String text = (String) transformerNames.get(item.getCode());
                animationText.setText(text);
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }

    private void initViews() {
        setupToolbar(R.string.laboratory);

        transformerNames.put(AccordionTransformer.class.getName(), "Accordion");
        transformerNames.put(CubeOutTransformer.class.getName(), "Cube Out");
        transformerNames.put(DefaultTransformer.class.getName(), "Default");

        animationText = (TextView) findViewById(R.id.tv_switch_animation);
        // A stored name that is not one of the three keys yields null here, which leaves the label
        // empty.
        animationText.setText((CharSequence) transformerNames
                .get(PreferenceUtils.getString("key_transformer_animation", DefaultTransformer.class.getName())));
        animationText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        findViewById(R.id.layout_switch_animation).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // This activity is the click listener for its single row; other ids are ignored.
        if (R.id.layout_switch_animation == v.getId()) {
            showAnimationPicker();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laboratory);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
