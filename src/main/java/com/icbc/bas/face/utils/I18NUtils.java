/*
 * Switches the locale of the app's resources by a number: 2 gives English, 1 gives zh-HK, and any
 * other value, such as 0 or 7, gives simplified Chinese.
 */
package com.icbc.bas.face.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * 界面语言：0 普通话（简体中文），1 粤语（繁体中文），2 英语
 */
public class I18NUtils {

    public static void changeLanguage(int language, Context context) {
        Locale locale = language == 2 ? Locale.ENGLISH
                : language == 1 ? new Locale("zh", "HK") : Locale.SIMPLIFIED_CHINESE;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Changes the Resources object of context in place, so later lookups through it use the
        // new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
