/*
 * Bridges an ads handler to the Google Mobile Ads SDK and the User Messaging Platform consent
 * flow. initPlugin requests consent info and preloads the consent form. startPlugin then either
 * shows that form, when consent is required and the form has loaded, or initializes the SDK
 * directly; closing the form also initializes the SDK if that has not happened yet. Once
 * initialized, one interstitial and one rewarded video are kept preloaded, and each load, show and
 * dismissal is reported through the handler, tagged with an id from a shared counter. A one-second
 * timer retries failed loads after growing pauses, and consent state is read from the IAB TCF keys
 * in the default shared preferences.
 */
package xgs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AdListener so the instance can serve as the listener of its own interstitial, which
 * createInterstitial attaches.
 */
public class HandleAdsAdMob extends AdListener {
    private static final String TAG = "XGS::Ads::Admob";

    private static final String GJG_REWARDED_VIDEO_ID = "YOUR_ADMOB_REWARDED_VIDEO_ID";
    private static final String GJG_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";

    private static final String TEST_REWARDED_VIDEO_ID = "ca-app-pub-3940256099942544/5224354917";
    private static final String TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Supplies the context, the activity and UI-thread posting, and is the only channel through
     * which events are fired.
     */
    private HandleAds handler = null;

    /**
     * Makes initPlugin run at most once per instance.
     */
    private boolean inited;
    /**
     * Set when the consent status is REQUIRED and never cleared here, so every later consent event
     * reports "wasNeeded" as true.
     */
    private boolean consentDialogWasRequired;

    /**
     * Read by startPlugin to decide whether to show the form; cleared only when the form closes
     * without an error.
     */
    private boolean consentSyncShouldShowConsentDialog;
    /**
     * Ends up as one of "UNK", "FULL", "FULL_MAYBE", "NONE" or "CUSTOM_UNK", as set by
     * notifyConsentUpdate.
     */
    private String consentStatus;
    private String consentRegulationState;
    private String consentString;

    /**
     * When true, the TEST_ unit ids are used and interstitial requests register test devices.
     */
    private boolean testing = false;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedVideoAd;
    /**
     * Set at the end of initSDK2; the show methods refuse to run before it is set, and the
     * form-close path checks it before calling initSDK.
     */
    private boolean sdkIsInited;
    private Timer keepAliveTimer = null;

    /**
     * Zero means no retry is pending; a failed load stores its timestamp here, which arms the
     * keep-alive retry, and the next request clears it.
     */
    private long interstitialFailedTime = 0;
    private boolean interstitialDisabled = false;

    /**
     * Prevents a second rewarded load from starting while one is still running.
     */
    private boolean rewardedVideoInProgress = false;
    private long rewardedFailedTime = 0;

    /**
     * Shared counter for both formats. Each request takes the next value, so on start the
     * interstitial gets 1 and the rewarded video gets 2, or 1 if interstitials are disabled.
     */
    private long requestId = 0;
    private long requestInterstitialId = 0;
    private long requestRewardVideoId = 0;

    private ConsentForm consentForm;
    /**
     * Tracks the consent form lifecycle: loadConsentDialog skips while LOADING or AVAILABLE, and
     * showConsentDialog requires AVAILABLE.
     */
    private ConsentFormState formState;

    /**
     * Previous TCF snapshot, kept only so changes can be logged on the next update.
     */
    private TCFConsentData lastData = null;

    enum ConsentFormState {
        NONE,
        SERVER_UNAVAILABLE,
        LOADING,
        OPEN,
        CLOSED,
        FAILED,
        AVAILABLE,
    }

    /**
     * Retry pauses in seconds. The first retry after a failure waits more than 1 s, and each retry
     * advances the pause to 2, 3, 5 and so on, holding at 60. A successful load resets it to the
     * first step.
     */
    private ErrorDebouncer interstitialErrorPause = new ErrorDebouncer(1, 2, 3, 5, 10, 20, 20, 30, 60);
    private ErrorDebouncer rewardVideoErrorPause = new ErrorDebouncer(1, 2, 3, 5, 10, 20, 20, 30, 60);


    /**
     * Starting at NONE lets the first loadConsentDialog call pass its guard.
     */
    public HandleAdsAdMob(HandleAds handler) {
        this.handler = handler;
        this.formState = ConsentFormState.NONE;
    }

