/*
 * Checks how the launcher stores the app JWT. A successful authentication saves the server's token
 * in shared preferences, and that token also appears in the server's own token list. A reply that
 * carries no token leaves the previously saved value in place.
 */
package com.valrirel.pysandroid;

import com.valrirel.pysandroid.activity_logic.Launcher;
import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app token from the server. */
public class AppTokenTest extends AppTestCase {

    @Test
    public void serverTokenIsStoredAsTheAppJwt() throws Exception {
        Launcher.createInstance(app()).jwtAuthenticateWithServer();
        String jwt = Shared_Preferences.getAppJwt();
        assertNotNull(jwt);
        assertTrue(serverState().getJSONArray("tokens").toString().contains(jwt));
    }

    @Test
    public void replyWithoutATokenLeavesTheStoredOne() throws Exception {
        Shared_Preferences.setAppJwt("kept");
        String auth = He_Man_APIs.AUTH_API;
        He_Man_APIs.AUTH_API = He_Man_APIs.USER_API; // answers 400 to a request with no user
        try {
            Launcher.createInstance(app()).jwtAuthenticateWithServer();
        } finally {
            // AUTH_API is a static field shared by every test, so it is put back in finally;
            // otherwise a failed call would leave later tests pointing at the wrong endpoint.
            He_Man_APIs.AUTH_API = auth;
        }
        assertEquals("kept", Shared_Preferences.getAppJwt());
    }
}
