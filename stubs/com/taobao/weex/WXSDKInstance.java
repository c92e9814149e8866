// Stand-in for the uni-app runtime (not served by any registry): the page instance a module belongs to.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's Activity. */
    public Context getContext() {
        return context;
    }
}
