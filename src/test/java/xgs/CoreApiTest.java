package xgs;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.Display;

import org.apache.cordova.engine.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import xgs.febo.FEBO;

@RunWith(RobolectricTestRunner.class)
public class CoreApiTest {

	private static Point realSize(Page page) {
		Display display = page.activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		return size;
	}

	@Test
	public void actualSizeIsTheRealScreenSize() {
		Page page = new Page();
		Point size = realSize(page);

		assertEquals("true,1,[{\"width\":" + size.x + ",\"height\":" + size.y + "}],false",
				page.exec("android_actual_size", ""));
	}

	@Test
	@Config(qualifiers = "land")
	public void actualSizeSwapsOutsidePortrait() {
		Page page = new Page();
		Point size = realSize(page);

		assertEquals("true,1,[{\"width\":" + size.y + ",\"height\":" + size.x + "}],false",
				page.exec("android_actual_size", ""));
	}

	@Test
	public void toastShowsTheMessage() {
		Page page = new Page();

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
