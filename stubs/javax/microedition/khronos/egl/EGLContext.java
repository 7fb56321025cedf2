package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;

/**
 * A plain stand-in for the device's EGL driver, which the Android host of the tests (Robolectric)
 * does not have: its EGLContext fails in its static setup. This one, ahead of the framework's on
 * the test classpath, answers only what the library's code reaches: contexts are created and
 * destroyed, the newest one is current, and no call fails. Nothing is rendered.
 */
public abstract class EGLContext {
    private static long sCreated = 0;
    private static EGLContext sCurrent = EGL10.EGL_NO_CONTEXT;

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(
            EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglCreateContext":
                        sCurrent = new EGLContextImpl(++sCreated);
                        return sCurrent;
                    case "eglDestroyContext":
                        if (sCurrent == args[1]) {
                            sCurrent = EGL10.EGL_NO_CONTEXT;
                        }
                        return true;
                    case "eglGetCurrentContext":
                        return sCurrent;
                    case "eglGetError":
                        return EGL10.EGL_SUCCESS;
                    default:
                        // Any other EGL call throws here, where the real driver would carry it
                        // out.
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }
}
