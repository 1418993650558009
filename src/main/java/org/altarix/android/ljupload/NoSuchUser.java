/*
 * Checked exception without a message, raised when the server returns no challenge for the
 * configured user name.
 */
package org.altarix.android.ljupload;

/** The picture server gave no challenge for the user name. */
public class NoSuchUser extends Exception {
    private static final long serialVersionUID = 1L;
}
