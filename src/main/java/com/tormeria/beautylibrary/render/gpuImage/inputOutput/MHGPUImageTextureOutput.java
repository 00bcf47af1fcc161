package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

import java.nio.Buffer;

/**
 * The end of a chain: draws the frame it receives, rotated by the rotate mode, into the caller's
 * texture, or with textureSize true into a texture of its own of the given size.
 */
public class MHGPUImageTextureOutput extends MHGPUImageFilter {
    private boolean ownTexture;

    public MHGPUImageTextureOutput(MHGPUImageEGLContext context) {
        super(context);
    }

    public void setOutputWithBGRATexture(int textureId, int width, int height) {
        setOutputWithBGRATexture(textureId, width, height, false);
    }

    /**
     * With textureSize false, frames go into textureId. With true, textureId is ignored and an own
     * texture of width x height is made. The framebuffer is kept when size and mode match and, for
     * a caller texture, the id as well.
     */
    public void setOutputWithBGRATexture(int textureId, int width, int height, boolean textureSize) {
        boolean reuse = outputFramebuffer != null && outputFramebuffer.width == width && outputFramebuffer.height == height
                && (textureSize ? ownTexture : !ownTexture && outputFramebuffer.texture[0] == textureId);
        if (!reuse) {
            if (outputFramebuffer != null) {
                outputFramebuffer.destroy();
            }
            ownTexture = textureSize;
            outputFramebuffer = new MHGPUImageFramebuffer(width, height, textureSize ? 0 : textureId);
        }
    }

    /**
     * The texture the last frame was drawn into.
     */
    public int getTextureId() {
        // Returns 0 until an output has been set.
        return outputFramebuffer == null ? 0 : outputFramebuffer.texture[0];
    }

    @Override
    protected void renderToTexture(Buffer vertices, Buffer textureCoords) {
        // The program is built on the first frame, and frames are drawn straight into the
        // framebuffer chosen by setOutputWithBGRATexture.
        if (filterProgram == null) {
            initProgram(kMHGPUImageVertexShaderString, kMHGPUImagePassthroughFragmentShaderString);
        }
        filterProgram.use();
        renderInputInto(outputFramebuffer, vertices, textureCoords);
    }
}
