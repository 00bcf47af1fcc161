/*
 * Turns the incoming frame into I420 bytes in two GPU passes. renderToTexture draws the input into
 * outputFramebuffer at the output size, then runs packProgram once per plane into a framebuffer a
 * quarter of the plane's width, so each RGBA pixel holds four neighbouring samples. Each packed
 * plane is read back and its rows are copied into the caller's array at its stride.
 * setOutputWithYUVData has to come first.
 */
package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.render.gpuImage.MHGLProgram;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageConstants;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The end of a chain for I420 data: draws the frame, rotated by the rotate mode, at the output size,
 * converts it (BT.601, full range) into Y, U and V planes packed four samples to an RGBA pixel,
 * and reads them into the caller's array.
 */
public class MHGPUImageI420DataOutput extends MHGPUImageFilter {
    /**
     * planeValue(i) samples the frame i offsets along the row and applies coeff, so the four calls
     * fill R, G, B and A with four consecutive plane samples.
     */
    private static final String kPackFragmentShaderString = "precision highp float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nuniform vec2 offset;\nuniform vec4 coeff;\nfloat planeValue(float i) {\n    vec3 c = texture2D(inputImageTexture, textureCoordinate + offset * i).rgb;\n    return dot(c, coeff.rgb) + coeff.a;\n}\nvoid main() {\n    gl_FragColor = vec4(planeValue(-1.5), planeValue(-0.5), planeValue(0.5), planeValue(1.5));\n}\n";
    /**
     * Rows are Y, U and V, matching the plane index; the fourth value shifts chroma so that zero
     * sits mid-range.
     */
    private static final float[][] PLANE_COEFFS = {
            {0.299f, 0.587f, 0.114f, 0f},
            {-0.168736f, -0.331264f, 0.5f, 0.5f},
            {0.5f, -0.418688f, -0.081312f, 0.5f}};

    private MHGLProgram packProgram;
    private int packPositionAttribute;
    private int packTextureCoordinateAttribute;
    private int packInputTextureUniform;
    private int packOffsetUniform;
    private int packCoeffUniform;
    private final MHGPUImageFramebuffer[] planeFramebuffers = new MHGPUImageFramebuffer[3];
    private ByteBuffer readBuffer;

    private byte[] outputData;
    private int outputWidth;
    private int outputHeight;
    private int outputStride;

    public MHGPUImageI420DataOutput(MHGPUImageEGLContext context) {
        super(context, kMHGPUImageVertexShaderString, kMHGPUImagePassthroughFragmentShaderString);
        packProgram = new MHGLProgram(kMHGPUImageVertexShaderString, kPackFragmentShaderString);
        packProgram.link();
        packPositionAttribute = packProgram.attributeIndex("position");
        packTextureCoordinateAttribute = packProgram.attributeIndex("inputTextureCoordinate");
        packInputTextureUniform = packProgram.uniformIndex("inputImageTexture");
        packOffsetUniform = packProgram.uniformIndex("offset");
        packCoeffUniform = packProgram.uniformIndex("coeff");
    }

    /**
     * The next frame is written into data: Y plane (stride x height), then U and V (stride/2 x height/2).
     */
    public void setOutputWithYUVData(byte[] data, int width, int height, int stride) {
        outputData = data;
        outputWidth = width;
        outputHeight = height;
        outputStride = stride;
    }

    @Override
    protected void renderToTexture(Buffer vertices, Buffer textureCoords) {
        filterProgram.use();
        outputFramebuffer = resize(outputFramebuffer, outputWidth, outputHeight);
        renderInputInto(outputFramebuffer, vertices, textureCoords);

        // Chroma sizes round up, so an odd size keeps its last column or row: a width of 5 gives
        // 3.
        int chromaWidth = (outputWidth + 1) / 2;
        int chromaHeight = (outputHeight + 1) / 2;
        int chromaStride = (outputStride + 1) / 2;
        // Planes sit back to back: at 640x480 with stride 640, U starts at byte 307200 with stride
        // 320 for 240 rows, and V starts at 384000.
        int uOffset = outputStride * outputHeight;
        packPlane(0, outputWidth, outputHeight, 1, 0, outputStride);
        packPlane(1, chromaWidth, chromaHeight, 2, uOffset, chromaStride);
        packPlane(2, chromaWidth, chromaHeight, 2, uOffset + chromaStride * chromaHeight, chromaStride);
    }

