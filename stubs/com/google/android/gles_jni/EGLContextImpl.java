package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the framework's EGL context handle, part of the GL device's stand-in (EGLImpl): the
 * framework's one binds an OpenGL ES interface through a native library that a JVM host lacks, so
 * this one binds none. It takes the framework's class's place on the class path.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
