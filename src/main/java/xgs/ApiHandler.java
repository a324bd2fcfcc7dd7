/*
 * Lets XGSPlugin share its actions among handlers: tryHandle takes an action and answers through
 * the CallbackContext, or returns false so the next handler can try. The defaults reach the
 * plugin's activity and web view. They send ad events to the page on the UI thread, so a handler
 * may fire them from any thread. The lifecycle callbacks do nothing unless a handler overrides
 * them.
 */
package xgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/** One part of the XGS api; XGSPlugin hands every action to each handler in turn. */
public interface ApiHandler {

	CordovaPlugin getPlugin();

	/** False when the action is not this handler's. */
	boolean tryHandle(String action, JSONObject params, CallbackContext call) throws JSONException;

	default Activity getActivity() {
		return getPlugin().cordova.getActivity();
	}

	default Context getContext() {
		return getActivity();
	}

	default void runOnUiThread(Runnable r) {
		getActivity().runOnUiThread(r);
	}

	default void fireAdEvent(String eventName) {
		fireAdEvent(eventName, null);
	}

	default void fireAdEvent(String eventName, JSONObject data) {
		String js = new CordovaEventBuilder(eventName).withData(data).build();
		runOnUiThread(() -> getPlugin().webView.loadUrl(js));
	}

	/** The props are key/value pairs. */
	default void fireAdEventWithProps(String eventName, Object... props) {
		JSONObject data = new JSONObject();
		try {
			// Reads the props two at a time, key then value, so an odd last key with no value is
			// dropped: ("a", 1, "b") gives {"a":1}.
			for (int i = 0; i + 1 < props.length; i += 2)
				data.put(props[i].toString(), props[i + 1]);
		}
		catch (JSONException e) {
			// Intentionally ignored
		}
		fireAdEvent(eventName, data);
	}

	default void onResume(boolean multitasking) {
	}

	default void onDestroy() {
	}

	default void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

}
