/*
 * Maps numeric watermark-position codes to enum constants, each paired with a string resource id
 * for its label; callers look up a constant by code and resolve its display text through a
 * Context.
 */
package com.tormeria.phonebeautyui.ui.enums;

import android.content.Context;

import com.jaltavio.txlive.R;

public enum WaterAlignEnum {
    /**
     * Code 0 reuses the top-left label resource.
     */
    MHWatermarkAlign_NULL(0, R.string.top_left),
    MHWatermarkAlign_TOP_LEFT(1, R.string.top_left),
    MHWatermarkAlign_TOP_RIGHT(2,R.string.top_right),
    MHWatermarkAlign_BOTTOM_LEFT(3,R.string.bottom_left),
    MHWatermarkAlign_BOTTOM_RIGHT(4,R.string.bottom_right),
    ;

    private int value;
    private int stringId;
    private WaterAlignEnum(int value, int stringId) {
        this.value = value;
        this.stringId=stringId;
    }

    public int getValue() {
        return value;
    }

    public int getStringId() {
        return stringId;
    }

    /**
     * Linear scan over the constants; a code with no match, such as 5, returns null.
     */
    public static WaterAlignEnum getValue(int value) {
        for (WaterAlignEnum align : WaterAlignEnum.values()) {
            if (align.getValue() == value) {
                return align;
            }
        }
        return null;
    }

    public String getString(Context context){
        return context.getResources().getString(this.stringId);
    }
}
