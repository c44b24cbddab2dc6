// Stand-in for the Play services api client: it only tracks whether the local player is connected.
package com.google.android.gms.common.api;

public class GoogleApiClient {

	private boolean connected;

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Connects at once here; the real client connects asynchronously.
	 */
	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}
}
