/*
 * Calls the md-main module's methods that open device screens and checks the intents they start.
 * Plain starts are read from the application's shadow queue, and starts for a result from the
 * page's shadow along with their request code. Each read removes the intent, so a null read shows
 * that nothing more was started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.md.lib.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5-8 and 12: screens of the device that the module opens from the running page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private main module;

    @Before
    public void start() throws Exception {
        Host.start();
        module = (main) Host.module("md-main");
    }

    private static Intent nextStarted() {
        // Returns and removes the oldest unread start, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsScreensAreStarted() {
        module.gotoLocServiceSetting();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        module.gotoWifiServiceSetting();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void autoStartScreenOfAListedBrandOnly() {
        // BRAND is a static final field, so it is set through reflection to a brand that the
        // module lists.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        module.gotoAutoBootActivity();
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", nextStarted().getComponent().getClassName());
        // An unlisted brand is expected to start nothing, which the empty queue shows.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Nokia");
        module.gotoAutoBootActivity();
        assertNull(nextStarted());
    }

    @Test
    public void batteryExemptionIsRequestedUnlessExempt() {
        module.checkIgnoringBatteryOptimizations(new Replies());
        Intent request = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names the app's own package as a package: uri.
        assertEquals("package:com.talvania.kh", request.getDataString());

        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // Once the power service reports the package as exempt, a second check is expected to
        // start no request.
        shadowOf(power).setIgnoringBatteryOptimizations("com.talvania.kh", true);
        module.checkIgnoringBatteryOptimizations(new Replies());
        assertNull(nextStarted());
    }

    @Test
    public void cameraPhotoGoesToTheSharedCacheFile() throws Exception {
        Replies replies = new Replies();
        module.chooseFile(JSON.parseObject("{\"sourceType\":\"camera\",\"fileTag\":\"image\"}"), replies);
        ShadowActivity.IntentForResult capture = shadowOf(Host.page).getNextStartedActivityForResult();
        assertEquals(102, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's output is a file provider uri in the external cache, and the same uri is
        // expected back as the path.
        assertEquals("content://com.talvania.kh.fileprovider/external_cache/output_image.jpg", output.toString());

        // A null intent still gives code 1, since the path is the output uri handed to the camera.
        module.onActivityResult(102, Activity.RESULT_OK, null);
        assertEquals("1", replies.last().getString("code"));
        assertEquals(output.toString(), replies.last().getString("path"));

        Replies cancelled = new Replies();
        module.chooseFile(JSON.parseObject("{\"sourceType\":\"camera\",\"fileTag\":\"image\"}"), cancelled);
        // A cancelled result with the same request code is expected to reply code 0.
        module.onActivityResult(102, Activity.RESULT_CANCELED, null);
        assertEquals("0", cancelled.last().getString("code"));
    }
}