    /**
     * Packs one plane of planeWidth x planeHeight samples, each covering step x step source pixels,
     * and copies its rows into outputData at offset with rowStride.
     */
    private void packPlane(int plane, int planeWidth, int planeHeight, int step, int offset, int rowStride) {
        // Rounded up: a plane 5 samples wide packs into 2 pixels, and the 3 extra samples are
        // never copied.
        int packedWidth = (planeWidth + 3) / 4;
        MHGPUImageFramebuffer framebuffer = planeFramebuffers[plane] = resize(planeFramebuffers[plane], packedWidth, planeHeight);
        // Texture coordinates scaled so that pixel centres fall on the centres of the sampled
        // pixel groups, also when a size is not a multiple of the packing.
        float sx = 4f * packedWidth * step / outputWidth;
        // Traced for packed pixel j, sample k lands at (4j+k+0.5)*step/outputWidth. With step 1
        // that is the centre of source pixel 4j+k; with step 2 it is the edge between source
        // pixels 2(4j+k) and 2(4j+k)+1. sy does the same down the rows, and a 640-wide Y plane
        // gives sx 1.
        float sy = (float) planeHeight * step / outputHeight;
        packProgram.use();
        framebuffer.activateFramebuffer();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputFramebuffer.texture[0]);
        GLES20.glUniform1i(packInputTextureUniform, 2);
        // The samples of one packed pixel are step source pixels apart along a row, never across
        // rows.
        GLES20.glUniform2f(packOffsetUniform, (float) step / outputWidth, 0f);
        GLES20.glUniform4fv(packCoeffUniform, 1, PLANE_COEFFS[plane], 0);
        drawSquare(packPositionAttribute, packTextureCoordinateAttribute, vertexBuffer,
                MHGPUImageConstants.floatArrayToBuffer(new float[]{0f, 0f, sx, 0f, 0f, sy, sx, sy}));

        int size = packedWidth * 4 * planeHeight;
        // One buffer serves all planes and all frames, and it only ever grows.
        if (readBuffer == null || readBuffer.capacity() < size) {
            readBuffer = ByteBuffer.allocateDirect(size);
        }
        readBuffer.clear();
        // Rows arrive without padding, which the copy below relies on when row r starts at
        // r*packedWidth*4.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
        GLES20.glReadPixels(0, 0, packedWidth, planeHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);
        // Only planeWidth bytes of each row are copied, and each row lands rowStride apart in
        // outputData.
        for (int row = 0; row < planeHeight; row++) {
            readBuffer.position(row * packedWidth * 4);
            readBuffer.get(outputData, offset + row * rowStride, planeWidth);
        }
    }

    /**
     * Returns the same framebuffer while its size matches; otherwise it destroys it and returns a
     * new one.
     */
    private static MHGPUImageFramebuffer resize(MHGPUImageFramebuffer framebuffer, int width, int height) {
        if (framebuffer != null && framebuffer.width == width && framebuffer.height == height) {
            return framebuffer;
        }
        if (framebuffer != null) {
            framebuffer.destroy();
        }
        return new MHGPUImageFramebuffer(width, height);
    }

    @Override
    public void destroy() {
        super.destroy();
        for (int i = 0; i < planeFramebuffers.length; i++) {
            if (planeFramebuffers[i] != null) {
                planeFramebuffers[i].destroy();
                planeFramebuffers[i] = null;
            }
        }
        if (packProgram != null) {
            packProgram.destroy();
            packProgram = null;
        }
    }
}
