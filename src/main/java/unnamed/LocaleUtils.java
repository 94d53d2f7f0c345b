package unnamed;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

/** Locales, countries (by their English names) and links in the user's language. */
public final class LocaleUtils {
    /** A country of the country list. */
    public static class Country {
        public final String code;
        public final String name;

        Country(String code) {
            this.code = code;
            name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        }
    }

    private LocaleUtils() {
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /** "en" or "en_US" as a locale; null for none. */
    public static Locale fromString(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String[] parts = text.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static String getDisplayName(Locale locale, Locale inLocale) {
        return locale.getDisplayName(inLocale);
    }

    /** The ISO code of a country named in English, any case; null for an unknown name. */
    public static String getCountryCode(String name) {
        for (Country country : getCountries()) {
            if (country.name.equalsIgnoreCase(name)) {
                return country.code;
            }
        }
        return null;
    }

    /** Every country, by name. */
    public static Country[] getCountries() {
        String[] codes = Locale.getISOCountries();
        Country[] countries = new Country[codes.length];
        for (int i = 0; i < codes.length; i++) {
            countries[i] = new Country(codes[i]);
        }
        Arrays.sort(countries, (a, b) -> a.name.compareTo(b.name));
        return countries;
    }

    /** Puts the user's language for "{lang}" in the link: one of the "|"-separated ones, else "en". */
    public static String localizeUrl(String url, String languages) {
        String language = getDefaultLocale().getLanguage();
        if (!Arrays.asList(languages.split("\\|")).contains(language)) {
            language = "en";
        }
        return url.replace("{lang}", language);
    }
}
