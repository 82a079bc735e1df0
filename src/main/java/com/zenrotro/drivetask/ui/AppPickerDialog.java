/*
 * Shows a list dialog of app names read from resources and, when one is tapped, reports the
 * matching MIME type to the hosting activity; Cancel just closes it. Both string arrays are loaded
 * in onCreate, before onCreateDialog builds the list, and the two are matched by position.
 */
package com.zenrotro.drivetask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.drivetask.R;

public class AppPickerDialog extends DialogFragment {

    public static final String TAG = "AppPickerDialog";

    public interface OnAppSelectedListener {
        void onAppSelected(String mimeType);
    }

    private String[] mimeTypes;

    private String[] appNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mimeTypes = getResources().getStringArray(R.array.mime_google);
        appNames = getResources().getStringArray(R.array.app_google);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The tapped position indexes mimeTypes, so both arrays need the same length and order.
        // The activity is cast to OnAppSelectedListener on every click, so the host must implement
        // it.
        builder.setItems(appNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((OnAppSelectedListener) getActivity()).onAppSelected(mimeTypes[which]);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

}
