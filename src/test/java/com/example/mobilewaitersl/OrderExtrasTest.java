/*
 * Robolectric tests for the extra actions of the sconsum2 order screen: discount, tip, moving the
 * order to another table, partial transfer and partial payment. Each test seeds an open order with
 * order(), whose lines count as already sent, then logs in and opens the table with open(). From
 * there it drives the "..." menu or the tip button, the PlataPartiala picker and the TipPlata_fNFC
 * payment screen. Results of started activities are handed back with receiveResult, since
 * Robolectric does not deliver them by itself. Assertions read both the order list through rows()
 * and the rows saved in gest_comanda and gest_esalon.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Order-screen extras: discount, tip, modify table, partial transfer, partial payment. */
@RunWith(RobolectricTestRunner.class)
public class OrderExtrasTest {

    @Rule
    public Stand stand = new Stand("DISCOUNT NOTA PLATA=ON");

    @Before
    public void resetLists() {
        // MobileWaiterSL.arPozCom is static, so it is emptied before each test and
        // sconsum2.arPozCom is pointed at the same list object, leaving no lines from an earlier
        // test.
        MobileWaiterSL.arPozCom.clear();
        sconsum2.arPozCom = MobileWaiterSL.arPozCom;
    }

    // ------------------------------------------------------------------ discount

    @Test
    public void discountPercentAddsOneLinePerVatRateSavedAtBon() throws Exception {
        // A group flagged fdiscount, holding a TIGAR product at 19% VAT, so TIGAR stays out of the
        // discount.
        stand.sql("INSERT INTO gest_nomencla (cod, denumire, cod_produs, tip, cod_grupa, cod_gest, fdiscount) VALUES ('GRFD', 'FARA DISCOUNT', 'F', 'G', '', 'BAR', 1);"
                + "INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, cod_grupa, pret_van, k_tva) VALUES ('TIGAR', 'TIGARI', 'TIGAR', 'BUC', 'GRFD', 20, 19)");
        order("0000000901", "1", 2, "CAFEA BAR 2 8", "CIORB BUCA 1 18", "TIGAR BAR 1 20");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        menu(screen, "Discount");
        AlertDialog d = waitDialog(R.id.editTextProcentDiscount);
        // The base is 16 + 18 = 34 for CAFEA and CIORB; TIGAR's 20 is excluded.
        assertEquals("34.00", text(d, R.id.textViewValoareInitiala));
        EditText percent = d.findViewById(R.id.editTextProcentDiscount);
        EditText value = d.findViewById(R.id.editTextValoareDiscount);
        // Moving focus from one field to the other recomputes that field: 6.80 off 34 gives 20.00%
        // and leaves 27.20.
        value.requestFocus();
        value.setText("6.80");
        percent.requestFocus();
        assertEquals("20.00", percent.getText().toString());
        assertEquals("27.20", text(d, R.id.textViewValoare_Discount));
        // Going the other way, 10% of 34 gives 3.40 and leaves 30.60.
        percent.setText("10");
        value.requestFocus();
        assertEquals("3.40", value.getText().toString());
        assertEquals("30.60", text(d, R.id.textViewValoare_Discount));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // One unsent discount line per VAT rate: 10% of CAFEA's 16 at 19% is 1.60, and 10% of
        // CIORB's 18 at 9% is 1.80.
        assertTrue(rows(screen).contains("DISCOUNT TVA 19%\n-1.00 X 1.60 lei\n -- NEBONAT -- "));
        assertTrue(rows(screen).contains("DISCOUNT TVA 9%\n-1.00 X 1.80 lei\n -- NEBONAT -- "));
        // Bon saves the discount lines with negative quantity and sum.
        Ui.click(screen, R.id.cmdBon);
        List<Map<String, Object>> disc = stand.rows("SELECT cod, cantitate, suma, cod_gest, k_tva_poz FROM gest_esalon WHERE cod LIKE 'DISC%' ORDER BY cod");
        assertEquals(2, disc.size());
        // Both lines get gest BAR, including the one for CIORB although CIORB's line is in BUCA,
        // and they are coded DISC5 and DISC6.
        assertRow(disc.get(0), "DISC5", "-1.000", "-1.60", "BAR", 19);
        assertRow(disc.get(1), "DISC6", "-1.000", "-1.80", "BAR", 9);
    }

