/*
 * Runs one GPU pass that whitens the input frame with a shader sampling two extra images: a gray
 * texture and a lookup texture, both loaded once from the app's assets. The constructor links the
 * program, caches the attribute and uniform locations, and loads those images. It also creates one
 * more texture object. Each renderToTexture call binds the input frame plus both images, sends the
 * whitening strength from setSkinWhiting, and draws into an output framebuffer sized to the input.
 * destroy frees all three textures after the base-class cleanup.
 */
package com.tormeria.beautylibrary.render.filter.beauty;

import android.content.Context;
import android.opengl.GLES20;

import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGLProgram;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFramebuffer;

import java.nio.Buffer;

import static android.opengl.GLES20.*;

/**
 * 实现美颜的 美白的效果
 */
public class GLImageBeautyWhiteFilter extends MHGPUImageFilter {
    private static final String TAG = "GLImageBeautyWhiteFilter";
    private int grayTextureUniform;
    private int lookupTextureUniform;
    /**
     * Generated and configured in the constructor; destroy deletes it once and zeroes the ID.
     */
    private int[] whiteTexture = new int[1];
    private int mGrayTexture;
    private int mLookupTexture;
    private float white;
    private int whiteUniform;
    /**
     * Android context used by createTexture to open the asset images.
     */
    private Context mContext;

    public GLImageBeautyWhiteFilter(final MHGPUImageEGLContext context, Context pContext) {
        super(context);
        this.mContext = pContext;
        // 调用MHGLProgram(顶点着色器、片段着色器)
        filterProgram = new MHGLProgram(FilterShaderManager.getInstance().getkFacePointsShaderString(), FilterShaderManager.getInstance().getBeautyWhiteShaderString());
        // link(完成底层程序的编译)
        filterProgram.link();
        // 获取顶点着色器中，顶点属性变量的位置
        filterPositionAttribute = filterProgram.attributeIndex("position");
        // 获取纹理坐标顶点属性变量的位置
        filterTextureCoordinateAttribute = filterProgram.attributeIndex("inputTextureCoordinate");
        // 获取纹理来源属性变量的位置
        filterInputTextureUniform = filterProgram.uniformIndex("inputImageTexture");
        grayTextureUniform = filterProgram.uniformIndex("grayTexture");
        lookupTextureUniform = filterProgram.uniformIndex("lookupTexture");
        whiteUniform = filterProgram.uniformIndex("white");
        // The two asset images are loaded once here and reused on every render, until destroy
        // deletes them.
        createTexture();
        // 在底层app程序中使用当前程序对象
        filterProgram.use();
        // 生成多个纹理对象  “纹理对象” 是一个容器，它包含了这样一些状态
        glGenTextures(1, whiteTexture, 0);
        // 绑定一个具名的纹理到一个纹理目标
        glBindTexture(GL_TEXTURE_2D, whiteTexture[0]);
        // 设置 GL_TEXTURE_WRAP_S用来设置s轴上的环绕效果
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        //设置 GL_TEXTURE_WRAP_T用来设置t轴上的环绕效果
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // 纹理过滤函数 GL_LINEAR线性过滤,使用距离当前渲染像素中心最近的4个纹素加权平均值
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    }

    private void createTexture() {
        // The paths are relative to the app's assets folder, and the returned IDs are kept for
        // binding on each frame.
        mGrayTexture = OpenGLUtils.createTextureFromAssets(mContext, "texture/gray.png");
        mLookupTexture = OpenGLUtils.createTextureFromAssets(mContext, "texture/lookup.png");
    }

    @Override
    protected void renderToTexture(final Buffer vertex, final Buffer textureBuffer) {
        // use(操作)
        filterProgram.use();
        // 判断获取的视频一帧的宽度跟framebuffer宽度 或 获取的视频一帧的高度跟framebuffer
        if (outputFramebuffer != null && (inputWidth != outputFramebuffer.width || inputHeight != outputFramebuffer.height)) {
            // The output must track the input size, so a mismatched framebuffer is destroyed and
            // rebuilt below.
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
        // The input sits on unit 2, so the gray and lookup images go to bindTexture with the
        // numbers 1 and 3, distinct from it.
        glUniform1i(filterInputTextureUniform, 2);
        OpenGLUtils.bindTexture(grayTextureUniform, mGrayTexture, 1);
        OpenGLUtils.bindTexture(lookupTextureUniform, mLookupTexture, 3);
        // Uploads the strength from setSkinWhiting, which is 0 before the first call.
        glUniform1f(whiteUniform, white);
        // 坐标位置数据可用
        glEnableVertexAttribArray(filterPositionAttribute);
        // 纹理坐标数据使能
        glEnableVertexAttribArray(filterTextureCoordinateAttribute);
        // Two packed floats per vertex; four vertices are read for the strip.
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

    // 美白 参数调节
    public void setSkinWhiting(float whiting) {
        // An input of 1 gives 0.5 and 0.4 gives 0.2; the value is not clamped.
        this.white = 100 * whiting * 0.005F;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (whiteTexture[0] != 0) {
            glDeleteTextures(1, whiteTexture, 0);
            whiteTexture[0] = 0;
        }
        // Each asset texture is deleted through a one-element array and its ID is set to 0, so a
        // second destroy skips it.
        if (mGrayTexture != 0) {
            glDeleteTextures(1, new int[]{mGrayTexture}, 0);
            mGrayTexture = 0;
        }
        if (mLookupTexture != 0) {
            glDeleteTextures(1, new int[]{mLookupTexture}, 0);
            mLookupTexture = 0;
        }
    }
}
