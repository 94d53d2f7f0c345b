/*
 * Hands out one of four sans-serif typefaces made once when the class loads. getTypeface picks one
 * by style index, ignores its context, and falls back to regular for any index outside 0 to 3.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

/** Style 0 regular, 1 light, 2 medium, 3 bold; the system's sans-serif faces. */
public final class FontProvider {
    private static final Typeface[] faces = {
            Typeface.create("sans-serif", Typeface.NORMAL),
            Typeface.create("sans-serif-light", Typeface.NORMAL),
            Typeface.create("sans-serif-medium", Typeface.NORMAL),
            Typeface.create("sans-serif", Typeface.BOLD)};

    private FontProvider() {
    }

    public static Typeface getTypeface(int style, Context context) {
        return style >= 0 && style < faces.length ? faces[style] : faces[0];
    }
}
