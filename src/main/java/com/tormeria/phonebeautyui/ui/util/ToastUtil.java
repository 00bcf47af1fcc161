/*
 * Shows short toasts and throttles repeats: two static toasts are created once and reused, one
 * with the platform default look and one built from a custom layout. Both paths share the same
 * last-text and last-time state, so a message shown by one path also suppresses an identical
 * message sent through the other path within two seconds.
 */
package com.tormeria.phonebeautyui.ui.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltavio.txlive.R;
import com.tormeria.beautylibrary.utils.WordUtil;

public class ToastUtil {
    /**
     * Shared by show and show_buck; they record the last text displayed and when it was displayed.
     */
    private static String sLastString;
    private static long sLastTime;
    private static Toast mTextToast;

    private static Toast mViewToast;

    private static Toast makeToast(Context context) {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The inflated layout is expected to contain a TextView with id android.R.id.message,
        // which show_buck writes the text into.
        toast.setView(LayoutInflater.from(context).inflate(R.layout.view_toast_mh_readonly, null));
        return toast;
    }

    public static void show_buck(Context context, int resId) {
        show_buck(context, WordUtil.getString(context,resId));
    }

    public static void show_buck(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // Created lazily from the first Context passed in and then kept for every later call.
        if (mViewToast == null) {
            mViewToast = makeToast(context);
        }
        // Throttle rule: at t=0 "A" is shown; "A" again at t=1500 is dropped; "B" at t=1500 is
        // shown and resets the timer; "A" at t=3600 is shown because more than 2000 ms have
        // passed.
        if (curTime - sLastTime > 2000) {
            sLastTime = curTime;
            sLastString = text;
            ((TextView) mViewToast.getView().findViewById(android.R.id.message)).setText(text);
            mViewToast.show();
        } else if (!text.equals(sLastString)) {
            sLastTime = curTime;
            sLastString = text;
            ((TextView) mViewToast.getView().findViewById(android.R.id.message)).setText(text);
            mViewToast.show();
        }
    }

    public static void show(final Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        long curTime = System.currentTimeMillis();
        if (curTime - sLastTime > 2000) {
            if (mTextToast == null) {
                mTextToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            } else {
                mTextToast.setDuration(Toast.LENGTH_SHORT);
                mTextToast.setText(text);
            }
            sLastTime = curTime;
            sLastString = text;
            mTextToast.show();
        } else if (!text.equals(sLastString)) {
            if (mTextToast == null) {
                mTextToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            } else {
                // Cancels the visible toast before its text is replaced, so a different message
                // takes over at once.
                mTextToast.cancel();
                mTextToast.setDuration(Toast.LENGTH_SHORT);
                mTextToast.setText(text);
            }
            sLastTime = curTime;
            sLastString = text;
            mTextToast.show();
        }
    }

    public static void show(final Context context, int resId) {
        // Id 0 is treated as no resource and ignored.
        if (resId == 0) {
            return;
        }
        show(context, WordUtil.getString(context, resId));
    }
}
