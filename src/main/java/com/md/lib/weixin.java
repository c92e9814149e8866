/*
 * Sends requests to WeChat through md.api, gated on md.wxinited, and reports back to JS through
 * the callback stored in jsCallback. wxpay and launchMini build identical WXLaunchMiniProgram
 * requests from username, path and minitype. share creates a SendMessageToWX request in the static
 * req field; the Wx*Share helpers fill in req.message and req.transaction, downloading the picture
 * with fetchBitmap and shrinking it to a PNG thumbnail, and share sends only if a message was set.
 * Each share call replaces req, so one share must finish building before another begins.
 */
package com.md.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class weixin {
    /**
     * Edge in pixels of the square thumbnail for image and webpage shares; mini-program shares use
     * 300 instead.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Written by share and the Wx*Share helpers, which store into it rather than return a message.
     */
    private static SendMessageToWX.Req req;
	public static String  jsResult = "wait";
	public static JSCallback jsCallback;

	//小程序
	public static void wxpay(JSONObject options, JSCallback callback){
		jsCallback = callback;
		if (md.wxinited) {
			WXLaunchMiniProgram.Req param = new WXLaunchMiniProgram.Req();
			param.userName = options.getString("username");
			param.path = options.getString("path");
			// minitype selects release, test or preview ("dev"); any other value, such as "beta",
			// falls back to release.
			String minitype = options.getString("minitype");
			switch (minitype) {
				case "release":
					param.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
					break;
				case "test":
					param.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
					break;
				case "dev":
					param.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
					break;
				default:
					param.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
					break;
			}
			// sendReq only hands the request to the app, so this path sends no reply to
			// jsCallback; only the not-installed branch answers.
			md.api.sendReq(param);
		} else {
			showResult(jsCallback,"当前没有安装微信");
		}
	}

	//打开小程序
	public static void launchMini(JSONObject options, JSCallback callback){
		jsCallback = callback;
		if (md.wxinited) {
			// Builds the same request as wxpay, and likewise only the not-installed path invokes
			// the callback.
			WXLaunchMiniProgram.Req param = new WXLaunchMiniProgram.Req();
			param.userName = options.getString("username");
			param.path = options.getString("path");
			String minitype = options.getString("minitype");
			switch (minitype) {
				case "release":
					param.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
					break;
				case "test":
					param.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
					break;
				case "dev":
					param.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
					break;
				default:
					param.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
					break;
			}
			md.api.sendReq(param);
		} else {
			showResult(jsCallback,"当前没有安装微信");
		}
	}

	// 分享
	public static void share(JSONObject options, JSCallback callback){
		jsCallback = callback;
		if(md.wxinited){
			// An empty type defaults to webpage: type "" with a url and pic produces a link card.
			String shareType = options.getString("type").equals("") ? "webpage" : options.getString("type");
			String sendto = options.getString("sendto");
			req = new SendMessageToWX.Req();
			//分享聊天列表
			if(!shareType.equals("miniProgram")) {
				// Anything other than "friend" goes to the timeline.
				req.scene = sendto.equals("friend") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			}
			String title = options.getString("title");
			String description = options.getString("desc");
			String thumbnails_url = options.getString("pic");
			String webpageUrl = options.getString("url");
			String userName = options.getString("username");
			String path = options.getString("path");
			String minitype = options.getString("minitype");
			// An unmatched type, or a picture that cannot be fetched, leaves req.message unset; then
			// nothing is sent and code 0 is reported.
			switch (shareType) {
				case "text":
					WxTextShare(description);
					break;
				case "image":
					WxBitmapShare(thumbnails_url);
					break;
				case "webpage":
					WxUrlShare(webpageUrl, title, description, thumbnails_url);
					break;
				case "miniProgram":
					WxMiniProgramShare(thumbnails_url,  webpageUrl,  userName, path, title, description, minitype);
					break;
			}
			if (req.message == null) {
				showResult(jsCallback,"分享内容生成失败");
				return;
			}
			// Success uses the number 1 as code, whereas uniapp replies use the string "1"; it
			// only means the request was handed to the app.
			md.api.sendReq(req);
			JSONObject result = new JSONObject();
			result.put("code",1);
			result.put("msg",  "拉取微信成功");
			jsCallback.invoke(result);
		} else {
			showResult(jsCallback,"当前没有安装微信");
		}
	}


	/**
	 * Failures in this class reply through here with numeric code 0 and the given message.
	 */
	private static void showResult(JSCallback callback,String message){
		//Result
		JSONObject result = new JSONObject();
		result.put("code",0);
		result.put("msg", message);
		callback.invoke(result);
	}

    /***
     * 微信分享文字
     * @param Message
     */
    private static void WxTextShare(String Message) {
        // The one string serves as both the text body and the message description; the title
        // option is not used for text.
        WXTextObject textObj = new WXTextObject();
        textObj.text = Message;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = Message;
        req.message = msg;
        req.transaction = buildTransaction("text");
    }

    /***
     * 微信分享图片
     * @param ThumbnailsImageUrl
     */
    private static void WxBitmapShare(String ThumbnailsImageUrl) {
        // The picture is downloaded on the calling thread; a null result leaves req.message unset
        // so share reports failure.
        Bitmap bitmap = fetchBitmap(ThumbnailsImageUrl);
        if (bitmap == null) return;
        //初始化一个WXImageObject对象
        WXImageObject imageObj = new WXImageObject(bitmap);
        //用WXImageObject对象作为WXMediaMessage的媒体对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;
        // createScaledBitmap ignores aspect ratio: a 600x300 picture becomes a stretched 150x150
        // thumbnail. The original is recycled once the scaled copy exists, after WXImageObject was
        // built from it.
        Bitmap thumbbmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        bitmap.recycle();
        msg.thumbData = bmpToByteArray(thumbbmp, true);
        req.message = msg;
        req.transaction = buildTransaction("image");
    }

    /***
     * 微信分享网络网页
     * @param url
     * @param title
     * @param description
     * @param ThumbnailsImageUrl
     */
    private static void WxUrlShare(String url, String title, String description, String ThumbnailsImageUrl) {
        // Without a fetched picture no webpage share is built at all, even though the link itself
        // needs none.
        Bitmap bitmap = fetchBitmap(ThumbnailsImageUrl);
        if (bitmap == null) return;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        Bitmap thumbbmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        bitmap.recycle();
        msg.thumbData = bmpToByteArray(thumbbmp, true);
        req.message = msg;
        req.transaction = buildTransaction("webpage");
    }

    /***
     * 微信分享小程序
     * @param ThumbnailsImageUrl
     * @param UrlAddress
     * @param userName
     * @param path
     * @param title
     * @param description
     * @param minitype
     */
    private static void WxMiniProgramShare(String ThumbnailsImageUrl, String UrlAddress, String userName, String path, String title, String description, String minitype) {
            Bitmap bitmap = fetchBitmap(ThumbnailsImageUrl);
            if (bitmap == null) return;
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = UrlAddress; // 兼容低版本的网页链接
            miniProgramObj.userName = userName;     // 小程序原始id
            miniProgramObj.path = path;            //小程序页面路径
            // Asks WeChat to return a share ticket for group shares of this mini program.
            miniProgramObj.withShareTicket = true;
            switch (minitype) {
                case "release":
                    miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                    break;
                case "test":
                    miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
                    break;
                case "dev":
                    miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
                    break;
                default:
                    miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                    break;
            }
            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = title;                    // 小程序消息title
            msg.description = description;               // 小程序消息desc
            // Mini-program cards get a 300x300 thumbnail, twice the THUMB_SIZE used for the other
            // share types.
            Bitmap thumbbmp = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
            bitmap.recycle();
            msg.thumbData = bmpToByteArray(thumbbmp, true);
            req.message = msg;
            req.transaction = buildTransaction("miniProgram");
            // Always targets a chat session; share leaves scene unset for this type so this value
            // stands.
            req.scene = SendMessageToWX.Req.WXSceneSession;
    }



    /***
     * 获取网络图片
     */
    private static Bitmap fetchBitmap(String imgUrl) {
        // Returns null on IOException or when the stream cannot be decoded as an image; the
        // helpers then leave req.message unset.
        Bitmap bitmap = null;
        try {
            URL url = new URL(imgUrl);
            // The connection uses default settings and runs on whichever thread called share.
            URLConnection conn = url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            // The stream is closed only after a successful decode; an IOException skips the close.
            is.close();
		} catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Example: a 150x150 thumbnail becomes its PNG bytes; quality 100 has no effect on PNG, which
     * is lossless. With needRecycle true the bitmap is freed after compressing, so callers must
     * not touch it again.
     */
    private static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type: type "text" at 1234 ms gives
        // "text1234", and a null type gives just "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
