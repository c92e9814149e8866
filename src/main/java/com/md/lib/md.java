/*
 * Holds process-wide static state for the plugin and fills it in onCreate, which the host calls
 * through AppHookProxy when the Application starts. That state is the application context, the
 * activity found at that moment, the package name, the ActivityManager and the WeChat API handle.
 * Other classes in the package read these fields directly, so onCreate must run before them; for
 * instance, the battery helpers here dereference act, and getRealPathFromUri uses ctx.
 * uniapp.chooseFile writes the picker and camera fields before it starts an intent.
 */
package com.md.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.weex.AppHookProxy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class md implements AppHookProxy {
    public static Application ctx;//全局上下文
    /**
     * Captured once in onCreate via getCurrentActivity and not refreshed here, so it holds
     * whatever unpaused activity existed at application start, or null if none was found then.
     */
    public static Activity act;
    public static String pkg;
    public static JSONObject config;
    public static IWXAPI api;
    public static String appid;
    public static String appidShare;
    /**
     * True only when wxinit found the WeChat app installed; the weixin entry points check it
     * before sending any request.
     */
    public static Boolean wxinited = false;
    public static ActivityManager activityManager = null;
    /**
     * Uri the camera writes its photo to, set by uniapp.chooseFile just before the capture intent
     * starts.
     */
    public static Uri imgtempUri = null;
    public static Uri videotempUri = null;
    /**
     * Defaults are camera and video; chooseFile changes these two only for album choices, so
     * camera branches leave the previous values in place.
     */
    public static String sourceType = "camera";
    public static String fileType = "video";
    public static int ffmpegRun = 1;
    public static int clipduration = 0;

    @Override
    public void onCreate(Application application) {
        ctx = application;
        // Runs at application start, so the reflective lookup may find no unpaused activity and
        // leave act null.
        act = getCurrentActivity();
        pkg = application.getApplicationContext().getPackageName();
        activityManager = (ActivityManager) application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // The API object is created and kept in api either way; callers gate on this flag rather
        // than on api.
        wxinited = wxinit();
    }

    private boolean wxinit() {
        appid = "YOUR_WX_APP_ID";
        appidShare = "YOUR_WX_APP_ID";
        api = WXAPIFactory.createWXAPI(ctx, appid);
        return api.isWXAppInstalled();
    }

    /**
     * 获取当前Activity（不用传参）
     */
    public static Activity getCurrentActivity() {
        // Reads the hidden ActivityThread.mActivities map by reflection and returns the activity
        // of the first record whose paused flag is false. The map's iteration order decides the
        // winner if several are unpaused. An empty map and each caught reflection failure yield
        // null.
        Activity tCurrentActivity = null;
        try {
            Class<?> tActivityThreadClass = Class.forName("android.app.ActivityThread");
            Object tActivityThread = tActivityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field tActivitiesField = tActivityThreadClass.getDeclaredField("mActivities");
            tActivitiesField.setAccessible(true);
            Map tActivities = (Map) tActivitiesField.get(tActivityThread);
            for (Object tActivityRecord : tActivities.values()) {
                Class<?> tActivityRecordClass = tActivityRecord.getClass();
                Field tPausedField = tActivityRecordClass.getDeclaredField("paused");
                tPausedField.setAccessible(true);
                if (!tPausedField.getBoolean(tActivityRecord)) {
                    Field tActivityField = tActivityRecordClass.getDeclaredField("activity");
                    tActivityField.setAccessible(true);
                    tCurrentActivity = (Activity) tActivityField.get(tActivityRecord);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            tCurrentActivity = null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            tCurrentActivity = null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            tCurrentActivity = null;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            tCurrentActivity = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            tCurrentActivity = null;
        }
        return tCurrentActivity;
    }



    /**
     * Opens the system dialog asking the user to exempt this package from battery optimization;
     * any exception, including one from a null act, is swallowed.
     */
    public static void requestIgnoringBatteryOptimizations() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + act.getPackageName()));
            act.startActivity(intent);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Returns false when the power service is unavailable; act must already be set, because it is
     * read without a check.
     */
    public static boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) act.getSystemService(Activity.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(act.getPackageName());
        }
        return isIgnoring;
    }

    //从Uri获取文件真实路径
    @SuppressWarnings("deprecation")
    public static String getRealPathFromUri(Uri contentUri,String filetype) {
        String path = "";
        // Only "video" runs a query; any other filetype, or no row, returns the empty string.
        if(filetype.equals("video")){
            String[] proj = {MediaStore.Images.Media.DATA};
            // try-with-resources closes the cursor on every path, and the check below lets a null
            // cursor fall through to the empty result.
            try (Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // 获取系统中文件绝对路径
                    int column_index = cursor.getColumnIndex(proj[0]);
                    path = cursor.getString(column_index);// 获取绝对路径
                }
            }
        }

        return path;
    }
}
