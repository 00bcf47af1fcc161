/*
 * Builds a colour-grading filter from an unpacked folder. The constructor reads the fragment
 * shader named by DynamicColor and links it with the shared face-points vertex shader. It then
 * uploads each image in the textures map as a GL texture, paired with the sampler uniform of the
 * same key. On each frame, renderToTexture binds those textures to units 3 upward, and the base
 * class binds the input frame on unit 2 and draws. The constructor makes GL calls, so the EGL
 * context must be current while it runs; destroy frees the textures after the base program and
 * framebuffer.
 */
package com.tormeria.beautylibrary.render.filter.color;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.tormeria.beautylibrary.filter.glfilter.color.bean.DynamicColor;
import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * 调色滤镜：片元着色器和它的纹理都来自调色文件夹（见 DynamicColor）。着色器读 textureCoordinate、
 * inputImageTexture 和 config.json 中 textures 的各采样器。
 */
public class GLImageColorFilter_2 extends MHGPUImageFilter {
    private static final String TAG = "GLImageColorFilter_2";
    /**
     * Texture ids in the map's iteration order, or -1 where the image could not be read; entry i
     * pairs with mTextureUniforms[i].
     */
    private final int[] mTextures;
    private final int[] mTextureUniforms;

    public GLImageColorFilter_2(MHGPUImageEGLContext context, DynamicColor dynamicColor, String unzipPath) {
        super(context);
        String fragment;
        try {
            fragment = new String(Files.readAllBytes(new File(unzipPath, dynamicColor.fragmentShader).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Without its shader the filter passes the frame through.
            Log.e(TAG, "no fragment shader in " + unzipPath, e);
            fragment = kMHGPUImagePassthroughFragmentShaderString;
        }
        // The pass-through fallback also reaches this line, so the program and the texture loop
        // are built either way.
        initProgram(FilterShaderManager.getInstance().getkFacePointsShaderString(), fragment);
        mTextures = new int[dynamicColor.textures.size()];
        mTextureUniforms = new int[mTextures.length];
        int i = 0;
        for (Map.Entry<String, String> entry : dynamicColor.textures.entrySet()) {
            // A key that the shader does not declare or use gives location -1, and GL ignores
            // glUniform1i on -1.
            mTextureUniforms[i] = filterProgram.uniformIndex(entry.getKey());
            Bitmap bitmap = BitmapUtils.getBitmapFromFile(unzipPath + File.separator + entry.getValue());
            mTextures[i++] = bitmap == null ? -1 : OpenGLUtils.createTexture(bitmap);
            // Only the GL texture is used after upload, so the bitmap's pixels are released here.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void renderToTexture(Buffer vertex, Buffer textureBuffer) {
        // glUniform1i sets uniforms of the current program, so the program is made current before
        // the loop.
        filterProgram.use();
        // The folder's textures take units 3, 4, ...
        for (int i = 0; i < mTextures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            // A missing image binds the default texture 0 instead of passing the -1 marker to GL.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i] == -1 ? 0 : mTextures[i]);
            // The sampler takes the unit number, not the texture id; for example, three textures
            // take units 3, 4 and 5.
            GLES20.glUniform1i(mTextureUniforms[i], 3 + i);
        }
        // The base draw binds the input frame on unit 2, so it leaves the units set here
        // untouched.
        super.renderToTexture(vertex, textureBuffer);
    }

    @Override
    public void destroy() {
        super.destroy();
        for (int i = 0; i < mTextures.length; i++) {
            OpenGLUtils.deleteTexture(mTextures[i]);
            // -1 marks the slot as freed.
            mTextures[i] = -1;
        }
    }
}
