/*
 * Tests, under Robolectric, how the md-main and md-unifypay modules talk to WeChat: text, image,
 * webpage and mini-program shares, mini-program launches, pay, and the responses that
 * WXEntryActivity hands back. Most tests call startWithWeChat first, which installs the WeChat
 * fake, starts the host and begins recording what is sent. Outgoing requests are then read back
 * from WeChat.sent and WeChat.queries, and module replies from a Replies object. The static
 * pay.PayCallback field is shared between the pay module and WXEntryActivity, so a test that
 * checks routing sets it on purpose.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.md.lib.main;
import com.md.unifypay.pay;
import com.talvania.kh.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import io.dcloud.PandoraEntry;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 16-21: shares, mini-program launch and pay through WeChat, and what WeChat sends back. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /**
     * Order matters here: the fake must be installed before Host.start so the module finds WeChat,
     * and recording starts after it, so only the test's own calls land in WeChat.sent and
     * WeChat.queries.
     */
    private static main startWithWeChat() throws Exception {
        WeChat.install();
        Host.start();
        WeChat.recordRequests();
        return (main) Host.module("md-main");
    }

    /**
     * Writes a real 400x300 PNG into the app cache and returns its file: URI, so shares have a
     * picture that can be fetched to build thumbData.
     */
    private static String picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    /**
     * Requires a success reply (code 1) and returns the newest recorded request, which assumes
     * shareWx sends before this method returns.
     */
    private static SendMessageToWX.Req share(main module, String options) throws Exception {
        Replies replies = new Replies();
        module.shareWx(JSON.parseObject(options), replies);
        assertEquals(1, replies.last().getIntValue("code"));
        return (SendMessageToWX.Req) WeChat.sent.get(WeChat.sent.size() - 1);
    }

    @Test
    public void textShareReachesWeChat() throws Exception {
        main module = startWithWeChat();
        share(module, "{\"type\":\"text\",\"sendto\":\"friend\",\"desc\":\"hello\"}");
        // Besides the recorded request, the share must also start an Activity in WeChat's package
        // whose extras decode back into the same request.
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendMessageToWX.Req received = new SendMessageToWX.Req(toWeChat.getExtras());
        // The "friend" option maps to the chat scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, received.scene);
        assertEquals("hello", ((WXTextObject) received.message.mediaObject).text);
    }

    @Test
    public void imageAndWebpageSharesCarryAThumbnail() throws Exception {
        main module = startWithWeChat();
        String pic = picture();
        // The "timeline" option maps to the timeline scene.
        SendMessageToWX.Req image = share(module, "{\"type\":\"image\",\"sendto\":\"timeline\",\"pic\":\"" + pic + "\"}");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, image.scene);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_IMAGE, image.message.getType());
        assertTrue(image.message.thumbData.length > 0);

        // An empty type falls through to a webpage share, as the cast to WXWebpageObject shows,
        // and it carries url, title and desc.
        SendMessageToWX.Req page = share(module, "{\"type\":\"\",\"sendto\":\"friend\",\"pic\":\"" + pic
                + "\",\"url\":\"https://example.com/a\",\"title\":\"T\",\"desc\":\"D\"}");
        assertEquals(SendMessageToWX.Req.WXSceneSession, page.scene);
        assertEquals("https://example.com/a", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertEquals("T", page.message.title);
        assertEquals("D", page.message.description);
        assertTrue(page.message.thumbData.length > 0);
    }

    @Test
    public void miniProgramShareGoesToAChat() throws Exception {
        main module = startWithWeChat();
        SendMessageToWX.Req req = share(module, "{\"type\":\"miniProgram\",\"sendto\":\"timeline\",\"pic\":\"" + picture()
                + "\",\"url\":\"https://example.com\",\"username\":\"gh_1\",\"path\":\"pages/a\",\"minitype\":\"test\",\"title\":\"T\"}");
        // Although the options ask for "timeline", a mini-program share is expected in the chat
        // scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("gh_1", mini.userName);
        assertEquals("pages/a", mini.path);
        // The "test" minitype becomes MINIPROGRAM_TYPE_TEST.
        assertEquals(WXMiniProgramObject.MINIPROGRAM_TYPE_TEST, mini.miniprogramType);
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void shareOfAPictureThatCannotBeFetchedFailsWithoutSending() throws Exception {
        main module = startWithWeChat();
        // gone.png is never written, so fetching the picture fails; the reply has code 0 and
        // nothing reaches WeChat.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png");
        Replies replies = new Replies();
        module.shareWx(JSON.parseObject("{\"type\":\"image\",\"sendto\":\"friend\",\"pic\":\"" + gone.toURI() + "\"}"), replies);
        assertEquals(0, replies.last().getIntValue("code"));
        assertTrue(WeChat.sent.isEmpty());
    }

    @Test
    public void launchWxminiAsksWeChatForEachType() throws Exception {
        main module = startWithWeChat();
        // Each pair is a minitype option and the type number expected in the query: "release"
        // gives "0", "test" gives "1", "dev" gives "2".
        String[][] types = {{"release", "0"}, {"test", "1"}, {"dev", "2"}};
        for (String[] type : types) {
            // The list is cleared on each pass, so the last query always belongs to this
            // iteration.
            WeChat.queries.clear();
            module.launchWxmini(JSON.parseObject("{\"username\":\"gh_1\",\"path\":\"pages/a\",\"minitype\":\"" + type[0] + "\"}"), new Replies());
            // Index 0 is the call name, 2 the username, 3 the path and 4 the type number; index 1
            // is not checked.
            String[] query = WeChat.queries.get(WeChat.queries.size() - 1);
            assertEquals("launchWXMiniprogram", query[0]);
            assertEquals("gh_1", query[2]);
            assertEquals("pages/a", query[3]);
            assertEquals(type[1], query[4]);
        }
    }

    @Test
    public void wxpayLaunchesThePayMiniProgram() throws Exception {
        main module = startWithWeChat();
        // wxpay goes through the same launchWXMiniprogram query as launchWxmini, with "release"
        // mapped to "0".
        module.wxpay(JSON.parseObject("{\"username\":\"gh_pay\",\"path\":\"pay?o=1\",\"minitype\":\"release\"}"), new Replies());
        String[] query = WeChat.queries.get(WeChat.queries.size() - 1);
        assertArrayEquals(new String[] {"launchWXMiniprogram", "gh_pay", "pay?o=1", "0"},
                new String[] {query[0], query[2], query[3], query[4]});
    }

    @Test
    public void withoutWeChatEachCallSaysSo() throws Exception {
        // WeChat.install is skipped, so the module finds no WeChat.
        Host.start();
        main module = (main) Host.module("md-main");
        // One options object carries the keys that all three calls need.
        String options = "{\"type\":\"text\",\"sendto\":\"friend\",\"username\":\"gh_1\",\"path\":\"p\",\"minitype\":\"release\"}";
        Replies share = new Replies();
        module.shareWx(JSON.parseObject(options), share);
        Replies launch = new Replies();
        module.launchWxmini(JSON.parseObject(options), launch);
        Replies wxpay = new Replies();
        module.wxpay(JSON.parseObject(options), wxpay);
        // Each call must fail the same way: code 0 and the same fixed message.
        for (Replies replies : new Replies[] {share, launch, wxpay}) {
            assertEquals(0, replies.last().getIntValue("code"));
            assertEquals("当前没有安装微信", replies.last().getString("msg"));
        }
        // No Activity may be started when WeChat is missing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void messageFromWeChatOpensTheAppWithItsKeys() throws Exception {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        // The messageExt JSON keys become string extras on the Intent that opens PandoraEntry, so
        // the number 7 arrives as "7".
        req.message.messageExt = "{\"page\":\"order\",\"id\":7}";
        entry.onReq(req);
        Intent opened = shadowOf(entry).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), opened.getComponent().getClassName());
        assertEquals("order", opened.getStringExtra("page"));
        assertEquals("7", opened.getStringExtra("id"));
        assertTrue(entry.isFinishing());

        WXEntryActivity bare = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // A null messageExt must still open the entry Activity, just with no extras.
        req.message.messageExt = null;
        bare.onReq(req);
        assertEquals(PandoraEntry.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bare.isFinishing());
    }

    /**
     * Builds a new WXEntryActivity for each response and requires that it finishes after handling
     * it.
     */
    private static void respond(String extMsg) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = extMsg;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void miniProgramResultGoesToTheLauncherWhenItHasAnOwner() throws Exception {
        main module = startWithWeChat();
        Replies launch = new Replies();
        module.launchWxmini(JSON.parseObject("{\"username\":\"gh_1\",\"path\":\"p\",\"minitype\":\"release\"}"), launch);
        Replies paying = new Replies();
        // PayCallback is set only to prove that this response skips it.
        pay.PayCallback = paying;
        // The "owner":"md" key routes the result to the launchWxmini callback; code and msg come
        // from errCode and errStr, and errStr carries the whole extMsg.
        String extMsg = "{\"errCode\":\"0\",\"errStr\":\"ok\",\"owner\":\"md\"}";
        respond(extMsg);
        JSONObject result = launch.last();
        assertEquals("0", result.getString("code"));
        assertEquals("ok", result.getString("msg"));
        assertEquals(extMsg, result.getString("errStr"));
        assertFalse(paying.replied());
    }

    @Test
    public void payKeepsItsCallbackForWeChatsResult() throws Exception {
        Host.start();
        Replies replies = new Replies();
        ((pay) Host.module("md-unifypay")).pay(JSON.parseObject("{\"payChannel\":\"02\",\"payData\":\"{}\"}"), replies);
        assertSame(replies, pay.PayCallback);
        assertFalse(replies.replied());

        // A response with a null extMsg must be handled and still finish the Activity.
        respond(null);
        // With no owner key, the result goes to pay.PayCallback: errCode "-1" becomes code and
        // errStr "cancel" becomes msg in the last reply.
        respond("{\"errCode\":\"-1\",\"errStr\":\"cancel\"}");
        assertEquals("-1", replies.last().getString("code"));
        assertEquals("cancel", replies.last().getString("msg"));
    }
}
