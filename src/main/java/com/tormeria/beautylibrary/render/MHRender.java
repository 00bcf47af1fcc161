/*
 * Runs camera frames, given as an OpenGL texture or a YUV byte array, through a chain of GPU
 * filters for skin beautifying, face reshaping, color grading, stickers, shake and distortion
 * effects, watermarks and mirroring. init builds the EGL context, the input and output objects and
 * every filter; most setters then push values into those filters and do nothing to them before
 * init. On each frame a process method makes the context current, runs queued render-thread tasks,
 * rebuilds the filter chain when a flag says the layout changed, hands face data to the face-aware
 * filters and pushes the frame from an input object through the chain to an output object. destroy
 * frees all of it and clears the flags so init can run again.
 */
package com.tormeria.beautylibrary.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

import com.facegl.Face;
import com.tormeria.beautylibrary.filter.glfilter.color.bean.DynamicColor;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceHelper;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceJsonCodec;
import com.tormeria.beautylibrary.filter.glfilter.resource.bean.ResourceData;
import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.DynamicSticker;
import com.tormeria.beautylibrary.render.filter.GLImageFaceLiftFilter;
import com.tormeria.beautylibrary.render.filter.GLImageLookupFilter;
import com.tormeria.beautylibrary.render.filter.GLImageStickerFilter;
import com.tormeria.beautylibrary.render.filter.beauty.GLImageBeautyBrightFilter;
import com.tormeria.beautylibrary.render.filter.beauty.GLImageBeautySmoothFilter;
import com.tormeria.beautylibrary.render.filter.beauty.GLImageBeautyTenderFilter;
import com.tormeria.beautylibrary.render.filter.beauty.GLImageBeautyWhiteFilter;
import com.tormeria.beautylibrary.render.filter.color.GLImageColorFilter_2;
import com.tormeria.beautylibrary.render.filter.distort.GLImageDistortFilter;
import com.tormeria.beautylibrary.render.filter.ksyFilter.GLImageHorizontalFlipFilter;
import com.tormeria.beautylibrary.render.filter.shake.GLImageJitterFilter;
import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter;
import com.tormeria.beautylibrary.render.filter.water.custom.GLImageCustomWatermarkFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageConstants;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageI420DataInput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageI420DataOutput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageTextureInput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageTextureOutput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageTextureOutput2;
import com.tormeria.beautylibrary.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

/**
 * 渲染管理器
 */
public class MHRender {
    /**
     * 公共滤镜组
     */
    private MHGPUImageFilter commonInputFilter;
    /**
     * Fixed ends of the chain: commonProcess links commonInputFilter to the first chain filter and
     * the last chain filter to this one, so the input and output objects only ever attach to these
     * two.
     */
    private MHGPUImageFilter commonOutputFilter;

    /**
     * 输入滤镜数据
     */
    private MHGPUImageTextureInput textureInput;
    /**
     * Input for YUV byte arrays; textureInput is its counterpart for OpenGL textures, and
     * processWithYUVData or the texture process methods pick one of them.
     */
    private MHGPUImageI420DataInput i420DataInput;

    /**
     * 输出滤镜数据
     */
    private MHGPUImageTextureOutput textureOutput;
    private MHGPUImageTextureOutput2 textureOutput2;
    /**
     * Only one of textureOutput, textureOutput2 and i420DataOutput is attached to
     * commonOutputFilter, chosen by whichever process method runs first after init.
     */
    private MHGPUImageI420DataOutput i420DataOutput;

    /**
     * 个性化滤镜
     */
    private GLImageColorFilter_2 glImageColorFilter;
    /**
     * Created in init, except glImageColorFilter, which starts null and is created or destroyed by
     * the tasks that changeDynamicFilter queues.
     */
    private GLImageLookupFilter glImageLookupFilter;
    private GLImageStickerFilter glImageStickerFilter;
    private GLImageJitterFilter glImageJitterFilter;
    private GLImageDistortFilter glImageDistortFilter;
    private GLImageWatermarkFilter glImageWaterMarkFilter;
    private GLImageCustomWatermarkFilter glImageCustomWatermarkFilter;
    private GLImageHorizontalFlipFilter glImageHorizontalFlipFilter;
    /**
     * Second flip instance placed at the end of the chain when mirroring, while
     * glImageHorizontalFlipFilter sits at the start.
     */
    private GLImageHorizontalFlipFilter glImageHorizontalFlipFilter2;

    /**
     * 美颜处理
     */
    private GLImageFaceLiftFilter glImageFaceLiftFilter;
    private GLImageBeautyWhiteFilter glImageBeautyWhiteFilter;
    private GLImageBeautySmoothFilter glImageBeautySmoothFilter;
    private GLImageBeautyTenderFilter glImageBeautyTenderFilter;
    private GLImageBeautyBrightFilter glImageBeautyBrightFilter;

