/*
 * Variant of the watermark filter whose position comes only from setRect. setWatermark keeps the
 * current rect across the parent call, so the parent's corner choice never moves the watermark.
 */
package com.tormeria.beautylibrary.render.filter.water.custom;

import android.content.Context;
import android.graphics.Bitmap;

import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;

/**
 * 自定义水印：type 0 为无水印，其它值都画在 setRect 给的区域（默认左上角）
 */
public class GLImageCustomWatermarkFilter extends GLImageWatermarkFilter {

    /**
     * Because this class extends the parent's rect type, an instance can be passed to setRect.
     */
    public static class CGRect extends GLImageWatermarkFilter.CGRect {
        public CGRect(float x, float y, float width, float height) {
            super(x, y, width, height);
        }
    }

    public GLImageCustomWatermarkFilter(MHGPUImageEGLContext context, Context androidContext) {
        super(context, androidContext);
    }

    @Override
    public synchronized void setWatermark(Bitmap bitmap, int type) {
        GLImageWatermarkFilter.CGRect rect = mRect;
        // Any non-zero type becomes 1 so that the parent shows the bitmap. The parent then picks
        // the top-left rect, and the next line undoes that choice.
        super.setWatermark(bitmap, type == 0 ? 0 : 1);
        mRect = rect;
    }
}
