/*
 * Draws a bitmap over each frame in a rectangle given in frame fractions. setWatermark can be
 * called from any thread: it stores the bitmap and picks a corner rect while holding this object's
 * lock. renderToTexture runs on the GL thread. Under the same lock it turns a changed bitmap into
 * a texture, then draws the input through the overlay base, and finally draws that texture in
 * mRect. The corner setters replace a default rect, and a watermark already placed on that rect
 * moves with it.
 */
package com.tormeria.beautylibrary.render.filter.water;

import android.content.Context;
import android.graphics.Bitmap;

import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.render.filter.GLImageOverlayFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;

import java.nio.Buffer;

/**
 * 水印：位图画在 rect 处。setWatermark 的 type 即 WaterAlignEnum 的值：0 无水印，1..4 左上、右上、
 * 左下、右下，取该角的 rect（各角有默认值）。
 */
public class GLImageWatermarkFilter extends GLImageOverlayFilter {

    /**
     * 区域，以帧宽、帧高为 1，(x, y) 为左上角
     */
    public static class CGRect {
        public float x, y, width, height;

        public CGRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The defaults keep a 0.04 margin. The right corners start at x 0.66, so 0.66 + 0.3 ends at
     * 0.96; the bottom ones start at y 0.88, so 0.88 + 0.08 ends at 0.96.
     */
    private CGRect topLeftRect = new CGRect(0.04f, 0.04f, 0.3f, 0.08f);
    private CGRect topRightRect = new CGRect(0.66f, 0.04f, 0.3f, 0.08f);
    private CGRect bottomLeftRect = new CGRect(0.04f, 0.88f, 0.3f, 0.08f);
    private CGRect bottomRightRect = new CGRect(0.66f, 0.88f, 0.3f, 0.08f);
    /**
     * The rect the watermark is drawn in. It is compared by identity with the corner fields, which
     * lets a corner update move it.
     */
    protected CGRect mRect = topLeftRect;
    private boolean mVisible;
    private Bitmap mBitmap;
    /**
     * setWatermark sets this flag and renderToTexture clears it after rebuilding the texture,
     * which keeps GL work on the render thread.
     */
    private boolean mBitmapChanged;
    private int mTexture = -1;

    public GLImageWatermarkFilter(MHGPUImageEGLContext context, Context androidContext) {
        super(context);
    }

    /**
     * 设置水印位图，纹理在渲染线程的下一帧上传
     */
    public synchronized void setWatermark(Bitmap bitmap, int type) {
        mBitmap = bitmap;
        mBitmapChanged = true;
        // A null bitmap, or a type outside 1..4 such as 0, hides the watermark and leaves mRect as
        // it was.
        mVisible = bitmap != null && type >= 1 && type <= 4;
        if (mVisible) {
            // Type 1..4 maps to index 0..3; for example, 4 selects the bottom-right rect.
            mRect = new CGRect[]{topLeftRect, topRightRect, bottomLeftRect, bottomRightRect}[type - 1];
        }
    }

    public void setRect(CGRect rect) {
        mRect = rect;
    }

    public void setTopLeftRect(CGRect rect) {
        topLeftRect = replaceCorner(topLeftRect, rect);
    }

    public void setTopRightRect(CGRect rect) {
        topRightRect = replaceCorner(topRightRect, rect);
    }

    public void setBottomLeftRect(CGRect rect) {
        bottomLeftRect = replaceCorner(bottomLeftRect, rect);
    }

    public void setBottomRightRect(CGRect rect) {
        bottomRightRect = replaceCorner(bottomRightRect, rect);
    }

    /**
     * A watermark showing in the corner moves to the corner's new rect.
     */
    private CGRect replaceCorner(CGRect corner, CGRect rect) {
        // This is a reference comparison, so a rect set through setRect is never moved here, even
        // if its numbers equal the corner's.
        if (mRect == corner) {
            mRect = rect;
        }
        return rect;
    }

    @Override
    protected void renderToTexture(Buffer vertices, Buffer textureCoords) {
        synchronized (this) {
            if (mBitmapChanged) {
                // The old texture is deleted even when the new bitmap is null, so clearing the
                // watermark also frees its texture.
                OpenGLUtils.deleteTexture(mTexture);
                // A recycled bitmap cannot be uploaded, so it is treated as no bitmap.
                mTexture = mBitmap == null || mBitmap.isRecycled() ? -1 : OpenGLUtils.createTexture(mBitmap);
                mBitmapChanged = false;
            }
        }
        super.renderToTexture(vertices, textureCoords);
        if (mVisible && mTexture != -1) {
            // mRect is read once so that all four coordinates come from the same rect even if
            // another thread replaces it.
            CGRect rect = mRect;
            drawOverlay(mTexture, rectVertices(rect.x, rect.y, rect.width, rect.height));
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        OpenGLUtils.deleteTexture(mTexture);
        mTexture = -1;
    }
}
