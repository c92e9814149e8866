/*
 * Static entry points called from the JS side with a JSON options object and a JSCallback; each
 * stores the callback in jsCallback, so the last call's callback replaces earlier ones. login,
 * logout and syncLocation store or delete JSON strings through Cache and reply with code "1" at
 * once, and getVideooncepic returns the first video frame as a JPEG data URL. chooseFile launches
 * a picker or camera with request codes 100 to 104 and records the choice in md's static fields;
 * the outcome arrives through that activity's onActivityResult. showActivity and the battery check
 * start system settings screens from md.act.
 */
package com.md.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class uniapp {
    public static JSCallback ffmpegCallback;
    public static String jsResult = "wait";
    /**
     * Shared by every method here; a second call replaces the callback stored by the first.
     */
    public static JSCallback jsCallback;
    public static String outputVideoPath = "";

    public static void login(JSONObject options, JSCallback callback) {
        // The whole options object is stored as its JSON string, and the reply is always code "1";
        // nothing here checks the options or the write.
        jsCallback = callback;
        //生存cache
        Cache cache = new Cache(md.ctx);
        cache.put("loginInfo", options.toString());
        // Result
        JSONObject result = new JSONObject();
        result.put("code", "1");
        result.put("msg", "成功");
        jsCallback.invoke(result);
    }

    public static void logout(JSONObject options, JSCallback callback) {
        jsCallback = callback;
        //删除Cache
        Cache cache = new Cache(md.ctx);
        cache.remove("loginInfo");
        // Result
        JSONObject result = new JSONObject();
        result.put("code", "1");
        result.put("msg", "成功");
        jsCallback.invoke(result);
    }

    public static void syncLocation(JSONObject options, JSCallback callback) {
        jsCallback = callback;
        //生存cache
        Cache cache = new Cache(md.ctx);
        // Same pattern as login, under the currentLocation key.
        cache.put("currentLocation", options.toString());
        // Result
        JSONObject result = new JSONObject();
        result.put("code", "1");
        result.put("msg", "成功");
        jsCallback.invoke(result);
    }

    public static  void getVideooncepic(JSONObject options, JSCallback callback) {
        jsCallback = callback;
        JSONObject result = new JSONObject();
        // src is handed to MediaMetadataRetriever.setDataSource as a path or URL; a value it
        // rejects gives a null bitmap and so code "0".
        Bitmap bitmap = getVideoFirstFrame(options.getString("src"));
        if(bitmap !=null){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // A decoded frame is compressed as JPEG at quality 100 and prefixed with
            // data:image/jpeg;base64, so the JS side can use path directly as an image source.
            String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            result.put("code","1");
            result.put("path",dataUrl);
            result.put("msg", "成功");
        }else {
            result.put("code","0");
            result.put("msg", "失败");
        }
        jsCallback.invoke(result);

    }

    /* 部分原生API */
    public static void chooseFile(JSONObject options, JSCallback callback, Context context){
        // Matches sourceType and fileTag in order. A pair that matches no branch starts nothing
        // and never invokes the callback. Request codes: 100 album image, 101 album video, 102
        // camera photo, 103 camera video, 104 album audio.
        jsCallback = callback;
        //选择图片
        if (options.getString("sourceType").equals("album") && options.getString("fileTag").equals("image")) {
            md.sourceType = "album";
            md.fileType = "image";
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ((Activity) context).startActivityForResult(Intent.createChooser(intent, "选择相片"), 100);
        }
        //选择视频
        else if (options.getString("sourceType").equals("album") && options.getString("fileTag").equals("video")) {
            md.sourceType = "album";
            md.fileType = "video";
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ((Activity) context).startActivityForResult(intent, 101);
        }
        //拍照
        else if (options.getString("sourceType").equals("camera") && options.getString("fileTag").equals("image")) {
            // Unlike the album branches, this one leaves md.sourceType and md.fileType as they
            // were.
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo target in the external cache is deleted and recreated empty on each call,
            // so a later capture replaces the previous file; a failed create is only logged.
            File imgfile = new File(md.act.getExternalCacheDir(), "output_image.jpg");
            try {
                if (imgfile.exists()) {
                    imgfile.delete();//删除
                }
                imgfile.createNewFile();
            } catch (IOException e) {
                Log.e("imgtempUri", "fail");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                md.imgtempUri = FileProvider.getUriForFile(md.ctx, "com.talvania.kh.fileprovider", imgfile);
                Log.e("imgtempUri>=24", md.imgtempUri + "");
            } else {
                md.imgtempUri = Uri.fromFile(imgfile);
                Log.e("imgtempUri", md.imgtempUri + "");
            }
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, md.imgtempUri);
            ((Activity) context).startActivityForResult(openCameraIntent, 102);
        }
        //录制视频
        else if(options.getString("sourceType").equals("camera") && options.getString("fileTag").equals("video")){
            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);//设置视频质量。1为高质量。0为低质量
            //设置录制时长，默认60秒
            int maxDuration = options.containsKey("maxDuration") ? Integer.parseInt(options.getString("maxDuration")) :60;
            videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,maxDuration);
            ((Activity) context).startActivityForResult(videoIntent, 103);
        }
        //选择音频
        else if (options.getString("sourceType").equals("album") && options.getString("fileTag").equals("audio")) {
            md.sourceType = "album";
            md.fileType = "audio";
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ((Activity) context).startActivityForResult(intent, 104);
        }
    }


    //后台挂起
    public static void showActivity() {
        // Picks a system settings screen by the lower-cased Build.BRAND and starts it from md.act;
        // a brand that matches no branch does nothing.
        if (Build.BRAND == null) return;
        //华为
        if (Build.BRAND.toLowerCase().equals("huawei") || Build.BRAND.toLowerCase().equals("honor")) {
            // If the first component is absent, startActivity throws ActivityNotFoundException and
            // the catch tries a second component of the same package; a failure there propagates
            // to the caller.
            try {
                Intent intent1 = new Intent();
                ComponentName componentName1 = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                intent1.setComponent(componentName1);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                md.act.startActivity(intent1);
            } catch (Exception exception) {
                Intent intent1 = new Intent();
                ComponentName componentName1 = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
                intent1.setComponent(componentName1);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                md.act.startActivity(intent1);
            }


        }
        //小米
        else if (Build.BRAND.toLowerCase().equals("xiaomi")) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            md.act.startActivity(intent);
        }
        //Oppo
        else if (Build.BRAND.toLowerCase().equals("oppo")) {
            try {
                // getLaunchIntentForPackage returns null for a package that is not installed, and
                // starting a null intent throws, which moves on to the next package in the chain;
                // the last step has no catch.
                Intent intent = md.act.getPackageManager().getLaunchIntentForPackage("com.coloros.phonemanager");
                md.act.startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = md.act.getPackageManager().getLaunchIntentForPackage("com.oppo.safe");
                    md.act.startActivity(intent);
                } catch (Exception ee) {
                    try {
                        Intent intent = md.act.getPackageManager().getLaunchIntentForPackage("com.coloros.oppoguardelf");
                        md.act.startActivity(intent);
                    } catch (Exception eee) {
                        Intent intent = md.act.getPackageManager().getLaunchIntentForPackage("com.coloros.safecenter");
                        md.act.startActivity(intent);
                    }
                }
            }
            //vivo
        } else if (Build.BRAND.toLowerCase().equals("vivo")) {
            // No fallback on this branch: a missing package gives a null intent, and the exception
            // from startActivity reaches the caller.
            Intent intent = md.act.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
            md.act.startActivity(intent);
            //魅族
        } else if (Build.BRAND.toLowerCase().equals("meizu")) {
            Intent intent = md.act.getPackageManager().getLaunchIntentForPackage("com.meizu.safe");
            md.act.startActivity(intent);
            //三星
        } else if (Build.BRAND.toLowerCase().equals("samsung")) {
            try {
                // Two package names are tried in order, the second only if starting the first
                // throws.
                Intent intent = md.act.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm_cn");
                md.act.startActivity(intent);
            } catch (Exception e) {
                Intent intent = md.act.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm");
                md.act.startActivity(intent);
            }
        }
    }

    //android电量优化申请
    public static void checkIgnoringBatteryOptimizations(JSCallback callback) {
        // Asks only when the app is not yet exempt; the callback is stored but never invoked here,
        // so the JS side gets no reply from this method.
        jsCallback = callback;
        //判断是否加入电池优化白名单
        if (!md.isIgnoringBatteryOptimizations()) {
            md.requestIgnoringBatteryOptimizations();
        }
    }


    /*  其他方法  */
    //获取视频第一帧
    public static Bitmap getVideoFirstFrame(String videoUrl) {
        // Time 0 with OPTION_CLOSEST_SYNC returns the sync frame nearest the start. An
        // IllegalArgumentException from setDataSource is printed and leads to null. finally
        // releases the retriever on every path, including after the return inside the try.
        try {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(videoUrl);
                return media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                media.release();
            }
            return null;
        } catch (Throwable thrown) {
            // release() may declare a checked exception; pass it on unchecked
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
