/*
 * Checks, through the md-main module's bridge methods, that login stores its options as JSON under
 * loginInfo, logout deletes that key, and syncLocation overwrites currentLocation. Each test
 * starts the host afresh and reads the md_cache preferences file directly rather than through
 * Cache, so it sees exactly what was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.md.lib.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2-4: login, logout and location sync keep their state in the app's Cache. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private main module;
    private SharedPreferences store;

    @Before
    public void start() throws Exception {
        Host.start();
        module = (main) Host.module("md-main");
        // Same file name and mode as Cache uses, so this handle reads the module's writes.
        store = RuntimeEnvironment.getApplication().getSharedPreferences("md_cache", Context.MODE_PRIVATE);
    }

    private static void assertSuccess(Replies replies) throws Exception {
        // Both reply fields are compared as strings, and code "1" marks success in the module's
        // replies.
        assertEquals("1", replies.last().getString("code"));
        assertEquals("成功", replies.last().getString("msg"));
    }

    @Test
    public void loginKeepsTheOptions() throws Exception {
        Replies replies = new Replies();
        module.login(JSON.parseObject("{\"user\":\"ann\",\"token\":\"t1\"}"), replies);
        assertSuccess(replies);
        JSONObject kept = JSON.parseObject(store.getString("loginInfo", null));
        assertEquals("ann", kept.getString("user"));
        assertEquals("t1", kept.getString("token"));
    }

    @Test
    public void logoutRemovesTheLogin() throws Exception {
        // This login's reply is discarded; only the key it stores matters for the logout check.
        module.login(JSON.parseObject("{\"user\":\"ann\"}"), new Replies());
        Replies replies = new Replies();
        module.logout(new JSONObject(), replies);
        assertSuccess(replies);
        assertFalse(store.contains("loginInfo"));
    }

    @Test
    public void syncLocationKeepsOnlyTheLatest() throws Exception {
        module.syncLocation(JSON.parseObject("{\"lat\":\"1\"}"), new Replies());
        Replies replies = new Replies();
        module.syncLocation(JSON.parseObject("{\"lat\":\"2\"}"), replies);
        assertSuccess(replies);
        // The second sync with lat 2 replaces the first rather than merging with it, so the stored
        // lat reads 2.
        assertEquals("2", JSON.parseObject(store.getString("currentLocation", null)).getString("lat"));
    }
}
