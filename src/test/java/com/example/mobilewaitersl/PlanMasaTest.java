/*
 * Drives the table-plan screen end to end under Robolectric. Each test logs in through the login
 * screen, builds PlanMasa from the intent the login started, then taps tables, swipes, or waits
 * for the plan's timers. It checks the started intents, toasts, dialogs and the database rows the
 * Stand rule exposes. Most config keys and seed rows are written before the plan is opened.
 * hostSetUp registers the alert sound with the shadow media player, reports WiFi as connected and
 * empties the shared order-line list before each test.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The table plan (PlanMasa): plans and tables, opening a table, kitchen and online-order alerts, Back. */
@RunWith(RobolectricTestRunner.class)
public class PlanMasaTest {

    /**
     * The rule gives each test its own database and server (stand.server, stand.sql, stand.rows)
     * and the login step (stand.selUser); as a JUnit rule field it is built anew for every test
     * instance.
     */
    @Rule
    public Stand stand = new Stand();

    /**
     * Filled by the create listener in hostSetUp. It holds the most recent MediaPlayer the app
     * created, so the kitchen-alert test can read its shadow's state.
     */
    private MediaPlayer sound;

    @Before
    public void hostSetUp() {
        // host set-up: Robolectric's media player knows the raw sound, and the phone is on WiFi
        Context ctx = RuntimeEnvironment.getApplication();
        // The media info must be keyed by the exact resource URI the app plays, or the shadow
        // player cannot prepare it. MediaInfo here gives a 1000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx,
                Uri.parse("android.resource://com.example.mobilewaitersl/" + R.raw.oder_please)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every player created after this overwrites sound, so only the last one is kept.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected WiFi NetworkInfo makes any connectivity query in the app report a network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // arPozCom is a static field, so it would otherwise carry order lines from an earlier test
        // in the same JVM into ownOpenTableOpensWithItsLines.
        MobileWaiterSL.arPozCom = new ArrayList<>();
    }


    // ------------------------------------------------------------------ helpers

