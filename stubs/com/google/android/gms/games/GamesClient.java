// Stand-in for Play Games' GamesClient: no popups are drawn.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient {

	GamesClient() {
	}

	/**
	 * The view is ignored and an already successful task is returned, whereas Play Games shows its
	 * popups over that view.
	 */
	public Task<Void> setViewForPopups(View view) {
		return new Task<>(null, null);
	}
}
