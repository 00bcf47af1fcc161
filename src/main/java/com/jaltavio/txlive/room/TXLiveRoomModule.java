/*
 * Exposes live-room features (login, rooms, stream pushing, co-anchoring, PK between anchors,
 * custom room data) as methods a uni-app page can call, and forwards each one to the shared
 * MLVBLiveRoom instance obtained through getMLVB. Results come back to the page through
 * JSCallback, mostly as JSONObjects with "code" and "msg" keys, although the code values differ
 * from method to method. init must run before login, because login reads the app ID and builds the
 * user signature from static fields of GenerateTestUserSig that only init fills. setListener
 * registers the TXLiveRoomManager singleton as the room listener and gives it the page's event
 * callback, so room events reach the page apart from the per-call replies.
 */
package com.jaltavio.txlive.room;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaltavio.txlive.R;
import com.jaltavio.txlive.room.liveroom.IMLVBLiveRoomListener;
import com.jaltavio.txlive.room.liveroom.MLVBLiveRoom;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.AnchorInfo;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.LoginInfo;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.MLVBCommonDef;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.RoomInfo;
import com.jaltavio.txlive.room.utils.CallbackUtil;
import com.jaltavio.txlive.room.utils.DeviceSetting;
import com.jaltavio.txlive.room.utils.GenerateTestUserSig;
import com.jaltavio.txlive.room.utils.JsonToGson;
import com.google.gson.Gson;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tormeria.beautylibrary.manager.MHCore;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Map;

public class TXLiveRoomModule extends UniModule {
    private static final String TAG = "UnipluginLivepusherModule";


    private TXCloudVideoView cloudVideoView;

    //====================================  登录模块 start =================================================

    @JSMethod
    public void log(String info) {
        Log.e(TAG, "loge: " + info);
    }

    // 设置监听
    @JSMethod
    public void setListener(JSCallback jsCallback) {
        // Each call replaces the room listener with the same TXLiveRoomManager singleton that the
        // next line hands the page's callback to.
        getMLVB().setListener(TXLiveRoomManager.getInstance());
        TXLiveRoomManager.getInstance().setEventCallback(jsCallback);
    }

    // 初始化
    @JSMethod
    public void init(JSONObject config, JSONObject info) {
        Log.e(TAG, "init: " + config.toString());
        // These static fields are read later: login copies SDKAPPID into LoginInfo and calls
        // genTestUserSig, so login called before init works with whatever values these fields held
        // before.
        GenerateTestUserSig.SDKAPPID = config.getInteger("sdkappid");
        GenerateTestUserSig.SECRETKEY = config.getString("secretkey");

        GenerateTestUserSig.licenceURL = config.getString("licenceURL");
        GenerateTestUserSig.licenceKey = config.getString("licenceKey");
        GenerateTestUserSig.mhkey = config.getString("mhkey");
        // This must come after the mhkey assignment above, because MHCore is initialised with the
        // value just stored.
        MHCore.getInstance().init(mWXSDKInstance.getContext(), GenerateTestUserSig.mhkey);

        // Screen values come from the second argument, not from config, and are kept in static
        // DeviceSetting fields for other code to read.
        DeviceSetting.screenHeight = info.getInteger("screenHeight");
        DeviceSetting.pixelRatio = info.getFloat("pixelRatio");
        getMLVB().setCameraMuteImage(R.drawable.wait);
    }

    // 登出
    @JSMethod
    public void logout() {
        getMLVB().logout();
    }

    // 登录
    @JSMethod
    public void login(JSONObject config, JSCallback jsCallback) {
        // The page's keys unique_id, user_nickname and avatar map to userID, userName and
        // userAvatar, and the signature is generated here from userID instead of being sent by the
        // page.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.sdkAppID = GenerateTestUserSig.SDKAPPID;
        loginInfo.userID = config.getString("unique_id");
        loginInfo.userName = config.getString("user_nickname");
        loginInfo.userAvatar = config.getString("avatar");
        loginInfo.userSig = GenerateTestUserSig.genTestUserSig(loginInfo.userID);
        getMLVB().login(loginInfo, new IMLVBLiveRoomListener.LoginCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "onError: " + errCode + errInfo);
                CallbackUtil.onCallback(errCode, errInfo, jsCallback);
            }

