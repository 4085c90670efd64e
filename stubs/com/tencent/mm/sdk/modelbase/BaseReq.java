/* Stand-in for the WeChat SDK (billing, not available here): a request sent by IWXAPI.sendReq. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public abstract int getType();
}
