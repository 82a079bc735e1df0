/*
 * Edits the settings of an action that downloads a file from Google Drive. setupUi binds the
 * account, remote path, local name, id-kind spinner and MIME fields, and on a fresh start refills
 * them from valid saved extras. isInputValid checks the fields, then getResultBundle and
 * getReplaceKeys turn the same fields into the stored bundle and its key list. The account button
 * opens the system account chooser under request code 1, and its answer returns through
 * onActivityResult.
 */
package com.zenrotro.drivetask.ui;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.drivetask.R;

import action.DownloadFileAction;

import java.util.ArrayList;
import java.util.List;

import plugin.AbstractPluginActivity;
import plugin.SpinnerItem;
import plugin.SpinnerUtils;

/**
 * Edit Activity for the action that downloads a file from Google Drive
 */
public class FireDownloadFile extends AbstractPluginActivity implements
		View.OnClickListener {

	/** UI Input for the file mime */
	private EditText mimeInput;

	/** UI Input for the local file name */
	private EditText localFileInput;

	/** UI Input for the Google account */
	private EditText accountInput;

	/** UI Input for the remote Drive Path */
	private EditText folderInput;

	/** UI Spinner to choose the kind of Drive Id used to reference the file */
	private Spinner driveIdSpinner;

	/**
	 * Constructs a new Activity for the download file action
	 */
	public FireDownloadFile() {
		super(DownloadFileAction.class);
	}

	@Override
	protected String getBlurb() {
		return getString(
				R.string.blurb_download_file,
				folderInput.getText().toString(),
				accountInput.getText().toString());
	}

	@Override
	protected List<String> getReplaceKeys() {
		// ACCOUNT and REMOTE_FILE_PATH are always listed, while LOCAL_NAME and MIME_TYPE are
		// listed only when their field has text. For example, an empty local name with MIME
		// "text/plain" gives ACCOUNT, REMOTE_FILE_PATH, MIME_TYPE.
		List<String> required = new ArrayList<String>();
		required.add("com.zenrotro.drivetask.extra.ACCOUNT");
		required.add("com.zenrotro.drivetask.extra.REMOTE_FILE_PATH");
		if (!localFileInput.getText().toString().isEmpty()) {
			required.add("com.zenrotro.drivetask.extra.LOCAL_NAME");
		}
		if (!mimeInput.getText().toString().isEmpty()) {
			required.add("com.zenrotro.drivetask.extra.MIME_TYPE");
		}
		return required;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an accepted choice under request 1 fills the field; a cancelled choice and every
		// other request code are passed to the superclass.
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
			// From API 23 the seven-argument chooser is used; older systems use the form whose
			// boolean, set to true, always shows the prompt. Both limit the choice to Google
			// accounts.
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
			// The variable buttons registered in setupUi land here and go to the inherited
			// handler.
			onVariableButtonClicked(v.getId());
		}
	}

	@Override
	protected void setupUi(Bundle savedInstanceState, Bundle extras) {
		setContentView(R.layout.fire_download);
		accountInput = findViewById(R.id.editTextAccount);
		folderInput = findViewById(R.id.editTextFolder);
		localFileInput = findViewById(R.id.editTextLocalFile);
		driveIdSpinner = findViewById(R.id.spinnerDriveId);
		mimeInput = findViewById(R.id.editTextMime);
		ImageButton variableFolderButton = findViewById(R.id.buttonVariableFolder);
		variableFolderButton.setOnClickListener(this);
		bindVariableButton(variableFolderButton, folderInput);
		ImageButton variableAccountButton = findViewById(R.id.buttonVariableAccount);
		variableAccountButton.setOnClickListener(this);
		bindVariableButton(variableAccountButton, accountInput);
		ImageButton variableMimeButton = findViewById(R.id.buttonVariableMime);
		variableMimeButton.setOnClickListener(this);
		bindVariableButton(variableMimeButton, mimeInput);
		ImageButton pickAccount = findViewById(R.id.buttonAccount);
		pickAccount.setOnClickListener(this);
		// initialize the Spinner
		SpinnerItem[] spinnerItems = new SpinnerItem[] {
				new SpinnerItem(getString(R.string.by_name),
						0),
				new SpinnerItem(getString(R.string.by_id),
						1) };
		ArrayAdapter<SpinnerItem> spinnerAdapter = new ArrayAdapter<SpinnerItem>(
				this, android.R.layout.simple_list_item_1, spinnerItems);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// The item values 0 (by name) and 1 (by id) are what getResultBundle reads back as the
		// remote type.
		driveIdSpinner.setAdapter(spinnerAdapter);
		// When savedInstanceState is present the fields are left as they are. The saved
		// REMOTE_TYPE int is mapped back to a spinner position, so a stored 1 selects the by-id
		// item.
		if (savedInstanceState == null && isBundleValid(extras)) {
			accountInput.setText(extras.getString("com.zenrotro.drivetask.extra.ACCOUNT"));
			folderInput.setText(extras.getString("com.zenrotro.drivetask.extra.REMOTE_FILE_PATH"));
			localFileInput.setText(extras.getString("com.zenrotro.drivetask.extra.LOCAL_NAME"));
			driveIdSpinner.setSelection(SpinnerUtils.findPosition(spinnerAdapter, extras.getInt("com.zenrotro.drivetask.extra.REMOTE_TYPE")));
			mimeInput.setText(extras.getString("com.zenrotro.drivetask.extra.MIME_TYPE"));
		}
	}

	@Override
	public boolean isInputValid() {
		// Account and remote path are both required. Because an empty path returns here, the check
		// below only sees non-empty paths.
		if (accountInput.getText().toString().isEmpty()
				|| folderInput.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		// the remote path must be absolute or a variable
		String folder = folderInput.getText().toString();
		// A path passes if it starts with "/" or is a whole variable: "%" plus at least two word
		// characters with no underscore at either end, optionally followed by "(digits)" or
		// "(%name)". For example "/docs/a.txt" and "%myvar(2)" pass, while "docs/a.txt" and "%a"
		// fail.
		if (!folder.startsWith("/")
				&& !folder
						.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
			Toast.makeText(this, R.string.absolute_path_error, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	@Override
	protected Bundle getResultBundle() {
		return DownloadFileAction
				.buildBundle(accountInput.getText().toString(), folderInput
						.getText().toString(), ((SpinnerItem) driveIdSpinner
						.getSelectedItem()).getValue().intValue(), localFileInput.getText()
						.toString(), mimeInput.getText().toString());
	}

	@Override
	protected int getTimeout() {
		// Three minutes: 3 * 60 * 1000 = 180000 milliseconds.
		return 3 * 60 * 1000;
	}

}
