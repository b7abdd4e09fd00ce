package app.premium;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.telvira.android.application.BaseApplication;

import java.util.Arrays;
import java.util.List;

import app.util.PreferenceUtils;

/**
 * The Google Play billing client of the purchase screen. A purchase Play reports, by the billing
 * flow or by a restore, is recorded in "key_google_play_purchase_result", which premium is read
 * from.
 */
public class GooglePlayPurchaseHelper implements PurchasesUpdatedListener {

    private static final List<String> PRODUCTS = Arrays.asList("premium.subscription.monthly", "premium.subscription.yearly", "premium.forever");
    private static GooglePlayPurchaseHelper instance;
    private BillingClient billingClient;

    public static synchronized GooglePlayPurchaseHelper getInstance() {
        if (instance == null) {
            instance = new GooglePlayPurchaseHelper();
        }
        return instance;
    }

    public synchronized BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(BaseApplication.getInstance())
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        return billingClient;
    }

    /**
     * True when one of the purchases is a bought premium product; that purchase is recorded.
     */
    public boolean hasValidPurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                for (String product : purchase.getProducts()) {
                    if (PRODUCTS.contains(product)) {
                        PreferenceUtils.putBoolean("key_google_play_purchase_result", true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && purchases != null) {
            hasValidPurchase(purchases);
        }
    }
}
