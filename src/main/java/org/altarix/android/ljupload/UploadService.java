/*
 * Uploads one queued image per intent to a remote picture service over HTTP, and reports progress
 * and the outcome in a notification. onHandleIntent checks that the intent's URI is still in the
 * UploadQueue, posts a first notification, deletes older scratch copies, copies the intent extras
 * into fields and starts a thread that animates the notification icon. run() then hashes the image
 * (openContent may shrink it and cache the JPEG bytes), gets a challenge, posts an UploadPrepare
 * form, PUTs the image with challenge-response auth and parses the returned picture URL. The
 * fields hold per-intent state shared by these methods; run() clears the notification and the
 * cached bytes when it ends.
 */
package org.altarix.android.ljupload;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the per-intent
 * fields below are only written by that thread and by the animation thread it starts.
 */
public class UploadService extends IntentService {

    /**
     * onHandleIntent adds each intent's first notification here, then removes it once that
     * intent's upload starts. updateNotification swaps the current notification for its final
     * replacement.
     */
    private Vector<Notification> notificationQueue =
        new Vector<Notification>();
    /**
     * Rebuilt from preferences for every intent, so credential changes made in Configure take
     * effect on the next upload.
     */
    private Config config = null;
    private Uri contentURI = null;
    private Context context = null;
    /**
     * Volatile because the animation thread polls it: once this stops being the notification that
     * thread captured, the thread stops animating.
     */
    private volatile Notification notification = null;
    /**
     * Incremented before every fresh post, so each new notification gets a new id; in-place
     * progress updates reuse the current id.
     */
    private int curNotificationId = 0;
    /**
     * A value of -1 (the intent default), or any value of 0 or less, means that dimension has no
     * limit in openContent.
     */
    private int maxWidth = -1, maxHeight = -1;
    private Resources res = null;
    private String notificationTickerText = null;
    private boolean asPublic = false;
    /**
     * Cache of the resized JPEG, so the second openContent call returns exactly the bytes that
     * were hashed and measured. Cleared at the start of each intent and when run() ends.
     */
    private byte[] imageByteArray = null;
    private String imageName = null;
    /**
     * Set to true only by updateNotification, just before it replaces the notification; the
     * animation thread's finally then skips re-posting the old one.
     */
    private volatile boolean notificationThreadMustExit = false;
    private Thread notificationThread = null;
	private NotificationManager notificationManager = null;
	
    /**
     * INCOMPLETE marks a progress update that edits the current notification in place. Every other
     * code marks a final outcome and makes updateNotification build a replacement.
     */
    private final static int RESULT_INCOMPLETE = 0;
    private final static int RESULT_SUCCESS = 1;
    private final static int RESULT_PRIVACY_REJECTED = 2;
    private final static int RESULT_UNKNOWN_ERROR = 3;
    private final static int RESULT_INTERNAL_ERROR = 4;
    private final static int RESULT_AUTH_ERROR = 5;
    private final static int RESULT_DUPLICATE_IMAGE = 6;

    /**
     * Intent attached to credential and server errors, so tapping the notification opens the
     * settings screen.
     */
    private Intent mkConfigIntent() {
    	return new Intent(this, Configure.class);
    }

    /**
     * Takes the picture id from the URL directory that holds an "original" file. Example:
     * "h/a/p1/original.jpg" has basename "original.jpg", so the result is the text between the two
     * last slashes, "p1". A basename containing "_original." also qualifies. Any other URL, or one
     * with fewer than two slashes, gives null.
     */
    private String parsePicID(String picURL)
    {
    	String picID = null;
    	int lastSlash = picURL.lastIndexOf('/');
    	if (lastSlash<0) {
    		Log.d("ljupload.UploadService.parsePicID", "lastSlash<0");
    	} else {
    		String basename = picURL.substring(lastSlash+1);
    		if (basename.startsWith("original")||basename.contains("_original.")) {
    			int secondLastSlash = picURL.lastIndexOf('/', lastSlash-1);
    			if (secondLastSlash<0) {
    	    		Log.d("ljupload.UploadService.parsePicID", "secondLastSlash<0");
    			} else {
    				picID = picURL.substring(secondLastSlash+1, lastSlash);
    			}
    		} else {
    			Log.d("ljupload.UploadService.parsePicID", "not original: "+picURL);
    		}
    	}
    	return picID;
    }

    /**
     * Builds the picture's page under the gallery. Example: gallery "G" and picID "p1" give
     * "G/p1". If no id can be parsed, the gallery URL itself is returned.
     */
    private String mkPicPageURL(String galleryURL, String picURL)
    {
    	String picID = parsePicID(picURL);
    	if (picID==null) {
    		Log.d("ljupload.UploadService.mkPicPageURL", "Can't parse picURL");
    	} else {
    		galleryURL = galleryURL+"/"+picID;
    	}
    	return galleryURL;
    }

    /** @return null if the gallery is unknown (galleryURL null). */
    private Intent mkPicIntent(String galleryURL, String picURL)
    {
    	// When the gallery is known, the VIEW intent opens the picture's page, which falls back to
    	// the gallery page when the picture id can't be parsed.
    	return galleryURL==null ? null : new Intent(Intent.ACTION_VIEW,
    			          Uri.parse(mkPicPageURL(galleryURL, picURL)));
    }

    /** @return null if the gallery is unknown (galleryURL null). */
    private Intent mkPicIntent(String galleryURL)
    {
    	return galleryURL==null ? null : new Intent(Intent.ACTION_VIEW,
    			          Uri.parse(galleryURL));
    }
    
    /**
     * Thrown by parseScratchId. ScratchFilenameFilter treats it as "not a scratch file";
     * onHandleIntent logs it and skips the cleanup.
     */
    public static class InvalidScratchFilenameException extends Exception {
		private static final long serialVersionUID = -7046088303142150750L;

		public InvalidScratchFilenameException(String _filename) {
			filename = _filename;
		}

		private final String filename;
		
		@Override
		public String toString() {
			return "Invalid scratch filename: "+filename;
		}
    }

    /** Failure of the remote service that may go away on retry. */
    private class RemoteServiceIntermittentException extends IOException {
		private static final long serialVersionUID = 5983254980568802363L;

		/** Initialize it with a message that may be useful for logging. */
		public RemoteServiceIntermittentException(String where, String _msg) {
			// The where-prefix tells which remote call failed; toString adds the generic prefix.
			msg = where+": "+_msg;
		}
		
		/**
		 * Used for 5xx responses, so the HTTP status ends up in the log text.
		 */
		public RemoteServiceIntermittentException(String where, int statusCode)
		{
			msg = where+": HTTP code "+statusCode;
		}

		private final String msg;

		@Override
		public String toString() {
			return "Intermittent failure in remote service: "+msg;
		}
    }

    /** Only accept filenames of scratch files whose id is lower than
     * the given one. */
    private class ScratchFilenameFilter implements FilenameFilter {
		private final long curScratchId;

