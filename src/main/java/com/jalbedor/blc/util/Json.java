/*
 * Parses JSON text into an array or an object. On a parse error it prints the stack trace and
 * returns null, so callers must check the result.
 */
package com.jalbedor.blc.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {
	public Json()
	{
	}	
	public JSONArray getArray(String jsonstr){
		JSONArray json2 = null;
		 try {
			json2 = new JSONArray(jsonstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return json2;
	}
	
	public JSONObject getObject(String jsonstr){
		JSONObject json2 = null;
		 try {
			 json2 = new JSONObject(jsonstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return json2;
	}
}
