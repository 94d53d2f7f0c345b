package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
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
        return tinted(drawableRes, ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)),
                PorterDuff.Mode.SRC_IN);
    }

    /** A toolbar icon keeps its own colours and fades while its item is disabled. */
    public Drawable tint(int drawableRes) {
        return tinted(drawableRes, context.getColorStateList(R.color.icon_tint), PorterDuff.Mode.MULTIPLY);
    }

    /** A copy of the drawable of its own, so that its tint is not shared. */
    private Drawable tinted(int drawableRes, ColorStateList tint, PorterDuff.Mode mode) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setTintList(tint);
        drawable.setTintMode(mode);
        return drawable;
    }
}
