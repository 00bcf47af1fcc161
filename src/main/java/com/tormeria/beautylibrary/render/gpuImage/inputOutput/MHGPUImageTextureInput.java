package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

/**
 * Starts a frame from the caller's texture: draws it, rotated by the rotate mode, into a
 * framebuffer of its own and hands that to the targets.
 */
public class MHGPUImageTextureInput extends MHGPUImageFilter {
    private MHGPUImageFramebuffer callerFramebuffer;

    public MHGPUImageTextureInput(MHGPUImageEGLContext context) {
        super(context);
    }

    /**
     * Wraps the caller's texture and pushes it down the chain. The wrapper is kept while the id
     * and size stay the same; any change destroys it and builds a new one.
     */
    public void processWithBGRATexture(int textureId, int width, int height) {
        if (callerFramebuffer == null || callerFramebuffer.texture[0] != textureId
                || callerFramebuffer.width != width || callerFramebuffer.height != height) {
            if (callerFramebuffer != null) {
                callerFramebuffer.destroy();
            }
            callerFramebuffer = new MHGPUImageFramebuffer(width, height, textureId);
        }
        setInputSize(width, height);
        setInputFramebuffer(callerFramebuffer);
        newFrameReady();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (callerFramebuffer != null) {
            callerFramebuffer.destroy();
            callerFramebuffer = null;
        }
    }
}
