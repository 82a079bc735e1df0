/*
 * Builds the settings screen for one file operation on a remote drive and packs the user's choices
 * into a bundle for the plugin base class. setupUi inflates the layout, fills the two spinners
 * with SpinnerItem entries and, on first creation, restores the saved fields from the arguments
 * bundle. The selected sub-action's value drives the rest. onItemSelected shows either the text
 * input or the share switch, isInputValid checks the visible fields, and getResultBundle,
 * getReplaceKeys, getRelevantVariables and getBlurb each read that value to decide which extras
 * and variables apply. The account field can be filled from the system account picker through
 * onActivityResult with request code 1.
 */
package com.zenrotro.drivetask.ui;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.drivetask.R;

import action.FileActionArgs;

import java.util.ArrayList;
import java.util.List;

import plugin.AbstractPluginActivity;
import plugin.SpinnerItem;
import plugin.SpinnerUtils;

/**
 * Activity for performing a simple action, like renaming a file, creating a folder, deleting.
 */
public class FireFileActions extends AbstractPluginActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private EditText account;
    private EditText remotePath;
    /**
     * Holds the folder name for create folder (value 2) or the new name for rename (value 3);
     * getResultBundle stores the text under a different key for each.
     */
    private EditText additionalInput;
    private TextView additionalLabel;
    /**
     * Read only for share link (value 8), where it is stored as the boolean SHARE_TYPE extra.
     */
    private Switch shareReadOnly;

    /**
     * Offers values 0 and 1, labelled by name and by id, which getResultBundle stores as the
     * remote type.
     */
    private Spinner driveSpinner;
    private Spinner subActionSpinner;

    /**
     * Visible only for create folder and rename; isInputValid uses this visibility to decide
     * whether additionalInput must be filled.
     */
    private LinearLayout additionalLayout;
    /**
     * Visible only for share link.
     */
    private LinearLayout shareLayout;

    public FireFileActions() {
        // Hands the argument class FileActionArgs to AbstractPluginActivity; the bundles built
        // here come from FileActionArgs.createBundle.
        super(FileActionArgs.class);
    }

    @Override
    protected int getTimeout() {
        // Returned to the base class as this screen's timeout: 30000, against 60000 for the file
        // list and 180000 for the free space query.
        return 30000;
    }

    @Override
    protected String getBlurb() {
        // Fills the blurb string with the selected sub-action's label and the path text as typed,
        // for example the rename label and "/docs/a.txt".
        return getString(R.string.blurb_file_actions, ((SpinnerItem)subActionSpinner.getSelectedItem()).getLabel(),
                remotePath.getText().toString());
    }

    @Override
    protected Bundle getResultBundle() {
        // These are SpinnerItem values, not spinner positions. The sub-action list order (create
        // folder first) does not follow the values (create folder is 2).
        int remoteType = ((SpinnerItem)driveSpinner.getSelectedItem()).getValue();
        int subAction = ((SpinnerItem)subActionSpinner.getSelectedItem()).getValue();

        // Account and path are stored as typed, variable references included; rejecting empty ones
        // is left to isInputValid.
        Bundle arguments = FileActionArgs.createBundle(
                account.getText().toString(), remotePath.getText().toString(), remoteType, subAction);

        // The values 2, 3 and 8 are create folder, rename and share link, as set up in setupUi.
        // Every other sub-action needs only what createBundle already stores.
        if (subAction == 2) {
            // Create folder keeps the typed name under FOLDER_NAME, the key setupUi reads back
            // when the stored value is 2.
            arguments.putString("com.zenrotro.drivetask.extra.FOLDER_NAME", additionalInput.getText().toString());
        } else if (subAction == 3) {
            // Rename keeps the typed name under NEW_FILE_NAME, the key setupUi reads back when the
            // stored value is 3.
            arguments.putString("com.zenrotro.drivetask.extra.NEW_FILE_NAME", additionalInput.getText().toString());
        } else if (subAction == 8) {
            // Share link stores true when the read-only switch is checked; setupUi puts this value
            // back into shareReadOnly.
            arguments.putBoolean("com.zenrotro.drivetask.extra.SHARE_TYPE", shareReadOnly.isChecked());
        }
        return arguments;
    }

    @Override
    protected List<String> getRelevantVariables() {
        // Each entry is the variable name, a newline, its title and a trailing newline. Create
        // folder offers %dtid, share link offers the view and download link variables, and every
        // other sub-action returns an empty list.
        List<String> variables = new ArrayList<>();

        switch (((SpinnerItem)subActionSpinner.getSelectedItem()).getValue()) {
            case 2: // create folder
                variables.add("%dtid\n" + getString(R.string.dtid_title) + "\n");
                break;
            case 8: // share link
                variables.add("%dtviewlink\n" + getString(R.string.dtviewlink_title) + "\n");
                variables.add("%dtdownloadlink\n" + getString(R.string.dtdownloadlink_title) + "\n");
                break;
        }
        return variables;
    }

    @Override
    protected List<String> getReplaceKeys() {
        // Lists the extra keys whose values are typed text: account and path always, plus the one
        // extra text key for rename or create folder. Share link adds nothing, since its extra is
        // the boolean SHARE_TYPE.
        List<String> keys = new ArrayList<>();
        keys.add("com.zenrotro.drivetask.extra.ACCOUNT");
        keys.add("com.zenrotro.drivetask.extra.REMOTE_PATH");

        switch (((SpinnerItem)subActionSpinner.getSelectedItem()).getValue()) {
            case 3: // rename
                keys.add("com.zenrotro.drivetask.extra.NEW_FILE_NAME");
                break;

            case 2: // create folder
                keys.add("com.zenrotro.drivetask.extra.FOLDER_NAME");
                break;
        }

        return keys;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call runs first for every result, including the account picker's.
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the picker started in onClick; on RESULT_OK the chosen account name
        // replaces whatever the account field held.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            account.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }

    @Override
    public void onClick(View view) {
        // Only the account picker button is matched by id; the three variable buttons bound in
        // setupUi fall through to onVariableButtonClicked.
        if (view.getId() == R.id.buttonAccount) {
            // Get account picker dialog
            Intent dialog;
            // Below Android M the eight-argument overload is used, with alwaysPromptForAccount set
            // to true; the seven-argument overload exists from M on. Both limit the picker to
            // accounts of type com.google.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                dialog = AccountManager.newChooseAccountIntent(null, null,
                        new String[] { "com.google" }, true, null, null, null, null
                );
            } else {
                dialog = AccountManager.newChooseAccountIntent(null, null,
                        new String[] { "com.google" }, null, null, null, null
                );
            }

            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(dialog, 1);
        } else {
            onVariableButtonClicked(view.getId());
        }

    }

    @Override
    protected void setupUi(Bundle savedInstanceState, Bundle arguments) {

        setContentView(R.layout.fire_file_actions_activity);

        remotePath = findViewById(R.id.editTextFile);
        account = findViewById(R.id.editTextAccount);
        driveSpinner = findViewById(R.id.spinnerDriveId);

        additionalLayout = findViewById(R.id.additionalLayout);
        shareLayout = findViewById(R.id.additionalShareLayout);
        additionalInput = findViewById(R.id.editTextAdditional);
        additionalLabel = findViewById(R.id.textViewAdditional);
        shareReadOnly = findViewById(R.id.shareReadOnly);

        subActionSpinner = findViewById(R.id.spinnerSubAction);

        ImageButton accountPicker = findViewById(R.id.buttonAccount);
        accountPicker.setOnClickListener(this);

        // Each variable button is both paired with its text field through bindVariableButton and
        // registered with this click listener, which forwards its id to onVariableButtonClicked.
        ImageButton variableFileButton = findViewById(R.id.buttonVariableFile);
        bindVariableButton(variableFileButton, remotePath);
        variableFileButton.setOnClickListener(this);

        ImageButton variableAdditionalButton = findViewById(R.id.buttonVariableAdditional);
        bindVariableButton(variableAdditionalButton, additionalInput);
        variableAdditionalButton.setOnClickListener(this);

        ImageButton variableAccountButton = findViewById(R.id.buttonVariableAccount);
        bindVariableButton(variableAccountButton, account);
        variableAccountButton.setOnClickListener(this);

        // Drive id type spinner
        SpinnerItem[] choices = new SpinnerItem[] {
                new SpinnerItem(getString(R.string.by_name), 0),
                new SpinnerItem(getString(R.string.by_id), 1)
        };
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        driveSpinner.setAdapter(adapter);
        // The drive spinner shares this activity as listener, so changing the drive type also
        // reruns onItemSelected, which looks only at the sub-action spinner.
        driveSpinner.setOnItemSelectedListener(this);


        // Sub action spinner
        SpinnerItem[] subactions = new SpinnerItem[] {
                new SpinnerItem(getString(R.string.action_create_folder), 2),
                new SpinnerItem(getString(R.string.action_rename), 3),
                new SpinnerItem(getString(R.string.action_delete), 0),
                new SpinnerItem(getString(R.string.action_delete_folder), 1),
                new SpinnerItem(getString(R.string.action_star), 4),
                new SpinnerItem(getString(R.string.action_unstar), 5),
                new SpinnerItem(getString(R.string.action_trash), 6),
                new SpinnerItem(getString(R.string.action_untrash), 7),
                new SpinnerItem(getString(R.string.share_link), 8),
                new SpinnerItem(getString(R.string.unshare_link), 9)
        };
        // Create folder, value 2, is first in the list, so a new configuration starts on it.
        ArrayAdapter<SpinnerItem> subActionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, subactions);
        subActionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        subActionSpinner.setAdapter(subActionAdapter);
        // A spinner reports its selection through onItemSelected when it first lays out, so the
        // extra fields get their visibility even when no saved bundle is restored.
        subActionSpinner.setOnItemSelectedListener(this);

        // Restores fields only on first creation; after recreation the views keep their own saved
        // state instead.
        if (savedInstanceState == null && isBundleValid(arguments)) {

            remotePath.setText(arguments.getString("com.zenrotro.drivetask.extra.REMOTE_PATH"));
            account.setText(arguments.getString("com.zenrotro.drivetask.extra.ACCOUNT"));

            // findPosition turns the stored value back into an adapter position, because the two
            // differ for the sub-action list.
            driveSpinner.setSelection(
                    SpinnerUtils.findPosition(adapter, arguments.getInt("com.zenrotro.drivetask.extra.REMOTE_TYPE")));

            subActionSpinner.setSelection(
                    SpinnerUtils.findPosition(subActionAdapter, arguments.getInt("com.zenrotro.drivetask.extra.SUB_ACTION")));

            // Reads back the selection just set and fills the one extra field that sub-action
            // uses. For example, a stored value of 3 shows the file name label and puts
            // NEW_FILE_NAME into additionalInput. onItemSelected only sets visibility and loads no
            // values.
            switch (((SpinnerItem)subActionSpinner.getSelectedItem()).getValue()) {

                case 2: // create folder
                    additionalLayout.setVisibility(View.VISIBLE);
                    shareLayout.setVisibility(View.GONE);
                    additionalLabel.setText(R.string.folder_name);
                    additionalInput.setText(arguments.getString("com.zenrotro.drivetask.extra.FOLDER_NAME"));
                    break;

                case 3: // rename
                    additionalLabel.setText(R.string.file_name);
                    additionalLayout.setVisibility(View.VISIBLE);
                    shareLayout.setVisibility(View.GONE);
                    additionalInput.setText(arguments.getString("com.zenrotro.drivetask.extra.NEW_FILE_NAME"));
                    break;

                case 8: // share link
                    additionalLayout.setVisibility(View.GONE);
                    shareLayout.setVisibility(View.VISIBLE);
                    shareReadOnly.setChecked(arguments.getBoolean("com.zenrotro.drivetask.extra.SHARE_TYPE"));
                    break;

                default:
                    additionalLayout.setVisibility(View.GONE);
                    shareLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isInputValid() {

        // Both account and path are required; text is checked as typed, so a lone space counts as
        // filled.
        if (account.getText().toString().isEmpty() || remotePath.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The path must be absolute or a variable reference
        String path = remotePath.getText().toString();
        if (!path.startsWith("/")) {
            // A path that does not start with "/" must be one whole variable reference. That means
            // "%", then a word character other than "_", any word characters, and a final word
            // character other than "_", so at least two characters follow "%". An optional suffix
            // is allowed: "(" with either digits or another such reference, and ")". For example,
            // "%file", "%my_file(2)" and "%file(%idx)" pass, while "%f", "%file_" and
            // "docs/a.txt" fail.
            if (!path.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                Toast.makeText(this, R.string.absolute_path_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // The extra text is required only while its layout is visible, which happens for create
        // folder and rename. For share link and the other sub-actions it is ignored, even if text
        // is left over from an earlier choice.
        if (additionalInput.getText().toString().isEmpty() && (additionalLayout.getVisibility() == View.VISIBLE)) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Called for either spinner, but it always switches on the sub-action value. It changes
        // visibility only, so the text input and switch keep whatever they held.
        switch (((SpinnerItem)subActionSpinner.getSelectedItem()).getValue()) {
            case 2: // create folder
                additionalLayout.setVisibility(View.VISIBLE);
                additionalLabel.setText(R.string.folder_name);
                shareLayout.setVisibility(View.GONE);
                break;

            case 3: // rename
                additionalLabel.setText(R.string.file_name);
                additionalLayout.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.GONE);
                break;

            case 8: // share link
                additionalLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.VISIBLE);
                break;

            default:
                shareLayout.setVisibility(View.GONE);
                additionalLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Do nothing
    }

}
