// Stand-in for the MLVB live-room component's AnchorInfo (a publishing user of a room).
package com.jaltavio.txlive.room.liveroom.roomutil.commondef;

public class AnchorInfo {
    public String userID;
    public String userName;
    public String userAvatar;
    public String accelerateURL;

    public AnchorInfo() {
    }

    public AnchorInfo(String userID, String userName, String userAvatar, String accelerateURL) {
        this.userID = userID;
        this.userName = userName;
        this.userAvatar = userAvatar;
        this.accelerateURL = accelerateURL;
    }

    @Override
    public String toString() {
        return "AnchorInfo{userID=" + userID + ", userName=" + userName + ", userAvatar=" + userAvatar
                + ", accelerateURL=" + accelerateURL + "}";
    }
}
