import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** A JS function as the host hands it to a module: keeps what the module replies. */
class Replies implements JSCallback {
    final List<JSONObject> keptAlive = new CopyOnWriteArrayList<>();
    private final CompletableFuture<JSONObject> last = new CompletableFuture<>();

    @Override
    public void invoke(Object data) {
        last.complete((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        keptAlive.add((JSONObject) data);
    }

    /** The final reply. */
    JSONObject last() throws Exception {
        return last.get(60, TimeUnit.SECONDS);
    }

    boolean replied() {
        return last.isDone();
    }
}