    @Test
    public void discountAcceptFillsTheValueAndASecondDiscountIsRefused() throws Exception {
        order("0000000901", "1", 2, "CAFEA BAR 2 8", "CIORB BUCA 1 18");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        menu(screen, "Discount");
        AlertDialog d = waitDialog(R.id.editTextProcentDiscount);
        ((EditText) d.findViewById(R.id.editTextProcentDiscount)).setText("10");
        ((EditText) d.findViewById(R.id.editTextValoareDiscount)).setText(""); // a cleared value counts as 0
        // Accepting with the value cleared fills it from the 10%: 3.40 off 34 leaves 30.60.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("3.40", text(d, R.id.editTextValoareDiscount));
        assertEquals("30.60", text(d, R.id.textViewValoare_Discount));
        assertTrue(rows(screen).contains("DISCOUNT TVA 19%\n-1.00 X 1.60 lei\n -- NEBONAT -- "));
        assertTrue(rows(screen).contains("DISCOUNT TVA 9%\n-1.00 X 1.80 lei\n -- NEBONAT -- "));
        // A second Discount on the same order is refused with a toast, which only appears after
        // waiting.
        menu(screen, "Discount");
        Ui.waitFor("refusal", () -> ("Nu puteti acorda doua reduceri pe o nota de plata; Eliminati mai intai reducerea existenta!").equals(Ui.toast()));
    }

    // ------------------------------------------------------------------ tip

    @Test
    public void tipOfTenPercentAddsTheBacsisLineAndASecondTipAsksFirst() throws Exception {
        order("0000000901", "1", 2, "CAFEA BAR 2 8", "CIORB BUCA 1 18");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        Ui.click(screen, R.id.cmdBacsis);
        AlertDialog d = waitDialog(R.id.bacsis_10);
        assertEquals("34.00", text(d, R.id.txtValInit));
        // 10% of 34 is 3.40, which is shown as 3, and the total uses the shown value: 34 + 3 =
        // 37.00.
        d.findViewById(R.id.bacsis_10).performClick();
        assertEquals("3", text(d, R.id.txtValoareBacsis));
        assertEquals("37.00", text(d, R.id.txtValFin));
        d.findViewById(R.id.cmdAccept).performClick();
        Ui.idle();
        // The tip is an unsent BACSIS line of quantity 1.
        assertTrue(rows(screen).contains("BACSIS\n1 X 3.00 lei\n -- NEBONAT -- "));
        Ui.click(screen, R.id.cmdBacsis);
        // A second tip asks first; confirming reopens the tip dialog, which is closed here with
        // Renunt.
        assertTrue(Ui.dialogMessage().startsWith("Există deja cel puțin o poziție de bacșiș"));
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Ui.dialog().findViewById(R.id.cmdRenunt).performClick();
        Ui.click(screen, R.id.cmdBon);
        // Bon saves the tip as product BACSI in gest BAR.
        assertRow(stand.rows("SELECT cod, cantitate, suma, cod_gest FROM gest_esalon WHERE cod = 'BACSI'").get(0),
                "BACSI", "1.000", "3.00", "BAR");
    }

    @Test
    public void configAndInactiveBacsiHideMenuItemsAndTheTipButton() throws Exception {
        // This config drops the rule's setup but keeps DISCOUNT NOTA PLATA=ON and turns transfers
        // and partial payment off, leaving Discount as the only menu item.
        Stand.writeConfig("SERVER NODE=" + stand.server.apiAddress() + "\nDISCOUNT NOTA PLATA=ON"
                + "\nPLANURI FARA TRANSFERURI=1\nPLATA PARTIALA MOBIL=OFF");
        // Marking BACSI inactive hides the tip button.
        stand.sql("UPDATE gest_nomencla SET inactiv = 1 WHERE cod = 'BACSI'");
        order("0000000901", "1", 2, "CAFEA BAR 2 8");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        assertEquals(View.GONE, screen.findViewById(R.id.cmdBacsis).getVisibility());
        Ui.click(screen, R.id.cmdAltele);
        ListView items = Ui.dialog().getListView();
        assertEquals(1, items.getCount());
        assertEquals("Discount", items.getItemAtPosition(0));
    }

