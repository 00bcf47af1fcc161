package com.tormeria.beautylibrary.filter.glfilter.beauty.bean;

/**
 * A filter that takes beauty levels.
 */
public interface IBeautify {

    /**
     * Receives all three levels together.
     */
    void onBeauty(BeautyParam beautyParam);
}
