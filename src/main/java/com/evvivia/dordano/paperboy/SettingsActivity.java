/*
 * Shows the preference screen loaded from the settings resource; SearchActivity reads its GPS and
 * vibration keys and their defaults. The debug server entry is removed from the help category
 * unless the application is in debug mode, and clicking it opens DebugActivity. A loading dialog
 * and a failure dialog for account updates are created on demand, and onUpdateCompleted dismisses
 * the loading dialog only if it was prepared.
 */
package com.evvivia.dordano.paperboy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.evvivia.dordano.paperboy.util.Utils;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

/**
 * Provides access to application preferences.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /** Preference to perform GPS location of user */
    public static final String ENABLE_GPS_MODE = "enable_gps";

    public static final String VIBRATE_ON_RECOGNITION = "vibrate_on_recognition";

    public static final String HELP_CATEGORY = "help";

    public static final String DEBUG_SERVER_INFO = "debug_server_info";

    public static final String FBCONNECT = "fbconnect";

    private static final int DIALOG_UPDATING_ACCOUNT = 200;

    private static final int DIALOG_ACCOUNT_UPDATE_FAILED = 201;

    public static final String ABOUT = "about";

    /**
     * Defaults used when the preference has not been stored yet; SearchActivity passes them as
     * fallbacks.
     */
    public static final boolean DEFAULT_ENABLE_GPS_MODE = true;

    public static final boolean DEFAULT_VIBRATE_ON_RECOGNITION = true;

    public static final String[] FB_PERMISSIONS = new String[] {};

    private SharedPreferences preferences;

    /**
     * Set when the updating dialog is prepared, so onUpdateCompleted never dismisses a dialog that
     * was never shown, which dismissDialog would reject with an exception.
     */
    private boolean isDialogShown;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only this preference gets the click listener, so onPreferenceClick sees no other key.
        findPreference(DEBUG_SERVER_INFO).setOnPreferenceClickListener(this);

        getLastNonConfigurationInstance();
        
        // Outside debug mode the debug entry is removed from its category.
        if(!PaperboyApplication.debugMode()){
            Preference queryServerPreference = findPreference(DEBUG_SERVER_INFO);
            PreferenceCategory helpCategory = (PreferenceCategory)findPreference(HELP_CATEGORY);
            helpCategory.removePreference(queryServerPreference);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version summary is refreshed on every resume.
        displayApplicationVersion();
        Utils.ensureCookieManagerExists(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(DEBUG_SERVER_INFO)) {
            startActivity(new Intent(this, DebugActivity.class));
        }
        // Returning true marks the click as handled.
        return true;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_UPDATING_ACCOUNT) {
            isDialogShown = true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_UPDATING_ACCOUNT) {
            dialog = Utils.createLoadingDialog(this, R.string.updating_account);
            // The user cannot dismiss the loading dialog; it closes through onUpdateCompleted.
            dialog.setCancelable(false);
        } else if (id == DIALOG_ACCOUNT_UPDATE_FAILED) {
            dialog = Utils.createErrorDialog(this, R.string.error_account_update_failed);
            dialog.setTitle(R.string.error_account_update_failed_title);
            ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void displayApplicationVersion() {
        findPreference(ABOUT).setSummary(PaperboyApplication.VERSION_NAME);
    }

    /** Dismisses the account update dialog if it was shown */
    public void onUpdateCompleted() {
        if (isDialogShown) {
            dismissDialog(DIALOG_UPDATING_ACCOUNT);
        }
    }
}
