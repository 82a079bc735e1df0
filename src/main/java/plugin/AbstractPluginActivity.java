/*
 * Subclass screens supply the UI and the pieces of the result. This base sanitises the incoming
 * intent in onCreate and packs the subclass's outputs into the result intent in finish. The
 * constructor resolves the operation once, and isBundleValid compares it with a stored bundle.
 * Buttons registered with bindVariableButton are routed through onVariableButtonClicked, which
 * inserts a host-offered variable name into the bound field.
 */
package plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zenrotro.drivetask.receivers.BundleValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import locale.LocaleIntents;
import locale.Operation;

/**
 * Base of the setting screens that the host opens with EDIT_SETTING. The host's stored setting
 * bundle is handed to setupUi; when the user leaves the screen with valid input, the screen
 * returns RESULT_OK with the setting bundle (and its replace keys), the blurb, the relevant
 * variables and the requested timeout, where the host reads them.
 */
public abstract class AbstractPluginActivity extends Activity {

    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    public static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    public static final String EXTRA_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
    public static final String EXTRA_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";

    /** The operation of the screen's action class, to recognise the host's stored bundle */
    private final Operation operation;

    /** The field each variable button fills, by button id */
    private final Map<Integer, EditText> variableFields = new HashMap<>();

    /**
     * actionClass must declare a public static field OPERATION; if the lookup fails, construction
     * throws IllegalArgumentException, so a misconfigured screen fails as soon as it is made.
     */
    protected AbstractPluginActivity(Class<?> actionClass) {
        try {
            operation = (Operation) actionClass.getField("OPERATION").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole intent is checked first so that getBundleExtra cannot throw. The nested
        // setting bundle is then checked on its own, so that every value inside it is also read
        // here.
        LocaleIntents.verifyIntent(getIntent());
        Bundle extras = getIntent().getBundleExtra(EXTRA_BUNDLE);
        LocaleIntents.verifyBundle(extras);
        // extras is null when the intent carries no stored bundle, so setupUi has to accept null.
        setupUi(savedInstanceState, extras);
    }

    protected abstract void setupUi(Bundle savedInstanceState, Bundle extras);

    public abstract boolean isInputValid();

    protected abstract Bundle getResultBundle();

    protected abstract String getBlurb();

    protected abstract List<String> getReplaceKeys();

    protected abstract int getTimeout();

    /**
     * Entries are "%name\ntitle\ndescription".
     */
    protected List<String> getRelevantVariables() {
        return new ArrayList<>();
    }

    /**
     * @return whether the host's stored bundle is a valid setting of this screen's action
     */
    protected boolean isBundleValid(Bundle bundle) {
        // Both checks are needed, because a bundle can pass the generic validation yet belong to
        // another operation. For example, a FILE_LIST setting (ordinal 2) opened in a FILE_CREATE
        // screen (ordinal 0) is rejected.
        return BundleValidator.isValid(bundle)
                && bundle.getInt("com.zenrotro.drivetask.extra.OPERATION") == operation.ordinal();
    }

    protected void bindVariableButton(View button, EditText field) {
        variableFields.put(button.getId(), field);
    }

    /**
     * Lets the user pick one of the variables the host offers and puts it into the field bound
     * to the button, at the cursor.
     */
    protected void onVariableButtonClicked(int buttonId) {
        final EditText field = variableFields.get(buttonId);
        String[] offered = getIntent().getStringArrayExtra(EXTRA_RELEVANT_VARIABLES);
        if (field == null || offered == null || offered.length == 0)
            return;
        final String[] names = new String[offered.length];
        // Only the text before the first newline is shown and inserted; that is the %name part of
        // the same entry format getRelevantVariables uses.
        for (int i = 0; i < offered.length; i++)
            names[i] = offered[i].split("\n")[0];
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> {
                    // The selection ends can come in either order and can be -1. Ordering and
                    // clamping to 0 handle both: a selection from 5 to 2 becomes 2..5, and no
                    // cursor inserts at 0.
                    int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
                    int end = Math.max(0, Math.max(field.getSelectionStart(), field.getSelectionEnd()));
                    field.getText().replace(start, end, names[which]);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void finish() {
        // With invalid input no result is set, so the activity's default cancelled result reaches
        // the host.
        if (isInputValid()) {
            Bundle bundle = getResultBundle();
            List<String> keys = getReplaceKeys();
            // The replace keys travel inside the setting bundle, space-joined: [a, b] becomes "a
            // b". With no keys, the entry is left out.
            if (!keys.isEmpty())
                bundle.putString(EXTRA_REPLACE_KEYS, TextUtils.join(" ", keys));
            Intent result = new Intent();
            result.putExtra(EXTRA_BUNDLE, bundle);
            result.putExtra(EXTRA_BLURB, getBlurb());
            List<String> variables = getRelevantVariables();
            if (!variables.isEmpty())
                result.putExtra(EXTRA_RELEVANT_VARIABLES, variables.toArray(new String[0]));
            result.putExtra(EXTRA_TIMEOUT, getTimeout());
            setResult(RESULT_OK, result);
        }
        // super.finish runs in both cases, so the screen always closes.
        super.finish();
    }
}
