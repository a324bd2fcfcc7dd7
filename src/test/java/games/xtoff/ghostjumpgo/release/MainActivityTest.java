/*
 * Checks three things about starting the app: the launch page loads, XGSPlugin is registered as
 * the XGS service, and an action that no handler claims fails.
 */
package games.xtoff.ghostjumpgo.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.engine.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xgs.XGSPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsTheLaunchPageAndReachesXgs() {
		Page page = new Page();

		assertEquals("file:///android_asset/www/index.html", page.urls().get(0));
		assertTrue(page.cordovaWebView.getPluginManager().getPlugin("XGS") instanceof XGSPlugin);
		// The answer reads: success flag, status, message, keep-callback flag.
		assertEquals("false,7,[\"Invalid action\"],false", page.exec("no_such_action", "{}"));
	}
}
