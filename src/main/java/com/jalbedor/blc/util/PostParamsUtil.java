/*
 * Serializes a parameter map to JSON, DES-encrypts it with Config.DesCode, and returns the
 * ciphertext under the single key reqParameter.
 */
package com.jalbedor.blc.util;

import android.util.Log;

import com.jalbedor.blc.config.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PostParamsUtil {

	public Map<String, String> PostParams(Map<String, Object> Params) {
		Map<String, String> PostParams = new HashMap<String, String>();
		JSONObject json = new JSONObject(Params);
		String des = "";
		try {
			des = Des.encryptDES(json.toString(), Config.DesCode);

			// 输出加密内容
			Log.i("NearbyStack", "Des加密前：" + json.toString());
			Log.i("NearbyStack", "Des加密后：" + des);

			// If encryption throws, this put is skipped and an empty map is returned.
			PostParams.put("reqParameter", des);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return PostParams;
	}
}
