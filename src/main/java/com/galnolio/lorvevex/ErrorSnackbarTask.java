package com.galnolio.lorvevex;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;

/**
 * Reports a login connection error and offers a retry.
 */
public final class ErrorSnackbarTask implements Runnable {
	public final LoginActivity.LoginResponseCallback owner;

	public void run() {

		// On a session login the progress view is only hidden. Otherwise showProgress(false) runs.
		if (owner.activity.sessionLogin) {
			owner.activity.progressView.setVisibility(View.GONE);
		} else {
			owner.activity.showProgress(false);
		}

		// Snackbar reporting the connection error
		owner.activity.snackbar = Snackbar.make(owner.activity.loginForm, owner.activity.getString(R.string.error_internet_1), Snackbar.LENGTH_INDEFINITE);

		// Action color and retry action for the Snackbar
		owner.activity.snackbar.setActionTextColor(ContextCompat.getColor(owner.activity.getApplicationContext(), R.color.buttonBackColorActive2));
		// sessionLogin is read again at click time. If it is set, the same lastRequest is resent with a
		// new callback; otherwise attemptLogin runs from scratch.
		owner.activity.snackbar.setAction(owner.activity.getText(R.string.retry_request), new View.OnClickListener() {
			public void onClick(View view) {
				if (owner.activity.sessionLogin) {
					owner.activity.progressView.setVisibility(View.VISIBLE);
					LoginActivity.apiService.newCall(owner.activity.lastRequest).enqueue(owner.activity.new LoginResponseCallback());
				} else {
					LoginActivity.attemptLogin(owner.activity);
				}
			}
		});
		owner.activity.snackbar.show();
	}

	public ErrorSnackbarTask(final LoginActivity.LoginResponseCallback ref) {
		owner = ref;
	}
}
