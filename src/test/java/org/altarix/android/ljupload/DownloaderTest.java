/*
 * Tests pictures that are not plain local files: an http address, or a provider row with a
 * picasa_id. Upload first copies each one to a numbered scratch file under the app's external
 * files folder, and UploadService then uploads that copy and deletes it. uploadCopy checks the
 * cached flag and the scratch name on the intent UploadService gets. web serves a fixed PNG from a
 * local HttpServer. The last two tests check UploadService's scratch-name parsing and its cleanup
 * rule on their own.
 */
package org.altarix.android.ljupload;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Remote pictures: Upload's Downloader copies them to scratch files that UploadService cleans up. */
public class DownloaderTest extends Fixtures {

    /** A gallery's provider whose row has a picasa_id: the picture is remote. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; each test sets the file before
         * registering the provider.
         */
        static File picture;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // One row and one column. When the first column asked for is picasa_id, the row holds
            // an id, which marks the picture as remote. For any other column it holds a JPEG MIME
            // type, which is why the test expects a .jpg copy of what is really a PNG.
            cursor.addRow(new Object[] { columns[0].equals("picasa_id") ? "5" : "image/jpeg" });
            return cursor;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void mountCard() {
        // Copies are written to external storage, so every test starts with the card mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Presses Upload once the copy is there, and returns the copy that UploadService is handed. */
    static File uploadCopy(Upload upload, String suffix) {
        assertTrue(upload.findViewById(R.id.uploadButton).isEnabled());
        upload.findViewById(R.id.uploadButton).performClick();
        Intent intent = startedService(UploadService.class);
        // cached marks the Uri as a scratch copy, which UploadService deletes after sending,
        // unlike a user's own file.
        assertTrue(intent.getBooleanExtra("cached", false));
        File copy = new File(intent.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/org.altarix.android.ljupload/files"),
                     copy.getParentFile());
        // Scratch names take the form scratch-<number>.<suffix>, the form that parseScratchId
        // accepts.
        assertTrue(copy.getName().matches("scratch-\\d+\\." + suffix));
        runUploadService(intent);
        // The copy is gone after the run, so the File returned is only a path.
        assertFalse(copy.exists());
        return copy;
    }

    /** A web server with png at /web.png, sent with the given Content-Type, or with none if type is null. */
    static HttpServer web(byte[] png, String type) throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/web.png", exchange -> {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            // For HEAD, a length of -1 sends headers without a body; GET gets the whole PNG. Both
            // are served, so the type can be learned without a download.
            exchange.sendResponseHeaders(200, head ? -1 : png.length);
            exchange.getResponseBody().write(head ? new byte[0] : png);
            exchange.close();
        });
        web.start();
        return web;
    }

    @Test
    public void pictureSharedByHttpAddressIsCopiedAndUploaded() throws Exception {
        byte[] png = Files.readAllBytes(picture("web.png", 64, 48).toPath());
        HttpServer web = web(png, "image/png");
        try {
            uploadCopy(share(Uri.parse("http://127.0.0.1:" + web.getAddress().getPort() + "/web.png")), "png");
        } finally {
            web.stop(0);
        }
        // The server stored exactly the bytes that were served, so the copy was not re-encoded.
        assertArrayEquals(png, Files.readAllBytes(new File(store, "alice/Android").listFiles()[0].toPath()));
    }

    @Test
    public void httpPictureWithoutAContentTypeIsNotCopiedAndUploadStaysDisabled() throws Exception {
        HttpServer web = web(Files.readAllBytes(picture("web.png", 64, 48).toPath()), null);
        try {
            // Built without setType, unlike share(), so neither the intent nor the server gives a
            // type.
            Intent send = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("http://127.0.0.1:" + web.getAddress().getPort() + "/web.png"));
            Upload upload = Robolectric.buildActivity(Upload.class, send).setup().get();
            // Waits for the fetching notice to go away rather than for a thumbnail, as share()
            // would.
            waitFor(() -> upload.findViewById(R.id.image_being_fetched_textView).getVisibility() != View.VISIBLE);
            assertFalse(upload.findViewById(R.id.uploadButton).isEnabled());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void pictureFromAProviderRowWithPicasaIdIsCopiedAndUploaded() throws Exception {
        Gallery.picture = picture("gallery.png", 64, 48);
        // Registers the provider under the authority that the shared content Uri names.
        Robolectric.buildContentProvider(Gallery.class).create("gallery.test");
        uploadCopy(share(Uri.parse("content://gallery.test/images/1")), "jpg");
        assertArrayEquals(Files.readAllBytes(Gallery.picture.toPath()),
                          Files.readAllBytes(new File(store, "alice/Android").listFiles()[0].toPath()));
    }

    @Test
    public void scratchIdIsTheNumberOfAScratchName() throws Exception {
        // 12 is read from the digits between scratch- and a single extension. A name with another
        // prefix, with no extension, or with two dots is refused.
        assertEquals(12, UploadService.parseScratchId("scratch-12.png"));
        for (String name : new String[] { "photo-1.png", "scratch-1", "scratch-1.tar.gz" }) {
            try {
                UploadService.parseScratchId(name);
                fail(name);
            } catch (UploadService.InvalidScratchFilenameException expected) {
            }
        }
    }

    @Test
    public void uploadDeletesOlderScratchFilesAndTheSentOneAndKeepsNewerOnes() throws Exception {
        // The folder is named files so that the sent picture, made there by picture(), sits among
        // the other scratch files.
        File dir = folder.newFolder("files");
        File sent = picture("files/scratch-3.png", 40, 30);
        for (String name : new String[] { "scratch-1.png", "scratch-2.jpg", "scratch-5.png" }) {
            new File(dir, name).createNewFile();
        }
        // Ids 1 and 2 are below the sent id 3 and are deleted; 5 is above and stays, whatever its
        // extension.
        runUploadService(queueUpload(sent, true, true, null));
        assertArrayEquals(new String[] { "scratch-5.png" }, dir.list());
        // The sent scratch file was uploaded once before it was deleted.
        assertEquals(1, new File(store, "alice/Android").list().length);
    }
}
