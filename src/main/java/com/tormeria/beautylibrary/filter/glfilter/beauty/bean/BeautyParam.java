/*
 * A plain holder of three float levels passed to IBeautify.onBeauty. A new instance has all of
 * them at 0.
 */
package com.tormeria.beautylibrary.filter.glfilter.beauty.bean;

/**
 * Beauty levels, each 0..1.
 */
public class BeautyParam {
    public float whitingIntensity;
    public float tendernessIntensity;
    public float saturationIntensity;
}
