/*
 * Binds Play Billing ProductDetails to purchase rows. bindPurchase knows three product ids,
 * compared ignoring case. The monthly and yearly ones use the secondary button style with primary
 * text colours, and the lifetime one uses the primary button style with colorOnAccent. The price
 * comes from the product type: for "subs" the first pricing phase of the first subscription offer,
 * for "inapp" the one-time offer price. Any other id, or a type other than those two, leaves the
 * views it would have set unchanged.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;

import app.base.ItemViewHolder;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;
import com.android.billingclient.api.ProductDetails;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PurchaseAdapter extends BaseListAdapter {


    public PurchaseAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    /**
     * Called only for products whose type is "inapp"; the price is the one-time offer's formatted
     * price.
     */
    private void bindInAppPrice(ItemViewHolder itemViewHolder, ProductDetails item) {
        itemViewHolder.setText2(R.id.tv_price, item.getOneTimePurchaseOfferDetails().getFormattedPrice());
    }

    /**
     * Shows only the first pricing phase of the first entry in getSubscriptionOfferDetails(). If
     * either list is empty, the price view is left untouched.
     */
    private void bindSubscriptionPrice(ItemViewHolder itemViewHolder, ProductDetails item) {
        List<ProductDetails.SubscriptionOfferDetails> pricingInfoList = item.getSubscriptionOfferDetails();
        if (!EmptyUtils.isEmptyCollection(pricingInfoList)) {
            List<ProductDetails.PricingPhase> pricePhaseList = pricingInfoList.get(0).getPricingPhases().getPricingPhaseList();
            if (!EmptyUtils.isEmptyCollection(pricePhaseList)) {
                itemViewHolder.setText2(R.id.tv_price, pricePhaseList.get(0).getFormattedPrice());
            }
        }
    }

    public void bindPurchase(ItemViewHolder itemViewHolder, int position, ProductDetails item) {
        // The monthly and yearly branches differ only in the period label; colours, background and
        // price handling are the same.
        if ("premium.subscription.monthly".equalsIgnoreCase(item.getProductId())) {
            itemViewHolder.setTextColor2(R.id.tv_price, ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
            itemViewHolder.setText2(R.id.tv_period, getString(R.string.monthly_subscription));
            itemViewHolder.setTextColor2(R.id.tv_period, ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.textColorPrimary));
            itemViewHolder.setText2(R.id.tv_description, item.getDescription());
            itemViewHolder.setImageTintList2(R.id.iv_continue, ColorStateList.valueOf(ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.textColorPrimary)));
            itemViewHolder.setBackgroundResource2(R.id.layout_content, R.drawable.selector_purchase_secondary_button);
            // "subs" and "inapp" are the Play Billing product type strings; any other type gets no
            // price text.
            if (StringUtils.equalsIgnoreCase("subs", item.getProductType())) {
                bindSubscriptionPrice(itemViewHolder, item);
            } else if (StringUtils.equalsIgnoreCase("inapp", item.getProductType())) {
                bindInAppPrice(itemViewHolder, item);
            }
        } else if ("premium.subscription.yearly".equalsIgnoreCase(item.getProductId())) {
            itemViewHolder.setTextColor2(R.id.tv_price, ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
            itemViewHolder.setText2(R.id.tv_period, getString(R.string.yearly_subscription));
            itemViewHolder.setTextColor2(R.id.tv_period, ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.textColorPrimary));
            itemViewHolder.setText2(R.id.tv_description, item.getDescription());
            itemViewHolder.setImageTintList2(R.id.iv_continue, ColorStateList.valueOf(ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.textColorPrimary)));
            itemViewHolder.setBackgroundResource2(R.id.layout_content, R.drawable.selector_purchase_secondary_button);
            if (StringUtils.equalsIgnoreCase("subs", item.getProductType())) {
                bindSubscriptionPrice(itemViewHolder, item);
            } else if (StringUtils.equalsIgnoreCase("inapp", item.getProductType())) {
                bindInAppPrice(itemViewHolder, item);
            }
        } else if ("premium.forever".equalsIgnoreCase(item.getProductId())) {
            // The lifetime product uses colorOnAccent for text and tint and the primary button
            // background, so it stands apart from the two subscriptions.
            itemViewHolder.setTextColor2(R.id.tv_price, ThemeUtils.getThemeValue(context, R.attr.colorOnAccent));
            itemViewHolder.setText2(R.id.tv_period, getString(R.string.lifetime_membership));
            itemViewHolder.setTextColor2(R.id.tv_period, ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.colorOnAccent));
            itemViewHolder.setText2(R.id.tv_description, item.getDescription());
            itemViewHolder.setImageTintList2(R.id.iv_continue, ColorStateList.valueOf(ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.colorOnAccent)));
            itemViewHolder.setBackgroundResource2(R.id.layout_content, R.drawable.selector_purchase_primary_button);
            if (StringUtils.equalsIgnoreCase("subs", item.getProductType())) {
                bindSubscriptionPrice(itemViewHolder, item);
            } else if (StringUtils.equalsIgnoreCase("inapp", item.getProductType())) {
                bindInAppPrice(itemViewHolder, item);
            }
        }

    }

    /**
     * data must be a ProductDetails, or the cast throws ClassCastException.
     */
    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object data) {
        bindPurchase(itemViewHolder, position, (ProductDetails) data);
    }

}
