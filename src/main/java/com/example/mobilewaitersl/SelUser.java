/*
 * Lets a user pick an account from a list fetched over HTTP, checks the typed password against
 * that account's decoded password or its second password, and on success opens PlanMasa. onCreate
 * fills parallel per-user lists through populareListeDateUseri, then restores any login remembered
 * in the local DBManager table. The lists share one index: position i in each describes the same
 * user. verificari validates the choice, copies the chosen user and the lists into Biblio's static
 * fields, then accepts either an activation code derived from the device id or a server date
 * before a fixed expiry. The remember checkbox decides whether the saved login row is rewritten or
 * deleted before PlanMasa starts.
 */
package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.API_Services;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelUser extends Activity {
	private Button cmdRenunt, cmdAccept;
	private Connection pConSQL = null;
	private DBManager db = new DBManager(this);
	private Biblio myBiblio;
	private ProgressDialog progress  ;
	private CheckBox chkRemember;
	/**
	 * Parallel lists indexed by list position: names, encoded passwords, second passwords, ids,
	 * abbreviations and account ids of the same user share an index.
	 */
	private ArrayList<String> myuseriList = new ArrayList<String>();
	private ArrayList<String> mypassList = new ArrayList<String>();
	private ArrayList<String> mypassList2 = new ArrayList<String>();
	private ArrayList<BigDecimal> myidList = new ArrayList<BigDecimal>();
	private ArrayList<String> myAbrevList = new ArrayList<String>();
	private ArrayList<BigDecimal> myidAccList = new ArrayList<BigDecimal>();
	private ListView lstUseri;
	private EditText txtParola;
	/**
	 * Static flag, reset to false at the start of every verificari call and set only by a password
	 * match.
	 */
	private static boolean myPassOk = false;
	private ArrayAdapter<String> listAdapter ;
	private String myPassword = null;
    private String myPassword2 = null;
	/**
	 * The R-prefixed values hold the ids and decoded password read back from the saved login row
	 * in onCreate.
	 */
	private BigDecimal  myidUser = null, myRidUser;
    private String myAbrev = null;
	private String myUser = null;
	private BigDecimal  myidAcc = null, myRidAcc;
	private String myRPassword = null;
	
    @Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.seluser);

            // permitAll lets the blocking HTTP call in get_useri_http and the database calls run
            // on the main thread without StrictMode rejecting them.
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            myBiblio = new Biblio(this);
            pConSQL = myBiblio.getpSQLConn();
            lstUseri = (ListView) findViewById(R.id.lstUseri);
            chkRemember = (CheckBox) findViewById(R.id.chkRemember);
            txtParola = (EditText) findViewById(R.id.txtParola);

            get_useri_http();
            populareListeDateUseri();
            // The adapter is built after populareListeDateUseri because that method replaces
            // myuseriList with a new list object. An adapter created earlier would still show the
            // old empty list.
            listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myuseriList);
            lstUseri.setAdapter(listAdapter);

            lstUseri.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Every per-user value is copied from the same position, so the selection
					// stays consistent across the parallel lists.
					myUser = myuseriList.get(position);
					myPassword = mypassList.get(position);
					myidUser = myidList.get(position);
					myAbrev = myAbrevList.get(position);

					myidAcc = myidAccList.get(position);
                    myPassword2 = mypassList2.get(position);
				}

            });

            cmdAccept = (Button) findViewById(R.id.cmdAccept);
            cmdAccept.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View vw) {
                	 if (verificari()) {
                		 // salvez in baza de date
                		 if (chkRemember.isChecked()) {
                			 // Only one remembered login is kept: the old row is deleted before
                			 // the new one is written. The password stored is the encoded value
                			 // from the list, which onCreate decodes when restoring.
                			 try {
                				 db.open();
                				 db.del_userlogin();
                				 db.add_userlogin(myidUser.toString(), myidAcc.toString(), myUser, myPassword);
                				 db.close();
                			 } catch (Exception e) {
                				 e.printStackTrace();
                			 }
                		 } else {
                			 // With remember unchecked, any previously saved login is removed.
                			 db.open();
                			 db.del_userlogin();
                			 db.close();
                		 }
                		 // activitate trecere plan masa
                		 Intent intent = new Intent(SelUser.this, PlanMasa.class);
						 // Request code 1; onActivityResult clears the password field on return
						 // unless remember is checked.
						 startActivityForResult(intent, 1);
                	 }
                 }
            });

            cmdRenunt = (Button) findViewById(R.id.cmdRenunt);
            cmdRenunt.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View vw) {
            		// The SQL connection is closed before the activity finishes.
            		myBiblio.deconectareSQL(pConSQL) ;
            		finish();
            	}
            });

            // daca exista salvati useri si parole
            try {
                db.open();
                Cursor cUserlogins = db.getUserlogins();
                // salvez valorile
                if (cUserlogins.moveToFirst()) {
                   myRidAcc = BigDecimal.valueOf(Biblio.StrToDouble(cUserlogins.getString(cUserlogins.getColumnIndex("idacc"))));
                   myRidUser = BigDecimal.valueOf(Biblio.StrToDouble(cUserlogins.getString(cUserlogins.getColumnIndex("iduser"))));
                   myRPassword = myBiblio.decode(cUserlogins.getString(cUserlogins.getColumnIndex("pass")));
                }
                cUserlogins.close();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int myPozRemember = -1;
            // pozitionarea selectiei pe var salvata (daca exista)
            if (myRidUser != null) {
                // A saved login matches only when both user id and account id agree. compareTo
                // ignores BigDecimal scale, so 5.0 and 5 count as equal.
                for (int i = 0; i < myidList.size(); i++) {
                    if ((myidList.get(i).compareTo(myRidUser) == 0) && (myidAccList.get(i).compareTo(myRidAcc) == 0)) {
                        myPozRemember = i;
                        break;
                    }
                }
            }

            // myPozRemember stays -1 when nothing matched. Otherwise the same values the click
            // handler would set are restored, along with the checkbox and the password text.
            if (myPozRemember >= 0) {
                chkRemember.setChecked(Boolean.TRUE);
                lstUseri.setSelection(myPozRemember);
                txtParola.setText(myRPassword);
                myUser = myuseriList.get(myPozRemember);
                myPassword = mypassList.get(myPozRemember);
                myidUser = myidList.get(myPozRemember);
                myAbrev = myAbrevList.get(myPozRemember);
                myPassword2 = mypassList2.get(myPozRemember);

                myidAcc = myidAccList.get(myPozRemember);
            }
    }
    
	private boolean verificari(){
		// verificari ------------------------------------------------------------------------------------------------------
		String myInputPass = txtParola.getText().toString().trim();
		Toast customToast;

		//retin daca parola este corecta
		myPassOk=false;
		// Without a selected user, or with a null stored password, the method shows a toast and
		// stops before any password check.
		if ((myidUser!=null)&&(myPassword!=null)) {

			// DECODIFICARE PAROLA
			String myDecodePass = myBiblio.decode(myPassword);
			
			// verificari pe parola
			if ((myInputPass==null) || (myInputPass.equalsIgnoreCase("")))  {
				customToast = Toast.makeText(getApplicationContext(),"Introduceti parola!",Toast.LENGTH_SHORT);
				customToast.setGravity(Gravity.CENTER,0,0);
				customToast.show();
				return false;
				
			 } else {
				//parolele coincid
				if (myInputPass.equalsIgnoreCase(myDecodePass)) {
        	 		myPassOk = true;
                }

				//la fel si ca parola de manager
                if ((!myPassOk) && (myPassword2!=null)){
                    myDecodePass = myBiblio.decode(myPassword2);
    				if (myInputPass.equalsIgnoreCase(myDecodePass)) {
            	 		myPassOk = true;
    				}
                }
			 }
		} else {
			customToast = Toast.makeText(getApplicationContext(),"Alegeti un utilizator!",Toast.LENGTH_SHORT);
			customToast.setGravity(Gravity.CENTER,0,0);
			customToast.show();
			return false;
		}
		
		// verificare parola valida
		if (!myPassOk) {
			customToast = Toast.makeText(getApplicationContext(),"Parola nu este corecta !",Toast.LENGTH_SHORT);
			customToast.setGravity(Gravity.CENTER,0,0);
			customToast.show();
			return false;
		}
		
		// salvare variabile default
		Biblio.setOapplic_iduser(myidUser);
		Biblio.setOapplic_username(myUser);
		Biblio.setOapplic_abreviere(myAbrev);

		Biblio.setOapplic_idAcc(myidAcc);
	
		// liste utilizatori
		Biblio.myuseriList = myuseriList;
		Biblio.myidList = myidList;
		Biblio.myAbrevList = myAbrevList;
		Biblio.mypassList = mypassList;
        Biblio.mypassList2 = mypassList2;
		
		// verificare Activare - daca nu este activa se activeaza perioada de test

        //imi caut codul de activare
        String myCodActiv = myBiblio.daconfig("COD ACTIVARE").trim();

 		// flag de activare aplicatie    init
 		boolean e_activa = false;
		if ((!myCodActiv.isEmpty()) ) {

		      // The device id feeds the encryption as UTF-16LE bytes. On API 28 and above only the
		      // local encrypt runs and encrypted2 keeps its initial value. Below 28, both
		      // Encryption.encrypt and the local encrypt run, and a match with either activates
		      // the app.
		      Object key = "ACTIVATION_KEY";
		      Object data = GetSerialNr();

		      String encrypted = "";
		      String encrypted2 = "012345678XXXxX";
		      try {
		        if (android.os.Build.VERSION.SDK_INT >= 28) {
		          encrypted = encrypt(((String) key).getBytes("UTF-16LE"), ((String) data).getBytes("UTF-16LE"));
		        } else {
                  encrypted = Encryption.encrypt((String) key, (String) data);
                  encrypted2 = encrypt(((String) key).getBytes("UTF-16LE"), ((String) data).getBytes("UTF-16LE"));
                }

              } catch (Exception e) {
		          e.printStackTrace();
		          Log.w("Eroare criptare", ""+e.getMessage());
		      }

             // compara primele 10 cifre din criptarea mea cu cod activare
             if ((encrypted.substring(0,10).compareTo(myCodActiv)==0) || (encrypted2.substring(0,10).compareTo(myCodActiv)==0)) {
                   e_activa = true;
             } else {
                   e_activa = false;
             }
		} else {
		   e_activa = false;
		}
		
		if (!e_activa) { // nu este activa
		    String str_date ="09-01-2033";
			Date expdate = null;
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
 		    
 		    try {
 		        expdate = (Date) formatter.parse(str_date);
 		    } catch (ParseException e) {
                e.printStackTrace();
            }
 		    
 		   String mySrvDatestring = null;
 		   // The current date comes from the database server over HTTP, read from the "rez" column
 		   // of the first row of "recordset".
 		   String myQuerry1 = "SELECT getdate() as rez; ";

 		   try { String s=myBiblio.daHTTP_SQL(myQuerry1);
 		     if(s!=null){
 		       JSONObject json = null;
 		       json = new JSONObject(s);
 		       JSONArray jsonArray = json.getJSONArray("recordset");
 		       JSONObject recordLine = jsonArray.getJSONObject(0);
 		       mySrvDatestring = recordLine.getString("rez");
 		     }
 		   }catch(JSONException e){
 		    e.printStackTrace();
 		   }
		    
		    // The server string is taken as starting with YYYY-MM-DD, and its characters are
		    // rearranged into DD-MM-YYYY to suit the dd-MM-yyyy formatter.
		    mySrvDatestring = mySrvDatestring.substring(0, 10);
		    String myCopy = mySrvDatestring.substring(8, 10);
		    myCopy += "-";
		    myCopy += mySrvDatestring.substring(5,7);
		    myCopy += "-";
		    myCopy += mySrvDatestring.substring(0,4);
		    
		    Date mySrvDate = null;
		    
		    try {
				mySrvDate = (Date) formatter.parse(myCopy);
			} catch (ParseException e) {
				e.printStackTrace();
			}
 		    
		    // Date.compareTo returns 1 only when expdate is after the server date. An equal or
		    // later server date, or an expiry that failed to parse, blocks the login.
		    if ((expdate == null) || (expdate.compareTo(mySrvDate)!=1)) {
		    	customToast = Toast.makeText(getApplicationContext(),"Perioada de utilizare a aplicatiei a expirat!\nContactati distribuitorul aplicatiei pentru achizitionarea ei.",Toast.LENGTH_LONG);
		    	customToast.show();
		    	return false;
		    } else {
		    	customToast = Toast.makeText(getApplicationContext(),"Aplicatia va expira in data: " + str_date,Toast.LENGTH_LONG);
		    	customToast.show();
		    }

		} else {
	    	customToast = Toast.makeText(getApplicationContext(),"Aplicatia este activata.",Toast.LENGTH_SHORT);
	    	customToast.show();
	    }
		
		return true;
		
    }
	
	/**
	 * Uses ANDROID_ID, falls back to Build.SERIAL when it is null, and returns the last six
	 * characters.
	 */
	private String GetSerialNr() {
		String mydeviceId = null;
		mydeviceId = Settings.Secure.getString(SelUser.this.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (mydeviceId==null) {
			mydeviceId = Build.SERIAL;
		}

		return mydeviceId.substring(mydeviceId.length()-6);
	}
	
	  /**
	   * MD5 of the passphrase yields a 16-byte AES-128 key, used in ECB mode with PKCS7 padding.
	   * Worked example: six id characters in UTF-16LE are 12 bytes, padded to one 16-byte block,
	   * which Base64 encodes as 24 characters. Base64.DEFAULT appends a line break, which the
	   * ten-character comparison never reaches.
	   */
	  private String encrypt(byte[] passphrase, byte[] projectData) throws Exception {
		    MessageDigest md = MessageDigest.getInstance("md5");
		    byte[] digestOfPassword = md.digest(passphrase);
		    byte[] keyBytes = digestOfPassword;

		    SecretKey key = new SecretKeySpec(keyBytes, "AES");
		    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		    cipher.init(Cipher.ENCRYPT_MODE, key);

		    byte[] plainTextBytes = projectData;
		    byte[] buf = cipher.doFinal(plainTextBytes);
		    byte[] base64Bytes = Base64.encode(buf, Base64.DEFAULT);
		    String base64EncryptedString = new String(base64Bytes);

		    return base64EncryptedString;
		  }
	  
	  /**
	   * Reads the server URL from "SERVER NODE", falling back to "SERVER SPRINGBOOT", and sends
	   * GET /get_useri. execute().get() blocks until the task finishes. The result maps each
	   * column name to its list of string values. The method returns null on an exception, a null
	   * response or an empty map. When the map has columns but zero users, it shows a toast and
	   * still returns the map.
	   */
	  public Map<String, ArrayList<String>> get_useri_http(){
          Map<String, ArrayList<String>> useriMap;

          API_Services api_services = null;
          try {
            //get users from API
              String URL_WEBSERVER = myBiblio.daconfig("SERVER NODE");
              if(URL_WEBSERVER.isEmpty()){
                  URL_WEBSERVER = myBiblio.daconfig("SERVER SPRINGBOOT");
              }
              api_services = new API_Services(this,"GET", "/get_useri",null, URL_WEBSERVER);
          } catch (Exception e) {
              e.printStackTrace();
              Toast.makeText(getApplicationContext(),"Eroare la preluarea utilizatorilor" , Toast.LENGTH_SHORT).show();
          }
          String retVal = null;
          try {
              retVal = api_services.execute().get();
              if(retVal==null){
                  Toast.makeText(getApplicationContext(),"Eroare la preluarea utilizatorilor" , Toast.LENGTH_SHORT).show();
                  return null;
              }

          } catch (Exception e) {
             e.printStackTrace();
              Toast.makeText(getApplicationContext(),"Eroare la preluarea utilizatorilor" , Toast.LENGTH_SHORT).show();
             return null;
          }
          useriMap = myBiblio.getSqlResult(retVal);
          if(useriMap.keySet().size()!=0){
              if(useriMap.get("UserName").size()==0){
                  Toast.makeText(getApplicationContext(),"Au fost prelua\u021bi " + 0 +" utilizatori!", Toast.LENGTH_SHORT).show();
              }
          }else return  null;
          return  useriMap;
      }
      
      
      /**
       * On a null result the lists stay empty. Otherwise four string lists are replaced by the
       * map's lists, and ids and account ids are converted and appended in order, so indexes line
       * up with the names.
       */
      private void populareListeDateUseri() {
    	  Map<String, ArrayList<String>> useriArray = get_useri_http();
    	  
    	  if(useriArray==null) return ;
	      myuseriList = useriArray.get("UserName");
          mypassList = useriArray.get("userpass");
	      mypassList2 = useriArray.get("userpass2");
	      myAbrevList = useriArray.get("abreviere");

    	  for (String  s :useriArray.get("iduser")){
        	myidList.add(BigDecimal.valueOf(Biblio.StrToDouble(s)));
    	  }
		  
    	  for (String  s :useriArray.get("idacc")){
        	myidAccList.add(BigDecimal.valueOf(Biblio.StrToDouble(s)));
     	  }
	  }
      
  	/**
  	 * On return from PlanMasa, the password field keeps its text only when remember is checked.
  	 */
  	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		if (!chkRemember.isChecked()) {
  			txtParola.setText("");
  		}
	}

}
