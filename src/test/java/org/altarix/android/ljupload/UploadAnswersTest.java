/*
 * Tests how UploadService reports each outcome and what it does with the queue. A repeat upload is
 * a duplicate that links to the gallery. A wrong password, an unknown user, an unreadable file or
 * an unreachable server fails but keeps the photo queued. A private picture the account refuses
 * leaves the queue, and an intent for a photo that is not queued does nothing. The last test
 * checks that a size limit scales an oversized picture to a JPEG within bounds, keeping its aspect
 * ratio, while a picture already within the limit is sent byte for byte.
 */
package org.altarix.android.ljupload;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import stubs.PictureServer;

/** UploadService's answers to what the server says, and its resizing. */
public class UploadAnswersTest extends Fixtures {

    /** Queues file as Upload does and runs UploadService on it. */
    Notification upload(File file, boolean isPublic, Upload.Limit limit) {
        // cached is false, so the file is not marked as a scratch copy.
        return runUploadService(queueUpload(file, isPublic, false, limit));
    }

    @Test
    public void samePictureAgainIsADuplicateThatOpensTheGallery() throws Exception {
        File picture = picture("a.png", 40, 30);
        // The first upload stores the picture; the second sends identical bytes, since picture()
        // output depends only on its size.
        upload(picture, true, null);
        Notification again = upload(picture, true, null);
        assertEquals("a.png: " + string(R.string.notification_duplicate_image), text(again));
        // A tap opens the gallery address that the server reports for the user's Android gallery.
        assertEquals("http://127.0.0.1:" + server.port() + "/alice/gallery/2", tap(again).getData().toString());
        // With the "Android" gallery gone from the account, the duplicate has nothing to open.
        Field galleries = PictureServer.class.getDeclaredField("galleries");
        galleries.setAccessible(true);
        ((Map<?, ?>) galleries.get(server)).clear();
        again = upload(picture, true, null);
        assertEquals("a.png: " + string(R.string.notification_duplicate_image), text(again));
        // With no gallery there is no address, so the notification has no contentIntent.
        assertNull(tap(again));
    }

    @Test
    public void wrongPasswordOpensConfigureAndKeepsThePhotoQueued() throws IOException {
        settings("alice", "wrong", "127.0.0.1:" + server.port());
        File picture = picture("a.png", 40, 30);
        Notification failed = upload(picture, true, null);
        assertEquals(string(R.string.notification_upload_failed), title(failed));
        assertEquals("a.png: " + string(R.string.notification_auth_failure), text(failed));
        // A tap leads to Configure, where the password can be changed.
        assertEquals(Configure.class.getName(), tap(failed).getComponent().getClassName());
        // An authentication failure still leaves the photo queued for a later try.
        assertTrue(queued(picture));
    }

    @Test
    public void unknownUserIsNamed() throws IOException {
        settings("carol", "x", "127.0.0.1:" + server.port());
        Notification failed = upload(picture("a.png", 40, 30), true, null);
        // The text names the user that was tried.
        assertEquals("a.png: " + string(R.string.notification_no_such_user_1, "carol"), text(failed));
    }

    @Test
    public void privatePictureRefusedByTheAccountLeavesTheQueue() throws IOException {
        settings("bob", "pw", "127.0.0.1:" + server.port());
        File picture = picture("a.png", 40, 30);
        // bob's account takes no private pictures, so an upload with isPublic false is refused.
        Notification failed = upload(picture, false, null);
        assertEquals("a.png: " + string(R.string.private_rejected), text(failed));
        // A tap opens a page about the refusal.
        assertEquals("http://uploader-info.example/privacy-rejected/", tap(failed).getData().toString());
        // A refusal does not keep the photo queued, since the same upload would be refused again.
        assertFalse(queued(picture));
        // list() returns null, so no folder for bob was made in the store.
        assertNull(new File(store, "bob").list());
    }

    @Test
    public void unreadablePictureAndUnreachableServerKeepThePhotoQueued() throws IOException {
        File gone = new File(folder.getRoot(), "gone.png");
        Notification failed = upload(gone, true, null);
        // Formatting with an empty detail gives the start of the message; the real text carries
        // the read error after it.
        assertTrue(text(failed).startsWith("gone.png: " + string(R.string.notification_cant_read_image_1, "")));
        assertTrue(queued(gone));

        // With the server stopped, fetching the challenge fails before anything is sent.
        server.stop();
        File picture = picture("a.png", 40, 30);
        failed = upload(picture, true, null);
        assertTrue(text(failed).startsWith("a.png: " + string(R.string.notification_get_challenge_cant_read_1, "")));
        assertTrue(queued(picture));
    }

    @Test
    public void intentForAPhotoNotQueuedDoesNothing() throws IOException {
        Uri uri = Uri.fromFile(picture("a.png", 40, 30));
        // No notification at all, because the queue has no row for this uri.
        assertNull(runUploadService(Upload.mkUploadIntent(app(), uri, true, false, null)));
        assertNull(new File(store, "alice").list());
    }

    /** The stored picture, a JPEG, of an upload with a 400x300 limit. */
    Bitmap uploadWithinLimit(File picture) throws IOException {
        upload(picture, true, new Upload.Limit(400, 300));
        File[] stored = new File(store, "alice/Android").listFiles();
        assertEquals(1, stored.length);
        byte[] jpeg = Files.readAllBytes(stored[0].toPath());
        // Deleted so that the next call again finds exactly one stored file.
        stored[0].delete();
        // The first two bytes are the JPEG start-of-image marker, so the scaled picture was
        // re-encoded from PNG to JPEG.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void sizeLimitScalesTooWideAndTooHighPicturesAndSendsSmallOnesUnchanged() throws IOException {
        // 800x200 is too wide: the factor is 400/800 = 0.5, giving 400x100.
        Bitmap wide = uploadWithinLimit(picture("wide.png", 800, 200));
        assertEquals(400, wide.getWidth());
        assertEquals(100, wide.getHeight());
        // 300x600 is too high: the factor is 300/600 = 0.5, giving 150x300.
        Bitmap high = uploadWithinLimit(picture("high.png", 300, 600));
        assertEquals(150, high.getWidth());
        assertEquals(300, high.getHeight());

        File small = picture("small.png", 200, 100);
        // 200x100 fits within 400x300, so the PNG is sent unchanged.
        upload(small, true, new Upload.Limit(400, 300));
        // Only this one file is in the folder, because uploadWithinLimit deleted each earlier
        // picture.
        File[] stored = new File(store, "alice/Android").listFiles();
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(stored[0].toPath()));
    }
}
