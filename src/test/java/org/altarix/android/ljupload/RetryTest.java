/*
 * Tests the retry path. An upload that fails stays in UploadQueue, and InstantUploadService later
 * hands it back to UploadService once it has waited. The queue test pins extract's rules on
 * Robolectric's clock: a new entry waits five minutes, entries tried fewer times come first,
 * success removes an entry, and an entry is dropped on its fifth extract.
 */
package org.altarix.android.ljupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** J8: InstantUploadService hands failed photos back to UploadService, by UploadQueue's rules. */
public class RetryTest extends Fixtures {

    /** Lets time pass, and waits for each background looper to finish what fell due. */
    static void pass(Duration duration) {
        // Moves Robolectric's clock; nothing that falls due runs until the loopers below are
        // idled.
        ShadowSystemClock.advanceBy(duration);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is skipped, so only worker loopers such as InstantUploadService's
            // thread run here.
            if (looper != Looper.getMainLooper()) {
                // idle runs every message now due, including a turn that reschedules itself for
                // later.
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void failedUploadIsRetriedOnceItHasWaited() throws Exception {
        String address = "127.0.0.1:" + server.port();
        // Nothing listens on port 1, so the first upload fails and the photo stays queued.
        settings("alice", "secret", "127.0.0.1:1");
        File picture = picture("a.png", 40, 30);
        share(Uri.fromFile(picture)).findViewById(R.id.uploadButton).performClick();
        // Pressing Upload also starts InstantUploadService, which the test creates itself further
        // down.
        assertNotNull(startedService(InstantUploadService.class));
        runUploadService(startedService(UploadService.class));
        assertEquals(string(R.string.notification_upload_failed), title(latestNotification()));

        // Points back at the running server before the retry.
        settings("alice", "secret", address);
        Robolectric.buildService(InstantUploadService.class).create();
        // Turns at 2 and 4 minutes find the photo still inside its five-minute wait, so nothing is
        // started.
        pass(Duration.ofMinutes(4));
        assertNull(startedService(UploadService.class));
        // The turn at 6 minutes finds the photo past its wait and starts UploadService.
        pass(Duration.ofMinutes(2));
        Intent retry = startedService(UploadService.class);
        assertEquals(Uri.fromFile(picture), retry.getData());
        assertEquals(string(R.string.notification_upload_succeeded), title(runUploadService(retry)));
        // Only one stored picture, because the failed try left nothing on the server.
        assertEquals(1, new File(store, "alice/Android").list().length);
    }

    @Test
    public void queueHandsOutWaitedPhotosLeastTriedFirstAtMostFiveTimes() {
        Uri first = Uri.parse("file:///first.png"), second = Uri.parse("file:///second.png");
        UploadQueue queue = new UploadQueue(app());
        queue.insert(first, true, null);
        assertNull(queue.extract()); // a fresh photo waits five minutes
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // This extract counts first's first try.
        assertEquals(first, queue.extract().uri);
        queue.insert(second, false, new Upload.Limit(800, 600));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        assertEquals(second, queue.extract().uri); // tried less than first
        // success removes the row at once, whatever its number of tries.
        queue.success(second);
        assertFalse(queue.isPresent(second));
        // Each extract counts another try for first; the fifth removes it, so isPresent turns
        // false when i is 5.
        for (int i = 2; i <= 5; i++) {
            assertEquals(first, queue.extract().uri);
            assertEquals(i + " tries", i < 5, queue.isPresent(first));
        }
        // With the queue now empty, extract returns null.
        assertNull(queue.extract());
        queue.close();
    }
}
