// STAND-IN (test support, not app code): the T-SQL dialect of the company's SQL Server,
// as far as the MobileWaiterSL app uses it, adapted for the H2 database that stands in for it
// (H2 runs in MODE=MSSQLServer, with the URL options in StubServer.H2_OPTIONS).
// The app's SQL is never changed: every text it sends passes through split() and translate()
// here before H2 sees it. The static functions at the bottom are installed in H2 as the
// SQL Server functions H2 lacks (REPLICATE, dbo.PrelMemo) or treats differently (LEN).
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TSql {

    private TSql() {
    }

    // ------------------------------------------------------------------ masking
    // String literals, quoted identifiers and comments are replaced by placeholders
    // (\uE000 n \uE001) while statements are split and rewritten, so nothing inside them
    // is ever touched; unmask() puts them back.

    private static final char OPEN = '\uE000';
    private static final char CLOSE = '\uE001';
    private static final Pattern PLACEHOLDER = Pattern.compile(OPEN + "(\\d+)" + CLOSE);

    static final class Masked {
        final String text;
        final List<String> parts;

        Masked(String text, List<String> parts) {
            this.text = text;
            this.parts = parts;
        }

        String unmask(String s) {
            Matcher m = PLACEHOLDER.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(parts.get(Integer.parseInt(m.group(1)))));
            }
            m.appendTail(sb);
            return sb.toString();
        }
    }

    static Masked mask(String sql) {
        StringBuilder out = new StringBuilder();
        List<String> parts = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int end = -1;
            if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (sql.charAt(j) == '\'') {
                        if (j + 1 < n && sql.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                end = Math.min(j + 1, n);
            } else if (c == '"' || c == '[') {
                int j = sql.indexOf(c == '"' ? '"' : ']', i + 1);
                end = j < 0 ? n : j + 1;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int j = sql.indexOf('\n', i);
                end = j < 0 ? n : j;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int j = sql.indexOf("*/", i + 2);
                end = j < 0 ? n : j + 2;
            } else if (c == '$' && i + 1 < n && sql.charAt(i + 1) == '$') {
                int j = sql.indexOf("$$", i + 2);
                end = j < 0 ? n : j + 2;
            }
            if (end < 0) {
                out.append(c);
                i++;
            } else {
                out.append(OPEN).append(parts.size()).append(CLOSE);
                parts.add(sql.substring(i, end));
                i = end;
            }
        }
        return new Masked(out.toString(), parts);
    }

    // ------------------------------------------------------------------ splitting

    private static final Set<String> DML = new HashSet<>(Arrays.asList("SELECT", "INSERT", "UPDATE", "DELETE"));
    private static final Set<String> SET_OPS = new HashSet<>(Arrays.asList("UNION", "ALL", "EXCEPT", "INTERSECT"));

    /**
     * Splits one request into its statements, as SQL Server reads a batch: at ';' and, between
     * DML statements written without ';' (e.g. "UPDATE ... UPDATE ..."), before a top-level
     * SELECT/INSERT/UPDATE/DELETE keyword (not inside parentheses, not the SELECT of a UNION or
     * of an INSERT ... SELECT). Statements not starting with a DML keyword (CREATE, SET, ...)
     * are split at ';' only. Blank statements are dropped, so "" and "   " give an empty list.
     */
    public static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        if (sql == null) {
            return out;
        }
        Masked m = mask(sql);
        String t = m.text;
        int n = t.length();
        int depth = 0;
        int start = 0;
        String first = null;
        String prev = null;
        boolean sawValues = false;
        int i = 0;
        while (i < n) {
            char c = t.charAt(i);
            if (c == OPEN) {
                i = t.indexOf(CLOSE, i) + 1;
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth = Math.max(0, depth - 1);
            } else if (c == ';' && depth == 0) {
                add(out, m, t.substring(start, i));
                start = i + 1;
                first = null;
                prev = null;
                sawValues = false;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(t.charAt(j)) || "_@#$".indexOf(t.charAt(j)) >= 0)) {
                    j++;
                }
                boolean qualified = i > 0 && t.charAt(i - 1) == '.';
                String w = t.substring(i, j).toUpperCase(Locale.ROOT);
                if (depth == 0 && !qualified && Character.isLetter(c)) {
                    if (first == null) {
                        first = w;
                    } else if (DML.contains(w) && DML.contains(first)) {
                        boolean cut = true;
                        if (w.equals("SELECT") && (prev != null && SET_OPS.contains(prev))) {
                            cut = false;
                        }
                        if (w.equals("SELECT") && first.equals("INSERT") && !sawValues) {
                            cut = false;
                        }
                        if (cut) {
                            add(out, m, t.substring(start, i));
                            start = i;
                            first = w;
                            sawValues = false;
                        }
                    }
                    if (w.equals("VALUES")) {
                        sawValues = true;
                    }
                    prev = w;
                }
                i = j;
                continue;
            }
            i++;
        }
        add(out, m, t.substring(start));
        return out;
    }

    private static void add(List<String> out, Masked m, String piece) {
        String s = m.unmask(piece).trim();
        if (!s.isEmpty() && !isOnlyComments(s)) {
            out.add(s);
        }
    }

    private static boolean isOnlyComments(String s) {
        return s.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("--[^\\n]*", "").trim().isEmpty();
    }

    // ------------------------------------------------------------------ translation

    private static final Pattern DB_DOT_DOT = Pattern.compile("\\b(\\w+)\\s*\\.\\.\\s*(\\w+)");
    private static final Pattern LEN = Pattern.compile("(?i)(?<![\\w.])LEN\\s*\\(");
    private static final Pattern CAST_CHAR = Pattern.compile("(?i)\\bAS\\s+(N?CHAR)\\s*\\)");
    private static final Pattern CONVERT_CHAR = Pattern.compile("(?i)\\bCONVERT\\s*\\(\\s*(N?CHAR)\\s*,");

    /**
     * Rewrites ONE T-SQL statement into what H2 (MODE=MSSQLServer) runs the same way:
     * - {@code db..table}: {@code adminsl..x} becomes schema {@code adminsl.x}; any other database
     *   name is taken as the restaurant database itself (tables in the default schema);
     * - {@code LEN(} becomes {@code LEN_T(}, which ignores trailing blanks as SQL Server's LEN does;
     * - {@code CAST(x AS char)} / {@code CONVERT(char, x)} without a length get SQL Server's
     *   default length 30 (H2 would make it char(1));
     * - a UNION whose ORDER BY names a column of the first branch by its source name
     *   (ORDER BY nr_masa after {@code c.nr_masa AS numar}) orders by that output column.
     * REPLICATE, dbo.PrelMemo and LEN_T are functions installed by schema.sql (see below).
     */
    public static String translate(String stmt) {
        Masked m = mask(stmt);
        String t = m.text;
        Matcher dd = DB_DOT_DOT.matcher(t);
        StringBuilder sb = new StringBuilder();
        while (dd.find()) {
            String db = dd.group(1);
            String repl = db.equalsIgnoreCase("adminsl") ? "adminsl." + dd.group(2) : dd.group(2);
            dd.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        dd.appendTail(sb);
        t = sb.toString();
        t = LEN.matcher(t).replaceAll("LEN_T(");
        t = CAST_CHAR.matcher(t).replaceAll("AS $1(30))");
        t = CONVERT_CHAR.matcher(t).replaceAll("CONVERT($1(30),");
        t = fixUnionOrderBy(t);
        return m.unmask(t);
    }

    /** For JDBC callers (the jTDS stand-in): split, translate each statement, join with ';'. */
    public static String forJdbc(String sql) {
        List<String> parts = split(sql);
        if (parts.size() == 1) {
            return translate(parts.get(0));
        }
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(";\n");
            }
            sb.append(translate(p));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ select lists

    /** Top-level word positions in masked text: returns index of the word or -1. */
    private static int findTopLevel(String t, int from, String word) {
        int depth = 0;
        int n = t.length();
        int i = from;
        while (i < n) {
            char c = t.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(t.charAt(j)) || t.charAt(j) == '_')) {
                    j++;
                }
                if (depth == 0 && t.substring(i, j).equalsIgnoreCase(word) && (i == 0 || t.charAt(i - 1) != '.')) {
                    return i;
                }
                i = j;
                continue;
            }
            i++;
        }
        return -1;
    }

    private static List<String> splitTopLevel(String s, char sep) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == sep && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    private static final Pattern SELECT_HEAD = Pattern.compile(
            "(?is)^\\s*SELECT\\s+(?:(?:DISTINCT|ALL)\\s+)?(?:TOP\\s*(?:\\(\\s*\\d+\\s*\\)|\\d+)\\s+(?:PERCENT\\s+)?)?");
    private static final Pattern PLAIN_COLUMN = Pattern.compile("(?s)^(?:\\w+\\s*\\.\\s*)*(\\w+)$");
    private static final Pattern ALIASED = Pattern.compile("(?is)^(.*?)\\s+(?:AS\\s+)?(\\w+)$");

    /** Items of the first (top-level) select list of a masked statement, or null. */
    static List<String> selectItems(String masked) {
        Matcher h = SELECT_HEAD.matcher(masked);
        if (!h.find()) {
            return null;
        }
        int from = h.end();
        int end = masked.length();
        for (String stop : new String[] {"FROM", "UNION", "EXCEPT", "INTERSECT", "ORDER", "WHERE", "INTO"}) {
            int p = findTopLevel(masked, from, stop);
            if (p >= 0 && p < end) {
                end = p;
            }
        }
        List<String> items = new ArrayList<>();
        for (String it : splitTopLevel(masked.substring(from, end), ',')) {
            items.add(it.trim());
        }
        return items;
    }

    /** {source column name or null, output name or null} of one select-list item. */
    static String[] itemNames(String item) {
        Matcher p = PLAIN_COLUMN.matcher(item);
        if (p.find()) {
            return new String[] {p.group(1), p.group(1)};
        }
        Matcher a = ALIASED.matcher(item);
        if (a.find()) {
            String expr = a.group(1).trim();
            String alias = a.group(2);
            boolean hasAs = item.substring(0, a.start(2)).trim().toUpperCase(Locale.ROOT).endsWith(" AS")
                    || item.substring(0, a.start(2)).trim().equalsIgnoreCase("AS");
            if (expr.toUpperCase(Locale.ROOT).endsWith(" AS")) {
                expr = expr.substring(0, expr.length() - 3).trim();
            }
            Matcher pe = PLAIN_COLUMN.matcher(expr);
            if (pe.find()) {
                return new String[] {pe.group(1), alias};
            }
            if (hasAs) {
                return new String[] {null, alias};
            }
        }
        return new String[] {null, null};
    }

    /**
     * The JSON keys SQL Server would give the columns of the result of {@code stmt}: for a plain
     * column reference ({@code p.NUMEPLAN}) the spelling of the select list (H2 reports the
     * declared spelling). Entries are null where H2's own label is already right (aliases,
     * unaliased expressions, which both SQL Server and H2 in MSSQL mode label ""), and the
     * whole answer is null when the select list cannot be matched to the columns (SELECT *).
     */
    public static String[] selectListSpellings(String stmt, int columnCount) {
        Masked m = mask(stmt);
        List<String> items = selectItems(m.text);
        if (items == null || items.size() != columnCount) {
            return null;
        }
        String[] out = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            String item = items.get(i);
            if (item.contains("*")) {
                return null;
            }
            Matcher p = PLAIN_COLUMN.matcher(item);
            if (p.find()) {
                out[i] = p.group(1);
            }
        }
        return out;
    }

    private static final Pattern ORDER_ITEM = Pattern.compile("(?is)^\\s*((?:\\w+\\s*\\.\\s*)?(\\w+))(\\s+(?:ASC|DESC))?\\s*$");

    static String fixUnionOrderBy(String t) {
        if (findTopLevel(t, 0, "UNION") < 0) {
            return t;
        }
        int ob = -1;
        int from = 0;
        while (true) {
            int p = findTopLevel(t, from, "ORDER");
            if (p < 0) {
                break;
            }
            ob = p;
            from = p + 5;
        }
        if (ob < 0) {
            return t;
        }
        int by = findTopLevel(t, ob + 5, "BY");
        if (by < 0) {
            return t;
        }
        List<String> items = selectItems(t);
        if (items == null) {
            return t;
        }
        List<String[]> names = new ArrayList<>();
        for (String it : items) {
            names.add(itemNames(it));
        }
        String head = t.substring(0, by + 2);
        List<String> order = splitTopLevel(t.substring(by + 2), ',');
        StringBuilder sb = new StringBuilder(head);
        for (int k = 0; k < order.size(); k++) {
            String o = order.get(k);
            Matcher om = ORDER_ITEM.matcher(o);
            if (om.find()) {
                String name = om.group(2);
                boolean isOutput = false;
                String replacement = null;
                for (String[] nm : names) {
                    if (nm[1] != null && nm[1].equalsIgnoreCase(name)) {
                        isOutput = true;
                    }
                }
                if (!isOutput) {
                    for (String[] nm : names) {
                        if (nm[0] != null && nm[0].equalsIgnoreCase(name) && nm[1] != null) {
                            replacement = nm[1];
                            break;
                        }
                    }
                }
                if (replacement != null) {
                    o = " " + replacement + (om.group(3) == null ? "" : om.group(3)) + " ";
                } else if (isOutput && !om.group(1).equals(name)) {
                    o = " " + name + (om.group(3) == null ? "" : om.group(3)) + " ";
                }
            }
            sb.append(k == 0 ? "" : ",").append(o);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ SQL Server functions for H2

    /** SQL Server REPLICATE(text, n). */
    public static String replicate(String s, Integer n) {
        if (s == null || n == null || n < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** SQL Server LEN(text): length without trailing blanks. Installed as LEN_T. */
    public static Integer lenT(String s) {
        if (s == null) {
            return null;
        }
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ') {
            e--;
        }
        return e;
    }

    /**
     * The company's scalar function dbo.PrelMemo(memo, key, len): the text after the first
     * occurrence of key (case-insensitive) up to the next CR/LF or the end, cut to len
     * characters; '' (never NULL) when memo is NULL/empty or key is absent.
     */
    public static String prelMemo(String memo, String key, Integer len) {
        if (memo == null || memo.isEmpty() || key == null || key.isEmpty()) {
            return "";
        }
        int p = memo.toLowerCase(Locale.ROOT).indexOf(key.toLowerCase(Locale.ROOT));
        if (p < 0) {
            return "";
        }
        String rest = memo.substring(p + key.length());
        int cr = rest.indexOf('\r');
        int lf = rest.indexOf('\n');
        int e = cr < 0 ? lf : (lf < 0 ? cr : Math.min(cr, lf));
        if (e >= 0) {
            rest = rest.substring(0, e);
        }
        if (len != null && len >= 0 && rest.length() > len) {
            rest = rest.substring(0, len);
        }
        return rest;
    }
}
