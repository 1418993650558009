/*
 * Shows the preference screen built from R.xml.preferences; what is entered there is stored in the
 * default shared preferences that PrefsConfig reads.
 */
package org.altarix.android.ljupload;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: user name, password and default protection. */
public class Configure extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
