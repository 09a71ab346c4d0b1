package com.galnolio.lorvevex;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import api.RequestTask;
import resources.ContextResources;

/**
 * Reports a login connection error and offers a retry.
 */
public final class ErrorSnackbarTask implements Runnable {
	public final LoginActivity.LoginResponseCallback owner;

	public void run() {

		// While loading, the progress view is only hidden. Otherwise showProgress(false) runs.
		if (owner.activity.loading) {
			owner.activity.progressView.setVisibility(View.GONE);
		} else {
			owner.activity.showProgress(false);
		}

		owner.activity.progressView.isShown();

		final boolean cancelLogin = owner.activity.loading;
		// Snackbar reporting the connection error
		owner.activity.snackbar = Snackbar.f(owner.activity.rootView, owner.activity.getString(R.string.error_internet_1));

		// Action color and retry action for the Snackbar
		owner.activity.snackbar.h(ContextResources.getColor(owner.activity.getApplicationContext(), R.color.buttonBackColorActive2));
		// loading is read again at click time. If it is set, the same requestData is resent with a
		// new callback; otherwise attemptLogin runs from scratch.
		owner.activity.snackbar.setAction(owner.activity.getText(R.string.retry_request), new View.OnClickListener() {
			public void onClick(View view) {
				if (owner.activity.loading) {
					owner.activity.progressView.setVisibility(View.VISIBLE);
					new RequestTask(LoginActivity.apiService, owner.activity.requestData).execute(owner.activity.new LoginResponseCallback());
				} else {
					LoginActivity.attemptLogin(owner.activity);
				}
			}
		});
		owner.activity.snackbar.i();
	}

	public ErrorSnackbarTask(final LoginActivity.LoginResponseCallback ref) {
		owner = ref;
	}
}
