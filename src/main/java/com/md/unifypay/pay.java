package com.md.unifypay;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * WeChat mini-program pay through the China UMS unified-pay SDK. The result comes back from WeChat
 * through WXEntryActivity.onResp, which replies to PayCallback.
 */
public class pay extends WXModule {
	public static JSCallback PayCallback;

	@JSMethod(uiThread=false)
	public void pay(JSONObject options,JSCallback callback){
		PayCallback=callback;
		UnifyPayRequest request=new UnifyPayRequest();
		request.payChannel=options.getString("payChannel");
		request.payData=options.getString("payData");
		UnifyPayPlugin.getInstance(mUniSDKInstance.getContext()).sendPayRequest(request);
	}
}
