/*
 * Lists locales, each named in its own language. A radio button marks the one that matches the
 * first locale in the current configuration.
 */
package app.adapter;

import android.content.Context;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;

import app.base.ItemViewHolder;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LocaleAdapter extends BaseListAdapter {

    public LocaleAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void bindLocale(ItemViewHolder holder, int position, Locale locale) {
        // Each locale names itself, so Locale.GERMAN shows "Deutsch". capitalize upper-cases the
        // first letter, since some names start lower-case: "français" becomes "Français".
        holder.setText2(R.id.tv_title, StringUtils.capitalize(locale.getDisplayName(locale)));
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        // With no configured locales, the radio button is hidden.
        if (locales.isEmpty()) {
            holder.setVisibility2(R.id.rb_state, View.GONE);
        }
        else {
            // Compares full language tags, so "en-US" and "en" count as different.
            holder.setChecked2(R.id.rb_state, TextUtils.equals(locales.get(0).toLanguageTag(), locale.toLanguageTag()));
        }
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindLocale(holder, position, (Locale) object);
    }

}
