package com.tormeria.beautylibrary.filter.glfilter.stickers.bean;

/**
 * 贴纸部件：帧动画的数据和它相对人脸的位置
 */
public class DynamicStickerData {
    /** 部件名：帧在 名称/名称_000.png ... 或 名称 文件夹里的索引文件中 */
    public String stickerName;
    /** 帧数 */
    public int frames;
    /** 每帧时长（毫秒） */
    public int duration;
    /** 是否循环播放 */
    public boolean stickerLooping;
    /** 帧宽高（像素） */
    public int width;
    /**
     * placeOnFace uses only the ratio height / width, so width must not be 0.
     */
    public int height;
    /** 最多贴几张人脸 */
    public int maxCount;
    /** 音频，及其是否循环、播放时机 */
    public String audioPath;
    public boolean audioLooping;
    public int action;
    /** 静态部件铺满整帧，不随人脸 */
    public boolean isStatic;
    /** 中心点：这些人脸关键点的平均值，再按脸宽偏移 offsetX / offsetY */
    public int[] centerIndexList;
    public float offsetX;
    public float offsetY;
    /** 脸宽取关键点 startIndex 到 endIndex 的距离，部件宽 = 脸宽 * baseScale */
    public int startIndex;
    public int endIndex;
    public float baseScale;
}
