/*
 * Edits the one setting of an empty-trash action, the Google account. setupUi binds the field and
 * fills it from valid saved extras on a fresh start. The account button opens the system chooser
 * under request code 1. isInputValid requires the field before getResultBundle hands its text to
 * EmptyTrashAction.buildBundle.
 */
package com.zenrotro.drivetask.ui;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.drivetask.R;

import action.EmptyTrashAction;

import java.util.ArrayList;
import java.util.List;

import plugin.AbstractPluginActivity;

/**
 * Edit Activity for the action that empties the Google Drive trash
 */
public class FireEmptyTrash extends AbstractPluginActivity implements
		View.OnClickListener {

	/** UI Input for the Google account */
	private EditText accountInput;

	/**
	 * Constructs a new Activity for the empty trash action
	 */
	public FireEmptyTrash() {
		super(EmptyTrashAction.class);
	}

	@Override
	protected String getBlurb() {
		return getString(R.string.blurb_empty_trash, accountInput.getText()
				.toString());
	}

	@Override
	protected List<String> getReplaceKeys() {
		List<String> required = new ArrayList<String>();
		// ACCOUNT is the only key listed, whatever the field holds.
		required.add("com.zenrotro.drivetask.extra.ACCOUNT");
		return required;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an accepted choice under request 1 fills the field; cancelled choices and other
		// request codes go to the superclass.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			accountInput.setText(data
					.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonAccount:
			Intent choose = null;
			// API 23 and later use the seven-argument chooser; older systems use the form with the
			// always-prompt flag set to true. Both are limited to Google accounts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				choose = AccountManager.newChooseAccountIntent(null, null,
						new String[] { "com.google" }, null, null, null, null);
			} else {
				choose = AccountManager.newChooseAccountIntent(null, null,
						new String[] { "com.google" }, true, null, null, null,
						null);
			}
			startActivityForResult(choose, 1);
			break;
		default:
			// Other views, such as the variable button, go to the inherited variable handler.
			onVariableButtonClicked(v.getId());
		}
	}

	@Override
	protected void setupUi(Bundle savedInstanceState, Bundle extras) {
		setContentView(R.layout.fire_empty_trash);
		accountInput = findViewById(R.id.editTextAccount);
		ImageButton variableAccountButton = findViewById(R.id.buttonVariableAccount);
		variableAccountButton.setOnClickListener(this);
		bindVariableButton(variableAccountButton, accountInput);
		ImageButton pickAccount = findViewById(R.id.buttonAccount);
		pickAccount.setOnClickListener(this);
		// Restored instances skip this, so the saved extras never overwrite the field after
		// recreation.
		if (savedInstanceState == null && isBundleValid(extras)) {
			accountInput.setText(extras.getString("com.zenrotro.drivetask.extra.ACCOUNT"));
		}
	}

	@Override
	public boolean isInputValid() {
		if (accountInput.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	@Override
	protected Bundle getResultBundle() {
		return EmptyTrashAction.buildBundle(accountInput.getText().toString());
	}

	@Override
	protected int getTimeout() {
		// 30 * 1000 = 30000 milliseconds, far shorter than the three minutes of the download
		// screen.
		return 30 * 1000;
	}

}
