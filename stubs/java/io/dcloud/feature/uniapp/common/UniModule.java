// Stand-in for the uni-app host's UniModule (the base of a native module; the host sets mWXSDKInstance).
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public class UniModule {
    public WXSDKInstance mWXSDKInstance;
}
