/*
 * Activity that only shows the R.layout.help screen; the help item of Upload's menu opens it.
 */
package org.altarix.android.ljupload;

import android.app.Activity;
import android.os.Bundle;

/** Shows how the app is used. */
public class Help extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
