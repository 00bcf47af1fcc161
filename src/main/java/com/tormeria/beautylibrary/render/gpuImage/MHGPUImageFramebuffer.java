package com.tormeria.beautylibrary.render.gpuImage;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;

/**
 * A framebuffer whose colour attachment is texture[0]: a texture of its own, or a caller's texture
 * it wraps and never deletes.
 */
public class MHGPUImageFramebuffer {
    public int width;
    public int height;
    public int[] texture = new int[1];
    private final int[] framebuffer = new int[1];
    private final boolean ownsTexture;

    public MHGPUImageFramebuffer(int width, int height) {
        this(width, height, 0);
    }

    /**
     * @param textureId a caller's texture to draw into or read from, or 0 to make a texture of this size
     */
    public MHGPUImageFramebuffer(int width, int height, int textureId) {
        this.width = width;
        this.height = height;
        // Only an owned texture is deleted in destroy.
        ownsTexture = textureId == 0;
        if (!ownsTexture) {
            texture[0] = textureId;
            return;
        }
        // glTexImage2D below fills the texture bound to GL_TEXTURE_2D, so this relies on
        // createTexture leaving the new one bound.
        texture[0] = OpenGLUtils.createTexture();
        // Null data reserves storage without contents; e.g. 720x1280 RGBA takes 3,686,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /**
     * Binds the framebuffer (made on first use) and sets the viewport to its size.
     */
    public void activateFramebuffer() {
        // Made on first activation, so it is created on the thread that draws.
        if (framebuffer[0] == 0) {
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture[0], 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        // Set on each activation, since the previous filter may have left a viewport of another
        // size.
        GLES20.glViewport(0, 0, width, height);
    }

    public void destroy() {
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            framebuffer[0] = 0;
        }
        if (ownsTexture && texture[0] != 0) {
            GLES20.glDeleteTextures(1, texture, 0);
        }
        // Cleared even for a wrapped texture, so this object no longer refers to it.
        texture[0] = 0;
    }
}
