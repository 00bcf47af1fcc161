/*
 * Adds time-varying face warps on top of the face-lift base. setDistortArr picks one of four
 * effects. addFaceWarps places scale and moveToward calls at keypoints from p, with a strength
 * that swings with the frame count, and renderToTexture counts each drawn frame. Changing the
 * effect restarts the count, so every effect begins at the middle of its swing.
 */
package com.tormeria.beautylibrary.render.filter.distort;

import com.tormeria.beautylibrary.render.filter.GLImageFaceLiftFilter;
import com.tormeria.beautylibrary.render.filter.shake.GLImageJitterFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;

import java.nio.Buffer;

/**
 * 哈哈镜变形特效：1 大头，2 外星人，3 大嘴，4 梨脸。用人脸关键点定位，强度随时间（按 fps 数帧）起伏。
 */
public class GLImageDistortFilter extends GLImageFaceLiftFilter {
    public static final int EFFECT_COUNT = 4;

    private final int mFps;
    private int mEffect;
    private long mFrames;

    public GLImageDistortFilter(MHGPUImageEGLContext context, int fps) {
        super(context);
        // A non-positive fps would divide by zero in the pulse, so 30 is used instead.
        mFps = fps > 0 ? fps : 30;
    }

    /**
     * 选中特效：第一个为 1 的下标；0 号或超出特效数的下标为无
     */
    public void setDistortArr(int[] arr) {
        int effect = GLImageJitterFilter.selectEffect(arr, EFFECT_COUNT);
        if (effect != mEffect) {
            mEffect = effect;
            // With mFrames at 0 the sine is 0, so the new effect starts at pulse 0.75.
            mFrames = 0;
        }
    }

    @Override
    protected void addFaceWarps(float[] p, float aspect) {
        float ed = eyeDistance(p, aspect);
        // 0.5 .. 1 over a two-second cycle
        float pulse = 0.75f + 0.25f * (float) Math.sin(Math.PI * mFrames / mFps);
        if (mEffect == 1) {
            // The strength here therefore runs from 0.25 to 0.5 as the pulse moves.
            scale(p[18], p[19], 2.5f * ed, 0.5f * pulse);
        } else if (mEffect == 2) {
            scale(p[34], p[35], 1.5f * ed, 0.5f * pulse);
            // Effect 2 pairs a positive strength at one point with a negative one at another, and
            // both follow the same pulse.
            scale(p[28], p[29], 1.2f * ed, -0.5f * pulse);
        } else if (mEffect == 3) {
            scale((p[24] + p[26]) / 2, (p[25] + p[27]) / 2, 1.2f * ed, 0.6f * pulse);
        } else if (mEffect == 4) {
            scale(p[16], p[17], 1.2f * ed, -0.4f * pulse);
            moveToward(p, 15, 9, 1.2f * ed, -0.4f * pulse);
            moveToward(p, 16, 9, 1.2f * ed, -0.4f * pulse);
        }
    }

    @Override
    protected void renderToTexture(Buffer vertex, Buffer textureBuffer) {
        super.renderToTexture(vertex, textureBuffer);
        // The frame is counted after the draw, so the first frame of a new effect is warped at
        // frame 0.
        mFrames++;
    }
}
