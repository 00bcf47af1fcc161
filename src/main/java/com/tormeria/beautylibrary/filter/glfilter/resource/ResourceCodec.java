/*
 * Finds a frame resource pair in a folder: an index file and the data file with the same base
 * name.
 */
package com.tormeria.beautylibrary.filter.glfilter.resource;

import android.util.Pair;

import java.io.File;

/**
 * 帧资源文件：文件夹里的索引文件 名称.idx 和它的数据文件 名称.dat
 */
public class ResourceCodec {

    /**
     * @return (索引文件名, 数据文件名)，文件夹里没有这样一对文件时为 null
     */
    public static Pair<String, String> getResourceFile(String folderPath) {
        // File.list returns null when the folder is missing or is not a directory, and that case
        // gives null here.
        String[] names = new File(folderPath).list();
        if (names == null) {
            return null;
        }
        // The first pair found wins, and File.list gives no set order, so a folder holding two
        // pairs has no fixed choice.
        for (String name : names) {
            if (name.endsWith(".idx")) {
                // For example, "cat.idx" pairs with "cat.dat". The 4 removes ".idx".
                String data = name.substring(0, name.length() - 4) + ".dat";
                if (new File(folderPath, data).isFile()) {
                    return new Pair<>(name, data);
                }
            }
        }
        return null;
    }
}
