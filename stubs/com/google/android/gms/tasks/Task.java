// Stand-in for Google Play services' Task: complete when it is made, so listeners are called at
// once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {

	private final TResult result;
	private final Exception exception;

	/** A successful task without an exception, else a failed one. */
	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	/**
	 * A failed task still returns its result here, where Play services' getResult throws a
	 * RuntimeExecutionException.
	 */
	public TResult getResult() {
		return result;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (isSuccessful())
			listener.onSuccess(result);
		return this;
	}

	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}
}
