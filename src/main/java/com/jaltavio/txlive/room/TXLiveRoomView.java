/*
 * Wraps a shared live-room engine in a Weex-facing Android layout that hosts up to two video
 * surfaces and reports results to JavaScript callbacks. mCloudVideoView holds either the local
 * camera preview or the stream entered with enterRoom. newCloudVideoView holds a second surface
 * for an audience preview, a half-width remote anchor, or a 1x1 audio-only stream. mVideoMode
 * records the active state, and each stop or exit method acts only when that state matches. The
 * remote and audio methods save the previous mode and restore it when they stop, so a local
 * preview or a room stream underneath survives them.
 */
package com.jaltavio.txlive.room;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaltavio.txlive.R;
import com.jaltavio.txlive.room.beauty.BeautyParams;
import com.jaltavio.txlive.room.liveroom.IMLVBLiveRoomListener;
import com.jaltavio.txlive.room.liveroom.MLVBLiveRoom;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.AnchorInfo;
import com.jaltavio.txlive.room.utils.CallbackUtil;
import com.jaltavio.txlive.room.utils.ConvertUtil;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.math.BigDecimal;

/**
 * Acts as the PlayCallback for startRemoteView and startAudienceAudio, forwarding each SDK event
 * as a keep-alive callback to whichever JSCallback mEventCallback currently holds.
 */
public class TXLiveRoomView extends LinearLayout implements IMLVBLiveRoomListener.PlayCallback {

    private TXBeautyManager mBeautyManager;
    /**
     * Replaced with a fresh default instance on every clearBeauty call; nothing else writes it.
     */
    private BeautyParams mBeautyParams;
    /**
     * Captured once when the view is created and read by rpx2px for the screen width in pixels.
     */
    private DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
    /**
     * Primary surface for the local preview or the room stream; creating it is guarded by a null
     * check, so only one of those can own it at a time.
     */
    public TXCloudVideoView mCloudVideoView = null;
    /**
     * Secondary surface. Every creator checks it is null first, so an audience preview, a remote
     * anchor view and an audio stream are mutually exclusive here.
     */
    private TXCloudVideoView newCloudVideoView;

    /**
     * Receiver for the forwarded PlayCallback events; set by enterRoom, startRemoteView and
     * startAudienceAudio, and cleared by the remote and audio stop methods.
     */
    private JSCallback mEventCallback = null;

    /*
     * 0:未推流
     * 1：推流中
     * 2:进入中
     * 3:播放远端画面
     * 4:连麦音频
     * */
    private int mVideoMode = 0;
    /**
     * Values stored in mVideoMode; the audio co-host state uses the literal 4 in
     * startAudienceAudio, stopAudienceAudio and anchorStopAudio.
     */
    private static final int VIDEO_NONE = 0;
    private static final int VIDEO_LOCAL = 1;
    private static final int VIDEO_ENTER_ROOM = 2;
    private static final int VIDEO_REMOTE = 3;
    // The mode before startRemoteView or startAudienceAudio, which their stops return to.
    private int mModeBeforeRemote = VIDEO_NONE;
    /**
     * Anchor parsed from the JSON given to startRemoteView or startAudienceAudio; it must still be
     * set for their stop methods to run, because stopRemoteView on the engine needs it.
     */
    private AnchorInfo mAnchorInfo = null;

    public TXLiveRoomView(Context context) {
        this(context, null);
    }

