/*
 * Mirrors an image left to right in one GPU draw. The fragment shader reads each pixel at 1.0
 * minus x, so a fragment at x 0.25 takes its color from 0.75 while y is unchanged. The result goes
 * to an output framebuffer sized to the input and rebuilt when the input size changes. The
 * constructor also creates a separate texture with clamp and linear settings, which
 * renderToTexture binds on unit 3 and destroy deletes.
 */
package com.tormeria.beautylibrary.render.filter.ksyFilter;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGLProgram;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

import java.nio.Buffer;

public class GLImageHorizontalFlipFilter extends MHGPUImageFilter{

    public static final String kMHGPUImageHorizontalFlipFragmentShaderString = "precision mediump float;                                   \nvarying vec2 textureCoordinate;                            \nuniform sampler2D inputImageTexture;                                \nvoid main() {                                              \n    gl_FragColor = texture2D(inputImageTexture, vec2(  (1.0 - textureCoordinate.x) , textureCoordinate.y ) ); \n}                                                          \n";

    /**
     * A one-element array because glGenTextures writes the generated name into an array; 0 means
     * no texture is held.
     */
    private int horizontalFlipTexture[] = new int[1];

    public GLImageHorizontalFlipFilter(MHGPUImageEGLContext glContext) {
        super(glContext);
        // The vertex shader comes from FilterShaderManager, so the attribute and uniform names
        // looked up below must match it and the fragment shader above.
        filterProgram = new MHGLProgram(FilterShaderManager.getInstance().getkFacePointsShaderString(),kMHGPUImageHorizontalFlipFragmentShaderString);
        filterProgram.link();

        // 获取属性句柄
        filterPositionAttribute = filterProgram.attributeIndex("position");
        filterTextureCoordinateAttribute = filterProgram.attributeIndex("inputTextureCoordinate");
        filterInputTextureUniform = filterProgram.uniformIndex("inputImageTexture");
        filterProgram.use();
        //第一次分配第2组的纹理
        GLES20.glGenTextures(1,horizontalFlipTexture,0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,horizontalFlipTexture[0]);
        // Clamping stops sampling at the edges from wrapping to the opposite side, and linear
        // filtering blends neighbouring texels when scaled.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    @Override
    protected void renderToTexture(Buffer vertices, Buffer textureCoords) {
        filterProgram.use();

        // A framebuffer of a different size is freed first, so the output always matches the input
        // dimensions.
        if(outputFramebuffer != null &&
                (inputWidth != outputFramebuffer.width ||
                 inputHeight != outputFramebuffer.height))
        {
            outputFramebuffer.destroy();
            outputFramebuffer= null;
        }

        if(outputFramebuffer== null){
            outputFramebuffer = new MHGPUImageFramebuffer(inputWidth, inputHeight);
        }
        outputFramebuffer.activateFramebuffer();

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // 激活当前纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        //绑定当前纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,firstInputFramebuffer.texture[0]);
        //通过当前采样器索引赋值
        GLES20.glUniform1i(filterInputTextureUniform,2);

        // 激活当前纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        //绑定当前纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,horizontalFlipTexture[0]);

        //连接position数据
        GLES20.glEnableVertexAttribArray(filterPositionAttribute);
        //连接texturecoord数据
        GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute);
        // Each vertex has two tightly packed floats, and four vertices drawn as a triangle strip
        // cover the quad.
        GLES20.glVertexAttribPointer(filterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(filterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Checking for 0 and resetting afterwards keeps a second destroy from deleting the name
        // again.
        if (horizontalFlipTexture[0] != 0) {
            GLES20.glDeleteTextures(1, horizontalFlipTexture, 0);
            horizontalFlipTexture[0] = 0;
        }
    }
}
