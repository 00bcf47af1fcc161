/*
 * Runs one GPU pass that draws the input frame through the skin-tenderness shader into an output
 * framebuffer sized to the input, with one strength uniform. The constructor links the program,
 * caches the attribute and uniform locations, and creates one texture object. setSkinTenderness
 * rescales the caller's value, which each renderToTexture call then uploads. destroy deletes the
 * texture after the base-class cleanup.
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

public class GLImageBeautyTenderFilter extends MHGPUImageFilter {
    private static final String TAG = "GLImageBeautyTenderFilter";
    private int tenderUniform;
    /**
     * Created and configured in the constructor; destroy deletes it and zeroes the ID so a repeat
     * destroy does nothing to it.
     */
    private int[] tenderTexture = new int[1];
    private float tender;

    public GLImageBeautyTenderFilter(final MHGPUImageEGLContext context) {
        super(context);
        // 调用MHGLProgram(顶点着色器、片段着色器)
        filterProgram = new MHGLProgram(FilterShaderManager.getInstance().getkFacePointsShaderString(), FilterShaderManager.getInstance().getBeautyTenderShaderString());
        // link(完成底层程序的编译)
        filterProgram.link();
        // 获取顶点着色器中，顶点属性变量的位置
        filterPositionAttribute = filterProgram.attributeIndex("position");
        // 获取纹理坐标顶点属性变量的位置
        filterTextureCoordinateAttribute = filterProgram.attributeIndex("inputTextureCoordinate");
        // 获取纹理来源属性变量的位置
        filterInputTextureUniform = filterProgram.uniformIndex("inputImageTexture");
        // Looked up by name, so the fragment shader must declare a uniform called tender.
        tenderUniform = filterProgram.uniformIndex("tender");
        // 在底层app程序中使用当前程序对象
        filterProgram.use();
        // 生成多个纹理对象  “纹理对象” 是一个容器，它包含了这样一些状态
        glGenTextures(1, tenderTexture, 0);
        // 绑定一个具名的纹理到一个纹理目标
        glBindTexture(GL_TEXTURE_2D, tenderTexture[0]);
        // 设置 GL_TEXTURE_WRAP_S用来设置s轴上的环绕效果
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        //设置 GL_TEXTURE_WRAP_T用来设置t轴上的环绕效果
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // 纹理过滤函数 GL_LINEAR线性过滤,使用距离当前渲染像素中心最近的4个纹素加权平均值
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    }

    //嫩肤 参数调节
    public void setSkinTenderness(float tenderness) {
        // Scales by 0.35 overall, so 1 gives 0.35 and 0.5 gives 0.175; there is no clamping, so
        // values outside 0..1 pass through scaled.
        this.tender = 100 * tenderness * 0.0035F;
    }

    @Override
    protected void renderToTexture(final Buffer vertex, final Buffer textureBuffer) {
        // use(操作)
        filterProgram.use();
        // 判断获取的视频一帧的宽度跟framebuffer宽度 或 获取的视频一帧的高度跟framebuffer
        if (outputFramebuffer != null && (inputWidth != outputFramebuffer.width || inputHeight != outputFramebuffer.height)) {
            // A framebuffer built for another resolution is dropped so the one created below
            // matches inputWidth by inputHeight.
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

        // The input frame is bound on unit 2, matching the value given to the sampler uniform.
        glActiveTexture(GLES20.GL_TEXTURE2);
        glBindTexture(GLES20.GL_TEXTURE_2D, firstInputFramebuffer.texture[0]);
        glUniform1i(filterInputTextureUniform, 2);
        // Uploads the rescaled strength; it is 0 until setSkinTenderness is called.
        glUniform1f(tenderUniform, tender);
        // 坐标位置数据可用
        glEnableVertexAttribArray(filterPositionAttribute);
        // 纹理坐标数据使能
        glEnableVertexAttribArray(filterTextureCoordinateAttribute);
        // Each buffer supplies two floats per vertex with no padding, four vertices in total.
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
        // The zero check plus reset keeps the texture from being deleted twice.
        if (tenderTexture[0] != 0) {
            glDeleteTextures(1, tenderTexture, 0);
            tenderTexture[0] = 0;
        }
    }
}
