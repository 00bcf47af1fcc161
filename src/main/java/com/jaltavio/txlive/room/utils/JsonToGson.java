package com.jaltavio.txlive.room.utils;

/**
 * Gson targets for the JSON strings JS passes in.
 */
public class JsonToGson {

    /**
     * The field name has to match the JSON key "userID".
     */
    public static class RequestRoomPK {
        public String userID;

        @Override
        public String toString() {
            return "RequestRoomPK{userID=" + userID + "}";
        }
    }
}
