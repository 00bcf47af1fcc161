/*
 * Runs a skin beauty pass on the GPU using a fragment shader loaded from assets. initProgramHandle
 * looks up five uniform locations and seeds each uniform with a neutral value. onBeauty only
 * stores clamped, scaled intensities in fields. Those values reach the shader on the next
 * onDrawFrameBegin, so a change shows up on the following draw. The texel step is sent separately
 * whenever onInputSizeChanged reports a new size.
 */
package com.tormeria.beautylibrary.filter.glfilter.beauty;

import android.content.Context;
import android.opengl.GLES30;

import com.tormeria.beautylibrary.filter.glfilter.base.GLImageFilter;
import com.tormeria.beautylibrary.filter.glfilter.beauty.bean.BeautyParam;
import com.tormeria.beautylibrary.filter.glfilter.beauty.bean.IBeautify;
import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;

public class GLImageNewBeautyFilter extends GLImageFilter implements IBeautify {

    private int mSkinWhitingHandle;

    private int mSkinBlemishRemovalHandle;

    private int mSkinSaturationHandle;

    private int mSingleStepOffsetHandle;

    private int mSkinTendernessHandle;

    public GLImageNewBeautyFilter(Context context) {
        // The vertex shader passes the position and texture coordinate straight through, so all of
        // the effect comes from the asset fragment shader.
        this(context,
                "attribute vec4 aPosition;                                  \nattribute vec4 aTextureCoord;                              \nvarying vec2 textureCoordinate;                            \nvoid main() {                                              \n    gl_Position = aPosition;                               \n    textureCoordinate = aTextureCoord.xy;                  \n}                                                          \n",
                OpenGLUtils.getShaderFromAssets(context, "shader/beauty/fragment_new_beauty.glsl"));
    }

    public GLImageNewBeautyFilter(Context context, String vertexShader, String fragmentShader){
        super(context, vertexShader, fragmentShader);
    }

    @Override
    public void initProgramHandle() {
        super.initProgramHandle();
        mSingleStepOffsetHandle = GLES30.glGetUniformLocation(mProgramHandle, "singleStepOffset");
        mSkinBlemishRemovalHandle = GLES30.glGetUniformLocation(mProgramHandle, "skinBlemishRemoval");
        mSkinSaturationHandle = GLES30.glGetUniformLocation(mProgramHandle, "skinSaturation");
        mSkinWhitingHandle = GLES30.glGetUniformLocation(mProgramHandle, "skinWhiting");
        mSkinTendernessHandle = GLES30.glGetUniformLocation(mProgramHandle,"skinTenderness");

        // Seeds every uniform with a neutral value right after lookup, so a frame drawn before
        // onBeauty or a size change uses zero strength and a zero step.
        initUniformData();
    }

    @Override
    public void onDrawFrameBegin() {
        super.onDrawFrameBegin();

        // Values are re-sent every frame because onBeauty writes only the fields. The blemish
        // vector is the same constant used at init.
        setSkinWhiting(whitingIntensity);
        setSkinBlemishRemoval(new float[]{0.569856f, 0.905464f, 1.0f});
        setSkinTenderness(tendernessIntensity);
        // The second saturation component is always sent as 0.
        setSkinSaturation(new float[]{saturationIntensity, 0f});
    }

    private void initUniformData() {
        setSkinWhiting(0f);
        setSkinBlemishRemoval(new float[]{0.569856f, 0.905464f, 1.0f});
        setSingleStepOffset(0, 0);
        setSkinTenderness(0f);
        setSkinSaturation(new float[]{0, 0});
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
        // Keeps the one-texel step in sync with the input texture size.
        setSingleStepOffset(width, height);
    }

    /**
     * These hold values already scaled by onBeauty and stay 0 until the first call.
     */
    private float whitingIntensity;
    private float tendernessIntensity;
    private float saturationIntensity;


    public void setSkinWhiting(float v) {
        setFloat(mSkinWhitingHandle, v);
    }

    public void setSkinBlemishRemoval(float[] v) {
        setFloatVec3(mSkinBlemishRemovalHandle, v);
    }

    /**
     * @param width,height range: texture width and height
     */
    public void setSingleStepOffset(int width, int height) {
        // This branch handles the call from initUniformData, which runs before any size is known.
        // It sends (0, 0) there instead of dividing by zero.
        if(width == 0 && height ==0){
            setFloatVec2(mSingleStepOffsetHandle, new float[]{0f, 0f});
        }else {
            // Sends one texel in texture coordinates, e.g. 720x1280 becomes (1/720, 1/1280).
            setFloatVec2(mSingleStepOffsetHandle, new float[]{1.0f / width, 1.0f / height});
        }
    }

    public void setSkinTenderness(float v){
        setFloat(mSkinTendernessHandle, v);
    }

    public void setSkinSaturation(float[] v) {
        setFloatVec2(mSkinSaturationHandle, v);
    }

    @Override
    public void onBeauty(BeautyParam beautyParam) {
        // A null parameter keeps the previously stored intensities.
        if(beautyParam != null) {
            // An input of 1.0 gives 0.32, and 0.5 gives 0.16.
            this.whitingIntensity = clamp(beautyParam.whitingIntensity, 0f, 1f) * 0.64f / 2f;
            // An input of 1.0 gives 0.36, and 0.5 gives 0.18.
            this.tendernessIntensity = clamp(beautyParam.tendernessIntensity,0f,1f) * 0.36f;
            // maps 0..1 to -0.25..0.25
            this.saturationIntensity = (clamp(beautyParam.saturationIntensity,0f,1f ) * 100 - 50) * 0.005f;

        }
    }
}
