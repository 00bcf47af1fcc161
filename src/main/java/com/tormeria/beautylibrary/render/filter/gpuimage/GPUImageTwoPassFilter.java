/*
 * Runs a filter as two chained GPU draws. The first program reads the input texture into
 * outputFramebuffer, and the second program reads that intermediate texture into
 * secondOutputFramebuffer, which framebufferForOutput returns. Both framebuffers match the current
 * input size and are rebuilt when it changes. Subclasses set per-pass uniforms by overriding
 * setUniformsForProgramAtIndex, which renderToTexture calls with 0 and then 1, each after that
 * pass's program is in use and its framebuffer is bound.
 */
package com.tormeria.beautylibrary.render.filter.gpuimage;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.render.gpuImage.MHGLProgram;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageConstants;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class GPUImageTwoPassFilter extends MHGPUImageFilter{

    /**
     * Program for the second draw; only the five-argument constructor creates it, and the other
     * constructors leave it null.
     */
    protected MHGLProgram secondFilterProgram;

    /**
     * Holds the second pass's result; renderToTexture creates it on first use.
     */
    protected MHGPUImageFramebuffer secondOutputFramebuffer;

    protected int secondFilterPositionAttribute;

    protected int secondFilterTextureCoordinateAttribute;
    protected int secondFilterInputTextureUniform;

    /**
     * Each linked program has its own uniform locations, so the same uniform name is looked up
     * once per program.
     */
    int firstDistanceNormalizationFactorUniform;

    int secondDistanceNormalizationFactorUniform;

    /**
     * Sent unchanged to both passes on every render; as a plain float field it is 0 until
     * something assigns it.
     */
    float distanceNormalizationFactor;

    public GPUImageTwoPassFilter(MHGPUImageEGLContext context) {
        super(context);
    }

    public GPUImageTwoPassFilter(MHGPUImageEGLContext context, String vertexShaderString, String fragmentShaderString) {
        super(context, vertexShaderString, fragmentShaderString);
    }

    public GPUImageTwoPassFilter(MHGPUImageEGLContext context, String firstStageVertexShaderString, String firstStageFragmentShaderString, String secondStageVertexShaderString, String secondStageFragmentShaderString) {
        super(context, firstStageVertexShaderString, firstStageFragmentShaderString);
        // The superclass builds the first program. The second is linked here and its locations are
        // looked up once, so every frame can reuse them.
        secondFilterProgram = new MHGLProgram(secondStageVertexShaderString,secondStageFragmentShaderString);
        secondFilterProgram.link();

        secondFilterPositionAttribute = secondFilterProgram.attributeIndex("position");
        secondFilterTextureCoordinateAttribute = secondFilterProgram.attributeIndex("inputTextureCoordinate");
        secondFilterInputTextureUniform = secondFilterProgram.uniformIndex("inputImageTexture");
        firstDistanceNormalizationFactorUniform = filterProgram.uniformIndex("distanceNormalizationFactor");
        secondDistanceNormalizationFactorUniform = secondFilterProgram.uniformIndex("distanceNormalizationFactor");
        secondFilterProgram.use();
    }

    @Override
    protected void renderToTexture(Buffer vertices, Buffer textureCoords){
        // Run the first stage of the two-pass filter
        filterProgram.use();
        // A framebuffer left from a differently sized input is freed before a new one is made. For
        // example, input changing from 1280x720 to 720x1280 destroys and reallocates it.
        if(outputFramebuffer != null &&
                (inputWidth != outputFramebuffer.width || inputHeight != outputFramebuffer.height)){
            outputFramebuffer.destroy();
            outputFramebuffer = null;
        }

        if(outputFramebuffer== null){
            outputFramebuffer = new MHGPUImageFramebuffer(inputWidth, inputHeight);
        }
        outputFramebuffer.activateFramebuffer();
        // Runs after use() and activateFramebuffer, so a subclass's glUniform calls land on the
        // first program.
        setUniformsForProgramAtIndex(0);

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstInputFramebuffer.texture[0]);

        GLES20.glUniform1i(filterInputTextureUniform, 2);

        GLES20.glUniform1f(firstDistanceNormalizationFactorUniform, distanceNormalizationFactor);

        GLES20.glEnableVertexAttribArray(filterPositionAttribute);
        GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute);

        GLES20.glVertexAttribPointer(filterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(filterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureCoords);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Run the second stage of the two-pass filter
        secondFilterProgram.use();
        if(secondOutputFramebuffer != null &&
                (inputWidth != secondOutputFramebuffer.width || inputHeight != secondOutputFramebuffer.height)){
            secondOutputFramebuffer.destroy();
            secondOutputFramebuffer = null;
        }
        if(secondOutputFramebuffer == null){
            secondOutputFramebuffer = new MHGPUImageFramebuffer(inputWidth, inputHeight);
        }
        secondOutputFramebuffer.activateFramebuffer();
        setUniformsForProgramAtIndex(1);

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The second stage samples the result of the first stage
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // Reading outputFramebuffer here chains the passes: pass two sees pass one's result, not
        // the original input.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,  outputFramebuffer.texture[0]);

        GLES20.glUniform1i(secondFilterInputTextureUniform, 3);

        GLES20.glUniform1f(secondDistanceNormalizationFactorUniform, distanceNormalizationFactor);

        // Pass two uses no-rotation coordinates instead of the caller's textureCoords, so any
        // rotation those carry is applied only once, in pass one; the vertex positions are shared.
        FloatBuffer secondTextureCoords = MHGPUImageConstants.floatArrayToBuffer(MHGPUImageConstants.textureCoordinatesForRotation(MHGPUImageConstants.MHGPUImageRotationMode.kMHGPUImageNoRotation));
        GLES20.glEnableVertexAttribArray(secondFilterPositionAttribute);
        GLES20.glEnableVertexAttribArray(secondFilterTextureCoordinateAttribute);

        GLES20.glVertexAttribPointer(secondFilterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(secondFilterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, secondTextureCoords);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    }


    @Override
    public void destroy() {
        // Frees the base filter's resources first, then the second framebuffer and program. The
        // null checks and resets let a repeated destroy pass through harmlessly.
        super.destroy();
        if (secondOutputFramebuffer != null) {
            secondOutputFramebuffer.destroy();
            secondOutputFramebuffer = null;
        }
        if (secondFilterProgram != null) {
            secondFilterProgram.destroy();
            secondFilterProgram = null;
        }
    }

    @Override
    protected MHGPUImageFramebuffer framebufferForOutput() {
        // The targets take the second pass's result.
        return secondOutputFramebuffer;
    }

    /**
     * Empty hook run once per pass with 0 or 1; subclasses override it to set uniforms on the
     * program currently in use.
     */
    public void setUniformsForProgramAtIndex(int programIndex) {

    };

}
