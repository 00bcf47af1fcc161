// Stand-in for the MLVB live-room component (MLVBLiveRoom). In use it is a client of a cloud room service, IM and
// a camera pusher/player; here it is one in-process room service whose state is computed from the calls it gets.
// A join or PK request is answered by the one it asks (the room's creator, the PK target) only.
// What other devices would receive is delivered to the one listener set on it (a loopback), so one script can play
// anchor and audience: the device is in one room at a time, and the logged-in user is the sender of every call. Callbacks come on the main thread.
// getBeautyManager() gives a stand-in for the device's beauty engine, which keeps and logs each setting's last value.
package com.jaltavio.txlive.room.liveroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.AnchorInfo;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.LoginInfo;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.MLVBCommonDef;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.RoomInfo;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class MLVBLiveRoom {
    private static final String TAG = "MLVBLiveRoom";
    private static final long ANSWER_TIMEOUT_MS = 10000;
    private static final int STREAM_WIDTH = 720, STREAM_HEIGHT = 1280, PK_STREAM_HEIGHT = 640;
    private static MLVBLiveRoom sInstance;

    private static class Room {
        final String id, info, creator;
        final List<String> coHosts = new ArrayList<>();
        final Set<String> audience = new LinkedHashSet<>();
        final Map<String, Object> custom = new HashMap<>();
        String pk; // the anchor this room's creator is in a PK with

        Room(String id, String info, String creator) {
            this.id = id;
            this.info = info;
            this.creator = creator;
        }
    }

    private static class Request {
        final Object callback;
        final String target;
        Runnable timeout;

        Request(Object callback, String target) {
            this.callback = callback;
            this.target = target;
        }
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, LoginInfo> mUsers = new HashMap<>();
    private final Map<String, Room> mRooms = new LinkedHashMap<>();
    private final Map<String, Request> mJoinRequests = new HashMap<>();
    private final Map<String, Request> mPkRequests = new HashMap<>();
    private final Map<String, TXCloudVideoView> mRemoteViews = new HashMap<>();
    private final Map<String, Object> mBeautySettings = new LinkedHashMap<>();
    private final TXBeautyManager mBeautyManager = (TXBeautyManager) Proxy.newProxyInstance(
            TXBeautyManager.class.getClassLoader(), new Class<?>[]{TXBeautyManager.class}, (proxy, method, args) -> {
                Object value = args == null ? null : args[0];
                mBeautySettings.put(method.getName(), value);
                Log.i(TAG, "beauty " + method.getName() + " = " + value);
                return method.getReturnType() == int.class ? 0 : null;
            });
    private IMLVBLiveRoomListener mListener;
    private LoginInfo mSelf;
    private Room mRoom;
    private Room mPlayRoom;
    private IMLVBLiveRoomListener.PlayCallback mPlayCallback;
    private TXCloudVideoView mPreviewView;
    private boolean mFrontCamera = true;
    private boolean mPaused;
    private int mMuteImageId;
    private Bitmap mPushedImage;

    private MLVBLiveRoom(Context context) {
        mContext = context;
    }

    /** One room service per application: a new application (as in each test) starts with no users and rooms. */
    public static synchronized MLVBLiveRoom sharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new MLVBLiveRoom(app);
        }
        return sInstance;
    }

    public void setListener(IMLVBLiveRoomListener listener) {
        mListener = listener;
    }

    public void login(LoginInfo loginInfo, IMLVBLiveRoomListener.LoginCallback callback) {
        if (failed(TextUtils.isEmpty(loginInfo.userID) || TextUtils.isEmpty(loginInfo.userSig)
                ? "login needs a user ID and a user sig" : null, callback)) {
            return;
        }
        mSelf = loginInfo;
        mUsers.put(loginInfo.userID, loginInfo);
        Log.i(TAG, "login: " + loginInfo.userID);
        post(callback::onSuccess);
    }

    public void logout() {
        Log.i(TAG, "logout: " + (mSelf == null ? "nobody logged in" : mSelf.userID));
        mSelf = null;
    }

    public void setSelfProfile(String userName, String userAvatar) {
        if (mSelf != null) {
            mSelf.userName = userName;
            mSelf.userAvatar = userAvatar;
        }
    }

    public void createRoom(String roomID, String roomInfo, IMLVBLiveRoomListener.CreateRoomCallback callback) {
        if (failed(mSelf == null ? "not logged in" : mRooms.containsKey(roomID) ? "room " + roomID + " exists" : null, callback)) {
            return;
        }
        Room room = new Room(roomID, roomInfo, mSelf.userID);
        mRooms.put(roomID, room);
        mRoom = room;
        mPaused = false;
        Log.i(TAG, "createRoom: " + roomID + " pushed by " + mSelf.userID);
        post(() -> callback.onSuccess(roomID));
    }

    public void getRoomList(int index, int count, IMLVBLiveRoomListener.GetRoomListCallback callback) {
        ArrayList<RoomInfo> list = new ArrayList<>();
        List<Room> rooms = new ArrayList<>(mRooms.values());
        for (Room room : rooms.subList(Math.min(index, rooms.size()), Math.min(index + count, rooms.size()))) {
            RoomInfo info = new RoomInfo();
            info.roomID = room.id;
            info.roomInfo = room.info;
            info.roomCreator = room.creator;
            info.audienceCount = room.audience.size();
            list.add(info);
        }
        post(() -> callback.onSuccess(list));
    }

    public void enterRoom(String roomID, TXCloudVideoView view, IMLVBLiveRoomListener.EnterRoomCallback callback,
                          IMLVBLiveRoomListener.PlayCallback playCallback) {
        Room room = mRooms.get(roomID);
        if (failed(mSelf == null ? "not logged in" : room == null ? "no room " + roomID : null, callback)) {
            return;
        }
        room.audience.add(mSelf.userID);
        mRoom = room;
        mPlayRoom = room;
        mPlayCallback = playCallback;
        Log.i(TAG, "enterRoom: " + mSelf.userID + " plays " + roomID);
        post(callback::onSuccess);
        post(playCallback::onBegin);
        sendResolution(room);
    }

    public void exitRoom(IMLVBLiveRoomListener.ExitRoomCallback callback) {
        Room room = room();
        if (failed(needRoom(), callback)) {
            return;
        }
        String me = mSelf.userID;
        mRoom = null;
        room.audience.remove(me);
        if (mPlayRoom == room) {
            mPlayRoom = null;
            mPlayCallback = null;
        }
        if (room.coHosts.remove(me)) {
            AnchorInfo anchor = anchor(me);
            deliver(l -> l.onAnchorExit(anchor));
        }
        if (room.creator.equals(me)) {
            mRooms.remove(room.id);
            endPk(room);
            if (!room.audience.isEmpty()) {
                deliver(l -> l.onError(-1, "room " + room.id + " was closed by its anchor"));
            }
        }
        Log.i(TAG, "exitRoom: " + me + " left " + room.id);
        post(callback::onSuccess);
    }

    public void requestJoinAnchor(String reason, IMLVBLiveRoomListener.RequestJoinAnchorCallback callback) {
        if (failed(needRoom(), callback)) {
            return;
        }
        String from = mSelf.userID;
        request(mJoinRequests, from, new Request(callback, room().creator), callback::onTimeOut);
        AnchorInfo anchor = anchor(from);
        deliver(l -> l.onRequestJoinAnchor(anchor, reason));
    }

    public JSONObject responseJoinAnchor(String userID, boolean agree, String reason) {
        Request request = answerAsked(mJoinRequests, userID);
        if (request == null) {
            return result(-1, "no join request from " + userID + " to this user", userID, agree);
        }
        IMLVBLiveRoomListener.RequestJoinAnchorCallback callback = (IMLVBLiveRoomListener.RequestJoinAnchorCallback) request.callback;
        post(() -> {
            if (agree) {
                callback.onAccept();
            } else {
                callback.onReject(reason);
            }
        });
        return result(0, agree ? "accepted" : "rejected", userID, agree);
    }

    public void joinAnchor(IMLVBLiveRoomListener.JoinAnchorCallback callback) {
        Room room = room();
        if (failed(needRoom(), callback)) {
            return;
        }
        String me = mSelf.userID;
        if (!isPusher(room, me)) {
            room.coHosts.add(me);
        }
        AnchorInfo anchor = anchor(me);
        Log.i(TAG, "joinAnchor: " + me + " pushes in " + room.id);
        post(callback::onSuccess);
        deliver(l -> l.onAnchorEnter(anchor));
    }

    public void quitJoinAnchor(IMLVBLiveRoomListener.QuitAnchorCallback callback) {
        Room room = room();
        String problem = needRoom();
        if (failed(problem == null && !room.coHosts.contains(mSelf.userID) ? "not a co-host" : problem, callback)) {
            return;
        }
        room.coHosts.remove(mSelf.userID);
        AnchorInfo anchor = anchor(mSelf.userID);
        post(callback::onSuccess);
        deliver(l -> l.onAnchorExit(anchor));
    }

    public void kickoutJoinAnchor(String userID) {
        Room room = room();
        if (room == null || !room.coHosts.remove(userID)) {
            Log.w(TAG, "kickoutJoinAnchor: " + userID + " is not a co-host here");
            return;
        }
        AnchorInfo anchor = anchor(userID);
        deliver(IMLVBLiveRoomListener::onKickoutJoinAnchor);
        deliver(l -> l.onAnchorExit(anchor));
    }

    public void requestRoomPK(String userID, IMLVBLiveRoomListener.RequestRoomPKCallback callback) {
        Room mine = mSelf == null ? null : createdBy(mSelf.userID);
        Room other = createdBy(userID);
        if (failed(mine == null ? "only an anchor may request a PK"
                : other == null || other == mine ? userID + " is not the anchor of another room" : null, callback)) {
            return;
        }
        String from = mSelf.userID;
        request(mPkRequests, from, new Request(callback, userID), callback::onTimeOut);
        AnchorInfo anchor = anchor(from);
        deliver(l -> l.onRequestRoomPK(anchor));
    }

    public JSONObject responseRoomPK(String userID, boolean agree, String reason) {
        Request request = answerAsked(mPkRequests, userID);
        if (request == null) {
            return result(-1, "no PK request from " + userID + " to this user", userID, agree);
        }
        IMLVBLiveRoomListener.RequestRoomPKCallback callback = (IMLVBLiveRoomListener.RequestRoomPKCallback) request.callback;
        Room from = createdBy(userID), to = createdBy(request.target);
        if (agree && from != null && to != null) {
            from.pk = request.target;
            to.pk = userID;
            AnchorInfo other = anchor(request.target);
            post(() -> callback.onAccept(other));
            sendResolution(from);
            sendResolution(to);
        } else {
            post(() -> callback.onReject(agree ? "room closed" : reason));
        }
        return result(0, agree ? "accepted" : "rejected", userID, agree);
    }

    public void quitRoomPK(AnchorInfo anchorInfo, IMLVBLiveRoomListener.QuitRoomPKCallback callback) {
        Room mine = mSelf == null ? null : createdBy(mSelf.userID);
        if (failed(mine == null || mine.pk == null || !mine.pk.equals(anchorInfo.userID)
                ? "no PK with " + anchorInfo.userID : null, callback)) {
            return;
        }
        endPk(mine);
        AnchorInfo anchor = anchor(mSelf.userID);
        post(callback::onSuccess);
        deliver(l -> l.onQuitRoomPK(anchor));
    }

    public void sendRoomCustomMsg(String cmd, String message, IMLVBLiveRoomListener.SendRoomCustomMsgCallback callback) {
        Room room = room();
        if (failed(needRoom(), callback)) {
            return;
        }
        LoginInfo me = mSelf;
        post(callback::onSuccess);
        deliver(l -> l.onRecvRoomCustomMsg(room.id, me.userID, me.userName, me.userAvatar, cmd, message));
    }

    public void setCustomInfo(MLVBCommonDef.CustomFieldOp op, String key, Object value,
                              IMLVBLiveRoomListener.SetCustomInfoCallback callback) {
        Room room = room();
        if (failed(needRoom(), callback)) {
            return;
        }
        room.custom.put(key, value);
        post(callback::onSuccess);
    }

    public void getCustomInfo(IMLVBLiveRoomListener.GetCustomInfoCallback callback) {
        Room room = room();
        if (failed(needRoom(), callback)) {
            return;
        }
        Map<String, Object> custom = new HashMap<>(room.custom);
        post(() -> callback.onGetCustomInfo(custom));
    }

    /**
     * Only keeps the camera side and the view; the SDK component opens the camera and draws its
     * preview into the view.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        mFrontCamera = frontCamera;
        mPreviewView = view;
        Log.i(TAG, "startLocalPreview: " + (frontCamera ? "front" : "back") + " camera");
    }

    public void stopLocalPreview() {
        mPreviewView = null;
        Log.i(TAG, "stopLocalPreview");
    }

    /**
     * Flips a flag only; the SDK component switches the camera it captures from.
     */
    public void switchCamera() {
        mFrontCamera = !mFrontCamera;
        Log.i(TAG, "switchCamera: " + (mFrontCamera ? "front" : "back") + " camera");
    }

    public void setCameraMuteImage(int resId) {
        mMuteImageId = resId;
    }

    /**
     * Only decodes the mute image and sets a flag; the SDK component stops pushing the camera and
     * pushes the mute image in its place.
     */
    public void pausePusher() {
        mPaused = true;
        mPushedImage = mMuteImageId == 0 ? null : BitmapFactory.decodeResource(mContext.getResources(), mMuteImageId);
        Log.i(TAG, "pausePusher: pushing " + (mPushedImage == null ? "no picture"
                : "the mute image " + mPushedImage.getWidth() + "x" + mPushedImage.getHeight()));
    }

    public void resumePusher() {
        mPaused = false;
        mPushedImage = null;
        Log.i(TAG, "resumePusher: pushing the camera");
    }

    public boolean isPublishing() {
        Room room = room();
        return room != null && isPusher(room, mSelf.userID) && !mPaused;
    }

    /**
     * Only keeps the view and posts onBegin and a resolution event; the SDK component plays the
     * anchor's stream into the view.
     */
    public void startRemoteView(AnchorInfo anchorInfo, TXCloudVideoView view, IMLVBLiveRoomListener.PlayCallback callback) {
        Room room = room();
        String id = anchorInfo.userID;
        if (room == null || !(isPusher(room, id) || id.equals(room.pk))) {
            post(() -> callback.onError(-1, id + " does not publish in this room"));
            return;
        }
        mRemoteViews.put(id, view);
        Log.i(TAG, "startRemoteView: " + id);
        post(callback::onBegin);
        Bundle param = resolution(false);
        post(() -> callback.onEvent(TXLiveConstants.PLAY_EVT_CHANGE_RESOLUTION, param));
    }

    public void stopRemoteView(AnchorInfo anchorInfo) {
        mRemoteViews.remove(anchorInfo.userID);
        Log.i(TAG, "stopRemoteView: " + anchorInfo.userID);
    }

    public TXBeautyManager getBeautyManager() {
        return mBeautyManager;
    }

    private Room room() {
        return mSelf == null ? null : mRoom;
    }

    private String needRoom() {
        return mSelf == null ? "not logged in" : room() == null ? "not in a room" : null;
    }

    private Room createdBy(String userID) {
        for (Room room : mRooms.values()) {
            if (room.creator.equals(userID)) {
                return room;
            }
        }
        return null;
    }

    private static boolean isPusher(Room room, String userID) {
        return room.creator.equals(userID) || room.coHosts.contains(userID);
    }

    private AnchorInfo anchor(String userID) {
        LoginInfo user = mUsers.get(userID);
        return new AnchorInfo(userID, user == null ? null : user.userName, user == null ? null : user.userAvatar,
                "loopback://" + userID);
    }

    private void endPk(Room room) {
        Room other = room.pk == null ? null : createdBy(room.pk);
        room.pk = null;
        sendResolution(room);
        if (other != null && room.creator.equals(other.pk)) {
            other.pk = null;
            sendResolution(other);
        }
    }

    /** Sends the played stream's size again: full height while the room's anchor is alone, halved in a PK. */
    private void sendResolution(Room room) {
        IMLVBLiveRoomListener.PlayCallback callback = mPlayCallback;
        if (callback != null && mPlayRoom == room) {
            Bundle param = resolution(room.pk != null);
            post(() -> callback.onEvent(TXLiveConstants.PLAY_EVT_CHANGE_RESOLUTION, param));
        }
    }

    private static Bundle resolution(boolean pk) {
        Bundle param = new Bundle();
        param.putInt(TXLiveConstants.EVT_PARAM1, STREAM_WIDTH);
        param.putInt(TXLiveConstants.EVT_PARAM2, pk ? PK_STREAM_HEIGHT : STREAM_HEIGHT);
        return param;
    }

    private void request(Map<String, Request> requests, String from, Request request, Runnable onTimeOut) {
        answer(requests, from);
        request.timeout = () -> {
            requests.remove(from);
            onTimeOut.run();
        };
        requests.put(from, request);
        mHandler.postDelayed(request.timeout, ANSWER_TIMEOUT_MS);
    }

    private Request answer(Map<String, Request> requests, String from) {
        Request request = requests.remove(from);
        if (request != null) {
            mHandler.removeCallbacks(request.timeout);
        }
        return request;
    }

    /** Takes out the request from {@code from} if the logged-in user is the one it asks; null otherwise. */
    private Request answerAsked(Map<String, Request> requests, String from) {
        Request request = requests.get(from);
        return request == null || mSelf == null || !request.target.equals(mSelf.userID) ? null : answer(requests, from);
    }

    private static JSONObject result(int code, String msg, String userID, boolean agree) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("userID", userID);
        result.put("agree", agree);
        return result;
    }

    private boolean failed(String problem, IMLVBLiveRoomListener.ErrorCallback callback) {
        if (problem == null) {
            return false;
        }
        Log.w(TAG, problem);
        if (callback != null) {
            post(() -> callback.onError(-1, problem));
        }
        return true;
    }

    private void deliver(Consumer<IMLVBLiveRoomListener> event) {
        IMLVBLiveRoomListener listener = mListener;
        if (listener != null) {
            post(() -> event.accept(listener));
        }
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
