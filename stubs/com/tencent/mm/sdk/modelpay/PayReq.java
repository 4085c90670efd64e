/* Stand-in for the WeChat SDK (billing, not available here): a pay request. */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public static final int TYPE = 5;
	public String appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, extData;

	@Override
	public int getType() {
		return TYPE;
	}
}
