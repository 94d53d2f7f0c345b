package net.syronix.metatrader5;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the hardware renderer's part in a TextureView, which Robolectric lacks: once the
 * view is laid out at a size, it hands the view a SurfaceTexture and tells the view's listener that
 * it is available, as the renderer does at the view's first frame on a device. Named in
 * robolectric.properties.
 */
@Implements(TextureView.class)
public class TextureViewShadow extends ShadowTextureView {
    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TextureView view = (TextureView) realView;
        reflector(Original.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        if (view.getSurfaceTexture() == null && view.getSurfaceTextureListener() != null && width > 0 && height > 0) {
            view.setSurfaceTexture(new SurfaceTexture(false));
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), width, height);
        }
    }

    @ForType(TextureView.class)
    interface Original {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
