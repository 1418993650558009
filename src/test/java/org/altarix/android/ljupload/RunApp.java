/*
 * Drives one manual session and prints the results instead of asserting them. Settings come from
 * system properties. The picture is shared to Upload and Upload is pressed. Each service the app
 * started is then run in turn, and every notification is printed with its title, its text and
 * where a tap leads.
 */
package org.altarix.android.ljupload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in its host, Robolectric, as a user would: stores the settings, shares a picture to
 * Upload, presses Upload, runs each service the app started and prints the notifications.
 * Not part of the test run: mvn -q test -Dtest=RunApp -Dpicture=FILE -Dserver=HOST:PORT -Duser=NAME -Dpassword=PW
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // An unset property is null; putString with null removes the key, so an unset server falls
        // back to PrefsConfig's default.
        Fixtures.settings(System.getProperty("user"), System.getProperty("password"), System.getProperty("server"));
        // getAbsoluteFile makes a relative path from the command line still give a full file Uri.
        Upload upload = Fixtures.share(Uri.fromFile(new File(System.getProperty("picture")).getAbsoluteFile()));
        upload.findViewById(R.id.uploadButton).performClick();
        // Loops until no started intent is left, so services started while handling one are also
        // picked up.
        for (Intent intent; (intent = shadowOf(Fixtures.app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(UploadService.class.getName())) {
                Fixtures.runUploadService(intent);
            } else {
                // Any other service is taken to be InstantUploadService. Its turns are scheduled
                // two minutes out and nothing here advances the clock, so no retry runs in this
                // session.
                Robolectric.buildService(InstantUploadService.class, intent).create().startCommand(0, 1);
            }
        }
        NotificationManager manager = (NotificationManager) Fixtures.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Intent tap = Fixtures.tap(notification);
            System.out.println("notification: " + Fixtures.title(notification) + " | " + Fixtures.text(notification)
                + " | tap opens " + (tap == null ? "nothing" : tap.getData() != null ? tap.getData() : tap.getComponent().getClassName()));
        }
    }
}
