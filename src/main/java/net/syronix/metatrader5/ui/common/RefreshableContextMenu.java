/*
 * Builds its items through MenuBuilder while also acting as a ContextMenu, so code that fills
 * context menus can fill this one and then show it as a popup anchored on a view. show installs a
 * callback that forwards the chosen item to a click listener, and refresh tells the menu its items
 * changed so that a popup already showing rebuilds them.
 */
package net.syronix.metatrader5.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

/** A context menu shown as a popup at its anchor, which redraws its items on refresh(). */
public class RefreshableContextMenu extends MenuBuilder implements ContextMenu {
    public RefreshableContextMenu(Context context) {
        super(context);
    }

    public void refresh() {
        // Passing true marks a structural change, so added or removed items are redrawn, not only
        // changed text.
        onItemsChanged(true);
    }

    /** Shows the menu with its header at the anchor; a chosen item goes to the listener. */
    public void show(View anchor, MenuItem.OnMenuItemClickListener listener) {
        // Each call to show replaces the callback, so only the latest listener receives choices.
        setCallback(new Callback() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
                return listener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(@NonNull MenuBuilder menu) {
            }
        });
        // Zero offsets place the popup at the anchor itself.
        new MenuPopupHelper(anchor.getContext(), this, anchor).show(0, 0);
    }

    @Override
    public ContextMenu setHeaderTitle(int titleRes) {
        // The cast holds because the builder's header setters return this menu, which is itself a
        // ContextMenu.
        return (ContextMenu) setHeaderTitleInt(titleRes);
    }

    @Override
    public ContextMenu setHeaderTitle(CharSequence title) {
        return (ContextMenu) setHeaderTitleInt(title);
    }

    @Override
    public ContextMenu setHeaderIcon(int iconRes) {
        return (ContextMenu) setHeaderIconInt(iconRes);
    }

    @Override
    public ContextMenu setHeaderIcon(Drawable icon) {
        return (ContextMenu) setHeaderIconInt(icon);
    }

    @Override
    public ContextMenu setHeaderView(View view) {
        return (ContextMenu) setHeaderViewInt(view);
    }
}
