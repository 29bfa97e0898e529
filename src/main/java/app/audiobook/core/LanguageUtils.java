/*
 * Reads the device language from the default locale and picks a flag drawable for a language code,
 * using the English flag for anything not listed.
 */
package app.audiobook.core;

import java.util.Locale;

import sanity.freeaudiobooks.R;

/**
 * The device language and the flag that stands for a book language in the drawer.
 */
public final class LanguageUtils {
    private LanguageUtils() {
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static int getFlagResource(String language) {
        // Only the first two characters count, so "de_AT" gives flag_de; a one-letter code is used
        // whole.
        switch (language.substring(0, Math.min(2, language.length()))) {
            case "de":
                return R.drawable.flag_de;
            case "es":
                return R.drawable.flag_es;
            case "fr":
                return R.drawable.flag_fr;
            case "it":
                return R.drawable.flag_it;
            case "pl":
                return R.drawable.flag_pl;
            default:
                return R.drawable.flag_en;
        }
    }
}
