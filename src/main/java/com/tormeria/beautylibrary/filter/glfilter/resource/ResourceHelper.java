/*
 * Locates the resource folders inside the app's files directory and lists the resources found
 * there.
 */
package com.tormeria.beautylibrary.filter.glfilter.resource;

import android.content.Context;

import com.tormeria.beautylibrary.filter.glfilter.resource.bean.ResourceData;
import com.tormeria.beautylibrary.manager.MHCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where unzipped stickers and colour filters live: one folder each, named after the resource, under the app's files.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * Each call also creates the folder if it is missing.
     */
    public static String getStickerResourceDirectory(Context context) {
        return getDirectory(context, "sticker");
    }

    public static String getColorFilterResourceDirectory(Context context) {
        return getDirectory(context, "color_filter");
    }

    private static String getDirectory(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // The result of mkdirs is ignored. If creation fails, the path is still returned, and
        // later listings simply find nothing.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * One entry for each sticker folder and each colour-filter folder found.
     */
    public static List<ResourceData> getResourceList() {
        List<ResourceData> list = new ArrayList<>();
        // Before MHCore has an app context, the list is empty.
        Context context = MHCore.getInstance().getAppContext();
        if (context == null) {
            return list;
        }
        addFolders(list, getStickerResourceDirectory(context));
        addFolders(list, getColorFilterResourceDirectory(context));
        return list;
    }

    private static void addFolders(List<ResourceData> list, String directory) {
        // listFiles returns null for a missing or unreadable folder, and that case adds nothing.
        File[] files = new File(directory).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Plain files are skipped. Each folder's name fills both ResourceData fields.
            if (file.isDirectory()) {
                list.add(new ResourceData(file.getName(), file.getName()));
            }
        }
    }
}
