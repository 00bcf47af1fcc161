// Stand-in for the MLVB live-room component's RoomInfo (one entry of the room list).
package com.jaltavio.txlive.room.liveroom.roomutil.commondef;

public class RoomInfo {
    public String roomID;
    public String roomInfo;
    public String roomCreator;
    public int audienceCount;
}
