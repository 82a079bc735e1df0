package com.zenrotro.drivetask.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import action.CreateFileAction;

import com.apipas.easyflow.android.FlowContext;
import com.apipas.easyflow.android.EasyFlow;
import com.apipas.easyflow.android.Event;
import com.apipas.easyflow.android.FlowBuilder;
import com.apipas.easyflow.android.State;
import com.zenrotro.drivetask.R;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootStorage;

import permission.PermissionHelper;
import permission.PermissionHelperHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugin.AbstractPluginActivity;
import plugin.SpinnerItem;
import plugin.SpinnerUtils;

/**
 * Edit Activity for the action that creates a file on Google Drive
 */
public class FireCreateFile extends AbstractPluginActivity implements View.OnClickListener,
		AppPickerDialog.OnAppSelectedListener, PermissionHelperHost {

	/**
	 * Flow for this Activity, controls the separate phases involved in
	 * picking the local file
	 */
	private EasyFlow flow;

	/** Helper requesting the runtime permissions */
	private PermissionHelper permissionHelper = new PermissionHelper(this);

	/** Storage roots granted by the user */
	private RootStorage rootManager;

	/** UI Input for the file name */
	private EditText fileInput;

	/** UI Input for the Google account */
	private EditText accountInput;

	/** UI Input for the remote Drive Path */
	private EditText folderInput;

	/** UI Spinner to choose the kind of Drive Id used to reference the file */
	private Spinner driveIdSpinner;

	/** UI Input for the file MIME */
	private EditText mimeInput;

	/** UI Switch to decide if the existing destination files should be overwritten */
	private Switch overwriteSwitch;

	/** A state to wait for user input */
	private State waitForInputState = FlowBuilder.state("WAIT_FOR_INPUT");

	/** A state that shows permission prompt */
	private State askPermissionState = FlowBuilder.state("ASK_PERMISSION");

	/** A state to get access to the primary storage */
	private State primaryStorageState = FlowBuilder.state("PRIMARY_STORAGE");

	/** A state to get access to the sd card */
	private State sdcardStorageState = FlowBuilder.state("SDCARD_STORAGE");

	/** A state that shows the file picker */
	private State showFilePickerState = FlowBuilder.state("SHOW_FILE_PICKER");

	/** An event when the file button is clicked */
	private Event onFileButtonClicked = FlowBuilder.event();

	/** An event when the permissions are granted */
	private Event onPermissionsGranted = FlowBuilder.event();

	/** An event when the permissions are denied */
	private Event onPermissionsDenied = FlowBuilder.event();

	/** An event when the primary storage access has been handled */
	private Event onPrimaryStorageReady = FlowBuilder.event();

	/** An event when the sd card access has been handled */
	private Event onSdcardStorageReady = FlowBuilder.event();

	/** An event when the file picker has returned */
	private Event onFilePicked = FlowBuilder.event();

	/**
	 * Constructs a new Activity for the create file action
	 */
	public FireCreateFile() {
		super(CreateFileAction.class);
	}

	@Override
	protected String getBlurb() {
		String remoteFolder = folderInput.getText().toString();
		if (remoteFolder.isEmpty()) {
			remoteFolder = getString(R.string.root_folder);
		}
		return getString(R.string.blurb_file_create, fileInput.getText()
				.toString(), remoteFolder);
	}

	@Override
	protected Bundle getResultBundle() {
		// Spinner values are 0 for by name and 1 for by id, as set in setupUi.
		int remoteType = ((SpinnerItem) driveIdSpinner.getSelectedItem()).getValue().intValue();
		return CreateFileAction.buildBundle(accountInput.getText().toString(),
				fileInput.getText().toString(), folderInput.getText().toString(), remoteType,
				mimeInput.getText().toString(), overwriteSwitch.isChecked());
	}

	@Override
	protected List<String> getRelevantVariables() {
		List<String> variables = new ArrayList<String>();
		// Format is variable name, newline, title, newline, for example "%dtid\n" followed by the
		// title and "\n".
		variables.add("%dtid\n" + getString(R.string.dtid_title) + "\n");
		return variables;
	}

	@Override
	protected List<String> getReplaceKeys() {
		// the account and the local file are always required
		List<String> required = new ArrayList<String>();
		required.add("com.zenrotro.drivetask.extra.ACCOUNT");
		required.add("com.zenrotro.drivetask.extra.LOCAL_FILE");
		// The remote path is listed only when filled in, because an empty one means the root
		// folder.
		if (!folderInput.getText().toString().isEmpty()) {
			required.add("com.zenrotro.drivetask.extra.REMOTE_PATH");
		}
		return required;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 account chooser, 2 document picker, 3 permissions, 4 primary storage, 5
		// sd card. They must stay distinct because each code is routed to a different event.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				accountInput.setText(data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK && data != null) {
				Uri file = data.getData();
				if (file != null) {
					// The content URI string is stored as the local file, not a filesystem path.
					fileInput.setText(file.toString());
				}
			}
			// the flow goes on even if no file was picked
			onFilePicked.trigger(flow.getContext());
		} else if (requestCode == 4) {
			if (resultCode == RESULT_OK && data != null) {
				rootManager.saveRoot(this, "defroot", data);
			}
			// A refusal is recorded only on RESULT_CANCELED. Other non-OK results neither add the
			// root nor record anything.
			if (resultCode == RESULT_CANCELED) {
				// remember that the user refused the access
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("primary_no_grant", true)
						.apply();
			}
			// Reached for every result code, including a refusal, so missing storage access does
			// not block picking the file.
			onPrimaryStorageReady.trigger(flow.getContext());
		} else if (requestCode == 5) {
			if (resultCode == RESULT_OK && data != null) {
				rootManager.saveRoot(this, "defsdcard", data);
			}
			if (resultCode == RESULT_CANCELED) {
				// remember that the user refused the access
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("sdcard_no_grant", true)
						.apply();
			}
			// As with the primary storage, this is reached whatever the user answered.
			onSdcardStorageReady.trigger(flow.getContext());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonAccount:
			Intent choose = null;
			// From API 23 the overload without the always-prompt flag is used. The older one gets
			// true, so the chooser appears even with a single Google account. "com.google" limits
			// the list to Google accounts.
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
		case R.id.buttonFile:
			// start a new flow calling the file picker
			flow.start();
			onFileButtonClicked.trigger(flow.getContext());
			break;
		case R.id.buttonMime:
			new AppPickerDialog().show(getFragmentManager(), AppPickerDialog.TAG);
			break;
		default:
			onVariableButtonClicked(v.getId());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		boolean granted = true;
		// One denied permission is enough to reset the flow. An empty grantResults leaves granted
		// true, and the request code is not checked, so every permission result is routed to the
		// flow.
		for (int i : grantResults) {
			if (i != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}
		if (granted) {
			onPermissionsGranted.trigger(flow.getContext());
		} else {
			onPermissionsDenied.trigger(flow.getContext());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the state of the flow
		flow.onSaveInstanceState(outState);
	}

	@Override
	protected void setupUi(Bundle savedInstanceState, Bundle extras) {
		setContentView(R.layout.fire_create_file_activity);
		rootManager = new RootStorage(this);
		fileInput = findViewById(R.id.editTextFile);
		accountInput = findViewById(R.id.editTextAccount);
		folderInput = findViewById(R.id.editTextFolder);
		driveIdSpinner = findViewById(R.id.spinnerDriveId);
		mimeInput = findViewById(R.id.editTextMime);
		overwriteSwitch = findViewById(R.id.overwrite);
		ImageButton variableFolderButton = findViewById(R.id.buttonVariableFolder);
		variableFolderButton.setOnClickListener(this);
		bindVariableButton(variableFolderButton, folderInput);
		ImageButton variableFileButton = findViewById(R.id.buttonVariableFile);
		variableFileButton.setOnClickListener(this);
		bindVariableButton(variableFileButton, fileInput);
		ImageButton variableAccountButton = findViewById(R.id.buttonVariableAccount);
		variableAccountButton.setOnClickListener(this);
		bindVariableButton(variableAccountButton, accountInput);
		ImageButton variableMimeButton = findViewById(R.id.buttonVariableMime);
		variableMimeButton.setOnClickListener(this);
		bindVariableButton(variableMimeButton, mimeInput);
		ImageButton pickAccount = findViewById(R.id.buttonAccount);
		pickAccount.setOnClickListener(this);
		ImageButton pickFile = findViewById(R.id.buttonFile);
		pickFile.setOnClickListener(this);
		ImageButton pickMime = findViewById(R.id.buttonMime);
		pickMime.setOnClickListener(this);
		// initialize the Spinner
		SpinnerItem[] spinnerItems = new SpinnerItem[] {
				new SpinnerItem(getString(R.string.by_name), 0),
				new SpinnerItem(getString(R.string.by_id), 1) };
		ArrayAdapter<SpinnerItem> spinnerAdapter = new ArrayAdapter<SpinnerItem>(
				this, android.R.layout.simple_list_item_1, spinnerItems);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		driveIdSpinner.setAdapter(spinnerAdapter);
		// Extras are applied only on first creation. After recreation the views restore their own
		// contents.
		if (savedInstanceState == null && isBundleValid(extras)) {
			fileInput.setText(extras.getString("com.zenrotro.drivetask.extra.LOCAL_FILE"));
			accountInput.setText(extras.getString("com.zenrotro.drivetask.extra.ACCOUNT"));
			folderInput.setText(extras.getString("com.zenrotro.drivetask.extra.REMOTE_PATH"));
			// findPosition maps the stored 0/1 value back to the matching spinner position.
			driveIdSpinner.setSelection(SpinnerUtils.findPosition(spinnerAdapter, extras.getInt("com.zenrotro.drivetask.extra.REMOTE_TYPE")));
			mimeInput.setText(extras.getString("com.zenrotro.drivetask.extra.REMOTE_MIME"));
			overwriteSwitch.setChecked(extras.getBoolean("com.zenrotro.drivetask.extra.OVERWRITE"));
		}
		// create the flow for picking the local file
		// ASK_PERMISSION STATE will get user permissions before proceeding
		// PRIMARY_STORAGE STATE will get the access to the primary storage
		// SDCARD_STORAGE STATE will get the access to the sd card
		// the flow begins when the file button is pressed
		setupFlow();
		// The flow is assigned in setupFlow, so it must be built before its saved state can be
		// restored.
		if (savedInstanceState != null) {
			// restore the last state of the flow
			flow.onRestoreInstanceState(savedInstanceState);
		}
		// start the flow
		flow.start();
	}

	@Override
	public boolean isInputValid() {
		if (accountInput.getText().toString().isEmpty()
				|| fileInput.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		// the remote path must be absolute or a variable
		String folder = folderInput.getText().toString();
		// An empty path is accepted here and means the Drive root, as getBlurb shows. Otherwise
		// the path must start with "/" or be a variable such as "%dtid", "%my_var", "%arr(2)" or
		// "%arr(%idx)". "%a" fails because at least two characters must follow "%". "%var_" fails
		// because the name cannot end with "_". "docs/x" fails because it is relative.
		if (!folder.isEmpty() && !folder.startsWith("/")
				&& !folder
						.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
			Toast.makeText(this, R.string.absolute_path_error, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	@Override
	public void onAppSelected(String mimetype) {
		mimeInput.setText(mimetype);
	}

	@Override
	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}

	@Override
	protected int getTimeout() {
		// 3 * 60 * 1000 = 180000 ms, three minutes.
		return 3 * 60 * 1000;
	}
	
	/** 
	 * Setup the flow to pick the local file, called from onCreate
	 */
	private void setupFlow() {
		flow = FlowBuilder
				.from(waitForInputState, "main")
				.transit(onFileButtonClicked
						// permissions are requested first (ASK_PERMISSION)
						.to(askPermissionState)
						.transit(onPermissionsGranted
								// get primary storage access if absent (PRIMARY_STORAGE)
								.to(primaryStorageState)
								// get sdcard access if absent (SDCARD_STORAGE)
								.transit(onPrimaryStorageReady
										.to(sdcardStorageState)
										// display the file picker
										.transit(onSdcardStorageReady.to(
												showFilePickerState).transit(
												onFilePicked
														.to(waitForInputState)))),
								// or permission are not granted, reset the flow!
								onPermissionsDenied.to(waitForInputState))).build();
		// ask for the permissions
		askPermissionState
				.whenEnter(this::requestStoragePermissions);
		// request access to the primary storage
		primaryStorageState
				.whenEnter(this::grantPrimaryStorage);
		// request access to the sd card
		sdcardStorageState
				.whenEnter(this::grantSdcardStorage);
		// show the file picker
		showFilePickerState
				.whenEnter(this::openFilePicker);
	}
	
	/**
	 * Requests the account and storage permissions, goes on with the flow
	 * when they are already granted
	 * @param state
	 * @param context
	 */
	private void requestStoragePermissions(State state, FlowContext context) {
		// Values are reason string resources. Only one entry per branch carries a reason, and the
		// others get 0.
		Map<String, Integer> permissionList = new HashMap<String, Integer>();
		// used to read accounts and read/write files
		permissionList.put(Manifest.permission.GET_ACCOUNTS,
				R.string.reason_get_account);
		// From API 33 READ_EXTERNAL_STORAGE no longer grants media access and
		// WRITE_EXTERNAL_STORAGE grants nothing, so the granular media permissions are requested
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// from api 33 the permissions are specific for media files
			permissionList.put(Manifest.permission.READ_MEDIA_VIDEO,
					0);
			permissionList.put(Manifest.permission.READ_MEDIA_AUDIO,
					0);
			permissionList.put(Manifest.permission.READ_MEDIA_IMAGES,
					R.string.reason_write_storage);
		} else {
			permissionList.put(Manifest.permission.READ_EXTERNAL_STORAGE,
					0);
			permissionList.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					R.string.reason_write_storage);
		}
		if (permissionHelper.requestIfNeeded(permissionList,
				3)) {
			// already granted
			onPermissionsGranted.trigger(context);
		}
	}
	
	/**
	 * Requests the access to the primary storage
	 * @param state
	 * @param context
	 */
	private void grantPrimaryStorage(State state, FlowContext context) {
		if (ensureRootAccess()) {
			// access available, go on
			onPrimaryStorageReady.trigger(context);
		}
	}
	
	/**
	 * Requests the access to the sd card
	 * @param state
	 * @param context
	 */
	private void grantSdcardStorage(State state, FlowContext context) {
		if (ensureSdcardAccess()) {
			// access available, go on
			onSdcardStorageReady.trigger(context);
		}
	}
	
	/**
	 * Actual file picker
	 * @param state
	 * @param context
	 */
	private void openFilePicker(State state, FlowContext context) {
		// ready to open document picker
		Intent openDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		openDocument.addCategory(Intent.CATEGORY_OPENABLE);
		openDocument.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		openDocument.setType("*/*");
		startActivityForResult(openDocument, 2);
	}
	
    /**
     * Ensures that the primary storage access is granted or asks for it
     * 
     * @return true if the flow can go on immediately
     */
    private boolean ensureRootAccess() {
        // "defroot" must match the key used by saveRoot for request code 4.
        Root root = rootManager.getRoot("defroot");
        if (root == null || !root.isAccessGranted(this)) {
            // if the request cannot be started go on anyway
            try {
                startActivityForResult(rootManager.getPrimaryAccessIntent(this),
                        4);
            } catch (Exception e) {
                return true;
            }
            // Returning false means the flow waits for request code 4 in onActivityResult.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ensures that the sd card access is granted or asks for it
     * 
     * @return true if the flow can go on immediately
     */
    private boolean ensureSdcardAccess() {
    	// Below Android 10 no sd card access is requested. A null request intent is also treated
    	// as nothing to ask for.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        // "defsdcard" must match the key used by saveRoot for request code 5.
	        Root root = rootManager.getRoot("defsdcard");
	        if (root == null || !root.isAccessGranted(this)) {
	            // if the request cannot be started go on anyway
	            Intent request = rootManager.getSdcardAccessIntent(this);
	            if (request != null) {
		            try {
		                startActivityForResult(request,
		                        5);
		            } catch (Exception e) {
		                return true;
		            }
		            return false;
	            }
	        }
    	}
        return true;
    }

}
