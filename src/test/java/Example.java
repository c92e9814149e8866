import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the uni-app host's part, under Robolectric as the device. It reads the plug-in's
 * registration, calls the hook at application start, opens the host's entry page, creates the
 * module named there and calls one of its @JSMethods as the JS bridge does:
 * mvn -q test -Dtest=Example -Dmodule=md-main -Dcall=login -Doptions='{"user":"ann"}'
 * Each reply is printed as one JSON line until the final one or -Dseconds (default 10) pass, then
 * any activity the call started.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String moduleName = System.getProperty("module", "md-main");
        String call = System.getProperty("call", "login");
        JSONObject options = JSON.parseObject(System.getProperty("options", "{}"));
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));

        Host.start();
        WXModule module = Host.module(moduleName);

        CountDownLatch done = new CountDownLatch(1);
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(JSON.toJSONString(data, SerializerFeature.MapSortField));
                done.countDown();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(JSON.toJSONString(data, SerializerFeature.MapSortField));
            }
        };
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(call) && m.isAnnotationPresent(JSMethod.class)) method = m;
        }
        if (method == null) throw new IllegalArgumentException("no @JSMethod " + call);
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean replies = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == JSCallback.class) {
                args[i] = callback;
                replies = true;
            } else {
                args[i] = options;
            }
        }
        method.invoke(module, args);
        if (replies) done.await(seconds, TimeUnit.SECONDS);

        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            JSONObject line = new JSONObject();
            line.put("startedActivity", started.toUri(0));
            System.out.println(line.toJSONString());
        }
    }
}
