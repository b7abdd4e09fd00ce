/*
 * Lets the user buy premium through Google Play Billing, restore earlier purchases or enter an
 * activation code. On start, loadProducts connects the shared billing client if needed.
 * queryProducts then fetches subscription details and one-time product details and merges them
 * into one list, which reaches the main-thread handler as a message. The handler fills the
 * adapter, and tapping an item starts the billing flow for that product. restorePurchases follows
 * the same connect-then-query pattern and closes the screen if billingManager reports a valid
 * purchase; onResume also closes it once the stored purchase-result flag is true.
 */
package com.telvira.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.google.common.collect.ImmutableList;

import app.adapter.PurchaseAdapter;

import app.dialog.ActivationDialog;
import app.util.StringUtil;
import app.util.ViewHelper;
import app.util2.EmptyUtils;
import app.premium.GooglePlayPurchaseHelper;
import app.log.AppLog;
import app.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PurchaseFromGoogleActivity extends ExtendedActivity {

    /**
     * Shown in place of the list while there are no products; tapping it retries loadProducts.
     */
    private TextView loadingView;
    private TextView descriptionView;
    private PurchaseAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Results are posted here so that list and visibility changes run on the main looper. what 0
     * carries a product list, and what 1 means no products were returned.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (0 == msg.what) {
                List<ProductDetails> list = (List<ProductDetails>) msg.obj;
                // An empty list is handled like what 1: the list is hidden and the retry view
                // shown.
                if (EmptyUtils.isEmptyCollection(list)) {
                    recyclerView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The adapter is cleared before refilling, so repeated loads do not duplicate
                    // entries.
                    adapter.clear2();
                    for (ProductDetails billing : list) {
                        // Only the yearly subscription and the one-time product are listed; the
                        // monthly product is fetched but skipped, and any other id is dropped.
                        if ("premium.subscription.monthly".equals(billing.getProductId())) {
                            // ignore.
                        } else if ("premium.subscription.yearly".equals(billing.getProductId())) {
                            adapter.add(billing);
                        } else if ("premium.forever".equals(billing.getProductId())) {
                            adapter.add(billing);
                        }
                    }
                }
            } else if (1 == msg.what) {
                recyclerView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Shared singleton whose billing client is reused by every query and purchase on this screen.
     */
    private final GooglePlayPurchaseHelper billingManager = GooglePlayPurchaseHelper.getInstance();

    private void setupViews() {
        setToolbarTitle(R.string.get_premium);

        loadingView = findViewById(R.id.tv_load);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProducts();
            }
        });

        adapter = new PurchaseAdapter(this, R.layout.item_premium);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Object object) {
                launchPurchase(v, (ProductDetails) object);
            }

            // Builds the flow parameters according to product type, compared case-insensitively;
            // the response code of launchBillingFlow is only logged here.
            public void launchPurchase(View v, ProductDetails productDetails) {
                try {
                    BillingClient billingClient;
                    BillingResult billingResult;
                    if (StringUtils.equalsIgnoreCase(BillingClient.ProductType.SUBS, productDetails.getProductType())) {
                        // Subscriptions need an offer token, and the loop takes the first
                        // non-empty one: offers with tokens "", "t2", "t3" give "t2". If every
                        // token is empty, the last (empty) value is used; if there are no offers
                        // at all, no flow is launched.
                        String offerToken = "";
                        List<ProductDetails.SubscriptionOfferDetails> list = productDetails.getSubscriptionOfferDetails();
                        if (!EmptyUtils.isEmptyCollection(list)) {
                            for (int i = 0; i < list.size(); i++) {
                                offerToken = list.get(i).getOfferToken();
                                if (!TextUtils.isEmpty(offerToken)) {
                                    break;
                                }
                            }

                            billingClient = billingManager.getBillingClient();
                            ImmutableList productDetailsParamsList = ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(offerToken)
                                            .build()
                            );
                            billingResult = billingClient.launchBillingFlow(PurchaseFromGoogleActivity.this, BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build());
                            AppLog.logMessage(TAG, "launch flow, response code is " + billingResult.getResponseCode());

                        }
                    } else if (StringUtils.equalsIgnoreCase(BillingClient.ProductType.INAPP, productDetails.getProductType())) {
                        // One-time products are launched without an offer token.
                        billingClient = billingManager.getBillingClient();
                        ImmutableList productDetailsParamsList = ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );
                        billingResult = billingClient.launchBillingFlow(PurchaseFromGoogleActivity.this, BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build());
                        AppLog.logMessage(TAG, "launch flow, response code is " + billingResult.getResponseCode());
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        // A grid layout manager with one column, so the items stack as a single list.
        recyclerView.setLayoutManager(ViewHelper.createGridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);

        descriptionView = findViewById(R.id.tv_description);
        // The description ends with HTML from a string resource; LinkMovementMethod makes its
        // links tappable.
        descriptionView.append(getString(R.string.premium_google_subscription) + StringUtil.lineSeparator);
        descriptionView.append(StringUtil.lineSeparator);
        descriptionView.append(Html.fromHtml(getString(R.string.accept_to_continue), Html.FROM_HTML_MODE_LEGACY));
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void loadProducts() {
        BillingClient billingClient = billingManager.getBillingClient();
        // Queries at once if the client is connected; otherwise it connects first and queries only
        // on an OK setup result. Any other setup result leaves the screen as it is.
        if (billingClient.isReady()) {
            queryProducts(billingClient);
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryProducts(billingClient);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }
            });
        }
    }

    private void queryProducts(BillingClient billingClient) {
        // The loading state is set before the feature check, so if that check does not return OK,
        // no query runs and no handler message is sent.
        showLoading();
        // Final and shared by both nested callbacks, so the two result sets merge into one list.
        final List<ProductDetails> list = new ArrayList<>();
        if (BillingClient.BillingResponseCode.OK == billingClient.isFeatureSupported("fff").getResponseCode()) {
            // The first request covers the monthly and yearly subscriptions.
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("premium.subscription.monthly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("premium.subscription.yearly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
            );
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // A failed subscription query adds nothing to the list but does not stop
                        // the second query.
                        list.addAll(productDetailsList);
                    }

                    // The one-time product query starts only after the subscription response, so
                    // results are appended in order: subscriptions first, then the one-time
                    // product.
                    ImmutableList<QueryProductDetailsParams.Product> productList2 = ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("premium.forever")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    );
                    QueryProductDetailsParams queryProductDetailsParams2 = QueryProductDetailsParams.newBuilder().setProductList(productList2).build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams2, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList2) {
                            // Loading ends only after the second response, and the merged list
                            // then decides which message is sent. For example, two subscriptions
                            // and no one-time product give message 0 with two entries.
                            hideLoading();
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                list.addAll(productDetailsList2);
                            }

                            if (list.isEmpty()) {
                                handler.sendMessage(handler.obtainMessage(1));
                            } else {
                                handler.sendMessage(handler.obtainMessage(0, list));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Same connect-then-query pattern as loadProducts, used by the restore menu item.
     */
    private void restorePurchases() {
        BillingClient billingClient = billingManager.getBillingClient();
        if (billingClient.isReady()) {
            queryPurchases(billingClient);
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryPurchases(billingClient);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }
            });
        }
    }

    private void queryPurchases(BillingClient billingClient) {
        showLoading();
        // Subscriptions are checked first, then one-time purchases, and both results are gathered
        // into one purchases list.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> subsPurchases) {
                final List<Purchase> purchases = new ArrayList<>();
                // A failed or empty subscription result is skipped, and the one-time query still
                // runs.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!EmptyUtils.isEmptyCollection(subsPurchases)) {
                        purchases.addAll(subsPurchases);
                    }
                }

                QueryPurchasesParams queryPurchasesParams2 = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                billingClient.queryPurchasesAsync(queryPurchasesParams2, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> inappPurchases) {
                        hideLoading();
                        // Only an OK second result leads to a decision; otherwise the loading
                        // state ends with no message and the screen stays open.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (!EmptyUtils.isEmptyCollection(inappPurchases)) {
                                purchases.addAll(inappPurchases);
                            }

                            // hasValidPurchase judges the merged list: true closes the screen, and
                            // false shows the not-found message.
                            boolean b = billingManager.hasValidPurchase(purchases);
                            AppLog.logMessage(TAG, "is purchased? " + b);
                            if (b) {
                                finish();
                            } else {
                                showMessage(getString(R.string.no_purchased_information_found));
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_from_google);
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Product loading is handed to runWhenReady rather than called directly from onCreate.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                loadProducts();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items stay in the overflow menu; onOptionsItemSelected matches them by ids 0 and 1.
        menu.add(0, 0, 0, getString(R.string.restore_purchases)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 1, 0, getString(R.string.activate)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (0 == item.getItemId()) {
            restorePurchases();
        } else if (1 == item.getItemId()) {
            showActivateDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen closes it once the stored purchase-result flag is true; the
        // flag defaults to false when unset.
        if (PreferenceUtils.getBoolean("key_google_play_purchase_result", false)) {
            finish();
        }
    }

    private void showActivateDialog() {
        ActivationDialog dialog = new ActivationDialog(this);
        dialog.setListener(new ActivationDialog.ActivationListener() {
            @Override
            public void onActivated(String code) {
                // A successful activation closes this screen too.
                finish();
            }

            @Override
            public void onError(String message) {

            }
        });
        dialog.show();
    }

}
