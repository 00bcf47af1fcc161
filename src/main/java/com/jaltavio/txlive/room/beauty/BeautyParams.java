/*
 * Holds one set of beauty settings as public mutable fields, with no checks on their values. The
 * style defaults to TXBeautyStyleSmooth even though every level starts at 0. The filter bitmap,
 * green file and motion template start null, and the filter mix level starts at 0.
 */
package com.jaltavio.txlive.room.beauty;

import android.graphics.Bitmap;

import com.tencent.liteav.beauty.TXBeautyManager;

/**
 * Beauty settings; a new instance holds the values that mean "no effect".
 */
public class BeautyParams {
    public Bitmap mFilterBmp = null;
    public float mFilterMixLevel = 0;
    public String mGreenFile = null;
    public int mBeautyStyle = TXBeautyManager.TXBeautyStyleSmooth;
    public int mBeautyLevel = 0;
    public int mWhiteLevel = 0;
    public int mRuddyLevel = 0;
    public int mBigEyeLevel = 0;
    public int mFaceSlimLevel = 0;
    public int mFaceVLevel = 0;
    public int mChinSlimLevel = 0;
    public int mFaceShortLevel = 0;
    public int mNoseSlimLevel = 0;
    public int mEyeLightenLevel = 0;
    public int mToothWhitenLevel = 0;
    public int mWrinkleRemoveLevel = 0;
    public int mPounchRemoveLevel = 0;
    public int mSmileLinesRemoveLevel = 0;
    public int mForeheadLevel = 0;
    public int mEyeDistanceLevel = 0;
    public int mEyeAngleLevel = 0;
    public int mMouthShapeLevel = 0;
    public int mNoseWingLevel = 0;
    public int mNosePositionLevel = 0;
    public int mLipsThicknessLevel = 0;
    public int mFaceBeautyLevel = 0;
    public String mMotionTmplPath = null;
}
