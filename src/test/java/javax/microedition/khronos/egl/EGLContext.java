package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Robolectric has no EGL natives, and it loads javax.* from the class path without instrumenting
 * it, so no shadow takes. On the test class path this class comes before the platform's
 * EGLContext: its EGL reports one config whose attributes are all 4096 (a common GPU texture
 * limit), so GlideOptionsGenerator.getMaxTextureSize gets a size back. Other calls answer true or
 * null. The test EGLContextImpl goes with it.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
        if (method.getName().equals("eglGetConfigs")) {
            ((int[]) args[3])[0] = 1;
        } else if (method.getName().equals("eglGetConfigAttrib")) {
            ((int[]) args[3])[0] = 4096;
        }
        return method.getReturnType() == boolean.class ? true : null;
    });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
