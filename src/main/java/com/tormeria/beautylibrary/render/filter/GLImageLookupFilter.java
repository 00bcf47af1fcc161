/*
 * Maps each pixel through a colour lookup table and blends the result with the original by
 * intensity. setLookup can be called from any thread because it only records the bitmap and a flag
 * under the object's lock. renderToTexture, on the GL thread, turns that request into a texture at
 * the start of the next frame, then binds it and draws.
 */
package com.tormeria.beautylibrary.render.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;

import java.nio.Buffer;

/**
 * 颜色查找表滤镜：512x512 的查找表（8x8 格，每格 64x64），按强度与原图混合
 */
public class GLImageLookupFilter extends MHGPUImageFilter {

    /**
     * blue picks two neighbouring 64x64 tiles, and red and green pick the spot inside them with a
     * half-pixel inset. Example: blue 0.5 gives 31.5, so tile 31 (column 7, row 3) and tile 32
     * (column 0, row 4) are mixed half and half.
     */
    public static final String kLookupFragmentShaderString = "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D lookupTexture;\n" +
            "uniform float intensity;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float blue = color.b * 63.0;\n" +
            "    vec2 quad1 = vec2(floor(blue) - floor(floor(blue) / 8.0) * 8.0, floor(floor(blue) / 8.0));\n" +
            "    vec2 quad2 = vec2(ceil(blue) - floor(ceil(blue) / 8.0) * 8.0, floor(ceil(blue) / 8.0));\n" +
            "    vec2 inQuad = 0.5 / 512.0 + (63.0 / 512.0) * color.rg;\n" +
            "    vec4 lut = mix(texture2D(lookupTexture, quad1 * 0.125 + inQuad), texture2D(lookupTexture, quad2 * 0.125 + inQuad), fract(blue));\n" +
            "    gl_FragColor = mix(color, vec4(lut.rgb, color.a), intensity);\n" +
            "}\n";

    private int lookupTextureUniform;
    private int intensityUniform;
    /**
     * -1 marks that there is no texture; deleteTexture skips it.
     */
    private int mLookupTexture = -1;
    /**
     * Written off the render thread, so it is accessed only under this object's lock, together
     * with mLookupChanged.
     */
    private Bitmap mLookupBitmap;
    private boolean mLookupChanged;
    /**
     * Scaled from 0 to 1 by setIntensity, so 60 gives 0.6.
     */
    private float intensity = 1.0f;

    public GLImageLookupFilter(MHGPUImageEGLContext context) {
        super(context, FilterShaderManager.getInstance().getkFacePointsShaderString(), kLookupFragmentShaderString);
        lookupTextureUniform = filterProgram.uniformIndex("lookupTexture");
        intensityUniform = filterProgram.uniformIndex("intensity");
    }

    /**
     * 设置查找表，null 取消；纹理在渲染线程的下一帧上传
     */
    public synchronized void setLookup(Bitmap bitmap) {
        mLookupBitmap = bitmap;
        mLookupChanged = true;
    }

    /**
     * 强度 0..100
     */
    public void setIntensity(int value) {
        intensity = value / 100f;
    }

    @Override
    protected void renderToTexture(Buffer vertex, Buffer textureBuffer) {
        synchronized (this) {
            if (mLookupChanged) {
                OpenGLUtils.deleteTexture(mLookupTexture);
                // The old texture is deleted before the upload, so several setLookup calls before
                // one frame upload only the last bitmap. The bitmap is read here, so it must not
                // be recycled before the next frame runs.
                mLookupTexture = mLookupBitmap == null ? -1 : OpenGLUtils.createTexture(mLookupBitmap);
                mLookupChanged = false;
            }
        }
        filterProgram.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture == -1 ? 0 : mLookupTexture);
        GLES20.glUniform1i(lookupTextureUniform, 3);
        // Without a lookup table the mix keeps the input as it is.
        GLES20.glUniform1f(intensityUniform, mLookupTexture == -1 ? 0f : intensity);
        super.renderToTexture(vertex, textureBuffer);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Set to -1 after the delete, so a second destroy skips it.
        OpenGLUtils.deleteTexture(mLookupTexture);
        mLookupTexture = -1;
    }
}
