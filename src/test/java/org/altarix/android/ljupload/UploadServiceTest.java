/*
 * Runs UploadService end to end under Robolectric against the picture server kept in Fixtures. A
 * shared picture reaches the service either through the Upload screen's button or straight through
 * onHandleIntent. The tests then check the stored bytes, the finished notification and the address
 * its tap opens.
 */
package org.altarix.android.ljupload;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UploadServiceTest extends Fixtures {

    @Test
    public void sharedPictureIsUploadedToTheAndroidGallery() throws Exception {
        File picture = picture("beach.png", 320, 240);
        Upload upload = share(Uri.fromFile(picture));
        upload.findViewById(R.id.uploadButton).performClick();
        // Clicking upload only starts the service, so the captured intent is run through
        // runUploadService, whose notification is checked below.
        Intent intent = startedService(UploadService.class);

        Notification done = runUploadService(intent);

        File[] stored = new File(store, "alice/Android").listFiles();
        assertEquals(1, stored.length);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(stored[0].toPath()));
        assertEquals(string(R.string.notification_upload_succeeded), title(done));
        assertEquals(320, ((Bitmap) done.extras.get(Notification.EXTRA_PICTURE)).getWidth());
        // The server takes picture and gallery ids from one counter: the picture gets 1 and the
        // Android gallery made for it gets 2, so the tap opens gallery 2 at the picture's id.
        assertEquals("http://127.0.0.1:" + server.port() + "/alice/gallery/2/" + stored[0].getName(),
                     tap(done).getData().toString());
        assertFalse(queued(picture));
    }

    @Test
    public void eachPictureInOneServiceRunKeepsItsOwnNotification() throws Exception {
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        Notification[] done = new Notification[2];
        for (int i = 0; i < 2; i++) {
            service.onHandleIntent(queueUpload(picture(i + ".png", 40 + i, 30), true, false, null));
            // Read right after each run, so each entry holds that picture's own notification
            // rather than whichever was posted last.
            done[i] = latestNotification();
        }
        String gallery = "http://127.0.0.1:" + server.port() + "/alice/gallery/2/";
        assertEquals(gallery + "1", tap(done[0]).getData().toString());
        // The second run reuses gallery 2, so its picture takes the next id, 3.
        assertEquals(gallery + "3", tap(done[1]).getData().toString());
    }
}
