// Stand-in for the MLVB live-room component's IMLVBLiveRoomListener: the room events a device receives, and the
// callbacks of MLVBLiveRoom's calls (each callback's onError gets an error code and text).
package com.jaltavio.txlive.room.liveroom;

import android.os.Bundle;

import com.jaltavio.txlive.room.liveroom.roomutil.commondef.AnchorInfo;
import com.jaltavio.txlive.room.liveroom.roomutil.commondef.RoomInfo;

import java.util.ArrayList;
import java.util.Map;

public interface IMLVBLiveRoomListener {
    void onError(int errCode, String errMsg);

    void onAnchorEnter(AnchorInfo anchorInfo);

    void onAnchorExit(AnchorInfo anchorInfo);

    void onRequestJoinAnchor(AnchorInfo anchorInfo, String reason);

    void onKickoutJoinAnchor();

    void onRequestRoomPK(AnchorInfo anchorInfo);

    void onQuitRoomPK(AnchorInfo anchorInfo);

    void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar, String cmd, String message);

    interface ErrorCallback {
        void onError(int errCode, String errInfo);
    }

    interface LoginCallback extends ErrorCallback {
        void onSuccess();
    }

    interface CreateRoomCallback extends ErrorCallback {
        void onSuccess(String roomId);
    }

    interface GetRoomListCallback extends ErrorCallback {
        void onSuccess(ArrayList<RoomInfo> roomInfoList);
    }

    interface EnterRoomCallback extends ErrorCallback {
        void onSuccess();
    }

    interface ExitRoomCallback extends ErrorCallback {
        void onSuccess();
    }

    interface PlayCallback extends ErrorCallback {
        void onBegin();

        void onEvent(int event, Bundle param);
    }

    interface RequestJoinAnchorCallback extends ErrorCallback {
        void onAccept();

        void onReject(String reason);

        void onTimeOut();
    }

    interface JoinAnchorCallback extends ErrorCallback {
        void onSuccess();
    }

    interface QuitAnchorCallback extends ErrorCallback {
        void onSuccess();
    }

    interface RequestRoomPKCallback extends ErrorCallback {
        void onAccept(AnchorInfo anchorInfo);

        void onReject(String reason);

        void onTimeOut();
    }

    interface QuitRoomPKCallback extends ErrorCallback {
        void onSuccess();
    }

    interface SendRoomCustomMsgCallback extends ErrorCallback {
        void onSuccess();
    }

    interface SetCustomInfoCallback extends ErrorCallback {
        void onSuccess();
    }

    interface GetCustomInfoCallback extends ErrorCallback {
        void onGetCustomInfo(Map<String, Object> customInfo);
    }
}
