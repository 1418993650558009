package org.altarix.android.ljupload;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Class to collect various utility functions. */
public class Utilities {

    /** Load a bitmap from a content {@link Uri}, scaled down to fit within
        a maximum width and height.  The image is scaled by powers of two,
        so that the image is not scaled down more than necessary.  If the
        original image already fits, there is no scaling whatsoever.
        @param uri content URI for input image; typically the uri field
        of a {@link android.content.Intent Intent}.
        @param context calling context; typically "this"
        @param maxWidth maximum width of returned image
        @param maxHeight maximum height of returned image

        @return bitmap which fits within specified max. dimensions.  @throws
        FileNotFoundException if file can't be found.
    */
    public static Bitmap loadBitmapMaxSize(Uri uri, Context context,
                                           int maxWidth, int maxHeight)
        throws FileNotFoundException
    {
        ContentResolver resolver = context.getContentResolver();

        Log.d("ljupload.Utilities.loadBitmapMaxSize()",
              "uri==" + uri
              + ", maxWidth==" + maxWidth
              + ", maxHeight==" + maxHeight);

        // Determine original dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass decodes only the header to get the size without allocating pixels. It consumes
        // the stream, so it is closed here and the URI is opened again below.
        options.inJustDecodeBounds = true;
        InputStream headerStream = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(headerStream, null, options);
        } finally {
            try { headerStream.close(); } catch (IOException ex) { }
        }
        int origWidth = options.outWidth;
        int origHeight = options.outHeight;
        Log.d("ljupload.Utilities.loadBitmapMaxSize()",
              "origWidth==" + origWidth + ", origHeight==" + origHeight);

        // Determine how much to scale down by.
        int scalingFactor = 1;
        // Integer division throughout. For example, 3000x2000 into 1024x768: factor 2 gives 1500,
        // which is still too wide; factor 4 gives 750x500, so 4 is used.
        while (origWidth / scalingFactor > maxWidth
               || origHeight / scalingFactor > maxHeight)
        {
            Log.d("ljupload.Utilities.loadBitmapMaxSize()",
                  "try scalingFactor==" + scalingFactor);
            scalingFactor *= 2;
        }

        // Load, scaling to smaller image if possible.
        options = new BitmapFactory.Options();
        // BitmapFactory treats inSampleSize as a power of two, which is why the factor only ever
        // doubles.
        options.inSampleSize = scalingFactor;
        InputStream picStream =
            resolver.openInputStream(uri);
        Rect outPadding = new Rect(0, 0, maxWidth, maxHeight);
        try {
            return BitmapFactory.decodeStream(picStream, outPadding, options);
        } finally {
            try { picStream.close(); } catch (IOException ex) { }
        }
    }

    // Use a toast to provide user feedback.
    public static void say(Activity activity, int stringId) {
        Context context = activity.getApplicationContext();
        Toast toast = Toast.makeText(context, stringId, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void say(Activity activity, String string) {
        Context context = activity.getApplicationContext();
        Toast toast = Toast.makeText(context, string, Toast.LENGTH_LONG);
        toast.show();
    }

    /** Send the intent to access a URL. */
    public static void goToURL(Activity activity, String url) {
        activity.startActivity(mkURLIntent(url));
    }

    public static void viewWebSite(Activity activity) {
        goToURL(activity, "http://scrapple.example");
    }

    public static void sendMail(Activity activity) {
        // Fall back to the web site if nothing handles the mailto: URL.
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // URL, and the catch below depends on that.
            goToURL(activity, "mailto:feedback@scrapple.example");
        }
        catch (ActivityNotFoundException e) {
            say(activity, R.string.mail_not_configured);
            viewWebSite(activity);
        }
    }

    /** Make an intent which will open a URL in the default browser. */
    public static Intent mkURLIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
       Get a short name for a content URI: the last segment of its path,
       or the localized "untitled" string if it has no path.
    */
    public static String
        getShortNameFromURI(Context context, Uri contentUri)
    {
        String shortName;
        String uriName = contentUri.getPath();
        // getPath() is null for opaque URIs such as mailto:, which have no path to take a name
        // from.
        if (uriName == null) {
            shortName =
                context.getResources().getString(R.string.untitled);
        }
        else {
            // If there is no slash, lastIndexOf returns -1 and the whole path is kept. A path
            // ending in '/' yields an empty name.
            int lastSlash = uriName.lastIndexOf('/');
            shortName = uriName.substring(lastSlash + 1);
        }
        return shortName;
    }

    /** Is the posted picture public? */
    public static boolean postAsPublicP(Config config) {
        boolean result;
        // Any value other than 1, 2 or 3 falls through to private.
        switch (config.protectionChoice()) {
        case 1: // public
            result = true;
            break;
        case 2: // private
            result = false;
            break;
        case 3: // same as the latest post
            // Kept boxed because unboxing a null Boolean directly into result would throw
            // NullPointerException.
            Boolean publicFlag = config.latestWasPublic();
            // Unknown default to "private".
            result = publicFlag!=null ? publicFlag : false;
            break;
        default:
            result = false;
        }
        return result;
    }
}
