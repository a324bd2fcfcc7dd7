/*
 * Checks the core actions: android_actual_size reports the display's real size in portrait even
 * when the device is in landscape, and android_toast shows its message and answers OK. Also checks
 * that FEBO appends its parts' names in order.
 */
package xgs;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.apache.cordova.engine.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import xgs.febo.FEBO;

@RunWith(RobolectricTestRunner.class)
public class CoreApiTest {

	@Test
	public void actualSizeIsThePortraitRealSizeInEveryOrientation() {
		Page page = new Page();
		Point size = new Point();
		page.activity.getWindowManager().getDefaultDisplay().getRealSize(size);
		String portrait = page.exec("android_actual_size", "");
		assertEquals("true,1,[{\"width\":" + size.x + ",\"height\":" + size.y + "}],false", portrait);

		// Puts later activities into landscape; a new Page must still report the portrait width
		// and height.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(portrait, new Page().exec("android_actual_size", ""));
	}

	@Test
	public void toastShowsTheMessage() {
		Page page = new Page();

		// Duration 0 is Toast.LENGTH_SHORT.
		assertEquals("true,1,[\"OK\"],false", page.exec("android_toast", "{\"message\":\"Hello\",\"duration\":0}"));
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feboAppendsItsPartsInOrder() {
		StringBuilder sb = new StringBuilder();
		new FEBO(sb);
		assertEquals("FEBO_1FEBO_2", sb.toString());
	}
}
