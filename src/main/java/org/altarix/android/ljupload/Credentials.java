/*
 * Immutable pair of user name and password that PrefsConfig builds from the stored settings; it
 * keeps the values exactly as given, nulls included.
 */
package org.altarix.android.ljupload;

/** User name and password; either may be null when never stored. */
public class Credentials {

    private final String username;
    private final String password;

    public Credentials(String _username, String _password) {
        this.username = _username;
        this.password = _password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
