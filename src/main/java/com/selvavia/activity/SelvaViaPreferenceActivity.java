/*
 * Shows the settings screen from R.xml.preferences and keeps the service URL, language and
 * notification settings in step with the default shared preferences and OAuthInfo. onCreate fills
 * in the widgets and validates URL edits. While the screen is resumed, a shared-preference
 * listener logs out when the URL changes and restarts the app when the language changes. Summaries
 * are refreshed on resume and after each change.
 */
package com.selvavia.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import com.selvavia.R;
import com.selvavia.net.OAuthInfo;

import java.util.Locale;

/**
 * Simple preference activity which enables the settings screen.
 */
public class SelvaViaPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Holds "DEFAULT" or a language code, optionally followed by an underscore and a country code.
     */
    public static final String LANGUAGE_KEY = "APP_LANGUAGE";
    public static final String NOTIFICATIONS_KEY = "RECEIVE_NOTIFICATIONS";
    private EditTextPreference serviceURLPref;
    /**
     * Key of the edit-text preference that holds the server address used by OAuthInfo.
     */
    private static final String SERVICE_URL_KEY = "SERVICE_URL";
    private ListPreference languagePref;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);

        serviceURLPref = (EditTextPreference)getPreferenceScreen().findPreference(SERVICE_URL_KEY);
        // Shows the URL that OAuthInfo currently holds. The change listener is only registered in
        // onResume, so writing this value here does not trigger a logout.
        serviceURLPref.setText(OAuthInfo.get().getServiceURL());
        serviceURLPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the edit, so an invalid URL is never stored and no
                // change event reaches onSharedPreferenceChanged.
                if (newValue != null && URLUtil.isValidUrl(newValue.toString())) {
                    return true;
                } else {
                    // invalid URL
                    new AlertDialog.Builder(SelvaViaPreferenceActivity.this)                
                    .setTitle(R.string.settings_invalid_service_url_title)
                    .setMessage(R.string.settings_invalid_service_url_message)
                    .setPositiveButton(R.string.ok, null).show();
                    return false;
                }
            }
        });
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        languagePref = (ListPreference) getPreferenceScreen().findPreference(LANGUAGE_KEY);
        // This is the same key that SelvaviaApplication reads at startup.
        languagePref.setValue(sharedPreferences.getString(LANGUAGE_KEY, null));
        
        CheckBoxPreference notificationsPref = (CheckBoxPreference)getPreferenceScreen().findPreference(NOTIFICATIONS_KEY);
        // Notifications default to on when nothing has been stored yet.
        notificationsPref.setChecked(sharedPreferences.getBoolean(NOTIFICATIONS_KEY, true));
    }

    /**
     * {@inheritDoc}<br>
     * Makes sure to refresh the summary text when the activity is shown, because
     * it is not set via xml.
     */
    @Override
    protected void onResume() {
	super.onResume();
	updateSummaries();
	// Listens only while resumed; onPause removes it, so preference changes made while this screen
	// is paused are not handled here.
	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Updates the summary texts of dynamic preference boxes.
     */
    private void updateSummaries() {
	serviceURLPref.setSummary(OAuthInfo.get().getServiceURL());
	// getEntry gives the label of the current value, or null when the value matches no entry.
	languagePref.setSummary(languagePref.getEntry());
    }

    /**
     * {@inheritDoc}<br>
     * Make sure to stop listening to changes when we don't care anymore about
     * them.
     */
    @Override
    protected void onPause() {
	super.onPause();
	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called when any of the user preferences changed. Refreshes summaries,
     * takes care of invalidating service URL and applies a changed language.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (SERVICE_URL_KEY.equals(key)) {
            // service URL changed, invalidate current login
            OAuthInfo.get().setServiceURL(serviceURLPref.getText());
            OAuthInfo.get().logout(getBaseContext(), null);
        }
        
        if (LANGUAGE_KEY.equals(key)){
            
            String language = sharedPreferences.getString(LANGUAGE_KEY, null);
            
            Locale locale;
            
            // Unlike the startup code, "DEFAULT" or no value here explicitly sets
            // Locale.getDefault(), because the running configuration may already hold another
            // language.
            if (language != null && !language.equals("DEFAULT")){ 
                if (language.contains("_")){
                    // For "en_US" this gives language "en" and country "US".
                    locale = new Locale(language.split("_")[0], language.split("_")[1]);
                } else {
                    locale = new Locale(language);
                }
            } else {
                locale = Locale.getDefault();
            }
            
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            
            // Relaunches the app's launch activity with CLEAR_TOP, which clears the activities
            // above it in the task so they are rebuilt with the new resources.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        // Runs for every key, including notification changes, so the summaries always match the
        // stored values.
        updateSummaries();
    }


}
