/*
 * Requests sticker categories and lists from the server with signed verification params, downloads
 * sticker zip files, and checks whether a sticker's resources exist locally. Each request carries
 * a fixed tag and each download url is recorded, so release can cancel all of them later. The
 * params are built from the context and key stored by MHCore.init, so init must run before these
 * calls.
 */
package com.tormeria.beautylibrary.manager;

import android.content.Context;
import android.util.Base64;

import com.tormeria.beautylibrary.constant.Constants;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceHelper;
import com.tormeria.beautylibrary.network.HttpClient;
import com.tormeria.beautylibrary.utils.DownloadUtil;
import com.tormeria.kalle.Kalle;
import com.tormeria.kalle.secure.Encryption;
import com.tormeria.kalle.simple.SimpleCallback;
import com.tormeria.kalle.simple.cache.CacheMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerDownLoader {

    public static void getStickerCategary(SimpleCallback<String> mSimpleCallback) {
        // The endpoint is stored as hex text, which is turned into bytes and then Base64-decoded
        // into the url string. The same hex text is reused as the request tag that release
        // cancels.
        String type_url = new String(Base64.decode(Encryption.hexToByteArray("6148523063484d364c79396b595852684c6d5a685932566e6243356a6232307659584277595842704c314e3061574e725a5849794c32646c64454e7359584e7a0a"), 0));
        Kalle.post(type_url).tag("6148523063484d364c79396b595852684c6d5a685932566e6243356a6232307659584277595842704c314e3061574e725a5849794c32646c64454e7359584e7a0a")
                .cacheMode(CacheMode.NETWORK)
                .setParams(new VerifyParamsManager().getParams(MHCore.getInstance().getAppContext(), MHCore.getInstance().getKey()))
                .perform(mSimpleCallback);
    }

    public static void getStickerList(String classId, SimpleCallback<String> mSimpleCallback) {
        String type_url = new String(Base64.decode(Encryption.hexToByteArray("6148523063484d364c79396b595852684c6d5a685932566e6243356a6232307659584277595842704c314e3061574e725a5849794c32646c64464e3061574e725a58493d0a"), 0));
        Kalle.post(type_url).tag("6148523063484d364c79396b595852684c6d5a685932566e6243356a6232307659584277595842704c314e3061574e725a5849794c32646c64464e3061574e725a58493d0a")
                .cacheMode(CacheMode.NETWORK)
                .setParams(new VerifyParamsManager().getParams(MHCore.getInstance().getAppContext(), MHCore.getInstance().getKey()).builder()
                        .add("classid", classId)
                        .build())
                .perform(mSimpleCallback);
    }

    public static void getNewStickerList(String type, SimpleCallback<String> mSimpleCallback) {
        String type_url = "";
        // Types "0" to "3" each pick one of four endpoints; any other value leaves the url empty.
        switch (type) {
            case "0":
                type_url = "https://data.sdkvendor.example/appapi/Sticker/index";
                break;
            case "1":
                type_url = "https://data.sdkvendor.example/appapi/Sticker/high";
                break;
            case "2":
                type_url = "https://data.sdkvendor.example/appapi/mask/index";
                break;
            case "3":
                type_url = "https://data.sdkvendor.example/appapi/mask/high";
                break;
        }
        // Reuses the sticker-list tag, so release cancels these requests together with the
        // getStickerList ones.
        Kalle.post(type_url).tag("6148523063484d364c79396b595852684c6d5a685932566e6243356a6232307659584277595842704c314e3061574e725a5849794c32646c64464e3061574e725a58493d0a")
                .cacheMode(CacheMode.NETWORK)
                .setParams(new VerifyParamsManager().getParams(MHCore.getInstance().getAppContext(), MHCore.getInstance().getKey()))
                .perform(mSimpleCallback);
    }

    /**
     * Holds the download urls seen since the last release, with no duplicates, so release can
     * cancel them. It is null until the first download.
     */
    private static List<String> urls;

    public static void downloadSticker(String fileName, String url, DownloadUtil.Callback downloadCallback) {
        if (urls == null) {
            urls = new ArrayList<>();
        }
        if (!urls.contains(url)) {
            urls.add(url);
        }
        DownloadUtil.getInstance().download(fileName, Constants.VIDEO_TIE_ZHI_RESOURCE_ZIP_PATH, fileName, url, downloadCallback);
    }

    public static boolean getStickerIsExist(Context context, String name) {
        // Looks for config.json inside a folder named after the sticker. For name "cat" the path
        // is the sticker resource directory followed by /cat/config.json, and the sticker counts
        // as present only if that file exists.
        String videoResourcePath = ResourceHelper.getStickerResourceDirectory(context) + File.separator
                + name + File.separator + "config.json";
        File file1 = new File(videoResourcePath);
        if (file1.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static void release() {
        HttpClient.getInstance().cancel("6148523063484d364c79396b595852684c6d5a685932566e6243356a6232307659584277595842704c314e3061574e725a5849794c32646c64464e3061574e725a58493d0a");

        HttpClient.getInstance().cancel("6148523063484d364c79396b595852684c6d5a685932566e6243356a6232307659584277595842704c314e3061574e725a5849794c32646c64454e7359584e7a0a");
        // Nothing was downloaded since the last release, so only the two tagged request groups are
        // cancelled.
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            HttpClient.getInstance().cancel(url);
        }
        // Dropping the list lets the next download start a fresh one.
        urls = null;
    }


}
