/*
 * These tests press Actualizare on the main screen and follow the update flow against the servers
 * that the Stand rule starts for each test. The app asks for an update password in a dialog, whose
 * title depends on the storage permission. It then asks a yes/no question, and answering Da starts
 * an ACTION_VIEW intent whose download URL ends in the typed password. Dialogs come up after work
 * on the app's threads, so dialogTitled polls through Ui.waitFor instead of reading the latest
 * dialog at once. A third test points the update server at a closed port and checks that only
 * messages appear, with no question.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Actualizare: the maker's server refuses, the update password typed by hand, the question, the browser download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The rule restarts the servers and rewrites the config file before each test, and stops the
     * servers afterwards.
     */
    @Rule
    public Stand stand = new Stand();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the first dialog that is not the progress dialog, and checks its title. */
    private static void dialogTitled(String title) {
        // The progress dialog shown during requests is skipped, and so are dismissed dialogs.
        // String.valueOf keeps a missing title from throwing.
        Ui.waitFor(title, () -> Ui.dialog() != null && !(Ui.dialog() instanceof ProgressDialog) && Ui.dialog().isShowing()
                && title.equals(String.valueOf(shadowOf(Ui.dialog()).getTitle())));
    }

    private static void typePassword(String title, String password) {
        dialogTitled(title);
        ((EditText) shadowOf(Ui.dialog()).getView()).setText(password);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Answers "Da" to the question and returns the intent it started. */
    private static Intent yes(MainActivity main) {
        dialogTitled("Actualizare aplicatie");
        assertTrue(Ui.dialogMessage(), Ui.dialogMessage().startsWith("Doriti actualizarea aplicatiei la ultima versiune ?"));
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Returns null when Da started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private static MainActivity actualizare() {
        MainActivity main = Ui.start(MainActivity.class);
        Ui.click(main, R.id.cmdActualizare);
        return main;
    }

    @Test
    public void refusedContractAsksThePasswordAndOpensTheDownloadInTheBrowser() {
        // With storage granted, the flow goes straight to the password dialog titled for update.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = actualizare();
        typePassword("Introduceti parola pentru update!", "Ab12");
        assertEquals("Nu aveti contract activ pentru actualizari!", Ui.toast());
        Intent browser = yes(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL ends in the password in lower case. For example "Ab12" becomes
        // MobileWaiterSLab12.apk, and "XY9" below becomes MobileWaiterSLxy9.apk.
        assertEquals("http://www.updates.example/download/MobileWaiterSLab12.apk", browser.getDataString());
    }

    @Test
    public void withoutStoragePermissionMainActivityAsksItsOwnPassword() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = actualizare();
        // With storage denied, MainActivity requests the permission with code 101. The test feeds
        // the answers to onRequestPermissionsResult itself.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        main.onRequestPermissionsResult(101, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Storage Permission Denied", Ui.toast());

        // A granted answer opens a password dialog with a different title from the one in the
        // first test.
        main.onRequestPermissionsResult(101, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        typePassword("Introduceti parola de actualizare:", "XY9");
        assertEquals("http://www.updates.example/download/MobileWaiterSLxy9.apk", yes(main).getDataString());
    }

    @Test
    public void unreachableServersGiveTheirMessagesAndNoQuestion() throws Exception {
        int closed;
        // The socket is opened and closed at once, giving a port on which nothing listens.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        // This config has no SERVER NODE line, which yields the "not configured" toast, and SERVER
        // ACTUALIZARI points at the closed port.
        Stand.writeConfig("SERVER ACTUALIZARI=127.0.0.1:" + closed);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = actualizare();
        // showedToast searches every toast shown, because the connection message arrives later and
        // becomes the latest.
        assertTrue(ShadowToast.showedToast("Server-ul NODE nu este configurat!"));
        Ui.waitFor("connection message", () -> "Conexiunea nu a putut fi realizata!".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is still the latest dialog, so no question was shown and no browser
        // intent was started.
        assertTrue(Ui.dialog() instanceof ProgressDialog);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
