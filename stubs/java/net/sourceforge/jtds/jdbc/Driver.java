// STAND-IN (test support, not the real jTDS) for the jTDS JDBC driver class
// net.sourceforge.jtds.jdbc.Driver that Biblio.conectareSQL loads to reach the hotel SQL Server.
// The real jTDS speaks only SQL Server's wire protocol (TDS), which nothing here serves; this
// class instead accepts the same URLs,
//     jdbc:jtds:sqlserver://ip:port;instance=...;DataBaseName=...
// and connects to the H2 TCP server that stubs.StubServer runs on that hotel port, over the
// stand-in database, which is named after the port:
//     jdbc:h2:tcp://ip:port/mem:stub<port>
// The app's user and password are ignored (the stand-in database has one user). Every SQL text
// goes through the same T-SQL adaptation as the HTTP side (stubs.TSql.forJdbc), and getString
// on a bit column answers "1"/"0" as jTDS does.
package net.sourceforge.jtds.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import stubs.StubServer;
import stubs.TSql;

public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:jtds:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Driver() {
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** jdbc:jtds:sqlserver://host[:port][/db][;prop=value...] -> the H2 URL of the stand-in. */
    public static String h2Url(String url) {
        String rest = url.substring(PREFIX.length());
        int end = rest.length();
        for (char c : new char[] {';', '/'}) {
            int p = rest.indexOf(c);
            if (p >= 0 && p < end) {
                end = p;
            }
        }
        String hostPort = rest.substring(0, end);
        String host = hostPort;
        int port = 1433;
        int colon = hostPort.lastIndexOf(':');
        if (colon >= 0) {
            host = hostPort.substring(0, colon);
            port = Integer.parseInt(hostPort.substring(colon + 1).trim());
        }
        return "jdbc:h2:tcp://" + host + ":" + port + "/mem:stub" + port + StubServer.H2_OPTIONS;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties p = new Properties();
        p.setProperty("user", StubServer.H2_USER);
        p.setProperty("password", StubServer.H2_PASSWORD);
        // the H2 driver directly, not DriverManager (class loader checks under Robolectric)
        Connection c = new org.h2.Driver().connect(h2Url(url), p);
        return wrapConnection(c);
    }

    // ------------------------------------------------------------------ proxies

    private static Object invoke(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static void translateFirstArg(Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof String) {
            args[0] = TSql.forJdbc((String) args[0]);
        }
    }

    static Connection wrapConnection(Connection real) {
        Connection[] self = new Connection[1];
        InvocationHandler h = (proxy, m, args) -> {
            String n = m.getName();
            if (n.equals("prepareStatement") || n.equals("prepareCall") || n.equals("nativeSQL")) {
                translateFirstArg(args);
            }
            Object r = invoke(real, m, args);
            if (r instanceof Statement) {
                return wrapStatement((Statement) r, self[0]);
            }
            return r;
        };
        self[0] = (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {Connection.class}, h);
        return self[0];
    }

    static Statement wrapStatement(Statement real, Connection conn) {
        Class<?> type = real instanceof CallableStatement ? CallableStatement.class
                : real instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        Statement[] self = new Statement[1];
        InvocationHandler h = (proxy, m, args) -> {
            String n = m.getName();
            if (n.equals("getConnection")) {
                return conn;
            }
            if (n.startsWith("execute") || n.equals("addBatch")) {
                translateFirstArg(args);
            }
            Object r = invoke(real, m, args);
            if (r instanceof ResultSet) {
                return wrapResultSet((ResultSet) r, self[0]);
            }
            return r;
        };
        self[0] = (Statement) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {type}, h);
        return self[0];
    }

    static ResultSet wrapResultSet(ResultSet real, Statement stmt) {
        InvocationHandler h = (proxy, m, args) -> {
            String n = m.getName();
            if (n.equals("getStatement")) {
                return stmt;
            }
            if (n.equals("getString") && args != null && args.length == 1) {
                int col = args[0] instanceof Integer ? (Integer) args[0] : real.findColumn((String) args[0]);
                if (real.getMetaData().getColumnType(col) == Types.BOOLEAN) {
                    boolean b = real.getBoolean(col);
                    return real.wasNull() ? null : (b ? "1" : "0");
                }
            }
            return invoke(real, m, args);
        };
        return (ResultSet) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {ResultSet.class}, h);
    }

    // ------------------------------------------------------------------ java.sql.Driver

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 3;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
