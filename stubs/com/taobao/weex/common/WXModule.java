// Stand-in for the uni-app runtime (not served by any registry): the base class of a JS-callable module.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    /** Set by the host when it creates the module for a page. */
    public WXSDKInstance mUniSDKInstance;

    /** The host forwards its Activity's results here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
