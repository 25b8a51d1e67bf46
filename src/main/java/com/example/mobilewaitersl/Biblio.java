/*
 * Shared helper for the waiter app, and the home of its session state. Static fields hold the
 * logged-in user, the account, the image path, four configuration texts and some shared lists, so
 * every Biblio instance sees the same values. Most data work builds SQL text and hands it to
 * OkHttpHandler, which POSTs it as JSON to a configured server; replies are read from their
 * "recordset" array, either directly or through getSqlResult. daconfig looks settings up in the
 * four configuration texts, and setConfigs fills three of them, so it must run after the account
 * id is set. A second path opens a jTDS JDBC connection into pSQLConn, which dacSQLn, serverdate
 * and servertime read.
 */
package com.example.mobilewaitersl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.API_Services;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built directly with a Context rather than started as an Activity; the stored context is used
 * only by mesaj to show Toasts.
 */
public class Biblio extends Activity {
	
	/**
	 * Set by conectareSQL and conectareSQL_old. When it is null, createStatement in dacSQLn,
	 * serverdate and servertime throws; they catch the exception and return their defaults.
	 */
	private static Connection pSQLConn = null;
    /**
     * Written into queries as adminsl..table, SQL Server's database..table form that uses the
     * default schema.
     */
    public static String adminslDB = "adminsl"   ;
    
    /**
     * Searched first by daconfig. Each of the four texts holds lines of the form KEY=value
     * separated by "\n", and a trailing "\r" is tolerated.
     */
    private static String pConfig   = "" ;
    /**
     * Filled by the first query in setConfigs and searched last by daconfig.
     */
    private static String pAppConfig= "" ;
    /**
     * Filled together with pUsrConfig by the second query in setConfigs and searched third by
     * daconfig.
     */
    private static String pRolConfig= "" ;
    /**
     * Searched second by daconfig, so a user setting overrides the same key in the role and
     * application texts.
     */
    private static String pUsrConfig= "" ;

    private static BigDecimal oapplic_iduser = null ;
    /**
     * Must be non-null before setConfigs runs, because that method calls toString on it while
     * building its query, outside any try block.
     */
    private static BigDecimal oapplic_idAcc = null ;
    private static String  oapplic_username = "" ;
    private static String  oapplic_abreviere = "" ; 
    private static String  pCaleImagini = "" ;

    /**
     * Static, so every instance and screen sees the same list; it sits beside myPublicSuma_plata.
     */
    public static ArrayList<Integer> myPublicId_plata = new ArrayList<Integer>() ; // dictionar spp
    public static ArrayList<BigDecimal> myPublicSuma_plata = new ArrayList<BigDecimal>() ; // dictionar spp
    public static ArrayList<BigDecimal> myidList ;
    public static ArrayList<String> myuseriList ;
    public static ArrayList<String> mypassList ;
    public static ArrayList<String> mypassList2 ;
    public static ArrayList<String> myAbrevList ;
    /**
     * Static list of pozcom rows; clone can fill it with independent copies.
     */
    public static ArrayList<pozcom> copyArPozCom = new ArrayList<pozcom>();

    //Api_Service
    public static String tokenApiSpringBoot = "YOUR_API_TOKEN";

    public static Boolean TVA_REDUS = false ;

    /**
     * Static list of pozcom rows, shared by every instance.
     */
    public static ArrayList<pozcom> temporaryList = new ArrayList<pozcom>();

	/**
	 * Used only by mesaj; the other methods that show Toasts take their own Context.
	 */
	private Context context;
	
	public Biblio(Context context) {
		super();
		this.context = context;
		// Resolved through daconfig, so it uses whatever configuration texts are loaded when the
		// object is built; if none has the key, the default path below is used.
		String myCaleImagini=daconfig("CALE IMAGINI") ;
		if (myCaleImagini.length()==0) myCaleImagini = "/storage/emulated/0/slimg/"  ;
		setpCaleImagini(myCaleImagini) ;
	}
    
    public static Connection getpSQLConn() {
        return pSQLConn;
    }
    public static void setpSQLConn(Connection pSQLConn) {
        Biblio.pSQLConn = pSQLConn;
    }
    public static void setpCaleImagini(String pCaleImagini) {
        Biblio.pCaleImagini = pCaleImagini;
    }
    public static String getpCaleImagini() {
        return pCaleImagini;
    }
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void conectareSQL_old(Context myContext) {
        setpSQLConn(null);
        String myCaleImagini = daconfig("CALE IMAGINI");
        if (myCaleImagini.length()==0) myCaleImagini = "/storage/emulated/0/slimg/";
        setpCaleImagini(myCaleImagini);
    }
    /**
     * Any failure during close, including a null connection, is caught and logged, so callers
     * never see an exception.
     */
    public void deconectareSQL(Connection myConn) {
    	try {
    		myConn.close();
        } catch (Exception ex) {
        		ex.printStackTrace();
        		Log.w("Eroare deconectare SQL", "" + ex.getMessage());
        }
	}

    
    public static String getpConfig() {
        return pConfig;
    }
    public static void setpConfig(String pConfig) {
        Biblio.pConfig = pConfig;
    }
    public static String getpAppConfig() {
        return pAppConfig;
    }
    public static void setpAppConfig(String pAppConfig) {
        Biblio.pAppConfig = pAppConfig;
    }
    public static String getpRolConfig() {
        return pRolConfig;
    }
    public static void setpRolConfig(String pRolConfig) {
        Biblio.pRolConfig = pRolConfig;
    }
    public static String getpUsrConfig() {
        return pUsrConfig;
    }
    public static void setpUsrConfig(String pUsrConfig) {
        Biblio.pUsrConfig = pUsrConfig;
    }

