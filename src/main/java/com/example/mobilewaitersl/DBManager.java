/*
 * Wraps one writable SQLite connection from DatabaseHelper for two tables. userlogin holds rows of
 * iduser, idacc, user and pass. The table named by DatabaseHelper.TABLE_NAME holds rows of cod,
 * k_tva, cod_gest and suma. open must be called before any query or insert, because it creates
 * both the helper and the database handle; close releases them.
 */
package com.example.mobilewaitersl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;

public class DBManager {

    private DatabaseHelper dbHelper;

    public static final String TABLE_USERLOGIN ="userlogin";
    public static final String KEY_ID = "id";

    private Context context;

    private SQLiteDatabase database;

    public DBManager(Context c) {
        context = c;
    }

    /**
     * Returns this, so a caller can chain new DBManager(ctx).open().
     */
    public DBManager open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * The caller owns the returned cursor and must close it. Unlike fetch, this cursor is not
     * moved to the first row.
     */
    public Cursor getUserlogins()
    {
        Cursor cur = database.query(TABLE_USERLOGIN, new String[] { KEY_ID,"iduser","idacc","user","pass" }, null, null, null, null,null);
        return cur;
    }

    public long add_userlogin(String iduser, String idacc, String user, String pass) {
        ContentValues insVal = new ContentValues();

        insVal.put("iduser", iduser);
        insVal.put("idacc", idacc);
        insVal.put("user", user);
        insVal.put("pass", pass);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        return database.insert(TABLE_USERLOGIN, null, insVal);
    }

    public boolean del_userlogin()
    {
        // The "1=1" clause removes every row and still yields a count, so true means at least one
        // row was removed.
        return database.delete(TABLE_USERLOGIN, "1=1", null) > 0;
    }

    public void insert(String cod,int tva, String cod_gest,BigDecimal suma) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DatabaseHelper.COD, cod);
        contentValue.put(DatabaseHelper.K_TVA, tva);
        contentValue.put(DatabaseHelper.COD_GEST, cod_gest);
        // The BigDecimal is stored as a double, so digits beyond double precision are lost.
        contentValue.put(DatabaseHelper.SUMA, suma.doubleValue());
        database.insert(DatabaseHelper.TABLE_NAME, null, contentValue);
    }

    public Cursor fetch() {
        String[] columns = new String[] { DatabaseHelper.COD,DatabaseHelper.K_TVA,DatabaseHelper.COD_GEST,DatabaseHelper.SUMA};
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME,columns, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns one row per distinct (k_tva, cod_gest) pair with the summed suma, already on the
     * first row. For example, rows (9,A,10), (9,A,5) and (19,A,3) give (15,9,A) and (3,19,A).
     */
    public Cursor fetchSumsByTvaAndGest() {
        String[] columns = new String[] {"SUM(suma) as suma", DatabaseHelper.K_TVA,DatabaseHelper.COD_GEST};
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME,columns, null, null, "k_tva, cod_gest", null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public void deleteAll() {
        database.delete(DatabaseHelper.TABLE_NAME, "1=1", null);
    }

}
