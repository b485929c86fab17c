/*
 * Tests a Cordova plugin registered as UmengService by sending actions through a real
 * PluginManager, which is built over a Robolectric activity and a mocked web view. Each test
 * passes one argument through exec, then checks which MobclickAgent static calls were made, in
 * what order, or which result status reached the web view. The static mock is opened before each
 * test and closed after it, because Mockito refuses a second static mock of the same class on one
 * thread.
 */
package com.brisatix.umeng;

import static org.mockito.Mockito.*;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UmengServiceTest {

	/**
	 * Plugin results land on this mock, where verifyResult inspects them.
	 */
	private final CordovaWebView webView = mock(CordovaWebView.class);
	private MockedStatic<MobclickAgent> agent;
	private Activity activity;
	private Context app;
	private PluginManager plugins;

	@Before
	public void setUp() {
		agent = mockStatic(MobclickAgent.class);
		// setup() drives the activity through create, start and resume, so it is not finishing
		// unless a test finishes it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Tests expect the plugin to pass the application context, not the activity, to
		// MobclickAgent.
		app = activity.getApplicationContext();
		plugins = new PluginManager(webView, new CordovaInterfaceImpl(activity), Collections.singletonList(
				new PluginEntry("UmengService", "com.brisatix.umeng.UmengService", false)));
	}

	@After
	public void tearDown() {
		agent.close();
	}

	/**
	 * The argument is put as a string element, so exec("debug", "true") sends the array ["true"]
	 * with callback id "id".
	 */
	private void exec(String action, String argument) {
		plugins.exec("UmengService", action, "id", new JSONArray().put(argument).toString());
	}

	private void verifyResult(PluginResult.Status status) {
		// getStatus returns an int, so it is matched against the enum ordinal.
		verify(webView).sendPluginResult(argThat(r -> r.getStatus() == status.ordinal()), eq("id"));
	}

	@Test
	public void initTurnsDebugAndActivityTrackingOff() {
		exec("init", "{}");
		agent.verify(() -> MobclickAgent.setDebugMode(false));
		agent.verify(() -> MobclickAgent.openActivityDurationTrack(false));
		agent.verify(() -> MobclickAgent.setScenarioType(app, MobclickAgent.EScenarioType.E_UM_NORMAL));
	}

	@Test
	public void resumeThenPauseTrackPageAndSession() {
		exec("resume", "{\"pageName\":\"home\"}");
		exec("pause", "{\"pageName\":\"home\"}");
		// Checks the page calls come before the session calls within both resume and pause.
		InOrder order = inOrder(MobclickAgent.class);
		order.verify(agent, () -> MobclickAgent.onPageStart("home"));
		order.verify(agent, () -> MobclickAgent.onResume(app));
		order.verify(agent, () -> MobclickAgent.onPageEnd("home"));
		order.verify(agent, () -> MobclickAgent.onPause(app));
	}

	@Test
	public void startThenEndTrackOnlyThePage() {
		exec("start", "{\"pageName\":\"home\"}");
		exec("end", "{\"pageName\":\"home\"}");
		agent.verify(() -> MobclickAgent.onPageStart("home"));
		agent.verify(() -> MobclickAgent.onPageEnd("home"));
		agent.verifyNoMoreInteractions();
	}

	@Test
	public void debugIsOnOnlyForExactTrue() {
		exec("debug", "true");
		agent.verify(() -> MobclickAgent.setDebugMode(true));
		// Only the exact lowercase string enables debug, so "TRUE" turns it off.
		exec("debug", "TRUE");
		agent.verify(() -> MobclickAgent.setDebugMode(false));
	}

	@Test
	public void killReportsTheProcessEnd() {
		exec("kill", "{}");
		agent.verify(() -> MobclickAgent.onKillProcess(app));
	}

	@Test
	public void updateSignPicksTheFormByCount() {
		exec("updateSign", "{\"count\":1,\"userId\":\"u1\",\"thrid\":\"wx\"}");
		agent.verify(() -> MobclickAgent.onProfileSignIn("u1"));
		exec("updateSign", "{\"count\":2,\"userId\":\"u2\",\"thrid\":\"wx\"}");
		agent.verify(() -> MobclickAgent.onProfileSignIn("wx", "u2"));
		// A count of 3 must produce no sign-in call at all.
		exec("updateSign", "{\"count\":3,\"userId\":\"u3\",\"thrid\":\"wx\"}");
		agent.verifyNoMoreInteractions();
	}

	@Test
	public void unknownActionIsInvalid() {
		exec("cmd", "{}");
		verifyResult(PluginResult.Status.INVALID_ACTION);
	}

	@Test
	public void startWithoutPageNameIsAJsonError() {
		exec("start", "{}");
		verifyResult(PluginResult.Status.JSON_EXCEPTION);
		// Parsing fails before any MobclickAgent call.
		agent.verifyNoInteractions();
	}

	@Test
	public void finishingActivitySkipsEveryAction() {
		// Once the activity is finishing, even an unknown action gets no INVALID_ACTION result.
		activity.finish();
		exec("cmd", "{}");
		exec("kill", "{}");
		agent.verifyNoInteractions();
		verify(webView, never()).sendPluginResult(any(), anyString());
	}
}