    /**
     * Maps each character through ChrTran with two equal-length alphabets; characters found in
     * neither table, such as punctuation, pass through unchanged.
     */
    public String decode(String myPass) {
        String myResult = ChrTran(myPass,
                "0987654321MNBVCXZLKJHGFDSAPOIUYTREWQmnbvcxzlkjhgfdsapoiuytrewq",
                "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM") ;
    	return myResult ;
    }
    /**
     * Processes one character at a time. It finds the first position i in cSearchFor that holds
     * that character and emits cReplaceWith[i], or nothing when cReplaceWith is shorter than i+1.
     * Example: ChrTran("a\rb", "\r", "") gives "ab", because cReplaceWith has length 0, so the
     * match at i=0 maps to "". Characters with no match are kept as they are.
     */
    public String ChrTran(String cSearchIn, String cSearchFor, String cReplaceWith)	{

        final int    len = cSearchIn.length() ;
        String corectia ;
        String currentChar ;
        String cDecode  = "" ;

        for (int n=0; n<len; n++) {

            currentChar = Character.toString(cSearchIn.charAt(n));
            String lcRetVal =  currentChar ;

            for (int i=0; i< cSearchFor.length(); i++) {

                if (cReplaceWith.length() <= i)   {
                    corectia = "";
                } else {
                    corectia = Character.toString(cReplaceWith.charAt(i));
                }

                lcRetVal = currentChar.replace (Character.toString(cSearchFor.charAt(i)), corectia);

                // replace intoarce acelasi obiect cand nu a inlocuit nimic
                if ( lcRetVal != currentChar)  {
                    // Stopping at the first entry that changed the character keeps later table
                    // entries from remapping a character that was already replaced.
                    break;
                }

            }
            cDecode = cDecode + lcRetVal ;
        }

        return cDecode ;

    }


    
    /**
     * Runs two blocking HTTP queries, and each .get() stalls the calling thread until the request
     * finishes. OkHttpHandler takes its server address from daconfig, so that address must already
     * be in a configuration text before this first call.
     */
    public void setConfigs() {
        
        // incarca date la configurare
        // configurare globala aplicatie

        String myQuerry = " SELECT configapp as myconfig " +
                " FROM " + adminslDB + "..gene_applic " +
                " WHERE idapplic = 2 ";
        OkHttpHandler okHttpHandler = new OkHttpHandler();

        try {

            // Reads only the first row of the reply; a null reply means the request failed, and
            // the user gets a Toast.
            String result = okHttpHandler.execute(myQuerry).get();
            if(result != null) {
                JSONArray array = new JSONObject(result).getJSONArray("recordset");
                if (array.length() > 0) {
                    JSONObject recordLine = array.getJSONObject(0);
                    this.setpAppConfig(recordLine.getString("myconfig"));
                }
            } else {
                mesaj();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // incarca configurarile utilizatorului
        myQuerry = " SELECT u.configusr, r.configrol " +
                " FROM " + adminslDB + "..gene_user u" +
                "   , " + adminslDB + "..gene_rol r " +
                "   , " + adminslDB + "..gene_accuser acc " +
                "   WHERE u.idapplic = 2 " +
                " AND acc.idacc = " + this.getOapplic_idAcc().toString() +
                " AND acc.idacc=u.idacc " +
                " AND u.idrol=r.idrol  ";

        // A fresh handler is needed because an AsyncTask instance can be executed only once;
        // calling execute on the first handler again would throw IllegalStateException.
        okHttpHandler = new OkHttpHandler();
        try {

            String result = okHttpHandler.execute(myQuerry).get();
            if(result != null) {
                JSONArray array = new JSONObject(result).getJSONArray("recordset");
                if (array.length() > 0) {
                    JSONObject recordLine = array.getJSONObject(0);
                    this.setpUsrConfig(recordLine.getString("configusr"));
                    this.setpRolConfig(recordLine.getString("configrol"));
                }
            } else {
                mesaj();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    

    /**
     * Returns the first non-empty value for the key, checking pConfig, then the user, role and
     * application texts in that order. Each text is wrapped in newlines so its first and last
     * lines match "\nKEY=" and always have a closing "\n". Example: a user text "A=1\r\nB=2"
     * becomes "\nA=1\r\nB=2\n", so daconfig("A") extracts "1\r" and the final ChrTran strips the
     * "\r" to give "1". Keys are case-sensitive, and a line "KEY=" with no value falls through to
     * the next text.
     */
    public String daconfig(String myOpt) {
		String myConfig   = this.getpConfig();
		myConfig = "\n" + myConfig + "\n";
		String myReturn = StrExtract( myConfig, "\n" + myOpt + "=", "\n");
		
		if (myReturn.isEmpty()) { 
			myConfig = this.getpUsrConfig() ;
			myConfig = "\n" + myConfig + "\n";
			myReturn = StrExtract( myConfig, "\n" + myOpt + "=", "\n");
		}
			
		if (myReturn.isEmpty()) { 
			myConfig = this.getpRolConfig() ;
			myConfig = "\n" + myConfig + "\n";
		    myReturn = StrExtract( myConfig, "\n" + myOpt + "=", "\n");
		}
			
		if (myReturn.isEmpty()) { 
			myConfig = this.getpAppConfig() ;
		    myConfig = "\n" + myConfig + "\n";
		    myReturn = StrExtract( myConfig, "\n" + myOpt + "=", "\n");
		}

	    return this.ChrTran(myReturn, "\r", "");
	}

    /**
     * Returns the text between the first cBeginDelim and the next cEndDelim after it. An empty
     * input, or a missing begin or end delimiter, gives "". An empty cBeginDelim means "from the
     * start", and an empty cEndDelim means "to the end". Example: ("\nX=5\n", "\nX=", "\n") gives
     * "5".
     */
    public String StrExtract(String myString, String cBeginDelim, String cEndDelim)	{
        if (myString.equalsIgnoreCase("")) return "";
        if (cBeginDelim.equalsIgnoreCase("")) {
            cBeginDelim = "~";
            myString = "~" + myString;
        }
        if (myString.indexOf(cBeginDelim) == -1) return "";
        if (!cEndDelim.equalsIgnoreCase("")) {
            if (myString.indexOf(cEndDelim) == -1) return "";
            myString = myString.substring( myString.indexOf(cBeginDelim) + cBeginDelim.length());
            return ( myString.substring(0, myString.indexOf(cEndDelim)));
        } else {
            return (myString.substring( myString.indexOf(cBeginDelim) +  cBeginDelim.length()));
        }
    }
    
	public static BigDecimal getOapplic_iduser() {
		return oapplic_iduser;
	}
	public static void setOapplic_iduser(BigDecimal oapplic_iduser) {
		Biblio.oapplic_iduser = oapplic_iduser;
	}
	public static String getOapplic_username() {
		return oapplic_username;
	}
	public static void setOapplic_username(String oapplic_username) {
		Biblio.oapplic_username = oapplic_username;
	}
	public static String getOapplic_abreviere() {
		return oapplic_abreviere;
	}
	public static void setOapplic_abreviere(String oapplic_abreviere) {
		Biblio.oapplic_abreviere = oapplic_abreviere;
	}
	public static BigDecimal getOapplic_idAcc() {
		return oapplic_idAcc;
	}
	public static void setOapplic_idAcc(BigDecimal oapplic_idAcc) {
		Biblio.oapplic_idAcc = oapplic_idAcc;
	}

	/**
	 * Reads one value over HTTP: the first row's field whose JSON key equals the myCamp text. If
	 * the row has no such key, getString throws JSONException, which is caught and leaves "". An
	 * empty result set also gives "", and a null reply also shows the no-connection Toast.
	 */
	public String dacSQL(String myTabel, String myCamp, String myCond) {
        String myRetVal = "" ;

        String myQuerry = "SELECT " + myCamp + " FROM " + myTabel +
                " WHERE " + myCond ;
        OkHttpHandler okHttpHandler = new OkHttpHandler();

        try {
            String result = okHttpHandler.execute(myQuerry).get();
            if(result != null) {
                JSONArray array = new JSONObject(result).getJSONArray("recordset");
                if (array.length() > 0) {
                    JSONObject recordLine = array.getJSONObject(0);
                    myRetVal = recordLine.getString(myCamp);
                }
            } else {
                mesaj();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myRetVal;
	}
    /**
     * Returns the raw JSON reply, null when the handler returned null (the request failed), and ""
     * when the wait was interrupted or failed. Callers test for null to choose their error
     * handling.
     */
    public String daHTTP_SQL(String myQuerry) {
        String myRetVal = "" ;

        String result = "" ;
        OkHttpHandler okHttpHandler = new OkHttpHandler();

        try {
            result = okHttpHandler.execute(myQuerry).get();
            if ( result == null) return null ;
            myRetVal = result ;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return myRetVal;
    }
    /**
     * Uses the JDBC connection rather than HTTP, and reads the first column of the first row. It
     * returns ZERO when there is no row or on any error, and null when that column is SQL NULL,
     * because getBigDecimal returns null in that case.
     */
    public BigDecimal dacSQLn(String myTabel, String myCamp, String myCond) {
     	Statement dacSQLnStmt = null;
    	ResultSet dacSQLnReSet = null;
    	BigDecimal myRetVal = BigDecimal.ZERO ;
 		try {
 			dacSQLnStmt = this.getpSQLConn().createStatement();
 			dacSQLnReSet = dacSQLnStmt.executeQuery("SELECT " + myCamp +
 													" FROM " + myTabel +
 													" WHERE " + myCond);
 			if (dacSQLnReSet.next())  {
 				myRetVal = dacSQLnReSet.getBigDecimal(1) ; 
 			}
    		dacSQLnReSet.close();
    		dacSQLnStmt.close();
 		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
 		return myRetVal ;
    }

	/**
	 * Only assembles the SELECT text; nothing is sent to the server.
	 */
	public String dacSQLn_NOU(String myTabel, String myCamp, String myCond) {
		String querry = "SELECT " + myCamp +
				" FROM " + myTabel +
				" WHERE " + myCond;
		return querry;
	}

	/**
	 * Increments the counter and reads it back in one batch. Example: '0000000041' becomes 42; LEN
	 * ignores the trailing spaces the char cast adds, so it sees 2 characters, and 8 zeros are
	 * prepended to give '0000000042'. Only the first row of gene_genunit is read.
	 */
	public String da_urmat_old() {
     	String myUrmat = "" ;

        try {
            String querry = " UPDATE gene_genunit " +
                    " SET ULTIM_NRI = REPLICATE('0',10-LEN(CAST(CAST(ULTIM_NRI AS int)+1 AS char))) + " +
                    " CAST(CAST(ULTIM_NRI AS int)+1 AS char); " +
                    " SELECT ULTIM_NRI AS rez FROM gene_genunit" ;
            String result = daHTTP_SQL(querry) ;
            if (result != null ) {
                JSONArray array = new JSONObject(result).getJSONArray("recordset");
                if (array.length() > 0) {
                    JSONObject recordLine = array.getJSONObject(0);
                    myUrmat = recordLine.getString("rez");
                }
            } else {
                mesaj();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.v("Error connection", "" + ex.getMessage());
        }
        return myUrmat;
     }

    // identificator unic device
    private String GetDeviceID(Context ctx) {

        // Falls back to Build.SERIAL when ANDROID_ID is null; the value needs at least six
        // characters, or substring throws StringIndexOutOfBoundsException.
        String mydeviceId = "";
        mydeviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (mydeviceId == null) {
            mydeviceId = android.os.Build.SERIAL;
        }
        return mydeviceId.substring(mydeviceId.length() - 6);
    }

    /**
     * Generates the next counter under a lock stored in gene_genunit.id_sesiune. Each pass tries
     * to write this device's id into an empty or stale lock, then reads the lock back. If the lock
     * now holds this device's id, the method increments ULTIM_NRI, reads it and clears the lock.
     * If not, it shows one Toast, sleeps 200 ms and tries again. The loop blocks the calling
     * thread, and the Toasts are posted to the main looper so they appear even when the caller is
     * a background thread.
     */
    public String da_urmat(final Context ctx) {

        String myUrmat = "";
        String idDevice = this.GetDeviceID(ctx) ;

        // blocada Sp pentru generare nrintern
        boolean ok = false;
        boolean asteptare = false;

        try {
            while (!ok) {
                Date d = new Date();
                // Uses the device clock. A lock counts as stale when its act_time is later than
                // this clock, or when DATEDIFF counts at least one minute boundary; DATEDIFF
                // counts boundaries crossed, so a lock stamped 10:00:59 is already stale at
                // 10:01:00.
                String timeStamp = "'" +  new Timestamp(d.getTime()) + "'";

                String query = " UPDATE gene_genunit " +
                        " SET id_sesiune = " + Biblio.sqlval(idDevice) +
                        " ,act_time = " + timeStamp +
                        " WHERE id_sesiune = ''  OR (" +
                        " act_time > " + timeStamp +
                        " OR datediff(minute, act_time, "+ timeStamp + ") >= 1) ";

                this.daHTTP_SQL(query);
                query = " SELECT  id_sesiune " +
                        " FROM gene_genunit ";

                Map<String, ArrayList<String>> result = Biblio.getSqlResult(this.daHTTP_SQL(query));
                int nrColoane = result.keySet().size();
                String id_sesiune = "";
                if (nrColoane != 0 && result.get("id_sesiune") != null) {
                    id_sesiune  = result.get("id_sesiune").get(0);
                } else {
                    // An empty map means the reply was null or had no rows, since getSqlResult
                    // catches the parse failure. The loop then ends without a number, and the
                    // error Toast below follows.
                    break;
                }
                // Only the first row's id_sesiune is compared. A match means this device won the
                // UPDATE above.
                if(id_sesiune.trim().contentEquals(idDevice)) {
                    // generare prin SQL
                    query = " UPDATE gene_genunit " +
                            " SET ULTIM_NRI = REPLICATE('0',10-LEN(CAST(CAST(ULTIM_NRI AS int)+1 AS char))) + " +
                            " CAST(CAST(ULTIM_NRI AS int)+1 AS char) ";
                    this.daHTTP_SQL(query);

                    query = " SELECT ULTIM_NRI AS rez " +
                            " FROM gene_genunit ";

                    Map<String, ArrayList<String>> resultUltimNri = Biblio.getSqlResult(this.daHTTP_SQL(query));
                    int nrColoaneUltimNri = resultUltimNri.keySet().size();

                    if (nrColoaneUltimNri != 0 && resultUltimNri.get("rez") != null) {
                        myUrmat = resultUltimNri.get("rez").get(0);

                    }
                    // Set before the unlock so the loop ends even if the unlock request fails; the
                    // lock then becomes stale after the one-minute rule.
                    ok = true;
                    // deblocare sp
                    query = " UPDATE gene_genunit " +
                            " SET id_sesiune = '' ";
                    this.daHTTP_SQL(query);
                } else {
                    if (!asteptare) {
                        asteptare = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Asteptare deblocare inregistrare", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    try {
                        Thread.sleep(200); //200 ms
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Callers receive "" in this case, in addition to the Toast.
            if (myUrmat.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(ctx, "Eroare la generarea urmatorului nr_intern (Procedura da_urmat) - Refaceti documentul", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception ex) {
           ex.printStackTrace();
        }
        return myUrmat;
    }

    /**
     * Runs getdate() over the JDBC connection and keeps only the date part through getDate. It
     * returns null on any error, including a missing connection.
     */
    public static java.sql.Date serverdate() {
     	Statement myStmt = null;
    	ResultSet myDtReSet = null;
    	java.sql.Date myServerDate = null;
 		try {
 			myStmt = pSQLConn.createStatement();
 			myDtReSet = myStmt.executeQuery(" SELECT getdate() AS mytime ") ;
 			if (myDtReSet.next())  {
 				myServerDate = myDtReSet.getDate(1) ; 
 			}
 			myDtReSet.close();
			myStmt.close();
 		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
 		return myServerDate ;
    }
    
    /**
     * Same query as serverdate, but getTime keeps only the time of day; it returns null on error.
     */
    public static Time servertime() {
    	Statement myStmt = null;
    	ResultSet myTReSet = null;
    	Time myServerTime = null;
 		try {
 			myStmt = pSQLConn.createStatement();
 			myTReSet = myStmt.executeQuery(" SELECT getdate() AS mytime ") ;
 			if (myTReSet.next())  {
 				myServerTime = myTReSet.getTime(1) ; 
 				 
 			}
 			myTReSet.close();
			myStmt.close();
 		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
 		return myServerTime ;
    }

    /**
     * Parses numbers written in a locale's format. Example with Locale.GERMANY: "1.234,5" loses
     * the grouping dots to give "1234,5", and the comma then becomes a dot to give "1234.5". A
     * string BigDecimal cannot parse throws NumberFormatException.
     */
    public static BigDecimal stringToBigDecimal(String formattedString, Locale locale){

        // getting separator and characters from Locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);

        // get grouping separator and decimal separator characters
        char groupSeparatorChar = symbols.getGroupingSeparator();
        char decimalSeparatorChar = symbols.getDecimalSeparator();

        // if dot will be the decimal separator, fix the regex to pass the right char
        String groupSeparator    = (groupSeparatorChar == '.') ? ("\\" + groupSeparatorChar) : (Character.toString(groupSeparatorChar));
        // replaceAll takes a regex, where an unescaped '.' would match every character, so a dot
        // separator is escaped first.
        String decimalSeparator = (decimalSeparatorChar == '.') ? ("\\" + decimalSeparatorChar) : (Character.toString(decimalSeparatorChar));

        // removing all chars of groupingSeparator then changing the decimalSeparator to Dot for parsing
        String fixedString = formattedString.replaceAll(groupSeparator, "").replaceAll(decimalSeparator, ".");

        // parsing
        BigDecimal number = new BigDecimal(fixedString);

        // giving result
        return number;
    }

	/**
	 * Returns advances minus order value for one partner: the sum of positions whose code starts
	 * with 'AV', minus the sum of all other positions, over every order created for that partner.
	 * Example: 200 in advances and 150 in other positions gives 50; a negative result means orders
	 * exceed advances. It returns null when either reply is null, a value cannot be parsed, or an
	 * exception is caught.
	 */
	public BigDecimal daSumaCom(String myCod_parten) {
		BigDecimal mysuma_com = BigDecimal.ZERO;
		BigDecimal mysuma_avans = BigDecimal.ZERO;
		BigDecimal suma_avans_minus_suma_com = BigDecimal.ZERO ;
 		try {
			String querry = "SELECT COALESCE(SUM(e.suma), 0) as val_come" +
					" FROM gest_esalon e, gest_comanda c " +
					" WHERE c.part_crean=" + Biblio.sqlval(myCod_parten) +
					" AND c.nr_intern=e.nr_intern" +
					" AND LEFT(e.cod,2) != 'AV'" ;
			String result = daHTTP_SQL(querry);
			if (result != null ) {
				JSONArray array = new JSONObject(result).getJSONArray("recordset");
				if (array.length() > 0) {
					JSONObject recordLine = array.getJSONObject(0);
					// org.json's getString turns a JSON null into the text "null", and this case
					// is treated as 0.
					if (recordLine.getString("val_come").compareToIgnoreCase("null") == 0) {
						mysuma_com = null;
					} else {
                        try {
                            // The value passes through double before becoming a BigDecimal, so it
                            // carries double precision.
                            mysuma_com = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("val_come").trim()));
                        } catch (Exception e) {
                            return null;
                        }
					}
				}

				if (mysuma_com == null) mysuma_com = BigDecimal.ZERO;
			} else {
				return null ;
			}
            
            String querryAvans = "SELECT COALESCE(SUM(e.suma), 0) as val_ava" +
					" FROM gest_esalon e, gest_comanda c " +
					" WHERE c.part_crean=" + Biblio.sqlval(myCod_parten) +
					" AND c.nr_intern=e.nr_intern" +
					" AND LEFT(e.cod,2) = 'AV'" ;
            String resultAvans = daHTTP_SQL(querryAvans);
			if (resultAvans != null ) {
				JSONArray array = new JSONObject(resultAvans).getJSONArray("recordset");
				if (array.length() > 0) {
					JSONObject recordLine = array.getJSONObject(0);
                    try {
                        mysuma_avans = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("val_ava").trim()));
                    } catch (Exception e) {
                        return null;
                    }
					
				}
				if (mysuma_avans == null) mysuma_avans = BigDecimal.ZERO;
			} else {
				return null ;
			}
		 	
			suma_avans_minus_suma_com = mysuma_avans.subtract(mysuma_com);
			return suma_avans_minus_suma_com ;
 		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}

		return null;
        
    }

    /**
     * Sets the order's suma_docv to the sum of its positions, or 0 when it has none; the reply is
     * ignored, so a failure leaves no trace.
     */
    public void calcSumaComanda(String nr_intern) {

        String querrySuma = "UPDATE gest_comanda" +
                " SET suma_docv = coalesce((SELECT SUM(suma) FROM gest_esalon WHERE nr_intern='" + nr_intern + "'), 0)" +
                " WHERE nr_intern= '" + nr_intern + "'; ";
        this.daHTTP_SQL(querrySuma);

    }

    private void atentionareON() {
	}
    
    private void atentionareOFF() {
	}

    /**
     * Needs the context given to the constructor, and a thread with a Looper for Toast.makeText.
     */
    private void mesaj() {
        Toast.makeText(context, "Nu exista conexiune la internet!", Toast.LENGTH_LONG).show();
    }
    /**
     * Builds a log-line prefix, for example "05.03.2024 14:07:09 ana ( mobil MAKER MODEL SERIAL ):
     * ". It uses the device clock and the stored user name.
     */
    @SuppressLint("ObsoleteSdkInt")
    public String jurnalInit() {
    
 	    String date = "" ;
 		DateFormat df = new SimpleDateFormat(("dd.MM.yyyy HH:mm:ss")); 
 	    date = df.format(Calendar.getInstance().getTime());
 	    date = date + " " + this.getOapplic_username() +
				" ( mobil " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL +
				" " + android.os.Build.SERIAL + 
                " ): ";
 	    return date ;
    }

    /**
     * Appends the prefixed message and CR LF to the jurnal text of the gene_applic row with
     * idapplic 2. It returns an error text only for a null reply; an interrupted request returns
     * "" and is reported as success.
     */
    public String scrieJurnal(String mesaj) {
    	String jurnalQuerry = " UPDATE ADMINSL..gene_applic " +
                " set jurnal = convert(varchar(Max), jurnal) + " +
                " " + Biblio.sqlval(this.jurnalInit() + mesaj) + " + CHAR(13) + CHAR(10) " +
                " WHERE idapplic=2" ;

        String resultJurnal = this.daHTTP_SQL(jurnalQuerry);

        if (resultJurnal == null ) return "Eroare scriere jurnal" ;
    	return "";
    }

    /**
     * Pads on the right to nrSpace characters, so "ab" with 5 gives "ab   ". Text that is already
     * long enough comes back unchanged, because the loop does not run.
     */
    public String fillSpace(String mesaj, int nrSpace) {

        String aux = "";
        for(int i=0;i<(nrSpace-mesaj.length());i++)
            aux += " ";
        return mesaj + aux ;

    }

    /**
     * Makes one new pozcom per element with the listed fields copied; stare_prod and obspoz are
     * reset to "" and preparare is trimmed. A null preparare throws NullPointerException, and
     * fields not listed keep the defaults pozcom gives them.
     */
    public ArrayList<pozcom> clone(ArrayList<pozcom> orig){

        ArrayList<pozcom> dest = new ArrayList<pozcom>() ;

        for (int i=0; i<orig.size(); i++) {
            pozcom rAddPozCom=new pozcom();

            rAddPozCom.cantitate = orig.get(i).getCantitate() ;
            rAddPozCom.cod = orig.get(i).getCod();

            rAddPozCom.denumire =orig.get(i).getDenumire() ;
            rAddPozCom.cod_gest = orig.get(i).getCod_gest() ;
            rAddPozCom.cod_produs = orig.get(i).getCod_produs() ;



            rAddPozCom.den_gest = orig.get(i).getDen_gest() ;

            rAddPozCom.nr_intpoz = orig.get(i).getNr_intpoz() ;
            rAddPozCom.nr_bon=    orig.get(i).getNr_bon()     ;

            rAddPozCom.poz= orig.get(i).getPoz();

            rAddPozCom.procent = orig.get(i).getProcent() ;
            rAddPozCom.pu = orig.get(i).getPu()    ;
            rAddPozCom.pu_vanzare = orig.get(i).getPu_vanzare()    ;


            rAddPozCom.standard = orig.get(i).getStandard() ;
            rAddPozCom.stare_prod = "" ;
            rAddPozCom.tip = orig.get(i).getTip() ;
            rAddPozCom.um = orig.get(i).getUm() ;

            rAddPozCom.k_tva = orig.get(i).getK_tva();

            rAddPozCom.preparare = orig.get(i).getPreparare().trim() ;
            rAddPozCom.idEtapa = orig.get(i).getIdEtapa();

            rAddPozCom.obspoz = "";

            dest.add(rAddPozCom);
        }
        return dest;

    }

    // transforma "recordset" din raspunsul JSON intr-un dictionar coloana -> valori
    public static Map<String, ArrayList<String>> getSqlResult(String httpQueryResult) {

        // The column names come from the first row's keys, and every row adds its trimmed value
        // under each name, in row order. Example: [{"a":" x "},{"a":"y"}] gives {"a":["x","y"]}. A
        // null or invalid reply, or zero rows, gives an empty map; if a later row lacks a column,
        // the exception leaves the lists filled only up to that row.
        Map<String, ArrayList<String>> dictionary = new HashMap<>();
        ArrayList<String> properties = new ArrayList<String>();
        try {
            JSONArray array = new JSONObject(httpQueryResult).getJSONArray("recordset");
            if (array.length() > 0) {
                JSONObject recordLine = array.getJSONObject(0);

                Iterator<String> st = recordLine.keys();
                while (st.hasNext()) {
                    String tmp = st.next();
                    dictionary.put(tmp, new ArrayList<String>());
                    properties.add(tmp);
                }
                for (int i = 0; i < array.length(); i++) {
                    recordLine = array.getJSONObject(i);
                    for(int j=0; j<properties.size(); j++) {
                        String columnName = properties.get(j);
                        dictionary.get(columnName).add(recordLine.getString(columnName).trim());
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return dictionary;
    }

    /**
     * Doubles every single quote and wraps the result in quotes, so O'Hara becomes 'O''Hara'. A
     * null argument becomes the quoted text 'null' because of String.valueOf.
     */
    public static String sqlval(String myStr) {

        return "'" + String.valueOf(myStr).replace("'", "''") + "'";
    }

    public String getConnectionString(String ip, int port, String database, String instance) {

        StringBuilder sb = new StringBuilder();

        sb.append("jdbc:jtds:");
        sb.append("sqlserver://").append(ip).append(":").append(port).append(";");
        sb.append("instance=").append(instance).append(";");
        sb.append("DataBaseName=").append(database);
        return sb.toString();
    }

    /**
     * Allows network access on the current thread through StrictMode, so it can be called on the
     * main thread. It loads the jTDS driver, and connects only if a 2-second TCP probe succeeds.
     * An unreachable server stores null and returns it; an exception returns null without touching
     * the stored connection.
     */
    public Connection conectareSQL(String user, String password, String ip, int port, String database, String instance) {

        Connection myconn = null;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String driver = "net.sourceforge.jtds.jdbc.Driver";
        try {
            Class.forName(driver).newInstance();
            String connString = getConnectionString(ip, port, database, instance);
            // Check if server is reachable
            if (serverAvailable(ip, port)){
                 myconn = DriverManager.getConnection(connString, user, password);
            }
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
        this.setpSQLConn(myconn);
        return myconn;
    }

    /**
     * Tries a TCP connect with a 2000 ms timeout. Only a successful connect returns true, and the
     * socket is closed in every case.
     */
    public boolean serverAvailable(String ip_addr, int db_port){
        boolean available = false;
        SocketAddress sockAddr = new InetSocketAddress(ip_addr, db_port);
        Socket sock = new Socket();
        try {
            sock.connect(sockAddr, 2000);
            available = true;
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {sock.close();}
            catch (Exception e) {}
        }
        return available;
    }

    /**
     * Runs only when TESTARE CONEXIUNE API is exactly "ON"; any other value returns true without a
     * network call. The server address is chosen as in OkHttpHandler. The result is true only when
     * the /echo reply contains a recordset with at least one row that has a column.
     */
    public boolean testConexiuneAPI(){
        String myRetVal = "" ;
        API_Services api_services;

        if(this.daconfig("TESTARE CONEXIUNE API").equals("ON")) {
            try {
                String ipPort = this.daconfig("SERVER NODE");
                if (ipPort.isEmpty()) {
                    ipPort = this.daconfig("SERVER SPRINGBOOT");
                }
                api_services = new API_Services(this, "GET", "/echo", null, ipPort);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            try {
                String result = api_services.execute().get();
                if (result == null) return false;
                myRetVal = result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this.getSqlResult(myRetVal).keySet().size() != 0;
        } else {
            return true;
        }

    }

    /**
     * Returns 0.0 for text that is not numeric. A null argument throws NullPointerException,
     * because only NumberFormatException is caught.
     */
    public static Double StrToDouble(String _myVal)
    {
        Double retVal = 0.0;
        try
        {
            retVal = Double.parseDouble(_myVal);
        }
        catch (java.lang.NumberFormatException e)
        {
            // goal it does nothing when response not num
        }
        return retVal;
    }

    /**
     * Returns null for null or empty input.
     */
    public static String removeLastChar(String s) {
        return (s == null || s.length() == 0)
                ? null
                : (s.substring(0, s.length() - 1));
    }

    public static int getDpValue(int input, Context ctx)
    {
        //converts dp to pixel
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, so 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        int pixels = (int) (input * scale + 0.5f);

        return pixels;
    }

    /**
     * Only checks that the text is non-empty and does not start or end with a dot; the characters
     * between are not inspected, so "abc" returns true. A null argument throws.
     */
    public static boolean myIsNumeric(String s) {

        return ( !s.isEmpty() &&
                !s.startsWith(".") &&
                !s.endsWith(".") );
    }

    /**
     * Empty text gives ZERO, and a comma becomes a dot, so "12,5" gives 12.5. A Double goes
     * through its string form, so 0.1 stays 0.1 instead of its binary expansion. Other types and
     * null give null, and text BigDecimal cannot parse throws NumberFormatException.
     */
    public static BigDecimal tryCastBigDecimal(Object input) {

        if (input instanceof String) {
            String value = (String) input;
            if (value.isEmpty()) {
                return BigDecimal.ZERO;
            }
            value=value.replace(',', '.');
            return new BigDecimal(value);
        } else if(input instanceof BigDecimal) {
            return (BigDecimal) input;
        } else if(input instanceof Integer) {
            Integer value = (Integer) input;
            return new BigDecimal(value);
        } else if(input instanceof Double) {
            Double value = (Double) input;
            return new BigDecimal(""+value);
        } else if(input instanceof BigInteger) {
            BigInteger value = (BigInteger) input;
            return new BigDecimal(value);
        }
        return null;
    }

    public static Boolean tryCastBoolean(Object input) {

        if (input instanceof String) {
            String value = (String) input;
            if( value.isEmpty()) {
                return false;
            } else {
                // The commas around the trimmed value make it match whole entries only, so " true
                // " gives true and "yes" or "TR" give false.
                String possibleValues = ",TRUE,True,true,1,.T.," ;
                return possibleValues.contains("," + value.trim()  + ",");
            }
        } else if( input instanceof Boolean) {
            return (Boolean) input;
        } else if( input instanceof Integer) {
            Integer value = (Integer) input;
            // Only strictly positive numbers count as true, so 0 and -1 give false; unsupported
            // types and null give null.
            return (value > 0);
        } else if( input instanceof Double) {
            Double value = (Double) input;
            return (value > 0);
        } else if(input instanceof BigInteger) {
            BigInteger value = (BigInteger) input;
            return (value.compareTo(BigInteger.ZERO) > 0);
        }
        return null;
    }

    /**
     * Booleans become "1" or "0"; unsupported types and null give "".
     */
    public static String tryCastString(Object o) {
        if(o instanceof String) {
            return (String) o;
        } else if(o instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) o;
            return bd.toString();
        } else if(o instanceof Integer) {
            return "" + o;
        } else if(o instanceof Double) {
            return "" + o;
        } else if(o instanceof Float) {
            return "" + o;
        } else if(o instanceof Boolean) {
            Boolean bool = (Boolean) o;
            if(bool) {
                return "1";
            } else {
                return "0";
            }
        } else if(o instanceof java.sql.Timestamp) {
            java.sql.Timestamp t = (java.sql.Timestamp) o;
            return t.toString();
        }
        return "";
    }

    public static Integer tryCastInt(Object o) {
        BigDecimal number = tryCastBigDecimal(o);
        if(number == null) {
            return null;
        } else {
            // intValue drops the fraction, so "3,9" gives 3.
            return number.intValue();
        }
    }

    public static Float tryCastFloat(Object o) {
        BigDecimal number = tryCastBigDecimal(o);
        if(number == null) {
            return null;
        } else {
            return number.floatValue();
        }
    }

    public static Double tryCastDouble(Object o) {
        BigDecimal number = tryCastBigDecimal(o);
        if(number == null) {
            return null;
        } else {
            return number.doubleValue();
        }
    }


    // API rest springboot

    class  OkHttpHandler extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {

            atentionareON() ;
        }

        @Override
        protected String doInBackground(String... params) {

            String ipPort = daconfig("SERVER NODE");
            if (ipPort.isEmpty()) {
                ipPort = daconfig("SERVER SPRINGBOOT");
            }

            String url = "http://" + ipPort + "/generic";
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            Map<String,String> params1 = new HashMap<>();
            // Only the first argument is used; any further ones are ignored.
            params1.put("interogare", params[0]);
            JSONObject parameter = new JSONObject(params1);

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, parameter.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "application/json; charset=utf-8")
                    .addHeader("token", tokenApiSpringBoot)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // Returns the body even for non-2xx status codes, so callers receive error text as
                // if it were a result; body().string() reads and closes the body.
                return response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // null tells callers the request itself failed, for example when no server address is
            // configured and the URL is invalid.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    /**
     * All eight technologies sit in a single inner array. Under Android's tech-list matching, a
     * tag matches an inner array only when it supports every technology listed in it.
     */
    public static final String[][] techList = new String[][] { new String[] {
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(),
            Ndef.class.getName()
    } };
    
}