    /**
     * Android环境下GPUImage运行需要依赖EGL环境
     */
    private MHGPUImageEGLContext eglContext;
    /**
     * Tasks that must run on the render thread with the EGL context current; filled by runOnDraw
     * and drained at the start of commonProcess.
     */
    private LinkedList<Runnable> mRunOnDraw;
    /**
     * Also serves as the "init has run" test in setSpeciallyEffect, setDistortionEffect,
     * changeDynamicFilter and setSticker, since it is only assigned in init.
     */
    private Context mContext;

    /**
     * 滤镜处理链
     */
    private List<MHGPUImageFilter> filterChainArray;
    /**
     * False means the filter chain must be rebuilt on the next frame; setMirror, setCustomFilter,
     * the color filter tasks and destroy clear it, and commonProcess sets it after rebuilding.
     */
    private boolean initCommonProcess = false;
    /**
     * False until a process method has wired an input object and an output object to the chain;
     * destroy clears it.
     */
    private boolean initProcess = false;
    /**
     * Guards init against running twice; destroy and setInit clear it.
     */
    private boolean isInit;

    /**
     * 需要保存的OpenGL状态列表
     */
    private int[] bindingFrameBuffer = new int[1];
    /**
     * Filled by saveOpenGLState and read back by restoreOpenGLState; the single slot holds the
     * bound renderbuffer name.
     */
    private int[] bindingRenderBuffer = new int[1];
    /**
     * 视图区域
     */
    private int[] viewPort = new int[4];
    /**
     * 需要记录的顶点属性数组
     */
    private ArrayList<Integer> vertexAttribEnableArray;
    /**
     * 顶点属性数组的数量
     */
    private int vertexAttribEnableArraySize = 5;


    /**
     * # 美颜
     */

    /**
     * 美白系数
     */
    private int skinWhiting;
    /**
     * 磨皮系数
     */
    private int skinSmooth;
    /**
     * 嫩肤系数
     */
    private int skinTenderness;
    /**
     * 饱和度系数
     */
    private int skinSaturation;
    /**
     * 大眼
     */
    private int bigEye;
    /**
     * 瓜子脸
     */
    private int faceLift;
    /**
     * 嘴型
     */
    private int mouthLift;
    /**
     * 鼻型
     */
    private int noseLift;
    /**
     * 下巴大小
     */
    private int chinLift;
    /**
     * 额头大小
     */
    private int foreheadLift;
    /**
     * 鼻梁大小
     */
    private int lengthenNoseLift;
    /**
     * 眉型
     */
    private int eyeBrow;
    /**
     * 眼长
     */
    private int eyeLength;
    /**
     * 眼角大小
     */
    private int eyeCorner;
    /**
     * 鼻翼
     */
    private int noseAlar;
    /**
     * 面部精修
     */
    private int faceShave;

    /**
     * Dummy SurfaceTexture that backs the EGL window surface when init makes its own context;
     * stays null when an existing context is reused.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * 人脸数据
     */
    private List<Face> mFaces;

    /**
     * 资源列表（调色、贴纸）
     */
    private List<ResourceData> resourceList;
    /**
     * Name last passed to setSticker, kept even when no resource matched it.
     */
    private String tiezhiName;

    /**
     * 最大人脸个数
     */
    private int mMaxFace;

    /**
     * Read only in init, where it is passed to the jitter and distort filter constructors.
     */
    private int mFps;
    private boolean mIsCustomFilter = false;
    /**
     * When true the chain gets a horizontal flip filter at both its start and its end.
     */
    private boolean mIsMirror;


