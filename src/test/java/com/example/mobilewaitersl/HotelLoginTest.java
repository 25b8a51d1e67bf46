/*
 * Tests the Utilizator button of MainActivity when the configuration names a GESTSEL hotel
 * application. In the first test, a JDBC connection held in Biblio reaches the hotel database
 * before SelUser opens, and Renunt closes it. In the second, config() points the hotel at a port
 * where nothing listens. The connection error then keeps the main screen, unless TRANSFER CAZARE
 * HOTEL GESTSEL is ON, in which case SelUser opens with no connection held.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Utilizator with the external GESTSEL hotel database: the JDBC connection before the login. */
@RunWith(RobolectricTestRunner.class)
public class HotelLoginTest {

    /**
     * Shared by the rule and config(), so both setups name the same hotel application, user,
     * database and instance; config() only adds the address and the port.
     */
    private static final String HOTEL = "APLICATIE HOTEL=GESTSEL\nUSER SERVER HOTEL=sa\nPAROLA SERVER HOTEL=x"
            + "\nBAZA DE DATE HOTEL=hotel\nINSTANTA SERVER HOTEL=SQLEXPRESS";

    @Rule
    public Stand stand = new Stand(HOTEL);

    @Before
    public void noConnectionLeft() {
        // The connection lives in static state in Biblio, so one left by an earlier test is
        // cleared first.
        Biblio.setpSQLConn(null);
        // MainActivity asks for storage at start; that request would sit among the started activities
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The config a user writes, with the hotel server on the given port. */
    private void config(int hotelPort, String more) throws Exception {
        // Replaces the rule's configuration with the test server's node address, a loopback hotel
        // address and the given port.
        Stand.writeConfig("SERVER NODE=" + stand.server.apiAddress() + "\nIP SERVER HOTEL=127.0.0.1\nPORT SERVER HOTEL="
                + hotelPort + "\n" + HOTEL + more);
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes at the end of the try, so
        // nothing listens there afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void utilizatorConnectsToTheHotelDbThenOpensTheLogin() throws Exception {
        MainActivity main = Ui.start(MainActivity.class);
        Ui.click(main, R.id.cmdSelUser);
        // peek leaves the started intent queued for Ui.next below.
        Ui.waitFor("SelUser", () -> shadowOf(main).peekNextStartedActivity() != null);
        Connection hotel = Biblio.getpSQLConn();
        // A query on gest_hcamere shows that the held connection is open and reaches the hotel
        // database.
        try (ResultSet rs = hotel.createStatement().executeQuery("select count(*) from gest_hcamere")) {
            assertTrue(rs.next());
        }
        SelUser sel = Ui.next(main, SelUser.class);
        Ui.click(sel, R.id.cmdRenunt);
        assertTrue("Renunt closes the hotel connection", hotel.isClosed());
    }

    @Test
    public void wrongHotelPortStaysOnTheMainScreenUnlessTransferCazareIsOn() throws Exception {
        int port = closedPort();
        config(port, "");
        MainActivity main = Ui.start(MainActivity.class);
        Ui.click(main, R.id.cmdSelUser);
        Ui.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Eroare conectare DB Hotel", Ui.toast());
        // Nothing is started and the main screen stays open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        config(port, "\nTRANSFER CAZARE HOTEL GESTSEL=ON");
        MainActivity other = Ui.start(MainActivity.class);
        Ui.click(other, R.id.cmdSelUser);
        Ui.waitFor("SelUser", () -> shadowOf(other).peekNextStartedActivity() != null);
        assertEquals(SelUser.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        // The failed connection is not kept.
        assertNull(Biblio.getpSQLConn());
    }
}
