package com.tormeria.beautylibrary.filter.glfilter.stickers.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态贴纸：一个贴纸文件夹（config.json）描述的全部贴纸部件
 */
public class DynamicSticker {
    /** 贴纸解压后的文件夹 */
    public String unzipPath;
    /** 贴纸部件，按绘制顺序 */
    public List<DynamicStickerData> dataList = new ArrayList<>();
}
