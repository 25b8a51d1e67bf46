package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Bill and payment: Nota → TipPlata_fNFC / TipPlata_cuNFC → the closed order (jobs.md A.6 row 18, A.8–A.10). */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    static final String ORDER = "0000000101";

    @Rule
    public Stand stand = new Stand();

    @Before
    public void clearPayments() {
        Biblio.myPublicId_plata.clear();
        Biblio.myPublicSuma_plata.clear();
    }

    /** An open order of OSPATAR (iduser 2) on table 1 with two sent lines: 2 x CAFEA 8 + 1 x CIORB 18 = 34.00. */
    private void seedOrder() throws Exception {
        stand.sql("INSERT INTO gest_comanda (tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat, inchis)"
                + " VALUES ('COM', '" + ORDER + "', getdate(), '12:00:00', '1', 2, 'AN', 0);"
                + "INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz)"
                + " VALUES ('" + ORDER + "', 'CAFEA', 'BAR', 2, 16.00, 8.00, '0000000102', 'P', 'PREPARARE:', 1, 19);"
                + "INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz)"
                + " VALUES ('" + ORDER + "', 'CIORB', 'BUCA', 1, 18.00, 18.00, '0000000103', 'P', 'PREPARARE:', 2, 9);");
    }

    /** Login, tap table 1 in the plan, open the order screen. */
    private sconsum2 openTable() throws Exception {
        seedOrder();
        PlanMasa plan = stand.login("OSPATAR", "1234");
        ViewGroup tables = plan.findViewById(R.id.listviewlayout);
        for (int i = 0; i < tables.getChildCount(); i++) {
            Button b = (Button) tables.getChildAt(i);
            if (b.getText().toString().trim().equals("1")) b.performClick();
        }
        Ui.waitFor("sconsum2", () -> {
            Intent next = shadowOf(plan).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(sconsum2.class.getName());
        });
        return Ui.next(plan, sconsum2.class);
    }

    /** Nota, then the payment screen it asked for. */
    private <T extends Activity> T nota(sconsum2 order, Class<T> cls) {
        Ui.click(order, R.id.cmdNota);
        Ui.waitFor(cls.getSimpleName(), () -> shadowOf(order).peekNextStartedActivityForResult() != null);
        started = shadowOf(order).peekNextStartedActivityForResult().intent;
        return Ui.next(order, cls);
    }

    private Intent started;

    /** Robolectric does not deliver results: hand the payment screen's result to the order screen. */
    private void deliver(sconsum2 order, Activity pay) {
        ShadowActivity p = shadowOf(pay);
        assertTrue("payment screen still open", pay.isFinishing());
        shadowOf(order).receiveResult(started, p.getResultCode(), p.getResultIntent());
        Ui.idle();
    }

    private Map<String, Object> order() throws Exception {
        return stand.rows("SELECT * FROM gest_comanda WHERE nr_intern = '" + ORDER + "'").get(0);
    }

    private static BigDecimal dec(Object o) {
        return new BigDecimal(o.toString()).setScale(2);
    }

    @Test
    public void notaPaysCashAndClosesTheOrder() throws Exception {
        sconsum2 order = openTable();
        TipPlata_fNFC pay = nota(order, TipPlata_fNFC.class);
        assertEquals("34.00", Ui.text(pay, R.id.txtTotal));
        assertEquals("Numerar", Ui.text(pay, R.id.cmdTipPlata));
        Ui.type(pay, R.id.editTextObs, "terasa");
        Ui.click(pay, R.id.cmdAccept);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        deliver(order, pay);

        Map<String, Object> c = order();
        assertEquals(true, c.get("inchis"));
        assertEquals(true, c.get("lansat"));
        assertEquals("LISTB", c.get("cod_stare").toString().trim());
        assertEquals(0, ((Number) c.get("idplata")).intValue());
        assertEquals(dec(0), dec(c.get("suma_doc")));
        assertTrue(c.get("oraf").toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("terasa", c.get("obiect").toString().trim());
        assertTrue(stand.rows("SELECT * FROM gest_complata").isEmpty());
        assertEquals(false, stand.rows("SELECT islock FROM gest_masa WHERE numar = '1'").get(0).get("islock"));
        assertTrue("back to the plan", order.isFinishing());
    }
}
