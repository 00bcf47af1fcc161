/*
 * Holds the GLSL ES 1.00 sources shared by the beauty filters, returned as strings from a lazily
 * created singleton. The vertex shader is the one MHGPUImageFilter defines. Each fragment shader
 * reads inputImageTexture at textureCoordinate and writes one pixel that keeps the input alpha,
 * and the strength comes from its own uniforms, which the filter that compiles it must set. No
 * method touches GL or keeps state, so the strings can be fetched on any thread before a program
 * is built.
 */
package com.tormeria.beautylibrary.manager;

import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;

/**
 * desc:  美颜滤镜共用的着色器（GLSL ES 1.00）
 */
public class FilterShaderManager {

    /**
     * Created on the first getInstance call; the class has no other fields, so any instance
     * returns the same strings.
     */
    private static FilterShaderManager instance;

    private FilterShaderManager() {
    }

    public static FilterShaderManager getInstance() {
        if (instance == null) {
            instance = new FilterShaderManager();
        }
        return instance;
    }

    /**
     * Shared vertex shader: position and inputTextureCoordinate in, textureCoordinate out.
     */
    public String getkFacePointsShaderString() {
        return MHGPUImageFilter.kMHGPUImageVertexShaderString;
    }

    /**
     * Adds bright (-0.3..0.3) to every channel.
     */
    public String getBeautyBrightShaderString() {
        // Example: with bright 0.2, a channel at 0.9 becomes 1.1 and is clamped to 1.0, and one at
        // 0.3 becomes 0.5; negative values darken the same way down to 0.
        return "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform float bright;\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    gl_FragColor = vec4(clamp(color.rgb + bright, 0.0, 1.0), color.a);\n"
                + "}\n";
    }

    /**
     * Edge-preserving blur over 5x5 taps two pixels apart (width and height in pixels): neighbours
     * close in colour weigh most; smooth (0..1) mixes the blur over the original.
     */
    public String getBeautySmoothShaderString() {
        // texel is two pixels wide, so on a 720x1280 frame it is (2/720, 2/1280) and the 25 taps
        // span a 9x9-pixel square. A tap's weight falls linearly with its RGB distance to the
        // centre and reaches 0 at a distance of 0.25, so colours across an edge drop out. The
        // centre tap has distance 0 and weight 1, which keeps total above zero. width and height
        // must be set to nonzero values, because texel divides by them.
        return "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform int width;\n"
                + "uniform int height;\n"
                + "uniform float smooth;\n"
                + "void main() {\n"
                + "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec2 texel = vec2(2.0 / float(width), 2.0 / float(height));\n"
                + "    vec3 sum = vec3(0.0);\n"
                + "    float total = 0.0;\n"
                + "    for (int x = -2; x <= 2; x++) {\n"
                + "        for (int y = -2; y <= 2; y++) {\n"
                + "            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texel).rgb;\n"
                + "            float w = 1.0 - min(distance(c, centre.rgb) * 4.0, 1.0);\n"
                + "            sum += c * w;\n"
                + "            total += w;\n"
                + "        }\n"
                + "    }\n"
                + "    gl_FragColor = vec4(mix(centre.rgb, sum / total, smooth), centre.a);\n"
                + "}\n";
    }

    /**
     * Screen-blends the colour with the grey texture by white * 2 (white 0..0.5), then maps it
     * through the 512x512 lookup table (8x8 tiles of 64x64, blue picks the tile).
     */
    public String getBeautyWhiteShaderString() {
        // tile turns a blue slice index from 0 to 63 into that 64x64 tile's corner in the 8x8
        // atlas, for example index 10 gives row 1, column 2, corner (0.25, 0.125). It insets by
        // half a pixel so that rg from 0 to 1 lands on pixel centres. Mixing the slices on either
        // side of c.b * 63 by fract avoids banding between tiles. With white 0 the screen blend
        // drops out and only the table applies; from 0.5 up the full screen blend is used.
        return "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D grayTexture;\n"
                + "uniform sampler2D lookupTexture;\n"
                + "uniform float white;\n"
                + "vec2 tile(float index, vec2 rg) {\n"
                + "    float row = floor(index / 8.0);\n"
                + "    return vec2(index - row * 8.0, row) * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * rg;\n"
                + "}\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec3 gray = texture2D(grayTexture, textureCoordinate).rgb;\n"
                + "    vec3 screen = 1.0 - (1.0 - color.rgb) * (1.0 - gray);\n"
                + "    vec3 c = mix(color.rgb, screen, clamp(white * 2.0, 0.0, 1.0));\n"
                + "    float blue = c.b * 63.0;\n"
                + "    vec4 low = texture2D(lookupTexture, tile(floor(blue), c.rg));\n"
                + "    vec4 high = texture2D(lookupTexture, tile(ceil(blue), c.rg));\n"
                + "    gl_FragColor = vec4(mix(low.rgb, high.rgb, fract(blue)), color.a);\n"
                + "}\n";
    }

    /**
     * Tints towards a soft rose tone that follows the luminance, by tender (0..0.35).
     */
    public String getBeautyTenderShaderString() {
        // rose is scaled from half strength at black to full strength at white. For example, luma
        // 0.4 gives rose (0.7, 0.574, 0.588), and tender 0.35 moves each channel 35% of the way
        // there.
        return "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform float tender;\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "    vec3 rose = vec3(1.0, 0.82, 0.84) * (0.5 + 0.5 * luma);\n"
                + "    gl_FragColor = vec4(mix(color.rgb, rose, tender), color.a);\n"
                + "}\n";
    }
}
