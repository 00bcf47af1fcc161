/*
 * Turns a sticker description and a folder of frame images into one OpenGL texture that advances
 * with wall-clock time. The constructor resolves the folder and, when it can, opens an indexed
 * resource pack. After that, updateStickerTexture is called once per rendered frame: it picks the
 * frame due now, decodes it from the pack or from a numbered PNG, and uploads it into the texture
 * that getStickerTexture returns. mStickerTexture and mRestoreTexture together keep one GL texture
 * ID alive while the sticker is hidden, so it can be refilled instead of reallocated. release
 * deletes that ID after making the EGL context current.
 */
package com.tormeria.beautylibrary.render.filter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceCodec;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceIndexCodec;
import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.DynamicStickerData;
import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.utils.BitmapUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 实现动态贴纸的图片加载，
 */
public class StickerLoader {
    private static final String TAG = "StickerResourceLoader";
    /**
     * When true, the sticker animates even while hasFace is false.
     */
    public boolean isStaticSticker = false;
    private MHGPUImageEGLContext mEglContext;
    private DynamicStickerData mStickerData;
    private String mFolderPath;
    private ResourceIndexCodec mResourceIndexCodec;

    /**
     * 贴纸纹理ID和备份纹理ID,-1表示无效
     */
    private int mStickerTexture;
    private int mRestoreTexture;

    /**
     * Index of the frame now in the texture, -1 when none; it lets updateStickerTexture skip
     * decoding the same frame again.
     */
    private int mFrameIndex = -1;
    /**
     * Wall-clock start of the current animation cycle in milliseconds; -1 means not started, and
     * the next update stamps it.
     */
    private long mCurrentTime = -1;
    /**
     * Held weakly so this loader does not keep the filter alive; release clears it.
     */
    private final WeakReference<GLImageStickerFilter> mWeakFilter;

    // 布尔类型,判断是否有人脸
    public boolean hasFace;

    public StickerLoader(MHGPUImageEGLContext glContext, GLImageStickerFilter filter, DynamicStickerData stickerData, String folderPath) {
        this(glContext, false, filter, stickerData, folderPath);
    }

    public StickerLoader(MHGPUImageEGLContext glContext, boolean isStatic, GLImageStickerFilter filter, DynamicStickerData stickerData, String folderPath) {
        this.mEglContext = glContext;
        this.isStaticSticker = isStatic;
        mWeakFilter = new WeakReference<>(filter);
        mStickerTexture = -1;
        mRestoreTexture = -1;
        if (folderPath.startsWith("file://")) {
            folderPath = folderPath.substring(7);
        }
        mFolderPath = folderPath;
        mStickerData = stickerData;
        // 声明资源的url
        Pair<String, String> resourceUrl = ResourceCodec.getResourceFile(mFolderPath);
        // A null pair means there is no resource pack, so frames come only from individual PNG
        // files.
        if (resourceUrl != null) {
            // 创建资源索引读取器
            mResourceIndexCodec = new ResourceIndexCodec(mFolderPath + "/" + resourceUrl.first,
                    mFolderPath + "/" + resourceUrl.second);
        }
        if (mResourceIndexCodec != null) {
            try {
                // 初始化资源文件
                mResourceIndexCodec.init();
            } catch (IOException e) {
                // On init failure the codec is dropped, so per-frame loading falls back to loose
                // PNG files instead of a half-initialised reader.
                Log.e(TAG, "init merge res reader failed", e);
                mResourceIndexCodec = null;
            }
        }
        mStickerTexture = -1;
        mRestoreTexture = -1;
    }

    // 布尔类型是否拥有人脸
    public boolean isHasFace() {
        return hasFace;
    }

    // 设置是否有人脸
    public void setHasFace(boolean hasFace) {
        this.hasFace = hasFace;
    }

