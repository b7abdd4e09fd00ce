package app.premium;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityOptionsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.telvira.android.R;
import com.telvira.android.activity.PurchaseActivationCodeActivity;

import java.util.List;
import java.util.Locale;

import app.dialog.ActivationDialog;
import app.dialog.GetPremiumDialog;
import app.log.AppLog;
import app.util.PreferenceUtils;

/**
 * Premium state, read from what the app stores: an activation code saved after the activation
 * server accepted it ("key_activation_code"), or a Google Play purchase recorded by the billing
 * flow ("key_google_play_purchase_result"). Also where the app was installed from, and the
 * screens and dialogs that sell premium.
 */
public class PremiumHelper {

    private static final String KEY_ACTIVATION_CODE = "key_activation_code";
    private static final String KEY_GOOGLE_PLAY_PURCHASE = "key_google_play_purchase_result";

    public static boolean isActivated() {
        return !TextUtils.isEmpty(PreferenceUtils.getString(KEY_ACTIVATION_CODE, ""));
    }

    public static boolean isPremium() {
        return isActivated() || PreferenceUtils.getBoolean(KEY_GOOGLE_PLAY_PURCHASE, false);
    }

    public static boolean isGooglePlay() {
        return "com.android.vending".equals(getInstaller());
    }

    public static boolean isAppGallery() {
        return "com.huawei.appmarket".equals(getInstaller());
    }

    /**
     * Users in mainland China buy premium off-store, with an activation code.
     */
    public static boolean isMainland() {
        return "CN".equals(Locale.getDefault().getCountry());
    }

    private static String getInstaller() {
        try {
            Context context = com.telvira.android.application.BaseApplication.getInstance();
            if (Build.VERSION.SDK_INT >= 30) {
                return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * A recorded Google Play purchase is checked again with Play: it stays only while Play still
     * reports a purchased product or subscription. If Play cannot be reached, the record is kept.
     */
    public static void validatePremium(Application application) {
        if (!PreferenceUtils.getBoolean(KEY_GOOGLE_PLAY_PURCHASE, false)) {
            return;
        }
        try {
            final BillingClient billingClient = BillingClient.newBuilder(application)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        }
                    })
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                        queryPurchases(billingClient, BillingClient.ProductType.INAPP);
                    } else {
                        billingClient.endConnection();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * One-time products first, then subscriptions; the record is cleared only when neither holds
     * a purchased item.
     */
    private static void queryPurchases(final BillingClient billingClient, final String productType) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (BillingClient.BillingResponseCode.OK != billingResult.getResponseCode()) {
                    billingClient.endConnection();
                    return;
                }
                for (Purchase purchase : list) {
                    if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                        billingClient.endConnection();
                        return;
                    }
                }
                if (BillingClient.ProductType.INAPP.equals(productType)) {
                    queryPurchases(billingClient, BillingClient.ProductType.SUBS);
                } else {
                    PreferenceUtils.putBoolean(KEY_GOOGLE_PLAY_PURCHASE, false);
                    billingClient.endConnection();
                }
            }
        });
    }

    public static void openPurchasePage(Context context) {
        launchActivity(context, PurchaseActivationCodeActivity.class);
    }

    public static void launchActivity(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        context.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle());
    }

    public static void showActivationDialog(Context context) {
        ActivationDialog dialog = new ActivationDialog(context);
        // The dialog reports to its listener without a null check; the code it accepts is saved
        // by ActivationApi, so nothing more is done here.
        dialog.setListener(new ActivationDialog.ActivationListener() {
        });
        dialog.show();
    }

    public static void showPremiumDialog(Context context) {
        new GetPremiumDialog(context).show();
    }
}
