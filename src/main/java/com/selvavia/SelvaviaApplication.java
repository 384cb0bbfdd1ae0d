/*
 * Applies the user's saved language to the app's resources when the process starts. Keeps the
 * application context in a static field for code that has no context of its own, and initializes
 * OAuthInfo.
 */
package com.selvavia;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.selvavia.net.OAuthInfo;

import java.util.Locale;

public class SelvaviaApplication extends Application {
    
    private static Context context;

    public void onCreate(){
        
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("APP_LANGUAGE", null);
        
        if (language != null && !language.equals("DEFAULT")){
            
            Configuration config = new Configuration();
            if (language.contains("_")){
                // A value such as "pt_BR" becomes language "pt" and country "BR". Any text after a
                // second underscore is ignored.
                config.locale = new Locale(language.split("_")[0], language.split("_")[1]);
            } else {
                config.locale = new Locale(language);
            }
            
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
       
        
        // getContext returns null until this line has run.
        context = this;
        // Any activity may be the first of a process (a notification opens a report), so the
        // service URL and login are read here.
        OAuthInfo.get().init(this);
    }
    
    
    public static Context getContext(){
        return context;
    }
}
