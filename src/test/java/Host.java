/*
 * Starts the plug-in as the host would and hands out its modules. start must run before module,
 * since module reads the static plugin entry and page that start sets. Both are static, so each
 * call to start replaces them for the tests that follow.
 */
import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import io.dcloud.PandoraEntry;
import io.dcloud.weex.AppHookProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the uni-app host's part under Robolectric: reads the plug-in's registration, calls its hook
 * at application start, opens the host's entry page and creates the modules registered there.
 */
final class Host {
    static JSONObject plugin;
    static Activity page;

    static void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream registration = new ByteArrayOutputStream();
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            in.transferTo(registration);
        }
        // Only the first entry of nativePlugins is used; its hooksClass gets onCreate with the
        // application before any page exists.
        plugin = JSON.parseObject(registration.toString("UTF-8")).getJSONArray("nativePlugins").getJSONObject(0);
        ((AppHookProxy) Class.forName(plugin.getString("hooksClass")).getDeclaredConstructor().newInstance())
                .onCreate(application);
        // setup drives the entry activity through create, start and resume, so modules get a live
        // activity as their context.
        page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
    }

    /** The module registered under name, made for the page. */
    static WXModule module(String name) throws Exception {
        JSONArray modules = plugin.getJSONArray("plugins");
        for (int i = 0; i < modules.size(); i++) {
            if (modules.getJSONObject(i).getString("name").equals(name)) {
                WXModule module = (WXModule) Class.forName(modules.getJSONObject(i).getString("class"))
                        .getDeclaredConstructor().newInstance();
                // Each call makes a new module instance, bound to a fresh WXSDKInstance on the
                // shared page.
                module.mUniSDKInstance = new WXSDKInstance(page);
                return module;
            }
        }
        throw new IllegalArgumentException("no module " + name);
    }
}
