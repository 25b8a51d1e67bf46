/*
 * Robolectric tests for the comenziOnline screen of web orders, which is reached from the table
 * plan after login. Each test opens the screen with open(), taps a row and picks from the row menu
 * with menu(), then checks two things: what the rows show, flattened to text by text() and
 * collect(), and what stand.rows reads back from gest_com_on. The seed leaves order 7 (W101)
 * waiting and order 8 (W100) already PRELUATA, so the list starts with one row. Several tests
 * change the database after the screen has loaded and expect the screen to act on the newer state.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class ComenziOnlineTest {

    @Rule
    public Stand stand = new Stand("PRELUARE COMENZI ONLINE RESTAURANT=ON");

    @Before
    public void seed() throws Exception {
        // Order 7 has every contact field filled and stare NULL; its date, names, phones and
        // addresses are what the first test finds in the row text.
        stand.sql("INSERT INTO gest_com_on (id_com, nr_comanda, data_com, stare, nume_p, telefon_p, localit_p, localit_l,"
                + " adresa_l, nume_f, telefon_f, observatii, val_com) VALUES (7, 'W101', '2024-05-06 12:30:00', NULL,"
                + " 'Ion Pop', '0722111222', 'Turda', 'Cluj', 'Str. Lunga 1', 'SC Firma', '0264000111', 'Fara ceapa', 37.50)");
        // Order 8 is already PRELUATA, which keeps it out of the list, so list(open(), 1) sees
        // only W101.
        stand.sql("INSERT INTO gest_com_on (id_com, nr_comanda, stare, nume_p, observatii, nr_masa)"
                + " VALUES (8, 'W100', 'PRELUATA', 'Ana', '', '2')");
        // The single product line of order 7: quantity 2 at 12.50 gives the total of 25 checked in
        // the products test.
        stand.sql("INSERT INTO gest_com_p_on (id_com, denumire, cod_produs, cantitate, pret_vanz, obs_prod, id_poz_com)"
                + " VALUES (7, 'Ciorba', 'CIORB', 2, 12.50, 'Fara smantana', 1)");
    }

    @Test
    public void listShowsWaitingOrdersAndLongTapShowsObservations() {
        ListView list = list(open(), 1);
        String row = text(list, 0);
        // The date is shown to the minute, without the seconds stored in data_com.
        assertTrue(row, row.contains("Nr. comanda: W101 / 2024-05-06 12:30"));
        assertTrue(row, row.contains("Ion Pop") && row.contains("Tel. 0722111222") && row.contains("Cluj , Str. Lunga 1"));
        assertTrue(row, row.contains("Adresa contact: Turda") && row.contains("Nume societate: SC Firma"));
        longTap(list, 0);
        assertEquals("Fara ceapa", Ui.dialogMessage());
    }

    @Test
    public void preluareTakesTheOrderOnAFreeTableAndRefreshesTheList() throws Exception {
        // An open order (inchis 0) on table 3 makes that table busy, so the table list has two
        // rows here instead of the three seen in the other tests.
        stand.sql("INSERT INTO gest_comanda (nr_intern, nr_masa, inchis) VALUES ('0000000001', '3', 0)");
        comenziOnline co = open();
        menu(co, 0, 0);
        aleg_masa_com_on aleg = Ui.next(co, aleg_masa_com_on.class);
        ListView tables = list(aleg, 2);
        assertEquals("1SALA", text(tables, 0));
        assertEquals("4SALA", text(tables, 1));
        tables.performItemClick(null, 1, 1);
        Ui.idle();
        assertEquals("Plasati comanda W101 a clientului Ion Pop la masa 4 - SALA", Ui.dialogMessage());
        // Confirming writes the table, the state and the waiter into order 7, then closes the
        // choice screen with RESULT_OK and the table in the nr_masa extra.
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(aleg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(aleg).getResultCode());
        Intent data = shadowOf(aleg).getResultIntent();
        assertEquals("4", data.getStringExtra("nr_masa"));
        Map<String, Object> r = stand.rows("SELECT nr_masa, stare, cod_ospata FROM gest_com_on WHERE id_com = 7").get(0);
        assertEquals("4", r.get("nr_masa").toString().trim());
        // The order becomes DE PRELUAT, not PRELUATA.
        assertEquals("DE PRELUAT", r.get("stare"));
        assertEquals(Biblio.getOapplic_iduser().intValue(), ((Number) r.get("cod_ospata")).intValue());
        // Robolectric does not deliver results by itself; handing this one back makes the list
        // reload, and W101 drops out because it is no longer waiting.
        shadowOf(co).receiveResult(aleg.getIntent(), Activity.RESULT_OK, data);
        list(co, 0);
    }

    @Test
    public void preluareOfAnOrderTakenMeanwhileWarnsAndStartsNothing() throws Exception {
        comenziOnline co = open();
        // The change comes after the list has loaded, so the row still shows W101 and only a fresh
        // read of the order reveals that it is taken.
        stand.sql("UPDATE gest_com_on SET stare = 'PRELUATA' WHERE id_com = 7");
        menu(co, 0, 0);
        // A progress dialog may be the latest dialog shown, hence lastAlertMessage.
        assertEquals("Comanda a fost preluata intre timp de un alt operator!", lastAlertMessage());
        assertNull(shadowOf(co).getNextStartedActivity());
        list(co, 0);
    }

    @Test
    public void backFromTableChoiceLeavesTheOrderWaiting() throws Exception {
        comenziOnline co = open();
        menu(co, 0, 0);
        aleg_masa_com_on aleg = Ui.next(co, aleg_masa_com_on.class);
        list(aleg, 3);
        // Back still finishes with RESULT_OK, but with no result intent, so no table is carried
        // back.
        aleg.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(aleg).getResultCode());
        assertNull(shadowOf(aleg).getResultIntent());
        assertNull(stand.rows("SELECT stare FROM gest_com_on WHERE id_com = 7").get(0).get("stare"));
    }

    @Test
    public void anulareCancelsTheOrderAndItLeavesTheList() throws Exception {
        comenziOnline co = open();
        // Item 1 of the row menu cancels the order, and cod_ospata records the user who cancelled
        // it.
        menu(co, 0, 1);
        list(co, 0);
        Map<String, Object> r = stand.rows("SELECT stare, cod_ospata FROM gest_com_on WHERE id_com = 7").get(0);
        assertEquals("ANULATA", r.get("stare"));
        assertEquals(Biblio.getOapplic_iduser().intValue(), ((Number) r.get("cod_ospata")).intValue());
    }

    @Test
    public void vizualizareProduseListsTheOrderLinesAndLongTapShowsTheirObservations() {
        comenziOnline co = open();
        // Item 2 opens the order's product lines, with id_com passed as a string extra.
        menu(co, 0, 2);
        comenziOnline_pozitii poz = Ui.next(co, comenziOnline_pozitii.class);
        assertEquals("7", poz.getIntent().getStringExtra("id_comanda"));
        ListView lines = list(poz, 1);
        String row = text(lines, 0);
        // The name and the total run together because collect() adds no separator; 2 × 12.50 = 25.
        assertTrue(row, row.startsWith("CiorbaTotal: 25"));
        assertTrue(row, row.contains("Cantitate: 2") && row.contains("Cod produs: CIORB") && row.contains("Pret unitar: 12.5"));
        longTap(lines, 0);
        assertEquals("Fara smantana", Ui.dialogMessage());
    }

    @Test
    public void apeleazaDialsTheContactOrTheCompanyAndWarnsWithoutANumber() throws Exception {
        // Order 9 has no phone numbers at all.
        stand.sql("INSERT INTO gest_com_on (id_com, nr_comanda, nume_p, observatii) VALUES (9, 'W102', 'Fara Telefon', '')");
        comenziOnline co = open();
        ListView list = list(co, 2);
        // The order of the two rows is not assumed: none is the index of W102 and 1 - none is that
        // of W101.
        int none = text(list, 0).contains("W102") ? 0 : 1;
        // Item 3 dials telefon_p and item 4 dials telefon_f.
        menu(co, 1 - none, 3);
        Intent dial = shadowOf(co).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0722111222", dial.getDataString());
        menu(co, 1 - none, 4);
        assertEquals("tel:0264000111", shadowOf(co).getNextStartedActivity().getDataString());
        // W102 has no telefon_f, so item 4 starts nothing and only shows a toast.
        menu(co, none, 4);
        assertNull(shadowOf(co).getNextStartedActivity());
        assertEquals("Numarul de telefon nu exista!", Ui.toast());
    }

    private comenziOnline open() {
        PlanMasa plan = stand.login("OSPATAR", "1234");
        Ui.click(plan, R.id.cmdComenziOnline);
        comenziOnline co = Ui.next(plan, comenziOnline.class);
        // Empties the started-activity queue, so later getNextStartedActivity checks see only what
        // the screen itself starts.
        while (shadowOf(co).getNextStartedActivity() != null) { } // the login's permission request
        ListView list = co.findViewById(R.id.lstDate);
        Ui.waitFor("orders", () -> list.getAdapter() != null);
        return co;
    }

    /** Waits until the screen's list holds `count` rows. */
    private ListView list(Activity a, int count) {
        // comenziOnline, aleg_masa_com_on and comenziOnline_pozitii all use R.id.lstDate, so this
        // helper serves all three screens.
        ListView list = a.findViewById(R.id.lstDate);
        Ui.waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Taps a row, then picks an item of the menu it opens. */
    private void menu(comenziOnline co, int row, int item) {
        ListView list = co.findViewById(R.id.lstDate);
        list.performItemClick(null, row, row);
        // The row menu is the list of the latest dialog, and item picks its entry by position.
        Ui.dialog().getListView().performItemClick(null, item, item);
        Ui.idle();
    }

    /** The message of the latest alert shown (a ProgressDialog may have come after it). */
    private static String lastAlertMessage() {
        String message = null;
        // Keeps the last match among all dialogs shown so far; ProgressDialog extends AlertDialog,
        // so it has to be excluded explicitly.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) message = shadowOf((AlertDialog) d).getMessage().toString();
        return message;
    }

    private void longTap(ListView list, int row) {
        // Calls the long-click listener directly with a null view; a list with no listener throws
        // a NullPointerException here.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        Ui.idle();
    }

    private static String text(ListView list, int row) {
        StringBuilder s = new StringBuilder();
        // Builds a fresh row view from the adapter, with nothing to recycle, so the text reflects
        // the adapter's data for that position.
        collect(list.getAdapter().getView(row, null, list), s);
        return s.toString();
    }

    private static void collect(View v, StringBuilder s) {
        // Only visible TextViews count, Buttons included.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) s.append(((TextView) v).getText());
        // Children are visited depth-first in layout order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
    }

    @Test
    public void anulareOfAnOrderTakenMeanwhileLeavesItTakenAndSaysSo() throws Exception {
        comenziOnline co = open();
        // Simulates another operator having taken the order: DE PRELUAT, table 4, waiter 1.
        stand.sql("UPDATE gest_com_on SET stare = 'DE PRELUAT', nr_masa = '4', cod_ospata = 1 WHERE id_com = 7");
        menu(co, 0, 1);
        list(co, 0);
        Map<String, Object> r = stand.rows("SELECT stare, cod_ospata FROM gest_com_on WHERE id_com = 7").get(0);
        assertEquals("DE PRELUAT", r.get("stare"));
        // cod_ospata keeps the other operator's 1 rather than the current user.
        assertEquals(1, ((Number) r.get("cod_ospata")).intValue());
        assertEquals("Comanda a fost preluata intre timp de un alt operator!", Ui.toast());
    }

    @Test
    public void tableChoiceOfAnOrderCancelledMeanwhileOrWithoutTheServerReturnsNoTable() throws Exception {
        comenziOnline co = open();
        menu(co, 0, 0);
        aleg_masa_com_on aleg = Ui.next(co, aleg_masa_com_on.class);
        ListView tables = list(aleg, 3);
        // The order is cancelled between showing the tables and confirming one.
        stand.sql("UPDATE gest_com_on SET stare = 'ANULATA' WHERE id_com = 7");
        tables.performItemClick(null, 1, 1);
        Ui.idle();
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Comanda a fost preluata intre timp de un alt operator!", Ui.toast());
        // The choice screen stays open, so the pick can be retried.
        assertEquals(false, aleg.isFinishing());
        Map<String, Object> r = stand.rows("SELECT stare, nr_masa FROM gest_com_on WHERE id_com = 7").get(0);
        assertEquals("ANULATA", r.get("stare"));
        assertNull(r.get("nr_masa"));

        // With the server stopped, the same confirmation fails with a connection toast and again
        // leaves the screen open.
        stand.server.stop();
        tables.performItemClick(null, 1, 1);
        Ui.idle();
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Nu se poate efectua conexiunea la server!", Ui.toast());
        assertEquals(false, aleg.isFinishing());
    }
}
