/*
 * Receives the WeChat SDK's callbacks for this app. Each incoming intent goes to an IWXAPI built
 * with the app id from UnifyPayPlugin, which calls back into onReq or onResp. onReq turns a
 * show-message request's messageExt JSON into extras on an intent that opens PandoraEntry. onResp
 * parses a mini-program launch result's extMsg into a code and msg object and passes it to one of
 * two static callbacks. Both handlers finish the activity for every request or response type.
 */
package com.talvania.kh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.md.lib.weixin;
import com.md.unifypay.pay;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.PandoraEntry;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "微信小程序支付";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG,"微信小程序支付回调----onCreate");
        // The api field is set only here, so onNewIntent relies on onCreate having run first.
        api = WXAPIFactory.createWXAPI(this, UnifyPayPlugin.getInstance(this).getAppId());
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG,"微信小程序支付回调----onNewIntent");
        // Replacing the stored intent keeps later getIntent calls from returning the intent that
        // first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // 4: 微信发来的 ShowMessageFromWX 请求
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
            WXMediaMessage wxMsg = showReq.message;
            String extInfo = wxMsg.messageExt;

            // If messageExt is not valid JSON, the exception skips startActivity, and the activity
            // only finishes.
            try {
                Intent intent = new Intent(WXEntryActivity.this, PandoraEntry.class);
                // An empty or missing messageExt opens the entry activity with no extras.
                if (extInfo != null && !extInfo.equals("")) {
                    JSONObject jsonInfo = new JSONObject(extInfo);

                    Iterator<String> it = jsonInfo.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        // Each key becomes one string extra, so {"page":"home"} gives the extra
                        // page = "home".
                        intent.putExtra(key, jsonInfo.getString(key));
                    }
                }
                startActivity(intent);
            } catch (JSONException e) {
                e.fillInStackTrace();
            }
        }
        // This runs for all request types, including ones this method does not handle.
        finish();
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        Log.e(TAG,"微信小程序支付回调---onResp");
        // 19: 打开小程序后的返回结果
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp wxResp = (WXLaunchMiniProgram.Resp) resp;
            String extInfo = wxResp.extMsg;
            Log.e(TAG, "onResp   ---   " + extInfo);
            Log.e(TAG, "onResp   ---   " + "errStr："+ resp.errStr+" --- errCode： " + resp.errCode + " --- transaction： "+ resp.transaction + " --- openId："+ resp.openId + " --- extMsg："+ wxResp.extMsg);

            com.alibaba.fastjson.JSONObject backResp = new com.alibaba.fastjson.JSONObject();
            try {
                //解析extMsg; a missing one fails as malformed JSON
                JSONObject jsonInfo = new JSONObject(extInfo == null ? "" : extInfo);
                Log.e(TAG, "code=" + jsonInfo.getString("errCode") + ",msg=" + jsonInfo.getString("errStr"));
                // Both errCode and errStr must be present in extMsg, otherwise getString throws
                // and no callback receives a result.
                backResp.put("code", jsonInfo.getString("errCode"));
                backResp.put("msg", jsonInfo.getString("errStr"));
                // Under errStr, the callback gets the whole raw extMsg text, not the parsed errStr
                // value.
                backResp.put("errStr", extInfo);

                // The presence of an owner key, whatever its value, decides which callback is
                // invoked.
                if (jsonInfo.has("owner")) {
                    //说明是微信sdk打开小程序的方法
                    weixin.jsCallback.invoke(backResp);
                } else {
                    //微信打开支付小程序的方法
                    pay.PayCallback.invoke(backResp);
                }
            } catch (JSONException e) {
                Log.e(TAG, "微信小程序支付返回数据异常");
                e.fillInStackTrace();
            }
        }

        finish();
    }
}