    /**
     * Must be called before the process methods and before setRotateMode, which use the objects
     * built here without null checks. A second call does nothing until destroy or setInit(false)
     * clears isInit.
     */
    public void init(Context context, boolean useCurrentContext) {
        if (isInit) return;

        isInit = true;

        mContext = context;
        mRunOnDraw = new LinkedList<>();
        vertexAttribEnableArray = new ArrayList<>(vertexAttribEnableArraySize);

        eglContext = new MHGPUImageEGLContext();

        // With useCurrentContext true an existing current EGL context is reused and no window
        // surface is made; otherwise a dummy SurfaceTexture backs a fresh EGL window. In the reuse
        // case surfaceTexture stays null, and destroy skips releasing it.
        if (useCurrentContext) {
            // 获取当前上下文
            if (EGL14.eglGetCurrentContext() == null) {
                // 需要先创建一个上下文
                surfaceTexture = new SurfaceTexture(0);
                eglContext.initWithEGLWindow(surfaceTexture);
            } else {
                Log.d("GPUImage", "不需要初始化EGL环境");
            }
        } else {
            surfaceTexture = new SurfaceTexture(0);
            eglContext.initWithEGLWindow(surfaceTexture);
        }

        // 加载配置的贴纸
        initSticks();

        // 初始化输入输出对象
        textureInput = new MHGPUImageTextureInput(eglContext);
        textureOutput = new MHGPUImageTextureOutput(eglContext);
        textureOutput2 = new MHGPUImageTextureOutput2(eglContext);
        i420DataInput = new MHGPUImageI420DataInput(eglContext);
        i420DataOutput = new MHGPUImageI420DataOutput(eglContext);

        // 初始化公共滤镜
        commonInputFilter = new MHGPUImageFilter(eglContext);
        commonOutputFilter = new MHGPUImageFilter(eglContext);

        // 初始化各滤镜
        glImageFaceLiftFilter = new GLImageFaceLiftFilter(eglContext);
        glImageStickerFilter = new GLImageStickerFilter(eglContext);
        glImageLookupFilter = new GLImageLookupFilter(eglContext);
        // mFps is read here once, so setFps has to be called before init for these two filters to
        // get it.
        glImageJitterFilter = new GLImageJitterFilter(eglContext, mFps);
        glImageDistortFilter = new GLImageDistortFilter(eglContext, mFps);
        glImageWaterMarkFilter = new GLImageWatermarkFilter(eglContext, mContext);
        glImageHorizontalFlipFilter = new GLImageHorizontalFlipFilter(eglContext);
        glImageHorizontalFlipFilter2 = new GLImageHorizontalFlipFilter(eglContext);
        glImageBeautyWhiteFilter = new GLImageBeautyWhiteFilter(eglContext, mContext);
        glImageBeautySmoothFilter = new GLImageBeautySmoothFilter(eglContext);
        glImageBeautyTenderFilter = new GLImageBeautyTenderFilter(eglContext);
        glImageBeautyBrightFilter = new GLImageBeautyBrightFilter(eglContext);
        glImageCustomWatermarkFilter = new GLImageCustomWatermarkFilter(eglContext, mContext);
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * init checks this flag, so setting it to false lets init run again and build a fresh context
     * and fresh filters over the current ones.
     */
    public void setInit(boolean init) {
        isInit = init;
    }

    /**
     * When true the white, smooth and tender filters join the chain; clearing initCommonProcess
     * makes the next frame rebuild it.
     */
    public void setCustomFilter(boolean customFilter) {
        mIsCustomFilter = customFilter;
        initCommonProcess = false;
    }

    public void setWatermarkRect(GLImageWatermarkFilter.CGRect rect) {
        if (glImageWaterMarkFilter != null) {
            glImageWaterMarkFilter.setRect(rect);
        }
    }

    public void setWatermarkTopLeftRect(GLImageWatermarkFilter.CGRect rect) {
        if (glImageWaterMarkFilter != null) {
            glImageWaterMarkFilter.setTopLeftRect(rect);
        }
    }

    public void setWatermarkTopRightRect(GLImageWatermarkFilter.CGRect rect) {
        if (glImageWaterMarkFilter != null) {
            glImageWaterMarkFilter.setTopRightRect(rect);
        }
    }

    public void setWatermarkBottomLeftRect(GLImageWatermarkFilter.CGRect rect) {
        if (glImageWaterMarkFilter != null) {
            glImageWaterMarkFilter.setBottomLeftRect(rect);
        }
    }

    public void setWatermarkBottomRightRect(GLImageWatermarkFilter.CGRect rect) {
        if (glImageWaterMarkFilter != null) {
            glImageWaterMarkFilter.setBottomRightRect(rect);
        }
    }

    /**
     * Takes effect on the next frame, because clearing initCommonProcess forces commonProcess to
     * rebuild the chain with or without the two flip filters.
     */
    public void setMirror(boolean mirror) {
        mIsMirror = mirror;
        initCommonProcess = false;
    }

    public void setFps(int fps) {
        // Only stored; the filters built in init already hold the value that mFps had at that
        // time.
        mFps = fps;
    }

    /**
     * 美白效果，数值越大越白
     */
    public void setSkinWhiting(int skinWhiting) {
        this.skinWhiting = skinWhiting;

        // Maps the integer level onto a fraction of 9, e.g. 9 gives 1.0 and 4 gives about 0.444;
        // the raw level stays in skinWhiting.
        float retVal = skinWhiting * 1.0f / 9;
        if (glImageBeautyWhiteFilter != null) {
            glImageBeautyWhiteFilter.setSkinWhiting(retVal);
        }

    }

    /**
     * 磨皮效果
     */
    public void setSkinSmooth(int skinSmooth) {
        this.skinSmooth = skinSmooth;

        // Same scaling as skin whiting: level 3 becomes 3 / 9, about 0.333.
        float retVal = skinSmooth * 1.0f / 9;
        if (glImageBeautySmoothFilter != null) {
            glImageBeautySmoothFilter.setSkinSmooth(retVal);
        }

    }

    /**
     * 嫩肤效果
     */
    public void setSkinTenderness(int skinTenderness) {
        this.skinTenderness = skinTenderness;

        // Same scaling by 9: level 6 becomes about 0.667.
        float retVal = skinTenderness * 1.0f / 9;
        if (glImageBeautyTenderFilter != null) {
            glImageBeautyTenderFilter.setSkinTenderness(retVal);
        }
    }

    /**
     * 亮度
     */
    public void setBrightness(float brightness) {

        // Unlike the other skin settings, brightness is passed through unscaled and not stored in
        // a field.
        if (glImageBeautyBrightFilter != null) {
            glImageBeautyBrightFilter.setBright(brightness);
        }
    }

    /**
     * 饱和度
     */
    public void setSkinSaturation(int skinSaturation) {
        // Only stored in the field; no filter receives it.
        this.skinSaturation = skinSaturation;
    }

    /**
     * 大眼
     */
    public void setBigEye(int bigEye) {
        this.bigEye = bigEye;
        // The face-lift setters pass the raw integer on unscaled and only reach the filter once
        // init has created it; a value set earlier stays in the field but is not forwarded later.
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setBigEyeIntensity(bigEye);
        }
    }


