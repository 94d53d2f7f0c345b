/*
 * Checks handles and sets error codes the way EGL does, but several calls below ignore arguments
 * or skip steps that Android's EGL takes.
 */
package com.google.android.gles_jni;

import android.opengl.EGL14;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the system's EGL, the binding to the GL device, whose native library a JVM host
 * lacks. It takes the framework's class's place on the class path (the project's classes come
 * first), so EGLContext.getEGL() hands it out as on a device; EGLContextImpl goes with it. It draws
 * nothing: it keeps one display with two window configs (RGBA 8888 and RGB 565, OpenGL ES 2), the
 * contexts and window surfaces made on it, and the error of the last call.
 */
public class EGLImpl implements EGL10 {
    private static final int WINDOW_AND_PBUFFER = EGL_WINDOW_BIT | EGL_PBUFFER_BIT;

    private static final class Config extends EGLConfig {
        final int[] attributes;

        Config(int red, int green, int blue, int alpha) {
            attributes = new int[]{EGL_RED_SIZE, red, EGL_GREEN_SIZE, green, EGL_BLUE_SIZE, blue, EGL_ALPHA_SIZE,
                    alpha, EGL_SURFACE_TYPE, WINDOW_AND_PBUFFER, EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT};
        }

        /** The attribute's value, or null when the config has none. */
        Integer get(int name) {
            for (int i = 0; i < attributes.length; i += 2) {
                if (attributes[i] == name) {
                    return attributes[i + 1];
                }
            }
            return null;
        }

        /** Sizes at least those asked for; the surface and renderable types hold every bit asked for. */
        boolean matches(int[] wanted) {
            for (int i = 0; wanted[i] != EGL_NONE; i += 2) {
                Integer value = get(wanted[i]);
                boolean bits = wanted[i] == EGL_SURFACE_TYPE || wanted[i] == EGL_RENDERABLE_TYPE;
                // An attribute the config lacks, such as a depth size, rejects the config even
                // when 0 or EGL_DONT_CARE is asked for, both of which EGL would accept.
                if (value == null || (bits ? (value & wanted[i + 1]) != wanted[i + 1] : value < wanted[i + 1])) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class Surface extends EGLSurface {
        boolean destroyed;
    }

    private final EGLDisplay display = new EGLDisplay() {
    };
    private final List<Config> configs = List.of(new Config(8, 8, 8, 8), new Config(5, 6, 5, 0));
    private final List<EGLContext> contexts = new ArrayList<>();
    private boolean initialized;
    /**
     * One error code is shared by all threads, whereas EGL keeps one for each thread.
     */
    private int error = EGL_SUCCESS;

    private boolean fail(int code) {
        error = code;
        return false;
    }

    private boolean succeed() {
        error = EGL_SUCCESS;
        return true;
    }

    private boolean ready(EGLDisplay display) {
        return display != this.display ? fail(EGL_BAD_DISPLAY) : initialized || fail(EGL_NOT_INITIALIZED);
    }

    @Override
    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        // The native display argument is ignored, so any value returns the single display.
        succeed();
        return display;
    }

    @Override
    public synchronized boolean eglInitialize(EGLDisplay display, int[] version) {
        if (display != this.display) {
            return fail(EGL_BAD_DISPLAY);
        }
        initialized = true;
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return succeed();
    }

    @Override
    public synchronized boolean eglTerminate(EGLDisplay display) {
        if (display != this.display) {
            return fail(EGL_BAD_DISPLAY);
        }
        initialized = false;
        contexts.clear();
        return succeed();
    }

    /** Without an array, counts the matching configs; with one, fills it with up to size of them. */
    @Override
    public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] found, int size,
            int[] count) {
        if (!ready(display)) {
            return false;
        }
        int n = 0;
        for (Config config : configs) {
            if (config.matches(attributes) && (found == null || n < size)) {
                if (found != null) {
                    found[n] = config;
                }
                n++;
            }
        }
        count[0] = n;
        return succeed();
    }

    @Override
    public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        if (!ready(display)) {
            return false;
        }
        if (!(config instanceof Config)) {
            return fail(EGL_BAD_CONFIG);
        }
        Integer found = ((Config) config).get(attribute);
        if (found == null) {
            // Only the six built-in attributes have values; EGL answers others, such as the depth
            // size, and reports EGL_BAD_ATTRIBUTE only for unknown names.
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = found;
        return succeed();
    }

    @Override
    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share,
            int[] attributes) {
        if (!ready(display)) {
            return EGL_NO_CONTEXT;
        }
        if (!(config instanceof Config)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        // The share context and the attributes are ignored, so the requested client version is
        // never checked.
        EGLContext context = new EGLContextImpl(contexts.size() + 1);
        contexts.add(context);
        succeed();
        return context;
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (!ready(display)) {
            return false;
        }
        return contexts.remove(context) ? succeed() : fail(EGL_BAD_CONTEXT);
    }

    @Override
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
            int[] attributes) {
        if (!ready(display)) {
            return EGL_NO_SURFACE;
        }
        if (!(config instanceof Config) || window == null) {
            fail(window == null ? EGL_BAD_NATIVE_WINDOW : EGL_BAD_CONFIG);
            return EGL_NO_SURFACE;
        }
        succeed();
        return new Surface();
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        if (!ready(display)) {
            return false;
        }
        if (!(surface instanceof Surface) || ((Surface) surface).destroyed) {
            return fail(EGL_BAD_SURFACE);
        }
        ((Surface) surface).destroyed = true;
        return succeed();
    }

    /** Binds the context to the surface; no context (and no surface) releases the current one. */
    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
            EGLContext context) {
        if (!ready(display)) {
            return false;
        }
        if (context == EGL_NO_CONTEXT) {
            return draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE ? succeed() : fail(EGL_BAD_MATCH);
        }
        if (!contexts.contains(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        boolean live = draw instanceof Surface && !((Surface) draw).destroyed;
        // EGL allows separate draw and read surfaces, but here they must be the same surface;
        // nothing records the current context either.
        return live && draw == read ? succeed() : fail(EGL_BAD_SURFACE);
    }

    @Override
    public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        if (!ready(display)) {
            return false;
        }
        return surface instanceof Surface && !((Surface) surface).destroyed ? succeed() : fail(EGL_BAD_SURFACE);
    }

    /** The error of the last call, which reading clears. */
    @Override
    public synchronized int eglGetError() {
        int last = error;
        error = EGL_SUCCESS;
        return last;
    }

    @Override
    public synchronized boolean eglWaitGL() {
        return succeed();
    }

    // Not called by the app.

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }
}
