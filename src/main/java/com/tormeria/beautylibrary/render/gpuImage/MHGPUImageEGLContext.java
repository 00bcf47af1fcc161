/*
 * Holds the display, context and surface of one EGL window for the filters. initWithEGLWindow
 * builds a GLES 2 context with an RGBA8888 window surface on a SurfaceTexture and makes it
 * current, throwing RuntimeException at the first step that fails. makeCurrent rebinds the context
 * on the calling thread. destroyEGLWindow unbinds and frees everything and returns the object to
 * its empty state, after which initWithEGLWindow can run again.
 */
package com.tormeria.beautylibrary.render.gpuImage;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * The EGL environment the filters draw in. Until initWithEGLWindow runs, this object owns no
 * context and makeCurrent leaves whatever context is current in place.
 */
public class MHGPUImageEGLContext {
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Creates a GLES 2 context with a window surface on the given SurfaceTexture and makes it current.
     */
    public void initWithEGLWindow(SurfaceTexture surfaceTexture) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version to version[0] and the minor version to
        // version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        }
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one matching config is requested; numConfigs of 0 means nothing matched, even when
        // the call itself succeeded.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("no GLES2 EGL config: " + EGL14.eglGetError());
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // The context shares with no other context, so textures made in another context are not
        // visible here.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglSurface == null) {
            throw new RuntimeException("EGL context or surface not created: " + EGL14.eglGetError());
        }
        makeCurrent();
    }

    public void makeCurrent() {
        // Returning early when the context is already current avoids a redundant eglMakeCurrent on
        // every call.
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglContext.equals(EGL14.eglGetCurrentContext())) {
            return;
        }
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    /**
     * Releases what initWithEGLWindow made; the display stays initialised for other users in the process.
     */
    public void destroyEGLWindow() {
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        // The context is unbound from this thread before its surface and context are destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        // Resetting to the NO_ values makes a later destroyEGLWindow or makeCurrent do nothing.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
