/*
 * Robolectric tests that drive the waiter app from table 1 in the plan through Nota and a payment
 * screen to the closed order, then check the rows the app wrote. Each test seeds rows through
 * stand.sql, writes the config, logs in and opens the table with openTable, and presses Nota. It
 * then fills in TipPlata_fNFC, TipPlata_cuNFC or the partner chooser and hands the result back
 * with deliver before querying gest_comanda, gest_complata or gest_htransfer. The started field
 * links payScreen and notaBracelet to deliver, and the bracelet controller links notaBracelet to
 * scan, so those calls must come in that order.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Bill and payment: Nota → TipPlata_fNFC / TipPlata_cuNFC → the closed order: cash, payment modes, NFC bracelet, hotel room. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * nr_intern of the order that seedOrder inserts; every lookup on gest_comanda, gest_complata
     * and gest_htransfer filters on it.
     */
    static final String ORDER = "0000000101";

    /**
     * Supplies the database, the local API and hotel servers, and the login used below.
     */
    @Rule
    public Stand stand = new Stand();

    /**
     * The payment ids and sums sit in static lists on Biblio, so they outlive any activity;
     * clearing them before each test keeps one test's modes out of the next.
     */
    @Before
    public void clearPayments() {
        Biblio.myPublicId_plata.clear();
        Biblio.myPublicSuma_plata.clear();
    }

    /** An open order of OSPATAR (iduser 2) on table 1 with two sent lines: 2 x CAFEA 8 + 1 x CIORB 18 = 34.00. */
    private void seedOrder() throws Exception {
        // The header has inchis 0, so the order is open, on table '1' for waiter code 2. The two
        // lines' suma values, 16.00 + 18.00, give the 34.00 that the payment screens show as the
        // total.
        stand.sql("INSERT INTO gest_comanda (tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat, inchis)"
                + " VALUES ('COM', '" + ORDER + "', getdate(), '12:00:00', '1', 2, 'AN', 0);"
                + "INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz)"
                + " VALUES ('" + ORDER + "', 'CAFEA', 'BAR', 2, 16.00, 8.00, '0000000102', 'P', 'PREPARARE:', 1, 19);"
                + "INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz)"
                + " VALUES ('" + ORDER + "', 'CIORB', 'BUCA', 1, 18.00, 18.00, '0000000103', 'P', 'PREPARARE:', 2, 9);");
    }

    /** The app's config as Stand writes it, plus this test's lines (read at login). */
    private void config(String... lines) throws Exception {
        StringBuilder text = new StringBuilder("SERVER NODE=" + stand.server.apiAddress()
                + "\nSERVER ACTUALIZARI=" + stand.server.apiAddress()
                + "\nIP SERVER HOTEL=127.0.0.1\nPORT SERVER HOTEL=" + stand.server.hotelPort());
        // Each extra argument becomes its own line after the server lines; for example,
        // config("PLATA BRATARA=ON") writes four lines.
        for (String line : lines) text.append('\n').append(line);
        Stand.writeConfig(text.toString());
    }

    /** Login with these config lines, tap table 1 in the plan, open the order screen. */
    private sconsum2 openTable(String... config) throws Exception {
        // The config is written before login, which reads it. The order rows also go in first, so
        // they exist when table 1 is opened.
        config(config);
        seedOrder();
        PlanMasa plan = stand.login("OSPATAR", "1234");
        ViewGroup tables = plan.findViewById(R.id.listviewlayout);
        // The tables are buttons in listviewlayout, and the one whose trimmed label is 1 is
        // clicked; a child that is not a Button fails the cast.
        for (int i = 0; i < tables.getChildCount(); i++) {
            Button b = (Button) tables.getChildAt(i);
            if (b.getText().toString().trim().equals("1")) b.performClick();
        }
        // Polls instead of reading once, so a start that is posted later on the main looper is
        // still seen before Ui.next takes it.
        Ui.waitFor("sconsum2", () -> {
            Intent next = shadowOf(plan).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(sconsum2.class.getName());
        });
        return Ui.next(plan, sconsum2.class);
    }

    /** Nota, then the payment screen it asked for. */
    private <T extends Activity> T nota(sconsum2 order, Class<T> cls) {
        // Without the confirmation config, Nota goes straight to a payment screen; in
        // notaPaysCashAndClosesTheOrder a dialog asks first.
        Ui.click(order, R.id.cmdNota);
        return payScreen(order, cls);
    }

    private <T extends Activity> T payScreen(sconsum2 order, Class<T> cls) {
        // peek leaves the intent in place for Ui.next, and the same intent is kept in started for
        // deliver.
        Ui.waitFor(cls.getSimpleName(), () -> shadowOf(order).peekNextStartedActivityForResult() != null);
        started = shadowOf(order).peekNextStartedActivityForResult().intent;
        return Ui.next(order, cls);
    }

    /**
     * The intent that started the current payment screen; receiveResult needs it to match the
     * result to the order screen's request.
     */
    private Intent started;

    /** Robolectric does not deliver results: hand the payment screen's result to the order screen. */
    private void deliver(sconsum2 order, Activity pay) {
        ShadowActivity p = shadowOf(pay);
        // A result only counts once the payment screen has called finish; otherwise the code read
        // below would still be the default.
        assertTrue("payment screen still open", pay.isFinishing());
        shadowOf(order).receiveResult(started, p.getResultCode(), p.getResultIntent());
        // Lets the order screen's result handling, including its database writes, run before the
        // test queries the tables.
        Ui.idle();
    }

    private Map<String, Object> order() throws Exception {
        // get(0) relies on the single row that seedOrder inserted for this nr_intern.
        return stand.rows("SELECT * FROM gest_comanda WHERE nr_intern = '" + ORDER + "'").get(0);
    }

    private static BigDecimal dec(Object o) {
        // Scale 2 makes strings, numbers and database decimals compare equal: "84" and 84.00 both
        // become 84.00, which BigDecimal.equals needs because it counts scale. A value with more
        // than two decimals throws instead of being rounded.
        return new BigDecimal(o.toString()).setScale(2);
    }

    @Test
    public void notaPaysCashAndClosesTheOrder() throws Exception {
        // With the confirmation config on, Nota first asks whether to print the bill, and only the
        // positive answer opens the payment screen.
        sconsum2 order = openTable("NOTA DE PLATA MOBIL CU CONFIRMARE=ON");
        Ui.click(order, R.id.cmdNota);
        assertEquals("Doriti listarea notei de plata?", Ui.dialogMessage());
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TipPlata_fNFC pay = payScreen(order, TipPlata_fNFC.class);
        // The total is the seeded 2 x 8 + 1 x 18 = 34.00, and cash is the default mode.
        assertEquals("34.00", Ui.text(pay, R.id.txtTotal));
        assertEquals("Numerar", Ui.text(pay, R.id.cmdTipPlata));
        // The observation typed here comes back as the order's obiect column.
        Ui.type(pay, R.id.editTextObs, "terasa");
        Ui.click(pay, R.id.cmdAccept);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        deliver(order, pay);

        Map<String, Object> c = order();
        // Cash closes the order with idplata 0 and suma_doc 0. It writes no gest_complata rows and
        // unlocks the table, unlike the card test, where suma_doc holds 34.
        assertEquals(true, c.get("inchis"));
        assertEquals(true, c.get("lansat"));
        assertEquals("LISTB", c.get("cod_stare").toString().trim());
        assertEquals(0, ((Number) c.get("idplata")).intValue());
        assertEquals(dec(0), dec(c.get("suma_doc")));
        // oraf depends on the clock, so only its HH:MM:SS form is checked.
        assertTrue(c.get("oraf").toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("terasa", c.get("obiect").toString().trim());
        assertTrue(stand.rows("SELECT * FROM gest_complata").isEmpty());
        assertEquals(false, stand.rows("SELECT islock FROM gest_masa WHERE numar = '1'").get(0).get("islock"));
        // Closing the bill finishes the order screen, which leads back to the table plan.
        assertTrue("back to the plan", order.isFinishing());
    }

    // ------------------------------------------------------------------ NFC bracelet (TipPlata_cuNFC)

    static final String BRACELET_CONFIG = "PLATA BRATARA=ON";

    /** A BRATA mode preset on table 1, partner P1 with card 0305419896 (tag id 78 56 34 12, bytes reversed). */
    private void seedBracelet(String advance) throws Exception {
        // Table 1 gets mode 5 (BRATA, tip B) as its preset; with the config line, Nota then opens
        // TipPlata_cuNFC. The earlier closed order gives the balance: an advance of 100 minus 16
        // consumed is 84, and an advance of 40 leaves 24.
        stand.sql("INSERT INTO gest_modplata (idplata, denplata, codplata, tip, nu_combin, e_fiscal, inactiv) VALUES (5, 'BRATARA', 'BRATA', 'B', 0, 1, 0);"
                + "UPDATE gest_masa SET idplata = 5 WHERE numar = '1';"
                + "INSERT INTO gene_partener (cod_parten, den_parten, cod_card) VALUES ('P1', 'ION POPESCU', '0305419896');"
                // an earlier order of P1: an advance (AV...) and a consumption of 16
                + "INSERT INTO gest_comanda (nr_intern, nr_masa, inchis, part_crean) VALUES ('0000000090', '2', 1, 'P1');"
                + "INSERT INTO gest_esalon (nr_intern, cod, cantitate, suma) VALUES ('0000000090', 'AVANS', 1, " + advance + ");"
                + "INSERT INTO gest_esalon (nr_intern, cod, cantitate, suma) VALUES ('0000000090', 'CAFEA', 2, 16.00);");
    }

    /** Robolectric's NFC adapter exists only on a device with the NFC feature. */
    private static void nfc(boolean on) {
        // The feature is always declared, so the adapter exists in both cases; on only switches it
        // between enabled and disabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(on);
    }

    /**
     * Controller of the NFC payment screen, kept so that scan reaches the same instance that
     * notaBracelet built.
     */
    private ActivityController<TipPlata_cuNFC> bracelet;

    private TipPlata_cuNFC notaBracelet(sconsum2 order) {
        Ui.click(order, R.id.cmdNota);
        // get consumes the intent rather than peeking. The screen is then built by hand so the
        // test holds its controller, and Ui.next is not used.
        started = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(TipPlata_cuNFC.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so the screen is in the foreground before any tag
        // arrives.
        bracelet = Robolectric.buildActivity(TipPlata_cuNFC.class, started).setup();
        return bracelet.get();
    }

    /** The reader discovers a tag with this id: the intent foreground dispatch delivers to onNewIntent. */
    private void scan(TipPlata_cuNFC pay, byte... id) {
        // A mock tag with one tech entry and an empty extras bundle; the card lookup uses its id.
        Tag tag = Tag.createMockTag(id, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
        bracelet.newIntent(intent);
        // The screen checks the bracelet behind a progress dialog. Waiting until none is showing
        // means the partner and balance are filled in before they are read.
        Ui.waitFor("bracelet check", () -> !(Ui.dialog() instanceof ProgressDialog) || !Ui.dialog().isShowing());
    }

    @Test
    public void braceletPaysFromItsBalanceAndClosesTheOrder() throws Exception {
        seedBracelet("100.00");
        nfc(true);
        sconsum2 order = openTable(BRACELET_CONFIG);
        TipPlata_cuNFC pay = notaBracelet(order);
        assertEquals("BRATARA", Ui.text(pay, R.id.cmdTipPlata));
        // Before any scan, the screen only asks for the bracelet.
        assertEquals("Scanati bratara!", Ui.toast());
        scan(pay, (byte) 0x78, (byte) 0x56, (byte) 0x34, (byte) 0x12);
        assertEquals("ION POPESCU", Ui.text(pay, R.id.cmdPartener));
        // The balance of 100 - 16 = 84 covers the 34 bill.
        assertEquals(dec(84), dec(Ui.text(pay, R.id.editTextObs)));
        Ui.click(pay, R.id.cmdAccept);
        deliver(order, pay);

        Map<String, Object> c = order();
        assertEquals(true, c.get("inchis"));
        assertEquals("LISTB", c.get("cod_stare").toString().trim());
        // The order keeps the bracelet mode id 5 and the scanned card's partner P1.
        assertEquals(5, ((Number) c.get("idplata")).intValue());
        assertEquals("P1", c.get("part_crean").toString().trim());
        assertTrue(order.isFinishing());
    }

    @Test
    public void braceletNeedsNfcAKnownCardAndEnoughBalance() throws Exception {
        // The advance of 40 leaves 40 - 16 = 24, less than the 34 bill.
        seedBracelet("40.00");
        nfc(false);
        sconsum2 order = openTable(BRACELET_CONFIG);
        Ui.click(order, R.id.cmdNota);
        // With NFC disabled, Nota shows an error and starts no screen; after NFC is enabled,
        // pressing Nota again succeeds.
        assertTrue(Ui.dialogMessage().startsWith("Detectarea NFC-ului a esuat"));
        nfc(true);
        TipPlata_cuNFC pay = notaBracelet(order);

        // Accept before a scan only repeats the request to scan and does not close the screen.
        Ui.click(pay, R.id.cmdAccept);
        assertEquals("Scanati bratara!", Ui.toast());
        // An id that matches no partner card brings up a dialog, and the screen waits for another
        // scan.
        scan(pay, (byte) 1, (byte) 2, (byte) 3, (byte) 4);
        assertTrue(Ui.dialogMessage().startsWith("Aceasta bratara nu este introdusa in sistem"));
        scan(pay, (byte) 0x78, (byte) 0x56, (byte) 0x34, (byte) 0x12);
        assertEquals(dec(24), dec(Ui.text(pay, R.id.editTextObs)));
        Ui.click(pay, R.id.cmdAccept);
        // The known card is then found, but 24 < 34, so Accept is refused and the order stays
        // open.
        assertEquals("Valoarea notei depaseste suma de pe bratara!", Ui.toast());
        assertFalse(pay.isFinishing());
        assertEquals(false, order().get("inchis"));
    }

    // ------------------------------------------------------------------ TipPlata_fNFC: other mode, multiple, partner

    /** Chooses a payment mode by name in the list cmdTip opens. */
    private static void chooseMode(Activity pay, String name) {
        // Items are matched by their toString, so the name must be exactly as the list shows it; a
        // name not in the list runs the index past the adapter's items.
        Ui.click(pay, R.id.cmdTipPlata);
        AlertDialog list = Ui.dialog();
        ListAdapter items = list.getListView().getAdapter();
        int i = 0;
        while (!items.getItem(i).toString().equals(name)) i++;
        shadowOf(list).clickOnItem(i);
        Ui.idle();
    }

    private static void leave(EditText field) {
        // Calls the field's focus listener as if focus had left the field, which is when the
        // screen recalculates the other amount.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    @Test
    public void otherModeKeepsCashAndItsAmountInBalance() throws Exception {
        sconsum2 order = openTable();
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        // Choosing CARD puts the whole 34.00 on the card field; the cash field holds any part paid
        // in cash.
        chooseMode(pay, "CARD");
        assertEquals("CARD", Ui.text(pay, R.id.cmdTipPlata));
        assertEquals("34.00", Ui.text(pay, R.id.editTextTip));
        // 10 in cash leaves 34 - 10 = 24 on the card.
        Ui.type(pay, R.id.editTextNum, "10");
        leave(pay.findViewById(R.id.editTextNum));
        assertEquals(dec(24), dec(Ui.text(pay, R.id.editTextTip)));
        // A card amount of 40 exceeds the 34 total, so it is refused and reset to 34, and cash
        // goes back to 0.
        Ui.type(pay, R.id.editTextTip, "40");
        leave(pay.findViewById(R.id.editTextTip));
        assertEquals("Suma introdusa este mai mare decat totalul notei!", Ui.toast());
        assertEquals("34.00", Ui.text(pay, R.id.editTextTip));
        assertEquals(dec(0), dec(Ui.text(pay, R.id.editTextNum)));
        Ui.click(pay, R.id.cmdAccept);
        deliver(order, pay);

        Map<String, Object> c = order();
        assertEquals(true, c.get("inchis"));
        // idplata records the chosen mode, id 2 here, and suma_doc records the 34 paid with it.
        assertEquals(2, ((Number) c.get("idplata")).intValue());
        assertEquals(dec(34), dec(c.get("suma_doc")));
    }

    /** The amount field of a mode in the multiple-payment rows, and its "Preluare diferenta" button. */
    private static ViewGroup modeRow(TipPlata_fNFC pay, String name) {
        // Each row holds the name label (child 0), the amount field (child 1) and the difference
        // button (child 2); a name with no row fails the test.
        ViewGroup rows = pay.findViewById(R.id.lLayoutModuriPlata);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Sets the text directly with no focus change, so the sums are only checked at Accept.
     */
    private static void amount(TipPlata_fNFC pay, String name, String value) {
        ((EditText) modeRow(pay, name).getChildAt(1)).setText(value);
    }

    @Test
    public void multiplePaymentSplitsTheBillOverModes() throws Exception {
        sconsum2 order = openTable("PLATA RESTAURANT MULTIPLA=ON");
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        // With only the modes that Stand seeds, two rows are listed.
        assertEquals(2, ((ViewGroup) pay.findViewById(R.id.lLayoutModuriPlata)).getChildCount());
        amount(pay, "CARD", "10");
        Button rest = (Button) modeRow(pay, "NUMERAR").getChildAt(2);
        assertEquals("Preluare diferen\u021b\u0103", rest.getText().toString());
        // The button on the cash row fills in what the other rows leave: 34 - 10 = 24.
        rest.performClick();
        assertEquals(dec(24), dec(((EditText) modeRow(pay, "NUMERAR").getChildAt(1)).getText()));
        Ui.click(pay, R.id.cmdAccept);
        deliver(order, pay);

        assertEquals(true, order().get("inchis"));
        // One row per mode used, ordered by id: cash 24 first, then CARD with id 2 and 10.
        List<Map<String, Object>> paid = stand.rows("SELECT idplata, suma_plata FROM gest_complata WHERE nr_intern = '" + ORDER + "' ORDER BY idplata");
        assertEquals(2, paid.size());
        assertEquals(dec(24), dec(paid.get(0).get("suma_plata")));
        assertEquals(2, ((Number) paid.get(1).get("idplata")).intValue());
        assertEquals(dec(10), dec(paid.get(1).get("suma_plata")));
    }

    @Test
    public void multiplePaymentRefusesWrongSumsMixedFiscalAndNuCombin() throws Exception {
        // Adds a non-fiscal mode (e_fiscal 0), a mode that cannot be combined (nu_combin 1) and an
        // inactive mode (inactiv 1).
        stand.sql("INSERT INTO gest_modplata (idplata, denplata, codplata, tip, nu_combin, e_fiscal, inactiv) VALUES (3, 'PROTOCOL', 'PROTO', '', 0, 0, 0);"
                + "INSERT INTO gest_modplata (idplata, denplata, codplata, tip, nu_combin, e_fiscal, inactiv) VALUES (4, 'TICHETE', 'TICHE', 'T', 1, 1, 0);"
                + "INSERT INTO gest_modplata (idplata, denplata, codplata, tip, nu_combin, e_fiscal, inactiv) VALUES (7, 'VECHI', 'VECHI', 'N', 0, 1, 1);");
        sconsum2 order = openTable("PLATA RESTAURANT MULTIPLA=ON");
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        // Four rows: the inactive mode 7 is not offered.
        assertEquals(4, ((ViewGroup) pay.findViewById(R.id.lLayoutModuriPlata)).getChildCount());

        // 20 + 10 = 30, which differs from 34.
        amount(pay, "NUMERAR", "20");
        amount(pay, "CARD", "10");
        Ui.click(pay, R.id.cmdAccept);
        assertEquals("Suma este diferita de totalul notei!", Ui.toast());

        // 19 + 0 + 15 = 34, but non-fiscal PROTOCOL is used with fiscal cash, which is refused.
        amount(pay, "NUMERAR", "19");
        amount(pay, "CARD", "0");
        amount(pay, "PROTOCOL", "15");
        Ui.click(pay, R.id.cmdAccept);
        assertEquals("Nu puteti combina moduri de plata fiscale cu nefiscale!", Ui.toast());

        // 19 + 11 + 4 = 34 with fiscal modes only, but TICHETE has nu_combin set and other modes
        // are used.
        amount(pay, "PROTOCOL", "0");
        amount(pay, "CARD", "11");
        amount(pay, "TICHETE", "4");
        Ui.click(pay, R.id.cmdAccept);
        assertEquals("Modul de plata TICHETE nu poate fi combinat cu alte moduri de plata!", Ui.toast());
        // Each refusal leaves the screen open.
        assertFalse(pay.isFinishing());
    }

    @Test
    public void partnerChosenBySearchIsWrittenOnTheOrder() throws Exception {
        // P2 can be reached through den_refer, cod_fiscal, its name or its card, and P3 is the
        // second partner for an empty search.
        stand.sql("INSERT INTO gene_partener (cod_parten, den_parten, den_refer, cod_fiscal, cod_card) VALUES ('P2', 'SC ALFA SRL', 'CLIENT FIDEL', 'RO123', '0000000777');"
                + "INSERT INTO gene_partener (cod_parten, den_parten) VALUES ('P3', 'BETA SRL');");
        sconsum2 order = openTable();
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        Ui.click(pay, R.id.cmdPartener);
        Intent asked = shadowOf(pay).peekNextStartedActivityForResult().intent;
        aleg_parten choose = Ui.next(pay, aleg_parten.class);
        ListView found = choose.findViewById(R.id.lstDate);
        // The adapter is cleared before each search so the wait below sees the new result. Empty
        // text lists both partners, 777 lists none, and FIDEL, RO123 and lower-case alfa list only
        // P2.
        for (String search : new String[] {"", "777", "FIDEL", "RO123", "alfa"}) {
            found.setAdapter(null);
            Ui.type(choose, R.id.txtPartener, search);
            Ui.click(choose, R.id.cmdAfisare);
            Ui.waitFor("partners " + search, () -> found.getAdapter() != null);
            assertEquals(search, search.isEmpty() ? 2 : search.equals("777") ? 0 : 1, found.getAdapter().getCount());
        }
        // Only P2 is left to choose; its result is handed back by hand, as deliver does for the
        // order screen.
        found.performItemClick(null, 0, 0);
        shadowOf(pay).receiveResult(asked, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("SC ALFA SRL", Ui.text(pay, R.id.cmdPartener));
        Ui.click(pay, R.id.cmdAccept);
        deliver(order, pay);

        assertEquals("P2", order().get("part_crean").toString().trim());
        assertEquals(true, order().get("inchis"));
    }

    @Test
    public void tableWithClientRequiredKeepsTheOrderOpenWithoutPartner() throws Exception {
        // With selclient set to '1' the table needs a client, and none is chosen here.
        stand.sql("UPDATE gest_masa SET selclient = '1' WHERE numar = '1'");
        sconsum2 order = openTable();
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        Ui.click(pay, R.id.cmdAccept);
        deliver(order, pay);
        // The payment screen still returns its result, but the order screen refuses the bill, so
        // the order stays open and the screen does not finish.
        assertEquals("Nu s-a ales clientul!", Ui.toast());
        assertEquals(false, order().get("inchis"));
        assertFalse(order.isFinishing());
    }

    // ------------------------------------------------------------------ hotel room (APLICATIE HOTEL=GESTSEL, CAZAR)

    private void seedHotel() throws Exception {
        // The stays run from yesterday to two days ahead, so they cover today.
        String from = "DATEADD(day, -1, getdate())", to = "DATEADD(day, 2, getdate())";
        // Three entries are listed later: the open stays CZ00000001 and CZ00000002 and the group
        // GR00000001. CZ00000003 has a dataou, so it is left out.
        stand.sql("INSERT INTO gest_modplata (idplata, denplata, codplata, tip, nu_combin, e_fiscal, inactiv) VALUES (6, 'CAZARE', 'CAZAR', '', 0, 0, 0);"
                + "INSERT INTO gene_partener (cod_parten, den_parten) VALUES ('H1', 'MARIA IONESCU');"
                + "INSERT INTO gene_partener (cod_parten, den_parten) VALUES ('H2', 'ION GRIGORE');"
                + "INSERT INTO gest_hstari (cod_stare, den_stare) VALUES ('OCUP', 'OCUPATA');"
                + "INSERT INTO gest_hcamere (cod_cam, etaj, pozitie, den_cam, cod_stare) VALUES ('101', 1, 1, '101', 'OCUP');"
                + "INSERT INTO gest_hcamere (cod_cam, etaj, pozitie, den_cam, cod_stare) VALUES ('102', 1, 2, '102', 'OCUP');"
                + "INSERT INTO gest_hcazari (nr_intern, cod_cl, cod_cam, datain_rez, dataou_rez, datain) VALUES ('CZ00000001', 'H1', '101', " + from + ", " + to + ", " + from + ");"
                + "INSERT INTO gest_hcazari (nr_intern, cod_cl, cod_cam, datain_rez, dataou_rez, datain) VALUES ('CZ00000002', 'H2', '102', " + from + ", " + to + ", " + from + ");"
                // checked out: not listed
                + "INSERT INTO gest_hcazari (nr_intern, cod_cl, cod_cam, datain_rez, dataou_rez, datain, dataou) VALUES ('CZ00000003', 'H2', '101', " + from + ", " + to + ", " + from + ", " + from + ");"
                + "INSERT INTO gest_hgrupuri (nr_intern, cod_cl, den_grup, datain_rez, dataou_rez) VALUES ('GR00000001', 'H1', 'EXCURSIE', " + from + ", " + to + ");");
    }

    /** CAZARE on the payment screen, Accept: today's rooms, search, choose, confirm; the order is closed. */
    private void payOnRoom(String... config) throws Exception {
        seedHotel();
        // the hotel DB is reached on a thread before SelUser starts: without the grant, MainActivity's
        // permission request is the started intent Stand.selUser finds first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        sconsum2 order = openTable(config);
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        chooseMode(pay, "CAZARE");
        // With CAZARE chosen, Accept opens a dialog with the room list instead of closing.
        Ui.click(pay, R.id.cmdAccept);
        Dialog rooms = null;
        // The room dialog is picked from the shown dialogs by its list view.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.lstCamere) != null) rooms = d;
        ListView list = rooms.findViewById(R.id.lstCamere);
        Ui.waitFor("rooms", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        ListAdapter all = list.getAdapter();
        ((EditText) rooms.findViewById(R.id.txtNumarCamera)).setText("GRIGORE");
        // A search by guest name narrows the list to ION GRIGORE's stay in room 102.
        rooms.findViewById(R.id.cmdCautCamera).performClick();
        // The search sets a new adapter, so the wait compares it with the unfiltered one by
        // identity.
        Ui.waitFor("search", () -> list.getAdapter() != all);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Camera: 102", ((TextView) row.findViewById(R.id.mainText)).getText().toString());
        list.performItemClick(null, 0, 0);
        Ui.idle();
        // Choosing a row asks to move the order onto that room; the trailing space is part of the
        // message.
        assertEquals("Doriti transferul comenzii pe camera 102? ", Ui.dialogMessage());
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        deliver(order, pay);

        // The transfer links this order to stay CZ00000002, and the order closes with the CAZARE
        // mode id 6.
        List<Map<String, Object>> moved = stand.rows("SELECT nri_comanda, nri_cazare FROM gest_htransfer");
        assertEquals(1, moved.size());
        assertEquals(ORDER, moved.get(0).get("nri_comanda").toString().trim());
        assertEquals("CZ00000002", moved.get(0).get("nri_cazare").toString().trim());
        Map<String, Object> c = order();
        assertEquals(true, c.get("inchis"));
        assertEquals(6, ((Number) c.get("idplata")).intValue());
    }

    @Test
    public void roomFromTheApiTakesTheBill() throws Exception {
        // With the GESTSEL transfer flag on, the flow in payOnRoom must end in the same rows as
        // without it.
        payOnRoom("APLICATIE HOTEL=GESTSEL", "TRANSFER CAZARE HOTEL GESTSEL=ON");
    }

    @Test
    public void roomFromTheHotelDatabaseTakesTheBill() throws Exception {
        payOnRoom("APLICATIE HOTEL=GESTSEL");
    }

    @Test
    public void braceletOfAPartnerCodedWithAnApostropheShowsItsBalance() throws Exception {
        seedBracelet("100.00");
        // The doubled quote stores the code D'ARC on both the partner and the earlier order, so
        // the card and balance must still be found: 84, as with P1.
        stand.sql("UPDATE gene_partener SET cod_parten = 'D''ARC';UPDATE gest_comanda SET part_crean = 'D''ARC' WHERE part_crean = 'P1'");
        nfc(true);
        TipPlata_cuNFC pay = notaBracelet(openTable(BRACELET_CONFIG));
        scan(pay, (byte) 0x78, (byte) 0x56, (byte) 0x34, (byte) 0x12);
        assertEquals("ION POPESCU", Ui.text(pay, R.id.cmdPartener));
        assertEquals(dec(84), dec(Ui.text(pay, R.id.editTextObs)));
    }

    /** Accept with the cash field emptied, then rooms: the transfer fails and the room search errs with the servers down. */
    private void roomFailures(Activity pay, String noServer) throws Exception {
        // Emptying cash and leaving the field puts the whole 34 on the other mode; the field is
        // emptied again before Accept without leaving it.
        Ui.type(pay, R.id.editTextNum, "");
        leave(pay.findViewById(R.id.editTextNum));
        assertEquals(dec(34), dec(Ui.text(pay, R.id.editTextTip)));
        Ui.type(pay, R.id.editTextNum, "");
        Ui.click(pay, R.id.cmdAccept);
        Dialog rooms = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.lstCamere) != null) rooms = d;
        ListView list = rooms.findViewById(R.id.lstCamere);
        Ui.waitFor("rooms", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ((EditText) rooms.findViewById(R.id.txtNumarCamera)).setText("GRIGORE");
        rooms.findViewById(R.id.cmdCautCamera).performClick();
        Ui.waitFor("search", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Ui.idle();
        // The servers stop after a room is chosen and before the transfer is confirmed, so the
        // confirmation fails and the payment screen stays open.
        stand.server.stop();
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(noServer, Ui.toast());
        assertFalse(pay.isFinishing());
        // The negative answer closes the confirmation; a new search with the server down reports
        // Eroare SQL and empties the list.
        Ui.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        rooms.findViewById(R.id.cmdCautCamera).performClick();
        Ui.waitFor("room search", () -> "Eroare SQL".equals(Ui.toast()) && !Ui.dialog().isShowing());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void roomPaymentWithoutServersKeepsTheBillOpen() throws Exception {
        seedHotel();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        sconsum2 order = openTable("APLICATIE HOTEL=GESTSEL");
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        chooseMode(pay, "CAZARE");
        // On the screen without NFC, the failure is reported as a missing internet connection.
        roomFailures(pay, "Nu exista conexiune la internet!");
    }

    @Test
    public void braceletScreenRoomPaymentWithoutServersKeepsTheBillOpen() throws Exception {
        seedHotel();
        nfc(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        TipPlata_cuNFC pay = notaBracelet(openTable(BRACELET_CONFIG, "APLICATIE HOTEL=GESTSEL"));
        chooseMode(pay, "CAZARE");
        // On the NFC screen, the same failure is reported as a missing server connection.
        roomFailures(pay, "Nu exista conexiune cu server-ul!");
    }

    @Test
    public void multiplePaymentAmountsTakeNoLetters() throws Exception {
        sconsum2 order = openTable("PLATA RESTAURANT MULTIPLA=ON");
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        EditText card = (EditText) modeRow(pay, "CARD").getChildAt(1);
        card.setText("");
        // Key 1, the letter O, then 0: the field takes only digits, so the letter is dropped and
        // 10 remains.
        for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_0}) {
            card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals("10", card.getText().toString());
    }

    @Test
    public void aFailedPartnerSearchLeavesNoStaleRows() throws Exception {
        // With only P3 seeded here, the first search lists one partner.
        stand.sql("INSERT INTO gene_partener (cod_parten, den_parten) VALUES ('P3', 'BETA SRL');");
        TipPlata_fNFC pay = nota(openTable(), TipPlata_fNFC.class);
        Ui.click(pay, R.id.cmdPartener);
        aleg_parten choose = Ui.next(pay, aleg_parten.class);
        ListView found = choose.findViewById(R.id.lstDate);
        Ui.click(choose, R.id.cmdAfisare);
        Ui.waitFor("partners", () -> found.getCount() == 1);
        // After the servers stop, the second search fails and must clear the earlier row instead
        // of keeping it.
        stand.server.stop();
        Ui.click(choose, R.id.cmdAfisare);
        Ui.waitFor("failed search", () -> "Nu se poate efectua conexiunea la server!".equals(Ui.toast()));
        assertEquals(0, found.getCount());
    }
}