    public TXLiveRoomView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public TXLiveRoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The white background stays until a local preview switches it to the pk_background
        // drawable; enterRoom leaves it unchanged.
        setBackgroundColor(Color.WHITE);
    }

    /**
     * 开启视频通话
     *
     * @param front true-前置摄像头，false-后置摄像头
     */
    public void startLocalPreview(boolean front) {
        // A second call, or a call after enterRoom has already filled this slot, does nothing, so
        // a preview cannot replace a playing room stream.
        if (mCloudVideoView == null) {
            mCloudVideoView = new TXCloudVideoView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            addView(mCloudVideoView, params);
            getMLVB().startLocalPreview(front, mCloudVideoView);
            mVideoMode = VIDEO_LOCAL;
            setBackgroundResource(R.drawable.pk_background);
        }
    }

    /**
     * 开启视频通话
     *
     * @param front true-前置摄像头，false-后置摄像头
     */
    public void audienceStartLocalPreview(boolean front) {
        // Audience-side preview uses newCloudVideoView, so it can coexist with a played stream in
        // mCloudVideoView. The mode stays as it is, so a co-host's exitRoom still leaves the room.
        if (newCloudVideoView == null) {
            newCloudVideoView = new TXCloudVideoView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            addView(newCloudVideoView, params);
            getMLVB().startLocalPreview(front, newCloudVideoView);
            setBackgroundResource(R.drawable.pk_background);
        }
    }

    /**
     * 停止推流
     */
    public void stopLocalPreview() {
        // Only stops when this view is in local push mode. Previews started by
        // audienceStartLocalPreview live in newCloudVideoView and are stopped by exitRoom.
        if (mVideoMode == VIDEO_LOCAL && mCloudVideoView != null) {
            // The engine preview is stopped before its surface is removed and the slot is freed
            // for a later startLocalPreview or enterRoom.
            getMLVB().stopLocalPreview();
            removeView(mCloudVideoView);
            mCloudVideoView = null;
            mVideoMode = VIDEO_NONE;
        }
    }

    /**
     * 观看推流
     *
     * @param roomId 房间Id
     */
    public void enterRoom(String roomId, final JSCallback jsCallback) {
        // Shares the mCloudVideoView slot with startLocalPreview, so entering a room while
        // previewing locally is a no-op.
        if (mCloudVideoView == null) {
            mCloudVideoView = new TXCloudVideoView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            addView(mCloudVideoView, params);
            mEventCallback = jsCallback;
            // The first listener reports the join result once; the second, anonymous PlayCallback
            // only reacts to resolution changes and ignores begin and error events, unlike this
            // class's own forwarding callback.
            getMLVB().enterRoom(roomId, mCloudVideoView, new IMLVBLiveRoomListener.EnterRoomCallback() {
                @Override
                public void onError(int errCode, String errInfo) {
                    Log.e(TAG, "onError:" + errCode + errInfo);
                    CallbackUtil.onKeepAliveCallback("onError", "错误", errInfo, jsCallback);
                }

                @Override
                public void onSuccess() {
                    CallbackUtil.onKeepAliveCallback("onSuccess", "成功", "进入成功", jsCallback);
                }
            }, new IMLVBLiveRoomListener.PlayCallback() {
                @Override
                public void onBegin() {

                }

                @Override
                public void onError(int errCode, String errInfo) {

                }

                @Override
                public void onEvent(int event, Bundle param) {
                    // 分辨率变化时按宽高比切换平铺或PK布局
                    if (event == TXLiveConstants.PLAY_EVT_CHANGE_RESOLUTION) {
                        int width = param.getInt(TXLiveConstants.EVT_PARAM1, 0);
                        int height = param.getInt(TXLiveConstants.EVT_PARAM2, 0);
                        // Zero or missing dimensions are skipped, which keeps the division below
                        // from producing an infinite or NaN ratio.
                        if (width > 0 && height > 0) {
                            float ratio = (float) height / (float) width;
                            // A 720x1280 stream gives 1280/720 = 1.78 and fills the view; a
                            // 1280x720 or 720x640 mixed stream gives 0.56 or 0.89 and switches to
                            // the banded PK layout.
                            if (ratio > 1.3) {
                                Log.e(TAG, "onEvent: 平铺");
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                params.setMargins(0, 0, 0, 0);
                                mCloudVideoView.setLayoutParams(params);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("isPk",false);
                                CallbackUtil.onKeepAliveCallback("onPk", "平铺", jsonObject, jsCallback);
                            } else {
                                Log.e(TAG, "onEvent: 自适应");
                                // On a 1080 px wide screen with density 3, rpx2px(300) is 144 dp,
                                // so the top offset is 432 px; rpx2px(620) is 297 dp, giving a
                                // view height of 891 px.
                                int offset = dip2px(getContext(), rpx2px(getContext(), 300));
                                int viewHeight = dip2px(getContext(), rpx2px(getContext(), 620));
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
                                params.setMargins(0, offset, 0, 0);
                                mCloudVideoView.setLayoutParams(params);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("isPk",true);
                                CallbackUtil.onKeepAliveCallback("onPk", "自适应", jsonObject, jsCallback);
                            }
                        }
                    }
                }
            });
            // The mode is set as soon as the request is made, before onSuccess or onError arrives,
            // so exitRoom works even while joining is still pending.
            mVideoMode = VIDEO_ENTER_ROOM;
        }
    }

    public void exitRoom(final JSCallback jsCallback) {
        // After startRemoteView the mode is VIDEO_REMOTE, so exitRoom does nothing until
        // stopRemoteView restores VIDEO_ENTER_ROOM.
        if (mVideoMode == VIDEO_ENTER_ROOM && mCloudVideoView != null) {
            // The exit result arrives asynchronously, but the view and mode are reset straight
            // away without waiting for onSuccess or onError. A co-host's preview stops with it.
            if (newCloudVideoView != null) {
                getMLVB().stopLocalPreview();
                removeView(newCloudVideoView);
                newCloudVideoView = null;
            }
            getMLVB().exitRoom(new IMLVBLiveRoomListener.ExitRoomCallback() {
                JSONObject object = new JSONObject();
                @Override
                public void onError(int errCode, String errInfo) {
                    CallbackUtil.onCallback(errCode, errInfo, jsCallback);
                }

                @Override
                public void onSuccess() {
                    // Success is reported with code 0 and the empty JSON object created above.
                    CallbackUtil.onCallback(0, object, jsCallback);
                }
            });
            removeView(mCloudVideoView);
            mCloudVideoView = null;
            mVideoMode = VIDEO_NONE;
        }
    }


    /**
     * Scales a 750-wide design unit to the screen width in dp. With widthPixels 1080 and density 3
     * the width is 360, so rpx=300 gives 300/750*360 = 144. The result is truncated to an int.
     */
    public int rpx2px(Context context, int rpx) {
        // Screen width in dp is rounded to a whole number first; for example, 1080 px at density
        // 2.75 is 392.7, which becomes 393.
        int widthDp = (int) roundHalfUp(mDisplayMetrics.widthPixels / context.getResources().getDisplayMetrics().density);
        return (int) (rpx / 750f * widthDp);
    }

    private double roundHalfUp(double d) {
        // Uses the exact binary value of the double and rounds halves away from zero, so 392.5
        // becomes 393.
        return new BigDecimal(d).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel; 144 dp at
        // density 3 gives 432.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding; 432 px at density 3 gives 144 dp.
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * px转rpx
     */
    public float px2rpx(Context context, int pxValue) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // Multiplication and division are both integer, so the fraction is dropped before widening
        // to float: 540 px on a 1080 px screen gives 375.0, and 100 px gives 69.0 rather than
        // 69.44.
        return (pxValue * 750) / width;
    }

    public void startRemoteView(JSONObject anchorInfoJson, final JSCallback jsCallback) {

        // mCloudVideoView must already exist, from startLocalPreview or enterRoom, because its
        // layout is narrowed to make room for the remote anchor.
        if (newCloudVideoView == null && anchorInfoJson != null) {

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;

            int offset = dip2px(getContext(), rpx2px(getContext(), 300));
            int viewHeight = dip2px(getContext(), rpx2px(getContext(), 670));

            // Both views get the same LayoutParams instance: half the screen width each, sitting
            // side by side below the offset band, 670 rpx tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 2, viewHeight);
            params.setMargins(0, offset, 0, 0);
            mCloudVideoView.setLayoutParams(params);


            newCloudVideoView = new TXCloudVideoView(getContext());
            addView(newCloudVideoView, params);
            mEventCallback = jsCallback;
            mAnchorInfo = JSON.toJavaObject(anchorInfoJson, AnchorInfo.class);
            // Passing this view as the PlayCallback sends the remote stream's events to the
            // jsCallback just stored in mEventCallback.
            getMLVB().startRemoteView(mAnchorInfo, newCloudVideoView, TXLiveRoomView.this);
            // The current mode is saved before being overwritten, so stopRemoteView can return to
            // VIDEO_LOCAL or VIDEO_ENTER_ROOM.
            mModeBeforeRemote = mVideoMode;
            mVideoMode = VIDEO_REMOTE;
        }
    }

    public void startAudienceAudio(JSONObject anchorInfoJson, final JSCallback jsCallback) {
        Log.e(TAG, "startAudienceAudio: " + anchorInfoJson.toString());
        if (newCloudVideoView == null) {

            newCloudVideoView = new TXCloudVideoView(getContext());
            // A 1x1 surface gives the engine something to bind the stream to without disturbing
            // the layout of mCloudVideoView.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, 1);
            addView(newCloudVideoView, params);
            mEventCallback = jsCallback;
            mAnchorInfo = JSON.toJavaObject(anchorInfoJson, AnchorInfo.class);
            getMLVB().startRemoteView(mAnchorInfo, newCloudVideoView, TXLiveRoomView.this);
            mModeBeforeRemote = mVideoMode;
            // Mode 4 is the audio co-host state; only stopAudienceAudio and anchorStopAudio leave
            // it.
            mVideoMode = 4;

        }
    }

    /**
     * userId is used only for the kick-out request; the remote stream itself is identified by the
     * stored mAnchorInfo.
     */
    public void stopAudienceAudio(String userId) {
        if (mVideoMode == 4 && newCloudVideoView != null && mAnchorInfo != null) {
            // The co-host is kicked out before its remote view is stopped. Afterwards this view
            // returns to the mode it had before startAudienceAudio.
            getMLVB().kickoutJoinAnchor(userId);
            getMLVB().stopRemoteView(mAnchorInfo);
            mAnchorInfo = null;
            mEventCallback = null;
            removeView(newCloudVideoView);
            newCloudVideoView = null;
            mVideoMode = mModeBeforeRemote;
        }
    }

    /**
     * Same teardown as stopAudienceAudio but without kicking anyone out; it only stops this side's
     * playback of the stored anchor.
     */
    public void anchorStopAudio() {
        if (mVideoMode == 4 && newCloudVideoView != null && mAnchorInfo != null) {
            getMLVB().stopRemoteView(mAnchorInfo);
            mAnchorInfo = null;
            mEventCallback = null;
            removeView(newCloudVideoView);
            newCloudVideoView = null;
            // This returns to the mode before startAudienceAudio, such as VIDEO_LOCAL while the
            // local preview in mCloudVideoView is still running.
            mVideoMode = mModeBeforeRemote;
        }
    }

    public void stopRemoteView() {
        if (mVideoMode == VIDEO_REMOTE && newCloudVideoView != null && mAnchorInfo != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // mCloudVideoView is given back full-screen size with default zero margins before the
            // remote surface is stopped and removed.
            mCloudVideoView.setLayoutParams(params);

            getMLVB().stopRemoteView(mAnchorInfo);
            mAnchorInfo = null;
            mEventCallback = null;
            removeView(newCloudVideoView);
            newCloudVideoView = null;
            mVideoMode = mModeBeforeRemote;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each stop call checks the current mode and only acts when it matches, so calling all
        // four here, the remote view and audio first, tears down whatever state is active.
        // exitRoom gets a null callback because no JS caller is waiting.
        anchorStopAudio();
        stopRemoteView();
        stopLocalPreview();
        exitRoom(null);
    }

    /**
     * Each call asks for the engine's shared instance, so every TXLiveRoomView and every method
     * here acts on one common preview, room and beauty state.
     */
    public MLVBLiveRoom getMLVB() {
        return MLVBLiveRoom.sharedInstance(getContext());
    }

    private static final String TAG = "TXLiveRoomView";

    @Override
    public void onBegin() {
        Log.e(TAG, "onBegin: 123123");
        // Forwarded with a null payload; the target is whatever mEventCallback holds at the moment
        // the engine fires.
        CallbackUtil.onKeepAliveCallback("onBegin", "不知道啥玩意", null, mEventCallback);
    }

    @Override
    public void onError(int errCode, String errInfo) {
        // The error code and text are wrapped together in one JSON payload so the JavaScript side
        // receives both in a single callback.
        JSONObject object = new JSONObject();
        object.put("errCode", errCode);
        object.put("errInfo", errInfo);
        CallbackUtil.onKeepAliveCallback("onError", "不知道啥玩意", object, mEventCallback);
    }

    @Override
    public void onEvent(int event, Bundle param) {
        Log.e(TAG, "onEvent: " + event);
        JSONObject object = new JSONObject();
        object.put("event", event);
        // The Bundle is converted to a JSON-friendly form by ConvertUtil, since it cannot be added
        // to the payload directly.
        object.put("param", ConvertUtil.convertBundle(param));
        CallbackUtil.onKeepAliveCallback("onEvent", "不知道啥玩意", object, mEventCallback);
    }

    public void setFilter(Bitmap bmp) {
        getMLVB().getBeautyManager().setFilter(bmp);
        // The strength is reset to 0.5 on every call, replacing any level set earlier through the
        // beauty manager.
        getMLVB().getBeautyManager().setFilterStrength(0.5f);

    }

    public void clearBeauty() {
                        // A new BeautyParams carries its default values, and each one is pushed to
                        // the shared beauty manager below, so the final state depends entirely on
                        // those defaults, including a null filter and green-screen file.
                        mBeautyParams = new BeautyParams();

                        //滤镜 图片，null：取消滤镜，默认为 null
                        getMLVB().getBeautyManager().setFilter(mBeautyParams.mFilterBmp);
                        getMLVB().getBeautyManager().setFilterStrength(mBeautyParams.mFilterMixLevel);

                        //绿幕文件，null：关闭特效，
                        getMLVB().getBeautyManager().setGreenScreenFile(mBeautyParams.mGreenFile);

                        //美颜，光滑or自然
                        getMLVB().getBeautyManager().setBeautyStyle(mBeautyParams.mBeautyStyle);
                        //磨皮
                        getMLVB().getBeautyManager().setBeautyLevel(mBeautyParams.mBeautyLevel);
                        //美白
                        getMLVB().getBeautyManager().setWhitenessLevel(mBeautyParams.mWhiteLevel);
                        //红润
                        getMLVB().getBeautyManager().setRuddyLevel(mBeautyParams.mRuddyLevel);
                        //大眼
                        getMLVB().getBeautyManager().setEyeScaleLevel(mBeautyParams.mBigEyeLevel);
                        //瘦脸
                        getMLVB().getBeautyManager().setFaceSlimLevel(mBeautyParams.mFaceSlimLevel);
                        //V脸
                        getMLVB().getBeautyManager().setFaceVLevel(mBeautyParams.mFaceVLevel);
                        //下巴
                        getMLVB().getBeautyManager().setChinLevel(mBeautyParams.mChinSlimLevel);
                        //短脸
                        getMLVB().getBeautyManager().setFaceShortLevel(mBeautyParams.mFaceShortLevel);
                        //瘦鼻
                        getMLVB().getBeautyManager().setNoseSlimLevel(mBeautyParams.mNoseSlimLevel);
                        //亮眼
                        getMLVB().getBeautyManager().setEyeLightenLevel(mBeautyParams.mEyeLightenLevel);
                        //白牙
                        getMLVB().getBeautyManager().setToothWhitenLevel(mBeautyParams.mToothWhitenLevel);
                        //祛皱
                        getMLVB().getBeautyManager().setWrinkleRemoveLevel(mBeautyParams.mWrinkleRemoveLevel);
                        //祛眼袋
                        getMLVB().getBeautyManager().setPounchRemoveLevel(mBeautyParams.mPounchRemoveLevel);
                        //祛法令纹
                        getMLVB().getBeautyManager().setSmileLinesRemoveLevel(mBeautyParams.mSmileLinesRemoveLevel);
                        //发际线
                        getMLVB().getBeautyManager().setForeheadLevel(mBeautyParams.mForeheadLevel);
                        //眼距
                        getMLVB().getBeautyManager().setEyeDistanceLevel(mBeautyParams.mEyeDistanceLevel);
                        //眼角
                        getMLVB().getBeautyManager().setEyeAngleLevel(mBeautyParams.mEyeAngleLevel);
                        //嘴形
                        getMLVB().getBeautyManager().setMouthShapeLevel(mBeautyParams.mMouthShapeLevel);
                        //鼻翼
                        getMLVB().getBeautyManager().setNoseWingLevel(mBeautyParams.mNoseWingLevel);
                        //鼻子位置
                        getMLVB().getBeautyManager().setNosePositionLevel(mBeautyParams.mNosePositionLevel);
                        //嘴唇厚度
                        getMLVB().getBeautyManager().setLipsThicknessLevel(mBeautyParams.mLipsThicknessLevel);
                        //脸形
                        getMLVB().getBeautyManager().setFaceBeautyLevel(mBeautyParams.mFaceBeautyLevel);

                        //动效路径
                        getMLVB().getBeautyManager().setMotionTmpl(mBeautyParams.mMotionTmplPath);
    }

}
