package org.altarix.android.ljupload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class Upload extends Activity {

    public static final String scratchPrefix = "scratch-";
    private Bitmap bm = null;
    private Handler handler = new Handler();
    private Thread thumbnailLoaderThread = null;
    private Thread downloaderThread = null;
    private Uri contentUri = null;
    private boolean contentUriCached = false;
    private Config config = null;

    public void post(final Runnable r) {
        handler.post(r);
    }
    public void post(final Runnable r, final long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    /**
     * Displays a thumbnail.  The bm may be null
     * to make the thumbnail disappear.
     *
     * @param t The Thread on whose behalf the activity is being called.
     *        If t is not the current thumbnailLoaderThread, then
     *        the thumbnail is left alone.
     * @param bm The Bitmap to display.
     */
    public void showThumbnail(Thread t, Bitmap bm) {
        // Only the loader that is still current may change the thumbnail, so a result from a
        // replaced or cancelled loader is dropped here.
        if (t == thumbnailLoaderThread) {
            ImageView thumbnail = (ImageView) findViewById(R.id.uploadThumbnail);
            thumbnail.setImageBitmap(bm);
            thumbnail.setVisibility((bm == null) ? View.INVISIBLE : View.VISIBLE);
            // this thread is finished.  clear thumbnailLoaderThread.
            // if another thumbnail is needed, a new thread will be created.
            thumbnailLoaderThread = null;
        }
        // The fetching label is hidden on every call, even when the result itself was dropped.
        TextView image_being_fetched_textView = (TextView) findViewById(R.id.image_being_fetched_textView);
        image_being_fetched_textView.setVisibility(View.INVISIBLE);
    }
    /**
     * Call this to set the contentUri in which Upload cares about.
     * A value of null for _contentUri means it's unchanged.
     *
     * As a convenience, this method also enables the Upload button once there is a URI to upload.
     */
    public void setContentUri(Uri _contentUri) {
        // contentUriCached is true only when a local copy was handed in, normally by Downloader.
        // It travels to UploadService as the "cached" extra.
        if (_contentUri != null) {
            Log.d("ljupload.Upload.setContentUri", "new URI: " + _contentUri);
            this.contentUri = _contentUri;
            this.contentUriCached = true;
        } else {
            Log.d("ljupload.Upload.setContentUri", "URI unchanged");
            // null keeps the existing contentUri but marks it as not cached.
            this.contentUriCached = false;
        }
        // The button is enabled only with a URI: a Downloader that failed leaves it disabled, and
        // the thumbnail and the fetching label are hidden.
        Button button = (Button) findViewById(R.id.uploadButton);
        button.setEnabled(contentUri != null);
        if (contentUri != null) {
            startThumbnailLoader();
        } else {
            showThumbnail(thumbnailLoaderThread, null);
        }
    }
    /**
     * Launches a ThumbnailLoader on contentUri.  Upon completion,
     * showThumbnail is called to manipulate the screen (on the
     * right thread).
     *
     * If the width and height of the ImageView is zero, then we can't
     * launch the ThumbnailLoader thread.  Arrange for this method to be
     * called again after some delay.
     */
    public void startThumbnailLoader() {
        ImageView thumbnail = (ImageView) findViewById(R.id.uploadThumbnail);
        final int w = thumbnail.getWidth();
        final int h = thumbnail.getHeight();
        // Width and height are 0 until the view has been laid out. Until then this retries every
        // 10 ms, with no limit on the number of tries.
        if (w != 0 && h != 0) {
            // Replacing the field makes any earlier loader fail the identity check in
            // showThumbnail.
            this.thumbnailLoaderThread = new Thread(new ThumbnailLoader(this, contentUri, w, h));
            this.thumbnailLoaderThread.start();
        } else {
            final Upload upload = this;
            post(new Runnable() {
                public void run() {
                    upload.startThumbnailLoader();
                }
            }, 10);
        }
    }

    private class ThumbnailLoader implements Runnable {

        private final Upload upload;
        private final Uri contentUri;
        private final int width;
        private final int height;

        public ThumbnailLoader(
                Upload _upload,
                Uri _contentUri,
                int _width,
                int _height) {
            this.upload = _upload;
            this.contentUri = _contentUri;
            this.width = _width;
            this.height = _height;
        }

        public void run() {
            Bitmap bm = null;
            try {
                // A FileNotFoundException leaves bm null, which hides the thumbnail. Other
                // exceptions are not caught here.
                bm = Utilities.loadBitmapMaxSize(contentUri, upload.getApplicationContext(), width, height);
            } catch (FileNotFoundException ex) {
            }
            final Bitmap bitmapToShow = bm;
            // This is captured here because inside the posted Runnable currentThread() would be
            // the handler's thread, not the loader.
            final Thread callingThread = Thread.currentThread();
            // The views are touched only through the handler, never from this worker thread.
            this.upload.post(new Runnable() { public void run() {
                ThumbnailLoader.this.upload.showThumbnail(callingThread, bitmapToShow);
            }});
        }
    }

    /**
     * @return a serial id obtained by atomic
     * increment of a value in this program's shared preferences.
     */
    private static long nextScratchId(Context context) {
        // The class lock serializes the read, increment and commit, so two callers in this process
        // never get the same id. The first call returns 1 and stores 2.
        synchronized (Upload.class) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long scratchId = prefs.getLong("scratchIdL", 1);
            SharedPreferences.Editor edit = prefs.edit();
            // prepare the next returned value
            edit.putLong("scratchIdL", scratchId + 1);
            // Write out the next value to save
            edit.commit();
            return scratchId;
        }
    }

    /**
     * @return true iff uri points to something remote: http and https
     * URIs, URIs whose query fails, and content URIs whose first row
     * has a picasa_id.
     */
    private boolean uriIsRemote(Uri uri) {
        Log.d("ljupload.Upload.uriIsRemote", uri.toString());
        String scheme = uri.getScheme();
        // Order matters: file, http and https are decided by scheme alone. Any other scheme is
        // queried through the content resolver.
        if (scheme.equals("file")) {
            // A file scheme is definitely not remote.
            return false;
        } else if (scheme.equals("http")) {
            return true;
        } else if (scheme.equals("https")) {
            return true;
        } else { // If a content provider is Picasa, then treat it as local
                 // if there's no remote counterpart.
            Cursor c = null;
            String[] cols = { "picasa_id" };
            try {
                c = getApplicationContext().getContentResolver().query(uri, cols, null, null, null);
            } catch (Exception ex) {
                Log.d("ljupload.Upload.uriIsRemote", "query(" + uri + ") failed");
                // A provider that throws is treated as remote, so onCreate starts a Downloader to
                // copy the image locally.
                return true;
            }
            // A null or empty cursor counts as local. A non-null picasa_id in the first row counts
            // as remote.
            if (c == null) {
                Log.d("ljupload.Upload.uriIsRemote", "query(" + uri + ") returned null");
                return false;
            } else if (c.moveToFirst()) {
                boolean remote = !c.isNull(0);
                c.close();
                return remote;
            } else {
                c.close();
                return false;
            }
        }
    }

    /**
     * Called when this activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is started every time this activity is created.
        Intent serviceIntent = new Intent(this, InstantUploadService.class);
        startService(serviceIntent);

        // enablePremium() returns true, so the mainpremium layout with the size spinner is always
        // used.
        setContentView(enablePremium() ? R.layout.mainpremium : R.layout.main);

        config = new PrefsConfig(getApplicationContext());
        // The radio button starts from the stored preference. startUpload writes the user's choice
        // back with setLatestWasPublic.
        setPublicChecked(Utilities.postAsPublicP(config));
        Credentials credentials = config.getCredentials();

        if (enablePremium()) {
            Spinner spinner = (Spinner) findViewById(R.id.upload_size_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getApplicationContext(), R.array.upload_size_choices, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        Bundle extras = getIntent().getExtras();
        this.contentUri = (Uri) extras.get(Intent.EXTRA_STREAM);
        // For a local image, setContentUri enables the upload button.
        // For a remote one, the Downloader thread will enable the upload button.
        contentUriCached = false;

        ImageView thumbnail = (ImageView) findViewById(R.id.uploadThumbnail);
        thumbnail.setVisibility(View.INVISIBLE);

        if (uriIsRemote(contentUri)) {
            Log.d("ljupload.Upload.onCreate", "uri is remote");
            TextView image_being_fetched_textView = (TextView) findViewById(R.id.image_being_fetched_textView);
            image_being_fetched_textView.setVisibility(View.VISIBLE);
            // The Downloader keeps its own copy of the URI, so clearing the field below does not
            // affect what it fetches.
            downloaderThread = new Thread(new Downloader(this, contentUri, thumbnail.getWidth(), thumbnail.getHeight()));
            // Disable the upload button until the Downloader thread finished fetching the image for us.
            contentUri = null;
            downloaderThread.start();  // calls setContentUri when it's done.
        } else {
            // Start the thumbnail loader now because we have a content URI now.
            setContentUri(null); // note: this uses instance data member contentUri.
        }

        // Without both credentials, Configure is opened first. The click listener is attached
        // either way, so the upload button works once the user comes back.
        if (credentials.getUsername() == null || credentials.getPassword() == null) {
            Utilities.say(this, R.string.credentials_needed);
            startActivityForResult(new Intent(this, Configure.class), 0);
        }
        Button button = (Button) findViewById(R.id.uploadButton);
        // For a remote image contentUri is null here, so the button stays disabled until the
        // Downloader calls setContentUri.
        button.setEnabled(contentUri != null);
        final Upload upload = this;
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                upload.startUpload();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The field is cleared before the interrupt so that a result already posted fails the
        // identity check in showThumbnail.
        if (thumbnailLoaderThread != null) {
            Thread t = thumbnailLoaderThread;
            thumbnailLoaderThread = null;
            t.interrupt();
        }
    }

    private boolean publicChecked() {
        RadioGroup rg = (RadioGroup)findViewById(R.id.publicPrivateRadioGroup);
        return rg.getCheckedRadioButtonId() == R.id.publicRadio;
    }

    private void setPublicChecked(boolean checked) {
        RadioGroup rg = (RadioGroup)findViewById(R.id.publicPrivateRadioGroup);
        rg.check(checked ? R.id.publicRadio : R.id.privateRadio);
    }

    public static class Limit {

        private int maxWidth;
        private int maxHeight;

        public Limit(int _maxWidth, int _maxHeight) {
            this.maxWidth = _maxWidth;
            this.maxHeight = _maxHeight;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public int getMaxHeight() {
            return maxHeight;
        }
    }

    /**
     * The selected spinner text must be "<width>x<height>". For example, "800x600" gives
     * Limit(800, 600). "800 x 600" gives null because parseInt rejects "800 ", and an uppercase
     * "X" also gives null.
     */
    private Limit getLimit() {
        if (enablePremium()) {
            Spinner spinner = (Spinner) findViewById(R.id.upload_size_spinner);
            String spinnerText = spinner.getSelectedItem().toString();
            Log.d("ljupload.Upload", "getLimit(): spinnerText: " + spinnerText);
            // Only the first lowercase 'x' splits the text.
            int xPos = spinnerText.indexOf('x');
            if (xPos < 0) {
                Log.d("ljupload.Upload", "getLimit(): no x");
                return null;
            } else {
                String widthString = spinnerText.substring(0, xPos);
                String heightString = spinnerText.substring(xPos + 1);

                try {
                    int width = Integer.parseInt(widthString);
                    int height = Integer.parseInt(heightString);
                    Log.d("ljupload.Upload", "getLimit(): (w,h): (" + width + "," + height + ")");
                    return new Limit(width, height);
                } catch (NumberFormatException ex) {
                    Log.d("ljupload.Upload", "getLimit(): not <int>x<int>");
                    return null;
                }
            }
        } else  {
            return null;
        }
    }

    /**
     * The URI becomes the intent data. The extras are public, shortName and cached, plus maxWidth
     * and maxHeight only when limit is non-null.
     */
    public static Intent mkUploadIntent(Context context, Uri contentUri, boolean publicChecked, boolean contentUriCached, Limit limit) {
        Intent intent = new Intent(context, UploadService.class);
        String shortName = Utilities.getShortNameFromURI(context, contentUri);
        intent.setData(contentUri);
        intent.putExtra("public", publicChecked);
        intent.putExtra("shortName", shortName);
        intent.putExtra("cached", contentUriCached);
        if (limit != null) {
            intent.putExtra("maxWidth", limit.getMaxWidth());
            intent.putExtra("maxHeight", limit.getMaxHeight());
        }
        return intent;
    }

    public void startUpload() {
        ImageView thumbnail = (ImageView) findViewById(R.id.uploadThumbnail);
        // control flow has reached here because the upload button has been enabled.
        // thumbnailLoaderThread must have finished long ago.
        // Most importantly, it will no longer use the bitmap we're about to destroy.
        thumbnail.setImageBitmap(null);
        if (bm != null) {
            bm.recycle();
            bm = null;
        }
        boolean publicChecked = publicChecked();
        config.setLatestWasPublic(publicChecked);
        final Limit limit = enablePremium() ? getLimit() : null;

        // The entry is queued before the service starts. The queue is closed even if insert
        // throws.
        UploadQueue queue = new UploadQueue(this);
        try {
            queue.insert(contentUri, publicChecked, limit);
        } finally {
            queue.close();
        }
        Log.d("ljupload.Upload.startUpload()", "inserted into queue: " + contentUri);

        Intent intent = Upload.mkUploadIntent(this, contentUri, publicChecked, contentUriCached, limit);

        startService(intent);
        // This activity ends once the upload is handed to the service.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.uploadmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.helpMenuItem: {
                startActivityForResult(new Intent(this, Help.class), 0);
                break;
            }

            case R.id.sendMailMenuItem: {
                Utilities.sendMail(this);
                break;
            }

            case R.id.viewWebSiteItem: {
                Utilities.viewWebSite(this);
                break;
            }

            case R.id.configMenuItem: {
                startActivityForResult(new Intent(this, Configure.class), 0);
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * @return true iff premium features are enabled.
     */
    private boolean enablePremium() {
        return true;
    }

    /**
     * Fetches an online image represented by contentUri to a file.
     * Calls setContentUri on the resulting local File URI.
     */
    private class Downloader implements Runnable
    {
        private final Upload upload;
        private final Uri contentUri;  // also in outer class, but this is what the Downloader fetches
        private final int width, height;

        public Downloader(Upload _upload, Uri _contentUri, int _width, int _height)
        {
            this.upload = _upload;
            this.contentUri = _contentUri;
            this.width = _width;
            this.height = _height;
        }

        private String suffixForMimeType(String mime_type) {
            // Parameters after ';' are dropped, so "image/jpeg; q=1" gives "jpg". Matching is
            // exact and case-sensitive, so "image/JPEG" or any unlisted type gives null.
            int semi = mime_type.indexOf(';');
            if (semi >= 0) {
                mime_type = mime_type.substring(0, semi);
            }
            return
                mime_type.equals("image/jpeg") ? "jpg" :
                mime_type.equals("image/gif") ? "gif" :
                mime_type.equals("image/png") ? "png" :
                mime_type.equals("image/bmp") ? "bmp" :
                mime_type.equals("image/tiff") ? "tiff" :
                null;
        }

        /**
         * @return a URI suitable for setContentUri.  I.e., a local
         * URI.
         */
        private Uri newUri(String remoteType) {
            // A null type means the lookup failed, so no copy is made and run() hands null to
            // setContentUri.
            if (remoteType == null) {
                return null;
            }
            // A copy is made only when the external storage state is "mounted".
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // No SD card (external storage), no caching.
                Log.d("ljupload.Upload.newUri", "external storage not available");
                return null;
            }

            Log.d("ljupload.Upload.newUri", "fetching contentUri " + contentUri + ", type " + remoteType);
            String suffix = suffixForMimeType(remoteType);

            File f = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                Context context = upload.getApplicationContext();
                // A content resolver opens no http(s) address, so those are read over the network.
                String scheme = this.contentUri.getScheme();
                is = (scheme.equals("http") || scheme.equals("https"))
                    ? new URL(this.contentUri.toString()).openStream()
                    : context.getContentResolver().openInputStream(this.contentUri);
                File sdcard = Environment.getExternalStorageDirectory();
                File directory = new File(sdcard, "/Android/data/org.altarix.android.ljupload/files");
                directory.mkdirs();
                // The ids from nextScratchId keep the names distinct, for example "scratch-7.png".
                // A null suffix is concatenated as the text "null".
                f = new File(directory, scratchPrefix + nextScratchId(context) + "." + suffix);
                fos = new FileOutputStream(f);
                byte[] buf = new byte[1024];
                // The copy runs in 1 KB chunks until read() returns -1.
                for (;;) {
                    int nread = is.read(buf);
                    if (nread < 0) break;
                    fos.write(buf, 0, nread);
                }
                is.close();
                fos.close();
                return Uri.fromFile(f);
            } catch (IOException ex) {
                Log.d("ljupload.Upload.newUri", "IOException: " + ex.getMessage());
                // The streams are closed, a partly written file is deleted, and null is returned.
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                } catch (IOException closeEx) {
                }
                if (f != null) f.delete();
            }
            return null;
        }

        private String getRemoteType(Uri contentUri) {
            String scheme = contentUri.getScheme();
            if (scheme.equals("http") || scheme.equals("https")) {
                // Ask the server for the content type with a HEAD request.
                HttpClient client = new DefaultHttpClient();
                // HEAD asks the server for the headers only, so the type is learned without
                // downloading the body.
                HttpHead request = new HttpHead(contentUri.toString());
                try {
                    HttpResponse response = client.execute(request);
                    Header h = response.getFirstHeader("Content-type");
                    // A response without the header gives null, as a failed request does.
                    return (h == null) ? null : h.getValue();
                } catch (ClientProtocolException ex) {
                    return null;
                } catch (IOException ex) {
                    return null;
                }
            } else {
                Cursor c = null;
                String[] cols = { "mime_type" };
                try {
                    c = upload.getApplicationContext().getContentResolver().query(contentUri, cols, null, null, null);
                } catch (Exception ex) {
                    Log.d("ljupload.Upload.Downloader.getRemoteType", "query(" + contentUri + ") failed");
                    return null;
                }
                if (c == null) {
                    Log.d("ljupload.Upload.Downloader.getRemoteType", "query(" + contentUri + ") returned null");
                    return null;
                } else if (c.moveToFirst()) {
                    String mime_type = c.getString(0);
                    c.close();
                    return mime_type;
                } else {
                    c.close();
                    return null;
                }
            }
        }

        public void run() {
            // The network access and the copy run on this worker thread. The result, which is null
            // on any failure, is posted back to the activity's handler.
            final Uri uri = newUri(this.getRemoteType(this.contentUri));
            this.upload.post(new Runnable() { public void run() {
                Downloader.this.upload.setContentUri(uri);
            }});
        }
    }
}
