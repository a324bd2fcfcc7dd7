/*
 * Routes each call to the XGS service to the first handler in the array that claims it. Cordova's
 * resume, destroy and activity-result callbacks go to every handler, in array order.
 */
package xgs;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The plugin that res/xml/config.xml registers as the service "XGS". */
public class XGSPlugin extends CordovaPlugin {

	private final ApiHandler[] handlers = {
			new HandleCoreApi(this),
			new HandleAds(this),
			new HandlePlayGames(this)
	};

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext call) throws JSONException {

		// A missing or non-object first argument becomes an empty object, so handlers never get
		// null params.
		JSONObject params = args.optJSONObject(0);
		if (params == null)
			params = new JSONObject();

		for (ApiHandler handler : handlers)
			if (handler.tryHandle(action, params, call))
				return true;

		// False makes Cordova answer the call with its invalid-action error, as MainActivityTest
		// expects.
		return false;
	}

	@Override
	public void onResume(boolean multitasking) {
		for (ApiHandler handler : handlers)
			handler.onResume(multitasking);
	}

	@Override
	public void onDestroy() {
		for (ApiHandler handler : handlers)
			handler.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		for (ApiHandler handler : handlers)
			handler.onActivityResult(requestCode, resultCode, intent);
	}

}
