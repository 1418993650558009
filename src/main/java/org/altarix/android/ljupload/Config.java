/*
 * Declares the settings the upload code reads: sign-in credentials, the picture server address,
 * the protection choice, and the protection of the latest post, which is the only value written
 * back.
 */
package org.altarix.android.ljupload;

/** The user's settings, as Upload and UploadService read them. */
public interface Config {

    Credentials getCredentials();

    /** host[:port] of the picture server. */
    String getServer();

    /** 1 public, 2 private, 3 as the latest post. */
    int protectionChoice();

    /** Whether the latest post was public, or null when there was none. */
    Boolean latestWasPublic();

    void setLatestWasPublic(boolean latestWasPublic);
}
