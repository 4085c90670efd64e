/*
 * Stand-in for the Alipay SDK (billing, not available here). No Alipay app pays here: pay() answers unpaid
 * (resultStatus 6001, cancelled by the user). Only a test's own call to setAnswer may set another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String answer = "6001";

	public static void setAnswer(String resultStatus) {
		answer = resultStatus;
	}

	public PayTask(Activity activity) {
	}

	/**
	 * Answers at once; the real one opens Alipay, blocking.
	 */
	public String pay(String orderInfo) {
		return "resultStatus={" + answer + "};memo={};result={" + orderInfo + "}";
	}
}
