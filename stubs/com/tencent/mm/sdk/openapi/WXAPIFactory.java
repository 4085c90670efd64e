/*
 * Stand-in for the WeChat SDK (billing, not available here). No WeChat app pays here: sendReq answers unpaid
 * (errCode -2, cancelled) by sending the app's wxapi.WXPayEntryActivity an intent that handleIntent turns into
 * onResp. Only a test's own call to setAnswer may set another errCode.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	private static final String TYPE = "_wxapi_command_type";
	private static final String ERR_CODE = "_wxapi_baseresp_errcode";
	private static int answer = -2;

	public static void setAnswer(int errCode) {
		answer = errCode;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
				intent.putExtra(TYPE, req.getType()).putExtra(ERR_CODE, answer);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.getApplicationContext().startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(TYPE)) {
					return false;
				}
				// The handler gets a plain BaseResp with only type and errCode, where the SDK
				// hands a pay answer as a PayResp that also carries prepayId, returnKey and
				// extData.
				handler.onResp(new BaseResp(intent.getIntExtra(TYPE, 0), intent.getIntExtra(ERR_CODE, -2)));
				return true;
			}
		};
	}
}
