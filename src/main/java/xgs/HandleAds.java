/*
 * Routes ad-related plugin actions to a HandleAdsAdMob instance that is created with this handler,
 * and runs each of those calls on the UI thread. It also holds the document event names for
 * consent, interstitial and rewarded-video states. tryHandle accepts five action names and answers
 * the callback with success as soon as the work is queued; any other action returns false.
 * onDestroy forwards to the same HandleAdsAdMob instance.
 */
package xgs;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleAds implements ApiHandler{
	
	private static final String TAG = "XGS::Ads";

	public static final String EVENT_ADS_CONSENT_UPDATE = "xgs.ads.consent.update";
	
	public static final String EVENT_ADS_CONSENT_DIALOG_LOADED = "xgs.ads.consent.dialog.loaded";
	public static final String EVENT_ADS_CONSENT_DIALOG_CLOSED = "xgs.ads.consent.dialog.closed";
	
	public static final String EVENT_ADS_INTERSTITIAL_SHOW = "xgs.ads.interstitial.show";
	public static final String EVENT_ADS_INTERSTITIAL_DISMISS = "xgs.ads.interstitial.dismiss";
	public static final String EVENT_ADS_INTERSTITIAL_LOADED = "xgs.ads.interstitial.load";
	public static final String EVENT_ADS_INTERSTITIAL_CLICK = "xgs.ads.interstitial.click";
	public static final String EVENT_ADS_INTERSTITIAL_FAILED_LOAD = "xgs.ads.interstitial.failed.load";
	public static final String EVENT_ADS_INTERSTITIAL_FAILED_PRESENT = "xgs.ads.interstitial.failed.present";
	public static final String EVENT_ADS_INTERSTITIAL_FAILED_EXPIRED = "xgs.ads.interstitial.failed.expired";
	
	public static final String EVENT_ADS_REWARDVIDEO_SHOW = "xgs.ads.rewardedvideo.show";
	public static final String EVENT_ADS_REWARDVIDEO_DISMISS = "xgs.ads.rewardedvideo.dismiss";
	public static final String EVENT_ADS_REWARDVIDEO_LOADED = "xgs.ads.rewardedvideo.load";
	public static final String EVENT_ADS_REWARDVIDEO_CLICK = "xgs.ads.rewardedvideo.click";
	public static final String EVENT_ADS_REWARDVIDEO_FAILED_LOAD = "xgs.ads.rewardedvideo.failed.load";
	public static final String EVENT_ADS_REWARDVIDEO_FAILED_PRESENT = "xgs.ads.rewardedvideo.failed.present";
	public static final String EVENT_ADS_REWARDVIDEO_FAILED_EXPIRED = "xgs.ads.rewardedvideo.failed.expired";
	public static final String EVENT_ADS_REWARDVIDEO_REWARDED = "xgs.ads.rewardedvideo.watched.reward";
	
	private CordovaPlugin plugin;

	/**
	 * Created once in the constructor and kept for the handler's lifetime, so the init, start and
	 * show calls all reach the same instance.
	 */
	private HandleAdsAdMob ads;

	public HandleAds(CordovaPlugin plugin) {
		this.plugin = plugin;
		this.ads = new HandleAdsAdMob(this);
	}
	
	@Override
	public CordovaPlugin getPlugin() {
		return this.plugin;
	}

	@Override
	public boolean tryHandle(String action, JSONObject params, CallbackContext call) throws JSONException {

		// Only an unknown action clears this flag.
		boolean success = true;
		
		if("init_ads".equals(action)) {
			
			// Only the value "yes", in any letter case, turns a flag on; a missing key falls back
			// to "no", so both flags default to false.
			final boolean testing = "yes".equalsIgnoreCase( params.optString("testing", "no") );
			final boolean blockInterstitials = 
					"yes".equalsIgnoreCase(
						params.optString("blockInterstitials", "no")
					);

			// The flags are held in final locals so the lambda can capture them; the UI-thread
			// work may run after tryHandle has already replied.
			runOnUiThread(() -> ads.initPlugin(testing, blockInterstitials));
		}
		else if("start_ads".equals(action)) {
			runOnUiThread(() -> ads.startPlugin());
		}
		else if("show_consent_dialog".equals(action)) {
			runOnUiThread(() -> ads.showConsentDialog());
		}
		else if("show_interstitial".equals(action)) {
			runOnUiThread(() -> ads.showInterstitial());
		}
		else if("show_rewardvideo".equals(action)) {
			runOnUiThread(() -> ads.showRewardingVideo());
		}
		else 
			success = false;
			
		// Success is reported once the task is queued, not when the ad work finishes. For an
		// unknown action the callback is left unanswered, and the false result says the action was
		// not handled.
		if(success)
			call.success();
		
		return success;
		
	}

	@Override
	public void onDestroy() {
		this.ads.onDestroy();
	}

}
