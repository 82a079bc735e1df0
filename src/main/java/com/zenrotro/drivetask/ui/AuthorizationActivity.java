package com.zenrotro.drivetask.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.drivetask.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * An Activity to request Google Drive authorization in background, it
 * displays nothing, but when the Drive Activity returns ends on its own.
 */
public class AuthorizationActivity extends Activity implements OnCancelListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// suppress the starting Activity animation, this Activity must
		// be transparent to the user
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// on resume check if Google Play is available
		// if it is, then launch the intent passed in the extra
		// otherwise dialog might close the activity on cancel
		if (checkPlayServices() && getIntent().hasExtra("com.zenrotro.drivetask.extra.INTENT_RES")) {
			// The Drive intent is launched only here, so after a Play Services problem is resolved
			// and this Activity resumes, the check runs again before anything starts. The result
			// comes back under 1001.
			startActivityForResult(
					getIntent().getParcelableExtra("com.zenrotro.drivetask.extra.INTENT_RES"),
					1001);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			// if the authorization went wrong display a toast
			// and finish the Activity
			if (resultCode != RESULT_OK) {
				Toast.makeText(this, R.string.auth_failed, Toast.LENGTH_SHORT)
						.show();
			}
			// Finishes on every result code. Only a failed authorization also shows the toast.
			finish();
			break;
		case 1002:
			// Google Play was not fixed, check it again
			if (resultCode != RESULT_OK) {
				// On RESULT_OK nothing is done here, because onResume runs after the result is
				// delivered and repeats the check. A failed resolution brings the dialog back if
				// the error is still resolvable.
				checkPlayServices();
			}
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		// With no dialog left there is nothing to show, so the invisible Activity ends.
		finish();
	}

	/**
	 * Check if Google Play Services is available, otherwise it displays an
	 * error dialog when the error can be resolved by the user
	 * 
	 * @return true if Google play is available
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int apiState = api.isGooglePlayServicesAvailable(this);
		// A resolvable error shows the dialog and returns false. Cancelling it reaches onCancel
		// through this listener, and fixing it comes back under 1002. An error that cannot be
		// resolved also returns false, with no dialog, and ends the invisible Activity.
		if (api.isUserResolvableError(apiState)) {
			api.showErrorDialogFragment(this, apiState, 1002, this);
			return false;
		} else {
			if (apiState == ConnectionResult.SUCCESS) {
				return true;
			}
			finish();
			return false;
		}
	}

}
