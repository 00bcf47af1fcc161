package com.tormeria.beautylibrary.render.filter.gpuimage;

import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;

/**
 * Two-pass blur whose radius can follow the input size; only the five-shader constructor sets the
 * spacing multiplier and the 2.0 pixel radius, the shorter ones leave every field at zero.
 */
public class GPUImageGaussianBlurFilter extends GPUImageTwoPassTextureSamplingFilter{


    /// The radius of the underlying blur, in pixels. This is 2.0 by default.
    float blurRadiusInPixels;

    /// The radius of the blur as a fraction of the image width.
    float blurRadiusAsFractionOfImageWidth;

    /// The radius of the blur as a fraction of the image height.
    float blurRadiusAsFractionOfImageHeight;

    /// Setting these properties determines whether the blur radius is based on pixels or a percentage of the image dimension
    boolean shouldResizeBlurRadiusWithImageSize;

    /// For custom shader programs, this determines how many times the blur shader should be applied.
    int blurPasses;

    // A multiplier for the spacing between texels, with a default of 1.0.
    float texelSpacingMultiplier;

    public GPUImageGaussianBlurFilter(MHGPUImageEGLContext context) {
        super(context);
    }

    public GPUImageGaussianBlurFilter(MHGPUImageEGLContext context, String vertexShaderString, String fragmentShaderString) {
        super(context, vertexShaderString, fragmentShaderString);
    }

    public GPUImageGaussianBlurFilter(MHGPUImageEGLContext context, String firstStageVertexShaderString, String firstStageFragmentShaderString, String secondStageVertexShaderString, String secondStageFragmentShaderString) {
        super(context, firstStageVertexShaderString, firstStageFragmentShaderString, secondStageVertexShaderString, secondStageFragmentShaderString);
        // Routes through the setter so both pass spacings take the value and the texel offsets are
        // recomputed for the current input size.
        setTexelSpacingMultiplier(1.0f);
        blurRadiusInPixels = 2.0f;
        shouldResizeBlurRadiusWithImageSize = false;
    }

    @Override
    public void setupFilterForSize(int width, int height) {
        super.setupFilterForSize(width, height);
        // The width fraction wins whenever it is positive; e.g. a 0.01 fraction on a 640-wide
        // input gives a 6.4 pixel radius. The height fraction is used only when the width fraction
        // is zero or negative.
        if(shouldResizeBlurRadiusWithImageSize){
            if (blurRadiusAsFractionOfImageWidth > 0) {
                blurRadiusInPixels = inputWidth * blurRadiusAsFractionOfImageWidth;
            } else {
                blurRadiusInPixels = inputHeight * blurRadiusAsFractionOfImageHeight;
            }
        }
    }

    public float getTexelSpacingMultiplier() {
        return texelSpacingMultiplier;
    }

    public void setTexelSpacingMultiplier(float texelSpacingMultiplier) {
        verticalTexelSpacing = texelSpacingMultiplier;
        horizontalTexelSpacing = texelSpacingMultiplier;
        // Both spacings were just set to the same value, so reading either back gives the
        // argument.
        this.texelSpacingMultiplier = this.verticalTexelSpacing;
        // Offsets divide by the input size, so before a size is known they come out infinite until
        // the next setup.
        setupFilterForSize(inputWidth,inputHeight);
    }

    public float getBlurRadiusInPixels() {
        return blurRadiusInPixels;
    }

    public void setBlurRadiusInPixels(float blurRadiusInPixels) {
        // Stores the radius only; nothing here re-runs setup or pushes a uniform.
        this.blurRadiusInPixels = blurRadiusInPixels;
    }

    public float getBlurRadiusAsFractionOfImageWidth() {
        return blurRadiusAsFractionOfImageWidth;
    }

    public void setBlurRadiusAsFractionOfImageWidth(float blurRadiusAsFractionOfImageWidth) {
        this.blurRadiusAsFractionOfImageWidth = blurRadiusAsFractionOfImageWidth;
    }

    public float getBlurRadiusAsFractionOfImageHeight() {
        return blurRadiusAsFractionOfImageHeight;
    }

    public void setBlurRadiusAsFractionOfImageHeight(float blurRadiusAsFractionOfImageHeight) {
        this.blurRadiusAsFractionOfImageHeight = blurRadiusAsFractionOfImageHeight;
    }


    public int getBlurPasses() {
        return blurPasses;
    }

    public void setBlurPasses(int blurPasses) {
        this.blurPasses = blurPasses;
    }
}
