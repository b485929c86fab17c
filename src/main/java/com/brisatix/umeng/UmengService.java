/*
 * Forwards calls from a Cordova web view to the MobclickAgent analytics SDK. `execute` matches
 * each action string to a handler. Every action except debug has its first argument parsed as a
 * JSON object before dispatch. Handlers read fields such as pageName or userId and pass them to
 * MobclickAgent, several with the context captured in `initialize`, which must run first.
 */
package com.brisatix.umeng;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UmengService extends CordovaPlugin {

	/**
	 * Holds the page name read by the most recent resume, pause, start or end call.
	 */
	private String mPageName = "default";
	private Context mContext;

	public void init(JSONObject obj) {

		MobclickAgent.setDebugMode(false);
		// SDK在统计Fragment时，需要关闭Activity自带的页面统计，
		// 然后在每个页面中重新集成页面统计的代码(包括调用了 onResume 和 onPause 的Activity)。
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.setScenarioType(mContext,
				MobclickAgent.EScenarioType.E_UM_NORMAL);
	}

	/**
	 * The count field picks the sign-in form: 1 sends the user id alone, 2 sends "thrid" as
	 * provider plus the user id, and any other value is ignored without error.
	 */
	public void updateSign(JSONObject obj) throws JSONException {
		int count = obj.getInt("count");
		if (count == 1) {
			String userId = obj.getString("userId");
			MobclickAgent.onProfileSignIn(userId);
		} else if (count == 2) {
			String userId = obj.getString("userId");
			String thrid = obj.getString("thrid");
			MobclickAgent.onProfileSignIn(thrid, userId);
		}
	}

	public void resume(JSONObject obj) throws JSONException {
		String pageName = getPageName(obj);
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(mContext);
	}

	public void pause(JSONObject obj) throws JSONException {
		String pageName = getPageName(obj);
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(mContext);
	}

	public void pageStart(JSONObject obj) throws JSONException {
		String pageName = getPageName(obj);
		MobclickAgent.onPageStart(pageName);
	}

	public void pageEnd(JSONObject obj) throws JSONException {
		String pageName = getPageName(obj);
		MobclickAgent.onPageEnd(pageName);
	}

	public void onDebug(JSONArray json) throws JSONException {
		String debug = json.getString(0);
		// Only the exact lowercase string "true" turns debug on, so "TRUE" or "1" turns it off.
		if("true".equals(debug)){
			MobclickAgent.setDebugMode(true);
		}else{
			MobclickAgent.setDebugMode(false);
		}
	}

	public void onKillProcess() {
		MobclickAgent.onKillProcess(mContext);
	}

	private final String ACTION_INIT = "init";
	private final String ACTION_RESUME = "resume";
	private final String ACTION_PAUSE = "pause";
	private final String ACTION_PAGE_START = "start";
	private final String ACTION_PAGE_END = "end";
	private final String ACTION_DEBUG = "debug";
	private final String ACTION_KILL = "kill";
	private final String ACTION_UPDATE_SIGN = "updateSign";
	private final String ACTION_CMD = "cmd";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Keeps the application context, which lives as long as the process, for the SDK calls.
		mContext = cordova.getActivity().getApplicationContext();
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Once the activity is finishing, every action is reported as handled but does nothing.
		if (cordova.getActivity().isFinishing()) {
			return true;
		}
		boolean handled = true;
		// the debug action passes a plain string, not a JSON object
		JSONObject obj = ACTION_DEBUG.equals(action) ? null : toJSONObject(args);
		// Parsing happens before dispatch, so even kill or an unknown action throws if element 0
		// is missing or is not JSON text.
		if (ACTION_INIT.equals(action)) {
			init(obj);
		} else if (ACTION_RESUME.equals(action)) {
			resume(obj);
		} else if (ACTION_PAUSE.equals(action)) {
			pause(obj);
		} else if(ACTION_DEBUG.equals(action)) {	
			onDebug(args);
		}else if (ACTION_PAGE_START.equals(action)) {
			pageStart(obj);
		} else if (ACTION_PAGE_END.equals(action)) {
			pageEnd(obj);
		} else if (ACTION_UPDATE_SIGN.equals(action)) {
			updateSign(obj);
		} else if (ACTION_KILL.equals(action)) {
			onKillProcess();
		} else {
			// Returning false makes Cordova report an invalid action to the JavaScript caller.
			handled = false;
		}
		return handled;
	}

	private JSONObject toJSONObject(JSONArray args) throws JSONException {
		return new JSONObject(args.getString(0));
	}

	private String getPageName(JSONObject obj) throws JSONException {
		// A missing pageName throws JSONException, and the previous mPageName is not used as a
		// fallback.
		String pageName = obj.getString("pageName");
		mPageName = pageName;
		return mPageName;
	}

}
