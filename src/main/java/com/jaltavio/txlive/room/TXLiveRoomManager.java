/*
 * Forwards live-room listener events to a single JS callback held in a process-wide singleton.
 * Each event goes through CallbackUtil.onKeepAliveCallback with the listener method's name as
 * type, a short message and the event data, so one kept-alive callback receives the whole stream.
 * Events with several values are packed into a JSONObject, a single AnchorInfo is passed as it is,
 * and the kick-out event carries null data. Until setEventCallback supplies a callback, events are
 * dropped, because CallbackUtil skips a null callback.
 */
package com.jaltavio.txlive.room;

import com.alibaba.fastjson.JSONObject;
import com.jaltavio.txlive.room.liveroom.IMLVBLiveRoomListener;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.AnchorInfo;
import com.jaltavio.txlive.room.utils.CallbackUtil;
import com.taobao.weex.bridge.JSCallback;

/**
 * The live room's listener: each room event goes to the JS callback given to setListener, named after the event.
 */
public class TXLiveRoomManager implements IMLVBLiveRoomListener {
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one instance and one
     * callback.
     */
    private static TXLiveRoomManager instance;
    private JSCallback mEventCallback;

    public static synchronized TXLiveRoomManager getInstance() {
        if (instance == null) {
            instance = new TXLiveRoomManager();
        }
        return instance;
    }

    /**
     * A later call replaces the earlier callback, so only the most recent JS listener receives
     * events. Passing null silences them.
     */
    public void setEventCallback(JSCallback jsCallback) {
        mEventCallback = jsCallback;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        JSONObject data = new JSONObject();
        // The message goes under errInfo, not errMsg, so JS reads data.errInfo.
        data.put("errCode", errCode);
        data.put("errInfo", errMsg);
        CallbackUtil.onKeepAliveCallback("onError", "错误", data, mEventCallback);
    }

    @Override
    public void onAnchorEnter(AnchorInfo anchorInfo) {
        CallbackUtil.onKeepAliveCallback("onAnchorEnter", "主播进入", anchorInfo, mEventCallback);
    }

    @Override
    public void onAnchorExit(AnchorInfo anchorInfo) {
        CallbackUtil.onKeepAliveCallback("onAnchorExit", "主播退出", anchorInfo, mEventCallback);
    }

    @Override
    public void onRequestJoinAnchor(AnchorInfo anchorInfo, String reason) {
        JSONObject data = new JSONObject();
        // The AnchorInfo is nested as an object beside the reason string.
        data.put("anchorInfo", anchorInfo);
        data.put("reason", reason);
        CallbackUtil.onKeepAliveCallback("onRequestJoinAnchor", "观众申请连麦", data, mEventCallback);
    }

    @Override
    public void onKickoutJoinAnchor() {
        // This event carries no data, so JS receives data as null.
        CallbackUtil.onKeepAliveCallback("onKickoutJoinAnchor", "被踢下麦", null, mEventCallback);
    }

    @Override
    public void onRequestRoomPK(AnchorInfo anchorInfo) {
        CallbackUtil.onKeepAliveCallback("onRequestRoomPK", "主播请求PK", anchorInfo, mEventCallback);
    }

    @Override
    public void onQuitRoomPK(AnchorInfo anchorInfo) {
        CallbackUtil.onKeepAliveCallback("onQuitRoomPK", "主播退出PK", anchorInfo, mEventCallback);
    }

    @Override
    public void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar, String cmd, String message) {
        // All six strings are forwarded as they are, including nulls.
        JSONObject data = new JSONObject();
        data.put("roomID", roomID);
        data.put("userID", userID);
        data.put("userName", userName);
        data.put("userAvatar", userAvatar);
        data.put("cmd", cmd);
        data.put("message", message);
        CallbackUtil.onKeepAliveCallback("onRecvRoomCustomMsg", "房间消息", data, mEventCallback);
    }
}
