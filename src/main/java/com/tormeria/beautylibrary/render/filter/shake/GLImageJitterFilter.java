/*
 * Applies one of four full-frame, time-based effects in a single fragment shader. setmJitterArr
 * selects the effect. Before the base class draws, each renderToTexture call uploads the effect
 * number and a time in seconds taken from a frame counter. Time is frames divided by fps, and the
 * shader uses only its fractional part, so each effect repeats once per second of frames. The
 * distort filter also uses selectEffect, so both filters read their selection arrays the same way.
 */
package com.tormeria.beautylibrary.render.filter.shake;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;

import java.nio.Buffer;

/**
 * 抖动特效：1 灵魂出窍，2 抖动，3 闪白，4 毛刺。按 fps 数帧得到时间，每秒一个周期。
 */
public class GLImageJitterFilter extends MHGPUImageFilter {
    public static final int EFFECT_COUNT = 4;

    /**
     * Effect 0, or any value outside 1..4, leaves the input colour unchanged. Effect 1 blends in a
     * copy zoomed toward the centre, with a weight that falls from 0.4 to 0 across the cycle.
     * Effect 2 zooms by a factor up to 1.1 and shifts red and blue apart by up to 0.02. Effect 3
     * whitens by 0.6·sin(πp), strongest at p = 0.5. Effect 4 shifts red and blue in bands 1/40 of
     * the height tall, chosen anew ten times per second; only bands with n above 0.8 move, by (n −
     * 0.9)·0.2, for example 0.01 at n = 0.95.
     */
    public static final String kJitterFragmentShaderString = "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform int effect;\n" +
            "uniform float time;\n" +
            "void main() {\n" +
            "    vec2 uv = textureCoordinate;\n" +
            "    vec4 color = texture2D(inputImageTexture, uv);\n" +
            "    float p = fract(time);\n" +
            "    if (effect == 1) {\n" +
            "        vec4 ghost = texture2D(inputImageTexture, 0.5 + (uv - 0.5) / (1.0 + 0.4 * p));\n" +
            "        color = mix(color, ghost, 0.4 * (1.0 - p));\n" +
            "    } else if (effect == 2) {\n" +
            "        vec2 c = 0.5 + (uv - 0.5) / (1.0 + 0.1 * p);\n" +
            "        vec2 o = vec2(0.02 * p);\n" +
            "        color = vec4(texture2D(inputImageTexture, c + o).r, texture2D(inputImageTexture, c).g, texture2D(inputImageTexture, c - o).b, color.a);\n" +
            "    } else if (effect == 3) {\n" +
            "        color.rgb = mix(color.rgb, vec3(1.0), 0.6 * sin(p * 3.14159));\n" +
            "    } else if (effect == 4) {\n" +
            "        float n = fract(sin(floor(uv.y * 40.0) * 12.9898 + floor(time * 10.0) * 78.233) * 43758.5453);\n" +
            "        vec2 o = vec2(n > 0.8 ? (n - 0.9) * 0.2 : 0.0, 0.0);\n" +
            "        color = vec4(texture2D(inputImageTexture, uv + o).r, color.g, texture2D(inputImageTexture, uv - o).b, color.a);\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    private final int mFps;
    private int mEffect;
    private long mFrames;
    private int effectUniform;
    private int timeUniform;

    public GLImageJitterFilter(MHGPUImageEGLContext context, int fps) {
        super(context, FilterShaderManager.getInstance().getkFacePointsShaderString(), kJitterFragmentShaderString);
        // A non-positive fps falls back to 30 so that the time division stays defined.
        mFps = fps > 0 ? fps : 30;
        effectUniform = filterProgram.uniformIndex("effect");
        timeUniform = filterProgram.uniformIndex("time");
    }

    /**
     * 选中特效：第一个为 1 的下标；0 号或超出特效数的下标为无
     */
    public void setmJitterArr(int[] arr) {
        int effect = selectEffect(arr, EFFECT_COUNT);
        if (effect != mEffect) {
            mEffect = effect;
            // Restarting the count makes the new effect start at time 0.
            mFrames = 0;
        }
    }

    /**
     * The first index set to 1, or 0 (none) when that index is past effectCount or none is set; index 0 is skipped.
     */
    public static int selectEffect(int[] arr, int effectCount) {
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] == 1) {
                // Only the first 1 counts. For example, {1, 0, 1} skips index 0 and returns 2,
                // while {0, 0, 0, 0, 0, 1} with effectCount 4 returns 0. Arrays shorter than 2
                // give 0, and a null array throws NullPointerException at arr.length.
                return i <= effectCount ? i : 0;
            }
        }
        return 0;
    }

    @Override
    protected void renderToTexture(Buffer vertex, Buffer textureBuffer) {
        // Uniforms apply to the current program, so the program is made current before they are
        // set.
        filterProgram.use();
        GLES20.glUniform1i(effectUniform, mEffect);
        // At fps 30, frame 45 gives time 1.5, so the shader's phase fract(time) is 0.5.
        GLES20.glUniform1f(timeUniform, (float) mFrames / mFps);
        super.renderToTexture(vertex, textureBuffer);
        // The frame is counted after the draw, so the frame drawn right after an effect change
        // uses time 0.
        mFrames++;
    }
}
