package com.example.mobilewaitersl;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import stubs.StubServer;

/**
 * Test rule: the stand-in servers on free ports with the test data, and the app's own config
 * file pointing at them (plus the lines a test adds), as a user would set it on Configurari.
 */
class Stand extends ExternalResource {

    StubServer server;
    private final String[] config;

    Stand(String... config) {
        this.config = config;
    }

    @Override
    protected void before() throws Throwable {
        // Port 0 means any free port, so each test gets its own API and hotel ports.
        server = StubServer.start(0, 0, "/test-data.sql");
        StringBuilder text = new StringBuilder("SERVER NODE=" + server.apiAddress()
                + "\nSERVER ACTUALIZARI=" + server.apiAddress()
                + "\nIP SERVER HOTEL=127.0.0.1\nPORT SERVER HOTEL=" + server.hotelPort());
        // Lines passed to the constructor come after the server lines.
        for (String line : config) text.append('\n').append(line);
        writeConfig(text.toString());
        // The list is static, so it is emptied here or order lines would carry over from an
        // earlier test.
        sconsum2.arPozCom.clear();
    }

    @Override
    protected void after() {
        server.stop();
    }

    static void writeConfig(String text) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = ctx.openFileOutput("config", Context.MODE_PRIVATE)) {
            // Written in the platform's default charset.
            out.write(text.getBytes());
        }
    }

    void sql(String sql) throws Exception {
        server.execute(sql);
    }

    List<Map<String, Object>> rows(String sql) throws Exception {
        return server.query(sql);
    }

    /** From the main screen: Utilizator, choose the user, type the password, Accept. */
    SelUser selUser(String user, String password) {
        MainActivity main = Ui.start(MainActivity.class);
        Ui.click(main, R.id.cmdSelUser);
        SelUser sel = Ui.next(main, SelUser.class);
        ListView list = sel.findViewById(R.id.lstUseri);
        // If no item matches, i ends equal to the item count, a position past the end of the list.
        int i = 0;
        while (i < list.getCount() && !list.getItemAtPosition(i).toString().trim().equals(user)) i++;
        list.performItemClick(null, i, i);
        Ui.type(sel, R.id.txtParola, password);
        Ui.click(sel, R.id.cmdAccept);
        return sel;
    }

    /** Logs in and opens the table plan. */
    PlanMasa login(String user, String password) {
        SelUser sel = selUser(user, password);
        PlanMasa plan = Ui.next(sel, PlanMasa.class);
        assertNotNull(plan);
        // Runs what the plan posted on start, so a test sees it filled in.
        Ui.idle();
        return plan;
    }
}
