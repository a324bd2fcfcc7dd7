/*
 * Handles two plugin actions: reporting the screen size in pixels back to the page, and showing an
 * Android toast. Both queue their work on the UI thread. The toast action replies success at once,
 * while the size request replies later from sendActualSize with a JSON object holding width and
 * height.
 */
package xgs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleCoreApi implements ApiHandler {
	
	private CordovaPlugin plugin;
	
	public HandleCoreApi(CordovaPlugin plugin) {
		this.plugin = plugin;
	}
	
	@Override
	public CordovaPlugin getPlugin() {
		return this.plugin;
	}

	@Override
	public boolean tryHandle(String action, JSONObject params, CallbackContext call) throws JSONException {

		if("android_actual_size".equals(action)) {

			// No success call here, because sendActualSize answers the callback itself with the
			// width and height.
			runOnUiThread(() -> sendActualSize(call));
			
			return true;
		}
		else if("android_toast".equals(action)) {

			String msg = params.optString("message", "...");
			// The duration is read as a long and narrowed to int; a missing value gives 0, which
			// selects the short toast.
			int duration = (int) params.optLong("duration", 0);

			runOnUiThread(() -> showToast(msg,duration));

			call.success();
			return true;
		}
		else
			return false;
	}
	
	public void showToast(String txt, int millis) {
		Toast.makeText(
				getContext(), 
				txt, 
				millis <= 2000 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG
		).show();
	}

	public void sendActualSize(CallbackContext call) {

		int[] size = getScreenSizeIncludingTopBottomBar(getContext());

		JSONObject json = new JSONObject();
		
		try {
			json.put("width", size[0]);
			json.put("height", size[1]);
		}
		catch (JSONException e) {
			// Intentionally ignored
		}
		
		call.success(json);
		
	}
	
	public static int[] getScreenSizeIncludingTopBottomBar(Context context) {

		int sdkInt = Build.VERSION.SDK_INT;

		int[] screenSize = new int[2];
		
		boolean isPortrait = 
				context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		int realWidth;
		int realHeight;

		// Uses three API tiers. From API 17, getRealSize reports the full display; API 13 to 16
		// use getSize; older versions fall back to getWidth and getHeight.
		Display display = ( (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();

		if(sdkInt >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			Point size = new Point();

			if(sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

				display.getRealSize(size);

				realWidth  = size.x;
				realHeight = size.y;
			}
			else {

				display.getSize(size);

				realWidth  = size.x;
				realHeight = size.y;
			}
		}
		else {

			realWidth  = display.getWidth();
			realHeight = display.getHeight();
		}
		
		// Outside portrait the two values are swapped, e.g. a landscape reading of 1920 by 1080
		// returns width 1080 and height 1920.
		screenSize[0] = (isPortrait ?  realWidth : realHeight);
		screenSize[1] = (isPortrait ?  realHeight : realWidth);
		
		return screenSize;
	}
	
}
