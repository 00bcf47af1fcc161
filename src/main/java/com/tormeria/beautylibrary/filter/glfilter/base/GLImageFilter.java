package com.tormeria.beautylibrary.filter.glfilter.base;

import android.content.Context;
import android.opengl.GLES20;

import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.render.gpuImage.MHGLProgram;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base filter: a program from a vertex shader (aPosition, aTextureCoord) and a fragment shader
 * (inputTexture), drawing an input texture into the bound framebuffer. Uniform setters are queued
 * and sent when the program is next drawn.
 */
public class GLImageFilter {

    protected Context mContext;
    /**
     * Linked in the constructor, so a filter must be built on a thread with a current GL context.
     */
    private final MHGLProgram mProgram;
    protected int mProgramHandle;
    protected int mPositionHandle;
    protected int mTextureCoordinateHandle;
    protected int mInputTextureHandle;
    protected int mImageWidth;
    protected int mImageHeight;
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();

    public GLImageFilter(Context context, String vertexShader, String fragmentShader) {
        mContext = context;
        mProgram = new MHGLProgram(vertexShader, fragmentShader);
        mProgram.link();
        mProgramHandle = mProgram.program;
        // A subclass override runs from this constructor, before the subclass's own field
        // initializers.
        initProgramHandle();
    }

    public void initProgramHandle() {
        // GL returns -1 for a name the shader lacks or does not use.
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        mInputTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "inputTexture");
    }

    /**
     * Only records the size; nothing is resized here.
     */
    public void onInputSizeChanged(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * Draws textureId (two floats a vertex in both buffers, a triangle strip of four) into the
     * bound framebuffer.
     */
    public void drawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // glUniform applies to the program in use, so the program is bound before the queued
        // values are sent.
        GLES20.glUseProgram(mProgramHandle);
        // Runs before the queue, so what it sets takes effect in this draw.
        onDrawFrameBegin();
        // Each queued value is sent once and then dropped. Values run in call order, so a later
        // set of the same uniform wins.
        while (!mRunOnDraw.isEmpty()) {
            mRunOnDraw.removeFirst().run();
        }
        // Rewound so each pointer starts at the first vertex even if the buffer was read before.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // The input is sampled from texture unit 0.
        OpenGLUtils.bindTexture(mInputTextureHandle, textureId, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled so these attribute arrays do not stay enabled into the next program's draw.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Called with the program in use right before each draw.
     */
    public void onDrawFrameBegin() {
    }

    protected void setFloat(final int location, final float value) {
        mRunOnDraw.addLast(() -> GLES20.glUniform1f(location, value));
    }

    protected void setFloatVec2(final int location, final float[] value) {
        mRunOnDraw.addLast(() -> GLES20.glUniform2fv(location, 1, value, 0));
    }

    protected void setFloatVec3(final int location, final float[] value) {
        mRunOnDraw.addLast(() -> GLES20.glUniform3fv(location, 1, value, 0));
    }

    /**
     * clamp(1.3, 0, 1) gives 1. NaN passes through as NaN.
     */
    protected float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public void release() {
        // Pending uniform values are dropped, not sent.
        mRunOnDraw.clear();
        mProgram.destroy();
        mProgramHandle = 0;
    }
}
