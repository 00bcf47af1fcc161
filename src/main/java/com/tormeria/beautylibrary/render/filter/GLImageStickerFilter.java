/*
 * Draws sticker animations over the frame. setDynamicSticker only records the request under the
 * lock. On the render thread, renderToTexture first applies the request by replacing all
 * StickerLoaders, then copies the input through. For each loader it then advances the frame and
 * blends the texture over the whole frame or over a quad that placeOnFace builds from each face's
 * key points.
 */
package com.tormeria.beautylibrary.render.filter;

import com.facegl.Face;
import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.DynamicSticker;
import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.DynamicStickerData;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;

import java.io.File;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态贴纸：每个部件一个 StickerLoader（帧在 贴纸文件夹/部件名/ 下），静态部件铺满整帧，
 * 其余部件按人脸关键点放在每张脸上（最多 maxFace 张、部件的 maxCount 张），混合绘制在输入上。
 */
public class GLImageStickerFilter extends GLImageOverlayFilter {
    /**
     * Passed to every StickerLoader created for a new sticker.
     */
    private final MHGPUImageEGLContext mEglContext;
    private final List<StickerLoader> mLoaders = new ArrayList<>();
    private DynamicSticker mPendingSticker;
    private boolean mStickerChanged;
    private List<Face> mFaces;
    private int mMaxFace = 3;

    public GLImageStickerFilter(MHGPUImageEGLContext context) {
        super(context);
        mEglContext = context;
    }

    /**
     * 设置贴纸，null 去掉贴纸；在渲染线程的下一帧换上
     */
    public synchronized void setDynamicSticker(DynamicSticker sticker) {
        mPendingSticker = sticker;
        mStickerChanged = true;
    }

    public void setFaceList(List<Face> faces) {
        mFaces = faces;
    }

    public void setMaxFace(int maxFace) {
        mMaxFace = maxFace;
    }

    /**
     * Synchronised with setDynamicSticker, so the pending sticker and the flag are always read as
     * a pair, and each request is applied once.
     */
    private synchronized void applyPendingSticker() {
        if (!mStickerChanged) {
            return;
        }
        mStickerChanged = false;
        // The old loaders are released before new ones are created, including when the new sticker
        // is null.
        releaseLoaders();
        if (mPendingSticker != null) {
            for (DynamicStickerData data : mPendingSticker.dataList) {
                // Each part's frames are in a subfolder named after the part.
                String folder = mPendingSticker.unzipPath + File.separator + data.stickerName;
                mLoaders.add(new StickerLoader(mEglContext, data.isStatic, this, data, folder));
            }
        }
    }

    private void releaseLoaders() {
        for (StickerLoader loader : mLoaders) {
            loader.release();
        }
        mLoaders.clear();
    }

    @Override
    protected void renderToTexture(Buffer vertices, Buffer textureCoords) {
        applyPendingSticker();
        super.renderToTexture(vertices, textureCoords);
        // The faces are counted once per frame, and each loader learns only whether any face is
        // present.
        int faces = mFaces == null ? 0 : Math.min(mFaces.size(), mMaxFace);
        for (StickerLoader loader : mLoaders) {
            loader.setHasFace(faces > 0);
            loader.updateStickerTexture();
            int texture = loader.getStickerTexture();
            // -1 means the loader has no texture yet, so that part is skipped this frame.
            if (texture == -1) {
                continue;
            }
            if (loader.isStaticSticker) {
                drawOverlay(texture, FULL_FRAME);
                continue;
            }
            // A maxCount of 0 or below means no limit for the part. Example: with 3 faces,
            // mMaxFace 2 and maxCount 1, one quad is drawn.
            int count = loader.getMaxCount() > 0 ? Math.min(faces, loader.getMaxCount()) : faces;
            for (int i = 0; i < count; i++) {
                // i stays below faces, which is at most mFaces.size().
                drawOverlay(texture, placeOnFace(loader.getStickerData(), mFaces.get(i).points));
            }
        }
    }

    /**
     * The part's quad on one face: centred on the mean of its centre points moved by its offset
     * (in face widths, along the face's own axes), baseScale face widths wide, turned with the
     * line from startIndex to endIndex.
     */
    private float[] placeOnFace(DynamicStickerData data, float[] p) {
        float cx = 0, cy = 0;
        for (int index : data.centerIndexList) {
            // Points are turned into pixels before averaging, so the rotation below works in
            // square units; e.g. centre points at x 0.4 and 0.6 on a 720-wide frame give cx 360.
            cx += p[2 * index] * inputWidth / data.centerIndexList.length;
            cy += p[2 * index + 1] * inputHeight / data.centerIndexList.length;
        }
        float ex = (p[2 * data.endIndex] - p[2 * data.startIndex]) * inputWidth;
        float ey = (p[2 * data.endIndex + 1] - p[2 * data.startIndex + 1]) * inputHeight;
        float faceWidth = (float) Math.hypot(ex, ey);
        float cos = ex / faceWidth, sin = ey / faceWidth;
        // The offset is rotated by the face angle and then scaled by faceWidth. For example,
        // offsetY -0.5 on an upright face 200 pixels wide moves the centre 100 pixels toward row
        // 0.
        cx += (data.offsetX * cos - data.offsetY * sin) * faceWidth;
        cy += (data.offsetX * sin + data.offsetY * cos) * faceWidth;
        float hw = faceWidth * data.baseScale / 2;
        // The height keeps the part's own width-to-height ratio, so frames are not stretched.
        float hh = hw * data.height / data.width;
        float[] corners = {-hw, -hh, hw, -hh, -hw, hh, hw, hh};
        float[] quad = new float[8];
        for (int i = 0; i < 8; i += 2) {
            // Each corner is rotated about the centre and then mapped from pixels back to the
            // -1..1 range, in the same corner order as the overlay texture coordinates.
            quad[i] = (cx + corners[i] * cos - corners[i + 1] * sin) / inputWidth * 2 - 1;
            quad[i + 1] = (cy + corners[i] * sin + corners[i + 1] * cos) / inputHeight * 2 - 1;
        }
        return quad;
    }

    @Override
    public void destroy() {
        // Releasing the loaders empties the list, so nothing is overlaid until a new sticker is
        // applied.
        super.destroy();
        releaseLoaders();
    }
}
