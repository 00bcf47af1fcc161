package com.tormeria.beautylibrary.render.filter;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageConstants;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;

import java.nio.FloatBuffer;

/**
 * Draws the input unchanged (the pass-through program), then blends textured quads (stickers,
 * watermarks) over it. Quad vertices run top-left, top-right, bottom-left, bottom-right, where top is texture row 0.
 */
public abstract class GLImageOverlayFilter extends MHGPUImageFilter {

    /**
     * This uses the same strip order as OVERLAY_TEXTURE_COORDS, so NDC y -1 gets texture row 0.
     */
    protected static final float[] FULL_FRAME = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private static final FloatBuffer OVERLAY_TEXTURE_COORDS = MHGPUImageConstants.floatArrayToBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    protected GLImageOverlayFilter(MHGPUImageEGLContext context) {
        super(context, FilterShaderManager.getInstance().getkFacePointsShaderString(), kMHGPUImagePassthroughFragmentShaderString);
    }

    /**
     * Blends a premultiplied texture (as GLUtils uploads bitmaps) over the output drawn by
     * super.renderToTexture, at the given quad in normalized device coordinates.
     */
    protected void drawOverlay(int texture, float[] vertices) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE for the source suits premultiplied colour. Straight-alpha pixels would come out too
        // bright at translucent edges.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The pass-through program's own sampler is pointed at unit 2, so the overlay is drawn
        // with that same program.
        GLES20.glUniform1i(filterInputTextureUniform, 2);
        drawSquare(filterPositionAttribute, filterTextureCoordinateAttribute, MHGPUImageConstants.floatArrayToBuffer(vertices), OVERLAY_TEXTURE_COORDS);
        // Blending is switched off again so later passes draw opaque.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The quad of a rect given in fractions of the frame (x, y its top-left corner).
     */
    protected static float[] rectVertices(float x, float y, float width, float height) {
        // For example, x 0.25 with width 0.5 gives left -0.5 and right 0.5. A fraction of 0 maps
        // to -1, the texture row 0 side.
        float left = x * 2 - 1, top = y * 2 - 1, right = (x + width) * 2 - 1, bottom = (y + height) * 2 - 1;
        return new float[]{left, top, right, top, left, bottom, right, bottom};
    }
}
