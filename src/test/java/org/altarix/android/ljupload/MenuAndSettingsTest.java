/*
 * Tests the Upload menu and the settings screen. Each menu item must start the right activity or
 * address, and when nothing handles mail the web site opens with a toast. Values set on
 * Configure's preferences must reach PrefsConfig and Upload's default protection.
 */
package org.altarix.android.ljupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MenuAndSettingsTest extends Fixtures {

    /**
     * Clicks one menu item and describes what it started: action and data for an intent with a
     * Uri, otherwise the class name of the target activity.
     */
    static String started(ShadowActivity upload, int item) {
        upload.clickMenuItem(item);
        Intent intent = upload.getNextStartedActivity();
        return intent.getData() != null ? intent.getAction() + " " + intent.getData() : intent.getComponent().getClassName();
    }

    @Test
    public void menuItemsOpenHelpMailWebSiteAndSettings() throws Exception {
        ShadowActivity upload = shadowOf(share(Uri.fromFile(picture("a.png", 4, 3))));
        assertEquals(Help.class.getName(), started(upload, R.id.helpMenuItem));
        assertEquals(Configure.class.getName(), started(upload, R.id.configMenuItem));
        assertEquals(Intent.ACTION_VIEW + " http://scrapple.example", started(upload, R.id.viewWebSiteItem));
        assertEquals(Intent.ACTION_VIEW + " mailto:feedback@scrapple.example", started(upload, R.id.sendMailMenuItem));

        // With no mail program the web site opens instead.
        shadowOf(app()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers the browser for the intent that mkURLIntent builds for the web site, which
        // must equal the one the menu builds.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(Utilities.mkURLIntent("http://scrapple.example"), browser);
        assertEquals(Intent.ACTION_VIEW + " http://scrapple.example", started(upload, R.id.sendMailMenuItem));
        // The fallback also shows a toast saying no mail program is set up.
        assertEquals(string(R.string.mail_not_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valuesEnteredOnConfigureAreWhatTheAppReads() throws Exception {
        // setup() builds the preference screen, so findPreference can find the keys declared in
        // preferences.xml.
        Configure configure = Robolectric.buildActivity(Configure.class).setup().get();
        ((EditTextPreference) configure.findPreference("username")).setText("dave");
        ((EditTextPreference) configure.findPreference("password")).setText("pass");
        ((ListPreference) configure.findPreference("protection")).setValue("1");

        // setText and setValue store their values at once, so a new PrefsConfig reads them.
        Credentials credentials = new PrefsConfig(app()).getCredentials();
        assertEquals("dave", credentials.getUsername());
        assertEquals("pass", credentials.getPassword());
        Upload upload = share(Uri.fromFile(picture("a.png", 4, 3)));
        // Protection 1 checks the public radio button for a newly shared picture.
        assertEquals(R.id.publicRadio, ((RadioGroup) upload.findViewById(R.id.publicPrivateRadioGroup)).getCheckedRadioButtonId());

        ((ListPreference) configure.findPreference("protection")).setValue("2");
        // A new Upload picks up the changed choice of 2, which checks the private radio button.
        upload = share(Uri.fromFile(picture("a.png", 4, 3)));
        assertEquals(R.id.privateRadio, ((RadioGroup) upload.findViewById(R.id.publicPrivateRadioGroup)).getCheckedRadioButtonId());
    }
}
