/*
 * Reads and writes the settings under fixed keys in the app's default SharedPreferences. Values
 * stored by Configure, or by tests under the same keys, are therefore what the upload code sees.
 */
package org.altarix.android.ljupload;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Config over the default shared preferences, the ones Configure edits. */
public class PrefsConfig implements Config {

    private final SharedPreferences prefs;

    public PrefsConfig(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Credentials getCredentials() {
        return new Credentials(prefs.getString("username", null), prefs.getString("password", null));
    }

    public String getServer() {
        // With no server stored, a built-in host is used; tests store host:port here to point the
        // app at a local server.
        return prefs.getString("server", "pics.livejournal.com");
    }

    public int protectionChoice() {
        // The ListPreference stores its value as a string; its default is "3".
        return Integer.parseInt(prefs.getString("protection", "3"));
    }

    public Boolean latestWasPublic() {
        // contains is checked first because getBoolean cannot tell a stored false from a missing
        // key. null means no post has set the value yet.
        return prefs.contains("latestWasPublic") ? prefs.getBoolean("latestWasPublic", false) : null;
    }

    public void setLatestWasPublic(boolean latestWasPublic) {
        // commit writes synchronously, so a read right after this returns the new value.
        prefs.edit().putBoolean("latestWasPublic", latestWasPublic).commit();
    }
}
