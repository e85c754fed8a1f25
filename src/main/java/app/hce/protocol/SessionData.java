/*
 * Holds a session token plus inherited sessionKey; clearSession nulls both.
 */
package app.hce.protocol;

public final class SessionData extends SessionBase {

    public String sessionToken;

    public void clearSession() {
        sessionToken = null;
        sessionKey = null;
    }
}
