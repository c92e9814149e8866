// Stand-in for the uni-app runtime (not served by any registry): the JS function a module replies to.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Replies once; the JS function is released after it. */
    void invoke(Object data);

    /** Replies and keeps the JS function for later replies. */
    void invokeAndKeepAlive(Object data);
}