    /** Back, then Da: closes the plan (and stops its checks). */
    private static void close(PlanMasa plan) {
        // Back only queues the confirmation. The idle lets it be shown before its positive button
        // is pressed.
        plan.onBackPressed();
        Ui.idle();
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Logs in and keeps the plan's controller (to move it to the background) and the login screen. */
    private SelUser login;

    /**
     * setup() takes the plan through create, start and resume with the same intent the login
     * screen sent. The login screen is kept in the login field so a test can later hand the plan's
     * result back to it.
     */
    private ActivityController<PlanMasa> open(String user, String password) {
        login = stand.selUser(user, password);
        ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull("plan not started", next);
        assertEquals(PlanMasa.class.getName(), next.intent.getComponent().getClassName());
        ActivityController<PlanMasa> c = Robolectric.buildActivity(PlanMasa.class, next.intent).setup();
        // the started-activities queue is the application's: forget what the login screens started
        while (shadowOf(login).getNextStartedActivityForResult() != null) { }
        // Both queues are drained, for-result and plain, so later reads on the plan see only what
        // the plan itself started.
        while (shadowOf(login).getNextStartedActivity() != null) { }
        Ui.idle();
        return c;
    }

    /** The app's config file as Configurari would write it: the stand-in's address plus these lines. */
    private void config(String... lines) throws Exception {
        // The SERVER NODE line always comes first, so the app keeps reaching stand.server whatever
        // keys a test adds. Each extra argument becomes one line.
        Stand.writeConfig("SERVER NODE=" + stand.server.apiAddress() + "\n" + String.join("\n", lines));
    }

    /** A second plan, TERASA, with table 21. */
    private void secondPlan() throws Exception {
        // Plan 2 holds only table 21, unlocked (islock 0). Its tipobj is empty, not the 'P' used
        // for the decoration object in the first test.
        stand.sql("INSERT INTO gest_plan (idplan, numeplan) VALUES (2, 'TERASA');"
                + "INSERT INTO gest_masa (numar, nrplan, tipobj, ptop, pleft, lungime, marime, islock, tip) VALUES ('21', 2, '', 4, 3, 3, 3, 0, 'N')");
    }

    /**
     * The default waiter login. The same user and password pass the login in the remember-me test.
     */
    private PlanMasa plan() {
        return open("OSPATAR", "1234").get();
    }

    private static ViewGroup tables(PlanMasa plan) {
        // The table buttons are children of this layout, which is also the surface the swipe tests
        // drag across.
        return plan.findViewById(R.id.listviewlayout);
    }

    /**
     * Matches on the button text, which is the table number. A missing table fails the test
     * instead of returning null.
     */
    private static Button table(PlanMasa plan, String numar) {
        ViewGroup g = tables(plan);
        for (int i = 0; i < g.getChildCount(); i++) {
            // Every child is expected to be a Button; any other view type would make this cast
            // throw.
            Button b = (Button) g.getChildAt(i);
            if (b.getText().toString().equals(numar)) return b;
        }
        throw new AssertionError("no table " + numar);
    }

    private static String tableNames(PlanMasa plan) {
        StringBuilder sb = new StringBuilder();
        ViewGroup g = tables(plan);
        // Joins the texts in child order with commas and no trailing separator; for example
        // children 1, 3, 2 give "1,3,2".
        for (int i = 0; i < g.getChildCount(); i++) sb.append(i == 0 ? "" : ",").append(((Button) g.getChildAt(i)).getText());
        return sb.toString();
    }

    private static int background(View v) {
        // Works only when the background is a plain ColorDrawable. The result is ARGB, as with
        // 0xFFFFFFFF for a free table.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Taps a table and waits for the order screen; returns the intent sconsum2 was started with. */
    private static Intent openTable(PlanMasa plan, String numar) {
        // performClick returns true only when a click listener is set, so this also proves the
        // button reacts.
        assertTrue(table(plan, numar).performClick());
        // The order screen is started after the table-opening work in the background, so the test
        // polls for a for-result start instead of reading the queue at once.
        Ui.waitFor("sconsum2", () -> shadowOf(plan).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(plan).getNextStartedActivityForResult();
        assertEquals(sconsum2.class.getName(), next.intent.getComponent().getClassName());
        // Request code 1 is the one the plan uses for the order screen; receiveResult later in the
        // tests replays a result under it.
        assertEquals(1, next.requestCode);
        return next.intent;
    }

    /** Taps a table the app refuses: the toast, and nothing opened. */
    private static String refused(PlanMasa plan, String numar) {
        assertTrue(table(plan, numar).performClick());
        Ui.idle();
        // Null here means the refused tap started no activity.
        assertNull(shadowOf(plan).getNextStartedActivity());
        return Ui.toast();
    }

    private Object one(String sql) throws Exception {
        // Requires exactly one row and returns its first column. The SQL doubles as the failure
        // message, so a failed count names the query.
        List<Map<String, Object>> rows = stand.rows(sql);
        assertEquals(sql, 1, rows.size());
        // The column's Java type is whatever stand.rows yields, for example Boolean for islock,
        // hence the Boolean and toString().trim() comparisons in the tests.
        return rows.get(0).values().iterator().next();
    }

    private static void swipe(View v, float fromX, float toX) {
        // All events share the down time t; each later event is 10 ms on, and the up lands at
        // t+50.
        long t = SystemClock.uptimeMillis();
        // Only x changes, so the gesture is purely horizontal.
        float y = 300;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Four moves at fifths of the distance. From 300 to 20 they land at 244, 188, 132 and 76
        // before the up at 20.
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        Ui.idle();
    }

    // ------------------------------------------------------------------ 1. plans and tables

    @Test
    public void planButtonsShowThePlansAndTablesTheirState() throws Exception {
        secondPlan();
        // an open order of OSPATAR on table 2, and a decoration object (tipobj P) that is no table
        stand.sql("INSERT INTO gest_comanda (nr_intern, tip_docum, nr_masa, cod_ospata) VALUES ('0000000077', 'COM', '2', 2);"
                + "INSERT INTO gest_masa (numar, nrplan, tipobj, ptop, pleft, lungime, marime, islock, tip) VALUES ('P1', 1, 'P', 1, 1, 3, 3, 0, 'N')");
        PlanMasa plan = plan();
        // The decoration object P1 is absent from the names, and the real tables keep the layout's
        // child order.
        assertEquals("1,3,2,4", tableNames(plan));
        assertEquals("TERASA", Ui.text(plan, R.id.cmd2));
        // With two plans, the third plan button is hidden.
        assertEquals(View.GONE, plan.findViewById(R.id.cmd3).getVisibility());
        // A table without an open order is white.
        assertEquals(0xFFFFFFFF, background(table(plan, "1")));
        // OSPATAR's colour 16711680 is stored as BGR: blue
        assertEquals(0xFF0000FF, background(table(plan, "2")));

        // Switching plan replaces the buttons and appends the plan's name to the title.
        Ui.click(plan, R.id.cmd2);
        assertEquals("21", tableNames(plan));
        assertTrue(plan.getTitle().toString().endsWith("TERASA"));
    }

    @Test
    public void visiblePlansHideTheOtherButtonsAndOpenTheFirstListed() throws Exception {
        // With only plan 2 visible, its button stays and its tables show first, so 21 is shown
        // instead of plan 1's tables.
        config("PLANURI VIZIBILE=2");
        secondPlan();
        PlanMasa plan = plan();
        assertEquals(View.GONE, plan.findViewById(R.id.cmd1).getVisibility());
        assertEquals(View.VISIBLE, plan.findViewById(R.id.cmd2).getVisibility());
        assertEquals("21", tableNames(plan));
        // without the online-orders key its button is hidden
        assertEquals(View.INVISIBLE, plan.findViewById(R.id.cmdComenziOnline).getVisibility());
    }

    @Test
    public void swipeMovesToTheNextAndPreviousPlan() throws Exception {
        config("SWIPE PLANURI MOBIL=ON");
        secondPlan();
        PlanMasa plan = plan();
        View surface = tables(plan);
        // A right-to-left drag moves forward to the next plan.
        swipe(surface, 300, 20);
        assertEquals("21", tableNames(plan));
        assertTrue(plan.getTitle().toString().endsWith("TERASA"));
        swipe(surface, 300, 20);   // no plan after the last
        assertEquals("21", tableNames(plan));
        // A left-to-right drag goes back to plan 1.
        swipe(surface, 20, 300);
        assertEquals("1,3,2,4", tableNames(plan));
    }

    @Test
    public void withoutTheSwipeKeyASwipeChangesNothing() throws Exception {
        secondPlan();
        PlanMasa plan = plan();
        String before = tableNames(plan);
        // The same gesture as in the swipe test, so only the missing config key makes the
        // difference.
        swipe(tables(plan), 300, 20);
        assertEquals(before, tableNames(plan));
    }

    // ------------------------------------------------------------------ 2. opening a table

    @Test
    public void freeTableGetsANewLockedOrder() throws Exception {
        PlanMasa plan = plan();
        // Table 3 has no open order, so tapping it creates one.
        Intent intent = openTable(plan, "3");
        assertEquals("1", intent.getStringExtra("NR_PLAN"));
        // The first number handed out is 0000000001, and gene_genunit's ULTIM_NRI records it.
        assertEquals("0000000001", intent.getStringExtra("NR_INTERN"));
        Map<String, Object> com = stand.rows("SELECT tip_docum, nr_masa, cod_ospata, id_aplicat, inchis FROM gest_comanda"
                + " WHERE nr_intern = '0000000001'").get(0);
        assertEquals("COM", com.get("tip_docum"));
        assertEquals("3", com.get("nr_masa").toString().trim());
        assertEquals(2, ((Number) com.get("cod_ospata")).intValue());
        assertEquals("AN", com.get("id_aplicat"));
        assertEquals(Boolean.TRUE, one("SELECT islock FROM gest_masa WHERE numar = '3'"));
        assertEquals("0000000001", one("SELECT ULTIM_NRI FROM gene_genunit"));
        // An empty id_sesiune means the numbering lock was given back after use.
        assertEquals("", one("SELECT id_sesiune FROM gene_genunit"));
        // back from the order screen the plan is redrawn: the table is now in the waiter's colour
        shadowOf(plan).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(0xFF0000FF, background(table(plan, "3")));
    }

    @Test
    public void ownOpenTableOpensWithItsLines() throws Exception {
        // Order 42 is OSPATAR's (cod_ospata 2) on table 2, with a CAFEA line and a CIORB line
        // whose obspoz carries a PREPARARE note.
        stand.sql("INSERT INTO gest_comanda (nr_intern, tip_docum, nr_masa, cod_ospata) VALUES ('0000000042', 'COM', '2', 2);"
                + "INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, poz, nr_bon)"
                + " VALUES ('0000000042', 'CAFEA', 'BAR', 2, 16, 8, '0000000043', 'P', 1, 1);"
                + "INSERT INTO gest_esalon (nr_intern, cod, cod_gest, cantitate, suma, pu_vanzare, nr_intpoz, stare_prod, poz, nr_bon, obspoz)"
                + " VALUES ('0000000042', 'CIORB', 'BUCA', 1, 18, 18, '0000000044', 'P', 2, 1, 'PREPARARE:fara smantana')");
        PlanMasa plan = plan();
        Intent intent = openTable(plan, "2");
        assertEquals("0000000042", intent.getStringExtra("NR_INTERN"));
        // Opening an owned order loads its lines into the static list that the order screen reads.
        List<pozcom> lines = MobileWaiterSL.getArPozCom();
        assertEquals(2, lines.size());
        assertEquals("CAFEA", lines.get(0).getCod().trim());
        assertEquals(0, new BigDecimal("2").compareTo(lines.get(0).getCantitate()));
        assertEquals(0, new BigDecimal("8").compareTo(lines.get(0).getPu()));
        // The PREPARARE: prefix is stripped, leaving only the text after it.
        assertEquals("fara smantana", lines.get(1).getPreparare().trim());
        // No second order is created for a table that already has one.
        assertEquals(1, stand.rows("SELECT * FROM gest_comanda").size());
        assertEquals(Boolean.TRUE, one("SELECT islock FROM gest_masa WHERE numar = '2'"));
    }

    @Test
    public void anotherWaitersTableIsRefusedToAWaiterButNotToASupervisor() throws Exception {
        // cod_ospata 1 is not OSPATAR's code, so this order belongs to someone else.
        stand.sql("INSERT INTO gest_comanda (nr_intern, tip_docum, nr_masa, cod_ospata) VALUES ('0000000042', 'COM', '2', 1)");
        PlanMasa plan = plan();
        assertEquals("Masa deschisa de un alt utilizator!", refused(plan, "2"));
        // A refused tap leaves the table unlocked.
        assertEquals(Boolean.FALSE, one("SELECT islock FROM gest_masa WHERE numar = '2'"));

        PlanMasa admin = open("ADMIN", "4321").get();
        // ADMIN opens the same order 42 rather than a new one.
        assertEquals("0000000042", openTable(admin, "2").getStringExtra("NR_INTERN"));
    }

    @Test
    public void closedDayWrongUserTypeAndForbiddenPlanAreRefused() throws Exception {
        // Adds a third role, login and user for the app so BARMAN appears as a user with its own
        // type.
        stand.sql("INSERT INTO adminsl..gene_rol (idrol, abreviere, denumire, configrol) VALUES (3, 'BAR', 'Barman', '');"
                + "INSERT INTO adminsl..gene_accuser (idacc, UserName, userpass, userpass2) VALUES (3, 'BARMAN', '0987', '');"
                + "INSERT INTO adminsl..gene_user (iduser, idapplic, idacc, idrol, configusr, culoare) VALUES (3, 2, 3, 3, '', 0)");
        PlanMasa barman = open("BARMAN", "1234").get();
        assertTrue(refused(barman, "1").startsWith("Nu puteti introduce comenzi cu acest tip de utilizator"));

        // The config is rewritten before the second plan opens, so that plan sees ACCES DOAR LA
        // PLAN=2 and refuses plan 1's table.
        config("ACCES DOAR LA PLAN=2");
        PlanMasa plan = plan();
        assertEquals("Nu puteti introduce comenzi pe acest plan de mese!", refused(plan, "1"));

        // The closed-day row is added while the plan is already open, and the next tap is refused
        // for it, so this check runs at tap time.
        stand.sql("INSERT INTO gest_inchid (data_econo) VALUES (CAST(getdate() AS date))");
        assertTrue(refused(plan, "1").endsWith("deoarece aceasta zi a fost inchisa."));
        // None of the refused taps created an order or locked a table.
        assertEquals(0, stand.rows("SELECT * FROM gest_comanda").size());
        assertEquals(0, stand.rows("SELECT * FROM gest_masa WHERE islock = 1").size());
    }

    @Test
    public void unreachableServerShowsTheConnectionMessageAndOpensNothing() throws Exception {
        // With TESTARE CONEXIUNE API on, a tap checks the server first; stopping the server after
        // the plan opened makes that check fail.
        config("TESTARE CONEXIUNE API=ON");
        PlanMasa plan = plan();
        stand.server.stop();
        assertTrue(table(plan, "1").performClick());
        Ui.idle();
        assertEquals("Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", Ui.dialogMessage());
        assertNull(shadowOf(plan).getNextStartedActivity());
    }

    @Test
    public void lockedTableWarnsRenuntDoesNothingAcceptOpensIt() throws Exception {
        // Table 4 is locked but has no order.
        stand.sql("UPDATE gest_masa SET islock = 1 WHERE numar = '4'");
        PlanMasa plan = plan();
        assertTrue(table(plan, "4").performClick());
        Ui.idle();
        AlertDialog warning = Ui.dialog();
        assertTrue(warning.isShowing());
        assertTrue(((TextView) warning.findViewById(R.id.msgWarning)).getText().toString()
                .startsWith("Masa e blocată de un alt ospatar!"));
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);   // Renunt
        assertFalse(warning.isShowing());
        Ui.idle();
        assertNull(shadowOf(plan).getNextStartedActivity());
        assertEquals(0, stand.rows("SELECT * FROM gest_comanda").size());

        assertTrue(table(plan, "4").performClick());
        Ui.idle();
        // The positive button is labelled Renunt, so Accept is the negative one.
        assertEquals("Renunt", Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Ui.dialogButton(AlertDialog.BUTTON_NEGATIVE);   // Accept
        Ui.waitFor("sconsum2", () -> shadowOf(plan).peekNextStartedActivityForResult() != null);
        // Accepting takes over the locked table and creates a fresh order on it.
        assertEquals("0000000001", shadowOf(plan).getNextStartedActivity().getStringExtra("NR_INTERN"));
        assertEquals("4", one("SELECT nr_masa FROM gest_comanda").toString().trim());
    }

    // ------------------------------------------------------------------ 3. finished kitchen orders

    @Test
    public void finishedKitchenOrdersRingVibrateAndOkClearsThem() throws Exception {
        // Turns on the plan's periodic check for finished kitchen orders.
        config("VERIFICARE COMENZI=ON");
        // Two finished orders are OSPATAR's, on tables 1 and 3. The third, on table 4, belongs to
        // user 1 and must not be listed.
        stand.sql("INSERT INTO gest_comanda (nr_intern, tip_docum, nr_masa, cod_ospata, cod_stare) VALUES ('0000000042', 'COM', '1', 2, 'F');"
                + "INSERT INTO gest_comanda (nr_intern, tip_docum, nr_masa, cod_ospata, cod_stare) VALUES ('0000000043', 'COM', '3', 2, 'F');"
                + "INSERT INTO gest_comanda (nr_intern, tip_docum, nr_masa, cod_ospata, cod_stare) VALUES ('0000000044', 'COM', '4', 1, 'F')");
        PlanMasa plan = plan();
        // the plan's own 10 s java.util.Timer (real time)
        Ui.waitFor("kitchen alert", () -> Ui.dialog() != null && Ui.dialog().isShowing());
        assertEquals("Exista comenzi de bucatarie finalizate pt. mesele: \n1, 3", Ui.dialogMessage());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
        Vibrator vibrator = (Vibrator) plan.getSystemService(Context.VIBRATOR_SERVICE);
        // The whole vibration pattern is compared, element by element.
        assertArrayEquals(new long[] {0, 200, 210, 300, 410, 200, 210, 300}, shadowOf(vibrator).getPattern());

        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);   // Ok
        // Ok pauses the sound and clears the finished state only on OSPATAR's orders.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(sound).getState());
        assertEquals(0, stand.rows("SELECT * FROM gest_comanda WHERE cod_stare = 'F' AND cod_ospata = 2").size());
        assertEquals("F", one("SELECT cod_stare FROM gest_comanda WHERE nr_intern = '0000000044'").toString().trim());
        // Closing stops the plan's real-time timer so it cannot fire into a later test.
        close(plan);
    }

    // ------------------------------------------------------------------ 4. online orders

    @Test
    @Config(shadows = RealSleep.class)
    public void onlineOrdersCounterOpensTheScreenAndNotifiesInTheBackground() throws Exception {
        // Turns on online-order polling with the scan interval set to 1.
        config("PRELUARE COMENZI ONLINE RESTAURANT=ON", "INTERVAL SCANARE COMENZI ONLINE RESTAURANT=1");
        // Only two of these three rows count as waiting, as the counter check below expects 2.
        stand.sql("INSERT INTO gest_com_on (id_com, nr_comanda) VALUES (1, 'W1');"
                + "INSERT INTO gest_com_on (id_com, nr_comanda, stare) VALUES (2, 'W2', '');"
                + "INSERT INTO gest_com_on (id_com, nr_comanda, stare) VALUES (3, 'W3', 'P')");
        ActivityController<PlanMasa> c = open("OSPATAR", "1234");
        PlanMasa plan = c.get();
        Button online = plan.findViewById(R.id.cmdComenziOnline);
        assertEquals(View.VISIBLE, online.getVisibility());
        // The poll thread fills the counter, so the test waits for the text instead of reading it
        // at once.
        Ui.waitFor("online counter", () -> online.getText().toString().equals("Comenzi online: 2"));
        // A non-zero count gives the button the red rounded background.
        assertEquals(R.drawable.rounded_button_red, shadowOf(online.getBackground()).getCreatedFromResId());

        Ui.click(plan, R.id.cmdComenziOnline);
        ShadowActivity.IntentForResult next = shadowOf(plan).getNextStartedActivityForResult();
        assertEquals(comenziOnline.class.getName(), next.intent.getComponent().getClassName());
        // Request code 5 marks the online-orders screen's result.
        assertEquals(5, next.requestCode);
        shadowOf(plan).receiveResult(next.intent, Activity.RESULT_CANCELED, null);

        // the plan goes to the background: LocalService's timer posts the notification
        c.pause().stop();
        NotificationManager nm = (NotificationManager) plan.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 999, so the test polls for that id.
        Ui.waitFor("notification", () -> shadowOf(nm).getNotification(999) != null);
        Notification n = shadowOf(nm).getNotification(999);
        assertEquals("Exista 2 comenzi online nepreluate!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The plan is resumed again so close can drive its Back dialog.
        c.start().resume();
        close(plan);
    }

    // ------------------------------------------------------------------ 5. closing the plan

    @Test
    public void backAsksAndDaReturnsToTheLogin() throws Exception {
        PlanMasa plan = plan();
        plan.onBackPressed();
        Ui.idle();
        assertEquals("Inchideti planul de mese?", Ui.dialogMessage());
        Ui.dialogButton(AlertDialog.BUTTON_NEGATIVE);   // Nu
        // Nu dismisses the dialog and the plan stays open.
        assertFalse(plan.isFinishing());

        plan.onBackPressed();
        Ui.idle();
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);   // Da
        assertTrue(plan.isFinishing());
        // The plan's own result code and data are handed back to the login screen, as if PlanMasa
        // had returned to it.
        Intent back = new Intent(login, PlanMasa.class);
        shadowOf(login).receiveResult(back, shadowOf(plan).getResultCode(), shadowOf(plan).getResultIntent());
        // On return the login clears the typed password.
        assertEquals("", Ui.text(login, R.id.txtParola));
    }

    // ------------------------------------------------------------------ 6. the order number

    @Test
    public void aNumberLockLeftByAnotherDeviceIsWaitedOutAndEndsWhenTheServerStopsAnswering() throws Exception {
        PlanMasa plan = plan();
        // another device took the numbering lock just now and stopped there: its lock runs out at the next minute
        stand.sql("UPDATE gene_genunit SET id_sesiune = 'ALT123', act_time = getdate()");
        assertTrue(table(plan, "3").performClick());
        // The deadline allows 80 s of real time for the held lock to run out.
        long end = System.currentTimeMillis() + 80000;
        // Real time must pass, so the loop idles the main looper and sleeps until the order screen
        // is started, failing once the deadline passes.
        while (shadowOf(plan).peekNextStartedActivityForResult() == null) {
            assertTrue("still waiting for the lock", System.currentTimeMillis() < end);
            Ui.idle();
            Thread.sleep(100);
        }
        Intent intent = shadowOf(plan).getNextStartedActivityForResult().intent;
        assertEquals("0000000001", intent.getStringExtra("NR_INTERN"));
        // The numbering lock is given back once the number is taken.
        assertEquals("", one("SELECT id_sesiune FROM gene_genunit"));
        shadowOf(plan).receiveResult(intent, Activity.RESULT_CANCELED, null);

        // held again, and the server stops answering while the app waits
        stand.sql("UPDATE gene_genunit SET id_sesiune = 'ALT123', act_time = getdate()");
        // Clears earlier toasts so the waits below read only this tap's messages.
        org.robolectric.shadows.ShadowToast.reset();
        assertTrue(table(plan, "4").performClick());
        // While the lock is held the app shows this wait toast.
        Ui.waitFor("wait message", () -> "Asteptare deblocare inregistrare".equals(Ui.toast()));
        stand.server.stop();
        // Once the server is gone, the wait ends in the numbering error and no order screen opens.
        Ui.waitFor("error message", () -> Ui.toast().startsWith("Eroare la generarea urmatorului nr_intern"));
        assertNull(shadowOf(plan).getNextStartedActivityForResult());
    }

    @Test
    public void aTableTapFailingMidWayClosesTheWaitOpensNothingAndLeavesTheTablesTappable() throws Exception {
        // Order 42 is OSPATAR's on table 2, so tapping table 2 runs the lookups for an order the
        // waiter owns.
        stand.sql("INSERT INTO gest_comanda (nr_intern, tip_docum, nr_masa, cod_ospata) VALUES ('0000000042', 'COM', '2', 2)");
        PlanMasa plan = plan();
        failingTap(plan, "2", 1, false);   // the table's order lookup gets no answer
        failingTap(plan, "2", 2, false);   // the order's owner lookup gets no answer
        Ui.waitFor("the owner message", () -> "Aceasta masa este ocupata de alt ospatar 2!".equals(Ui.toast()));
        failingTap(plan, "2", 3, false);   // the order lines get no answer
        // Failed taps may leave locks behind, so all tables are unlocked before the real open.
        stand.sql("UPDATE gest_masa SET islock = 0");
        shadowOf(plan).receiveResult(openTable(plan, "2"), Activity.RESULT_CANCELED, null);
        failingTap(plan, "3", 1, true);    // the lookup throws: table 2's order must not open on table 3
        failingTap(plan, "3", 7, true);    // the server time (after the order-number counter's 5 queries) throws
        stand.sql("UPDATE gest_masa SET islock = 0");
        // Gets 0000000002 because the attempt that failed at query 7 had already taken 0000000001
        // from the counter.
        assertEquals("0000000002", openTable(plan, "3").getStringExtra("NR_INTERN"));
    }

    /** Taps a free-to-open table while the n-th query sent by the table-opening thread gets no answer
     *  (as with the server gone) or, with `interrupt`, throws; waits for the wait dialog to close. */
    private void failingTap(PlanMasa plan, String numar, int n, boolean interrupt) throws Exception {
        // Each attempt starts from unlocked tables so an earlier failure cannot block it.
        stand.sql("UPDATE gest_masa SET islock = 0");
        // The config text is saved so the server address can be swapped around the one failing
        // task and put back.
        String config = Biblio.getpConfig();
        // A one-element array so the lambda can increment the count.
        int[] sent = {0};
        // Replaces the executor that AsyncTask uses until it is reset below. Tasks submitted from
        // background threads are counted, and the n-th is handled here instead of going to the
        // thread pool.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(r -> {
            // Main-thread submissions pass through uncounted, so only queries sent from the
            // table-opening thread count; with n=2 the first is passed on and the second fails.
            if (Thread.currentThread() == android.os.Looper.getMainLooper().getThread() || ++sent[0] != n) {
                android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
            } else if (interrupt) {
                // Sets the interrupt flag on the submitting thread and leaves the task unrun.
                Thread.currentThread().interrupt();
            } else {
                // Runs the task inline with the server address pointed at port 1 on localhost,
                // then restores the real config at once.
                Biblio.setpConfig(config.replace(stand.server.apiAddress(), "127.0.0.1:1"));
                r.run();
                Biblio.setpConfig(config);
            }
        });
        assertTrue(table(plan, numar).performClick());
        // The tap shows a ProgressDialog straight away, so it is the latest dialog here.
        android.app.Dialog wait = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof android.app.ProgressDialog);
        Ui.waitFor("the wait dialog to close", () -> !wait.isShowing());
        // Restores the default executor so later taps run normally.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        assertNull(shadowOf(plan).getNextStartedActivityForResult());
    }
}
