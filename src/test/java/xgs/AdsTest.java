/*
 * Drives the ads actions through a Page and checks the document events they fire. The tests cover
 * the consent dialog and update, loads numbered by one videoId counter shared by both ad types,
 * and shows followed by reloads. They also cover expiry of a rewarded ad, retries after failed
 * loads, blocked interstitials, and the retry timer stopping on destroy. Each test fixes the
 * default locale and restores it afterwards, and the page is torn down after the test unless the
 * test did that itself.
 */
package xgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.engine.Page;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private Locale locale;
	private Page page;

	@Before
	public void setUp() {
		locale = Locale.getDefault();
		// The consent flow differs by locale in these tests, so each one fixes it; Germany is used
		// where the consent dialog must come first.
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		// Null where the test has already destroyed its page and cleared the field.
		if (page != null)
			page.controller.pause().stop().destroy();
	}

	private Page start() {
		page = new Page();
		// Every test sees the same ANDROID_ID; it is set after the activity starts, so only later
		// reads see it.
		Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		return page;
	}

	private void putConsent(String purposeConsents, int gdprApplies) {
		// Writes the IAB TCF keys: purposeConsents holds one 0 or 1 per purpose, and gdprApplies 1
		// gives the GDPR consent zone in the events below, 0 gives UNK.
		PreferenceManager.getDefaultSharedPreferences(page.activity).edit()
				.putString("IABTCF_PurposeConsents", purposeConsents)
				.putInt("IABTCF_gdprApplies", gdprApplies)
				.apply();
	}

	private List<String> eventsAfter(int count) {
		List<String> events = page.events();
		// The events from index count on; subList is a view of the fresh copy that events() made.
		return events.subList(count, events.size());
	}

	@Test
	public void outsideTheEeaAdsLoadShowAndReload() {
		start();
		// With "testing":"yes" every load succeeds here; with "no" every load fails, as the retry
		// tests show.
		page.exec("init_ads", "{\"testing\":\"yes\"}");
		// Shows before start_ads fire no events, since nothing has loaded yet.
		page.exec("show_interstitial", "");
		page.exec("show_rewardvideo", "");
		// With the US locale the consent update comes at once, marked not needed, with unknown
		// values, and the dialog still loads.
		assertEquals(Arrays.asList(
				"xgs.ads.consent.update {\"iabConsentString\":\"UNK\",\"consent\":\"CUSTOM_UNK\",\"consentZone\":\"UNK\",\"wasNeeded\":false}",
				"xgs.ads.consent.dialog.loaded"), page.events());

		// Starting loads one interstitial, then one rewarded video; videoId counts across both
		// types, 1 then 2.
		page.exec("start_ads", "");
		assertEquals(Arrays.asList(
				"xgs.ads.interstitial.load {\"videoId\":1}",
				"xgs.ads.rewardedvideo.load {\"videoId\":2}"), eventsAfter(2));

		// The show and dismiss events come from what the ad posted to the main looper; the reload
		// then takes the next id, 3.
		page.exec("show_interstitial", "");
		assertEquals(Arrays.asList(
				"xgs.ads.interstitial.show {\"videoId\":1}",
				"xgs.ads.interstitial.dismiss {\"videoId\":1}",
				"xgs.ads.interstitial.load {\"videoId\":3}"), eventsAfter(4));

		// The reward event, 10 coins, comes between show and dismiss; the next load takes id 4.
		page.exec("show_rewardvideo", "");
		assertEquals(Arrays.asList(
				"xgs.ads.rewardedvideo.show {\"videoId\":2}",
				"xgs.ads.rewardedvideo.watched.reward {\"videoId\":2,\"amount\":10,\"reward\":\"coins\"}",
				"xgs.ads.rewardedvideo.dismiss {\"videoId\":2}",
				"xgs.ads.rewardedvideo.load {\"videoId\":4}"), eventsAfter(7));

		// Moves the looper's clock past the hour after which a loaded rewarded ad expires, so ad 4
		// fails to present and a fresh load takes id 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		page.exec("show_rewardvideo", "");
		assertEquals(Arrays.asList(
				"xgs.ads.rewardedvideo.failed.present {\"videoId\":4}",
				"xgs.ads.rewardedvideo.load {\"videoId\":5}"), eventsAfter(11));
	}

	@Test
	public void startingBeforeTheConsentFormArrivesStartsTheAds() {
		Locale.setDefault(Locale.GERMANY);
		start();
		// Calls init_ads without idling, so start_ads runs before the consent form has arrived;
		// the loads then come before dialog.loaded.
		page.cordovaWebView.getPluginManager().exec("XGS", "init_ads", "init", "[{\"testing\":\"yes\"}]");
		page.exec("start_ads", "");
		assertEquals(Arrays.asList(
				"xgs.ads.interstitial.load {\"videoId\":1}",
				"xgs.ads.rewardedvideo.load {\"videoId\":2}",
				"xgs.ads.consent.dialog.loaded"), page.events());
	}

	@Test
	public void inTheEeaTheConsentDialogComesFirst() {
		Locale.setDefault(Locale.GERMANY);
		start();
		// All ten purposes consented with gdprApplies 1 should give FULL consent in the GDPR zone.
		putConsent("1111111111", 1);

		// Only the dialog loads at init; no consent update is sent yet.
		page.exec("init_ads", "{\"testing\":\"yes\"}");
		assertEquals(Arrays.asList("xgs.ads.consent.dialog.loaded"), page.events());

		// start_ads first closes the dialog, then loads ads, reports FULL consent and loads the
		// dialog again.
		page.exec("start_ads", "");
		assertEquals(Arrays.asList(
				"xgs.ads.consent.dialog.closed",
				"xgs.ads.interstitial.load {\"videoId\":1}",
				"xgs.ads.rewardedvideo.load {\"videoId\":2}",
				"xgs.ads.consent.update {\"iabConsentString\":\"UNK\",\"consent\":\"FULL\",\"consentZone\":\"GDPR\",\"wasNeeded\":true}",
				"xgs.ads.consent.dialog.loaded"),
				eventsAfter(1));

		// Each pair is the stored purpose string and the consent it must yield: "0" gives NONE,
		// and a mixed string gives CUSTOM_UNK.
		String[][] consents = { { "0", "NONE" }, { "0101010101", "CUSTOM_UNK" } };
		for (String[] consent : consents) {
			// gdprApplies 0 turns the zone to UNK, though wasNeeded stays true.
			putConsent(consent[0], 0);
			// Counts the events first, so only this dialog's events are compared.
			int before = page.events().size();
			page.exec("show_consent_dialog", "");
			assertEquals(Arrays.asList(
					"xgs.ads.consent.dialog.closed",
					"xgs.ads.consent.update {\"iabConsentString\":\"UNK\",\"consent\":\"" + consent[1] + "\",\"consentZone\":\"UNK\",\"wasNeeded\":true}",
					"xgs.ads.consent.dialog.loaded"),
					eventsAfter(before));
		}
	}

	@Test
	public void failedLoadsAreRetriedAfterTheFirstBackOff() throws InterruptedException {
		start();
		// Both loads fail, with ids 1 and 2.
		page.exec("init_ads", "{\"testing\":\"no\"}");
		page.exec("start_ads", "");
		assertEquals(Arrays.asList(
				"xgs.ads.interstitial.failed.load {\"videoId\":1}",
				"xgs.ads.rewardedvideo.failed.load {\"videoId\":2}"), eventsAfter(2));

		// The test sleeps in real time and then idles to run what the retry posted; 1.5 s covers
		// the first back-off.
		Thread.sleep(1500);
		page.idle();
		assertEquals(Arrays.asList(
				"xgs.ads.interstitial.failed.load {\"videoId\":3}",
				"xgs.ads.rewardedvideo.failed.load {\"videoId\":4}"), eventsAfter(4));
	}

	@Test
	public void blockedInterstitialsNeitherLoadNorShow() {
		start();
		// blockInterstitials YES keeps interstitials from loading, so the rewarded video takes id
		// 1 and showing an interstitial fires nothing.
		page.exec("init_ads", "{\"testing\":\"yes\",\"blockInterstitials\":\"YES\"}");
		page.exec("start_ads", "");
		page.exec("show_interstitial", "");
		assertEquals(Arrays.asList("xgs.ads.rewardedvideo.load {\"videoId\":1}"), eventsAfter(2));
	}

	@Test
	public void destroyingTheAppStopsTheKeepAliveTimer() throws InterruptedException {
		start();
		page.exec("init_ads", "{\"testing\":\"no\"}");
		page.exec("start_ads", "");
		// Destroys the activity while the failed loads wait to retry.
		page.controller.pause().stop().destroy();
		page.idle();
		int before = page.events().size();

		// After the same wait that gave a retry above, no new event may arrive.
		Thread.sleep(1500);
		page.idle();
		assertEquals(before, page.events().size());
		// Cleared so that tearDown does not destroy the page a second time.
		page = null;
	}
}
