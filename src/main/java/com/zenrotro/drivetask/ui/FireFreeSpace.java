/*
 * Builds the settings screen for the free space query, whose only input is the account. setupUi
 * binds the variable and account picker buttons and, on first creation, restores the account from
 * the arguments bundle, which getResultBundle rebuilds with FreeSpaceArgs.createBundle. The
 * account can be typed, inserted as a variable through onVariableButtonClicked, or chosen from
 * accounts of type com.google, whose result arrives in onActivityResult under request code 1.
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

import action.FreeSpaceArgs;

import java.util.ArrayList;
import java.util.List;

import plugin.AbstractPluginActivity;

/**
 * Activity to configure the free space query. Nothing to change here except the account.
 */
public class FireFreeSpace extends AbstractPluginActivity implements View.OnClickListener {

    private EditText account;

    public FireFreeSpace() {
        super(FreeSpaceArgs.class);
    }

    @Override
    protected int getTimeout() {
        // 180000, the largest timeout of the three screens.
        return 180000;
    }

    @Override
    protected Bundle getResultBundle() {
        return FreeSpaceArgs.createBundle(account.getText().toString());
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_free_space, account.getText().toString());
    }

    @Override
    protected List<String> getRelevantVariables() {
        // Always offers the same five variables, each written as name, newline, title, newline;
        // none depends on the input.
        List<String> variables = new ArrayList<>();

        variables.add("%dtmaxupload\n" + getString(R.string.dtmaxupload_title) + "\n");
        variables.add("%dtusage\n" + getString(R.string.dtusage_title) + "\n");
        variables.add("%dtusageindrive\n" + getString(R.string.dtusageindrive_title) + "\n");
        variables.add("%dtlimit\n" + getString(R.string.dtlimit_title) + "\n");
        variables.add("%dtusageindrivetrash\n" + getString(R.string.dtusageindrivetrash_title) + "\n");

        return variables;
    }

    @Override
    protected List<String> getReplaceKeys() {
        List<String> keys = new ArrayList<>();
        // Only the account key is listed, since the account is the only stored field.
        keys.add("com.zenrotro.drivetask.extra.ACCOUNT");

        return keys;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A picker result with code 1 and RESULT_OK fills the account; everything else, a
        // cancelled picker included, goes to the base class.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            account.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.buttonAccount) {
            // Get account picker dialog
            Intent dialog;
            // Below M the overload with alwaysPromptForAccount true is used. Both overloads limit
            // the picker to type com.google, and request code 1 ties the result to
            // onActivityResult.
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

        setContentView(R.layout.fire_free_space);

        account = findViewById(R.id.editTextAccount);

        ImageButton variableButton = findViewById(R.id.buttonVariableAccount);
        variableButton.setOnClickListener(this);
        bindVariableButton(variableButton, account);

        ImageButton accountPicker = findViewById(R.id.buttonAccount);
        accountPicker.setOnClickListener(this);

        // Restores only on first creation, leaving recreated views to their saved state.
        if (savedInstanceState == null && isBundleValid(arguments)) {
            account.setText(arguments.getString("com.zenrotro.drivetask.extra.ACCOUNT"));
        }
    }

    @Override
    public boolean isInputValid() {
        // An empty account is the only input rejected; any other text, variable references
        // included, passes.
        if (account.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