            @Override
            public void onSuccess() {
                // Success goes to the page as code 0 with null data, and errors as the SDK's own
                // code and message, both through CallbackUtil.
                CallbackUtil.onCallback(0, null, jsCallback);
            }
        });
    }

    // 编辑登录用户信息
    @JSMethod
    public void editLoginUser(JSONObject config) {
        Log.e(TAG, "editLoginUser: 123");
        // LoginInfo only holds the two values here; only the name and avatar reach setSelfProfile,
        // and the page gets no reply.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.userName = config.getString("user_nickname");
        loginInfo.userAvatar = config.getString("avatar");
        getMLVB().setSelfProfile(loginInfo.userName, loginInfo.userAvatar);
    }

    //====================================  登录模块 end =================================================
    //====================================  房间管理 start =================================================

    // 直播间房间管理 - 创建直播间
    @JSMethod
    public void createRoom(String roomID, JSONObject config, JSCallback jsCallback) {
        Log.e(TAG, "createRoom: " + 1);
        // The whole config object is turned into a JSON string and passed as the room's info; on
        // success the page gets the room ID that the SDK reports.
        getMLVB().createRoom(roomID, config.toJSONString(), new IMLVBLiveRoomListener.CreateRoomCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                CallbackUtil.onCallback(errCode, errInfo, jsCallback);
            }

            @Override
            public void onSuccess(String roomId) {
                CallbackUtil.onCallback(0, roomId, jsCallback);
            }
        });
    }

    // 直播间管理 - 获取直播间列表
    @JSMethod
    public void getRoomList(JSCallback callback) {
        // Only the first page is fetched: start index 0, count 10, with no way for the page to ask
        // for more.
        getMLVB().getRoomList(0, 10, new IMLVBLiveRoomListener.GetRoomListCallback() {
            @Override
            public void onSuccess(ArrayList<RoomInfo> roomInfoList) {
                // On success the page gets the RoomInfo list itself, but on error only the message
                // string with no code, so the page must tell the two apart by the kind of value it
                // receives.
                callback.invoke(roomInfoList);
            }

            @Override
            public void onError(int errCode, String errInfo) {
                callback.invoke(errInfo);
            }
        });
    }

    // 退出直播间
    @JSMethod
    public void exitRoom(JSCallback callback) {
        getMLVB().exitRoom(new IMLVBLiveRoomListener.ExitRoomCallback() {

            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "onError: " + errCode + errInfo);
                // Errors reply with code and msg, while success below replies with code 0 and no
                // msg.
                JSONObject json = new JSONObject();
                json.put("code", errCode);
                json.put("msg", errInfo);
                callback.invoke(json);
            }

            @Override
            public void onSuccess() {
                Log.e(TAG, "onError: 成功");
                JSONObject json = new JSONObject();
                json.put("code", 0);
                callback.invoke(json);
            }
        });
    }

    //====================================  房间管理 end =================================================
    //====================================  前后摄像头切换 start =================================================

    // 切换前后摄像头
    @JSMethod
    public void switchCamera() {
        getMLVB().switchCamera();
    }


    //====================================  前后摄像头切换 end =================================================
    //====================================  美颜 start =================================================
    @JSMethod
    public void setBeautyFilter(String name, Integer level) {
    }


    //====================================  美颜 end =================================================
    //====================================  主播开播管理 start =================================================

    // 开始推流
    @JSMethod
    public void resumePusher() {
        getMLVB().resumePusher();
    }

    // 停止推流
    @JSMethod
    public void pausePusher() {
        getMLVB().pausePusher();
    }

    // 是否正在推流状态
    @JSMethod
    public void isPublishing(JSCallback callback) {
        // The answer comes straight from the room instance with no callback from the SDK, and is
        // passed on as it is.
        Boolean publishing = getMLVB().isPublishing();
        Log.e(TAG, "isPublishing: " + publishing);
        callback.invoke(publishing);
    }

    //====================================  主播开播管理 end =================================================
    //====================================  主播连麦管理 start =================================================

    // 观众连麦监听
    @JSMethod
    public void audienceJoinAnchorListener(JSCallback jsCallback) {
        // No room call is made; a fixed event name "onPk" and a fixed message are passed to
        // CallbackUtil.onKeepAliveCallback with the page's callback.
        CallbackUtil.onKeepAliveCallback("onPk", "自适应", "", jsCallback);
    }

    // 观众连麦-申请连麦
    @JSMethod
    public void requestJoinAnchor(final JSCallback jsCallback) {
        // One result object is made before the request and filled by whichever outcome callback
        // fires: code 1 for accept, 0 for both reject and timeout (only msg tells them apart), or
        // the SDK error code.
        JSONObject result=new JSONObject();
        // The request is sent with an empty reason string.
        getMLVB().requestJoinAnchor("", new IMLVBLiveRoomListener.RequestJoinAnchorCallback() {
            @Override
            public void onAccept() {
                result.put("code",1);
                result.put("msg","主播同意连麦");
                jsCallback.invoke(result);
            }

            @Override
            public void onReject(String reason) {
                // The rejection reason from the anchor is not passed on; the page only gets the
                // fixed message.
                result.put("code",0);
                result.put("msg","主播拒绝连麦");
                jsCallback.invoke(result);
            }

            @Override
            public void onTimeOut() {
                result.put("code",0);
                result.put("msg","连麦超时");
                jsCallback.invoke(result);
            }

            @Override
            public void onError(int errCode, String errInfo) {
                result.put("code",errCode);
                result.put("msg",errInfo);
                jsCallback.invoke(result);
            }
        });
    }

    // 连麦-观众申请连麦回复
    @JSMethod
    public void responseJoinAnchor(JSONObject params, Boolean agree, JSCallback callback) {
        // The reply is synchronous: the SDK returns a JSONObject for the given userID with an
        // empty reason, and the page gets that object unchanged.
        JSONObject result = MLVBLiveRoom.sharedInstance(mWXSDKInstance.getContext()).responseJoinAnchor(params.getString("userID"), agree, "");
        callback.invoke(result);
    }

    // 管理员踢某人下麦
    @JSMethod
    public void kickoutJoinAnchor(String userID) {
        // No result is returned to the page, so it cannot tell whether the kick worked.
        MLVBLiveRoom.sharedInstance(mWXSDKInstance.getContext()).kickoutJoinAnchor(userID);
    }

    // 观众加入连麦
    @JSMethod
    public void joinAnchor(final JSCallback jsCallback) {
        // Success puts the string "1" as code, whereas errors put the SDK's int code, so the page
        // sees two different value types under code.
        JSONObject result = new JSONObject();
        getMLVB().joinAnchor(new IMLVBLiveRoomListener.JoinAnchorCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "joinAnchor: " + errCode + errInfo);
                result.put("code", errCode);
                result.put("msg", errInfo);
                jsCallback.invoke(result);
            }

            @Override
            public void onSuccess() {
                Log.e(TAG, "连麦成功: ");
                result.put("code", "1");
                result.put("msg", "连麦成功");
                jsCallback.invoke(result);
            }
        });
    }

    @JSMethod
    public void speak(JSONObject params, JSCallback jsCallback) {
        // The page supplies msg, type and a cmd object; type and cmd are wrapped as {"type": type,
        // "data": cmd} and sent as the custom command, with msg as the message text.
        String msg = params.getString("msg");
        String type = params.getString("type");
        JSONObject cmd = params.getJSONObject("cmd");
        JSONObject response = new JSONObject();
        response.put("type", type);
        response.put("data", cmd);
        JSONObject result = new JSONObject();
        getMLVB().sendRoomCustomMsg(response.toString(), msg, new IMLVBLiveRoomListener.SendRoomCustomMsgCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                result.put("code", errCode);
                result.put("msg", errInfo);
                jsCallback.invoke(result);
            }

            @Override
            public void onSuccess() {
                // Success is reported as code 1 with a fixed message, and errors with the SDK's
                // code and message.
                result.put("code", 1);
                result.put("msg", "发送成功");
                jsCallback.invoke(result);
            }
        });
    }

    // 观众换自己申请连麦
    @JSMethod
    public void applyLianmai() {

    }

    // 观众自己退出连麦
    @JSMethod
    public void quitJoinAnchor(final JSCallback jsCallback) {
        getMLVB().quitJoinAnchor(new IMLVBLiveRoomListener.QuitAnchorCallback() {
            public void onError(int errCode, String errInfo) {
                // Unlike requestJoinAnchor, each outcome builds its own result; success is code 1
                // and errors carry the SDK's code.
                JSONObject result = new JSONObject();
                result.put("code", errCode);
                result.put("msg", errInfo);
                jsCallback.invoke(result);
            }

            @Override
            public void onSuccess() {
                JSONObject result = new JSONObject();
                result.put("code", 1);
                result.put("msg", "成功");
                jsCallback.invoke(result);
            }
        });
    }

    //====================================  主播连麦管理 end =================================================
    //====================================  房间PK start =================================================

    // 请求PK
    @JSMethod
    public void requestRoomPk(String roomInfo, JSCallback jsCallback) {
        // roomInfo arrives as a JSON string, not an object, and is parsed with Gson; of the parsed
        // fields only userID is used for the request.
        JsonToGson.RequestRoomPK data = new Gson().fromJson(roomInfo, JsonToGson.RequestRoomPK.class);
        JSONObject result=new JSONObject();
        Log.e(TAG, "requestRoomPk: "+data.userID);
        Log.e(TAG, "requestRoomPk: "+data.toString());
        getMLVB().requestRoomPK(data.userID, new IMLVBLiveRoomListener.RequestRoomPKCallback() {
            @Override
            public void onAccept(AnchorInfo anchorInfo) {
                // Codes for this call: 1 accept with the peer's AnchorInfo as data, 2 reject with
                // the reason as data, 3 timeout, otherwise the SDK error code; data is always
                // present, as an empty string when there is nothing to send.
                result.put("code",1);
                result.put("msg","对方接受PK");
                result.put("data",anchorInfo);
                Log.e(TAG, "onAccept: "+anchorInfo.toString());
                jsCallback.invoke(result);
            }

            @Override
            public void onReject(String reason) {
                result.put("code",2);
                result.put("msg","对方拒绝PK");
                result.put("data",reason);
                jsCallback.invoke(result);
            }

            @Override
            public void onTimeOut() {
                result.put("code",3);
                result.put("msg","请求PK超时");
                result.put("data","");
                jsCallback.invoke(result);
            }

            @Override
            public void onError(int errCode, String errInfo) {
                result.put("code",errCode);
                result.put("msg",errInfo);
                result.put("data","");
                jsCallback.invoke(result);
            }
        });
    }

    // 取消PK
    @JSMethod
    public void cancelPk(JSONObject roomInfo,JSCallback jsCallback) {
        // The AnchorInfo is built from four string fields of the page's object, userID, userName,
        // userAvatar and accelerateURL, passed in that order to the constructor.
        AnchorInfo anchorInfo=new AnchorInfo(roomInfo.getString("userID"),roomInfo.getString("userName"),roomInfo.getString("userAvatar"),roomInfo.getString("accelerateURL"));
        getMLVB().quitRoomPK(anchorInfo, new IMLVBLiveRoomListener.QuitRoomPKCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                JSONObject result=new JSONObject();
                result.put("code",errCode);
                result.put("msg",errInfo);
                jsCallback.invoke(result);
            }

            @Override
            public void onSuccess() {
                JSONObject result=new JSONObject();
                // Success here is code 0, while most other calls in this module use 1 for success.
                result.put("code",0);
                result.put("msg","退出pk成功");
                jsCallback.invoke(result);
            }
        });
    }

    // 回复PK请求
    @JSMethod
    public void responseRoomPK(JSONObject params, Boolean agree, JSCallback jsCallback) {
        // Same synchronous pattern as responseJoinAnchor: the SDK's returned JSONObject for this
        // userID and an empty reason goes straight back to the page.
        JSONObject result = MLVBLiveRoom.sharedInstance(mWXSDKInstance.getContext()).responseRoomPK(params.getString("userID"), agree, "");
        jsCallback.invoke(result);
    }


    // 取消PK
    @JSMethod
    public void cancelPK(JSONObject pk) {
        // Differs from cancelPk only in letter case, so the page must use the exact name; this one
        // converts the whole object to AnchorInfo with fastjson and only logs the outcome, so the
        // page gets no reply.
        AnchorInfo anchorInfo = JSON.toJavaObject(pk, AnchorInfo.class);
        getMLVB().quitRoomPK(anchorInfo, new IMLVBLiveRoomListener.QuitRoomPKCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "onError: 123123");

            }

            @Override
            public void onSuccess() {
                Log.e(TAG, "onSuccess: 123123");

            }
        });
    }

    //====================================  房间PK end =================================================
    //====================================  房间内部信令管理 start =================================================
    // 自定义人数
    @JSMethod
    public void customPeopleNum() {

    }

    // 设置自定义信息
    @JSMethod
    public void setCustomInfo(String key, Object val) {
        // Always uses the SET operation on a single key; the outcome is only logged and the page
        // gets no callback.
        getMLVB().setCustomInfo(MLVBCommonDef.CustomFieldOp.SET, key, val, new IMLVBLiveRoomListener.SetCustomInfoCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "onError: " + errCode + errInfo);
            }

            @Override
            public void onSuccess() {
                Log.e(TAG, "onSuccess: 设置成功");
            }
        });
    }

    // 获取自定义信息
    @JSMethod
    public void getCustomInfo(String key, JSCallback jsCallback) {
        // The SDK returns the whole custom-info map and the key is applied afterwards on this
        // side.
        getMLVB().getCustomInfo(new IMLVBLiveRoomListener.GetCustomInfoCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "onError: " + errCode + errInfo);
                CallbackUtil.onCallback(errCode, errInfo, jsCallback);
            }

            @Override
            public void onGetCustomInfo(Map<String, Object> map) {
                // A non-empty key returns that entry's value, or null if the map has no such key;
                // an empty key returns the whole map as its toString text rather than as a JSON
                // object.
                if (!"".equals(key)) {
                    jsCallback.invoke(map.get(key));
                } else {
                    jsCallback.invoke(map.toString());
                }
            }
        });
    }

    //====================================  房间内部信令管理 end =================================================

    //====================================  Private Function Module start =================================================

    private MLVBLiveRoom getMLVB() {
        // The shared instance is looked up again on every call from the current page instance's
        // context; the module keeps no reference to it between calls.
        return MLVBLiveRoom.sharedInstance(mWXSDKInstance.getContext());
    }

    //====================================  Private Function Module end =================================================

}
