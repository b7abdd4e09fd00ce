/*
 * Styles CardView items in lists. It sets margins and corner radius, fades a card in, and applies
 * elevation, margin and radius taken from CardDimensions. bindCardStyle passes zeroMargin false,
 * and bindCardStyleWithFlag passes withExtraMargin false, into bindCardStyleFull. That method
 * writes layout params only when a value differs, so unchanged cards do not get setLayoutParams
 * calls.
 */
package app.util;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.CardDimensions;
import com.telvira.android.view.ViewBackgrounds;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.google.android.material.card.MaterialCardView;

public abstract class CardViewHelper {

    public static void applyCardMargins(androidx.cardview.widget.CardView cardView, int cardRadius, int marginStart, int marginTop, int marginEnd, int marginBottom) {
        // The cast requires the card's parent to give it MarginLayoutParams; any other type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        marginLayoutParams.setMargins(marginStart, marginTop, marginEnd, marginBottom);
        // setMargins sets left and right, so start and end are set as well to follow layout
        // direction in right-to-left layouts.
        marginLayoutParams.setMarginStart(marginStart);
        marginLayoutParams.setMarginEnd(marginEnd);
        cardView.setLayoutParams(marginLayoutParams);
        cardView.setRadius(cardRadius);
    }

    public static void fadeInCard(RecyclerView.ViewHolder viewHolder) {
        if (EmptyUtils.isNull(viewHolder)) {
            return;
        }

        // The item layout must contain a view with id card_view. Its alpha animates from 0.3 to 1
        // over 300 ms, starting slowly and speeding up.
        View cardView = viewHolder.itemView.findViewById(R.id.card_view);
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(cardView, View.ALPHA, 0.3f, 1.0f);
        fadeInAnimator.setInterpolator(new AccelerateInterpolator());
        fadeInAnimator.setDuration(300);
        fadeInAnimator.start();
    }

    public static void bindCardStyle(androidx.cardview.widget.CardView cardView, CardDimensions dimensions) {
        bindCardStyleWithFlag(cardView, dimensions, false);
    }

    public static void bindCardStyleWithFlag(androidx.cardview.widget.CardView cardView, CardDimensions dimensions, boolean zeroMargin) {
        bindCardStyleFull(cardView, dimensions, zeroMargin, false);
    }

    public static void bindCardStyleFull(androidx.cardview.widget.CardView cardView, CardDimensions dimensions, boolean zeroMargin, boolean withExtraMargin) {
        if (!EmptyUtils.isNull(cardView)) {
            int elevation = dimensions.getCardElevation();
            // Elevation is written only when it differs from the card's current value.
            if (elevation > 0) {
                if (cardView.getCardElevation() != elevation) {
                    cardView.setCardElevation(elevation);
                }
            } else if (cardView.getCardElevation() != 0) {
                cardView.setCardElevation(0f);
                // clear margin for elevation
                ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
                    cardView.setLayoutParams(layoutParams);
                }
            }

            // margin
            if (!zeroMargin) {
                ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    int margin = dimensions.getItemMargin();
                    if (withExtraMargin) {
                        // Extra margin doubles the value, so an item margin of 8 becomes 16 on
                        // every side.
                        margin += margin;
                    }
                    // All four sides are compared, so the layout params are reassigned only when
                    // at least one margin differs.
                    if (((ViewGroup.MarginLayoutParams) layoutParams).getMarginStart() != margin
                            || ((ViewGroup.MarginLayoutParams) layoutParams).topMargin != margin
                            || ((ViewGroup.MarginLayoutParams) layoutParams).getMarginEnd() != margin
                            || ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin != margin) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(margin, margin, margin, margin);
                        cardView.setLayoutParams(layoutParams);
                    }
                }
            }
            // apply radius
            if (cardView instanceof MaterialCardView) {
                ((MaterialCardView) cardView).setRadius(dimensions.getItemRadius());
            } else {
                // A plain CardView gets its rounded corners from a surface background drawable
                // instead of setRadius.
                cardView.setBackground(ViewBackgrounds.createSurfaceDrawable(cardView.getContext(), dimensions.getItemRadius(), false));
            }
        }
    }
}
