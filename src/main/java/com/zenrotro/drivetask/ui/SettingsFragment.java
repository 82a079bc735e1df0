/*
 * Builds the preference screen from the settings XML and answers clicks on it. Five entries
 * (share, contact, other_apps, tasker and privacy) are handled here by starting an outside
 * activity, with a no_app_found toast when none can run. The auth, grant_primary and grant_sdcard
 * entries are routed to the host activity, which must implement
 * Preference.OnPreferenceClickListener. Those routed listeners are cleared in onDetach and set
 * again in onAttach once the fields have been filled by onCreate.
 */
package com.zenrotro.drivetask.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.drivetask.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Kept as fields so onDetach and onAttach can clear and reset their activity listeners. The
     * two grant entries are null-checked because findPreference may not return them.
     */
    private Preference grantSdcardPref;
    private Preference grantPrimaryPref;
    private Preference authPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // These five keys must exist in the settings XML, because findPreference results are used
        // here without a null check.
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("contact").setOnPreferenceClickListener(this);
        findPreference("other_apps").setOnPreferenceClickListener(this);
        findPreference("tasker").setOnPreferenceClickListener(this);
        findPreference("privacy").setOnPreferenceClickListener(this);
        authPref = findPreference("auth");
        grantPrimaryPref = findPreference("grant_primary");
        if (grantPrimaryPref != null) {
            // The cast fails at runtime unless the host activity implements
            // OnPreferenceClickListener.
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
        grantSdcardPref = findPreference("grant_sdcard");
        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
        authPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
    }

    /**
     * Clearing the listeners stops these preferences from holding or calling an activity the
     * fragment has left.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener(null);
        }
        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener(null);
        }
        if (authPref != null) {
            authPref.setOnPreferenceClickListener(null);
        }
    }

    /**
     * Returns true for share, contact and other_apps, while tasker and privacy break out and
     * return false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "share":
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String title = getActivity().getResources().getString(R.string.share_pref_title);
                // The subject is the share title and the app name joined by a single space.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title + " " + getActivity().getResources().getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.drivetask");
                // NO_HISTORY keeps the started activity out of the history stack once the user
                // leaves it.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(shareIntent, title));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "contact":
                // A mailto SENDTO intent limits the chooser to apps that handle mail. A missing
                // handler is caught and shown as a toast.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                String subject = getActivity().getResources().getString(R.string.app_name);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(emailIntent,
                            getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "other_apps":
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://search?q=pub:" + "Sample Publisher"));
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Here the handler is checked in advance with queryIntentActivities rather than by
                // catching ActivityNotFoundException.
                if (getActivity().getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0) {
                    startActivity(marketIntent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "tasker":
                PackageManager packageManager = getActivity().getPackageManager();
                try {
                    // Tries the first package's launch intent and falls back to the second.
                    // NEW_TASK is added before starting, and any exception ends in the same toast
                    // as a missing app.
                    Intent i = packageManager.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if (i == null) {
                        i = packageManager.getLaunchIntentForPackage("net.dinglisch.android.tasker");
                    }
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case "privacy": {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the policy page with whatever app handles the VIEW intent, and any failure
                // shows no_app_found.
                browserIntent.setData(Uri.parse("http://apps.example/policy.html"));
                try {
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
        return false;
    }

    /**
     * onAttach runs before onCreate, so on first attach the three fields are still null. These
     * calls matter only when the fragment is attached again. On newer platforms the Context
     * overload also calls this one, so setting the listeners twice is harmless.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
        if (authPref != null) {
            authPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }

    }

    /**
     * Registers the listeners again just like the Activity overload. The context is cast to the
     * listener type, so it has to be the host activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
        if (authPref != null) {
            authPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
    }
}