    private  void fireVideoAdEvent(String eventName, long videoId) {
        handler.fireAdEventWithProps(eventName, "videoId", videoId);
    }

    /**
     * Treats params as alternating key/value pairs, so ("amount", 5, "reward", "coins") adds
     * amount=5 and reward="coins" next to videoId. An odd trailing element is dropped, and a
     * JSONException still lets the event fire with the pairs added so far.
     */
    private  void fireVideoAdEvent(String eventName, long videoId, Object... params) {
        JSONObject args = new JSONObject();
        try {
            args.put("videoId", videoId);
            if (params != null && params.length > 0) {
                for (int i = 0; i + 1 < params.length; i += 2) {
                    args.put(params[i].toString(), params[i + 1]);
                }
            }
        } catch (JSONException e) {}
        handler.fireAdEvent(eventName, args);
    }

    /**
     * The consent info update is asynchronous. If startPlugin runs before its callback,
     * consentSyncShouldShowConsentDialog is still false and the SDK starts without the dialog.
     * Errors from the update are only logged, with -1 standing in for a null error.
     */
    public void initPlugin(boolean useTestIds, boolean disableInterstitials) {
        if (this.inited) return;
        this.testing = useTestIds;
        this.inited = true;
        this.interstitialDisabled = disableInterstitials;

        Log.i(TAG, "initPlugin()");
        if (disableInterstitials) {
            Log.i(TAG, "Interstitials Ads: DISABLED");
        }

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(handler.getContext());

        // When consent is REQUIRED, no consent event is sent yet, because it follows once the form
        // closes. Any other status publishes the current state at once.
        consentInformation.requestConsentInfoUpdate(handler.getActivity(), params, () -> {
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                this.consentSyncShouldShowConsentDialog = true;
                this.consentDialogWasRequired = true;
            }
            else {
                notifyConsentUpdate(consentInformation);
            }

            // Loading the form is posted to the UI thread. Without an available form the state
            // becomes SERVER_UNAVAILABLE, so showConsentDialog will refuse.
            if (consentInformation.isConsentFormAvailable()) {
                handler.runOnUiThread(this::loadConsentDialog);
            } else {
                Log.i(TAG, "initPlugin() consent-form: SERVER_UNAVAILABLE");
                formState = ConsentFormState.SERVER_UNAVAILABLE;
            }
        }, (consentError) -> Log.e(TAG, "ConsentExecutor.initConsentRequest() failed: " + (consentError == null ? -1 : consentError.getErrorCode())));
    }

    /**
     * Called after init and again after each close, so a fresh form is ready for the next
     * showConsentDialog. The guard keeps repeated calls from starting a second load or discarding
     * a loaded form.
     */
    private void loadConsentDialog() {
        if (formState == ConsentFormState.LOADING || formState == ConsentFormState.AVAILABLE) return;

        Log.i(TAG, "loadConsentForm()");
        formState = ConsentFormState.LOADING;
        // Cleared during loading so showConsentDialog cannot show a stale form.
        consentForm = null;
        UserMessagingPlatform.loadConsentForm(handler.getActivity(), theConsentForm -> {
            Log.i(TAG, "loadConsentDialog() SUCCCESS");
            formState = ConsentFormState.AVAILABLE;
            consentForm = theConsentForm;
            // Signals that showConsentDialog can now succeed.
            handler.fireAdEvent(HandleAds.EVENT_ADS_CONSENT_DIALOG_LOADED);
        }, error -> {
            Log.e(TAG, "loadConsentDialog() failed: " + (error == null ? -1 : (error.getErrorCode() + " " + error.getMessage())));
            formState = ConsentFormState.FAILED;
        });
    }

    public void startPlugin() {
        Log.i(TAG, "startPlugin()");

        // While the form is still loading or failed to load, the SDK starts without the dialog.
        if (this.consentSyncShouldShowConsentDialog && formState == ConsentFormState.AVAILABLE) {
            showConsentDialog();
        }
        else {
            initSDK();
        }
    }

    /**
     * Re-reads the consent information from the UMP SDK and publishes it.
     */
    private void updateConsentState() {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(handler.getContext());
        notifyConsentUpdate(consentInformation);
    }

    /**
     * Maps the UMP status first, then lets the TCF purpose consents override it whenever the
     * snapshot is read without throwing. "1111111111" gives FULL, "0" gives NONE, and anything
     * else, including a missing key (null), gives CUSTOM_UNK. So the UMP mapping only survives
     * when reading the TCF data throws, for example when a stored value has an unexpected type.
     */
    private void notifyConsentUpdate(ConsentInformation consentInformation) {
        this.consentStatus = "UNK";

        switch (consentInformation.getConsentStatus()) {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                this.consentStatus = "FULL";
                break;
            case ConsentInformation.ConsentStatus.REQUIRED:
                this.consentStatus = "UNK";
                break;
            case ConsentInformation.ConsentStatus.OBTAINED:
                this.consentStatus = "FULL_MAYBE";
                break;
            default:
                break;
        }

        consentRegulationState = "UNK";
        consentString = "UNK";
        // "GDPR"|"UNK".
        String consentZone = "UNK";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(handler.getContext());
        try {
            TCFConsentData tData = new TCFConsentData(prefs);

            if (lastData != null) {
                tData.dumpChanges(lastData);
            }

            // The string is compared whole, so any other length or any zero digit falls through to
            // CUSTOM_UNK.
            if ("1111111111".equals(tData.getPurposeConsent())) {
                this.consentStatus = "FULL";
            }
            else if ("0".equals(tData.getPurposeConsent())) {
                this.consentStatus = "NONE";
            }
            else {
                this.consentStatus = "CUSTOM_UNK";
            }

            // Replaced only after a successful parse, so the next diff compares against the last
            // readable snapshot.
            lastData = tData;

            // GDPR only when IABTCF_gdprApplies is stored as 1; a missing key leaves the zone at
            // "UNK".
            if (tData.gdprApplies()) {
                consentZone = "GDPR";
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "Failed to parse TCF Details", e);
        }

        Log.i(TAG, "current consent-state()"
                + " => regulationState: " + consentRegulationState
                + ", consentStatus: " + consentStatus
                + ", consentZone: " + consentZone);

        handler.fireAdEventWithProps(HandleAds.EVENT_ADS_CONSENT_UPDATE,
                "iabConsentString", "UNK",
                "consent", this.consentStatus,
                "consentZone", consentZone,
                "wasNeeded", consentDialogWasRequired);
    }

    /**
     * Logs and returns unless the form has loaded, so callers must wait for the dialog-loaded
     * event. The state moves to OPEN while the form is on screen.
     */
    public void showConsentDialog() {
        if (consentForm == null || formState != ConsentFormState.AVAILABLE) {
            Log.e(TAG, "showConsentDialog failed. Not Loaded");
            return;
        }

        formState = ConsentFormState.OPEN;

        // On error the state becomes FAILED and the show flag stays set; otherwise it becomes
        // CLOSED and the flag clears. In both cases both retry pauses restart at their first step,
        // a new form is loaded, the SDK is started if needed and the consent state is published.
        consentForm.show(handler.getActivity(), error -> {
            handler.runOnUiThread(() -> {
                handler.fireAdEvent(HandleAds.EVENT_ADS_CONSENT_DIALOG_CLOSED);
                if (error != null) {
                    Log.e(TAG, "consentForm.load failed: " + error.getMessage());
                    formState = ConsentFormState.FAILED;
                } else {
                    formState = ConsentFormState.CLOSED;
                    this.consentSyncShouldShowConsentDialog = false;
                }
                rewardVideoErrorPause.reset();
                interstitialErrorPause.reset();
                loadConsentDialog();
                // Skips a second initialization once initSDK2 has run.
                if (!this.sdkIsInited) {
                    initSDK();
                }

                updateConsentState();
            });
        });
    }

    /**
     * Initialization takes two steps: the SDK calls back when it is ready, and step 2 is posted to
     * the UI thread.
     */
    private void initSDK() {
        Log.i(TAG, "initSDK() Step 1");
        MobileAds.initialize(handler.getContext(), initializationStatus -> handler.runOnUiThread(this::initSDK2));
    }

    /**
     * sdkIsInited is set last, so show calls are refused until both preload requests have been
     * issued.
     */
    private void initSDK2() {
        Log.i(TAG, "initSDK() Step 2");
        startKeepAliveTimer();
        requestNextInterstitial();
        requestNextRewardVideo();
        sdkIsInited = true;
    }

    /**
     * A repeat call is a no-op while a timer exists. Each tick hops to the UI thread, and a format
     * with a failure timestamp older than its current pause advances its backoff and reloads. For
     * example, a failure at t retries on the first tick after t+1000 ms, and the next pause
     * becomes 2 s. Because ticks come once a second, a retry can come up to about a second after
     * its pause has passed.
     */
    private void startKeepAliveTimer() {
        if (keepAliveTimer != null) return;
        keepAliveTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.runOnUiThread(() -> {
                    if (interstitialFailedTime > 0 && (System.currentTimeMillis()-interstitialFailedTime > interstitialErrorPause.currentValue()*1000)) {
                        interstitialErrorPause.nextAttempt();
                        requestNextInterstitial();
                        Log.w(TAG, "Attempt reload of interstitial after error");
                    }
                    if (rewardedFailedTime > 0 && (System.currentTimeMillis()-rewardedFailedTime > rewardVideoErrorPause.currentValue()*1000)) {
                        rewardVideoErrorPause.nextAttempt();
                        requestNextRewardVideo();
                        Log.w(TAG, "Attempt reload of rewardedVideo after error");
                    }
                });
            }
        };
        keepAliveTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * The reward event carries the amount and the type and is tagged with the id of the request
     * that loaded this ad. Clearing the field right after show stops the ad from being shown twice
     * and lets the reload, started on dismissal or on a failure to show, pass the "already loaded"
     * check.
     */
    public void showRewardingVideo() {
        if (!sdkIsInited) {
            Log.e(TAG, "showRewardingVideo() - SDK not inited!");
            return;
        }
        if (rewardedVideoAd == null) {
            Log.e(TAG, "showRewardingVideo() - is null");
            return;
        }
        rewardedVideoAd.show(handler.getActivity(), rewardItem -> {
            Log.d(TAG, "The user earned the reward.");
            fireVideoAdEvent(HandleAds.EVENT_ADS_REWARDVIDEO_REWARDED, requestRewardVideoId, "amount", rewardItem.getAmount(), "reward", rewardItem.getType());
        });
        rewardedVideoAd = null;
    }

    /**
     * A failure to show and a dismissal both post a request for the next rewarded ad, so one stays
     * preloaded.
     */
    private FullScreenContentCallback handleRewardedVideoFullscreen = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            Log.d(TAG, "Ad was shown.");
            fireVideoAdEvent(HandleAds.EVENT_ADS_REWARDVIDEO_SHOW, requestRewardVideoId);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            Log.d(TAG, "Ad failed to show.");
            fireVideoAdEvent(HandleAds.EVENT_ADS_REWARDVIDEO_FAILED_PRESENT, requestRewardVideoId);
            handler.runOnUiThread(HandleAdsAdMob.this::requestNextRewardVideo);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            fireVideoAdEvent(HandleAds.EVENT_ADS_REWARDVIDEO_DISMISS, requestRewardVideoId);

            Log.d(TAG, "Ad was dismissed.");
            handler.runOnUiThread(HandleAdsAdMob.this::requestNextRewardVideo);
        }
    };

    /**
     * Skips while a load is running or an ad is waiting to be shown. Otherwise it marks the load
     * in progress, disarms the retry timestamp and takes a new request id before loading.
     */
    private void requestNextRewardVideo() {
        if (rewardedVideoInProgress) {
            Log.i(TAG, "requestNextRewardVideo() skipped bc inProgress");
            return;
        }
        if (rewardedVideoAd != null) {
            Log.i(TAG, "requestNextRewardVideo() skipped bc loaded");
            return;
        }
        Log.i(TAG, "requestNextRewardedAd()");

        AdRequest adRequest = new AdRequest.Builder().build();

        String adID = (testing) ? TEST_REWARDED_VIDEO_ID : GJG_REWARDED_VIDEO_ID;
        this.rewardedVideoInProgress = true;
        this.rewardedFailedTime = 0;
        requestRewardVideoId = ++this.requestId;
        Log.i(TAG, "RewardedAd AdID: " + adID + ((testing)?" [TESTING]":""));
        RewardedAd.load(handler.getContext(), adID,
                adRequest, handleRewardVideoLoading);
    }

    /**
     * The SDK callbacks are moved to the UI thread before shared fields are touched.
     */
    private RewardedAdLoadCallback handleRewardVideoLoading = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Clearing the in-progress flag and stamping the failure time lets the keep-alive
            // timer retry later.
            handler.runOnUiThread(() -> {
                Log.d(TAG, "LoadError: " + loadAdError.getMessage());
                rewardedVideoAd = null;
                rewardedVideoInProgress = false;
                fireVideoAdEvent(HandleAds.EVENT_ADS_REWARDVIDEO_FAILED_LOAD, requestRewardVideoId);
                rewardedFailedTime = System.currentTimeMillis();
            });
        }

        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            handler.runOnUiThread(() -> {
                // The fullscreen callback is attached before the ad can be shown, so show, failure
                // and dismissal events are not lost.
                HandleAdsAdMob.this.rewardedVideoAd = rewardedAd;

                HandleAdsAdMob.this.rewardedVideoAd.setFullScreenContentCallback(handleRewardedVideoFullscreen);

                rewardedVideoInProgress = false;
                rewardVideoErrorPause.reset();

                Log.d(TAG, "RewardedAdLoadCallback SUCCESS");
                fireVideoAdEvent(HandleAds.EVENT_ADS_REWARDVIDEO_LOADED, requestRewardVideoId);
            });
        }
    };

    public void showInterstitial() {
        if (!sdkIsInited) {
            Log.e(TAG, "showInterstitial() - SDK not inited!");
            return;
        }
        if (interstitialAd == null) {
            Log.e(TAG, "showInterstitial() - is null");
            return;
        }
        // isLoaded is false while a load is pending or after one has failed; the call then just
        // logs.
        if (!interstitialAd.isLoaded()) {
            Log.w(TAG, "showInterstitial() - not loaded");
            return;
        }
        interstitialAd.show();
    }

    /**
     * A single InterstitialAd is created lazily and reused for every later load.
     */
    private void createInterstitial() {
        String adID = (testing) ? TEST_INTERSTITIAL_ID : GJG_INTERSTITIAL_ID;
        interstitialAd = new InterstitialAd(handler.getActivity());
        interstitialAd.setAdUnitId(adID);
        interstitialAd.setAdListener(this);
        Log.i(TAG, "Interstitial AdID: " + adID + ((testing)?" [TESTING]":""));
    }

    private void requestNextInterstitial() {
        // With interstitials disabled no ad object is ever created, so showInterstitial logs "is
        // null".
        if (this.interstitialDisabled) return;

        if (interstitialAd == null) createInterstitial();

        Log.i(TAG, "requestNextInterstitial()");
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Test devices are registered when testing, or when the device setting reports a test lab
        // run: a fixed id plus the uppercase MD5 of the ANDROID_ID.
        if (this.testing || this.isRunningInTestLab()) {
            adRequestBuilder = adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID")
                    .addTestDevice(getDeviceId());
        }

        // A network extras bundle with "cordova"=1 is attached to every interstitial request
        // through the AdMob adapter.
        Bundle extras = new Bundle();
        extras.putInt("cordova", 1);
        adRequestBuilder = adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

        // Disarms any pending retry before the new load, so the timer does not fire a second
        // request.
        interstitialFailedTime = 0;
        requestInterstitialId = ++this.requestId;
        interstitialAd.loadAd(adRequestBuilder.build());
    }

    @Override
    public void onAdLoaded() {
        // A successful load restarts the retry pauses at their first step.
        interstitialErrorPause.reset();
        fireVideoAdEvent(HandleAds.EVENT_ADS_INTERSTITIAL_LOADED, requestInterstitialId);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError errorCode) {
        fireVideoAdEvent(HandleAds.EVENT_ADS_INTERSTITIAL_FAILED_LOAD, requestInterstitialId);
        // Stamps the failure time, which arms the keep-alive retry.
        interstitialFailedTime = System.currentTimeMillis();
    }

    @Override
    public void onAdOpened() {
        fireVideoAdEvent(HandleAds.EVENT_ADS_INTERSTITIAL_SHOW, requestInterstitialId);
    }

    @Override
    public void onAdClicked() {
        fireVideoAdEvent(HandleAds.EVENT_ADS_INTERSTITIAL_CLICK, requestInterstitialId);
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdClosed() {
        fireVideoAdEvent(HandleAds.EVENT_ADS_INTERSTITIAL_DISMISS, requestInterstitialId);
        // Preloads the next interstitial on the UI thread once the current one is dismissed.
        handler.runOnUiThread(HandleAdsAdMob.this::requestNextInterstitial);
    }

    /**
     * Cancelling and nulling the timer lets a later startKeepAliveTimer create a new one.
     */
    public void onDestroy() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * Walks an index through the pause list and holds it at the last entry: with nine steps, the
     * eighth and every later nextAttempt stay at 60.
     */
    class ErrorDebouncer {
        private int stepIndex = 0;
        private int[] steps;

        /**
         * Copies the varargs into the instance's own array.
         */
        public ErrorDebouncer(int... steps) {
            this.steps = new int[steps.length];
            int i = 0;
            for (int step : steps) {
                this.steps[i++] = step;
            }
        }

        public int currentValue() {
            return this.steps[stepIndex];
        }

        public void nextAttempt() {
            stepIndex += 1;
            if (stepIndex >= this.steps.length) {
                stepIndex = this.steps.length-1;
            }
        }

        public void reset() {
            stepIndex = 0;
        }
    }

    /**
     * Whether the app runs inside Firebase Test Lab.
     */
    private boolean isRunningInTestLab() {
        // Only the exact value "true" counts, and a missing setting returns false.
        String testLabSetting = Settings.System.getString(handler.getActivity().getContentResolver(), "firebase.test.lab");
        return "true".equals(testLabSetting);
    }

    private String getDeviceId() {
        String android_id = Settings.Secure.getString(handler.getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The hash is made uppercase before it is used as a test device id.
        return md5(android_id).toUpperCase();
    }

    /**
     * Returns 32 lowercase hex characters, two per byte; a byte such as 0x0a yields "a", which the
     * loop pads to "0a". If MD5 is unavailable the result is "". Bytes come from the platform
     * default charset.
     */
    private static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // silently ignore
        }
        return "";
    }

    /**
     * Reads a snapshot of every TCFStrings key once, at construction. A missing key is stored as
     * the NOT_AVAILABLE sentinel, which lets readers tell "absent" from a stored value.
     */
    class TCFConsentData {
        private Map<TCFStrings, Object> props = new HashMap<>();
        /**
         * Compared by identity, and each snapshot has its own instance.
         */
        private final Object NOT_AVAILABLE = new Object();

        public TCFConsentData(SharedPreferences sharedPreferences) {
            readRawProperties(sharedPreferences);
        }

        public boolean gdprApplies() {
            return readIntegerBoolean(TCFStrings.IABTCF_gdprApplies);
        }

        public String getPurposeConsent() {
            return readString(TCFStrings.IABTCF_PurposeConsents);
        }

        /**
         * Returns null when the key is absent or its declared type is not a string type.
         */
        private String readString(TCFStrings key) {
            if (!this.props.containsKey(key) || this.props.get(key) == NOT_AVAILABLE) return null;
            if (key.expectedType != TCFType.STRING && key.expectedType != TCFType.STRING_BINARY) {
                Log.e(TAG, "TCF Value " + key.name() + " is incompatible with type: STRING|STRING_BINARY");
                return null;
            }
            return (String) this.props.get(key);
        }

        /**
         * True only when the stored int equals 1; an absent key or a mismatched type yields false.
         */
        private boolean readIntegerBoolean(TCFStrings key) {
            if (!this.props.containsKey(key) || this.props.get(key) == NOT_AVAILABLE) return false;
            if (key.expectedType != TCFType.INT_BOOLEAN) {
                Log.e(TAG, "TCF Value " + key.name() + " is incompatible with type: INT_BOOLEAN");
                return false;
            }
            int v = (Integer) this.props.get(key);
            return v == 1;
        }

        /**
         * Checks only the keys present in this snapshot and skips the two encoded strings. A key
         * missing from the other snapshot holds that snapshot's own sentinel, which never equals a
         * stored value, so it counts as changed. Keys that disappeared since the old snapshot are
         * not reported.
         */
        public List<TCFStrings> detectChanges(TCFConsentData thatData) {
            List<TCFStrings> changedKeys = new ArrayList<>(TCFStrings.values().length);

            for (TCFStrings key : TCFStrings.values()) {
                if (!this.props.containsKey(key) || this.props.get(key) == NOT_AVAILABLE) continue;
                if (key == TCFStrings.IABTCF_TCString || key == TCFStrings.IABTCF_AddtlConsent) continue;

                Object thisValue = this.props.get(key);
                Object thatValue = thatData.props.get(key);

                if (thisValue == null && thatValue == null) continue;

                if (thisValue == null || thatValue == null) {
                    changedKeys.add(key);
                }
                if (!thisValue.equals(thatValue)) {
                    changedKeys.add(key);
                }
            }
            return changedKeys;
        }

        /**
         * Logs through the Cordova LOG only the keys that differ from oldData.
         */
        public void dumpChanges(TCFConsentData oldData) {
            List<TCFStrings> changed = this.detectChanges(oldData);
            if (changed.isEmpty()) {
                LOG.d(TAG, "COMPARE => NO CHANGE!");
            }
            else {
                LOG.d(TAG, "COMPARE => CHANGES ------------->");
                dumpKey(changed);
                LOG.d(TAG, "<---------------");
            }
        }

        public void dump() {
            dumpKey(Arrays.asList(TCFStrings.values()));
        }

        private void dumpKey(Iterable<TCFStrings> keys) {
            for (TCFStrings key : keys) {
                if (!this.props.containsKey(key) || this.props.get(key) == NOT_AVAILABLE) {
                    LOG.d(TAG, "TCF-STATE::" + key + " => NOT FOUND");
                    continue;
                }

                Object v = this.props.get(key);
                LOG.d(TAG, "TCF-STATE::" + key + " => " + ((v == null) ? "null": v.toString()));
            }
        }

        /**
         * Reads each present key with the getter that matches its declared type. A stored value of
         * a different type makes the getter throw, which notifyConsentUpdate catches.
         */
        private void readRawProperties(SharedPreferences sharedPreferences) {
            for (TCFStrings propKey : TCFStrings.values()) {
                if (!sharedPreferences.contains(propKey.name())) {
                    this.props.put(propKey, NOT_AVAILABLE);
                    continue;
                }
                switch (propKey.expectedType) {
                    case STRING:
                    case STRING_BINARY:
                        this.props.put(propKey, sharedPreferences.getString(propKey.name(), ""));
                        break;
                    case INT:
                    case INT_BOOLEAN:
                        this.props.put(propKey, sharedPreferences.getInt(propKey.name(), -1));
                        break;
                }
            }
        }
    }

    public enum TCFType { INT, INT_BOOLEAN, STRING, STRING_BINARY }

    /**
     * Each constant's name is the literal shared-preference key it is read under, so renaming a
     * constant breaks its lookup. Constants declared without an argument get the INT type.
     */
    public enum TCFStrings {
        IABTCF_CmpSdkID,
        IABTCF_CmpSdkVersion,
        IABTCF_PolicyVersion,
        IABTCF_gdprApplies(TCFType.INT_BOOLEAN),
        IABTCF_PublisherCC(TCFType.STRING),
        IABTCF_PurposeOneTreatment(TCFType.INT_BOOLEAN),
        IABTCF_UseNonStandardStacks(TCFType.INT_BOOLEAN),

        IABTCF_VendorConsents(TCFType.STRING_BINARY),
        IABTCF_VendorLegitimateInterests(TCFType.STRING_BINARY),
        IABTCF_PurposeConsents(TCFType.STRING_BINARY),
        IABTCF_PurposeLegitimateInterests(TCFType.STRING_BINARY),
        IABTCF_SpecialFeaturesOptIns(TCFType.STRING_BINARY),
        IABTCF_PublisherConsent(TCFType.STRING_BINARY),
        IABTCF_PublisherLegitimateInterests(TCFType.STRING_BINARY),

        // encoded
        IABTCF_TCString(TCFType.STRING),
        IABTCF_AddtlConsent(TCFType.STRING);

        public final TCFType expectedType;

        TCFStrings() {
            this.expectedType = TCFType.INT;
        }

        TCFStrings(TCFType t) {
            this.expectedType = t;
        }
    }
}
