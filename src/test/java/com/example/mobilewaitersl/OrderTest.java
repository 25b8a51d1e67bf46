/*
 * Robolectric tests that drive the order screen sconsum2, the variable-recipe screen sconsum_retv
 * and the older sconsum against the database of the Stand rule. Each test seeds rows with
 * stand.sql or appends config lines, logs in to get a PlanMasa, and opens a table through
 * openTable. It then works the screen through clicks, grid taps and dialogs. Finally it checks the
 * shown grid cells and order lines, and the rows left in gest_esalon, gest_comanda, gest_masa,
 * gest_retet_v and the journal. The orderIntent field chains table openings, so one test can open
 * several tables in turn.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Taking an order on sconsum2 (products, quantities, sections, notes, Bon, leaving) and the variable recipe. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Stand,
     * which supplies login, sql, rows and server.
     */
    @Rule
    public Stand stand = new Stand();

    /**
     * Holds the intent the plan used to start the latest sconsum2. It is null at the start of each
     * test, because the instance is new, so the first openTable has nothing to hand back.
     */
    private Intent orderIntent;

    /**
     * Static fields outlive the test instance. Order lines left in arPozCom or temporaryList, or a
     * reduced-VAT flag set by an earlier test, would otherwise leak into the next one.
     */
    @Before
    public void clearStatics() {
        MobileWaiterSL.arPozCom.clear();
        Biblio.temporaryList.clear();
        Biblio.TVA_REDUS = false; // PlanMasa only ever sets it to true
    }

    /** Taps table `table` on the plan (after handing the last order screen's result back to it) and opens sconsum2. */
    private sconsum2 openTable(PlanMasa plan, String table) {
        // From the second table on, the previous order screen's intent is answered as cancelled.
        // The plan then handles the return from sconsum2 before the next table is tapped.
        if (orderIntent != null) shadowOf(plan).receiveResult(orderIntent, Activity.RESULT_CANCELED, new Intent());
        // Drains every activity the plan has started so far, so the peek below sees only the one
        // started by the table tap.
        while (shadowOf(plan).getNextStartedActivity() != null) { } // the plan's permission request
        // Tables are matched by the trimmed text of Button children of this layout; other children
        // are skipped. Every button whose text equals the table label gets clicked.
        ViewGroup tables = plan.findViewById(R.id.listviewlayout);
        for (int i = 0; i < tables.getChildCount(); i++) {
            View v = tables.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().trim().equals(table)) v.performClick();
        }
        // Polls until the plan has started an activity; the code allows for the start coming after
        // performClick returns.
        Ui.waitFor("sconsum2 started", () -> shadowOf(plan).peekNextStartedActivity() != null);
        // Peek leaves the intent queued, so Ui.next can still pick it up. Keeping it here lets the
        // next openTable hand the result back.
        orderIntent = shadowOf(plan).peekNextStartedActivity();
        return Ui.next(plan, sconsum2.class);
    }

    /**
     * performItemClick needs a view, so one is built fresh from the adapter for that position; the
     * position is also passed as the item id. Ui.idle then lets any work posted by the click run
     * before the caller asserts.
     */
    private static void tapCell(Activity a, int pos) {
        GridView g = a.findViewById(R.id.grdNome);
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
        Ui.idle();
    }

    /**
     * Returns one string per grid cell, flattened by texts. A product cell reads, for example,
     * "CAFEA ESPRESSO 10.00 lei".
     */
    private static List<String> cells(Activity a) {
        GridView g = a.findViewById(R.id.grdNome);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) out.add(texts(g.getAdapter().getView(i, null, g)));
        return out;
    }

    /**
     * A TextView, which includes a Button, gives its trimmed text. A ViewGroup joins the non-empty
     * texts of its children depth-first with single spaces, and any other view gives "". For
     * example, children "SNITEL DE PUI" and "32.50 lei" become "SNITEL DE PUI 32.50 lei".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
            }
        }
        return sb.toString();
    }

    /** Order lines as shown (newest first). */
    private static List<String> lines(Activity a) {
        // Reads each adapter item's toString rather than the drawn row. The expected strings
        // therefore hold the item's own newlines and the " -- NEBONAT -- " suffix of unsent lines.
        ListView l = a.findViewById(R.id.lstConsum);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++) out.add(l.getItemAtPosition(i).toString());
        return out;
    }

    private static void tapLine(Activity a, int pos) {
        ListView l = a.findViewById(R.id.lstConsum);
        // The click carries a null view, so the screen's handler has to work from the position
        // alone.
        l.performItemClick(null, pos, pos);
        Ui.idle();
    }

    /**
     * Rows come in poz order, matching the order lines were written. The note is cast so it comes
     * back as a plain string of up to 200 characters that assertEquals can compare with a literal.
     */
    private List<Map<String, Object>> esalon() throws Exception {
        return stand.rows("SELECT cod, cod_gest, cantitate, suma, nr_intpoz, stare_prod, CAST(obspoz AS varchar(200)) AS obspoz, k_tva_poz"
                + " FROM gest_esalon ORDER BY poz");
    }

    /**
     * Drops surrounding blanks before comparison; a null column value becomes the text "null".
     */
    private static String str(Object o) {
        return String.valueOf(o).trim();
    }

    /** Adds lines to the config file, as a user would on Configurari (read again at the next login). */
    private static void config(String... lines) throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        try (java.io.FileOutputStream out = ctx.openFileOutput("config", android.content.Context.MODE_APPEND)) {
            for (String l : lines) out.write(("\n" + l).getBytes());
        }
    }

    /** An open order on table 2 of OSPATAR with one line already sent (2 x BERE5, or the given code). */
    private void sentOrder(String cod, double qty, double pu) throws Exception {
        // The order is written as already launched (lansat 1) with suma_docv = qty * pu. For
        // example, 2 and 12 give 24.0, which the storno tests later see reduced or recomputed.
        stand.sql("INSERT INTO gest_comanda (nr_intern, tip_docum, data, ora, nr_masa, cod_ospata, id_aplicat, lansat, suma_docv)"
                + " VALUES ('0000000050', 'COM', getdate(), '12:00:00', '2', 2, 'AN', 1, " + qty * pu + ")");
        // The single line gets stare_prod 'P', nr_intpoz 0000000051, poz 1, k_tva_poz 19 and only
        // the bare "PREPARARE:" note prefix. On reopening it shows without the NEBONAT marker.
        stand.sql("INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz)"
                + " VALUES ('0000000050', '" + cod + "', 'BAR', " + qty + ", " + qty * pu + ", " + pu + ", '0000000051', 'P', 'PREPARARE:', 1, 19)");
    }

    /**
     * String.valueOf turns a missing title into "null" instead of failing.
     */
    private static String dialogTitle() {
        return String.valueOf(shadowOf(Ui.dialog()).getTitle());
    }

    /** The list items of the latest list dialog. */
    private static List<String> dialogItems() {
        List<String> out = new ArrayList<>();
        for (CharSequence c : shadowOf(Ui.dialog()).getItems()) out.add(c.toString());
        return out;
    }

    /**
     * The item is found by its label. A label that is not in the list gives index -1.
     */
    private static void dialogItem(String label) {
        shadowOf(Ui.dialog()).clickOnItem(dialogItems().indexOf(label));
        Ui.idle();
    }

    /**
     * Casts the dialog's custom view itself to EditText, so this only fits dialogs whose whole
     * view is the input field.
     */
    private static EditText dialogInput() {
        return (EditText) shadowOf(Ui.dialog()).getView();
    }

    @Test
    public void sectionsGroupsAndProductsAddLinesAndTheTitleShowsTheTotal() {
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        assertEquals("Bar", Ui.text(order, R.id.cmd1));
        assertEquals("Bucatarie", Ui.text(order, R.id.cmd2));
        // With only Bar and Bucatarie defined, the third section button is hidden.
        assertEquals(View.GONE, order.findViewById(R.id.cmd3).getVisibility());
        assertEquals(List.of("BAUTURI"), cells(order));
        Ui.click(order, R.id.cmd2);
        assertEquals(List.of("MANCARE"), cells(order));
        // Tapping a group cell replaces the groups with that group's products, each shown with its
        // price.
        tapCell(order, 0);
        assertEquals(List.of("CIORBA DE LEGUME 18.00 lei", "SNITEL DE PUI 32.50 lei", "PAPANASI 22.00 lei"), cells(order));
        // The typed 2 applies to the next product only; after SNITEL is added, the field is back
        // to 1. So the two CIORBA taps add 1 each, giving 2 X 18.00.
        Ui.type(order, R.id.txtCantitate, "2");
        tapCell(order, 1);
        tapCell(order, 0);
        tapCell(order, 0);
        assertEquals(List.of("CIORBA DE LEGUME\n2 X 18.00 lei\n -- NEBONAT -- ", "SNITEL DE PUI\n2 X 32.50 lei\n -- NEBONAT -- "),
                lines(order));
        // 2 × 32.50 + 2 × 18.00 = 65.00 + 36.00 = 101.00, which the title shows before the table
        // number.
        assertTrue(order.getTitle().toString(), order.getTitle().toString().startsWith("Total: 101.00 lei (masa: 1"));
    }

    @Test
    public void priceFollowsTheTableTypeAndTheReferenceColumnsInTheConfig() throws Exception {
        // Maps REDUCERE1 to column pret_van2. CAFEA gets 10 in pret_van2 and 7 in pret_van3, and
        // each table is given a different tip.
        config("COLOANA PRET REFERINTA REDUCERE1=pret_van2");
        stand.sql("UPDATE gest_nomencla SET pret_van2 = 10, pret_van3 = 7 WHERE cod = 'CAFEA'");
        stand.sql("UPDATE gest_masa SET tip = 'R' WHERE numar = '2'");
        stand.sql("UPDATE gest_masa SET tip = 'M' WHERE numar = '3'");
        stand.sql("UPDATE gest_masa SET tip = 'T' WHERE numar = '4'");
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 order = openTable(plan, "2");
        tapCell(order, 0);
        // Table 2 (tip R) shows the pret_van2 price, 10.00, with no REDUS mark.
        assertEquals(List.of("CAFEA ESPRESSO 10.00 lei"), cells(order));
        // Leaving the empty order returns to the plan, so openTable can tap the next table.
        Ui.click(order, R.id.cmdRenunt);
        order = openTable(plan, "3");
        tapCell(order, 0);
        // Table 3 (tip M) shows the pret_van3 price, 7.00, marked REDUS after padding spaces.
        assertEquals(List.of("CAFEA ESPRESSO 7.00 lei       (REDUS)"), cells(order));
        Ui.click(order, R.id.cmdRenunt);
        order = openTable(plan, "4");
        tapCell(order, 0);
        List<String> t = cells(order);
        // Table 4 (tip T) shows four cells, among them the base 8.00 price and the 10.00 pret_van2
        // price marked REDUS.
        assertEquals(t.toString(), 4, t.size());
        assertTrue(t.toString(), t.contains("CAFEA ESPRESSO 8.00 lei") && t.contains("CAFEA ESPRESSO 10.00 lei       (REDUS)"));
    }

    @Test
    public void quantityButtonsWeighableAndNonFractionalProducts() throws Exception {
        // SNITL becomes weighable and PAPAN non-fractional, which changes how tapping each one
        // asks for a quantity.
        stand.sql("UPDATE gest_nomencla SET cantaribil = 1 WHERE cod = 'SNITL'");
        stand.sql("UPDATE gest_nomencla SET nefract = 1 WHERE cod = 'PAPAN'");
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        Ui.click(order, R.id.cmd2);
        tapCell(order, 0);
        // Starting from the default 1, two pluses give 3 and one minus gives 2. cmdJumate then
        // sets 0.5 outright rather than halving.
        Ui.click(order, R.id.cmdPlus);
        Ui.click(order, R.id.cmdPlus);
        assertEquals("3", Ui.text(order, R.id.txtCantitate));
        Ui.click(order, R.id.cmdMinus);
        assertEquals("2", Ui.text(order, R.id.txtCantitate));
        Ui.click(order, R.id.cmdJumate);
        assertEquals("0.5", Ui.text(order, R.id.txtCantitate));
        // PAPAN refuses 0.5 because it is non-fractional. It adds no line, and the 0.5 stays for
        // the next tap.
        tapCell(order, 2);
        assertEquals("Produsul selectat este nefractional!\nIntroduceti o cantitate intreaga! ", Ui.toast());
        assertEquals(0, lines(order).size());
        tapCell(order, 0);
        // A weighable product opens a quantity dialog instead of using the quantity field.
        tapCell(order, 1);
        assertEquals("Introduceti cantitatea", dialogTitle());
        dialogInput().setText("0.35");
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("SNITEL DE PUI\n0.35 X 32.50 lei\n -- NEBONAT -- ", "CIORBA DE LEGUME\n0.5 X 18.00 lei\n -- NEBONAT -- "),
                lines(order));
        // 0.35 × 32.50 = 11.375 and 0.5 × 18.00 = 9.00. Their sum of 20.375 shows as 20.38.
        assertTrue(order.getTitle().toString(), order.getTitle().toString().startsWith("Total: 20.38 lei"));
    }

    @Test
    public void searchFindsProductsByNameWithinTheSectionsGroups() throws Exception {
        // The config switch makes the separate search button visible.
        config("BUTON CAUTARE=ON");
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        assertEquals(View.VISIBLE, order.findViewById(R.id.cmdCaut).getVisibility());
        Ui.click(order, R.id.cmd2);
        // In Bucatarie, the Altele menu item starts a search. Pressing cmdAltele again after
        // typing runs it, and "papa" matches PAPANASI regardless of case.
        Ui.click(order, R.id.cmdAltele);
        dialogItem("Cautare produse");
        Ui.type(order, R.id.txtCaut, "papa");
        Ui.click(order, R.id.cmdAltele);
        assertEquals(List.of("PAPANASI 22.00 lei"), cells(order));
        Ui.click(order, R.id.cmd1);
        // The first cmdCaut press opens the search bar and the second runs the search. Only the
        // current section's groups are searched, so "ciorba" finds nothing in Bar.
        Ui.click(order, R.id.cmdCaut);
        assertEquals(View.VISIBLE, order.findViewById(R.id.top_caut_bar).getVisibility());
        Ui.type(order, R.id.txtCaut, "bere");
        Ui.click(order, R.id.cmdCaut);
        assertEquals(List.of("BERE 0.5L 12.00 lei"), cells(order));
        tapCell(order, 0);
        assertEquals(List.of("BERE 0.5L\n1 X 12.00 lei\n -- NEBONAT -- "), lines(order));
        Ui.type(order, R.id.txtCaut, "ciorba");
        Ui.click(order, R.id.cmdCaut);
        assertEquals(List.of(), cells(order));
    }

    @Test
    public void courseButtonsAddTheFelulLines() {
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        // Each course button adds a separator line at 0.00 lei. They are listed newest first, so
        // FELUL 3 comes first.
        Ui.click(order, R.id.cmdF1);
        Ui.click(order, R.id.cmdF2);
        Ui.click(order, R.id.cmdF3);
        assertEquals(List.of("----- FELUL 3 -----\n1 X 0.00 lei\n -- NEBONAT -- ", "----- FELUL 2 -----\n1 X 0.00 lei\n -- NEBONAT -- ",
                "----- FELUL 1 -----\n1 X 0.00 lei\n -- NEBONAT -- "), lines(order));
    }

    @Test
    public void anUnsentLineIsDeletedAWaiterMayNotStornoASentOne() throws Exception {
        sentOrder("BERE5", 2, 12);
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 order = openTable(plan, "1");
        // The first tap opens BAUTURI and the second adds its second product. The unsent line
        // offers cmdPreparare for a note.
        tapCell(order, 0);
        tapCell(order, 1);
        tapLine(order, 0);
        assertEquals(View.VISIBLE, order.findViewById(R.id.cmdPreparare).getVisibility());
        Ui.click(order, R.id.cmdSterg);
        assertEquals(0, lines(order).size());
        Ui.click(order, R.id.cmdRenunt);
        order = openTable(plan, "2");
        // Table 2's only line was already sent. Its note button is hidden, and deleting it needs
        // storno rights, which OSPATAR lacks, so the line stays.
        tapLine(order, 0);
        assertEquals(View.VISIBLE, order.findViewById(R.id.cmdSterg).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.cmdPreparare).getVisibility());
        Ui.click(order, R.id.cmdSterg);
        assertEquals("Acest utilizator nu are drepturi de stornare!", Ui.toast());
        assertEquals(1, lines(order).size());
    }

    @Test
    public void anAdministratorStornoesASentLineWithANegativeLine() throws Exception {
        sentOrder("BERE5", 2, 12);
        sconsum2 order = openTable(stand.login("ADMIN", "4321"), "2");
        tapLine(order, 0);
        Ui.click(order, R.id.cmdSterg);
        // A sent line is not removed. After confirmation, a quantity dialog opens, and one minus
        // press sets -1.00.
        assertEquals("Atentie! Produsul este bonat.\n\nDoriti sa efectuati stornarea acestuia?", Ui.dialogMessage());
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cantitate stornare", dialogTitle());
        View storno = shadowOf(Ui.dialog()).getView();
        storno.findViewById(R.id.buttonMinus).performClick();
        assertEquals("-1.00", ((EditText) storno.findViewById(R.id.editTextCantitate)).getText().toString());
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The storno is a new unsent line on top, with quantity -1.0 at the original 12.00.
        assertEquals("BERE 0.5L\n-1.0 X 12.00 lei\n -- NEBONAT -- ", lines(order).get(0));
        Ui.click(order, R.id.cmdBon);
        List<Map<String, Object>> rows = esalon();
        // After Bon, the negative line is the second esalon row (-1 × 12 = -12). suma_docv drops
        // from 24 to 12, and the journal records the storno with table 2.
        assertEquals(2, rows.size());
        assertEquals(-1.0, ((Number) rows.get(1).get("cantitate")).doubleValue(), 0);
        assertEquals(-12.0, ((Number) rows.get(1).get("suma")).doubleValue(), 0);
        assertEquals(12.0, ((Number) stand.rows("SELECT suma_docv FROM gest_comanda").get(0).get("suma_docv")).doubleValue(), 0);
        String jurnal = str(stand.rows("SELECT CAST(jurnal AS varchar(2000)) AS j FROM adminsl.gene_applic").get(0).get("j"));
        assertTrue(jurnal, jurnal.contains("Stergere pozitie nebonata(stornare): BERE 0.5L, Cantitatea: -1.0, Masa 2"));
    }

    @Test
    public void bonSectiiSendsTheNewLinesAndReturnsToThePlan() throws Exception {
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 order = openTable(plan, "1");
        // Opening a table locks it in gest_masa until the order screen lets it go.
        assertEquals(true, stand.rows("SELECT islock FROM gest_masa WHERE numar = '1'").get(0).get("islock"));
        tapCell(order, 0);
        // Cell 2 of BAUTURI is BERE5; tapped twice it becomes 2 × 12 = 24.00. CIORBA adds 18.00,
        // so 42.00 in all.
        tapCell(order, 2);
        tapCell(order, 2);
        Ui.click(order, R.id.cmd2);
        tapCell(order, 0);
        tapCell(order, 0);
        Ui.click(order, R.id.cmdBon);
        // Bon finishes the screen. Each line is written to its product's cod_gest, with a 10-digit
        // nr_intpoz and stare_prod P.
        assertTrue(order.isFinishing());
        List<Map<String, Object>> rows = esalon();
        assertEquals(2, rows.size());
        assertEquals("BERE5", str(rows.get(0).get("cod")));
        assertEquals("BAR", str(rows.get(0).get("cod_gest")));
        assertEquals(24.0, ((Number) rows.get(0).get("suma")).doubleValue(), 0);
        assertEquals("CIORB", str(rows.get(1).get("cod")));
        assertEquals("BUCA", str(rows.get(1).get("cod_gest")));
        for (Map<String, Object> r : rows) {
            assertTrue(str(r.get("nr_intpoz")), str(r.get("nr_intpoz")).matches("\\d{10}"));
            assertEquals("P", str(r.get("stare_prod")));
        }
        Map<String, Object> c = stand.rows("SELECT lansat, suma_docv, cod_stare FROM gest_comanda").get(0);
        // The order is launched with suma_docv 24 + 18 = 42, cod_stare stays blank, and the table
        // is unlocked.
        assertEquals(true, c.get("lansat"));
        assertEquals(42.0, ((Number) c.get("suma_docv")).doubleValue(), 0);
        assertEquals("", str(c.get("cod_stare")));
        assertEquals(false, stand.rows("SELECT islock FROM gest_masa WHERE numar = '1'").get(0).get("islock"));
        order = openTable(plan, "1");
        // Reopened, the sent lines lose the NEBONAT marker, and their quantities read back as 1.0
        // and 2.0.
        assertEquals(List.of("CIORBA DE LEGUME\n1.0 X 18.00 lei", "BERE 0.5L\n2.0 X 12.00 lei"), lines(order));
    }

    @Test
    public void aPreparationNoteIsSentWithTheLineAndShownOnReopening() throws Exception {
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 order = openTable(plan, "1");
        Ui.click(order, R.id.cmd2);
        tapCell(order, 0);
        tapCell(order, 0);
        tapCell(order, 1);
        tapLine(order, 0);
        Ui.click(order, R.id.cmdPreparare);
        assertEquals("Mod preparare", dialogTitle());
        dialogInput().setText("fara sos");
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("SNITEL DE PUI\n1 X 32.50 lei\n(fara sos)\n -- NEBONAT -- ", lines(order).get(0));
        Ui.click(order, R.id.cmdBon);
        List<Map<String, Object>> rows = esalon();
        // The note is stored after the "PREPARARE:" prefix. CIORBA, which has no note, gets the
        // bare prefix.
        assertEquals("PREPARARE:", rows.get(0).get("obspoz"));
        assertEquals("PREPARARE:fara sos", rows.get(1).get("obspoz"));
        order = openTable(plan, "1");
        assertEquals("SNITEL DE PUI\n1.0 X 32.50 lei\n(fara sos)", lines(order).get(0));
    }

    @Test
    public void proformaSendsTheLinesAndMarksTheOrderListp() throws Exception {
        // With proforma on and Bon disabled by config, the order can only be sent through the
        // Altele menu.
        config("NOTA PROFORMA MOBIL=ON", "BUTON BON SECTII MOBIL=OFF");
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        assertEquals(false, order.findViewById(R.id.cmdBon).isEnabled());
        tapCell(order, 0);
        tapCell(order, 0);
        Ui.click(order, R.id.cmdAltele);
        dialogItem("Nota plată proformă");
        // The proforma item sends the CAFEA line, marks the order LISTP and launched, and closes
        // the screen. suma_docv is 1 × 8.00.
        assertTrue(order.isFinishing());
        assertEquals("CAFEA", str(esalon().get(0).get("cod")));
        Map<String, Object> c = stand.rows("SELECT lansat, suma_docv, cod_stare FROM gest_comanda").get(0);
        assertEquals("LISTP", str(c.get("cod_stare")));
        assertEquals(true, c.get("lansat"));
        assertEquals(8.0, ((Number) c.get("suma_docv")).doubleValue(), 0);
    }

    @Test
    public void pachetTurnsFivePercentVatIntoNineAndTheBonSavesIt() throws Exception {
        // tva_redus in gene_genunit turns cmdRenunt into the Pachet toggle. SALATA is added at 5%
        // VAT in poz_afis 4, which puts it at cell 3 of MANCARE.
        stand.sql("UPDATE gene_genunit SET tva_redus = 1");
        stand.sql("INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis)"
                + " VALUES ('SALAT', 'SALATA', 'SALAT', 'POR', '', 'GRMAN', 15.00, 5, 4)");
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 order = openTable(plan, "1");
        assertEquals("Pachet", Ui.text(order, R.id.cmdRenunt));
        Ui.click(order, R.id.cmd2);
        tapCell(order, 0);
        tapCell(order, 0);
        tapCell(order, 3);
        Ui.click(order, R.id.cmdRenunt);
        // The toggle shows green while on. Bon then stores SALATA's line, esalon row 1, at 9%,
        // sets la_pachet, and the green state comes back on reopening.
        assertEquals(android.graphics.Color.GREEN, ((Button) order.findViewById(R.id.cmdRenunt)).getCurrentTextColor());
        Ui.click(order, R.id.cmdBon);
        assertEquals(9, ((Number) esalon().get(1).get("k_tva_poz")).intValue());
        assertEquals(true, stand.rows("SELECT la_pachet FROM gest_comanda").get(0).get("la_pachet"));
        order = openTable(plan, "1");
        assertEquals(android.graphics.Color.GREEN, ((Button) order.findViewById(R.id.cmdRenunt)).getCurrentTextColor());
    }

    @Test
    public void pachetIsRefusedWhileTheOrderHasADiscount() throws Exception {
        stand.sql("UPDATE gene_genunit SET tva_redus = 1");
        // A sent discount line, DISC5 at -1 × 2, is on table 2. Pachet is refused with a toast,
        // and the button keeps its white text.
        sentOrder("DISC5", -1, 2);
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "2");
        Ui.click(order, R.id.cmdRenunt);
        assertEquals("Stergeti discountul si acordati-l dupa selectarea acestei optiuni!", Ui.toast());
        assertEquals(android.graphics.Color.WHITE, ((Button) order.findViewById(R.id.cmdRenunt)).getCurrentTextColor());
    }

    @Test
    public void leavingWarnsAboutUnsentLinesAndDeletesAnEmptyOrder() throws Exception {
        sentOrder("BERE5", 2, 12);
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 order = openTable(plan, "1");
        tapCell(order, 0);
        tapCell(order, 0);
        // Leaving with unsent lines asks for confirmation. Table 1 had nothing sent, so its order
        // row is deleted and the table unlocked.
        Ui.click(order, R.id.cmdRenunt);
        assertEquals("Atentie! Exista produse nebonate.\n\nSunteti sigur ca doriti sa renuntati la comanda?", Ui.dialogMessage());
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(order.isFinishing());
        assertEquals(0, stand.rows("SELECT * FROM gest_comanda WHERE nr_masa = '1'").size());
        assertEquals(false, stand.rows("SELECT islock FROM gest_masa WHERE numar = '1'").get(0).get("islock"));
        order = openTable(plan, "2");
        // Table 2 has a sent line. Back finishes the screen, keeps the order row and still unlocks
        // the table.
        order.onBackPressed();
        Ui.idle();
        assertTrue(order.isFinishing());
        assertEquals(1, stand.rows("SELECT * FROM gest_comanda WHERE nr_masa = '2'").size());
        assertEquals(false, stand.rows("SELECT islock FROM gest_masa WHERE numar = '2'").get(0).get("islock"));
    }

    @Test
    public void variableRecipeStagesFixedAndChosenIngredientsAreSentWithTheLine() throws Exception {
        // PIZZA is a variable recipe at cell 3 of MANCARE. GRING holds four ingredients. Stage E1
        // Baza takes 1 from GRING with SOSRO fixed. Stage E2 Topping takes 2, its group coming
        // from the e_grupa row D2.
        stand.sql("INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis, reteta_var)"
                + " VALUES ('PIZZA', 'PIZZA LA ALEGERE', 'PIZZA', 'BUC', '', 'GRMAN', 30.00, 9, 4, 1)");
        stand.sql("INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, poz_afis)"
                + " VALUES ('GRING', 'INGREDIENTE', '', '', 'G', '', 'BUCA', 20)");
        stand.sql("INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis) VALUES"
                + " ('SOSRO', 'SOS DE ROSII', 'SOSRO', 'POR', '', 'GRING', 1.00, 9, 1), ('CASCV', 'CASCAVAL', 'CASCV', 'POR', '', 'GRING', 3.00, 9, 2),"
                + " ('CIUPE', 'CIUPERCI', 'CIUPE', 'POR', '', 'GRING', 2.00, 9, 3), ('SUNCA', 'SUNCA', 'SUNCA', 'POR', '', 'GRING', 4.00, 9, 4)");
        stand.sql("INSERT INTO gest_etape_rv (cod_produs, cod_gest, id_etapa, nr_etapa, den_etapa, cant_ingr, cod_grupe) VALUES"
                + " ('PIZZA', 'BUCA', 'E1', 1, 'Baza', 1, 'GRING'), ('PIZZA', 'BUCA', 'E2', 2, 'Topping', 2, '')");
        stand.sql("INSERT INTO gest_defretet (cod, id_etapa, id_defret, e_fix, e_grupa) VALUES"
                + " ('SOSRO', 'E1', 'D1', 1, 0), ('GRING', 'E2', 'D2', 0, 1)");
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 order = openTable(plan, "1");
        Ui.click(order, R.id.cmd2);
        tapCell(order, 0);
        tapCell(order, 3);
        // Tapping PIZZA starts sconsum_retv with the product code as the cod_produs extra.
        Intent recipe = shadowOf(order).peekNextStartedActivity();
        assertEquals("PIZZA", recipe.getStringExtra("cod_produs"));
        sconsum_retv retv = Ui.next(order, sconsum_retv.class);
        assertEquals("Baza", Ui.text(retv, R.id.cmd1));
        assertEquals("Topping", Ui.text(retv, R.id.cmd2));
        assertEquals(List.of("INGREDIENTE"), cells(retv));
        // The fixed SOSRO is added to the recipe by itself, which the test waits for.
        Ui.waitFor("fixed ingredients", () -> lines(retv).size() == 1);
        assertEquals("SOS DE ROSII\n1 X 1.00 lei\n -- NEBONAT -- ", lines(retv).get(0));
        Ui.click(retv, R.id.cmd2);
        assertEquals(4, cells(retv).size());
        // Cells 1–3 are CASCAVAL, CIUPERCI and SUNCA. The third tap exceeds E2's limit of 2 and is
        // refused.
        tapCell(retv, 1);
        tapCell(retv, 2);
        tapCell(retv, 3);
        assertEquals("Nu mai puteti adauga produse in aceasta etapa a retetei variabile!\nNumarul maxim este de 2 produse.", Ui.toast());
        // Newest first, index 2 is the fixed SOS DE ROSII, which cannot be removed. Index 0,
        // CIUPERCI, can, and SUNCA then fits, giving 3 lines.
        tapLine(retv, 2);
        Ui.click(retv, R.id.cmdSterg);
        assertEquals("Ingredientul ales este fix si nu se poate elimina din reteta variabila!", Ui.toast());
        tapLine(retv, 0);
        Ui.click(retv, R.id.cmdSterg);
        tapCell(retv, 3);
        assertEquals(3, lines(retv).size());
        Ui.click(retv, R.id.cmdBon);
        assertTrue(retv.isFinishing());
        // Bon ends the recipe screen with result code 4. Robolectric does not deliver it to the
        // order screen by itself, so the test hands it over.
        assertEquals(4, shadowOf(retv).getResultCode());
        shadowOf(order).receiveResult(recipe, 4, null);
        tapLine(order, 0);
        assertEquals("Reveniti la reteta variabila?", Ui.dialogMessage());
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the question reopens the recipe with its three chosen ingredients. Renunt
        // closes it as cancelled without dropping them.
        sconsum_retv again = Ui.next(order, sconsum_retv.class);
        assertEquals(3, lines(again).size());
        Ui.click(again, R.id.cmdRenunt);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        Ui.click(order, R.id.cmdBon);
        String pizzaPoz = str(esalon().get(0).get("nr_intpoz"));
        // After Bon, each chosen ingredient is a gest_retet_v row carrying its stage, all linked
        // by nr_intpoz to the PIZZA esalon row.
        List<Map<String, Object>> ing = stand.rows("SELECT cod_ing, id_etapa, cod_gest, cantitate, nr_intpoz FROM gest_retet_v ORDER BY cod_ing");
        assertEquals(3, ing.size());
        assertEquals("CASCV", str(ing.get(0).get("cod_ing")));
        assertEquals("E2", str(ing.get(0).get("id_etapa")));
        assertEquals("SOSRO", str(ing.get(1).get("cod_ing")));
        assertEquals("E1", str(ing.get(1).get("id_etapa")));
        assertEquals("SUNCA", str(ing.get(2).get("cod_ing")));
        for (Map<String, Object> r : ing) assertEquals(pizzaPoz, str(r.get("nr_intpoz")));
        order = openTable(plan, "1");
        tapLine(order, 0);
        // On reopening, tapping the sent PIZZA line lists its ingredients instead of offering the
        // recipe again.
        assertEquals("Produsele selectate", dialogTitle());
        List<String> shown = dialogItems();
        java.util.Collections.sort(shown);
        assertEquals(List.of("CASCAVAL", "SOS DE ROSII", "SUNCA"), shown);
    }

    @Test
    public void sectionsAreFilteredByPlanAndDefaultToBarAndBucatarie() throws Exception {
        // Section rows name their groups and the plans they show on. Terasa is listed for plan 2
        // only and Diverse for plans 3 and 1. For table 1, only Diverse is added, at cmd3, and it
        // shows both groups.
        stand.sql("INSERT INTO gest_sectiial (sectie, cod_grupe, cod_gest, cod_plan, pozitie) VALUES"
                + " ('Terasa', 'B', 'BAR', '2', 3), ('Diverse', 'M,B', 'BAR', '3,1', 4)");
        PlanMasa plan = stand.login("OSPATAR", "1234");
        sconsum2 order = openTable(plan, "1");
        assertEquals("Diverse", Ui.text(order, R.id.cmd3));
        assertEquals(View.GONE, order.findViewById(R.id.cmd4).getVisibility());
        Ui.click(order, R.id.cmd3);
        assertEquals(List.of("BAUTURI", "MANCARE"), cells(order));
        Ui.click(order, R.id.cmdRenunt);
        // With no section rows at all, the screen falls back to Bar and Bucatarie.
        stand.sql("DELETE FROM gest_sectiial");
        order = openTable(plan, "1");
        assertEquals("Bar", Ui.text(order, R.id.cmd1));
        assertEquals("Bucatarie", Ui.text(order, R.id.cmd2));
        assertEquals(List.of("BAUTURI"), cells(order));
    }

    @Test
    public void zeroAndNegativeQuantitiesAreRefused() {
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        tapCell(order, 0);
        // The first minus takes the quantity from 1 to 0, which is refused. The refused tap leaves
        // 0 in place, so the second minus gives -1, which is refused as a storno from the device.
        Ui.click(order, R.id.cmdMinus);
        tapCell(order, 0);
        assertEquals("Introduceti cantitatea !", Ui.toast());
        Ui.click(order, R.id.cmdMinus);
        tapCell(order, 0);
        assertEquals("Nu se permit stornari de pe dispozitivul mobil !", Ui.toast());
        assertEquals(0, lines(order).size());
    }

    @Test
    public void bonIsRefusedWhenTheOrderWasClosedOnAnotherDevice() throws Exception {
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        tapCell(order, 0);
        tapCell(order, 0);
        // The order row vanishes before Bon, as if another device had closed it. Bon then shows
        // the warning dialog, writes no esalon row and keeps the unsent line.
        stand.sql("DELETE FROM gest_comanda");
        Ui.click(order, R.id.cmdBon);
        assertTrue(texts(shadowOf(Ui.dialog()).getView()).contains("Masa a fost deschisă simultan pe două dispozitive"));
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, esalon().size());
        assertEquals(1, lines(order).size());
    }

    @Test
    public void notaAndProformaWarnWhenTheSentOrderWasEmptiedOnAnotherDevice() throws Exception {
        config("NOTA PROFORMA MOBIL=ON");
        sentOrder("BERE5", 2, 7);
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "2");
        // With the sent order gone, both Nota and the proforma menu item show the warning. Nota
        // stays enabled and the screen stays open.
        stand.sql("DELETE FROM gest_comanda");
        Ui.click(order, R.id.cmdNota);
        assertTrue(texts(shadowOf(Ui.dialog()).getView()).contains("Masa a fost deschisă simultan pe două dispozitive"));
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(order.findViewById(R.id.cmdNota).isEnabled());
        Ui.click(order, R.id.cmdAltele);
        dialogItem("Nota plată proformă");
        assertTrue(texts(shadowOf(Ui.dialog()).getView()).contains("Masa a fost deschisă simultan pe două dispozitive"));
        assertFalse(order.isFinishing());
    }

    @Test
    public void pachetIsOfferedOnlyOnTheListedPlans() throws Exception {
        // Only plan 2 is listed and table 1 is not on it, so the button keeps its Renunt label
        // even with tva_redus on.
        config("BUTON LA PACHET DOAR PE PLANURILE=2");
        stand.sql("UPDATE gene_genunit SET tva_redus = 1");
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        assertEquals("Renunt", Ui.text(order, R.id.cmdRenunt));
    }

    @Test
    public void stornoOfASentDiscountDeletesItAndRecomputesTheSum() throws Exception {
        sentOrder("BERE5", 2, 12);
        stand.sql("INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz)"
                + " VALUES ('0000000050', 'DISC5', 'BAR', -1, -2.40, 2.40, '0000000052', 'P', 'PREPARARE:', 2, 19)");
        sconsum2 order = openTable(stand.login("ADMIN", "4321"), "2");
        tapLine(order, 0);
        Ui.click(order, R.id.cmdSterg);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, esalon().size());
        assertEquals("BERE5", str(esalon().get(0).get("cod")));
        // suma_docv is recomputed from the remaining line, 2 × 12 = 24, not from a stored total.
        assertEquals(24.0, ((Number) stand.rows("SELECT suma_docv FROM gest_comanda").get(0).get("suma_docv")).doubleValue(), 0);
        assertEquals(1, lines(order).size());
    }

    @Test
    public void stornoOfALineNamedWithAnApostropheIsWrittenInTheJournal() throws Exception {
        sentOrder("BERE5", 2, 12);
        // The doubled quote in the SQL literal stores a single apostrophe. The journal must hold
        // the name with that apostrophe intact.
        stand.sql("UPDATE gest_nomencla SET denumire = 'WHISKY JACK DANIEL''S' WHERE cod = 'BERE5'");
        sconsum2 order = openTable(stand.login("ADMIN", "4321"), "2");
        tapLine(order, 0);
        Ui.click(order, R.id.cmdSterg);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Ui.dialog()).getView().findViewById(R.id.buttonMinus).performClick();
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        String jurnal = str(stand.rows("SELECT CAST(jurnal AS varchar(2000)) AS j FROM adminsl.gene_applic").get(0).get("j"));
        assertTrue(jurnal, jurnal.contains("Stergere pozitie nebonata(stornare): WHISKY JACK DANIEL'S, Cantitatea: -1.0, Masa 2"));
    }

    @Test
    public void aRepeatedProductGrowsByTheTypedQuantityAndANoteWithAnApostropheIsSent() throws Exception {
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        Ui.click(order, R.id.cmd2);
        tapCell(order, 0);
        for (String typed : List.of(".", "3", "3")) { // a lone decimal point is the default quantity 1
            Ui.type(order, R.id.txtCantitate, typed);
            tapCell(order, 0);
        }
        // The three taps add 1 (for "."), 3 and 3 to the same line, 1 + 3 + 3 = 7, instead of
        // making new lines.
        assertEquals(List.of("CIORBA DE LEGUME\n7 X 18.00 lei\n -- NEBONAT -- "), lines(order));
        tapLine(order, 0);
        Ui.click(order, R.id.cmdPreparare);
        dialogInput().setText("fara ceapa, l'ai");
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Ui.click(order, R.id.cmdBon);
        List<Map<String, Object>> rows = esalon();
        assertEquals(1, rows.size());
        assertEquals(7.0, ((Number) rows.get(0).get("cantitate")).doubleValue(), 0);
        // The apostrophe in the note reaches the database unchanged.
        assertEquals("PREPARARE:fara ceapa, l'ai", rows.get(0).get("obspoz"));
    }

    @Test
    public void aRecipeStageAddsTheTypedQuantityUpToItsLimitAndALoneDecimalPointIsNoWeight() throws Exception {
        // Stage E1 allows a total of 5 from GRING and has no fixed ingredients. CASCAVAL is
        // weighable (KG, cantaribil 1), so tapping it asks for a weight. PIZZA is not in
        // gest_nomencla; the recipe screen is started directly with its code.
        stand.sql("INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, poz_afis) VALUES ('GRING', 'INGREDIENTE', '', '', 'G', '', 20);"
                + "INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, cod_grupa, pret_van, poz_afis, cantaribil) VALUES"
                + " ('SOSRO', 'SOS DE ROSII', 'SOSRO', 'POR', 'GRING', 1, 1, 0), ('CASCV', 'CASCAVAL', 'CASCV', 'KG', 'GRING', 3, 2, 1);"
                + "INSERT INTO gest_etape_rv (cod_produs, cod_gest, id_etapa, nr_etapa, den_etapa, cant_ingr, cod_grupe) VALUES ('PIZZA', 'BUCA', 'E1', 1, 'Baza', 5, 'GRING')");
        stand.login("OSPATAR", "1234");
        sconsum_retv retv = Ui.start(sconsum_retv.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), sconsum_retv.class)
                .putExtra("cod_produs", "PIZZA"));
        // Waits until the screen's startup dialog has closed, since taps before then would not
        // reach the grid.
        Ui.waitFor("fixed ingredients", () -> !Ui.dialog().isShowing());
        // Cell 0 opens the GRING group, and cell 1 is CASCAVAL, whose weight dialog rejects a lone
        // ".".
        tapCell(retv, 0);
        tapCell(retv, 1);
        dialogInput().setText(".");
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Nu ati introdus cantitatea!", Ui.toast());
        // Two taps with 2 give SOS DE ROSII 4, checked before the third tap. The third would make
        // 6, above the stage limit of 5, so it is refused and the line stays at 4.
        for (int i = 0; i < 3; i++) {
            if (i == 2) assertEquals(List.of("SOS DE ROSII\n4 X 1.00 lei\n -- NEBONAT -- "), lines(retv));
            Ui.type(retv, R.id.txtCantitate, "2");
            tapCell(retv, 0);
        }
        assertEquals(List.of("SOS DE ROSII\n4 X 1.00 lei\n -- NEBONAT -- "), lines(retv));
        assertTrue(Ui.toast(), Ui.toast().startsWith("Nu mai puteti adauga produse in aceasta etapa"));
    }

    @Test
    public void withoutTheDatabaseTheOrderScreensOpenOnTheDefaultSectionsAndKeepUnsavedLines() throws Exception {
        stand.login("OSPATAR", "1234");
        // The line is put straight into the static list that sconsum reads, with a blank
        // stare_prod as for an unsent line.
        pozcom line = new pozcom();
        line.cod = "CAFEA";
        line.denumire = "CAFEA ESPRESSO";
        line.cod_gest = "BAR";
        line.stare_prod = "";
        line.cantitate = java.math.BigDecimal.ONE;
        line.pu = new java.math.BigDecimal("8.00");
        MobileWaiterSL.arPozCom.add(line);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent open = new Intent().putExtra("NR_PLAN", "1").putExtra("NR_INTERN", "0000000001");
        sconsum old = Ui.start(sconsum.class, new Intent(open).setClass(app, sconsum.class)); // the app never connects it to a database
        assertEquals("Bucatarie", Ui.text(old, R.id.cmd2));
        // Without a connection, Bon keeps the screen open and leaves the line in the list with its
        // state unchanged.
        Ui.click(old, R.id.cmdBon);
        assertFalse(old.isFinishing());
        assertEquals(List.of(line), MobileWaiterSL.arPozCom);
        assertEquals("", line.getStare_prod());
        MobileWaiterSL.arPozCom.clear();
        // With the server stopped, sconsum2 still opens on the default sections, and the recipe
        // screen's waiting dialog still closes.
        stand.server.stop();
        sconsum2 order = Ui.start(sconsum2.class, new Intent(open).setClass(app, sconsum2.class));
        assertEquals("Bucatarie", Ui.text(order, R.id.cmd2));
        Ui.start(sconsum_retv.class, new Intent(app, sconsum_retv.class).putExtra("cod_produs", "PIZZA"));
        Ui.waitFor("the end of the wait", () -> !Ui.dialog().isShowing());
    }

    @Test
    public void twoStornosOfASentRecipeLineSendItsIngredientsOnceEach() throws Exception {
        stand.sql("INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis, reteta_var)"
                + " VALUES ('PIZZA', 'PIZZA LA ALEGERE', 'PIZZA', 'BUC', '', 'GRMAN', 30.00, 9, 4, 1)");
        sentOrder("PIZZA", 2, 30);
        // The sent PIZZA line (2 × 30, nr_intpoz 0000000051) already has two ingredient rows.
        stand.sql("INSERT INTO gest_retet_v (cod_gest, nr_intern, nr_intpoz, cantitate, pu, nr_intret, cod_ing, id_etapa) VALUES"
                + " ('BUCA', '0000000050', '0000000051', 1, 1, 'R1', 'CIORB', 'E1'), ('BUCA', '0000000050', '0000000051', 1, 3, 'R2', 'PAPAN', 'E2')");
        sconsum2 order = openTable(stand.login("ADMIN", "4321"), "2");
        for (int i = 0; i < 2; i++) {
            tapLine(order, i); // the sent line, under the storno lines
            Ui.click(order, R.id.cmdSterg);
            Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
            View storno = shadowOf(Ui.dialog()).getView();
            ((EditText) storno.findViewById(R.id.editTextCantitate)).setText(".");
            storno.findViewById(R.id.buttonMinus).performClick();
            Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        Ui.click(order, R.id.cmdBon);
        // 2 existing rows + 2 ingredients × 2 stornos = 6, so each storno writes each ingredient
        // once.
        assertEquals(6, stand.rows("SELECT cod_ing FROM gest_retet_v").size());
    }
}
