/*
 * Base for the Robolectric tests. Before each test, a PictureServer is started on a free port with
 * its store in a temporary folder, and the app's settings point at it; after the test it is
 * stopped. The static helpers play the host's part: they share a Uri to Upload, find the services
 * that were started, queue photos through UploadQueue, run UploadService synchronously and read
 * notifications back. Helpers that wait pump the main looper in short steps until a condition
 * holds.
 */
package org.altarix.android.ljupload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.PictureServer;

/** The app's host, as the tests and RunApp play it: settings, sharing, services, notifications. */
@RunWith(RobolectricTestRunner.class)
public abstract class Fixtures {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected PictureServer server;
    /**
     * The server's store, where an accepted picture lands under user and gallery, as in
     * alice/Android.
     */
    protected File store;

    /** The stand-in with alice (any picture) and bob (public pictures only); the app signed in as alice. */
    @Before
    public void startServer() throws IOException {
        store = folder.newFolder("store");
        // Port 0 makes the server pick a free port, which is read back through port().
        server = PictureServer.start("--port", "0", "--user", "alice:secret", "--user", "bob:pw",
                                     "--no-private", "bob", "--store", store.getPath());
        // Tests call settings again to change the user, password or address for a single test.
        settings("alice", "secret", "127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores what Configure would, and the server address. */
    static void settings(String user, String password, String server) {
        // commit rather than apply, so the values are stored before the test goes on.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
            .putString("username", user).putString("password", password).putString("server", server).commit();
    }

    /** A PNG of the given size whose pixels depend on its size. */
    File picture(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red follows x, green follows y, and blue is (width + height) & 0xff; a 40x30
                // picture, for example, has blue 70. The same size always gives the same bytes,
                // and different sizes give different bytes.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | (width + height) & 0xff);
            }
        }
        // name may include an existing subfolder, as DownloaderTest uses to place a picture among
        // scratch files.
        File file = new File(folder.getRoot(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Runs the main looper until done() holds, while other threads work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each idling 10 ms of looper time and sleeping 10 ms of real time,
        // before the test fails.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Shares uri to Upload, as a gallery's Share menu does, and waits for its thumbnail. */
    static Upload share(Uri uri) throws InterruptedException {
        // Typed image/png, as a gallery would send it; setup() creates, starts and resumes Upload.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        Upload upload = Robolectric.buildActivity(Upload.class, send).setup().get();
        ImageView thumbnail = upload.findViewById(R.id.uploadThumbnail);
        // A drawable in the thumbnail view is the sign that Upload has loaded the picture.
        waitFor(() -> thumbnail.getDrawable() != null);
        return upload;
    }

    /** The next started service of the given class, or null. */
    static Intent startedService(Class<?> service) {
        // Each call consumes the started intents up to and including the match, so intents for
        // other services skipped here are lost to later calls.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Queues file as Upload.startUpload does, and returns the intent that it hands to UploadService. */
    static Intent queueUpload(File file, boolean isPublic, boolean cached, Upload.Limit limit) {
        Uri uri = Uri.fromFile(file);
        // The queue row comes first, because UploadService does nothing for a photo that is not
        // queued.
        UploadQueue queue = new UploadQueue(app());
        queue.insert(uri, isPublic, limit);
        queue.close();
        // cached travels only on the intent; the queue row keeps the uri, the protection and the
        // limit.
        return Upload.mkUploadIntent(app(), uri, isPublic, cached, limit);
    }

    static boolean queued(File file) {
        UploadQueue queue = new UploadQueue(app());
        try {
            return queue.isPresent(Uri.fromFile(file));
        } finally {
            queue.close();
        }
    }

    /** Runs UploadService on intent as Android would, and returns its latest notification. */
    static Notification runUploadService(Intent intent) {
        // create() runs only onCreate. onHandleIntent is then called directly on this thread, so
        // the upload has finished when the method returns.
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        service.onHandleIntent(intent);
        return latestNotification();
    }

    /** The notification with the highest id, or null: each finished upload posts under a new id. */
    static Notification latestNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Scans ids 50 down to 1 and returns the first notification found; a notification under an
        // id outside that range is not seen.
        for (int id = 50; id > 0; id--) {
            Notification notification = shadowOf(manager).getNotification(id);
            if (notification != null) {
                return notification;
            }
        }
        return null;
    }

    static String title(Notification notification) {
        // String.valueOf turns a missing title into the string "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The intent that tapping the notification starts, or null. */
    static Intent tap(Notification notification) {
        // Robolectric keeps the Intent a PendingIntent was made from, which is how the tests see
        // where a tap leads.
        return notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    static String string(int id, Object... args) {
        // Formats the app's string resource with args, as the app does for its notifications.
        return app().getString(id, args);
    }
}
