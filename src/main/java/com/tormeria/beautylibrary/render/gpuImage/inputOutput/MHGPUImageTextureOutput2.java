package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;

/**
 * The texture output of processWithTexture2: the same drawing, an instance of its own (its rotate
 * mode is left as it is when the render rotation changes).
 */
public class MHGPUImageTextureOutput2 extends MHGPUImageTextureOutput {

    /**
     * Adds nothing; all drawing comes from MHGPUImageTextureOutput.
     */
    public MHGPUImageTextureOutput2(MHGPUImageEGLContext context) {
        super(context);
    }
}
