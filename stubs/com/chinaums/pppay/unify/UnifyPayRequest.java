// Stand-in for the China UMS unified-pay SDK (not served by any registry): a pay request.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
