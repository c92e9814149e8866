/*
 * Checks that Host.start, through the registered hook, sets md's shared statics: the application,
 * its package name and a WeChat API. wxinited is true only when WeChat.install has first put a
 * signed WeChat package and provider on the device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.md.lib.md;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the host starts the plug-in through its registration. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSetsTheSharedStaticsWithoutWeChat() throws Exception {
        Host.start();
        assertSame(RuntimeEnvironment.getApplication(), md.ctx);
        assertEquals("com.talvania.kh", md.pkg);
        assertNotNull(md.api);
        assertFalse(md.wxinited);
    }

    @Test
    public void startFindsWeChatWhenItIsInstalled() throws Exception {
        WeChat.install();
        Host.start();
        assertTrue(md.wxinited);
    }
}
