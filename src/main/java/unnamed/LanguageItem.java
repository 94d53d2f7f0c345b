package unnamed;

import java.io.Serializable;
import java.util.Locale;

/** A language of the language list, shown by its English name. */
public class LanguageItem implements Serializable {
    private final Locale locale;

    public LanguageItem(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return locale.getDisplayName(Locale.ENGLISH);
    }
}
