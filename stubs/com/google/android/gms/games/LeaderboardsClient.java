// Stand-in for Play Games' LeaderboardsClient: the best score per leaderboard and account is kept
// in the app's own preferences; the leaderboard screen itself is not rebuilt.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {

	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
	public static final String EXTRA_BEST_SCORE = "com.google.android.gms.games.BEST_SCORE";

	private final SharedPreferences scores;
	private final String player;

	LeaderboardsClient(Context context, GoogleSignInAccount account) {
		this.scores = context.getSharedPreferences("games_leaderboards", Context.MODE_PRIVATE);
		this.player = account.getEmail();
	}

	public void submitScore(String leaderboardId, long score) {
		String key = key(leaderboardId);
		// Only a higher score is kept, while a Play Games leaderboard can also be set to rank
		// lower scores first.
		if (score > scores.getLong(key, Long.MIN_VALUE))
			scores.edit().putLong(key, score).apply();
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		Intent intent = new Intent(ACTION_SHOW_LEADERBOARD)
				.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		String key = key(leaderboardId);
		if (scores.contains(key))
			intent.putExtra(EXTRA_BEST_SCORE, scores.getLong(key, 0));
		return new Task<>(intent, null);
	}

	private String key(String leaderboardId) {
		return player + "/" + leaderboardId;
	}
}
