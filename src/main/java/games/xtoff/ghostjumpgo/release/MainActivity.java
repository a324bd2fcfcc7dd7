/*
 * Starts the Cordova activity and loads the launch page it was configured with into its web view.
 */
package games.xtoff.ghostjumpgo.release;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch page is the content src of res/xml/config.xml.
		loadUrl(launchUrl);
	}

}
