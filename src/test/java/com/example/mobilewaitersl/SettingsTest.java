/*
 * These tests drive the Configurari screen (sconfig) the way a user reaches it: a config text is
 * written to the app's private "config" file, MainActivity is started, and cmdConfigurari opens
 * sconfig. Each test then types or clicks through the Ui helpers and checks two things: the
 * txtConfig field on screen, and the file read back by savedConfig. Together they show that
 * Implicite and Activare only append text to the field, and that only Accept with the technician
 * password writes the file. Renunt closes the screen and leaves the file as it was.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

/** Configurari (sconfig): defaults, saving with the technician password, activation lines, Renunt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String CONFIG = "SERVER NODE=127.0.0.1:1\nACTIVARE LICENTE=ON";

    /**
     * The config is written before MainActivity starts so the app sees it from the start. Ui.next
     * waits for the intent MainActivity fires and builds sconfig from that same intent.
     */
    private sconfig open(String config) throws Exception {
        Stand.writeConfig(config);
        MainActivity main = Ui.start(MainActivity.class);
        Ui.click(main, R.id.cmdConfigurari);
        return Ui.next(main, sconfig.class);
    }

    private static String savedConfig() throws Exception {
        // The "\A" delimiter matches only at the start of input, so one token is the whole file.
        // An empty file has no token and gives "".
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("config");
                Scanner s = new Scanner(in).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    public void impliciteAppendsTheDefaultsOnlyWithPhoneStatePermission() throws Exception {
        // ANDROID_ID is fixed so the COD DEVICE line asserted below is the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        sconfig s = open(CONFIG);
        assertEquals(CONFIG, Ui.text(s, R.id.txtConfig));

        // With the permission denied, Implicite must request READ_PHONE_STATE and leave the field
        // untouched.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Ui.click(s, R.id.cmdImplicite);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(CONFIG, Ui.text(s, R.id.txtConfig));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the same click appends a block after a blank line and a
        // header. The checks cover its first key, the COD DEVICE line with an empty COD ACTIVARE,
        // and its last line.
        Ui.click(s, R.id.cmdImplicite);
        String text = Ui.text(s, R.id.txtConfig);
        assertTrue(text, text.startsWith(CONFIG + "\n\n-------Configurari Implicite-------------\nSERVER NODE="));
        assertTrue(text, text.contains("\nCOD DEVICE=2e549c\nCOD ACTIVARE=\n"));
        assertTrue(text, text.endsWith("\nTESTARE CONEXIUNE API=ON"));
        // Implicite changes only the field, so the file still holds the text written by open.
        assertEquals("nothing saved before Accept", CONFIG, savedConfig());
    }

    @Test
    public void acceptSavesOnlyWithTheTechnicianPasswordAndTheAppReadsIt() throws Exception {
        sconfig s = open(CONFIG);
        Ui.type(s, R.id.txtConfig, "SERVER NODE=10.0.0.9:8081\nVERIFICARE COMENZI=OFF");

        // An empty password and a wrong password each give their own toast. Neither closes the
        // screen or writes the file.
        Ui.click(s, R.id.cmdAccept);
        assertEquals("Introduceti parola pentru a salva configurarile!", Ui.toast());
        Ui.type(s, R.id.txtParola, "parola");
        Ui.click(s, R.id.cmdAccept);
        assertEquals("Parola pentru salvare nu este corecta!", Ui.toast());
        assertFalse(s.isFinishing());
        assertEquals(CONFIG, savedConfig());

        Ui.type(s, R.id.txtParola, "t3hn1c99");
        Ui.click(s, R.id.cmdAccept);
        assertTrue(s.isFinishing());
        assertEquals("SERVER NODE=10.0.0.9:8081\nVERIFICARE COMENZI=OFF", savedConfig());
        assertEquals("10.0.0.9:8081", new Biblio(s).daconfig("SERVER NODE"));

        // Biblio's config is set to "" before a fresh MainActivity start, so the OFF read next has
        // to come from what Accept saved.
        Biblio.setpConfig("");
        MainActivity main = Ui.start(MainActivity.class);
        assertEquals("OFF", new Biblio(main).daconfig("VERIFICARE COMENZI"));
    }

    @Test
    public void activareAppendsASerialLineForEitherChoiceAndIsHiddenWithoutLicences() throws Exception {
        sconfig s = open(CONFIG);
        // The expected value is the first ten characters of Encryption.encrypt for the serial
        // typed into the dialog later.
        String expected = Encryption.encrypt("PWUI4", "SN1234").substring(0, 10);
        for (int choice = 0; choice < 2; choice++) {
            // The field is reset on each pass so the startsWith check never sees the block
            // appended on the previous pass.
            Ui.type(s, R.id.txtConfig, CONFIG);
            Ui.click(s, R.id.cmdActivare);
            AlertDialog menu = Ui.dialog();
            assertEquals("Vechi", shadowOf(menu).getItems()[0].toString());
            assertEquals("Android 9 sau mai mare", shadowOf(menu).getItems()[1].toString());
            shadowOf(menu).clickOnItem(choice);
            // Runs the looper so the serial-entry dialog opened by the menu choice is the latest
            // dialog before it is filled in.
            Ui.idle();
            ((EditText) shadowOf(Ui.dialog()).getView()).setText("SN1234");
            Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
            String text = Ui.text(s, R.id.txtConfig);
            assertTrue(text, text.startsWith(CONFIG + "\n\n-----Activare Aplicatie-----\n\nSN1234=" + expected + "\n"));
        }

        // Without the ACTIVARE LICENTE=ON line in the config, the Activare button is hidden.
        sconfig hidden = open("SERVER NODE=127.0.0.1:1");
        assertEquals(View.GONE, hidden.findViewById(R.id.cmdActivare).getVisibility());
    }

    @Test
    public void renuntClosesWithoutSaving() throws Exception {
        sconfig s = open(CONFIG);
        // Changed text and the correct password are both in place, so Renunt is shown to skip the
        // save even when Accept would have written.
        Ui.type(s, R.id.txtConfig, "SERVER NODE=10.0.0.9:8081");
        Ui.type(s, R.id.txtParola, "t3hn1c99");
        Ui.click(s, R.id.cmdRenunt);
        assertTrue(s.isFinishing());
        assertEquals(CONFIG, savedConfig());
    }
}
