package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL10's constants create an EGLContextImpl; the platform's makes a GLImpl, whose natives
 * Robolectric lacks. On the test class path this one comes first and makes none (see the test
 * EGLContext).
 */
public class EGLContextImpl extends EGLContext {

    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
