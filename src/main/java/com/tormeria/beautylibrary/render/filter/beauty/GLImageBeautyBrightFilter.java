/*
 * Runs one GPU pass that draws the input frame through the brightness shader into an output
 * framebuffer the same size as the input, passing one brightness offset as a uniform. The
 * constructor compiles and links the program, looks up its attribute and uniform locations, and
 * creates one texture object. setBright stores the value that each renderToTexture call uploads,
 * and destroy frees the texture after the base-class cleanup.
 */
package com.tormeria.beautylibrary.render.filter.beauty;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGLProgram;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

import java.nio.Buffer;

import static android.opengl.GLES20.*;

public class GLImageBeautyBrightFilter extends MHGPUImageFilter {
    private static final String TAG = "GLImageBeautyBrightFilter";
    private int brightUniform;
    /**
     * Generated and configured in the constructor with edge clamping and linear filtering; destroy
     * deletes it once and zeroes the ID so a repeat call skips the delete.
     */
    private int[] brightTexture = new int[1];
    private float bright;

    public GLImageBeautyBrightFilter(final MHGPUImageEGLContext context) {
        super(context);
        filterProgram = new MHGLProgram(FilterShaderManager.getInstance().getkFacePointsShaderString(), FilterShaderManager.getInstance().getBeautyBrightShaderString());
        filterProgram.link();
        filterPositionAttribute = filterProgram.attributeIndex("position");
        filterTextureCoordinateAttribute = filterProgram.attributeIndex("inputTextureCoordinate");
        filterInputTextureUniform = filterProgram.uniformIndex("inputImageTexture");
        brightUniform = filterProgram.uniformIndex("bright");
        filterProgram.use();
        glGenTextures(1, brightTexture, 0);
        glBindTexture(GL_TEXTURE_2D, brightTexture[0]);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    }

    //亮度 参数的调节 这里有一个公式  自己的处理目标 = (原值 - 50) *0.006
    public void setBright(float bright) {
        // An input of 50 gives 0, 100 gives 0.3 and 0 gives -0.3; values are not clamped.
        this.bright = (bright - 50) * 0.006F;
    }

    @Override
    protected void renderToTexture(final Buffer vertex, final Buffer textureBuffer) {
        // use(操作)
        filterProgram.use();
        // 判断获取的视频一帧的宽度跟framebuffer宽度 或 获取的视频一帧的高度跟framebuffer
        if (outputFramebuffer != null && (inputWidth != outputFramebuffer.width || inputHeight != outputFramebuffer.height)) {
            // The output must match the input size, so a framebuffer left from a differently sized
            // frame is destroyed and rebuilt below.
            outputFramebuffer.destroy();
            // 设置null 为了在下面重新创建
            outputFramebuffer = null;
        }
        // 如果outputFramebuffer为空
        if (outputFramebuffer == null) {
            // Create Framebuffer设置宽度和高度给FrameBuffer
            outputFramebuffer = new MHGPUImageFramebuffer(inputWidth, inputHeight);
        }
        // 在map(映射)图像之前,调用这个方法
        outputFramebuffer.activateFramebuffer();

        // 清楚背景颜色值
        glClearColor(0, 0, 0, 0);
        // 清除颜色缓冲区,避免下次渲染被干扰
        glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The input frame goes on texture unit 2, and the sampler uniform is set to the same
        // number 2.
        glActiveTexture(GLES20.GL_TEXTURE2);
        glBindTexture(GLES20.GL_TEXTURE_2D, firstInputFramebuffer.texture[0]);
        glUniform1i(filterInputTextureUniform, 2);
        // Sends the offset computed by setBright; a new value takes effect on the next render.
        glUniform1f(brightUniform, bright);
        // 坐标位置数据可用
        glEnableVertexAttribArray(filterPositionAttribute);
        // 纹理坐标数据使能
        glEnableVertexAttribArray(filterTextureCoordinateAttribute);
        // Two floats per vertex with stride 0, so each buffer must hold four tightly packed 2D
        // points for the four-vertex strip drawn below.
        glVertexAttribPointer(filterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertex);
        glVertexAttribPointer(filterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        //绘制一个三角形带 GL_TRIANGLE_STRIP - 整个形状由首个三角形和附加三角形组成, 每附加一个顶点, 就与最后两个顶点形成的新的三角形.
        glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        //禁止位置数据使能
        glDisableVertexAttribArray(filterPositionAttribute);
        //禁止纹理坐标数据使能
        glDisableVertexAttribArray(filterTextureCoordinateAttribute);
        //解除绑定(使用程序为0即不使用程序)
        glUseProgram(0);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (brightTexture[0] != 0) {
            glDeleteTextures(1, brightTexture, 0);
            brightTexture[0] = 0;
        }
    }
}
