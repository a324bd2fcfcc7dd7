/*
 * Manages Google Play Games sign-in and leaderboards for the page. Actions from tryHandle, and
 * each onResume, start a silent or interactive sign-in. The result arrives through task listeners
 * or onActivityResult and goes to one of three intern methods, which update the shared flags on
 * the UI thread and fire a success, failure or signed-off document event. The inited, signedIn and
 * isTryingToSignIn flags gate the steps: resume does nothing before an init action, scores and
 * leaderboards need an account, and a new sign-in or sign-out is skipped while one is pending.
 */
package xgs;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class HandlePlayGames implements ApiHandler {

	public static final String EVENT_PLAYGAMES_SIGNIN_SUCCESS = "xgs.androidplaygames.signin.success";
	public static final String EVENT_PLAYGAMES_SIGNIN_FAILED = "xgs.androidplaygames.signin.failed";
	public static final String EVENT_PLAYGAMES_SIGNEDOFF = "xgs.androidplaygames.signedoff";
	
	private static final String TAG = "XGS::PlayGames";

	/**
	 * Request code for the interactive sign-in activity; onActivityResult acts only on results
	 * that carry this code.
	 */
	private static final int RC_SIGN_IN = 9001;
	private static final int RC_LEADERBOARD_UI = 9004;

	private CordovaPlugin plugin;
	
	private boolean inited = false;
	private int silentSignInAttempts = 0;
	private boolean signedIn = false;
	/**
	 * Set true just before a sign-in starts and cleared only in the three intern methods, so
	 * overlapping sign-in and sign-out requests are dropped rather than queued.
	 */
	private boolean isTryingToSignIn = false;
	/**
	 * Stays true after a sign-off, so the popup view is registered at most once per handler
	 * instance.
	 */
	private boolean werePopupsEnabled = false;

	public HandlePlayGames(CordovaPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public CordovaPlugin getPlugin() {
		return this.plugin;
	}
	
	@Override
	public boolean tryHandle(String action, JSONObject params, CallbackContext call) throws JSONException {

		if("playgames_init".equals(action)) {

			inited = true;

			signInSilently();
		}
		else if("playgames_signoff".equals(action)) {

			// Signing off before init, or while signed out, does nothing but still replies
			// success.
			if(inited && signedIn)
				signOut();
		}
		else if("playgames_manual_sign_in".equals(action)) {

			if(!inited) {

				Log.i(TAG, "Implicit plugin init");

				inited = true;
			}

			if(!signedIn && !isTryingToSignIn)
				manuallySignIn();

		}
		else if("playgames_report_score".equals(action)) {

			String lbId			= params.optString("leaderboard_id", "");
			// The score is read as a double and truncated to long, e.g. 12.9 becomes 12; a missing
			// score defaults to -1 and is rejected below.
			long points			= (long) params.optDouble("score", -1);

			if(lbId == null || "".equals(lbId.trim())) {
				call.error("missing/invalid property. leaderboard_id: " + lbId);
				// Returns true on a validation failure because the action was recognised and the
				// callback has already been answered with an error.
				return true;
			}

			if(points < 0) {
				call.error("missing/invalid property. score: " + points);
				return true;
			}
			
			// When not signed in, the score is dropped inside reportLeaderboardScore, yet the
			// callback below still reports success.
			this.reportLeaderboardScore(lbId, points);
		}
		else if("playgames_show_leaderboard".equals(action)) {

			String lbId = params.optString("leaderboard_id", "");

			if(lbId == null || "".equals(lbId.trim())) {
				call.error("missing/invalid property. leaderboard_id: " + lbId);
				return true;
			}

			// Without an account, this starts an interactive sign-in instead. The leaderboard is
			// not opened afterwards, so the page has to ask again after the success event.
			if(signedIn)
				showLeaderboard(lbId);
			else if(!isTryingToSignIn)
				manuallySignIn();
		}
		else
			return false;

		call.success();
		return true;
	}

	@Override
	public void onResume(boolean multitasking) {

		// Each return to the foreground retries a silent sign-in once init has happened;
		// signInSilently ignores the call while an attempt is pending.
		if(inited)
			signInSilently();
	}

	private void reportLeaderboardScore(final String leaderboardId, final long score) {

		if(!signedIn) {
			Log.i(TAG, "reportLeaderboardScore() skipped. Not signed in");
			return;
		}

		Log.i(TAG, "reportLeaderboardScore() report: " + score + " to LB: " + leaderboardId);

		Games.
		getLeaderboardsClient(
				getActivity(),
				GoogleSignIn.getLastSignedInAccount( getContext() )
		).
		submitScore(leaderboardId, score);
	}

	private void showLeaderboard(final String leaderboardId) {

		if(!signedIn) {
			Log.i(TAG, "showLeaderboard() skipped. Not signed in");
			return;
		}

		Log.i(TAG, "showLeaderboard() " + leaderboardId);
		
		Games.
		getLeaderboardsClient(
				this.getActivity(),
				GoogleSignIn.getLastSignedInAccount( this.getActivity() )
		).
		getLeaderboardIntent( leaderboardId ).
		addOnSuccessListener( new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				// Starts the leaderboard screen with its own request code, which onActivityResult
				// does not act on.
				getActivity().startActivityForResult(intent, RC_LEADERBOARD_UI);
			}
		}); // TODO errors
	}
	
	private void enablePopups() {

		if(!signedIn) {
			Log.d(TAG, "enablePopups() skipped. Not signed in");
			return;
		}

		if(this.werePopupsEnabled)
			return;

		this.werePopupsEnabled = true;

		Log.d(TAG, "enablePopups() Started");
		
		// Sets the Cordova web view as the view that Play Games popups use.
		Games
		.getGamesClient( getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()) )
		.setViewForPopups(  getPlugin().webView.getView() )
		.addOnCompleteListener( this.getActivity(), new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				Log.d(TAG, "enablePopups() Success!");
			}
		} );  // TODO errors
	}

	private void signOut() {

		if(this.isTryingToSignIn)
			return;

		Log.i(TAG, "signOut()");

		GoogleSignInClient client =
				GoogleSignIn.getClient(
						getContext(),
						GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
				);

		client
		.signOut()
		.addOnCompleteListener(this.getActivity(), new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {

				Log.i(TAG, "signOut() success!");

				internSignedOff();
			}
		});

		// TODO error
	}

	private void manuallySignIn() {

		Log.i(TAG, "manuallySignIn()");

		GoogleSignInClient client =
				GoogleSignIn.getClient(
						getContext(),
						GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
				);

		Intent intent = client.getSignInIntent();

		this.isTryingToSignIn = true;

		// Starting the activity through cordova.startActivityForResult sends the result back to
		// this plugin. isTryingToSignIn stays true until that result is handled.
		getPlugin().cordova.startActivityForResult(getPlugin(), intent, RC_SIGN_IN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if(requestCode == RC_SIGN_IN) {

			GoogleSignInResult res = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

			// No result comes back when the person backs out without data: a failed sign-in.
			if(res != null && res.isSuccess()) {

				Log.i(TAG, "manuallySignIn() success!");

				internSignInOkay( res.getSignInAccount() );
			}
			else {

				Log.i(TAG, "manuallySignIn() failed");

				// res may be null when no result data came back; the dialog then has no message
				// text, and the failed event is fired either way.
				String msg = res == null ? null : res.getStatus().getStatusMessage();

				new AlertDialog.Builder( getContext() )
				.setMessage(msg)
				.setNeutralButton(android.R.string.ok, null)
				.show();

				internSignInFailed();
			}
		}
	}

	private void internSignInOkay(GoogleSignInAccount acc) {
		
		// Flag writes and the event fire all go through runOnUiThread, whichever callback started
		// them.
		runOnUiThread(() -> {
			this.isTryingToSignIn = false;
			this.signedIn = true;
			this.fireAdEvent( EVENT_PLAYGAMES_SIGNIN_SUCCESS );
			if(!werePopupsEnabled)
				enablePopups();
		});
	}
	
	private void internSignInFailed() {
		runOnUiThread(() -> {
			this.isTryingToSignIn = false;
			this.signedIn = false;
			this.fireAdEvent( EVENT_PLAYGAMES_SIGNIN_FAILED );
		});
	}

	private void internSignedOff() {
		runOnUiThread(() -> {
			this.isTryingToSignIn = false;
			this.signedIn = false;
			this.fireAdEvent( EVENT_PLAYGAMES_SIGNEDOFF );
		});
	}

	private void signInSilently() {

		if(this.isTryingToSignIn)
			return;

		Log.i(TAG, "signInSilently()");

		silentSignInAttempts++;

		GoogleSignInOptions opts = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

		GoogleSignInAccount lastAcc = GoogleSignIn.getLastSignedInAccount(getContext());

		this.isTryingToSignIn = true;

		// If the last signed-in account already holds the games scopes, no round trip is made and
		// the account is accepted directly. Otherwise silentSignIn is tried, and its failure fires
		// the failed event without showing a dialog.
		if(GoogleSignIn.hasPermissions( lastAcc, opts.getScopeArray() )) {

			internSignInOkay(lastAcc);

			Log.i(TAG, "signInSilently() already OK");
		}
		else {

			GoogleSignInClient client = GoogleSignIn.getClient(getContext(), opts);

			Log.i(TAG, "signInSilently() attempt");

			client
			.silentSignIn()
			.addOnCompleteListener(
					getActivity(),
					new OnCompleteListener<GoogleSignInAccount>() {
						@Override
						public void onComplete(Task<GoogleSignInAccount> task) {

							if(task.isSuccessful()) {

								Log.i(TAG, "signInSilently() success!");

								internSignInOkay(task.getResult());
							}
							else {

								Log.i(TAG, "signInSilently() failed");

								internSignInFailed();
							}
						}
					}
					);
			// TODO errors
		}

	}

}
