package com.tormeria.beautylibrary.render.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGLProgram;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

import java.nio.Buffer;

/**
 * 颜色查找表滤镜：512x512 的查找表（8x8 格，每格 64x64），按强度与原图混合
 */
public class GLImageLookupFilter extends MHGPUImageFilter {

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
    private int mLookupTexture = -1;
    private Bitmap mLookupBitmap;
    private boolean mLookupChanged;
    private float intensity = 1.0f;

    public GLImageLookupFilter(MHGPUImageEGLContext context) {
        super(context);
        filterProgram = new MHGLProgram(FilterShaderManager.getInstance().getkFacePointsShaderString(), kLookupFragmentShaderString);
        filterProgram.link();
        filterPositionAttribute = filterProgram.attributeIndex("position");
        filterTextureCoordinateAttribute = filterProgram.attributeIndex("inputTextureCoordinate");
        filterInputTextureUniform = filterProgram.uniformIndex("inputImageTexture");
        lookupTextureUniform = filterProgram.uniformIndex("lookupTexture");
        intensityUniform = filterProgram.uniformIndex("intensity");
        filterProgram.use();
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
                mLookupTexture = mLookupBitmap == null ? -1 : OpenGLUtils.createTexture(mLookupBitmap);
                mLookupChanged = false;
            }
        }
        filterProgram.use();
        if (outputFramebuffer != null && (inputWidth != outputFramebuffer.width || inputHeight != outputFramebuffer.height)) {
            outputFramebuffer.destroy();
            outputFramebuffer = null;
        }
        if (outputFramebuffer == null) {
            outputFramebuffer = new MHGPUImageFramebuffer(inputWidth, inputHeight);
        }
        outputFramebuffer.activateFramebuffer();
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstInputFramebuffer.texture[0]);
        GLES20.glUniform1i(filterInputTextureUniform, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture == -1 ? 0 : mLookupTexture);
        GLES20.glUniform1i(lookupTextureUniform, 3);
        // Without a lookup table the mix keeps the input as it is.
        GLES20.glUniform1f(intensityUniform, mLookupTexture == -1 ? 0f : intensity);
        GLES20.glEnableVertexAttribArray(filterPositionAttribute);
        GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute);
        GLES20.glVertexAttribPointer(filterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glVertexAttribPointer(filterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(filterPositionAttribute);
        GLES20.glDisableVertexAttribArray(filterTextureCoordinateAttribute);
        GLES20.glUseProgram(0);
    }

    @Override
    public void destroy() {
        super.destroy();
        OpenGLUtils.deleteTexture(mLookupTexture);
        mLookupTexture = -1;
    }
}
