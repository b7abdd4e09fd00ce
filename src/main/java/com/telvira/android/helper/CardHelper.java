/*
 * Provides two view helpers: a horizontal shake animation, and applying an ItemStyle's elevation,
 * margin and corner radius to a CardView. applyCardStyle compares current values first, so
 * setCardElevation and setLayoutParams run only when something differs, which avoids needless
 * relayouts. The background is replaced on every call.
 */
package com.telvira.android.helper;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import app.util2.EmptyUtils;

import com.telvira.android.R;
import app.settings.AppSettings;
import com.telvira.android.component.ItemStyle;
import com.telvira.android.view.ViewBackgrounds;

public class CardHelper {

    public static void shakeView(View v) {
        // The dp_8 dimension in pixels, used as the amplitude of each swing.
        final int offset = v.getResources().getDimensionPixelOffset(R.dimen.dp_8);
        Property<View, Float> property = View.TRANSLATION_X;
        // Keyframes alternate between -offset and +offset at fractions 0.1 through 0.9, about 0.16
        // apart, and start and end at 0 so the view returns to its place. Over 500 ms each swing
        // lasts about 80 ms.
        PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe(
                property,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(.1f, -offset),
                Keyframe.ofFloat(.26f, offset),
                Keyframe.ofFloat(.42f, -offset),
                Keyframe.ofFloat(.58f, offset),
                Keyframe.ofFloat(.74f, -offset),
                Keyframe.ofFloat(.9f, offset),
                Keyframe.ofFloat(1f, 0f)
        );

        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(v, holder).setDuration(500);
        animation.setRepeatMode(ObjectAnimator.REVERSE);
        animation.setRepeatCount(0);
        animation.start();
    }

    public static void applyCardStyle(CardView view, ItemStyle itemStyle) {
        // A null view is ignored.
        if (EmptyUtils.isNull(view)) {
            return;
        }
        if (AppSettings.isElevationEnabled()) {
            // With elevation enabled, the style's elevation is applied only when it differs from
            // the current one.
            if (view.getCardElevation() != itemStyle.getElevation()) {
                view.setCardElevation(itemStyle.getElevation());
            }
        } else if (view.getCardElevation() != 0f) {
            view.setCardElevation(0f);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                marginLp.setMargins(0, 0, 0, 0);
                view.setLayoutParams(lp);
            }
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int margin = itemStyle.getMargin();
            ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
            // All four sides are compared with the single style margin. setLayoutParams is called
            // only on a mismatch, because it requests a new layout.
            if (marginLp.leftMargin != margin
                    || marginLp.topMargin != margin
                    || marginLp.rightMargin != margin
                    || marginLp.bottomMargin != margin) {
                marginLp.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(lp);
            }
        }

        // The surface background is built from the style's corner radius.
        view.setBackground(ViewBackgrounds.createSurfaceDrawable(view.getContext(), itemStyle.getRadius(), true));
    }
}
