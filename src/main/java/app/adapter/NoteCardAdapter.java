/*
 * Shows notes as cards, each drawn with the note's own theme and not the app's current theme. The
 * parent NoteAdapter3 binds the note content first, and then the card margins, surface colours,
 * text colours and a corner badge are applied from a context wrapped in the note's theme id. The
 * badge shows a done mark on the card whose theme is the current theme, and the premium-edition
 * icon on the others.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;
import com.google.android.material.card.MaterialCardView;

import app.base.ItemViewHolder;
import com.telvira.android.view.ViewBackgrounds;
import app.log.AppLog;
import app.notes.text.ThemeManager;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;

public class NoteCardAdapter extends NoteAdapter3 {

    public NoteCardAdapter(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
        // Metadata is hidden from the start, so every card shows it that way unless a caller turns
        // it back on.
        setHideMetadata(true);
    }

    /**
     * Colours are read from a context wrapped with themeId, so each card previews its own theme.
     * Margins and radius come from manager, which keeps spacing the same across cards.
     */
    private void applyCardTheme(ItemViewHolder itemViewHolder, int themeId) {
        CardView cardView = (CardView) itemViewHolder.findViewCached(R.id.card_view);
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        // Margins are applied only for RelativeLayout or FrameLayout params; under any other
        // parent type the card keeps its layout margins.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
            relativeLayoutParams.setMargins(manager.getItemMargin(), manager.getItemMargin(), manager.getItemMargin(), manager.getItemMargin());
            cardView.setLayoutParams(relativeLayoutParams);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) layoutParams;
            frameLayoutParams.setMargins(manager.getItemMargin(), manager.getItemMargin(), manager.getItemMargin(), manager.getItemMargin());
            cardView.setLayoutParams(frameLayoutParams);
        }

        final Context themeContext = ThemeUtils.wrapContext(context, themeId);
        // A MaterialCardView can take colour, stroke and radius directly. A plain CardView instead
        // gets a whole surface drawable built from the same theme.
        if (cardView instanceof MaterialCardView) {
            MaterialCardView materialCardView = (MaterialCardView) cardView;
            materialCardView.setCardBackgroundColor(ThemeUtils.getThemeValue(themeContext, R.attr.colorSurface));
            materialCardView.setStrokeColor(ThemeUtils.getThemeValue(themeContext, R.attr.separatorOnSurface));
            materialCardView.setRadius(manager.getItemRadius());
        } else {
            cardView.setBackground(ViewBackgrounds.createSurfaceDrawable(themeContext, manager.getItemRadius(), false));
        }

        itemViewHolder.setTextColor2(R.id.tv_introduction, ThemeUtils.getThemeValue(themeContext, R.attr.textColorPrimary));
        itemViewHolder.setLinkTextColor2(R.id.tv_introduction, ThemeUtils.getThemeValue(themeContext, androidx.biometric.R.attr.colorAccent));
        itemViewHolder.setTextColor2(R.id.tv_date, ThemeUtils.getThemeValue(themeContext, R.attr.textColorTertiary));

        itemViewHolder.setVisibility2(R.id.iv_menu, View.VISIBLE);
        itemViewHolder.setBackgroundResource2(R.id.iv_menu, R.drawable.shape_lock);
        itemViewHolder.setBackgroundTintList(R.id.iv_menu, ColorStateList.valueOf(ThemeUtils.getThemeValue(themeContext, androidx.biometric.R.attr.colorAccent)));
        // The icon is chosen by comparing the note's theme with the app's current theme id. It is
        // first tinted with the app accent, but the tint list set next replaces that with the note
        // theme's accent.
        itemViewHolder.setImageDrawable2(R.id.iv_menu, DrawableHelper.createTintedIconDrawable(context,
                ThemeManager.getThemeId() == themeId ? R.drawable.ic_done : R.drawable.ic_premium_edition,
                ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        itemViewHolder.setImageTintList2(R.id.iv_menu, ColorStateList.valueOf(ThemeUtils.getThemeValue(themeContext, androidx.biometric.R.attr.colorAccent)));
    }

    @Override
    public void bindNote(ItemViewHolder itemViewHolder, int position, NoteEntity entity) {
        // The parent bind runs first, so the theme colours set afterwards win over any text
        // colours it applied.
        super.bindNote(itemViewHolder, position, entity);

        // A theming failure, such as a layout missing card_view, is logged and leaves the content
        // the parent already bound.
        try {
            applyCardTheme(itemViewHolder, entity.getThemeId());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object obj) {
        bindNote(itemViewHolder, position, (NoteEntity) obj);
    }
}
