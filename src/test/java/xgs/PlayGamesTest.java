/*
 * Drives the Play Games actions through a Page and answers the sign-in screen by hand. The tests
 * check the signin success, failed and signedoff events, the leaderboard screen, and the errors
 * when params are missing. The signed-in account is remembered across Pages within one test, so a
 * later Page signs in silently without starting the sign-in screen.
 */
package xgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.LeaderboardsClient;

import java.util.Arrays;

import org.apache.cordova.engine.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	private static final String SUCCESS = "xgs.androidplaygames.signin.success";
	private static final String FAILED = "xgs.androidplaygames.signin.failed";

	/**
	 * The sign-in screen that the page started: the person picks an account, picks none (""), or
	 * backs out, which gives no data (null).
	 */
	private static void answerSignIn(Page page, String account) {
		// The sign-in screen must have been started with request code 9001.
		IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(9001, started.requestCode);
		// The result copies the sign-in intent, so the scopes it asked for come back along with
		// the account.
		Intent result = account == null ? null : new Intent(started.intent);
		// An empty account leaves EXTRA_ACCOUNT out, which is read as a cancelled sign-in even
		// though the result is RESULT_OK.
		if (account != null && !account.isEmpty())
			result.putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account);
		// The result reaches the activity's onActivityResult and from there the plugin's handlers;
		// idle then runs what they posted.
		shadowOf(page.activity).receiveResult(started.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		page.idle();
	}

	private static Page signedIn() {
		Page page = new Page();
		// Nobody is signed in yet, so a manual sign-in starts the sign-in screen, which is
		// answered at once with an account.
		page.exec("playgames_manual_sign_in", "");
		answerSignIn(page, "player@example.com");
		return page;
	}

	@Test
	public void manualSignInAfterAFailedInit() {
		Page page = new Page();
		// With no remembered account the silent sign-in fails and fires only failed.
		page.exec("playgames_init", "");
		assertEquals(Arrays.asList(FAILED), page.events());

		page.exec("playgames_manual_sign_in", "");
		answerSignIn(page, "");
		// A result without an account shows the failed status's message in a dialog.
		assertEquals("Sign-in was cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(Arrays.asList(FAILED, FAILED), page.events());

		page.exec("playgames_manual_sign_in", "");
		// Backing out sends no data, so there is no sign-in result at all; only the extra failed
		// event is checked.
		answerSignIn(page, null);
		assertEquals(Arrays.asList(FAILED, FAILED, FAILED), page.events());

		page.exec("playgames_manual_sign_in", "");
		answerSignIn(page, "player@example.com");
		assertEquals(Arrays.asList(FAILED, FAILED, FAILED, SUCCESS), page.events());
	}

	@Test
	public void initAndResumeSignInSilentlyOnceSignedIn() {
		// Signs in, then destroys that first page; the account stays remembered for the next one.
		signedIn().controller.pause().stop().destroy();

		Page page = new Page();
		page.exec("playgames_init", "");
		// No sign-in screen is started, since init signs in silently from the remembered account.
		assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(SUCCESS), page.events());

		// Resuming the activity signs in silently again and fires a second success.
		page.controller.pause().resume();
		page.idle();
		assertEquals(Arrays.asList(SUCCESS, SUCCESS), page.events());
	}

	@Test
	public void reportedScoresShowOnTheLeaderboard() {
		Page page = signedIn();
		// The score 12.9 is kept as a whole number, 12, as the leaderboard intent below shows.
		assertEquals("true,1,[\"OK\"],false", page.exec("playgames_report_score", "{\"leaderboard_id\":\"lb1\",\"score\":12.9}"));
		page.exec("playgames_show_leaderboard", "{\"leaderboard_id\":\"lb1\"}");

		IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		// The leaderboard screen uses request code 9004, and its intent names the board and the
		// best score reported.
		assertEquals(9004, started.requestCode);
		assertEquals("lb1", started.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
		assertEquals(12, started.intent.getLongExtra(LeaderboardsClient.EXTRA_BEST_SCORE, -1));

		// A missing leaderboard_id or score fails the call with status 9.
		assertTrue(page.exec("playgames_report_score", "{\"score\":5}").startsWith("false,9,"));
		assertTrue(page.exec("playgames_report_score", "{\"leaderboard_id\":\"lb1\"}").startsWith("false,9,"));
		assertTrue(page.exec("playgames_show_leaderboard", "{}").startsWith("false,9,"));
	}

	@Test
	public void signOffEndsTheSession() {
		Page page = signedIn();
		// Signing off forgets the account, so the init that follows fails its silent sign-in.
		page.exec("playgames_signoff", "");
		page.exec("playgames_init", "");
		assertEquals(Arrays.asList(SUCCESS, "xgs.androidplaygames.signedoff", FAILED), page.events());

		// Once signed off, asking for a leaderboard starts the sign-in screen, request 9001,
		// instead of the board.
		page.exec("playgames_show_leaderboard", "{\"leaderboard_id\":\"lb1\"}");
		assertEquals(9001, shadowOf(page.activity).getNextStartedActivityForResult().requestCode);
	}
}
