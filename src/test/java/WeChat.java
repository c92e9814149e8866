import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.md.lib.md;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays WeChat on the Robolectric device: a com.tencent.mm package signed with WeChat's certificate
 * (which the open SDK checks) and WeChat's content provider, which records what the SDK asks it.
 */
public class WeChat extends QueryOnlyProvider {
    static final List<String[]> queries = new CopyOnWriteArrayList<>();
    static final List<BaseReq> sent = new CopyOnWriteArrayList<>();

    static void install() throws Exception {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        queries.clear();
        Robolectric.setupContentProvider(WeChat.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** Wraps md.api so that each request the plug-in hands to the SDK is kept, then sent as before. */
    static void recordRequests() {
        IWXAPI real = md.api;
        sent.clear();
        md.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add((BaseReq) args[0]);
                    return method.invoke(real, args);
                });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] query = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        query[0] = uri.getLastPathSegment();
        for (int i = 1; i < query.length; i++) query[i] = selectionArgs[i - 1];
        queries.add(query);
        return null;
    }
}
