/*
 * Turns one I420 frame per call into an RGB framebuffer at the head of a filter chain.
 * processWithYUV packs each plane into a direct buffer, uploads it as a luminance texture, sets
 * the input size and calls newFrameReady. The overridden renderToTexture then draws the three
 * plane textures through the conversion shader into outputFramebuffer, and the base class passes
 * that framebuffer to the targets. No input framebuffer is used, so firstInputFramebuffer stays
 * unset. Each call must run with the GL context current.
 */
package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Starts a frame from I420 data: the Y, U and V planes go to three luminance textures and a shader
 * converts them (BT.601, full range) to RGB in a framebuffer handed to the targets.
 */
public class MHGPUImageI420DataInput extends MHGPUImageFilter {
    /**
     * Each plane's red channel holds its luminance byte. U and V are centred by subtracting 0.5,
     * and alpha is fixed at 1. For example, y 0.5, u 0 and v 0.1 give red about 0.64, green about
     * 0.43 and blue 0.5.
     */
    private static final String kI420FragmentShaderString = "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D yTexture;\nuniform sampler2D uTexture;\nuniform sampler2D vTexture;\nvoid main() {\n    float y = texture2D(yTexture, textureCoordinate).r;\n    float u = texture2D(uTexture, textureCoordinate).r - 0.5;\n    float v = texture2D(vTexture, textureCoordinate).r - 0.5;\n    gl_FragColor = vec4(y + 1.402 * v, y - 0.344136 * u - 0.714136 * v, y + 1.772 * u, 1.0);\n}\n";

    /**
     * Texture ids for Y, U and V, in the same order as planeUniforms.
     */
    private final int[] planeTextures = new int[3];
    private final int[] planeUniforms = new int[3];
    /**
     * Reused across planes and frames, and grown only when a plane needs more bytes.
     */
    private ByteBuffer planeBuffer;

    public MHGPUImageI420DataInput(MHGPUImageEGLContext context) {
        super(context, kMHGPUImageVertexShaderString, kI420FragmentShaderString);
        planeUniforms[0] = filterProgram.uniformIndex("yTexture");
        planeUniforms[1] = filterProgram.uniformIndex("uTexture");
        planeUniforms[2] = filterProgram.uniformIndex("vTexture");
        GLES20.glGenTextures(3, planeTextures, 0);
        for (int texture : planeTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering stretches the half-size chroma planes smoothly over the full frame.
            // Clamping to the edge keeps edge samples inside the plane, and GLES 2 requires it for
            // textures whose size is not a power of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /**
     * @param data   Y plane (stride x height), then U and V planes (stride/2 x height/2 each)
     * @param stride bytes per Y row
     */
    public void processWithYUV(byte[] data, int width, int height, int stride) {
        // Rounding up covers odd sizes: width 641, height 481 and stride 656 give chroma 321 x 241
        // with stride 328.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int chromaStride = (stride + 1) / 2;
        // U starts after the full Y plane, at 656 x 481 = 315536 in that example. V follows after
        // U's 328 x 241 = 79048 bytes, at 394584, so data needs at least 473632 bytes.
        int uOffset = stride * height;
        // The packed rows have no padding, and odd widths such as 321 are not multiples of GL's
        // default 4-byte unpack alignment.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        uploadPlane(planeTextures[0], data, 0, width, height, stride);
        uploadPlane(planeTextures[1], data, uOffset, chromaWidth, chromaHeight, chromaStride);
        uploadPlane(planeTextures[2], data, uOffset + chromaStride * chromaHeight, chromaWidth, chromaHeight, chromaStride);
        // Sets the output size before drawing; with rotation the framebuffer takes the swapped
        // dimensions.
        setInputSize(width, height);
        newFrameReady();
    }

    private void uploadPlane(int texture, byte[] data, int offset, int width, int height, int stride) {
        // Capacity is counted in bytes, one byte per luminance texel.
        if (planeBuffer == null || planeBuffer.capacity() < width * height) {
            planeBuffer = ByteBuffer.allocateDirect(width * height);
        }
        planeBuffer.clear();
        // GLES2 has no row length for uploads, so padded rows are packed first.
        for (int row = 0; row < height; row++) {
            // Copies width bytes from the start of each row and drops the stride − width padding,
            // for example 15 bytes per Y row in the example above.
            planeBuffer.put(data, offset + row * stride, width);
        }
        // The buffer is rewound so that glTexImage2D reads from the first packed byte.
        planeBuffer.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planeBuffer);
    }

    @Override
    protected void renderToTexture(Buffer vertices, Buffer textureCoords) {
        // The program is made current first, because the sampler uniforms below apply to the
        // current program.
        filterProgram.use();
        sizeOutputFramebuffer();
        // The quad covers the whole viewport and the shader writes alpha 1, so no clear comes
        // before the draw.
        outputFramebuffer.activateFramebuffer();
        // Units 2, 3 and 4 take Y, U and V, and each sampler uniform receives its unit number.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planeTextures[i]);
            GLES20.glUniform1i(planeUniforms[i], 2 + i);
        }
        drawSquare(filterPositionAttribute, filterTextureCoordinateAttribute, vertices, textureCoords);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Zero marks the textures as gone, so a second destroy skips the delete.
        if (planeTextures[0] != 0) {
            GLES20.glDeleteTextures(3, planeTextures, 0);
            planeTextures[0] = planeTextures[1] = planeTextures[2] = 0;
        }
    }
}
