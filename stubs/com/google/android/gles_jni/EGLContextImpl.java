package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;

/**
 * A plain stand-in for the device's EGL context handle, which the Android host of the tests
 * (Robolectric) cannot make: the framework's one starts the native GL bindings, which it lacks.
 * EGL10's constants and the EGLContext stand-in hand out this one, a bare handle.
 */
public class EGLContextImpl extends EGLContext {
    /**
     * Unlike Android's, defines no equals or hashCode, so contexts compare by identity.
     */
    final long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }
}
