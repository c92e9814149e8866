// Stand-in for the uni-app runtime (not served by any registry): the hook the host calls at application start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
