// Stand-in for the MLVB live-room component's LoginInfo (who logs in, and the signature that admits them).
package com.jaltavio.txlive.room.liveroom.roomutil.commondef;

public class LoginInfo {
    public int sdkAppID;
    public String userID;
    public String userName;
    public String userAvatar;
    public String userSig;
}
