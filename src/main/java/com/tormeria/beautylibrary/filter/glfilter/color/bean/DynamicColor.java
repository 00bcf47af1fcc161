package com.tormeria.beautylibrary.filter.glfilter.color.bean;

import java.util.LinkedHashMap;

/**
 * 调色滤镜：一个调色文件夹（config.json）描述的片元着色器和它的纹理
 */
public class DynamicColor {
    /** 调色解压后的文件夹 */
    public String unzipPath;
    /** 片元着色器文件名 */
    public String fragmentShader;
    /** 采样器名 -> 图片文件名 */
    public LinkedHashMap<String, String> textures = new LinkedHashMap<>();
}
