// Stand-in for the BaseGameActivity helper of the Play Games samples: no sign-in service is reached;
// a sign-in that the user starts connects a local player at once.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {

	private final GoogleApiClient apiClient = new GoogleApiClient();

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void beginUserInitiatedSignIn() {
		apiClient.connect();
		onSignInSucceeded();
	}

	public void signOut() {
		apiClient.disconnect();
	}

	public abstract void onSignInSucceeded();

	/**
	 * This stub never calls it; the real helper calls it when sign-in fails.
	 */
	public abstract void onSignInFailed();
}
