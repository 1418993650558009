/*
 * Checks the Upload screen and its helpers under Robolectric. Sharing a picture fills the
 * thumbnail and starts the instant upload service. The upload click records the privacy choice,
 * starts UploadService with the picture and its options, and adds a row to UploadQueue. Other
 * tests cover the missing-credentials path through Configure, how the protection preference maps
 * to public or private, and the power-of-two downscaling in Utilities.loadBitmapMaxSize.
 */
package org.altarix.android.ljupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends Fixtures {

    @Test
    public void sharedPictureIsQueuedAndHandedToUploadService() throws Exception {
        Uri uri = Uri.fromFile(picture("beach.png", 1600, 1200));
        Upload upload = share(uri);
        assertNotNull(startedService(InstantUploadService.class));
        Bitmap thumbnail = ((android.graphics.drawable.BitmapDrawable)
            ((android.widget.ImageView) upload.findViewById(R.id.uploadThumbnail)).getDrawable()).getBitmap();
        // The 1600-pixel-wide picture is shown at an eighth of its width.
        assertEquals(200, thumbnail.getWidth());
        ((RadioButton) upload.findViewById(R.id.publicRadio)).setChecked(true);
        ((Spinner) upload.findViewById(R.id.upload_size_spinner)).setSelection(3); // 800x600
        upload.findViewById(R.id.uploadButton).performClick();

        assertTrue(upload.isFinishing());
        // The click saves the public choice as the latest one, which protection "3" reads later.
        assertEquals(Boolean.TRUE, new PrefsConfig(app()).latestWasPublic());
        Intent intent = startedService(UploadService.class);
        assertEquals(uri, intent.getData());
        assertTrue(intent.getBooleanExtra("public", false));
        assertEquals("beach.png", intent.getStringExtra("shortName"));
        assertFalse(intent.getBooleanExtra("cached", true));
        assertEquals(800, intent.getIntExtra("maxWidth", 0));
        assertEquals(600, intent.getIntExtra("maxHeight", 0));
        // The queue row holds the same photo; extract() hands it out once it has waited.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        UploadQueue queue = new UploadQueue(app());
        UploadQueue.Photo photo = queue.extract();
        queue.close();
        assertEquals(uri, photo.uri);
        assertTrue(photo.isPublic);
        // The spinner's size choice is stored with the queue row as the photo's limit.
        assertEquals(600, photo.limit.getMaxHeight());
    }

    @Test
    public void fullSizeIsQueuedWithoutLimit() throws Exception {
        Upload upload = share(Uri.fromFile(picture("beach.png", 40, 30)));
        upload.findViewById(R.id.uploadButton).performClick();
        // With the size spinner left at its default, no maxWidth extra is sent, so the picture
        // goes at full size.
        assertFalse(startedService(UploadService.class).hasExtra("maxWidth"));
    }

    @Test
    public void withoutCredentialsConfigureOpens() throws Exception {
        // All three settings are cleared, so no credentials are stored when the activity starts.
        settings(null, null, null);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("a.png", 4, 3)));
        Upload upload = Robolectric.buildActivity(Upload.class, send).setup().get();
        assertEquals(string(R.string.credentials_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(Configure.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(startedService(InstantUploadService.class));
        // Back from Configure with the credentials stored, Upload works.
        settings("alice", "secret", "127.0.0.1:" + server.port());
        // The same activity, not recreated, now starts UploadService, so the click reads the
        // credentials stored after the activity was set up.
        upload.findViewById(R.id.uploadButton).performClick();
        assertNotNull(startedService(UploadService.class));
    }

    @Test
    public void protectionChoiceGivesPublicOrPrivate() {
        PrefsConfig config = new PrefsConfig(app());
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // commit() writes at once, so each postAsPublicP call sees the value just set.
        prefs.edit().putString("protection", "1").commit();
        assertTrue(Utilities.postAsPublicP(config));
        prefs.edit().putString("protection", "2").commit();
        assertFalse(Utilities.postAsPublicP(config));
        // Protection "3" follows the latest post: false while none is recorded, true once
        // setLatestWasPublic(true) is saved.
        prefs.edit().putString("protection", "3").commit();
        assertFalse(Utilities.postAsPublicP(config)); // no latest post yet
        config.setLatestWasPublic(true);
        assertTrue(Utilities.postAsPublicP(config));
    }

    @Test
    public void bitmapIsScaledDownByPowersOfTwoUntilItFits() throws Exception {
        File picture = picture("p.png", 300, 200);
        Bitmap quarter = Utilities.loadBitmapMaxSize(Uri.fromFile(picture), app(), 100, 80);
        // For 300x200 into 100x80, halving once gives 150x100, which is still too wide; halving
        // again gives 75x50, which fits.
        assertEquals(75, quarter.getWidth());
        assertEquals(50, quarter.getHeight());
        // A limit equal to the picture's own size leaves it unscaled.
        assertEquals(300, Utilities.loadBitmapMaxSize(Uri.fromFile(picture), app(), 300, 200).getWidth());
        // Both passes close the stream that they open.
        byte[] png = Files.readAllBytes(picture.toPath());
        int[] closed = { 0 };
        Uri uri = Uri.parse("content://gallery.test/p.png");
        // The supplier makes a fresh stream for each open, and each stream counts its close in the
        // shared array.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png) {
            public void close() {
                closed[0]++;
            }
        });
        assertEquals(75, Utilities.loadBitmapMaxSize(uri, app(), 100, 80).getWidth());
        // A count of 2 holds only if exactly two streams were opened and each was closed.
        assertEquals(2, closed[0]);
    }
}