    @Test
    public void transfersAndPartialPaymentRefuseUnsentLinesSingleUnitsAndTakeAway() throws Exception {
        order("0000000901", "1", 2, "CAFEA BAR 1 8");
        // The order becomes take-away.
        stand.sql("UPDATE gest_comanda SET la_pachet = 1");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        // Neither partial action opens a picker for this take-away order of one unit; each only
        // shows a toast.
        menu(screen, "Transfer partial");
        assertTrue(Ui.toast().startsWith("Nu puteti efectua transfer partial!"));
        menu(screen, "Plata partiala directa");
        assertTrue(Ui.toast().startsWith("Nu puteti face plata partiala la pachet!"));
        GridView grid = screen.findViewById(R.id.grdNome);
        // Tapping grid position 0 and then position 1 adds a new unsent line at the top of the
        // list.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // BAUTURI
        Ui.idle();
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1); // APA MINERALA
        Ui.idle();
        assertTrue(rows(screen).get(0).endsWith("-- NEBONAT -- "));
        // With an unsent line present, Modificare masa only asks a question and starts nothing.
        menu(screen, "Modificare masa");
        assertTrue(Ui.dialogMessage().startsWith("Există produse care nu au fost bonate"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ modify table

    @Test
    public void modifyTableMovesTheOrderToAFreeTableAndTheNextFreeTableStartsEmpty() throws Exception {
        order("0000000901", "1", 2, "CAFEA BAR 2 8");
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 screen = open(plan, "1");
        menu(screen, "Modificare masa");
        // Table 3 is free.
        pick("3");
        assertEquals("Confirmati efectuarea transferului?", Ui.dialogMessage());
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals("3", stand.rows("SELECT nr_masa FROM gest_comanda WHERE nr_intern = '0000000901'").get(0).get("nr_masa").toString().trim());
        // The plan gets the screen's result back before the next table is opened.
        shadowOf(plan).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, new Intent());
        sconsum2 next = open(plan, "2");
        // Table 2 opens with an empty list, so nothing from the moved order lingers in the shared
        // static list.
        assertEquals(0, rows(next).size());
    }

    @Test
    public void modifyTableOntoAnotherWaitersTableTakesHisManagerPassword() throws Exception {
        // ADMIN's order is on table 1 and OSPATAR's is on table 2.
        order("0000000901", "1", 1, "CAFEA BAR 2 8");
        order("0000000902", "2", 2, "CIORB BUCA 1 18");
        sconsum2 screen = open(stand.login("ADMIN", "4321"), "1");
        menu(screen, "Modificare masa");
        // Tables of other waiters are listed with Ocupata after the number.
        pick("2    Ocupata");
        // 9999 is refused with a toast; the move goes through only with 6666, not with the 1234
        // that OSPATAR logs in with.
        password("OSPATAR", "9999");
        assertEquals("Parola gresita!", Ui.toast());
        menu(screen, "Modificare masa");
        pick("2    Ocupata");
        password("OSPATAR", "6666");
        assertEquals("Confirmati efectuarea transferului?", Ui.dialogMessage());
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // The moved CAFEA line joins order 0902, which now has two lines, and the header of 0901
        // is deleted.
        assertEquals(2, stand.rows("SELECT cod FROM gest_esalon WHERE nr_intern = '0000000902'").size());
        assertEquals(0, stand.rows("SELECT nr_intern FROM gest_comanda WHERE nr_intern = '0000000901'").size());
    }

    // ------------------------------------------------------------------ partial transfer

    @Test
    public void partialTransferMovesThePickedQuantityToANewOrderOnAFreeTable() throws Exception {
        order("0000000901", "1", 2, "CAFEA BAR 3 8", "CIORB BUCA 1 18");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        menu(screen, "Transfer partial");
        // One unit of CAFEA is picked out of three.
        PlataPartiala pick = pickOne(screen, "Transfer partial");
        // PlataPartiala ends with result code 3 for a transfer, where a partial payment gives 2.
        assertEquals(3, shadowOf(pick).getResultCode());
        shadowOf(screen).receiveResult(pick.getIntent(), 3, null);
        // Table 2 is free, so the picked unit goes to a new order there.
        pick("2");
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertTrue(MobileWaiterSL.getArPozCom().isEmpty());
        List<Map<String, Object>> lines = stand.rows("SELECT c.nr_masa, e.cod, e.cantitate, e.suma FROM gest_comanda c, gest_esalon e"
                + " WHERE c.nr_intern = e.nr_intern AND c.inchis = 0 ORDER BY c.nr_masa, e.cod");
        assertEquals(3, lines.size());
        // CAFEA splits as 3 = 2 + 1: 16.00 stays on table 1 and 8.00 moves to table 2, while CIORB
        // stays whole.
        assertRow(lines.get(0), "1", "CAFEA", "2.000", "16.00");
        assertRow(lines.get(1), "1", "CIORB", "1.000", "18.00");
        assertRow(lines.get(2), "2", "CAFEA", "1.000", "8.00");
    }

    @Test
    public void partialTransferOntoAnotherWaitersTableJoinsHisOpenOrder() throws Exception {
        // Two CAFEA lines, of 3 and 1, and the unit is taken from the first.
        order("0000000901", "1", 1, "CAFEA BAR 3 8", "CAFEA BAR 1 8");
        order("0000000902", "2", 2, "CIORB BUCA 1 18");
        sconsum2 screen = open(stand.login("ADMIN", "4321"), "1");
        menu(screen, "Transfer partial");
        PlataPartiala pick = pickOne(screen, "Transfer partial");
        shadowOf(screen).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), null);
        pick("2    Ocupata");
        password("OSPATAR", "6666");
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        List<Map<String, Object>> lines = stand.rows("SELECT nr_intern, cod, cantitate FROM gest_esalon ORDER BY nr_intern, cod, cantitate");
        assertEquals(4, lines.size());
        assertRow(lines.get(0), "0000000901", "CAFEA", "1.000"); // the other line of the same product stays as it was
        assertRow(lines.get(1), "0000000901", "CAFEA", "2.000");
        assertRow(lines.get(2), "0000000902", "CAFEA", "1.000");
        assertRow(lines.get(3), "0000000902", "CIORB", "1.000");
        // 18 for CIORB plus the 8 of the moved unit.
        assertEquals("26.00", stand.rows("SELECT suma_docv FROM gest_comanda WHERE nr_intern = '0000000902'").get(0).get("suma_docv").toString());
    }

    @Test
    public void pickingEverythingIsRefused() throws Exception {
        order("0000000901", "1", 2, "CAFEA BAR 2 8");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        menu(screen, "Transfer partial");
        PlataPartiala pick = Ui.next(screen, PlataPartiala.class);
        ((ListView) pick.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Picking both units leaves 0.00 remaining.
        Ui.type(pick, R.id.editTextCant, "2");
        Ui.waitFor("sums", () -> "0.00".equals(Ui.text(pick, R.id.textViewSumaRamasa)));
        Ui.click(pick, R.id.cmdAccept);
        assertTrue(Ui.toast().startsWith("Nu puteti transfera toate produsele!"));
        assertFalse(pick.isFinishing());
    }

    // ------------------------------------------------------------------ partial payment

    @Test
    public void partialPaymentClosesThePaidPartAsItsOwnOrderOnTheSameTable() throws Exception {
        order("0000000901", "1", 2, "CAFEA BAR 2 8", "CIORB BUCA 1 18", "CAFEA BAR 3 8");
        // The doubled quote is SQL escaping for one apostrophe in the first line's note.
        stand.sql("UPDATE gest_esalon SET obspoz = 'PREPARARE:fara zahar, l''ai' WHERE poz = 1");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        menu(screen, "Plata partiala directa");
        // One unit of the first CAFEA line, worth 8.00, is paid.
        PlataPartiala pick = pickOne(screen, "Plata partiala");
        assertEquals(2, shadowOf(pick).getResultCode());
        shadowOf(screen).receiveResult(pick.getIntent(), 2, null);
        TipPlata_fNFC pay = Ui.next(screen, TipPlata_fNFC.class);
        assertEquals("8.00", Ui.text(pay, R.id.txtTotal));
        Ui.click(pay, R.id.cmdAccept);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // Passing the payment result back completes the split and closes the order screen.
        shadowOf(screen).receiveResult(pay.getIntent(), Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertTrue(screen.isFinishing());
        List<Map<String, Object>> lines = stand.rows("SELECT c.nr_masa, c.inchis, c.cod_stare, e.cod, e.cantitate, e.suma,"
                + " CAST(e.obspoz AS varchar(200)) AS obspoz FROM gest_comanda c, gest_esalon e WHERE c.nr_intern = e.nr_intern"
                + " ORDER BY c.inchis, e.cod, e.cantitate");
        // The paid unit becomes a closed order of its own on table 1 with cod_stare LISTB; both it
        // and the unit left open keep the note, and the other lines are unchanged.
        assertEquals(4, lines.size());
        assertRow(lines.get(0), "1", "false", "", "CAFEA", "1.000", "8.00", "PREPARARE:fara zahar, l'ai");
        assertRow(lines.get(1), "1", "false", "", "CAFEA", "3.000", "24.00", "PREPARARE:"); // the other line of the product
        assertRow(lines.get(2), "1", "false", "", "CIORB", "1.000", "18.00", "PREPARARE:");
        assertRow(lines.get(3), "1", "true", "LISTB", "CAFEA", "1.000", "8.00", "PREPARARE:fara zahar, l'ai");
    }

    // ------------------------------------------------------------------ helpers

    /** An open order of user `user` on `table`, lines "COD GEST QTY PU" already sent (stare_prod P). */
    private void order(String nri, String table, int user, String... lines) throws Exception {
        // The header carries the waiter in cod_ospata. Values are pasted into the SQL text, so
        // arguments must not contain quotes.
        StringBuilder sql = new StringBuilder("INSERT INTO gest_comanda (nr_intern, tip_docum, data, ora, nr_masa, cod_ospata, id_aplicat)"
                + " VALUES ('" + nri + "', 'COM', getdate(), '12:00:00', '" + table + "', " + user + ", 'AN');");
        int poz = 1;
        for (String line : lines) {
            // Each line is "COD GEST QTY PU", split on single spaces.
            String[] f = line.split(" ");
            // suma is qty × pu in BigDecimal, so 1.5 and 18 give exactly 27.0; nr_intpoz is P
            // followed by nri from index 7 and the position, for example P9011 for the first line
            // of 0000000901.
            sql.append("INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, obspoz, poz)"
                    + " VALUES ('" + nri + "', '" + f[0] + "', '" + f[1] + "', " + f[2] + ", "
                    + new BigDecimal(f[2]).multiply(new BigDecimal(f[3])) + ", " + f[3] + ", 'P" + nri.substring(7) + poz
                    + "', 'P', 'PREPARARE:', " + poz++ + ");");
        }
        // All statements go to the database in one call.
        stand.sql(sql.toString());
    }

    /** PlataPartiala as the screen started it: one unit of the first line picked, then Accept. */
    private static PlataPartiala pickOne(Activity screen, String title) {
        // Assumes the first line's unit price is 8, since the wait expects 8.00 paid after one
        // Plus.
        PlataPartiala pick = Ui.next(screen, PlataPartiala.class);
        assertEquals(title, pick.getTitle().toString());
        ((ListView) pick.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Ui.click(pick, R.id.cmdPlus);
        Ui.waitFor("sums", () -> "8.00".equals(Ui.text(pick, R.id.textViewSumaPlatita)));
        Ui.click(pick, R.id.cmdAccept);
        assertTrue(pick.isFinishing());
        return pick;
    }

    /** The password dialog of a transfer onto another waiter's table: checks the name, types, Accept. */
    private static void password(String waiter, String password) {
        AlertDialog d = waitDialog(R.id.editTextPass);
        // The dialog names the waiter whose table it is.
        assertEquals(waiter, text(d, R.id.textViewDenUser).trim());
        ((EditText) d.findViewById(R.id.editTextPass)).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /** Taps the table on the plan and opens the order screen it starts. */
    private static sconsum2 open(PlanMasa plan, String table) {
        ViewGroup tables = plan.findViewById(R.id.listviewlayout);
        for (int i = 0; i < tables.getChildCount(); i++) {
            Button b = (Button) tables.getChildAt(i);
            // Taps every button whose trimmed label equals the table.
            if (b.getText().toString().trim().equals(table)) b.performClick();
        }
        Ui.waitFor("order screen", () -> {
            // Queued intents without a component are dropped until the order screen's explicit
            // intent comes first.
            while (shadowOf(plan).peekNextStartedActivity() != null
                    && shadowOf(plan).peekNextStartedActivity().getComponent() == null) {
                shadowOf(plan).getNextStartedActivity(); // the permission request
            }
            return shadowOf(plan).peekNextStartedActivity() != null;
        });
        return Ui.next(plan, sconsum2.class);
    }

    /** The "..." menu, then the item. */
    private static void menu(Activity screen, String item) {
        Ui.click(screen, R.id.cmdAltele);
        pick(item);
    }

    /** Picks an item from the latest dialog's list. */
    private static void pick(String item) {
        ListView list = Ui.dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Labels are trimmed before comparing and only the first match is tapped; fail() runs
            // when nothing matches.
            if (list.getItemAtPosition(i).toString().trim().equals(item)) {
                list.performItemClick(null, i, i);
                Ui.idle();
                return;
            }
        }
        fail("no item " + item);
    }

    private static AlertDialog waitDialog(int viewId) {
        // The view id picks out the wanted dialog, since an earlier one may still be the latest.
        Ui.waitFor("dialog", () -> Ui.dialog() != null && Ui.dialog().isShowing() && Ui.dialog().findViewById(viewId) != null);
        return Ui.dialog();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The lines the order list shows. */
    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.lstConsum);
        List<String> out = new java.util.ArrayList<>();
        // Each row is the adapter item's toString, which holds the text lines the tests match.
        for (int i = 0; i < list.getCount(); i++) out.add(list.getItemAtPosition(i).toString());
        return out;
    }

    private static void assertRow(Map<String, Object> row, Object... values) {
        int i = 0;
        // Relies on the map iterating in SELECT column order. Values are compared as trimmed text,
        // so a bit column reads true or false and a quantity reads 1.000; a row with more columns
        // than values throws.
        for (Object v : row.values()) {
            Object want = values[i++];
            assertEquals(String.valueOf(want), String.valueOf(v).trim());
        }
    }

    @Test
    public void aProductMarkedWithoutDiscountIsLeftOutOfTheDiscount() throws Exception {
        stand.sql("UPDATE gest_nomencla SET fdiscount = 1 WHERE cod = 'CIORB'");
        order("0000000901", "1", 2, "CAFEA BAR 2 8", "CIORB BUCA 1 18");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        menu(screen, "Discount");
        // With CIORB flagged fdiscount, only CAFEA's 2 × 8 = 16.00 can be discounted.
        assertEquals("16.00", text(waitDialog(R.id.editTextProcentDiscount), R.id.textViewValoareInitiala));
    }

    @Test
    public void plusAndMinusKeepThePaidQuantityWithinTheOrderedOne() throws Exception {
        order("0000000901", "1", 2, "CAFEA BAR 2 8", "CIORB BUCA 1.5 18");
        sconsum2 screen = open(stand.login("OSPATAR", "1234"), "1");
        menu(screen, "Plata partiala directa");
        PlataPartiala pick = Ui.next(screen, PlataPartiala.class);
        ListView list = pick.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        Ui.type(pick, R.id.editTextCant, "5"); // more than the 2 ordered: refused
        Ui.click(pick, R.id.cmdPlus);
        // After the refused 5, Plus leaves 1.0.
        assertEquals("1.0", Ui.text(pick, R.id.editTextCant));
        // Unparsable text is left in the field before another row is picked.
        Ui.type(pick, R.id.editTextCant, "-.");
        // The second row is CIORB, with 1.5 ordered.
        list.performItemClick(null, 1, 1);
        Ui.click(pick, R.id.cmdPlus);
        Ui.click(pick, R.id.cmdPlus); // 2 would pass the 1.5 ordered
        assertEquals("1.0", Ui.text(pick, R.id.editTextCant));
        Ui.type(pick, R.id.editTextCant, "0.5");
        Ui.click(pick, R.id.cmdMinus);
        // Minus from 0.5 leaves 0.5.
        assertEquals("0.5", Ui.text(pick, R.id.editTextCant));
        // Paid is 8 for one CAFEA plus 0.5 × 18 = 9, so 17.00 in all; remaining is 16 + 27 - 17 =
        // 26.00.
        Ui.waitFor("sums", () -> "17.00".equals(Ui.text(pick, R.id.textViewSumaPlatita)));
        assertEquals("26.00", Ui.text(pick, R.id.textViewSumaRamasa));
    }
}
