// Stand-in for the MLVB live-room component's MLVBCommonDef (the custom-info operations).
package com.jaltavio.txlive.room.liveroom.roomutil.commondef;

public class MLVBCommonDef {
    /**
     * The component's real CustomFieldOp also has INC and DEC; this stub keeps only SET.
     */
    public enum CustomFieldOp {
        SET
    }
}
