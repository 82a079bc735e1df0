/*
 * Builds the settings screen for listing a remote folder and packs the account, folder, drive-id
 * type and two switches into a FileListArgs bundle. setupUi inflates the layout, binds the
 * variable and account picker buttons, fills the drive spinner and restores saved values on first
 * creation. The switches are read again in getRelevantVariables, so the offered variables follow
 * the switch state at that moment. An empty folder is allowed throughout: validation skips it, the
 * blurb shows the root folder label and getReplaceKeys leaves its key out.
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
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.drivetask.R;

import action.FileListArgs;

import java.util.ArrayList;
import java.util.List;

import plugin.AbstractPluginActivity;
import plugin.SpinnerItem;
import plugin.SpinnerUtils;

/**
 * Activity to configure listing the files of a remote folder.
 */
public class FireFileList extends AbstractPluginActivity implements View.OnClickListener {

    private Spinner driveSpinner;

    private EditText folder;
    private EditText account;

    /**
     * Stored as TRASHED; when it is checked, %dttrashed() is added to the offered variables.
     */
    private Switch trashedSwitch;
    /**
     * Stored as ONLY_FOLDERS; when it is checked, %dtisfolder() is left out of the offered
     * variables.
     */
    private Switch foldersSwitch;

    public FireFileList() {
        super(FileListArgs.class);
    }

    @Override
    protected int getTimeout() {
        // 60000 for listing, twice the file action timeout and a third of the free space one.
        return 60000;
    }

    @Override
    protected String getBlurb() {
        // A blank folder field puts the root_folder string into the blurb in place of an empty
        // name.
        String remoteFolder = folder.getText().toString();
        return getString(R.string.blurb_file_list,
                remoteFolder.isEmpty() ? getString(R.string.root_folder) : remoteFolder, account.getText().toString());
    }

    @Override
    protected Bundle getResultBundle() {
        // The drive spinner value is 0 for by name and 1 for by id; both switch states are stored
        // as booleans.
        return FileListArgs.createBundle(account.getText().toString(), folder.getText().toString(),
                ((SpinnerItem)driveSpinner.getSelectedItem()).getValue(),
                trashedSwitch.isChecked(), foldersSwitch.isChecked());
    }

    @Override
    protected List<String> getRelevantVariables() {
        // Entries are the name, a newline, the title, a newline and, for some, a description;
        // %dttime() ends right after its title. With trashed on and folders-only off, all nine
        // entries appear; with the opposite settings, seven appear.
        List<String> variables = new ArrayList<>();

        variables.add("%dtstarred()\n" + getString(R.string.dtstarred_title) + "\n" +
                getString(R.string.dtstarred_desc));

        if (trashedSwitch.isChecked()) {
            variables.add("%dttrashed()\n" + getString(R.string.dttrashed_title) + "\n" +
                    getString(R.string.dttrashed_desc));
        }

        variables.add("%dtid()\n" + getString(R.string.dtid_list_title) + "\n");
        variables.add("%dtname()\n" + getString(R.string.dtname_title) + "\n");

        if (!foldersSwitch.isChecked()) {
            variables.add("%dtisfolder()\n" + getString(R.string.dtisfolder_title) + "\n" +
                    getString(R.string.dtisfolder_desc));
        }

        variables.add("%dttime()\n" + getString(R.string.dttime_title));

        variables.add("%dtviewlinks()\n" + getString(R.string.dtviewlinks_title) + "\n");
        variables.add("%dtdownloadlinks()\n" + getString(R.string.dtdownloadlinks_title) + "\n");
        variables.add("%dtshared()\n" + getString(R.string.dtshared_title) + "\n" +
                getString(R.string.dtshared_desc));

        return variables;
    }

    @Override
    protected List<String> getReplaceKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("com.zenrotro.drivetask.extra.ACCOUNT");

        // The folder is optional
        if (!folder.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.drivetask.extra.REMOTE_FOLDER");
        }

        return keys;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 with RESULT_OK is handled here; every other result, a cancelled
        // picker included, goes to the base class.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            account.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {

        // Same picker as the file action screen: accounts of type com.google, the overload with
        // alwaysPromptForAccount true below M, and request code 1. Other buttons go to
        // onVariableButtonClicked.
        if (view.getId() == R.id.buttonAccount) {
            // Get account picker dialog
            Intent dialog;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                dialog = AccountManager.newChooseAccountIntent(null, null,
                        new String[] { "com.google" }, true, null, null, null, null
                );
            } else {
                dialog = AccountManager.newChooseAccountIntent(null, null,
                        new String[] { "com.google" }, null, null, null, null
                );
            }

            startActivityForResult(dialog, 1);
        } else {
            onVariableButtonClicked(view.getId());
        }

    }

    @Override
    protected void setupUi(Bundle savedInstanceState, Bundle arguments) {

        setContentView(R.layout.fire_file_list);

        account = findViewById(R.id.editTextAccount);
        folder = findViewById(R.id.editTextFolder);
        driveSpinner = findViewById(R.id.spinnerDriveId);

        foldersSwitch = findViewById(R.id.switchFolders);
        trashedSwitch = findViewById(R.id.switchTrashed);

        ImageButton variableFolderButton = findViewById(R.id.buttonVariableFolder);
        variableFolderButton.setOnClickListener(this);
        bindVariableButton(variableFolderButton, folder);

        ImageButton variableAccountButton = findViewById(R.id.buttonVariableAccount);
        variableAccountButton.setOnClickListener(this);
        bindVariableButton(variableAccountButton, account);

        ImageButton accountPicker = findViewById(R.id.buttonAccount);
        accountPicker.setOnClickListener(this);

        // Drive id type spinner
        SpinnerItem[] choices = new SpinnerItem[] {new SpinnerItem(getString(R.string.by_name), 0),
                new SpinnerItem(getString(R.string.by_id), 1)};
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // No item listener is set, because nothing on this screen changes with the drive type.
        driveSpinner.setAdapter(adapter);

        // Restores only on first creation, leaving recreated views to their saved state.
        if (savedInstanceState == null && isBundleValid(arguments)) {

            account.setText(arguments.getString("com.zenrotro.drivetask.extra.ACCOUNT"));
            folder.setText(arguments.getString("com.zenrotro.drivetask.extra.REMOTE_FOLDER"));
            // findPosition maps the stored drive-type value to its adapter position.
            driveSpinner.setSelection(SpinnerUtils.findPosition(adapter, arguments.getInt("com.zenrotro.drivetask.extra.REMOTE_TYPE")));

            // Bundle.getBoolean reads a missing key as false, so a bundle without these keys
            // leaves both switches off.
            trashedSwitch.setChecked(arguments.getBoolean("com.zenrotro.drivetask.extra.TRASHED"));
            foldersSwitch.setChecked(arguments.getBoolean("com.zenrotro.drivetask.extra.ONLY_FOLDERS"));
        }
    }

    @Override
    public boolean isInputValid() {
        if (account.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        // A given folder must be absolute or a variable reference
        String path = folder.getText().toString();
        // An empty folder passes. A non-empty one must start with "/" or match the whole-reference
        // pattern also used for the file action path; for example, "%dir" passes and "docs" fails.
        if (!path.isEmpty() && !path.startsWith("/")) {
            if (!path.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                Toast.makeText(this, R.string.absolute_path_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

}
