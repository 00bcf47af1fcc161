/*
 * Runs one GPU pass that draws the input frame through the skin-smoothing shader into an output
 * framebuffer matching the input size. Along with the smoothing strength, the shader receives the
 * frame's width and height in pixels. The constructor links the program, caches its attribute and
 * uniform locations, and creates one texture object. setSkinSmooth stores a clamped strength, each
 * renderToTexture call uploads it with the current size, and destroy frees the texture after the
 * base-class cleanup.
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

public class GLImageBeautySmoothFilter extends MHGPUImageFilter {
    private static final String TAG = "GLImageBeautySmoothFilter";
    private int widthUniform;
    private int heightUniform;
    private int smoothUniform;
    /**
     * Generated and configured in the constructor; destroy deletes it once and zeroes the ID so a
     * second destroy skips it.
     */
    private int[] smoothTexture = new int[1];
    private float smooth;

    public GLImageBeautySmoothFilter(final MHGPUImageEGLContext context) {
        super(context);
        // 调用MHGLProgram(顶点着色器、片段着色器)
        filterProgram = new MHGLProgram(FilterShaderManager.getInstance().getkFacePointsShaderString(), FilterShaderManager.getInstance().getBeautySmoothShaderString());
        // link(完成底层程序的编译)
        filterProgram.link();
        // 获取顶点着色器中，顶点属性变量的位置
        filterPositionAttribute = filterProgram.attributeIndex("position");
        // 获取纹理坐标顶点属性变量的位置
        filterTextureCoordinateAttribute = filterProgram.attributeIndex("inputTextureCoordinate");
        // 获取纹理来源属性变量的位置
        filterInputTextureUniform = filterProgram.uniformIndex("inputImageTexture");
        // Width and height uniforms give the shader the frame size in pixels; they are refreshed
        // on every render from the current input size.
        widthUniform = filterProgram.uniformIndex("width");
        heightUniform = filterProgram.uniformIndex("height");
        smoothUniform = filterProgram.uniformIndex("smooth");
        // 在底层app程序中使用当前程序对象
        filterProgram.use();
        // 生成多个纹理对象  “纹理对象” 是一个容器，它包含了这样一些状态
        glGenTextures(1, smoothTexture, 0);
        // 绑定一个具名的纹理到一个纹理目标
        glBindTexture(GL_TEXTURE_2D, smoothTexture[0]);
        // 设置 GL_TEXTURE_WRAP_S用来设置s轴上的环绕效果
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        //设置 GL_TEXTURE_WRAP_T用来设置t轴上的环绕效果
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // 纹理过滤函数 GL_LINEAR线性过滤,使用距离当前渲染像素中心最近的4个纹素加权平均值
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    }

    /**
     * Clamps to 0..1, so 1.4 is stored as 1 and -0.2 as 0; unlike the other beauty filters, the
     * value is stored without rescaling.
     */
    public void setSkinSmooth(float smooth) {
        if (smooth > 1) {
            smooth = 1;
        } else if (smooth < 0) {
            smooth = 0;
        }
        this.smooth = smooth;
    }

    @Override
    protected void renderToTexture(final Buffer vertex, final Buffer textureBuffer) {
        // use(操作)
        filterProgram.use();
        // 判断获取的视频一帧的宽度跟framebuffer宽度 或 获取的视频一帧的高度跟framebuffer
        if (outputFramebuffer != null && (inputWidth != outputFramebuffer.width || inputHeight != outputFramebuffer.height)) {
            // A size change invalidates the old output, so it is destroyed here and recreated at
            // the new input size below.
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
        // 激活 TEXTURE2纹理
        glActiveTexture(GLES20.GL_TEXTURE2);
        //  TEXTURE_2D(目标为2D)绑定上  第一次渲染完成后得到的纹理id
        // 这里取到纹理的纹理id
        glBindTexture(GLES20.GL_TEXTURE_2D, firstInputFramebuffer.texture[0]);
        // uniform值与纹理单元的赋值关系
        glUniform1i(filterInputTextureUniform, 2);
        // Sent as integers each frame, so a resolution change reaches the shader in the same pass
        // that rebuilds the framebuffer.
        glUniform1i(widthUniform, inputWidth);
        glUniform1i(heightUniform, inputHeight);
        // Uploads the clamped strength from setSkinSmooth; the default before any call is 0.
        glUniform1f(smoothUniform, smooth);
        // 坐标位置数据可用
        glEnableVertexAttribArray(filterPositionAttribute);
        // 纹理坐标数据使能
        glEnableVertexAttribArray(filterTextureCoordinateAttribute);
        // Two tightly packed floats per vertex; the strip below reads exactly four vertices from
        // each buffer.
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
        // Base-class cleanup runs first, then the texture this class generated is deleted.
        super.destroy();
        // 纹理有效时才释放
        if (smoothTexture[0] != 0) {
            // 释放纹理
            glDeleteTextures(1, smoothTexture, 0);
            smoothTexture[0] = 0;
        }
    }
}
