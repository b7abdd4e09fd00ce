/*
 * Shows a premium purchase screen. onCreate fills the layout: it tints the features text, renders
 * the HTML description and shows a fixed price. It also wires two buttons: one opens an activation
 * dialog that closes the screen on success, the other opens an action dialog. The options menu
 * adds an always-visible icon that switches to PurchaseFromGoogleActivity, but only when
 * PremiumHelper reports premium.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.dialog.ActivationDialog;
import app.dialog.ActionDialog;
import app.appearance.ThemeColors;
import app.premium.PremiumHelper;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;

public class PurchaseActivationActivity extends ExtendedActivity {
    private TextView featuresView;
    private TextView moreView;
    private TextView priceView;
    private TextView activateView;
    private TextView actionView;

    /**
     * A new dialog is built on each tap. A successful activation finishes this activity, and a
     * failure leaves the screen open as it is.
     */
    private void showActivationDialog() {
        ActivationDialog dialog = new ActivationDialog(this);
        dialog.setListener(new ActivationDialog.ActivationListener() {
            @Override
            public void onSuccess(String productCode) {
                finish();
            }

            @Override
            public void onFailure(String productCode) {

            }
        });
        dialog.show();
    }

    @Override
    public void applyNoElevation() {
        setToolbarBackground(R.drawable.selector_elevation_none);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly without calling the superclass back handler.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_activation);
        setTitleRes(R.string.get_premium);
        featuresView = findViewById(R.id.tv_features);
        // Tints the compound drawables with colorOnPrimary at alpha 250 of 255, so icons beside
        // the feature list follow the theme.
        featuresView.setCompoundDrawableTintList(ColorStateList.valueOf(ThemeColors.withAlphaResolved(250, R.attr.colorOnPrimary)));

        moreView = findViewById(R.id.tv_more);
        // The description resource holds markup, so it is parsed into styled text instead of being
        // shown as raw tags.
        moreView.setText(Html.fromHtml(getString(R.string.premium_description)));

        priceView = findViewById(R.id.tv_price);
        priceView.setText("￥79.00");

        activateView = findViewById(R.id.tv_activate);
        activateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivationDialog();
            }
        });

        actionView = findViewById(R.id.tv_action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ActionDialog(PurchaseActivationActivity.this).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A custom action view gives the item its rounded selector background and its own click
        // listener.
        ImageView imageView = new AppCompatImageView(this);
        imageView.setImageResource(R.drawable.ic_google_play);
        imageView.setBackgroundResource(R.drawable.selector_button_with_radius);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the user is premium. In that case this screen is replaced
                // by the Google purchase screen.
                if (PremiumHelper.isPremium()) {
                    startActivity(new Intent(PurchaseActivationActivity.this, PurchaseFromGoogleActivity.class));
                    finish();
                }
            }
        });
        // Item id 1 with a fixed title, always shown in the toolbar.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "GooglePlay");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setActionView(imageView);
        return super.onCreateOptionsMenu(menu);
    }
}
