/*
 * Parses config.json in a sticker or colour-filter folder into the beans the filters use. Both
 * decoders record the folder path, so relative file names in the config can be resolved against it
 * later. JSON errors and I/O errors are passed on to the caller.
 */
package com.tormeria.beautylibrary.filter.glfilter.resource;

import com.tormeria.beautylibrary.filter.glfilter.color.bean.DynamicColor;
import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.DynamicSticker;
import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.DynamicStickerData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * 读取贴纸、调色文件夹中的 config.json
 */
public class ResourceJsonCodec {

    /**
     * Read as UTF-8. A missing file throws NoSuchFileException, which is an IOException.
     */
    private static JSONObject readConfig(String folderPath) throws IOException, JSONException {
        File file = new File(folderPath, "config.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * 贴纸：{"stickers": [部件, ...]}，部件的键与 DynamicStickerData 的字段同名
     */
    public static DynamicSticker decodeStickerData(String folderPath) throws IOException, JSONException {
        // A config with no "stickers" array throws JSONException.
        JSONArray array = readConfig(folderPath).getJSONArray("stickers");
        DynamicSticker sticker = new DynamicSticker();
        sticker.unzipPath = folderPath;
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            DynamicStickerData data = new DynamicStickerData();
            // stickerName, frames, duration, width and height are required, and a missing one
            // throws. The other keys fall back to defaults.
            data.stickerName = json.getString("stickerName");
            data.frames = json.getInt("frames");
            data.duration = json.getInt("duration");
            // Looping defaults to true, but audio looping defaults to false.
            data.stickerLooping = json.optBoolean("stickerLooping", true);
            data.width = json.getInt("width");
            data.height = json.getInt("height");
            // maxCount defaults to 0.
            data.maxCount = json.optInt("maxCount", 0);
            data.audioPath = json.optString("audioPath", "");
            data.audioLooping = json.optBoolean("audioLooping");
            data.action = json.optInt("action");
            data.isStatic = json.optBoolean("isStatic");
            JSONArray centers = json.optJSONArray("centerIndexList");
            // A missing centerIndexList gives an empty array, so the loop below never touches the
            // null centers.
            data.centerIndexList = new int[centers == null ? 0 : centers.length()];
            for (int j = 0; j < data.centerIndexList.length; j++) {
                data.centerIndexList[j] = centers.getInt(j);
            }
            data.offsetX = (float) json.optDouble("offsetX", 0);
            data.offsetY = (float) json.optDouble("offsetY", 0);
            data.startIndex = json.optInt("startIndex");
            data.endIndex = json.optInt("endIndex");
            // Scale defaults to 1, and offsets default to 0.
            data.baseScale = (float) json.optDouble("baseScale", 1);
            sticker.dataList.add(data);
        }
        return sticker;
    }

    /**
     * 调色：{"fragmentShader": 文件名, "textures": {采样器名: 图片文件名, ...}}
     */
    public static DynamicColor decodeFilterData(String folderPath) throws IOException, JSONException {
        // fragmentShader is required, while textures is optional.
        JSONObject json = readConfig(folderPath);
        DynamicColor color = new DynamicColor();
        color.unzipPath = folderPath;
        color.fragmentShader = json.getString("fragmentShader");
        JSONObject textures = json.optJSONObject("textures");
        if (textures != null) {
            // Each sampler name maps to its image file name. The LinkedHashMap keeps the order in
            // which keys are read.
            for (Iterator<String> it = textures.keys(); it.hasNext(); ) {
                String name = it.next();
                color.textures.put(name, textures.getString(name));
            }
        }
        return color;
    }
}