    /**
     * 瓜子脸
     */
    public void setFaceLift(int faceLift) {
        this.faceLift = faceLift;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setFaceLiftIntensity(faceLift);
        }
    }

    /**
     * 嘴型
     */
    public void setMouseLift(int mouthLift) {
        this.mouthLift = mouthLift;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setMouthSmallIntensity(mouthLift);
        }
    }

    /**
     * 鼻型
     */
    public void setNoseLift(int noseLift) {
        this.noseLift = noseLift;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setNoseLiftIntensity(noseLift);
        }
    }

    /**
     * 下巴大小
     */
    public void setChinLift(int chinLift) {
        this.chinLift = chinLift;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setChinLiftIntensity(chinLift);
        }
    }

    /**
     * 额头大小
     */
    public void setForeheadLift(int foreheadLift) {
        this.foreheadLift = foreheadLift;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setForeheadLiftIntensity(foreheadLift);
        }
    }

    /**
     * 鼻梁大小
     */
    public void setLengthenNoseLift(int lengthenNoseLift) {
        this.lengthenNoseLift = lengthenNoseLift;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setLengthenNoseLiftIntensity(lengthenNoseLift);
        }
    }

    /**
     * 获取当前贴纸的名称
     */
    public String getTiezhiName() {
        return tiezhiName;
    }

    /**
     * 初始化贴纸
     */
    private void initSticks() {
        // Fetched once at init; resources that appear later are not seen by changeDynamicFilter or
        // setSticker until init runs again.
        resourceList = ResourceHelper.getResourceList();

    }

    /**
     * 设置滤镜
     */
    public void setFilter(Bitmap bitmap) {
        if (glImageLookupFilter != null) {
            // The lookup filter is always in the chain, so the bitmap applies from the next frame
            // without a rebuild.
            glImageLookupFilter.setLookup(bitmap);
        }
    }

    /**
     * 滤镜强度
     */
    public void setFilterIntensity(int value) {
        if (glImageLookupFilter != null) {
            glImageLookupFilter.setIntensity(value);
        }
    }

    /**
     * # 眉型
     */
    public void setEyeBrow(int value) {
        this.eyeBrow = value;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setEyeBrowIntensity(value);
        }
    }

    /**
     * # 眼长
     */
    public void setEyeLength(int value) {
        this.eyeLength = value;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setEyeLengthIntensity(value);
        }
    }

    /**
     * # 眼角大小
     */
    public void setEyeCorner(int value) {
        this.eyeCorner = value;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setEyeCornerIntensity(value);
        }
    }

    /**
     * # 鼻翼
     */
    public void setEyeAlat(int value) {
        this.noseAlar = value;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setEyeAlatIntensity(value);
        }
    }


    /**
     * 面部精修
     */
    public void setFaceShave(int value) {
        this.faceShave = value;
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setFaceShaveIntensity(value);
        }
    }

    /**
     * 按名称选中抖动特效
     */
    public void setSpeciallyEffect(String titleName, String[] titles) {
        // mContext is null before init, so this returns early instead of touching a jitter filter
        // that does not exist yet. titles must hold at least one entry, because slot 0 is always
        // written.
        if (mContext == null) return;
        int[] arr = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            arr[i] = 0;
        }
        // Builds a selection array with 1 at the chosen index and 0 elsewhere, with index 0 as the
        // default. For titles {"none", "a", "b"}, name "b" gives {0, 0, 1} and an unknown name
        // gives {1, 0, 0}. Index 0 is never matched by name, and if the name appears at several
        // later indices each of them gets 1.
        arr[0] = 1;
        for (int i = 0; i < titles.length; i++) {
            if (i != 0 && titles[i].equals(titleName)) {
                arr[0] = 0;
                arr[i] = 1;
            }
        }
        glImageJitterFilter.setmJitterArr(arr);
    }

    /**
     * 按名称选中变形特效
     */
    public void setDistortionEffect(String titleName, String[] titles) {
        if (mContext == null) return;
        int[] arr = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            arr[i] = 0;
        }
        // Same selection scheme as setSpeciallyEffect: slot 0 stays 1 unless a later title equals
        // titleName, e.g. {"none", "x"} with "x" gives {0, 1}.
        arr[0] = 1;
        for (int i = 0; i < titles.length; i++) {
            if (i != 0 && titles[i].equals(titleName)) {
                arr[0] = 0;
                arr[i] = 1;
            }
        }
        glImageDistortFilter.setDistortArr(arr);
    }

    /**
     * 设置水印
     */
    public void setWatermark(Bitmap bitmap, int type) {
        if (glImageWaterMarkFilter != null) {
            glImageWaterMarkFilter.setWatermark(bitmap, type);
        }
    }

    public void changeDynamicFilter(final String titleName) {
        // Decoding runs on the caller's thread, while creating and destroying the GL filter is
        // deferred to the render thread through runOnDraw, where the EGL context is current.
        if (mContext == null) return;
        DynamicColor dynamicColor = null;
        if (!StringUtils.isEmpty(titleName)) {
            if (resourceList != null && resourceList.size() > 0) {
                for (int i = 0; i < resourceList.size(); i++) {
                    ResourceData resourceData = resourceList.get(i);
                    if (resourceData.name.equals(titleName)) {
                        // The color filter directory joined with the resource's unzip folder; the
                        // first resource whose name matches is used and the loop stops there.
                        String filterPath = ResourceHelper.getColorFilterResourceDirectory(mContext) + File.separator + resourceData.unzipFolder;
                        try {
                            dynamicColor = ResourceJsonCodec.decodeFilterData(filterPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
        // Null here covers an empty name, no matching resource and a failed decode; all of these
        // queue removal of the current color filter.
        if (dynamicColor == null) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (glImageColorFilter != null) {
                        glImageColorFilter.destroy();
                        glImageColorFilter = null;
                        // The chain is rebuilt only if a filter was actually removed; with no
                        // color filter in place, the chain is left as it was.
                        initCommonProcess = false;
                    }
                }
            });
            return;
        }
        final DynamicColor finalDynamicColor = dynamicColor;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // After destroy eglContext is null and the task does nothing; otherwise the old
                // filter is freed before the new one takes its place, and the cleared flag makes
                // the same frame's commonProcess relink the chain.
                if (eglContext != null) {
                    if (glImageColorFilter != null) {
                        glImageColorFilter.destroy();
                        glImageColorFilter = null;
                    }

                    // 切换调色之后重新渲染
                    glImageColorFilter = new GLImageColorFilter_2(eglContext, finalDynamicColor, finalDynamicColor.unzipPath);
                    initCommonProcess = false;
                }
            }
        });
    }

    /**
     * 设置贴纸
     */
    public void setSticker(String titleName) {
        if (mContext == null) return;
        // Stored before any lookup, so getTiezhiName returns the requested name even when it
        // matches no resource.
        tiezhiName = titleName;
        DynamicSticker dynamicSticker = null;
        if (glImageStickerFilter != null) {
            if (!StringUtils.isEmpty(titleName)) {
                if (resourceList != null && resourceList.size() > 0) {
                    for (int i = 0; i < resourceList.size(); i++) {
                        ResourceData resourceData = resourceList.get(i);
                        if (resourceData.name.equals(titleName)) {
                            String stickPath = ResourceHelper.getStickerResourceDirectory(mContext) + File.separator + resourceData.unzipFolder;
                            try {
                                dynamicSticker = ResourceJsonCodec.decodeStickerData(stickPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }

            // The sticker filter gets null when the name is empty, matches nothing or fails to
            // decode. Decoding runs on the caller's thread, unlike the color filter, which is
            // deferred to the render thread.
            glImageStickerFilter.setDynamicSticker(dynamicSticker);
        }
    }

    /**
     * # 旋转滤镜参数（包含输入输出）
     */
    public void setRotateMode(MHGPUImageConstants.MHGPUImageRotationMode rotationMode) {
        // Inputs take the mode as given; outputs take the opposite turn for left and right so the
        // frame comes out in its original orientation. Other modes go to the outputs unchanged.
        // Needs init first, since these objects are used without null checks.
        textureInput.setRotateMode(rotationMode);
        i420DataInput.setRotateMode(rotationMode);

        MHGPUImageConstants.MHGPUImageRotationMode rotationOutputMode = rotationMode;

        if (rotationMode == MHGPUImageConstants.MHGPUImageRotationMode.kMHGPUImageRotateLeft) {
            rotationOutputMode = MHGPUImageConstants.MHGPUImageRotationMode.kMHGPUImageRotateRight;
        } else if (rotationMode == MHGPUImageConstants.MHGPUImageRotationMode.kMHGPUImageRotateRight) {
            rotationOutputMode = MHGPUImageConstants.MHGPUImageRotationMode.kMHGPUImageRotateLeft;
        }
        textureOutput.setRotateMode(rotationOutputMode);
        i420DataOutput.setRotateMode(rotationOutputMode);
    }

    /**
     * 处理集合滤镜
     */
    private void commonProcess(boolean isYUV, int width, int height) {
        // Queued tasks run before the flag check so a color filter swapped in by
        // changeDynamicFilter, which clears initCommonProcess, is linked in this same frame.
        runPendingOnDrawTasks();
        // The chain is rebuilt only when initCommonProcess is false: setMirror, setCustomFilter and
        // the color filter tasks clear that flag. A new size alone has no effect until then.
        if (!initCommonProcess) {
            // 清空旧的滤镜链
            if (commonInputFilter != null) {
                // Every old link is removed before the new list is built, so a filter dropped from
                // the chain keeps no stale target.
                commonInputFilter.removeAllTargets();
            }
            if (filterChainArray != null && filterChainArray.size() > 0) {
                for (int i = 0; i < filterChainArray.size(); i++) {
                    MHGPUImageFilter filter = filterChainArray.get(i);
                    filter.removeAllTargets();
                }

                filterChainArray.clear();
            }

            // The chain order fixes the render order: optional flip, optional white/smooth/tender,
            // face lift, color, lookup, sticker, jitter, distort, watermark, custom watermark,
            // brightness, then an optional second flip. Moving a filter changes what later filters see. For example,
            // the watermark sits after distort so it is not warped.
            filterChainArray = new ArrayList<>();
            if (mIsMirror) {
                if (glImageHorizontalFlipFilter != null) {
                    filterChainArray.add(glImageHorizontalFlipFilter);
                }
            }

            if (mIsCustomFilter) {
                // 这里只需要添加已经配置好了的滤镜
                if (glImageBeautyWhiteFilter != null) {
                    filterChainArray.add(glImageBeautyWhiteFilter);
                }

                if (glImageBeautySmoothFilter != null) {
                    filterChainArray.add(glImageBeautySmoothFilter);
                }

                if (glImageBeautyTenderFilter != null) {
                    filterChainArray.add(glImageBeautyTenderFilter);
                }
            }

            if (glImageFaceLiftFilter != null) {
                filterChainArray.add(glImageFaceLiftFilter);
            }

            if (glImageColorFilter != null) {
                filterChainArray.add(glImageColorFilter);
            }

            if (glImageLookupFilter != null) {
                filterChainArray.add(glImageLookupFilter);
            }

            if (glImageStickerFilter != null) {
                filterChainArray.add(glImageStickerFilter);
            }

            if (glImageJitterFilter != null) {
                filterChainArray.add(glImageJitterFilter);
            }

            if (glImageDistortFilter != null) {
                filterChainArray.add(glImageDistortFilter);
            }

            if (glImageWaterMarkFilter != null) {
                filterChainArray.add(glImageWaterMarkFilter);
            }
            filterChainArray.add(glImageCustomWatermarkFilter);

            if (glImageBeautyBrightFilter != null) {
                filterChainArray.add(glImageBeautyBrightFilter);
            }

            if (mIsMirror) {
                if (glImageHorizontalFlipFilter2 != null) {
                    filterChainArray.add(glImageHorizontalFlipFilter2);
                }
            }

            // 设置输入尺寸
            glImageFaceLiftFilter.setInputSize(width, height);
            glImageStickerFilter.setInputSize(width, height);
            glImageLookupFilter.setInputSize(width, height);
            glImageJitterFilter.setInputSize(width, height);
            glImageDistortFilter.setInputSize(width, height);
            glImageWaterMarkFilter.setInputSize(width, height);
            glImageCustomWatermarkFilter.setInputSize(width, height);
            if (glImageColorFilter != null) {
                glImageColorFilter.setInputSize(width, height);
            }
            if (mIsMirror) {
                if (glImageHorizontalFlipFilter != null) {
                    glImageHorizontalFlipFilter.setInputSize(width, height);
                }

                if (glImageHorizontalFlipFilter2 != null) {
                    glImageHorizontalFlipFilter2.setInputSize(width, height);
                }
            }
            glImageBeautyWhiteFilter.setInputSize(width, height);
            glImageBeautySmoothFilter.setInputSize(width, height);
            glImageBeautyTenderFilter.setInputSize(width, height);

            // 亮度
            glImageBeautyBrightFilter.setInputSize(width, height);

            // Links the list into a line. For a chain [A, B, C] this gives commonInputFilter to A,
            // A to B, B to C and C to commonOutputFilter; an empty list would link input straight
            // to output.
            if (commonInputFilter != null) {
                commonInputFilter.removeAllTargets();
                if (filterChainArray.size() > 0) {
                    commonInputFilter.addTarget(filterChainArray.get(0));

                    for (int i = 0; i < filterChainArray.size() - 1; i++) {
                        MHGPUImageFilter filter = filterChainArray.get(i);
                        filter.addTarget(filterChainArray.get(i + 1));
                    }
                    filterChainArray.get(filterChainArray.size() - 1).addTarget(commonOutputFilter);
                } else {
                    commonInputFilter.addTarget(commonOutputFilter);
                }
            }

            initCommonProcess = true;
        }

        // Runs every frame, rebuild or not, so the face-aware filters always get the latest list
        // and frame size.
        setFaces(width, height);

    }

    /**
     * 更新人脸数据并传给相关滤镜
     */
    public void setFaces(int width, int height) {
        // A null list skips the update but is still handed to the three filters below.
        if (mFaces != null) {
            for (Face face : mFaces) {
                face.update(false, 0, width, height);
            }
        }

        glImageFaceLiftFilter.setFaceList(mFaces);
        glImageStickerFilter.setFaceList(mFaces);
        glImageDistortFilter.setFaceList(mFaces);
    }

    /**
     * 最大检测人脸数量
     *
     * @param max 如果检测人脸数改变，需要重新设置最大检测人脸数
     */
    public void setMaxFace(int max) {
        // Zero or a negative value falls back to 3, e.g. setMaxFace(0) sends 3 to the face-lift,
        // sticker and distort filters.
        mMaxFace = max;
        if (mMaxFace <= 0) {
            mMaxFace = 3;
        }
        if (glImageFaceLiftFilter != null) {
            glImageFaceLiftFilter.setMaxFace(mMaxFace);
        }

        if (glImageStickerFilter != null) {
            glImageStickerFilter.setMaxFace(mMaxFace);
        }

        if (glImageDistortFilter != null) {
            glImageDistortFilter.setMaxFace(mMaxFace);
        }
    }

    /**
     * 接收人脸数据结构体
     */
    public void setFaceList(List<Face> faceList) {
        // The list itself is kept, not copied; the next frame's setFaces updates each Face for
        // that frame's size and passes the list on.
        mFaces = faceList;
    }

    /**
     * 处理OpenGL纹理
     *
     * @param textureId: 纹理ID
     * @param width:     纹理宽度
     * @param height:    纹理高度
     * @return 处理后的纹理ID
     */
    public int processWithTexture(int textureId, int width, int height) {
        // 必须先绑定EGL环境
        eglContext.makeCurrent();

        // Runs pending tasks, rebuilds the chain if needed and refreshes face data before the
        // frame is pushed through.
        commonProcess(false, width, height);

        // The input-to-output wiring happens once per init. After the first call, switching
        // between processWithTexture, processWithTexture2 and processWithYUVData keeps the first
        // output target.
        if (!initProcess) {
            textureInput.addTarget(commonInputFilter);
            commonOutputFilter.addTarget(textureOutput);
            initProcess = true;
        }

        // The output is set up for this texture and size before the input pushes the frame through
        // the chain, and the id returned comes from the output object, not the id passed in.
        textureOutput.setOutputWithBGRATexture(textureId, width, height);
        textureInput.processWithBGRATexture(textureId, width, height);
        return textureOutput.getTextureId();
    }

    /**
     * 返回处理后纹理
     *
     * @param textureId: 纹理ID
     * @param width:     纹理宽度
     * @param height:    纹理高度
     */
    public int processWithTexture(int textureId, int width, int height, boolean textureSize) {
        // 必须先绑定EGL环境
        eglContext.makeCurrent();

        commonProcess(false, width, height);

        if (!initProcess) {
            textureInput.addTarget(commonInputFilter);
            commonOutputFilter.addTarget(textureOutput);
            initProcess = true;
        }

        // Same path as the three-argument overload, with textureSize passed on to the output
        // object.
        textureOutput.setOutputWithBGRATexture(textureId, width, height, textureSize);
        textureInput.processWithBGRATexture(textureId, width, height);
        return textureOutput.getTextureId();
    }

    /**
     * 返回处理后纹理
     */
    public int processWithTexture2(int textureId, int width, int height, boolean textureSize) {
        // 必须先绑定EGL环境
        eglContext.makeCurrent();

        commonProcess(false, width, height);

        if (!initProcess) {
            textureInput.addTarget(commonInputFilter);
            // Wires textureOutput2 instead of textureOutput, but only if this is the first process
            // call since init; otherwise the first call's output stays attached.
            commonOutputFilter.addTarget(textureOutput2);
            initProcess = true;
        }

        textureOutput2.setOutputWithBGRATexture(textureId, width, height, textureSize);
        textureInput.processWithBGRATexture(textureId, width, height);
        return textureOutput2.getTextureId();
    }

    /**
     * 处理视频流数据
     *
     * @param data:   视频流数组
     * @param width:  视频宽度
     * @param height: 视频高度
     */
    public void processWithYUVData(byte[] data, int width, int height) {
        // 必须先绑定EGL环境
        eglContext.makeCurrent();

        // Current framebuffer, renderbuffer, viewport and enabled vertex attributes are recorded
        // before the render and put back afterwards, so the caller's GL setup survives this frame.
        saveOpenGLState();

        commonProcess(true, width, height);

        if (!initProcess) {
            i420DataInput.addTarget(commonInputFilter);
            commonOutputFilter.addTarget(i420DataOutput);
            initProcess = true;
        }

        // The same array and width go to both output and input, with the width also used as the
        // row stride, so rows must not be padded.
        i420DataOutput.setOutputWithYUVData(data, width, height, width);
        i420DataInput.processWithYUV(data, width, height, width);

        restoreOpenGLState();
    }

    /**
     * 设置自定义水印
     */
    public void setCustomWatermark(Bitmap bitmap, int type) {
        if (glImageCustomWatermarkFilter != null) {
            glImageCustomWatermarkFilter.setWatermark(bitmap, type);
        }
    }

    /**
     * 设置自定义水印 坐标
     */
    public void setCustomWatermarkPosition(GLImageCustomWatermarkFilter.CGRect rect) {
        if (glImageCustomWatermarkFilter != null) {
            glImageCustomWatermarkFilter.setRect(rect);
        }
    }

    /**
     * 获取照片
     * 注意：必须在OpenGL ES环境中操作
     */
    public Bitmap getCurrentImage(int width, int height) {

        // Four bytes per RGBA pixel, e.g. 720 x 1280 needs 3,686,400 bytes. Reads from whatever
        // framebuffer is bound in the current context.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // 镜像操作
        Matrix matrix = new Matrix();
        // glReadPixels returns rows from the bottom up, so flipping the y axis turns the bitmap
        // upright.
        matrix.setScale(1.0f, -1.0f);   //上下翻转

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return bitmap;
    }

    /**
     * 保存OpenGL ES状态，防止GPUImage内部的渲染环境覆盖外部的OpenGL ES环境设置
     */
    public void saveOpenGLState() {
        // Only these GL bindings and the enabled state of attributes 0 to
        // vertexAttribEnableArraySize - 1 are recorded; nothing else is saved.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bindingFrameBuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, bindingRenderBuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPort, 0);
        vertexAttribEnableArray.clear();
        for (int i = 0; i < vertexAttribEnableArraySize; ++i) {
            int[] vertexAttribEnable = new int[1];
            GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, vertexAttribEnable, 0);
            // Only enabled indices are kept, e.g. with attributes 0 and 1 enabled the list becomes
            // [0, 1].
            if (vertexAttribEnable[0] != 0) {
                vertexAttribEnableArray.add(i);
            }
        }
    }

    /**
     * 将OpenGL ES状态恢复到GPUImage处理前，让GPUImage内部渲染不影响外部渲染
     */
    public void restoreOpenGLState() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bindingFrameBuffer[0]);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, bindingRenderBuffer[0]);
        GLES20.glViewport(viewPort[0], viewPort[1], viewPort[2], viewPort[3]);
        // Re-enables the recorded attributes; indices that were disabled before the render are not
        // touched here.
        for (int i = 0; i < vertexAttribEnableArray.size(); ++i) {
            GLES20.glEnableVertexAttribArray(vertexAttribEnableArray.get(i));
        }
    }

    /**
     * 销毁对象
     */
    public void destroy() {
        if (eglContext != null) {
            // The context is made current first because the destroy calls below free GL objects
            // that belong to it.
            eglContext.makeCurrent();

            //输入输出
            textureInput.destroy();
            textureOutput.destroy();
            textureOutput2.destroy();
            i420DataInput.destroy();
            i420DataOutput.destroy();

            // 通用处理滤镜
            commonInputFilter.destroy();
            commonOutputFilter.destroy();

            if (glImageFaceLiftFilter != null) {
                glImageFaceLiftFilter.destroy();
            }

            if (glImageStickerFilter != null) {
                glImageStickerFilter.destroy();
            }

            if (glImageLookupFilter != null) {
                glImageLookupFilter.destroy();
            }

            if (glImageColorFilter != null) {
                glImageColorFilter.destroy();
                glImageColorFilter = null;
            }

            if (glImageJitterFilter != null) {
                glImageJitterFilter.destroy();
            }

            if (glImageDistortFilter != null) {
                glImageDistortFilter.destroy();
            }

            if (glImageWaterMarkFilter != null) {
                glImageWaterMarkFilter.destroy();
            }
            glImageCustomWatermarkFilter.destroy();

            if (glImageHorizontalFlipFilter != null) {
                glImageHorizontalFlipFilter.destroy();
            }

            if (glImageHorizontalFlipFilter2 != null) {
                glImageHorizontalFlipFilter2.destroy();
            }
            if (glImageBeautyWhiteFilter != null) {
                glImageBeautyWhiteFilter.destroy();
            }

            if (glImageBeautySmoothFilter != null) {
                glImageBeautySmoothFilter.destroy();
            }

            if (glImageBeautyTenderFilter != null) {
                glImageBeautyTenderFilter.destroy();
            }

            if (glImageBeautyBrightFilter != null) {
                glImageBeautyBrightFilter.destroy();
            }


            // Null when init reused an existing context, so there is nothing to release then.
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            eglContext.destroyEGLWindow();
            // Clearing the reference makes a second destroy do nothing and turns queued color
            // filter tasks into no-ops.
            eglContext = null;

            // With these flags cleared, a later init builds everything anew and the first process
            // call rewires input, chain and output.
            isInit = false;
            initProcess = false;
            initCommonProcess = false;

            Log.d("tormeria_library", "MHRender onDestroy");
        }

    }

    protected void runOnDraw(final Runnable runnable) {
        // Queued tasks are added here from any caller thread but drained only by
        // runPendingOnDrawTasks on the render thread; both take the same lock.
        synchronized (MHRender.class) {
            mRunOnDraw.addLast(runnable);
        }
    }

    protected void runPendingOnDrawTasks() {
        synchronized (MHRender.class) {
            // Tasks run one by one under the lock in the order they were queued; a task that
            // queues another from this thread sees it run in the same loop.
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }


}
