package com.tormeria.beautylibrary.render.filter;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGLProgram;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageConstants;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Draws the input unchanged, then blends textured quads (stickers, watermarks) over it.
 * Quad vertices run top-left, top-right, bottom-left, bottom-right, where top is texture row 0.
 */
public abstract class GLImageOverlayFilter extends MHGPUImageFilter {

    public static final String kOverlayFragmentShaderString = "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nvoid main() {\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n";

    protected static final float[] FULL_FRAME = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private static final FloatBuffer OVERLAY_TEXTURE_COORDS = MHGPUImageConstants.floatArrayToBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    protected GLImageOverlayFilter(MHGPUImageEGLContext context) {
        super(context);
        filterProgram = new MHGLProgram(FilterShaderManager.getInstance().getkFacePointsShaderString(), kOverlayFragmentShaderString);
        filterProgram.link();
        filterPositionAttribute = filterProgram.attributeIndex("position");
        filterTextureCoordinateAttribute = filterProgram.attributeIndex("inputTextureCoordinate");
        filterInputTextureUniform = filterProgram.uniformIndex("inputImageTexture");
        filterProgram.use();
    }

    /**
     * Makes the output framebuffer input-sized and copies the input into it.
     */
    protected void drawInput(Buffer vertices, Buffer textureCoords) {
        filterProgram.use();
        if (outputFramebuffer != null && (inputWidth != outputFramebuffer.width || inputHeight != outputFramebuffer.height)) {
            outputFramebuffer.destroy();
            outputFramebuffer = null;
        }
        if (outputFramebuffer == null) {
            outputFramebuffer = new MHGPUImageFramebuffer(inputWidth, inputHeight);
        }
        outputFramebuffer.activateFramebuffer();
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawQuad(firstInputFramebuffer.texture[0], vertices, textureCoords);
    }

    /**
     * Blends a premultiplied texture (as GLUtils uploads bitmaps) over the output at the given
     * quad, in normalized device coordinates.
     */
    protected void drawOverlay(int texture, float[] vertices) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawQuad(texture, MHGPUImageConstants.floatArrayToBuffer(vertices), OVERLAY_TEXTURE_COORDS);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The quad of a rect given in fractions of the frame (x, y its top-left corner).
     */
    protected static float[] rectVertices(float x, float y, float width, float height) {
        float left = x * 2 - 1, top = y * 2 - 1, right = (x + width) * 2 - 1, bottom = (y + height) * 2 - 1;
        return new float[]{left, top, right, top, left, bottom, right, bottom};
    }

    private void drawQuad(int texture, Buffer vertices, Buffer textureCoords) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(filterInputTextureUniform, 2);
        GLES20.glEnableVertexAttribArray(filterPositionAttribute);
        GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute);
        GLES20.glVertexAttribPointer(filterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(filterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(filterPositionAttribute);
        GLES20.glDisableVertexAttribArray(filterTextureCoordinateAttribute);
    }
}