		public ScratchFilenameFilter(long _curScratchId) {
			curScratchId = _curScratchId;
    	}

		/**
		 * Names that aren't valid scratch names are rejected, and so is the file being uploaded
		 * (equal id). Only strictly older scratch files are listed for deletion; newer ones belong
		 * to later uploads.
		 */
		public boolean accept(File dir, String filename) {
			try {
				long scratchId = parseScratchId(filename);
				return (scratchId<curScratchId);
			} catch (InvalidScratchFilenameException e) {
			}
			return false;
		}
    }

    /**
     * Only a privacy rejection maps to an information page. Every other result yields null, so its
     * notification gets no content intent unless the caller supplies one.
     */
    private static String resultToUrlStr(int result)
    {
    	String urlStr = null;
    	switch (result) {
    	case RESULT_SUCCESS:
    	case RESULT_DUPLICATE_IMAGE:
    		break;
    	case RESULT_PRIVACY_REJECTED:
    		urlStr = "http://uploader-info.example/privacy-rejected/";
    		break;
    	case RESULT_UNKNOWN_ERROR:
    	case RESULT_INTERNAL_ERROR:
    	case RESULT_AUTH_ERROR:
    		break;
    	default:
    		break;
    	}
    	return urlStr;
    }

    /**
     * Wraps the result's information URL in a VIEW PendingIntent; null when the result has no
     * page.
     */
    private PendingIntent resultToPendingIntent(int result)
    {
    	PendingIntent pendingIntent = null;
    	String urlStr = resultToUrlStr(result);
    	if (urlStr!=null) {
    		pendingIntent = mkPendingIntent(new Intent(Intent.ACTION_VIEW,
    				                         Uri.parse(urlStr)));
    	}
    	return pendingIntent;
    }
    
    /**
     * A final result builds a new notification: for success, the title plus a big-picture preview
     * of the image (loaded at most 720x480); for failure, the title plus msg. The content intent
     * is notificationIntent, or else the result's information page. If the preview can't be
     * loaded, builder becomes null and the code falls through to the in-place update below, as
     * progress messages do.
     */
    private void updateNotification(String msg, Intent notificationIntent,
    		                        int result)
    {
    	if (result!=RESULT_INCOMPLETE) {
    		NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                    	.setSmallIcon(R.drawable.notificationll)
                    	.setAutoCancel(true);
    		if (result==RESULT_SUCCESS) {
    			builder = builder.setContentTitle(
    					res.getString(R.string.notification_upload_succeeded));
    			try {
    				Bitmap bm = Utilities.loadBitmapMaxSize
    			   				(contentURI, getApplicationContext(), 720, 480);
    	    		if (bm==null) {
    				builder = null;
    	    		} else {
    	    			Log.d("ljupload.UploadService.updateNotification",
    	    				  "big pic: "+bm.getWidth()+"x"+bm.getHeight());
    				builder = builder.setStyle(new NotificationCompat.BigPictureStyle()
    								  				  .bigPicture(bm));
    	    		}
				} catch (FileNotFoundException e) {
					builder = null;
				}
    		} else {
				builder = builder.setContentTitle
						(res.getString(R.string.notification_upload_failed))
						.setContentText(msg);
    		}
    		PendingIntent pi;
    		if (notificationIntent!=null) {
    			pi = mkPendingIntent(notificationIntent);
    		} else {
    			pi = resultToPendingIntent(result);
    		}
    		if (pi!=null && builder!=null) {
    			builder = builder.setContentIntent(pi);
    		}
    		if (builder!=null) {
            	// Set before join so the animation loop exits promptly. Because the flag is true,
            	// the thread's finally won't re-post the old notification after it is cancelled
            	// here.
            	notificationThreadMustExit = true;
        		// Stop the icon-animation thread before replacing the
        		// notification.
        		try {
    				notificationThread.join();
    			} catch (InterruptedException e) {
    			}
        		Log.d("ljupload.UploadService.updateNotification", 
        			  "cancel("+curNotificationId+")");
        		// The old notification is cancelled and the new one is posted under the next id,
        		// so the animation thread (which captured the old id and object) can no longer
        		// touch what is shown.
        		notificationManager.cancel(curNotificationId);
				notificationQueue.remove(notification);
				notification = builder.build();
				notificationQueue.add(notification);
    			notificationManager.notify(++curNotificationId, notification);
        		Log.d("ljupload.UploadService.updateNotification", 
                      "replaced with "+curNotificationId);
        		return;
    		}
    	}
		// In-place path for progress messages and for a success whose preview failed. A null
		// notificationIntent gets mkPendingIntent's placeholder; a final result also gets
		// auto-cancel.
		notification.setLatestEventInfo(context, notificationTickerText,
                                        msg, 
                                        mkPendingIntent(notificationIntent));
    	if (result!=RESULT_INCOMPLETE) {
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	}
    	notificationManager.notify(curNotificationId, notification);
    }

    /**
     * Prefixes the message with the image name. Example: "cat.jpg" and "Uploading" give "cat.jpg:
     * Uploading". A null name leaves msg unchanged.
     */
    private String addImageName(String _imageName, String msg)
    {
    	if (_imageName!=null) {
    		return _imageName+": "+msg;
    	} else {
    		return msg;
    	}
    }

    private String addImageName(String msg)
    {
    	return addImageName(imageName, msg);
    }

	/**
	 * The overloads below resolve a string resource and fill in defaults: no intent (placeholder
	 * or result page) and RESULT_INCOMPLETE.
	 */
	private void updateNotification(int msgId, Intent notificationIntent,
			                        int result)
    {
    	updateNotification(addImageName(res.getString(msgId)), 
    	                   notificationIntent, result);
    }

    /**
     * res.getString(msgId, arg) formats arg into the resource's placeholder before the image name
     * is prefixed.
     */
    private void updateNotification1(int msgId, String arg, 
    		                         Intent notificationIntent,
    		                         int result)
    {
    	updateNotification(addImageName(res.getString(msgId, arg)), 
    	                   notificationIntent, result);
    }

    private void updateNotification(int msgId, int result)
    {
    	updateNotification(msgId, null, result);
    }

    private void updateNotification(int msgId)
    {
    	updateNotification(msgId, RESULT_INCOMPLETE);
    }

    private void updateNotification1(int msgId, String arg, int result)
    {
    	updateNotification1(msgId, arg, null, result);
    }

    /**
     * Exception variant: the exception message becomes the format argument, and the outcome is
     * always RESULT_UNKNOWN_ERROR, which ends the notification's progress phase.
     */
    private void updateNotification1(int msgId, Exception e)
    {
    	updateNotification1(msgId, e.getMessage(), RESULT_UNKNOWN_ERROR);
    }

