package com.tormeria.beautylibrary.constant;

import android.os.Environment;

import java.io.File;

public class Constants {

    /** The folder downloaded sticker zips are saved in. */
    public static final String VIDEO_TIE_ZHI_RESOURCE_ZIP_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "tormeria" + File.separator + "sticker_zip";
}
