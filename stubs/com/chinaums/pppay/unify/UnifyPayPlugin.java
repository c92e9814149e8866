// Stand-in for the China UMS unified-pay SDK (not served by any registry), a pay service: it takes
// requests, starts nothing and never reports paid.
package com.chinaums.pppay.unify;

import android.content.Context;

public class UnifyPayPlugin {
    private static UnifyPayPlugin instance;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    /** Holds no WeChat app id. */
    public String getAppId() {
        return null;
    }

    public void sendPayRequest(UnifyPayRequest request) {
    }
}
