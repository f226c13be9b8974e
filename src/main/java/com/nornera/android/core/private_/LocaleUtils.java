package com.nornera.android.core.private_;

import java.util.Locale;

/**
 * A locale as its language tag (e.g. "pt-BR") and back; null stays null.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * BCP 47 tags, so Locale("pt", "BR") gives "pt-BR", not "pt_BR".
     */
    public static String localeToString(Locale locale) {
        return locale != null ? locale.toLanguageTag() : null;
    }

    public static Locale stringToLocale(String tag) {
        return tag != null ? Locale.forLanguageTag(tag) : null;
    }
}
