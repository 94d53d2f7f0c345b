package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import net.syronix.metatrader5_plus.R;

/** Hands out drawables tinted with a colour resource. */
public class IconTinter {
    private final Context context;

    public IconTinter(Context context) {
        this.context = context;
    }

    public Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setTint(ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /** A toolbar icon keeps its own colours and fades while its item is disabled. */
    public Drawable tint(int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setTintList(context.getColorStateList(R.color.icon_tint));
        drawable.setTintMode(PorterDuff.Mode.MULTIPLY);
        return drawable;
    }
}
