/*
 * Drives the login screen starting from MainActivity. open() taps the user-selection button, waits
 * for SelUser to be started and builds it from that intent. Each test picks a user by the list
 * row's trimmed text, types a password and presses Accept. It then checks whether PlanMasa was
 * started, which toast appeared, the Biblio user fields, and the remember-me row stored through
 * DBManager. This Stand rule is given a COD ACTIVARE line in the app's config.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Utilizator (SelUser): the user list, the password checks, the trial check, "remember me", Renunt. */
@RunWith(RobolectricTestRunner.class)
public class SelUserTest {

    @Rule
    public Stand stand = new Stand("COD ACTIVARE=0123456789");

    @Before
    public void storageGranted() {
        // MainActivity asks for storage at start; that request would sit among the started activities
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static SelUser open() {
        // SelUser is started after the click, so the test waits for the start before building it.
        MainActivity main = Ui.start(MainActivity.class);
        Ui.click(main, R.id.cmdSelUser);
        Ui.waitFor("SelUser", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Ui.next(main, SelUser.class);
    }

    private static void choose(SelUser sel, String user) {
        ListView list = sel.findViewById(R.id.lstUseri);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row whose trimmed text matches; an unknown name clicks nothing and
            // leaves no user chosen.
            if (list.getItemAtPosition(i).toString().trim().equals(user)) list.performItemClick(null, i, i);
        }
    }

    /** Accept; the name of the activity it started, or null. */
    private static String accept(SelUser sel) {
        Ui.click(sel, R.id.cmdAccept);
        // peek leaves the intent queued, so a test can still take it later with
        // getNextStartedActivity.
        Intent next = shadowOf(sel).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void managerPasswordOpensThePlanAndTheTrialStaysInForce() {
        SelUser sel = open();
        ListView list = sel.findViewById(R.id.lstUseri);
        assertEquals(2, list.getCount());
        assertEquals("ADMIN", list.getItemAtPosition(0).toString().trim());
        assertEquals("OSPATAR", list.getItemAtPosition(1).toString().trim());

        choose(sel, "OSPATAR");
        Ui.type(sel, R.id.txtParola, "6666");
        assertEquals(PlanMasa.class.getName(), accept(sel));
        // COD ACTIVARE does not match this device: the trial period against the server date decides
        assertEquals("Aplicatia va expira in data: 09-01-2033", Ui.toast());
        // A successful login stores the user's name and abbreviation in Biblio's static getters.
        assertEquals("OSPATAR", Biblio.getOapplic_username());
        assertEquals("OSP", Biblio.getOapplic_abreviere());
    }

    @Test
    public void noUserEmptyOrWrongPasswordKeepTheLogin() {
        SelUser sel = open();
        Ui.type(sel, R.id.txtParola, "1234");
        assertNull(accept(sel));
        // With no user chosen, the password is not checked at all.
        assertEquals("Alegeti un utilizator!", Ui.toast());

        choose(sel, "ADMIN");
        // A password of one space counts as empty.
        Ui.type(sel, R.id.txtParola, " ");
        assertNull(accept(sel));
        assertEquals("Introduceti parola!", Ui.toast());

        Ui.type(sel, R.id.txtParola, "1234"); // OSPATAR's password, not ADMIN's
        assertNull(accept(sel));
        assertEquals("Parola nu este corecta !", Ui.toast());
    }

    @Test
    public void rememberMeKeepsTheLoginInSqliteUntilUnticked() {
        SelUser sel = open();
        choose(sel, "OSPATAR");
        Ui.type(sel, R.id.txtParola, "1234");
        ((CheckBox) sel.findViewById(R.id.chkRemember)).setChecked(true);
        assertEquals(PlanMasa.class.getName(), accept(sel));
        // The login is saved in the local SQLite table read by getUserlogins, and there is exactly
        // one row for it.
        DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getUserlogins();
        assertTrue(c.moveToFirst());
        assertEquals("OSPATAR", c.getString(c.getColumnIndex("user")));
        assertEquals(1, c.getCount());
        c.close();
        db.close();

        SelUser again = open();
        // Reopening ticks the box and fills the password from that stored row.
        assertTrue(((CheckBox) again.findViewById(R.id.chkRemember)).isChecked());
        assertEquals("1234", Ui.text(again, R.id.txtParola));
        ((CheckBox) again.findViewById(R.id.chkRemember)).setChecked(false);
        assertEquals(PlanMasa.class.getName(), accept(again));
        // back from the plan the password is cleared, as remember is off
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("", Ui.text(again, R.id.txtParola));

        SelUser third = open();
        // After a login with the box unticked, a new login screen no longer restores the password.
        assertFalse(((CheckBox) third.findViewById(R.id.chkRemember)).isChecked());
        assertEquals("", Ui.text(third, R.id.txtParola));
    }

    @Test
    public void renuntCloses() {
        SelUser sel = open();
        Ui.click(sel, R.id.cmdRenunt);
        // Renunt finishes the login screen without starting anything.
        assertTrue(sel.isFinishing());
    }
}
