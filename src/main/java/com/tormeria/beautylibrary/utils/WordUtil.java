/*
 * Looks up a string resource by id through the context's resources.
 */
package com.tormeria.beautylibrary.utils;

import android.content.Context;

public class WordUtil {

    public static String getString(Context context, int res) {
        return context.getResources().getString(res);
    }
}
