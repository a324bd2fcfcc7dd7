/*
 * Each Page empties the shared URL record before its activity starts, so a test reads only what
 * its own page loaded. exec and events get their results back out of that record. exec idles the
 * main looper first, so callbacks posted to the UI thread are already in it.
 */
package org.apache.cordova.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.xtoff.ghostjumpgo.release.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the game's page in tests: starts MainActivity under Robolectric, calls the XGS service
 * through Cordova's plugin manager as cordova.exec does, and keeps every URL loaded into the web
 * view, the plugin's callbacks and document events among them. It sits in Cordova's engine package
 * to switch the native-to-JS bridge to loadUrl, as the page's script would.
 */
public class Page {

	private static final String EVENT = "javascript:cordova.fireDocumentEvent('";
	private static final int LOAD_URL_BRIDGE_MODE = 1;

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final CordovaWebView cordovaWebView;
	private int calls;

	public Page() {
		// The record is static and outlives every page, so it must be emptied here.
		RecordingWebView.urls.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Takes the content view's first child as the SystemWebView; any other layout fails this
		// cast.
		SystemWebView view = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		cordovaWebView = view.getCordovaWebView();
		((SystemWebViewEngine) cordovaWebView.getEngine()).nativeToJsMessageQueue.setBridgeMode(LOAD_URL_BRIDGE_MODE);
	}

	/** The callback of the call, such as true,1,["OK"],false; null while there is none. */
	public String exec(String action, String params) {
		// Ids run XGS1, XGS2 and so on per page, so each call's callback can be told apart from
		// earlier ones.
		String callbackId = "XGS" + ++calls;
		// The params are wrapped in a JSON array as args; an empty string gives "[]", which
		// XGSPlugin turns into an empty object.
		cordovaWebView.getPluginManager().exec("XGS", action, callbackId, "[" + params + "]");
		idle();
		String prefix = "javascript:cordova.callbackFromNative('" + callbackId + "',";
		for (String url : urls())
			if (url.startsWith(prefix))
				return url.substring(prefix.length(), url.length() - 2);
		return null;
	}

	public List<String> urls() {
		// A copy, so later loads leave a list the test holds unchanged.
		return new ArrayList<>(RecordingWebView.urls);
	}

	/** The document events so far, each its name and a space before its data, if any. */
	public List<String> events() {
		List<String> events = new ArrayList<>();
		for (String url : urls())
			if (url.startsWith(EVENT))
				events.add(url.substring(EVENT.length(), url.length() - 2).replaceFirst("',?", " ").trim());
		return events;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric's own shadow keeps only the last URL loaded. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {

		static final List<String> urls = new ArrayList<>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			// Records the URL, then passes it on, so the shadow's own last-URL state still holds.
			urls.add(url);
			super.loadUrl(url);
		}
	}
}