    /** Return filename (after last slash), or null if the intent has no
     * shortName. */
    private String imageNameFromIntent(Intent intent)
    {
    	String name = null;
    	String shortName = intent.getStringExtra("shortName");
    	if (shortName!=null) {
    		int lastSlash = shortName.lastIndexOf('/');
    		name = shortName.substring(lastSlash+1);
    	}
    	return name;
    }

    /**
     * A null intent is replaced by a data: URI intent that shows a short plain-text message, so
     * every notification has a content intent. The constant URI can't fail to parse; if it somehow
     * did, the error is rethrown unchecked. The PendingIntent uses request code 0 and no flags.
     */
    private PendingIntent mkPendingIntent(Intent notificationIntent)
    {
    	PendingIntent contentIntent;
    	if (notificationIntent==null) {
    		try {
				notificationIntent = Intent.parseUri
					("data:text/plain,Still uploading.",0);
			} catch (URISyntaxException e) {
				// Shouldn't happen unless there's a bug someplace
				Log.d("ljupload.UploadService.mkPendingIntent()", 
					  e.toString());
				throw new NullPointerException(e.toString());
			}
    	}
    	contentIntent = PendingIntent.
    		getActivity(this, 0, notificationIntent, 0);
    	return contentIntent;
    }

    /** Parse a scratch filename to find its id.
     * 
     * @param filename The filename without the directory, 
     *                 in the form scratch-\d+.extension
     */
    public static final long parseScratchId(String filename) 
    	throws InvalidScratchFilenameException
    {
    	if (!filename.startsWith(Upload.scratchPrefix)) {
    		throw new InvalidScratchFilenameException(filename);
    	}
    	int firstPeriod = filename.indexOf('.');
    	if (firstPeriod<0) {
    		throw new InvalidScratchFilenameException(filename);
    	}
    	int lastPeriod = filename.lastIndexOf('.');
    	if (lastPeriod!=firstPeriod) {
    		throw new InvalidScratchFilenameException(filename);
    	}
    	String scratchIdStr = filename.substring(Upload.scratchPrefix.length(),
    			                                 lastPeriod);
    	return Long.parseLong(scratchIdStr);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		UploadQueue queue = new UploadQueue(this);
		try {
			contentURI = intent.getData();
			Log.d("ljupload.UploadService.onHandleIntent", 
				  "contentURI: "+contentURI);
			// Drop intents whose URI is no longer in the upload queue.
			if (!queue.isPresent(contentURI)) {
				Log.d("ljupload.UploadService.onHandleIntent", 
					  "uri not in queue: "+contentURI);
				return;
			}
			File scratchToDeleteOnFinish = null;
			// The first intent handled by this instance initialises these; the instance keeps them
			// across later intents.
			if (notificationManager == null) {
				context = this.getApplicationContext();
				notificationManager = (NotificationManager) 
		                          		this.getSystemService(NOTIFICATION_SERVICE);
				res = context.getResources();
				notificationTickerText = res.getString(R.string.notification_ticker_text);
			}
			
			// The default intent for the notification is to do nothing.
			PendingIntent contentIntent = mkPendingIntent(null);

	    	// Sets an ID for the notification, so it can be updated:
	    	final Notification intentNotification =
	    			new NotificationCompat.Builder(context)
	    					.setContentTitle(notificationTickerText)
	    					.setContentText(addImageName
	    							(imageNameFromIntent(intent),
	    							res.getString
	    							(R.string.notification_initial_msg)))
	    					.setSmallIcon(R.drawable.notificationll)
	    					.setAutoCancel(false)
	    					.setContentIntent(contentIntent).build();
	    	// Posted under a new id, so each intent in the backlog shows its own waiting
	    	// notification.
	    	notificationManager.
	    	notify(++curNotificationId, intentNotification);
	    	Log.d("ljupload.UploadService.onHandleIntent",
	    	      "curNotificationId=="+curNotificationId);
	    	// Queue the notification for this intent
	    	notificationQueue.add(intentNotification);
	    	// Drop any resized bytes left from the previous intent so they are never sent for this
	    	// image.
	    	imageByteArray = null;

			Log.d("ljupload.UploadService.onHandleIntent", 
				  "contentURI: "+contentURI);

			// Only file: URIs have scratch files on disk. Other schemes skip the cleanup but are
			// uploaded normally.
			if (intent.getBooleanExtra("cached", false)) {
				/* The image was downloaded into scratch files.  As we upload
				 * one of them, we get rid of the older ones, but we have to
				 * leave newer scratch files, so we compare their ids. */
				if (contentURI.getScheme().equals("file")) {
					try {
						String newScratch = contentURI.getPath();
						File newScratchFile = new File(newScratch);
						File scratchDir = newScratchFile.getParentFile();
						String baseName = newScratchFile.getName();
						long scratchId =
							parseScratchId(baseName);
						// Deletes every strictly older scratch file in the same directory;
						// delete() results are ignored.
						File[] files = scratchDir.listFiles
								(new ScratchFilenameFilter(scratchId));
						for (int i=0;i<files.length;i++) {
							files[i].delete();
						}
						// The file being uploaded is deleted only after run() returns, whether the
						// upload succeeded, failed or threw.
						scratchToDeleteOnFinish = new File(newScratch);
					} catch (InvalidScratchFilenameException inv) {
						Log.d("ljupload.UploadService.onHandleIntent("+
							  contentURI+")", "Invalid scratch filename", inv);
					}
				}
			}
			
			// Copied into fields because openContent and run read them rather than the intent.
			asPublic = intent.getBooleanExtra("public", false);
			maxWidth = intent.getIntExtra("maxWidth", -1);
			maxHeight = intent.getIntExtra("maxHeight", -1);
			config = new PrefsConfig(context);
			// This intent's notification leaves the waiting set and becomes the one that
			// updateNotification edits and the animation thread watches. It must be assigned
			// before the thread starts, because the thread captures it.
			notificationQueue.remove(intentNotification);
			notification = intentNotification;
			imageName = imageNameFromIntent(intent);
	    	notificationThreadMustExit = false;
			// Steps iconLevel through 0..9 every 100 ms on the captured id. Example: level 9
			// becomes (9+1)%10 = 0. The loop stops when updateNotification raises the flag or when
			// notification changes (run's finally sets it to null). In the second case the icon is
			// reset to level 0 and re-posted.
			notificationThread = new Thread(new Runnable() {	
				public void run() {
					final int expectedNotificationId = curNotificationId;
					final Notification expectedNotification = notification;
					try {
						while (!notificationThreadMustExit && 
							   notification==expectedNotification) {
							expectedNotification.iconLevel =
								(expectedNotification.iconLevel+1)%10;
							notificationManager.notify
							  (expectedNotificationId, expectedNotification);
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
					} finally {
						if (!notificationThreadMustExit) {
							expectedNotification.iconLevel = 0;
							notificationManager.notify
							  (expectedNotificationId, expectedNotification);
						}
						return;
					}
				}
			});
			notificationThread.start();
			// A RuntimeException from run is held so the scratch file is still deleted, then it is
			// rethrown.
			RuntimeException rte = null;
			try {
				run(queue);
			} catch (RuntimeException _rte) {
				rte = _rte;
			}
			if (scratchToDeleteOnFinish!=null) {
				Log.d("ljupload.UploadService.onHandleIntent",
					  "finished; deleting scratch file "+
					  scratchToDeleteOnFinish);
				scratchToDeleteOnFinish.delete();
			}
			if (rte!=null) {
				throw rte;
			}
		} finally {
			queue.close();
		}
	}

	/**
	 * If neither limit is positive, the raw content is streamed. Otherwise the image is decoded
	 * once, shrunk to fit the limits while keeping its aspect ratio, and compressed to JPEG; the
	 * bytes are cached. If no shrinking is needed, the bitmap is freed and the raw stream
	 * returned, so a later call decodes it again.
	 */
	private InputStream openContent()
		throws FileNotFoundException, IOException
	{
		ContentResolver resolver = context.getContentResolver();
		InputStream in;
		if (maxWidth<0&&maxHeight<0) {
			in = resolver.openInputStream(contentURI);
		} else {
			if (imageByteArray==null) {
				InputStream bmIn = resolver.openInputStream(contentURI);
				Bitmap bm = BitmapFactory.decodeStream(bmIn);
				bmIn.close();
				if (bm==null) {
					// Not a picture that can be decoded, so it can't be resized.
					throw new IOException("can't decode "+contentURI);
				}
				int desiredWidth, desiredHeight;
				{
					int initialWidth = bm.getWidth(), 
						initialHeight = bm.getHeight();
					// Example: a 4000x3000 image with limits 1600x1600 gives xScale 2.5 and yScale
					// 1.875. The larger scale is kept, so the result is 1600x1200. With only a
					// width limit of 1000, the scale is 4 and the result 1000x750.
					if (maxWidth>0&&initialWidth>maxWidth) {
						float xScale = ((float) initialWidth)/maxWidth;
						if (maxHeight>0&&initialHeight>maxHeight) {
							float yScale = ((float) initialHeight)/maxHeight;
							// Arrange for (scaled) width to be <=maxWidth and
							//  for (scaled) height to be <=maxHeight.
							if (xScale>yScale) {
								// Want the bigger scale.
							} else {
								xScale = yScale;
							}
							desiredWidth = (int) (initialWidth/xScale);
							desiredHeight = (int) (initialHeight/xScale);
						} else {
							desiredWidth = (int) (initialWidth/xScale);
							desiredHeight = (int) (initialHeight/xScale);
						}
					} else if (maxHeight>0&&initialHeight>maxHeight) {
						float yScale = ((float) initialHeight)/maxHeight;
						desiredWidth = (int) (initialWidth/yScale);
						desiredHeight = (int) (initialHeight/yScale);
					} else {
						desiredWidth = initialWidth;
						desiredHeight = initialHeight;
					}
					// Already within limits: the original bytes are sent, not a recompressed copy.
					if (desiredWidth==initialWidth && 
						desiredHeight==initialHeight) {
						bm.recycle();
						return resolver.openInputStream(contentURI);
					}
				}
				Bitmap scaledBM = Bitmap.
					createScaledBitmap(bm, desiredWidth, desiredHeight, false);
				ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
				// The result is always JPEG at quality 50, whatever the source format.
				scaledBM.compress(Bitmap.CompressFormat.JPEG, 50, jpegOut);
				bm.recycle();
				scaledBM.recycle();
				imageByteArray = jpegOut.toByteArray();
			}
			in = new ByteArrayInputStream(imageByteArray);
		}
		return in;
	}

	/**
	 * Reads the stream to the end once, computing the MD5 of all bytes, the total length, and the
	 * hex of the leading bytes (up to 10) as the "magic".
	 */
	private class ImageStats {
		public ImageStats(InputStream in)
				throws NoSuchAlgorithmException, IOException
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buff = new byte[256];
			byte[] magicBytes = new byte[10];
			int numMagicBytes = 0;
			while (true) {
				int nbytes = in.read(buff);
				if (nbytes<0)
					break;
				digest.update(buff, 0, nbytes);
				// The magic bytes are copied from the first buffer read; after that numMagicBytes
				// is full and the loop body no longer runs.
				for (int i=0;numMagicBytes<magicBytes.length;i++) {
					magicBytes[i] = buff[i];
					numMagicBytes++;
				}
				size += nbytes;
			}
			md5Hex = digestToHexString(digest);
			magic = bytesToHexString(magicBytes, numMagicBytes);
		}
		public int getSize() { return size; }
		public String getMD5Hex() { return md5Hex; }
		public String getMagic() { return magic; }

		private int size = 0;
		private String md5Hex;
		private String magic;
	}

