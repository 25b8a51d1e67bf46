/*
 * Creates and versions the local SQLite database through SQLiteOpenHelper. onCreate builds the
 * sums table and the userlogin table, and onUpgrade drops and rebuilds them.
 */
package com.example.mobilewaitersl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "stud";
    public static final String COD= "cod";
    public static final String K_TVA = "k_tva";
    public static final String COD_GEST = "cod_gest";
    public static final String SUMA = "suma";


    static final String DB_NAME = "tpozdisco.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with a lower
     * version.
     */
    static final int DB_VERSION = 2;

    //table create statement
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + "("+ COD+ " CHAR, "
            + K_TVA + " INT NOT NULL, " + COD_GEST + " CHAR NOT NULL, " + SUMA + " DECIMAL NOT NULL);";

    /**
     * "if not exists" lets this statement run on a database that already has the table.
     */
    public static final String CREATE_USERLOGIN =
            "create table if not exists userlogin (id integer primary key autoincrement , iduser VARCHAR not null, " +
                    "idacc VARCHAR not null, " +
                    "user VARCHAR not null, " +
                    "pass VARCHAR not null) ";


    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_USERLOGIN);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      // Only an upgrade from 2 to 3 skips the drops; every other version change deletes both
      // tables and their rows before onCreate rebuilds them.
      if  (oldVersion != 2 || newVersion != 3){
          db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          db.execSQL("DROP TABLE IF EXISTS userlogin");
      }
        //create tables again
        onCreate(db);
    }
}
