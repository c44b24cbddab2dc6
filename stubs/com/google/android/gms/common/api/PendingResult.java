// Stand-in for a Play services pending result: the stand-ins answer at once, so the callback runs
// when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