	/**
	 * Goes through openContent, so the stats describe the bytes that will actually be uploaded
	 * (resized if limits apply). The stream is closed even if hashing fails.
	 */
	private ImageStats contentImageStats() 
			 throws NoSuchAlgorithmException, IOException
	{
		InputStream in = openContent();
		try {
			return new ImageStats(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Two lowercase hex digits per byte. Example: bytes 0x0a and 0xff give "0aff". Masking with
	 * 0xff turns the signed byte -1 into 255, and values below 0x10 get a leading zero.
	 */
	private static String bytesToHexString(byte[] bytes, int numBytes)
	{
		StringBuffer hexString = new StringBuffer();
		int i;
		for (i=0;i<numBytes;i++) {
			int b = (bytes[i]) & 0xff;
			if (b<0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(b));
		}
		return hexString.toString();
	}

	private static String bytesToHexString(byte[] bytes) 
	{
		return bytesToHexString(bytes, bytes.length);
	}

	/**
	 * digest() finishes the hash and resets the digest.
	 */
	private static String digestToHexString(MessageDigest digest)
	{
		return bytesToHexString(digest.digest());
	}

	/** Return the only element of a specific type in a parent element.
	 * 
	 * @param parent The parent element.
	 * @param name The name of the desired child element.
	 * 
	 * @return The named element, or null if none found. */
	private static Element getOnlyChildElement(Element parent, String name) {
		NodeList childNodes = parent.getElementsByTagName(name);
		// We'll be mildly charitable and allow more than one
		assert(childNodes.getLength()>0);
		Node childNode = childNodes.item(0);
		assert(childNode instanceof Element);
		return (Element) childNode;
	}

	/**
	 * Concatenates the node values of the direct children, so for an element holding only text it
	 * returns that text.
	 */
	private static String containedText(Node node)
	{
		StringBuilder text = new StringBuilder();
		NodeList chars = node.getChildNodes();
		for (int i=0;i<chars.getLength();i++) {
			text.append(chars.item(i).getNodeValue());
		}
		return text.toString();
	}

	/**
	 * Uses the platform's default DocumentBuilderFactory settings and returns the root element of
	 * the parsed response.
	 */
	private Element parseXMLStream(InputStream stream)
			throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory factory = 
			DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom = builder.parse(stream);
		return dom.getDocumentElement();
	}

	/**
	 * Used both on a GetChallenge response and on the UploadPrepare response, which carries a
	 * challenge because the form asked for one. A missing response or challenge element is
	 * reported as NoSuchUser.
	 */
	private String parseChallenge(Element root)
		throws NoSuchUser
	{
		assert(root.getLocalName().equals("FBResponse"));
		Element getChallengeResponse =
			getOnlyChildElement(root, "GetChallengeResponse");
		if (getChallengeResponse==null)
			throw new NoSuchUser();
		Element challenge =
			getOnlyChildElement(getChallengeResponse, "Challenge");
		if (challenge==null)
			throw new NoSuchUser();
		return containedText(challenge);
	}

	/** Get a challenge string prerequisite to authentication.
	 * This version is a wrapper around _getChallenge() to work
	 * around the lack of reliability at the remote site.
	 */
	private String getChallenge()
		throws MalformedURLException, IOException, 
		       ParserConfigurationException, SAXException, NoSuchUser
	{
		// Up to three attempts, with no delay between them. Only intermittent failures are
		// retried; any other exception leaves at once. After the third intermittent failure, the
		// last one is thrown.
		RemoteServiceIntermittentException remote = null;
		for (int numRetriesLeft=3;numRetriesLeft>0;numRetriesLeft--) {
			try {
				return _getChallenge();
			} catch (RemoteServiceIntermittentException _remote) {
				remote = _remote;
			}
		}
		throw remote;
	}

	/** Get a challenge string prerequisite to authentication.
	 * This version does the main work; getChallenge() wraps around
	 * it to work around the remote service's unreliability.
	 */
	private String _getChallenge()
		throws MalformedURLException, IOException, 
		       ParserConfigurationException, SAXException, NoSuchUser
	{
		URL challengeUrl;
		try {
			challengeUrl =
				new URL("http://"+config.getServer()+"/interface/simple");
		} catch (MalformedURLException malf) {
			Log.d("ljupload.UploadService", 
				  "challenged: malformed URL (probably invalid host): "+malf);
			throw malf;
		}
		try {
			HttpURLConnection challengeConnection = 
				(HttpURLConnection) challengeUrl.openConnection();
			challengeConnection.addRequestProperty("X-FB-Mode", 
			                                       "GetChallenge");
			challengeConnection.addRequestProperty
				("X-FB-User", config.getCredentials().getUsername());
			challengeConnection.setRequestMethod("GET");
			challengeConnection.connect();
			// Any non-200 status logs all response headers. 5xx and 404 become intermittent
			// failures for the caller to retry; other codes fall through to parsing the body.
			if (challengeConnection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				Log.d("ljupload.UploadService",
					  "Non-200 result code on getChallenge(): "+
					  challengeConnection.getResponseCode());
				Log.d("ljupload.UploadService","Headers:");
				Map<String,List<String>> headers = 
					challengeConnection.getHeaderFields();
				for (String key : headers.keySet()) {
					List<String> values = headers.get(key);
					for (String value : values) {
						Log.d("ljupload.UploadService", 
							  "  "+key+": "+value);
					}
				}
				if (challengeConnection.getResponseCode()/100==5)
					throw new RemoteServiceIntermittentException
						("challenge", challengeConnection.getResponseCode());
				else if (challengeConnection.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND)
					/* Shouldn't happen, but does sometimes.  Treated like
					 * intermittent remote error, with a different cause. */
					throw new RemoteServiceIntermittentException
						("challenge", "404: shouldn't happen, but does sometimes");
			}
			Element root = parseXMLStream(challengeConnection.getInputStream());
			return parseChallenge(root);
        } catch (ParserConfigurationException pc) {
			Log.d("ljupload.UploadService",
				  "XML parser configuration exception parsing challenge response",
				  pc);
			throw pc;
        } catch (SAXException sax) {
			Log.d("ljupload.UploadService",
				"XML parser exception parsing challenge response",
				sax);
			throw sax;
        } catch (IOException io) {
			Log.d("ljupload.UploadService",
				  "I/O Exception during challenge request",
				  io);
			throw io;
		}
	}

	/**
	 * Hex MD5 of the string's bytes in the platform default charset.
	 */
	private static String md5Hex(String s)
		throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("MD5");
		if (digest==null) {
			throw new NoSuchAlgorithmException();
		}
		digest.update(s.getBytes());
		return digestToHexString(digest);
	}

	/**
	 * Challenge-response token, so the password itself is never sent: "crp:" + challenge + ":" +
	 * md5hex(challenge + md5hex(password)). Example: challenge "c1" gives "crp:c1:" followed by
	 * the hex MD5 of "c1" joined to the password's hex MD5.
	 */
	private String getAuthString(String challenge) 
		throws NoSuchAlgorithmException
	{
		return "crp:"+challenge+":"+
               md5Hex(challenge+md5Hex(config.getCredentials().getPassword()));
	}


	/** Used for debugging.
	 * 
	 * @param root XML element to stringify.
	 * @return The XML in text form.
	 */
	private static String xmlToString(Element root) {
		StringBuffer buffer = new StringBuffer();
		xmlToString(root, buffer, "");
		return buffer.toString();
	}

    /**
     * Recursive helper that indents two spaces per depth. An element with no children prints as
     * "<a/>", one with a single text child prints inline as "<a>t</a>", and any other element
     * lists its children, copying text and CDATA as-is and skipping other node types. Attribute
     * values are single-quoted and are not escaped.
     */
    private static void xmlToString(Element elt, StringBuffer buff, 
    		                        String prefix) {
    	buff.append(prefix);
        buff.append("<"); buff.append(elt.getTagName()); 
        {
            NamedNodeMap attrs = elt.getAttributes();
            for (int i=0;i<attrs.getLength();i++) {
                Node attr = attrs.item(i);
                buff.append(" "); buff.append(attr.getNodeName()); 
                buff.append("='"); buff.append(attr.getNodeValue()); 
                buff.append("'");
            }
        }
        {
            NodeList children = elt.getChildNodes();
            if (children.getLength()==0) {
                buff.append("/>\n");
            } else {
                buff.append(">");
                if (children.getLength()==1&&
                	children.item(0).getNodeType()==Node.TEXT_NODE) {
                	buff.append(children.item(0).getNodeValue());
                } else {
                	buff.append("\n");
                    for (int i=0;i<children.getLength();i++) {
                        Node child = children.item(i);
                        switch (child.getNodeType()) {
                        case Node.ELEMENT_NODE:
                            xmlToString((Element) child, buff, prefix+"  ");
                            break;
                        case Node.CDATA_SECTION_NODE:
                        case Node.TEXT_NODE:
                            buff.append(child.getNodeValue());
                            break;
                        default:
                            break;
                        }
                    }
					buff.append(prefix);
				}
				buff.append("</"); buff.append(elt.getTagName());
				buff.append(">\n");
			}
		}
	}

	/**
	 * Returns a match only if exactly one element of that name exists anywhere beneath parent.
	 * Zero or several matches give null, unlike getOnlyChildElement, which takes the first.
	 */
	Element getOnlyNamedElement(Element parent, String name) {
		Element element = null;
		NodeList elements = parent.getElementsByTagName(name);
		if (elements.getLength()==1) {
			Node child = elements.item(0);
			assert(child.getNodeType()==Node.ELEMENT_NODE);
			element = (Element) child;
		}
		return element;
	}

	/**
	 * Runs the protocol for the current contentURI. Every failure posts a final notification and
	 * returns. Only a successful upload, or a server code 211 rejection, marks the URI done in the
	 * queue. The finally nulls notification, which stops the animation thread, and drops the
	 * cached bytes.
	 */
	private void run(UploadQueue queue)
	{
		try {
		updateNotification(R.string.notification_begin_upload);
		ImageStats imageStats;

		/* Preliminary authentication from the phone's point of view is to read
		 * the image and send its MD5 and other identifying info to LJ.  LJ,
		 * if it doesn't already have a copy, will ask us to upload the image.
		 * This stage also detects wrong usernames and passwords. */
			String urlString = 
				"http://"+config.getServer()+"/interface/simple";
			Form uploadPrepare = new Form(urlString);
			try {
				// Reading the whole image here also performs any resize and fills imageByteArray,
				// which the later PUT reuses.
				imageStats = contentImageStats();
				uploadPrepare.set("UploadPrepare.Pic.0.MD5", 
								  imageStats.getMD5Hex());
				uploadPrepare.set("UploadPrepare.Pic.0.Size", 
								  Integer.toString(imageStats.getSize()));
				uploadPrepare.set("UploadPrepare.Pic.0.Magic", 
								  imageStats.getMagic());
			} catch (NoSuchAlgorithmException nsa) {
				// Shouldn't ever happen
				Log.d("ljupload.UploadService", 
					  "No MD5 algorithm available--can't happen: "+nsa);
				updateNotification(R.string.notification_no_md5, 
			    		           RESULT_INTERNAL_ERROR);
				return;
			} catch (IOException io) {
				Log.d("ljupload.UploadService", "Can't read image: "+io);
				updateNotification1(R.string.notification_cant_read_image_1, io);
				return;
			}
			String challengeString;
			try {
				// Challenge errors are each mapped to their own message; NoSuchUser attaches the
				// settings intent.
				challengeString = getChallenge();
			} catch (MalformedURLException malf) {
				Log.d("ljupload.UploadService", 
					  "challenged: malformed URL (probably invalid host):"+
					   " "+malf);
				updateNotification1
					(R.string.notification_get_challenge_malformed_url_1, malf);
				return;
			} catch (ParserConfigurationException pc) {
				Log.d("ljupload.UploadService",
					  "XML parser configuration exception parsing challenge"+
					  " response",
					  pc);
				updateNotification1
				  (R.string.notification_get_challenge_parser_config_1, pc);
				return;
			} catch (SAXException sax) {
				Log.d("ljupload.UploadService",
					"XML parser exception parsing challenge response",
					sax);
				updateNotification1
					(R.string.notification_get_challenge_cant_parse_1, sax);
				return;
			} catch (IOException io) {
				Log.d("ljupload.UploadService",
					  "I/O Exception during challenge request",
					  io);
				updateNotification1
					(R.string.notification_get_challenge_cant_read_1, io);
				return;
			} catch (NoSuchUser user) {
				String username = config.getCredentials().getUsername();
				Log.d("ljupload.UploadService",
					  "No such user as "+username);
				updateNotification1
					(R.string.notification_no_such_user_1, username,
					 mkConfigIntent(), RESULT_UNKNOWN_ERROR);
				return;
			}
			try {
				uploadPrepare.set("Auth", getAuthString(challengeString));
			} catch (NoSuchAlgorithmException nsa) {
				Log.d("ljupload.UploadService", "No MD5 algorithm available--can't happen", nsa);
				updateNotification(R.string.notification_no_md5,
								   RESULT_INTERNAL_ERROR);
				return;
			}
			// GetChallenge=1 asks the server to put a fresh challenge in the reply, which the
			// PUT's X-FB-Auth is built from below. Pic._size=1 declares the single picture
			// described by the Pic.0 fields.
			uploadPrepare.set("Mode", "UploadPrepare");
			uploadPrepare.set("GetChallenge", "1");
			uploadPrepare.set("User", config.getCredentials().getUsername());
			uploadPrepare.set("UploadPrepare.Pic._size", "1");
			updateNotification(R.string.notification_upload_prepare_submit);
			HttpResponse response;
			try {
				response = uploadPrepare.post();
			} catch (ClientProtocolException cpe) {
				Log.e("ljupload.UploadService",
					  "HTTP protocol error in uploadPrepare", cpe);
				updateNotification1(R.string.notification_upload_http_exception_1, cpe);
				return;
			} catch (IOException io) {
				Log.e("ljupload.UploadService", 
					  "I/O Exception submitting uploadPrepare", io);
				updateNotification1(R.string.notification_upload_prepare_io_exception_1, io);
				return;
			}
			Element uploadPrepareXML;
			try {
		        DocumentBuilderFactory factory = 
		        	DocumentBuilderFactory.newInstance();
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document dom = builder.parse(response.getEntity().getContent());
		        uploadPrepareXML = dom.getDocumentElement();
			} catch (ParserConfigurationException pc) {
				Log.d("ljupload.UploadService", 
					  "XML parser configuration exception parsing upload-prepare response", 
					  pc);
				updateNotification1(R.string.notification_upload_prepare_parser_config_exception_1, pc);
				return;
			} catch (SAXException sax) {
				Log.d("ljupload.UploadService",
					"XML parser exception parsing upload-prepare response",
					sax);
				updateNotification1(R.string.notification_upload_prepare_parse_exception_1, sax);
				return;
			} catch (IOException io) {
				Log.d("ljupload.UploadService",
					  "I/O Exception during upload-prepare request",
					  io);
				updateNotification1(R.string.notification_upload_prepare_io_exception_1, io);
				return;
			}
			// A top-level Error with code 302 is treated as an authentication failure. Any other
			// code shows the server's error text; both attach the settings intent.
			Element errorXML =
				getOnlyNamedElement(uploadPrepareXML, "Error");
			if (errorXML!=null) {
				String code = errorXML.getAttribute("code");
				if (code!=null&&code.equals("302")) {
					// Authentication failed.
					updateNotification(R.string.notification_auth_failure, 
							           mkConfigIntent(), RESULT_AUTH_ERROR);
					return;
				}
				updateNotification1(R.string.notification_server_error_1,
						   containedText(errorXML), mkConfigIntent(),
						   RESULT_UNKNOWN_ERROR);
				return;
			}
			Element uploadPrepareResponseXML =
				getOnlyNamedElement(uploadPrepareXML, "UploadPrepareResponse");
			if (uploadPrepareResponseXML==null) {
				updateNotification
					(R.string.notification_server_error_unknown,
					 mkConfigIntent(), RESULT_UNKNOWN_ERROR);
				Log.d("ljupload.UploadService",
					  "No UploadPrepareResponse in response.");
				Log.d("ljupload.UploadService", "Response was "+
					  xmlToString(uploadPrepareXML));
				return;
			}
			Element picXML = 
				getOnlyNamedElement(uploadPrepareResponseXML, "Pic");
			// known="1" means the server already holds an image with this MD5 and size, so the
			// upload is skipped and the notification links to the gallery, which getGalleryURL
			// fetches with another challenge.
			if (picXML.getAttribute("known").equals("1")) {
				updateNotification(R.string.notification_duplicate_image,
						           mkPicIntent(getGalleryURL(urlString)),
						           RESULT_DUPLICATE_IMAGE);
				Log.d("ljupload.UploadService", "LJ already has that image.");
				return;
			}
			updateNotification(R.string.notification_upload_prepare_done);
			Element receiptXML =
				getOnlyNamedElement(picXML, "Receipt");
			// An empty receipt counts as no receipt.
			String receipt = receiptXML==null?null:containedText(receiptXML);
			if (receipt!=null && receipt.length()==0) {
				receipt = null;
			}
			// The PUT goes to the same endpoint and names a gallery called "Android". PicSec is
			// 255 for a public upload and 0 otherwise.
			HttpPut uploadPut = new HttpPut(urlString);
			uploadPut.setHeader("X-FB-Mode", "UploadPic");
			uploadPut.setHeader("X-FB-User", 
					            config.getCredentials().getUsername());
			uploadPut.setHeader("X-FB-UploadPic.Gallery._size", "1");
			uploadPut.setHeader("X-FB-UploadPic.Gallery.0.GalName", "Android");
			uploadPut.setHeader("X-FB-UploadPic.Gallery.0.GalDate", "20110312");
			uploadPut.setHeader("X-FB-UploadPic.Gallery.0.GalSec", "255");
			uploadPut.setHeader("X-FB-UploadPic.PicSec", asPublic?"255":"0");
			try {
				// Auth comes from the challenge in the UploadPrepare reply. A missing challenge
				// there is reported as an authentication error.
				String authString = 
					getAuthString(parseChallenge(uploadPrepareXML));
				uploadPut.setHeader("X-FB-Auth", 
									authString);
				uploadPut.setHeader("X-FB-UploadPic.MD5",
									imageStats.getMD5Hex());
			} catch (NoSuchAlgorithmException nsa) {
				Log.d("ljupload.UploadService", "No MD5 algorithm available--can't happen", nsa);
				updateNotification(R.string.notification_no_md5,
								   RESULT_INTERNAL_ERROR);
				return;
			} catch (NoSuchUser user) {
				String username = config.getCredentials().getUsername();
				Log.d("ljupload.UploadService", "No such user as "+username);
				updateNotification1(R.string.notification_no_such_user_1, username,
						  		   mkConfigIntent(), 
						  		   RESULT_AUTH_ERROR);
				return;
			}
			uploadPut.setHeader("X-FB-UploadPic.Meta.Filename", "Untitled.jpg");

			// With a receipt, the server is handed that receipt; without one, the image length is
			// declared in headers instead.
			if (receipt!=null) {
				uploadPut.setHeader("X-FB-UploadPic.Receipt", receipt);
				Log.d("ljupload.UploadService", "receipt: '"+receipt+"'");
			} else {
				String lengthStr = Integer.toString(imageStats.getSize());
				uploadPut.setHeader
					("X-FB-UploadPic.ImageLength", lengthStr);
				uploadPut.setHeader("ContentLength", lengthStr); 
			}
			InputStream contentStream;
			try {
				// For resized images this reopens the cached bytes, so their length matches
				// imageStats.getSize(); raw content is read again from the URI.
				contentStream = openContent();
			} catch (FileNotFoundException fnf) {
				// Shouldn't happen; we opened it before.
				Log.d("ljupload.UploadService", 
					  "File not found the 2nd time we tried to read it.",
					  fnf);
				updateNotification1(R.string.notification_cant_read_image_1, fnf);
				return;
			} catch (IOException io) {
				Log.d("ljupload.UploadService",
					  "I/O exception reading image the 2nd time.",
					  io);
				updateNotification1(R.string.notification_cant_read_image_1, io);
				return;
			}
			// The entity length is the size measured earlier, so the streamed body must match
			// those bytes exactly.
			uploadPut.setEntity(new InputStreamEntity(contentStream, 
					                                  imageStats.getSize()));
			updateNotification(R.string.notification_uploading);
			HttpClient client = new DefaultHttpClient();
			try {
				response = client.execute(uploadPut);
			} catch (ClientProtocolException cpe) {
				Log.d("ljupload.UploadService",
					  "HTTP protocol error in uploading.", cpe);
				updateNotification1(R.string.notification_upload_http_exception_1, cpe);
				return;
			} catch (IOException io) {
				Log.d("ljupload.UploadService",
					  "I/O Exception submitting uploadPrepare", io);
				updateNotification1(R.string.notification_upload_prepare_io_exception_1, io);
				return;
			}
			Element uploadXML;
			try {
		        DocumentBuilderFactory factory = 
		        	DocumentBuilderFactory.newInstance();
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document dom = builder.parse(response.getEntity().getContent());
		        uploadXML = dom.getDocumentElement();
			} catch (ParserConfigurationException pc) {
				Log.d("ljupload.UploadService", "XML parser configuration exception parsing upload-prepare response", pc);
				updateNotification1(R.string.notification_upload_parser_config_exception_1, pc);
				return;
			} catch (SAXException sax) {
				Log.d("ljupload.UploadService",
					"XML parser exception parsing upload-prepare response",
					sax);
				updateNotification1(R.string.notification_upload_parse_exception_1, sax);
				return;
			} catch (IOException io) {
				Log.d("ljupload.UploadService",
					  "I/O Exception during upload-prepare request",
					  io);
				updateNotification1(R.string.notification_upload_io_exception_1, io);
				return;
			}
			{
				// The gallery is looked up before the reply is examined. completedMsgId,
				// completedIntent and result start as an unknown error linking to the user's
				// picture catalog, and stay that way unless a branch below changes them.
				String galleryURL = getGalleryURL(urlString);
				int completedMsgId = R.string.notification_server_error_unknown;
				Intent completedIntent = Utilities.mkURLIntent
						("http://"+config.getCredentials().getUsername()+
						 ".livejournal.com/pics/catalog");
				int result = RESULT_UNKNOWN_ERROR;
				try {
					Element uploadPicResponseXML =
						getOnlyNamedElement(uploadXML, "UploadPicResponse");
					// Each missing element throws, skipping to the catch, so whatever outcome
					// fields were set so far are reported.
					if (uploadPicResponseXML==null) {
						throw new Exception("No <UploadPicResponse> found in "+
								            xmlToString(uploadXML));
					}
					Element urlXML = 
						getOnlyNamedElement(uploadPicResponseXML, "URL");
					// No URL: code 211 is split into a privacy rejection (private upload and error
					// text ending ": PicSec") or an internal error. Both mark the URI done so it
					// isn't retried. Example: a private upload rejected with "...: PicSec" gives
					// RESULT_PRIVACY_REJECTED and no explicit intent, so the notification links to
					// the privacy information page.
					if (urlXML==null) {
						Element picErrorXML =
							getOnlyNamedElement(uploadPicResponseXML, "Error");
						if (picErrorXML!=null) {
							String code = picErrorXML.getAttribute("code");
							if (code.equals("211")) {
								boolean privateRejected = false;
								if (!asPublic &&
									containedText(picErrorXML).endsWith(": PicSec")) {
									/* It would be nice if the server let us
									 * know unambiguously that this was the
									 * error we got. */
									privateRejected = true;
								}
								completedMsgId = privateRejected?
										         R.string.private_rejected:
										         R.string.internal_error;
								completedIntent = null;
								result = privateRejected?
										 RESULT_PRIVACY_REJECTED:
										 RESULT_INTERNAL_ERROR;
								queue.success(contentURI);
							}
						}
						throw new Exception("No <URL> found in "+
							                xmlToString(uploadPicResponseXML));
					}
					// Success: the notification links to the picture's page in the gallery. If the
					// gallery lookup failed, the intent is null, and since SUCCESS has no
					// information page the notification has no link.
					String picURL = containedText(urlXML);
					completedMsgId = R.string.notification_upload_succeeded;
					completedIntent = mkPicIntent(galleryURL, picURL);
					result = RESULT_SUCCESS;
					queue.success(contentURI);
				} catch (Exception e) {
					Log.d("ljupload.UploadService",
						  "Exception parsing out uploaded pic URL", e);
				}
				// Always reached after the PUT, even after a caught parsing exception, so exactly
				// one final notification is posted.
				updateNotification(completedMsgId, completedIntent, result);
			}
		} finally {
			notification = null;
			imageByteArray = null;
		}
	}

	/** Attempts to retrieve a gallery that we can put the image into.
	 * 
	 * @param urlString The URL from which to retrieve the list of galleries.
	 * @return The URL for the desired gallery, or null in case of error.
	 */
	private String getGalleryURL(String urlString) {
		String authString;
		try {
			String challenge = getChallenge();
			authString = getAuthString(challenge);
        } catch (NoSuchUser user) {
			Log.d("ljupload.UploadService.getGalleryID", "getChallenge(): no such user");
			return null;
		} catch (SAXException sax) {
			Log.d("ljupload.UploadService.getGalleryID", "getChallenge(): XML parsing error: "+sax);
			return null;
		} catch (ParserConfigurationException parserConfig) {
			Log.d("ljupload.UploadService.getGalleryID", "getChallenge(): XML parser config error: "+parserConfig);
			return null;
		} catch (IOException io) {
			Log.d("ljupload.UploadService.getGalleryID", "getChallenge(): IO exception: "+io);
			return null;
        } catch (NoSuchAlgorithmException e) {
			Log.d("ljupload.UploadService.getGalleryID", "getAuthString(): no such algorithm--can't happen?");
			return null;
		}
		
		HttpGet getGalsGet = new HttpGet(urlString);
		getGalsGet.addHeader("X-FB-User", 
				             config.getCredentials().getUsername());
		getGalsGet.addHeader("X-FB-Mode", "GetGals");
		getGalsGet.addHeader("X-FB-Auth", authString);
		HttpResponse response;
		HttpClient client = new DefaultHttpClient();
		try {
			response = client.execute(getGalsGet);
		} catch (ClientProtocolException cpe) {
			Log.d("ljupload.UploadService.getGalleryID",
				  "HTTP protocol error in getting gallery list.", cpe);
			updateNotification1(R.string.notification_upload_http_exception_1, cpe);
			return null;
		} catch (IOException io) {
			Log.d("ljupload.UploadService.getGalleryID",
				  "I/O Exception getting gallery list", io);
			updateNotification1(R.string.notification_upload_prepare_io_exception_1, io);
			return null;
		}
		Element getGalsXML;
		try {
	        DocumentBuilderFactory factory = 
	        	DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document dom = builder.parse(response.getEntity().getContent());
	        getGalsXML = dom.getDocumentElement();
		} catch (ParserConfigurationException pc) {
			Log.d("ljupload.UploadService",
				  "XML parser configuration exception parsing get-galleries response", 
				  pc);
			updateNotification1
				(R.string.notification_upload_parser_config_exception_1, pc);
			return null;
		} catch (SAXException sax) {
			Log.d("ljupload.UploadService",
				"XML parser exception parsing get-galleries response",
				sax);
			updateNotification1
				(R.string.notification_upload_parse_exception_1, sax);
			return null;
		} catch (IOException io) {
			Log.d("ljupload.UploadService",
				  "I/O Exception during get-galleries request",
				  io);
			updateNotification1
				(R.string.notification_upload_io_exception_1, io);
			return null;
		}
		Element getGalsResponse = 
			getOnlyNamedElement(getGalsXML, "GetGalsResponse");
		if (getGalsResponse==null) {
			return null;
		}
		NodeList galElements = getGalsResponse.getElementsByTagName("Gal");
		// getElementsByTagName can also return Gal elements nested deeper, so the node type is
		// checked before the cast.
		for (int i=0;i<galElements.getLength();i++) {
			Node curNode = galElements.item(i);
			if (curNode.getNodeType()==Node.ELEMENT_NODE) {
				Element galElement = (Element) curNode;
				Element nameElement = getOnlyNamedElement(galElement, "Name");
				if (nameElement==null) {
					Log.d("ljupload.UploadService.getGalleryID", "no <Name>");
					continue;
				}
				if (containedText(nameElement).equals("Android")) {
					Element urlElement = getOnlyNamedElement(galElement, "URL");
					if (urlElement==null) {
						Log.d("ljupload.UploadService.getGalleryID", "no <URL>");
						return null;
					}
					return containedText(urlElement);
				}
			}
		}
		return null;
	}

	/**
	 * The string names the worker thread. Intent redelivery makes the system resend an intent
	 * whose onHandleIntent didn't complete because the process died; onHandleIntent then drops it
	 * if its URI has left the queue.
	 */
	public UploadService() {
		super("UploadService");
		setIntentRedelivery(true);
	}
}
