/*
 * Reads and overrides the app's locale and lists the languages the app offers. setLocale applies
 * one locale to both the default locale list and the given context's resources, while getLocale
 * reads the first configured locale back and falls back to the JVM default.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import app.log.AppLog;
import app.util2.EmptyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class LocaleUtils {

    public static void setLocale(Context context, Locale locale) {
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocales(localeList);
        configuration.setLocale(locale);
        context.createConfigurationContext(configuration);
        // updateConfiguration applies the change to this Resources object, so strings loaded
        // through it afterwards use the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static Locale getLocale(Context context) {
        Locale locale = null;
        try {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // A lookup that throws and a null result both fall back to Locale.getDefault, so the
        // return is never null.
        if (EmptyUtils.isNull(locale)) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * Builds a new list on each call; Chinese appears twice, split by region into CN and TW.
     */
    public static List getSupportedLocales() {
        List<Locale> localeList = new ArrayList<>();
        localeList.add(new Locale("de"));
        localeList.add(new Locale("en"));
        localeList.add(new Locale("es"));
        localeList.add(new Locale("fr"));
        localeList.add(new Locale("it"));
        localeList.add(new Locale("pt"));
        localeList.add(new Locale("ja"));
        localeList.add(new Locale("zh", "CN"));
        localeList.add(new Locale("zh", "TW"));
        return localeList;
    }

    public static boolean isChinese(Context context) {
        // Matches any zh locale whatever its region, so both zh_CN and zh_TW return true.
        return StringUtils.startsWithIgnoreCase(LocaleUtils.getLocale(context).getLanguage(), "zh");
    }
}
