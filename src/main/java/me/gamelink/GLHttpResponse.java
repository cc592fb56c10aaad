package me.gamelink;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http响应类包含了http请求返回的信息
 * 
 */
public class GLHttpResponse {

	private int mCode;
	private String mResponseString;

	public GLHttpResponse(int code, String responseString) {
		mCode = code;
		mResponseString = responseString;
	}
	
	/**
	 * get http status code
	 * 
	 * @return status code
	 */
	public int getCode() {
		return mCode;
	}
	
	/**
	 * get response as String
	 * 
	 * @return response string
	 */
	public String getResponseString() {
		return mResponseString;
	}
	
	/**
	 * get JSONObject from the response
	 * 
	 * @return the parsed object, or null if empty or not valid JSON
	 */
	public JSONObject getResponseAsJSON() {
		Log.e(GameLink.TAG,"rep: "+mResponseString);
		if (TextUtils.isEmpty(mResponseString)) {
			return null;
		}
		try {
			return new JSONObject(mResponseString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
			
	}
}
