/*
 * Adds directional sampling steps to the two-pass filter: the first program gets a step along the
 * image height and the second a step along its width, each scaled by a spacing factor.
 * setupFilterForSize turns the spacings into texture-coordinate offsets, and
 * setUniformsForProgramAtIndex uploads the pair that matches the pass being drawn.
 */
package com.tormeria.beautylibrary.render.filter.gpuimage;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;

public class GPUImageTwoPassTextureSamplingFilter extends GPUImageTwoPassFilter{

    /**
     * Both programs declare texelWidthOffset and texelHeightOffset, so these fields keep each
     * program's own locations.
     */
    int verticalPassTexelWidthOffsetUniform;
    int verticalPassTexelHeightOffsetUniform;
    int horizontalPassTexelWidthOffsetUniform;
    int horizontalPassTexelHeightOffsetUniform;

    float verticalPassTexelWidthOffset;
    float verticalPassTexelHeightOffset;
    float horizontalPassTexelWidthOffset;
    float horizontalPassTexelHeightOffset;

    float verticalTexelSpacing;
    float horizontalTexelSpacing;

    public GPUImageTwoPassTextureSamplingFilter(MHGPUImageEGLContext context) {
        super(context);
    }

    public GPUImageTwoPassTextureSamplingFilter(MHGPUImageEGLContext context, String vertexShaderString, String fragmentShaderString) {
        super(context, vertexShaderString, fragmentShaderString);
    }

    public GPUImageTwoPassTextureSamplingFilter(MHGPUImageEGLContext context, String firstStageVertexShaderString, String firstStageFragmentShaderString, String secondStageVertexShaderString, String secondStageFragmentShaderString) {
        super(context, firstStageVertexShaderString, firstStageFragmentShaderString, secondStageVertexShaderString, secondStageFragmentShaderString);

        verticalPassTexelWidthOffsetUniform = filterProgram.uniformIndex("texelWidthOffset");
        verticalPassTexelHeightOffsetUniform =  filterProgram.uniformIndex("texelHeightOffset");

        horizontalPassTexelWidthOffsetUniform = secondFilterProgram.uniformIndex("texelWidthOffset");
        horizontalPassTexelHeightOffsetUniform = secondFilterProgram.uniformIndex("texelHeightOffset");

        verticalTexelSpacing = 1.0f;
        horizontalTexelSpacing = 1.0f;

    }

    @Override
    public void setupFilterForSize(int width, int height) {
        verticalPassTexelWidthOffset = 0;
        // Offsets are fractions of the texture, taken from the inputWidth and inputHeight fields.
        // Spacing 1.0 at 1280x720 gives a first-pass height step of 1/720, about 0.00139, and a
        // second-pass width step of 1/1280. The other axis is 0, so each pass samples along one
        // line. A zero size yields an infinite float, not an exception.
        verticalPassTexelHeightOffset = verticalTexelSpacing / inputHeight;
        horizontalPassTexelWidthOffset = horizontalTexelSpacing / inputWidth;
        horizontalPassTexelHeightOffset = 0;
    }


    @Override
    public void setUniformsForProgramAtIndex(int index) {
        // Index 0 is the first pass; any other value selects the second pass's pair.
        if(index == 0){
            GLES20.glUniform1f(verticalPassTexelWidthOffsetUniform, verticalPassTexelWidthOffset);
            GLES20.glUniform1f(verticalPassTexelHeightOffsetUniform, verticalPassTexelHeightOffset);
        }else {
            GLES20.glUniform1f(horizontalPassTexelWidthOffsetUniform, horizontalPassTexelWidthOffset);
            GLES20.glUniform1f(horizontalPassTexelHeightOffsetUniform, horizontalPassTexelHeightOffset);
        }
    }

    public float getVerticalTexelSpacing() {
        return verticalTexelSpacing;
    }

    public void setVerticalTexelSpacing(float verticalTexelSpacing) {
        this.verticalTexelSpacing = verticalTexelSpacing;
        // Offsets are recomputed right away, and the GPU receives them on the next render.
        setupFilterForSize(inputWidth, inputHeight);
    }

    public float getHorizontalTexelSpacing() {
        return horizontalTexelSpacing;
    }

    public void setHorizontalTexelSpacing(float horizontalTexelSpacing) {
        this.horizontalTexelSpacing = horizontalTexelSpacing;
        setupFilterForSize(inputWidth, inputHeight);
    }
}
