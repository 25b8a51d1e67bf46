// STAND-IN (test support, not app code) for the company servers the MobileWaiterSL app talks to:
//  - the API server at config "SERVER NODE" (plain http, header "token", not checked here):
//      POST /generic {"interogare": "<T-SQL>"}  -> {"recordsets":[..],"recordset":[..],"output":{},"rowsAffected":[..]}
//      GET  /get_useri, GET /echo, POST /get_camere_hotel_la_data, POST /transferCamera
//  - the maker's update-password server: POST /da_pass_upg (form field cod_fiscal), which here
//    ALWAYS refuses the licence ("Eroare: ...") and is served on the same HTTP port;
//  - their SQL Server database, played by an in-memory H2 database (MODE=MSSQLServer) loaded
//    from stubs/schema.sql; the app's T-SQL is adapted on the way in by stubs.TSql;
//  - the hotel SQL Server reached with jTDS: H2's TCP server over the same database, on the
//    hotel port; the jTDS driver stand-in (net.sourceforge.jtds.jdbc.Driver in stubs/) connects to it.
// JSON answers follow the real Node/mssql server, as the app parses them: bit -> true/false, integers
// without a decimal point, decimals as numbers, datetime -> "yyyy-MM-ddTHH:mm:ss.SSSZ" with the
// database's local digits, NULL -> null, keys spelled as the select list spells them, char(n)
// values blank-padded as stored.
//
// Run in the foreground:  java stubs.StubServer [apiPort] [hotelPort] [dataFile]
//   defaults: apiPort 3000, hotelPort 1433 (SQL Server's usual port); 0 = any free port.
// In tests:  StubServer s = StubServer.start(0, 0, "/test-data.sql"); ... s.apiAddress(), s.hotelPort(), s.stop()
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class StubServer {

    /** URL options of the stand-in database: SQL Server mode, names as written, matched case-insensitively. */
    public static final String H2_OPTIONS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    /** H2 user of the stand-in database; the jTDS stand-in ignores the app's user/password. */
    public static final String H2_USER = "sa";
    public static final String H2_PASSWORD = "";

    private static final String CAMERE_SQL =
            // TipPlata_fNFC.getCamereSQL, same text; data is bound to the four '?' of the dates
            " SELECT * FROM "
            + " (SELECT hc.etaj, hc.pozitie, hc.den_cam "
            + "   ,COALESCE(p.den_parten, SPACE(20)) AS den_parten "
            + "   ,COALESCE(hs.den_stare, SPACE(20)) as den_stare "
            + "   ,hcaz.cod_cl, hcaz.nr_intern, hcaz.parin_grup, hcaz.copil_grup "
            + "   ,SPACE(40) as den_grup, CAST((0) AS bit) as grup, hcaz.ID_ORGANIZ "
            + "  FROM gest_hcazari hcaz "
            + "     LEFT JOIN gene_partener p ON p.cod_parten = hcaz.cod_cl "
            + "   ,gest_hcamere hc "
            + "     LEFT JOIN gest_hstari hs ON hs.cod_stare = hc.cod_stare "
            + "  WHERE hc.inactiv = 0 AND hc.cod_cam = hcaz.cod_cam "
            + "    AND ( hcaz.datain_rez <= ? AND hcaz.dataou_rez >= ? ) "
            + "    AND hcaz.dataou = '19000101' AND hcaz.datain > '19000101' "
            + " UNION ALL "
            + "  SELECT 99 as etaj, 99 as pozitie, 'GRUP' as den_cam "
            + "   ,COALESCE(p.den_parten, SPACE(20)) AS den_parten, SPACE(20) as den_stare "
            + "   ,hcaz.cod_cl, hcaz.nr_intern, CAST((0) AS bit) as parin_grup, CAST((0) AS bit) as copil_grup "
            + "   ,hcaz.den_grup, CAST((1) AS bit) as grup, hcaz.ID_ORGANIZ "
            + "  FROM gest_hgrupuri hcaz "
            + "     LEFT JOIN gene_partener p ON p.cod_parten = hcaz.cod_cl "
            + "  WHERE hcaz.inchis = 0 AND hcaz.caz_fact = 0 "
            + "    AND ( hcaz.datain_rez <= ? AND hcaz.dataou_rez >= ? ) "
            + " ) a "
            + "WHERE 1=1 ";

    private static final String USERI_SQL =
            // users of application 2; passwords are stored encoded (Biblio.decode)
            "SELECT acc.UserName AS UserName, acc.userpass AS userpass, acc.userpass2 AS userpass2,"
            + " r.abreviere AS abreviere, u.iduser AS iduser, u.idacc AS idacc"
            + " FROM adminsl..gene_user u, adminsl..gene_accuser acc, adminsl..gene_rol r"
            + " WHERE u.idapplic = 2 AND u.idacc = acc.idacc AND u.idrol = r.idrol"
            + " ORDER BY acc.UserName";

    private final int apiPort;
    private final int hotelPort;
    private final String dbUrl;
    private final Connection keeper;
    private final HttpServer http;
    private final org.h2.tools.Server tcp;
    private final ExecutorService pool;

    // ------------------------------------------------------------------ life cycle

    /** Starts the stand-ins on 127.0.0.1 with a fresh database (0 = any free port), then loads a data file (classpath resource or path). */
    public static StubServer start(int apiPort, int hotelPort, String dataFile) throws Exception {
        StubServer s = new StubServer(apiPort, hotelPort);
        if (dataFile != null && !dataFile.isEmpty()) {
            try {
                s.loadScript(dataFile);
            } catch (Exception e) {
                s.stop();
                throw e;
            }
        }
        return s;
    }

    static {
        // H2's TCP server listens on loopback only, like the HTTP server (read by H2 once, at first use)
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", "127.0.0.1");
        }
    }

    private StubServer(int apiPortWanted, int hotelPortWanted) throws Exception {
        int hp = hotelPortWanted == 0 ? freePort() : hotelPortWanted;
        this.hotelPort = hp;
        // the jTDS stand-in finds this database from the hotel port alone: mem:stub<hotelPort>
        this.dbUrl = "jdbc:h2:mem:stub" + hp + H2_OPTIONS + ";DB_CLOSE_DELAY=-1";
        this.keeper = connect();
        org.h2.tools.Server tcpServer = null;
        HttpServer httpServer = null;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        try {
            resetDatabase();
            tcpServer = org.h2.tools.Server.createTcpServer("-tcpPort", String.valueOf(hp), "-tcpDaemon").start();
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), apiPortWanted), 50);
        } catch (Exception e) {
            if (tcpServer != null) {
                tcpServer.stop();
            }
            pool.shutdownNow();
            shutdownDatabase(keeper);
            throw e;
        }
        this.tcp = tcpServer;
        this.http = httpServer;
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        this.apiPort = http.getAddress().getPort();
    }

    public int hotelPort() {
        return hotelPort;
    }

    /** "127.0.0.1:port", the value for the app's config key SERVER NODE (and SERVER ACTUALIZARI). */
    public String apiAddress() {
        return "127.0.0.1:" + apiPort;
    }

    /** Stops HTTP and TCP servers and throws the database away. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        tcp.stop();
        shutdownDatabase(keeper);
    }

    private static void shutdownDatabase(Connection keeper) {
        try (Statement st = keeper.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
            // already closed
        }
        try {
            keeper.close();
        } catch (SQLException e) {
            // ignore
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private Connection connect() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", H2_USER);
        p.setProperty("password", H2_PASSWORD);
        // the H2 driver directly, not DriverManager (class loader checks under Robolectric)
        return new org.h2.Driver().connect(dbUrl, p);
    }

    private void resetDatabase() throws Exception {
        try (Statement st = keeper.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        }
        loadScript("/stubs/schema.sql");
    }

    // ------------------------------------------------------------------ API for tests

    /** Runs seed SQL (one or several T-SQL statements) through the same adaptation. */
    public void execute(String sql) throws SQLException {
        try (Connection c = connect()) {
            run(c, sql);
        }
    }

    /** Rows of the first result set of sql, keyed as in the JSON answer; values as JDBC gives them. */
    public List<Map<String, Object>> query(String sql) throws SQLException {
        try (Connection c = connect()) {
            Result r = run(c, sql);
            return r.rows == null ? new ArrayList<>() : r.rows;
        }
    }

    /** The JSON body /generic answers for sql (throws on an SQL error). */
    private String generic(String sql) throws SQLException {
        try (Connection c = connect()) {
            return run(c, sql).toJson();
        }
    }

    /** Runs a script: a classpath resource ("/stubs/example-data.sql") or else a file path. */
    public void loadScript(String resourceOrPath) throws IOException, SQLException {
        String text = readScript(resourceOrPath);
        execute(text);
    }

    static String readScript(String resourceOrPath) throws IOException {
        String res = resourceOrPath.startsWith("/") ? resourceOrPath : "/" + resourceOrPath;
        InputStream in = StubServer.class.getResourceAsStream(res);
        if (in == null) {
            File f = new File(resourceOrPath);
            if (!f.exists() && resourceOrPath.startsWith("/stubs/")) {
                f = new File(resourceOrPath.substring(1)); // stubs/schema.sql from the project root
            }
            if (!f.exists()) {
                throw new IOException("script not found (classpath or file): " + resourceOrPath);
            }
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        try (InputStream is = in) {
            return new String(readAll(is), StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------ running SQL

    /** Outcome of one request: the first result set and the count per statement. */
    static final class Result {
        List<Map<String, Object>> rows;
        final List<List<Map<String, Object>>> sets = new ArrayList<>();
        final List<Long> counts = new ArrayList<>();

        String toJson() {
            StringBuilder sb = new StringBuilder("{\"recordsets\":[");
            for (int i = 0; i < sets.size(); i++) {
                sb.append(i == 0 ? "" : ",");
                Json.write(sb, sets.get(i));
            }
            sb.append("],\"recordset\":");
            Json.write(sb, rows == null ? new ArrayList<>() : rows);
            sb.append(",\"output\":{},\"rowsAffected\":");
            Json.write(sb, counts);
            return sb.append('}').toString();
        }
    }

    /** Splits sql into statements, adapts and runs each (auto-commit, stops at the first error). */
    static Result run(Connection c, String sql) throws SQLException {
        Result r = new Result();
        for (String stmt : TSql.split(sql)) {
            String h2 = TSql.translate(stmt);
            try (Statement st = c.createStatement()) {
                if (st.execute(h2)) {
                    try (ResultSet rs = st.getResultSet()) {
                        List<Map<String, Object>> rows = readRows(rs, stmt);
                        r.sets.add(rows);
                        r.counts.add((long) rows.size());
                        if (r.rows == null) {
                            r.rows = rows;
                        }
                    }
                } else {
                    r.counts.add(st.getLargeUpdateCount());
                }
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + "\n  T-SQL: " + stmt + "\n  H2:    " + h2, e.getSQLState(), e);
            }
        }
        return r;
    }

    static List<Map<String, Object>> readRows(ResultSet rs, String stmt) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] keys = new String[n];
        String[] spelled = TSql.selectListSpellings(stmt, n);
        for (int i = 0; i < n; i++) {
            keys[i] = spelled != null && spelled[i] != null ? spelled[i] : md.getColumnLabel(i + 1);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof Clob) {
                    v = rs.getString(i + 1);
                } else if (v != null && md.getColumnType(i + 1) == Types.BOOLEAN && !(v instanceof Boolean)) {
                    v = rs.getBoolean(i + 1);
                }
                // a name given twice becomes a list of values, as node-mssql does
                if (row.containsKey(keys[i])) {
                    Object old = row.get(keys[i]);
                    List<Object> list;
                    if (old instanceof MultiValue) {
                        list = (MultiValue) old;
                    } else {
                        list = new MultiValue();
                        list.add(old);
                    }
                    list.add(v);
                    row.put(keys[i], list);
                } else {
                    row.put(keys[i], v);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** Values of a column name repeated in one select list. */
    static final class MultiValue extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    // ------------------------------------------------------------------ JSON

    /** Writes JSON as the real server's JSON.stringify of node-mssql rows would. */
    static final class Json {
        private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(first ? "" : ",").append(JSONObject.quote(String.valueOf(e.getKey()))).append(':');
                    write(sb, e.getValue());
                    first = false;
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    sb.append(first ? "" : ",");
                    write(sb, o);
                    first = false;
                }
                sb.append(']');
            } else if (v instanceof Boolean) {
                sb.append(v.toString());
            } else if (v instanceof Number) {
                sb.append(number((Number) v));
            } else if (v instanceof java.sql.Timestamp) {
                sb.append('"').append(ISO.format(((java.sql.Timestamp) v).toLocalDateTime())).append('"');
            } else if (v instanceof java.sql.Date) {
                sb.append('"').append(ISO.format(((java.sql.Date) v).toLocalDate().atStartOfDay())).append('"');
            } else if (v instanceof java.sql.Time) {
                sb.append('"').append(ISO.format(((java.sql.Time) v).toLocalTime().atDate(LocalDate.of(1970, 1, 1)))).append('"');
            } else if (v instanceof LocalDateTime) {
                sb.append('"').append(ISO.format((LocalDateTime) v)).append('"');
            } else if (v instanceof LocalDate) {
                sb.append('"').append(ISO.format(((LocalDate) v).atStartOfDay())).append('"');
            } else if (v instanceof LocalTime) {
                sb.append('"').append(ISO.format(((LocalTime) v).atDate(LocalDate.of(1970, 1, 1)))).append('"');
            } else if (v instanceof OffsetDateTime) {
                sb.append('"').append(ISO.format(((OffsetDateTime) v).toLocalDateTime())).append('"');
            } else if (v instanceof java.util.Date) {
                sb.append('"').append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format((java.util.Date) v)).append('"');
            } else if (v instanceof byte[]) {
                sb.append("{\"type\":\"Buffer\",\"data\":[");
                byte[] b = (byte[]) v;
                for (int i = 0; i < b.length; i++) {
                    sb.append(i == 0 ? "" : ",").append(b[i] & 0xFF);
                }
                sb.append("]}");
            } else {
                sb.append(JSONObject.quote(v.toString()));
            }
        }

        /** A number as JavaScript prints it: 10, 12.5, -1 (no "10.00", no exponent). */
        static String number(Number n) {
            if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte
                    || n instanceof BigInteger) {
                return n.toString();
            }
            BigDecimal bd;
            if (n instanceof BigDecimal) {
                bd = (BigDecimal) n;
            } else {
                double d = n.doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return "null";
                }
                bd = BigDecimal.valueOf(d);
            }
            if (bd.signum() == 0) {
                return "0";
            }
            bd = bd.stripTrailingZeros();
            return bd.scale() <= 0 ? bd.toBigInteger().toString() : bd.toPlainString();
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            byte[] body = readAll(ex.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8);
            switch (path) {
                case "/generic":
                    generic(ex, text);
                    return;
                case "/get_useri":
                    json(ex, 200, generic(USERI_SQL));
                    return;
                case "/echo":
                    json(ex, 200, generic("SELECT getdate() AS echo"));
                    return;
                case "/get_camere_hotel_la_data":
                    json(ex, 200, camere(text));
                    return;
                case "/transferCamera":
                    json(ex, 200, transferCamera(text));
                    return;
                case "/da_pass_upg":
                    // the licence check of the app's maker: this stand-in always refuses
                    send(ex, 200, "text/plain; charset=utf-8", "Eroare: nu exista contract activ");
                    return;
                default:
                    send(ex, 404, "text/plain; charset=utf-8", "Cannot " + method + " " + path);
            }
        } catch (Exception e) {
            System.err.println("[stub-api] " + method + " " + path + ": " + e.getMessage());
            JSONObject err = new JSONObject();
            try {
                err.put("error", String.valueOf(e.getMessage()));
            } catch (org.json.JSONException je) {
                // cannot happen for a string
            }
            json(ex, 500, err.toString());
        }
    }

    private void generic(HttpExchange ex, String body) throws Exception {
        String sql = "";
        if (!body.trim().isEmpty()) {
            sql = new JSONObject(body).optString("interogare", "");
        }
        json(ex, 200, generic(sql));
    }

    private String camere(String body) throws Exception {
        JSONObject p = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        String data = p.optString("data", new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
        String idOrganiz = p.optString("id_organiz", "");
        String search = p.optString("searchTxt", "");
        StringBuilder sql = new StringBuilder(CAMERE_SQL);
        List<String> params = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            params.add(data);
        }
        if (!search.isEmpty()) {
            sql.append("AND (a.den_cam = ? OR a.den_parten LIKE ?) ");
            params.add(search);
            params.add("%" + search + "%");
        }
        if (!idOrganiz.isEmpty()) {
            sql.append(" AND a.id_organiz = ? ");
            params.add(idOrganiz);
        }
        sql.append("ORDER BY etaj, pozitie ");
        try (Connection c = connect();
                PreparedStatement ps = c.prepareStatement(TSql.translate(sql.toString()))) {
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            Result r = new Result();
            try (ResultSet rs = ps.executeQuery()) {
                r.rows = readRows(rs, sql.toString());
            }
            r.sets.add(r.rows);
            r.counts.add((long) r.rows.size());
            return r.toJson();
        }
    }

    private String transferCamera(String body) throws Exception {
        JSONObject p = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        try (Connection c = connect();
                PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO gest_htransfer (nri_comanda, grup, nri_cazare) VALUES (?, ?, ?)")) {
            ps.setString(1, p.optString("nri_comanda", ""));
            ps.setString(2, p.optString("grup", ""));
            ps.setString(3, p.optString("nri_cazare", ""));
            int n = ps.executeUpdate();
            return "{\"recordsets\":[],\"recordset\":[],\"output\":{},\"rowsAffected\":[" + n + "]}";
        }
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ main

    /**
     * Foreground service: args [apiPort] [hotelPort] [dataFile]; defaults 3000 and 1433
     * (SQL Server's usual port), no data file. Stops on Ctrl-C.
     */
    public static void main(String[] args) throws Exception {
        int api = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        int hotel = args.length > 1 ? Integer.parseInt(args[1]) : 1433;
        String data = args.length > 2 ? args[2] : null;
        StubServer s = start(api, hotel, data);
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.stop();
            done.countDown();
        }));
        System.out.println("Stand-in API server  : http://" + s.apiAddress()
                + "  (config SERVER NODE=" + s.apiAddress() + ", SERVER ACTUALIZARI=" + s.apiAddress() + ")");
        System.out.println("Stand-in hotel server: 127.0.0.1:" + s.hotelPort()
                + "  (config IP SERVER HOTEL=127.0.0.1, PORT SERVER HOTEL=" + s.hotelPort() + "; H2 database mem:stub"
                + s.hotelPort() + ")");
        System.out.println(data == null ? "No data file loaded (schema only)." : "Loaded " + data + ".");
        System.out.println("Ctrl-C to stop.");
        done.await();
    }
}