    /**
     * 更新贴纸纹理
     */
    public void updateStickerTexture() {
        // 这一步纯粹是为了避免无人脸的贴图加载
        if (hasFace || isStaticSticker) {
        } else {
            // Without a face, a non-static sticker is not advanced; clearing the start time makes
            // the animation restart at frame 0 once a face returns, while the current texture is
            // left as it is.
            mCurrentTime = -1;
            mWeakFilter.get();
            return;
        }
        // 音频路径不为空并且action为0
        if (!TextUtils.isEmpty(mStickerData.audioPath) && mStickerData.action == 0) {
            mWeakFilter.get();
        }

        // 当前帧的播放时间
        if (mCurrentTime == -1) {
            mCurrentTime = System.currentTimeMillis();
        }
        // 根据当前时间来实现贴纸的动画显示
        // 通过时间来判断  应该展示那一帧
        int frameIndex = (int) ((System.currentTimeMillis() - mCurrentTime) / mStickerData.duration);
        // With frames 10 and duration 40, 400 ms elapsed gives index 10, which either restarts the
        // cycle at 0 or ends it.
        if (frameIndex >= mStickerData.frames) {
            if (mStickerData.stickerLooping) {
                mCurrentTime = System.currentTimeMillis();
                frameIndex = 0;
            } else {
                // to make sticker disappear
                mCurrentTime = -1;
                // 备份原来的纹理
                mRestoreTexture = mStickerTexture;
                // The ID moves to mRestoreTexture rather than being deleted, so a later cycle can
                // refill it.
                mStickerTexture = -1;
                mFrameIndex = -1;
                return;
            }
        }
        // Guards against the system clock moving backwards, which would make the elapsed time
        // negative.
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        // 如果mFrameIndex等于该 frameIndex  直接return
        if (mFrameIndex == frameIndex) {
            return;
        }

        if (frameIndex == 0 && mStickerData.audioLooping) {
            mWeakFilter.get();
        }

        // 使用资源索引文件来加载Bitmap
        Bitmap stickerBitmap = null;
        // 如果mResourceIndexCodec不为空
        if (mResourceIndexCodec != null) {
            // 通过loadResource,返回Bitmap形式的贴纸
            stickerBitmap = mResourceIndexCodec.loadResource(frameIndex);
        }

        if (stickerBitmap == null) {
            // 直接从文件加载图片
            String stickerName = String.format(mStickerData.stickerName + "_%03d.png", frameIndex);
            stickerBitmap = BitmapUtils.getBitmapFromFile(mFolderPath + "/" + stickerName);
        }

        if (stickerBitmap != null) {
            // 贴纸纹理是-1,并且备份纹理不等于 -1
            if (mStickerTexture == -1) {
                if (mRestoreTexture != -1) {
                    // restore sticker if there is no sticker to be show. better to restore sticker if has face
                    mStickerTexture = mRestoreTexture;
                }
            }
            // 判读mStickerTexture是不是无效
            if (mStickerTexture == -1) {
                // 创建一个目标为2D的纹理
                mStickerTexture = OpenGLUtils.createTexture(stickerBitmap);
            } else {
                // 更新2D纹理
                mStickerTexture = OpenGLUtils.createTexture(stickerBitmap, mStickerTexture);
            }
            // Both fields now hold the same ID, so hiding the sticker later keeps it recoverable.
            mRestoreTexture = mStickerTexture;
            mFrameIndex = frameIndex;
            // The pixels now live in the texture, so the bitmap's memory is freed at once and it
            // must not be used after this.
            stickerBitmap.recycle();
        } else {
            // 找不到图片，无法显示,将贴纸和帧地址禁用
            mRestoreTexture = mStickerTexture;
            // A missing frame hides the sticker but keeps its ID in mRestoreTexture for reuse.
            mStickerTexture = -1;
            mFrameIndex = -1;
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        hasFace = false;
        // A hidden sticker still owns the ID kept in mRestoreTexture, so that ID is the one to
        // delete.
        if (mStickerTexture == -1) {
            mStickerTexture = mRestoreTexture;
        }
        if (mEglContext != null) {
            // GL deletion acts on whichever context is current, so the sticker's EGL context is
            // made current first.
            mEglContext.makeCurrent();
        }
        // 删除纹理
        OpenGLUtils.deleteTexture(mStickerTexture);
        mStickerTexture = -1;
        mRestoreTexture = -1;
        if (mWeakFilter.get() != null) {
            mWeakFilter.clear();
        }
    }

    // 获得贴纸的(纹理ID)
    public int getStickerTexture() {
        return mStickerTexture;
    }

    // 获取最大数量
    public int getMaxCount() {
        // Null sticker data yields 0.
        return mStickerData == null ? 0 : mStickerData.maxCount;
    }

    // 获取贴纸特效的数据
    public DynamicStickerData getStickerData() {
        return mStickerData;
    }
}
