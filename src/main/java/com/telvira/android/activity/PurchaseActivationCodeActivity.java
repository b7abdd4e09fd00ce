/*
 * Presents the premium purchase options: two priced offers that lead to a purchase-code dialog, a
 * link to the Google Play purchase screen, an activation-code entry and policy links. onCreate
 * builds the views and binds a Custom Tabs service. Once that service connects, the session
 * pre-loads the membership page so the confirm path in showPurchaseDialog can open it through that
 * session. The binding is released in onDestroy. The options menu holds one item with id 1; its
 * action view opens the activation dialog, and onPrepareOptionsMenu hides the item once premium is
 * activated.
 */
package com.telvira.android.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;

import app.dialog.ActivationDialog;
import app.dialog.PurchaseCodeDialog;
import app.log.AppLog;
import app.callback.DialogCallback;
import app.editor.CustomTabsLauncher;
import app.notes.text.ThemeUtils;
import app.premium.PremiumHelper;
import app.util.ClipboardHelper;
import app.util.DeviceUtils;
import app.util.DrawableHelper;
import app.util.IntentUtils;

public class PurchaseActivationCodeActivity extends ExtendedActivity {

    /**
     * Null until the Custom Tabs service connects; launchMembership hands it to the launcher as it
     * stands.
     */
    private CustomTabsSession customTabsSession;

    /**
     * Created with the activity, so the same connection object is bound in onCreate and unbound in
     * onDestroy.
     */
    private CustomTabsServiceConnection serviceConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            customTabsSession = client.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {

                }
            });
            // Asks the browser to warm up the membership page, the same page launchMembership
            // later opens with this session.
            customTabsSession.mayLaunchUrl(Uri.parse("https://memovendor.example/membership.html"), null, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_activation_code);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Binds to the Custom Tabs service of the browser package named here; the connection
        // callback fills customTabsSession.
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", serviceConnection);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Because the item uses a custom action view, taps reach showActivationDialog through this
        // listener rather than through onOptionsItemSelected.
        View actionView = new AppCompatTextView(this);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivationDialog();
            }
        });

        // Id 1 is the id onPrepareOptionsMenu looks up to hide or restyle this item.
        MenuItem item = menu.add(0, 1, 0, getString(R.string.activate));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setActionView(actionView);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden once activated; otherwise setMenuItem gives it the activate title and icon.
        if (PremiumHelper.isActivated()) {
            menu.findItem(1).setVisible(false);
        } else {
            setMenuItem(menu.findItem(1), getString(R.string.activate),
                    DrawableHelper.createIconDrawable(this, R.drawable.ic_activate));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showActivationDialog() {
        ActivationDialog dialog = new ActivationDialog(this);
        dialog.setListener(new ActivationDialog.ActivationListener() {
            @Override
            public void onActivated(String code) {
                // A successful activation closes the purchase screen.
                finish();
            }

            @Override
            public void onError(String message) {

            }
        });
        dialog.show();
    }

    private void initViews() {

        setToolbarTitle(R.string.get_premium);

        findViewById(R.id.layout_secondary_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getString(R.string.purchase_activation_code_description);
                // The placeholder price in the description is replaced by 59 before the HTML is
                // parsed. The primary option below does the same with 79; apart from that, the two
                // handlers are identical.
                SpannableString spannableString = new SpannableString(Html.fromHtml(message.replace("¥00.00", "¥" + 59), Html.FROM_HTML_MODE_LEGACY));
                // The contact address found in the text is coloured with the theme accent. 23 is
                // the length of the searched string, so the span covers exactly that text. Only a
                // match after the first character is coloured.
                int index = TextUtils.indexOf(spannableString, "help@memovendor.example");
                if (index > 0) {
                    try {
                        // If the theme lookup fails, the error is logged and the dialog still
                        // opens, just without the coloured span.
                        spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(PurchaseActivationCodeActivity.this, R.attr.colorAccent)), index, index + 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
                showPurchaseDialog(spannableString);
            }
        });

        findViewById(R.id.layout_primary_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getString(R.string.purchase_activation_code_description);
                SpannableString spannableString = new SpannableString(Html.fromHtml(message.replace("¥00.00", "¥" + 79), Html.FROM_HTML_MODE_LEGACY));
                int index = TextUtils.indexOf(spannableString, "help@memovendor.example");
                if (index > 0) {
                    try {
                        spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(PurchaseActivationCodeActivity.this, R.attr.colorAccent)), index, index + 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
                showPurchaseDialog(spannableString);
            }
        });

        // google play.
        findViewById(R.id.iv_google_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PremiumHelper opens the Google Play purchase screen from here.
                PremiumHelper.launchActivity(PurchaseActivationCodeActivity.this, PurchaseFromGoogleActivity.class);
            }
        });

        // TODO: huawei app gallery.
        findViewById(R.id.iv_app_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ((TextView) findViewById(R.id.tv_privacy_policy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://memovendor.example/privacy_policy.html";
                // Opens the page through IntentUtils with its mode flag set to false; the terms
                // and learn-more links below do the same.
                IntentUtils.openUrlWithMode(PurchaseActivationCodeActivity.this, url, false);
            }
        });

        ((TextView) findViewById(R.id.tv_terms_of_use)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://memovendor.example/terms_of_use.html";
                IntentUtils.openUrlWithMode(PurchaseActivationCodeActivity.this, url, false);
            }
        });

        ((TextView) findViewById(R.id.tv_learn_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://memovendor.example/membership.html";
                IntentUtils.openUrlWithMode(PurchaseActivationCodeActivity.this, url, false);
            }
        });
    }

    /**
     * Confirm opens the membership page in a Custom Tab; cancel switches to the manual payment
     * hint.
     */
    private void showPurchaseDialog(CharSequence message) {
        PurchaseCodeDialog dialog = new PurchaseCodeDialog(this);
        dialog.setMessage(message);
        dialog.setListener(new DialogCallback() {

            @Override
            public void onConfirm(Object object) {
                // The callback receives the dialog itself as its argument, hence the casts.
                launchMembership((PurchaseCodeDialog) object);
            }

            @Override
            public void onCancel(Object object) {
                showAlipayHint((PurchaseCodeDialog) object);
            }

            public void launchMembership(PurchaseCodeDialog dialog) {
                // Uses the pre-warmed session, which is still null if the service has not
                // connected yet.
                CustomTabsLauncher.getInstance().launchWithSession(PurchaseActivationCodeActivity.this, customTabsSession, "https://memovendor.example/membership.html");
            }

            public void showAlipayHint(PurchaseCodeDialog dialog) {
                // Dismisses the purchase dialog, copies the contact address to the clipboard and
                // shows a toast before asking whether to open the payment app.
                dialog.dismiss();
                ClipboardHelper.copyTextToClipboard(PurchaseActivationCodeActivity.this, "help@memovendor.example");
                DeviceUtils.showToast(DeviceUtils.DEFAULT_MESSAGE);

                showConfirmDialog(getString(R.string.open_alipay_hint), getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // OK tries to open the payment app through its URI scheme. If no app
                            // handles it, startActivity throws ActivityNotFoundException, which
                            // the catch swallows, so nothing happens.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Uri uri = Uri.parse("alipayqr://platformapi/startapp");
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            // ignored.
                        }

                    }
                });

            }

        });
        dialog.show();
    }

}
