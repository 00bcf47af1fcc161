// Stand-in for the uni-app host's JSCallback (answers a JS call once, or keeps it alive for more answers).
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
